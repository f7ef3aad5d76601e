// Stand-in for the Twitter kit's tweet composer: opens the web tweet form, as the kit does without the Twitter app.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
	public static class Builder {
		private final Context context;
		private String text = "";
		private URL url;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Builder url(URL url) {
			this.url = url;
			return this;
		}

		public void show() {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
					+ Uri.encode(text) + "&url=" + (url == null ? "" : Uri.encode(url.toString())))));
		}
	}
}
