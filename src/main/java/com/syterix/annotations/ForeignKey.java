/*
 * Marks a field as pointing at a column of another table, both named here, readable at run time.
 */
package com.syterix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface ForeignKey {
	String table();

	String column();
}
