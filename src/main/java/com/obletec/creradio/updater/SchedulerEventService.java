/*
 * Runs one throttled update pass per start. When more than thirty minutes have passed since the
 * stored last run, it records the new time, starts the updater and announces the update over a
 * local broadcast. Afterwards the service stops itself unless a task of the app's package is
 * running.
 */
package com.obletec.creradio.updater;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.obletec.creradio.App;

import java.util.List;

public class SchedulerEventService extends Service {
    /**
     * In seconds, matching timeNow: 1800 s between update passes.
     */
    public static final long UPDATE_INTERVAL = 30 * 60L;

    public static final String KEY_LASTTIME  = "lasttime";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long timeNow = System.currentTimeMillis() / 1000L;

        // Defaults to 0, so the first start always passes the check.
        long lastTime = App.getStoredLongVal(KEY_LASTTIME, 0);
        if(timeNow - lastTime > UPDATE_INTERVAL) {
            // Stored before the request runs, so starts arriving within the next 1800 s are
            // skipped.
            App.storeLongVal(KEY_LASTTIME, timeNow);
            Updater updater = App.getUpdater();
            updater.runUpdateRequest();

            Intent intent2 = new Intent(App.LOCALMESSAGE_UPDATE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
        }

        if(!isAppRunning())
            stopSelf();

        return START_NOT_STICKY;
    }

    protected boolean isAppRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : taskInfo) {
            if (task.baseActivity.getPackageName().equals("com.obletec.creradio"))
                return true;
        }
        return false;
    }
}
