package com.evsavio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention means the annotation is dropped at compile time and only documents locking for
 * readers.
 */
@Target(value = {ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
/**
 * Annotation to designate when a field's value is synchronized on another object's lock.
 * 
 * By default, the field is assumed to be synchronized on the instance of the class in which it
 * is defined.
 */
public @interface Synchronized {
	/** The objects whose locks guard the field. */
	String[] value() default {"this"};
}
