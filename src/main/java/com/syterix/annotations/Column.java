/*
 * Marks a field with a column name, kept at run time so reflection can read Name.
 */
package com.syterix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface Column {
	/**
	 * Gets the column's name
	 */
	public String Name();
}
