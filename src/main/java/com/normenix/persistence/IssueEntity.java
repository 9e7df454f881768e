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
  protected static final int maxChunkLength = 4000;
  static Class issueClass;
  static Class trailClass;

  public static void load(Issue paramIssue)
    throws DBException, InfoException
  {
    int i = paramIssue.getId();
    if (i == 0)
      Assert.alert(MessageCode.get(decode("")));
    String str1 = paramIssue.getProjectId();
    boolean bool = false;
    Connection localConnection = null;
    Statement localStatement = null;
    String str2 = null;
    try
    {
      localConnection = checkout();
      SQLProc localSQLProc = SQLFileParser.make(decode(""));
      localSQLProc.setInt(1, i);
      str2 = localSQLProc.getSqlString(decode(""), str1);
     
      localStatement = localConnection.createStatement();
      ResultSet localResultSet;
      try {
    	  localResultSet = localStatement.executeQuery(str2);
      }catch(SQLException ex){
    	  DeadLock dl = new DeadLock(decode(""), ex, localStatement);
    	  localResultSet = dl.retryQuery(str2);
      }
      Log.debug(str2);
      if (localResultSet.next())
      {
        paramIssue.set(decode(""), localResultSet.getString(decode("")));
        long l1 = localResultSet.getTimestamp(decode("")).getTime();
        paramIssue.setArrivedDate(l1);
        paramIssue.set(decode(""), localResultSet.getString(decode("")));
        for (int k = 0; k < FieldID.MAX; k++)
        {
          String str3 = FieldID.getName(k);
          try
          {
            paramIssue.set(str3, localResultSet.getString(str3));
          }
          catch (SQLException localSQLException1)
          {
            if (Log.doDebug())
              Log.debug(new StringBuffer(localSQLException1.getMessage()).append(decode("")).append(str3).append(decode("")).toString());
          }
        }
        paramIssue.setParentId(localResultSet.getInt(decode("")));
        String str4 = localResultSet.getString(decode(""));
        if ((str4 != null) && (str4.trim().length() > 0))
        {
          String[] arrayOfString = splitLockInfo(str4);
          paramIssue.setLockedBy(arrayOfString[0]);
          try
          {
            paramIssue.setLockedDate(Long.parseLong(arrayOfString[1]));
          }
          catch (Exception localException)
          {
          }
        }
        bool = true;
      }
      localResultSet.close();
      if (bool)
      {
        SQLProc localSQLProc2 = SQLFileParser.make(decode(""));
        localSQLProc2.setInt(1, i);
        str2 = localSQLProc2.getSqlString(decode(""), str1);
        try {
        	localResultSet = localStatement.executeQuery(str2);
        }catch(SQLException ex){
        	  DeadLock dl = new DeadLock(decode(""), ex, localStatement);
        	  localResultSet = dl.retryQuery(str2);
            }

        Log.debug(str2);
        while (localResultSet.next())
        {
          Trail localTrail = new Trail(paramIssue);
          localTrail.setId(localResultSet.getInt(decode("")));
          for (int m = 0; m < Schema.TRAIL_FIELDS.length; m++)
          {
            String str5 = Schema.TRAIL_FIELDS[m];
            localTrail.set(str5, localResultSet.getString(str5));
          }
          localTrail.set(decode(""), localResultSet.getString(decode("")));
          localTrail.set(decode(""), localResultSet.getString(decode("")));
          String str6 = localResultSet.getString(decode(""));
          localTrail.set(decode(""), str6);
          String str7 = localResultSet.getString(decode(""));
          if (str7 != null)
            localTrail.set(decode(""), str7);
          for (int n = 1; n <= 60; n++)
          {
            String str8 = new StringBuffer().append(decode("")).append(n).toString();
            try
            {
              localTrail.set(str8, localResultSet.getString(str8));
            }
            catch (SQLException localSQLException2)
            {
              if (Log.doDebug())
                Log.debug(new StringBuffer(localSQLException2.getMessage()).append(decode("")).append(str8).append(decode("")).toString());
            }
          }
          String str9 = localResultSet.getString(decode(""));
          if (str9 != null)
            formatNotes(localTrail, str9);
          long l2 = localResultSet.getTimestamp(decode("")).getTime();
          localTrail.setDate(l2);
          paramIssue.addTrail(localTrail);
          if (getPool().getDatabaseName().equals(decode("")))
          {
            if (str6 != null)
              try
              {
                byte[] arrayOfByte = str6.getBytes(decode(""));
                if (arrayOfByte.length >= maxChunkLength)
                {
                  String str10 = DetailEntity.get(str1, localTrail.getId());
                  if ((str10 != null) && (str10.length() != 0))
                    localTrail.set(decode(""), new StringBuffer().append(str6).append(str10).toString());
                }
              }
              catch (UnsupportedEncodingException localUnsupportedEncodingException)
              {
              }
          }
        }
        Trail localTrail = paramIssue.getLastTrail();
        if (localTrail == null)
          throw new InfoException(new StringBuffer(decode("")).append(i).toString());
        String str11 = localTrail.get(decode(""));
        if (str11 != null)
          parseCc(str11, paramIssue);
        Map localMap = FileEntity.loadFilenames(str1, i);
        if (localMap != null)
        {
          Trail[] arrayOfTrail = paramIssue.getTrailArray();
          for (int i1 = 0; i1 < arrayOfTrail.length; i1++)
          {
            Trail localTrail2 = arrayOfTrail[i1];
            List localList = (List)localMap.get(new Integer(localTrail2.getId()));
            if (localList != null)
            {
              File[] arrayOfFile = (File[])localList.toArray(new File[0]);
              localTrail2.setFilenames(arrayOfFile);
            }
          }
        }
        localResultSet.close();
        loadLinks(localConnection, paramIssue);
      }
      commitQuery(localConnection);
    }
    catch (SQLException localSQLException3)
    {
      checkDB(localConnection, localSQLException3);
      error(localSQLException3, str2, StringUtil.replace(MessageCode.get(decode("")), new StringBuffer().append(str1).append("").append(i).toString()));
    }
    finally
    {
      close(localStatement);
      checkin(localConnection);
    }
    if (!bool)
      Assert.alert(StringUtil.replace(MessageCode.get(decode("")), new StringBuffer().append(str1).append("").append(i).toString()));
  }

  
  private static void loadLinks(Connection paramConnection, Issue paramIssue)
    throws DBException, SQLException
  {
    Map localMap = paramIssue.getObjectFields();
    if (localMap != null)
    {
      Map map = CrosslinkEntity.getLinks(paramConnection, paramIssue.getProjectId(), paramIssue.getId());
      Iterator localIterator = localMap.keySet().iterator();
      while (localIterator.hasNext())
      {
        String str = (String)localIterator.next();
        String project = (String)localMap.get(str);
        Map links = (Map)map.get(project);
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
          Map localMap2 = QueryEntity.getIssueFirstFiveFields(paramConnection, project, hashSet);
          if (localMap2 != null)
            links.putAll(localMap2);
        }
        paramIssue.addLinks(str, links);
        paramIssue.set(str, null);
      }
    }
  }

  
  private static void saveLinks(Connection paramConnection, Issue paramIssue)
    throws DBException
  {
    Map localMap = paramIssue.getObjectFields();
    if (localMap != null)
    {
      Map map1 = CrosslinkEntity.getLinks(paramConnection, paramIssue.getProjectId(), paramIssue.getId());
      Iterator localIterator = localMap.keySet().iterator();
      while (localIterator.hasNext())
      {
        String str1 = (String)localIterator.next();
        Map map2 = paramIssue.getLinks(str1);
        if ((map2 != null) && (!map2.isEmpty()))
        {
          String str2 = (String)localMap.get(str1);
          Map map3 = (Map)map1.get(str2);
          if (map3 == null)
          {
            CrosslinkEntity.save(paramIssue.getId(), paramIssue.getProjectId(), map2.keySet(), str2);
          }
          else if (!map2.keySet().equals(map3.keySet()))
          {
            HashSet localHashSet = new HashSet();
            localHashSet.addAll(map2.keySet());
            localHashSet.removeAll(map3.keySet());
            if (!localHashSet.isEmpty())
              CrosslinkEntity.save(paramIssue.getId(), paramIssue.getProjectId(), localHashSet, str2);
          }
        }
      }
    }
  }

 
  public static void save(Issue paramIssue)
    throws DBException, InfoException
  {
    save(paramIssue, false);
  }

 
  public static void deepSave(Issue paramIssue, String paramString)
    throws DBException, InfoException
  {
    doSave(paramIssue, false, paramString);
  }

  
  public static void save(Issue paramIssue, boolean paramBoolean)
    throws DBException, InfoException
  {
    doSave(paramIssue, paramBoolean, null);
  }

  private static void doSave(Issue paramIssue, boolean paramBoolean, String paramString)
    throws DBException, InfoException
  {
    String str1 = paramIssue.getProjectId();
    checkEditionLimit(str1);
    boolean f = paramString != null;
    Connection localConnection = null;
    Statement localStatement1 = null;
    String str2 = null;
    Trail localTrail = null;
    try
    {
      localConnection = checkout();
      
      localStatement1 = localConnection.createStatement();
      SQLProc localSQLProc = null;
      int id = paramIssue.getId();
      boolean flag = false;
      if (paramBoolean)
      {
        localSQLProc = SQLFileParser.make(decode(""));
        flag = true;
      }
      else if (id == 0)
      {
        flag = true;
        String str3 = new StringBuffer().append(str1).append('_').toString();
        if (issueClass == null)
          issueClass = loadClass(decode(""));
        id = Sequence.getLast(str3, issueClass, 1);
        paramIssue.setId(id);
        localSQLProc = SQLFileParser.make(decode(""));
      }
      else if (paramIssue.isChanged())
      {
        paramIssue.setLockedBy(null);
        localSQLProc = SQLFileParser.make(decode(""));
      }
      if (paramIssue.getArrivedDate() == 0L)
        paramIssue.setArrivedDate(System.currentTimeMillis());
      if (localSQLProc != null)
      {
        int j = 1;
        String str5 = paramIssue.get(decode(""));
        String str4;
        if (flag)
        {
          str4 = paramIssue.getTrailArray()[0].get(decode(""));
          str5 = str4;
        }
        else if (str5 == null)
        {
          str4 = paramIssue.getTrailArray()[0].get(decode(""));
          str5 = str4;
        }
        localSQLProc.setString(j++, str5);
        localSQLProc.setTimestamp(j++, new Timestamp(paramIssue.getArrivedDate()));
        localSQLProc.setString(j++, paramIssue.get(decode("")));
        for (int m = 0; m < FieldID.MAX; m++)
        {
          String str6 = FieldID.getName(m);
          String str7 = paramIssue.get(str6);
          if (FieldID.isTextAreaCustomField(m) && (str7 != null) && getPool().getDatabaseName().equals(decode("")))
          {
            String[] arrayOfString2 = StringUtil.splitUTF8(str7, maxChunkLength, decode(""), true);
            str7 = arrayOfString2[0];
          }
          localSQLProc.setString(j++, str7);
        }
        localSQLProc.setInt(j++, paramIssue.getParentId());
        localSQLProc.setInt(j, id);
        str2 = localSQLProc.getSqlString(decode(""), str1);
        localStatement1.executeUpdate(str2);
        Log.debug(str2);
      }
   
      Trail[] arrayOfTrail;
      if (f)
        arrayOfTrail = paramIssue.getTrailArray();
      else
        arrayOfTrail = new Trail[] { paramIssue.getLastTrail() };
      for (int i = 0; i < arrayOfTrail.length; i++)
      {
        localTrail = arrayOfTrail[i];
        int i1 = localTrail.getId();
        String str10 = buildTrailCc(localTrail, paramIssue);
        String str12 = localTrail.get(decode(""));
        SQLProc localSQLProc2;
        if (i1 == 0)
        {
          String str13 = new StringBuffer().append(str1).append('_').toString();
          if (trailClass == null)
            trailClass = loadClass(decode(""));
          i1 = Sequence.getLast(str13, trailClass);
          localSQLProc2 = SQLFileParser.make(decode(""));
        }
        else
        {
          str12 = null;
          localSQLProc2 = SQLFileParser.make(decode(""));
        }
        int n = 1;
        localSQLProc2.setInt(n++, id);
        for (int i1a = 0; i1a < Schema.TRAIL_FIELDS.length; i1a++)
        {
          String str14 = Schema.TRAIL_FIELDS[i1a];
          localSQLProc2.setString(n++, localTrail.get(str14));
        }
        localSQLProc2.setString(n++, localTrail.get(decode("")));
        localSQLProc2.setString(n++, localTrail.get(decode("")));
        // the part of the detail beyond the column limit is stored separately
        String str16 = null;
        if (str12 != null)
        {
          if (getPool().getDatabaseName().equals(decode("")))
          {
            String[] arrayOfString = StringUtil.splitUTF8(str12, maxChunkLength, " ", true);
            str12 = arrayOfString[0];
            str16 = arrayOfString[1];
          }
          localSQLProc2.setString(n++, str12);
        }
        localSQLProc2.setString(n++, str10);
        for (int i2 = 1; i2 <= 60; i2++)
        {
          String str18 = new StringBuffer().append(decode("")).append(i2).toString();
          String str19 = localTrail.get(str18);
          localSQLProc2.setString(n++, str19);
        }
        if (!f && flag)
          localTrail.setDate(paramIssue.getArrivedDate());
        else if (localTrail.getDate() == 0L)
          localTrail.setDate(System.currentTimeMillis());
        localSQLProc2.setTimestamp(n++, new Timestamp(localTrail.getDate()));
        if (localTrail.getId() == 0)
          localTrail.setId(i1);
        localSQLProc2.setInt(n++, i1);
        close(localStatement1);
        localStatement1 = localConnection.createStatement();
        String str4 = str2;
        str2 = localSQLProc2.getSqlString(decode(""), str1);
        try
        {
          localStatement1.executeUpdate(str2);
        }
        catch (SQLException localSQLException1)
        {
          DeadLock localDeadLock = new DeadLock(decode(""), localSQLException1, localStatement1);
          localDeadLock.retryUpdate(str4, str2);
        }
        Log.debug(str2);
        str2 = null;
        if (f)
        {
          File[] arrayOfFile = localTrail.getFilenames();
          int i3 = localTrail.getOriginalId();
          if ((arrayOfFile != null) && (arrayOfFile.length != 0) && (i3 > 0))
            FileEntity.saveFile(localConnection, str1, i1, paramString, i3);
        }
        else if (str12 != null)
        {
          localTrail.setFilenames(FileEntity.saveFile(localConnection, localTrail.getFiles(), str1, i1));
        }
        if (str16 != null)
          DetailEntity.set(localConnection, str16, str1, i1, false);
      }
      commit(localConnection);
    }
    catch (DBException localDBException)
    {
      rollback(localDBException, localConnection, MessageCode.get(decode("")));
    }
    catch (SQLException localSQLException2)
    {
      if (ErrorChecker.isDuplicateKeyError(localSQLException2))
      {
        try
        {
          if ((localConnection != null) && !getPool().isContainerPooling() && !localConnection.getAutoCommit())
            localConnection.rollback();
        }
        catch (SQLException localSQLException3)
        {
        }
        int n = getMillisSinceLastModified(str1, paramIssue.getId());
        if (n < 2000)
        {
          Log.info(decode(""));
        }
        else
        {
          int i1 = getLastIssueId(str1);
          int i2 = getLastTrailId(str1);
          boolean reset = false;
          if (paramIssue.getId() < i1)
          {
            Log.warn(new StringBuffer(decode("")).append(str1).append(decode("")).append(paramIssue.getId()).append(decode("")).append(i1).toString());
            reset = Sequence.reset(str1, decode(""), i1);
            if (reset)
              paramIssue.setId(0);
          }
          if ((localTrail != null) && (localTrail.getId() < i2))
          {
            Log.warn(new StringBuffer(decode("")).append(str1).append(decode("")).append(localTrail.getId()).append(decode("")).append(i2).toString());
            reset = Sequence.reset(str1, decode(""), i2);
            if (reset)
              localTrail.setId(0);
          }
          if (reset)
          {
            doSave(paramIssue, paramBoolean, paramString);
          }
          else
          {
            Log.error(MessageCode.get(decode("")), localSQLException2);
          }
        }
      }
      else
      {
        checkDB(localConnection, localSQLException2);
        rollback(localSQLException2, localConnection, str2, MessageCode.get(decode("")));
      }
    }
    finally
    {
      close(localStatement1);
      checkin(localConnection);
    }
    try
    {
      localConnection = checkout();
      saveLinks(localConnection, paramIssue);
    }
    finally
    {
      checkin(localConnection);
    }
    if (paramIssue.getLockedBy() == null) 
      return;
    paramIssue.setLockedBy(null);
    lock(paramIssue);
  }

  
  public static void lock(Issue paramIssue)
    throws DBException, InfoException
  {
    String str1 = paramIssue.getProjectId();
    Connection localConnection = null;
    Statement localStatement = null;
    String str2 = null;
    try
    {
      localConnection = checkout();
      int i = paramIssue.getId();
      String str3 = paramIssue.getLockedBy();
      SQLProc localSQLProc = SQLFileParser.make(decode(""));
      if (str3 == null)
        localSQLProc.setNull(1);
      else
        localSQLProc.setString(1, new StringBuffer(str3).append(':').append(paramIssue.getLockedDate()).toString());
      localSQLProc.setInt(2, paramIssue.getId());
      str2 = localSQLProc.getSqlString(decode(""), str1);
      if (str3 != null)
        str2 = new StringBuffer().append(str2).append(decode("")).toString();
      localStatement = localConnection.createStatement();
      localStatement.executeUpdate(str2);
      Log.debug(str2);
      if (str3 != null)
      {
        localSQLProc = SQLFileParser.make(decode(""));
        localSQLProc.setInt(1, i);
        str2 = localSQLProc.getSqlString(decode(""), str1);
        localStatement = localConnection.createStatement();
        ResultSet localResultSet = localStatement.executeQuery(str2);
        String str4 = null;
        if (localResultSet.next())
          str4 = localResultSet.getString(1);
        localResultSet.close();
        Log.debug(str2);
        if ((str4 != null) && (str4.trim().length() > 0))
        {
          String[] arrayOfString = splitLockInfo(str4);
          String str5 = arrayOfString[0];
          if ((str5 != null) && (!str5.equals(str3)))
          {
            long l = 0L;
            try
            {
              l = Long.parseLong(arrayOfString[1]);
            }
            catch (Exception localException)
            {
            }
            String str6 = StringUtil.replace(MessageCode.get(decode("")), Persons.getInstance().getDisplay(str5));

            str6 = StringUtil.replace(str6, decode(""), new DateTime().localTime(l));

            commit(localConnection);
            throw new InfoException(str6);
          }
        }
      }
      commit(localConnection);
    }
    catch (DBException localDBException)
    {
      rollback(localDBException, localConnection, MessageCode.get(decode("")));
    }
    catch (SQLException localSQLException)
    {
      checkDB(localConnection, localSQLException);
      if ((paramIssue.getLockedDate() > 0L) && (System.currentTimeMillis() - paramIssue.getLockedDate() > 1000L))
      {
        if (Log.doDebug())
          Log.debug(decode(""));
      }
      else
      {
        rollback(localSQLException, localConnection, str2, MessageCode.get(decode("")));
      }
    }
    finally
    {
      close(localStatement);
      push(localConnection);
    }
  }

  
  public static void unlock(String paramString1, String paramString2)
    throws DBException, InfoException
  {
    Connection localConnection = null;
    Statement localStatement = null;
    String str1 = null;
    try
    {
      localConnection = checkout();
      localStatement = localConnection.createStatement();
      SQLProc localSQLProc = SQLFileParser.make(decode(""));
      localSQLProc.setString(1, new StringBuffer().append(paramString2).append(decode("")).toString());
      str1 = localSQLProc.getSqlString(decode(""), paramString1);
      localStatement.executeUpdate(str1);
      commit(localConnection);
      Log.debug(str1);
    }
    catch (DBException localDBException)
    {
      rollback(localDBException, localConnection, MessageCode.get(decode("")));
    }
    catch (SQLException localSQLException)
    {
      checkDB(localConnection, localSQLException);
      rollback(localSQLException, localConnection, str1, MessageCode.get(decode("")));
    }
    finally
    {
      close(localStatement);
      push(localConnection);
    }
  }

  private static void formatNotes(Trail paramTrail, String paramString)
  {
    String str1 = paramString.trim();
    if (str1.length() > 8)
    {
      String str2 = str1.substring(0, 8);
      paramTrail.setNotes(new StringBuffer(str2).append(StringUtil.replace(str1.substring(8), str2, new StringBuffer().append("\n").append(str2).toString())).append('\n').toString());
    }
  }

  private static String buildTrailCc(Trail paramTrail, Issue paramIssue)
  {
    String str1 = paramTrail.get(decode(""));
    String str2 = StringUtil.makeString(paramIssue.getCC());
    String str3 = null;
    if (str1 == null)
    {
      str3 = str2;
    }
    else if (str2 == null)
    {
      str3 = str1;
    }
    else
    {
      str3 = new StringBuffer(str1).append(';').append(str2).toString();
    }
    if (str3 != null)
    {
      String[] arrayOfString = StringUtil.splitUTF8(str3, 255, decode(""), false);
      str3 = arrayOfString[0];
      if (arrayOfString[1] != null)
      {
        String str4 = paramTrail.get(decode(""));
        str4 = new StringBuffer().append(decode("")).append(arrayOfString[1]).append("\n").append(str4).toString();
        paramTrail.set(decode(""), str4);
      }
    }
    return str3;
  }

  
  private static void parseCc(String paramString, Issue paramIssue)
  {
    if (paramString != null)
    {
      if (paramString.startsWith(decode("")))
      {
        int i = decode("").length() + 1;
        if (paramString.length() <= i)
        {
          paramIssue.set(decode(""), null);
          return;
        }
        paramString = paramString.substring(i);
      }
      else if (paramString.startsWith(decode("")))
      {
        int i = decode("").length() + 1;
        if (paramString.length() <= i)
        {
          paramIssue.set(decode(""), null);
          return;
        }
        paramString = paramString.substring(i);
      }
      StringBuffer localStringBuffer = null;
      HashSet localObject1 = null;
      List localList = StringUtil.makeList(paramString, decode(""));
      Iterator localIterator = localList.iterator();
      int i = 0;
      int j = 0;
      while (localIterator.hasNext())
      {
        String str1 = (String)localIterator.next();
        j++;
        int k = str1.indexOf('@') != -1 ? 1 : 0;
        int m = str1.indexOf(':');
        i = paramString.indexOf(str1, i) + 1;
        if ((m == -1) && (k == 0))
        {
          if (localObject1 == null)
            localObject1 = new HashSet();
          int[] arrayOfInt = scanContinuation(j, i, 0, str1, paramString, localList, localIterator);
          if (arrayOfInt[2] != 0)
          {
            j = arrayOfInt[0];
            str1 = paramString.substring((i - 1), arrayOfInt[2]);
            i = arrayOfInt[1];
          }
          localObject1.add(str1);
          continue;
        }
        if ((k != 0) && (localStringBuffer != null) && (localStringBuffer.indexOf(str1) != -1))
          continue;
        if (localStringBuffer == null)
        {
          localStringBuffer = new StringBuffer();
        }
        else if (i > 1)
        {
          char i1 = paramString.charAt(i - 2);
          int i3 = localStringBuffer.length() - 1;
          if ((m != -1) && (i3 > 0) && (localStringBuffer.charAt(i3) == ':') && (i3 >= 2)
              && (localStringBuffer.substring(i3 - 2, i3 + 1).equalsIgnoreCase(decode(""))))
          {
            localStringBuffer.delete(i3 - 2, i3 + 1);
            i3 -= 3;
          }
          if ((i3 > 0) && ((i1 == ' ') || ((localStringBuffer.charAt(i3) != ':') && (decode("").indexOf(localStringBuffer.charAt(i3)) == -1))))
          {
            localStringBuffer.append(i1);
          }
        }
        if ((k == 0) && (m != str1.length() - 1))
        {
          if (m != -1)
          {
            if (localObject1 == null)
              localObject1 = new HashSet();
            int[] arrayOfInt = scanContinuation(j, i, 0, str1, paramString, localList, localIterator);
            if (arrayOfInt[2] != 0)
            {
              j = arrayOfInt[0];
              str1 = paramString.substring((i - 1), arrayOfInt[2]);
              i = arrayOfInt[1];
            }
            int i3 = m + 1;
            localObject1.add(str1.substring(i3));
          }
          continue;
        }
        localStringBuffer.append(str1);
      }
      if (localStringBuffer != null)
        paramIssue.set(decode(""), localStringBuffer.toString());
      else
        paramIssue.set(decode(""), null);
      if (localObject1 != null)
        paramIssue.setCC((String[])localObject1.toArray(new String[0]));
    }
  }

  private static int[] scanContinuation(int i, int j, int paramInt2, String paramString1, String paramString2, List paramList, Iterator paramIterator)
  {
    String str = i < paramList.size() ? (String)paramList.get(i) : null;
    if ((str != null) && (str.indexOf('@') == -1))
    {
      if (str.indexOf(':') == -1)
      {
        int k = paramString2.indexOf(str, j + paramString1.length());
        String str1 = paramString2.substring(j, k);
        int m = str1.indexOf(';');
        if (m == -1)
          m = str1.indexOf(',');
        if (m == -1)
        {
          int n = k + str.length();
          paramIterator.next();
          return scanContinuation(i + 1, k + 1, n, str, paramString2, paramList, paramIterator);
        }
      }
    }
    return new int[] { i, j, paramInt2 };
  }

  private static String[] splitLockInfo(String paramString)
  {
    String[] arrayOfString = new String[2];
    if ((paramString != null) && (paramString.trim().length() > 0))
    {
      int i = paramString.indexOf(':');
      if (i != -1)
      {
        arrayOfString[0] = paramString.substring(0, i);
        arrayOfString[1] = paramString.substring(i + 1);
      }
    }
    return arrayOfString;
  }

  public static int getMillisSinceLastModified(String paramString, int paramInt)
  {
    return queryValue(new StringBuffer().append(decode("")).append(paramString).append(decode("")).append(paramInt).toString(), true);
  }

  private static int getLastIssueId(String paramString)
  {
    return queryValue(new StringBuffer().append(decode("")).append(paramString).append(decode("")).toString(), false);
  }

  private static int getLastTrailId(String paramString)
  {
    return queryValue(new StringBuffer().append(decode("")).append(paramString).append(decode("")).toString(), false);
  }

  private static int queryValue(String paramString, boolean paramBoolean)
  {
    Connection localConnection = null;
    Statement localStatement = null;
    int i = 0;
    String str1 = paramString;
    try
    {
      localConnection = checkout();
      localStatement = localConnection.createStatement();
      ResultSet localResultSet;
      Log.debug(str1);
      try {
    	  localResultSet = localStatement.executeQuery(str1);
      }catch(SQLException ex){
    	  DeadLock dl = new DeadLock(decode(""), ex, localStatement);
    	  localResultSet = dl.retryQuery(str1);
      }
      if (localResultSet.next())
        if (paramBoolean)
        {
          i = (int)(System.currentTimeMillis() - localResultSet.getTimestamp(1).getTime());
        }
        else
        {
          i = localResultSet.getInt(1);
        }
      localResultSet.close();
      commitQuery(localConnection);
    }
    catch (Exception localException)
    {
      Log.error(str1, localException);
    }
    finally
    {
      close(localStatement);
      checkin(localConnection);
    }
    return i;
  }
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

  static Class loadClass(String paramString)
  {
    try
    {
      return Class.forName(paramString);
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
    }
  }

  // Decodes an obfuscated string constant.
  private static String decode(String paramString)
  {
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
