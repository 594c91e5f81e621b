/*
 * Prepares an index popup promotion. startPopupThread downloads the APK (skipped for landing
 * pages) and the picture into the cache, with up to four attempts each. finishDownload records
 * each completion in the promotion table and sets a static flag. Once both flags are true it posts
 * a message to mHandler, which hands the promotion to AppEntranceUtil.popup. The flags are
 * class-wide, so overlapping calls share them.
 */
package com.cyrifen.adsdk.service;

import android.os.Handler;
import android.os.Message;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.database.PromotionDAOImpl;
import com.cyrifen.adsdk.model.Promotion;
import com.cyrifen.adsdk.utils.ApiUtils;
import com.cyrifen.adsdk.utils.AppEntranceUtil;
import com.cyrifen.adsdk.utils.DownloadUtil;
import com.cyrifen.adsdk.utils.FileUtil;
import com.cyrifen.adsdk.utils.StorageUtil;

import java.io.File;

public class PopupService {
    /**
     * Reset by startPopupThread and set by finishDownload. A side whose retries run out keeps its
     * flag false, and the popup never appears for that call.
     */
    private static boolean isPopupApkFinished = false;
    private static boolean isPopupPicFinished = false;

    /**
     * Binds to the Looper of the thread that first initializes the class, so AppEntranceUtil.popup
     * runs there rather than on a download callback thread.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("********************************** receive a message from index popup: " + msg.obj);
            Promotion promotion = (Promotion) msg.obj;
            switch (msg.what) {
                case 1:
                    AppEntranceUtil.popup(promotion);
                    break;
            }
        }
    };
    public static void startPopupThread(Promotion p) {
        // Reset first, because a cached file completes synchronously inside the calls below.
        isPopupApkFinished = false;
        isPopupPicFinished = false;
        // A landing-page promotion has no APK to fetch, so only the picture controls when the
        // popup appears.
        if (p.isLandingPage())
            isPopupApkFinished = true;
        else
            popupApkCheckAndDownload(p, 0);
        popupPicCheckAndDownload(p, 0);
    }


    private static void popupApkCheckAndDownload(final Promotion promotion, final int retryCount) {
        final int promotionId = promotion.getId();
        final String url = promotion.getApkUrl();
        final String saveName = promotion.getApkFileName();
        final String cachedFilePath = promotion.getCachedApkFilePath();
        // tryCount counts attempts and is 1 on the first call. Retries continue while it is at
        // most 3, so the fourth failed attempt is final.
        final int tryCount = retryCount + 1;

        File checkFile = new File(cachedFilePath);
        // An existing saved_ file from an earlier run counts as done, without a network request.
        if (checkFile.exists()) {
            System.out.println("cached file exist: " + checkFile.getPath());
            finishDownload(promotionId, true, promotion);
        } else {
            DownloadUtil downloadUtil = DownloadUtil.get();
            downloadUtil.download(url, StorageUtil.getCacheDir(), saveName, new DownloadUtil.OnDownloadListener() {

                public void onDownloadSuccess(File file) {
                    // Moves the download to the saved_ cache path, which the existence check reads
                    // on later runs.
                    FileUtil.renameFile(file.getPath(), cachedFilePath);
                    finishDownload(promotionId,true, promotion);
                    ApiUtils.sendAccessLog("109_8_0_0_0");
                    System.out.println("index popup apk download successful");
                }

                public void onDownloading(int progress) {
                    System.out.println("index popup startSilentDownload " + url + " progress: " + progress);
                }


                @Override
                public void onDownloadFailed(Exception e) {
                    if (tryCount <= 3) {
                        // Re-enters the method, so each retry first checks the cache again; the
                        // log line follows the retry call.
                        popupApkCheckAndDownload(promotion, tryCount);
                        System.out.println("popupApkCheckAndDownload " + url + " onDownloadFailed. Retry..." + tryCount);
                    } else {
                        System.out.println("popupApkCheckAndDownload " + url + " onDownloadFailed. Final..." + tryCount);
                        ApiUtils.sendAccessLog("109_9_0_0_0");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private static void popupPicCheckAndDownload(final Promotion promotion, final int retryCount) {
        final int promotionId = promotion.getId();
        final String url = promotion.getPicUrl();
        final String saveName = promotion.getPicFileName();
        final String cachedFilePath = promotion.getCachedPicFilePath();
        // Same attempt counting and retry limit as the APK download.
        final int tryCount = retryCount + 1;

        File checkFile = new File(cachedFilePath);
        if (checkFile.exists()) {
            System.out.println("cached file exist: " + checkFile.getPath());
            finishDownload(promotionId,false, promotion);
        } else {
            DownloadUtil downloadUtil = DownloadUtil.get();
            downloadUtil.download(url, StorageUtil.getCacheDir(), saveName, new DownloadUtil.OnDownloadListener() {

                public void onDownloadSuccess(File file) {
                    // Renamed before finishDownload, so the saved_ picture path already exists by
                    // the time the popup message can be sent.
                    FileUtil.renameFile(file.getPath(), cachedFilePath);
                    finishDownload(promotionId, false, promotion);
                    ApiUtils.sendAccessLog("109_6_0_0_0");
                    System.out.println("popupPicCheckAndDownload download successful..." + tryCount);
                }


                public void onDownloading(int progress) {
                    System.out.println("index popup pic startSilentDownload " + url + " progress: " + progress);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    if (tryCount <= 3) {
                        // Retries by re-entering the method with the updated attempt count.
                        popupPicCheckAndDownload(promotion, tryCount);
                        System.out.println("popupPicCheckAndDownload " + url + " onDownloadFailed. Retry..." + tryCount);
                    } else {
                        System.out.println("popupPicCheckAndDownload " + url + " onDownloadFailed. Final..." + tryCount);
                        ApiUtils.sendAccessLog("109_7_0_0_0");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Stores DOWNLOAD_STATUS_FINISHED for the side that completed. The popup message goes out only
     * when the second side finishes, in either order.
     */
    private static void finishDownload(int promotionId, boolean withApk, Promotion p) {
        PromotionDAOImpl promotionDAOImpl = new PromotionDAOImpl(AdSdk.getInstance().mContext);
        if (withApk) {
            promotionDAOImpl.updateApkDownloadStatus(promotionId, Promotion.DOWNLOAD_STATUS_FINISHED);
            isPopupApkFinished = true;
        } else {
            promotionDAOImpl.updatePicDownloadStatus(promotionId, Promotion.DOWNLOAD_STATUS_FINISHED);
            isPopupPicFinished = true;
        }
        // For a landing page the APK flag was already set in startPopupThread, so the picture
        // alone triggers the popup.
        if (isPopupPicFinished && isPopupApkFinished) {
            Message message = mHandler.obtainMessage();
            message.what = 1;
            message.obj = p;
            mHandler.sendMessage(message);
        }
    }

}
