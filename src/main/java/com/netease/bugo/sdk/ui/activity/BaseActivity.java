/*
 * Base of the SDK's web activities. Each intent, the first in onCreate and every later one through
 * onNewIntent (the activity is singleTop), carries "url", "vid" and "transparentBackground" and
 * opens one more page; back steps through the pages before it finishes the activity.
 */
package com.netease.bugo.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public abstract class BaseActivity extends Activity {

    protected String vid;
    protected boolean transparentBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        vid = intent.getStringExtra("vid");
        transparentBackground = intent.getBooleanExtra("transparentBackground", false);
        openPage(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (hasPreviousPage()) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads url into the current page on the UI thread.
     */
    public void loadUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlInCurrentPage(url);
            }
        });
    }

    /**
     * A page finished loading, or a preloaded page came to the front.
     */
    void onPageUpdated() {
        updateBackgroundColor();
    }

    abstract void openPage(String url);

    abstract void loadUrlInCurrentPage(String url);

    abstract void goBack();

    abstract boolean hasPreviousPage();

    abstract int getLayoutId();

    abstract void evaluateScript(String script);

    abstract View getCurrentView();

    protected abstract void updateBackgroundColor();

    public abstract void callBridge(String name, String arg);

    public abstract void callWvjbCallback(String method, String arg);

    public abstract int checkX5Extension();
}
