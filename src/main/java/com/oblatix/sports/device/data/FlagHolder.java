/*
 * Mutable box for one public boolean flag, set by the constructor.
 */
package com.oblatix.sports.device.data;

public class FlagHolder {
    public boolean enabled = false;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
