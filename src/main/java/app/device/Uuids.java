/*
 * Holds the BLE service and characteristic UUID strings as mutable statics.
 */
package app.device;

public class Uuids {
    public static String serviceUuid = "00004458-0000-1000-8000-00805f9b34fb";
    public static String characteristicUuid = "00004460-0000-1000-8000-00805f9b34fb";
}
