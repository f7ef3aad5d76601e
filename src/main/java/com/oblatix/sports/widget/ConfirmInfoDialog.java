/*
 * Builds and shows a confirmation dialog from the confirm_info_dialog layout, with a title, an
 * optional scrolling message and one or two buttons. The static createDialog path keeps one shared
 * instance in a static field. It dismisses any previous dialog that is still showing, builds a new
 * one, shows it, then sets its window width to four fifths of the display. dismissDialog clears
 * that instance only for the activity that owns it. The constructor path fills the same layout
 * through setupDialog. Button ids are reassigned so one click listener can tell the views apart: 0
 * for left, 1 for right, 3 for the skip link.
 */
package com.oblatix.sports.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.sports.common.DisplayUtils;
import com.geonaute.geyeconnect.R;

/**
 * 确认对话框
 */
public class ConfirmInfoDialog extends Dialog {
	private Context mContext;
	/**
	 * Shared dialog that the static helpers create, resize and dismiss; each createDialog call
	 * replaces it, so only the newest dialog is reachable here.
	 */
	private static ConfirmInfoDialog mConfirmInfoDialog;
	private static ProgressBar mProgressBar;
	private static TextView mTextView;
	
	/**
	 * Applies the theme but builds no layout; createDialog sets the content view itself after
	 * using this constructor.
	 */
	public ConfirmInfoDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	/**
	 * Builds the content at once with the CommonDialog style and passes true so the skip link
	 * stays hidden; the caller still has to call show.
	 */
	public ConfirmInfoDialog(Context context, String title, String message, String rightBtn, String leftBtn, boolean cancelable, boolean canceledOnTouchOutside, android.view.View.OnClickListener listener) {
		super(context, R.style.CommonDialog);
		mContext = context;
		setupDialog(context, title, message, rightBtn, leftBtn, cancelable, canceledOnTouchOutside, listener, true);
	}
	
	/**
	 * Either label may be null. With exactly one label the single button is used; otherwise the
	 * two-button row is shown. A background id of 0 keeps the layout's own background.
	 */
	@SuppressLint("NewApi")
	public static ConfirmInfoDialog createDialog(final Activity activity, CharSequence title, CharSequence message, CharSequence rightBtn, int rightBackgroundId, CharSequence leftBtn, int leftBackgroundId, boolean cancelable, boolean canceledOnTouchOutside, DialogInterface.OnKeyListener onKeyListener, android.view.View.OnClickListener listener) {
		// A previous dialog is dismissed only while it is showing and has a window; otherwise it
		// is just dropped when the static field is overwritten.
		if ((mConfirmInfoDialog != null) && mConfirmInfoDialog.isShowing() && (mConfirmInfoDialog.getWindow() != null)) {
			mConfirmInfoDialog.dismiss();
		}
		mConfirmInfoDialog = new ConfirmInfoDialog(activity, R.style.CommonDialog);
		
		View contentLayout = LayoutInflater.from(activity).inflate(R.layout.confirm_info_dialog, null);
		final Button leftButton = (Button) contentLayout.findViewById(R.id.left_btn);
		final Button rightButton = (Button) contentLayout.findViewById(R.id.right_btn);
		final Button rightSingleBtn = (Button) contentLayout.findViewById(R.id.right_single_btn);
		if (leftBtn == null && rightBtn != null) {
			rightSingleBtn.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			// The listener reads v.getId(), so id 1 marks the right-hand action here.
			rightSingleBtn.setId(1);
			rightSingleBtn.setText(rightBtn);
			rightSingleBtn.setOnClickListener(listener);
			
			if (rightBackgroundId != 0) {
				rightSingleBtn.setBackgroundResource(rightBackgroundId);
			}
		} else if (leftBtn != null && rightBtn == null) {
			// A lone left label still uses the single button, but gets id 0 so the listener treats
			// it as the left action; its background still comes from rightBackgroundId.
			rightSingleBtn.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			rightSingleBtn.setId(0);
			rightSingleBtn.setText(leftBtn);
			rightSingleBtn.setOnClickListener(listener);
			
			if (rightBackgroundId != 0) {
				rightSingleBtn.setBackgroundResource(rightBackgroundId);
			}
		} else {
			// Reached when both labels are given, and also when both are null, in which case both
			// buttons are shown with no label.
			rightSingleBtn.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(leftBtn);
			rightButton.setText(rightBtn);
			rightButton.setOnClickListener(listener);
			leftButton.setOnClickListener(listener);
			rightButton.setId(1);
			leftButton.setId(0);
			
			if (rightBackgroundId != 0) {
				rightButton.setBackgroundResource(rightBackgroundId);
			}
			if (leftBackgroundId != 0) {
				leftButton.setBackgroundResource(leftBackgroundId);
			}
		}
		
		TextView titleTextView = (TextView) contentLayout.findViewById(R.id.title);
		TextView messageTxtView = (TextView) contentLayout.findViewById(R.id.message);
		// An empty or null message leaves the message view at the layout's own visibility; the
		// movement method lets long text scroll inside the view.
		if (!TextUtils.isEmpty(message)){
			messageTxtView.setVisibility(View.VISIBLE);
			messageTxtView.setText(message);
			messageTxtView.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		titleTextView.setText(title);
		
		// The owner activity is recorded so dismissDialog can check which activity the shared
		// dialog belongs to.
		mConfirmInfoDialog.setOwnerActivity(activity);
		mConfirmInfoDialog.setCancelable(cancelable);
		mConfirmInfoDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		if (onKeyListener != null) {
			mConfirmInfoDialog.setOnKeyListener(onKeyListener);
		}
		
		mConfirmInfoDialog.setContentView(contentLayout);
		// The dialog is shown before the width is set, and the width is then written to the shown
		// window's attributes.
		mConfirmInfoDialog.show();
		adjustDialogWidth(activity);
		return mConfirmInfoDialog;
	}
	
	@SuppressLint("NewApi")
	public static ConfirmInfoDialog createConfirmDialog(final Activity context, CharSequence title, CharSequence rightBtn, CharSequence leftBtn, boolean cancelable, boolean canceledOnTouchOutside, DialogInterface.OnKeyListener onKeyListener, android.view.View.OnClickListener listener) {
		// A missing or finishing activity yields null and leaves any current dialog alone; no
		// message is passed and both backgrounds stay at the layout default.
		if (context == null || context.isFinishing()) {
			return null;
		}
		
		ConfirmInfoDialog dialog = createDialog(context, title, null, rightBtn, 0, leftBtn, 0, cancelable, canceledOnTouchOutside, onKeyListener, listener);
		return dialog;
	}
	
	@SuppressLint("NewApi")
	public static ConfirmInfoDialog createConfirmDialogWithStrings(final Activity context, String title, String message,String rightBtn, String leftBtn, boolean cancelable, boolean canceledOnTouchOutside, android.view.View.OnClickListener listener) {
		ConfirmInfoDialog dialog = null;
		// Only null is checked here, not isFinishing, and no key listener is attached.
		if(context == null){
			return dialog;
		}
		
		dialog = createDialog(context, title, message, rightBtn, 0, leftBtn,0, cancelable, canceledOnTouchOutside, null, listener);
		
		return dialog;
	}
	
	/**
	 * Must run after createDialog, because it reads the static instance. For example, a display
	 * 1080 px wide gives 1080 * 4 / 5 = 864 px.
	 */
	public static void adjustDialogWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = mConfirmInfoDialog.getWindow().getAttributes();
		Point size = new Point();
		display.getSize(size);
		lp.width = size.x * 4 / 5;
		mConfirmInfoDialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * Each text argument may be an Integer, taken as a string resource id, or a CharSequence;
	 * other types and empty text keep the layout's defaults. Here only a null leftBtn selects the
	 * single-button layout.
	 */
	private void setupDialog(Context context, Object title, Object message,
                             Object rightBtn, Object leftBtn, boolean cancelable, boolean canceledOnTouchOutside, android.view.View.OnClickListener listener, boolean hideSkipView) {
		View contentLayout = LayoutInflater.from(context).inflate(R.layout.confirm_info_dialog, null);
		final Button leftButton = (Button) contentLayout.findViewById(R.id.left_btn);
		final Button rightButton = (Button) contentLayout.findViewById(R.id.right_btn);
		final Button rightSingleBtn = (Button) contentLayout.findViewById(R.id.right_single_btn);
		TextView titleTextView = (TextView) contentLayout.findViewById(R.id.title);
		TextView messageTextView = (TextView) contentLayout.findViewById(R.id.message);
		final TextView skipVersionTextView = (TextView) contentLayout.findViewById(R.id.text_skip_current_version);
		
		setCancelable(cancelable);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		
		// set message
		if (message != null) {
			// A resource id makes the message visible without an emptiness check, while text must
			// be non-empty.
			if (message instanceof Integer) {
				messageTextView.setVisibility(View.VISIBLE);
				messageTextView.setText((Integer) message);
			} else if (message instanceof CharSequence) {
				if (!TextUtils.isEmpty(((CharSequence) message))) {
					messageTextView.setVisibility(View.VISIBLE);
					messageTextView.setText((CharSequence) message);
				}
			}
		}
		
		if(hideSkipView){
			skipVersionTextView.setVisibility(View.GONE);
		}else{
			String skipText = context.getResources().getString(R.string.skip_current_version);
			SpannableString stringSpan = new SpannableString(skipText);
			// The underline and the color both span the whole string, from 0 to its length.
			stringSpan.setSpan(new UnderlineSpan(), 0, skipText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			stringSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.home_bottom_bar_item_text_select)), 0, skipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			skipVersionTextView.setVisibility(View.VISIBLE);
			skipVersionTextView.setText(stringSpan);
			// Id 3 lets the shared listener tell the skip link apart from the buttons, which use 0
			// and 1.
			skipVersionTextView.setId(3);
			skipVersionTextView.setOnClickListener(listener);
		}
		
		// set title
		if (title != null) {
			if (title instanceof Integer) {
				titleTextView.setText((Integer) title);
			} else if (title instanceof CharSequence) {
				if (!TextUtils.isEmpty(((CharSequence) title))) {
					titleTextView.setText((CharSequence) title);
				}
			}
		}
		
		// The single button gets id 1 whatever rightBtn holds; a null or empty rightBtn leaves its
		// layout text.
		if (leftBtn == null) {
			rightSingleBtn.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			rightSingleBtn.setId(1);
			if (rightBtn instanceof Integer) {
				rightSingleBtn.setText((Integer) rightBtn);
			} else if (rightBtn instanceof CharSequence && !TextUtils.isEmpty(((CharSequence) rightBtn))) {
				rightSingleBtn.setText((CharSequence) rightBtn);
			}
			rightSingleBtn.setOnClickListener(listener);
		} else {
			rightSingleBtn.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			if (leftBtn instanceof Integer) {
				leftButton.setText((Integer) leftBtn);
			} else if (leftBtn instanceof CharSequence) {
				if (!TextUtils.isEmpty(((CharSequence) leftBtn))) {
					leftButton.setText((CharSequence) leftBtn);
				}
			}
			if (rightBtn instanceof Integer) {
				rightButton.setText((Integer) rightBtn);
			} else if (rightBtn instanceof CharSequence) {
				if (!TextUtils.isEmpty(((CharSequence) rightBtn))) {
					rightButton.setText((CharSequence) rightBtn);
				}
			}
			rightButton.setOnClickListener(listener);
			leftButton.setOnClickListener(listener);
			rightButton.setId(1);
			leftButton.setId(0);
		}
		
		// set content view
		setContentView(contentLayout);
		
		// adjust dialog width
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		// This path takes the width from DisplayUtils rather than the Display, using the same
		// four-fifths ratio.
		layoutParams.width = DisplayUtils.getScreenWidth(context) * 4 / 5;
		dialogWindow.setAttributes(layoutParams);
	}
	
	public static void dismissDialog(Activity context) {
		// Nothing happens unless the shared dialog is showing and owned by the given activity; in
		// that case the static references are cleared so no later call reuses it.
		if ((mConfirmInfoDialog != null) && mConfirmInfoDialog.isShowing() && (mConfirmInfoDialog.getWindow() != null) && (mConfirmInfoDialog.getOwnerActivity() == context)) {
			mConfirmInfoDialog.dismiss();
			mConfirmInfoDialog = null;
			mProgressBar = null;
			mTextView = null;
		}
	}
}
