/*
 * Stand-in for Baidu's search SDK interface OnGetPoiSearchResultListener: receives PoiSearch answers.
 */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {

	void onGetPoiResult(PoiResult result);

	void onGetPoiDetailResult(PoiDetailResult result);
}
