// Stand-in for the location SDK's LocationClient (the device): once started, it reports the
// position in the system property "stub.location" ("lat,lon" in degrees) to its listeners on the
// main looper, first right after start(), then every scan span ms, until stop(). Without the
// property it reports nothing (it looks again each scan span).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int scanSpan;

	private final Runnable scan = new Runnable() {

		@Override
		public void run() {
			String setting = System.getProperty("stub.location");
			if (setting != null) {
				String[] latLon = setting.split(",");
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(new BDLocation(Double.parseDouble(latLon[0].trim()),
							Double.parseDouble(latLon[1].trim())));
				}
			}
			// Any positive span repeats here, while the real client locates only once when the
			// span is under 1000 ms.
			if (scanSpan > 0) {
				handler.postDelayed(this, scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		scanSpan = option.scanSpan;
	}

	public void start() {
		handler.post(scan);
	}

	public void stop() {
		handler.removeCallbacks(scan);
	}
}
