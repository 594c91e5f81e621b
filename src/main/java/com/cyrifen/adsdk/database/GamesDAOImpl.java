/*
 * Stores game entries in the "t_games" SQLite table and reads them back as Game objects, using a
 * DbHandler for database access. Games are written by insertGame or insertGameList, which tags
 * each with a page number, and are read by _id, by page, or by modification time. The download
 * progress columns (total_size, complete_size, download_status) are not written on insert. They
 * are filled later by the update methods, which match rows by apk_url and stamp last_modified so
 * that queryByTime can find recently touched games. Every method opens its own database handle and
 * closes it before returning.
 */
package com.cyrifen.adsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.adsdk.model.Game;
import com.cyrifen.adsdk.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class GamesDAOImpl {
	/**
	 * Lazily created shared instance returned by getInstance; the constructor is public too, so
	 * callers may also create their own separate instances.
	 */
	private static GamesDAOImpl dao;

	/**
	 * Creates the shared instance on the first call, using that call's context, and returns the
	 * same object on every later call.
	 */
	public static GamesDAOImpl getInstance(Context context) {
		if (dao == null) {
			dao = new GamesDAOImpl(context);
		}
		return dao;
	}

	/**
	 * Source of the readable and writable database handles; each method obtains a handle from it
	 * and closes that handle itself.
	 */
	private DbHandler dbHandler;

	public GamesDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * Copies the game's catalogue fields and its page into one new row and returns the same Game
	 * object that was passed in.
	 */
	public Game insertGame(Game game) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", game.getId());
		values.put("package_name", game.getPackageName());
		values.put("title", game.getTitle());
		values.put("icon_url", game.getIconUrl());
		values.put("apk_url", game.getApkUrl());
		values.put("file_size", game.getFileSize());
		values.put("file_size_str", game.getFileSizeStr());
		values.put("short_title", game.getShortTitle());
		values.put("flag", game.getFlag());
		values.put("category_id", game.getCategoryId());
		values.put("order_index", game.getOrderIndex());
		values.put("description", game.getDescription());
		
		values.put("target_url", game.getTargetUrl());
		values.put("banner_url", game.getBannerUrl());
		values.put("is_go_market", game.getIsGoMarket());
		values.put("target_market", game.getTargetMarket());
		values.put("_page", game.getPage());
		
		// SQLiteDatabase.insert reports failure as -1 instead of throwing; that result is ignored,
		// so the caller gets the game back even if no row was written.
		db.insert("t_games", null, values);

		// The handle is closed after every insert, so a list insert opens and closes the database
		// once per game.
		db.close();
		
		return game;
	}
	
	/**
	 * Sets each game's page before inserting it, so that queryByPage can later return the whole
	 * batch; an empty list writes nothing.
	 */
	public void insertGameList(List<Game> list, int page){
		for(Game game:  list){
			game.setPage(page);
			insertGame(game);
		}
	}

	/**
	 * Looks up the single row whose _id equals id and returns null when there is none.
	 */
	public Game queryById(int id) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		Game game = null;
		Cursor c = db.query("t_games", new String[] {
				"_id", "package_name", "title",
				"icon_url", "apk_url",
				"target_url", "banner_url",
				"is_go_market", "target_market",
				"file_size", "file_size_str",
				"short_title", "category_id",
				"order_index", "description", "flag",
				"total_size", "complete_size", "download_status" },
				"_id=?", new String[] { String.valueOf(id) },
				null, null, null, null);
		// Only the first matching row is mapped; any further rows with the same _id are ignored.
		if (c.moveToNext()) {
			game = new Game();
			game.setId(c.getInt(c.getColumnIndex("_id")));
			game.setPackageName(c.getString(c
					.getColumnIndex("package_name")));
			game.setTitle(c.getString(c.getColumnIndex("title")));
			game.setApkUrl(c.getString(c.getColumnIndex("apk_url")));
			game.setIconUrl(c.getString(c.getColumnIndex("icon_url")));
			game.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			game.setFileSizeStr(c.getString(c
					.getColumnIndex("file_size_str")));
			game.setShortTitle(c.getString(c
					.getColumnIndex("short_title")));
			game.setCategoryId(c.getInt(c
					.getColumnIndex("category_id")));
			game.setOrderIndex(c.getInt(c
					.getColumnIndex("order_index")));
			game.setDescription(c.getString(c
					.getColumnIndex("description")));
			game.setFlag(c.getInt(c.getColumnIndex("flag")));
			// These three values are not set by insertGame; they hold whatever the update methods
			// last wrote for this row's apk_url.
			game.setTotalSize(c.getInt(c.getColumnIndex("total_size")));
			game.setCompleteSize(c.getInt(c.getColumnIndex("complete_size")));
			game.setDownloadStatus(c.getInt(c
					.getColumnIndex("download_status")));
			game.setTargetUrl(c.getString(c
					.getColumnIndex("target_url")));
			game.setBannerUrl(c.getString(c
					.getColumnIndex("banner_url")));
			game.setIsGoMarket(c.getInt(c
					.getColumnIndex("is_go_market")));
			game.setTargetMarket(c.getString(c
					.getColumnIndex("target_market")));
		}
		c.close();
		db.close();
		return game;
	}

	/**
	 * Returns all games stored under the given page, highest order_index first (for example,
	 * indexes 3, 1 and 2 come back as 3, 2, 1); the list is empty when the page has no rows.
	 */
	public ArrayList<Game> queryByPage(int page) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		ArrayList<Game> result = new ArrayList<Game>();
		Cursor c = db.query("t_games", new String[] {
		"_id", "package_name", "title",
		"icon_url", "apk_url",
		"target_url", "banner_url",
		"is_go_market", "target_market",
		"file_size", "file_size_str",
		"short_title", "category_id",
		"order_index", "description", "flag",
		"total_size", "complete_size", "download_status" }, "_page=?",
				new String[] { String.valueOf(page) }, null, null,
				"order_index desc", null);
		Game game = null;
		while (c.moveToNext()) {
			game = new Game();
			game.setId(c.getInt(c.getColumnIndex("_id")));
			game.setPackageName(c.getString(c
					.getColumnIndex("package_name")));
			game.setTitle(c.getString(c.getColumnIndex("title")));
			game.setApkUrl(c.getString(c.getColumnIndex("apk_url")));
			game.setIconUrl(c.getString(c.getColumnIndex("icon_url")));
			game.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			game.setFileSizeStr(c.getString(c
					.getColumnIndex("file_size_str")));
			game.setShortTitle(c.getString(c
					.getColumnIndex("short_title")));
			game.setCategoryId(c.getInt(c
					.getColumnIndex("category_id")));
			game.setOrderIndex(c.getInt(c
					.getColumnIndex("order_index")));
			game.setDescription(c.getString(c
					.getColumnIndex("description")));
			game.setFlag(c.getInt(c.getColumnIndex("flag")));
			game.setTotalSize(c.getInt(c.getColumnIndex("total_size")));
			game.setCompleteSize(c.getInt(c.getColumnIndex("complete_size")));
			game.setDownloadStatus(c.getInt(c
					.getColumnIndex("download_status")));
			game.setTargetUrl(c.getString(c
					.getColumnIndex("target_url")));
			game.setBannerUrl(c.getString(c
					.getColumnIndex("banner_url")));
			game.setIsGoMarket(c.getInt(c
					.getColumnIndex("is_go_market")));
			game.setTargetMarket(c.getString(c
					.getColumnIndex("target_market")));
			result.add(game);
		}
		c.close();
		db.close();
		return result;
	}

	/**
	 * Removes every row from t_games, including any download progress recorded there.
	 */
	public void deleteAll() {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete("t_games", null, null);
		db.close();

	}

	/**
	 * Records the full download size for every row with the given apk_url and returns how many
	 * rows changed, which is 0 if the URL is unknown.
	 */
	public int updateTotalSize(int totalSize, String apkUrl){
		System.out.println(" ********************* updateTotalSize : " + apkUrl + ", totalSize: " + totalSize);
		
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("total_size", totalSize);
		// Stamping last_modified here is what lets queryByTime return this game afterwards.
		values.put("last_modified", System.currentTimeMillis());
		
		int res = db.update("t_games", values, "apk_url = ?", new String[]{apkUrl});
		
		db.close();
		return res;
	}
	
	/**
	 * Records download progress for every row matching apkUrl; each call also forces
	 * download_status to 2, so an earlier status on those rows is overwritten.
	 */
	public int updateCompleteSize(int completeSize, String apkUrl){
		
		System.out.println(" ********************* updateCompleteSize : " + apkUrl + ", completeSize: " + StorageUtil.getFileSize(completeSize));
		
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("complete_size", completeSize);
		values.put("last_modified", System.currentTimeMillis());
		// status 2: downloading
		values.put("download_status", 2);
		
		// The update matches on apk_url rather than _id, so the same game stored under several
		// pages is updated in all of them.
		int res = db.update("t_games", values, "apk_url = ?", new String[]{apkUrl});
		
		db.close();
		
		return res;
	}

	/**
	 * Sets download_status on every row with the given apk_url and refreshes last_modified,
	 * returning the number of rows changed.
	 */
	public int updateDownloadStatus(int downloadStatus, String apkUrl) {
		
		System.out.println(" ********************* updateDownloadStatus : " + apkUrl + ", downloadStatus: " + downloadStatus);
		
		
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("download_status", downloadStatus);
		values.put("last_modified", System.currentTimeMillis());
		int res = db.update("t_games", values, "apk_url = ?", new String[]{apkUrl});
		
		db.close();
		return res;
	}

	/**
	 * Returns the games whose last_modified is later than timestamp, in no stated order. Only rows
	 * touched by one of the update methods have that column set by this class.
	 */
	public ArrayList<Game> queryByTime(long timestamp) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		ArrayList<Game> result = new ArrayList<Game>();
		// The comparison is strict, so a row stamped at exactly timestamp is not returned.
		String selection = " last_modified > ? ";
		Cursor c = db.query("t_games", new String[] {
				"_id", "package_name", "title",
				"icon_url", "apk_url",
				"target_url", "banner_url",
				"is_go_market", "target_market",
				"file_size", "file_size_str",
				"short_title", "category_id",
				"order_index", "description", "flag",
				"total_size", "complete_size", "download_status" }, selection, new String[]{String.valueOf(timestamp)}, null,
				null, null, null);
		Game game = null;
		while (c.moveToNext()) {
			game = new Game();
			game.setId(c.getInt(c.getColumnIndex("_id")));
			game.setPackageName(c.getString(c
					.getColumnIndex("package_name")));
			game.setTitle(c.getString(c.getColumnIndex("title")));
			game.setApkUrl(c.getString(c.getColumnIndex("apk_url")));
			game.setIconUrl(c.getString(c.getColumnIndex("icon_url")));
			game.setFileSize(c.getLong(c.getColumnIndex("file_size")));
			game.setFileSizeStr(c.getString(c
					.getColumnIndex("file_size_str")));
			game.setShortTitle(c.getString(c
					.getColumnIndex("short_title")));
			game.setCategoryId(c.getInt(c
					.getColumnIndex("category_id")));
			game.setOrderIndex(c.getInt(c
					.getColumnIndex("order_index")));
			game.setDescription(c.getString(c
					.getColumnIndex("description")));
			game.setFlag(c.getInt(c.getColumnIndex("flag")));
			game.setTotalSize(c.getInt(c.getColumnIndex("total_size")));
			game.setCompleteSize(c.getInt(c.getColumnIndex("complete_size")));
			game.setDownloadStatus(c.getInt(c
					.getColumnIndex("download_status")));
			game.setTargetUrl(c.getString(c
					.getColumnIndex("target_url")));
			game.setBannerUrl(c.getString(c
					.getColumnIndex("banner_url")));
			game.setIsGoMarket(c.getInt(c
					.getColumnIndex("is_go_market")));
			game.setTargetMarket(c.getString(c
					.getColumnIndex("target_market")));
			result.add(game);
		}
		c.close();
		db.close();
		return result;
	}
}
