/*
 * Source-only field annotation; when value is omitted it defaults to the single string "this".
 */
package com.evsavio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface GuardedBy {
  public String[] value() default { "this" };
}
