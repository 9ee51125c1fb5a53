/*
 * Robolectric tests for the map tab of HomeActivity against a backend that is started once per
 * class. Each test sets the baidu.location system property to a fix, given as "lat,lng,address" or
 * "fail". It then launches HomeActivity, polls its map's markers, and checks the search box text,
 * the marker positions and icons, and the parking list sent on to ChoiceClosecarActivity. Every
 * test clears the property in finally, so a fix never leaks into the next test.
 */
package com.pelbevan.periodparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.ralsarel.carpark.activity.ChoiceClosecarActivity;
import com.ralsarel.carpark.activity.HomeActivity;
import com.ralsarel.carpark.activity.PoiSearchActivity;
import com.ralsarel.util.IconGenerator;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import stubs.host.Host;

/** The map tab of HomeActivity; the fix is the seeded 古莲花池 (no parkings), 直隶总督署 (TJ0401, TJ0402) lies next to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarparkMaperFragmentTest {
	/**
	 * Latitude, longitude and address, in the form home() puts into the property; the tests expect
	 * the address part in the search box.
	 */
	static final String FIX = "38.8707,115.4960,保定市莲池区裕华西路";

	@BeforeClass
	public static void backend() throws Exception {
		Host.startBackend();
	}

	/**
	 * The property is set before setup(), which takes the activity through create, start and
	 * resume, so the first location request already sees it.
	 */
	static HomeActivity home(String fix) {
		Host.prepare(RuntimeEnvironment.getApplication());
		System.setProperty("baidu.location", fix);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
	}

	@SuppressWarnings("unchecked")
	static List<Marker> markers(HomeActivity home) throws Exception {
		// Reaches the map's private markersByZ by reflection; the tests treat its order as draw
		// order, so index 0 lies under index 1 and the nearest place is last.
		Method m = BaiduMap.class.getDeclaredMethod("markersByZ");
		m.setAccessible(true);
		return (List<Marker>) m.invoke(((MapView) home.findViewById(R.id.bmapView)).getMap());
	}

	static Bitmap icon(Marker marker) throws Exception {
		// Reads the private icon field so the drawn bitmap can be compared pixel for pixel, with
		// sameAs, against one built by IconGenerator.
		Field f = Marker.class.getDeclaredField("icon");
		f.setAccessible(true);
		return ((com.baidu.mapapi.map.BitmapDescriptor) f.get(marker)).getBitmap();
	}

	static boolean at(Marker m, double lat, double lng) {
		// Tolerance of 1e-4 degrees on each axis: 38.87071 matches 38.8707, but 38.8709 does not.
		return Math.abs(m.getPosition().latitude - lat) < 1e-4 && Math.abs(m.getPosition().longitude - lng) < 1e-4;
	}

	static String searchText(HomeActivity home) {
		return ((TextView) home.findViewById(R.id.searchkey)).getText().toString();
	}

	static JSONArray sentList(HomeActivity home) throws Exception {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts rather than the same one again.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ChoiceClosecarActivity.class.getName(), next.getComponent().getClassName());
		// The info extra carries the place's parkings as a JSON array string.
		return new JSONArray(next.getStringExtra("info"));
	}

	@Test
	public void fixShowsAddressAndOneMarkerPerPlace() throws Exception {
		try {
			HomeActivity home = home(FIX);
			// Two markers means one for each seeded place near the fix.
			assertTrue(Host.waitFor(() -> markers(home).size() == 2, 20));
			assertEquals("保定市莲池区裕华西路", searchText(home));
			// the nearest place comes last: drawn on top, and the map rests on it
			List<Marker> ms = markers(home);
			// 直隶总督署 (38.8663,115.4936) comes first; 古莲花池 at the fix is nearest and so comes last.
			assertTrue(at(ms.get(0), 38.8663, 115.4936) && at(ms.get(1), 38.8707, 115.4960));
			IconGenerator g = new IconGenerator(home);
			g.initpoiview();
			// 直隶总督署 shows 2 of 2 parkings free; 古莲花池, which has none, shows 暂无空闲 with an empty
			// third line.
			assertTrue(icon(ms.get(0)).sameAs(g.makeIcon("直隶总督署", "2", "共2个车位")));
			assertTrue(icon(ms.get(1)).sameAs(g.makeIcon("古莲花池", "暂无空闲", "")));
			BaiduMap map = ((MapView) home.findViewById(R.id.bmapView)).getMap();
			assertEquals(38.8707, map.getMapStatus().target.latitude, 1e-4);
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void markerTapAndSendOpenThePlacesParkings() throws Exception {
		try {
			// the fix stands at 直隶总督署, 古莲花池 lies farther off
			HomeActivity home = home("38.8663,115.4936,保定市莲池区裕华西路");
			assertTrue(Host.waitFor(() -> markers(home).size() == 2, 20));
			BaiduMap map = ((MapView) home.findViewById(R.id.bmapView)).getMap();
			// Tapping 直隶总督署 sends its two parkings in seeded order.
			map.performMarkerClick(markers(home).get(1));
			JSONArray parks = sentList(home);
			assertEquals(2, parks.length());
			assertEquals("TJ0401", parks.getJSONObject(0).getString("pl_ID"));
			assertEquals("TJ0402", parks.getJSONObject(1).getString("pl_ID"));
			map.performMarkerClick(markers(home).get(0));
			// 古莲花池 has no parkings, so its tap sends an empty array.
			assertEquals(0, sentList(home).length());
			// 附近车位 sends the nearest place's list
			home.findViewById(R.id.btn_sendmsg).performClick();
			assertEquals(parks.toString(), sentList(home).toString());
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void failedFixAsksAtTheFallbackAndLocationButtonAsksAgain() throws Exception {
		try {
			// "fail" makes the fix fail, and the screen queries around its fallback point instead.
			HomeActivity home = home("fail");
			// type 1 with longitude first: the backend still finds the places around the fallback point near Tianjin
			assertTrue(Host.waitFor(() -> markers(home).stream().anyMatch(m -> at(m, 39.0851, 117.1994)), 20));
			assertEquals("定位失败", searchText(home));
			// The property is changed before the tap, so the renewed request gets the real fix.
			System.setProperty("baidu.location", FIX);
			home.findViewById(R.id.btn_location).performClick();
			// Index 1 at the fix shows that markers around the new fix replaced the fallback ones,
			// with the nearest place last.
			assertTrue(Host.waitFor(() -> markers(home).size() == 2 && at(markers(home).get(1), 38.8707, 115.4960), 20));
			assertEquals("保定市莲池区裕华西路", searchText(home));
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void searchBoxPicksAPlaceAndTheMapAsksThere() throws Exception {
		try {
			HomeActivity home = home(FIX);
			assertTrue(Host.waitFor(() -> markers(home).size() == 2, 20));
			home.findViewById(R.id.searchkey).performClick();
			Intent search = shadowOf(home).getNextStartedActivity();
			assertEquals(PoiSearchActivity.class.getName(), search.getComponent().getClassName());
			// Robolectric only records the start, so the test builds PoiSearchActivity from the
			// recorded intent itself.
			PoiSearchActivity poi = Robolectric.buildActivity(PoiSearchActivity.class, search).setup().get();
			((TextView) poi.findViewById(R.id.poi_search_key)).setText("天津");
			ListView list = poi.findViewById(R.id.poi_search_list);
			// Four results for 天津; item 0 is 天津站.
			assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 4, 10));
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			assertEquals(Activity.RESULT_OK, shadowOf(poi).getResultCode());
			Intent picked = shadowOf(poi).getResultIntent();
			assertEquals("天津站", picked.getStringExtra("poiname"));
			// The x extra carries the latitude and the y extra the longitude, both as floats.
			assertEquals(39.1425f, picked.getFloatExtra("x", 0), 1e-4);
			assertEquals(117.2169f, picked.getFloatExtra("y", 0), 1e-4);
			// Feeds the picked place back into HomeActivity's result handling as if the search
			// screen had returned it.
			shadowOf(home).receiveResult(search, Activity.RESULT_OK, picked);
			assertEquals("天津站", searchText(home));
			// the places around 天津站 (the seeded 小白楼 among them) replace those around the fix
			assertTrue(Host.waitFor(() -> markers(home).stream().anyMatch(m -> at(m, 39.1120, 117.2160)), 20));
			// None of the markers left may sit on 古莲花池, the place nearest the device fix.
			assertTrue(markers(home).stream().noneMatch(m -> at(m, 38.8707, 115.4960)));
			// no later fix takes the map back to the device's location
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Host.settle(1000);
			assertEquals("天津站", searchText(home));
			assertTrue(markers(home).stream().anyMatch(m -> at(m, 39.1120, 117.2160)));
		} finally {
			System.clearProperty("baidu.location");
		}
	}
}
