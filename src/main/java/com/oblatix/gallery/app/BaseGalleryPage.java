/*
 * Abstract base for one gallery page that is drawn inside a host activity. attachHost stores the
 * host and extras, looks up the activity's shared top bar, bottom bar and button views, and then
 * calls the subclass binding hooks that use them. onStart rebinds those hooks, delivers any stored
 * activity result, registers the battery receiver when the page's flags ask for screen-on or
 * show-when-locked, and finally calls onResume. onPause unregisters the receiver under the same
 * flag test. The delete and publish flows show a ConfirmInfoDialog and then call the subclass's
 * performDelete or startPublish.
 */
package com.oblatix.gallery.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.gallery.data.LocalVideo;
import com.oblatix.gallery.ui.GLView;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

public abstract class BaseGalleryPage {

	protected ImageView backButton;
	protected TextView titleView;
	protected RelativeLayout topBar;
	protected RelativeLayout bottomBar;
	protected ImageView leftButton = null;
	protected ImageView rightButton = null;
	protected TextView middleButton = null;
	protected PageHost host;
	protected Bundle extras;
	/**
	 * setResult writes into this holder only when it has been set; it is never created here.
	 */
	protected PendingResult resultData;
	/**
	 * A result waiting for the next onStart, where it is passed to onActivityResult and then
	 * cleared.
	 */
	protected PendingResult pendingResult;
	protected static class PendingResult {
		public int requestCode;
		public int resultCode;
		public Intent resultData;
	}
	protected int flags;
	protected ImageView infoButton;
	protected TextView locationView;
	protected View emptyAlbumView;

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
		}
	};

	/**
	 * Last charging state seen by batteryReceiver; applyWindowFlags turns the screen flags on only
	 * while this is true.
	 */
	private boolean charging = false;

	/**
	 * Registered in onStart and unregistered in onPause, in both cases only when flags has
	 * FLAG_SHOW_WHEN_LOCKED or FLAG_KEEP_SCREEN_ON set.
	 */
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// A non-zero "plugged" value means any power source is attached; a missing extra
				// defaults to 0 and counts as not charging.
				boolean charging = intent.getIntExtra("plugged", 0) != 0;
				// Battery broadcasts also arrive for level changes, so the window attributes are
				// rewritten only when the plugged state actually flips.
				if (charging == BaseGalleryPage.this.charging) {
					return;
				}

				BaseGalleryPage.this.charging = charging;

				// The host must be an Activity for this cast to work. The attributes are copied
				// out, changed, and then written back with setAttributes so the change takes
				// effect.
				Window window = ((Activity) host).getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				applyWindowFlags(params);
				window.setAttributes(params);
			}
		}
	};

	protected BaseGalleryPage() {
	}

	public abstract void performDelete(Object item);
	public abstract void onPublishClicked();
	public abstract void onDeleteClicked();
	public abstract void showBottomBar();
	public abstract void bindInfoButton();
	public abstract void bindBottomButtons();

	protected void onSaveState(Bundle outState) {
	}

	protected void setResult(int result, Intent data) {
		if (resultData != null) {
			resultData.resultCode = result;
			resultData.resultData = data;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	/**
	 * Closes this page through the data manager; subclasses that override this call it last, after
	 * their own cleanup.
	 */
	protected void onBackPressed() {
		host.getDataManager().finishPage(this);
	}

	protected void onResume() {

	}

	/**
	 * Uses the same flag test as onStart. flags must therefore not change between onStart and
	 * onPause, or Android is asked to unregister a receiver that was never registered.
	 */
	protected void onPause() {
		if ((flags & (FLAG_SHOW_WHEN_LOCKED | FLAG_KEEP_SCREEN_ON)) != 0) {
			((Activity) host).unregisterReceiver(batteryReceiver);
		}
	}

	protected void onPageCreated(Bundle data, Bundle restoreState) {
	}

	protected void onConfigurationChanged(Configuration config) {
	}

	protected void attachContentPane(GLView glView) {
		host.getGLRoot().setContentPane(glView);
	}

	/**
	 * A null item does nothing. A single item gets the single-file message, while an ArrayList
	 * gets the plural message with its size, for example 3 for three files. In the dialog, view id
	 * 1 dismisses it and calls performDelete; id 0 only dismisses.
	 */
	protected void confirmDelete(final Object item) {
		if (item == null)
			return;
		String content = host.getAndroidContext().getString(
				R.string.delete_the_file);
		if (item instanceof ArrayList<?>) {
			int size = ((ArrayList<?>) item).size();
			content = String.format(host.getAndroidContext().getString(
					R.string.delete_the_multi_file), size);
		}
		ConfirmInfoDialog.createConfirmDialog(
				(Activity) host,
				content,
				host.getAndroidContext().getString(
						R.string.ok),
				host.getAndroidContext().getString(
						R.string.cancel), true, true, null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int id = v.getId();

						switch (id) {
						case 0:
							ConfirmInfoDialog
									.dismissDialog((Activity) host);
							break;
						case 1:
							ConfirmInfoDialog
									.dismissDialog((Activity) host);
							performDelete(item);
							break;

						default:
							break;
						}

					}
				});
	}

	/**
	 * When DeviceUtils.isNetworkReady() is true, a dialog is shown first: view id 0 goes on to
	 * startPublish and id 1 opens the system Wi-Fi settings. Otherwise publishing starts at once.
	 */
	public void publishVideo(final LocalVideo item) {

		if (DeviceUtils.isNetworkReady()) {
			ConfirmInfoDialog.createConfirmDialog((Activity) host, host.getAndroidContext()
					.getString(R.string.publish_video_check_wifi), host.getAndroidContext()
					.getString(R.string.connect_device4), host.getAndroidContext().getString(
					R.string.continue_publish), true, true, null,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int id = v.getId();

							switch (id) {
							case 0:
								ConfirmInfoDialog.dismissDialog((Activity) host);
								startPublish(item, (Activity) host);
								break;
							case 1:
								ConfirmInfoDialog.dismissDialog((Activity) host);
								Intent intent = new Intent(
										"android.settings.WIFI_SETTINGS");
								host.startActivity(intent);
								break;

							default:
								break;
							}

						}
					});

		} else {

			startPublish(item, (Activity) host);
		}

	}

	/**
	 * Does nothing here; subclasses supply the real publishing flow.
	 */
	public void startPublish(LocalVideo item, Activity from) {

	}

	protected void setBottomBarVisible(boolean visible) {
		if (visible) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}
	}

	protected void setEmptyAlbumVisible(boolean visible) {
		if (visible) {
			emptyAlbumView.setVisibility(View.VISIBLE);
		} else {
			emptyAlbumView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each view must exist in the host activity's layout. The binding hooks run only after every
	 * lookup because subclasses use these fields inside them.
	 */
	void attachHost(PageHost host, Bundle data) {
		this.host = host;
		extras = data;
		topBar = (RelativeLayout) ((Activity) host).findViewById(R.id.topbar);
		bottomBar = (RelativeLayout) ((Activity) host)
				.findViewById(R.id.bottombar);
		leftButton = (ImageView) ((Activity) host)
				.findViewById(R.id.btn_bottom_left);
		rightButton = (ImageView) ((Activity) host)
				.findViewById(R.id.btn_bottom_right);
		middleButton = (TextView) ((Activity) host)
				.findViewById(R.id.btn_bottom_middle);

		infoButton = (ImageView) ((Activity) host)
				.findViewById(R.id.media_info_btn);
		titleView = (TextView) ((Activity) host)
				.findViewById(R.id.text_title);
		backButton = (ImageView) ((Activity) host)
				.findViewById(R.id.image_back);
		emptyAlbumView = ((Activity) host).findViewById(R.id.empty_album);
		locationView = (TextView) ((Activity) host)
				.findViewById(R.id.text_location);
		
		bindInfoButton();
		bindBottomButtons();


	}

	/**
	 * Page-level bits stored in flags, separate from the WindowManager flags; either bit turns on
	 * battery tracking.
	 */
	public static final int FLAG_SHOW_WHEN_LOCKED = 1;
	public static final int FLAG_KEEP_SCREEN_ON = 2;
	
	/**
	 * The three window flags are added only while charging and with a page flag set, and removed
	 * otherwise. For example, with flags = 2, plugging in adds them and unplugging clears them
	 * again.
	 */
	void applyWindowFlags(WindowManager.LayoutParams params) {
		if (charging && (flags & (FLAG_SHOW_WHEN_LOCKED | FLAG_KEEP_SCREEN_ON)) != 0) {
			params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
		} else {
			params.flags &= ~(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}
	}

	protected boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	private boolean stopped = false;
	void onStart() {
		Activity activity = (Activity) host;
		
		bindInfoButton();
		bindBottomButtons();
		// The field is cleared before dispatch, so each stored result is delivered at most once.
		PendingResult pendingResult = this.pendingResult;
		if (pendingResult != null) {
			this.pendingResult = null;
			onActivityResult(pendingResult.requestCode, pendingResult.resultCode,
					pendingResult.resultData);
		}
		if ((flags & (FLAG_SHOW_WHEN_LOCKED | FLAG_KEEP_SCREEN_ON)) != 0) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			activity.registerReceiver(batteryReceiver, filter);
		}
		onResume();
	}
	
	/**
	 * Hides the empty-album placeholder because it lives in the host's shared layout, not in this
	 * page.
	 */
	protected void onStopped() {
		stopped = true;
		setEmptyAlbumVisible(false);
	}
	
	boolean isStopped() {
		return stopped;
	}
	
}
