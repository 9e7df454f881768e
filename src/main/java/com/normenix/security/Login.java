package com.normenix.security;

/**
 *
 * User login interface.
 *
 */

public interface Login
{
   /**
    * Login the given user.
    *
    * @param user   User name
    * @param token  Password or authentication token
    */

   public void login(String user, String token) throws Exception;

   /**
    * Check if user has been authenticated.
    */

   public boolean isAuthenticated();
}

/**
 * End of Login.java
 */
