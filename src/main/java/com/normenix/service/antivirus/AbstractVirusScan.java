package com.normenix.service.antivirus;

import com.normenix.util.FileUtil;
import com.normenix.util.IdGenerator;
import com.normenix.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base implementation class also provides a more comfortable method for scanning
 * byte array. Critical resource management for scanning byte arrays is handled
 * in the base implementation. Classes extending <code>AbstractVirusScan</code>
 * are responsible for implementing the scan(String) function and calling
 * the disableScan() method when no valid scanner is available.
 */
public abstract class AbstractVirusScan implements VirusScan {

  private static String logDir = null;
  private static boolean scanDisabled = false;

  /**
   * Set of file extensions that should not be allowed.
   * For example, if any of the file extensions in this set is detected in
   * the file name, the scan operation must fail with a VirusScanException.
   */
  private static Set invalidExtensions = null;

  static {
    try {
      logDir = Log.getLogDir();
    } catch (Throwable t) {
      // fall back to a directory taken from the system properties
      logDir = System.getProperty(decode(""));
    }
  }

  public void scan(byte[] content, String filename)
      throws VirusScanException {

    // file extensions check
    checkExtension(filename);

    // do virus scan check
    // validate arguments
    if (AbstractVirusScan.scanDisabled) {
      return;
    }
    if (content == null || content.length == 0) {
      return;
    }

    // write the passed content to a file on the disk
    File tmp = null;
    try {
      // get the file extension
      int index = filename == null ? -1 : filename.lastIndexOf('.');
      String ext = index == -1 ? decode("") : filename.substring(index);

      // create temporary file to save the content to
      tmp = new File(logDir,
          IdGenerator.getIdAsStringBuffer(ext.length()).append(ext).toString());
      FileUtil.copyToFile(content, tmp, true);

      scan(tmp.getAbsolutePath());
    } catch (IOException ex) {
      Log.error(ex);
      throw new VirusScanException(ex.toString());
    } finally {
      // delete temporary file
      try {
        if (tmp != null && tmp.exists()) {
          tmp.delete();
        }
      } catch (Throwable ex) {
        Log.error(ex);
      }
    }
  }

  /**
   * Method for disabling the Virus scan implementation within the scope of this
   * <code>Abstract</code> class.
   */
  protected static void disableScan() {
    AbstractVirusScan.scanDisabled = true;
  }

  /**
   * Sets the list of file extensions to be blocked
   * @param extensions extensions to be blocked
   */
  protected static void setInvalidFileExtensions(String extensions) {
    if (extensions == null) return;

    StringTokenizer token = new StringTokenizer(extensions, decode(""));
    while (token.hasMoreTokens()) {
      if (invalidExtensions == null) {
        invalidExtensions = new HashSet(token.countTokens());
      }
      String ext = token.nextToken();

      AbstractVirusScan.invalidExtensions.add(ext.toLowerCase());
    }
  }

  /**
   * Validates the file extension against the list of invalid extensions
   * @param filename file name to validate
   */
  private void checkExtension(String filename) throws VirusScanException {
    if (invalidExtensions == null || filename == null) return;

    int index = filename.lastIndexOf('.');
    if (index != -1 && index++ < filename.length()) {
      String fileExtension = filename.substring(index).toLowerCase();

      if (invalidExtensions.contains(fileExtension)) {
        throw new VirusScanException(decode("") + fileExtension);
      }
    }
  }

  public abstract void scan(String filename) throws VirusScanException;

  /**
   * Reverses the XOR encoding of a string literal.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 61;
          break;
        case 1:
          key = 66;
          break;
        case 2:
          key = 47;
          break;
        case 3:
          key = 69;
          break;
        default:
          key = 123;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
