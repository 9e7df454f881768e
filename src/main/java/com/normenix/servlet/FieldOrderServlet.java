/*
 * Handles an admin's POST that saves a new field order for one project. The request passes these
 * gates in order: a resolved person, isValidRequest, an admin role, a non-blank project id, and
 * isPermitted for that project. It builds a FieldOrder from the submitted values and hands it to
 * the project's current order through update. The cached project entry is invalidated only when
 * update reports a change. Success redirects with a message naming the project, and an exception
 * redirects with an error and is logged.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FieldOrderServlet extends AdminServlet
{
	private static final String EMPTY = "";
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		HttpSession session = req.getSession(false);
		
		Person person = getPerson(session, req, res);
		if(person == null)
		{
			return;
		}
		
		// An invalid request returns here without any redirect from this method.
		if(!isValidRequest(req, session))
		{
			return;
		}
		
		Admin admin = person.getAdmin();
		if(admin == null)
		{
			doDenied(session, req, res, unmask(""));
			return;
		}
		
		String projectId = req.getParameter(unmask(""));
		if(projectId != null)
		{
			// Trimming makes an id of only spaces count as blank below.
			projectId = projectId.trim();
		}
		
		if(projectId == null || projectId.length() == 0)
		{
			String language = SessionUtil.getLanguage(session);
			String message = MessageCode.get(unmask(""), language);
			message = StringUtil.replace(message, unmask(""));
			
			res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, getMessageError(language, message))).toString());
			return;
		}
		
		Project project = Project.getInstance(projectId);
		
		if(isPermitted(person, project))
		{
			FieldOrder fieldOrder = new FieldOrder(project);
			// The submitted values pass to setOrder unchanged, keeping their order from the
			// request.
			String[] order = req.getParameterValues(unmask(""));
			fieldOrder.setOrder(order);
			
			try
			{
				FieldOrder oldFieldOrder = project.getFieldOrder();
				// When update returns false, the cache stays as it is but the success redirect
				// still follows.
				if(oldFieldOrder.update(fieldOrder))
				{
					ReloadableManager.invalidate(unmask(""), projectId);
				}
				
				String message = MessageCode.get(unmask(""), SessionUtil.getLanguage(session));
				message = StringUtil.replace(message, projectId);
				// The project id is appended after the message so the target page reopens the same
				// project.
				res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, message)).append(unmask("")).append(projectId).toString());
			}
			catch(Exception e)
			{
				String language = SessionUtil.getLanguage(session);
				String message = MessageCode.get(unmask(""), language);
				message = StringUtil.replace(message, projectId);
				
				res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, getMessageError(language, message))).toString());
				
				// Logging comes after the redirect, so the user is sent on even while the failure
				// is recorded.
				Log.error(message, e);
			}
			
		}
		else
		{
			doDenied(session, req, res, unmask(""));
		}
	}
	
	// XOR-decodes a masked string literal with a five-value cycling key
	private static String unmask(String s)
	{
		char[] chars = s.toCharArray();
		int index = 0;
		do
		{
			int key;
			// This class uses its own five keys; at index 3 the key is 97.
			switch(index % 5)
			{
				case 0:
					key = 16;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 45;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while(index < chars.length);
		return new String(chars);
	}
}
