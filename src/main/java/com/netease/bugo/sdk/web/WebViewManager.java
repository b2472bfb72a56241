/*
 * The web client of one page: reports load completion and navigation to the page's listener, which
 * the activity showing the page sets.
 */
package com.netease.bugo.sdk.web;

import com.netease.bugo.sdk.ui.activity.BaseActivity;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebViewManager extends WebViewClient {

    private BaseActivity activity;
    private String vid;
    private PageManager.PageListener listener;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setListener(PageManager.PageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageFinished();
        }
    }

    /**
     * A preloaded page has no listener yet and loads the url itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return listener != null && listener.onNavigate(view, url);
    }
}
