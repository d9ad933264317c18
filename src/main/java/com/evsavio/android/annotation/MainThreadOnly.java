package com.evsavio.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This annotation can be applied to fields, methods, and constructors whose access
 * must be restricted to the main application thread. In Android, the main application
 * thread is the one on which all UI components should be managed.
 * </p>
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(value={ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.METHOD})
public @interface MainThreadOnly {
    // Intentionally blank
}
