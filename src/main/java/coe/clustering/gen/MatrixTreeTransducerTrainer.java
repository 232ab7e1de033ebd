package coe.clustering.gen;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.LUDecomposition;

import coe.distrib.ConditionalEditModel;
import coe.distrib.StringTransducer;
import coe.graph.CompleteGraph;
import coe.graph.Edmonds;
import coe.match.SequencePruner;
import coe.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Matrix-tree algorithms over the directed spanning trees of a set of string
 * types: (a) computing the log partition function via the Matrix-Tree-Theorem
 * for directed spanning trees; (b) computing the maximum spanning tree (and the
 * implied clustering) with Chu-Liu-Edmonds; and (c) training a
 * {@link StringTransducer}, such as {@link ConditionalEditModel}, with EM using
 * the evidence the model assigns to the latent trees.
 */
public class MatrixTreeTransducerTrainer {
  /**
   * Floor applied by force_positive, so a zero or underflowed expected weight stays strictly
   * positive and a column's weight sum is never zero.
   */
  final static double MY_EPSILON = 1e-300;

  /**
   * Scaled log weights below -20 are raised to -20, so after exponentiation no pruned edge falls
   * under about exp(-20) ≈ 2.1e-9 of its column's largest edge.
   */
  final static double LOG_DYNAMIC_RANGE = 20;

  double logpartition_adjust = 0.0;

  final static String START_STRING = "START";

  boolean quit_on_test_ll_increase = false;

  int MIN_ITER = 3;

  double MIN_DELTA = 0.0001; // relative change in ll for convergence

  // how many times to run the edit model inside EM
  int edit_model_em_iterations = 1;

  double start_fraction = 0.5;

  Map<Character, Integer> alphabet = null;

  Map<String, Integer> str2int = new HashMap<String, Integer>();

  Map<Integer, String> int2str = new HashMap<Integer, String>();

  Set<String> types = new HashSet<String>();

  boolean initialized = false;

  int[][] names = null;

  double[] observation_counts = null;

  StringTransducer edit_model = null;

  double logZ = 0.0;

  double start_prior = -1.0;

  double start_pseudocount = -1.0;

  double[] prior = null;

  int[][] test_xs = null;

  int[][] test_ys = null;

  Map<String, Integer> test_corpus = null;

  SequencePruner sp = null;

  DoubleFactory2D factory2d = null;

  DoubleMatrix2D sdelta = null; // delta with sparse pruning

  // This inverted Laplacian is only updated by sparse_sum_over_all_trees,
  // so if you change delta afterwards without running it again,
  // the inverse matrix will be from a previous state.
  DoubleMatrix2D inverse = null;

  public MatrixTreeTransducerTrainer(Map<Character, Integer> alphabet,
      SequencePruner sp) {
    this.alphabet = alphabet;
    this.factory2d = DoubleFactory2D.sparse;
    setPruning(sp);
  }

  /**
   * Swaps in an empty sparse matrix sized by the new pruner, so transition probabilities must be
   * rebuilt before any tree computation. sp must not be null.
   */
  public void setPruning(SequencePruner sp) {
    this.sp = sp;
    this.factory2d = DoubleFactory2D.sparse;
    this.sdelta = factory2d.make(sp.ntypes(), sp.ntypes());
  }

  public SequencePruner getPruner() {
    return sp;
  }

  // maps an integer index on types to a string, name
  public String getIndexType(int index) {
    return int2str.get(index);
  }

  // maps a string, type, to an integer index on types
  public int getTypeIndex(String type) {
    // Unboxing the lookup throws NullPointerException for a type that was never indexed.
    return str2int.get(type);
  }

  public void setEvaluationPairs(int[][] test_xs, int[][] test_ys) {
    this.test_xs = test_xs;
    this.test_ys = test_ys;
  }

  public void setEvaluationCorpus(Map<String, Integer> test_corpus) {
    this.test_corpus = test_corpus;

  }

  public double force_positive(double x) {
    return x < MY_EPSILON ? MY_EPSILON : x;
  }

  public void setStartPseudocount(double icount) {
    start_pseudocount = icount;
  }

  public int size() {
    return str2int.size();
  }

  // sets up maps between strings and integers
  // plus integer mapping for each string
  // and the given dictionary.

  public void initialize(Map<String, Integer> data, StringTransducer edit_model) {
    // Only the first call has any effect; later calls keep the original data, types and edit
    // model.
    if (initialized)
      return;

    this.edit_model = edit_model;

    int ntypes = 0;
    // str2int: maps string name to (unique) type id, starting at 0
    // int2str: maps unique type id to string name

    types = data.keySet();
    for (String type : types) {
      if (!str2int.containsKey(type)) {
        str2int.put(type, ntypes);
        int2str.put(ntypes, type);
        ntypes++;
      }
    }

    double total_observations = 0.0;
    observation_counts = new double[types.size() + 1];

    for (String type : types) {
      observation_counts[getTypeIndex(type)] = data.get(type);
      total_observations += data.get(type);
    }

    if (start_pseudocount <= 0) {
      System.err.println("Using default value of " + total_observations
          + " for alpha.");
      // With this default the start pseudocount equals the token total, so start_prior comes out
      // as exactly 0.5.
      start_pseudocount = total_observations;
    }

    total_observations += start_pseudocount;

    System.err.println(size() + " types, " + total_observations + " tokens");

    boolean growdict = false;

    if (alphabet == null || alphabet.size() == 0) {
      growdict = true;
      System.err
          .println("No dictionary specified; a new one will be created.");
      alphabet = new HashMap<Character, Integer>();
    }

    names = new int[size()][];
    for (int i = 0; i < size(); i++) {
      names[i] = StringUtil.intify(getIndexType(i), alphabet, growdict);
    }

    if (edit_model == null) {
      System.err.println("Creating a new edit model...");
      this.edit_model = new ConditionalEditModel(alphabet.size(), alphabet
          .size());
    } else {
      System.err.println("Using given edit model...");
    }

    // Priors and start_prior sum to 1. For example, counts 3 and 1 with the default pseudocount 4
    // give a total of 8, priors 0.375 and 0.125, and start_prior 0.5.
    prior = new double[size()];

    for (int i = 0; i < size(); i++) {
      prior[i] = observation_counts[i] / total_observations;
    }
    start_prior = start_pseudocount / total_observations;

    sparse_set_transition_probs();
    initialized = true;
  }

  void sparse_sanity_check() {
    /*
     * Check that no transition probability is negative.
     */

    for (int i = 0; i < size(); i++) {
      for (String sim : sp.like(getIndexType(i))) {
        int j = getTypeIndex(sim);
        assert (sdelta.get(i, j) >= 0.0) : "Bad transition probability";
      }
    }
  }

  /**
   * Train the implied (partial) hierarchical clustering with the EM algorithm.
   * Use this method to do everything.
   * 
   * @param data
   *                Map from string tokens to their frequency (this lets you
   *                compactify your corpus).
   * @param edit_model
   *                An instantiation of a StringTransducer, such as
   *                ConditionalEditModel, that may also be seeded with your
   *                favorite distance function or trained by you before
   *                establishing which edit model will operate on the strings of
   *                data.
   */
  public double train(Map<String, Integer> data, StringTransducer edit_model) {
    initialize(data, edit_model);

    System.err.println("Using sparse matrix algebra.");
    sparse_sanity_check();
    double ll = em();

    return ll;
  }

  /**
   * Returns the log partition function computed by the last call to
   * sparse_sum_over_all_trees.
   */
  public double ll() {
    return logZ;
  }

  public void print_maximum_branching_stats() {

  }

  public int[] sparse_maximum_branching() {
    assert size() > 0 : "Did you initialize the class with training data?";

    /*
     * The root node has index zero and the types are indexed from 1 to
     * size(). The returned array holds, for each node, the index of its parent.
     */
    double[][] adjmat = new double[size() + 1][];
    for (int i = 0; i < adjmat.length; i++) {
      adjmat[i] = new double[adjmat.length];
      for (int j = 1; j < adjmat.length; j++) {
        if (i == j) {
          adjmat[i][j] = 0.0;
        } else {
          // just look up the transition probability
          // from the sparse transition matrix;
          // the diagonal holds the weight of the edge from the root.
          if (i == 0) { // a node links to ROOT
            // Row 0 is the root, and its edge to node j is the start weight kept on sdelta's
            // diagonal. Column 0 is never filled, so no edge enters the root.
            adjmat[i][j] = sdelta.get(j - 1, j - 1);
          } else { // node --> node
            adjmat[i][j] = sdelta.get(i - 1, j - 1);
          }
        }
      }
    }

    CompleteGraph graph = new CompleteGraph(adjmat);
    Edmonds eds = new Edmonds();
    int[] maxBranching = new int[adjmat.length];
    eds.getMaxBranching(graph, 0, maxBranching);

    return maxBranching;
  }

  // log determinant of the Laplacian from its LU decomposition
  public double sparse_compute_log_partition(LUDecomposition decomp) {
    // With partial pivoting the determinant equals the product of U's diagonal up to sign. Taking
    // absolute values gives log|det|.
    DoubleMatrix2D U = decomp.getU();
    assert U != null : "Decomposed Laplacian is singular!";
    double logdet = 0.0;

    for (int ii = 0; ii < size(); ii++) {
      double U_ii = U.get(ii, ii);

      // A zero pivot, as with a type that has no incoming or start weight, makes this -Infinity,
      // and logZ's assertion then fails.
      logdet += Math.log(Math.abs(U_ii));
    }

    return logdet;
  }

  public DoubleMatrix2D sparse_construct_transposed_laplacian() {
    assert sp != null;
    assert sdelta != null;

    DoubleMatrix2D L = factory2d.make(size(), size());

    // Row j of the transposed Laplacian collects the weights of edges entering j, negated off the
    // diagonal.
    for (int j = 0; j < size(); j++) {
      double sum = 0.0;
      for (String sim : sp.like(getIndexType(j))) {
        int i = getTypeIndex(sim);
        if (j != i) {
          double dij = sdelta.get(i, j);
          sum += dij;
          L.set(j, i, -dij); // transposed Laplacian
        }

        // This is rewritten on every pass with the running sum, so only the last pass leaves the
        // final value: the start weight plus all incoming weights of j.
        L.set(j, j, sum + sdelta.get(j, j)); // diagonal elements
      }
    }

    return L;
  }

  /**
   * Compares each diagonal entry with the absolute sum of its column and returns false at the
   * first column that fails.
   */
  public boolean sparse_diagonally_dominant(DoubleMatrix2D A) {
    for (int ii = 0; ii < A.columns(); ii++) {
      double Aii = Math.abs(A.get(ii, ii));
      double sum = 0.0;
      for (int j = 0; j < A.rows(); j++) {
        if (j != ii) {
          sum += Math.abs(A.get(j, ii));
        }
      }

      if (Aii < sum) {
        System.err.println("Row " + ii + ": Aii=" + Aii + " < sum=" + sum);
        return false;
      }
    }
    return true;
  }

  /**
   * Order matters, because the scaling step expects sdelta to already hold logs. Afterwards sdelta
   * holds rescaled weights, not probabilities.
   */
  public double log_scale_exp_delta() {
    sparse_log_delta();
    return sparse_log_scale_exp_transition_probs();
  }

  public void sparse_sum_over_all_trees() {
    Algebra linalg = new Algebra();

    logpartition_adjust = log_scale_exp_delta();
    // because of the extreme exponential nature of
    // delta (conditional edit probabilities for
    // alignment-based models), we need to clamp
    // some values to avoid exp(-Inf).

    DoubleMatrix2D Lt = sparse_construct_transposed_laplacian();

    LUDecomposition decomp = new LUDecomposition(Lt);
    double term1 = sparse_compute_log_partition(decomp);

    logZ = term1 + logpartition_adjust;
    assert !Double.isNaN(logZ) : "Partition function is undefined (NaN)!";
    assert !Double.isInfinite(logZ) : "Partition function diverges!";

    // The inverse is taken of the rescaled matrix. Row j of Lt was divided by exp(max_j), which
    // multiplies column j of the inverse by exp(max_j). This cancels against the same factor taken
    // out of sdelta's column j, so the edge expectations in sparse_train_edit_model are
    // unaffected, apart from clamped entries.
    inverse = linalg.inverse(Lt);

  }

  /**
   * set up transition probability matrix using the edit model
   */
  public void sparse_set_transition_probs() {
    assert sdelta != null;
    assert edit_model != null;

    for (int i = 0; i < size(); i++) {
      for (String sim : sp.like(getIndexType(i))) {
        int j = getTypeIndex(sim);
        // delta[i][j]
        double d;
        if (i == j) {
          d = start_prior * edit_model.p(null, names[j]);
          // a null source stands for generation
          // from the "start" state
          sdelta.set(i, j, d);
        } else {
          d = prior[i] * edit_model.p(names[i], names[j]);
          sdelta.set(i, j, d);
        }
      }
    }
  }

  /**
   * Replaces the pruned sdelta entries with their logs.
   */
  public void sparse_log_delta() {
    for (int j = 0; j < size(); j++) {
      for (String sim : sp.like(getIndexType(j))) {
        int i = getTypeIndex(sim);
        // delta[i][j]
        double p = sdelta.get(i, j);
        // A zero stored entry becomes -Infinity here.
        double logp = Math.log(p);
        sdelta.set(i, j, logp);
      }
    }
  }

  // exponentiates previously log-transformed values per column
  // after subtracting the column maximum, clamping very small values;
  // returns the sum of the subtracted maxima.
  public double sparse_log_scale_exp_transition_probs() {
    // Column j of sdelta becomes row j of Lt, so dividing the column by exp(max) divides the
    // determinant by exp(max). That is why the maxima are added back in log space. For example,
    // logs -700, -705 and -730 become 0, -5 and -20 (clamped), giving 1, 0.0067 and 2.1e-9, and
    // -700 is added to the adjustment.
    double log_partition_adjust = 0.0;
    double max_weight = Double.NEGATIVE_INFINITY;

    for (int j = 0; j < size(); j++) {
      max_weight = Double.NEGATIVE_INFINITY;
      for (String sim : sp.like(getIndexType(j))) {
        int i = getTypeIndex(sim);
        // compute the maximum value first,
        // then subtract it from each.

        // delta[i][j]
        double weight = sdelta.get(i, j);
        if (weight > max_weight) {
          max_weight = weight;
        }
      }

      // This is only reached when every weight in the column is -Infinity. It prints the
      // neighbours before the assertion below fails.
      if (Double.isInfinite(max_weight)) {
        System.err.println("Friends of: " + getIndexType(j));
        for (String sim : sp.like(getIndexType(j))) {
          int i = getTypeIndex(sim);
          // delta[i][j]
          double weight = sdelta.get(i, j);
          System.err.println(sim + " -> " + getIndexType(j) + " = " + weight);
          if (weight > max_weight) {
            max_weight = weight;
          }
        }
      }

      assert !Double.isInfinite(max_weight) : "Undefined max weight!";

      for (String sim : sp.like(getIndexType(j))) {
        int i = getTypeIndex(sim);
        double norm_weight = sdelta.get(i, j) - max_weight;
        // delta[i][j]

        // out-of-bounds clamp to LOG_DYNAMIC_RANGE
        sdelta.set(i, j, Math.exp(norm_weight < -LOG_DYNAMIC_RANGE ? -LOG_DYNAMIC_RANGE
            : norm_weight));
      }

      log_partition_adjust += max_weight;
      // NOT MULTIPLY!
    }

    return log_partition_adjust;
  }

  // sparse EM algorithm version.
  public double em() {
    boolean converged = false;
    double ll = Double.NEGATIVE_INFINITY;
    double prevll = Double.NEGATIVE_INFINITY;

    double test_ll = Double.NEGATIVE_INFINITY;
    double prev_test_ll = Double.NEGATIVE_INFINITY;

    if (test_corpus != null) {
      System.out.println("\tTEST Spanning Tree LL = "
          + compute_test_partition_func());
    }

    int iter = 1;
    while (!converged) {
      sparse_sum_over_all_trees();
      // ll is already global

      ll = ll();
      System.out.println("Iter " + iter + ": " + ll);

      sparse_train_edit_model();

      // Without evaluation pairs, test_ll stays -Infinity in both iterations compared, so the
      // test-based early stop can never fire.
      if (test_xs != null) {
        test_ll = 0;
        for (int j = 0; j < test_xs.length; j++) {
          test_ll += edit_model.logp(test_xs[j], test_ys[j]);
        }

        System.out.println("\tTEST Edit model LL = " + test_ll);
      }

      if (test_corpus != null) {
        System.out.println("\tTEST Spanning Tree LL = "
            + compute_test_partition_func());

      }

      // sdelta still holds the rescaled exponentials from sparse_sum_over_all_trees, and the next
      // pass would take logs of those. Rebuilding also applies the updated edit model.
      sparse_set_transition_probs();
      // don't forget this!!!
      // The true partition function
      // will suddenly converge to garbage otherwise.

      sparse_sanity_check();

      if ((test_ll < prev_test_ll) && (iter > MIN_ITER)
          && quit_on_test_ll_increase) {
        System.out.println("STOPPING EARLY (iter=" + iter
            + "): *TEST* ll failed to improve (" + prev_test_ll + " => "
            + test_ll + ")");
        return ll;
      }

      // The returned ll is the partition function computed before this iteration's edit-model
      // update. The relative-change test below cannot pass while prevll is -Infinity. For example,
      // prevll -1000 and ll -999.95 give 1 - 0.99995 = 0.00005, which is below MIN_DELTA.
      if ((ll < prevll) && (iter > MIN_ITER)) {
        System.out.println("STOPPING EARLY (iter=" + iter
            + "): ll failed to improve (" + prevll + " => " + ll + ")");
        return ll; // break when ll fails to improve
      }

      else if (1.0 - ll / prevll < MIN_DELTA && iter > MIN_ITER)
        converged = true;

      prevll = ll;
      prev_test_ll = test_ll;
      iter++;
    }

    return ll;
  }

  public void print_spanning_tree(String[] parents) {
    for (int type = 0; type < parents.length; type++) {
      String parent = parents[type];
      String child = getIndexType(type);
      System.out.println(child + " <= " + parent);
    }
  }

  // returns a map from the root string of each tree to the set of
  // ancestor types found on the paths from its members to the root
  public Map<String, Set<String>> get_connected_components() {

    int[] maxBranching = sparse_maximum_branching();

    Map<Integer, Set<Integer>> cc = new HashMap<Integer, Set<Integer>>();

    // (0 is the root index)
    for (int i = 1; i < maxBranching.length; i++) {
      Set<Integer> friends = new HashSet<Integer>();
      int j = i;
      // Follows parent links until reaching the node attached to the root. This node becomes the
      // cluster key, and every node passed on the way (including the key itself, but never i) is
      // added.
      while (maxBranching[j] != 0) {
        j = maxBranching[j];
        friends.add(j);
      }

      if (cc.containsKey(j)) {
        cc.get(j).addAll(friends);
      }

      else {
        cc.put(j, friends);
      }
    }

    Map<String, Set<String>> str_cc = new HashMap<String, Set<String>>();
    for (int key : cc.keySet()) {

      Set<String> cluster = new HashSet<String>();
      for (int i : cc.get(key)) {
        // Branching indices are shifted by one because 0 is the root, hence the -1 when mapping
        // back to types.
        cluster.add(getIndexType(i - 1));
      }

      str_cc.put(getIndexType(key - 1), cluster);
    }

    return str_cc;
  }

  public int[] get_maximum_branching() {
    return sparse_maximum_branching();
  }

  public String[] get_spanning_tree() {
    int[] maxBranching = sparse_maximum_branching();

    assert maxBranching.length > 1;

    String[] parents = new String[maxBranching.length - 1];

    // remember, own types are indexed starting at 1
    for (int to = 1; to < maxBranching.length; to++) {
      // A parent index of 0 is the root and is reported as START_STRING.
      String mom = maxBranching[to] > 0 ? getIndexType(maxBranching[to] - 1)
          : START_STRING;
      int kid = to - 1;
      parents[kid] = mom;
    }

    return parents;
  }

  public StringTransducer get_edit_model() {
    return edit_model;
  }

  public Map<Character, Integer> get_alphabet() {
    return alphabet;
  }

  public double compute_test_partition_func() {
    assert test_corpus != null;

    // This redundantly sets up objects for the test data,
    // but that's OK.
    SequencePruner sp = new SequencePruner();

    sp.make_index(test_corpus.keySet());

    // remove singletons

    Collection<String> singletons = sp.check_for_singletons(test_corpus
        .keySet());
    if (singletons.size() > 0) {
      System.err
          .println("Singletons will result in a singular Laplacian...removing them.");
      for (String s : singletons) {
        // Removes entries from the caller's test corpus map itself, not from a copy.
        test_corpus.remove(s);
      }
    }

    MatrixTreeTransducerTrainer test_mst = new MatrixTreeTransducerTrainer(
        alphabet, sp);
    test_mst.setStartPseudocount(start_pseudocount);
    // A non-null model is passed, so the test trainer scores with the current, shared edit model
    // rather than creating a new one.
    test_mst.initialize(test_corpus, edit_model);
    return test_mst.compute_log_partition();
  }

  public double compute_log_partition() {
    // Unlike sparse_sum_over_all_trees, this updates neither logZ nor inverse, and it leaves
    // sdelta rescaled.
    double logpartition_adjust = log_scale_exp_delta();
    System.err.println("logpartition adjust = " + logpartition_adjust);

    DoubleMatrix2D Lt = sparse_construct_transposed_laplacian();

    System.err.print("Computing the LU decomposition of the Laplacian...");
    LUDecomposition decomp = new LUDecomposition(Lt);
    System.err.println("done.");

    System.err.print("Computing the determinant of the Laplacian...");
    double term1 = sparse_compute_log_partition(decomp);
    System.err.println("logZ = " + term1 + " + " + logpartition_adjust);

    return term1 + logpartition_adjust;
  }

  protected void sparse_train_edit_model() {
    // arrays to hold expectations: T(x,y) (transducer xform)
    // Dirichlet prior is ignored at the level of individual evidence terms.

    assert inverse != null;
    assert sdelta != null;
    // One entry per type for its start edge, plus one for each pruned neighbour pair below.
    int nz = size(); // put in one null for each start delta

    for (int j = 0; j < size(); j++) {
      for (String sim : sp.like(getIndexType(j))) {
        int k = getTypeIndex(sim);
        if (j != k)
          nz++;
      }
    }

    int[][] xs = new int[nz][];
    int[][] ys = new int[nz][];

    // expected edge weights
    double[] weights = new double[nz];
    int i = 0;
    for (int j = 0; j < size(); j++) {
      double sum = 0.0;
      int row_start = i;
      for (String sim : sp.like(getIndexType(j))) {
        int k = getTypeIndex(sim);
        if (j != k) {
          xs[i] = names[k];
          ys[i] = names[j];

          // This is the expected count of the edge k -> j over all spanning trees, read from the
          // inverse of the transposed Laplacian. It stays invariant under the column scaling.
          weights[i] = force_positive(sdelta.get(k, j)
              * (inverse.get(j, j) - inverse.get(k, j)));
          sum += weights[i];
          assert weights[i] >= 0.0 : "bad weight: " + weights[i];
          i++;
        }
      }

      // the start delta has a null source
      xs[i] = null;
      ys[i] = names[j];

      // The expected count of j hanging from the start state.
      weights[i] = force_positive(sdelta.get(j, j) * inverse.get(j, j));
      sum += weights[i];

      for (int k = row_start; k <= i; k++) {
        // normalize in place
        weights[k] /= sum;
      }

      i++;
    }

    for (int j = 0; j < edit_model_em_iterations; j++) {
      double edit_ll = edit_model.em_step(xs, ys, weights);
      System.out.println("\tTRAIN Edit model LL = " + edit_ll);
    }

  }

  public String get_start_symbol() {
    return START_STRING;
  }

  public void print_params() {
    for (int i = 0; i < size(); i++) {
      for (int j = 0; j < size(); j++) {
        System.out.println("delta[" + i + "][" + j + "]=" + sdelta.get(i, j));
      }
    }
    for (int i = 0; i < prior.length; i++) {
      System.out.println("prior[" + getIndexType(i) + "]=" + prior[i]);
    }
  }

  public void print_prior() {
    for (int i = 0; i < prior.length; i++) {
      System.out.println("prior[" + getIndexType(i) + "]=" + prior[i]);
    }
    System.out.println("prior[" + START_STRING + "]=" + start_prior);

  }

  public static double[][] load_adjacency_matrix(String filename) {
    double A[][];

    try {

      BufferedReader br = new BufferedReader(new FileReader(filename));

      String line;

      // The first pass only counts lines, and that count sets both matrix dimensions.
      int n = 0;
      while ((line = br.readLine()) != null) {
        n++;
      }

      System.err.println("n=" + n);

      A = new double[n][];
      br.close();

      br = new BufferedReader(new FileReader(filename));

      int i = 0;
      while ((line = br.readLine()) != null) {
        String[] tokens = line.split("\\s+");
        A[i] = new double[n];

        // Token 0 on each line is skipped, so each line needs at least n+1 whitespace-separated
        // fields.
        for (int j = 1; j < n + 1; j++) {
          A[i][j - 1] = Double.parseDouble(tokens[j]); // 1-indexed please
        }
        i++;
      }
      br.close();

    } catch (IOException e) {
      System.err.println(e.getMessage());
      System.exit(1);
      return null;
    }

    return A;
  }

  public void print_matrix(double[][] A) {
    for (int i = 0; i < A.length; i++) {
      for (int j = 0; j < A[i].length; j++) {
        System.out.print(A[i][j] + " ");
      }
      System.out.println("");
    }
  }

}
