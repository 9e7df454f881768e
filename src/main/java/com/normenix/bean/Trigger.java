/*
 * Abstract base for a named trigger within a project, holding criteria lists for author,
 * responsible, state, category, severity and priority. Each list can be set as an array or as one
 * string split on DELIM, and read back as an array or as a joined string. Subclasses provide load,
 * save and delete against storage, and the persisted flag records whether the trigger has been
 * stored.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;

abstract public class Trigger {

  /**
   * Separator used both to split the string setters' input and to join values in toString.
   */
  public static final char DELIM = '|';

  private String name;
  private String[] author;
  private String[] responsible;
  private String[] state;
  private String[] category;
  private String[] severity;
  private String[] priority;

  private String project;

  /**
   * Starts false; only setPersisted changes it, so callers must set it after a successful load or
   * save.
   */
  private boolean persisted = false;

  public Trigger (String project, String name)
  {
    this.project = project;
    this.name = name;
  }

  public String getProject ()
  {
    return project;
  }

  public String getName ()
  {
    return name;
  }

  public String[] getAuthor ()
  {
    return author;
  }

  public String getAuthorAsString ()
  {
    return toString (author);
  }

  public void setAuthor (String[] a)
  {
    author = a;
  }

  public void setAuthor (String a)
  {
    // Replaces the whole list; a DELIM-separated string becomes one array element per part.
    author = StringUtil.makeArray (a, DELIM);
  }

  public String[] getResponsible ()
  {
    return responsible;
  }

  public String getResponsibleAsString ()
  {
    return toString (responsible);
  }

  public void setResponsible (String[] r)
  {
    responsible = r;
  }

  public void setResponsible (String r)
  {
    responsible = StringUtil.makeArray (r, DELIM);
  }

  public String[] getState ()
  {
    return state;
  }

  public String getStateAsString ()
  {
    return toString (state);
  }

  public void setState (String[] s)
  {
    state = s;
  }

  public void setState (String s)
  {
    state = StringUtil.makeArray (s, DELIM);
  }

  public String[] getCategory ()
  {
    return category;
  }

  public String getCategoryAsString ()
  {
    return toString (category);
  }

  public void setCategory (String[] c)
  {
    category = c;
  }

  public void setCategory (String c)
  {
    category = StringUtil.makeArray (c, DELIM);
  }

  public String[] getSeverity ()
  {
    return severity;
  }

  public String getSeverityAsString ()
  {
    return toString (severity);
  }

  public void setSeverity (String[] s)
  {
    severity = s;
  }

  public void setSeverity (String s)
  {
    severity = StringUtil.makeArray (s, DELIM);
  }

  public String[] getPriority ()
  {
    return priority;
  }

  public String getPriorityAsString ()
  {
    return toString (priority);
  }

  public void setPriority (String[] p)
  {
    priority = p;
  }

  public void setPriority (String p)
  {
    priority = StringUtil.makeArray (p, DELIM);
  }

  public boolean isPersisted()
  {
      return persisted;
  }

  public void setPersisted(boolean persisted)
  {
      this.persisted = persisted;
  }

  abstract public void load () throws DBException, InfoException;

  abstract public void save () throws DBException, InfoException;

  abstract public void delete () throws DBException, InfoException;

  /**
   * Appends one trailing DELIM to the joined text, so stored strings end with the separator; a
   * null result from makeString stays null.
   */
  protected String toString (String[] values)
  {
    String s = StringUtil.makeString (values, DELIM);
    if (s!=null) return s + DELIM;
    return s;
  }

}
