/*
 * Loads SQL text from named resources, turns each into a SQLProcImpl and caches it by name, so
 * later calls to make with the same name return the same object. make routes every lookup through
 * the single instance's cache, and load reads a file only on a cache miss. readFile first asks the
 * class loader for a database-specific resource built from the name and DatabaseMap's current
 * database, then for the generic name, and, when DatabaseEntity.mode is 0, for either file in a
 * directory named by a system property. It then drops lines that start with certain markers and
 * returns the rest trimmed.
 */
package com.normenix.persistence;

import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class SQLFileParser {

  private static final String EMPTY = "";

  private static final SQLFileParser INSTANCE = new SQLFileParser();

  /**
   * Cache from resource name to its SQLProcImpl; nothing is ever removed from it, and only the
   * synchronized make reaches it.
   */
  private HashMap procs = new HashMap();

  private SQLFileParser() {
  }

  /**
   * Because one SQLProcImpl is kept per name, every caller asking for the same name shares one
   * object and therefore one set of parameter slots.
   */
  public synchronized static SQLProc make(String name) throws DBException {
    return INSTANCE.load(name);
  }

  private SQLProc load(String name) throws DBException {
    SQLProc proc = (SQLProc)procs.get(name);
    if (proc != null)
      return proc;
    try {
      String content = readFile(name);
      SQLProcImpl procImpl = new SQLProcImpl(content);
      // Only files that were read successfully are cached, so a failed read is tried again on the
      // next call.
      procs.put(name, procImpl);
      return procImpl;
    }
    catch (IOException e) {
      // The IOException is kept as the cause, so the underlying reason for the failed read is
      // preserved.
      throw new DBException(new StringBuffer().append(decodeString("")).append(name).toString(), e);
    }
  }

  private String readFile(String name) throws IOException {
    int mode = DatabaseEntity.mode;
    String result = null;
    InputStream in = null;
    BufferedReader reader = null;
    String separator = System.getProperty(decodeString(""));
    StringBuffer sBuffer = new StringBuffer(decodeString(""));
    sBuffer.append(name);
    // baseLength marks where the name ends, so the database-specific tail can be cut off for the
    // generic lookup.
    int baseLength = sBuffer.length();
    sBuffer.append('_');
    DatabaseMap databaseMap = DatabaseMap.getMap();
    String database = databaseMap.database();
    sBuffer.append(database);
    sBuffer.append(decodeString(""));
    String fileName = sBuffer.toString();
    String fallbackName = null;
    ClassLoader classLoader = ClassLoaderUtil.getClassLoader();
    in = classLoader.getResourceAsStream(fileName);
    if (in == null) {
      // drop the database part of the name, keeping the last four characters
      sBuffer.delete(baseLength, fileName.length() - 4);
      fallbackName = sBuffer.toString();
      in = classLoader.getResourceAsStream(fallbackName);
    }
    if (mode == 0) {
      if (in == null) {
        // not on the class path, try the configured directory
        String dirName = SystemProperties.getProperty(decodeString(""));
        File dir = null;
        // The directory is used only if it exists; a missing specific file there raises an
        // IOException, which leads to the generic name, and if that also fails in stays null.
        if (dirName != null && (dir = new File(dirName)).exists()) {
          try {
            in = new FileInputStream(new File(dir, fileName));
          }
          catch (IOException e) {
            try {
              in = new FileInputStream(new File(dir, fallbackName));
            }
            catch (IOException e2) {}
          }
        }
      }
    }
    // The message names the database-specific file even when the generic name was also tried.
    if (in == null)
      throw new IOException(new StringBuffer().append(decodeString("")).append(fileName).toString());
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      StringBuffer content = new StringBuffer();
      String line;
      // A line is skipped when its trimmed form starts with '#', '!' or a third marker; kept lines
      // are appended untrimmed, each followed by the separator from the system property, and the
      // final trim removes the last separator and any surrounding blanks.
      while ((line = reader.readLine()) != null) {
        String trimmed = line.trim();
        if (mode == 0) {
          if (trimmed.indexOf('#') != 0)
            if (mode == 0) {
              if (trimmed.indexOf('!') != 0)
                if (mode == 0) {
                  if (trimmed.indexOf(decodeString("")) != 0) {
                    content.append(line);
                    content.append(separator);
                  }
                }
            }
        }
      }
      result = content.toString().trim();
    }
    finally {
      // Closing the reader also closes the underlying stream.
      if (mode == 0) {
       if (reader != null) {
        reader.close();
      }

     }
     else {
      reader.close();
     }
    }
      return result;
    }

  private static String decodeString(String encoded) {
    char[] cArray = encoded.toCharArray();
    int length = cArray.length;
    // each character is XOR-ed with a key that repeats every five positions
    for (int idx = 0; idx < length; idx++) {
        cArray[idx] = (char) (cArray[idx] ^ ((idx % 5 == 0) ? 103 :
                                            ((idx % 5 == 1) ? 81 :
                                            ((idx % 5 == 2) ? 97 :
                                            ((idx % 5 == 3) ? 105 : 9)))));
    }
    return new String(cArray);
  }
}
