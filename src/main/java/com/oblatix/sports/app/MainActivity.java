/*
 * Home screen that opens the local album, app settings or a camera connection, and on creation
 * starts location polling and a firmware upgrade check. A tap on the camera button sets the
 * connecting flag only when the phone is on the device Wi‑Fi, and shows a help dialog otherwise.
 * connectToCamera then rebuilds the shared device manager and waits for connectListener to report
 * status 0 before opening S5CameraActivity. The click handler, the dialog's dismiss listener and
 * the status callback all share the connecting AtomicBoolean, so each attempt navigates at most
 * once. Firmware events from the event bus toggle an animated upgrade tip and can start an
 * automatic download service.
 */
package com.oblatix.sports.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.common.SyncDeviceConnection;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.CameraData;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.S5CameraActivity;
import com.oblatix.sports.device.data.FlagHolder;
import com.oblatix.sports.device.upgrade.DeviceFirmWareService;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.gallery.LocalAlbumActivity;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.social.settings.AppSettings;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.ToastUtil;
import com.facebook.FacebookSdk;
import com.geonaute.geyeconnect.R;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends RootActivity implements View.OnClickListener {

	private ImageView albumButton;
	private ImageView settingsView;
	private ImageView connectCameraView;
	private LoadingDialog connectingDialog;
	private ImageView upgradeTipView;

	private LayoutInflater layoutInflater = null;
	private Object lock = new Object();

	/**
	 * Static, so the double-press window is shared by every instance; a Timer resets it to false
	 * 2000 ms after the first press.
	 */
	private static Boolean backPressedOnce = false;
	/**
	 * Set true by the camera click just before connectToCamera, which does nothing while it is
	 * false; cleared by the connecting dialog's dismissal or by a status 0 report.
	 */
	private AtomicBoolean connecting = new AtomicBoolean(false);
	private Dialog connectHelpDialog = null;
	/**
	 * Last firmware download state acted on; it starts at -3, which is not 4, so the first state-4
	 * event is not treated as a repeat.
	 */
	private int lastUpgradeStatus = -3;
	private TextView connectCameraText;
	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts before the layout is set; the polling loop it begins runs on the inherited
		// handler, which is already built because field initializers run before onCreate.
		startLocationUpdates();

		FacebookSdk.sdkInitialize(this);

		TwitterAuthConfig authConfig =
				new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		Fabric.with(this, new Twitter(authConfig));

		setContentView(R.layout.activiyt_main);
		albumButton = (ImageView) findViewById(R.id.image_ablum);
		connectCameraView = (ImageView) findViewById(R.id.image_connect_camera);
		connectCameraText = (TextView) findViewById(R.id.text_connect_camera);
		upgradeTipView = (ImageView) findViewById(R.id.img_device_upgrade_tip);
		connectCameraView.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		settingsView = (ImageView) findViewById(R.id.app_settings);
		settingsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, AppSettings.class);
				startActivity(intent);
			}
		});

		buildDeviceId(this);
		checkFirmwareUpgrade();

		DomorApplication.getInstance().applyLocale();

	}

	/** 根据Android设备串号、Android ID、CPU序列号和当前毫秒数拼接设备标识 */
	public static String buildDeviceId(Context context) {
		// Each of the three sources falls back to the same fixed default when it is null, empty or
		// "unknown" in either case, so the result always has three parts followed by the current
		// milliseconds; the timestamp makes two calls differ unless they fall in the same
		// millisecond.
		String deviceId = Build.SERIAL;
		if (deviceId == null || deviceId.equals("") || deviceId.equals("unknown") || deviceId.equals("UNKNOWN")) {
			deviceId = "0000000000000000";
		}
		Logger.debug("MainActivity", "android.os.Build.SERIAL:" + deviceId);
		Logger.debug("MainActivity", "android.os.Build.SERIAL:" + deviceId);

		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null || androidId.equals("") || androidId.equals("unknown") || androidId.equals("UNKNOWN")) {
			androidId = "0000000000000000";
		}
		Logger.debug("MainActivity", "androidId:" + androidId);
		Logger.debug("MainActivity", "androidId:" + androidId);

		// readCpuSerial returns its default on failure, but its parse yields an empty string for a
		// Serial line with nothing after the colon, and this check replaces that too.
		String cpuSerialNumber = readCpuSerial();
		if (cpuSerialNumber == null || cpuSerialNumber.equals("") || cpuSerialNumber.equals("unknown") || cpuSerialNumber.equals("UNKNOWN")) {
			cpuSerialNumber = "0000000000000000";
		}
		Logger.debug("MainActivity", cpuSerialNumber);
		Logger.debug("MainActivity", cpuSerialNumber);

		StringBuffer sb = new StringBuffer();
		sb.append(deviceId).append(androidId).append(cpuSerialNumber).append(System.currentTimeMillis());
		Logger.debug("MainActivity", sb.toString());

		return sb.toString();
	}

	/**
	 * One LoadingDialog is reused across attempts and only its message changes, so the dismiss
	 * listener set in connectToCamera stays on the same dialog; show is skipped when it is already
	 * visible.
	 */
	private void showConnectingDialog(int messageId) {
		if (connectingDialog == null) {
			connectingDialog = new LoadingDialog(this, messageId, true, true);
		} else {
			connectingDialog.setMessage(messageId);
		}
		if (!connectingDialog.isShowing()) {
			connectingDialog.show();
		}
	}

	/**
	 * The tip's drawable must be an AnimationDrawable or the cast throws; hiding clears any view
	 * animation and removes the view from layout.
	 */
	private void setUpgradeTipVisible(boolean visible) {
		if (visible) {
			upgradeTipView.setVisibility(View.VISIBLE);
			AnimationDrawable animationDrawable = (AnimationDrawable) upgradeTipView.getDrawable();
			animationDrawable.start();
		} else {
			upgradeTipView.clearAnimation();
			upgradeTipView.setVisibility(View.GONE);
		}
	}

	/**
	 * 读取CPU序列号
	 *
	 * @return CPU序列号 读取失败为"0000000000000000"
	 */
	public static String readCpuSerial() {

		String SerialNumberDefault = "0000000000000000";
		String SerialNumberStr = SerialNumberDefault;

		Process process = null;
		InputStreamReader streamReader = null;
		LineNumberReader input = null;
		try {

			// Runs cat on /proc/cpuinfo and scans at most 99 lines for the first containing
			// "Serial"; the value is the text after the first colon, trimmed, so "Serial : xyz"
			// gives "xyz", and a line with no colon is kept whole because indexOf returns -1.
			process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			streamReader = new InputStreamReader(process.getInputStream());
			input = new LineNumberReader(streamReader);

			for (int i = 1; i < 100; i++) {
				String line = input.readLine();
				if (line == null) {
					break;
				}

				if (line.indexOf("Serial") > -1) {
					SerialNumberStr = TextUtils.substring(line, line.indexOf(":") + 1, line.length()).trim();
					break;
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		} finally {

			// Readers are closed before the process is destroyed, each in its own try so a failed
			// close does not skip the rest.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (streamReader != null) {
				try {
					streamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (process != null) {
				process.destroy();
			}
		}

		// Any exception leaves the default in place.
		return SerialNumberStr;
	}

	/**
	 * The first press shows a hint and opens a 2000 ms window; a second press inside it clears app
	 * data and ends the whole process with System.exit instead of finishing the activity.
	 */
	private void handleBackPress() {
		if (!backPressedOnce) {
			backPressedOnce = true;
			ToastUtil.showToast(this, R.string.exit_by_2click, Toast.LENGTH_SHORT);
			new Timer().schedule(new TimerTask() {
				public void run() {
					backPressedOnce = false;
				}
			}, 2000);
		} else {
			ToastUtil.cancelToast();
			DomorApplication.getInstance().clearAppData();
			System.exit(0);
		}
	}

	private void showConnectHelpDialog() {
		// A new dialog is built only when none is showing, so repeated taps do not stack dialogs;
		// the listener tells its three buttons apart by comparing views from this inflated layout.
		if (connectHelpDialog == null || !connectHelpDialog.isShowing())
		{
			connectHelpDialog = new Dialog(MainActivity.this, R.style.ShareDialog);
			View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.connect_device_dialog, null);
			connectHelpDialog.setContentView(contentView);
			final Button connect = (Button) contentView.findViewById(R.id.right_btn);
			final Button help = (Button) contentView.findViewById(R.id.left_btn);
			ImageView closeButton = (ImageView) contentView.findViewById(R.id.img_close);

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v == connect) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
						connectHelpDialog.dismiss();
					} else if (v == help) {
						Intent intent = new Intent(MainActivity.this, ConnectHelpHtmlActivity.class);
						intent.setData(Uri.parse("file:///android_asset/guide/index.html?"));
						startActivity(intent);
						connectHelpDialog.dismiss();

					} else if (v == closeButton) {
						connectHelpDialog.dismiss();
					}
				}
			};
			connect.setOnClickListener(listener);
			help.setOnClickListener(listener);
			closeButton.setOnClickListener(listener);
			connectHelpDialog.show();
		}
	}

	/**
	 * Acts only after onClick has set connecting: it disconnects and drops any previous device
	 * manager, shows the dialog, has the application build a new one that reports to
	 * connectListener, then resets cached camera data and reopens the media database.
	 */
	private void connectToCamera() {
		if (connecting.get()) {

			if (DomorApplication.getInstance().deviceManager != null) {

				DomorApplication.getInstance().deviceManager.disconnect();
				DomorApplication.getInstance().deviceManager = null;
			}

			showConnectingDialog(R.string.camera_connecting);
			DomorApplication.getInstance().initDeviceManager(connectListener);
			CameraData.reset();
			MediaDatabase.reopenDatabase();
			// Whether dismissed by the user or by handleConnectStatus, the dialog clears
			// connecting, so later status reports do not open the camera screen.
			connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					connecting.set(false);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == albumButton) {
			Intent intent = new Intent(this, LocalAlbumActivity.class);
			startActivity(intent);
		} else if (v == connectCameraView) {
			// A connection is attempted only on the device Wi‑Fi; otherwise the help dialog offers
			// the Wi‑Fi settings screen or the bundled guide page.
			if (DeviceUtils.isConnectedToDeviceWifi()) {
				connecting.set(true);
				connectToCamera();
			} else {
				showConnectHelpDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes both location listeners so fixes stop arriving for this activity; app data is
		// cleared here just as on the double back press.
		stopLocationUpdates();
		app.clearAppData();
		stopLocationUpdates();
	}

	/**
	 * Delivered on the main thread by the event bus, so the tip view can be changed directly.
	 */
	public void onEventMainThread(FlagHolder flag) {
		setUpgradeTipVisible(flag.enabled);
	}

	public void onEventMainThread(DownLoadFirmWareEvent event) {
		// Only the first state-4 event gets past this check: lastUpgradeStatus is only ever set to
		// 4, so every later state-4 event returns here.
		if (event.state != 4 || lastUpgradeStatus == event.state) {
			return;
		}
		lastUpgradeStatus = event.state;
		// The download service starts only while the static checkingUpgrade flag is true, which
		// checkFirmwareUpgrade sets.
		if (FirmwareUpgradeChecker.checkingUpgrade) {
			Intent intent = new Intent(this, DeviceFirmWareService.class);
			intent.putExtra("extra_type", 5);
			intent.putExtra("is_auto_download", true);
			startService(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resyncs the tip with the checker's stored flag each time the screen returns to the
		// front.
		if (FirmwareUpgradeChecker.getInstance().getUpgradeFlag()) {
			setUpgradeTipVisible(true);
		} else {
			setUpgradeTipVisible(false);
		}
	}

	protected boolean handleConnectStatus(int connectStatus) {

		Logger.debug("MainActivity", "onDeviceConnectStatus  connectStatus = " + connectStatus);
		// getAndSet acts on status 0 only if connecting is still true and clears it in the same
		// step, so a duplicate report, or one after the dialog was dismissed, is ignored; the
		// camera screen opens only for a SyncDeviceConnection manager.
		if (connectStatus == 0 && connecting.getAndSet(false)) {
			if (connectingDialog != null && connectingDialog.isShowing()) {
				connectingDialog.dismiss();
			}
			if (DomorApplication.getInstance().deviceManager instanceof SyncDeviceConnection) {
				startActivity(new Intent(MainActivity.this, S5CameraActivity.class));
			}
		}
		return false;
	}

	/**
	 * Passes the device manager's three callbacks to the protected handlers so subclasses can
	 * override them; in this class all three return false.
	 */
	public ResponseListener2 connectListener = new ResponseListener2() {

		@Override
		public boolean onStateChanged(int status) {
			return handleConnectStatus(status);
		}

		@Override
		public boolean onNotify(JSONObject jsonObject) {
			return handleJsonMessage(jsonObject);
		}

		@Override
		public boolean onResponse(JSONObject jsonObject, int type, int sequence) {
			return handleJsonResponse(jsonObject, type, sequence);
		}
	};

	protected boolean handleJsonMessage(JSONObject jsonObject) {
		return false;
	}

	protected boolean handleJsonResponse(JSONObject response, int type, int sequence) {
		// Only sequence 0 responses count, and of those only type 3 posts empty message 1 to the
		// inherited handler.
		if (sequence != 0)
			return false;
		switch (type) {
			case 3:
				handler.sendEmptyMessage(1);
				break;
		}
		return false;
	}

	// 设备固件升级相关处理
	private int retryCount = 0;

	/**
	 * Saves the check date before starting, so a due check runs once per period and only on Wi‑Fi;
	 * the static flag it sets later lets the download event start the service.
	 */
	public void checkFirmwareUpgrade() {
		if (Util.isWifiConnected(this) && FirmwareUpgradeChecker.getInstance().isCheckDue(this)) {
			FirmwareUpgradeChecker.getInstance().saveCheckDate(this);
			FirmwareUpgradeChecker.checkingUpgrade = true;
			FirmwareUpgradeChecker.getInstance().checkFirmwareUpgrade(FirmwareUpgradeChecker.checkingUpgrade);
		}
	}

	// 获取定位坐标
	private volatile boolean gpsLocated = false;
	/**
	 * The first network fix fills DomorApplication.lastLocation and unregisters this listener, but
	 * unlike a GPS fix it does not end the wait loop.
	 */
	private LocationListener networkLocationListener = new LocationListener() {//网络定位监听
		@Override
		public void onLocationChanged(Location location) {
			DomorApplication.lastLocation = location;
			locationManager.removeUpdates(networkLocationListener);
			Logger.debug("haha", "NET lat = " + DomorApplication.lastLocation.getLatitude() + ",lon = " + DomorApplication.lastLocation.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.debug("haha", "NET onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.debug("haha", "NET onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.debug("haha", "NET onStatusChanged");
		}
	};

	/**
	 * The first GPS fix overwrites any network fix, unregisters itself and sets gpsLocated, so
	 * waitForLocation removes both listeners on its next tick.
	 */
	private LocationListener gpsLocationListener = new LocationListener() {//GPS定位监听
		@Override
		public void onLocationChanged(Location location) {
			DomorApplication.lastLocation = location;
			gpsLocated = true;
			locationManager.removeUpdates(gpsLocationListener);
			Logger.debug("haha", "GPS lat = " + DomorApplication.lastLocation.getLatitude() + ",lon = " + DomorApplication.lastLocation.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.debug("haha", "GPS onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.debug("haha", "GPS onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logger.debug("haha", "GPS onStatusChanged");
		}
	};
	//启动定位
	public void startLocationUpdates() {
		// Each provider is registered only if the device has it, with a 1000 ms minimum interval
		// and 0 m minimum distance; with no looper passed, callbacks arrive on this thread's
		// looper.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkLocationListener);
		}
		if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null){
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener);
		}
		waitForLocation();
	}
	//停止定位
	public void stopLocationUpdates(){
		// Removes both listeners, whether or not a fix already unregistered them.
		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);
	}
	//定位倒计时
	private void waitForLocation(){
		// Ticks once a second on the inherited handler, with retryCount going 0, 1, 2 and so on;
		// once it passes 30, after 31 ticks or about 31 s, or once a GPS fix arrives, both
		// listeners are removed and the loop ends.
		if(retryCount > 30 || gpsLocated){
			stopLocationUpdates();
		}else{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					retryCount++;
					waitForLocation();
				}
			},1000);
		}
	}

}
