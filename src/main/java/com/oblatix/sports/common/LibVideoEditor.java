package com.oblatix.sports.common;

import android.graphics.Bitmap;

/**
 *	wrapper native JNI code of video editor
 */
public class LibVideoEditor implements DonotConfusion {

	static{
		try{
			// Runs once at class load, before any native method here can be called.
			System.loadLibrary("videoeditor");
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	public static native int openInputFile(String srcMp4Filename, int asyncMode);
	public static native int closeInputFile(int id);
	public static native int getVideoWidth(int id);
	public static native int getVideoHeight(int id);
	public static native int getVideoDuration(int id);
	public static native int getBitmap(int id, Bitmap bitmap);
	/**
	 * Frame and subtitle times are in milliseconds, the duration in seconds. clipVideo(Ex) takes the
	 * start and the length in seconds, an audio file to replace the sound (or null) and the output file.
	 */
	public static native int getBitmapAt(int id, long timeMillis, Bitmap bitmap);
	public static native int clipVideo(int id, int startSeconds, int lengthSeconds,
			String audioFilename, String destMp4Filename);
	public static native int cancelClipVideoEx(int id);
	public static native int clipVideoEx(int id, int startSeconds, int lengthSeconds,
			String audioFilename, String destMp4Filename, OnClipProgressListener listener);
	public static native String getVideoSubtitle(int id, long timeMillis);
	public static native int getVideoFrameRate(int id);
	
	/**
	 * Progress callbacks passed to clipVideoEx.
	 */
	public interface OnClipProgressListener{
		public void onStart(int total);
		public void onProgress(int progress);
		public void onEnd();
	}
}
