/*
 * Describes one calendar day as several preformatted strings and orders days by sortDate, which is
 * expected in yyyy-MM-dd form. The display helpers derive slash and compact forms from sortDate.
 * equals and hashCode use all four strings, so none may be null when they run.
 */
package org.bridarix.android.app.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DaysData implements Comparable<DaysData> {

	private String fullDate;
	private String weekday;
	private String halfDate;
	private String sortDate;
	
	public DaysData(String fullDate, String weekday, String halfDate, String sortDate) {
		this.fullDate = fullDate;
		this.weekday = weekday;
		this.halfDate = halfDate;
		this.sortDate = sortDate;
	}
	
	public String getFullDate() {
		return this.fullDate;
	}
	public String getWeekday() {
		return this.weekday;
	}
	public String getHalfDate() {
		return this.halfDate;
	}
	public String getSortDate() {
		return this.sortDate;
	}
	/**
	 * Builds the weekday in upper case, then " / ", then halfDate; for example, weekday "Friday"
	 * gives "FRIDAY / " followed by halfDate.
	 */
	public String getDayAndDate() {
		return this.weekday.toUpperCase() + " / " +  this.halfDate;
	}
	/**
	 * Turns every dash in sortDate into a slash, while getDate below drops the dashes, so a
	 * yyyy-MM-dd value becomes eight digits.
	 */
	public String getPrettyDate() {
		return this.sortDate.replace('-', '/');
	}	
	public String getDate() {
		return this.sortDate.replace("-", "");
	}
	
	public void refreshWithDaysData(DaysData d) {
		this.fullDate = d.fullDate;
		this.weekday = d.weekday;
		this.halfDate = d.halfDate;
		this.sortDate = d.sortDate;
	}
	// for sorting days in ascending order
	@Override
    public int compareTo(DaysData d) {
		// Parses both sortDates and compares the resulting Date values in ascending order. If
		// either value fails to parse, it falls back to plain string order, which gives the same
		// order for zero-padded yyyy-MM-dd strings. A fresh formatter is built on each call, so no
		// SimpleDateFormat instance is shared between calls.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		
		try {
			return fmt.parse(this.sortDate).compareTo(fmt.parse(d.sortDate));
		} catch (ParseException e) {
			return this.sortDate.compareTo(d.sortDate);
		}
		
    }
	
	@Override
	public String toString() {
		return "DaysData{" +
				"fullDate='" + fullDate + '\'' +
				", weekday='" + weekday + '\'' +
				", halfDate='" + halfDate + '\'' +
				", sortDate='" + sortDate + '\'' +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		DaysData daysData = (DaysData) o;
		
		if (!fullDate.equals(daysData.fullDate)) return false;
		if (!halfDate.equals(daysData.halfDate)) return false;
		if (!sortDate.equals(daysData.sortDate)) return false;
		if (!weekday.equals(daysData.weekday)) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = fullDate.hashCode();
		result = 31 * result + weekday.hashCode();
		result = 31 * result + halfDate.hashCode();
		result = 31 * result + sortDate.hashCode();
		return result;
	}
	
}
