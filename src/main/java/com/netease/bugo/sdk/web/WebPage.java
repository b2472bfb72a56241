/*
 * One page of a web activity's stack: its view with the manager and JS bridge wired to it. state is
 * 0 for a shown page, 1 for a preloaded one and -1 for one released by back.
 */
package com.netease.bugo.sdk.web;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.netease.bugo.sdk.ui.activity.BaseActivity;

public class WebPage {

    public int state;
    public int ready;
    public Uri uri;
    public View view;
    public WebViewManager manager;
    public BugoJs bugoJs;
    public BaseActivity activity;

    /**
     * True when this page has a uri with the same scheme, host and path; query and fragment may
     * differ.
     */
    public boolean matches(Uri other) {
        return uri != null
                && TextUtils.equals(uri.getScheme(), other.getScheme())
                && TextUtils.equals(uri.getHost(), other.getHost())
                && TextUtils.equals(uri.getPath(), other.getPath());
    }
}
