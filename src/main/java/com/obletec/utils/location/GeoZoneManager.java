/*
 * Single shared holder of a list of GeoZones loaded from JSON, used to find the zone that contains
 * a coordinate. The zones stay null until loadZones or loadZonesFromFile runs. getJSONObject
 * writes them back under the same "zones" key that loadZones reads.
 */
package com.obletec.utils.location;

import com.obletec.utils.io.ARIO;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoZoneManager {

	private static final GeoZoneManager	_instance = new GeoZoneManager();
	private List<GeoZone> _zones;
	
	private GeoZoneManager() {
		
	}
	
	public static GeoZoneManager getInstance() {
		return _instance;
	}
	
	public void loadZonesFromFile(String filename) throws IOException, JSONException {
		String data = ARIO.getStringFromFile(filename);	
		JSONObject json = new JSONObject(data);
		loadZones(json);
	}
	
	public void loadZones(JSONObject json) {
		_zones = GeoZone.parseGeoZones(json,"zones"); 
	}
	
	/**
	 * Zones are tested in list order and the first one containing the point is returned. Returns
	 * null when nothing is loaded or no zone matches.
	 */
	public GeoZone getZoneForPoint(double latitude,double longitude) {
		if(_zones == null || _zones.size() == 0) return null;
		GeoPoint point = new GeoPoint(latitude, longitude);
		for(GeoZone zone : _zones) {
			if(zone.IsPointInside(point)) {
				return zone;
			}
		}
		return null;
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject obj =  new JSONObject();
		obj.put("zones", GeoZone.getJSONArray(_zones));
		return obj;
	}
}
