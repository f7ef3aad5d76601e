/*
 * Shows the items of an AlbumViewCallbacks model in a ViewPager inside a frame, which becomes this
 * component's Android view, with a centred play icon on top. The model supplies the count, the
 * items and the current index. The view tells the model when the user swipes, and the model calls
 * notifyDataChanged when its data or index moves. Each page is an ImageView whose bitmap is
 * decoded on the app thread pool. The pending Future is kept in the page's tag, so pause and page
 * removal can cancel it. Single taps are observed from the pager's touch stream without taking
 * that stream over.
 */
package com.oblatix.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblatix.gallery.app.PageHost;
import com.oblatix.gallery.data.MediaFilter;
import com.oblatix.gallery.data.MediaObject;
import com.oblatix.gallery.util.GalleryUtils;
import com.oblatix.gallery.util.ThreadPool;

import java.util.concurrent.Future;

/**
 * Full-screen pager over the items of its model, one image per page, with a play mark while the
 * current item is a video. Taps are reported in view pixels.
 */
public class AlbumView extends GLView {
    public interface AlbumTapListener {
        void onSingleTapUp(int x, int y);
    }

    /**
     * The items shown. setCurrentIndex is called when the user moves to another page.
     */
    public interface AlbumViewCallbacks {
        int getCount();

        MediaObject getItem(int index);

        int getCurrentIndex();

        void setCurrentIndex(int index);
    }

    private final PageHost host;
    private final FrameLayout frame;
    private final ViewPager pager;
    private final ImageView playMark;
    private AlbumViewCallbacks model;
    private AlbumTapListener tapListener;
    /**
     * True while notifyDataChanged moves the pager, so the page selection that results is not
     * echoed back to the model.
     */
    private boolean updating = false;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // Zero pages until a model is set.
            return model == null ? 0 : model.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView, as returned from instantiateItem.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so each
            // page shows the model's current item at its index.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image);
            // The model must be set by now; a null item leaves the page empty.
            load(image, model.getItem(position));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancelled before removal, so a decode that finishes later does not set a bitmap on a
            // discarded page.
            cancel((View) object);
            container.removeView((View) object);
        }
    };

    public AlbumView(PageHost host) {
        this.host = host;
        Context context = host.getAndroidContext();
        // view is the field GLView adds to the root; frame holds the pager and the play icon.
        view = frame = new FrameLayout(context);
        pager = new ViewPager(context);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only user swipes reach the model; moves made by notifyDataChanged are filtered
                // out by updating.
                if (!updating) model.setCurrentIndex(position);
            }
        });
        final GestureDetector detector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (tapListener != null) {
                            tapListener.onSingleTapUp((int) e.getX(), (int) e.getY());
                        }
                        return true;
                    }
                });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector only watches the events; returning false lets the pager still
                // handle scrolling.
                detector.onTouchEvent(event);
                return false;
            }
        });
        playMark = new ImageView(context);
        playMark.setImageResource(android.R.drawable.ic_media_play);
        playMark.setVisibility(View.GONE);
        frame.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the pager, so it draws above it, centred.
        frame.addView(playMark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updateBackgroundColor();
    }

    public void setTapListener(AlbumTapListener listener) {
        tapListener = listener;
    }

    public void setModel(AlbumViewCallbacks model) {
        this.model = model;
        notifyDataChanged();
    }

    /**
     * The model places its start item itself, so the path needs no handling here.
     */
    public void setStartPath(MediaFilter path) {
    }

    /**
     * Called by the model when its items or its current index changed.
     */
    public void notifyDataChanged() {
        // The flag must be set before the adapter and setCurrentItem can fire onPageSelected, and
        // cleared after. The model must be non-null here. Passing false to setCurrentItem jumps
        // straight to the page without scrolling.
        updating = true;
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(model.getCurrentIndex(), false);
        updating = false;
    }

    public void setVideoMode(boolean videoMode, long startPosition) {
        playMark.setVisibility(videoMode ? View.VISIBLE : View.GONE);
    }

    public void updateBackgroundColor() {
        frame.setBackgroundColor(GalleryUtils.backgroundColor);
    }

    public void pause() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager's children are the page views, each carrying its load Future in its tag.
            cancel(pager.getChildAt(i));
        }
    }

    public void resume() {
        notifyDataChanged();
    }

    private void load(final ImageView image, MediaObject item) {
        if (item == null) {
            return;
        }
        // The job is only created here; it runs on the pool below.
        final ThreadPool.Job<Bitmap> job = item.requestImage(1);
        image.setTag(host.getAppContext().getThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(final ThreadPool.JobContext jc) {
                final Bitmap bitmap = job.run(jc);
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the UI thread, so a load cancelled before this
                        // runnable runs does not set its bitmap, even though the bitmap was still
                        // decoded.
                        if (!jc.isCancelled()) image.setImageBitmap(bitmap);
                    }
                });
                return null;
            }
        }));
    }

    private void cancel(View page) {
        // Pages whose load was never submitted, such as those with a null item, have no Future tag
        // and are skipped.
        if (page.getTag() instanceof Future) {
            ((Future<?>) page.getTag()).cancel(false);
        }
    }
}
