/*
 * Drives a camera firmware screen through check, download and finished states that share one
 * layout. The static FirmwareUpgradeChecker.upgradeStatus holds the current state code, and
 * updateState maps each code to which views are visible. Pressing download starts
 * DeviceFirmWareService with extra_type 5. The service reports progress and outcomes as
 * DownLoadFirmWareEvent objects, which onEventMainThread passes back into updateState. onCreate
 * picks the first state from DeviceUtils.isNetworkReady and whether the firmware file is already
 * ready, while onJsonResponse records storage and battery errors before releasing waitObject.
 */
package com.oblatix.sports.device.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.Topbar;
import com.geonaute.geyeconnect.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFirmWareCheckDownLoadActivity extends BaseActivity implements OnClickListener, Topbar.OnTopbarClickListener {

    // 顶部状态栏
    private Topbar topbar;

    /**
     * Shows the checking, check-failed and no-update messages in states 0 to 2. States 3, 4, 5, 7
     * and 8 hide it.
     */
    private TextView loadingInfoText;

    /**
     * Holds version, file size and description. States 3, 4, 5, 7 and 8 show it; states 0 to 2
     * hide it.
     */
    private RelativeLayout upgradeLayout;
    // 按钮布局
    private RelativeLayout buttonLayout;
    // 进度布局
    private RelativeLayout progressLayout;
    /**
     * downloadFinishText and finishText are made visible only in state 7, and nothing here hides
     * them again.
     */
    private TextView downloadFinishText;
    private TextView finishText;
    private TextView versionText;
    private TextView fileSizeText;
    private TextView newFunctionDescText;

    /**
     * Visible only in state 1 (check failed); every other handled state hides it.
     */
    private Button recheckButton;
    private Button finishButton;
    // 进度条
    private ProgressBar progressBar;
    // 取消
    private TextView cancelText;

    // 错误状态0表示没有错误，1 表示存储空间不足，2表示电量低于50。
    private int errorState = 0;
    /**
     * Byte count from the latest state 5 event. The bar's max is the firmware size in bytes, so
     * both use the same unit.
     */
    private int downloadProgress;

    //若为true，自动跳转到上传界面
    private volatile boolean isAutoUpload = false;

    /**
     * Fills version, size and description from the given upgrade info; null info leaves the views
     * untouched. An empty version or description shows as empty text, and a size of 0 leaves the
     * size blank. The bar max is the size cast to int. Example: a 20971520-byte file shows its
     * formatted size and a max of 20971520.
     */
    private void showUpgradeInfo(CameraUpgradeInfo cameraUpgradeInfo) {
        if (cameraUpgradeInfo != null) {
            versionText.setText(TextUtils.isEmpty(cameraUpgradeInfo.version) ? "" : cameraUpgradeInfo.version);
            newFunctionDescText.setText(TextUtils.isEmpty(cameraUpgradeInfo.desc) ? "" : cameraUpgradeInfo.desc);
            fileSizeText.setText(cameraUpgradeInfo.fileSize == 0L ? "" : MediaDatabase.getInstance().formatFileSize(
                    this, cameraUpgradeInfo.fileSize));
            progressBar.setMax((int) cameraUpgradeInfo.fileSize);
        }

    }

    /**
     * 更新界面UI
     */
    private void updateState(int state) {
        // State codes as handled here: 0 checking, 1 check failed, 2 no update, 3 update
        // available, 4 and 5 downloading, 6 download failed, 7 downloaded, 8 cancelled. Any other
        // code, such as 9, changes nothing.
        switch (state) {
            case 0:
                // 初始化界面
                recheckButton.setVisibility(View.GONE);
                loadingInfoText.setVisibility(View.VISIBLE);
                loadingInfoText.setText(R.string.checking_firmware_upgrade);
                buttonLayout.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.GONE);
                break;
            case 1:
                // 无网络界面
                recheckButton.setVisibility(View.VISIBLE);
                loadingInfoText.setVisibility(View.VISIBLE);
                loadingInfoText.setText(R.string.check_firmware_upgrade_fail);
                buttonLayout.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.GONE);

                break;
            case 2:
                // 无更新
                recheckButton.setVisibility(View.GONE);
                loadingInfoText.setVisibility(View.VISIBLE);
                loadingInfoText.setText(R.string.no_have_firmware_upgrade);
                buttonLayout.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.GONE);
                break;
            case 3:
                // 有更新
            case 8:
                // 取消下载
                recheckButton.setVisibility(View.GONE);
                loadingInfoText.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                // finishButton serves as the download button in these states.
                finishButton.setText(R.string.download_firmware_upgrade);
                upgradeLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                // States 3 and 8 share this branch. A cancelled download therefore returns to the
                // download button with the bar reset to 0 out of the firmware size.
                showUpgradeInfo(FirmwareUpgradeChecker.getInstance().getUpgradeInfo());
                progressBar.setMax((int) FirmwareUpgradeChecker.getInstance().getUpgradeInfo().fileSize);
                progressBar.setProgress(0);
                break;
            case 4:
                // 下载中
                recheckButton.setVisibility(View.GONE);
                loadingInfoText.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                // 下载进度
                recheckButton.setVisibility(View.GONE);
                loadingInfoText.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                // Example: 5242880 bytes read of a 20971520-byte file draws a quarter-filled bar.
                progressBar.setProgress(downloadProgress);
                break;
            case 6:
                recheckButton.setVisibility(View.GONE);
                // Only hides recheck and opens the failure dialog. Every other view stays as the
                // previous state left it.
                showDownloadFailDialog();
                break;
            case 7:
                // 下载完成
                recheckButton.setVisibility(View.GONE);
                loadingInfoText.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                downloadFinishText.setVisibility(View.VISIBLE);
                finishText.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                upgradeLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                // Reloads the upgrade info so version and size show next to the finish message.
                showUpgradeInfo(FirmwareUpgradeChecker.getInstance().getUpgradeInfo());
                break;
            default:
                break;
        }

    }

    // 初始化界面控件
    private void initViews() {
        // Looks up every view from upgrade_main. It must run after setContentView and before any
        // updateState or showUpgradeInfo call.
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(getResources().getString(R.string.camera_firmware_upgrade));
        topbar.setOnTopbarClickListener(this);
        loadingInfoText = (TextView) findViewById(R.id.upgrade_loading_info);

        upgradeLayout = (RelativeLayout) findViewById(R.id.upgrade_layout);
        buttonLayout = (RelativeLayout) findViewById(R.id.btn_layout);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

        finishButton = (Button) findViewById(R.id.btn_finish);
        downloadFinishText = (TextView) findViewById(R.id.upgrade_download_finish);

        recheckButton = (Button) findViewById(R.id.btn_recheck);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        cancelText = (TextView) findViewById(R.id.text_cancel);

        versionText = (TextView) findViewById(R.id.upgrade_version_text);
        fileSizeText = (TextView) findViewById(R.id.upgrade_file_size_text);
        newFunctionDescText = (TextView) findViewById(R.id.upgrade_new_function_desc);
        finishText = (TextView) findViewById(R.id.text_finish);

        // The activity handles clicks for cancel, download and recheck. onClick tells them apart
        // by comparing view references.
        cancelText.setClickable(true);
        cancelText.setOnClickListener(this);

        finishButton.setOnClickListener(this);
        recheckButton.setOnClickListener(this);

    }

    private void showDownloadFailDialog() {
        // Offers retry or cancel after a failed download. The clicked view's id is 0 for cancel
        // and 1 for retry.
        ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.download_firmware_fail),
                getResources().getString(R.string.recheck), getResources().getString(R.string.cancel), false, false,
                null, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {

                            case 0:
                                // 取消
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                // State 3 brings back the download button with the bar at zero.
                                FirmwareUpgradeChecker.upgradeStatus = 3;
                                updateState(FirmwareUpgradeChecker.upgradeStatus);
                                break;
                            case 1:
                                // 重试
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                // Retry sends extra_type 5 without is_auto_download. The service
                                // then reads false, and a successful download is reported as
                                // manual.
                                Intent intent = new Intent(DeviceFirmWareCheckDownLoadActivity.this,
                                        DeviceFirmWareService.class);
                                intent.putExtra("extra_type", 5);
                                startService(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void showNetworkDownloadDialog() {

        // Asks for confirmation before downloading over a mobile connection. Only the continue
        // button (id 1) starts the service.
        ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.download_firmware_for_network),
                getResources().getString(R.string.continu_download_firmware_for_network),
                getResources().getString(R.string.cancel), false, false, null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (v.getId()) {

                            case 0:
                                // 取消
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                break;
                            case 1:
                                // 继续下载
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                Intent intent = new Intent(DeviceFirmWareCheckDownLoadActivity.this,
                                        DeviceFirmWareService.class);
                                intent.putExtra("extra_type", 5);
                                // false marks a user-started download, which the service reports
                                // as manual on success.
                                intent.putExtra("is_auto_download", false);
                                startService(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Requires free storage to exceed 104857600 bytes (100 MiB) plus the firmware size. Example: a
     * 30 MiB file needs more than 130 MiB free, and an exact match counts as too little. When
     * space is short, it shows a dialog and returns false. With no upgrade info, it returns false
     * without any dialog.
     */
    private boolean checkStorageSpace() {
        boolean result = false;
        if (FirmwareUpgradeChecker.getInstance().getUpgradeInfo() != null) {
            long availableStoreSize = MediaDatabase.getAvailableStorage() - (104857600L + FirmwareUpgradeChecker.getInstance().getUpgradeInfo().fileSize);
            if (availableStoreSize <= 0) {
                ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.check_phone_space),
                        getResources().getString(R.string.ok), null, false, false, null, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case 1:
                                        // 确定
                                        ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 是否取消下载提示框
     */
    private void showCancelDownloadDialog() {
        // Confirm (id 1) sets downloadCancelled, which the service checks in its read loop. It
        // also moves the screen back to state 3 at once, without waiting for the service.
        ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.cancel_download_firmware),
                getResources().getString(R.string.ok), getResources().getString(R.string.cancel), false, false, null,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            // 取消
                            case 0:
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                break;
                            // 确定
                            case 1:
                                // 确定，放弃更新
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                // When its loop stops, the service posts state 8, which draws the
                                // same layout as state 3.
                                FirmwareUpgradeChecker.getInstance().downloadCancelled = true;
                                FirmwareUpgradeChecker.upgradeStatus = 3;
                                updateState(FirmwareUpgradeChecker.upgradeStatus);

                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * 需要连接摄像头时的提示框
     */
    private void showConnectCameraDialog() {
        // Single OK dialog, shown when download is pressed in state 7 while
        // DeviceUtils.isNetworkReady is false.
        ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.please_connect_camera),
                getResources().getString(R.string.ok), null, false, false, null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 1:
                                // 确定
                                ConfirmInfoDialog.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    protected boolean onJsonMessage(JSONObject jsonObject) {
        return false;
    }

    @Override
    protected boolean onJsonResponse(JSONObject jsonObject, int msgId, int errorCode) {
        responseCode = errorCode;
        if (errorCode < 0) {
            // A negative code skips parsing, and responseCode keeps that code.
            waitObject.signal();
            return true;
        }
        switch (msgId) {
            case 5:
                try {
                    // Shifting by 10 divides by 1024. Example: a param of 500000 gives 488, which
                    // is below 1024, so errorState becomes 1 and responseCode becomes -1.
                    if (jsonObject.getString("type").equals("free")) {
                        long freeSpace = jsonObject.getLong("param");
                        if ((freeSpace >> 10) < 1024) {
                            // 存储空间不足
                            errorState = 1;
                            responseCode = -1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Signals even when type or param is missing, so the waiting caller is
                    // released.
                    waitObject.signal();
                }
                break;
            case 13:
                try {
                    // The value itself is unused, but a missing type key throws here and skips the
                    // battery check.
                    jsonObject.getString("type");
                    // param is read as text and parsed as an integer. Below 50 sets errorState 2
                    // and responseCode -1.
                    if (Integer.valueOf(jsonObject.getString("param")) < 50) {
                        // 电量低于50
                        errorState = 2;
                        responseCode = -1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    waitObject.signal();
                }
                break;
            default:
                break;
        }
        return false;
    }

    // 退出或返回
    @Override
    public void onLeftClick() {
        // Closes only this screen; a running download in the service continues.
        finish();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public void onClick(View v) {
        if (v == recheckButton) {
            // Goes back to state 0 before starting a new check, so the checking message shows
            // while the check runs.
            FirmwareUpgradeChecker.upgradeStatus = 0;
            updateState(FirmwareUpgradeChecker.upgradeStatus);
            FirmwareUpgradeChecker.getInstance().checkFirmwareUpgrade(FirmwareUpgradeChecker.checkingUpgrade);

        } else if (v == finishButton) {
            // In state 7 the firmware is already downloaded, so this click never starts a
            // download. It only warns when DeviceUtils.isNetworkReady is false.
            if (FirmwareUpgradeChecker.upgradeStatus == 7) {
                if (!DeviceUtils.isNetworkReady()) {
                    showConnectCameraDialog();
                }
                return;
            }
            // Storage is checked first. A shortage dialog ends the click.
            boolean storageEnough = checkStorageSpace();
            if (storageEnough == false) {
                return;
            }
            boolean mobileConnected = Util.isMobileConnected(this);
            // On a mobile connection the user must confirm first. Otherwise the download starts at
            // once, without is_auto_download.
            if (mobileConnected) {
                // 当前联网方式是移动网络
                showNetworkDownloadDialog();
            } else {
                Intent intent = new Intent(this, DeviceFirmWareService.class);
                intent.putExtra("extra_type", 5);
                startService(intent);
            }

        } else if (v == cancelText) {
            showCancelDownloadDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_main);
        // Posts state 9 with progress -1. If this activity receives it, updateState treats 9 as
        // unknown and changes nothing.
        EventBusUtils.postFirmWareEvent(9, -1);
        Intent uploadIntent = getIntent();
        isAutoUpload = uploadIntent.getBooleanExtra("is_auto_upload", false);
        // Views must exist before any branch below calls updateState or showUpgradeInfo.
        initViews();

        // Auto-upload skips all checking: it opens DeviceFirmWareUpLoadActivity and closes this
        // screen.
        if (isAutoUpload) {
            showUpgradeInfo(FirmwareUpgradeChecker.getInstance().getUpgradeInfo());
            Intent intent = new Intent(DeviceFirmWareCheckDownLoadActivity.this, DeviceFirmWareUpLoadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_normal);
            finish();
            return;
        }

        // Clearing the flag means the check started below is passed false.
        FirmwareUpgradeChecker.checkingUpgrade = false;
        boolean networkReady = DeviceUtils.isNetworkReady();
        // When ready, no check is started: a ready firmware file gives state 7, and anything else
        // gives state 2 (no update).
        if (networkReady) {
            // wifi环境
            if (FirmwareUpgradeChecker.getInstance().isFirmwareReady()) {
                /* 已完成下载*/
                FirmwareUpgradeChecker.upgradeStatus = 7;
                showUpgradeInfo(FirmwareUpgradeChecker.getInstance().getUpgradeInfo());
                updateState(FirmwareUpgradeChecker.upgradeStatus);
            } else {
                // 无更新
                FirmwareUpgradeChecker.upgradeStatus = 2;
                updateState(FirmwareUpgradeChecker.upgradeStatus);
            }
        } else {
            // Status 5 means a download is running, so no check starts and later progress events
            // redraw the layout. Any other status restarts at 0 with a fresh check.
            if (FirmwareUpgradeChecker.upgradeStatus != 5) {
                FirmwareUpgradeChecker.upgradeStatus = 0;
                updateState(FirmwareUpgradeChecker.upgradeStatus);
                // 检测更新
                FirmwareUpgradeChecker.getInstance().checkFirmwareUpgrade(FirmwareUpgradeChecker.checkingUpgrade);
            } else {
                showUpgradeInfo(FirmwareUpgradeChecker.getInstance().getUpgradeInfo());
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending upgrade check when the screen is destroyed.
        if (FirmwareUpgradeChecker.getInstance().checkTask != null) {
            FirmwareUpgradeChecker.getInstance().checkTask.cancel(true);
        }
    }

    /**
     * Eventbus
     */
    public void onEventMainThread(DownLoadFirmWareEvent event) {
        // Only state 5 carries data kept here, the byte count. Every state, including 5, then goes
        // straight to updateState.
        if (event.state == 5) {
            downloadProgress = event.progress;
        } else if (event.state == 6) {

        } else if (event.state == 3) {

        } else if (event.state == 7) {

        } else if (event.state == 2) {

        } else if (event.state == 8) {

        } else if (event.state == 1) {

        }
        updateState(event.state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
