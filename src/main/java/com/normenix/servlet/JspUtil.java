/*
 * Static helpers for servlets and JSP pages. They read request parameters, headers and cookies.
 * When an issue id, view or create permission, or issue load check fails, they write localized
 * error markup to the page's Writer. They also build HTML and JavaScript fragments: issue tables,
 * field labels, option lists, client-side submit checks and the scripts that disable fields or
 * make them mandatory as other field values change. Field checks combine the Project's own rules
 * with AdditionalPermission, and the script builders call those combined checks. A static
 * initializer computes the charset, frame-bust and other snippets once, and getters hand them out;
 * text constants pass through xorText before use.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldEdit;
import com.normenix.bean.File;
import com.normenix.bean.Filter;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Project.Edition;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormater;
import com.normenix.util.Env;
import com.normenix.util.Field;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class JspUtil {

	protected static final String emptyTextA = "";
	protected static final String emptyTextB = "";
	private static final String emptyTextC = "";
	private static final String emptyTextD = "";
	private static final String emptyTextE = "";
	private static final String emptyTextF = "";
	private static final String emptyTextG = "";
	private static final String emptyTextH = "";
	private static final String emptyTextI = "";
	private static final String emptyTextJ = "";
	private static final String emptyTextK = "";
	
	/**
	 * Upper bound on field columns per row in getObjectFieldContent, read from a system property
	 * with 5 as the default; the table uses fewer columns when the project has fewer fields.
	 */
	private static final int maxDisplayFields = SystemProperties.getPropertyAsInteger(xorText(""), 5);
	/**
	 * Number of issues that getObjectFieldContent renders as full rows; issues after that are
	 * shown only as links. Read from a system property with 5 as the default.
	 */
	private static final int maxDisplayIssues = SystemProperties.getPropertyAsInteger(xorText(""), 5);
	
	/**
	 * Charset used for request decoding, the content type, form accept-charset and file link
	 * encoding; when it is null, the static initializer and setCharsetAndCacheControl skip every
	 * charset-specific step.
	 */
	private static final String charset = Env.getCharset();
	
	/**
	 * These four snippets are assigned only in the static initializer and are then only read
	 * through their getters, so each value is computed once per class load.
	 */
	private static String formAcceptCharset;
	private static String javascriptEscape;
	private static String javascriptFrameBust;
	private static String javascriptJvm;
	
	/**
	 * Index order matters: getQueryRawDate uses [0] for days, [1] for hours, [2] for weeks and [3]
	 * for minutes. getQueryAgeUnit returns this same array, not a copy.
	 */
	private static final String[] queryAgeUnits = {xorText(""), xorText(""), xorText(""), xorText("")};
	private static final String[] reportTimeUnits = {xorText(""), xorText(""), xorText(""), xorText("")};
	private static final String[] queryDateOptions = {xorText(""), "", ""};
	private static final String[] queryAgeOptions = {xorText(""), ""};
	/**
	 * getReminderCdtOp selects [1] for true and [0] for false, so the order here is the order of
	 * the boolean mapping.
	 */
	private static final String[] reminderCdtOptions = {"", ""};
	private static final String[] querySortOrderOptions = {"", "", ""};
	private static final String emptyTextY = "";
	private static final String emptyTextZ = "";
	
	static {
		// Without a configured charset, the form attribute is left out and a charset-free escape
		// function name is used. Otherwise the charset name is placed in double quotes inside the
		// attribute.
		if (charset == null) {
			formAcceptCharset = "";
			javascriptEscape = xorText("");
		}
		else {
			formAcceptCharset = new StringBuffer(xorText(""))
				.append('"').append(charset).append('"').toString();
			javascriptEscape = xorText("");
		}
		
		// The frame-ancestors property picks one of three frame-bust scripts. A value matching one
		// keyword (ignoring case) gives no script at all. A value longer than 16 characters is
		// embedded in a custom script. Any other value, or no value, falls through to the default
		// script below.
		String frameAncestors = SystemProperties.getProperty(xorText(""));
		if (frameAncestors != null && frameAncestors.trim().length() > 0) {
			if (frameAncestors.equalsIgnoreCase(xorText(""))) {
				javascriptFrameBust = "";
			}
			else if (frameAncestors.length() > 16) {
				javascriptFrameBust = new StringBuffer().append(xorText(""))
					.append(xorText(""))
					.append(xorText("")).append(xorText(""))
					.append(xorText(""))
					.append(xorText("")).append(frameAncestors)
					.append(xorText(""))
					.append(xorText(""))
					.append(xorText(""))
					.append(xorText(""))
					.append(xorText("")).append(xorText(""))
					.append(xorText(""))
					.append(xorText(""))
					.append(xorText(""))
					.append(xorText("")).append(xorText("")).toString();
			}
		}
		// Still null here means the property was unset, blank, or a short value that matched
		// neither case above, so the default script applies.
		if (javascriptFrameBust == null) {
			javascriptFrameBust = new StringBuffer().append(xorText(""))
				.append(xorText("")).append(xorText(""))
				.append(xorText(""))
				.append(xorText(""))
				.append(xorText("")).append(xorText("")).toString();
		}
		
		javascriptJvm = new StringBuffer().append(xorText("")).append(xorText(""))
			.append(xorText(""))
			.append(xorText(""))
			.append(xorText("")).append(xorText("")).append(xorText("")).toString();
	}
	
	/**
	 * Returns value when the parameter is missing, blank after trimming, or not an int. For
	 * example, " 42 " gives 42, while "4x" or an out-of-range number gives value.
	 */
	public static int getParameterAsInteger(HttpServletRequest req, String key, int value)
	{
		String paramOfReq = req.getParameter(key);
		if (paramOfReq != null) {
			paramOfReq = paramOfReq.trim();
			if (paramOfReq.length() > 0) {
				try {
					return Integer.parseInt(paramOfReq);
				} catch (NumberFormatException e) {
					return value;
				}
			}
		}
		return value;						
	}


	/**
	 * Shorthand for the variant that wraps errors in a formatted message block.
	 */
	public static int getIssueEntryId(HttpServletRequest req, Writer out) throws IOException
	{
		return getIssueEntryId(req, out, false);
	}
	
	/**
	 * Returns 0 as the "no valid entry" result after writing an error to out; callers must treat 0
	 * as failure. onError false wraps the message in ServletUtil.formatMessage between two fixed
	 * writes. onError true writes a short prefix followed by the message.
	 */
	public static int getIssueEntryId(HttpServletRequest req, Writer out, boolean onError) throws IOException
	{
		String param = req.getParameter(xorText(""));
		int entry = 0;
		try {
			// StringUtil.toInt throws NumberFormatException for text that is not an int; that case
			// is handled below instead of being propagated.
			entry = StringUtil.toInt(param);
		}
		catch (NumberFormatException e) {
			// The message embeds the raw parameter, so on this path it is tag-escaped before it is
			// written inside the page.
			String error = StringUtil.replace(MessageCode.get(xorText(""),
					SessionUtil.getLanguage(req.getSession())), param);
			if (!onError) {
				out.write(xorText(""));
				out.write(ServletUtil.formatMessage(error, xorText("")));
				out.write(xorText(""));
			}
			else {
				out.write(xorText(""));
				out.write(HtmlParser.escapeTag(error));
			}
			return 0;
		}
		// A parsed value of zero or below is rejected with a second message code, so only positive
		// ids reach callers.
		if (entry > 0)
			return entry;
		else {
			String error = StringUtil.replace(MessageCode.get(xorText(""),
					SessionUtil.getLanguage(req.getSession())), param);
			if (!onError) {
				out.write(xorText(""));
				out.write(ServletUtil.formatMessage(error, xorText("")));
				out.write(xorText(""));
			}
			else {
				out.write(xorText(""));
				out.write(error);
			}
			return 0;
		}
	}	
	
	public static boolean isViewIssueAllowed(HttpSession session, Person person, int id, Writer out)
		throws IOException
	{
		return isViewIssueAllowed(session, person, id, out, false);
	}
	
	/**
	 * Person.viewAllowed decides; a refusal writes a localized message with the id substituted in
	 * and returns false, so the caller should stop rendering the issue.
	 */
	public static boolean isViewIssueAllowed(HttpSession session, Person person, int id, Writer out, boolean onError)
		throws IOException
	{
		if (person.viewAllowed(id))
			return true;

		String error = StringUtil.replace(MessageCode.get(xorText(""),
				SessionUtil.getLanguage(session)), Integer.toString(id));
		if (!onError) {
			out.write(xorText(""));
			out.write(ServletUtil.formatMessage(error, xorText("")));
			out.write(xorText(""));
		}
		else {
			out.write(xorText(""));
			out.write(error);
		}
		return false;
	}
	
	public static boolean isCreateIssueAllowed(HttpSession session, Person person, Writer out)
		throws IOException
	{
		// Only the person's permission decides. On refusal, a formatted, localized error is always
		// written, because this method has no onError variant.
		if (person.isAllowed(xorText("")))
			return true;

		out.write(xorText(""));
		out.write(ServletUtil.formatMessage(
				MessageCode.get(xorText(""),
						SessionUtil.getLanguage(session)), xorText("")));
		out.write(xorText(""));
		return false;
	}
	
	public static Issue loadIssue(HttpSession session, Project project, int issue, Writer out)
		throws IOException
	{
		return loadIssue(session, project, issue, out, false);
	}
	
	/**
	 * Returns null when the load throws, after logging and writing an error to out. Callers must
	 * check for null before using the issue.
	 */
	public static Issue loadIssue(HttpSession session, Project project, int issue, Writer out, boolean onError)
		throws IOException
	{
		Issue iss = null;
		try {
			iss = Issue.load(project, issue);
		}
		catch (Exception e) {
			// InfoException is logged as plain info, without a stack trace; any other exception is
			// logged as an error.
			if (e instanceof InfoException)
				Log.info(e.getMessage());
			else
				Log.error(e);
			String error = e.getMessage();
			// An exception without a message falls back to a localized generic message, so the
			// page never gets a null error text.
			if (error == null)
				error = MessageCode.get(xorText(""), SessionUtil.getLanguage(session));
			if (!onError) {
				out.write(xorText(""));
				out.write(ServletUtil.formatMessage(error, xorText("")));
				out.write(xorText(""));
			}
			else {
				out.write(xorText(""));
				out.write(error);
			}
		}
		return iss;
	}
	
	/**
	 * Builds the project key=value pair and appends fq after a separator only when fq is
	 * non-empty; a null or empty fq gives just the project pair.
	 */
	public static String getHeaderQueryString(String project, String fq)
	{
		StringBuffer res = new StringBuffer().append(xorText(""))
			.append('=').append(project);
		if (fq != null && fq.length() > 0)
			res.append(xorText("")).append(fq);
		return res.toString();
	}
	
	public static String getRequestorFormString(String project)
	{
		// A null or empty project yields no markup at all. Otherwise the id is placed inside a
		// quoted attribute that the returned text closes with ">".
		if (project != null && project.length() > 0) {
			return new StringBuffer(xorText("")).append(project).append('"')
				.append('>').toString();
		}
		else {
			return "";
		}
	}
	
	/**
	 * @param projMap issues of the project keyed by issue id; an issue with id 0
	 * is loaded before it is displayed
	 */
	public static String getObjectFieldContent(Label label, Set enabledFields,
					String project, Map projMap)
	{
		// Two results mean different things: null means no usable project (no id, or a project
		// that is not persisted), while an empty string means the project exists but has no issues
		// to show.
		if (project == null)
			return null;
		
		final Project proj = Project.getInstance(project);
		if (!proj.isPersisted())
			return null; //there is no project defined
		if (projMap == null || projMap.isEmpty())
			return "";
		
		final int maxIssues = maxDisplayIssues;
			
		String[] fields = proj.getFields(); 
		// The column count is min(maxDisplayFields, fields.length). With 8 fields and the default
		// 5, columns 0-4 are used; with 3 fields, all 3 are used.
		int AttributecolNum = maxDisplayFields; //maxDisplayFields per line
		if (fields.length < AttributecolNum)
			AttributecolNum= fields.length;
		StringBuffer res = new StringBuffer();
		// Header row: an id column labelled by a project label, then one label per displayed
		// field.
		res.append(xorText(""));
		res.append(xorText(""));
		res.append(xorText("")).append(label.get(xorText(""), project)).append(xorText(""));
		for (int f = 0; f < AttributecolNum; f++) {
			res.append(xorText("")).append(label.get(fields[f], project)).append(xorText(""));
		}
		res.append(xorText(""));
		
		int i = 0; //index of issue
		// Row order follows the iteration order of projMap's key set, so it depends on the Map
		// implementation the caller passes in.
		Set keys = projMap.keySet(); //Integer
	
		Iterator iter = keys.iterator();
	
		while (iter.hasNext()) {
			Integer id = (Integer) iter.next();
			if (i < maxIssues) {
				Issue iss = (Issue) projMap.get(id);
				// An entry whose id is still 0 has not been loaded. It is filled in place from its
				// map key, and a failure is only logged as a warning, so the row is still rendered
				// with whatever the issue holds.
				if (iss != null && iss.getId() == 0) { //iss is not loaded yet
					try {
						iss.load(id.intValue());
					}
					catch (Exception ex) {
						Log.warn(ex.getMessage());
					}						
				}	
				// A null entry is skipped before i++ runs, so null entries do not count toward
				// maxIssues.
				if (iss == null)
					continue;
				res.append(xorText(""));
				// The first cell links the issue id to its page, using the project and id as query
				// parameters.
				res.append(xorText("")).append(xorText("")).append(project).append('&')
						.append(xorText("")).append('=').append(id).append('"').append('>').append(id)
						.append(xorText("")).append(xorText(""));
				for (int j = 0; j < AttributecolNum; j++) {
					String fn = fields[j];
					Field fieldObject = proj.getField(fn);
					res.append(xorText(""));
					// Each cell depends on the field. Fields not enabled for enabledFields get a
					// fixed placeholder. URL fields use the issue's link markup, textarea fields
					// are converted from raw text to HTML, and all other fields show the
					// tag-escaped display value.
					if (!proj.isFieldEnabled(fn, enabledFields))
						res.append(xorText(""));
					else if (fieldObject.isURLField())
						res.append(iss.getLink(fn));
					else if (fieldObject.isTextAreaField()) { //textarea
						res.append(HtmlParser.toHtml(iss.get(fn)));
					}
					else
						res.append(HtmlParser.escapeTag(iss.getDisplay(fn)));
					res.append(xorText(""));
				}
				res.append(xorText(""));
			} else {
				// With maxIssues 5 and 7 issues, indexes 0-4 become full rows. Index 5 opens one
				// cell spanning AttributecolNum + 1 columns, and indexes 5 and 6 are written into
				// it as links, each followed by a space.
				if (i == maxIssues) { //i.e. this is the (maxIssues + 1) issue
					res.append(xorText("")).append(xorText("")).append(AttributecolNum + 1).append('>');
				}
				//other issues without detail information
				res.append(xorText("")).append(project).append('&').append(xorText(""))
					.append('=').append(id).append('"').append('>').append(id).append(xorText(""))
					.append(' ');
			}
			i++;
		}
		// A trailing space shows the overflow cell opened above is still open, so it is closed
		// before the table ends.
		if ((res.charAt(res.length()-1) == ' ')) //ends with an issue link, not with fields
			res.append(xorText(""));
		res.append(xorText(""));
		return res.toString();
	}	

	public static boolean isUserStatusEnabled()
	{
		return Edition.userstatus();
	}	
	
	public static String getApplet(ServletContext context)
	{
		// Returns whatever object is stored under this context attribute, cast to String; it is
		// null when nothing is stored.
		return (String) context.getAttribute(xorText(""));
	}
	
	public static Object getCrons(ServletContext context)
	{
		return context.getAttribute(xorText(""));
	}
		
	public static boolean isLdapEnabled()
	{
		return Ldap.isEnabled();
	}
	
	public static boolean needReloadPage(HttpServletRequest req)
	{
		String header = req.getHeader(xorText(""));
		// True only when the header is present and equals one of two fixed values; a missing
		// header means no reload.
		return header != null && (header.equals(xorText("")) || header.equals(xorText("")));
	}
	
	public static String getFormAcceptCharset()
	{
		return formAcceptCharset;
	}
	public static String getJavascriptEscape()
	{
		return javascriptEscape;
	}
	
    /**
     * Built on every call from the given Label, the current date pattern and separator, and the
     * decimal separator, so the constants follow the caller's language and formats.
     */
    public static String getJavascriptConstants(Label label)
	{
		return new StringBuffer().append(xorText("")).append(xorText(""))
			.append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(label.get(xorText(""))).append(xorText(""))
			.append(label.get(xorText(""))).append(xorText("")).append(xorText(""))
			.append(DateFormater.getDatePattern()).append(xorText("")).append(xorText(""))
			.append(DateFormater.getDateSeparator()).append(xorText(""))
			.append(xorText("")).append(NumberFormater.getDecimalSeparator())
			.append(xorText("")).append(xorText("")).append(xorText("")).toString();
	}
    
	/**
	 * The project's role rule is checked first. AdditionalPermission runs only when that rule
	 * enables the field, so it can turn a field off but never on. Any Throwable it raises is
	 * swallowed and the project's answer stands.
	 */
	public static boolean isFieldEnabled(String field, Project project,
			Person person, Issue issue)
	{
		boolean enabled = project.isFieldEnabled(field, person.getRoles());
		if (enabled) {
			try {
				enabled = AdditionalPermission.isFieldEnabled(field, project, person, issue);
			}
			catch (Throwable th) {}
		}
		return enabled;
	}
	
	/**
	 * AdditionalPermission is consulted only when the project says the field is writable, so it
	 * can add read-only status but not remove it; any Throwable keeps the project's answer.
	 */
	public static boolean isFieldReadOnly(String field, Project project,
			Person person, Issue issue)
	{
		boolean readOnly = project.isFieldReadOnly(field, person.getRoles());
		if (!readOnly) {
			try {
				readOnly = AdditionalPermission.isFieldReadOnly(field, project, person, issue);
			}
			catch (Throwable th) {}
		}
		return readOnly;
	}
	
	/**
	 * The project's base rule, which does not depend on roles, comes first. AdditionalPermission
	 * can only add mandatory status, and any Throwable keeps the project's answer.
	 */
	public static boolean isFieldMandatory(String field, Project project,
			Person person, Issue issue)
	{
		boolean mandatory = project.isFieldMandatory(field);
		if (!mandatory) {
			try {
				mandatory = AdditionalPermission.isFieldMandatory(field, project, person, issue);
			}
			catch (Throwable th) {}
		}
		return mandatory;
	}
	
	/**
	 * The candidate states are first narrowed by AdditionalPermission from the issue's current
	 * state; if that throws, the array passed in is kept. The close check below is applied only
	 * when a username is given.
	 */
	public static String[] nextAllowed(Issue issue, String username, Project project, String[] states)
	{
		try {
			states = AdditionalPermission.nextAllowed(
				issue.get(Schema.STATE), project, states);
		}
		catch (Throwable th) {}
			
		if (username != null) {
			Workflow workflow = project.getWorkflow();
			String originalauthor = issue.getOriginalAuthor();
			String responsible = issue.get(xorText(""));
			// For example, if closing is restricted to the responsible person, the responsible is
			// "ann" and username is "bob", the project's closed state is removed from the list.
			if ((workflow.isCloseAllowedOnlyByResponsible() &&
					!username.equals(responsible))
			|| (workflow.isCloseAllowedOnlyByOriginalAuthor() &&
					!(username.equals(originalauthor)))) { //remove close
				states = ArrayUtil.remove(states, project.getClosedState());
			}
		}
		return states;
	}
	
	/**
	 * Saving is allowed by default: AdditionalPermission decides when it can, and any Throwable
	 * from it yields true.
	 */
	public static boolean saveAllowed(Project project, Person person, Issue issue)
	{
		try {
			return AdditionalPermission.saveAllowed(
				project, person, issue);
		}
		catch (Throwable th) {
			return true;
		}
	}
	
	public static boolean isFieldEverMandatory(String field, Project project)
	{
		return project.getFieldEdit().isFieldEverMandatory(field);
	}   
	
	public static String getLabel(Field field, Project project, Label label,
			Person person, Issue issue, String mandatory, String markMandatory)
	{
		final String fn = field.getName();
		// Label text comes from the project-specific label for the field name.
		StringBuffer labelBuffer = new StringBuffer(label.get(fn, project.getId()));
		// An always-mandatory field gets markMandatory appended directly. Only when it is not
		// always mandatory and mandatory is non-null are the FieldEdit conditional rules checked.
		// Each rule wraps the mark in markup that carries the field name, so client script can
		// address it.
		if (isFieldMandatory(fn, project, person, issue))
			labelBuffer.append(markMandatory);
		else if (mandatory != null) {
			FieldEdit fieldEdit = project.getFieldEdit();
			// The rule mandatory for this issue is tested before the broader "ever mandatory"
			// rule, so a field matching both gets the first wrapping.
			if (fieldEdit.isFieldMandatory(fn, issue))
				labelBuffer.append(xorText(""))
					.append(fn).append(xorText(""))
					.append(markMandatory).append(xorText(""));
			else if (fieldEdit.isFieldEverMandatory(fn))
				labelBuffer.append(xorText(""))
					.append(fn).append(xorText(""))
					.append(markMandatory).append(xorText(""));
		}
		return labelBuffer.toString();
	}
	
	/**
	 * Generates the javascript refreshing the enabled and editable fields
	 * that depend on the given field.
	 */
	public static String getDependencyInnerRefresh(String fieldName, Project project, 
			Person person, Issue issue, String commonFunctionName)
	{
		StringBuffer js = new StringBuffer();
		// One refresh call is emitted per child field of fieldName that the person can both see
		// and edit; order follows the Set returned by the project.
		Set dependentFields = project.getFieldChildren(fieldName);
		if (dependentFields != null && !dependentFields.isEmpty()) {
			Iterator iter = dependentFields.iterator();
			while (iter.hasNext()) {
				String dField = (String) iter.next();
				if (isFieldEnabled(dField, project, person, issue)
						&& !isFieldReadOnly(dField, project, person, issue)) { //this dependent field is enabled
					String parent = project.getFieldParent(dField);
					String parent2 = project.getFieldParent2(dField);
					js.append(xorText(""))
					  .append(commonFunctionName)
					  .append(xorText(""));
					// The issue id is passed only for a persisted issue; a new issue, with id 0,
					// or a null issue leaves it out.
					if (issue != null && issue.getId() != 0)
						js.append(xorText(""))
						  .append(issue.getId());
					// Each existing parent field adds its current value, escaped through the
					// charset-dependent javascriptEscape function, so the refresh sees the values
					// the user has selected.
					if (parent != null)
						js.append(xorText(""))
						  .append(parent)
						  .append(xorText("")).append(javascriptEscape)
						  .append(xorText("")).append(parent).append(')').append(')')
						  .append('+').append('\'');
					if (parent2 != null)
						js.append(xorText(""))
						  .append(parent2)
						  .append(xorText("")).append(javascriptEscape)
						  .append(xorText("")).append(parent2).append(')').append(')')
						  .append('+').append('\'');
					// The dependent field's name is emitted twice: once as the target of the
					// refresh and once more in the trailing part of the call.
					js.append(xorText(""))
					  .append(dField)
					  .append(xorText(""))
					  .append(dField)
					  .append(xorText(""));
				}
			}
		}
		return js.toString();
	}

	/**
	 * Builds the initial display style of a field, depending on the values
	 * of the fields that drive it to be disabled.
	 */
	public static String getDisplayStyle(String fieldName, Project project,
			IssueForm issueForm)
	{
		// The style text always starts with markup naming fieldName twice; an extra part is added
		// at the end only in the case checked below.
		StringBuffer style =
			new StringBuffer(xorText("")).append('"')
				.append(fieldName)
				.append('"').append(xorText("")).append('"')
				.append(fieldName).append('"');
		// Stays true when there are no drive fields, so by default nothing extra is appended.
		boolean disableField = true;
		FieldEdit fieldEdit = project.getFieldEdit();
		Iterator iterator = fieldEdit.getDriveFieldsForDisabled();
		// Drive fields are visited in FieldEdit order. The loop stops at the first one for which
		// isFieldEnabledOnFieldSelection returns false given that field's current form value.
		while (iterator != null && iterator.hasNext()) {
			String fieldBase = (String) iterator.next();
			String value = issueForm.get(fieldBase);
			// Text drive fields are reduced to a fixed value before the check, so the rule sees a
			// category rather than the free text typed.
			if (project.getField(fieldBase).isTextField()) {
				if (value == null || value.length() == 0)
					value = "";
				else
					value = "";
			}
			disableField = fieldEdit.isFieldEnabledOnFieldSelection(fieldName, fieldBase, value);
			if (!disableField)
				break;
		}
		// Reached when some drive field's value made isFieldEnabledOnFieldSelection false, so the
		// field starts out in its disabled style.
		if (!disableField) { //disabled
			style.append(xorText(""));
		}
		return style.toString();
	}
	
	public static String getDisplayStyleOnStateChange(Project project, Person person, Issue issue)
	{
		// Uses the state field as the driver and every project state as its possible values.
		return getDisplayStyleOnFieldSelection(Schema.STATE,
				project.getStates(), project, person, issue);
	}	
	
	/**
	 * Returns null when field drives neither disabling nor mandatory status, or when no editable
	 * field is affected. Otherwise it returns one script, opened lazily on first use, with
	 * branches keyed by each base value.
	 */
	public static String getDisplayStyleOnFieldSelection(String field, String[] baseValues,
			Project project, Person person, Issue issue)
	{
		FieldEdit fieldEdit = project.getFieldEdit();
		boolean hasDisabled = fieldEdit.isDriveFieldForDisabled(field);
		boolean hasMandatory = fieldEdit.isDriveFieldForMandatory(field);
		if (!hasDisabled && !hasMandatory)
			return null;
		
		StringBuffer style = null;
		String[] fields = project.getFields();
		for (int k = 0; k < fields.length; k++) {
			String fieldName = fields[k];
			// Fields the person cannot see or edit are skipped, so no client rule ever touches
			// them.
			if (!isFieldEnabled(fieldName, project, person, issue)
					|| isFieldReadOnly(fieldName, project, person, issue)) //disabled or readonly field
				continue;
			
			if (hasDisabled) {
				boolean hasFieldDisabled = false;
				// The first scan only asks whether any base value disables this field; the loop
				// below emits branches only when at least one does.
				for (int m = 0; m < baseValues.length; m++) {
					if (!fieldEdit.isFieldEnabledOnFieldSelection(fieldName, field, baseValues[m])) {
						hasFieldDisabled = true;
						break;
					}
				}
				if (hasFieldDisabled) {
					//this field is disabled on some of the field's values given
					Field f = project.getField(fieldName);
					boolean isDate = f.isDateField();
					boolean isText = f.isTextField() && !f.isUserField();
					
					// One branch per base value, joined by separators after the first. Each branch
					// sets the field's disabled flag, and text and date fields get extra
					// statements. For example, with states {open, closed} and a field disabled
					// only when open, the open branch gets true and the closed branch false.
					for (int j = 0; j < baseValues.length; j++) {
						String baseValue = baseValues[j];
						boolean disable = !fieldEdit.isFieldEnabledOnFieldSelection(fieldName, field, baseValue);
						// The script header naming the driving field is written once, by whichever
						// branch, in this block or the mandatory block, needs it first.
						if (style == null) {
							style = new StringBuffer(xorText(""));
							style.append(xorText("")).append(field)
							.append(xorText("")).append(field)
							.append(xorText(""));
						}
						if (j > 0)
							style.append(xorText(""));
						
						// Base values are quote-escaped because they are placed inside a quoted
						// script literal.
						style.append(xorText(""))
							.append(HtmlParser.escapeQuotation(baseValue))
							.append(xorText(""))
							.append(fieldName)
							.append(xorText(""))
							.append(disable)
							.append(';');
						if (isText)
							style.append(xorText(""))
								.append(fieldName)
								.append(xorText(""))
								.append(disable ? xorText("") : "")
								.append(xorText(""));
						if (isDate)
							style.append(xorText(""))
								.append(xorText(""))
								.append(fieldName)
								.append(xorText(""))
								.append(disable ? xorText("") 
										: xorText(""))
								.append(xorText(""));
						style.append('}');
					}
					
					// A field that is mandatory anyway also gets a rule to restore its mandatory
					// styling. This is skipped when the driver is the state field, since state
					// changes are checked separately.
					boolean isMandatory = false;
					if (!Schema.STATE.equals(field)) { //need not consider state, since will be checked separately
						isMandatory = isFieldMandatory(fieldName, project, person, issue);
					}
					if (isMandatory) {
						style.append(xorText(""))
							.append(xorText(""))
							.append(xorText(""))
							.append(fieldName)
							.append(xorText(""));
						if (isText)
							style.append(xorText(""))
							.append(fieldName)
							.append(xorText(""));
						if (isDate)
							style.append(xorText(""))
							.append(xorText(""))
							.append(fieldName)
							.append(xorText(""));
						style.append('}');
					}
				}
			}
			
			if (hasMandatory) {
				boolean hasFieldMandatory = false;
				
				// A field becomes conditionally mandatory if any base value requires it; fields
				// that are already always mandatory are excluded below, because they need no
				// per-value switch.
				for (int j = 0; j < baseValues.length; j++) {
					boolean mandatory = fieldEdit.isFieldMandatoryOnFieldSelection(fieldName, field, baseValues[j]);
					if (mandatory) {
						hasFieldMandatory = true;
						break;
					}
				}
				
				if (hasFieldMandatory && !isFieldMandatory(fieldName, project, person, issue)) {
					//this field is mandatory on some of the field's values given
					for (int j = 0; j < baseValues.length; j++) {
						String baseValue = baseValues[j];
						boolean mandatory = fieldEdit.isFieldMandatoryOnFieldSelection(fieldName, field, baseValue);
						// Each branch sets one of two fixed values, depending on whether this base
						// value makes the field mandatory.
						String value = mandatory ? xorText("") : xorText("");
						
						if (style == null) {
							style = new StringBuffer(xorText(""));
							style.append(xorText("")).append(field)
							.append(xorText("")).append(field)
							.append(xorText(""));
						}
						if (j > 0)
							style.append(xorText(""));
						
						style.append(xorText(""))
							.append(HtmlParser.escapeQuotation(baseValue)) //field's value
							.append(xorText(""))
							.append(fieldName)  //this field
							.append(xorText(""))
							.append(value)
							.append(xorText(""));
					}
				}
			}
		}
		
		return style == null ? null : style.toString();
	}

	/**
	 * After page load, when a text field changes, check whether certain fields need to be
	 * disabled or mandatory
	 */
	public static String getDisplayStyleOnTextField(String field, Project project, Person person, Issue issue)
	{
		// Same structure as getDisplayStyleOnFieldSelection, but the driver is a free text field.
		// Instead of one branch per listed value, two FieldEdit probes for the driver give the
		// rule flags, and each flag gets its own statements.
		FieldEdit fieldEdit = project.getFieldEdit();
		boolean hasDisabled = fieldEdit.isDriveFieldForDisabled(field);
		boolean hasMandatory = fieldEdit.isDriveFieldForMandatory(field);
		if (!hasDisabled && !hasMandatory) //the field drives no other field
			return null;
		
		StringBuffer style = null;
		String[] fields = project.getFields();
		for (int k = 0; k < fields.length; k++) {
			String fieldName = fields[k];
			if (!isFieldEnabled(fieldName, project, person, issue)
					|| isFieldReadOnly(fieldName, project, person, issue)) //disabled or readonly field
				continue;
			
			if (hasDisabled) {
				// Both flags come from isFieldEnabledOnFieldSelection for this field and driver;
				// each is negated, so true means the probe reported the field as disabled.
				boolean hasDisabledWhenEmpty = !fieldEdit.isFieldEnabledOnFieldSelection(fieldName, field, "");
				boolean hasNonDisabledWhenNotEmpty = !fieldEdit.isFieldEnabledOnFieldSelection(fieldName, field, "");
				
				Field f = project.getField(fieldName);
				boolean isDate = f.isDateField();
				boolean isText = f.isTextField() && !f.isUserField();

				// Only fields affected by at least one probe produce statements; the script header
				// is written once, on first use.
				if (hasDisabledWhenEmpty || hasNonDisabledWhenNotEmpty) {
					if (style == null) {
						style = new StringBuffer(xorText(""));
						style.append(xorText(""))
						   .append(field)
						   .append(xorText(""));
					}
					style.append(xorText(""))
						  .append(fieldName)
						  .append(xorText(""))
						  .append(hasDisabledWhenEmpty)
						  .append(';');
						if (isText)
							style.append(xorText(""))
								  .append(fieldName)
								  .append(xorText(""))
								  .append(hasDisabledWhenEmpty ? xorText("") : "")
								  .append(xorText(""));
						if (isDate)
							style.append(xorText(""))
								  .append(xorText(""))
								  .append(fieldName)
								  .append(xorText(""))
								  .append(hasDisabledWhenEmpty ? xorText("") : xorText(""))
								  .append(xorText(""));
						style.append(xorText(""))
							  .append(fieldName)
							  .append(xorText(""))
							  .append(hasNonDisabledWhenNotEmpty)
							  .append(';');
						if (isText)
							style.append(xorText(""))
								  .append(fieldName)
								  .append(xorText(""))
								  .append(hasNonDisabledWhenNotEmpty ? xorText("") : "")
								  .append(xorText(""));
						if (isDate)
							style.append(xorText(""))
								  .append(xorText(""))
								  .append(fieldName)
								  .append(xorText(""))
								  .append(hasNonDisabledWhenNotEmpty ? xorText("") : xorText(""))
								  .append(xorText(""));
						
						style.append('}');
				}
			}
			
			if (hasMandatory) {
				// Mandatory probes for the same driver. Fields that are already always mandatory
				// are left out, because their status never changes with the text.
				boolean hasMandatoryWhenEmpty = fieldEdit.isFieldMandatoryOnFieldSelection(fieldName, field, "");
				boolean hasMandatoryWhenNotEmpty = fieldEdit.isFieldMandatoryOnFieldSelection(fieldName, field, "");
				
				if ((hasMandatoryWhenEmpty || hasMandatoryWhenNotEmpty)
						&& !isFieldMandatory(fieldName, project, person, issue)) {
					if (style == null) {
						style = new StringBuffer(xorText(""));
						style.append(xorText(""))
						   .append(field)
						   .append(xorText(""));
					}
					// One statement per flag, each setting one of two fixed values for this field.
					style.append(xorText(""))
						  .append(fieldName)
						  .append(xorText(""))
						  .append(hasMandatoryWhenEmpty ? xorText("") : xorText(""))
						  .append(xorText(""));
					style.append(xorText(""))
						  .append(fieldName)
						  .append(xorText(""))
						  .append(hasMandatoryWhenNotEmpty ? xorText("") : xorText(""))
						  .append(xorText(""));
				}
			}
		}
		
		return style == null ? null : style.toString();
	}

	/**
	 * @return the javascript rules for the client side check on submit
	 */
	public static String getSubmitValidationRules(Project project, Person person,
			Issue issue, Label label, boolean isLabel)
	{	
		// The rule text is built in two passes: per-field checks first, then the conditional
		// mandatory checks, appended only if any exist.
		final String project0 = project.getId();
		final String[] fields = project.getFields();
		// The opening rule depends on the context. A null issue, meaning a new one, gets one
		// check. For an existing issue, a mandatory comment field takes precedence over the
		// isLabel check. If neither applies, no opening rule is added.
		final boolean isComment = project.isFieldMandatory(xorText(""));
		final StringBuffer rules = new StringBuffer();
		if (issue == null)
			rules.append(xorText(""))
				 .append(label.getEscaped(xorText(""), project0))
				 .append(xorText(""));
		else if (isComment)
			rules.append(xorText(""))
				 .append(label.getEscaped(xorText(""), project0))
				 .append(xorText(""));
		else if (isLabel)
			rules.append(xorText(""))
				 .append(label.getEscaped(xorText(""), project0))
				 .append(xorText(""));
		// The same filter as the display-style builders applies: disabled, read-only or unknown
		// fields get no rules. Two named fields are skipped here, one of them state, which is
		// checked separately.
		for (int k = 0; k < fields.length; k++) {
			final String fn = fields[k];
			if (fn.equals(xorText("")))
				continue;
			if (fn.equals(Schema.STATE))
				continue; //state field will be checked separately
			if (!isFieldEnabled(fn, project, person, issue))
				continue;
			if (isFieldReadOnly(fn, project, person, issue)) //readonly
				continue;

			final Field field = project.getField(fn);
			if (field == null)
				continue;
			// Two fields get dedicated rules in place of the generic mandatory check; the first
			// also adds a second rule when a related field is enabled for this person.
			if (fn.equals(xorText(""))) {
				rules.append(xorText(""));
				if (isFieldEnabled(xorText(""), project, person, issue))
					rules.append(xorText(""));
			}
			else if (fn.equals(xorText(""))) {
				rules.append(xorText(""));
			}
			else if (isFieldMandatory(fn, project, person, issue) && field.isTextField()
					&& !field.isUserField() && !fn.equals(xorText(""))) { //text type excluding user field
				rules.append(xorText("")).append(fn)
					.append(xorText(""))
					.append(label.getEscaped(fn, project0))
					.append(xorText(""));
			}
			else if (isFieldMandatory(fn, project, person, issue) && field.isMultiSelectField()) {
				rules.append(xorText(""))
					.append(fn).append(xorText(""))
					.append(label.getEscaped(fn, project0))
					.append(xorText(""));
			}
			else if (isFieldMandatory(fn, project, person, issue)) {
				rules.append(xorText(""))
					.append(fn).append(xorText(""))
					.append(label.getEscaped(fn, project0))
					.append(xorText(""));
			}
			// Format checks are added for date, number, URL and email fields whether or not the
			// field is mandatory.
			if (field.isDateField()) {
				rules.append(xorText("")).append(fn)
					.append(xorText(""));
			}
			else if (field.isNumberField()) {
				rules.append(xorText("")).append(fn)
					.append(xorText(""));
			}
			else if (field.isURLField()) {
				rules.append(xorText("")).append(fn)
					.append(xorText(""));
			}
			else if (field.isEmailField()) {
				rules.append(xorText("")).append(fn)
					.append(xorText(""));
			}
		} //end of field loop
		
		StringBuffer valueRules = null;
		HashSet<String> dependFields = null;
		for (int l = 0; l < fields.length; l++) {
			final String fn = fields[l];
			if (!isFieldEnabled(fn, project, person, issue)) //this field is disabled and can not have any rule
				continue;
			if (isFieldReadOnly(fn, project, person, issue))
				continue; //not to add rules of readonly field
			// Always-mandatory fields were handled in the first pass, so only fields whose
			// mandatory status depends on another field's value reach the pairs below.
			if (isFieldMandatory(fn, project, person, issue))
				continue;
			//field edit mandatory on current field
			final List list = project.getFieldEdit()
				.getMandatoryFieldAndOption(fn);
			if (list == null || list.isEmpty())
				continue;
			final Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				// Each pair holds the driving field name at [0] and the value that makes fn
				// mandatory at [1].
				final String[] pair = (String[]) iterator.next();
				final String fdName = pair[0];
				final String value = pair[1];
				
				// On a new issue, rules driven by the state field or by a read-only driver are
				// dropped.
				if (issue == null) { //add issue
					if (fdName.equals(Schema.STATE))
						continue;
					if (isFieldReadOnly(fdName, project, person, issue)) //readonly
						continue;
				}	
				final boolean isText = project.getField(fdName).isTextField();
				if (dependFields == null)
					dependFields = new HashSet<String>();
				if (valueRules == null)
					valueRules = new StringBuffer();
				// dependFields makes sure the script variables for a non-text driver are declared
				// only once, however many fields it drives.
				if (!dependFields.contains(fdName)) {
					dependFields.add(fdName);
					if (!isText) {
						valueRules.append(xorText("")).append(fdName)
							.append('=');
						valueRules.append(xorText("")).append(fdName)
							.append(xorText(""));
					}
				}
				// A text driver is tested for emptiness or non-emptiness, depending on whether the
				// expected value is empty. Any other driver is compared with the quote-escaped
				// expected value.
				if (isText) {
					if ("".equals(value))
						valueRules.append(xorText("")).append(fdName)
							.append(xorText(""));
					else
						valueRules.append(xorText("")).append(fdName)
							.append(xorText(""));
				}
				else {
					valueRules.append(xorText("")).append(fdName)
						.append(xorText(""));
					valueRules.append(xorText("")).append(fdName)
						.append(xorText("")).append(fdName)
						.append(xorText(""))
						.append(HtmlParser.escapeQuotation(value)).append('\'');
				}
				// When the condition holds, fn is checked and its escaped label is used in the
				// message.
				valueRules.append(xorText("")).append(fn)
					.append(xorText("")).append(label.getEscaped(fn, project0))
					.append(xorText(""));
			}
		} //end dependable loop
			
		if (valueRules != null)
			rules.append(valueRules.toString());
		return rules.toString();
	}	
	
	/**
	 * @return [0]: raw value if it is not a time span, [1]: amount, [2]: unit,
	 *         [4]: operation (at [3] when no time span), [5]: option after the colon
	 */
	public static String[] getQueryRawDate(Filter filter, String field)
	{
		String raw = filter == null ? null : filter.getFieldRaw(field);
		
	    // The comparison kind is inferred from the filter key: containing both '>' and '<' gives a
	    // range, '<' alone gives a second kind, and a third marker gives a third kind. Otherwise
	    // op stays null.
	    String op = null; 
	    if (raw != null && filter != null) {
		    String key = filter.getKey(field);
		    if (key != null) {
			    if (key.indexOf('>') != -1
			    && key.indexOf('<') != -1)
			    	op = "";
			    else if (key.indexOf('<') != -1)
			    	op = "";
			    else if (key.indexOf(xorText("")) != -1)
			    	op = xorText("");
		    }
	    }
	
	    if (raw != null) {
			try {
				String timeZoneOption = null;
				String number = raw;

				// A suffix after the first colon is kept separately as the option at [5]; only the
				// part before it is parsed as milliseconds.
				int colon = raw.indexOf(':');
				if (colon != -1) {
					timeZoneOption = raw.substring(colon + 1);
					number = raw.substring(0, colon);
				}

				long rawdate = Long.parseLong(number);
				// The largest unit that divides the value exactly is chosen. For example,
				// 172800000 is not a whole number of weeks (604800000 each) but is exactly 2 days
				// of 86400000, giving amount "2" with queryAgeUnits[0]. A value of 0 counts as 0
				// weeks.
				int nw = (int) (rawdate / 604800000L);
				if (nw * 604800000L == rawdate) { // week
					return new String[] {null, Integer.toString(nw), queryAgeUnits[2], null, op, timeZoneOption};
				}
	
				int nd = (int) (rawdate / 86400000L);
				if (nd * 86400000L == rawdate) { // day
					return new String[] {null, Integer.toString(nd), queryAgeUnits[0], null, op, timeZoneOption};
				}
	
				int nh = (int) (rawdate / 3600000L);
				if (nh * 3600000L == rawdate) { // hour
					return new String[] {null, Integer.toString(nh), queryAgeUnits[1], null, op, timeZoneOption};
				}
	
				// Minutes are the fallback; any remainder smaller than a minute is dropped by
				// integer division.
				int nmi = (int) (rawdate / 60000L); // minute
				return new String[] {null, Integer.toString(nmi), queryAgeUnits[3], null, op, timeZoneOption};
			}
			catch (Exception ex) {
			}
		}
		
		// Reached when raw is null or not a number (any exception during parsing is ignored). The
		// raw text is returned at [0] and op moves to [3].
		return new String[] {raw, null, null, op, null, null};
	}
	
	public static String getOrderByImage(String option, IssueList list)
	{
		// An image is returned only for the column currently sorted, and which of two it is
		// depends on the list's descending flag; any other column gets an empty string.
		if (option.equals(list.getSortColumn())) { //DESC or ASC
			return list.isDesc() ? xorText("") : xorText("");
		}
		else {
			return "";				
		}
	}
	
	public static String getFileDownloadLink(File file, int id,
			String projectId, String servlet) throws IOException
	{
		final String name = file.getName();
		final String size = file.getKb();
		// The file name appears three times: URL-encoded with the charset in the path, encoded by
		// FileNameEncoder in the query, and tag-escaped as the visible link text, followed by the
		// size in kilobytes.
		String headerEncodedName = URLEncoder.encode(name, charset);
		return new StringBuffer().append(xorText("")).append(servlet)
			.append(xorText("")).append(headerEncodedName)
			.append('?').append(xorText("")).append('=').append(projectId)
			.append(xorText("")).append(id).append(xorText(""))
			.append(FileNameEncoder.encode(name, charset)).append('"').append('>').append(HtmlParser.escapeTag(name))
			.append(xorText("")).append(size).append(')')
			.toString();
	}	
	
	public static String getRequestPage(HttpServletRequest req)
	{
		String uri = req.getRequestURI();
		// The marker is found in the URI, and the result runs from just after the last '/' before
		// it to four characters past where it starts. For example, with the marker at index 10 and
		// the last slash at 5, substring(6, 14) is returned. A URI without the marker or a slash
		// is returned unchanged.
		int start = uri.indexOf(xorText(""));
		if (start != -1) {
			int slashIndex = uri.lastIndexOf('/', start);
			if (slashIndex != -1) {
				uri = uri.substring(slashIndex + 1, start + 4);
			}
		}
		
		return uri;
	}
	
	public static String getQueryDateOp(Label label, String selectedvalue)
	{
		// The three labels pair up by index with the three queryDateOptions values.
		String[] displayStrings = new String[] {
			label.get(xorText("")),
			label.get(xorText("")),
			label.get(xorText(""))};

		return ListMaker.makeOptionList(queryDateOptions,
				displayStrings, selectedvalue);
	}
	
	public static String getQueryAgeOp(Label label, String selectedvalue)
	{
		String[] displayStrings = new String[] {
			label.get(xorText("")),
			label.get(xorText(""))};

		return ListMaker.makeOptionList(queryAgeOptions,
				displayStrings, selectedvalue);
	}	
	
	/**
	 * Shares the queryDateOptions values with getQueryDateOp but shows three different labels.
	 */
	public static String getQueryAgeOp3(Label label, String selectedvalue)
	{
		String[] displayStrings = new String[] {
			label.get(xorText("")),
			label.get(xorText("")),
			label.get(xorText(""))};

		return ListMaker.makeOptionList(queryDateOptions,
				displayStrings, selectedvalue);
	}
	
	public static String getReminderCdtOp(Label label, boolean selectedvalue)
	{
		// Maps the boolean to the option value at index 1 for true or index 0 for false.
		String selectedItem = selectedvalue ? 
				JspUtil.reminderCdtOptions[1] : JspUtil.reminderCdtOptions[0];

		String[] displayStrings = new String[] {
			label.get(xorText("")),
			label.get(xorText(""))};

		return ListMaker.makeOptionList(reminderCdtOptions,
				displayStrings, selectedItem);
	}

	public static String getQuerySortOrder(Label label, String selectedvalue)
	{	
		// The first sort option is shown with an empty label.
		String[] displayStrings = new String[] {
			"",
			label.get(xorText("")),
			label.get(xorText(""))};

		return ListMaker.makeOptionList(querySortOrderOptions,
				displayStrings, selectedvalue);
	}
	
	/**
	 * Returns the shared array itself, so changing its elements also changes the units
	 * getQueryRawDate returns.
	 */
	public static String[] getQueryAgeUnit()
	{
		return queryAgeUnits;
	}
	
	public static String[] getReportTimeUnit()
	{
		return reportTimeUnits;
	}	
	
	public static String getQuerySubmitValidation(Project project, Person person,
			String formName)
	{
		StringBuffer res = new StringBuffer();
		String[] fields = project.getFields();
		for (int i=0; i < fields.length; i++) {
			String fieldName =fields[i];
			Field field =project.getField(fieldName);
			// Only the project's role rule is used here, without AdditionalPermission, and only
			// date and number fields get checks, written against formName.
			if (!project.isFieldEnabled(fieldName, person.getRoles()))
				continue;
			if (field == null)
				continue;
			
			if (field.isDateField()) {
				res.append(xorText("")).append(formName)
					.append("")
					.append(fieldName).append(xorText(""));
			}		
			else if (field.isNumberField()){
				res.append(xorText("")).append(formName)
					.append("").append(fieldName)
					.append(xorText(""));
			}
		}
		return res.toString();
	}
	
	public static String getGenericErrorMessage(String language)
	{
		// Two localized message codes are joined by a fixed separator.
		return new StringBuffer()
			.append(MessageCode.get(xorText(""), language))
			.append(xorText(""))
			.append(MessageCode.get(xorText(""), language))
			.toString();
	}	
	
	/**
	 * Each localized message is quote-escaped because it is placed inside a quoted script string.
	 */
	public static String getRegisterValidation(String language)
	{
		StringBuffer res = new StringBuffer();
		res.append(xorText(""));
		res.append(xorText(""))
			.append(HtmlParser.escapeQuotation(MessageCode.get(xorText(""), language)))
			.append(xorText(""));
		res.append(xorText(""))
			.append(HtmlParser.escapeQuotation(MessageCode.get(xorText(""), language)))
			.append(xorText(""));
		res.append(xorText(""))
			.append(HtmlParser.escapeQuotation(MessageCode.get(xorText(""), language)))
			.append(xorText(""));
		res.append(xorText(""));
		res.append(xorText(""))
			.append(HtmlParser.escapeQuotation(MessageCode.get(xorText(""), language)))
			.append(xorText(""));
		return res.toString();
	}
	
	public static String getCurrentUserOption(boolean displayed, String[] fields)
	{
		// A displayed option needs no extra text. Otherwise the result depends on whether one
		// named field is among fields; a null array gives the default.
		if (displayed)
			return "";
		if (fields != null)
   		for (int j = 0; j < fields.length; j++) {
   			if (fields[j].equals(xorText("")))
   				return xorText("");
			}
		return xorText("");
	}
	
	public static String getBFCacheFlush(HttpServletRequest request, HttpSession session, String servlet)
    {
		// The session id from SessionUtil.getCookie is placed twice in the reload URL: in the path
		// and again in the query after the servlet name.
		String jsessionid = SessionUtil.getCookie(session);
    	final StringBuffer url = new StringBuffer().append(xorText(""))
    			.append(jsessionid).append(xorText("")).append(servlet).append('?')
    			.append(jsessionid).append(xorText(""));
		StringBuffer script = new StringBuffer().append(xorText(""))
			.append(xorText(""));
		final String userAgent = request.getHeader(xorText(""));
		// User agents matching one marker get a handler-based script that closes with a brace. The
		// others get a direct reload, plus an extra statement for agents matching one marker, or
		// matching another marker without a third.
		if (userAgent != null && userAgent.indexOf(xorText("")) != -1) {
			script.append(xorText("")).append(url).append('}')
				.append(xorText(""));
		}
		else {
			script.append(xorText("")).append(url);
			if (userAgent != null && (userAgent.indexOf(xorText("")) != -1
					|| userAgent.indexOf(xorText("")) != -1 && userAgent.indexOf(xorText("")) == -1)) {
				script.append(xorText(""));
			}
		}
		script.append(xorText("")).append(xorText(""));
		return script.toString();
    }
	
	public static void setCharsetAndCacheControl(HttpServletRequest req, HttpServletResponse response)
	{
		// Setting the request encoding must happen before parameters are read to take effect, as
		// the servlet API requires; any failure is ignored so the response can still be set up.
		if (charset != null) {
			try {
				req.setCharacterEncoding(charset);
			}
			catch (Throwable th) {}
		}
		// The content type is set before the cache headers, on the same response.
		ServletUtil.setHtmlContentType(req, response, charset);
		setCacheControl(req, response);
	}
	
	/**
     * Adds the cache control headers to the response.
     */	
    protected static void setCacheControl(HttpServletRequest req,
			HttpServletResponse res)
	{
		// Two headers are always added; a third is added only for user agents that contain one
		// marker and lack another.
		res.addHeader(xorText(""), xorText(""));
		res.addHeader(xorText(""), xorText(""));
		
	    String ua = req.getHeader(xorText(""));
	    if (ua != null && ua.indexOf(xorText("")) != -1 && ua.indexOf(xorText("")) == -1) {
			res.addHeader(xorText(""), xorText(""));
		}
	}
    
	public static void include(ServletContext context, HttpServletRequest req,
			HttpServletResponse res, Writer out, String jsp)
		throws IOException, ServletException 
	{
		String servlet = ServletUtil.getResource(context, jsp);
		if (servlet != null) {
			// Flushing first keeps text already written to out ahead of the included resource's
			// output. If the resource is not found, nothing is included.
			out.flush();
			req.getRequestDispatcher(servlet).include(req, res);
		}
	}	
	
	public static String getJavascriptFrameBust()
	{
		return javascriptFrameBust;
	}	
		
	public static String getCssMenuClass(Label label)
	{
		// Chinese, Japanese and Korean labels get one menu class; every other language gets the
		// other.
		String code = label.getLocale().getLanguage();
		if (!code.equals(Locale.CHINESE.getLanguage())
			&& !code.equals(Locale.JAPANESE.getLanguage())
			&& !code.equals(Locale.KOREAN.getLanguage())) {
			return xorText("");
		}
		else
			return xorText("");
	}
	
	public static String getJavascriptJvm()
	{
		return javascriptJvm;
	}
	
	/**
	 * @param name: the cookie name in request header
	 */
	public static String getCookieValue(HttpServletRequest req, String name)
	{
		// Returns the value of the first cookie whose name matches exactly, or null when name is
		// null, the request has no cookies, or none match.
		if (name == null)
			return null;
		
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (name.equals(cookie.getName()))
					return cookie.getValue();
			}
		}
		return null;
	}	
	
	/**
	 * @return whether the request was redirected, forwarded or answered
	 */
	public static boolean isUserAuthenticated(HttpServletRequest req,
		HttpServletResponse res, Writer out)
		throws IOException, ServletException
	{
		// A person already in the session is redirected, to one page for admins and another for
		// everyone else, and nothing else is written.
		final Person person = SessionUtil.getPerson(req.getSession());
		if (person != null) {
			res.sendRedirect(person.isAdmin() ?
					xorText("") :
					xorText(""));
			return true;
		}
		else {
			// For single sign-on, a known timezone forwards to a path with the timezone appended.
			// Otherwise an HTML page is written to out that sends the browser on.
			if (SingleSignOn.isUserAuthenticated(req)) {
				String timezone = SingleSignOn.getTimezone(req);
				if (timezone != null) {
					req.getRequestDispatcher(new StringBuffer().append(xorText(""))
							.append(timezone).toString()).forward(req, res);
				}
				else {
					String  query = req.getQueryString();
					String  destination = null;
					if (query != null && query.indexOf(xorText("")) != -1) {
						// The destination is the rest of the query starting 11 characters after
						// where the marker begins.
						destination = query.substring(query.indexOf(xorText("")) + 11);
					}
					// A destination without '?' has its first '&' turned into '?'. For example,
					// "page.jsp&id=3" becomes "page.jsp?id=3".
					if (destination != null && destination.indexOf('?') == -1) {
						int index = destination.indexOf('&');
						if (index > -1) {
							destination = (new StringBuffer().append(destination.substring(0, index))
								.append('?').append(destination.substring(index + 1))).toString();
						}
					}
					
					out.write(xorText(""));
					out.write(xorText(""));
					out.write(xorText(""));
					// Without a destination, the page points to the context path plus a fixed
					// page; otherwise to the URL-encoded destination under the context path.
					if (destination == null) {
						out.write(new StringBuffer()
							.append(xorText(""))
							.append(req.getContextPath())
							.append(xorText(""))
							.toString());
					}
					else
						out.write(new StringBuffer()
							.append(xorText(""))
							.append(req.getContextPath()).append(xorText(""))
							.append(URLEncoder.encode(destination))
							.append(xorText("")).toString());
					out.write(xorText(""));
					out.write(xorText(""));
					out.write(xorText(""));
					out.write(xorText(""));
				}
				return true;
			}
		}
		
		// False means nothing was sent or written, so the caller must render its own response.
		return false;
	}

	/**
	 * Decodes a string masked with a repeating five character XOR key.
	 */
	private static String xorText(String encoded)
	{
		// toCharArray gives a fresh array, so the XOR works in place on a copy. Applying the same
		// masks twice restores the input, since XOR with the same value cancels out.
		char[] chars = encoded.toCharArray();
		final int length = chars.length;
		int i = 0;
		do {
			final int mask;
			// The mask is chosen by position modulo 5, so positions 0, 5, 10 and so on share a
			// mask.
			switch (i % 5) {
			case 0: mask = 0x0e; break;
			case 1: mask = 0x43; break;
			case 2: mask = 0x03; break;
			case 3: mask = 0x17; break;
			default: mask = 0x28; break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < length);
		return new String(chars);
	}
}
