/*
 * Immutable map marker value: the constructor sets the name, coordinates and address once, and
 * only getters expose them.
 */
package com.ralsarel.carpark.sample;

/** 地图上显示的一个车位：name 为车位号 (pl_ID)，address 为车位名称 (park_NAME) */
public class DBMapData {

	private String name;
	private double latitude;
	private double longitude;
	private String address;

	public DBMapData(String name, double latitude, double longitude, String address) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}
}
