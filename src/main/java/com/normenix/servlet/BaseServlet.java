/*
 * Base for the application's servlets. Static settings read once at class load shape later
 * responses: whether the context path is used, the re-login and logoff targets and the post-size
 * limit. getPerson resolves the session's Person and answers the request itself when nobody is
 * logged in. setProject, the localized message builders and redirectWithIssue then help finish the
 * request. The public static modeFlag is shared by all servlets and changes how redirects and
 * admin checks behave.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.URLDecoder;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BaseServlet extends HttpServlet {

  protected final static String blankText1 = "";

  protected final static String blankText2 = "";

  protected final static String blankText3 = "";

  protected final static String blankText4 = "";

  protected final static String blankText5 = "";

  protected final static String blankText6 = "";

  protected final static String blankText7 = "";

  protected final static String blankText8 = "";

  protected final static String blankText9 = "";

  protected final static String blankText10 = "";

  protected final static String blankText11 = "";

  protected final static String blankText12 = "";

  protected final static String blankText13 = "";

  protected final static String blankText14 = "";

  protected final static String blankText15 = "";

  protected final static String blankText16 = "";

  /**
   * Resolved once, when the class loads, by MessageCode.get without a language. It is the
   * login-required template into which getPerson substitutes a login link.
   */
  private final static String loginRequiredMessage = MessageCode.get(decryptString(""));

  private final static String blankText17 = "";

  private final static String responseSuffixMessage = MessageCode.get(decryptString(""));

  /**
   * The property defaults to true, so the context path is kept unless it is set to false. When it
   * is false, getContextPath returns an empty string.
   */
  private final static boolean ignoreContextPath = 
    !(SystemProperties.getPropertyAsBoolean(decryptString(""), true));

  /**
   * This and logoffUrl are null when their properties are unset; reLogin and logoff then redirect
   * under the context path instead.
   */
  private final static String reLoginUrl =  
    SystemProperties.getProperty(decryptString(""));

  private final static String logoffUrl =
    SystemProperties.getProperty(decryptString(""));

  private final static String blankText18 = "";

  private static int maxPostSize = 
    SystemProperties.getPropertyAsInteger(decryptString(""), -2);

  /**
   * Public, mutable and shared by every servlet. Zero keeps the normal behaviour; any other value
   * switches redirectWithIssue and AdminServlet.isPermitted to their alternate paths.
   */
  public static int modeFlag = 0;

  static {
    // The setting is read in megabytes with a default of -2. Positive values become bytes, so 5
    // becomes 5 * 1048576 = 5242880, while zero and negative values stay as read.
    if (BaseServlet.maxPostSize > 0) BaseServlet.maxPostSize *= 1024 * 1024;
  }

  protected String getContextPath(HttpServletRequest req)
    throws IOException {

    return ((ignoreContextPath) ? "" : req.getContextPath());
  }

  protected Person getPerson(HttpSession session,
      HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    return getPerson(session, req, res, null);
  }

  protected Person getPerson(HttpSession session,
      HttpServletRequest req, HttpServletResponse res, String message)
    throws ServletException, IOException {

    Person person = null;

    if (session != null)
      person = SessionUtil.getPerson(session);

    // With no session or no person, a warning is logged: the session is inserted at offset 19 of a
    // decryptString text and the caller's address and agent are appended. The response is answered
    // only if it is not yet committed.
    if (person == null) {
      StringBuffer sb = new StringBuffer(decryptString(""));

      sb.insert(19, session).append(getRemoteUser(req));
      Log.warn(sb.toString());

      if ((res != null) && (!(res.isCommitted()))) {
        // Without a caller message, a login link made of the context path and two decryptString
        // parts goes into loginRequiredMessage and the request is forwarded. With a message, that
        // message plus a fixed suffix is written as the body.
        if (message == null) {
          message = new StringBuffer(getContextPath(req)).append(decryptString(""))
            .append(decryptString("")).toString();

          String errorMessage = StringUtil.replace(loginRequiredMessage, decryptString(""), message);
          req.setAttribute(decryptString(""), errorMessage);

          RequestDispatcher rd = req.getRequestDispatcher(decryptString(""));
          rd.forward(req, res);
        } else {
          setTextResponseContentType(req, res);
          res.getWriter().print(new StringBuffer().append(message).append(responseSuffixMessage).toString());
        }
      }
    }

    // A missing person returns null after the response above. A person who is neither admin nor
    // passes doSync() also yields null, but then nothing has been written to the response.
    if ((person == null) || (person.isAdmin()) || (person.doSync())) {
      return person;
    }

    return null;
  }

  protected void setProject(HttpSession session, Person person, HttpServletRequest req)
    throws Exception {
    setProject(session, person, req.getParameter(decryptString("")));
  }

  protected void setProject(HttpSession session, Person person, String projectId)
    throws Exception {
    String errorMessage = null;
    try {
      // A null result from switchProject means the id was not accepted; the id is substituted into
      // the localized message.
      if (person.switchProject(projectId) == null) {
        errorMessage = StringUtil.replace(MessageCode.get(decryptString(""), SessionUtil.getLanguage(session)), projectId);
      }
    }
    catch (InfoException e) {
      Log.warn(new StringBuffer().append(decryptString("")).append(e.toString()).toString());

      errorMessage = new StringBuffer(MessageCode.get(decryptString(""), SessionUtil.getLanguage(session))).append(decryptString(""))
        .append(e.getMessage()).toString();
    }
    catch (Exception e) {
      errorMessage = new StringBuffer(MessageCode.get(decryptString(""), SessionUtil.getLanguage(session))).append(decryptString(""))
        .append(e.getMessage()).append(decryptString(""))
        .append(MessageCode.get(decryptString(""), SessionUtil.getLanguage(session))).toString();

      Log.warn(e);
    }

    // Every failure path ends as one plain Exception that carries only the localized text, not the
    // original exception.
    if (errorMessage != null)
      throw new Exception(errorMessage);
  }

  protected void reLogin(HttpServletRequest req, HttpServletResponse res, String message)
    throws IOException {
    Log.warn(message);

    // Logs the reason first. Then it redirects to the configured re-login URL, or to a
    // decryptString path under the context path.
    if (reLoginUrl == null)
      res.sendRedirect(new StringBuffer().append(getContextPath(req)).append(decryptString("")).toString());
    else {
      res.sendRedirect(reLoginUrl);
    }
  }

  protected String getRequestorProject(HttpSession session, String key) {
    IssueForm issueForm = SessionUtil.getIssueForm(session, key);
    return ((issueForm == null) ? null : issueForm.getProjectId());
  }

  protected void returnToRequestor(HttpSession session, String url, HttpServletResponse res,
      String key, Integer value, Issue issue)
    throws IOException {
    redirectWithIssue(session, url, res, key, value, issue, null);
  }

  protected void returnToRequestor(HttpSession session, String url, HttpServletResponse res,
      String key, Set links)
    throws IOException {
    redirectWithIssue(session, url, res, key, null, null, links);
  }

  private void redirectWithIssue(HttpSession session, String url, HttpServletResponse res,
      String key, Integer value, Issue issue, Set links)
    throws IOException {
    IssueForm form = SessionUtil.getIssueForm(session, key);
    // In the default mode, a missing form under key makes the method return without any redirect,
    // which leaves the response untouched.
    if ((BaseServlet.modeFlag == 0) && (form == null)) {
      return;
    }

    String name = form.getCurrentObjectField();
    int issueId = form.getIssueId();

    // A single value is linked only in the default mode. Otherwise, or when value is null, a
    // non-null links set is added to the form's current object field.
    if ((BaseServlet.modeFlag == 0) && (value != null))
    {
      form.addLink(name, value, issue);
    }
    else if (links != null) {
      form.addLinks(name, links);
    }

    StringBuffer sb = new StringBuffer(url);

    // There are three targets: the alternate mode, a new issue (issueId 0) and an existing issue.
    // Each gets its own path and first parameter name, and that parameter's value is the project
    // id appended below.
    if (BaseServlet.modeFlag != 0) {
      sb.append(decryptString("")).append('?').append(decryptString(""))
        .append('=');
    }
    else if (issueId == 0) {
      sb.append(decryptString("")).append('?').append(decryptString(""))
        .append('=');
    } else {
      sb.append(decryptString("")).append('?').append(decryptString(""))
        .append('=');
    }

    sb.append(form.getProjectId()).append('&').append(decryptString(""))
      .append('=').append(key);
    // Trace in the default mode with issueId 42: url, path, '?', name, '=', project id, '&', name,
    // '=', key, '&', name, '=42', then a fixed tail. With issueId 0 the id pair is left out; the
    // alternate mode adds neither the id nor the tail.
    if (BaseServlet.modeFlag == 0)
    {
      if (issueId != 0)
      {
        sb.append('&').append(decryptString("")).append('=')
          .append(Integer.toString(issueId));
      }

      sb.append(decryptString(""));
    }

    res.sendRedirect(sb.toString());
  }

  protected void logoff(HttpServletRequest req, HttpServletResponse res)
    throws IOException {
    if (logoffUrl == null)
      res.sendRedirect(new StringBuffer().append(getContextPath(req)).append(decryptString("")).toString());
    else
      res.sendRedirect(logoffUrl);
  }

  protected String getMessageError(HttpSession session, Throwable t)
  {
    return getMessageError(SessionUtil.getLanguage(session), t);
  }

  protected String getMessageError(HttpSession session, String message)
  {
    return getMessageError(SessionUtil.getLanguage(session), message);
  }

  protected String getMessageError(String language, Throwable t)
  {
    return getMessageError(language, (t != null) ? t.getMessage() : null);
  }

  protected String getMessageError(String language, String message)
  {
    // Starts with the localized error prefix. A non-null message follows after one space; a null
    // one is replaced by a separator and a localized default text. getMessageWarn below has the
    // same layout with the warning prefix.
    StringBuffer sb = new StringBuffer(MessageCode.get(decryptString(""), language));

    if (message != null)
      sb.append(' ').append(message);
    else {
      sb.append(decryptString("")).append(MessageCode.get(decryptString(""), language));
    }

    return sb.toString();
  }

  protected String getMessageWarn(HttpSession session, Throwable t)
  {
    return getMessageWarn(SessionUtil.getLanguage(session), t);
  }

  protected String getMessageWarn(String language, Throwable t)
  {
    return getMessageWarn(language, (t != null) ? t.getMessage() : null);
  }

  protected String getMessageWarn(HttpSession session, String message)
  {
    return getMessageWarn(SessionUtil.getLanguage(session), message);
  }

  protected String getMessageWarn(String language, String message)
  {
    StringBuffer sb = new StringBuffer(MessageCode.get(decryptString(""), language));

    if (message != null)
      sb.append(' ').append(message);
    else {
      sb.append(decryptString("")).append(MessageCode.get(decryptString(""), language));
    }

    return sb.toString();
  }

  protected String getMessage(Throwable t)
  {
    String message;
    if ((message = t.getMessage()) == null) {
      message = blankText16;
    }

    return message;
  }

  protected boolean isErrorMessage(HttpSession session, String message)
  {
    if ((message == null) || (message.length() == 0)) {
      return false;
    }

    // Recognizes texts that getMessageError built from a message: they start with the language's
    // error prefix and, if longer than it, have a space right after it. With prefix P, 'P' and 'P
    // text' qualify but 'Px' does not. Null or empty input never does.
    String language = SessionUtil.getLanguage(session);
    String prefix = MessageCode.get(decryptString(""), language);
    boolean ret = message.startsWith(prefix);
    if ((ret) && (message.length() > prefix.length())) {
      ret = message.charAt(prefix.length()) == ' ';
    }

    return ret;
  }

  protected String encode(HttpServletRequest req, String text) {
    return encode(req.getSession(false), text);
  }

  protected String encode(HttpSession session, String message)
  {
    // Returns whatever SessionUtil.setMessage gives back for the stored text. postError appends
    // that value to its redirect URL.
    return SessionUtil.setMessage(session, message);
  }

  protected String encode(String enc, String text)
  {
    String result = null;
    try {
      result = URLEncoder.encode(text, enc);
    } catch (UnsupportedEncodingException e) {
      // When the encoder rejects the encoding name, encode falls back to the one-argument encode;
      // decode below does the same.
      result = URLEncoder.encode(text);
    }

    return result;
  }

  protected String decode(HttpServletRequest req, String text) {
    return decode(req.getCharacterEncoding(), text);
  }

  protected String decode(String enc, String text)
  {
    String result = null;
    try {
      result = URLDecoder.decode(text, enc);
    } catch (UnsupportedEncodingException e) {
      result = URLDecoder.decode(text);
    }

    return result;
  }

  protected void setTextResponseContentType(HttpServletRequest req,
      HttpServletResponse res) {
    ServletUtil.setHtmlContentType(req, res, req.getCharacterEncoding());
  }

  protected void setNoCache(HttpServletRequest req, HttpServletResponse res)
  {
    JspUtil.setCacheControl(req, res);
  }

  protected void postError(HttpSession session, HttpServletRequest req, HttpServletResponse res,
      StringBuffer sb, String servletName)
    throws IOException
  {
    // Logs the servlet name, the localized message, the caller's address and agent and the content
    // length. It then stores the message in the session and redirects to sb with the returned
    // value appended, which also changes the caller's sb.
    String msg = MessageCode.get(decryptString(""), SessionUtil.getLanguage(session));
    Log.warn(new StringBuffer(servletName).append(':').append(' ').append(msg)
      .append(System.getProperty(decryptString("")))
      .append(decryptString("")).append(getRemoteUser(req)).append(System.getProperty(decryptString("")))
      .append(decryptString("")).append(req.getContentLength()).toString());

    String message = SessionUtil.setMessage(session, msg);
    res.sendRedirect(sb.append(message).toString());
  }

  protected String getUserAgent(HttpServletRequest req) {
    return req.getHeader(decryptString(""));
  }

  protected String getRemoteAddr(HttpServletRequest req) {
    // A request header named by decryptString takes precedence; the container's remote address is
    // used only when that header is absent.
    String remoteAdr = req.getHeader(decryptString(""));
    if (remoteAdr == null) {
      remoteAdr = req.getRemoteAddr();
    }

    return remoteAdr;
  }

  protected String getRemoteUser(HttpServletRequest req) {
    // Address and user agent are joined by one space; a missing agent appears as the text null.
    return new StringBuffer().append(getRemoteAddr(req)).append(' ').append(getUserAgent(req)).toString();
  }

  protected String getServerUrl(HttpServletRequest req) {
    StringBuffer reqUrl = req.getRequestURL();
    int index = reqUrl.indexOf(req.getServletPath());
    return ((index == -1) ? null : reqUrl.substring(0, index));
  }

  protected int getMaxPostSize()
  {
    // Bytes when a positive megabyte value was configured, otherwise the raw setting, which is -2
    // by default.
    return BaseServlet.maxPostSize;
  }

  protected boolean isNotPostMethod(HttpServletRequest req)
  {
    return (!(decryptString("").equalsIgnoreCase(req.getMethod())));
  }

  protected void methodNotAllowed(HttpServletRequest req, HttpServletResponse res) {
    setTextResponseContentType(req, res);
    res.setStatus(405);
  }

  protected boolean isValidRequest(HttpServletRequest req, HttpSession session) {
    String token = req.getParameter(decryptString(""));
    return SessionUtil.validToken(session, token);
  }

  protected String getReferer(HttpServletRequest req) {
    return req.getHeader(decryptString(""));
  }

  protected StringBuffer getPageUri(HttpServletRequest req, String pageUri)
    throws IOException
  {
    String contextPath = getContextPath(req);
    return new StringBuffer(contextPath).append(pageUri);
  }

  protected Map getParameterMap(HttpServletRequest req) {
    Map result = new HashMap();
    Enumeration e = req.getParameterNames();
    while ((e != null) && (e.hasMoreElements())) {
      String key = (String)e.nextElement();
      if (key != null) {
        String[] values = req.getParameterValues(key);
        // Parameters whose value array is null or empty are left out, so every entry holds at
        // least one value.
        if ((values != null) && (values.length != 0))
          result.put(key, values);
      }
    }
    return result;
  }

  // Reverses the XOR obfuscation of string literals; expects a non-empty input.
  private static String decryptString(String encrypted)
  {
    // Each character is XORed with one of five fixed keys, chosen by its index mod 5. Applying the
    // method twice gives the input back.
    char[] chars = encrypted.toCharArray();
    int length = chars.length;

    int j = 0;
    do {
      switch (j % 5) {
      case 0:
        chars[j] = (char)(chars[j] ^ 0x63);
        break;
      case 1:
        chars[j] = (char)(chars[j] ^ 0x67);
        break;
      case 2:
        chars[j] = (char)(chars[j] ^ 0x5);
        break;
      case 3:
        chars[j] = (char)(chars[j] ^ 0x3B);
        break;
      default:
        chars[j] = (char)(chars[j] ^ 0x56);
      }
      ++j;
    } while (j < length);
    return new String(chars);
  }
}
