// Stand-in for the map SDK's MKGeneralListener: network and key state callbacks of the map manager.
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
