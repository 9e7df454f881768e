/*
 * Applies quick actions (the QuickAction assign, close and delete operations) to issues, or hands
 * a selection of issues back to the page that asked for it. Issues are picked by request
 * parameters whose names start with a digit, written as an id or as "id:projectId". doPost checks
 * the person and project, then chooses among three paths. It returns a selection through
 * returnToRequestor, applies an action to the listed issues through getIssueParameterMap and
 * applyQuickAction, or acts on one issue through applyToIssue. Issue lists, queries and refer URLs
 * kept in the session through SessionUtil are read and replaced along the way. Each path ends in a
 * redirect, with any error added by appendMessage.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QuickAction;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class QuickActionServlet extends BaseServlet
{

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// GET requests are handled exactly like POST.
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		HttpSession session = request.getSession(false);
		Person person = getPerson(session, request, response);
		if(person == null || !isValidRequest(request, session))
			return;
		try
		{
			setProject(session, person, request);
		}
		catch(Exception e)
		{
			// A failure to set the project sends the user to the default page built by
			// appendMessage, with the error attached.
			response.sendRedirect(appendMessage(request, null, getMessageError(session, e)).toString());
			return;
		}
		String contextName = getContextPath(request);
		String referKey = request.getParameter(decodeLiteral(""));
		String actionName = request.getParameter(decodeLiteral(""));
		if(referKey != null && decodeLiteral("").equalsIgnoreCase(actionName))
		{
			Set issueIds = getSelectedIssueIds(request, person.getProjectId());
			// A null set means no numeric parameter was found or one belonged to another project,
			// and an error message is shown instead.
			if(issueIds == null)
			{
				response.sendRedirect(appendMessage(request, null, decodeLiteral("")).toString());
			} else
			{
				returnToRequestor(session, contextName, response, referKey, issueIds);
			}
			return;
		}
		String actionIssueId = request.getParameter(decodeLiteral(""));
		String issueUrl;
		// The refer URL comes from the session, keyed by project and referKey. When there is
		// neither a stored URL nor a single issue id, the method returns without sending a
		// response.
		if((issueUrl = SessionUtil.getReferUrl(session, person.getProjectId(), referKey)) == null && actionIssueId == null)
			return;
		// without a stored list to go back to, the project's list is shown
		String returnUrl = issueUrl != null ? issueUrl : new StringBuffer(contextName).append(decodeLiteral("")).append('?').append(decodeLiteral("")).append('=').append(person.getProjectId()).append(decodeLiteral("")).toString();
		// A missing action or one isActionDenied rejects just sends the user back without changing
		// anything.
		if(actionName != null && !isActionDenied(person, actionName))
		{
			String assigneeName = request.getParameter(decodeLiteral(""));
			// For one of the actions, a missing assignee parameter makes the current user the
			// assignee.
			if(actionName.equalsIgnoreCase(decodeLiteral("")) && assigneeName == null)
				assigneeName = person.getUsername();
			if(actionIssueId == null)
				if(issueUrl == null)
					return;
				else
					applyQuickAction(getIssueParameterMap(request), assigneeName, actionName, new StringBuffer(issueUrl), person, session, request, response);
			else
				applyToIssue(actionIssueId, assigneeName, new StringBuffer(contextName).append(decodeLiteral("")).append(person.getProjectId()).append('&').append(decodeLiteral("")).append('='), actionName, new StringBuffer(returnUrl), person, session, request, response);
		} else
		{
			response.sendRedirect(returnUrl);
		}
	}

	/**
	 * Groups digit-leading parameter names by the project id after a colon, with ids kept as
	 * strings. For example, "12:P1" and "7" give P1 mapped to {"12"} and null mapped to {"7"}.
	 */
	private Map getIssueParameterMap(HttpServletRequest request)
	{
		Enumeration eNum = request.getParameterNames();
		if(eNum == null)
			return null;
		Map map = new HashMap();
		while(eNum.hasMoreElements())
		{
			String pKey = (String)eNum.nextElement();
			if(pKey.length() != 0 && Character.isDigit(pKey.charAt(0)))
			{
				try
				{
					String projectId = null;
					int colon;
					if((colon = pKey.indexOf(':')) != -1)
					{
						projectId = pKey.substring(colon + 1);
						pKey = pKey.substring(0, colon);
					}
					// only numeric issue ids are accepted
					Integer.parseInt(pKey);
					Set set;
					if((set = (Set)map.get(projectId)) == null)
					{
						set = new HashSet();
						map.put(projectId, set);
					}
					set.add(pKey);
				}
				catch(NumberFormatException ignored) { }
			}
		}
		return map;
	}

	/**
	 * Unlike getIssueParameterMap, this collects Integer ids and stays null until one valid id is
	 * found; "5:P2" with projectId "P1" makes the whole result null.
	 */
	private Set getSelectedIssueIds(HttpServletRequest request, String projectId)
	{
		Enumeration eNum = request.getParameterNames();
		if(eNum == null)
			return null;
		Set set = null;
		while(eNum.hasMoreElements())
		{
			String key = (String)eNum.nextElement();
			if(key.length() == 0 || !Character.isDigit(key.charAt(0)))
				continue;
			try
			{
				int colon;
				if((colon = key.indexOf(':')) != -1)
				{
					String pId = key.substring(colon + 1);
					// an issue of another project cancels the whole selection
					if(pId != null && !pId.equals(projectId))
						return null;
					key = key.substring(0, colon);
				}
				// A key that is not a whole number throws here and is skipped by the catch below.
				Integer issueId = new Integer(key);
				if(set == null)
					set = new HashSet();
				set.add(issueId);
			}
			catch(NumberFormatException ignored) { }
		}
		return set;
	}

	/**
	 * Keeps only the session-list issues named in issueMap, grouped as project id to (id string to
	 * Issue). An id given without a project suffix sits under the null key, so it matches only an
	 * issue whose getProjectId() returns null.
	 */
	private void applyQuickAction(Map issueMap, String assigneeName, String actionName, StringBuffer backUrl, Person person, HttpSession session, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String error = null;
		if(issueMap != null && !issueMap.isEmpty())
		{
			Issue issues[] = SessionUtil.getIssueList(session, person.getProjectId()).getIssues();
			Map issueSet = new HashMap(issueMap.size());
			for(int i = 0; i < issues.length; i++)
			{
				Issue issue = issues[i];
				String id = String.valueOf(issue.getId());
				String projectId = issue.getProjectId();
				Set projectIds;
				if((projectIds = (Set)issueMap.get(projectId)) == null || !projectIds.contains(id))
					continue;
				Map issueList;
				if((issueList = (Map)issueSet.get(projectId)) == null)
				{
					issueList = new HashMap();
					issueSet.put(projectId, issueList);
				}
				issueList.put(id, issue);
			}

			// When nothing matched, no action runs and the user is sent back without a message.
			if(!issueSet.isEmpty())
			{
				QuickAction action = new QuickAction();
				if(actionName.equalsIgnoreCase(decodeLiteral("")))
				{
					// Each QuickAction call returns the array that replaces the session's issue
					// array below.
					issues = action.assign(issues, issueSet, assigneeName, person.getUsername());
				} else
				if(actionName.equalsIgnoreCase(decodeLiteral("")))
				{
					Query query = SessionUtil.getQuery(session, person.getProjectId());
					// Without a session query, closing ignores closed issues by default.
					boolean ignoreClosed = true;
					if(query != null)
						ignoreClosed = query.ignoreClosed();
					issues = action.close(issues, issueSet, person.getUsername(), person.getRoles(), ignoreClosed);
				} else
				if(actionName.equalsIgnoreCase(decodeLiteral("")))
					issues = action.delete(issues, issueSet, person.getDisplay());
				error = action.getError();
				SessionUtil.setIssueArray(session, person.getProjectId(), issues);
			}
		}
		if(error != null)
		{
			// One of two separators is chosen before the encoded error is appended to the back
			// URL.
			if(backUrl.indexOf("") == -1)
				backUrl.append(decodeLiteral(""));
			else
				backUrl.append(decodeLiteral(""));
			backUrl.append(encode(request, error));
		}
		response.sendRedirect(backUrl.toString());
	}

	/**
	 * Acts on a single issue. It reuses the session's current issue when the ids match and loads
	 * the issue otherwise. A parse or load failure starts the error text with the exception
	 * message.
	 */
	private void applyToIssue(String actionIssueId, String assigneeName, StringBuffer issueLink, String actionName, StringBuffer backUrl, Person person, HttpSession session, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		int tmpModeFlag = modeFlag;
		StringBuffer error = null;
		Issue actionIssue = null;
		Project project = person.getProject();
		String projectId = project.getId();
		try
		{
			int issueId = Integer.parseInt(actionIssueId);
			actionIssue = SessionUtil.getIssue(session, projectId);
			if(tmpModeFlag == 0 && (actionIssue == null || issueId != actionIssue.getId()))
				actionIssue = Issue.load(project, issueId);
		}
		catch(Exception e)
		{
			error = new StringBuffer(e.getMessage());
		}
		Query query = SessionUtil.getQuery(session, projectId);
		// With no session query, the person's query is used, its filter loaded if needed, and its
		// list stored; a failing list call is ignored.
		if(tmpModeFlag != 0 || query == null)
		{
			if(tmpModeFlag == 0)
				query = person.getQuery();
			if(query != null)
			{
				if(!query.isLoaded())
					query.loadFilter();
				try
				{
					SessionUtil.setIssueList(session, projectId, query.list());
				}
				catch(Exception ignored) { }
			}
		}
		if(actionIssue != null && query != null)
		{
			IssueList list = SessionUtil.getIssueList(session, projectId);
			Issue issues[] = tmpModeFlag != 0 ? list.getIssues() : list != null ? list.getIssues() : null;
			// With no stored list, the array holds only the prepared action issue.
			if(issues == null)
				issues = ((new Issue[] {
					IssueServlet.setIssue(person, project, null, actionIssue, query.getShowColumns())
				}));
			else
			{
				boolean added = false;
				int newId = actionIssue.getId();
				for(int i = 0; i < issues.length; i++)
				{
					Issue currentIssue = issues[i];
					if(currentIssue.getId() == newId)
					{
						added = true;
						issues[i] = IssueServlet.setIssue(person, project, currentIssue, actionIssue, query.getShowColumns());
						break;
					}
				}

				// An issue not in the list is put first. For example, three issues become [new,
				// old0, old1, old2].
				if(!added)
				{
					// put the issue in front of the current list
					Issue temp[] = issues;
					issues = new Issue[issues.length + 1];
					issues[0] = IssueServlet.setIssue(person, project, null, actionIssue, query.getShowColumns());
					int i = 0;
					do
					{
						if(i >= temp.length)
							break;
						issues[i + 1] = temp[i];
						i++;
						if(tmpModeFlag != 0)
							break;
					} while(tmpModeFlag == 0);
				}
			}
			Map issueSet = new HashMap(1);
			Map issueList = new HashMap(1);
			// One field is replaced by the full name that Persons gives for another field's value
			// before the action runs.
			actionIssue.set(decodeLiteral(""), Persons.getInstance().getFullname(actionIssue.get(decodeLiteral(""))));
			issueList.put(actionIssueId, actionIssue);
			issueSet.put(projectId, issueList);
			int issueCount;
			// The length is taken before the action, so the later difference shows how many
			// entries the action removed or added.
			issueCount = issues.length;
			QuickAction action = new QuickAction();
			boolean doClosePage = false;
			if(actionName.equalsIgnoreCase(decodeLiteral("")))
			{
				issues = action.assign(issues, issueSet, assigneeName, person.getUsername());
				// Assigning to oneself leads to the issue's own page and turns off moving on to
				// the next issue.
				if(assigneeName.equals(person.getUsername()))
				{
					backUrl = issueLink.append(actionIssueId);
					doClosePage = true;
				}
			} else
			if(actionName.equalsIgnoreCase(decodeLiteral("")))
			{
				boolean ignoreClosed = true;
				if(query != null)
					ignoreClosed = query.ignoreClosed();
				issues = action.close(issues, issueSet, person.getUsername(), person.getRoles(), ignoreClosed);
			} else
			if(actionName.equalsIgnoreCase(decodeLiteral("")))
				issues = action.delete(issues, issueSet, person.getDisplay());
			String actionError = action.getError();
			if(actionError != null)
			{
				// A load error and an action error are joined as "first/ second".
				if(error == null)
				{
					error = new StringBuffer();
				} else
				{
					error.append('/').append(' ');
				}
				error.append(action.getError());
			}
			SessionUtil.setIssueArray(session, projectId, issues);
			String browseMode = person.getBrowseMode();
			String refer = request.getParameter(decodeLiteral(""));
			// Moving on to the next issue needs a browse mode containing '1', no error, and a
			// refer position.
			if(!doClosePage && browseMode != null && browseMode.indexOf('1') != -1 && error == null && refer != null)
			{
				// An unparsable refer leaves the start at -1000. That stays negative unless the
				// action added a thousand or more issues, so no next issue is picked.
				int index = -1000;
				try
				{
					index = Integer.parseInt(refer);
				}
				catch(Exception ignored) { }
				index++;
				// For example, refer "2" in five issues where the action removed one gives 2 + 1 +
				// (4 - 5) = 2, the issue that followed. Refer "4" with nothing removed gives 5,
				// which equals the length and wraps to 0.
				index += issues.length - issueCount;
				// move on to the next issue only while the position stays inside the list
				if(index > -1 && issueCount > 1 && index <= issues.length)
				{
					if(index == issues.length)
						index = 0;
					int itemId = issues[index].getId();
					backUrl = issueLink.append(itemId).append(decodeLiteral("")).append(index);
				}
			}
		}
		if(error != null)
			backUrl = appendMessage(request, backUrl, error.toString());
		response.sendRedirect(backUrl.toString());
	}

	/**
	 * With no URL given, the buffer starts from the context path plus a default page. A separator
	 * is added only if neither of two markers is already present. The same buffer is changed and
	 * returned.
	 */
	private StringBuffer appendMessage(HttpServletRequest request, StringBuffer backUrl, String error)
		throws ServletException, IOException
	{
		if(backUrl == null)
		{
			String contextName = getContextPath(request);
			backUrl = new StringBuffer(contextName).append(decodeLiteral(""));
		}
		if(backUrl.indexOf(decodeLiteral("")) == -1 && backUrl.indexOf(decodeLiteral("")) == -1)
			if(backUrl.indexOf("") == -1)
				backUrl.append(decodeLiteral(""));
			else
				backUrl.append(decodeLiteral(""));
		backUrl.append(encode(request, error));
		return backUrl;
	}

	private boolean isActionDenied(Person person, String actionName)
	{
		// Only these three action names can ever be allowed; any other name is denied.
		boolean yes = actionName.equalsIgnoreCase(decodeLiteral("")) || actionName.equalsIgnoreCase(decodeLiteral("")) || actionName.equalsIgnoreCase(decodeLiteral(""));
		if(yes)
		{
			yes = person.canEdit();
			if(yes)
			{
				Project project = person.getProject();
				// One action is also refused when the project has getNoDeleteButton set; otherwise
				// the project decides by action name and the person's roles.
				if(actionName.equalsIgnoreCase(decodeLiteral("")) && project.getNoDeleteButton())
					yes = false;
				else
					yes = project.isFieldEnabled(actionName, person.getRoles());
			}
		}
		return !yes;
	}

	// XOR each character with a five-byte repeating key
	private static String decodeLiteral(String name)
	{
		char[] chars = name.toCharArray();
		int length = chars.length;
		int i = 0;
		do
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 9;
				break;
			case 1:
				key = 90;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 49;
				break;
			default:
				key = 21;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while(i < length);
		return new String(chars);
	}

}
