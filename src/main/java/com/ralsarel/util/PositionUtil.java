/*
 * Converts coordinates between BD-09, GCJ-02 and WGS-84 with static functions. BD-09 input is
 * first turned into GCJ-02 by a polar correction; the GCJ-02 offset is then estimated with
 * transform and removed. Every result is a new Gps built as (latitude, longitude), and points
 * outside the outOfChina box pass through the offset step unchanged.
 */
package com.ralsarel.util;

/**
 * 坐标系转换：百度 BD-09 → 火星 GCJ-02 → WGS-84（导航用）
 */
public class PositionUtil {

	public static final double pi = 3.1415926535897932384626;
	public static final double x_pi = pi * 3000.0 / 180.0;
	/** 长半轴 */
	public static final double a = 6378245.0;
	/** 扁率 */
	public static final double ee = 0.00669342162296594323;

	/** BD-09 → WGS-84 */
	public static Gps bd09_To_Gps84(double bd_lat, double bd_lon) {
		Gps gcj02 = bd09_To_Gcj02(bd_lat, bd_lon);
		return gcj_To_Gps84(gcj02.getWgLat(), gcj02.getWgLon());
	}

	/** BD-09 → GCJ-02 */
	public static Gps bd09_To_Gcj02(double bd_lat, double bd_lon) {
		// Works in polar form about a shifted origin: the radius and the angle each get a small
		// sinusoidal correction, then sin and cos of the angle give latitude and longitude.
		double x = bd_lon - 0.0065, y = bd_lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		return new Gps(z * Math.sin(theta), z * Math.cos(theta));
	}

	/** GCJ-02 → WGS-84（减去偏移量） */
	public static Gps gcj_To_Gps84(double lat, double lon) {
		Gps gps = transform(lat, lon);
		// One-step inverse: the offset is evaluated at the GCJ-02 point itself and subtracted,
		// giving input − (transform(input) − input). Outside the box, transform returns the input,
		// so for example (40.0, 10.0) comes back as (40.0, 10.0).
		return new Gps(lat * 2 - gps.getWgLat(), lon * 2 - gps.getWgLon());
	}

	/** WGS-84 坐标 (lat, lon) 加上偏移后的 GCJ-02 坐标 */
	private static Gps transform(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new Gps(lat, lon);
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Turns the offsets into degrees by dividing by pi/180 times the ellipsoid's meridian
		// radius a(1−ee)/(1−ee·sin²φ)^1.5 for latitude, and times the parallel radius a·cos
		// φ/√(1−ee·sin²φ) for longitude.
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		return new Gps(lat + dLat, lon + dLon);
	}

	/** 国外的坐标没有偏移 */
	private static boolean outOfChina(double lat, double lon) {
		// A plain rectangle in degrees; any point outside it gets no offset at all.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
				* Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}
}
