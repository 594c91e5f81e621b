/*
 * Persists download progress per URL in t_download_progress, where url is the primary key.
 * insertOrUpdate chooses between insert and update by first looking the URL up. queryByTime lists
 * entries changed after a given moment, filtering on the last_modified value that both writes
 * stamp with the current time. Each method opens and closes its own connection, so insertOrUpdate
 * uses two: one for the lookup and one for the write.
 */
package com.cyrifen.adsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.adsdk.model.DownloadProgress;

import java.util.ArrayList;
import java.util.List;

public class DownloadProgressDAOImpl {
	private DbHandler dbHandler;
	
	public DownloadProgressDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}
	
	/**
	 * Returns the same object it was given, not a freshly read row, so that object's lastModified
	 * does not reflect the stored timestamp.
	 */
	public DownloadProgress insertOrUpdate(DownloadProgress downloadProgress) {

		DownloadProgress dp = queryByUrl(downloadProgress.getUrl());
		if (dp == null) {
			insertDownloadProgress(downloadProgress);
		} else {
			updateDownloadProgress(downloadProgress);
		}
		
		return downloadProgress;
	}
	
	
	public DownloadProgress insertDownloadProgress(DownloadProgress downloadProgress) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("url", downloadProgress.getUrl());
		cv.put("output_name", downloadProgress.getOutputName());
		cv.put("total_size", downloadProgress.getTotalSize());
		cv.put("complete_size", downloadProgress.getCompleteSize());
		// The caller's lastModified is ignored; the stored value is the current clock.
		cv.put("last_modified", System.currentTimeMillis());
		db.insert(DbHandler.TABLE_DOWNLOAD_PROGRESS, null, cv);

		db.close();
		
		return downloadProgress;
	}
	
	public DownloadProgress queryByUrl(String url) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		DownloadProgress downloadProgress = null;
		String[] columns = {"url", "output_name", "total_size", "complete_size", "last_modified"};
		String selection = "url=?";
		String[] selectionArgs = { url };
		Cursor c = db.query(DbHandler.TABLE_DOWNLOAD_PROGRESS, columns, selection,
				selectionArgs, null, null, null, null);
		
		// Only the first match is read. url is the primary key, so there is at most one match, and
		// null means the URL has no entry.
		if (c.moveToNext()) {
			downloadProgress = new DownloadProgress();
			downloadProgress.setUrl(c.getString(c.getColumnIndex("url")));
			downloadProgress.setOutputName(c.getString(c.getColumnIndex("output_name")));
			downloadProgress.setTotalSize(c.getInt(c.getColumnIndex("total_size")));
			downloadProgress.setCompleteSize(c.getInt(c.getColumnIndex("complete_size")));
			downloadProgress.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
		}
		
		c.close();
		db.close();
		
		return downloadProgress;
	}
	
	public int updateDownloadProgress(DownloadProgress downloadProgress) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("url", downloadProgress.getUrl());
		cv.put("output_name", downloadProgress.getOutputName());
		cv.put("total_size", downloadProgress.getTotalSize());
		cv.put("complete_size", downloadProgress.getCompleteSize());
		cv.put("last_modified", System.currentTimeMillis());
		
		// Returns the number of changed rows, which is 0 when the URL is absent; insertOrUpdate
		// ignores this count.
		int rows = db.update(DbHandler.TABLE_DOWNLOAD_PROGRESS, cv, "url = ?", new String[] { downloadProgress.getUrl() });
		db.close();
		
		return rows;
	}
	
	public List<DownloadProgress> queryByTime(long lastModified) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		List<DownloadProgress> downloadProgressList = new ArrayList<DownloadProgress>();
		DownloadProgress downloadProgress = new DownloadProgress();
		
		String[] columns = {"url", "output_name", "total_size", "complete_size", "last_modified" };
		// The comparison is strictly greater: with lastModified 1000, a row stamped 1000 is left
		// out and one stamped 1001 is included. The bound value is text, but the column's INTEGER
		// affinity makes SQLite compare it numerically.
		String selection = " last_modified > ? ";
		String[] selectionArgs = { lastModified + ""};
		Cursor c = db.query(DbHandler.TABLE_DOWNLOAD_PROGRESS, columns, selection,
				selectionArgs, null, null, null, null);
		
		// A new object per row keeps the list entries distinct. An empty list, not null, is
		// returned when nothing matches.
		while(c.moveToNext()) {
			downloadProgress = new DownloadProgress();
			downloadProgress.setUrl(c.getString(c.getColumnIndex("url")));
			downloadProgress.setOutputName(c.getString(c.getColumnIndex("output_name")));
			downloadProgress.setTotalSize(c.getInt(c.getColumnIndex("total_size")));
			downloadProgress.setCompleteSize(c.getInt(c.getColumnIndex("complete_size")));
			downloadProgress.setLastModified(c.getLong(c.getColumnIndex("last_modified")));
			downloadProgressList.add(downloadProgress);
		}
		c.close();
		db.close();
		
		return downloadProgressList;
	}
}
