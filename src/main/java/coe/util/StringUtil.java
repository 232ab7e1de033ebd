package coe.util;

import java.util.Map;

public class StringUtil {

  /**
   * Maps each character of s to its id in dict. With growdict, a character
   * not yet in dict gets the next id, dict.size(); without it, such a
   * character is an error.
   */
  public static int[] intify(String s, Map<Character, Integer> dict, boolean growdict){
    int[] ids = new int[s.length()];
    for(int i=0; i<s.length(); i++){
      Character c = s.charAt(i);
      if(!dict.containsKey(c)){
        if(!growdict)
          throw new IllegalArgumentException("Symbol not in alphabet: '" + c + "' (in \"" + s + "\")");
        dict.put(c, dict.size());
      }
      ids[i] = dict.get(c);
    }
    return ids;
  }
}
