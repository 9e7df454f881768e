/*
 * Shared base for servlets that edit a Person from request parameters. setPassword reports by
 * return value whether a password was set or a current-password check failed, and setPerson copies
 * each supplied field that differs from the stored value and reports whether anything changed.
 * Free-text values are trimmed and passed through HtmlParser.sanitize before comparison, and a
 * null result from sanitize leaves the field untouched.
 */
package com.normenix.servlet;

import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.security.MD5;
import com.normenix.security.PasswordGenerator;
import com.normenix.util.HtmlParser;
import com.normenix.util.Reloadable;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class PersonServlet extends BaseServlet {
    /**
     * Returns 1 after hashing a new password, -1 when validate is true and the current password is
     * missing or its salted MD5 differs from the stored hash, and 0 when no usable password was
     * sent for an existing person. A blank value for a new person (id 0) gets a generated password
     * without validation; for example, id 0 with "  " returns 1.
     */
    protected int setPassword(Person person, HttpServletRequest request, boolean validate) throws IOException, ServletException {
        String param = request.getParameter(decodeString(""));
        if (param != null) {
            param = param.trim();
            if (param.length() > 0) {
                if (validate) {
                    String currentPassword = request.getParameter(decodeString(""));
                    if (currentPassword == null || currentPassword.length() == 0 || !MD5.hash(currentPassword, person.getSalt()).equals(person.getPassword())) {
                        return -1;
                    }
                }
                person.hashPassword(param);
                return 1;
            } else if (person.getId() == 0) {
                PasswordGenerator passwordGenerator = new PasswordGenerator();
                person.hashPassword(passwordGenerator.get());
                return 1;
            }
        }

        return 0;
    }

    protected boolean setPerson(Person person, HttpServletRequest request) throws IOException, ServletException {
        boolean changed = false;
        String param = request.getParameter(decodeString(""));
        if (param != null) {
            param = param.trim();
            param = HtmlParser.sanitize(param);
            // Equal values leave changed false, so a resubmitted form with no edits reports no
            // change.
            if (param != null && param.length() > 0 && !param.equals(person.getFullname())) {
                person.setFullname(param);
                changed = true;
            }
        }

        param = request.getParameter(decodeString(""));
        if (param != null) {
            param = param.trim();
            // only an administrator sets a person's group
            if (param.length() > 0 && Group.getInstance().contains(param) && !param.equals(person.getGroup())
                    && SessionUtil.isAdminUser(request.getSession(false))) {
                person.setGroup(param);
                changed = true;
            }
        }

        param = request.getParameter(decodeString(""));
        if (param != null) {
            param = param.trim();
            param = HtmlParser.sanitize(param);
            if (param != null && param.length() > 0 && !param.equals(person.getDefaultProjectId())) {
                person.setDefaultProject(param);
                changed = true;
            }
        }

        param = request.getParameter(decodeString(""));
        // the email is only updated when no alias parameter was sent
        if (param != null) {
            // If the alias parameter is present, the email parameter is ignored; a person not yet
            // an alias is switched over and counted as changed.
            if (person.isAlias()) {
                param = request.getParameter(decodeString(""));
            } else {
                person.setAlias();
                changed = true;
                param = request.getParameter(decodeString(""));
            }
        } else {
            param = request.getParameter(decodeString(""));
            if (param != null) {
                param = param.trim();
                param = HtmlParser.sanitize(param);
                // The comparison ignores case, so a change only in letter case is not applied.
                if (param != null && param.length() > 0 && !param.equalsIgnoreCase(person.getEmail())) {
                    validateEmail(param);
                    person.setEmail(param);
                    changed = true;
                }
            }
            param = request.getParameter(decodeString(""));
        }

        // In every branch param now holds the value used for euid; an absent parameter clears a
        // stored euid, e.g. stored "x" with no parameter becomes null and sets changed.
        param = param != null ? HtmlParser.sanitize(param.trim()) : param;
        if (param != null && !param.equals(person.getEuid())) {
            person.setEuid(param);
            changed = true;
        } else if (param == null && person.getEuid() != null) {
            person.setEuid(param);
            changed = true;
        }

        if (Reloadable.reloadEnabled) {
            // The counter is bumped whenever reloading is enabled, whether or not anything
            // changed.
            modeFlag++;
        }

        return changed;
    }

    private void validateEmail(String email) {
    }

    // XOR-decodes an obfuscated string literal with a five-byte key
    private static String decodeString(String encodedString) {
        char chars[] = encodedString.toCharArray();
        int length = chars.length;
        // As in the other servlets, the constant is picked by i % 5 and the same routine undoes
        // itself.
        for (int i = 0; i < length; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 0x15 : 0x2d : 0xf : 0x39 : 0x79));

        return new String(chars);
    }
}
