/*
 * Keeps a single shared Toast so each new message cancels the one showing instead of queueing
 * behind it; every overload ends in the text-and-duration form, with LENGTH_LONG as the default.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	
	private static Toast toast;
	
	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
	
	public static void showToast(Context context, int resId) {
		showToast(context, context.getResources().getString(resId));
	}
	
	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getResources().getString(resId), duration);
	}
	
	public static void showToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context context, String text, int duration) {
		cancelToast();
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
