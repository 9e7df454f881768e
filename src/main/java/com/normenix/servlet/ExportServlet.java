/*
 * Streams a CSV download of either the session report or an issue list for the current person's
 * project, picking the source from a one-character request parameter. init reads a configured
 * server URL once, or a boolean flag when that URL is absent, and resolveExportUrl consults both
 * on each request. doGet resolves the person, sets the project, then checks that the needed
 * session data exists. Each missing-data case redirects with a localized message instead of
 * writing any output. POST is handled exactly like GET.
 */
package com.normenix.servlet;

import com.normenix.bean.CsvExport;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.util.DateTime;
import com.normenix.util.MessageCode;
import com.normenix.util.SystemProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExportServlet extends BaseServlet
{
	private static final String EMPTY = "";
	/**
	 * Non-null only when the configured value has at least 8 characters; shorter values are
	 * discarded in init.
	 */
	private String serverUrl = null;
	/**
	 * Read only while serverUrl is null, and loaded in init only in that case.
	 */
	private boolean serverUrlEnabled;
	
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		
		serverUrl = SystemProperties.getProperty(unmask(""));
		// A configured value of 5 characters fails this check, becomes null, and makes the flag
		// below the deciding setting.
		if(serverUrl != null && serverUrl.length() < 8)
		{
			serverUrl = null;
		}
		
		if(serverUrl == null)
		{
			serverUrlEnabled = SystemProperties.getPropertyAsBoolean(unmask(""), false);
		}
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Passing false means no new session is created here, so session may be null.
		HttpSession session = req.getSession(false);
		
		Person person = getPerson(session, req, res);
		if(person == null)
		{
			return;
		}

		try
		{
			// Must run before person.getProject() below, which reads the project this call sets; a
			// failure redirects with the error text.
			setProject(session, person, req);
		}
		catch(Exception e)
		{
			String message = getMessageError(session, e);
			res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, message)).toString());
			return;
		}
		
		String type = req.getParameter(unmask(""));
		String charset = req.getCharacterEncoding();
		String language = SessionUtil.getLanguage(session);

		Project project = person.getProject();
		String projectId = project.getId();
		
		if(type == null)
		{
			String message = MessageCode.get(unmask(""), SessionUtil.getLanguage(session));
			res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, message)).toString());
			return;
		}
		
		// type '3' exports the session report
		if(type.length() == 1 && type.charAt(0) == '3')
		{
			Report report = SessionUtil.getReport(session, projectId);
			
			if(report == null)
			{
				String message = MessageCode.get(unmask(""), SessionUtil.getLanguage(session));
				res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, message)).toString());
				return;
			}
			
			if(report.isEmpty())
			{
				String message = MessageCode.get(unmask(""), SessionUtil.getLanguage(session));
				res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, message)).toString());
				return;
			}
			
			// Headers are set before CsvExport writes any bytes, so they still reach the client.
			ServletOutputStream out = res.getOutputStream();
			setDownloadHeaders(res);
			CsvExport.export(report, out, charset, language);
			return;
		}
			
		// type '1' uses the person's query, type '2' the session query
		Query query = null;
		// Any other value, such as "4" or "12", leaves query null and ends in the redirect below.
		if(type.length() == 1 && type.charAt(0) == '1')
		{
			query = person.getQuery();
		}
		else if(type.length() == 1 && type.charAt(0) == '2')
		{
			query = SessionUtil.getQuery(session, projectId);
		}
		
		// Both the person query and the session query still need the issue list stored in the
		// session for this project.
		IssueList issueList = SessionUtil.getIssueList(session, projectId);
		
		if(query == null || issueList == null)
		{
			String message = MessageCode.get(unmask(""), SessionUtil.getLanguage(session));
			res.sendRedirect(getPageUri(req, unmask("")).append(encode(req, message)).toString());
			return;
		}
		
		ServletOutputStream out = res.getOutputStream();
		setDownloadHeaders(res);
		DateTime dateTime = SessionUtil.getDateTime(session);
		// The URL argument may be null when no URL is configured and the flag is off.
		CsvExport.export(query, issueList.getIssues(), resolveExportUrl(req), project, dateTime, out, charset, language);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException
	{
		doGet(req, res);
	}	

	private void setDownloadHeaders(HttpServletResponse res)
	{
		res.setContentType(unmask(""));
		res.setHeader(unmask(""), unmask(""));
	}
	
	/**
	 * Precedence: the configured URL first, then null if the flag is off, otherwise a URL derived
	 * from the request by getServerUrl.
	 */
	private String resolveExportUrl(HttpServletRequest req)
	{
		if(serverUrl != null)
		{
			return serverUrl;
		}
		if(!serverUrlEnabled)
		{
			return null;
		}
		return getServerUrl(req);
	}
	
	// XOR-decodes a masked string literal with a five-value cycling key
	private static String unmask(String s)
	{
		char[] chars = s.toCharArray();
		int index = 0;
		do
		{
			int key;
			// The key repeats every five characters; at index 6, 6 % 5 = 1 selects 109.
			switch(index % 5)
			{
				case 0:
					key = 48;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 21;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		while(index < chars.length);
		return new String(chars);
	}
	
}
