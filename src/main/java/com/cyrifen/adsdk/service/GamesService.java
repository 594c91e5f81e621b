/*
 * Supplies the recommended-games list and a single game for the host app. getRecommendedGames
 * serves page 1 from the local games table when the table is non-empty and was refreshed within
 * eight hours. Otherwise getFromServer fetches the list, drops the host app itself, rewrites the
 * table and timestamp through cachePage, and schedules background caching of icons and banners.
 * getGameFromServer fetches one game for the host package and stores its target URL in the config
 * table, where getCacheTargetUrl reads it later. The freshness timestamp and the target URL both
 * live in BaseConfig rows under fixed keys.
 */
package com.cyrifen.adsdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.database.BaseConfigDAOImpl;
import com.cyrifen.adsdk.database.GamesDAOImpl;
import com.cyrifen.adsdk.model.BaseConfig;
import com.cyrifen.adsdk.model.Game;
import com.cyrifen.adsdk.utils.DownloadUtil;
import com.cyrifen.adsdk.utils.HttpUtils;
import com.cyrifen.adsdk.utils.SdkCommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesService {

    private static final String GAME_TARGET_URL_CONFIG_KEY = "game_target_url_key_2020";
    private static final String CACHE_GAMES_CONFIG_KEY = "cache_games_key_2020";
    /**
     * Eight hours in milliseconds: 1000 * 60 * 60 * 8 = 28,800,000, well inside int range before
     * it widens to long.
     */
    private static final long GAME_PAGE_EXPIRES_TIME = 1000 * 60 * 60 * 8;

    /**
     * Snapshot read by downloadBannerTask; cacheDownload replaces its whole contents on every
     * server fetch.
     */
    private static List<Game> cacheGameList = new ArrayList<>();

    public static ArrayList<Game> getRecommendedGames() {
        AdSdk adSdk = AdSdk.getInstance();
        ArrayList<Game> returnList = new ArrayList<Game>();
        GamesDAOImpl gamesDAO = new GamesDAOImpl(adSdk.mContext);
        ArrayList<Game> cachedGameList = gamesDAO.queryByPage(1);

        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(adSdk.mContext);
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(CACHE_GAMES_CONFIG_KEY);
        // Goes to the server when no timestamp row exists, when the timestamp is older than eight
        // hours, or when the table holds no games. For example, a timestamp nine hours old forces
        // a fetch even when rows are cached.
        if (baseConfig == null || (System.currentTimeMillis() - baseConfig.getLastModified()) > GAME_PAGE_EXPIRES_TIME || cachedGameList.size() <= 0) {
            returnList = getFromServer(adSdk.mContext, 1);
        } else {
            returnList = gamesDAO.queryByPage(1);
        }
        return returnList;
    }


    private static ArrayList<Game> getFromServer(Context context, int pageIndex) {
        ArrayList<Game> returnList = new ArrayList<Game>();
        AdSdk adSdk = AdSdk.getInstance();
        String packageName = adSdk.mContext.getPackageName();
        // The host app's own package name is sent as the query parameter, so the server can choose
        // games for it.
        String url = "https://api.adsdk.example/games/getGamesByCountryGroup?packageName=" + packageName;

        try {
            JSONArray array = HttpUtils.getJSONArrayFromURL(url);

            // A null response returns the empty list before cachePage and cacheDownload run, so
            // the stored table and timestamp stay as they were.
            if (array == null) return returnList;

            for (int i = 0; i < array.length(); i++) {

                JSONObject obj = (JSONObject) array.get(i);

                int id = SdkCommonUtils.getInt(obj, "id");
                String iconUrl = SdkCommonUtils.getString(obj, "iconUrl");
                // fileSize is read as an int and widened to long.
                long fileSize = SdkCommonUtils.getInt(obj, "fileSize");
                String fileSizeStr = SdkCommonUtils.getString(obj, "fileSizeStr");
                String apkUrl = SdkCommonUtils.getString(obj, "apkUrl");
                String shortTitle = SdkCommonUtils.getString(obj, "shortTitle");
                int flag = SdkCommonUtils.getInt(obj, "flag");
                int orderIndex = SdkCommonUtils.getInt(obj, "orderIndex");
                int categoryId = SdkCommonUtils.getInt(obj, "categoryId");
                String gamePackageName = SdkCommonUtils.getString(obj, "packageName");
                String targetUrl = SdkCommonUtils.getString(obj, "targetUrl");
                String bannerUrl = SdkCommonUtils.getString(obj, "bannerUrl");
                int isGoMarket = SdkCommonUtils.getInt(obj, "isGoMarket");
                String targetMarket = SdkCommonUtils.getString(obj, "targetMarket");

                Game game = new Game();
                game.setId(id);
                game.setIconUrl(iconUrl);
                game.setFileSize(fileSize);
                game.setFileSizeStr(fileSizeStr);
                game.setApkUrl(apkUrl);
                game.setShortTitle(shortTitle);

                game.setFlag(flag);
                game.setCategoryId(categoryId);
                game.setOrderIndex(orderIndex);
                game.setPackageName(gamePackageName);
                game.setTargetUrl(targetUrl);
                game.setBannerUrl(bannerUrl);

                game.setIsGoMarket(isGoMarket);
                game.setTargetMarket(targetMarket);
                // Leaves the host app out of its own recommendations, ignoring case. A null
                // package name from the server compares unequal, so that game is kept.
                if (!packageName.equalsIgnoreCase(gamePackageName)) {
                    returnList.add(game);
                }
            }
            // Runs only when the whole array parsed. An IOException or JSONException skips it and
            // leaves the old table and timestamp, yet the games parsed so far are still returned
            // and queued for caching below.
            cachePage(context, pageIndex, returnList);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cacheDownload(returnList);
        return returnList;
    }

    private static void cacheDownload(ArrayList<Game> returnList) {
        // Clears and refills the shared list, then posts downloadBannerTask on the SDK handler
        // 5000 ms later, so file caching happens after the list has been returned.
        cacheGameList.clear();
        cacheGameList.addAll(returnList);
        AdSdk adSdk = AdSdk.getInstance();
        adSdk.handler.postDelayed(downloadBannerTask, 5000L);
    }

    private static void cachePage(Context context, int pageIndex, ArrayList<Game> returnList) {
        GamesDAOImpl gamesDAO = new GamesDAOImpl(context);
        // Deletes every stored game before inserting, so the table holds only the latest fetch,
        // all stored under pageIndex.
        gamesDAO.deleteAll();
        gamesDAO.insertGameList(returnList, pageIndex);
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(context);
        BaseConfig queryVO = baseConfigDAO.queryBaseConfigById(CACHE_GAMES_CONFIG_KEY);

        // Inserts the freshness row on the first fetch; later fetches update its lastModified to
        // now. getRecommendedGames compares against this time.
        if (queryVO == null) {
            BaseConfig cacheBaseConfig = new BaseConfig();
            cacheBaseConfig.setConfigId(CACHE_GAMES_CONFIG_KEY);
            cacheBaseConfig.setLastModified(System.currentTimeMillis());
            baseConfigDAO.insertBaseConfig(cacheBaseConfig);
        } else {
            queryVO.setLastModified(System.currentTimeMillis());
            baseConfigDAO.updateBaseConfig(queryVO);
        }
    }

    public static Game getGameFromServer() {

        Game returnGame = new Game();
        AdSdk adSdk = AdSdk.getInstance();
        String packageName = adSdk.mContext.getPackageName();
        String url = "https://api.adsdk.example/games/getGameByPackageName?packageName=" + packageName;

        try {
            JSONObject obj = HttpUtils.getJSONObjectFromURL(url);
            // A null response returns a new Game at once, which also skips the target-URL caching
            // below.
            if (obj == null) return new Game();

            int id = SdkCommonUtils.getInt(obj, "id");
            String iconUrl = SdkCommonUtils.getString(obj, "iconUrl");
            long fileSize = SdkCommonUtils.getInt(obj, "fileSize");
            String fileSizeStr = SdkCommonUtils.getString(obj, "fileSizeStr");
            String apkUrl = SdkCommonUtils.getString(obj, "apkUrl");
            String shortTitle = SdkCommonUtils.getString(obj, "shortTitle");
            int flag = SdkCommonUtils.getInt(obj, "flag");
            int orderIndex = SdkCommonUtils.getInt(obj, "orderIndex");
            int categoryId = SdkCommonUtils.getInt(obj, "categoryId");
            String gamePackageName = SdkCommonUtils.getString(obj, "packageName");
            String targetUrl = SdkCommonUtils.getString(obj, "targetUrl");
            String bannerUrl = SdkCommonUtils.getString(obj, "bannerUrl");
            int isGoMarket = SdkCommonUtils.getInt(obj, "isGoMarket");
            String targetMarket = SdkCommonUtils.getString(obj, "targetMarket");

            // The setters run only after every field has been read, so an exception while reading
            // leaves returnGame as it was constructed.
            returnGame.setId(id);
            returnGame.setIconUrl(iconUrl);
            returnGame.setFileSize(fileSize);
            returnGame.setFileSizeStr(fileSizeStr);
            returnGame.setApkUrl(apkUrl);
            returnGame.setShortTitle(shortTitle);

            returnGame.setFlag(flag);
            returnGame.setCategoryId(categoryId);
            returnGame.setOrderIndex(orderIndex);
            returnGame.setPackageName(gamePackageName);
            returnGame.setTargetUrl(targetUrl);
            returnGame.setBannerUrl(bannerUrl);

            returnGame.setIsGoMarket(isGoMarket);
            returnGame.setTargetMarket(targetMarket);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stores the target URL only when it is non-empty; otherwise the previously cached value
        // stays.
        if (!TextUtils.isEmpty(returnGame.getTargetUrl())) {
            cacheTargetUrl(AdSdk.getInstance().mContext, returnGame.getTargetUrl());
        }

        return returnGame;
    }

    private static void cacheTargetUrl(Context context, String targetUrl) {
        System.out.println("cacheTargetUrl:" + targetUrl);
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(context);
        // Same insert-or-update pattern as cachePage, keyed by GAME_TARGET_URL_CONFIG_KEY, with
        // the URL kept in configValue.
        BaseConfig queryVO = baseConfigDAO.queryBaseConfigById(GAME_TARGET_URL_CONFIG_KEY);

        if (queryVO == null) {
            BaseConfig cacheBaseConfig = new BaseConfig();
            cacheBaseConfig.setConfigId(GAME_TARGET_URL_CONFIG_KEY);
            cacheBaseConfig.setLastModified(System.currentTimeMillis());
            cacheBaseConfig.setConfigValue(targetUrl);
            baseConfigDAO.insertBaseConfig(cacheBaseConfig);
        } else {
            queryVO.setLastModified(System.currentTimeMillis());
            queryVO.setConfigValue(targetUrl);
            baseConfigDAO.updateBaseConfig(queryVO);
        }

    }

    public static String getCacheTargetUrl(Context context) {
        String returnStr = "";
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(context);
        BaseConfig queryVO = baseConfigDAO.queryBaseConfigById(GAME_TARGET_URL_CONFIG_KEY);
        // Without a stored row the method returns the empty string it started with.
        if (queryVO != null) {
            returnStr = queryVO.getConfigValue();
        }
        return returnStr;
    }

    /**
     * Runs on the SDK handler after cacheDownload. It caches every game's icon, and a game's
     * banner only when a banner URL is present.
     */
    private static final Runnable downloadBannerTask = new Runnable() {
        public void run() {
            for (Game game : cacheGameList) {
                DownloadUtil.cacheFile(game.getIconUrl(), 0);
                if (!TextUtils.isEmpty(game.getBannerUrl())) {
                    DownloadUtil.cacheFile(game.getBannerUrl(), 0);
                }
            }
        }
    };
}
