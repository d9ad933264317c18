/*
 * Source-only field annotation with a required string array value; it is discarded at compile
 * time.
 */
package com.evsavio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface ConfinedTo {
  public String[] value();
}
