package com.cyrifen.adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyrifen.adsdk.downloader.DownLoader;
import com.cyrifen.adsdk.service.GamesService;
import com.cyrifen.adsdk.service.PromotionService;
import com.cyrifen.adsdk.utils.AppEntranceUtil;
import com.cyrifen.adsdk.view.AppEntranceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告SDK入口，宿主在主界面 onCreate 中调用 start
 */
public class AdSdk {

    /**
     * 游戏入口的位置，见 AppEntranceUtil.setAppEntranceLocation
     */
    private static final int APP_ENTRANCE_LOCATION = 7;

    private static final AdSdk instance = new AdSdk();

    public Context mContext;
    public Activity activity;
    public String channel;
    public String appName;
    public String providerKey;
    public RelativeLayout bannerRelativeLayout;
    public Handler handler;

    /**
     * 正在下载的游戏，key 为 apk 地址
     */
    public Map<String, DownLoader> downloaders = new ConcurrentHashMap<String, DownLoader>();

    public static AdSdk getInstance() {
        return instance;
    }

    public void start(Activity activity, String channel, String appName, String providerKey, Class<?> targetClass,
                      RelativeLayout bannerRelativeLayout, Handler handler) {
        // mContext 须在任何 DbHandler 之前设置
        this.mContext = activity.getApplicationContext();
        this.activity = activity;
        this.channel = channel;
        this.appName = appName;
        this.providerKey = providerKey;
        this.bannerRelativeLayout = bannerRelativeLayout;
        this.handler = handler;

        PromotionService.getPromotion();

        // 获取本应用的游戏地址，缓存给下次启动使用
        new Thread(new Runnable() {
            public void run() {
                GamesService.getGameFromServer();
            }
        }).start();

        AppEntranceView appEntranceView = new AppEntranceView(activity, targetClass);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = AppEntranceUtil.setAppEntranceLocation(APP_ENTRANCE_LOCATION, appEntranceView);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(appEntranceView, params);
        appEntranceView.setFirstTimeAnimation();
        appEntranceView.setChestAnimation();
    }

    public void deleteDownloadTask(String url) {
        DownLoader downLoader = downloaders.remove(url);
        if (downLoader != null) {
            downLoader.pause();
        }
    }

    public void activityDestory(Activity activity) {
        for (DownLoader downLoader : downloaders.values()) {
            downLoader.pause();
        }
        downloaders.clear();
    }
}
