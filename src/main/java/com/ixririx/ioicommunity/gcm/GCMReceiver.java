package com.ixririx.ioicommunity.gcm;

import android.content.Context;

/**
 * BroadcastReceiver that receives GCM messages and delivers them to
 * an application-specific GCMIntentService subclass.
 */
public class GCMReceiver extends c.g.a.a.b_2 {


	/**
	 * Gets the class name of the intent service that will handle GCM messages.
	 */
	@Override
	protected String a(Context context) {
		// This is the simple class name, with no package. It must stay in step with
		// GCMIntentService.
		return "GCMIntentService";
	}

}
