package com.ixririx.ioicommunity.gcm;

import android.content.Context;

/**
 * BroadcastReceiver that receives GCM messages and delivers them to
 * an application-specific GCMIntentService subclass.
 */
public class GCMReceiver extends com.google.android.gcm.GCMBroadcastReceiver {


	/**
	 * Gets the class name of the intent service that will handle GCM messages.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// This is the simple class name, with no package. It must stay in step with
		// GCMIntentService.
		return "GCMIntentService";
	}

}
