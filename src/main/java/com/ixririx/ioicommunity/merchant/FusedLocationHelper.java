/*
 * Registers this object with the system LocationManager for each enabled provider when connect is
 * called and passes every fix it receives to the one LocationUpdateListener. Updates keep coming
 * until disconnect is called, so each connect needs a matching disconnect.
 */
package com.ixririx.ioicommunity.merchant;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Delivers the device's location to a screen while it is connected: the last known fix at once,
 * then each update from the network and GPS providers.
 */
public class FusedLocationHelper implements LocationListener {

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);
    }

    private final LocationManager locationManager;
    private final LocationUpdateListener listener;

    public FusedLocationHelper(Context context, LocationUpdateListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void connect() {
        try {
            // Network is tried before GPS, so when both hold a cached fix the listener gets the
            // network one first and the GPS one second; a disabled provider is skipped.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Updates come no more often than every 60000 ms, and only after a move of at
                    // least 10 metres.
                    locationManager.requestLocationUpdates(provider, 60000, 10, this);
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        listener.onLocationUpdate(last);
                    }
                }
            }
        } catch (SecurityException e) {
            // The first request that throws ends the loop, so any later provider is neither
            // registered nor read.
            Log.e("FusedLocationHelper", "no location permission");
        }
    }

    public void disconnect() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
