/*
 * Shows the service agreement in a web view. onCreate removes the window title and sets the
 * layout, then initViews titles the top bar and loads the URL held in a string resource, with
 * JavaScript on. The left top-bar button finishes the activity. Both JSON callbacks from
 * BaseActivity return false without acting on the JSON.
 */
package com.oblatix.sports.social.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;

import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.widget.Topbar;
import com.oblatix.sports.widget.WebViewEx;
import com.geonaute.geyeconnect.R;

import org.json.JSONObject;

/**
 * JavaScript is enabled for the agreement page in initViews.
 */
@SuppressLint({ "SetJavaScriptEnabled"})
public class RegisterDealActivity extends BaseActivity implements
		Topbar.OnTopbarClickListener {

	private Topbar topbar;

	private WebViewEx webView = null;

	// Sets up the top bar and the web view. It must run after
	// setContentView so that findViewById can find them.
	private void initViews() {

		topbar = (Topbar) findViewById(R.id.topbar);
		topbar.setTitle(R.string.service_agreement);
		topbar.setOnTopbarClickListener(RegisterDealActivity.this);
		webView=(WebViewEx)findViewById(R.id.provisiont_wv);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.service_agreement_urls));
	}

	@Override
	protected boolean onJsonMessage(JSONObject json) {
		return false;
	}

	@Override
	protected boolean onJsonResponse(JSONObject json, int operation, int errorCode) {
		return false;
	}
	
	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightClick() {

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView; calling it afterwards
		// throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_deal);
		initViews();
	}

}
