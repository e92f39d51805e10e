package com.ixririx.ioicommunity.fcm;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Clears the app's notifications from the status bar, as on logout.
 */
public class NotificationHelper {

    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
