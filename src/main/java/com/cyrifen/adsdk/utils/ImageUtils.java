package com.cyrifen.adsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageUtils {

    /**
     * 显示本地图片（按 scale 缩放）；http(s) 地址交给 Glide 加载
     */
    public static void displayBitmap(String pathOrUrl, ImageView imageView, double scale) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            Glide.with(imageView.getContext()).load(pathOrUrl).into(imageView);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(pathOrUrl);
        if (bitmap == null) {
            return;
        }
        if (scale != 1d) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        }
        imageView.setImageBitmap(bitmap);
    }
}
