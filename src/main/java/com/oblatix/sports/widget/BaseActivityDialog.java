/*
 * Dialog themed with CommonDialog whose owner is the activity passed in.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.app.Dialog;

import com.geonaute.geyeconnect.R;

/**
 * Dialog owned by the activity that shows it, with the common dialog theme.
 */
public class BaseActivityDialog extends Dialog {

	public BaseActivityDialog(Activity activity) {
		super(activity, R.style.CommonDialog);
		// Lets getOwnerActivity return the activity that created this dialog.
		setOwnerActivity(activity);
	}
}
