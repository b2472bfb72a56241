/*
 * Keeps the pages it preloaded so that a web activity can take one over instead of loading the url
 * anew. A page that back released (state -1) is reused by the next preload; a page whose activity
 * finishes is forgotten, as its view is destroyed.
 */
package com.netease.bugo.sdk.web;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.netease.bugo.sdk.core.BugoSDK;
import com.netease.bugo.sdk.web.factory.DefaultPageFactory;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;

public class PageManager {

    public interface PageFactory {
        WebViewManager createManager();

        View createView(Context context, WebView webView, WebViewManager manager, BugoJs bugoJs, String url);
    }

    public interface PageListener {
        void onPageFinished();

        boolean onNavigate(View view, String url);
    }

    private static PageManager instance;

    private ArrayList<WebPage> pages = new ArrayList<>();

    private PageFactory pageFactory = new DefaultPageFactory();

    public static synchronized PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
        }
        return instance;
    }

    /**
     * Loads url into a released page of its own, or else into a new page, and returns that page in
     * state 1.
     */
    public WebPage preload(String url) {
        WebPage page = null;
        for (WebPage released : pages) {
            if (released.state == -1) {
                page = released;
                break;
            }
        }
        if (page != null) {
            ((WebView) page.view).loadUrl(url);
        } else {
            Context context = BugoSDK.getInstance().getContext();
            page = new WebPage();
            page.manager = pageFactory.createManager();
            page.bugoJs = new BugoJs();
            page.view = pageFactory.createView(context, new WebView(context), page.manager, page.bugoJs, url);
            page.ready = 1;
            pages.add(page);
        }
        page.state = 1;
        page.uri = Uri.parse(url);
        return page;
    }

    /**
     * The first of its pages in that state whose uri matches url, or null.
     */
    public WebPage findPage(String url, int state) {
        Uri uri = Uri.parse(url);
        for (WebPage page : pages) {
            if (page.state == state && page.matches(uri)) {
                return page;
            }
        }
        return null;
    }

    public void release(View view) {
        for (WebPage page : pages) {
            if (page.view == view) {
                if (page.activity != null && page.activity.isFinishing()) {
                    pages.remove(page);
                }
                return;
            }
        }
    }
}
