/*
 * Immutable latitude and longitude pair; both values are set in the constructor and only read
 * afterwards.
 */
package com.yy.location;

public class LocationInfo {

    private final double mLatitude;
    private final double mLongitude;

    public LocationInfo(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
