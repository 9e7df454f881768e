package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * This class provides access to system properties of the running environment.
 */
public final class Env {

  /** The Charset. */
  private static String charset = SystemProperties.getProperty(unscramble(""));

  /** The Locale. */
  private static Locale locale = null;

  /** The Java major version. */
  private static int javaMajorVersion = 0;

  /** Determine the locale and the Java major version from the system properties. */
  static {
    String lang = SystemProperties.getProperty(unscramble(""));
    String country = SystemProperties.getProperty(unscramble(""));
    if (lang != null && lang.length() != 2) {
      lang = null;
    }
    if (country != null && country.length() != 2) {
      country = null;
    }
    if (lang == null) {
      locale = Locale.getDefault();
    } else if (country != null) {
      locale = new Locale(lang, country);
    } else {
      locale = new Locale(lang);
    }
    String javaVersion = System.getProperty(unscramble(""));
    if (javaVersion == null) {
      javaVersion = System.getProperty(unscramble(""));
    }
    if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 50;
    } else if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 51;
    } else if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 49;
    } else if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 48;
    } else if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 47;
    } else if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 46;
    } else if (javaVersion != null && javaVersion.startsWith(unscramble(""))) {
      javaMajorVersion = 45;
    }
  }

  /**
   * Get the Locale given by the system properties, or the default Locale.
   *
   * @return the Locale
   */
  public static Locale getLocale() {
    return locale;
  }

  /**
   * Get the JVM name and version.
   *
   * @return the JVM name and version
   */
  public static String getJVM() {
    return System.getProperty(unscramble(""))
        + ' '
        + System.getProperty(unscramble(""))
        + ' '
        + System.getProperty(unscramble(""))
        + ' '
        + '('
        + System.getProperty(unscramble(""))
        + ')';
  }

  /**
   * Get the OS name and version.
   *
   * @return the OS name and version
   */
  public static String getOS() {
    return System.getProperty(unscramble(""))
        + ' '
        + System.getProperty(unscramble(""))
        + ' '
        + System.getProperty(unscramble(""));
  }

  /**
   * Get the Java major version number.
   *
   * @return the major version number
   */
  public static int getJavaMajorVersion() {
    return javaMajorVersion;
  }

  /**
   * Get the default file encoding.
   *
   * @return the default file encoding
   */
  public static String getDefaultEncoding() {
    String enc = System.getProperty(unscramble(""));
    if (enc == null) {
      try {
        enc = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
      } catch (Exception e) {
        enc = null;
      }
    }
    return enc;
  }

  /**
   * Get the default Charset.
   *
   * @return the default Charset
   */
  public static String getCharset() {
    return charset;
  }

  /**
   * Get the library path.
   *
   * @return the library path
   */
  public static String getLibraryPath() {
    return System.getProperty(unscramble(""));
  }

  /**
   * Test drive.
   *
   * @param args command line arguments (ignored)
   */
  public static void main(String[] args) {
    System.out.println(getJVM());
    System.out.println(getOS());
    System.out.println(unscramble("") + Locale.getDefault());
    if (getLocale() != Locale.getDefault()) {
      System.out.println(getLocale() + unscramble(""));
    }
    System.out.println(unscramble("") + getCharset());
    System.out.println(unscramble("") + getDefaultEncoding());
    System.out.println(unscramble("") + getLibraryPath());
  }

  /**
   * Restore an obfuscated string literal.
   *
   * @param s the obfuscated string
   * @return the plain string
   */
  private static String unscramble(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 90;
          break;
        default:
          key = 34;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
