/*
 * Gives each thread its own DecimalFormat, because DecimalFormat is not thread-safe. The pattern
 * comes from decryptString and the symbols from NumberFormater.getSymbols.
 */
package com.normenix.util;

import java.text.DecimalFormat;

class DecimalFormatLocal extends ThreadLocal 
{
  protected Object initialValue ()
  {
    return new DecimalFormat (decryptString (""), NumberFormater.getSymbols ());
  }
  
private static String decryptString (String in)
  {
    char[] out = in.toCharArray ();
    char[] source;
    int j = (source = out).length;
    // Each character is XORed with one of five keys chosen by its index modulo 5. For example,
    // index 7 uses 0x15. Applying the method twice restores the input.
    for (int i = 0; i < j; i++)
    {
      char ch = source[i];
      switch (i % 5)
      {
        case 0: 
          ch = (char) (ch ^ 0x67);
          break;
        case 1: 
          ch = (char) (ch ^ 0x75);
          break;
        case 2: 
          ch = (char) (ch ^ 0x15);
          break;
        case 3: 
          ch = (char) (ch ^ 0x71);
          break;
        case 4: 
          ch = (char) (ch ^ 0x32);
      }
      out[i] = ch;
    }
    return new String (out);
  }
}
