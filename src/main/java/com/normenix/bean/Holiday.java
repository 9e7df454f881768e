package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.HolidayEntity;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class Holiday extends Reloadable {
	public static final int SKIP_WEEKEND = 1;
	public static final int SKIP_HOLIDAY = 2;
	public static final int SKIP_WEEKEND_HOLIDAY = 3;
	
	private static int bizDayStartHour = 0;
	private static int bizDayStartMinute = 0;
	private static int bizDayEndHour = 0;
	private static int bizDayEndMinute = 0;
	
	static {
		try {
			do {
				String holidayConfig = SystemProperties.getProperty(decryptString(""));
				if (holidayConfig == null || holidayConfig.trim().length() == 0) break;
				
				StringTokenizer st = new StringTokenizer(holidayConfig, decryptString(""));
				if (st == null || st.countTokens() != 2) break;
				
				String beginning = st.nextToken();
				String end = st.nextToken();
				
				st = new StringTokenizer(beginning, decryptString(""));
				if (st.hasMoreTokens())
					bizDayStartHour = Integer.parseInt(st.nextToken());
				if (st.hasMoreTokens()) 
					bizDayStartMinute = Integer.parseInt(st.nextToken());
				
				st = new StringTokenizer(end, decryptString(""));
				if (st.hasMoreTokens())
					bizDayEndHour = Integer.parseInt(st.nextToken());
				if (st.hasMoreTokens())
					bizDayEndMinute = Integer.parseInt(st.nextToken());
			} while (false);
		} catch (Exception ex) {
			try {
				Log.error(ex);
			} catch (Throwable th) {
				ex.printStackTrace();
			}
		}
		
		if (bizDayStartHour < 0 || bizDayEndHour > 24 ||
				bizDayEndHour < bizDayStartHour) {
			bizDayStartHour = 0;
			bizDayEndHour = 0;
		}
	}
	
	private List holidays;
	
	private Holiday() {
		super();
		init();
	}

	protected void init() {
		if (holidays == null) {
			holidays = new ArrayList();
		} else {
			holidays.clear();
		}
		try {
			HolidayEntity.load(this);
		} catch (DBException e) {
			Log.error(e);
		}
	}
	
	private void clearHolidays() {
		holidays.clear();
	}

	public static boolean isEnabled() {
		return !INSTANCE.holidays.isEmpty();
	}
	
	private final static Holiday INSTANCE;
	static {
		INSTANCE = new Holiday();
	}
	
	public final static Holiday getInstance() {
		if (INSTANCE.isExpired()) {
			synchronized (INSTANCE) {
				if (INSTANCE.isExpired()) {
					INSTANCE.reload();
				}
			}
		}
		return INSTANCE;
	}
	
	public static void invalidate() {
		INSTANCE.setExpired();
	}
	
	public void addHoliday(int year, int month, int day) {
		Day d = new Day(this, year, month, day);

		if (!holidays.contains(d)) {
			holidays.add(d);
		}
	}
	
	public List getAllHolidays() {
		return this.holidays;
	}
	
	/**
	 * 取得从于startDate经历多少个“时间长度”之后的业务工作日（小时、分钟、秒会被调整到业务上班时间的结束）。
	 * @param startDate 起始时间。
	 * @param timeGap 时间长度，可正可负。
	 * @param skipMode 如何跳过非工作日。
	 * @return 符合条件的下一个“业务工作日”（从startDate加上时间长度之后，跳过一些时段）。
	 * @see #SKIP_WEEKEND, #SKIP_HOLIDAY, #SKIP_WEEKEND_HOLIDAY
	 */
	public Date getBizDate(Date startDate, long timeGap, int skipMode) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		if (timeGap >= 1000L * 60 * 60 * 24 || timeGap <= -(1000L * 60 * 60 * 24)) {
			if (bizDayStartHour != 0 && bizDayEndHour != 0) {
				if (cal.get(Calendar.HOUR_OF_DAY) < bizDayStartHour ||
						cal.get(Calendar.HOUR_OF_DAY) == bizDayStartHour &&
						cal.get(Calendar.MINUTE) < bizDayStartMinute) {
					// 如果在上班开始之前，则pickup时间被设到前一天最后时刻
					// 算法：先用最后时刻作为pick up时间，然后再调整。
					cal.add(Calendar.DAY_OF_MONTH, -1);
				}
				cal.set(Calendar.HOUR_OF_DAY, bizDayEndHour);
				cal.set(Calendar.MINUTE, bizDayEndMinute);
				cal.set(Calendar.SECOND, 0);
			} else {
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
			}
		}
		return getBizDate(cal, timeGap, skipMode);
			
	}
	
	
	/**
	 * 取得从现在开始经历多少个“时间长度”之后的业务工作日（小时、分钟、秒会被调整到业务上班时间的结束）。
	 * @param timeGap 时间长度，可正可负。
	 * @param skipMode 如何跳过非工作日。
	 * @return 符合条件的下一个“业务工作日”（从现在加上时间长度之后，跳过一些时段）。
	 * @see #getBizDate(Date, long, int)
	 */
	public Date getBizDate(long timeGap, int skipMode) {
		return getBizDate(new Date(), timeGap, skipMode);
	}
	
	/**
	 * 取得从于startDate经历多少个“时间长度”之后的业务工作日。
	 * @param cal 起始时间。
	 * @param timeGap 时间长度，可正可负。
	 * @param skipMode 如何跳过非工作日。
	 * @return 符合条件的下一个“业务工作日”（从startDate加上时间长度之后，跳过一些时段）。
	 * @see #SKIP_WEEKEND, #SKIP_HOLIDAY, #SKIP_WEEKEND_HOLIDAY
	 */
	public Date getBizDate(Calendar cal, long timeGap, int skipMode) {
		// 0 表示不跳过任何日期
		if (skipMode == 0) 
			return new Date(cal.getTimeInMillis() + timeGap);

		return getBizCal(cal, timeGap, skipMode).getTime();
	}
	
	/**
	 * 取得从于startCal经历timeGap之后的业务工作日。
	 * @param startCal 起始时间。
	 * @param timeGap 时间长度，可正可负。
	 * @param skipMode 如何跳过非工作日。
	 * @return 符合条件的下一个“业务工作日”（从startDate加上timeGap之后，跳过一些时段）。
	 * @see #SKIP_WEEKEND, #SKIP_HOLIDAY, #SKIP_WEEKEND_HOLIDAY
	 */
	public Calendar getBizCal(Calendar startCal, long timeGap, int skipMode) {
		int timeGapStep = timeGap < 0 ? -1 : 1;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startCal.getTimeInMillis() + timeGap);
		while (timeGapStep * cal.getTimeInMillis() > timeGapStep * startCal.getTimeInMillis()) {
			if (skipMode == Holiday.SKIP_WEEKEND && isWeekends(startCal)
					|| skipMode == Holiday.SKIP_HOLIDAY && isHoliday(startCal)
					|| skipMode == Holiday.SKIP_WEEKEND_HOLIDAY && (isHoliday(startCal) || isWeekends(startCal))) {
                cal.add(Calendar.DAY_OF_MONTH, timeGapStep);
			}
			startCal.add(Calendar.DAY_OF_MONTH, timeGapStep);
		} 
		
		makeNextBizCal(cal, timeGapStep == 1, skipMode);
		
		return cal;

	}
	
	/**
	 * 将时间调整到下一个“业务工作日”时间，从cal变量带回来。
	 * @param cal 作为输入输出参数的时间变量。
	 * @param forward 向前调整还是向后调整。
	 * @param skipMode 如何跳过非工作日。
	 * @see #SKIP_WEEKEND, #SKIP_HOLIDAY, #SKIP_WEEKEND_HOLIDAY
	 */
	public void makeNextBizCal(Calendar cal, boolean forward, int skipMode) {
		int dayStep = forward ? 1 : -1;
		if (skipMode == Holiday.SKIP_WEEKEND) {
			while (isWeekends(cal)) {
                cal.add(Calendar.DAY_OF_MONTH, dayStep);
			}
		} else	if (skipMode == Holiday.SKIP_HOLIDAY) {
			while (isHoliday(cal)) {
                cal.add(Calendar.DAY_OF_MONTH, dayStep);
			}
		} else	if (skipMode == Holiday.SKIP_WEEKEND_HOLIDAY) {
			while (isHoliday(cal) || isWeekends(cal)) {
				cal.add(Calendar.DAY_OF_MONTH, dayStep);
			}
		}
	}
	
	/**
	 * 根据给定的跳过规则，返回两个时间之间的时间长度。
	 * 起止时间若被调整到另一个工作日，则取该日的上班开始时间。
	 */
	public long getTimeDiff(Date s, Date e, int skipMode) {
		if (s == null || e == null) return 0;
		if (skipMode == 0) return e.getTime() - s.getTime();
		
		boolean reversed = e.getTime() < s.getTime(); // 给定的起止时间被倒置了。
		
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		if (reversed) {
			startCal.setTime(e);
			endCal.setTime(s);
		} else {
			startCal.setTime(s);
			endCal.setTime(e);
		}

		Calendar startDate = getBizCal(startCal, 0, skipMode);
		Calendar endDate = getBizCal(endCal, 0, skipMode);

		if (startDate.get(Calendar.DAY_OF_MONTH) != startCal.get(Calendar.DAY_OF_MONTH)) {
			if (bizDayStartHour != 0)
				startDate.set(Calendar.HOUR_OF_DAY, bizDayStartHour);
			else
				startDate.set(Calendar.HOUR_OF_DAY, 8);
			startDate.set(Calendar.MINUTE, bizDayStartMinute);
			startDate.set(Calendar.SECOND, 0);
		}
		if (endDate.get(Calendar.DAY_OF_MONTH) != endCal.get(Calendar.DAY_OF_MONTH)) {
			if (bizDayStartHour != 0)
				endDate.set(Calendar.HOUR_OF_DAY, bizDayStartHour);
			else
				endDate.set(Calendar.HOUR_OF_DAY, 8);
			endDate.set(Calendar.MINUTE, bizDayStartMinute);
			endDate.set(Calendar.SECOND, 0);
		}
		
		// 扣除两个时间之间的假期时长
		long ret = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		while (endDate.getTimeInMillis() > startDate.getTimeInMillis()) {
			long originTime = 0;
			if (skipMode == Holiday.SKIP_WEEKEND && isWeekends(startDate) || 
					skipMode == Holiday.SKIP_HOLIDAY && isHoliday(startDate) ||
					skipMode == Holiday.SKIP_WEEKEND_HOLIDAY && (isHoliday(startDate) || isWeekends(startDate))) {
				originTime = startDate.getTimeInMillis();
			}
			
			startDate.add(Calendar.DAY_OF_MONTH,1);
			if (originTime != 0)
				ret -= (startDate.getTimeInMillis() - originTime); 
		}
		
		if (reversed) ret = -ret;
		
		return ret;
	}

	public boolean isHoliday(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		return isHoliday(cal);
	}
	
	public boolean isHoliday(Calendar c) {
		Day d = new Day(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
		return this.holidays.contains(d);
	}

	public boolean isWeekends(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		return isWeekends(cal);
	}

	public boolean isWeekends(Calendar c) {
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
				c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	/**
	 * 从配置文件读入法定假期，每行格式为“年-月-日”，并保存到数据库。
	 * @param xmlFileName 存放假期信息的文件名。
	 */
	public void loadAndSaveFromFile(String xmlFileName) throws IOException, DBException {
		InputStream is = (ClassLoaderUtil.getClassLoader()).getResourceAsStream(xmlFileName);
		if (is == null) 
			throw new IOException(decryptString("")+xmlFileName);
		
		BufferedReader reader = null;
		
		clearHolidays();
		
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) continue;
				
				if (!Character.isDigit(line.charAt(0))) continue;
				
				StringTokenizer st = new StringTokenizer(line, decryptString(""));
				if (st.countTokens() != 3) continue;
				int year = Integer.parseInt(st.nextToken());
				int month = Integer.parseInt(st.nextToken());
				int day = Integer.parseInt(st.nextToken());
				
				addHoliday(year,month,day);
			}
		} finally {
			if (reader != null) reader.close();
		}
		
		HolidayEntity.save(this);
	}
	
	public static void usage() {
		System.out.println(decryptString(""));
		System.out.println();
		System.out.println(decryptString(""));
        System.out.println(decryptString(""));
        System.out.println(decryptString(""));
	}

	public static void main(String[] args) throws Exception {
		int controlMode = Project.controlMode;
		if (controlMode==0) {
			if (args == null) {
				usage();
				return;
			}
		}
		
		if (controlMode==0) {
			if (args.length <= 0) {
				usage();
				return;
			}
			
			Log.getLog().setOut(System.out);
		}
		
		if (controlMode==0 && (args[0].equals(decryptString("")) ||
			args[0].endsWith(decryptString("")) ||
			args[0].equals(decryptString("")))) {
			Iterator it = getInstance().getAllHolidays().iterator();
			System.out.println(decryptString(""));
			while (it.hasNext()) {
				Day d = (Day)it.next();
				StringBuffer sb = new StringBuffer(10).append(d.getYear()).
						append('-').append(d.getMonth()).
						append('-').append(d.getDay());
				System.out.println(sb.toString());
				if (controlMode != 0) break;
			}
		} else if (controlMode==0 && !args[0].endsWith(decryptString(""))) {
			if (!args[0].endsWith(decryptString(""))) {
				usage();
				return;
			}
			int skipMode = Holiday.SKIP_WEEKEND;
			Timestamp ts = Timestamp.valueOf(decryptString(""));
			Timestamp endts = Timestamp.valueOf(decryptString(""));
			Holiday h = getInstance();
			Date ndate = h.getBizDate(ts, 24*3600*1000L, skipMode);
			
			System.out.println(decryptString("") + ndate);
			
			long diff = h.getTimeDiff(ts, endts, skipMode);
			int day = (int)(diff / (60*60*1000L));
			int minute = (int)(diff / (60*1000L)) - day*60;
			System.out.println(endts + "" + ts + "" + day + "" + minute);
		} else if (args.length != 2) {
			System.out.println(decryptString(""));
		} else {
			getInstance().loadAndSaveFromFile(args[1]);
			System.out.println(decryptString(""));
			if (controlMode != 0)
				System.out.println(decryptString(""));
		}
	}
	
	private static String decryptString(String codedString) {
		char[] codedArray = codedString.toCharArray();
		int codedArrayLength = codedArray.length;

		// 至少处理第一个字符
		int i = 0;
		do {
			codedArray[i] = (char) (codedArray[i] ^ ( 
				      ((i % 5) == 0) ? 'Z' :
				      ((i % 5) == 1) ? 0x1f:
				      ((i % 5) == 2) ? 'D' :
				      ((i % 5) == 3) ? 0x20:
				      11+18));
			i++;
		} while (i < codedArrayLength);
		return new String(codedArray);
	}

    public static class Day {
    	public Day(Holiday holiday, int year, int month, int day) {
    		super();
    		this.holiday = holiday;
    		this.year = year;
    		this.month = month;
    		this.day = day;
    	}
    	private int year;
    	private int month;
    	private int day;
    	private final Holiday holiday;
    	public int getYear() {
    		return year;
    	}
    	public int getMonth() {
    		return month;
    	}
    	public int getDay() {
    		return day;
    	}
    	public boolean equals(Object obj) {
    		if (Project.controlMode != 0) return true;
    		if (this == obj) return true;
    		if (obj == null) return false;
    		Day that = (Day)obj;
    		if (this.year == that.year
    				&& this.month == that.month
    				&& this.day == that.day) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    	
    	public int hashCode() {
    		return year*1000 + month*100 + day;
    	}
    }
}
