/*
 * Reads, saves and deletes the links that join a record of one source to records of other sources,
 * using SQL text loaded through SQLFileParser. Each read runs two queries, one for the links in
 * one direction and one for the inverse direction, and merges both row sets into a single result.
 * The reads use a connection the caller supplies and finish with commitQuery. The writes check out
 * their own connection, commit it, and always hand it back with push in the finally block. On an
 * SQLException, checkDB runs first, then error for reads or rollback for writes.
 */
package com.normenix.persistence;

import com.normenix.bean.Crosslink;
import com.normenix.bean.Issue;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * CrosslinkEntity manages the cross-links between sources.
 */
public class CrosslinkEntity extends DatabaseEntity {

    /**
     * Name of the SQL file.
     */
    private static final String crosslinkSQL = "";


    /**
     * Returns all the links of the given source.
     *
     * @param source link of this source.
     * @param primaryKey primary key of the link.
     * @return a Map of Maps.
     */
    public static Map getLinks(Connection connection, String source,
						int primaryKey) throws DBException {

		// Declared outside the try so the finally block can close the statement even if
		// prepareStatement or a query fails part way.
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String stm = null;

		// Keyed by destination name; each value is an inner map from linked id to an Issue for
		// that destination.
		Map result = new HashMap();

		try {
			//1. find the foreign links

			stm = SQLFileParser.make(decodeString("")).getRawString();
			statement = connection.prepareStatement(stm);

			// Parameter 1 is the record key and parameter 2 is the source name; the inverse query
			// later binds them in the same order.
			statement.setInt(1, primaryKey);
			statement.setString(2, source);

			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String destination = resultSet.getString(1);

				// The inner map is created only the first time a destination is seen, so later
				// rows for that destination join the same map.
				Map map = (Map) result.get(destination);
				if (map == null) {
					map = Crosslink.createSortedMap();

					result.put(destination, map);
				}

				// Column 2 is the linked id. A put with an existing key replaces the entry, so an
				// id found by both queries appears only once. For example, rows (X, 7) from the
				// first query and (X, 7) from the second give {X: {7: Issue}}.
				map.put(new Integer(resultSet.getInt(2)),
						new Issue(destination));
			}
			resultSet.close();
			Log.debug(stm);

			//2. find the inverse links.

			stm = SQLFileParser.make(decodeString("")).getRawString();
			// The first statement is closed before it is replaced, because the finally block
			// closes only the statement held last.
			close(statement);
			statement = connection.prepareStatement(stm);

			statement.setInt(1, primaryKey);
			statement.setString(2, source);

			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String destination = resultSet.getString(1);

				Map map = (Map) result.get(destination);
				if (map == null) {
					map = Crosslink.createSortedMap();

					result.put(destination, map);
				}

				map.put(new Integer(resultSet.getInt(2)),
						new Issue(destination));
			}

			resultSet.close();
			// This commit runs only after both queries have succeeded.
			commitQuery(connection);

			Log.debug(stm);

		} catch (SQLException e) {
			// checkDB gets the connection and exception before error builds the message, which is
			// MessageCode text with a placeholder replaced.
			checkDB(connection, e);

			error(e, stm, StringUtil.replace(MessageCode
					.get(decodeString("")),
					decodeString("")));

        } finally {
    		close(statement);
        }

        // If error returns without throwing, this can be a partly filled map.
        return result;
    }

    /**
     * Returns all the destination links of the source.
     *
     * @param crossLink crossLink
     * @param destination destination of the links.
     * @return Set of IDS
     */
    public static Set getLinks(Connection connection,
    		String crossLink, String destination, Set filter) throws DBException {

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String stm = null;

		// Collects linked ids from both queries; the HashSet drops ids that both directions
		// return.
		Set result = new HashSet();

		try {
			//1. find the foreign links

			stm = SQLFileParser.make(decodeString("")).getRawString();

			// large filters are applied in memory instead of in the SQL
			boolean hasFilter = filter != null && filter.size() > 3000;
			// When the filter holds more than 3000 ids, the SQL is cut at a marker, so the
			// database runs no id condition and the rows are filtered in memory instead.
			int index = hasFilter ? stm.indexOf(decodeString("")) : 0;

			// If the marker is absent (-1) or sits at the very start, the code does not truncate
			// and SQLExpr.make adds the filter to the SQL instead.
			if(hasFilter && index > 0) {
				String sqlString = stm.substring(0, index);
				stm = sqlString;
			} else {
				SQLExpr expr = new SQLExpr(decodeString(""));
				stm = expr.make(stm, decodeString(""), (Collection) filter);
			}

			statement = connection.prepareStatement(stm);

			// The same two string parameters bind the crossLink and the destination in both
			// queries.
			statement.setString(1, crossLink);
			statement.setString(2, destination);

			resultSet = statement.executeQuery();

			while (resultSet.next()) {

				// With a large filter, a row is kept only if its column 2 id is in the filter;
				// column 1 holds the id that is returned.
				if(hasFilter && index >= 0) {
					if(filter.contains(new Integer(resultSet.getInt(2))) == false)
						continue; //ignore
				}

				result.add(new Integer(resultSet.getInt(1)));
			}
			resultSet.close();
			Log.debug(stm);

			//2. find the inverse links.

			stm = SQLFileParser.make(decodeString("")).getRawString();
			// The inverse query goes through the same marker and filter handling as the first one.
			index = hasFilter ? stm.indexOf(decodeString("")) : 0;

			if(hasFilter && index > 0) {
				String sqlString = stm.substring(0, index);
				stm = sqlString;
			} else {
				SQLExpr expr = new SQLExpr(decodeString(""));
				stm = expr.make(stm, decodeString(""), (Collection) filter);
			}

			close(statement);
			statement = connection.prepareStatement(stm);

			statement.setString(1, crossLink);
			statement.setString(2, destination);

			resultSet = statement.executeQuery();

			while (resultSet.next()) {

				if(hasFilter && index >= 0) {
					if(filter.contains(new Integer(resultSet.getInt(2))) == false)
						continue; //ignore
				}

				result.add(new Integer(resultSet.getInt(1)));
			}

			resultSet.close();
			commitQuery(connection);

			Log.debug(stm);

		} catch (SQLException e) {
			checkDB(connection, e);

			error(e, stm, StringUtil.replace(MessageCode
					.get(decodeString("")),
					decodeString("")));

		} finally {
    		close(statement);
        }

        return result;
    }

    /**
     * Returns all the links of the given source from the given IDS
     * to other type of source.
     *
     * @param source link of this source.
     * @param primaryKeys primary keys of the links.
     * @return a Map of Maps of Sets.
     */
    public static Map getLinks(Connection connection, String source,
    		Set primaryKeys, Collection linkedSources) throws DBException {

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String stm = null;

		// Shape is destination to (source key to set of linked ids). For example, rows (5, 9, X)
		// and (5, 12, X) give {X: {5: {9, 12}}}.
		Map result = new HashMap();

		try {
			//1. find the foreign links

			stm = SQLFileParser.make(decodeString("")).getRawString();
            SQLExpr expr = new SQLExpr(decodeString(""));
            // makeString inserts the linkedSources names into the SQL before the id filter is
            // handled.
            stm = expr.makeString(stm, decodeString(""), linkedSources);

			// large filters are applied in memory instead of in the SQL
			boolean hasFilter =
				primaryKeys != null && primaryKeys.size() > 3000;
			// As in the other filtered read, more than 3000 keys moves the key test into memory
			// when the marker is found past the start of the SQL.
			int index = hasFilter ? stm.indexOf(decodeString("")) : 0;

			if(hasFilter && index > 0) {
				String sqlString = stm.substring(0, index);
				stm = sqlString;
			} else {
				expr = new SQLExpr(decodeString(""));
				stm = expr.make(stm, decodeString(""), (Collection) primaryKeys);
			}

			statement = connection.prepareStatement(stm);

			statement.setString(1, source);

			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				// Column 1 is the source key, column 2 the linked id, and column 3 the destination
				// name.
				Integer key = new Integer(resultSet.getInt(1));
				Integer value = new Integer(resultSet.getInt(2));

				// This check uses index > 0, the same condition that truncated the SQL, so rows
				// are tested in memory only when the database did no filtering.
				if(hasFilter && index > 0) {
					if(primaryKeys.contains(key) == false)
						continue; //ignore
				}

				String destination = resultSet.getString(3);

				Map map = (Map) result.get(destination);
				if (map == null) {
					map = new HashMap();
					result.put(destination, map);
				}

				// One set per source key, created on first use, so both queries add to the same
				// set.
				Set linkedIds = (Set) map.get(key);
				if (linkedIds == null) {
					linkedIds = Crosslink.createSortedSet();
					map.put(key, linkedIds);
				}

				linkedIds.add(value);
			}
			resultSet.close();
			Log.debug(stm);

			//2. find the inverse links.

			stm = SQLFileParser.make(decodeString("")).getRawString();
            expr = new SQLExpr(decodeString(""));
            stm = expr.makeString(stm, decodeString(""), linkedSources);

			// hasFilter is computed again here, and index is recomputed against the inverse
			// query's own SQL text.
			hasFilter =
				primaryKeys != null && primaryKeys.size() > 3000;
			index = hasFilter ? stm.indexOf(decodeString("")) : 0;

			if(hasFilter && index > 0) {
				String sqlString = stm.substring(0, index);
				stm = sqlString;
			} else {
				expr = new SQLExpr(decodeString(""));
				stm = expr.make(stm, decodeString(""), (Collection) primaryKeys);
			}

			// The previous statement is closed before it is reassigned, so only the last statement
			// is left for the finally block.
			close(statement);
			statement = connection.prepareStatement(stm);

			statement.setString(1, source);

			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				Integer key = new Integer(resultSet.getInt(1));
				Integer value = new Integer(resultSet.getInt(2));

				if(hasFilter && index > 0) {
					if(primaryKeys.contains(key) == false)
						continue; //ignore
				}

				String destination = resultSet.getString(3);

				Map map = (Map) result.get(destination);
				if (map == null) {
					map = new HashMap();
					result.put(destination, map);
				}

				Set linkedIds = (Set) map.get(key);
				if (linkedIds == null) {
					linkedIds = Crosslink.createSortedSet();
					map.put(key, linkedIds);
				}

				linkedIds.add(value);
			}
			resultSet.close();
			commitQuery(connection);

			Log.debug(stm);

		} catch (SQLException e) {
			checkDB(connection, e);

			error(e, stm, StringUtil.replace(MessageCode
					.get(decodeString("")),
					decodeString("")));
        } finally {

    		close(statement);
        }

        return result;
    }


    /**
     * Saves the given links.
     *
     * @param foreignId Foreign ID of the link.
     * @param source Name of the destination object.
     * @param links Links.
     * @param crossLink crossLink
     */
    public static void save(int foreignId, String source,
    		Set links, String crossLink) throws DBException {

		Connection connection = null;
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		String stm = null;

		try {
			// This method owns the connection, so push in the finally block returns it on success
			// and on failure.
			connection = checkout();

			statement = connection.createStatement();

			stm = SQLFileParser.make(decodeString("")).getRawString();
			preparedStatement = connection.prepareStatement(stm);

			// Parameters 1, 2 and 4 stay the same for every row; only parameter 3 changes inside
			// the loop.
			preparedStatement.setInt(1, foreignId);
			preparedStatement.setString(2, source);
			preparedStatement.setString(4, crossLink);

			// Runs one insert per id in links. An empty set runs no update but still commits.
			for (Iterator i = links.iterator(); i.hasNext();) {
				Integer primaryKey = (Integer) i.next();
				preparedStatement.setInt(3, primaryKey.intValue());
				preparedStatement.executeUpdate();
			}

			// commit is reached only after every insert succeeds; if any insert throws, control
			// goes to rollback instead.
			commit(connection);

			Log.debug(stm);

		} catch (SQLException e) {
			checkDB(connection, e);

			rollback(e, connection, stm, StringUtil.replace(MessageCode
					.get(decodeString("")),
					decodeString("")));
        } finally {
			close(statement);
			close(preparedStatement);
			push(connection);
		}
	}

    /**
     * Deletes all the links from the given source.
     *
     * @param source Source name.
     * @param primaryKey Primary ID of this source.
     */
    public static void delete(int primaryKey, String source)
    		throws DBException {

		Connection connection = null;
		PreparedStatement statement = null;
		Statement otherStatement = null;
		String stm = null;

		try {
			// The connection is checked out inside the try, so checkDB and push in the catch and
			// finally blocks may get null if checkout fails.
			connection = checkout();

			stm = SQLFileParser.make(decodeString("")).getRawString();
			statement = connection.prepareStatement(stm);

			statement.setInt(1, primaryKey);
			statement.setString(2, source);

			// The key and source are bound twice, to parameters 1–2 and 3–4, so one update covers
			// both placeholder pairs of the statement.
			statement.setInt(3, primaryKey);
			statement.setString(4, source);

			statement.executeUpdate();

			commit(connection);

			Log.debug(stm);

		} catch (SQLException e) {
			checkDB(connection, e);

			rollback(e, connection, stm, StringUtil.replace(MessageCode
					.get(decodeString("")),
					decodeString("")));
        } finally {
			close(statement);
			close(otherStatement);
			push(connection);
		}
	}

    /**
     * Deletes the given links from the given source.
     *
     * @param primaryKey Primary ID of this source.
     * @param source Source name.
     * @param linkedSources IDs of the linked objects.
     * @param crossLink crossLink
     */
    public static void delete(int primaryKey, String source,
    		Set linkedSources, String crossLink) throws DBException {

    	// Returning here avoids checking out a connection and building an IN list with no items.
    	if(linkedSources == null || linkedSources.isEmpty())
    		return;

		Connection connection = null;
		PreparedStatement statement = null;
		Statement otherStatement = null;
		String stm = null;

		try {
			connection = checkout();

			stm = SQLFileParser.make(decodeString("")).getRawString();

			// numberIN renders the ids as SQL text, because JDBC cannot bind a list of varying
			// length to a single placeholder.
			String list = SQLExpr.numberIN(linkedSources);

			// The list replaces a marker in the SQL text before the statement is prepared, so the
			// marker does not reach the driver.
			stm = StringUtil.replace(stm, decodeString(""), list);

			statement = connection.prepareStatement(stm);

			statement.setInt(1, primaryKey);
			statement.setString(2, source);
			statement.setString(3, crossLink);

			// Parameters 4–6 repeat the values of 1–3 for the statement's second condition.
			statement.setInt(4, primaryKey);
			statement.setString(5, source);
			statement.setString(6, crossLink);

			statement.executeUpdate();

			commit(connection);

			Log.debug(stm);

		} catch (SQLException e) {
			checkDB(connection, e);

			rollback(e, connection, stm, StringUtil.replace(MessageCode
					.get(decodeString("")),
					decodeString("")));
        } finally {
			close(statement);
			close(otherStatement);
			push(connection);
		}
	}

    /**
     * Prints the links of a sample issue.
     */
    public static void main(String args[]) throws Exception {
    	Connection connection = checkout();

    	// Reads the links of the fixed key 958 on the caller-side connection from checkout.
    	Map links = getLinks(connection,
							decodeString(""), 958);

    	for(Iterator i = links.keySet().iterator(); i.hasNext();) {
    		String key = (String) i.next();

    		Map sources = (Map) links.get(key);

			// Destinations mapped to null are skipped; the rest print a labelled line followed by
			// each linked id.
			if(sources == null) continue;

			System.out.println(decodeString("") + key);
			for(Iterator j = sources.keySet().iterator(); j.hasNext();) {
				System.out.println(j.next());
			}
    	}
    }


    /**
     * Decodes the encoded string.
     * @param enc encoded string.
     * @return decoded string.
     */
    private static String decodeString(String enc) {
        // Each character is XORed in place with a key picked by its position modulo 5, so
        // positions 0, 5, 10… share a key. Running the method again on its output restores the
        // input.
        char idx[] = enc.toCharArray();
        int len = idx.length;
        int i = 0;
        // The do-while loop runs its body before it tests the length.
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 110;
                    break;
            }
            // XOR with a key below 128 changes only the low seven bits, so the high bits of each
            // char stay the same.
            idx[i] = (char) (idx[i] ^ key);
            i++;
        } while (i < len);

        return new String(idx);
    }

}
