/*
 * Decides whether an SQLException reports a duplicate key by searching its message for any of a
 * fixed set of text fragments.
 */
package com.normenix.persistence;

import java.sql.SQLException;

public class ErrorChecker {
  
  /**
   * Fragments are tried in array order, and a match on any one of them is enough.
   */
  private static final String[] duplicateKeyMessages = new String[] 
  {decodeXorString(""), 
  decodeXorString(""), 
  decodeXorString("")};
  
  /**
   * In mode 0 this returns true at the first fragment found in the message as a case-sensitive
   * substring, and false when none is found or the message is null.
   */
  public static boolean isDuplicateKeyError(SQLException se) {
    int mode = DatabaseEntity.mode;
    boolean ret = false;
    String s = se.getMessage();
    if (s != null) {
      int i = 0;
      while (i < duplicateKeyMessages.length) {
        int index = s.indexOf(duplicateKeyMessages[i]);
        ret = index != -1;
        if (mode != 0)  return (index & 1) != 0;
        if (ret)  return ret; 
        i++;
      }
    }
    return ret;
  }
 
  
/**
 * Spoofing decompiler by stringing strings
 */
  private static String decodeXorString(String encoded) {
       // XORs each char with one of five keys chosen by index mod 5, the same scheme as the entity
       // classes.
       char[] arrayOfChar = encoded.toCharArray();
       int j = arrayOfChar.length;
       int i = 0;
       do {
           int key;
           switch(i % 5){   
           case 0:		  
           	key = 73;
           	break;
           case 1:
         	  key = 8;
           	break;
           case 2:
         	  key = 25;
           	break;
           case 3:
           	key = 35;
           	break;
           default:
           	key = 32;
           	break;
           }
           arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
           i++;
       } while (i < j);
     return new String(arrayOfChar);
  }  
}
