/*
 * IntentService that turns incoming GCM messages and the daily local alarm set up in App into a
 * status-bar notification. A GCM message with an "m" extra is shown directly, and its optional
 * "tid" and "td" extras go to SplashScreenActivity. An intent with no GCM message type is treated
 * as the local alarm. It notifies only when notifications are on and today's Moscow date is in the
 * stored work-day schedule. After these checks, completeWakefulIntent is called on the intent.
 */
package com.obletec.creradio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.obletec.creradio.data.Schedule;
import com.obletec.creradio.updater.Updater;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GcmIntentService extends IntentService {
	/**
	 * Every notification uses this id, so a new one replaces the one already shown.
	 */
	public static final int NOTIFICATION_ID = 2;
	private NotificationManager _notificationManager;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		if (!extras.isEmpty()) { 
			// Send errors and deleted-message notices are recognised but produce no notification.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				;
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				;
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String m = intent.getStringExtra("m");
				String tid = intent.getStringExtra("tid");
				String td = intent.getStringExtra("td");
				if (m != null)
					sendNotification(m, tid, td);
				
				System.out.println("Received: " + extras.toString());
			} else if (messageType == null) {
				// Local alarm: notify only on scheduled working days
				String m = intent.getStringExtra("m");
				boolean hasNotification = App.getStoredBoolVal(App.SETTINGS_NOTIFICATION);
				if (m != null && hasNotification) {
					// Today's date in yyyy-MM-dd form, Moscow zone, is checked against the stored
					// schedule. The notification text is the schedule's message, not the alarm's
					// "m". Without stored work days, nothing is shown.
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", App.getLocale());
					fmt.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
					Date date = new Date();
					String currentDate = fmt.format(date);
					String dates = App.getStoredStrVal(Updater.TAG_WORKDAYS, null);
					Schedule sched;
					if (dates != null) {
						sched = new Schedule();
						sched.parse(dates);
						if (sched.containsDate(currentDate) && hasNotification)
							sendNotification(sched.getMessage(), null, null);
					}
				}				
			}
		}
		// Reached after every message type, including the ignored ones.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, String tid, String td) {
		_notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class), 0);
		
		Intent resultIntent = new Intent(this, SplashScreenActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (tid != null)
			resultIntent.putExtra("tid", tid);
		if (td != null)
			resultIntent.putExtra("td", td);
		// The task stack adds SplashScreenActivity's parent activities, so Back from the opened
		// screen goes to its parent instead of leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(SplashScreenActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with UPDATE_CURRENT means each notification replaces the extras of the
		// previous pending intent. ONE_SHOT lets it be used only once.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
				        .setSmallIcon(R.drawable.ic_stat_playing)
				        .setContentTitle("CRE Radio")
				        .setStyle(new NotificationCompat.BigTextStyle()
				        .bigText(msg))
				        .setContentText(msg).setAutoCancel(true);
		
		mBuilder.setContentIntent(resultPendingIntent);
		_notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
