/*
 * Serves every request for the issue page through one dispatcher, doPost, which doGet also calls.
 * The action parameter sets at most one flag. The method then checks the HTTP method and the
 * request, resolves the person and project, and parses the issue id. The first branch that matches
 * runs: text fragments for option, role, CC and assignee selectors, object-field selection, link
 * deletion, copy or move, new-issue forms, detail edits, locking, or else a full save. A save
 * builds a trail from request parameters and patches the session's query results. Issues, locks,
 * forms and result lists are kept in the session through SessionUtil.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.Attachment;
import com.normenix.bean.FieldID;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.PermissionException;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class controls issue page.
 */
public class IssueServlet extends BaseServlet
{
	private static final String emptyText = "";

	private static final String blankText = "";

	/**
	 * Built once, when the class loads, from two system property lookups and a third appended
	 * piece. It is placed between the detail text and the submitter's display name when a new
	 * issue names an owner other than the submitter.
	 */
	private static final String separator = new StringBuffer().append(
		System.getProperty(descramble(""))).append(
		System.getProperty(descramble(""))).append(
		descramble("")).toString();

	/**
	 * Sends GET through the same dispatch. doPost still rejects non-POST requests for every action
	 * outside getAllowed.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		doPost(request, response);
	}

	/**
	 * Works as a chain of early returns. Each action branch writes a text fragment, forwards or
	 * redirects, and then returns. Only a request with no action flag set (a null action, the
	 * first matched action, or an unrecognised one) reaches the full save path at the end. The
	 * order of the branches matters because some flags are checked together with other values, for
	 * example copy with or without a target project.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		final String contextPath = getContextPath(request);
		// Starts as the context path. Each action path appends one page path to it, and error or
		// result messages are later URL-encoded and appended, so it is extended at most once per
		// request.
		final StringBuffer redirect = new StringBuffer(contextPath);

		// Passing false means no session is created here, so a null session may be handed on to
		// the validity and person checks.
		final HttpSession session = request.getSession(false);

		// The if/else chain below sets at most one of these flags. When none is set, the request
		// is treated as a save of the issue form.
		boolean newissue = false;
		boolean listAssignees = false;
		boolean copy = false;
		boolean move = false;
		boolean selectObject = false;
		boolean listOptions = false;
		boolean updateDetail = false;
		boolean lockIssue = false;
		boolean unlockIssue = false;
		boolean deleteLinks = false;
		boolean listRoles = false;
		boolean listCC = false;
		boolean listResponsibles = false;

		final String action = request.getParameter(descramble(""));

		if (action == null)
		{
			// A missing action gets its own redirect target and sets no flag, so it ends up on the
			// save path.
			redirect.append(descramble(""));
		}
		else if (action.equalsIgnoreCase(descramble("")))
		{
			newissue = true;
			redirect.append(descramble(""));
		}
		else
		{
			// Every action apart from the one handled just above shares this redirect target. An
			// action that matches none of the comparisons below still gets this target but sets no
			// flag, and is handled as a save.
			redirect.append(descramble(""));
			if (action.equalsIgnoreCase(descramble("")))
			{
				listAssignees = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				copy = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				move = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				lockIssue = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				unlockIssue = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				listOptions = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				deleteLinks = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				listRoles = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				listCC = true;
			}
			else if (action.equalsIgnoreCase(descramble("")))
			{
				listResponsibles = true;
			}
			else if (action.startsWith(descramble("")))
			{
				selectObject = true;
			}
			else if (action.startsWith(descramble("")))
			{
				updateDetail = true;
			}
		}

		// these actions skip the request validation
		final boolean noValidation = selectObject || listAssignees
			|| listOptions || listRoles || listCC || listResponsibles;
		// these actions are also accepted without POST
		final boolean getAllowed = noValidation || copy || move
			|| deleteLinks || lockIssue || unlockIssue;

		// Methods other than POST are refused unless the action is one of the read-only or
		// navigation actions gathered in getAllowed.
		if (!getAllowed && isNotPostMethod(request))
		{
			methodNotAllowed(request, response);
			return;
		}
		// Selector actions skip this check. For every other action a failed check ends the request
		// with no further output here.
		if (!noValidation && !isValidRequest(request, session))
		{
			return;
		}

		// Each selector action passes its own roles argument to getPerson, and lock and unlock
		// share one value. newissue, copy, move, deleteLinks, updateDetail and the save path leave
		// it null.
		String roles = null;
		if (lockIssue || unlockIssue)
		{
			roles = "";
		}
		else if (listAssignees)
		{
			roles = descramble("");
		}
		else if (listOptions)
		{
			roles = descramble("");
		}
		else if (listRoles)
		{
			roles = descramble("");
		}
		else if (listCC)
		{
			roles = descramble("");
		}
		else if (listResponsibles)
		{
			roles = descramble("");
		}

		// A null person ends the request here. No redirect is written by this method.
		final Person person = getPerson(session, request, response, roles);
		if (person == null)
		{
			return;
		}

		Project project = null;
		String projectId = null;
		// Unlock takes its project straight from a request parameter and skips setProject, so it
		// does not depend on person.getProject(). All other actions resolve the project through
		// setProject.
		if (unlockIssue)
		{
			projectId = request.getParameter(descramble(""));
			project = Project.getInstance(projectId);
		}
		else
		{
			try
			{
				setProject(session, person, request);
			}
			catch (final Exception exception)
			{
				// If the project cannot be set, the exception is turned into a localised error,
				// encoded and appended to the redirect target.
				response.sendRedirect(redirect.append(encode(
					request, getMessageError(session, exception))).toString());
				return;
			}

			project = person.getProject();
			projectId = project.getId();
		}

		// A target project equal to the current one is cleared, so a copy into the same project
		// takes the in-project copy branch further down.
		String move_project_id = request.getParameter(descramble(""));
		if (move_project_id != null && move_project_id.equals(projectId))
		{
			move_project_id = null;
		}
		final String issueid = request.getParameter(descramble(""));

		// Zero stands for "no issue". It means a new issue on the save path and tells several
		// branches to skip loading.
		int id = 0;
		if (issueid != null)
		{
			try
			{
				// A non-numeric id ends the request. The raw parameter is put into the localised
				// message, which is logged and sent in the redirect.
				id = StringUtil.toInt(issueid);
			}
			catch (final NumberFormatException exception)
			{
				final String language = SessionUtil.getLanguage(session);
				final String msg = StringUtil.replace(
					MessageCode.get(descramble(""), language), issueid);

				Log.error(msg);
				response.sendRedirect(redirect.append(encode(
					request, getMessageError(language, msg))).toString());
				return;
			}
		}

		// Writes the option list for a dependent field as a text fragment. The choices depend on
		// up to two parent fields and their current values.
		if (listOptions)
		{
			Issue issue = null;
			// Loading failures are swallowed, so issue stays null and the list is built without a
			// current value.
			try
			{
				if (id != 0)
				{
					issue = loadIssue(session, project, id);
				}
			}
			catch (final Exception exception)
			{
				// options are listed without an issue
			}

			String parentField = request.getParameter(descramble(""));
			String parentValue = request.getParameter(descramble(""));
			// The && binds before the ||, so an empty name or an empty value clears both parts of
			// the pair. For example, parentField "f" with parentValue "" leaves both null.
			if (parentField != null && parentField.length() == 0
				|| parentValue != null && parentValue.length() == 0)
			{
				parentField = null;
				parentValue = null;
			}

			// The second parent pair follows the same rule, independently of the first.
			String parentField2 = request.getParameter(descramble(""));
			String parentValue2 = request.getParameter(descramble(""));
			if (parentField2 != null && parentField2.length() == 0
				|| parentValue2 != null && parentValue2.length() == 0)
			{
				parentField2 = null;
				parentValue2 = null;
			}

			final String fieldId = request.getParameter(descramble(""));

			String selected = null;
			Field field = null;
			String multiple = null;
			try
			{
				// There are four cases: only the first parent, both parents, only the second
				// parent, or the else-if chain. A multi-select parent's value is split on ';' into
				// an array, so "a;b" becomes {"a","b"}. With both parents, the array form is used
				// when either parent is multi-select.
				if (parentValue2 == null)
				{
					if (parentValue != null
						&& project.getField(parentField).isMultiSelectField())
					{
						field = project.getField(fieldId, parentField,
							StringUtil.makeArray(parentValue, ';'));
					}
					else
					{
						field = project.getField(fieldId, parentField,
							parentValue);
					}
				}
				else if (parentValue != null)
				{
					if (!project.getField(parentField).isMultiSelectField()
						&& !project.getField(parentField2).isMultiSelectField())
					{
						field = project.getField(fieldId, parentField,
							parentValue, parentField2, parentValue2);
					}
					else
					{
						field = project.getField(fieldId, parentField,
							StringUtil.makeArray(parentValue, ';'), parentField2,
							StringUtil.makeArray(parentValue2, ';'));
					}
				}
				else if (project.getField(parentField2).isMultiSelectField())
				{
					field = project.getField(fieldId, parentField2,
						StringUtil.makeArray(parentValue2, ';'));
				}
				else
				{
					field = project.getField(fieldId, parentField2,
						parentValue2);
				}

				// A preselection is only worked out when the filtered field does not hold exactly
				// one value. The preference is the issue's stored value, then the field's raw
				// default. The choice is dropped when it is not among the filtered values. If the
				// field has no values at all, the choice becomes its only value.
				final String[] values = field.getValue();
				if (values == null || values.length != 1)
				{
					selected = (issue == null) ? null : issue.get(fieldId);
					if (selected == null)
					{
						selected = project.getField(fieldId).getRawDefault();
					}
					if (selected != null)
					{
						if (field.getValue() != null
							&& field.getValue().length != 0)
						{
							if (!field.contains(selected))
							{
								selected = null;
							}
						}
						else
						{
							field.set(new String[] {selected});
						}
					}
				}

				// Only multi-select fields set multiple, which adds an extra piece to the fragment
				// header below.
				if (project.getField(fieldId).isMultiSelectField())
				{
					multiple = descramble("");
				}
			}
			catch (final Exception exception)
			{
				// Any failure while building the list is logged with the project, the first parent
				// pair and the field id. The fragment below is still written with whatever field
				// and selection were reached.
				Log.error(new StringBuffer(descramble("")).append(projectId)
					.append(descramble("")).append(parentField).append(':')
					.append(parentValue).append(descramble("")).append(fieldId)
					.toString(), exception);
			}

			setTextResponseContentType(request, response);
			final PrintWriter writer = response.getWriter();
			writer.print(descramble(""));
			if (multiple != null)
			{
				writer.print(multiple);
			}
			// The field id comes from the request and is written twice into the header, so quote
			// characters are escaped first.
			final String fieldIdText = HtmlParser.escapeQuotation(fieldId);
			writer.print(descramble(""));
			writer.print(fieldIdText);
			writer.print(descramble(""));
			writer.print(fieldIdText);
			writer.println(descramble(""));

			final String current = (issue == null) ? null : issue.get(fieldId);
			// For a new issue with a single-select field that is mandatory for this person, the
			// list is written with its own framing lines and the method returns before the general
			// case.
			if (issue == null && multiple == null
				&& JspUtil.isFieldMandatory(fieldId, project, person, issue))
			{
				writer.println(descramble(""));
				writer.println(ListMaker.makeOptionList(field, selected));
				writer.println(descramble(""));
				return;
			}
			// When the issue has no value yet and the field is mandatory in some state, one extra
			// line is written before the option list.
			if (current == null
				&& JspUtil.isFieldEverMandatory(fieldId, project))
			{
				writer.println(descramble(""));
			}
			writer.println(ListMaker.makeOptionList(field, selected));
			writer.println(descramble(""));
			return;
		}

		// Role, CC and responsible selectors share one error handling path. Only the role list
		// works without loading the issue.
		if (listRoles || listCC || listResponsibles)
		{
			try
			{
				Issue issue = null;
				if (!listRoles)
				{
					issue = loadIssue(session, project, id);
				}
				final String baseRole = request.getParameter(descramble(""));
				final Access access = project.getAccess();
				setTextResponseContentType(request, response);
				final PrintWriter writer = response.getWriter();

				if (listRoles)
				{
					writer.print(HtmlParser.escapeTag(
						access.getBaseRoleList(baseRole)));
					return;
				}
				if (listCC)
				{
					// A configured maximum length of zero is replaced by 5 before it is written
					// into the fragment.
					int maxLength = project.getFieldMaxLength(descramble(""));
					if (maxLength == 0)
					{
						maxLength = 5;
					}
					writer.print(descramble(""));
					writer.print(maxLength);
					writer.print(descramble(""));
					// getCCFields returns an array, and only its first element is rendered, with
					// nothing preselected.
					writer.print(ListMaker.makeOptionList(issue.getCCFields(
						person.getRoles(), baseRole)[0], null));
					writer.print(descramble(""));
					return;
				}

				// The state in the request takes precedence. When it is missing or empty, the
				// responsibles are listed for the issue's stored state.
				String state = request.getParameter(Schema.STATE);
				if (state == null || state.length() == 0)
				{
					state = issue.get(Schema.STATE);
				}
				final String selected = request.getParameter(descramble(""));
				writer.print(descramble(""));
				writer.print(ListMaker.makeOptionList(access.getResponsibles(
					state, person.getRoles(), person.getUsername(), baseRole),
					selected));
				writer.print(descramble(""));
			}
			catch (final InfoException exception)
			{
				Log.warn(new StringBuffer().append(descramble(""))
					.append(project.getId()).append(descramble(""))
					.append(exception.getMessage()).toString());
				// Failures write no body and answer with status 304. InfoException is logged as a
				// warning with its message, and any other exception as an error with its stack
				// trace.
				response.setStatus(304);
			}
			catch (final Exception exception)
			{
				Log.error(new StringBuffer().append(descramble(""))
					.append(project.getId()).toString(), exception);
				response.setStatus(304);
			}
			return;
		}

		if (listAssignees)
		{
			try
			{
				final Issue issue = loadIssue(session, project, id);
				final Access access = project.getAccess();
				final String state = request.getParameter(Schema.STATE);
				String baseRole = request.getParameter(descramble(""));
				// An empty base role means none. A value starting with '0' is replaced by the base
				// value stored on the issue.
				if (baseRole != null && baseRole.length() == 0)
				{
					baseRole = null;
				}
				else if (baseRole != null && baseRole.charAt(0) == '0')
				{
					baseRole = issue.getBase(descramble(""));
				}

				final String single = request.getParameter(descramble(""));
				// The single flag is accepted either as a boolean word or as a flag form. Either
				// one set to true selects single-assignee output.
				final boolean singleAssignee =
					BooleanUtil.getBoolean(single, false)
						|| BooleanUtil.getFlagAsBoolean(single, false);

				// An empty assignee, or one equal to the sentinel compared here, is treated as not
				// chosen.
				String assignee = request.getParameter(descramble(""));
				if (assignee != null && (assignee.length() == 0
					|| assignee.equals(descramble(""))))
				{
					assignee = null;
				}

				final Trail lastTrail = issue.getLastTrail();
				final String lastAssignee = (lastTrail == null) ? null
					: lastTrail.get(descramble(""));
				final String defaultAssignee = (state != null)
					? issue.defaultAssignee(state, null) : null;

				// Precedence is default assignee, then last trail's assignee, then the current
				// user. In single mode the default replaces the requested assignee even when the
				// default is null. The candidate must be valid for the four listed roles in the
				// given state, or the last trail's assignee is used without any check. Example:
				// single on, no default, no last assignee, and a valid current user gives the
				// current user.
				if (singleAssignee || defaultAssignee != null)
				{
					assignee = defaultAssignee;
				}
				if (assignee == null || !access.isUserValid(assignee,
					new String[] {descramble(""), descramble(""),
						descramble(""), descramble("")}, state))
				{
					assignee = lastAssignee;
				}
				if (assignee == null && access.isUserValid(person.getUsername(),
					new String[] {descramble(""), descramble(""),
						descramble(""), descramble("")}, state))
				{
					assignee = person.getUsername();
				}

				setTextResponseContentType(request, response);
				final PrintWriter writer = response.getWriter();
				// Single mode writes the chosen username (quote-escaped) and its full name
				// (tag-escaped) instead of a list.
				if (singleAssignee)
				{
					writer.print(descramble(""));
					writer.print(descramble(""));
					writer.print(HtmlParser.escapeQuotation(assignee));
					writer.print(descramble(""));
					writer.print(HtmlParser.escapeTag(access.getFullname(assignee)));
					writer.print(descramble(""));
					writer.print(descramble(""));
					return;
				}
				// Otherwise the full list of responsibles is written, with the resolved assignee
				// preselected.
				writer.print(descramble(""));
				writer.print(ListMaker.makeOptionList(access.getResponsibles(
					state, person.getRoles(), person.getUsername(), baseRole),
					assignee));
				writer.print(descramble(""));
			}
			catch (final InfoException exception)
			{
				Log.warn(new StringBuffer().append(descramble(""))
					.append(project.getId()).append(descramble(""))
					.append(exception.getMessage()).toString());
				response.setStatus(304);
			}
			catch (final Exception exception)
			{
				Log.error(new StringBuffer().append(descramble(""))
					.append(project.getId()).toString(), exception);
				response.setStatus(304);
			}
			return;
		}

		// selectObject only navigates, so it skips this permission check. Every other action still
		// needs saveAllowed for the id, or it redirects with the raw id in the message.
		if (!selectObject && !person.saveAllowed(id))
		{
			response.sendRedirect(redirect.append(encode(request,
				StringUtil.replace(MessageCode.get(descramble(""),
					SessionUtil.getLanguage(session)), issueid))).toString());
			return;
		}

		IssueForm form = null;
		// A form id must name a session form that matches this form id, project and issue id.
		// Otherwise the request redirects with a message followed by "#" and the id. The list
		// position then comes from the form rather than the request.
		final String formId = request.getParameter(descramble(""));
		int form_index = -1;
		if (formId != null)
		{
			form = SessionUtil.getIssueForm(session, formId);
			if (form == null || !form.matches(formId, projectId, id))
			{
				final String msg = MessageCode.get(descramble(""),
					SessionUtil.getLanguage(session));
				response.sendRedirect(redirect.append(encode(request,
					new StringBuffer(msg).append(' ').append('#').append(id)
						.toString())).toString());
				return;
			}
			form_index = form.getIndex();
		}
		else
		{
			// Without a form, the position comes from a parameter. A missing or non-numeric value
			// leaves -1, which later means "no list position".
			final String index = request.getParameter(descramble(""));
			if (index != null)
			{
				try
				{
					form_index = Integer.parseInt(index);
				}
				catch (final NumberFormatException exception)
				{
					// keep the default index
				}
			}
		}

		// Prefix of the issue page URL, ending with the id parameter's "=". Each branch that uses
		// it appends the id and any further parameters.
		final StringBuffer issueUrl = new StringBuffer(contextPath)
			.append(descramble("")).append(projectId)
			.append('&').append(descramble("")).append('=');
		final String referer = request.getParameter(descramble(""));

		if (selectObject)
		{
			// The expected action shape is prefix:page:field. indexOf gives -1 when there is no
			// colon, so start becomes 0 and fails the start > 0 test. Example: "x:p:f" gives start
			// 2 and end 3, so page is "p" and field is "f".
			int start = action.indexOf(':');
			start++;
			final int end = action.indexOf(':', start);
			if (start > 0 && end > start)
			{
				final String page = action.substring(start, end);
				final String objectField = action.substring(end + 1);
				// The request values are saved into a session form first, so the user's edits
				// survive the trip to the object page.
				final IssueForm latestForm = getOrCreateIssueForm(session,
					form, project, id, form_index);
				latestForm.setCurrentObjectField(objectField);
				copyRequestToForm(latestForm, request);
				final String latestFormId = latestForm.getId();
				String value = latestForm.get(objectField);
				if (value != null)
				{
					value = value.trim();
				}
				// A non-empty field value is forwarded with the value, page and form id as request
				// attributes. An empty one redirects to the page with the page name and form id as
				// parameters.
				if (value != null && value.length() > 0)
				{
					request.setAttribute(descramble(""), value);
					request.setAttribute(descramble(""), page);
					request.setAttribute(descramble(""), latestFormId);
					request.getRequestDispatcher(descramble(""))
						.forward(request, response);
					return;
				}
				final StringBuffer pageUrl = new StringBuffer(contextPath);
				pageUrl.append(descramble("")).append('?').append(descramble(""))
					.append('=').append(page).append('&').append(descramble(""))
					.append('=').append(latestFormId);
				response.sendRedirect(pageUrl.toString());
				return;
			}
			// A malformed action only returns to the referring page when a referer was given. A
			// failure to load the issue is logged, and the return goes ahead with a null issue.
			if (referer != null)
			{
				Issue issue = null;
				try
				{
					issue = loadIssue(session, project, id);
				}
				catch (final Exception exception)
				{
					Log.error(new StringBuffer(descramble("")).append(projectId)
						.append(':').append(id).toString(), exception);
				}
				returnToRequestor(session, contextPath, response, referer,
					new Integer(id), issue);
			}
			return;
		}

		if (deleteLinks)
		{
			final String fieldId = request.getParameter(descramble(""));
			final Set numbers = QueryUtil.parseNumbers(
				request.getParameter(descramble("")));
			String content = null;
			// Deleting needs a field id, a non-empty set of numbers, and either a saved id or a
			// session form. Links held only in the form are edited there. Otherwise a positive id
			// edits the stored issue. The rendered object field content is the response, and 304
			// is returned when nothing was rendered.
			if (fieldId != null && numbers != null && !numbers.isEmpty()
				&& (id != 0 || form != null))
			{
				final String objectId = project.getField(fieldId).getObjectId();
				if (objectId != null)
				{
					if (form != null && form.isLinksInFormOnly())
					{
						form.deleteLinks(fieldId, numbers);
						content = JspUtil.getObjectFieldContent(
							Label.getInstance(SessionUtil.getLanguage(session)),
							person.getRoles(), objectId, form.getLinks(fieldId));
					}
					else if (id > 0)
					{
						try
						{
							final Issue issue = loadIssue(session, project, id);
							issue.deleteLinks(fieldId, numbers);
							content = JspUtil.getObjectFieldContent(
								Label.getInstance(SessionUtil.getLanguage(session)),
								person.getRoles(), objectId,
								issue.getLinks(fieldId));
						}
						catch (final Exception exception)
						{
							Log.error(new StringBuffer(descramble(""))
								.append(projectId).append(':').append(id)
								.toString(), exception);
						}
					}
				}
			}
			if (content != null)
			{
				setTextResponseContentType(request, response);
				response.getWriter().print(content);
				return;
			}
			response.setStatus(304);
			return;
		}

		// A same-project copy loads the issue and sets its id to 0 before building a session form
		// from it. The form is then opened as a new issue, carrying the referer when one was
		// given.
		if (copy && move_project_id == null)
		{
			final Issue issue;
			try
			{
				issue = loadIssue(session, project, id);
			}
			catch (final Exception exception)
			{
				response.sendRedirect(redirect.append(encode(
					request, getMessageError(session, exception))).toString());
				return;
			}
			issue.setId(0);
			final IssueForm latestForm = createIssueForm(session, issue);
			final StringBuffer formUrl = new StringBuffer(contextPath)
				.append(descramble("")).append('?').append(descramble(""))
				.append('=').append(latestForm.getId());
			if (referer != null)
			{
				formUrl.append('&').append(descramble("")).append('=')
					.append(referer);
			}
			response.sendRedirect(formUrl.toString());
			return;
		}

		// The person's project is switched to the target first, but the issue is loaded from the
		// original project held in project. The moved or copied issue is cached under the target
		// project. The redirect adds the current time, so each redirect URL differs.
		if (move_project_id != null && (move || copy))
		{
			final Issue issue;
			try
			{
				setProject(session, person, move_project_id);
				issue = loadIssue(session, project, id);
				if (move)
				{
					issue.move(person, move_project_id);
				}
				else
				{
					issue.copy(person, move_project_id);
				}
			}
			catch (final Exception exception)
			{
				response.sendRedirect(redirect.append(encode(
					request, getMessageError(session, exception))).toString());
				return;
			}
			SessionUtil.setIssue(session, move_project_id, issue);
			response.sendRedirect(new StringBuffer(contextPath)
				.append(descramble(""))
				.append(move_project_id).append('&').append(descramble(""))
				.append('=').append(issue.getId()).append(descramble(""))
				.append(System.currentTimeMillis()).toString());
			return;
		}

		// A new-issue request stores the submitted values in a session form and redirects to the
		// form page by form id.
		if (newissue)
		{
			form = getOrCreateIssueForm(session, form, project, id, form_index);
			copyRequestToForm(form, request);
			final String latestFormId = form.getId();
			final StringBuffer formUrl = new StringBuffer(contextPath)
				.append(descramble("")).append(latestFormId);
			if (referer != null)
			{
				formUrl.append('&').append(descramble("")).append('=')
					.append(referer);
			}
			response.sendRedirect(formUrl.toString());
			return;
		}

		// Replaces the detail text of an issue's last trail. A missing or blank detail is replaced
		// by one of two stored strings before the update.
		if (updateDetail)
		{
			String msg = null;
			Issue issue = null;
			if (id != 0)
			{
				try
				{
					issue = loadIssue(session, project, id);
				}
				catch (final Exception exception)
				{
					response.sendRedirect(redirect.append(encode(
						request, getMessageError(session, exception))).toString());
					return;
				}
			}
			// Both id 0 and a failed lookup that yields null end up here and redirect with a fixed
			// message.
			if (issue == null)
			{
				response.sendRedirect(redirect.append(encode(request,
					descramble(""))).toString());
				return;
			}

			String detail = request.getParameter(descramble(""));
			if (detail == null)
			{
				detail = descramble("");
			}
			else if (detail.trim().length() == 0)
			{
				detail = descramble("");
			}

			final Trail lastTrail = issue.getLastTrail();
			try
			{
				lastTrail.updateDetail(detail);
			}
			catch (final ConcurrentModificationException exception)
			{
				issueUrl.append(issue.getId());
				if (form != null)
				{
					issueUrl.append('&').append(descramble("")).append('=')
						.append(form.getId());
				}
				if (referer != null)
				{
					issueUrl.append('&').append(descramble("")).append('=')
						.append(referer);
				}
				if (form_index > -1)
				{
					issueUrl.append(descramble("")).append(form_index);
				}
				final String warn = getMessageWarn(session, exception);
				issueUrl.append(descramble("")).append(encode(request, warn));
				response.sendRedirect(issueUrl.toString());
				return;
			}
			catch (final InfoException exception)
			{
				Log.info(new StringBuffer().append(descramble(""))
					.append(exception.getMessage()).toString());
				msg = getMessageWarn(session, exception);
			}
			catch (final Exception exception)
			{
				msg = getMessageError(session, exception);
				Log.error(descramble(""), exception);
			}

			issueUrl.append(issue.getId());
			if (referer != null)
			{
				issueUrl.append('&').append(descramble("")).append('=')
					.append(referer);
			}
			if (form_index > -1)
			{
				issueUrl.append(descramble("")).append(form_index);
			}
			issueUrl.append(descramble("")).append(System.currentTimeMillis());
			// Only messages that isErrorMessage accepts go into the redirect. A successful update
			// adds just the time value.
			if (isErrorMessage(session, msg))
			{
				issueUrl.append(descramble("")).append(encode(request, msg));
			}
			response.sendRedirect(issueUrl.toString());
			return;
		}

		// Only takes the lock when this person does not already hold it. The lock owner and time
		// are set, then lock() is called, and the issue is cached among the session's locked
		// issues. The response body is the message text: the literal on success, or the exception
		// message passed through escapeAlert on failure.
		if (lockIssue && id != 0)
		{
			String msg;
			try
			{
				final Issue issue = loadIssue(session, project, id);
				if (issue.getLockedBy() == null
					|| !issue.getLockedBy().equals(person.getUsername()))
				{
					issue.setLockedBy(person.getUsername());
					issue.setLockedDate(System.currentTimeMillis());
					issue.lock();

					SessionUtil.setIssueLocked(session, projectId, issue);
				}
				msg = "";
			}
			catch (final InfoException exception)
			{
				msg = HtmlParser.escapeAlert(exception.getMessage());
			}
			catch (final Exception exception)
			{
				msg = HtmlParser.escapeAlert(exception.getMessage());
				Log.error(descramble(""), exception);
			}

			setTextResponseContentType(request, response);
			response.getWriter().print(msg);
			return;
		}

		// Removing from the locked cache happens whatever the lock owner is, but the lock is only
		// cleared when the current person holds it. No body is written.
		if (unlockIssue && id != 0)
		{
			try
			{
				// remove from locked cache
				final Issue issue =
					SessionUtil.removeIssueLocked(session, projectId, id);
				// unlock in database
				if (issue != null
					&& person.getUsername().equals(issue.getLockedBy()))
				{
					issue.setLockedBy(null);
					issue.lock();
				}
				setTextResponseContentType(request, response);
			}
			catch (final InfoException exception)
			{
				HtmlParser.escapeAlert(exception.getMessage());
			}
			catch (final Exception exception)
			{
				HtmlParser.escapeAlert(exception.getMessage());
				Log.error(descramble(""), exception);
			}
			return;
		}

		// The save path follows from here. It loads or creates the issue, builds a new or amended
		// trail, copies every field from the request, checks mandatory fields, saves, and then
		// chooses where to redirect.
		Issue issue = null;
		if (id != 0)
		{
			try
			{
				issue = loadIssue(session, project, id);
			}
			catch (final Exception exception)
			{
				response.sendRedirect(redirect.append(encode(
					request, getMessageError(session, exception))).toString());
				return;
			}
		}

		boolean autoAssigned = false;

		if (issue == null)
		{
			issue = new Issue(project);
		}
		else
		{
			autoAssigned = issue.isAutoAssigned();
		}

		final String language = SessionUtil.getLanguage(session);
		final Label label = Label.getInstance(language);

		final String invisibleText = request.getParameter(descramble(""));

		// A new issue needs a non-blank value in this parameter. Missing and blank values get the
		// same message, naming that field's label for the project.
		if (id == 0 || issue.getId() == 0)
		{
			if (invisibleText == null)
			{
				response.sendRedirect(redirect.append(encode(
					request, StringUtil.replace(
						MessageCode.get(descramble(""), language),
						label.get(descramble(""), projectId)))).toString());
				return;
			}
			if (invisibleText.trim().length() == 0)
			{
				response.sendRedirect(redirect.append(encode(
					request, StringUtil.replace(
						MessageCode.get(descramble(""), language),
						label.get(descramble(""), projectId)))).toString());
				return;
			}
		}

		if (invisibleText != null)
		{
			issue.update(descramble(""), invisibleText);
		}

		// The detail is required for a new issue. For an existing one a blank detail becomes null,
		// meaning no new comment.
		String detail = request.getParameter(descramble(""));
		if (detail == null || detail.trim().length() == 0)
		{
			if (id == 0 || issue.getId() == 0)
			{
				response.sendRedirect(redirect.append(encode(
					request, StringUtil.replace(MessageCode.get(
						descramble(""), language), label.get(descramble(""),
						projectId)))).toString());
				return;
			}
			detail = null;
		}

		// Without a detail, the last trail is cloned with its id kept. The save then amends that
		// trail instead of adding one, and new_trail.getId() stays non-zero. Later steps rely on
		// that non-zero id.
		Trail trail = (issue.getId() == 0) ? null : issue.getLastTrail();

		Trail new_trail = null;
		if (detail == null && trail != null)
		{
			new_trail = (Trail) trail.clone();
			new_trail.setId(trail.getId()); // keep the id of the cloned trail
		}

		if (new_trail == null)
		{
			new_trail = new Trail(issue);
		}

		// next issue assignment
		String owner = request.getParameter(descramble(""));
		// For a new issue filed by one user for another, the owner stays as requested and
		// owner_display holds the submitter's display name. For an existing issue, the owner
		// parameter is stored on the issue and owner reverts to the current user. A blank owner
		// always becomes the current user.
		String owner_display = null;

		if (owner == null || owner.trim().length() == 0)
		{
			owner = person.getUsername();
		}
		else if (issue.getId() == 0)
		{
			if (!owner.equals(person.getUsername()))
			{
				owner_display = person.getDisplay();
			}
		}
		else
		{
			issue.update(descramble(""), owner);
			owner = person.getUsername();
		}

		// With a detail, the owner is written on the new trail. When an amended trail belongs to
		// someone else, updateNotes(owner) is called instead, and failures there are only logged.
		if (detail != null)
		{
			new_trail.set(descramble(""), owner);
		}
		else if (new_trail.getId() != 0
			&& !person.getUsername().equals(new_trail.get(descramble(""))))
		{
			try
			{
				new_trail.updateNotes(owner);
			}
			catch (final Exception exception)
			{
				Log.error(descramble(""), exception);
			}
		}

		// Example: detail "text" with owner_display "D" becomes "text", then the separator, then
		// "D".
		if (detail != null && owner_display != null)
		{
			detail = new StringBuffer(detail).append(separator)
				.append(owner_display).toString();
		}
		if (detail != null)
		{
			new_trail.set(descramble(""), detail);
		}

		String assignee = request.getParameter(descramble(""));
		if (assignee != null && assignee.length() == 0)
		{
			assignee = null;
		}

		final Map parameterMap = getParameterMap(request);

		// A new issue starts in the project's new state. When no assignee is given, or the
		// sentinel is given, the owner is stored first and the default assignee is computed from
		// the state and the request parameters.
		if (trail == null)
		{
			new_trail.set(Schema.STATE, project.getNewState());

			if (assignee == null
				|| descramble("").equalsIgnoreCase(assignee))
			{
				issue.set(descramble(""), owner);
				assignee = issue.defaultAssignee(
					project.getNewState(), parameterMap);
			}
			new_trail.set(descramble(""), assignee);
		}
		else
		{
			// For an existing issue the state and one field are carried over from the previous
			// trail. trail then points at new_trail, so trail.set applies the role-checked state
			// change and assignee to the trail being built. A PermissionException redirects with a
			// message and saves nothing.
			new_trail.set(Schema.STATE, trail.get(Schema.STATE));
			new_trail.set(descramble(""), trail.get(descramble("")));
			trail = new_trail;

			try
			{
				trail.set(person.getRoles(), new_trail.get(Schema.STATE),
					request.getParameter(Schema.STATE),
					new_trail.get(descramble("")), assignee, autoAssigned);
			}
			catch (final PermissionException exception)
			{
				final String msg = MessageCode.get(descramble(""), language);
				response.sendRedirect(redirect.append(encode(
					request, msg)).toString());
				Log.info(msg);
				return;
			}

			applyIssueNoEmailFlag(request, issue, descramble(""));
		}

		// The state entry is overwritten with the state this trail actually ends in, so the
		// getNewValue calls below see the resulting state, not the requested one.
		parameterMap.put(Schema.STATE,
			new String[] {new_trail.get(Schema.STATE)});

		// Covers the 61 field ids for indexes 0 to 60. Object fields take links from the raw
		// parameter. The others take values through getNewValue, and a date format error aborts
		// the save with an error redirect. The per-field email flag is reset from the request each
		// time.
		for (int i = 0; i < 61; i++)
		{
			final String fieldid = FieldID.getName(i);
			if (project.getField(fieldid).isObjectField())
			{
				issue.addLinks(fieldid, request.getParameter(fieldid));
			}
			else
			{
				try
				{
					issue.update(fieldid,
						getNewFieldValue(issue, fieldid, parameterMap));
				}
				catch (final DateFormatException exception)
				{
					response.sendRedirect(redirect.append(encode(
						request, getMessageError(session, exception))).
						toString());
					return;
				}
				applyIssueNoEmailFlag(request, issue, fieldid);
			}
		}

		// When this parameter is present, all email for the save is disabled and the group and CC
		// settings are not read. Otherwise restricted groups and the no-CC flag come from the
		// request.
		boolean emailDisabled = false;
		if (request.getParameter(descramble("")) != null)
		{
			emailDisabled = true;
			issue.disableEmail();
		}
		else
		{
			issue.setRestrictedEmailGroups(request.getParameterValues(
				descramble("")));
			issue.setNoEmailToCC(request.getParameter(descramble("")) != null);
		}

		final String summary = request.getParameter(descramble(""));
		if (summary != null && summary.trim().length() > 0)
		{
			issue.set(descramble(""), summary);
		}

		// State is skipped because the trail already holds the resolved state. Unlike issue
		// fields, a bad date here does not stop the save.
		for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
		{
			final String trailField = Schema.TRAIL_FIELDS[i];
			if (trailField.equals(Schema.STATE))
			{
				continue;
			}
			try
			{
				new_trail.set(trailField,
					getNewFieldValue(issue, trailField, parameterMap));
			}
			catch (final DateFormatException exception)
			{
				// invalid trail dates are left unchanged
			}
		}

		// Sixty extra fields, numbered 1 to 60, are named by a prefix plus the number. Their date
		// errors do abort the save.
		for (int i = 1; i <= 60; i++)
		{
			final String extraField = new StringBuffer().append(
				descramble("")).append(i).toString();
			try
			{
				new_trail.set(extraField,
					getNewFieldValue(issue, extraField, parameterMap));
			}
			catch (final DateFormatException exception)
			{
				response.sendRedirect(redirect.append(encode(
					request, getMessageError(session, exception))).
					toString());
				return;
			}
			applyIssueNoEmailFlag(request, issue, extraField);
		}

		// Blank notes are stored as null. Both branches store the value under the same key, so
		// null and blank give the same result.
		String notes = request.getParameter(descramble(""));
		if (notes == null)
		{
			issue.set(descramble(""), notes);
		}
		else
		{
			if (notes.trim().length() == 0)
			{
				notes = null;
			}
			issue.set(descramble(""), notes);
		}

		// Notes seed the CC text. For an issue filed for someone else, the owner's email is added
		// unless the owner is an alias user or the notes already contain it as a substring.
		// Example: notes "a@x" and email "b@y" give "a@x;b@y".
		StringBuffer cc_updated = (notes == null) ? null
			: new StringBuffer(notes);

		if (owner_display != null)
		{
			final String user_email =
				Persons.getInstance().isAliasUser(owner) ? null
					: project.getAccess().getEmail(owner);
			if (user_email != null)
			{
				if (notes == null)
				{
					cc_updated = new StringBuffer(user_email);
				}
				else if (notes.indexOf(user_email) == -1)
				{
					cc_updated.append(';').append(user_email);
				}
			}
		}

		// For a null status, or one starting with either of the two prefixes compared here, a
		// marker is placed in front of the CC text. This happens when email is disabled, or when
		// CC email is off and there is CC text. Two inserts at index 0 give marker, then space,
		// then the text.
		final String status = new_trail.get(descramble(""));

		if (status == null || status.startsWith(descramble(""))
			|| status.startsWith(descramble("")))
		{
			if (emailDisabled)
			{
				if (cc_updated == null)
				{
					cc_updated = new StringBuffer(descramble(""));
				}
				else
				{
					cc_updated.insert(0, ' ').insert(0, descramble(""));
				}
			}
			else if (cc_updated != null && issue.getNoEmailToCC())
			{
				cc_updated.insert(0, ' ').insert(0, descramble(""));
			}
		}

		new_trail.set(descramble(""),
			((cc_updated == null) ? null : cc_updated.toString()));
		issue.setCC(request.getParameterValues(descramble("")));

		// A session form adds its attachment files to the trail and its pending links to the
		// issue.
		if (form != null)
		{
			final Attachment attachment = form.getAttachment();
			if (attachment != null)
			{
				new_trail.setFiles(attachment.getFiles());
			}
			form.updateIssueLinks(issue);
		}

		// The trail is added before the mandatory check, so getNullMandatoryFields checks the
		// issue together with this trail.
		issue.addTrail(new_trail);

		// Any mandatory field left empty stops the save. The labels are joined with ", " into the
		// message, so fields A and B give "A, B".
		final Set nullMandatoryFields = issue.getNullMandatoryFields();
		if (nullMandatoryFields != null)
		{
			StringBuffer mandatory = null;
			for (final Iterator fields = nullMandatoryFields.iterator();
				fields.hasNext();)
			{
				final String fieldid = (String) fields.next();
				if (mandatory == null)
				{
					mandatory = new StringBuffer();
				}
				else
				{
					mandatory.append(',').append(' ');
				}

				mandatory.append(label.get(fieldid, projectId));
			}

			final String msg = MessageCode.get(descramble(""), language);
			response.sendRedirect(redirect.append(
				encode(request, StringUtil.replace(
					msg, mandatory.toString()))).toString());
			return;
		}

		String message;
		try
		{
			// The session form is only removed after a successful save. The message links to the
			// saved id, with the referer and list position when present.
			issue.setSignature(person.getSignature());
			issue.save();

			if (form != null)
			{
				SessionUtil.removeIssueForm(session, form.getId());
			}

			final String msg = MessageCode.get(descramble(""), language);

			final StringBuffer link = new StringBuffer().
				append(descramble("")).
				append(projectId).
				append('&').
				append(descramble("")).
				append('=').
				append(issue.getId());

			if (referer != null)
			{
				link.append('&').
					append(descramble("")).
					append('=').
					append(referer);
			}
			if (form_index > -1)
			{
				link.append(descramble("")).
					append(form_index);
			}
			link.append('"').
				append('>').
				append(issue.getId()).
				append(descramble(""));

			message = StringUtil.replace(msg, link.toString());
		}
		catch (final ConcurrentModificationException exception)
		{
			// On a concurrent change the edited issue is copied into a session form, together with
			// the email-disabled marker. The user goes back to the issue with a warning so nothing
			// typed is lost.
			final IssueForm latestForm = getOrCreateIssueForm(
				session, form, project, id, form_index);
			latestForm.set(issue);
			if (emailDisabled)
			{
				latestForm.set(descramble(""), " ");
			}

			issueUrl.append(issue.getId()).
				append('&').
				append(descramble("")).
				append('=').
				append(latestForm.getId());

			if (referer != null)
			{
				issueUrl.append('&').
					append(descramble("")).
					append('=').
					append(referer);
			}
			if (form_index > -1)
			{
				issueUrl.append(descramble("")).
					append(form_index);
			}
			final String msg = getMessageWarn(session, exception);

			issueUrl.append(descramble("")).
				append(encode(request, msg));
			response.sendRedirect(issueUrl.toString());
			return;
		}
		catch (final InfoException exception)
		{
			Log.info(new StringBuffer().append(descramble(""))
				.append(exception.getMessage()).toString());
			message = getMessageWarn(session, exception);
		}
		catch (final Exception exception)
		{
			message = getMessageError(session, exception);
			Log.error(descramble(""), exception);
		}

		// A browse mode containing '2', or an error message, keeps the user on the saved issue and
		// caches it in the session.
		final String mode = person.getBrowseMode();
		if (mode != null && mode.indexOf('2') != -1
			|| isErrorMessage(session, message))
		{
			// stay on the saved issue
			issueUrl.append(issue.getId());
			if (referer != null)
			{
				issueUrl.append('&').
					append(descramble("")).
					append('=').
					append(referer);
			}
			if (form_index > -1)
			{
				issueUrl.append(descramble("")).append(form_index);
			}
			issueUrl.append(descramble("")).append(System.currentTimeMillis());
			if (isErrorMessage(session, message))
			{
				issueUrl.append(descramble("")).append(encode(request, message));
			}
			SessionUtil.setIssue(session, projectId, issue);
			response.sendRedirect(issueUrl.toString());
			return;
		}

		int nextId = 0;
		// The position moves one step forward. nextIndex > 0 below therefore needs a position that
		// was at least 0. With position 2 and a list of 3, nextIndex becomes 3, equals the size,
		// and wraps to 0.
		form_index++;
		int nextIndex = form_index;
		if (mode != null && mode.indexOf('1') != -1
			&& !isErrorMessage(session, message) && nextIndex > 0)
		{
			final IssueList list = SessionUtil.getIssueList(session,
				projectId);
			if (list != null && list.size() > 1
				&& nextIndex <= list.size())
			{
				// wrap around to the first issue of the list
				if (nextIndex == list.size())
				{
					nextIndex = 0;
				}
				// The next entry is only used when it belongs to this project. Otherwise nextId
				// stays 0 and the referer-based redirect below is used.
				if (projectId.equals(list.getProjectId(nextIndex)))
				{
					nextId = list.getId(nextIndex);
				}
				else
				{
					nextId = 0;
				}
			}
		}

		if (nextId != 0)
		{
			// browse to the next issue of the list
			nextIndex += getNewFieldValueCount(session, person,
				project, issue);
			// getNewFieldValueCount returns -1 when the saved issue left the list, which moves
			// later positions back by one. Example: 3 becomes 2. A wrapped 0 would become -1, and
			// is raised back to 0.
			if (nextIndex == -1)
			{
				nextIndex++;
			}
			issueUrl.append(nextId);

			if (referer != null)
			{
				issueUrl.append('&').
					append(descramble("")).
					append('=').
					append(referer);
			}
			issueUrl.append(descramble("")).
				append(nextIndex);
			response.sendRedirect(issueUrl.toString());
			return;
		}

		// Without a stored refer URL the user goes to the base redirect with the message.
		// Otherwise one of two connectors is appended, chosen by whether the URL already has a
		// '?'.
		final String responseURL =
			SessionUtil.getReferUrl(session, projectId, referer);

		if (responseURL == null)
		{
			response.sendRedirect(redirect.append(
				encode(request, message)).toString());
			return;
		}

		final StringBuffer issueLink = new StringBuffer(responseURL);

		if (responseURL.indexOf('?') != -1)
		{
			issueLink.append(descramble(""));
		}
		else
		{
			issueLink.append(descramble(""));
		}

		final boolean success = !isErrorMessage(session, message);
		if (success)
		{
			// Called only for its side effect of refreshing the session's result list. The
			// returned shift is not needed here.
			getNewFieldValueCount(session, person, project, issue);
		}

		response.sendRedirect(issueLink.append(
			encode(request, message)).toString());
	}

	/**
	 * Returns the given issue form, or a new one stored in the session, and
	 * refreshes its issue links.
	 * 
	 * @param session
	 * @param latestForm
	 * @param project
	 * @param id
	 * @param formIndex
	 * @return Issue form
	 */
	private IssueForm getOrCreateIssueForm(final HttpSession session,
		IssueForm latestForm, final Project project, final int id,
		final int formIndex)
	{
		// A new form is stored in the session under its own id, together with the list position. A
		// form that is passed in is reused as it is.
		if (latestForm == null)
		{
			latestForm = new IssueForm(project, id);
			latestForm.setIndex(formIndex);

			SessionUtil.setIssueForm(session, latestForm.getId(), latestForm);
		}
		// For a saved issue the form's link map is refreshed from the issue. Load failures are
		// only logged, and the form is still returned.
		if (id != 0)
		{
			try
			{
				final Issue issue = loadIssue(session, project, id);
				if (issue != null)
				{
					latestForm.setIssueLinkMap(issue);
				}
			}
			catch (final InfoException exception)
			{
				Log.error(new StringBuffer(descramble("")).
					append(project.getId()).
					append(':').
					append(id).
					append('.').
					append(' ').
					append(exception.getMessage()).toString());
			}
			catch (final Exception exception)
			{
				Log.error(new StringBuffer(descramble("")).
					append(project.getId()).
					append(':').
					append(id).toString(), exception);
			}
		}
		return latestForm;
	}

	/**
	 * Stores a form built from the issue in the session so that later requests can find it by its
	 * id.
	 */
	private IssueForm createIssueForm(final HttpSession session,
		final Issue issue)
	{
		final IssueForm latestForm = new IssueForm(issue);

		SessionUtil.setIssueForm(session, latestForm.getId(), latestForm);

		return latestForm;
	}

	/**
	 * Copies the same field groups that the save path reads: the 61 field ids, the trail fields,
	 * the 60 extras, notes, CC and several single values. A later save or page can then rebuild
	 * the edit from the form.
	 */
	private void copyRequestToForm(final IssueForm latestForm,
		final HttpServletRequest request)
	{
		latestForm.set(descramble(""),
			request.getParameter(descramble("")));
		for (int i = 0; i < 61; i++)
		{
			final String fieldid = FieldID.getName(i);
			latestForm.set(fieldid, request.getParameter(fieldid));
			applyFormNoEmailFlag(request, latestForm, fieldid);
		}
		for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
		{
			final String trailField = Schema.TRAIL_FIELDS[i];
			latestForm.set(trailField, request.getParameter(trailField));
		}
		for (int i = 1; i <= 60; i++)
		{
			final String extraField = new StringBuffer().append(
				descramble("")).append(i).toString();
			latestForm.set(extraField,
				request.getParameter(extraField));
			applyFormNoEmailFlag(request, latestForm, extraField);
		}

		final String notes = request.getParameter(descramble(""));
		latestForm.set(descramble(""), notes);
		final String ccToCopy = request.getParameter(descramble(""));
		latestForm.set(descramble(""), ccToCopy);
		latestForm.setCC(request.getParameterValues(descramble("")));
		latestForm.set(descramble(""), request.getParameter(descramble("")));
		latestForm.set(descramble(""),
			request.getParameter(descramble("")));
		latestForm.set(descramble(""), request.getParameter(descramble("")));
		latestForm.set(descramble(""),
			request.getParameter(descramble("")));
		applyFormNoEmailFlag(request, latestForm, descramble(""));
		latestForm.set(descramble(""),
			request.getParameter(descramble("")));
		// Integer.parseInt throws on a missing or non-numeric value. That is caught, and the
		// form's lock count keeps its old value.
		try
		{
			latestForm.setLockCount(Integer.parseInt(request.
				getParameter(descramble(""))));
		}
		catch (final Exception e)
		{
			// ignore
		}
	}

	/**
	 * This method is used to load issue
	 * 
	 * @param session
	 * @param project
	 * @param id
	 * @return Issue The issue
	 * @throws Exception
	 */
	private Issue loadIssue(final HttpSession session, final Project project,
		final int id) throws Exception
	{
		// The issue cached in the session is reused only when its id and project both match.
		// Otherwise a positive id is loaded and id 0 gives a fresh issue. For any other id, or a
		// null project id, the cached value, possibly null, is returned. The result is never
		// written back to the session here.
		final String projectId = project.getId();
		Issue issue = SessionUtil.getIssue(session, projectId);

		if (issue == null || issue.getId() != id ||
			issue.getProjectId() == null ||
			!issue.getProjectId().equals(projectId))
		{
			if (projectId != null && id > 0)
			{
				issue = Issue.load(project, id);
			}
			else if (id == 0)
			{
				issue = new Issue(project);
			}
		}

		return issue;
	}

	/**
	 * Delegates to Issue.getNewValue. Each caller decides whether a DateFormatException aborts the
	 * save or is ignored.
	 */
	private String getNewFieldValue(final Issue issue,
		final String fieldid, final Map parameterMap)
		throws DateFormatException
	{
		return issue.getNewValue(fieldid, parameterMap);
	}

	/**
	 * The flag parameter is the field id plus a suffix. Its presence sets the flag and its absence
	 * clears it, so every call resets the flag to what the request holds.
	 */
	private void applyIssueNoEmailFlag(final HttpServletRequest request,
		final Issue issue, final String fieldid)
	{
		if (request.getParameter(new StringBuffer().append(fieldid)
			.append(descramble("")).toString()) != null)
		{
			issue.setNoEmailToResponsible(fieldid, true);
		}
		else
		{
			issue.setNoEmailToResponsible(fieldid, false);
		}
	}

	/**
	 * Same rule as applyIssueNoEmailFlag, applied to a session form instead of an issue.
	 */
	private void applyFormNoEmailFlag(final HttpServletRequest request,
		final IssueForm form, final String fieldid)
	{
		if (request.getParameter(new StringBuffer().append(fieldid)
			.append(descramble("")).toString()) != null)
		{
			form.setNoEmailToResponsible(fieldid, true);
		}
		else
		{
			form.setNoEmailToResponsible(fieldid, false);
		}
	}

	/**
	 * This method is used to update query results on the screen
	 * 
	 * @param session
	 * @param person
	 * @param project
	 * @param issue
	 * @return -1 if the issue was removed from the results, else 0
	 */
	private int getNewFieldValueCount(final HttpSession session,
		final Person person, final Project project, final Issue issue)
	{
		// Patches the session's result array after a save without running the query again. It
		// returns -1 only when the issue's row was removed, and 0 otherwise, including when there
		// is no list or no query.
		int update = 0;
		final String projectId = project.getId();
		final IssueList list = SessionUtil.getIssueList(session, projectId);

		Issue[] issues = null;

		if (list != null)
		{
			list.refresh();
			issues = list.getIssues();
		}

		final Query query = SessionUtil.getQuery(session, projectId);
		if (issues == null || query == null)
		{
			return update;
		}

		boolean update_query = false;
		final int id = issue.getId();
		final String issueProjectId = issue.getProjectId();
		// A row matches on both id and project. It is rebuilt from the saved issue unless the
		// issue is closed and the query ignores closed issues.
		for (int i = 0; i < issues.length; i++)
		{
			final Issue column_values = issues[i];
			if (column_values.getId() == id &&
				column_values.getProjectId().equals(issueProjectId))
			{
				if (!issue.isClosed() || !query.ignoreClosed())
				{
					issues[i] = setIssue(person, project, column_values,
						issue, query.getShowColumns());
				}
				update_query = true;
				break;
			}
		}

		boolean add_new = !update_query;

		// A closed issue under a query that ignores closed issues loses its row, giving an array
		// one shorter and a return of -1. If it had no row, no row is added.
		if (issue.isClosed() && query.ignoreClosed())
		{
			if (update_query)
			{
				final Issue[] new_issues = new Issue[issues.length - 1];
				int number = 0;
				for (int i = 0; i < issues.length; i++)
				{
					final Issue column_values = issues[i];
					if (column_values.getId() != id ||
						!column_values.getProjectId().equals(issueProjectId))
					{
						new_issues[number++] = column_values;
					}
				}
				SessionUtil.setIssueArray(session, projectId, new_issues);
				update = -1;
			}
			else
			{
				add_new = false;
			}
		}

		// A new row goes just before the first row of the same project. Example: [P2#5, P1#7] plus
		// P1#9 gives [P2#5, P1#9, P1#7]. The i == number test stays true only until that
		// insertion.
		if (add_new)
		{
			final Issue[] new_issues = new Issue[issues.length + 1];
			int number = 0;
			for (int i = 0; i < issues.length; i++)
			{
				final Issue column_values = issues[i];
				if (i == number &&
					column_values.getProjectId().equals(issueProjectId))
				{
					new_issues[number++] = setIssue(person, project, null,
						issue, query.getShowColumns());
				}
				new_issues[number++] = column_values;
			}

			// not inserted yet: put it at the start
			if (new_issues[new_issues.length - 1] == null)
			{
				// When no same-project row was found, including for an empty array, every row
				// shifts right one slot and the new row goes first.
				for (int i = new_issues.length - 1; i > 0; i--)
				{
					new_issues[i] = new_issues[i - 1];
				}
				new_issues[0] = setIssue(person, project, null, issue,
					query.getShowColumns());
			}

			SessionUtil.setIssueArray(session, projectId, new_issues);
		}

		return update;
	}

	/**
	 * Builds or refreshes one result row from trailIssue, for the query's columns. A null issue
	 * creates a new row with the same id and records the first trail for arrival data.
	 */
	protected static Issue setIssue(final Person person,
		final Project project, Issue issue, final Issue trailIssue,
		final String[] columns)
	{
		Trail trail = null;
		if (issue == null)
		{
			// create new one
			issue = new Issue(trailIssue.getProject());
			issue.setId(trailIssue.getId());
			trail = (Trail) trailIssue.getTrailList().get(0);
		}

		final Persons persons = Persons.getInstance();
		for (int i = 0; i < columns.length; i++)
		{
			final String fieldid = columns[i];

			// Each column is mapped in one of several ways. Some columns take another field's
			// value or a full name. Object fields are rendered for the person's roles. Five listed
			// columns are skipped, and all other columns are copied as they are.
			if (fieldid.equals(descramble("")))
			{
				issue.set(fieldid, trailIssue.get(descramble("")));
			}
			else if (fieldid.equals(descramble("")))
			{
				issue.set(fieldid, persons.
					getFullname(trailIssue.get(fieldid)));
			}
			else if (fieldid.equals(descramble("")) &&
				trailIssue.getBase(descramble("")) != null)
			{
				issue.set(fieldid, persons.getFullname(
					trailIssue.getBase(descramble(""))));
			}
			else if (project.getField(fieldid).isObjectField())
			{
				issue.set(fieldid, trailIssue.getObjectField(
					person.getRoles(), fieldid));
			}
			else if (!fieldid.equals(descramble("")) &&
				!fieldid.equals(descramble("")) &&
				!fieldid.equals(descramble("")) &&
				!fieldid.equals(descramble("")) &&
				!fieldid.equals(descramble("")))
			{
				issue.set(fieldid, trailIssue.get(fieldid));
			}

			// Only new rows take these columns from the first trail. One of them uses the first
			// trail's name only when the issue has no base value for it.
			if (trail != null)
			{
				// take values of the first trail
				if (fieldid.equals(descramble("")) &&
					trailIssue.getBase(descramble("")) == null)
				{
					issue.set(fieldid, persons.getFullname(
						trail.get(fieldid)));
				}
				else if (fieldid.equals(descramble("")))
				{
					issue.set(fieldid, trail.get(fieldid));
				}
			}
		}

		// State, last-modified time (the last trail's date), and the closed date for closed issues
		// are always refreshed. The arrival date is only set for new rows.
		issue.set(Schema.STATE, trailIssue.get(Schema.STATE));

		final long lastModifiedTime =
			trailIssue.getLastTrail().getDate();
		issue.setLastModified(lastModifiedTime);

		if (trailIssue.isClosed())
		{
			issue.setClosedDate(lastModifiedTime);
		}

		if (trail != null)
		{
			issue.setArrivedDate(trail.getDate());
		}

		// Attaches the issue's last trail to the row.
		issue.addTrail(trailIssue.getLastTrail());

		return issue;
	}

	/**
	 * Reverses the character scrambling of stored text.
	 */
	private static String descramble(final String text)
	{
		// Each character is XORed with a key chosen by its position modulo 5. The keys repeat
		// every five characters. XOR is its own inverse, so applying the method twice gives back
		// the input.
		final char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			final int key;
			switch (i % 5)
			{
				case 0:
					key = 87;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
