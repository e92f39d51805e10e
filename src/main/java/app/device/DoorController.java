/*
 * Static wrappers over the pull SDK. Each call first has BleManager create a fresh data handler,
 * then either opens a door on an existing pull handle or opens a Bluetooth pull connection.
 */
package app.device;

import app.component.ComponentFactory;

public class DoorController {


    private static final String TAG = "h";

    public static int openDoor( long handle ) {
        resetController( );
        Logger.verbose( TAG, "openDoor    handle is " + handle );
        int ret = com.zkteco.android.pullsdk.PullHelper.controlDevice( handle, 1L, 1L, 0L, 5L, 0L, "" );
        return ret;
    }

    public static long connectDevice(String sn) {
        resetController();
        // A null or blank serial is replaced by a fixed default serial.
        if(sn == null || sn.trim().length() ==0) {
            sn  = "12312124234";
        }
        String pass = ComponentFactory.getAccount().getPassword();
        // The connect string is the serial, a newline and the account password, passed with 2000
        // as the second argument.
        String address = sn + '\n' + pass;
        return com.zkteco.android.pullsdk.PullController.connectPullByBluetooth( address, 2000 );
    }

    private static void resetController( ) {
        BleManager controller = ComponentFactory.getBleManager( );
        controller.createDataHandler( );
    }
}
