/*
 * Checks getMaxBranching with root 0 against an exhaustive search, on one hand-built graph whose
 * best parents form a cycle and on 30 random five-node graphs.
 */
package coe.graph;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class EdmondsTest {

  // the best parents of nodes 1..n-1 by trying every assignment; -1 for the root
  static int[] bruteForce(double[][] w){
    int n = w.length;
    int[] p = new int[n], best = null;
    double best_score = Double.NEGATIVE_INFINITY;
    // Each code is read as base-n digits, one parent per node 1..n-1, so five nodes give 625
    // assignments; an assignment counts only if every node reaches 0 within n steps, which no
    // cycle does.
    for(int code=0; code<Math.pow(n, n-1); code++){
      double score = 0;
      for(int v=1, c=code; v<n; v++, c/=n){
        p[v] = c % n;
        score += w[p[v]][v];
      }
      boolean tree = true;
      for(int v=1; v<n && tree; v++){
        int u = v;
        for(int steps=0; u != 0 && steps < n; steps++)
          u = p[u];
        tree = u == 0;
      }
      if(tree && score > best_score){
        best_score = score;
        best = p.clone();
      }
    }
    best[0] = -1;
    return best;
  }

  static void check(double[][] w){
    int[] parents = new int[w.length];
    // getMaxBranching never writes the root's entry, so -1 is set here to match bruteForce.
    parents[0] = -1;
    new Edmonds().getMaxBranching(new CompleteGraph(w), 0, parents);
    assertArrayEquals(bruteForce(w), parents);
  }

  @Test
  public void contractsCyclesOfBestParents(){
    // best parents 1 <- 3, 2 <- 1, 3 <- 2 form a cycle; the best tree enters it at 2
    check(new double[][] {
      {0, 1, 3, 2},
      {0, 0, 10, 2},
      {0, 2, 0, 10},
      {0, 10, 2, 0}});
    // A fixed seed makes the random graphs the same on every run.
    Random r = new Random(7);
    for(int g=0; g<30; g++){
      double[][] w = new double[5][5];
      for(double[] row : w)
        for(int j=0; j<5; j++)
          row[j] = r.nextDouble();
      check(w);
    }
  }
}
