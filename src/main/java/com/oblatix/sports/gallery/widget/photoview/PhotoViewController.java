package com.oblatix.sports.gallery.widget.photoview;

import android.view.View;

/**
 * Holds only the listener type through which PhotoView reports single taps and whether they landed
 * on the photo.
 */
public interface PhotoViewController {
    interface OnPhotoTapListener {
        /**
         * onPhoto is true when the tap fell on the photo, false when it fell beside it.
         */
        void onPhotoTap(View view, boolean onPhoto);
    }
}
