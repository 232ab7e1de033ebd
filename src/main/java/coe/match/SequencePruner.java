/*
 * Indexes a set of strings by their lowercased three-character substrings so that like() can
 * return every indexed string sharing at least one such substring with a query. Optional cluster
 * constraints then narrow those candidates: a clustered string keeps only members of its own
 * cluster, and an unclustered one loses all clustered strings. check_for_singletons uses like() to
 * find strings left with no candidates. make_index must run before constrainTransitions, which
 * asserts a non-empty index, and before like().
 */
package coe.match;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SequencePruner{
  /**
   * Null until constrainTransitions runs; like() treats null as no constraints at all.
   */
  Map<String,Set<String>> allowed       = null;
  /**
   * Trigram to the set of original-case strings containing it; it accumulates across make_index
   * calls, whereas types and ntypes reflect only the latest call.
   */
  Map<String,Set<String>> ngram_index   = null;
  Set<String>             types         = null;
  int                     ntypes        = 0;

  public SequencePruner(){
    ngram_index = Maps.newHashMap();
    types       = Sets.newHashSet();
  }

  /**
   * Use fixed clusters to restrict the types that may be matched with each
   * clustered type to the members of its own cluster.
   *
   * @param clusters clusters of types
   */
  public void constrainTransitions(List<Set<String>> clusters){
    assert(ngram_index.size()>0) : "Call this after make_index(...)";
    System.err.println(clusters.size() + " cluster constraints...");
    Set<String> in_cluster = Sets.newHashSet();
    for(Set<String> c : clusters){
      for(String s : c)
        in_cluster.add(s);
    }
    // not_in_cluster and in_cluster only feed the diagnostic count; they do not affect the map
    // built below.
    Set<String> not_in_cluster = Sets.newHashSet(types);
    not_in_cluster.removeAll(in_cluster);
    System.err.println(not_in_cluster.size() + 
      " of " + types.size() + " types not in clusters.");
    allowed = Maps.newHashMap();
    for(Set<String> c : clusters){
      for(String s : c){
        // A string listed in several clusters ends up mapped to the last one iterated.
        allowed.put(s,c);
      }
    }
  }

  public int ntypes(){
    return ntypes;
  }

  public void make_index(Collection<String> strings){
    Set<String> types = Sets.newHashSet();
    for(String s : strings){
      types.add(s);
      List<String> ngrams = get_ngrams(s);
      for(String ngram : ngrams){
        if(ngram_index.containsKey(ngram)) {
          ngram_index.get(ngram).add(s);
        } else {
          Set<String> key_value = Sets.newHashSet();
          key_value.add(s);
          ngram_index.put(ngram,key_value);
        }
      }
    }
    this.types = types;
    this.ntypes = types.size();
  }

  public List<String> get_ngrams(String x){
    List<String> ngrams = Lists.newArrayList();
    // A string shorter than three characters yields no trigrams, for example "ab" gives 0 <= -1,
    // so the loop never runs; "Abcd" yields "abc" and "bcd".
    for(int i=0; i<=x.length()-3; i++){
      ngrams.add(x.substring(i,i+3).toLowerCase());
    }
    return ngrams;
  }

  public Collection<String> like(String input){
    Set<String> friends = Sets.newHashSet();
    List<String> ngrams = get_ngrams(input);
    for(String ngram : ngrams)
      if(ngram_index.containsKey(ngram))
        friends.addAll(ngram_index.get(ngram));
    // A string of three or more characters always finds itself through its own trigrams, and under
    // constraints it stays in its own cluster, so only short strings or constraint filtering can
    // leave friends empty.
    if(allowed!=null && allowed.containsKey(input))
      friends.retainAll(allowed.get(input));
    else if(allowed!=null)
      friends.removeAll(allowed.keySet());
    return friends;
  }

  public Collection<String> check_for_singletons(Collection<String> strings){
    Collection<String> singletons = Lists.newArrayList();
    for(String s : strings){
      Collection<String> friends = like(s);
      if(friends.size()<1){
        System.err.println(s + " is a singleton.");
        singletons.add(s);
      }
    }
    return singletons;
  }
}
