/*
 * Sends a command over BLE and waits for a text reply on the characteristic. The listener is
 * installed before sending, then the reply is polled every 50 ms for up to 5 seconds and compared
 * with the expected string.
 */
package app.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.component.ComponentFactory;

public class PasskeyChecker {


    public static boolean verifyPasskey(String key) {
        // For example, key 1234 sends "AT+PASSKEY=1234\r\n" and accepts "-PASSKEY TRUE\r\n" or
        // "PASSKEY TRUE\r\n".
        return sendAndVerify("AT+PASSKEY=" + key + "\r\n", null, "-PASSKEY TRUE\r\n" );
    }
    public static boolean sendAndVerify(String text, byte[ ] data, String expected) {
        BleManager controller = ComponentFactory.getBleManager( );
        // A one-element array lets the anonymous listener hand the decoded reply to the polling
        // loop below.
        final String[ ] responseResult = new String[1];
        // Registered before sending so a fast reply is not missed.
        controller.setCharacteristicListener( new BleManager.CharacteristicListener( ) {
            @Override
            public void onCharacteristicChanged( int status, BluetoothGattCharacteristic characteristic ) {
                byte[ ] data = characteristic.getValue( );
                String returnStr = new String( data );
                responseResult[0] = returnStr;
            }
        } );
        if(text != null){
            controller.sendString( text );
        }else {
            // text takes precedence; data is sent only when text is null.
            controller.sendBytes( data );
        }


        // wait up to 5 seconds for the response
        int waitTime = 0;
        while (waitTime < 5000) {
            SleepUtils.sleep( 50 );
            waitTime += 50;
            // Checked after each sleep, so even an immediate reply costs at least 50 ms; with no
            // reply the loop ends after 100 rounds.
            if (responseResult[0] != null) {
                break;
            }
        }

        boolean result;
        if (responseResult[0] == null) {
            result = false;
        } else if (responseResult[0].equals(expected) || responseResult[0].equals(expected.replace("-", ""))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

}
