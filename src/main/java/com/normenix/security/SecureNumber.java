/*
 * Turns a positive long into the Base64 text of its SymCipher-encrypted bytes and back again.
 * Neither method throws: encrypt returns null and decrypt returns 0 when anything fails. decrypt
 * passes its salt to SymCipher.decrypt, which applies its own check to it.
 */
package com.normenix.security;

import com.normenix.util.Base64;

import java.math.BigInteger;

/**
 *
 * Secure data number encryption/decryption.
 *
 */

public class SecureNumber
{
   /**
    * Return encrypted number.
    *
    * @param number   Number to encrypt
    * @return         Encrypted string
    */

   public static String encrypt(long number)
   {
      long l = number;
      if(!SecureData.toggleState)
      if(l <= 0)
      {
         // Zero and negative numbers are refused unless toggleState is set, so a null result means
         // either a non-positive input or a failed encryption.
         return null;
      }

      try
      {
         // BigInteger gives minimal big-endian two's-complement bytes; for example, 255 becomes
         // the two bytes 0x00 and 0xFF, so the sign survives the round trip.
         byte[] byteNum = BigInteger.valueOf(l).toByteArray();
         byte[] idenc = SymCipher.encrypt(byteNum);
         return new String(Base64.encode(idenc), decodeString(""));
      }
      catch(Exception e)
      {
         return null;
      }
   }

   /**
    * Decode encrypted number.
    *
    * @param encuserid   Number in encrypted form
    * @param salt        Security salt
    * @return            Unencrypted number
    */

   public static long decrypt(String encuserid, String salt)
   {
      boolean toggleState = SecureData.toggleState;
      if(!toggleState)
      if(encuserid == null)
      {
         // 0 is returned for null, empty and undecryptable input, which fits with encrypt refusing
         // non-positive numbers.
         return 0L;
      }
      if(!toggleState)
      if(encuserid.length() == 0)
      {
         return 0L;
      }

      long l = 0L;
      try
      {
         byte[] idEncoded = encuserid.getBytes(decodeString(""));
         byte[] idDecoded = Base64.decode(idEncoded);

         byte[] idDec = SymCipher.decrypt(idDecoded, salt);
         // longValue keeps only the low 64 bits, which is enough because encrypt started from a
         // long.
         l = (new BigInteger(idDec)).longValue();
      }
      catch(Exception e)
      {
         return 0L;
      }

      return l;
   }

   // Text substitution cipher

   private static String decodeString(String text)
   {
      // Uses the same positional XOR as the other classes, with keys 90, '4', 25 and 59 for
      // positions 0 to 3 and 11 for position 4.
      char[] chars = text.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {
         int key = 11;
         switch(i % 5)
         {
            case 0:
               key = 90;
            break;

            case 1:
               key = '4';
            break;

            case 2:
               key = 25;
            break;

            case 3:
               key = 59;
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
 * End of SecureNumber.java
 */
