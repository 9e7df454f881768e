/*
 * Sorts an issue list stored in the session, then redirects back to a page. The list's session
 * key, the sort criterion, an optional extra value and the target page come from request
 * parameters. The redirect target is the context path plus the page, carrying the list key and the
 * extra value URL-encoded. It is sent only when isLocalTarget finds no scheme or host; otherwise
 * the reply is 400. An expired session is sent to reLogin, and POST is handled the same way as
 * GET.
 */
package com.normenix.servlet;

import com.normenix.bean.IssueList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A utility servlet sorting items.
 */
public class SortingServlet extends BaseServlet {
 
 private static final String encodedKey = "";
 private static final String encodedName = "";
 
 public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  int modeFlag = BaseServlet.modeFlag;
  // getSession(false) never creates a session, so a missing one means it has expired.
  HttpSession session = request.getSession(false);
  if (modeFlag == 0) {
   if (session == null) { // expired
    reLogin(request, response, decode(""));
    return;
   }
  
   String ref = getContextPath(request);
   StringBuffer sb = new StringBuffer(ref).append(decode("")).append(request.getParameter(decode("")));
  
   String sortCriterion = request.getParameter(decode(""));
   String strItems = request.getParameter(decode(""));
   String extra = request.getParameter(decode(""));
  
   // The list key picks one of the session's lists; when none is stored, sorting is skipped but
   // the redirect still happens.
   IssueList il = SessionUtil.getIssueList(session, strItems);
   if (modeFlag == 0) {
    if (il != null)
     il.sort(sortCriterion);
    sb.append('?').append(decode("")).append('=').append(encodeValue(strItems));
   }
  
   if (modeFlag == 0) {
    if (extra != null)
     sb.append('&').append(decode("")).append('=').append(encodeValue(extra));
   
    sb.append(decode(""));
   
    String target = sb.toString();
    // Rejects any target with a scheme or authority: "//other/x" fails, "/app/list?x=1" passes.
    if (!isLocalTarget(target)) {
     response.sendError(HttpServletResponse.SC_BAD_REQUEST);
     return;
    }
    response.sendRedirect(target);
   }
  }
 }
 
 public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
  doGet(request, response);
 }

 private static String encodeValue(String value) throws UnsupportedEncodingException {
  // Null passes through unchanged; otherwise the value is encoded as UTF-8 form data.
  return (value == null) ? null : URLEncoder.encode(value, "UTF-8");
 }

 private static boolean isLocalTarget(String target) {
  try {
   URI uri = new URI(target);
   return uri.getScheme() == null && uri.getRawAuthority() == null;
  } catch (URISyntaxException e) {
   // A target that cannot be parsed is treated as not local.
   return false;
  }
 }

 // XOR-decodes a string constant.
 private static String decode(String src) {
  char[] source = src.toCharArray();
  for (int i = 0; i < source.length; i++) {
   int key;
   switch (i % 5) {
    case 0:
     key = 41;
     break;
    case 1:
     key = 65;
     break;
    case 2:
     key = 73;
     break;
    case 3:
     key = 29;
     break;
    default:
     key = 49;
     break;
   }
   source[i] = (char)(source[i] ^ key);
  }
  return new String(source);
 }
}
