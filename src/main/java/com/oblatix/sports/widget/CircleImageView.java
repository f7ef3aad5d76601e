/*
 * Clips the ImageView's normal drawing to a centered circle whose path is rebuilt on each size
 * change.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is drawn clipped to the largest circle inside the view.
 */
public class CircleImageView extends ImageView {
	private final Path clip = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clip.reset();
		// The circle is centered, with a radius of half the shorter side. For example, a 200×100
		// view gets a circle of radius 50 centered at (100, 50).
		clip.addCircle(w / 2.0f, h / 2.0f, Math.min(w, h) / 2.0f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Restoring to the saved count keeps the clip from reaching anything drawn after onDraw.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
