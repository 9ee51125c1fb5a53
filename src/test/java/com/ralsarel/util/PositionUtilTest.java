package com.ralsarel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MaperActivity's navigation turns the parking's BD-09 point into WGS-84 through these two steps. */
public class PositionUtilTest {
	@Test
	public void stepsMatchPublishedReferenceValues() {
		// reference values of the common BD-09 / GCJ-02 / WGS-84 transform, input (39.915, 116.404)
		Gps gcj = PositionUtil.bd09_To_Gcj02(39.915, 116.404);
		// A tolerance of 1e-9 degrees is about 0.1 mm on the ground.
		assertEquals(39.90865673957631, gcj.getWgLat(), 1e-9);
		assertEquals(116.39762729119315, gcj.getWgLon(), 1e-9);
		Gps wgs = PositionUtil.gcj_To_Gps84(39.915, 116.404);
		assertEquals(39.91359571849836, wgs.getWgLat(), 1e-9);
		assertEquals(116.39775550083061, wgs.getWgLon(), 1e-9);
		Gps both = PositionUtil.bd09_To_Gps84(39.915, 116.404);
		Gps stepwise = PositionUtil.gcj_To_Gps84(gcj.getWgLat(), gcj.getWgLon());
		// Zero tolerance: the combined call must equal the two steps chained exactly.
		assertEquals(stepwise.getWgLat(), both.getWgLat(), 0);
		assertEquals(stepwise.getWgLon(), both.getWgLon(), 0);
	}
}
