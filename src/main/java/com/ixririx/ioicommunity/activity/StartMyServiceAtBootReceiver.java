/*
 * Starts SplashScreenActivity after boot, but only on devices whose model matches one fixed name
 * and only for the boot-completed action. Every other broadcast, or a device with a different
 * model, is just logged.
 */
package com.ixririx.ioicommunity.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String deviceName = android.os.Build.MODEL;
        Log.d("Alex", "Alex Test   "+ deviceName);

        if (deviceName.equalsIgnoreCase("Android Handheld Terminal")) {
            Log.d("Alex", "Alex Test completed");

            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            {
                Intent startActivityIntent = new Intent(context, SplashScreenActivity.class);
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startActivityIntent);
            }

        }


    }
}
