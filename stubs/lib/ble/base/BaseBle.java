// Stand-in for the BLE base class of the door controllers' SDK (ble.base), which can't be had
// here: it keeps the context and gives the local Bluetooth adapter's address.
package ble.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BaseBle {
    protected Context context;

    public BaseBle(Context context) {
        this.context = context;
    }

    public String getAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getAddress();
    }
}
