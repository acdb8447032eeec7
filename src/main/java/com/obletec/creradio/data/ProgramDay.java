/*
 * Represents one broadcast day keyed by a yyyy-MM-dd string and keeps the parsed millisecond time
 * in step with that string. Days sort by the string, which for this fixed-width format matches
 * calendar order.
 */
package com.obletec.creradio.data;

import com.obletec.creradio.App;
import com.obletec.utils.JSON;
import com.obletec.utils.data.Entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ProgramDay extends Entity {
	protected String		dateStr;
	protected double		time;
	protected boolean		isPlayed;
	private static SimpleDateFormat dateFormat;
	public static Comparator<ProgramDay> comparator = new Comparator<ProgramDay>()
	{
	    public int compare(ProgramDay obj1, ProgramDay obj2) {
	    	return obj1.getDateStr().compareTo(obj2.getDateStr()); 
	    }
	};

	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		setDateStr(JSON.parseString(jsonObject,  "date", ""));
	}

	public static List<ProgramDay>parseItems(Object json, String name) {
		return parseItems(ProgramDay.class, json, name);
	}

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
		// Time is reset first, so an unparsable string such as "" leaves 0 rather than the old
		// value.
		time = 0;
		Date date = getDateFromString(this.dateStr);
		if(date != null) {
			// Milliseconds since the epoch, parsed in the device's default time zone.
			time = date.getTime();
		}
	}

	public double getTime() {
		return time;
	} 


	public boolean isPlayed() {
		return isPlayed;
	}

	public void setPlayed(boolean isPlayed) {
		this.isPlayed = isPlayed;
	}

	synchronized protected static SimpleDateFormat getDateFormat() {
		// Created once on first use and shared by every later call.
		if(dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", App.getLocale());
		}
		return dateFormat;
	}

	public static Date getDateFromString(String dateStr) {
		SimpleDateFormat dateFormat = getDateFormat();
		Date date = null;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
		}
    	return date;
    }
	
}
