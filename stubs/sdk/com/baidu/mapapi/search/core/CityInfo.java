/*
 * Stand-in for Baidu's search SDK class CityInfo: a city where a POI search found hits.
 */
package com.baidu.mapapi.search.core;

public class CityInfo {

	public String city;
	public int num;
}
