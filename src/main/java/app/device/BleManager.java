/*
 * Wraps a GattManager to scan for, connect to and exchange bytes with a BLE device. connectDevice
 * posts the GATT connect to the main thread and polls until the link is up and services are found.
 * The GattListener then caches the characteristics of the service matching Uuids.serviceUuid and
 * enables notifications on each. sendBytes writes 20-byte chunks to the characteristic cached
 * under Uuids.characteristicUuid; notifications from that characteristic go to the
 * CharacteristicListener, and all others are appended to the static ChunkedBuffer. Most connection
 * state is static and therefore shared by every instance.
 */
package app.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import ble.base.BaseBle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleManager extends BaseBle {
	private static final String TAG = "j";
	private Context context;
	private Handler handler;

	public BleManager(Context context) {
		super(context);
		this.context = context;
		// Bound to the constructing thread's looper; the 8-second scan stop in startScan is posted
		// here.
		this.handler = new Handler();
		initManager();
	}

	/**
	 * The callback is created once and reused, so the same instance passed to startScan can later
	 * be passed to stopScan.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback getLollipopScanCallback() {
		if (scanCallback != null)
			return scanCallback;
		this.scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, final ScanResult result) {
				super.onScanResult(callbackType, result);
				if (scanListener == null)
					return;
				scanListener.onDeviceFound(new ZkBluetoothDevice(result));
			}
		};
		return this.scanCallback;
	}

	/**
	 * Collects bytes from notifications on every characteristic except the write characteristic;
	 * createDataHandler and connectDevice replace it with an empty buffer.
	 */
	private static ChunkedBuffer dataHandler;

	private static GattManager gattManager;

	private static BluetoothAdapter bluetoothAdapter;

	private static ZkBluetoothDevice connectedDevice;

	/**
	 * Maps UUID strings to characteristics of the matched service. The map is cleared on each
	 * caching pass and on resetConnection, so sendBytes sends nothing until services are
	 * discovered again.
	 */
	private static HashMap<String, BluetoothGattCharacteristic> characteristicCache = new HashMap<>();

	private static CharacteristicListener characteristicListener;

	/**
	 * A static list, so listeners added through any instance are shared; addConnectStateListener
	 * skips duplicates by equals.
	 */
	private static List<ControlListener> connectListeners = new ArrayList<>();

	private UUID[] serviceUuids;

	private ScanCallback scanCallback;

	/**
	 * Creates a fresh GattManager, registers gattListener and caches its adapter. The adapter
	 * stays null when init cannot obtain one, and isBluetoothEnabled allows for that.
	 */
	private void initManager() {
		gattManager = new GattManager();
		gattManager.init(context);
		gattManager.setListener(gattListener);
		bluetoothAdapter = gattManager.getAdapter();
	}

	/**
	 * Passes reconnect=false, so the disconnect event that follows does not notify
	 * ControlListeners.
	 */
	public void stopScan2() {
		disconnect(false);
	}

	public ZkBluetoothDevice getConnectedDevice() {
		if (!isConnected())
			return null;
		return connectedDevice;
	}

	public int getConnectionState() {
		return gattManager.getConnectionState();
	}

	/**
	 * Matches one specific device model; on it, startScan drops the service UUID filter and scans
	 * unfiltered.
	 */
	public boolean isSpecialModel() {
		return "SM-G9200".equals(Build.MODEL);
	}

	/**
	 * @return whether the bluetooth service is enabled
	 **/
	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * With enable=false, startScan stops the scan for the current SDK path and immediately calls
	 * onScanFinished on the current listener.
	 */
	public void stopScanWithListener() {
		startScan(false, null, scanListener);
	}

	/**
	 * Closes and discards the GattManager and builds a new one, so the next connect starts from a
	 * new GATT object and an empty cache.
	 */
	public void resetConnection() {
		characteristicCache.clear();
		gattManager.close();
		gattManager = null;
		initManager();
	}

	public void createDataHandler() {
		dataHandler = new ChunkedBuffer();
	}

	@Override
	public String getAddress() {
		return bluetoothAdapter.getAddress();
	}

	public boolean isConnected() {
		// 2 = connected
		return getConnectionState() == 2;
	}

	/**
	 * Each setNotification queues a descriptor write in GattManager; the writes go out one at a
	 * time as each onDescriptorWrite completes.
	 */
	private void cacheCharacteristics(List<BluetoothGattCharacteristic> characteristics) {
		characteristicCache.clear();
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			characteristicCache.put(characteristic.getUuid().toString(), characteristic);
			gattManager.setNotification(characteristic, true);
		}
	}

	/**
	 * The flag is stored before disconnecting because the asynchronous state-11 event reads it.
	 * Exceptions from the GATT call are logged and swallowed.
	 */
	public void disconnect(boolean reconnect) {
		if (gattManager == null)
			return;
		try {
			shouldReconnect = reconnect;
			gattManager.disconnect();
		} catch (Exception ex) {
			Logger.error(TAG, "disconnect: error", ex);
		}
	}

	public void sendString(String content) {

		// String.getBytes with no argument uses the platform default charset.
		byte[] contentData = content.getBytes();
		Logger.verbose(TAG, content);
		sendBytes(contentData);
	}

	/**
	 * While true, a disconnect event does not notify ControlListeners.
	 */
	private boolean connecting = false;

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	private GattManager.GattListener gattListener = new GattManager.GattListener() {
		@Override
		public void onConnectionStateChanged(int state) {
			// 11 = disconnected
			if (state == 11) {
				// On disconnect, the device and GATT object are dropped. Listeners fire only if a
				// reconnect was wanted and connecting is false; the flag is then set back to true
				// so later unexpected drops are reported.
				connectedDevice = null;
				resetConnection();

				Logger.debug(TAG, " bluetooth has been offline ! isConnecting : " + connecting);
				if (shouldReconnect && !connecting) {

					Logger.verbose(TAG, "mZKBleConnectStateChangeListenerList size " + connectListeners.size());
					for (ControlListener listener : connectListeners)
						listener.onDisconnected();
				}
				shouldReconnect = true;
			}
		}

		@Override
		public void onServicesDiscovered2() {
			Logger.verbose(TAG, "onServicesDiscovered");
			// servicesReady is set only after caching, so the poll in connectDevice ends only once
			// sendBytes has a characteristic to write to.
			discoverCharacteristics(gattManager.getServices());
			servicesReady = true;
		}

		@Override
		public void onCharacteristicChanged2(int event, BluetoothGattCharacteristic characteristic) {
			// Notifications from the write characteristic go to the listener; everything else is
			// treated as response data and buffered.
			if (characteristic.getUuid().toString().equals(Uuids.characteristicUuid)) {
				if (characteristicListener != null)
					characteristicListener.onCharacteristicChanged(event, characteristic);
			} else
				dataHandler.append(characteristic.getValue());
		}
	};

	/**
	 * Example: 45 bytes go out as writes of 20, 20 and 5 bytes at offsets 0, 20 and 40. Each chunk
	 * is set on the same characteristic object and queued in GattManager, with a 10 ms sleep
	 * between chunks. Nothing is sent when no write characteristic is cached.
	 */
	public void sendBytes(byte[] data) {

		BluetoothGattCharacteristic writableChar = characteristicCache.get(Uuids.characteristicUuid);
		if (writableChar == null)
			return;

		int length = data.length;
		for (int offset = 0; offset < length; offset += 20) {
			int bytesToWrite = length - offset;
			if (bytesToWrite > 20)
				bytesToWrite = 20;
			byte[] chunk = new byte[bytesToWrite];
			System.arraycopy(data, offset, chunk, 0, bytesToWrite);
			writableChar.setValue(chunk);

			gattManager.writeCharacteristic(writableChar); // send bytes to device
			SleepUtils.sleep(10);
		}
	}

	/**
	 * Only the first service whose UUID equals Uuids.serviceUuid is cached; with no match the
	 * cache is left unchanged.
	 */
	private void discoverCharacteristics(List<BluetoothGattService> services) {
		if (services == null)
			return;
		for (BluetoothGattService gattService : services) {
			if (gattService.getUuid().toString().equals(Uuids.serviceUuid)) {
				cacheCharacteristics(gattService.getCharacteristics());
				break;
			}
		}
	}

	private boolean shouldReconnect = true;
	private boolean servicesReady = false;

	public void addConnectStateListener(ControlListener listener) {
		if (!connectListeners.contains(listener))
			connectListeners.add(listener);
	}

	public void setCharacteristicListener(CharacteristicListener listener) {
		characteristicListener = listener;
	}

	/**
	 * Blocks the calling thread while polling and returns true if the link is connected
	 * afterwards, even when service discovery has not finished. On failure the GATT manager is
	 * reset. Called on the main thread, it would keep the posted connect from running until the
	 * polling ends.
	 */
	public boolean connectDevice(final ZkBluetoothDevice device) {

		if (gattManager == null)
			initManager();

		if (device == null)
			return false;

		// A new buffer and a cleared servicesReady keep leftover data or an earlier discovery from
		// satisfying this connection.
		dataHandler = new ChunkedBuffer();
		connectedDevice = device;
		servicesReady = false;

		// The connect itself runs on the main looper while this thread polls.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				gattManager.connect(context, device.getAddress());
			}
		});

		// wait up to 5 seconds for the connection and service discovery
		for (int i = 0; i < 100; i++) {
			if (isConnected() && servicesReady)
				break;
			SleepUtils.sleep(50);
		}
		if (isConnected())
			;
		else {
			resetConnection();
			return false;
		}
		return true;
	}

	/**
	 * Stores the listener and picks the scan API by SDK level, with 21 and above using
	 * BluetoothLeScanner. When enabling, it schedules a stop after 8000 ms that also calls
	 * onScanFinished. A null listener means nothing happens, including no stop.
	 */
	public void startScan(boolean enable, String address, final ScanListener listener) {
		if (listener == null)
			return;
		scanListener = listener;

		if (isSpecialModel())
			address = null;

		if (android.os.Build.VERSION.SDK_INT >= 21)
			scanLollipop(enable, address);
		else
			scanKitkat(enable, address);

		if (enable)
			handler.postDelayed(new Runnable() {
				public void run() {
					startScan(false, null, listener);
					if (scanListener != null)
						scanListener.onScanFinished();
				}
			}, 8000L);
		else if (scanListener != null)
			scanListener.onScanFinished();
	}

	private void scanKitkat(boolean enable, String address) {
		Logger.verbose(TAG, "kitkatScan: ------------" + enable);
		// The address string is parsed as a service UUID filter. Once set, serviceUuids persists
		// into later scans even when address is null.
		if (address != null)
			serviceUuids = new UUID[] { UUID.fromString(address) };

		if (enable) {
			if (serviceUuids == null)
				bluetoothAdapter.startLeScan(leScanCallback);
			else
				bluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
		} else
			bluetoothAdapter.stopLeScan(leScanCallback);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scanLollipop(boolean enable, String address) {
		Logger.verbose(TAG, "lollipopScan: ------------" + enable);
		final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
		if (bluetoothLeScanner == null)
			return;
		// Stopping uses the cached callback so it matches the one the scan was started with.
		if (!enable)
			bluetoothAdapter.getBluetoothLeScanner().stopScan(getLollipopScanCallback());
		else {
			List<ScanFilter> filters = new ArrayList<>();
			// With no address the filter list is empty and every advertising device is reported.
			if (address != null) {
				ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(address)).build();
				filters.add(filter);
			}
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			bluetoothLeScanner.startScan(filters, settings, getLollipopScanCallback());
		}
	}

	public interface ScanListener {
		void onScanFinished();

		void onDeviceFound(ZkBluetoothDevice device);
	}

	public interface CharacteristicListener {
		void onCharacteristicChanged(int event, BluetoothGattCharacteristic characteristic);
	}

	public interface ControlListener {
		void onDisconnected();
	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			if (scanListener == null)
				return;
			// The timestamp is taken when the callback runs, not when the advertisement was
			// received.
			scanListener.onDeviceFound(new ZkBluetoothDevice(device, rssi, scanRecord, System.currentTimeMillis()));
		}
	};

	private ScanListener scanListener;
}
