/*
 * Reads and writes two keys in the default shared preferences, committing each change
 * synchronously.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * custom preferences
 */
public class SharedPreferencesUtils {
	/**
	 * 保存当前版本的信息
	 */
	public static void saveCurrentVersion(Context context,String version){
		SharedPreferences  mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		String lastVersion = mSettings.getString("currentVersion", "");
		// Writes only when the stored version differs from the given one.
		if(!lastVersion.equals(version)){			
			SharedPreferences.Editor editor = mSettings.edit();//获取编辑器
			editor.putString("currentVersion", version);
			editor.commit();//提交修改	
		}
	}
	
	/**
	 * 返回是否是第一次进入相机界面，如果是，调用之后变成false
	 * @param context
	 * @return
	 */
	public static boolean consumeFirstEnterCamera(Context context){
		SharedPreferences  mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean first = mSettings.getBoolean("is_first_enter_camera", true);
		// The flag defaults to true, so the first call returns true and stores false, and every
		// later call returns false.
		if(first){
			mSettings.edit().putBoolean("is_first_enter_camera", false).commit();
		}
		return first;
	}
	
}
