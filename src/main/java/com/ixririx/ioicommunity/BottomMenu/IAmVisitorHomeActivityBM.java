/*
 * Runs the visitor's home screen: a four-tab bottom navigation bar that swaps fragments in one
 * container, plus push registration, an unread-notification count and an app update check.
 * onCreate reads the stored force-update settings, registers for push messages unless on an
 * emulator, and sends the device details to the server in the background. It then builds the tab
 * bar and picks the first fragment from the launching intent. Last, it starts the version check
 * and the notification count task. The tab bar lives in the static
 * CommonUtilities.bottomNavigation, so other screens can move the selected tab; back presses pop
 * sub-screens and then fall back to the home tab.
 */
package com.ixririx.ioicommunity.BottomMenu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.AccountTabsFragment;
import app.visitor.AboutFragment;
import app.visitor.HelpFragment;
import app.visitor.PreRegistrationFragment2;
import app.visitor.SettingFragment;
import app.visitor.TermsOfUseFragment;
import app.visitor.UserGuideFragment;
import app.neighbourhood.search.NeighbourhoodNotReadyResponseFragment;
import app.neighbourhood.search.SearchNeighbourhoodFilterFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.visitor.favourite.PanicButtonTestFragment;
import app.profile.VisitDetailFragment;
import app.notification.visitor.AdvanceSearchVisitorFragment;
import app.notification.visitor.MoreVisitorMenuFragment;
import app.notification.visitor.MyVisitsTabFragment;
import app.notification.visitor.NotificationForVisitorFragment;
import app.notification.visitor.VisitorHomeFragment;
import app.tree.NodeData;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gcm.GCMRegistrar;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.DeviceRegistrar;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Home screen with bottom navigation for visitors.
 */

public class IAmVisitorHomeActivityBM extends AppCompatActivity {
	/**
	 * Used both as the log tag and as the FRAGMENT_FROM argument passed to the My Visits and
	 * Notifications tabs, so those fragments can tell which home screen opened them.
	 */
	private String tag = IAmVisitorHomeActivityBM.class.getSimpleName();
	private CharSequence title;
	/**
	 * Static, so the two-second double-back window is measured across instances; it starts at 0,
	 * so the first back press on the home fragment only shows the toast.
	 */
	private static long lastBackPressTime;
	/**
	 * Set in onPause and cleared in onResume; nothing else reads it.
	 */
	private boolean paused = false;
	/**
	 * Set in onCreate to the latest instance and returned by getHomeContext for code that holds no
	 * context of its own.
	 */
	static Context homeContext;

	private String epicId;

	/**
	 * Written by the background notification task and then read on that same thread when it
	 * updates the menu nodes.
	 */
	private int notificationCount = 0;

	/**
	 * previousTab is the tab last shown by the listener; a tap only swaps fragments when it
	 * differs from selectedTab, and resetPreviousTab sets it to -1 so the next tap always loads.
	 */
	private int selectedTab, previousTab = 0;

	/**
	 * Kept as fields so the button click handlers can dismiss the dialog they belong to.
	 */
	private AlertDialog updateDialog, optionalUpdateDialog;
	/**
	 * Set only by VersionCheckTask.onPostExecute and decides which of the two update dialogs
	 * appears.
	 */
	private boolean forceUpdateRequired = false;
	private String installedVersion;
	/**
	 * Holds the raw JSON array string from the session store until onCreate finds the ANDROID
	 * entry, then that entry's "Y"/other flag.
	 */
	private String enableForceUpdate;
	private String currentVersion;

	private AccountSettingManager sessionStore;

	private String userIdentifier, deviceId;
	/**
	 * Static so fetchNotificationCount, the registration task and other classes can read the push
	 * registration id without a reference to this activity.
	 */
	private static String deviceToken;
	/**
	 * Kept so onDestroy can cancel the registration upload if it is still running.
	 */
	AsyncTask<Void, Void, Boolean> regTask;
	
	/*
	 * ########################### For GCM USE ###########################
	 */
	private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Takes a wake lock and lets it go at once when a push message broadcast arrives; it
			// is only registered on real devices.
			WakeLockHelper.acquire2(getApplicationContext());
			WakeLockHelper.release();
		}
	};

	/**
	 * Builds a non-cancelable two-button dialog offering the update; both buttons dismiss it, so
	 * the user can carry on with the old version.
	 */
	private void showOptionalUpdateDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);

		LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
		Button btn_negative = (Button) dialogView.findViewById(R.id.btn_negative);
		Button btn_positive = (Button) dialogView.findViewById(R.id.btn_positive);
		TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
		ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);

		try{
			btn_positive.setText(getResources().getString(R.string.txt_update_now));
			btn_negative.setText(getResources().getString(R.string.txt_later));

			img_icon.setImageResource(R.drawable.icon_alert);
			tv_msg.setText(getResources().getString(R.string.txt_update_msg));
		}catch(Exception e){
			Log.e(tag, "" + e.getMessage());
		}

		optionalUpdateDialog = dialogBuilder.create();
		// The transparent window background lets the inflated layout's own shape show instead of
		// the default dialog frame.
		optionalUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		optionalUpdateDialog.show();

		btn_positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String appPackageName = getPackageName();

				optionalUpdateDialog.dismiss();

				// Tries the store app first; on ActivityNotFoundException it opens the web store
				// page, then retries the store link, showing the no-app message only if that retry
				// also finds no handler.
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ appPackageName)));
					try{
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ appPackageName)));
					} catch (android.content.ActivityNotFoundException anfe2) {
						CommonUtilities.showMessageWithIcon(IAmVisitorHomeActivityBM.this,
								IAmVisitorHomeActivityBM.this.getResources().getString(R.string.txt_no_available_application),
								R.drawable.icon_alert);
					}
				}
			}
		});

		btn_negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				optionalUpdateDialog.dismiss();
			}
		});
	}

	/**
	 * Pops entry index 1 and every entry above it (flag 1 is inclusive), leaving only the bottom
	 * entry; for example, with stack [A, B, C] only A remains.
	 */
	private void clearBackStack() {// to clear fragment stack
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry re = fm.getBackStackEntryAt(1);
			fm.popBackStack(re.getId(), 1);
		}
	}

	/**
	 * Returns the most recently created instance, or null before any onCreate has run.
	 */
	public static Context getHomeContext() {
		return homeContext;
	}

	/**
	 * Stores the app's version name for the force-update comparison; if the package lookup fails,
	 * installedVersion stays null.
	 */
	private void loadInstalledVersion(){
		PackageInfo pi;
		PackageManager pm = getPackageManager();
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);

			installedVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getDeviceToken(){
		return deviceToken;
	}

	/**
	 * Asks the server for the visitor's notification count using the device token, then writes the
	 * count into each menu node titled Notifications.
	 */
	private void fetchNotificationCount(){
		AsyncTask<Void, Void, Boolean> notificationCountTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean isHasNotification = false;
				WebServiceClient client = new WebServiceClient();
				MultipartParams params = new MultipartParams();
				params.putString("sAction", "getNotificationCountForVisitor");
				params.putString("sDeviceToken", deviceToken);

				// The response map must hold "data" as a JSON array string whose first object has
				// an integer "count"; a null result or a missing key ends in the
				// NullPointerException branch and leaves the count unchanged.
				HashMap result = client.send(params);
				try {
					JSONObject data = new JSONArray(result.get("data").toString()).getJSONObject(0);
					notificationCount = data.getInt("count");
					isHasNotification = (notificationCount > 0);
				} catch (JSONException e) {
					Log.e(tag, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
				} catch (NullPointerException e) {
					Log.e(tag, "Webservice getNotificationCount returns null. Error: "+e);
				}

				// Only a count above zero updates the menu nodes; zero or a parse failure leaves
				// them as they were.
				if(isHasNotification){
					for(NodeData node : CommonUtilities.advertisementList){
						if(node.getTitle().equals(getString(R.string.txt_notifications))){
							node.setIndex(notificationCount);
						}
					}

					// The adapter refresh must run on the UI thread because this code runs in
					// doInBackground.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// the bottom-menu home sets no drawer list adapter
							if (CommonUtilities.advertisementDatabase != null)
								CommonUtilities.advertisementDatabase.notifyDataSetChanged();
						}
					});
				}

				return null;
			}
		};
		CommonUtilities.executeAsyncTask(notificationCountTask);
	}

	/**
	 * Builds a one-button dialog that cannot be cancelled; its button opens the store but never
	 * dismisses the dialog, so it is still up when the user returns.
	 */
	private void showForceUpdateDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_common, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);

		LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
		Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
		TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
		ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);

		try{
			btn_ok.setText(getResources().getString(R.string.txt_update_now));

			img_icon.setImageResource(R.drawable.icon_alert);
			tv_msg.setText(getResources().getString(R.string.txt_update_msg));
		}catch(Exception e){
			Log.e(tag, "" + e.getMessage());
		}

		updateDialog = dialogBuilder.create();
		updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		updateDialog.show();

		btn_ok.setOnClickListener(view -> {
			final String appPackageName = getPackageName();

			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ appPackageName)));
				try{
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe2) {
					CommonUtilities.showMessageWithIcon(IAmVisitorHomeActivityBM.this,
							IAmVisitorHomeActivityBM.this.getResources().getString(R.string.txt_no_available_application),
							R.drawable.icon_alert);
				}
			}
		});
	}

	/**
	 * Starts the version check only when the network is up and the device check passes; otherwise
	 * it closes any progress dialog and shows the matching error message.
	 */
	public void checkAppVersion(){//To check the need to update app to new version
		if(CommonUtilities.isNetworkAvailable(this)){
			if(CommonUtilities.isDeviceCheckPassed()){
				new VersionCheckTask().execute();
				// The flag is cleared right after the task starts, not when it finishes.
				CommonUtilities.isLoggedInFlag = false;
			}else{
				CommonUtilities.dismissProgressDialog();
				CommonUtilities.showMessageDialog(this, this.getResources().getString(R.string.lost_connection_to_host), false);
			}
		}else{
			CommonUtilities.dismissProgressDialog();
			CommonUtilities.showMessageDialog(this, this.getResources().getString(R.string.no_internet_connection), false);
		}
	}

	/**
	 * With sub-screens on the back stack, each press pops one entry; at the root it returns to the
	 * home tab, and on the home fragment two presses within two seconds close the activity.
	 */
	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		Fragment fg = getSupportFragmentManager().findFragmentById(R.id.frame_container);

		Log.d(tag, "count: " + fm.getBackStackEntryCount() + " frag: " + fg);

		// A Search Neighbourhood screen at depth two swaps in My Visits after clearing the stack,
		// and then this press still pops one more entry.
		if (fm.getBackStackEntryCount() > 0) {
			if (fm.getBackStackEntryCount() == 1) {
				if (fg instanceof NotificationForVisitorFragment) {

				} else if (fg instanceof SearchNeighbourhoodFragment) {
					// SearchNeighbourhoodFragment

				} else if (fg instanceof MyVisitsTabFragment) {
					// MyVisitsTabFragment

				} else if (fg instanceof SettingFragment) {
					// SettingFragment

				}
			} else if (fm.getBackStackEntryCount() == 2) {
				if (fg instanceof HelpFragment) {
					// HelpFragment
										
				} else if (fg instanceof AboutFragment) {
					// AboutFragment
								
				} else if (fg instanceof AdvanceSearchVisitorFragment) {
					// AdvanceSearchVisitorFragment
					
				} else if (fg instanceof VisitDetailFragment) {
					// VisitDetailFragment
				
				} else if (fg instanceof SearchNeighbourhoodFilterFragment) {
					// SearchNeighbourhoodFilterFragment
					
				}else if (fg instanceof NeighbourhoodNotReadyResponseFragment) {
					// NeighbourhoodNotReadyResponseFragment
					
				}else if (fg instanceof UserGuideFragment) {
					// UserGuideFragment
					
				}else if (fg instanceof VisitDetailFragment) {
					// VisitorVisitDetailFragment
	
				}else if (fg instanceof TermsOfUseFragment) {
					// TermsOfUseFragment

				}else if (fg instanceof SearchNeighbourhoodFragment) {
					// SearchNeighbourhoodFragment
				
					MyVisitsTabFragment fragment = new MyVisitsTabFragment();
					clearBackStack();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);				
					ft.commit();
						
				}

			} else if (fm.getBackStackEntryCount() == 3) {
				if (fg instanceof SearchNeighbourhoodFilterFragment) {// SearchNeighbourhoodFilterFragment
					
				} else if (fg instanceof NeighbourhoodNotReadyResponseFragment) {// NeighbourhoodNotReadyResponseFragment
					
				}
				
			}
			// Runs for every non-empty stack, whichever branch above matched.
			fm.popBackStack();
		} else {

			// Moves the shared tab bar back to its first tab before the home fragment is checked
			// or shown.
			CommonUtilities.bottomNavigation.setCurrentItem(0);
						
			if (fg instanceof VisitorHomeFragment) {
				// Example: a press at t=10000 ms shows the toast; a second at t=11500 passes
				// because 12000 > 11500 and closes the screen, while one at t=12500 shows the
				// toast again.
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					super.onBackPressed();
					finish();
					// When an admin dialog was shown, finishAffinity also closes the activities
					// below this one in the task, and the flag is reset.
					if(CommonUtilities.isAdminDialogShown){
						finishAffinity();
						CommonUtilities.isAdminDialogShown = false;
					}
				} else {
					Toast.makeText(getBaseContext(),
							this.getResources().getString(R.string.txt_press_back_leave),
							Toast.LENGTH_SHORT).show();
				}
				// Updated on every root press on the home fragment, including the one that exits.
				lastBackPressTime = System.currentTimeMillis();
			} else {
				// At the root but on another fragment, back goes to the home fragment rather than
				// leaving.
				VisitorHomeFragment fragment = new VisitorHomeFragment();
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is only available once the activity is attached
		sessionStore = new AccountSettingManager(getApplicationContext());
		CommonUtilities.homeActivityName = tag;

		 homeContext = this;
		
		setContentView(R.layout.activity_home_bottom_menu);
		CommonUtilities.setOrientationByScreenSize(this);

		// The result of this lookup is discarded; deviceId comes from CommonUtilities.getAndroidId
		// on the next line.
		Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		deviceId = CommonUtilities.getAndroidId(this);

		enableForceUpdate =sessionStore.getForceUpdate();
		Log.e(tag, "Enable force update array: "+enableForceUpdate);

		try{
			// The stored value is a JSON array with one object per platform; the last object whose
			// type is ANDROID supplies the force flag and the required version. Any parse error is
			// logged and leaves currentVersion null, which later skips the update dialogs.
			JSONArray jsonArray = new JSONArray(enableForceUpdate);

			for(int i=0; i<jsonArray.length();i++){
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				if(jsonObject.getString("type").equalsIgnoreCase("ANDROID")){
					enableForceUpdate = jsonObject.getString("enableForceUpdate");
					currentVersion = jsonObject.getString("currentVersion");
				}
			}

			Log.e(tag, "Enable force update value: "+enableForceUpdate);
			Log.e(tag, "Current version value: "+currentVersion);
		}catch(Exception e){
			Log.e(tag, "Force update JA exception: " + e.getMessage());
		}

		// Push setup runs only on real devices; on an emulator the receiver is never registered
		// and deviceToken keeps whatever value it already had.
		if(!CommonUtilities.isEmulator()){

			GCMRegistrar.checkDevice(this);
			
			GCMRegistrar.checkManifest(this);

			registerReceiver(displayMessageReceiver, new IntentFilter(
					"com.ixririx.ioicommunity.DISPLAY_MESSAGE"));

			// An empty registration id means this device is not registered yet, so registration is
			// requested; the new id arrives later through the push library, not here.
			setDeviceToken(GCMRegistrar.getRegistrationId(this));
			if(getDeviceToken().equals("")){
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}

			Log.i(tag, "Device registered: regId = " + getDeviceToken());
		}

		final IAmVisitorHomeActivityBM homeActivity = this;

		// Uploads the device details in the background; the upload happens only when a non-empty
		// token is known, and a null token ends in the NullPointerException branch, which logs
		// instead of crashing.
		regTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {

				// Each local here is also assigned into a static CommonUtilities field by the
				// chained assignment, so those fields change as a side effect of this task.
				String visitorOS = CommonUtilities.dateTimeFormatPattern = "android";
				String epicId = CommonUtilities.lastSelectedTime = "EPIC_" + IAmVisitorHomeActivityBM.this.epicId;
				String Y = CommonUtilities.lastNotificationId = "Y";
				String model = CommonUtilities.lastSelectedDate = Build.MODEL;
				String deviceId = CommonUtilities.residentRoleCode = IAmVisitorHomeActivityBM.this.deviceId;

				try {
						if(!(getDeviceToken().equals(""))){
							DeviceRegistrar.register(homeActivity, IAmVisitorHomeActivityBM.this.userIdentifier,
									visitorOS, epicId, Y, model, getDeviceToken(),
									deviceId);
						}

	
				} catch (NullPointerException e) {

					if (getDeviceToken() == null)
						Log.i(tag,
								"No need to worry, regId is null because it's in emulator");
					else
						Log.e(tag, "Please check this error:" + e);
				}

				return null;
			}
			
		};
		CommonUtilities.executeAsyncTask(regTask);


		getLayoutInflater();

		View v = findViewById(R.id.ll_main);
		ImageView imgPhoto = (ImageView) findViewById(R.id.img_photo);
		LinearLayout ll_bnve_container = (LinearLayout) findViewById(R.id.ll_bnve);
		View ll_navigation_layout = findViewById(R.id.layout_bnve);

		// The tab bar must be stored in CommonUtilities before setupBottomNavigation and
		// onBackPressed use it.
		CommonUtilities.bottomNavigation = (AHBottomNavigation) ll_navigation_layout.findViewById(R.id.bottom_navigation);

		CommonUtilities.addKeyboardVisibilityListener(v);

		AHBottomNavigationItem item1 =  new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
		AHBottomNavigationItem item2 =  new AHBottomNavigationItem(getResources().getString(R.string.txt_my_visit).toUpperCase(), getResources().getDrawable(R.drawable.tab_myvisit), getResources().getColor(R.color.white));
		AHBottomNavigationItem item3 =  new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
		AHBottomNavigationItem item4 =  new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));
		
		// The order of adding sets the positions 0 to 3 that onTabSelected switches on.
		CommonUtilities.bottomNavigation.addItem(item1);
		CommonUtilities.bottomNavigation.addItem(item2);
		CommonUtilities.bottomNavigation.addItem(item3);
		CommonUtilities.bottomNavigation.addItem(item4);

		CommonUtilities.bottomNavigation.setTitleTextSize(9.0F, 9.0F);

		CommonUtilities.bottomNavigation.setDefaultBackgroundColor (Color.parseColor("#333333"));		
		CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));		
		CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));

		CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
		
		// Attaches the tab listener only after all four items exist.
		setupBottomNavigation();	
		
		// The initial fragment is chosen only on a fresh start; after a recreation the fragment
		// manager restores the previous one.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				// When extras are present they must carry a "caller" string, since it is compared
				// without a null check; an unknown caller leaves the container as it is.
				String caller = extras.getString("caller");
				
				if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {// VisitRegistrationFormFragment


						// The visit form details are copied key by key into the pre-registration
						// fragment's arguments under the same names.
						String companyID = extras.getString("VISIT_COMPANY_ID");
						String companyName = extras
								.getString("VISIT_COMPANY_NAME");
						String personID = extras.getString("VISIT_PERSON_ID");
						String personName = extras.getString("VISIT_PERSON_NAME");
						String personEmail = extras.getString("VISIT_PERSON_EMAIL");
						String unitID = extras.getString("VISIT_UNIT_ID");
						String unitNO = extras.getString("VISIT_UNIT_NO");
						String block = extras.getString("VISIT_BLOCK");
						String level = extras.getString("VISIT_LEVEL");
						String street = extras.getString("VISIT_STREET");

						Fragment fragment = new PreRegistrationFragment2();

						Bundle bundle = new Bundle();
						bundle.putString("VISIT_COMPANY_ID", companyID);
						bundle.putString("VISIT_COMPANY_NAME", companyName);
						bundle.putString("VISIT_PERSON_ID", personID);
						bundle.putString("VISIT_PERSON_NAME", personName);
						bundle.putString("VISIT_PERSON_EMAIL", personEmail);
						bundle.putString("VISIT_UNIT_ID", unitID);
						bundle.putString("VISIT_UNIT_NO", unitNO);
						bundle.putString("VISIT_BLOCK", block);
						bundle.putString("VISIT_LEVEL", level);
						bundle.putString("VISIT_STREET", street);
						fragment.setArguments(bundle);

						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.frame_container, fragment);
						ft.commit();

					Log.d(tag, "Redirected login from ----->" + caller);
										
				} else if (caller.equalsIgnoreCase("SettingFragment")) {
					CommonUtilities.bottomNavigation.setCurrentItem(4);
					SettingFragment fragment = new SettingFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();
				}else if (caller.equalsIgnoreCase("EditProfileFragment")) {
					AccountTabsFragment fragment = new AccountTabsFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.frame_container, fragment);
					ft.commit();

				}
				
			} else if (extras == null) {// first time load
				VisitorHomeFragment fragment = new VisitorHomeFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, fragment);
				ft.commit();

			}

			// Sets previousTab to -1 so the first tab tap after start always loads its fragment,
			// even for tab 0.
			resetPreviousTab();

		}

		// installedVersion must be loaded before checkAppVersion, because VersionCheckTask splits
		// it when it finishes.
		loadInstalledVersion();
		checkAppVersion();
		fetchNotificationCount();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {//need to unregister gcm

		// Cancelling with interruption stops a registration upload still in flight when the screen
		// goes away.
		if(regTask!=null)
			regTask.cancel(true);

		// unregisterReceiver throws if the receiver was never registered, as on an emulator, so
		// the call is wrapped and the error only logged.
		try {
			unregisterReceiver(displayMessageReceiver);
			GCMRegistrar
					.onDestroy(this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Err", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

		// While the panic button test screen is shown, the volume keys are consumed here, so the
		// system volume does not change.
		if(currentFragment instanceof PanicButtonTestFragment)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}	
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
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
			// Do Nothing
			paused = false;
		}
	}
	
	public void setupBottomNavigation(){
		
		// Each tab creates a new fragment; positions outside 0 to 3 give no fragment and leave
		// selectedTab unchanged.
		CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
				
				Fragment fragment;
				
				switch (position) {	
			     case 0:
			    	 selectedTab = 0;
			    	 fragment = new VisitorHomeFragment();
			    	 break;

			     case 1:
			    	 selectedTab = 1;
			    	 fragment = new MyVisitsTabFragment();
			    		Bundle bundle1 = new Bundle();
			    		bundle1.putString("FRAGMENT_FROM", tag);
			    		fragment.setArguments(bundle1);
			    	 break;
			    	 
			     case 2:
			    	 selectedTab = 2;
			    	 fragment = new NotificationForVisitorFragment();
			    	 Bundle bundle2 = new Bundle();
			    	 bundle2.putString("FRAGMENT_FROM", tag);
			    	 fragment.setArguments(bundle2);
			    	 break;

				 case 3:
					 selectedTab = 3;
					 fragment = new MoreVisitorMenuFragment();
					 break;
					 
			     default:
			    	 fragment = null;
				}
				
				// Re-tapping the tab already shown does nothing; a new tab first empties the back
				// stack by popping entry 0 inclusive, then replaces the container.
				if(previousTab != selectedTab && fragment != null){
					
					previousTab = selectedTab;

					FragmentManager fm = getSupportFragmentManager();
					
					if(fm.getBackStackEntryCount()>0){//back to base frag first if sub frag present
						FragmentManager.BackStackEntry re = fm.getBackStackEntryAt(0);
						fm.popBackStack(re.getId(), 1);
					}
					
					
					FragmentTransaction ft = fm.beginTransaction();						
					ft.replace(R.id.frame_container, fragment);				
					ft.commit();	
					
				}							
				return true;
			}
		});

		
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		// Stores the title and pushes it to the framework action bar.
		getActionBar().setTitle(this.title);
	}

	public void resetPreviousTab(){
		previousTab = -1;
	}

	/*
     * ######################## GCM ######################
     */

	public static void setDeviceToken(String token){
		// Called from onCreate with the push library's registration id and open to callers outside
		// this class.
		deviceToken = token;
	}

	/**
	 * Looks up the newest published version on the store page in the background, then chooses
	 * whether to show the force dialog, the optional dialog or nothing.
	 */
	private class VersionCheckTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {

			String newVersion = null;

			try {
				Log.d(tag, "doInBackground: " + getPackageName());

				// Jsoup fetches and parses the page with a 30-second timeout; any exception,
				// including fewer than eight matches for the selector, leaves newVersion null.
				Connection connection = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en");
				connection.timeout(30*1000);
				connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
				connection.referrer("http://www.google.com");

				Document document = connection.get();
				Elements element = document.select(".hAyfc .htlgb");
				// The version is read as the own text of the element at index 7 among the matches.
				newVersion = element.get(7).ownText();

			} catch (Exception e) {

			}

			return newVersion;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String onlineVersion) {
			super.onPostExecute(onlineVersion);
			// This fallback is used whenever the scrape yields null, an empty string or the text
			// "null".
			String latestVersionNumber = "2.11.2";

			if (onlineVersion != null && !TextUtils.isEmpty(onlineVersion) && !onlineVersion.equalsIgnoreCase("null")) {
				latestVersionNumber = onlineVersion;
			}


			// The update dialogs appear only when the app's version name sorts before
			// latestVersionNumber under String.compareTo; otherwise nothing is shown.
			// A device that never logged in holds no force-update setting, so currentVersion is
			// null and there is nothing to compare with.
			if (currentVersion != null && CommonUtilities.getAppVersionName(IAmVisitorHomeActivityBM.this).compareTo(latestVersionNumber) < 0){

				// installedVersion is set in onCreate before this task starts.
				// Splitting "2.10.1" on the escaped dot gives ["2", "10", "1"].
				String[] currentDeviceVersionNumber = installedVersion.split("\\.");
				String[] currentVersionNumber = currentVersion.split("\\.");

				Log.e(tag, "Device version number string: "+ Arrays.toString(currentDeviceVersionNumber));
				Log.e(tag, "Current version number string: "+ Arrays.toString(currentVersionNumber));

				// Only the flag value "Y" (in any letter case) can make the update mandatory; any
				// other value always gives the optional dialog.
				if(enableForceUpdate.equalsIgnoreCase("Y")){
					// Compares the dot-separated parts pair by pair up to the shorter length; for
					// installed "2.10.1" against required "2.11.0", position 1 gives 10 < 11 and
					// forces the update. Each compared part must parse as an integer, or
					// Integer.parseInt throws NumberFormatException here.
					for (int i=0;i<currentDeviceVersionNumber.length && i<currentVersionNumber.length; i++){
						if(Integer.parseInt(currentDeviceVersionNumber[i]) < Integer.parseInt(currentVersionNumber[i])){
							forceUpdateRequired = true;
							break;
						}
					}
				}

				// forceUpdateRequired is never reset, so once set it stays set for the life of
				// this activity.
				if (forceUpdateRequired) {
					showForceUpdateDialog();
				} else {
					showOptionalUpdateDialog();
				}


			}

		}
	}
}
