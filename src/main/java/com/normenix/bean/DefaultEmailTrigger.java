/*
 * Keeps one default email trigger per project of a person. save creates that trigger only in
 * projects where the person has no triggers at all, and delete removes the trigger with the fixed
 * default name from every project in the list. Whether the feature is active is computed once,
 * from two system properties that must both be false. Errors are logged rather than thrown, so
 * callers cannot tell whether anything was written.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

/**
 * Creates and removes a default email trigger for each project of a person.
 */
public class DefaultEmailTrigger {

	/**
	 * Both properties default to false, so the feature stays on unless either one is set to true.
	 */
	private static final boolean enabled = !SystemProperties.getPropertyAsBoolean(decodeString(""), false) 
		&& !SystemProperties.getPropertyAsBoolean(decodeString(""), false);

	private static final String EMPTY = "";
	private Person person;
	
	public DefaultEmailTrigger(Person person) {
		this.person = person;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public void save() {
		try {
			DynamicField projects = person.getProjectList();
			if (projects == null)
				return;
			if (projects.isEmpty())
				return;
			String[] ids = projects.getValue();
			for (int i = 0; i < ids.length; i++) {
				String pid = ids[i];
				String[] triggerEmails = EmailTrigger.load(person, pid);
				// A project that already has any trigger is left untouched, so repeated calls
				// create no duplicates.
				if (triggerEmails == null || triggerEmails.length == 0) {
					EmailTrigger defaultEmailTrigger = new EmailTrigger(person, pid, decodeString(""));
					// The default trigger's only criterion is the person's own username as author.
					defaultEmailTrigger.setAuthor(new String[] {person.getUsername()});
					defaultEmailTrigger.save();
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}
	
	public void delete() {
		try {
			DynamicField projects = person.getProjectList();
			if (projects != null && !projects.isEmpty()) {
				String[] ids = projects.getValue();
				for (int i = 0; i < ids.length; i++) {
					String pid = ids[i];
					// Deletes by the fixed name without loading the trigger first.
					EmailTrigger.delete(person, pid, decodeString(""));
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	// each character is xor-ed with a five value key
	private static String decodeString(String str) {
		// Because XOR is its own inverse, applying this twice returns the original text; the key
		// position restarts every five characters.
		char[] chars = str.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 115;
					break;
				default:
					key = 83;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}while (i < chars.length);
		return new String(chars);
	}
}
