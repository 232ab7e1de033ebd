package coe.distrib;

import java.util.Arrays;

/**
 * A conditional stochastic edit model p(y | x). Reading x from left to right,
 * before each input symbol a the model inserts an output symbol b (x stays
 * where it is), substitutes a by b, or deletes a; at the end of x it inserts b
 * or stops. Each context (the next input symbol, or the end of x) has its own
 * distribution over its operations. A null x is an empty input.
 */
public class ConditionalEditModel implements StringTransducer {
  final static double PSEUDOCOUNT = 1e-3;
  final static double MIN_DELTA   = 1e-4; // relative change in ll for convergence

  int input_symbols;
  int output_symbols;
  // theta[context][op]: context a < input_symbols, or input_symbols for the
  // end of x; op b < output_symbols inserts b, output_symbols+b substitutes b,
  // and 2*output_symbols deletes a (or stops, at the end of x).
  double[][] theta;

  public ConditionalEditModel(int input_symbols, int output_symbols){
    this.input_symbols = input_symbols;
    this.output_symbols = output_symbols;
    theta = new double[input_symbols + 1][2 * output_symbols + 1];
    maximize(new double[input_symbols + 1][2 * output_symbols + 1], 1.0);
  }

  boolean allowed(int context, int op){
    return context < input_symbols || op < output_symbols || op == 2 * output_symbols;
  }

  // theta from counts, each allowed op getting the pseudocount on top
  void maximize(double[][] counts, double pseudocount){
    for(int c=0; c<theta.length; c++){
      double sum = 0.0;
      for(int op=0; op<theta[c].length; op++)
        if(allowed(c, op))
          sum += counts[c][op] + pseudocount;
      for(int op=0; op<theta[c].length; op++)
        theta[c][op] = allowed(c, op) ? (counts[c][op] + pseudocount) / sum : 0.0;
    }
  }

  // f[i][j]: probability of having read x[0..i) and written y[0..j)
  double[][] forward(int[] x, int[] y){
    int n = x == null ? 0 : x.length, m = y.length, O = output_symbols;
    double[][] f = new double[n + 1][m + 1];
    f[0][0] = 1.0;
    for(int i=0; i<=n; i++){
      double[] t = theta[i < n ? x[i] : input_symbols];
      for(int j=0; j<=m; j++){
        if(j < m)
          f[i][j+1] += f[i][j] * t[y[j]];
        if(i < n){
          if(j < m)
            f[i+1][j+1] += f[i][j] * t[O + y[j]];
          f[i+1][j] += f[i][j] * t[2 * O];
        }
      }
    }
    return f;
  }

  public double p(int[] x, int[] y){
    int n = x == null ? 0 : x.length;
    return forward(x, y)[n][y.length] * theta[input_symbols][2 * output_symbols];
  }

  public double logp(int[] x, int[] y){
    return Math.log(p(x, y));
  }

  /*
   * Backward pass, adding the expected count of each operation, times
   * weight, to counts; returns p(y | x).
   */
  double expect(int[] x, int[] y, double weight, double[][] counts){
    int n = x == null ? 0 : x.length, m = y.length, O = output_symbols;
    double[][] f = forward(x, y);
    double[][] b = new double[n + 1][m + 1];
    double stop = theta[input_symbols][2 * O];
    double p = f[n][m] * stop;
    b[n][m] = stop;
    counts[input_symbols][2 * O] += weight;
    for(int i=n; i>=0; i--){
      int c = i < n ? x[i] : input_symbols;
      double[] t = theta[c];
      for(int j=m; j>=0; j--){
        double scale = weight * f[i][j] / p;
        if(j < m){
          b[i][j] += t[y[j]] * b[i][j+1];
          counts[c][y[j]] += scale * t[y[j]] * b[i][j+1];
        }
        if(i < n){
          if(j < m){
            b[i][j] += t[O + y[j]] * b[i+1][j+1];
            counts[c][O + y[j]] += scale * t[O + y[j]] * b[i+1][j+1];
          }
          b[i][j] += t[2 * O] * b[i+1][j];
          counts[c][2 * O] += scale * t[2 * O] * b[i+1][j];
        }
      }
    }
    return p;
  }

  public double em_step(int[][] xs, int[][] ys, double[] weights){
    double[][] counts = new double[theta.length][theta[0].length];
    double ll = 0.0;
    for(int k=0; k<xs.length; k++)
      ll += weights[k] * Math.log(expect(xs[k], ys[k], weights[k], counts));
    maximize(counts, PSEUDOCOUNT);
    return ll;
  }

  public void train(int[][] xs, int[][] ys, int[][] heldout_xs, int[][] heldout_ys, int min_iter){
    double[] weights = new double[xs.length];
    Arrays.fill(weights, 1.0);
    double prevll = Double.NEGATIVE_INFINITY;
    double prev_test_ll = Double.NEGATIVE_INFINITY;
    for(int iter=1; ; iter++){
      double ll = em_step(xs, ys, weights);
      System.out.println("Iter " + iter + ": TRAIN Edit model LL = " + ll);
      if(heldout_xs != null){
        double test_ll = 0.0;
        for(int k=0; k<heldout_xs.length; k++)
          test_ll += logp(heldout_xs[k], heldout_ys[k]);
        System.out.println("\tTEST Edit model LL = " + test_ll);
        if(test_ll < prev_test_ll){
          System.out.println("STOPPING EARLY (iter=" + iter + "): *TEST* ll failed to improve");
          return;
        }
        prev_test_ll = test_ll;
      }
      if(iter >= min_iter && ll - prevll < MIN_DELTA * Math.abs(prevll))
        return;
      prevll = ll;
    }
  }
}
