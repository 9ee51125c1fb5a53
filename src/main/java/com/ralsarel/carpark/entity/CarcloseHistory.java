/*
 * Holds one lock share history entry and maps its propect code to a label: 1 gives 抬起, 0 gives 落下,
 * and anything else, null included, gives 其他.
 */
package com.ralsarel.carpark.entity;

import java.io.Serializable;

public class CarcloseHistory implements Serializable {
	/**
	 * 车位分享状态
	 * 1：抬起
	 * 0：落下
	 */
	public String propect;
	//当前时间
	public String time;
	public String phonenum;
	/**
	 * 车位分享状态
	 * @return
	 */
	public String status(){
		String status="其他";
		if ("1".equals(propect)) {
			status="抬起";
		}else if ("0".equals(propect)) {
			status="落下";
		}
		return status;
	}
}
