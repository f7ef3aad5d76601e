/*
 * An ImageView whose height follows its width at the drawable's aspect ratio.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewFitW extends ImageView {
    
    public ImageViewFitW(Context context) {
        super(context);
    }

    public ImageViewFitW(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The height spec is ignored: width 1080 with a 400x300 drawable gives ceil(810.0) =
            // 810. Without a drawable, the normal ImageView measure applies.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, (int) Math.ceil((float) width
                    * (float) drawable.getIntrinsicHeight()
                    / (float) drawable.getIntrinsicWidth()));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
}
