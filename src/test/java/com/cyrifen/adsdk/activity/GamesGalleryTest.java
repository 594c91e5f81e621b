/*
 * Drives GamesGalleryActivity under Robolectric against a mock server that serves a game list and
 * one APK. The tests cover row rendering and picture caching, the eight-hour list cache, taps that
 * open the store or a landing page, and a resumable ranged download with pause, retry and install.
 * servesRangedApk installs a dispatcher that answers registered paths and serves /files/g1.apk
 * either whole or as a throttled 206 slice. open builds a fresh gallery over a registered list and
 * waits for loading to finish. Tests read rows through row and text, and check persisted state
 * through GamesDAOImpl and DownloaderDaoImpl.
 */
package com.cyrifen.adsdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrifen.adsdk.R;
import com.cyrifen.adsdk.database.BaseConfigDAOImpl;
import com.cyrifen.adsdk.database.DownloaderDaoImpl;
import com.cyrifen.adsdk.database.GamesDAOImpl;
import com.cyrifen.adsdk.downloader.DownloadInfo;
import com.cyrifen.adsdk.model.BaseConfig;
import com.cyrifen.adsdk.model.Game;
import com.cyrifen.adsdk.utils.StorageUtil;
import com.fenrato.AppTestSupport;
import com.fenrato.BrowserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GamesGalleryTest extends AppTestSupport {
    private static final String GAMES = "/games/getGamesByCountryGroup";
    /**
     * The file is 98304 bytes. A full ranged reply is throttled to 8192 bytes every 200 ms, which
     * is 12 chunks or about 2.4 s, long enough for the pause tests to click in the middle of a
     * download.
     */
    private final byte[] apk = new byte[96 * 1024];
    /**
     * When set, the next ranged request gets a 503. getAndSet(false) clears the flag, so only one
     * request fails.
     */
    private final AtomicBoolean failNextRange = new AtomicBoolean();
    private BrowserActivity host;
    private ActivityController<GamesGalleryActivity> screen;
    private GamesGalleryActivity gallery;

    @Before
    public void servesRangedApk() {
        // A fixed seed gives repeatable content, which is later compared byte for byte with the
        // saved file.
        new Random(7).nextBytes(apk);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // setDispatcher replaces the server's dispatcher, so each request is recorded here
                // to keep it visible to the request assertions.
                requests.add(request);
                // The query is stripped so that answers registered under a bare path still match.
                String path = request.getPath().replaceAll("\\?.*", "");
                // String.valueOf turns a missing Range header into the text "null", so the matcher
                // never gets null and only the "bytes=from-to" form counts as a range.
                Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(request.getHeader("Range")));
                if (!path.equals("/files/g1.apk")) {
                    MockResponse answer = answers.get(path);
                    return answer != null ? answer : new MockResponse().setResponseCode(404);
                } else if (!range.matches()) {
                    // A request without a range gets the whole file with its length.
                    // networkErrorRestartsDownloadOnceFromZero counts these Range-less requests.
                    return new MockResponse().setBody(new Buffer().write(apk));
                } else if (failNextRange.getAndSet(false)) {
                    return new MockResponse().setResponseCode(503);
                }
                // The range end is inclusive, hence to + 1. For example, "bytes=0-49151" returns
                // 49152 bytes with Content-Range "bytes 0-49151/98304".
                int from = Integer.parseInt(range.group(1)), to = Integer.parseInt(range.group(2));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + apk.length)
                        .setBody(new Buffer().write(Arrays.copyOfRange(apk, from, to + 1)))
                        .throttleBody(8192, 200, TimeUnit.MILLISECONDS);
            }
        });
    }

    /**
     * Builds one list entry with icon i<id>.png and APK g<id>.apk. The {base} token is expected to
     * become the server address, as the later apkUrl check against url(...) shows. fileSizeStr is
     * "<id> KB" whatever fileSize is, and the row test expects exactly that string to be
     * displayed.
     */
    private static String game(int id, String pkg, int order, int flag, String banner, int market, String target) {
        return String.format("{\"id\":%d,\"iconUrl\":\"{base}/files/i%d.png\",\"fileSize\":65536,\"fileSizeStr\":\"%d KB\","
                + "\"apkUrl\":\"{base}/files/g%d.apk\",\"shortTitle\":\"Game %d\",\"flag\":%d,\"orderIndex\":%d,"
                + "\"packageName\":\"%s\",\"targetUrl\":\"%s\",\"bannerUrl\":\"%s\",\"isGoMarket\":%d,"
                + "\"targetMarket\":\"com.android.vending\"}", id, id, id, id, id, flag, order, pkg, target, banner, market);
    }

    /**
     * The host activity is launched once per test, but each call builds a new gallery. The short
     * idle after loading ends lets the list lay out its rows.
     */
    private void open(String... games) {
        json(GAMES, "[" + String.join(",", games) + "]");
        if (host == null) {
            host = launch();
        }
        screen = Robolectric.buildActivity(GamesGalleryActivity.class).setup();
        gallery = screen.get();
        assertTrue(await(() -> gallery.findViewById(R.id.loading_progressBar).getVisibility() == View.GONE));
        idle(50);
    }

    private <T extends View> T row(int i, int id) {
        // getChildAt reads child views, so only rows that have been laid out can be reached.
        return ((ListView) gallery.findViewById(R.id.games_list_view)).getChildAt(i).findViewById(id);
    }

    private String text(int i, int id) {
        return ((TextView) row(i, id)).getText().toString();
    }

    private static File cached(String name) {
        // Downloaded APKs and cached pictures both land here under a "saved_" prefix.
        return new File(StorageUtil.getCacheDir(), "saved_" + name);
    }

    private Game stored() {
        // Game 1 is the entry every download test uses.
        return new GamesDAOImpl(gallery).queryById(1);
    }

    private int savedBytes() {
        // Sums the completed sizes of all thread records for the APK, which is how far the
        // download has got.
        return DownloaderDaoImpl.getInstance(gallery).getInfos(url("/files/g1.apk")).stream()
                .mapToInt(DownloadInfo::getCompeleteSize).sum();
    }

    /**
     * Waits until more than bytes are saved, pauses, and waits for the stored status to reach 1.
     * The extra idle gives the worker time to stop before the caller measures.
     */
    private void pauseAfter(int bytes) {
        assertTrue(await(() -> savedBytes() > bytes));
        row(0, R.id.btn_pause).performClick();
        assertTrue(await(() -> stored().getDownloadStatus() == 1));
        idle(200);
    }

    @Test
    public void showsRecommendedGamesAndCachesPictures() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String name : new String[] {"i1.png", "i3.png", "i4.png", "b4.png"}) {
            file("/files/" + name, png.toByteArray());
        }
        // Rows are expected in descending orderIndex, so the order is Game 3, Game 4, Game 1. The
        // com.fenrato entry is not listed, leaving 3. Game 4 has a banner, so its banner shows and
        // its grid item hides. Game 1 has flag 1, so its flag icon shows.
        open(game(2, "com.fenrato", 9, 0, "", 0, ""), game(3, "a.three", 3, 0, "", 0, ""),
                game(4, "a.four", 2, 0, "{base}/files/b4.png", 1, ""), game(1, "a.one", 1, 1, "", 0, ""));

        assertEquals(3, ((ListView) gallery.findViewById(R.id.games_list_view)).getAdapter().getCount());
        assertEquals("Game 3", text(0, R.id.title_textView));
        assertEquals("3 KB", text(0, R.id.file_size_text_view));
        assertEquals(View.GONE, row(0, R.id.ic_flag_imageView).getVisibility());
        assertEquals(View.VISIBLE, row(1, R.id.banner_imageView).getVisibility());
        assertEquals(View.GONE, row(1, R.id.grid_item_relativeLayout).getVisibility());
        assertEquals("Game 1", text(2, R.id.title_textView));
        assertEquals(View.VISIBLE, row(2, R.id.ic_flag_imageView).getVisibility());
        assertTrue(await(() -> ((ImageView) row(0, R.id.icon_imageView)).getDrawable() != null));

        // Pictures are not cached at once; five seconds of main-looper time must pass before the
        // icon and banner files appear.
        assertFalse(cached("i1.png").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(await(() -> cached("i1.png").exists() && cached("i3.png").exists() && cached("b4.png").exists()));

        gallery.findViewById(R.id.ic_icon_back).performClick();
        assertTrue(gallery.isFinishing());
        // After the gallery is destroyed, a size change written to the database must not reach the
        // adapter's Game. The polled item therefore keeps 0.
        screen.pause().stop().destroy();
        idle(1000);
        Thread.sleep(20);
        new GamesDAOImpl(host).updateCompleteSize(100, url("/files/g1.apk"));
        idle(1500);
        Game polled = (Game) ((ListView) gallery.findViewById(R.id.games_list_view)).getAdapter().getItem(2);
        assertEquals("a closed gallery stops polling", 0, polled.getCompleteSize());
    }

    @Test
    public void keepsGamesEightHoursThenFetchesAgain() {
        open(game(1, "a.one", 1, 0, "", 0, ""), game(3, "a.three", 3, 0, "", 0, ""));
        // With an empty list registered, the second gallery still shows both games and makes no
        // new request, so it served them from the cache.
        open();
        assertEquals(1, received(GAMES).size());
        assertEquals("Game 3", text(0, R.id.title_textView));
        assertEquals("Game 1", text(1, R.id.title_textView));

        BaseConfigDAOImpl configs = new BaseConfigDAOImpl(host);
        configs.deleteByConfigId("cache_games_key_2020");
        BaseConfig old = new BaseConfig();
        old.setConfigId("cache_games_key_2020");
        // The config time is pushed back 8 × 3,600,000 ms plus 60,000 ms, one minute past eight
        // hours, which forces a second fetch.
        old.setLastModified(System.currentTimeMillis() - 8 * 3600_000L - 60_000);
        configs.insertBaseConfig(old);
        open(game(5, "a.five", 5, 0, "", 0, ""));
        assertEquals(2, received(GAMES).size());
        assertEquals("Game 5", text(0, R.id.title_textView));
    }

    @Test
    public void tapsGoToMarketOrLandingPage() {
        // Rows follow orderIndex 4, 3, 2, 1, so row i is game i+1. Games with isGoMarket 1 open a
        // market URI aimed at the store package. The others open their targetUrl with no package.
        // A banner takes the tap when there is one; otherwise the start button does.
        open(game(1, "a.one", 4, 0, "{base}/files/b1.png", 1, ""), game(2, "a.two", 3, 0, "{base}/files/b2.png", 0, "http://land/2"),
                game(3, "a.three", 2, 0, "", 1, ""), game(4, "a.four", 1, 0, "", 0, "http://land/4"));
        int[] views = {R.id.banner_imageView, R.id.banner_imageView, R.id.btn_start, R.id.btn_start};
        String[] uris = {"market://details?id=a.one", "http://land/2", "market://details?id=a.three", "http://land/4"};
        for (int i = 0; i < 4; i++) {
            row(i, views[i]).performClick();
            Intent intent = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
            assertEquals(i % 2 == 0 ? "com.android.vending" : null, intent.getPackage());
        }
        // Start on games 3 and 4 only opened pages; no APK was requested.
        assertTrue(received("/files/g3.apk").isEmpty() && received("/files/g4.apk").isEmpty());
    }

    @Test
    public void downloadsApkCopiesItAndStartsInstall() throws Exception {
        // Installs are allowed here, so a finished download leads straight to the install intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        open(game(1, "a.one", 1, 0, "", 0, ""));
        row(0, R.id.btn_start).performClick();
        assertEquals(View.VISIBLE, row(0, R.id.btn_pause).getVisibility());

        assertTrue(await(() -> stored().getDownloadStatus() == 3 && "100%".equals(text(0, R.id.percentage_textView))));
        assertArrayEquals(apk, Files.readAllBytes(cached("g1.apk").toPath()));
        assertEquals(apk.length, stored().getTotalSize());
        assertEquals(url("/files/g1.apk"), stored().getApkUrl());
        assertEquals(View.VISIBLE, row(0, R.id.btn_install).getVisibility());
        assertEquals(View.GONE, row(0, R.id.btn_pause).getVisibility());
        // On completion the gallery itself is expected to start an ACTION_VIEW with the APK MIME
        // type on the saved file.
        Intent install = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/saved_g1.apk"));
    }

    @Test
    public void networkErrorRestartsDownloadOnceFromZero() throws Exception {
        // The first ranged request fails. The test expects the whole download to start again: two
        // Range-less probes, a complete file, and still only one thread record.
        failNextRange.set(true);
        open(game(1, "a.one", 1, 0, "", 0, ""));
        row(0, R.id.btn_start).performClick();
        assertTrue(await(() -> stored().getDownloadStatus() == 3));
        assertArrayEquals(apk, Files.readAllBytes(cached("g1.apk").toPath()));
        assertEquals(2, received("/files/g1.apk").stream().filter(r -> r.getHeader("Range") == null).count());
        assertEquals(1, DownloaderDaoImpl.getInstance(gallery).getInfos(url("/files/g1.apk")).size());
    }

    @Test
    public void apkOfUnknownSizeIsNotDownloaded() {
        // A chunked body has no Content-Length, so the size is unknown. One probe is expected and
        // no thread records are saved.
        answers.put("/files/g2.apk", new MockResponse().setChunkedBody("PK", 1));
        open(game(2, "a.two", 1, 0, "", 0, ""));
        row(0, R.id.btn_start).performClick();
        idle(1000);
        assertEquals(1, received("/files/g2.apk").size());
        assertTrue(DownloaderDaoImpl.getInstance(gallery).getInfos(url("/files/g2.apk")).isEmpty());
    }

    @Test
    public void pauseStopsAndContinueResumesFromSavedBytes() {
        open(game(1, "a.one", 1, 0, "", 0, ""));
        row(0, R.id.btn_start).performClick();
        pauseAfter(0);
        int saved = savedBytes();
        assertTrue(saved < apk.length);
        idle(500);
        assertEquals(saved, savedBytes());
        // The percentage is expected to come from the stored complete size. For example, 16384 of
        // 98304 bytes is 16.67%, which rounds to "17%".
        String percent = Math.round(stored().getCompleteSize() / (float) apk.length * 100) + "%";
        assertTrue(await(() -> percent.equals(text(0, R.id.percentage_textView)) && "Continue".equals(text(0, R.id.btn_start))
                && row(0, R.id.btn_start).getVisibility() == View.VISIBLE && row(0, R.id.btn_pause).getVisibility() == View.GONE));

        row(0, R.id.btn_start).performClick();
        pauseAfter(saved);
        List<RecordedRequest> gets = received("/files/g1.apk");
        // Continue is expected to request the rest in one range, for example "bytes=16384-98303"
        // when 16384 bytes were saved.
        assertEquals("bytes=" + saved + "-" + (apk.length - 1), gets.get(gets.size() - 1).getHeader("Range"));
        // The cached file stays absent while the download is incomplete.
        assertFalse(cached("g1.apk").exists());
        assertEquals(1, stored().getDownloadStatus());
    }

    @Test
    public void cachedApkRowShowsInstallWhichAsksForInstallPermissionFirst() throws Exception {
        // The host is launched before open so that its package manager can deny installs. open
        // then reuses this host. Writing the cached APK first makes the row show install instead
        // of start.
        host = launch();
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(false);
        Files.write(cached("g1.apk").toPath(), apk);
        open(game(1, "a.one", 1, 0, "", 0, ""));
        assertEquals(View.GONE, row(0, R.id.btn_start).getVisibility());
        row(0, R.id.btn_install).performClick();
        // The permission screen is expected to be started by the host for request code 2020,
        // carrying the APK path so the install can follow. Once installs are allowed, the same tap
        // installs directly.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals(2020, asked.requestCode);
        assertEquals(cached("g1.apk").getPath(), asked.intent.getStringExtra("apkPath"));

        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        row(0, R.id.btn_install).performClick();
        assertEquals("application/vnd.android.package-archive", shadowOf(host).getNextStartedActivity().getType());
    }
}
