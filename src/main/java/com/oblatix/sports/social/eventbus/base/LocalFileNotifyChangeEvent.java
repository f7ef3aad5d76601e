/*
 * Event with no fields; receiving it is the whole message, since it carries no data.
 */
package com.oblatix.sports.social.eventbus.base;

public class LocalFileNotifyChangeEvent {
	
	public LocalFileNotifyChangeEvent() {

	}

}
