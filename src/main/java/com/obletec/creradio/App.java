/*
 * Application singleton that builds the app's shared services at startup and exposes them through
 * static accessors. initializeInstance sets up analytics, a persistent device id, first-launch
 * defaults, cache folders, the music download manager, the updater, the bundled database, the
 * scheduler and a daily reminder alarm, then asks the server for track types. Static accessors go
 * through getInstance(), so their results are set only after initializeInstance has run. Settings
 * are kept in shared preferences by the typed store/get helpers, which prefix each key. Report
 * requests and the track-type fetch use the inherited NetClient, and the fetched track types are
 * cached in preferences as JSON.
 */
package com.obletec.creradio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.util.Log;

import com.obletec.creradio.data.Jingle;
import com.obletec.creradio.data.TrackType;
import com.obletec.creradio.db.DBEngine;
import com.obletec.creradio.musicplayer.MusicDownloadManager;
import com.obletec.creradio.netclient.RequestAdReport;
import com.obletec.creradio.netclient.RequestBannerClickReport;
import com.obletec.creradio.netclient.RequestBannerViewReport;
import com.obletec.creradio.netclient.RequestLogToken;
import com.obletec.creradio.netclient.RequestRegToken;
import com.obletec.creradio.netclient.RequestTrackReport;
import com.obletec.creradio.netclient.RequestTrackTypes;
import com.obletec.creradio.updater.SchedulerEventService;
import com.obletec.creradio.updater.SchedulerSetupReceiver;
import com.obletec.creradio.updater.Updater;
import com.obletec.creradio.updater.Updater2;
import com.obletec.utils.Str;
import com.obletec.utils.exception.ARException;
import com.obletec.utils.file.FileUtils;
import com.obletec.utils.io.ARIO;
import com.obletec.utils.netclient.NetClient;
import com.obletec.utils.netclient.NetClientRequest;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class App extends com.obletec.utils.App {
	public static final String LOGD_TAG = "CRE";
	public static final String DBFILENAME = "db1.db";
	public static final String LOCALMESSAGE_UPDATE = "com.obletec.creradio.LOCALMESSAGE.UPDATE";
	public static final String LOCALMESSAGE_CALENDARUPDATE = "com.obletec.creradio.LOCALMESSAGE.CALENDARUPDATE";
	public static final String LOCALMESSAGE_SELECTIONUPDATE = "com.obletec.creradio.LOCALMESSAGE.SELECTIONUPDATE";
	public static final String LOCALMESSAGE_PROGRAMRESET = "com.obletec.creradio.LOCALMESSAGE.PROGRAMRESET";
	/**
	 * Prefix the store/get helpers add to every key, so the key "days" is stored as this string
	 * followed by "days".
	 */
	public static final String SHAREDPREFERENCES_KEY = "com.obletec.creradio.SHAREDPREFERENCES_KEY";
	public static final String SETTINGS_CONTENTTYPE = "contenttype";
	/**
	 * Used with a numeric suffix: first launch enables "type0" to "type3", and getTrackTypes
	 * checks "type" plus each track type's id.
	 */
	public static final String SETTINGS_TYPE = "type";
	/**
	 * First launch enables "contenttype0" to "contenttype6", seven entries.
	 */
	public static final String SETTINGS_DAYS = "days";
	public static final String SETTINGS_FIRSTLAUNCH = "firstlaunch";
	public static final String SETTINGS_NOTIFICATION = "notification";
	public static final String SETTINGS_TRACKTYPES = "tracktypes";
	
	/**
	 * Both are assigned in initializeInstance; the static ga* methods call tracker directly, so
	 * they need startup to have finished.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	  	  
	/**
	 * A weak reference does not keep the player alive, so getMediaPlayer returns null once the
	 * player is collected or the reference is cleared with null.
	 */
	private WeakReference<MediaPlayer> _mediaPlayer;
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null)
			_mediaPlayer = new WeakReference<MediaPlayer>(mediaPlayer);
		else
			_mediaPlayer = null;
	}
	public MediaPlayer getMediaPlayer() { return _mediaPlayer != null ? _mediaPlayer.get() : null; }
	
	private Jingle _currentJingle;
	/**
	 * Keeps a new Jingle built from the argument rather than the caller's instance.
	 */
	public void setCurrentJingle(Jingle jingle) {
		if (jingle != null)
			_currentJingle = new Jingle(jingle);
		else
			_currentJingle = null;
	}
	public Jingle getCurrentJingle() { return _currentJingle; }
	
	/**
	 * The cast holds only while the base class's singleton is this subclass.
	 */
	public static App getInstance() {
		return (App)com.obletec.utils.App.getInstance();
	}

	/**
	 * Reset to -1 on every startup in initializeInstance.
	 */
	private int _startTrackLastNumber;
	public void setStartTrackLastNumber(int value) {
		_startTrackLastNumber = value;
	}
	public int getStartTrackLastNumber() {
		return _startTrackLastNumber;
	}
	
	public String _selectedDay;
	public String getSelectedDay() { return _selectedDay; }
	public void setSelectedDay(String selectedDay) { _selectedDay = selectedDay; }
	
	private String _udid;
	/**
	 * Returns null if called before initializeInstance has set the id.
	 */
	public static String udid() { return getInstance()._udid; }
	protected void initializeInstance() {		
		super.initializeInstance();

		//*** google_analytics
		analytics = GoogleAnalytics.getInstance(this);
		// Analytics hits are dispatched from the local store every 20 seconds.
		analytics.setLocalDispatchPeriod(20);
		tracker = analytics.newTracker("UA-00000000-0");
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(false);

		// The id is made only once: MD5 of a random UUID, stored under "UDID" and reused on later
		// launches until app data is cleared.
		_udid = getStoredStrVal("UDID", null);
		if (_udid == null) {
			_udid = Str.md5(UUID.randomUUID().toString());
			storeStrVal("UDID", _udid);
		}
		
		setStartTrackLastNumber(-1);
		// getStoredBoolVal defaults to false, so this block runs only on the first launch. It
		// enables notifications, sets days to 0 and switches on the four type flags and the seven
		// content-type flags.
		if (!getStoredBoolVal(SETTINGS_FIRSTLAUNCH)) {
			storeBoolVal(SETTINGS_FIRSTLAUNCH, true);
			storeBoolVal(SETTINGS_NOTIFICATION, true);
			storeIntVal(SETTINGS_DAYS, 0);
			for (int i=0; i<4; i++)
				storeBoolVal(SETTINGS_TYPE+i, true);
			for (int i=0; i<7; i++)
				storeBoolVal(SETTINGS_CONTENTTYPE+i, true);
		}
		
		// Same files/cache path that createNetClient uses as the network cache.
		String filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
		String workDir = filesDir+File.separator+"cache";
		ARIO.makeDir(workDir);

		// Downloaded music goes under the app cache directory in "mp3".
		String musicCache = getCacheDir().getAbsolutePath()+"/mp3";
		FileUtils.makeDir(musicCache);
		
		_musicDownloadManager = new MusicDownloadManager(this);
		_musicDownloadManager.setDownloadDir(musicCache);	
		
		String updateCache = getCacheDir().getAbsolutePath()+"/update";
		FileUtils.makeDir(updateCache);
		
		// Held as the Updater type, but the instance is an Updater2 with its own "update" cache
		// folder.
		_updater = new Updater2(this, updateCache);
		
		_dbEngine = new DBEngine();
		try {
			String dir = getApplicationContext().getFilesDir().getAbsolutePath();
			String dbFile = dir+File.separator+DBFILENAME;
			// The database is copied from assets only when the file is missing, so an existing
			// database is kept. Copy and open errors are printed here and do not stop startup.
			if (!ARIO.fileExists(dbFile))
				FileUtils.copyFileFromAssets(this, DBFILENAME, dbFile);
			// Any exception from the copy or the open skips the rest of this block, so _dbEngine
			// is always created but may be left unopened.
			_dbEngine.open(dir, DBFILENAME);
		}
		catch (ARException e) {		
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}
		// Written as 0 on every startup, before SchedulerSetupReceiver.startActions runs.
		storeLongVal(SchedulerEventService.KEY_LASTTIME, 0);

		SchedulerSetupReceiver.startActions(this);

		_am = (AlarmManager)getSystemService(ALARM_SERVICE);	
		
		// Daily local reminder, handled by GcmIntentService
		Intent intent = new Intent(this, GcmIntentService.class);
		intent.putExtra("m", "Слушайте новую программу!");
		intent.setPackage(getPackageName());
		// With the same request code and intent, this PendingIntent matches the one from earlier
		// launches, so cancel removes the old alarm and startups don't stack repeats.
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, 0);
		_am.cancel(alarmIntent);
		// First trigger comes from getPushStart, then it repeats every 1000*60*60*24 = 86,400,000
		// ms, which is one day.
		_am.setRepeating(AlarmManager.RTC_WAKEUP, getPushStart(), 1000*60*60*24, alarmIntent);

		// Runs on each startup; a failed or empty reply leaves the cached list as it was.
		requestTrackTypesUpdate();
	}
	
	/**
	 * A null name sends nothing; otherwise the tracker's screen name is set, and then a screen
	 * view is sent.
	 */
	public static void gaScreenSend(String name) {
		if (name != null) {
			Log.d(App.LOGD_TAG, "GA screen name="+name);
			
			tracker.setScreenName(name);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	public static void gaBannerShow(int id) {
		Log.d(App.LOGD_TAG, "GA banner show id="+id);
		
		// The banner id is sent as the event label in text form; the other event helpers follow
		// the same category/action/label pattern.
		tracker.send(new HitBuilders.EventBuilder().setCategory("banner").setAction("banner_show").setLabel(id+"").build());
	}
	public static void gaBannerClick(int id) {
		Log.d(App.LOGD_TAG, "GA banner click id="+id);
		
		tracker.send(new HitBuilders.EventBuilder().setCategory("banner").setAction("banner_click").setLabel(id+"").build());
	}
	public static void gaTrackPlaying(String name) {
		if (name != null) {
			Log.d(App.LOGD_TAG, "GA track playing name="+name);
			
			tracker.send(new HitBuilders.EventBuilder().setCategory("track").setAction("track_content").setLabel(name).build());
		}
	}
	public static void gaAdPlaying(int id) {
		Log.d(App.LOGD_TAG, "GA ad playing id="+id);
		
		tracker.send(new HitBuilders.EventBuilder().setCategory("track").setAction("track_adv").setLabel(id+"").build());
	}
	
	// Next 19:15 Moscow time
	protected static long getPushStart() {
		// Formats today's date in the Moscow zone, appends 19:15:00 and parses it back in that
		// zone. If the run is at 20:00 Moscow time, today's 19:15 has passed, so a day is added
		// and the result is tomorrow at 19:15. If parsing fails, 0 is returned.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", getLocale());
		fmt.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getLocale());
		fmt2.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		
		Date date = new Date();
		String currentDate = fmt.format(date);
		currentDate +=" 19:15:00";
		long time = 0;
		try {
			Date date2 = fmt2.parse(currentDate);
			time = date2.getTime();
			if (time < System.currentTimeMillis())
				time += AlarmManager.INTERVAL_DAY;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	public void scheduleLocalPush(Date date, String msg) {
		Intent intent = new Intent(this, GcmIntentService.class);
		intent.putExtra("m", msg);
		PendingIntent.getService(this, 0, intent, 0);
	}

	// Downloader
	private MusicDownloadManager _musicDownloadManager;
	/**
	 * These static accessors return null before initializeInstance has created the objects.
	 */
	public static MusicDownloadManager getMusicDownloadManager() { return getInstance()._musicDownloadManager; }

	private DBEngine _dbEngine;
	public static DBEngine getDB() { return getInstance()._dbEngine; }
	
	private Updater _updater;
	public static Updater getUpdater() { return getInstance()._updater; }

	/**
	 * Factory for the inherited network client; it makes sure the files/cache folder exists before
	 * setting it as the client's cache.
	 */
	protected NetClient createNetClient() {
		String cacheDir = getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"cache";
		ARIO.makeDir(cacheDir);

		NetClient nc = new NetClient("http://stream-host.example/api/");
		nc.setCacheDir(cacheDir);
		
		return nc;
	}
	
	/**
	 * Returns the app cache directory, not the files/cache folder made at startup.
	 */
	public String getWorkDir() { return getCacheDir().getAbsolutePath(); }
	
	public void clearActivityStack() {
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK is required to start an activity from the application context; CLEAR_TOP
		// finishes any activities above an existing MainActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public static String getCurrentDate() {
		Date currentTime = new Date();
		// Uses the device configuration locale and the pattern day.month.year hour:minute.
		Locale loc = getInstance().getApplicationContext().getResources().getConfiguration().locale;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", loc);
		return sdf.format(currentTime);
	}
	 
	// Falls back to a fixed default position when no location is known
	public Location getUserLocation() {
		// getLastLocation comes from the base class; each fallback call builds a new Location with
		// fixed coordinates.
		Location location = getLastLocation();
	     if (location == null) {
		     location = new Location("DefaultProvider");
		     location.setLatitude(55.751667);
		     location.setLongitude(37.617778);
	     }
		return location;
	}
	
	public static void storeBoolVal(String key, boolean value) {
		// commit() writes to disk synchronously on the calling thread; a key never stored reads
		// back as false.
		getInstance().getSharedPreferences().edit().putBoolean(SHAREDPREFERENCES_KEY+key, value).commit();
	}
	public static boolean getStoredBoolVal(String key) {
		return getInstance().getSharedPreferences().getBoolean(SHAREDPREFERENCES_KEY+key, false);
	}

	public static void storeIntVal(String key, int value) {
		getInstance().getSharedPreferences().edit().putInt(SHAREDPREFERENCES_KEY+key, value).commit();
	}
	public static int getStoredIntVal(String key, int defVal) {
		return getInstance().getSharedPreferences().getInt(SHAREDPREFERENCES_KEY+key, defVal);
	}

	public static void storeStrVal(String key, String value) {
		// A null value removes the key, so getStoredStrVal then returns the caller's default.
		if (value != null)
			getInstance().getSharedPreferences().edit().putString(SHAREDPREFERENCES_KEY+key, value).commit();
		else
			getInstance().getSharedPreferences().edit().remove(SHAREDPREFERENCES_KEY+key).commit();
	}
	public static String getStoredStrVal(String key, String defVal) {
		return getInstance().getSharedPreferences().getString(SHAREDPREFERENCES_KEY+key, defVal);
	}

	public static void storeLongVal(String key, long value) {
		getInstance().getSharedPreferences().edit().putLong(SHAREDPREFERENCES_KEY+key, value).commit();
	}
	public static long getStoredLongVal(String key, long defVal) {
		return getInstance().getSharedPreferences().getLong(SHAREDPREFERENCES_KEY+key, defVal);
	}
	
	/**
	 * Shared by all report requests; both callbacks are empty, so the outcome of a report is not
	 * acted on.
	 */
	private NetClientRequestListener<Boolean> _netClientListener = new NetClientRequestListener<Boolean>() {

		@Override
		public void onSuccess(NetClientRequestBase<Boolean> request, Boolean result) {
		}
		@Override
		public void onError(NetClientRequestBase<Boolean> request) {
		}
	};
	
	public void requestAdReport(int id) {
		RequestAdReport request = new RequestAdReport(id);
		request.setListener(_netClientListener);
		request(request);
	}
	public void requestTrackReport(int id) {
		RequestTrackReport request = new RequestTrackReport(id);
		request.setListener(_netClientListener);
		request(request);
	}
	public void requestBannerClickReport(int id) {
		RequestBannerClickReport request = new RequestBannerClickReport(id);
		request.setListener(_netClientListener);
		request(request);
	}
	public void requestBannerViewReport(int id) {
		RequestBannerViewReport request = new RequestBannerViewReport(id);
		request.setListener(_netClientListener);
		request(request);
	}
	/**
	 * Sends two independent requests with the same token, one to register it and one to log it.
	 */
	public void requestRegToken(String token) {
		RequestRegToken request = new RequestRegToken(token);
		request.setListener(_netClientListener);
		request(request);
		
		RequestLogToken requestLog = new RequestLogToken(token);
		requestLog.setListener(_netClientListener);
		request(requestLog);
	}
	
	/**
	 * Request exceptions are only printed, so callers never learn that sending failed.
	 */
	private void request(NetClientRequest request) {
		try {
			getNetClient().request(request);
		} catch (NetClientRequestException e) {
			e.printStackTrace();
		}
	}
	
	public void requestTrackTypesUpdate() {
		RequestTrackTypes request = new RequestTrackTypes();
		request.setListener(new NetClientRequestListener<List<TrackType>>(){
			@Override
			public void onSuccess(NetClientRequestBase<List<TrackType>> request, List<TrackType> result) {
				// Only a non-empty list replaces the cache, so a null or empty reply keeps the
				// previous types.
				if (result != null && result.size() > 0) 
					setTrackTypes(result);
			}
			@Override
			public void onError(NetClientRequestBase<List<TrackType>> request) {
			}});
		try {
			getNetClient().request(request);
		} catch (NetClientRequestException e) {
			e.printStackTrace();
		}
	}
	public void setTrackTypes(List<TrackType> list) {
		// A null list is stored as "[]" rather than removing the key.
		String s = "[]";
		if (list != null)
			s = TrackType.getJSONString(list);
		storeStrVal(SETTINGS_TRACKTYPES, s);
	}
	/**
	 * Parses the cached JSON and falls back to TrackType.defaultTypes() when the cache is missing
	 * or empty. It sorts by the type's sort comparator. With filter set, it keeps a type only if
	 * its "type"+id flag is true. First launch sets ids 0 to 3 only, so a type with id 5 is
	 * dropped until its flag is stored as true.
	 */
	public static List<TrackType> getTrackTypes(boolean filter) {
		String s = getStoredStrVal(SETTINGS_TRACKTYPES, null);
		List<TrackType> list = TrackType.parseItems(s);
		if (list == null || list.isEmpty())
			list = TrackType.defaultTypes();
		
		Collections.sort(list, TrackType.comparatorBySort);
		
		if (filter) {
			List<TrackType> list2 = new ArrayList<TrackType>();
			for (int i=0; i<list.size(); i++) {
				TrackType type = list.get(i);
				if (getStoredBoolVal(App.SETTINGS_TYPE+type.getId()))
					list2.add(type);
			}
			list = list2;
		}
		
		return list;
	}
	
	private AlarmManager _am;
}
