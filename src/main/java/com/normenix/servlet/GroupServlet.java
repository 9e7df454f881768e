/*
 * Handles the post that replaces the list of groups. An admin's submitted group names are
 * sanitized, loaded into the shared Group instance and saved, and any group present before the
 * reload but absent after it has its admin access removed through SystemAdmin. The map read before
 * the reload is kept so that either failure path can hand it back to setGroups. Each path past the
 * admin check ends in a redirect with a localized message, except a missing list, which goes to
 * postError, and a non-admin, which goes to doDenied.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Saves the posted list of groups and removes the admin access
 *  of groups that are no longer in the list.
 */
public class GroupServlet extends AdminServlet 
{
	private static final String EMPTY="";
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // getSession(false) never creates a session, so getPerson may receive null here.
    HttpSession session=request.getSession(false);
    Person person=getPerson(session,request,response);
    // With no person or an invalid request, doPost returns without writing a response itself.
    if ((person != null)&&(isValidRequest(request,session)))
    {
      String language=SessionUtil.getLanguage(session);
      Admin admin=person.getAdmin();
      if ((admin != null)&&(person.isAdmin()))
      {
        String[] groups=request.getParameterValues(decode(""));
        if (groups != null)
        {
          // Names are sanitized in place before they reach Group, so only the cleaned values are
          // reloaded and saved.
          for (int i=0,size=groups.length; i < size; i++)
            groups[i]=HtmlParser.sanitize(groups[i]);
          
          Group group=Group.getInstance();
          // Read before reload so both catch blocks can pass it back to setGroups if saving fails.
          Map groupMap=group.getAllGroups();
          group.reload(groups);
          try 
          {
            group.save();
            
            // Old keys minus new keys: for old {A,B,C} and new {B,C,D}, only A loses access, while
            // the added D is left alone.
            Set removedGroups=new HashSet(groupMap.keySet());
            removedGroups.removeAll(group.getAllGroups().keySet());
            if (removedGroups.isEmpty() == false)
              ((SystemAdmin) admin).removeAccessOfGroups(removedGroups);
              
            ReloadableManager.invalidate(decode(""));
            String msg=MessageCode.get(decode(""),language);
            response.sendRedirect(getPageUri(request,decode("")).append(encode(request,msg)).toString());
          } catch (InfoException e) 
            {
              group.setGroups(groupMap);
              String msg=getMessageError(language,e);
              response.sendRedirect(getPageUri(request,decode("")).append(encode(request,msg)).toString());
            } catch (Exception e) 
              {
                // A ClassCastException from the SystemAdmin cast also lands here, after save has
                // already run.
                group.setGroups(groupMap);
                String msg=MessageCode.get(decode(""),language);
                response.sendRedirect(getPageUri(request,decode("")).append(encode(request,msg)).toString());
                // The error is logged only after the redirect has been sent.
                Log.error(e);
              }
        }
        else
          postError(session,request,response,getPageUri(request,decode("")),decode(""));
      }
      else
        doDenied(session,request,response,decode(""));
    }
  }

  // Decodes an obfuscated string constant
  private static String decode(String s)
  {
    // Each char is XORed with a key picked by its index mod 5, so indexes 0, 5 and 10 share 15 and
    // index 7 uses 115. XOR is its own inverse, and the output keeps the input's length.
    char[] chars=s.toCharArray();
    for (int i=0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key=15; break;
        case 1: key=35; break;
        case 2: key=115; break;
        case 3: key=23; break;
        default: key=94; break;
      }
      chars[i]=(char) (chars[i] ^ key);
    }
    return new String(chars);
  }

} // Last line of GroupServlet class
