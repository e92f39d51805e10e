/*
 * sendPushNotification packs its arguments into multipart fields, with sAction naming the push
 * operation on the service. WebServiceClient sends them from an AsyncTask. The caller gets nothing
 * back: no result, no error and no completion callback.
 */
package com.ixririx.ioicommunity.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

/**
 * Asks the web service to push a notification to one device. The request runs on a background
 * thread, so it may be called from the main thread.
 */
public class ApiHelper {

    public void sendPushNotification(final String deviceToken, final String deviceType, final String title,
                                     final String message, final String type, final String userId,
                                     final String visitorId) {
        // Each call builds a new AsyncTask, and execute() places it on the shared serial executor,
        // so several pushes go out one after another rather than at the same time.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MultipartParams params = new MultipartParams();
                params.putString("sAction", "sendPushNotification");
                params.putString("sRequestType", "POST");
                params.putString("sDeviceToken", deviceToken);
                params.putString("sDeviceType", deviceType);
                params.putString("sTitle", title);
                params.putString("sMessage", message);
                params.putString("sType", type);
                params.putString("iUserId", userId);
                params.putString("iVisitorId", visitorId);
                // Whatever send returns, including null, is only written to the log; nothing is
                // retried.
                HashMap<String, Object> response = new WebServiceClient().send(params);
                Log.d("ApiHelper", "sendPushNotification: " + response);
                return null;
            }
        }.execute();
    }
}
