/*
 * Stand-in for Baidu's search SDK class PoiResult: the answer of a POI search; with
 * AMBIGUOUS_KEYWORD it lists the other cities that have hits.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {

	private List<CityInfo> suggestCityList;

	public List<CityInfo> getSuggestCityList() {
		return suggestCityList;
	}
}
