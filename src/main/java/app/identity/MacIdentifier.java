/*
 * Supplies the "mac" identifier by reading it from DeviceUtil.getMac with the stored Context. Any
 * exception from that lookup is swallowed, and the method returns null.
 */
package app.identity;

import android.content.Context;

/**
 * mac 设备标识
 */
public class MacIdentifier extends Identifier {
    private Context context;
    public MacIdentifier(Context context) {
        super("mac");
        this.context = context;
    }

    @Override
    public String fetchId() {
        try {
            return DeviceUtil.getMac(context);
        } catch(Exception e) {

        }
        return null;
    }
}
