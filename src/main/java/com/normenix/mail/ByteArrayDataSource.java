/*
 * Wraps a name, a content type and a byte array as a read-only DataSource, such as a mail
 * attachment. getInputStream opens a new stream over the stored array on each call and fails
 * instead when the array is null. getOutputStream never returns a stream.
 */
package com.normenix.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**

* ByteArrayDataSource is used in mail attachments.
*
*/
public class ByteArrayDataSource implements DataSource 
{

    private String name;
    private String contentType;
    private byte[] data;
    
    
    public ByteArrayDataSource(String name, String type, byte[] data) 
    {
        this.name = name;
        this.contentType = type;
        // The array reference is kept as given, so later changes by the caller appear in streams
        // opened afterwards.
        this.data = data;
    }   //ByteArrayDataSource()
    
    
    public String getContentType() 
    {
        return this.contentType;
    }   //getContentType()
    
    
    public final String getName() 
    {
        return this.name;
    }   //getName()
    
    
    public InputStream getInputStream() throws IOException 
    {
        if (data == null) 
            throw new IOException(decodeString(""));
        // A fresh stream per call lets every reader start from the first byte.
        return new ByteArrayInputStream(data);
    }
   
    
    public final OutputStream getOutputStream() throws IOException 
    {    
        throw new UnsupportedOperationException(decodeString(""));
    }  //getOutputStream()

   
   //Decodes an obfuscated string literal
   private static String decodeString(String param)
   {
      char[] chars = param.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {         
         // Each character is XORed with one of five values picked by its index modulo 5.
         chars[i] = (char)((int)chars[i] ^
            (int)((i % 5 == 0) ? 86 : (i % 5 == 1) ? 117 : (i % 5 == 2) ? 77 :
            (i % 5 == 3) ? 41 : 115));
         ++i;
      } while (i < len);
      return new String(chars);
   }
   
}       //class ByteArrayDataSource
