/*
 * When the device is null, openDoorMa300 dismisses the listing dialog and shows a toast. Otherwise
 * it starts a Ma300OpenDoorTask with the user id and passes its boolean result to the listener
 * when one is set. pingMa300 connects through Ix8Sdk.connectIx8 and counts any nonzero handle as
 * success.
 */
package app.device;

import android.content.Context;
import android.widget.Toast;

import app.visitor.DoorAccessListingFragment;

import com.ixririx.ioicommunity.R;

public class Ma300Business {
    private static void ma300OpenDoorTask(Context context, int userId, ZkBluetoothDevice device, final ConnectionListener listener) {
        Logger.verbose("MA300Business", "ma300OpenDoor: start");
        new Ma300OpenDoorTask(context, userId, device) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (listener != null)
                    listener.onResult(result);
            }
        }.execute();
    }

    public static void openDoorMa300(Context context, int userId, ZkBluetoothDevice device, final ConnectionListener listener) {
        if (device == null) {
            DoorAccessListingFragment.dismissDialog();
            Toast.makeText(context, R.string.txt_connect_device_first, Toast.LENGTH_SHORT).show();
        } else {
            ma300OpenDoorTask(context, userId, device, listener);
        }
    }

    public static boolean pingMa300(String password) {
        long tHandle = Ix8Sdk.connectIx8(password);
        return tHandle != 0;
    }
}
