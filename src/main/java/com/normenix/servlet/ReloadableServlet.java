/*
 * Receives reload requests over POST and runs a named static method by reflection. doPost stops
 * with an empty response for bodies over maxContentLength, for an unexpected content type, and for
 * a node id shorter than 30 characters or equal to ReloadableManager.nodeID. It also stops for
 * callers that isTrustedNode rejects, and otherwise hands the class, method and parameter values
 * to invokeStaticMethod. That method returns either an acknowledgement built around the class name
 * or the exception text, which doPost prints after setting the content type.
 */
package com.normenix.servlet;

import com.normenix.bean.ReloadableManager;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReloadableServlet extends HttpServlet
{
	private static final String blankString = "";
	private static final int maxContentLength = 500;
	/**
	 * Class used as the type of every method parameter; loaded by name through loadClass on first
	 * need and reused afterwards.
	 */
	static Class stringArrayClass;

	public void doPost( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse )
	throws ServletException, IOException
	{
		if ( httpServletRequest.getContentLength() > maxContentLength ) return;

		String contentType = httpServletRequest.getContentType();

		if ( ! decryptString("").equalsIgnoreCase( contentType ) )
			return;

		String nodeID = httpServletRequest.getParameter( decryptString("") );

		// requests from this node itself are ignored
		if ( nodeID == null || nodeID.length() < 30
				|| ReloadableManager.nodeID.equals( nodeID ) )
			return;

		// only this machine and the configured cluster nodes may ask for a reload
		if ( ! isTrustedNode( httpServletRequest.getRemoteAddr() ) )
			return;

		String className = httpServletRequest.getParameter( decryptString("") );

		String xmlResponse;

		if (  className != null )
		{
			xmlResponse = invokeStaticMethod( className,
					httpServletRequest.getParameter( decryptString("") ),
					httpServletRequest.getParameterValues( decryptString("") ),
					nodeID );
		}
		else
		{
			// Without a class name nothing is invoked and a fixed response is sent.
			xmlResponse = decryptString("");
		}

		httpServletResponse.setContentType( decryptString("") );

		PrintWriter out = httpServletResponse.getWriter();

		out.print( xmlResponse );
	}

	private String invokeStaticMethod( String className, String methodName,
									  String[] parmStrings, String nodeID )
	{
		String xmlResponse = "";

		if ( Log.doDebug() )
		{
			Log.debug( new StringBuffer( className ).append( '.' ).append( methodName )
					.append( decryptString("") ).append( nodeID )
					.toString() );
		}

		try
		{
			Class loadedClass = Class.forName( className );

			// paramTypes and parmStrings stay null when there are no parameters, so getMethod
			// looks up a no-argument method and invoke calls it with no arguments.
			Class[] paramTypes = null;

			if ( parmStrings != null )
			{
				// An empty array, or a single blank value, counts as no parameters: {" "} becomes
				// null, while {"a", " "} keeps both entries.
				if ( parmStrings.length != 0 )
				{
					if (  parmStrings.length == 1
							&& parmStrings[0].trim().length() == 0 )
					{
						parmStrings = null;
					}
				}
				else
					parmStrings = null;
			}

			if ( parmStrings != null )
			{
				paramTypes = new Class[parmStrings.length];

				for ( int inx = 0; inx < paramTypes.length; inx++ )
				{
					paramTypes[inx] = stringArrayClass != null ? stringArrayClass
							: (stringArrayClass = loadClass(decryptString("")));
				}
			}

			// getMethod finds only public methods, and invoke gets a null target, so the named
			// method has to be static.
			Method method = loadedClass.getMethod( methodName, paramTypes );

			method.invoke( null, parmStrings );
		}
		catch ( Exception e )
		{
			Log.error( e );

			// On failure the exception text replaces the acknowledgement as the response.
			xmlResponse = e.toString();
		}

		// Both empty literals are the same interned string, so this identity test holds only when
		// no exception replaced the value; the class name is then inserted at offset 4 of the
		// template.
		if ( xmlResponse == blankString )
		{
			StringBuffer buffer = new StringBuffer( decryptString("") );
			buffer.insert( 4, className );
			xmlResponse = buffer.toString();
		}

		return xmlResponse;
	}

	/**
	 * Accepts an address bound to one of this machine's network interfaces, or one that a
	 * configured node host resolves to; an unresolvable node host is logged and skipped, and an
	 * unresolvable caller or interface lookup error yields false.
	 */
	private static boolean isTrustedNode( String remoteAddr )
	{
		URL[] nodes = ReloadableManager.getNodes();

		try
		{
			InetAddress remote = InetAddress.getByName( remoteAddr );

			if ( NetworkInterface.getByInetAddress( remote ) != null )
				return true;

			for ( int inx = 0; nodes != null && inx < nodes.length; inx++ )
			{
				try
				{
					if ( Arrays.asList( InetAddress.getAllByName( nodes[inx].getHost() ) ).contains( remote ) )
						return true;
				}
				catch ( UnknownHostException e )
				{
					Log.error( e );
				}
			}
		}
		catch ( IOException e )
		{
			Log.error( e );
		}

		return false;
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// Wraps ClassNotFoundException in NoClassDefFoundError with the original as cause, so
			// a missing class surfaces as an Error that invokeStaticMethod's catch of Exception
			// does not intercept.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

	// XORs each character with a repeating five-value key
	private static String decryptString(String encrypted) {
		// XOR with the same key restores the input, so a second pass returns the original text;
		// the key repeats every five characters.
		char[] chars = encrypted.toCharArray();
		int len = chars.length;
		if (len <= 1) {
			for (int i = 0; i < len; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 0x61; break;
					case 1: key = 0x63; break;
					case 2: key = 0x6d; break;
					case 3: key = 0x5c; break;
					default: key = 0x14; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
		} else {
			for (int i = 0; i < len; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 0x61; break;
					case 1: key = 0x63; break;
					case 2: key = 0x6d; break;
					case 3: key = 0x5c; break;
					default: key = 0x14; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
		}
		return new String(chars);
	}

}
