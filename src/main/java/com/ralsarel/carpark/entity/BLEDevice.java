/*
 * Holds one scanned device's name, MAC, signal strength (rssi), state, type and scan record; the
 * constructor takes mac last.
 */
package com.ralsarel.carpark.entity;

public class BLEDevice {
	public String name;
	public String mac;
	public int rssi;
	public String state;
	public String type;//车锁或停车位
	public String scanRecord;
	public BLEDevice(String name, int rssi,String type,String state,String scanRecord,String mac) {
		this.name = name;
		this.mac=mac;
		this.rssi = rssi;
		this.type=type;
		this.state=state;
		this.scanRecord=scanRecord;
	}
}
