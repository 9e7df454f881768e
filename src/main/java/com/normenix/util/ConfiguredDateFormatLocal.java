package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ConfiguredDateFormatLocal extends ThreadLocal 
{
  // Uses the configured pattern, falling back to the default medium date format
  protected Object initialValue ()
  {
    DateFormat dateFormat = null;
    String pattern = DateFormater.getSystemPattern1 ();
    if (pattern != null)
      try
      {
        dateFormat = new SimpleDateFormat (pattern);
      }
      catch (RuntimeException ex) {}
    if (dateFormat == null)
      dateFormat = DateFormat.getDateInstance (DateFormat.MEDIUM);
    return dateFormat;
  }
}
