/*
 * Builds, once at class load, a table of 48 half-hour time labels.
 */
package com.ralsarel.app;

public class Constant {

	/** 半小时时段：下标 0 = 00:00 … 47 = 23:30，预约的开始/结束时段都是它的下标 */
	public static final String[] times = new String[48];

	static {
		for (int i = 0; i < 48; i++) {
			// e.g. i = 15 gives 15/2 = 7 and 1*30, so "07:30".
			times[i] = String.format("%02d:%02d", i / 2, (i % 2) * 30);
		}
	}
}
