/*
 * Base AsyncTask that keeps a Context and a ZkBluetoothDevice for subclasses and resolves string
 * resources through that context. After every run it reads PullHelper.getLastError(); a negative
 * result on an IX8 device is logged through Ix8Business. Subclasses must supply doInBackground and
 * must call super.onPostExecute for the shared error check to run.
 */
package app.device;

import android.content.Context;
import android.os.AsyncTask;

public class BaseAsyncTask<Params,Progress,Result>  extends AsyncTask<Params,Progress,Result> {
    private Context context;
    private ZkBluetoothDevice device;
    private long startTime;

    public BaseAsyncTask(Context context,ZkBluetoothDevice device) {
        super();
        this.context = context;
        this.device = device;
        // Stores the value PullController.getPullHandle() returns at construction; getStartTime
        // hands back this same value.
        this.startTime = com.zkteco.android.pullsdk.PullController.getPullHandle();

    }

    /**
     * A negative PullHelper.getLastError() result with a known device triggers IX8 error handling; other types are
     * left alone.
     */
    private void handleCommonError(){
        int result = com.zkteco.android.pullsdk.PullHelper.getLastError();
        if (result >= 0) {
            return;
        }
        if (device == null) {
            return;
        }

        DeviceType deviceType = device.getDeviceType();
        switch (deviceType) {
            case IX8:
                Logger.verbose("BaseAsyncTask","handleCommonError: ");
                Ix8Business.logErrorCode();
                break;
        }


    }
    public String getString(int resId) {
        return this.context.getString(resId);
    }

    protected Result doInBackground( Params... params) {
        // A subclass that does not override this throws AbstractMethodError on the worker thread
        // when executed.
        throw new AbstractMethodError();
    }

    public long getStartTime(){
        return startTime;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Runs after super so the error check happens on the UI thread once the result has been
        // delivered.
        handleCommonError();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public Context getContext() {
        return this.context;
    }
}
