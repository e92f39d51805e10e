// Stand-in for Google's GCM client library (com.google.android.gcm, gcm.jar; not on Maven Central)
// and the push service behind it, which can't be had here. It keeps the registration id and the
// "registered on server" flag in preferences; a register request is answered the way a device
// without the GCM service answers it: with a SERVICE_NOT_AVAILABLE error to the app's receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Nothing to check: no Google services stand behind this stand-in. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check: the receiver and service are the app manifest's own. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        Intent reply = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        reply.setPackage(context.getPackageName());
        reply.putExtra(GCMBaseIntentService.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
        context.sendBroadcast(reply);
    }

    /** Nothing is held between register and the reply, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
