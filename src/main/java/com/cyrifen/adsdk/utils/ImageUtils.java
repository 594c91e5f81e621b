package com.cyrifen.adsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageUtils {

    /**
     * 显示本地图片（按 scale 缩放）；http(s) 地址交给 Glide 加载
     */
    public static void displayBitmap(String pathOrUrl, final ImageView imageView, double scale) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            // 不用 into(imageView)：调用方会给该 View 设置 tag，Glide 的 ViewTarget 也要用 tag
            Glide.with(imageView.getContext()).load(pathOrUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imageView.setImageBitmap(resource);
                }
            });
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
