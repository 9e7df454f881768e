/*
 * Handles self-registration of new accounts while AppContext enables it, reusing LoginServlet's
 * session and cookie helpers. With captcha on, doGet issues or clears a random token kept in both
 * the session and a cookie, and doPost accepts a registration only when the two copies match; with
 * captcha off, doGet simply runs doPost. doPost validates and sanitizes the form, saves a Person,
 * can join it to a requested project via attachProjectToPerson, mails the administrator through
 * sendNewUserEmail, then logs the user in and redirects. Validation failures redirect back with an
 * encoded message code, while exceptions during saving forward to an error page with the message
 * as a request attribute.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.AppContext;
import com.normenix.bean.Group;
import com.normenix.bean.NewUserEmailTemplate;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.mail.Mailer;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.util.DynamicField;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RegisterServlet extends LoginServlet
{
	private static final String captchaParamName = "";
	private static final String captchaCookieName = "";
	private static final String captchaSessionKey = "";
	private static final String errorAttributeName = "";
	private static final String errorForwardPath = "";
	private static final String redirectParamName = "";
	private static final String successCookieName = "";

	/**
	 * Whether each successful registration mails the system administrator; read once in init, with
	 * true passed as the fallback value.
	 */
	private boolean notifyAdmin;

	public void init( ServletConfig config ) throws ServletException
	{
		// When registration is disabled the method returns before super.init, so LoginServlet's
		// own initialisation is skipped too and notifyAdmin stays false.
		if ( ! AppContext.getEnableNewUserRegister() ) return;

		super.init( config );

		this.notifyAdmin = SystemProperties.getPropertyAsBoolean( decryptString6(""), true );
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response )
	throws IOException, ServletException
	{
		if ( ! AppContext.getEnableNewUserRegister() ) return;

		if ( AppContext.getEnableCaptcha() )
		{
			String captchaValue = request.getParameter( decryptString6("") );

			// One parameter value starts a captcha round and another ends it; any other value is
			// refused through methodNotAllowed.
			if ( decryptString6("").equals( captchaValue ) )
			{
				HttpSession session = request.getSession();

				// The same token goes into the session and into a cookie under the context path;
				// doPost later requires the cookie copy to equal the session copy.
				String token = SecureRandomGenerator.getUnsecure(24);

				session.setAttribute( decryptString6(""), token );
				setCookie( response, decryptString6(""), token,
						getContextPath( request ) );
			}
			else if ( decryptString6("").equals( captchaValue ) )
			{
				// Clearing both copies makes a later doPost fail the token comparison until a new
				// token is issued.
				request.getSession().removeAttribute( decryptString6(""));

				removeCookie( response, decryptString6(""),
						getContextPath( request ) );
			}
			else
			{
				methodNotAllowed( request, response );
			}
		}
		else
		{
			// Without captcha there is no token to hand out, so a GET is treated as a full
			// registration submission.
			doPost( request, response );
		}
	}

	public void doPost( HttpServletRequest request, HttpServletResponse response )
			throws IOException, ServletException
	{
		if ( ! AppContext.getEnableNewUserRegister() ) return;

		// a non-empty value in this parameter silently aborts the registration
		String abortValue = request.getParameter( decryptString6("") );

		if ( abortValue != null && abortValue.length() > 0 )
			return;

		String redirectPrefix = getContextPath( request );

		// Every validation failure appends its encoded message code to this base URL, so each
		// failure path must return right after its redirect.
		StringBuffer redirect = new StringBuffer( redirectPrefix )
				.append( decryptString6("") );

		boolean isTokenEquals = true;
		if ( AppContext.getEnableCaptcha() )
		{
			isTokenEquals = false;
			// getSession(false) creates no session here; a request without one cannot hold the
			// token and is rejected.
			HttpSession session = request.getSession( false );

			if ( session == null )
				isTokenEquals = false;
			else
			{
				String cookie_Token = JspUtil.getCookieValue( request, decryptString6("") );
				String session_Token = (String)session.getAttribute( decryptString6("") );

				// A missing cookie, a missing session token or any mismatch all leave
				// isTokenEquals false.
				if ( cookie_Token != null )
				{
					if ( session_Token != null
							&& session_Token.equals( cookie_Token ) )
						isTokenEquals = true;
				}
			}

			if ( ! isTokenEquals )
			{
				String errorMessage = MessageCode.get( decryptString6(""), request.getParameter( decryptString6("") ) );

				redirect.append( encode( request, errorMessage ) );

				response.sendRedirect( redirect.toString() );

				return;
			}
			else
			{
				// The cookie is removed once it has matched, so the next submission from that
				// browser carries no token cookie.
				removeCookie( response, decryptString6(""), redirectPrefix );
			}
		}

		String username = request.getParameter( decryptString6("") );
		String password = request.getParameter( decryptString6("") );

		if ( username != null )
		{
			username = username.trim();
		}

		if ( password != null )
		{
			password = password.trim();
		}

		// Sanitizing runs after trimming, so the emptiness check below sees the final value; the
		// password is only trimmed and then handed to hashPassword.
		username = HtmlParser.sanitize( username );

		// Fields are checked in the order username, password, email, fullname, and the first null
		// or empty one decides the message code in the redirect.
		if ( username == null
				|| ( username != null && username.length() == 0 ) )
		{
			String msgCode = MessageCode.get( decryptString6(""), request.getParameter( decryptString6("") ) );

			redirect.append( encode( request, msgCode ) );

			response.sendRedirect( redirect.toString() );

			return;
		}

		if ( password == null
				|| ( password != null && password.length() == 0 ) )
		{
			String msgCode = MessageCode.get( decryptString6(""), request.getParameter( decryptString6("") ) );

			redirect.append( encode( request, msgCode ) );

			response.sendRedirect( redirect.toString() );

			return;
		}

		String email = request.getParameter( decryptString6("") );
		if ( email != null )
		{
			// The email is trimmed before sanitizing, so surrounding spaces alone count as empty
			// in the check below.
			email = HtmlParser.sanitize( email.trim() );
		}

		if ( email == null
				|| ( email != null && email.length() == 0 ) )
		{
			String msgCode = MessageCode.get( decryptString6(""), request.getParameter( decryptString6("") ) );

			redirect.append( encode( request, msgCode ) );

			response.sendRedirect( redirect.toString() );

			return;
		}

		String fullname = HtmlParser.sanitize( request.getParameter( decryptString6("") ) );
		if ( fullname == null
				|| ( fullname != null && fullname.length() == 0 ) )
		{
			String msgCode = MessageCode.get( decryptString6(""), request.getParameter( decryptString6("") ) );

			redirect.append( encode( request, msgCode ) );

			response.sendRedirect( redirect.toString() );

			return;
		}

		// a missing, unknown or administrators' group falls back to the guest group
		String group = request.getParameter( decryptString6(""));
		if ( group != null )
			group = group.trim();

		// For example, a request naming an administrators' group still registers the user as
		// Group.GUEST.
		if ( group == null || ! Group.getInstance().contains( group )
				|| Group.isAdmin( group ) || Group.isProjectAdmin( group ) )
			group = Group.GUEST;

		// The caller's target is kept only when it is non-blank and isLocalPath accepts it, and it
		// is sanitized after that test; otherwise the user lands on a fixed path under the context
		// prefix.
		String redirect_param = request.getParameter( decryptString6("") );

		if ( redirect_param != null && redirect_param.trim().length() > 0 && isLocalPath( redirect_param ) )
		{
			redirect_param = HtmlParser.sanitize( redirect_param );
		}
		else
		{
			redirect_param = new StringBuffer( redirectPrefix )
					.append( decryptString6("") )
					.toString();
		}

		Person user = new Person();
		user.setUsername( username );
		// Only the value produced by hashPassword is placed on the Person; the typed password is
		// not set on it.
		user.hashPassword( password );
		user.setEmail( email );
		user.setFullname( fullname );
		user.setGroup( group );

		try
		{
			// The user is saved before being added to the in-memory Persons list and before the
			// invalidation, so neither refers to an unsaved record.
			user.save();
			Persons.getInstance().add( user );

			ReloadableManager.invalidate( decryptString6("") );

			// A failure to load the project list is held back, because attaching a requested
			// project below can still give the user a list.
			InfoException infoException = null;
			try
			{
				user.loadProjectList();
			}
			catch ( InfoException e )
			{
				infoException = e;
			}

			String project_id = request.getParameter( decryptString6("") );
			String accessGroup = decryptString6("");
			Project project = null;
			if ( project_id != null && project_id.length() > 0 )
			{
				project = Project.getFromMemory( project_id );
				project = attachProjectToPerson( user, project, accessGroup );
			}

			// The administrator is mailed before the held exception is examined, so the notice
			// goes out even when login is then abandoned.
			if ( notifyAdmin )
				sendNewUserEmail( user, project, accessGroup, getRemoteAddr( request ), getServerUrl( request ) );

			DynamicField projectList = user.getProjectList();

			// Example: loadProjectList throws and no project_id was sent, so projectList stays
			// null and the held exception goes to the InfoException handler; if a project was
			// attached, the exception is dropped and login continues.
			if ( projectList == null && infoException != null )
				throw infoException;

			HttpSession session = loginSession( request.getSession(), request, user );

			// The cookie value comes from SessionUtil.addCookie for the logged-in session and is
			// scoped to the context path.
			setCookie( response, decryptString6(""), SessionUtil.addCookie( session ), redirectPrefix );

			response.sendRedirect( redirect_param );
		}
		catch ( InfoException e )
		{
			String msgCode = e.getMessage();

			Log.info( new StringBuffer().append( decryptString6("") ).append( msgCode ).toString() );

			// A committed response can no longer be forwarded, so the handler stops after logging.
			if ( response.isCommitted() ) return;

			request.setAttribute( decryptString6(""), msgCode );

			request.getRequestDispatcher( decryptString6("") )
					.forward( request, response );
		}
		catch ( Exception e )
		{
			String msgCode = e.getMessage();

			// Unexpected failures are logged with the exception at error level, whereas
			// InfoException only logs its message code at info level.
			Log.error( e );

			if ( response.isCommitted() ) return;

			request.setAttribute( decryptString6(""), msgCode );

			request.getRequestDispatcher( decryptString6("") )
					.forward( request, response );
		}
	}

	/**
	 * Joins the new user to a stored project and makes it the current project; returns the project
	 * on success, and null when it is absent or not persisted, or when any step throws, which is
	 * logged.
	 */
	private Project attachProjectToPerson( Person user, Project project, String accessGroup )
	{
		try
		{
			if ( project == null )
				return null;

			if ( ! project.isPersisted() )
				return null;

			Access access = project.getAccess();
			if ( access != null )
			{
				// The access list changes only when the project has one, and the project's
				// reloadable entry is then invalidated by its id.
				access.selfAdd( user.getUsername(), accessGroup );

				ReloadableManager.invalidate( decryptString6(""), project.getId() );
			}

			DynamicField projectList = user.getProjectList();

			// A user without a list gets a new DynamicField, so the project entry below always has
			// a list to go into.
			if ( projectList == null )
			{
				projectList = new DynamicField( decryptString6("") );
				user.setProjectList( projectList );
			}

			projectList.add( project.getId(), project.getName() );

			user.setProject( project );

			return project;
		}
		catch ( Exception e )
		{
			Log.error( e );
		}

		return null;
	}

	/**
	 * Fills the default new-user template and mails it to the system administrator; any failure is
	 * logged and swallowed, so registration carries on.
	 */
	private void sendNewUserEmail( Person user, Project project, String accessGroup, String clientIP, String serverUrl )
	{
		try
		{
			String mailSubject = NewUserEmailTemplate.getDefault().getSubject();
			String messageBody = NewUserEmailTemplate.getDefault().getBody();

			// For username u1 and full name Test User this gives "u1 (Test User)"; projectInfo
			// takes the same id (name) shape, such as "p7 (Demo)".
			String fullname = new StringBuffer().append( user.getUsername() )
					.append( ' ' )
					.append( '(' )
					.append( user.getFullname() )
					.append( ')' )
					.toString();

			String projectInfo = "";
			if ( project != null )
			{
				projectInfo = new StringBuffer().append( project.getId() )
						.append( ' ' )
						.append( '(' )
						.append( project.getName() )
						.append( ')' )
						.toString();
			}

			// Without a project, the access group and project placeholders are both replaced by
			// empty strings.
			if ( project == null || accessGroup == null )
			{
				accessGroup = "";
			}

			// Each replace works on the result of the previous one, one placeholder at a time.
			messageBody = StringUtil.replace( messageBody, decryptString6(""), fullname );
			messageBody = StringUtil.replace( messageBody, decryptString6(""), user.getEmail() );
			messageBody = StringUtil.replace( messageBody, decryptString6(""), projectInfo );
			messageBody = StringUtil.replace( messageBody, decryptString6(""), accessGroup );
			messageBody = StringUtil.replace( messageBody, decryptString6(""), clientIP );
			messageBody = StringUtil.replace( messageBody, decryptString6(""), serverUrl );

			Mailer.getMailer().send( SystemAdmin.getEmail(), mailSubject, messageBody, false );
		}
		catch ( Exception e )
		{
			Log.error( e );
		}
	}

	// XORs each character with a repeating five-value key
	private static String decryptString6(String encrypted) {
		// XOR with the same key restores the input, so applying the method twice returns the
		// original text; positions 0, 5 and 10 share one key.
		char[] chars = encrypted.toCharArray();
		int len = chars.length;
		if (len <= 1) {
			for (int i = 0; i < len; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 0x2b; break;
					case 1: key = 0x72; break;
					case 2: key = 0x37; break;
					case 3: key = 0x4e; break;
					default: key = 0x7e; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
		} else {
			for (int i = 0; i < len; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 0x2b; break;
					case 1: key = 0x72; break;
					case 2: key = 0x37; break;
					case 3: key = 0x4e; break;
					default: key = 0x7e; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
		}
		return new String(chars);
	}

}
