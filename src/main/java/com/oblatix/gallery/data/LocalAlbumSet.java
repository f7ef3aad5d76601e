/*
 * Lists local albums from the media store for at most two buckets: the downloaded bucket as a
 * merged image and video album, and the edited bucket as a video album. Two change trackers watch
 * the image and video content URIs. getDataVersion rebuilds the album list under a new version
 * when either tracker reports a change. Until the first rebuild the list is empty, so
 * getAlbumCount returns 0. Albums already loaded in DataManager at their path are reused.
 */
package com.oblatix.gallery.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.sports.data.MediaDatabase;
import com.geonaute.geyeconnect.R;

import java.util.ArrayList;

public class LocalAlbumSet extends MediaSet {
	public static final int downloadedBucketId = GalleryUtils.getBucketId(MediaDatabase.downloadedDir);
	public static final int editedBucketId = GalleryUtils.getBucketId(MediaDatabase.editedDir);

	public static final MediaFilter allPath = MediaFilter.fromString("/local/all");
	public static final MediaFilter imagePath = MediaFilter.fromString("/local/image");
	public static final MediaFilter videoPath = MediaFilter.fromString("/local/video");

	public static final Uri filesUri = MediaStore.Files.getContentUri("external");
	private static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	private static final String[] bucketProjection = new String[] {
			"bucket_id",
			"bucket_display_name" };

	private final MediaChangeTracker imagesTracker;
	private final MediaChangeTracker videosTracker;

	private final String name;
	private final AppContext app;
	private ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
	private volatile boolean dirty = true;

	public LocalAlbumSet(MediaFilter path, AppContext app) {
		super(path, nextVersionNumber());
		this.app = app;
		this.name = "";
		this.imagesTracker = new MediaChangeTracker(this, imagesUri, app);
		this.videosTracker = new MediaChangeTracker(this, videosUri, app);
	}

	// kind: 2 = images, 4 = videos, 6 = images and videos merged
	public static MediaSet createAlbum(AppContext app, DataManager dm, int kind, MediaFilter parentPath, int bucket,
			String name) {
		// The child path is parentPath plus the bucket id, and any object already loaded there is
		// returned as is, whatever kind is asked for.
		MediaFilter childPath = parentPath.getChild(bucket);
		MediaObject2 pathObj = dm.peekMediaObject(childPath);
		if (pathObj != null) {
			return (MediaSet) pathObj;
		}

		// Fixed resource strings override the given name for the downloaded and edited buckets.
		if (bucket == downloadedBucketId)
			name = app.getContext().getString(R.string.downloaded);
		else if (bucket == editedBucketId)
			name = app.getContext().getString(R.string.edited);

		switch (kind) {
		case 2:
			return new LocalAlbum(childPath, app, bucket, true, name);
		case 4:
			return new LocalAlbum(childPath, app, bucket, false, name);
		case 6:
			// Kind 6 recurses twice to get or make the image and video albums for the same bucket,
			// which the merged album orders with itemComparator.
			return new MergedAlbum(childPath, DataManager.itemComparator, new MediaSet[] {
					createAlbum(app, dm, 2, imagePath, bucket, name),
					createAlbum(app, dm, 4, videoPath, bucket, name), });
		}
		throw new IllegalArgumentException(String.valueOf(kind));
	}

	@Override
	public MediaSet getAlbum(int index) {
		return albums.get(index);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getDataVersion() {
		// The single | calls isDirty on both trackers every time, instead of stopping after the
		// first true.
		if (imagesTracker.isDirty() | videosTracker.isDirty()) {
			dataVersion = nextVersionNumber();
			albums = loadAlbums();
		}
		return dataVersion;
	}

	@Override
	public int getAlbumCount() {
		return albums.size();
	}

	protected ArrayList<MediaSet> loadAlbums() {
		DataManager dm = app.getMediaLibrary();
		ArrayList<MediaSet> albums = new ArrayList<MediaSet>();

		// The content resolver query must stay off the render thread.
		GalleryUtils.assertNotInRenderThread();
		Cursor cursor = app.getContentResolver().query(filesUri, bucketProjection,
				"bucket_id=?", new String[]{String.valueOf(downloadedBucketId)}, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int bucketId = cursor.getInt(0);
				String name = cursor.getString(1);

				MediaSet album = createAlbum(app, dm, 6, path,
						bucketId, name);
				albums.add(album);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		Cursor editedCursor = app.getContentResolver().query(filesUri, bucketProjection,
				"bucket_id=?", new String[]{String.valueOf(editedBucketId)}, null);
		try {
			if (editedCursor != null && editedCursor.moveToFirst()) {
				int bucketId = editedCursor.getInt(0);
				String name = editedCursor.getString(1);

				MediaSet album = createAlbum(app, dm, 4, path, bucketId, name);
				albums.add(album);
			}
		} finally {
			if (editedCursor != null)
				editedCursor.close();
		}

		int n = albums.size();
		for (int i = 0; i < n; i++) {
			// Each album is asked for its version so that it loads its own contents before the
			// list is handed back.
			albums.get(i).getDataVersion();
		}

		return albums;
	}
}
