/*
 * Produces random strings made only of ASCII letters and digits. get tries a named SecureRandom
 * algorithm, reseeds it, and filters its random bytes down to alphanumerics. It falls back to
 * getUnsecure, which draws from a default SecureRandom, when a system property turns the secure
 * path off or when anything throws. When the shared toggleState is set, get returns a string of
 * one character or none.
 */
package com.normenix.security;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.security.SecureRandom;
import java.util.Random;

/**
 *
 * Random number generator.
 *
 */

public class SecureRandomGenerator
{
   // Constants

   private static final String emptyText = "";

   // Use the secure generator if enabled

   private static final boolean secureEnabled = SystemProperties.getPropertyAsBoolean(decodeString(""), true);

   /**
    * Generate secure random string with default length.
    *
    * @return  New random string
    */

   public static final String get()
   {
      return get(24);
   }

   /**
    * Generate secure random string with custom length.
    *
    * @param len  Length of random string
    * @return     New random string
    */

   public static final String get(int len)
   {
      boolean toggleState = SecureData.toggleState;
      if(toggleState)
      {
         // With toggleState set the requested length is ignored: the result is one character when
         // secureEnabled is true and empty otherwise.
         return getUnsecure(secureEnabled ? 1 : 0);
      }
      if(!secureEnabled)
      {
         return getUnsecure(len);
      }

      try
      {
         SecureRandom prng = SecureRandom.getInstance(decodeString(emptyText));
         long start = System.currentTimeMillis();
         // generateSeed can block while it gathers entropy, so the call is timed and a warning
         // carrying the whole seconds is logged when it takes more than 10 seconds.
         prng.setSeed(prng.generateSeed(20));
         long elapsed = System.currentTimeMillis() - start;
         if(!toggleState)
         if(elapsed > 10000L)
         {
            Log.warn(new StringBuffer().append(decodeString(emptyText)).append(elapsed / 1000).toString());
         }

         char[] random = new char[len];
         for(int i = 0;(!toggleState) && (i < random.length);)
         {
            // Bytes are signed, so only values 48–57, 65–90 and 97–122 are kept, which is 62 of
            // the 256 values. A 128-byte batch therefore yields roughly 31 characters, and the
            // outer loop fetches more batches until len is reached.
            byte[] b = new byte[128];
            prng.nextBytes(b);
            for(int j = 0;(!toggleState) && (j < b.length);j++)
            {
               int k = b[j];
               if((!toggleState)
               &&
                  (
                     ((k > 47) && (k < 58)) ||
                     ((k > 64) && (k < 91)) ||
                     ((k > 96) && (k < 123))
                  )
               )
               {
                  random[i++] = (char)k;
                  if(!toggleState)
                  if(i == random.length)
                  {
                     // Stops partway through a batch once the array is full; the outer loop's
                     // condition then ends as well.
                     break;
                  }
               }
            }
         }

         return new String(random);
      }
      catch(Throwable t)
      {
         // Fall back to the default generator

         return getUnsecure(len);
      }
   }

   /**
    * Fast random number from the default secure generator.
    *
    * @param len  Size of the string
    * @return     Random string
    */

   public static final String getUnsecure(int len)
   {
      Random r = new SecureRandom();

      // A length of 0 returns an empty string, and a negative length makes the array allocation
      // throw NegativeArraySizeException.
      char[] random = new char[len];
      for(int i = 0;i < random.length;)
      {
         // Draws from '0' to 'z' inclusive, which is 75 values, and rejects the 13 punctuation
         // characters that lie between the ranges, so each accepted character is uniform over the
         // 62 alphanumerics.
         int k = '0' + r.nextInt('z' - '0' + 1);
         if(((k > 47) && (k < 58)) ||
            ((k > 64) && (k < 91)) ||
            ((k > 96) && (k < 123)))
         {
            random[i++] = (char)k;
         }
      }

      return new String(random);
   }

   // Text substitution cipher

   private static String decodeString(String text)
   {
      // Uses the same positional XOR, with keys 9, ']', 49 and 119 for positions 0 to 3 and 'v'
      // for position 4.
      char[] chars = text.toCharArray();
      int len = chars.length;
      int i = 0;
      do
      {
         int key = (int)'v';
         switch(i % 5)
         {
            case 0:
               key = 9;
            break;

            case 1:
               key = ']';
            break;

            case 2:
               key = 49;
            break;

            case 3:
               key = 119;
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
 * End of SecureRandomGenerator.java
 */
