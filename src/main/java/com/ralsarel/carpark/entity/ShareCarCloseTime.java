/*
 * Holds one share time slot: time text, weekday, int start and end, and an open flag.
 */
package com.ralsarel.carpark.entity;

import java.io.Serializable;

public class ShareCarCloseTime implements Serializable{
	/**
	 * 开放时间
	 */
	public String time;
	public String week;
	public int starttime,endtime;
	public boolean isopen;

}
