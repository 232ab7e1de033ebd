package coe.distrib;

import java.io.Serializable;

/**
 * A probability distribution p(y | x) over output strings y given input
 * strings x, both as arrays of symbol ids. A null x stands for generation
 * from the start state.
 */
public interface StringTransducer extends Serializable {

  public void train(int[][] xs, int[][] ys, int[][] heldout_xs, int[][] heldout_ys, int min_iter);

  public double p(int[] x, int[] y);

  public double logp(int[] x, int[] y);

  /**
   * One EM step on weighted pairs; returns the weighted log-likelihood of the
   * pairs under the parameters before the update.
   */
  public double em_step(int[][] xs, int[][] ys, double[] weights);
}
