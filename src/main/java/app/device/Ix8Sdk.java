/*
 * Each call first replaces the BleManager data buffer so no earlier bytes remain, then calls the
 * pull SDK: either a Bluetooth connect with a timeout argument of 10000, or a controlDevice call
 * carrying the pin text.
 */
package app.device;

import app.component.ComponentFactory;

public class Ix8Sdk {
    private static void resetSdk() {
        ComponentFactory.getBleManager().createDataHandler();
    }

    public static long connectIx8(String address) {
        resetSdk();
        return com.zkteco.android.pullsdk.PullController.connectPullByBluetooth(address, 10000);
    }

    public static int addUserIx8(long sdkHandle, int pin) {
        resetSdk();

        return com.zkteco.android.pullsdk.PullHelper.controlDevice(sdkHandle, 1L, 1L, 0L, 5L, 0L, "PIN=" + pin);
    }
}
