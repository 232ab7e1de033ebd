/*
 * Command-line driver for string transducers, with four modes chosen by flags: building an
 * alphabet, supervised training on aligned pairs, scoring pairs with a saved model, and
 * transformation-model training on an unaligned corpus. The isyms and osyms maps are shared state
 * that convert characters to integer indices. They are filled by readAlphabet, growAlphabet or
 * readPairs, and each mode must load or grow them before it reads pairs or builds a model.
 * Transformation mode indexes the corpus in a SequencePruner, drops strings with no candidates,
 * and hands both to MatrixTreeTransducerTrainer. It then writes the spanning tree, the model and
 * the alphabet.
 */
package coe.match;

import coe.clustering.gen.MatrixTreeTransducerTrainer;
import coe.distrib.ConditionalEditModel;
import coe.distrib.StringTransducer;
import coe.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class TransducerCLI {

  /**
   * Character to dense index; the index is the column position of the character in the alphabet
   * file that writeAlphabet writes and readAlphabet reads.
   */
  Map<Character, Integer> isyms = new HashMap<Character, Integer>();
  Map<Character, Integer> osyms = new HashMap<Character, Integer>();

  final static boolean  debug               = false;
  final static String   ROOT                = "_ROOT_";
  final static String   defaultModelOut     = "transducer.model";
  final static String   defaultAlphabetOut  = "alphabet.txt";
  final static String   defaultTreeOut      = "tree.txt";
  final static String   defaultScoreOut     = "scores.txt";

  /**
   * Modes are tested in the order make-alphabet, train, score, transf, so the first flag present
   * wins. The method returns false only when none is set, which makes main print the usage.
   */
  public boolean execute(CommandLine cmd){
    if( cmd.hasOption("make-alphabet")){
      if(cmd.hasOption("input")){
        // Here transf only selects how the alphabet is grown (one shared map from unaligned
        // strings); the pairs branch grows both maps and discards the arrays that readPairs
        // returns.
        if(cmd.hasOption("transf")){
          System.err.println("We're creating an alphabet for a transformation "+
          "model, where the input and output alphabets are the same.");
          growAlphabet(cmd.getOptionValue("input"));
        } else {
          readPairs(cmd.getOptionValue("input"), true);
        }
      } else {
        System.err.println("Please provide input path with `-input'.");
        System.exit(1);
      }
      String outfile = defaultAlphabetOut;
      if(cmd.hasOption("output")){
        outfile = cmd.getOptionValue("output");
      } else {
        System.err.println("No path given to save alphabet; using: " + outfile);
      }
      writeAlphabet(outfile);
      return true;
    } else if( cmd.hasOption("train")){
      int[][] train_xs = null, train_ys = null;
      // Without an alphabet file the symbol maps grow from the training data; with one they stay
      // fixed.
      boolean growdict = true;
      if(cmd.hasOption("alphabet")){
        readAlphabet(cmd.getOptionValue("alphabet"));
        growdict = false;
        System.err.println("Using fixed dictionary.");
      }
      if(cmd.hasOption("input")){
        Object[] train = readPairs(cmd.getOptionValue("input"), growdict);
        train_xs = (int[][])train[0];
        train_ys = (int[][])train[1];
      } else {
        System.err.println("Please supply a training file using `-input'");
        System.exit(1);
      }
      assert(train_xs != null);

      /* process heldout data (if any) */
      int[][] heldout_xs = null;
      int[][] heldout_ys = null;
      if(cmd.hasOption("heldout")){
        // Heldout pairs use the same growdict, so without an alphabet file their characters can
        // also add symbols before the model dimensions are taken below.
        Object[] heldout = readPairs(cmd.getOptionValue("heldout"),growdict);
        heldout_xs = (int[][])heldout[0];
        heldout_ys = (int[][])heldout[1];
      }

      /* train model */
      System.err.println(isyms.size() + " input symbols");
      System.err.println(osyms.size() + " output symbols");
      StringTransducer transducer = null;
      String model_type = (cmd.hasOption("model")
        ?cmd.getOptionValue("model")
        :"ConditionalEditModel");
      if(model_type.equals("ConditionalEditModel")){
        // The model is sized from the current map sizes, so every symbol must already be in isyms
        // and osyms at this point.
        transducer = new ConditionalEditModel(isyms.size(), osyms.size());
      } else {
        System.err.println("Unknown transducer type: " + cmd.getOptionValue("model"));
        System.exit(1);
      }
      System.err.println("Training " + model_type + "...");
      transducer.train(train_xs, train_ys, heldout_xs, heldout_ys, 1);

      /* write model */
      String model_out_file;
      if(cmd.hasOption("output")){
        model_out_file = cmd.getOptionValue("output");
      } else {
        System.err.println("No output file specified. Using: "+defaultModelOut);
        model_out_file = defaultModelOut;
      }
      writeModel(transducer, model_out_file);
      return true;
    } else if (cmd.hasOption("score")){
      int[][] xs = null, ys = null;

      /* fill in alphabets */
      if(cmd.hasOption("alphabet")){
        readAlphabet(cmd.getOptionValue("alphabet"));
      } else {
        System.err.println("If using a trained transducer, must provide the corresponding alphabet.");
        System.exit(1);
      }

      /* read pairs */
      if(cmd.hasOption("input")){
        // Growth is off, so the pairs are indexed only against the alphabet loaded just above.
        Object[] pairs = readPairs(cmd.getOptionValue("input"), false);
        xs = (int[][])pairs[0];
        ys = (int[][])pairs[1];
      } else {
        System.err.println("Please supply a scoring file using `-input'");
        System.exit(1);
      }

      /* read transducer */
      StringTransducer transducer = null;
      if(cmd.hasOption("model")){
        transducer = readModel(cmd.getOptionValue("model"));
      } else {
        System.err.println("Please suppy a model file using `-model'");
        System.exit(1);
      }

      /* score each pair */
      String outfile = defaultScoreOut;
      if(cmd.hasOption("output")){
        outfile = cmd.getOptionValue("output");
      } else {
        System.err.println("No output file specified. Using: "+defaultScoreOut);
      }
      scorePairs(transducer, outfile, xs, ys);
      return true;
    } else if (cmd.hasOption("transf")){
      Map<String,Integer> corpus = null;

      /* read corpus */
      if(cmd.hasOption("input")){
        corpus = readStrings(cmd.getOptionValue("input"));
      } else {
        System.err.println("Please supply a corpus file using `-input'");
        System.exit(1);
      }

      /* load a trained transducer model, if one was supplied */
      StringTransducer transducer = null;
      if(cmd.hasOption("model")){
        System.err.println("Loading a trained transducer: "+cmd.getOptionValue("model"));
        transducer = readModel(cmd.getOptionValue("model"));
        // An alphabet is required only when a model is given; the trained model's symbol indices
        // depend on it.
        if(cmd.hasOption("alphabet")){
          readAlphabet(cmd.getOptionValue("alphabet"));
        } else {
          System.err.println("If using a trained transducer, must provide the corresponding alphabet.");
          System.exit(1);
        }
      }
      SequencePruner sp = new SequencePruner();
      sp.make_index(corpus.keySet());
      if(cmd.hasOption("constraints")){
        List<Set<String>> cluster_constraints = readConstraints(cmd.getOptionValue("constraints"));
        System.err.println("Using " + cluster_constraints.size() + " cluster constraints.");
        sp.constrainTransitions(cluster_constraints);
      }
      // With no constraints, a corpus string is a singleton only when it is shorter than three
      // characters, because longer strings always match themselves through their own trigrams.
      Collection<String> singletons = sp.check_for_singletons(corpus.keySet());
      if(singletons.size()>0){
        System.err.println("Singletons will result in a singular Laplacian...removing them.");
        for(String s : singletons){
          System.err.println("\t"+s);
          // Strings are removed from the corpus map only; the pruner's index built above still
          // contains them.
          corpus.remove(s);
        }
      }
      MatrixTreeTransducerTrainer mt =
        new MatrixTreeTransducerTrainer(isyms, sp);
      if(cmd.hasOption("alpha")){
        System.err.println("Using " +
          Double.parseDouble(cmd.getOptionValue("alpha")) +
          " for alpha.");
        mt.setStartPseudocount(
          Double.parseDouble(cmd.getOptionValue("alpha")));
      }

      /* process heldout data (if any) and pass it to trainer */
      int[][] heldout_xs = null;
      int[][] heldout_ys = null;
      if(cmd.hasOption("heldout")){
        Object[] heldout =
          readPairs(cmd.getOptionValue("heldout"),false);
        heldout_xs = (int[][])heldout[0];
        heldout_ys = (int[][])heldout[1];
      }
      // Called even when no heldout file was given, so the trainer receives nulls in that case.
      mt.setEvaluationPairs(heldout_xs, heldout_ys);

      /* run trainer */
      if(cmd.hasOption("decode-only")){
        if(transducer == null){
          System.err.println("You must provide a trained transducer with this option.");
          System.exit(1);        
        }
        // Decode-only skips training: the trainer is initialized with the loaded model, and only
        // the tree is written, not a model or an alphabet.
        mt.initialize(corpus, transducer);
        System.err.println("Writing spanning tree to: "+cmd.getOptionValue("decode-only"));
        writeSpanningTree(mt, cmd.getOptionValue("decode-only"));
      } else {
        // transducer may be null here when no model was supplied; it is passed on unchanged.
        mt.train(corpus, transducer);
        if(cmd.hasOption("decode")){
          System.err.println("Writing spanning tree to: "+cmd.getOptionValue("decode"));
          writeSpanningTree(mt, cmd.getOptionValue("decode"));
        }
        String model_out_file;
        if(cmd.hasOption("output")){
          model_out_file = cmd.getOptionValue("output");
        } else {
          System.err.println("No output file specified. Using: "+defaultModelOut);
          model_out_file = defaultModelOut;
        }
        transducer = mt.get_edit_model();
        System.err.println("Writing transducer to: "+model_out_file);
        writeModel(transducer, model_out_file);
        // Both maps become the trainer's single alphabet, so writeAlphabet emits the same line
        // twice; the path is always defaultAlphabetOut, because output names only the model.
        isyms = mt.get_alphabet();
        osyms = mt.get_alphabet();
        System.err.println("Writing alphabet to: "+defaultAlphabetOut);
        writeAlphabet(defaultAlphabetOut);
      }
      return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////
  // HELPERS
  //////////////////////////////////////////////////////////////////////////////
  private void writeModel(StringTransducer transducer, String filename){
    try{
      // Java serialization of the whole transducer object; readModel is the matching reader.
      FileOutputStream out = new FileOutputStream(filename);
      ObjectOutputStream objOut = new ObjectOutputStream(out);
      objOut.writeObject(transducer);  
      objOut.close();
    } catch(IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Writes one "child <- parent" line per type index i, where the parent is parents[i] and the
   * child is the trainer's type at index i.
   */
  private void writeSpanningTree(MatrixTreeTransducerTrainer mt, String path){
    assert(mt != null);
    assert(path != null);
    try{
      BufferedWriter br = new BufferedWriter(new FileWriter(path));
      String[] parents = mt.get_spanning_tree();
      for(int type=0; type<parents.length; type++){
        String parent = parents[type];
        String child  = mt.getIndexType(type);
        br.write(child+" <- "+parent+"\n");
      }
      br.close();
    } catch(IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  private StringTransducer readModel(String filename){
    try{
      ObjectInputStream objIn = new ObjectInputStream(new FileInputStream(filename));
      // The cast accepts only ConditionalEditModel; any other serialized class fails with a
      // ClassCastException, which is not caught here.
      StringTransducer transducer = (ConditionalEditModel)objIn.readObject();
      objIn.close();
      return transducer;
    }catch(IOException e){
      System.out.println(e.getMessage());
      e.printStackTrace();
      System.exit(1);
    } catch(ClassNotFoundException c){
      System.out.println(c.getMessage());
      c.printStackTrace();
      System.exit(1);
    }
    // Reached only if System.exit returns; every failure above exits the process.
    return null;
  }

  private void writeAlphabet(String path){
    try{
      BufferedWriter br = new BufferedWriter(new FileWriter(path));
      // For each index in turn, the loop scans all keys for the character holding it, which gives
      // tab-separated output in index order ending in a newline. For example, {x->0, y->1} writes
      // "x\ty\n". The input line is written first and the output line second, matching
      // readAlphabet.
      for(int i=0; i<isyms.size(); i++){
        for(Character c : isyms.keySet()){
          if(isyms.get(c)==i)
            if(i==isyms.size()-1)
              br.write(c+"\n");
            else
              br.write(c+"\t");
        }
      }
      for(int i=0; i<osyms.size(); i++){
        for(Character c : osyms.keySet()){
          if(osyms.get(c)==i)
            if(i==osyms.size()-1)
              br.write(c+"\n");
            else
              br.write(c+"\t");
        }
      }
      br.close();
    } catch(IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Grow a new alphabet from a corpus of unaligned strings (e.g. when we're
   * going to train a transducer using a transformation model and the input /
   * output alphabets will be the same.)
   *
   * @param filename corpus of unaligned strings, with or without counts
   */
  private void growAlphabet(String filename){
    try{
      BufferedReader br = new BufferedReader(new FileReader(filename));
      String line;
      while((line = br.readLine()) != null){
        // Every tab-separated field, including a count column if there is one, is passed to intify
        // with the grow flag set.
        String[] tokens = line.split("\t");
        for(String s : tokens)
          StringUtil.intify(s, isyms, true);
      }
      // Input and output now share one map object, so any later change to one shows in the other.
      osyms = isyms;
      System.err.println(isyms.size() + " input symbols.");
      System.err.println(osyms.size() + " output symbols.");
      br.close();
    } catch (IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Expects the input symbols on the first line and the output symbols on the second,
   * tab-separated. A symbol's position gives its index, and entries are added to the existing maps
   * without clearing them.
   */
  private void readAlphabet(String filename){
    try{
      BufferedReader br = new BufferedReader(new FileReader(filename));
      String input_symbol_str = br.readLine();
      String output_symbol_str = br.readLine();
      String[] input_symbols = input_symbol_str.split("\t");
      for(int i=0; i<input_symbols.length; i++){
        if(input_symbols[i].length()>1)
          System.err.println("Ignoring input symbol: " + input_symbols[i]+ " (length > 1).");
        // Only the first character of a longer token is stored, yet it still takes that token's
        // position as its index.
        isyms.put(input_symbols[i].charAt(0), i);
      }
      System.err.println(isyms.size() + " input symbols.");
      String[] output_symbols = output_symbol_str.split("\t");
      for(int o=0; o<output_symbols.length; o++){
        if(output_symbols[o].length()>1)
          System.err.println("Ignoring input symbol " + output_symbols[o]+ " (length > 1).");
        osyms.put(output_symbols[o].charAt(0),o);
      }
      System.err.println(osyms.size() + " output symbols.");
      br.close();
    } catch (IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  private void scorePairs(StringTransducer transducer, String outfile, int[][] xs,
    int[][] ys){
    try{
      BufferedWriter br = new BufferedWriter(new FileWriter(outfile));
      for(int i=0; i<xs.length; i++){
        // Writes one natural-log probability per line, in the same order as the pairs, which keeps
        // the output aligned with the input file.
        br.write(Math.log(transducer.p(xs[i], ys[i])) + "\n");
      }
      br.close();
    } catch (IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  private List<Set<String>> readConstraints(String filename){
    List<Set<String>> constraints = new ArrayList<Set<String>>();
    try{
      BufferedReader br = new BufferedReader(new FileReader(filename));
      String line;
      while((line = br.readLine()) != null){
        String[] tokens = line.split("\t");
        // A line with a single field is reported and skipped, so every cluster read here has at
        // least two members before duplicates collapse.
        if(tokens.length>1){
          Set<String> cluster = new HashSet<String>();
          for(String s : tokens){
            cluster.add(s);
          }
          constraints.add(cluster);
        } else {
          System.err.println("[readConstraints] Bad input line: " + line);
        }
      }
      br.close();
    } catch(IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
    System.err.println("Read " + constraints.size() + " cluster constraints.");
    return constraints;
  }

  private Map<String,Integer> readStrings(String filename){
    Map<String,Integer> corpus = new HashMap<String,Integer>();
    try{
      BufferedReader br = new BufferedReader(new FileReader(filename));
      String line;
      while((line = br.readLine()) != null){
        String[] tokens = line.split("\t");
        // Only "string<TAB>count" lines are kept. A repeated string keeps the last count read, and
        // a count that does not parse raises a NumberFormatException, which is not caught here.
        if(tokens.length==2){
          corpus.put(tokens[0], Integer.parseInt(tokens[1]));
        } else {
          System.err.println("[readStrings] Bad input line: " + line);
        }
      }
      br.close();
    } catch(IOException e){
      System.out.println(e.getMessage());
      System.exit(1);
    }
    System.err.println("Read " + corpus.size() + " string types.");
    return corpus;
  }

  private Object[] readPairs(String filename, boolean growdict) {
    int[][] xs = null, ys = null;
    int pairs=0; 
    try{
      BufferedReader br = new BufferedReader(new FileReader(filename));
      String line;
      // The first pass only counts lines with exactly two fields, so the arrays can be sized
      // exactly; the second pass fills them in the same order.
      while((line = br.readLine()) != null){
        String[] tokens = line.split("\t");
        if(tokens.length==2){
          pairs++;
        }
      }
      br.close();
      br = new BufferedReader(new FileReader(filename));
      xs = new int[pairs][];
      ys = new int[pairs][];
      pairs=0;
      while((line = br.readLine()) != null){
        String[] tokens = line.split("\t");
        if(tokens.length==2){
          String input = tokens[0];
          String output = tokens[1];
          // A "_ROOT_" input becomes a null entry in xs rather than a symbol array. For example,
          // the lines "_ROOT_\tab", "a\tb" and "bad" give pairs = 2 with xs[0] = null, and the
          // third line is reported.
          if(input.equals(ROOT))
            xs[pairs] = null;
          else
            xs[pairs] = StringUtil.intify(input, isyms, growdict);
          ys[pairs] = StringUtil.intify(output, osyms, growdict);
          pairs++;
        } else {
          System.err.println("[readPairs] Bad input line: " + line);
        }
      }
      br.close();
      System.err.println("Read " + pairs + " training pairs.");
      if(growdict){
        System.err.println(isyms.size() + " input symbols.");
        System.err.println(osyms.size() + " output symbols.");
      }
    } catch (IOException e) {
      System.out.println(e.getMessage());
      System.exit(1);
    }
    // Callers unpack index 0 as the inputs and index 1 as the outputs, both int[][] of equal
    // length.
    return new Object[] {xs, ys};
  }

  //////////////////////////////////////////////////////////////////////////////
  // MAIN
  //////////////////////////////////////////////////////////////////////////////
  private static Options createOptions() {
    // Option names must match the strings execute tests; each option with a true second argument
    // takes a value.
    Options options = new Options();
    options.addOption("ma", "make-alphabet", false, "Create an alphabet file"+
      " from input/output pairs.");
    options.addOption("t", "train", false,  "Train a transducer model given"+
      " input/output pairs.");
    options.addOption("s", "score", false, "Use a trained transducer to score"+
      " given input/output pairs.");
    options.addOption("tr", "transf", false, "Train transducer via a "+
      "transformation model. Input is a corpus of unaligned strings.");
    options.addOption("m", "model", true, "Which string transducer model to"+
      " use (training) or input model (scoring).");
    options.addOption("a", "alphabet", true, "An alphabet file with all input"+
      " and output symbols.");
    options.addOption("h", "heldout", true, "Path to aligned input/output"+
      " pairs for parameter tuning and training convergence monitoring.");
    options.addOption("c", "classes", true, "Path to file with character "+
      "classes [use with log-linear transducer]");
    options.addOption("al", "alpha", true, "Pseudocount at the root vertex "+
      "[use with transformation model]");
    options.addOption("d", "decode", true, "Path to file to save optimal "+
      "spanning tree [use with transformation model]");
    options.addOption("cs", "constraints", true, "Path to constraints file "+
      "[use with transformation model]");
    options.addOption("do", "decode-only", true, "Don't reestimate transducer "+
      "parameters, just find best tree [use with transformation model]");
    options.addOption("i", "input", true, "Path to aligned input/output"+
      " strings for training or scoring.");
    options.addOption("o", "output", true, "Path to save trained model or"+
      " output scores.");
    return options;
  }

  public static void main( String[] args ){
  
    /* command-line options */
    String usage = "java " + TransducerCLI.class.getName() + " [OPTIONS]";
    CommandLineParser parser = new PosixParser();
    Options options = createOptions();
    CommandLine cmd = null;
    
    HelpFormatter formatter = new HelpFormatter();
    try{
      cmd = parser.parse(options, args);
      // Requires at least one mode flag; a parse error or a missing mode prints the usage and
      // exits with -1.
      if(!cmd.hasOption("train") && !cmd.hasOption("score") &&
         !cmd.hasOption("transf") && !cmd.hasOption("make-alphabet")){
          System.err.println("Please specify `train', `transf', `make-alphabet', or `score'");
          formatter.printHelp(usage, options, true);
          System.exit(-1);
      }
    }catch(ParseException e1){
      formatter.printHelp(usage, options, true);
      System.exit(-1);
    }    

    TransducerCLI pipeline = new TransducerCLI();
    // A false result means that no mode ran, so the usage is printed again.
    boolean success = pipeline.execute(cmd);
    if(!success){
      formatter.printHelp(usage, options, true);
      System.exit(-1);
    }
  }
}
