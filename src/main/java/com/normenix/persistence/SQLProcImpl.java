/*
 * Holds one SQL statement after DatabaseMap conversion, together with one slot for each '?'
 * placeholder. The set methods fill slots by 1-based position and store dates and timestamps as
 * text. getSqlString builds a literal statement by splicing each value into its placeholder and
 * escaping strings through DatabaseMap. getPreparedStatement instead binds the stored values to a
 * JDBC statement built from the same converted text. Every slot must be filled before getSqlString
 * is called, and clearParameters empties the slots so the statement can be reused.
 */
package com.normenix.persistence;

import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class SQLProcImpl implements SQLProc {

  private static final String EMPTY = "";

  private static final DatabaseMap databaseMap = DatabaseMap.getMap();

  private String sql;
  private Object[] params;

  protected SQLProcImpl(final String rawSql) {
    sql = databaseMap.convert(rawSql);
    final char lChar = '?';
    // Every '?' is counted, including any inside quoted literals; for a = ? and b = ?, i ends at 2
    // and two slots are allocated.
    int i = 0;
    for (int i2 = sql.indexOf(lChar); i2 != -1;
      i2 = sql.indexOf(lChar, i2 + 1))
       ++i;
    // Number of params is i. Allocate the array
    params = (i == 0) ? null : new Object[i];
  }
  
  public String getRawString() {
    return sql;
  }

  /**  */
  public String getSqlString() throws DBException {
    return getSqlString(null, null);
  }

  /**
   * When both arguments are given, tableName is first replaced by dynamicRoles through
   * StringUtil.replace. A statement without slots is returned as is. An empty first slot raises
   * DBException at once, and any later empty slot raises it after the statement is logged.
   */
  public String getSqlString(String tableName, String dynamicRoles) throws DBException {
      int mode = DatabaseEntity.mode;
      String query = (mode == 0) ? sql : null;
      if (mode == 0) {
       if (tableName != null && dynamicRoles != null) {
        query = StringUtil.replace(sql, tableName, dynamicRoles);
       }

      }
      
      int paramIdx = 0;
      StringBuffer buffer = null;
      if (mode == 0) {
       if (params == null)
        return query;
       if (params[0] == null) {
            throw new DBException(decodeString(""));
       }
       buffer = new StringBuffer();
       paramIdx = 0;
      }
      final char lChar = '?';
      int start = 0;
      // start always points just past the last placeholder consumed, so each pass copies the text
      // up to the next '?' and then the value; for id = ? and n = ? with 5 and x, the result is id
      // = 5 and n = followed by makeStr applied to x.
      for (int pos = query.indexOf(lChar); mode == 0 &&
                        pos != -1; pos = query.indexOf(lChar, start)) {
            buffer.append(query.substring(start, pos));
            Object value = params[paramIdx++];
            if (mode == 0) {
             if (value == null) {
                StringBuffer message = new StringBuffer(decodeString(""));
                message.insert(25, paramIdx);
                message.append(query);
                Log.error(message.toString());
                throw new DBException(decodeString(""));
             }
             final boolean isStr = value instanceof String;
             if (mode == 0) {
              if (isStr) {
               // Strings spelling null in any mix of case are inserted bare, other strings are
               // escaped, and non-string values are appended through their toString form.
               final boolean isNull = isNull((String)value);
               if (mode == 0) {
                if (!isNull) {
                    value = escape((String)value);
                 }

               }
              }
              buffer.append(value);
              start = pos + 1;
             }
            }

      }
      if (mode == 0) {
       buffer.append(query.substring(start));
       query = buffer.toString();
      }
      return query;
  }

  public void setString(int param, String val) {
    if (val == null)
      setNull(param);
    else
      setParam(param, val);
  }
    
  public void setLong(int param, long val) {
    // The value is boxed so it fits the Object slot array.
    setParam(param, new Long(val));
   }
    
  public void setInt(int param, int val) {
    setParam(param, new Integer(val));
  }

  public void setDate(int param, java.util.Date date) {
       if (date == null) {
        setNull(param);
        return;
       }
       // Stored as text through java.sql.Date.toString, which gives yyyy-mm-dd and drops the time
       // of day.
       java.sql.Date sqlDate = new java.sql.Date(date.getTime());
       String val = sqlDate.toString();
       setString(param, val);
  }

  public void setTimestamp(int param, java.sql.Timestamp stamp) {
       if (stamp == null) {
        setNull(param);
           return;
       }
       // Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by a fraction, so cutting at the
       // first dot leaves whole seconds.
       final String dtStr = stamp.toString();
       // drop the fractional seconds
       final int lastDot = dtStr.indexOf('.');
       setString(param, lastDot > 0 ?
                   dtStr.substring(0, lastDot) : dtStr);
  }

  /* convenience method to allow all class paams to be added
   * via setObject
   */
  public void setObject(int param, Object obj) {
    if (obj == null)
      setNull(param);
    else if (obj instanceof Timestamp) {
      setTimestamp(param, (Timestamp)obj);
    } else if (obj instanceof Date) {
      setDate(param, (Date)obj);
    } else
      setParam(param, obj);
  }
    
  public void setNull(int param) {
    // Stores a fixed marker string rather than a Java null, so getSqlString treats the slot as
    // filled.
    setString(param, decodeString(""));
  }
    
  /**
   * Call this before reusing the statement with new values, since leftover values would otherwise
   * be spliced or bound again.
   */
  public void clearParameters() {
    if (params == null) return;
    for (int i = 0; i < params.length; i++) {
      params[i] = null;
    }
  }

  public int getParameterCount() {
    return (params != null) ? params.length : 0;
  }
    
  public PreparedStatement getPreparedStatement(Connection conn)
                        throws SQLException {
    // The statement is prepared from the converted SQL without any table replacement; if the first
    // slot is empty nothing is bound, otherwise each filled slot i is bound at JDBC index i + 1
    // and empty slots stay unbound.
    PreparedStatement pstmt = conn.prepareStatement(sql);
    if ((params == null) || params[0] == null) return pstmt;
    for (int i = 0; i < params.length; i++) {
      Object obj = params[i];
      if (obj == null) continue;
      pstmt.setObject(i + 1, obj);
    }
    return pstmt;
  }

  /**
   * True only for the four letters n, u, l, l in any mix of case, such as NULL or Null; a null
   * argument or any other length gives false.
   */
  protected static boolean isNull(final String s) {
        if(s!=null&&s.length()==4)
        {
            char[]c=s.toCharArray();
            if((c[0]=='N'||c[0]=='n')
                &&(c[1]=='U'||c[1]=='u')
                &&(c[2]=='L'||c[2]=='l')
                &&(c[3]=='L'||c[3]=='l'))
                return true;
        }
        return false;
    }

    private String escape(String s) {
  return databaseMap.makeStr(s);
    }

  /**
   * param is 1-based, so param 1 fills params[0]; a position above the slot count is logged
   * together with the statement and the value, and then rejected.
   */
  private void setParam(int param, Object obj) {
    if (param > params.length) {
      StringBuffer sBuf = new StringBuffer(sql);
      sBuf.append(decodeString("")).append(param).append(decodeString("")).
              append(obj);
      Log.error(sBuf.toString());
      throw new ArrayIndexOutOfBoundsException(decodeString(""));
    }
    params[param - 1] = obj;
  }

  private static String decodeString(String encoded) {
    final char[] cArray = encoded.toCharArray();
    final int length = cArray.length;
    // each character is XOR-ed with a key that repeats every five positions
    for (int idx = 0; idx < length; idx++) {
        cArray[idx] = (char) (cArray[idx] ^ ((idx % 5 == 0) ? 29 :
                                            ((idx % 5 == 1) ? 56 :
                                            ((idx % 5 == 2) ? 22 :
                                            ((idx % 5 == 3) ? 46 : 52)))));
    }
    return new String(cArray);
  }
}
