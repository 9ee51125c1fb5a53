/*
 * Stand-in for Baidu's map SDK class MapStatusUpdate: a change to the map status (new centre, new
 * zoom level or a zoom step), applied by BaiduMap.setMapStatus / animateMapStatus.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	private final LatLng target;
	private final float zoom;
	private final float zoomBy;

	MapStatusUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	void applyTo(BaiduMap map) {
		if (target != null) {
			map.target = target;
		}
		float z = (Float.isNaN(zoom) ? map.zoom : zoom) + zoomBy;
		map.zoom = Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, z));
	}
}
