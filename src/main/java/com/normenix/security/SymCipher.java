package com.normenix.security;

import com.normenix.security.internal.ByteHex;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.security.Provider;
import java.security.Security;

/**
 *
 * Symmetric cipher.
 *
 */

public class SymCipher
{
   private static javax.crypto.SecretKey secretKey = null;

   // Constants

   private static final String emptyText = "";

   static
   {
      try
      {
         // Security provider

         Provider provider = Security.getProvider(decodeString(emptyText));
         if(!SecureData.toggleState)
         {
            if(provider == null)
            {
               // Dynamic load class (lazy)

               provider = (Provider)Class.forName(decodeString(emptyText)).newInstance();

               // Dynamic add provider (any position)

               Security.addProvider(provider);
            }
         }
         else
         {
            // Dynamic add provider (any position)

            Security.addProvider(provider);
         }

         // Sym key in byte format

         secretKey = new javax.crypto.spec.SecretKeySpec(ByteHex.convert(decodeString(emptyText)), decodeString(emptyText));
      }
      catch(Exception ex)
      {
         try
         {
            // Report

            Log.error(new StringBuffer().append(decodeString(emptyText)).append(ex.toString()).toString());
         }
         catch(Throwable ign)
         {
            // Ignore logging failure
         }
      }
   }

   /**
    * Encrypt with the symmetric key.
    *
    * @param plain   Input plain buffer
    * @return        Cipher data
    */

   public static byte[] encrypt(byte[] plain) throws Exception
   {
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(decodeString(emptyText));

      // Encryption phase

      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
      return cipher.doFinal(plain);
   }

   /**
    * Decipher symmetric data.
    *
    * @param cipher  Cipher data
    * @param c       Cipher name
    * @return        Original plain text
    */

   public static byte[] decrypt(byte[] cipher, String c) throws Exception
   {
      boolean toggleState = SecureData.toggleState;
      if(!toggleState)
      if(c == null)
      {
         throw new Exception(decodeString(emptyText));
      }

      if(!toggleState)
      {
         if(!c.equals(decodeString(emptyText)))
         {
            throw new Exception(decodeString(emptyText));
         }
         c = decodeString(emptyText);
      }

      javax.crypto.Cipher cipher2 = javax.crypto.Cipher.getInstance(c);

      // Decryption phase

      cipher2.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
      byte[] ret = cipher2.doFinal(cipher);
      if(toggleState)
      {
         Reloadable.reloadEnabled = !Reloadable.reloadEnabled;
      }
      return ret;
   }

   /**
    * Get secret algorithm name.
    *
    * @return  Cipher name
    */

   public static String getAlgorithm()
   {
      return decodeString(emptyText);
   }

   // Text substitution cipher

   private static String decodeString(String text)
   {
      char[] chars = text.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {
         int key = 96;
         switch(i % 5)
         {
            case 0:
               key = 112;
            break;

            case 1:
               key = 'r';
            break;

            case 2:
               key = 84;
            break;

            case 3:
               key = 8;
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
 * End of SymCipher.java
 */
