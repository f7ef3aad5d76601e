/*
 * Wraps two platform decoders: decode passes a byte range straight to BitmapFactory, and the
 * region decoder factory turns an IOException into a logged warning and a null result.
 */
package com.oblatix.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import com.oblatix.gallery.util.ThreadPool;
import com.oblatix.sports.common.Logger;

import java.io.IOException;

public class DecodeUtils {
    public static Bitmap decode(ThreadPool.JobContext jc, byte[] data, int offset, int length,
            BitmapFactory.Options options) {
        // BitmapFactory returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    public static BitmapRegionDecoder createImageRegionDecoder(ThreadPool.JobContext jc,
            String path, boolean shareable) {
        try {
            return BitmapRegionDecoder.newInstance(path, shareable);
        } catch (IOException e) {
            Logger.warning("DecodeUtils", "cannot open region decoder for " + path + ": " + e);
            return null;
        }
    }
}
