package com.cyrifen.adsdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.adsdk.downloader.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for t_download_info, one row per download thread of a url. Several download
 * threads call it at once, so every method is synchronized on the one shared instance.
 */
public class DownloaderDaoImpl {
	private static DownloaderDaoImpl dao;

	public static synchronized DownloaderDaoImpl getInstance(Context context) {
		if (dao == null) {
			dao = new DownloaderDaoImpl(context);
		}
		return dao;
	}

	private DbHandler dbHandler;

	private DownloaderDaoImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * True when url has no saved rows yet, that is when its download is a first one.
	 */
	public synchronized boolean isFirstDownload(String url) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from " + DbHandler.TABLE_DOWNLOAD_INFO + " where url=?",
				new String[] { url });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		db.close();
		return count == 0;
	}

	public synchronized void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		for (DownloadInfo info : infos) {
			db.execSQL("insert into " + DbHandler.TABLE_DOWNLOAD_INFO
					+ " (thread_id, start_pos, end_pos, compelete_size, url) values (?,?,?,?,?)",
					new Object[] { info.getThreadId(), info.getStartPos(), info.getEndPos(),
							info.getCompeleteSize(), info.getUrl() });
		}
		db.close();
	}

	public synchronized List<DownloadInfo> getInfos(String url) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = db.rawQuery("select thread_id, start_pos, end_pos, compelete_size, url from "
				+ DbHandler.TABLE_DOWNLOAD_INFO + " where url=?", new String[] { url });
		while (c.moveToNext()) {
			list.add(new DownloadInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4)));
		}
		c.close();
		db.close();
		return list;
	}

	public synchronized void updateInfos(int threadId, int compeleteSize, String url) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.execSQL("update " + DbHandler.TABLE_DOWNLOAD_INFO
				+ " set compelete_size=? where thread_id=? and url=?",
				new Object[] { compeleteSize, threadId, url });
		db.close();
	}

	public synchronized void delete(String url) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_DOWNLOAD_INFO, "url=?", new String[] { url });
		db.close();
	}
}
