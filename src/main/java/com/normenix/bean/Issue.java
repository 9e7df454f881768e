/*
 * Models one tracked issue in a project as a map of issue-level base values plus an ordered list
 * of trails, each trail a later record of field values. The newest trail supplies any value the
 * base map lacks. Loading, saving, locking and copying go through IssueEntity and TrailEntity.
 * Before writing, save checks that the stored last trail still matches the one this object was
 * edited from, and afterwards it sends an email notification unless that is disabled. The trail
 * array is rebuilt lazily from trailList whenever trailArrayStale is set. Other methods derive
 * assignees, CC lists, receipts, crosslinks to other issues and the value a field takes from
 * submitted form data.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.persistence.CrosslinkEntity;
import com.normenix.persistence.DBException;
import com.normenix.persistence.IssueEntity;
import com.normenix.persistence.TrailEntity;
import com.normenix.security.SecureNumber;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Issue extends Record {

    /**
     * Marked transient, so Java serialization skips it; nearly every method dereferences it, so
     * both constructors set it first.
     */
    private transient Project   project;
    /**
     * Keyed by field name; each value is a sorted map from linked issue id to the linked Issue, or
     * to null while only the id is known. Created on first use by getOrCreateLinks.
     */
    private HashMap   links;
    /**
     * Ordered oldest first: the last element is read as the newest trail, the first as the
     * submission.
     */
    private List      trailList;
    /**
     * Set by addTrail and setTrailList so that getTrailArray rebuilds trailArray before the next
     * read; edits made to the list returned by getTrailList do not set it.
     */
    private boolean      trailArrayStale = false;
    private Trail[]      trailArray;
    /**
     * Issue-level values by field name, consulted by get before the newest trail; values put here
     * by set and update are trimmed, and URL fields are sanitized.
     */
    private HashMap   baseValues;
    /**
     * Becomes true on the first update whose value differs from the base value, and nothing in
     * this class resets it.
     */
    private boolean changed = false;

    private long      arrivedDate, lastModified, closedDate;
    private String[] cc;
    private int            parentId;
    private String    signature;
    private String    lockedBy;
    private long      lockedDate;
    /**
     * Read by save; once disableEmail is called, no EmailNotification is sent for this object.
     */
    private boolean      emailDisabled = false;
    private String[] restrictedEmailGroups;
    private boolean      noEmailToCC;
    /**
     * Created lazily when the first name is marked true; null means no responsible person is
     * excluded.
     */
    private HashSet   noEmailToResponsibleSet;
    public  boolean      isEmailSubmitted() { return emailSubmitted; }
    public void setEmailSubmittedTrue() {
		this.emailSubmitted = true;
	}

	private boolean emailSubmitted = false;

    public boolean isChanged(){return changed ;}
    public String getSignature() { return signature; }
    public void setSignature(String s) { signature = s; }
    public int getParentId() { return parentId; }
    public void setParentId(int i) { parentId = i; }
    public String getLockedBy() { return lockedBy; }
    public void setLockedBy(String s) { lockedBy = s; }
    public long getLockedDate() { return lockedDate; }
    public void setLockedDate(long l) { lockedDate = l; }
    public void disableEmail() { emailDisabled = true; }
    public String[] getRestrictedEmailGroups() { return restrictedEmailGroups; }
    public void setRestrictedEmailGroups(String[] s) { restrictedEmailGroups = s; }
    public boolean getNoEmailToCC() { return noEmailToCC; }
    public void setNoEmailToCC(boolean b) { noEmailToCC = b; }
    public boolean getNoEmailToResponsible(String responsibleName) {
        return (noEmailToResponsibleSet != null &&
                noEmailToResponsibleSet.contains(responsibleName)); }
    /**
     * Passing false removes the name, but an emptied set is kept rather than reset to null.
     */
    public void setNoEmailToResponsible(String responsibleName, boolean val) {
        if (val) {
            if (noEmailToResponsibleSet == null) { noEmailToResponsibleSet = new HashSet(); }
            noEmailToResponsibleSet.add(responsibleName);
        } else { if (noEmailToResponsibleSet != null) noEmailToResponsibleSet.remove(responsibleName);
        }
    }

    /**
     * Starts with empty base values and an empty trail list; trailArray stays null until
     * getTrailArray first runs.
     */
    public Issue(Project project) {
        this.project  = project;
        baseValues = new HashMap();
        trailList  = new ArrayList();
    }

    public Issue(String projectId) { this(Project.getInstance(projectId)); }

    /**
     * The id is set first because IssueEntity.load is given only this object and must find the
     * record from it.
     */
    public void load(int id) throws DBException, InfoException {
        setId(id); IssueEntity.load(this);
    }

    public static Issue load(Project p, int id)
            throws DBException, InfoException {
        Issue i = new Issue(p);
        i.setId(id);
        IssueEntity.load(i);
        return i;
    }

    public void save() throws DBException, InfoException { save(false); }

    /**
     * For a stored issue (id not 0), the trail second from the end of trailArray is compared with
     * the last trail TrailEntity holds for this issue; the end element is the trail added in this
     * edit. A different id, state or other compared field, or no stored trail at all, raises
     * ConcurrentModificationException unless forceModification is true. A stored issue therefore
     * needs at least two trails here, while a new issue (id 0) skips both the check and the
     * trimming below.
     */
    public void save(boolean forceModification)
            throws DBException, InfoException {
        int issueId = getId();
        // Refreshes trailArray from trailList so the index arithmetic below sees the current
        // trails.
        if (issueId != 0) {getTrailArray();}
        boolean modified = false;
        if (!forceModification && issueId != 0) {
            String issueIdStr = Integer.toString(issueId);
            Trail expectedLast = (Trail)TrailEntity.getLastTrails(project.getId(),
                    issueIdStr).get(issueIdStr);
            if (expectedLast != null) {
                // Example: with trails [t1, t2, new], t2 is compared with the stored last trail.
                Trail incoming = this.trailArray[this.trailArray.length-2];
                modified = !isSameTrail(incoming, expectedLast);
            } else modified = true;}
        if (modified) throw new ConcurrentModificationException(
                MessageCode.get(decodeText("")));
        //drop the second-to-last trail when the last one is already stored
        if (issueId != 0) {
            // Example: trails [t1, t2, t3] where t3 already has id 8: t2 at index 1 is removed
            // from trailList and the array is marked for rebuild, while trailArray itself keeps
            // three entries until getTrailArray runs again.
            int lastPos = this.trailArray.length-1;
            if (trailArray[lastPos].getId() != 0) {
                this.trailList.remove(lastPos-1); this.trailArrayStale = true;
            }
        }
        // The notification follows the write, so an exception from IssueEntity.save ends the call
        // before any email goes out.
        IssueEntity.save(this);
        if (!emailDisabled) { new EmailNotification(this).send(); }
        }

    public void lock() throws DBException, InfoException {
        IssueEntity.lock(this);
    }

    public static void unlock(String projectId, String issueId)
            throws DBException, InfoException {
        IssueEntity.unlock(projectId, issueId);
    }

    public void copy(Person person, String toProjectId)
            throws DBException, InfoException {
        copy(person, toProjectId, false);
    }

    public void move(Person person, String toProjectId)
            throws DBException, InfoException {
        copy(person, toProjectId, true);
    }

    /**
     * Copies the issue into the target project as a new record. The project and id are switched,
     * and every trail keeps its old id in originalId and gets id 0. The last trail's text field is
     * prefixed with a note naming the source issue, the person and the current time.
     * IssueEntity.deepSave writes the copy and is given the source project id. With delete true,
     * the source issue's trails are then deleted and the move is logged.
     */
    public void copy(Person person, String toProjectId, boolean delete)
            throws DBException, InfoException {
        Project fromProject = project;
        int fromId = getId();
        getTrailArray();
        // Captured before anything is switched so that both catch blocks can put the last trail
        // back.
        Trail lastTrail = trailArray[trailArray.length-1];
        int lastId = lastTrail.getId();
        String lastText = lastTrail.get(decodeText(""));
        try {
            project = Project.getInstance(toProjectId);
            // Zeroed for the copy; the log line below reads getId again after deepSave has run.
            setId(0);
            for (int i=0; i<trailArray.length; i++) {
                Trail t = trailArray[i]; t.setOriginalId(t.getId()); t.setId(0);}
            // One of two decoded prefixes is chosen by delete. The source project name and issue
            // id, the person's display name, the formatted current date and two system property
            // values follow, then the old text. Example: source project Alpha, issue 12 gives the
            // prefix, then Alpha:12 ahead of the person.
            StringBuffer sb = new StringBuffer();
            if (delete) { sb.append(decodeText("")); }
            else {  sb.append(decodeText("")); }
            sb
                    .append(fromProject.getName()).append(':').append(fromId)
                    .append(decodeText(""))
                    .append(person.getDisplay()).append(decodeText(""))
                    .append(DateFormater.getDefault().format(new Date()))
                    .append(System.getProperty(decodeText("")))
                    .append(System.getProperty(decodeText("")))
                    .append(lastText);
            lastTrail.set(decodeText(""), sb.toString());
            IssueEntity.deepSave(this, fromProject.getId());
            // The source trails are deleted only after deepSave has returned without an exception.
            if (delete) {
                ArrayList issueIds = new ArrayList(1);
                issueIds.add(new Integer(fromId));
                TrailEntity.delete(fromProject.getId(), issueIds);
                Log.info(new StringBuffer(decodeText(""))
                        .append(person.getDisplay()).append(':').append(' ')
                        .append(fromProject.getId()).append(':').append(fromId)
                        .append(decodeText(""))
                        .append(toProjectId).append(':').append(getId())
                        .toString());
            } }
        catch (DBException e) {
            // Each failure restores the project, the issue id and the last trail's id and text
            // before rethrowing the same exception.
            project = fromProject;
            setId(fromId);
            lastTrail.setId(lastId);
            lastTrail.set(decodeText(""), lastText);
            throw e;}
        catch (InfoException e) {
            project = fromProject;
            setId(fromId);
            lastTrail.setId(lastId);
            lastTrail.set(decodeText(""), lastText);
            throw e;}
    }

    /**
     * Two trails count as the same when their ids are equal and both the state and one more
     * decoded field compare equal through StringUtil.equals, where two nulls match.
     */
    private boolean isSameTrail(Trail incoming, Trail expectedLast) {

        String in_st = incoming.get(Schema.STATE);
        String ex_st = expectedLast.get(Schema.STATE);
        String in_si = incoming.get(decodeText(""));
        String ex_si = expectedLast.get(decodeText(""));
        return( incoming.getId() == expectedLast.getId() &&
                StringUtil.equals(in_st, ex_st) &&
                StringUtil.equals(in_si, ex_si) );
    }

    public String getProjectId()                { return project.getId(); }
    public Project getProject()                 { return project; }
    public long getArrivedDate()                { return arrivedDate; }
    public long getLastModified()               { return lastModified; }
    /**
     * Computed lazily: when no close date is held and the newest trail is in the project's closed
     * state, that trail's date is cached here; once nonzero it is returned as is.
     */
    public long getClosedDate() {
        if (closedDate == 0) {
            Trail trail = getLastTrail();
            if (trail != null &&
                    project.getClosedState().equals(trail.get(Schema.STATE))) {
                closedDate = trail.getDate();
            }
        }
        return closedDate;
    }

    public void setArrivedDate(long date)       { arrivedDate = date; }
    public void setLastModified(long date)      { lastModified = date; }
    public void setClosedDate(long date)        { closedDate = date; }

    /**
     * Null when there are no trails; otherwise one decoded field of the newest trail.
     */
    public String getLastModifiedBy() {
        Trail lastTrail = getLastTrail();
        return (lastTrail == null) ? null : lastTrail.get(decodeText(""));
    }

    /**
     * The base value wins, and only when it is absent does the newest trail answer. Example: no
     * base priority and a last trail with priority High makes get return High. A null name returns
     * null.
     */
    public String get(String name) {
        String result = null;
        if (name != null) {
            result = (String) baseValues.get(name);
            if (result == null && trailList.size() > 0) {
                Trail trail = getLastTrail();
                result = trail.get(name);}}
        return result;
    }

    public String getBase(String name) { return (String) baseValues.get(name); }

    public String getBaseOrDefault(String name) {
        String ret = (String) baseValues.get(name);
        return (ret != null) ? ret : getDefault(name);
    }

    /**
     * URL fields are sanitized and then trimmed; a null value removes the entry instead of storing
     * null.
     */
    public void set(String name, String value) {
        if (value != null) {
            if (project.getField(name).isURLField()) {
                value = HtmlParser.sanitize(value);
            }
            baseValues.put(name, value.trim());
        } else { baseValues.remove(name); }
    }

    /**
     * Trims before sanitizing, unlike set. While changed is false, a value equal to the base value
     * (StringUtil.equals) leaves everything untouched; once any update differs, this one and all
     * later ones are written. Example: base 'a' and update with ' a ' trims to 'a', matches, and
     * changes nothing.
     */
    public void update(String key, String newValue) {
        if (newValue != null) {
            newValue = newValue.trim();
            if (project.getField(key).isURLField()) {
                newValue = HtmlParser.sanitize(newValue);
            }
        }
        if (!changed) changed = !StringUtil.equals(newValue, getBase(key));
        if (changed) {
            if (newValue != null) { baseValues.put(key, newValue); }
            else { baseValues.remove(key); }}
    }

    /**
     * Rebuilds from trailList only when marked stale; otherwise returns the cached array, or a new
     * empty one if none was ever built. The returned array is the shared field, not a copy.
     */
    public Trail[] getTrailArray() {
        if (trailArrayStale) {
            trailArray = (Trail[]) trailList.toArray(new Trail[0]);
            trailArrayStale = false;
        } else {
            if (trailArray == null) {
                trailArray = new Trail[0];
            }
        }
        return trailArray;
    }

    /**
     * Reads trailList directly, so the answer is current even while trailArray is stale.
     */
    public Trail getLastTrail() {
        return trailList.isEmpty() ? null :
               (Trail) trailList.get(trailList.size() - 1);
    }

    public List getTrailList() { return trailList; }

    /**
     * The given list is kept as the live list, and the array is rebuilt on the next access.
     */
    public void setTrailList(List v) {
        trailList = v; this.trailArrayStale = true;
    }

    public void addTrail(Trail t) {
        trailList.add(t); this.trailArrayStale = true;
    }

    /**
     * Goes through get, so a base state value overrides the newest trail's state.
     */
    public boolean isClosed() {
        return project.getClosedState().equals(get(Schema.STATE));
    }

    public String[] getCC() { return cc; }
    public void setCC(String[] list) { cc = list; }

    /**
     * Returns a pair: the allowed users not yet in cc, then the current cc entries with their
     * labels. When there are no allowed users or no cc entries it returns {all, null}, so callers
     * must expect a null second element and a possibly null first.
     */
    public Field[] getCCFields(Set groups, String issueId) {
        //get valid cc values
        Field all = project.getAccess().getAllUsers(groups, null, issueId, true);
        if (all == null || all.isEmpty() ||
                cc == null || cc.length == 0) {
            return (new Field[] {all, null});
        }
        //get unused values
        Field unused = null;
        // Both values and labels come from the allowed-user field, minus the cc entries.
        String[] aVals = ArrayUtil.remove(all.getValue(), cc);
        String[] aLbls = new String[aVals.length];
        for (int i=0; i<aVals.length; i++) {
            aLbls[i] = all.getText(aVals[i]);
        }
        unused = new Field(null, aVals, aLbls);
        //get used values
        Field used = null;
        String[] uVals = new String[cc.length];
        Persons persons = Persons.getInstance();
        // A cc entry outside the allowed list still gets a label, the Persons display name.
        for (int i=0; i<cc.length; i++) {
            String uLbl = all.getText(cc[i]);
            uVals[i] = (uLbl != null) ? uLbl : persons.getDisplay(cc[i]);
        }
        used = new Field(null, cc, uVals);
        return new Field[] {unused, used};
    }

    /**
     * Adjusts the base cc string around the original author, but only for stored issues whose
     * author has an email that is not an alias. If that author is the one entering this change,
     * the author's entry is taken out; otherwise it is added when missing. Example: cc 'a@x' and
     * author email 'b@y' entered by someone else gives the decoded prefix, then 'b@y;a@x'.
     */
    public String getCCWithOriginalAuthor(String enteredBy) {
        String ccString = getBase(decodeText("")), authorEntry;
        if (getId() == 0) return ccString;
        String originalAuthor = getOriginalAuthor();
        Project project = getProject();
        String originalAuthorEmail = project.getAccess().getEmail(originalAuthor);
        if (originalAuthorEmail != null &&
                !EmailAddress.isAlias(originalAuthorEmail)) {
            if (originalAuthorEmail.equals(enteredBy)) {
                authorEntry = new StringBuffer().append(decodeText("")).append(
                        originalAuthorEmail).toString();
                // After the entry is removed, a leftover leading ';' is dropped, and a lone ';'
                // becomes null.
                ccString = StringUtil.replace(ccString, authorEntry, "");
                if (ccString != null) {
                    int ccLen = ccString.length();
                    if (ccLen > 0 &&
                            ccString.charAt(0) == ';') {
                        if (ccLen == 1)
                            ccString = null;
                        else ccString = ccString.substring(1);
                    }
                }
            } else if (ccString == null) {
                ccString = new StringBuffer().append(decodeText(""))
                        .append(originalAuthorEmail).toString();
            } else {
                //check if the author is in cc already
                int index = ccString.toUpperCase().indexOf(
                        originalAuthorEmail.toUpperCase());
                // The test above is a case-insensitive substring search, so an address contained
                // inside a longer one also counts as present and nothing is added.
                if (index == -1) {
                    ccString = new StringBuffer(decodeText(""))
                            .append(originalAuthorEmail).append(';')
                            .append(ccString).toString();
                }
            }
        }
        return ccString;
    }

    /**
     * Prefers a base value; otherwise reads a decoded field of the first, oldest trail. Null when
     * neither exists.
     */
    public String getOriginalAuthor() {
        String creator = getBase(decodeText(""));
        if (creator != null) return creator;
        if (getTrailArray().length > 0) {
            Trail firstTrail = trailArray[0];
            creator = firstTrail.get(decodeText(""));
        }
        return creator;
    }

    /**
     * Only for an issue whose newest trail is in the project's new state. It is true when
     * initAssignee, given the two assignment-field values and a decoded field, yields the same
     * name as a decoded field of that trail.
     */
    public boolean isAutoAssigned() {
        Trail lastTrail = getLastTrail();
        String state = (lastTrail != null) ? lastTrail.get(Schema.STATE) : null;
        if (project.getNewState().equals(state)) {
            String assignTo =  initAssignee(project,
                    get(project.getAssignment().getFieldName()),
                    get(project.getAssignment().getField2Name()),
                    get(decodeText("")));
            return (assignTo != null && assignTo.equals(lastTrail.get(decodeText(""))));
        }
        return false;
    }

    /**
     * In the new state the result comes from initAssignee, with field values taken through
     * getNewValue from listFields when given, else from the issue; any exception there is
     * swallowed, leaving later values null. In other states the workflow's auto-assign target is
     * resolved: four decoded keywords, matched ignoring case, select the original author, a field
     * of the first trail, a previous assignee or an assignment-table lookup. A user field name is
     * replaced by its value, and any other name is returned unchanged.
     */
    public String defaultAssignee(String state, Map listFields) {
        if (project.getNewState().equals(state)) {
            String fieldName  = project.getAssignment().getFieldName();
            String field2Name = project.getAssignment().getField2Name();
            String field1Value = null;
            String field2Value = null;
            if (null == listFields) {
                if (null != fieldName) { field1Value = get(fieldName); }
                if (null != field2Name) { field2Value = get(field2Name); }}
            else {try {
                if (null != fieldName) {
                    field1Value = getNewValue(fieldName, listFields); }
                if (null != field2Name) {
                    field2Value = getNewValue(field2Name, listFields); }}
            catch (Exception ex) {}}
            return initAssignee(project, field1Value, field2Value,
                    get(decodeText("")));
        } else {
            String assignTo = project.getWorkflow().autoAssign(state);
            if (assignTo != null) {
                if (assignTo.equalsIgnoreCase(decodeText(""))) {
                    assignTo = getOriginalAuthor();
                }
                else if (assignTo.equalsIgnoreCase(decodeText(""))) {
                    assignTo = getTrailArray()[0].get(decodeText(""));
                }
                else if (assignTo.equalsIgnoreCase(decodeText(""))) {
                    // Starts from the newest trail that is not the edit in progress. With three or
                    // more trails, when the last has id 0 or repeats the previous id, it starts
                    // third from the end, else second from the end; with fewer than two it stays
                    // at 0. It then walks back past trails whose value equals the one just after
                    // the start. Example: four stored trails valued A, A, B, B: pos 2 gives B,
                    // trail 3 is B, so pos 1 gives A and the loop stops.
                    Trail[] trails = getTrailArray();
                    int pos = 0;
                    if (trails.length >= 2) {
                        Trail lastTrail = trails[trails.length - 1];
                        if (trails.length >= 3 &&
                            (lastTrail.getId() == 0 ||
                            lastTrail.getId() == trails[trails.length - 2].getId())) {
                            pos = trails.length - 3;
                        } else {
                            pos = trails.length - 2;
                        }
                    }
                    assignTo = trails[pos].get(decodeText(""));
                    if (pos > 0) {
                        String lastAssignTo = trails[pos + 1].get(decodeText(""));
                        while (--pos >= 0 && lastAssignTo != null &&
                               lastAssignTo.equals(assignTo)) {
                            assignTo = trails[pos].get(decodeText(""));
                        }
                    }
                }
                else if (assignTo.equalsIgnoreCase(decodeText(""))) {
                    // Uses the first assignment field when it is defined, else the second, and
                    // looks the issue's value for it up in the assignment table.
                    String field = project.getAssignment().getFieldName();
                    String fieldValue = get(field != null ? field : project.getAssignment().getField2Name());
                    assignTo = project.getAssignment().get(fieldValue);
                }
                else if (project.isUserField(assignTo)) {
                    assignTo = get(assignTo);
                }
            }
            return assignTo;
        }
    }

    /**
     * Resolves the workflow's auto-assign target for the new state. No target, any of three
     * decoded targets, or one more target when there is no signature falls back to the assignment
     * table keyed by the two field values. Another target returns the signature, another matched
     * ignoring case returns null, and any other target is the assignee name.
     */
    public static String initAssignee(Project project,
                                      String field1Value, String field2Value,
                                      String signature) {
        String assignTo = project.getWorkflow().autoAssign(project.getNewState());
        if (assignTo == null ||
                (signature == null && assignTo.equals(decodeText(""))) ||
                assignTo.equals(decodeText("")) ||
                assignTo.equals(decodeText("")) ||
                assignTo.equals(decodeText(""))) {
            assignTo = project.getAssignment().get(field1Value,
                                                   field2Value);
        } else if (assignTo.equals(decodeText(""))) {
            return signature;
        } else if (assignTo.equalsIgnoreCase(decodeText(""))) {
            return null;
        }
        return assignTo;
    }

    /**
     * Dispatches on the field name. Three names give local-time renderings of the modified,
     * arrived and closed dates, two names render as HTML, one is tag-escaped, and names with a
     * decoded prefix are base values shown in local time. Only then is the role check run. After
     * it come the last-modifier name, URL fields as links, text areas as HTML and all other fields
     * as tag-escaped display text.
     */
    public String getHtml(String aName, DateTime dtz,
                          Project project, Person signInUser) {
        String ret = null;
        if (decodeText("").equals(aName)) {
            ret = dtz.localTime(getLastModified());}
        else if (decodeText("").equals(aName)) {
            ret = dtz.localTime(getArrivedDate());}
        else if (decodeText("").equals(aName)) {
            ret = dtz.localTime(getClosedDate());}
        else if (decodeText("").equals(aName) || decodeText("").equals(aName)) {
            ret = HtmlParser.toHtml(get(aName));}
        else if (decodeText("").equals(aName)) {
            ret = HtmlParser.escapeTag(get(aName));}
        else if (aName != null && aName.startsWith(decodeText(""))) {
            ret = dtz.localTime(getBase(aName));}
        else if (!project.isFieldEnabled(aName,
                signInUser.getRoles(project))) {
            // Side effect: the following set(aName, null) removes the base value, so a later get
            // falls through to the newest trail's value.
            ret = "";
            set(aName, null);
        } else if (decodeText("").equals(aName)) {
            ret = HtmlParser.escapeTag(getLastModifiedBy());}
        else if (project.getField(aName).isURLField()) {
            ret = getLink(aName);
        } else if(project.getField(aName).isTextAreaField()) {
            ret = HtmlParser.toHtml(get(aName));
        } else {
            ret = HtmlParser.escapeTag(getDisplay(aName));}
        return ret;
    }

    /**
     * Plain-text counterpart of getHtml, without the role check or escaping; it never clears a
     * value.
     */
    public String getText(String aName, DateTime dtz, Project project) {
        String ret  = null;
        if (decodeText("").equals(aName)) {
            ret = dtz.localTime(getLastModified());}
        else if (decodeText("").equals(aName)) {
            ret = dtz.localTime(getArrivedDate());}
        else if (decodeText("").equals(aName)) {
            ret = dtz.localTime(getClosedDate());}
        else if (decodeText("").equals(aName)) {
            ret = getLastModifiedBy();}
        else if (aName != null && aName.startsWith(decodeText(""))) {
            ret = dtz.localTime(getBase(aName));
        } else {
            ret = getDisplay(aName);
        }
        return ret;
    }

    public Map getLinks(String name) {
        return (links != null) ? (Map) links.get(name) : null;
    }

    /**
     * Nothing happens for a null name or a null or empty map; entries for ids already present are
     * replaced by the given values.
     */
    public void addLinks(String name, Map map) {
        if (name == null || map == null || map.isEmpty()) return;
        Map linkMap = getOrCreateLinks(name);
        linkMap.putAll(map);
    }

    /**
     * The input is parsed into a set of numbers by QueryUtil.parseNumbers. Ids already linked keep
     * their resolved Issue, and new ids map to null until resolved. Links are added only for
     * object fields.
     */
    public void addLinks(String name, String linkInput) {
        if (name == null || linkInput == null) return;
        Set issueIds = QueryUtil.parseNumbers(linkInput);
        if (name == null || issueIds == null || issueIds.isEmpty()) return;
        Map linkMap = getOrCreateLinks(name);
        if (!project.getField(name).isObjectField()) return;
        for (Iterator i=issueIds.iterator(); i.hasNext();) {
            Object value = i.next();
            if (!linkMap.containsKey(value)) {
                //add new link
                linkMap.put(value, null);
            }
        }
    }

    /**
     * Returns quietly when no id was actually removed. The in-memory map changes first; the
     * database delete runs only for stored issues and only for object fields.
     */
    public void deleteLinks(String name, Set removeSet)
            throws DBException {
        Map map = getLinks(name);
        if (map == null || !map.keySet().removeAll(removeSet)) return;
        if (getId() == 0) return;  //no save of removed crosslinks
        Field f = project.getField(name);
        if (f.isObjectField()) {
            CrosslinkEntity.delete(getId(), getProjectId(), removeSet,
                    f.getObjectId());
        }
    }

    /**
     * Maps each object field name to its object id; null rather than an empty map when the project
     * has none.
     */
    public Map getObjectFields() {
        Map objectFields = null;
        String[] fields = project.getFields();
        for (int i=0; i<fields.length; i++) {
            String name = fields[i];
            Field f = project.getField(name);
            if (f.isObjectField()) {
                if (objectFields == null) {
                    objectFields = new HashMap();
                }
                objectFields.put(name, f.getObjectId());
            }
        }
        return objectFields;
    }

    /**
     * A single link shows the linked issue's display over Crosslink.COLS fields, or just its id
     * while unresolved. Several links show their ids joined by getCommaSeparatedLinks. Null when
     * there are none.
     */
    public String getObjectField(Set groups, String name) {
        Map issues = getLinks(name);
        if (issues == null || issues.isEmpty()) {
            return null;
        } else {
            String text = null;
            if (issues.size() == 1) {
                Issue link = (Issue) issues.values().iterator().next();
                if (link == null || link.getId() == 0) {
                    Integer Id = (Integer) issues.keySet().iterator().next();
                    if (Id != null) {
                        text = Id.toString();
                    }
                } else {
                    text = link.getDisplay(groups, Crosslink.COLS);
                }
            } else {
                Set IDs = issues.keySet();
                text = getCommaSeparatedLinks(IDs);
            }
            return text;
        }
    }

    /**
     * Searches trails from newest to oldest and returns the display of the first non-null value;
     * unsaved issues and issue-level fields give null.
     */
    public String getLastTrailValue(String fieldName) {
        if (getId() == 0 || project.isIssueField(fieldName)) return null;
        Trail[] trails = getTrailArray();
        for (int i=trails.length-1; i>=0; i--) {
            String value = trails[i].get(fieldName);
            if (value != null)  {
                return getDisplay(project, fieldName, value);
            }
        }
        return null;
    }

    /**
     * Covers at most max fields. Example: id 7, max 3, fields a, b, c with b empty gives '7: A, ,
     * C', since empty or disabled fields still get their comma.
     */
    public String getDisplay(Set groups, int max) {
        StringBuffer ret = new StringBuffer();
        String[] fields = project.getFields();
        int end = ((fields.length < max) ? fields.length : max);
        for (int i=0; i<end; i++) {
            String name = fields[i];
            if (i ==0) {ret.append(getId()).append(':').append(' ');}
            else { ret.append(',').append(' ');}
            if (get(name) != null &&
                project.isFieldEnabled(name, groups)) {
                ret.append(getDisplay(name));}
        }
        return ret.toString();
    }

    /**
     * Echoes the signature back only when it equals this issue's computed receipt; otherwise null.
     */
    public String getReceipt(String signature) {
        if (signature != null && signature.equals(getReceipt())) {
            return signature;
        }
        return null;
    }

    /**
     * Grants a receipt to an outside submitter only: the first trail must be stored, its submitter
     * must not be a registered person, and the invitee must be that submitter or appear in the
     * first trail's address list. The receipt is SecureNumber.encrypt of the first trail's date in
     * whole seconds plus its id. Example: date 5000 ms and id 3 give encrypt(8).
     */
    public String getReceiptWithEmail(String invitee) {
        String receipt = null;
        if (invitee != null && getId() != 0) {
            Trail[] trails = getTrailArray();
            if (trails != null && trails.length != 0
                && trails[0].getId() != 0) {
                String submitBy = trails[0].get(decodeText(""));
                Persons persons = Persons.getInstance();
                if (!persons.contains(submitBy)) {
                    boolean found = invitee.equals(submitBy);
                    if (!found) {
                        String addresses = trails[0].get(decodeText(""));
                        found = ArrayUtil.contains(StringUtil.makeArray(addresses), invitee);
                    }
                    if (found) {
                        receipt = SecureNumber.encrypt(
                            trails[0].getDate()/1000 + trails[0].getId());
                    }
                }
            }
        }
        return receipt;
    }

    /**
     * The same number as getReceiptWithEmail without the invitee checks; null for new issues or
     * when the first trail is not yet stored.
     */
    protected String getReceipt() {
        String receipt = null;
        if (getId() != 0) {
            Trail[] trails = getTrailArray();
            if (trails != null && trails.length != 0
                && trails[0].getId() != 0) {
                receipt = SecureNumber.encrypt(
                    trails[0].getDate()/1000 + trails[0].getId());
            }
        }
        return receipt;
    }

    public String getColor() {
        return ColorMap.getInstance().getColor(this);
    }
    public String getImportance() {
        return ColorMap.getInstance().getImage(this);
    }
    /**
     * False when the project defines no priority field or no urgent value; otherwise compares
     * through get, so a base value beats the newest trail.
     */
    public boolean isPriorityUrgent() {
        String priority = project.getPriorityField();
        String urgentValue = project.getPriorityUrgent();
        if (priority != null && urgentValue != null) {
            return (urgentValue.equals(get(priority)));
        } else {
            return false;
        }
    }
    /**
     * Issue-level priority fields go into the base values; any other priority field is written
     * into the newest trail, and nothing is written when there are no trails.
     */
    public void setPriorityUrgent() {
        String priority = project.getPriorityField();
        String urgentValue = project.getPriorityUrgent();
        if (priority != null && urgentValue != null) {
             if (project.isIssueField(priority)) {
                 set(priority, urgentValue);
             } else {
                 Trail lastTrail = getLastTrail();
                 if (lastTrail != null) {
                     lastTrail.set(priority, urgentValue);
                 }
             }
        }
    }
    /**
     * For each field that drives mandatory rules, FieldEdit lists the fields required by the
     * issue's current value. Each listed field with neither a value nor any link is collected.
     * Null when nothing is missing or the project has no field-edit driver.
     */
    public Set getNullMandatoryFields() {
        Set nullMandatoryFields = null;
        FieldEdit driver = project.getFieldEditNoCreate();
        if (driver == null) {
            return nullMandatoryFields;
        }
        for (Iterator i = driver.getDriveFieldsMandatory(); i != null &&
                 i.hasNext(); ) {
            String key = (String) i.next();
            List list = driver.getMandatory(key, get(key));
            if (list != null && !list.isEmpty()) {
                for (int j = 0; j < list.size(); j++) {
                    String enforcedField = (String) list.get(j);
                    if (get(enforcedField) == null &&
                        (getLinks(enforcedField) == null ||
                            getLinks(enforcedField).isEmpty())) {
                        if (nullMandatoryFields == null) {
                            nullMandatoryFields = new HashSet();
                        }
                        nullMandatoryFields.add(enforcedField);
                    }
                }
            }
        }
        return nullMandatoryFields;
    }

    /**
     * Joins the elements with ', ' in the set's iteration order; a null set gives null.
     */
    public static String getCommaSeparatedLinks(Set linkSet) {
        if (linkSet == null) { return null; }
        StringBuffer sb = null;
        for (Iterator i = linkSet.iterator(); i.hasNext(); ) {
            if (sb == null) { sb = new StringBuffer(); }
            else { sb.append(',').append(' '); }
            sb.append(i.next());
        }
        return sb.toString();
    }

    protected HashMap getCrosslinkMap() { return links; }

    /**
     * New per-field maps come from Crosslink.createSortedMap, so linked ids iterate in that map's
     * sorted order.
     */
    private Map getOrCreateLinks(String name) {
        if (links == null) { links = new HashMap(); }
        Map linkMap = (Map) links.get(name);
        if (linkMap == null) {
            linkMap = Crosslink.createSortedMap();
            links.put(name, linkMap);
        }
        return linkMap;
    }

    /**
     * Works out a field's value from the submitted data in listFields, falling back to stored
     * values and defaults. A field not enabled in the project gives null at once. Menu and
     * multi-select fields with parents are first narrowed to the choices their parents allow; each
     * parent value comes from the submission, else the issue, else its default. A field disabled
     * by another field's selection keeps its stored value only if it is issue-level, carry-over
     * audit, non-text or a user field; otherwise it becomes null.
     */
    public String getNewValue(String fieldName, Map listFields) throws DateFormatException{
        if (!project.isFieldEnabled(fieldName)) return null;
        Field field = project.getField(fieldName);
        boolean isColField = field.isMultiSelectField();
        boolean isComboField = field.isMenuField();

        //restrict menu and multi-select fields by their parent selections
        if (isComboField || isColField) {
            String parentName  = project.getFieldParent(fieldName);
            String parent2Name = project.getFieldParent2(fieldName);
            if (parentName != null || parent2Name != null) {
                String[] pValues = null, psValues = null;
                if (parentName != null) {
                    pValues = getValuesFromMap(parentName, listFields);
                    if (pValues == null) {
                        String value = get(parentName);
                        if (value != null) { pValues = new String[] {value};}
                    }
                    if (pValues == null) {
                        String defaultValue = getDefault(parentName);
                        if (defaultValue != null) { pValues = new String[] {defaultValue};}
                    }
                }
                if (parent2Name != null) {
                    psValues = getValuesFromMap(parent2Name, listFields);
                    if (psValues == null) {
                        String value = get(parent2Name);
                        if (value != null) { psValues = new String[] {value};}
                    }
                    if (psValues == null) {
                        String defaultValue = getDefault(parent2Name);
                        if (defaultValue != null) { psValues = new String[] {defaultValue};}
                    }
                }
                field = project.getField(fieldName, parentName, pValues,
                        parent2Name, psValues);
            }
        }
        boolean isDisabledField = isField(fieldName, listFields);

        if (isDisabledField) {
            //keep the stored value unless it is a plain text field
            if (project.isIssueField(fieldName) ||
                    project.isCarryOverAuditField(fieldName) ||
                    !field.isTextField() ||
                    field.isUserField()) {
                return get(fieldName);
            }
            return null;
        }

        // Several values are formatted and joined, a single blank value becomes null, and a single
        // value of a non-combo field is formatted. The result is sanitized, and an empty result
        // becomes null.
        String[] listVal  = getValuesFromMap(fieldName, listFields);
        String modifiedVal = null;
        if (listVal != null && listVal.length != 0) {
            if (listVal.length > 1) {
                modifiedVal = StringUtil.makeString(field.format(listVal)); //check multi value
            } else {
                modifiedVal = listVal[0];
                if (modifiedVal != null && modifiedVal.trim().length() == 0) {
                    modifiedVal = null;
                } else if (!field.isComboField()) {
                    modifiedVal = field.format(modifiedVal);  //check single value
                }
            }
            if (modifiedVal != null && modifiedVal.length() == 0) {
                modifiedVal = null;
            } else if (modifiedVal != null) {
                modifiedVal = HtmlParser.sanitize(modifiedVal);
            }
            return modifiedVal;
        }

        //no value submitted: fall back on the field's only choice, the stored value or the default
        String[] values = field.getValue();
        String currentVal = get(fieldName);
        if (values != null && values.length == 1) {
            return values[0];
        }
        // Example: a trail-level menu field with choices [High, Low] on a stored issue with no
        // stored value: no default is read, and the menu fallback below returns High.
        if (project.isIssueField(fieldName) ||
                project.isCarryOverAuditField(fieldName) ||
                !field.isTextField() ||
                field.isUserField()) {
            modifiedVal = currentVal;
        }
        if (modifiedVal == null &&
                (getId() == 0 || project.isIssueField(fieldName))) {
            modifiedVal = project.getField(fieldName).getRawDefault();
            if (modifiedVal != null && !field.isMenuField() &&
                    !isColField && !field.isComboField()) {
                modifiedVal = field.format(modifiedVal);
            }
        }
        // A value not among the allowed choices is discarded, including a stored or default value
        // outside a parent-narrowed list.
        if (modifiedVal != null && values != null && values.length != 0 &&
                !field.contains(modifiedVal)) {
            modifiedVal = null;
        }
        if (modifiedVal == null && values != null && values.length > 1 &&
                field.isMenuField()) {
            modifiedVal = values[0];
        }
        return modifiedVal;
    }

    /**
     * True when some driving field's submitted value disables nullField; the loop stops at the
     * first driver that does.
     */
    private boolean isField(String nullField, Map entryValues) {
        boolean allEnabled = true;
        FieldEdit driver = project.getFieldEdit();
        for (Iterator i = driver.getDriveFieldsForDisabled(); i != null &&
                 i.hasNext(); ) {
            String disabledByField = (String) i.next();
            String[] values = getValuesFromMap(disabledByField, entryValues);
            String value = (values != null && values.length != 0) ? values[0] : null;
            if (project.getField(disabledByField).isTextField()) {
                value = (value != null && value.length() != 0) ? "" : "";}
            allEnabled = driver.isFieldEnabledOnFieldSelection(nullField,
                    disabledByField, value);
            if (!allEnabled) {
                break;
            }
        }
        return !allEnabled;
    }

    /**
     * A String[] is returned as is, and a String is split through StringUtil.makeArray. Any other
     * type or a missing key gives null.
     */
    private String[] getValuesFromMap(String key, Map vec) {
        Object o = vec.get(key);
        if (o == null) return null;
        else if (o instanceof String[]) {
            return (String[]) o;
        } else if (o instanceof String) {
            return StringUtil.makeArray((String) o);
        }
        return null;
    }

    //XOR-decodes an obfuscated string literal
    private static String decodeText(String s) {
             // Each character is XORed with a key chosen by its position modulo 5, so applying the
             // method twice returns the input. Example: positions 3, 8 and 13 use offset + 6,
             // while remainder 4 keeps the initial 13.
             char[] chars = s.toCharArray();
             int len     = chars.length;
             int key     = 0,
                     offset  = 65;

             do {
                  char c    = chars[key];
                     int tmp   = 13;
                     switch(key % 5) {
                     case 0:
                         tmp = 118;
                         break;
                     case 1:
                         tmp = 107;
                         break;
                     case 2:
                         tmp = 61;
                         break;
                     case 3:
                         tmp = offset + 6;
                         break;
                     }
                     chars[key] = (char) ((int) c ^ tmp);

             } while(++key < len);
             return new String(chars);
    }
}
