/*
 * Stand-in for Baidu's map SDK class MapPoi: a labelled place of the base map, passed to
 * OnMapClickListener.onMapPoiClick. The stand-in's base map has no labelled places.
 */
package com.baidu.mapapi.map;

public final class MapPoi {
}
