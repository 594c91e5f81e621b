/*
 * Holds one promotion record: the picture and APK URLs, an optional landing-page URL,
 * market-redirect settings, display counters and a download status per file. From those URLs it
 * derives the file names and cache paths that BannerService and PopupService use to download,
 * reuse and open the creative. The derived-path methods and isGif all assume picUrl and apkUrl are
 * non-null.
 */
package com.cyrifen.adsdk.model;

import android.text.TextUtils;

import com.cyrifen.adsdk.utils.StorageUtil;

import java.util.Date;

public class Promotion {

    public static final int DOWNLOAD_STATUS_FAILED = 1;

    private int id;
    private String picUrl;
    private String apkUrl;
    private int position;
    private Date createTime;
    private String remark;
    /**
     * Set to DOWNLOAD_STATUS_FINISHED by the services once the APK is in the cache, whether it was
     * just downloaded or was already there.
     */
    private int apkDownloadStatus;
    private int picDownloadStatus;
    private String packageName;
    private int promoteType;
    private String targetUrl;
    private int refreshFrequency;
    private int totalShow;
    private int dailyShow;

    /**
     * BannerService compares this with 1. A value of 1 sends a click to the app market for
     * packageName and targetMarket, and this takes precedence over the landing page and the APK
     * install.
     */
    private int isGoMarket;
    private String targetMarket;

    public static final int DOWNLOAD_STATUS_FINISHED = 1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getApkDownloadStatus() {
        return apkDownloadStatus;
    }

    public void setApkDownloadStatus(int apkDownloadStatus) {
        this.apkDownloadStatus = apkDownloadStatus;
    }

    public int getPicDownloadStatus() {
        return picDownloadStatus;
    }

    public int getTotalShow() {
        return totalShow;
    }

    public void setTotalShow(int totalShow) {
        this.totalShow = totalShow;
    }

    public int getDailyShow() {
        return dailyShow;
    }

    public void setDailyShow(int dailyShow) {
        this.dailyShow = dailyShow;
    }

    public void setPicDownloadStatus(int picDownloadStatus) {
        this.picDownloadStatus = picDownloadStatus;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPromoteType() {
        return promoteType;
    }

    public void setPromoteType(int promoteType) {
        this.promoteType = promoteType;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getApkFileName() {
        // Keeps the leading slash, so ".../dl/game.apk" gives "/game.apk". The services pass this
        // as the save name before renaming the file to the cached path. A URL without a slash
        // gives lastIndexOf -1, and substring then throws.
        return apkUrl.substring(apkUrl.lastIndexOf("/"));
    }

    public String getPicFileName() {
        return picUrl.substring(picUrl.lastIndexOf("/"));
    }

    public int getRefreshFrequency() {
        return refreshFrequency;
    }

    public void setRefreshFrequency(int refreshFrequency) {
        this.refreshFrequency = refreshFrequency;
    }

    public int getIsGoMarket() {
        return isGoMarket;
    }

    public void setIsGoMarket(int isGoMarket) {
        this.isGoMarket = isGoMarket;
    }

    public String getTargetMarket() {
        return targetMarket;
    }

    public void setTargetMarket(String targetMarket) {
        this.targetMarket = targetMarket;
    }

    public boolean isGif() {
        // Matches ".gif", or an uppercase "GIF", found after the first character. For "img/a.GIF"
        // the second test hits at index 6, while a mixed-case ".Gif" matches neither.
        return picUrl.indexOf(".gif") > 0 || picUrl.indexOf("GIF") > 0;
    }

    public String getCachedApkFilePath() {
        // Skips the slash and adds the "saved_" prefix, so ".../dl/game.apk" maps to
        // "<cacheDir>/saved_game.apk". With no slash the index becomes 0 and the whole URL is used
        // as the name. The services check whether this path exists to skip a download.
        return StorageUtil.getCacheDir() + "/saved_" + apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
    }

    public String getCachedPicFilePath() {
        return StorageUtil.getCacheDir() + "/saved_" + picUrl.substring(picUrl.lastIndexOf("/") + 1);
    }

    public boolean isLandingPage() {
        // TextUtils.isEmpty treats null as empty. Any URL of three or more characters counts as a
        // landing page, so "ab" gives false. For a landing page the services skip the APK download
        // entirely.
        if (!TextUtils.isEmpty(this.targetUrl) && this.targetUrl.length() >= 3) {
            return true;
        }
        return false;
    }
}
