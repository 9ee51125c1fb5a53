/*
 * Stand-in for Baidu's map SDK class BMapManager: starts and stops the SDK's native map engine.
 * The stand-in draws the map in Java (MapView) and has no engine, so init/destroy have nothing to do.
 */
package com.baidu.mapapi;

public class BMapManager {

	public static void init() {
	}

	public static void destroy() {
	}
}
