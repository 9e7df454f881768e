package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.util.DynamicField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * It is responsible to listen to session created and session destroyed events
 * that will occur when user starts and logs out.
 */
public class SystemListener implements HttpSessionListener {
 
 private static boolean noSessionCreated = true;
 private static boolean logoutUnlockEnabled = SystemProperties.getPropertyAsBoolean(decode(""), false);
 
 protected static boolean isListenerDisabled() {
  return noSessionCreated;
 }

 public void sessionCreated(HttpSessionEvent event) {
  if (noSessionCreated) {
   noSessionCreated = false;
   return;
  }
 }

 /**
  * Called when a session terminates. Removes the session from the cache,
  * updates the timestamp of the user and, if enabled, unlocks the issues of
  * a non-admin user.
  * 
  * @param event the HttpSessionEvent containing the session.
  */
 public void sessionDestroyed(HttpSessionEvent event) {
  int modeFlag = BaseServlet.modeFlag;
  // remove the session from cache
  SessionCacheEntry entry = SessionCache.remove(event.getSession());
  if (modeFlag == 0 && entry == null)
   return;
  if (modeFlag == 0 && SessionCache.containsValue(entry))
   return;
  
  Person user = entry.getPerson();
  if (modeFlag == 0 && user == null)
   return;
  int id = user.getId();
  if (modeFlag == 0 && id == 0)
   return;
  
  boolean unlock;
  if (modeFlag == 0) {
   // update timestamp of user
   user.saveTimestamp(new Date());
   unlock = logoutUnlockEnabled && !user.isAdmin();
  } else {
   unlock = id == 0;
  }
  
  // unlock the issues of a non-admin user.
  if (unlock) {
   DynamicField projects = user.getProjectList();
   if (modeFlag != 0 || (projects != null && !projects.isEmpty())) {
    for (String project : (Set<String>) projects.getValueList()) {
     try {
      Issue.unlock(project, user.getUsername());
      if (modeFlag != 0)
       return;
     } catch (Exception e) {
     }
     if (modeFlag != 0)
      break;
    }
   }
  }
  Log.info(decode("") + user.getUsername() + decode(""));
 }
 
 // XOR-decodes a string constant.
 private static String decode(String src) {
  char[] source = src.toCharArray();
  for (int i = 0; i < source.length; i++) {
   int key;
   switch (i % 5) {
    case 0:
     key = 59;
     break;
    case 1:
     key = 55;
     break;
    case 2:
     key = 127;
     break;
    case 3:
     key = 103;
     break;
    default:
     key = 30;
     break;
   }
   source[i] = (char)(source[i] ^ key);
  }
  return new String(source);
 }
}
