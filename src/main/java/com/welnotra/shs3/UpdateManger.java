/*
 * Checks a remote one-line version record, asks whether to update, downloads the package and hands
 * it to the system installer. checkUpdateInfo reads R.string.update_url on a new thread and posts
 * showUpdateDialog to the UI thread only when the leading number is newer. The confirm button
 * starts downloadApk on another thread, which fills mApkFile and then posts installApk back to the
 * UI thread. mApkFile is the only state shared between downloading and installing, so an install
 * is meant to follow a finished download.
 */
package com.welnotra.shs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * 网络提示与自动更新：更新信息是一行 versionCode|apkUrl，版本号大于 BuildConfig.VERSION_CODE 时提示更新。
 */
public class UpdateManger
{
    /**
     * Dialogs, runOnUiThread and activity launches go through the Activity, while strings, the
     * files directory, the package manager and the package name come from the Context.
     */
    private Activity mActivity;
    private Context mContext;

    /* 下载的安装包，放在应用自己的存储里。 */
    private File mApkFile;

    public UpdateManger(Activity activity, Context context, ConnectivityManager cm) {
        this.mActivity = activity;
        this.mContext = context;
        // The name is fixed, so each download overwrites the last one, and installApk always
        // exposes this same file.
        this.mApkFile = new File(context.getFilesDir(), "update.apk");
    }

    /**
     * 网络不可用时提示，按钮跳到网络设置。
     */
    public void showNetworkAlertDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle("网络不可用")
                .setMessage("请检查网络设置后重新打开游戏。")
                .setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .show();
    }

    /**
     * 在后台线程读取更新信息；没有回应或没有新版本时什么也不显示。
     */
    public void checkUpdateInfo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(mContext.getString(R.string.update_url)).openStream();
                    String[] strs = new BufferedReader(new InputStreamReader(in)).readLine().split("[|]");
                    in.close();
                    // The comparison is strictly greater, so an equal version code shows nothing.
                    // A non-numeric code throws NumberFormatException, which is caught below.
                    if (Integer.parseInt(strs[0].trim()) > BuildConfig.VERSION_CODE) {
                        final String apkUrl = strs[1].trim();
                        // Dialogs must be built on the UI thread, so the result is posted there.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(apkUrl);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Every failure, such as no network, an HTTP error or a malformed line, ends
                    // here and the user sees nothing.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void showUpdateDialog(final String apkUrl) {
        new AlertDialog.Builder(mActivity)
                .setTitle("发现新版本")
                .setMessage("是否下载并安装新版本？")
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    // AlertDialog dismisses itself after any button click, so this empty listener
                    // just closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(apkUrl);
                    }
                })
                .show();
    }

    private void downloadApk(final String apkUrl) {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(apkUrl).openStream();
                    // Opening the stream truncates any earlier update.apk.
                    OutputStream out = new FileOutputStream(mApkFile);
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at end of stream; until then, each pass copies up to 8192
                    // bytes.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    in.close();
                    // The install step is posted only after both streams are closed, so the
                    // installer sees the whole file.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            installApk();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 打开安装程序；Android O 以后没有安装权限时先请求授权，结果由 MainActivity.onActivityResult 的 1001 读回。
     */
    public void installApk() {
        // canRequestPackageInstalls exists only from API 26, so the version check must come first;
        // older versions go straight to the install intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + mContext.getPackageName()));
            mActivity.startActivityForResult(intent, 1001);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file lives in private app storage, so the installer gets a content URI from
        // FileProvider under the authority "<package>.fileprovider", which must match the provider
        // the app declares.
        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", mApkFile),
                "application/vnd.android.package-archive");
        // This gives the installer temporary read access to that content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(intent);
    }
}
