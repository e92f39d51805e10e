/*
 * Holds a name and a pair of coordinates, fixed at construction; only the coordinates can be read
 * back, because the name has no getter.
 */
package com.ixririx.ioicommunity.merchant;

/**
 * A named point on the store map.
 */
public class MapMarkerPosition {

    private final String name;
    private final double latitude;
    private final double longitude;

    public MapMarkerPosition(String name, double latitude, double longitude) {
        this.name = name;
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
