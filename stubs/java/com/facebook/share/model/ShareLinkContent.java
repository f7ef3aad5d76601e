// Stand-in for the Facebook share SDK: a link to share, keeping what it was given.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	private Uri contentUrl;
	private String contentDescription;
	private String contentTitle;

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public static class Builder {
		private final ShareLinkContent content = new ShareLinkContent();

		public Builder setContentUrl(Uri url) {
			content.contentUrl = url;
			return this;
		}

		public Builder setContentDescription(String description) {
			content.contentDescription = description;
			return this;
		}

		public Builder setContentTitle(String title) {
			content.contentTitle = title;
			return this;
		}

		/**
		 * Returns the same instance on every call, unlike the Facebook SDK, which builds a new
		 * object each time, so later setter calls change content already built.
		 */
		public ShareLinkContent build() {
			return content;
		}
	}
}
