/*
 * Combines all four executor roles, where T is the result type of executeQuery.
 */
package com.syterix.executors;

public interface SQLiteWrapper<T> extends Executable, Insertable, Editable, Selectable<T> {

}
