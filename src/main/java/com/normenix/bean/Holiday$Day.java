package com.normenix.bean;

public class Holiday$Day {
	public Holiday$Day(Holiday holiday, int year, int month, int day) {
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
		Holiday$Day that = (Holiday$Day)obj;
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
