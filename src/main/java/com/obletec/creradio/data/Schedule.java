/*
 * Holds a notice message and a list of date strings, read from and written back to the same JSON
 * shape with msg and days keys. The text from getJSONObject and toString can be read back by
 * parse(String).
 */
package com.obletec.creradio.data;

import com.obletec.utils.JSON;
import com.obletec.utils.data.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Schedule extends Entity {
	protected List<String>		days;
	protected String	message;

	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		// A fixed default message is used when msg is absent, and getJSONObject writes the same
		// default when message is null.
		this.message = JSON.parseString(jsonObject,  "msg", "Слушайте новую программу!");
		// Each parse replaces the list, so days from an earlier parse are dropped.
		days = new ArrayList<String>();
		JSONArray json = JSON.parseJSONArray(jsonObject,  "days");
		if(json!=null) {
			for (int i = 0; i < json.length(); i++) {
				String val = JSON.parseString(json,  i, null);
				// Null and empty entries are skipped.
				if(val != null && val.length() > 0) {
					days.add(val);
				}
			}
		}
	}

	public static List<Schedule>parseItems(Object json, String name) {
		return parseItems(Schedule.class, json, name);
	}

	public Schedule() {
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	
	public List<String> getDays() {
		return days;
	}

	public void setDays(List<String> days) {
		this.days = days;
	}

	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("msg", this.message != null ? this.message : "Слушайте новую программу!");
			JSONArray json = new JSONArray();
			if(days != null) {
				for (String day : days) {
					json.put(day);
				}
			}
			jsonObject.put("days", json);
		} catch (JSONException e) {
			// Any JSON failure returns null, and toString then returns null too.
			jsonObject = null;
		}
		return jsonObject;
	}
	
	public String toString() {
		JSONObject jsonObject = getJSONObject();
		return jsonObject != null ? jsonObject.toString() : null;
	   }
	
	public boolean containsDate(String dateStr) {
		// Dates are matched as exact strings, so dateStr must use the same format as the stored
		// days.
		if(dateStr == null || days == null || days.size() == 0) {
			return false;
		}
		for (String day : days) {
			if(dateStr.equals(day)) {
				return true;
			}
		}
		return false;
	}
	
	 public void parse(String jsonString) {
		// Null, empty, malformed or non-object input leaves the fields as they were.
		if (jsonString == null || jsonString.length() == 0) {
			return;
		}
		try {
			Object json = new JSONTokener(jsonString).nextValue();
			if (json instanceof JSONObject) {
				parse((JSONObject) json);
			}
		} catch (JSONException e) {
		}
	}

}
