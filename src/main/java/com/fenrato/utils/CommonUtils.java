/*
 * Static settings for the server, channel and provider, plus a check for empty strings. Loading
 * this class calls BaseUtils.getContext, so BaseUtils.init must run first.
 */
package com.fenrato.utils;

public class CommonUtils {

    /**
     * 包名，用来fileprovider认证
     */
    public static final String CONTENT_PROVIDER_KEY = BaseUtils.getContext().getPackageName()
            + ".provider";

    /**
     * 版本
     */
    public static final boolean isRelease = true;

    public static final String DEFAULT_GAME_URL = "http://h5games.example/h5/billiards";

    /**
     * 请求服务工具
     */
    public static final String API_SERVER = "https://api.gamelog.example/api/";

    public static final String CHANNEL = "itch";

    public static boolean isEmpty(String str) {
        // True only for null or ""; a string of spaces such as " " counts as non-empty.
        return null == str || "".equalsIgnoreCase(str);
    }
}
