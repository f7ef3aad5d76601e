/*
 * Mutable box for one public boolean flag, set by the constructor.
 */
package com.oblatix.sports.device.data;

public class BooleanHolder {
    public boolean enabled = false;

    public BooleanHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
