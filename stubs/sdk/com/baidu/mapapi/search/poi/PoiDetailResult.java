/*
 * Stand-in for Baidu's search SDK class PoiDetailResult: the answer of a POI detail search.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
