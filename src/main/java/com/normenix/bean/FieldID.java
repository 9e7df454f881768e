/*
 * Maps integer field ids to field names and back, and classifies ids and names as custom or
 * text-area fields. Ids from -30 to -1 form a fixed block whose names come from a switch or from
 * Schema, ids from 0 up to MAX are a prefix plus the id, and ids from MIN to -31 are a second
 * prefix plus a suffix counting up from 1. getName and getId are inverse walks over these same
 * three ranges, and every literal name passes through decodeString first. getId also depends on
 * the shared static Project.controlMode.
 */
package com.normenix.bean;

import com.normenix.util.StringUtil;

public class FieldID {
  /**
   * Lowest id that getName can name: -90 gives the suffix 60 through -id - 30.
   */
  public static final int MIN = -90;
  /**
   * Exclusive upper bound of the non-negative series, so getName accepts 0 to 60 and FieldOrder
   * loops i < MAX.
   */
  public static final int MAX = 61;

  /**
   * Any id outside the fixed block -30..-1 counts as custom, with no check against MIN or MAX, so
   * 500 also returns true.
   */
  public static boolean isCustomField (int id) {
    return (id >= 0 || id < -30);
  }

  /**
   * Matches on prefix only, and a null name returns false.
   */
  public static boolean isCustomField (String name) {
    return (name != null && (name.startsWith(decodeString("")) || name.startsWith(decodeString(""))));
  }

  /**
   * These three are the custom ids that FieldOrder leaves out of the main custom run and appends
   * near the end of its default order.
   */
  public static boolean isTextAreaCustomField (int id) {
    return (id == 19 || id == 20 || id == 21);
  }

  public static boolean isTextAreaAuditField (int id) {
    return (id == 11 || id == 12);
  }

  /**
   * Returns null for any id with no name: -30, -29, anything at or above MAX, and anything below
   * MIN.
   */
  public static String getName (int id) {
    String name = null;
    if (id < 0 && id >= -30) {
      switch (id) {
        case -28:
          name = decodeString("");
          break;
        case -27:
          name = decodeString("");
          break;
        case -26:
          name = decodeString("");
          break;
        case -25:
          name = decodeString("");
          break;
        case -24:
          name = decodeString("");
          break;
        case -23:
          name = decodeString("");
          break;
        case -22:
          name = decodeString("");
          break;
        case -21:
          name = decodeString("");
          break;
        case -20:
          name = decodeString("");
          break;
        case -19:
          name = decodeString("");
          break;
        case -18:
          name = decodeString("");
          break;
        case -17:
          name = decodeString("");
          break;
        case -16:
          name = decodeString("");
          break;
        case -15:
          name = decodeString("");
          break;
        case -14:
          name = decodeString("");
          break;
        case -13:
          name = decodeString("");
          break;
        case -12:
          name = decodeString("");
          break;
        case -11:
          name = decodeString("");
          break;
        case -10:
          name = decodeString("");
          break;
        case -9:
          name = decodeString("");
          break;
        case -8:
          name = decodeString("");
          break;
        case -7:
          name = decodeString("");
          break;
        case -6:
          // Ids -6 to -3 take their names from Schema, not from literals in this class.
          name = Schema.TRAIL_FIELDS[2];
          break;
        case -5:
          name = Schema.TRAIL_FIELDS[1];
          break;
        case -4:
          name = Schema.TRAIL_FIELDS[0];
          break;
        case -3:
          name = Schema.STATE;
          break;
        case -2:
          name = decodeString("");
          break;
        case -1:
          name = decodeString("");
          break;
      }
    } else if (id >= 0 && id < MAX) {
      // Non-negative series: id 5 becomes the prefix followed by 5.
      name = new StringBuffer().append(decodeString("")).append(id).toString();
    } else if (id < -30 && id >= MIN) {
      // Second series counts up from -31: id -31 gives the suffix 1 and id -90 gives 60, undoing
      // the -id - 30 step in getId.
      name = new StringBuffer().append(decodeString("")).append(-id - 30).toString();
    }
    return name;
  }

  /**
   * Reverses getName, and throws a RuntimeException that carries the name when nothing matches,
   * including when the name is null.
   */
  public static int getId (String name) {
    int id;
    int controlMode = Project.controlMode;
    // Each later block first acts on the comparison made by the block before it and then makes the
    // next one, so the flag always trails the id it returns by one step; the Schema.STATE test
    // made in one block returns -3 in the next.
    boolean b1 = decodeString("").equals(name);
    if (controlMode == 0) {
      if (b1) {
        return -1;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -2;
      }
      b1 = Schema.STATE.equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -3;
      }
      // Trail field names are compared ignoring case, unlike the other fixed names.
      b1 = Schema.TRAIL_FIELDS[0].equalsIgnoreCase(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -4;
      }
      b1 = Schema.TRAIL_FIELDS[1].equalsIgnoreCase(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -5;
      }
      b1 = Schema.TRAIL_FIELDS[2].equalsIgnoreCase(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -6;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -7;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -8;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -9;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -10;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -11;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -12;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -13;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -14;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -15;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -16;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -17;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -18;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -19;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -20;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -21;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -22;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -23;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -24;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -25;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -26;
      }
      b1 = decodeString("").equals(name);
    }
    if (controlMode == 0) {
      if (b1) {
        return -27;
      }
      b1 = decodeString("").equals(name);
    }
    if (b1) {
      return -28;
    }
    if (controlMode == 0) {
      if (name != null) {
        // Non-negative series: the text after the prefix is parsed and returned unchanged, with no
        // range check against MAX.
        if (name.startsWith(decodeString(""))) {
          String idStr = name.substring(decodeString("").length());
          try {
            return StringUtil.toInt(idStr);
          }
          catch (NumberFormatException e) {
            // A non-numeric suffix is rethrown as an unchecked RuntimeException, the same type
            // thrown for an unknown name.
            throw new RuntimeException(decodeString(""));
          }
        }
      }
    }
    if (controlMode == 0) {
      if (name != null) {
        // Second series: the suffix 1 maps back to -31 and 60 maps back to -90.
        if (name.startsWith(decodeString(""))) {
          String idStr = name.substring(decodeString("").length());
          try {
            id = StringUtil.toInt(idStr);
          }
          catch (NumberFormatException e) {
            throw new RuntimeException(decodeString(""));
          }
          return -id - 30;
        }
      }
    }
    throw new RuntimeException(new StringBuffer().append(decodeString("")).append(name).toString());
  }

  /**
   * Character z is XORed with key slot z % 5, so index 7 uses the third slot; XOR undoes itself,
   * so a second pass over the output gives back the input.
   */
  private static String decodeString (String s) {
    char[] c = s.toCharArray();
    int len = c.length;
    int z = 0;
    // XOR each character with a five-byte repeating key
    do {
      int key;
      switch (z % 5) {
        case 0:
          key = 96;
          break;
        case 1:
          key = 77;
          break;
        case 2:
          key = 118;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 99;
          break;
      }
      c[z] = (char) (c[z] ^ key);
      z++;
    } while (z < len);
    return new String(c);
  }
}
