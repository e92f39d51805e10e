package com.ixririx.ioicommunity.BLE_lift;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

/**
 * Bound service that holds at most one GATT connection and reports its state changes and
 * characteristic values as broadcasts using the ACTION_ strings below.
 */
public class BLELiftService extends Service {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    private Handler handler = null;

    private int connectionState;
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    public final static String ACTION_GATT_CONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECTING = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_DISCONNECTED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.microchip.bluetoothsmartdiscover.EXTRA_DATA";


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {


            if (newState == BluetoothProfile.STATE_CONNECTED) {


                // A connected state with a non-success status is treated as failed. A reconnect to
                // the stored address is scheduled after 1000 ms, and the handler is kept in a
                // field so onUnbind can cancel it.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    connectionState = STATE_CONNECTED;
                    broadcastAction(ACTION_GATT_CONNECTED);


                    // Perform a service discovery
                    bluetoothGatt.discoverServices();

                } else {


                    // Retry to connect in 1 second
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(deviceAddress);
                        }
                    }, 1000);

                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is not closed here, so a later connect to the same address takes
                // the reuse path through bluetoothGatt.connect().
                connectionState = STATE_DISCONNECTED;
                broadcastAction(ACTION_GATT_DISCONNECTED);

            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                connectionState = STATE_CONNECTING;
                broadcastAction(ACTION_GATT_CONNECTING);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            }

        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

    };

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }


    private final IBinder binder = new LocalBinder();

    /**
     * Returns null until a connection exists. Call it after ACTION_GATT_SERVICES_DISCOVERED so the
     * list holds the discovered services.
     */
    public List<BluetoothGattService> getGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }

        List<BluetoothGattService> services = bluetoothGatt.getServices();

        return services;
    }

    /**
     * Must return true before connect, disconnect or writeCharacteristic do anything, since they
     * return early while bluetoothAdapter is null.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    public class LocalBinder extends Binder {
        public BLELiftService getService() {
            return BLELiftService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Release the GATT resources and drop any pending reconnect when the client unbinds.
        close();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);

        }
        return super.onUnbind(intent);
    }

    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * EXTRA_DATA is "uuid:HEX" with two uppercase digits per byte; for example, bytes 0x0A, 0xFF
     * give "...:0AFF". A null or empty value sends the intent with no extra.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();

        if (data != null && data.length > 0) {

            final StringBuilder stringBuilder = new StringBuilder(data.length);

            final String uuid = characteristic.getUuid().toString();

            stringBuilder.append(uuid + ":");

            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            intent.putExtra(EXTRA_DATA, stringBuilder.toString());
        }

        sendBroadcast(intent);
    }


    public  boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // Invoked directly so listeners see ACTION_GATT_CONNECTING before any attempt, even when
        // the reuse below then returns false.
        gattCallback.onConnectionStateChange(bluetoothGatt, 0, BluetoothProfile.STATE_CONNECTING);

        // Previously connected device.  Try to reconnect
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {


            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }

        }


        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // connectGatt runs later on the main looper. Until then bluetoothGatt keeps its old value,
        // so calls made right after connect returns may see null and return early.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Directly connect to the device with autoConnect set to false
                bluetoothGatt = device.connectGatt(BLELiftService.this, false, gattCallback);

            }
        });


        // Stored for the reuse check above and for the delayed retry in the callback.
        deviceAddress = address;


        return true;
    }

    /**
     * Clearing the field makes the next connect create a new GATT connection instead of reusing
     * this one.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Does nothing until a GATT object exists. The write result is not reported, because
     * onCharacteristicWrite is empty.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristicName, byte[] commandbyte) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        characteristicName.setValue(commandbyte);
        bluetoothGatt.writeCharacteristic(characteristicName);

    }
}
