/*
 * Keeps one trail entry of an issue: a map of field values, a date, notes and attached files, with
 * the owning issue giving access to its project, workflow and trail list. The state-setting
 * overload of set checks a requested state change against the project workflow for the user's
 * roles, then stores the new state and picks an assignee. Field writes go through set, which trims
 * values and sanitizes URL fields. getCCFormated turns the stored CC field into display text, and
 * the static isFieldCarryOver checks test field ids or names against a set read from a system
 * property.
 */
package com.normenix.bean;

import com.normenix.persistence.FileEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.HtmlParser;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Trail extends Record {

  private HashMap fields = new HashMap();
  private Issue issue;
  private long date; // time in millisecond
  private String notes;
  private File[] filenames;
  private Collection files;
  private int originalId;

  /**
   * Built once at class load from a system property; may be null, which both isFieldCarryOver
   * overloads treat as "nothing carries over".
   */
  private static final Set carryOverFields = StringUtil.makeSet(SystemProperties.getProperty(decodeString("")), decodeString(""));

  public Trail (Issue i)
  {
    issue = i;
  }

  /**
   * Copies the issue, the date and a new map holding the same field entries; notes, files,
   * filenames and originalId are left at their defaults in the copy.
   */
  public Object clone ()
  {
    Trail t = new Trail(issue);
    t.fields = new HashMap(fields.size());
    t.fields.putAll (fields);
    t.date = date;
    return t;
  }

  public long getDate () { return date; }

  public void setDate (long d)
  {
    date = d;
    // Only a trail with id 0 and a non-zero date is adjusted, so it sorts after the latest saved
    // trail: if the last saved trail has date 10000 and 9000 is passed, the date becomes 11000.
    if ((getId()==0) && (date!=0))
    {
      List trails = issue.getTrailList();
      int pos = trails.size() - 1;
      if (pos >= 0)
      {
        Trail t = (Trail) trails.get(pos--);
        // When this trail is already the list's last element, the one before it is compared
        // instead.
        if ((t == this) && (pos >= 0)) t = (Trail) trails.get(pos);
        if ((t.getId()!=0) && (t!=this) && (date <= t.getDate()))
          date = t.getDate() + 1000; // add an offset of 1 second
      }
    }
  }

  public String getNotes () { return notes; }

  public void setNotes (String n) { notes = n; }

  public void updateNotes (String notes) throws Exception
  {
    TrailEntity.updateNotes (getProject().getId(), getId(), notes);
  }

  public void updateDetail (String detail) throws Exception
  {
    TrailEntity.updateDetail (getProject().getId(), getId(), detail);
    // Keeps the in-memory field in step with the value just written through TrailEntity.
    set (decodeString(""), detail);
  }

  public File[] getFilenames () { return filenames; }

  public void setFilenames (File[] filenames) { this.filenames = filenames; }

  public Collection getFiles () { return files; }

  public Collection getFilesSaved ()
  {
    // Without filenames there is nothing to load, and a non-null files is returned as it is.
    if ((filenames == null) || (filenames.length == 0) ||
        (files != null)) return files; // already loaded or does not exist
    try
    {
      // The loaded collection is returned but not stored in files, so a later call with files
      // still null loads again.
      return FileEntity.loadFiles (getProject().getId(), getId());
    }
    catch (Exception e) { Log.error (e); }
    // Reached only after a load failure has been logged; files is null here.
    return files;
  }

  public void setFiles (Collection f)  { files = f; }

  public void addFile (File f)
  {
    if (files == null) files = new HashSet();
    files.add (f);
  }

  public String get (String field) { return (String) fields.get (field); }

  public void set (String field, String value)
  {
    // A null value removes the field instead of storing null.
    if (value != null)
    {
      if (getProject().getField (field).isURLField())
        value = HtmlParser.sanitize (value);
      fields.put (field, value.trim());
    }
    else fields.remove (field);
  }

  public int getOriginalId ()
  {
    return originalId;
  }
  
  public void setOriginalId (int originalId)
  {
    this.originalId = originalId;
  }
  
  public Issue getIssue () { return issue; }

  public Project getProject () { return getIssue().getProject(); }

  public void set (Set userRoles, String state, String newState,
                   String user, String assignedTo, boolean forceAssign)
    throws PermissionException
  {
    Project p = getProject();
    String[] nextStates = p.getWorkflow().nextAllowed (state, userRoles);

    // With no allowed next states, any real change of state is refused, and keeping the same state
    // passes.
    if ((nextStates != null) && (nextStates.length != 0))
    {
      if ((newState == null) && p.getClosedState().equalsIgnoreCase (state))
      {
        // From the closed state with no target, the first allowed state is taken, or the second
        // one if the first is the closed state itself: for [closed, reopened] the trail becomes
        // reopened.
        if ((nextStates.length > 1) && state.equals(nextStates[0]))
          newState = nextStates[1];
        else newState = nextStates[0];
        if ((assignedTo == null) && !Persons.getInstance().contains(user))
          assignedTo = issue.defaultAssignee (p.getNewState(), null);
      }
      else if ((newState != null) && !newState.equals(state))
      {
        // A target that differs from the current state must be one of the states the user's roles
        // allow, or a PermissionException naming it is thrown.
        boolean found = false;
        for (int i=0; i<nextStates.length; i++)
        {
          if (newState.equals (nextStates[i])) { found = true; break; }
        }
        if (!found)
          throw new PermissionException (decodeString("") + newState);
      }
    }
    else if ((newState != null) && !newState.equals(state))
      throw new PermissionException (decodeString("") + newState);

    if (newState == null) newState = state; // no change
    set (Schema.STATE, newState);

    // An empty assignee counts as none.
    if ((assignedTo != null) && (assignedTo.length() == 0)) assignedTo = null;

    // With no assignee, or the acting user as assignee, a state change (or forceAssign) hands the
    // trail to the issue's default assignee for the new state.
    if (((assignedTo == null) || assignedTo.equalsIgnoreCase(user)) &&
         (newState != null) && (!newState.equals(state) || forceAssign))
      assignedTo = issue.defaultAssignee (newState, null);
    // check validity of assignee
    if ((assignedTo == null) || !p.getAccess().hasAccess(assignedTo))
      assignedTo = user;
    set (decodeString(""), assignedTo);
  }

  /**
   * Returns null when the CC field is unset or leaves no names; a recognized prefix becomes a
   * bracketed label placed in front of the rest.
   */
  public String getCCFormated (Label label)
  {
    String cc = (String) fields.get (decodeString(""));
    if (cc == null) return null;
    StringBuffer cc0 = null;
    if (cc.startsWith(decodeString("")))
    {
      int prefixLength = decodeString("").length();
      cc0 = new StringBuffer().append('[').append(label.get(decodeString(""))).append(']');
      if (cc.length() > prefixLength)
        cc = cc.substring (prefixLength);
      else return cc0.toString();
    }
    else if (cc.startsWith(decodeString("")))
    {
      int prefixLength = decodeString("").length();
      cc0 = new StringBuffer().append('[').append(label.get(decodeString(""))).append(']');
      if (cc.length() > prefixLength)
        cc = cc.substring (prefixLength);
      else return cc0.toString();
    }
    StringBuffer users = new StringBuffer();
    String[] names;
    int at = cc.lastIndexOf('@');
    if (at == -1)
      names = StringUtil.makeArray (cc, decodeString(""));
    else
    {
      // text up to the first ';' after the last '@' is kept as it is
      int end = cc.indexOf(';', at);
      if (end == -1) return (cc0 == null) ? cc : cc0.append(cc).toString();
      end++;
      users.append(cc.substring(0, end));
      names = StringUtil.makeArray (cc.substring(end), decodeString(""));
    }
    if (names != null)
    {
      Persons p = Persons.getInstance();
      // Each remaining name is replaced by its display form, followed by ';'.
      for (int i=0; i<names.length; i++)
        users.append(p.getDisplay(names[i])).append(';');
    }
    int n = users.length();
    if (n <= 0) return null;
    // Drops the trailing ';' added after the last name.
    users.deleteCharAt (n - 1);
    return (cc0 == null) ? users.toString() : cc0.append(users).toString();
  }

  /**
   * Check whether the field is a carry over field.
   */
  protected static boolean isFieldCarryOver (int fieldId)
  {
      return (carryOverFields != null) && carryOverFields.contains(Integer.toString(fieldId));
  }

  protected static boolean isFieldCarryOver (String name)
  {
      // The text after the name's first six characters is what is looked up in the carry-over set.
      return (carryOverFields != null) && (name != null) && name.startsWith(decodeString(""))
          && carryOverFields.contains(name.substring(6));
  }

  // XOR each character with a rotating five-value key
  private static String decodeString (String data)
  {
    char[] chars = data.toCharArray();
    int n = chars.length;
    int i = 0;
    do
    {
      int ch;
      switch (i % 5)
      {
        case 0:  ch = 72; break;
        case 1:  ch = 9; break;
        case 2:  ch = 13; break;
        case 3:  ch = 72; break;
        default: ch = 126; break;
      }
      chars[i] ^= ch;
      i++;
    }
    while (i < n);
    return new String (chars);
  }

}
