/*
 * Plants an ANDROID_ID and a connected Wi-Fi MAC in Robolectric's device, then checks that
 * IdMd5Identifier and MacIdentifier return fixed strings for them.
 */
package app.identity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class IdentifierTest {
	@Test
	public void identifiersGiveMd5IdAndMac() {
		Context context = RuntimeEnvironment.getApplication();
		// The expected hex value below is tied to this exact id; changing one means changing the
		// other.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:1a:2b:3c:4d:5e");
		// The MAC is placed only on the WifiManager's current connection info, so that is where
		// the identifier must read it.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		assertEquals("900150983cd24fb0d6963f7d28e17f72", new IdMd5Identifier(context).fetchId());
		assertEquals("02:1a:2b:3c:4d:5e", new MacIdentifier(context).fetchId());
	}
}
