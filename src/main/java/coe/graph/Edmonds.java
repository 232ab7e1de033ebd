package coe.graph;

import java.util.Arrays;

/**
 * Chu-Liu-Edmonds: the spanning arborescence of a directed graph with the
 * largest total edge weight.
 */
public class Edmonds {

  /**
   * Fills parents[v], for each v other than root, with the parent of v in
   * the maximum spanning arborescence rooted at root. No edge enters the root.
   */
  public void getMaxBranching(CompleteGraph graph, int root, int[] parents){
    int n = graph.adjmat.length;
    double[][] w = new double[n][n];
    for(int i=0; i<n; i++)
      for(int j=0; j<n; j++)
        w[i][j] = (i == j || j == root) ? Double.NEGATIVE_INFINITY : graph.adjmat[i][j];
    int[] best = branch(w, root);
    for(int v=0; v<n; v++)
      if(v != root)
        parents[v] = best[v];
  }

  // w[i][j] is the weight of the edge i to j, -Infinity where there is none
  int[] branch(double[][] w, int root){
    int n = w.length;
    int[] parent = new int[n];
    for(int v=0; v<n; v++){
      parent[v] = -1;
      for(int u=0; u<n && v != root; u++)
        if(u != v && (parent[v] < 0 || w[u][v] > w[parent[v]][v]))
          parent[v] = u;
    }

    /* find a cycle among the best parents */
    boolean[] in_cycle = new boolean[n];
    int[] seen = new int[n];
    boolean cyclic = false;
    for(int s=0; s<n && !cyclic; s++){
      int v = s;
      while(v != -1 && seen[v] == 0){
        seen[v] = s + 1;
        v = parent[v];
      }
      if(v != -1 && seen[v] == s + 1){
        cyclic = true;
        for(int u = v; !in_cycle[u]; u = parent[u])
          in_cycle[u] = true;
      }
    }
    if(!cyclic)
      return parent;

    /* contract the cycle into one node c, with the best edge between any two nodes */
    int[] id = new int[n];
    int m = 0;
    for(int v=0; v<n; v++)
      if(!in_cycle[v])
        id[v] = m++;
    int c = m++;
    for(int v=0; v<n; v++)
      if(in_cycle[v])
        id[v] = c;
    double[][] w2 = new double[m][m];
    int[][] from = new int[m][m];
    int[] enter = new int[m]; // the cycle node that the best edge from each node into c enters
    for(double[] row : w2)
      Arrays.fill(row, Double.NEGATIVE_INFINITY);
    for(int u=0; u<n; u++){
      for(int v=0; v<n; v++){
        if(id[u] == id[v])
          continue;
        // entering the cycle at v breaks the cycle's edge into v
        double x = in_cycle[v] ? w[u][v] - w[parent[v]][v] : w[u][v];
        if(x > w2[id[u]][id[v]]){
          w2[id[u]][id[v]] = x;
          from[id[u]][id[v]] = u;
          if(in_cycle[v])
            enter[id[u]] = v;
        }
      }
    }

    /* solve the contracted graph and expand the cycle */
    int[] parent2 = branch(w2, id[root]);
    for(int v=0; v<n; v++)
      if(!in_cycle[v] && v != root)
        parent[v] = from[parent2[id[v]]][id[v]];
    int u = parent2[c];
    parent[enter[u]] = from[u][c];
    return parent;
  }
}
