/*
 * Static helpers shared by servlets: wrapping messages in markup with a message class, finding a
 * localized variant of a resource path, rewriting one parameter in a query string, setting an HTML
 * content type and waiting for the database. resolveMessagePrefix picks the class for
 * formatMessage when the caller gives none. getResource keeps every answer, found or not, in a
 * static cache under the class lock. waitForDatabase remembers a successful wait in a static flag,
 * so both states last as long as the class is loaded.
 */
package com.normenix.servlet;

import com.normenix.persistence.DBManager;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil {
	
	/**
	 * Maps path plus locale text to the found path or to null, so misses are not looked up again.
	 */
	private static HashMap resourceCache = null;
	/**
	 * Once true, later calls skip the database check.
	 */
	private static boolean databaseReady = false;
	private static final String prefixMarker = "";
	private static final String suffixMarker = "";

	//- wraps the sanitized message in markup carrying its message class
	public static String formatMessage(String message) {
		return formatMessage(message, null);
	}

	public static String formatMessage(String message, String msgCode) {
		if (message == null) {
			return "";
		}
		
		if (msgCode == null) {
			msgCode = resolveMessagePrefix(message);		
		}
		// Only the message goes through sanitizeOut; the class text is inserted as given.
		StringBuffer ret = new StringBuffer(decode(""))
								.append(msgCode)
								.append(decode(""))
								.append(HtmlParser.sanitizeOut(message))
								.append(decode(""));
		return ret.toString();
	}

	/**
	 * For each key from MessageCode.iterator() it fetches two prefixes and counts a match when the
	 * message starts with one and either ends there or continues with a space. With prefix
	 * "Error", "Error found" matches but "Errors" does not.
	 */
	private static String resolveMessagePrefix(String message) {
		boolean gotcha = false;
		Iterator it = MessageCode.iterator();
		String key = null, prefix = null;
		while (it.hasNext()) {
			key = (String) it.next();
			
			prefix = MessageCode.get(decode(""), key);
			gotcha = message.startsWith(prefix);
			if (gotcha && message.length() > prefix.length())
				gotcha = (message.charAt(prefix.length()) == ' ');
			if (gotcha)
				break;
 
			prefix = MessageCode.get(decode(""), key);
			gotcha = message.startsWith(prefix);
			if (gotcha && message.length() > prefix.length())
				gotcha = (message.charAt(prefix.length()) == ' ');
			if (gotcha)
				break;
		}
		// gotcha is still true only if the loop ended by break on a match; otherwise it holds the
		// failed last check.
		return (gotcha) ? decode("") : decode(""); 
	}
	

	//-- Find the most specific localized variant of a resource path; results are cached
	public static String getResource(ServletContext context, String resourcePath) {
		return getResource(context, resourcePath, null);
	}

	/**
	 * Key example: "/help.html" with locale de_CH becomes "/help.htmlde_CH". With no locale the
	 * plain path is the key, even though the default locale is used for the lookup below.
	 */
	public static synchronized String getResource(ServletContext context, String resourcePath, Locale locale) {
		String key = resourcePath;
		if (locale != null) {
			key = new StringBuffer().append(key).append(locale.toString()).toString();
		}
		
		if (resourceCache != null) {
			if (resourceCache.containsKey(key))
				return (String) resourceCache.get(key);
		}

		if (locale == null)
			locale = Locale.getDefault();
		URL url = null;
		String str = null;
		try {
			int pos = resourcePath.lastIndexOf('.');
			String root = resourcePath.substring(0, pos);
			String ext = resourcePath.substring(pos);
			// For "/help.html" and de_CH the tries are "/help_de_CH.html", then "/help_de.html",
			// then "/help.html". A path without a dot makes substring throw, which ends in the
			// catch.
			str = new StringBuffer(root).append('_').append(locale.getLanguage()).append('_').append(locale.getCountry()).append(ext).toString();
			url = context.getResource(str);
			if (url == null) {
				str = new StringBuffer(root).append('_').append(locale.getLanguage()).append(ext).toString();
				url = context.getResource(str);
			}
			if (url == null) {
				str = resourcePath;
				url = context.getResource(str);
			}
			if (url == null) {
				str = null;
			}
			else {
				InputStream in = url.openStream();
				// resources shorter than 6 bytes are treated as missing
				if (in.available() < 6)
					str = null;
				if (in != null)
					in.close();
			}
		}
		catch (Throwable t) {
			// Failures are cached as null just like misses, so they are not retried.
			str = null;
		}

		if (resourceCache == null)
			resourceCache = new HashMap();
		resourceCache.put(key, str);

		return str;
	}

	/**
	 * Returns the string unchanged unless param occurs somewhere in it. Tokens starting with
	 * paramName are replaced by paramName plus newValue, or, when newValue is null, dropped
	 * together with the delimiter before them. Delimiters are returned as tokens so they can be
	 * copied or removed.
	 */
	public static String resetRequestParameter(String queryString, String param, String newValue) {
		String paramName = param;
		if (paramName != null) {
			paramName = new StringBuffer(param).append("").toString();
		}
		if (queryString == null || paramName == null || queryString.indexOf(paramName) == -1)
			return queryString;

		StringBuffer newQueryString = new StringBuffer("");
		StringTokenizer st = new StringTokenizer(queryString, decode(""), true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.startsWith(paramName)) {
				if (newValue != null) {
					newQueryString.append(paramName).append(newValue);
					continue;
				} else if (newQueryString.length() > 0) {
					newQueryString.deleteCharAt(newQueryString.length()-1);
				}
			} else {
				newQueryString.append(tok);
			}
		}
		queryString = newQueryString.toString();
		// After a removal that took away the question mark, the first ampersand becomes the new
		// one.
		if (newValue == null && queryString.indexOf('?') == -1) {
			int pos = queryString.indexOf('&');
			if (pos > -1)
				newQueryString.delete(pos, pos + 1).insert(pos, '?');
			queryString = newQueryString.toString();
		}
		return queryString;
	}

	protected static void setHtmlContentType(HttpServletRequest request, HttpServletResponse response, String encoding) {
		if (encoding == null) {
			response.setContentType(decode(""));
		}
		else {
			response.setContentType(new StringBuffer(decode(""))
								.append(encoding).toString());
		}
	}
	
	protected static boolean waitForDatabase() {
		if (!databaseReady) {
			// Waits up to 90000 ms. A false result is not stored, so the next call waits again.
			databaseReady = DBManager.isDatabaseReady(90 * 1000);
		}
		return databaseReady;
	}

	/**
	 * Same XOR scheme as the other helpers, with its own five values cycling by index.
	 */
	private static final String decode(String encrypted) {
		char[] chars = encrypted.toCharArray();
		int len = chars.length;
		int i = 0;
		do {
			char c = chars[i];
			switch(i % 5) {
				case 0: c ^= 75; break; 
				case 1: c ^= 32; break; 
				case 2: c ^= 53; break; 
				case 3: c ^= 42; break; 
				default: c ^= 96; break;
			}
			chars[i] = c;
			i++;
		} while (i < len);
		return new String(chars);
	}
}
