/*
 * Holds the state of one user session: the login person, a message, a date-time and the session
 * itself. It also holds id-keyed maps of issues, locked issues, issue lists, forms, queries,
 * reports, refer URLs and last reports. Each map is created on its first set, so every get or
 * remove returns null until then, as well as for an unknown id. Only person is serialized; the
 * rest is transient and is null after the entry is restored. Equality and hash code depend only on
 * person.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.util.DateTime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SessionCacheEntry implements Serializable {

	/**
	 * The one field kept when the entry is serialized.
	 */
	private Person person;
	private transient String message;
	private transient HashMap issues;
	private transient HashMap lockedIssues;
	private transient HashMap issueLists;
	private transient HashMap issueForms;
	private transient HashMap queries;
	private transient HashMap reports;
	private transient DateTime dateTime;
	private transient HashMap referUrls;
	/**
	 * Reattached by SessionCache each time the entry is found in its map.
	 */
	private transient HttpSession session;
	private transient HashMap lastReports;

	/**
	 * Created through SessionCache.getOrCreate, which also registers it.
	 */
	protected SessionCacheEntry() { }

	protected HttpSession getSession() {
		return this.session;
	}
	
	protected Person getPerson() {
		return this.person;
	}

	protected DateTime getDateTime() {
		return this.dateTime;
	}

	protected String getMessage() {
		return this.message;
	}

	protected Issue getIssue(String id) {
		Issue issue = null;
		if (issues != null)
			issue = (Issue) issues.get(id);
		return issue;
	}

	/**
	 * Takes the issue out of the locked map and returns it, or null if it was not there.
	 */
	protected Issue removeIssueLocked(String id) {
		Issue issue = null;
		if (lockedIssues != null)
			issue = (Issue) lockedIssues.remove(id);
		return issue;
	}

	protected IssueList getIssueList(String id) {
		IssueList issueList = null;
		if (issueLists != null)
			issueList = (IssueList) issueLists.get(id);
		return issueList;
	}

	protected IssueForm getIssueForm(String id) {
		IssueForm issueForm = null;
		if (issueForms != null)
			issueForm = (IssueForm) issueForms.get(id);
		return issueForm;
	}
	
	/**
	 * Returns the removed form, so the caller can tell whether one existed.
	 */
	protected IssueForm removeIssueForm(String id) {
		IssueForm issueForm = null;
		if (issueForms != null)
			issueForm = (IssueForm) issueForms.remove(id);
		return issueForm;
	}

	protected Query getQuery(String id) {
		Query query = null;
		if (queries != null)
			query = (Query) queries.get(id);
		return query;
	}
	
	protected Query removeQuery(String id) {
		Query query = null;
		if (queries != null)
			query = (Query) queries.remove(id);
		return query;
	}
	
	protected Report getReport(String id) {
		Report report = null;
		if (reports != null)
			report = (Report) reports.get(id);
		return report;
	}
	
	protected String getReferUrl(String id) {
		String referUrl = null;
		if (referUrls != null)
			referUrl = (String) referUrls.get(id);
		return referUrl;
	}
	
	/**
	 * Returns the removed URL, or null when none was stored for the id.
	 */
	protected String removeReferUrl(String id) {
		String referUrl = null;
		if (referUrls != null)
			referUrl = (String) referUrls.remove(id);
		return referUrl;
	}

	protected Map getLastReport(String id) {
		Map lastReport = null;
		if (lastReports != null)
			lastReport = (Map) lastReports.get(id);
		return lastReport;
	}
	
	protected void setSession(HttpSession value) {
		this.session = value;
	}
	
	protected void setPerson(Person value) {
		this.person = value;
	}

	protected void setDateTime(DateTime value) {
		this.dateTime = value;
	}

	protected void setMessage(String value) {
		this.message = value;
	}

	/**
	 * Creates the map on first use; a second put with the same id replaces the earlier issue.
	 */
	protected void setIssue(String id, Issue issue) {
		if (this.issues == null)
			this.issues = new HashMap();
		this.issues.put(id, issue);
	}

	protected void setIssueLocked(String id, Issue issue) {
		if (this.lockedIssues == null)
			this.lockedIssues = new HashMap();
		this.lockedIssues.put(id, issue);
	}

	protected void setIssueList(String id, IssueList issueList) {
		if (this.issueLists == null)
			this.issueLists = new HashMap();
		this.issueLists.put(id, issueList);
	}

	protected void setIssueForm(String id, IssueForm value) {
		if (this.issueForms == null)
			this.issueForms = new HashMap();
		this.issueForms.put(id, value);
	}

	protected void setQuery(String id, Query query) {
		if (this.queries == null)
			this.queries = new HashMap();
		this.queries.put(id, query);
	}

	protected void setReport(String id, Report value) {
		if (this.reports == null)
			this.reports = new HashMap();
		this.reports.put(id, value);
	}

	protected void setReferUrl(String id, String url) {
		if (this.referUrls == null)
			this.referUrls = new HashMap();
		this.referUrls.put(id, url);
	}

	protected void setLastReport(String id, Map lastReport) {
		if (this.lastReports == null)
			this.lastReports = new HashMap();
		this.lastReports.put(id, lastReport);
	}

	/**
	 * Two entries with equal persons are equal even for different sessions, and two with null
	 * persons are equal too.
	 */
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		SessionCacheEntry entry = null;
		entry = (SessionCacheEntry) other;
		return (this.person == null) ? (entry.person == null) : this.person.equals(entry.person);
	}

	/**
	 * A null person hashes to 0, matching equals.
	 */
	public int hashCode() {
		return (this.person == null) ? 0 : this.person.hashCode();
	}
}
