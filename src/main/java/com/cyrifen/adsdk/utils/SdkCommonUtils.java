package com.cyrifen.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

public class SdkCommonUtils {

    /**
     * 打开应用商店的详情页，targetMarket 不为空时用该商店应用打开
     */
    public static void goMarket(Context context, String packageName, String targetMarket) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!TextUtils.isEmpty(targetMarket)) {
            intent.setPackage(targetMarket);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开落地页
     */
    public static void goPageTargetUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * key 不存在或为 null 时返回 0
     */
    public static int getInt(JSONObject o, String key) {
        return o.isNull(key) ? 0 : o.optInt(key);
    }

    /**
     * key 不存在或为 null 时返回 ""
     */
    public static String getString(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }
}
