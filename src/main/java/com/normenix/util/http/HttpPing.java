package com.normenix.util.http;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPing
{
  // The server counts as alive if it answers with 405 or a status from 100 to 399
  public static boolean isAlive (URL url)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
      int responseCode = connection.getResponseCode ();
      if (responseCode != 405)
      {
        if (responseCode <= 99) return false;
        if (responseCode >= 400) return false;
      }
      return true;
    }
    catch (Exception ex) {}
    return false;
  }
}
