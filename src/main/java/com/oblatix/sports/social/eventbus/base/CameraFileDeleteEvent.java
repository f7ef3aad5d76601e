/*
 * Plain event object with one public deleted flag, which stays false until something sets it.
 */
package com.oblatix.sports.social.eventbus.base;

public class CameraFileDeleteEvent {
	public boolean deleted = false;

	public CameraFileDeleteEvent() {
		deleted = false;
	}

}
