package com.oblatix.sports.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.WeakHandler;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.LoaderDialog;
import com.geonaute.geyeconnect.R;

import java.util.Locale;

public class HtmlActivity extends RootActivity implements View.OnClickListener {
	
	private static final String LOG_TAG = Logger.getTag(HtmlActivity.class);
	
	private WebView webView = null;
	/**
	 * Set in onCreate from the intent data before initViews loads it.
	 */
	private volatile String url = null;

	private volatile String lastUrl = null;
	private volatile String lastTitle = null;
	private volatile String lastCover = null;
	private volatile String lastDesc = null;
	private boolean progressEnabled = true;
	protected final Handler dismissHandler = new DismissHandler(this);
	/**
	 * Set by handleBack when the activity is leaving, so onPageStarted stops showing the loader.
	 */
	private boolean exiting = false;
	private String pageTitle = null;
	private View backButton;
	private View closeButton;
	private View shareButton;
	private View topBar;
	private TextView titleView;
	private String sharedUrl = null;
	private String shareTitle = null;
	private String shareDesc = null;
	private String shareCover = null;
	private String title;

	/**
	 * Holds the activity weakly; once get() returns null the message is dropped instead of
	 * touching a dead activity.
	 */
	private static class DismissHandler extends WeakHandler<HtmlActivity>
	{
		public DismissHandler(HtmlActivity realObject)
		{
			super(realObject);
		}

		@Override
		public void handleMessage(Message msg) {
			HtmlActivity realObject = get();
			if (realObject == null) return;

			switch (msg.what) {
			// Sent by onPageFinished 500 ms after a page finishes, and cancelled by onPageStarted
			// if another load begins first.
			case 100:
					Logger.debug(LOG_TAG, "dismissLoaderProgressDialog");
					LoaderDialog.dismissLoader(realObject);
				break;
			default:
				break;
			}
		}
	}

	private void initViews() 
	{
		Intent intent = getIntent();

		setContentView(R.layout.webview_h5);

		sharedUrl = intent.getStringExtra("shared_url");
		backButton = findViewById(R.id.image_back);
		closeButton = findViewById(R.id.image_close);
		shareButton = findViewById(R.id.image_share);
		topBar = findViewById(R.id.topbar);
		titleView = (TextView) findViewById(R.id.text_title);

		backButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		// The share button appears only when the URL, cover, description and title are all
		// present; onCreate fills them before calling this method.
		if(sharedUrl != null && shareCover != null && shareDesc != null && shareTitle != null)
			shareButton.setVisibility(View.VISIBLE);
		else
			shareButton.setVisibility(View.INVISIBLE);

		if(!TextUtils.isEmpty(title))
		{
			titleView.setText(title);
		}

		webView = (WebView) findViewById(R.id.webview_club);
		webView.setBackgroundColor(0);
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even a stale one.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDatabaseEnabled(true);
		// Geolocation permission data is stored in the app's private "database" directory.
		webSettings.setGeolocationDatabasePath(HtmlActivity.this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// A title from the intent fixes the bar's text; without one, the bar follows the page's
		// own title.
		if (TextUtils.isEmpty(title)) {
			webView.setWebChromeClient(new TitleChromeClient(HtmlActivity.this,
					titleView));
		} else {
			webView.setWebChromeClient(new TitleChromeClient(HtmlActivity.this,
					titleView, title));
		}
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(url);
	}

	private WebViewClient webViewClient = new WebViewClient() 
	{
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			Logger.debug(LOG_TAG, "finished url = " + url);
			// Local pages get autoplay() inside try/catch, so a page without that function raises
			// no script error. Command URLs are skipped because they never show a loader.
			if (url.startsWith("file:///"))
			{
				view.loadUrl("javascript:try{autoplay();}catch(e){}");
			}
			else if (!url.startsWith("http://app-back/"))
			{
				dismissHandler.sendEmptyMessageDelayed(100, 500);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			Logger.debug(LOG_TAG, "start url = " + url);
			// The pending dismiss from the previous page is cancelled so it cannot close this
			// page's loader early; the isShowing check keeps loaders from stacking.
			if (!url.startsWith("http://app-back/") && !url.startsWith("file:///") && !exiting)
			{
				HtmlActivity.this.dismissHandler.removeMessages(100);
				String isloading = HtmlActivity.this.getString(R.string.isloading);
				boolean isShowing = LoaderDialog.isLoaderShowing(HtmlActivity.this);
				if (!isShowing) {
					LoaderDialog.showLoader(HtmlActivity.this, isloading, true,
							false, null);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Returning true for every URL means the WebView never navigates by itself. The back
			// and home commands are handled here, open_user URLs are dropped, and everything else
			// loads in this same view.
			if (url.startsWith("http://app-back/")) 
			{
				onBackPressed();
			} // http://app-homepage/ returns to the home page
			else if (url.startsWith("http://app-homepage/")) 
			{
				// CLEAR_TOP returns to an existing MainActivity and removes the activities above
				// it.
				Intent intent = new Intent(HtmlActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if (!url.startsWith("http://open_user/?"))
			{
				view.loadUrl(url);
			}
			return true;// 웹 클라이언트에서 결과 값을 처리하도록 지정합니다
		}
	};

	private void stopPlayback() {
		webView.loadUrl("javascript:try{stopplay();}catch(e){}");
	}

private void handleBack() {
		stopPlayback();
	// The hardware back key walks the WebView history first and leaves the activity only when no
	// history remains.
	if (webView.canGoBack()){
		// 웹뷰 뒤로가기
		webView.goBack();
	}else{
			exiting = true;
		super.onBackPressed();
	}
}


	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	public void onClick(View view) {
		// The bar's back button follows the same order but stops playback only when finishing; the
		// close button always stops playback and finishes.
		if (view == backButton) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				stopPlayback();
				finish();
			}
		} else if (view == closeButton) {
			stopPlayback();
			finish();
		} else if (view == shareButton) {
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Intent intent = getIntent();
		Uri data = intent.getData();
		// Requires non-null intent data. The guide page is given a languageCode parameter with the
		// default language, such as "de", plus os=android.
		if ("file:///android_asset/guide/index.html?".equals(data.toString())) {

			// 언어코드 정보추가
			data = data.buildUpon().appendQueryParameter("languageCode", Locale.getDefault().getLanguage()).appendQueryParameter("os", "android").build();

			Logger.debug("haha", data.toString());
		}
        shareTitle = intent.getStringExtra("urlShareTitle");
        shareCover = intent.getStringExtra("urlShareCover");
        shareDesc = intent.getStringExtra("urlShareDesc");
		// 共享链接
		sharedUrl = intent.getStringExtra("shared_url");
		title = intent.getStringExtra("title");
		// Read after the possible rewrite, so the guide page loads with its added parameters.
		url = data.toString();

		initViews();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the loader so its dialog does not outlive the activity.
		LoaderDialog.dismissLoader(this);

		stopPlayback();
		webView.loadUrl("");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback whenever the activity is no longer visible, not only when it is
		// destroyed.
		stopPlayback();
	}

	public static class TitleChromeClient extends WebChromeClient {

		private String customTitle;
		private Activity activity = null;
		private TextView titleView;

		public TitleChromeClient(Activity activity, TextView titleView) {
			this.activity = activity;
			this.titleView = titleView;
		}

		public TitleChromeClient(Activity activity, TextView titleView,
				String customTitle) {
			this.activity = activity;
			this.titleView = titleView;
			this.customTitle = customTitle;
		}

		// If custom title set, then always use it. Otherwise use html title.
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			// A custom title always wins: with customTitle "Help" and a page title "Guide", the
			// bar shows "Help".
			String titleStr = TextUtils.isEmpty(customTitle) ? title
					: customTitle;

			titleView.setText(titleStr);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Asks the user before the page gets the location.
			ConfirmInfoDialog.createConfirmDialog(activity, activity.getString(R.string.geolocation_prompt, origin),
					activity.getString(R.string.ok), activity.getString(R.string.cancel), false, false, null,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click on the view with id 1 grants access; the final false means
							// the decision is not kept for later requests from this origin.
							callback.invoke(origin, v.getId() == 1, false);
							ConfirmInfoDialog.dismissDialog(TitleChromeClient.this.activity);
						}
					});
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			String okTxt = activity.getString(R.string.ok);
			// Returning true tells the WebView the app shows the alert; the page waits until
			// result.confirm() runs on the OK button, whose id is 1.
			ConfirmInfoDialog.createConfirmDialog(activity, message, okTxt,
					null, false, false, null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							if (id == 1) {
								result.confirm();
								ConfirmInfoDialog
										.dismissDialog(TitleChromeClient.this.activity);
							}
						}
					});

			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			String okTxt = activity.getString(R.string.ok);
			String cancelTxt = activity.getString(R.string.cancel);
			// Id 1 confirms and id 0 cancels, and either choice also closes the dialog.
			ConfirmInfoDialog.createConfirmDialog(activity, message, okTxt,
					cancelTxt, false, false, null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							if (id == 1) {
								result.confirm();
								ConfirmInfoDialog
										.dismissDialog(TitleChromeClient.this.activity);
							} else if (id == 0) {
								result.cancel();
								ConfirmInfoDialog
										.dismissDialog(TitleChromeClient.this.activity);
							}
						}
					});

			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			// Returning false leaves prompt() to the WebView's default handling.
			return false;
		}

	}
}
