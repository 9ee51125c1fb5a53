/*
 * Stand-in for Baidu's map SDK class BaiduMapOptions: start options for a MapView made in code
 * (initial status, compass, zoom controls).
 */
package com.baidu.mapapi.map;

public final class BaiduMapOptions {

	MapStatus mapStatus;
	boolean compassEnabled = true;
	boolean zoomControlsEnabled = true;

	public BaiduMapOptions mapStatus(MapStatus status) {
		mapStatus = status;
		return this;
	}

	public BaiduMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
