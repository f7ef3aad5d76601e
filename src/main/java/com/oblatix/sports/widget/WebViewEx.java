/*
 * WebView that can be inflated from layout XML and hands page navigation to a CompatWebViewClient
 * as soon as it is built.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for layouts: pages and the links in them load inside the view.
 */
public class WebViewEx extends WebView {

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new CompatWebViewClient());
	}
}
