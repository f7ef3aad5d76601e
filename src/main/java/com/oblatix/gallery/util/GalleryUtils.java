/*
 * Holds screen-wide helpers for the gallery viewer. initialize reads the display density and the
 * default background color from resources, and dpToPixel scales by that stored density. Until
 * initialize runs, density stays 1.0 and defaultBackgroundColor stays 0.
 */
package com.oblatix.gallery.util;

import android.app.Activity;
import android.content.Context;

import com.geonaute.geyeconnect.R;

public class GalleryUtils {
    /**
     * Background of the full-screen viewer; pages switch it between the default and black.
     */
    public static int backgroundColor;
    public static int defaultBackgroundColor;
    private static float density = 1.0f;

    /**
     * Call this once with any Context before dpToPixel, because the density read here is what
     * every later conversion multiplies by.
     */
    public static void initialize(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        defaultBackgroundColor = context.getResources().getColor(R.color.light_backgroud);
    }

    public static int dpToPixel(int dp) {
        // Rounds rather than truncates. For example, 10 dp at density 2.75 gives 27.5, which
        // becomes 28 px.
        return Math.round(density * dp);
    }

    public static void setLoadingVisible(Activity activity, boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    /**
     * Same value as the MediaStore bucket_id of the folder.
     */
    public static int getBucketId(String path) {
        // Case is folded first, so two paths that differ only in letter case get the same id.
        return path.toLowerCase().hashCode();
    }

    /**
     * The viewer draws with plain views, so there is no render thread to keep work off.
     */
    public static void assertNotInRenderThread() {
    }
}
