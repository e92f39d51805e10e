// Stand-in for the card reader SDK's USB transport (app.card.common.transport): frames go over
// the device's first bulk endpoints; a device that can't be opened answers 612 (link error).
package app.card.common.transport;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class UsbTransport implements Transport {
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint in, out;

    public UsbTransport(UsbManager manager, UsbDevice device) {
        this.device = device;
        if (manager == null || device == null || device.getInterfaceCount() == 0)
            return;
        UsbInterface usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                in = endpoint;
            else
                out = endpoint;
        }
        connection = manager.openDevice(device);
        if (connection != null)
            connection.claimInterface(usbInterface, true);
    }

    public int write(byte[] data, int length) {
        if (connection == null || out == null)
            return 612;
        return connection.bulkTransfer(out, data, length, 3000) == length ? 0 : 612;
    }

    public int read(byte[] data, int[] length) {
        if (connection == null || in == null)
            return 612;
        int n = connection.bulkTransfer(in, data, data.length, 3000);
        if (n < 0)
            return 612;
        length[0] = n;
        return 0;
    }

    public void close() {
        if (connection != null)
            connection.close();
        connection = null;
    }

    /** The SDK's reader level is not known here: -1, as in stream mode. */
    public int readLevel() {
        return -1;
    }

    public String readSerial() {
        return connection == null ? null : connection.getSerial();
    }

    public String readModel() {
        return device == null ? null : device.getProductName();
    }

    /** The largest frame the reader takes in one transfer, or -1 without a bulk endpoint. */
    public int readCapacity() {
        return in == null ? -1 : in.getMaxPacketSize();
    }

    /** This transport posts no events, so the handler is not used. */
    public void setHandler(String key, Handler handler) {
    }
}
