/*
 * Shows a splash layout and then opens the main screen, but only after two things finish: a
 * 2.4-second timer posted on the activity's handler and a background thread. Each one sets its own
 * flag and then calls startMainIfReady. Before either starts, onCreate registers the Twitter kit
 * with Fabric, stores the app version name in preferences and sets up Umeng analytics.
 */
package com.oblatix.decathlon.sports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.SharedPreferencesUtils;
import com.oblatix.sports.common.Util;
import com.geonaute.geyeconnect.R;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

/**
 * @desc whole project main welcome screen
 */

public class WelcomeActivity extends RootActivity {

	/**
	 * Each flag is set once, one by the timer and one by the background thread; volatile so a
	 * write on one thread is visible to the other when it checks both.
	 */
	private volatile boolean splashTimerDone = false;
	private volatile boolean backgroundDone = false;
	/**
	 * Created with the activity, so its callbacks run on the thread that built it; onDestroy
	 * clears its pending callbacks.
	 */
	private Handler splashHandler = new Handler();

	// initialize the umeng analytic

	private void initAnalytics() {
		MobclickAgent.setDebugMode(false);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);
	}

	// start the main activity once both the splash timer and the background task are done

	private void startMainIfReady() {
		// Both finishers call this, and whichever runs second sees both flags true and opens the
		// main screen, with CLEAR_TOP closing activities above an existing MainActivity in the
		// task.
		if (backgroundDone && splashTimerDone) {
			startActivity(new Intent(getActivity(), MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// Must come right after startActivity to swap the default transition for the zoom
			// animations.
			this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			finish();
		}

	}

	// start a background thread

	private void startBackgroundTask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is set before the check, so if the timer has already fired this thread
				// is the one that opens the main screen.
				backgroundDone = true;
				startMainIfReady();
			}
		}).start();
	}

	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TwitterAuthConfig authConfig = new TwitterAuthConfig(
				"YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		Fabric.with(this, new Twitter(authConfig));

		setContentView(R.layout.welcome);

		SharedPreferencesUtils.saveCurrentVersion(this, Util.getAppVersionName());

		initAnalytics();

		startBackgroundTask();

		// The 2400 ms delay is a minimum display time, because the main screen waits for this
		// timer even when the background thread finishes first.
		splashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				splashTimerDone = true;
				startMainIfReady();
			}
		}, 2400L);
		Logger.debug(
				"haha",
				"locale = " + Locale.getDefault().getCountry() + "-"
						+ Locale.getDefault().getLanguage());

	}

	@Override
	protected void onDestroy() {
		// A splash left before its time opens no main screen.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
