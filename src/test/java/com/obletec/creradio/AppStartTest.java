/*
 * Checks what the application does when it starts: the stored default settings, the open database
 * with its three tables, and the two repeating alarms. A second test runs start-up without the API
 * server rule and expects the built-in track types to remain.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.obletec.creradio.data.TrackType;
import com.obletec.creradio.updater.SchedulerEventReceiver;
import com.obletec.host.Host;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startStoresDefaultsOpensTheDatabaseAndArmsBothAlarms() {
        // Getting the application triggers its start-up, and the cast requires it to be this app's
        // App class.
        App app = (App) RuntimeEnvironment.getApplication();

        assertEquals(32, App.udid().length());
        assertEquals(App.udid(), App.getStoredStrVal("UDID", null));
        assertTrue(App.getStoredBoolVal(App.SETTINGS_NOTIFICATION));
        // The type and contenttype keys are stored per id, and these two ids are expected to be on
        // by default.
        assertTrue(App.getStoredBoolVal("type3"));
        assertTrue(App.getStoredBoolVal("contenttype6"));
        // With -1 as the fallback, a result of 0 shows that the value was actually stored.
        assertEquals(0, App.getStoredIntVal(App.SETTINGS_DAYS, -1));
        assertNotNull(App.tracker);

        assertTrue(App.getDB().isOpen());
        // Queries sqlite_master directly, so the check does not rely on the app's own table
        // helpers.
        Cursor c = App.getDB().getConnection().getDb().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name IN (?,?,?)",
                new String[] {"AR_SETTING", "AR_CRE_PROGRAMDAY", "AR_CRE_TRACK"});
        // All three names must exist as tables; any missing table lowers the count below 3.
        assertEquals(3, c.getCount());
        c.close();

        ShadowAlarmManager.ScheduledAlarm reminder = Host.alarm(GcmIntentService.class);
        ShadowAlarmManager.ScheduledAlarm updater = Host.alarm(SchedulerEventReceiver.class);
        // The reminder repeats daily: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, reminder.getIntervalMs());
        // The trigger is read in Moscow time, so the 19:15 check holds whatever the test JVM's
        // default zone is.
        Calendar moscow = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));
        moscow.setTimeInMillis(reminder.getTriggerAtMs());
        assertEquals(19, moscow.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, moscow.get(Calendar.MINUTE));
        // The first trigger must lie in the future, so it is tomorrow's 19:15 if today's has
        // already passed.
        assertTrue(reminder.getTriggerAtMs() > System.currentTimeMillis());
        // The updater alarm repeats every 2000 ms, that is, every two seconds.
        assertEquals(2000L, updater.getIntervalMs());
    }

    @Test
    public void withoutTheServerTheDefaultTypesStay() throws Exception {
        // Starts the app, then sleeps so any background load of the types can finish before the
        // list is read.
        RuntimeEnvironment.getApplication();
        Thread.sleep(500);
        List<TrackType> types = App.getTrackTypes(false);
        assertEquals(TrackType.defaultTypes().size(), types.size());
        assertEquals(TrackType.defaultTypes().get(0).getName(), types.get(0).getName());
    }
}
