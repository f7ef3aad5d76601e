/*
 * Static helpers over one application context, which setContext must supply before any other call.
 * The Wi-Fi check runs from isNetworkReady to isConnectedToDeviceWifi, which needs Wi-Fi to be
 * available and the phone's address to be in the camera's subnet. A status integer is shared
 * through a content provider: updateStatus writes it, getStatus reads it, and isStatusOk tests it
 * for zero. The camera host comes from the default preferences.
 */
package com.oblatix.sports.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.oblatix.sports.providers.MemoryProvider;

/**
 * Device Wi-Fi connection and status helpers
 */
public class DeviceUtils {

	private static Context appContext;
	private static String deviceInfo = "";
	
	/**
	 * Synchronized on the class, as getStatus is. It passes no selection, so which rows change is
	 * up to the provider for that URI.
	 */
	public static synchronized void updateStatus(int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        appContext.getContentResolver().update(MemoryProvider.WIFI_URI, cv, null, null);
	}
	
	public static void setContext(Context context){
		appContext = context;
	}

	/**
	 * 
	 * @return 网络是否可用
	 */
	public static boolean isNetworkReady(){
		return isConnectedToDeviceWifi();
	}
	
	public static boolean isConnectedToDeviceWifi() {

		boolean ok = isWifiAvailable();
		WifiManager mWifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
		
		// When Wi-Fi isn't available, no connection info is read and the result stays false.
		if (ok) {
			WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
			// the device's network is 10.15.12.x (address stored little-endian)
			ok = wifiinfo != null && (wifiinfo.getIpAddress() & 0x00ffffff) == 0x000C0F0A;
		}
		return ok;
	}
	/**
	 * 
	 * @return Wi-Fi已连接
	 */
	public static boolean isWifiAvailable() {
		
        final ConnectivityManager conMan = (ConnectivityManager) appContext.
            getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork != null && wifiNetwork.isAvailable();
    }
	
	public static synchronized int getStatus(){
		 Cursor cursor = null;
	        try {
	            cursor = appContext.getContentResolver().query(MemoryProvider.WIFI_URI, new String [] {"status"}, null, null, null);
	            // Only the first row counts; -1 is returned when the query gives no cursor or no
	            // rows.
	            if (cursor != null && cursor.moveToFirst()) {
	            	return cursor.getInt(0);
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	        return -1;
	}
	
	public static boolean isStatusOk(){
		return getStatus() == 0;
	}
	
	/**
	 * The camera's address: setting camera_host of the default preferences.
	 */
	public static String getCameraHost(){
		// Falls back to a fixed default when the setting is absent.
		return PreferenceManager.getDefaultSharedPreferences(appContext).getString("camera_host", "10.15.12.1");
	}

	public static String getDeviceInfo(){
		return deviceInfo;
	}
}
