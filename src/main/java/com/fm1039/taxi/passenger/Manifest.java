/*
 * Exposes a single permission name as a compile-time string constant, nested in a permission
 * class.
 */
package com.fm1039.taxi.passenger;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
