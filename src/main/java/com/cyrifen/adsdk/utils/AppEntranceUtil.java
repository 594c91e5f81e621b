/*
 * Positions the floating app entrance view and shows the self-promotion popup dialog.
 * setAppEntranceLocation turns a location code into padding on the view and returns the Gravity
 * the caller should apply. popup builds an AlertDialog from the promotion's cached picture and
 * reports the display, cancel and button actions through ApiUtils.sendAccessLog.
 */
package com.cyrifen.adsdk.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.cyrifen.adsdk.AdSdk;
import com.cyrifen.adsdk.R;
import com.cyrifen.adsdk.model.Promotion;
import com.cyrifen.adsdk.view.AppEntranceView;

import java.io.File;

public class AppEntranceUtil {

    /**
     * 根据入参 设置对应的内边距，并且返回该位置对应的 Gravity。
     * @param location
     * @param appEntrance
     */
    public static int setAppEntranceLocation(int location, AppEntranceView appEntrance) {
        // Codes 1 to 7 run around the screen edges: 1 top-left, 2 left, 3 bottom-left, 4 bottom, 5
        // bottom-right, 6 right and 7 top-right. Any other value, including 0 or negatives, falls
        // through to top. Padding values are in pixels. Example: 5 pads 20 on the right and 20 at
        // the bottom and returns BOTTOM | RIGHT.
        if (location == 1) {
            appEntrance.setPadding(20, 500, 0, 0);
            return Gravity.TOP | Gravity.LEFT;
        } else if (location == 2) {
            appEntrance.setPadding(20, 20, 0, 0);
            return Gravity.LEFT;
        } else if (location == 3) {
            appEntrance.setPadding(20, 0, 0, 20);
            return Gravity.BOTTOM | Gravity.LEFT;
        } else if (location == 4) {
            appEntrance.setPadding(0, 0, 0, 20);
            return Gravity.BOTTOM;
        } else if (location == 5) {
            appEntrance.setPadding(0, 0, 20, 20);
            return Gravity.BOTTOM | Gravity.RIGHT;
        } else if (location == 6) {
            appEntrance.setPadding(0, 0, 20, 0);
            return Gravity.RIGHT;
        } else if (location == 7) {
            appEntrance.setPadding(0, 500, 5, 0);
            return Gravity.TOP | Gravity.RIGHT;
        } else {
            appEntrance.setPadding(0, 20, 0, 0);
            return Gravity.TOP;
        }
    }

    /**
     * 展示推广弹窗
     * @param promotion
     */
    public static void popup(final Promotion promotion) {

        // Logged before the dialog is built, so this event is sent even if inflation or display
        // fails afterwards.
        ApiUtils.sendAccessLog("108_1_0_0_0", promotion.getTargetUrl());// 展示
        AdSdk sdk = AdSdk.getInstance();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(sdk.activity);
        LayoutInflater inflater = LayoutInflater.from(sdk.activity);
        View promotionDialogView = inflater.inflate(R.layout.popup_promotion_dialog, null);
        ImageView imageView = promotionDialogView.findViewById(R.id.picUrl_imageView);
        ImageView cancelImageView = promotionDialogView.findViewById(R.id.cancel_imageView);
        Button button = promotionDialogView.findViewById(R.id.install_button);//推广按钮
        // The picture is read from its cached file; getCachedPicFilePath must return a non-null
        // path, or new File throws NullPointerException.
        Uri uri = Uri.fromFile(new File(promotion.getCachedPicFilePath()));
        imageView.setImageURI(uri);
        builder.setView(promotionDialogView);

        final android.app.AlertDialog dialog = builder.create();
        dialog.show();

        // Sizing is applied after show(): 97% of device width and 80% of device height. Example: a
        // 1080 × 1920 screen gives 1080 × 97 / 100 = 1047 and 1920 × 80 / 100 = 1536; multiplying
        // before dividing keeps integer precision.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = DeviceUtil.getDeviceWidth(sdk.activity) * 97 / 100;
        layoutParams.height = DeviceUtil.getDeviceHeight(sdk.activity) * 80 / 100;
        dialog.getWindow().setAttributes(layoutParams);

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApiUtils.sendAccessLog("108_3_0_0_0", promotion.getTargetUrl());
                dialog.cancel();
            }
        });

        // A null or empty remark keeps the layout's default button text.
        if (!TextUtils.isEmpty(promotion.getRemark())) {
            button.setText(promotion.getRemark());
        }
        // The market flag is checked before the landing-page test, so a promotion with both set
        // goes to the market. The market and install branches log the package name, while the
        // landing-page branch logs the target URL.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                 * 首先，如果是跳转应用商店的话，就直接跳转，不进行安装
                 * 如果不是跳转应用商店的话，判断 点击对象是落地页还是某个app
                 *      1: 如果是落地页，就跳转
                 *      2: 否则安装已缓存的 apk
                 * */
                if (1 == promotion.getIsGoMarket()) {// 跳转应用商店
                    ApiUtils.sendAccessLog("108_2_1_0_0", promotion.getPackageName());
                    SdkCommonUtils.goMarket(sdk.mContext, promotion.getPackageName(), promotion.getTargetMarket());
                }else if (promotion.isLandingPage()) {// 点击了落地页 需要跳转落地页的模块
                    ApiUtils.sendAccessLog("108_2_0_0_0", promotion.getTargetUrl());
                    SdkCommonUtils.goPageTargetUrl(promotion.getTargetUrl(), sdk.mContext);
                } else {// 点击了去安装
                    ApiUtils.sendAccessLog("108_2_2_0_0", promotion.getPackageName());
                    FileUtil.installApkO(promotion.getCachedApkFilePath());
                }
            }
        });
    }

}
