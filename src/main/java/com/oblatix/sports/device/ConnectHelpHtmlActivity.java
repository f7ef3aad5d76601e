/*
 * Shows connection-help pages in a WebView styled with the help background colour. onCreate
 * chooses the page from the intent data URI, adding language and os parameters for the bundled
 * guide page, or else from the forward_url extra; initViews then loads it. A WebViewClient
 * intercepts special URL prefixes to go back or to return to MainActivity, and shows a loader as
 * ordinary pages start. The chrome client turns JavaScript alerts and confirms into
 * ConfirmInfoDialogs, and every exit path calls the page's stopplay function first.
 */
package com.oblatix.sports.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.oblatix.sports.app.HtmlActivity;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.LoaderDialog;
import com.geonaute.geyeconnect.R;

import java.util.Locale;

public class ConnectHelpHtmlActivity extends HtmlActivity implements OnClickListener {
    private static final String TAG = Logger.getTag(ConnectHelpHtmlActivity.class);

    private WebView webView = null;
    /**
     * Set in onCreate before initViews reads it for the first load.
     */
    private volatile String pageUrl = null;
    /**
     * Message 100 dismisses the loader, and onPageStarted removes any pending 100 before showing
     * it again.
     */
    protected final Handler uiHandler = new DismissHandler(this);
    private View backButton;
    private View closeButton;
    private TextView titleView;
    private String sharedUrl;
    private View topBar;
    /**
     * Set just before leaving through back, so page starts during teardown do not pop up a new
     * loader.
     */
    private boolean finishingFromBack = false;

    public static class HelpWebChromeClient extends WebChromeClient {
        private Activity activity = null;
        private TextView titleView;

        public HelpWebChromeClient(Activity activity, TextView titleView) {
            this.activity = activity;
            this.titleView = titleView;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Grants location to the requesting origin for this session only, because the retain
            // argument is false.
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * Returning true tells the WebView this class shows the dialog. The JavaScript alert stays
         * blocked until the ok button confirms the result.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            String ok = activity.getString(R.string.ok);
            ConfirmInfoDialog.createConfirmDialog(activity, message, ok, null, false, false,
                    null, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case 1: // ok
                                    result.confirm();
                                    ConfirmInfoDialog.dismissDialog(activity);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message,
                JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        /**
         * Each button settles the JsResult and closes the dialog. Other ids leave the result
         * pending.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            String ok = activity.getString(R.string.ok);
            String cancel = activity.getString(R.string.cancel);
            ConfirmInfoDialog.createConfirmDialog(activity, message, ok, cancel, false, false,
                    null, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 0: // cancel
                            result.cancel();
                            ConfirmInfoDialog.dismissDialog(activity);
                            break;
                        case 1: // ok
                            result.confirm();
                            ConfirmInfoDialog.dismissDialog(activity);
                            break;
                        default:
                            break;
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            // Returning false lets the WebView show its default prompt.
            return false;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    }

    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {

        }

        // No loader is shown for app-back or local file URLs, while leaving through back, or when
        // one is already visible.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "start url = " + url);
            if (!url.startsWith("http://app-back/") &&
                    !url.startsWith("file:///")) {
                if (!finishingFromBack) {
                    uiHandler.removeMessages(100);
                    String promptStr = getString(R.string.isloading);
                    if (!LoaderDialog.isLoaderShowing(ConnectHelpHtmlActivity.this)) {
                        LoaderDialog.showLoader(ConnectHelpHtmlActivity.this, promptStr,
                                true, false, null);
                    }
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the WebView abort any page whose certificate fails.
            handler.cancel();
        }

        // Always returns true, so every navigation is handled here. Ordinary URLs reload in this
        // same WebView, app-back acts as back, and app-homepage returns to MainActivity with
        // CLEAR_TOP.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://app-back/")) {
                onBackPressed();
            } else if (url.startsWith("http://app-homepage/")) {
                Intent intent = new Intent(ConnectHelpHtmlActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else {
                view.loadUrl(url);
            }
            return true;
        }
    };

    private static class DismissHandler extends WeakHandler<ConnectHelpHtmlActivity> {

        public DismissHandler(ConnectHelpHtmlActivity ref) {
            super(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectHelpHtmlActivity self = get();
            if (self != null) {
                switch (msg.what) {
                    case 100: {
                        Logger.debug(TAG, "dismissLoaderProgressDialog");
                        LoaderDialog.dismissLoader(self);
                    }
                        break;
                }
            }
        }
    }

    /**
     * Sets the layout and loads pageUrl, so it must run after onCreate has set pageUrl. The cache
     * mode serves cached copies before going to the network.
     */
    private void initViews() {
        Intent intent = getIntent();
        setContentView(R.layout.webview_h5);
        this.sharedUrl = intent.getStringExtra("shared_url");

        backButton = findViewById(R.id.image_back);
        closeButton = findViewById(R.id.image_close);
        topBar = findViewById(R.id.topbar);
        titleView = (TextView) findViewById(R.id.text_title);
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webview_club);
        webView.setBackgroundColor(0);
        topBar.setBackgroundColor(getResources().getColor(R.color.connect_help_bg));
        findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor(R.color.connect_help_bg));
        findViewById(R.id.divider).setBackgroundColor(
                getResources().getColor(R.color.connect_help_bg));
        ((TextView) findViewById(R.id.text_title)).setTextColor(getResources().getColor(R.color.white));
        titleView.setText(R.string.help_to_connect_camera);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        settings.setDatabaseEnabled(true);
        settings.setGeolocationDatabasePath(this.getApplicationContext().getDir("database", 0)
                .getPath());
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new HelpWebChromeClient(this, titleView));
        webView.setWebViewClient(pageClient);
        webView.loadUrl(pageUrl);
    }

    private void stopPlayback() {
        // The try/catch keeps pages without a stopplay function from raising a script error.
        webView.loadUrl("javascript:try{stopplay();}catch(e){}");
    }

    /**
     * Walks back through WebView history first, and leaves the activity only when no history
     * remains.
     */
    private void goBackOrExit() {
        stopPlayback();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishingFromBack = true;
            super.onBackPressed();
        }
    }

    private String lastUrl = null;

    @Override
    public void onBackPressed() {
        goBackOrExit();
    }

    @Override
    public void onClick(View v) {
        // The top-bar back button finishes directly when there is no history, without setting
        // finishingFromBack. The close button always finishes.
        if (v == backButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                stopPlayback();
                finish();
            }
        } else if (v == closeButton) {
            stopPlayback();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String eventType = intent.getStringExtra("event_type");
        // An analytics event is sent only when event_type is present and non-empty.
        if (!TextUtils.isEmpty(eventType)) {
            HiKActionEvent.sendEventWithType(this, "PT_PostMessage", eventType);
        }
        Uri uri = intent.getData();
        // Only this exact asset URI, including its trailing question mark, gets the extra query
        // parameters.
        if (uri != null && "file:///android_asset/guide/index.html?".equals(uri.toString())) {
            // pass the language code and platform to the guide page
            String localeString = Locale.getDefault().toString();
            Logger.debug("haha", "language = " + localeString);
            // zh_TW and zh_HK keep their region, with a hyphen, e.g. zh-TW; every other locale
            // sends only the language, so en_US becomes en.
            if (localeString.equalsIgnoreCase("zh_TW") || localeString.equalsIgnoreCase("zh_HK")) {
                localeString = localeString.replace("_", "-");
                uri = uri.buildUpon()
                        .appendQueryParameter("languageCode", localeString)
                        .appendQueryParameter("os", "android").build();
                Logger.debug("haha", uri.toString());
            } else {
                uri = uri.buildUpon()
                        .appendQueryParameter("languageCode", Locale.getDefault().getLanguage())
                        .appendQueryParameter("os", "android").build();
                Logger.debug("haha", uri.toString());
            }

        }
        // Without a data URI, the forward_url extra is used, which may be null.
        if (uri == null) {
            pageUrl = intent.getStringExtra("forward_url");
        } else {
            pageUrl = uri.toString();
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any loader still showing and asks the page to stop playback before the view
        // goes away.
        super.onDestroy();
        LoaderDialog.dismissLoader(this);
        stopPlayback();
        webView.loadUrl("");
    }

    /**
     * Stops page playback whenever the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }
}
