/*
 * Applies batch assign, close and delete operations to issues grouped by project id, where the map
 * holds, for each project id, a nested map from issue id strings to Issue objects. Assign and
 * close first clear locks, read each issue's last trail from storage and drop issues changed since
 * they were loaded. They then write the update and patch the caller's Issue objects, or list, to
 * match. Delete removes the trails outright. Failures are logged and kept in the error field,
 * which getError returns.
 */
package com.normenix.bean;

import com.normenix.persistence.IssueEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.util.MessageCode;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class QuickAction
{
   /**
    * Null until something fails or is rejected; it lives as long as the instance, so later
    * problems extend it, joined by "<p>" or ",".
    */
   private String error = null;

   public String getError()
   {
      return error;
   }
   
   /**
    * For each project id in the map, assigns the issues whose last trails are still current and updates
    * the matching entries of "issues". A notification is sent when the assignment was made by another user.
    */
   public Issue[] assign(Issue[] issues, Map map, String from, String to)
   {
      try
      {
         Persons ps = Persons.getInstance();
         // Keys are project ids; each value is a map from issue id strings, matched below via
         // String.valueOf(issue.getId()), to Issue objects.
         for(Iterator it = map.keySet().iterator(); it.hasNext(); )
         {
            String pid = (String)it.next();
            Map tmap = (Map)map.get(pid);

            // Locks are cleared before the staleness check, so issues later rejected as stale are
            // unlocked as well.
            unlockIssues(tmap);

            // filterStaleTrails removes stale issues from tmap in place, so the containsKey test
            // below matches only issues that are actually updated; ids holds last-trail ids, not
            // issue ids.
            Set ids = filterStaleTrails(TrailEntity.getLastTrails(pid, tmap.keySet()), tmap);
            boolean notified = false;
            if (!ids.isEmpty()) {
               TrailEntity.update(pid, ids, decode(""), from, to, 0);
               for(int i = 0; i < issues.length; i++) {
                  Issue issue = issues[i];
                  if (issue.getProjectId().equals(pid) && tmap.containsKey(String.valueOf(issue.getId()))) {
                     // Mirrors the stored update in memory, showing the full name of "from" rather
                     // than the login.
                     issue.set(decode(""), ps.getFullname(from));
                     notified = true;
                  }
               }
            }         
   
            // Mail goes out only if at least one entry of "issues" was patched and the issues went
            // to someone other than "from".
            if (notified && !from.equals(to)) {
               // Alias users have no single address, so the project's access list supplies their
               // addresses.
               if (ps.isAliasUser(from)) {
                  Access access = Project.getInstance(pid).getAccess();
                  new EmailNotification(tmap.keySet(), pid, access.getEmailsOfAliasUser(from), ps.getFullname(to)).send(); 
               } else {
                  new EmailNotification(tmap.keySet(), pid, ps.getEmail(from), ps.getFullname(to)).send();
               }
            }
         }
      }
      catch(Exception e)
      {
         Log.error(e);
         // An exception stops the remaining projects, but "issues" is still returned with the
         // patches made so far.
         if (error == null) {
            error = e.getMessage();
         } else {
            error = new StringBuffer(error).append('<').append('p').append('>').append(e.getMessage()).toString();
         }
      }
      return issues;
   }

   /**
    * Each issue with a lock holder has the lock cleared and persisted; null map values and
    * unlocked issues are skipped.
    */
   private void unlockIssues(Map map) throws Exception
   {
      for(Iterator it = map.keySet().iterator(); it.hasNext(); )
      {
         Issue issue = (Issue)map.get(it.next());
         if (issue != null && issue.getLockedBy() != null) {
            issue.setLockedBy(null);
            IssueEntity.lock(issue);
         }
      }
   }
   /**
    * Closes a group of issues.
    * Issues that the workflow does not allow to be closed are removed from the map and reported in the error message.
    * The remaining issues are closed in one batch. If "isRuleFollowed" is set, the closed issues are removed from the
    * returned array; otherwise the matching entries of "issues" get the closed state.
    */
   public Issue[] close(Issue[] issues, Map map, String assignee, Set roles, boolean isRuleFollowed)
   {
      // A working copy is needed only when closed issues are to be dropped from the result.
      ArrayList list = isRuleFollowed?toList(issues):null;
      try
      {
         Persons ps = Persons.getInstance();
         Project project = null;
         for(Iterator it = map.keySet().iterator(); it.hasNext(); )
         {
            String pid = (String)it.next();
            Map tmap = (Map)map.get(pid);

            unlockIssues(tmap);
           
            Map lastTrails = TrailEntity.getLastTrails(pid, tmap.keySet());

            // The project is reloaded only when the project id changes between iterations.
            if (project == null || !project.getId().equals(pid)) {
               project = Project.getInstance(pid);
            }

            Iterator it2 = lastTrails.keySet().iterator();
            Workflow workflow = project.getWorkflow(); 
            StringBuffer buffer = null;
            while (it2.hasNext())
            {
               String trailId = (String)it2.next();
               Trail trail = (Trail)lastTrails.get(trailId);
               Issue issue = (Issue)tmap.get(trailId);

               String state = trail.get(Schema.STATE); 
               String author1 = issue.get(decode(""));
               String author2 = trail.get(decode(""));
               
               // Three checks run in sequence: the roles must permit closing from the current
               // state, then optionally "assignee" must equal the trail's value, then optionally
               // the issue's value. Example: roles allow it, the responsible-only rule is on,
               // "assignee" is bob and the trail holds ann, so the issue is rejected.
               boolean qualified = workflow.closeAllowed(roles, state);
               if (qualified && workflow.isCloseAllowedOnlyByResponsible()) {
                  qualified = assignee.equals(author2);
               }
               if (qualified && workflow.isCloseAllowedOnlyByOriginalAuthor()) {
                  qualified = assignee.equals(author1);
               }
               
               if (!qualified) {
                  if (buffer == null) {
                     buffer = new StringBuffer(pid).append(':'); 
                  } else {
                     buffer.append(',');
                  }
                  // Rejections read like "P1:12 (open),15 (review)".
                  buffer.append(trailId).append(' ').append('(').append(state).append(')');
                  // Removal through the iterator is allowed while iterating; dropping the entry
                  // from tmap too keeps the staleness check and patch loops from touching it.
                  it2.remove();
                  tmap.remove(trailId);
               }
            }
            
            if (buffer != null) {
               // The message prefix comes from MessageCode and is followed by the list of rejected
               // issues.
               error = MessageCode.get(decode("")) + buffer.toString();
            }

            // Surviving issues are checked for staleness, which may shrink tmap further.
            Set updatedIds = filterStaleTrails(lastTrails, tmap);

            if (!updatedIds.isEmpty()) { 
               String newState = project.getClosedState();
               // Every remaining trail moves to the project's closed state, recorded as written by
               // "assignee".
               TrailEntity.update(pid, updatedIds, Schema.STATE, newState, assignee, 0);
               if (isRuleFollowed) {
                  for(Iterator it3 = list.iterator(); it3.hasNext(); ) {
                     Issue issue = (Issue)it3.next();
                     if (issue.getProjectId().equals(pid)) {
                        int id = issue.getId();
                        if (tmap.containsKey(String.valueOf(id))) {
                           it3.remove();
                        }
                     }
                  }
               } else {
                  for(int i = 0; i < issues.length; i++) {
                     Issue issue = issues[i];
                     if (issue.getProjectId().equals(pid)) {
                        if (tmap.containsKey(String.valueOf(issue.getId()))) {
                           issue.set(Schema.STATE, newState);
                           issue.set(decode(""), ps.getFullname(assignee));
                        }
                     }
                  }
               }
            }
         }
      }
      catch(Exception e)
      {
         Log.error(e);
         if (error == null) {
            error = e.getMessage();
         } else {
            error = new StringBuffer(error).append('<').append('p').append('>').append(e.getMessage()).toString();
         }
      }

      // The filtered copy is returned when issues are dropped; otherwise the patched input array.
      return isRuleFollowed?(Issue[])list.toArray(new Issue[0]):issues;
   }
   
   /**
    * Deletes a group of issues, logs the deleted ids and returns "issues" without the deleted ones.
    */
   public Issue[] delete(Issue[] issues, Map map, String username)
   {
      // Deleted issues are dropped from this copy, which becomes the result.
      ArrayList list = toList(issues);
      try
      {
         for(Iterator it = map.keySet().iterator(); it.hasNext(); )
         {
            String pid = (String)it.next(); 
            Map tmap = (Map)map.get(pid);

            // All ids in tmap are deleted, with no lock or staleness check.
            TrailEntity.delete(pid, tmap.keySet());

            for(Iterator it2 = list.iterator(); it2.hasNext(); ) {
               Issue issue = (Issue)it2.next();
               if (issue.getProjectId().equals(pid)) {
                  int id = issue.getId();
                  if (tmap.containsKey(String.valueOf(id))) {
                     it2.remove();
                  }
               }
            }
            StringBuffer buffer = null;
            // Builds one log line per project: the prefix, "username: pid:", then the ids joined
            // by ",".
            for(Iterator it2 = tmap.keySet().iterator(); it2.hasNext(); )
            {
               String trailId = (String)it2.next();
               if (buffer == null) {
                  buffer = new StringBuffer(decode(""));
                  buffer.append(username).append(':').append(' ').append(pid).append(':');
               } else {
                  buffer.append(',');
               }
               buffer.append(trailId);
            }
            if (buffer != null) {
               Log.info(buffer.toString());
            }
         }
      }
      catch(Exception e)
      {
         Log.error(e);
         // Unlike assign and close, a failure here replaces any earlier error text.
         error = e.getMessage();
      }
      
      return (Issue[])list.toArray(new Issue[0]);
   }
   
   private ArrayList toList(Issue[] issues)
   {
      // The copy keeps the input order and has exactly the array's capacity.
      ArrayList list = new ArrayList(issues.length);
      for(int i = 0; i < issues.length; i++) {
         list.add(issues[i]);
      }
      return list;
   }
   
   /**
    * Removes the issues whose last trail is stale from "tmap" and returns the ids of the current trails.
    * The stale ones are added to the error message.
    */
   private Set filterStaleTrails(Map lastTrails, Map tmap) throws Exception
   {
      // An issue counts as stale when storage reports a different last-trail id than the one
      // loaded with the issue, or when the full name of the trail's user value differs from the
      // issue's value. A null full name skips the second test. Example: the issue was loaded with
      // trail 40 but storage now returns 42, so it is removed and reported.
      Set ids = new HashSet(lastTrails.size());
      StringBuffer buffer = null;
      Iterator it2 = lastTrails.keySet().iterator();
      Persons ps = Persons.getInstance();
      while (it2.hasNext())
      {
         String trailId = (String)it2.next();
         // Each key of lastTrails is expected to be present in tmap.
         Issue issue = (Issue)tmap.get(trailId);
         Trail trail = (Trail)lastTrails.get(trailId);
         int id = trail.getId();
         String author = ps.getFullname(trail.get(decode(""))); 
         if (id != issue.getLastTrail().getId() || (author != null && !author.equals(issue.get(decode(""))))) {
            if (buffer == null) {
               buffer = new StringBuffer(issue.getProjectId()).append(':');
            } else {
               buffer.append(',');
            }
            buffer.append(trailId);
            tmap.remove(trailId);
         } else {
            // Only current trails are returned, as trail id strings ready for TrailEntity.update.
            ids.add(String.valueOf(id));
         }
      }
      if (buffer != null) {
         // The first report gets the MessageCode prefix; later reports are appended after ",",
         // each beginning with its project id.
         if (error == null)
            error = MessageCode.get(decode(""));
         else
            error = new StringBuffer().append(error).append(',').toString();
         error = new StringBuffer().append(error).append(buffer.toString()).toString();
      }
      return ids;
   }

   /**
    * Decodes a string obfuscated with a repeating five character XOR key.
    */
   private static String decode(String s)
   {
      // Each character is XORed with one of five key values chosen by position modulo 5, so
      // applying it twice restores the input.
      char[] chars = s.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 45;
               break;
            case 1:
               key = 23;
               break;
            case 2:
               key = 17;
               break;
            case 3:
               key = 72;
               break;
            default:
               key = 77;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
