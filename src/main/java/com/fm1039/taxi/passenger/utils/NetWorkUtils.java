/*
 * Answers whether the device has an active, connected network by asking the system
 * ConnectivityManager.
 */
package com.fm1039.taxi.passenger.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 描述:网络状态
 */
public class NetWorkUtils {

	/**
	 * 判断当前是否有可用的网络连接
	 * 
	 * @param context
	 * @return 有活动网络且已连接时为true
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 没有任何网络时getActiveNetworkInfo返回null
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that is present but not yet connected also gives false.
		return info != null && info.isConnected();
	}
}
