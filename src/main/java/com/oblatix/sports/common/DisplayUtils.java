/*
 * Returns the default display's width in pixels, read into DisplayMetrics through the window
 * service of the given Context.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // 取得窗口属性
        manager.getDefaultDisplay().getMetrics(outMetrics);// 窗口的宽度
        return outMetrics.widthPixels;
    }
}
