/*
 * Handles forgot-password posts: it finds an account from a submitted login name or email address,
 * replaces that account's password with a newly generated one, mails it, and redirects with a
 * message code. Both init and doPost check AppContext.getEnableForgotPassword, so while the
 * feature is off the base class is not initialized and posts get no response. doPost tries the
 * login name first, treating the system administrator name separately, and then the email address.
 * Missing, unknown and alias addresses are rejected before the person store is queried, and the
 * redirect after a reset is limited by isLocalUri.
 */
package com.normenix.servlet;

import com.normenix.bean.AppContext;
import com.normenix.bean.PasswordEmailTemplate;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.SystemAdmin;
import com.normenix.bean.UserManager;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.Mailer;
import com.normenix.security.PasswordGenerator;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordServlet extends BaseServlet {
    private static final String EMPTY = "";

    public void init(ServletConfig config) throws ServletException {
        if (AppContext.getEnableForgotPassword()) {
            super.init(config);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!AppContext.getEnableForgotPassword()) {
            return;
        }

        StringBuffer pageUri = getPageUri(request, decodeString(EMPTY));
        String user = request.getParameter(decodeString(EMPTY));
        String email = null;
        Persons persons = Persons.getInstance();
        Person person = null;
        boolean isSuperUser = false;

        // if login name is provided, find username and email
        if (user != null) {
            user = user.trim();
            if (user.length() > 0) {
                // The administrator name matches case-insensitively; in that case email stays
                // null, so the administrator must also send an address equal to the stored admin
                // email.
                isSuperUser = user.equalsIgnoreCase(SystemAdmin.getUsername());
                if (!isSuperUser) {
                    // The typed login is mapped to the stored username; when that fails, user
                    // becomes null and the email parameter is the only remaining way in.
                    user = persons.getUsername(user);
                    if (user != null) {
                        email = persons.getEmail(user);
                    }
                }
            }
        }
        
        // if email provided, find username
        if (email == null) {
            // Reached when the login was absent, blank, unknown, had no stored email, or was the
            // administrator.
            email = request.getParameter(decodeString(EMPTY));
            if (email != null) {
                if (email.indexOf('@') != -1) {
                    EmailAddress emailAddress = new EmailAddress(email.trim());
                    if (isSuperUser) {
                        person = SystemAdmin.getAdmin();
                        // If the address does not match, both are cleared; person null with user
                        // still set then ends in the missing-email redirect below.
                        if (!emailAddress.equals(person.getEmail())) {
                            person = null;
                            email = null;
                        }
                    } else if (UserManager.isSystemUser(emailAddress)) {
                        // A recognised system address supplies both the username and the
                        // normalised address, overwriting any username found from the login field.
                        user = emailAddress.getUser();
                        email = emailAddress.getAddress();
                    } else {
                        email = null;
                    }
                } else {
                    email = null;
                }
            }
        }
        
        // reset the password and email the new one to the user
        if (person == null) {
            // Checked in order (no user, no email, alias address), each redirecting with its own
            // message; the administrator path skips these because person is already set.
            if (user == null) {
                response.sendRedirect(pageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
                return;
            }
            if (email == null) {
                response.sendRedirect(pageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
                return;
            }
            if (EmailAddress.isAlias(email)) {
                response.sendRedirect(pageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
                return;
            }
        }
        try {
            if (person == null) {
                // The lookup includes deactivated accounts, so an inactive person gets the
                // distinct message in the else branch rather than the not-found one.
                person = persons.getPersonWithDeactivated(user);
            }
            if (person == null) {
                response.sendRedirect(pageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
                return;
            }
            if (person.isActive()) {
                String password = new PasswordGenerator().get();
                // The new password is stored before the mail is sent, so if sending throws, the
                // catch redirects with an error while the password has already changed.
                person.updatePassword(password);
                sendPasswordEmail(email, user, password);
                Log.info(new StringBuffer(decodeString(EMPTY)).insert(30, email).append(getRemoteAddr(request)).toString());
                String nextPage = request.getParameter(decodeString(EMPTY));
                StringBuffer nextPageUri;
                // Absent or off-server targets fall back to a fixed page, keeping the redirect on
                // this server.
                if (nextPage == null || !isLocalUri(request, nextPage)) {
                    nextPageUri = getPageUri(request, decodeString(EMPTY)).append(decodeString(EMPTY));
                    response.sendRedirect(nextPageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
                } else {
                    nextPageUri = new StringBuffer(nextPage);
                    // The suffix is added only when nextPage does not already end with it, so it
                    // is not doubled.
                    if (!nextPage.endsWith(decodeString(EMPTY))) {
                        nextPageUri.append(decodeString(EMPTY));
                    }
                    response.sendRedirect(nextPageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
                }
            } else {
                response.sendRedirect(pageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
            }
        } catch (Exception ex) {
            // Any failure during lookup, update or mailing is logged and answered with an error
            // redirect.
            Log.error(decodeString(EMPTY), ex);
            response.sendRedirect(pageUri.append(encode(request, MessageCode.get(decodeString(EMPTY), request.getParameter(decodeString(EMPTY))))).toString());
        }
    }
    
    /**
     * Fills the default template body by replacing two placeholders with the username and the
     * plaintext password, then sends it to the given address; exceptions propagate to doPost's
     * catch.
     */
    private void sendPasswordEmail(String email, String username, String password) throws Exception {
        String subject = PasswordEmailTemplate.getDefault().getSubject();
        String msgBody = PasswordEmailTemplate.getDefault().getBody();
        msgBody = StringUtil.replace(msgBody, decodeString(EMPTY), username);
        msgBody = StringUtil.replace(msgBody, decodeString(EMPTY), password);
        Mailer mailer = Mailer.getMailer();
        mailer.send(email, subject, msgBody, false);
    }

    /**
     * A URI without a scheme is accepted only if it has no authority, so "/app/home" passes while
     * "//other.example/x" fails. Absolute URIs must be http or https with a host equal, ignoring
     * case, to request.getServerName(); ports are not compared. Unparseable input and schemes such
     * as "javascript" return false.
     */
    private static boolean isLocalUri(HttpServletRequest request, String uri) {
        try {
            URI target = new URI(uri);
            if (target.getScheme() == null) {
                return target.getRawAuthority() == null;
            }
            String scheme = target.getScheme();
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                return false;
            }
            return target.getHost() != null && target.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    // XOR-decodes an obfuscated string literal with a five-byte key
    private static String decodeString(String encodedString) {
        char chars[] = encodedString.toCharArray();
        int length = chars.length;
        // The key constant cycles with i % 5, so positions 0, 5, 10 share one constant; XOR is its
        // own inverse, and the output has the input's length.
        for (int i = 0; i < length; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 0x75 : 0x3d : 0x36 : 0x38 : 0x53));

        return new String(chars);
    }
}
