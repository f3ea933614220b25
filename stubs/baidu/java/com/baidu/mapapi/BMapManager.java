// Stand-in for the map SDK's BMapManager: keeps the key and listener it is given; checks no key
// and reports nothing.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private final Context context;
	private String key;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		this.listener = listener;
		return true;
	}
}
