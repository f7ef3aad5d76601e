/*
 * Checks the settings screen reached from the main screen. It must show the version label and show
 * the firmware-upgrade tip only on row 1 while the upgrade flag is set. Each of the three rows
 * must open its own activity. A second test checks that the agreement screen loads its
 * string-resource URL in a WebViewEx with a CompatWebViewClient and JavaScript enabled.
 */
package com.oblatix.sports.social.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.geonaute.geyeconnect.R;
import com.oblatix.sports.app.MainActivity;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeChecker;
import com.oblatix.sports.widget.CompatWebViewClient;
import com.oblatix.sports.widget.WebViewEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	@After
	public void clearFlag() {
		// Resets the flag the first test sets, so later tests start with it off.
		FirmwareUpgradeChecker.getInstance().saveUpgradeFlag(false);
	}

	@Test
	public void rowsOpenTheirScreensWithVersionAndFirmwareTip() {
		FirmwareUpgradeChecker.getInstance().saveUpgradeFlag(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.app_settings).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The settings screen is built from the intent the main screen started.
		AppSettings settings = Robolectric.buildActivity(AppSettings.class, open).setup().get();
		assertEquals("Version: V1.0", ((TextView) settings.findViewById(R.id.app_version_name)).getText().toString());
		ListView list = (ListView) settings.findViewById(R.id.list_setting);
		// Row 0 keeps its tip hidden even with the flag set, while row 1 shows it.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_device_upgrade_tip).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_device_upgrade_tip).getVisibility());
		Class<?>[] screens = {ConnectHelpHtmlActivity.class, DeviceFirmWareCheckDownLoadActivity.class, RegisterDealActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// Rows 0 to 2 are clicked in order and must start the screens listed above. Row 0 also
			// passes the bundled guide page, ending in a bare question mark, as its data.
			shadowOf(list).performItemClick(i);
			Intent next = shadowOf(settings).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i == 0) assertEquals("file:///android_asset/guide/index.html?", next.getDataString());
		}
	}

	@Test
	public void agreementPageLoadsInWebViewEx() {
		RegisterDealActivity deal = Robolectric.buildActivity(RegisterDealActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterDealActivity.class)).setup().get();
		WebViewEx web = (WebViewEx) deal.findViewById(R.id.provisiont_wv);
		assertEquals(deal.getString(R.string.service_agreement_urls), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient() instanceof CompatWebViewClient);
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}
}
