/*
 * Stand-in for Baidu's search SDK class PoiSearch: POI search by city or nearby. The app only makes
 * one and sets its listener (it never starts a POI search), so no search methods are provided.
 */
package com.baidu.mapapi.search.poi;

public class PoiSearch {

	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}
}
