/*
 * Output stream handed to downstream code by GzipResponseWrapper. It forwards every write, flush
 * and close to one stream, chosen once in the constructor. Before commit, that stream is a
 * GZIPOutputStream over the real response, added after a header. After commit, it is the
 * response's own stream. When that stream cannot be obtained, outputStream stays null and every
 * call here does nothing.
 */
package com.normenix.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class GzipResponseStream extends ServletOutputStream 
{
  private OutputStream outputStream;
  private HttpServletResponse response;

  public GzipResponseStream(HttpServletResponse response) throws IOException 
  {
    this.response = response;
    // The target stream is fixed now, so a later commit does not change whether output is
    // compressed.
    getOrCreateOutputStream();
  }

  public void close() throws IOException 
  {
    if (outputStream != null) 
      outputStream.close();
  }

  public void flush() throws IOException 
  {
    if (outputStream != null) 
      outputStream.flush();
  }

  public void write(int b) throws IOException 
  {
    // The byte cast keeps only the low 8 bits, which is all OutputStream.write(int) writes anyway.
    if (outputStream != null) 
      outputStream.write((byte) b);
  }

  public void write(byte[] b) throws IOException 
  {
    // Delegates to the range overload so the null check lives in one place. A null array throws
    // NullPointerException at b.length.
    write(b,0,b.length);
  }

  public void write(byte[] b,int offset,int length) throws IOException 
  {
    if (outputStream != null) 
      outputStream.write(b,offset,length);
  }

  // A committed response can no longer take a header, so it is written uncompressed
  private OutputStream getOrCreateOutputStream() throws IOException 
  {
    if (outputStream == null) 
      if (response.isCommitted()) 
        try 
        {
          // getOutputStream throws IllegalStateException when a writer was already taken from the
          // response. The empty catch then leaves outputStream null, which turns later writes into
          // no-ops.
          outputStream = response.getOutputStream();
        } catch (IllegalStateException e) 
          {
          } 
      else 
      {
        response.addHeader(decode(""),decode(""));
        // GZIPOutputStream writes its gzip header bytes to the response stream as soon as it is
        // constructed.
        outputStream = new GZIPOutputStream(response.getOutputStream());
      }
    return outputStream;
  }

  // Decodes an obfuscated string constant
  private static String decode(String s)
  {
    // Each char is XORed with a key from a five-entry cycle indexed by position mod 5, so index 6
    // uses 42. The output has the same length as the input.
    char[] chars=s.toCharArray();
    for (int i=0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key=9; break;
        case 1: key=42; break;
        case 2: key=118; break;
        case 3: key=73; break;
        default: key=54; break;
      }
      chars[i]=(char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
