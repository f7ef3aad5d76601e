// Stand-in for Google Maps: a marker, keeping its place and image.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Ignores the anchor, which Maps keeps for placing the icon.
	 */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
