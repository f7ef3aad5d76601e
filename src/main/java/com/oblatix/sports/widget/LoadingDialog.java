/*
 * Shows a centred, lightly dimmed modal dialog with an animated image and an optional line of
 * text. Both constructors pass the caller's cancel settings to initView. initView inflates the
 * layout, decides whether the message line shows, and sets the window gravity and dim. setMessage
 * later changes or hides the line, and the image's animation starts each time the window gains
 * focus.
 */
package com.oblatix.sports.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;

public class LoadingDialog extends Dialog {
	private TextView messageView;
	/**
	 * Kept so that setMessage(int) can resolve string resources after construction.
	 */
	private Context  context;
	public LoadingDialog(Context context,Object message,boolean cancelable,boolean cancelOnTouchOutside) {
		super(context, R.style.CommonDialog);
		this.context = context;
        initView(context, message, cancelable, cancelOnTouchOutside);
	}

	public LoadingDialog(Context context,boolean cancelable,boolean cancelOnTouchOutside) {
		super(context, R.style.CommonDialog);
		this.context = context;
        initView(context, null, cancelable, cancelOnTouchOutside);
	}
	
	private void initView(Context context, Object message, boolean cancelable, boolean cancelOnTouchOutside) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_loaderprogress, null);
        
        messageView = (TextView) view.findViewById(R.id.message);
        // An Integer is treated as a string resource id and a CharSequence as literal text. Null
        // or empty text hides the line, and any other type leaves the layout's own visibility in
        // place.
        if (message != null) {
        	if(message instanceof Integer) {
        		messageView.setVisibility(View.VISIBLE);
                messageView.setText(((Integer)message).intValue());
        	} else if(message instanceof String || message instanceof CharSequence) {
        		if(!TextUtils.isEmpty((CharSequence)message)) {
        			messageView.setVisibility(View.VISIBLE);
                    messageView.setText((CharSequence)message);
        		} else {
        			messageView.setVisibility(View.GONE);
        		}
        		
        	}
        	
        } else {
            messageView.setVisibility(View.GONE);
        }
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        setContentView(view);
        
        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        layoutparams.gravity = Gravity.CENTER;
        layoutparams.dimAmount = 0.2F;
        getWindow().setAttributes(layoutparams);
        
    }
	
	public void setMessage(int resId) {
		// Resolves the id and hands it to setMessage(String), so an id whose string is empty hides
		// the line.
		setMessage(context.getResources().getString(resId));
	}
	
	public void setMessage(String messageText) {
		if (messageView != null) {
	        if (!TextUtils.isEmpty(messageText)) {
	            if (messageView.getVisibility() != View.VISIBLE)
	                messageView.setVisibility(View.VISIBLE);
	            messageView.setText(messageText);
	        } else {
	            if (messageView.getVisibility() != View.GONE)
	                messageView.setVisibility(View.GONE);
	        }
	    }
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			//	启动动画
			ImageView view = (ImageView) findViewById(R.id.imageView);
			AnimationDrawable anim = (AnimationDrawable)view.getBackground();
			anim.start();
		}
	}
}
