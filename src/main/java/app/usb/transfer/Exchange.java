/*
 * One request/reply round trip through a device channel, returning 0 or an error code.
 */
package app.usb.transfer;

public interface Exchange {

    int exchange(byte[] expect, int timeout,
                 byte[] output, int[] length);
}
