/*
 * Tests that each overload of ApiUtils' access and download log helpers posts JSON to the mock app
 * server in the background. It checks the fields each call fills, the POST method and the JSON
 * content type, and that a later post reuses a connection.
 */
package com.fenrato.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrifen.adsdk.model.DownloadProgress;
import com.fenrato.AppTestSupport;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest extends AppTestSupport {

    @Test
    public void logsArePostedAsJsonToTheAppServer() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadProgress progress = new DownloadProgress();
        progress.setUrl("http://games.example/puzzle.apk");

        ApiUtils.sendAccessLog("2_0_0_0_0", context);
        ApiUtils.sendAccessLog("3_0_0_0_0", "level 4", context);
        ApiUtils.sendDownloadLog("http://games.example/racing.apk", context);
        ApiUtils.sendDownloadLog(progress, 45, 1048576L, context);

        // Waits for a marker from each of the four calls, since they are sent in the background
        // and may arrive in any order.
        assertTrue(await(() -> bodies(received("/api/sendAccessLog")).contains("level 4")
                && bodies(received("/api/sendAccessLog")).contains("2_0_0_0_0")
                && bodies(received("/api/sendDownloadLog")).contains("racing") && bodies(received("/api/sendDownloadLog")).contains("45")));
        String access = bodies(received("/api/sendAccessLog"));
        assertTrue(access, access.contains("\"actionKey\":\"2_0_0_0_0\"") && access.contains("\"channel\":\"itch\""));
        assertTrue(access, access.contains("\"actionKey\":\"3_0_0_0_0\"") && access.contains("\"remark\":\"level 4\""));
        String downloads = bodies(received("/api/sendDownloadLog"));
        assertTrue(downloads, downloads.contains("\"downloadUrl\":\"http://games.example/racing.apk\""));
        assertTrue(downloads, downloads.contains("\"fromUrl\":\"http://games.example/puzzle.apk\"")
                && downloads.contains("\"progressStatus\":\"45\"") && downloads.contains("\"fileSize\":\"1048576\""));
        for (RecordedRequest request : received("/api/sendDownloadLog")) {
            assertEquals("POST", request.getMethod());
            assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        }

        // Idling first lets the earlier exchanges finish. The third download post must then have a
        // sequence number above 0, meaning it came over a connection that was already used; that
        // can only happen if the earlier responses were closed.
        idle(300);
        ApiUtils.sendDownloadLog(progress, 46, 1048576L, context);
        assertTrue(await(() -> received("/api/sendDownloadLog").size() == 3));
        assertTrue("a closed response frees its connection", received("/api/sendDownloadLog").get(2).getSequenceNumber() > 0);
    }

    private static String bodies(List<RecordedRequest> list) {
        StringBuilder all = new StringBuilder();
        for (RecordedRequest request : list) {
            // clone() reads a copy, so the recorded body stays intact for the repeated bodies()
            // calls inside await.
            all.append(request.getBody().clone().readUtf8()).append('\n');
        }
        return all.toString();
    }
}
