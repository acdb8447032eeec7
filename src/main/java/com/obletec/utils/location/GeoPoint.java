/*
 * A mutable latitude and longitude pair; GeoZone uses it for vertices and for test points.
 */
package com.obletec.utils.location;

public class GeoPoint {

	public double latitude;
	public double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
