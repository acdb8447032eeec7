/*
 * Converts lists of zones between JSON and objects, and tests whether a point lies inside a zone's
 * polygon. Parsing is lenient: array entries that are not objects are skipped, and missing fields
 * fall back to the opt defaults, so a zone can end up with id 0, an empty name or NaN coordinates.
 * getJSONArray writes the same keys back, so a list that is parsed and then written keeps its
 * shape.
 */
package com.obletec.utils.location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named polygon of points, read from and written to {"id","name","points":[{"lat","lng"},...]}.
 */
public class GeoZone {

	public int id;
	public String name;
	public List<GeoPoint> points = new ArrayList<GeoPoint>();

	/**
	 * Zones under the key; a missing or invalid array gives an empty list.
	 */
	public static List<GeoZone> parseGeoZones(JSONObject obj, String key) {
		List<GeoZone> zones = new ArrayList<GeoZone>();
		JSONArray arr = obj == null ? null : obj.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject item = arr.optJSONObject(i);
			if (item == null) continue;
			GeoZone zone = new GeoZone();
			zone.id = item.optInt("id");
			zone.name = item.optString("name");
			JSONArray points = item.optJSONArray("points");
			for (int j = 0; points != null && j < points.length(); j++) {
				JSONObject p = points.optJSONObject(j);
				if (p != null) zone.points.add(new GeoPoint(p.optDouble("lat"), p.optDouble("lng")));
			}
			zones.add(zone);
		}
		return zones;
	}

	public static JSONArray getJSONArray(List<GeoZone> zones) throws JSONException {
		JSONArray arr = new JSONArray();
		for (int i = 0; zones != null && i < zones.size(); i++) {
			GeoZone zone = zones.get(i);
			JSONArray points = new JSONArray();
			for (GeoPoint p : zone.points)
				points.put(new JSONObject().put("lat", p.latitude).put("lng", p.longitude));
			// JSONObject.put with a null value removes the key, so a zone with no name is written
			// without a "name" field.
			arr.put(new JSONObject().put("id", zone.id).put("name", zone.name).put("points", points));
		}
		return arr;
	}

	/**
	 * Ray casting: counts the polygon edges that a ray from the point crosses.
	 */
	public boolean IsPointInside(GeoPoint p) {
		boolean inside = false;
		// j trails i by one and starts at the last vertex, so each pass takes the edge from the
		// previous vertex to the current one, and the first pass closes the polygon.
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			GeoPoint a = points.get(i);
			GeoPoint b = points.get(j);
			// An edge counts only when it spans the point's longitude; that test also rules out
			// edges whose ends share a longitude, so the division is never by zero. The crossing's
			// latitude is interpolated and compared with the point's, and each crossing flips the
			// result.
			if ((a.longitude > p.longitude) != (b.longitude > p.longitude)
					&& p.latitude < (b.latitude - a.latitude) * (p.longitude - a.longitude) / (b.longitude - a.longitude) + a.latitude)
				inside = !inside;
		}
		// With fewer than three points the result is false, because crossings then happen an even
		// number of times or not at all.
		return inside;
	}
}
