/*
 * Source-only method marker; the compiler discards it, so it has no runtime effect.
 */
package com.evsavio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface Blocking {
}
