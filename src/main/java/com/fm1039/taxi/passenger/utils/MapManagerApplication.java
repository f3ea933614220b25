/*
 * Holds the app-wide map manager and its key as public fields that other classes set and read. The
 * nested listener receives the map engine's network and permission callbacks and ignores both.
 */
package com.fm1039.taxi.passenger.utils;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * 描述:应用入口, 保存全局唯一的地图管理器(HomeActivity第一次创建时初始化)
 */
public class MapManagerApplication extends Application {

	/** 地图管理器, HomeActivity为null时创建并init */
	public BMapManager mBMapMan = null;
	/** 地图的授权Key (占位) */
	public String mStrKey = "YOUR_MAP_KEY";

	/**
	 * 地图引擎的网络与授权状态回调, 这里不做处理
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}
}
