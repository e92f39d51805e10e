/*
 * Handles GCM callbacks for the app. A received message is read from its extras, bumps the
 * notifications entry in the shared advertisement list, is broadcast to the app and is shown as a
 * system notification. Panic messages get maximum volume, a custom repeating sound, vibration and
 * an ID taken from the message. Registration passes the new token, together with session and
 * CommonUtilities values, to DeviceRegistrar.register, and unregistration calls
 * DeviceRegistrar.unregister. Errors and deleted-message notices are broadcast for display, and
 * isPanic is recomputed before each showNotification call, which receives it as an argument.
 */
package com.ixririx.ioicommunity.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.NotificationDialogActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import app.tree.NodeData;

import java.net.URLDecoder;
import java.util.Random;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {

	private SessionManager sessionManager;
	/**
	 * Set in onRegistered from the session details and then passed on as the server token.
	 */
	private String authToken = "";
	private boolean isPanic=false;
	public GCMIntentService()
	{

		super("YOUR_GCM_SENDER_ID");
	}

	// Called when a message is received.
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Log.e("GCMIntentService", "Received message");

		String content=intent.getExtras().getString("content");
		String title=intent.getExtras().getString("title");
		String Mtype=intent.getExtras().getString("type");
		String typeid = intent.getExtras().getString("typeid");
		String profileids = intent.getExtras().getString("profileids");
		String notificationid = intent.getExtras().getString("notificationid");
		Log.d("GCMIntentService", "typeid: "+typeid+" profileids: "+profileids);

		// Every list entry whose title matches the notifications label gets its index raised by one and is disabled,
		// once per message received.
		for (NodeData nodeData: CommonUtilities.advertisementList)
		{
			if(nodeData.getTitle().equals(getString(R.string.txt_notifications)))
			{
				nodeData.setIndex(nodeData.getIndex()+1);
				nodeData.setEnabled(false);
				// The list entry is changed here on the thread that handles the message, but the
				// change notice is posted to the main looper so that it runs on the UI thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						CommonUtilities.advertisementDatabase.notifyDataSetChanged();
					}
				});

			}
		}

		if(Mtype!=null && content!=null) {
			if (Mtype.equals("PANIC_CANCEL")) {
				// Keeps only the text before the first <duration> marker: "Alarm
				// cleared<duration>5" becomes "Alarm cleared", and text without the marker stays
				// unchanged.
				content = content.split("<duration>")[0];
			}
		}
		// Reset first because the field outlives a single message on this service instance.
		isPanic=false;
		if(Mtype.equalsIgnoreCase("PANIC"))
			isPanic=true;

		// The broadcast carries the title and content before URL decoding; only the notification
		// decodes them.
		CommonUtilities.sendNotificationBroadcast(context, title, content, Mtype,typeid,profileids,notificationid);
		showNotification(context, Mtype, title, content,typeid,isPanic,profileids);
	}

	// Called on an unrecoverable error.
	@Override
	public void onError(Context context, String errorId) {
		Log.i("GCMIntentService", "Received error: " + errorId);
		CommonUtilities.sendDisplayMessageBroadcast(context, getString(R.string.gcm_error, errorId));
	}

	// Called on a recoverable error.
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i("GCMIntentService", "Received recoverable error: " + errorId);
		CommonUtilities.sendDisplayMessageBroadcast(context, getString(R.string.gcm_recoverable_error, errorId));
		return super.onRecoverableError(context, errorId);
	}

	// Called when the device has been registered.
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i("GCMIntentService", "Device registered: regId = " + registrationId);
		CommonUtilities.sendDisplayMessageBroadcast(context, "Your device registered with GCM");
		sessionManager = new SessionManager(getApplicationContext());
		sessionManager.init();
		// The server token is read from the stored session details under the key token.
		authToken = (String) sessionManager.getDetails().get("token");
		// The five device fields are taken from these CommonUtilities statics as they stand at
		// registration time, in the order that register expects them.
		String sDeviceType = CommonUtilities.dateTimeFormatPattern;
		String sChannel = CommonUtilities.lastSelectedTime;
		String sEnable = CommonUtilities.lastNotificationId;
		String sDeviceModel = CommonUtilities.lastSelectedDate;
		String sDeviceId = CommonUtilities.residentRoleCode;
		DeviceRegistrar.register(context, authToken, sDeviceType, sChannel, sEnable, sDeviceModel, registrationId,sDeviceId);
	}

	// Called when the device has been unregistered.
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i("GCMIntentService", "Device unregistered");
		CommonUtilities.sendDisplayMessageBroadcast(context, getString(R.string.gcm_unregistered));
		// The server call runs after the display broadcast, so the user sees the unregistered
		// message even if the server post then fails and reports its own error.
		DeviceRegistrar.unregister(context, registrationId);
	}


	// Called when pending messages were deleted on the server.
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i("GCMIntentService", "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		// Every field is set to the same formatted deleted-messages text, so the notification is
		// tagged with it, and panic handling applies only if that text equals PANIC, ignoring
		// case.
		String title=getString(R.string.gcm_deleted, total);
		String Mtype=getString(R.string.gcm_deleted, total);
		String typeid=getString(R.string.gcm_deleted, total);
		String profileids=getString(R.string.gcm_deleted, total);
		CommonUtilities.sendDisplayMessageBroadcast(context, message);
		isPanic=false;
		if(Mtype.equalsIgnoreCase("PANIC"))
			isPanic=true;

		showNotification(context, Mtype, title, message,typeid,isPanic,profileids);
	}


	private static void showNotification(Context context, String Mtype, String title, String message, String typeid, boolean isPanic, String profileids) {
		int icon=0;
		// Lollipop and later use a dedicated drawable, and older versions fall back to the
		// launcher icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			icon = R.drawable.notification_icon_lolipop;
		} else {
			icon = R.mipmap.ic_launcher;
		}
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		try {

			// URL-decodes, then collapses doubled backslashes, then resolves Java escape
			// sequences; if a step throws, each value keeps whatever decoding finished before it.
			title  = URLDecoder.decode(title,"UTF-8");
			message  = URLDecoder.decode(message,"UTF-8");

			title = title.replace("\\\\", "\\");
			message = message.replace("\\\\", "\\");

			title=org.apache.commons.lang3.StringEscapeUtils.unescapeJava(title);
			message=org.apache.commons.lang3.StringEscapeUtils.unescapeJava(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		Intent i = new Intent(context, NotificationDialogActivity.class);
		i.putExtra("title", title);
		i.putExtra("message", message);
		i.putExtra("notification_type", Mtype);
		i.putExtra("notification_type_id", typeid);
		i.putExtra("profileids", profileids);
		// NotificationDialogActivity reads a message only under these keys, with a caller named
		i.putExtra("caller", "GCMIntentService");
		i.putExtra("body", message);
		i.putExtra("type", Mtype);
		i.putExtra("typeid", typeid);
		// A unique action keeps each intent distinct, so PendingIntent.getActivity with request
		// code 0 does not return an earlier one that carries old extras.
		i.setAction(Long.toString(System.currentTimeMillis()));
		// Reuses the dialog activity if it is already on top and clears any activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(intent);
		builder.setSmallIcon(icon);
		builder.setWhen(when);
		Notification notification= builder.build();

		if(Mtype.equalsIgnoreCase("PANIC"))
		{
			notification.vibrate =new long[]{500, 500, 500, 500, 500};
			AudioManager mAudioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Raises the notification stream to its maximum volume without showing any volume UI,
			// since the flags are 0; the new level stays after this alert.
			mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),0);
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.security);
			// FLAG_INSISTENT repeats the sound until the notification is cancelled or opened, and
			// auto-cancel removes the notification when it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		}
		else
		{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Play default notification sound
			notification.defaults |= Notification.DEFAULT_SOUND;

			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		Log.d("security", "typeid: "+typeid+" type: "+Mtype);
		// Notifications are keyed by tag and ID. Ordinary ones get a random ID from 1000 to 9998.
		// A panic uses its typeid, which must parse as an int, so a later panic with the same
		// typeid replaces the earlier one.
		if(!isPanic)
			notificationManager.notify(Mtype, new Random().nextInt(8999) + 1000,notification);
		else
			notificationManager.notify(Mtype, Integer.parseInt(typeid),notification);
	}

}
