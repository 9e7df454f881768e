/*
 * Receives a raw image body by POST and stores it as a file in the attachment of an issue form
 * kept in the user's session. init builds the content type used for error replies from the
 * configured charset. doPost finds the session, recovering it by form id when the container has
 * none, then checks the login person and token. It then finds the issue form named by a header and
 * checks save permission for its issue. Finally it copies the body into a File whose name ends
 * with the request's content subtype. Every failure writes a text message; success writes no body.
 */
package com.normenix.servlet;

import com.normenix.bean.Attachment;
import com.normenix.bean.File;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.util.Env;
import com.normenix.util.MessageCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ScreenCaptureServlet extends BaseServlet {

	/**
	 * Built once in init and used only for error replies; doPost's local variable of the same name
	 * holds the request's type instead.
	 */
	private String contentType;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String encoding = Env.getCharset();
		StringBuffer ct = new StringBuffer(decode3(""));
		if (encoding != null) {
			ct.append(decode3("")).append(encoding);
		}
		contentType = ct.toString();
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		String errorMessage = null;
		String formIdKey = request.getHeader(decode3(""));
		String remoteToken = request.getHeader(decode3(""));
		HttpSession session = request.getSession(false);
		// Recovery by form id is tried only when the container has no session and both headers
		// came in.
		if ((session == null) && (formIdKey != null) && (remoteToken != null)) {
			// get the session of lost
			session = SessionUtil.getLastSessionWithFormId(formIdKey);
		}
		Person loginPerson = getPerson(session, request, null);
		
		if ((loginPerson == null) || (!SessionUtil.validToken(session, remoteToken))) {
			errorMessage = decode3("");
		}
		else {
			if (formIdKey != null) {
				IssueForm issueForm = SessionUtil.getIssueForm(session, formIdKey);
				String lang = SessionUtil.getLanguage(session);
				if (issueForm != null) {
					// First holds whether the header id matches the form's own id; the same
					// variable then holds the save permission for the form's issue.
					boolean isSaveAllowed = formIdKey.equals(issueForm.getId());
					if (!isSaveAllowed) {
						errorMessage = MessageCode.get(decode3(""),
								lang);
					}
					else {
						isSaveAllowed = loginPerson.saveAllowed(issueForm.getIssueId());
						if (isSaveAllowed) {
							// get the binary image data from the request
							byte data[] = null;
							ServletInputStream is = request.getInputStream();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte buf[] = new byte[1024];
							int c;
							// readLine stops after a newline or a full buffer, so binary data
							// arrives in pieces. Each piece is written whole, so the bytes come
							// out unchanged.
							while ((c = is.readLine(buf, 0, buf.length)) != -1) {
								bos.write(buf, 0, c);
								bos.flush();
							}
							data = bos.toByteArray();
							bos.close();
							
							if (data.length > 0) {
								Attachment attachment = issueForm.getAttachment();
								if (attachment == null) {
									attachment = new Attachment();
									issueForm.setAttachment(attachment);
								}
								String contentType = request.getContentType();
								String fileName = decode3("");
								// For a request typed image/png the subtype is png, which is
								// appended to the fixed base name before the attachment picks the
								// name to store.
								String str = subtypeOf(contentType);
								StringBuffer ext = new StringBuffer(fileName).append(str);
								String uniqueName = attachment.getUniqueFileName(ext.toString());
								File f = new File(uniqueName, contentType, data);
								attachment.add(f);
							}
							else {
								errorMessage = MessageCode.get(decode3(""),
										lang);
							}
						}
						else {
							errorMessage = MessageCode.get(decode3(""),
									lang);
						}
					}
				}
				else {
					errorMessage = MessageCode.get(decode3(""),
							lang);
				}
			}
			else {
				errorMessage = decode3("");
			}
		}
		
		// Success leaves the response body empty.
		if (errorMessage != null) {
			response.setContentType(contentType);
			response.getWriter().print(errorMessage);
		}
	}
	
	/**
	 * Returns the text after the first slash, the whole string when there is none, and a fixed
	 * default for null. For example, "image/png; q=1" gives "png; q=1", since parameters are kept.
	 */
	private String subtypeOf(String ct) {
		String subtype = null;
		if (ct == null) {
			subtype = decode3("");
		}
		else {
			int delim = ct.indexOf('/');
			if (delim != -1) {
				subtype = ct.substring(delim + 1);
			}
			else {
				subtype = ct;
			}
		}
		return subtype;
	}

	/**
	 * XORs each character with one of five values picked by its index modulo five, so applying it
	 * twice returns the input.
	 */
	private static String decode3(String encrypted) {
		char[] chars = encrypted.toCharArray();
		int len = chars.length;
		int i = 0;
		do {
			char c = chars[i];
			switch(i % 5) {
				case 0: c ^= 111; break; 
				case 1: c ^= 101; break; 
				case 2: c ^= 4; break; 
				case 3: c ^= 114; break; 
				default: c ^= 4; break;
			}
			chars[i] = c;
			i++;
		} while (i < len);
		return new String(chars);
	}
}
