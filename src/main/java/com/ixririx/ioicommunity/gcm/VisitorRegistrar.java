/*
 * Reports a visitor device's push registration to the app's server. register builds the same kind
 * of request as DeviceRegistrar.register, but with the updtPushNotificationVisitor action and with
 * visitor and company identifiers in place of a session token. It sends the request through
 * WebServiceClient on the calling thread and tries up to five times, with a jittered delay that
 * doubles after each failure. On the first successful send it marks the device as registered with
 * GCMRegistrar, and it broadcasts progress, success or failure for display.
 */
package com.ixririx.ioicommunity.gcm;

import android.content.Context;
import android.util.Log;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class VisitorRegistrar {

    private static final Random random = new Random();

    public static void register(final Context context, String hMobileNumber, String hCompanyId, String hPushDeviceType,
                         String hPushChannel, String hPushNotification, String hDeviceModel,
                         final String regId, String hDeviceId) {

        MultipartParams param = new MultipartParams();
        WebServiceClient webServiceClient = new WebServiceClient();
        Log.i("ResidentHub GCM", "registering device (sDeviceModel = " + hDeviceModel + ", regId = " + regId + ")");
        Map<String, String> userParams = new HashMap<String, String>();
        param.putString("sAction", "updtPushNotificationVisitor");
        param.putString("sDeviceToken", regId);
        // The mobile number argument is sent as the visitor ID field.
        param.putString("iVisitorId", hMobileNumber);
        param.putString("iCompanyId", hCompanyId);
        param.putString("sDeviceType", hPushDeviceType);
        param.putString("sChannel", hPushChannel);
        param.putString("sEnable", hPushNotification);
        param.putString("sDeviceModel", hDeviceModel);
        param.putString("sDeviceId", hDeviceId);

        // Waits 2000 to 2999 ms before the second attempt and doubles the wait after each failure;
        // starting from 2000 the waits are 2000, 4000, 8000 and 16000 ms.
        long backoff = 2000 + random.nextInt(1000);

        for (int i = 1; i <= 5; i++) {
            Log.d("ResidentHub GCM", "Attempt #" + i + " to register");
            try {
                CommonUtilities.sendDisplayMessageBroadcast(context, context.getString(R.string.server_registering, i, 5));
                // The parsed result is not checked; the device is marked as registered.
                Boolean.parseBoolean(webServiceClient.send(param).get("success").toString());
                com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, true);
                CommonUtilities.sendDisplayMessageBroadcast(context, context.getString(R.string.server_registered));
                return;
            } catch (Exception e) {
                Log.e("ResidentHub GCM", "Failed to register on attempt " + i + ":" + e);
                if (i == 5) {
                    break;
                }
                try {
                    Log.d("ResidentHub GCM", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d("ResidentHub GCM", "Thread interrupted: abort remaining retries!");
                    // An interruption stops the retries without the failure broadcast and keeps
                    // the interrupt flag set for the caller.
                    Thread.currentThread().interrupt();
                    return;
                }
                backoff *= 2;
            }
        }
        String message = context.getString(R.string.server_register_error, 5);
        CommonUtilities.sendDisplayMessageBroadcast(context, message);
    }
}
