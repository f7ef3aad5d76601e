/*
 * Keeps its own zoom factor and pan offset and turns them into one image matrix in updateMatrix.
 * The photo is first fitted centered in the view, then scaled about the view center, then shifted
 * by a pan clamped to the overflow. Pinch, double tap and drag feed the two detectors, which
 * change scale or pan and rebuild the matrix. Drawable and size changes also rebuild the matrix,
 * so the fit always matches the current image and view size.
 */
package com.oblatix.sports.gallery.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its photo to the view and lets the user zoom (pinch or double tap, 1x to
 * 4x) and pan the zoomed photo. Single taps go to the tap listener.
 */
public class PhotoView extends ImageView {
    private PhotoViewController.OnPhotoTapListener tapListener;
    /**
     * The gestures keep scale within 1 to 4; setScale stores whatever it is given.
     */
    private float scale = 1.0f;
    /**
     * Pan in view pixels from the centered position, clamped by updateMatrix to how far the zoomed
     * photo overflows the view.
     */
    private float panX, panY;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    // The drawable's bounds are mapped through the current matrix to view
                    // coordinates. With no drawable the rectangle is empty, so every tap reports
                    // false.
                    RectF shown = new RectF(0, 0, getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth(),
                            getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight());
                    getImageMatrix().mapRect(shown);
                    tapListener.onPhotoTap(PhotoView.this, shown.contains(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between 1x and 2x. Any zoom above 1 (say 3.2 after a pinch) returns to
                // 1x, and 1x goes to 2x.
                setScale(scale > 1.0f ? 1.0f : 2.0f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The scroll distances are the old position minus the new one, so subtracting them
                // makes the photo follow the finger.
                panX -= dx;
                panY -= dy;
                updateMatrix();
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor multiplies the current scale, then the result is clamped. For
                // example, 3.5 times 1.5 is 5.25, which is capped at 4.
                scale = Math.max(1.0f, Math.min(4.0f, scale * detector.getScaleFactor()));
                updateMatrix();
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewController.OnPhotoTapListener listener) {
        tapListener = listener;
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Pan is cleared so the new zoom starts centered.
        panX = panY = 0;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The fit depends on the drawable's intrinsic size, so a new image needs a new matrix.
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag can progress in the same gesture.
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // A zoomed photo keeps the drag, so an enclosing pager does not turn the page.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1.0f);
        }
        // Always returns true so the view keeps receiving the rest of a gesture after ACTION_DOWN.
        return true;
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        // Before the first layout the width is 0, and there is nothing to fit to yet;
        // onSizeChanged calls this again once a size is known.
        if (d == null || getWidth() == 0) {
            return;
        }
        RectF shown = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix m = new Matrix();
        // Fits the whole photo inside the view, centered and keeping its aspect ratio.
        m.setRectToRect(new RectF(shown), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        m.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        m.mapRect(shown);
        // Half the overflow is the pan limit. For example, a photo shown 2000 px wide in a 1000 px
        // view may pan ±500; a photo narrower than the view gets 0, so it stays centered.
        float maxX = Math.max(0, (shown.width() - getWidth()) / 2);
        float maxY = Math.max(0, (shown.height() - getHeight()) / 2);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
        m.postTranslate(panX, panY);
        setImageMatrix(m);
    }
}
