/*
 * Shows a firmware-upgrade pre-check dialog that asks the camera for its battery and SD card state
 * and reveals the results one row at a time. Creating the view calls recheck, which resets the
 * rows and sends a device request. On reply, onStatusReceived parses the state into cameraStatus
 * and starts a Handler chain: version, then battery after 500 ms, then the SD card and the final
 * summary after 300 ms each. The summary either offers a single upgrade button that opens the
 * download screen, or shows advice with recheck and cancel buttons. Detaching clears the activity,
 * which makes the Handler drop any pending steps.
 */
package com.oblatix.sports.device.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.device.data.DeviceInfo;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.stat.HiKActionEvent;
import com.geonaute.geyeconnect.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckFirmWareUpgradeDialog extends DialogFragment implements
		View.OnClickListener {

	private Activity activity;
	private ImageView versionImage;
	private ImageView batteryImage;
	private ImageView sdcardImage;
	private TextView versionText;
	private TextView batteryText;
	private TextView sdcardText;
	private TextView titleText;
	private TextView batteryAdvice;
	private TextView sdcardAdvice;
	private LinearLayout adviceLayout;
	private LinearLayout buttonLayout;
	private Button leftButton;
	private Button rightButton;
	private Button singleButton;
	private AnimationDrawable spinnerAnimation;
	/**
	 * Holds the dialog most recently created by showCheckDialog.
	 */
	private static CheckFirmWareUpgradeDialog instance;

	/**
	 * Filled by onStatusReceived from the "sd card" and "battery" entries; null means a reply was
	 * null or a recheck is waiting for its reply. Compared values are "normal" and "low" for the
	 * battery, and "no card", "not enough", "error" and "normal" for the card.
	 */
	private CameraStatus cameraStatus = new CameraStatus();

	public class CameraStatus {
		public String sdCardState;
		public String batteryState;
	}

	/**
	 * Steps of the Handler chain in the order they run; each step removes its own pending copies
	 * before scheduling the next.
	 */
	private static final int MSG_CHECK_VERSION = 1;
	private static final int MSG_CHECK_BATTERY = 2;
	private static final int MSG_CHECK_SD_CARD = 3;
	private static final int MSG_CHECK_END = 4;

	/**
	 * Every call creates a new dialog and shows it under the tag "check_upgrade", in the same
	 * transaction that removes the previous one.
	 */
	public static CheckFirmWareUpgradeDialog showCheckDialog(Activity activity) {
		android.app.FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		Fragment previous = activity.getFragmentManager().findFragmentByTag(
				"check_upgrade");
		if (previous != null) {
			ft.remove(previous);
		}

		instance = new CheckFirmWareUpgradeDialog();
		instance.show(ft, "check_upgrade");

		return instance;

	}

	/**
	 * The image must hold a frame-animation drawable at this point, which resetStatus sets before
	 * any spinner starts.
	 */
	private void startSpinner(ImageView image) {
		spinnerAnimation = (AnimationDrawable) image.getDrawable();
		spinnerAnimation.start();
	}

	/**
	 * The error state offers recheck (left) and cancel (right); the ready state shows only the
	 * single upgrade button.
	 */
	private void showUpgradeState(boolean isError) {
		if (isError) {
			titleText.setText(R.string.can_not_upgrade);
			buttonLayout.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			singleButton.setVisibility(View.GONE);
			leftButton.setText(R.string.recheck_camera_status);
			rightButton.setText(R.string.cancel_camera_upgrade);
		} else {
			titleText.setText(R.string.upgrade_everything_is_ready);
			buttonLayout.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			singleButton.setVisibility(View.VISIBLE);
		}
	}

	private void updateStatus() {
		// A null status, from a null reply, is treated as not ready.
		if (cameraStatus == null) {
			showUpgradeState(true);
			return;
		}

		// The upgrade is offered only when both values are exactly "normal"; a missing or unknown
		// value leads to the error state with advice.
		if ("normal".equals(cameraStatus.batteryState)
				&& "normal".equals(cameraStatus.sdCardState)) {
			showUpgradeState(false);
			return;
		} else {
			showUpgradeState(true);
		}

		adviceLayout.setVisibility(View.VISIBLE);
		// Battery values other than "normal" and "low" leave the battery advice as it was.
		if ("normal".equals(cameraStatus.batteryState)) {
			batteryAdvice.setVisibility(View.GONE);
		} else if ("low".equals(cameraStatus.batteryState)) {
			batteryAdvice.setVisibility(View.VISIBLE);
			batteryAdvice.setText(R.string.camera_connect_power_supply);
		}

		if ("no card".equals(cameraStatus.sdCardState)) {
			sdcardAdvice.setVisibility(View.VISIBLE);
			sdcardAdvice.setText(R.string.insert_camera_sdcard);
		} else if ("not enough".equals(cameraStatus.sdCardState)) {
			sdcardAdvice.setVisibility(View.VISIBLE);
			sdcardAdvice.setText(R.string.manage_camera_sdcard);
		} else if ("error".equals(cameraStatus.sdCardState)) {
			sdcardAdvice.setVisibility(View.VISIBLE);
			sdcardAdvice.setText(R.string.format_camera_sdcard);
		} else if ("normal".equals(cameraStatus.sdCardState)) {
			sdcardAdvice.setVisibility(View.GONE);
		}

	}

	/**
	 * Restores the initial look: only the version row is visible with a running spinner, the other
	 * rows wait with spinner images, and no buttons or advice are shown.
	 */
	private void resetStatus() {
		adviceLayout.setVisibility(View.GONE);

		titleText.setText(R.string.check_camera_status);
		versionImage.setVisibility(View.VISIBLE);
		batteryImage.setVisibility(View.INVISIBLE);
		sdcardImage.setVisibility(View.INVISIBLE);

		versionImage.setImageResource(R.drawable.spinner_loaderprogress_light);
		batteryImage.setImageResource(R.drawable.spinner_loaderprogress_light);
		sdcardImage.setImageResource(R.drawable.spinner_loaderprogress_light);

		batteryText.setText(R.string.check_camera_battery);
		sdcardText.setText(R.string.check_camera_sdcard);
		batteryText.setTextColor(getResources().getColor(R.color.black));
		sdcardText.setTextColor(getResources().getColor(R.color.black));

		buttonLayout.setVisibility(View.GONE);
		startSpinner(versionImage);
	}

	private void showBatteryCheck() {
		batteryImage.setVisibility(View.VISIBLE);
		versionImage.clearAnimation();
		startSpinner(batteryImage);
	}

	private void showSdcardCheck() {
		sdcardImage.setVisibility(View.VISIBLE);
		batteryImage.clearAnimation();
		startSpinner(sdcardImage);
	}

	// steps through version, battery and SD card checks with short delays
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// After onDetach clears activity, every pending step is dropped, so the chain never
			// touches the views of a detached dialog.
			if (activity == null) {
				this.removeMessages(MSG_CHECK_VERSION);
				this.removeMessages(MSG_CHECK_BATTERY);
				this.removeMessages(MSG_CHECK_SD_CARD);
				this.removeMessages(MSG_CHECK_END);
				return;
			}
			switch (msg.what) {
			case MSG_CHECK_VERSION:
				Logger.debug("CheckFirmWareUpgradeDialog", "MESSAGE_CHECK_VERSION");
				this.removeMessages(MSG_CHECK_VERSION);
				this.sendEmptyMessageDelayed(MSG_CHECK_BATTERY, 500);
				break;
			case MSG_CHECK_BATTERY:
				Logger.debug("CheckFirmWareUpgradeDialog", "MESSAGE_CHECK_BATTERY");
				this.removeMessages(MSG_CHECK_BATTERY);
				showBatteryCheck();
				// The version row always shows as passed; nothing in the reply is consulted for
				// it.
				versionImage.setImageResource(R.drawable.ok);
				this.sendEmptyMessageDelayed(MSG_CHECK_SD_CARD, 300);
				break;
			case MSG_CHECK_SD_CARD: {
				Logger.debug("CheckFirmWareUpgradeDialog", "MESSAGE_CHECK_SDCARD");
				this.removeMessages(MSG_CHECK_SD_CARD);
				showSdcardCheck();
				// A missing or empty battery state, including after a null reply, is shown as a
				// battery check error; a value other than "normal" or "low" leaves the spinner
				// image in place.
				if (cameraStatus != null
						&& !TextUtils.isEmpty(cameraStatus.batteryState)) {
					if (cameraStatus.batteryState.equals("normal")) {
						batteryImage.setImageResource(R.drawable.ok);
						batteryText.setText(R.string.check_camera_battery);
						batteryText.setTextColor(getResources().getColor(
								R.color.black));
					} else if (cameraStatus.batteryState.equals("low")) {
						batteryImage.setImageResource(R.drawable.error_03);
						batteryText
								.setText(R.string.camera_battery_not_enough);
						batteryText.setTextColor(getResources().getColor(
								R.color.red));
					}
				} else {
					batteryImage.setImageResource(R.drawable.error_03);
					batteryText.setText(R.string.check_camera_battery_error);
					batteryText.setTextColor(getResources().getColor(
							R.color.red));
				}
				this.sendEmptyMessageDelayed(MSG_CHECK_END, 300);
				break;
			}
			case MSG_CHECK_END: {
				Logger.debug("CheckFirmWareUpgradeDialog", "MESSAGE_CHECK_END");
				this.removeMessages(MSG_CHECK_END);
				// Card results mirror the battery step; the advice text set here appears only once
				// updateStatus makes the advice layout visible.
				sdcardImage.clearAnimation();
				buttonLayout.setVisibility(View.VISIBLE);
				if (cameraStatus != null
						&& !TextUtils.isEmpty(cameraStatus.sdCardState)) {
					if (cameraStatus.sdCardState.equals("no card")) {
						sdcardImage.setImageResource(R.drawable.error_03);
						sdcardText.setText(R.string.camera_no_sdcard);
						sdcardText.setTextColor(getResources().getColor(
								R.color.red));
						sdcardAdvice.setText(R.string.insert_camera_sdcard);
					} else if (cameraStatus.sdCardState.equals("not enough")) {
						sdcardImage.setImageResource(R.drawable.error_03);
						sdcardText.setText(R.string.camera_sdcard_not_enough);
						sdcardText.setTextColor(getResources().getColor(
								R.color.red));
						sdcardAdvice.setText(R.string.manage_camera_sdcard);
					} else if (cameraStatus.sdCardState.equals("error")) {
						sdcardImage.setImageResource(R.drawable.error_03);
						sdcardText
								.setText(R.string.camera_sdcard_format_error);
						sdcardText.setTextColor(getResources().getColor(
								R.color.red));
						sdcardAdvice.setText(R.string.format_camera_sdcard);
					} else if (cameraStatus.sdCardState.equals("normal")) {
						sdcardImage.setImageResource(R.drawable.ok);
						sdcardText.setText(R.string.check_camera_sdcard);
						sdcardText.setTextColor(getResources().getColor(
								R.color.black));
					}
				} else {
					sdcardImage.setImageResource(R.drawable.error_03);
					sdcardText.setText(R.string.check_camera_sdcard_error);
					sdcardText.setTextColor(getResources().getColor(
							R.color.red));
				}
				// Runs last so the title, buttons and advice reflect the final status after every
				// row has been shown.
				updateStatus();
				break;
			}
			}
		};
	};

	/**
	 * Clears the status before requesting, so stale values from an earlier reply cannot mix into
	 * the new result.
	 */
	public void recheck() {
		resetStatus();
		cameraStatus = null;
		requestStatus();
	}

	/**
	 * A status object is created if a recheck cleared it. A null reply discards it again, so the
	 * chain shows every row as an error. Keys absent from all items leave the matching field null.
	 */
	public void onStatusReceived(JSONObject jsonObject) {
		if (cameraStatus == null) {
			cameraStatus = new CameraStatus();
		}

		boolean requestError = (jsonObject == null);
		if (requestError) {
			cameraStatus = null;
		} else {
			JSONArray jsonArray = jsonObject.optJSONArray("param");
			// Items are read in order, so if two items carry the same key, the later one wins.
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int index = 0; index < jsonArray.length(); ++index) {
					JSONObject item = jsonArray.optJSONObject(index);
					if (item != null && item.length() > 0) {
						if (item.has("sd card")) {
							cameraStatus.sdCardState = item.optString("sd card");
						}
						if (item.has("battery")) {
							cameraStatus.batteryState = item.optString("battery");
						}
					}
				}
			}
		}
		handler.sendEmptyMessage(MSG_CHECK_VERSION);
	}

	public void requestStatus() {
		// The reply arrives through the listener and drives onStatusReceived, which treats a null
		// reply as a failed request.
		DeviceInfo info = new DeviceInfo(1536, null, null, null);
		new DeviceRequestTask(activity, info, new ResponseListener() {

			@Override
			public void onResponse(JSONObject jsonObject) {
				onStatusReceived(jsonObject);
			}
		}).start();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			recheck();
		} else if (v == rightButton) {
			HiKActionEvent.sendEventWithType(activity, HiKActionEvent.fuUpdate, "cancel");
			this.dismiss();
		} else if (v == singleButton) {
			HiKActionEvent.sendEventWithType(activity, HiKActionEvent.fuUpdate, "update");
			Intent intent = new Intent(activity,
					DeviceFirmWareCheckDownLoadActivity.class);
			// Tells the download screen to start its upload automatically.
			intent.putExtra("is_auto_upload", true);
			activity.startActivity(intent);
			this.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
		View view = inflater.inflate(R.layout.check_camera_upgrade_dialog,
				container);

		adviceLayout = (LinearLayout) view.findViewById(R.id.advice_layout);
		versionImage = (ImageView) view.findViewById(R.id.check_camera_version_img);
		batteryImage = (ImageView) view.findViewById(R.id.check_camera_battery_img);
		sdcardImage = (ImageView) view.findViewById(R.id.check_camera_sdcard_img);
		versionText = (TextView) view.findViewById(R.id.check_camera_version_text);
		batteryText = (TextView) view.findViewById(R.id.check_camera_battery_text);
		sdcardText = (TextView) view.findViewById(R.id.check_camera_sdcard_text);
		batteryAdvice = (TextView) view.findViewById(R.id.camera_battery_advice);
		sdcardAdvice = (TextView) view.findViewById(R.id.camera_sdcard_advice);
		titleText = (TextView) view.findViewById(R.id.title);
		buttonLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
		leftButton = (Button) view.findViewById(R.id.left_btn);
		rightButton = (Button) view.findViewById(R.id.right_btn);
		singleButton = (Button) view.findViewById(R.id.single_btn);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		singleButton.setOnClickListener(this);

		// Starts the check as soon as the views exist, so the spinner and the request begin when
		// the dialog opens.
		recheck();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
}
