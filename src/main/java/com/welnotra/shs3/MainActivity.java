/*
 * Hosts the app's Cordova web view. onCreate starts NoticeService unless a running instance is
 * found and hides the status bar. It then either shows UpdateManger's network alert or loads the
 * launch URL and starts an update check, depending on connectivity. dispatchKeyEvent turns a long
 * Back press into an exit confirmation. onActivityResult lets request 1001 trigger installApk when
 * install permission is granted. A static weak reference exposes the newest instance to other
 * classes.
 */
package com.welnotra.shs3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Each onCreate sets this to the newest instance. It is held weakly so a finished activity can
     * still be collected, after which getActivity() returns null.
     */
    private static WeakReference<Activity> activityWeakReference; /* let getActivity() can use in other class */
    private Dialog alertDialog;
    private UpdateManger mUpdateManager;
    private boolean backLongPressed; /* 长按返回键弹出退出对话框后，松开的那一下不再交给默认处理。 */

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A long press shows a confirm dialog: its positive button finishes the activity and
            // its negative button only closes the dialog. The flag marks that the coming key-up
            // must be swallowed.
            if (keyEvent.isLongPress()) {
                backLongPressed = true;
                new AlertDialog.Builder(this)
                        .setTitle("退出游戏")
                        .setMessage("确定退出烽烟云起简版？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();

                // Consumes the long press, and below its key-up, so neither reaches the default back
                // handling.
                return true;
            } else if (backLongPressed && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Clearing the flag here lets the next ordinary Back press reach the default
                // handling again.
                backLongPressed = false;
                return true;
            } else {
                return super.dispatchKeyEvent(keyEvent);
            }
        }

        return super.dispatchKeyEvent(keyEvent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityWeakReference = new WeakReference<Activity>(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getApplicationContext();

        /* 通知服务未运行时启动它。 */
        if (!isServiceRunning(context, NoticeService.class.getName())) {
            Intent service = new Intent(getBaseContext(), NoticeService.class);
            startService(service);
        }

        super.init();

        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        /* 只在调试版启用源代码调试功能。 */
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        /* 检查网络状态。 */
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        // Created before the network check because onActivityResult calls installApk on it. With
        // no network only the alert is shown and no page is loaded in this onCreate.
        mUpdateManager = new UpdateManger(this, context, cm);
        if (!isNetworkAvailable(context, cm)) {
            mUpdateManager.showNetworkAlertDialog();
        } else {
            /* 是否后台启动。 */
            Bundle extras = getIntent().getExtras();
            // The extra comes from the launching intent. When it is true the task moves to the
            // back, but the page still loads and the update check still runs.
            if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
            loadUrl(launchUrl);
            mUpdateManager.checkUpdateInfo();
        }
    }

    /**
     * 判断服务是否开启
     *
     * @param mContext
     * @param className
     * @return
     */
    private boolean isServiceRunning(Context mContext, String className) {
        // Asks for at most 30 running services and compares each full class name with className,
        // stopping at the first match. An empty list, or a service beyond those 30 entries, gives
        // false. From Android 8.0 the list holds only this app's own services.
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * 通过判断是否与网络已经连接来判断网络是否可用
     */
    private boolean isNetworkAvailable(Context context, ConnectivityManager cm) {// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        // True as soon as any network reported by getAllNetworkInfo is CONNECTED. A network that
        // is only CONNECTING, a null manager or a null array gives false.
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

    /**
     * 判断WIFI网络是否可用
     */
    private boolean isWifiConnected(Context context, ConnectivityManager cm) {
        // Unlike isNetworkAvailable, a Wi-Fi network that is still CONNECTING already counts as
        // available.
        NetworkInfo wifiNetworkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = wifiNetworkInfo.getState();
        return (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
    }

    /**
     * 判断以太网是否可用
     */
    private boolean isEthernetConnected(Context context, ConnectivityManager cm) {
        NetworkInfo networkInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return networkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @return Activity
     */
    public static Activity getActivity() {
        // Valid only after some instance's onCreate has stored the reference, and it returns null
        // once that activity has been collected.
        return activityWeakReference.get();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            /* 安装未知来源应用权限的请求结果。 */
            case 1001:
                // canRequestPackageInstalls exists only from Android 8.0, so the version test
                // comes first. Below that version the result is always the toast, whatever was
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                    mUpdateManager.installApk();
                } else {
                    Toast.makeText(this, "未授予安装权限，无法更新", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
