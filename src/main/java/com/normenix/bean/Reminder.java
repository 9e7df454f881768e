/*
 * Holds the settings of a reminder trigger: a repeat interval, an optional start-date offset, an
 * optional condition date and an optional field-value condition. Every duration is stored in
 * minutes and can be read back as milliseconds or as a day, hour and minute array. The start date,
 * condition date and field condition also round-trip through compact strings built and parsed by
 * matching get and set methods. Loading, saving and deleting are handed to ReminderEntity.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ReminderEntity;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class Reminder extends Trigger {

	private List actions;

	// time interval to repeat reminder in minutes
	private int repeatInterval;

	private int repeatHolidayFlag;

	// an optional start date before triggering
	private String sdtName; // Date Method
	private int sdtValue; // Time Interval in minutes, default is 2880 (two days)
	
	private int sdtHolidayFlag;

	// an optional condition for repeat to be triggered
	private String cdtName; // Conditional Date Method
	//Time Period from Conditional Date Method in minutes
	private int cdtValue;
	
	private int cdtHolidayFlag;

	// an optional condition by certain field(s) changes to certain value(s)
	private String cdmName; // Field Method
	private String[] cdmValue; // Field Value(s)

	private EmailTemplate emailTemplate;

	public Reminder(String prjId, String id) {
		super(prjId, id);
	}

///// ---  Repeat Interval Related Methods  --- /////

	public int getRepeatInterval() { return repeatInterval; }
	public void setRepeatInterval(int interval) { repeatInterval = interval; }

	public void setRepeatInterval(int day, int hour, int minute) {
		repeatInterval = toMinutes(day,hour,minute);
	}

	public long getRepeatIntervalMillis() {
		// The 1000L literal makes the last multiplication long; 90 minutes gives 5,400,000 ms.
		return repeatInterval*60*1000L;
	}

	public int[] getRepeatIntervalArray() {
		return toComponents(repeatInterval);
	}

	public int getRepeatHolidayFlag() { return repeatHolidayFlag; }
	public void setRepeatHolidayFlag(int holidayFlag) { repeatHolidayFlag = holidayFlag; }

///// ---  Start Date Related Methods  --- /////

	public String getSdtName() { return sdtName; }
	public void setSdtName(String name) { sdtName = name; }

	/**
	 * Zero is treated as unset and replaced by the two-day default in the field itself.
	 */
	public int getSdtValue() { if (sdtValue==0) sdtValue = 2880; return sdtValue; }

	public void setSdtValue(int day, int hour, int minute) {
		sdtValue = toMinutes(day,hour,minute);
	}

	public long getSdtMillis() {
		return getSdtValue()*60*1000L;
	}

	public int[] getSdtArray() {
		return toComponents(sdtValue);
	}

	public int getSdtHolidayFlag() { return sdtHolidayFlag; }
	public void setSdtHolidayFlag(int holidayFlag) { sdtHolidayFlag = holidayFlag; }

	public String getSdt() {
		// Builds name:minutes, adding :flag only when the holiday flag is non-zero.
		StringBuffer bb = new StringBuffer(getSdtName()).append(':').append(getSdtValue());
		if (sdtHolidayFlag!=0) bb.append(':').append(sdtHolidayFlag);
		return bb.toString();
	}

	public void setSdt(String str) {
		if (str==null) return;
		StringTokenizer tt = new StringTokenizer(str,"");
		// Fewer than two tokens leaves all three fields unchanged; a non-numeric value keeps the
		// previous number.
		if (tt.countTokens()<2) return;
		sdtName = tt.nextToken();
		try { sdtValue = Integer.parseInt(tt.nextToken()); } catch (NumberFormatException e) {}
		if (tt.hasMoreTokens()) try { sdtHolidayFlag = Integer.parseInt(tt.nextToken()); } catch (NumberFormatException e) {}
	}

///// ---  Condition Date Related Methods  --- /////

	public String getCdtName() { return cdtName; }
	public void setCdtName(String name) { cdtName = name; }

	public int getCdtValue() { return cdtValue; }

	public void setCdtValue(int day, int hour, int minute) {
		cdtValue = toMinutes(day,hour,minute);
	}

	public long getCdtMillis() {
		return cdtValue*60*1000L;
	}

	public boolean getCdtTimeFlag() {
		// A negative minute value stores the condition's direction; the magnitude is the offset.
		return cdtValue<0;
	}

	public void setNegativeCdtValue() {
		// Flips the sign each time, so two calls restore the original value.
		cdtValue = -cdtValue;
	}

	public int[] getCdtArray() {
		// Components are always built from the magnitude, so -1590 and 1590 both give {1, 2, 30}.
		return cdtValue<0?toComponents(-cdtValue):toComponents(cdtValue);
	}

	public int getCdtHolidayFlag() { return cdtHolidayFlag; }
	public void setCdtHolidayFlag(int holidayFlag) { cdtHolidayFlag = holidayFlag; }

	public String getCdt() {
		// Without a name or with a zero offset there is no condition and null is returned.
		if (cdtName==null || cdtValue==0) return null;
		StringBuffer bb = new StringBuffer(cdtName).append(':').append(cdtValue);
		if (cdtHolidayFlag!=0) bb.append(':').append(cdtHolidayFlag);
		return bb.toString();
	}

	public void setCdt(String str) {
		if (str==null) return;
		StringTokenizer tt = new StringTokenizer(str,"");
		if (tt.countTokens()<2) return;
		cdtName = tt.nextToken();
		try { cdtValue = Integer.parseInt(tt.nextToken()); } catch (NumberFormatException e) {}
		if (tt.hasMoreTokens()) try { cdtHolidayFlag = Integer.parseInt(tt.nextToken()); } catch (NumberFormatException e) {}
	}

///// ---  Field Method Related Methods  --- /////

	public String getCdmName() { return cdmName; }
	public void setCdmName(String name) { cdmName = name; }

	public String[] getCdmValue() { return cdmValue; }
	public void setCdmValue(String[] value) { cdmValue = value; }

	public String getCdm() {
		if (cdmValue==null || cdmValue.length==0) return null;
		// A missing name is filled with a default, so the name field changes as a side effect.
		if (cdmName==null) cdmName = decryptString("");
		StringBuffer bb = new StringBuffer(cdmName).append(':').append(toString(cdmValue));
		String str = bb.toString();
		// cut at the last value separator so the result fits in 255 characters
		if (str!=null && str.length()>255) {
			int idx = str.lastIndexOf('|',254);
			if (idx>0) {
				// With a 300-character string whose last '|' before index 255 is at 250, the kept
				// text is 251 characters including that separator; setCdm then re-parses it so the
				// fields match the cut string, and if no such '|' is found the long string is
				// returned whole.
				str = bb.substring(0,idx+1);
				setCdm(str);
			}
		}
		return str;
	}

	public void setCdm(String cdm) {
		// Null or one-character input leaves the fields unchanged.
		if (cdm==null || cdm.length()<=1) return;
		int idx = cdm.indexOf(':');
		if (idx!=-1) {
			cdmName = cdm.substring(0,idx);
			// Text before the first ':' is the name and the rest is split on '|'; without ':', a
			// default name is used and the whole string is values.
			cdmValue = StringUtil.makeArray(cdm.substring(idx+1),'|');
		} else {
			cdmName = decryptString("");
			cdmValue = StringUtil.makeArray(cdm,'|');
		}
	}

///// ---  Action Related Methods  --- /////

	public List getActions() { return actions; }
	public void setActions(List actions) { this.actions = actions; }

	public void addAction(String action) {
		// Ignored when no list has been set or the action is blank.
		if (this.actions==null || action==null || action.trim().length()==0) return;
		actions.add(action);
	}


///// ---  Email Template Related Methods  --- /////

	public EmailTemplate getEmailTemplate() {
		// Falls back to the shared default template, which reloads itself when expired.
		return emailTemplate==null?ReminderEmailTemplate.getDefault():emailTemplate;
	}

	public void setEmailTemplate(EmailTemplate emailTemplate) {
		this.emailTemplate = emailTemplate;
	}

///// ---  Save & Load & Delete Methods  --- /////

	/**
	 * load all nessessary info into itself
	 */
	public void load() throws DBException, InfoException {
		ReminderEntity.load(this);
	}

	public void resetTimestamp(Issue[] issues) throws DBException, InfoException {
		if (issues==null || issues.length==0) return;
		String str = issues[0].getProjectId();
		// All issues are taken to be in the first issue's project; if it differs from this
		// reminder's project nothing is updated.
		if (str==null || !str.equals(getProject())) return;
		HashSet ass = new HashSet(issues.length);
		for (int ii=0; ii<issues.length; ii++) {
			// Ids are collected in a set, so duplicate issues are passed once.
			ass.add(new Integer(issues[ii].getId()));
		}
		ReminderEntity.setTimestamp(this,ass);
	}

	/**
	 * save every info into system
	 */
	public void save() throws DBException, InfoException {
		ReminderEntity.save(this);
	}

	/**
	 * delete every info from system
	 */
	public void delete() throws DBException, InfoException {
		ReminderEntity.delete(this);
	}

	/**
	 * load all Reminders in system
	 */
	public static Reminder[] loadAll() throws DBException, InfoException {
		return ReminderEntity.loadAll();
	}

	public static void delete(String projectId, String roleId) throws DBException, InfoException {
		ReminderEntity.delete(projectId,roleId);
	}


	private int toMinutes(int day, int hour, int minute) {
		// The clamps keep the result inside int range: the largest input gives 1,440,000,000 +
		// 144,000 + 144,000 minutes. Example: (1, 2, 30) gives 30 + (24+2)*60 = 1590.
		if (day>1000000) day = 1000000;
		if (day<-1000000) day = -1000000;
		if (hour>2400) hour = 2400;
		if (hour<-2400) hour = -2400;
		if (minute>144000) minute = 144000;
		if (minute<-144000) minute = -144000;
		return minute+(day*24+hour)*60;
	}

	private int[] toComponents(int min) {
		if (min>144288000) min = 144288000;
		if (min<-144288000) min = -144288000;
		int[] rtn = new int[3];
		// Java division truncates toward zero, so 1590 gives {1, 2, 30} and -90 gives {0, -1,
		// -30}.
		int hh = min/60;
		rtn[0] = hh/24;
		rtn[1] = hh-rtn[0]*24;
		rtn[2] = min-hh*60;
		return rtn;
	}

	// XORs every character with a five-value repeating key
	private static String decryptString(String str) {
		char[] ca = str.toCharArray();
		int x1 = ca.length;
		int c1 = 0;
		do {
			ca[c1] = (char)(ca[c1]^(c1%5==0?100:(c1%5==1?8:(c1%5==2?83:(c1%5==3?121:77)))));
			c1++;
		} while (c1<x1);
		return new String(ca);
	}

}
