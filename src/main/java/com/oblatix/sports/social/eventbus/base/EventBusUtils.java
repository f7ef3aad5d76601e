/*
 * Builds a DownLoadFirmWareEvent from a state and a progress value, then posts it on greenrobot's
 * default EventBus so every registered subscriber for that type receives it.
 */
package com.oblatix.sports.social.eventbus.base;

import de.greenrobot.event.EventBus;

public class EventBusUtils {

	public static void postFirmWareEvent(int state, int progress) {
		DownLoadFirmWareEvent event = new DownLoadFirmWareEvent();
		event.state = state;
		event.progress = progress;
		EventBus.getDefault().post(event);
	}
}
