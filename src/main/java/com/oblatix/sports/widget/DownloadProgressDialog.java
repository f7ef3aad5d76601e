/*
 * A modal download-progress dialog. Both constructors hand their arguments to setupDialog, which
 * inflates the layout and wires the single confirm button. It hides the optional message when it
 * is empty, sets the bar's maximum at zero progress, and sizes the window to four fifths of the
 * screen width. Callers then push progress through updateProgressText, which shows their own text,
 * or updateProgressPercent, which derives a percentage from the bar's maximum; both do nothing
 * while the maximum is zero.
 */
package com.oblatix.sports.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatix.sports.common.DisplayUtils;
import com.geonaute.geyeconnect.R;

public class DownloadProgressDialog extends Dialog {
	/**
	 * Assigned once in setupDialog and read by both update methods, which check them for null
	 * before use.
	 */
	private ProgressBar progressBar; 
	private TextView progressMessageText;
	private TextView progressText;
	
	private Context context;

	/**
	 * Passes an empty message, so setupDialog hides the message view.
	 */
	public DownloadProgressDialog(Context context, String progressMessage,String btnMsg,
			int maxProgress, boolean cancelable,
			boolean cancelableOnTouchOutSide, android.view.View.OnClickListener confirmListener) {
		super(context, R.style.CommonDialog);
		// Must be set before setupDialog runs, because setupDialog inflates through this.context
		// rather than through its parameter.
		this.context = context;
		setupDialog(context, "", progressMessage,btnMsg, maxProgress, cancelable,
		 cancelableOnTouchOutSide, confirmListener);
	}
	
	public DownloadProgressDialog(Context context, String message, String progressMessage,String btnMsg,
			int maxProgress, boolean cancelable,
			boolean cancelableOnTouchOutSide, android.view.View.OnClickListener confirmListener) {
		super(context, R.style.CommonDialog);
		this.context = context;
		setupDialog(context, message,  progressMessage,btnMsg,  maxProgress, cancelable,
		 cancelableOnTouchOutSide, confirmListener);
	}

	

	private void setupDialog(Context context, String message, String progressMessage,String btnMsg,
			int maxProgress, boolean cancelable,
			boolean cancelableOnTouchOutSide, android.view.View.OnClickListener confirmListener) {
		View layout = LayoutInflater.from(this.context).inflate(
				R.layout.download_single_info_dialog, null);
		final Button confirmBtn = (Button) layout
				.findViewById(R.id.confirm_single_btn);
		confirmBtn.setVisibility(View.VISIBLE);
		// Replaces the layout id, so the view handed to confirmListener.onClick reports id 2.
		confirmBtn.setId(2);
		confirmBtn.setText(btnMsg);
		confirmBtn.setOnClickListener(confirmListener);

		TextView messageText = (TextView) layout.findViewById(R.id.message);
	    progressBar = (ProgressBar) layout.findViewById(R.id.progressbar);    
	    progressMessageText = (TextView)layout.findViewById(R.id.progress_message_text);
	    progressText = (TextView)layout.findViewById(R.id.progress_text);
	    
		// TextUtils.isEmpty treats both null and "" as empty, so either hides the message line.
		if (TextUtils.isEmpty(message)) {
			messageText.setVisibility(View.GONE);
		} else {
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(message);
		}
		
		progressMessageText.setText(progressMessage);
		// A maxProgress of 0 turns both update methods into no-ops.
		progressBar.setMax(maxProgress); 
		progressBar.setProgress(0);
				
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelableOnTouchOutSide);
		setContentView(layout);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Multiplying before dividing keeps integer precision, e.g. a 1080 px screen gives
        // 4*1080/5 = 864 px.
        int dialogWidth = 4*DisplayUtils.getScreenWidth(context)/5;
        layoutParams.width = dialogWidth;
        getWindow().setAttributes(layoutParams);
	}
	
	/**
	 * Updates the progress bar and, if enabled, shows the given text as progress.
	 * @param current
	 * @param msg
	 * @param enablePercent
	 */
	public void updateProgressText( int current,String msg,boolean enablePercent) {
		if (null != progressBar && progressBar.getMax()!=0) {
			progressBar.setProgress(current);	
			if(progressText !=null && enablePercent && progressBar.getMax()>0){	
				progressText.setText(msg);
			}
		}
	}
	
	public void updateProgressPercent( int current,boolean enablePercent) {
		if (null != progressBar && progressBar.getMax()!=0) {
			progressBar.setProgress(current);	
			if(progressText !=null && enablePercent && progressBar.getMax()>0){	
				// Integer division truncates: current 37 of max 120 gives 3700/120 = 30, shown as
				// "30%"; current*100 overflows an int above about 21.4 million.
				int percent = current*100/progressBar.getMax();
				progressText.setText(String.valueOf(percent)+"%");
			}
		}
	}
	
	
}
