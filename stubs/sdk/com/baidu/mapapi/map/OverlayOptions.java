/*
 * Stand-in for Baidu's map SDK class OverlayOptions: the description BaiduMap.addOverlay turns into
 * an Overlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay create();
}
