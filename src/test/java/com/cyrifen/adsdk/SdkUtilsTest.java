/*
 * Checks that the SDK helpers post access and download logs as JSON, alternate their
 * self-promotion answers, and fetch JSON arrays and objects, all against the mock web server that
 * AppTestSupport provides. host() fills the AdSdk singleton before each test, and the posted
 * bodies are expected to echo those values. The helpers posted and all read the recorded request
 * bodies, so an assertion can pick out one log by a single field or wait until several logs have
 * arrived.
 */
package com.cyrifen.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrifen.adsdk.model.DownloadProgress;
import com.cyrifen.adsdk.utils.AdsUtils;
import com.cyrifen.adsdk.utils.ApiUtils;
import com.cyrifen.adsdk.utils.HttpUtils;
import com.fenrato.AppTestSupport;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest extends AppTestSupport {

    /**
     * Recorded requests are filtered by these two endpoint paths when the assertions look for
     * logs.
     */
    private static final String ACCESS = "/beer/sendAccessLog";
    private static final String DOWNLOAD = "/beer/sendDownloadLog";

    /**
     * This runs before every test because the log senders read these singleton fields. The first
     * access log is expected to carry appName as remark and "itch" as channel.
     */
    @Before
    public void host() {
        AdSdk sdk = AdSdk.getInstance();
        sdk.mContext = RuntimeEnvironment.getApplication();
        sdk.appName = "Fenrato Billiards";
        sdk.channel = "itch";
    }

    /**
     * Scans the requests recorded for path and parses each body. It returns the first body whose
     * key equals value and checks along the way that the request was a POST. If none matches it
     * throws an AssertionError that names the key and value.
     */
    private JSONObject posted(String path, String key, String value) throws Exception {
        for (RecordedRequest r : received(path)) {
            // The body is cloned before reading so that the recorded buffer is not consumed, which
            // lets posted and all read the same requests again on later calls.
            JSONObject body = new JSONObject(r.getBody().clone().readUtf8());
            if (value.equals(body.optString(key))) {
                assertEquals("POST", r.getMethod());
                return body;
            }
        }
        throw new AssertionError(key + "=" + value + " not posted to " + path);
    }

    /**
     * Joins every body sent to path into one string. It is only used for substring checks while
     * waiting for the logs to arrive.
     */
    private String all(String path) {
        StringBuilder out = new StringBuilder();
        for (RecordedRequest r : received(path)) {
            out.append(r.getBody().clone().readUtf8());
        }
        return out.toString();
    }

    private static String fields(JSONObject o, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            out.append(o.optString(key)).append('|');
        }
        return out.toString();
    }

    @Test
    public void accessAndDownloadLogsPostTheirJson() throws Exception {
        ApiUtils.sendAccessLog("110_1_0_0_0");
        ApiUtils.sendAccessLog("110_3_0_0_0", "http://games.example/landing");
        ApiUtils.sendDownloadLog("http://files.example/a.apk");
        DownloadProgress progress = new DownloadProgress();
        progress.setUrl("http://files.example/b.apk");
        ApiUtils.sendDownloadLog(progress, 42, 2048L, RuntimeEnvironment.getApplication());
        // The test waits until all four sends have reached the server before it picks out single
        // bodies. The quote before the first key ties that match to the start of a JSON string.
        assertTrue(await(() -> all(ACCESS).contains("110_3_0_0_0") && all(ACCESS).contains("\"110_1_0_0_0")
                && all(DOWNLOAD).contains("a.apk") && all(DOWNLOAD).contains("b.apk")));
        assertEquals("Fenrato Billiards|com.fenrato|itch|1.3.1|",
                fields(posted(ACCESS, "actionKey", "110_1_0_0_0"), "remark", "app", "channel", "appVersion"));
        // Only the two-argument overload is expected to post its URL, as targetUrl.
        assertEquals("http://games.example/landing|com.fenrato|",
                fields(posted(ACCESS, "actionKey", "110_3_0_0_0"), "targetUrl", "app"));
        assertEquals("Fenrato Billiards|com.fenrato|",
                fields(posted(DOWNLOAD, "downloadUrl", "http://files.example/a.apk"), "remark", "app"));
        // The progress overload is expected to send the progress URL as fromUrl, 42 as
        // progressStatus and 2048 as fileSize.
        assertEquals("http://files.example/b.apk|42|2048|com.fenrato|", fields(posted(DOWNLOAD,
                "downloadUrl", "http://files.example/b.apk"), "fromUrl", "progressStatus", "fileSize", "app"));
    }

    @Test
    public void selfTurnsAnswerTrueFirstThenAlternateEachOnItsOwnCounter() {
        // The calls are interleaved and each method is expected to answer true, false, true,
        // false. That pattern only holds if each method keeps its own counter; a shared counter
        // would make the second call of each round disagree.
        for (int i = 0; i < 4; i++) {
            assertEquals("banner " + i, i % 2 == 0, AdsUtils.isShowSelfIndexBanner());
            assertEquals("app list " + i, i % 2 == 0, AdsUtils.isShowSelfAppList());
        }
    }

    @Test
    public void jsonFetchesGoToApiServerAndAnswerNullOnErrorOrEmptyBody() throws Exception {
        json("/beer/list", "[{\"id\":7}]");
        json("/beer/one", "{\"id\":8}");
        json("/beer/empty", "");
        // This body is valid JSON, so a null result here proves that the 500 status decides the
        // outcome and the body does not.
        answers.put("/beer/fail", new MockResponse().setResponseCode(500).setBody("[{}]"));
        // Requests to this host are expected to reach the mock server with their path and query
        // kept, as the getPath assertion shows.
        String host = "https://api.adserver.example";
        assertEquals(7, HttpUtils.getJSONArrayFromURL(host + "/beer/list?packageName=com.fenrato&page=2")
                .getJSONObject(0).getInt("id"));
        assertEquals("/beer/list?packageName=com.fenrato&page=2", received("/beer/list").get(0).getPath());
        assertEquals(8, HttpUtils.getJSONObjectFromURL(host + "/beer/one").getInt("id"));
        // Both a failed status and an empty body must give null, for arrays and for objects alike.
        assertNull(HttpUtils.getJSONArrayFromURL(host + "/beer/fail"));
        assertNull(HttpUtils.getJSONArrayFromURL(host + "/beer/empty"));
        assertNull(HttpUtils.getJSONObjectFromURL(host + "/beer/fail"));
        assertNull(HttpUtils.getJSONObjectFromURL(host + "/beer/empty"));
    }
}
