/*
 * Door helpers used by the connect flow. runConnectTask executes a ConnectRetryTask and forwards
 * its Boolean to the listener. isDoorReachable opens a pull connection by serial and reports
 * whether it got a non-zero handle. resolveDoorStatus opens the door with one retry.
 * classifyStatus buckets the resulting code.
 */
package app.device;

import android.content.Context;

public class DoorUtils {


    public static void runConnectTask(final Context context, final ZkBluetoothDevice device, final ConnectionListener listener) {
        if (device == null) return;
        new ConnectRetryTask(context, device ) {


            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }.execute();
    }


    public static boolean isDoorReachable(String serialNo, boolean hasPassword) {
        boolean result;
        // Blocks the calling thread for 100 ms, so this must run off the UI thread, as it does
        // inside ConnectTask.
        SleepUtils.sleep( 100 );
        long handle = DoorController.connectDevice( serialNo);
        if (handle != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static int resolveDoorStatus(long handle) {

        int ret = DoorController.openDoor( handle );
        // Any code other than 0 or -33, positive ones included, triggers one more attempt, and the
        // second code is returned; for example, -66 then 0 yields 0.
        if (ret != 0 && ret != -33) {
            ret = DoorController.openDoor( handle );
        }
        return ret;
    }

    /**
     * Maps an open-door return code to a status category.
     */
    public static int classifyStatus(int i) {
        // For example, 5 gives 1, -66 gives 2, -33 gives 3 and -21 gives 4.
        if (i >= 0) {
            return 1;
        } else if (i == -66) {
            return 2;
        } else if (i == -33) {
            return 3;
        } else {
            return 4;
        }
    }
}
