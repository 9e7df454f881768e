package com.normenix.persistence;

import com.normenix.bean.Issue;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
* Entity class for database action when browsing trail table. 
* This is a non HTML transaction, whose return is of
* Java object type.
* <p>
* <pre>
* To select only those issues that were last updated (here <i>uesid</i>
* last updated the issue)
* Map issues = TrailEntity.getLastTrails(prjname, uesid);
* To select any department belonged by login user, for example, 
* Map issues = TrailEntity.getLastTrails(prjname, deptArray);
* </pre>
*/	

public class TrailEntity extends DatabaseEntity {
	
	private static final boolean cascade = DatabaseMap.getMap().cascade();
	private static final boolean matchesDatabase = getPool().getDatabaseName().equals(decrypt(""));

	/**
	* Get last touched issues.
	*
	* @param	project, user id or department collection.
 	* @see		Issue
 	* @see		Trail
	* @exception	DBException error occurs while retrieving database resource. 
	* @exception	InfoException
	*/
	 
	public static Map getLastTrails(String project, Object userOrDept) throws DBException, InfoException {
		Connection con = null;
		Statement stmt = null;
		ResultSet res = null;
		Map trailMap = new HashMap(); 
		Trail trail = null;
		String sql = null;
		
		try {
			con  = checkout();
			SQLProc sqlProc = SQLFileParser.make(decrypt(""));
			sql = sqlProc.getSqlString(decrypt(""), project);
	
			// restrict to the given user id or department collection
			if (userOrDept instanceof String)
				sql = StringUtil.replace(sql, decrypt(""), (String)userOrDept);
			else if (userOrDept instanceof Integer)
				sql = StringUtil.replace(sql, decrypt(""), ((Integer)userOrDept).toString());
			else if (userOrDept instanceof Collection)
				sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), (Collection)userOrDept);
			
			stmt = con.createStatement();
			res  = stmt.executeQuery(sql);

			String key = null;

			while(res.next()){
				trail = new Trail(new Issue(project));
				key = String.valueOf(res.getInt(1));
				trail.setId(res.getInt(2));					// trail.id
				trail.set(decrypt(""), res.getString(3));
				trail.set(Schema.STATE, res.getString(4));	// trail.state
				trailMap.put(key, trail);
			}
	
			res.close();
			
			commitQuery( con );
			Log.debug(sql);
		} 
		
		catch(SQLException e) { 
			checkDB(con, e);
			error(e, sql, MessageCode.get(decrypt("")));
		}
		finally { close(stmt); checkin(con); }
		
		return trailMap;
	}

	/**
	* Update database for LogForm's involved issues, one small block of 
	* data transaction.
	*
	* @param	project, issue collection, type, card id, comment, execution time.
 	* @see		Issue
	* @exception	DBException error occurs while retrieving database resource.
	* @exception	InfoException
	*/
	
	public static void update(String project, Collection set, String type, String cardId, String comment, long time) throws DBException, InfoException {
		Connection con = null;
		Statement stmt = null;
		String sql = null;
		
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = SQLFileParser.make(decrypt("")+type);
			sqlProc.setString(1, cardId);
			
			if (time != 0L)
				sqlProc.setTimestamp(2, new Timestamp(time));
					
			sql = sqlProc.getSqlString(decrypt(""), project);
			sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), set);
			sql = StringUtil.replace(sql, decrypt(""), DatabaseMap.getMap().escape(comment));
			
			String zone = " " + TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
			
			if (time == 0L)
				sql = StringUtil.replace(sql, decrypt(""), new DateTime().localTime() + zone);
			else
				sql = StringUtil.replace(sql, decrypt(""), new DateTime().localTime(time) + zone);
				
			stmt.executeUpdate( sql );
			commit( con );
			Log.debug(sql);
		}

		catch(DBException e) { 
			rollback(e, con, MessageCode.get(decrypt("")));
		}
		catch(SQLException e) { 
			checkDB(con, e);
			rollback(e, con, sql, MessageCode.get(decrypt("")));
		}
		finally { close(stmt); push(con); }
	}

	/**
	* Update notes when issue is updated.	
	*
	* @param	project, trail ID, notes.
 	* @see		Issue
	* @exception	DBException error occurs while retrieving database resource.
	* @exception	InfoException
	*/
	
	public static void updateNotes(String project, int trailId, String notes) throws DBException, InfoException {
		Connection con = null;
		Statement stmt = null;
		String sql = null;
		
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = SQLFileParser.make(decrypt(""));
			sqlProc.setInt(1, trailId);

			sql = sqlProc.getSqlString(decrypt(""), project);
			sql = StringUtil.replace(sql, decrypt(""), DatabaseMap.getMap().escape(notes));
			
			String zone = " " + TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
			sql = StringUtil.replace(sql, decrypt(""), new DateTime().localTime() + zone);
				
			stmt.executeUpdate(sql);
			commit( con );
			Log.debug(sql);
		}

		catch(DBException e) { 
			rollback(e, con, MessageCode.get(decrypt("")));
		}
		catch(SQLException e) { 
			checkDB(con, e);
			rollback(e, con, sql, MessageCode.get(decrypt("")));
		}
		finally { close(stmt); push(con); }
	}

	/**
	* Update detail of a trail.	
	*
	* @param	project, trail ID, detail.
 	* @see		Issue
	* @exception	DBException error occurs while retrieving database resource.
	* @exception	InfoException
	*/
	
	public static void updateDetail(String project, int trailId, String detail) throws DBException, InfoException {
		Connection con = null;
		Statement stmt = null;
		String sql = null;
		
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = SQLFileParser.make(decrypt(""));
			String restOfDetail = null;
			boolean databaseMatched = false;
			int id = 0;

			if (getPool().getDatabaseName().equals(decrypt(""))) {
					databaseMatched = true;
					id = DetailEntity.getCount(con, project, trailId);
				try {
					byte[] b = detail.getBytes(decrypt(""));
	
					if (b.length > 4000) {
						detail = new String(b, 0, 4000, decrypt(""));
						restOfDetail = new String(b, 4000, b.length - 4000, decrypt(""));
					}
				}
				catch (UnsupportedEncodingException e) {
				}
			}
		
			sqlProc.setString(1, detail);	// detail
			sqlProc.setInt(2, trailId);
			sql = sqlProc.getSqlString(decrypt(""), project);
			stmt.executeUpdate(sql);
			
			// store the part of the detail beyond 4000 bytes separately
			if (restOfDetail != null)
				DetailEntity.set(con, restOfDetail, project, trailId, id != 0 ? true : false);
			else if (databaseMatched && id != 0)
				DetailEntity.delete(con, project, trailId);
			
			commit( con );
			Log.debug(sql);
		}

		catch(DBException e) { 
			rollback(e, con, MessageCode.get(decrypt("")));
		}
		catch(SQLException e) { 
			checkDB(con, e);
			rollback(e, con, sql, MessageCode.get(decrypt("")));
		}
		finally { close(stmt); push(con); }
	}

	/**
	* During issue deletion, all log associated with the issue will 
	* be deleted.
	*
	* @param	project, issue collection.
 	* @see		Issue
	* @exception	DBException error occurs while retrieving database resource.
	* @exception	InfoException
	*/
		  	
	public static void delete(String project, Collection issueCollection) throws DBException, InfoException  {
		Connection con = null;
		Statement stmt = null;
		String sql = null;
		
		try {
			con = checkout();
			stmt = con.createStatement();
			// dependent rows are removed here only when the database does not cascade
			if (!cascade) {
				if (matchesDatabase) {
				
					// IMPORTANT: use select not delete for ID list
					sql = SQLFileParser.make(decrypt("")).getSqlString(decrypt(""), project);
					sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), issueCollection);

					ResultSet res  = stmt.executeQuery(sql);

					ArrayList validIdList = null;
					Integer id = null;

					while(res.next()){
						if (validIdList == null)
							validIdList = new ArrayList();
						
						id = new Integer(res.getInt(1));
						validIdList.add(id);
					}
					res.close();
					Log.debug(sql);
					
					if (validIdList != null) {
						sql = SQLFileParser.make(decrypt("")).getSqlString(decrypt(""), project);
						sql = new SQLExpr( decrypt("") ).make(sql, decrypt(""), validIdList);
						stmt.executeUpdate( sql );
							
						Log.debug(sql);
					}
				}
				else {
					sql = SQLFileParser.make(decrypt("")).getSqlString(decrypt(""), project);
					sql = new SQLExpr( decrypt("") ).make(sql, decrypt(""), issueCollection);
					stmt.executeUpdate( sql );
						
					Log.debug(sql);
				}

				sql = SQLFileParser.make(decrypt("")).getSqlString(decrypt(""), project);
				sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), issueCollection);
				stmt.executeUpdate( sql );
				Log.debug(sql);
			}

			sql = SQLFileParser.make(decrypt("")).getSqlString(decrypt(""), project);
			sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), issueCollection);
			stmt.executeUpdate( sql );

			sql = SQLFileParser.make(decrypt("")).getSqlString(decrypt(""), project);
			sql = new SQLExpr(decrypt("")).make(sql, decrypt(""), issueCollection);
			stmt.executeUpdate( sql );

			commit( con );
			Log.debug(sql);
		}
			catch(DBException e) { 
			rollback(e, con, MessageCode.get(decrypt("")));
		}
		catch(SQLException e) { 
			checkDB(con, e);
			rollback(e, con, sql, MessageCode.get(decrypt("")));
		}
		finally { close(stmt); checkin(con); }
	}

	/**
	* Decodes an encoded string constant.
	*/

	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0: key = 123; break;
				case 1: key = 54; break;
				case 2: key = 112; break;
				case 3: key = 68; break;
				default: key = 42; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
