/*
 * Response wrapper that gives downstream code either a GzipResponseStream or a PrintWriter over
 * it, never both, and throws IllegalStateException on the second kind. The writer encodes text
 * with the wrapped response's character encoding. The protected close is what GzipFilter calls
 * once the chain returns.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GzipResponseWrapper extends HttpServletResponseWrapper 
{
  private HttpServletResponse wrappedResponse;
  private ServletOutputStream servletOutput;
  private PrintWriter writer;

  public GzipResponseWrapper(HttpServletResponse response) 
  {
    super(response);
    wrappedResponse = response;
  }

  protected void close() 
  {
    try 
    {
      // Closing the writer also closes the stream under it, so only one of the two is closed. An
      // IOException is dropped so the filter's finally block does not throw.
      if (writer != null) 
        writer.close();
      else if (servletOutput != null) 
        servletOutput.close();
    } catch (IOException e){}
  }

  public void flushBuffer() throws IOException 
  {
    // Only the compressing stream is flushed; the wrapped response's own buffer is not flushed
    // here.
    if (servletOutput != null) 
      servletOutput.flush();
  }

  public ServletOutputStream getOutputStream() throws IOException 
  {
    // Once a writer exists, the raw stream is refused.
    if (writer != null) 
      throw new IllegalStateException(decode(""));
    if (servletOutput == null) 
      servletOutput = new GzipResponseStream(wrappedResponse);
    return servletOutput;
  }

  public PrintWriter getWriter() throws IOException 
  {
    if (writer != null) 
      return writer;
    if (servletOutput != null) 
      throw new IllegalStateException(decode(""));
    // Both fields are null at this point, so getOutputStream creates the GzipResponseStream the
    // writer will sit on.
    servletOutput = getOutputStream();
    String strEncoding=wrappedResponse.getCharacterEncoding();
    writer = new PrintWriter(new OutputStreamWriter(servletOutput,strEncoding));
    return writer;
  }

  // Decodes an obfuscated string constant
  private static String decode(String s)
  {
    // Each char is XORed with a key picked by index mod 5, where indexes 0 and 4 both use 65.
    // Applying the routine twice returns the input.
    char[] chars=s.toCharArray();
    for (int i=0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key=65; break;
        case 1: key=97; break;
        case 2: key=55; break;
        case 3: key=125; break;
        default: key=65; break;
      }
      chars[i]=(char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
