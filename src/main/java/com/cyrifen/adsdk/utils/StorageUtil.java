package com.cyrifen.adsdk.utils;

import com.cyrifen.adsdk.AdSdk;

import java.io.File;
import java.util.Locale;

public class StorageUtil {

    /**
     * SDK 的缓存目录，不存在时创建
     */
    public static String getCacheDir() {
        File dir = new File(AdSdk.getInstance().mContext.getCacheDir(), "adsdk");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * 可读的文件大小，如 1.5 MB
     */
    public static String getFileSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
