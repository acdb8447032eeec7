/*
 * Application subclass that keeps one process-wide instance and exposes it through static helpers.
 * onCreate stores the instance and then sets up preferences, display metrics, cookie storage, a
 * location manager, a download manager and an optional network client, so every static helper
 * depends on onCreate having run. Location callbacks update the cached availability and last fix,
 * then announce the change with a local broadcast targeted at this package. Other code registers
 * AppNotificationListener objects and receives named messages through sendNotification.
 */
package com.obletec.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.obletec.utils.location.GeoLocationManager;
import com.obletec.utils.net.DownloadManager;
import com.obletec.utils.net.HttpClient;
import com.obletec.utils.netclient.NetClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.cookie.Cookie;

public class App extends Application implements HttpClient.CookiesManager {

	public final static String		MESSAGE_LOCAL_GEOLOCATION_UPDATE = "com.obletec.utils.App.MESSAGE_LOCAL_GEOLOCATION_UPDATE";
	public final static String		MESSAGE_LOCAL_GEOLOCATION_NOTAVAILABLE = "com.obletec.utils.App.MESSAGE_LOCAL_GEOLOCATION_NOTAVAIALABLE";

	/**
	 * Set in onCreate; before that getInstance returns null, and the static helpers that
	 * dereference it throw NullPointerException.
	 */
	private static App				_instance;

	private Locale					locale;
	/**
	 * Backing list for the CookiesManager methods; the same list object is kept, and saveCookies
	 * only replaces its contents.
	 */
	List<Cookie>					_cookies;
    private NetClient             	_netClient;
	private float					_displayDensity;
	private float					_dpHeight;
	private float					_dpWidth;
	private int						_displayHeight;
	private int						_displayWidth;
	private SharedPreferences		_sharedPreferences;
	private List<AppNotificationListener>	notificationListeners;
	private GeoLocationManager		_geoLocationManager;
	/**
	 * Set true on any location update, even a null one, and false when the manager reports that no
	 * location is available.
	 */
	boolean 						_isLocationAvailable;
	Location						_lastLocation;
	private DownloadManager			_downloadManager;
	private HashMap<String, Object>	_sessionParams;

    public static App getInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before initialization, so getInstance is already non-null while
		// initializeInstance runs.
		_instance = this;
		_instance.initializeInstance();
	}

	/**
	 * Calls listeners in registration order on the calling thread; null entries are skipped.
	 */
	public static void sendNotification(String name, Object page) {
		for (AppNotificationListener listener : App.getInstance().notificationListeners)
			if (listener!=null)
				listener.onAppNotification(name, page);
	}

	/**
	 * Duplicates are ignored, so a listener is called once per notification however often it
	 * registers.
	 */
	public static void addNotificationListener(AppNotificationListener listener) {
		if (!App.getInstance().notificationListeners.contains(listener))
			App.getInstance().notificationListeners.add(listener);
	}

	public static void removeNotificationListener(AppNotificationListener listener) {
		if (App.getInstance().notificationListeners.contains(listener))
			App.getInstance().notificationListeners.remove(listener);
	}

	public static Locale getLocale() {
		return getInstance().locale;
	}

	protected void initializeInstance() {
		// The locale is fixed to Russian/Russia rather than taken from the device.
		locale = new Locale("ru", "RU");

		notificationListeners = new ArrayList<AppNotificationListener>();
		_sharedPreferences = this.getSharedPreferences(SHAREDPREFDB, Context.MODE_PRIVATE);
		_sessionParams = new HashMap<String, Object>();

		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		//Define Density
		_displayDensity = dm.density;
		//Define Dimension
		_dpHeight = dm.heightPixels / _displayDensity;
		_dpWidth = dm.widthPixels / _displayDensity;
		_displayHeight = dm.heightPixels;
		_displayWidth = dm.widthPixels;

		_isLocationAvailable = false;
		_cookies = new ArrayList<Cookie>();

		_geoLocationManager = new GeoLocationManager(this, new GeoLocationManager.Listener() {

			@Override
			public void onLocationChange(Location location) {
				// A null location keeps the previous fix but still marks location as available.
				if (location!=null)
					_lastLocation = location;

				_isLocationAvailable = true;

				{	// Send local broadcast manager data
					Intent intent = new Intent(App.MESSAGE_LOCAL_GEOLOCATION_UPDATE);
					// The intent is targeted at this app's own package.
					intent.setPackage(App.this.getPackageName());
					LocalBroadcastManager.getInstance(App.this).sendBroadcast(intent);
				}
			}

			@Override
			public void onLocationIsNotAvailable() {
				_isLocationAvailable = false;

				{	// Send local broadcast manager data
					Intent intent = new Intent(App.MESSAGE_LOCAL_GEOLOCATION_NOTAVAILABLE);
					intent.setPackage(App.this.getPackageName());
					LocalBroadcastManager.getInstance(App.this).sendBroadcast(intent);
				}
			}
		});

		_downloadManager = new DownloadManager();
		_downloadManager.setDownloadDir(getCacheDir().getAbsolutePath());

        _netClient = createNetClient();
	}

    /**
     * Hook for subclasses; this base returns null, so getNetClient yields null unless a subclass
     * overrides it.
     */
    protected NetClient createNetClient() {
        return null;
    }

    public static NetClient getNetClient() {
        return getInstance()._netClient;
    }

	/**
	 * Resolves code to a resource id through Res.getStrId and returns that text; returns null when
	 * code is null or empty or when the id is not positive.
	 */
	public static CharSequence getStr(String code) {
		CharSequence value = null;
		Context ctx = getInstance().getApplicationContext();
		if (code!=null && code.length()>0) {
			int resId = Res.getStrId(ctx, code);
			if (resId>0)
				value = ctx.getText(resId);
		}
		return value;
	}

	public static DownloadManager getDownloadManager() {
		return App.getInstance()._downloadManager;
	}

	public void startTracking() {
		_geoLocationManager.startRecording();
	}

	public void stopTracking() {
		_geoLocationManager.stopRecording();
	}

	public boolean isLocationAvailable() {
		return _isLocationAvailable;
	}

	public Location getLastLocation() {
		return _lastLocation;
	}

	public SharedPreferences getSharedPreferences() {
		return _sharedPreferences;
	}

	public void setSessionParam(String name, Object value) {
		_sessionParams.put(name, value);
	}

	public Object getSessionParam(String name) {
		return _sessionParams.get(name);
	}

	public void unsetSessionParam(String name) {
		_sessionParams.remove(name);
	}

	public float getDensity() {
		return _displayDensity;
	}

	public float getDPHeight() {
		return _dpHeight;
	}

	public float getDPWidth() {
		return _dpWidth;
	}

	public int getDisplayHeight() {
		return _displayHeight;
	}

	public int getDisplayWidth() {
		return _displayWidth;
	}

	@Override
	public List<Cookie> getCookies() {
		return _cookies;
	}

	@Override
	public void saveCookies(List<Cookie> cookies) {
		_cookies.clear();
		_cookies.addAll(cookies);
	}

	@Override
	public void clearCookies() {
		_cookies.clear();
	}

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a unique view ID value.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread advances the counter between get and
        // compareAndSet, the attempt fails and retries with the new value, so no two callers get
        // the same id until the range wraps.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // Keep generated IDs within 0x00FFFFFF.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

	/**
	 * @param emailTo email destination
	 * @param subject Subject for email
	 * @param emailText Text of email
	 * @param emailCC CC address
	 * @return email intent
	 */
	public static Intent createEmailIntent(String emailTo, String subject, String emailText, String emailCC) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
		if (emailText!=null)
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		if (subject!=null)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (emailCC!=null)
			emailIntent.putExtra(Intent.EXTRA_CC, new String[] { emailCC });

		// The rfc822 MIME type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");

		return emailIntent;
	}

	public void openUrl(String url) {

		if (url==null || url.length()==0) return;

		String href = url;

		// Any value without an http or https prefix gets http prepended, other schemes included;
		// the new-task flag is needed because the activity is started from an Application context.
		if (!href.startsWith("http://") && !href.startsWith("https://"))
			href = "http://"+href;

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public Location getUserLocation() {
		return getLastLocation();
	}

	public String getUDID() {
		return Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static final String SHAREDPREFDB		= "com.obletec.utils.App.SHAREDPREFDB";

}
