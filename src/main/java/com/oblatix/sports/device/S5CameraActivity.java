/*
 * Drives a live camera control screen: it shows the camera's RTSP preview, lets the user pick a
 * capture mode from the list the camera reports, and starts or stops photos, bursts, video and
 * timelapse through numbered device commands. Command replies come back through onCommandResult
 * and unsolicited camera notifications through onJsonMessage. Both update the params map (the
 * parsed camera status) and recordState, and the buttons, overlays and icons are redrawn from
 * these on the UI thread. A connection starts with queryCameraState, whose reply builds the mode
 * list and then requests status. Each status reply runs updateParamDisplay and then restoreState,
 * so the screen is rebuilt from the camera's own state. Handler message 2 ticks the elapsed-time
 * overlay, and messages 7 and 8 unlock or lock the controls.
 */
package com.oblatix.sports.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.app.DomorApplication;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.SharedPreferencesUtils;
import com.oblatix.sports.common.SyncDeviceConnection;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.data.DeviceInfo;
import com.oblatix.sports.device.data.BooleanHolder;
import com.oblatix.sports.device.data.ParsedResponse;
import com.oblatix.sports.device.data.ResponseListener;
import com.oblatix.sports.device.data.S5SettingAbility;
import com.oblatix.sports.device.utils.DeviceRequestTask;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.device.utils.UsbTipOverlay;
import com.oblatix.sports.device.widget.CaptureFlowAnimationLayout;
import com.oblatix.sports.device.widget.CaptureModeLayout;
import com.oblatix.sports.device.widget.CheckFirmWareUpgradeDialog;
import com.oblatix.sports.device.widget.QuickSettingDialog;
import com.oblatix.sports.http.ReflectionUtils;
import com.oblatix.sports.social.eventbus.base.CameraFormateEvent;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.CircleImageView;
import com.oblatix.sports.widget.ConfirmInfoDialog;
import com.oblatix.sports.widget.Rotate3dAnimation;
import com.geonaute.geyeconnect.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, touch and mode-panel callbacks itself, so one onClick and one onTouch
 * serve every control registered in initViews.
 */
public class S5CameraActivity extends BasePlayerActivity implements View.OnClickListener, View.OnTouchListener,
        CaptureModeLayout.OnModeClickListener {

    /**
     * Static lookup used by translate; while it is null, or lacks a key, labels pass through
     * unchanged. Being static, it is shared by every instance.
     */
    public static HashMap<String, String> labelMap = null;

    /**
     * Indexed by quarter of charge: updateBatteryIcon maps "25%" to index 1 up to "100%" to index
     * 4, and uses index 0 for "down" and "Nobat".
     */
    private static final int[] batteryIcons = {
            R.drawable.battery_00,
            R.drawable.battery_01,
            R.drawable.battery_02,
            R.drawable.battery_03,
            R.drawable.battery_04,
    };

    /**
     * True until the first successful 1024 reply, so the connection analytics event goes out once
     * per activity instance.
     */
    private boolean firstConnect = true;
    private TextView sdStatusText;
    private ImageView batteryIcon;
    private CircleImageView albumButton;
    private CircleImageView picButton;
    private ImageView captureButton;
    private CircleImageView settingButton;
    private CircleImageView pauseResumeButton;
    private ImageView sdStatusIcon;
    private ImageView thermometerIcon;
    private View controlBar;
    private ImageView eisIcon; // 视频防抖
    private ImageView wideIcon; // 视角

    private TextView workingTimeText; // 拍摄时间、视频录制时长(缩时)

    /**
     * Set by updateStartStopCommands from the selected mode title and sent as is by
     * triggerCapture, startRecording and startTimelapse, so it must be recomputed whenever the
     * selection changes.
     */
    private int startCommand; // 拍照、录像、缩时操作开始指令
    /**
     * Zero for Burst and the single-photo modes, which have no stop step.
     */
    private int stopCommand; // 录像、缩时结束指令

    private CaptureModeLayout modePanel;
    /**
     * Synchronous channel used by the pause button and by in-video photos, which block a worker
     * thread on sendCommandSync; onCameraConnected cancels its pending requests.
     */
    private SyncDeviceConnection deviceController;

    // 0 idle, 1 recording, 2 burst, 3 timelapse, 5 photo capturing, 6 recording paused
    private volatile int recordState = 0;
    /**
     * Last non-empty preview state seen by onEventMainThread; restoreState reads it to decide
     * whether a timelapse working tag should stand in for a hidden or unsupported preview.
     */
    private String previewState = "";
    /**
     * Last battery string applied. It starts empty, so the first real level always redraws, and a
     * repeated identical level is ignored.
     */
    private String batteryLevel = "";
    private boolean pendingRefresh = false;

    /**
     * Wall-clock millisecond at which the current recording or timelapse notionally began; the
     * overlay shows now minus this. Pause, resume and status replies move it back by the camera's
     * reported seconds, so the display follows the device rather than the phone.
     */
    private long startRecordTime = 0;
    /**
     * Loaded with the click sound in onCreate and played from playCaptureAnimation; allows up to
     * ten simultaneous streams on the system audio stream.
     */
    private SoundPool shutterSound = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
    /**
     * Bound only inside the timelapse overlay, where it shows the derived clip length; hidden for
     * tlpic.
     */
    private TextView videoTimeText;

    /**
     * Currently attached status overlay, or null; removeStatusOverlay detaches it.
     * showRecordingOverlay replaces this reference without detaching an earlier view, so callers
     * remove the old overlay first or guard on recordState.
     */
    public View statusView;

    private RelativeLayout rootLayout = null;
    /**
     * First-run hint shown by initViews; hidden by its confirm button or by any camera
     * notification in onJsonMessage.
     */
    private View volumePickHint;
    private View assureButton;
    private int flowIconRes;
    /**
     * initViews binds a layout view here, and showRecordingOverlay rebinds it to the icon inside
     * each new overlay, which the tick methods toggle.
     */
    private ImageView recordingIcon;

    /**
     * Shown when status has Usb_Pc "Yes" or Notify_Usb_Pc arrives, hidden on Notify_Usb_None, and
     * locked in onDestroy.
     */
    private UsbTipOverlay usbTipOverlay;
    /**
     * Held in a field so the dialog's own button handler can dismiss it.
     */
    private ConfirmInfoDialog upgradeDialog;
    private LayoutInflater inflater;

    /**
     * Modes the camera offers, in the camera's order, filled once by loadModeList. Its indices are
     * the mode panel's indices, so findModeIndex results and modePanel.getSelected both index into
     * it.
     */
    private ArrayList<CaptureModeLayout.ModeInfo> modeList = new ArrayList<CaptureModeLayout.ModeInfo>();
    /**
     * Fixed entries, one per mode name the camera may list; only title and iconResId are read
     * here. The final constructor flag is true for exactly the video-producing entries: timelapse
     * video, slow motion, custom, slow sports, fast sports and video.
     */
    private CaptureModeLayout.ModeInfo timelapseVideoMode = new CaptureModeLayout.ModeInfo(
            "tlvideo", R.drawable.btn_timelapse_video, "tlvideo", R.string.mode_tlvideo,
            R.string.mode_tlvideo, true);
    private CaptureModeLayout.ModeInfo slowMotionMode = new CaptureModeLayout.ModeInfo("Slowmotion",
            R.drawable.btn_slowmotion_video, "Slowmotion", R.string.mode_slowmotion,
            R.string.mode_slowmotion, true);
    private CaptureModeLayout.ModeInfo customMode = new CaptureModeLayout.ModeInfo("Custom",
            R.drawable.btn_custom_video, "Custom", R.string.mode_customvideo,
            R.string.mode_customvideo, true);
    private CaptureModeLayout.ModeInfo slowSportsMode = new CaptureModeLayout.ModeInfo("Slow sports",
            R.drawable.btn_slowsports_video, "Slow sports", R.string.mode_slowsports,
            R.string.mode_slowsports, true);
    private CaptureModeLayout.ModeInfo fastSportsMode = new CaptureModeLayout.ModeInfo("Fast sports",
            R.drawable.btn_fastsports_video, "Fast sports", R.string.mode_fastsports,
            R.string.mode_fastsports, true);
    private CaptureModeLayout.ModeInfo pictureMode = new CaptureModeLayout.ModeInfo("Picture",
            R.drawable.btn_photo, "Picture", R.string.mode_singlepic,
            R.string.mode_singlepic, false);
    private CaptureModeLayout.ModeInfo burstMode = new CaptureModeLayout.ModeInfo("Burst",
            R.drawable.btn_burst, "Burst", R.string.mode_burstpic,
            R.string.mode_burstpic, false);
    private CaptureModeLayout.ModeInfo timerMode = new CaptureModeLayout.ModeInfo("Timer",
            R.drawable.btn_timer_photo, "Timer", R.string.mode_timerpic,
            R.string.mode_timerpic, false);
    private CaptureModeLayout.ModeInfo timelapsePhotoMode = new CaptureModeLayout.ModeInfo("tlpic",
            R.drawable.btn_timelapse_photo, "tlpic", R.string.mode_tlpic, R.string.mode_tlpic,
            false);
    private CaptureModeLayout.ModeInfo videoMode = new CaptureModeLayout.ModeInfo("Video", R.drawable.btn_custom_video,
            "Video", R.string.mode_video, R.string.mode_video, true);
    private CaptureModeLayout.ModeInfo photoMode = new CaptureModeLayout.ModeInfo("Photo", R.drawable.btn_photo,
            "Photo", R.string.mode_photo, R.string.mode_photo, false);
    /**
     * Set on the first 1024 reply that carries a current flow; until then swipe gestures on the
     * preview and panel are ignored.
     */
    private boolean modesLoaded = false;

    private TextView parameterTitle;
    private ImageView closeButton;
    private RelativeLayout topLayout;
    /**
     * Tag layer over the preview for capture progress and preview-unavailable messages; hidden
     * before each capture-mode switch and on every preview-state event.
     */
    private CaptureFlowAnimationLayout flowAnimationLayout;

    /**
     * Set at the start of onDestroy and passed on as the USB overlay's lock.
     */
    protected volatile boolean destroying = false;

    /**
     * One tick of the video timer, run for message 2 while recordState is 1. Elapsed time from
     * startRecordTime is printed through timeFormat, so 125000 ms shows 00:02:05. Ticks come every
     * 500 ms and toggle the icon only during even seconds, so an even second usually sees two
     * toggles and the icon goes dark for about half a second every two seconds. It reposts itself
     * until recordState is 0 or removeStatusOverlay removes message 2. workingTimeText must
     * already be bound by showRecordingOverlay.
     */
    private void updateRecordingTime() {
        long elapsed = System.currentTimeMillis() - startRecordTime;
        date.setTime(elapsed);
        final String time = timeFormat.format(date);
        workingTimeText.setText(time);
        if(elapsed/1000 % 2 == 0){
            if(recordingIcon.getVisibility() == View.VISIBLE){
                recordingIcon.setVisibility(View.INVISIBLE);
            }
            else{
                recordingIcon.setVisibility(View.VISIBLE);
            }
        }
        if (recordState != 0) {
            messageHandler.sendEmptyMessageDelayed(2, 500);
        }
    }

    /**
     * Reads the timelapse interval in seconds from the "Interval" status string by taking its
     * second-to-last space-separated token. For "Every 0.5 s" the tokens are Every, 0.5 and s, so
     * 0.5 is returned. "2 s" has only two tokens and yields the default 1, as do a missing string,
     * an empty token or an unparsable number.
     */
    private float getIntervalValue() {
        String interval = params.get("Interval");
        float intervalValue = 1f;
        if (!TextUtils.isEmpty(interval)) {
            String[] items = interval.split(" ");
            if (items.length > 2) {
                String value = items[items.length - 2];
                if (!TextUtils.isEmpty(value)) {
                    try {
                        intervalValue = Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return intervalValue;
    }

    /**
     * Timer tick for recordState 3. For tlvideo it shows shooting time, blinks the icon like
     * updateRecordingTime, and shows a clip length of elapsed / interval / 30: 60 s of shooting at
     * a 2 s interval gives 60000 / 2 / 30 = 1000 ms, shown as 00:00:01. For tlpic it shows a photo
     * count of elapsed seconds over the interval, so 60 / 2 = 30. It reposts message 2 while
     * recordState is not 0.
     */
    private void updateTimelapseTime() {
        long elapsed = System.currentTimeMillis() - startRecordTime;
        final String currentMode = params.get("flow");
        final float intervalValue = getIntervalValue();
        int elapsedSeconds = (int)(elapsed / 1000);
        if("tlvideo".equals(currentMode)){
            if(elapsedSeconds%2 == 0){
                if(recordingIcon.getVisibility() == View.VISIBLE){
                    recordingIcon.setVisibility(View.INVISIBLE);
                }
                else{
                    recordingIcon.setVisibility(View.VISIBLE);
                }
            }
            date.setTime(elapsed);
            final String time = timeFormat.format(date);
            workingTimeText.setText(time);
            date.setTime((long)(elapsed / intervalValue / 30f));
            final String videoTime = timeFormat.format(date);
            videoTimeText.setText(videoTime);
        } else {
            // tlpic
            String format = getString(R.string.timelapse_photo_count);
            workingTimeText.setText(String.format(format, (int)(elapsedSeconds / intervalValue)));
        }
        if (recordState != 0) {
            messageHandler.sendEmptyMessageDelayed(2, 500);
        }
    }

    /**
     * Message 2 advances whichever timer matches recordState; in any other state the loop is not
     * reposted and lapses. Message 7 unlocks and 8 locks the controls through setControlsEnabled.
     * Other codes are ignored.
     */
    @Override
    public void handlePlayerMessage(Message message) {
        switch (message.what) {
            case 2:
                if (recordState == 1) {
                    updateRecordingTime();
                } else if (recordState == 3) {
                    // 缩时延时情况
                    updateTimelapseTime();
                }
                break;
            case 7:
                setControlsEnabled(true);
                break;
            case 8:
                setControlsEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Locks the controls and shutter for a photo the camera started; the thumbnail load in
     * onSingleComplete unlocks them.
     */
    private void onSingleShotStart() {
        messageHandler.sendEmptyMessage(8);
        captureButton.setEnabled(false);
    }

    /**
     * Ends a burst from its notification: unlocks controls, stores the remaining photo count from
     * "Photo Ability", clears recordState and loads the last picture named in "param".
     */
    private void onBurstComplete(JSONObject obj) {
        captureButton.setEnabled(true);
        setControlsEnabled(true);
        setAbilityValue(obj.optString("Photo Ability"));
        recordState = 0;
        loadThumbnail(obj.optString("param"));
    }
    /**
     * Sets up a timelapse the camera reports as started, much as the 1120 reply does for one
     * started here. recordState becomes 3 before showRecordingOverlay because that method picks
     * its layout from the state.
     */
    private void onTimelapseStart() {
        startRecordTime = System.currentTimeMillis();
        messageHandler.sendEmptyMessage(8);
        recordState = 3;
        showRecordingOverlay();
        setModeIcon(R.drawable.btn_stop,false);
    }

    /**
     * Video counterpart: recordState 1 is set first because showRecordingOverlay only inflates the
     * recording overlay for states 1 and 6.
     */
    private void onVideoStart(JSONObject obj) {
        recordState = 1;
        startRecordTime = System.currentTimeMillis();
        setModeIcon(R.drawable.btn_stop,false);
        setControlsEnabled(false);
        showRecordingOverlay();
    }

    /**
     * Finishes a single photo: hides any timer tag, stores the photo count, plays the shutter
     * effect and loads the thumbnail, whose load then unlocks the shutter and controls.
     */
    private void onSingleComplete(JSONObject obj) {
        flowAnimationLayout.hide();
        setAbilityValue(obj.optString("Photo Ability"));
        String path = obj.optString("param");
        playCaptureAnimation();
        loadThumbnail(path);
    }

    /**
     * Ends a recording from its notification; the thumbnail comes from the video file through
     * loadPlaybackThumbnail rather than the image loader.
     */
    private void onVideoComplete(JSONObject obj) {
        setAbilityValue(obj.optString("Video Ability"));
        recordState = 0;
        setModeIcon(R.drawable.btn_recording,false);
        removeStatusOverlay();
        setControlsEnabled(true);
        String path = obj.optString("param");
        loadPlaybackThumbnail(path);
    }

    /**
     * Ends a timelapse: tlvideo stores the video ability and uses the playback thumbnail, tlpic
     * stores the photo ability and uses the image thumbnail, and the shutter returns to the
     * matching timelapse icon.
     */
    private void onTimelapseComplete(JSONObject obj) {
        if ("tlvideo".equals(params.get("flow"))) {
            setAbilityValue(obj.optString("Video Ability"));
        } else {
            setAbilityValue(obj.optString("Photo Ability"));
        }
        int modeIcon = "tlvideo".equals(params.get("flow")) ? R.drawable.btn_timelapse_video : R.drawable.btn_timelapse_photo;
        setModeIcon(modeIcon, false);
        removeStatusOverlay();
        messageHandler.sendEmptyMessage(7);
        recordState = 0;
        String path = obj.optString("param");
        if ("tlpic".equals(params.get("flow"))) {
            loadThumbnail(path);
        } else {
            loadPlaybackThumbnail(path);
        }
    }

    /**
     * Shutter action for a mode title, from the capture button or a volume key. Video and
     * timelapse toggle start and stop on recordState; Burst and photo modes send startCommand once
     * and route the reply by its own msg_id, so a 1088 reply reaches the photo branch of
     * onCommandResult. A null or unknown mode matches no branch and sends nothing. Every path
     * relies on updateStartStopCommands having set the commands for this same mode.
     */
    private void triggerCapture(String currentMode) {
        DeviceInfo deviceInfo = null;
        if (isVideoMode(currentMode)) {
            if (recordState == 1 || recordState == 6) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if ("Burst".equals(currentMode)) {
            MobclickAgent.onEvent(this, "ST_continuousShoot");

            messageHandler.sendEmptyMessage(8);
            deviceInfo = new DeviceInfo(startCommand, null, null);
            captureButton.setEnabled(false);
        } else if (isPhotoMode(currentMode)) {

            MobclickAgent.onEvent(this, "ST_takePicture");

            messageHandler.sendEmptyMessage(8);
            deviceInfo = new DeviceInfo(startCommand, null, null);
            captureButton.setEnabled(false);
        } else if (isTimelapseMode(currentMode)) {
            captureButton.setEnabled(false);
            // The shutter is disabled before either request; the 1120 reply re-enables it after a
            // start.
            if (recordState != 3) {
                startTimelapse();
            } else {
                stopTimelapse();
            }
        }
        if (deviceInfo != null) {
            // The reply is dispatched by the msg_id it carries; onCommandResult moves successful
            // replies to the UI thread itself.
            new DeviceRequestTask(this, deviceInfo, false, null, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        onCommandResult(response.optInt("msg_id"), response);
                    }
                }
            }).start();
        }
    }

    /**
     * Builds modeList once from the "options" array of a 1024 reply, keeping the camera's order
     * and skipping empty or unrecognised names; later calls return at once because the list is
     * non-empty. For options ["Video", "Photo", "Foo"] the list becomes videoMode then photoMode.
     * A name listed twice adds the same entry twice.
     */
    private void loadModeList(JSONObject obj) {
        if (modeList != null && modeList.size() > 0) {
            Logger.debug("S5CameraActivity", "ModeInfos is not null");
            return;
        }

        JSONArray modes = obj.optJSONArray("options");

        if (modes != null && modes.length() > 0) {

            for (int i = 0; i < modes.length(); i++) {
                String mode = modes.optString(i);

                if (TextUtils.isEmpty(mode)) continue;

                if (mode.equals("tlvideo")) {
                    modeList.add(timelapseVideoMode);
                }
                if (mode.equals("Slowmotion")) {
                    modeList.add(slowMotionMode);
                }
                if (mode.equals("Custom")) {
                    modeList.add(customMode);
                }
                if (mode.equals("Slow sports")) {
                    modeList.add(slowSportsMode);
                }
                if (mode.equals("Fast sports")) {
                    modeList.add(fastSportsMode);
                }
                if (mode.equals("Picture")) {
                    modeList.add(pictureMode);
                }
                if (mode.equals("Burst")) {
                    modeList.add(burstMode);
                }
                if (mode.equals("Timer")) {
                    modeList.add(timerMode);
                }
                if (mode.equals("tlpic")) {
                    modeList.add(timelapsePhotoMode);
                }
                if (mode.equals("Video")) {
                    modeList.add(videoMode);
                }
                if (mode.equals("Photo")) {
                    modeList.add(photoMode);
                }
            }
        }
    }

    /**
     * Linear search by title; a missing or null flag falls back to index 0 instead of failing. For
     * a list [Video, Photo], "Photo" gives 1 and "tlpic" gives 0. Callers pass the result to
     * modeList.get, so the list must be non-empty.
     */
    private int findModeIndex(String modeFlag) {
        int i = 0;
        for (; i < modeList.size(); i++) {
            if (modeList.get(i).title.equals(modeFlag)) {
                break;
            }
        }
        if (i >= modeList.size()) {
            i = 0;
        }
        return i;
    }

    /**
     * Flattens a status reply into the string map that becomes params. The four top-level fields
     * are always put, as empty strings when absent, so later params.get("flow") calls get a
     * string. The "param" array holds one-key objects and only the first key of each is read:
     * [{"Resolution":"1080P"},{"Frame Rate":"60"}] adds Resolution=1080P and Frame Rate=60, and a
     * repeated key keeps its last value.
     */
    private HashMap<String, String> parseStatusMap(JSONObject response) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("flow", response.optString("flow"));
        result.put("status", response.optString("status"));
        result.put("sd card", response.optString("sd card"));
        result.put("battery", response.optString("battery"));
        JSONArray params = response.optJSONArray("param");
        if (params != null && params.length() > 0) {
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.optJSONObject(i);
                if (param != null && param.length() > 0) {
                    Iterator<String> keys = param.keys();
                    if (keys.hasNext()) {
                        String key = keys.next().toString();
                        String value = param.optString(key);
                        result.put(key, value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * User-driven mode change from a tap or swipe, ignored while the panel is still scrolling.
     * "gallery" and "settings" only lock the controls locally and send nothing. For a capture mode
     * it sends 1040 with the new name only when it differs from the current flow, then always 1025
     * so the screen is rebuilt from fresh status; when the name is already current the selection
     * is refreshed at once instead.
     */
    private void switchMode(final String newMode) {
        if (modePanel.isScrolling()) {
            return;
        }

        if (newMode.equals("gallery")) {
            clearSdStatusText();
            messageHandler.sendEmptyMessage(8);

        } else if (newMode.equals("settings")) {
            clearSdStatusText();
            messageHandler.sendEmptyMessage(8);

        } else {
            flowAnimationLayout.hide();
            ArrayList<DeviceInfo> commandList = new ArrayList<DeviceInfo>();
            if (!params.get("flow").equals(newMode)) {
                commandList.add(new DeviceInfo(1040, newMode));
            } else {
                refreshModeSelection();
            }
            commandList.add(new DeviceInfo(1025, null));
            new DeviceRequestTask(this, commandList, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {

                }

                // Only onResult acts for this request. A 1040 failure without a body is swallowed.
                // With a body, the new flow is stored before onCommandResult so its 1040 branch
                // selects the new mode.
                @Override
                public boolean onResult(int msgId, JSONObject response) {
                    boolean consumed = false;
                    if (response == null && msgId == 1040) {
                        consumed = true;
                    } else {
                        if (response != null && msgId == 1040) {
                            params.put("flow", newMode);
                        }
                        onCommandResult(msgId, response);
                        consumed = super.onResult(msgId, response);
                    }
                    return consumed;
                }
            }).start();
        }
    }

    /**
     * Variant for changes the camera itself reported: no scroll check, and capture modes unlock
     * the controls first. The Notify_Switch_Mode handler stores the new flow before calling and
     * restoreState passes the current flow, so the names match, 1040 is skipped and only the
     * refresh and 1025 run. For a capture flow with a "busy" status, each status reply therefore
     * requests another until the camera reports something else.
     */
    private void switchModeAfterNotify(final String newMode) {

        if (newMode.equals("gallery")) {
            clearSdStatusText();
            messageHandler.sendEmptyMessage(8);

        } else if (newMode.equals("settings")) {
            clearSdStatusText();
            messageHandler.sendEmptyMessage(8);

        } else {
            flowAnimationLayout.hide();
            messageHandler.sendEmptyMessage(7);
            ArrayList<DeviceInfo> commandList = new ArrayList<DeviceInfo>();
            if (!params.get("flow").equals(newMode)) {
                commandList.add(new DeviceInfo(1040, newMode));
            } else {
                refreshModeSelection();
            }
            commandList.add(new DeviceInfo(1025, null));
            new DeviceRequestTask(this, commandList, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {

                }

                @Override
                public boolean onResult(int msgId, JSONObject response) {
                    boolean consumed = false;
                    if (response == null && msgId == 1040) {
                        consumed = true;
                    } else {
                        if (response != null && msgId == 1040) {
                            params.put("flow", newMode);
                        }
                        onCommandResult(msgId, response);
                        consumed = super.onResult(msgId, response);
                    }
                    return consumed;
                }
            }).start();
        }
    }

    /**
     * Guarded so a press while recording or paused does nothing. The reply goes to onCommandResult
     * under startCommand, 1072 for video modes, whose branch sets recordState 1, shows the stop
     * icon and the overlay; the shutter stays disabled until then.
     */
    private void startRecording() {
        if (recordState != 1 && recordState != 6) {
            captureButton.setEnabled(false);
            messageHandler.sendEmptyMessage(8);
            MobclickAgent.onEvent(this, "ST_record");

            new DeviceRequestTask(this, new DeviceInfo(startCommand, null, null), false, null, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    onCommandResult(startCommand, response);
                }
            }).start();
        }
    }

    /**
     * The overlay is removed before the request so the timer stops at once; the 1073 reply then
     * resets state, icon and controls and loads the new clip's thumbnail.
     */
    private void stopRecording() {
        if (recordState == 1 || recordState == 6) {
            captureButton.setEnabled(false);
            removeStatusOverlay();
            new DeviceRequestTask(this, new DeviceInfo(stopCommand, null, null), false, null, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    onCommandResult(stopCommand, response);
                }
            }).start();
        }
    }

    /**
     * Runs on a plain thread because sendCommandSync blocks. onClick has already flipped
     * recordState, so 1139 is sent when the state is now 1 and 1138 when it is now 6. Any reply
     * re-enables the button and adopts the camera's "Recording Time" seconds as the timer base,
     * but only rval 0 redraws the button and timer through applyPauseResumeState.
     */
    private void requestPauseResume() {

        pauseResumeButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = deviceController.sendCommandSync(recordState == 1 ? 1139 : 1138, null, null, null);
                if (response != null) {
                    final int rval = response.optInt("rval");
                    final String recordingTime = response.optString("Recording Time");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pauseResumeButton.setEnabled(true);
                            if(!TextUtils.isEmpty(recordingTime)){
                                params.put("Recording Time",recordingTime);
                                // A "Recording Time" of 42 puts the base 42000 ms before now, so
                                // the next tick shows 00:00:42.
                                startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Recording Time"))*1000;
                            }
                        }
                    });
                    if(rval == 0){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyPauseResumeState();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Redraws for the current recordState: 1 restores the pause image, the in-video photo button
     * and the ticking timer; 6 shows the resume image, removes pending ticks so the displayed time
     * freezes, and hides the photo button. Other states change nothing.
     */
    private void applyPauseResumeState() {
        if (recordState == 1) {
            pauseResumeButton.setImageResource(R.drawable.btn_pause_recording);
            setPicInVideoVisible(true);
            messageHandler.sendEmptyMessage(2);
        } else if (recordState == 6) {
            pauseResumeButton.setEnabled(true);
            pauseResumeButton.setImageResource(R.drawable.btn_resume_recording);
            messageHandler.removeMessages(2);
            setPicInVideoVisible(false);
        }
    }

    /**
     * The overlay is removed right after the request is queued, not when its reply arrives; the
     * 1121 reply restores icon, controls and thumbnail.
     */
    private void stopTimelapse() {
        if (recordState == 3) {
            messageHandler.sendEmptyMessage(8);
            new DeviceRequestTask(this, new DeviceInfo(stopCommand, null, null), false, null, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    onCommandResult(stopCommand, response);
                }
            }).start();
            removeStatusOverlay();
        }
    }

    /**
     * The analytics event name depends on whether the flow is tlvideo; the 1120 reply later sets
     * recordState 3 and shows the overlay.
     */
    private void startTimelapse() {
        if (recordState != 3) {
            MobclickAgent.onEvent(this, "tlvideo".equals(params.get("flow")) ?
                    HiKActionEvent.stTimelapseVideo : "ST_timelapse");
            messageHandler.sendEmptyMessage(8);
            new DeviceRequestTask(this, new DeviceInfo(startCommand, null, null), false, null, new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    onCommandResult(startCommand, response);
                }
            }).start();
        }

    }

    /**
     * Re-reads camera status with 1025; the reply replaces params and rebuilds the screen through
     * updateParamDisplay and restoreState. Used after the quick-settings dialog closes, on shutter
     * or setup notifications, and on SD insertion.
     */
    private void refreshStatus() {
        new DeviceRequestTask(this, new DeviceInfo(1025, null, null), false, null,
                new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onCommandResult(1025, response);
                    }
                }).start();
    }

    /**
     * Queues 1026 and then 1025 in one task; the reply handed to onResponse is always processed as
     * a 1025 status reply.
     */
    private void refreshModeAndStatus() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        list.add(new DeviceInfo(1026, null, null));
        list.add(new DeviceInfo(1025, null, null));
        new DeviceRequestTask(this, list, false, null, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                onCommandResult(1025, response);
            }
        }).start();
    }

    /**
     * First step of a connection: the 1024 reply supplies the mode list and current flow and
     * triggers the firmware check and the status refresh.
     */
    private void queryCameraState() {
        new DeviceRequestTask(this, new DeviceInfo(1024, null, null), false, null,
                new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onCommandResult(1024, response);
                    }
                }).start();
    }


    /**
     * Central dispatcher for command replies, keyed by the id the caller passes or the reply's
     * msg_id. A null reply is dropped. A non-zero rval unlocks the controls, maps -102, -101 and
     * -103 to the SD states error, full and no, and lets checkSdCard show the matching message;
     * any other error code keeps the stored SD state, which checkSdCard then reports. A zero rval
     * runs the per-command branch below.
     */
    public void onCommandResult(final int msgId, final JSONObject response) {
        if (response == null) {
            return;
        }
        final int rval = response.optInt("rval");
        if (rval != 0) {
            messageHandler.sendEmptyMessage(7);
            if (rval == -102) {
                params.put("sd card", "error");
            } else if (rval == -101) {
                params.put("sd card", "full");
            } else if (rval == -103) {
                params.put("sd card", "no");
            }
            checkSdCard(null);
            return;
        }
        // Everything from here runs on the UI thread, while the checks above run on whichever
        // thread delivered the reply. The msgId parameter is the command id the reply answers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (msgId) {
                    case 515:
                        restoreRecordingTime(response);
                        break;
                    case 1024:
                        // Only the first successful 1024 reply sends the connection event.
                        if (firstConnect) {
                            firstConnect = false;
                            HiKActionEvent.sendEventWithType(S5CameraActivity.this, HiKActionEvent.stConnectCamera, response == null ? "connectFailed" : "connectSuccess");
                        }
                        // modeList is filled only once, so a later 1024 reply reuses the earlier
                        // list.
                        loadModeList(response);
                        if (modeList.size() > 0) {
                            String flow = response.optString("current");
                            if (!TextUtils.isEmpty(flow)) {
                                // 将当前flow存入HashMap中
                                params.put("flow", flow);
                                if (!modesLoaded) {
                                    modesLoaded = true;
                                }

                                // The status refresh is asynchronous, so its reply finds the panel
                                // already filled by setModeInfo; updateStartStopCommands must
                                // follow setModeInfo because it reads the panel's selection.
                                fetchFirmwareInfo();
                                refreshModeAndStatus();
                                modePanel.setModeInfo(modeList);
                                updateStartStopCommands();

                                // 设置最近一次拍照或者录像的缩略图到CircleImageView中
                                Bitmap thumbnail = MediaDatabase.getInstance().getLatestThumbnail();
                                // The stored thumbnail is scaled only when the album button
                                // already has a measured size; the source bitmap is recycled in
                                // both cases.
                                if (thumbnail != null) {
                                    int w = albumButton.getWidth();
                                    int h = albumButton.getHeight();
                                    if (w > 0 && h > 0) {
                                        Bitmap matchSizeBitmap = Bitmap.createScaledBitmap(thumbnail, w, h, false);
                                        albumButton.setImageBitmap(matchSizeBitmap);
                                    }
                                    thumbnail.recycle();
                                } else {
                                    albumButton.setImageResource(R.drawable.btn_thumbnails);
                                }
                            }
                        }
                        break;
                    case 1025:
                        // The map is rebuilt from scratch, so values set locally, such as
                        // Recording Time or Temperature, last only until the next status reply
                        // unless the reply carries them again.
                        params.clear();
                        params = parseStatusMap(response);
                        updateParamDisplay();
                        restoreState();
                        break;
                    case 1040:
                        // Reached after a mode switch succeeds; the switch listener has already
                        // stored the new flow, so the panel and shutter icon move to it.
                        refreshModeSelection();
                        break;
                    case 1072: {
                        // Reply to startCommand in a video mode: recordState goes to 1 before
                        // showRecordingOverlay, which chooses its layout by state, and the shutter
                        // is re-enabled to act as stop.
                        recordState = 1;
                        setModeIcon(R.drawable.btn_stop, false);
                        captureButton.setEnabled(true);
                        showRecordingOverlay();
                        startRecordTime = System.currentTimeMillis();
                        break;
                    }
                    case 1073: {
                        setModeIcon(R.drawable.btn_recording,false);
                        recordState = 0;
                        captureButton.setEnabled(true);
                        setAbilityValue(response.optString("Video Ability"));

                        // The icon ends as the selected mode's own icon from modeList;
                        // findModeIndex falls back to the first mode if the flow is not listed.
                        int currentIndex = findModeIndex(params.get("flow"));
                        CaptureModeLayout.ModeInfo mode = modeList.get(currentIndex);
                        setModeIcon(mode.iconResId, false);
                        recordState = 0;
                        removeStatusOverlay();
                        messageHandler.sendEmptyMessage(7);
                        String path = response.optString("param");

                        loadPlaybackThumbnail(path);

                        break;
                    }
                    case 1088:
                        // A synchronous reply already carries the file path and the remaining
                        // photo count, so the shutter effect, SD text and thumbnail are all
                        // updated from it; a reply marked async is not acted on here.
                        if (!response.optString("async").equals("yes")) {
                            playCaptureAnimation();
                            String path = response.optString("param");
                            params.put("Photo Ability", response.optString("Photo Ability"));
                            updateSdStatus();
                            loadThumbnail(path);
                        }
                        break;
                    case 1120: {
                        // Reply to a timelapse start, with the same ordering as 1072: state 3
                        // first so the timelapse overlay is inflated.
                        recordState = 3;
                        setModeIcon(R.drawable.btn_stop, false);
                        showRecordingOverlay();
                        startRecordTime = System.currentTimeMillis();
                        captureButton.setEnabled(true);
                        break;
                    }
                    case 1121: {
                        // Timelapse stop: the flow decides which ability field and which thumbnail
                        // loader apply.
                        recordState = 0;
                        int modeIcon = "tlvideo".equals(params.get("flow")) ?
                                R.drawable.btn_timelapse_video : R.drawable.btn_timelapse_photo;
                        setModeIcon(modeIcon, false);
                        removeStatusOverlay();
                        messageHandler.sendEmptyMessage(7);
                        String path = response.optString("param");
                        if ("tlvideo".equals(params.get("flow"))) {
                            // tlvideo
                            setAbilityValue(response.optString("Video Ability"));
                            loadPlaybackThumbnail(path);
                        } else {
                            // tlpic
                            setAbilityValue(response.optString("Photo Ability"));
                            loadThumbnail(path);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Sets the SD icon and status text; text may be a literal String or an Integer string resource
     * id, and any other type leaves the text unchanged.
     */
    private void setInfoIcon(int icon, Object text) {

        sdStatusIcon.setImageResource(icon);
        if (text instanceof String) {
            sdStatusText.setText((String) text);
        } else if (text instanceof Integer) {
            sdStatusText.setText(((Integer) text).intValue());
        }
    }

    /**
     * Changes the shutter icon only when it differs from currentModeIcon, so repeated status
     * replies do not replay the flip. With rotate true the change goes through rotateIconTo's
     * two-stage flip, otherwise it is immediate. currentModeIcon is updated at once, while a flip
     * may still be running.
     */
    private void setModeIcon(int modeIcon, boolean rotate) {

        if (this.currentModeIcon != modeIcon) {

            if (rotate) {
                rotateIconTo(captureButton, modeIcon, 0.0f, 90.0f);
            } else {
                captureButton.setImageResource(modeIcon);
            }
            this.currentModeIcon = modeIcon;
        }
    }

    /**
     * First half of a card flip: rotates the view about its centre from fromDegree to toDegree, 0
     * to 90 here so it ends edge-on, over 300 ms, holding the end frame. FlipAnimationListener
     * then swaps the image and turns it back. The pivot comes from the current size, so a view not
     * yet laid out pivots at its corner.
     */
    private void rotateIconTo(ImageView image, int resId, float fromDegree, float toDegree) {
        float centerX = image.getWidth() / 2.0f;
        float centerY = image.getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegree, toDegree, centerX,
                centerY, 310.0f, true);
        rotation.setDuration(300);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipAnimationListener(image, resId));
        image.startAnimation(rotation);
    }

    /**
     * Links the two halves of the flip: when the first rotation ends it posts FlipBackRunnable to
     * the view rather than starting the next animation inside the callback.
     */
    private final class FlipAnimationListener implements Animation.AnimationListener {
        private final ImageView view;
        private int resId;

        private FlipAnimationListener(ImageView view, int resId) {
            this.view = view;
            this.resId = resId;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.post(new FlipBackRunnable(view, resId));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Second half of the flip: swaps in the new image while the view is edge-on at 90 degrees,
     * then rotates from 90 back to 0 with deceleration, so the new icon turns into view.
     */
    private final class FlipBackRunnable implements Runnable {
        private ImageView imageView;
        private int resId;

        public FlipBackRunnable(ImageView image, int resId) {
            this.imageView = image;
            this.resId = resId;
        }

        @Override
        public void run() {
            float centerX = imageView.getWidth() / 2.0f;
            float centerY = imageView.getHeight() / 2.0f;
            imageView.setImageResource(resId);
            Rotate3dAnimation rotation = new Rotate3dAnimation(90.0f, 0.0f, centerX,
                    centerY, 310.0f, false);
            rotation.setDuration(300);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            imageView.startAnimation(rotation);
        }

    }

    /**
     * Aligns the panel and shutter icon with the current flow. The selection is read back from the
     * panel after setting it, so the icon and commands follow what the panel actually selected.
     * tlvideo always uses the timelapse video icon; other modes use their own entry's icon,
     * flipped in with rotation. Ends by recomputing the start and stop commands.
     */
    private void refreshModeSelection() {
        int currentIndex = findModeIndex(params.get("flow"));
        modePanel.setSelected(currentIndex);

        currentIndex = modePanel.getSelected();
        CaptureModeLayout.ModeInfo mode = modeList.get(currentIndex);

        int modeIcon = mode.iconResId;
        String flow = params.get("flow");
        if (isTimelapseMode(flow)) {
            if ("tlvideo".equals(flow)) {
                modeIcon = R.drawable.btn_timelapse_video;
                flowIconRes = R.drawable.btn_timelapse_video;
            } else {
                // tlpic
                flowIconRes = modeIcon;
            }
        }
        setModeIcon(modeIcon, true);
        updateStartStopCommands();
    }

    /**
     * Maps the selected title to its command pair: timelapse 1120 and 1121, video 1072 and 1073,
     * Burst 1104 with no stop, and Picture, Timer or Photo 1088 with no stop. A title in none of
     * these groups keeps the previous pair. Each matched branch also shows the SD icon and text.
     */
    private void updateStartStopCommands() {
        int index = modePanel.getSelected();
        final String titleFlow = modeList.get(index).title;
        if (isTimelapseMode(titleFlow)) {
            startCommand = 1120;
            stopCommand = 1121;
            sdStatusText.setVisibility(View.VISIBLE);
            sdStatusIcon.setVisibility(View.VISIBLE);
        } else if (isVideoMode(titleFlow)) {
            startCommand = 1072;
            stopCommand = 1073;
            sdStatusText.setVisibility(View.VISIBLE);
            sdStatusIcon.setVisibility(View.VISIBLE);
        } else if ("Burst".equals(titleFlow)) {
            startCommand = 1104;
            stopCommand = 0;
            sdStatusText.setVisibility(View.VISIBLE);
            sdStatusIcon.setVisibility(View.VISIBLE);
        } else if (isPhotoMode(titleFlow)) {
            startCommand = 1088;
            stopCommand = 0;
            sdStatusText.setVisibility(View.VISIBLE);
            sdStatusIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The two timelapse flows. This group and the photo and video groups below are disjoint, and
     * Burst belongs to none of them.
     */
    private boolean isTimelapseMode(String mode) {
        return "tlpic".equals(mode) || "tlvideo".equals(mode);
    }

    /**
     * Single-shot flows that share command 1088; Burst is handled on its own.
     */
    private boolean isPhotoMode(String mode) {
        return "Picture".equals(mode) || "Timer".equals(mode)
                || "Photo".equals(mode);
    }

    /**
     * Flows that record continuously with 1072 and 1073.
     */
    private boolean isVideoMode(String mode) {
        return "Slowmotion".equals(mode) || "Custom".equals(mode)
                || "Fast sports".equals(mode) || "Slow sports".equals(mode)
                || "Video".equals(mode);
    }

    /**
     * Rebuilds the quick-settings title and the status icons from params after each status reply.
     * The title depends on the flow: timelapse shows Interval, video shows Resolution and Frame
     * Rate, so "1080P" and "60" give "1080P/60FPS", Timer shows its delay, other photo modes show
     * Resolution, and Burst shows Burst Rate. It then refreshes the EIS and field-of-view icons,
     * SD text, battery, temperature warning and USB overlay.
     */
    private void updateParamDisplay() {
        String flow = params.get("flow");
        StringBuffer parBuffer = new StringBuffer("");

        if (isTimelapseMode(flow)) {
            // 采样时间间隔
            parBuffer.append(params.get("Interval"));
        } else if (isVideoMode(flow)) {
            if (params.containsKey("Resolution")) {
                parBuffer.append(params.get("Resolution"));
            }
            if (params.containsKey("Frame Rate")) {
                parBuffer.append("/").append(params.get("Frame Rate")).append("FPS");
            }
        } else if (isPhotoMode(flow)) {
            if ("Timer".equals(flow)) {
                if (params.containsKey("Timer")) {
                    parBuffer.append(params.get("Timer"));
                }
            } else {
                if (params.containsKey("Resolution")) {
                    parBuffer.append(params.get("Resolution"));
                }
            }
        } else if ("Burst".equals(flow)) {
            if (params.containsKey("Burst Rate")) {
                parBuffer.append(params.get("Burst Rate"));
            }
        }

        updateSettingEnabled(flow);

        parameterTitle.setText(parBuffer.toString());
        updateImageIcons();
        updateSdStatus();
        updateBatteryIcon(params.get("battery"));
        showTemperatureWarning();

        // The USB tip is only shown here; hiding it is left to Notify_Usb_None.
        if ("Yes".equals(params.get("Usb_Pc")) && usbTipOverlay != null) {
            usbTipOverlay.show();
        }
    }

    /**
     * The EIS icon shows only for "On". The field-of-view badge picks its artwork for Wide, Medium
     * or Narrow and is hidden for any other value or a missing key.
     */
    private void updateImageIcons() {
        if (params.containsKey("EIS") && "On".equals(params.get("EIS"))) {
            eisIcon.setVisibility(View.VISIBLE);
        } else {
            eisIcon.setVisibility(View.GONE);
        }
        if ("Wide".equals(params.get("Field Of View"))) {
            wideIcon.setVisibility(View.VISIBLE);
            wideIcon.setImageResource(R.drawable.w_icon);
        } else if ("Medium".equals(params.get("Field Of View"))) {
            wideIcon.setVisibility(View.VISIBLE);
            wideIcon.setImageResource(R.drawable.m_icon);
        } else if ("Narrow".equals(params.get("Field Of View"))) {
            wideIcon.setVisibility(View.VISIBLE);
            wideIcon.setImageResource(R.drawable.n_icon);
        } else{
            wideIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Shutter feedback: keeps the preview's full width and scales its height from full to zero
     * about the centre over 300 ms, holding the final frame, then plays the loaded click.
     */
    private void playCaptureAnimation() {
        float centerX = surfaceView.getWidth() / 2.0f;
        float centerY = surfaceView.getHeight() / 2.0f;
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, centerX, centerY);
        scale.setFillAfter(true);
        scale.setDuration(300);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scale);
        surfaceView.startAnimation(animationSet);
        shutterSound.play(1, 1, 1, 0, 0, 1);
    }

    /**
     * Loads an image thumbnail for the camera path on a worker thread, then on the UI thread
     * re-enables the shutter and controls whether or not a bitmap came back. A found bitmap is
     * scaled to the album button and flipped in. An empty path returns without touching the
     * controls.
     */
    private void loadThumbnail(final String path) {
        if (!TextUtils.isEmpty(path)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = MediaDatabase.getInstance().loadImageThumbnail(path);
                    if (bitmap != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                captureButton.setEnabled(true);
                                messageHandler.sendEmptyMessage(7);
                                int w = albumButton.getWidth();
                                int h = albumButton.getHeight();
                                Bitmap matchSizeBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                                flipThumbnail(matchSizeBitmap);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                captureButton.setEnabled(true);
                                messageHandler.sendEmptyMessage(7);
                            }
                        });
                    }

                }
            }).start();
        }
    }

    /**
     * Same two-stage flip as rotateIconTo, on the album button: turn to 90 degrees, swap in the
     * bitmap while edge-on through a post, then turn back. The first half does not hold its end
     * frame.
     */
    private void flipThumbnail(final Bitmap bitmap) {
        float centerX = albumButton.getWidth() / 2.0f;
        float centerY = albumButton.getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(0.0f, 90.0f, centerX, centerY, 310.0f, true);
        rotation.setDuration(300);
        rotation.setFillAfter(false);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                albumButton.post(new Runnable() {
                    @Override
                    public void run() {
                        float centerX = albumButton.getWidth() / 2.0f;
                        float centerY = albumButton.getHeight() / 2.0f;
                        albumButton.setImageBitmap(bitmap);
                        Rotate3dAnimation rotation = new Rotate3dAnimation(90.0f, 0.0f, centerX,
                                centerY, 310.0f, false);
                        rotation.setDuration(300);
                        rotation.setFillAfter(true);
                        rotation.setInterpolator(new DecelerateInterpolator());
                        albumButton.startAnimation(rotation);
                    }
                });

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        albumButton.startAnimation(rotation);
    }

    /**
     * Takes a still during recording, at most once per 4 seconds: a tap at 10.0 s is sent, one at
     * 12.5 s is ignored as only 2.5 s have passed, and one at 14.0 s is sent. The timestamp is
     * written on the worker thread when the request starts. On rval 0 the shutter effect plays on
     * the UI thread while the thumbnail is loaded on the same worker thread and then flipped in.
     */
    private void takePicInVideo() {
        if (lastPicInVideoTime <= 0 || (System.currentTimeMillis() - lastPicInVideoTime) >= 4000) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    lastPicInVideoTime = System.currentTimeMillis();
                    JSONObject obj = deviceController.sendCommandSync(1088, null, null, null);
                    if (obj != null) {

                        int rval = obj.optInt("rval");
                        Logger.debug("haha", "" + obj.toString());
                        if (rval == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playCaptureAnimation();
                                }
                            });
                            final String path = obj.optString("param");
                            if (!TextUtils.isEmpty(path)) {
                                final Bitmap bitmap = MediaDatabase.getInstance().loadImageThumbnail(path);
                                if (bitmap != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int w = albumButton.getWidth();
                                            int h = albumButton.getHeight();
                                            Bitmap matchSizeBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                                            flipThumbnail(matchSizeBitmap);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Opens the quick-settings dialog for a flow. Command 3 fetches its "Setup" ability, and the
     * reply is dropped if the current flow changed in the meantime. Fields are filled by
     * reflection and the option list is read only for rval 0, each option object becoming a
     * ChildAbility. Closing the dialog re-reads status so changed settings reach the screen.
     */
    private void showSettingsDialog(final String flow) {
        if (TextUtils.isEmpty(flow)) {
            Logger.debug("S5CameraActivity", "setParamDialog  flow is null");
            return;
        }
        new DeviceRequestTask(this, new DeviceInfo(3, flow, null, "Setup"), true,
                "", new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && flow.equals(params.get("flow"))) {
                    S5SettingAbility ability = new S5SettingAbility(flow);
                    ReflectionUtils.populateFromJson(response, ability);

                    JSONArray optionPars = null;
                    if (ability.rval == 0) {
                        optionPars = response.optJSONArray("options");
                    }
                    if (optionPars != null) {
                        int len = optionPars.length();
                        if (len > 0) {
                            ability.options = new S5SettingAbility.ChildAbility[len];
                            for (int i = 0; i < len; i++) {
                                ability.options[i] = new S5SettingAbility.ChildAbility();
                                JSONObject obj = optionPars.optJSONObject(i);
                                ReflectionUtils.populateFromJson(obj, ability.options[i]);
                            }
                        }
                    }
                    QuickSettingDialog.createAndShow(S5CameraActivity.this, ability).setOnDismissListener(new
                                                                                                                  DialogInterface.OnDismissListener() {
                                                                                                                      @Override
                                                                                                                      public void onDismiss(DialogInterface dialogInterface) {
                                                                                                                          refreshStatus();
                                                                                                                      }
                                                                                                                  });
                    Logger.debug("haha", "" + ability.rval);
                }
            }
        }).start();
    }

    /**
     * Decides whether an action may proceed from the stored SD state. An empty state refuses
     * silently; "error" and "no" refuse with a message; "full" refuses for everything except the
     * album button, so browsing still works on a full card. Any other value, including the "nomal"
     * set on insertion, allows it. onCommandResult passes null, which counts as not the album
     * button.
     */
    private boolean checkSdCard(View v) {
        String sdStorageState = params.get("sd card");
        boolean valid = true;
        if (TextUtils.isEmpty(sdStorageState)) {
            valid = false;
        } else if (sdStorageState.equals("error")) {
            valid = false;
            showToast(R.string.camera_sdcard_error);
        } else if (sdStorageState.equals("no")) {
            valid = false;
            showToast(R.string.camera_sdcard_remove_tip);
        } else if (v != albumButton && sdStorageState.equals("full")) {
            valid = false;
            showToast(R.string.camera_sdcard_full);
        }

        return valid;
    }

    // ==============================================
    //  Device event handlers
    // ==============================================

    @Override
    protected boolean onJsonMessage(final JSONObject obj) {

        // Camera notifications, handled on the UI thread by their "type" field. Any notification
        // hides the first-run hint. Pause and resume adopt the camera's "Recording Time" as the
        // timer base before redrawing. Returns false in every case.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                volumePickHint.setVisibility(View.GONE);

                String type = obj.optString("type");
                if (type.equals("Notify_Burst_Complete")) {
                    onBurstComplete(obj);
                } else if (type.equals("Notify_Burst_Start")) {
                    messageHandler.sendEmptyMessage(8);
                    captureButton.setEnabled(false);

                } else if (type.equals("Notify_Video_Start")) {

                    // Skipped when a 1072 reply has already set state 1, so the recording overlay
                    // is not inflated twice.
                    if (recordState != 1) {
                        onVideoStart(obj);
                    }
                } else if (type.equals("Notify_Video_Complete")) {
                    onVideoComplete(obj);
                } else if (type.equals("Notify_Single_Start")) {
                    onSingleShotStart();
                } else if (type.equals("Notify_Single_Complete")) {
                    onSingleComplete(obj);
                } else if (type.equals("Notify_Timelapse_Start")) {
                    // As with video, a second overlay is not stacked when the app itself started.
                    if (recordState != 3) {
                        onTimelapseStart();
                    }

                } else if (type.equals("Notify_Timelapse_Complete")) {
                    onTimelapseComplete(obj);
                } else if (type.equals("Notify_Switch_Mode")) {
                    // The flow is stored before switchModeAfterNotify so its name comparison
                    // matches and no 1040 is sent back to the camera.
                    String toMode = obj.optString("param");
                    if (!TextUtils.isEmpty(toMode)) {
                        params.put("flow", toMode);
                        switchModeAfterNotify(toMode);
                    }
                } else if (type.equals("Notify_Shutter_Modify")) {
                    refreshStatus();
                } else if (type.equals("Notify_Battery_Level")) {
                    // This local shadows the batteryLevel field; updateBatteryIcon compares
                    // against the field.
                    String batteryLevel = obj.optString("param");
                    if (!TextUtils.isEmpty(batteryLevel)) {
                        updateBatteryIcon(batteryLevel);
                    }
                } else if (type.equals("Notify_Serious_Warning")) {
                    String message = obj.optString("param");
                    // Only "Temperature High" is acted on; the flag stays in params until the next
                    // status reply replaces the map.
                    if ("Temperature High".equals(message)) {
                        params.put("Temperature", "High");
                        showTemperatureWarning();
                    }

                } else if (type.equals("Notify_Usb_Adaptor")) {
                    String param = obj.optString("param");
                    updateBatteryIcon(param);
                } else if (type.equals("Notify_Usb_Pc")) {
                    if (usbTipOverlay != null) {
                        usbTipOverlay.show();
                    }
                } else if (type.equals("Notify_Usb_None")) {
                    String param = obj.optString("param");
                    updateBatteryIcon(param);
                    if (usbTipOverlay != null) {
                        usbTipOverlay.hide();
                    }
                } else if (type.equals("Notify_Setup_Modify")) {
                    refreshStatus();
                } else if ("Notify_Timer_Start".equals(type)) {
                    String time = obj.optString("param");
                    if (!TextUtils.isEmpty(time)) {
                        flowAnimationLayout.showTime(time);
                    }
                } else if ("Notify_Video_Pause".equals(type)) {
                    // A "Recording Time" of 42 puts the base 42000 ms before now.
                    // applyPauseResumeState then stops the tick, and when ticking restarts on
                    // resume the timer continues from 42 s.
                    recordState = 6;
                    String recordingTime = obj.optString("Recording Time");
                    if(!TextUtils.isEmpty(recordingTime)){
                        params.put("Recording Time",recordingTime);
                        startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Recording Time"))*1000;

                    }
                    applyPauseResumeState();
                } else if ("Notify_Video_Resume".equals(type)) {
                    // Resume uses the same base adjustment; state 1 makes applyPauseResumeState
                    // restart the tick.
                    recordState = 1;
                    String recordingTime = obj.optString("Recording Time");
                    if(!TextUtils.isEmpty(recordingTime)){
                        params.put("Recording Time",recordingTime);
                        startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Recording Time"))*1000;

                    }
                    applyPauseResumeState();
                }
            }
        });

        return false;
    }

    /**
     * Ignores raw replies and returns false.
     */
    @Override
    protected boolean onJsonResponse(JSONObject json, final int operation, final int errorCode) {
        return false;
    }

    /**
     * Used for 515 replies, whose "param" holds elapsed seconds: 30 puts startRecordTime 30000 ms
     * before now. A missing or non-numeric param leaves 0, so the timer counts from now.
     */
    private void restoreRecordingTime(JSONObject response) {
        long lastTime = 0;
        try {
            lastTime = response.getLong("param");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startRecordTime = System.currentTimeMillis() - 1000 * lastTime;
        Logger.debug("S5CameraActivity", "recording time = " + lastTime + ",mStartRecordintTime = "
                + startRecordTime);
    }

    /**
     * Panel tap: out-of-range indices and the mode already current are ignored; anything else goes
     * through switchMode.
     */
    @Override
    public void onModeClick(int index) {
        if (index < modeList.size()) {
            String clickedItem = modeList.get(index).title;
            if (!params.get("flow").equals(clickedItem)) {
                switchMode(clickedItem);
            }
        }
    }

    /**
     * Cancels pending synchronous requests, then restarts the connection sequence with a 1024
     * query.
     */
    @Override
    public void onCameraConnected() {
        if (deviceController != null) {
            deviceController.cancelPending();
        }
        restartPreview();
    }

    @Override
    public void setContentLayout() {
        setContentView(R.layout.s5camera);
    }

    @Override
    public void onPlayerClick() {

    }

    /**
     * Live preview address: RTSP on the camera host with the path /live.
     */
    @Override
    public String getStreamUrl() {
        return "rtsp://" + DeviceUtils.getCameraHost() + "/live";
    }

    /**
     * Sizes the preview to the screen width: the surface at 16:9 and its frame at 4:3, truncated
     * to whole pixels. On a screen 1080 pixels wide the surface is 607 high (607.5 truncated) and
     * the frame 810.
     */
    @Override
    protected void adjustSurfaceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams svLp = surfaceView.getLayoutParams();
        svLp.width = dm.widthPixels;
        svLp.height = (int)(dm.widthPixels * 9.0f / 16.0f);
        surfaceView.setLayoutParams(svLp);
        surfaceView.invalidate();
        surfaceView.requestLayout();
        ViewGroup.LayoutParams flLp = videoFrame.getLayoutParams();
        flLp.width = dm.widthPixels;
        flLp.height = (int)(dm.widthPixels * 3.0f/4.0f);
        videoFrame.setLayoutParams(flLp);
        videoFrame.invalidate();
        videoFrame.requestLayout();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates a fresh overlay below the video frame for the current state. States 1 and 6 get the
     * recording timer and, when the camera allows, the in-video photo and pause buttons; state 3
     * gets the timelapse timer, whose clip time and icon are hidden for tlpic. It rebinds
     * workingTimeText and recordingIcon to the new views and starts the tick. Other states show
     * nothing, so recordState must be set before the call.
     */
    public void showRecordingOverlay() {
        if (recordState == 1 || recordState == 6) {
            statusView = inflater.inflate(R.layout.recording_status, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.video_frame);
            workingTimeText = (TextView)statusView.findViewById(R.id.text_recording_time);
            recordingIcon = (ImageView)statusView.findViewById(R.id.image_recording);
            rootLayout.addView(statusView, layoutParams);
            messageHandler.sendEmptyMessage(2);
            setPicInVideoVisible(true);
            setPauseButtonVisible(true);
        } else if (recordState == 3) {
            statusView = inflater.inflate(R.layout.timelapse_status, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.video_frame);
            workingTimeText = (TextView)statusView.findViewById(R.id.text_working_time);
            videoTimeText = (TextView)statusView.findViewById(R.id.text_video_time);
            recordingIcon = (ImageView)statusView.findViewById(R.id.image_time_lapse);
            if (!"tlvideo".equals(params.get("flow"))) {
                videoTimeText.setVisibility(View.GONE);
                recordingIcon.setVisibility(View.GONE);
            }
            rootLayout.addView(statusView, layoutParams);
            messageHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Detaches the overlay if there is one and always removes pending ticks, which ends the timer
     * loop even when no overlay is shown.
     */
    public void removeStatusOverlay() {
        if (statusView != null) {
            rootLayout.removeView(statusView);
            statusView = null;
        }
        messageHandler.removeMessages(2);
    }

    /**
     * Last icon given to the shutter; 0 means none yet, so the first setModeIcon call always
     * applies.
     */
    private int currentModeIcon = 0;
    /**
     * Reused Date; each use sets it to a millisecond duration just before formatting.
     */
    private Date date;

    /**
     * "HH:mm:ss" in GMT+0, set in initViews, so a millisecond count prints as a duration: 90000
     * gives 00:01:30. Hours wrap after 23.
     */
    private SimpleDateFormat timeFormat;

    /**
     * Start time of the last in-video photo request; volatile because a worker thread writes it
     * and the UI thread reads it.
     */
    private volatile long lastPicInVideoTime;

    /**
     * The base onCreate runs first, since the USB overlay and initViews look up views that must
     * already exist. The device connection comes from the application object, and the click sound
     * is loaded before any capture can play it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbTipOverlay = new UsbTipOverlay(this, (RelativeLayout)findViewById(R.id.shutdown_layout));

        deviceController = (SyncDeviceConnection)DomorApplication.getInstance().deviceManager;
        shutterSound.load(this, R.raw.camera_click, 1);
        inflater = LayoutInflater.from(this);
        initViews();
    }

    /**
     * Tears down before the base class: flags destruction, locks the USB overlay, stops the timer
     * loop, then detaches every device listener and disconnects.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        usbTipOverlay.setLocked(destroying);
        messageHandler.removeMessages(2);
        if (DomorApplication.getInstance().deviceManager != null) {
            DomorApplication.getInstance().deviceManager.clearListeners();
            DomorApplication.getInstance().deviceManager.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Swipe tracking shared by onTouch and onTouchEvent: the down position, the latest position,
     * the selection at touch-down, and the mode already switched to during this gesture.
     */
    private float touchDownX;
    private float touchMoveX;
    private int touchSelectedIndex;
    private int touchTargetIndex;
    /**
     * 30 dp converted to pixels; a horizontal drag must exceed it before a swipe counts.
     */
    private final int swipeThreshold = GalleryUtils.dpToPixel(30);

    // ====== UI initialization and interactions =======
    protected void initViews() {
        // Binds every view and listener once, from onCreate. The first-run hint appears only when
        // consumeFirstEnterCamera reports a first entry. timeFormat's zone is set to GMT+0 so
        // durations are not shifted by the phone's offset.
        rootLayout = (RelativeLayout)this.findViewById(R.id.root_view);
        flowAnimationLayout = (CaptureFlowAnimationLayout)findViewById(R.id.high_light_success_layout);
        assureButton = this.findViewById(R.id.assureBtn);
        volumePickHint = this.findViewById(R.id.volumnPickPhotoHint);
        if(SharedPreferencesUtils.consumeFirstEnterCamera(this)){
            volumePickHint.setVisibility(View.VISIBLE);
            assureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    volumePickHint.setVisibility(View.GONE);
                }
            });
        }

        date = new Date();
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        modePanel = (CaptureModeLayout)findViewById(R.id.panel_mode);
        albumButton = (CircleImageView)findViewById(R.id.btn_album);
        captureButton = (ImageView)findViewById(R.id.btn_capture);
        settingButton = (CircleImageView)findViewById(R.id.btn_setting);
        pauseResumeButton = (CircleImageView)findViewById(R.id.btn_pause_resume_video);
        controlBar = findViewById(R.id.camera_control_bar);
        sdStatusText = (TextView)findViewById(R.id.sdcard_status_info);
        batteryIcon = (ImageView)findViewById(R.id.image_battery_icon);//电池图标
        sdStatusIcon = (ImageView)findViewById(R.id.image_sdcard_status);//sd卡图标

        thermometerIcon = (ImageView)findViewById(R.id.image_thermometer);//过热图标
        closeButton = (ImageView)findViewById(R.id.image_close);
        topLayout = (RelativeLayout)findViewById(R.id.top_layout);
        parameterTitle = (TextView)findViewById(R.id.parameter_setting_title);
        picButton = (CircleImageView)findViewById(R.id.btn_pic);
        eisIcon = (ImageView)findViewById(R.id.img_eis);
        wideIcon = (ImageView)findViewById(R.id.img_wide);

        picButton.setOnClickListener(this);

        parameterTitle.setClickable(true);
        parameterTitle.setOnClickListener(this);
        topLayout.setOnTouchListener(this);
        closeButton.setOnClickListener(this);

        controlBar.setOnTouchListener(this);

        albumButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        pauseResumeButton.setOnClickListener(this);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        surfaceView.setOnTouchListener(this);
        modePanel.setOnTouchListener(this);
        modePanel.setOnModeClickedListener(this);
        recordingIcon = (ImageView)findViewById(R.id.image_recording);
    }

    /**
     * Album and shutter first pass checkSdCard, and a full card still allows the album. The
     * shutter uses the panel's selected mode. The pause button flips recordState between 1 and 6
     * before sending, so requestPauseResume and the later redraw read the new state.
     */
    @Override
    public void onClick(View v) {
        if (v == albumButton) { // 拍摄记录图标
            if (checkSdCard(v)) {
                Intent intent = new Intent(this, CameraAlbum.class);
                intent.putExtra("album-online", true);
                startActivity(intent);
            }
        } else if (v == captureButton) { // 拍摄按钮
            if (!checkSdCard(v)) {
                return;
            }
            if (modeList != null && modeList.size() > 0) {
                int currentIndex = modePanel.getSelected();
                triggerCapture(modeList.get(currentIndex).title);
            }
        }
        else if (v == settingButton)//摄像机设置按钮
        {
            MobclickAgent.onEvent(this, HiKActionEvent.stSetting);
            startActivity(new Intent(this, S5SettingActivity.class));
        }
        else if(v == closeButton)//退出按钮
        {
            finish();
        }
        else if (v == parameterTitle)
        {
            MobclickAgent.onEvent(this, HiKActionEvent.stFastSetting);
            Log.d("S5CameraActivity", "v = more settings  capture mode = " + params.get("flow"));
            showSettingsDialog(params.get("flow")); // 点更多设置项弹出小的设置框
        }
        else if (v == pauseResumeButton)
        {
            if (recordState == 6) {
                recordState = 1;
            } else if (recordState == 1) {
                recordState = 6;
            }
            requestPauseResume();
        }
        else if (v == picButton)
        {
            takePicInVideo();
        }

    }

    /**
     * Swipe to change mode on the preview and panel. Touches on the control bar or top layout, and
     * any touch while the panel is hidden or modes are not loaded, are consumed and ignored. A
     * drag past the threshold moves one mode: right to the previous, left to the next. After a
     * switch the target index differs from the start index, so from mode 2 a 40 dp right drag goes
     * to mode 1 and later moves do nothing until the next down. Otherwise returns false so the
     * views still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == controlBar || v == topLayout || modePanel.getVisibility() != View.VISIBLE || !modesLoaded) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchSelectedIndex = modePanel.getSelected();
                touchTargetIndex = touchSelectedIndex;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveX = event.getX();
                if (Math.abs(touchMoveX - touchDownX) > swipeThreshold) {
                    if (touchMoveX - touchDownX > 0) {
                        if (touchSelectedIndex == touchTargetIndex) {
                            if (touchSelectedIndex != 0) {
                                touchTargetIndex = touchSelectedIndex - 1;
                                switchMode(modeList.get(touchTargetIndex).title);
                            }

                        }

                    } else {
                        if (touchSelectedIndex == touchTargetIndex) {
                            if (touchSelectedIndex != modeList.size() - 1) {
                                touchTargetIndex = touchSelectedIndex + 1;
                                switchMode(modeList.get(touchTargetIndex).title);
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    // 滑动mode切换
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same swipe logic for touches no view consumed; here the panel and mode checks apply only
        // to moves, and the event is then passed to the base class.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchSelectedIndex = modePanel.getSelected();
                touchTargetIndex = touchSelectedIndex;
                break;
            case MotionEvent.ACTION_MOVE:
                if (modePanel.getVisibility() != View.VISIBLE || !modesLoaded) {
                    break;
                }
                touchMoveX = event.getX();
                if (Math.abs(touchMoveX - touchDownX) > swipeThreshold) {
                    if (touchMoveX - touchDownX > 0) {
                        if (touchSelectedIndex == touchTargetIndex) {
                            if (touchSelectedIndex != 0) {
                                touchTargetIndex = touchSelectedIndex - 1;
                                switchMode(modeList.get(touchTargetIndex).title);
                            }
                        }
                    } else {
                        if (touchSelectedIndex == touchTargetIndex) {
                            if (touchSelectedIndex != modeList.size() - 1) {
                                touchTargetIndex = touchSelectedIndex + 1;
                                switchMode(modeList.get(touchTargetIndex).title);
                            }
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Clears pendingRefresh and starts the connection sequence again with queryCameraState.
     */
    public void restartPreview() {
        pendingRefresh = false;
        queryCameraState();
    }

    /**
     * Shows the SD state or, when the card is usable, the remaining capacity for the flow: a photo
     * count for photo modes, Burst and tlpic, or video seconds formatted as a duration for video
     * and tlvideo, so a "Video Ability" of 3600 shows 01:00:00. "sd card" must be present, which
     * parseStatusMap ensures for status-derived params.
     */
    public void updateSdStatus() {
        String currentMode = params.get("flow");
        String storage = params.get("sd card");
        if (storage.equals("error")) {
            setInfoIcon(R.drawable.sd_card_error, R.string.camera_sdcard_have_error);
        } else if (storage.equals("no")) {
            setInfoIcon(R.drawable.sd_card_error, R.string.camera_sdcard_removed);
        } else if (storage.equals("full")) {
            setInfoIcon(R.drawable.sd_card, R.string.camera_sdcard_is_full);
        } else {
            setInfoIcon(R.drawable.sd_card, "");
            if (isPhotoMode(currentMode)) {
                sdStatusText.setText(params.get("Photo Ability"));
            } else if (isVideoMode(currentMode)) {
                date.setTime(Long.valueOf(params.get("Video Ability")) * 1000);
                sdStatusText.setText(timeFormat.format(date));
            } else if ("Burst".equals(currentMode)) {
                sdStatusText.setText(params.get("Photo Ability"));
            } else if (isTimelapseMode(currentMode)) {
                if ("tlvideo".equals(currentMode)) {
                    date.setTime(Long.valueOf(params.get("Video Ability")) * 1000);
                    sdStatusText.setText(timeFormat.format(date));
                } else if ("tlpic".equals(currentMode)) {
                    sdStatusText.setText(params.get("Photo Ability"));
                }
            }
        }
    }

    /**
     * Offers the firmware update whose version and description FirmwareUpgradeChecker holds. The
     * dialog is dismissed first; button id 1 logs the update choice and opens the check dialog, id
     * 0 only logs the cancel.
     */
    public void showFirmwareUpgradeDialog(){
        upgradeDialog = new ConfirmInfoDialog(this, String.format(
                this.getResources().getString(R.string.have_new_upgrade_firmware), FirmwareUpgradeChecker.getInstance().getUpgradeInfo().version),
                getResources().getString(R.string.firmware_new_function) + "\n" + FirmwareUpgradeChecker.getInstance().getUpgradeInfo().desc,
                getResources().getString(R.string.upgade_camera_now),
                getResources().getString(R.string.update_next_time),
                true, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        upgradeDialog.dismiss();
                        switch (view.getId()) {
                            case 0: // 取消
                                HiKActionEvent.sendEventWithType(S5CameraActivity.this, HiKActionEvent.fuUpdate, "cancel");
                                break;
                            case 1: // 升级
                                HiKActionEvent.sendEventWithType(S5CameraActivity.this, HiKActionEvent.fuUpdate, "update");
                                CheckFirmWareUpgradeDialog.showCheckDialog(S5CameraActivity.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
        upgradeDialog.show();
    }

    /**
     * Sends 1539 and hands the raw reply to FirmwareUpgradeChecker. When it reports a firmware
     * ready, upgradeStatus is set to 7 and the dialog is shown; otherwise the saved upgrade flag
     * is cleared. A null reply does nothing.
     */
    public void fetchFirmwareInfo() {
        new DeviceRequestTask(this, new DeviceInfo(1539, null, null, null),
                new ResponseListener() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        if (response != null) {
                            FirmwareUpgradeChecker.getInstance().saveDeviceInfoJson(response.toString());
                            boolean b = FirmwareUpgradeChecker.getInstance().isFirmwareReady();
                            if (b) {
                                FirmwareUpgradeChecker.upgradeStatus = 7;
                                showFirmwareUpgradeDialog();
                            } else
                                FirmwareUpgradeChecker.getInstance().saveUpgradeFlag(false);
                        }
                    }
                }).start();
    }

    /**
     * Acts only when the level string changes. Quarters map to fixed icons, so "50%" shows
     * batteryIcons[2]. "0%" or "0" starts the animated low icon and opens a dialog; "down" shows
     * the empty icon and a dialog whose OK returns to MainActivity, clearing activities above it;
     * "charge" animates the charging icon; "Nobat" shows the empty icon. Any other non-empty value
     * only clears the icon.
     */
    private void updateBatteryIcon(String level) {
        if (!batteryLevel.equals(level)) {
            batteryLevel = level;

            if (!TextUtils.isEmpty(level)) {
                batteryIcon.clearAnimation();
                batteryIcon.setImageBitmap(null);
            }
            if (batteryLevel.equals("0%") || batteryLevel.equals("0")) {
                batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_low));
                ((AnimationDrawable)batteryIcon.getDrawable()).start();
                ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.camera_battery_low),
                        getActivity().getResources().getString(R.string.ok), null, false, false, null, new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case 1:
                                ConfirmInfoDialog.dismissDialog(S5CameraActivity.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else if (batteryLevel.equals("25%")) {
                batteryIcon.setImageResource(batteryIcons[1]);
            } else if (batteryLevel.equals("50%")) {
                batteryIcon.setImageResource(batteryIcons[2]);
            } else if (batteryLevel.equals("75%")) {
                batteryIcon.setImageResource(batteryIcons[3]);
            } else if (batteryLevel.equals("100%")) {
                batteryIcon.setImageResource(batteryIcons[4]);
            } else if (batteryLevel.equals("down")) {
                batteryIcon.setImageResource(batteryIcons[0]);
                ConfirmInfoDialog.createConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.camera_battery_low_down),
                        getActivity().getResources().getString(R.string.ok), null, false, false, null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case 1:
                                        ConfirmInfoDialog.dismissDialog(S5CameraActivity.this.getActivity());
                                        Intent intent = new Intent(getActivity(), MainActivity.class).addFlags
                                                (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        getActivity().startActivity(intent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            } else if (batteryLevel.equals("charge")) {
                batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.battery_change));
                ((AnimationDrawable)batteryIcon.getDrawable()).start();
            } else if (batteryLevel.equals("Nobat")){
                batteryIcon.setImageResource(batteryIcons[0]);
            }
        }
    }

    /**
     * true unlocks the UI for a new capture: quick settings set per flow, album, settings and mode
     * panel visible, in-video photo and pause hidden, and any view tagged
     * first_timelapse_layout_tag removed. false disables the quick-settings title; in splash,
     * gallery or settings flows album and settings stay visible with the panel hidden and the
     * shutter disabled, while capture flows hide album, settings and panel. params must hold a
     * flow.
     */
    private void setControlsEnabled(boolean ready) {
        Logger.debug("S5CameraActivity", "setcontrolButtonsEnable =" + ready);
        String currentMode = params.get("flow");
        if (ready) {
            updateSettingEnabled(currentMode);
            if (rootLayout.findViewWithTag("first_timelapse_layout_tag") != null) {
                rootLayout.removeView(rootLayout.findViewWithTag("first_timelapse_layout_tag"));
            }
            setPicInVideoVisible(false);
            setPauseButtonVisible(false);
            captureButton.setEnabled(true);
            albumButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
            modePanel.setVisibility(View.VISIBLE);
        } else {
            setPauseButtonVisible(false);
            parameterTitle.setEnabled(false);
            String flow = params.get("flow");

            if (flow.equals("splash") || flow.equals("gallery") || flow.equals("settings")) {
                albumButton.clearAnimation();
                captureButton.setEnabled(false);
                albumButton.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                modePanel.setVisibility(View.INVISIBLE);
            } else {
                setPicInVideoVisible(false);
                albumButton.clearAnimation();
                albumButton.setVisibility(View.INVISIBLE);
                settingButton.setVisibility(View.INVISIBLE);
                modePanel.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Rebuilds the screen from the camera's reported status after each status reply, so a session
     * joined mid-capture matches the device. Idle unlocks everything; busy hands the flow to
     * switchModeAfterNotify; Capturing sets state 5, 2 or 3 for photo, Burst or timelapse;
     * Recording sets 1 for video or 3 for timelapse; Pause sets 6. Timer bases come from the
     * camera's seconds: a "Shooting Time" of 120 puts startRecordTime 120000 ms back, so the
     * overlay starts at 00:02:00. The command pair is recomputed at the end.
     */
    private void restoreState() {
        String status = params.get("status");
        // Any earlier overlay is dropped first, since the branches below inflate a new one.
        removeStatusOverlay();
        if ("Idle".equals(status)) {
            removeStatusOverlay();
            int index = findModeIndex(params.get("flow"));
            modePanel.setSelected(index);
            captureButton.setEnabled(true);
            setControlsEnabled(true);
            refreshModeSelection();
        } else if ("busy".equals(status)) {
            switchModeAfterNotify(params.get("flow"));
        } else if ("Capturing".equals(status)) {
            // shooting
            if (isPhotoMode(params.get("flow"))) {
                int index = findModeIndex(params.get("flow"));
                modePanel.setSelected(index);
                recordState = 5;
                setModeIcon(modeList.get(index).iconResId, true);
                captureButton.setEnabled(false);
                setControlsEnabled(false);

            } else if (params.get("flow").equals("Burst")) {
                int index = findModeIndex("Burst");
                modePanel.setSelected(index);
                recordState = 2;
                setModeIcon(modeList.get(index).iconResId, true);
                captureButton.setEnabled(false);
                setControlsEnabled(false);
                flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting2, R.string.burst_working);

            } else if (isTimelapseMode(params.get("flow"))) {
                int index = findModeIndex(params.get("flow"));
                modePanel.setSelected(index);
                recordState = 3;
                setModeIcon(R.drawable.btn_stop, true);
                captureButton.setEnabled(true);
                setControlsEnabled(false);
                if (params.get("Shooting Time") != null) {
                    startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Shooting Time")) * 1000;
                } else {
                    startRecordTime = System.currentTimeMillis();
                }
                showRecordingOverlay();
                if ("tlvideo".equals(params.get("flow"))) {
                    // When the preview is hidden or unsupported, a working tag stands in for the
                    // live image.
                    if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R
                                .string.timelapse_video_working);
                    }
                } else if ("tlpic".equals(params.get("flow"))) {
                    if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R
                                .string.timelapse_photo_working);
                    }
                }
            }
        } else if ("Recording".equals(status)) {
            // recording
            if (isVideoMode(params.get("flow"))) {
                int index = findModeIndex(params.get("flow"));
                modePanel.setSelected(index);
                recordState = 1;
                setModeIcon(R.drawable.btn_stop, true);
                captureButton.setEnabled(true);
                setControlsEnabled(false);
                showRecordingOverlay();
                // A missing or non-numeric Recording Time leaves the base where it was.
                try {
                    startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Recording Time")) * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (isTimelapseMode(params.get("flow"))) {
                int index = findModeIndex(params.get("flow"));
                modePanel.setSelected(index);
                recordState = 3;
                setModeIcon(R.drawable.btn_stop, true);
                captureButton.setEnabled(true);
                setControlsEnabled(false);
                if (params.get("Shooting Time") != null) {
                    startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Shooting Time")) * 1000;
                } else {
                    startRecordTime = System.currentTimeMillis();
                }
                showRecordingOverlay();
                if ("tlvideo".equals(params.get("flow"))) {
                    if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R
                                .string.timelapse_video_working);
                    }
                } else if ("tlpic".equals(params.get("flow"))) {
                    if ("hide".equals(previewState) || "nosupport".equals(previewState)) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R
                                .string.timelapse_photo_working);
                    }
                }
            }
        } else if ("Pause".equals(status)) {
            int index = findModeIndex(params.get("flow"));
            modePanel.setSelected(index);
            recordState = 6;
            setModeIcon(R.drawable.btn_stop, true);
            captureButton.setEnabled(true);
            setControlsEnabled(false);
            showRecordingOverlay();
            messageHandler.sendEmptyMessage(2);
            applyPauseResumeState();
            try {
                startRecordTime = System.currentTimeMillis() - Long.valueOf(params.get("Recording Time")) * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateStartStopCommands();
    }

    /**
     * Enables the quick-settings title for Custom and Video among the video flows, disables it for
     * the other video flows and for Photo, and enables it for every other flow, including
     * timelapse, Picture, Timer and Burst.
     */
    private void updateSettingEnabled(String currentMode) {
        if (isVideoMode(currentMode)) {
            if ("Custom".equals(currentMode) || "Video".equals(currentMode)) {
                parameterTitle.setEnabled(true);
            } else {
                parameterTitle.setEnabled(false);
            }
        } else if ("Photo".equals(currentMode))
        {
            parameterTitle.setEnabled(false);
        }
        else {
            parameterTitle.setEnabled(true);
        }
    }

    private void clearSdStatusText() {
        sdStatusText.setText("");
    }

    // 设置可用值
    private void setAbilityValue(String videoAbility) {

        // Stores the remaining capacity under the key the current flow uses and shows it: for
        // video flows and tlvideo it is seconds, so "125" displays 00:02:05; otherwise it is a
        // photo count shown as it is. Empty input or a null params map changes nothing.
        if (TextUtils.isEmpty(videoAbility) || params == null) {
            return;
        }

        String currentMode = params.get("flow");
        if (!TextUtils.isEmpty(currentMode) && (currentMode.equals("Custom")
                || currentMode.equals("Fast sports") || currentMode.equals("Slowmotion")
                || currentMode.equals("tlvideo") || currentMode.equals("Slow sports")
                || currentMode.equals("Video"))) {
            params.put("Video Ability", videoAbility);
            date.setTime(Long.valueOf(params.get("Video Ability")) * 1000);
            sdStatusText.setText(timeFormat.format(date));
        } else {
            params.put("Photo Ability", videoAbility);
            sdStatusText.setText(params.get("Photo Ability"));
        }
    }

    // 显示温度过载提示
    private void showTemperatureWarning() {
        // Hides the thermometer unless params holds Temperature "High"; when it does, each call
        // shows the icon, logs the event and opens the warning dialog again.
        if (!params.containsKey("Temperature") || !"High".equals(params.get("Temperature"))) {
            thermometerIcon.setVisibility(View.GONE);
            return;
        }
        MobclickAgent.onEvent(this, HiKActionEvent.tpCameraHot);
        thermometerIcon.setVisibility(View.VISIBLE);
        ConfirmInfoDialog.createConfirmDialog(this, getResources().getString(R.string.camera_temperature_high),
                getActivity().getResources().getString(R.string.ok), null, false, false, null, new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case 1:
                        ConfirmInfoDialog.dismissDialog(S5CameraActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    // 是否显示拍照图标
    private void setPicInVideoVisible(boolean visible) {
        // Shows the in-video photo button only when the camera reports PicInVideo "1"; hiding is
        // unconditional.
        if (visible) {
            if (params.containsKey("PicInVideo") && "1".equals(params.get("PicInVideo"))) {
                picButton.setVisibility(View.VISIBLE);
            }
        } else {
            picButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the camera reports CanPause "1", reset to the pause image and enabled;
     * hiding is unconditional.
     */
    private void setPauseButtonVisible(boolean visible) {
        if (visible) {
            if (params.containsKey("CanPause") && "1".equals(params.get("CanPause"))) {
                pauseResumeButton.setImageResource(R.drawable.btn_pause_recording);
                pauseResumeButton.setEnabled(true);
                pauseResumeButton.setVisibility(View.VISIBLE);
            }
        } else {
            pauseResumeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the tag for a preview the camera cannot show, from the command id or, for msgId 7,
     * from the notification type and param in the payload: burst, timelapse video or photo,
     * capturing, or playback and setup mode. Anything unmatched shows the generic no-preview text.
     */
    private void showPreviewHint(JSONObject response, int msgId) {
        if (msgId == 1104) {
            flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting2, R.string.burst_working);
            return;
        }
        if (msgId == 1120) {
            if ("tlvideo".equals(params.get("flow"))) {
                flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_video_working);
                return;
            }
            if ("tlpic".equals(params.get("flow"))) {
                flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_photo_working);
                return;
            }
        } else if (msgId == 1088) {
            flowAnimationLayout.showAnimatedTag(R.drawable.night_photo_anim, R.string.camera_capturing);
            return;
        } else if (msgId == 1026) {
            if (response.optString("flow").equals("gallery")) {
                flowAnimationLayout.showTag(R.string.camera_playback_mode_tip);
                return;
            }
            if (response.optString("flow").equals("settings")) {
                flowAnimationLayout.showTag(R.string.camera_setup_mode_tip);
                return;
            }
        } else if (msgId == 7) {
            String type = response.optString("type");
            if (!TextUtils.isEmpty(type)) {
                if (type.equals("Notify_Timelapse_Start")) {
                    if ("Video".equals(response.optString("param"))) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_video_working);
                        return;
                    }
                    if ("Photo".equals(response.optString("param"))) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_photo_working);
                        return;
                    }
                } else if (type.equals("Notify_Burst_Start")) {
                    flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting2, R.string.burst_working);
                    return;
                } else if (type.equals("Notify_Switch_Mode")) {
                    if (response.optString("param").equals("gallery")) {
                        flowAnimationLayout.showTag(R.string.camera_playback_mode_tip);
                        return;
                    }
                    if (response.optString("param").equals("settings")) {
                        flowAnimationLayout.showTag(R.string.camera_setup_mode_tip);
                        return;
                    }
                } else if (type.equals("Notify_Single_Start") && response.optString("param").equals("night")) {
                    flowAnimationLayout.showAnimatedTag(R.drawable.night_photo_anim, R.string.camera_capturing);
                    return;
                }
            }
        }
        flowAnimationLayout.showTag(R.string.camera_nosupport_preview);
    }




    /**
     * Video counterpart of loadThumbnail: disables the shutter on the UI thread, loads the video
     * thumbnail on a worker thread, then back on the UI thread flips it in if found and re-enables
     * the shutter in every case. It does not send message 7.
     */
    private void loadPlaybackThumbnail(final String path) {
        if (!TextUtils.isEmpty(path)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    captureButton.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = MediaDatabase.getInstance().loadVideoThumbnail(path);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (bitmap != null) {

                                        int w = albumButton.getWidth();
                                        int h = albumButton.getHeight();
                                        Bitmap matchSizeBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                                        flipThumbnail(matchSizeBitmap);

                                    }
                                    captureButton.setEnabled(true);
                                }
                            });
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Returns the mapped label when labelMap has one, else the input itself.
     */
    public static String translate(String label) {
        if (labelMap != null) {
            String value = labelMap.get(label);
            if (value != null) {
                return value;
            }
        }
        return label;
    }

    /**
     * Same selection as showPreviewHint, used when the preview is hidden; the fallback text is the
     * busy message.
     */
    private void showBusyHint(JSONObject response, int msgId) {
        if (msgId == 1104) {
            flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting2, R.string.burst_working);
            return;
        }
        if (msgId == 1120) {
            if ("tlvideo".equals(params.get("flow"))) {
                flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_video_working);
                return;
            }
            if ("tlpic".equals(params.get("flow"))) {
                flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_photo_working);
                return;
            }
        } else if (msgId == 1088) {
            flowAnimationLayout.showAnimatedTag(R.drawable.night_photo_anim, R.string.camera_capturing);
            return;
        } else if (msgId == 1026) {
            if (response.optString("flow").equals("gallery")) {
                flowAnimationLayout.showTag(R.string.camera_playback_mode_tip);
                return;
            }
            if (response.optString("flow").equals("settings")) {
                flowAnimationLayout.showTag(R.string.camera_setup_mode_tip);
                return;
            }
        } else if (msgId == 7) {
            String type = response.optString("type");
            if (!TextUtils.isEmpty(type)) {
                if (type.equals("Notify_Timelapse_Start")) {
                    if ("Video".equals(response.optString("param"))) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_video_working);
                        return;
                    }
                    if ("Photo".equals(response.optString("param"))) {
                        flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting1, R.string.timelapse_photo_working);
                        return;
                    }
                } else if (type.equals("Notify_Burst_Start")) {
                    flowAnimationLayout.showAnimatedTag(R.drawable.capture_waiting2, R.string.burst_working);
                    return;
                } else if (type.equals("Notify_Switch_Mode")) {
                    if (response.optString("param").equals("gallery")) {
                        flowAnimationLayout.showTag(R.string.camera_playback_mode_tip);
                        return;
                    }
                    if (response.optString("param").equals("settings")) {
                        flowAnimationLayout.showTag(R.string.camera_setup_mode_tip);
                        return;
                    }
                } else if (type.equals("Notify_Single_Start") && response.optString("param").equals("night")) {
                    flowAnimationLayout.showAnimatedTag(R.drawable.night_photo_anim, R.string.camera_capturing);
                    return;
                }
            }
        }
        flowAnimationLayout.showTag(R.string.camera_busy);
    }

    @Override
    public void onSdCardStatus(String state) {

        // Removal and errors end any overlay and re-enable controls. An insert reloads status. Once
        // the mode list is in, the selection is refreshed even when the state is empty.
        if (!TextUtils.isEmpty(state) && params != null) {
            if ("remove".equals(state)) {
                removeStatusOverlay();
                messageHandler.sendEmptyMessage(7);
                params.put("sd card", "no");
                setInfoIcon(R.drawable.sd_card_error, R.string.camera_sdcard_removed);
            } else if ("insert".equals(state)) {
                // "nomal" is stored as written; checkSdCard and updateSdStatus treat any
                // unrecognised value as a usable card.
                params.put("sd card", "nomal");
                setInfoIcon(R.drawable.sd_card, "");
                refreshStatus();
            } else if ("full".equals(state)) {
                params.put("sd card", "full");
                setInfoIcon(R.drawable.sd_card, R.string.camera_sdcard_is_full);
            } else if ("error".equals(state)) {
                removeStatusOverlay();
                messageHandler.sendEmptyMessage(7);
                params.put("sd card", "error");
                setInfoIcon(R.drawable.sd_card_error, R.string.camera_sdcard_have_error);
            }
        }
        if (modeList.size() > 0) {
            refreshModeSelection();
        }
    }

    /**
     * Reacts to preview-state events. Any tag is hidden first, and an empty state is then ignored,
     * leaving previewState unchanged. Playable states start the stream once the surface is ready:
     * "restart" waits 200 ms and calls startPlayIfReady, the others call startPlay only if
     * playback was not already enabled. Otherwise "nosupport" and "hide" show their hints and
     * "resume" hides the tag.
     */
    public void onEventMainThread(ParsedResponse response) {
        String type = response.preview.trim();
        flowAnimationLayout.hide();
        if (TextUtils.isEmpty(response.preview)) {
            return;
        }
        previewState = response.preview;
        if ((type.equals("idle") || type.equals("normal") || type.equals("start")
                || type.equals("resume") || type.equals("restart")) && surfaceReady) {
            // start playing
            if(type.equals("restart")){
                // restart playback after a short delay
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPlayIfReady();
                    }
                }, 200);

            }else if(!playEnabled){
                startPlay();
            }
            playEnabled = true;
        } else {
            Logger.info("S5CameraActivity", "PREVIEW = " + type);
            if (TextUtils.isEmpty(type) || type.equals("normal") || type.equals("idle")) {
                return;
            } else if (type.equals("nosupport")) {
                showPreviewHint(response.payload, response.msgId);
            } else if (type.equals("hold")) {

            } else if (type.equals("hide")) {
                showBusyHint(response.payload, response.msgId);
            } else if (type.equals("resume")) {
                flowAnimationLayout.hide();
            } else if (type.equals("stop")) {

            } else if (type.equals("start")) {

            } else if (type.equals("restart")) {

            }
        }

    }

    /**
     * Both volume keys act as the shutter while the capture button is enabled, and are always
     * consumed, so they never change the volume. With no modes loaded the mode is null and
     * triggerCapture sends nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String currentMode = null;
        if (modeList != null && modeList.size() > 0) {
            int currentIndex = modePanel.getSelected();
            currentMode = modeList.get(currentIndex).title;
        }
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (captureButton.isEnabled()) {
                    triggerCapture(currentMode);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (captureButton.isEnabled()) {
                    triggerCapture(currentMode);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Event-bus callback that closes the screen when the event's flag is set.
     */
    public void onEvent(BooleanHolder event) {
        if (event.enabled) {
            finish();
        }
    }

    /**
     * On a CameraFormateEvent the album button returns to the placeholder icon it shows when no
     * thumbnail exists.
     */
    public void onEvent(CameraFormateEvent event) {
        albumButton.setImageResource(R.drawable.btn_thumbnails);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
