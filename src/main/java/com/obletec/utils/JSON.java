/*
 * Each reader checks the container and the key before touching them, so callers can read partly
 * missing data without catching JSONException. Strings come from any scalar through toString, so
 * the number 5 reads as "5" and a boolean as "true", while nested objects and arrays are refused.
 */
package com.obletec.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe readers of JSON fields. A null container, a missing key or index, a JSON null or a
 * value of the wrong type gives the default.
 */
public class JSON {

	public static String parseString(JSONObject obj, String name, String def) {
		// isNull is true both for a missing key and for an explicit JSON null, so both give the
		// default.
		if (obj == null || name == null || obj.isNull(name))
			return def;
		Object value = obj.opt(name);
		if (value instanceof JSONObject || value instanceof JSONArray)
			return def;
		return value.toString();
	}

	public static String parseString(JSONArray arr, int index, String def) {
		// isNull also covers an index outside the array, because opt returns null there.
		if (arr == null || arr.isNull(index))
			return def;
		Object value = arr.opt(index);
		if (value instanceof JSONObject || value instanceof JSONArray)
			return def;
		return value.toString();
	}

	public static int parseInt(JSONObject obj, String name, int def) {
		if (obj == null || name == null || obj.isNull(name))
			return def;
		// optInt also turns numeric strings such as "7" into 7 and falls back to def for values
		// that are not numbers.
		return obj.optInt(name, def);
	}

	public static JSONObject parseJSONObject(JSONObject obj, String name, JSONObject def) {
		JSONObject value = (obj == null || name == null) ? null : obj.optJSONObject(name);
		return value != null ? value : def;
	}

	public static JSONObject parseJSONObject(JSONArray arr, int index) {
		return arr == null ? null : arr.optJSONObject(index);
	}

	public static JSONArray parseJSONArray(JSONObject obj, String name) {
		return (obj == null || name == null) ? null : obj.optJSONArray(name);
	}
}
