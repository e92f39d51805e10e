/*
 * Resident home screen that hosts one fragment at a time in frame_container, switched by a
 * four-tab bottom bar, by the start intent and by the back key. onCreate reads the session and
 * account settings, registers a connectivity receiver and the device for push messages, builds the
 * bar, routes the first screen from the "caller" and "from" extras, then fetches the notification
 * badge count in the background. Every content switch goes through replace, and lastTabIndex
 * decides whether a tab tap swaps content. The static offlineMode and noInternetActivityShown
 * flags are shared with the no-internet screen.
 */
package com.ixririx.ioicommunity.BottomMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.defect.model.NotificationSettings;
import app.payment.ui.ResidenceVisitorsFragment;
import app.profile.UserProfileFragment;
import app.visitor.NotificationFragment;
import app.visitor.SettingFragment;
import app.visitor.favourite.ResidenceHomeBottomMenuFragment;
import app.visitor.favourite.ResidenceMenuFragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.android.gcm.GCMRegistrar;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.DeviceRegistrar;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionCheckTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Home of the resident (RESIDENT and RESIDENTOWNER), opened after login and from the splash
 * screen. A bottom bar holds four tabs: home (ResidenceHomeBottomMenuFragment), visitors,
 * notifications and more (ResidenceMenuFragment). Without a connection, a resident with smart
 * access can go offline: the bar is hidden and the home shows only the offline door, lift and
 * panic entries until "go online" is tapped.
 */
public class ResidenceHomeActivityBM extends AppCompatActivity {

    /**
     * Set true only by the GO_OFFLINE_MODE broadcast and set false in onCreate and by the "go
     * online" tap; while true, onResume reloads the dashboard and connectivity changes only toggle
     * the banner.
     */
    public static boolean offlineMode;
    /**
     * Static so the no-internet screen can clear it; onCreate also sets it back to false.
     */
    public static boolean noInternetActivityShown;
    private static ResidenceHomeActivityBM instance;
    /**
     * Static, so it outlives this instance; starting at 0, the first back press always only shows
     * the toast, because 0 + 2000 is far below the current time.
     */
    private static long lastBackPressTime = 0;

    private String tag = "ResidenceHomeActivityBM";
    /**
     * Only regId starts as ""; the other four stay null until onCreate fills them, and the
     * background tasks read them later.
     */
    private String token, userid, profileId, deviceId, regId = "";
    private boolean paused = false;
    private boolean smartAccessAvailable = false;
    /**
     * Starts at 0, so a tap on tab 0 is ignored until something resets it; on a fresh start the
     * routing resets it to -1, but after recreation it stays 0.
     */
    private int lastTabIndex = 0;
    /**
     * Written on every selection, even when the tapped tab is the one already shown and no
     * fragment is replaced.
     */
    private int currentTabIndex;
    /**
     * Written on a worker thread in doInBackground and read on the main thread in onPostExecute.
     */
    private int notificationCount = 0;
    private NotificationSettings ns;
    private RelativeLayout connectionEstablishedLayout;
    private LinearLayout bottomNavLayout;

    /**
     * The latest created resident home, which CommonUtilities.getCurrentHomeActivity hands out.
     */
    public static ResidenceHomeActivityBM getInstance() {
        // Null until the first onCreate has run.
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These static CommonUtilities values are set first so that other screens see which home
        // is active.
        CommonUtilities.homeActivityName = tag;
        CommonUtilities.lastFragmentName = "RESIDENT";
        instance = this;
        offlineMode = false;
        noInternetActivityShown = false;
        // Runs asynchronously; layout setup below continues without waiting for the session check.
        CommonUtilities.executeAsyncTask(new SessionCheckTask(this));

        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);

        // Missing keys give null values, which are later sent as they are in the server requests.
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();
        token = user.get("token");
        userid = user.get("userid");
        profileId = user.get("profileid");
        deviceId = CommonUtilities.getAndroidId(this);

        AccountSettingManager accountSettings = new AccountSettingManager(getApplicationContext());
        // Availability is cached and the settings and permissions are loaded before the snapshot
        // is read, so the snapshot includes them.
        accountSettings.cacheAvailability();
        accountSettings.loadModuleSettings(getApplicationContext());
        accountSettings.loadAccessPermissions(getApplicationContext());
        HashMap<String, String> settings = accountSettings.getSettingsSnapshot();
        // Only "Y" makes smart lock, BLE2 or BLE lift available; offline mode is offered only then.
        for (String key : new String[]{"smartlock_availability", "ble2_availability", "blelift_availability"}) {
            // A missing key gives null, and equalsIgnoreCase(null) is false, so it counts as not
            // available.
            if ("Y".equalsIgnoreCase(settings.get(key))) {
                smartAccessAvailable = true;
            }
        }

        // ns is used again only when the caller is UpdateSettingDialog.
        ns = new NotificationSettings(getApplicationContext());
        ns.setActivityName(tag);

        // The receiver's onReceive runs on the main thread after onCreate returns, by which time
        // both layouts it touches have been found.
        registerAppReceiver(networkReceiver, createConnectivityFilter());
        registerDevice();

        bottomNavLayout = findViewById(R.id.ll_bnve);
        connectionEstablishedLayout = findViewById(R.id.rl_connection_established);
        // Stored in a static CommonUtilities field; it must be set before the items are added and
        // before setupBottomNavigation attaches the listener.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);
        CommonUtilities.addKeyboardVisibilityListener(findViewById(R.id.ll_main));
        ((TextView) findViewById(R.id.tv_go_online)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first stops later connectivity events from showing the banner;
                // showDashboard also resets the tab so home can be tapped again.
                offlineMode = false;
                connectionEstablishedLayout.setVisibility(View.GONE);
                bottomNavLayout.setVisibility(View.VISIBLE);
                showDashboard(null);
            }
        });

        // Positions 0 to 3: home, visitors, notifications (badge index 2), more.
        CommonUtilities.bottomNavigation.addItem(new AHBottomNavigationItem(getResources().getString(R.string.txt_home), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white)));
        CommonUtilities.bottomNavigation.addItem(new AHBottomNavigationItem(getResources().getString(R.string.txt_visitors), getResources().getDrawable(R.drawable.tab_visitors), getResources().getColor(R.color.white)));
        CommonUtilities.bottomNavigation.addItem(new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white)));
        CommonUtilities.bottomNavigation.addItem(new AHBottomNavigationItem(getResources().getString(R.string.txt_more), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white)));
        CommonUtilities.bottomNavigation.setTitleTextSize(9.0F, 9.0F);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.bottom_menu_color));
        CommonUtilities.bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Attached only after all four items exist, so positions 0 to 3 match the switch in the
        // listener.
        setupBottomNavigation();

        // Routing runs only on a fresh start; after recreation the restored fragments stay.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Null both when there are no extras and when "caller" is absent; in either case the
            // "from" checks below are never reached.
            String caller = extras == null ? null : extras.getString("caller");
            Bundle b = new Bundle();
            if (caller == null) {
                showDashboard(null);
            } else if (caller.equalsIgnoreCase("SettingFragment")) {
                // Highlights the more tab while showing SettingFragment in place of the menu
                // fragment that tab normally shows.
                CommonUtilities.bottomNavigation.setCurrentItem(3);
                replace(new SettingFragment());
            } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                // Only the content changes; the selected tab is left as it was.
                replace(new UserProfileFragment());
            } else if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                // The dashboard opens the panic event details from these arguments.
                CommonUtilities.isSoundEnabled = true;
                b.putString("FRAGMENT_FROM", caller);
                b.putString("FRAGMENT_FROM_ROOT", tag);
                // extras cannot be null here, because caller was read from it.
                b.putString("PanicId", extras.getString("panicid"));
                showDashboard(b);
            } else if ("NOTIFICATION".equalsIgnoreCase(extras.getString("from"))) {
                // Only the selection changes in this branch; no fragment is replaced here.
                CommonUtilities.bottomNavigation.setCurrentItem(2);
            } else if ("ANNOUNCEMENT".equalsIgnoreCase(extras.getString("from"))) {
                // The dashboard opens the announcements when it was started by this home.
                CommonUtilities.isSoundEnabled = true;
                b.putString("FRAGMENT_FROM", tag);
                showDashboard(b);
            } else {
                // Any other caller gets the plain dashboard; UpdateSettingDialog additionally
                // closes the module in ns first.
                if (caller.equalsIgnoreCase("UpdateSettingDialog")) {
                    ns.closeModule();
                }
                showDashboard(null);
            }
            // -1 so the first tab tap after routing always replaces the content.
            resetSelectedTab();
        }
        // Runs on every create, including recreation, so the badge is refreshed each time.
        fetchNotificationCount();
    }

    private void replace(Fragment fragment) {
        // No back stack entry is added, so back never returns to a fragment swapped in here;
        // commit schedules the change rather than applying it at once.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        ft.commit();
    }

    /**
     * Clears the back stack and shows the resident dashboard with the given arguments.
     */
    private void showDashboard(Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively from the first entry empties the whole back stack before the
            // dashboard replaces the content.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
        // Null arguments are allowed and give a plain dashboard.
        fragment.setArguments(args);
        replace(fragment);
        resetSelectedTab();
    }

    public void setupBottomNavigation() {
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Stays null for any position outside 0 to 3, which then skips the replace below.
                Fragment currentFragment = null;
                currentTabIndex = position;
                switch (position) {
                    case 0:
                        currentFragment = new ResidenceHomeBottomMenuFragment();
                        break;
                    case 1:
                        currentFragment = new ResidenceVisitorsFragment();
                        break;
                    case 2:
                        currentFragment = new NotificationFragment();
                        // The notification list receives this home's tag as its FRAGMENT_FROM
                        // argument.
                        Bundle b = new Bundle();
                        b.putString("FRAGMENT_FROM", tag);
                        currentFragment.setArguments(b);
                        break;
                    case 3:
                        currentFragment = new ResidenceMenuFragment();
                        break;
                }
                // Tapping the tab already shown does nothing.
                if (lastTabIndex != currentTabIndex && currentFragment != null) {
                    // Example: last 1, tap 2 replaces and stores 2; a second tap on 2 does
                    // nothing; after resetSelectedTab sets -1, a tap on 0 replaces again.
                    lastTabIndex = currentTabIndex;
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        // Any fragments pushed on the back stack are cleared, so back after a tab
                        // switch goes straight to the tab logic in onBackPressed.
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    replace(currentFragment);
                }
                // Returning true lets the bar mark the tab selected even when the content was
                // kept.
                return true;
            }
        });
    }

    /**
     * -1 matches no tab, so the next tab selection replaces the content even for the tab shown.
     */
    public void resetSelectedTab() {
        lastTabIndex = -1;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.frame_container);
        if (fm.getBackStackEntryCount() > 0) {
            // A pushed fragment is popped first; the home tab and exit logic run only once the
            // stack is empty.
            fm.popBackStack();
        } else {
            // The home tab is highlighted on every empty-stack back press, whether or not the
            // dashboard is showing.
            CommonUtilities.bottomNavigation.setCurrentItem(0);
            if (currentFragment instanceof ResidenceHomeBottomMenuFragment) {
                // Exit needs two presses within two seconds.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    finish();
                    // With the admin dialog flag set, finishAffinity also closes the task's other
                    // activities below this one, then the flag is cleared.
                    if (CommonUtilities.isAdminDialogShown) {
                        finishAffinity();
                        CommonUtilities.isAdminDialogShown = false;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }
                // Updated on both paths, so presses spaced more than two seconds apart keep
                // showing the toast and never exit.
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // Back from any other fragment returns to the dashboard rather than leaving the
                // app.
                showDashboard(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets onResume tell a return from the background apart from the first resume after
        // onCreate.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session check repeats only after a pause, since onCreate has already run one.
        if (paused) {
            paused = false;
            CommonUtilities.executeAsyncTask(new SessionCheckTask(this));
        }
        // While offline, every resume returns to the dashboard.
        if (offlineMode) {
            showDashboard(null);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Both calls share one try, so if unregistering throws, GCMRegistrar.onDestroy is
            // skipped and only the error is logged.
            unregisterReceiver(networkReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must declare whether it is exported; not exported, it
            // still gets system connectivity broadcasts, and GO_OFFLINE_MODE is accepted only from
            // this app.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * GO_OFFLINE_MODE comes from NoInternetConnectionActivity's "go offline" button.
     */
    private static IntentFilter createConnectivityFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The custom action shares this receiver with the two system actions, and onReceive tells
        // them apart by the action string.
        filter.addAction("GO_OFFLINE_MODE");
        return filter;
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GO_OFFLINE_MODE")) {
                // Offline mode hides the bottom bar until "go online" shows it again. The
                // dashboard is shown again in onResume, once the no-internet screen has closed.
                offlineMode = true;
                // Only the bar is hidden here; the connection banner is left in its current state.
                bottomNavLayout.setVisibility(View.GONE);
                return;
            }
            // Connectivity changes matter only to residents with smart access.
            if (!smartAccessAvailable) {
                return;
            }
            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that is still connecting counts as connected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            Log.d(tag, "isconnected: " + isConnected);
            if (isConnected) {
                // Offline, the banner offers a way back online; online, the no-internet screen closes.
                if (offlineMode) {
                    connectionEstablishedLayout.setVisibility(View.VISIBLE);
                } else {
                    connectionEstablishedLayout.setVisibility(View.GONE);
                    // Asks the no-internet screen to close itself now that a network is back.
                    sendBroadcast(new Intent("FINISH_NO_INTERNET_CONNECTION_ACTIVITY"));
                }
            } else if (offlineMode) {
                // Losing the network while offline hides the "go online" banner again.
                connectionEstablishedLayout.setVisibility(View.GONE);
            } else if (!noInternetActivityShown) {
                // The no-internet screen opens once; it clears the flag when it closes.
                startActivity(new Intent(ResidenceHomeActivityBM.this, com.ixririx.ioicommunity.activity.NoInternetConnectionActivity.class));
                noInternetActivityShown = true;
            }
        }
    };

    /**
     * Registers this device for push notifications, then on our server. Off an emulator only.
     */
    private void registerDevice() {
        // Skips both the push registration and the server call on an emulator.
        if (CommonUtilities.isEmulator()) {
            return;
        }
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        // Read once before register is called, so when it is empty, regId stays "" and the server
        // call below is skipped for this run.
        regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
        final ResidenceHomeActivityBM activity = this;
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // These static CommonUtilities fields are assigned even when regId is empty, and
                // are then passed as they are to DeviceRegistrar.register.
                CommonUtilities.dateTimeFormatPattern = "android";
                CommonUtilities.lastSelectedTime = "EPIC_" + userid;
                CommonUtilities.lastNotificationId = "Y";
                CommonUtilities.lastSelectedDate = Build.MODEL;
                CommonUtilities.residentRoleCode = deviceId;
                if (regId != null && !regId.equals("")) {
                    DeviceRegistrar.register(activity, token, CommonUtilities.dateTimeFormatPattern, CommonUtilities.lastSelectedTime,
                            CommonUtilities.lastNotificationId, CommonUtilities.lastSelectedDate, regId, deviceId);
                }
                // The result is never used.
                return null;
            }
        });
    }

    private void fetchNotificationCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                MultipartParams postParams = new MultipartParams();
                // The request carries the session token and profile id read from the session in
                // onCreate.
                postParams.putString("sAction", "getNotificationCount2");
                postParams.putString("sToken", token);
                postParams.putString("iProfileId", profileId);
                HashMap map = new WebServiceClient().send(postParams);
                // On a parse error or a null response the count keeps its previous value.
                try {
                    // A null "data" entry or a missing "count" throws and is caught below, leaving
                    // the count unchanged.
                    notificationCount = new JSONObject(map.get("data").toString()).getInt("count");
                } catch (Exception e) {
                    Log.e(tag, "getNotificationCount2 failed: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // 42 shows "42", 150 shows "99+"; 0 leaves the badge untouched.
                if (notificationCount > 0) {
                    AHNotification.Builder badge = new AHNotification.Builder();
                    badge.setText(notificationCount > 99 ? "99+" : String.valueOf(notificationCount));
                    // Index 2 is the notifications tab.
                    CommonUtilities.bottomNavigation.setNotification(badge.build(), 2);
                }
            }
        });
    }
}
