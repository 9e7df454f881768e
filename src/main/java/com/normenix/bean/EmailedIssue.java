/*
 * Files an incoming e-mail in a project's issue tracker, either as new trails on issues it refers
 * to or as a new issue. A constructor buffers the raw message, loads the project and splits the
 * body into lines. save() then runs the parsers in a fixed order (subject id, body ids, quote
 * start, field lines), which fill referencedIssueId, issueIds, bodyLineLimit and a field-value map
 * that later steps read. A list of ids adds a trail to each listed issue, a single id adds one
 * trail with field updates, and no usable id leads to createIssue. Permission and other exceptions
 * end in a log entry and a notification mail.
 */
package com.normenix.bean;

import com.normenix.mail.MailBody;
import com.normenix.mail.MailFilter;
import com.normenix.mail.Mailer;
import com.normenix.persistence.ConnectionPool;
import com.normenix.persistence.DBException;
import com.normenix.util.Field;
import com.normenix.util.FileUtil;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Turns an incoming e-mail into a trail on referenced issues or into a new issue.
 */
public class EmailedIssue
{
  
  /**
   * Label text which marks the start of quoted text in a message body.
   */
  protected static final String pageTitle =
    StringUtil.truncate(Label.getInstance().getRaw(decodeString("")), 72);
  
  /**
   * Label keywords which also mark the start of quoted text in a message body.
   */
  private static final String[] labelKeywords =
    StringUtil.makeArray(Label.getInstance().getRaw(decodeString("")),
                          "");
  
  private static final String blankValue = "";
  
  /**
   * The markers which are used to find the location in a message subject where 
   * a issue number can be found.
   */
  private static final String[] subjectMarkers = new String[]
  {
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString(""),
    decodeString("")
  };
  
  private static final String toMarker = "";
  
  private static final String ccMarker = "";
  
  private static final String groupMarker = "";
  
  private static final String dateMarker = "";
  
  private static final String messageIdMarker = "";
  
  private static final String attachmentMarker = "";
  
  /**
   * The marker that a notification's body puts before the issue's id, by which a reply
   * is known.
   */
  public static final String ID = "Issue-ID:";
  
  /**
   * Subject of a notification that could not be tied to a sender address.
   */
  private static final String defaultMailSubject = 
    MessageCode.get(decodeString(""));
  
  /**
   * Subject of a notification mailed back to the sender's own address.
   */
  private static final String replyMailSubject = 
    MessageCode.get(decodeString(""));
  
  
  /**
   * Key given to the constructor; used to load the project and in log and error messages.
   */
  private String projectKey;
  /**
   * May be null; applyAssignable uses it as a fallback only when it is set.
   */
  private String senderAssignee;
  
  /**
   * The undecoded message bytes, kept so sendNotification can quote the mail even when MailBody
   * could not parse it.
   */
  private byte[] rawMessage;
  /**
   * Stays null when initialize fails before or while parsing the message; save() checks this
   * first.
   */
  private MailBody mailBody;
  
  /**
   * Cleared by initialize when the key names no persisted project.
   */
  private Project project;
  /**
   * Body text split into lines; every body parser and every index such as bodyLineLimit refers to
   * this split.
   */
  private String[] bodyLines;
  /**
   * Index of the first quoted line from findQuoteStart; parseFieldLines reads only the lines
   * before it.
   */
  private int bodyLineLimit;
  /**
   * Zero means no issue was referenced by the subject, the body or a field line.
   */
  private int referencedIssueId;
  /**
   * Set only when the body names two or more ids; parseIssueIds folds a single id into
   * referencedIssueId and clears this.
   */
  private int[] issueIds;
  
  /**
   * When true, senders who are not system users may add a trail to a referenced issue without the
   * author or recipient test.
   */
  private static boolean skipPermissionCheck
    = SystemProperties.getPropertyAsBoolean(decodeString(""),
                                            false);
  
  /**
   * When true, createIssue puts the mail header in front of the new trail's text.
   */
  private static boolean includeMailHeader
    = SystemProperties.getPropertyAsBoolean(decodeString(""), false);
  
  /**
   * When true, replies from non-system users always take the mail's date instead of keeping the
   * copied trail date.
   */
  private static boolean sendConfirmation
    = SystemProperties.getPropertyAsBoolean(decodeString(""), false);
  
  /**
   * Joins description lines and separates the subject and timestamp from the trail text.
   */
  private static final String lineSeparator = 
    System.getProperty(decodeString(""));
  
  /**
   * @param projectKey  The project for which this email is meant.
   * @param senderAssignee  The presumed assignee for the new issue.
   * @param message  the actual content of the email
   */
  public EmailedIssue(String projectKey, String senderAssignee, String message)
  {
    try
    {
      // String.getBytes() encodes with the platform default charset before MailBody parses the
      // bytes.
      initialize(projectKey, senderAssignee, message.getBytes());
    }
    catch (Throwable t)
    {
      // Errors are only logged; mailBody may then stay null, and save() answers with a default
      // notification instead of filing anything.
      Log.error(t);
    }
  }
  
  /**
   * @param projectKey  The project for which this email is meant.
   * @param senderAssignee  The presumed assignee for the new issue.
   * @param message  the actual content of the email
   */
  public EmailedIssue(String projectKey, String senderAssignee, byte[] message)
  {
    try
    {
      initialize(projectKey, senderAssignee, message);
    }
    catch (Throwable t)
    {
      Log.error(t);
    }
  }
  
  /**
   * @param projectKey  The project for which this email is meant.
   * @param senderAssignee  The presumed assignee for the new issue.
   * @param in  the actual content of the email
   */
  public EmailedIssue(String projectKey, String senderAssignee, InputStream in)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      
      int b;
      
      // Reads one byte per call until read() returns -1; the whole message is held in memory
      // before parsing.
      while ((b = in.read()) != -1) {
        out.write(b);
      }
      
      initialize(projectKey, senderAssignee, out.toByteArray());
    }
    catch (Throwable t)
    {
      Log.error(t);
    }
    finally
    {
      // The stream is closed whether reading succeeded or not, so the caller must not reuse it;
      // close failures are ignored.
      try {
        if (in != null)
          in.close();
      }
      catch (IOException ignored) {}
    }
  }
  
  /**
   * Checks the project before storing anything from the message, so an unknown key leaves
   * rawMessage, mailBody and bodyLines null.
   */
  private void initialize(String projectKey, String senderAssignee, byte[] message)
    throws Exception
  {
    this.projectKey = projectKey;
    this.senderAssignee = senderAssignee;
    
    project = Project.getInstance(projectKey);
    
    if (!project.isPersisted())
    {
      // A project object that is not persisted is removed and the field cleared; the thrown
      // exception reaches the constructor's catch, which logs it.
      Project.removeFromMemory(projectKey);
      
      project = null;
      
      StringBuffer buffer = new StringBuffer(decodeString(""));
      
      // Places the project key at character offset 9 of the message text.
      buffer.insert(9, projectKey);
      
      throw new Exception(buffer.toString());
    }
    
    // Stored only after the project check passes; sendNotification sends nothing while rawMessage
    // is null.
    rawMessage = message;
    
    mailBody = new MailBody(message);
    
    bodyLines = StringUtil.makeLines(mailBody.getText());
  }
  
  /**
   * Files the mail as a trail on the referenced issues or as a new issue.
   */
  public void save()
  {
    // If MailBody itself failed, rawMessage is already set and the default notification quotes the
    // raw text; if the project was unknown, nothing is sent.
    if (mailBody == null)
    {
      Log.warn(decodeString(""));
      
      sendDefaultNotification();
      
      return;
    }
    
    // Mail from the project's own address, the default sender or a watched mailbox is dropped, so
    // the system's own messages are not filed again. Here the filter runs with strict false; the
    // strict run comes only before a new issue is created.
    if (isFromSystemAddress() || failsMailFilter(false))
      return;
    
    
    ConnectionPool.getPool(decodeString("")).refresh();
    
    // systemUser selects the permission path and whether trails record the login (getUser) or the
    // sender name (getName).
    boolean systemUser = UserManager.isSystemUser(mailBody.getEmailAddress(), project);
    
    try
    {
      Map fieldValues = new HashMap();
      
      // Order matters: the subject parse sets referencedIssueId, parseIssueIds may replace it and
      // set issueIds, findQuoteStart reads both, and parseFieldLines reads only lines before
      // bodyLineLimit and sets referencedIssueId only while it is still 0.
      parseSubjectIssueId(mailBody.getSubject());
      
      parseIssueIds(fieldValues);
      
      bodyLineLimit = findQuoteStart();
      
      parseFieldLines(fieldValues);
      
      Set groups = null;
      
      // Groups are looked up only for system users; other senders pass null to checkPermission and
      // trail.set.
      if (systemUser)
        groups = Group.getGroup(project, mailBody.getUser());
      
      // Reaching this branch means at least two ids were listed. It returns without ever looking
      // at referencedIssueId.
      if (issueIds != null)
      {
        // Allow inserting Trails to more than one issue.
        
        List issueList = new ArrayList(issueIds.length);
        
        for (int i = 0; i < issueIds.length; i++)
        {
          int issueId = issueIds[i];
          
          // Zero entries stand for text tokens after the ids in the body list and are skipped.
          if (issueId != 0)
          {
            Issue issue = null;
            
            boolean autoAssigned = false;
            
            try
            {
              // A permission or load failure on one issue is logged and skips only that issue; the
              // remaining ids still get trails.
              checkPermission(project, issueId, mailBody.getUser(), groups);
              
              issue = Issue.load(project, issueId);
              
              autoAssigned = issue.isAutoAssigned();
            }
            catch (InfoException ie)
            {
              Log.info(new StringBuffer(decodeString(""))
                             .append(mailBody.getUser())
                             .append('/')
                             .append(mailBody.getFrom())
                             .append(decodeString(""))
                             .append(projectKey)
                             .append(':')
                             .append(issueId)
                             .append(decodeString(""))
                             .append(ie.toString())
                             .toString());
              
              continue;
            }
            catch (DBException dbe)
            {
              Log.error(new StringBuffer(decodeString(""))
                             .append(mailBody.getUser())
                             .append('/')
                             .append(mailBody.getFrom())
                             .append(decodeString(""))
                             .append(projectKey)
                             .append(':')
                             .append(issueId)
                             .toString(),
                        dbe);
              
              continue;
            }
            
            // The new trail starts as a copy of the last one and is attached to the issue before
            // its fields change.
            Trail trail = createTrailFromLast(project, issue);
            issue.addTrail(trail);
            
            // Takes the mail's date, or 0 when the mail carries none.
            applyMailDate(trail);
            
            trail.set(decodeString(""), mailBody.getUser());
            
            // Reads a value from the field map under a fixed key and falls back to a fixed default
            // when it is absent.
            String state = (String) fieldValues.get(decodeString(""));
            
            if (state == null) state = decodeString("");
            
            trail.set(decodeString(""), state);
            
            // Receives the group set, the current and requested values of two fields, and the
            // auto-assign flag read before any change.
            trail.set(groups,
                      trail.get(Schema.STATE),
                      (String) fieldValues.get(Schema.STATE),
                      trail.get(decodeString("")),
                      (String) fieldValues.get(decodeString("")),
                      autoAssigned);
            
            issueList.add(issue);
          }
        }
        
        // Saving waits until every trail is built; an exception while saving one issue leaves the
        // later ones unsaved and goes to the generic handler below.
        for (int i = 0; i < issueList.size(); i++)
        {
          Issue issue = (Issue) issueList.get(i);
          
          issue.save(true);
        }
        
        return;
      }
      
      // For one referenced issue, its fields are updated from the map and a single trail with the
      // mail's text, recipients and attachments is added.
      if (referencedIssueId != 0)
      {
        try
        {
          Issue issue = Issue.load(project, referencedIssueId);
          
          // Known users go through the permission check; others must be the
          // original author or a past recipient of the issue.
          
          boolean autoAssigned = issue.isAutoAssigned();
          
          if (systemUser)
          {
            checkPermission(project, referencedIssueId, mailBody.getUser(), groups);
          }
          else if (!skipPermissionCheck)
          {
            Trail[] trails = issue.getTrailArray();
            
            String originalAuthor = issue.getOriginalAuthor();
            
            boolean permissionValid =
              mailBody.getName().equalsIgnoreCase(originalAuthor);
            
            String address = mailBody.getAddress();
            
            if (!permissionValid && address != null)
            {
              address = address.toUpperCase();
              
              for (int idx = 0; idx < trails.length; idx++)
              {
                String email = trails[idx].get(decodeString(""));
                
                if (email != null
                   && email.toUpperCase().indexOf(address) != -1)
                {
                  permissionValid = true;
                  
                  break;
                }
              }
            }
            
            // The exception is caught by the outer handler, which mails the notice back to the
            // sender's address.
            if (!permissionValid) // reject request
            {
              StringBuffer buffer = new StringBuffer(decodeString(""))
                                          .append(originalAuthor)
                                          .append(decodeString(""))
                                          .append(projectKey)
                                          .append(':')
                                          .append(referencedIssueId)
                                          .append(')');
              
              throw new PermissionException(buffer.toString());
            }
          }
          
          Trail trail = createTrailFromLast(project, issue);
          
          trail.set(groups,
                    trail.get(Schema.STATE),
                    (String) fieldValues.get(Schema.STATE),
                    trail.get(decodeString("")),
                    (String) fieldValues.get(decodeString("")),
                    autoAssigned);
          
          // The state settled by trail.set is written back to the map, so getFieldValue below
          // computes new values from it.
          fieldValues.put(Schema.STATE, trail.get(Schema.STATE));
          
          // Updates every field that FieldID names for indices 0 to 60. When the new value cannot
          // be computed, getFieldValue returns null and that null is passed to update as it is.
          for (int i = 0; i < 61; i++)
          {
            String fieldName = FieldID.getName(i);
            
            issue.update(fieldName, getFieldValue(issue, fieldName, fieldValues));
          }
          
          // System users get their login and the mail date. Others get their sender name; they get
          // the mail date too, unless confirmation is off and the copied trail already carries
          // this sender's name, in which case the trail stays one second after the copied date.
          if (systemUser)
          {
            trail.set(decodeString(""), mailBody.getUser());
            
            applyMailDate(trail);
          }
          else
          {
            if (sendConfirmation)
            {
              applyMailDate(trail);
            }
            else if (trail.get(decodeString(""))
                          .equals(mailBody.getName()))
            {
              // Keep the new trail after the last one.
              
              trail.setDate(trail.getDate() + 1000L);
            }
            else
            {
              applyMailDate(trail);
            }
            
            trail.set(decodeString(""), mailBody.getName());
          }
          
          // The trail text starts from the parsed description, which is null when the body had no
          // text outside field lines.
          String oemailBody = (String) fieldValues.get(decodeString(""));
          
          StringBuffer buffer = oemailBody != null
                              ? new StringBuffer(oemailBody)
                              : null;
          
          String oemailSubject = mailBody.getSubject();
          
          String oldSubject =
            issue.get(decodeString(""));
          
          // stripSubjectPrefix drops a reply prefix. A new subject Re: Printer jam with old
          // subject Printer jam gives Printer jam, which equals the old one and is not added. Fwd:
          // RE: Printer jam gives RE: Printer jam, which is added.
          if (oemailSubject != null && !oemailSubject.equals(oldSubject))
          {
            oemailSubject = stripSubjectPrefix(oemailSubject, oldSubject);
            
            // A changed subject goes in front of the text.
            
            if (!oemailSubject.equals(oldSubject))
            {
              if (oemailBody != null)
              {
                // Each insert goes to offset 0, so the result reads: subject, two separators, then
                // the original text.
                buffer.insert(0, lineSeparator)
                       .insert(0, lineSeparator)
                       .insert(0, oemailSubject);
              }
              else
              {
                buffer = new StringBuffer(oemailSubject);
              }
            }
          }
          
          if (buffer == null)
          {
            buffer = new StringBuffer(decodeString(""));
          }
          
          // A non-zero trail date puts a line with the current time, not the mail date, in front
          // of the text; the 0 set by applyMailDate leaves it out.
          if (trail.getDate() != 0L)
          {
            buffer.insert(0, lineSeparator)
                  .insert(0, new Date(System.currentTimeMillis()));
          }
          
          trail.set(decodeString(""), buffer.toString());
          
          // State is skipped because it was settled above; a null value keeps the copy from the
          // last trail.
          for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
          {
            String fieldName = Schema.TRAIL_FIELDS[i];
            
            if (!fieldName.equals(Schema.STATE))
            {
              String value = getFieldValue(issue, fieldName, fieldValues);
              
              if (value != null)
              {
                trail.set(fieldName, value);
              }
            }
          }
          
          // Recipients come from an explicit map value; otherwise from the issue's list with the
          // original author added when the project asks for it; otherwise from a value in the
          // issue's base data.
          String cc = (String) fieldValues.get(decodeString(""));
          
          if (cc != null)
          {
            trail.set(decodeString(""), cc);
          }
          else if (project.getNotifyOriginalAuthor())
          {
            trail.set(decodeString(""),
                      issue.getCCWithOriginalAuthor(mailBody.getAddress()));
          }
          else
          {
            trail.set(decodeString(""), issue.getBase(decodeString("")));
          }
          
          // Custom fields 1 to 60 are named by a fixed prefix plus the number; only non-null
          // values overwrite what the copy carried over.
          for (int i = 1; i <= 60; i++)
          {
            String fieldName = new StringBuffer().append(decodeString(""))
                                       .append(i)
                                       .toString();
            
            String value = getFieldValue(issue, fieldName, fieldValues);
            
            if (value != null)
            {
              trail.set(fieldName, value);
            }
          }
          
          issue.addTrail(trail);
          
          // Attachments are set only after the trail is part of the issue; applyAssignable changes
          // nothing for an issue whose id is non-zero.
          attachFiles(trail);
          
          applyAssignable(fieldValues, issue, trail);
          
          // Boolean.TRUE.equals treats a null project setting as false.
          issue.setNoEmailToCC(Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail()));
          
          issue.setEmailSubmittedTrue();
          
          issue.save(true);
          
          return;
        }
        catch (InfoException ie)
        {
          // Covers an InfoException from loading or updating the issue. The mail then becomes a
          // new issue with reassign set, so createIssue forces the project's new state.
          Log.warn(new StringBuffer(decodeString(""))
                         .append(mailBody.getUser())
                         .append('/')
                         .append(mailBody.getFrom())
                         .append(decodeString(""))
                         .append(referencedIssueId)
                         .append(decodeString(""))
                         .append(ie.getMessage())
                         .toString());
          
          // If the referenced issue can't be loaded, file the mail as a
          // new issue.
          
          createIssue(fieldValues, systemUser, true);
          
          return;
        }
      }
      
      // Only mail that would open a new issue faces the strict filter run.
      if (failsMailFilter(true))
      {
        return;
      }
      
      // Issue id 0 means a new issue; public projects pass without asking Permission.
      checkPermission(project, 0, mailBody.getUser(), groups);
      
      createIssue(fieldValues, systemUser, false);
    }
    catch (PermissionException pe)
    {
      // A refused sender is answered at its own address, with the reply subject.
      Log.warn(new StringBuffer(decodeString(""))
                     .append(decodeString(""))
                     .append(mailBody.getFrom())
                     .append(decodeString(""))
                     .append(mailBody.getUser())
                     .append('.')
                     .append(' ')
                     .append(pe.getMessage())
                     .toString());
      
      sendNotification(mailBody.getAddress());
    }
    catch (Exception e)
    {
      // Any other exception sends the default notification, which goes to the project's default
      // assignee or else the system administrator.
      Log.error(decodeString(""), e);
      
      sendDefaultNotification();
    }
  }

  /**
   * Zero marks a mail without a date; the referenced-issue path then leaves out the timestamp
   * line.
   */
  private void applyMailDate(Trail trail)
  {
    if (mailBody.getDate() != null)
    {
      trail.setDate(mailBody.getDate().getTime());
    }
    else
    {
      trail.setDate(0L);
    }
  }
  
  /**
   * The copy takes two fixed fields, the date and every trail field from the last trail. Of the 60
   * custom fields it takes only those Trail marks as carried over or whose type is menu,
   * multi-select, user or combo; the others are not copied.
   */
  private Trail createTrailFromLast(Project project, Issue issue)
  {
    Trail trail = new Trail(issue);
    
    Trail lastTrail = issue.getLastTrail();
    
    trail.set(decodeString(""), lastTrail.get(decodeString("")));
    
    trail.set(decodeString(""), lastTrail.get(decodeString("")));
    
    trail.setDate(lastTrail.getDate());
    
    for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
    {
      String fieldName = Schema.TRAIL_FIELDS[i];
      
      trail.set(fieldName, lastTrail.get(fieldName));
    }
    
    for (int i = 1; i <= 60; i++)
    {
      String fieldName = new StringBuffer().append(decodeString(""))
                                 .append(i)
                                 .toString();
      
      Field field = project.getField(fieldName);
      
      if (false
          || Trail.isFieldCarryOver(i)
          || field.isMenuField()
          || field.isMultiSelectField()
          || field.isUserField()
          || field.isComboField())
      {
        trail.set(fieldName, lastTrail.get(fieldName));
      }
    }
    
    return trail;
  }
  
  /**
   * Returns the subject without everything up to the first space after the first colon, provided
   * the colon and the space both come before the point where oldSubject starts. Otherwise the
   * subject is returned unchanged, which includes the case where oldSubject is absent or starts at
   * offset 0.
   */
  private String stripSubjectPrefix(String oemailSubject, String oldSubject)
  {
    int endIndex = oemailSubject.indexOf(oldSubject);
    
    if (endIndex > 0)
    {
      int startIndex = oemailSubject.indexOf(':');
      
      if (startIndex > 0 && startIndex < endIndex)
      {
        startIndex = oemailSubject.indexOf(' ', startIndex);
        
        if (startIndex > 0 && startIndex < endIndex)
        {
          return oemailSubject.substring(startIndex + 1);
        }
      }
    }
    
    return oemailSubject;
  }
  
  /**
   * @param project  The project in question.
   * @param issueId  A non-zero value is checked as an existing issue.
   *   If zero, the permission is granted if the project is public.
   * @param user  The user in question.
   * @throws PermissionException
   */
  private void checkPermission(Project project,
                               int issueId,
                               String user,
                               Set groups) throws PermissionException
  {
    // Public projects skip the check only for new issues; existing issues always go through
    // Permission.saveAllowed.
    if (issueId == 0 && project.isPublic()) return;
    
    if (!Permission.saveAllowed(project, issueId, user, groups))
    {
      StringBuffer buffer = new StringBuffer();
      
      // The message names the project alone for a new issue, or project:issue for an existing one.
      if (issueId == 0)
        buffer.append(decodeString(""))
               .append(project.getId())
               .append(decodeString(""));
      else
        buffer.append(decodeString(""))
               .append(project.getId())
               .append(':')
               .append(issueId)
               .append(')');
      
      throw new PermissionException(buffer.toString());
    }
  }
  
  /**
   * Builds a notice from the mail, logs it and mails it to the given address or to a fallback
   * receiver.
   */
  private void sendNotification(String email)
  {
    // Nothing is logged or sent when no raw message was kept, which happens when the project key
    // was unknown.
    if (rawMessage == null || rawMessage.length == 0) return;
    
    String body = null;
    
    // Without a parsed body the raw message is quoted; otherwise the notice holds the sender, the
    // date and the body text.
    if (mailBody == null)
    {
      body = new StringBuffer().append(decodeString(""))
                 .append(new String(rawMessage))
                 .toString();
    }
    else
    {
      body = new StringBuffer().append(decodeString(""))
                 .append(decodeString(""))
                 .append(mailBody.getFrom())
                 .append('\n')
                 .append(decodeString(""))
                 .append(mailBody.getDate())
                 .append('\n')
                 .append(mailBody.getText())
                 .toString();
    }
    
    Log.info(body);
    
    // The notice is logged in every case that reaches here, but mailed only when a project is
    // loaded, because the sender address comes from its e-mail template.
    if (project == null) return;
    
    Mailer mailer = Mailer.getMailer();
    
    List receivers = new ArrayList();
    
    String subject = null;
    
    // If we can't identify the email address, send to the default assignee.
    
    if (email == null)
    {
      // With no sender address, the default assignee is computed from the defaults of both
      // assignable fields. An alias user expands to all of its e-mails; any other user gives one
      // address.
      Field field = project.getAssignableField();
      
      String v1 = field != null ? field.getDefault() : null;
      
      field = project.getAssignableField2();
      
      String v2 = field != null ? field.getDefault() : null;
      
      String assignee = Issue.initAssignee(project, v1, v2, null);
      
      if (assignee != null)
      {
        Access access = project.getAccess();
        
        if (access.isAliasUser(assignee))
        {
          receivers.addAll(access.getEmailsOfAliasUser(assignee));
        }
        else
        {
          email = access.getEmail(assignee);
        }
      }
      
      // The subject depends only on whether an address was passed in, not on whether an assignee
      // was found.
      subject = defaultMailSubject;
    }
    else
    {
      subject = replyMailSubject;
    }
    
    // When no receiver came from the assignee, the system administrator's address is the last
    // fallback.
    if (receivers.isEmpty() && email == null)
    {
      // If no emails could be determined for the project, try sending to
      // the system admin address.
      
      email = SystemAdmin.getEmail();
    }
    
    if (email != null) receivers.add(email);
    
    // Send failures are only logged, so a failed notice never reaches save().
    try
    {
      mailer.send(project.getEmailTemplate().getAddress(), receivers, subject, body, false);
    }
    catch (Exception e)
    {
      Log.error(e);
    }
  }
  
  private void sendDefaultNotification()
  {
    sendNotification(null);
  }
  
  /**
   * Builds a new issue and its first trail from the field map and the mail, then saves it.
   */
  private void createIssue(Map map, boolean systemUser, boolean reassign)
    throws DBException, InfoException
  {
    final Issue issue = new Issue(project);
    
    final Trail trail = new Trail(issue);
    
    issue.addTrail(trail);
    
    // The trail is added before any field is set. Reassign, used when the referenced issue failed,
    // forces the new state even if the trail already has one.
    if (reassign || trail.get(Schema.STATE) == null)
    {
      trail.set(Schema.STATE, project.getNewState());
    }
    
    // The summary falls back to the subject, then to a fixed text when the subject is null or
    // blank.
    String description = (String) map.get(decodeString(""));
    
    if (description == null)
    {
      description = mailBody.getSubject();
      
      if (description == null || description.trim().length() == 0)
      {
        description = decodeString("");
      }
    }
    
    // Keeps only the first piece that StringUtil.splitUTF8 makes with limit 255.
    description = StringUtil.splitUTF8(description, 255, decodeString(""), true)[0];
    
    issue.set(decodeString(""), description);
    
    // Sets each field from FieldID index 0 to 60 whose new value could be computed; null values
    // are left alone.
    for (int i = 0; i < 61; i++)
    {
      String fieldName = FieldID.getName(i);
      
      String value = getFieldValue(issue, fieldName, map);
      
      if (value != null)
      {
        issue.set(fieldName, value);
      }
    }
    
    // The author is the login for system users and the sender name otherwise.
    if (systemUser)
    {
      trail.set(decodeString(""), mailBody.getUser());
    }
    else
    {
      trail.set(decodeString(""), mailBody.getName());
    }
    
    String description2 = (String) map.get(decodeString(""));
    
    // The header goes in front of the description when includeMailHeader is set. A dated mail also
    // gets the current time and a newline in front, and the mail date becomes the arrival date.
    if (includeMailHeader)
    {
      description2 = description2 != null
                  ? new StringBuffer().append(mailBody.getHeader())
                                      .append(description2)
                                      .toString()
                  : mailBody.getHeader();
    }
    
    if (mailBody.getDate() != null)
    {
      issue.setArrivedDate(mailBody.getDate().getTime());
      
      description2 = description2 != null
                  ? new StringBuffer().append(new Date())
                                      .append("\n")
                                      .append(description2)
                                      .toString()
                  : new StringBuffer().append("").append(new Date()).toString();
    }
    
    if (description2 == null)
    {
      description2 = decodeString("");
    }
    
    trail.set(decodeString(""), description2);
    
    for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
    {
      String fieldName = Schema.TRAIL_FIELDS[i];
      
      if (!Schema.STATE.equals(fieldName))
      {
        String value = getFieldValue(issue, fieldName, map);
        
        if (value != null)
        {
          trail.set(fieldName, value);
        }
      }
    }
    
    // A map value names explicit recipients; for senders unknown to the system it is merged with
    // their address below.
    String cc = (String) map.get(decodeString(""));
    
    String email = mailBody.getAddress();
    
    StringBuffer to = null;
    
    // The sender address with a fixed prefix goes first unless the explicit list already contains
    // it; for example, cc a@x;b@y becomes that prefixed address followed by ;a@x;b@y.
    if (email != null && !systemUser)
    {
      // Senders unknown to the system are added to the recipients.
      
      String str = new StringBuffer().append(decodeString("")).append(email).toString();
      
      to = new StringBuffer();
      
      if (cc != null)
      {
        to.append(cc);
        
        if (cc.indexOf(str) == -1)
        {
          to.insert(0, ';').insert(0, str);
        }
      }
      else
      {
        to.append(str);
      }
    }
    
    // Cc header addresses always count; To header addresses count only when that header holds
    // several.
    to = addRecipients(to, mailBody.getCC(), false);
    
    to = addRecipients(to, mailBody.getTo(), true);
    
    if (to != null)
    {
      trail.set(decodeString(""), to.toString());
    }
    
    for (int i = 1; i <= 60; i++)
    {
      String fieldName = new StringBuffer().append(decodeString(""))
                                 .append(i)
                                 .toString();
      
      String value = getFieldValue(issue, fieldName, map);
      
      if (value != null)
      {
        trail.set(fieldName, value);
      }
    }
    
    applyAssignable(map, issue, trail);
    
    // An assignee with no project access, or none at all, is replaced by the default for the new
    // state.
    String assignee = (String) map.get(decodeString(""));
    
    if (assignee == null || !project.getAccess().hasAccess(assignee))
    {
      assignee = issue.defaultAssignee(project.getNewState(), null);
    }
    
    trail.set(decodeString(""), assignee);
    
    // An urgent mail raises the new issue's priority.
    if (mailBody.isUrgent())
    {
      issue.setPriorityUrgent();
    }
    
    attachFiles(trail);
    
    issue.setEmailSubmittedTrue();
    
    // Unlike the two trail paths, this uses the no-argument save.
    issue.save();
  }

  /**
   * Compares the sender exactly with the template address and the default sender; the mailbox
   * check uses getAddress rather than getEmailAddress.
   */
  private boolean isFromSystemAddress()
  {
    return mailBody.getEmailAddress()
                   .equals(project.getEmailTemplate().getAddress())
           
           || mailBody.getEmailAddress().equals(Mailer.getDefaultFromAddress()) 
           || MailBoxDaemon.contains(mailBody.getAddress());
  }
  
  /**
   * With skip set, a recipient string without ';' holds at most one address and is ignored. Null
   * recipients leave the buffer unchanged, and to may still be null on return.
   */
  private StringBuffer addRecipients(StringBuffer to, String recipients, boolean skip)
  {
    if (skip && recipients != null && recipients.indexOf(';') == -1)
    {
      return to;
    }
    
    if (recipients != null)
    {
      String[] emails = StringUtil.makeArray(recipients);
      
      for (int i = 0; i < emails.length; i++)
      {
        String address = emails[i];
        
        if (!address.equalsIgnoreCase(project.getEmailTemplate().getAddress())
            
            && !address.equalsIgnoreCase(Mailer.getDefaultFromAddress()) 
            && !MailBoxDaemon.contains(address))
        {
          if (to == null)
          {
            to = new StringBuffer(address);
          }
          else if (to.indexOf(address) == -1)
          {
            to.append(';').append(address);
          }
        }
      }
    }
    
    return to;
  }
  
  /**
   * @param strict  Passed on to each filter check; when set, the host check
   *   is skipped.
   * @return true if the mail is rejected by the mail filter.
   */
  private boolean failsMailFilter(boolean strict)
  {
    MailFilter filter = MailFilter.getFilter();
    
    String[] received = mailBody.getReceived();
    
    // The checks short-circuit in this order: host (only when not strict), sender, subject,
    // received headers, body. The first failure logs a warning and rejects the mail.
    if ((strict || filter.isHostAllowed(received))
        && filter.checkFrom(mailBody.getFrom(), strict)
        && filter.checkSubject(mailBody.getSubject(), strict)
        && filter.checkReceived(received, strict)
        && filter.checkBody(mailBody.getText(), strict))
    {
      return false;
    }
    
    Log.warn(new StringBuffer(decodeString(""))
                   .append(mailBody.getTo())
                   .append(decodeString(""))
                   .append(mailBody.getFrom())
                   .append(':')
                   .append(' ')
                   .append(mailBody.getSubject())
                   .toString());
    
    return true;
  }

  /**
   * Any exception from getNewValue yields null; callers that set only non-null values then leave
   * the field unchanged.
   */
  private String getFieldValue(Issue issue, String fieldName, Map fieldValues)
  {
    String fieldValue = null;
    
    try
    {
      fieldValue = issue.getNewValue(fieldName, fieldValues);
    }
    catch (Exception ignored) {}
    
    return fieldValue;
  }
  
  /**
   * Acts only on new issues (id 0) that have a presumed assignee. The map value wins if the field
   * allows it, then the presumed assignee if allowed, then the field default. For example, map
   * value zed not allowed and presumed ann allowed gives ann.
   */
  private void applyAssignable(Map map, Issue issue, Trail trail)
  {
    // For a new issue, fall back to the presumed assignee or the field
    // default when the mail names no valid value.
    
    Field assignableField = project.getAssignableField();
    
    if (assignableField != null && senderAssignee != null && issue.getId() == 0)
    {
      String fieldName = assignableField.getName();
      
      String assignee = (String) map.get(fieldName);
      
      if (assignee == null || !assignableField.contains(assignee))
      {
        if (senderAssignee != null
            && assignableField.contains(senderAssignee))
          assignee = senderAssignee;
        else
          assignee = assignableField.getDefault();
      }
      
      // The value goes to the issue when the field is an issue field, otherwise to the trail.
      if (project.isIssueField(fieldName))
        issue.update(fieldName, assignee);
      else
        trail.set(fieldName, assignee);
    }
  }
  
  /**
   * Each attachment becomes a File of this package with its name, type and content; a mail without
   * attachments leaves the trail's files untouched.
   */
  private void attachFiles(Trail trail)
  {
    Collection attachments = mailBody.getAttachments();
    
    if (attachments != null && !attachments.isEmpty())
    {
      List files = new ArrayList(attachments.size());
      
      Iterator itr = attachments.iterator();
      
      while (itr.hasNext())
      {
        MailBody.Attachment attachment = (MailBody.Attachment) itr.next();
        
        files.add(new File(attachment.getName(), attachment.getType(), attachment.getContent()));
      }
      
      trail.setFiles(files);
    }
  }
  
  /**
   * Returns the index of the first line holding either fixed marker, the page title or any label
   * keyword; lines from there on count as quoted and parseFieldLines ignores them.
   */
  private int findQuoteStart()
  {
    // If there is no referenced issue or label info, then can't depend on
    // finding reference character in the body.
    
    if (referencedIssueId == 0 && issueIds == null || pageTitle == null)
    {
      return bodyLines.length;
    }
    
    final boolean usePageTitle = pageTitle.length() > 0;
    final boolean useLabelKeywords = labelKeywords != null && labelKeywords.length > 0;
    
    for (int i = 0; i < bodyLines.length; i++)
    {
      String s = bodyLines[i];
      
      if (false
          || s.indexOf(decodeString("")) != -1
          || s.indexOf(decodeString("")) != -1)
      {
        return i;
      }
      
      if (usePageTitle && s.indexOf(pageTitle) != -1)
      {
        return i;
      }
      
      if (useLabelKeywords)
      {
        for (int j = 0; j < labelKeywords.length; j++)
        {
          if (s.indexOf(labelKeywords[j]) != -1)
          {
            return i;
          }
        }
      }
    }
    
    return bodyLines.length;
  }
  
  /**
   * Sets referencedIssueId from the subject; the value may later be replaced by parseIssueIds.
   */
  private void parseSubjectIssueId(String string)
  {
    if (string == null || string.length() <= 0) return;
    
    // The issue number follows the prefix of the project's subject template,
    // or else one of the subject markers.
    
    int index = -1;
    
    // The template subject is cut before a fixed placeholder and searched case-sensitively; the id
    // starts right after that prefix.
    String sampleKey = project.getEmailTemplate().getSubject();
    
    if (sampleKey != null)
    {
      int n = sampleKey.indexOf(decodeString(""));
      
      if (n != -1)
      {
        sampleKey = sampleKey.substring(0, n);
        
        index = string.indexOf(sampleKey);
        
        if (index != -1)
        {
          index += sampleKey.length();
        }
      }
    }
    
    if (index == -1)
    {
      // As a fallback, the lower-cased subject is searched for each marker in array order, and the
      // first one found wins.
      string = string.toLowerCase();
      
      for (int i = 0; i < subjectMarkers.length; i++)
      {
        String s = subjectMarkers[i];
        
        index = string.indexOf(s);
        
        if (index != -1)
        {
          index += s.length();
          break;
        }
      }
    }
    
    // A position of 0 or -1 means no usable id position.
    if (index <= 0) return;
    
    // Each token goes through parseIntToken, so 42 gives 42 and abc gives 0. The loop stops at the
    // first positive value; otherwise referencedIssueId keeps the last token's value.
    StringTokenizer st = new StringTokenizer(string.substring(index), decodeString(""));
    
    while (st.hasMoreTokens())
    {
      String s = st.nextToken();
      
      referencedIssueId = parseIntToken(s);
      
      if (referencedIssueId > 0)
      {
        break;
      }
    }
  }
  
  /**
   * Reads a single reference and then an id list from the body; both passes stop at the first line
   * that matches.
   */
  private void parseIssueIds(Map map)
  {
    int index, id;
    String fragment;
    StringTokenizer st;
    
    id = 0;
    
    for (int i = 0; i < bodyLines.length; i++)
    {
      fragment = bodyLines[i];
      
      // A line holding one marker but not the other is joined with the next line, so a reference
      // split over two lines is read whole.
      int n = fragment.indexOf(decodeString(""));
      
      if (n != -1 && fragment.indexOf(decodeString("")) == -1
          && i < bodyLines.length - 1)
      {
        fragment = new StringBuffer(fragment).append(bodyLines[++i])
                                                  .toString();
      }
      
      index = fragment.indexOf(decodeString(""));
      
      if (index != -1)
      {
        // A reference ending in a digit may continue on a following line.
        
        String s = Character.isDigit(fragment.charAt(fragment.length() - 1))
                 ? findNextDigitLine(fragment.indexOf(decodeString("")), i, bodyLines, 0)
                 : null;
        
        // findNextDigitLine gets the marker's column and may supply digits that continue on the
        // following lines.
        if (s != null)
        {
          fragment = new StringBuffer(fragment).append(s).toString();
        }
        
        // Reads the digits right after the marker; the first line with the marker decides, even
        // when it yields 0.
        id = parseLeadingInt(fragment, index + decodeString("").length());
        
        break;
      }
    }
    
    // A body reference overrides the subject's id; a conflict between two non-zero ids is logged.
    if (id != 0 && id != referencedIssueId)
    {
      if (referencedIssueId != 0)
      {
        Log.info(new StringBuffer()
                       .append(decodeString(""))
                       .append(referencedIssueId)
                       .append(decodeString(""))
                       .append(id)
                       .toString());
      }
      
      referencedIssueId = id;
    }
    
    for (int i = 0; i < bodyLines.length; i++)
    {
      fragment = bodyLines[i];
      
      String lowerCaseFragment = fragment.toLowerCase();
      
      // The second search is case-insensitive and looks for a marker followed by an id list.
      // Tokens 12 15 closed give ids 12, 15, 0 and state closed, while 12 closed 15 leaves
      // issueIds null.
      index = lowerCaseFragment.indexOf(decodeString(""));
      
      if (index != -1)
      {
        String substr = extractValue(fragment, index + decodeString("").length());
        
        st = new StringTokenizer(substr, decodeString(""));
        
        int count = st.countTokens();
        
        if (count > 0)
        {
          issueIds = new int[count];
          
          StringBuffer oemailFieldValue = null;
          
          for (int j = 0; st.hasMoreTokens(); j++)
          {
            String s = st.nextToken();
            
            int value = parseIntToken(s);
            
            // The first token must be an id; once text follows, no more ids
            // are accepted.
            
            if (j == 0 && value == 0 || j > 0 && oemailFieldValue != null && value != 0)
            {
              issueIds = null;
              break;
            }
            
            issueIds[j] = value;
            
            if (j > 0 && value == 0)
            {
              if (oemailFieldValue == null)
              {
                oemailFieldValue = new StringBuffer();
              }
              else
              {
                oemailFieldValue.append(' ');
              }
              
              oemailFieldValue.append(s);
            }
          }
          
          if (oemailFieldValue != null)
          {
            map.put(Schema.STATE, oemailFieldValue.toString());
          }
        }
        
        // The first line that yields a list ends the search; a line whose first token is not a
        // number leaves issueIds null and the search goes on.
        if (issueIds != null) break;
      }
    }
    
    // A one-token list is folded into referencedIssueId and cleared; 12 closed stays a two-entry
    // list whose second entry is 0.
    if (issueIds != null && issueIds.length == 1)
    {
      if (issueIds[0] != 0)
      {
        referencedIssueId = issueIds[0];
      }
      
      issueIds = null;
    }
  }
  
  /**
   * Looks at most two lines past lineIndex: a blank line recurses with count raised, and count 2
   * ends the search.
   */
  private String findNextDigitLine(int startIndex, int lineIndex, String[] bodyLines, int count)
  {
    if (count >= 2 || lineIndex >= bodyLines.length - 1)
    {
      return null;
    }
    
    String s = bodyLines[++lineIndex];
    
    if (s != null)
    {
      // A quoted line (starting with '>') with no known column takes its column from a fixed
      // marker plus 2.
      if (startIndex == -1 && s.length() > 0 && s.charAt(0) == '>')
      {
        startIndex = s.indexOf(decodeString(""));
        
        if (startIndex != -1)
        {
          startIndex += 2;
        }
      }
      
      // The line is cut at that column; a column past its end turns the line into null, which is
      // handled like a blank line.
      if (startIndex > 0)
      {
        s = startIndex > s.length() 
            ? null 
            : s.substring(startIndex);
      }
    }
    
    // Only text starting with a digit is returned, and the caller appends it to the fragment.
    if (s != null && s.length() > 0 && Character.isDigit(s.charAt(0)))
    {
      return s;
    }
    else if (s == null || (s != null && s.trim().length() == 0))
    {
      // Skip blank lines, at most two.
      
      return findNextDigitLine(startIndex, lineIndex, bodyLines, ++count);
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Splits the unquoted lines into field assignments, stored in the map, and description text.
   */
  private void parseFieldLines(Map fieldValues)
  {
    int index1, index2;
    StringBuffer buffer = new StringBuffer();
    
    String fragment, fieldName, fieldValue;
    
    for (int i = 0; i < bodyLineLimit; i++)
    {
      fragment = bodyLines[i];
      
      index1 = fragment.indexOf('$');
      index2 = fragment.indexOf('=');
      
      // Lines of the form "$name = value" set field values; all other
      // lines make up the description.
      
      if (index1 != -1 && index2 > index1)
      {
        // A second '$' before '=' ends the name, so $Priority$ = High and $Priority = High both
        // give the name Priority.
        int index3 = fragment.indexOf('$', index1 + 1);
        
        if (index3 == -1 || index3 > index2)
        {
          index3 = index2;
        }
        
        fieldName = fragment.substring(index1 + 1, index3).trim();
        
        fieldName = resolveFieldName(fieldName);
        
        // A fixed name sets referencedIssueId from its value, but only if no id was found yet.
        if (decodeString("").equals(fieldName) && referencedIssueId == 0)
        {
          fieldValue = fragment.substring(index2 + 1).trim();
          
          if (fieldValue.length() > 0)
          {
            referencedIssueId = parseIntToken(fieldValue);
          }
        }
        else if (project.isFieldEnabled(fieldName))
        {
          fieldValue = HtmlParser.sanitize(fragment.substring(index2 + 1).trim());
          
          if (fieldValue != null && fieldValue.length() > 0)
          {
            fieldValues.put(fieldName, fieldValue);
          }
        }
        else if (fieldName.equalsIgnoreCase(decodeString("")))
        {
          fieldValue = HtmlParser.sanitize(fragment.substring(index2 + 1).trim());
          
          if (fieldValue != null && fieldValue.length() > 0)
          {
            fieldValues.put(decodeString(""), fieldValue);
          }
        }
        else
        {
          // A line whose name is neither special nor an enabled field stays part of the
          // description.
          buffer.append(fragment).append(lineSeparator);
        }
      }
      else
      {
        buffer.append(fragment).append(lineSeparator);
      }
    }
    
    String description = HtmlParser.sanitize(buffer.toString().trim());
    
    if (description != null && description.length() > 0)
    {
      // When quoted text was cut off and the kept text looks like markup that holds two fixed
      // strings but neither of two others, a fixed suffix is appended.
      if (bodyLineLimit < bodyLines.length && description.indexOf('<') != -1 && description.indexOf('>') != -1)
      {
        String s = description.toLowerCase();
        
        if (s.indexOf(decodeString("")) != -1 
            && s.indexOf(decodeString("")) != -1
            && s.indexOf(decodeString("")) == -1
            && s.indexOf(decodeString("")) == -1)
        {
          
          description = new StringBuffer(description).append(decodeString(""))
                                                           .toString();
        }
      }
      
      // The description is stored only when it is non-empty after sanitizing.
      fieldValues.put(decodeString(""), description);
    }
    
  }
  
  /**
   * Exact names take precedence over case-insensitive matches, and both over display labels; an
   * unmatched name is returned as typed.
   */
  private String resolveFieldName(String fieldName)
  {
    if (decodeString("").equalsIgnoreCase(fieldName)) return decodeString("");
    
    String[] fields = project.getFields();
    
    for (int i = 0; i < fields.length; i++)
    {
      String field = fields[i];
      
      if (field.equals(fieldName))
      {
        return field;
      }
    }
    
    for (int i = 0; i < fields.length; i++)
    {
      String field = fields[i];
      
      if (field.equalsIgnoreCase(fieldName))
      {
        return field;
      }
    }
    
    if (project.getFieldBase() == null) return fieldName;
    
    for (int i = 0; i < fields.length; i++)
    {
      String field = fields[i];
      
      if (project.getFieldBase().getLabel(field).equalsIgnoreCase(fieldName))
      {
        return field;
      }
    }
    
    return fieldName;
  }
  
  private int parseIntToken(String fieldValue)
  {
    try
    {
      // Only the text up to the first space is parsed: 42 please gives 42, and anything that is
      // not a number gives 0.
      int index = fieldValue.indexOf(' ');
      
      if (index != -1)
      {
        fieldValue = fieldValue.substring(0, index);
      }
      
      return Integer.parseInt(fieldValue);
    }
    catch (NumberFormatException nfe)
    {
      return 0;
    }
  }
  
  private int parseLeadingInt(String string, int start)
  {
    // Collects leading digits only. 123-x gives 123, a non-digit start gives 0, and more digits
    // than an int holds also give 0 through NumberFormatException.
    char[] array = extractValue(string, start).toCharArray();
    
    StringBuffer buffer = new StringBuffer();
    
    for (int i = 0; i < array.length; i++)
    {
      char c = array[i];
      
      if (!Character.isDigit(c)) break;
      
      buffer.append(c);
    }
    
    try
    {
      return Integer.parseInt(buffer.toString());
    }
    catch (NumberFormatException nfe)
    {
      return 0;
    }
  }
  
  private String extractValue(String str, int start)
  {
    // start must not exceed the string length. The text is cut at the first double quote, single
    // quote, '<', '>', tab or form feed, and one leading space is dropped, so a space, 77, a
    // double quote and foo give 77.
    String s = str.substring(start);
    
    int index;
    
    if ((index = s.indexOf('"')) != -1)
    {
      s = s.substring(0, index);
    }
    
    if ((index = s.indexOf('\'')) != -1)
    {
      s = s.substring(0, index);
    }
    
    if ((index = s.indexOf('<')) != -1)
    {
      s = s.substring(0, index);
    }
    
    if ((index = s.indexOf('>')) != -1)
    {
      s = s.substring(0, index);
    }
    
    if ((index = s.indexOf('\t')) != -1)
    {
      s = s.substring(0, index);
    }
    
    if ((index = s.indexOf('\f')) != -1)
    {
      s = s.substring(0, index);
    }
    
    if (s.length() > 0 && s.charAt(0) == ' ')
    {
      s = s.substring(1);
    }
    
    return s;
  }
  
  // TEST SUITE ***************************************************************
  
  /**
   * @param args[0]  The name of the file mocking the inbox.
   * @param args[1]  The project key.
   */
  public static void main(String[] args) throws Exception
  {
    // Runs the parsers in save()'s order against a file and prints their results without filing
    // anything; missing arguments fall back to fixed values.
    String fileName = args != null && args.length > 0 
                    && args[0].trim().length() > 0
                    ? args[0] : decodeString("");
    
    final String project = args != null && args.length > 1 ? args[1] : decodeString("");
    
    String content = FileUtil.read(fileName, null);
    
    EmailedIssue ei = new EmailedIssue(project, null, content);
    
    // Field lines are not parsed here, so the printed quote start depends only on the two id
    // parsers.
    ei.parseSubjectIssueId(ei.mailBody.getSubject());
    
    System.out.println(new StringBuffer(decodeString("")).append(ei.referencedIssueId)
                                              .toString());
    
    ei.parseIssueIds(new HashMap());
    
    System.out.println(new StringBuffer(decodeString("")).append(ei.referencedIssueId)
                                              .toString());
    
    System.out.println(new StringBuffer(decodeString("")).append(ei.findQuoteStart())
                                              .toString());
    
    Iterator attachments = ei.mailBody.getAttachments().iterator();
    
    System.out.println(decodeString(""));
    
    while (attachments.hasNext())
    {
      MailBody.Attachment attachment = (MailBody.Attachment) attachments.next();
      
      System.out.println(new StringBuffer(decodeString("")).append(attachment.getName())
                                                .toString());
      
      System.out.println(new StringBuffer(decodeString("")).append(attachment.getType())
                                                .toString());
    }
    
    // Prints the lenient filter result, then the strict one.
    System.out.println(new StringBuffer(decodeString("")).append(ei.failsMailFilter(false)).toString());
    
    System.out.println(new StringBuffer(decodeString("")).append(ei.failsMailFilter(true))
                                              .toString());
  }
  
  /**
   * Decodes an obfuscated string literal by XOR with a repeating key of
   * five values.
   */
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    
    // The test flag alternates: one outer pass checks for the end of input, the next transforms a
    // single character in place. A length-1 input skips the first check, so its one character is
    // still transformed.
    boolean test = length > 1;
    
    int i = 0;
    
    while (true)
    {
      if (test)
      {
        if (i >= length) break;
        
        test = false;
      }
      else
      {
        char[] accumulator = chars;
        int index = i;
        
        while (true)
        {
          char c = accumulator[index];
          
          int decryptWord;
          
          switch (i % 5)
          {
            case 0:
              decryptWord = 23;
              break;
              
            case 1:
              decryptWord = 37;
              break;
              
            case 2:
              decryptWord = 35;
              break;
              
            case 3:
              decryptWord = 58;
              break;
              
            default:
              decryptWord = 105;
              break;
          }
          
          char newChar = (char) (c ^ decryptWord);
          
          accumulator[index] = newChar;
          
          i++;
          
          // The inner loop always ends after one character, because this break is taken whenever
          // the input is non-empty.
          if (length != 0) break;
          
          accumulator = chars;
          
          index = length;
        }
        
        test = true;
      }
    }
    
    return new String(chars);
  }

}
