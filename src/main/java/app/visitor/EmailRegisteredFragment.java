/*
 * Lets a visitor with an existing account activate against a property. attemptLogin checks the
 * input and calls runRegistration, which starts ActivationTask in the background. Its result sets
 * the app locale from the user's language. With one profile, it saves a profile session and chains
 * loadAccountSettings, whose ProfileFetchTask stores feature settings and then opens the chosen
 * home screen. With several profiles, it saves a user session and opens the profile chooser. Both
 * tasks share the fragment's request params, response, success and dataArray fields, and
 * ActivationTask writes the session fields that later steps read.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate reads the arguments, so the fragment must be created with a bundle; if getArguments
 * returned null, the first lookup there would throw.
 */
public class EmailRegisteredFragment extends Fragment {

    /**
     * Also sent as the FRAGMENT_FROM extra to the profile chooser, so renaming the class changes
     * that value.
     */
    private final String TAG = EmailRegisteredFragment.class.getSimpleName();

    private Locale locale;
    private EditText passwordInput;
    private Button loginButton;
    private AutoCompleteTextView emailInput;

    SessionManager userStore;
    /**
     * Shared by both background tasks: each writes response, success and dataArray in
     * doInBackground, and the main-thread callbacks read them afterwards.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;

    private SharedPreferences appPreferences;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPreferencesEditor;

    private AccountSettingManager settingsStore;

    /**
     * Sent as sAction for activation, and compared again in ActivationTask.onPostExecute to choose
     * the success path.
     */
    private String activateAction = "activateROWithExAcc";
    /**
     * Passed by loadAccountSettings to ProfileFetchTask, whose parsing runs only when its action
     * is this same value.
     */
    private String accountSettingAction = "getAccountSetting";

    /**
     * One params object for the fragment's lifetime. ActivationTask fills it, ProfileFetchTask
     * adds its own keys to the same instance, and nothing here clears it between requests.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Set by ActivationTask only when a home screen is chosen. Still being null in onPostExecute
     * means no usable profile and leads to the no-neighbourhood dialog.
     */
    private Intent homeIntent = null;

    /**
     * Non-null while an activation request is in flight. attemptLogin returns early in that case,
     * and both onCancelled and onPostExecute reset it.
     */
    private ActivationTask activationTask = null;

    /**
     * These empty strings are the fallbacks for the bundle lookups in onCreate, so a missing key
     * leaves the field empty.
     */
    private String bundleCompanyId = "";
    private String propertyId = "";
    private String ownerEmail = "";
    private String password = "";
    private String occupancy = "";
    private String ownerName = "";
    private String ownerMobile = "";

    /**
     * Filled from the activation response, then handed to the session store and to
     * ProfileFetchTask. All start empty, so a JSON block that is null or skipped leaves them as
     * empty strings.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String cloudCompanyId = "";
    private String userType = "";
    private String companyType = "";
    private String profileType = "";
    private String errorMessage = "";
    private String userName = "";
    private String userGender = "";
    private String userIdentityNo = "";
    private String companyName = "";
    private String neighbourhoodId = "";
    private String companyLogo = "";
    private String userPhoto = "";
    private String profileJson = "";
    private String userJson = "";
    private String userLanguage = "";
    private String unitId = "";
    private String unitName = "";
    private String profileId = "";

    /**
     * COUNT from the activation response. A value of 1 leads to a direct home screen, more than 1
     * to the profile chooser, and 0 to no home intent at all.
     */
    int profileCount = 0;

    /**
     * Built by loadAppVersion just before each activation request.
     */
    private String osVersion = "";
    private String appVersion = "";
    AlertDialogManager messageDialog = new AlertDialogManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// get company id param
        Bundle bundle = this.getArguments();
        // Each lookup falls back to the field's current empty value. For example, a bundle without
        // OWNER_EMAIL leaves ownerEmail empty, and the email check in attemptLogin then fails.
        bundleCompanyId = bundle.getString("COMPANY_ID", bundleCompanyId);
        propertyId = bundle.getString("PROPERTY_ID", propertyId);
        occupancy = bundle.getString("OCCUPANCY", occupancy);
        ownerName = bundle.getString("OWNER_NAME", ownerName);
        ownerMobile = bundle.getString("OWNER_MOBILE", ownerMobile);
        ownerEmail = bundle.getString("OWNER_EMAIL", ownerEmail);

        // The settings and session stores are built from the application context. The login editor
        // is kept in a field so attemptLogin can write saved credentials later.
        settingsStore = new AccountSettingManager(getActivity().getApplicationContext());
        // Mode 0 is MODE_PRIVATE; this file later receives the languageCode entry after a
        // successful activation.
        appPreferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);
        loginPreferences = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPreferencesEditor = loginPreferences.edit();
        userStore = new SessionManager(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_signup_email_registered, container, false);

        // Must run after onCreate so ownerEmail has already been read from the arguments when the
        // email field is prefilled.
        bindViews(view);

        /**
         * login button click event
         */
        setLoginClickListener();

        return view;
    }

    private void setLoginClickListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The Login tag is what enables the password and email checks in attemptLogin.
                attemptLogin("Login");
            }
        });
    }

    /**
     * Builds both version strings sent with activation. For example, versionName 2.1 and
     * versionCode 15 give v2.1 (Build 15), and release 11 on SDK 30 gives 11 (30). If the package
     * lookup fails, appVersion keeps its previous value and only the stack trace is printed.
     */
    public void loadAppVersion() {
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = "v" + packageInfo.versionName + " (Build " + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        osVersion = Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
    }

    /**
     * Needs both a network connection and a reachable host before doing anything. Otherwise it
     * dismisses any open progress dialog and shows the matching error message instead of starting
     * the task.
     */
    public void runRegistration() {

        if (CommonUtilities.isInternetConnected(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                loadAppVersion();

                // The progress dialog opened here is closed by ActivationTask in onPostExecute or
                // onCancelled.
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
                // The task copies password and ownerEmail as they are now, so later changes to
                // those fields do not affect this request.
                activationTask = new ActivationTask(activateAction, propertyId, ownerEmail, password, CommonUtilities.lastSelectedDate, osVersion, appVersion);
                activationTask.execute((Void) null);
                // Cleared as soon as the request starts, before any result has arrived.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Prefills the email from the OWNER_EMAIL argument. The login itself sends ownerEmail, not the
     * text shown in this field.
     */
    private void bindViews(View view) {
        emailInput = (AutoCompleteTextView) view.findViewById(R.id.txt_email);
        passwordInput = (EditText) view.findViewById(R.id.txt_password);
        loginButton = (Button) view.findViewById(R.id.btnLogin);

        emailInput.setText(ownerEmail);
    }

    /**
     * Fetches feature settings for one profile after a single-profile activation. It saves them
     * through settingsStore, and only then starts the home activity and finishes the host
     * activity. Every setting defaults to an empty string, so a block the server returns as null,
     * or one skipped for the account type, is saved empty.
     */
    private class ProfileFetchTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String sessionToken;
        private final Intent launchIntent;
        private final String accountType;
        private final String profileId;

        private String facilityAvailable = "";
        private String facilityRequiresBooking = "";
        private String smartLockAvailable = "";
        private String smartLockHasAccess = "";
        private String epiCameraAvailable = "";
        private String ble2Available = "";
        private String ble2HasAccess = "";
        private String blockName = "";
        private String iadvEnabled = "";
        private String iadvSuspended = "";
        private String iadvSetting = "";
        private String popupFullscreen = "";
        private String bottomBanner = "";
        private String scrollerAdv = "";
        private String bleLiftAvailable = "";
        private String bleLiftHasAccess = "";
        private String emergencyContact = "";
        private String panicEnabled = "";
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

        ProfileFetchTask(String action, String token, String profileType, Intent loginIntent, String profileId) {
            this.action = action;
            this.sessionToken = token;
            this.accountType = profileType;
            this.launchIntent = loginIntent;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Added onto the shared requestParams, which still holds the entries from the
            // activation request.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", sessionToken);
            requestParams.putString("sType", accountType);
            requestParams.putString("iProfileId", profileId);

            response = apiClient.send(requestParams);

            // Needs a success entry in the response map; without one, this line would throw on the
            // background thread.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Settings are parsed only for accountSettingAction. Any other action leaves
                    // every field empty but still counts as success in onPostExecute.
                    if (action == accountSettingAction) {

                        // Only the first element of data is read. Each feature block inside it is
                        // itself a JSON string holding an array, whose first object carries the
                        // flags.
                        dataArray = new JSONArray(response.get("data").toString());

                        JSONObject actualData = dataArray.getJSONObject(0);

                        // A JSON null comes back from getString as the text null, so this check
                        // skips blocks the server left empty. getString still throws if the key
                        // itself is absent, which ends the parse at the catch below.
                        if (!actualData.getString("FACILITY").equalsIgnoreCase("null")) {
                            JSONArray facility = new JSONArray(actualData.getString("FACILITY"));
                            JSONObject facilityData = facility.getJSONObject(0);
                            facilityAvailable = facilityData.getString("available");
                            facilityRequiresBooking = facilityData.getString("facilityRequireBooking");
                        }

                        if (!actualData.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            JSONArray smartLock = new JSONArray(actualData.getString("SMART_LOCK"));
                            JSONObject smartLockData = smartLock.getJSONObject(0);
                            smartLockAvailable = smartLockData.getString("available");
                            smartLockHasAccess = smartLockData.getString("hasAccess");
                        }

                        if (!actualData.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            JSONArray epiCamera = new JSONArray(actualData.getString("EPI_CAMERA"));
                            JSONObject epiCameraData = epiCamera.getJSONObject(0);
                            epiCameraAvailable = epiCameraData.getString("available");
                        }

                        if (!actualData.getString("BLE2").equalsIgnoreCase("null")) {
                            JSONArray ble2 = new JSONArray(actualData.getString("BLE2"));
                            JSONObject ble2Data = ble2.getJSONObject(0);
                            ble2Available = ble2Data.getString("available");
                            ble2HasAccess = ble2Data.getString("hasAccess");
                        }

                        // IADV carries a nested setting string that is itself a JSON object. The
                        // three ad layout values are read only when that setting is not null, and
                        // stay empty otherwise.
                        if (!actualData.getString("IADV").equalsIgnoreCase("null")) {
                            JSONArray iadv = new JSONArray(actualData.getString("IADV"));
                            JSONObject iadvData = iadv.getJSONObject(0);
                            iadvEnabled = iadvData.getString("enable");
                            iadvSuspended = iadvData.getString("suspended");
                            if (!iadvData.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = iadvData.getString("setting");
                                JSONObject iadvSettingData = new JSONObject(iadvSetting);
                                popupFullscreen = iadvSettingData.getString("popup_fullscreen");
                                bottomBanner = iadvSettingData.getString("bottom_banner");
                                scrollerAdv = iadvSettingData.getString("scroller_adv");
                            }
                        }

                        if (!actualData.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            JSONArray bleLift = new JSONArray(actualData.getString("BLE_LIFT"));
                            JSONObject bleliftData = bleLift.getJSONObject(0);
                            bleLiftAvailable = bleliftData.getString("available");
                            bleLiftHasAccess = bleliftData.getString("hasAccess");
                        }

                        // Emergency contact and the panic location and radius are read only for
                        // the two resident account types.
                        if (accountType.equalsIgnoreCase("RESIDENTOWNER") || accountType.equalsIgnoreCase("RESIDENT")) {
                            if (!actualData.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = actualData.getString("EMERGENCY_CONTACT");
                            }
                            if (!actualData.getString("PANIC").equalsIgnoreCase("null")) {
                                JSONArray panic = new JSONArray(actualData.getString("PANIC"));
                                JSONObject panicData = panic.getJSONObject(0);
                                panicEnabled = panicData.getString("enablePanic");
                                panicLatitude = panicData.getString("latitude");
                                panicLongitude = panicData.getString("longitude");
                                panicRadius = panicData.getString("radius");
                            }
                        }

                        // Block and block level apply to owners, staff and security guards; system
                        // role applies only to owners and staff.
                        if (accountType.equalsIgnoreCase("OWNER") || accountType.equalsIgnoreCase("STAFF") || accountType.equalsIgnoreCase("SECGUARDHS")) {

                            if (!actualData.getString("BLOCK").equalsIgnoreCase("null")) {
                                blockName = actualData.getString("BLOCK");
                            }

                            if (!actualData.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = actualData.getString("BLOCK_LEVEL");
                            }

                            if (accountType.equalsIgnoreCase("OWNER") || accountType.equalsIgnoreCase("STAFF")) {
                                if (!actualData.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                    systemRole = actualData.getString("SYSTEM_ROLE");
                                    // Raises the shared isFormatChecked flag that
                                    // loadAccountSettings cleared before this task started.
                                    CommonUtilities.isFormatChecked = true;
                                }
                            }

                        }

                        if (!actualData.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = actualData.getString("MODULE_SETTING");
                            // Raises isSessionActive, which was cleared in loadAccountSettings and
                            // stays false when MODULE_SETTING is null.
                            CommonUtilities.isSessionActive = true;
                        }

                        if (!actualData.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = actualData.getString("DEFECT_REPORT");
                        }

                        if (!actualData.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                            accounting = actualData.getString("ACCOUNTING");
                        }

                        // The only key checked with has first, so a response without
                        // NEIGHBOURHOOD_DETAIL does not throw here.
                        if (actualData.has("NEIGHBOURHOOD_DETAIL") && !actualData.getString("NEIGHBOURHOOD_DETAIL").equalsIgnoreCase("null")) {
                            neighbourhoodDetail = actualData.getString("NEIGHBOURHOOD_DETAIL");
                        }

                        // This check and the two after it compare against the text null
                        // case-sensitively.
                        if (!actualData.getString("GREETING_MESSAGE").equals("null")) {
                            greetingMessage = actualData.getString("GREETING_MESSAGE");
                        }

                        if (!actualData.getString("GLOBAL_SETTING").equals("null")) {
                            globalSetting = actualData.getString("GLOBAL_SETTING");
                        }

                        if (!actualData.getString("FORCE_UPDATE").equals("null")) {
                            forceUpdate = actualData.getString("FORCE_UPDATE");
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only logged and success stays true. onPostExecute still
                    // saves whatever was parsed so far and launches the home screen.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isAdvertisementReady is raised whether or not the request succeeded.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementReady = true;

            // On failure, nothing else happens here: no message is shown and the fragment stays on
            // screen.
            if (success) {
                // saveAllSettings takes its arguments by position, so this order must match its
                // parameter list.
                settingsStore.saveAllSettings(facilityAvailable, facilityRequiresBooking, smartLockAvailable, smartLockHasAccess,
                        epiCameraAvailable, ble2Available, ble2HasAccess, blockName, iadvEnabled,
                        iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable, bleLiftHasAccess,
                        emergencyContact, panicEnabled, panicLatitude, panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting,defectReport,accounting,neighbourhoodDetail, greetingMessage, globalSetting, forceUpdate);
                Log.d(TAG, "Starting Activity");
                // launchIntent is the homeIntent chosen by ActivationTask. Finishing the host
                // activity removes the signup screen so back navigation does not return to it.
                startActivity(launchIntent);
                getActivity().finish();

            }
        }
    }

    /**
     * Second step of the single-profile path, called from ActivationTask.onPostExecute with the
     * chosen home intent. It clears isSessionActive and isFormatChecked so only the new settings
     * response can raise them. It then fetches settings with the token, profileType and profileId
     * that activation left in the fields.
     */
    public void loadAccountSettings(Intent loginIntent) {

        if (CommonUtilities.isInternetConnected(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                CommonUtilities.isSessionActive = false;
                CommonUtilities.isFormatChecked = false;
                // execute returns at once; the flag below is cleared before the settings arrive.
                new ProfileFetchTask(accountSettingAction, token, profileType, loginIntent, profileId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Sends the activation request and, in the background, parses the response into the fragment's
     * session fields and homeIntent. Then, on the main thread, it sets the locale, stores the
     * session, and either chains the settings fetch or opens the chooser. On failure it shows a
     * maintenance or invalid-credentials dialog.
     */
    private class ActivationTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String propertyId;
        private final String email;
        private final String password;
        private final String deviceModel;
        private final String deviceVersion;
        private final String appVersion;

        ActivationTask(String action, String propertyId, String email, String password, String deviceModel, String deviceVersion, String appVersion) {
            this.action = action;
            this.propertyId = propertyId;
            this.email = email;
            this.password = password;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("iPropertyId", propertyId);
            requestParams.putString("sEmail", email);
            // The password is encrypted by CommonUtilities before it is added; the plain value
            // stays only in the task field.
            requestParams.putString("sPassword", CommonUtilities.encryptPassword(password));
            requestParams.putString("sDeviceModel", deviceModel);
            requestParams.putString("sDeviceVersion", deviceVersion);
            requestParams.putString("sAppVersion", appVersion);

            response = apiClient.send(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            // the response carries the session token, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));

            if (success) {
                try {
                    // Every element of data overwrites the same fields, so with several elements
                    // the values from the last one remain.
                    dataArray = new JSONArray(response.get("data").toString());
                    // Maps the profile type to a screen number. It stays 0 when profileCount is
                    // not 1.
                    int profileTypeValue = 0;                                                // For switch statement use only
                    for (int c = 0; c < dataArray.length(); c++) {

                        JSONObject actualData = dataArray.getJSONObject(c);
                        token = actualData.getString("TOKEN");
                        // getInt throws a JSONException when COUNT is missing or not numeric,
                        // which skips the rest of the parse and leaves homeIntent null.
                        profileCount = actualData.getInt("COUNT");
                        userJson = actualData.getString("USER");
                        profileJson = actualData.getString("PROFILE");

                        // validation for user
                        if (!userJson.equalsIgnoreCase("null")) {
                            JSONObject user = new JSONObject(userJson);

                            // userJson is a JSON string, and each of these keys must exist or the
                            // whole parse stops at the catch below.
                            userId = user.getString("userId");
                            userName = user.getString("userName");
                            userGender = user.getString("userGender");
                            userIdentityNo = user.getString("userIdentityNo");
                            userPhoto = user.getString("userPhoto");
                            userLanguage = user.getString("userLanguage");
                        }

                        // validation for profile
                        if (!profileJson.equalsIgnoreCase("null")) {

                            // Profile details are read only when PROFILE holds exactly one entry.
                            // With several, the user chooses later, and only the token and user
                            // data are kept from this response.
                            JSONArray profiles = new JSONArray(profileJson);

                            if (profiles.length() == 1) {
                                for (int i = 0; i < profiles.length(); ++i) {
                                    JSONObject rec = profiles.getJSONObject(i);
                                    Iterator<String> iter = rec.keys();
                                    // Each key of the entry is a profile type whose value is a
                                    // JSON string. If there is more than one key, the last one
                                    // iterated sets profileType and profileId.
                                    while (iter.hasNext()) {
                                        profileType = iter.next();
                                        String profileObject = rec.getString(profileType);
                                        JSONObject profile = new JSONObject(profileObject);

                                        profileId = profile.getString("ProfileId");

                                        // Visitor profiles are not read for company or unit, so
                                        // those fields keep their previous values.
                                        if (!profileType.equalsIgnoreCase("VISITOR")) {
                                            // validation for company
                                            if (!profile.getString("COMPANY").equalsIgnoreCase("null")) {
                                                JSONObject company = new JSONObject(profile.getString("COMPANY"));

                                                companyId = company.getString("companyId");
                                                cloudCompanyId = company.getString("cloudCompanyId");
                                                companyType = company.getString("companyType");
                                                companyName = company.getString("companyName");
                                                companyLogo = company.getString("companyLogo");
                                            }

                                            // validation for unit
                                            if (!profile.getString("UNIT").equalsIgnoreCase("null")) {
                                                JSONObject unit = new JSONObject(profile.getString("UNIT"));

                                                unitId = unit.getString("unitId");
                                                unitName = unit.getString("unit");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Example: COUNT 1 with profileType OWNER gives value 2 and
                    // CommitteeHomeActivityBM. COUNT 3 gives the profile chooser. COUNT 0 leaves
                    // homeIntent null.
                    if (profileCount > 0) {
                        if (profileCount == 1) {

                            // Resident and resident owner share value 1. Any type not listed maps
                            // to -1, which matches no case below and leaves homeIntent null.
                            switch (profileType) {
                                case "RESIDENTOWNER":
                                    profileTypeValue = 1;
                                    break;
                                case "RESIDENT":
                                    profileTypeValue = 1;
                                    break;
                                case "OWNER":
                                    profileTypeValue = 2;
                                    break;
                                case "STAFF":
                                    profileTypeValue = 3;
                                    break;
                                case "SECGUARDHS":
                                    profileTypeValue = 4;
                                    break;
                                case "VISITOR":
                                    profileTypeValue = 5;
                                    break;
                                default:
                                    profileTypeValue = -1;
                            }

                            switch (profileTypeValue) {
                                case 1:
                                    homeIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;
                                case 2:
                                    homeIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    break;
                                case 3:
                                    homeIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    break;
                                case 4:
                                    homeIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                    break;
                                case 5:
                                    homeIntent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                    break;
                            }

                        } else {
                            Log.d(TAG, "In else block");
                            // The chooser receives this class name in the FRAGMENT_FROM extra,
                            // telling it which fragment opened it.
                            homeIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            homeIntent.putExtra("FRAGMENT_FROM", TAG);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                // The server's error text is kept in errorMessage on failure.
                errorMessage = response.get("error").toString();
            }
            return success;
        }

        @Override
        protected void onCancelled() {
            activationTask = null;
            CommonUtilities.dismissProgressDialog();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the task first lets the user retry from the button, whatever the outcome.
            activationTask = null;
            CommonUtilities.dismissProgressDialog();
            Log.d("EmailRegistered Success: ", success.toString());
            if (success) {

                if (action.equalsIgnoreCase("activateROWithExAcc")) {
                    try {
                        // A null homeIntent means COUNT was 0, the single profile type was not
                        // recognised, or parsing failed. Any of these leads to the
                        // no-neighbourhood dialog.
                        if (homeIntent != null) {
                            /*
                             * Set Language
                             */
                            // set language for fragment
                            appPreferences.edit().putString("languageCode", userLanguage).commit();
                            // languageCode above keeps the raw server code, for example SP. This
                            // chain maps it to a locale name, so SP becomes es, and any unknown
                            // code falls back to en.
                            if (userLanguage.equalsIgnoreCase("EN")) {
                                setLocale("en");
                            } else if (userLanguage.equalsIgnoreCase("SP")) {
                                setLocale("es");
                            } else if (userLanguage.equalsIgnoreCase("IN")) {
                                setLocale("in");
                            } else if (userLanguage.equalsIgnoreCase("MY")) {
                                setLocale("ms");
                            } else if (userLanguage.equalsIgnoreCase("SC")) {
                                setLocale("zh");
                            } else if (userLanguage.equalsIgnoreCase("TC")) {
                                setLocale("za");
                            } else if (userLanguage.equalsIgnoreCase("TH")) {
                                setLocale("th");
                            } else if (userLanguage.equalsIgnoreCase("AR")) {
                                setLocale("ar");
                            } else if (userLanguage.equalsIgnoreCase("VI")) {
                                setLocale("vi");
                            } else if (userLanguage.equalsIgnoreCase("HI")) {
                                setLocale("hi");
                            } else if (userLanguage.equalsIgnoreCase("TK")) {
                                setLocale("tr");
                            } else if (userLanguage.equalsIgnoreCase("NE")) {
                                setLocale("ne");
                            } else {
                                setLocale("en");
                            }

                            CommonUtilities.isSettingsUpdating = false;
                            if (profileCount > 0) {
                                if (profileCount == 1) {
                                    // A single profile is stored as a full profile session, with
                                    // the company id reused as the neighbourhood id.
                                    // loadAccountSettings then launches homeIntent once the
                                    // settings arrive.
                                    userType = "NEIGHBOUR";
                                    neighbourhoodId = companyId;

                                    // Arguments are positional, so this order must match
                                    // saveProfileSession's parameters.
                                    userStore.saveProfileSession(token, userId, companyId, cloudCompanyId, userType, companyType,
                                            profileType, userName, userGender, userIdentityNo, companyName, neighbourhoodId,
                                            companyLogo, userPhoto, profileJson, String.valueOf(profileCount),
                                            unitName, unitId, profileId);

                                    loadAccountSettings(homeIntent);
                                } else {
                                    // With several profiles, only user-level data is stored, and
                                    // the app goes straight to the chooser without fetching
                                    // settings.
                                    userStore.saveUserSession(token, userId, userName, userGender, userIdentityNo,
                                            userPhoto, profileJson, String.valueOf(profileCount));
                                    Log.d(TAG, "Starting Activity");
                                    startActivity(homeIntent);
                                    getActivity().finish();
                                }
                            }
                        } else {
                            final String errorMsg = getResources().getString(R.string.error_no_neighbourhood_assigned);
                            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
                        }
                    } catch (Exception e) {
                        // Any exception in this branch, including from the session stores or the
                        // locale change, is only logged, and the user stays on this screen.
                        Log.e(TAG, "ERROR:Undefine user type login." + e.getMessage());
                    }

                } else if (action.equalsIgnoreCase("activateROWithExAcc")) {
                    String error_login = getResources().getString(R.string.error_login);
                    messageDialog.showDialog(getActivity(), error_login, errorMessage, null);
                }
            } else {
                // Reads error from the shared response again. DB_ERROR shows the maintenance
                // dialog; every other error shows the invalid username or password message.
                errorMessage = response.get("error").toString();
                if (errorMessage.equals("DB_ERROR")) {
                    final String error = getResources().getString(R.string.txt_server_under_maintenance)
                            + "\n" + getResources().getString(R.string.txt_under_maintenance_msg);
                    showMessageDialog(getActivity(), error,false);
                } else {
                    final String error = getResources().getString(R.string.error_invalid_username_password2);
                    CommonUtilities.showCommonDialog(getActivity(), error, false);
                }

            }
        }
    }

    /**
     * Method to show alert dialog
     * */
    public static void showMessageDialog(Activity context, String message, boolean isFinish) {

        // Builds a non-cancelable dialog from dialog_common. Only its OK button closes it, and
        // when isFinish is true that button also finishes the given activity.
        LayoutInflater inflater = LayoutInflater.from(context);
        View titleView = inflater.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(titleView);

        alertDialog.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) titleView.findViewById(R.id.layout_root);
        final Button okBtn = (Button) titleView.findViewById(R.id.btn_ok);
        TextView bodyTv = (TextView) titleView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) titleView.findViewById(R.id.img_icon);

        // If setting the icon or the text fails, the error is logged and the dialog still shows
        // with the layout's defaults.
        try {
            icon.setImageResource(R.drawable.icon_alert);
            bodyTv.setText(message);
        }
        catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }

        final AlertDialog dialog = alertDialog.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener is attached after show. isFinish is captured by the anonymous class, so it
        // must stay effectively final.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (isFinish) {
                    context.finish();
                }
            }
        });
    }

    /**
     * This method will configure the selected language to locale and update configuration
     * @param localeName    ISO_639 letter of language
     */
    public void setLocale(String localeName) {
        // Changes the configuration of the resources returned by getResources, so strings loaded
        // afterwards resolve against the new locale. The locale is also kept in the field.
        locale = new Locale(localeName);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Entry point for the login button. Only the Login tag runs the input checks; any other tag
     * skips them and starts registration with whatever password the field last held.
     */
    public void attemptLogin(String from) {
        // Ignores taps while an activation is in flight.
        if (activationTask != null) {
            return;
        }

        // Reset errors.
        passwordInput.setError(null);

        boolean login_cancel = false;
        View focusView = null;

        if (from.equals("Login")) {
            getResources().getString(R.string.loading_progress);
            password = passwordInput.getText().toString();

            if (TextUtils.isEmpty(password)) {
                passwordInput.setError(getString(R.string.error_field_required));
                focusView = passwordInput;
                login_cancel = true;
            }

            // The email check runs second, so when both fields are empty the focus ends on the
            // email field.
            if (TextUtils.isEmpty(ownerEmail)) {
                emailInput.setError(getString(R.string.error_field_required));
                focusView = emailInput;
                login_cancel = true;
            }

            // The saved-login entries are written before the cancel decision, so they are stored
            // even when a field was empty.
            loginPreferencesEditor.putBoolean("saveLogin", true);
            loginPreferencesEditor.putString("username", ownerEmail);
            loginPreferencesEditor.putString("password", password);
            loginPreferencesEditor.commit();
        }

        // login_cancel is set only together with focusView, so focusView is non-null in this
        // branch.
        if (login_cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            runRegistration();
        }
    }
}
