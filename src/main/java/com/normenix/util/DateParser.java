/*
 * Turns date text into a Date and back into JDBC timestamp text. parse trims the input, rejects
 * anything under eight characters, and lets checkYearDigits demand a four-digit year and locate
 * the last space. It then picks a DateFormater format by how many colons follow that space, and
 * every ParseException becomes a DateFormatException. toSqlDate optionally shifts the instant
 * through DateTime.serverTimeMillis before formatting.
 */
package com.normenix.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

/**
 <p><b>Subject</b>: Parse Database style data to java.util.Date
 */
 
public class DateParser
{
	public static String toSqlDate(String date) throws DateFormatException
	{
		return toSqlDate(parse(date));
	}

	public static String toSqlDate(String date, DateTime dt) throws DateFormatException
	{
		return toSqlDate(parse(date), dt);
	}

	public static String toSqlDate(Date date) throws DateFormatException{
		return toSqlDate(date, null);
	}

	public static String toSqlDate(Date date, DateTime dt) throws DateFormatException{
		String text = null;
		if (dt == null){
			text = new Timestamp(date.getTime()).toString();
		}else{
			text = new Timestamp(dt.serverTimeMillis(date)).toString();
		}
		// Timestamp.toString always ends in a fraction, at least .0, so this cut turns hh:mm:ss.0
		// into hh:mm:ss.
		int index = text.indexOf('.');

		if (index > 0) {
			/* drop fractional seconds */
			text = text.substring(0, index);
		}
		return text;
	}

	public static Date parse(String date) throws DateFormatException
	{
		Date t;
		date = date.trim();
		int len = date.length();
		if (len < 8)
		{
			String msg = MessageCode.get(decodeText(""));
			msg = StringUtil.replace(msg, date);
			throw new DateFormatException(msg + DateFormater.DATE_FORMAT);
		}

		int hmsStart = checkYearDigits(date);

		try{
			if (hmsStart == -1){ //no space: date only
				return DateFormater.getYMD().parse(date);
			}

			//Extract time
			int h = date.indexOf(':', hmsStart);
			if (h == -1)
			{
				/*
					* no colon after the space: hour only,
					* falling back to the date alone
				*/
				try{
					return DateFormater.getH().parse(date);
				}catch (ParseException e){
					return DateFormater.getYMD().parse(date);
				}
			}

			/*
				* expect general format [?]:[?]:[?]
				* but here allow format like [?]:[?]
			*/

			h = date.indexOf(':', h + 1);

			if (h == -1){
				t = DateFormater.getHM().parse(date);
			}else{
				t = DateFormater.getHMS().parse(date);
			}
		}catch (ParseException e)
		{
			String msg = MessageCode.get(decodeText(""));
			msg = StringUtil.replace(msg, date);
			throw new DateFormatException(msg + DateFormater.DATE_FORMAT);
		}

		return t;
	}

	/*
	     The longest run of digits before the last space
	     must be the four-digit year, otherwise the date is wrong
	*/
	private static int checkYearDigits(String date) throws DateFormatException
	{
		// Despite its name this holds the last space. Only the text before it is scanned, so the
		// time part never counts as a year.
		int firstSpaceIndex = date.lastIndexOf(' ');

		if (firstSpaceIndex != -1)
		{
			date = date.substring(0, firstSpaceIndex);
		}

		int count = 0;
		int currentDigits = 0;
		int firstDigits = 0;

		for (int i = 0; i < date.length(); i++)
		{
			if (Character.isDigit(date.charAt(i)))
			{
				count++;
			}
			else
			{
				currentDigits = count;

				if (currentDigits > firstDigits)
				{
					firstDigits = currentDigits;
				}

				count = 0;
			}
		}

		// The final run has no trailing non-digit to end it, so it is compared here.
		currentDigits = count;

		if (currentDigits > firstDigits)
		{
			firstDigits = currentDigits;
		}

		// Exactly four is required: 99/99/9999 passes with runs 2, 2, 4, while 99/99/99 (maximum
		// 2) and 12345/1/1 (maximum 5) both throw.
		if (firstDigits != 4)
		{
			String msg = MessageCode.get(decodeText(""));
			throw new DateFormatException(msg);
		}

		return firstSpaceIndex;
	}

	public static void main(String[] args) throws Exception{
		System.out.println(toSqlDate(decodeText("")));
	}

	/**
	 * Same XOR scheme as in DateFormater, with a different five-character key.
	 */
	private static String decodeText(String value) {
		char[] a = value.toCharArray();
		int len = a.length;
		int i = 0;

		// the first character is always touched, even for an empty value
		do {
			char b = a[i];
			switch (i % 5) {
				case 0: b = (char) (b ^ 'F'); break;
				case 1: b = (char) (b ^ '4'); break;
				case 2: b = (char) (b ^ 'Z'); break;
				case 3: b = (char) (b ^ '('); break;
				default: b = (char) (b ^ '.'); break;
			}
			a[i]= b;
			i++;
		} while (i < len);

		return new String(a);
	}
}
