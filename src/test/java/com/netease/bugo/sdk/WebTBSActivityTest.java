/*
 * Drives WebTBSActivity through Robolectric to check how it stacks pages in its webview_wrapper. A
 * new intent adds a page on top, and a preloaded page whose scheme, host and path match is taken
 * over instead of loaded anew. Back goes through the page's history, then through the pages, then
 * finishes, and bridge scripts reach the page on top. The helpers reach the platform WebView
 * inside each TBS WebView to read what its shadow recorded. PageManager is one shared instance
 * across tests, so each test uses distinct urls and closes its activity, which keeps its pages
 * from matching another test's.
 */
package com.netease.bugo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.widget.FrameLayout;

import com.netease.bugo.sdk.core.BugoSDK;
import com.netease.bugo.sdk.ui.activity.WebTBSActivity;
import com.netease.bugo.sdk.web.BugoJs;
import com.netease.bugo.sdk.web.PageManager;
import com.netease.bugo.sdk.web.WebPage;
import com.tencent.smtt.sdk.TbsLogReport;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTBSActivityTest {

    @Before
    public void initSdk() {
        // Sets the context PageManager builds pages with, which preload needs even before any
        // activity exists.
        BugoSDK.getInstance().init(RuntimeEnvironment.getApplication());
        TbsLogReport.getInstance(RuntimeEnvironment.getApplication()).setShouldUploadEventReport(false);
    }

    /**
     * transparentBackground is left out, so the activity reads it as false unless a test adds it.
     */
    private static Intent intent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebTBSActivity.class)
                .putExtra("url", url).putExtra("vid", "v1");
    }

    /**
     * setup() runs create, start and resume, so onCreate has already opened the url.
     */
    private static ActivityController<WebTBSActivity> start(Intent intent) {
        return Robolectric.buildActivity(WebTBSActivity.class, intent).setup();
    }

    private static FrameLayout wrapper(ActivityController<WebTBSActivity> controller) {
        return controller.get().findViewById(R.id.webview_wrapper);
    }

    /** The WebView at index i of the wrapper, the last being the one on top. */
    private static WebView page(ActivityController<WebTBSActivity> controller, int i) {
        FrameLayout wrapper = wrapper(controller);
        // A negative i counts from the end, so -1 is the page on top.
        return (WebView) wrapper.getChildAt(i < 0 ? wrapper.getChildCount() + i : i);
    }

    private static ShadowWebView web(android.view.View view) {
        // getView gives the platform WebView that carries the shadow.
        return shadowOf((android.webkit.WebView) ((WebView) view).getView());
    }

    private static int background(WebView view) {
        // Expects a plain ColorDrawable background, and the cast fails otherwise.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String base64(String text) {
        // NO_WRAP gives a one-line encoding, the form the expected scripts embed.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private static void close(ActivityController<WebTBSActivity> controller) {
        // finish() comes first because release forgets a page only when its activity isFinishing,
        // and the closing script is sent during this close.
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    @Test
    public void opensUrlInNewPage() {
        String url = "https://example.com/open";
        ActivityController<WebTBSActivity> controller = start(intent(url));
        // A url with no preloaded match gets exactly one new page.
        assertEquals(1, wrapper(controller).getChildCount());
        ShadowWebView web = web(page(controller, 0));
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("bugoJs") instanceof BugoJs);
        assertTrue(web.getWebViewClient() != null);
        // On opening, the page gets a webview_show event whose JSON argument holds the url, Base64
        // encoded.
        assertEquals("javascript:bugoBridge.run('webview_show', '" + base64("{\"url\" : \"" + url + "\"}") + "')",
                web.getLastEvaluatedJavascript());
        // White by default; the second activity sets transparentBackground and gets a transparent
        // page.
        assertEquals(Color.WHITE, background(page(controller, 0)));
        close(controller);

        controller = start(intent("https://example.com/open-transparent").putExtra("transparentBackground", true));
        assertEquals(Color.TRANSPARENT, background(page(controller, 0)));
        close(controller);
    }

    @Test
    public void takesOverPreloadedPage() {
        // State 1 makes this page a candidate when the activity looks for a preloaded page
        // matching its url.
        WebPage preloaded = PageManager.getInstance().preload("https://example.com/preloaded?a=1");
        ((BugoJs) web(preloaded.view).getJavascriptInterface("bugoJs")).preloadFinish();

        // Only scheme, host and path have to match.
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/preloaded?b=2"));
        // The preloaded view itself goes into the wrapper, and its state becomes 0, shown.
        assertEquals(1, wrapper(controller).getChildCount());
        assertSame(preloaded.view, page(controller, 0));
        assertEquals(0, preloaded.state);
        // A taken-over page gets no webview_show script, unlike a page opened fresh.
        assertNull(web(preloaded.view).getLastEvaluatedJavascript());

        // Once its activity finishes, the page is forgotten.
        close(controller);
        // Looked up without the query, which matching ignores anyway.
        assertNull(PageManager.getInstance().findPage("https://example.com/preloaded", 0));
    }

    @Test
    public void backGoesThroughHistoryThenPagesThenFinishes() {
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/back-a"));
        WebView first = page(controller, 0);
        // The singleTop activity receives this through onNewIntent and pushes a second page
        // instead of starting another activity.
        controller.newIntent(intent("https://example.com/back-b"));
        assertEquals(2, wrapper(controller).getChildCount());
        WebView second = page(controller, -1);
        assertEquals("https://example.com/back-b", web(second).getLastLoadedUrl());

        // While the top page has history, back navigates inside it and leaves the page order
        // unchanged.
        web(second).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, web(second).getGoBackInvocations());
        assertSame(second, page(controller, -1));

        // With no history left, back moves the top page to the bottom of the wrapper instead of
        // removing it, and the activity stays open.
        web(second).setCanGoBack(false);
        controller.get().onBackPressed();
        assertSame(first, page(controller, -1));
        assertSame(second, page(controller, 0));
        assertFalse(controller.get().isFinishing());

        // With one page and no history, back falls through to the platform and finishes the
        // activity.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // No finish() call here, since back already finished the activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void releasedPreloadedPageIsReusedAndShownOnNavigation() {
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/reuse-a"));
        WebView first = page(controller, 0);
        // Preloaded after the activity opened, so the next intent for reuse-b finds it in state 1.
        WebPage preloaded = PageManager.getInstance().preload("https://example.com/reuse-b");
        controller.newIntent(intent("https://example.com/reuse-b"));
        assertSame(preloaded.view, page(controller, -1));
        // Back releases the taken-over page to state -1 instead of dropping it.
        controller.get().onBackPressed();
        assertEquals(-1, preloaded.state);

        // The next preload reuses the released page and loads the new url into the same view, so
        // no new page is built.
        assertSame(preloaded, PageManager.getInstance().preload("https://example.com/reuse-c"));
        assertEquals(1, preloaded.state);
        assertEquals("https://example.com/reuse-c", web(preloaded.view).getLastLoadedUrl());

        android.webkit.WebView firstView = (android.webkit.WebView) first.getView();
        // Navigation to a url with no preloaded match is left to the WebView, so the call returns
        // false.
        assertFalse(web(first).getWebViewClient().shouldOverrideUrlLoading(firstView, "https://example.com/other"));
        // A url matching a preloaded page is intercepted, and that page is brought on top with
        // state 0.
        assertTrue(web(first).getWebViewClient().shouldOverrideUrlLoading(firstView, "https://example.com/reuse-c"));
        assertSame(preloaded.view, page(controller, -1));
        assertEquals(0, preloaded.state);
        close(controller);
    }

    @Test
    public void loadUrlLoadsIntoCurrentPage() {
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/load"));
        // runOnUiThread runs the load at once here, because the test calls it on the main thread.
        controller.get().loadUrl("https://example.com/load-next");
        assertEquals("https://example.com/load-next", web(page(controller, 0)).getLastLoadedUrl());
        close(controller);
    }

    @Test
    public void scriptsReachCurrentPage() {
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/scripts"));
        ShadowWebView web = web(page(controller, 0));
        controller.get().callBridge("event", "{}");
        // callBridge wraps the event name and an encoded argument into bugoBridge.run.
        assertEquals("javascript:bugoBridge.run('event', 'e30=')", web.getLastEvaluatedJavascript());
        controller.get().callWvjbCallback("method", null);
        // A null argument arrives as the plain text null, without encoding.
        assertEquals("javascript:WVJBCallbacks['method']('null')", web.getLastEvaluatedJavascript());
        close(controller);
        // Closing sends the page a closing event with an empty argument.
        assertEquals("javascript:bugoBridge.run('closing', '')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void checkX5ExtensionAnswersThroughCallback() {
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/x5"));
        ShadowWebView web = web(page(controller, 0));
        ((BugoJs) web.getJavascriptInterface("bugoJs")).checkX5Extension();
        // The answer comes back through the WVJB callback, and under Robolectric it is 0, Base64
        // encoded.
        assertEquals("javascript:WVJBCallbacks['checkX5Extension']('" + base64("0") + "')",
                web.getLastEvaluatedJavascript());
        close(controller);
    }

    @Test
    public void pageEventsReachEveryPage() {
        ActivityController<WebTBSActivity> controller = start(intent("https://example.com/events-a"));
        controller.newIntent(intent("https://example.com/events-b"));
        WebView first = page(controller, 0);
        WebView second = page(controller, 1);

        // Painted red so that a repaint to white can be seen.
        first.setBackgroundColor(Color.RED);
        // A load finishing in the top page updates the background of every page in the stack,
        // including the one below.
        web(second).getWebViewClient().onPageFinished((android.webkit.WebView) second.getView(), "https://example.com/events-b");
        assertEquals(Color.WHITE, background(first));

        // Pause, resume and destroy must each reach every page, not only the one on top.
        controller.pause().resume();
        close(controller);
        for (WebView view : new WebView[] {first, second}) {
            assertTrue(web(view).wasOnPauseCalled());
            assertTrue(web(view).wasOnResumeCalled());
            assertTrue(web(view).wasDestroyCalled());
        }
    }
}
