/*
 * Runs TransducerCLI.main in a child JVM whose working directory is a temporary folder, then
 * checks its exit code, its merged output and the files it writes. The tests cover alphabets built
 * from pairs or from a counted corpus, training then scoring, a transformation model decoded to a
 * tree (also reused, retrained and constrained), and refused command lines. Files are named by
 * bare relative names, which resolve in the child's working directory.
 */
package coe.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs TransducerCLI.main in its own JVM, in a temporary working directory. */
public class TransducerCLITest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  String output;

  /**
   * Uses the current JVM and class path, with -ea so assertions run in the child. Standard error
   * is merged into standard output, so error messages land in output. All output is read to end of
   * stream before waitFor; the return value is the exit code.
   */
  int run(String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + "/bin/java", "-ea", "-cp",
      System.getProperty("java.class.path"), TransducerCLI.class.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
    output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor();
  }

  String write(String name, String text) throws IOException {
    Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    return name;
  }

  List<String> read(String name) throws IOException {
    return Files.readAllLines(new File(tmp.getRoot(), name).toPath(), StandardCharsets.UTF_8);
  }

  @Test
  public void makeAlphabetFromPairs() throws Exception {
    // The expected alphabet has input symbols a, b on the first line and output symbols b, a, c on
    // the second, in first-seen order; the _ROOT_ input adds nothing to the first line.
    write("pairs.tsv", "ab\tba\n_ROOT_\tbc\n");
    assertEquals(0, run("-make-alphabet", "-input", "pairs.tsv", "-output", "alpha.txt"));
    assertEquals(Arrays.asList("a\tb", "b\ta\tc"), read("alpha.txt"));
  }

  @Test
  public void makeAlphabetFromCorpus() throws Exception {
    write("corpus.tsv", "cab\t3\nbad\t1\n");
    // With -transf and no -output the alphabet is expected in alphabet.txt as two identical lines,
    // starting c, a, b in first-seen order and also holding d.
    assertEquals(0, run("-make-alphabet", "-transf", "-input", "corpus.tsv"));
    List<String> lines = read("alphabet.txt");
    assertEquals(2, lines.size());
    assertEquals(lines.get(0), lines.get(1));
    assertTrue(lines.get(0).startsWith("c\ta\tb\t"));
    assertTrue(lines.get(0).contains("d"));
  }

  @Test
  public void trainThenScore() throws Exception {
    // The alphabet's first line holds the input symbols and its second the output symbols; only
    // the first has u, which appears only in inputs.
    write("train.tsv", "colour\tcolor\nhonour\thonor\nfavour\tfavor\n_ROOT_\tcolor\n");
    write("heldout.tsv", "labour\tlabor\n");
    write("alpha.txt", "c\to\tl\tu\tr\th\tn\tf\ta\tv\tb\nc\to\tl\tr\th\tn\tf\ta\tv\tb\n");
    assertEquals(0, run("-train", "-input", "train.tsv", "-alphabet", "alpha.txt",
      "-heldout", "heldout.tsv", "-output", "m.model"));
    assertTrue(output.contains("TEST Edit model LL"));
    write("score.tsv", "favour\tfavor\nfavour\tbrah\n_ROOT_\tcolor\n");
    // Here the alphabet is given as -a. scores.txt must hold one finite, non-positive log
    // probability per input line, and the close pair must score above the unrelated one.
    assertEquals(0, run("-score", "-a", "alpha.txt", "-model", "m.model", "-input", "score.tsv"));
    List<String> scores = read("scores.txt");
    assertEquals(3, scores.size());
    for(String s : scores){
      double lp = Double.parseDouble(s);
      assertTrue(s, lp <= 0 && !Double.isInfinite(lp));
    }
    assertTrue(Double.parseDouble(scores.get(0)) > Double.parseDouble(scores.get(1)));
  }

  /**
   * Each line reads "child <- parent"; the parent must be a type or START, every type must appear
   * once as a child, and following parents from any type must reach START within types.size()
   * steps, or there is a cycle.
   */
  void assertTree(List<String> lines, List<String> types){
    assertEquals(types.size(), lines.size());
    Map<String,String> parent = new HashMap<String,String>();
    for(String line : lines){
      String[] edge = line.split(" <- ");
      assertTrue(line, types.contains(edge[1]) || edge[1].equals("START"));
      parent.put(edge[0], edge[1]);
    }
    assertEquals(types.size(), parent.size());
    for(String t : types){
      int steps = 0;
      for(String v = t; !v.equals("START"); v = parent.get(v))
        assertTrue("cycle through " + t, ++steps <= types.size());
    }
  }

  @Test
  public void transformationModel() throws Exception {
    write("corpus.tsv", "colour\t5\ncolor\t9\ncolors\t4\nhonour\t3\nhonor\t6\nhonors\t1\nfavour\t2\nfavor\t3\n");
    List<String> types = Arrays.asList("colour", "color", "colors", "honour", "honor", "honors", "favour", "favor");
    assertEquals(0, run("-transf", "-input", "corpus.tsv", "-decode", "tree.txt", "-output", "t.model"));
    assertTrue(output.contains("Iter 1: "));
    assertTree(read("tree.txt"), types);
    // The transformation run writes a two-line alphabet.txt, which the later runs pass back in.
    assertEquals(2, read("alphabet.txt").size());

    // Decodes a tree from the saved model and alphabet.
    assertEquals(0, run("-transf", "-decode-only", "tree2.txt", "-model", "t.model",
      "-alphabet", "alphabet.txt", "-input", "corpus.tsv"));
    assertTree(read("tree2.txt"), types);

    write("heldout.tsv", "honour\thonor\n");
    // Trains again from the saved model with held-out pairs, so the held-out log-likelihood line
    // must appear.
    assertEquals(0, run("-transf", "-input", "corpus.tsv", "-model", "t.model",
      "-alphabet", "alphabet.txt", "-heldout", "heldout.tsv", "-output", "t2.model"));
    assertTrue(output.contains("TEST Edit model LL"));

    write("clusters.tsv", "colour\tcolor\n");
    // For any edge touching colour or color, the parent is START or both ends are in that cluster.
    assertEquals(0, run("-transf", "-input", "corpus.tsv", "-constraints", "clusters.tsv",
      "-decode", "tree3.txt", "-output", "t3.model"));
    List<String> cluster = Arrays.asList("colour", "color");
    List<String> tree = read("tree3.txt");
    assertTree(tree, types);
    for(String line : tree){
      String[] edge = line.split(" <- ");
      if(cluster.contains(edge[0]) || cluster.contains(edge[1]))
        assertTrue(line, edge[1].equals("START") || cluster.containsAll(Arrays.asList(edge)));
    }
  }

  /**
   * Each bad command line must exit non-zero with a message: no mode, -train without -input, an
   * unknown -model value, -decode-only without a trained model, and -score without an alphabet.
   */
  @Test
  public void mistakesAreRefused() throws Exception {
    write("pairs.tsv", "ab\tba\n");
    write("corpus.tsv", "abc\t1\nabd\t2\n");
    assertTrue(run("-input", "pairs.tsv") != 0);
    assertTrue(output.contains("Please specify"));
    assertTrue(run("-train") != 0);
    assertTrue(output.contains("-input"));
    assertTrue(run("-train", "-input", "pairs.tsv", "-model", "Other") != 0);
    assertTrue(output.contains("Unknown transducer type: Other"));
    assertTrue(run("-transf", "-decode-only", "tree.txt", "-input", "corpus.tsv") != 0);
    assertTrue(output.contains("You must provide a trained transducer"));
    assertTrue(run("-score", "-input", "pairs.tsv", "-model", "m.model") != 0);
    assertTrue(output.contains("must provide the corresponding alphabet"));
  }
}
