/*
 * Unbound service that, on every start request, reads the device's ANDROID_ID and builds a
 * PendingIntent that opens MainActivity. It hands both, with the notification manager, to a new
 * NoticerThread that polls and posts notices. Each onStartCommand call starts one more thread, and
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package com.welnotra.shs3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

public class NoticeService extends Service
{
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* 获取通知管理接口。 */
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        /* 获取设备的ID。 */
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Context context = getApplicationContext();

        /* 主程序窗体的Intent。 */
        Intent notificationIntent = new Intent(NoticeService.this, MainActivity.class);
        PendingIntent contentIntent = null;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. Earlier versions use FLAG_ONE_SHOT instead, which makes the intent usable only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        /* 启动的是轮询线程。 */
        new NoticerThread(deviceID, mNotificationManager, context, notificationIntent, contentIntent).start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
