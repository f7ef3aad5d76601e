/*
 * Reads two device identifiers from system services: the ANDROID_ID setting, returned hashed as
 * lower-case MD5 hex, and the Wi-Fi MAC address, returned as the system reports it.
 */
package app.identity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * Device identifier values.
 */
public class DeviceUtil {

    /** MD5 (32 lower-case hex digits) of the device's ANDROID_ID, null when it has none. */
    public static String getIdMd5(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits, and Formatter treats a negative
            // byte as unsigned, so -1 gives "ff" and 10 gives "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Only a missing MD5 algorithm or UTF-8 charset can land here, and it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /** The Wi-Fi MAC address as the system reports it. */
    public static String getMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }
}
