/*
 * Handles a POST that saves a project's routing setup as an Assignment, or, when an escalation
 * count is sent, as an Escalation. doPost checks that the caller is an admin allowed on the
 * project, then resolves one or two menu fields of that project. Each value of the first field
 * (and each value of the second, if present) maps to request parameters named by a prefix plus
 * indexes. The collected object is merged into the project's current one through update(), and a
 * cached entry keyed by the project id is invalidated when that reports a change. The request ends
 * with a redirect carrying a localized message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Assignment;
import com.normenix.bean.Escalation;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RoutingServlet extends AdminServlet {

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Person person = getPerson(session, request, response);
        // When either check fails this method writes nothing further and just returns.
        if (person == null || !isValidRequest(request, session)) return;

        Admin admin = person.getAdmin();
        // Only a person with an Admin object goes on; everyone else is sent to doDenied.
        if (admin == null) {
            doDenied(session, request, response, decode(""));
            return;
        }

        String id = request.getParameter(decode(""));
        // A missing or blank id redirects back with an error message, and no project is looked up.
        if (id == null || id.trim().length() == 0) {
            String language = SessionUtil.getLanguage(session);
            String message = StringUtil.replace(MessageCode.get(decode(""), language), decode(""));
            response.sendRedirect(getPageUri(request, decode(""))
                .append(encode(request, getMessageError(language, message))).toString());
            return;
        }
        // Trimmed before lookup so surrounding spaces do not change which project is loaded.
        id = id.trim();
        Project project = Project.getInstance(id);
        if (!isPermitted(person, project)) {
            doDenied(session, request, response, decode(""));
            return;
        }

        String field = request.getParameter(decode(""));
        String field2 = request.getParameter(decode(""));
        // An empty second field name counts as absent. Without a first field the method returns
        // below anyway.
        if (field != null) {
            if (field2 != null && field2.length() == 0) {
                field2 = null;
            }
        }
        Field f = (field != null ? project.getMenuField(field) : null);
        // A missing first field, or one that is not a menu field of this project, ends the request
        // with no redirect.
        if (f == null) return;

        Field f2 = (field2 != null ? project.getMenuField(field2) : null);
        // An unknown second field name is dropped, so the data is stored as single-field.
        if (f2 == null) {
            field2 = null;
        }

        // A missing or non-numeric count stays 0, which, like a negative count, selects the
        // assignment path.
        final String strNbCnt = request.getParameter(decode(""));
        int escalCount = 0;
        if (strNbCnt != null) {
            try {
                escalCount = Integer.parseInt(strNbCnt);
            } catch (NumberFormatException ignore) { }
        }
        if (escalCount > 0) {
            saveEscalation(project, field, field2, f, f2, escalCount, session, request, response);
            return;
        }

        // The first field's values are the rows. Row k1 reads the parameter named prefix plus k1,
        // so three values read prefix0 to prefix2.
        String [] fv = f.getValue();
        Assignment assignment = new Assignment(project);
        assignment.setFieldName(field);
        assignment.setField2Name(field2);

        if (f2 == null) {
            String param, pValue;
            for (int k1 = 0 ; k1 < fv.length ; k1++) {
                param = fv[k1];

                pValue = request.getParameter(decode("") + k1);
                // Empty values, and values starting with the marker string, are skipped, so those
                // rows get no entry.
                if (pValue != null && pValue.length() != 0 && !pValue.startsWith(decode(""))) {
                    assignment.put(param, pValue);
                }
            }
        } else {
            String [] fv2 = f2.getValue();
            String param, param2, pValue;
            for (int k1 = 0 ; k1 < fv.length ; k1++) {
                param = fv[k1];

                for (int k2 = 0 ; k2 < fv2.length ; k2++) {
                    param2 = fv2[k2];

                    // Row and column indexes are joined with no separator, so row 1, column 2
                    // reads prefix12.
                    pValue = request.getParameter(decode("") + k1 + "" + k2);
                    if (pValue != null && pValue.length() != 0 && !pValue.startsWith(decode(""))) {
                        assignment.put(param, param2, pValue);
                    }
                }
            }
        }
        try {
            // update() merges the new data into the stored assignment. The cached entry is only
            // invalidated when it returns true.
            Assignment a = project.getAssignment();
            boolean update = a.update(assignment);
            if (update) ReloadableManager.invalidate(decode(""), id);
            String language = SessionUtil.getLanguage(session);
            String message = StringUtil.replace(MessageCode.get(decode(""), language), id);
            response.sendRedirect(getPageUri(request, decode(""))
                .append(encode(request, message)).append(decode("")).append(id).toString());
        } catch (Exception ex) {
            String language = SessionUtil.getLanguage(session);
            String message = StringUtil.replace(MessageCode.get(decode(""), language), id);
            response.sendRedirect(getPageUri(request, decode(""))
                .append(encode(request, getMessageError(language, message))).toString());
            Log.error(message, ex);
        }
    }

    /**
     * Builds an Escalation from a grid of first-field values by escalation levels, with
     * second-field values as a third index when present. Each cell is read through one suffix
     * under three prefixes: target value, interval amount and interval unit. The suffix is k1_k2
     * for a single field, so row 2, level 0 gives "2_0". With a second field it is k1_k3_k2,
     * putting the column in the middle, so row 2, column 1, level 0 gives "2_1_0". Cells with an
     * empty or marker value are skipped, and cells whose interval converts to 0 minutes are
     * dropped.
     */
    private void saveEscalation(Project project, String field, String field2, Field f, Field f2, int escalCount, HttpSession session, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        final String [] fv = f.getValue();
        Escalation escalation = new Escalation(project);
        escalation.setFieldName(field);
        escalation.setField2Name(field2);

        if (f2 == null) {
            for (int k1 = 0 ; k1 < fv.length ; k1++) {
                final String param = fv[k1];
                for (int k2 = 0 ; k2 < escalCount ; k2++) {
                    final StringBuffer suffix = new StringBuffer().append(k1).append('_').append(k2);
                    final String pValue = request.getParameter(decode("") + suffix);
                    if (pValue == null || pValue.length() == 0 || pValue.startsWith(decode(""))) continue;
                    final String strVal = request.getParameter(decode("") + suffix);
                    final String strUnit = request.getParameter(decode("") + suffix);
                    int minutes = parseInterval(strVal, strUnit);
                    if (minutes != 0) escalation.put(param, minutes, pValue);
                }
            }
        } else {
            final String [] fv2 = f2.getValue();
            for (int k1 = 0 ; k1 < fv.length ; k1++) {
                final String param = fv[k1];
                for (int k2 = 0 ; k2 < escalCount ; k2++) {
                    for (int k3 = 0 ; k3 < fv2.length ; k3++) {
                        final String param2 = fv2[k3];
                        final StringBuffer suffix = new StringBuffer().append(k1).append('_').append(k3).append('_').append(k2);
                        final String pValue = request.getParameter(decode("") + suffix);
                        if (pValue == null || pValue.length() == 0 || pValue.startsWith(decode(""))) continue;
                        final String strVal = request.getParameter(decode("") + suffix);
                        final String strUnit = request.getParameter(decode("") + suffix);
                        int minutes = parseInterval(strVal, strUnit);
                        if (minutes != 0) escalation.put(param, param2, minutes, pValue);
                    }
                }
            }
        }
        // The id used for invalidation and the redirect comes from the project object.
        String id = project.getId();
        try {
            Escalation e = project.getEscalation();
            boolean update = e.update(escalation);
            if (update) ReloadableManager.invalidate(decode(""), id);
            String language = SessionUtil.getLanguage(session);
            String message = StringUtil.replace(MessageCode.get(decode(""), language), id);
            response.sendRedirect(getPageUri(request, decode(""))
                .append(encode(request, message)).append(decode("")).append(id).toString());
        } catch (Exception ex) {
            String language = SessionUtil.getLanguage(session);
            String message = StringUtil.replace(MessageCode.get(decode(""), language), id);
            response.sendRedirect(getPageUri(request, decode(""))
                .append(encode(request, getMessageError(language, message))).toString());
            Log.error(message, ex);
        }
    }

    /**
     * Parses the amount and treats missing or non-numeric input as 0. A nonzero amount is scaled
     * by 1440 (60 × 24) for the first unit name or by 60 for the second. Any other or missing unit
     * leaves the number unchanged, so "2" with the first unit gives 2880. Negative amounts pass
     * through, since callers only skip 0. Large amounts wrap silently on int overflow.
     */
    private int parseInterval(String strVal, String strUnit) {
        int minutes = 0;
        if (strVal != null && strVal.length() != 0) {
            try {
                minutes = Integer.parseInt(strVal);
            } catch (NumberFormatException ignore) { }
        }
        if (minutes != 0) {
            if (decode("").equals(strUnit)) {
                minutes *= 60 * 24;
            } else if (decode("").equals(strUnit)) {
                minutes *= 60;
            }
        }
        return minutes;
    }

    /**
     * XORs each character with one of five fixed keys, chosen by its position modulo 5, and
     * returns a string of the same length. Applying it twice gives back the input.
     */
    private static String decode(String prm) {
        char [] array = prm.toCharArray();
        for (int k = 0, len = array.length ; k < len ; k++) {
            switch (k % 5) {
            case 0:  array[k] ^= 34; break;
            case 1:  array[k] ^= 86; break;
            case 2:  array[k] ^= 54; break;
            case 3:  array[k] ^= 49; break;
            default: array[k] ^= 52;
            }
        }
        return new String(array);
    }
}
