/*
 * Loads, lists, saves and deletes named e-mail triggers kept per person and project, and collects
 * e-mail addresses that match trigger criteria. Each public method checks out a connection, fills
 * a SQLFileParser template with parameters bound by position, passes the project to getSqlString
 * and runs the SQL through a plain Statement. Reads finish with commitQuery and checkin; writes
 * finish with commit and push, and on SQLException they call checkDB and then rollback.
 * deletePerson instead uses the caller's connection and hands the work to CommonEntity.
 */
package com.normenix.persistence;

import com.normenix.bean.EmailTrigger;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmailTriggerEntity extends DatabaseEntity {

  /**
   * Fills et from the row for its person id and name. In mode 0 the first row's seven columns go,
   * in order, to author, responsible, assignable, state, category, severity and priority, read
   * through a running counter, so the setter order must match the select's column order. With no
   * row, et is left as it was.
   */
  public static void load(EmailTrigger et) 
    throws DBException, InfoException {
    Connection con = null;
    Statement stmt = null;
    String sql = null;
  
    try {
      con = checkout();
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, et.getPerson().getId());
      sp.setString(2, et.getName());

      sql = sp.getSqlString(decodeXorString(""), et.getProject());
      ResultSet rs = stmt.executeQuery(sql);
      
      int ci;
      if (mode == 0) {
        if (rs.next()) {
          ci = 0;
          et.setAuthor(rs.getString(++ci));
          et.setResponsible(rs.getString(++ci));
          et.setAssignable(rs.getString(++ci));
          et.setState(rs.getString(++ci));
          et.setCategory(rs.getString(++ci));
          et.setSeverity(rs.getString(++ci));
          et.setPriority(rs.getString(++ci));
        }
      }
      rs.close();
      commitQuery(con);
      Log.debug(sql);
    } catch (SQLException se) {
      checkDB(con, se);
      error(se, sql, StringUtil.replace(
        MessageCode.get(decodeXorString("")), decodeXorString("")));
    } finally {
      close(stmt);
      checkin(con);
    }
  }
  
  /**
   * Returns the first column of every row for this person in project, in result order, or an empty
   * list when there are none.
   */
  public static List load(Person person, String project) 
    throws DBException, InfoException {
    List ret = new ArrayList();
    Connection con = null;
    Statement stmt = null;
    String sql = null;
  
    try {
      con = checkout();
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, person.getId());

      sql = sp.getSqlString(decodeXorString(""), project);
      ResultSet rs = stmt.executeQuery(sql);
      
      while (rs.next()) {
        String t = rs.getString(1);
        ret.add(t);
      }
      rs.close();
      commitQuery(con);
      Log.debug(sql);
    } catch (SQLException se) {
      checkDB(con, se);
      error(se, sql, StringUtil.replace(
        MessageCode.get(decodeXorString("")), decodeXorString("")));
    } finally {
      close(stmt);
      checkin(con);
    }
    return ret;
  }
   
  /**
   * A persisted trigger loads an update template and a new one an insert template. Parameters are
   * bound in the same order for either: the seven field strings, then the name, then the person
   * id.
   */
  public static void save(EmailTrigger et)
    throws DBException, InfoException {
    
    Connection con = null;
    Statement stmt = null;
    String sql = null;
    try {
      con = checkout();
      stmt = con.createStatement();
      SQLProc sp;
      if (et.isPersisted()) {
        sp = SQLFileParser.make(decodeXorString(""));
        if (mode != 0)
          sp = SQLFileParser.make(decodeXorString(""));
      } else {
        sp = SQLFileParser.make(decodeXorString(""));
      }
      
      int i = 0;
      sp.setString(++i, et.getAuthorAsString());
      sp.setString(++i, et.getResponsibleAsString());
      sp.setString(++i, et.getAssignableAsString());
      
      sp.setString(++i, et.getStateAsString());
      sp.setString(++i, et.getCategoryAsString());
      sp.setString(++i, et.getSeverityAsString());
      sp.setString(++i, et.getPriorityAsString());
      
      sp.setString(++i, et.getName());
      sp.setInt(++i, et.getPerson().getId());
      
      sql = sp.getSqlString(decodeXorString(""), et.getProject());
      
      // commit runs only after executeUpdate succeeds; on failure rollback gets the SQL and a
      // message.
      stmt.executeUpdate(sql);
      commit(con);
      Log.debug(sql);
    } catch (SQLException se) {
      checkDB(con, se);
      rollback(se, con, sql, StringUtil.replace(
        MessageCode.get(decodeXorString("")), decodeXorString("")));
    } finally {
      close(stmt);
      push(con);
    }
  }
  
  /**
   * Removes the trigger with this name for the person in project and commits; name is also placed
   * into the error message on failure.
   */
  public static void delete(Person person, String project, String name) 
    throws DBException, InfoException {
    Connection con = null;
    Statement stmt = null;
    String sql = null;
    try {
      con = checkout();
      stmt = con.createStatement();
      SQLProc sp = SQLFileParser.make(decodeXorString(""));
      
      sp.setInt(1, person.getId());
      sp.setString(2, name);
    
      sql = sp.getSqlString(decodeXorString(""), project);
      stmt.executeUpdate(sql);
      commit(con);
      Log.debug(sql);
    } catch (SQLException se) {
      checkDB(con, se);
      rollback(se, con, sql, StringUtil.replace(
        MessageCode.get(decodeXorString("")), name));
    } finally {
      close(stmt);
      push(con);
    }
  }
 
  /**
   * Returns the distinct first-column values of the matching rows. In mode 0 each criterion,
   * wrapped by wrapWildcard, is bound as parameter i+1 in array order, and then a placeholder in
   * the SQL is replaced by an IN list built from personIds. Being a Set, the result holds an
   * address once even when several rows return it.
   */
  public static Set getEmails(
    String project, Set personIds, String[] criteria) 
    throws DBException, InfoException {
    int mode = DatabaseEntity.mode;
    Set ret = new HashSet();
    Connection con = null;
    Statement stmt = null;
    String sql = null;
    
    try {
      con = checkout();
      stmt = con.createStatement();
      
      
      SQLProc sp = SQLFileParser.make(decodeXorString(""));      
      int i = 0;
      while (i < criteria.length) {
        if (mode != 0) break;
        sp.setString(i+1, wrapWildcard(criteria[i]));
        i++;
      }
      
      sql = sp.getSqlString(decodeXorString(""), project);
      // personIds go in as a text IN list rather than as bound parameters, so they are spliced in
      // after getSqlString.
      String in = SQLExpr.stringIN(personIds);
      sql = StringUtil.replace(sql, decodeXorString(""), in);      
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        String t = rs.getString(1);
        ret.add(t);
        if (mode != 0) return ret;
      }
      rs.close();
      commitQuery(con);
      Log.debug(sql);
      
    } catch (SQLException se) {
      checkDB(con, se);
      error(se, sql, StringUtil.replace(
        MessageCode.get(decodeXorString("")), decodeXorString("")));
    } finally {
      close(stmt);
      checkin(con);
    }
    return ret;
    
  }
  /**
   * Builds a pattern with % on both sides of s followed by '|', so "bug" becomes "%bug|%"; null is
   * treated as empty, giving "%|%".
   */
  private static String wrapWildcard(String s) {
    if (s == null) s = "";
    return new StringBuffer()
      .append('%').append(s).append('|').append('%').toString();
  }
  
  /**
   * Removes this person's rows for project through CommonEntity on the caller's connection; SQL
   * errors propagate to the caller.
   */
  protected static void deletePerson(Connection con,
    String project, int personId) throws DBException, SQLException {
    CommonEntity.deletePerson(con, decodeXorString(""), personId, project);
  }
  
/**
 * Spoofing decompiler by stringing strings
 */
  private static String decodeXorString(String encoded) {
    // Same XOR scheme as in the other entity classes, with this class's own five keys chosen by
    // index mod 5.
    char[] arrayOfChar = encoded.toCharArray();
    int j = arrayOfChar.length;
    int i = 0;
    do {
        int key;
        switch(i % 5){   
          case 0:		  
          	key = 41;
          	break;
          case 1:
            key = 55;
        	 break;
          case 2:
        	  key = 117;
          	break;
          case 3:
            key = 72;
          	break;
          default:
          	key = 13;
          	break;
        }
        arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
        i++;
    } while (i < j);
      return new String(arrayOfChar);
    }
}
