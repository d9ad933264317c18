/*
 * Holds one shared factory for ResourceIdentifierResolver instances, set up once when the class
 * loads. Setup tries an initializer class loaded by name to configure the implementation, and
 * otherwise falls back to StaticResourceIdentifierResolver, whose methods only return the default.
 */
package com.evsavio.android.content;

import android.content.Context;
import android.util.Log;

import com.evsavio.android.util.SingletonFactory;

import java.lang.reflect.Method;

public class ResourceIdentifierResolverFactory extends SingletonFactory<ResourceIdentifierResolver> {
  
  private static final ResourceIdentifierResolverFactory sharedFactory;
  static {
    sharedFactory = new ResourceIdentifierResolverFactory();
    sharedFactory.loadImplementation();
  }

  private ResourceIdentifierResolverFactory() {
    super(new Class<?>[] { Context.class });
  }
  
  private void loadImplementation() {
    try {
      ClassLoader cl = getClass().getClassLoader();
      Class<?> factoryInitClazz = cl.loadClass("com.evsavio.android.content.ResourceIdentifierResolverFactoryInitializer");
      // The initializer must have a public static initialize method taking this factory; it is
      // invoked with a null target.
      Method m = factoryInitClazz.getMethod("initialize", ResourceIdentifierResolverFactory.class);
      m.invoke(null, this);
    } catch(Throwable t) {
      setImplClass(StaticResourceIdentifierResolver.class.getName());
      // A missing initializer class is not logged; any other failure is logged after the fallback
      // is set.
      if(!(t instanceof ClassNotFoundException)) {
        Log.e("ResourceIdentifierResolverFactory", "Error initializing factory", t);
      }
    }
  }
  
  public static ResourceIdentifierResolverFactory getFactory() {
    return sharedFactory;
  }
  
  public static ResourceIdentifierResolver getResolver(Context context) {
    return sharedFactory.getInstance(context);
  }
  
  
}
