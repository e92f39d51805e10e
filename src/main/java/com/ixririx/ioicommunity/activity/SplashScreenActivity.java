/*
 * Shows the launch screen and decides where the app goes next, after loading the country and
 * timezone lists from the web service into the local database when needed. When no local database
 * file exists, onCreate clears the country rows, starts CountrySyncTask, creates the tables and
 * starts TimezoneSyncTask; whichever of those finishes first opens the login screen after
 * splashDelay, guarded by firstLaunch. With an existing database it fills any empty list, then
 * runs ChecksumSyncTask when online, whose result leads to routeUser or the login screen; offline,
 * it goes straight to routeUser or login. routeUser reads the session, picks a home screen by user
 * type and applies the stored language. After 500 ms it either fetches account settings through
 * AccountSettingTask, which saves them and opens the home screen, or decides offline from cached
 * facility flags. AccountSettingTask and LogoutTask share the apiRequest, responseData and
 * responseSuccess fields of the activity.
 */
package com.ixririx.ioicommunity.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.appKilled.AppKilledService;
import com.ixririx.ioicommunity.fcm.NotificationHelper;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.merchant.ImageLoaderConfig;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import c.j.a.model.DeviceRecord;
import c.j.a.model.KeyValue;
import c.j.a.model.NamePair;
import app.defect.model.NotificationSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch activity whose fields carry session values, the settings snapshot and routing flags
 * shared with its inner async tasks and timer callbacks.
 */
public class SplashScreenActivity extends Activity {
    /**
     * Session token read in routeUser and handed to LogoutTask and AccountSettingTask.
     */
    private String token;
    /**
     * Reply map written from the background thread by AccountSettingTask or LogoutTask, whichever
     * ran last.
     */
    HashMap<String, Object> responseData;
    /**
     * Boolean.parseBoolean yields true only for the text "true" in any case, so any other
     * "success" value counts as failure; AccountSettingTask reads it again in onPostExecute to
     * decide whether to save.
     */
    Boolean responseSuccess;
    /**
     * Session user type; it selects the home screen in routeUser and which setting sections
     * AccountSettingTask parses.
     */
    private String userType;
    private String companyId;
    private String profileId;
    /**
     * Preference file from which routeUser reads "languageCode".
     */
    private SharedPreferences preferences;
    private String languageCode;
    private Locale locale;
    /**
     * Source of the startup settings snapshot and target of saveAllSettings after a successful
     * settings fetch.
     */
    private AccountSettingManager settingsStore;
    private NotificationSettings syncManager;
    /**
     * Parsed from the session's "useraccountcount"; a value above 1 with no company id forces a
     * logout.
     */
    private int accountCount;
    /**
     * True until the first routing timer has been scheduled; onCreate and each task's
     * onPostExecute set it to false, so only the first path to reach it opens the login screen.
     */
    private boolean firstLaunch = true;
    /**
     * Milliseconds the splash stays before the login screen opens: 1000, so login appears about
     * one second after scheduling.
     */
    long splashDelay = 1000;
    /**
     * Error code saved by ChecksumSyncTask when the reply fails; its onPostExecute compares it
     * with "DB_ERROR".
     */
    String errorMessage;
    /**
     * Built during field initialisation with this activity as its context, before onCreate runs.
     */
    DatabaseHelper dbHelper = new DatabaseHelper(this);
    /**
     * Stays null until routeUser's switch sets it; a user type outside the listed cases leaves it
     * null when it is later started.
     */
    private Intent homeIntent = null;
    private Intent appKilledIntent;
    public static boolean forceLogout = false;
    /**
     * Request parameters shared by AccountSettingTask and LogoutTask; the three sync tasks each
     * build their own instance.
     */
    MultipartParams apiRequest = new MultipartParams();
    /**
     * Filled from the settings snapshot in onCreate; loadFacilityFlags reads its availability
     * keys.
     */
    private HashMap<String, String> settings = new HashMap<>();

    // door, lift and gate accessibility control
    private boolean doorAvailable = false;
    private boolean liftAvailable = false;
    private boolean gateAvailable = false;

    /**
     * Static reference set in onCreate and handed out by getInstance; null until an instance has
     * run onCreate.
     */
    static Context appContext;
    SessionManager sessionManager;

    /**
     * Runs the startup path once per creation; every routing decision starts here or in a task
     * started here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CommonUtilities.setOrientationByScreenSize(this);

        // Shared marker of the current home screen, set here to "SplashScreen" before any routing.
        CommonUtilities.homeActivityName = "SplashScreen";
        // keeps this activity instance for getInstance().
        appContext = this;
        setContentView(R.layout.splash_screen);
        // the image loader the screens use is set up once, before any screen loads an image
        new ImageLoaderConfig(getApplicationContext());
        Log.d("SplashScreen", "content view set");
        // Session values read by the routing code below and by ChecksumSyncTask.
        sessionManager = new SessionManager(getApplicationContext());
        preferences = getApplicationContext().getSharedPreferences("iNeighbourAppPref", MODE_PRIVATE);
        settingsStore = new AccountSettingManager(getApplicationContext());
        // The snapshot is taken once, so offline routing in routeUser uses the values stored
        // before this launch, not those a later settings fetch saves.
        settings = settingsStore.getSettingsSnapshot();
        Log.d("SplashScreen", "setting: " + settings);

        appKilledIntent = new Intent(getApplicationContext(), AppKilledService.class);
        // Starts AppKilledService with the application context on every creation of this screen.
        startService(appKilledIntent);

        // Its closeModule is called only after a successful settings fetch in AccountSettingTask.
        syncManager = new NotificationSettings(getApplicationContext());

        // for handheld device to enable HOME button to start app
        if(android.os.Build.MODEL.equalsIgnoreCase("Android Handheld Terminal")) {
            // Only for devices whose model string equals "Android Handheld Terminal", ignoring
            // case.
            enableHomeKeyToApp();
        }

        // A missing database file is taken as a fresh install, which always loads both lists and
        // then opens the login screen instead of routing a session.
        if (!getApplicationContext().getDatabasePath("i-Neighbour").exists()) {
            // Removes any country rows before the download so the list is rebuilt from the reply
            // alone.
            clearLocalData();
            // Its onPostExecute schedules the login screen while firstLaunch is still true.
            executeIfOnline(new CountrySyncTask());

            // create local database tables
            createDatabase();

            // sync timezone
            executeIfOnline(new TimezoneSyncTask());

            // The timezone task also schedules login in its onPostExecute, but firstLaunch stops
            // the second one from doing so.
            Log.i("Database", "Not Found");

        } else {
            // sync countries if the local country list is empty
            if (!hasCountries()) {
                // Refills only the country list; the checksum step below can still trigger another
                // reload.
                executeIfOnline(new CountrySyncTask());
            }

            // sync timezones if the local timezone list is empty
            if (!hasTimezones()) {
                // hasTimezones returns false on a database error too, so a failing read also leads
                // to a new download.
                executeIfOnline(new TimezoneSyncTask());
            }

            // no new installation: check for checksum and update database if needed
            if (CommonUtilities.isNetworkAvailable(this)) {
                // executeIfOnline checks the network again and also the device check; when that
                // check fails only a dialog appears and no routing follows.
                executeIfOnline(new ChecksumSyncTask("country"));
            } else {
                // Offline with a session: routeUser takes over and later decides from the cached
                // facility flags.
                if (sessionManager.isLoggedIn()) {
                    routeUser();
                } else {
                    if (firstLaunch) {
                        // The TimerTask runs on the Timer's own thread, not the main thread, after
                        // splashDelay.
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                finish();

                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        };
                        // Example: splashDelay 1000 means the login screen opens about one second
                        // after this call.
                        timer.schedule(task, splashDelay);
                    }
                    // Cleared even when the timer was not scheduled, so no later task schedules
                    // the login screen again.
                    firstLaunch = false;
                }
            }
            Log.i("Database", "Found");
        }
    }

    // route to home page based on user type
    private void routeUser() {
        // get session details
        HashMap<String, String> user = sessionManager.getUserDetails();
        // Values come from SessionManager.getUserDetails; the map keys must be "usertype",
        // "companyid", "token" and "profileid" exactly.
        userType = user.get("usertype");
        companyId = user.get("companyid");
        token = user.get("token");
        profileId = user.get("profileid");
        Log.d("SplashScreen", "user: " + user);

        // will logout if user has existing session but missing of useraccountcount
        if(user.get("useraccountcount") != null){
            accountCount = Integer.parseInt(user.get("useraccountcount"));

            // Example: "useraccountcount" of "2" with no company id logs out here; "1" with no
            // company id continues to routing.
            if(accountCount > 1 && companyId == null){
                // logout immediately
                new LogoutTask(token).execute();
                new AccountSettingManager(SplashScreenActivity.this).clearAll();
                new SessionManager(SplashScreenActivity.this).logoutUser();

                CommonUtilities.isAdvertisementShown = false;

                // The shared polling timer exists only if another screen created it, hence the
                // null check.
                if (CommonUtilities.pollingTimer != null)
                    CommonUtilities.pollingTimer.cancel();

                NotificationHelper.cancelAllNotifications(SplashScreenActivity.this);

                // This screen closes without opening another, and the return skips routing with a
                // logged-out session.
                finish();
                return;
            }

            // for lift, door, gate accessibility control
            loadFacilityFlags();

            // set home activity based on user type
            switch (userType) {
                case "RESIDENT":
                case "RESIDENTOWNER":
                    homeIntent = new Intent(SplashScreenActivity.this, ResidenceHomeActivityBM.class);
                    break;

                case "COMMITTEE":
                case "OWNER":
                case "STAFF":
                    homeIntent = new Intent(SplashScreenActivity.this, CommitteeHomeActivityBM.class);
                    break;

                case "SECGUARD":
                case "SECGUARDHS":
                    homeIntent = new Intent(SplashScreenActivity.this, SecurityHomeActivityBM.class);
                    break;

                case "VISITOR":
                    homeIntent = new Intent(SplashScreenActivity.this, VisitorMemberHomeActivityBM.class);
                    break;
            }

            // get language preferences
            languageCode = preferences.getString("languageCode", "");
            // Stored app codes map to locale codes, for example "SC" to "zh", "TC" to "za", "MY"
            // to "ms", "TK" to "tr"; matching ignores case, and anything unknown or empty gives
            // "en".
            if (languageCode.equalsIgnoreCase("EN")) {
                setLanguage("en");

            } else if (languageCode.equalsIgnoreCase("SP")) {
                setLanguage("es");

            } else if (languageCode.equalsIgnoreCase("IN")) {
                setLanguage("in");

            } else if (languageCode.equalsIgnoreCase("MY")) {
                setLanguage("ms");

            } else if (languageCode.equalsIgnoreCase("SC")) {
                setLanguage("zh");

            } else if (languageCode.equalsIgnoreCase("TC")) {
                setLanguage("za");

            } else if (languageCode.equalsIgnoreCase("TH")) {
                setLanguage("th");

            } else if (languageCode.equalsIgnoreCase("AR")) {
                setLanguage("ar");

            } else if (languageCode.equalsIgnoreCase("VI")) {
                setLanguage("vi");

            } else if (languageCode.equalsIgnoreCase("HI")) {
                setLanguage("hi");

            } else if (languageCode.equalsIgnoreCase("TK")) {
                setLanguage("tr");

            } else if (languageCode.equalsIgnoreCase("NE")) {
                setLanguage("ne");

            } else {
                setLanguage("en");
            }

            // Shared flag set before the account settings are fetched or skipped; it is not
            // cleared in this class.
            CommonUtilities.isSettingsUpdating = true;

            // short delay before continuing
            CountDownTimer timer = new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // get account setting
                    if(CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)){
                        // checkAccountSetting checks the network again and starts
                        // AccountSettingTask, which opens homeIntent when done.
                        checkAccountSetting();
                    }
                    else {
                        // check for door, gate or lift availability
                        if(doorAvailable || gateAvailable || liftAvailable){

                            // When the shared feature map is filled, each of the five keys below
                            // must be present, since each lookup is dereferenced directly.
                            if(!CommonUtilities.adViewMap.isEmpty()) {

                                // Home opens if any of SMART_LOCK, SMART_BARRIER, BLE_LIFT,
                                // SMART_TURNSTILE or PANIC_BUTTON is both enabled and active;
                                // otherwise the login screen opens.
                                if ((CommonUtilities.adViewMap.get("SMART_LOCK").isEnabled() && CommonUtilities.adViewMap.get("SMART_LOCK").isActive())
                                        || (CommonUtilities.adViewMap.get("SMART_BARRIER").isEnabled() && CommonUtilities.adViewMap.get("SMART_BARRIER").isActive())
                                        || (CommonUtilities.adViewMap.get("BLE_LIFT").isEnabled() && CommonUtilities.adViewMap.get("BLE_LIFT").isActive())
                                        || (CommonUtilities.adViewMap.get("SMART_TURNSTILE").isEnabled() && CommonUtilities.adViewMap.get("SMART_TURNSTILE").isActive())
                                        || (CommonUtilities.adViewMap.get("PANIC_BUTTON").isEnabled() && CommonUtilities.adViewMap.get("PANIC_BUTTON").isActive())) {
                                    startActivity(homeIntent);
                                    finish();

                                } else {
                                    // return to login page
                                    finish();

                                    Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                    startActivity(i);
                                }
                            }
                            else{
                                // With an empty feature map the user goes home on the facility
                                // flag alone.
                                startActivity(homeIntent);
                                finish();
                            }
                        }
                        else{
                            // Offline with no facility available, only residents and resident
                            // owners reach home; for example, a "STAFF" user is sent to login.
                            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                                startActivity(homeIntent);
                                finish();

                            } else {
                                // return to login page
                                finish();

                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        }
                    }
                }
            }.start();

        }
        else{
            // Same logout steps as the multi-account case above, reached when "useraccountcount"
            // is missing from the session.
            new LogoutTask(token).execute();
            new AccountSettingManager(SplashScreenActivity.this).clearAll();
            new SessionManager(SplashScreenActivity.this).logoutUser();

            CommonUtilities.isAdvertisementShown = false;

            if (CommonUtilities.pollingTimer != null)
                CommonUtilities.pollingTimer.cancel();

            NotificationHelper.cancelAllNotifications(SplashScreenActivity.this);

            finish();
        }
    }

    /**
     * Sets each flag to true only when its setting equals "Y" ignoring case; a null, empty, "null"
     * or any other value leaves the flag as it was, and nothing here resets a flag to false.
     * Example: "smartlock_availability" of "y" sets doorAvailable, "N" does not.
     */
    private void loadFacilityFlags(){
        // check for door availability
        if(settings.get("smartlock_availability") != null && !settings.get("smartlock_availability").isEmpty() && !settings.get("smartlock_availability").equalsIgnoreCase("null")){
            if(settings.get("smartlock_availability").equalsIgnoreCase("Y")){
                doorAvailable = true;
            }
        }

        // check for lift availability
        if(settings.get("blelift_availability") != null && !settings.get("blelift_availability").isEmpty() && !settings.get("blelift_availability").equalsIgnoreCase("null")){
            if(settings.get("blelift_availability").equalsIgnoreCase("Y")){
                liftAvailable = true;
            }
        }

        // check for gate availability
        if(settings.get("ble2_availability") != null && !settings.get("ble2_availability").isEmpty() && !settings.get("ble2_availability").equalsIgnoreCase("null")){
            if(settings.get("ble2_availability").equalsIgnoreCase("Y")){
                gateAvailable = true;
            }
        }

        Log.d("SplashScreen", "lift: " + liftAvailable + "; door: " +doorAvailable + "; gate: " + gateAvailable);
    }

    /**
     * Returns the activity stored by the most recent onCreate, or null before one has run.
     */
    public static Context getInstance() {
        return appContext;
    }

    /**
     * Table creation is delegated to DatabaseHelper.createTables.
     */
    public void createDatabase(){
        // create local tables
        dbHelper.createTables();
    }

    // get account setting by token
    private class AccountSettingTask extends AsyncTask<Void, Void, Void>{
        /**
         * Fetches the account settings for the session, stores them and opens the home screen; the
         * constructor keeps the request values in these final fields.
         */
        private final String token;
        private final String userType;
        private final String profileId;
        private final String action;

        /**
         * Every setting starts as "", so a section that is absent, "null" or not reached because
         * of a parse error is saved as an empty string.
         */
        private String facilityAvailable = "";
        private String facilityRequireBooking = "";
        private String smartLockAvailable = "";
        private String smartLockHasAccess = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String ble2HasAccess = "";
        private String block = "";
        private String iadvEnable = "";
        private String iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String bleLiftHasAccess = "";
        private String emergencyContact = "";
        private String panicEnable = "";
        private String panicLatitude = "";
        private String panicLongitude = "";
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

        /**
         * A new client per task instance; the request parameters come from the activity's shared
         * apiRequest.
         */
        private WebServiceClient apiClient = new WebServiceClient();

        AccountSettingTask(String action, String token, String userType, String profileId){
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.profileId = profileId;
        }

        /**
         * Runs on a background thread; the reply must contain "success", and on success "data"
         * must hold a JSON array whose first object carries every section.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Keys are put into the activity-level apiRequest, the same object LogoutTask uses.
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sType", userType);
            apiRequest.putString("iProfileId", profileId);

            // A blocking call, acceptable here because doInBackground runs off the main thread.
            responseData = apiClient.send(apiRequest);
            responseSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if(responseSuccess){
                try {
                    // Only element 0 of the "data" array is read.
                    JSONArray generalSettings = new JSONArray(responseData.get("data").toString());
                    JSONObject value = generalSettings.getJSONObject(0);

                    // get facility
                    if(!(value.getString("FACILITY")).equalsIgnoreCase("null")){
                        String facility = value.getString("FACILITY");
                        JSONArray facilityArray = new JSONArray(facility);
                        JSONObject facilityObject = facilityArray.getJSONObject(0);
                        facilityAvailable = facilityObject.getString("available");
                        facilityRequireBooking = facilityObject.getString("facilityRequireBooking");
                    }

                    // get smartlock setting
                    if(!(value.getString("SMART_LOCK")).equalsIgnoreCase("null")){
                        String smartLock = value.getString("SMART_LOCK");
                        JSONArray smartLockArray = new JSONArray(smartLock);
                        JSONObject smartLockObject = smartLockArray.getJSONObject(0);
                        smartLockAvailable = smartLockObject.getString("available");
                        smartLockHasAccess = smartLockObject.getString("hasAccess");
                    }

                    // get iCam setting
                    if(!(value.getString("EPI_CAMERA")).equalsIgnoreCase("null")){
                        String iCam = value.getString("EPI_CAMERA");
                        JSONArray iCamArray = new JSONArray(iCam);
                        JSONObject iCamObject = iCamArray.getJSONObject(0);
                        epiCameraAvailable = iCamObject.getString("available");
                    }

                    // get ble-2 setting
                    if(!(value.getString("BLE2")).equalsIgnoreCase("null")){
                        String ble2 = value.getString("BLE2");
                        JSONArray ble2Array = new JSONArray(ble2);
                        JSONObject ble2Object = ble2Array.getJSONObject(0);
                        ble2Available = ble2Object.getString("available");
                        ble2HasAccess = ble2Object.getString("hasAccess");
                    }

                    // get iAdv settings
                    if(!(value.getString("IADV")).equalsIgnoreCase("null")){
                        String iAdv = value.getString("IADV");
                        JSONArray iAdvArray = new JSONArray(iAdv);
                        JSONObject iAdvObject = iAdvArray.getJSONObject(0);

                        iadvEnable = iAdvObject.getString("enable");
                        iadvSuspended = iAdvObject.getString("suspended");

                        // get iAdv setting details
                        if(!(iAdvObject.getString("setting")).equalsIgnoreCase("null")){
                            iadvSetting = iAdvObject.getString("setting");

                            JSONObject iAdvSettingObject = new JSONObject(iadvSetting);
                            popupFullscreen = iAdvSettingObject.getString("popup_fullscreen");
                            bottomBanner = iAdvSettingObject.getString("bottom_banner");
                            scrollerAdv = iAdvSettingObject.getString("scroller_adv");
                        }
                    }

                    // get BLE-Lift setting
                    if(!(value.getString("BLE_LIFT")).equalsIgnoreCase("null")){
                        String bleLift = value.getString("BLE_LIFT");

                        JSONArray bleLiftArray = new JSONArray(bleLift);
                        JSONObject bleLiftObject = bleLiftArray.getJSONObject(0);
                        bleLiftAvailable = bleLiftObject.getString("available");
                        bleLiftHasAccess = bleLiftObject.getString("hasAccess");
                    }

                    // get only for resident / resident owner
                    if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")){
                        // get emergency number
                        if(!(value.getString("EMERGENCY_CONTACT")).equalsIgnoreCase("null")){
                            emergencyContact = value.getString("EMERGENCY_CONTACT");
                        }

                        // get panic setting
                        if(!(value.getString("PANIC")).equalsIgnoreCase("null")){
                            String panic = value.getString("PANIC");

                            JSONArray panicArray = new JSONArray(panic);
                            JSONObject panicObject = panicArray.getJSONObject(0);

                            panicEnable = panicObject.getString("enablePanic");
                            panicLatitude = panicObject.getString("latitude");
                            panicLongitude = panicObject.getString("longitude");
                            panicRadius = panicObject.getString("radius");

                        }
                    }

                    // get only for committee / staff / security staff
                    if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("SECGUARDHS")) {
                        // get blocks
                        if (!(value.getString("BLOCK")).equalsIgnoreCase("null")) {
                            block = value.getString("BLOCK");
                        }

                        // get block level
                        if (!(value.getString("BLOCK_LEVEL")).equalsIgnoreCase("null")) {
                            blockLevel = value.getString("BLOCK_LEVEL");
                        }

                        // get system role
                        if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")){
                            if(!(value.getString("SYSTEM_ROLE")).equalsIgnoreCase("null")){
                                systemRole = value.getString("SYSTEM_ROLE");
                                // This shared flag is set only when a system role was returned.
                                CommonUtilities.isFormatChecked = true;
                            }
                        }
                    }

                    // get module setting
                    if(!(value.getString("MODULE_SETTING")).equalsIgnoreCase("null")){
                        moduleSetting = value.getString("MODULE_SETTING");
                        // This shared flag is set only when a module setting was returned.
                        CommonUtilities.isSessionActive = true;
                    }

                    // get defect report
                    if(!(value.getString("DEFECT_REPORT")).equalsIgnoreCase("null")){
                        defectReport = value.getString("DEFECT_REPORT");
                    }

                    // get accounting
                    if(!(value.getString("ACCOUNTING")).equalsIgnoreCase("null")){
                        accounting = value.getString("ACCOUNTING");
                    }

                    // get neighbourhood details
                    if(value.has("NEIGHBOURHOOD_DETAIL")){
                        if(!(value.getString("NEIGHBOURHOOD_DETAIL")).equalsIgnoreCase("null")){
                            neighbourhoodDetail = value.getString("NEIGHBOURHOOD_DETAIL");
                        }
                    }

                    // get greetings message
                    if(!(value.getString("GREETING_MESSAGE")).equals("null")){
                        greetingMessage = value.getString("GREETING_MESSAGE");
                    }

                    // get global setting
                    if(!(value.getString("GLOBAL_SETTING")).equals("null")){
                        globalSetting = value.getString("GLOBAL_SETTING");
                    }

                    // get force update
                    if(!(value.getString("FORCE_UPDATE")).equals("null")){
                        forceUpdate = value.getString("FORCE_UPDATE");
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            }
            else{
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            // The Void result carries nothing; onPostExecute reads responseSuccess and the fields
            // set above.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the main thread after doInBackground, so starting activities and saving settings
         * happen here.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Set whether or not the fetch succeeded.
            CommonUtilities.isAdvertisementReady = true;

            if(responseSuccess){
                // Saves on success even when JSON parsing stopped part way, so sections after the
                // failing one are saved as "".
                settingsStore.saveAllSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, smartLockHasAccess, epiCameraAvailable, ble2Available, ble2HasAccess, block, iadvEnable, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable, bleLiftHasAccess, emergencyContact, panicEnable, panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, accounting, neighbourhoodDetail, greetingMessage, globalSetting, forceUpdate);
                syncManager.closeModule();
            }

            // The home screen opens on success and on failure alike; homeIntent was set by
            // routeUser before this task started.
            startActivity(homeIntent);
            finish();
        }
    }

    /**
     * True when DatabaseHelper returns at least one country row.
     */
    public boolean hasCountries() {
        return (dbHelper.getAllCountries().size() > 0);
    }

    /**
     * Any exception while reading counts as no timezones, which makes onCreate download them
     * again.
     */
    public boolean hasTimezones(){
        boolean found = false;

        try {
            found = (dbHelper.getAllTimezones().size() > 0);
        } catch (Exception e) {}

        return found;
    }

    /**
     * Starts the settings fetch only when the network is up and the device check passes; otherwise
     * it dismisses the progress dialog and shows a message, passing false where executeIfOnline
     * passes true.
     */
    public void checkAccountSetting() {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // get account setting
                new AccountSettingTask("getAccountSetting", token, userType, profileId).execute();
                // Cleared right after the task starts, not after it finishes.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(SplashScreenActivity.this, errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(SplashScreenActivity.this, errorMessage, false);
        }
    }

    /**
     * Tells the server to end the session for the given token; a failed reply is only logged,
     * since local logout has already happened in routeUser.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {
        private final String token;
        WebServiceClient apiClient = new WebServiceClient();

        LogoutTask(String token) {
            this.token = token;
        }

        /**
         * Uses the shared apiRequest and overwrites "sAction" and "sToken" before sending.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            apiRequest.putString("sAction", "Logout");
            apiRequest.putString("sToken", token);

            responseData = apiClient.send(apiRequest);
            responseSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!responseSuccess){
                Log.e("CLEAR SESSION TOKEN", "Clear session token fail.");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only closes any open progress dialog; no screen change follows a logout.
         */
        @Override
        protected void onPostExecute(Void aSkipBreakfast) {
            super.onPostExecute(aSkipBreakfast);

            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Reads the system setting "sys.home_key_to_app" with 0 as the default and writes 1 when it is
     * not already 1; writing Settings.System needs the WRITE_SETTINGS permission.
     */
    public void enableHomeKeyToApp() {
        int value = Settings.System.getInt(getContentResolver(), "sys.home_key_to_app", 0);

        // value 1 means HOME button key is enabled
        if (value != 1) {
            Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 1);
        }
    }

    /**
     * Downloads the country list and saves each entry to the local database, then opens the login
     * screen if no other path has done so yet.
     */
    private class CountrySyncTask extends AsyncTask<Void, Void, Boolean> {
        private Boolean success;
        private JSONArray data;
        private final String action = "getCountrys";
        HashMap<String, Object> response;
        WebServiceClient apiClient = new WebServiceClient();
        MultipartParams apiRequest = new MultipartParams();

        /**
         * Each array entry must have "CountryName" and "Nationality"; a JSONException stops the
         * loop, and rows saved before it remain in the database.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            response = apiClient.send(apiRequest);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject country = data.getJSONObject(i);

                        String countryName = country.getString("CountryName");
                        String nationality = country.getString("Nationality");
                        // save country to local database
                        KeyValue kv = new KeyValue(countryName, nationality);
                        dbHelper.addCountry(kv);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            } else {
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Sets the action on this task's own request on the main thread before doInBackground
         * sends it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiRequest.putString("sAction", action);
        }

        /**
         * Closes any progress dialog, then routes only while firstLaunch is still true.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            CommonUtilities.dismissProgressDialog();

            if (firstLaunch) {
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        finish();

                        Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                };

                // Online: login after splashDelay; offline: a no-connection dialog appears and
                // this screen closes.
                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)) {
                    timer.schedule(task, splashDelay);
                }
                else {
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(SplashScreenActivity.this, errorMessage, true);
                    finish();
                }

                firstLaunch = false;
            }
        }
    }

    /**
     * Downloads the timezone list as name/value pairs into the local database, then routes the
     * same way as CountrySyncTask.
     */
    private class TimezoneSyncTask extends AsyncTask<Void, Void, Boolean> {
        private Boolean success;
        private JSONArray data;
        private final String action = "getTimezone";

        HashMap<String, Object> response;
        WebServiceClient apiClient = new WebServiceClient();
        MultipartParams apiRequest = new MultipartParams();

        /**
         * Each array entry must have "name" and "value"; a JSONException stops the loop with
         * earlier rows already saved.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            response = apiClient.send(apiRequest);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject timezone = data.getJSONObject(i);

                        String key = timezone.getString("name");
                        String value = timezone.getString("value");

                        // save timezone to local database
                        NamePair namePair = new NamePair(key, value);
                        dbHelper.addTimezone(namePair);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            }
            else{
                Log.e("SplashScreen", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Sets "getTimezone" as the action on this task's own request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiRequest.putString("sAction", action);
        }

        /**
         * Shares firstLaunch with the other tasks, so only the first of them to finish schedules
         * the login screen.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            CommonUtilities.dismissProgressDialog();

            if (firstLaunch) {
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        finish();

                        Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                };

                if (CommonUtilities.isNetworkAvailable(SplashScreenActivity.this)) {
                    timer.schedule(task, splashDelay);
                }
                else {
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(SplashScreenActivity.this, errorMessage, true);
                    finish();
                }

                firstLaunch = false;
            }
        }
    }

    /**
     * Compares server checksums with stored ones, adds or updates them, reloads countries when the
     * country checksum changed, and then routes.
     */
    private class ChecksumSyncTask extends AsyncTask<Void, Void, Boolean> {
        private final String action = "getChecksum";
        private final String tableName;

        HashMap<String, Object> response;
        WebServiceClient apiClient = new WebServiceClient();
        MultipartParams apiRequest = new MultipartParams();

        private Boolean success;
        private JSONArray data;

        /**
         * The table name is sent as "sTableName"; onCreate passes "country".
         */
        ChecksumSyncTask(String tableName) {
            this.tableName = tableName;
        }

        /**
         * Returns the parsed success flag, which onPostExecute uses to choose between routing and
         * the error path.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            response = apiClient.send(apiRequest);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());

                    // start checking latest checksum
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject checksumObject = data.getJSONObject(i);

                        int id = checksumObject.getInt("id");
                        String tablename = checksumObject.getString("tablename");
                        String hash = checksumObject.getString("hash");

                        //check for checksum exist
                        String storedChecksum = dbHelper.getChecksum(tablename);
                        // DatabaseHelper.getChecksum must return a string, since it is trimmed;
                        // blank means no checksum has been stored for that table.
                        if(storedChecksum.trim().equals("")) {
                            // if checksum not exist create a new one
                            DeviceRecord deviceRecord = new DeviceRecord(id, tablename, hash);
                            dbHelper.addChecksum(deviceRecord);

                            // checksum done creating

                        } else if(!hash.equals(storedChecksum)) {
                            // checksum exist and need update
                            DeviceRecord deviceRecord = new DeviceRecord(id, tablename, hash);
                            // Example: stored "abc" and server "abd" for "country" updates the
                            // record, clears the country rows and downloads them again; the same
                            // hash changes nothing.
                            dbHelper.updateChecksum(deviceRecord);
                            //checksum done updating
                            if(tablename.equals("country")) {
                                // country table changed: reload countries
                                clearLocalData();
                                executeIfOnline(new CountrySyncTask());
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("SplashScreen", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("SplashScreen", "Couldn't get any data from the url");

                // keep the error code for onPostExecute
                errorMessage = response.get("error").toString();
            }

            return success;
        }

        /**
         * Both parameters are set here on the main thread before doInBackground sends the request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            apiRequest.putString("sAction", action);
            apiRequest.putString("sTableName", tableName);
        }

        /**
         * On success a logged-in user goes through routeUser and others get the delayed login
         * screen; on failure "DB_ERROR" shows a maintenance dialog, and any other error opens
         * login at once.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if(success) {
                // check session is exist
                if (sessionManager.isLoggedIn()) {
                    routeUser();
                }
                else{
                    if (firstLaunch) {
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                finish();

                                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(i);
                            }
                        };
                        timer.schedule(task, splashDelay);
                    }

                    firstLaunch = false;
                }
            }
            else {
                if (errorMessage.equals("DB_ERROR")) {
                    String message = getResources().getString(R.string.txt_server_under_maintenance) + "\n" + getResources().getString(R.string.txt_under_maintenance_msg);
                    // isFinish true makes the OK button close this screen.
                    showMessageDialog(SplashScreenActivity.this, message, true);
                } else {
                    finish();

                    Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Runs the task only when the network is up and the device check passes; otherwise it shows a
     * message and the task, with its routing in onPostExecute, never runs.
     */
    private void executeIfOnline(AsyncTask<Void, Void, Boolean> task) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                task.execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(SplashScreenActivity.this, errorMessage, true);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(SplashScreenActivity.this, errorMessage, true);
        }
    }

    /**
     * Only the country rows are removed; timezones and checksums stay.
     */
    public void clearLocalData() {
        dbHelper.clearCountries();
    }

    /**
     * applies the given language to the app resources
     *
     * @param lang String representing some language
     */
    public void setLanguage(String lang) {
        // Changes the configuration of this activity's resources, so strings loaded after this
        // call, including the dialog texts, use the new locale.
        locale = new Locale(lang);
        Resources res = getResources();

        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Shows a non-cancelable dialog from the dialog_common layout, so only its OK button closes
     * it; with isFinish true the button also finishes the given activity.
     */
    public static void showMessageDialog(final Activity activity, String message, final boolean isFinish) {
        LayoutInflater lInflater = LayoutInflater.from(activity);
        View promptView = lInflater.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setView(promptView);
        alert.setCancelable(false);

        LinearLayout root = (LinearLayout) promptView.findViewById(R.id.layout_root);
        final Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) promptView.findViewById(R.id.tv_msg);

        // A failure to set the text is logged and the dialog is still shown.
        try {
            tvMsg.setText(message);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }

        final AlertDialog d = alert.create();
        // The transparent window background lets the inflated layout define the visible shape.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.show();

        // The listener can be attached after show because the button only reacts once the dialog
        // is on screen.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();

                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }
}
