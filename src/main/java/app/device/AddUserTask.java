/*
 * Runs one pull-SDK control call on a background thread, passing the handle from getStartTime and
 * a pin of 0, and reports success when the returned code is zero or above.
 */
package app.device;

import android.content.Context;

public class AddUserTask extends BaseAsyncTask<Void, Void, Boolean> {
    private int resultCode;

    public AddUserTask(Context context, ZkBluetoothDevice device) {
        super(context, device);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        resultCode = Ix8Sdk.addUserIx8(getStartTime(), 0);
        return resultCode >= 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result)
            return;
    }
}
