/*
 * Event carrying a firmware download state code and a progress value; AppSettings refreshes its
 * list only when the state is 3.
 */
package com.oblatix.sports.social.eventbus.base;

public class DownLoadFirmWareEvent {

	public int state;
	public int progress;
}
