/*
 * Wraps a literal SQL string in a new SQLProcImpl that is never cached.
 */
package com.normenix.persistence;

public class SQLStringParser {

  // non-instantiable class
  private SQLStringParser() { }

  public static SQLProc make(String sql) throws DBException {
    return new SQLProcImpl(sql);
  }
}
