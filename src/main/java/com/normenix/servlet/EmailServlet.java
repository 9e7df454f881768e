package com.normenix.servlet;

import com.normenix.bean.EmailedIssue;
import com.normenix.util.MemoryCounter;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet processes e-mail postings which are passed on from the mail
 * server. It simply creates the inbound e-mail record.
 */
public class EmailServlet extends HttpServlet {

   private static final String SENDER_CHARSET = "";
   private static final String BODY_CHARSET = "";

   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      ServletUtil.waitForDatabase();
   }

   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse resp)
                      throws ServletException, IOException {
      String notification = null;

      try {
         // check for size to reject large content
         if (req.getContentLength() > MemoryCounter.getHeapMaxSize()) {
            Log.error(unscramble("") + MessageCode.get(unscramble("")));
            return;
         }

         // read the submitted parameters upfront
         String receiver = req.getParameter(unscramble(""));
         String sender = req.getParameter(unscramble(""));
         String groupReceiver = req.getParameter(unscramble(""));

         // re-encode the sender text
         if (sender != null) {
            sender = new String(sender.getBytes(unscramble("")), SENDER_CHARSET);
         }

         if (groupReceiver != null) {
            if (receiver == null) {
               notification = StringUtil.replace(MessageCode.get(unscramble("")),
                  unscramble("")) + "\n" + groupReceiver;
               Log.error(notification);
               return;
            }
            new EmailedIssue(receiver, sender, groupReceiver.getBytes(unscramble(""))).save();
            return;
         }

         notification = MessageCode.get(unscramble(""));
         Log.error(notification);
      }
      catch (Throwable e) {
         Log.error(e);
         // the mail server must not take the posting as delivered
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Decodes the scrambled string constants used by this class.
    */
   private static String unscramble(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 96; break;
            case 1: key = 83; break;
            case 2: key = 108; break;
            case 3: key = 61; break;
            default: key = 29; break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
   }
}
