/*
 * Shows or hides a container that displays the camera USB connection message in its text_shut_down
 * view.
 */
package com.oblatix.sports.device.utils;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;

public class UsbTipOverlay {
    private Activity activity;
    private RelativeLayout container;
    private TextView shutDownText;
    public volatile boolean enabled = true;
    private boolean locked = false;

    public UsbTipOverlay(Activity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
        // The container must hold a text_shut_down view, or show() fails on a null text view.
        this.shutDownText = (TextView) this.container.findViewById(R.id.text_shut_down);
    }

    public void show() {

        this.container.setVisibility(View.VISIBLE);
        // The message is set on every show.
        shutDownText.setText(R.string.camera_usb_pc);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Hides the container only when it is visible; calling it again does nothing.
     */
    public void hide() {
        if (this.container.getVisibility() == View.VISIBLE) {
            this.container.setVisibility(View.GONE);
        }
    }

}
