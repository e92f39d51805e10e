/*
 * Sleeps the calling thread for the given milliseconds, printing and swallowing any exception,
 * interruption included.
 */
package app.device;

import android.util.DisplayMetrics;

public class SleepUtils {
    private static DisplayMetrics metrics = new DisplayMetrics();

    public static void sleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
