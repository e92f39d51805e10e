package com.ixririx.ioicommunity.BLE_lift;

import android.util.Log;

import java.util.Arrays;

/**
 * generateSeed, initialize and encryptData are implemented in the native library. setMacAddress
 * runs initialize and seeding, but the encrypt methods call encryptData without doing either.
 */
public class BleEncryptUtils {

    private  String macAddress = "";
    static {
        // Without the native library (a JVM host) the class still loads, as MyID does; the
        // native methods throw when called.
        try {
            System.loadLibrary("native.lob"); // Load the native library
        } catch (UnsatisfiedLinkError e) {
            Log.e("BleEncryptUtils", "native library not loaded: " + e.getMessage());
        }
    }

    public native void generateSeed(long m1, long m2, long m3, long m4, long m5, long m6);
    public native void initialize();
    public native String encryptData(long msg1, long msg2);


    /**
     * Reads two hex digits per byte; a trailing odd digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * The message is 16 hex digits: "6010", the 8-digit slot code, then "011E". An unrecognised
     * slot uses the code for slot 1.
     */
    public byte[] encryptSlotCommand(String slot) {
        String rhead = "A16010";
        String slotCode;
        switch (slot) {
            case "1":
                slotCode = "30656365";
                break;
            case "2":
                slotCode = "31353832";
                break;
            case "3":
                slotCode = "31396661";
                break;
            default:
                slotCode = "30656365";
                break;
        }

        String tail = "011E";
        // Strips the "A1" prefix, for example turning "A16010" into "6010". combineHex adds "A1"
        // back in front of the encrypted output.
        rhead = rhead.replace("A1", "");


        String m = rhead.trim() + slotCode + tail;
        int mlen = m.length();
        // Splits the 16 digits into two 8-digit halves, each parsed as an unsigned 32-bit value
        // inside a long.
        String firstMsg = m.substring(0, mlen / 2);
        String secondMsg = m.substring(firstMsg.length());

        String convertedBiz = combineHex(
                Long.parseLong(firstMsg, 16),
                Long.parseLong(secondMsg, 16)
        );

        return hexToBytes(convertedBiz);
    }

    /**
     * Same layout as encryptSlotCommand, using head "0601" and tail "0100". An unrecognised index
     * uses the code for index 1.
     */
    public byte[] encryptIndexCommand(String index) {
        String rhead = "A10601";
        String slotCode;
        switch (index) {
            case "1":
                slotCode = "30656365";
                break;
            case "2":
                slotCode = "31353832";
                break;
            case "3":
                slotCode = "31396661";
                break;
            case "4":
                slotCode = "32306165";
                break;
            case "5":
                slotCode = "32363434";
                break;
            case "6":
                slotCode = "33303532";
                break;
            case "7":
                slotCode = "33383234";
                break;
            case "8":
                slotCode = "33393432";
                break;
            case "9":
                slotCode = "33666636";
                break;
            case "10":
                slotCode = "34366161";
                break;
            case "11":
                slotCode = "34643565";
                break;
            case "12":
                slotCode = "35326634";
                break;
            case "13":
                slotCode = "35383861";
                break;
            case "14":
                slotCode = "36303563";
                break;
            case "15":
                slotCode = "36383265";
                break;
            case "16":
                slotCode = "36646334";
                break;
            default:
                slotCode = "30656365";
                break;
        }

        String tail = "0100";
        rhead = rhead.replace("A1", "");


        String m = rhead.trim() + slotCode + tail;
        int mlen = m.length();
        String firstMsg = m.substring(0, mlen / 2);
        String secondMsg = m.substring(firstMsg.length());

        String convertedBiz = combineHex(
                Long.parseLong(firstMsg, 16),
                Long.parseLong(secondMsg, 16)
        );

        return hexToBytes(convertedBiz);
    }

    /**
     * Order matters: initialize, then store the MAC, then seed from it.
     */
    public void setMacAddress(String address) {
        initialize();
        this.macAddress = address;
        generateSeedFromMac();
    }

    /**
     * encryptData must return two decimal numbers separated by a comma. Each number becomes up to
     * 8 hex digits, and "A1" plus 16 digits decodes to 9 bytes.
     */
    private String combineHex(long msg1, long msg2) {
        String encryptedHex = encryptData(msg1, msg2);

        Log.d("BLEEncryptUtils", "onReturnChar: " + encryptedHex);

        String[] splitString = encryptedHex.split(",");
        String first = splitString[0];
        String second = splitString[1];


        long part1 = Long.parseLong(first);
        long part2 = Long.parseLong(second);

        // The int cast keeps the low 32 bits, so -1 becomes 32 ones and then "FFFFFFFF".
        String binaryPart1 = Integer.toBinaryString((int) part1);
        String binaryPart2 = Integer.toBinaryString((int) part2);

        Log.d("BLEEncryptUtils", "binary part1: " + binaryPart1);
        Log.d("BLEEncryptUtils", "binary part2: " + binaryPart2);

        String returnHex = Long.toHexString(Long.parseLong(binaryPart1, 2)).toUpperCase();
        String returnHex1 = Long.toHexString(Long.parseLong(binaryPart2, 2)).toUpperCase();

        // Only a 7-digit value gains a leading zero; for example, 0x1234567 becomes "01234567".
        if (returnHex.length() < 8) {
            if (returnHex.length() == 7) {
                returnHex = "0" + returnHex;
            }
        }
        if (returnHex1.length() < 8) {
            if (returnHex1.length() == 7) {
                returnHex1 = "0" + returnHex1;
            }
        }
        Log.d("BLEEncryptUtils", "returnHex: " + returnHex);
        Log.d("BLEEncryptUtils", "returnHex: " + returnHex1);

        String onConvertBiz = "A1" + returnHex + returnHex1;

        Log.d("BLEEncryptUtils", "onConvertBiz: " + onConvertBiz);

        return onConvertBiz;
    }



    // Generate the seed from the provided MAC address
        public void generateSeedFromMac() {
            // Needs at least six colon-separated hex parts; fewer throw
            // ArrayIndexOutOfBoundsException and extra parts are ignored. For example, "aa:bb:..."
            // gives 170, 187, and so on.
            String returnMacAd = macAddress.toUpperCase();
            Log.d("BLEEncryptUtils", "returnMacAd: " + returnMacAd);

            String[] hexArray = returnMacAd.split(":");
            long[] myArray = new long[hexArray.length];

            for (int i = 0; i < hexArray.length; i++) {
                Log.d("BLEEncryptUtils", "returnArray12: " + hexArray[i]);
                myArray[i] = Long.parseLong(hexArray[i], 16);
            }

            Log.d("BLEEncryptUtils", "returnArray1: " + Arrays.toString(myArray));

            generateSeed(
                    myArray[0],    // hex1
                    myArray[1],    // hex2
                    myArray[2],    // hex3
                    myArray[3],    // hex4
                    myArray[4],    // hex5
                    myArray[5]     // hex6
            );
    }
}
