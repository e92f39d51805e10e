/*
 * Checks in the background that the device is allowed, then calls Ix8Business.checkPinIx8, which
 * opens a Bluetooth pull connection. Every failure ends with stopScan2, which disconnects without
 * reconnect. Before that, an allowed device whose SDK last error is -72 gets a disconnect wrapped
 * in setConnecting(true/false); any other failure dismisses the dialog and shows a toast.
 */
package app.device;

import android.content.Context;
import android.widget.Toast;

import app.visitor.DoorAccessListingFragment;
import app.component.ComponentFactory;

import com.ixririx.ioicommunity.R;

public class BlacklistTask extends BaseAsyncTask<Void, Void, Boolean> {
    private BleManager controller = ComponentFactory.getBleManager();
    private ZkBluetoothDevice device4;
    private boolean connected;

    public BlacklistTask(Context context, ZkBluetoothDevice device) {
        super(context, device);
        this.device4 = device;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // connected records whether the allow check passed, so onPostExecute can tell an SDK
        // failure from a refused device.
        if (!(connected = device4.isAllowed()))
            return false;

        return Ix8Business.checkPinIx8();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            if (connected && com.zkteco.android.pullsdk.PullController.getLastError() == -72) {
                controller.setConnecting(true);
                controller.stopScan2();
                controller.setConnecting(false);
            } else {
                DoorAccessListingFragment.dismissDialog();
                Toast.makeText(getContext(), getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
            }
            controller.stopScan2();
        }
    }
}
