/*
 * Trains a trainer on a small word-count corpus with a separate evaluation corpus, then checks
 * what it prints and the connected components it returns. It also checks loading a labelled
 * adjacency matrix from a temporary file and the trigram indexing of the sequence pruner. The
 * training test swaps System.out for a buffer so the printed log can be searched.
 */
package coe.clustering.gen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coe.match.SequencePruner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatrixTreeTransducerTrainerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a word-to-count map from alternating key and value arguments. An odd argument count
   * fails on kv[i+1], a non-String key or non-Integer value fails the cast, and a repeated key
   * keeps its last count.
   */
  static Map<String,Integer> corpus(Object... kv){
    Map<String,Integer> c = new HashMap<String,Integer>();
    for(int i=0; i<kv.length; i+=2)
      c.put((String)kv[i], (Integer)kv[i+1]);
    return c;
  }

  @Test
  public void trainsWithEvaluationCorpusThenClusters(){
    Map<String,Integer> data = corpus("colour", 5, "color", 9, "colors", 4, "honour", 3, "honor", 6);
    SequencePruner sp = new SequencePruner();
    sp.make_index(data.keySet());
    MatrixTreeTransducerTrainer mt = new MatrixTreeTransducerTrainer(new HashMap<Character,Integer>(), sp);
    mt.setEvaluationCorpus(corpus("colours", 2, "honours", 1, "hour", 1));
    // The real stream is saved first so the finally block can put it back even when train throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try{
      mt.train(data, null);
    } finally {
      System.setOut(out);
    }
    String log = printed.toString();
    assertTrue(log.contains("TEST Spanning Tree LL = -"));
    // No number anywhere in the log may be infinite or NaN, not just the held-out total.
    assertFalse(log.contains("Infinity") || log.contains("NaN"));

    Map<String,Set<String>> cc = mt.get_connected_components();
    assertFalse(cc.isEmpty());
    for(Map.Entry<String,Set<String>> e : cc.entrySet()){
      // Every component key and every member must be a training word; evaluation-only words such
      // as "hour" must not appear.
      assertTrue(e.getKey(), data.containsKey(e.getKey()));
      assertTrue(e.toString(), data.keySet().containsAll(e.getValue()));
    }
  }

  @Test
  public void loadsLabelledAdjacencyMatrix() throws Exception {
    File f = tmp.newFile("adj.txt");
    // Each row is a label followed by numbers; the assertions expect the label dropped and the
    // numbers kept in order.
    Files.write(f.toPath(), "a 0 1.5 2\nb 3 0 5\nc 6 7 0\n".getBytes());
    double[][] A = MatrixTreeTransducerTrainer.load_adjacency_matrix(f.getPath());
    assertArrayEquals(new double[] {0, 1.5, 2}, A[0], 0);
    assertArrayEquals(new double[] {6, 7, 0}, A[2], 0);
  }

  @Test
  public void prunerIndexesEveryTrigram(){
    SequencePruner sp = new SequencePruner();
    // Six characters give four overlapping trigrams, which the assertion expects lowercased and in
    // order.
    assertEquals(Arrays.asList("col", "olo", "lou", "our"), sp.get_ngrams("Colour"));
    sp.make_index(Arrays.asList("cat", "hat"));
    assertTrue(sp.check_for_singletons(Arrays.asList("cat", "hat")).isEmpty());
    assertTrue(sp.like("dog").isEmpty());
  }
}
