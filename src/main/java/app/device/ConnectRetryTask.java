/*
 * Takes the pull SDK handle when constructed, then in the background calls DoorController.openDoor
 * with it and treats a return of 0 as success. lastResult keeps the code of the latest attempt,
 * and that code decides whether a second attempt is made. onPostExecute adds nothing beyond the
 * base class.
 */
package app.device;

import android.content.Context;

public class ConnectRetryTask extends BaseAsyncTask<Void, Void, Boolean> {
    private long sdkHandle;
    private int lastResult;

    public ConnectRetryTask(Context context, ZkBluetoothDevice device) {
        super(context, device);
        sdkHandle = com.zkteco.android.pullsdk.PullController.getPullHandle();
    }

    private boolean handleCommonError() {
        return (lastResult = DoorController.openDoor(sdkHandle)) == 0;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = handleCommonError();

        // retry once unless the first attempt failed with -33
        if (!result && lastResult != -33)
            result = handleCommonError();

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            int lastResult = this.lastResult;
        }
    }
}
