/*
 * Shows a capture overlay in one of three forms: a plain text tag, a tag with a frame-animated
 * image and a divider, or a bold numeric time that grows and fades out over half a second and then
 * hides the whole overlay. Each show method resets the shared tag views before drawing. The
 * setVisibility override tears the views down whenever the overlay becomes GONE, including at the
 * end of the time animation. The fade is driven by an ObjectAnimator on the params property, whose
 * getter and setter exist so the animator can find them.
 */
package com.oblatix.sports.device.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.geonaute.geyeconnect.R;

public class CaptureFlowAnimationLayout extends LinearLayout {
	private Context context;
	private RelativeLayout tagBackground;
	private ImageView tagImage;
	private TextView tagText;
	private TextView timeText;
	private RelativeLayout dividerLayout;
	private CaptureFlowAnimationLayout inflatedLayout;

	public CaptureFlowAnimationLayout(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}

	public CaptureFlowAnimationLayout(Context context, AttributeSet attr) {
		super(context, attr);
		initViews(context);
	}

	private void initViews(Context context) {
		// With attachToRoot true the inflater returns this layout itself, which is why the cast to
		// this class succeeds and the lookups below search inside it.
		inflatedLayout = (CaptureFlowAnimationLayout) LayoutInflater.from(
				context).inflate(R.layout.capture_anim_layout, this, true);

		tagImage = (ImageView) inflatedLayout.findViewById(R.id.img_tag);
		tagBackground = (RelativeLayout) inflatedLayout
				.findViewById(R.id.layout_tag_bg);
		tagText = (TextView) inflatedLayout.findViewById(R.id.text_tag);
		dividerLayout = (RelativeLayout) inflatedLayout
				.findViewById(R.id.divider_img);
		timeText = (TextView) inflatedLayout.findViewById(R.id.text_time);
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	/**
	 * textId must be a string resource; the image is cleared and the divider hidden, so only the
	 * text shows on a black background.
	 */
	public void showTag(int textId) {
		this.setVisibility(View.VISIBLE);
		dividerLayout.setVisibility(View.GONE);
		tagBackground.setBackgroundColor(getResources().getColor(R.color.black));
		tagBackground.setAlpha(1);
		tagImage.setAlpha(1);
		tagText.setAlpha(1);
		tagImage.clearAnimation();
		tagImage.setImageBitmap(null);
		tagText.setText(textId);
	}

	public void showAnimatedTag(int imgTag, int textId) {
		this.setVisibility(View.VISIBLE);
		dividerLayout.setVisibility(View.VISIBLE);
		tagBackground.setBackgroundColor(getResources().getColor(R.color.black));
		tagBackground.setAlpha(1);
		tagImage.setAlpha(1);
		tagText.setAlpha(1);
		tagImage.clearAnimation();
		tagImage.setImageBitmap(null);
		tagImage.setImageResource(imgTag);
		// imgTag must be a frame-animation drawable, otherwise this cast throws
		// ClassCastException.
		AnimationDrawable frameAnimation = (AnimationDrawable) tagImage
				.getDrawable();
		frameAnimation.start();

		tagText.setText(textId);
	}

	public void showTime(String timeString) {
		// A string that is not a base-10 int, such as "3s" or null, is logged and ignored, leaving
		// the overlay as it was.
		boolean failed = false;
		try {
			// only numeric values are shown
			Integer.parseInt(timeString);

		} catch (Exception ex) {
			ex.printStackTrace();
			failed = true;
		}
		if (failed)
			return;
		this.setVisibility(View.VISIBLE);
		timeText.setVisibility(View.VISIBLE);
		dividerLayout.setVisibility(View.VISIBLE);
		tagBackground.setBackgroundColor(getResources()
				.getColor(R.color.white));
		tagText.setText("");
		timeText.setText(Html.fromHtml("<b>" + timeString + "</b>"));

		tagImage.clearAnimation();
		tagImage.setImageBitmap(null);

		// Animates params from 1 to 0 over 500 ms; the visible effect comes from the update
		// listener below, which reads the animated value rather than the field.
		ObjectAnimator animator = ObjectAnimator
				.ofFloat(inflatedLayout, "params", 1, 0).setDuration(500);
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float alpha = (Float) animation.getAnimatedValue();
				Logger.debug("CaptureFlowAnimationLayout onAnimationUpdate",
						String.valueOf(alpha));
				// Scale is 1.5 minus the value, so the text grows from 0.5 to 1.5 while fading; at
				// value 0.25 it is drawn at scale 1.25 and alpha 0.25.
				timeText.setScaleX(1.5f - alpha);
				timeText.setScaleY(1.5f - alpha);
				timeText.setAlpha(alpha);

				timeText.setAlpha(alpha);

				// The last frame reports exactly 0, so this resets the scale for the next call and
				// hides the overlay, which runs the GONE teardown in setVisibility.
				if (alpha == 0) {
					timeText.setScaleX(1f);
					timeText.setScaleY(1f);
					CaptureFlowAnimationLayout.this.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void clearAnimation() {
		tagBackground.clearAnimation();
		super.clearAnimation();
	}

	/**
	 * Backs the params property that showTime's ObjectAnimator finds by name and writes through
	 * setParams; renaming these accessors stops the animator from reaching them.
	 */
	private float params;

	public float getParams() {
		return this.params;
	}

	public void setParams(float params) {
		Logger.debug("CaptureFlowAnimationLayout", String.valueOf(params));
		this.params = params;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hiding also makes the tag background transparent and drops the tag image, so the next
		// show call must restore the alpha to 1, as the tag methods do.
		if (visibility == View.GONE) {
			timeText.clearAnimation();
			timeText.setVisibility(View.GONE);
			tagBackground.setAlpha(0);
			tagImage.clearAnimation();
			tagImage.setImageBitmap(null);
			timeText.setVisibility(View.GONE);
			clearAnimation();
		}
	}
}
