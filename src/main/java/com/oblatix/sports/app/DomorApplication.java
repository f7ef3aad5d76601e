/*
 * Serves as the app-wide singleton that sets up shared services at startup and hands out gallery
 * services that are created on first use. onCreate reports the network type, publishes the
 * instance, passes the context to the utility classes, opens the media database and only then
 * installs the crash handler. The media library, both image caches and the thread pool are each
 * built once under the instance lock and reused afterward. A device connection exists only after
 * initDeviceManager runs while on the device's Wi-Fi. finalize destroys that connection and
 * releases the database.
 */
package com.oblatix.sports.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.data.BlobImageCacheService;
import com.oblatix.gallery.data.CacheRefresher;
import com.oblatix.gallery.data.CacheTask;
import com.oblatix.gallery.data.DataManager;
import com.oblatix.gallery.data.ImageCacheService;
import com.oblatix.gallery.data.SourceKeys;
import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.gallery.util.ThreadPool;
import com.oblatix.sports.common.CrashHandler;
import com.oblatix.sports.common.DeviceConnection;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.ResponseListener2;
import com.oblatix.sports.common.SyncDeviceConnection;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileItem;
import com.oblatix.sports.data.MediaDatabase;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.stat.HiKActionEvent;
import com.geonaute.geyeconnect.R;

import java.util.List;
import java.util.Locale;

public class DomorApplication extends MultiDexApplication implements AppContext
{
	/**
	 * Set in onCreate and again in applyLocale; before either runs it is null, so getInstance and
	 * getAppResources can return null. volatile makes the write visible to other threads.
	 */
	private static volatile DomorApplication instance = null;
	
    /**
     * Stays null until initDeviceManager finds the device's Wi-Fi; while it is non-null,
     * applyLocale leaves the locale alone.
     */
    public volatile DeviceConnection deviceManager = null;
    public volatile boolean initialized = true;
    public GlobalDef globals = new GlobalDef();
    
    public static DomorApplication getInstance()
    {
    	return instance;
    }

	public static Resources getAppResources() 
	{
		return instance == null ? null : instance.getResources();
	}

    public static class GlobalDef 
    {
    	/**
    	 * Starts null, so readers must check it before use.
    	 */
    	public List<FileItem> fileItems = null;
    }

	@Override
	public synchronized DataManager getMediaLibrary() 
	{
		// The method is synchronized, so concurrent callers share one DataManager, and initialize
		// has finished before any caller receives it.
		if (dataManager == null) 
		{
	        dataManager = new DataManager(this);
	        dataManager.initialize();
	    }
        return dataManager;
    }

    public void initDeviceManager(ResponseListener2 listener)
    {
        // Off the device's Wi-Fi nothing changes, and deviceManager keeps its previous value. The
        // listener is added before start so it is registered when the connection begins.
        if(DeviceUtils.isConnectedToDeviceWifi())
        {
            deviceManager = new SyncDeviceConnection(this);
            deviceManager.addListener(listener);
            deviceManager.start();
        }
    }

	private ImageCacheService imageCache;
	private ImageCacheService cameraImageCache;
	private ThreadPool threadPool;
	private DataManager dataManager;

	@Override
	public synchronized ImageCacheService getThumbCache() 
	{
		if (imageCache == null) 
		{
			// "imgcache" and "camera_imgcache" name separate stores, keeping thumbnails and camera
			// images apart.
			imageCache = new BlobImageCacheService(this.getContext(), "imgcache");
		}
		return imageCache;
	}

	@Override
	public  synchronized ImageCacheService getCameraImageCache() {
		if (cameraImageCache == null) 
		{
			cameraImageCache = new BlobImageCacheService(this.getContext(), "camera_imgcache");
		}
		return cameraImageCache;
	}

	@Override
	public synchronized ThreadPool getThreadPool() 
	{
		if (threadPool == null)
		{
			threadPool = new ThreadPool();
		}
		return threadPool;
	}

	@Override
	public Context getContext() 
	{
		return this;
	}

	@Override
	public DeviceConnection getDeviceConnection()
	{
		return deviceManager;
	}

	@Override
	public void finalize() 
	{
		// The connection is destroyed before the database is released; afterward deviceManager is
		// null, so getDeviceConnection returns null.
		if (deviceManager != null)
		{
			deviceManager.destroy();
			deviceManager = null;
		}
		MediaDatabase.release(this);

		try {
			super.finalize();
		} catch (Throwable e) 
		{
			e.printStackTrace();
		}
    }

	/**
	 * 清理app相关dabase数据
	 */
	public void clearAppData()
	{
		MediaDatabase.closeDatabase();
	}

	@SuppressWarnings("deprecation")
	public void applyLocale() 
	{
		// Sets the singleton here too, so it is usable even if this runs before onCreate assigns
		// it.
		instance = this;
		if(deviceManager != null)  return;

		SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(this);
		String locale = shares.getString("set_locale", "");
		// With no saved choice, no override is applied and the system locale stays in effect.
		if ((locale == null) || locale.equals("")) return;
		
		Locale lc = null;
		// "zh-TW" must be tested before the general "zh" prefix. Examples: "zh-TW" gives
		// traditional Chinese, "zh-HK" gives China, "pt-BR" keeps its region, "bn" gives bn_IN,
		// "fr-CA" keeps only "fr", and "de" stays "de".
		if (locale.equals("zh-TW"))
		{
			lc = Locale.TRADITIONAL_CHINESE;
		}
		else if (locale.startsWith("zh"))
		{
			lc = Locale.CHINA;
		}
		else if (locale.equals("pt-BR"))
		{
			lc = new Locale("pt", "BR");
		}
		else if(locale.equals("bn-IN") || locale.startsWith("bn"))
		{
			lc = new Locale("bn", "IN");
		}
		else
		{
			if (locale.contains("-"))
			{
				lc = new Locale(locale.substring(0, locale.indexOf('-')));
			}
			else
			{
				lc = new Locale(locale);
			}
		}
		
		// Both the JVM default and the resource configuration are updated, so later getString
		// calls resolve in the chosen language.
		Locale.setDefault(lc);
		Configuration config = new Configuration();
		config.locale = lc;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	public void stopCacheTasks()
	{
    	// getMediaLibrary may create the DataManager here, but peekMediaObject returns only tasks
    	// that already exist, so each stop runs only for a task that is present.
    	DataManager mediaLibrary = getMediaLibrary();
    	CacheTask videoTask = (CacheTask) mediaLibrary.peekMediaObject(SourceKeys.VIDEO_CACHE);
    	if(videoTask != null) {
    		videoTask.stop();
    	}
    	CacheTask photoTask = (CacheTask)mediaLibrary.peekMediaObject(SourceKeys.PHOTO_CACHE);
    	if(photoTask != null) {
    		photoTask.stop();
    	}
    	CacheRefresher refresher = (CacheRefresher) mediaLibrary.peekMediaObject(SourceKeys.REFRESHER);
    	if(refresher != null) {
    		refresher.stop();
    	}
    }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Wi-Fi takes precedence over mobile data; with neither connection, no event is sent.
		if (Util.isWifiConnected(this))
		{
			HiKActionEvent.sendEventWithType(this, HiKActionEvent.apNetType, "wifi");
		}else{
			if(Util.isMobileConnected(this))
			{
				HiKActionEvent.sendEventWithType(this, HiKActionEvent.apNetType, "4G");
			}
		}

		// The instance is published before the utilities are initialized, so code they run can
		// already reach getInstance.
		instance = this;
		// Logging is turned on or off from the debug boolean resource.
		Logger.enabled = getResources().getBoolean(R.bool.debug);
        Util.setAppContext(this);
        DeviceUtils.setContext(this);
        GalleryUtils.initialize(this);
        MediaDatabase.init(this);
        // Installed after init, which sets the log folder the crash files go to.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        
        // Called for its side effect of creating the checker with the application context; the
        // result is not kept.
        FirmwareUpgradeChecker.getInstance(this);
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		Logger.warning("DomorApplication", "System is running low on memory");
	}

    //save last location
    public static Location lastLocation;
}
