/*
 * Broadcast receiver that only writes two debug log lines for each broadcast and otherwise ignores
 * the intent.
 */
package com.oblatix.sports.social.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblatix.sports.common.Logger;

public class EventBusReceiver extends BroadcastReceiver {
	
	private static final String tag = Logger.getTag(EventBusReceiver.class);

	/**
	 * A public no-argument constructor lets the system instantiate the receiver itself.
	 */
	public EventBusReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(tag, "ConnectivityReceiver.onReceive()...");
		Logger.debug("haha", "ConnectivityReceiver.onReceive()...");
	}
}
