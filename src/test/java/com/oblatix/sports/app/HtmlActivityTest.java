package com.oblatix.sports.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.GeolocationPermissions;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

	@Test
	public void helpPageGetsParametersAndAppLinksNavigate() {
		for (Class<? extends Activity> c : java.util.List.of(HtmlActivity.class, ConnectHelpHtmlActivity.class)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), c)
					.setData(Uri.parse("file:///android_asset/guide/index.html?"));
			Activity page = Robolectric.buildActivity(c, intent).setup().get();
			WebView web = (WebView) page.findViewById(R.id.webview_club);
			assertEquals(c.getName(), "file:///android_asset/guide/index.html?languageCode=en&os=android",
					shadowOf(web).getLastLoadedUrl());
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app-homepage/");
			Intent home = shadowOf(page).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
			assertFalse(page.isFinishing());
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app-back/");
			assertTrue(c.getName(), page.isFinishing());
		}
	}

	@Test
	public void pageGetsLocationOnlyWhenTheUserAllows() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class)
				.setData(Uri.parse("file:///android_asset/guide/index.html?"));
		WebView web = (WebView) Robolectric.buildActivity(HtmlActivity.class, intent).setup().get().findViewById(R.id.webview_club);
		Boolean[] allowed = {null};
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org", callback);
		assertNull(allowed[0]);
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		assertEquals(Boolean.FALSE, allowed[0]);
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org", callback);
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		assertEquals(Boolean.TRUE, allowed[0]);
	}
}
