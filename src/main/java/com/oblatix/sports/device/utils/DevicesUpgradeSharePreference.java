/*
 * Persists the last hardware version, firmware version and camera type, plus a camera-upgrade
 * flag, in one private SharedPreferences file. Every save commits synchronously. Getters return ""
 * for strings and false for the flag when nothing was saved.
 */
package com.oblatix.sports.device.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class DevicesUpgradeSharePreference {
    public static void saveLastHwVersion(Context context, String hwVersion) {
        // All methods share this file name, so keys from every method live together.
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("last_hw_version", hwVersion);
        // commit writes synchronously and blocks the caller until the write ends; its boolean
        // result is not checked.
        editor.commit();
    }

    public static void saveCameraUpgrade(Context context, boolean isUpgrade) {
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("is_camera_upgrade", isUpgrade);
        editor.commit();
    }

    public static boolean isCameraUpgrade(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        // Returns false until saveCameraUpgrade has stored a value.
        return preferences.getBoolean("is_camera_upgrade", false);
    }

    public static String getLastHwVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        return preferences.getString("last_hw_version", "");
    }

    public static void saveLastFwVersion(Context context, String fwVersion) {
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("last_fw_version", fwVersion);
        editor.commit();
    }

    public static String getLastFwVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        return preferences.getString("last_fw_version", "");
    }
    
    /**
     * Same pattern as the version setters, under the key "last_camera_type".
     */
    public static void saveLastCameraType(Context context,String cameraType){
        SharedPreferences preferences = context.getSharedPreferences("device_upgrade_sharepreference", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("last_camera_type", cameraType);
        editor.commit();
    }

    public static String getLastCameraType(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("device_upgrade_sharepreference",Context.MODE_PRIVATE);
        return sharedPreferences.getString("last_camera_type", "");
    }
}
