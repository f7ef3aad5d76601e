// Stand-in for the Facebook share SDK: the share dialog keeps the last content shown and reports no result.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public static ShareLinkContent lastShown;

	public ShareDialog(Activity activity) {}

	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {}

	public void show(ShareLinkContent content) {
		lastShown = content;
	}
}
