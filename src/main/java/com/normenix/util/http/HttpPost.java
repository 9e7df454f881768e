/*
 * Sends a request body to a URL through a URLConnection with output enabled and returns the whole
 * response as a string. main is a command-line wrapper that takes the body either from an argument
 * or from standard input.
 */
package com.normenix.util.http;

import com.normenix.util.FileUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpPost
{
	public String post (URL url, String request) throws IOException
	{
		// The string is turned into bytes with the platform default charset.
		return post (url, request.getBytes ());
	}
	
	public String post (URL url, byte[] bytes) throws IOException
	{
	  URLConnection connection = url.openConnection ();
	  // Output must be enabled before getOutputStream; for HTTP URLs this makes the request a
	  // POST.
	  connection.setDoOutput (true);
	  connection.setDoInput (true);
	  connection.setUseCaches (false);
	  connection.setAllowUserInteraction (false);

	  OutputStream outStream = null;
	  try
	  {
	    // The body is written in full and the stream is closed before the response is read,
	    // because reading the response completes the request.
	    outStream = connection.getOutputStream ();
	    outStream.write (bytes);
	    outStream.flush ();       
	  }
	  finally
	  {
	    if (outStream != null)
	    {
	      outStream.close ();
	    }      
	  }
	  
	  // For HTTP, an error status makes getInputStream throw an IOException instead of returning a
	  // stream.
	  InputStream inStream = connection.getInputStream ();
	  if (inStream != null)
	  {
	    return readStream (inStream);		
	  }
		
	  return "";
	}
	
	private String readStream (InputStream inStream) throws IOException
	{
		try 
		{
			// the bytes are gathered whole, so no character is split between two reads
			ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
			FileUtil.copy (inStream, buffer);
			// The gathered bytes are decoded with the platform default charset.
			return buffer.toString ();
		} 
		finally 
		{
			// The stream passed in is closed here on success and on failure.
			if (inStream != null) 
			{
				inStream.close ();
			}
		}
	}

	// Posts args[1], or with a single argument the standard input, to the URL in args[0]
	public static void main (String[] args) throws Exception
	{
	  InputStream inStream = System.in;
	  if (args != null && args.length == 2)
	  {
	    HttpPost httpPost = new HttpPost ();
	    String response = httpPost.post (new URL (args[0]), args[1]);
	    System.out.println (response);
	    return;
	  }
	  if (args == null)
	  {
	    System.out.println (decryptString (""));
	    return;
	  }
	  if (args.length == 1)
	  {
	    if (inStream == null)
	    {
	      System.out.println (decryptString (""));
	      return;
	    }
	    int available = inStream.available ();
	    // An empty standard input is reported here instead of posting. available() only counts
	    // bytes ready without blocking, so piped input that has not arrived yet also counts as
	    // empty.
	    if (available == 0)
	    {
	      System.out.println (decryptString (""));
	      return;
	    }
	    try
	    {
	      available = inStream.available ();
	    }
	    catch (Throwable ex)
	    {
	      inStream.close ();
	      throw ex;
	    }
	    try
	    {
	      // available only sets the buffer's starting capacity; the buffer grows as more bytes are
	      // copied into it.
	      ByteArrayOutputStream buffer = new ByteArrayOutputStream (available);
	      FileUtil.copy (inStream, buffer);
	      byte[] bytes = buffer.toByteArray ();
	      HttpPost httpPost = new HttpPost ();
	      String response = httpPost.post (new URL (args[0]), bytes);
	      System.out.println (response);
	    }
	    catch (Throwable ex)
	    {
	      // The stream is closed before the failure is rethrown, so it is closed on both paths.
	      inStream.close ();
	      throw ex;
	    }
	    inStream.close ();
	    return;
	  }
	  // Any other argument count, including none, ends here with a printed message.
	  System.out.println (decryptString (""));
	}
	
private static String decryptString (String via)
  {
    char[] result = via.toCharArray ();
    char[] source;
    int j = (source = result).length;
    // Each char is XORed with a key chosen by its index modulo 5; for example, index 3 uses 0x22.
    for (int i = 0; i < j; i++)
    {
      char temp = source[i];
      switch (i % 5)
      {
        case 0: 
          temp = (char) (temp ^ 0x1C);
          break;
        case 1: 
          temp = (char) (temp ^ 0x36);
          break;
        case 2: 
          temp = (char) (temp ^ 0x1B);
          break;
        case 3: 
          temp = (char) (temp ^ 0x22);
          break;
        case 4: 
          temp = (char) (temp ^ 0x5D);
      }
      result[i] = temp;
    }
    return new String (result);
  }
}
