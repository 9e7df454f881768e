/*
 * Keeps group names and descriptions in the database in step with a Group bean. save first reads
 * the stored name-to-description map through loadGroupMap, then writes each new or changed group
 * on one connection and commits. Afterwards it removes stored groups the bean no longer has,
 * through deleteGroups (which checks out its own connection) and AccessEntity.deleteGroup.
 */
package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GroupEntity extends DatabaseEntity {
	
	public static void load(final Group bean) throws DBException {
		bean.setGroups(loadGroupMap());
	}
	
	public static void save(final Group bean) throws DBException {
		final Map map = loadGroupMap();
		
		Connection connection = null;
		Statement statement = null;
		String sqlString = null;
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			
			final Map allGroups = bean.getAllGroups();
			final Iterator iter = allGroups.keySet().iterator();
			while (iter.hasNext()) {
				String foundGroupName = null;
				final String group = (String) iter.next();
				final String description = (String) allGroups.get(group);
				
				// A group is written only if it is new or its description differs from the stored
				// one; unchanged groups produce no statement.
				final boolean exists = map.containsKey(group);
				if (!exists || (exists && !StringUtil.equals(
						description, (String) map.get(group)))) {
					
					SQLProc sqlProc;
					if (!exists) {
						// look for the same group name written in another case
						final Iterator it = map.keySet().iterator();
						while (it.hasNext()) {
							final String grp = (String) it.next();
							if (grp.equalsIgnoreCase(group)) {
								foundGroupName = grp;
								// Removing the matched name keeps it out of the later delete step.
								// So for a case-only rename, e.g. stored "sales" and bean "Sales",
								// that row is updated instead of being deleted.
								it.remove();
								break;
							}
						}
						
						// Without a case-insensitive match, a template with two parameters is
						// used. With a match, or for an existing group, parameter 3 names the
						// stored row to change.
						sqlProc = foundGroupName == null ? SQLFileParser
								.make(decodeString(""))
								: SQLFileParser.make(decodeString(""));
					} else {
						foundGroupName = group;
						sqlProc = SQLFileParser.make(decodeString(""));
					}
					
					sqlProc.setString(1, group);
					sqlProc.setString(2, description);
					if (foundGroupName != null) {
						sqlProc.setString(3, foundGroupName);
					}
					
					sqlString = sqlProc.getSqlString();
					statement.executeUpdate(sqlString);
					Log.debug(sqlString);
				}
			}
			
			// Inserts and updates are committed before any deletion, and deletion runs on other
			// connections, so a failure there does not undo these writes.
			commit(connection);
			
			// Delete groups from database
			map.keySet().removeAll(allGroups.keySet());
			if (!map.isEmpty()) {
				final Set groups = map.keySet();
				deleteGroups(groups);
				AccessEntity.deleteGroup(groups);
			}
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			rollback(exception, connection, sqlString, StringUtil.replace(
					MessageCode.get(decodeString("")),
					decodeString("")));
		} finally {
			close(statement);
			checkin(connection);
		}
	}
	
	/**
	 * Returns name-to-description pairs as stored. Unlike the file loaders, it returns an empty
	 * map rather than null when there are no rows.
	 */
	private static Map loadGroupMap() throws DBException {
		Connection connection = null;
		Statement statement = null;
		String sqlString = null;
		final HashMap hashmap = new HashMap();
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			sqlString = SQLFileParser.make(decodeString("")).getSqlString();
			final ResultSet resultSet = statement.executeQuery(sqlString);
			
			while (resultSet.next()) {
				String group = resultSet.getString(1);
				String description = resultSet.getString(2);
				
				hashmap.put(group, description);
			}
			
			resultSet.close();
			commitQuery(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			error(
					exception,
					sqlString,
					StringUtil.replace(MessageCode.get(decodeString("")),
							decodeString("")));
		} finally {
			close(statement);
			checkin(connection);
		}
		
		return hashmap;
	}
	
	
	private static void deleteGroups(final Set groups) throws DBException {
		Connection connection = null;
		Statement statement = null;
		String sqlString = null;
		
		try {
			connection = checkout();
			statement = connection.createStatement();
			
			final StringBuffer sqlBuff = new StringBuffer(
					decodeString(""))
					.append(decodeString(""));
			
			// Adds one placeholder per group: size-1 "?," pieces followed by a closing "?)", e.g.
			// three groups give "?,?,?)". save calls this only with a non-empty set.
			for (int i=0; i<groups.size()-1; i++) {
				sqlBuff.append('?').append(',');
			}
			
			sqlBuff.append('?').append(')');
			
			final SQLProc sqlProc = SQLStringParser.make(sqlBuff.toString());
			
			int index = 0;
			Iterator iter = groups.iterator();
			while (iter.hasNext()) {
				// Placeholders are bound from index 1 in the set's iteration order.
				sqlProc.setString(++index, (String) iter.next());
			}
			
			sqlString = sqlProc.getSqlString();
			statement.executeUpdate(sqlString);
			commit(connection);
			Log.debug(sqlString);
			
		} catch (final SQLException exception) {
			checkDB(connection, exception);
			rollback(exception, connection, sqlString, StringUtil.replace(
					MessageCode.get(decodeString("")),
					decodeString("")));
		} finally {
			close(statement);
			checkin(connection);
		}
	}
	
	// XOR each character with a rotating five-value key
	private static String decodeString(final String str) {
		// Same character-by-character XOR as the other entities, with its own five key values
		// chosen by i % 5.
		int i=0;
		final char[] c = str.toCharArray();
		final int l = c.length;
		do {
			c[i]=(char)(c[i]^(switch(i%5){case 0:yield 56;case 1:yield 101;case 2:yield 92;case 3:yield 10;default:yield 47;}));
			i++;
		} while (i<l);
		return new String(c);
	}

}
