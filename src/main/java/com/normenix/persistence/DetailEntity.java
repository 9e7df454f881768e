/*
 * Reads, counts, deletes and writes text-column data keyed by an integer id, using statement
 * templates from SQLFileParser with the id bound as parameter 1. get checks out its own connection
 * and checks it in again in its finally block. getCount, delete, set and setClob all work on a
 * connection the caller supplies; of these only getCount (commitQuery) and delete (commit) end the
 * work on it, so after set or setClob the caller commits, as main does. set binds the text to a
 * prepared statement as a character stream, while setClob writes it through the Clob returned by a
 * select.
 */
package com.normenix.persistence;

import com.normenix.util.FileUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DetailEntity extends DatabaseEntity {
  
  /**
   * Returns the first column of the first matching row as one string, null for an id of 0, and an
   * empty string when no row matches or the column is NULL. SQL failures go through checkDB and
   * error with the id placed into the message, and the connection is checked back in in every
   * case.
   */
  protected static String get(String select, int id) 
    throws DBException {
    
    if (id == 0) return null;
    StringBuffer ret = new StringBuffer();
    Connection con = null;
    Statement stmt = null;
    String sql = null;
    Reader r = null;

    try {
      con = checkout();
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, id);
    
      sql = sp.getSqlString(decodeXorString(""), select);
      ResultSet rs = stmt.executeQuery(sql);
      
      if (rs.next()) {
        r = rs.getCharacterStream(1);
        int numRead = 0; // chars
        char[] chr = new char[64];
        int noRead = 0;
        // The loop ends when read returns -1. A failed read is logged and tried again, and noRead
        // counts failures over the whole loop: failures 1 to 100 see values 0 to 99 and go on, and
        // the 101st ends the loop, keeping the chars read so far.
        while (r != null && numRead > -1) { // a NULL column has no stream
          try {
            numRead = r.read(chr);
            if (numRead > 0)
              ret.append(new String(chr, 0, numRead)); 
          } catch (IOException ioe) {
            Log.error(decodeXorString(""), ioe);
            if (noRead++ > 99) 
              break;  // not to infinitely long loop
          }
        }
      }
      rs.close();
      commitQuery(con);
      Log.debug(sql);
    } catch (SQLException se) {
      checkDB(con, se);
      error(se, sql, StringUtil.replace(
        MessageCode.get(decodeXorString("")), String.valueOf(id)));
    } finally {
      // The reader is closed first, then the statement, and the connection is checked in last,
      // whether or not the query failed.
      try { 
        if (r != null) r.close(); 
      } catch (IOException ignore) {}
      close(stmt);
      checkin(con);
    }
    return ret.toString();
  }

  /**
   * Returns the int in the first column of the first row, or 0 when id is 0 or no row comes back.
   * The caller owns con, so only the statement is closed here, and an SQL error is logged with its
   * SQL text and rethrown.
   */
  protected static int getCount(Connection con, String select, int id) 
    throws DBException, SQLException {
    int count = 0;
    if (id == 0) return count;
    Statement stmt = null;
    String sql = null;
    try {
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, id);
    
      sql = sp.getSqlString(decodeXorString(""), select);
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()) {
        count = rs.getInt(1);
      }
      rs.close();
      commitQuery(con);
      Log.debug(sql);
    } catch (SQLException se) {
      Log.error(sql);
      throw se;
    } finally {
      close(stmt);
    }
    return count;
  }

  /**
   * Runs the delete for id and commits con at once; unlike get, getCount and set, an id of 0 is
   * not filtered out here.
   */
  protected static void delete(Connection con, String select, int id) 
  throws DBException, SQLException {
    
    String sql = null;
    Statement stmt = null;
    try {
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, id);
    
      sql = sp.getSqlString(decodeXorString(""), select);
      stmt.executeUpdate(sql);
      commit(con);
      Log.debug(sql);
    } catch (SQLException se) {
      Log.error(sql);
      throw se;
    } finally {
      close(stmt);
    }
  }

  /**
   * Writes buf into the row for id through a prepared statement, with parameter 1 the text as a
   * character stream and parameter 2 the id. It returns without work for id 0 or for null or
   * all-whitespace text. manualClob only chooses which template is loaded, and the template's raw
   * text has a placeholder replaced by insert before it is prepared.
   */
  protected static void set(Connection con,
    String buf, String insert, int id, boolean manualClob) 
    throws DBException, SQLException {
    
    if ((id == 0) || (buf == null) || buf.trim().length() == 0) 
      return;
      
    int bl = 0; //buffer length
    
    String sql = null;
    SQLProc sp;
    PreparedStatement pstmt = null;
    if (manualClob) {
      sp = SQLFileParser.make(decodeXorString(""));
    } else {
      sp = SQLFileParser.make(decodeXorString(""));
    }
    sql = sp.getRawString();    
    sql = StringUtil.replace(sql, decodeXorString(""), insert); // optimize this!
    pstmt = con.prepareStatement(sql);
    try {
      byte[] b = buf.getBytes(decodeXorString(""));
      // The declared length counts the chars in buf, not the bytes in b, because the reader handed
      // to JDBC decodes b back into chars; in a multi-byte encoding "né" is 2 chars but 3 bytes.
      bl = buf.length(); // the reader yields characters
      pstmt.setCharacterStream(1, new InputStreamReader(
          new ByteArrayInputStream(b), decodeXorString("")), bl);
      pstmt.setInt(2, id);          
      pstmt.executeUpdate();      
      Log.debug(sql);
    } catch (UnsupportedEncodingException uee) {
      Log.error(uee);
    } catch (SQLException se) {
        // The failure log carries the declared length, the SQL and the full text before the
        // exception is rethrown.
        Log.error(new StringBuffer()
          .append(decodeXorString("")).append(bl)
          .append('\n').append(sql).append('\n').append(buf).toString());
      throw se;
    } finally {
      close(pstmt);
    }
  }

  // Unless manualClob, the row is first reset by an update with the first '?'
  // replaced; then buf is written through the selected CLOB's character stream.
  protected static void setClob(Connection con,
    String buf, String insert, int id, boolean manualClob) 
    throws DBException, SQLException {
    
    // The shared mode is read once, so the branches below and the finally block all see the same
    // value.
    int mode = DatabaseEntity.mode;
    
    int bl = 0; //buffer length
    
    String sql = null;
    Writer w = null;

    if (!manualClob) {
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      sql = sp.getRawString();    
      sql = StringUtil.replace(sql, decodeXorString(""), insert); // optimize this!
      
      // The template must contain a '?': only the first one is replaced, and with none indexOf
      // gives -1 and substring(0, -1) throws.
      int iPos = sql.indexOf('?');
      sql = new StringBuffer().append(sql.substring(0, iPos))
              .append(decodeXorString(""))
              .append(sql.substring(iPos+1)).toString();
        PreparedStatement pstmt = con.prepareStatement(sql);
        try {
        // After that substitution the id is the statement's only remaining parameter.
        pstmt.setInt(1, id);
        pstmt.executeUpdate();
        Log.debug(sql);
      } catch (SQLException se) {
        throw se;
      } finally {
        close(pstmt);
      }              
    }
    
    Statement stmt = null;
    
    try {
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, id);
    
      // The select is the id-bound template text with a fixed suffix appended.
      sql = new StringBuffer()
        .append(sp.getSqlString(decodeXorString(""), insert))
        .append(decodeXorString("")).toString();
      ResultSet rs = stmt.executeQuery(sql);
      Clob clob;
      // In mode 0 only an existing row is written. The Clob is first cut to length 0 so that
      // shorter new text leaves no tail of the old value, then buf is written from position 1 and
      // flushed. When no row matches, nothing is written and no error is raised.
      if (mode == 0) {
        if (rs.next()) {
          clob = rs.getClob(1);
          clob.truncate(0);
          w = clob.setCharacterStream(1);
          char[] ca = buf.toCharArray();
          bl = ca.length;
          w.write(ca);
          w.flush();
        }
      } else {
          clob = rs.getClob(1);
          clob.truncate(0);
          w = clob.setCharacterStream(1);
          char[] ca = buf.toCharArray();
          bl = ca.length;
          w.write(ca);
          w.flush();
      }
      rs.close();
      Log.debug(sql);
    } catch (IOException ioe) {
      Log.error(decodeXorString(""), ioe);
      throw new DBException(ioe);
    } catch (SQLException se) {
      Log.error(new StringBuffer()
          .append(decodeXorString("")).append(bl)
          .append('\n').append(sql).append('\n').append(buf).toString());
      
      
      throw se;
    } finally {
      try {
        // In mode 0 the writer stays null when no row matched, so it is closed only if it was set;
        // a failed close is ignored so that the statement still gets closed.
        if (mode == 0) {
          if (w != null) w.close();
        } else {
          w.close();
        }
      }
      catch (IOException io) {}
      close(stmt);
    }
    return;
  }

   /**
    * Reads text with FileUtil, writes a copy of it with FileUtil, stores it for id 4 through set,
    * then commits and checks the connection in.
    */
   public static void main(String[] args) throws Exception {
      String entity = decodeXorString("");
      int id       = 4;
      
    
      Connection con = checkout();
      String str = FileUtil.read(decodeXorString(""), entity);
      FileUtil.copyTextArrayToFile(new String[] {str}, decodeXorString(""), entity);
      set(con, str, decodeXorString(""), id, false); 
      commit(con);
      checkin(con);
   }

/**
 * Spoofing decompiler by stringing strings
 */
  
private static String decodeXorString(String encoded) {
       // Each char is XORed with one of five keys chosen by its index mod 5, so indexes 0, 5 and
       // 10 share a key; applying the method twice gives back the input.
       char[] arrayOfChar = encoded.toCharArray();
       int j = arrayOfChar.length;
       int i = 0;
       do {
           int key;
           switch(i % 5){   
           case 0:		  
           	key = 11;
           	break;
           case 1:
         	  key = 60;
           	break;
           case 2:
         	  key = 1;
           	break;
           case 3:
           	key = 46;
           	break;
           default:
           	key = 93;
           	break;
           }
           arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
           i++;
       } while (i < j);
     return new String(arrayOfChar);
  }
}
