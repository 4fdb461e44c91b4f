/*
 * Endless background loop: every 30 minutes, while some network is connected, it fetches a notice
 * from the notice_url string resource with the device ID attached. It posts the notice as a
 * notification whose tap fires the given PendingIntent. getNoticeFromServer passes its text, empty
 * on most failures, to showNotice, which drops anything malformed or lacking the expected check
 * code. Interrupts only shorten a wait and never end the loop.
 */
package com.welnotra.shs3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NoticerThread extends Thread
{
    /* 线程里要运行上下文，所以必须用参数传过来。 */
    private Context context;

    /* 通知管理 */
    private NotificationManager mNotificationManager;

    /* 通知跳转相关。 */
    private Intent notificationIntent;
    private PendingIntent contentIntent;

    /* 设备ID。 */
    private String mDeviceID;


    public NoticerThread(String deviceID, NotificationManager nManager, Context c, Intent notificationIntent, PendingIntent contentIntent) {
        this.mDeviceID = deviceID;
        this.mNotificationManager = nManager;
        this.context = c;
        this.notificationIntent = notificationIntent;
        this.contentIntent = contentIntent;
    }

    /**
     * Expects fields separated by '|': a sound flag, a group ID, a title, a content text, a check
     * code and an optional integer notification ID. For example, a reply with flag 1, title Hi,
     * content Body, the expected code and ID 7 posts a sounding notification with ID 7.
     */
    private void showNotice(String notice) {
        String string_content = "", string_title = "";
        String deviceGroupID = "", verificationCode = "";
        int notificationID = 1;
        boolean isSound = false;

        String[] strs;
        if (notice != null && !notice.equals("")) {
            // The pattern matches a literal '|'. split drops trailing empty fields, so four fields
            // followed by a final '|' give only four entries and the message is ignored.
            strs = notice.split("[|]");
            /* 消息以'|'分隔。 */
            if (strs != null && strs.length >= 5) {
                // Only an untrimmed field of exactly 1 turns sound on; a padded " 1" does not.
                isSound = strs[0].equals("1");
                deviceGroupID = strs[1].trim();
                string_title = strs[2].trim();
                string_content = strs[3].trim();
                /* 验证码。如果验证不通过，就忽略消息。 */
                verificationCode = strs[4].trim();
                if (strs.length > 5) {
                    // A message with the same id replaces the earlier notification; without a
                    // sixth field, or with one that is not an integer, every message shares id 1.
                    try {
                        notificationID = Integer.parseInt(strs[5].trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // The empty defaults make this check also reject null, empty or short input. A wrong check
        // code drops the message silently.
        if (deviceGroupID.equals("") || string_title.equals("")
            || string_content.equals("") || !verificationCode.equals("hysh")) {
            return;
        }

        long when = System.currentTimeMillis();
        /* 设置图标，提示语，时间和内容，然后更新通知。 */
        Notification notification = new Notification.Builder(context)
            .setAutoCancel(true)
            .setContentTitle(string_title)
            .setContentText(string_content)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setWhen(when)
            .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (isSound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        mNotificationManager.notify(notificationID, notification);

        try {
            // This pause follows only a posted notice, so such a polling cycle lasts 30 minutes
            // plus 5 seconds.
            sleep(5 * 1000);   /* 5秒。 */
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as MainActivity's check: only a CONNECTED network counts, and a null manager or
     * array gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        if (cm == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String getNoticeFromServer() {
        String result="";
        URL url = null;

        String noticeURL = context.getString(R.string.notice_url);
        try {
            // The device ID is appended as the deviceid query parameter. If the resource value
            // makes a malformed URL, url stays null and an empty string is returned.
            url =new URL(noticeURL + "?deviceid=" + mDeviceID);
        } catch (MalformedURLException e) {
        }

        if (url != null) {
            HttpURLConnection urlConnection = null;
            InputStreamReader in = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();// 建立与服务器的连接，并未发送数据

                urlConnection.setDoOutput(false);// 不写请求体，否则 Android 会把 GET 改成 POST
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");  // 设置以GET方式
                urlConnection.connect();
                in = new InputStreamReader(urlConnection.getInputStream());// 获取服务器端的响应文件流
                BufferedReader reader=new BufferedReader(in);
                String line;
                // Each line gets a trailing newline, so a one-line reply's last field carries a
                // newline. The trim() calls in showNotice remove it before the comparison or
                // integer parse.
                while((line=reader.readLine()) != null){  // 循环从流中读取
                    result += (line + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after success and failure alike, closing the reader and dropping the
            // connection.
            try {
                if (in != null) in.close();
                if (urlConnection != null) urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void run() {
        /* 一直轮询服务器来判断是否有新消息。 */
        while (true) {
            // With no connected network nothing is fetched, but the full 30-minute wait still
            // follows.
            if (isNetworkAvailable()) {
                showNotice(getNoticeFromServer());
            }

            try {
                sleep(30 * 60 * 1000);   /* 30分钟。 */
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
