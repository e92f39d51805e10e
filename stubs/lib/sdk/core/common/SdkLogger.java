// Stand-in for the payment gateway SDK's logger (billing, not rebuilt): writes to Log.
package sdk.core.common;

import android.util.Log;

public class SdkLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debugException(String tag, String msg, Exception e) {
        Log.d(tag, msg, e);
    }
}
