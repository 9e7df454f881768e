package com.normenix.persistence;

import com.normenix.bean.SystemAdmin;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
* SystemAdminEntity class class. This class returns administrator
* record to application.
*
* @see	    SystemAdmin
*/
   
public class SystemAdminEntity extends DatabaseEntity {

	/**
	* Returns associated projects for a given administrator.
	*
	* @param	SystemAdmin object.
 	* @see		SystemAdmin
	* @exception	DBException error occurs while retrieving database resource.
	*/   

	public static void load(SystemAdmin obj) throws DBException {
		Connection con = null;
		Statement stmt = null;
		ResultSet res = null;
		String sql = null;
		
		try {
			con  = checkout();
			SQLProc sqlProc = SQLFileParser.make(decrypt(""));
			sql = sqlProc.getSqlString();
			stmt = con.createStatement();
			res  = stmt.executeQuery(sql);

			while(res.next()){
				String prjname = res.getString(1);
				String role = res.getString(2);
				obj.addProject( prjname, role );
			}
			
			res.close();
			
			commitQuery( con );
			Log.debug(sql);
		} 
		
		catch(SQLException e) { 
			checkDB(con, e);
			error(e, sql, StringUtil.replace(MessageCode.get(decrypt("")), decrypt("")));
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
				case 0: key = 34; break;
				case 1: key = 92; break;
				case 2: key = 62; break;
				case 3: key = 122; break;
				default: key = 38; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
