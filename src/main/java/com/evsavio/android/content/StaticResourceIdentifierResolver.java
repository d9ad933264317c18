package com.evsavio.android.content;

import android.content.Context;

/**
 * Default ResourceIdentifierResolver implementation. Simply returns the
 * <code>defaultReturn</code> value set as a resolution method's argument.
 */
public class StaticResourceIdentifierResolver implements ResourceIdentifierResolver {
  
  /**
   * The context is accepted only to match the constructor signature the factory expects, and is
   * not used.
   */
  public StaticResourceIdentifierResolver(Context context) {
    super();
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveId(java.lang.String, int)
   */
  public int resolveId(String name, int defaultReturn) {
    return defaultReturn;
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveString(java.lang.String, int)
   */
  public int resolveString(String name, int defaultReturn) {
    return defaultReturn;
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveLayout(java.lang.String, int)
   */
  public int resolveLayout(String name, int defaultReturn) {
    return defaultReturn;
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveAnim(java.lang.String, int)
   */
  public int resolveAnim(String name, int defaultReturn) {
    return defaultReturn;
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveDrawable(java.lang.String, int)
   */
  public int resolveDrawable(String name, int defaultReturn) {
    return defaultReturn;
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveDimen(java.lang.String, int)
   */
  public int resolveDimen(String name, int defaultReturn) {
    return defaultReturn;
  }
  
  /**
   * Simply returns the given <code>defaultReturn</code> value.
   * 
   * @see com.evsavio.android.content.ResourceIdentifierResolver#resolveResource(java.lang.String, java.lang.String, int)
   */
  public int resolveResource(String name, String defType, int defaultReturn) {
    // Never resolves anything: every lookup in this class returns the caller's fallback value
    // unchanged.
    return defaultReturn;
  }
  
}
