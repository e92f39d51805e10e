/*
 * When no device is given, openDoorIx8 dismisses the listing dialog and shows a toast. Otherwise
 * it starts an AddUserTask and passes its boolean result to the listener when one is set.
 * checkPinIx8 opens a pull connection through Ix8Sdk.connectIx8 with a fixed argument and treats a
 * nonzero handle as success. logErrorCode only logs the SDK's last error.
 */
package app.device;

import android.content.Context;
import android.widget.Toast;

import app.visitor.DoorAccessListingFragment;

import com.ixririx.ioicommunity.R;

public class Ix8Business {
    private static void ix8OpenDoorTask(Context context, ZkBluetoothDevice device, final ConnectionListener listener) {
        Logger.verbose("IX8Business", "ix8OpenDoor: start");
        new AddUserTask(context, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (listener != null)
                    listener.onResult(result);
            }
        }.execute();
    }

    public static void openDoorIx8(Context context, ZkBluetoothDevice device, final ConnectionListener listener) {
        if (device == null) {
            DoorAccessListingFragment.dismissDialog();
            Toast.makeText(context, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
        } else {
            ix8OpenDoorTask(context, device, listener);
        }
    }

    public static void logErrorCode() {
        int ret = com.zkteco.android.pullsdk.PullHelper.getLastError();
        Logger.verbose("IX8Business", "handleErrorCode: ret = " + ret);
    }

    public static boolean checkPinIx8() {
        long tHandle = Ix8Sdk.connectIx8("1234");
        return tHandle != 0;
    }
}
