/*
 * The background step returns false at once when device.isAllowed is false; otherwise it succeeds
 * when pingMa300 gets a nonzero pull handle for the password. On failure, an allowed device whose
 * SDK error is -72 gets a disconnect wrapped in setConnecting(true/false), and any other failure
 * dismisses the dialog and shows a toast. Both paths then call stopScan2.
 */
package app.device;

import android.content.Context;
import android.widget.Toast;

import app.visitor.DoorAccessListingFragment;
import app.component.ComponentFactory;

import com.ixririx.ioicommunity.R;

public class Ma300OpenTask extends BaseAsyncTask<Void, Void, Boolean> {
    private BleManager controller = ComponentFactory.getBleManager();
    private ZkBluetoothDevice device5;
    private String password;
    private boolean connected;

    public Ma300OpenTask(Context context, ZkBluetoothDevice device, String password) {
        super(context, device);
        this.device5 = device;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!(connected = device5.isAllowed()))
            return false;

        return Ma300Business.pingMa300(password);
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
