/*
 * Provides the media store the gallery tests use. install points external storage at a fixed
 * folder, initialises the media database, and registers this provider under the MediaStore
 * authority. add copies a sample file into a folder and inserts its row through the content
 * resolver. Every images, video or files URI maps onto one in-memory table, with media_type
 * telling images from videos. Each insert or delete notifies observers of all three collection
 * URIs.
 */
package com.oblatix.sports.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.data.MediaDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test support: the phone's MediaStore (files, images, videos) as one SQLite table, and sample files in the app's folders. */
public class TestMediaStore extends ContentProvider {
	/**
	 * The database is created in memory by onCreate and lives only as long as this provider
	 * instance.
	 */
	private SQLiteDatabase db;

	/** Fixed storage root with free space, so the album's bucket ids (computed once per JVM) match every test's folders. */
	public static void install() {
		File ext = new File("target/p10-storage").getAbsoluteFile();
		ext.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(ext.getPath()));
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Registers 1 << 20 blocks as total, free and available for the root.
		org.robolectric.shadows.ShadowStatFs.registerStats(ext, 1 << 20, 1 << 20, 1 << 20); // free space
		MediaDatabase.init(RuntimeEnvironment.getApplication());
		// Each call registers a fresh provider, so its onCreate builds a fresh, empty table.
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Copies a sample card file into dir and inserts its row; returns the row id. */
	public static long add(String dir, String sample, String name, long dateTaken) throws Exception {
		File f = new File(dir, name);
		// The sample is read relative to the working directory, and a file of the same name in dir
		// is overwritten.
		Files.copy(Paths.get("stubs/camera/DCIM/100GEYES", sample), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Only an upper-case .MP4 suffix makes a video; any other name is inserted as an image.
		boolean video = name.endsWith(".MP4");
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("datetaken", dateTaken);
		v.put("_size", f.length());
		v.put("latitude", 50.6);
		v.put("longitude", 3.1);
		if (video) v.put("duration", 5000);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(video
				? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return ContentUris.parseId(uri);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table files (_id integer primary key, _data text, media_type int, bucket_id int,"
				+ " bucket_display_name text, _display_name text, datetaken int, date_added int, date_modified int,"
				+ " _size int, latitude double, longitude double, width int, height int, duration int, mime_type text)");
		return true;
	}

	/**
	 * Types a URI by its path: a path containing /images/ gives 1, one containing /video/ gives 3,
	 * and any other, such as the files URI, gives 0.
	 */
	private static int type(Uri uri) {
		String p = uri.getPath();
		return p.contains("/images/") ? 1 : p.contains("/video/") ? 3 : 0;
	}

	/**
	 * A null selection becomes 1 so it matches every row. A typed URI adds a media_type filter,
	 * and a URI ending in digits adds an _id filter. For example, the video URI with selection
	 * _id=7 gives (_id=7) and media_type=3.
	 */
	private static String where(Uri uri, String sel) {
		String w = sel == null ? "1" : "(" + sel + ")";
		if (type(uri) != 0) w += " and media_type=" + type(uri);
		if (uri.getLastPathSegment().matches("\\d+")) w += " and _id=" + uri.getLastPathSegment();
		return w;
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
		return db.query("files", proj, where(uri, sel), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		File f = new File(v.getAsString("_data"));
		// The type comes from the URI, so add's choice of images or video URI decides how the row
		// is typed.
		v.put("media_type", type(uri));
		// Because the bucket id is derived from the parent path, rows fall into the album's
		// buckets only when the folder paths match.
		v.put("bucket_id", GalleryUtils.getBucketId(f.getParent()));
		v.put("bucket_display_name", f.getParentFile().getName());
		v.put("_display_name", f.getName());
		long id = db.insert("files", null, v);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String sel, String[] args) {
		int n = db.delete("files", where(uri, sel), args);
		changed();
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) {
		// Updates change nothing and report 0 rows.
		return 0;
	}

	private void changed() {
		// One table backs all three collections, so every change notifies each of them.
		for (Uri u : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Files.getContentUri("external")})
			getContext().getContentResolver().notifyChange(u, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
