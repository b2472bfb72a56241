/*
 * Builds pages whose view is the TBS WebView itself, with JavaScript on, the manager as its client
 * and the bridge as bugoJs.
 */
package com.netease.bugo.sdk.web.factory;

import android.content.Context;
import android.view.View;

import com.netease.bugo.sdk.web.BugoJs;
import com.netease.bugo.sdk.web.PageManager;
import com.netease.bugo.sdk.web.WebViewManager;
import com.tencent.smtt.sdk.WebView;

public class DefaultPageFactory implements PageManager.PageFactory {

    @Override
    public WebViewManager createManager() {
        return new WebViewManager();
    }

    @Override
    public View createView(Context context, WebView webView, WebViewManager manager, BugoJs bugoJs, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(manager);
        webView.addJavascriptInterface(bugoJs, "bugoJs");
        webView.loadUrl(url);
        return webView;
    }
}
