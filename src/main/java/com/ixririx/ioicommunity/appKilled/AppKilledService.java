package com.ixririx.ioicommunity.appKilled;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixririx.ioicommunity.fcm.NotificationHelper;

/**
 * Started by SplashScreenActivity on every start. It only waits for the app's task to be removed
 * (the app swiped away), then clears the app's notifications and stops.
 */
public class AppKilledService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("AppKilledService", "task removed");
        NotificationHelper.cancelAllNotifications(this);
        stopSelf();
    }
}
