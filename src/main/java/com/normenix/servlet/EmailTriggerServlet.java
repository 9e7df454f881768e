/*
 * Handles posted edits and deletions of email triggers for one project. doPost checks the
 * session's person, the request's validity, alias status and project membership. It then either
 * deletes a trigger by title or builds one from multi-valued filter parameters, deleting it when
 * isNull reports true and saving it otherwise. Every path that gets past the checks ends in a
 * redirect to a project page, with an encoded error message appended when one was caught.
 */
package com.normenix.servlet;

import com.normenix.bean.EmailTrigger;
import com.normenix.bean.Person;
import com.normenix.bean.Schema;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet used to handle email trigger manager edit/delete requests.
 */
public class EmailTriggerServlet extends BaseServlet {

   private static final String EMPTY_VALUE = "";

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      HttpSession session = request.getSession(false);
      Person person = getPerson(session, request, response);

      // The project id is read before the person check, because the membership test below needs
      // it.
      String proj = request.getParameter(unscramble(""));

      if (person == null)
         return;
      // A rejected request returns silently, with no redirect and no body.
      if (!isValidRequest(request, session) || person.isAlias() || !person.containsProject(proj))
         return;

      String error = null;
      String cmd = request.getParameter(unscramble(""));
      String title = request.getParameter(unscramble(""));
      if (cmd == null || title == null)
         return;

      // This command deletes by title through the static method, without building a trigger from
      // the request.
      if (cmd.equals(unscramble(""))) {
         try {
            EmailTrigger.delete(person, proj, title);
         }
         catch (InfoException ex) {
            error = getMessage(ex);
            Log.info(unscramble("") + error);
         }
         catch (Exception ex) {
            error = getMessage(ex);
            Log.error(ex);
         }
      }
      else {
         // Each setter receives getParameterValues, which is null for an absent parameter; the
         // category filter uses the first entry of Schema.TRAIL_FIELDS.
         EmailTrigger emailTrigger = new EmailTrigger(person, proj, title);
         emailTrigger.setAuthor(request.getParameterValues(unscramble("")));
         emailTrigger.setResponsible(request.getParameterValues(unscramble("")));
         emailTrigger.setAssignable(request.getParameterValues(unscramble("")));
         emailTrigger.setState(request.getParameterValues(Schema.STATE));
         emailTrigger.setCategory(request.getParameterValues(Schema.TRAIL_FIELDS[0]));
         emailTrigger.setSeverity(request.getParameterValues(Schema.SEVERITY));
         emailTrigger.setPriority(request.getParameterValues(Schema.PRIORITY));

         boolean del = cmd.equals(unscramble(""));
         // The flag only marks the trigger as persisted; whether it is saved or deleted is still
         // decided by isNull below.
         if (del)
            emailTrigger.setPersisted(true); // in case we want to delete
         try {
            if (emailTrigger.isNull())
               emailTrigger.delete();
            else
               emailTrigger.save();
         }
         catch (InfoException ex) {
            // An InfoException is logged at info level, while any other exception is logged as an
            // error; both produce the message shown to the user.
            error = getMessage(ex);
            Log.info(unscramble("") + error);
         }
         catch (Exception ex) {
            error = getMessage(ex);
            Log.error(ex);
         }
      }

      // construct confirmation notification message
      StringBuffer buff = getPageUri(request, unscramble(""));
      // The project id is appended as received, while the error text goes through encode.
      buff.append(proj);
      if (error != null)
         buff.append(unscramble("")).append(encode(request, error));

      // The redirect is sent whether or not an error occurred.
      response.sendRedirect(buff.toString());
   }

   /**
    * Decodes the scrambled string constants used by this class.
    */
   private static String unscramble(String s) {
      // Each character is XORed with a key chosen by its index modulo five, so the same call
      // reverses itself.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 33; break;
            case 1: key = 127; break;
            case 2: key = 42; break;
            case 3: key = 47; break;
            default: key = 46; break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
   }
}
