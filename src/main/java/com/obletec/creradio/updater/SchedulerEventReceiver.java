/*
 * Any broadcast it receives starts SchedulerEventService, which decides for itself whether an
 * update is due.
 */
package com.obletec.creradio.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SchedulerEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intent iService = new Intent(ctx, SchedulerEventService.class);
        ctx.startService(iService);
    }
}
