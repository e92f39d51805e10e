package com.ixririx.ioicommunity.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.LocationService;

/**
 * The merchant screens' location source: the app's LocationService, plus the provider check and
 * the prompt to turn location on that these screens call.
 */
public class GpsLocationService extends LocationService {

    private final Context context;

    public GpsLocationService(Context context) {
        super(context);
        this.context = context;
    }

    /** True when the GPS or the network provider is on. */
    public boolean canGetLocation() {
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public boolean isLocationEnabled() {
        return canGetLocation();
    }

    /** Offers to open the system's location settings. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.txt_allow_ineighbout_access_location)
                .setPositiveButton(R.string.txt_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
