/*
 * Byte-level helpers for hex dumps and little-endian integer packing.
 */
package app.util;

public class ByteUtils {

    /**
     * Returns two-digit lowercase hex for the first min(len, d.length) bytes, each followed by a
     * space, or null for null or empty input. For example, {0x0A, 0xFF} gives "0a ff ".
     */
    public static String toHex(byte[] d, int len) {
        String ret = "";
        if (d == null || d.length <= 0) {
            return null;
        }

        StringBuilder strBuilder = new StringBuilder("");
        String s = "";
        int max = (d.length < len) ? d.length : len;
        for (int i = 0; i < max; ++i) {
            s = Integer.toHexString(d[i] & 0xFF);
            if (s.length() < 2) {
                strBuilder.append(0);
            }
            strBuilder.append(s + " ");
        }
        ret = strBuilder.toString();

        return ret;
    }

    /**
     * Reads two bytes, low byte first, as an unsigned value from 0 to 65535.
     */
    public static int readShortLe(byte[] data, int offset) {
        int value = 0;

        value += (data[offset + 0] & 0xFF);
        value += ((data[offset + 1] & 0xFF) << 8);
        return value;
    }

    /**
     * Writes four bytes, lowest first. For example, 300 (0x12C) becomes 2C 01 00 00.
     */
    public static void writeIntLe(int value, byte[] data, int offset) {
        data[offset + 0] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
        data[offset + 2] = (byte) ((value >> 16) & 0xFF);
        data[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

}
