/*
 * Stand-in for Baidu's search SDK class SuggestionSearch: suggests places for a typed keyword. It
 * searches the place list baidu_places.txt on the class path (UTF-8, "name|city|district|lat|lng" a
 * line; none found, no hits): a place is a hit when its name contains the keyword (ignoring case),
 * nearest to the option's location first. The answer reaches the listener on the main thread.
 */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SuggestionSearch {

	private final Handler main = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener listener;

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (option == null || option.keyword == null) {
			throw new IllegalArgumentException("option or keyword can not be null");
		}
		// Unlike Baidu's SDK, which asks its server off the calling thread, this reads the place
		// list on the caller's thread and never uses option.city.
		final SuggestionResult result = new SuggestionResult(search(option));
		main.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetSuggestionResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
		main.removeCallbacksAndMessages(null);
	}

	private static List<SuggestionResult.SuggestionInfo> search(SuggestionSearchOption option) {
		List<SuggestionResult.SuggestionInfo> hits = new ArrayList<SuggestionResult.SuggestionInfo>();
		String keyword = option.keyword.trim().toLowerCase(Locale.ROOT);
		InputStream in = SuggestionSearch.class.getResourceAsStream("/baidu_places.txt");
		if (keyword.length() == 0 || in == null) {
			return hits;
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.trim().split("\\|");
				if (f.length == 5 && f[0].toLowerCase(Locale.ROOT).contains(keyword)) {
					SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
					info.key = f[0];
					info.city = f[1];
					info.district = f[2];
					info.pt = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
					hits.add(info);
				}
			}
			r.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		final LatLng from = option.location;
		if (from != null) {
			Collections.sort(hits, new Comparator<SuggestionResult.SuggestionInfo>() {
				@Override
				public int compare(SuggestionResult.SuggestionInfo a, SuggestionResult.SuggestionInfo b) {
					return Double.compare(distance(from, a.pt), distance(from, b.pt));
				}
			});
		}
		return hits;
	}

	/** Squared distance in degrees of latitude (longitude shrunk by the latitude's cosine). */
	private static double distance(LatLng a, LatLng b) {
		double dx = (b.longitude - a.longitude) * Math.cos(Math.toRadians(a.latitude));
		double dy = b.latitude - a.latitude;
		return dx * dx + dy * dy;
	}
}
