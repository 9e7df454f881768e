/*
 * Serves stored file content to logged-in users and, for administrators, streams the application
 * log file. doGet first resolves the session's person. For a non-admin it sets the project, loads
 * a file by project id, numeric file id and decoded name, and writes its bytes with the stored
 * content type. For an admin it copies the log file, but only when log download is enabled and the
 * request passes validation. Failures redirect to an error page with an encoded message, and
 * doPost simply delegates to doGet.
 */
package com.normenix.servlet;

import com.normenix.bean.AppContext;
import com.normenix.bean.File;
import com.normenix.bean.Person;
import com.normenix.persistence.FileEntity;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.FileUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet serves file download requests. It loads the file attachment from
 * file repository and sends the file to client.
 */
public class DownloadServlet extends BaseServlet {

   /**
    * Handle download attachment requests.
    */
   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // getSession(false) returns null instead of creating a session, and getPerson receives that
      // possibly null session.
      HttpSession session = request.getSession(false);
      // A null person ends the request here, and this method writes nothing more.
      Person person = getPerson(session, request, response);
      if (person == null)
         return;

      boolean isAdmin = person.isAdmin();
      // normal user
      if (!isAdmin) {
         // The project is set before getProjectId is read below, so the file lookup is scoped to
         // the project just chosen; any failure redirects with its message and stops.
         try { setProject(session, person, request); }
         catch (Exception e) {
            String messageWithCode = getMessageError(session, e);
            response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, messageWithCode)).toString());
            return;
         }

         String projectId = person.getProjectId();

         String fileId = request.getParameter(unscramble(""));
         String filename = request.getParameter(unscramble(""));

         // If either parameter is absent the method returns without writing a body.
         if (fileId == null || filename == null)
            return;

         filename = FileNameEncoder.decode(filename, request.getCharacterEncoding());
         fileId = fileId.trim();

         ServletOutputStream out = null;
         byte[] buffer;
         try {
            File file = FileEntity.loadFile(projectId, StringUtil.toInt(fileId), filename);
            String content = file.getType();
            buffer = file.getContent();
            // The content type is set before the output stream is written, because headers cannot
            // change once the body is committed; the whole file content is held in one byte array
            // and written in a single call.
            response.setContentType(content);
            out = response.getOutputStream();
            out.write(buffer);
            out.flush();
         }
         catch (NumberFormatException ex) {
            // The localized message gets the offending file id substituted into it, so the log
            // shows which id could not be parsed.
            String language = SessionUtil.getLanguage(session);
            String errorMsg = MessageCode.get(unscramble(""), language);
            errorMsg = StringUtil.replace(errorMsg, fileId);
            Log.error(errorMsg);
            // After flushed bytes commit the response, a redirect is no longer possible, so the
            // error is only logged.
            if (response.isCommitted()) {
              return;
            }
            response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, getMessageError(language, errorMsg))).toString());
         }
         catch (InfoException ex) {
            String errorMsg = ex.getMessage();
            // An InfoException is logged as a warning and its message is passed on to the user
            // page.
            Log.warn(unscramble("") + errorMsg);
            if (response.isCommitted()) {
              return;
            }
            response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, getMessageError(session, errorMsg))).toString());
         }
         catch (Exception ex) {
            Log.error(ex);
            if (!response.isCommitted()) {
               String errorMsg = getMessageError(session, ex);
               response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, errorMsg)).toString());
            }
         }
         finally {
            // The stream is closed only if it was obtained, so an early failure before
            // getOutputStream skips the close.
            if (out != null) {
               out.close();
            }
         }

         return;
      }

      // ADMIN

      try {
         // Both conditions funnel into the same exception, so a disabled feature and an invalid
         // request produce the same redirect.
         if (!AppContext.getEnableLogDownload() || !isValidRequest(request, session)) {
            throw new Exception(unscramble(""));
         }

         // Headers are set before copyLogFile opens the output stream, so they take effect.
         response.setContentType(unscramble(""));
         response.setHeader(unscramble(""), unscramble(""));

         copyLogFile(response.getOutputStream());
      }
      catch (Exception ex) {
         response.sendRedirect(getPageUri(request, unscramble("")).append(encode(request, getMessageError(session, ex))).toString());
      }
   }

   /**
    * Redirect doPost to doGet.
    */
   @Override
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // POST requests follow exactly the GET path.
      doGet(request, response);
   }

   /**
    * Copy online log file to output stream.
    *
    * @param os The output stream to write the content.
    */
   private synchronized void copyLogFile(ServletOutputStream os) throws IOException {
      // The method is synchronized on the servlet instance, so concurrent admin downloads are
      // copied one at a time; a null path becomes an IOException that doGet turns into a redirect.
      String filePath = Log.getFilePath();
      if (filePath == null)
         throw new IOException(unscramble(""));

      FileUtil.copy(new FileInputStream(filePath), os);
   }

   /**
    * Decodes the scrambled string constants used by this class.
    */
   private static String unscramble(String s) {
      // Each character is XORed with a key picked by its index modulo five, so the keys repeat
      // every five characters; applying the function again restores the input.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 102; break;
            case 1: key = 114; break;
            case 2: key = 7; break;
            case 3: key = 13; break;
            default: key = 1; break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
   }
}
