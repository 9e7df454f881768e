/*
 * Static helpers that read and write per-session state for the servlets. Most values (message,
 * person, issues and issue lists, locked issues, forms, queries, reports, refer URLs, date-time,
 * last reports) live in a SessionCacheEntry that SessionCache keeps per session, while language,
 * token and cookie values are stored directly as session attributes. Getters go through getEntry
 * and return null when the session or entry is absent, so reading never creates an entry. Setters
 * go through getOrCreateEntry and silently ignore null arguments. A few methods walk every cache
 * entry to find a session holding a form, list active users, or match a user.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.log.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This is a utility class to access session attributes.
 */
public class SessionUtil {
 
 protected static final String encodedKey = "";
 protected static final String encodedName = "";
 
 private static final String encodedAttribute = "";
 private static final String encodedParameter = "";

 /**
  * Can be called more than once. Only clear attribute once it's retrieved.
  */
 public static String getMessage(HttpSession session, HttpServletRequest request) {
  // Returns null unless there is a session and the request carries the expected parameter; a
  // non-null session with a null request would throw here.
  if (session == null || request.getParameter(decode("")) == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  String message = (entry != null) ? entry.getMessage() : null;
  // Clearing after the first successful read makes each stored message come back once; later calls
  // return null until setMessage stores a new one.
  if (message != null)
   entry.setMessage(null);
  
  return message;
 }
 
 public static String setMessage(HttpSession session, String message) {
  if (session != null && message != null) {
   // Creates the cache entry if needed, so a message can be stored before any other session state
   // exists.
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setMessage(message);
  }
  
  return "";
 }
 
 public static String getLanguage(HttpSession session) {
  // getAttribute throws IllegalStateException on an invalidated session; that case is logged and
  // reported as no language.
  try {
   return (session == null) ? null : (String)session.getAttribute(decode(""));
  } catch (IllegalStateException e) {
   Log.warn(e);
  }

  return null;
 }
 
 protected static void setLanguage(HttpSession session, String code) {
  // A null code leaves any earlier language in place; unlike the getters, a null session is not
  // checked and would throw.
  if (code != null)
   session.setAttribute(decode(""), code);
 }
 
 public static String getToken(HttpSession session) {
  String t = (String)session.getAttribute(decode(""));
  // The token is made lazily on first request and then reused, so every call within one session
  // returns the same value.
  if (t == null) {
   t = SecureRandomGenerator.get();
   session.setAttribute(decode(""), t);
  }
  
  return t;
 }
 
 public static boolean validToken(HttpSession session, String t) {
  // False when either side is null; a session with no stored token also gives false because
  // equals(null) is false.
  if (t != null && session != null)
   return t.equals((String)session.getAttribute(decode("")));
  
  return false;
 }
 
 protected static String addCookie(HttpSession session) {
  // Each call makes a fresh random value and overwrites the previous one, so only the most
  // recently returned value matches getCookie.
  String sn = SecureRandomGenerator.get();
  session.setAttribute(decode(""), sn);
  
  return sn;
 }
 
 protected static String getCookie(HttpSession session) {
  return (String)session.getAttribute(decode(""));
 }
 
 private static SessionCacheEntry getEntry(HttpSession session) {
  return SessionCache.get(session);
 }
 
 private static SessionCacheEntry getOrCreateEntry(HttpSession session) {
  return SessionCache.getOrCreate(session);
 }
 
 public static Person getPerson(HttpSession session) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getPerson() : null;
 }
 
 public static boolean isAdminUser(HttpSession session) {
  Person user = getPerson(session);
  return (user != null && user.isAdmin());
 }
 
 protected static void setPerson(HttpSession session, Person user) {
  if (session != null && user != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setPerson(user);
   // Logging in also stamps the user with the current time, which getActiveUsers later shows as
   // the user's timestamp.
   user.saveTimestamp(new Date());
  }
 }

 public static Issue getIssue(HttpSession session, String disp) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getIssue(disp) : null;
 }
 
 public static void setIssue(HttpSession session, String disp, Issue issue) {
  if (session != null && disp != null && issue != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setIssue(disp, issue);
  }
 }
 
 public static IssueList getIssueList(HttpSession session, String disp) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getIssueList(disp) : null;
 }
 
 public static void setIssueList(HttpSession session, String disp, IssueList il) {
  if (session != null && disp != null && il != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setIssueList(disp, il);
  }
 }
 
 protected static void setIssueArray(HttpSession session, String disp, Issue[] issues) {
  // Reuses an existing list so holders of that IssueList see the new issues; otherwise wraps them
  // in a new list. With a null session nothing is stored.
  IssueList list = getIssueList(session, disp);
  if (list != null)
   list.setIssues(issues);
  else
   setIssueList(session, disp, new IssueList(issues));
 }

 protected static Issue removeIssueLocked(HttpSession session, String disp, int issueId) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  // The lock key is disp followed by the issue id, for example disp "edit" and id 42 give
  // "edit42"; it must match the key built in setIssueLocked.
  return (entry != null) ? entry.removeIssueLocked(disp + issueId) : null;
 }

 protected static void setIssueLocked(HttpSession session, String disp, Issue issue) {
  if (session != null && disp != null && issue != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setIssueLocked(disp + issue.getId(), issue);
  }
 }

 public static IssueForm getIssueForm(HttpSession session, String formId) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getIssueForm(formId) : null;
 }
 
 protected static void setIssueForm(HttpSession session, String formId, IssueForm form) {
  if (session != null && formId != null && form != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setIssueForm(formId, form);
  }
 }
 
 protected static void removeIssueForm(HttpSession session, String formId) {
  if (session == null)
   return;
  
  SessionCacheEntry entry = getEntry(session);
  if (entry != null)
   entry.removeIssueForm(formId);
 }
 
 /**
  * the query of the current user's project.
  */
 public static Query getQuery(HttpSession session) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  // Keyed by the logged-in person's project id, so this finds only a query stored under that id;
  // with no person it returns null.
  return (entry != null && entry.getPerson() != null) ? entry.getQuery(entry.getPerson().getProjectId()) : null;
 }
 
 public static Query getQuery(HttpSession session, String formId) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getQuery(formId) : null;
 }

 public static void setQuery(HttpSession session, String formId, Query query) {
  if (session != null && formId != null && query != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setQuery(formId, query);
  }
 }
 
 protected static void removeQuery(HttpSession session, String formId) {
  if (session == null)
   return;
  
  SessionCacheEntry entry = getEntry(session);
  if (entry != null)
   entry.removeQuery(formId);
 }

 /**
  * the report of the current user's project.
  */
 public static Report getReport(HttpSession session) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  // Same lookup as getQuery(session): keyed by the person's project id, null when no person is
  // logged in.
  return (entry != null && entry.getPerson() != null) ? entry.getReport(entry.getPerson().getProjectId()) : null;
 }
 
 public static Report getReport(HttpSession session, String formId) {
  if (session == null) {
   return null;
  }
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getReport(formId) : null;
 }
 
 protected static void setReport(HttpSession session, String formId, Report report) {
  if (session != null && formId != null && report != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setReport(formId, report);
  }
 }
 
 /**
  * returns the refer url of the group with the page parameter set.
  */
 public static String getReferUrl(HttpSession session, String group, String page) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  // The stored URL for the group, or null if none, is passed through resetRequestParameter with
  // the page value before the parameter check below.
  String url = ServletUtil.resetRequestParameter((entry != null) ? entry.getReferUrl(group) : null, decode(""), page);
  // If the parameter name is still absent, it is appended, using '&' when the URL already has a
  // query. For example "/list" with page 2 becomes "/list?<name>=2" and "/list?a=1" becomes
  // "/list?a=1&<name>=2".
  if (url != null && page != null && url.indexOf(decode("")) == -1) {
   StringBuffer sb = new StringBuffer(url);
   if (url.indexOf('?') != -1)
    sb.append('&').append(decode("")).append('=').append(page);
   else
    sb.append('?').append(decode("")).append('=').append(page);
   
   url = sb.toString();
  }
  
  return url;
 }
 
 public static void setReferUrl(HttpSession session, String group, String referUrl) {
  if (session != null && group != null && referUrl != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setReferUrl(group, referUrl);
  }
 }
 
 public static void removeReferUrl(HttpSession session, String group) {
  if (session == null)
   return;
  
  SessionCacheEntry entry = getEntry(session);
  if (entry != null)
   entry.removeReferUrl(group);
 }
 
 public static DateTime getDateTime(HttpSession session) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  return (entry != null) ? entry.getDateTime() : null;
 }
 
 protected static void setDateTime(HttpSession session, DateTime dt) {
  if (session != null && dt != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setDateTime(dt);
  }
 }

 protected static Map getLastReport(HttpSession session, String issueId) {
  if (session == null)
   return null;
  
  SessionCacheEntry entry = getEntry(session);
  // The argument is used as the same key that setLastReport stores under as formId.
  return (entry != null) ? entry.getLastReport(issueId) : null;
 }
 
 protected static void setLastReport(HttpSession session, String formId, Map lastReport) {
  if (session != null && formId != null && lastReport != null) {
   SessionCacheEntry entry = getOrCreateEntry(session);
   entry.setLastReport(formId, lastReport);
  }
 }
 
 /**
  * returns the active session holding the form with the given id.
  */
 protected static HttpSession getLastSessionWithFormId(String formId) {
  HttpSession session;
  SessionCacheEntry entry;
  IssueForm forum;
  
  long now = System.currentTimeMillis();
  // Iterates the cache keys and returns the first matching session in iteration order.
  for (Iterator i = SessionCache.iterator(); i.hasNext(); ) {
   entry = SessionCache.get((String)i.next());
   session = entry.getSession();
   
   // only sessions accessed within the last 30 minutes
   if (session != null && now - session.getLastAccessedTime() < 30*60*1000L) {
    forum = entry.getIssueForm(formId);
    // The form's own id must equal formId as well as being found under that key.
    if (forum != null && formId.equals(forum.getId()))
    return session;
   }
  }
  
  return null;
 }
 
 /**
  * Gets users who is authenticated and the connection is still valid.
  */
 protected static Set getActiveUsers() {
  int secretFlag = BaseServlet.modeFlag;
  // Each user is a String array ordered by StringArrayComparator, so arrays that the comparator
  // treats as equal are kept only once.
  Set activeUsers = new TreeSet(new StringArrayComparator(null));
  Iterator i = SessionCache.iterator();
  SessionCacheEntry entry;
  Person user;
  HttpSession session;
  long lastAccess;
  String []idle;
  
  Date timestamp;
  DateFormat df = DateFormater.getDefault();
  while (i.hasNext()) {
   entry = SessionCache.get((String)i.next());
   user = entry.getPerson();
   session = entry.getSession();
   // With the flag at zero, a missing user or session yields null or 0 instead of being
   // dereferenced.
   timestamp = (secretFlag == 0 && user == null) ? null : user.getTimestamp();
   lastAccess = (secretFlag == 0 && session == null) ? 0L : session.getLastAccessedTime();
   // With the flag at zero, an entry counts only if it has a user and a session whose last access
   // time is non-zero.
   if (user != null && (secretFlag != 0 || lastAccess != 0)) {
    idle = new String[secretFlag == 0 ? 3 : Long.signum(lastAccess)];
    // Element order is display name, formatted login timestamp (null when none), and formatted
    // last access time.
    idle[0] = user.getDisplay();
    idle[1] = null;
    idle[2] = df.format(new Date(lastAccess));
    if (timestamp != null)
     idle[1] = df.format(timestamp);
    activeUsers.add(idle);
   }
   // With a non-zero flag the loop stops after the first entry.
   if (secretFlag != 0)
    break;
  }
  
  return activeUsers;
 }
 
 protected static boolean containsUserOfSession(String username, String key) {
  if (username != null && key != null) {
   // The key is used directly as a SessionCache key, and the username must equal the stored
   // person's username exactly.
   SessionCacheEntry entry = SessionCache.get(key);
   if (entry != null) {
    Person person = entry.getPerson();
    return (person != null && username.equals(person.getUsername()));
   }
  }
  
  return false;
 }
 
 protected static boolean containsUser(Person user) {
  if (user != null) {
   // Builds a probe entry holding only the person, so whether a match is found depends on how
   // SessionCacheEntry defines equality.
   SessionCacheEntry entry = new SessionCacheEntry();
   entry.setPerson(user);
   return SessionCache.containsValue(entry);
  }

  return false;
 }

 // XOR-decodes a string constant.
 private static String decode(String src) {
  char[] source = src.toCharArray();
  for (int i = 0; i < source.length; i++) {
   int key;
   // The key repeats every five characters by position; applying the same function twice gives
   // back the input, and the length never changes.
   switch (i % 5) {
    case 0:
     key = 44;
     break;
    case 1:
     key = 14;
     break;
    case 2:
     key = 33;
     break;
    case 3:
     key = 87;
     break;
    default:
     key = 72;
     break;
   }
   source[i] = (char)(source[i] ^ key);
  }
  return new String(source);
 }
}
