/*
 * Once the map is ready, reads ExploreFragment's static storeList, adds a marker for each store
 * with a parseable position, and centres the camera at zoom 13 on the last store placed. When the
 * list is null or no store has usable coordinates, the map keeps its default camera.
 */
package com.ixririx.ioicommunity.merchant;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.ixririx.ioicommunity.R;

import core.merchant.data.model.StoreInfo;

/**
 * Shows the stores that the explore screen loaded as markers on a map.
 */
public class ActivityMap extends Activity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Holds the most recent position that parsed; it stays null when none did.
        LatLng last = null;
        if (ExploreFragment.storeList != null) {
            for (StoreInfo store : ExploreFragment.storeList) {
                try {
                    last = new LatLng(Double.parseDouble(store.getLatitude()), Double.parseDouble(store.getLongitude()));
                    map.addMarker(new MarkerOptions().position(last).title(store.getName()));
                } catch (NullPointerException | NumberFormatException e) {
                    Log.d("ActivityMap", "store without a position: " + store.getStoreId());
                }
            }
        }
        if (last != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 13));
        }
    }
}
