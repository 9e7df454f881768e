/*
 * Runs as a timer job that loads the reminders, queries the issues each reminder matches, applies
 * the reminder's actions to those issues and mails the results. run first asks ReloadableManager
 * for another primary node and returns at once if one is reported. It then hands each reminder's
 * non-empty issue list to applyActions. applyActions splits the reminder's action list into
 * class-name entries and mail recipients: collectAddresses and runTriggerActions handle the
 * class-name entries, and sendNotification sends one mail per recipient queue. Two error counters
 * live on the instance, so they carry over between runs and control how much detail failure logs
 * contain.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.mail.Mailer;
import com.normenix.persistence.QueryEntity;
import com.normenix.service.TriggerAction;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimerTask;

public class ReminderTimerTask extends TimerTask {
	
	/**
	 * Read once when the class loads, then used both as the delimiter for splitting a mail body
	 * and as the separator written back after each line in sendNotification.
	 */
	private static final String sysPropertyValue = System.getProperty(decryptString(""));
	private static final String emptyStringB = "";
	private static final String emptyStringC = "";
	private static final String emptyStringD = "";
	private static final String emptyStringE = ""; 
	/**
	 * Joins two user names into one queue key when assigned and reporter mail are both on;
	 * applyActions splits the key again at the first newline.
	 */
	private static final char lineSeparator = '\n'; 
	
	/**
	 * Goes up by one on each failed Reminder.loadAll and down by one on each later successful
	 * load, which also logs a recovery line; below 20 the full stack trace is logged, from 20 on
	 * only the message.
	 */
	private int loadErrorCount;
	/**
	 * A failure raises this to at least the number of reminders: with 5 reminders, a first failure
	 * sets it to 5, and each later successful reminder lowers it by one and logs an info line;
	 * from 60 on only the message is logged.
	 */
	private int actionErrorCount;
	
    public void run() {
		try {
			// If a node is returned, this node skips the whole pass; an exception during this
			// check is only logged, and the pass continues.
			URL otherPrimaryNode = ReloadableManager.getOtherPrimaryNode();
			if (otherPrimaryNode != null) {
				if (Log.doDebug()) {
					Log.debug(decryptString("") + otherPrimaryNode); 
				} 
				return;
			} 
			if (Log.doDebug()) {
				Log.debug(decryptString("")); 
			} 
		} catch (Throwable ex) {
			try {
				Log.error(ex);
			} catch (Throwable e) {
				// Fallback used when the logger itself throws.
				e.printStackTrace();
			} 
		} 
		
		Reminder[] reminders = null;
		try {
			reminders = Reminder.loadAll();
			if (loadErrorCount > 0) {
				loadErrorCount--;
				Log.info(decryptString("") + (reminders != null ? reminders.length : 0)); 
			} 
		} catch (Throwable ex) {
			try {
				loadErrorCount++;
				if (loadErrorCount < 20) {
					Log.error(decryptString("") , ex); 
				} else
				{
					Log.error(decryptString("") + ex.getMessage()); 
				} 
			} catch (Throwable e) {
				e.printStackTrace();
			} 
		} 

		// Covers both a failed load, where reminders stays null, and an empty result.
		if (reminders == null || reminders.length == 0) {
			return; 
		} 

		for (int i = 0; i < reminders.length; i++) {
			
			Reminder reminder = reminders[i];
			Issue[] issues = null;
			
			try {
				// A failing query is logged and leaves issues null, so the next check skips this
				// reminder.
				issues = QueryEntity.doQuery(reminder);
			} catch (Throwable e) {
				try {
					Log.error(decryptString("") + reminder.getName(), e); 
				} catch (Throwable ex) {
					ex.printStackTrace();
				} 
			} 
			
			if (issues == null || issues.length == 0) {
				continue; 
			} 
			
			try {
				// The returned array can differ from the queried one when trigger actions ran, and
				// timestamps are reset only for a non-empty result.
				issues = applyActions(reminder, issues);
				if (issues != null && issues.length != 0) {
					reminder.resetTimestamp(issues);
				} 
				if (actionErrorCount > 0) {
					actionErrorCount--;
					Log.info(decryptString("") + issues.length + decryptString("") + reminder.getName()); 
				} 
			} catch (Throwable e) {
				try {
					actionErrorCount++;
					// The counter is never left below the reminder count, so recovery logging
					// spans at least one full pass.
					if (actionErrorCount < reminders.length) {
						actionErrorCount = reminders.length;
					} 
					if (actionErrorCount < 60) {
						Log.error(decryptString("") + issues.length + decryptString("") + reminder.getName(), e); 
					} else
					{
						Log.error(decryptString("") + issues.length + decryptString("") + reminder.getName() + decryptString("") + e.getMessage()); 
					} 
				} catch (Throwable ex) {
					ex.printStackTrace();
				} 
			} 
		} 
    } 
	
	
	/**
	 * Returns the issues unchanged when there are no actions; otherwise runs the trigger entries
	 * first, and their result replaces issues for mailing.
	 */
	private Issue[] applyActions(Reminder reminder, Issue[] issues) throws Exception {
		List actions = reminder.getActions();
		if (actions == null) {
			return issues; 
		} 

		if (actions.isEmpty()) {
			return issues; 
		} 

		List addresses = collectAddresses(actions);
		if (addresses != null) {
			issues = runTriggerActions(reminder, addresses, issues);
			// Removing the trigger entries leaves only keywords and literal addresses in actions.
			actions.removeAll(addresses);
			if (issues == null || issues.length == 0) {
				return issues; 
			} 
		}

		if (actions.isEmpty()) {
			return issues; 
		} 
		// remove returns whether the entry was present, so each flag both detects its keyword and
		// strips it, leaving only literal addresses to be added to every mail.
		boolean sendAssignedEmail = actions.remove(decryptString("")); 
		boolean sendReporterEmail = actions.remove(decryptString("")); 
		boolean sendOwnerEmail = actions.remove(decryptString("")); 
		
		// issueMap looks up issues by id string in sendNotification; issueQueues maps a recipient
		// key to the list of issue ids for that recipient.
		HashMap issueMap = new HashMap();
		HashMap issueQueues = new HashMap();
		for (int i = 0; i < issues.length; i++) {
			Issue issue = issues[i];
			String id = Integer.toString(issue.getId());
			issueMap.put(id, issue);
			
			List queue = null;
			
			String email = null;
			
			if (sendAssignedEmail && sendReporterEmail) {
				String assignedTo = issue.get(decryptString("")); 
				String resolvedBy = issue.get(decryptString(""));
				// issues without either user are skipped
				if (assignedTo == null && resolvedBy == null) {
					continue;
				}
				if (assignedTo == null) {
					email = resolvedBy;
				} else if (resolvedBy == null) {
					email = assignedTo;
				} else {
					email = new StringBuffer(assignedTo).append(lineSeparator).append(resolvedBy).toString(); 
					// A new pair is stored under the resolver-first key unless the assignee-first
					// key already exists; for assignee A and resolver B with no queue yet, the key
					// becomes "B\nA".
					if (!issueQueues.containsKey(email)) {
						email = new StringBuffer(resolvedBy).append(lineSeparator).append(assignedTo).toString(); 
					} 
				} 
			} else if (sendAssignedEmail) {
				email = issue.get(decryptString("")); 
				if (email == null) {
					continue; 
				}
			} else if (sendReporterEmail) {
				email = issue.get(decryptString("")); 
				if (email == null) {
					continue; 
				}
			} else if (sendOwnerEmail) {
				email = issue.getBase(decryptString("")); 
				if (email == null) {
					continue; 
				}
			} else
			{
				// With no mail flag set, all issues share one queue under a single fixed key.
				email = decryptString("");
			} 
			
			queue = (ArrayList)issueQueues.get(email);
			if (queue == null) {
				queue = new ArrayList();
				issueQueues.put(email, queue);
			} 
			
			queue.add(id);
		} 
		
		Persons persons = Persons.getInstance();
		
		String projectId = reminder.getProject();

		Project project = Project.getInstance(projectId);
		String projectName = project.getName();
		
		EmailTemplate template = reminder.getEmailTemplate();
		
		Access access = project.getAccess();
		
		Set assignees = issueQueues.keySet();
		Iterator iterator = assignees.iterator();
		
		while (iterator.hasNext()) {
			
			Collection addressCol = null;
			
			String email = (String)iterator.next();
			
			ArrayList assignees2 = (ArrayList)issueQueues.get(email);
			
			// A user key becomes addresses here: alias users expand through the project's access
			// settings, and any other user maps to their personal email; the leftover literal
			// addresses are added as well.
			if (sendAssignedEmail ||
				sendReporterEmail ||
				sendOwnerEmail) {

				addressCol = new HashSet();

				// A newline is looked for only when combined keys can exist, so any other key is
				// treated as one user.
				int index = -1; 
				if (sendAssignedEmail && sendReporterEmail) {
					index = email.indexOf(lineSeparator);
				}
				
				if (index == -1) {
					boolean isAlias = persons.isAliasUser(email);
					if (isAlias) {
						addressCol.addAll(access.getEmailsOfAliasUser(email));
					} else {
						addressCol.add(persons.getEmail(email));
					} 
					// also notify the remaining addresses
					addressCol.addAll(actions);
				} else {

				String assignedTo = email.substring(0, index);
				String resolvedBy = email.substring(index + 1);
				
				boolean isAlias = persons.isAliasUser(assignedTo);
				if (isAlias) {
					addressCol.addAll(access.getEmailsOfAliasUser(assignedTo));
				} else {
					addressCol.add(persons.getEmail(assignedTo));
				} 
				
				isAlias = persons.isAliasUser(resolvedBy);
				if (isAlias) {
					addressCol.addAll(access.getEmailsOfAliasUser(resolvedBy));
				} else {
					addressCol.add(persons.getEmail(resolvedBy));
				} 

				addressCol.addAll(actions);

				}
			} else { 
				
				// With no mail flag, the leftover action list itself is the recipient collection.
				addressCol = actions;
			} 

			// Users without an email add null to the set, and null is removed here; a queue with
			// no addresses left gets no mail.
			if (addressCol != null)
				addressCol.remove(null); 
			
			if (addressCol == null || addressCol.isEmpty()) {
				continue; 
			}

			String subject = template.getSubject();
			String body = template.getBody();
			String fromAddr = template.getAddress();
			
			Mailer mailer = Mailer.getMailer();
			
			sendNotification((String[])assignees2.toArray(new String[0]), issueMap, projectId, projectName, mailer, fromAddr, subject, body, addressCol);
		} 	
        return issues; 
	}
	
	/**
	 * Splits the template body on the separator; a token containing a given marker is repeated
	 * once per issue with id, state and one further field filled in, and any other token is copied
	 * as is. For three issues, one marker line becomes three lines.
	 */
	private void sendNotification(String[] issueIds, HashMap issueMap, String projectId, String projectName, Mailer mailer, String fromAddr, String subject, String body, Collection addresses) throws Exception {
		StringTokenizer st = new StringTokenizer(body, sysPropertyValue); 
		StringBuffer sb = new StringBuffer();
		while (st.hasMoreTokens()) {

			String token = st.nextToken();
			if (token.indexOf(decryptString("")) != -1) {
				token = StringUtil.replace(token, decryptString(""), projectId); 
				for (int i = 0; i < issueIds.length; i++) {
					String id = issueIds[i];
					Issue issue = (Issue)issueMap.get(id);
					
					String s = StringUtil.replace(token, decryptString(""), id); 
					s = StringUtil.replace(s, decryptString(""), issue.get(Schema.STATE)); 
					s = StringUtil.replace(s, decryptString(""), issue.get(decryptString("")));

					sb.append(s);
					sb.append(sysPropertyValue);
				} 
			} else {
				sb.append(token).append(sysPropertyValue);
			}
		} 

		// If the built body lacks a given marker, each issue id is appended on its own line.
		if (sb.indexOf(decryptString("")) == -1) { 
			for (int i = 0; i < issueIds.length; i++) {
				sb.append(sysPropertyValue).append(issueIds[i]);

			}
		} 
		

// log node name
		if (Log.doDebug() || ReloadableManager.getNodes() != null) {
			// In debug or cluster mode a footer is added; in cluster mode it names the local node,
			// and it always ends with the hash code of the node id.
			sb.append(decryptString(""));
			if (ReloadableManager.getNodes() != null)
				sb.append(decryptString("")).append(ReloadableManager.getLocalNode()).append(' ');
			sb.append(ReloadableManager.nodeID.hashCode());		
		}
		
		// The project name is filled in last, so it also reaches the per-issue lines and the
		// footer.
		String newBody = StringUtil.replace(sb.toString(), decryptString(""), projectName); 

		String newSubject = StringUtil.replace(subject, decryptString(""), projectName); 
		// The buffer is reused for the id list, because the body has already been copied into
		// newBody. Once the list passes 80 characters before a non-final id, a fixed suffix ends
		// it.
		if (newSubject != null && newSubject.indexOf(decryptString("")) != -1) { 
			sb.delete(0, sb.length());
			for (int i = 0; i < issueIds.length; i++) {
				sb.append(issueIds[i]);
				if (i != issueIds.length - 1) {
					if (sb.length() > 80) {
						sb.append(decryptString(""));
						break;
					} 
					sb.append(',');
				} 
			} 

			newSubject = StringUtil.replace(newSubject, decryptString(""), sb.toString()); 
		} 
		
		mailer.send(fromAddr, addresses, newSubject, newBody, false);
		
		if (Log.doDebug()) {
			Log.debug(new StringBuffer(decryptString("")).append(StringUtil.makeString(addresses, ';')).append(decryptString("")).append(projectId).append(')').append(':').append(' ').append(StringUtil.makeString(issueIds, ',')).toString()); 
		} 
	} 
	
	/**
	 * Picks entries ending in a given suffix, or entries with no '@' that do not start with '$',
	 * and drops duplicates. Returns null rather than an empty list when nothing matches, and
	 * applyActions uses that null to skip the trigger step.
	 */
	private List collectAddresses(List actions) {
		List addresses = null;

		for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
			String action = (String)iterator.next();
			if (action == null) {
				continue; 
			} 
			if (action.endsWith(decryptString(""))  
			    || (action.indexOf('@') == -1 && action.indexOf('$') != 0)) { 
				if (addresses == null) {
					addresses = new ArrayList();
				} 
				if (!addresses.contains(action))
					addresses.add(action);
			} 
		} 

		return addresses;
	} 
	
	/**
	 * Each entry is loaded as a class, instantiated through its no-argument constructor, and given
	 * the original issues. With a single entry its result is returned directly, null included;
	 * otherwise the results are merged by id, in no fixed order, and null is returned if every
	 * result is empty.
	 */
	private Issue[] runTriggerActions(Reminder reminder, List addresses, Issue[] issues) throws Exception {
		Issue[] newIssues = null;
		HashMap issueMap = null;
		int addressCount = addresses.size();
		for (Iterator iterator = addresses.iterator(); iterator.hasNext();) {
			String address = (String)iterator.next();
			
			if ((address.endsWith(decryptString("")))) {
				address = address.substring(0, address.length() - 6);
			} 
			
			// Class loading or instantiation errors propagate to run, which logs them per
			// reminder.
			Class cls = Class.forName(address);
			TriggerAction action = (TriggerAction)cls.newInstance();
			newIssues = action.doWork(reminder, issues);
			if (addressCount == 1) {
				return newIssues; 
			} 
			
			if (newIssues == null || newIssues.length == 0) {
				continue; 
			} 
			if (issueMap == null) {
				issueMap = new HashMap();
			} 
			indexIssuesById(issueMap, newIssues);
		} 

		return (issueMap != null) ? (Issue[])issueMap.values().toArray(new Issue[0]) : null;
	}

	/**
	 * Issues are keyed by Integer id, so an issue returned by a later action replaces an earlier
	 * one with the same id.
	 */
	private void indexIssuesById(HashMap map, Issue[] issues) {
		for (int i = 0; i < issues.length; i++) {
			Issue issue = issues[i];
			map.put(new Integer(issue.getId()), issue);
		} 
	} 

	/**
	 * Runs a single pass directly, outside any timer.
	 */
	public static void main(String[] args) {
		ReminderTimerTask o = new ReminderTimerTask();
		o.run();
	}

    /**
     * XORs each character with a key chosen by its index modulo 5 and returns a string of the same
     * length; index 7, for example, uses the key for case 2, 0x06.
     */
    private static String decryptString(String encoded)
    {
        char[] byteArray = encoded.toCharArray();
        int arrayLength = byteArray.length;
        int i = 0;
        
        // XOR each character with a five-value rolling key
        do
        {
            int key;
            
            switch (i % 5)
            {
                case 0: key = 0x7A; break;
                case 1: key = 0x6C; break;
                case 2: key = 0x06; break;
                case 3: key = 0x0E; break;
                
                default: key = 0x3C; break;
            }
            
            byteArray[i] = (char)(byteArray[i] ^ key);
            i++;
        } while (i < arrayLength);
        
        String decoded = new String(byteArray);
        return decoded;
    }
		
}
