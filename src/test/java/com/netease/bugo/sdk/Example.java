/*
 * Starts the library as an app does, under Robolectric: inits BugoSDK, opens the url given as -Durl
 * in WebTBSActivity and prints what the page got. Run: mvn -q test -Dtest=Example -Durl=https://example.com/
 */
package com.netease.bugo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import com.netease.bugo.sdk.core.BugoSDK;
import com.netease.bugo.sdk.ui.activity.WebTBSActivity;
import com.tencent.smtt.sdk.TbsLogReport;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs under Robolectric so the Android classes and the activity lifecycle work on the JVM, and
 * prints instead of asserting, so the output shows what the library did with the given url.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Sends android.util.Log output to the console, so the SDK's log lines appear beside the
        // printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Must come before the activity starts, because PageManager takes its context from BugoSDK
        // when it builds a page.
        BugoSDK.getInstance().init(app);
        TbsLogReport.getInstance(app).setShouldUploadEventReport(false);

        // Falls back to the example address when no -Durl is given.
        String url = System.getProperty("url", "https://example.com/");
        Intent intent = new Intent(app, WebTBSActivity.class).putExtra("url", url);
        // setup() drives create, start and resume, so the url is already opened on return.
        ActivityController<WebTBSActivity> controller = Robolectric.buildActivity(WebTBSActivity.class, intent).setup();

        FrameLayout wrapper = controller.get().findViewById(R.id.webview_wrapper);
        // Pages stack in the wrapper, and the last child is the one on top.
        WebView page = (WebView) wrapper.getChildAt(wrapper.getChildCount() - 1);
        // The shadow of the platform WebView inside the TBS one records loaded urls and evaluated
        // scripts.
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getView());
        System.out.println("pages: " + wrapper.getChildCount());
        System.out.println("url loaded: " + web.getLastLoadedUrl());
        System.out.println("script evaluated: " + web.getLastEvaluatedJavascript());

        // finish() must come before destroy, so the activity is finishing when it closes and the
        // page gets its closing script.
        controller.get().finish();
        controller.pause().stop().destroy();
        System.out.println("script on close: " + web.getLastEvaluatedJavascript());
    }
}
