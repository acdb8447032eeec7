/*
 * Base type for records read from org.json objects and identified by an integer id. Subclasses
 * override parse to read their own fields. parseItems builds a typed list by creating each item
 * through its no-argument constructor and calling parse, and getJSONObject writes the id back
 * under the same "id" key. Equality and hashing depend only on the id and the runtime class.
 */
package com.obletec.utils.data;

import com.obletec.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entity {

	private int _id;

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	
	public Entity() {
	}
	
	public Entity(JSONObject jsobj) throws JSONException {
		parse(jsobj);
	}
	
	public void parse(JSONObject jsobj) {
		_id = JSON.parseInt(jsobj, "id", 0);
	}
	
	/**
	 * Accepts three inputs: an object holding the array under field, an array whose first object
	 * holds it, or, when field is null, the array itself. Any other input or a failed lookup
	 * yields an empty list, and an element that fails to parse or instantiate is skipped.
	 */
	static public <T extends Entity> List<T> parseItems(Class<T> clazz, Object json, String field) {
		List<T> list = new ArrayList<T>();
		JSONArray jsarray = null;
		try {
			if(json instanceof JSONObject) {
				jsarray = ((JSONObject) json).getJSONArray(field);
			} else if (json instanceof JSONArray && field != null) {
				JSONObject jobj = ((JSONArray) json).getJSONObject(0);
				if(jobj != null) {
					jsarray = jobj.getJSONArray(field);
				}
			} else if (json instanceof JSONArray) {
				jsarray = (JSONArray) json;
			}
			if(jsarray == null) return list;
		} catch(JSONException ex) {
			return list;
		}

		int l = jsarray.length();
		for (int i = 0; i < l; ++i) {
			try {
				JSONObject jobj = jsarray.getJSONObject(i);
				// clazz needs an accessible no-argument constructor; otherwise every element lands
				// in the catch and the list stays empty.
				T item = clazz.newInstance();
				item.parse(jobj);
				list.add(item);
			} catch(Exception e) {
			}
		}
		return list;
	}
	
	public JSONObject getJSONObject() {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("id",getId());
		} catch (JSONException e) {
			jsobj = null;
		}
		return jsobj;
	}
	
	@Override
	public int hashCode() {
		return getId();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Entity other = (Entity) obj;
		if (getId() != other.getId())
			return false;
		return true;
	}
}
