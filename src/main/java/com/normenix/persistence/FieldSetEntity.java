/*
 * Loads and saves a project's field option sets and the per-value disabled/mandatory field lists
 * through SQL statements built from named templates. load reads every stored row for the project,
 * fills option orders into a FieldSet and the disabled/mandatory lists into the project's
 * FieldEdit. save(FieldSet) first loads the stored set into a fresh FieldSet, writes only options
 * whose position changed or that are new, then removes stored options and names absent from the
 * new set. Each public method checks out its own connection and checks it in inside finally, so
 * calls share no connection state.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldEdit;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Project;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldSetEntity extends DatabaseEntity
{
	public static void load(FieldSet fs)	throws DBException
	{
		Project project = fs.getProject();
		if (project == null)
			return;
		
		String projectId = project.getId();

		Connection conn = null;
		Statement stmt = null;
		String sql = null;

		try
		{
			conn = checkout();

			stmt = conn.createStatement();

			// The only parameter is the project id, so one query returns every field set row of
			// the project.
			SQLProc proc = SQLFileParser.make(decodeString(""));
			proc.setString(1, projectId);

			sql = proc.getSqlString();

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next())
			{
				// Columns: 1 field id, 2 option, 3 order, 4 and 6 sub-field ids, 5 and 7
				// sub-cases, 8 and 9 list strings.
				String name = FieldID.getName(rs.getInt(1));
				String op = getTrimmed(rs.getString(2));
				int order = rs.getInt(3);
				int sub1 = rs.getInt(4);
				String subcase1 = getTrimmed(rs.getString(5));
				int sub2 = rs.getInt(6);
				String subcase2 = getTrimmed(rs.getString(7));
				
				// A row with order -1 is left out of the FieldSet but still feeds its
				// disabled/mandatory lists below.
				if (order != -1)
					fs.put(name, op, order, FieldID.getName(sub1), subcase1, FieldID.getName(sub2), subcase2);
				
				List disabled = StringUtil.makeList(rs.getString(8));
				List mandatory = StringUtil.makeList(rs.getString(9));
				
				if (disabled != null)
					project.getFieldEdit().setDisabled(name, op, disabled);
				if (mandatory != null)
					project.getFieldEdit().setMandatory(name, op, mandatory);				
			}

			rs.close();
			commitQuery(conn);
			Log.debug(sql);
		}
		catch (SQLException ex)
		{
			// checkDB runs before error reporting so the connection state is examined while the
			// failure is fresh.
			checkDB(conn, ex);

			error(ex, sql, StringUtil.replace(MessageCode.get(decodeString("")),
				decodeString("")));
		}
		finally
		{
			close(stmt);
			checkin(conn);
		}	
	}
	
	public static void save(FieldSet fs) throws DBException
	{
		Project project = fs.getProject();
		if (project == null)
			return;
		
		String projectId = project.getId();
		
		if (projectId == null)
			return;
		
		// The stored state is read on a separate connection before any write, giving the baseline
		// for the position comparison.
		FieldSet oldFS = new FieldSet(project);
		load(oldFS);
		
		Connection conn = null;
		Statement stmt = null;
		SQLProc proc = null;
		String sql = null;

		try
		{
			conn = checkout();
			stmt = conn.createStatement();

			Set names = fs.getNames();
			Iterator iter = names.iterator();

			while (iter.hasNext())
			{
				String name = (String) iter.next();
				String[] ops = fs.getOptions(name);
				
				// A name with no options is removed from names, so the later pass through oldnames
				// treats it as stale and deletes all its stored options.
				if (ops.length == 0)
				{
					iter.remove();
					continue;
				}

				Map oldopMap = oldFS.getItems(name);

				// ctr is incremented once per option, so it always equals i, the option's new
				// zero-based position.
				int ctr = -1;
				for (int i = 0; i < ops.length; i++)
				{
					String op = ops[i];
					String key = null;
					ctr++;

					if (oldopMap != null && oldopMap.containsKey(op))
					{
						// Example: stored {a:0, b:2} and new order [a, b]; a stays at 0 and is
						// skipped, b now has ctr 1 and is rewritten.
						int order = (Integer) oldopMap.get(op);
						// option kept its position, nothing to write
						if (ctr == order)
							continue;

						proc = SQLFileParser.make(decodeString(""));
					}
					else
					{
						if (oldopMap != null)
						{
							// look for the same option stored with a different case
							for (Iterator iter2 = oldopMap.keySet().iterator(); iter2.hasNext();)
							{
								String oldop = (String) iter2.next();
								if (oldop.equalsIgnoreCase(op))
								{
									// The old spelling is kept as key and bound as an extra
									// parameter, so the stored row is found under its old case and
									// renamed instead of a duplicate being inserted.
									key = oldop;
									iter2.remove();
									break;
								}
							}
						}

						if (key == null)
							proc = SQLFileParser.make(decodeString(""));
						else
							proc = SQLFileParser.make(decodeString(""));
					}

					// Keeps the in-memory set in step with the order just written.
					fs.setOrder(name, op, ctr);

					String[] subs = FieldSet.splitKey(name);

					// Parameter order is ctr, op, optional old key, field id, first sub id or
					// NULL, sub-case, second sub id or NULL, sub-case, project id; with a key the
					// project id lands at 9, otherwise 8.
					int before = 1;
					proc.setInt(before++, ctr);
					proc.setString(before++, op);
					if (key != null)
						proc.setString(before++, key);

					proc.setInt(before++, FieldID.getId(subs[0]));
					if (subs[1] != null)
						proc.setInt(before++, FieldID.getId(subs[1]));
					else
						proc.setNull(before++);

					proc.setString(before++, subs[2]);
					if (subs[3] != null)
						proc.setInt(before++, FieldID.getId(subs[3]));
					else
						proc.setNull(before++);

					proc.setString(before++, subs[4]);

					proc.setString(before++, projectId);
				
					sql = proc.getSqlString();

					sql = StringUtil.replace(sql, decodeString(""), decodeString(""));
				
					stmt.executeUpdate(sql);
					Log.debug(sql);
				}
			}

			// The order writes are committed together here; the deletions below each run on their
			// own connection and commit, so a failure there leaves these writes in place.
			commit(conn);

			// drop stored options that are no longer part of the set
			iter = names.iterator();
			while (iter.hasNext())
			{
				String name = (String) iter.next();
				Map oldopMap = oldFS.getItems(name);
				if (oldopMap != null)
				{
					Set ops = oldopMap.keySet();
					// What remains are stored spellings no longer in the new set, and only those
					// are deleted.
					ops.removeAll(fs.getItems(name).keySet());
					if (!ops.isEmpty())
						updateFieldSetItems(projectId, name, ops);
				}
			}

			// Names stored before but absent now are deleted with null ops, which drops the option
			// filter and removes every option of that name.
			Set oldnames = oldFS.getNames();
			oldnames.removeAll(names);
			if (!oldnames.isEmpty())
			{
				for (Iterator after = oldnames.iterator(); after.hasNext();)
					updateFieldSetItems(projectId, (String) after.next(), null);
			}
		}
		catch (SQLException ex)
		{   
			checkDB(conn, ex);

			rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decodeString("")),
				decodeString("")));
		}
		finally
		{
			close(stmt);
			checkin(conn);
		}
	}
		
	private static void updateFieldSetItems(String projectId, String key, Set ops)
		throws DBException
	{
		Connection conn = null;
		Statement stmt = null;
		String sql = null;

		try
		{
			conn = checkout();
			stmt = conn.createStatement();

			// The statement is assembled from fixed pieces; when ops is given, an extra clause is
			// appended and later expanded with the option values.
			StringBuffer buffer = new StringBuffer(decodeString(""));
			buffer.append(decodeString(""));
			buffer.append(decodeString(""));
			buffer.append(decodeString(""));
			buffer.append(decodeString(""));
			buffer.append(decodeString(""));
			buffer.append(decodeString(""));

			if (ops != null)
				buffer.append('\n').append(decodeString(""));

			SQLProc proc = SQLStringParser.make(buffer.toString());
			String[] subs = FieldSet.splitKey(key);
  
			// Pre-increment from 0 binds indexes 1 to 6: project id, field id, sub id or NULL,
			// sub-case, sub id or NULL, sub-case.
			int before = 0;
			proc.setString(++before, projectId);
			proc.setInt(++before, FieldID.getId(subs[0]));
			if (subs[1] == null)
			{
				proc.setNull(++before);
			}
			else
			{
				proc.setInt(++before, FieldID.getId(subs[1]));
			}
			
			proc.setString(++before, subs[2]);
			if (subs[3] == null)
			{
				proc.setNull(++before);
			}
			else
			{
				proc.setInt(++before, FieldID.getId(subs[3]));
			}

			proc.setString(++before, subs[4]);

			sql = proc.getSqlString();
			sql = StringUtil.replace(sql, decodeString(""), decodeString(""));
			if (ops != null)
			{
				SQLExpr expr = new SQLExpr(decodeString(""));
				sql = expr.makeString(sql, decodeString(""), ops);
			}
			
			stmt.executeUpdate(sql);
			commit(conn);
			Log.debug(sql);		
		}
		catch (SQLException ex)
		{
			checkDB(conn, ex);

			rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decodeString("")),
				decodeString("")));
		}
		finally
		{
			close(stmt);
			checkin(conn);
		}
	}

	/**
	 * Runs on the caller's connection and does not commit or catch SQLException, leaving the
	 * transaction to the caller.
	 */
	protected static void deleteProject(Connection conn, String projectId) 
		throws DBException, SQLException
	{
		CommonEntity.deleteProject(conn, decodeString(  ""  ), projectId);
	}

	public static void save(FieldEdit fe, String name) throws DBException
	{
		Project project = fe.getProject();
		if (project == null)
			return;
		
		String projectId = project.getId();

		if (projectId == null)
			return;
	
		Field field = project.getFieldNoCreate(name);
		// A missing field gives null vals and an early return below.
		boolean isTextField = field != null && field.isTextField();

		String[] vals = null;

		if (isTextField)
		{
			// For a text field the stored rows are cleared first and a fixed two-entry array is
			// used; a row is then written only when the value has a disabled or mandatory list.
			delete(fe, name);
			vals = new String[] { "", "" };
		}
		else if (field != null)
		{
			vals = field.getValue();
		}

		if (vals == null || vals.length == 0)
			return;

		Connection conn = null;
		Statement stmt = null;
		String sql = null;

		try
		{
			conn = checkout();
			stmt = conn.createStatement();

			String fileName = decodeString("");
			if (isTextField)
				fileName = decodeString("");
			
			SQLProc proc = SQLFileParser.make(fileName);
			for (int i = 0, len = vals.length; i < len; i++)
			{
				String val = vals[i];
				List disabled = fe.getDisabled(name, val);
				List mandatory = fe.getMandatory(name, val);
				
				// Non-text fields write a row for every value, even when both lists are null.
				if (!isTextField || disabled != null || mandatory != null)
				{
					proc.setString(1, StringUtil.makeString(disabled));
					proc.setString(2, StringUtil.makeString(mandatory));
					proc.setString(3, val);
					proc.setInt(4, FieldID.getId(name));
					proc.setString(5, projectId);
				
					sql = proc.getSqlString();
					stmt.executeUpdate(sql);
					Log.debug(sql);
				}
			}

			commit(conn);
		}
		catch (SQLException ex)
		{
			checkDB(conn, ex);

			rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decodeString("")),
				decodeString("")));
		}
		finally
		{
			close(stmt);
			checkin(conn);
		}
	}

	public static void delete(FieldEdit fe, String name) throws DBException
	{
		Project project = fe.getProject();
		if (project == null)
			return;
		
		String projectId = project.getId();

		if (projectId == null)
			return;
	
		Field field = project.getFieldNoCreate(name);
		boolean isTextField = field != null && field.isTextField();
		
		Connection conn = null;
		Statement stmt = null;
		String sql = null;

		try
		{
			conn = checkout();
			stmt = conn.createStatement();

			// The statement template depends on whether the field is a text field, mirroring the
			// choice made in save.
			String fileName = decodeString("");
			if (isTextField)
				fileName = decodeString("");
			
			SQLProc proc = SQLFileParser.make(fileName);
			proc.setInt(1, FieldID.getId(name));
			proc.setString(2, projectId);

			sql = proc.getSqlString();
			stmt.executeUpdate(sql);
			commit(conn);
			Log.debug(sql);
		}
		catch (SQLException ex) 
		{
			checkDB(conn, ex);
	
			rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decodeString("")),
				decodeString("")));
		}
		finally
		{
		 	close(stmt);
			checkin(conn);
		}
	}
	
	// XOR with a repeating five-value mask; the first character is always processed
	private static String decodeString(String s)
	{
		char[] s2 = s.toCharArray();
		int len = s2.length;
		int i = 0;
		do
		{
			int mask;
			// Example: indexes 0, 5 and 10 use mask 56, and index 7 uses 45 because 7 % 5 is 2.
			switch (i % 5)
			{
				case 0:
					mask = 56;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 45;
					break;
				case 3:
					mask = 68;
					break;
				default:
					mask = 39;
					break;
			}
			// XOR with the same mask is its own inverse, so running this routine on its own output
			// restores the input.
			s2[i] = (char)(s2[i] ^ mask);
			i++;
		}
		while (i < len);
		return new String(s2);
	}
}
