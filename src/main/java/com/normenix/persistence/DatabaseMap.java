/*
 * A singleton that reads per-database SQL settings from DBProperties and rewrites SQL text and
 * string literals for the configured database. init takes the database name and scans every
 * property. Keys that start with the name fill the keyword or general replacement maps. Certain
 * keys that contain the name later on fill the escape map. init then derives flags such as cascade
 * support, fetch size, the upper function, row limiting and the Unicode prefix. convert applies
 * general replacements, then keywords, then row limiting; makeStr and escape build quoted literals
 * from the escape map.
 */
package com.normenix.persistence;

import com.normenix.util.BooleanUtil;
import com.normenix.util.Env;
import com.normenix.util.Reloadable;
import com.normenix.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
	DatabaseMap provides services for query database dependent names
	and SQL syntax.
*/

public class DatabaseMap extends Reloadable {

	private static final String separator = "";
	/**
	 * The fixed tokens that isKeyword matches without regard to case; convert substitutes them in
	 * this array order after the general replacements.
	 */
	private static final String keywords[] = new String[] {
		decode(""), decode(""),
		decode(""), decode("")
	};

	/**
	 * Property keys with the database-name prefix and separator removed, mapped to their values.
	 */
	private HashMap replacements;
	private HashMap keywordReplacements;
	/**
	 * Maps substrings to the text that replaces them inside string literals.
	 */
	private HashMap escapes;

	private String databaseName;

	private boolean cascadeEnabled;
	/**
	 * init does not reset this field, so a reload without a valid number keeps the earlier value;
	 * before any valid value has been read it is 0.
	 */
	private int fetchRows;
	private boolean unicodePrefix;
	private boolean topFirst;
	private boolean rowLimitEnabled;
	private boolean subQueryFlag;
	private String upperFunction;

	private static final DatabaseMap instance = new DatabaseMap();

	/**
	 * Running init here fills the singleton as soon as the class loads.
	 */
	private DatabaseMap() {
		init();
	}

	public static DatabaseMap getMap() {
		return instance;
	}

	// ------------------------------------------------------------------------

	// Returns the database for which this map is configured.

	public String database() {
		return databaseName;
	}

	// Returns if the database supports cascading data deletion.

	public boolean cascade() {
		return cascadeEnabled;
	}

	// Returns the fetch size - number of rows to fetch from the
	// database in one fetch.

	public int fetchSize() {
		return fetchRows;
	}

	public boolean isSubQueryEnabled() {
		return subQueryFlag;
	}

	// Returns the function to convert string to upper case.

	public String upper() {
		return upperFunction;
	}

	// Replace all the symbolic 'keywords' in 'sql'
	// with corresponding database values.

	public String convert(String sql) {
		// Keys are taken in HashMap iteration order, which is unspecified, so the output for keys
		// that overlap depends on that order.
		Iterator it = replacements.keySet().iterator();
		String key;
		while(it.hasNext()) {
			key = (String) it.next();
			sql = StringUtil.replace(sql, key,
				(String) replacements.get(key));
		}
		for(int i = 0; i < keywords.length; i++) {
			String value = (String) keywordReplacements.get(
				keywords[i]);
			if(value != null) {
				sql = StringUtil.replace(sql, keywords[i], value);
			}
		}
		// Row limiting runs last, so it sees the text after all substitutions.
		sql = applyRowLimit(sql);
		return sql;
	}

	/** Make a valid SQL string that can be directly
		substituted in a dynamic statement. 'String' is escaped here
		using the configured escapes; timestamps are only quoted.

		For Unicode data, prefix N is used as per standard/convention.
	*/
	public String makeStr(String str) {
		StringBuffer buff = new StringBuffer();
		// Timestamp-shaped values are quoted as they are, with no escaping and no Unicode prefix.
		if(isTimestamp(str)) {
			buff.append('\'').append(str).append('\'');
		}
		else {
			if(unicodePrefix) {
				buff.append('N');
			}
			// Any other value is escaped first; with unicodePrefix set, the result looks like
			// N'...'.
			buff.append('\'').append(escape(str)).append('\'');
		}
		return buff.toString();
	}

	public String escape(String str) {
		final Iterator it = escapes.keySet().iterator();
		while(it.hasNext()) {
			final String key = (String) it.next();
			str = StringUtil.replace(str, key, (String) escapes.get(key));
		}
		return str;
	}

	// YYYY-MM-DD HH:MM:SS
	private boolean isTimestamp(String str) {
		// Checks the shape only, not value ranges, so a month field of 99 still passes.
		return (str.length() == 19)
			&& Character.isDigit(str.charAt(0))
			&& Character.isDigit(str.charAt(1))
			&& Character.isDigit(str.charAt(2))
			&& Character.isDigit(str.charAt(3))
			&& (str.charAt(4) == '-')
			&& Character.isDigit(str.charAt(5))
			&& Character.isDigit(str.charAt(6))
			&& (str.charAt(7) == '-')
			&& Character.isDigit(str.charAt(8))
			&& Character.isDigit(str.charAt(9))
			&& (str.charAt(10) == ' ')
			&& Character.isDigit(str.charAt(11))
			&& Character.isDigit(str.charAt(12))
			&& (str.charAt(13) == ':')
			&& Character.isDigit(str.charAt(14))
			&& Character.isDigit(str.charAt(15))
			&& (str.charAt(16) == ':')
			&& Character.isDigit(str.charAt(17))
			&& Character.isDigit(str.charAt(18));
	}

	// Returns the value replacing the given token, or an empty string.

	public String get(String token) {
		// Only the general replacement map is searched, not the keyword map.
		String value =
			(String) replacements.get(token);
		if(value == null) {
			value = "";
		}
		return value;
	}

	// ------------------------------------------------------------------------

	protected void init() {
		// The maps are cleared and reused rather than replaced, so a reload refills the same
		// objects.
		if(replacements == null) {
			replacements = new HashMap();
		}
		else {
			replacements.clear();
		}
		if(keywordReplacements == null) {
			keywordReplacements = new HashMap();
		}
		else {
			keywordReplacements.clear();
		}
		if(escapes == null) {
			escapes = new HashMap();
		}
		else {
			escapes.clear();
		}

		// The escape map is seeded with one default entry, plus one more chosen by which database
		// is configured.
		databaseName = DBProperties.getDatabaseName(decode(""));
		escapes.put("", decode(""));
		if(databaseName.equals(decode(""))) {
			escapes.put(decode(""), decode(""));
		}
		else if(databaseName.equals(decode(""))) {
			escapes.put("", decode(""));
		}

		Properties props = DBProperties.getProperties();

		// The prefix is the database name plus one separator character. For a 5-character name,
		// prefixLength is 6, so substring(6) removes the name and the separator from a key.
		int prefixLength = databaseName.length() + 1;
		boolean adjust = (decode("").equals(databaseName));
		// Every path through the labelled block leaves mixed equal to databaseName, so
		// prefixLength is unchanged. The block's effect is the rewriting of props, done only for
		// one database name together with one charset.
		if(adjust) {
			String mixed;
			adjustProperties: {
				mixed = Env.getCharset();
				if(mixed == null) {
					mixed = databaseName;
					break adjustProperties;
				}
				if(!mixed.equals(decode(""))) {
					mixed = databaseName;
					break adjustProperties;
				}
				Enumeration keys = props.propertyNames();
				String key;
				while(keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					String value = props.getProperty(key);
					// The length guard makes substring(7) valid. A matching value keeps its
					// characters after index 7 in lower case, behind a fixed new prefix.
					if((value.length() > 7) ) {
						String upper = value.toUpperCase();
						if(upper.indexOf(decode("")) == 0) {
							String newValue = decode("");
							newValue += value.substring(7).toLowerCase();
							props.setProperty(key, newValue);
						}
					}
				}
				props.setProperty(decode(""), decode(""));
				props.setProperty(decode(""), decode(""));

				mixed = props.getProperty(decode(""));
				if(mixed == null) {
					props.setProperty(decode(""), decode(""));
				}
				mixed = databaseName;
			}
			prefixLength = mixed.length() + 1;
		}

		Enumeration keys = props.propertyNames();
		String key;
		while(keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			String key1 = key;
			// An index of 0 means the key begins with the database name; an index above 0 means
			// the name appears later in the key.
			int index = key.indexOf(databaseName);
			if(index == 0) {
				key = key.substring(prefixLength);
				if(isKeyword(key)) {
					keywordReplacements.put(key,
						props.getProperty(key1));
				}
				else {
					replacements.put(key,
						props.getProperty(key1));
				}
			}
			else if(index > 0) {
				if(key1.startsWith(decode(""))) {
					// This skips everything up to the end of the embedded name and its separator.
					// With the name at index 7 and 5 characters long, prefixLength is 6 and the
					// substring starts at 13.
					key = key1.substring(
						prefixLength+index);
					escapes.put(key,
						props.getProperty(key1));
				}
			}
		}
		String value = (String) replacements.remove(
			decode(""));
		// The removed entry is only put back, under the key shown below, when its value is empty;
		// a non-empty value is dropped.
		if((value != null) && (value.length() == 0)) {
			replacements.put(decode(""), value);
		}

		// Cascading counts as supported unless a particular replacement key is present.
		cascadeEnabled = !replacements.containsKey(decode(""));

		value = props.getProperty(decode("")
			+'.'+databaseName+decode(""));
		if(value != null) {
			try {
				// A non-numeric value is ignored and leaves fetchRows as it was.
				fetchRows = Integer.parseInt(value);
			}
			catch(NumberFormatException e) {
			}
		}

		upperFunction = props.getProperty(decode("")
			+'.'+databaseName+decode(""));
		if(upperFunction != null) {
			upperFunction = upperFunction.trim();
			// A blank function is stored as null, so upper() returns null rather than an empty
			// string.
			if(upperFunction.length() == 0)
				upperFunction = null;
		}

		// A missing replacement yields null here, and equalsIgnoreCase(null) is false, so topFirst
		// stays off.
		topFirst =
			decode("").equals(databaseName) &&
			decode("").equalsIgnoreCase(
				(String) replacements.get(decode("")));

		// The entry is removed from replacements, so convert never substitutes it as text.
		rowLimitEnabled = (decode("").equalsIgnoreCase(
			(String) replacements.remove(decode(""))));

		value = props.getProperty(databaseName+
			decode(""));
		unicodePrefix = (value == null) ? false :
			value.equalsIgnoreCase(decode(""));

		subQueryFlag = BooleanUtil.getBoolean(props.getProperty(
			decode("")), false);
	}

	// ------------------------------------------------------------------------

	private boolean isKeyword(String key) {
		for(int i = 0; i < keywords.length; i++) {
			if(key.equalsIgnoreCase(keywords[i])) {
				return true;
			}
		}
		return false;
	}

	private String applyRowLimit(String sql) {
		if((sql == null) || !rowLimitEnabled) {
			return sql;
		}
		int pos = 0;
		// Each occurrence of a marker is replaced, and the scan resumes 4 characters after it.
		int start = sql.indexOf(decode(""));
		if(start == -1) {
			return sql;
		}
		final StringBuffer out = new StringBuffer();
		while(start != -1) {
			int delta = topFirst ? -1 :
				sql.indexOf(decode(""), start);
			// When topFirst is off, an occurrence is skipped if a second marker starts less than 6
			// characters after it. Example: a marker at 10 and a second marker at 13 gives 13 - 10
			// = 3, so the occurrence is kept and the search resumes from 13.
			if((delta > 0) && ((delta - start) < 6)) {
				start = sql.indexOf(decode(""), delta);
				continue;
			}
			out.append(sql.substring(pos, start));
			out.append(decode(""));
			pos = start + 4;
			start = sql.indexOf(decode(""), pos);
		}
		out.append(sql.substring(pos));
		return out.toString();
	}

	// ------------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		// Prints every escape pair, then parses a fixed SQL resource through SQLFileParser and
		// prints its raw text.
		DatabaseMap dmap = getMap();
		Iterator itr = dmap.escapes.keySet().iterator();
		String key;
		while(itr.hasNext()) {
			key = (String) itr.next();
			System.out.println(key+""+dmap.escapes.get(key)+decode(""));
		}
		SQLProc sp = SQLFileParser.make(decode(""));
		System.out.println(sp.getRawString());
	}

	// ------------------------------------------------------------------------

	// XORs each character with a repeating five-value key
	private static String decode(String s) {
		char[] ca = s.toCharArray();
		final int length = ca.length;
		boolean flag = length > 1;
		// The flag alternates between a bounds check and one XOR step, so the characters are
		// changed once each, in index order.
		for(int i = 0; ; ) {
			if(flag) {
				if(i < length) {
					flag = false;
					continue;
				}
				else {
					return new String(ca);
				}
			}
			else {
				// Example: index 8 (8 % 5 == 3) is XORed with 66.
				ca[i] ^= ((i % 5) == 0) ? 7 : ((i % 5) == 3) ? 66 : ((i % 5) == 1) ? 83 : ((i % 5) == 2) ? 56 : 94;
				i++;
				flag = true;
			}
		}
	}

}
