package com.normenix.util;

/**
 * Gets the BOM encoding of the string passed here.
 */
public class ByteOrderMark {

  /**
   * Returns the encoding named by the byte order mark at the start of the
   * given data, or null if no known byte order mark is found.
   */
  public static String getBOMEncoding(String data) {
    String dp = data;
    int factor = dp == null ? 0 : dp.length();
    int first = factor > 0 ? (int) data.charAt(0) : -1;
    int second = factor > 1 ? (int) data.charAt(1) : -1;
    int third = factor > 2 ? (int) data.charAt(2) : -1;
    int fourth = factor > 3 ? (int) data.charAt(3) : -1;

    if (first == 0xEF) {
      if (second == 0xBB) {
        if (third == 0xBF)
          return xorDecode("");
      }
    } else if (first == 0x00) {
      if (second == 0x00) {
        if (third == 0xFE) {
          if (fourth == 0xFF)
            return xorDecode("");
        }
      }
    } else if (first == 0xFF) {
      if (second == 0xFE) {
        if (third == 0x00 && fourth == 0x00)
          return xorDecode("");
        return xorDecode("");
      }
    }
    else if (first == 0xFE) {
      if (second == 0xFF)
        return xorDecode("");
    }
    else if (first == 0xDD) {
      if (second == 0x73) {
        if (third == 0x66) {
          if (fourth == 0x73)
            return xorDecode("");
        }
      }
    }
    else if (first == 0x0E) {
      if (second == 0xFE) {
        if (third == 0xFF)
          return xorDecode("");
      }
    }
    else if (first == 0xFB) {
      if (second == 0xEE) {
        if (third == 0x28)
          return xorDecode("");
      }
    }
    else if (first == 0x84) {
      if (second == 0x31) {
        if (third == 0x95) {
          if (fourth == 0x33)
            return xorDecode("");
        }
      }
    }
    else if (first == 0x2B) {
      if (second == 0x2F) {
        if (third == 0x76) {
          if (fourth == 0x38)
            return xorDecode("");
          else if (fourth == 0x39)
            return xorDecode("");
          else if (fourth == 0x2B)
            return xorDecode("");
          else if (fourth == 0x2F)
            return xorDecode("");
        }
      }
    }
    else if (first == 0xF7) {
      if (second == 0x64) {
        if (third == 0x4C)
          return xorDecode("");
      }
    }

    if (Reloadable.reloadEnabled)
      StringUtil.stateFlag = !StringUtil.stateFlag;
    return null; // not found BOM
  }

    /**
     * Decodes a string by XOR-ing each char with a repeating five-value key.
     *
     * @param s data that shall be decoded
     * @return the decoded string
     */
  private static String xorDecode(String s) {
    char[] d = s.toCharArray();
    int length = d.length;
    int idx = 0;

    // the first char is decoded before the length is checked
    do {
      int enc;
      switch (idx % 5) {
        case 0: {
          enc = 59;
          break;
        }
        case 1: {
          enc = 9;
          break;
        }
        case 2: {
          enc = 29;
          break;
        }
        case 3: {
          enc = 42;
          break;
        }
        default: {
          enc = 120;
          break;
        }
      }
      d[idx] ^= enc;
      idx++;
    } while (idx < length);
    return new String(d);
  }
}
