/*
 * Reads and writes rows of the sdk_base_config table, one BaseConfig per config_id key, through a
 * DbHandler built from the given Context. Each method opens its own database connection and closes
 * it before returning, so calls need no setup or ordering. A caller that wants an upsert can call
 * updateBaseConfig and insert when it returns zero.
 */
package com.cyrifen.adsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.adsdk.model.BaseConfig;

public class BaseConfigDAOImpl {
	private DbHandler dbHandler;

	public BaseConfigDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * Stores the config's own last_modified value. If the config_id already exists,
	 * SQLiteDatabase.insert returns -1 rather than throwing, and the existing row stays unchanged.
	 */
	public void insertBaseConfig(BaseConfig config) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("config_id", config.getConfigId());
		cv.put("config_value", config.getConfigValue());
		cv.put("last_modified", config.getLastModified());
		db.insert(DbHandler.TABLE_BASE_CONFIG, null, cv);

		db.close();
	}

	public BaseConfig queryBaseConfigById(String configId) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		BaseConfig baseConfig = null;
		String[] columns = { "config_id", "config_value", "last_modified" };
		String selection = "config_id=?";
		String[] selectionArgs = { configId };
		Cursor c = db.query(DbHandler.TABLE_BASE_CONFIG, columns, selection,
				selectionArgs, null, null, null, null);

		// config_id is the primary key, so at most one row matches; null is returned when none
		// does.
		if (c.moveToNext()) {
			baseConfig = new BaseConfig();
			baseConfig.setConfigId(c.getString(c.getColumnIndex("config_id")));
			baseConfig.setConfigValue(c.getString(c
					.getColumnIndex("config_value")));
			baseConfig.setLastModified(c.getLong(c
					.getColumnIndex("last_modified")));
		}

		c.close();
		db.close();

		return baseConfig;
	}

	public void deleteByConfigId(String configId) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete(DbHandler.TABLE_BASE_CONFIG, " config_id = ?",
				new String[] { configId });
		db.close();
	}

	public int updateBaseConfig(BaseConfig config) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("config_id", config.getConfigId());
		cv.put("config_value", config.getConfigValue());
		// Unlike insert, the timestamp is reset to the current time and the config's own value is
		// ignored.
		cv.put("last_modified", System.currentTimeMillis());

		int rows = db.update(DbHandler.TABLE_BASE_CONFIG, cv,
				"config_id = ?", new String[] { config.getConfigId() });
		db.close();
		return rows;
	}
}
