/*
 * Background connect sequence: BleManager connects to the device, the passkey is verified, a pull
 * connection is opened by serial number and, if autoOpen is set, the door is opened. Failures
 * disconnect and call onFailed with resultCode; an auto-open success calls onResult with the open
 * code and its status category. Subclasses override onResult and onFailed to receive the outcome.
 */
package app.device;

import android.content.Context;
import android.util.Log;

import app.component.ComponentFactory;

/**
 * Connects to the device, checks the passkey and whether the door can be reached.
 * Optionally opens the door afterwards.
 */
public class ConnectTask extends BaseAsyncTask<Void, String, Boolean> {

    private ZkBluetoothDevice device;
    private boolean verifyPassword = false;
    private BleManager controller;
    private String password;
    private boolean autoOpen = false;
    private String serialNo;

    /**
     * Stays 2333 when the BLE connect or the door-reach step fails, because only the passkey and
     * auto-open paths overwrite it.
     */
    private int resultCode = 2333;
    private boolean progressPending = false;

    public ConnectTask(Context context, ZkBluetoothDevice device, String password, String serialNo ){
        super(context, device);

        this.device = device;
        this.controller = ComponentFactory.getBleManager();
        this.password = password;
        this.serialNo = serialNo;
    }

    public ConnectTask(Context context, ZkBluetoothDevice device, String password, String serialNo, boolean verifyPassword, boolean autoOpen ) {
        this(context, device, password, serialNo);
        this.verifyPassword = verifyPassword;
        this.autoOpen = autoOpen;

    }

    @Override
    protected Boolean doInBackground(Void... avoid) {

        boolean connected = controller.connectDevice(device);

        if (!connected) {
            return false;
        }

        Log.d("dev_user", "connected, but not yet checking password");

        boolean result = PasskeyChecker.verifyPasskey(this.password);
        if(result == false) {
            controller.disconnect(true);
            // -21 marks a rejected passkey for onFailed.
            resultCode = -21;
            return false;
        }

        boolean doorResult = DoorUtils.isDoorReachable(this.serialNo, this.verifyPassword);

        if(doorResult == false ) {
            return false;
        }

            if(autoOpen) {
                // For example, a first open returning -66 is retried once; if the retry returns 0,
                // onPostExecute reports 0 with classifyStatus 1.
                resultCode = DoorUtils.resolveDoorStatus(com.zkteco.android.pullsdk.PullController.getPullHandle());
            }


        return true;
    }

    protected void onResult(int result, int statusCode){}
    protected void onFailed(ZkBluetoothDevice device,int result, int statusCode){}
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (values != null && values.length != 0) {

            if (progressPending) {
                progressPending = false;

            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if(!result) {
            controller.disconnect(true);
            // The third argument is always -21 whichever step failed; the step-specific code
            // travels in resultCode.
            this.onFailed(this.device,this.resultCode,-21);
        }

        if(result && autoOpen) {
            onResult(this.resultCode, DoorUtils.classifyStatus(this.resultCode));
        }
    }


}
