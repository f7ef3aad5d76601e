/*
 * Holds the system audio service, fetched from the application's context when an instance is
 * built, and a mute flag that starts false.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.media.AudioManager;

import com.oblatix.sports.app.DomorApplication;

/**
 * mute setting manager
 *
 */
public class MuteManager {

	public AudioManager audioManager = (AudioManager)DomorApplication.getInstance().
		getContext().getSystemService(Context.AUDIO_SERVICE);
	
	public boolean muted = false;
	
	private static MuteManager instance = null;
}
