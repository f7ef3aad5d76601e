// Stand-in for the Twitter kit of Fabric: the app keys are not used.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	public TwitterAuthConfig(String consumerKey, String consumerSecret) {}
}
