package com.cyrifen.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrifen.adsdk.database.BaseConfigDAOImpl;
import com.cyrifen.adsdk.database.PromotionDAOImpl;
import com.cyrifen.adsdk.model.BaseConfig;
import com.cyrifen.adsdk.model.Promotion;
import com.cyrifen.adsdk.service.BannerService;
import com.cyrifen.adsdk.service.GamesService;
import com.cyrifen.adsdk.service.PopupService;
import com.cyrifen.adsdk.service.PromotionService;
import com.cyrifen.adsdk.utils.AppEntranceUtil;
import com.cyrifen.adsdk.utils.StorageUtil;
import com.cyrifen.adsdk.view.AppEntranceView;
import com.fenrato.AppTestSupport;
import com.fenrato.BrowserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdSdkPromotionTest extends AppTestSupport {

    private static final String LANDING = "http://games.example/landing";
    private BrowserActivity activity;

    private BrowserActivity launchWith(String... promotions) {
        json("/beer/getPromotionByGroup", "[" + String.join(",", promotions) + "]");
        return activity = super.launch();
    }

    private ImageView banner() {
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.ads_view_banner_layout)).getChildAt(0);
    }

    private void files(int id) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        file("/files/pic" + id + ".png", png.toByteArray());
        file("/files/app" + id + ".apk", new byte[] {'P', 'K', 3, 4});
    }

    private Promotion promo(int id, String target) {
        Promotion p = new Promotion();
        p.setId(id);
        p.setPicUrl(url("/files/pic" + id + ".png"));
        p.setApkUrl(url("/files/app" + id + ".apk"));
        p.setPackageName("com.other.game" + id);
        p.setTargetUrl(target);
        p.setRefreshFrequency(30);
        return p;
    }

    private boolean logged(String key) {
        return logs(key) > 0;
    }

    private long logs(String key) {
        return received("/beer/sendAccessLog").stream()
                .filter(r -> r.getBody().clone().readUtf8().contains("\"actionKey\":\"" + key + "\"")).count();
    }

    private static boolean cached(String name) {
        return new File(StorageUtil.getCacheDir(), "saved_" + name).exists();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertMarket(String pkg) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + pkg, intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void startKeepsHostAddsEntranceAndCachesOwnGameUrlOffMainThread() {
        answers.put("/games/getGameByPackageName", new MockResponse()
                .setBody("{\"targetUrl\":\"http://games.example/h5/pool\"}").setBodyDelay(2, TimeUnit.SECONDS));
        BrowserActivity first = launchWith();
        AdSdk sdk = AdSdk.getInstance();
        assertEquals("", GamesService.getCacheTargetUrl(first));
        assertSame(first.getApplicationContext(), sdk.mContext);
        assertSame(first, sdk.activity);
        assertEquals("itch|Fenrato Billiards|com.fenrato.provider", sdk.channel + "|" + sdk.appName + "|" + sdk.providerKey);
        assertSame(first.findViewById(R.id.ads_view_banner_layout), sdk.bannerRelativeLayout);
        assertNotNull(sdk.handler);
        ViewGroup content = first.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AppEntranceView);
        assertTrue(await(() -> received("/beer/getPromotionByGroup").size() == 1));
        assertEquals("/beer/getPromotionByGroup?packageName=com.fenrato", received("/beer/getPromotionByGroup").get(0).getPath());
        assertTrue(await(() -> "http://games.example/h5/pool".equals(GamesService.getCacheTargetUrl(first))));
        WebView webView = launchWith().findViewById(R.id.webView);
        assertEquals("http://games.example/h5/pool", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void promotionsRefetchedOnlyWhenTableEmptyOrOlderThanEightHours() {
        launchWith(promotion(1, 1, "com.fenrato", "", 0, ""));
        PromotionDAOImpl dao = new PromotionDAOImpl(activity);
        assertTrue(await(() -> !PromotionService.isCacheExpires()));
        assertEquals("com.fenrato", dao.queryByPromoteType(1).get(0).getPackageName());
        stamp(7);
        PromotionService.getPromotion();
        idle(500);
        assertEquals(1, received("/beer/getPromotionByGroup").size());
        stamp(9);
        json("/beer/getPromotionByGroup", "[{\"id\":");
        PromotionService.getPromotion();
        assertTrue(await(() -> received("/beer/getPromotionByGroup").size() == 2));
        idle(300);
        assertEquals(1, dao.queryAll().size());
        assertTrue(PromotionService.isCacheExpires());
        json("/beer/getPromotionByGroup", "[" + promotion(1, 1, "com.fenrato", "", 0, "") + "]");
        PromotionService.getPromotion();
        assertTrue(await(() -> received("/beer/getPromotionByGroup").size() == 3 && !PromotionService.isCacheExpires()));
        dao.deleteAll();
        PromotionService.getPromotion();
        assertTrue(await(() -> received("/beer/getPromotionByGroup").size() == 4 && dao.queryAll().size() == 1));
    }

    private void stamp(int hoursAgo) {
        BaseConfigDAOImpl dao = new BaseConfigDAOImpl(activity);
        dao.deleteByConfigId("cache_promotion_key_2020");
        BaseConfig config = new BaseConfig();
        config.setConfigId("cache_promotion_key_2020");
        config.setLastModified(System.currentTimeMillis() - hoursAgo * 3600_000L);
        dao.insertBaseConfig(config);
    }

    @Test
    public void bannerOfOtherPackageDownloadedShownLoggedAndClickGoesToMarket() {
        files(1);
        launchWith(promotion(1, 1, "com.other.racing", "", 1, ""));
        ImageView banner = banner();
        assertTrue(await(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null));
        assertTrue(cached("pic1.png") && cached("app1.apk"));
        assertTrue(await(() -> logged("110_1_0_0_0")));
        banner.performClick();
        assertMarket("com.other.racing");
        assertTrue(await(() -> logged("110_3_0_0_0")));

        PromotionService.getPromotion();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(await(() -> logs("110_1_0_0_0") >= 3));
        idle(1500);
        assertEquals("one refresh after another start", 3, logs("110_1_0_0_0"));
    }

    @Test
    public void popupOfOtherPackageShowsPictureAndRemarkButtonGoesToMarketCloseIconCloses() {
        files(2);
        launchWith(promotion(2, 2, "com.other.chess", "", 1, "Install now"));
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && cached("pic2.png") && cached("app2.apk"));
        assertNotNull(((ImageView) dialog.findViewById(R.id.picUrl_imageView)).getDrawable());
        Button button = dialog.findViewById(R.id.install_button);
        assertEquals("Install now", button.getText().toString());
        button.performClick();
        assertMarket("com.other.chess");
        dialog.findViewById(R.id.cancel_imageView).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerAndPopupClicksOpenLandingPageOrInstallCachedApk() {
        launchWith();
        for (boolean popup : new boolean[] {false, true}) {
            click(promo(3, LANDING), popup);
            Intent page = started();
            assertEquals(Intent.ACTION_VIEW + " " + LANDING, page.getAction() + " " + page.getDataString());
            Promotion app = promo(4, "");
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            click(app, popup);
            assertEquals(2020, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            Intent settings = started();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals(app.getCachedApkFilePath(), settings.getStringExtra("apkPath"));
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            click(app, popup);
            Intent install = started();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        }
    }

    private void click(Promotion p, boolean popup) {
        if (popup) {
            AppEntranceUtil.popup(p);
            Button button = ShadowDialog.getLatestDialog().findViewById(R.id.install_button);
            assertEquals("Play", button.getText().toString());
            button.performClick();
        } else {
            BannerService.showBannerAds((RelativeLayout) activity.findViewById(R.id.ads_view_banner_layout), p);
            banner().performClick();
        }
    }

    @Test
    public void ownPackagePromotionsAreNeitherDownloadedNorShown() {
        files(5);
        files(6);
        launchWith(promotion(5, 1, "com.fenrato", "", 0, ""), promotion(6, 2, "com.fenrato", "", 0, ""));
        assertTrue(await(() -> !PromotionService.isCacheExpires()));
        idle(1000);
        for (RecordedRequest r : requests) {
            assertFalse(r.getPath(), r.getPath().startsWith("/files/"));
        }
        assertEquals(View.GONE, banner().getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerPictureDownloadGivesUpAfterThreeRetries() {
        launchWith(promotion(7, 1, "com.other.farm", LANDING, 0, ""));
        assertTrue(await(() -> received("/files/pic7.png").size() == 4 && logged("112_3_0_0_0")));
        idle(300);
        assertEquals(4, received("/files/pic7.png").size());
        assertTrue(received("/files/app7.apk").isEmpty());
        assertEquals(View.GONE, banner().getVisibility());
    }

    @Test
    public void laterBannerAndPopupWaitForTheirOwnApk() {
        launchWith();
        files(8);
        files(9);
        answers.remove("/files/app9.apk");
        BannerService.startBannerThread(promo(8, LANDING));
        assertTrue(await(() -> banner().getVisibility() == View.VISIBLE));
        banner().setVisibility(View.GONE);
        BannerService.startBannerThread(promo(9, ""));
        assertTrue(await(() -> received("/files/app9.apk").size() == 4 && cached("pic9.png")));
        idle(300);
        assertEquals(View.GONE, banner().getVisibility());
        PopupService.startPopupThread(promo(8, LANDING));
        assertTrue(await(() -> ShadowDialog.getShownDialogs().size() == 1));
        PopupService.startPopupThread(promo(9, ""));
        assertTrue(await(() -> received("/files/app9.apk").size() == 8));
        idle(300);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
