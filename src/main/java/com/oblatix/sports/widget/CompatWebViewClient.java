package com.oblatix.sports.widget;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * onPageStarted is final, so subclasses hook page starts through onPageBegin. Before Honeycomb it
 * is skipped whenever shouldOverrideUrlLoading returns true.
 */
public class CompatWebViewClient extends WebViewClient {

    /**
     * 在 Honeycomb 之前的平台上, 于 onPageStarted 中调用 shouldOverrideUrlLoading,
     * 返回 true 时停止加载
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
                shouldOverrideUrlLoading(view, url)) {
            view.stopLoading();
        } else {
            onPageBegin(view, url, favicon);
        }
    }   

    /**
     * 对于Honeycomb 之前的平台, onPageBegin 会在 shouldOverrideUrlLoading之后调用
     */
    public void onPageBegin(WebView view, String url, Bitmap favicon) {
    }
}
