/*
 * Holds a named point of interest with float x and y coordinates.
 */
package com.ralsarel.carpark.entity;

public class Poi {
	public String name; 
	public float x,y;

}
