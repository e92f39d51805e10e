/*
 * Owns one BluetoothGatt connection. init obtains the adapter, connect opens the GATT link with
 * gattCallback, and the callback records the connection state and forwards events as numeric codes
 * to a single static GattListener. The codes are 10 connected, 11 disconnected, 12 services
 * discovered and 13 characteristic data. Descriptor and characteristic writes are queued so that
 * one write is outstanding at a time: the head of each queue is in flight, and the write callbacks
 * remove it and start the next, with descriptors going first. init must succeed before connect,
 * and connect must succeed before writes.
 */
package app.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattManager {
	private static final String LOG_TAG = "i";
	/**
	 * Holds one of the STATE_ constants. connect sets CONNECTING before any callback arrives, and
	 * the callback later sets CONNECTED or DISCONNECTED; BleManager compares the value against 2.
	 */
	private int connectionState = STATE_DISCONNECTED;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;

	public int getConnectionState() {
		return connectionState;
	}

	public List<BluetoothGattService> getServices() {
		if (gatt == null)
			return null;
		return gatt.getServices();
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}
	private boolean busy;
	/**
	 * The head of each queue is the write currently sent to the device, and it stays queued until
	 * its callback removes it.
	 */
	private Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();
	private Queue<BluetoothGattCharacteristic> characteristicQueue = new LinkedList<>();

	public void disconnect() {
		if (adapter == null || gatt == null) {
			Logger.warn(LOG_TAG, "BluetoothAdapter not initialized");
			return;
		}
		gatt.disconnect();
	}

	/**
	 * Static, so the listener from the latest setListener call receives events from every
	 * GattManager instance.
	 */
	private static GattListener listener;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.verbose(LOG_TAG, "onConnectionStateChange");
			// Service discovery starts right after the connected event is delivered; its result
			// arrives later through onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = STATE_CONNECTED;
				notifyListener(10); // connected
				Logger.info(LOG_TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				Logger.info(LOG_TAG, "Attempting to start service discovery:" + GattManager.this.gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = STATE_DISCONNECTED;
				Logger.info(LOG_TAG, "Disconnected from GATT server.");
				notifyListener(11); // disconnected
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Logger.debug(LOG_TAG, "onServicesDiscovered");
			// A failed discovery is only logged, so the listener never gets event 12 and
			// BleManager's servicesReady stays false.
			if (status == BluetoothGatt.GATT_SUCCESS)
				notifyListener(12); // services discovered
			else
				Logger.warn(LOG_TAG, "onServicesDiscovered received: " + status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Logger.debug(LOG_TAG, "onCharacteristicRead");
			if (status == BluetoothGatt.GATT_SUCCESS)
				notifyCharacteristic(13, characteristic);
		}

		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			notifyCharacteristic(13, characteristic);
		}

		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			characteristicQueue.remove();
			if (characteristicQueue.size() > 0)
				GattManager.this.gatt.writeCharacteristic(characteristicQueue.element());
			else
				busy = false;
			notifyAll();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			descriptorQueue.remove();
			if (descriptorQueue.size() > 0)
				GattManager.this.gatt.writeDescriptor(descriptorQueue.element());
			else if (characteristicQueue.size() > 0)
				GattManager.this.gatt.writeCharacteristic(characteristicQueue.element());
		}
	};

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Event 12 is first passed to onConnectionStateChanged and then also triggers
	 * onServicesDiscovered2.
	 */
	private void notifyListener(int state) {
		if (listener == null)
			return;
		listener.onConnectionStateChanged(state);
		if (state == 12)
			listener.onServicesDiscovered2();
	}

	private void notifyCharacteristic(int state, BluetoothGattCharacteristic characteristic) {
		if (listener != null)
			listener.onCharacteristicChanged2(state, characteristic);
	}

	/**
	 * Returns false if the system BluetoothManager or its adapter is unavailable; the manager is
	 * looked up once and kept.
	 */
	public boolean init(Context context) {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Logger.debug(LOG_TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		adapter = bluetoothManager.getAdapter();
		if (adapter == null) {
			Logger.debug(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Returns true once the connect attempt has started; whether it succeeded is reported later
	 * through the callback. autoConnect is false, so the platform makes a direct connection
	 * attempt.
	 */
	public boolean connect(Context context, String address) {
		if (adapter == null || address == null) {
			Logger.warn(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// get the current device
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		if (device == null) {
			Logger.warn(LOG_TAG, "Device not found.  Unable to connect.");
			return false;
		}

		// create a new connection
		gatt = device.connectGatt(context, false, gattCallback);
		Logger.verbose(LOG_TAG, "Trying to create a new connection.");
		connectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Releases the GATT client; after this, disconnect and writeCharacteristic log and return
	 * because gatt is null.
	 */
	public void close() {
		if (gatt == null)
			return;
		gatt.close();
		gatt = null;
	}

	/**
	 * Example: with both queues empty, the first write is sent at once. A second write made while
	 * the first is pending is only queued and is sent from onCharacteristicWrite.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (adapter == null || gatt == null) {
			Logger.warn(LOG_TAG, "BluetoothAdapter not initialized");
			return;
		}
		characteristicQueue.add(characteristic);
		if ((characteristicQueue.size() == 1) && (descriptorQueue.size() == 0))
			gatt.writeCharacteristic(characteristic);
	}

	/*
	 * Send the Enable Notification Value so we should receive the values on the onCharacteristicChanged() method
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		if (adapter == null || gatt == null) {
			Logger.warn(LOG_TAG, "BluetoothAdapter not initialized");
			return;
		}
		gatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		writeDescriptor(descriptor);
	}

	/**
	 * Sends at once only when this is the only queued descriptor; later descriptors go out from
	 * onDescriptorWrite.
	 */
	public void writeDescriptor(BluetoothGattDescriptor descriptor) {
		descriptorQueue.add(descriptor);
		if (descriptorQueue.size() == 1)
			gatt.writeDescriptor(descriptor);
	}

	/**
	 * Event values are the numeric codes passed by notifyListener and notifyCharacteristic.
	 */
	public interface GattListener {
		void onConnectionStateChanged(int event);

		void onServicesDiscovered2();

		void onCharacteristicChanged2(int event, BluetoothGattCharacteristic characteristic);
	}

	public void setListener(GattListener listener) {
		GattManager.listener = listener;
	}
}
