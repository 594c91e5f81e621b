/*
 * Stores promotion entries in the "sdk_promotion" table and reads them back as Promotion objects.
 * Rows are inserted one per promotion and can be read by position, by promote_type, or all at
 * once. Picture and APK download status columns are not written on insert. They are set afterwards
 * by id through two synchronized update methods that print and swallow any SQL error. Every method
 * obtains its own handle from the DbHandler and closes it before returning.
 */
package com.cyrifen.adsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrifen.adsdk.model.Promotion;

import java.util.ArrayList;
import java.util.List;

public class PromotionDAOImpl {
	/**
	 * Each PromotionDAOImpl has its own handler, created from the context passed to the
	 * constructor.
	 */
	private DbHandler dbHandler;

	public PromotionDAOImpl(Context context) {
		dbHandler = new DbHandler(context);
	}

	/**
	 * Inserts the promotions one at a time, each with its own open and close of the database; an
	 * empty list writes nothing.
	 */
	public void insertPromotionList(List<Promotion> promotions) {
		for(Promotion promotion: promotions){
			insertPromotion(promotion);
		}
	}

	/**
	 * Writes the promotion's fields, including its own _id, into a new row and returns the same
	 * object; SQLiteDatabase.insert reports failure as -1, and that result is ignored.
	 */
	public Promotion insertPromotion(Promotion promotion) {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", promotion.getId());
		values.put("pic_url", promotion.getPicUrl());
		values.put("apk_url", promotion.getApkUrl());
		values.put("position", promotion.getPosition());
		values.put("package_name", promotion.getPackageName());
		values.put("promote_type", promotion.getPromoteType());
		values.put("target_url", promotion.getTargetUrl());
		values.put("remark", promotion.getRemark());
		values.put("refresh_frequency", promotion.getRefreshFrequency());
		values.put("is_go_market", promotion.getIsGoMarket());
		values.put("target_market", promotion.getTargetMarket());
		db.insert("sdk_promotion", null, values);

		db.close();
		return promotion;
	}

	/**
	 * Maps every row stored at the given position into a Promotion, in the order the query returns
	 * them; the list is empty when nothing matches.
	 */
	public ArrayList<Promotion> queryByPosition(int position) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		ArrayList<Promotion> result = new ArrayList<Promotion>();
		Cursor c = db.query("sdk_promotion", new String[] { "_id",
				"pic_url", "apk_url", "position",
				"pic_download_status", "apk_download_status",
				"promote_type", "package_name", "target_url",
				"remark", "refresh_frequency", "is_go_market",
				"target_market" }, "position=?",
				new String[] { String.valueOf(position) }, null, null,
				null, null);
		Promotion promotion = null;
		while (c.moveToNext()) {
			promotion = new Promotion();
			promotion.setId(c.getInt(c.getColumnIndex("_id")));
			promotion.setPicUrl(c.getString(c
					.getColumnIndex("pic_url")));
			promotion.setApkUrl(c.getString(c
					.getColumnIndex("apk_url")));
			promotion.setPackageName(c.getString(c
					.getColumnIndex("package_name")));
			promotion.setPromoteType(c.getInt(c
					.getColumnIndex("promote_type")));
			promotion.setTargetUrl(c.getString(c
					.getColumnIndex("target_url")));
			promotion.setRemark(c.getString(c.getColumnIndex("remark")));
			promotion.setRefreshFrequency(c.getInt(c
					.getColumnIndex("refresh_frequency")));
			promotion.setIsGoMarket(c.getInt(c
					.getColumnIndex("is_go_market")));
			promotion.setTargetMarket(c.getString(c
					.getColumnIndex("target_market")));
			result.add(promotion);
		}
		c.close();
		db.close();
		return result;
	}

	/**
	 * Same query as queryByPosition, but returns only the first matching row, or null when the
	 * position has no rows.
	 */
	public Promotion queryItemByPosition(int position) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		Promotion promotion = null;
		Cursor c = db.query("sdk_promotion", new String[] { "_id",
				"pic_url", "apk_url",
				"position", "pic_download_status",
				"apk_download_status", "promote_type",
				"package_name", "target_url",
				"remark", "refresh_frequency",
				"is_go_market", "target_market"}, "position=? ",
				new String[] { String.valueOf(position) }, null, null,
				null, null);

		// If several promotions share the position, which one comes first depends on SQLite's row
		// order, since no ordering is requested.
		if (c.moveToNext()) {
			promotion = new Promotion();
			promotion.setId(c.getInt(c.getColumnIndex("_id")));
			promotion.setPicUrl(c.getString(c
					.getColumnIndex("pic_url")));
			promotion.setApkUrl(c.getString(c
					.getColumnIndex("apk_url")));
			promotion.setPackageName(c.getString(c.getColumnIndex("package_name")));
			promotion.setPromoteType(c.getInt(c.getColumnIndex("promote_type")));
			promotion.setTargetUrl(c.getString(c.getColumnIndex("target_url")));
			promotion.setRemark(c.getString(c.getColumnIndex("remark")));
			promotion.setRefreshFrequency(c.getInt(c.getColumnIndex("refresh_frequency")));
			promotion.setIsGoMarket(c.getInt(c.getColumnIndex("is_go_market")));
			promotion.setTargetMarket(c.getString(c.getColumnIndex("target_market")));
		}
		c.close();
		db.close();
		return promotion;
	}
	
	
	/**
	 * Collects every promotion with the given promote_type; the result is empty rather than null
	 * when none match.
	 */
	public List<Promotion> queryByPromoteType(int type) {
		SQLiteDatabase db = dbHandler.getReadableDatabase();

		List<Promotion> result = new ArrayList<Promotion>();
		Cursor c = db.query("sdk_promotion", new String[] { "_id",
				"pic_url", "apk_url",
				"position", "pic_download_status",
				"apk_download_status", "promote_type",
				"package_name", "target_url",
				"remark", "refresh_frequency",
				"is_go_market", "target_market"}, "promote_type=? ",
				new String[] { String.valueOf(type) }, null, null,
				null, null);

		while (c.moveToNext()) {
			Promotion promotion = new Promotion();
			promotion.setId(c.getInt(c.getColumnIndex("_id")));
			promotion.setPicUrl(c.getString(c
					.getColumnIndex("pic_url")));
			promotion.setApkUrl(c.getString(c
					.getColumnIndex("apk_url")));
			promotion.setPackageName(c.getString(c.getColumnIndex("package_name")));
			promotion.setPromoteType(c.getInt(c.getColumnIndex("promote_type")));
			promotion.setTargetUrl(c.getString(c.getColumnIndex("target_url")));
			promotion.setRemark(c.getString(c.getColumnIndex("remark")));
			promotion.setRefreshFrequency(c.getInt(c.getColumnIndex("refresh_frequency")));
			promotion.setIsGoMarket(c.getInt(c.getColumnIndex("is_go_market")));
			promotion.setTargetMarket(c.getString(c.getColumnIndex("target_market")));
			result.add(promotion);
		}
		c.close();
		db.close();
		return result;
	}
	
	/**
	 * Returns every stored promotion with no filter and no ordering.
	 */
	public ArrayList<Promotion> queryAll() {
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		ArrayList<Promotion> result = new ArrayList<Promotion>();
		Cursor c = db.query("sdk_promotion", new String[] { "_id",
				"pic_url", "apk_url", "position",
				"pic_download_status", "apk_download_status",
				"promote_type", "package_name", "target_url",
				"remark", "refresh_frequency", "is_go_market",
				"target_market" }, null
				, null, null, null,
				null, null);
		Promotion promotion = null;
		while (c.moveToNext()) {
			promotion = new Promotion();
			promotion.setId(c.getInt(c.getColumnIndex("_id")));
			promotion.setPicUrl(c.getString(c
					.getColumnIndex("pic_url")));
			promotion.setApkUrl(c.getString(c
					.getColumnIndex("apk_url")));
			promotion.setPackageName(c.getString(c
					.getColumnIndex("package_name")));
			promotion.setPromoteType(c.getInt(c
					.getColumnIndex("promote_type")));
			promotion.setTargetUrl(c.getString(c
					.getColumnIndex("target_url")));
			promotion.setRemark(c.getString(c.getColumnIndex("remark")));
			promotion.setRefreshFrequency(c.getInt(c
					.getColumnIndex("refresh_frequency")));
			promotion.setIsGoMarket(c.getInt(c
					.getColumnIndex("is_go_market")));
			promotion.setTargetMarket(c.getString(c
					.getColumnIndex("target_market")));
			result.add(promotion);
		}
		c.close();
		db.close();
		return result;
	}

	
	/**
	 * Sets pic_download_status on the row with the given _id. Because the method is synchronized,
	 * calls on the same DAO instance do not overlap with each other or with
	 * updateApkDownloadStatus.
	 */
	public synchronized void updatePicDownloadStatus(int id , int status){
		// get read database
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		// The status and id are passed as bind arguments to execSQL rather than joined into the
		// SQL text.
		try {
			String sql = "update sdk_promotion  set pic_download_status=? where _id=? ";
			//create an sql statement to update data
			db.execSQL(sql, new Object[]{status,id});
		} catch (Exception e) {
			// Any failure is only printed, so the caller cannot tell whether the row was updated.
			e.printStackTrace();
		}
		finally{
			if(db!=null){
				db.close();// close database
			}
		}
	}
	
	
	/**
	 * Same as updatePicDownloadStatus but writes apk_download_status. An unknown id updates no row
	 * and raises no error.
	 */
	public synchronized void updateApkDownloadStatus(int id , int status){
		// get read database
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		try {
			String sql = "update sdk_promotion  set apk_download_status=? where _id=? ";
			//create an sql statement to update data
			db.execSQL(sql, new Object[]{status,id});
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(db!=null){
				db.close();// close database
			}
		}
	}
	
	
	
	/**
	 * Clears the whole sdk_promotion table, including the download status columns set by the
	 * update methods.
	 */
	public void deleteAll() {
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		db.delete("sdk_promotion", null, null);
		db.close();

	}
}
