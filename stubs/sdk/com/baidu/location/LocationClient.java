/*
 * Stand-in for Baidu's location SDK class LocationClient: gives location fixes to its listeners on
 * the main thread, one right after start() or requestLocation() and then one every scan span
 * (if >= 1000 ms) until stop(). The fix comes from the system property "baidu.location":
 * "lat,lng,address" (default 39.0851,117.1994,天津市和平区南京路), or "fail" for a failed fix
 * (TypeServerError).
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String SETTING = "baidu.location";
	private static final String DEFAULT_FIX = "39.0851,117.1994,天津市和平区南京路";

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			deliver();
			if (started && option.scanSpan >= 1000) {
				main.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored here; the real client uses it to reach the SDK's location service.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		if (!started) {
			started = true;
			main.post(scan);
		}
	}

	public void stop() {
		started = false;
		main.removeCallbacksAndMessages(null);
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for a fix now; returns 0 when asked, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					deliver();
				}
			}
		});
		return 0;
	}

	private void deliver() {
		BDLocation fix = fix();
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(fix);
		}
	}

	private BDLocation fix() {
		String s = System.getProperty(SETTING, DEFAULT_FIX).trim();
		if (s.equals("fail")) {
			return new BDLocation(BDLocation.TypeServerError, Double.MIN_VALUE, Double.MIN_VALUE, 0, new Address(null));
		}
		String[] f = s.split(",", 3);
		String address = option.isNeedAddress && f.length > 2 ? f[2].trim() : null;
		return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(f[0].trim()),
				Double.parseDouble(f[1].trim()), 30, new Address(address));
	}
}
