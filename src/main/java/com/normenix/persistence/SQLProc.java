package com.normenix.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SQLProc {

  /** returns the sql query */
  public String getSqlString() throws DBException;
  public String getSqlString(String tableName, String dynamicRoles) throws DBException;

  public String getRawString();

  public void setString(int param, String val);
    
  public void setLong(int param, long val);
    
  public void setInt(int param, int val);

  public void setDate(int param, java.util.Date val);

  public void setTimestamp(int param, java.sql.Timestamp val);

  /* convenience method to allow all class paams to be added
   * via setObject
   */
  public void setObject(int param, Object val);

  public void setNull(int param);

  public void clearParameters();

  public int getParameterCount();
    
  public PreparedStatement getPreparedStatement(Connection conn) throws SQLException;
}
