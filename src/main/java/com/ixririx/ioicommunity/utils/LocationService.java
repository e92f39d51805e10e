/*
 * Reads a one-off position when it is constructed. It checks the network and GPS providers and
 * registers itself for updates. It then takes the last known location, preferring the network
 * provider and using GPS only when the network gave none. The listener callbacks are empty, so the
 * stored position comes only from those last known fixes read in requestLocation. Although it
 * extends Service, it is built directly with a Context, and onBind returns null.
 */
package com.ixririx.ioicommunity.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationService extends Service implements LocationListener {

    private final Context context;
    protected LocationManager locationManager;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * True only once a fix has been read whose latitude and longitude are both non-zero.
     */
    boolean locationFound = false;

    Location lastLocation;
    double latitude;
    double longitude;

    public LocationService(Context context) {
        this.context = context;
        // The query runs at construction time; a missing location permission surfaces as an
        // exception that requestLocation catches and prints.
        requestLocation();
    }

    public boolean isLocationFound(){
        return locationFound;
    }

    public Location requestLocation(){
        try{

            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if(gpsEnabled || networkEnabled){
                if(networkEnabled){
                    // Asks for updates at most every 60000 ms (1000 * 60 * 1) and every 10 metres,
                    // delivered to this object's empty onLocationChanged.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 1, 10, this);
                    Log.d("AppLocationService", "Network");

                    if(locationManager != null){
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if(lastLocation != null){
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                            // Both coordinates must be non-zero, so a fix exactly on the equator
                            // (latitude 0.0) does not count as found.
                            if(latitude != 0.0 && longitude != 0.0){
                                locationFound = true;
                            }
                        }
                    }
                }

                // GPS is only used when the network provider gave no location
                if(gpsEnabled){
                    // The test is on lastLocation, not locationFound, so a network fix with zero
                    // coordinates still stops GPS from being tried.
                    if(lastLocation == null){
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 1, 10, this);
                        Log.d("AppLocationService", "GPS Enabled");

                        if(locationManager != null){
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if(lastLocation != null){
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();

                                if(latitude != 0.0 && longitude != 0.0){
                                    locationFound = true;
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // On any exception the method still returns whatever lastLocation holds, which may be
            // null.
            e.printStackTrace();
        }

        return lastLocation;
    }

    /**
     * Returns 0.0 when no fix was ever read, because the field keeps its default.
     */
    public double getLatitude(){
        if(lastLocation != null){
            latitude = lastLocation.getLatitude();
        }
        return latitude;
    }

    public double getLongitude(){
        if(lastLocation != null){
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }

    /**
     * Updates are ignored, so lastLocation only changes when requestLocation is called again.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
