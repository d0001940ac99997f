/*
 * The application object. The host creates it from the manifest and calls onCreate before any
 * other part of the app runs; it keeps itself so that classes without a context of their own, such
 * as Prefs, can reach it.
 */
package com.zalmezo.hdmi_in;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Null until the host has called onCreate.
     */
    public static MyApplication getInstance() {
        return mInstance;
    }
}
