// Stand-in for the smart-card reader SDK's Bluetooth reader (not served; a device): talks over
// the given socket streams like the USB reader stand-in, and likewise reports no card.
package c.j.a.exception;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothCardReader extends CardChannel {

    public BluetoothCardReader(InputStream input, OutputStream output) {
        opened = true;
    }

    public String getVersion() throws DeviceException {
        return "";
    }
}
