/*
 * Stand-in for Baidu's map SDK class MarkerOptions: position, icon and z-index of a Marker to add.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

	private LatLng position;
	private BitmapDescriptor icon;
	private int zIndex;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	@Override
	Overlay create() {
		if (position == null || icon == null) {
			throw new IllegalArgumentException("when you add a marker, you must set its position and icon");
		}
		return new Marker(position, icon, zIndex);
	}
}
