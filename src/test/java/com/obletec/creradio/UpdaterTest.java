package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.obletec.creradio.data.Jingle;
import com.obletec.creradio.updater.Downloader;
import com.obletec.creradio.updater.SchedulerEventReceiver;
import com.obletec.creradio.updater.SchedulerEventService;
import com.obletec.creradio.updater.SchedulerSetupReceiver;
import com.obletec.creradio.updater.Updater;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final Host host = new Host();

    /**
     * The PendingIntent of the alarm aimed at SchedulerEventReceiver, or null when no such alarm
     * is set, as after stopActions.
     */
    private PendingIntent updaterAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = Host.alarm(SchedulerEventReceiver.class);
        return alarm == null ? null : alarm.operation;
    }

    /**
     * Sends the alarm's intent, then idles the main looper once so the receiver runs. It hands
     * each service that receiver started its intent, then idles once more so the service's posted
     * work runs.
     */
    private void fire() throws Exception {
        updaterAlarm().send();
        Host.await(() -> true);
        host.runStartedServices();
        Host.await(() -> true);
    }

    @Test
    public void theAlarmRunsTheUpdaterAtMostEveryHalfHour() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        // Counts the app's local update broadcasts, so that each fire() can be checked for whether
        // an update actually ran.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(App.LOCALMESSAGE_UPDATE));

        fire();
        assertEquals(1, updates.get());
        assertTrue(App.getStoredLongVal(SchedulerEventService.KEY_LASTTIME, 0) > 0);
        File ads = new File(App.getInstance().getCacheDir(), "update/ads/data");
        File jingles = new File(App.getInstance().getCacheDir(), "update/jingle");
        // Downloads finish on background threads, so this polls for one ad file and five jingles;
        // the null check covers the jingle folder not existing yet.
        assertTrue(Host.await(() -> new File(ads, "spot_gamma.mp3").exists() && jingles.list() != null && jingles.list().length == 5));
        String adsUrl = App.getStoredStrVal(Updater.KEY_ADS, null);
        assertTrue(adsUrl.matches("http://stream-host.example/ads/pack-[0-9a-f]+\\.zip"));
        assertTrue(new File(App.getInstance().getCacheDir(), "update/ads/" + adsUrl.replaceAll("[:/.]", "_")).exists());
        assertTrue(App.getStoredStrVal("workingdays", "").contains("2026-12-14"));
        assertEquals("http://stream-host.example/jingles/tochka.mp3", App.getStoredStrVal(Updater.KEY_JINGLE + "tochka.mp3", null));
        // Jingle files are named by the same scheme from the url they came from.
        assertEquals(new File(jingles, "http___stream-host_example_jingles_start_mp3").getPath(),
                App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_START).getAudioPath());

        // Reads the private downloader and its Wi-Fi lock by reflection, to check the lock is
        // released once the downloads end.
        Object downloader = field(App.getUpdater(), Updater.class, "_downloader");
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field(downloader, Downloader.class, "_wifiLock");
        assertTrue(Host.await(() -> !lock.isHeld()));

        // ads read before their durations are known are read again once they are
        App.getUpdater().getStartAds();
        // Gives each mp3 in the ads folder a 1000 ms duration in Robolectric's metadata retriever.
        Host.decodeAudio(ads);
        List<Jingle> start = App.getUpdater().getStartAds();
        assertEquals(4, start.size());
        assertEquals(new File(ads, "adv_partner.mp3").getPath(), start.get(1).getAudioPath());
        assertEquals(11, start.get(2).getId());
        assertEquals(2000, start.get(3).getBlockDuration());
        assertEquals(1000, start.get(3).getBlockStart());

        // A second firing right after the first: the update count stays at 1, and the ads url is
        // still asked for only once.
        fire();
        assertEquals(1, updates.get());
        assertEquals(1, server.calls("/api/audioad/").size());
    }

    /**
     * Reads a private field declared on the given class, which may be a superclass of the owner's
     * runtime class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aBootBroadcastArmsTheUpdaterAlarmAgain() {
        // Cancels the alarms first, so that any alarm found afterwards was set by the boot
        // broadcast.
        SchedulerSetupReceiver.stopActions(Host.app());
        assertNull(updaterAlarm());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.await(() -> true);
        assertTrue(updaterAlarm() != null);
    }
}
