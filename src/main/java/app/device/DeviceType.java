/*
 * Lists the device kinds with the numeric codes read from scan data. fromCode scans all constants
 * linearly and falls back to UNKNOWN_DEVICE when no code matches.
 */
package app.device;

import com.ixririx.ioicommunity.R;

public enum DeviceType {
    UNKNOWN_DEVICE(0x0101, R.string.unknownDevice),
    BIO_SWITCH(0x1101, R.string.bioSwitch),
    BIO_LOCK(0x1110, R.string.bioLock),
    IX8(0x1001,R.string.ix8),
    MA300(0x1002,R.string.ma300);
    private int code;


    private DeviceType(int code, int nameResourceId) {
        this.code = code;
    }

    public static DeviceType fromCode(int code) {
        for (DeviceType type : DeviceType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // For example, 0x1003 matches no constant and yields UNKNOWN_DEVICE.
        return UNKNOWN_DEVICE;
    }

    public int getCode() {
        return code;
    }
}
