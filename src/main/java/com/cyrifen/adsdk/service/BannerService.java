/*
 * Prepares and shows a banner promotion. startBannerThread fetches the APK (unless the promotion
 * is a landing page) and the picture into the cache, with up to four attempts each. Both paths end
 * in finishDownload, which records the status in the promotion table and sets a static flag. When
 * both flags are set, a message goes to mHandler, which calls showBannerAds on the SDK's banner
 * layout to display the cached picture and wire the click action. The flags are shared by every
 * call, so one banner preparation at a time is assumed.
 */
package com.cyrifen.adsdk.service;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.database.PromotionDAOImpl;
import com.cyrifen.adsdk.model.Promotion;
import com.cyrifen.adsdk.utils.ApiUtils;
import com.cyrifen.adsdk.utils.DownloadUtil;
import com.cyrifen.adsdk.utils.FileUtil;
import com.cyrifen.adsdk.utils.ImageUtils;
import com.cyrifen.adsdk.utils.SdkCommonUtils;
import com.cyrifen.adsdk.utils.StorageUtil;

import java.io.File;

public class BannerService {

    /**
     * Static completion flags, reset by startBannerThread; both must be true before the banner is
     * shown. If either download runs out of retries, its flag stays false and no banner appears
     * for that call.
     */
    private static boolean isBannerApkFinished = false;
    private static boolean isBannerPicFinished = false;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * initializes this class. Messages posted from download callbacks are handled on that thread,
     * where the banner views are touched.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("********************************** receive a message from show banner: " + msg.obj);
            Promotion promotion = (Promotion) msg.obj;
            switch (msg.what) {
                case 1:
                    showBannerAds(AdSdk.getInstance().bannerRelativeLayout, promotion);
                    break;
            }
        }
    };

    public static void startBannerThread(Promotion p) {
        // Reset before the downloads start, because a cache hit calls finishDownload synchronously
        // inside the calls below; resetting afterwards would lose that completion.
        isBannerApkFinished = false;
        isBannerPicFinished = false;
        // A landing-page promotion opens a URL on click and has no APK, so the APK side is marked
        // done without downloading.
        if (p.isLandingPage())
            isBannerApkFinished = true;
        else
            bannerApkCheckAndDownload(p, 0);
        bannerPicCheckAndDownload(p, 0);
    }

    private static void bannerApkCheckAndDownload(final Promotion promotion, final int retryCount) {
        final int promotionId = promotion.getId();
        final String url = promotion.getApkUrl();
        final String saveName = promotion.getApkFileName();
        final String cachedFilePath = promotion.getCachedApkFilePath();
        // Attempt number for this call. The first call passes 0, so tryCount is 1. A failure
        // retries while tryCount is at most 3, giving attempts 1 to 4 before the final failure
        // log.
        final int tryCount = retryCount + 1;

        File checkFile = new File(cachedFilePath);
        // An earlier successful run leaves the renamed saved_ file, so its presence counts as
        // finished and no network request is made.
        if (checkFile.exists()) {
            System.out.println("banner cached file exist: " + checkFile.getPath());
            finishDownload(promotionId, true, promotion);
        } else {
            DownloadUtil downloadUtil = DownloadUtil.get();
            downloadUtil.download(url, StorageUtil.getCacheDir(), saveName, new DownloadUtil.OnDownloadListener() {

                public void onDownloadSuccess(File file) {
                    // The download lands under the plain file name. Renaming it to the saved_ path
                    // is what makes the existence check above hit on the next run.
                    FileUtil.renameFile(file.getPath(), cachedFilePath);
                    finishDownload(promotionId, true, promotion);
                    ApiUtils.sendAccessLog("112_0_0_0_0");
                    System.out.println("banner apk download successful");
                }


                public void onDownloading(int progress) {
                    System.out.println("banner startSilentDownload " + url + " progress: " + progress);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    // Retries by re-entering the whole method, so the cache check runs again
                    // before each new download.
                    if (tryCount <= 3) {
                        System.out.println("bannerApkCheckAndDownload" + url + " onDownloadFailed. Retry ..." + tryCount);
                        bannerApkCheckAndDownload(promotion, tryCount);
                    } else {
                        System.out.println("bannerApkCheckAndDownload" + url + " onDownloadFailed. Final ..." + tryCount);
                        ApiUtils.sendAccessLog("112_1_0_0_0");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private static void bannerPicCheckAndDownload(final Promotion promotion, final int retryCount) {
        final int promotionId = promotion.getId();
        final String url = promotion.getPicUrl();
        final String saveName = promotion.getPicFileName();
        final String cachedFilePath = promotion.getCachedPicFilePath();
        final int tryCount = retryCount + 1;

        File checkFile = new File(cachedFilePath);
        if (checkFile.exists()) {
            System.out.println("banner pic cached file exist: " + checkFile.getPath());
            finishDownload(promotionId, false, promotion);
        } else {
            DownloadUtil downloadUtil = DownloadUtil.get();
            downloadUtil.download(url, StorageUtil.getCacheDir(), saveName, new DownloadUtil.OnDownloadListener() {

                public void onDownloadSuccess(File file) {
                    FileUtil.renameFile(file.getPath(), cachedFilePath);
                    finishDownload(promotionId, false, promotion);
                    ApiUtils.sendAccessLog("112_2_0_0_0");
                    System.out.println("banner pic download successful.." + tryCount);
                }


                public void onDownloading(int progress) {
                    System.out.println("banner pic startSilentDownload " + url + " progress: " + progress);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    if (tryCount <= 3) {
                        System.out.println("bannerPicCheckAndDownload " + url + " onDownloadFailed. Retry..." + tryCount);
                        bannerPicCheckAndDownload(promotion, tryCount);
                    } else {
                        System.out.println("bannerPicCheckAndDownload " + url + " onDownloadFailed. final..." + tryCount);
                        ApiUtils.sendAccessLog("112_3_0_0_0");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sets only the flag for the side that finished. The display message is sent when the second
     * side completes, in whichever order the two finish.
     */
    private static void finishDownload(int promotionId, boolean withApk, Promotion p) {
        PromotionDAOImpl promotionDAOImpl = new PromotionDAOImpl(AdSdk.getInstance().mContext);
        if (withApk) {
            promotionDAOImpl.updateApkDownloadStatus(promotionId, Promotion.DOWNLOAD_STATUS_FINISHED);
            isBannerApkFinished = true;
        } else {
            promotionDAOImpl.updatePicDownloadStatus(promotionId, Promotion.DOWNLOAD_STATUS_FINISHED);
            isBannerPicFinished = true;
        }

        // For a landing page the APK flag is already true, so the picture finishing alone triggers
        // the display.
        if (isBannerPicFinished && isBannerApkFinished) {
            Message message = mHandler.obtainMessage();
            message.what = 1;
            message.obj = p;
            mHandler.sendMessage(message);
        }
    }

    public static void showBannerAds(RelativeLayout bannerRelativeLayout, final Promotion promotion) {

        final AdSdk adSdk = AdSdk.getInstance();
        FileUtil.getFileUri(promotion.getCachedPicFilePath());
        // Expects the layout's first child to be an ImageView; any other view type fails the cast.
        ImageView bannerImage = (ImageView) bannerRelativeLayout.getChildAt(0);
        bannerImage.setVisibility(View.VISIBLE);
        ImageUtils.displayBitmap(promotion.getCachedPicFilePath(), bannerImage, 1d);
        // Logs an impression with the target URL each time the banner is shown.
        ApiUtils.sendAccessLog("110_1_0_0_0", promotion.getTargetUrl());
        bannerImage.setVisibility(View.VISIBLE);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("110_3_0_0_0", promotion.getTargetUrl());
                // Click actions are checked in order: a market redirect when isGoMarket is 1, then
                // a landing page, and otherwise installation of the cached APK. That APK exists
                // only if its download finished.
                if (promotion.getIsGoMarket() == 1) {
                    SdkCommonUtils.goMarket(adSdk.mContext, promotion.getPackageName(), promotion.getTargetMarket());
                } else if (promotion.isLandingPage()) {
                    SdkCommonUtils.goPageTargetUrl(promotion.getTargetUrl(), adSdk.mContext);
                } else {
                    FileUtil.installApkO(promotion.getCachedApkFilePath());
                }
            }
        });

    }
}
