/*
 * Takes an administrator's POST that saves either a project's theme (logo and CSS) or its
 * announcement, then redirects back with a localized message. The request must first yield a
 * person from the session and pass isValidRequest; the person must then have an Admin, and the
 * project id parameter must be present, non-blank and allowed by isPermitted. Both branches pass
 * the submitted HTML through HtmlParser.sanitize before saving and then drop the ReloadableManager
 * entry for that project. Every parameter name, path and message key is stored in encoded form and
 * turned back into text by decodeLiteral as it is used.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectTheme;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProjectThemeServlet extends AdminServlet
{
	private static final String EMPTY = "";

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Reading modeFlag once into a local means every test in this call sees the same value;
		// inside the zero branch each "tmpModeFlag != 0 ||" test reduces to its second operand.
		int tmpModeFlag = modeFlag;
		
		// Passing false means no new session is created here, so session can be null when handed
		// to getPerson.
		HttpSession session = request.getSession(false);
		Person person = getPerson(session, request, response);
		if (person == null || !isValidRequest(request, session))
			return;

		Admin admin = person.getAdmin();
		if (tmpModeFlag == 0)
		{
			if (admin == null)
				doDenied(session, request, response, decodeLiteral(""));
			else
			{
				String url = getContextPath(request);
				// The redirect starts from the context path, and every outcome below appends its
				// own message to this one buffer.
				StringBuffer redirect = new StringBuffer(url).append(decodeLiteral(""));
				String projectId = request.getParameter(decodeLiteral(""));
				if (tmpModeFlag != 0 || projectId != null)
				{
					// A whitespace-only id is handled like a missing one and gets the same kind of
					// error redirect.
					if (tmpModeFlag != 0 || projectId.trim().length() != 0)
					{
						// The trimmed id is used for the lookup, the cache invalidation and the
						// redirect, so all three agree.
						projectId = projectId.trim();
						Project project = Project.getInstance(projectId);
						boolean permitted = tmpModeFlag != 0 || isPermitted(person, project);
						if (tmpModeFlag != 0 || permitted)
						{
							try
							{
								// either the theme or the announcement is updated
								String logo = request.getParameter(decodeLiteral(""));
								// The presence of the logo parameter alone picks the theme update;
								// its value is read again and sanitized on the next line, and an
								// absent one means the announcement branch.
								if (tmpModeFlag != 0 || logo != null)
								{
									logo = HtmlParser.sanitize(request.getParameter(decodeLiteral("")));
									String css = HtmlParser.sanitize(request.getParameter(decodeLiteral("")));
									ProjectTheme theme = project.getTheme();
									theme.setLogo(logo);
									theme.setCss(css);
									theme.save();
								}
								else
								{
									String announcement = HtmlParser.sanitize(request.getParameter(decodeLiteral("")));
									project.setAnnouncement(announcement);
									project.saveAnnouncement();
								}
								// This runs only after a save returned normally; a thrown
								// exception skips it and the old cached entry stays.
								ReloadableManager.invalidate(decodeLiteral(""), projectId);
								// The success message has projectId substituted in, is
								// URL-encoded, and is followed by the project id.
								response.sendRedirect(redirect.append(encode(request, StringUtil.replace(MessageCode.get(decodeLiteral(""), SessionUtil.getLanguage(session)), projectId))).append(decodeLiteral("")).append(projectId).toString());
							}
							catch (Exception e)
							{
								// Any exception from the lookup, the save or the success redirect
								// ends up here; the error redirect is sent before the message is
								// logged with its cause.
								String language = SessionUtil.getLanguage(session);
								String message = StringUtil.replace(MessageCode.get(decodeLiteral(""), language), projectId);
								response.sendRedirect(redirect.append(encode(request, getMessageError(language, message))).toString());
								Log.error(message, e);
							}
						}
						else
							doDenied(session, request, response, decodeLiteral(""));
					}
					else
					{
						String language = SessionUtil.getLanguage(session);
						response.sendRedirect(redirect.append(encode(request, getMessageError(language, StringUtil.replace(MessageCode.get(decodeLiteral(""), language), decodeLiteral(""))))).toString());
					}
				}
				else
				{
					String language = SessionUtil.getLanguage(session);
					response.sendRedirect(redirect.append(encode(request, getMessageError(language, StringUtil.replace(MessageCode.get(decodeLiteral(""), language), decodeLiteral(""))))).toString());
				}
			}
		}
	}

	// XOR each character with a five-byte repeating key
	private static String decodeLiteral(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int i = 0;
		
		do
		{
			int key = 'v';
			int mod = i % 5;
			if (mod == 0) key = '>';
			else if (mod == 1) key = 'L';
			else if (mod == 2) key = 30;
			else if (mod == 3) key = 35;
			
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < length);
		
		return new String(chars);
	}

}
