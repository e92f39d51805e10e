/*
 * Runs SdkHelper.initDevice on a background thread and yields its boolean.
 * BioSwitchHelper.connectAndNotify subclasses it to hand that result to a listener.
 */
package app.device;

import android.content.Context;

public class ConnectTask2 extends BaseAsyncTask<Void, Void, Boolean> {

    public ConnectTask2(Context context, ZkBluetoothDevice device) {
        super(context, device);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return SdkHelper.initDevice();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result)
            return;
    }
}
