/*
 * Supplies the "idmd5" identifier by keeping the given Context and passing it to
 * DeviceUtil.getIdMd5 on each fetch.
 */
package app.identity;

import android.content.Context;

/**
 * idmd5 设备标识
 */
public class IdMd5Identifier extends Identifier {
    private Context context;
    public IdMd5Identifier(Context context) {
        super("idmd5");
        this.context = context;
    }

    @Override
    public String fetchId() {
        return DeviceUtil.getIdMd5(context);
    }
}
