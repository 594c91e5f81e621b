/*
 * Decides which self-promotions to show and keeps a local promotion cache fresh. getPromotion
 * first checks whether the cached rows are missing or older than eight hours. If so, a background
 * thread fetches the list from the server, replaces the database table and stamps a config row
 * with the fetch time. It then posts a message back through mHandler, so popup and banner
 * selection run on that handler's thread; otherwise selection runs at once. Popup and banner
 * selection each pick a random cached promotion whose package name differs from the host app, and
 * the banner keeps rescheduling itself on a static handler.
 */
package com.cyrifen.adsdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.database.BaseConfigDAOImpl;
import com.cyrifen.adsdk.database.PromotionDAOImpl;
import com.cyrifen.adsdk.model.BaseConfig;
import com.cyrifen.adsdk.model.Promotion;
import com.cyrifen.adsdk.utils.HttpUtils;
import com.cyrifen.adsdk.utils.SdkCommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionService {

    /**
     * Config row id whose lastModified holds the time of the last cache fill; isCacheExpires,
     * refreshPromotion and cachePage all read or write this same row.
     */
    private static final String CACHE_PROMOTION_CONFIG_KEY = "cache_promotion_key_2020";

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, so cached promotions count as fresh for eight hours.
     */
    private static final long PROMOTION_EXPIRES_TIME = 8 * 60 * 60 * 1000;

    /**
     * Both handlers use the no-argument constructor, which binds to the Looper of the thread that
     * first initializes this class. That thread must have a Looper or class initialization fails,
     * and every banner repost and post-refresh message is handled on it.
     */
    private static final Handler handler = new Handler();

    private static Handler mHandler = new Handler() {
        // Only what == 1 triggers selection. startGetPromotionThread sends exactly that value
        // after every refresh attempt, whether or not the fetch succeeded, so selection then works
        // from whatever the table holds.
        public void handleMessage(Message msg) {
            System.out.println("********************************** receive a message from startGetPromotionThread. ");
            if (msg.what == 1) {
                startBannerAndPopupThread();
            }
        }

    };

    public static void getPromotion() {

        AdSdk sdk = AdSdk.getInstance();
        boolean isCacheExpires = isCacheExpires();
        if (isCacheExpires) {// 缓存过期，先从服务器刷新
            // The SDK activity serves as the Context for the database and network work done on the
            // background thread.
            startGetPromotionThread(sdk.activity);
        }else{
            startBannerAndPopupThread();
        }

    }

    /**
     * Shows at most one popup, then always starts the banner cycle. Example: cached type-2 rows
     * for the host package and two others leave two candidates, and Random.nextInt(2) picks one of
     * them uniformly. If no candidate remains, no popup starts, but showBanner still runs.
     */
    private static void startBannerAndPopupThread() {
        System.out.println("********************** startBannerAndPopupThread");
        AdSdk sdk = AdSdk.getInstance();
        PromotionDAOImpl promotionDao = new PromotionDAOImpl(sdk.mContext);

        // 展示弹窗广告，推广类型为 promoteType = 2
        List<Promotion> promotionList = promotionDao.queryByPromoteType(2);
        if (promotionList != null && promotionList.size() > 0) {
            List<Promotion> removeSelfPromotionList = new ArrayList<Promotion>();
            for (Promotion promotion : promotionList) {
                // Remove this app promotion.
                if (!AdSdk.getInstance().mContext.getPackageName().equalsIgnoreCase(promotion.getPackageName())) {
                    removeSelfPromotionList.add(promotion);
                }
            }
            if (removeSelfPromotionList.size() > 0) {
                Promotion promotion = removeSelfPromotionList.get(new Random().nextInt(removeSelfPromotionList.size()));
                PopupService.startPopupThread(promotion);
            }
        }

        System.out.println("************** Show self index banner ads.");
        showBanner();
    }

    private static void startGetPromotionThread(final Context mContext) {
        new Thread(new Runnable() {
            public void run() {
                // 刷新推广缓存后通知主线程展示
                refreshPromotion(mContext);
                // Runs after refreshPromotion returns on this worker thread and hands control back
                // to mHandler's thread, where views can be touched.
                Message message = mHandler.obtainMessage();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Picks a random type-1 promotion for another package, starts it through BannerService, and
     * schedules itself again after that promotion's refreshFrequency in seconds. Example:
     * refreshFrequency 30 gives a repost after 30 × 1000 = 30,000 ms. When no candidate exists, or
     * the frequency is zero or less, nothing is scheduled and the cycle stops until showBanner is
     * called again.
     */
    public static void showBanner() {
        AdSdk sdk = AdSdk.getInstance();
        PromotionDAOImpl promotionDao = new PromotionDAOImpl(sdk.mContext);
        List<Promotion> promotionList = promotionDao.queryByPromoteType(1);// 获取横幅广告，去掉自己包名的在 effectiveList 维护
        Promotion promotion = null;
        if (promotionList != null && promotionList.size() > 0) {
            List<Promotion> effectiveList = new ArrayList<Promotion>();
            for (Promotion p : promotionList) {
                // 排除自己
                if (!sdk.mContext.getPackageName().equalsIgnoreCase(p.getPackageName())) {
                    effectiveList.add(p);
                }
            }
            if (effectiveList.size() > 0) {
                promotion = effectiveList.get(new Random().nextInt(effectiveList.size()));// 随机获取
                BannerService.startBannerThread(promotion);
            }
        }
        if (promotion != null && promotion.getRefreshFrequency() > 0) {
            // Removing pending posts first keeps a single repeating chain, even when
            // startBannerAndPopupThread calls showBanner while a repost is already queued.
            handler.removeCallbacks(showBannerTask);
            handler.postDelayed(showBannerTask, promotion.getRefreshFrequency() * 1000);
        }
    }

    private static final Runnable showBannerTask = new Runnable() {
        public void run() {
            showBanner();
        }
    };

    /**
     * True when no timestamp row exists (first run), when that row is older than
     * PROMOTION_EXPIRES_TIME, or when the promotion table is empty. An empty server answer
     * therefore keeps reporting expired and triggers a fetch on every getPromotion.
     */
    public static boolean isCacheExpires() {
        Context mContext = AdSdk.getInstance().mContext;
        BaseConfig baseConfig = new BaseConfigDAOImpl(mContext).queryBaseConfigById(CACHE_PROMOTION_CONFIG_KEY);
        PromotionDAOImpl promotionDao = new PromotionDAOImpl(mContext);
        ArrayList<Promotion> list = promotionDao.queryAll();
        if (baseConfig == null || System.currentTimeMillis() - baseConfig.getLastModified() > PROMOTION_EXPIRES_TIME ||
                list.size() <= 0) {// 第一次安装的时候 baseConfig 对象是空
            return true;
        } else {
            return false;
        }
    }

    // 在缓存表没有数据或者到了失效的时间就请求服务器刷新缓存
    public static void refreshPromotion(Context context) {
        PromotionDAOImpl promotionDao = new PromotionDAOImpl(context);
        ArrayList<Promotion> list = promotionDao.queryAll();
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(context);
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(CACHE_PROMOTION_CONFIG_KEY);

        // Repeats the isCacheExpires test, so a call from elsewhere does nothing while the cache
        // is fresh. The fetched list is discarded here; callers see the data only through the
        // database.
        if (baseConfig == null || System.currentTimeMillis() - baseConfig.getLastModified() > PROMOTION_EXPIRES_TIME ||
                list.size() <= 0) {//program first install or cache expires.
            getFromServer(context);// 所有缓存并返回
        }

    }

    /**
     * Fetches the promotion JSON array for the host package name and maps each object, field by
     * field, onto a Promotion. The cache is rewritten only after every element maps without error.
     * A null array returns an empty list, and an IOException or JSONException returns the rows
     * parsed so far; both leave the table and timestamp untouched, so the next expiry check
     * fetches again.
     */
    private static ArrayList<Promotion> getFromServer(Context context) {
        ArrayList<Promotion> pList = new ArrayList<Promotion>();
        String url = "https://api.adserver.example/beer/getPromotionByGroup?packageName=" + AdSdk.getInstance().mContext.getPackageName();

        try {
            JSONArray jsonArray = HttpUtils.getJSONArrayFromURL(url);
            if (jsonArray == null) {
                return pList;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = (JSONObject) jsonArray.get(i);
                int id = SdkCommonUtils.getInt(o, "id");
                String picUrl = SdkCommonUtils.getString(o, "picUrl");
                String apkUrl = SdkCommonUtils.getString(o, "apkUrl");
                int position = SdkCommonUtils.getInt(o, "position");
                int promoteType = SdkCommonUtils.getInt(o, "promoteType");
                String packageName = SdkCommonUtils.getString(o, "packageName");
                String targetUrl = SdkCommonUtils.getString(o, "targetUrl");
                String remark = SdkCommonUtils.getString(o, "remark");
                int refreshFrequency = SdkCommonUtils.getInt(o, "refreshFrequency");
                int isGoMarket = SdkCommonUtils.getInt(o, "isGoMarket");
                String targetMarket = SdkCommonUtils.getString(o, "targetMarket");

                Promotion e = new Promotion();
                e.setId(id);
                e.setPicUrl(picUrl);
                e.setApkUrl(apkUrl);
                e.setPosition(position);
                e.setPromoteType(promoteType);
                e.setPackageName(packageName);
                e.setTargetUrl(targetUrl);
                e.setRemark(remark);
                e.setRefreshFrequency(refreshFrequency);
                e.setIsGoMarket(isGoMarket);
                e.setTargetMarket(targetMarket);

                pList.add(e);
            }
            cachePage(context, pList);// 更新缓存
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pList;
    }

    /**
     * Replaces the whole promotion table with pList, then inserts or updates the timestamp row to
     * the current time. An empty pList still clears the table and refreshes the timestamp, yet
     * isCacheExpires keeps returning true because the table is empty.
     */
    private static void cachePage(Context context, ArrayList<Promotion> pList) {
        PromotionDAOImpl promotionDao = new PromotionDAOImpl(context);
        promotionDao.deleteAll();
        promotionDao.insertPromotionList(pList);
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(context);
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(CACHE_PROMOTION_CONFIG_KEY);
        if (baseConfig == null) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(CACHE_PROMOTION_CONFIG_KEY);
            baseConfig.setLastModified(System.currentTimeMillis());
            baseConfigDAO.insertBaseConfig(baseConfig);
        } else {
            baseConfig.setLastModified(System.currentTimeMillis());
            baseConfigDAO.updateBaseConfig(baseConfig);
        }
    }

}
