/*
 * Month-level calendar helpers that ignore the day and time fields; with a null argument the
 * comparisons return false and the month steppers return the argument unchanged.
 */
package com.obletec.utils;

import java.util.GregorianCalendar;

public class DateUtils {

	/**
	 * True when both calendars share year and month, whatever the day.
	 */
	public static boolean isCalendarTheSame(GregorianCalendar date1, GregorianCalendar date2) {
		if (date1!=null && date2!=null)
			return (date1.get(GregorianCalendar.MONTH)==date2.get(GregorianCalendar.MONTH) &&
					date1.get(GregorianCalendar.YEAR)==date2.get(GregorianCalendar.YEAR));
		return false;
	}

	/**
	 * Compares the year first, then the month, so any two days within the same month count as
	 * equal.
	 */
	public static boolean isLessOrEqual(GregorianCalendar date1, GregorianCalendar date2) {
		if (date1!=null && date2!=null)
			return (date1.get(GregorianCalendar.YEAR)<date2.get(GregorianCalendar.YEAR) || (date1.get(GregorianCalendar.YEAR)==date2.get(GregorianCalendar.YEAR)
					&& date1.get(GregorianCalendar.MONTH)<=date2.get(GregorianCalendar.MONTH)));
		return false;
	}

	/**
	 * Returns a new calendar on day 1 of the following month, wrapping from the last month to the
	 * first month of the next year; the argument itself is not modified.
	 */
	public static GregorianCalendar getNextMonth(GregorianCalendar date) {
		if (date!=null) {
			if (date.get(GregorianCalendar.MONTH)==date.getActualMaximum(GregorianCalendar.MONTH))
				date = new GregorianCalendar(date.get(GregorianCalendar.YEAR)+1, date.getActualMinimum(GregorianCalendar.MONTH), 1);
			else
				date = new GregorianCalendar(date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH)+1, 1);
		}
		return date;
	}

	/**
	 * Mirrors getNextMonth, wrapping from the first month back to the last month of the previous
	 * year.
	 */
	public static GregorianCalendar getPreviousMonth(GregorianCalendar date) {
		if (date!=null) {
			if (date.get(GregorianCalendar.MONTH)==date.getActualMinimum(GregorianCalendar.MONTH))
				date = new GregorianCalendar(date.get(GregorianCalendar.YEAR)-1, date.getActualMaximum(GregorianCalendar.MONTH), 1);
			else
				date = new GregorianCalendar(date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH)-1, 1);
		}
		return date;
	}

}
