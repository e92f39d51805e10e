/*
 * Clears the BLE data buffer, then sends a controlDevice call whose fifth argument is the seconds
 * value times 25; for example, 4 gives 100.
 */
package app.device;

import app.component.ComponentFactory;

public class Ma300Sdk {
    private static void resetSdk() {
        ComponentFactory.getBleManager().createDataHandler();
    }

    public static int openDoorDelayed(long sdkHandle, int seconds) {
        resetSdk();
        return com.zkteco.android.pullsdk.PullHelper.controlDevice(sdkHandle, 1L, 1L, 0L, seconds * 25, 0L, null);
    }
}
