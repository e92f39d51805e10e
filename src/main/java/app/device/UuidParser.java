package app.device;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Turns the little-endian UUID bytes of an advertisement into a UUID: 2 or 4 bytes are a short id
 * on the Bluetooth base UUID, 16 bytes a full UUID. Other lengths throw, which ScanRecord.parse
 * catches.
 */
public class UuidParser {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    public static ParcelUuid parse(byte[] uuidBytes) {
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16)
            throw new IllegalArgumentException("uuid length " + length);
        long low = 0, high = 0;
        for (int i = length - 1; i >= 0; i--) {
            if (i >= 8)
                high = (high << 8) | (uuidBytes[i] & 0xFF);
            else
                low = (low << 8) | (uuidBytes[i] & 0xFF);
        }
        if (length == 16)
            return new ParcelUuid(new UUID(high, low));
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (low << 32),
                BASE_UUID.getLeastSignificantBits()));
    }
}
