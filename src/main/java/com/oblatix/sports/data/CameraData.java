/*
 * Provides an empty static reset hook, so calling reset has no effect.
 */
package com.oblatix.sports.data;

/**
 * Per-connection camera state, cleared before each new camera connection. No camera state is
 * cached between connections yet, so reset has nothing to clear.
 */
public class CameraData {
	public static void reset() {
	}
}
