/*
 * Per-thread SimpleDateFormat for DateFormater.getFullPattern, built on each thread's first get.
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class TertiaryDateFormatLocal extends ThreadLocal 
{
  protected Object initialValue ()
  {
    return new SimpleDateFormat (DateFormater.getFullPattern ());
  }
}
