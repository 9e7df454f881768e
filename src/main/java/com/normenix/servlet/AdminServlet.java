/*
 * Adds admin access checks and a denial response to the person servlet. Both isPermitted overloads
 * let global admins through. For other people they look at the project-admin flag, membership of
 * the project and the per-project access code. doDenied forwards to a page with a localized
 * message.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminServlet extends PersonServlet {

  protected final static String blankText19 = "";

  protected void doDenied(HttpSession session, HttpServletRequest req, HttpServletResponse res, String titleKey)
      throws ServletException, IOException {
    
    // Looks up the localized denial text and substitutes titleKey into it, then stores the result
    // on the request for the page it forwards to.
    String msg = MessageCode.get(decryptString3(""), SessionUtil.getLanguage(session));
    msg = StringUtil.replace(msg, titleKey);

    req.setAttribute(decryptString3(""), msg);
    RequestDispatcher rd = req.getRequestDispatcher(decryptString3(""));
    rd.forward(req, res);
  }

  protected boolean isPermitted(Person person, Project project, String permission) {
    boolean admin = person.isAdmin();
    // While the shared modeFlag is non-zero, only global admins pass and every rule below is
    // skipped.
    if (BaseServlet.modeFlag != 0) {
      return admin;
    }

    if (admin) {
      return true;
    }

    // One permission name is granted to any person, admin or not.
    if (permission.equals(decryptString3(""))) {
      return true;
    }

    // A project admin is refused the five permissions checked next. Any other permission is
    // granted only for a project in their own list whose access code matches. A person who is not
    // a project admin is always refused here.
    if ((project != null) && (person.isProjectAdmin())) {
      if (permission.equals(decryptString3(""))) {
        return false;
      }

      if (permission.equals(decryptString3(""))) {
        return false;
      }

      if (permission.equals(decryptString3(""))) {
        return false;
      }

      if (permission.equals(decryptString3(""))) {
        return false;
      }

      if (permission.equals(decryptString3(""))) {
        return false;
      }

      if ((project != null) && (person.getProjectList().contains(project.getId())) && 
          (decryptString3("").equals(person.getAccessCode(project)))) {
        return true;
      }
    }

    return false;
  }

  protected boolean isPermitted(Person person, Project project) {
    if (person.isAdmin()) {
      return true;
    }

    if ((project != null) && (person.isProjectAdmin()) && (person.getProjectList().contains(project.getId()))) {
      return decryptString3("").equals(person.getAccessCode(project));
    }

    return false;
  }

  // Reverses the XOR obfuscation of string literals; expects a non-empty input.
  private static String decryptString3(String encrypted)
  {
    // XORs each character with one of five fixed keys, chosen by its index mod 5; index 7, for
    // example, uses the third key. Running the method twice on a string gives the string back.
    char[] chars = encrypted.toCharArray();
    int length = chars.length;

    int j = 0;
    do {
      switch (j % 5) {
      case 0:
        chars[j] = (char)(chars[j] ^ 0x8);
        break;
      case 1:
        chars[j] = (char)(chars[j] ^ 0x5B);
        break;
      case 2:
        chars[j] = (char)(chars[j] ^ 0x1F);
        break;
      case 3:
        chars[j] = (char)(chars[j] ^ 0x37);
        break;
      default:
        chars[j] = (char)(chars[j] ^ 0x4F);
      }
      ++j;
    } while (j < length);
    return new String(chars);
  }
}
