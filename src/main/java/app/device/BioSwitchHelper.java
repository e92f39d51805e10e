/*
 * Static entry points that start background device tasks and pass each task's boolean outcome to a
 * ConnectionListener from onPostExecute on the main thread. connectAndNotify runs
 * SdkHelper.initDevice through ConnectTask2. connectWithPassword runs ConnectVerifyTask, which
 * checks device.isAllowed before calling pingDevice. A null listener, or a null device on the
 * password path, means no task is started.
 */
package app.device;

import android.content.Context;

public class BioSwitchHelper {
    public static void connectAndNotify(Context context, ZkBluetoothDevice device, final ConnectionListener listener) {
        if (listener == null)
            return;
        new ConnectTask2(context, device) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResult(aBoolean);
            }
        }.execute();
    }

    public static void connectWithPassword(Context context, ZkBluetoothDevice device, String password, ConnectionListener listener) {
        if (device == null || listener == null)
            return;

        runConnectWithPassword(context, password, device, listener);
    }

    private static void runConnectWithPassword(Context context, String password, ZkBluetoothDevice device, final ConnectionListener listener) {
        new ConnectVerifyTask(context, password, device) {

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (aBoolean)
                    ;
                else
                    ;
                listener.onResult(aBoolean);
            }

            @Override
            public void handleCommonError() {
                super.handleCommonError();
            }
        }.execute();
    }

    /**
     * A zero handle from connectAddress counts as failure, and any other value counts as success.
     */
    public static boolean pingDevice(String password) {
        long handle = SdkHelper.connectAddress(password);
        return handle != 0;
    }
}
