/*
 * Makes smaller or cropped copies of bitmaps, encodes them as JPEG and reads video frames through
 * the native editor. When no size change is needed, the resizing methods return the input itself
 * and leave it unrecycled, so callers should compare the result with the argument.
 */
package com.oblatix.gallery.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.oblatix.sports.common.LibVideoEditor;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap scaling and encoding. The boolean argument of each method says whether the source bitmap
 * is recycled once a new one has been made from it.
 */
public class BitmapCodec {
    private static final int THUMBNAIL_SIZE = 320;

    public static Bitmap scaleThumbnail(Bitmap bitmap, int size, boolean recycle) {
        return bitmap == null ? null : resizeDownBySideLength(bitmap, size, recycle);
    }

    // the longer side becomes at most maxLength
    public static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength, boolean recycle) {
        // The smaller ratio fits both sides: 4000x3000 with maxLength 1000 gives 0.25 and a
        // 1000x750 result.
        float scale = Math.min((float) maxLength / bitmap.getWidth(),
                (float) maxLength / bitmap.getHeight());
        if (scale >= 1.0f) {
            return bitmap;
        }
        return scale(bitmap, scale, recycle);
    }

    // the shorter side becomes size
    public static Bitmap resize(Bitmap bitmap, int size, boolean recycle) {
        // This can also enlarge: 100x200 with size 300 gives scale 3 and a 300x600 bitmap.
        return scale(bitmap, (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight()), recycle);
    }

    // a size x size square from the middle of the scaled bitmap
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == size && h == size) {
            return bitmap;
        }
        float scale = (float) size / Math.min(w, h);
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // For 400x300 and size 100 the scale is 1/3 and the scaled width is about 133, so a shift
        // of about -16.7 pixels trims equal strips from the left and right.
        canvas.translate((size - w * scale) / 2f, (size - h * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    public static Bitmap createThumbnail(Bitmap bitmap, boolean recycle) {
        // The side used is the shorter one, so the scale is 1 and only the longer dimension is
        // cropped: 400x300 becomes its centre 300x300.
        return resizeAndCropCenter(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()), recycle);
    }

    public static Bitmap toThumbnail(Bitmap bitmap, boolean recycle) {
        return resizeAndCropCenter(bitmap, THUMBNAIL_SIZE, recycle);
    }

    public static byte[] compressToBytes(Bitmap bitmap) {
        // 64 KiB is only the starting capacity, and the stream grows for larger images.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * First frame of the video, read through the native video editor; null when the file cannot
     * be opened or decoded.
     */
    public static Bitmap createVideoThumbnail(String path) {
        int id = LibVideoEditor.openInputFile(path, 0);
        if (id == 0) {
            return null;
        }
        Bitmap bitmap = null;
        int w = LibVideoEditor.getVideoWidth(id);
        int h = LibVideoEditor.getVideoHeight(id);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // A non-zero status from getBitmap means no frame was read, so the blank bitmap is
            // freed.
            if (LibVideoEditor.getBitmap(id, bitmap) != 0) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        // Reached on every path after a successful open, so the native handle is always closed.
        LibVideoEditor.closeInputFile(id);
        return bitmap;
    }

    private static Bitmap scale(Bitmap bitmap, float scale, boolean recycle) {
        // Rounding can reach zero on a thin bitmap; the floor of 1 turns 1000x10 at scale 0.01
        // into 10x1.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap target = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // createScaledBitmap may return its input, which must then stay unrecycled.
        if (recycle && target != bitmap) {
            bitmap.recycle();
        }
        return target;
    }
}
