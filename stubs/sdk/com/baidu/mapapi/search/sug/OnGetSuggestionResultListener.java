/*
 * Stand-in for Baidu's search SDK interface OnGetSuggestionResultListener: receives SuggestionSearch
 * answers on the main thread.
 */
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {

	void onGetSuggestionResult(SuggestionResult result);
}
