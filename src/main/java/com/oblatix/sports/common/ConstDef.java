/*
 * Gathers constants under ConstDef: the app's root folder path and a set of nested static holder
 * classes. The root path is built once, at class initialization, from the external storage
 * directory's absolute path plus a fixed subfolder ending in a slash. Of the holder classes, only
 * SysUpgradeParam has a member; the others are empty.
 */
package com.oblatix.sports.common;

import android.os.Environment;

import java.io.File;

/**
 * constant definitions
 */
public class ConstDef {
	/**
	 * app root path
	 */
	public static final String appRootPath = 
											Environment.getExternalStorageDirectory().getAbsolutePath() 
											+ "/decathlon/";
											
	public static class HtmlParams{
	}
	
	public static class DeviceInfoKey{
		
	}
	public static class AppSettingsViewType{
		
	}
	public static class AboutAppSettingsViewType{
	}
	public static class VideoClipActivityDef{
	}
	/**
	 * Dialog button 类型
	 *
	 */
	public static class DialogButtom{
	}
	
	public static class ActivitRequestCode{

	}
	
	public static class SDCardRequestParam{
	}
	
	public static class SharedPreferencesfileNameParams{

	}
	public static class SharedPreferencesKeyParams{
		
	}
	public static class SysUpgradeParam{
		/**
		 * Evaluated once, when SysUpgradeParam is first initialized.
		 */
		public static final File externalStorageDir = Environment.getExternalStorageDirectory();
	}
	
	public static class SharedVideoPlayerFileName{
	}
	
	public static class MediaInfoDialogType{
	}
	
	
	
	public static class SettingsParams {
	}
	public static class JSONKey{
	}
}
