/*
 * On any broadcast it receives, whatever the action, starts NoticeService, whose start request
 * launches a thread that polls for notices.
 */
package com.welnotra.shs3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
    private PendingIntent mAlarmSender;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NoticeService.class);
        context.startService(service);
    }
}
