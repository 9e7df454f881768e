/*
 * Builds one NumberFormat per thread for NumberFormater.getLocale. When the factory returns a
 * DecimalFormat, its pattern is replaced by the one from decryptString, while the locale's symbols
 * are kept.
 */
package com.normenix.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

class NumberFormatLocal extends ThreadLocal 
{
  protected Object initialValue ()
  {
    NumberFormat nFormat = NumberFormat.getNumberInstance (NumberFormater.getLocale ());
    // Other NumberFormat subclasses have no applyPattern, so they are returned with the locale's
    // default pattern unchanged.
    if ((nFormat instanceof DecimalFormat))
    {
      DecimalFormat decimalFormat = (DecimalFormat) nFormat;
      decimalFormat.applyPattern (decryptString (""));
    }
    return nFormat;
  }
  
private static String decryptString (String in)
  {
    char[] out = in.toCharArray ();
    char[] source;
    int j = (source = out).length;
    for (int i = 0; i < j; i++)
    {
      char ch = source[i];
      // The key is picked by index modulo 5, so index 5 starts again at 0x2D.
      switch (i % 5)
      {
        case 0: 
          ch = (char) (ch ^ 0x2D);
          break;
        case 1: 
          ch = (char) (ch ^ 0x2B);
          break;
        case 2: 
          ch = (char) (ch ^ 0x63);
          break;
        case 3: 
          ch = (char) (ch ^ 0x34);
          break;
        case 4: 
          ch = (char) (ch ^ 0x46);
      }
      out[i] = ch;
    }
    return new String (out);
  }
}
