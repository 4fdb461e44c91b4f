/*
 * Plays the system's part around the app without asserting anything, so a run fails only on an
 * exception. It first delivers the boot broadcast and creates whatever services were requested,
 * then launches the activity and creates services again for anything the launch asked for. The
 * watch loop then idles the main looper every 100 ms for about five seconds. One identity set
 * records every dialog and notification already seen, so each one is printed once, and queued
 * activity launches are consumed as they are printed.
 */
package com.welnotra.shs3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * 启动器，不是测试：Robolectric 在这里充当 Android，只做系统那一部分——发开机广播，启动被请求的服务，
 * 从桌面图标的 Intent 启动 MainActivity，让主线程和轮询线程跑几秒，打印显示出来的东西。
 * 运行方法见 README（mvn test -Dtest=Launcher）。
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the receiver run, so its service request is queued before startServices
        // drains it.
        shadowOf(Looper.getMainLooper()).idle();
        startServices(app);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("页面: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // This picks up services the activity requested during setup.
        startServices(app);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Object> shown = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // shown.add returns false for anything already seen; dialogs that are not
                // AlertDialogs are recorded but never printed.
                if (shown.add(dialog) && dialog instanceof AlertDialog) {
                    System.out.println("对话框: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
                }
            }
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (shown.add(notification)) {
                    System.out.println("通知: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // getNextStartedActivity removes each launch from the queue, so this loop prints each
            // one once and stops when the queue is empty.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("打开: " + started);
            }
        }
    }

    private static void startServices(Application app) throws ClassNotFoundException {
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("启动服务: " + service.getComponent().getClassName());
            // The class is resolved by name; asSubclass throws if it is not a Service.
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // The requesting intent is passed through, and every service gets startId 1.
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }
}
