/*
 * Schedules a repeating wake-up alarm aimed at SchedulerEventReceiver, and starts or stops that
 * schedule. A broadcast to this receiver carrying the STARTSCHEDULERSERVICE extra starts
 * SchedulerEventService directly; any other broadcast re-arms the alarm through startActions. The
 * last PendingIntent is kept in a static field so a later call can cancel it.
 */
package com.obletec.creradio.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class SchedulerSetupReceiver extends BroadcastReceiver {
    /**
     * Repeat period in milliseconds for AlarmManager.setRepeating, so the alarm fires every two
     * seconds.
     */
    public static final int EXECINTERVAL = 2000;

    private static final String STARTSCHEDULERSERVICE = "com.obletec.creradio.updater.SchedulerSetupReceiver.STARTSCHEDULERSERVICE";
    private static final int STARTTIMEOUT = 1; //seconds
    /**
     * Static, so an alarm set during one receiver call can be cancelled from another call in the
     * same process; the value does not survive a process restart.
     */
    private static PendingIntent _currentPendingIntent = null;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean isStart = intent.getBooleanExtra(STARTSCHEDULERSERVICE, false);
        if(isStart) {
            Intent iService = new Intent(ctx, SchedulerEventService.class);
            ctx.startService(iService);
        }
        else
            startActions(ctx);
    }

    private static PendingIntent getPendingIntent(Context ctx) {
        Intent i = new Intent(ctx, SchedulerEventReceiver.class);
        i.putExtra(STARTSCHEDULERSERVICE, true);
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, SchedulerEventReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static void startTimer(Context ctx) {
        // The previous alarm is cancelled first, so repeated calls keep only one schedule.
        cancelTimer(ctx);
        PendingIntent pi = getPendingIntent(ctx);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // The first firing comes one second from now, and later firings follow every EXECINTERVAL
        // ms.
        cal.add(Calendar.SECOND, STARTTIMEOUT);
        long time = cal.getTimeInMillis();
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, time, EXECINTERVAL, pi);
        _currentPendingIntent = pi;
    }

    private static void cancelTimer(Context ctx) {
        if(_currentPendingIntent != null) {
            AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(_currentPendingIntent);
        }
    }

    public static void startActions(Context ctx) {
        startTimer(ctx);
    }

    public static void stopActions(Context ctx) {
        cancelTimer(ctx);
        Intent is = new Intent(ctx, SchedulerEventService.class);
        ctx.stopService(is);
    }
}
