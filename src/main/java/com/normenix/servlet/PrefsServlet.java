/*
 * Handles a user's preferences form by reading the session's person and updating signature, browse
 * mode and password on that object, with admins and other users taking separate branches. GET
 * requests run the same steps as POST. After the branch, setPerson may report further changes, and
 * a save happens only when something changed. Apart from a null person or a method-not-allowed
 * response, each path ends in a redirect to the context path plus a branch-specific suffix. For
 * non-admins, a save also updates the shared Persons instance and invalidates a reloadable entry.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PrefsServlet extends PersonServlet
{
	private static final String EMPTY_TEXT = "";
	private static final String EMPTY_LABEL = "";
	private static final String EMPTY_VALUE = "";

	public PrefsServlet() {}

	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse	response
		)
		throws ServletException, IOException
	{
		// GET gets the same handling as POST; whether the method really was POST is checked later
		// through isNotPostMethod.
		doPost( request, response );
	}

	@Override
	public void doPost( HttpServletRequest request, HttpServletResponse	response
		)
		throws IOException, ServletException
	{
		// getSession(false) never creates a session, so session may be null here and is handed to
		// getPerson as it is.
		HttpSession session = request.getSession( false );

		// always validate authenticated session first
		Person person = getPerson( session, request, response );
		if ( person == null )
			return;

		// set when the signature or other person data changed
		boolean hasUpdate = false;

		// set when the browse mode changed
		boolean modeFlag = false;

		// Both checks are computed up front but enforced at different points: at once for admins,
		// and for others only when a password or person-data change is pending.
		boolean noPostMethod = isNotPostMethod( request );
		boolean noValidSession = ! isValidRequest( request, session );

		String context = getContextPath( request );
		StringBuffer redirect = new StringBuffer( context );

		boolean adminFlag = false;
		// Every branch assigns passwordFlag; the code below treats -1 as a failed password change,
		// 0 as no change and 1 as a change to be saved.
		int passwordFlag;

		if ( person.isAdmin() )
		{
			if ( noPostMethod )
			{
				methodNotAllowed( request, response );
				return;
			}

			if ( noValidSession )
			{
				methodNotAllowed( request, response );
				return;
			}

			redirect.append( decrypt( "" ) );
			adminFlag = true;

			String signature = request.getParameter( decrypt( "" ) );
			// A blank or whitespace-only signature becomes null, so it matches an unset stored
			// signature instead of counting as a change.
			if ( signature != null && signature.trim().length() == 0 )
			{
				signature = null;
			}

			if ( ! StringUtil.equals( signature, person.getSignature() ) )
			{
				person.setSignature( signature );
				hasUpdate = true;
			}

			passwordFlag = setPassword( person, request, true );
		}
		else
		{
			redirect.append( decrypt( "" ) );

			String param = request.getParameter( decrypt( "" ) );
			// A present parameter whose trimmed value is not in the person's project list stops
			// processing: the raw value is put into a localized message and the user is redirected
			// with nothing saved.
			if ( param != null && ! person.getProjectList().contains( param.trim() ) )
			{
				String format = MessageCode.get( decrypt( "" ),
					SessionUtil.getLanguage( session ) );
				String message = StringUtil.replace( format, param );

				redirect.append( decrypt( "" ) ).append( encode( request, message ) );

				response.sendRedirect( redirect.toString() );
				return;
			}

			String value = request.getParameter( decrypt( "" ) );
			if ( ! StringUtil.equals( value, person.getBrowseMode() ) )
			{
				person.setBrowseMode( value );
				modeFlag = true;
			}

			// This parameter's presence only decides whether the signature is also read;
			// setPassword runs in both cases.
			param = request.getParameter( decrypt( "" ) );
			if ( param == null )
			{
				passwordFlag = setPassword( person, request, true );
			}
			else
			{
				String signature = request.getParameter( decrypt( "" ) );
				if ( signature != null && signature.trim().length() == 0 )
				{
					signature = null;
				}

				if ( ! StringUtil.equals( signature, person.getSignature() ) )
				{
					person.setSignature( signature );
					hasUpdate = true;
				}

				passwordFlag = setPassword( person, request, true );
			}
		}

		if ( passwordFlag == -1 )
		{
			String format = MessageCode.get( decrypt( "" ),
				SessionUtil.getLanguage( session ) );

			redirect.append( decrypt( "" ) )
				.append( encode( request, format ) );
			response.sendRedirect( redirect.toString() );
			return;
		}

		// setPerson reports whether it changed other person fields, and that joins the signature
		// change in hasUpdate.
		if ( setPerson( person, request ) )
		{
			hasUpdate = true;
		}

		// For non-admins the method and request checks happen only here, when a password or
		// person-data change is pending; a browse-mode change alone does not trigger them.
		if ( passwordFlag == 1 || hasUpdate )
		{
			if ( noPostMethod )
			{
				methodNotAllowed( request, response );
				return;
			}

			if ( noValidSession )
			{
				methodNotAllowed( request, response );
				return;
			}
		}

		// nothing has changed, so there is nothing to save
		if ( ! modeFlag && passwordFlag == 0 && ! hasUpdate )
		{
			response.sendRedirect( redirect.toString() );
			return;
		}

		try
		{
			// If save throws, the Persons update and the invalidation are skipped and the catch
			// block builds the error redirect.
			person.save();

			if ( ! adminFlag )
			{
				Persons.getInstance().update( person );
				ReloadableManager.invalidate( decrypt( "" ) );
			}

			response.sendRedirect( redirect.toString() );
			return;
		}
		catch( Exception ex )
		{
			// The localized message is both logged with the exception and appended, encoded, to
			// the redirect.
			String language = SessionUtil.getLanguage( session );
			String message = MessageCode.get( decrypt( "" ), language );

			Log.error( message, ex );

			redirect.append( decrypt( "" ) )
				.append( encode( request,
					getMessageError( language, message ) ) );
			response.sendRedirect( redirect.toString() );
		}
	}

	// reverses the character scrambling of the embedded strings
	private static String decrypt( String s )
	{
		// Each character is XORed with one of five keys picked by its index modulo 5, so indexes 0
		// and 5 share key 12; for example 'A' (65) at index 0 becomes 65 ^ 12 = 77, 'M', and
		// XORing again restores 65.
		char[] chars = s.toCharArray();

		for ( int i = 0; i < chars.length; i++ )
		{
			int key;
			switch ( i % 5 )
			{
				case 0:
					key = 12;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 27;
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
