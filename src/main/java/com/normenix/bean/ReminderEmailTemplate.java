/*
 * Supplies reminder emails' template: a shared default loaded from a file, reloaded on demand once
 * marked expired, plus a public constructor that falls back to the same file when the subject or
 * body is missing or blank.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class ReminderEmailTemplate extends EmailTemplate {

	private static final EmailTemplate defaultInstance = new ReminderEmailTemplate();

	private ReminderEmailTemplate() {
		super(null,null,null);
		init();
	}

	protected void init() {
		String fn = decryptString("");
		String path = decryptString("");
		loadFromFile(fn,path);
	}

	public static EmailTemplate getDefault() {
		// Reload happens lazily here, after invalidate has marked the shared instance expired.
		if (defaultInstance.isExpired()) defaultInstance.reload();
		return defaultInstance;
	}

	public static void invalidate() {
		defaultInstance.setExpired();
	}


	public ReminderEmailTemplate(String from, String subject, String body) {
		super(from,subject,body);
		// The trimmed subject and body are only checked; the values passed to super stay
		// untrimmed.
		if (subject==null) { loadDefaultFromFile(); return; }
		subject = subject.trim();
		if (subject.length()==0) { loadDefaultFromFile(); return; }
		if (body==null) { loadDefaultFromFile(); return; }
		body = body.trim();
		if (body.length()==0) { loadDefaultFromFile(); return; }
	}

	private void loadDefaultFromFile() {
		String fn = decryptString("");
		String path = decryptString("");
		loadFromFile(fn,path);
	}

	// XORs every character with a five-value repeating key
	private static String decryptString(String str) {
		char[] ca = str.toCharArray();
		int x1 = ca.length;
		int c1 = 0;
		do {
			ca[c1] = (char)(ca[c1]^(c1%5==0?92:(c1%5==1?17:(c1%5==2?88:(c1%5==3?59:97)))));
			c1++;
		} while (c1<x1);
		return new String(ca);
	}

}
