/*
 * Exercises the two download DAOs directly on the Robolectric application. DownloaderDaoImpl keeps
 * per-thread byte ranges and completed sizes keyed by URL. DownloadProgressDAOImpl keeps one
 * progress row per URL together with a modification time. Both tests set AdSdk's context before
 * opening a DAO.
 */
package com.cyrifen.adsdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.downloader.DownloadInfo;
import com.cyrifen.adsdk.model.DownloadProgress;
import com.fenrato.AppTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadRecordsTest extends AppTestSupport {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Formats records as "thread:start-end=complete" and sorts them, so the assertions do not
     * depend on the order the database returns rows in.
     */
    private List<String> infos(DownloaderDaoImpl dao, String url) {
        return dao.getInfos(url).stream().map(i -> i.getThreadId() + ":" + i.getStartPos() + "-" + i.getEndPos()
                + "=" + i.getCompeleteSize()).sorted().collect(Collectors.toList());
    }

    private static DownloadProgress progress(String url, int complete) {
        DownloadProgress progress = new DownloadProgress();
        progress.setUrl(url);
        progress.setOutputName("out.apk");
        progress.setTotalSize(100);
        progress.setCompleteSize(complete);
        return progress;
    }

    @Test
    public void downloaderInfosTellFirstDownloadAndKeepThreadProgress() {
        AdSdk.getInstance().mContext = app;
        DownloaderDaoImpl dao = DownloaderDaoImpl.getInstance(app);
        String url = "http://h/a.apk", other = "http://h/b.apk";
        // A URL counts as a first download only while it has no thread records.
        assertTrue(dao.isFirstDownload(url));
        dao.saveInfos(Arrays.asList(new DownloadInfo(0, 0, 99, 0, url), new DownloadInfo(1, 100, 199, 0, url),
                new DownloadInfo(0, 0, 9, 0, other)));
        assertFalse(dao.isFirstDownload(url));

        // Only thread 0 of this URL changes to 40; the other thread and the other URL are left
        // alone.
        dao.updateInfos(0, 40, url);
        assertEquals(Arrays.asList("0:0-99=40", "1:100-199=0"), infos(dao, url));
        assertEquals(Arrays.asList("0:0-9=0"), infos(dao, other));

        // Deleting one URL removes only that URL's records.
        dao.delete(url);
        assertTrue(dao.isFirstDownload(url));
        assertFalse(dao.isFirstDownload(other));
    }

    @Test
    public void progressKeepsOneRowPerUrlAndQueriesStrictlyAfterTime() throws Exception {
        AdSdk.getInstance().mContext = app;
        DownloadProgressDAOImpl dao = new DownloadProgressDAOImpl(app);
        assertNull(dao.queryByUrl("u1"));
        dao.insertOrUpdate(progress("u1", 10));
        long first = dao.queryByUrl("u1").getLastModified();
        // The pause makes the second write carry a strictly later modification time.
        Thread.sleep(5);
        dao.insertOrUpdate(progress("u1", 60));

        DownloadProgress row = dao.queryByUrl("u1");
        // The second insert updates the same row instead of adding one.
        assertEquals(60, row.getCompleteSize());
        assertTrue(row.getLastModified() > first);
        assertEquals(1, dao.queryByTime(0).size());
        // queryByTime returns rows modified strictly after the given time: one millisecond earlier
        // finds the row, and the exact time finds nothing.
        assertEquals("u1", dao.queryByTime(row.getLastModified() - 1).get(0).getUrl());
        assertTrue(dao.queryByTime(row.getLastModified()).isEmpty());
    }
}
