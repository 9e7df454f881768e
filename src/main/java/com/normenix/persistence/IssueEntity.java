/*
 * Loads and saves issue records, their trail entries, cross-links, attached file names and lock
 * column through JDBC statements built from SQLProc templates. load reads the issue row, then its
 * trail rows, then rejoins long details, parses the CC list from the last trail, attaches file
 * names per trail and resolves links. doSave writes the issue row and one or all trails, stores
 * detail overflow through DetailEntity, retries after resetting sequences on duplicate keys, then
 * saves new links and re-runs lock. The lock column holds "holder:millis" text, written by lock
 * and read back through splitLockInfo.
 */
package com.normenix.persistence;

import com.normenix.bean.Crosslink;
import com.normenix.bean.FieldID;
import com.normenix.bean.File;
import com.normenix.bean.Issue;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.DateTime;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IssueEntity extends DatabaseEntity
{
  /**
   * Byte limit for one stored chunk; on the database whose name matches in load and doSave,
   * details and text-area fields longer than this are split.
   */
  protected static final int maxChunkLength = 4000;
  /**
   * Cached on first use in doSave and passed to Sequence.getLast; trailClass below is cached the
   * same way.
   */
  static Class issueClass;
  static Class trailClass;

  public static void load(Issue issue)
    throws DBException, InfoException
  {
    int issueId = issue.getId();
    // An id of 0 marks an issue that was never saved, so it is reported through Assert.alert
    // before any query is run.
    if (issueId == 0)
      Assert.alert(MessageCode.get(decode("")));
    String projectId = issue.getProjectId();
    boolean found = false;
    Connection conn = null;
    Statement stmt = null;
    String sqlQuery = null;
    try
    {
      conn = checkout();
      SQLProc proc = SQLFileParser.make(decode(""));
      proc.setInt(1, issueId);
      sqlQuery = proc.getSqlString(decode(""), projectId);
     
      stmt = conn.createStatement();
      ResultSet rs;
      // On an SQLException the query goes to DeadLock, and the result set from retryQuery is used
      // from here on.
      try {
    	  rs = stmt.executeQuery(sqlQuery);
      }catch(SQLException ex){
    	  DeadLock dl = new DeadLock(decode(""), ex, stmt);
    	  rs = dl.retryQuery(sqlQuery);
      }
      Log.debug(sqlQuery);
      // Only the first row is read; if there is none, found stays false and the alert after the
      // finally block is raised.
      if (rs.next())
      {
        issue.set(decode(""), rs.getString(decode("")));
        long arrived = rs.getTimestamp(decode("")).getTime();
        issue.setArrivedDate(arrived);
        issue.set(decode(""), rs.getString(decode("")));
        // Each of the FieldID.MAX fields is read by its own column name; a column missing from the
        // result throws, which is logged at debug level and skipped, so that field keeps its
        // earlier value.
        for (int k = 0; k < FieldID.MAX; k++)
        {
          String fieldName = FieldID.getName(k);
          try
          {
            issue.set(fieldName, rs.getString(fieldName));
          }
          catch (SQLException e)
          {
            if (Log.doDebug())
              Log.debug(new StringBuffer(e.getMessage()).append(decode("")).append(fieldName).append(decode("")).toString());
          }
        }
        issue.setParentId(rs.getInt(decode("")));
        String lockInfo = rs.getString(decode(""));
        // A blank lock column means unlocked. For "u1:5000", splitLockInfo gives holder "u1" and
        // date 5000; a date that does not parse leaves the locked date as it was.
        if ((lockInfo != null) && (lockInfo.trim().length() > 0))
        {
          String[] lock = splitLockInfo(lockInfo);
          issue.setLockedBy(lock[0]);
          try
          {
            issue.setLockedDate(Long.parseLong(lock[1]));
          }
          catch (Exception e)
          {
          }
        }
        found = true;
      }
      rs.close();
      if (found)
      {
        // Trails are read only when the issue row exists, reusing the same statement after the
        // first result set is closed.
        SQLProc trailProc = SQLFileParser.make(decode(""));
        trailProc.setInt(1, issueId);
        sqlQuery = trailProc.getSqlString(decode(""), projectId);
        try {
        	rs = stmt.executeQuery(sqlQuery);
        }catch(SQLException ex){
        	  DeadLock dl = new DeadLock(decode(""), ex, stmt);
        	  rs = dl.retryQuery(sqlQuery);
            }

        Log.debug(sqlQuery);
        while (rs.next())
        {
          Trail trail = new Trail(issue);
          trail.setId(rs.getInt(decode("")));
          for (int m = 0; m < Schema.TRAIL_FIELDS.length; m++)
          {
            String fieldName = Schema.TRAIL_FIELDS[m];
            trail.set(fieldName, rs.getString(fieldName));
          }
          trail.set(decode(""), rs.getString(decode("")));
          trail.set(decode(""), rs.getString(decode("")));
          String detail = rs.getString(decode(""));
          trail.set(decode(""), detail);
          String optionalValue = rs.getString(decode(""));
          if (optionalValue != null)
            trail.set(decode(""), optionalValue);
          // Sixty numbered trail columns are read, each named by a prefix plus 1 to 60; missing
          // ones are skipped as above.
          for (int n = 1; n <= 60; n++)
          {
            String fieldName = new StringBuffer().append(decode("")).append(n).toString();
            try
            {
              trail.set(fieldName, rs.getString(fieldName));
            }
            catch (SQLException e)
            {
              if (Log.doDebug())
                Log.debug(new StringBuffer(e.getMessage()).append(decode("")).append(fieldName).append(decode("")).toString());
            }
          }
          String notes = rs.getString(decode(""));
          if (notes != null)
            formatNotes(trail, notes);
          long date = rs.getTimestamp(decode("")).getTime();
          trail.setDate(date);
          issue.addTrail(trail);
          // Mirrors the split in doSave: a detail whose encoded length reaches maxChunkLength has
          // the rest of its text in DetailEntity under the trail id, and the two parts are joined
          // back; an encoding failure leaves the stored first part alone.
          if (getPool().getDatabaseName().equals(decode("")))
          {
            if (detail != null)
              try
              {
                byte[] bytes = detail.getBytes(decode(""));
                if (bytes.length >= maxChunkLength)
                {
                  String remainder = DetailEntity.get(projectId, trail.getId());
                  if ((remainder != null) && (remainder.length() != 0))
                    trail.set(decode(""), new StringBuffer().append(detail).append(remainder).toString());
                }
              }
              catch (UnsupportedEncodingException e)
              {
              }
          }
        }
        Trail lastTrail = issue.getLastTrail();
        // An issue row without any trail is reported as an InfoException carrying the issue id.
        if (lastTrail == null)
          throw new InfoException(new StringBuffer(decode("")).append(issueId).toString());
        // CC addresses and names are taken from the last trail only.
        String cc = lastTrail.get(decode(""));
        if (cc != null)
          parseCc(cc, issue);
        // The map is keyed by trail id as an Integer and holds a List of File; trails without an
        // entry get no file names.
        Map files = FileEntity.loadFilenames(projectId, issueId);
        if (files != null)
        {
          Trail[] trails = issue.getTrailArray();
          for (int t = 0; t < trails.length; t++)
          {
            Trail trail = trails[t];
            List trailFiles = (List)files.get(new Integer(trail.getId()));
            if (trailFiles != null)
            {
              File[] fileArray = (File[])trailFiles.toArray(new File[0]);
              trail.setFilenames(fileArray);
            }
          }
        }
        rs.close();
        // Links are resolved on the same connection before commitQuery ends the read.
        loadLinks(conn, issue);
      }
      commitQuery(conn);
    }
    catch (SQLException e)
    {
      // Any SQL failure is passed to checkDB and then error with a message built from the project
      // and issue id; the finally block closes the statement and returns the connection in every
      // case.
      checkDB(conn, e);
      error(e, sqlQuery, StringUtil.replace(MessageCode.get(decode("")), new StringBuffer().append(projectId).append("").append(issueId).toString()));
    }
    finally
    {
      close(stmt);
      checkin(conn);
    }
    // Checked after the connection is released, so the missing-issue alert never runs while a
    // connection is held.
    if (!found)
      Assert.alert(StringUtil.replace(MessageCode.get(decode("")), new StringBuffer().append(projectId).append("").append(issueId).toString()));
  }

  
  /**
   * For each object field, which maps a field name to a target project, takes the stored link ids
   * for that project, fetches the first five fields of up to Crosslink.ROWS of them from that
   * project and merges them into the link map. The ids chosen follow the map's key order. The
   * links, even when null, are attached to the issue and the field's plain value is cleared.
   */
  private static void loadLinks(Connection conn, Issue issue)
    throws DBException, SQLException
  {
    Map objectFields = issue.getObjectFields();
    if (objectFields != null)
    {
      Map projectLinks = CrosslinkEntity.getLinks(conn, issue.getProjectId(), issue.getId());
      Iterator fieldIterator = objectFields.keySet().iterator();
      while (fieldIterator.hasNext())
      {
        String fieldName = (String)fieldIterator.next();
        String project = (String)objectFields.get(fieldName);
        Map links = (Map)projectLinks.get(project);
        if ((links != null) && (!links.isEmpty()))
        {
          HashSet hashSet = new HashSet(Crosslink.ROWS);
          Iterator iter = links.keySet().iterator();
          while (iter.hasNext())
          {
            hashSet.add((Integer)iter.next());
            if (hashSet.size() == Crosslink.ROWS)
              break;
          }
          Map firstFields = QueryEntity.getIssueFirstFiveFields(conn, project, hashSet);
          if (firstFields != null)
            links.putAll(firstFields);
        }
        issue.addLinks(fieldName, links);
        issue.set(fieldName, null);
      }
    }
  }

  
  /**
   * Only adds links: with nothing stored for the project every link id is saved, and when the sets
   * differ only the ids not yet stored are saved. Stored ids that the issue no longer lists are
   * left in place.
   */
  private static void saveLinks(Connection conn, Issue issue)
    throws DBException
  {
    Map objectFields = issue.getObjectFields();
    if (objectFields != null)
    {
      Map savedLinks = CrosslinkEntity.getLinks(conn, issue.getProjectId(), issue.getId());
      Iterator fieldIterator = objectFields.keySet().iterator();
      while (fieldIterator.hasNext())
      {
        String fieldName = (String)fieldIterator.next();
        Map links = issue.getLinks(fieldName);
        if ((links != null) && (!links.isEmpty()))
        {
          String project = (String)objectFields.get(fieldName);
          Map saved = (Map)savedLinks.get(project);
          if (saved == null)
          {
            CrosslinkEntity.save(issue.getId(), issue.getProjectId(), links.keySet(), project);
          }
          else if (!links.keySet().equals(saved.keySet()))
          {
            HashSet added = new HashSet();
            added.addAll(links.keySet());
            added.removeAll(saved.keySet());
            if (!added.isEmpty())
              CrosslinkEntity.save(issue.getId(), issue.getProjectId(), added, project);
          }
        }
      }
    }
  }

 
  /**
   * Without the insert flag, an id of 0 leads to an insert with a new id; otherwise the row is
   * updated if the issue changed.
   */
  public static void save(Issue issue)
    throws DBException, InfoException
  {
    save(issue, false);
  }

 
  /**
   * Writes every trail rather than only the last, and copies files of each trail from its original
   * trail in fromProjectId.
   */
  public static void deepSave(Issue issue, String fromProjectId)
    throws DBException, InfoException
  {
    doSave(issue, false, fromProjectId);
  }

  
  /**
   * With insert true the insert template is used and the issue keeps its current id.
   */
  public static void save(Issue issue, boolean insert)
    throws DBException, InfoException
  {
    doSave(issue, insert, null);
  }

  private static void doSave(Issue issue, boolean insert, String fromProjectId)
    throws DBException, InfoException
  {
    String projectId = issue.getProjectId();
    // Runs on its own connection before the save starts and throws an InfoException once the
    // project has reached the edition's issue limit.
    checkEditionLimit(projectId);
    boolean deep = fromProjectId != null;
    Connection conn = null;
    Statement stmt = null;
    String sqlQuery = null;
    Trail trail = null;
    try
    {
      conn = checkout();
      
      stmt = conn.createStatement();
      SQLProc proc = null;
      int id = issue.getId();
      boolean isNew = false;
      // Three cases choose the template: the insert flag keeps the id; id 0 draws a new id from
      // the project's sequence; a changed issue is updated. Otherwise proc stays null and only
      // trails are written.
      if (insert)
      {
        proc = SQLFileParser.make(decode(""));
        isNew = true;
      }
      else if (id == 0)
      {
        isNew = true;
        String sequenceName = new StringBuffer().append(projectId).append('_').toString();
        if (issueClass == null)
          issueClass = loadClass(decode(""));
        id = Sequence.getLast(sequenceName, issueClass, 1);
        issue.setId(id);
        proc = SQLFileParser.make(decode(""));
      }
      else if (issue.isChanged())
      {
        // The holder is cleared in memory before the update, so the lock step at the end of doSave
        // is skipped on this path.
        issue.setLockedBy(null);
        proc = SQLFileParser.make(decode(""));
      }
      if (issue.getArrivedDate() == 0L)
        issue.setArrivedDate(System.currentTimeMillis());
      if (proc != null)
      {
        int column = 1;
        // New issues always take this first column from the first trail; existing ones use their
        // own value and fall back to the first trail only when it is null.
        String firstColumn = issue.get(decode(""));
        if (isNew)
        {
          firstColumn = issue.getTrailArray()[0].get(decode(""));
        }
        else if (firstColumn == null)
        {
          firstColumn = issue.getTrailArray()[0].get(decode(""));
        }
        // Parameters are bound by position: first column, arrival time, one more field,
        // FieldID.MAX fields, parent id and finally the issue id, which must match the order in
        // each template.
        proc.setString(column++, firstColumn);
        proc.setTimestamp(column++, new Timestamp(issue.getArrivedDate()));
        proc.setString(column++, issue.get(decode("")));
        for (int m = 0; m < FieldID.MAX; m++)
        {
          String fieldName = FieldID.getName(m);
          String value = issue.get(fieldName);
          // On the database whose name matches, text-area custom fields are cut at maxChunkLength
          // and only the first chunk is bound.
          if (FieldID.isTextAreaCustomField(m) && (value != null) && getPool().getDatabaseName().equals(decode("")))
          {
            String[] chunks = StringUtil.splitUTF8(value, maxChunkLength, decode(""), true);
            value = chunks[0];
          }
          proc.setString(column++, value);
        }
        proc.setInt(column++, issue.getParentId());
        proc.setInt(column, id);
        sqlQuery = proc.getSqlString(decode(""), projectId);
        stmt.executeUpdate(sqlQuery);
        Log.debug(sqlQuery);
      }
   
      Trail[] trails;
      // A deep save rewrites every trail; a normal save writes only the last one.
      if (deep)
        trails = issue.getTrailArray();
      else
        trails = new Trail[] { issue.getLastTrail() };
      for (int i = 0; i < trails.length; i++)
      {
        trail = trails[i];
        int trailId = trail.getId();
        // buildTrailCc may move CC overflow into a trail text field, so it runs before that field
        // is bound.
        String cc = buildTrailCc(trail, issue);
        String detail = trail.get(decode(""));
        SQLProc trailProc;
        // A trail id of 0 draws a new id and uses the insert template; an existing trail uses the
        // update template with detail set to null, so no detail parameter is bound, no files are
        // saved and nothing goes to DetailEntity.
        if (trailId == 0)
        {
          String sequenceName = new StringBuffer().append(projectId).append('_').toString();
          if (trailClass == null)
            trailClass = loadClass(decode(""));
          trailId = Sequence.getLast(sequenceName, trailClass);
          trailProc = SQLFileParser.make(decode(""));
        }
        else
        {
          detail = null;
          trailProc = SQLFileParser.make(decode(""));
        }
        int column = 1;
        trailProc.setInt(column++, id);
        for (int k = 0; k < Schema.TRAIL_FIELDS.length; k++)
        {
          String fieldName = Schema.TRAIL_FIELDS[k];
          trailProc.setString(column++, trail.get(fieldName));
        }
        trailProc.setString(column++, trail.get(decode("")));
        trailProc.setString(column++, trail.get(decode("")));
        // the part of the detail beyond the column limit is stored separately
        String remainder = null;
        if (detail != null)
        {
          if (getPool().getDatabaseName().equals(decode("")))
          {
            // For a 5000-byte detail, the first chunk of at most 4000 bytes is bound and the rest
            // is kept in remainder, which is stored through DetailEntity after the trail row.
            String[] chunks = StringUtil.splitUTF8(detail, maxChunkLength, " ", true);
            detail = chunks[0];
            remainder = chunks[1];
          }
          trailProc.setString(column++, detail);
        }
        trailProc.setString(column++, cc);
        for (int k = 1; k <= 60; k++)
        {
          String fieldName = new StringBuffer().append(decode("")).append(k).toString();
          String value = trail.get(fieldName);
          trailProc.setString(column++, value);
        }
        // The trail of a newly created issue in a normal save gets the issue's arrival time; any
        // other trail without a date gets the current time.
        if (!deep && isNew)
          trail.setDate(issue.getArrivedDate());
        else if (trail.getDate() == 0L)
          trail.setDate(System.currentTimeMillis());
        trailProc.setTimestamp(column++, new Timestamp(trail.getDate()));
        // An existing trail id is kept; only a new trail takes the id drawn from the sequence.
        if (trail.getId() == 0)
          trail.setId(trailId);
        trailProc.setInt(column++, trailId);
        // Each trail runs on a fresh statement, closing the one used before.
        close(stmt);
        stmt = conn.createStatement();
        String previousQuery = sqlQuery;
        sqlQuery = trailProc.getSqlString(decode(""), projectId);
        try
        {
          stmt.executeUpdate(sqlQuery);
        }
        catch (SQLException e)
        {
          DeadLock deadLock = new DeadLock(decode(""), e, stmt);
          // The preceding statement and this one are both handed to DeadLock.retryUpdate.
          deadLock.retryUpdate(previousQuery, sqlQuery);
        }
        Log.debug(sqlQuery);
        // Cleared so that an error raised by the file or detail steps below is not reported with
        // this finished statement.
        sqlQuery = null;
        // In a deep save, files are copied from the source project only when the trail lists files
        // and has a positive original id; in a normal save, files are saved only for a new trail
        // whose detail is bound.
        if (deep)
        {
          File[] files = trail.getFilenames();
          int originalId = trail.getOriginalId();
          if ((files != null) && (files.length != 0) && (originalId > 0))
            FileEntity.saveFile(conn, projectId, trailId, fromProjectId, originalId);
        }
        else if (detail != null)
        {
          trail.setFilenames(FileEntity.saveFile(conn, trail.getFiles(), projectId, trailId));
        }
        if (remainder != null)
          DetailEntity.set(conn, remainder, projectId, trailId, false);
      }
      // One commit covers the issue row and every trail, so a failure in any of them rolls all of
      // them back.
      commit(conn);
    }
    catch (DBException e)
    {
      rollback(e, conn, MessageCode.get(decode("")));
    }
    catch (SQLException e)
    {
      // On a duplicate key, the transaction is rolled back unless the container pools connections
      // or auto-commit is on. An issue modified less than 2000 ms ago is only logged, and the
      // method goes on to save links.
      if (ErrorChecker.isDuplicateKeyError(e))
      {
        try
        {
          if ((conn != null) && !getPool().isContainerPooling() && !conn.getAutoCommit())
            conn.rollback();
        }
        catch (SQLException ignored)
        {
        }
        int millis = getMillisSinceLastModified(projectId, issue.getId());
        if (millis < 2000)
        {
          Log.info(decode(""));
        }
        else
        {
          int lastIssueId = getLastIssueId(projectId);
          int lastTrailId = getLastTrailId(projectId);
          boolean reset = false;
          // Example: an issue id of 120 against a stored maximum of 125 resets the issue sequence
          // to 125 and sets the id to 0, so the recursive doSave draws a new id; the trail id is
          // handled the same way against the last trail id.
          if (issue.getId() < lastIssueId)
          {
            Log.warn(new StringBuffer(decode("")).append(projectId).append(decode("")).append(issue.getId()).append(decode("")).append(lastIssueId).toString());
            reset = Sequence.reset(projectId, decode(""), lastIssueId);
            if (reset)
              issue.setId(0);
          }
          if ((trail != null) && (trail.getId() < lastTrailId))
          {
            Log.warn(new StringBuffer(decode("")).append(projectId).append(decode("")).append(trail.getId()).append(decode("")).append(lastTrailId).toString());
            reset = Sequence.reset(projectId, decode(""), lastTrailId);
            if (reset)
              trail.setId(0);
          }
          if (reset)
          {
            doSave(issue, insert, fromProjectId);
          }
          else
          {
            // When no sequence could be reset, the duplicate key is reported through error with
            // the failing statement.
            error(e, sqlQuery, MessageCode.get(decode("")));
          }
        }
      }
      else
      {
        checkDB(conn, e);
        rollback(e, conn, sqlQuery, MessageCode.get(decode("")));
      }
    }
    finally
    {
      close(stmt);
      checkin(conn);
    }
    // Links are saved on a new connection after the commit, so a link failure does not undo the
    // saved issue.
    try
    {
      conn = checkout();
      saveLinks(conn, issue);
    }
    finally
    {
      checkin(conn);
    }
    // An issue still carrying a holder has it cleared and lock is called with it null, which
    // writes NULL to the lock column after the save.
    if (issue.getLockedBy() == null) 
      return;
    issue.setLockedBy(null);
    lock(issue);
  }

  
  /**
   * Writes "holder:millis" to the lock column, or NULL when there is no holder, then reads the
   * column back when locking. If another holder is stored, the transaction is committed and an
   * InfoException names that holder and the lock time.
   */
  public static void lock(Issue issue)
    throws DBException, InfoException
  {
    String projectId = issue.getProjectId();
    Connection conn = null;
    Statement stmt = null;
    String sqlQuery = null;
    try
    {
      conn = checkout();
      int issueId = issue.getId();
      String lockedBy = issue.getLockedBy();
      SQLProc proc = SQLFileParser.make(decode(""));
      if (lockedBy == null)
        proc.setNull(1);
      else
        proc.setString(1, new StringBuffer(lockedBy).append(':').append(issue.getLockedDate()).toString());
      proc.setInt(2, issue.getId());
      sqlQuery = proc.getSqlString(decode(""), projectId);
      // Only when a holder is set, an extra SQL fragment is appended to the update.
      if (lockedBy != null)
        sqlQuery = new StringBuffer().append(sqlQuery).append(decode("")).toString();
      stmt = conn.createStatement();
      stmt.executeUpdate(sqlQuery);
      Log.debug(sqlQuery);
      if (lockedBy != null)
      {
        proc = SQLFileParser.make(decode(""));
        proc.setInt(1, issueId);
        sqlQuery = proc.getSqlString(decode(""), projectId);
        stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sqlQuery);
        String lockInfo = null;
        if (rs.next())
          lockInfo = rs.getString(1);
        rs.close();
        Log.debug(sqlQuery);
        if ((lockInfo != null) && (lockInfo.trim().length() > 0))
        {
          String[] lock = splitLockInfo(lockInfo);
          String holder = lock[0];
          // A stored holder different from the requested one means the issue is locked by someone
          // else; an unparseable date falls back to 0.
          if ((holder != null) && (!holder.equals(lockedBy)))
          {
            long lockedDate = 0L;
            try
            {
              lockedDate = Long.parseLong(lock[1]);
            }
            catch (Exception e)
            {
            }
            String message = StringUtil.replace(MessageCode.get(decode("")), Persons.getInstance().getDisplay(holder));

            message = StringUtil.replace(message, decode(""), new DateTime().localTime(lockedDate));

            commit(conn);
            throw new InfoException(message);
          }
        }
      }
      commit(conn);
    }
    catch (DBException e)
    {
      rollback(e, conn, MessageCode.get(decode("")));
    }
    catch (SQLException e)
    {
      checkDB(conn, e);
      // Example: a lock date set 1500 ms ago makes a failed lock write only a debug log entry; a
      // lock date of 0, or one at most 1000 ms old, rolls back with an error.
      if ((issue.getLockedDate() > 0L) && (System.currentTimeMillis() - issue.getLockedDate() > 1000L))
      {
        if (Log.doDebug())
          Log.debug(decode(""));
      }
      else
      {
        rollback(e, conn, sqlQuery, MessageCode.get(decode("")));
      }
    }
    finally
    {
      close(stmt);
      push(conn);
    }
  }

  
  /**
   * Clears a lock by binding one string parameter: the issue id joined with a fixed suffix.
   */
  public static void unlock(String projectId, String issueId)
    throws DBException, InfoException
  {
    Connection conn = null;
    Statement stmt = null;
    String sqlQuery = null;
    try
    {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc = SQLFileParser.make(decode(""));
      proc.setString(1, new StringBuffer().append(issueId).append(decode("")).toString());
      sqlQuery = proc.getSqlString(decode(""), projectId);
      stmt.executeUpdate(sqlQuery);
      commit(conn);
      Log.debug(sqlQuery);
    }
    catch (DBException e)
    {
      rollback(e, conn, MessageCode.get(decode("")));
    }
    catch (SQLException e)
    {
      checkDB(conn, e);
      rollback(e, conn, sqlQuery, MessageCode.get(decode("")));
    }
    finally
    {
      close(stmt);
      push(conn);
    }
  }

  /**
   * Uses the first 8 characters as a prefix and starts a new line before each later occurrence of
   * it. Example: "ABCDEFGHxyzABCDEFGHuvw" becomes "ABCDEFGHxyz\nABCDEFGHuvw\n". Notes of 8
   * characters or fewer leave the trail's notes unset.
   */
  private static void formatNotes(Trail trail, String notes)
  {
    String text = notes.trim();
    if (text.length() > 8)
    {
      String prefix = text.substring(0, 8);
      trail.setNotes(new StringBuffer(prefix).append(StringUtil.replace(text.substring(8), prefix, new StringBuffer().append("\n").append(prefix).toString())).append('\n').toString());
    }
  }

  /**
   * Joins the trail's own CC and the issue's CC with ';', so "a@x" and "b@y" give "a@x;b@y";
   * either one alone is used as it is. Text beyond 255 is moved to the front of a trail text field
   * with a label and a line break.
   */
  private static String buildTrailCc(Trail trail, Issue issue)
  {
    String trailCc = trail.get(decode(""));
    String issueCc = StringUtil.makeString(issue.getCC());
    String cc = null;
    if (trailCc == null)
    {
      cc = issueCc;
    }
    else if (issueCc == null)
    {
      cc = trailCc;
    }
    else
    {
      cc = new StringBuffer(trailCc).append(';').append(issueCc).toString();
    }
    if (cc != null)
    {
      String[] parts = StringUtil.splitUTF8(cc, 255, decode(""), false);
      cc = parts[0];
      if (parts[1] != null)
      {
        String text = trail.get(decode(""));
        text = new StringBuffer().append(decode("")).append(parts[1]).append("\n").append(text).toString();
        trail.set(decode(""), text);
      }
    }
    return cc;
  }

  
  /**
   * Strips one of two known prefixes together with one following character; when nothing follows,
   * the field is set to null and the method returns.
   */
  private static void parseCc(String cc, Issue issue)
  {
    if (cc != null)
    {
      if (cc.startsWith(decode("")))
      {
        int prefixLength = decode("").length() + 1;
        if (cc.length() <= prefixLength)
        {
          issue.set(decode(""), null);
          return;
        }
        cc = cc.substring(prefixLength);
      }
      else if (cc.startsWith(decode("")))
      {
        int prefixLength = decode("").length() + 1;
        if (cc.length() <= prefixLength)
        {
          issue.set(decode(""), null);
          return;
        }
        cc = cc.substring(prefixLength);
      }
      StringBuffer addresses = null;
      HashSet names = null;
      // Items with neither '@' nor ':' are names, merged with following items by scanContinuation;
      // items with '@' are addresses, and repeats already in the buffer are skipped.
      List items = StringUtil.makeList(cc, decode(""));
      Iterator iterator = items.iterator();
      int position = 0;
      int count = 0;
      while (iterator.hasNext())
      {
        String item = (String)iterator.next();
        count++;
        int hasAt = item.indexOf('@') != -1 ? 1 : 0;
        int colon = item.indexOf(':');
        // Position is the 1-based start of this item in cc, so charAt(position - 2) is the
        // character just before it.
        position = cc.indexOf(item, position) + 1;
        if ((colon == -1) && (hasAt == 0))
        {
          if (names == null)
            names = new HashSet();
          int[] scan = scanContinuation(count, position, 0, item, cc, items, iterator);
          if (scan[2] != 0)
          {
            count = scan[0];
            item = cc.substring((position - 1), scan[2]);
            position = scan[1];
          }
          names.add(item);
          continue;
        }
        if ((hasAt != 0) && (addresses != null) && (addresses.indexOf(item) != -1))
          continue;
        if (addresses == null)
        {
          addresses = new StringBuffer();
        }
        else if (position > 1)
        {
          char separator = cc.charAt(position - 2);
          int last = addresses.length() - 1;
          // When a colon item follows a buffer ending in a three-character token with ':' that
          // matches a fixed value ignoring case, that token is removed first.
          if ((colon != -1) && (last > 0) && (addresses.charAt(last) == ':') && (last >= 2)
              && (addresses.substring(last - 2, last + 1).equalsIgnoreCase(decode(""))))
          {
            addresses.delete(last - 2, last + 1);
            last -= 3;
          }
          // The original separator is copied only when it is a space, or when the buffer does not
          // end in ':' or in one of a fixed set of characters.
          if ((last > 0) && ((separator == ' ') || ((addresses.charAt(last) != ':') && (decode("").indexOf(addresses.charAt(last)) == -1))))
          {
            addresses.append(separator);
          }
        }
        // An item without '@' whose colon is not its last character adds the text after the colon
        // as a name; an item ending in ':' is appended to the addresses.
        if ((hasAt == 0) && (colon != item.length() - 1))
        {
          if (colon != -1)
          {
            if (names == null)
              names = new HashSet();
            int[] scan = scanContinuation(count, position, 0, item, cc, items, iterator);
            if (scan[2] != 0)
            {
              count = scan[0];
              item = cc.substring((position - 1), scan[2]);
              position = scan[1];
            }
            names.add(item.substring(colon + 1));
          }
          continue;
        }
        addresses.append(item);
      }
      if (addresses != null)
        issue.set(decode(""), addresses.toString());
      else
        issue.set(decode(""), null);
      // Names go through a HashSet, so duplicates collapse and their order is not kept.
      if (names != null)
        issue.setCC((String[])names.toArray(new String[0]));
    }
  }

  /**
   * Returns {count, position, end}, where an end of 0 means no merge happened. While the next item
   * has neither '@' nor ':' and the text up to it holds no ';' or ',', that item is consumed from
   * the iterator and the end moves past it. Example: in "aa bb;c@d" with items "aa", "bb" and
   * "c@d", "aa" merges with "bb", giving end 5 and the name "aa bb".
   */
  private static int[] scanContinuation(int count, int position, int end, String item, String cc, List items, Iterator iterator)
  {
    // count is the 1-based index of the current item, so get(count) is the item after it.
    String next = count < items.size() ? (String)items.get(count) : null;
    if ((next != null) && (next.indexOf('@') == -1))
    {
      if (next.indexOf(':') == -1)
      {
        int nextPosition = cc.indexOf(next, position + item.length());
        String between = cc.substring(position, nextPosition);
        int separator = between.indexOf(';');
        if (separator == -1)
          separator = between.indexOf(',');
        if (separator == -1)
        {
          int nextEnd = nextPosition + next.length();
          iterator.next();
          return scanContinuation(count + 1, nextPosition + 1, nextEnd, next, cc, items, iterator);
        }
      }
    }
    return new int[] { count, position, end };
  }

  /**
   * Splits at the first colon, so "u1:5000" gives {"u1", "5000"}; a value without a colon gives
   * two nulls.
   */
  private static String[] splitLockInfo(String lockInfo)
  {
    String[] parts = new String[2];
    if ((lockInfo != null) && (lockInfo.trim().length() > 0))
    {
      int colon = lockInfo.indexOf(':');
      if (colon != -1)
      {
        parts[0] = lockInfo.substring(0, colon);
        parts[1] = lockInfo.substring(colon + 1);
      }
    }
    return parts;
  }

  /**
   * Returns the current time minus the row's timestamp, cast to int; a failed query or a missing
   * row gives 0, which doSave treats as a recent change.
   */
  public static int getMillisSinceLastModified(String projectId, int issueId)
  {
    return queryValue(new StringBuffer().append(decode("")).append(projectId).append(decode("")).append(issueId).toString(), true);
  }

  private static int getLastIssueId(String projectId)
  {
    return queryValue(new StringBuffer().append(decode("")).append(projectId).append(decode("")).toString(), false);
  }

  private static int getLastTrailId(String projectId)
  {
    return queryValue(new StringBuffer().append(decode("")).append(projectId).append(decode("")).toString(), false);
  }

  /**
   * Every exception is logged and 0 is returned, so callers cannot tell a failure from a real 0.
   */
  private static int queryValue(String sqlQuery, boolean elapsed)
  {
    Connection conn = null;
    Statement stmt = null;
    int value = 0;
    try
    {
      conn = checkout();
      stmt = conn.createStatement();
      ResultSet rs;
      Log.debug(sqlQuery);
      try {
    	  rs = stmt.executeQuery(sqlQuery);
      }catch(SQLException ex){
    	  DeadLock dl = new DeadLock(decode(""), ex, stmt);
    	  rs = dl.retryQuery(sqlQuery);
      }
      // With elapsed set, the first column is read as a timestamp and turned into milliseconds
      // before now; otherwise it is read as an int.
      if (rs.next())
        if (elapsed)
        {
          value = (int)(System.currentTimeMillis() - rs.getTimestamp(1).getTime());
        }
        else
        {
          value = rs.getInt(1);
        }
      rs.close();
      commitQuery(conn);
    }
    catch (Exception e)
    {
      Log.error(sqlQuery, e);
    }
    finally
    {
      close(stmt);
      checkin(conn);
    }
    return value;
  }
  /**
   * A negative limit from Project.Edition.num99 means no limit. Otherwise the project id is
   * inserted at offset 21 of a fixed query, and the count it returns must stay below the limit:
   * with a limit of 100, a count of 99 passes and 100 throws an InfoException.
   */
  private static void checkEditionLimit(String paramString)
    throws DBException, InfoException
  {
    int i = Project.Edition.num99();
    if (i < 0)
      return;
    Connection localConnection = null;
    Statement localStatement = null;
    boolean bool = false;
    try
    {
      localConnection = checkout();
      localStatement = localConnection.createStatement();
      StringBuffer localStringBuffer = new StringBuffer(decode(""));
      localStringBuffer.insert(21, paramString);
      ResultSet localResultSet = localStatement.executeQuery(localStringBuffer.toString());
      if ((localResultSet.next()) && (localResultSet.getInt(1) < i))
        bool = true;
      localResultSet.close();
      commitQuery(localConnection);
    }
    catch (SQLException localSQLException)
    {
      checkDB(localConnection, localSQLException);
      // SQL failures are passed to checkDB and then rethrown as a DBException rather than rolled
      // back, as this runs before doSave opens its own transaction.
      throw new DBException(localSQLException);
    }
    finally
    {
      close(localStatement);
      checkin(localConnection);
    }
    if (!bool)
    {
      String str = MessageCode.get(decode(""));
      throw new InfoException(str);
    }
  }

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError with the original exception as its
   * cause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  // Decodes an obfuscated string constant.
  private static String decode(String paramString)
  {
    // Each character is XORed with a key that cycles 99, 58, 68, 48, 78 by index mod 5, so
    // applying it twice gives back the input; for example 'a' (97) at index 0 becomes 97 ^ 99 = 2.
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++)
    {
      int j;
      switch (i % 5)
      {
      case 0:
        j = 99;
        break;
      case 1:
        j = 58;
        break;
      case 2:
        j = 68;
        break;
      case 3:
        j = 48;
        break;
      default:
        j = 78;
        break;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ j);
    }
    return new String(arrayOfChar);
  }
}
