/*
 * Handles an administrator's user-management requests. Each request is routed by a handler
 * parameter, and every outcome is a plain-text listing or a redirect that carries an encoded
 * message or user name. doPost first resolves the signed-in person and requires admin rights. Two
 * handlers come next: one prints the active sessions and one clears the Persons cache and a
 * reloadable resource. Only after that are the POST method and the request validity checked, which
 * guards the user-targeted actions (delete, activate or deactivate, unlock, update). Every
 * parameter name, handler name, message key and page name is produced by passing one of two
 * constants through decode5.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.DefaultEmailTrigger;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project.Edition;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.URIParameterEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The unqualified helpers used below (getPerson, doDenied, postError, getPageUri, encode,
 * setPassword, setPerson, getMessageError) are inherited, so their redirect and form-binding
 * behaviour comes from the superclass chain.
 */
public class UserServlet extends AdminServlet {
    private static final String emptyText = "";
    private static final String emptyMarker = "";

	/**
	 * GET is routed into the same dispatch, so the listing and invalidation handlers answer GET
	 * too; only handlers after the method check require POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
       		throws ServletException, IOException {
        boolean bool1, bool2;
        String user, check, lang2Letter;
        Label label;
        StringBuffer uri;
        PrintWriter out;
        Admin admin;
        int index;
        
        // Passing false means no session is created here, so session may be null and getPerson
        // decides how to answer that case.
        HttpSession session = request.getSession(false);
        Person person = null;
        String handler = request.getParameter(decode5(emptyText));
        String action = null;
        // action stays null unless the handler matches one specific name case-insensitively;
        // getPerson receives it either way.
        if (handler != null && handler.equalsIgnoreCase(decode5(emptyText)))
            action = decode5(emptyMarker);
        // A null person means getPerson has already written the response, so nothing more may be
        // sent.
        if ((person = getPerson(session, request, response, action)) == null)
            return;
        lang2Letter = SessionUtil.getLanguage(session);
        
        admin = person.getAdmin();
        // Both the Admin object and the isAdmin flag must be present; failing either one ends in
        // doDenied.
        if (admin == null || !person.isAdmin()) {
            doDenied(session, request, response, decode5(emptyMarker));
            return;
        }
        
        if (handler == null) {
            postError(session, request, response,
                    getPageUri(request, decode5(emptyMarker)), decode5(emptyMarker));
            return;
        }
        // A blank (whitespace-only) handler is not an error page: the localized message is
        // substituted and URI-encoded onto the page URI as a redirect.
        if (handler.trim().length() == 0) {
            String message = MessageCode.get(
                                        decode5(emptyMarker), lang2Letter);
            message = StringUtil.replace(message, decode5(emptyMarker));
            uri = getPageUri(request, decode5(emptyMarker));
            uri.append(encode(request, message));
            
            response.sendRedirect(uri.toString());
            
            return;
        }
        // This handler is matched with equalsIgnoreCase, whereas most later ones use
        // case-sensitive equals.
        bool1 = handler.equalsIgnoreCase(decode5(emptyText));
        if (bool1) {
            label = Label.getInstance(lang2Letter);
        	setTextResponseContentType(request, response);
            out = response.getWriter();
            
	        // When the edition lacks this feature, a single line is written and the listing is
	        // skipped.
	        if (!Edition.userstatus()) {
	        	out.println(decode5(emptyText));
	        	return;
	        }
            
            out.println(decode5(emptyText));
            out.print(decode5(emptyMarker));
            out.print(label.get(decode5(emptyMarker)));
            out.print(decode5(emptyMarker));
            out.print(label.get(decode5(emptyMarker)));
            out.print(decode5(emptyMarker));
            out.print(label.get(decode5(emptyMarker)));
            out.print(decode5(emptyMarker));
            
		    // Each element is read as a String array with at least three entries, and only the
		    // first is passed through escapeTag before printing.
		    Iterator activeUsers = SessionUtil.getActiveUsers().iterator();
		    String[] row;
		    
			while (activeUsers.hasNext()) {
	            row = (String[]) activeUsers.next();
	            
        		out.print(decode5(emptyText));
            	out.print(
	            	HtmlParser.escapeTag(row[0]));
            	out.print(decode5(emptyMarker));
            	out.print(row[1]);
            	out.print(decode5(emptyMarker));
            	out.print(row[2]);
            	out.println(decode5(emptyMarker));
            }
            out.println(decode5(emptyText));
	        return;
        }
        
        // The cached persons and a named reloadable are invalidated first, so the redirected page
        // reloads fresh data.
        bool2 = handler.equals(decode5(emptyText));
        if (bool2) {
            try {
                Persons.invalidate();
            	ReloadableManager.invalidate(decode5(emptyMarker));
            	
            	uri = getPageUri(request, decode5(emptyMarker));
            	index = uri.length();
            	// Trims the last five characters of the page URI; for a 40-character URI,
            	// delete(35, 40) removes indices 35 to 39.
            	uri.delete(index-5, index);
            	response.sendRedirect(uri.toString());
            } catch (Exception e) {
                Log.error(e);
                uri = getPageUri(request, decode5(emptyMarker));
                response.sendRedirect(uri.append(
                    encode(request, getMessageError(session, e))).toString());
            }
            return;
        }
        
        // Every handler from here on changes or targets a specific user, so both the POST check
        // and isValidRequest must pass first.
        if (isNotPostMethod(request)) {
        	methodNotAllowed(request, response);
        	return;
        }

        if (!isValidRequest(request, session)) {
        	methodNotAllowed(request, response);
        	return;
        }
        
        // The user name is trimmed, then sanitized; a null or empty result falls through to the
        // else branch that redirects with a localized message.
        user = request.getParameter(decode5(emptyMarker));
        if (user != null) {
        	user = HtmlParser.sanitize(user.trim());
        }
        if (user != null && user.length() > 0) {
	        // check is the URL-encoded user name in the request's character encoding and is
	        // appended to redirects so the target page reopens that user.
	        check = URIParameterEncoder.encode(
	        							user, request.getCharacterEncoding());
        	bool1 = handler.equals(decode5(emptyText));
            if (bool1) {
                response.sendRedirect(getPageUri(
                							request, decode5(emptyText))
                                                                .append(check)
                                                                .toString());
                return;
            }
            bool1 = handler.equals(decode5(emptyMarker));
            if (bool1) {
            	String message = StringUtil.replace(
                    MessageCode.get(decode5(emptyMarker), lang2Letter), user);
                uri = getPageUri(request, decode5(emptyMarker));
                uri.append(encode(request, message));
                
                response.sendRedirect(uri.toString());
                return;
            }
            
            // getPersonWithDeactivated also finds inactive accounts; a person with id 0 is refused
            // with its own message instead of being deleted.
            bool1 = handler.equals(decode5(emptyText));
            if (bool1) {
                Persons persons = Persons.getInstance();
                person = persons.getPersonWithDeactivated(user);
                String message;
                if (person == null) {
                    message = StringUtil.replace(MessageCode.get(
                        decode5(emptyMarker), lang2Letter), user);
                    
                } else {
	                try {
	                	if (person.getId() == 0) {
	                		message = StringUtil.replace(MessageCode.get(
                            		decode5(emptyMarker), lang2Letter), user);
	                		
	                	} else {
	                		// The cache entry is removed only after delete and removeAccess both
	                		// return, so if either throws, the Persons cache still holds the user.
	                		person.delete();
                            ((SystemAdmin)admin).removeAccess(user);
                            message = StringUtil.replace(MessageCode.get(
                            		decode5(emptyMarker), lang2Letter), user);
			                persons.remove(user);
			            	ReloadableManager.invalidate(decode5(emptyMarker));
	                	}
	                } catch(InfoException ie) {
	                	message = StringUtil.replace(MessageCode.get(
	                            decode5(emptyMarker), lang2Letter), user);
	                	message = new StringBuffer().append(message).append(
	                								ie.getMessage()).toString();
	                } catch(Exception e) {
	                    message = getMessageError(lang2Letter, new StringBuffer().append(
                    		StringUtil.replace(MessageCode.get(
			                            decode5(emptyMarker), lang2Letter),
			                            user)).append(
                            					getMessage(e)).toString());
	                    Log.error(e);
	                }
                }
                
                response.sendRedirect(getPageUri(request, decode5(emptyMarker))
                        .append(encode(request, message)).toString());
                return;
            }
            
            bool1 = handler.equals(decode5(emptyText));
			// Two handlers share this block; setActive receives true only when the handler equals
			// the first of the two names, and nothing happens unless the person exists with a
			// nonzero id.
			if (bool1 || handler.equals(decode5(emptyMarker))) {
	            Person person2 = ((SystemAdmin)admin).getPerson(user);
	            if (person2 != null && person2.getId() != 0) {
	            	person2.setActive(handler.equals(decode5(emptyText)));
	            	try {
	            		person2.updateStatus();
	            		// Re-adding the updated person replaces the cached copy so the new status
	            		// is visible without a reload.
	            		Persons.getInstance().add(person2);
	            		ReloadableManager.invalidate(decode5(emptyMarker));
	            		response.sendRedirect(getPageUri(
	            								request, decode5(emptyText))
	            									.append(check).toString());
	            	} catch (Exception e) {
	            		Log.error(e);
	            		response.sendRedirect(getPageUri(
	            								request, decode5(emptyText))
	            						.append(encode(request,
	            								getMessageError(session, e)))
	            									.toString());
	            	}
	            }
	            return;
			}
			
        	// Unlocking is delegated to SystemAdmin; success redirects back to the user's page via
        	// check, and failure appends the error message.
        	if (handler.equals(decode5(emptyMarker))) {
        		try {
        			((SystemAdmin)admin).unlockUser(user);
                    
                    response.sendRedirect(getPageUri(
	                                        request, decode5(emptyText))
	                                            .append(check).toString());
	            } catch (Exception e) {
	                Log.error(e);
	                response.sendRedirect(getPageUri(
	                							request, decode5(emptyText))
		                			.append(encode(
		                							request,
		                                            getMessageError(
		                                                    session, e)))
                                        			.toString());
	            }
        		return;
        	}
        	
			if (handler.equals(decode5(emptyText))) {
	            Group defaultGroup = Group.getInstance();
	            Person person2 = ((SystemAdmin)admin).getPerson(user);
            	// bool2 is reused here to hold whether the default email trigger is enabled.
            	bool2 = DefaultEmailTrigger.isEnabled();
            	// the person was a guest before the update
	            boolean welcome = bool2 && 
                				person2.getId() != 0 
                				&& person2.getGroup() != null
                				&& defaultGroup.isGuest(
                						person2.getGroup());
	        	
	            // When setPassword returns 0 and setPerson returns false, nothing is saved and the
	            // page is simply reopened for the user.
	            bool1 = setPassword(person2, request, false) != 0;
	            bool2 = setPerson(person2, request);
	            if (!bool1 && !bool2) {
	                response.sendRedirect(getPageUri(request, decode5(emptyText))
                                            .append(check).toString());
	                return;
	            }
	            
	            // welcome stays true only if the person was a guest before setPerson and is no
	            // longer one afterwards; guest to member gives true && true, so the default
	            // trigger is removed.
	            welcome = welcome && !defaultGroup.isGuest(person2.getGroup());
	            
	            try {
	                person2.save();
	                Persons.getInstance().add(person2);
	                
		            String message = decode5(emptyMarker);
		            ReloadableManager.invalidate(message);
		            
		            if (welcome) {
			            // A fresh Person holding only the id is used to load the project list that
			            // the DefaultEmailTrigger is built from before it is deleted.
			            Person person3 = new Person();
			            person3.setId(person2.getId());
			            
			    		try {
							person3.loadProjectList();
							DefaultEmailTrigger trigger = 
								new DefaultEmailTrigger(person3);
							trigger.delete();
						} catch (InfoException ie) {
							// ignored: the trigger is left in place
						}
		            }
		            
		            message = MessageCode.get(
	                                decode5(emptyText), lang2Letter);
		            message = StringUtil.replace(message, user);
		            
	                response.sendRedirect(getPageUri(request, decode5(emptyText))
	                                        .append(encode(request, message))
	                                        .toString());
	            } catch (Exception e) {
	            	// When saving fails for a person whose id is still 0, that name is dropped
	            	// from the Persons cache.
	            	if (person2.getId() == 0)
	            		Persons.getInstance().remove(user);
	            	
                    String message = MessageCode.get(decode5(emptyMarker), lang2Letter);
                    message = new StringBuffer().append(
		            	StringUtil.replace(message, user)).append(
		            						" ").append(getMessage(e)).
		            						toString();
                    response.sendRedirect(getPageUri(
	                    					request, decode5(emptyMarker))
	                    					.append(encode(request, message)).
	                    					toString());
	                    
                    // The redirect is already sent before logging, so an InfoException is logged
                    // at info level and other exceptions at error level without changing the
                    // response.
                    if (e instanceof InfoException) {
                        Log.info(new StringBuffer().append(decode5(emptyText))
                                .append(e.toString()).toString());
                        return;
                    } else
                        Log.error(e);
	            }
			}
			return;
        } else {
            // With no usable user name, the user variable is reused to hold a localized message,
            // which the final redirect appends.
            user = MessageCode.get(decode5(emptyText), lang2Letter);
        }

        response.sendRedirect(getPageUri(request, decode5(emptyMarker))
                .append(encode(request, user)).toString());
    }
    /**
     * toCharArray supplies a new array, which is changed in place and wrapped in a new String, so
     * the argument is left unchanged. The key byte is chosen by j % 5; for example, index 7 gives
     * case 2 and XORs with 13.
     */
    private static String decode5(String textKey) {
        char[] tmp = textKey.toCharArray();
        // key and tmp refer to the same array, so writes through key are what the returned String
        // contains.
        char key[] = tmp;
        int n = key.length, j = 0;
        
        // XOR every character with a five-value cycling key
        do {
        	switch (j % 5) {
        	case 0:
        		key[j] = (char)(key[j] ^ (char)64);
        		break;
        	case 1:
        		key[j] = (char)(key[j] ^ (char)71);
        		break;
        	case 2:
        		key[j] = (char)(key[j] ^ (char)13);
        		break;
        	case 3:
        		key[j] = (char)(key[j] ^ (char)36);
        		break;
        	default:
        		key[j] = (char)(key[j] ^ (char)9);
        		break;
        	}
        	j++;
        } while (j < n);
        
        return new String(key);
    }
}
