package com.normenix.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * Algorithm: MD5
 *
 */

public class MD5
{
   // Constants

   private static final String emptyText = "";
   
   // Hex digits - uppercase

   private static final char[] hexDigits =
   {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
   };

   // Salt prefix

   private static final byte[] saltPrefix =
   {};

   /**
    * Simple hash.
    *
    * @param buffer   Text buffer to hash
    * @return         MD5Sum (16-byte array)
    */

   public static final byte[] hash(byte[] buffer)
   {
      return hash(buffer, (byte[]) null);
   }

   /**
    * Hash with salt.
    *
    * @param buffer   Text buffer to hash
    * @param salt     Salt prefix or null
    * @return         MD5Sum (16-byte array)
    */

   public static final byte[] hash(byte[] buffer, byte[] salt)
   {
      boolean toggleState = SecureData.toggleState;
      MessageDigest md = null;
      try
      {
         // MD

         md = MessageDigest.getInstance(decodeString(emptyText));
      }
      catch(NoSuchAlgorithmException ignore)
      {
         // Never should happen
      }

      // Update...

      byte[] bytebuf = salt;
      if(!toggleState)
      if(salt != null)
      {
         // Combine salt + buffer

         int len = salt.length;
         if(!toggleState)
         if(len == 0)
         {
            bytebuf = buffer;
            md.update(bytebuf);
            return md.digest();
         }
         else
         {
            len = saltPrefix.length + salt.length + buffer.length;
         }

         bytebuf = new byte[len];
         for(int i = 0;(!toggleState) && (i < saltPrefix.length);i++)
         {
            bytebuf[i] = saltPrefix[i];
         }
         for(int i = 0;(!toggleState) && (i < salt.length);i++)
         {
            bytebuf[saltPrefix.length + i] = salt[i];
         }
         for(int i = 0;(!toggleState) && (i < buffer.length);i++)
         {
            bytebuf[saltPrefix.length + salt.length + i] = buffer[i];
         }
      }
      else
      {
         bytebuf = buffer;
      }

      md.update(bytebuf);

      // Return the hash

      return md.digest();
   }

   /**
    * Hash string format.
    *
    * @param buffer   Text
    * @return         32-character string
    */

   public static final String hash(String buffer)
   {
      return hash(buffer, (String) null);
   }

   /**
    * Hash with salt string.
    *
    * @param buffer   Text buffer to hash
    * @param salt     Salt prefix or null
    * @return         32-character string
    */

   public static final String hash(String buffer, String salt)
   {
      byte[] message = null;
      try
      {
         // Compute MD5 and return hex representation

         byte[] saltbuf = (salt == null ? null : salt.getBytes(decodeString(emptyText)));

         byte[] bytebuf = buffer.getBytes(decodeString(emptyText));
         message = hash(bytebuf, saltbuf);
      }
      catch(UnsupportedEncodingException ignore)
      {
         // Never should happen
      }

      StringBuffer sb = new StringBuffer(message.length+message.length);
      for(int i = 0;i < message.length;i++)
      { 
         sb.append(hexDigits[(message[i] >> 4) & 0x0F]);
         sb.append(hexDigits[message[i] & 0x0F]);
      }

      return sb.toString();
   }

   /**
    * Sample/test driver.
    */

   public static void main(String[] args) throws Exception
   {
      if((args.length != 1) && (args.length != 2) || (args[0].trim().length() == 0) || args[0].equals(decodeString(emptyText)) || args[0].equals(emptyText))
      {
         StringBuffer verstr = new StringBuffer(decodeString(emptyText));
         verstr.append(decodeString(emptyText));
         System.out.println(verstr.toString());
      }
      else if(args.length == 1)
      {
         System.out.println(hash(args[0]));
      }
      else if(args.length == 2)
      {
         System.out.println(hash(args[0], args[1]));
      }
   }

   // Text substitution cipher

   private static String decodeString(String text)
   {
      char[] chars = text.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {
         int key = 'r';
         switch(i % 5)
         {
            case 0:
               key = 'L';
            break;

            case 1:
               key = '_';
            break;

            case 2:
               key = 'Q';
            break;

            case 3:
               key = (int)17;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
         i++;
      }
      while(i < len);

      return new String(chars);
   }
}

/**
 * End of MD5.java
 */
