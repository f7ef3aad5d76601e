/*
 * Draws a horizontally scrolling strip of video thumbnails with a trim window over it, and turns
 * marker positions into clip start, length and end times in milliseconds. setClipParams supplies
 * the segment count, the duration and a SegmentListener. onSizeChanged then sizes the thumbnails,
 * reads the strip's pixel length from the SnapLayoutHelper and builds the marker rectangles; it
 * divides by durationSeconds, so that value must be non-zero by then. Each onDraw scrolls the
 * helper, derives editStartTime from the scroll offset, fetches thumbnails from the listener, then
 * derives editTime and editEndTime from the gap between the start and end markers. Touch goes
 * through a GestureDetector: a drag that starts on the lower end handle moves the end marker, any
 * other drag or fling scrolls the strip, and rectangles such as selectedRect and handleRect are
 * shared between the drawing and touch code.
 */
package com.oblatix.sports.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.oblatix.sports.common.DisplayUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.video.upload.LocalVideoClipActivity;
import com.geonaute.geyeconnect.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ClipVideoThumbnailsView extends View {

    /**
     * Last offset passed to timeline.setScrollOffset; setCurrentPosition skips the call when the
     * offset is unchanged, unless forced.
     */
    protected int currentPosition;
    private Paint paint;
    private int viewHeight;
    private int viewWidth;
    private int segmentCount;
    private int thumbHeight;
    private int thumbWidth;
    protected SnapLayoutHelper timeline;
    protected boolean wasFlinging;
    /**
     * Shortest allowed gap between the start and end markers in pixels, equal to two seconds of
     * video; set in onSizeChanged.
     */
    public int minClipPixels;
    private Bitmap startBitmap, handleUpBitmap, handleBitmap, endHandleBitmap, guideBitmap;
    /**
     * 1 while a gesture that began on the lower end handle is in progress, else 0; onDown chooses
     * it, and onScroll and onFling read it.
     */
    private int handleTouched;
    private Rect startRect;
    private Rect endRect;
    private int durationSeconds;
    private long editEndTime, editStartTime, editTime;
    /**
     * Marker gap seen in the previous onDraw; a change resets the playback handle to the start
     * marker.
     */
    private int clipPixels;
    private Rect handleRect;
    private Rect sourceRect;
    private Rect selectedRect;
    /**
     * Pixel length of the whole strip from timeline.getScrollExtent; every pixel-to-millisecond
     * conversion divides by it, so it must be non-zero before drawing.
     */
    private int totalPixels;
    SegmentListener listener;
    /**
     * Last playing position in milliseconds; an equal value in setPlaybackPosition skips the
     * redraw.
     */
    private long seekPosition;
    /**
     * Scroll offset of the previous frame, compared in drawThumbnails to detect that the strip
     * moved.
     */
    private int lastOffset;
    /**
     * Keeps the centred guide image drawn until the first touch; setClipParams sets it and
     * onTouchEvent clears it.
     */
    private Boolean showGuide;
    private boolean positionChanged;
    private android.graphics.Rect guideRect;
    /**
     * Longest allowed clip in seconds; the two-argument constructor takes the activity's limit and
     * setClipParams may lower it.
     */
    private int maxClipSeconds;
    private SimpleDateFormat timeFormat;
    private Date date;
    private SimpleDateFormat secondFormat;
    /**
     * Widest allowed marker gap in pixels; setClipParams estimates it from the screen width and
     * onSizeChanged recomputes it from maxClipSeconds.
     */
    private int maxWidth;
    private Rect endHandleRect;
    private Context context;
    private GestureDetector gestureDetector;
    float touchOffset;

    public ClipVideoThumbnailsView(Context context) {
        super(context);
        paint = new Paint();
        currentPosition = 0;
        viewHeight = 0;
        viewWidth = 0;
        thumbHeight = 0;
        thumbWidth = 0;
        wasFlinging = false;
        segmentCount = 0;
        minClipPixels = 0;
        maxWidth = 0;
        handleTouched = 0;
        editEndTime = 0L;
        editStartTime = 0L;
        editTime = 0L;
        clipPixels = 0;
        seekPosition = 0L;
        lastOffset = 0;
        showGuide = false;
        positionChanged = false;
        listener = null;
        this.context = null;
        touchOffset = 0.0F;
        this.context = context;
    }

    public void clearState() {
    }

    /**
     * The three edit times are in milliseconds and are recomputed from the marker positions on
     * every draw: editStartTime in drawThumbnails, editTime and editEndTime in onDraw.
     */
    public long getEditEndTime() {
        return editEndTime;
    }

    public long getEditStartTime() {
        return editStartTime;
    }

    public long getEditTime() {
        return editTime;
    }

    /**
     * A value set here holds only until the next onDraw recomputes it from the markers.
     */
    public void setEditEndTime(int time) {
        editEndTime = time;
    }

    public void setEditStartTime(int time) {
        editStartTime = time;
    }

    public void setEditTime(int time) {
        editTime = time;
    }

    public void setClipParams(int segments, int seconds, SegmentListener segmentListener) {
        // Whatever Util.readFirstOpenFlag returns for this key decides whether the guide image is
        // drawn.
        showGuide = Util.readFirstOpenFlag(context, "isfirst_clipvideo");
        timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        secondFormat = new SimpleDateFormat("ss", Locale.getDefault());
        // In UTC a millisecond count formats as elapsed minutes and seconds: 75000 ms gives 01:15,
        // and the minutes wrap past an hour.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        date = new Date();
        // A first estimate that takes three 46 px margins off the screen width; onSizeChanged
        // replaces it once the strip length is known.
        maxWidth = DisplayUtils.getScreenWidth(context) - 46 - 46 - 46;
        segmentCount = segments;
        durationSeconds = seconds;
        // maxClipSeconds stays the activity's limit unless the video is shorter than that.
        if (durationSeconds < LocalVideoClipActivity.maxClipSeconds) {
            maxClipSeconds = durationSeconds;
        }
        listener = segmentListener;
        // Lays the items out again with the new segment count and scroll position 0.
        initTimeline();
    }

    @SuppressLint("NewApi")
    public ClipVideoThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        currentPosition = 0;
        viewHeight = 0;
        viewWidth = 0;
        thumbHeight = 0;
        thumbWidth = 0;
        wasFlinging = false;
        segmentCount = 0;
        minClipPixels = 0;
        maxWidth = 0;
        handleTouched = 0;
        editEndTime = 0L;
        editStartTime = 0L;
        editTime = 0L;
        clipPixels = 0;
        seekPosition = 0L;
        lastOffset = 0;
        showGuide = false;
        positionChanged = false;
        listener = null;
        this.context = null;
        touchOffset = 0.0F;
        this.context = context;
        maxClipSeconds = LocalVideoClipActivity.maxClipSeconds;
        // onTouchEvent feeds every event to this detector, which hands drags and flings to
        // TimelineGestureListener.
        gestureDetector = new GestureDetector(getContext(), new TimelineGestureListener());
        timeline = new SnapLayoutHelper(getContext(), 46);
        loadBitmaps();
    }

    /**
     * Both scale factors reduce to 0.8, because aspect times height equals width: a 100x50
     * resource becomes 80x40, with filtering on in createBitmap.
     */
    private Bitmap loadScaledBitmap(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float aspect = (float) width / (float) height;
        float scaledHeight = (float) height * 0.8F;
        Matrix matrix = new Matrix();
        float scaleX = aspect * (float) height * 0.8F / (float) width;
        float scaleY = scaledHeight / (float) height;
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Mode 0 gives whole seconds, truncated (16500 gives 16); any other mode gives mm:ss through
     * timeFormat. Needs date and timeFormat, which setClipParams creates.
     */
    private String formatTime(long ms, int mode) {
        date.setTime(ms);
        if (mode == 0) {
            return String.valueOf(ms / 1000L);
        } else {
            return timeFormat.format(date);
        }
    }

    /**
     * distanceX is the gesture's, positive when the finger moves left, so it is subtracted. The
     * listener is told before the clamp below keeps the end between minClipPixels and maxWidth
     * from the start marker.
     */
    private void moveEndHandle(float distanceX) {
        // While the end marker is dragged, the playback handle goes back to the start marker.
        handleRect.left = startRect.left;
        handleRect.right = startRect.left + handleBitmap.getWidth();
        endRect.left = endRect.left - (int) distanceX;
        int scroll = timeline.getCurrentScroll();
        positionChanged = true;
        listener.onSegmentChanged(scroll, positionChanged, totalPixels);
        if (endRect.left < startRect.left + minClipPixels) {
            endRect.left = startRect.left + minClipPixels;
        } else {
            if (endRect.left > startRect.left + maxWidth) {
                endRect.left = startRect.left + maxWidth;
            }
        }
        // right follows left so the rectangle keeps the handle bitmap's width after the clamp.
        endRect.right = endRect.left + handleBitmap.getWidth();
        invalidate();
    }

    /**
     * The lower end handle and the guide image are scaled to 80%; the other bitmaps are decoded at
     * their resource size.
     */
    private void loadBitmaps() {
        startBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.start);
        handleUpBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.handle_up_edit);
        handleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.handle_up_edit);
        endHandleBitmap = loadScaledBitmap(R.drawable.handle_down_edit);
        guideBitmap = loadScaledBitmap(R.drawable.guide_clip_video);
    }

    /**
     * The start marker sits 46 px in and 50 px down, the end marker starts maxWidth to its right,
     * and the lower end handle hangs below it. Uses thumbWidth and thumbHeight, so onSizeChanged
     * sets those first.
     */
    private void initRects() {
        startRect = new Rect(46, 50, startBitmap.getWidth() + 46, startBitmap.getHeight() + 50);
        endRect = new Rect(startRect.left + maxWidth, 50, (startRect.left + maxWidth) + handleBitmap.getWidth(), handleBitmap.getHeight());
        handleRect = new Rect(46, 50, handleBitmap.getWidth() + 46, startBitmap.getHeight() + 50);
        endHandleRect = new Rect(endRect.left, endRect.bottom, endRect.left + endHandleBitmap.getWidth(), endRect.bottom + endHandleBitmap.getHeight());
        guideRect = new Rect();
        // The first slot's band, as drawThumbnail sets it, until a thumbnail is drawn.
        selectedRect = new Rect(46, 50 + 10, 46 + thumbWidth, 50 + thumbHeight + 10);
    }

    /**
     * When not playing, the playback handle parks on the end marker. Otherwise milliseconds map to
     * pixels: 60 s over 1200 px with start 10000 and seek 13000 gives 3000*1200/60000 = 60 px
     * right of the start marker, never past the end marker.
     */
    public void setPlaybackPosition(long position, boolean playing) {
        if (!playing) {
            handleRect.left = endRect.left;
            handleRect.right = endRect.right;
            invalidate();
        } else {
            if (position != seekPosition) {
                seekPosition = position;
                // The difference is a long, so its product with totalPixels is computed in long
                // before the division.
                handleRect.left = (int) ((seekPosition - editStartTime) * totalPixels / (durationSeconds * 1000L) + startRect.left);
                if (handleRect.left >= endRect.left) {
                    handleRect.left = endRect.left;
                }
                handleRect.right = handleRect.left + handleBitmap.getWidth();
                invalidate();
            }
        }
    }

    /**
     * Runs first in each onDraw. Example: scroll 300 with 60 s over 1200 px gives editStartTime
     * 300*60000/1200 = 15000 ms. The listener hears the scroll on every frame, with fromUser true
     * only on frames where the offset moved. Returns whether the helper is still scrolling, so
     * that onDraw can request another frame.
     */
    protected boolean drawThumbnails(Canvas canvas) {
        boolean scrolling = timeline.computeScroll();
        int scroll = timeline.getCurrentScroll();
        // A moved strip resets the playback handle to the start marker.
        if (lastOffset != scroll) {
            positionChanged = true;
            lastOffset = scroll;
            handleRect.left = startRect.left;
            handleRect.right = startRect.left + handleBitmap.getWidth();
        } else {
            positionChanged = false;
        }
        // scroll*durationSeconds is an int product; the 1000L widens the rest of the expression to
        // long before dividing.
        editStartTime = scroll * durationSeconds * 1000L / totalPixels;
        setCurrentPosition(scroll, false);
        listener.onSegmentChanged(scroll, positionChanged, totalPixels);
        int first = timeline.getFirstVisibleIndex();
        int last = timeline.getLastVisibleIndex();
        // last is exclusive; a slot whose thumbnail is null stays undrawn.
        for (int index = first; index < last; index++) {
            Rect rect = timeline.getItemRect(index);
            Bitmap bitmap = listener.getThumbnail(index);
            if (bitmap != null) {
                drawThumbnail(canvas, bitmap, rect, index);
            }
        }

        return scrolling;
    }

    /**
     * The last segment covers only the seconds the others leave, so it may be drawn narrower:
     * thumbWidth 120, interval 5, duration 62 (13 segments) gives 48 px, duration 60 the full 120.
     * selectedRect and sourceRect stay in fields because onDraw reuses the last ones for the strip
     * band and the playback handle.
     */
    protected boolean drawThumbnail(Canvas canvas, Bitmap bitmap, Rect rect, int index) {
        if (index == segmentCount - 1) {
            selectedRect = new Rect(rect.left, rect.top + 10, rect.left + thumbWidth * (durationSeconds - (segmentCount - 1) * LocalVideoClipActivity.thumbIntervalSec) / LocalVideoClipActivity.thumbIntervalSec, (rect.top + thumbHeight) + 10);
        } else {
            selectedRect = new Rect(rect.left, rect.top + 10, rect.left + thumbWidth, (rect.top + thumbHeight) + 10);
        }
        // sourceWidth is a slice of the bitmap with the slot's aspect ratio, centred so that the
        // sides are cropped: a 320x180 frame in a 157x120 slot gives 235 px, from 43 to 277.
        int sourceWidth = thumbWidth * bitmap.getHeight() / thumbHeight;
        sourceRect = new Rect(bitmap.getWidth() / 2 - sourceWidth / 2, 0, sourceWidth / 2 + bitmap.getWidth() / 2, bitmap.getHeight());
        canvas.drawBitmap(bitmap, sourceRect, selectedRect, paint);
        return false;
    }

    /**
     * Forces the helper's offset to match its current scroll and redraws, even when nothing moved.
     */
    public void syncTimeline() {
        setCurrentPosition(timeline.getCurrentScroll(), true);
        timeline.setScrollPosition(timeline.getCurrentScroll());
        invalidate();
    }

    /**
     * getWidth and getHeight are zero until the view is laid out; onSizeChanged repeats
     * setSpacingConfig and setItemLayout with its own values (46, 0, 50 and the last slot's
     * width).
     */
    public void initTimeline() {
        int width = getWidth();
        int height = getHeight();
        clearState();
        timeline.setSpacingConfig(0, 0, 0);
        timeline.setScrollPosition(0);
        timeline.setItemLayout(width, height, thumbWidth, thumbHeight, segmentCount, 0);
        syncTimeline();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean scrolling = drawThumbnails(canvas);
        // When the marker gap has changed since the last frame, the playback handle restarts at
        // the start marker and clipPixels takes the new gap.
        if (clipPixels != endRect.left - startRect.left) {
            handleRect.left = startRect.left;
            handleRect.right = startRect.left + handleBitmap.getWidth();
            clipPixels = endRect.left - startRect.left;
        }
        // Example: a 320 px gap with 60 s over 1200 px gives 320*60000/1200 = 16000 ms;
        // editEndTime adds the start time.
        editTime = (clipPixels * durationSeconds * 1000L) / totalPixels;
        editEndTime = editTime + editStartTime;
        // The marker's left edge minus the 46 px margin plus the scroll is its position along the
        // strip. At or past the strip's end, the marker is pinned there and the end time becomes
        // the full duration: 1200 px, scroll 1000 and left 300 give 1254, so left becomes 246.
        if ((endRect.left - 46) + timeline.getCurrentScroll() >= totalPixels) {
            editEndTime = durationSeconds * 1000L;
            editTime = durationSeconds * 1000L - editStartTime;
            endRect.left = totalPixels - timeline.getCurrentScroll() + 46;
            endRect.right = endRect.left + handleBitmap.getWidth();
        }
        // The markers reach 20 px below the thumbnail band, and the orange bar drawn later fills
        // that gap between them.
        startRect.bottom = selectedRect.bottom + 20;
        canvas.drawBitmap(startBitmap, new Rect(0, 0, startBitmap.getWidth(), startBitmap.getHeight()), startRect, paint);
        endRect.bottom = selectedRect.bottom + 20;
        canvas.drawBitmap(handleBitmap, new Rect(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight()), endRect, paint);
        handleRect.top = selectedRect.top;
        handleRect.bottom = selectedRect.bottom;
        canvas.drawBitmap(handleBitmap, sourceRect, handleRect, paint);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(30F);
        // The start and end times are written 10 px left of each marker and 10 px above the
        // markers' top.
        canvas.drawText(formatTime(editStartTime, 1), startRect.left - 10, startRect.top - 10, paint);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(30F);
        canvas.drawText(formatTime(editEndTime, 1), endRect.left - 10, startRect.top - 10, paint);
        // True when the strip's right end, margin included, is on screen: the area past it is
        // filled grey and the stretch between the end marker and the strip end is dimmed.
        // Otherwise everything right of the end marker is dimmed.
        if (totalPixels - timeline.getCurrentScroll() + 46 <= viewWidth) {
            paint.setColor(Color.rgb(54, 54, 54));
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawRect(new Rect(totalPixels - timeline.getCurrentScroll() + 46 + handleBitmap.getWidth(), selectedRect.top, viewWidth, selectedRect.bottom), paint);
            paint.setColor(Color.rgb(0, 0, 0));
            paint.setStyle(android.graphics.Paint.Style.FILL);
            // setColor resets alpha to opaque, so the dimming alpha is set again after each
            // setColor.
            paint.setAlpha(128);
            canvas.drawRect(new Rect(endRect.right, selectedRect.top, totalPixels - timeline.getCurrentScroll() + 46, selectedRect.bottom), paint);
        } else {
            paint.setColor(Color.rgb(0, 0, 0));
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setAlpha(128);
            canvas.drawRect(new Rect(endRect.right, selectedRect.top, viewWidth, selectedRect.bottom), paint);
        }
        // A scroll below 46 means the strip's left end is visible at 46 - scroll; grey fills the
        // area before it, and the part up to the start marker is dimmed.
        if (timeline.getCurrentScroll() - 46 < 0) {
            paint.setColor(Color.rgb(54, 54, 54));
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawRect(new Rect(0, selectedRect.top, 46 - timeline.getCurrentScroll(), selectedRect.bottom), paint);
            paint.setColor(Color.rgb(0, 0, 0));
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setAlpha(128);
            canvas.drawRect(new Rect(46 - timeline.getCurrentScroll(), selectedRect.top, startRect.left, selectedRect.bottom), paint);
        } else {
            paint.setColor(Color.rgb(0, 0, 0));
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setAlpha(128);
            canvas.drawRect(new Rect(0, selectedRect.top, startRect.left, selectedRect.bottom), paint);
        }
        paint.setColor(Color.rgb(255, 162, 0));
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawRect(new Rect(startRect.right, selectedRect.bottom, endRect.left, startRect.bottom), paint);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(30F);
        Paint.FontMetrics fontmetrics = paint.getFontMetrics();
        // The clip length in whole seconds, placed near the middle of the gap and one text height
        // plus 2 px below the markers.
        canvas.drawText((new StringBuilder()).append(formatTime(editTime, 0)).append(" s").toString(), (endRect.left - startRect.left) / 2 + 46 - 10, startRect.bottom + (int) (Math.ceil(fontmetrics.descent - fontmetrics.top) + 2D), paint);
        // The lower end handle follows the end marker and sits under the band; onDown hit-tests
        // this rectangle.
        endHandleRect.left = endRect.left;
        endHandleRect.right = endRect.left + endHandleBitmap.getWidth();
        endHandleRect.top = selectedRect.bottom;
        endHandleRect.bottom = endHandleRect.top + endHandleBitmap.getHeight();
        canvas.drawBitmap(endHandleBitmap, new Rect(0, 0, endHandleBitmap.getWidth(), endHandleBitmap.getHeight()), endHandleRect, paint);
        if (showGuide.booleanValue()) {
            guideRect.left = viewWidth / 2 - guideBitmap.getWidth() / 2;
            guideRect.right = guideRect.left + guideBitmap.getWidth();
            guideRect.top = selectedRect.top;
            guideRect.bottom = selectedRect.bottom;
            canvas.drawBitmap(guideBitmap, new Rect(0, 0, guideBitmap.getWidth(), guideBitmap.getHeight()), guideRect, paint);
        }
        // While the helper is still scrolling, another frame is requested so that the motion
        // continues.
        if (scrolling) {
            invalidate();
        }
    }

    /**
     * Six thumbnails fit the width minus three 46 px margins: width 1080 gives 157 px each.
     * minClipPixels is 2 s and maxWidth is maxClipSeconds+1 seconds in pixels. With 1200 px for
     * 60 s and a 15 s limit these are 40 and 320. initRects needs maxWidth, so it runs
     * last.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        timeline.setSpacingConfig(46, 0, 50);
        timeline.setScrollPosition(0);
        viewHeight = h;
        viewWidth = w;
        // Thumbnails take half the view height.
        thumbHeight = viewHeight / 2;
        thumbWidth = (w - 46 - 46 - 46) / 6;
        // The last argument is the narrower last slot, computed with the same formula as in
        // drawThumbnail.
        timeline.setItemLayout(w, h, thumbWidth, thumbHeight, segmentCount, thumbWidth * (durationSeconds - (segmentCount - 1) * LocalVideoClipActivity.thumbIntervalSec) / LocalVideoClipActivity.thumbIntervalSec);
        totalPixels = timeline.getScrollExtent();
        // (maxClipSeconds + 1) * 1000L widens to long before the multiplication by totalPixels.
        maxWidth = (int) (((maxClipSeconds + 1) * 1000L * totalPixels) / (durationSeconds * 1000));
        minClipPixels = (int) ((2000L * totalPixels) / (durationSeconds * 1000));
        initRects();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        // Any touch hides the guide; only setClipParams can set it again.
        showGuide = false;
        // A disabled view still returns true, so it consumes the event without acting on it.
        if (!isEnabled()) {
            return true;
        }
        // The detector sees each event before the down/up handling, so onDown has already chosen
        // handleTouched when ACTION_DOWN is handled here.
        gestureDetector.onTouchEvent(motionevent);
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // wasFlinging records whether a fling was still running when the finger went down,
                // before it is aborted.
                wasFlinging = !timeline.isScrollFinished();
                timeline.abortScroll();
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Turns detector callbacks into either end-marker drags or strip scrolls, depending on
     * handleTouched.
     */
    private class TimelineGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public void onLongPress(MotionEvent motionevent) {
        }

        @Override
        public boolean onDown(MotionEvent motionevent) {
            // A hit lies within the lower end handle's width and between the band's bottom and the
            // handle's bottom.
            if (motionevent.getX() >= endHandleRect.left && motionevent.getX() <= endHandleRect.right && motionevent.getY() >= selectedRect.bottom && motionevent.getY() <= endHandleRect.bottom) {
                handleTouched = 1;
            } else {
                handleTouched = 0;
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling while the end handle is held is consumed and ignored. Otherwise velocityX is
            // negated and getRemainingSpace(clipPixels) bounds the range; a zero range reports the
            // fling as not consumed.
            boolean consumed = true;
            if (handleTouched != 1) {
                int space = timeline.getRemainingSpace(clipPixels);
                if (space == 0) {
                    consumed = false;
                } else {
                    timeline.flingScroll((int) (-velocityX), 0, space);
                    invalidate();
                }
            }
            return consumed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (handleTouched == 1) {
                moveEndHandle(distanceX);
            } else {
                // distanceX is rounded to whole pixels, and getRemainingSpace(clipPixels) bounds
                // the scroll range.
                timeline.scrollClamped(Math.round(distanceX), 0, timeline.getRemainingSpace(clipPixels));
                invalidate();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionevent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionevent) {
            return true;
        }

        TimelineGestureListener() {
            super();
        }
    }

    /**
     * force resyncs even when the position is unchanged.
     */
    protected void setCurrentPosition(int position, boolean force) {
        if (force || position != currentPosition) {
            currentPosition = position;
            timeline.setScrollOffset(position, force);
        }
    }

    /**
     * Supplies thumbnails by slot index, where null leaves the slot blank, and receives the scroll
     * offset, a moved flag and the strip length on every frame and on each step of an end-marker
     * drag.
     */
    public interface SegmentListener {
        Bitmap getThumbnail(int index);

        void onSegmentChanged(int scroll, boolean fromUser, int totalPixels);
    }

}
