/*
 * A tab view with a text label and a message-count badge, built from the top_sliding_tab_item
 * layout.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;

public class PagerSlidingTabItem extends RelativeLayout {
	private TextView textInfoView;
	private RelativeLayout messageLayout;
	private TextView messageTextView;

	private Context context;

	public PagerSlidingTabItem(Context context) {
		super(context);
		// Only this constructor inflates the layout and looks up the three views, so the setters
		// need it. Inflating with attachToRoot true returns this view itself, which makes the cast
		// hold.
		PagerSlidingTabItem item = (PagerSlidingTabItem) LayoutInflater.from(
				context).inflate(R.layout.top_sliding_tab_item, this, true);
		textInfoView = (TextView) item.findViewById(R.id.text_info);
		messageTextView = (TextView) item.findViewById(R.id.message_text);
		messageLayout = (RelativeLayout) item.findViewById(R.id.message_layout);
		this.context = context;
	}

	public PagerSlidingTabItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public PagerSlidingTabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMessageCountText(int count) {
		// The count is shown as its decimal string.
		setMessageCountText(String.valueOf(count));
	}

	public void setMessageCountText(String text) {
		messageTextView.setText(text);
	}

	public void setMessageCountVisible(boolean visible) {
		// GONE hides the badge and also frees its space in the layout.
		messageLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTextInfo(String text) {
		textInfoView.setText(text);
	}

	public void setTextInfoColor(int color) {
		textInfoView.setTextColor(color);
	}

	public void setTextInfoSize(float size) {
		// The size is in scaled pixels, TextView's default unit for setTextSize.
		textInfoView.setTextSize(size);
	}
}
