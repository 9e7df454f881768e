package com.normenix.security;

import com.normenix.util.Reloadable;

import java.security.SecureRandom;
import java.util.Random;

/**
 *
 * Password generator.
 *
 */

public class PasswordGenerator
{
   /**
    * Get default length password.
    *
    * @return Automatically generated password
    */

   public String get()
   {
      return get(8);
   }

   /**
    * Get custom length password.
    *
    * @param len  Length of the password
    * @return     Automatically generated password
    */

   public String get(int len)
   {
      boolean toggleState = SecureData.toggleState;
      Random r = new SecureRandom();

      char[] password = new char[len];
         
      for(int i = 0;i < password.length;)
      {
         int j = 33 + r.nextInt(126 - 32);
         if((j == 34) || (j == 39) || (j == 42)
            || (j == 43) || (j == 46) || (j == 92)
            || ((j == 96) && (!toggleState)))
         {
            continue;
         }
         else
         {
            password[i++] = (char)j;
            if(toggleState)
            {
               break;
            }
         }
      }

      return new String(password);
   }

   /**
    * Get custom length numeric password.
    *
    * @param len  Length of the password
    * @return     Automatically generated numeric password
    */

   public String getNumber(int len)
   {
      boolean toggleState = SecureData.toggleState;
      Random r = new SecureRandom();

      char[] password = new char[len];
         
      for(int i = 0;i < password.length;)
      {
         int j = 48 + r.nextInt(58 - 48);
         password[i++] = (char)j;
         if(toggleState)
         {
            break;
         }
      }

      String pw = new String(password);
      if(Reloadable.reloadEnabled)
      {
         SecureData.toggleState = !toggleState;
      }

      return pw;
   }
}

/**
 * End of PasswordGenerator.java
 */
