/*
 * Base activity that gives subclasses the application instance and a main-thread Handler, reports
 * pause and resume to the analytics agent, and keeps the activity on the event bus from onCreate
 * to onDestroy, so subclass event methods still run while it is stopped.
 */
package com.oblatix.sports.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class RootActivity extends FragmentActivity {
	protected DomorApplication app = null;

	public boolean active = false;
	public boolean visible = true;
	public boolean finishing = false;
	public boolean stopped = false;

	public Handler handler = new Handler();

	/**
	 * Empty handler; it gives the registered class an onEvent method for the event bus to find.
	 */
	public void onEvent(TokenInValidEvent event) {

	}

	/**
	 * Neither override calls super, so the base view and fragment state is not saved or restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.app = DomorApplication.getInstance();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public static class TokenInValidEvent {}

	public static class LoginStateChangedEvent {

	}
}
