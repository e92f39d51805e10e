// Stand-in for the GCM client library's GCMBroadcastReceiver (not on Maven Central): hands each
// GCM intent it receives to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        // A bare class name is taken to live beside the receiver.
        if (className.indexOf('.') < 0)
            className = getClass().getPackage().getName() + "." + className;
        intent.setClassName(context, className);
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
