package com.ixririx.ioicommunity.BLE_lift;

import android.util.Log;

import java.util.Random;

/**
 * Commands are built as hex strings, so macAddr must be plain hex digits with no separators for
 * the bytes to line up.
 */
public class BleCommandUtils {

    // Builds the BLE command for a level button press
    public static byte[] buildSlotCommand(String macAddr, String levelNum) {
        String suffix = "";

        // Assign suffix based on level; unknown levels fall back to "01"
        switch (levelNum) {
            case "1":
                suffix = "01";
                break;
            case "2":
                suffix = "02";
                break;
            case "3":
                suffix = "03";
                break;
            case "4":
                suffix = "04";
                break;
            case "5":
                suffix = "05";
                break;
            case "6":
                suffix = "06";
                break;
            case "7":
                suffix = "07";
                break;
            case "8":
                suffix = "08";
                break;
            case "9":
                suffix = "09";
                break;
            case "10":
                suffix = "0A";
                break;
            case "11":
                suffix = "0B";
                break;
            case "12":
                suffix = "0C";
                break;
            case "13":
                suffix = "0D";
                break;
            case "14":
                suffix = "0E";
                break;
            case "15":
                suffix = "0F";
                break;
            case "16":
                suffix = "10";
                break;
            default:
                suffix = "01";
                break;
        }

        // Construct the final command
        String command = "D102" + macAddr + suffix;

        // For example, level "10" gives suffix "0A", so the command ends in byte 0x0A.
        return hexToBytes(command);
    }


    /**
     * An odd-length string throws StringIndexOutOfBoundsException on the final charAt(i + 1).
     */
    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static byte[] buildIdCommand(String macAddr) {
        String suffix = "00";

        // Construct the final command
        String command = "D102" + macAddr + suffix;

        return hexToBytes(command);
    }

    public static byte[] buildRandomIdCommand(String macAddr, String start, String end) {

        int intStart = Integer.parseInt(start);
        int intEnd = Integer.parseInt(end);

        Random random = new Random();
        // nextInt needs a positive bound, so end must exceed start. The result runs from start to
        // end - 1; for example, 100 and 200 give 100 to 199.
        int randomID = random.nextInt(intEnd - intStart) + intStart;

        String hexString = Integer.toHexString(randomID);


        // Left-pads to 6 hex digits (3 bytes); for example, 255 becomes "0000ff". Values above
        // 0xFFFFFF keep their extra digits.
        int len = hexString.length();
        if (len < 6) {
            int add = 6 - len;
            for (int i = 0; i < add; i++) {
                hexString = "0" + hexString;
            }
        }

        Log.d("BLELiftUtils", "start in string: " + start);
        Log.d("BLELiftUtils", "end in string: " + end);
        Log.d("BLELiftUtils", "start in int: " + Integer.toString(intStart));
        Log.d("BLELiftUtils", "end in int: " + Integer.toString(intEnd));
        Log.d("BLELiftUtils", "random id: " + Integer.toString(randomID));
        Log.d("BLELiftUtils", "random id hex: " + hexString);

        String command = "D406" + macAddr + "000000" + hexString;
        return hexToBytes(command);
    }

    public static byte[] buildSetIdCommand(int randomId) {
        // A negative randomId yields 8 hex digits, so no padding is applied.
        String hexString = Integer.toHexString(randomId);

        int len = hexString.length();
        if (len < 6) {
            int add = 6 - len;
            for (int i = 0; i < add; i++) {
                hexString = "0" + hexString;
            }
        }

        String command = "A30401" + hexString;
        return hexToBytes(command);
    }

    public static byte[] buildDeleteAllCommand() {
        // Decodes to the three bytes 0xA3, 0x04, 0xFF.
        String command = "A304FF";
        byte[] byteCommand = hexToBytes(command);
        Log.d("BLELiftUtils", "deleted all id");
        return byteCommand;
    }
}
