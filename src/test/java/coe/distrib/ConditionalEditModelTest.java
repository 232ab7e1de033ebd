package coe.distrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConditionalEditModelTest {
  int[][] xs = {{0, 1, 2}, {0, 1}, null, {2, 2}};
  int[][] ys = {{0, 1, 1}, {0, 2}, {2}, {}};
  double[] weights = {1.0, 0.5, 2.0, 1.5};

  @Test
  public void emStepsDoNotLowerTheLikelihood(){
    ConditionalEditModel m = new ConditionalEditModel(3, 3);
    double prev = Double.NEGATIVE_INFINITY;
    for(int iter=0; iter<8; iter++){
      double ll = m.em_step(xs, ys, weights);
      assertTrue(ll + " after " + prev, ll >= prev);
      prev = ll;
    }
    double expected = 0;
    for(int k=0; k<xs.length; k++)
      expected += weights[k] * m.logp(xs[k], ys[k]);
    assertTrue(expected >= prev);
  }

  @Test
  public void emStepIsTheExactUpdateOnOnePair(){
    // x = y = a under the uniform model: substitute (1/3 * 1/2), insert then
    // delete (1/3 * 1/3 * 1/2), or delete then insert at the end (1/3 * 1/2 * 1/2)
    ConditionalEditModel m = new ConditionalEditModel(1, 1);
    int[][] x = {{0}}, y = {{0}};
    assertEquals(2 * Math.log(11.0 / 36), m.em_step(x, y, new double[] {2}), 1e-12);
    // posteriors 6/11, 2/11, 3/11: substitute 6/13, insert 2/13, delete 5/13;
    // at the end insert 3/14, stop 11/14
    double p = 11.0 / 14 * (6.0 / 13 + 2.0 / 13 * 5.0 / 13 + 5.0 / 13 * 3.0 / 14);
    assertEquals(Math.log(p), m.logp(x[0], y[0]), 1e-3);
  }

  @Test
  public void outputsOfOneInputSumToOne(){
    // one output symbol, so the outputs are 0^k; a trained model, so contexts differ
    ConditionalEditModel m = new ConditionalEditModel(2, 1);
    m.em_step(new int[][] {{0, 1}, null}, new int[][] {{0, 0, 0}, {0}}, new double[] {1, 1});
    for(int[] x : new int[][] {null, {1}, {0, 1, 0}}){
      double sum = 0;
      for(int k=0; k<400; k++)
        sum += m.p(x, new int[k]);
      assertEquals(1.0, sum, 1e-6);
    }
  }
}
