/*
 * Represents one media item described by the media database, holding its key, type, dimensions,
 * folder and download status, and producing bitmaps, region decoders and URIs for it. Thumbnails
 * come from ThumbDecodeRequest, which runs through ImageCacheRequest and, on a cache miss, scales
 * the database thumbnail stored for the item id. Full-size access uses a cache path computed from
 * itemId, itemKey, mediaType and folderId, so update changes where getFilePath, getFileUri and the
 * region decoder look. getUri serves only media type 1.
 */
package com.oblatix.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.util.ThreadPool;
import com.oblatix.sports.common.DeviceConnection;
import com.oblatix.sports.data.MediaDatabase;

import java.io.File;

public class CloudImageItem extends MediaObject {
	public static final MediaFilter itemPath = MediaFilter.fromString("/decathlon/item");

	private final AppContext app;

	private long itemId;
	private String itemKey = null;
	private int mediaType;
	private int width, height, duration, folderId;
	/**
	 * Marked volatile so values written by update on one thread are seen by readers on another,
	 * such as getUri reading status.
	 */
	private volatile boolean hasThumbVideo = false;
	private volatile int status = 0;
	public long fileSize, dateModified;
	private long thumbSize;

	private MediaDatabase mediaDatabase = null;

	private DeviceConnection deviceConnection = null;

	public CloudImageItem(MediaFilter path, AppContext app, long itemId,
			String key, int mediaType, int width, int height, int duration,
			int status, int folderId, long fileSize, boolean hasThumbVideo,
			long thumbSize, long dateModified) {
		// Each new item takes a fresh version number here; update leaves it unchanged.
		super(path, nextVersionNumber());

		this.app = app;

		this.itemId = itemId;
		this.itemKey = key;
		this.mediaType = mediaType;
		this.width = width;
		this.height = height;
		this.duration = duration;
		this.status = status;
		this.folderId = folderId;

		this.mediaDatabase = MediaDatabase.getInstance();
		this.deviceConnection = app.getDeviceConnection();
		this.fileSize = fileSize;

		this.hasThumbVideo = hasThumbVideo;
		this.thumbSize = thumbSize;

		this.dateModified = dateModified;
	}

	/**
	 * Maps a size type to a target side length: 1 gives 640, 2 gives 200, and anything else
	 * throws.
	 */
	static int thumbSizeFor(int type) {
		switch (type) {
		case 1:
			return 640;
		case 2:
			return 200;
		default:
			throw new RuntimeException(
					"should only request thumb/microthumb from cache");
		}
	}

	// supported operation flags per media type
	@Override
	public int getSupportedOperations() {
		if (mediaType == 1)
			return 1157;
		else if (mediaType == 2)
			return 64;
		else
			return 0;
	}

	public void update(String key, int mediaType, int width, int height,
			int duration, int status, int folderId, long fileSize,
			boolean hasThumbVideo, long thumbSize, long dateModified) {
		this.itemKey = key;
		this.mediaType = mediaType;
		this.width = width;
		this.height = height;
		this.duration = duration;
		this.status = status;
		this.folderId = folderId;
		this.fileSize = fileSize;

		this.hasThumbVideo = hasThumbVideo;
		this.thumbSize = thumbSize;

		this.dateModified = dateModified;
	}

	@Override
	public long getItemId() {
		return itemId;
	}

	@Override
	public ThreadPool.Job<Bitmap> requestImage(int type) {
		return new ThumbDecodeRequest(app, path, type);
	}

	@Override
	public long getDateModified() {
		return dateModified;
	}

	public class ThumbDecodeRequest extends ImageCacheRequest {
		ThumbDecodeRequest(AppContext app, MediaFilter path, int type) {
			// thumbSizeFor runs in this constructor, so an unsupported type throws before any
			// decoding starts.
			super(app, path, type, thumbSizeFor(type));
		}

		@Override
		public Bitmap decodeBitmap(ThreadPool.JobContext jc, int type) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			int targetSize = thumbSizeFor(type);
			// Scales the thumbnail stored for itemId to the type's side length; ImageCacheRequest
			// then resizes it again and may cache the result.
			return BitmapCodec.scaleThumbnail(
					mediaDatabase.getThumbnail(itemId), targetSize,
					true);
		}
	}

	/**
	 * The cache location depends on the key, media type and folderId, so an update that changes any
	 * of them points to a different file.
	 */
	public String getFilePath() {
		return MediaDatabase.getCachePath(itemId, itemKey, mediaType,
				folderId);
	}

	public class RegionDecodeRequest implements ThreadPool.Job {
		@Override
		public Object run(ThreadPool.JobContext jc) {
			return decodeRegion(jc);
		}

		public BitmapRegionDecoder decodeRegion(ThreadPool.JobContext jc) {
			// The path is computed on each run, so it reflects any update made after the job was
			// created.
			return DecodeUtils.createImageRegionDecoder(jc, getFilePath(), false);
		}
	}

	@Override
	public ThreadPool.Job<BitmapRegionDecoder> requestRegionDecoder() {
		return new RegionDecodeRequest();
	}
	
	@Override
	public int getCacheType() {
		// Types other than 1 and 2 fall back to 4, the same value as type 1.
		if (mediaType == 1) {
			return 4;
		} else if (mediaType == 2) {
			return 2;
		} else {
			return 4;
		}
	}

	@Override
	public Uri getUri() {
		if (mediaType == 1) {
			String url = MediaDatabase.getRemoteFileUrl(folderId, itemKey,
					mediaType);
			File localFile = new File(getFilePath());
			// prefer the downloaded local copy when it exists
			if (status > 0
					&& localFile.isFile()) {
				url = Uri.fromFile(localFile).toString();
				return Uri.parse(url);
			}
			return Uri.parse(url);
		} else {
			// Only type 1 has a URI here, so callers must not ask for other types.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Uri getFileUri() {
		return Uri.fromFile(new File(getFilePath()));
	}
}
