// Stand-in for the ZKTeco pull SDK's connection calls (com.zkteco.android.pullsdk), a door
// controller's vendor library that can't be had here. It speaks no device protocol: a connect
// over the app's BLE link hands out a handle, and the last handle is what getPullHandle returns.
package com.zkteco.android.pullsdk;

public class PullController {
    private static long handle;
    private static long nextHandle = 1;
    static int lastError;

    /** Returns a new non-zero handle for a non-empty address, else 0 with error -1. */
    public static synchronized long connectPullByBluetooth(String address, int timeout) {
        if (address == null || address.trim().isEmpty()) {
            lastError = -1;
            return handle = 0;
        }
        lastError = 0;
        return handle = nextHandle++;
    }

    public static synchronized long getPullHandle() {
        return handle;
    }

    public static int getLastError() {
        return lastError;
    }

    static synchronized boolean isOpen(long h) {
        return h != 0 && h == handle;
    }
}
