/*
 * Gives gallery pages one interface for app-wide services such as the media library, image caches,
 * thread pool and Android context. PhotoPage obtains it by casting the host activity's
 * Application, so the application class must implement it.
 */
package com.oblatix.gallery.app;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;

import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.DataManager;
import com.oblatix.gallery.util.ThreadPool;
import com.oblatix.sports.common.DeviceConnection;

public interface AppContext  {
	public DataManager getMediaLibrary();
	
	public ImageCacheService getThumbCache();
	
	public ImageCacheService getCameraImageCache();
	
	public ThreadPool getThreadPool();

	public Context getContext();

	public DeviceConnection getDeviceConnection() ;

	public ContentResolver getContentResolver();
	
	public Looper getMainLooper();
	
}
