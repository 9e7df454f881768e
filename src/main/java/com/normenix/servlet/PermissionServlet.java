/*
 * Handles an administrator's post that sets, for one project, which groups are denied or read-only
 * on each controlled field, then saves and redirects to the context path with a message. Checks
 * run in a fixed order: session person, request validity, Admin record, then project permission.
 * Only after all of them pass are the field settings changed, derived denied fields rebuilt, the
 * field base saved and the cached project entry invalidated.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldBase;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PermissionServlet extends AdminServlet {
    private static final String EMPTY = "";

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Person user = getPerson(session, request, response);
        // When getPerson gives null or isValidRequest fails, this method returns without writing
        // anything further.
        if (user == null)
            return;
        if (!isValidRequest(request, session))
            return;
        Admin admin = user.getAdmin();
        // Persons without an Admin record are sent to doDenied.
        if (admin == null) {
            doDenied(session, request, response, decodeString(EMPTY));
            return;
        }

        String nextPage = getContextPath(request);
        StringBuffer nextPageUrl = new StringBuffer(nextPage).append(decodeString(EMPTY));
        String id = request.getParameter(decodeString(EMPTY));
        // A missing or empty project id skips to the error redirect in the final else branch.
        if (id != null && id.length() > 0) {
            Project project = Project.getInstance(id);
            if (isPermitted(user, project)) {
                FieldBase fieldBase = project.getFieldBase();
                String controlledFields[] = project.controlledFields();

                for (int i = 0; i < controlledFields.length; i++) {
                    String fieldName = controlledFields[i];
                    // Denied groups come from the parameter named after the field, read-only
                    // groups from the field name plus a suffix; an absent parameter passes null to
                    // the setter.
                    String values[] = request.getParameterValues(fieldName);
                    fieldBase.setDeniedGroups(fieldName, values);
                    values = request.getParameterValues(fieldName + decodeString(EMPTY));
                    fieldBase.setReadOnlyGroups(fieldName, values);
                }

                // Runs after every field has been updated so it sees the complete new settings.
                project.setupDeniedFields();

                try {
                    fieldBase.save();
                    // The cache is invalidated only after save succeeds; if save throws, nothing
                    // is invalidated and the error is logged after the redirect has been sent.
                    ReloadableManager.invalidate(decodeString(EMPTY), id);

                    // The success message has the project id substituted into it before encoding.
                    nextPageUrl.append(encode(request, StringUtil.replace(MessageCode.get(decodeString(EMPTY), SessionUtil.getLanguage(session)), id)));
                    response.sendRedirect(nextPageUrl.append(decodeString(EMPTY)).append(id).toString());
                } catch (Exception ex) {
                    String language = SessionUtil.getLanguage(session);
                    String errorMsg = StringUtil.replace(MessageCode.get(decodeString(EMPTY), language), id);
                    response.sendRedirect(nextPageUrl.append(encode(request, getMessageError(language, errorMsg))).toString());
                    Log.error(errorMsg, ex);
                }
            } else {
                doDenied(session, request, response, decodeString(EMPTY));
            }
        } else {
            String language = SessionUtil.getLanguage(session);
            String msg = StringUtil.replace(MessageCode.get(decodeString(EMPTY), language), decodeString(EMPTY));
            response.sendRedirect(nextPageUrl.append(encode(request, getMessageError(language, msg))).toString());
        }
    }

    // XOR-decodes an obfuscated string literal with a five-byte key
    private static String decodeString(String encodedString) {
        char chars[] = encodedString.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 0x6d : 0x7d : 0x3f : 0x42 : 0x57));

        return new String(chars);
    }
}
