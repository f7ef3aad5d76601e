/*
 * Prints both device identifiers for a planted ANDROID_ID and Wi-Fi MAC, stores them in a
 * UserInfo, and round-trips that record through Thrift's tuple protocol, printing the byte count
 * and the decoded copy.
 */
package app.identity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TTupleProtocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** README example: mvn -B test -Dtest=IdentityExample */
@RunWith(RobolectricTestRunner.class)
public class IdentityExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the emulated device's ANDROID_ID and Wi-Fi MAC
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		Identifier md5 = new IdMd5Identifier(context), mac = new MacIdentifier(context);
		System.out.println(md5.getName() + " = " + md5.fetchId() + ", " + mac.getName() + " = " + mac.fetchId());

		UserInfo user = new UserInfo();
		user.gender = Gender.MALE;
		user.age = 34;
		// Assigning the public field leaves Thrift's presence flag for a primitive unset, so it is
		// raised by hand; without it, age would be left out of the bytes.
		user.setAgeSet(true);
		user.id = md5.fetchId();
		user.source = mac.getName();
		// Both ends use the tuple factory; its compact form carries no field headers, so reading
		// with another protocol would not decode.
		byte[] bytes = new TSerializer(new TTupleProtocol.Factory()).serialize(user);
		UserInfo back = new UserInfo();
		new TDeserializer(new TTupleProtocol.Factory()).deserialize(back, bytes);
		System.out.println("read back (" + bytes.length + " bytes): " + back);
	}
}
