/*
 * Lets an admin change a project's email address, its two email templates and its priority
 * settings, after getPerson, request validity, an Admin object and project permission have all
 * been checked. Form values are sanitized with HtmlParser, the priority field and urgent value are
 * validated together, and the address and templates are compared with what the project holds. Each
 * change goes through the project's own update methods. If any of them report a change, a
 * reloadable entry keyed by the project name is invalidated. Results are shown by redirecting with
 * an encoded, localized message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectEmailTemplate;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProjectEmailServlet extends AdminServlet
{
	private static final String EMPTY_TEXT = "";

	public ProjectEmailServlet() {}

	@Override
	public void doPost( HttpServletRequest request, HttpServletResponse	response
		)
		throws IOException, ServletException
	{
		// getSession(false) never creates a session, so a null session is passed on to getPerson.
		HttpSession session = request.getSession( false );

		Person person = getPerson( session, request, response );
		if ( person == null )
			return;

		if ( isValidRequest( request, session ) )
		{
			Admin admin = person.getAdmin();
			// A person accepted by getPerson is still denied when they have no Admin object.
			if ( admin == null )
			{
				doDenied( session, request, response, decrypt( "" ) );
				return;
			}

			String context = getContextPath( request );
			StringBuffer redirect = new StringBuffer( context ).append( decrypt( "" ) );

			String subName = request.getParameter( decrypt( "" ) );
			// A missing or blank project name ends processing with a localized error on the
			// redirect; the name is trimmed only after this check.
			if ( subName == null || subName.trim().length() == 0 )
			{
				String language = SessionUtil.getLanguage( session );
				response.sendRedirect(
					redirect
						.append( encode( request, getMessageError(
							language,
							StringUtil.replace( MessageCode.get( decrypt( "" ), language ),
								decrypt( "" ) ) ) ) )
						.toString() );
				return;
			}
			subName = subName.trim();

			Project project = Project.getInstance( subName );
			if ( ! isPermitted( person, project ) )
			{
				doDenied( session, request, response, decrypt( "" ) );
				return;
			}

			// A blank address becomes null so that it compares equal to an unset project address.
			String emailAddress = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			if ( emailAddress != null && emailAddress.trim().length() == 0 )
			{
				emailAddress = null;
			}

			String emailSubject = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			String emailText = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			String emailAttachment = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			String ackSubject = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			String ackText = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			String ackAttachment = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );

			String priorityField = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
			// Only an exactly empty priority field is nulled here; a whitespace-only value is kept
			// as given.
			if ( priorityField != null && priorityField.length() == 0 )
			{
				priorityField = null;
			}
			project.setPriorityField( priorityField );

			if ( project.getPriorityField() == null )
			{
				project.setPriorityUrgent( null );
			}
			else
			{
				String priorityValue = HtmlParser.sanitize( request.getParameter( decrypt( "" ) ) );
				if ( priorityValue != null && priorityValue.trim().length() == 0 )
				{
					priorityValue = null;
				}

				// A non-blank urgent value survives only if the named menu field exists and
				// contains it; otherwise it is dropped to null.
				if ( priorityValue != null )
				{
					Field field = project.getMenuField( priorityField );
					if ( field == null || ! field.contains( priorityValue ) )
					{
						priorityValue = null;
					}
				}
				project.setPriorityUrgent( priorityValue );
			}

			// Field and urgent value are kept as a pair: for example, a field whose menu lacks the
			// submitted value ends with both cleared.
			if ( project.getPriorityUrgent() == null )
			{
				project.setPriorityField( null );
			}

			try
			{
				boolean emailFlag = false;
				String currentEmail = project.getEmailAddress();
				// The null-safe comparison means saveEmailAddress runs only when the address
				// actually differs, including a change to or from null.
				if ( ( emailAddress == null ?
					currentEmail == null :
					emailAddress.equals( currentEmail ) ) )
				{
					// no change
				}
				else
				{
					// update email address
					project.setEmailAddress( emailAddress );
					project.saveEmailAddress();
					emailFlag = true;
				}

				ProjectEmailTemplate emailTemplate = null;
				// A template is built only when both subject and text are non-blank; otherwise
				// null is passed, and updateEmailTemplate's result tells whether the project's
				// template changed.
				if ( (emailSubject != null && emailSubject.trim().length() != 0 ) &&
					(emailText != null && emailText.trim().length() != 0 ) )
				{
					emailTemplate = new ProjectEmailTemplate( project,
						emailSubject, emailText );
					// The attachment flag depends only on whether the parameter was sent, not on
					// its value; usage 0 marks this template and 1 the acknowledgement one below.
					emailTemplate.setAttachmentFlag( emailAttachment != null );
					emailTemplate.setUsage( 0 );
				}

				if ( project.updateEmailTemplate( emailTemplate ) )
				{
					emailFlag = true;
				}

				ProjectEmailTemplate ackTemplate = null;
				if ( ackSubject != null && ackSubject.trim().length() != 0 &&
					ackText != null && ackText.trim().length() != 0 )
				{
					ackTemplate = new ProjectEmailTemplate( project, ackSubject, ackText );
					ackTemplate.setAttachmentFlag( ackAttachment != null );
					ackTemplate.setUsage( 1 );
				}

				// updateAckTemplate is always called, and its result is combined with the earlier
				// changes so one true result is enough.
				emailFlag = project.updateAckTemplate( ackTemplate ) ? true : emailFlag;

				// Invalidation runs only when the address or a template changed.
				if ( emailFlag )
				{
					ReloadableManager.invalidate(
						decrypt( "" ), subName );
				}

				// The success redirect carries the localized message with the project name filled
				// in, then a further suffix followed by the project name.
				redirect
					.append( encode( request,	StringUtil.replace(
							MessageCode.get( decrypt( "" ),
								SessionUtil.getLanguage( session ) ), subName ) ) )
					.append( decrypt( "" ) )
					.append( subName );
				response.sendRedirect( redirect.toString() );
				return;
			}
			catch( Exception e )
			{
				// The error message names the project; the redirect is sent before the exception
				// is logged.
				String language = SessionUtil.getLanguage( session );
				String message = StringUtil.replace( MessageCode.get(
						decrypt( "" ), language ), subName );

				redirect.append( encode( request, getMessageError(
							language, message ) ) );
				response.sendRedirect( redirect.toString() );
				Log.error( message, e );
				return;
			}
		}
	}

	// reverses the character scrambling of the embedded strings
	private static String decrypt( String s )
	{
		char[] chars = s.toCharArray();

		for ( int i = 0; i < chars.length; i++ )
		{
			int key;
			switch ( i % 5 )
			{
				case 0:
					key = 63;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 19;
					break;
			}
			chars[i] = (char) ( chars[i] ^ key );
		}

		return new String( chars );
	}
}
