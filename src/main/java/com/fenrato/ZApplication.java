/*
 * Initializes BaseUtils with the application object when the app process starts.
 */
package com.fenrato;

import android.app.Application;

import com.fenrato.utils.BaseUtils;

public class ZApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BaseUtils.init(this);
    }
}
