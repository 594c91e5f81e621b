/*
 * Alternates between self-run and third-party ads using persisted counters, one config row per
 * placement. Each call reads its counter, returns true when the value is even, and stores the
 * value plus one. The first call instead creates the row with "1" and returns true, so results run
 * true, false, true, false across calls and across app launches.
 */
package com.cyrifen.adsdk.utils;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.database.BaseConfigDAOImpl;
import com.cyrifen.adsdk.model.BaseConfig;

// 自营广告与三方广告交替展示
public class AdsUtils {

    private static final String CONFIG_KEY_INDEX_BANNER_NUMBER = "index_banner_number_key";// 一个key，用于计算自营还是三方

    private static final String CONFIG_KEY_INDEX_POPUP_NUMBER = "index_popup_number_key";

    private static final String CONFIG_KEY_INDEX_APP_LIST_NUMBER = "app_list_number_key";


    // %2 != 1 时展示自营，否则三方（横幅广告）
    public static boolean isShowSelfIndexBanner() {

        AdSdk sdk = AdSdk.getInstance();
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(sdk.mContext);

        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(CONFIG_KEY_INDEX_BANNER_NUMBER);// 基础配置对象
        if (baseConfig == null) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(CONFIG_KEY_INDEX_BANNER_NUMBER);
            baseConfig.setConfigValue("1");
            baseConfig.setLastModified(System.currentTimeMillis());// 最后一次修改时间
            baseConfigDAO.insertBaseConfig(baseConfig);
            return true;
        } else {

            // The stored value must be a decimal integer; anything else makes parseInt throw
            // NumberFormatException out of this method.
            int configValue = Integer.parseInt(baseConfig.getConfigValue());
            boolean isSelfAds = (configValue % 2) != 1;// 是 自己广告 OR 三方广告

            // Every call advances the counter, so asking twice for a single display skips a turn.
            baseConfig.setConfigValue(String.valueOf(configValue + 1));
            baseConfig.setLastModified(System.currentTimeMillis());
            baseConfigDAO.updateBaseConfig(baseConfig);// 更新下一次启动
            return isSelfAds;
        }
    }

    /**
     * Uses the same scheme as isShowSelfIndexBanner but on its own counter row, so app-list and
     * banner alternation advance independently.
     */
    public static boolean isShowSelfAppList() {

        AdSdk sdk = AdSdk.getInstance();
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(sdk.mContext);

        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(CONFIG_KEY_INDEX_APP_LIST_NUMBER);
        if (baseConfig == null) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(CONFIG_KEY_INDEX_APP_LIST_NUMBER);
            baseConfig.setConfigValue("1");
            baseConfig.setLastModified(System.currentTimeMillis());
            baseConfigDAO.insertBaseConfig(baseConfig);
            return true;
        } else {

            int configValue = Integer.parseInt(baseConfig.getConfigValue());
            boolean isSelfAds = (configValue % 2) != 1;// 是 自己广告 OR 三方广告

            baseConfig.setConfigValue(String.valueOf(configValue + 1));
            baseConfig.setLastModified(System.currentTimeMillis());
            baseConfigDAO.updateBaseConfig(baseConfig);
            return isSelfAds;
        }
    }

}
