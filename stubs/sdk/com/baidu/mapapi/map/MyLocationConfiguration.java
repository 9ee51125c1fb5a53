/*
 * Stand-in for Baidu's map SDK class MyLocationConfiguration: how the my-location layer is drawn
 * (mode, whether the icon turns with the direction, the icon).
 */
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
