/*
 * The object that a page's script reaches as bugoJs.
 */
package com.netease.bugo.sdk.web;

import android.webkit.JavascriptInterface;

import com.netease.bugo.sdk.ui.activity.BaseActivity;

public class BugoJs {

    private BaseActivity activity;
    private String vid;
    private volatile boolean preloadFinish;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public boolean isPreloadFinish() {
        return preloadFinish;
    }

    /**
     * The page says its preload is done.
     */
    @JavascriptInterface
    public void preloadFinish() {
        preloadFinish = true;
    }

    /**
     * Answers through WVJBCallbacks['checkX5Extension'] with 1 when the current page has an X5
     * extension, else 0.
     */
    @JavascriptInterface
    public void checkX5Extension() {
        final BaseActivity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.callWvjbCallback("checkX5Extension", String.valueOf(activity.checkX5Extension()));
            }
        });
    }
}
