/*
 * Handles an administrator's reminder requests for a project's custom fields. GET writes a
 * plain-text fragment that holds an option list built from a custom menu field's values, passing
 * the stored values of one reminder when a reminder is named for that same field. POST, when the
 * shared mode flag is zero, either deletes a reminder or builds one from form parameters and saves
 * it, then redirects and appends any resulting message to the redirect URL. Parameter names and
 * fixed texts all come from decodeString10, and parseIntParameters turns each group of three
 * numeric parameters into an int array.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldID;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Reminder;
import com.normenix.bean.ReminderEmailTemplate;
import com.normenix.bean.Schema;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Session lookup, request validation, denial pages, redirects and message encoding come from
 * inherited helpers.
 */
public class ReminderServlet extends AdminServlet {

    /**
     * Argument passed to every decodeString10 call in this class.
     */
    private static final String EMPTY = "";

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        HttpSession session = request.getSession(false);
        Person person =
            getPerson(session, request, response);

        // On a null person the method returns at once without writing to the response.
        if (person == null) {
            return;
        } 
        
        // must be a project administrator
        Admin admin = person.getAdmin();
        // A non-administrator gets no denial page here, unlike in doPost; nothing is written.
        if (admin == null || (! person.isAdmin())) {
            return;
        }
        
        String projectID =
            request.getParameter(decodeString10(EMPTY));
        String fieldName =
            request.getParameter(decodeString10(EMPTY)); 
        Project project = Project.getInstance(projectID);
        // Each failed check returns without output. The project must already be persisted, and the
        // field name must be present, valid for the project and a custom field; the null check
        // runs before the two calls that take the name.
        if ((! project.isPersisted()) || fieldName == null ||
            (! project.isValidField(fieldName)) || 
            (! FieldID.isCustomField(fieldName))) {
            return;
        }
        
        Field field = project.getFieldNoCreate(fieldName);
        // Only a menu field gets past this point, and its getValue supplies the option list below.
        if (field == null || (! field.isMenuField())) {
            return;
        }
        
        String reminderID =
            request.getParameter(decodeString10(EMPTY));
        String fieldName2 =
            request.getParameter(decodeString10(EMPTY));
        Reminder reminder = null;

        // A reminder is used only when its ID is given and the second field name equals the first,
        // so a reminder for another field never shapes this list. If the constructor throws,
        // reminder stays null; if load throws, the unloaded object is kept. In both cases the
        // error is logged with the field name and the fragment is still written.
        if (reminderID != null && fieldName2 != null && 
            fieldName2.equals(fieldName)) {
            try {
                reminder = new Reminder(projectID, reminderID);
                reminder.load();    
            } catch (Exception e) {
                Log.error(decodeString10(EMPTY)+fieldName2,e);
            }
        }

        // The option list is written between two fixed lines, and each println adds a line
        // separator.
        setTextResponseContentType(request, response);
        PrintWriter writer = response.getWriter();
        writer.println(decodeString10(EMPTY));
        writer.println(ListMaker.makeOptionList(
            field.getValue(), (reminder == null) ? null : reminder.getCdmValue()));
        writer.println(decodeString10(EMPTY));
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        // The mode flag is read once. When it is nonzero, everything after the request check is
        // skipped and the method ends with no redirect.
        int strike = BaseServlet.modeFlag;
        HttpSession session = request.getSession(false);
        Person person =
            getPerson(session, request, response);

        if (person == null || (! isValidRequest(request, session))) {
            return;
        } 
        
        String message = null;
        Admin admin = person.getAdmin();
        if (strike == 0) {
        if (admin == null || (! person.isAdmin())) {
            // Non-administrators get a denial page here, not the silent return used in doGet.
            doDenied(session, request, response, decodeString10(EMPTY));
            return;
        }
        
        String context = getContextPath(request);
        // Every redirect below starts from the context path plus a fixed suffix, and a message,
        // when there is one, is appended after passing through encode.
        StringBuffer redirectURL =
            new StringBuffer(context).append(decodeString10(EMPTY));
      
        String situation =
            request.getParameter(decodeString10(EMPTY));
        String reminderID =
            HtmlParser.sanitize(request.getParameter(decodeString10(EMPTY)));
        String categoryID =
            request.getParameter(decodeString10(EMPTY));
        
        // A missing situation redirects at once with a message looked up in MessageCode for the
        // session language, after a StringUtil.replace on that text.
        if (situation == null) {
            String messageCode =
                decodeString10(EMPTY);
            String language =
                SessionUtil.getLanguage(session);
            String text =
                MessageCode.get(messageCode, language);
            text = StringUtil.replace(text, decodeString10(EMPTY));
            redirectURL.append(encode(request, text));
            response.sendRedirect(redirectURL.toString());
            return;
        } 
        
        // A missing or blank reminder ID, or a missing category ID, ends the request with no
        // redirect. The ID is sanitized before these checks, so they test the sanitized value.
        if (reminderID == null) {
            return;
        }
        
        if (reminderID.trim().length() == 0) {
            return;
        }
        
        if (categoryID == null) {
            return;
        }
        
        // One situation value deletes the reminder. Any error is logged and its message goes on
        // the redirect; for an InfoException the prefix appears only in the log.
        if (situation.equals(decodeString10(EMPTY))) {

            try {
                Reminder.delete(categoryID, reminderID);
            } catch (InfoException e) {
                message = getMessage(e);
                String text = 
                    decodeString10(EMPTY)+message;
                Log.error(text);
            } catch (Exception e) {
                message = getMessage(e);
                Log.error(e);
            }
        } else {
        
            // Any other situation builds a reminder whose category ID also serves as the project
            // ID. A second situation value marks it persisted, and otherwise it stays as the
            // constructor set it.
            Project project = Project.getInstance(categoryID);
            Reminder reminder = new Reminder(categoryID, reminderID);
            if (situation.equals(decodeString10(EMPTY))) {
                reminder.setPersisted(true);
            }
            
            String taskType = 
                request.getParameter(decodeString10(EMPTY));
            // Only two accepted task types become the start date name. Other values leave it as
            // constructed, and the null check before saving decides whether save is called.
            if (taskType != null) {
                if (taskType.equals(decodeString10(EMPTY))) {
                    reminder.setSdtName(taskType);
                } else if (taskType.equals(decodeString10(EMPTY))) {
                    reminder.setSdtName(taskType);
                }
            }
            
            // Three numeric parameters, each 0 when absent or unparseable, give the start date
            // value.
            int[] sdtValues = 
                parseIntParameters(request, decodeString10(EMPTY),
                    decodeString10(EMPTY), decodeString10(EMPTY));
            reminder.setSdtValue(sdtValues[0], sdtValues[1], sdtValues[2]);

            String sdtHolidayFlag = 
                request.getParameter(decodeString10(EMPTY));
            // A value that fails to parse is ignored and the setter is not called.
            if (sdtHolidayFlag != null) {
                try {
                    reminder.setSdtHolidayFlag(Integer.parseInt(sdtHolidayFlag));
                } catch (Exception e) {}
            }

            String cdtName =
                request.getParameter(decodeString10(EMPTY));
            // The condition date, with its values, sign and holiday flag, is read only when the
            // named field is valid for the project.
            if (cdtName != null && project.isValidField(cdtName)) {
                reminder.setCdtName(cdtName);
                
                int[] cdtValues = 
                    parseIntParameters(request, decodeString10(EMPTY),
                        decodeString10(EMPTY), decodeString10(EMPTY));
                reminder.setCdtValue(cdtValues[0], cdtValues[1], cdtValues[2]);

                String negativeCdtFlag =
                    request.getParameter(decodeString10(EMPTY));
                if (negativeCdtFlag != null) {
                    if (negativeCdtFlag.length() != 0) {
                        // Only the first character counts: "1" or "10" marks the value negative,
                        // while "0" or "01" does not.
                        if (negativeCdtFlag.charAt(0) == '1') {
                            reminder.setNegativeCdtValue();
                        }
                    }
                }
                try {
                    // An absent parameter makes Integer.parseInt throw, and the empty catch
                    // swallows it, leaving the flag unset.
                    reminder.setCdtHolidayFlag(Integer.parseInt(
                        request.getParameter(decodeString10(EMPTY))));
                } catch (Exception e) {}
            }

            String cdmName =
                request.getParameter(decodeString10(EMPTY));
            // Every value of this multi-valued parameter is stored, but only for a field valid in
            // the project.
            if (cdmName != null && project.isValidField(cdmName)) {
                reminder.setCdmName(cdmName);
                reminder.setCdmValue(
                    request.getParameterValues(decodeString10(EMPTY)));
            }

            int[] recurValues = 
                parseIntParameters(request, decodeString10(EMPTY),
                    decodeString10(EMPTY), decodeString10(EMPTY));
            reminder.setRepeatInterval(
                recurValues[0], recurValues[1], recurValues[2]);
            // As with the other holiday flags, a missing or non-numeric value leaves this flag
            // unset.
            try {
                reminder.setRepeatHolidayFlag(Integer.parseInt(
                    request.getParameter(decodeString10(EMPTY))));
            } catch (Exception e) {}
            
            // These filter lists come straight from multi-valued parameters, so an absent
            // parameter passes null to its setter.
            reminder.setAuthor(request.getParameterValues(decodeString10(EMPTY)));
            reminder.setResponsible(
                request.getParameterValues(decodeString10(EMPTY)));
            reminder.setState(request.getParameterValues(Schema.STATE));
            reminder.setCategory(request.getParameterValues(Schema.TRAIL_FIELDS[0]));
            reminder.setSeverity(request.getParameterValues(Schema.SEVERITY));
            reminder.setPriority(request.getParameterValues(Schema.PRIORITY));
            
            String actionList = 
                HtmlParser.sanitize(request.getParameter(decodeString10(EMPTY)));
            // A blank action list is skipped; otherwise it is split on a fixed separator into a
            // list.
            if (actionList != null) {
                if (actionList.trim().length() != 0) {
                    reminder.setActions(
                        StringUtil.makeList(actionList, decodeString10(EMPTY)));
                }
            }
            
            String emailLayout =
                HtmlParser.sanitize(request.getParameter(decodeString10(EMPTY)));
            String emailBody =
                HtmlParser.sanitize(request.getParameter(decodeString10(EMPTY)));
            // blank values count as absent, other values are kept untrimmed
            if (emailLayout != null) {
                if (emailLayout.trim().length() == 0) {
                    emailLayout = null;
                }
            }
            if (emailBody != null) {
                if (emailBody.trim().length() == 0) {
                    emailBody = null;
                }
            }
            // A template is made when either part is non-blank, using the project's email address,
            // and the other part may be null.
            if (emailLayout != null || emailBody != null) {
                reminder.setEmailTemplate(new ReminderEmailTemplate(
                    project.getEmailAddress(), emailLayout, emailBody));
            }
            
            try {
                // Without a start date name nothing is saved: a fixed message is logged as a
                // warning and shown on the redirect. Save errors are reported the same way as
                // delete errors.
                if (reminder.getSdtName() == null) {
                    message = decodeString10(EMPTY);
                    Log.warn(message);
                } else {
                    reminder.save();
                } 
            } catch (InfoException e) {
                message = getMessage(e);
                String text =
                    decodeString10(EMPTY)+message;
                Log.error(text);
            } catch (Exception e) {
                message = getMessage(e);
                Log.error(e);
            }
        }
        
        if (message != null) {
            redirectURL.append(encode(request, message));
        }
        response.sendRedirect(redirectURL.toString());
        } 
    }

    /**
     * Parses three named parameters into an array in the same order. Each missing, empty or
     * non-numeric one stays 0, so "7", absent and "x" give {7, 0, 0}. Each parse has its own try,
     * so one bad value does not stop the rest from being read.
     */
    private int[] parseIntParameters(HttpServletRequest request, 
        String param0, String param1, String param2) {
        int[] values = new int[3];
        try {
            String string = 
                request.getParameter(param0);
            if (string != null && string.length() > 0) {
                values[0] = Integer.parseInt(string);
            }
        } catch (Exception e) {}
        try {
            String string = 
                request.getParameter(param1);
            if (string != null && string.length() > 0) {
                values[1] = Integer.parseInt(string);
            }
        } catch (Exception e) {}
        try {
            String string = 
                request.getParameter(param2);
            if (string != null && string.length() > 0) {
                values[2] = Integer.parseInt(string);
            }
        } catch (Exception e) {}
        return values;     
    }

    /**
     * Each character is XORed with a key that cycles through five fixed values by position, so
     * applying the method twice to a string returns it unchanged.
     */
    private static String decodeString10(String text) {
        char[] chars = text.toCharArray();
        int i = 0;
        do {
            int key =
                (i%5==0 ? 50 : i%5==1 ? 78 : i%5==2 ? 35 : i%5==3 ? 34 : 2);
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
   }
}
