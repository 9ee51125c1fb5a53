/*
 * Stand-in for Baidu's map SDK class MapStatus: a snapshot of the map's centre (target), zoom level,
 * overlook and the visible bounds.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {

	public final LatLng target;
	public final float zoom;
	public final float overlook;
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom, float overlook, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.overlook = overlook;
		this.bound = bound;
	}

	public static final class Builder {
		private float zoom = 12, overlook;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder overlook(float overlook) {
			this.overlook = overlook;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(null, zoom, overlook, null);
		}
	}
}
