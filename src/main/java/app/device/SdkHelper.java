/*
 * initDevice replaces the BLE data buffer, fetches the current pull handle and sends a
 * controlDevice call, succeeding when the code is zero or above. connectAddress starts a Bluetooth
 * pull connection with a timeout argument of 3000 and returns the handle, which callers treat as
 * failed when it is 0.
 */
package app.device;

import app.component.ComponentFactory;

public class SdkHelper {
    private static void resetSdk() {
        ComponentFactory.getBleManager().createDataHandler();
    }

    public static long newSdkHandle() {
        return com.zkteco.android.pullsdk.PullController.getPullHandle();
    }

    public static boolean initDevice() {
        resetSdk();

        long sdkHandle = newSdkHandle();
        int result = com.zkteco.android.pullsdk.PullHelper.controlDevice(sdkHandle, 1L, 1L, 0L, 5L, 0L, "");

        return result >= 0;
    }

    public static long connectAddress(String address) {
        return com.zkteco.android.pullsdk.PullController.connectPullByBluetooth(address, 3000);
    }
}
