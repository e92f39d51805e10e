/*
 * Routes a door-open request by device type: BIO_SWITCH, IX8 and MA300 go to their own helpers,
 * and every other type, BIO_LOCK and UNKNOWN_DEVICE included, runs the generic connect task
 * through DoorUtils.
 */
package app.device;

import android.content.Context;

public class DeviceDispatcher {
    public static void openByType(final Context context, final int from, final ZkBluetoothDevice device, final ConnectionListener listener) {
        // A null device throws NullPointerException here, so callers must pass one.
        switch (device.getDeviceType()) {
            case BIO_SWITCH:
                BioSwitchHelper.connectAndNotify(context, device, listener);
                break;
            case IX8:
                Ix8Business.openDoorIx8(context, device, listener);

                break;
            case MA300:
                Ma300Business.openDoorMa300(context, from, device, listener);
                break;
            default:
                DoorUtils.runConnectTask(context, device, listener);
                break;
        }
    }
}
