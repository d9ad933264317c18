/*
 * Maps a resource name, typed by the method or by defType, to an integer resource identifier, with
 * defaultReturn as the fallback value.
 */
package com.evsavio.android.content;

public interface ResourceIdentifierResolver {
  
  int resolveId(String name, int defaultReturn);
  
  int resolveString(String name, int defaultReturn);
  
  int resolveLayout(String name, int defaultReturn);
  
  int resolveAnim(String name, int defaultReturn);
  
  int resolveDrawable(String name, int defaultReturn);
  
  int resolveDimen(String name, int defaultReturn);
  
  int resolveResource(String name, String defType, int defaultReturn);
  
}
