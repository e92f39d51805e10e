package com.ixririx.ioicommunity.merchant;

import android.content.Context;

import com.ixririx.ioicommunity.utils.CommonUtilities;

/**
 * Tells the store screens whether the device has a usable network connection.
 */
public class NetworkChecker {

    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return CommonUtilities.isNetworkAvailable(context);
    }

    public boolean isNetworkAvailable() {
        return isConnected();
    }
}
