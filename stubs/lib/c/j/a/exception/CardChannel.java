// Stand-in for the smart-card reader SDK's USB reader (not served; a device): the reader opens,
// reports no card and answers no command, so the app shows its card-absent path.
package c.j.a.exception;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class CardChannel {
    /** Card status codes as the callers read them: 1 present, 2 unknown, 3 absent. */
    public static final int CARD_ABSENT = 3;
    protected Handler handler;
    protected boolean opened;

    public CardChannel() {
    }

    public CardChannel(UsbManager usbManager, UsbDevice usbDevice) {
    }

    public void open() throws DeviceException {
        opened = true;
    }

    public void read() throws DeviceException {
        if (!opened)
            throw new DeviceException("reader not open");
        throw new DeviceException("no card");
    }

    public void close() {
        opened = false;
    }

    public String getManufacturerName() {
        return "";
    }

    public String getReaderName() {
        return "";
    }

    public String getDkVersion() {
        return "";
    }

    public void getReaderVersion(byte[] version, int[] length) {
        length[0] = 0;
    }

    public void setHandler(Handler handler) throws DeviceException {
        this.handler = handler;
    }

    public int getCardStatus() throws DeviceException {
        return CARD_ABSENT;
    }

    /** Returns 0 on success; with no card there is nothing to power. */
    public int powerOn() throws DeviceException {
        return -1;
    }

    public void powerOff() throws DeviceException {
    }

    /** Returns 0 on success; with no card no command is answered. */
    public int transmit(int length, byte[] command, int[] responseLength, byte[] response) throws DeviceException {
        responseLength[0] = 0;
        return -1;
    }
}
