/*
 * Wraps a scanned BluetoothDevice with its RSSI and a device type read from the manufacturer data
 * stored under id 0x5A4B. The byte-array constructor parses the raw record with ScanRecord, and
 * the API 21 constructor reads a ScanResult. Both feed parseScanRecord, which walks length-type
 * entries and maps a type-3 entry to a DeviceType. getDisplayName prefers the scan-record name
 * only after setNameSource(1), and isAllowed performs a real BleManager connect.
 */
package app.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import app.component.ComponentFactory;

public class ZkBluetoothDevice {
    private BluetoothDevice device;
    private int rssi;
    private int deviceCode;
    private byte[] scanRecord;
    private ScanRecord parsedRecord;
    private DeviceType deviceType;
    private String deviceName = null;

    private int nameSource = 0;

    public ZkBluetoothDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timeStemp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.parsedRecord = ScanRecord.parse(scanRecord);
        applyRecord(parsedRecord);
    }

    private void applyRecord(ScanRecord record) {
        // A null parse result is passed on as null data, which makes the device a BIO_LOCK.
        byte[] manufacturerData = record == null ? null : record.getManufacturerData(0x5A4B);
        parseScanRecord(manufacturerData);
    }


    public String getAddress() {
        return device.getAddress();
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDisplayName() {
        // deviceName is set only by the ScanResult constructor, and it wins only after
        // setNameSource(1); otherwise the BluetoothDevice name is used.
        if (!TextUtils.isEmpty(deviceName) && nameSource == 1) {
            //if get the name from scan record, use it
            return this.deviceName;
        }
        //else, use  the name of ble device
        return device.getName();
    }

    public int getRssi() {
        return this.rssi;
    }

    private void parseScanRecord(byte[] manufacturerData) {
        // Missing or empty manufacturer data defaults the type to BIO_LOCK, code 0x1110.
        if (manufacturerData == null || manufacturerData.length == 0) {
            deviceType = DeviceType.BIO_LOCK;
            deviceCode = deviceType.getCode();
            return;
        }
        try {
            int current = 0;
            while (current < manufacturerData.length) {
                int length = manufacturerData[current++] & 0xFF;
                if (length == 0) {
                    return;
                }
                int type = manufacturerData[current++] & 0xFF;
                if (type == 3) {
                    int code1 = manufacturerData[current] & 0xFF;
                    int code2 = manufacturerData[current + 1] & 0xFF;
                    // Little-endian: bytes 0x01 0x10 give (0x10 << 8) + 0x01 = 0x1001, which
                    // fromCode maps to IX8.
                    deviceCode = (code2 << 8) + code1;
                    deviceType = DeviceType.fromCode(deviceCode);
                }
                // length counts the type byte, so skipping length - 1 lands on the next entry's
                // length byte; if no type-3 entry exists, deviceType stays null.
                current += length - 1;
            }
        } catch (Exception ex) {
            Logger.error("ZKBluetoothDevice", "decode scanRecord error", ex);
        }
        return;
    }

    @TargetApi(21)
    public ZkBluetoothDevice(ScanResult result) {
        this.device = result.getDevice();
        this.rssi = result.getRssi();
        // Without a scan record neither the name nor the type is set, so getDeviceType returns
        // null.
        if (result.getScanRecord() != null) {
            String name = result.getScanRecord().getDeviceName();
            if (TextUtils.isEmpty(name) == false) {
                this.deviceName = name;
            }
            byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData(0x5A4B);
            parseScanRecord(manufacturerData);
        }
        result.getTimestampNanos();
    }

    public void setNameSource(int source) {
        this.nameSource = source;
    }

    public boolean isAllowed() {
        if (ComponentFactory.getBleManager() != null) {
            // This is not a pure check: it asks BleManager to connect to this device and returns
            // whether that succeeded.
            return ComponentFactory.getBleManager().connectDevice(this);
        }

        return false;
    }
}
