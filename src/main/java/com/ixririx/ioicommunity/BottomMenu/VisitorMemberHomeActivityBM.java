/*
 * Hosts the visitor member's main screen: a five-tab bottom navigation bar that swaps fragments
 * inside one frame container, with back-press handling built on the fragment back stack. onCreate
 * reads the saved session and the stored force-update settings, starts push registration, builds
 * the tabs and picks the first fragment from the launching intent's "caller" extra. It then reads
 * the installed version, runs the Play Store version check and fetches the notification badge
 * count. The tab listener and back handling share previousTab, currentTab and the static bottom
 * bar held in CommonUtilities. The version check relies on appVersionName, currentVersion and
 * forceUpdateEnabled being filled in by onCreate.
 */
package com.ixririx.ioicommunity.BottomMenu;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.defect.model.NotificationSettings;
import app.neighbourhood.search.NeighbourhoodNotReadyResponseFragment;
import app.neighbourhood.search.SearchNeighbourhoodFilterFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.payment.ui.VisitsTabsFragment;
import app.profile.UserEditProfileFragment;
import app.profile.UserProfileFragment;
import app.profile.VisitDetailFragment;
import app.visitor.AboutFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.HelpFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.NotificationFragment;
import app.visitor.PreRegistrationFragment2;
import app.visitor.SettingFragment;
import app.visitor.home.VisitorHomeFragment;
import app.visitor.home.VisitorMenuFragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.DeviceRegistrar;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionCheckTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorMemberHomeActivityBM extends AppCompatActivity {

    /**
     * Static, so the time of the last back press on the home fragment survives across instances of
     * this activity in the same process; it drives the two-second double-press exit.
     */
    private static long lastBackPressTime;
    private String TAG = "VisitorMemberHomeActivityBM";
    private CharSequence title;
    /**
     * Index of the tab chosen in the most recent tab callback, 0 to 4, matching the order in which
     * items are added in onCreate.
     */
    private int currentTab;
    /**
     * Tab whose fragment is currently shown. It starts at 0 and resetCurrentTab sets it to -1 so
     * that the next tab selection always swaps in a fragment.
     */
    private int previousTab = 0;
    private AlertDialog forceUpdateDialog;
    /**
     * Holds the raw stored force-update JSON array text at first. Once the ANDROID entry is parsed
     * it holds that entry's enableForceUpdate value, which the version check compares with "Y".
     */
    private String forceUpdateEnabled;
    /**
     * Minimum version taken from the ANDROID entry of the force-update settings; stays null if
     * that entry is missing or parsing fails.
     */
    private String currentVersion;
    private AlertDialog updateDialog;
    private NotificationSettings appLogger;
    private AccountSettingManager appConfig;
    /**
     * Set to this activity in onCreate and handed out by getAppContext; null until the first
     * onCreate runs.
     */
    static Context appContext;
    private String deviceId;
    AsyncTask<Void, Void, Boolean> gcmTask;
    private String userId, userToken, profileId, appVersionName;
    private String gcmRegId;
    /**
     * Set by onPause and read by onResume, so the session check reruns only when returning from
     * the background and not on the first resume after onCreate.
     */
    private boolean isPaused = false;
    /**
     * Last count read from the server. It keeps its previous value (initially 0) when a fetch
     * fails, so the badge logic sees that older value.
     */
    private int notificationCount = 0;

    /**
     * Shows the optional update prompt: "update now" opens the store listing and "later" just
     * dismisses. The dialog uses a custom two-button layout with cancel disabled, so back presses
     * and outside taps cannot close it.
     */
    private void showUpdateDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(this);
        View dialogLayout = inflater1.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button button_neg = (Button) dialogLayout.findViewById(R.id.btn_negative);
        Button button_pos = (Button) dialogLayout.findViewById(R.id.btn_positive);
        TextView message = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only on API 21 and up; older
        // devices keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            button_pos.setBackgroundResource(R.drawable.common_dialog_button_right);
            button_neg.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            button_pos.setText(getResources().getString(R.string.txt_update_now));
            button_neg.setText(getResources().getString(R.string.txt_later));
            icon.setImageResource(R.drawable.icon_alert);
            message.setText(getResources().getString(R.string.txt_update_msg));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

        updateDialog = builder.create();
        Window window = updateDialog.getWindow();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updateDialog.show();
        // Listeners are attached after show(); both buttons dismiss the dialog before doing
        // anything else.
        button_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = getPackageName();
                updateDialog.dismiss();
                try {
                    // The market: scheme targets an installed store app. When no activity handles
                    // it, ActivityNotFoundException leads to the web listing URL, then the market
                    // link is tried again, and a notice dialog is shown if that also finds no
                    // handler.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (android.content.ActivityNotFoundException anfe2) {
                        CommonUtilities.showCommonDialogWithIcon(VisitorMemberHomeActivityBM.this, getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
                    }
                }
            }
        });
        button_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
    }

    /**
     * Pops the back stack entry at index 1 and every entry above it, leaving only the bottom
     * entry; for example, a stack of three entries is cut to one.
     */
    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(1);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    /**
     * Returns the activity stored by onCreate, not the application context; null if no instance
     * has been created yet.
     */
    public static Context getAppContext() {
        return appContext;
    }


    /**
     * Fills appVersionName from the installed package info. VersionCheckTask splits this string,
     * so onCreate calls this before checkConnectionAndUpdate.
     */
    private void loadAppVersion() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the unread notification count in the background and shows it as a badge
     * on the fourth tab (index 3, Notifications).
     */
    private void fetchNotificationCount() {

        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... args) {

                WebServiceClient client = new WebServiceClient();
                MultipartParams parameters = new MultipartParams();
                parameters.putString("sAction", "getNotificationCount2");
                parameters.putString("sToken", userToken);
                parameters.putString("iProfileId", profileId);
                // The response map's "data" entry carries a JSON object with an integer "count". A
                // missing entry surfaces as NullPointerException and bad JSON as JSONException;
                // both are only logged.
                HashMap serverResponse = client.send(parameters);
                try {
                    JSONObject serverResponseJson = new JSONObject(serverResponse.get("data").toString());
                    notificationCount = serverResponseJson.getInt("count");
                } catch (JSONException e) {
                    Log.e(TAG, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice getNotificationCount2 returns null. Error: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A count of zero or a failed first fetch adds no badge. Larger counts are capped
                // for display: 150 becomes "99+", while 7 is shown as "7".
                if (notificationCount > 0) {
                    if (notificationCount > 99) {
                        AHNotification.Builder badgeBuilder = new AHNotification.Builder();
                        badgeBuilder.setText("99+");
                        AHNotification badgeItem = badgeBuilder.build();
                        CommonUtilities.bottomNavigation.setNotification(badgeItem, 3);
                    } else {
                        AHNotification.Builder badgeBuilder = new AHNotification.Builder();
                        badgeBuilder.setText(String.valueOf(notificationCount));
                        AHNotification badgeItem = badgeBuilder.build();
                        CommonUtilities.bottomNavigation.setNotification(badgeItem, 3);
                    }
                }
            }
        });
    }

    /**
     * Shows the mandatory update prompt: one button and not cancelable. The button never dismisses
     * the dialog, so it stays on screen while the user is sent to the store.
     */
    private void showForceUpdateDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(this);
        View dialogLayout = inflater1.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button button_ok = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView message = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        try {
            button_ok.setText(getResources().getString(R.string.txt_update_now));
            icon.setImageResource(R.drawable.icon_alert);
            message.setText(getResources().getString(R.string.txt_update_msg));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

        forceUpdateDialog = builder.create();
        Window window = forceUpdateDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        forceUpdateDialog.show();
        // Uses the same store, then web, then store fallback as the optional dialog, but without
        // dismissing first.
        button_ok.setOnClickListener(view -> {
            String packageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe2) {
                    CommonUtilities.showCommonDialogWithIcon(this, getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
                }
            }
        });


    }

    /**
     * With a non-empty back stack, one entry is popped. The one extra case is a
     * SearchNeighbourhoodFragment on a two-entry stack, which is first replaced by
     * VisitsTabsFragment. With an empty stack the Home tab is selected; on the home fragment a
     * second press within two seconds exits, and from any other fragment the home fragment is
     * swapped in.
     */
    @Override
    public void onBackPressed() {

        FragmentManager manager = getSupportFragmentManager();

        Fragment frag = getSupportFragmentManager().findFragmentById(
                R.id.frame_container);

        Log.d(TAG, "count: " + manager.getBackStackEntryCount() + " frag: " + frag);

        if (manager.getBackStackEntryCount() > 0) {

            if (manager.getBackStackEntryCount() == 1) {

                // The type checks at one and three entries lead to no action of their own; each of
                // these cases falls through to the single popBackStack below.
                if (!(frag instanceof UserProfileFragment) && !(frag instanceof NotificationFragment) && !(frag instanceof SearchNeighbourhoodFragment) && !(frag instanceof VisitsTabsFragment)) {

                    if (frag instanceof SettingFragment) {
                        // popped below like any other fragment
                    }
                }
            } else if (manager.getBackStackEntryCount() == 2) {
                // SearchNeighbourhoodFragment is not in this exclusion list, so it passes the
                // outer check and reaches the inner test.
                if (!(frag instanceof HelpFragment) && !(frag instanceof AboutFragment) && !(frag instanceof VisitDetailFragment) && !(frag instanceof UserEditProfileFragment) && !(frag instanceof SearchNeighbourhoodFilterFragment) && !(frag instanceof NeighbourhoodNotReadyResponseFragment)) {

                    if(frag instanceof SearchNeighbourhoodFragment){
                        VisitsTabsFragment dashboard_frag = new VisitsTabsFragment();
                        // The stack is cut to its bottom entry and VisitsTabsFragment replaces the
                        // container without being added to the back stack; the shared popBackStack
                        // below still runs afterwards.
                        clearBackStack();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.replace(R.id.frame_container, dashboard_frag);
                        trans.commit();
                    }
                }
            } else if (manager.getBackStackEntryCount() == 3) {
                if (!(frag instanceof SearchNeighbourhoodFilterFragment) && !(frag instanceof NeighbourhoodNotReadyResponseFragment)  && !(frag instanceof DoorAccessListingFragment) && !(frag instanceof LiftAccessListingFragment)) {
                    // popped below like any other fragment
                }
            }

            // popBackStack is asynchronous; it is queued after any transaction committed above.
            manager.popBackStack();

        } else {
            // Home is highlighted in every empty-stack case, both before exiting and before the
            // home fragment is swapped in.
            CommonUtilities.bottomNavigation.setCurrentItem(0);
            if (frag instanceof VisitorHomeFragment) {
                // a second back press within two seconds leaves the app
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    this.finish();
                    // When the shared admin-dialog flag is set, finishAffinity also closes the
                    // other activities of this task, and the flag is cleared.
                    if(CommonUtilities.isAdminDialogShown) {
                        finishAffinity();
                        CommonUtilities.isAdminDialogShown = false;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave),
                            Toast.LENGTH_SHORT).show();
                }
                // Updated on every press on the home fragment, whether the press exited or only
                // showed the toast.
                lastBackPressTime = System.currentTimeMillis();
            } else {

                // No back stack entry is added, so the next back press from here lands in the
                // home-fragment branch above.
                VisitorHomeFragment dashboard_frag = new VisitorHomeFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.replace(R.id.frame_container, dashboard_frag);
                trans.commit();

            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The session check comes first, the layout must be set before the bottom
     * bar is looked up, setupTabListener runs before any tab is selected, and loadAppVersion runs
     * before checkConnectionAndUpdate so that the version check can split appVersionName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtilities.homeActivityName = TAG;
        appLogger = new NotificationSettings(getApplicationContext());
        appLogger.setActivityName(TAG);
        appContext = this;

        // Session validity is checked in the background on every create; onResume repeats the
        // check only after a pause.
        CommonUtilities.executeAsyncTask(new SessionCheckTask(this));

        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);

        // The token and profile id read here are used by the notification-count request and the
        // device registration task; a missing key yields null.
        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        String userName = user.get("username");
        String userCompanyName = user.get("companyname");
        String userRoleName = user.get("usertype");
        String userCompanyLogo = user.get("companylogo");
        userId = user.get("userid");
        userToken = user.get("token");
        String userPhoto = user.get("userphoto");
        String userGender = user.get("usergender");
        profileId = user.get("profileid");

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        deviceId = CommonUtilities.getAndroidId(this);

        appConfig = new AccountSettingManager(getApplicationContext());
        // The stored value is a JSON array with one object per platform. Only an object whose
        // "type" is ANDROID (in any case) is used, and if several match, the last one wins. On any
        // parse error, forceUpdateEnabled keeps the raw array text and currentVersion stays null.
        forceUpdateEnabled = appConfig.getForceUpdate();
        Log.e(TAG, "Enable force update array: " + forceUpdateEnabled);
        try {
            JSONArray jsonArray = new JSONArray(forceUpdateEnabled);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                if (jsonObject.getString("type").equalsIgnoreCase("ANDROID")) {
                    forceUpdateEnabled = jsonObject.getString("enableForceUpdate");
                    currentVersion = jsonObject.getString("currentVersion");
                }
            }

            Log.e(TAG, "Enable force update value: " + forceUpdateEnabled);
            Log.e(TAG, "Current version value: " + currentVersion);
        } catch (Exception e) {
            Log.e(TAG, "Force update JA exception: " + e.getMessage());
        }

        // Push registration runs only on real devices: the display-message receiver is registered,
        // and a registration request is sent when no registration id is stored yet. On an emulator
        // gcmRegId stays null and the receiver is never registered.
        if (!CommonUtilities.isEmulator()) {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            registerReceiver(displayMessageReceiver, new IntentFilter(
                    "com.ixririx.ioicommunity.DISPLAY_MESSAGE"));
            // An empty id means the device has no registration yet. The id logged below is the one
            // read before any new register call.
            gcmRegId = GCMRegistrar.getRegistrationId(this);
            if (gcmRegId.equals(""))
                GCMRegistrar.register(this,
                        "YOUR_GCM_SENDER_ID");
            Log.i(TAG, "Device registered: regId = " + gcmRegId);

        }

        Activity activity = this;
        // Registers the device with the app server in the background. It passes the literal
        // "android", the string "EPIC_" plus userId, "Y", the device model and deviceId through
        // shared CommonUtilities fields, together with the token and the registration id.
        gcmTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... args) {

                // Register this device on our server

                CommonUtilities.dateTimeFormatPattern = "android";
                CommonUtilities.lastSelectedTime = "EPIC_" + userId;
                CommonUtilities.lastNotificationId = "Y";
                CommonUtilities.lastSelectedDate = Build.MODEL;
                CommonUtilities.residentRoleCode = deviceId;

                try {
                    // Registration is skipped when the stored id is empty. On an emulator gcmRegId
                    // is null, so equals throws and the catch below logs it as the emulator case.
                    if (!gcmRegId.equals(""))
                        DeviceRegistrar.register(activity, userToken, CommonUtilities.dateTimeFormatPattern ,
                                CommonUtilities.lastSelectedTime, CommonUtilities.lastNotificationId, CommonUtilities.lastSelectedDate, gcmRegId, CommonUtilities.residentRoleCode);
                } catch (NullPointerException e) {
                    if(gcmRegId == null){
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    }else{
                        Log.e(TAG, "Please check this error:" + e);
                    }
                }
                return null;
            }


        };

        // execute AsyncTask
        CommonUtilities.executeAsyncTask(gcmTask);

        LayoutInflater inflater = getLayoutInflater();

        View bnveLayout = findViewById(R.id.ll_main);
        ImageView profileImg = (ImageView) findViewById(R.id.img_photo);
        LinearLayout llbnve = (LinearLayout) findViewById(R.id.ll_bnve);
        View bnveView = findViewById(R.id.layout_bnve);
        // The bottom bar is kept in a static CommonUtilities field, so the tab listener, back
        // handling and badge update here all reach the same instance.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) bnveView.findViewById(R.id.bottom_navigation);
        CommonUtilities.addKeyboardVisibilityListener(bnveLayout);

        // Create items

        AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_my_visit).toUpperCase(), getResources().getDrawable(R.drawable.tab_visitors), getResources().getColor(R.color.white));
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_profile).toUpperCase(), getResources().getDrawable(R.drawable.tab_profile), getResources().getColor(R.color.white));
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        // Items are added in tab order, so positions 0 to 4 are the home, visits, profile,
        // notifications and more items. The tab listener's switch and the badge index 3 depend on
        // this order.
        CommonUtilities.bottomNavigation.addItem(item1);
        CommonUtilities.bottomNavigation.addItem(item2);
        CommonUtilities.bottomNavigation.addItem(item3);
        CommonUtilities.bottomNavigation.addItem(item4);
        CommonUtilities.bottomNavigation.addItem(item5);

        // Title size, colors and always-visible titles are applied after all five items are added.
        CommonUtilities.bottomNavigation.setTitleTextSize(9, 9);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));

        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // The tab listener is attached before any tab is selected programmatically below or in
        // back handling.
        setupTabListener();

        // On a recreation the fragment manager restores the shown fragment, so the first fragment
        // is chosen only on a fresh start.
        if (savedInstanceState == null) {

            // on first time display view for first nav item
            Bundle bundle = getIntent().getExtras();

            // When extras are present, "caller" picks the first screen.
            // VisitRegistrationFormFragment forwards the ten VISIT_ extras to
            // PreRegistrationFragment2, SettingFragment selects the More tab and pushes settings
            // onto the back stack, and EditProfileFragment shows the profile. Extras without a
            // matching caller place no fragment here.
            if (bundle != null) {
                String caller = bundle.getString("caller");

                if (caller != null) {
                    if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                        String visitCompID = bundle.getString("VISIT_COMPANY_ID");
                        String visitCompName = bundle.getString("VISIT_COMPANY_NAME");
                        String visitPersonID = bundle.getString("VISIT_PERSON_ID");
                        String visitPersonName = bundle.getString("VISIT_PERSON_NAME");
                        String visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
                        String visitUnitID = bundle.getString("VISIT_UNIT_ID");
                        String visitUnitNo = bundle.getString("VISIT_UNIT_NO");
                        String visitBlock = bundle.getString("VISIT_BLOCK");
                        String visitLevel = bundle.getString("VISIT_LEVEL");
                        String visitStreet = bundle.getString("VISIT_STREET");

                        PreRegistrationFragment2 assignProfilesFragment = new PreRegistrationFragment2();
                        Bundle args = new Bundle();
                        args.putString("VISIT_COMPANY_ID", visitCompID);
                        args.putString("VISIT_COMPANY_NAME", visitCompName);
                        args.putString("VISIT_PERSON_ID", visitPersonID);
                        args.putString("VISIT_PERSON_NAME", visitPersonName);
                        args.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                        args.putString("VISIT_UNIT_ID", visitUnitID);
                        args.putString("VISIT_UNIT_NO", visitUnitNo);
                        args.putString("VISIT_BLOCK", visitBlock);
                        args.putString("VISIT_LEVEL", visitLevel);
                        args.putString("VISIT_STREET", visitStreet);
                        assignProfilesFragment.setArguments(args);
                        FragmentManager frag = getSupportFragmentManager();
                        FragmentTransaction ft = frag.beginTransaction();
                        ft.replace(R.id.frame_container, assignProfilesFragment);
                        ft.commit();

                        Log.d(TAG, "Redirected login from ----->" + caller);
                    } else if (caller.equalsIgnoreCase("SettingFragment")) {
                        CommonUtilities.bottomNavigation.setCurrentItem(4);
                        clearBackStack();
                        SettingFragment settingFragment = new SettingFragment();

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.replace(R.id.frame_container, settingFragment);
                        // Unlike the other routes, this one is added to the back stack, so a back
                        // press pops it instead of reaching the empty-stack branch.
                        trans.addToBackStack(TAG);
                        trans.commit();
                    }else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                        UserProfileFragment userProfileFragment = new UserProfileFragment();

                        FragmentManager frag = getSupportFragmentManager();
                        FragmentTransaction ft = frag.beginTransaction();
                        ft.replace(R.id.frame_container, userProfileFragment);
                        ft.commit();

                    }
                }
            } else {
                VisitorHomeFragment homeFragment = new VisitorHomeFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.replace(R.id.frame_container, homeFragment);
                trans.commit();
            }
            // Setting previousTab to -1 means the first tab tap always replaces the fragment, even
            // a tap on Home (index 0).
            resetCurrentTab();
        }
        loadAppVersion();
        checkConnectionAndUpdate();
        fetchNotificationCount();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu item) {
        return super.onCreateOptionsMenu(item);
    }

    /**
     * Cancels the registration task and unregisters the receiver. unregisterReceiver throws when
     * the receiver was never registered, as on an emulator, and the catch logs this instead of
     * letting destroy fail.
     */
    @Override
    protected void onDestroy() {
        if (gcmTask != null) {
            gcmTask.cancel(true);
        }
        try {
            unregisterReceiver(displayMessageReceiver);
            GCMRegistrar.onDestroy(this);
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
        isPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu item) {
        return super.onPrepareOptionsMenu(item);
    }

    /**
     * Skips the session check on the first resume, because onCreate already started one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
            CommonUtilities.executeAsyncTask(new SessionCheckTask(this));
        }
    }

    /**
     * Each tap maps its position to a new fragment. When the position differs from previousTab,
     * the whole back stack is popped (entry 0 inclusive) and the fragment replaces the container;
     * tapping the tab already shown does nothing. Example: with previousTab at -1, tapping Profile
     * sets both values to 2 and shows UserProfileFragment, and tapping Profile again leaves it as
     * it is.
     */
    public void setupTabListener() {
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                Fragment selectedFragment = null;

                switch (position) {
                    case 0:
                        currentTab = 0;
                        selectedFragment = new VisitorHomeFragment();
                        break;

                    case 1:
                        currentTab = 1;
                        selectedFragment = new VisitsTabsFragment();
                        Bundle bundle0 = new Bundle();
                        // VisitsTabsFragment and UserProfileFragment get this activity's tag as
                        // FRAGMENT_FROM; the home, notification and menu fragments get no
                        // arguments.
                        bundle0.putString("FRAGMENT_FROM", TAG);
                        selectedFragment.setArguments(bundle0);
                        break;

                    case 2:
                        currentTab = 2;
                        selectedFragment = new UserProfileFragment();
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("FRAGMENT_FROM", TAG);
                        selectedFragment.setArguments(bundle1);
                        break;
                    case 3:
                        currentTab = 3;
                        selectedFragment = new NotificationFragment();
                        break;

                    case 4:
                        currentTab = 4;
                        selectedFragment = new VisitorMenuFragment();
                        break;
                }


                // A position outside 0 to 4 leaves selectedFragment null and currentTab unchanged,
                // so nothing is replaced.
                if (previousTab != currentTab) {
                    if (selectedFragment != null) {
                        previousTab = currentTab;
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
                            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        FragmentManager ft = getSupportFragmentManager();
                        FragmentTransaction trans = ft.beginTransaction();
                        trans.replace(R.id.frame_container, selectedFragment);
                        trans.commit();
                    }
                }
                return true;
            }
        });
    }


    /**
     * Stores the title and sets it on the platform action bar returned by getActionBar.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        getActionBar().setTitle(this.title);
    }

    /**
     * Wakes the device briefly whenever the display-message broadcast arrives. The wake lock is
     * released right after it is acquired, and the intent's content is not read.
     */
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wake up the device when message received
            WakeLockHelper.acquire2(getApplicationContext());

            // Releasing WakeLock before exiting
            WakeLockHelper.release();
        }
    };

    /**
     * -1 matches no tab index, so the next onTabSelected call always swaps its fragment in.
     */
    public void resetCurrentTab() {
        previousTab = -1;
    }


    /**
     * Starts the version check only when the network is up and CommonUtilities.isDeviceCheckPassed
     * returns true. Otherwise any progress dialog is dismissed and a connection message is shown
     * instead.
     */
    public void checkConnectionAndUpdate() {
        // check network connection
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                // execute AsyncTask
                new VersionCheckTask().execute();
                // The flag is cleared right after the task is started, before the task finishes.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showCommonDialog(this,
                        getResources().getString(R.string.lost_connection_to_host), false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showCommonDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Reads the published version text from the Play Store web page, compares it with the
     * installed version, and shows the forced or optional update dialog from onPostExecute on the
     * main thread.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            try {
                Log.d(TAG, "doInBackground: "+getPackageName());
                // read the published version from the Play Store page
                org.jsoup.Connection connection = org.jsoup.Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() +
                        "&hl=en");
                // Uses a 30-second timeout, and the request is sent with a desktop browser user
                // agent and a referrer header.
                connection.timeout(30000);
                connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                // Takes the own text of the eighth element (index 7) that matches the selector.
                // Too few matches, a network error or a parse error all end in the catch and
                // return null.
                return connection.get().select(".hAyfc .htlgb").get(7).ownText();
            } catch (Exception e) {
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

            String latestVersion;
            // A null, empty or literal "null" result falls back to the fixed version "2.11.2".
            if (onlineVersion != null && !TextUtils.isEmpty(onlineVersion) && !onlineVersion.equalsIgnoreCase("null")) {

                latestVersion = onlineVersion;
            } else {
                latestVersion = "2.11.2";

            }

            // String compareTo works character by character, not number by number: "2.10.0"
            // against "2.11.2" first differs at '0' versus '1' and gives a negative result, so an
            // update is treated as available.
            if (CommonUtilities.getAppVersionName(VisitorMemberHomeActivityBM.this).compareTo(latestVersion) < 0) {


                // Both version strings are split on dots. The number of device parts sets the loop
                // length, and the minimum version's parts are read at the same positions.
                String deviceVersionNumberString[] = appVersionName.split("\\.");
                String currentVersionNumberString[] = currentVersion.split("\\.");

                Log.e(TAG, "Device version number string: " + Arrays.toString(deviceVersionNumberString));
                Log.e(TAG, "Current version number string: " + Arrays.toString(currentVersionNumberString));

                // With forced updates on ("Y", in any case), the parts are compared as integers.
                // Device "2.10.1" against minimum "2.11.0" gives 2 = 2, then 10 < 11, so the force
                // dialog opens and the loop stops. Any other value shows the optional dialog
                // instead.
                if (forceUpdateEnabled.equalsIgnoreCase("Y")) {
                    for (int i = 0; i < deviceVersionNumberString.length; i++) {
                        if (Integer.parseInt(deviceVersionNumberString[i]) < Integer.parseInt(currentVersionNumberString[i])) {
                            showForceUpdateDialog();
                            break;
                        }
                    }
                } else {
                    showUpdateDialog();
                }

            }
        }
    }

}
