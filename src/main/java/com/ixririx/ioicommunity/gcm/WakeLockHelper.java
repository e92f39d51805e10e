/*
 * Holds at most one static full wake lock. acquire2 releases any lock already held, then creates
 * and acquires a new one that also turns the screen on. release drops the lock and clears the
 * reference.
 */
package com.ixririx.ioicommunity.gcm;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockHelper
{

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Acquires the wake lock.
	 */
	public static void acquire2(Context context)
	{
		if (wakeLock != null)
		{
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock
				(PowerManager.FULL_WAKE_LOCK |
						PowerManager.ON_AFTER_RELEASE |
						PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeLock");

		wakeLock.acquire();
	}

	/**
	 * Releases the wake lock.
	 */
	public static void release()
	{

		if (wakeLock != null) wakeLock.release();
		wakeLock = null;

	}

}
