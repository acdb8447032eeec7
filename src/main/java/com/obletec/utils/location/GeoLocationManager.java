/*
 * Tracks the device position on Android by combining push updates with a polling timer, and
 * reports accepted positions to a Listener on the main thread. startRecording registers a
 * LocationListener for every provider, though only GPS fixes are passed on. It also schedules a
 * task that every 10 seconds picks the fresher of the last known GPS and network fixes. Both paths
 * end in doLocationUpdate, which keeps the last accepted location and timestamp and filters timer
 * readings against them. stopRecording cancels the timer and unregisters the listeners.
 */
package com.obletec.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GeoLocationManager {
	/**
	 * Serves both as the polling period and as the age after which a last known fix counts as old.
	 */
	public static final int GPSCHECKINTERVALMILLISEC = 10000;
	
	// minimum distance between updates 1m
	public static final int GPSMINDISTANCE = 1;

	private Context _context;
	private Listener _listener;
	private Timer _gpsTimer;
	private long _lastProviderTimestamp;
	private Location _lastLocation;
	private Map<String, LocationListener> _locationListeners;

	public interface Listener {
		void onLocationChange(Location position);

		void onLocationIsNotAvailable();
	}

	private void log(String msg) {
	}

	/**
	 * Returns null only when neither provider has a fix, and a current GPS fix always wins.
	 * Example with the current time at 100000 ms: the cutoff is 90000, so a GPS fix from 85000 is
	 * old, a network fix from 95000 is current, and the network fix is returned.
	 */
	private Location getBestLocation() {
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);
		// if we have only one location available, the choice is easy
		if (gpslocation == null) {
			log("No GPS Location available.");
			return networkLocation;
		}
		if (networkLocation == null) {
			log("No Network Location available");
			return gpslocation;
		}
		long cutoff = System.currentTimeMillis() - GPSCHECKINTERVALMILLISEC;
		boolean gpsIsOld = (gpslocation.getTime() < cutoff);
		boolean networkIsOld = (networkLocation.getTime() < cutoff);
		if (gpsIsOld) {
			if (networkIsOld) {
				// both are old, just return the most recent one.
				if (gpslocation.getTime() > networkLocation.getTime()) {
					log("Both are old, returning gps(newer)");
					return gpslocation;
				} else {
					log("Both are old, returning network(newer)");
					return networkLocation;
				}
			} else {
				// gps is old, network is current, return network
				log("GPS is old, Network is current, returning network");
				return networkLocation;
			}
		}

		// gps is current
		log("Returning current GPS Location");
		return gpslocation;
	}

	/**
	 * Returns null for a disabled provider or when the provider has no last fix; the catch covers
	 * unknown provider names.
	 */
	private Location getLocationByProvider(String provider) {
		Location location = null;
		LocationManager locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (locationManager.isProviderEnabled(provider))
				location = locationManager.getLastKnownLocation(provider);
		} catch (IllegalArgumentException e) {
			log("Cannot acces Provider " + provider);
		}
		return location;
	}

	public GeoLocationManager(Context context, Listener listener) {
		_context = context;
		_listener = listener;
		_locationListeners = new HashMap<String, LocationListener>();		
	}

	public void stopRecording() {
		if (_gpsTimer != null) { 
			_gpsTimer.cancel();
			_gpsTimer = null;
		}
		LocationManager locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener listener : _locationListeners.values()) {
			locationManager.removeUpdates(listener);
		}
		_locationListeners.clear();
	}

	public void startRecording() {

		// Cancelling the previous timer and removing earlier listeners first lets startRecording
		// be called again without duplicate updates.
		if (_gpsTimer != null) _gpsTimer.cancel();
		_gpsTimer = new Timer();

		LocationManager locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);

		for (LocationListener listener : _locationListeners.values()) {
			locationManager.removeUpdates(listener);
		}
		_locationListeners.clear();

		long minTimeInMilliseconds = GPSCHECKINTERVALMILLISEC;

		// periodic updates closer than this are also filtered out in doLocationUpdate()
		float minDistance = GPSMINDISTANCE; /* 1 meters */
		
		for (String provider : locationManager.getAllProviders()) {
				
			LocationListener listener = new LocationListener() {
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}

				// Fixes from other providers are ignored here, so network positions arrive only
				// through the timer.
				public void onLocationChanged(Location location) {
					if (location.getProvider().equals(
							LocationManager.GPS_PROVIDER)) {
						doLocationUpdate(location, true);
					}
				}
			};
			
			
			locationManager.requestLocationUpdates(provider,
						minTimeInMilliseconds, minDistance, listener);
			
			
			_locationListeners.put(provider, listener);
		}
		// The task runs on the timer's own thread, first at once and then every 10000 ms. This is
		// why doLocationUpdate is synchronized.
		_gpsTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Location location = getBestLocation();
				doLocationUpdate(location, false);
			}
		}, 0, GPSCHECKINTERVALMILLISEC);
		
	}

	/**
	 * Updates pushed by the GPS listener (fromLocationChange true) skip every filter. A timer
	 * update is dropped if it moved less than 1 m, or if its accuracy did not improve and the move
	 * lies within its own accuracy radius, or if its time is not later than the last accepted one.
	 * Example: last accuracy 10 m, new accuracy 15 m, distance 8 m; 15 >= 10 and 8 < 15, so the
	 * update is dropped.
	 */
	public synchronized void doLocationUpdate(Location location, boolean fromLocationChange) {
		log("update received:" + location);
		if (location == null) {
			log("Empty location");

			// Listener calls are posted to the main looper because this method can run on the
			// timer's background thread.
			Handler mainHandler = new Handler(_context.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (_listener != null) _listener.onLocationIsNotAvailable();
				}
			});
			
			return;
		}

		if (_lastLocation != null) {

			float distance = location.distanceTo(_lastLocation);
			log("Distance to last: " + distance);

			if (location.distanceTo(_lastLocation) < GPSMINDISTANCE && !fromLocationChange) {
				log("Position didn't change");
				return;
			}

			// If accuracy got worse, but we are still within the accuracy range
			// of the
			// last reading, then discard this reading
			if (location.getAccuracy() >= _lastLocation.getAccuracy()
					&& location.distanceTo(_lastLocation) < location
							.getAccuracy() && !fromLocationChange) {

				log("Accuracy got worse and we are still within the accuracy range.. Not updating");
				return;
			}

			// also check that timestamp is newer than last
			if (location.getTime() <= _lastProviderTimestamp && !fromLocationChange) {
				log("Timestamp not never than last");
				return;
			}
		}

		_lastProviderTimestamp = location.getTime();

		_lastLocation = location;

		// The listener gets a copy, so changes it makes do not alter _lastLocation, which later
		// comparisons use.
		final Location newLocation = new Location(location);
		Handler mainHandler = new Handler(_context.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (_listener != null) _listener.onLocationChange(newLocation);
			}
		});
	}
}
