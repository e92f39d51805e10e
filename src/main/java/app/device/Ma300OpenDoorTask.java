/*
 * In the background it calls Ma300Sdk.openDoorDelayed with the handle from getStartTime and the
 * stored userId, which that method receives as its seconds argument. Any code of zero or above
 * counts as success.
 */
package app.device;

import android.content.Context;

public class Ma300OpenDoorTask extends BaseAsyncTask<Void, Void, Boolean> {
    private int resultCode;
    private int userId;

    public Ma300OpenDoorTask(Context context, int userId, ZkBluetoothDevice device) {
        super(context, device);
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        resultCode = Ma300Sdk.openDoorDelayed(getStartTime(), userId);
        return resultCode >= 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result)
            return;
    }
}
