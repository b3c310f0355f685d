/*
 * Marks a type with a table name in Name, kept at run time so reflection can read it.
 */
package com.syterix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Table {
	/**
	 * Gets the table's name
	 */
	public String Name();
}
