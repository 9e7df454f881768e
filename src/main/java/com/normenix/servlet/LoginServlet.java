/*
 * Handles sign-in, sign-off and project switching over HTTP, with GET requests delegated to the
 * POST handler. Each request first settles an action code, possibly after applying a character
 * encoding named by the bare query string. A present action either ends the session or switches
 * the signed-in person's project. No action means a sign-in attempt, using either posted
 * credentials or a person already authenticated by SingleSignOn. A successful attempt rebuilds the
 * session through loginSession, sets a cookie holding the SessionUtil value and redirects to an
 * admin page or a checked local return path.
 */
package com.normenix.servlet;

import com.normenix.bean.DefaultEmailTrigger;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends BaseServlet {
    private static final String emptyValue       = "";
    protected static final String emptyPrefix    = "";
    protected static final String emptySuffix    = "";
    private static final String emptyToken       = "";
    private static final String emptyLabel       = "";

    public void init(ServletConfig config)
           throws ServletException {
        super.init(config);
    }

    /**
     * GET reaches the same logic, but posted credentials are still refused for non-POST requests
     * by the isNotPostMethod check further down.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException {
        String contextPath = getContextPath(request);
        Person person = null;

        String characterEncoding = request.getCharacterEncoding();
        String actionCode = request.getQueryString();

        // A query string with no '=' is taken as a character encoding name rather than as
        // parameters, so "UTF-8" as the whole query selects that encoding.
        if (actionCode == null || actionCode.indexOf('=') != -1)
            actionCode = request.getParameter(decodeString(""));
        else {
            if (!actionCode.equalsIgnoreCase(characterEncoding)) {
                try {
                    // This must run before the first getParameter call, because the servlet
                    // container parses parameters once using whatever encoding is set at that
                    // moment; an unknown encoding is silently ignored and the existing one stays.
                    request.setCharacterEncoding(actionCode);
                } catch (Exception ignore) { }
            }

            actionCode = request.getParameter(decodeString(""));
        }

        HttpSession session = request.getSession(false);

        // A request without an action is a login attempt
        if (actionCode != null) {
            actionCode = actionCode.trim();

            // The sign-off action drops the session and its cookie, using the same context path
            // the cookie was set with, before handing over to logoff.
            if (actionCode.equalsIgnoreCase(decodeString(""))) {
                if (session != null) {
                    session.invalidate();
                    removeCookie(response, decodeString(""), contextPath);
                }

                logoff(request, response);
                return;
            }
            else if (actionCode.equalsIgnoreCase(decodeString(""))) {
                // The project switch only acts when a person is found; it redirects to the
                // requestor only when the requested project is now the person's current one, and
                // otherwise to a default page.
                person = getPerson(session, request, response);

                if (person != null) {
                    String queryHash = request.getParameter(decodeString(""));

                    try {
                        setProject(session, person, request);

                        if (queryHash != null && person.getProjectId().equals(getRequestorProject(session, queryHash)))
                            returnToRequestor(session, contextPath, response, queryHash, null);
                        else response.sendRedirect(getPageUri(request, decodeString("")).toString());
                    }
                    catch (Exception e) {
                        response.sendRedirect(getPageUri(request, decodeString(""))
                                        .append(encode(session, getMessageError(session, e)))
                                        .toString());
                    }
                }
            }

            // Any action code, including one matching neither branch, ends processing here, so
            // only requests without an action go on to sign-in.
            return;
        }

        // Base location for every sign-in error redirect below; each failure appends its encoded
        // message to this buffer.
        StringBuffer sb = new StringBuffer(contextPath)
                              .append(decodeString(""))
                              .append(decodeString(""));

        String username = request.getParameter(decodeString(""));
        String password = request.getParameter(decodeString(""));

        // Without a password, fall back to a person already signed on elsewhere
        if (password == null && session != null)
            person = SingleSignOn.getPersonAuthenticated(session);

        boolean singleSignOn = false;

        // An authenticated single-sign-on person supplies the username, and the posted credential
        // checks are skipped entirely.
        if (person != null && person.isAuthenticated()) {
            username = person.getUsername();
            singleSignOn = true;
        }
        else if (isNotPostMethod(request)) {
            methodNotAllowed(request, response);
            return;
        }
        else if (username == null) {
            postError(session, request, response, sb, decodeString(""));
            return;
        }
        else if (password == null) {
            postError(session, request, response, sb, decodeString(""));
            return;
        }
        else {
            username = username.trim();
            password = password.trim();

            int length = username.length();

            // Values are trimmed first, so a username of only spaces counts as empty and is
            // rejected with a message.
            if (length == 0) {
                response.sendRedirect(sb.append(encode(session,
                		MessageCode.get(decodeString(""), request.getParameter(decodeString("")))
                                       )).toString());
                return;
            }
            else if (password.length() == 0) {
                response.sendRedirect(sb.append(encode(session,
                		MessageCode.get(decodeString(""), request.getParameter(decodeString("")))
                                       )).toString());
                return;
            }
            else if (!username.equalsIgnoreCase(Group.ADMIN)
                        && !Ldap.returnCompleteUser()
                          && !Persons.getInstance().contains(username, true)) {
                String mailListLabel = request.getParameter(decodeString(""));
                String protocolError = MessageCode.get(decodeString(""), mailListLabel);
                protocolError = StringUtil.replace(protocolError, username);
                protocolError = getMessageError(mailListLabel, protocolError);

                response.sendRedirect(sb.append(encode(session, protocolError)).toString());
                return;
            }
        }

        String remoteUser = getRemoteUser(request);

        if (singleSignOn)
            remoteUser += decodeString("");

        try {
            // A fresh Person is used unless the existing one came authenticated from single
            // sign-on, which keeps that object and its state.
            if (session == null || person == null || !person.isAuthenticated())
                person = new Person();

            // Failed authentication surfaces as InfoException and lands in the first catch below
            // with the remote user logged.
            person.login(username, password);

            if (!singleSignOn) {
                if (person.isAuthenticated()) {
                    remoteUser += decodeString("");
                }
            }

            session = loginSession(session, request, person);

            setCookie(response,
                      decodeString(""),
                      SessionUtil.addCookie(session),
                      contextPath);

            // Admins always go to a fixed page and never to the requested return path; a pending
            // logging initialisation error is attached as a warning.
            if (person.isAdmin()) {
                StringBuffer redirectionLocation = new StringBuffer(contextPath)
                                                          .append(decodeString(""));

                String exceptionMessage = Log.getInitError();

                if (exceptionMessage != null) {
                    String warningMessage = new StringBuffer(decodeString(""))
                                                   .append(exceptionMessage)
                                                   .toString();

                    redirectionLocation.append(decodeString(""))
                                      .append(encode(session, getMessageWarn(session, warningMessage)));
                }

                response.sendRedirect(redirectionLocation.toString());
            }
            else {
                String returnTo       = request.getParameter(decodeString(""));
                String queryHash      = request.getParameter(decodeString(""));
                String requestLocator = null;

                // The return path is used only when non-empty, free of a marker substring and
                // accepted by isLocalPath; anything else falls back to a default page, which keeps
                // redirects inside this host.
                if (returnTo == null || returnTo.length() <= 0 || returnTo.indexOf(decodeString("")) != -1
                        || !isLocalPath(returnTo)) {
                    requestLocator = getPageUri(request, decodeString(""))
                                          .toString();
                }
                else {
                    String path = request.getContextPath();

                    // Rewrites the request's own context path to the one used for links when the
                    // two differ.
                    if (!contextPath.equals(path))
                        returnTo = StringUtil.replace(returnTo, path, contextPath);

                    // Pulls the project value out of the return path: with the '=' after the
                    // marker at index 10 and the next '&' at 14, queryHash becomes the characters
                    // at 11 to 13; with no '&' it runs to the end.
                    int index = returnTo.indexOf(decodeString(""));

                    if (index != -1) {
                        index = returnTo.indexOf('=', index);
                        int lastIndex = returnTo.indexOf('&', index);

                        if (lastIndex == -1)
                            lastIndex = returnTo.length();

                        queryHash = returnTo.substring(index + 1, lastIndex);
                    }

                    requestLocator = returnTo;
                }

                // Switches project only when a value was given and differs from the current one; a
                // failed switch redirects with the error and skips the return path.
                if (queryHash != null && queryHash.length() > 0 && !queryHash.equals(person.getProjectId())) {
                    try {
                        setProject(session, person, queryHash);
                    }
                    catch (Exception e) {
                        response.sendRedirect(getPageUri(request, decodeString(""))
                                        .append(encode(session, getMessageError(session, e)))
                                        .toString());
                        return;
                    }
                }

                response.sendRedirect(requestLocator);
            }

            Log.info(StringUtil.replace(StringUtil.replace(MessageCode.get(decodeString("")), username), decodeString(""), remoteUser));
        }
        catch (InfoException ie) {
            Log.info(new StringBuffer(ie.getMessage())
                               .append(decodeString(""))
                               .append(remoteUser)
                               .toString());

            String errorMessage = getMessageError(session, ie);

            // A committed response cannot be redirected again, so the error is only logged in that
            // case.
            if (response.isCommitted()) return;

            response.sendRedirect(sb.append(encode(session, errorMessage)).toString());
        }
        catch (Exception ex) {
            String errorMessage = getMessageError(session, ex);

            Log.error(remoteUser, ex);

            if (response.isCommitted()) return;

            // Unexpected failures forward to an error page with the message as a request attribute
            // instead of redirecting to the sign-in page.
            request.setAttribute(decodeString(""), errorMessage);
            request.getRequestDispatcher(decodeString(""))
                   .forward(request, response);
        }
    }

    /**
     * Keeps the existing session only when it already belongs to the same person id. A session
     * holding another person, or none, is invalidated, so getSession(true) then creates a new one.
     * Project queries of a replaced person are cleared first, while the old session is still
     * valid. The person, a client date and a language are stored, and a guest email trigger may be
     * saved.
     */
    protected HttpSession loginSession(HttpSession session, HttpServletRequest request, Person person) {
        Person p = null;

        if (session != null) {
            p = SessionUtil.getPerson(session);

            if ((p != null) && p.getId() != person.getId()) {
                removeProjectQueries(session, p);
                p = null;
            }
        }

        if (session != null && p == null)
            session.invalidate();

        HttpSession newSession = request.getSession(true);
        SessionUtil.setPerson(newSession, person);

        DateTime clientDateTime = null;
        String clientDate = request.getParameter(decodeString(""));

        if (clientDate != null) {
            try {
                // The client date arrives as an integer; an unparsable value leaves the server's
                // current time in place.
                int clientDateInt = StringUtil.toInt(clientDate);
                clientDateTime = new DateTime(clientDateInt);
            }
            catch (NumberFormatException ignore) { }
        }

        if (clientDateTime == null)
            clientDateTime = new DateTime();

        SessionUtil.setDateTime(newSession, clientDateTime);
        SessionUtil.setLanguage(newSession, request.getParameter(decodeString("")));
        saveGuestEmailTrigger(person);
        return newSession;
    }

    /**
     * Clears the stored query of each project in the person's project list; admins and people with
     * an empty or null list are skipped.
     */
    private void removeProjectQueries(HttpSession session, Person person) {
        if (session == null || person.isAdmin()) return;
        DynamicField projectList = person.getProjectList();
        if (projectList == null || projectList.isEmpty()) return;

        for (String projectId : (Set<String>) projectList.getValueList())
            SessionUtil.removeQuery(session, projectId);
    }

    protected static boolean isLocalPath(String location) {
        for (int i = 0; i < location.length(); ++i) {
            if (location.charAt(i) < 0x20 || location.charAt(i) == 0x7f) return false;
        }

        if (location.startsWith("//") || location.startsWith("/\\") || location.startsWith("\\"))
            return false;

        int colon = location.indexOf(':');
        if (colon == -1) return true;

        for (int i = 0; i < colon; ++i) {
            char c = location.charAt(i);
            if (c == '/' || c == '?' || c == '#') return true;
        }

        return false;
    }

    /**
     * Saves a default email trigger only when the feature is enabled, the person is in the guest
     * group and is not an alias.
     */
    private void saveGuestEmailTrigger(Person person) {
        if (DefaultEmailTrigger.isEnabled()
                && Group.getInstance().isGuest(person.getGroup())
                && !person.isAlias())
            new DefaultEmailTrigger(person).save();
    }

    protected void setCookie(HttpServletResponse response,
                             String name,
                             String value,
                             String path) {
        // No max age is set, so the cookie lives only until the browser closes, scoped to the
        // given path.
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        response.addCookie(cookie);
    }

    protected void removeCookie(HttpServletResponse response,
                                String name,
                                String path) {
        // Max age 0 tells the browser to delete the cookie; the path must match the one given to
        // setCookie or the original stays.
        Cookie cookie = new Cookie(name, emptyValue);
        cookie.setPath(path);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decodeString(String value) {
        char[] buffer = value.toCharArray();
        int length = buffer.length;
        boolean check = (length > 1);

        // The first character is always transformed before any bound check; after that check is
        // set on every pass, so the loop returns once i reaches the length. For a three-character
        // input, positions 0, 1 and 2 are XORed with the first three key values and the buffer is
        // returned.
        for (int i = 0; ; ++i) {
            if (check) {
                if (i >= length) return new String(buffer);
                else check = false;
            }

            int code;

            // The key repeats every five characters, chosen by the position modulo 5.
            switch (i % 5)
            {
            case 0: code = 0x5f; break;
            case 1: code = 0x0c; break;
            case 2: code = 0x72; break;
            case 3: code = 0x25; break;
            default: code = 0x1c; break;
            }

            buffer[i] = (char)(buffer[i] ^ code);

            if (length != 0)
                check = true;
        }
    }
}
