/*
 * Hosts a stack of TBS WebViews inside one activity, kept as an ordered list whose last entry is
 * the visible page. openPage either builds a new page through the page factory or takes over a
 * preloaded page found through PageManager, wires its listener and JS bridge to this activity, and
 * makes it current. Navigation from a shown page can bring a matching preloaded page to the front,
 * and backing out of a page with no history releases it and reveals the page beneath. Script calls
 * go to currentPage, while lifecycle events and background colour loop over every page in the
 * list.
 */
package com.netease.bugo.sdk.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.bugo.sdk.R;
import com.netease.bugo.sdk.web.BugoJs;
import com.netease.bugo.sdk.web.PageManager;
import com.netease.bugo.sdk.web.WebPage;
import com.netease.bugo.sdk.web.factory.DefaultPageFactory;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;

public abstract class WebTBSBaseActivity extends BaseActivity {

    /**
     * Ordered bottom to top: refreshViews adds views in this order, so the last entry is drawn
     * over the others and is kept equal to currentPage. State 0 marks a shown page, 1 a preloaded
     * one and -1 one released by goBack.
     */
    private ArrayList<WebPage> pages= new ArrayList<>();
    private WebPage currentPage;

    private PageManager.PageFactory pageFactory = new DefaultPageFactory();

    /**
     * Looked up in openPage, so openPage must run before refreshViews or any other method adds
     * views to it.
     */
    private FrameLayout mWebviewWrapper;

    /**
     * If {@code from} is a shown page and a preloaded page matches {@code url},
     * brings the preloaded page to the front.
     */
    private boolean showPreloaded(WebView from, String url) {
        // First pass: only navigation that starts from a page in state 0 can be answered with a
        // preloaded page.
        boolean handled = false;

        for(WebPage page : pages) {
            if(page.state == 0 && page.view == from) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            return false;
        }

        // Second pass takes the first state-1 page whose uri matches, marks it shown and makes it
        // current.
        handled = false;
        for(WebPage page: pages) {
            if(page.state == 1 && page.matches(Uri.parse(url))) {
                page.state = 0;
                currentPage = page;

                handled = true;
                break;
            }
        }

        if(handled) {

            Log.v("webview", "显示预载入url" + currentPage.uri.toString());
            // Moving the page to the end and rebuilding the container puts its view on top, e.g.
            // [P, A] with P matched becomes [A, P].
            pages.remove(currentPage);
            pages.add(currentPage);
            refreshViews();
        }

        return handled;
    }

    @Override
    boolean hasPreviousPage() {
        // The WebView's own history comes first; otherwise a previous page exists only when the
        // entry just below the current one is shown, the same checks goBack makes.
        if(((WebView)currentPage.view).canGoBack()) {
            return true;
        }

        if(pages.size() >= 2 && pages.get(pages.size()-2).state == 0) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    void goBack() {

        // Steps back inside the current WebView's history first, so switching pages only happens
        // once that history is exhausted.
        if(((WebView)currentPage.view).canGoBack()) {
            ((WebView)currentPage.view).goBack();
            return;
        }

        if(pages.size() < 2){
            return;
        }

        if(pages.get(pages.size()-2).state != 0){
            return;
        }

        // Marks the page released, clears its uri and moves it to the front: e.g. [X, A, B] with B
        // current becomes [B, X, A] and A becomes current, while B's view is re-added at the
        // bottom under the others.
        currentPage.state = -1;
        currentPage.uri = null;
        PageManager.getInstance().release(currentPage.view);
        pages.remove(currentPage);
        pages.add(0, currentPage);
        currentPage = pages.get(pages.size()-1);
        refreshViews();
    }

    private void refreshViews(){
        // Removing and re-adding every view in list order is what sets the stacking order inside
        // the FrameLayout.
        mWebviewWrapper.removeAllViews();
        for(WebPage page : pages){
            mWebviewWrapper.addView(page.view);
        }
    }

    @Override
    void openPage(String url) {

        mWebviewWrapper = findViewById(R.id.webview_wrapper);

        // When PageManager returns no page for this url, a fresh WebView and page are built here;
        // otherwise the returned page is taken over.
        WebPage foundPage  = PageManager.getInstance().findPage(url, 1);
        if(foundPage == null) {
            WebPage page = new WebPage();
            page.state = 0;
            page.uri = Uri.parse(url);
            page.manager = pageFactory.createManager();
            page.bugoJs = new BugoJs();
            WebView webview = new WebView(this);

            webview.setBackgroundColor(Color.TRANSPARENT);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The raw WebView goes into the container before createView builds page.view from it.
            mWebviewWrapper.addView(webview, layoutParams); // 把webview加入到我们的主布局中
            page.view = pageFactory.createView(this, webview, page.manager, page.bugoJs, url);
            page.ready = 1;
            pages.add(page);

            page.manager.setActivity(this);
            page.manager.setVid(vid);
            // Forwards load completion to onPageUpdated, and returns true from onNavigate only
            // when showPreloaded brought a preloaded page to the front.
            page.manager.setListener(new PageManager.PageListener() {
                @Override
                public void onPageFinished() {
                    WebTBSBaseActivity.this.onPageUpdated();
                }

                @Override
                public boolean onNavigate(View view, String url) {
                    if(showPreloaded((WebView) view, url)) {
                        onPageUpdated();
                        return true;
                    }
                    return false;
                }
            });
            page.bugoJs.setActivity(this);
            page.bugoJs.setVid(vid);
            page.activity = null;
        } else {
            Log.v("webview", "找到预加载:" + url);
            // The taken-over page is marked shown and its manager, listener and bridge are pointed
            // at this activity, as for a new page.
            foundPage.state = 0;
            mWebviewWrapper.addView(foundPage.view);
            pages.add(foundPage);
            foundPage.activity = this;
            foundPage.manager.setActivity(this);
            foundPage.manager.setVid(vid);
            foundPage.manager.setListener(new PageManager.PageListener() {
                @Override
                public void onPageFinished() {
                    WebTBSBaseActivity.this.onPageUpdated();
                }

                @Override
                public boolean onNavigate(View view, String url) {
                    if(showPreloaded((WebView) view, url)) {
                        onPageUpdated();
                        return true;
                    }
                    return false;
                }
            });
            foundPage.bugoJs.setActivity(this);
            foundPage.bugoJs.setVid(vid);
        }

        updateBackgroundColor();

        // Whichever branch ran, the page just added is last in the list, so it becomes current.
        currentPage = pages.get(pages.size()-1);

        // webview_show is sent only while the page's bridge reports that its preload has not
        // finished.
        if(!currentPage.bugoJs.isPreloadFinish()) {
            Log.v("webview", "webview_show");
            callBridge("webview_show" , "{\"url\" : \"" + url + "\"}");
        }

        ((WebView) currentPage.view).getX5WebViewExtension();
    }

    @Override
    void loadUrlInCurrentPage(String url) {
        if(currentPage.view != null){
            ((WebView)currentPage.view).stopLoading();
            ((WebView)currentPage.view).loadUrl(url);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.bugo_activity_web_tbs;
    }

    @Override
    public void callBridge(String name, String arg) {
        if(currentPage.view != null) {
            // The argument is Base64 encoded without line breaks, so it holds no quotes or
            // newlines and fits the single-quoted JS literal; a null arg becomes the text null
            // through String.format, and name is inserted unencoded.
            String arg64 = arg == null ? null : Base64.encodeToString(arg.getBytes(), Base64.NO_WRAP);
            String jsString = String.format("javascript:bugoBridge.run('%s', '%s')",
                    name,
                    arg64
            );

            Log.e("callback", jsString);

            ((WebView)currentPage.view).evaluateJavascript(jsString, null);
        }

    }

    @Override
    void evaluateScript(String script) {
        if(currentPage.view != null) {
            ((WebView)currentPage.view).evaluateJavascript(script, null);
        }
    }

    @Override
    public void callWvjbCallback(String method, String arg) {
        if(currentPage.view != null) {
            // Encodes the argument as callBridge does, but passes it to the entry under method in
            // WVJBCallbacks.
            String arg64 = arg == null ? null : Base64.encodeToString(arg.getBytes(), Base64.NO_WRAP);
            String script = String.format("javascript:WVJBCallbacks['%s']('%s')",
                    method,
                    arg64
            );

            Log.v("callback", script);

            ((WebView)currentPage.view).evaluateJavascript(script, null);
        }
    }

    @Override
    View getCurrentView() {
        return currentPage.view;
    }

    @Override
    protected void updateBackgroundColor() {
        Log.d("WebTBSBaseActivity", "updateBackgroundColor: " + transparentBackground);
        for(WebPage page: pages){
            // White unless transparentBackground is set; the old colour is read only for the log.
            int color = transparentBackground ? Color.TRANSPARENT : Color.WHITE;
            ColorDrawable old = (ColorDrawable) page.view.getBackground();
            Log.d("WebTBSBaseActivity", "webview bg: " + (old != null ? old.getColor() : "null") + " -> " + color);
            page.view.setBackgroundColor(color);
        }
    }

    @Override
    public int checkX5Extension() {
        // Returns 1 when the current page's WebView exposes an X5 extension object, otherwise 0.
        if (((WebView) currentPage.view).getX5WebViewExtension() != null){
            return 1;
        }

        return 0;
    }

    @Override
    protected void onDestroy() {

        // Tells the current page it is closing before any view is released or destroyed; the empty
        // argument is not encoded.
        final String jsString = String.format("javascript:bugoBridge.run('%s', '%s')",
                "closing",
                ""
        );

        evaluateScript(jsString);

        for(WebPage page: pages) {
            if (page.view != null) {
                PageManager.getInstance().release(page.view);
                ((WebView) page.view).destroy();
            }
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {

        // Every page, not only the current one, is paused before the activity's own onPause.
        for(WebPage page: pages) {
            if (page.view != null) {
                ((WebView) page.view).pauseTimers();
                ((WebView) page.view).onPause();
            }
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Reverses onPause: the activity resumes first, then each page's WebView and its timers.
        super.onResume();
        for(WebPage page: pages){
            if (page.view != null) {
                ((WebView) page.view).onResume();
                ((WebView) page.view).resumeTimers();
            }
        }
    }


}
