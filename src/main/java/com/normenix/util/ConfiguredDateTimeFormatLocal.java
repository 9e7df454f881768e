package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ConfiguredDateTimeFormatLocal extends ThreadLocal 
{
  // Uses the configured pattern, falling back to the default medium date-time format
  protected Object initialValue ()
  {
    DateFormat dateFormat = null;
    String pattern = DateFormater.getSystemPattern2 ();
    if (pattern != null)
      try
      {
        dateFormat = new SimpleDateFormat (pattern);
      }
      catch (RuntimeException ex) {}
    if (dateFormat == null)
      dateFormat = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.MEDIUM);
    return dateFormat;
  }
}
