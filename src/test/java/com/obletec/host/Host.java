package com.obletec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;

import com.obletec.utils.Res;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the device does for the app under Robolectric: runs the services the app starts, gives
 * media files a decoder's answers, and lets the main looper and the background threads run.
 */
public class Host {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every service intent handed on so far, in order. */
    public final java.util.List<Intent> delivered = new java.util.ArrayList<>();
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, waiting for background threads; false after 15 s. */
    public static boolean await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return true;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    /** Runs the main looper and the started services until the condition holds; false after 15 s. */
    public boolean run(Callable<Boolean> condition) {
        return await(() -> {
            runStartedServices();
            return condition.call();
        });
    }

    /**
     * Plays on, in steps of 100 ms of device time, delivering the service intents and letting
     * downloads finish between the steps, until the step check holds; false after the given time.
     */
    public boolean play(Duration time, Callable<Boolean> step) throws Exception {
        for (long t = 0; t < time.toMillis(); t += 100) {
            runStartedServices();
            pass(Duration.ofMillis(100));
            Thread.sleep(20);
            runStartedServices();
            if (step.call()) return true;
        }
        return false;
    }

    /** Taps the tab bar item of the given tab. */
    public static void tapTab(android.app.Activity main, int tab) {
        ViewGroup bar = (ViewGroup) main.findViewById(Res.getId(main, "fragment_tabbar"));
        bar.getChildAt(tab).findViewById(Res.getId(main, "fragment_tabbar_item")).performClick();
    }

    /** Whether the view has a size and shows whole inside its window, as a user can tap it. */
    public static boolean shownWhole(android.view.View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        return view.getWidth() > 0 && view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** The repeating alarm the app set for this component, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> target) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
                return alarm;
        return null;
    }

    /** Lets the services' own threads (an IntentService's looper) finish what they were handed. */
    public static void idleServiceLoopers() {
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }

    /** Lets device time pass on the main looper: timers and player completions fire. */
    public static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Hands every service intent the app started to the service the manifest resolves it to, as
     * the system would; a started service stays alive for the next intents.
     */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
            if (info == null) throw new AssertionError("No service declared for " + intent);
            String name = info.serviceInfo.name;
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            delivered.add(intent);
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Gives each mp3 of the folder its duration, as the media decoder reads it. */
    public static void decodeAudio(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(".mp3"))
                    ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(),
                            MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    }
}
