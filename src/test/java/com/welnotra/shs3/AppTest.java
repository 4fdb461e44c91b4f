package com.welnotra.shs3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.engine.SystemWebView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** 每个功能一个测试；服务器地址来自 strings.xml，所以本机的 8080 端口上放一个测试服务器。 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private static HttpServer server;
    /**
     * answers maps a request path to its response body, and hits counts requests per path; both
     * are written on the server thread and read on the test thread.
     */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * This is volatile because the server thread writes it and the test thread reads it.
     */
    private static volatile String lastQuery;

    @BeforeClass
    public static void startServer() throws Exception {
        // If port 8080 is already taken, binding fails here and the whole class fails with it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body: an unknown path gets 404 with no body, and a known
            // path mapped to empty text gets 200 with no body.
            exchange.sendResponseHeaders(answers.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The query and the count are recorded after the response is closed, so a client can
            // have its answer before hits changes.
            lastQuery = exchange.getRequestURI().getQuery();
            hits.merge(path, 1, Integer::sum);
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clearServer() {
        answers.clear();
        hits.clear();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private MainActivity launch() {
        // The tests use the same intent a home-screen icon would send.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** 让主线程跑起来，直到后台线程的结果出现。 */
    private static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        // The loop runs at most 200 rounds of 50 ms, about 10 s, then returns null, so the
        // caller's assertion fails instead of hanging.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            // Both null and Boolean.FALSE count as not ready, so the same helper waits for objects
            // and for boolean conditions.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // This drains whatever the click posted to the main looper, such as the next step of a
        // flow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForHits(String path, int count) throws InterruptedException {
        assertNotNull(waitFor(() -> hits.getOrDefault(path, 0) >= count));
        // hits rises after the response is sent, so the client thread may still be parsing; the
        // pause and the idle let any resulting UI post run before the test asserts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsGameHidesStatusBarAndStartsNoticeService() {
        MainActivity activity = launch();

        // The game's web view is found by id 100.
        SystemWebView webView = activity.findViewById(100);
        assertEquals("http://127.0.0.1:8080/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(NoticeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchWithoutNetworkOffersNetworkSettings() {
        // Marking mobile data as disconnected makes the activity's connectivity check fail at
        // launch.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While offline, no page is loaded.
        assertNull(shadowOf((SystemWebView) activity.findViewById(100)).getLastLoadedUrl());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void newerVersionIsDownloadedAndAsksForInstallGrant() throws Exception {
        // The tests expect 106 to count as newer than the build and 105 not to; the package body
        // is just the three bytes "APK".
        answers.put("/update", "106|http://127.0.0.1:8080/new.apk\n");
        answers.put("/new.apk", "APK");
        MainActivity activity = launch();

        // The dialog appears only after the background fetch posts it, hence the wait.
        AlertDialog dialog = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The test expects the install grant to be missing by default, so installApk asks for it
        // with request 1001 instead of starting the installer.
        IntentForResult grant = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1001, grant.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.intent.getAction());
        assertEquals("package:com.welnotra.shs3", grant.intent.getDataString());
        // The grant request appears only after the streams close, so the whole file is already on
        // disk when this reads it.
        assertEquals("APK", new String(Files.readAllBytes(new File(app().getFilesDir(), "update.apk").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void sameOrNoVersionShowsNothing() throws Exception {
        answers.put("/update", "105|http://127.0.0.1:8080/new.apk");
        launch();
        // An equal version leaves nothing visible, so the test waits until the request has been
        // served before checking that no dialog was shown.
        waitForHits("/update", 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installGrantResultInstallsOrExplains() {
        MainActivity activity = launch();

        // While installs are still not allowed, the result only produces a toast.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("未授予安装权限，无法更新", ShadowToast.getTextOfLatestToast());

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // The same RESULT_CANCELED now leads to the installer, so the handler is expected to
        // decide by the permission, not by the result code.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.welnotra.shs3.fileprovider/apk/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void longBackAsksToQuit() {
        MainActivity activity = launch();

        // Back with FLAG_LONG_PRESS must be consumed (true) and must open a quit dialog.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the activity alive.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        // The second long press builds a new dialog, so the latest one is fetched again.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootStartsNoticeService() {
        // The boot broadcast reaches the app's receiver, which is expected to request
        // NoticeService.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NoticeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void noticeServicePostsOnlyValidNoticesThatOpenTheGame() throws Exception {
        // Of these four notices, the assertions below expect exactly two notifications, with ids 1
        // and 7.
        String[] notices = {"1|g1|标题|内容|xxxx|8", "1|g1|标题|内容", "1|g1|标题|内容|hysh|7", "0|g1|标题|内容|hysh|x"};
        for (int i = 0; i < notices.length; i++) {
            answers.put("/notice", notices[i]);
            // Each start uses a new startId, and the test waits for the matching total of /notice
            // requests before changing answers, so every notice is actually fetched.
            Robolectric.buildService(NoticeService.class).create().startCommand(0, i + 1);
            waitForHits("/notice", i + 1);
        }
        // The last request is expected to carry the device's ANDROID_ID as its only query
        // parameter.
        assertEquals("deviceid=" + Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID), lastQuery);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        assertNotNull(shadowOf(manager).getNotification(1));
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("标题", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("内容", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        // Tapping the notification must open MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pendingMessageCallsThePageOnce() {
        MainActivity activity = launch();
        SystemWebView webView = activity.findViewById(100);
        // 页面的 cordova.js 就是这样打开 JS 桥的（3 = EvalBridgeMode）。
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "http://127.0.0.1:8080/index.html", "", "gap_init:3", new JsPromptResult(result -> { }));
        SharedPreferences settings = activity.getSharedPreferences("NotificationClient", Context.MODE_PRIVATE);
        NotificationClient client = new NotificationClient(activity, webView.getCordovaWebView());

        // With no pending "Message" stored, register evaluates no JavaScript.
        client.register("user", "13800000000", "cb()");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // commit() writes at once, so the next register call sees 2.
        settings.edit().putInt("Message", 2).commit();
        client.register("user", "13800000000", "cb()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb()", shadowOf(webView).getLastEvaluatedJavascript());
        // The callback runs once and the counter drops to 0, so another register would not call it
        // again.
        assertEquals(0, settings.getInt("Message", -1));
    }
}
