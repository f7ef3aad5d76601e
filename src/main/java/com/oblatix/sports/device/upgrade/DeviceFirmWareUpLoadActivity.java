/*
 * Runs the camera firmware upload screen. On creation it reads the expected MD5 and the local
 * firmware file and, when the phone is on the camera's Wi-Fi, sends request 1537 to the camera. It
 * then uploads the file over FTP on a background thread and posts percentage progress to the UI
 * thread. When the transfer reports success it sends request 1538 carrying the MD5. That reply, or
 * an operation 8 message, chooses between the success animation and a failure dialog.
 * uploadSucceeded, set from those results, decides what the back key does, and cancelled keeps the
 * failure dialog away after the user aborts.
 */
package com.oblatix.sports.device.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.FTPOption;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.data.DeviceInfo;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.geonaute.geyeconnect.R;

import java.io.File;

import org.json.JSONObject;

public class DeviceFirmWareUpLoadActivity extends BaseActivity implements OnClickListener {
    private LinearLayout uploadLayout;
    private Button cancelButton;
    private TextView progressText;
    private TextView upgradeText;
    private View cameraLayout;
    private ImageView loadingImage;
    private ImageView cameraImage;
    private TextView updateTipText;
    private Button knowButton;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity (the
     * main thread); it is used only to delay animation steps.
     */
    private Handler animationHandler = new Handler();
    private Animation slideInAnimation;
    private File firmwareFile;
    private FTPOption ftpOption;
    /**
     * Set only by cancelUpload and read by the FTP "tail" callback, so a tail report after the
     * user cancels shows no failure dialog.
     */
    private boolean cancelled;
    /**
     * True once the camera confirms the firmware: back then returns to the main screen instead of
     * asking to cancel.
     */
    private boolean uploadSucceeded;
    /**
     * Expected checksum taken from the upgrade checker in setupUploadState; it is sent to the
     * camera in the 1538 check request.
     */
    private volatile String firmwareMd5;

    /**
     * Moves the view vertically by the given offsets over 500 ms, hides it, then shows the camera
     * layout with the spinning loading image. After 2000 ms it swaps that layout for the tip text
     * sliding in, and the tip animation's listener then brings in the confirm button.
     */
    private void animateViewOut(final View view, float fromY, float toY) {
        final Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The moved view is cleared and removed before the camera layout takes its place.
                view.clearAnimation();
                view.setVisibility(View.GONE);

                cameraLayout.setVisibility(View.VISIBLE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(rotateAnimation);

                animationHandler.postDelayed(new Runnable() {
                    public void run() {
                        cameraLayout.setVisibility(View.GONE);
                        updateTipText.setVisibility(View.VISIBLE);
                        updateTipText.startAnimation(slideInAnimation);
                    }

                }, 2000);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        });
        view.startAnimation(animation);
    }

    /**
     * Without the camera's Wi-Fi nothing is sent, so neither the success view nor the failure
     * dialog appears and the screen stays on the progress display.
     */
    private void startCameraCheck(final String md5) {
        if (DeviceUtils.isConnectedToDeviceWifi()) {
            requestFirmwareCheck(md5);
        }
    }

    private void requestFirmwareCheck(String md5) {
        // Request 1538 carries the MD5 for the camera to check against the uploaded file; 10000 is
        // passed as the last argument of the task.
        new DeviceRequestTask(this, new DeviceInfo(1538, md5, null, null), true, getResources().getString(R.string.check_firmware_by_camera), new ResponseListener() {

            @Override
            public void onResponse(JSONObject result) {
                // Only a non-null reply whose "status" is exactly "success" counts; a null reply
                // or any other status shows the failure dialog.
                if ((result != null) && ("success".equals(result.optString("status")))) {
                    uploadSucceeded = true;
                    showUploadSuccess();
                } else {
                    uploadSucceeded = false;
                    showUploadFailDialog();
                }
            }
        }, 10000).start();

    }

    /**
     * Points the shared FTPOption at the camera host when on the camera's Wi-Fi, then runs the
     * upload off the UI thread. Each transfer callback is posted back with runOnUiThread because
     * it changes views.
     */
    private void startFtpUpload() {
        ftpOption = FTPOption.getInstance();
        if (ftpOption != null) {
            if (DeviceUtils.isConnectedToDeviceWifi()) {
                ftpOption.setHost(DeviceUtils.getCameraHost());
            }
            new Thread(new Runnable() {

                public void run() {
                    ftpOption.upload(firmwareFile, 0, new FTPOption.TransferListener() {

                        public void onTransfer(final String str, final long pos, final File f) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    // Success shows 100% for a non-empty file and starts the
                                    // camera check; loading shows pos*100/length, e.g. 512000 of
                                    // 2048000 bytes gives 25%; tail shows the failure dialog
                                    // unless the user cancelled.
                                    if (str == "ftp upload success") {
                                        progressText.setText(String.valueOf((f.length() * 100) / f.length()) + "%");
                                        startCameraCheck(firmwareMd5);
                                    } else if (str == "ftp upload loading") {
                                        progressText.setText(String.valueOf((pos * 100) / f.length()) + "%");
                                    } else if (str == "ftp upload tail") {
                                        if (!cancelled) {
                                            showUploadFailDialog();
                                        }
                                    }
                                }
                            });

                        }
                    });

                }
            }).start();

        }

    }

    /**
     * Needs bindViews first, because it writes to updateTipText. It sets firmwareFile, which
     * onCreate checks, and prepares the slide-in animation used by animateViewOut.
     */
    private void setupUploadState() {
        firmwareMd5 = FirmwareUpgradeChecker.getInstance().getUpgradeInfo().md5;
        firmwareFile = new File(MediaDatabase.firmwareFolder);
        String tipString = getResources().getString(R.string.camera_upload_tip);
        SpannableString spannable = new SpannableString(tipString);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.font_dark_color1));
        // The span runs from 0 to the full length, so the whole tip is drawn in the dark font
        // colour.
        spannable.setSpan(span, 0, tipString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        updateTipText.setText(spannable);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

        // The same animation is started again on the confirm button. When that second run ends the
        // button is already visible, so the check stops the chain after one extra step.
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (knowButton.getVisibility() != View.VISIBLE) {
                    animationHandler.postDelayed(new Runnable() {
                        public void run() {
                            knowButton.setVisibility(View.VISIBLE);
                            knowButton.startAnimation(slideInAnimation);
                        }
                    }, 500);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Must run before any other setup. The activity is the click listener for both buttons, and
     * onClick tells them apart by reference.
     */
    private void bindViews() {
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        progressText = (TextView) findViewById(R.id.text_progress);
        cancelButton.setOnClickListener(this);
        uploadLayout = (LinearLayout) findViewById(R.id.upload_layout);

        cameraLayout = findViewById(R.id.camer_layout);

        loadingImage = (ImageView) findViewById(R.id.btn_loading);
        upgradeText = (TextView) findViewById(R.id.text_upgrade_camera);
        cameraImage = (ImageView) findViewById(R.id.upload_to_camera_img);
        updateTipText = (TextView) findViewById(R.id.camera_update_tip);
        knowButton = (Button) findViewById(R.id.btn_i_know);
        knowButton.setOnClickListener(this);
    }

    /**
     * The flag is set before the disconnect, so a tail report that arrives afterwards is ignored.
     */
    private void cancelUpload() {
        cancelled = true;
        if (ftpOption != null) {
            ftpOption.disconnect();
        }
        finish();
    }

    private void showCancelDialog() {
        ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.suer_cancel_upload_firmware), getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel), false, false, null, new OnClickListener() {

                    public void onClick(View v) {

                        // Clicks are told apart by view id: 0 only closes the dialog, 1 closes it
                        // and cancels the upload.
                        switch (v.getId()) {
                            case 0:
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareUpLoadActivity.this);
                                break;
                            case 1:
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareUpLoadActivity.this);
                                cancelUpload();
                                break;
                        }

                    }
                });
    }

    private void goToMainActivity() {
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
        // and the activities above it, this one included, are removed.
        Intent i = new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(i);
    }

    private void showUploadFailDialog() {
        // The message depends on DeviceUtils.isStatusOk(): the plain failure text when it is true,
        // the disconnect variant otherwise. Only id 1 is handled; it leads to the main screen.
        ConfirmInfoDialog.createConfirmDialog(this,
                getResources().getString(DeviceUtils.isStatusOk() ? R.string.camera_firmware_upload_fail : R.string.camera_firmware_upload_fail_by_disconnect),
                getResources().getString(R.string.ok),
                null, false, false, null, new OnClickListener() {

                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 1:
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareUpLoadActivity.this);
                                goToMainActivity();
                                break;
                        }

                    }
                });

    }

    private void showUploadSuccess() {
        // Clears the stored upgrade flag so the upgrade is not offered again. Both the 1538 reply
        // and operation 8 reach this method.
        FirmwareUpgradeChecker.getInstance().saveUpgradeFlag(false);
        uploadLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        cameraImage.setVisibility(View.VISIBLE);
        int[] cameraLocation = new int[2];

        // getLocationInWindow fills [x, y]; only index 1, the vertical position, is used for the
        // slide.
        cameraImage.getLocationInWindow(cameraLocation);
        int cameraY = cameraLocation[1];

        int[] locationLoading = new int[2];
        loadingImage.getLocationInWindow(locationLoading);
        int loadingY = locationLoading[1];

        animateViewOut(cameraImage, cameraY, loadingY);

    }

    @Override
    protected boolean onJsonMessage(JSONObject jsonObj) {
        // Returning false leaves every plain JSON message to other handling.
        return false;
    }

    @Override
    protected boolean onJsonResponse(JSONObject jsonObj, int operation, int errorCode) {
        // A negative errorCode releases the waiting request and consumes the message.
        this.responseCode = errorCode;
        if (errorCode < 0) {
            waitObject.signal();
            return true;
        }
        // Only operation 8 is handled; every other operation returns false.
        switch (operation) {

            // Operation 8 carries the camera's check result in "param". The waiter is released
            // before the UI is updated.
            case 8:
                waitObject.signal();
                final String param = jsonObj.optString("param");
                // The view changes are posted to the UI thread.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the exact param "sucessfully" counts as success; an empty or
                        // different value shows the failure dialog.
                        if (!TextUtils.isEmpty(param) && param.equals("sucessfully")) {
                            uploadSucceeded = true;
                            showUploadSuccess();
                        } else {
                            uploadSucceeded = false;
                            showUploadFailDialog();
                        }
                    }
                });
                // False is returned even after operation 8 has been handled.
                return false;
        }

        return false;
    }

    @Override
    protected boolean onStatusChanged(int status) {
        super.onStatusChanged(status);
        return false;
    }

    @Override
    public void onBackPressed() {
        // Before confirmation, back asks whether to cancel; after it, back goes to the main
        // screen.
        if (!uploadSucceeded) {
            showCancelDialog();
        } else {
            goToMainActivity();
        }

    }

    public void onClick(View v) {
        if (v == cancelButton) {
            // A cancel event is recorded before the confirmation dialog is shown.
            HiKActionEvent.sendEvent(this, HiKActionEvent.fuUpdateCancel);
            showCancelDialog();
        } else if (v == knowButton) {
            goToMainActivity();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_firmware_main);

        bindViews();
        setupUploadState();
        // Without a regular file at the firmware path the screen closes at once; off the camera's
        // Wi-Fi no request is sent and the screen stays open.
        if (firmwareFile.exists() && firmwareFile.isFile()) {
            Logger.debug("DeviceFirmWareUpLoadActivity", firmwareFile.getAbsolutePath());

            if (DeviceUtils.isConnectedToDeviceWifi()) {
                // Request 1537 must answer before the upload starts; a null reply closes the
                // screen.
                new DeviceRequestTask(DeviceFirmWareUpLoadActivity.this, new DeviceInfo(1537, null, null, null), new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        if (result == null) {
                            finish();
                            return;
                        }
                        startFtpUpload();
                    }
                }).start();
            }

        } else {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
