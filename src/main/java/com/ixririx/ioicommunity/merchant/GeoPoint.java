/*
 * Holds a latitude and longitude pair that callers read through two getters.
 */
package com.ixririx.ioicommunity.merchant;

public class GeoPoint
{
    private Double latitude;
    private Double longitude;

    public GeoPoint(String address, Double latitude, Double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * With no arguments both coordinates start at 0.0.
     */
    public GeoPoint()
    {
        this.latitude = 0.0;
        this.longitude = this.latitude;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }
}
