/*
 * Checks push registration, incoming push messages and the daily reminder. The first test counts
 * registration calls to the stub server and reads the token saved in shared preferences. The
 * others send a C2DM receive broadcast or fire the reminder alarm, then use `notification()` to
 * run the started services and read notification 2. `opened` follows a notification's content
 * intent through the splash screen into MainActivity.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obletec.creradio.musicplayer.MusicService;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Host host = new Host();

    /**
     * Services started by the broadcast or alarm are run and their loopers idled first, so a
     * notification they post is visible; the result is null when none was posted.
     */
    private Notification notification() {
        host.runStartedServices();
        Host.idleServiceLoopers();
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private Intent opened(Notification notification) {
        // A content intent can carry a stack of intents; the last one is the activity that opens.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void theTokenIsRegisteredOnceAndSentOnEveryStart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start makes exactly one call to each path: the token is saved with act
        // "savetoken" and registered with platform "1" and the app's udid.
        assertTrue(Host.await(() -> server.calls("/creradio/gcm/").size() == 1 && server.calls("/api/reg/").size() == 1));
        ApiServer.Call reg = server.calls("/api/reg/").get(0);
        String token = reg.params.get("token");
        assertTrue(token.startsWith("APA91-"));
        assertEquals("1", reg.params.get("platform"));
        assertEquals(App.udid(), reg.params.get("udid"));
        assertEquals(token, server.calls("/creradio/gcm/").get(0).params.get("token"));
        assertEquals("savetoken", server.calls("/creradio/gcm/").get(0).params.get("act"));
        // The token and an app version of 1 are kept in the "PageStackFragmentActivity"
        // preferences.
        SharedPreferences prefs = Host.app().getSharedPreferences("PageStackFragmentActivity", Context.MODE_PRIVATE);
        assertTrue(Host.await(() -> token.equals(prefs.getString("registration_id", null))));
        assertEquals(1, prefs.getInt("appVersion", 0));

        // A second start registers the stored token again instead of a new one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.await(() -> server.calls("/api/reg/").size() == 2));
        assertEquals(token, server.calls("/api/reg/").get(1).params.get("token"));
    }

    @Test
    public void aPushMessageNotifiesAndOpensItsDayPlayingItsTrack() throws Exception {
        // Extras give the message text (m), a track id (tid) and a program date (td).
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("m", "Новый выпуск").putExtra("tid", "113").putExtra("td", "2026-12-10"));
        Host.await(() -> true);
        Notification notification = notification();
        assertEquals("Новый выпуск", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent splashIntent = opened(notification);
        // Tapping the notification opens the splash screen; closing it starts MainActivity with
        // the same tid and td.
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        splash.findViewById(com.obletec.utils.Res.getId(splash, "close")).performClick();
        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals("2026-12-10", mainIntent.getStringExtra("td"));
        assertEquals("113", mainIntent.getStringExtra("tid"));

        // Started with that intent, MainActivity requests the playlist for 2026-12-10 and loads
        // track 113's file.
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        assertTrue(host.run(() -> !server.calls("/api/playlist/").isEmpty()));
        assertEquals("2026-12-10", server.calls("/api/playlist/").get(0).params.get("date"));
        assertTrue(host.play(Duration.ofSeconds(4), () -> host.service(MusicService.class) != null
                && host.service(MusicService.class).getLoadedFilePath() != null));
        assertTrue(host.service(MusicService.class).getLoadedFilePath().endsWith("mp3/http___stream-host_example_media_113_mp3"));
        // The pushed track is flagged as pushed and leaves the played-track count at 0.
        assertTrue(App.getMusicDownloadManager().getCurrentTrack().isPushed());
        assertEquals(0, App.getStoredIntVal("numberOfPlayedTracks", -1));
    }

    @Test
    public void aPushWithoutTextShowsNothing() {
        // Without the "m" extra no notification is posted.
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("td", "2026-12-10"));
        Host.await(() -> true);
        assertNull(notification());
    }

    private PendingIntent reminderAlarm() {
        // The reminder is the alarm scheduled for GcmIntentService; sending its PendingIntent runs
        // the check at once.
        return Host.alarm(GcmIntentService.class).operation;
    }

    @Test
    public void theDailyReminderShowsOnWorkingDaysWhenSwitchedOn() throws Exception {
        SimpleDateFormat moscow = new SimpleDateFormat("yyyy-MM-dd");
        moscow.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        // Today and tomorrow are formatted in Moscow time; 86400000 ms is one day.
        String today = moscow.format(new Date());
        String tomorrow = moscow.format(new Date(System.currentTimeMillis() + 86400000L));

        // A working-days list holding only tomorrow posts nothing.
        App.storeStrVal("workingdays", "{\"msg\":\"Новая программа уже в эфире\",\"days\":[\"" + tomorrow + "\"]}");
        reminderAlarm().send();
        assertNull(notification());

        // Today is listed but notifications are switched off, so nothing is posted.
        App.storeStrVal("workingdays", "{\"msg\":\"Новая программа уже в эфире\",\"days\":[\"" + today + "\"]}");
        App.storeBoolVal(App.SETTINGS_NOTIFICATION, false);
        reminderAlarm().send();
        assertNull(notification());

        // With notifications on and today listed, the stored message is posted with an intent that
        // opens the app.
        App.storeBoolVal(App.SETTINGS_NOTIFICATION, true);
        reminderAlarm().send();
        Notification notification = notification();
        assertEquals("Новая программа уже в эфире", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotEquals(null, opened(notification));
    }
}
