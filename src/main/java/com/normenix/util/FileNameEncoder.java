package com.normenix.util;

import java.util.Map;

/**
 * Handle URI encoded file names.
 *
 */
public class FileNameEncoder {
    /** The encoded extension mark. */
    private static final String ENCODED_EXTENSION_MARK = "";

    /** The extra suffix. */
    private static final String EXTRA_SUFFIX = "";

    /**
     * Encode the fileName and return the new name.<p>
     * A known four-character suffix is kept out of the encoding and appended again.
     * @param fileName the name of the file.
     * @param encoding The encoding to use.
     * @return the encoded file name.
     */
    public static String encode(String fileName, String encoding) {
      int pos = 0;
      if (fileName.endsWith(unscramble(""))) {
        pos = fileName.length() - 4;
        fileName = fileName.substring(0, pos);
      }
      String ret = URIParameterEncoder.encode(fileName, encoding);
      if (pos > 0) {
        ret = ret + unscramble("");
      }
      return ret;
    }

    /**
     * Decode the fileName and return the new name.<p>
     * A known nine-character suffix is kept out of the decoding and replaced.
     * @param fileName the name of the file.
     * @param encoding The encoding to use.
     * @return the decoded file name.
     */
    public static String decode(String fileName, String encoding) {
      int pos = 0;
      if (fileName.endsWith(unscramble(""))) {
        pos = fileName.length() - 9;
        fileName = fileName.substring(0, pos);
      }
      String ret = URIParameterEncoder.decode(fileName, encoding);
      if (pos > 0) {
        ret = ret + unscramble("");
      }
      return ret;
    }

    /**
     * Return a unique file name by inserting a counter before the extension.
     * @param fileName the basic file name
     * @param fileNames the map of existing file names
     * @return a unique file name
     */
    public static String getUniqueFileName(String fileName, Map fileNames) {
      if (fileName != null && fileNames != null && fileNames.containsKey(fileName)) {
        StringBuffer buf = new StringBuffer(fileName);
        int pos = fileName.lastIndexOf('.');
        if (pos == -1) {
          pos = fileName.length();
        }
        int counter = 0;
        fileName = buf.insert(pos, ++counter).toString();
        while (fileNames.containsKey(fileName)) {
          // number of digits of the counter currently inserted
          int len = counter < 10 ? 1 : 2;
          if (counter > 99) {
            len++;
          }
          if (counter > 999) {
            len++;
          }
          fileName = buf.delete(pos, pos + len).insert(pos, ++counter).toString();
        }
      }
      return fileName;
    }

    /**
     * Restore an obfuscated string literal.
     * @param s the obfuscated string
     * @return the plain string
     */
    private static String unscramble(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 15;
            break;
          case 1:
            key = 113;
            break;
          case 2:
            key = 94;
            break;
          case 3:
            key = 64;
            break;
          default:
            key = 75;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
    }
  }
