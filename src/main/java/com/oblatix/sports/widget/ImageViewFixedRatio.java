/*
 * An ImageView sized to a fixed height-to-width ratio taken from XML, with a thin translucent
 * border drawn over the image.
 */
package com.oblatix.sports.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.geonaute.geyeconnect.R;

public class ImageViewFixedRatio extends ImageView
{
    private float ratio = 1.0f;
    private Paint borderPaint = new Paint();
    /**
     * Covers the whole measured view; onMeasure updates it and onDraw strokes its outline.
     */
    protected RectF contentRect = new RectF();

    public ImageViewFixedRatio(Context context)
    {
        // Keeps the default ratio of 1.0, because no attributes are read here.
        super(context);
    }

    public ImageViewFixedRatio(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageViewFixedRatio);
        // The default 1.0 keeps the view square.
        ratio = ta.getFloat(R.styleable.ImageViewFixedRatio_ratio, 1.0f);
        ta.recycle();
    }

    public float getRatio()
    {
        return ratio;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The border is drawn after the image so that it stays on top.
        super.onDraw(canvas);
        //draw border
        borderPaint.setColor(0x14000000);       // 8%
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        canvas.drawRect(contentRect, borderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is width times ratio, truncated: 300 px at ratio 0.75 gives 225. The height
        // spec is ignored.
        int height = (int) (width * ratio);
        setMeasuredDimension(width, height);
        contentRect.set(0, 0, width, height);
    }
}
