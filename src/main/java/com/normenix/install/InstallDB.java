/*
 * Holds database connection settings for each supported system during installation, lets a caller
 * edit them, and turns them into a working configuration. The constructor reads a list of system
 * pairs, a properties file and the raw lines of a text file, then splits each system's stored
 * connection URL into database, host, port and suffix parts. `setSystem` selects one system's
 * settings array, the setters edit it, and `buildUrl` joins the parts back into a URL. `save`
 * tests the connection before rewriting the matching file lines. When a driver path is given,
 * `setDriverJar` must run before `save`, and the test in `save` must succeed before `createTable`,
 * because that test loads the helper class `createTable` calls.
 */
package com.normenix.install;

import com.normenix.persistence.TableManager;
import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class InstallDB extends Init {
	/**
	 * Comes from `makePair` in `loadSettings`; each entry's `name` is the system id used as the
	 * key in `settingsBySystem`.
	 */
	private Pair[] systemPairs;
	private String system;
	/**
	 * Maps a system id to its 8-slot array: 0 driver, 1 database, 2 host, 3 username, 4 password,
	 * 5 port, 6 URL suffix, 7 a marker whose presence means the database slot holds the whole URL.
	 */
	private Map settingsBySystem;
	/**
	 * Assigned only by `setSystem`, so `setSystem` must run before any per-system getter or
	 * setter, or they throw a NullPointerException.
	 */
	private String[] currentSettings;
	private String driverPath;
	private String firstSqlJarPath;
	private String secondSqlJarPath;
	private String thirdSqlJarPath;
	private String driverClassPath;
	private String adminPassword;
	private String adminEmail;
	/**
	 * Lines of the settings file read once by `loadSettings`; `save` edits this array in place and
	 * writes all of it back.
	 */
	private String[] fileLines;
	/**
	 * Set only by the external-class-path branch of `testConnection`, and read by `createTable` to
	 * run the same helper class.
	 */
	private Class driverClass;
	private boolean initialized2 = false;
	/**
	 * Static, so it is shared by all instances: after one full copy no later instance copies the
	 * driver again in this JVM.
	 */
	private static boolean driverCopied = false;

	public InstallDB() throws Exception {
		if (!initialized2) {
			loadSettings();
			initialized2 = true;
		}
	}

	public Pair[] getList() {
		return systemPairs;
	}

	/**
	 * Linear search by name; returns 0 when nothing matches, including when `system` is null,
	 * since `equals(null)` is false.
	 */
	public int selectedIndex() {
		int x = 0;
		for (int i = 0; i < systemPairs.length; i++)
			if (systemPairs[i].name.equals(system)) {
				x = i;
				break;
			}
		return x;
	}

	public String getSystem() {
		return system;
	}

	/**
	 * An unknown id gets a fresh empty array that is stored in the map, so values set on it
	 * survive switching to another system and back.
	 */
	public void setSystem(String x) {
		system = x;
		currentSettings = (String[])settingsBySystem.get(x);
		if (currentSettings == null) {
			currentSettings = new String[8];
			settingsBySystem.put(x, currentSettings);
		}
	}

	public String getDriver() {
		return currentSettings[0];
	}

	private String getUrlSuffix() {
		return currentSettings[6];
	}

	/**
	 * Joins the settings parts back into a URL, choosing the layout by system and, for one system,
	 * by driver prefix; an other-driver entry returns the stored full URL with no suffix appended.
	 */
	private String buildUrl() {
		if (isOtherDriver())
			return getDatabase();
		String driver = getDriver();
		StringBuffer buffer = new StringBuffer();
		if (isAccess())
			buffer.append(decode("")).append(getDatabase());
		else if (isMysql())
			buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append('/').append(getDatabase());
		else if (isMssql()) {
			if (driver.startsWith(decode("")))
				buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append(decode("")).append(getDatabase());
			else if (driver.startsWith(decode("")))
				buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append(decode("")).append(getDatabase());
			else if (driver.startsWith(decode("")))
				buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append(decode("")).append(getDatabase());
			else if (driver.endsWith(decode("")))
				buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append('/').append(getDatabase());
		} else if (isOracle()) {
			// A database value starting with '@' is taken as an address that already holds the
			// host part, so host and port are skipped; otherwise '@host:port' is written, followed
			// by '/' or ':' depending on the host's prefix.
			buffer.append(decode(""));
			boolean bl = getDatabase()!=null && getDatabase().length()>0 &&
					getDatabase().charAt(0)=='@';
			if (!bl) {
				buffer.append('@').append(getHost()).append(':').append(getPort());
				if (getHost().startsWith(decode("")))
					buffer.append('/');
				else
					buffer.append(':');
			}
			buffer.append(getDatabase());
		} else if (!decode("").equals(system) && !decode("").equals(system)) {
			if (decode("").equals(system))
				buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append('/').append(getDatabase());
			else if (decode("").equals(system))
				buffer.append(decode("")).append(getHost()).append(':').append(getPort()).append('/').append(getDatabase());
			else if (decode("").equals(system))
				buffer.append(decode("")).append(getDatabase());
		} else {
			// The two systems excluded on the line above land here: the system id is placed inside
			// the URL, and a non-empty host is written followed by '/'.
			buffer.append(decode("")).append(system).append(decode(""));
			if (getHost() != null && getHost().length() > 0)
				buffer.append(getHost()).append('/');
			buffer.append(getDatabase());
		}
		// Appending the suffix that `loadSettings` split off lets query or option text from the
		// original URL survive a load and save round trip unchanged.
		String suffix = getUrlSuffix();
		if (suffix != null)
			buffer.append(suffix);
		return buffer.toString();
	}

	public String getDriverPath() {
		return driverPath;
	}

	/**
	 * A null argument is ignored and the previous path kept; other values are trimmed.
	 */
	public void setDriverPath(String x) {
		if (x != null)
			driverPath = x.trim();
	}

	public String getHost() {
		return currentSettings[2];
	}

	public void setHost(String x) {
		currentSettings[2] = x;
	}

	public String getPort() {
		return currentSettings[5];
	}

	public void setPort(String x) {
		currentSettings[5] = x;
	}

	public String getUsername() {
		return currentSettings[3];
	}

	public void setUsername(String x) {
		currentSettings[3] = x;
	}

	public String getDatabase() {
		return currentSettings[1];
	}

	public void setDatabase(String x) {
		currentSettings[1] = x;
	}

	public String getPassword() {
		return currentSettings[4];
	}

	public void setPassword(String x) {
		currentSettings[4] = x;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String x) {
		adminPassword = x;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public void setAdminEmail(String x) {
		adminEmail = x;
	}

	/**
	 * The test runs first, so a failed connection throws before any line is changed or the file is
	 * written.
	 */
	public void save() throws Exception {
		testConnection();
		String system_set = decode("");
		String db_url = new StringBuffer().append(decode("")).append(system).
				append(decode("")).toString();
		String db_user = new StringBuffer().append(decode("")).append(system).
				append(decode("")).toString();
		String db_password = new StringBuffer().append(decode("")).
				append(system).append(decode("")).toString();
		// Only the first line whose trimmed text starts with the system key is replaced, recording
		// the chosen system.
		for (int i = 0; i < fileLines.length; i++)
			if (fileLines[i].trim().indexOf(system_set) == 0) {
				fileLines[i] = new StringBuffer().append(system_set).append(system).
						toString();
				break;
			}
		// Lines are matched by prefix of their trimmed text; keys missing from the file are not
		// added, and the rest of the lines are kept as read.
		for (int i = 0; i < fileLines.length; i++) {
			String line = fileLines[i].trim();
			if (line.indexOf(db_url) == 0)
				fileLines[i] = new StringBuffer().append(db_url).append('=').
						append(buildUrl()).toString();
			else if (line.indexOf(db_user) == 0)
				fileLines[i] = new StringBuffer().append(db_user).append('=').
						append(getUsername()).toString();
			else if (line.indexOf(db_password) == 0) {
				// The file receives the SecureData-encrypted password, while the settings array
				// keeps the value as entered.
				fileLines[i] = new StringBuffer().append(db_password).append('=').
					append(new SecureData(getPassword()).getEncrypted()).
						toString();
			}
		}
		// Writes the whole line array back to a file under `parentDir` using the same `encoding`
		// it was read with.
		FileUtil.
				copyTextArrayToFile(fileLines, new StringBuffer().append(parentDir).
									append(decode("")).
									toString(),
									encoding);
	}

	// Splits each system's configured JDBC URL into database, host, port and suffix.
	private void loadSettings() throws Exception {
		// Slot 7 gets a value only in the final else branch below, so `isOtherDriver` is true only
		// for systems no branch recognises.
		systemPairs = makePair(decode(""));
		fileLines = FileUtil.
				copyFileToTextArray(new StringBuffer().append(parentDir).
									append(decode("")).toString(),encoding);
		Properties initProps = PropertyLoader.
				getProperties(decode(""));
		system = (String) initProps.get(decode(""));
		settingsBySystem = new HashMap();

		int length = systemPairs.length;
		for (int i = 0; i < length; i++) {
			String system_id = systemPairs[i].name;
			String dbDriver = initProps.getProperty(new StringBuffer().
					append(decode("")).
					append(system_id).
					append(decode("")).toString());
			String dbUrl = initProps.getProperty(new StringBuffer().
					append(decode("")).
					append(system_id).
					append(decode("")).toString());
			String dbUser = initProps.getProperty(new StringBuffer().
					append(decode("")).
					append(system_id).
					append(decode("")).toString());
			String dbPassword = initProps.
					getProperty(new StringBuffer().
								append(decode("")).
								append(system_id).
								append(decode("")).toString());
			String dbName = null;
			String dbHost = null;
			String dbPort = null;
			String urlSuffix = null;
			String other = null;
			// Database is the text after the last ':', and any text from the first ',' onward
			// becomes the suffix, comma included; host and port stay null.
			if (decode("").equals(system_id) ||
			    decode("").equals(system_id)) {
				if (dbUrl != null) {
					int end = dbUrl.lastIndexOf(':');
					if (end > 0) {
						dbName = dbUrl.substring(end + 1);
						int start = dbName.indexOf(',');
						if (start != -1) {
							urlSuffix = dbName.substring(start);
							dbName = dbName.substring(0, start);
						}
					}
				}
			} else if (decode("").equals(system_id) ||
			    decode("").equals(system_id)) {
				// For example, a host part "h:3306" between the marker and the last '/' gives host
				// "h" and port "3306"; with no ':' the whole part is the host and the port gets a
				// fixed default.
				if (dbUrl != null) {
					int end = dbUrl.lastIndexOf('/');
					if (end > 0) {
						dbName = dbUrl.substring(end + 1);
						int ii = dbName.indexOf('?');
						if (ii != -1) {
							urlSuffix = dbName.substring(ii);
							dbName = dbName.substring(0, ii);
						}
						String temp = dbUrl.substring(dbUrl.
								lastIndexOf(decode("")) +
								2, end);
						ii = temp.indexOf(':');
						if (ii > 0) {
							dbHost = temp.substring(0, ii);
							dbPort = temp.substring(ii + 1);
						} else {
							dbHost = temp;
							dbPort = decode("");
						}
					}
				}
			} else if (decode("").equals(system_id) && dbDriver != null) {
				// For this driver the options follow the first ';': a token whose lowercase form
				// contains the marker supplies the database after its '=', and the other tokens
				// are rejoined with leading ';' as the suffix.
				if (dbDriver.startsWith(decode(""))) {
					if (dbUrl != null) {
						int idx = dbUrl.indexOf(';');
						if (idx > 0) {
							StringTokenizer st = new StringTokenizer(dbUrl.
									substring(idx + 1),
									"");
							StringBuffer sb = new StringBuffer();
							while (st.hasMoreTokens()) {
								String tok = st.nextToken();
								String ltok = tok.toLowerCase();
								if (ltok.indexOf(decode("")) ==
								    -1)
									sb.append(';').append(tok);
								else
									dbName = tok.substring(tok.
											indexOf('=') +
											1);
							}
							if (sb.length() > 0)
								urlSuffix = sb.toString();
							// Host and port are read from the text between the marker (plus two)
							// and the first ';'.
							String temp = dbUrl.substring(dbUrl.
									lastIndexOf(decode("")) +
									2, idx);
							int ii = temp.indexOf(':');
							if (ii > 0) {
								dbHost = temp.substring(0, ii);
								dbPort = temp.substring(ii + 1);
							} else {
								dbHost = temp;
								dbPort = decode("");
							}
						}
					}
				} else if (dbDriver.startsWith(decode(""))) {
					// Query-style URL: the database comes from a token after '?', the other tokens
					// are rejoined with '&' as the suffix, and the host part ends at the '?'.
					int iq = dbUrl.indexOf('?');
					int istart = dbUrl.lastIndexOf(decode("")) +
							8;
					if (dbUrl != null && iq > 0 && iq > istart) {
						StringTokenizer st = new StringTokenizer(dbUrl.
								substring(iq + 1),
								"");
						StringBuffer sb = new StringBuffer();
						while (st.hasMoreTokens()) {
							String tok = st.nextToken();
							String ltok = tok.toLowerCase();
							if (ltok.indexOf(decode("")) ==
							    -1)
								sb.append('&').append(tok);
							else
								dbName = tok.substring(tok.indexOf('=') +
										1);
						}
						if (sb.length() > 0)
							urlSuffix = sb.toString();
						String temp = dbUrl.substring(istart, iq);
						int ii = temp.indexOf(':');
						if (ii > 0) {
							dbHost = temp.substring(0, ii);
							dbPort = temp.substring(ii + 1);
						} else {
							dbHost = temp;
							dbPort = decode("");
						}
					}
				} else if (!dbDriver.endsWith(decode("")))
					;
				else {
					// Path-style URL: the database follows the last '/' and runs up to the first
					// ';', which starts the suffix when present.
					int end = dbUrl.lastIndexOf('/');
					int start = dbUrl.
							lastIndexOf(decode("")) +
							2;
					int idx2 = dbUrl.indexOf(';');
					if (dbUrl != null && start > 0 && end > start) {
						if (idx2 == -1)
							dbName = dbUrl.substring(end + 1);
						else {
							urlSuffix = dbUrl.substring(idx2);
							dbName = dbUrl.substring(end + 1, idx2);
						}
						String temp = dbUrl.substring(start, end);
						int ii = temp.indexOf(':');
						if (ii > 0) {
							dbHost = temp.substring(0, ii);
							dbPort = temp.substring(ii + 1);
						} else {
							dbHost = temp;
							dbPort = decode("");
						}
					}
				}
			} else if (decode("").equals(system_id) && dbDriver != null &&
					dbDriver.startsWith(decode(""))) {
				// Database follows the last '/', or the last ':' if there is no usable '/'; for
				// example "...@h:1521:ORCL" gives database "ORCL", host "h", port "1521".
				if (dbUrl != null) {
					int end = dbUrl.lastIndexOf('/');
					if (end <= 0)
						end = dbUrl.lastIndexOf(':');
					if (end > 0) {
						dbName = dbUrl.substring(end + 1);
						int at = dbUrl.lastIndexOf('@');
						if (at < end) {
							String temp = dbUrl.substring(at + 1, end);
							int ii = temp.indexOf(':');
							if (ii > 0) {
								dbHost = temp.substring(0, ii);
								dbPort = temp.substring(ii + 1);
							} else {
								dbHost = temp;
								dbPort = decode("");
							}
						}
					}
				}
			} else if (decode("").equals(system_id) ||
			    decode("").equals(system_id)) {
				// Unlike the branches above, a host without ':' leaves the port null here, and a
				// host part starting with ':' leaves both host and port null.
				if (dbUrl != null) {
					int end = dbUrl.lastIndexOf('/');
					if (end > 0) {
						int idx = dbUrl.indexOf(';');
						if (idx == -1)
							dbName = dbUrl.substring(end + 1);
						else {
							urlSuffix = dbUrl.substring(idx);
							dbName = dbUrl.substring(end + 1, idx);
						}
						int start = dbUrl.lastIndexOf(decode(""));
						String temp = null;
						if (end > start + 2)
							temp = dbUrl.substring(start + 2, end);
						if (temp != null) {
							int ii = temp.indexOf(':');
							if (ii > 0) {
								dbHost = temp.substring(0, ii);
								dbPort = temp.substring(ii + 1);
							} else if (ii == -1)
								dbHost = temp;
						}
					}
				}
			} else if (decode("").equals(system_id) && dbDriver != null &&
					dbDriver.startsWith(decode(""))) {
				if (dbUrl != null) {
					int end = dbUrl.lastIndexOf('/');
					if (end > 0) {
						dbName = dbUrl.substring(end + 1);
						String temp = dbUrl.substring(dbUrl.lastIndexOf(decode(
								"")) + 4, end);
						int ii = temp.indexOf(':');
						if (ii > 0) {
							dbHost = temp.substring(0, ii);
							dbPort = temp.substring(ii + 1);
						} else {
							dbHost = temp;
							dbPort = decode("");
						}
					}
				}
			} else {
				// Marks the entry as an other driver; `buildUrl` then returns `dbName`, which
				// holds the complete stored URL.
				other = decode("");
				dbName = dbUrl;
			}
			String[] settings = new String[8];
			settings[0] = dbDriver;
			settings[1] = dbName;
			settings[2] = dbHost;
			settings[3] = dbUser;
			settings[4] = dbPassword;
			settings[5] = dbPort;
			settings[6] = urlSuffix;
			settings[7] = other;
			settingsBySystem.put(system_id, settings);
		}
	}
	
	/**
	 * Systems for which this returns true are skipped by `copyDriver`.
	 */
	public boolean hasDriver(){
		return isAccess() || isMysql();
	}

	public boolean isAccess() {
		return decode("").equals(system);
	}

	public boolean isMysql() {
		return decode("").equals(system);
	}

	public boolean isMssql() {
		return decode("").equals(system);
	}

	public boolean isPointBase() {
		return !isOtherDriver() && decode("").equals(system);
	}

	/**
	 * Reads the current driver, so it throws if slot 0 is null for an SQL Server selection without
	 * an other-driver marker.
	 */
	public boolean isSQL2000() {
		return !isOtherDriver() && isMssql() &&
				getDriver().startsWith(decode(""));
	}

	public boolean isOracle() {
		return decode("").equals(system);
	}

	/**
	 * Arrays made by `setSystem` for unknown ids have slot 7 null, so they never count as other
	 * drivers.
	 */
	public boolean isOtherDriver() {
		return currentSettings[7] != null;
	}

	/**
	 * `driverPath` must be set first: `new File(null)` throws NullPointerException.
	 */
	public void setDriverJar() throws Exception {
		File f = new File(driverPath);
		if (!f.exists()) {
			String msg = decode("");
			throw new Exception(msg);
		}
		if (!isSQL2000() && f.isDirectory()) {
			String msg = decode("");
			throw new Exception(msg);
		}
		// SQL2000 expects a directory holding three named jars, which are joined with
		// `systemProperty2` into one class path; every other system expects a single file, used as
		// the class path directly.
		if (isSQL2000()) {
			if (f.isFile()) {
				String msg = decode("");
				throw new Exception(msg);
			}
			File jf1 = null;
			File jf2 = null;
			File jf3 = null;
			if ((jf1 = new File(driverPath, decode(""))).exists() &&
					(jf2 = new File(driverPath, decode("")))
					.exists() &&
					(jf3 = new File(driverPath, decode("")))
					.exists()) {
				firstSqlJarPath = jf1.getPath();
				secondSqlJarPath = jf2.getPath();
				thirdSqlJarPath = jf3.getPath();
				driverClassPath = new StringBuffer().
						append(firstSqlJarPath).
						append(systemProperty2).append(secondSqlJarPath).
						append(systemProperty2).
						append(thirdSqlJarPath).toString();
			} else {
				String msg = decode("");
				throw new Exception(msg);
			}
		} else
			driverClassPath = driverPath;
	}

	/**
	 * Copies the jars found by `setDriverJar` into a directory under `home`, so it must run after
	 * that method.
	 */
	public void copyDriver() throws Exception {
		if (!hasDriver() && !driverCopied) {
			String driver = new StringBuffer(home).append(systemProperty1).append(
					decode("")).toString();
			if (isSQL2000()) {
				FileUtil.cp(firstSqlJarPath, driver);
				FileUtil.cp(secondSqlJarPath, driver);
				FileUtil.cp(thirdSqlJarPath, driver);
			} else
				FileUtil.cp(driverPath, driver);
			// The flag is set only after every copy succeeds, so a failed copy leaves it false and
			// a later call copies everything again.
			driverCopied = true;
		}
	}

	/**
	 * An error reported by SecureData becomes the failure message, and nothing is connected.
	 */
	private void testConnection() throws Exception {
		String msg = null;
		String password = getPassword();
		SecureData p = new SecureData(password);
		if (p.isEncrypted()) {
			password = p.getDecrypted(decode(""));
		}
		if (p.getError() != null)
			msg = new StringBuffer().append(decode("")).
				append(password).append(decode("")).
					append(p.getError().getMessage()).
						toString();
		else {
			// With no external class path, the in-process `TableManager` runs the test.
			if (driverClassPath == null || driverClassPath.length() == 0) {
				TableManager tm = new TableManager();
				msg = tm.test(getDriver(), buildUrl(), getUsername(), password);
			} else {
				StringTokenizer st = new StringTokenizer(driverClassPath, systemProperty2);
				ArrayList array = new ArrayList(st.countTokens());
				int loc = 0;
				while (st.hasMoreTokens()) {
					array.add(st.nextToken());
					loc++;
				}
				// Room for the driver entries plus three fixed install locations appended after
				// them.
				URL[] urls = new URL[loc+3];
				for (int i = 0; i < loc; i++)
					urls[i] = FileUtil.toURL(new File((String)array.get(i)));
				StringBuffer buf = new StringBuffer(home)
					.append(systemProperty1).append(decode(""))
					.append(systemProperty1).append(decode(""));
				int len = buf.length();
				String jarPath = buf.toString();
				buf.delete(len-11, len);
				String libPath = buf.append(decode("")).toString();
				urls[loc] = FileUtil.toURL(new File(jarPath));
				urls[loc+1] = FileUtil.toURL(new File(libPath));
				urls[loc+2] = FileUtil.toURL(new File(parentDir));
				// The new loader's parent is the parent of the context loader, so classes on the
				// context loader's own path are not delegated to, and the helper class loads
				// together with the driver jars from these URLs.
				ClassLoader parent =
					Thread.currentThread().getContextClassLoader().getParent();
				URLClassLoader loader = new URLClassLoader(urls, parent);
				driverClass = loader.loadClass(decode(""));
				// The first element assigns `cachedClass` and the next three reuse it, so all four
				// parameter types are the same class.
				Class[] classes = {
					cachedClass==null?(cachedClass=classForName(decode("")
									)):cachedClass,
					cachedClass==null?(cachedClass=classForName(decode("")
									)):cachedClass,
					cachedClass==null?(cachedClass=classForName(decode("")
									)):cachedClass,
					cachedClass==null?(cachedClass=classForName(decode("")
									)):cachedClass};
				Object[] params = {getDriver(), buildUrl(), getUsername(), password};
				// The helper's test method reports success with null and failure with a message
				// string, matching the in-process `TableManager` path.
				Method m = driverClass.getMethod(decode(""), classes);
				// Needs a public no-argument constructor; the instance is separate from the one
				// `createTable` makes later.
				Object instance = driverClass.newInstance();
				msg = (String)m.invoke(instance, params);
			}
		}
		if (msg != null)
			throw new Exception(msg);
	}

	/**
	 * A null or blank admin password is rejected before any table work.
	 */
	public void createTable() throws Exception {
		if (adminPassword == null || adminPassword.trim().length() == 0) {
			String msg = decode("");
			throw new Exception(msg);
		}
		String msg = null;
		// The admin account is created only if table creation returned no message.
		if (driverClassPath == null || driverClassPath.length() == 0) {
			TableManager tm = new TableManager();
			msg = tm.createTables();
			if (msg == null)
				msg = tm.createAdmin(adminPassword, adminEmail);
		} else if (driverClass != null) {
			Object instance = driverClass.newInstance();
			Method m = driverClass.getMethod(decode(""), (Class[]) null);
			msg = (String)m.invoke(instance, (Object[]) null);
			if (msg == null) {
				Class[] carr = {
					cachedClass==null?(cachedClass=classForName(decode(""
					))):cachedClass,
					cachedClass==null?(cachedClass=classForName(decode(""
					))):cachedClass};
				m = driverClass.getMethod(decode(""), carr);
				msg = (String)m.invoke(instance, new Object[]{adminPassword, adminEmail});
			}
		} else if (driverClass == null)
			msg = decode("");
		if (msg != null)
			throw new Exception(msg);
	}

	/**
	 * Shared by every call site, so once any lookup has assigned it, each later
	 * `cachedClass==null` check skips `classForName`.
	 */
	static Class cachedClass;

	/**
	 * Turns the checked exception into an unchecked NoClassDefFoundError with the original
	 * exception as its cause.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError())
					.initCause(classnotfoundexception);
		}
	}

/**
 * Decodes an obfuscated string literal by XOR-ing each character with a
 * repeating five-value key.
 */
private static String decode(String codedStr){
	char[] b = codedStr.toCharArray();
	int lenB = b.length;
	int i = 0;
	do {
		int tmp;
		switch(i%5){
			case 0 :tmp=107;break;
			case 1 :tmp=31;break;
			case 2 :tmp=52;break;
			case 3 :tmp=123;break;
			default:tmp=35;break;
		}
		// XOR with the same key restores the input, so applying the method twice to a string
		// returns the original text.
		b[i]=(char)(b[i]^tmp);
		i++;
	} while (i < lenB);
	return new String(b);
}
}
