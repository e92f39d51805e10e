/*
 * In the background it returns false when device.isAllowed is false; otherwise it reports whether
 * BioSwitchHelper.pingDevice got a nonzero handle for the password. Any failure disconnects
 * through stopScan2. Only when the device was allowed and the SDK last error is -14 does it call
 * handleCommonError, an empty hook that subclasses can override.
 */
package app.device;

import android.content.Context;

import app.component.ComponentFactory;

public class ConnectVerifyTask extends BaseAsyncTask<Void, Void, Boolean> {
    private String password;
    private ZkBluetoothDevice device3;
    private boolean connected;

    public ConnectVerifyTask(Context context, String password, ZkBluetoothDevice device) {
        super(context, device);
        this.password = password;
        this.device3 = device;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!(connected = device3.isAllowed()))
            return false;

        return BioSwitchHelper.pingDevice(password);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            ComponentFactory.getBleManager().stopScan2();
            if (connected && com.zkteco.android.pullsdk.PullController.getLastError() == -14)
                handleCommonError();
        }
    }

    public void handleCommonError() {
    }
}
