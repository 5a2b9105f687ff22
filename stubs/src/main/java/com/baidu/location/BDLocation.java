/*
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): a position in degrees,
 * as the device's own location providers give it.
 */
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
