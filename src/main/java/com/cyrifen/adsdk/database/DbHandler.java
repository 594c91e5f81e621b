/*
 * Creates and versions the SDK's SQLite database, which holds five tables that the DAO classes
 * reach through the table-name constants. The file name is the host app's package name plus a
 * suffix. It is read from AdSdk when this class is first initialised, so AdSdk's context must
 * already be set before the first DbHandler is constructed.
 */
package com.cyrifen.adsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrifen.adsdk.AdSdk;

public class DbHandler extends SQLiteOpenHelper {
	private static final String DB_NAME =  AdSdk.getInstance().mContext.getPackageName() + "_SDK";
	public static final String TABLE_BASE_CONFIG = "sdk_base_config";
	public static final String TABLE_PROMOTION = "sdk_promotion";
	public static final String TABLE_DOWNLOAD_PROGRESS = "t_download_progress";
	public static final String TABLE_GAMES = "t_games";
	public static final String TABLE_DOWNLOAD_INFO = "t_download_info";

	
	public DbHandler(Context context) {
		// Raising this version number makes existing installs run onUpgrade, which deletes every
		// stored row.
		super(context, DB_NAME, null, 9);
	}

	/**
	 * Runs only when the database file does not exist yet. The column names here must match the
	 * strings the DAO classes put and read.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create Base Config table
		db.execSQL("CREATE TABLE "
				+ TABLE_BASE_CONFIG
				+ " (config_id TEXT PRIMARY KEY, config_value TEXT, last_modified INTEGER);");
		
		// Create Promotion table
		db.execSQL("CREATE TABLE "
				+ TABLE_PROMOTION
				+ " (_id integer PRIMARY KEY, pic_url TEXT, apk_url TEXT, position INTEGER, promote_type INTEGER, package_name TEXT, target_url TEXT, remark TEXT, refresh_frequency INTEGER, is_go_market INTEGER, target_market TEXT, pic_download_status INTEGER, apk_download_status INTEGER, create_time INTEGER);");
		
		//create download progress table
		db.execSQL("CREATE TABLE "
				+ TABLE_DOWNLOAD_PROGRESS
				+ " (url TEXT PRIMARY KEY, output_name TEXT, total_size INTEGER, complete_size INTEGER, last_modified INTEGER);");
		
		// Create Games table
		db.execSQL("CREATE TABLE "
				+ TABLE_GAMES
				+ " (_id integer PRIMARY KEY, package_name TEXT, title TEXT, icon_url TEXT, apk_url TEXT, target_url TEXT, banner_url TEXT, is_go_market INTEGER, target_market TEXT  ,file_size INTEGER, file_size_str TEXT, short_title TEXT, category_id INTEGER, order_index INTEGER ,description TEXT, flag INTEGER, _page INTEGER, total_size INTEGER, complete_size INTEGER, download_status INTEGER, create_time INTEGER, last_modified INTEGER);");
				
		//create download info table
		db.execSQL("CREATE TABLE "
				+ TABLE_DOWNLOAD_INFO
				+ " (_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char);");
				
		
		System.out.println("************* DbHandler onCreate... ");
				
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade, whatever the old and new versions, drops all five tables and rebuilds
		// them empty through onCreate, so no data survives.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BASE_CONFIG);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROMOTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_PROGRESS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_INFO);
		onCreate(db);
	}
}
