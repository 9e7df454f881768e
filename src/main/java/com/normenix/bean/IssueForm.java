/*
 * Holds the editable state of one issue form: a map of field names to trimmed string values, cc
 * logins, an attachment, per-field crosslink maps and per-field flags that stop e-mail to the
 * responsible. Every constructor goes through the (project, issueId) one, which assigns a new form
 * id and the project's e-mail flags. The project constructor then adds field defaults, and the
 * issue constructor copies the issue in through set(Issue). Crosslinks are either shared with the
 * issue's own map or created in the form, and updateIssueLinks pushes form-created maps back into
 * an issue.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormater;
import com.normenix.util.Field;
import com.normenix.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class represents an issue form, whether a new one or a edit one.
 * If it is for create new issue, then the issue id will be 0, otherwise,
 * it is for edit a given issue.
 */
@SuppressWarnings("unchecked")
public class IssueForm implements Schema, Serializable {

	/**
	 * Generated once per form and compared in matches, so a stored form can be checked against the
	 * form id a caller sends back.
	 */
	private String formId;

	/**
	 * Zero marks a form for an issue not yet saved, and set(Issue) branches on the same test for
	 * the issue's id.
	 */
	private int issueId;

	private HashMap values;

	private transient Project project;

	private Attachment attachment;

	private int index = -1;

	private String[] cc;

	/**
	 * Map<String fieldName, Map>
	 */
	private HashMap links;

	/**
	 * True when the links map was created by this form or taken from an unsaved issue, and false
	 * while it is the saved issue's own crosslink map.
	 */
	private boolean linksInFormOnly = false;

	private String currentObjectField;

	private int lockCount;

	/** names of the fields whose responsible gets no e-mail */
	private HashSet noEmailToResponsible;

	/**
	 * Chains to the two-argument constructor first, so the form id and e-mail flags exist before
	 * the defaults are added.
	 */
	public IssueForm(Project project) {
		this(project, 0);

		// set field defaults
		Field field;
		String[] fields = project.getFields();
		for (int i = 0; i < fields.length; i++) {
			String id = fields[i];
			field = project.getField(id);
			// Because && binds tighter than ||, a field is skipped when it is a mandatory menu or
			// user field, which leaves the choice to the user, or when it has no raw default at
			// all.
			if (field.isMandatory() && (field.isMenuField() || field.isUserField()) || field.getRawDefault() == null) {
				continue;
			}
			values.put(id, field.getDefault());
		}
		// Runs after the loop, so the project's new state replaces any default that the loop
		// stored under STATE.
		initDefaults(project);
	}

	public IssueForm(Issue issue) {
		this(issue.getProject(), issue.getId());
		set(issue);
	}

	public IssueForm(Project project, int issueId) {
		formId = IdGenerator.getId();
		this.project = project;
		this.issueId = issueId;

		values = new HashMap();

		// set trims the single space, so each flag is stored as a present but blank entry.
		if (project.isNoEmailByDefault()) {
			set(decodeString(""), " ");
		}
		if (Boolean.TRUE.equals(project.getEnableDefaultNotSendCCMail())) {
			set(decodeString(""), " ");
		}
	}

	/**
	 * All three must agree, and the project id is read from the form's current project.
	 */
	public boolean matches(String formId, String projectId, int issueId) {
		return this.formId.equals(formId) && this.issueId == issueId && getProjectId().equals(projectId);
	}

	public String getId() {
		return formId;
	}

	public int getIssueId() {
		return issueId;
	}

	public String getProjectId() {
		return project.getId();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String get(String fieldName) {
		return fieldName == null ? null : (String)values.get(fieldName);
	}

	/**
	 * A null value removes the key, so get returns null for it afterwards rather than an empty
	 * value.
	 */
	public void set(String fieldName, String value) {
		if (value != null) {
			values.put(fieldName, value.trim());
		} else {
			values.remove(fieldName);
		}
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public String[] getCC() {
		return cc;
	}

	public void setCC(String[] cc) {
		this.cc = cc;
	}

	/**
	 * @param loginSet
	 * @return <code>[available, selected]</code>
	 */
	public Field[] getCCFields(Set loginSet) {
		return getCCFields(loginSet, null);
	}

	/**
	 * Lists the users from the project's access with the except login left out. If there are no
	 * users or no cc is selected, that list comes back unchanged with a null selection. Otherwise
	 * the cc logins are removed from the available list and both lists get their display texts.
	 * For example, users a, b, c with cc [b] give available [a, c] and selected [b].
	 */
	public Field[] getCCFields(Set loginSet, String except) {
		Field available = project.getAccess().getAllUsers(loginSet, null, except, true);

		if (available == null || available.isEmpty() || cc == null || cc.length == 0) {
			return new Field[] {available, null};
		}

		String[] availables = ArrayUtil.remove(available.getValue(), cc);
		String[] availableTexts = new String[availables.length];
		for (int i = 0; i < availables.length; i++) {
			availableTexts[i] = available.getText(availables[i]);
		}

		String[] selectTexts = new String[cc.length];
		Persons persons = Persons.getInstance();
		for (int i = 0; i < cc.length; i++) {
			selectTexts[i] = available.getText(cc[i]);
			// A cc login missing from the available list, such as the except login, gets its text
			// from Persons instead.
			if (selectTexts[i] == null) {
				selectTexts[i] = persons.getDisplay(cc[i]);
			}
		}
		available = new Field(null, availables, availableTexts);
		return new Field[] {available, new Field(null, cc, selectTexts)};
	}

	/**
	 * Fills the form with the values of the given issue.
	 * @param issue must not be <code>null</code>
	 */
	public void set(final Issue issue) {
		// the form holds nothing yet but the default e-mail flags
		boolean firstTime = values.isEmpty()
				|| (values.size() == 1 && (values.containsKey(decodeString("")) || values.containsKey(decodeString(""))))
				|| (values.size() == 2 && values.containsKey(decodeString("")) && values.containsKey(decodeString("")));
		// firstTime has to be computed before this put, because every put from here on makes the
		// map larger.
		values.put(decodeString(""), issue.get(decodeString("")));
		String value = null;
		// Copies the edit value of each of the 61 names given by FieldID.getName. Null values are
		// skipped, so any earlier entry for that name is kept.
		for (int i = 0; i < 61; i++) {
			final String fieldNo = FieldID.getName(i);
			value = issue.getEdit(fieldNo);
			if (value != null) {
				values.put(fieldNo, value);
			}
		}

		setIssueLinkMap(issue);

		// Copied even when the issue's value is null, so the form's entry then holds null.
		for (int i = 0; i < TRAIL_FIELDS.length; i++) {
			values.put(TRAIL_FIELDS[i], issue.get(TRAIL_FIELDS[i]));
		}

		// For an unsaved issue (id 0), the value is not copied and the project defaults, including
		// the new state, are applied again.
		if (issue.getId() != 0) {
			values.put(decodeString(""), issue.get(decodeString("")));
		} else {
			initDefaults(project);
		}

		if (!firstTime && issue.getId() != 0) {
			values.put(decodeString(""), issue.get(decodeString("")));
		} else if (issue.getId() == 0) {
			// join the texts of all trails into one
			Trail[] trails = issue.getTrailArray();
			// Each trail after the first is set off by a blank line, a fixed header line and
			// "Fullname(login), date: " in front of its text. Two trails give "text1", a blank
			// line, the header, then "Name(jd), <date>: text2".
			if (trails != null && trails.length > 0) {
				StringBuffer buffer = new StringBuffer();
				Access access = project.getAccess();
				String login;
				Trail trail;
				for (int i = 0; i < trails.length; i++) {
					trail = trails[i];
					if (i > 0) {
						buffer.append('\n').append('\n');
						buffer.append(decodeString("")).append('\n');
						login = trail.get(decodeString(""));
						buffer.append(access.getFullname(login)).append('(').append(login).append(')').append(',').append(' ');
						buffer.append(DateFormater.formatEdit(new Date(trail.getDate()))).append(':').append(' ');
					}
					buffer.append(trail.get(decodeString("")));
				}
				values.put(decodeString(""), buffer.toString());
			}

			if (links != null) {
				// Links taken from an unsaved issue exist only in this form.
				linksInFormOnly = true;
			}
		}

		// for a copied issue, multi-select and plain text fields are left out unless carried over
		for (int i = 1; i <= 60; i++) {
			String fieldName = decodeString("") + i;
			// The skip applies only when filling a form that already held values from an unsaved
			// issue and the field is not marked as carried over. Multi-select fields and text
			// fields that are not user fields keep the form's current value.
			if (!Trail.isFieldCarryOver(i) && !firstTime && issue.getId() == 0) {
				Field f = project.getField(fieldName);
				if (f.isMultiSelectField()) {
					continue;
				}
				if (f.isTextField() && !f.isUserField()) {
					continue;
				}
			}
			value = issue.getEdit(fieldName);
			if (value != null) {
				values.put(fieldName, value);
			}
		}

		values.put(decodeString(""), issue.getBase(decodeString("")));
		values.put(decodeString(""), issue.getBase(decodeString("")));

		values.put(decodeString(""), issue.getOriginalAuthor());

		// Replaces the form's cc with the issue's cc array as returned.
		setCC(issue.getCC());
	}

	private void initDefaults(Project project) {
		// A field that the project does not mark as mandatory gets a preset value.
		if (!project.isFieldMandatory(decodeString(""))) {
			values.put(decodeString(""), decodeString(""));
		}

		// set default state
		values.put(STATE, project.getNewState());
	}

	/**
	 * The Link (crosslink) field that is being editing
	 */
	public String getCurrentObjectField() {
		return currentObjectField;
	}

	public void setCurrentObjectField(String fieldName) {
		currentObjectField = fieldName;
	}

	/**
	 * Returns null when the form has no links map or the field has no entry.
	 */
	public Map getLinks(String fieldName) {
		return links != null ? (Map)links.get(fieldName) : null;
	}

	/**
	 * @param fieldName Cross link's field name.
	 * @param keys keys of the crosslinks
	 */
	public void addLinks(String fieldName, Set keys) {
		if (fieldName == null || keys == null || keys.isEmpty()) {
			return;
		}

		// Runs before the object-field check, so the field's map exists afterwards even when the
		// method then returns without adding keys.
		Map links = linkMapFor(fieldName);

		Field field = project.getField(fieldName);
		if (!field.isObjectField()) {
			return;
		}

		String objectId = field.getObjectId();
		Object key;
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();
			// Keys already present keep their Issue, and new keys get a placeholder Issue for the
			// field's object id.
			if (!links.containsKey(key)) {
				links.put(key, new Issue(objectId));
			}
		}
	}

	/**
	 * Replaces any entry under the key. A null issue becomes a placeholder, unless the field is
	 * not an object field, in which case nothing is stored.
	 */
	public void addLink(String fieldName, Integer key, Issue issue) {
		if (fieldName == null || key == null) {
			return;
		}

		Map links = linkMapFor(fieldName);

		if (issue == null) {
			Field field = project.getField(fieldName);
			if (!field.isObjectField()) {
				return;
			}

			String objectId = field.getObjectId();
			issue = new Issue(objectId);
		}

		links.put(key, issue);
	}

	public void deleteLinks(String fieldName, Set keys) {
		Map links = getLinks(fieldName);
		if (links != null) {
			// Removing from the key set also removes the matching entries from the field's map.
			links.keySet().removeAll(keys);
		}
	}

	public void updateIssueLinks(Issue issue) {
		String name;
		// The reference comparison skips the copy when the form shares the issue's own map, which
		// would only give the issue back its own entries.
		if (links != null && links != issue.getCrosslinkMap()) {
			for (Iterator it = links.keySet().iterator(); it.hasNext();) {
				name = (String)it.next();
				issue.addLinks(name, getLinks(name));
			}
		}
	}

	public void setIssueLinkMap(Issue issue) {
		// Takes the issue's map only when the form has none yet, so links added in the form are
		// kept.
		if (links == null) {
			links = issue.getCrosslinkMap();
		}
	}

	public boolean isLinksInFormOnly() {
		return linksInFormOnly;
	}

	public int getLockCount() {
		return lockCount;
	}

	public void setLockCount(int count) {
		lockCount = count;
	}

	public boolean getNoEmailToResponsible(String nameField) {
		return noEmailToResponsible != null ? noEmailToResponsible.contains(nameField) : false;
	}

	/**
	 * The set is created on the first true flag, and clearing a flag when no set exists does
	 * nothing.
	 */
	public void setNoEmailToResponsible(String nameField, boolean noEmail) {
		if (noEmail) {
			if (noEmailToResponsible == null) {
				noEmailToResponsible = new HashSet();
			}
			noEmailToResponsible.add(nameField);
		} else if (noEmailToResponsible != null) {
			noEmailToResponsible.remove(nameField);
		}
	}

	private Map linkMapFor(String fieldName) {
		// A links map that this method creates belongs to the form alone, so linksInFormOnly is
		// set with it.
		if (links == null) {
			links = new HashMap();
			linksInFormOnly = true;
		}
		Map fieldLinks = (Map)links.get(fieldName);
		if (fieldLinks == null) {
			fieldLinks = Crosslink.createSortedMap();
			links.put(fieldName, fieldLinks);
		}
		return fieldLinks;
	}

	public static final String AUTO_ASSIGNMENT = "";

	/**
	 * Combines each character by XOR with one of five keys, chosen by the character's index modulo
	 * 5, and returns the results as a new string.
	 */
	private static String decodeString(String xmlString) {
		char[] buffer = xmlString.toCharArray();
		char ch;
		int len = buffer.length, i = 0;
		boolean judgeEndReg = len > 1;
		loop : do {
			if (judgeEndReg) {
				if (i >= len) {
					break loop;
				}
			}

			ch = buffer[i];
			switch (i % 5) {
			case 0:
				ch ^= 102;
				break;
			case 1:
				ch ^= 26;
				break;
			case 2:
				ch ^= 41;
				break;
			case 3:
				ch ^= 71;
				break;
			default:
				ch ^= 16;
			}
			buffer[i++] = ch;
			judgeEndReg = true;
		} while (true);

		return new String(buffer);
	}
}
