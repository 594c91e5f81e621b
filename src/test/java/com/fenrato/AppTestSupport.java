/*
 * Base for the Robolectric tests. Before each test it clears two static DAO fields and the SDK's
 * downloader list, starts a fresh MockWebServer and points the api.server system property at it.
 * After each test it destroys the screens it launched and shuts the server down. Subclasses
 * register answers with json or file, launch the host screen, and read traffic back with received,
 * using await or idle so that background threads and the main looper can advance.
 */
package com.fenrato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrifen.adsdk.AdSdk;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the ad, games and log servers with MockWebServer on loopback, api.server pointed at it.
 * Paths not set answer 404; every request is recorded.
 */
public abstract class AppTestSupport {

    protected MockWebServer server;
    /**
     * Keys are paths without a query string. The map is concurrent because the dispatcher reads it
     * on MockWebServer's threads while the test thread writes to it.
     */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> launched = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        for (String holder : new String[] {"com.cyrifen.adsdk.database.GamesDAOImpl",
                "com.cyrifen.adsdk.database.DownloaderDaoImpl"}) {
            // Sets the static dao field of each class to null by reflection, so a test never
            // starts with the instance an earlier test left there. Renaming either class or field
            // makes setup throw.
            Field field = Class.forName(holder).getDeclaredField("dao");
            field.setAccessible(true);
            field.set(null, null);
        }
        AdSdk.getInstance().downloaders.clear();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Drops the query, so a request to /api/sendAccessLog?x=1 gets the answer stored
                // under /api/sendAccessLog.
                MockResponse answer = answers.get(request.getPath().replaceAll("\\?.*", ""));
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // This must come after start(), because getPort() needs a running server. The value has no
        // trailing slash.
        System.setProperty("api.server", url(""));
        // The log endpoints answer {} by default, so log posts made during any test get 200, not
        // 404.
        json("/api/sendAccessLog", "{}");
        json("/api/sendDownloadLog", "{}");
        json("/beer/sendAccessLog", "{}");
        json("/beer/sendDownloadLog", "{}");
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        System.clearProperty("api.server");
        server.shutdown();
    }

    /** Launches the app's screen as the launcher does; it is destroyed after the test. */
    protected BrowserActivity launch() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class);
        launched.add(controller);
        return controller.setup().get();
    }

    /** The mock server's URL of path. */
    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    protected void json(String path, String body) {
        // Replaces {base} with the server URL, so canned JSON can point at files served by this
        // same server, for example {base}/files/pic3.png.
        answers.put(path, new MockResponse().setBody(body.replace("{base}", url(""))));
    }

    protected void file(String path, byte[] bytes) {
        answers.put(path, new MockResponse().setBody(new Buffer().write(bytes)));
    }

    /** A banner (type 1) or popup (type 2) promotion as the ad server sends it. */
    protected static String promotion(int id, int type, String pkg, String target, int goMarket, String remark) {
        // {base} is left in place for json() to fill in. The id is used three times, so
        // promotion(3, ...) names /files/pic3.png and /files/app3.apk.
        return String.format("{\"id\":%d,\"picUrl\":\"{base}/files/pic%d.png\",\"apkUrl\":\"{base}/files/app%d.apk\","
                        + "\"promoteType\":%d,\"packageName\":\"%s\",\"targetUrl\":\"%s\",\"remark\":\"%s\","
                        + "\"refreshFrequency\":30,\"isGoMarket\":%d,\"targetMarket\":\"com.android.vending\"}",
                id, id, id, type, pkg, target, remark, goMarket);
    }

    /** Requests received on path, in order. */
    protected List<RecordedRequest> received(String path) {
        List<RecordedRequest> list = new CopyOnWriteArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getPath().replaceAll("\\?.*", "").equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /** Runs the main looper, letting background threads work, until condition holds (10 s at most). */
    protected static boolean await(BooleanSupplier condition) {
        // 200 rounds of 50 ms give the 10 s limit. The condition is checked once more after the
        // loop, so success in the last round still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    protected static void idle(long millis) {
        try {
            // The real sleep gives background threads time. The looper is then advanced by the
            // same simulated time, so main-thread work they posted, including delayed work, runs.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
