package coe.graph;

/**
 * The complete directed graph on adjmat.length nodes; the edge i to j has
 * weight adjmat[i][j].
 */
public class CompleteGraph {
  final double[][] adjmat;

  public CompleteGraph(double[][] adjmat){
    this.adjmat = adjmat;
  }
}
