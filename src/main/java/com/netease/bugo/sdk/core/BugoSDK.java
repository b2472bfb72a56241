/*
 * Entry point of the SDK: the app that embeds the library calls init once at start, and the rest of
 * the SDK reads the application context from here.
 */
package com.netease.bugo.sdk.core;

import android.content.Context;

public class BugoSDK {

    private static BugoSDK instance;

    private Context context;

    public static synchronized BugoSDK getInstance() {
        if (instance == null) {
            instance = new BugoSDK();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
