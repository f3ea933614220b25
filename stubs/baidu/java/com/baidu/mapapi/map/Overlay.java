// Stand-in for the map SDK's Overlay: the base type of the layers a MapView holds in getOverlays().
package com.baidu.mapapi.map;

public class Overlay {
}
