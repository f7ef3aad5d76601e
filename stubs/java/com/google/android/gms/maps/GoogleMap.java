// Stand-in for Google Maps: the map keeps its markers and camera position and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraPosition cameraPosition;

	public interface CancelableCallback {
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	/**
	 * Moves at once, ignoring the duration and never calling the callback, unlike the animated
	 * move in Maps.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
