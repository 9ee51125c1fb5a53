/*
 * Stand-in for Baidu's map SDK class SDKInitializer: keeps the application context that the SDK's
 * other parts (e.g. BitmapDescriptorFactory.fromResource) need.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context appContext;

	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The context given to initialize; used by the stand-in's own classes. */
	public static Context getContext() {
		if (appContext == null) {
			throw new IllegalStateException("SDKInitializer.initialize(Context) has not been called");
		}
		return appContext;
	}
}
