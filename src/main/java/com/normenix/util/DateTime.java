package com.normenix.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 <p><b>Subject</b>:use offie timezone as the base time
 zone to calculate all server dates<br>
 <b>Function</b>: transfer Office timezone to local time and
 vice versa.
 */

public class DateTime implements Serializable
{
	private int offsetMillis = 0;
	
	public DateTime(int offsetMinutes){
		if (offsetMinutes > 60 * 13 || offsetMinutes < -720){
			return;
		}
		if (offsetMinutes >=-720)
		{
			Calendar calendar = Calendar.getInstance();
			offsetMillis = offsetMinutes * 60 * 1000 - (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
		}
	}

	public DateTime(){
		offsetMillis = 0;
	}

	//Office to local
	public String localTime(long millis){
		if (millis == 0){
			return "";
		}
		return DateFormater.getDefault().format(new Date(millis + offsetMillis));
	}

	public String localTime(String timeInMills){
		if (timeInMills != null) {
			try{
				return localTime(Long.parseLong(timeInMills));
			}catch (NumberFormatException e){}
		}
		timeInMills = "";
		return timeInMills;
	}

	public String localTime(){
		return localTime(System.currentTimeMillis());
	}

	//local to server time
	public long serverTimeMillis(Date date) {return date.getTime() - offsetMillis;}

	public static void main(String param[]){
		DateTime dt = new DateTime(480);
		String current = dt.localTime();
		System.out.println(current);
	}
}
