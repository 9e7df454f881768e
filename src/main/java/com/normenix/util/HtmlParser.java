package com.normenix.util;

import java.net.URLEncoder;

public class HtmlParser {
	private static final String space						= " ";
	
	private static final String newline				        = "\n";


	/**
	 * Escapes the value for display; null yields an empty string.
	 */
	public static String escapeTag(String value) {
		if(value == null)
			return "";
		String value1 = StringUtil.replace(value, "", decode(""));
		return StringUtil.replace(value1, "", decode(""));
	}
	
	public static String escapeAlert(String value) {
		if(value == null)
			return "";
		return StringUtil.replace(value, decode(""), decode(""));
	}
	
	public static String escapeQuotation(String value){
		if(value == null)
			return "";
		if(value.equals(decode("")))
			return space;
		return StringUtil.replace(value, "", decode(""));
	}
	
	public static String toHtml(String value) {
		if(value == null)
			return "";
		
		if (isHtml(value)) {
			// strip two kinds of tag ranges, then escape what is left
			String tempValue = stripBetween(value, decode(""), decode(""));
			tempValue = stripBetween(tempValue, decode(""), decode(""));
			value = escapeAlert(tempValue);
		} else {
			value = escapeTag(value);
			value = StringUtil.replace(value, newline, decode(""));
			value = StringUtil.replace(value, decode(""), decode(""));
			value = StringUtil.replace(value, decode(""), decode(""));		
		}
		
		return value;
	}
	
	public static String jsName(String value) {
		value = StringUtil.replace(value, "", decode(""));
		value = StringUtil.replace(value, HtmlParser.space, decode(""));
		value = StringUtil.replace(value, "", decode(""));		
		value = StringUtil.replace(value, "", decode(""));
		value = URLEncoder.encode(value);
		return StringUtil.replace(value, "", "");
	}	

	public static String sanitizeOut(String value) {
		if(value == null)
			return "";
		value = escapeAlert(stripBetween(stripBetween(value, decode(""), decode("")), decode(""), decode("")));
		value = StringUtil.replace(value, "", decode(""));
		value = StringUtil.replace(value, "", decode(""));
		value = StringUtil.replace(value, "", decode(""));
		value = StringUtil.replace(value, "", decode(""));		
		value = StringUtil.replace(value, "", decode(""));
		return value;
	}	

	/** 
	 * Strips tag ranges from values of at least seven characters and escapes the rest.
	 */
	public static String sanitize(String value) {
		if(value == null || value.length() < 7)
			return value;
		value = escapeAlert(stripBetween(stripBetween(value, decode(""), decode("")), decode(""), decode("")));
		return value;
	}	
	
	/**
	 *  Removes every range from the start tag through the '>' that follows the end tag,
	 *  then cuts the result at any start tag still left in it.
	 */
	private static String stripBetween(String value, final String startTag, final String endTag) {
		if (value == null || value.indexOf('<') == -1)
			return value;
		String temp = value.toLowerCase();
		int start = temp.indexOf(startTag);
		if (start == -1)
			return value;
		start = 0;
		int pos1 = temp.indexOf(startTag, 0);
		int pos2 = temp.indexOf(endTag, 0);
		if (pos2 != -1)
			pos2 = temp.indexOf('>', pos2);
		StringBuffer out = null;
		while (pos1 != -1 && pos2 > pos1 && pos2 != -1) {
			if (out == null)
				out = new StringBuffer();
			out.append(value.substring(start, pos1));
			start = pos2 + 1;
			pos1 = temp.indexOf(startTag, start);
			pos2 = temp.indexOf(endTag, start);
			if (pos2 != -1)
				pos2 = temp.indexOf('>', pos2);
		}

		if (out != null) {
			if (start < value.length())
				out.append(value.substring(start));
			value = out.toString();
		}
		if (value == null)
			return value;

		if (value.indexOf('<') == -1)
			return value;
		int tagPos = value.toLowerCase().indexOf(startTag);
		if (tagPos == 0)
			return null;

		if (tagPos > 0)
			value = value.substring(0, tagPos);
		return value;
	}

	/**
	 *  Make sure pairs that must be closed are indeed closed in order.
	 */
	private static boolean hasMatchedPair(
		String value,
		String firstTag,
		String secondTag,
		int offset) {
		int openPos = value.indexOf(firstTag, offset);
		int closePos = value.indexOf(secondTag, offset +1);
		if (openPos > -1 && closePos > openPos) {
			int nestedOpen = 0;
			int newCloseAt = 0;
			// look at nested items in between openPos and closePos ie: <td><td></td></td>
			for (int pos = closePos-1; (pos = value.lastIndexOf(firstTag, pos)) > openPos; pos--) {
				nestedOpen++;
			}
			
			if (nestedOpen > 0) { // go to next number of spots to verify that all the nested items are closed.
				for (int pos=closePos+1; nestedOpen-- > 0;) { // decrement counter after test expression is checked.
					newCloseAt = value.indexOf(secondTag, pos);
					if (newCloseAt == -1)
						return false;
					pos=newCloseAt+1;		
				}
				
				if (value.lastIndexOf(firstTag,newCloseAt-1) > closePos)
					return false;
				else
					closePos=newCloseAt;				
			}
						
			// Look at the next opening and closing sets.
			return hasMatchedPair(value, firstTag, secondTag, closePos);
		}
		// neither tag occurs in the rest of the value
		else if(openPos == -1 && closePos == -1){
			return true;
		}
		else{
			return false;
		}
	}
	
	/** 
	 * Tells whether the value looks like HTML with properly closed tag pairs.
	 */
	public static boolean isHtml(String value) {
		int jPos = value.indexOf('<');
		if (jPos == -1)
			return false;
		if (value.indexOf('/') == -1)
			return false; //no closing tag

		String temp = value.toLowerCase();
		int c1Pos = temp.indexOf(decode(""));
		int c2Pos = temp.indexOf(decode(""));
		boolean isHTML =
			(c1Pos != -1 && temp.indexOf(decode("")) > c1Pos)
				|| (c2Pos != -1
					&& temp.indexOf(decode(""))> c2Pos);
		if (!isHTML) {
			isHTML = ((c1Pos = temp.indexOf(decode(""))) != -1 &&
				(c2Pos = temp.indexOf(decode(""))) != -1 && ((c2Pos - c1Pos) < 21));
			if (isHTML)
				isHTML = ((c1Pos = temp.indexOf(decode(""))) != -1 &&
					(c1Pos-c2Pos)<26);	
		}
		
		if(isHTML){
			if(!(hasMatchedPair(temp, decode(""), decode(""), 0) && hasMatchedPair(temp, decode(""), decode(""), 0))||
			  !hasMatchedPair(temp, decode(""), decode(""), 0))
				isHTML=false;
		}
				
		return isHTML;
	}
		
	static public void main(String[] args) 
	throws Exception {
		String s = FileUtil.read(decode(""),null);
		System.out.println(toHtml(s));
	}	

	/**
	 * Decodes a string literal by XOR-ing each character with a five-value key cycle.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 100;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
	}
	
}
