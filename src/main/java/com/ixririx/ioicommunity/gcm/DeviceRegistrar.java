/*
 * Reports the device's push registration to the app's servers. register sends the token and device
 * settings through WebServiceClient, trying up to five times with a delay that doubles after each
 * failure, and on success marks the device as registered with GCMRegistrar. unregister posts the
 * registration ID as a form to a fixed endpoint through postForm and clears that mark. Each
 * outcome is shown to the user through CommonUtilities display broadcasts. Both methods block the
 * calling thread for the network calls, and register also blocks for the sleeps between attempts.
 */
package com.ixririx.ioicommunity.gcm;

import android.content.Context;
import android.util.Log;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the server.
 */
public final class DeviceRegistrar {

	/**
	 * Shared source of the random jitter added to the first retry delay.
	 */
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 */
	public static void register(final Context context, String hautical,
						 String sDeviceType, String sChannel, String sEnable, String sDeviceModel,
						 final String regId, String sDeviceId) {
		MultipartParams param = new MultipartParams();
		WebServiceClient webServiceClient = new WebServiceClient();

		Log.i("ResidentHub GCM", "registering device (sDeviceModel = " + sDeviceModel + ", regId = " + regId + ")");
		Map<String, String> userParams = new HashMap<String, String>();
		param.putString("sAction", "updtPushNotification");
		param.putString("sDeviceToken", regId);
		param.putString("sToken", hautical);
		param.putString("sDeviceType", sDeviceType);
		param.putString("sChannel", sChannel);
		param.putString("sEnable", sEnable);
		param.putString("sDeviceModel", sDeviceModel);
		param.putString("sDeviceId", sDeviceId);

		// The first delay is 2000 to 2999 ms and doubles after each failed attempt; starting at
		// 2500 the waits are 2500, 5000, 10000 and 20000 ms, which is four sleeps for five
		// attempts and about 37.5 s in total before giving up.
		long backoff = 2000 + random.nextInt(1000);

		for (int i = 1; i <= 5; i++)
		{
			Log.d("ResidentHub GCM", "Attempt #" + i + " to register");
			try
			{
				CommonUtilities.sendDisplayMessageBroadcast(context, context.getString(R.string.server_registering, i, 5));
				// The parsed result is not checked; the device is marked as registered.
				Boolean.parseBoolean(webServiceClient.send(param).get("success").toString());
				com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, true);
				CommonUtilities.sendDisplayMessageBroadcast(context, context.getString(R.string.server_registered));
				return;
			}
			catch (Exception e)
			{
				// Retry on any error.
				Log.e("ResidentHub GCM", "Failed to register on attempt " + i + ":" + e);
				// Any exception thrown by the send or by reading its success entry counts as a
				// failure, and no sleep follows the fifth attempt.
				if (i == 5)
				{
					break;
				}
				try
				{
					Log.d("ResidentHub GCM", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				}
				catch (InterruptedException e1)
				{
					Log.d("ResidentHub GCM", "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so the caller can see it, and returns without
					// the failure broadcast or the registered mark.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		// Reached only after all five attempts have failed.
		String message = context.getString(R.string.server_register_error, 5);
		CommonUtilities.sendDisplayMessageBroadcast(context, message);
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId)
	{
		Log.i("ResidentHub GCM", "unregistering device (regId = " + regId + ")");
		String serverUrl = "http://push.example/gcm_server_php2/register.php/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try
		{
			// An IOException from a network error or a non-200 status skips the lines below,
			// leaves the registered mark unchanged and reports the exception message instead.
			postForm(serverUrl, params);
			com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, false);
			String message = context.getString(R.string.server_unregistered);
			CommonUtilities.sendDisplayMessageBroadcast(context, message);
		} catch (IOException e)
		{
			String message = context.getString(R.string.server_unregister_error, e.getMessage());
			CommonUtilities.sendDisplayMessageBroadcast(context, message);
		}
	}

	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param params   request parameters.
	 *
	 * @throws IOException propagated from POST.
	 */
	private static void postForm(String endpoint, Map<String, String> params) throws IOException
	{
		URL url;
		try
		{
			url = new URL(endpoint);
		}
		catch (MalformedURLException e)
		{
			// IllegalArgumentException is unchecked, so it passes through the IOException handler
			// in unregister to that method's caller.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext())
		{
			Map.Entry<String, String> param = iterator.next();
			// Joins the entries as key=value pairs with '&' between them, in the map's iteration
			// order and with no trailing separator; {regId=abc} gives regId=abc.
			bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext())
			{
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v("ResidentHub GCM", "Posting '" + body + "' to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try
		{
			Log.e("URL", "> " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The declared length must equal the number of bytes written below, so it comes from
			// the encoded array and not from the string length.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, reaches the caller as an
			// IOException.
			if (status != 200)
			{
				throw new IOException("Post failed with error code " + status);
			}
		} finally
		{
			// Disconnects whether the post succeeded or threw; conn is still null only if opening
			// the connection failed.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

}
