/*
 * Builds and sends e-mail notifications, either for an issue or for a plain message to a fixed set
 * of addresses. The issue constructor precomputes trigger, linked-object and
 * additional-responsible addresses, and send() forks a NotificationTask with this instance only
 * when someone could receive mail. The static package-level helpers at the end expose the fields
 * and both send routines to code in the same package. sendIssueEmails asks collectRecipients for
 * recipients grouped by user group, then renders the subject and body once per group, hiding
 * fields that group may not see, and mails them with the last trail's files attached.
 * sendNotification fills a simpler template and mails the extra recipients.
 */
package com.normenix.bean;

import com.normenix.mail.ByteArrayDataSource;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.EmailTemplate;
import com.normenix.mail.MailException;
import com.normenix.mail.Mailer;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.ThreadUtil;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataSource;

/**
 * Every constructor returns before assigning anything when the mailer is disabled, so all instance
 * fields then stay null.
 */
public class EmailNotification{
	
 	protected final static String protectedTokenA = "";
	private final static String tokenB = "";
	private final static String tokenC = "";
	private final static String tokenD = "";
	private final static String tokenE = "";
	private final static String tokenF = "";
	private final static String tokenG = "";
	private final static String tokenH = "";
	private final static String tokenI = "";
	private final static String tokenJ = "";
	private final static String tokenK = "";
	private final static String tokenL = "";
	private final static String tokenM = "";
	private final static String tokenN = "";
	private final static String tokenO = "";
	private final static String tokenP = "";
	private final static String tokenQ = "";
	private final static String tokenR = "";
	private final static String tokenS = "";
	private final static String tokenT = "";
	private final static String tokenU = "";
	private final static String tokenV = "";
	/**
	 * Read once when the class loads and never re-read, so its value at that moment decides for
	 * the whole run whether constructors and send() do anything.
	 */
	private static final boolean mailerDisabled = Mailer.getMailer().isDisabled();

    
    /**
     * Set only by the issue constructor; it stays null for the two recipient-set constructors,
     * which makes send() skip its emptiness check and always fork.
     */
    private Issue issue;

    
    /**
     * In sendNotification these names are only written into the subject and body; mail goes to
     * extraRecipients instead.
     */
    private Set recipients;

    /**
     * Used by sendNotification as the key for Project.getInstance and substituted into the subject
     * and per-recipient body lines.
     */
    private String sender;

    
    /**
     * The actual destinations of sendNotification, which removes excluded addresses from this set
     * in place; the set is stored as passed, so the caller's set changes too.
     */
    private Set extraRecipients = null;

    private String extraSender; 

   
    /**
     * Filled by EmailTrigger at construction; in this class it only feeds the emptiness test in
     * send().
     */
    private Set emails;

  
    /**
     * Stays null unless the issue has exactly one trail entry when constructed.
     */
    private Set linkedEmails;

   
    private Set additionalEmails;
    
    /**
     * When true, send() never short-circuits, and collectRecipients sends the previous author an
     * acknowledgement when the issue was submitted by e-mail.
     */
    private static boolean notifyAuthor = SystemProperties.getPropertyAsBoolean(
        decrypt(""), false
    );
    
    
    /**
     * When true, recipients are keyed by their user's group, so each group gets its own rendering
     * with its own field visibility; when false, all share the null key, apart from
     * acknowledgement recipients.
     */
    private static boolean groupByUser = SystemProperties.getPropertyAsBoolean(
    	decrypt(""), false
    );

    /**
     * When true, addAddressRecipient drops addresses that are not system users, and CC addresses
     * never take the acknowledgement route in collectRecipients.
     */
    private static boolean skipNonSystemUsers = SystemProperties.getPropertyAsBoolean(
	    decrypt(""), false
    );

    /**
     * StringTokenizer treats each character of this value as its own delimiter and skips runs of
     * them, so blank template lines do not reach the body built by sendNotification.
     */
    private static final String lineSeparator = System.getProperty(decrypt(""));
    
    public EmailNotification(Issue issue){
    	
    	if (mailerDisabled) return;
    
    	this.issue = issue;
    	// The original author's group narrows which triggers EmailTrigger returns; the remaining
    	// arguments are the issue's current values that the triggers are matched against.
    	Project proj = issue.getProject();
    	String orig = issue.getOriginalAuthor();
    	Set group = Group.getGroup(proj, orig);

    	emails = EmailTrigger.getEmails(proj.getId(), group, orig,
    							issue.get(decrypt("")), 
                                 issue.get(proj.getAssignment().getFieldName()), 
                                 issue.get(Schema.STATE), 
                                 issue.get(Schema.TRAIL_FIELDS[0]), 
                                 issue.get(Schema.TRAIL_FIELDS[1]), 
                                 issue.get(Schema.TRAIL_FIELDS[2])
                                );

        // Linked-object addresses are gathered only when the issue holds exactly one trail entry;
        // otherwise linkedEmails stays null.
        if (issue.getTrailArray().length == 1){
        	linkedEmails = collectLinkedEmails(issue);
        }
    	
        additionalEmails = collectAdditionalResponsibles(issue);
    }
    
    public EmailNotification(Set recipients, String sender, String extraRecipient, String extraSender){

    	if (mailerDisabled) return;

    	// A null extraRecipient leaves every field null, including recipients and sender; a
    	// non-null one is wrapped in a one-element set.
    	if (extraRecipient != null){
    		this.recipients = recipients;
    		this.sender = sender;
    		extraRecipients = new HashSet(1);
    		extraRecipients.add(extraRecipient);
    		this.extraSender = extraSender;
    	}
    }
    
    public EmailNotification(Set recipients, String sender, Set extraRecipients, String extraSender){
    	
    	if (mailerDisabled) return;
    	
    	// The sets are stored by reference, not copied.
    	this.recipients = recipients;
    	this.sender = sender;
    	this.extraRecipients = extraRecipients;
    	this.extraSender = extraSender;
    }
    
    public void send(){
    	
    	if (mailerDisabled) return;
    	
	    // Skips the thread only for issue notifications where nobody can be a recipient: not
	    // submitted by e-mail, notifyAuthor off, all three precomputed sets null or empty, the
	    // keyed issue value absent, suppressed or equal to the last trail's value, CC mail
	    // suppressed or no CC value in the last trail, no CC list, and no base value. If any one
	    // of these fails, the task is forked.
	    if (issue != null && !issue.isEmailSubmitted()
	    	&& !notifyAuthor
	        && (emails == null || emails.isEmpty())
	        && (linkedEmails == null || linkedEmails.isEmpty())
	        && (additionalEmails == null || additionalEmails.isEmpty())
	        && (issue.get(decrypt("")) == null
	              || issue.getNoEmailToResponsible(decrypt(""))
	              || issue.getLastTrail().get(decrypt("")).equals(issue.get(decrypt(""))))
	        && (issue.getNoEmailToCC() 
	            || issue.getLastTrail().get(decrypt("")) == null)
	        && (issue.getCC() == null
	            || issue.getCC().length == 0)
	        && issue.getBaseOrDefault(decrypt("")) == null){

			// The debug line records the issue id and one keyed field value before returning
			// without sending.
			if (Log.doDebug()) 
			    Log.debug(new StringBuffer(decrypt(""))
				.append(issue.getId())
				.append(decrypt(""))
				.append(issue.get(decrypt("")))
				.toString()
			    );
			    
			return;
	    }

        // fork another and send emails
        ThreadUtil.startNewThread(
            new NotificationTask(this)
        );
    }

    
     /**
      * For each object field of the issue's project, finds the first e-mail field among field IDs
      * 0 to 2 of the target project, then reads that field from each linked issue. It returns null
      * rather than an empty set when nothing is found, which send() treats the same way.
      */
     private Set collectLinkedEmails(Issue issue){
    	Project proj = issue.getProject();
    	String[] fields = proj.getFields();
    	Set set = null;
    	for (int i=0; i < fields.length; i++){
    		String fieldName = fields[i];
    		Field field = proj.getField(fieldName);
    		// Only fields that link to another project's records can yield addresses.
    		if (!field.isObjectField()) continue;
    		Project obj = Project.getInstance(field.getObjectId());
    		String emailField = null;
    		// Only the first three field IDs are checked, and the first e-mail field found wins.
    		for (int j=0; j < 3; j++){
    			String f = FieldID.getName(j);
    			if (obj.getField(f).isEmailField()){
    				emailField = f;
    				break;
    			}
    		}
    		if (emailField == null) continue;
    		
    		Map links = issue.getLinks(fieldName);
    		// Link maps with more than three entries are skipped entirely; for example, a field
    		// with four links adds no address at all.
    		if (links == null || links.isEmpty() || links.size() > 3) continue;
    		
    		Iterator iter = links.keySet().iterator();
    		while (iter.hasNext()){
    			Integer objId = (Integer)iter.next();
    			Issue linkedIssue = (Issue)links.get(objId);
    			// An id of 0 is treated as not yet loaded, so the record is loaded by its map key
    			// before its e-mail field is read.
    			if (linkedIssue != null && linkedIssue.getId() == 0){
    				try{
    					linkedIssue.load(objId.intValue());
    				}
    				catch(Exception e){
    					// A failed load is logged as a warning and that link is skipped, so one
    					// bad link does not stop the others.
    					linkedIssue = null;
    					Log.warn(e.getMessage());
    				}	
    			}
    			if (linkedIssue != null){
    				String email = linkedIssue.get(emailField);
    				if (email != null){
    					if (set == null)
    						set = new HashSet();
    					set.add(email); 
    				}
    			}
    		}
    	}
    	return set;
    }
    
    /**
     * Adds each additional-responsible field's value unless it is null, suppressed for that field,
     * or equal to the last trail's keyed value. For example, fields holding "ann" and "bob" with
     * "bob" as that value yield {"ann"}. It returns null when nothing qualifies.
     */
    private Set collectAdditionalResponsibles(Issue issue){
    	Set set = null;
    	String[] fields = issue.getProject().getAdditionalResponsibleFields();
    	if (fields != null && fields.length > 0){
    		String author = issue.getLastTrail().get(decrypt(""));
    		for (int i=0; i < fields.length; i++){
    			String f = fields[i];
    			String responsible = issue.get(f);
    			if (responsible != null && !issue.getNoEmailToResponsible(f) 
    				&& !responsible.equals(author)){
    				if (set == null)
    					set = new HashSet(3);
    				set.add(responsible);
    			}
    		}
    	}
    	return set;
    }
    
    /**
     * Sends one message from the project's template to extraRecipients; recipients and sender are
     * only written into the text.
     */
    private void sendNotification(Set recipients, String sender, Set extraRecipients, String extraSender){ 

       try{
		    // The sender string doubles as the key that selects the project and its template.
		    Project proj = Project.getInstance(sender);
		    EmailTemplate temp = proj.getEmailTemplate();
        
	        // Removing through the iterator avoids a ConcurrentModificationException while
	        // excluded addresses are filtered out of the set itself.
	        for (Iterator iter = extraRecipients.iterator(); iter.hasNext();){
	            if (isExcludedAddress((String)iter.next(), proj.getEmailAddress()))
	                iter.remove();
	        }
	        
	        // With every destination excluded, nothing is sent and only a debug line is written.
	        if (extraRecipients.isEmpty()){
		        if (Log.doDebug())
		      	    Log.debug(decrypt(""));
		        return;
	        }
	            
		    // Twelve substitutions are applied innermost first: one token is blanked, then the
		    // project name, sender, three blanks, extraSender and five more blanks.
		    String subject = StringUtil.replace(
		                      StringUtil.replace(
		                       StringUtil.replace(
		                        StringUtil.replace(
		                         StringUtil.replace(
		                          StringUtil.replace(
		                           StringUtil.replace(
		                            StringUtil.replace(
		                             StringUtil.replace(
		                              StringUtil.replace(
		                               StringUtil.replace(
		                                StringUtil.replace(
		                                 temp.getSubject(), decrypt(""), ""),
		                                decrypt(""), proj.getName()),
		                               decrypt(""), sender),
		                              decrypt(""), ""),
		                             decrypt(""), ""),
		                            decrypt(""), ""),
		                           decrypt(""), extraSender),
		                          decrypt(""), ""),
		                         decrypt(""), ""),
		                        decrypt(""), ""),
		                       decrypt(""), ""),
		                      decrypt(""), "");

		    // Tokens built from FieldID names 0 to 4 are blanked, since this message has no issue
		    // to fill them.
		    for (int i=0; i < 5; i++)
                subject = StringUtil.replace(subject, new StringBuffer()
                    .append("")
                    .append(FieldID.getName(i))
                    .toString(), 
                    ""
                );

            // recipients must be non-empty: for {"a","b"} the buffer becomes "a,b," and the
            // trailing comma is removed, but for an empty set length-1 is -1 and deleteCharAt
            // throws, which the MailException handler does not catch.
            StringBuffer buffer = new StringBuffer();
            Iterator iter = recipients.iterator();
            while (iter.hasNext()){
                buffer.append((String)iter.next())
                    .append(',');
            }
            buffer.deleteCharAt(buffer.length() - 1);
            subject = StringUtil.replace(
                          subject, 
                          decrypt(""), 
                          buffer.toString()
                          );
            String body = temp.getBody();
            // The body is rebuilt line by line so that lines can be dropped or repeated.
            StringTokenizer t = new StringTokenizer(body, lineSeparator);
            buffer = new StringBuffer();
            while (t.hasMoreTokens()){
                String token = t.nextToken();
                // Any line containing an issue or trail placeholder is dropped whole, because this
                // message has no issue values to put there.
                if (hasPlaceholder(token)) continue;
                // Such a line is copied once per recipient with the sender and recipient filled
                // in; for recipients a and b, one template line becomes two lines, each ending
                // with lineSeparator.
                if (token.indexOf(decrypt("")) != -1){ // one line per recipient
                    String to = StringUtil.replace(
                                    StringUtil.replace(
                                        token,
                                        decrypt(""),
                                        sender
                                    ),
                                    decrypt(""),
                                    ""	
                                );
                    for (Iterator i = recipients.iterator(); i.hasNext();){
                        buffer.append(
                            StringUtil.replace(
                                to,
                                decrypt(""),
                                (String)i.next()
                            )
                        ).append(lineSeparator);
                    }  
                }
                else buffer.append(token)
             	     .append(lineSeparator); 
            }

		    // The project name and extraSender are filled in last, over the assembled body, so
		    // repeated lines get them too.
		    body = StringUtil.replace(
					StringUtil.replace(
						   	buffer.toString(),
						  decrypt(""),
						  proj.getName()
						 ),
					  decrypt(""),
					  extraSender
					 );

			Mailer.getMailer().send(
			         temp.getAddress(),		    	         
			         extraRecipients,
			         subject,
			         body,
			         false
			         ); 
        }
        catch(MailException e){
            // A mail failure is logged with the destinations joined by ';' and not rethrown, so
            // the caller never sees it.
            Log.error(
                StringUtil.makeString(extraRecipients, ';'),
                e
            );
        }       
    }

    /**
     * Returns true if the line contains any of thirteen keyed issue placeholders; otherwise it
     * falls back to the numbered trail placeholder check.
     */
    private boolean hasPlaceholder(String token){
	    return (token.indexOf(decrypt(""))	!= -1 
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1
	        || token.indexOf(decrypt(""))	!= -1)
	        ? true 
	        : hasTrailPlaceholder(token);
    }

    /**
     * Looks for '$' plus one of two keyed prefixes followed by a number, 0 to 60 for the first
     * prefix and 1 to 60 for the second. Because indexOf matches substrings, the result is the
     * same in either loop order.
     */
    private boolean hasTrailPlaceholder(String token){
	    for (int i = 60; i >= 0; i--)
	        if (token.indexOf(new StringBuffer(10)
	                .append('$')
	                .append(decrypt(""))
	                .append(i)
	                .toString()) != -1)
	            return true;

	    for (int i = 60; i >= 1; i--) 
	        if (token.indexOf(new StringBuffer(10)
	                .append('$')
	                .append(decrypt(""))
	                .append(i)
	                .toString()) != -1)
	            return true;

	    return false;
    }
       
    /**
     * For each recipient group, picks a template, fills the subject and body with the values that
     * group may see, adds the history and attachments, and sends through sendWithDataSource. A
     * failure is reported by mail to the previous author when possible, and the loop goes on to
     * the next group.
     */
    private void sendIssueEmails(final Issue issue, final Project proj, 
    					                   final Set ccDepts,
    					                   final Set basedRespDepts,
    					                   final Set dependentIDs){

	    // Author, responsible and trail values are read once here and shared by every group
	    // rendered in the loop below.
	    final String pid = proj.getId();
	    final Access access = proj.getAccess();
	    Trail trail = issue.getLastTrail();
	    final String prevAuthor = trail.get(decrypt(""));
	    final String currAuthor = issue.getOriginalAuthor();
	    final String resp = issue.get(decrypt(""));
	    final String prevAuthorName = access.getFullname(prevAuthor);
	    final String currAuthorName = access.getFullname(currAuthor);
	    final String currAuthorRole = access.getBaseRoleList(currAuthor);
	    final String respName = access.getFullname(resp);
	    String[] trails = new String[]{ issue.get(Schema.TRAIL_FIELDS[0]),
	            issue.get(Schema.TRAIL_FIELDS[1]),
	            issue.get(Schema.TRAIL_FIELDS[2])
	        };
	   
	    // Null trail values become empty strings, so every later replace gets a non-null
	    // replacement.
	    for (int i = 0; i < trails.length; i++)
	        if (trails[i] == null)
	            trails[i] = "";
	    
	    // The date is captured once, so every group's mail shows the same timestamp.
	    final String date = new DateTime().localTime();	
	    final String issueID = Integer.toString(issue.getId());
	    final String[] restrictedEmailGroups = issue.getRestrictedEmailGroups();
	    
	    // Each key is a group set (null when ungrouped) that maps to three bins: 0 holds
	    // responsible, dependents, author and department addresses, 1 holds CC, and 2 holds
	    // base-responsible addresses.
	    final Map grpRecipients = collectRecipients(proj, issue, ccDepts, basedRespDepts, dependentIDs, prevAuthor, resp);
	    boolean nothing2send = true;

	    for (Iterator ii = grpRecipients.keySet().iterator(); ii.hasNext();){
	       
	        Set gp = (Set)ii.next();
	        // A group is skipped only when both it and the restricted list are non-empty and share
	        // no member; for example, {"dev"} with ["qa"] is skipped, while a null group is always
	        // kept.
	        if (!containsAny(gp, restrictedEmailGroups)) continue;
	   
	        Set[] bins = (Set[])grpRecipients.get(gp);
	    	Set restricted = bins[0];
	    	Set general = bins[1];
	    	Set trivial = bins[2];
	    	
	    	// skip groups without any recipient
	    	if ((restricted == null || restricted.isEmpty())
	    	    && (general == null || general.isEmpty())
	    	    && (trivial == null || trivial.isEmpty()))
	    	    continue;
	    	// Reaching here means at least one bin is non-empty, which also guarantees that sf is
	    	// set before sending.
	    	nothing2send = false;
            
	        // the marker tag selects the acknowledgement template
	        boolean ack = false;
	        // The marker only selects the acknowledgement template and must not count as a group
	        // in the field checks; a set holding nothing but the marker becomes null, the same key
	        // used when grouping is off.
	        if (gp != null && gp.remove(decrypt(""))){
	            ack = true;
	            if (gp.isEmpty())
	                gp = null;
	        }
	             
	        EmailTemplate temp;
	        if (ack) temp = proj.getAckTemplate();
	    	else temp = proj.getEmailTemplate();
	    
	    	String _subject = temp.getSubject();
	    	String _body = temp.getBody();
	    	
	    	// These flags are taken from the raw template before any substitution, so filled
	    	// values cannot switch them on.
	    	boolean defaultUse = _body.indexOf(decrypt("")) != -1;
	        boolean hasStateToken = _body.indexOf(decrypt("")) != -1;
	        boolean hasTo = _body.indexOf(decrypt("")) != -1;
	    
	        String subject = _subject;
            // Each placeholder below follows one rule: if the field is enabled for this group, its
            // value goes in; otherwise the token is blanked, so a group never sees a field hidden
            // from it.
            if (proj.isFieldEnabled(decrypt(""), gp))
	            subject = StringUtil.replace(subject, decrypt(""), issue.get(decrypt("")));
            else
    	        subject = StringUtil.replace(subject, decrypt(""), "");
    
            String fieldName;
            // Field IDs 0 to 4 are filled from the issue's base values in the subject.
            for (int i = 0; i < 5; i++){
        	    
                fieldName = FieldID.getName(i);
    	    
    	        if (proj.isFieldEnabled(fieldName, gp)){
    		        subject = StringUtil.replace(
                                subject, 
    				            new StringBuffer().append("").append(fieldName).toString(),
    				            issue.getBase(fieldName)
    				            );
    	        }
    	        else{
    		        subject = StringUtil.replace(
                                subject, 
    				    new StringBuffer().append("").append(fieldName).toString(), 
    				        ""
    				    );
    	        }
    	    }

            // The project name, project id and issue id are always filled, whatever the group.
            subject = StringUtil.replace(
                       StringUtil.replace(
                        StringUtil.replace(subject, decrypt(""), proj.getName()),
                       decrypt(""), pid),
                      decrypt(""), issueID);
	    
            if (proj.isFieldEnabled(Schema.STATE, gp))
    	        subject = StringUtil.replace(subject, decrypt(""), issue.get(Schema.STATE));
            else
    	        subject = StringUtil.replace(subject, decrypt(""), "");

            // The author's role appears only when both keyed fields are enabled for the group;
            // otherwise its token is blanked.
            if (proj.isFieldEnabled(decrypt(""), gp)){
                if (proj.isFieldEnabled(decrypt(""), gp))
                    subject = StringUtil.replace(subject, decrypt(""), currAuthorRole);
                else
                    subject = StringUtil.replace(subject, decrypt(""), "");
            }
            else
                subject = StringUtil.replace(subject, decrypt(""), "");

            // Two different tokens both take the current author's full name.
            if (proj.isFieldEnabled(decrypt(""), gp))
    	        subject = StringUtil.replace(
                                  StringUtil.replace(subject, decrypt(""), currAuthorName),
              	                  decrypt(""), currAuthorName);
            else
                subject = StringUtil.replace(
                            StringUtil.replace(subject, decrypt(""), ""),
                            decrypt(""), "");

            if (proj.isFieldEnabled(decrypt(""), gp))
                subject = StringUtil.replace(subject, decrypt(""), prevAuthorName);
            else
                subject = StringUtil.replace(subject, decrypt(""), "");

            // A responsible with no known full name yields an empty string rather than null.
            if (proj.isFieldEnabled(decrypt(""), gp)){
                if (respName != null)
                    subject = StringUtil.replace(subject, decrypt(""), respName);
                else
                    subject = StringUtil.replace(subject, decrypt(""), "");
            }
            else
                subject = StringUtil.replace(subject, decrypt(""), "");

            if (proj.isFieldEnabled(Schema.TRAIL_FIELDS[0], gp))
                subject = StringUtil.replace(subject, decrypt(""), trails[0]);
            else
                subject = StringUtil.replace(subject, decrypt(""), "");

            if (proj.isFieldEnabled(Schema.TRAIL_FIELDS[1], gp))
                subject = StringUtil.replace(subject, decrypt(""), trails[1]);
            else
                subject = StringUtil.replace(subject, decrypt(""), "");

            if (proj.isFieldEnabled(Schema.TRAIL_FIELDS[2], gp))
                subject = StringUtil.replace(subject, decrypt(""), trails[2]);
            else
                subject = StringUtil.replace(subject, decrypt(""), "");
	    
	        // The subject is complete here except for the numbered field tokens, which the loop at
	        // the end of the body handling also fills in the subject.
	        subject = StringUtil.replace(subject, decrypt(""), date);

	        String body = _body;

	        // getReceipt is called and URL-encoded only when the template asks for it.
	        if (body.indexOf(decrypt("")) != -1)
	            body = StringUtil.replace(body, decrypt(""), URLEncoder.encode(issue.getReceipt()));

	        if (proj.isFieldEnabled(decrypt(""), gp))
	            body = StringUtil.replace(body, decrypt(""), issue.get(decrypt("")));
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        body = StringUtil.replace(
	                StringUtil.replace(
	                 StringUtil.replace(body, decrypt(""), proj.getName()),
	                decrypt(""), pid),
	               decrypt(""), issueID);

	        if (proj.isFieldEnabled(Schema.STATE, gp))
	            body = StringUtil.replace(body, decrypt(""), issue.get(Schema.STATE));
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        if (proj.isFieldEnabled(decrypt(""), gp)){
	            if (proj.isFieldEnabled(decrypt(""), gp))
	                body = StringUtil.replace(body, decrypt(""), currAuthorRole);
	            else
	                body = StringUtil.replace(body, decrypt(""), "");
	        }
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        if (proj.isFieldEnabled(decrypt(""), gp))
	            body = StringUtil.replace(
	                    StringUtil.replace(body, decrypt(""), currAuthorName),
	                    decrypt(""), currAuthorName);
	        else
	            body = StringUtil.replace(
	                    StringUtil.replace(body, decrypt(""), ""),
	                    decrypt(""), "");

	        if (proj.isFieldEnabled(decrypt(""), gp))
	            body = StringUtil.replace(body, decrypt(""), prevAuthorName);
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        if (proj.isFieldEnabled(decrypt(""), gp)){
	            if (respName != null)
	                body = StringUtil.replace(body, decrypt(""), respName);
	            else
	                body = StringUtil.replace(body, decrypt(""), "");
	        }
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        if (proj.isFieldEnabled(Schema.TRAIL_FIELDS[0], gp))
	            body = StringUtil.replace(body, decrypt(""), trails[0]);
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        if (proj.isFieldEnabled(Schema.TRAIL_FIELDS[1], gp))
	            body = StringUtil.replace(body, decrypt(""), trails[1]);
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        if (proj.isFieldEnabled(Schema.TRAIL_FIELDS[2], gp))
	            body = StringUtil.replace(body, decrypt(""), trails[2]);
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        // A missing signature blanks its token.
	        String signature = issue.getSignature();
	        if (signature != null)
	            body = StringUtil.replace(body, decrypt(""), issue.getSignature());
	        else
	            body = StringUtil.replace(body, decrypt(""), "");

	        body = StringUtil.replace(body, decrypt(""), date);

	    	// Fills the field placeholders for IDs 60 down to 0 in both the subject and the body;
	    	// object fields are rendered through the group. Disabled fields and null displays
	    	// become empty strings.
	    	for (int n = 60; n >= 0; n--){
    	        String name = FieldID.getName(n);
    	        String display = null;
    	        if (proj.isFieldEnabled(name, gp)){
 	    	        if (proj.getField(name).isObjectField())
                        display = issue.getObjectField(gp, name);
                    else 
                        display = issue.getDisplay(name);
    	        }
    	        if (display == null) display = "";
    	        String key = new StringBuffer().append("").append(name).toString();
    	        body = StringUtil.replace(body, key, display);
    	        subject = StringUtil.replace(subject, key, display);
	    	}	  

    	    // Keys here are the prefix plus i, so the key for 1 is a prefix of the key for 12;
    	    // going from 60 down replaces "...12" before "...1" can consume its leading part.
    	    for (int i = 60; i >= 1; i--) {    	    
	    	    fieldName = new StringBuffer().append(decrypt("")).append(i).toString();
	    	    String display = null;
                if (proj.isFieldEnabled(fieldName, gp))
                    display = trail.getDisplay(fieldName);
	    	    if (display == null) display = "";
			    body = StringUtil.replace(body, new StringBuffer().append("").append(fieldName).toString(), display);
    	    }
                    
    	    body = StringUtil.replace(body, decrypt(""), EmailedIssue.ID);

	    	// At least one trail entry is required, since index 0 is read when the state token is
	    	// present.
	    	Trail[] trails_ = issue.getTrailArray();

	    	if (hasStateToken)
	    	    body = StringUtil.replace(body, decrypt(""), trails_[0].get(decrypt("")));

	    	// With more than one trail entry the keyed issue value is inserted; with one entry it
	    	// is blanked if the state token is present and inserted otherwise.
	    	if (hasTo){
	    	    if (trails_.length != 1)
	    	        body = StringUtil.replace(body, decrypt(""), issue.get(decrypt("")));
	    	    else if (hasStateToken)
	    	        body = StringUtil.replace(body, decrypt(""), "");
	    	    else
	    	        body = StringUtil.replace(body, decrypt(""), issue.get(decrypt("")));
	    	}
	    
	    	// The history block replaces its token only when there are at least two trail entries;
	    	// with a single entry the token is blanked.
	    	if (defaultUse){
	    	    if (trails_.length > 1){ 
	        		Label labels = Label.getInstance();
	        		StringBuffer sb = new StringBuffer();
                        
                    // When the template has no token for this value, it is put at the top of the
                    // history block instead.
                    if (!hasTo){
	                     sb.append(issue.get(decrypt("")))
	                        .append(lineSeparator);
                    }
    	            sb.append(lineSeparator)
	                    .append(decrypt(""))
	                    .append(labels.get(decrypt("")))
	                    .append(decrypt(""))
	                    .append(lineSeparator);
	            
            		// Indices run from length-2 down to 0 and are numbered i+1, so three entries
            		// produce entries 2 and 1, and the element at the last index is left out.
            		for (int i = trails_.length - 2; i >= 0; i--){
            	
            			Trail trail_ = trails_[i];
           		        sb.append(lineSeparator)
                     	    .append(labels.get(decrypt("")))
                            .append(i + 1)
                            .append(',')
                            .append(' ')
                            .append(access.getFullname(trail_.get(decrypt(""))))
                            .append(' ')
                            .append('(')
            	            .append(DateFormater.getDefault().format(
            		                    new Date(trail_.getDate())
	                                )
	                        )
	                        .append(')')
	                        .append(':')
                            .append(lineSeparator)
                           	.append(trail_.get(decrypt("")))
                            .append(lineSeparator);
                         		
                    	// Trail fields 1 to 60 are listed only when enabled for the group and
                    	// non-null for that entry.
                    	for (int j = 1; j <= 60; j++){
                    	    String trailField = new StringBuffer().append(decrypt("")).append(j).toString();
	            		    if (proj.isFieldEnabled(trailField, gp) && trail_.get(trailField) != null){
                                sb.append(lineSeparator)
                                    .append(' ')
                                    .append(' ')
                                    .append(labels.get(trailField, pid))
                                    .append(':')
                                    .append(lineSeparator)
                                    .append(trail_.getDisplay(trailField));
                            }
    	                }

       		            sb.append(lineSeparator);
                    }
            	
            		body = StringUtil.replace(body, decrypt(""), sb.toString());
				}
				else
				    body = StringUtil.replace(body, decrypt(""), "");
	    	}
	    
	    	Mailer mailer = Mailer.getMailer();
	    	String sf = null;

            try{
		        DataSource arr[] = null;
		    	// Files saved on the last trail entry are attached when the template shows the
		    	// history or has its attachment flag set; otherwise arr stays null.
		    	if (defaultUse || temp.getAttachmentFlag()){
		    	    Collection files = trail.getFilesSaved();
		    	    if (files != null && !files.isEmpty()){
		    	        arr = new DataSource[files.size()];
		    	        Iterator iter = files.iterator();
		    	        int i = 0;
		    	        while (iter.hasNext()){
		    	    	    File file = (File)iter.next();
		    	    	    arr[i++] = new ByteArrayDataSource(file.getName(), file.getType(), file.getContent());
		    	        }
		    	    }
				}

                // list of all recipients for logging
				StringBuffer buf = new StringBuffer();
                // The three bins are joined with ';' only for the log lines, and the trailing ';'
                // is removed below.
                if (restricted != null && !restricted.isEmpty())
                    buf.append(StringUtil.makeString(restricted, ';')).append(';');		
                if (general != null && !general.isEmpty())
                    buf.append(StringUtil.makeString(general, ';')).append(';');
                if (trivial != null && !trivial.isEmpty())
                    buf.append(StringUtil.makeString(trivial, ';')).append(';');
                            
		    	if (buf.length() > 0){
		    	    buf.deleteCharAt(buf.length() - 1);
                    sf = buf.toString();
		    	}
		    		
		    	// The bins go in positional order: restricted first, then general and trivial
		    	// after the attachments, with urgency taken from the issue.
		    	mailer.sendWithDataSource(
		    						temp.getAddress(),		    	         
		                            restricted,
		                            subject,
		                            body,
		                            arr,
				    	            general,
				    	            trivial,
		                            issue.isPriorityUrgent()
		                            );
		        if (Log.doDebug())
		        	Log.debug(new StringBuffer()
		        	    .append(decrypt(""))
		        	    .append(sf)
		        	    .append("")
		        	    .toString()
		        	    );
		    }
		    catch(MailException e){
		    	// The failure is logged with every recipient of this group, and sending goes on
		    	// with the next group.
		    	Log.error(new StringBuffer()
				    .append(decrypt(""))
    			    .append(sf)
    			    .append("")
    			    .toString()
    			    , e
				    );
		    	
    	    	// The previous author gets a report of the failure unless the connection was
    	    	// refused or that author is unknown to Persons or is an alias user; a failure of
    	    	// this report is only logged.
    	    	if (!Mailer.isConnectionRefused(e)
    	    	    && Persons.getInstance().contains(prevAuthor) 
    			    && !Persons.getInstance().isAliasUser(prevAuthor))
                    try{
                         String msg = new StringBuffer()
                                      .append(decrypt(""))
						              .append(proj.getName())
						              .append(lineSeparator)
						              .append(decrypt(""))
						              .append(issueID)
						              .append(lineSeparator)
                                      .append(e.getAllMessages())
                                      .toString();
                         mailer.send(
                                   access.getEmail(prevAuthor),
                                   decrypt(""),
                                   msg,
                                   false
                                 );
                    }
                    catch(MailException ex){
                         Log.error(new StringBuffer().append(decrypt(""))
					                             .append(access.getEmail(prevAuthor))
					                             .toString()
					                             , ex
					                             );
                    }
            }
     	}
	 
	    // Debug output only; this method returns nothing either way.
	    if (nothing2send){
	    	if (Log.doDebug())
	    		Log.debug(decrypt(""));
	    }
    }

    
    /**
     * Returns true when either side is null or empty, otherwise true only if they share a member;
     * for example, {"a","b"} with ["b"] gives true, and {"a"} with ["c"] gives false.
     */
    private boolean containsAny(Set first, String[] rest){

        if (first == null || rest == null || first.isEmpty() || rest.length == 0) return true;

        for (int i = 0; i < rest.length; i++)
            if (first.contains(rest[i]))
                return true;

    	return false;
    }


    /**
     * Builds the map from group key to three recipient bins, in this order: responsible,
     * dependents, previous author, CC entries of the last trail, the issue's CC list, base
     * responsibles, and the two department sets. Every address is first checked by
     * isExcludedAddress against the project's sending address.
     */
    private Map collectRecipients(Project proj, Issue issue, Set ccDepts, 
                                      Set basedRespDepts, Set dependentIDs, 
                                      String prevAuthor, String resp){

	    String emailsender = proj.getEmailAddress();
	    Access access = proj.getAccess();
	    	
    	Map grpRecipients = new HashMap();
    	
    	Set ccAuthor = null;
    	
    	Set baseRespEmails = null;
    	
    	boolean hasEmail = issue.isEmailSubmitted();
    	
	    // && binds tighter than ||, so a responsible who is also the previous author gets mail
	    // only when the issue came by e-mail and notifyAuthor is off.
	    if (resp != null && !issue.getNoEmailToResponsible(decrypt(""))){  
	        if (!prevAuthor.equals(resp) || hasEmail && !notifyAuthor){
    	    	String email;
    	    	if ((email = access.getEmail(resp)) != null && !isExcludedAddress(email, emailsender))
    			    addRecipient(grpRecipients, email, resp, 0, proj);
	        }
    	}
	    
	    // Dependent user ids go into bin 0 through their account addresses.
	    if (dependentIDs != null && !dependentIDs.isEmpty()){
    		String email;
	    	for (Iterator iter = dependentIDs.iterator(); iter.hasNext();){
	    		String dep = (String)iter.next();
	    			
	    		if ((email = access.getEmail(dep)) != null && !isExcludedAddress(email, emailsender))
	    			addRecipient(grpRecipients, email, dep, 0, proj);
	    	}
	    }
	    
	    String respEmail = null;
	    
	    // A previous author that looks like an address (an '@' after the first character) and has
	    // no account e-mail is used as its own address; otherwise, an e-mail-submitted issue with
	    // notifyAuthor on uses the account address.
	    if (prevAuthor != null && prevAuthor.indexOf('@') > 0 && access.getEmail(prevAuthor) == null) 
	        respEmail = prevAuthor;
	    else if (hasEmail && notifyAuthor)
	        respEmail = access.getEmail(prevAuthor);
	    
	    // The author is flagged for the acknowledgement template; if the address is excluded,
	    // respEmail is reset to null, which lets CC entries take the acknowledgement route below.
	    if (respEmail != null && !isExcludedAddress(respEmail, emailsender))
    	    addRecipientWithFlag(grpRecipients, respEmail, prevAuthor, 0, proj, true);
    	else 
    	    respEmail = null;
    
    	// The last trail's CC value is split into a set only when CC mail is not suppressed and
    	// either notifyAuthor is on or the previous author has access; two keyed entries are then
    	// removed from it.
    	if (!issue.getNoEmailToCC() && (notifyAuthor || access.hasAccess(prevAuthor))){
    	    ccAuthor = StringUtil.makeSet(issue.getLastTrail().get(decrypt("")), decrypt(""));
    	    if (ccAuthor != null){
    	        ccAuthor.remove(decrypt(""));
    	        ccAuthor.remove(decrypt(""));
   	        }
        }

	    // In the first pass, entries starting with a three-character keyed prefix (any case) are
	    // taken out, stripped of the prefix and parentheses, and added to bin 0. Other excluded
	    // entries are also removed, so the second pass sees only the rest.
	    if (ccAuthor != null){	
		    for (Iterator ii = ccAuthor.iterator(); ii.hasNext();){
		        String addr = (String)ii.next();
		        if (addr != null && addr.length() > 3 && addr.substring(0, 3).equalsIgnoreCase(decrypt("")))
		        {
		            ii.remove();
    		        addr = stripParentheses(addr.substring(3));
		            if (!isExcludedAddress(addr, emailsender)){
        	            // A prefixed entry gets the acknowledgement when no author acknowledgement
        	            // was added, the issue came by e-mail and non-system users are not
        	            // skipped.
        	            if (respEmail == null && hasEmail && !skipNonSystemUsers) 
                            addRecipientWithFlag(grpRecipients, addr, null, 0, proj, true);
		                else    
		                    addAddressRecipient(grpRecipients, new EmailAddress(addr), 0, proj);
        			}	
		        }
		        else if (isExcludedAddress(addr, emailsender)) //exclude emailsender
		        	ii.remove();
		    }
	        
	    	// In the second pass, entries without '@' are treated as user ids and resolved to
	    	// account addresses; entries with '@' are used as addresses. Both go into bin 1.
	    	for (Iterator iter = ccAuthor.iterator(); iter.hasNext();){
    		    String author = (String)iter.next();
        		if (author != null && author.indexOf('@') == -1) {
        		    String email = access.getEmail(author);
			        if (email != null && !isExcludedAddress(email, emailsender)) 
			            addRecipient(grpRecipients, email, author, 1, proj);
		        }
		        else if (author != null){
    	            author = stripParentheses(author);
        		    addAddressRecipient(grpRecipients, new EmailAddress(author), 1, proj);
		        }
	        }
	    }
	    
	    // CC user ids without an account address are dropped.
	    String[] ccs = issue.getCC();
	    
    	if (ccs != null && ccs.length > 0){
    	    for (int i = 0; i < ccs.length; i++){
    	        String email = access.getEmail(ccs[i]);
                if (email != null && !isExcludedAddress(email, emailsender))
		    	    addRecipient(grpRecipients, email, ccs[i], 1, proj);
           	}
       	}	

        // The base value is split into addresses, and each goes into bin 2 after its parentheses
        // are stripped.
        String emailBasedResp = issue.getBaseOrDefault(decrypt(""));

    	if (emailBasedResp != null){
    		if (baseRespEmails == null)
    			baseRespEmails = new HashSet();
    		baseRespEmails.addAll(StringUtil.makeSet(emailBasedResp, decrypt("")));
    		for (Iterator ii = baseRespEmails.iterator(); ii.hasNext();){
		        String addr = stripParentheses((String)ii.next());
		        if (!isExcludedAddress(addr, emailsender))
    		        addAddressRecipient(grpRecipients, new EmailAddress(addr), 2, proj);
		    }
    	}

	    // Department addresses from both sets go into bin 0.
	    if (ccDepts != null && !ccDepts.isEmpty())
	    	for (Iterator iter = ccDepts.iterator(); iter.hasNext();){
	    		String address = stripParentheses((String)iter.next());
	    	    if (!isExcludedAddress(address, emailsender))
	    	    	addAddressRecipient(grpRecipients, new EmailAddress(address), 0, proj);
	        }

	    if (basedRespDepts != null && !basedRespDepts.isEmpty())
	    	for (Iterator iter = basedRespDepts.iterator(); iter.hasNext();){
	    		String address = stripParentheses((String)iter.next());
	    	    if (!isExcludedAddress(address, emailsender))
	    		    addAddressRecipient(grpRecipients, new EmailAddress(address), 0, proj);
	        }
	    
	    return grpRecipients;
    }
           
    /**
     * Removes one pair of enclosing parentheses: "(a@b)" becomes "a@b", while "(a@b" and "x(a)"
     * come back unchanged.
     */
    private String stripParentheses(String addr){
        if (addr != null && addr.indexOf('(') == 0){
	        int n = addr.length() - 1;
	        if (addr.lastIndexOf(')') == n)
		        addr = addr.substring(1, n);
        }
        return addr;
    }	    

    private void addRecipient(Map grpRecipients, String email, String userid, int i, Project proj){
    	addRecipientWithFlag(grpRecipients, email, userid, i, proj, false);
    }
    
    /**
     * The flag adds the marker to the group, so sendIssueEmails picks the acknowledgement template
     * for it. Bins are created lazily, and because each bin is a HashSet, an address appears at
     * most once per bin, though it can still appear in several bins or groups.
     */
    private void addRecipientWithFlag(Map grpRecipients, String email, String userid, int i, Project proj, boolean flag){
        
        if (email == null) return;
    	
    	Set gp = null;
		
    	// With grouping off and no flag the key is null, which HashMap accepts, so all such
    	// recipients share one rendering.
    	if (groupByUser)
        	gp = Group.getGroup(proj, userid);
       
        if (flag){
            if (gp == null)
                gp = new HashSet(1);
            gp.add(decrypt("")); // marks the group for the acknowledgement template
        }

    	Set[] bins = (Set[])grpRecipients.get(gp);
    	
    	if (bins == null){
    		bins = new Set[3];
    		grpRecipients.put(gp, bins);
    	}
    
    	if (bins[i] == null)
    		bins[i] = new HashSet();

        // An alias address is expanded to the alias user's own addresses, each checked by
        // isExcludedAddress; the alias address itself is never added.
        if (EmailAddress.isAlias(email)){
            String emailsender = proj.getEmailAddress();
            for (Iterator iter = proj.getAccess().getEmailsOfAliasUser(userid).iterator(); iter.hasNext();){
                String addr = (String)iter.next();
                if (addr != null && !isExcludedAddress(addr, emailsender)) //exclude emailsender
                    bins[i].add(addr);
            }
        }
        else 
            bins[i].add(email);
    }
    
    private void addAddressRecipient(Map grpRecipients, EmailAddress emailaddr, int i, Project proj){
    
        if (emailaddr == null || emailaddr.isAlias()) return;
    
        String id = null; 
        // Aliases never reach this point; a system user's login becomes the group id only when
        // grouping is on, and other addresses share the null group.
        boolean isUser = UserManager.isSystemUser(emailaddr, proj);
        
        if (skipNonSystemUsers && !isUser) return;
       
        if (groupByUser && isUser)
            id = emailaddr.getUser();
    
        addRecipient(grpRecipients, emailaddr.getAddress(), id, i, proj);	
    }

    /**
     * Excludes null addresses, the project's sending address in any letter case, and any address
     * MailBoxDaemon reports, logging a warning for the last case.
     */
    private boolean isExcludedAddress(String email, String emailsender){
	    if (email == null) return true;
	    if (emailsender != null && email.equalsIgnoreCase(emailsender)) return true;
	    if (MailBoxDaemon.contains(email)){	
	        Log.warn(new StringBuffer()
		        .append(decrypt(""))
		        .append(email)
		        .toString()
		        );
	        return true;
        }
	    return false;
    }
    
    /**
     * These static helpers take the instance explicitly and have package access, which lets other
     * classes in this package read the state and start the private send routines.
     */
    static Issue getIssue(EmailNotification eNotif){
    	return eNotif.issue;
    }
    
    static Set getEmails(EmailNotification eNotif){
    	return eNotif.emails;
    }
    
    static Set getLinkedEmails(EmailNotification eNotif){
    	return eNotif.linkedEmails;
    }
    
    static Set getAdditionalEmails(EmailNotification eNotif){
    	return eNotif.additionalEmails;
    }
    
    static void sendIssueEmailsFor(EmailNotification eNotif, 
            final Issue issue, final Project proj, 
            final Set ccDepts,
            final Set basedRespDepts,
            final Set dependentIDs){
    	eNotif.sendIssueEmails(issue, proj, ccDepts, basedRespDepts, dependentIDs);
    }
    
    static Set getRecipients(EmailNotification eNotif){
    	return eNotif.recipients;
    }

    static String getSender(EmailNotification eNotif){
    	return eNotif.sender;
    }
    
    static Set getExtraRecipients(EmailNotification eNotif){
    	return eNotif.extraRecipients;
    }
    
    static String getExtraSender(EmailNotification eNotif){
    	return eNotif.extraSender;
    }
    
    static void sendNotificationFor(EmailNotification eNotif, Set recipient, String sender, Set extraRecipient, String extraSender){
    	eNotif.sendNotification(recipient, sender, extraRecipient, extraSender);
    }
    
    /**
     * XORs each character with one of five constants chosen by its index mod 5, for example 'a'
     * (97) at index 1 becomes 97 ^ 84 = 53, which is '5'. Applying it twice gives back the input,
     * and the input string is not changed because toCharArray works on a copy.
     */
    private static String decrypt(String s){

          char[] value = s.toCharArray();
          int count = value.length;

          int i = 0;

          // the first character is decoded before the length is checked
          do {
              char j = value[i];
           
              switch (i % 5){
   	             case 0:
                     j ^= 20;          			 
                     break;
	             case 1:
                     j ^= 84;        			 
   			         break;
   		         case 2:
                     j ^= 26;
   			         break;
   		         case 3:
                     j ^= 30;
   			         break;
   		         default:
   			         j ^= 115;
              }
           
              value[i++] = j;
          } while (i < count);
		
		return new String(value);
    }
}
