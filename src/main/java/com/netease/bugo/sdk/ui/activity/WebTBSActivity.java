/*
 * The concrete web activity that the manifest declares and that an app starts.
 */
package com.netease.bugo.sdk.ui.activity;

public class WebTBSActivity extends WebTBSBaseActivity {
}
