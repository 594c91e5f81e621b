/*
 * Keeps one Context for the whole process behind a weak reference, so that static helpers such as
 * ApiUtils and CommonUtils can reach the application context. init must run before any call to
 * getContext.
 */
package com.fenrato.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * @Description: 全局工具类
 */
public class BaseUtils {

    private static final String ERROR_INIT = "Initialize BaseUtils with invoke init()";

    //提防内存泄漏
    private static WeakReference<Context> mWeakReferenceContext;

    /**
     * 初始化过程需要尽早，防止其他需要context的工具类在使用时没有初始化
     * init BaseUtils. init(this) in {@link android.app.Application#onCreate()}
     **/
    public static void init(Context application) {
        mWeakReferenceContext = new WeakReference<>(application);
    }

    //弱引用获取，防止内存泄漏
    public static Context getContext() {
        if (mWeakReferenceContext == null) {
            // Thrown when getContext is called before init has ever run.
            throw new IllegalArgumentException(ERROR_INIT);
        }
        return mWeakReferenceContext.get().getApplicationContext();
    }
}
