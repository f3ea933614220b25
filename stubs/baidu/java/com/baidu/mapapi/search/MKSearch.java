// Stand-in for the map SDK's MKSearch (the map search server): a small working replacement.
// Places come from a plain list, the file named by the system property "stub.places"
// (default "stubs/data/places.txt", relative to the working directory); each line is
// city|name|street|streetNumber|lat|lon (degrees, empty streetNumber = none), '#' starts a comment.
// - suggestionSearch: the places in that city whose name contains the key (none: null, error 100);
// - reverseGeocode: the address of the nearest place (no point or no place: null, error 100);
// - drivingSearch: one plan with one route start -> corner (start's lat, end's lon) -> end,
//   its length in metres along those legs (a node without a point: null, error 100).
// Each answer is posted to the listener on the main looper, as the real service answers.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MKSearch {

	private static final int ERROR = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	private int drivingPolicy;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/**
	 * Stored only: every route is the same two-leg path, while the real search picks its route by
	 * this policy.
	 */
	public void setDrivingPolicy(int policy) {
		drivingPolicy = policy;
	}

	public void suggestionSearch(String key, String city) {
		List<MKSuggestionInfo> found = new ArrayList<MKSuggestionInfo>();
		for (String[] place : places()) {
			if ((city == null || place[0].contains(city)) && place[1].contains(key)) {
				MKSuggestionInfo info = new MKSuggestionInfo();
				info.city = place[0];
				info.key = place[1];
				found.add(info);
			}
		}
		final MKSuggestionResult result = found.isEmpty() ? null : new MKSuggestionResult(found);
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onGetSuggestionResult(result, result == null ? ERROR : 0);
			}
		});
	}

	public void reverseGeocode(GeoPoint point) {
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		if (point != null) {
			for (String[] place : places()) {
				double d = distance(point, pointOf(place));
				if (d < best) {
					best = d;
					nearest = place;
				}
			}
		}
		MKAddrInfo info = null;
		if (nearest != null) {
			info = new MKAddrInfo();
			info.addressComponents = new MKGeocoderAddressComponent();
			info.addressComponents.city = nearest[0];
			info.addressComponents.street = nearest[2].isEmpty() ? null : nearest[2];
			info.addressComponents.streetNumber = nearest[3].isEmpty() ? null : nearest[3];
		}
		final MKAddrInfo result = info;
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onGetAddrResult(result, result == null ? ERROR : 0);
			}
		});
	}

	/**
	 * The city arguments are not read here; the real search uses them to resolve nodes given by
	 * name.
	 */
	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		MKDrivingRouteResult route = null;
		if (start.pt != null && end.pt != null) {
			GeoPoint corner = new GeoPoint(start.pt.getLatitudeE6(), end.pt.getLongitudeE6());
			int metres = (int) Math.round(distance(start.pt, corner) + distance(corner, end.pt));
			MKRoute r = new MKRoute(Arrays.asList(start.pt, corner, end.pt), metres);
			route = new MKDrivingRouteResult(start,
					Collections.singletonList(new MKRoutePlan(Collections.singletonList(r))));
		}
		final MKDrivingRouteResult result = route;
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, result == null ? ERROR : 0);
			}
		});
	}

	private static List<String[]> places() {
		String file = System.getProperty("stub.places", "stubs/data/places.txt");
		List<String[]> places = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					places.add(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("place list " + file, e);
		}
		return places;
	}

	private static GeoPoint pointOf(String[] place) {
		return new GeoPoint((int) (Double.parseDouble(place[4]) * 1E6), (int) (Double.parseDouble(place[5]) * 1E6));
	}

	/** Great-circle distance in metres (haversine). */
	private static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
