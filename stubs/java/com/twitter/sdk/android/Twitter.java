// Stand-in for the Twitter kit of Fabric: nothing to start.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
	public Twitter(TwitterAuthConfig authConfig) {}
}
