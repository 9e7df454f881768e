/*
 * Accepts issue-tracker form submissions over HTTP and turns each into a new issue or an update of
 * an existing one, then redirects to a success or error URL taken from the request. init builds
 * allow and block lists of remote-address prefixes from init parameters, and doPost checks the
 * caller against them before doing anything else. doPost finds the issue from a session attribute
 * or a numeric id parameter, or else creates one. It then builds a Trail holding the submitter,
 * state, notes and field values, attaches an optional uploaded file and saves the issue. When a
 * check fails, doPost redirects to the error URL if one was given and otherwise just returns.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldID;
import com.normenix.bean.File;
import com.normenix.bean.Group;
import com.normenix.bean.Issue;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.bean.UserManager;
import com.normenix.mail.EmailAddress;
import com.normenix.util.DateFormatException;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormServlet extends BaseServlet {

	/**
	 * Prefix set the caller's address must match; init replaces a null list with an empty set, so
	 * this is non-null after init, while blockedAddresses may stay null.
	 */
	private Set allowedAddresses = null;
	private Set blockedAddresses = null;
	/**
	 * Set in init; when true, doPost may load an existing issue by a numeric id from the request
	 * if no session issue was found.
	 */
	private boolean idLookupEnabled = false;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		allowedAddresses = readAddressList(config, decodeString(""));
		blockedAddresses = readAddressList(config, decodeString(""));
		if (allowedAddresses == null) {
			allowedAddresses = new HashSet();
		}
		// Two entries are added after the configured ones, so the allow set is never empty, and
		// whether a further entry is present decides idLookupEnabled.
		allowedAddresses.add(decodeString(""));
		allowedAddresses.add(decodeString(""));
		idLookupEnabled = !allowedAddresses.contains(decodeString(""));
		// init returns only after ServletUtil.waitForDatabase returns.
		ServletUtil.waitForDatabase();
	}

	private Set readAddressList(ServletConfig config, String name)
			throws ServletException {
		// The raw init parameter is lower-cased before StringUtil.makeSet splits it, and a missing
		// parameter is passed on as null.
		String value = config.getInitParameter(name);
		if (value != null) {
			value = value.toLowerCase();
		}
		return StringUtil.makeSet(value, decodeString(""));
	}

	


	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET requests get exactly the same handling as POST.
		doPost(request, response);
	}

	 public void doPost(HttpServletRequest request,
		       HttpServletResponse response)
		    throws ServletException, IOException
		  {
// All handling runs only when BaseServlet.modeFlag is 0; for any other value this method writes no
// response and sends no redirect.
if (BaseServlet.modeFlag == 0) {

		    
		    String successUrl = null;
		    String errorUrl = null;
		    String remoteAddr = getRemoteAddr(request);

		    // A rejected address is logged and the request ends without any redirect.
		    if (!isAllowedAddress(remoteAddr)) {
		      
			Log.warn(decodeString("") + remoteAddr);
		      return;
		    }

		    
		    String sessionKey = request.getParameter(decodeString(""));
		    successUrl = request.getParameter(decodeString(""));
		    errorUrl = request.getParameter(decodeString(""));
		    if (errorUrl != null) {
		      // A suffix is appended so that encoded error messages can be joined onto the URL
		      // later, while rejectBlankParameter redirects to it with no message.
		      errorUrl += decodeString("");
		    }
		         
		    
		    Issue issue = null;
		    // A session issue is taken once: the attribute is removed even when it is kept, and an
		    // issue with id 0 (never saved) is dropped so that a fresh one is built.
		    if (sessionKey != null) {
		      HttpSession session = request.getSession(false);
		      if (session != null) {
			issue = (Issue)session.getAttribute(sessionKey);
			  
			if (issue != null) {
			  session.removeAttribute(sessionKey);
			  if (issue.getId() == 0) {
			    issue = null;
			  }
			}
		      }
		    }

		    
		    String projectId = null;
		    if (issue == null) {
		      projectId = request.getParameter(decodeString(""));
		    } else {
		      projectId = issue.getProjectId();
		    }
		    // A blank project id ends the request with only a warning, and no redirect is sent.
		    if (projectId == null || projectId.trim().length() == 0) {
		      
		      Log.warn(decodeString(""));
		      return;
		    }

		    
		    Project project = (issue == null ? Project.getInstance(projectId) 
		                     : issue.getProject());
		    // An unpersisted project is logged and evicted from memory, with any error from the
		    // eviction ignored, before the request ends.
		    if (!project.isPersisted()) {
		      Log.warn(decodeString("") + projectId);
		      try {
			Project.removeFromMemory(projectId);
		      } catch (Exception e) { /* ignore */ }
		      return;
		    }
		    
		    
		    if (issue == null) {
		      // A non-positive id or a failed load leaves issue null, so a new issue is created;
		      // load errors are only logged.
		      if (idLookupEnabled) {
			try {
			  int issueId = StringUtil.toInt(request.getParameter(decodeString("")));
			  if (issueId > 0) {
			    issue = Issue.load(project, issueId);
			  }
			} catch (Exception e) {
			  Log.error(e);
			}
		      }
		    }
		         
		    
		    String submittedBy = null;
		    // For a new issue the e-mail parameter is required; a system user is recorded by user
		    // name and anyone else by address, while an existing issue reuses the submitter from
		    // its last trail.
		    if (issue == null) {
		      String email = request.getParameter(decodeString(""));
		      if (rejectBlankParameter(email, errorUrl, response)) {
			return;
		      }
		      EmailAddress ea = new EmailAddress(email);
		      submittedBy = (UserManager.isSystemUser(ea, project)
			       ? ea.getUser() : ea.getAddress());
		    } else {
		      submittedBy = issue.getLastTrail().get(decodeString(""));
		    }
		                       
		    
		    String status = request.getParameter(decodeString(""));
		    // Status and notes are required only for a new issue; for an existing one either may
		    // be null, which changes how the trail is built below.
		    if (issue == null && rejectBlankParameter(status, errorUrl,
			  response)) {
		      return;
		    }

		    
		    String notes = request.getParameter(decodeString(""));
		    if (issue == null && rejectBlankParameter(notes, errorUrl,
			  response)) { 
		      return;
		    }

		    
		    if (issue == null) {
		      issue = new Issue(projectId);
		    } 

		    
		    if (status != null) {
		      issue.update(decodeString(""), status);
		    }

		    
		    // lastTrail is null for an unsaved issue; an existing issue updated without notes gets
		    // a clone of its last trail that keeps that trail's id.
		    Trail lastTrail = (issue.getId() == 0 ? null 
				       : issue.getLastTrail());
		    Trail trail = null;
		    if (notes == null && lastTrail != null) {
		      trail = (Trail)lastTrail.clone();
		      trail.setId(lastTrail.getId());
		    }

		    
		    if (trail == null) {
		      trail = new Trail(issue);
		    }

		    
		    if (notes != null) {
		      trail.set(decodeString(""), notes);
		    }

		    
		    trail.set(decodeString(""), submittedBy);
		    
		    
		    String reqState = request.getParameter(decodeString(""));
		    // Turning an empty state into null lets the checks below treat a missing value and an
		    // empty one alike.
		    if (reqState == null || reqState.length() == 0) {
		      reqState = null;
		    }
		    
		    Map parameterMap = getParameterMap(request);
		    
		    
		    // A new issue starts in the project's new state; when no value was requested, or it
		    // matches a fixed keyword, reqState is replaced by issue.defaultAssignee before it is
		    // stored in the trail.
		    if (lastTrail == null) {
		      trail.set(Schema.STATE, project.getNewState());
		      
		      if (reqState == null || decodeString("").equalsIgnoreCase(reqState))
		      {
		        issue.set(decodeString(""), trail.get(decodeString("")));
		        reqState = issue.defaultAssignee(project.getNewState(), parameterMap);
		      }
		      trail.set(decodeString(""), reqState);
		    
		    } else {
		      // For an existing issue the state and one other field are carried over from the last
		      // trail before the group transition runs; any exception is swallowed, so the
		      // carried-over values stay.
		      trail.set(Schema.STATE, lastTrail.get(Schema.STATE));
		      trail.set(decodeString(""), lastTrail.get(decodeString("")));
		      // Only an existing issue moves through the group's state transition
		      try {
		        String grpName = trail.get(decodeString(""));
		        Group targetGroup = (grpName != null)
		                            ? Group.getGroup(project, grpName)
		                            : null;
		        trail.set(targetGroup, trail.get(Schema.STATE),
		                  request.getParameter(Schema.STATE),
		                  trail.get(decodeString("")), reqState,
		                  issue.isAutoAssigned());
		      } catch (Exception e) {
		      }          
		    }

		    
		    // Overwriting the submitted state with the trail's resolved state makes getIssueValue
		    // see the final state.
		    parameterMap.put(Schema.STATE, new String []{trail.get(Schema.STATE)});
		    
		    
		    // Field ids 0 to 60 are visited; object fields link the named file, other fields take
		    // getNewValue, and a DateFormatException ends the request before anything is saved.
		    for (int i = 0; i < 61; i++) {
		      String fieldName = FieldID.getName(i);
		      
		      if (project.getField(fieldName).isObjectField()) {
		        String fileName = request.getParameter(fieldName);
		        issue.addLinks(fieldName, fileName);
		      } else {
		      try {
		        issue.update(fieldName, getIssueValue(issue, fieldName, parameterMap));
		      } catch (DateFormatException e) {
			Log.error(fieldName, e);
			String errorMsg = getMessageError((String) null, e);
			if (errorUrl != null) {
			  response.sendRedirect(errorUrl + encode(request, errorMsg));
			}
			return;
		      }
		      }
		    }

		    
		    // Comments are stored only when not blank.
		    String comments = request.getParameter(decodeString(""));
		    if (comments != null) {
		      if (comments.trim().length() > 0) {
			issue.set(decodeString(""), comments);
		      }
		    }                         

		    
		    // STATE is skipped because it is already resolved; a date error here silently leaves
		    // the field unset, unlike the other two loops.
		    for( int i=0;i<Schema.TRAIL_FIELDS.length;i++ )
		    {    		    	
		    	  String fieldName = Schema.TRAIL_FIELDS[i];	             
	        	  boolean isSystemField = fieldName.equals(Schema.STATE);	      
	        	  if (!isSystemField) {
	        	    try {
	        	      trail.set(fieldName, getIssueValue(issue, fieldName, parameterMap));
	        	    } catch (DateFormatException e) {
	        	    } 
	        	  } 
		    }
		    
	    	// Numbered fields 1 to 60 are named by a prefix followed by the number; a date error
	    	// ends the request as in the first field loop.
	    	for( int i=1;i<=60;i++ )
	    	{    		    	  
		    	  String fieldName = new StringBuffer(decodeString("")).append(i).toString();
		    	  try {
		    	    trail.set(fieldName, getIssueValue(issue, fieldName, parameterMap));
		    	  } catch (DateFormatException e) { 
		    		Log.error(fieldName, e);
		        	String errorMsg = getMessageError((String) null, e);
		        	if (errorUrl != null) {
		        	  response.sendRedirect(errorUrl + encode(request, errorMsg));
		        	}
		        	return;
		          }	        	 
		    }

		    
		    // The trail is attached before the next assignee is set, so that later trail.set still
		    // changes the attached trail object.
		    issue.addTrail(trail);
		    
		    
		    String nextAssignee = request.getParameter(decodeString(""));
		    if (nextAssignee != null && nextAssignee.trim().length() == 0) {
		      nextAssignee = null;
		    }
		    trail.set(decodeString(""), nextAssignee);

		    
		    issue.setCC(request.getParameterValues(decodeString("")));
		    
		    
		    // A maxPostSize of -1 or more uses the size-limited constructor, and smaller values
		    // use the default one; upload errors are only logged, so the issue is still saved
		    // without the file.
		    try {
		      if (MultipartRequest.isMultipartRequest(request)) {
			try {
			  String fileName = null;
			  MultipartRequest mpReq = null;
			  String enc = request.getCharacterEncoding();
			  int maxPostSize = getMaxPostSize();
			  if (maxPostSize >= -1) {
			    mpReq = new MultipartRequest(request, maxPostSize, enc);
			  } else {
			    mpReq = new MultipartRequest(request, enc);
			  }

			  fileName = mpReq.getFilename(decodeString(""));
			  if (fileName != null && fileName.length() > 0) {
			    byte [] content = mpReq.getFileContent(decodeString(""));
			    if (content != null) {
			      String cType = mpReq.getFileContentType(decodeString(""));
			      if (cType != null) {
				cType = cType.trim();
			      }
			      trail.addFile(new File(fileName.trim(), cType, content));
			    }
			  }

			} catch (Throwable t) {
			  Log.error(t);
			}
		      }
		      
		      // An InfoException from here is logged at info level and the error message is sent
		      // to the error URL; any other Throwable is logged as an error and handled the same
		      // way.
		      issue.save();

		      Log.info(new StringBuffer(decodeString(""))
		                          .append(remoteAddr).append(
		                      decodeString(""))
		                          .append(issue.getId())
		                      .toString());
		      
		      
		      if (successUrl != null) {
			response.sendRedirect(successUrl);
		      }
		      return;

		    } catch (InfoException infoEx) {
		      Log.info(new StringBuffer().append(decodeString(""))
		                        .append(infoEx.getMessage()).toString());
		      
		      String errorMsg = getMessageError((String) null, infoEx);
		      if (errorUrl != null) {
			response.sendRedirect(errorUrl + encode(request, errorMsg));
		      }
		      return;

		    } catch (Throwable e) {
		      String errorMsg = getMessageError((String) null, e);
		      Log.error(e);   
		      if (errorUrl != null) {
			response.sendRedirect(errorUrl + encode(request, errorMsg));
		      }
		      return;
		    }
		    
		  }  
}
	  /**
	   * Returns true for a null or blank value, after a redirect or a warning; the caller must
	   * stop, since the response may already be committed.
	   */
	  private boolean rejectBlankParameter(String value, String errorUrl, 
				HttpServletResponse response)
				    throws IOException
	  {
		    if (value == null || value.trim().length() == 0) {
		      if (errorUrl != null) {
			response.sendRedirect(errorUrl);
		      } else {
			Log.warn(
		          new StringBuffer(decodeString(""))
			                 .insert(
			                 20, value)
			                 .toString()
			      );
		      }
		      return true;
		    }
		    return false;
	  }

	  /**
	   * Routes every field lookup through issue.getNewValue, which reads from the request
	   * parameter map.
	   */
	  private String getIssueValue(Issue issue, String field, Map parameters)
	      throws DateFormatException
	    {
	      return issue.getNewValue(field, parameters);
	    }

	  /**
	   * A null address is refused; otherwise the address must match the allow list and, when a
	   * block list is configured, must not match it.
	   */
	  private boolean isAllowedAddress(String address) {
	    boolean rc = false;
	    if (address != null) {
	      rc = matchesPrefix(address, allowedAddresses);
	      if (rc && blockedAddresses != null) {
		rc = !matchesPrefix(address, blockedAddresses);
	      }
	    }
	    return rc;
	  }

	  private boolean matchesPrefix(String address, Set allowedList) {
	    if (allowedList.contains(decodeString(""))) {
	      return false;
	    }
	    if (allowedList.contains(decodeString(""))) {
	      return true;
	    }
	    for (Iterator i = allowedList.iterator(); i.hasNext(); ) {
	      String prefix = (String)i.next();
	      if (address.startsWith(prefix)) {
		return true;
	      }
	    }
	    return false;
	  }
	  
	
	  public static void main(String[] args) throws Exception {
		    // Posts a fixed body, joined from six pieces, to a fixed URL with HttpPost, so the
		    // servlet can be fed a sample submission from the command line.
		    URL url = new URL(decodeString(""));

		    StringBuffer body = new StringBuffer();
		    body.append(decodeString("")).append(decodeString("")).append(decodeString(""))
		        .append(decodeString("")).append(decodeString(""))
		        .append(decodeString(""));
		    new HttpPost().post(url, body.toString());
		  }
	  
	  // XOR-decodes an obfuscated string literal with a repeating five-value key
	  private static String decodeString(String s) {
		    // Works on a char copy, so the argument is left unchanged; the key repeats every five
		    // characters, so index 7 uses the key for position 2, since 7 % 5 is 2.
		    char [] cArr = s.toCharArray();
		    char   cKey;
		    for (int i = 0, len = cArr.length; i < len; i++) {
		      switch (i % 5) {
		        case 0: cKey = 59; break;
		        case 1: cKey = 80; break;
		        case 2: cKey = 81; break;
		        case 3: cKey = 10; break;
		        default: cKey = 117;
		      }
		      cArr[i] ^= cKey;
		    }
		    return new String(cArr);
		  }
}
