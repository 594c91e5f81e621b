package com.cyrifen.adsdk.model;

import com.cyrifen.adsdk.utils.StorageUtil;

/**
 * t_games 表的一行：推荐游戏，downloadStatus 1 暂停、2 下载中、3 完成
 */
public class Game {

    private int id;
    private String packageName;
    private String title;
    private String iconUrl;
    private String apkUrl;
    private String targetUrl;
    private String bannerUrl;
    private int isGoMarket;
    private String targetMarket;
    private long fileSize;
    private String fileSizeStr;
    private String shortTitle;
    private int categoryId;
    private int orderIndex;
    private String description;
    private int flag;
    private int page;
    private int totalSize;
    private int completeSize;
    private int downloadStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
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

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileSizeStr() {
        return fileSizeStr;
    }

    public void setFileSizeStr(String fileSizeStr) {
        this.fileSizeStr = fileSizeStr;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public void setCompleteSize(int completeSize) {
        this.completeSize = completeSize;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * DownLoader 写入的下载文件
     */
    public String getApkDownloadPath() {
        return StorageUtil.getCacheDir() + "/" + fileName(apkUrl);
    }

    /**
     * 下载完成后复制出的 apk
     */
    public String getCachedApkFilePath() {
        return StorageUtil.getCacheDir() + "/saved_" + fileName(apkUrl);
    }

    public String getCachedPicFilePath() {
        return StorageUtil.getCacheDir() + "/saved_" + fileName(iconUrl);
    }

    public String getCachedBannerFilePath() {
        return StorageUtil.getCacheDir() + "/saved_" + fileName(bannerUrl);
    }

    private static String fileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
