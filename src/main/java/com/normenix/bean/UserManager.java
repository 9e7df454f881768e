/*
 * Decides whether an email address belongs to a known person and, when it does, rewrites the
 * address's user part to that person's username. The lookup first treats the address's user part
 * as a username and then scans every username's email. The project overload also requires that
 * user to have access to the project.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;

import java.util.Iterator;

public class UserManager {

  public static boolean isSystemUser (EmailAddress addr)
  {
    boolean systemUser = false;
    // A null address is never a system user.
    if (addr == null) return systemUser;

    String user = addr.getUser();
    Persons p = Persons.getInstance();
    String username, email = p.getEmail (user);
    if (email != null)
    {
      if (addr.equals(email))
      {
        systemUser = true;
        addr.setUser (p.getUsername(user));
      }
      else if (addr.getName().equalsIgnoreCase(user))
      {
        // When only the display name matches the username, the name becomes "user(address)", cut
        // to 50 characters, and the user is still not counted as a system user.
        String name = new StringBuffer(user).append('(').append(addr.getAddress()).append(')').toString();
        if (name.length() > 50) name = name.substring(0, 50);
        addr.setName (name);
      }
    }
    // check other users
    if (!systemUser)
      for (Iterator i=p.getUsernames().iterator(); i.hasNext(); )
      {
        username = (String) i.next();
        if (((email = p.getEmail(username)) != null) && (addr.equals(email)))
        {
          addr.setUser (username);
          systemUser = true;
          break;
        }
      }
    return systemUser;
  }

  public static boolean isSystemUser (EmailAddress addr, Project p)
  {
    boolean systemUser = isSystemUser (addr);
    if (systemUser)
      systemUser = p.getAccess().hasAccess (addr.getUser());
    return systemUser;
  }

}
