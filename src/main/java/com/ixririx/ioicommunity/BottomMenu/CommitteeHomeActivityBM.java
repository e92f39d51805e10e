/*
 * Runs the committee home screen: a four-tab bottom bar that swaps fragments into frame_container,
 * back-button handling, and routing of the launch intent's caller extra to a first fragment, a
 * panic alert or a profile switch. Two broadcast receivers react to connectivity changes and
 * pushed messages, which can start the panic alarm and detail dialog, show module-setting dialogs
 * or force a logout. A profile switch runs loadCompanyProfile, fetchCompanyProfile,
 * CompanyProfileTask, switchProfile and LoginTask in that order, then starts the home activity for
 * the new user type. The server tasks share the postParams, map, success and jsonArray fields, and
 * much other state lives in static CommonUtilities fields.
 */
package com.ixririx.ioicommunity.BottomMenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.payment.ui.VisitorTabFragment;
import app.payment.ui.SecurityTabFragment;
import app.payment.ui.VisitsTabsFragment;
import app.defect.model.NotificationSettings;
import app.admin.booking.PollListingFragment;
import app.admin.booking.UnitListFragment;
import app.admin.booking.AdminFacilityBookingFragment;
import app.admin.booking.CommitteeHomeBottomMenuFragment;
import app.admin.booking.EditSecurityCompanyFragment;
import app.admin.booking.AdminMenuFragment;
import app.admin.booking.NewPoll2Fragment;
import app.admin.booking.PollDetailFragment;
import app.admin.booking.PollResultFragment;
import app.admin.booking.AdminFacilityBookingDetailsFragment;
import app.visitor.FacilityBookingFragment;
import app.visitor.AnnouncementDetailFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.AddAnnouncementFragment;
import app.visitor.CommitteeMemberFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.AnnouncementNewFragment;
import app.visitor.SettingFragment;
import app.visitor.PanicEventDetailsFragment;
import app.visitor.ReportTabsFragment;
import app.visitor.EmergencyHistoryFragment;
import app.visitor.TermsOfUseFragment;
import app.visitor.UserGuideFragment;
import app.visitor.EventAddFragment;
import app.visitor.PreRegistrationFragment2;
import app.visitor.BlacklistedVisitorFragment;
import app.visitor.CheckInVisitorFragment;
import app.visitor.VisitorHistoryFragment;
import app.visitor.EventDetailsFragment;
import app.visitor.VisitorPreRegisterFragment;
import app.visitor.EventListingFragment;
import app.visitor.ReportListingFragment;
import app.visitor.DefectReportListingFragment;
import app.visitor.HelpFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.NotificationFragment;
import app.visitor.CommitteeMemberDetailsFragment;
import app.visitor.SecurityUserProfileFragment;
import app.visitor.AboutFragment;
import app.profile.UserEditProfileFragment;
import app.profile.VisitDetailFragment;
import app.profile.UserProfileFragment;
import app.neighbourhood.search.SearchNeighbourhoodFilterFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionCheckTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.ixririx.ioicommunity.gcm.DeviceRegistrar;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.fcm.NotificationHelper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.ioicommunity.activity.NoInternetConnectionActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitteeHomeActivityBM extends AppCompatActivity {

	/**
	 * Static, so it carries across instances. The GO_OFFLINE_MODE broadcast sets it, while
	 * onCreate and the go-online text clear it. networkReceiver uses it to choose between the
	 * connection banner and NoInternetConnectionActivity, and onResume returns to the dashboard
	 * while it is true.
	 */
	public static boolean offlineMode;
	/**
	 * Set once NoInternetConnectionActivity has been started, so later disconnect broadcasts don't
	 * start it again; onCreate is the only place here that clears it.
	 */
	public static boolean noInternetShown;

	/**
	 * One parameter set shared by CompanyProfileTask, LoginTask, PanicDetailTask and
	 * AcknowledgePanicTask, which each write their sAction and sToken into it before sending;
	 * fetchNotificationCount builds its own instance instead.
	 */
	MultipartParams postParams = new MultipartParams();
	/**
	 * map, success and jsonArray are written by the doInBackground of those same tasks and read
	 * back in their onPostExecute through the outer instance, so the value seen is the one stored
	 * by whichever task finished its background work last.
	 */
	HashMap<String, Object> map;
	Boolean success;
	JSONArray jsonArray;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Filled by loadCompanyProfile with one map per user-type key of each account entry; nothing
	 * here clears it, so each call appends to what is already there.
	 */
	ArrayList<HashMap<String, Object>> profileItems = new ArrayList<>();
	private Intent intent;
	private NotificationSettings ns;
	private static RelativeLayout connectionEstablishedLayout;
	private LinearLayout bottomNavLayout;
	private TextView goOnlineText;
	/**
	 * Static time of the last back press on the dashboard, in milliseconds since the epoch;
	 * onBackPressed compares it with the clock to detect a second press within 2000 ms.
	 */
	private static long lastBackPressTime = 0;
	/**
	 * Besides logging, this value is handed to NotificationSettings and CommonUtilities as the
	 * activity name and passed to fragments as FRAGMENT_FROM.
	 */
	private String tag = "CommitteeHomeActivityBM";
	/**
	 * Server sAction names: setSelectedLogin is sent by CompanyProfileTask and getAccountSetting
	 * by LoginTask, and the next two go to PanicDetailTask and AcknowledgePanicTask.
	 */
	private String selectLoginAction = "setSelectedLogin";
	private String accountSettingAction = "getAccountSetting";
	private String panicDetailAction = "getPanicEventDetail2";
	private String acknowledgePanicAction = "acknowledgePanicIncident";
	/**
	 * Set in onPause so that onResume reruns the session check only after a real pause; onCreate
	 * already starts one for the first resume.
	 */
	private boolean paused = false;
	/**
	 * Availability flags read from the cached settings in onCreate; while all three stay false,
	 * networkReceiver ignores connectivity changes.
	 */
	private boolean smartLockAvailable = false;
	private boolean bleLiftAvailable = false;
	private boolean ble2Available = false;
	/**
	 * Snapshot of NotificationSettings taken in onCreate and refreshed in handleNotification:
	 * whether a module or system change is pending, whether its dialog is on hold, and whether it
	 * has been triggered.
	 */
	private boolean hasPendingPanic = false;
	private boolean panicAcknowledged = false;
	private boolean moduleSettingFlag = false;
	/**
	 * Only ever set to true, by the per-part version comparison in GooglePlayVersionTask; it picks
	 * the force-update dialog over the optional one.
	 */
	private boolean forceUpdateRequired = false;
	private AlertDialog updateDialog;
	private AlertDialog panicDialog;
	private AlertDialog forceUpdateDialog;
	private AudioManager audioManager;
	private RelativeLayout notificationLoadingLayout;
	private LinearLayout dialogLayout;

	/**
	 * Most of these are filled later: the sender and panic fields by PanicDetailTask, the company
	 * and unit fields by loadCompanyProfile, and the user fields from the session in onCreate.
	 */
	private String username, token, usertype, userid, userphoto,
			notificationId = "", userGender, userIdLicense = "", profileId,
			userAccountCount, profileIds, fromSource = "", caller = "",
			senderDetail, unitNameDetail, panicDetail, panicLocation, panicStart,
			senderName, senderGender, senderPhoto, senderMobile, panicLatitude, panicLongitude,
			contacts, companyUserType, selectedProfileId, companyId, cloudCompanyId,
			companyType, companyName, companyLogo, unitId, unitName, panicEnd,
			acknowledged, acknowledgedType, acknowledgedTime, userAccountsInfo, deviceId, regId = "";

	/**
	 * Static reference to the most recently created instance of this activity; getAppContext
	 * returns it, and the logout button in showAutoUpdateDialog casts it back to Activity to
	 * finish it.
	 */
	static Context sAppContext;
	private String unitLatitude;
	private String unitLongitude;
	private String enableForceUpdate;
	private String currentVersion;
	private String deviceVersion;
	private String photo1, photo2, photo3, photo4;
	/**
	 * Both default to allowed; onCreate turns them off from the view and policy maps, and tab 1
	 * checks both before opening the report fragment.
	 */
	private boolean canReportIncident = true;
	private boolean incidentReportEnabled = true;
	private boolean incidentReportFlag = true;
	/**
	 * Written by the background half of fetchNotificationCount and read by its onPostExecute to
	 * set the badge on tab 2.
	 */
	private int notificationCount = 0;
	/**
	 * Index of the tab whose fragment is shown; onTabSelected replaces the fragment only when the
	 * tapped index differs. resetTabIndex sets it to -1 so that the next tap always replaces.
	 */
	private int lastTabIndex = 0;
	private int currentTabIndex;

	//Panic Notification
	private MediaPlayer alarmPlayer;
	private Vibrator vibrator;
	/**
	 * Vibrator pattern in milliseconds: wait 0, vibrate 500, pause 1000; it is passed with repeat
	 * index 0, so it loops until cancel.
	 */
	private long[] vibratePattern = {0, 500, 1000};
	/**
	 * Built on the thread that constructs the activity, the main thread, so vibrateRunnable and
	 * the ringtone calls it makes run there.
	 */
	private Handler handler = new Handler();
	/**
	 * While alarmPlaying is true it replays the ringtone and reposts itself every 250 ms; once the
	 * flag is false its next run stops the ringtone and does not repost, which is what ends the
	 * loop.
	 */
	private Runnable vibrateRunnable = null;
	private boolean alarmPlaying = false;
	/**
	 * True when the alarm fell back to alarmPlayer; playAlarm with off uses it to choose between
	 * ending the ringtone loop and stopping and releasing the MediaPlayer.
	 */
	private boolean ringtoneFailed = false;
	private Ringtone ringtone;
	/**
	 * Title and body from the launch extras; shown in the fallback dialog and forwarded on the
	 * profile-switch intent.
	 */
	private String notificationTitleExtra = "", notificationBody = "";

	private CharSequence title;
	private AccountSettingManager accountSettings;
	/**
	 * Push registration task started in onCreate; onDestroy cancels it with interruption allowed.
	 */
	AsyncTask<Void, Void, Boolean> panicTask;

	//Broadcast Receiver
	private String notificationTitle;
	/**
	 * These hold the extras of the last DISPLAY_MESSAGE broadcast; only the type and the type id
	 * go on to handleNotification.
	 */
	private String notificationContent;
	private String notificationType;
	private String notificationTypeId;

	/**
	 * The depth of the fragment back stack decides the path: entries are popped one per press, and
	 * an empty stack either returns to the dashboard or, on the dashboard, needs two presses
	 * within 2000 ms to leave.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// Read before the pop, so it is the fragment being left.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

		Log.d(tag, "count: " + fm.getBackStackEntryCount() + " frag: " + currentFragment);
		// For any positive fm.getBackStackEntryCount(), every branch ends in fm.popBackStack(). The only branch with extra work is
		// PanicEventDetailsFragment when fm.getBackStackEntryCount() is 1; all other listed types are empty branches.
		if (fm.getBackStackEntryCount() > 0) {
			if (fm.getBackStackEntryCount() == 1) {
				if (currentFragment instanceof CommitteeMemberFragment) {
				} else if (currentFragment instanceof CommitteeMemberFragment) {
				} else if (currentFragment instanceof SecurityTabFragment) {
				} else if (currentFragment instanceof VisitorTabFragment) {
				} else if (currentFragment instanceof AdminFacilityBookingFragment) {
				} else if (currentFragment instanceof AnnouncementNewFragment) {
				} else if (currentFragment instanceof ImportantDocumentFragment) {
				} else if (currentFragment instanceof ImportantContactTabFragment) {
				} else if (currentFragment instanceof SearchNeighbourhoodFragment) {
				} else if (currentFragment instanceof VisitsTabsFragment) {
				} else if (currentFragment instanceof SettingFragment) {
				} else if (currentFragment instanceof UserProfileFragment) {
				} else if (currentFragment instanceof PollListingFragment) {
				} else if (currentFragment instanceof EventListingFragment) {
				} else if (currentFragment instanceof AddAnnouncementFragment) {
				} else if (currentFragment instanceof ReportTabsFragment) {
				} else if (currentFragment instanceof CommitteeMemberDetailsFragment) {
				} else if (currentFragment instanceof SearchNeighbourhoodFragment) {
				} else if (currentFragment instanceof DoorAccessListingFragment) {
				} else if (currentFragment instanceof LiftAccessListingFragment) {
				} else if (currentFragment instanceof EmergencyHistoryFragment) {
				} else if (currentFragment instanceof DefectReportListingFragment) {
				} else if (currentFragment instanceof VisitorPreRegisterFragment) {
				} else if (currentFragment instanceof BlacklistedVisitorFragment) {
				} else if (currentFragment instanceof CheckInVisitorFragment) {
				} else if (currentFragment instanceof VisitorHistoryFragment) {
				} else if (currentFragment instanceof PanicEventDetailsFragment) {
					// Leaving panic details at depth one shows the held-back module-setting dialog
					// when a module or system change is pending; the triggered flag is cleared
					// first so that onCreate and handleNotification don't show it again.
					if (ns.isModuleOrSystem()) {
						ns.clearDialogTriggered();
						CommonUtilities.showModuleSettingDialog(this, ns.getModuleSettingType("MS", usertype), usertype);
					}
				}
			} else if (fm.getBackStackEntryCount() == 2) {
				if (currentFragment instanceof AdminFacilityBookingDetailsFragment) {
				} else if (currentFragment instanceof AddAnnouncementFragment) {
				} else if (currentFragment instanceof FacilityBookingFragment) {
				} else if (currentFragment instanceof SecurityUserProfileFragment) {
				} else if (currentFragment instanceof UnitListFragment) {
				} else if (currentFragment instanceof VisitDetailFragment) {
				} else if (currentFragment instanceof UserEditProfileFragment) {

				} else if (currentFragment instanceof NewPoll2Fragment) {
				} else if (currentFragment instanceof PollDetailFragment) {
				} else if (currentFragment instanceof PollResultFragment) {
				} else if (currentFragment instanceof EventAddFragment) {
				} else if (currentFragment instanceof EventDetailsFragment) {
				} else if (currentFragment instanceof ReportListingFragment) {
				} else if (currentFragment instanceof TermsOfUseFragment) {
				} else if (currentFragment instanceof UserGuideFragment) {
				} else if (currentFragment instanceof HelpFragment) {
				} else if (currentFragment instanceof AboutFragment) {
				} else if (currentFragment instanceof AnnouncementDetailFragment) {
				} else if (currentFragment instanceof PanicEventDetailsFragment) {
				} else if (currentFragment instanceof EditSecurityCompanyFragment) {
				} else if (currentFragment instanceof SearchNeighbourhoodFilterFragment) {
				} else if (currentFragment instanceof VisitorHistoryFragment) {
				} else if (currentFragment instanceof CommitteeMemberDetailsFragment) {
				} else if (currentFragment instanceof VisitorPreRegisterFragment) {
				} else if (currentFragment instanceof BlacklistedVisitorFragment) {
				} else if (currentFragment instanceof CheckInVisitorFragment) {}


			} else if (fm.getBackStackEntryCount() == 3) {
				if (currentFragment instanceof VisitorHistoryFragment) {
				} else if (currentFragment instanceof VisitorPreRegisterFragment) {
				} else if (currentFragment instanceof BlacklistedVisitorFragment) {
				} else if (currentFragment instanceof CheckInVisitorFragment) {

				}
			}

			// Pops one entry per press, so a stack three deep takes three presses to empty.
			fm.popBackStack();

		} else {
			// With fm.getBackStackEntryCount() at zero, the bar is reset to the home tab before either exiting or
			// returning to the dashboard.
			CommonUtilities.bottomNavigation.setCurrentItem(0);
			if (currentFragment instanceof CommitteeHomeBottomMenuFragment) {

				// Example: a press at 10000 ms shows the toast; a second press at 11500 ms sees
				// 10000 + 2000 > 11500 and leaves; a second press at 12500 ms only shows the toast
				// again and restarts the window.
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					super.onBackPressed();
					finish();
					// When the admin dialog flag is set, finishAffinity also closes the other
					// activities of this task, and the flag is cleared for the next session.
					if (CommonUtilities.isAdminDialogShown) {
						finishAffinity();
						CommonUtilities.isAdminDialogShown = false;
					}
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
				}
				// Updated on every dashboard press, including the one that exits; being static, it
				// carries into the next instance.
				lastBackPressTime = System.currentTimeMillis();
			} else {
				//show dashboard
				CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
				// The replace is not added to the back stack, so the stack stays empty and the
				// next press reaches the exit check on the dashboard.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, fragment);
				ft.commit();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads the session and cached settings, wires views, receivers and the bottom bar, and routes
	 * the launch intent to a first fragment. It then starts the version check and the
	 * notification-count fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProgressDialog dialog = new ProgressDialog(this);
		CommonUtilities.homeActivityName = tag;
		// Stored before anything else runs, so that getAppContext and the logout dialog can reach
		// this instance.
		sAppContext = this;
		// A session check starts at once; onResume starts another only after a pause.
		CommonUtilities.executeAsyncTask(new SessionCheckTask(this));

		setContentView(R.layout.activity_home_bottom_menu);

		// set dynamic orientation (portrait or landscape)
		CommonUtilities.setOrientationByScreenSize(this);

		SessionManager session = new SessionManager(getApplicationContext());
		// Session values read here feed the server tasks (token, profile id) and saveSessionData,
		// which writes most of them back unchanged on a profile switch.
		HashMap<String, String> user = session.getUserDetails();

		username = user.get("username");
		String companyname = user.get("companyname");
		usertype = user.get("usertype");
		String companylogo = user.get("companylogo");
		userid = user.get("userid");
		token = user.get("token");
		userphoto = user.get("userphoto");
		profileId = user.get("profileid");
		userIdLicense = user.get("userIdLicense");
		userGender = user.get("usergender");
		String companyProperty = user.get("companypropertytype");
		userAccountsInfo = user.get("useraccountsinfo");
		userAccountCount = user.get("useraccountcount");

		Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// deviceId is sent with the push registration below.
		deviceId = CommonUtilities.getAndroidId(this);

		CommonUtilities.lastFragmentName = "ADMIN";
		offlineMode = false;
		noInternetShown = false;

		smartLockAvailable = false;
		bleLiftAvailable = false;

		// The three loads run before the snapshot and the force-update value are read on the next
		// lines.
		accountSettings = new AccountSettingManager(getApplicationContext());
		accountSettings.cacheAvailability();
		accountSettings.loadModuleSettings(getApplicationContext());
		accountSettings.loadAccessPermissions(getApplicationContext());

		HashMap<String, String> settings = accountSettings.getSettingsSnapshot();
		enableForceUpdate = accountSettings.getForceUpdate();

		Log.e(tag, "Enable force update array: " + enableForceUpdate);
		// getForceUpdate gives a JSON array of per-platform entries; the ANDROID entry overwrites
		// enableForceUpdate with its own flag and sets currentVersion. Example: [{type: IOS, ...},
		// {type: ANDROID, enableForceUpdate: Y, currentVersion: ...}] leaves enableForceUpdate as
		// Y. With no ANDROID entry, or a parse error, enableForceUpdate keeps the raw array text
		// and currentVersion stays null.
		try {
			JSONArray setting = new JSONArray(enableForceUpdate);
			for (int i = 0; i < setting.length(); i++) {
				JSONObject value = (JSONObject) setting.get(i);
				if (value.getString("type").equalsIgnoreCase("ANDROID")) {
					enableForceUpdate = value.getString("enableForceUpdate");
					currentVersion = value.getString("currentVersion");
				}
			}
			Log.e(tag, "Enable force update value: " + enableForceUpdate);
			Log.e(tag, "Current version value: " + currentVersion);
		} catch (Exception e) {
			Log.e(tag, "Force update JA exception: " + e.getMessage());
		}

		//Is SmartLock available?
		if (settings.get("smartlock_availability") == null ||
				settings.get("smartlock_availability").isEmpty() ||
				settings.get("smartlock_availability").equalsIgnoreCase("null")) {
		} else {
			// A missing, empty or literal null value leaves the flag false; only Y, in any case,
			// turns it on. The BLE2 and BLE lift checks below follow the same rule.
			if (settings.get("smartlock_availability").equalsIgnoreCase("Y")) {
				smartLockAvailable = true;
			}
		}

		if (settings.get("ble2_availability") == null ||
				settings.get("ble2_availability").isEmpty() ||
				settings.get("ble2_availability").equalsIgnoreCase("null")) {
		} else {
			if (settings.get("ble2_availability").equalsIgnoreCase("Y")) {
				ble2Available = true;
			}
		}

		//Is BleLift available?
		if (settings.get("blelift_availability") == null ||
				settings.get("blelift_availability").isEmpty() ||
				settings.get("blelift_availability").equalsIgnoreCase("null")) {
		} else {
			if (settings.get("blelift_availability").equalsIgnoreCase("Y")) {
				bleLiftAvailable = true;
			}
		}

		//Is Incident Report available and enabled?
		if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("INCIDENT_REPORT") != null) {
			// An empty map, or a map with no INCIDENT_REPORT entry, leaves the report tab enabled;
			// an entry that is unavailable or disabled turns it off, and tab 1 then shows the
			// no-module-access dialog.
			if (!CommonUtilities.adViewMap.get("INCIDENT_REPORT").isAvailable() || !CommonUtilities.adViewMap.get("INCIDENT_REPORT").isEnabled()) {
				incidentReportEnabled = false;
			}
		}

		if (incidentReportFlag && incidentReportEnabled) {
			// LoginTask sets isFormatChecked when SYSTEM_ROLE is present; only then does the
			// REPORT_INCIDENT_REPORT policy apply, and an unavailable policy makes tab 1 show the
			// not-allowed dialog instead.
			if (CommonUtilities.isFormatChecked) {
				if (!CommonUtilities.adPolicyMap.isEmpty()) {
					if (!CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isAvailable()) {
						canReportIncident = false;
					}
				}
			}
		}

		//Check notification setting status
		ns = new NotificationSettings(getApplicationContext());
		// These flags are read once here; handleNotification rereads them for each pushed message.
		ns.isPanicOrSirenkit();
		hasPendingPanic = ns.isModuleOrSystem();
		panicAcknowledged = ns.isDialogOnHold();
		moduleSettingFlag = ns.isDialogTriggered();

		ns.setActivityName(tag);

		if (hasPendingPanic &&  !panicAcknowledged  && moduleSettingFlag)
		{
			// The dialog shows only when a change is pending, not on hold and triggered; clearing
			// the triggered flag first makes it one-shot.
			ns.clearDialogTriggered();
			CommonUtilities.showModuleSettingDialog(this, ns.getModuleSettingType("MS", usertype), usertype);
		}

		//Register for network connectivity receiver
		registerAppReceiver(networkReceiver, createConnectivityFilter());
		Log.d(tag, "receiver registered");

		// Register for push notification
		if (!CommonUtilities.isEmulator()) {
			// Push handling is skipped on an emulator: neither this receiver nor a token is set up
			// there, and regId keeps its empty initial value.
			registerAppReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.ioicommunity.DISPLAY_MESSAGE"));
			regId = FirebaseInstanceId.getInstance().getToken();
			regId.equals("");

			Log.d(tag, "device id: " + deviceId);

			Log.i(tag, "Device registered: regId = " + regId);
		}

		final CommitteeHomeActivityBM activity = this;
		// Registers this device for push with the server in the background. The values are first
		// stored in CommonUtilities fields, then passed with the token, regId and deviceId to
		// DeviceRegistrar.register. It returns null and has no onPostExecute.
		panicTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Register on our server
				CommonUtilities.dateTimeFormatPattern = "android";
				CommonUtilities.lastSelectedTime = "EPIC_" + userid;
				CommonUtilities.lastNotificationId = "Y";
				CommonUtilities.lastSelectedDate = Build.MODEL;
				CommonUtilities.residentRoleCode = deviceId;

				try {
					// Registration is skipped while regId is empty. A NullPointerException from
					// the registration path is caught and logged, and a null regId is reported as
					// the emulator case.
					if (!regId.equals("")) {
						DeviceRegistrar.register(activity, token, CommonUtilities.dateTimeFormatPattern, CommonUtilities.lastSelectedTime, CommonUtilities.lastNotificationId, CommonUtilities.lastSelectedDate, regId, deviceId);
					}
				} catch (NullPointerException e) {
					if (regId == null) {
						Log.i(tag, "No need to worry, regId is null because it's in emulator");
					} else {
						Log.e(tag, "Please check this error:" + e);
					}
				}

				return null;

			}

		};
		CommonUtilities.executeAsyncTask(panicTask);

		LayoutInflater inflater = getLayoutInflater();
		View mainLayout = findViewById(R.id.ll_main);
		ImageView img = (ImageView) findViewById(R.id.img_photo);
		notificationLoadingLayout = findViewById(R.id.rl_notification_loading);
		dialogLayout = findViewById(R.id.ll_dialog);
		bottomNavLayout = findViewById(R.id.ll_bnve);
		View mainContent = findViewById(R.id.layout_bnve);
		// Kept in a static CommonUtilities field, so fragments and onBackPressed drive the same
		// bar.
		CommonUtilities.bottomNavigation = (AHBottomNavigation) mainContent.findViewById(R.id.bottom_navigation);
		connectionEstablishedLayout = findViewById(R.id.rl_connection_established);
		goOnlineText = findViewById(R.id.tv_go_online);

		setupGoOnlineButton();
		// The push-notification launch branch below reads this settings map, so it is filled here
		// if it is still empty.
		if (CommonUtilities.notificationSettings.isEmpty()) {
			CommonUtilities.initNotificationSettings();
		}

		CommonUtilities.addKeyboardVisibilityListener(mainLayout);

		// Create items
		AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
		// Items are added in the order home, report, notifications, more; positions 0 to 3 in
		// onTabSelected, the setCurrentItem calls and the badge on index 2 depend on this order.
		AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_report), getResources().getDrawable(R.drawable.tab_report), getResources().getColor(R.color.white));
		AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
		AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

		// Add items
		CommonUtilities.bottomNavigation.addItem(item1);
		CommonUtilities.bottomNavigation.addItem(item2);
		CommonUtilities.bottomNavigation.addItem(item3);
		CommonUtilities.bottomNavigation.addItem(item4);
		CommonUtilities.bottomNavigation.setTitleTextSize(9.0F, 9.0F);
		CommonUtilities.bottomNavigation.setTitleTypeface(Typeface.SERIF);
		CommonUtilities.bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.bottom_menu_color));
		CommonUtilities.bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
		CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
		CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
		// The tab listener is attached before the launch routing below calls setCurrentItem.
		setupBottomNavigation();

		// Only on a fresh start; on recreation the fragment manager restores frame_container
		// itself, so the routing and resetTabIndex are skipped.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				// caller names the component that launched this activity and picks the first
				// screen.
				String fragmentType = extras.getString("caller");
				fromSource = "";
				profileIds = "";
				// The from key marks a notification launch; its extras are kept in fields and
				// CommonUtilities so that a profile switch can forward them.
				if (extras.containsKey("from")) {
					fromSource = extras.getString("from");
					profileIds = extras.getString("profileids");
					notificationId = extras.getString("notificationid");
					caller = fragmentType;
					CommonUtilities.pendingFragmentName = extras.getString("typeid");
					CommonUtilities.pendingMessage = extras.getString("type");
					notificationTitleExtra = extras.getString("title");
					notificationBody = extras.getString("body");
				}

				// The ten VISIT_ extras are copied one to one into the arguments of
				// PreRegistrationFragment2.
				if (fragmentType.equalsIgnoreCase("VisitRegistrationFormFragment")) {
					String companyId = extras.getString("VISIT_COMPANY_ID");
					String companyName = extras.getString("VISIT_COMPANY_NAME");
					String hostId = extras.getString("VISIT_PERSON_ID");
					String name = extras.getString("VISIT_PERSON_NAME");
					String email = extras.getString("VISIT_PERSON_EMAIL");
					String unitId = extras.getString("VISIT_UNIT_ID");
					String Unit = extras.getString("VISIT_UNIT_NO");
					String Block = extras.getString("VISIT_BLOCK");
					String Level = extras.getString("VISIT_LEVEL");
					String Street = extras.getString("VISIT_STREET");

					Fragment fragment = new PreRegistrationFragment2();

					Bundle b = new Bundle();
					b.putString("VISIT_COMPANY_ID", companyId);
					b.putString("VISIT_COMPANY_NAME", companyName);
					b.putString("VISIT_PERSON_ID", hostId);
					b.putString("VISIT_PERSON_NAME", name);
					b.putString("VISIT_PERSON_EMAIL", email);
					b.putString("VISIT_UNIT_ID", unitId);
					b.putString("VISIT_UNIT_NO", Unit);
					b.putString("VISIT_BLOCK", Block);
					b.putString("VISIT_LEVEL", Level);
					b.putString("VISIT_STREET", Street);

					fragment.setArguments(b);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();

					Log.d(tag, "Redirected login from ----->" + fragmentType);
				} else if (fragmentType.equalsIgnoreCase("SettingFragment")) {
					// Highlights the more tab before showing settings.
					CommonUtilities.bottomNavigation.setCurrentItem(3);
					SettingFragment fragment = new SettingFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();
				} else if (fragmentType.equalsIgnoreCase("EditProfileFragment")) {
					UserProfileFragment fragment = new UserProfileFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();
				} else if (fragmentType.equalsIgnoreCase("MyFirebaseMessagingService")) {
					// Marks this notification as no longer showing, then picks a path by whether
					// notifications are enabled.
					ns.turnOffShowingNotification(notificationId);
					// A successful LoginTask sets isNotificationEnabled here. Until then the
					// loading layout is shown, the cached settings are cleared, and
					// loadCompanyProfile starts the profile switch, which opens a home activity
					// with these same extras.
					if (!CommonUtilities.isNotificationEnabled) {
						notificationLoadingLayout.setVisibility(View.VISIBLE);
						accountSettings = new AccountSettingManager(getApplicationContext());
						accountSettings.clearAll();
						loadCompanyProfile();
					} else {
						// pendingMessage holds the notification type. The target screen opens only
						// when that type is set to Y in notificationSettings; otherwise the title
						// and body appear in a dialog over the dashboard.
						if (CommonUtilities.notificationSettings.containsKey(CommonUtilities.pendingMessage) && CommonUtilities.notificationSettings.get(CommonUtilities.pendingMessage).equalsIgnoreCase("Y")) {
							CommonUtilities.isSoundEnabled = true;

							// NOTIFICATION selects tab 2, ANNOUNCEMENT shows the dashboard tagged
							// with this activity, and NOTIFICATION_PANIC also starts the alarm and
							// loads the panic; any other value opens no fragment here.
							if (fromSource.equalsIgnoreCase("NOTIFICATION")) {
								CommonUtilities.bottomNavigation.setCurrentItem(2);
							} else if (fromSource.equalsIgnoreCase("ANNOUNCEMENT")) {
								CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
								Bundle b = new Bundle();
								b.putString("FRAGMENT_FROM", tag);
								fragment.setArguments(b);
								FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								ft.replace(R.id.frame_container, fragment);
								ft.commit();
							} else if (fromSource.equalsIgnoreCase("NOTIFICATION_PANIC")) {
								//get panic details
								playAlarm("on");
								// pendingMessage is the notification type, and
								// pendingFragmentName, the type id, serves as the panic id.
								fetchPanicDetail(CommonUtilities.pendingMessage, CommonUtilities.pendingFragmentName);
								CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
								Bundle b = new Bundle();
								b.putString("FRAGMENT_FROM", tag);
								fragment.setArguments(b);
								FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								ft.replace(R.id.frame_container, fragment);
								ft.commit();
							}
						} else {
							dialogLayout.setVisibility(View.VISIBLE);
							CommonUtilities.showAlertDialog(this, notificationTitleExtra, notificationBody, false, dialogLayout);

							CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.frame_container, fragment);
							ft.commit();
						}
					}
				} else if (fragmentType.equalsIgnoreCase("NotificationDialogActivity")) {
					// Reached from the view-details button of showPanicDialog, which relaunches
					// this activity with the panic id; the dashboard receives it as PanicId.
					CommonUtilities.isSoundEnabled = true;
					String panicId = extras.getString("panicid");

					CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
					Bundle b = new Bundle();
					b.putString("FRAGMENT_FROM", fragmentType);
					b.putString("FRAGMENT_FROM_ROOT", tag);
					b.putString("PanicId", panicId);
					fragment.setArguments(b);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();
				} else if (fragmentType.equalsIgnoreCase("UpdateSettingDialog")) {
					// Closes the module flag in NotificationSettings before showing the dashboard.
					ns.closeModule();
					CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();
				}
			} else {
				//user click icon on launcher
				CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, fragment);
				ft.commit();
			}

			// Sets lastTabIndex to -1 so that the first tab tap replaces the routed fragment, even
			// on the same tab.
			resetTabIndex();
		}

		// deviceVersion must be set before the version task finishes, because its onPostExecute
		// splits it by dots.
		loadVersionName();
		//Check Google Play Version
		checkConnectionAndVersion();
		// Runs on its own client and parameters, so it doesn't touch the fields that the other
		// tasks share.
		fetchNotificationCount();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (panicTask != null) {
			// cancel(true) asks the registration task to stop, interrupting it if it is running.
			panicTask.cancel(true);
		}

		try {
			// displayMessageReceiver is registered only off the emulator; unregistering a receiver
			// that was never registered throws IllegalArgumentException, which this catch logs.
			unregisterReceiver(networkReceiver);
			unregisterReceiver(displayMessageReceiver);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (paused) {
			paused = false;
			CommonUtilities.executeAsyncTask(new SessionCheckTask(this));
		}
		// While in offline mode, each resume empties the back stack, shows the dashboard and
		// resets the tab index; the bottom bar stays hidden until the go-online text is tapped.
		if (offlineMode) {
			popToTab(0);
			//show dashboard
			CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.frame_container, fragment);
			ft.commit();
			resetTabIndex();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		getActionBar().setTitle(this.title);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33, a receiver registered in code must declare whether other apps may reach it.
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps, while system broadcasts such
		// as connectivity changes still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private static IntentFilter createConnectivityFilter() {
		// GO_OFFLINE_MODE is a broadcast defined by this app; the other two are system actions.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("GO_OFFLINE_MODE");
		return filter;
	}

	/**
	 * Decides what to show on connectivity changes and handles the switch to offline mode.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A network that is still connecting counts as connected.
			boolean isConnected = activeNetwork != null &&
					activeNetwork.isConnectedOrConnecting();

			Log.d(tag, "isconnected: " + isConnected);
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
					intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				if (isConnected) {
					Log.d(tag, "connection established");

					// Nothing happens unless one of the three availability flags is set. With a
					// non-empty view map, at least one of smart lock, smart barrier, BLE lift or
					// smart turnstile must also be available and enabled; an empty map skips that
					// check.
					if (smartLockAvailable || ble2Available || bleLiftAvailable) {
						if (!CommonUtilities.adViewMap.isEmpty()) {
							if ((CommonUtilities.adViewMap.get("SMART_LOCK").isAvailable() && CommonUtilities.adViewMap.get("SMART_LOCK").isEnabled()) ||
									(CommonUtilities.adViewMap.get("SMART_BARRIER").isAvailable() && CommonUtilities.adViewMap.get("SMART_BARRIER").isEnabled()) ||
									(CommonUtilities.adViewMap.get("BLE_LIFT").isAvailable() && CommonUtilities.adViewMap.get("BLE_LIFT").isEnabled()) ||
									(CommonUtilities.adViewMap.get("SMART_TURNSTILE").isAvailable() && CommonUtilities.adViewMap.get("SMART_TURNSTILE").isEnabled())) {
								// Back online while in offline mode shows the banner with the
								// go-online text; otherwise the banner is hidden and a broadcast
								// asks NoInternetConnectionActivity to finish.
								if (offlineMode) {
									connectionEstablishedLayout.setVisibility(View.VISIBLE);
								} else {
									connectionEstablishedLayout.setVisibility(View.GONE);
									Intent finishNoInternetActivity = new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");
									sendBroadcast(finishNoInternetActivity);
								}
							}
						} else {
							if (offlineMode) {
								connectionEstablishedLayout.setVisibility(View.VISIBLE);
							} else {
								connectionEstablishedLayout.setVisibility(View.GONE);
								Intent finishNoInternetActivity = new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");
								sendBroadcast(finishNoInternetActivity);
							}
						}
					}
				} else {
					if (smartLockAvailable || ble2Available || bleLiftAvailable) {
						if (!CommonUtilities.adViewMap.isEmpty()) {
							if ((CommonUtilities.adViewMap.get("SMART_LOCK").isAvailable() && CommonUtilities.adViewMap.get("SMART_LOCK").isEnabled()) ||
									(CommonUtilities.adViewMap.get("SMART_BARRIER").isAvailable() && CommonUtilities.adViewMap.get("SMART_BARRIER").isEnabled()) ||
									(CommonUtilities.adViewMap.get("BLE_LIFT").isAvailable() && CommonUtilities.adViewMap.get("BLE_LIFT").isEnabled()) ||
									(CommonUtilities.adViewMap.get("SMART_TURNSTILE").isAvailable() && CommonUtilities.adViewMap.get("SMART_TURNSTILE").isEnabled())) {
								// On loss of connection, NoInternetConnectionActivity is started
								// once; in offline mode the banner is hidden instead.
								if (!noInternetShown && !offlineMode) {
									Log.d(tag, "with module setting no internet connection");
									Intent noInternetIntent = new Intent(CommitteeHomeActivityBM.this, NoInternetConnectionActivity.class);
									startActivity(noInternetIntent);
									noInternetShown = true;
								} else if (offlineMode) {
									connectionEstablishedLayout.setVisibility(View.GONE);
								}
							}
						} else {
							if (!noInternetShown && !offlineMode) {
								Log.d(tag, "with no module setting  no internet connection");
								Intent noInternetIntent = new Intent(CommitteeHomeActivityBM.this, NoInternetConnectionActivity.class);
								startActivity(noInternetIntent);
								noInternetShown = true;
							} else if (offlineMode) {
								connectionEstablishedLayout.setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (intent.getAction().equals("GO_OFFLINE_MODE")) {
				// The bottom bar stays hidden until the go-online text is tapped, which clears the
				// flag and shows the bar again.
				offlineMode = true;
				bottomNavLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Shows the optional update prompt with update-now and later buttons; it can't be cancelled,
	 * so only a button closes it.
	 */
	private void showUpdateDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.dialog_common_two_button, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customView);
		builder.setCancelable(false);

		LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);
		Button btnNegative = (Button) customView.findViewById(R.id.btn_negative);
		Button btnPositive = (Button) customView.findViewById(R.id.btn_positive);
		TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
		ImageView imgIcon = (ImageView) customView.findViewById(R.id.img_icon);

		try {
			btnPositive.setText(getResources().getString(R.string.txt_update_now));
			btnNegative.setText(getResources().getString(R.string.txt_later));
			imgIcon.setImageResource(R.drawable.icon_alert);
			tvMsg.setText(getResources().getString(R.string.txt_update_msg));
		} catch (Exception e) {
			Log.e(tag, "" + e.getMessage());
		}
		updateDialog = builder.create();
		updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		updateDialog.show();

		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appPackageName = getPackageName();

				// The dialog closes first, then the store app is tried. If no app handles the
				// market link, the web page opens; the market link is then tried once more, and if
				// it fails again a no-application dialog appears.
				updateDialog.dismiss();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfex) {
						CommonUtilities.showCommonDialogWithIcon(CommitteeHomeActivityBM.this, getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
					}
				}
			}
		});

		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
	}

	/**
	 * Parses userAccountsInfo, a JSON array whose objects map each user type to a JSON string
	 * holding ProfileId, COMPANY (a JSON string or empty) and UNIT (a JSON string or null). One
	 * map per key is appended to profileItems, and the entry matching the first id in profileIds
	 * starts fetchCompanyProfile. The literal null skips everything.
	 */
	private void loadCompanyProfile() {
		String cloudCompanyIdResult = "";

		if (!userAccountsInfo.equalsIgnoreCase("null")) {
			try {
				JSONArray responseArray = new JSONArray(userAccountsInfo);

				for (int i = 0; i < responseArray.length(); i++) {
					JSONObject jObject = responseArray.getJSONObject(i);
					Iterator<String> iter = jObject.keys();

					while (iter.hasNext()) {
						String key = iter.next();
						String value = jObject.getString(key);
						// Example: the value {ProfileId: 12, COMPANY: empty, UNIT: null} gives a
						// map with companyProfileId 12 and empty company, unitId and unitName
						// fields.
						JSONObject nobj = new JSONObject(value);

						String profileIdRresult = nobj.getString("ProfileId");
						String companyIdResult;
						String companyLogoResult;
						String companyTypeResult;
						String companyNameResult;

						if (!nobj.getString("COMPANY").equalsIgnoreCase("")) {
							String companyResult = nobj.getString("COMPANY");
							JSONObject cObject = new JSONObject(companyResult);

							companyIdResult = cObject.getString("companyId");
							cloudCompanyIdResult = cObject.getString("cloudCompanyId");
							companyTypeResult = cObject.getString("companyType");
							companyNameResult = cObject.getString("companyName");
							companyLogoResult = cObject.getString("companyLogo");
						} else {
							companyTypeResult = "";
							companyIdResult = "";
							companyLogoResult = "";
							companyNameResult = "";
						}

						String unitIdResult;
						String unitResult;
						if (!nobj.getString("UNIT").equalsIgnoreCase("null")) {
							String unitJson = nobj.getString("UNIT");
							JSONObject uObject = new JSONObject(unitJson);

							unitIdResult = uObject.getString("unitId");
							unitResult = uObject.getString("unit");
						} else {
							unitResult = "";
							unitIdResult = "";
						}

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userType", key);
						map.put("companyProfileId", profileIdRresult);
						map.put("companyId", companyIdResult);
						map.put("cloudCompanyId", cloudCompanyIdResult);
						map.put("companyType", companyTypeResult);
						map.put("companyName", companyNameResult);
						map.put("companyLogo", companyLogoResult);
						map.put("unitId", unitIdResult);
						map.put("unitName", unitResult);

						profileItems.add(map);
						// Declared outside the loops, so it is reset after each entry; an entry
						// with an empty COMPANY then stores an empty cloudCompanyId rather than
						// the previous entry's.
						cloudCompanyIdResult = "";
					}
				}

				// Only the first id in the array is matched; with no match, nothing further runs.
				if (!profileIds.equalsIgnoreCase("null")) {
					JSONArray arrCompanyId = new JSONArray(profileIds);
					String companyProfileId = arrCompanyId.getString(0);

					for (int i = 0; i < profileItems.size(); i++) {
						if (companyProfileId.equalsIgnoreCase((String) profileItems.get(i).get("companyProfileId"))) {
							companyUserType = (String) profileItems.get(i).get("userType");
							selectedProfileId = companyProfileId;
							companyId = (String) profileItems.get(i).get("companyId");
							cloudCompanyId = (String) profileItems.get(i).get("cloudCompanyId");
							companyType = (String) profileItems.get(i).get("companyType");
							companyName = (String) profileItems.get(i).get("companyName");
							companyLogo = (String) profileItems.get(i).get("companyLogo");
							unitId = (String) profileItems.get(i).get("unitId");
							unitName = (String) profileItems.get(i).get("unitName");
							// The company and unit fields are copied to the activity first because
							// CompanyProfileTask.onPostExecute reads them when it saves the
							// session.
							fetchCompanyProfile(companyId, unitId, companyUserType, unitName);
							break;
						}
					}
				}
			} catch (JSONException e) {
				Log.d(tag, "Json error: " + e.getMessage());
			}
		}
	}

	public static Context getAppContext() {
		return CommitteeHomeActivityBM.sAppContext;
	}

	private void loadVersionName() {
		PackageManager manager = this.getPackageManager();
		try {
			// If the package is not found, deviceVersion stays null.
			deviceVersion = manager.getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds its own client and parameters, so it can run beside the tasks that share postParams
	 * and map.
	 */
	private void fetchNotificationCount() {
		CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				WebServiceClient client = new WebServiceClient();
				MultipartParams postParams = new MultipartParams();

				postParams.putString("sAction", "getNotificationCount2");
				postParams.putString("sToken", token);
				postParams.putString("iProfileId", profileId);

				HashMap map = client.send(postParams);

				try {
					// A missing response or data field raises NullPointerException and bad JSON
					// raises JSONException; both are logged and the count stays 0.
					JSONObject jsonObject = new JSONObject(map.get("data").toString());
					notificationCount = jsonObject.getInt("count");
					int test = notificationCount;
				} catch (JSONException e) {
					Log.e(tag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
				} catch (NullPointerException e) {
					Log.e(tag, "Webservice getNotificationCount returns null. Error: " + e);
				}
				return null;
			}


			@Override
			protected void onPostExecute(final Boolean success) {
				super.onPostExecute(success);
				// A count of 0 leaves the badge as it is. Example: 7 shows 7 and 150 shows 99+, in
				// both cases on tab index 2.
				if (notificationCount > 0) {
					if (notificationCount > 99) {
						AHNotification.Builder itemCurrent = new AHNotification.Builder();
						itemCurrent.setText("99+");
						AHNotification builderCurrent = itemCurrent.build();
						CommonUtilities.bottomNavigation.setNotification(builderCurrent, 2);
					} else {
						AHNotification.Builder itemCurrent = new AHNotification.Builder();
						itemCurrent.setText(String.valueOf(notificationCount));
						AHNotification builderCurrent = itemCurrent.build();
						CommonUtilities.bottomNavigation.setNotification(builderCurrent, 2);
					}
				}

			}
		});
	}

	private void setupGoOnlineButton() {
		// Undoes GO_OFFLINE_MODE: clears the flag, hides the banner, shows the bottom bar and
		// returns to an empty back stack on the dashboard.
		goOnlineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offlineMode = false;
				connectionEstablishedLayout.setVisibility(View.GONE);
				bottomNavLayout.setVisibility(View.VISIBLE);
				popToTab(0);
				//show dashboard
				CommitteeHomeBottomMenuFragment fragment = new CommitteeHomeBottomMenuFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, fragment);
				ft.commit();
				resetTabIndex();
			}
		});
	}

	/**
	 * Shows the mandatory update prompt. It can't be cancelled, and its button opens the store
	 * without dismissing, so the dialog is still there on return.
	 */
	private void showForceUpdateDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.dialog_common, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customView);
		builder.setCancelable(false);

		LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);
		Button btnOk = (Button) customView.findViewById(R.id.btn_ok);
		TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
		ImageView imgIcon = (ImageView) customView.findViewById(R.id.img_icon);

		try {
			btnOk.setText(getResources().getString(R.string.txt_update_now));
			imgIcon.setImageResource(R.drawable.icon_alert);
			tvMsg.setText(getResources().getString(R.string.txt_update_msg));
		} catch (Exception e) {
			Log.e(tag, "" + e.getMessage());
		}
		forceUpdateDialog = builder.create();
		forceUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		forceUpdateDialog.show();

		// Uses the same store, web page and store-again fallback as showUpdateDialog.
		btnOk.setOnClickListener(v -> {
			String appPackageName = getPackageName();

			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfex) {
					CommonUtilities.showCommonDialogWithIcon(CommitteeHomeActivityBM.this, getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
				}
			}
		});

	}

	public void resetTabIndex() {
		// -1 matches no tab position, so the next onTabSelected always replaces the fragment.
		lastTabIndex = -1;
	}

	/**
	 * Reads the published version from the store web page with jsoup, using a 30 s timeout, a
	 * desktop user agent, and the own text of the eighth element matching the selector. Any
	 * failure, including fewer matches, returns null.
	 */
	private class GooglePlayVersionTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			try {
				Log.d(tag, "doInBackground: " + getPackageName());
				// Read the version shown on the Play Store page
				org.jsoup.Connection connection = org.jsoup.Jsoup.connect("https://play.google.com/store/apps/details?id=" +
						getPackageName() + "&hl=en");
				connection.timeout(30 * 1000);
				connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
				connection.referrer("http://www.google.com");

				return connection.get().select(".hAyfc .htlgb").get(7).ownText();
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String onlineVersion) {
			super.onPostExecute(onlineVersion);
			if (onlineVersion == null || TextUtils.isEmpty(onlineVersion) || onlineVersion.equalsIgnoreCase("null")) {
				// A missing version falls back to this fixed string, so the comparisons below
				// always run.
				onlineVersion = "2.11.2";
			}
			// the lengths are compared as text
			int lengthComparison = String.valueOf(CommonUtilities.getAppVersionName(CommitteeHomeActivityBM.this).length())
					.compareTo(String.valueOf(onlineVersion.length()));
			// Example: an installed 2.9.1 (length 5) against 2.11.2 (length 6) compares 5 with 6
			// and takes this branch; 9 sorts after 1, so the text comparison is positive and a
			// dialog shows. Lengths of 10 and 9 compare as text, 10 before 9, so that pair lands
			// here too.
			if (lengthComparison < 0) {
				if ((CommonUtilities.getAppVersionName(CommitteeHomeActivityBM.this).compareTo(onlineVersion)) > 0) {
					// An empty enableForceUpdate skips the per-part check and leaves
					// forceUpdateRequired as it was.
					if (!enableForceUpdate.isEmpty()) {
						String[] deviceVersionNum = deviceVersion.split("\\.");
						String[] currentVersionNum = currentVersion.split("\\.");
						Log.e(tag, "Device version number string: " + Arrays.toString(deviceVersionNum));
						Log.e(tag, "Current version number string: " + Arrays.toString(currentVersionNum));

						if (enableForceUpdate.equalsIgnoreCase("Y")) {
							// Compares the dot-separated parts as integers and stops at the first
							// part where the device is lower. Example: a device at 2.10.0 against
							// a required 2.11.0 passes part 0 (2 and 2) and sets the flag at part
							// 1 (10 below 11).
							for (int i = 0; i < deviceVersionNum.length; i++) {
								if (Integer.parseInt(deviceVersionNum[i]) < Integer.parseInt(currentVersionNum[i])) {
									forceUpdateRequired = true;
									break;
								}
							}
						}
						if (forceUpdateRequired) {
							showForceUpdateDialog();
						} else {
							showUpdateDialog();
						}
					} else {
						if (forceUpdateRequired) {
							showForceUpdateDialog();
						} else {
							showUpdateDialog();
						}
					}

				}
			} else if ((CommonUtilities.getAppVersionName(CommitteeHomeActivityBM.this).compareTo(onlineVersion)) < 0) {
				// Makes the same force-update decision as the branch above.
				if (!enableForceUpdate.isEmpty()) {
					String[] deviceVersionNum = deviceVersion.split("\\.");
					String[] currentVersionNum = currentVersion.split("\\.");
					Log.e(tag, "Device version number string: " + Arrays.toString(deviceVersionNum));
					Log.e(tag, "Current version number string: " + Arrays.toString(currentVersionNum));

					if (enableForceUpdate.equalsIgnoreCase("Y")) {
						for (int i = 0; i < deviceVersionNum.length; i++) {
							if (Integer.parseInt(deviceVersionNum[i]) < Integer.parseInt(currentVersionNum[i])) {
								forceUpdateRequired = true;
								break;
							}
						}
					}

					if (forceUpdateRequired) {
						showForceUpdateDialog();
					} else {
						showUpdateDialog();
					}
				} else {
					if (forceUpdateRequired) {
						showForceUpdateDialog();
					} else {
						showUpdateDialog();
					}
				}

			}

		}
	}

	/**
	 * Runs the store check only with a network and a passed device check; otherwise it dismisses
	 * any progress dialog and shows a message. fetchCompanyProfile, switchProfile,
	 * fetchPanicDetail and acknowledgePanic use the same guard.
	 */
	public void checkConnectionAndVersion() {
		if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				GooglePlayVersionTask loadVersion = new GooglePlayVersionTask();
				loadVersion.execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
		}
	}

	public void setupBottomNavigation() {
		// Maps the four tab positions to fragments and replaces frame_container only when the tab
		// index changes.
		CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
				Fragment currentFragment = null;

				switch (position) {
					case 0:
						currentTabIndex = 0;
						currentFragment = new CommitteeHomeBottomMenuFragment();
						break;
					case 1:
						// Tab 1 needs the module enabled and the report policy allowed; otherwise
						// a dialog explains why, currentFragment stays null and nothing is
						// replaced.
						if (incidentReportEnabled) {
							if (canReportIncident) {
								currentTabIndex = 1;
								currentFragment = new ReportTabsFragment();
								Bundle b = new Bundle();
								b.putString("FRAGMENT_FROM", tag);
								currentFragment.setArguments(b);
							} else {
								CommonUtilities.showAdminNotAllowedDialog(CommitteeHomeActivityBM.this, false);
							}
						} else {
							CommonUtilities.showNoModuleAccessDialog(CommitteeHomeActivityBM.this, false);
						}
						break;
					case 2:
						currentTabIndex = 2;
						currentFragment = new NotificationFragment();
						Bundle c = new Bundle();
						c.putString("FRAGMENT_FROM", tag);
						break;
					case 3:
						currentTabIndex = 3;
						currentFragment = new AdminMenuFragment();
						break;
				}

				// Example: on tab 0 with lastTabIndex 0, tapping home again does nothing, but
				// after resetTabIndex the same tap replaces. Before replacing, the whole back
				// stack is popped from its first entry inclusive.
				if (lastTabIndex != currentTabIndex && currentFragment != null) {
					lastTabIndex = currentTabIndex;
					FragmentManager fm = CommitteeHomeActivityBM.this.getSupportFragmentManager();
					if (fm.getBackStackEntryCount() > 0) {
						fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}

					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.frame_container, currentFragment);
					ft.commit();
				}

				return true;
			}
		});
	}

	private void handleNotification(String notificationType, String type_id) {
		// The flags are reread because the broadcast can arrive long after onCreate took its
		// snapshot.
		ns.isPanicOrSirenkit();
		hasPendingPanic = ns.isModuleOrSystem();
		panicAcknowledged = ns.isDialogOnHold();
		moduleSettingFlag = ns.isDialogTriggered();

		if (notificationType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")
				|| notificationType.equalsIgnoreCase("MODULE_SETTING")) {
			// Role or module changes show the module-setting dialog only when it is triggered and
			// not on hold; clearing the trigger first keeps it one-shot.
			if (moduleSettingFlag) {
				if (!panicAcknowledged) {
					ns.clearDialogTriggered();
					CommonUtilities.showModuleSettingDialog(this, notificationType, usertype);
				}
			}
		} else if (notificationType.equalsIgnoreCase("PANIC_SIRENKIT") ||
				notificationType.equalsIgnoreCase("PANIC")) {
			// A pending dialog that is on hold is dismissed so it doesn't cover the panic alert;
			// then the alarm starts and the panic details load.
			if (hasPendingPanic) {
				if (panicAcknowledged) {
					CommonUtilities.updateSettingDialog.dismiss();
				}
			}

			playAlarm("on");
			fetchPanicDetail(notificationType, type_id);
		} else if (notificationType.equalsIgnoreCase("PANIC_CANCEL_SIRENKIT")) {
			// A cancel message only stops the alarm; any other type is ignored.
			playAlarm("off");
		}
	}

	/**
	 * Shown for the mobile id reset messages; its one button logs out. The dialog is stored in the
	 * panicDialog field.
	 */
	private void showAutoUpdateDialog(String msg) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.dialog_common, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customView);
		builder.setCancelable(false);

		LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);
		Button btnOk = (Button) customView.findViewById(R.id.btn_ok);
		TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
		ImageView imgIcon = (ImageView) customView.findViewById(R.id.img_icon);

		try {
			imgIcon.setImageResource(R.drawable.icon_alert);
			tvMsg.setText(msg);
			btnOk.setText(getResources().getString(R.string.txt_logout));
		} catch (Exception e) {
			Log.e(tag, "" + e.getMessage());
		}
		panicDialog = builder.create();
		panicDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		panicDialog.show();

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				panicDialog.dismiss();
				// sAppContext holds the latest instance of this activity.
				Activity mainActivity = (Activity) sAppContext;
				SplashScreenActivity.forceLogout = false;
				// Clears the cached account settings, session flags, the polling timer, shown
				// notifications and notification settings, finishes the activity, then clears the
				// stored session.
				new AccountSettingManager(sAppContext).clearAll();
				SessionManager session = new SessionManager(sAppContext);
				CommonUtilities.isFormatChecked = false;
				CommonUtilities.isSessionActive = false;
				panicDialog.dismiss();
				CommonUtilities.isAdvertisementShown = false;
				if (CommonUtilities.pollingTimer != null) {
					CommonUtilities.pollingTimer.cancel();
				}

				NotificationHelper.cancelAllNotifications(sAppContext);
				new NotificationSettings(sAppContext).clearAll();
				mainActivity.finish();

				session.clearSession();
			}
		});
	}

	/**
	 * Pops every entry from index toTab up, inclusive, so 0 empties the stack; the callers here
	 * pass only 0.
	 */
	private void popToTab(int toTab) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(toTab).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void saveSessionData(String userType, String mainCompanyId, String cloudCompanyId, String neighbourhood,
								 String type, String name, String companyId, String logo, String unit, String propertyId, String profileId) {
		SessionManager session = new SessionManager(CommitteeHomeActivityBM.this);

		// openEditor is called before saveSession. Token, user id, name, gender, userIdLicense,
		// photo and account info come from the current session fields; the company, unit and
		// profile values are the new ones.
		session.openEditor();
		session.saveSession(token, userid, mainCompanyId, cloudCompanyId, neighbourhood, type, userType,
				username, userGender, userIdLicense, name, companyId, logo, userphoto, userAccountsInfo,
				userAccountCount, unit, propertyId, profileId);
	}

	/**
	 * Starts CompanyProfileTask with the setSelectedLogin action, behind the shared network and
	 * device guard.
	 */
	public void fetchCompanyProfile(String companyId, String unitId, String userType, String unit) {
		if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				CompanyProfileTask getAccountSettingTask =
						new CompanyProfileTask(selectLoginAction, token, companyId, unitId, userType, unit);
				getAccountSettingTask.execute();
				CommonUtilities.isLoggedInFlag = false;

			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
		}
	}

	/**
	 * Selects the chosen company and unit on the server. On success it saves the new session,
	 * picks the home activity for the user type, copies the notification extras and hands over to
	 * switchProfile.
	 */
	private class CompanyProfileTask extends AsyncTask<Void, Void, Void> {

		WebServiceClient client;
		private final String action;
		private final String token;
		private final String companyId;
		private final String unitId;
		private final String userType;
		private final String unit;

		CompanyProfileTask(String action, String token, String companyId, String unitId, String userType, String unit) {
			client = new WebServiceClient();
			this.action = action;
			this.token = token;
			this.companyId = companyId;
			this.unitId = unitId;
			this.userType = userType;
			this.unit = unit;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			postParams.putString("sAction", action);
			postParams.putString("sToken", token);
			postParams.putString("iCompanyId", companyId);
			// The unit id is sent as iPropertyId.
			postParams.putString("iPropertyId", unitId);

			map = client.send(postParams);
			success = Boolean.parseBoolean(map.get("success").toString());

			Log.d("RESPONSE", String.valueOf(map));

			if (!success) {
				Log.e(tag, "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Void success) {
			super.onPostExecute(success);

			// Reads the shared success field, as stored by the last background task to finish.
			if (CommitteeHomeActivityBM.this.success) {
				// The activity's companyId is passed as both the main and the company id; the
				// other company fields were set by loadCompanyProfile.
				saveSessionData(userType, CommitteeHomeActivityBM.this.companyId, cloudCompanyId, "NEIGHBOUR", companyType, companyName,
						CommitteeHomeActivityBM.this.companyId, companyLogo, unit, unitId, selectedProfileId);
				// OWNER and STAFF return to this activity, RESIDENTOWNER and RESIDENT go to
				// ResidenceHomeActivityBM, SECGUARDHS to SecurityHomeActivityBM and VISITOR to
				// VisitorMemberHomeActivityBM.
				switch (userType) {
					case "OWNER":
						intent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
						break;
					case "STAFF":
						intent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
						break;
					case "RESIDENTOWNER":
						intent = new Intent(CommitteeHomeActivityBM.this, ResidenceHomeActivityBM.class);
						break;
					case "RESIDENT":
						intent = new Intent(CommitteeHomeActivityBM.this, ResidenceHomeActivityBM.class);
						break;
					case "SECGUARDHS":
						intent = new Intent(CommitteeHomeActivityBM.this, SecurityHomeActivityBM.class);
						break;
					case "VISITOR":
						intent = new Intent(CommitteeHomeActivityBM.this, VisitorMemberHomeActivityBM.class);
						break;
				}

				// For this same class, onCreate routes these extras again under the new profile;
				// the other home activities receive the same keys.
				intent.putExtra("from", fromSource);
				intent.putExtra("caller", caller);
				intent.putExtra("typeid", CommonUtilities.pendingFragmentName);
				intent.putExtra("type", CommonUtilities.pendingMessage);
				intent.putExtra("profileids", profileIds);
				intent.putExtra("title", notificationTitleExtra);
				intent.putExtra("body", notificationBody);
				switchProfile(intent, userType, selectedProfileId);
			}
		}

	}

	/**
	 * Works only while isVibrationEnabled is true. on raises the ring volume, starts vibrating and
	 * loops the bundled beep through vibrateRunnable, while off cancels vibration and stops
	 * whichever sound path ran. A SecurityException from the volume change falls through to the
	 * MediaPlayer path below.
	 */
	private void playAlarm(String on_off) {
		if (CommonUtilities.isVibrationEnabled) {
			// A new runnable is assigned on every call, including off; a loop started earlier
			// still ends because it checks alarmPlaying.
			vibrateRunnable = new Runnable() {
				@Override
				public void run() {
					if (alarmPlaying) {
						ringtone.play();
						handler.postDelayed(vibrateRunnable, 250);
					} else {
						ringtone.stop();
					}
				}
			};

			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			try {
				if (!on_off.equals("on")) {
					if (on_off.equals("off")) {
						vibrator.cancel();
						// ringtoneFailed tells which sound path the last on call used.
						if (!ringtoneFailed) {
							if (alarmPlaying) {
								alarmPlaying = false;
								handler.removeCallbacks(vibrateRunnable);
							}
						} else {
							if (alarmPlaying) {
								alarmPlaying = false;
								if (alarmPlayer.isPlaying()) {
									alarmPlayer.setLooping(false);
									alarmPlayer.stop();
									alarmPlayer.reset();
									alarmPlayer.release();
								}
							}
						}
					}
					return;
				}
				audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
				ringtoneFailed = false;
				try {
					// A second on call while the alarm plays changes nothing.
					if (!alarmPlaying) {
						vibrator.vibrate(vibratePattern, 0);
						// The beep resource is loaded as a Ringtone through an android.resource
						// URI built from the package name.
						ringtone = RingtoneManager.getRingtone(CommitteeHomeActivityBM.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep));
						alarmPlaying = true;
						handler.post(vibrateRunnable);
					}
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
			} catch (SecurityException se) {
				Log.d(tag, "alarmSound Error: " + se.getMessage());
			}
			// Fall back to the bundled alarm sound
			ringtoneFailed = true;
			try {
				// Used as a probe: a null player throws NullPointerException and a released one
				// throws IllegalStateException, and either case creates a new player for the alarm
				// sound.
				alarmPlayer.isPlaying();
			} catch (NullPointerException | IllegalStateException ex) {
				alarmPlayer = MediaPlayer.create(CommitteeHomeActivityBM.this, R.raw.alarm);
			}
			if (on_off.equals("on")) {
				if (!alarmPlaying) {
					alarmPlaying = true;
					// This path raises the music stream instead of the ring stream and loops the
					// player until off.
					vibrator.vibrate(vibratePattern, 0);
					audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
							0
					);
					alarmPlayer.start();
					alarmPlayer.setLooping(true);
				}
			}
		}
	}

	/**
	 * Clears the session and format flags so that LoginTask sets them again from the new profile's
	 * settings, then runs LoginTask with the next intent.
	 */
	public void switchProfile(Intent nextIntent, final String usertype, final String companyProfileId) {
		if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				CommonUtilities.isSessionActive = false;
				CommonUtilities.isFormatChecked = false;
				LoginTask loginActual = new LoginTask(accountSettingAction, token, usertype, nextIntent, companyProfileId);
				loginActual.execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
		}
	}

	/**
	 * Loads account settings for a profile. Each field defaults to empty, and any section whose
	 * value is the literal null is skipped, so its fields are saved as empty.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		WebServiceClient client;
		private String facilityAvailable = "";
		private String facilityBookingRequired = "";
		private String smartLockAvailable = "";
		private String smartLockAccess = "";
		private String epiCameraAvailable = "";
		private String ble2Available = "";
		private String ble2Access = "";
		private String block = "";
		private String advEnable = "";
		private String advSuspended = "";
		private String advSetting = "";
		private String advPopupFullscreen = "";
		private String advBottomBanner = "";
		private String advScrollerAdv = "";
		private String bleLiftAvailable = "";
		private String bleLiftAccess = "";
		private String emergencyContact = "";
		private String panicEnable = "";
		private String panicLat = "";
		private String panicLng = "";
		private String panicRadius = "";
		private String systemRole = "";
		private String blockLevel = "";
		private String moduleSetting = "";
		private String defectReport = "";
		private String accounting = "";
		private String neighbourhoodDetail = "";
		private String greetingMessage = "";
		private String globalSetting = "";
		private String forceUpdate = "";
		private final String action;
		private final String token;
		private final String userType;
		private final Intent nextIntent;
		private final String profileId;

		LoginTask(String action, String token, String userType, Intent nextIntent, String profileId) {
			client = new WebServiceClient();
			this.action = action;
			this.token = token;
			this.userType = userType;
			this.nextIntent = nextIntent;
			this.profileId = profileId;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			postParams.putString("sAction", action);
			postParams.putString("sToken", token);
			postParams.putString("sType", userType);
			postParams.putString("iProfileId", profileId);

			map = client.send(postParams);
			success = Boolean.parseBoolean(map.get("success").toString());

			Log.d("RESPONSE", String.valueOf(map));

			if (success) {
				try {
					if (action.equals(accountSettingAction)) {
						jsonArray = new JSONArray(map.get("data").toString());
						// Only the first element of data is read.
						JSONObject jsonObject = jsonArray.getJSONObject(0);

						if (!jsonObject.getString("FACILITY").equalsIgnoreCase("null")) {
							String facilityResult = jsonObject.getString("FACILITY");
							// Most sections are JSON array strings whose first object carries
							// flags such as available and hasAccess.
							JSONObject cObject = new JSONArray(facilityResult).getJSONObject(0);

							facilityAvailable = cObject.getString("available");
							facilityBookingRequired = cObject.getString("facilityRequireBooking");
						}

						if (!jsonObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {
							String smartlockAvailResult = jsonObject.getString("SMART_LOCK");
							JSONObject cObject = new JSONArray(smartlockAvailResult).getJSONObject(0);

							smartLockAvailable = cObject.getString("available");
							smartLockAccess = cObject.getString("hasAccess");
						}

						if (!jsonObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
							String epiCameraAvailResult = jsonObject.getString("EPI_CAMERA");
							epiCameraAvailable = new JSONArray(epiCameraAvailResult).getJSONObject(0).getString("available");
						}

						if (!jsonObject.getString("BLE2").equalsIgnoreCase("null")) {
							String ble2AvailResult = jsonObject.getString("BLE2");
							JSONObject cObject = new JSONArray(ble2AvailResult).getJSONObject(0);

							ble2Available = cObject.getString("available");
							ble2Access = cObject.getString("hasAccess");
						}

						if (!jsonObject.getString("IADV").equalsIgnoreCase("null")) {
							String advResult = jsonObject.getString("IADV");
							JSONObject jObject = new JSONArray(advResult).getJSONObject(0);

							advEnable = jObject.getString("enable");
							advSuspended = jObject.getString("suspended");
							advSetting = jObject.getString("setting");
							// The IADV setting is a nested JSON string holding the three ad
							// placement flags.
							if (!jObject.getString("setting").equalsIgnoreCase("null")) {
								advSetting = jObject.getString("setting");
								JSONObject sObject = new JSONObject(advSetting);

								advPopupFullscreen = sObject.getString("popup_fullscreen");
								advBottomBanner = sObject.getString("bottom_banner");
								advScrollerAdv = sObject.getString("scroller_adv");
							}
						}

						if (!jsonObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {
							String bleLiftAvailResult = jsonObject.getString("BLE_LIFT");
							JSONObject cObject = new JSONArray(bleLiftAvailResult).getJSONObject(0);

							bleLiftAvailable = cObject.getString("available");
							bleLiftAccess = cObject.getString("hasAccess");
						}

						// The role decides which sections apply: emergency contact and panic only
						// for resident types, the block sections for OWNER, STAFF and SECGUARDHS,
						// and system role only for OWNER and STAFF, where it also sets
						// isFormatChecked.
						if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
							if (!jsonObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
								emergencyContact = jsonObject.getString("EMERGENCY_CONTACT");
							}

							if (!jsonObject.getString("PANIC").equalsIgnoreCase("null")) {
								String panicResult = jsonObject.getString("PANIC");
								JSONObject cObject = new JSONArray(panicResult).getJSONObject(0);

								panicEnable = cObject.getString("enablePanic");

								panicLat = cObject.getString("latitude");
								panicLng = cObject.getString("longitude");
								panicRadius = cObject.getString("radius");
							}
						}

						if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("SECGUARDHS")) {
							if (!jsonObject.getString("BLOCK").equalsIgnoreCase("null")) {
								block = jsonObject.getString("BLOCK");
							}

							if (!jsonObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
								blockLevel = jsonObject.getString("BLOCK_LEVEL");
							}

							if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
								if (!jsonObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
									systemRole = jsonObject.getString("SYSTEM_ROLE");
									CommonUtilities.isFormatChecked = true;
								}
							}
						}

						if (!jsonObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
							moduleSetting = jsonObject.getString("MODULE_SETTING");
							// isSessionActive is set only when module settings arrive.
							CommonUtilities.isSessionActive = true;
						}

						if (!jsonObject.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
							defectReport = jsonObject.getString("DEFECT_REPORT");
						}

						if (!jsonObject.getString("ACCOUNTING").equalsIgnoreCase("null")) {
							accounting = jsonObject.getString("ACCOUNTING");
						}

						// Only these two keys tolerate absence. Any other missing key throws
						// JSONException, which abandons the remaining sections while keeping the
						// fields already read.
						if (jsonObject.has("NEIGHBOURHOOD_DETAIL") && !jsonObject.getString("NEIGHBOURHOOD_DETAIL").equalsIgnoreCase("null")) {
							neighbourhoodDetail = jsonObject.getString("NEIGHBOURHOOD_DETAIL");
						}

						if (!jsonObject.optString("GREETING_MESSAGE", "null").equalsIgnoreCase("null")) {
							greetingMessage = jsonObject.getString("GREETING_MESSAGE");
						}

						if (!jsonObject.getString("GLOBAL_SETTING").equals("null")) {
							globalSetting = jsonObject.getString("GLOBAL_SETTING");
						}

						if (!jsonObject.getString("FORCE_UPDATE").equals("null")) {
							forceUpdate = jsonObject.getString("FORCE_UPDATE");
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(tag, "Fail to catch json data. ");
				}
			} else {
				Log.e(tag, "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A profile switch shows no progress dialog; only an in-place reload shows one.
			if (nextIntent == null) {
				CommonUtilities.showProgressDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));
			}
		}

		@Override
		protected void onPostExecute(final Void success) {
			super.onPostExecute(success);
			if (nextIntent == null) {
				CommonUtilities.dismissProgressDialog();
			}
			// Set whether or not the request succeeded.
			CommonUtilities.isAdvertisementReady = true;
			if (CommitteeHomeActivityBM.this.success) {
				//save account settings
				accountSettings.saveAllSettings(facilityAvailable, facilityBookingRequired, smartLockAvailable, smartLockAccess, epiCameraAvailable, ble2Available, ble2Access, block, advEnable, advSuspended, advPopupFullscreen, advBottomBanner, advScrollerAdv, bleLiftAvailable, bleLiftAccess, emergencyContact, panicEnable, panicLat, panicLng, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, accounting, neighbourhoodDetail, greetingMessage, globalSetting, forceUpdate);
				CommonUtilities.isNotificationEnabled = true;

				if (nextIntent != null) {
					// finishAffinity closes the task's activities before the new home activity
					// starts, and this one finishes too.
					finishAffinity();
					startActivity(nextIntent);
					finish();
				} else {
					// Without a next intent, the fresh settings are loaded into the caches
					// instead.
					accountSettings.cacheAvailability();
					accountSettings.loadModuleSettings(getApplicationContext());
					accountSettings.loadAccessPermissions(getApplicationContext());
				}
			}
		}

	}

	/**
	 * Builds the panic alert from the sender photo or a default icon, name, location (- when
	 * empty), unit as address and start time. For PANIC, the acknowledge button shows only while
	 * acknowledged is N, and the address rows are made visible. Errors while filling are logged
	 * and the dialog still shows; it can't be cancelled.
	 */
	private void showPanicDialog(final String notificationType, final String panicId, final String photo, final String gender, final String name, String address, final String location, final String triggeredTime, final String acknowledged) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.dialog_notification_panic_alert, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customView);
		builder.setCancelable(false);

		LinearLayout layoutRoot = (LinearLayout) customView.findViewById(R.id.layout_root);
		CircleImageView imgPhoto = customView.findViewById(R.id.img_photo);
		TextView tvName = (TextView) customView.findViewById(R.id.tv_name);
		TextView tvLocation = (TextView) customView.findViewById(R.id.tv_current_location);
		TextView tvTitleResidentAddress = customView.findViewById(R.id.txt_resident_address);
		TextView tvResidentAddress = customView.findViewById(R.id.tv_resident_address);
		TextView tvTriggeredDatetime = customView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
		Button btnAcknowledge = (Button) customView.findViewById(R.id.btn_acknowledge);
		Button btnViewDetails = (Button) customView.findViewById(R.id.btn_view_details);

		try {
			if (!photo.equals("null") && !photo.equals("")) {
				// The image is loaded synchronously before the dialog is built.
				Bitmap b = imageLoader.loadImageSync(photo);
				if (b != null) {
					imgPhoto.setImageBitmap(b);
				} else {
					if (gender.equalsIgnoreCase("M")) {
						imgPhoto.setImageResource(R.drawable.icn_user_gray);
					} else if (gender.equalsIgnoreCase("F")) {
						imgPhoto.setImageResource(R.drawable.icn_user_gray);
					} else {
						imgPhoto.setImageResource(R.drawable.icn_user_gray);
					}
				}
			} else {
				if (gender.equalsIgnoreCase("M")) {
					imgPhoto.setImageResource(R.drawable.icn_user_gray);
				} else if (gender.equalsIgnoreCase("F")) {
					imgPhoto.setImageResource(R.drawable.icn_user_gray);
				} else {
					imgPhoto.setImageResource(R.drawable.icn_user_gray);
				}
			}

			tvName.setText(name);

			if (location.equalsIgnoreCase("")) {
				tvLocation.setText("-");
			} else {
				tvLocation.setText(location);
			}

			tvResidentAddress.setText(address);
			tvTriggeredDatetime.setText(triggeredTime);

			if (notificationType.equalsIgnoreCase("PANIC")) {
				if (acknowledged.equalsIgnoreCase("Y")) {
					btnAcknowledge.setVisibility(View.GONE);
				} else if (acknowledged.equalsIgnoreCase("N")) {
					btnAcknowledge.setVisibility(View.VISIBLE);
				}
				tvTitleResidentAddress.setVisibility(View.VISIBLE);
				tvResidentAddress.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			Log.e(tag, "" + e.getMessage());
		}
		panicDialog = builder.create();
		panicDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		panicDialog.show();

		btnAcknowledge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ns.closePanic(notificationType, panicId);
				if (CommonUtilities.isSoundEnabled) {
					CommonUtilities.isSoundEnabled = false;
					// Pending notification values are cleared only when isSoundEnabled was set by
					// a notification launch.
					CommonUtilities.pendingMessage = "";
					CommonUtilities.pendingFragmentName = "";
				}
				// Set before playAlarm(off) because playAlarm does nothing while this flag is
				// false.
				CommonUtilities.isVibrationEnabled = true;

				playAlarm("off");
				acknowledgePanic(panicId);
				panicDialog.dismiss();
			}
		});

		btnViewDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ns.closePanic(notificationType, panicId);
				if (CommonUtilities.isSoundEnabled) {
					CommonUtilities.isSoundEnabled = false;
					CommonUtilities.pendingMessage = "";
					CommonUtilities.pendingFragmentName = "";
				}
				CommonUtilities.isVibrationEnabled = true;

				playAlarm("off");
				// Relaunches this activity with FLAG_ACTIVITY_CLEAR_TOP and caller
				// NotificationDialogActivity, so that onCreate passes the panic id to the
				// dashboard.
				Intent intent = new Intent(CommitteeHomeActivityBM.this, CommitteeHomeActivityBM.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("caller", "NotificationDialogActivity");
				intent.putExtra("panicid", panicId);
				startActivity(intent);
				panicDialog.dismiss();
			}
		});

	}

	/**
	 * Loads the sender and panic details for one panic id and, on success, opens showPanicDialog.
	 */
	private class PanicDetailTask extends AsyncTask<Void, Void, Void> {

		WebServiceClient client;
		private final String action;
		private final String token;
		private final String panicId;
		private final String notificationType;

		PanicDetailTask(String action, String token, String panicId, String notificationType) {
			client = new WebServiceClient();
			this.action = action;
			this.token = token;
			this.panicId = panicId;
			this.notificationType = notificationType;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			postParams.putString("sAction", action);
			postParams.putString("sToken", token);
			postParams.putString("iPanicId", panicId);

			map = client.send(postParams);
			success = Boolean.parseBoolean(map.get("success").toString());

			Log.d("RESPONSE", String.valueOf(map));

			if (success) {
				try {
					// The == test holds because fetchPanicDetail passes this same field.
					if (action == panicDetailAction) {
						jsonArray = new JSONArray(map.get("data").toString());
						// Each element may carry SenderDetail, PanicDetail and Contacts as JSON
						// strings; empty ones are skipped, and later elements overwrite earlier
						// values.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							if (!jsonObject.getString("SenderDetail").equalsIgnoreCase("")) {
								senderDetail = jsonObject.getString("SenderDetail");
								JSONObject sObject = new JSONObject(senderDetail);

								senderName = sObject.getString("name");
								senderGender = sObject.getString("gender");
								senderPhoto = sObject.getString("photo");
								senderMobile = sObject.getString("mobile");

								unitNameDetail = sObject.getString("unit");

								unitLatitude = sObject.getString("unitLatitude");
								unitLongitude = sObject.getString("unitLongitude");
							}

							if (!jsonObject.getString("PanicDetail").equalsIgnoreCase("")) {
								panicDetail = jsonObject.getString("PanicDetail");
								JSONObject pObject = new JSONObject(panicDetail);

								panicLocation = pObject.getString("location"); //update panic location
								panicLatitude = pObject.getString("latitude");
								panicLongitude = pObject.getString("longitude");

								panicStart = pObject.getString("panicStart");
								panicEnd = pObject.getString("panicEnd");
								acknowledged = pObject.getString("acknowledged");
								acknowledgedType = pObject.getString("acknowledgedType");
								acknowledgedTime = pObject.getString("acknowledgedTime");

								photo1 = pObject.getString("photo1");
								photo2 = pObject.getString("photo2");
								photo3 = pObject.getString("photo3");
								photo4 = pObject.getString("photo4");

							}

							if (!jsonObject.getString("Contacts").equalsIgnoreCase("")) {
								contacts = jsonObject.getString("Contacts");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(tag, "Fail to catch json data. ");
				}
			} else {
				Log.e(tag, "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.showProgressDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));

		}

		@Override
		protected void onPostExecute(final Void success) {

			super.onPostExecute(success);
			CommonUtilities.dismissProgressDialog();

			if (CommitteeHomeActivityBM.this.success) {
				// unitNameDetail becomes the address and panicStart the triggered time in the
				// dialog.
				showPanicDialog(notificationType, panicId, senderPhoto, senderGender, senderName, unitNameDetail, panicLocation, panicStart, acknowledged);
			}
		}

	}

	public void fetchPanicDetail(String notificationType, String panicId) {
		if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				PanicDetailTask getPanicDetailTask =
						new PanicDetailTask(panicDetailAction, token, panicId, notificationType);
				getPanicDetailTask.execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
		}
	}

	/**
	 * Tells the server a panic was acknowledged; on success, a held-back module-setting dialog is
	 * shown if a change was pending and on hold.
	 */
	private class AcknowledgePanicTask extends AsyncTask<Void, Void, Void> {

		WebServiceClient client;
		private final String action;
		private final String token;
		private final String panicId;

		AcknowledgePanicTask(String action, String token, String panicId) {
			client = new WebServiceClient();
			this.action = action;
			this.token = token;
			this.panicId = panicId;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			postParams.putString("sAction", action);
			postParams.putString("sToken", token);
			postParams.putString("iPanicId", panicId);

			map = client.send(postParams);
			success = Boolean.parseBoolean(map.get("success").toString());

			Log.d("RESPONSE", String.valueOf(map));

			if (!success) {
				Log.e(tag, "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.showProgressDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.loading_progress));

		}

		@Override
		protected void onPostExecute(final Void success) {

			super.onPostExecute(success);
			CommonUtilities.dismissProgressDialog();

			if (CommitteeHomeActivityBM.this.success) {
				// These flags are the snapshot from onCreate or from the last handleNotification.
				if (hasPendingPanic) {
					if (panicAcknowledged) {
						ns.clearDialogTriggered();
						CommonUtilities.showModuleSettingDialog(CommitteeHomeActivityBM.this, ns.getModuleSettingType("MS", usertype), usertype);
					}
				}
			}
		}

	}

	public void acknowledgePanic(String panicId) {
		if (CommonUtilities.isNetworkAvailable(CommitteeHomeActivityBM.this)) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				AcknowledgePanicTask acknowledgePanicTask =
						new AcknowledgePanicTask(acknowledgePanicAction, token, panicId);
				acknowledgePanicTask.execute();
				CommonUtilities.isLoggedInFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.lost_connection_to_host), false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showCommonDialog(CommitteeHomeActivityBM.this, getResources().getString(R.string.no_internet_connection), false);
		}
	}

	/*
	*
	*Update main activity UI based on notifications
	* */
	private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
		// On each DISPLAY_MESSAGE broadcast, a wake lock is acquired and released and the extras
		// are read. The reset messages open the logout dialog, all other types go to
		// handleNotification, and a null type is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {

			WakeLockHelper.acquire2(getApplicationContext());

			WakeLockHelper.release();

			if (intent.getAction().equalsIgnoreCase("com.ixririx.ioicommunity.DISPLAY_MESSAGE")) {
				notificationContent = intent.getExtras().getString("content");
				notificationTitle = intent.getExtras().getString("title");
				notificationType = intent.getExtras().getString("type");
				notificationTypeId = intent.getExtras().getString("typeid");
				String profileIds = intent.getExtras().getString("profileids");
				String notificationId = intent.getExtras().getString("notificationid");

				if (notificationType != null) {
					if (notificationType.equalsIgnoreCase("MOBILE_ID_RESET")) {
						String msg = getResources().getString(R.string.txt_auto_update);
						showAutoUpdateDialog(msg);
					} else if (notificationType.equalsIgnoreCase("MOBILE_ID_RESET_ADMIN")) {
						String msg = getResources().getString(R.string.txt_auto_update_admin);
						showAutoUpdateDialog(msg);
					} else {
						handleNotification(notificationType, notificationTypeId);
					}
				}

			}
		}
	};
}
