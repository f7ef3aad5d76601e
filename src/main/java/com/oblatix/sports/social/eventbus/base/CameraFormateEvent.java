/*
 * Plain event object with one public formatted flag, which stays false until something sets it.
 */
package com.oblatix.sports.social.eventbus.base;

public class CameraFormateEvent {
	public boolean formatted = false;

	public CameraFormateEvent() {
		formatted = false;
	}

}
