/*
 * Loads and stores a project's workflow settings as rows of key, item type and value. load fills a
 * Workflow from the stored rows: type 2 as a plain string, type 5 as two boolean close rules,
 * other types as arrays. save compares a new Workflow against the stored one and issues only the
 * needed inserts, updates or renames, then deletes keys and close rules that the new workflow no
 * longer has. Every method checks out a connection, runs plain statements built by SQLProc, and
 * always closes the statement and checks the connection back in.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.Workflow;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WorkflowEntity extends DatabaseEntity {

/**
 * Does nothing when the workflow has no project; database errors go through checkDB and then
 * error, which reports them as a DBException.
 */
public static void load(Workflow wf) throws DBException {

   Project proj = wf.getProject();
   if (proj == null) return;
   String projid = proj.getId();

   Connection con = null;
   Statement stmt= null;
   String sql = null;
   try {
      con = checkout(); 
      stmt= con.createStatement();
      SQLProc prc =
         SQLFileParser.make(unscramble(""));
      prc.setString(1,projid);
      sql = prc.getSqlString();
      ResultSet rs = stmt.executeQuery(sql);
      // Both close rules are reset first, so a project without type-5 rows ends up with both rules
      // off.
      wf.setCloseAllowedOnlyByResponsible(false);	
      wf.setCloseAllowedOnlyByOriginalAuthor(false);
      while (rs.next()) {
         String f = rs.getString(1).trim();
         int type = rs.getInt(2);
         String v = rs.getString(3).trim();
         if (type == 2) {
           wf.put(f,type,v);
         } else if (type == 5) {
           if(unscramble("").equals(f)) {
             wf.setCloseAllowedOnlyByResponsible(true); 
           } else if (unscramble("").equals(f)) {
             wf.setCloseAllowedOnlyByOriginalAuthor(true);
           }
         } else {
           // Types other than 2 and 5 are stored as one string and split back into an array here.
           wf.put(f,type,StringUtil.makeArray(v));
         }
      }
      rs.close();
      commitQuery(con);
      Log.debug(sql);
   } catch (SQLException ex) {
      checkDB(con,ex); 
      error(ex,sql,StringUtil.replace(MessageCode.get(unscramble("")),unscramble("")));
   } finally {
      close(stmt);
      checkin(con);
   }

}
/**
 * Reads the current stored state into a fresh Workflow for the same project so the two-argument
 * save can write only differences.
 */
public static void save(Workflow wf) throws DBException {
   Workflow oldwf = new Workflow(wf.getProject());
   load(oldwf);
   save(oldwf, wf);
}
public static void save(Workflow oldwf, Workflow wf) throws DBException {
   Project proj = wf.getProject();
   if (proj == null) return;
   String projid = proj.getId();
   Connection con = null;
   Statement stmt= null;
   String sql = null;
   int itemtype;
   Set okset = null; 
   try {
      con = checkout(); 
      stmt= con.createStatement();
      // key sets of the new workflow, one per item type 1..4
      Set[] sets = {wf.keySet(1), wf.keySet(2), wf.keySet(3), wf.keySet(4)};
      for (int i=0; i<sets.length; i++) {
         itemtype = i + 1;
         Iterator it = sets[i].iterator();
         while (it.hasNext()) {
            String key = (String)it.next();
            // Despite its name, oldval comes from the new workflow wf, and val below from the
            // stored workflow oldwf; a null oldval means the key has no value of this type.
            String oldval = loadValue(wf,key,itemtype);
            String reckey = null;
            if (oldval == null) {
               // Removing the key from sets[i] makes the final pass treat it as absent from the
               // new workflow, so a stored entry under that key is deleted.
               it.remove();
               continue;
            }
            String val = loadValue(oldwf,key,itemtype);
            SQLProc prc;
            if (val != null) {
               if (oldval.equals(val)) continue;
               prc = SQLFileParser.make(unscramble(""));
            } else {
               // look for the same key in the old workflow, ignoring case
               if (oldwf != null) {
                  Set rmset = oldwf.keySet(itemtype);
                  Iterator rmit = rmset.iterator();
                  while (rmit.hasNext()) {
                     String oldkey = (String)rmit.next();
                     if (oldkey.equalsIgnoreCase(key)) {
                        reckey = oldkey;
                        rmit.remove();
                        break;
                     }
                  }
               }
               if (reckey == null) {
                 prc = SQLFileParser.make(unscramble(""));
               } else {
                 prc = SQLFileParser.make(unscramble(""));
               }
            }
            // Parameters are bound in the order value, key, optional stored key, project id, item
            // type, e.g. positions 1 to 5 when reckey is set and 1 to 4 otherwise.
            int pos = 1;     
            prc.setString(pos++,oldval);
            prc.setString(pos++,key);
            if (reckey != null) {
               prc.setString(pos++,reckey);
            }
            prc.setString(pos++,projid);
            prc.setInt(pos++,itemtype);
            sql = prc.getSqlString();
            stmt.executeUpdate(sql);
            Log.debug(sql);
         }
      }
      if (wf.isCloseAllowedOnlyByResponsible()) {
         if (!oldwf.isCloseAllowedOnlyByResponsible()) {
            SQLProc prc = SQLFileParser.make(unscramble(""));
            prc.setString(1,unscramble(""));
            prc.setString(2,unscramble(""));
            prc.setString(3,projid);
            // Close rules are stored with item type 5, the same type load reads them from.
            prc.setInt(4,5);
            sql = prc.getSqlString();
            stmt.executeUpdate(sql);
            Log.debug(sql);
         }
      } else {
         if (oldwf.isCloseAllowedOnlyByResponsible()) {
           // A rule switched off is not deleted here but collected in okset and removed with
           // deleteEntries after the commit.
           okset = new HashSet(2);
           okset.add(unscramble(""));
         }
      }
      if (wf.isCloseAllowedOnlyByOriginalAuthor()) {
         if (!oldwf.isCloseAllowedOnlyByOriginalAuthor()) {
            SQLProc prc = SQLFileParser.make(unscramble(""));
            prc.setString(1,unscramble(""));
            prc.setString(2,unscramble(""));
            prc.setString(3,projid);
            prc.setInt(4,5);
            sql = prc.getSqlString();
            stmt.executeUpdate(sql);
            Log.debug(sql);
         }
      } else {
          if (oldwf.isCloseAllowedOnlyByOriginalAuthor()) {
             if (okset == null) okset = new HashSet(2);
             okset.add(unscramble(""));
          }
      }
      // deleteEntries checks out its own connection and commits on it, so the updates above are
      // committed before any deletion runs.
      commit(con);
      if ((okset != null) && (!okset.isEmpty())) {
        deleteEntries(projid,5,okset);
      }
      // remove keys that exist only in the old workflow
      for (int i=0; i<sets.length; i++) {
         itemtype = i + 1;
         Set ok = oldwf.keySet(itemtype);
         // Stored keys minus the new keys are the ones to delete, e.g. stored {a, b, c} and new
         // {a, c} delete only b.
         ok.removeAll(sets[i]);
         if (ok.isEmpty()) continue;
         deleteEntries(projid,itemtype,ok);  
      }
   } catch (SQLException ex) {
      checkDB(con,ex); 
      rollback(ex,con,sql,StringUtil.replace(MessageCode.get(unscramble("")),unscramble("")));
   } finally {
      close(stmt);
      checkin(con);
   }
}
/**
 * Returns null for a missing key or for an item type outside 1 to 4; types 1, 3 and 4 hold arrays
 * and are joined into one string, type 2 is already a string.
 */
private static String loadValue(Workflow wf, String key, int itemtype) {
   String val = null;
   if (itemtype == 2) {
      val = (String)wf.get(key,itemtype);
   } else if (itemtype == 1) {
      val = StringUtil.makeString((String[])wf.get(key,itemtype));
   } else if (itemtype == 3) {
      val = StringUtil.makeString((String[])wf.get(key,itemtype));
   } else if (itemtype == 4) {
      val = StringUtil.makeString((String[])wf.get(key,itemtype));
   }
   return val;
}
/**
 * Deletes one row per key in ok for the given project and item type in a single statement
 * committed on its own; callers pass only non-empty sets.
 */
private static void deleteEntries(String projid,int itemtype,Set ok) throws DBException {
   Connection con = null;
   Statement stmt= null;
   String sql = null;
   try {
      con = checkout(); 
      stmt= con.createStatement();
      StringBuffer strbuf = new StringBuffer(unscramble(""));
      strbuf.append(unscramble(""));
      // The item type is written straight into the SQL text, while the project id and the keys are
      // bound as parameters.
      strbuf.append(unscramble("")).append(itemtype).append(unscramble("")); 
      // One placeholder per key: for three keys the loop adds "?,?," and the final append adds
      // "?)".
      for (int i=0; i<ok.size()-1; i++) {
         strbuf.append('?').append(',');
      }
      strbuf.append('?').append(')');
      SQLProc prc = 
          SQLStringParser.make(strbuf.toString());
      int pos = 0;
      prc.setString(++pos,projid);
      Iterator it = ok.iterator();
      while (it.hasNext()) {
         // Keys follow the project id at positions 2 onward, in the set's iteration order.
         prc.setString(++pos,(String)it.next());
      }
      sql = prc.getSqlString();
      stmt.executeUpdate(sql);
      commit(con);
      Log.debug(sql);
   } catch (SQLException ex) {
      checkDB(con,ex); 
      rollback(ex,con,sql,StringUtil.replace(MessageCode.get(unscramble("")),unscramble("")));
   } finally {
      close(stmt);
      checkin(con);
   }
}
protected static void deleteProject(Connection con, String projid) 
       throws DBException, SQLException {
   // Uses the caller's connection and does not commit here.
   CommonEntity.deleteProject(con,unscramble(""),projid);
}
private static String unscramble(String str) {

  char[] ret = str.toCharArray();
  int len = ret.length;
  int counter = 0;
  char key;

  // XOR each character with a key cycling over five values
  do {
    // Same five-position XOR scheme as elsewhere in the package, with a different set of five key
    // characters.
    key = ret[counter];
    switch (counter%5) {
      case 0: key ^= '.'; break;
      case 1: key ^= '3'; break;
      case 2: key ^= 'A'; break;
      case 3: key ^= '\016'; break;
      default: key ^= ']';
    }

    ret[counter] = key;
    counter++;
  } while (counter < len);

  return new String(ret);
}
}
