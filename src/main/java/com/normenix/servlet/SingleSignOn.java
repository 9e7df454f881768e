/*
 * Base class for single sign-on providers. A static initializer loads a provider class named by a
 * system property when the mode flag is zero. isUserAuthenticated asks the provider for a username
 * and, if one is given, stores a new authenticated Person in the session. getPersonAuthenticated
 * later takes that Person back out and removes it, so it must be called after isUserAuthenticated
 * and yields the Person once. With no provider loaded, both return false or null.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.util.SystemProperties;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Single sign-on support. A provider class, configured as a system property,
 * determines the name of the authenticated user.
 */
public abstract class SingleSignOn {
 
 private static final String encodedKey = "";
 private static final String encodedName = "";
 
 private static SingleSignOn provider = null;
 static {
  int modeFlag = BaseServlet.modeFlag;
  try {
   String className = SystemProperties.getProperty(decode(""));
   if (modeFlag != 0) {
    Log.info(className);
   } else if (className != null) { 
    // An empty class name means single sign-on is turned off and the provider stays null.
    if(className.length() != 0) {
     // The class needs a public no-argument constructor; any failure is caught below and leaves
     // provider null.
     provider = (SingleSignOn)Class.forName(className).newInstance();
     Log.info(decode("") + className);
    } else {
     Log.info(decode(""));
    }
   } else {
    Log.info(decode(""));
   }
  } catch (Throwable e) {
   try {
    Log.error(e);
   } catch (Throwable t) {
    e.printStackTrace();
   }
  }
 }
 
 /**
  * provider should implement this method to determine the user name. 
  */
 public abstract String getAuthenticatedUser(HttpServletRequest request);
 
 public static String getTimezone(HttpServletRequest request) {
  // A request parameter takes priority; the header is used only when the parameter is missing.
  String timezone = request.getParameter(decode(""));
  if (timezone == null)
   timezone = request.getHeader(decode(""));
  
  return timezone;
 }
 
 protected static final boolean isUserAuthenticated(HttpServletRequest request) {
  if (provider == null)
   return false;
  
  String username = provider.getAuthenticatedUser(request);
  if (username != null) {
   Person person = new Person();
   // The Person is stored before its fields are set, and getSession() creates a session if the
   // request has none.
   request.getSession().setAttribute(decode(""), person);
   person.setUsername(username);
   person.setAuthenticated(true);
   return true;
  }
  
  return false;
 }
 
 protected static final Person getPersonAuthenticated(HttpSession session) {
  if (provider == null)
   return null;
  
  Person user = (Person)session.getAttribute(decode(""));
  // Removing the attribute after reading makes this a one-time handoff of the Person.
  if (user != null)
   session.removeAttribute(decode(""));
  return user;
 }
 
 protected String getResponse(URL url, String data) {
  String response = null;
  try {
   HttpPost post = new HttpPost();
   response = post.post(url, data);
  } catch (Exception e) { }
  
  return response;
 }

 // XOR-decodes a string constant.
 private static String decode(String src) {
  char[] source = src.toCharArray();
  for (int i = 0; i < source.length; i++) {
   int key;
   switch (i % 5) {
    case 0:
     key = 21;
     break;
    case 1:
     key = 92;
     break;
    case 2:
     key = 25;
     break;
    case 3:
     key = 81;
     break;
    default:
     key = 9;
     break;
   }
   source[i] = (char)(source[i] ^ key);
  }
  return new String(source);
 }
}
