/*
 * Resolves resource names in the application's own package to integer identifiers at runtime
 * through Resources.getIdentifier, caching each lookup. The typed methods only fix defType and
 * delegate to resolveResource, which builds the "package:type/name" key, checks the cache, queries
 * Resources on a miss and maps an identifier of 0 to the caller's default.
 */
package com.evsavio.android.content;

import android.content.Context;
import android.content.res.Resources;

import org.jboss.util.collection.ConcurrentReferenceHashMap;

public class DynamicResourceIdentifierResolver implements
        ResourceIdentifierResolver {
  
  /**
   * Keys are held by soft references, so entries may be cleared under memory pressure and then
   * looked up again; the concurrent map lets several threads share one resolver.
   */
  private final ConcurrentReferenceHashMap<String,Integer> idCache = new ConcurrentReferenceHashMap<String, Integer>(
          ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.STRONG);
  
  private final String packageName;
  
  private final Resources resources;
  
  public DynamicResourceIdentifierResolver(Context context) {
    // The package name and Resources are taken from the application context, not from the context
    // passed in.
    context = context.getApplicationContext();

    packageName = context.getPackageName();
    resources = context.getResources();
  }
  
  @Override
  public int resolveId(String name, int defaultReturn) {
    return resolveResource(name, "id", defaultReturn);
  }
  
  @Override
  public int resolveString(String name, int defaultReturn) {
    return resolveResource(name, "string", defaultReturn);
  }
  
  @Override
  public int resolveLayout(String name, int defaultReturn) {
    return resolveResource(name, "layout", defaultReturn);
  }
  
  @Override
  public int resolveAnim(String name, int defaultReturn) {
    return resolveResource(name, "anim", defaultReturn);
  }
  
  @Override
  public int resolveDrawable(String name, int defaultReturn) {
    return resolveResource(name, "drawable", defaultReturn);
  }
  
  @Override
  public int resolveDimen(String name, int defaultReturn) {
    return resolveResource(name, "dimen", defaultReturn);
  }
  
  @Override
  public int resolveResource(String name, String defType, int defaultReturn) {
    // Builds a fully qualified name such as "pkg:layout/main". The capacity adds 2 for ':' and
    // '/'.
    StringBuilder idBuilder = new StringBuilder(this.packageName.length()
            + defType.length() + name.length() + 2);
    idBuilder.append(packageName);
    idBuilder.append(':');
    idBuilder.append(defType);
    idBuilder.append('/');
    idBuilder.append(name);
    
    String id = idBuilder.toString();
    Integer resourceId = idCache.get(id);
    if (resourceId == null) {
      // The type and package are already in the qualified name, so both extra arguments are null.
      // A result of 0 is cached too, so a missing name is not queried again while its entry lives.
      resourceId = this.resources.getIdentifier(id, null, null);
      if (resourceId != null) {
        idCache.put(id, resourceId);
      }
    }

    return resourceId == 0 ? defaultReturn : resourceId.intValue();
  }
  
}
