/*
 * Keeps a local SQLite catalogue of media files found on a camera, with their thumbnails and
 * metadata, and builds the camera URLs, local download paths and cache paths for those files. init
 * creates the single instance, sets the static directory paths and creates the needed folders, but
 * only reopenDatabase opens the database; until then most instance methods return empty, null or
 * zero results. A static map from folder id to folder name is filled from the folders table
 * whenever the database opens, and also by getOrCreateFolderId, and the static URL and path
 * builders look folder names up in it. Thumbnails are fetched over HTTP from the camera host or
 * rendered from a frame of the remote video, then stored in the files table through insertFile or
 * updateFileInfo.
 */
package com.oblatix.sports.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.data.CloudImageItem;
import com.oblatix.gallery.data.DataManager;
import com.oblatix.gallery.data.LocalAlbumSet;
import com.oblatix.gallery.data.MediaFilter;
import com.oblatix.gallery.data.MediaObject;
import com.oblatix.gallery.util.CacheManager;
import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.LibVideoEditor;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.geonaute.geyeconnect.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MediaDatabase {
	
	private static final String logTag = Logger.getTag(MediaDatabase.class);
	/**
	 * Directory inside the app cache that holds per-file cache entries; init sets it, and
	 * clearStorage deletes the files directly inside it.
	 */
	private static String connectCacheDir = null;
	/**
	 * Context stored by init; reopenDatabase, clearStorage and the MediaStore methods use it, so
	 * init must run before them.
	 */
	private static Context appContext = null;
	/**
	 * The only instance, created by init and cleared by release; getInstance returns null before
	 * init and after release.
	 */
	private static MediaDatabase instance = null;
	public static String downloadedFolderName = "downloaded";
	public static String editedFolderName = "edited";
	/**
	 * Set by init to a folder under externalRootDir; getLocalFilePath and getLocalMediaPath build
	 * their paths inside it.
	 */
	public static String downloadedDir;
	public static String editedDir;
	public static String externalRootDir = "";
	public static String rootCacheDir = "";
	public static String musicVersionPath = "";
	public static String guideVersionPath = "";
	public static String guideDir="";
	public static String musicDir="";
	public static String firmwareDir = "";
	public static String firmwareFolder = "";
	public static String lastFirmwareVersionPath = "";
	public static String newFirmwareVersionPath = "";
	public static String unusedPath = "";
	public static String unusedValue = "";
	public static String imageFilterDir="";
	public static String logDir;
	
	private SQLiteDatabase database;
	/**
	 * Maps a folders row _id to its name. It is static and shared with the static URL builders.
	 * Each database open replaces its contents, replaceFolders also replaces them, and
	 * getOrCreateFolderId adds to them.
	 */
	private static LongSparseArray<String> folderNames = new LongSparseArray<String>();
	
	/**
	 * Private, so the instance can only come from init.
	 */
	private MediaDatabase(){}
	
	/**
	 * Only type 2 names that start with G but not with GEYE can get a group; all other cases
	 * return 0. Example: G0123456 becomes 0123456, which matches three or more digits, so its
	 * first three digits 012 give group 12. G12 has too few digits and gives 0.
	 */
	public static int parseGroupId(int type, String filename) {
		int groupId = 0;
		if(1 == type) {
			
		}else if(2 == type) {
			if(!filename.startsWith("GEYE") && filename.startsWith("G")) {
				// replace removes every G in the name, not just the leading one, so any character
				// left over, such as an extension, fails the digit check.
				String numStr = filename.replace("G", "");
				if(TextUtils.isEmpty(numStr) || !numStr.matches("\\d{3,}")) {
					return groupId;
				}
				numStr = numStr.substring(0, 3);
				int groupNumber = Integer.parseInt(numStr);
				// A prefix of 000 leaves groupId at 0, the same value as no group.
				if(groupNumber > 0) {
					groupId = groupNumber;
				}
			}
		}
		return groupId;
	}
	
	/**
	 * Type 2 always uses the full size. Type 1 uses the full size only for HD and otherwise
	 * thumbSize. Any other type gives 0.
	 */
	public static long getItemSize(FileItem item, boolean isHD) {
		long fileSize = 0;
		if(item.type == 2) {
			fileSize = item.fileSize;
		}else if(item.type == 1) {
			fileSize = isHD ? item.fileSize : item.thumbSize;
		}
		return fileSize;
	}
	
	public static MediaDatabase getInstance() {
		return instance;
	}
	
	/**
	 * Builds base URL, folder name, slash, file name and .THM. If folderId is missing from
	 * folderNames, StringBuilder appends the text null as the folder.
	 */
	public static String getThumbnailPath(long folderId, String remoteFileName) {
		String folderName = folderNames.get(folderId);
		StringBuilder builder = new StringBuilder(getBaseUrl());
		builder.append(folderName).append("/")
		.append(remoteFileName).append(".THM");
		return builder.toString();
	}
	
	/**
	 * Type 1 gets the _THM.MP4 suffix and type 2 gets .JPG; any other type gets no suffix.
	 * getRemoteMediaUrl differs only in using .MP4 for type 1.
	 */
	public static String getRemoteFileUrl(long folderId, String remoteFileName, int fileType) {
		String folderName = folderNames.get(folderId);
		StringBuilder builder = new StringBuilder(getBaseUrl());
		builder.append(folderName).append("/")
		.append(remoteFileName);
		if(fileType == 1) {
			builder.append("_THM.MP4");
		}else if(fileType == 2) {
			builder.append(".JPG");
		}
		return builder.toString();
	}
	
	/**
	 * Layout is downloadedDir/<folderId>_<name><fileTime><suffix>.
	 */
	public static String getLocalFilePath(long folderId, String remoteFileName, int fileType, long fileTime) {
		// fileTime is appended directly after the name with no separator. Example: folderId 3,
		// name G0123456, fileTime 1000 and type 2 give downloadedDir/3_G01234561000.JPG.
		StringBuilder sb = new StringBuilder(downloadedDir);
		sb.append("/").append(folderId).append("_").append(remoteFileName).append(fileTime);
		if(fileType == 1) {
			sb.append("_THM.MP4");
		}else if(fileType == 2) {
			sb.append(".JPG");
		}
		return sb.toString();
	}
	
	/**
	 * Same folder and name layout as the HTTP URLs, but under a fixed path prefix. For type 1,
	 * isHDFile chooses .MP4 over _THM.MP4.
	 */
	public static String getFusePath(long folderId, String filename, int fileType, boolean isHDFile) {
		String folderName = folderNames.get(folderId);
		StringBuilder builder = new StringBuilder("/tmp/fuse_d/DCIM/");
		builder.append(folderName).append("/")
		.append(filename);
		if(fileType == 1) {
			if(isHDFile) {
				builder.append(".MP4");
			}else {
				builder.append("_THM.MP4");
			}
		}else if(fileType == 2) {
			builder.append(".JPG");
		}
		return builder.toString();
	}
	
	/**
	 * Calling it again keeps the existing instance but refreshes the context and every path. It
	 * does not open the database; reopenDatabase does that.
	 */
	public static void init(Context context) {
		if(instance == null) {
			instance = new MediaDatabase();
		}
		appContext = context;
		
		File cacheDir = com.oblatix.sports.common.Util.getCacheDirectory(appContext);
		rootCacheDir = cacheDir.getAbsolutePath();
		Logger.debug(logTag, "ROOT_CACHE_FOLDER  == "+rootCacheDir);
		connectCacheDir = com.oblatix.sports.common.Util.getCacheDirectory(context).getAbsolutePath()+"/GEYE_CONNECT";
		
		// Ends with a slash, so the paths below append folder names to it without adding one.
		externalRootDir = Environment.getExternalStorageDirectory().toString()+"/GEYE_CONNECT/";
			
		downloadedDir = externalRootDir+downloadedFolderName;
		editedDir = externalRootDir+editedFolderName;
		musicVersionPath = rootCacheDir+"/music/version";
		guideVersionPath = rootCacheDir+"/guide/version";
		guideDir = rootCacheDir+"/guide/";
		musicDir = rootCacheDir+"/music/";
		firmwareDir = rootCacheDir+"/firmware/";
		lastFirmwareVersionPath = firmwareDir+"last_version";
		newFirmwareVersionPath = firmwareDir+"new_version";
		firmwareFolder = firmwareDir;
		logDir = rootCacheDir+"/logs";
		imageFilterDir = rootCacheDir+"/imagefiter/";
		
		File connectCacheDirFile = new File(connectCacheDir);
		if(!connectCacheDirFile.isDirectory()) {
			connectCacheDirFile.mkdirs();
		}
		File downloadedDirFile = new File(downloadedDir);
		if(!downloadedDirFile.isDirectory()) {
			downloadedDirFile.mkdirs();
		}
		File editedDirFile = new File(editedDir);
		if(!editedDirFile.isDirectory()) {
			editedDirFile.mkdirs();
		}
		File logDirFile = new File(logDir);
		if(!logDirFile.isDirectory()) {
			logDirFile.mkdirs();
		}
		File firmwareFile = new File(firmwareDir);
		if(!firmwareFile.isDirectory()) {
			firmwareFile.mkdirs();
		}
		// The music, guide and firmware folders under the external root are deleted on every init;
		// the paths this class hands out for them point under rootCacheDir instead.
		File musicDirFile = new File(externalRootDir+"music");
		if(musicDirFile.exists() && musicDirFile.isDirectory()) {
			com.oblatix.sports.common.Util.deleteRecursively(musicDirFile);
		}
		File guideDirFile = new File(externalRootDir+"guide");
		if(guideDirFile.exists() && guideDirFile.isDirectory()) {
			com.oblatix.sports.common.Util.deleteRecursively(guideDirFile);
		}
		File firmwareDirFile = new File(externalRootDir+"firmware");
		if(firmwareDirFile.exists() && firmwareDirFile.isDirectory()) {
			com.oblatix.sports.common.Util.deleteRecursively(firmwareDirFile);
		}
		
		File imageFilterDirFile = new File(imageFilterDir);
		if(!imageFilterDirFile.exists() || !imageFilterDirFile.isDirectory()) {
			imageFilterDirFile.mkdirs();
		}
	}
	
	/**
	 * Only type 1 items can report a thumbnail video; every other type returns false.
	 */
	public static boolean hasThumbVideo(FileItem item) {
		if(item.type == 1) {
			return item.hasThmVideo;
		}else if(item.type == 2) {
			return false;
		}else {
			return false;
		}
	}
	
	public static String getRemoteMediaUrl(long folderId, String remoteFileName, int fileType) {
		String folderName = folderNames.get(folderId);
		StringBuilder builder = new StringBuilder(getBaseUrl());
		builder.append(folderName).append("/")
		.append(remoteFileName);
		if(fileType == 1) {
			builder.append(".MP4");
		}else if(fileType == 2) {
			builder.append(".JPG");
		}
		return builder.toString();
	}
	
	/**
	 * Same layout as getLocalFilePath, but type 1 ends in .MP4 instead of _THM.MP4, so a full
	 * video and its reduced copy can sit side by side.
	 */
	public static String getLocalMediaPath(long folderId, String remoteFileName, int fileType, long fileTime) {
		StringBuilder sb = new StringBuilder(downloadedDir);
		sb.append("/").append(folderId).append("_").append(remoteFileName).append(fileTime);
		if(fileType == 1) {
			sb.append(".MP4");
		}else if(fileType == 2) {
			sb.append(".JPG");
		}
		return sb.toString();
	}
	
	/**
	 * Closes the database and drops the instance. The static paths and folderNames keep their
	 * values.
	 */
	public static void release(Context context) {
		if(instance != null) {
			closeDatabase();
			instance = null;
		}
	}
	
	/**
	 * The result is connectCacheDir, slash, folderId, underscore, filename; it does not depend on
	 * fileType or fileTime.
	 */
	public static String getCachePath(long folderId, String filename, int fileType, long fileTime) {
		StringBuilder sb = new StringBuilder(connectCacheDir);
		sb.append("/").append(folderId).append("_").append(filename);
		return sb.toString();
	}
	
	/**
	 * Does nothing before init. Closing first means a second call swaps in the database file for
	 * the currently connected device.
	 */
	public static void reopenDatabase() {
		if(instance != null) {
			closeDatabase();
			File cacheDir = com.oblatix.sports.common.Util.getCacheDirectory(appContext);
			String deviceInfo = DeviceUtils.getDeviceInfo();
			String dbPath;
			// With no device info the file is media.db; otherwise the info is prefixed, for
			// example info X gives X_media.db, so each device keeps its own catalogue.
			if(TextUtils.isEmpty(deviceInfo)) {
				dbPath = cacheDir.getAbsolutePath()+"/media.db";
			}else {
				dbPath = cacheDir.getAbsolutePath()+"/"+deviceInfo+"_media.db";
			}
			instance.openDatabase(dbPath);
		}
	}
	
	/**
	 * Setting the field to null is what makes the instance methods take their no-database branches
	 * afterwards.
	 */
	public static void closeDatabase() {
		if(instance != null && instance.database != null) {
			instance.database.close();
			instance.database = null;
		}
	}
	
	public static String getBaseUrl() {
		String host = "";
		if(DeviceUtils.isConnectedToDeviceWifi()) {
			host = DeviceUtils.getCameraHost();
		}
		return "http://"+host+"/DCIM/";
	}
	
	/**
	 * If the stored schema version is not 20, both tables are dropped, so every cached row and
	 * thumbnail is lost. setVersion(20) then makes later opens keep the data.
	 */
	private void openDatabase(String path) {
		database = SQLiteDatabase.openOrCreateDatabase(path, null);
		if(database != null) {
			int oldVersion = database.getVersion();
			if(oldVersion != 20) {
				database.execSQL("drop table if exists folders");
				database.execSQL("drop table if exists files");
			}
			database.execSQL("create table if not exists folders(_id integer PRIMARY KEY," +
					"card_id integer," +
					"device_id integer," +
					"name text NOT NULL)");
			database.execSQL("create table if not exists files"
					+"(_id INTEGER PRIMARY KEY autoincrement,folder_id INTEGER,file_type INTEGER default 0,file_size INTEGER" +
					",status INTEGER default 0, duration INTEGER default 0," +
					"file_time INTEGER,large_image INTEGER default 0," +
					"has_thm_video INTEGER default 0" +
					",file_name text,thumbnails BLOB,thum_size INTEGER default 0" +
					",group_id INTEGER default 0,image_type INTEGER default 0,has_thm_image INTEGER default 0" +
					",width INTEGER default 0,height INTEGER default 0,rate INTEGER default 0" +
					",tags BLOB)");
			database.setVersion(20);

			// This runs after the tables exist, so the query always has a folders table. The static
			// map is cleared first, so no folder of a previously opened database stays in it.
			loadFolderNames();
		}
	}
	
	public static void clearCache() {
		if(instance != null) {
			instance.clearStorage();
		}
	}
	
	/**
	 * Returns free bytes on external storage, or 0 when it isn't mounted. Below API 18 the value
	 * is block count times block size, computed in long so it can't overflow int.
	 */
	@SuppressLint("NewApi")
	public static long getAvailableStorage() {
		long availableSize = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			if(android.os.Build.VERSION.SDK_INT >= 18) {
				availableSize = sf.getAvailableBytes();
			}else {
				long availBlocks = sf.getAvailableBlocks();
				long bSize = sf.getBlockSize();
				availableSize = availBlocks * bSize;
			}
		}
		return availableSize;
	}
	
	/**
	 * The rows are read in name-descending order, but LongSparseArray keeps its keys sorted, so
	 * the map's index order follows ids rather than names.
	 */
	private void loadFolderNames() {
		if(database == null) {
			return;
		}
		Cursor cursor = null;
		folderNames.clear();
		try {
			StringBuilder sb = new StringBuilder("select _id,name from folders");
			sb.append(" order by name desc");
			cursor = database.rawQuery(sb.toString(), null);
			if(cursor != null && cursor.moveToFirst()) {
				do{
					long id = cursor.getLong(0);
					String name = cursor.getString(1);
					
					folderNames.put(id, name);
				}while(cursor.moveToNext());
			}
		}finally{
			if(cursor != null) {
				cursor.close();
			}
		}
	}
 
	/**
	 * Requires an open database, because execSQL is called on the field without a null check. Only
	 * files directly inside the connect cache are deleted.
	 */
	private synchronized void clearStorage() {
		CacheManager.clearCache(appContext, "camera_imgcache");
		
		folderNames.clear();
		
		database.execSQL("delete from files");
		database.execSQL("delete from folders");
		
		File connectCache = new File(connectCacheDir);
		if(connectCache.isDirectory()) {
			File[] listFiles = connectCache.listFiles();
			if(listFiles != null) {
				for(File f : listFiles) {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Returns 0 without a database. The count query yields one row, so the loop reads a single
	 * value.
	 */
	public int countFiles(AppContext context, int fileType, boolean hdVideo) {
		if(database == null)
			return 0;
		int count = 0;
		Cursor cursor = null;
		boolean statusOk = DeviceUtils.isStatusOk();
		try {
			StringBuilder sb = new StringBuilder("select count(_id) from files ");
			
			boolean hasWhere = false;
			if(fileType != 0) {
				sb.append(" where file_type="+fileType);
				hasWhere = true;
			}
			
			// When HD video is asked for or the device status check fails, only rows with status
			// above 0 are counted; queryMediaItems applies the same filter so counts and pages
			// agree.
			if(hdVideo || !statusOk) {
				if(!hasWhere) {
					sb.append(" where status>0");
				}else {
					sb.append(" and status>0");
				}
			}
			
			cursor = database.rawQuery(sb.toString(), null);
			if(cursor != null && cursor.moveToFirst()) {
				do{
					count = cursor.getInt(0);
				}while(cursor.moveToNext());
			}
			
		}finally{
			if(cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Returns the new row id cast to int: -1 when SQLite's insert fails, and 0 when no database is
	 * open.
	 */
	public synchronized int insertFolder(String name) {
		if(database == null)
			return 0;
		ContentValues values = new ContentValues();
		values.put("name", name);
		return (int) database.insert("folders", null, values);
	}

	/**
	 * Returns the new row id, or 0 without a database or when the name is rejected. The group id
	 * is taken from the file name.
	 */
	public synchronized long insertFile(String fileName, int fileType
			, long folderId, long fileTime, byte[] thumb, long fileSize
			, boolean hasThmVideo, long thumbSize, boolean hasThmImage) {
		if(database == null)
			return 0;
		
		// The part before the first underscore or dot must be exactly 8 characters. Example:
		// 12345678_9.JPG keeps 12345678 and is inserted, while ABC_1.JPG keeps ABC and returns 0.
		String fileDateStr = fileName.split("[_.]")[0];
		int groupId = parseGroupId(fileType, fileName);
		
		if(TextUtils.isEmpty(fileDateStr) || fileDateStr.length() != 8) {
			return 0;
		}
		
		long fileId;
		ContentValues values = new ContentValues();
		values.put("file_name", fileName);
		values.put("file_type", fileType);
		values.put("folder_id", folderId);
		values.put("file_time", fileTime);
		values.put("file_size", fileSize);
		values.put("thum_size", thumbSize);
		values.put("group_id", groupId);
		// The flags and the thumbnail are only written when present. Otherwise the column defaults
		// (0 or NULL) apply, and a NULL thumbnail is what makes thumbnailLoaded false on read.
		if(hasThmImage) {
			values.put("has_thm_image", 1);
		}
		if(hasThmVideo) {
			values.put("has_thm_video", 1);
		}
		if(thumb != null) {
			values.put("thumbnails", thumb);
		}
		
		fileId = database.insert("files", null, values);
		return fileId;
	}
	
	/**
	 * Integer divisions choose the unit, and DecimalFormat keeps at most one decimal. Example:
	 * 1572864 bytes divided by 1073741824 gives 0, and divided by 1048576 gives 1, so the result
	 * is 1.5 followed by the MB string. 512 bytes gives 0.5 followed by the KB string.
	 */
	public String formatFileSize(Context context, long fileSize) {
    	DecimalFormat df = new DecimalFormat("#.#");
    	if(fileSize/(1024*1024*1024) < 1) {
    		if(fileSize/(1024*1024) < 1) {
    			return df.format((double)fileSize/1024)+context.getResources().getString(R.string.kb);
    		}else {
    			return df.format((double)fileSize/(1024*1024))+context.getResources().getString(R.string.mb);
    		}
    	}else {
    		return df.format((double)fileSize/(1024*1024*1024))+context.getResources().getString(R.string.gb);
    	}
	}
	
	/**
	 * Pages with SQLite "limit offset,count". For example, beginPos 40 and length 20 return rows 41
	 * to 60. The sort order matches queryFileItems so page positions stay stable between calls.
	 */
	public ArrayList<MediaObject> queryMediaItems(AppContext context, MediaFilter filter
			, int fileType, int beginPos, int length, boolean hdVideo) {
		ArrayList<MediaObject> itemList = new ArrayList<MediaObject>();
		if(database == null)
			return itemList;
		Cursor cursor = null;
		try{
			boolean statusOk = DeviceUtils.isStatusOk();
			StringBuilder sb = new StringBuilder(
					"select _id,folder_id,file_type, status,duration" +
					",file_name,file_size" +
					", has_thm_video" +
					",thum_size,file_time" +
					" from files");
			
			boolean hasWhere = false;
			if(fileType != 0) {
				sb.append(" where file_type="+fileType);
				hasWhere = true;
			}
			
			// Same status rule as countFiles, so a page never holds rows that countFiles left out.
			if(hdVideo || !statusOk) {
				if(!hasWhere) {
					sb.append(" where status>0");
				}else {
					sb.append(" and status>0");
				}
			}
			sb.append(" order by folder_id desc,file_name desc");
			sb.append(" limit ").append(beginPos).append(",").append(length);
			cursor = database.rawQuery(sb.toString(), null);
			
			if(cursor != null && cursor.moveToFirst()) {
				do{
					DataManager dm = context.getMediaLibrary();
					long id = cursor.getLong(0);
					int folderId = cursor.getInt(1);
					int type = cursor.getInt(2);
					int status = cursor.getInt(3);
					int duration = cursor.getInt(4);
					String fileName = cursor.getString(5);
					long filesize = cursor.getLong(6);
					int thmVideoFlag = cursor.getInt(7);
					long thumbSize = cursor.getLong(8);
					long fileTime = cursor.getLong(9);
					
					boolean hasThumbVideo = (thmVideoFlag != 0);
					
					int width = 0;
					int height = 0;
					
					// An object already cached in the media library is updated in place rather
					// than recreated, so views holding it see the new values. Width and height are
					// passed as 0 here.
					CloudImageItem mi = (CloudImageItem) dm.peekMediaObject(CloudImageItem.itemPath.getChild(id));
					if(mi == null) {
						mi = new CloudImageItem(CloudImageItem.itemPath.getChild(id), context, id, fileName, type, width, height, duration
								,status, folderId, filesize, hasThumbVideo, thumbSize, fileTime);
					}else {
						mi.update(fileName, type, width, height, duration
								,status, folderId, filesize, hasThumbVideo, thumbSize, fileTime);
					}
					itemList.add(mi);
				}while(cursor.moveToNext());
			}
			
		}finally{
			if(cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}
	
	/**
	 * Optional filters: status above 0, videos only (type 1), and a single folder. They are joined
	 * with where or and depending on which ones came first.
	 */
	public ArrayList<FileItem> queryFileItems(boolean downloadedOnly, boolean videoOnly, long folderId) {
		Cursor cursor = null;
		ArrayList<FileItem> itemList = new ArrayList<FileItem>();
		if(database == null)
			return itemList;
		try {
			StringBuilder sb = new StringBuilder("select _id,folder_id,file_type, status,duration" +
					",file_time,file_name,thumbnails,file_size,has_thm_video,thum_size,group_id,has_thm_image" +
					",  width,height,rate,tags from files");

			boolean hasWhere = false;
			if(downloadedOnly) {
				sb.append(" where status>0");
				hasWhere = true;
			}
			
			if(videoOnly) {
				if(hasWhere) {
					sb.append(" and file_type=").append(1);
				}else {
					sb.append(" where file_type=").append(1);
				}
				hasWhere = true;
			}
			
			if(folderId > 0) {
				if(hasWhere) {
					sb.append(" and folder_id=").append(folderId);
				}else {
					sb.append(" where folder_id=").append(folderId);
				}
			}
			
			sb.append(" order by folder_id desc,file_name desc");
			cursor = database.rawQuery(sb.toString(), null);
			
			if(cursor != null && cursor.moveToFirst()) {
				do{
					FileItem item = new FileItem();
					item.fileId = cursor.getLong(0);
					item.folderId = cursor.getInt(1);
					item.type = cursor.getInt(2);
					item.status = cursor.getInt(3);
					item.durationSeconds = cursor.getInt(4);
					item.dateTaken = cursor.getLong(5);
					item.fileName = cursor.getString(6);
					// Only the blob's presence is kept, not its bytes, so listing items doesn't
					// hold every thumbnail in memory.
					item.thumbnailLoaded = cursor.getBlob(7) != null;
					item.fileSize = cursor.getLong(8);
					item.hasThmVideo = cursor.getInt(9) != 0;
					item.thumbSize = cursor.getLong(10);
					item.groupId = cursor.getInt(11);
					item.hasThmImage = cursor.getInt(12) != 0;
					item.width = cursor.getInt(13);
					item.height = cursor.getInt(14);
					item.frameRate = cursor.getInt(15);
					byte[] tags = cursor.getBlob(16);
					// Tags are stored as 4 bytes each. Example: a 12-byte blob counts 3 tags, and
					// a 10-byte blob counts 2.
					item.tagCount = tags == null ? 0 : tags.length / 4;
					
					itemList.add(item);
				}while(cursor.moveToNext());
			}
			
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return itemList;
	}
	
	public synchronized void deleteFile(long fileId) {
		if(database != null) {
			database.delete("files", "_id=?", new String[] {String.valueOf(fileId)});
		}
	}
	
	/**
	 * Writes metadata and thumbnail bytes to one row, then may copy imageType to every row of the
	 * same group. Tags are only overwritten when given, so a null keeps the stored tags.
	 */
	public synchronized void updateFileInfo(long fileId, int duration, int width, int height, int rate , int dataType, byte[] data, int imageType, int groupId, byte[] tags) {
		if(database == null) {
			return ;
		}
		
		ContentValues values = new ContentValues();
		values.put("duration", duration);
		values.put("width", width);
		values.put("height", height);
		values.put("rate", rate);
		if(tags != null) {
			values.put("tags", tags);
		}
		// Written even when null, which clears the stored thumbnail, and thumbnailLoaded then
		// reads false on the next query.
		values.put("thumbnails", data);
		// Only type 2 data gets its thumbnail size from the byte count; for type 1 the stored
		// thum_size stays as inserted.
		if(dataType == 2) {
			values.put("thum_size", data.length);
		}
		try{
			database.update("files", values, "_id=?", new String[] {String.valueOf(fileId)});
			// Propagates the image type to the whole group only when both values are set. A group
			// id of 0 means no group and is never propagated.
			if(imageType != 0 && groupId > 0) {
				values.clear();
				values.put("image_type", imageType);
				database.update("files", values, "group_id=?", new String[] {String.valueOf(groupId)});
			}
		}catch(SQLiteException se) {
			se.printStackTrace();
		}
	}
	
	/**
	 * Changes only the in-memory map; the folders table is left as it is.
	 */
	public void replaceFolders(List<FolderItem> folders) {
		folderNames.clear();
		
		if(folders != null) {
			for(FolderItem folder : folders) {
				folderNames.put(folder.folderId, folder.folderName);
			}
		}
	}
	
	/**
	 * Returns the id of the first folder, in key order, whose name ends with devicePath. If none
	 * matches, it inserts a new row and maps it. The result is 0 without a database and -1 if the
	 * insert fails, and either value is then stored in the map.
	 */
	public long getOrCreateFolderId(String devicePath) {
		long folderId = -1;
		int folderSize = folderNames.size();
		for(int i=0; i<folderSize; i++) {
			String name = folderNames.valueAt(i);
			if(name.endsWith(devicePath)) {
				folderId = folderNames.keyAt(i);
				break;
			}
		}
		
		if(folderId <= 0) {
			//create new folder
			folderId = insertFolder(devicePath);
			folderNames.put(folderId, devicePath);
		}
		return folderId;
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Returns null when there is no row or no stored thumbnail; otherwise decodes the stored
	 * bytes.
	 */
	public Bitmap getThumbnail(long itemId) {
		byte[] blob = null;
		if(database != null) {
			Cursor cursor = null;
			try {
				String sql = "select thumbnails from files where _id="+itemId;
				cursor = database.rawQuery(sql, null);
				if(cursor != null && cursor.moveToFirst()) {
					blob = cursor.getBlob(0);
				}
			}finally {
				if(cursor !=null) {
					cursor.close();
				}
			}
		}
		if(blob != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}else {
			return null;
		}
	}
	
	/**
	 * Returns null at once when the item already has a stored thumbnail. On success the thumbnail
	 * and metadata are persisted and thumbnailLoaded is set, so the work is not repeated.
	 */
	public byte[] loadThumbnailBytes(FileItem item, boolean isHD) {
		byte[] data = null;
		Util.VideoInfo info = null;
		if(item == null || item.thumbnailLoaded) {
			return data;
		}
		Logger.debug(logTag, "download = " + item.fileName);
		// For videos, metadata always comes from the remote full video. The thumbnail comes from
		// the camera's .THM image when the item has one, and is otherwise rendered from a decoded
		// frame.
		if(item.type == 1) {
			String videoUrl = getRemoteMediaUrl(item.folderId, item.fileName, item.type);
			info = com.oblatix.sports.common.Util.getVideoInfo(videoUrl);
			
			if(item.hasThmImage) {
				String remoteUrl = getThumbnailPath(item.folderId, item.fileName);
				data = com.oblatix.sports.common.Util.downloadBytes(remoteUrl);
				if(item.hasThmVideo) {
					getRemoteFileUrl(item.folderId, item.fileName, item.type);
				}else {
					getRemoteMediaUrl(item.folderId, item.fileName, item.type);
				}
			}else {
				int openId = LibVideoEditor.openInputFile(videoUrl, 0);
				// An id of 0 means the remote video could not be opened, so nothing is stored and
				// null is returned.
				if(openId == 0) {
					return null;
				}
				
				// Missing dimensions are read from the decoder, because the bitmap below needs
				// non-zero size.
				if(info.width == 0 || info.height == 0) {
					info.width = LibVideoEditor.getVideoWidth(openId);
					info.height = LibVideoEditor.getVideoHeight(openId);
				}
				Bitmap bitmap = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.RGB_565);
				int result = LibVideoEditor.getBitmap(openId, bitmap);
				// A result of 0 means the frame was drawn; it is then compressed to JPEG at
				// quality 75. On any other result data stays null and nothing is persisted.
				if(result == 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream(32*1024);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
					data = bos.toByteArray();
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				LibVideoEditor.closeInputFile(openId);
			}
		}else if(item.type == 2) {
			//读取缩略图数据
			String url = getRemoteFileUrl(item.folderId, item.fileName, item.type);
			// Images are only read while connected to the device's Wi-Fi; otherwise data stays
			// null and the call returns null without persisting anything.
			if(DeviceUtils.isConnectedToDeviceWifi()) {
				Util.CameraMediaInfoData picData = com.oblatix.sports.common.Util.readCameraMediaInfo(url, isHD);
				if(picData != null) {
					data = picData.payload;
					item.orientation = picData.imageType;
				}
			}
		}
		
		// Metadata is persisted only together with a thumbnail, so a failed download leaves the
		// row as it was, and the next call tries again.
		if(data != null) {
			if(info != null) {
				item.durationSeconds = info.durationSeconds;
				item.width = info.width;
				item.height = info.height;
				item.frameRate = info.frameRate;
				item.tagCount = info.tagCount;
				item.tags = info.tags;
			}
			item.thumbnailLoaded = true;
			// item.type is passed as the data type, so only images update thum_size. The
			// orientation is passed as the image type, and with a group id it spreads to the whole
			// group.
			updateFileInfo(item.fileId, item.durationSeconds, item.width, item.height, item.frameRate, item.type, data, item.orientation, item.groupId, item.tags);
		}
		return data;
	}
	
	/**
	 * Splits the camera path into folder and short name, fetches the JPEG over HTTP, stores it as
	 * a new type 2 row and returns a scaled thumbnail. Returns null when the path has fewer than 2
	 * parts, when not on the device's Wi-Fi, or when nothing is downloaded.
	 */
	public Bitmap loadImageThumbnail(String cameraPath) {
		if(cameraPath == null) {
			return null;
		}
		String[] split = cameraPath.split("/");
		if(split == null || split.length < 2) {
			return null;
		}
		// Example: /a/100X/G0123456.JPG gives short name G0123456 and folder 100X; the short name
		// is cut at the first dot.
		String shortName = split[split.length-1].split("\\.")[0];
		String folder = split[split.length-2];
		long folderId = getOrCreateFolderId(folder);
		StringBuilder builder = new StringBuilder(getBaseUrl());
		builder.append(folder).append("/")
		.append(shortName).append(".JPG");
		
		Util.CameraMediaInfoData data = null;
		if(DeviceUtils.isConnectedToDeviceWifi()) {
			data = com.oblatix.sports.common.Util.readCameraMediaInfo(builder.toString(), false);
		}
		
		if(data == null || data.payload == null) {
			return null;
		}
		// The row gets the current time and sizes of 0. insertFile can reject the name, in which
		// case no row is written, but the bitmap is still returned.
		insertFile(shortName, 2, folderId, System.currentTimeMillis(), data.payload, 0, false, 0, false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding at sample size 4 reads a quarter of the width and height, which keeps memory
		// low before the thumbnail is made.
		options.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data.payload, 0, data.payload.length, options);
		if(bitmap != null) {
			bitmap = BitmapCodec.toThumbnail(bitmap, true);
			return bitmap;
		}else {
			return null;
		}
	}
	
	/**
	 * Reads the same columns as queryFileItems for one id and returns null when no row matches.
	 */
	public FileItem getFileItem(long itemId) {
		FileItem item = null;
		if(database != null) {
			Cursor cursor = null;
			try {
				StringBuilder sb = new StringBuilder(
						"select _id,folder_id,file_type, status,duration" +
						",file_time,file_name,thumbnails,file_size,has_thm_video,thum_size,group_id,has_thm_image" +
						",  width,height,rate,tags from files");
				sb.append(" where _id=").append(itemId);
				
				cursor = database.rawQuery(sb.toString(), null);
				
				if(cursor != null && cursor.moveToFirst()) {
					item = new FileItem();
					item.fileId = cursor.getLong(0);
					item.folderId = cursor.getInt(1);
					item.type = cursor.getInt(2);
					item.status = cursor.getInt(3);
					item.durationSeconds = cursor.getInt(4);
					item.dateTaken = cursor.getLong(5);
					item.fileName = cursor.getString(6);
					item.thumbnailLoaded = cursor.getBlob(7) != null;
					item.fileSize = cursor.getLong(8);
					item.hasThmVideo = cursor.getInt(9) != 0;
					item.thumbSize = cursor.getLong(10);
					item.groupId = cursor.getInt(11);
					item.hasThmImage = cursor.getInt(12) != 0;
					item.width = cursor.getInt(13);
					item.height = cursor.getInt(14);
					item.frameRate = cursor.getInt(15);
					byte[] tags = cursor.getBlob(16);
					item.tagCount = tags == null ? 0 : tags.length / 4;
				}
			}finally{
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return item;
	}
	
	/**
	 * Same path parsing as loadImageThumbnail, but downloads the camera's .THM image and stores it
	 * as a type 1 row flagged with a thumbnail image. It has no Wi-Fi check, so off the device
	 * network the URL has an empty host.
	 */
	public Bitmap loadVideoThumbnail(String cameraPath) {
		String[] split = cameraPath.split("/");
		if(split != null && split.length >= 2) {
			String shortName = split[split.length-1].split("\\.")[0];
			String folder = split[split.length-2];
			
			long folderId = getOrCreateFolderId(folder);
			String thumbPath = getThumbnailPath(folderId, shortName);
			
			byte[] data = null;
			data = com.oblatix.sports.common.Util.downloadBytes(thumbPath);
			
			if(data == null) {
				return null;
			}
			
			insertFile(shortName, 1, folderId, System.currentTimeMillis(), data, 0, false, 0, true);
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if(bitmap !=null) {
				bitmap = BitmapCodec.toThumbnail(bitmap, true);
			}
			return bitmap;
			
		}
		return null;
	}
	
	/**
	 * Looks up one entry of the system media store by id, not the local database. Returns null
	 * when no entry matches.
	 */
	public FileItem getMediaStoreItem(long itemId) {
		FileItem item = null;
	    String[] COLUMNS = new String[] {
	    		"_id",
	            "_data",
                "datetaken",
                "media_type",
                "latitude",
                "longitude",
                "_size",
                "datetaken",
                };
	    
	    ContentResolver cr = appContext.getContentResolver();
	    String WHERE_CLAUSE = "_id"
                + " = ?"; 

	    String[] params = {String.valueOf(itemId)};
	    Cursor cursor = cr.query(LocalAlbumSet.filesUri, COLUMNS, WHERE_CLAUSE, params, 
	                "datetaken DESC, _id DESC");
	
	    try {
	        if(cursor != null && cursor.moveToFirst()) {
	        	item = new FileItem();
	        	item.fileId = cursor.getLong(0);
	        	item.path = cursor.getString(1);
	        	item.dateTaken = cursor.getLong(2);
	        	// media_type 3 marks a video
	        	if(cursor.getInt(3) == 3) {
	        		item.type = 1;
	        	}else {
	        		item.type = 2;
	        	}
	        	item.latitude = cursor.getDouble(4);
	        	item.longitude = cursor.getDouble(5);
	        	item.fileSize = cursor.getLong(6);
	        	item.dateTaken = cursor.getLong(7);
	        }
	    } finally {
	        if(cursor != null) {
	            cursor.close();
	        }
	    }
	    
		return item;
	}
	
	/**
	 * Deletes the entry from the system media store only; the local files table is not touched.
	 */
	public synchronized void deleteMediaStoreItem(long itemId) {
		ContentResolver cr = appContext.getContentResolver();
	    String WHERE_CLAUSE = "_id = ?"; 

	    String[] params = {String.valueOf(itemId)};
	    cr.delete(LocalAlbumSet.filesUri, WHERE_CLAUSE, params);
	}
	
	/**
	 * Decodes the thumbnail of the most recently inserted row that has one. A disk read error
	 * gives null instead of an exception.
	 */
	public Bitmap getLatestThumbnail() {
		byte[] blob = null;
		if(database != null) {
			Cursor cursor = null;
			try {
				String sql = "select thumbnails from files where thumbnails is not null order by _id desc limit 0,1";
				cursor = database.rawQuery(sql, null);
				if(cursor != null && cursor.moveToFirst()) {
					blob = cursor.getBlob(0);
				}
			}catch(SQLiteDiskIOException disk) {
				// no thumbnail when the database can't be read
			} finally {
				if(cursor !=null) {
					cursor.close();
				}
			}
		}
		if(blob != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			if(bitmap !=null) {
				bitmap = BitmapCodec.toThumbnail(bitmap, true);
			}
			return bitmap;
		}else {
			return null;
		}
	}
	
	/**
	 * Rows of the folder with status 0 are deleted. Rows with status 1 are kept, set to status 2
	 * and moved to folder 0. Rows with any other status are left in the folder.
	 */
	public synchronized void markFolderDeleted(long folderId) {
		if(database == null) {
			return ;
		}
		ContentValues values = new ContentValues();
		values.put("status", 2);
		values.put("folder_id", 0);
		database.delete("files", "status=? and folder_id=?", new String[] {String.valueOf(0),String.valueOf(folderId)});
		database.update("files", values, "status=? and folder_id=?", new String[] {String.valueOf(1),String.valueOf(folderId)});
	}
	
	/**
	 * Returns every folders row, sorted by name descending. An empty list is returned without a
	 * database.
	 */
	public ArrayList<FolderItem> getFolders() {
		ArrayList<FolderItem> folderList = new ArrayList<FolderItem>();
		if(database == null)
			return folderList;
		
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder("select _id,name from folders");
			sb.append(" order by name desc");
			
			cursor = database.rawQuery(sb.toString(), null);
			
			if(cursor != null && cursor.moveToFirst()) {
				do{
					FolderItem item = new FolderItem();
					item.folderId = cursor.getInt(0);
					item.folderName = cursor.getString(1);
					folderList.add(item);
				}while(cursor.moveToNext());
			}
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return folderList;
	}
	
	/**
	 * Expects an open database, since the field is used without a null check. Each tag is read
	 * from 4 bytes. Example: an 8-byte blob gives 2 tags.
	 */
	public int[] getFileTags(long fileId) {
		String sql = "select tags from files where _id ="+fileId;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if(cursor != null && cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				int length = data != null ? data.length / 4 : 0;
				// Returns null for a missing row, an empty or null blob, or more than 1024 tags,
				// that is a blob over 4096 bytes.
				if(length > 0 && length <= 1024) {
					int[] tags = new int[length];
					for(int i=0; i<tags.length; i++) {
						tags[i] = (int) com.oblatix.sports.common.Util.bytesToLong(data, i*4, 4);
						Logger.debug("haha", "tags = "+tags[i]);
					}
					return tags;
				}
			}
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	
}
