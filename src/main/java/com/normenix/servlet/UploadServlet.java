/*
 * Handles attachment uploads and attachment list actions for an issue form held in the session,
 * and answers every outcome with a redirect. doGet first resolves the person, then the issue form
 * named by a request parameter, and checks save permission. A multipart request is checked against
 * a size limit, parsed, virus-scanned and added as a File to the form's Attachment. A plain
 * request instead removes selected files or commits or cancels attachment changes. doPost follows
 * the same path.
 */
package com.normenix.servlet;

import com.normenix.bean.Attachment;
import com.normenix.bean.File;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.service.antivirus.VirusScan;
import com.normenix.service.antivirus.VirusScanException;
import com.normenix.service.antivirus.VirusScanManager;
import com.normenix.util.MemoryCounter;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Processes uploads of files (attachments) from within the details Web
 * interface. Uploaded files are kept with the issue form in the session.
 */
public class UploadServlet extends BaseServlet {
   /**
    * Messages reach the target page as an encoded query value appended to the details URL.
    */
   public void doGet(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException {
      HttpSession session = req.getSession(false);
      // A null person ends the request here without writing a response in this method.
      Person person = getPerson(session, req, res);
      if (person == null) {
         return;
      }
      String issueFormID = req.getParameter(unscramble(""));
      if (issueFormID != null) {
         String outgoingMessage = null;
         String language = SessionUtil.getLanguage(session);
         IssueForm issueForm = SessionUtil.getIssueForm(session,issueFormID);
         // A form whose own id differs from the requested one is rejected; the error is only
         // logged and no redirect is sent.
         if (issueForm == null || !issueFormID.equals(issueForm.getId())) {
            Log.error(MessageCode.get(unscramble(""), language));
            return;
         }
         String contextPath = getContextPath(req);
         String jspDetails = contextPath + unscramble("") + issueFormID;
         // Permission is checked against the form's issue id before any upload or removal touches
         // the attachment.
         if (person.saveAllowed(issueForm.getIssueId()) == false) {
            String message = MessageCode.get(unscramble(""), language);
            res.sendRedirect(jspDetails + unscramble("") + encode(req, message));
            return;
         }
         Attachment attachment = issueForm.getAttachment();
         if (MultipartRequest.isMultipartRequest(req)) {
            // The upload limit is the maximum heap size. With a 256 MB limit, a 300 MB request is
            // refused before parsing. The redirect message carries the content length, the limit
            // and the three memory figures from getMemory, separated by slashes.
            long maxUploadSize = MemoryCounter.getHeapMaxSize();
            if (req.getContentLength() > maxUploadSize || (attachment != null && attachment.getSize() > maxUploadSize)) {
               long[] memoryUsage = MemoryCounter.getMemory();
               String message = new StringBuffer(unscramble(""))
               .append(MessageCode.get(unscramble(""), language))
               .append(req.getContentLength())
               .append('/')
               .append(maxUploadSize)
               .append('/')
               .append(memoryUsage[0])
               .append('/')
               .append(memoryUsage[1])
               .append('/')
               .append(memoryUsage[2])
               .toString();
               res.sendRedirect(jspDetails + unscramble("") + encode(req, message));
               return;
            }
            MultipartRequest multi = null;
            try {
               String characterEncoding = req.getCharacterEncoding();
               int maxPostSize = getMaxPostSize();
               // A limit of -1 or above goes to the size-aware constructor; smaller values use the
               // constructor without a limit.
               if (maxPostSize >= -1) {
                  multi = new MultipartRequest(req, maxPostSize, characterEncoding);
               } else {
                  multi = new MultipartRequest(req, characterEncoding);
               }
            } catch (IOException ioe) {
               Log.error(ioe);
               String message = ioe.getMessage();
               String m = message;
               // When the exception has no message, a second localized text takes its place so the
               // user still sees a reason.
               if (m != null) {
                  m = new StringBuffer()
                  .append(MessageCode.get(unscramble(""), language))
                  .append(" ")
                  .append(m)
                  .toString();
               } else {
                  m = new StringBuffer()
                  .append(MessageCode.get(unscramble(""), language))
                  .append(unscramble(""))
                  .append(MessageCode.get(unscramble(""), language))
                  .toString();
               }
               res.sendRedirect(jspDetails + unscramble("") + encode(req, m));
               return;
            }
            // Only the single named file field is handled. A multipart request without it
            // redirects to the details page with no message.
            if (multi.fileExists(unscramble(""))) {
               String savedFile = multi.getFilename(unscramble(""));
               byte[] file = multi.getFileContent(unscramble(""));
               // A null content buffer skips scanning and storing, and reports a localized message
               // with the file name inserted.
               if (file != null) {
                  VirusScan virusScan = VirusScanManager.getInstance();
                  // Scanning runs only when a scanner instance exists. A scan failure redirects
                  // with an error, and the file is never added.
                  if (virusScan != null) {
                     try {
                        virusScan.scan(file, savedFile);
                     } catch (VirusScanException vex) {
                        Log.error(vex);
                        String message = MessageCode.get(unscramble(""), language);
                        res.sendRedirect(jspDetails + unscramble("") + encode(req, message));
                        return;
                     }
                  }
                  String mimeType = multi.getFileContentType(unscramble(""));
                  if (mimeType != null) {
                     mimeType = mimeType.trim();
                  }
                  savedFile = savedFile.trim();
                  File _file = new File(savedFile, mimeType, file);
                  // The attachment is created on first use and stored on the form, so later
                  // requests in the session see the added file.
                  if (attachment == null) {
                     attachment = new Attachment();
                     issueForm.setAttachment(attachment);
                  }
                  attachment.add(_file);
                  // The file is kept even when the total exceeds the limit; the message only warns
                  // the user.
                  if (attachment.getSize() > maxUploadSize) {
                     outgoingMessage = MessageCode.get(unscramble(""), language);
                  }
               } else {
                  outgoingMessage = MessageCode.get(unscramble(""), language);
                  // insert the file name into the message
                  outgoingMessage = StringUtil.replace(outgoingMessage, savedFile); 
               }
            }
            if (outgoingMessage == null) {
               res.sendRedirect(jspDetails);
               return;
            }
            res.sendRedirect(jspDetails + unscramble("") + encode(req, outgoingMessage));
            return;
         }
         // The collect page URL carries the project and form ids, and adds the issue id only when
         // it is non-zero.
         StringBuffer jspCollect = new StringBuffer(contextPath);
         String projectID = issueForm.getProjectId();
         int issueID = issueForm.getIssueId();
         if (issueID == 0) {
            jspCollect.append(unscramble("")).append('?').append(unscramble("")).append('=').append(projectID).append('&').append(unscramble("")).append('=').append(issueFormID);
         } else {
            jspCollect.append(unscramble("")).append('?').append(unscramble("")).append('=').append(projectID).append('&').append(unscramble("")).append('=').append(issueFormID).append('&').append(unscramble("")).append('=').append(issueID);
         }
         jspCollect.append(unscramble(""));
         String jspCollectURL = jspCollect.toString();
         String action = req.getParameter(unscramble(""));
         // Each name selected in a multi-valued parameter is removed. With no selection or no
         // attachment, the user just returns to the details page.
         if (unscramble("").equalsIgnoreCase(action)) {
            if (attachment != null) {
               String[] files = req.getParameterValues(unscramble(""));
               if (files != null) {
                  for (int i = 0; i < files.length; i++) {
                     attachment.remove(files[i]);
                  }
                  res.sendRedirect(jspDetails);
               } else {
                  res.sendRedirect(jspDetails);
               }
            } else {
               res.sendRedirect(jspDetails);
            }
            return;
         } else if (unscramble("").equalsIgnoreCase(action)) {
            if (attachment != null) {
               attachment.ok();
            }
            res.sendRedirect(jspCollectURL);
            return;
         } else if (unscramble("").equalsIgnoreCase(action)) {
            if (attachment != null) {
               attachment.cancel();
            }
            res.sendRedirect(jspCollectURL);
            return;
         }
         // Reached for any action matching none of the three choices, including a missing one. The
         // user returns to the details page with a localized message.
         outgoingMessage = StringUtil.replace(MessageCode.get(unscramble(""), language), unscramble(""));
         res.sendRedirect(jspDetails + unscramble("") + encode(req, outgoingMessage));
         return;
      }
      // Without the form id parameter, the request cannot be tied to a session form, so the user
      // is sent to log in again.
      reLogin(req, res, unscramble(""));
   }
   /**
    * POST requests share the GET path, which multipart uploads need because they arrive as POST.
    */
   public void doPost(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException {
      doGet(req, res);
   }

   // XORs each character with a repeating five-value key
   private static String unscramble(String s) {
      // The loop works on a char array from toCharArray, so the input string itself is never
      // altered.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2 and key 90.
         switch (i % 5) {
            case 0:
               key = 29;
               break;
            case 1:
               key = 81;
               break;
            case 2:
               key = 90;
               break;
            case 3:
               key = 15;
               break;
            default:
               key = 32;
               break;
         }
         // XOR with the same key undoes itself, so applying the method twice returns the input.
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
   }
}
