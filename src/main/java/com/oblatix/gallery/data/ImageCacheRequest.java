/*
 * Base job that returns a thumbnail-sized bitmap. It reads from an image cache first; otherwise it
 * decodes through the subclass's decodeBitmap, scales the result and writes the compressed bytes
 * back. The cache key uses the path, the size type, and a version and date taken at construction
 * from the already loaded media object; if none is loaded, both stay 0. Cloud items use the camera
 * image cache and all others the thumb cache.
 */
package com.oblatix.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oblatix.gallery.app.AppContext;
import com.oblatix.gallery.common.BitmapCodec;
import com.oblatix.gallery.util.ThreadPool;
import com.oblatix.sports.common.Logger;

abstract class ImageCacheRequest implements ThreadPool.Job {
	protected AppContext app;
	private MediaFilter path;
	private int sizeType;
	private int targetSize;
	private long version = 0, dateAdded = 0;
	private boolean cloud = false;

	public ImageCacheRequest(AppContext app, MediaFilter path, int type,
			int targetSize) {
		this.app = app;
		this.path = path;
		this.sizeType = type;
		this.targetSize = targetSize;

		MediaObject2 item = app.getMediaLibrary().peekMediaObject(this.path);
		if (item != null) {
			if (item instanceof ImageItem) {
				version = ((ImageItem) item).dateModified;
				dateAdded = ((ImageItem) item).dateAdded;
			} else if (item instanceof LocalVideo) {
				version = ((LocalVideo) item).dateModified;
				dateAdded = ((LocalVideo) item).dateAdded;
			} else if (item instanceof CloudImageItem) {
				version = ((CloudImageItem) item).dateModified;
				// For cloud items fileSize fills the date slot, so a change in size gives a
				// different cache key.
				dateAdded = ((CloudImageItem) item).fileSize;

				// Cloud items use the camera image cache instead of the thumb cache.
				cloud = true;
			}
		}
	}

	public Bitmap decodeImage(ThreadPool.JobContext jc) {
		String debugTag = path + ","
				+ (sizeType == 1 ? "THUMB"
						: sizeType == 2 ? "MICROTHUMB"
								: "?");
		ImageCacheService cacheService = cloud ? app.getCameraImageCache() : app
				.getThumbCache();
		ImageCacheService.CachedImage cacheObj = cacheService.getCachedImage(
				this.path, this.sizeType, version, dateAdded);

		// Cancellation is checked after each costly step, so a cancelled job returns null and
		// writes nothing to the cache.
		if (jc.isCancelled())
			return null;

		if (cacheObj != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap result = DecodeUtils.decode(jc, cacheObj.data, cacheObj.offset,
					cacheObj.data.length - cacheObj.offset, options);

			if (result == null && !jc.isCancelled())
				Logger.warning("ImageCacheRequest", "decode cached failed "
						+ debugTag);
			// A hit is returned as decoded, even when decoding fails; there is no fallback to
			// decodeBitmap.
			return result;
		}

		Bitmap originalBitmap = decodeBitmap(jc, this.sizeType);

		if (jc.isCancelled()) {
			return null;
		}

		if (originalBitmap == null) {
			Logger.warning("ImageCacheRequest", "decode orig failed "
					+ debugTag);
			return null;
		}

		int originalWidth = originalBitmap.getWidth();
		Bitmap scaledBitmap = null;
		if (this.sizeType == 2) {
			scaledBitmap = BitmapCodec.resizeAndCropCenter(originalBitmap, this.targetSize,
					true);
		} else {
			scaledBitmap = BitmapCodec.resizeDownBySideLength(originalBitmap, this.targetSize,
					true);
		}

		if (jc.isCancelled()) {
			return null;
		}

		byte[] array = BitmapCodec.compressToBytes(scaledBitmap);
		if (jc.isCancelled()) {
			return null;
		}
		// only cache when the source was larger than the target size
		if (originalWidth > this.targetSize)
			cacheService.putImage(this.path, sizeType, array, version,
					dateAdded);
		return scaledBitmap;
	}

	@Override
	public Object run(ThreadPool.JobContext jc) {
		return decodeImage(jc);
	}

	public abstract Bitmap decodeBitmap(ThreadPool.JobContext jc, int type);
}
