/*
 * Checks a server for camera firmware newer than the version last reported by the connected
 * camera, and reports progress as integer status codes posted through EventBusUtils.
 * saveDeviceInfoJson stores the camera's type, firmware version and hardware version in
 * DevicesUpgradeSharePreference. checkFirmwareUpgrade sends these values with Retrofit, and its
 * callback keeps the returned CameraUpgradeInfo in a field and in a private serialized file, also
 * pointing MediaDatabase.firmwareFolder at the package's file name. isFirmwareReady then combines
 * the stored versions, the upgrade info and an MD5 check of the downloaded package. Status lives
 * in static volatile fields shared between threads, and one process-wide instance is created
 * lazily by getInstance(Context).
 */
package com.oblatix.sports.device.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.MD5;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.data.FlagHolder;
import com.oblatix.sports.http.RetrofitApiClient;
import com.oblatix.sports.noconfusion.request.CameraUpgradeInfoRequest;
import com.oblatix.sports.noconfusion.response.BaseCameraUpgradeInfo;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareUpgradeChecker {
    public AsyncTask<Void, Void, CameraUpgradeInfo> checkTask;
    private static FirmwareUpgradeChecker instance;
    // 升级检查状态，通过EventBusUtils发送
    public static volatile int upgradeStatus = -1;
    public volatile boolean downloadCancelled = false;
    public static volatile boolean checkingUpgrade = false;
    private int checkStep;
    /**
     * Filled from the server response, or lazily from the cache file when isFirmwareReady finds it
     * null.
     */
    private CameraUpgradeInfo upgradeInfo;
    private Context context;

    public FirmwareUpgradeChecker(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static FirmwareUpgradeChecker getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; only the first caller's
     * context is kept and later ones are ignored.
     */
    public synchronized static FirmwareUpgradeChecker getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new FirmwareUpgradeChecker(applicationContext);
        }
        return instance;
    }

    /**
     * Takes the text after the last separator of the url, e.g. a url ending in "/fw/cam.bin" sets
     * firmwareFolder to firmwareDir + "cam.bin"; a null info or empty url leaves firmwareFolder
     * unchanged.
     */
    private void updateLocalPath(CameraUpgradeInfo upgradeInfo) {
        if (upgradeInfo != null && !TextUtils.isEmpty(upgradeInfo.url)) {
            String url = upgradeInfo.url;
            String fileName = url.substring(url.lastIndexOf(File.separator) + 1,
                    url.length());
            MediaDatabase.firmwareFolder = MediaDatabase.firmwareDir + fileName;
        }
    }

    /**
     * 判断是否当前存在版本信息
     */
    private boolean hasCachedVersion() {
        // Requires both firmware version and camera type; the hardware version is optional.
        return !TextUtils.isEmpty(DevicesUpgradeSharePreference
                                          .getLastFwVersion(context)) && !TextUtils.isEmpty(
                DevicesUpgradeSharePreference.getLastCameraType(context));
    }

    /**
     * 调用接口检查固件升级信息数据
     */
    public void checkFirmwareUpgrade(final boolean needSpaceCheck) {
        // Reads the values saved by saveDeviceInfoJson; hwVersion is empty for cameras that report
        // only type and firmware version.
        String version = DevicesUpgradeSharePreference.getLastFwVersion(context);
        String cameraType = DevicesUpgradeSharePreference.getLastCameraType(context);
        String hwVersion = DevicesUpgradeSharePreference.getLastHwVersion(context);
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(
                cameraType)) {//本地没有版本信息
            upgradeStatus = 2;
            checkingUpgrade = false;
            EventBusUtils.postFirmWareEvent(upgradeStatus, 0);
            return;
        }

        // Retrofit calls onResponse for HTTP error codes too, where body() is null and status 1
        // results; on Android these callbacks run on the main thread by default.
        Callback<BaseCameraUpgradeInfo> cameraUpgradeInfoCallback =
                new Callback<BaseCameraUpgradeInfo>() {
                    @Override
                    public void onResponse(Call<BaseCameraUpgradeInfo> call,
                                           Response<BaseCameraUpgradeInfo> response) {
                        BaseCameraUpgradeInfo baseCameraUpgradeInfo =
                                response.body();

                        if (baseCameraUpgradeInfo != null) {
                            // Overwrites the field even with null, so a later isFirmwareReady
                            // reloads it from the cache file.
                            upgradeInfo = baseCameraUpgradeInfo.upgradeInfo;

                            if (checkStep == 0 && upgradeInfo != null) {//检查升级

                                // A returned info with an empty id means nothing to install,
                                // giving status 2.
                                if (upgradeInfo != null && TextUtils.isEmpty(
                                        upgradeInfo.id)) {
                                    upgradeStatus = 2;
                                    checkingUpgrade = false;
                                    EventBusUtils.postFirmWareEvent(
                                            upgradeStatus, 0);
                                } else {


                                    // Persisted before the readiness check so isFirmwareReady and
                                    // later app launches see it, and so firmwareFolder points at
                                    // this package for the MD5 comparison.
                                    saveUpgradeInfo(upgradeInfo);

                                    // Status 7 when a newer package already sits on disk with a
                                    // matching MD5; otherwise status 3, possibly followed by 4, or
                                    // status 2.
                                    if (isFirmwareReady()) {
                                        upgradeStatus = 7;
                                        EventBusUtils.postFirmWareEvent(
                                                upgradeStatus, 0);
                                    } else {
                                        // isVersionValid rejects five-character versions below
                                        // "3.0.0" when no hardware version is stored, which leads
                                        // to status 2.
                                        if (hasCachedVersion()
                                                && isVersionValid(
                                                DevicesUpgradeSharePreference
                                                        .getLastFwVersion(context))) {
                                            // Persists the flag and posts a FlagHolder(true) on
                                            // EventBus before status 3 goes out.
                                            getInstance().saveUpgradeFlag(true);//表示检测到更新
                                            upgradeStatus = 3;
                                            EventBusUtils.postFirmWareEvent(
                                                    upgradeStatus, 0);
                                            if (needSpaceCheck) {//检测空间
                                                // Status 4 follows 3 when no info is available or
                                                // Util.hasEnoughSpace accepts fileSize; with too
                                                // little space, or with needSpaceCheck false, status
                                                // 3 is the last one posted.
                                                if (getUpgradeInfo() == null || Util
                                                        .hasEnoughSpace(
                                                                getUpgradeInfo().fileSize)) {//当前升级包信息或者空间大小满足
                                                    upgradeStatus = 4;
                                                    EventBusUtils.postFirmWareEvent(
                                                            upgradeStatus, 0);
                                                }
                                            }
                                        } else {
                                            upgradeStatus = 2;
                                            EventBusUtils.postFirmWareEvent(
                                                    upgradeStatus, 0);
                                        }

                                    }
                                }
                            } else {

                                // Reached when the body carries no upgradeInfo; resultCode 0 gives
                                // status 2 and any other code gives status 1.
                                if (baseCameraUpgradeInfo.resultCode == 0) {
                                    upgradeStatus = 2;
                                    EventBusUtils.postFirmWareEvent(
                                            upgradeStatus, 0);
                                } else {
                                    upgradeStatus = 1;
                                    EventBusUtils.postFirmWareEvent(
                                            upgradeStatus, 0);
                                }

                            }
                        } else {
                            upgradeStatus = 1;
                            EventBusUtils.postFirmWareEvent(upgradeStatus, 0);
                        }

                    }

                    @Override
                    public void onFailure(Call<BaseCameraUpgradeInfo> call,
                                          Throwable t) {
                        t.printStackTrace();
                        // Network and conversion failures both end with status 1.
                        upgradeStatus = 1;
                        EventBusUtils.postFirmWareEvent(upgradeStatus, 0);

                    }


                };

        // The request is logged as JSON through Gson, then sent as the map from getMap.
        CameraUpgradeInfoRequest request = new CameraUpgradeInfoRequest();
        request.cameraType = cameraType;
        request.version = version;
        request.deviceVersion = hwVersion;
        Logger.debug("CheckDeviceUpgradeUtils", new Gson().toJson(request));
        RetrofitApiClient.getApi().getCameraUpgradeInfo(request.getMap())
                .enqueue(cameraUpgradeInfoCallback);
    }

    /**
     * Returns false when info is null or no regular file exists at firmwareFolder; a file whose
     * MD5 is empty or differs from info.md5 (compared ignoring case) is deleted, so a partial or
     * stale download is not reused.
     */
    public boolean isFirmwareDownloaded(CameraUpgradeInfo info) {
        boolean result = false;
        if (info != null) {
            File f = new File(MediaDatabase.firmwareFolder);
            if (f.exists() && f.isFile()) {
                String md5 = MD5.computeMd5(f);

                if (!TextUtils.isEmpty(md5) && info.md5.equalsIgnoreCase(md5)) {
                    result = true;
                } else {
                    deleteFile(f);
                }

            }
        }

        return result;
    }


    /**
     * False when there is no regular file to remove, otherwise the result of File.delete.
     */
    public boolean deleteFile(File file) {
        if (file.exists() && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * True for empty input or whenever a hardware version is stored; otherwise only a
     * five-character version that sorts below "3.0.0" as a string is rejected, e.g. "2.9.9" gives
     * false, "3.1.0" true, and "10.0.0" (six characters) true.
     */
    public boolean isVersionValid(String versionval) {
        if (TextUtils.isEmpty(versionval)) {
            return true;
        } else if (!TextUtils.isEmpty(
                DevicesUpgradeSharePreference.getLastHwVersion(context))) {
            return true;
        } else if (versionval.length() == "3.0.0".length()
                && versionval.compareTo("3.0.0") < 0) {
            return false;
        }


        return true;
    }

    /**
     * 此方法只适用于当上报的设备版本号是类似 3.0.0 这种
     */
    public boolean isNewerVersion(String currentversion, String newversion) {

        // Example: "3.0.1" against "3.1.0" has equal lengths and "3.1.0" sorts higher, so true;
        // "3.0.9" against "3.0.10" differs in length, so false.
        if (TextUtils.isEmpty(currentversion) || TextUtils.isEmpty(newversion)
                || currentversion.length() != newversion
                .length()) {//不允许两者版本号长度不一样
            return false;
        }

        // With a stored hardware version the validity check is skipped; otherwise a current
        // version that isVersionValid rejects gives false.
        if (!TextUtils.isEmpty(DevicesUpgradeSharePreference.getLastHwVersion(context))) {

        } else if (!isVersionValid(currentversion)) {
            return false;
        }

        // A character-by-character string comparison, which follows numeric order only while both
        // versions have the same layout.
        if (newversion.compareTo(currentversion) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存升级信息到本地缓存文件
     */
    public void saveUpgradeInfo(CameraUpgradeInfo upgradeInfo) {
        // Writes the info with Java serialization to the app-private file that getUpgradeInfo
        // reads back; MODE_PRIVATE replaces any earlier content, and any exception, including a
        // serialization failure, is only printed.
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = context
                    .openFileOutput("new_device_firmware_version.txt",
                                    Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(upgradeInfo);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Inside finally, so firmwareFolder follows the new url even when writing fails.
            updateLocalPath(upgradeInfo);
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Accepts two layouts: one with an "HW Ver" key, reading "Camera Type", "FW Ver" and "HW Ver",
     * and one reading "camera type" and "firmware version". Nothing is saved or posted unless
     * every field of the chosen layout is non-empty. The second layout stores an empty hardware
     * version, which makes isVersionValid and isNewerVersion apply the "3.0.0" rule. Invalid JSON
     * is only printed.
     */
    public void saveDeviceInfoJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject != null) {
                if (jsonObject.has("HW Ver")) {
                    String camera_type = jsonObject.optString("Camera Type");
                    String firmware_version = jsonObject.optString("FW Ver");
                    String hw_version = jsonObject.optString("HW Ver");
                    if (!TextUtils.isEmpty(camera_type) && !TextUtils
                            .isEmpty(firmware_version) && !TextUtils
                            .isEmpty(hw_version)) {
                        DevicesUpgradeSharePreference.saveLastCameraType(context, camera_type);
                        DevicesUpgradeSharePreference
                                .saveLastFwVersion(context, firmware_version);
                        DevicesUpgradeSharePreference
                                .saveLastHwVersion(context, hw_version);
                        // With the new versions stored, the status becomes 7 when a matching
                        // package is already ready, else 2.
                        if (isFirmwareReady()) {
                            upgradeStatus = 7;
                            EventBusUtils.postFirmWareEvent(upgradeStatus, 0);
                        } else {
                            upgradeStatus = 2;
                            EventBusUtils.postFirmWareEvent(upgradeStatus, 0);
                        }
                    }
                } else {
                    String camera_type = jsonObject.optString("camera type");
                    String firmware_version = jsonObject
                            .optString("firmware version");

                    if (!TextUtils.isEmpty(camera_type) && !TextUtils
                            .isEmpty(firmware_version)) {
                        DevicesUpgradeSharePreference.saveLastCameraType(context, camera_type);
                        DevicesUpgradeSharePreference
                                .saveLastFwVersion(context, firmware_version);
                        DevicesUpgradeSharePreference
                                .saveLastHwVersion(context, "");
                        if (isFirmwareReady()) {
                            upgradeStatus = 7;
                            EventBusUtils.postFirmWareEvent(upgradeStatus, 0);
                        } else {
                            upgradeStatus = 2;
                            EventBusUtils.postFirmWareEvent(upgradeStatus, 0);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Persists the flag, then broadcasts it on the default EventBus.
     */
    public void saveUpgradeFlag(boolean flag) {
        DevicesUpgradeSharePreference.saveCameraUpgrade(context, flag);
        EventBus.getDefault().post(new FlagHolder(flag));
    }

    public boolean getUpgradeFlag() {
        return DevicesUpgradeSharePreference.isCameraUpgrade(context);
    }

    /**
     * 用于需要使用防抖动机制的开关
     */
    public boolean isCheckDue(Context mContext) {
        // True unless the stored date equals today formatted as "yyyy-MM-dd" in the device's
        // default time zone; the empty default makes the first call true, so a check happens at
        // most once per calendar day when saveCheckDate runs after each one.
        boolean isCheckingDue;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        Date currentdate = new Date(System.currentTimeMillis());
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
        String time = myFmt.format(currentdate);
        String spTime = settings.getString("check_device_upgrade_date",
                                           "");
        if (spTime.equals(time)) {
            isCheckingDue = false;
        } else {
            isCheckingDue = true;
        }
        return isCheckingDue;
    }

    /**
     * commit writes synchronously, so isCheckDue returns false for the rest of the same day right
     * away.
     */
    public void saveCheckDate(Context mContext) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        Date currentdate = new Date(System.currentTimeMillis());
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
        String time = myFmt.format(currentdate);
        editor.putString("check_device_upgrade_date", time);
        editor.commit();
    }


    /**
     * True only when cached versions exist, the info has a version that isNewerVersion accepts,
     * its cameraType equals the stored one, its deviceVersion is empty or equals the stored
     * hardware version, and isFirmwareDownloaded passes. That last step may delete a mismatching
     * file as a side effect.
     */
    public boolean isFirmwareReady() {
        boolean result = false;
        upgradeInfo = (upgradeInfo == null) ? getUpgradeInfo() : upgradeInfo;

        if (upgradeInfo != null && hasCachedVersion()) {//如果有缓存版本信息
            if (!TextUtils
                    .isEmpty(upgradeInfo.version)) {//如果有可升级版本信息
                if (isNewerVersion(
                        DevicesUpgradeSharePreference.getLastFwVersion(context),
                        upgradeInfo.version) && !TextUtils
                        .isEmpty(upgradeInfo.cameraType) && upgradeInfo.cameraType
                        .equals(DevicesUpgradeSharePreference.getLastCameraType(context))) {//服务器版本更新且摄像机类型一致

                    if (TextUtils.isEmpty(
                            upgradeInfo.deviceVersion)) {//没有对应设备的version，只需要使用camera type进行设备判断升级

                        if (isFirmwareDownloaded(upgradeInfo)) {//固件包已存在
                            result = true;
                        }


                    } else {//根据设备版本进行判断，如果相同的type，但是设备版本不一样，则不给升级
                        if (upgradeInfo.deviceVersion.equals(
                                DevicesUpgradeSharePreference.getLastHwVersion(context))) {

                            if (isFirmwareDownloaded(upgradeInfo)) {//固件包已存在
                                result = true;
                            }
                        }

                    }
                }
            }
        }


        Logger.debug("getFirmWareIsDownLoaded",
                     "getFirmWareIsDownLoaded info = " + String.valueOf(result));
        return result;
    }

    /**
     * Returns the field when set; otherwise it deserializes the cache file and updates
     * firmwareFolder without storing the result in the field, and returns null when the file is
     * missing or unreadable.
     */
    public CameraUpgradeInfo getUpgradeInfo() {
        CameraUpgradeInfo info = null;
        if (upgradeInfo != null) {
            info = upgradeInfo;
        } else {
            try (FileInputStream fileIn = context
                        .openFileInput("new_device_firmware_version.txt");
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                info = (CameraUpgradeInfo) in.readObject();
                updateLocalPath(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }


}
