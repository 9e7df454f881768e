/*
 * Per-thread SimpleDateFormat for DateFormater.getMillisPattern, built on each thread's first get.
 */
package com.normenix.util;

import java.text.SimpleDateFormat;

class SecondaryDateFormatLocal extends ThreadLocal 
{
  protected Object initialValue ()
  {
    return new SimpleDateFormat (DateFormater.getMillisPattern ());
  }
}
