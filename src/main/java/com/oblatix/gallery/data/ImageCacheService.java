/*
 * Subclasses look up and store images under a byte key that makeKey builds by joining the path or
 * key string, type, version and date added with "+". isSameKey checks a stored value against that
 * key before the value is used.
 */
package com.oblatix.gallery.data;

import java.nio.charset.Charset;

/**
 * Image cache keyed by a path or key string, the image type, a version and the date added.
 * Stored values start with their key bytes.
 */
public abstract class ImageCacheService {
    public static class CachedImage {
        public byte[] data;
        public int offset;

        public CachedImage(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    public abstract CachedImage getCachedImage(MediaFilter path, int type, long version, long dateAdded);

    public abstract CachedImage getCachedImage(String key, int type, long version, long dateAdded);

    public abstract void putImage(MediaFilter path, int type, byte[] value, long version, long dateAdded);

    public abstract void putImage(String key, int type, byte[] value, long version, long dateAdded);

    protected static byte[] makeKey(MediaFilter path, int type, long version, long dateAdded) {
        return makeKey(path.toString(), type, version, dateAdded);
    }

    protected static byte[] makeKey(String key, int type, long version, long dateAdded) {
        // For key "a", type 1, version 3 and dateAdded 0 the bytes spell "a+1+3+0", so a change in
        // any field gives a different key.
        return (key + "+" + type + "+" + version + "+" + dateAdded).getBytes(Charset.forName("UTF-8"));
    }

    protected static boolean isSameKey(byte[] key, byte[] value) {
        // A value shorter than the key cannot start with it; otherwise every key byte must match
        // the value's leading bytes.
        if (value.length < key.length) {
            return false;
        }
        for (int i = 0; i < key.length; i++) {
            if (key[i] != value[i]) return false;
        }
        return true;
    }
}
