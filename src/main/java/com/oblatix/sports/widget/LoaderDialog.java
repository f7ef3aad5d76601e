/*
 * Keeps one shared loading dialog at a time. showLoader dismisses a still-showing previous
 * instance, then builds, configures and shows a new one owned by the given activity, with an
 * optional message and a lightly dimmed, centred window. dismissLoader and isLoaderShowing act
 * only when the shared instance belongs to the activity passed in, so one screen cannot close or
 * report another screen's loader. The spinner's frame animation is started from
 * onWindowFocusChanged.
 */
package com.oblatix.sports.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatix.sports.common.Logger;
import com.geonaute.geyeconnect.R;

public class LoaderDialog extends Dialog  {

	private final static String logTag = Logger.getTag(LoaderDialog.class);
	
	/**
	 * Holds the most recently shown loader; each showLoader call replaces it.
	 */
	private static LoaderDialog instance;

    public LoaderDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoaderDialog showLoader(Activity ownerActivity, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnKeyListener onKeyListener) {
    	if(instance != null && instance.isShowing() && instance.getWindow() != null){
    		Logger.debug(logTag,"mLoaderProgressDialog.getWindow() != null  ===" +String.valueOf(instance.getWindow() != null));
    		instance.dismiss();
    	}
    	instance = new LoaderDialog(ownerActivity, R.style.LoaderProgress);
    	
        instance.setOwnerActivity(ownerActivity);
        instance.setTitle("");
        instance.setContentView(R.layout.layout_loaderprogress);
        // A null or empty message hides the text view, so only the spinner shows.
        if (message == null || message.length() == 0) {
        	instance.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
        	TextView txt = (TextView) instance.findViewById(R.id.message);
        	txt.setText(message);
        }
        // The indeterminate argument controls back-key cancelling, and cancelable controls
        // cancelling by an outside touch.
        instance.setCancelable(indeterminate);
        instance.setCanceledOnTouchOutside(cancelable);
        
        WindowManager.LayoutParams params = instance.getWindow().getAttributes();
  		params.gravity = Gravity.CENTER;
        params.dimAmount = 0.2f;
        instance.getWindow().setAttributes(params);
        
        instance.setOnKeyListener(onKeyListener);
        instance.show();

        return instance;    
    }
    
    public static void dismissLoader(Activity ownerActivity){
    	if (instance != null && instance.isShowing() 
    			&& instance.getWindow() != null) {
    		Logger.debug(logTag,"mLoaderProgressDialog.getWindow() != null  ===" +String.valueOf(instance.getWindow() != null));
			// Compares by identity, so a loader owned by another activity is left showing.
			if (instance.getOwnerActivity() == ownerActivity) {
				instance.dismiss();
			}
		}
    }

    public static boolean isLoaderShowing(Activity ownerActivity){
    	   // Evaluates to true only when the instance exists, is showing, and is owned by
    	   // ownerActivity.
    	   return ((instance != null && instance.isShowing() && instance.getOwnerActivity() == ownerActivity) ? instance.isShowing() : false);
    }

    @Override
    public void onAttachedToWindow () {
    	super.onAttachedToWindow();
    }
    
    @Override
    public void onDetachedFromWindow () {
    	super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost, and requires the imageView background to be
        // an AnimationDrawable, or the cast fails.
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();
    }

}
