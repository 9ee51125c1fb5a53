/*
 * Holds the state of one car lock: its number, address, unlock status, binding flag, connection
 * and tag flags, MAC and last click time.
 */
package com.ralsarel.carpark.entity;

import java.io.Serializable;

public class MyCarCloseDevice implements Serializable{
	public String carclosenum;
	public String str;
	public String address;
	//解锁状态
	public String stat;
	//是否绑定
	public boolean ismy;
	public long clicktime;
	public String opstatus;
	public String result;
	public boolean isconnect,istag;
	public int tagtype;
	public String mac;
	public String tagString;
}
