/*
 * Builds a title bar by inflating the topbar layout into this FrameLayout. It has a title, a
 * divider, a loading spinner, and a left and a right slot that each show either an image or a
 * text. XML attributes set the text color, the divider, hiding of the left slot and the slot
 * images once, at construction; after that the setters swap which view of a slot is visible. Taps
 * on either view of a slot go to the listener's left or right callback. While the spinner shows,
 * the right-text setters update the text but do not make it visible.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;

public class Topbar extends FrameLayout implements View.OnClickListener {
	public interface OnTopbarClickListener {
		abstract void onLeftClick();
		abstract void onRightClick();
	}
	
	private ImageView leftImage = null;
	private ImageView rightImage = null;
	private TextView leftText = null;
	private TextView rightText = null;
	private TextView titleText = null;
	private View divider = null;
	private OnTopbarClickListener clickListener = null;
	
	private ImageView loadingView = null;
	private AnimationDrawable loadingAnimation = null;

	public Topbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot true, inflate returns the root, which is this view, so the cast holds
		// and the children are found within it.
		Topbar source = (Topbar) LayoutInflater.from(context).inflate(R.layout.topbar, this, true);
		leftImage = (ImageView) source.findViewById(R.id.image_back);
		rightImage = (ImageView) source.findViewById(R.id.media_info_btn);
		leftText = (TextView) source.findViewById(R.id.text_back);
		rightText = (TextView) source.findViewById(R.id.text_select);
		titleText = (TextView) source.findViewById(R.id.text_title);
		divider = findViewById(R.id.divider);
		loadingView = (ImageView) findViewById(R.id.loading);
		// The loading view's background in the layout must be an AnimationDrawable, or this cast
		// fails.
		loadingAnimation  = (AnimationDrawable)loadingView.getBackground();
		leftImage.setOnClickListener(this);
		rightImage.setOnClickListener(this);
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		// When an attribute is absent, the defaults are black text, a shown divider, a visible
		// left slot and the images from the layout.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Topbar);
		int color = a.getColor(R.styleable.Topbar_colorText, context.getResources().getColor(R.color.black));
		boolean hasDivider = a.getBoolean(R.styleable.Topbar_hasDivider, true);
		boolean hideLeft = a.getBoolean(R.styleable.Topbar_hideLeft, false);
		Drawable leftDrawable = a.getDrawable(R.styleable.Topbar_leftImage);
		Drawable rightDrawable = a.getDrawable(R.styleable.Topbar_rightImage);
		if (leftDrawable != null) { leftImage.setImageDrawable(leftDrawable); }
		if (rightDrawable != null) { rightImage.setImageDrawable(rightDrawable); }
		if (hasDivider) { divider.setVisibility(View.VISIBLE); } 
		else { divider.setVisibility(View.GONE); }
		if (hideLeft) { leftText.setVisibility(View.GONE); leftImage.setVisibility(View.GONE); }
		leftText.setTextColor(color);
		rightText.setTextColor(color);
		titleText.setTextColor(color);
		a.recycle();
	}

    /** manipulate the left image */
    public void showLeftImage() {
        leftText.setVisibility(View.GONE);
        leftImage.setVisibility(View.VISIBLE);
    }
    
    /** manipulate the left image */
    public void hideLeftImage() {
        leftImage.setVisibility(View.GONE);
    }
    
    /** manipulate the right image */
    public void showRightImage() {
        rightText.setVisibility(View.GONE);
        rightImage.setVisibility(View.VISIBLE);
    }
    
    /** manipulate the right image */
    public void hideRightImage() {
        rightImage.setVisibility(View.GONE);
    }
	
	public void showLoading() {
		// The visibility check keeps repeated calls from restarting the animation.
		if (loadingView.getVisibility() != View.VISIBLE) {
			loadingView.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}
	
	public void hideLoading() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			loadingAnimation.stop();
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/** Title only: both side slots hidden, for screens with their own bottom bar. */
	public void setup() {
		leftImage.setVisibility(View.GONE);
		leftText.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);
		rightText.setVisibility(View.GONE);
	}

	public boolean isLoading() {
		return loadingView.getVisibility() == View.VISIBLE;
	}
	
	public ImageView getLeftImage() { return leftImage; }
	public TextView getLeftText() { return leftText; }
	public ImageView getRightImage() { return rightImage; }
	public TextView getRightText() { return rightText; }
	public TextView getTitle() { return titleText; }
	
	@Override 
	public void onClick(View source) { 
		// Clicks are dropped when there is no listener; the image and the text of a slot map to
		// the same callback.
		if (clickListener == null) return;
		if (leftImage == source || leftText == source) {
			clickListener.onLeftClick(); 
		}
		else if (rightImage == source || rightText == source) {
			clickListener.onRightClick(); 
		}
	}
	
	public void setLeftImage(int resId) { 
		leftText.setVisibility(View.GONE);
		leftImage.setImageResource(resId); 
		leftImage.setVisibility(View.VISIBLE);
	}
	
	public void setLeftText(int resId) { 
		leftText.setText(resId);
		leftText.setVisibility(View.VISIBLE);
		leftImage.setVisibility(View.GONE);
	}
	
	public void setLeftText(String text) {
		leftText.setText(text);
		leftText.setVisibility(View.VISIBLE);
		leftImage.setVisibility(View.GONE);		
	}
	
	public void setOnTopbarClickListener(OnTopbarClickListener l) { this.clickListener = l; }
	
	public void setRightImage(int resId) { 
		rightText.setVisibility(View.GONE);
		rightImage.setImageResource(resId); 
		rightImage.setVisibility(View.VISIBLE);
	}
	
	public void setRightText(int resId) { 
		rightText.setText(resId);
		// While loading, the text changes but is not made visible, and hideLoading does not show
		// it later.
		if (!isLoading())
			rightText.setVisibility(View.VISIBLE);
		rightImage.setVisibility(View.GONE);
	}
	
	/**
	 * Unlike the resource overload, this leaves the right image's visibility as it is.
	 */
	public void setRightText(String text) { 
		rightText.setText(text);
		if (!isLoading())
			rightText.setVisibility(View.VISIBLE);
	}
	
	public void setRightTextColor(int color) { rightText.setTextColor(color); }
	public void setRightTextColor(ColorStateList colors) { rightText.setTextColor(colors); }
	/**
	 * Setting a title also makes it visible, undoing any earlier hiding.
	 */
	public void setTitle(int resId) { 
		titleText.setText(resId);
		titleText.setVisibility(View.VISIBLE);
	}
	
	public void setTitle(String text) { 
		titleText.setText(text);
		titleText.setVisibility(View.VISIBLE);
	}
}
