/*
 * Stand-in for Baidu's location SDK class Address: the street address of a location fix.
 */
package com.baidu.location;

public final class Address {

	public final String address;

	Address(String address) {
		this.address = address;
	}
}
