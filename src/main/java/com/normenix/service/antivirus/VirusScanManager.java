package com.normenix.service.antivirus;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

public class VirusScanManager {

  private static VirusScan scanner = null;

  static {
    try {
      String scname = SystemProperties.getProperty(decode(""));
      if (scname != null) {
        scanner = (VirusScan) Class.forName(scname).newInstance();
        // log the name of virus scan used
        Log.info(decode("") + scanner.getClass().getName());
      }
      scname = SystemProperties.getProperty(decode(""));
      if (scname != null && scname.length() > 0) {
        // disable certain file extensions
        AbstractVirusScan.setInvalidFileExtensions(scname);
        if (scanner == null) {
          // no virus scanner implementation class defined:
          // disable byte array scanning in AbstractVirusScan
          AbstractVirusScan.disableScan();
          // set the default virus scan implementation
          scanner = new DefaultVirusScan();
        }
        Log.info(decode(""));
      }
    } catch (Throwable t) {
      try {
        Log.error(t);
      } catch (Throwable tr) {
        t.printStackTrace();
      }
    }
  }

  public static VirusScan getInstance() {
    return scanner;
  }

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
          key = 82;
          break;
        case 1:
          key = 71;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 80;
          break;
        default:
          key = 21;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
