/*
 * Stores and fetches encoded image bytes in a BlobCache, keyed by a CRC64 of a key built from an
 * item path or string key, a size type, a version and a date. Each put writes the key bytes
 * followed by the image bytes. Each get checks that stored prefix before returning a CachedImage
 * that starts after it. Every lookup and insert locks on the one shared BlobCache.
 */
package com.oblatix.gallery.data;

import android.content.Context;

import com.oblatix.gallery.common.BlobCache;
import com.oblatix.gallery.common.Utils;
import com.oblatix.gallery.util.CacheManager;
import com.oblatix.sports.common.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BlobImageCacheService extends ImageCacheService {
	private BlobCache cache;

	public BlobImageCacheService(Context context, String subDir) {
		// The cache is obtained once here and shared by all four methods; its limits are passed
		// unchanged to CacheManager.
		this.cache = CacheManager.getCache(context, subDir, 5000, 200 * 1024 * 1024, 4);
	}

	@Override
	public CachedImage getCachedImage(MediaFilter path, int type, long version,
			long dateAdded) {
		CachedImage imageResult = null;

		byte[] key = makeKey(path, type, version, dateAdded);
		// The 64-bit CRC is only the lookup index, and different keys can share it, so the full
		// key stored with the entry is compared below.
		long longkey = Utils.crc64Long(key);

		try {
			byte[] value;
			synchronized (cache) {
				value = cache.lookup(longkey);
			}
			if (value == null) {
				Logger.debug("ImageCacheService", "value == null");
			} else if (isSameKey(key, value)) {
				// The entry begins with the whole key, so image bytes start at key.length; e.g. a
				// 40-byte key puts the data at offset 40. A failed read is printed and the method
				// returns null, as on a miss.
				int offset = key.length;
				imageResult = new CachedImage(value, offset);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imageResult;
	}
	
	@Override
	public CachedImage getCachedImage(String itemKey, int type, long version,
			long dateAdded) {
		CachedImage imageResult = null;

		byte[] key = makeKey(itemKey, type, version, dateAdded);
		long longkey = Utils.crc64Long(key);

		try {
			byte[] value;
			synchronized (cache) {
				value = cache.lookup(longkey);
			}
			if (value == null) {
				Logger.debug("ImageCacheService", "value == null");
			} else if (isSameKey(key, value)) {
				int offset = key.length;
				imageResult = new CachedImage(value, offset);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imageResult;
	}

	@Override
	public void putImage(MediaFilter path, int type, byte[] value, long version,
			long dateAdded) {
		byte[] key = makeKey(path, type, version, dateAdded);
		long longkey = Utils.crc64Long(key);
		// The layout here must match what getCachedImage expects: key first, then image bytes.
		ByteBuffer buf = ByteBuffer.allocate(key.length + value.length);
		buf.put(key);
		buf.put(value);
		synchronized (cache) {
			try {
				cache.insert(longkey, buf.array());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void putImage(String itemKey, int type, byte[] value, long version,
			long dateAdded) {
		byte[] key = makeKey(itemKey, type, version, dateAdded);
		long longkey = Utils.crc64Long(key);
		ByteBuffer buf = ByteBuffer.allocate(key.length + value.length);
		buf.put(key);
		buf.put(value);
		synchronized (cache) {
			try {
				cache.insert(longkey, buf.array());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
