/*
 * Drives the host screen under Robolectric against the mock servers. On start it should load the
 * default game in a full-screen WebView with JavaScript on and post an access log. A local asset
 * server should answer on a fixed port only while the screen lives. The WebView client should
 * catch custom-scheme links, and back or a rightward fling should close the screen. The result of
 * the install-permission settings screen is checked on both the host and the gallery screens.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrifen.adsdk.activity.GamesGalleryActivity;
import com.cyrifen.adsdk.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest extends AppTestSupport {

    @Test
    public void opensFullScreenLoadsDefaultGameAndLogsAccess() {
        BrowserActivity activity = launch();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://games.example/h5/billiards", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The log is posted asynchronously, so the test waits for it before reading the first
        // recorded body.
        assertTrue(await(() -> !received("/api/sendAccessLog").isEmpty()));
        String log = received("/api/sendAccessLog").get(0).getBody().readUtf8();
        assertTrue(log, log.contains("\"actionKey\":\"1_0_0_0_0\"") && log.contains("\"remark\":\"Fenrato Billiards\""));
    }

    @Test
    public void assetServerAnswersAssetsUntilDestroyed() throws IOException {
        // The screen is built here rather than with launch() because this test destroys it partway
        // through and then checks that the port is closed.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();

        HttpURLConnection page = open("/index.html");
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes()).contains("Fenrato"));
        }
        assertEquals(404, open("/missing.js").getResponseCode());

        controller.pause().stop().destroy();
        try {
            // After destroy, the connection must be refused, which shows up as an IOException; any
            // answer fails the test.
            open("/index.html").getResponseCode();
            throw new AssertionError("asset server still answers after onDestroy");
        } catch (IOException expected) {
        }
    }

    private static HttpURLConnection open(String path) throws IOException {
        // The asset server is expected on loopback port 8686, not on the mock server's port.
        return (HttpURLConnection) new URL("http://127.0.0.1:8686" + path).openConnection();
    }

    @Test
    public void pageBridgeContinuesGameOnOpenadsAndSwallowsOtherKupolLinks() {
        BrowserActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // With the version the screen starts with, openads should run continueGame through
        // JavaScript evaluation and leave the loaded URL as it was. Once the field named version
        // is set to 18 by reflection, the same link should go through loadUrl instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "kupolgame://openads"));
        assertEquals("http://games.example/h5/billiards", shadowOf(webView).getLastLoadedUrl());
        assertEquals("javascript:kupolGame.continueGame()", shadowOf(webView).getLastEvaluatedJavascript());
        ReflectionHelpers.setField(activity, "version", 18);
        assertTrue(client.shouldOverrideUrlLoading(webView, "kupolgame://openads"));
        assertEquals("javascript:kupolGame.continueGame()", shadowOf(webView).getLastLoadedUrl());

        // Reloading first means the next check proves the share link loads nothing new. A plain
        // http link returns false and is left to the WebView.
        webView.loadUrl("http://games.example/h5/billiards");
        assertTrue(client.shouldOverrideUrlLoading(webView, "kupolgame://share"));
        assertEquals("http://games.example/h5/billiards", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://games.example/h5/next"));
    }

    @Test
    public void backGoesBackInWebViewElseCloses() {
        BrowserActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);

        // With history, a back press only goes back one step and keeps the screen open. Without
        // history, the press finishes it.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flingRightClosesButFlingLeftDoesNot() {
        BrowserActivity activity = launch();

        fling(activity, 600, 100);
        assertFalse(activity.isFinishing());
        fling(activity, 100, 600);
        assertTrue(activity.isFinishing());
    }

    private static void fling(Activity activity, float fromX, float toX) {
        // Sends a down, three moves and an up at y 300, 10 ms apart, with x moving a quarter of
        // the way each step. For example, fling(a, 100, 600) gives x 225, 350, 475 and 600: 500 px
        // in 40 ms.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 4; i++) {
            float x = fromX + (toX - fromX) * i / 4;
            int action = i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, 300, 0));
        }
    }

    @Test
    public void installPermissionResultInstallsApkOnBothScreens() {
        BrowserActivity browser = launch();
        GamesGalleryActivity gallery = Robolectric.buildActivity(GamesGalleryActivity.class).setup().get();
        String apk = RuntimeEnvironment.getApplication().getCacheDir() + "/game.apk";

        for (Activity activity : new Activity[] {browser, gallery}) {
            // With install permission denied, installApkO is expected to open the unknown-sources
            // settings screen for a result, passing the APK path as the extra apkPath.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            FileUtil.installApkO(activity, apk);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals(apk, settings.getStringExtra("apkPath"));
            // Empties the application's queue of started intents, so the check below sees only
            // what the result handler starts.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // Permission is granted first, so the result handler finds installing allowed and
            // starts the installer with the apkPath from the returned intent.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("apkPath", apk));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Only the end of the path is checked, so the test does not depend on the URI's
            // authority or prefix.
            assertTrue(install.getData().getPath().endsWith("/game.apk"));
        }
    }
}
