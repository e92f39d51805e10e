package app.device;

import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses raw BLE advertisement bytes, keeping only manufacturer and service data keyed by their
 * 16-bit id.
 */
public class ScanRecord {
    private final SparseArray<byte[]> manufacturerData;

    /**
     * Only manufacturerData is kept; the other parsed values are dropped.
     */
    private ScanRecord(List<ParcelUuid> serviceUuids,
                       SparseArray<byte[]> manufacturerData, int advertiseFlags, int txPowerLevel, String deviceName,
                       byte[] bytes) {
        this.manufacturerData = manufacturerData;
    }

    public byte[] getManufacturerData(int i) {
        return this.manufacturerData == null ? null : this.manufacturerData.get(i);
    }

    /**
     * Null input gives null; malformed input gives a record with no data rather than throwing.
     */
    public static ScanRecord parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int advertiseFlags = -1;
        int txPowerLevel = Integer.MIN_VALUE;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        String localName = null;
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();

        int currentPos = 0;
        try {
            // Each structure is [length][type][data], with length counting the type byte; a zero
            // length marks padding and stops the loop.
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case 0x01:
                        advertiseFlags = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        parseUuids(scanRecord, currentPos,
                                dataLength, 2, serviceUuids);
                        break;
                    case 0x04: // Partial list of 32 bit service UUIDs
                    case 0x05: // Complete list of 32 bit service UUIDs
                        parseUuids(scanRecord, currentPos,
                                dataLength, 4, serviceUuids);
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        parseUuids(scanRecord, currentPos,
                                dataLength, 16, serviceUuids);
                        break;
                    case 0x08: // Short local device name
                    case 0x09: // Complete local device name
                        localName = new String(
                                copyBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A: // Tx Power
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    // Service data shares the map with manufacturer data, so an equal id is
                    // overwritten and the later entry wins.
                    case 0x16: // Service Data, stored like manufacturer data
                    case 0xFF: // Manufacturer Specific data
                        // The id is little-endian: bytes 4B 5A give 0x5A4B.
                        int manufactureId = (0xFF & scanRecord[currentPos]) + ((0xFF & scanRecord[currentPos + 1]) << 8);
                        manufacturerData.put(manufactureId,
                                copyBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // Advances past the data whatever the type, so unknown types are skipped.
                currentPos += dataLength;
            }

            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }
            return new ScanRecord(serviceUuids, manufacturerData,
                    advertiseFlags, txPowerLevel, localName, scanRecord
            );
        } catch (Exception e) {
            Log.e("ZkScanRecord", "unable to parse scan record: "
                    + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new ScanRecord(null, null, -1,
                    Integer.MIN_VALUE, null, scanRecord
            );
        }
    }

    // Parse service UUIDs.
    private static int parseUuids(byte[] scanRecord, int currentPos, int dataLength,
                                  int uuidLength, List<ParcelUuid> serviceUuids) {
        // Reads whole UUIDs while dataLength stays positive.
        while (dataLength > 0) {
            byte[] uuidBytes = copyBytes(scanRecord, currentPos,
                    uuidLength);
            serviceUuids.add(UuidParser.parse(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    // Helper method to extract bytes from byte array.
    private static byte[] copyBytes(byte[] data, int start, int length) {
        // A manufacturer entry with length 2 passes -1 here and throws; past-the-end ranges throw
        // from arraycopy. parse catches both.
        byte[] bytes = new byte[length];
        System.arraycopy(data, start, bytes, 0, length);
        return bytes;
    }
}
