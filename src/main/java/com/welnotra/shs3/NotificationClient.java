/*
 * Passes a pending notice to the page. register stores a JavaScript string and checks at once.
 * checkMessage reads the integer Message from preferences and, when it is positive, resets it to 0
 * and posts the stored script to the Cordova web view.
 */
package com.welnotra.shs3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import org.apache.cordova.CordovaWebView;

/**
 * 接收消息的客户端类。
 */

public class NotificationClient {
    private static final String TAG = "NotificationClient";
    private Context context;
    private CordovaWebView view;
    /**
     * Empty until register runs, so a checkMessage call before it sends an empty script.
     */
    private String callback = "";      /* 回调JS方法名。 */

    /**
     * Constructor for initialize.
     */
    public NotificationClient(Context context, CordovaWebView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * 保存回调JS并检查消息。
     */
    public void register(final String regTo, String mobile, final String callbackJS) {
        Log.d(TAG, "register( user: " + regTo + ", mobile: " + mobile + ", callback: " + callbackJS + " )");
        this.callback = callbackJS;
        checkMessage();
    }

    /**
     * 检查是否有新消息，有则调用回调JS。
     */
    public void checkMessage() {
        // Reads the preferences file named after TAG, opened in private mode.
        final SharedPreferences settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        int message = settings.getInt("Message", 0);
        Log.d(TAG, "checkMessage(): " + message);
        if (message > 0) {
            /* 重置消息，防止反复执行刷通知。 */
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("Message", 0);
            // commit() writes synchronously before the script is posted, so a check that follows
            // at once already reads 0.
            editor.commit();

            // new Handler() binds to the calling thread's Looper, so checkMessage must run on a
            // thread that has one.
            final Handler h = new Handler();
            h.post(new Runnable() {
                public void run() {
                    view.sendJavascript(callback);
                }
            });
        }
    }
}
