/*
 * Shows the signed-in user's account profiles as a two-column grid, lets the user pick one, and
 * switches the app session to that profile. The grid is first filled from the "useraccountsinfo"
 * JSON held in the session. When the screen is opened from a "More" screen, a swipe-to-refresh can
 * refetch the profiles from the server. Tapping a card stores the card's fields in the activity,
 * then runs a chain of steps. SetSelectedLoginTask reports the choice to the server,
 * saveSelectedLogin rebuilds the session, and AccountSettingTask downloads that profile's feature
 * settings into AccountSettingManager before the matching home screen starts. The tasks share the
 * activity's response, success and accountSettings fields, and each next step is launched from the
 * previous task's onPostExecute, so the steps never overlap.
 */
package com.ixririx.ioicommunity.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in activity fields that the inner tasks and the adapter read and write
 * directly, so the order in which tasks run decides which values they see.
 */
public class ChooseLoginProfileActivityNew extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageButton backButton;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView profileList;
    private RecyclerView.Adapter profileAdapter;
    /**
     * Chosen in SetSelectedLoginTask.onPostExecute from the selected user type and handed on to
     * AccountSettingTask, which starts it once settings are saved.
     */
    private Intent nextIntent;

    private SessionManager sessionManager;

    /**
     * Store for the per-profile feature settings; AccountSettingTask clears it and refills it
     * after each successful settings download.
     */
    private AccountSettingManager loginProfileStore;

    private String logTag = "ChooseLoginProfileActivityNew";

    /**
     * Action names sent as "sAction". AccountSettingTask compares its action with
     * getAccountSettingAction using ==, a reference comparison, so it parses settings only when
     * given this exact field object, as requestAccountSettings does.
     */
    private String setSelectedLoginAction = "setSelectedLogin";
    private String getUserLoginProfilesAction = "getUserLoginProfiles";
    private String getAccountSettingAction = "getAccountSetting";

    /**
     * User-level values copied from the session in onCreate and written back by saveSelectedLogin.
     * UserProfilesTask overwrites accountsInfo and accountCount with the server's latest values.
     */
    private String username, userGender, userLicenseId, token, userId, userPhoto, accountsInfo, accountCount;
    /**
     * Values of the last tapped card, set in the card's click listener.
     * SetSelectedLoginTask.onPostExecute reads them later, after the server call returns.
     */
    private String selectedUserType, selectedCompanyId, selectedCloudCompanyId, selectedCompanyName, selectedCompanyType, selectedCompanyLogo, selectedCompanyProfileId, selectedUnitId, selectedUnitName;

    /**
     * Parsed "data" array of the latest response, reassigned by both UserProfilesTask and
     * AccountSettingTask.
     */
    JSONArray accountSettings;

    /**
     * Request parameters, last response and its success flag, shared by all three tasks. Each task
     * writes response and success in doInBackground and reads success again in onPostExecute.
     */
    MultipartParams apiParams = new MultipartParams();
    HashMap<String, Object> response;
    Boolean success;

    /**
     * fragmentFrom starts as "" so the contains("More") checks work when the intent has no extras.
     * unitName is reset to "" for each profile in populateProfiles, so a profile without a UNIT
     * does not carry the previous profile's unit name.
     */
    private String fragmentFrom = "", unitName = "";

    /**
     * One map per selectable profile, keyed as onBindViewHolder reads it. ProfileAdapter holds
     * this same list object, not a copy.
     */
    ArrayList<HashMap<String, Object>> profileRoles = new ArrayList<>();
    ImageLoader imageLoader = ImageLoader.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ixririx.ioicommunity.R.layout.activity_choose_role_new);
        CommonUtilities.setOrientationByScreenSize(this);

        // Extras are optional; only FRAGMENT_FROM is read, to tell whether the screen was opened
        // from a "More" screen.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d(logTag, "bundle: " + bundle);
        }

        toolbar = (Toolbar) findViewById(com.ixririx.ioicommunity.R.id.toolbar);
        toolbarTitle = (TextView)findViewById(com.ixririx.ioicommunity.R.id.toolbar_title);
        backButton = (ImageButton)findViewById(com.ixririx.ioicommunity.R.id.toolbar_back_btn);

        // The title is drawn in a custom TextView, and the action bar's own title and home
        // indicator are hidden; going back is handled by backButton.
        toolbarTitle.setText(getResources().getString(com.ixririx.ioicommunity.R.string.txt_login_as));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(com.ixririx.ioicommunity.R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Relaxes the thread policy so work done on the main thread, such as the synchronous logo
        // download in onBindViewHolder, is not blocked by StrictMode.
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
        }

        sessionManager = new SessionManager(getApplicationContext());
        // populateProfiles calls methods on accountsInfo, so the session is expected to hold
        // "useraccountsinfo" by the time this screen opens.
        HashMap<String, String> profileDetail = sessionManager.getUserDetails();

        username = profileDetail.get("username");
        userGender = profileDetail.get("usergender");
        userLicenseId = profileDetail.get("userIdLicense");
        token = profileDetail.get("token");
        userId = profileDetail.get("userid");
        userPhoto = profileDetail.get("userphoto");
        accountsInfo = profileDetail.get("useraccountsinfo");
        accountCount = profileDetail.get("useraccountcount");

        loginProfileStore = new AccountSettingManager(getApplicationContext());

        refreshLayout = (SwipeRefreshLayout) findViewById(com.ixririx.ioicommunity.R.id.srl_refresh);
        profileList = (RecyclerView) findViewById(com.ixririx.ioicommunity.R.id.rv_profiles);
        profileList.setHasFixedSize(true);

        // Two profile cards per row.
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
        profileList.setLayoutManager(layoutManager);

        // Opened from "More", the user may go back or pull to refresh. Otherwise back is hidden,
        // refresh is disabled and onBackPressed ignores the back key, so a profile must be chosen.
        if (fragmentFrom.contains("More")) {
            backButton.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }
        else {
            backButton.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        }

        // The grid is built from session data before the listeners are attached. Server data
        // arrives only through a refresh.
        populateProfiles();

        setupListeners();

    }

    /**
     * Back is honoured only when the screen came from "More"; in every other case the key press is
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        if (fragmentFrom.contains("More")) {
            super.onBackPressed();
        }
    }

    /**
     * Turns the session's accountsInfo into profileRoles and shows them. The JSON is an array of
     * objects, and each key is a user type whose value is itself a JSON string holding ProfileId,
     * COMPANY and UNIT. For example, [{"RESIDENT":"{...}","OWNER":"{...}"}] yields two cards, one
     * per key.
     */
    private void populateProfiles()
    {
        String userType, companyProfileId, companyId, cloudCompanyId, companyName, companyType, companyLogo, unitId;

        // The literal text "null" means the user has no profiles. No adapter is set then, and the
        // grid stays empty.
        if (!accountsInfo.equalsIgnoreCase("null"))
        {
            try {
                JSONArray array = new JSONArray(accountsInfo);

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);

                    Iterator<?> iterator = object.keys();

                    while (iterator.hasNext())
                    {
                        unitName = "";

                        // The object key is the role name that later selects the home screen and
                        // the role label.
                        userType = (String) iterator.next();
                        // The profile is stored as a string, so it is parsed a second time into
                        // its own object.
                        String response = object.getString(userType);
                        JSONObject jsonObject = new JSONObject(response);

                        companyProfileId = jsonObject.getString("ProfileId");

                        // Here an empty COMPANY string means "no company", while UserProfilesTask
                        // treats the text "null" that way; all company fields then become "".
                        if (!jsonObject.getString("COMPANY").equalsIgnoreCase("")) {

                            String data = jsonObject.getString("COMPANY");

                            JSONObject jsonData = new JSONObject(data);

                            companyId = jsonData.getString("companyId");
                            cloudCompanyId = jsonData.getString("cloudCompanyId");
                            companyType = jsonData.getString("companyType");
                            companyName = jsonData.getString("companyName");
                            companyLogo = jsonData.getString("companyLogo");

                        } else {
                            companyId = "";
                            cloudCompanyId = "";
                            companyType = "";
                            companyName = "";
                            companyLogo = "";
                        }

                        // A UNIT of "null" leaves unitId "" and unitName at the "" set at the top
                        // of this loop.
                        if (!jsonObject.getString("UNIT").equalsIgnoreCase("null")) {

                            String data = jsonObject.getString("UNIT");

                            JSONObject jsonData = new JSONObject(data);

                            unitId = jsonData.getString("unitId");
                            unitName = jsonData.getString("unit");
                        } else {
                            unitId = "";
                        }

                        // These key names are the contract with onBindViewHolder and must stay
                        // identical in UserProfilesTask.
                        HashMap<String, Object> data = new HashMap<>();

                        data.put("userType", userType);
                        data.put("companyProfileId", companyProfileId);
                        data.put("companyId", companyId);
                        data.put("cloudCompanyId", cloudCompanyId);
                        data.put("companyType", companyType);
                        data.put("companyName", companyName);
                        data.put("companyLogo", companyLogo);
                        data.put("unitId", unitId);
                        data.put("unitName", unitName);

                        profileRoles.add(data);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(logTag, "ProfileRolesList: " + profileRoles);

            // A fresh adapter wrapping the same profileRoles list replaces any earlier one.
            profileAdapter = new ProfileAdapter(profileRoles);
            profileAdapter.notifyDataSetChanged();
            profileList.setAdapter(profileAdapter);
        }

    }

    /**
     * Wires the toolbar back button and pull-to-refresh. The refresh path is reachable only when
     * onCreate enabled refreshLayout.
     */
    private void setupListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Runs the same network and device checks as fetchUserProfiles, so a failing check shows
        // its dialog here and stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (CommonUtilities.isNetworkAvailable(ChooseLoginProfileActivityNew.this)) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        refreshLayout.setRefreshing(true);

                        // Emptied before the refetch, because UserProfilesTask appends to this
                        // list instead of replacing it.
                        profileRoles.clear();

                        // execute() returns at once, so the spinner is stopped right after launch.
                        // The progress dialog from UserProfilesTask.onPreExecute shows the loading
                        // state instead.
                        fetchUserProfiles();

                        CommonUtilities.isLoggedInFlag = false;

                        refreshLayout.setRefreshing(false);
                    }
                    else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(ChooseLoginProfileActivityNew.this, errorMessage, false);
                        refreshLayout.setRefreshing(false);
                    }
                }
                else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(ChooseLoginProfileActivityNew.this, errorMessage, false);
                    refreshLayout.setRefreshing(false);
                }

            }
        });
    }

    /**
     * Starts UserProfilesTask when the network is up and the device check passes. Otherwise it
     * dismisses any progress dialog and shows the matching error dialog. requestSetSelectedLogin
     * and requestAccountSettings guard their tasks in the same way.
     */
    public void fetchUserProfiles()
    {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UserProfilesTask(getUserLoginProfilesAction, token).execute();

                CommonUtilities.isLoggedInFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(this, errorMessage, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(this, errorMessage, false);
        }
    }

    /**
     * First step of the selection chain, called from a card click. The four values are passed by
     * position into the SetSelectedLoginTask constructor.
     */
    public void requestSetSelectedLogin(String strSelectedCompanyId, String strSelectedUnitId, String strSelectedUserType, String strSelectedUnitName)
    {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SetSelectedLoginTask(setSelectedLoginAction, token, strSelectedCompanyId, strSelectedUnitId, strSelectedUserType, strSelectedUnitName).execute();

                CommonUtilities.isLoggedInFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(this, errorMessage, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(this, errorMessage, false);
        }
    }

    /**
     * Replaces the whole login session. It clears it first, then recreates it from the user-level
     * fields read in onCreate plus the chosen profile's company, unit and profile id.
     * SetSelectedLoginTask passes "NEIGHBOUR" as profile type and the company id again as company
     * code.
     */
    private void saveSelectedLogin(String strUserType, String strCompanyId, String strCloudCompanyId, String strProfileType, String strCompanyType, String strCompanyName, String strCompanyCode, String strCompanyLogo, String strUnitId, String strPropertyId, String strCompanyProfileId)
    {
        SessionManager loginSession = new SessionManager(this);

        loginSession.clearSession();

        loginSession.createLoginSession(token, userId, strCompanyId, strCloudCompanyId, strProfileType, strCompanyType,
                strUserType, username, userGender, userLicenseId, strCompanyName, strCompanyCode, strCompanyLogo,
                userPhoto, accountsInfo, accountCount, strUnitId, strPropertyId, strCompanyProfileId);

        CommonUtilities.isSettingsUpdating = false;
    }

    /**
     * Third step of the chain. isSessionActive and isFormatChecked are reset first, so they end up
     * true only if this profile's settings contain MODULE_SETTING and, for OWNER or STAFF,
     * SYSTEM_ROLE.
     */
    public void requestAccountSettings(final Intent intent, final String strUserType, final String strProfileId)
    {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                CommonUtilities.isSessionActive = false;
                CommonUtilities.isFormatChecked = false;

                new AccountSettingTask(getAccountSettingAction, token, strUserType, intent, strProfileId).execute();

                CommonUtilities.isLoggedInFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(this, errorMessage, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(this, errorMessage, false);
        }
    }

    /**
     * Fetches the user's profiles from the server and appends them to profileRoles. Each "data"
     * entry has COUNT and PROFILE, and PROFILE has the same shape as the session's accountsInfo.
     * The last entry's values overwrite the activity's accountCount and accountsInfo, which
     * saveSelectedLogin later writes into the session.
     */
    private class UserProfilesTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action, token;

        UserProfilesTask (String action, String token)
        {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            apiParams.putString("sAction", this.action);
            apiParams.putString("sToken", this.token);

            response = apiClient.send(apiParams);
            // Boolean.parseBoolean is true only for the text "true", ignoring case; any other
            // value counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success)
            {
                try {

                    accountSettings = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < accountSettings.length(); i++)
                    {
                        JSONObject jsonObject = accountSettings.getJSONObject(i);

                        accountCount = jsonObject.getString("COUNT");
                        accountsInfo = jsonObject.getString("PROFILE");

                        // A PROFILE of "null" adds no cards for that entry, but its COUNT and
                        // PROFILE still overwrite the activity fields above.
                        if (!accountsInfo.equalsIgnoreCase("null"))
                        {
                            try {
                                String userType, companyProfileId, companyId, cloudCompanyId, companyName, companyType, companyLogo, unitId, unit;

                                JSONArray array = new JSONArray(accountsInfo);

                                for (int index = 0; index < array.length(); index++)
                                {
                                    JSONObject object = array.getJSONObject(index);

                                    Iterator<?> iterator = object.keys();

                                    while (iterator.hasNext())
                                    {
                                        userType = (String) iterator.next();
                                        String response = object.getString(userType);
                                        JSONObject profileObject = new JSONObject(response);

                                        // optString yields "" when ProfileId is missing, where
                                        // getString would throw and end parsing of this entry.
                                        companyProfileId = profileObject.optString("ProfileId");

                                        // Unlike populateProfiles, a missing company is signalled
                                        // here by the text "null".
                                        if (!profileObject.getString("COMPANY").equalsIgnoreCase("null")) {

                                            String data = profileObject.getString("COMPANY");

                                            JSONObject jsonData = new JSONObject(data);

                                            companyId = jsonData.getString("companyId");
                                            cloudCompanyId = jsonData.optString("cloudCompanyId");
                                            companyType = jsonData.getString("companyType");
                                            companyName = jsonData.getString("companyName");
                                            companyLogo = jsonData.getString("companyLogo");

                                        } else {
                                            companyId = "";
                                            cloudCompanyId = "";
                                            companyType = "";
                                            companyName = "";
                                            companyLogo = "";
                                        }

                                        if (!profileObject.getString("UNIT").equalsIgnoreCase("null")) {

                                            String data = profileObject.getString("UNIT");

                                            JSONObject jsonData = new JSONObject(data);

                                            unitId = jsonData.getString("unitId");
                                            unit = jsonData.getString("unit");
                                        } else {
                                            // unit is a local variable here, reset on both
                                            // branches, so the activity field unitName is not
                                            // touched.
                                            unitId = "";
                                            unit = "";
                                        }

                                        HashMap<String, Object> data = new HashMap<>();

                                        data.put("userType", userType);
                                        data.put("companyProfileId", companyProfileId);
                                        data.put("companyId", companyId);
                                        data.put("cloudCompanyId", cloudCompanyId);
                                        data.put("companyType", companyType);
                                        data.put("companyName", companyName);
                                        data.put("companyLogo", companyLogo);
                                        data.put("unitId", unitId);
                                        data.put("unitName", unit);

                                        // Entries are added on the background thread; the grid
                                        // receives the list only in onPostExecute, after the task
                                        // has finished.
                                        profileRoles.add(data);
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up until onPostExecute dismisses it.
            CommonUtilities.showProgressDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            // On failure the current adapter is kept, but profileRoles was already cleared by the
            // refresh.
            if (success) {
                Log.d(logTag, "2ProfileRolesList: " + profileRoles);

                profileAdapter = new ProfileAdapter(profileRoles);
                profileAdapter.notifyDataSetChanged();
                profileList.setAdapter(profileAdapter);
            }
        }
    }

    /**
     * Tells the server which profile was chosen by sending action, token, iCompanyId and
     * iPropertyId. On success it saves the session, picks the home screen and starts
     * AccountSettingTask.
     */
    private class SetSelectedLoginTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action, token, companyId, propertyId, userType, unitId;

        SetSelectedLoginTask(String action, String token, String companyId, String propertyId, String userType, String unitId)
        {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.propertyId = propertyId;
            this.userType = userType;
            this.unitId = unitId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            apiParams.putString("sAction", this.action);
            apiParams.putString("sToken", this.token);
            apiParams.putString("iCompanyId", this.companyId);
            apiParams.putString("iPropertyId", this.propertyId);

            response = apiClient.send(apiParams);
            // Stored in the shared field that onPostExecute checks to decide whether the chain
            // continues.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success)
            {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(ChooseLoginProfileActivityNew.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed here; the next task shows no dialog of its own and dismisses again when it
            // ends.
            CommonUtilities.dismissProgressDialog();

            if (success) {

                // ----- save selected role data -----
                saveSelectedLogin(userType, selectedCompanyId, selectedCloudCompanyId, "NEIGHBOUR", selectedCompanyType, selectedCompanyName, selectedCompanyId, selectedCompanyLogo, unitId, propertyId, selectedCompanyProfileId);

                // ------ set new intent for different type of role -----
                switch (userType) {

                    // OWNER and STAFF go to the committee home, RESIDENTOWNER and RESIDENT to the
                    // residence home. Any other type leaves nextIntent as it was, which is null on
                    // the first selection.
                    case "OWNER": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    } case "STAFF": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, CommitteeHomeActivityBM.class);
                        break;
                    } case "RESIDENTOWNER": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, ResidenceHomeActivityBM.class);
                        break;
                    } case "RESIDENT": {
                        nextIntent = new Intent(ChooseLoginProfileActivityNew.this, ResidenceHomeActivityBM.class);
                        break;
                    }
                }

                // ----- start sync account settings -----
                requestAccountSettings(nextIntent, userType, selectedCompanyProfileId);

            }
        }
    }

    /**
     * Downloads the chosen profile's feature settings, then saves them all through
     * AccountSettingManager and replaces the whole activity stack with the home screen in
     * nextIntent.
     */
    private class AccountSettingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action, token, userType, profileId;
        private final Intent nextIntent;

        /**
         * Every setting starts as "", so a section that is "null" or never reached is saved as an
         * empty string.
         */
        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", smartLockHasAccess = "", epiCameraAvailable = "", ble2Available = "",
                ble2HasAccess = "", block = "", iadvEnable = "", iadvSuspended = "", iadvSetting = "", popupFullscreen = "", bottomBanner = "",
                scrollerAdv = "", bleLiftAvailable = "", bleLiftHasAccess = "", emergencyContact = "", enablePanic = "", panicLatitude = "", panicLongitude = "",
                panicRadius = "", systemRole = "", blockLevel = "", moduleSetting = "", defectReport = "", accounting = "", neighbourhoodDetail = "",
                greetingMessage = "", globalSetting = "", forceUpdate = "";

        AccountSettingTask (String action, String token, String userType, Intent intent, String profileId)
        {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.nextIntent = intent;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // sType and iProfileId select the profile whose settings the server returns.
            apiParams.putString("sAction", this.action);
            apiParams.putString("sToken", this.token);
            apiParams.putString("sType", this.userType);
            apiParams.putString("iProfileId", this.profileId);

            response = apiClient.send(apiParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success)
            {
                try {

                    // Reference comparison; see getAccountSettingAction.
                    if (action == getAccountSettingAction)
                    {
                        accountSettings = new JSONArray(response.get("data").toString());

                        // only the first entry carries the settings
                        JSONObject jsonObject = accountSettings.getJSONObject(0);

                        // Each optional section arrives as the text "null" or as a JSON array in
                        // string form, and only its first element is read. FACILITY, for example,
                        // supplies available and facilityRequireBooking.
                        if (!jsonObject.getString("FACILITY").equalsIgnoreCase("null"))
                        {
                            String  strFacility = jsonObject.getString("FACILITY");

                            JSONObject jsonFacility = new JSONArray(strFacility).getJSONObject(0);

                            facilityAvailable = jsonFacility.getString("available");
                            facilityRequireBooking = jsonFacility.getString("facilityRequireBooking");
                        }

                        if (!jsonObject.getString("SMART_LOCK").equalsIgnoreCase("null"))
                        {
                            String  strSmartDoor = jsonObject.getString("SMART_LOCK");

                            JSONObject jsonSmartDoor = new JSONArray(strSmartDoor).getJSONObject(0);

                            smartLockAvailable = jsonSmartDoor.getString("available");
                            smartLockHasAccess = jsonSmartDoor.getString("hasAccess");
                        }

                        if (!jsonObject.getString("EPI_CAMERA").equalsIgnoreCase("null"))
                        {
                            String  strEpiCamera = jsonObject.getString("EPI_CAMERA");

                            JSONObject jsonEpiCamera = new JSONArray(strEpiCamera).getJSONObject(0);

                            epiCameraAvailable = jsonEpiCamera.getString("available");
                        }

                        if (!jsonObject.getString("BLE2").equalsIgnoreCase("null"))
                        {
                            String  strBLE2 = jsonObject.getString("BLE2");

                            JSONObject jsonBLE2 = new JSONArray(strBLE2).getJSONObject(0);

                            ble2Available = jsonBLE2.getString("available");
                            ble2HasAccess = jsonBLE2.getString("hasAccess");
                        }

                        // IADV's "setting" is a plain JSON object string, not an array. Only its
                        // three display flags reach saveAllSettings.
                        if (!jsonObject.getString("IADV").equalsIgnoreCase("null"))
                        {
                            String  strIADV = jsonObject.getString("IADV");

                            JSONObject jsonIADV = new JSONArray(strIADV).getJSONObject(0);

                            iadvEnable = jsonIADV.getString("enable");
                            iadvSuspended = jsonIADV.getString("suspended");

                            iadvSetting = jsonIADV.getString("setting");

                            if (!jsonIADV.getString("setting").equalsIgnoreCase("null"))
                            {
                                iadvSetting = jsonIADV.getString("setting");

                                JSONObject jsonSetting = new JSONObject(iadvSetting);

                                popupFullscreen = jsonSetting.getString("popup_fullscreen");
                                bottomBanner = jsonSetting.getString("bottom_banner");
                                scrollerAdv = jsonSetting.getString("scroller_adv");
                            }
                        }

                        if (!jsonObject.getString("BLE_LIFT").equalsIgnoreCase("null"))
                        {
                            String  strBleLift = jsonObject.getString("BLE_LIFT");

                            JSONObject jsonBleLift = new JSONArray(strBleLift).getJSONObject(0);

                            bleLiftAvailable = jsonBleLift.getString("available");
                            bleLiftHasAccess = jsonBleLift.getString("hasAccess");
                        }

                        // Emergency contact and panic settings are read only for the two resident
                        // roles. For other roles they stay "".
                        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT"))
                        {
                            if (!jsonObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null"))
                            {
                                emergencyContact  = jsonObject.getString("EMERGENCY_CONTACT");
                            }

                            if (!jsonObject.getString("PANIC").equalsIgnoreCase("null"))
                            {
                                String  strPanic = jsonObject.getString("PANIC");

                                JSONObject jsonPanic = new JSONArray(strPanic).getJSONObject(0);

                                enablePanic = jsonPanic.getString("enablePanic");
                                panicLatitude = jsonPanic.getString("latitude");
                                panicLongitude = jsonPanic.getString("longitude");
                                panicRadius = jsonPanic.getString("radius");

                            }
                        }

                        // BLOCK and BLOCK_LEVEL are read for OWNER, STAFF and SECGUARDHS, but
                        // SYSTEM_ROLE only for OWNER and STAFF. Only that last case sets
                        // isFormatChecked.
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("SECGUARDHS"))
                        {
                            if (!jsonObject.getString("BLOCK").equalsIgnoreCase("null"))
                            {
                                block = jsonObject.getString("BLOCK");
                            }

                            if (!jsonObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null"))
                            {
                                blockLevel  = jsonObject.getString("BLOCK_LEVEL");
                            }

                            if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF"))
                            {
                                if (!jsonObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null"))
                                {
                                    systemRole  = jsonObject.getString("SYSTEM_ROLE");

                                    CommonUtilities.isFormatChecked = true;
                                }
                            }
                        }

                        // isSessionActive becomes true only when the profile has module settings;
                        // requestAccountSettings reset it to false beforehand.
                        if (!jsonObject.getString("MODULE_SETTING").equalsIgnoreCase("null"))
                        {
                            moduleSetting  = jsonObject.getString("MODULE_SETTING");

                            CommonUtilities.isSessionActive = true;

                        }

                        if (!jsonObject.getString("DEFECT_REPORT").equalsIgnoreCase("null"))
                        {
                            defectReport  = jsonObject.getString("DEFECT_REPORT");
                        }

                        if (!jsonObject.getString("ACCOUNTING").equalsIgnoreCase("null"))
                        {
                            accounting  = jsonObject.getString("ACCOUNTING");
                        }

                        // Only this key is checked with has(). For the others, getString throws
                        // JSONException when a key is absent. The catch then leaves every later
                        // field at "", while success stays true, so onPostExecute still saves
                        // them.
                        if (jsonObject.has("NEIGHBOURHOOD_DETAIL") && !jsonObject.getString("NEIGHBOURHOOD_DETAIL").equalsIgnoreCase("null"))
                        {
                            neighbourhoodDetail  = jsonObject.getString("NEIGHBOURHOOD_DETAIL");
                        }

                        // These three checks use case-sensitive equals, so "NULL" would be stored
                        // as a value here.
                        if (!jsonObject.getString("GREETING_MESSAGE").equals("null"))
                        {
                            greetingMessage  = jsonObject.getString("GREETING_MESSAGE");
                        }

                        if (!jsonObject.getString("GLOBAL_SETTING").equals("null"))
                        {
                            globalSetting  = jsonObject.getString("GLOBAL_SETTING");
                        }

                        if (!jsonObject.getString("FORCE_UPDATE").equals("null"))
                        {
                            forceUpdate  = jsonObject.getString("FORCE_UPDATE");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            // Set whether or not the download succeeded.
            CommonUtilities.isAdvertisementReady = true;

            if (success) {
                // Cleared first so no setting from the previously selected profile survives.
                loginProfileStore.clearAll();

                loginProfileStore.saveAllSettings(facilityAvailable, facilityRequireBooking, smartLockAvailable, smartLockHasAccess, epiCameraAvailable,
                        ble2Available, ble2HasAccess, block, iadvEnable, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv,
                        bleLiftAvailable, bleLiftHasAccess, emergencyContact, enablePanic, panicLatitude, panicLongitude, panicRadius,
                        systemRole, blockLevel, moduleSetting, defectReport, accounting, neighbourhoodDetail, greetingMessage, globalSetting, forceUpdate);

                // finishAffinity closes this task's activities before the home screen starts, so
                // back from home does not return here.
                finishAffinity();
                startActivity(nextIntent);
                finish();
            }
        }
    }

    /**
     * Binds each map in profileRoles to a card and turns a tap into the start of the selection
     * chain. It keeps the list it is given, so later changes to that list are seen.
     */
    public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>
    {
        private ArrayList<HashMap<String, Object>> profiles = new ArrayList<>();

        public ProfileAdapter(ArrayList<HashMap<String, Object>> profilesList)
        {
            this.profiles = profilesList;
        }

        public class ProfileViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout profileLayout;
            public ImageView photoView;
            public TextView unitNoText, neighbourhoodNameText, userRoleText;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                profileLayout = (LinearLayout)itemView.findViewById(com.ixririx.ioicommunity.R.id.ll_profile);
                photoView = (ImageView)itemView.findViewById(com.ixririx.ioicommunity.R.id.img_photo);
                unitNoText = (TextView)itemView.findViewById(com.ixririx.ioicommunity.R.id.tv_unit_no);
                neighbourhoodNameText = (TextView)itemView.findViewById(com.ixririx.ioicommunity.R.id.tv_neighbourhood_name);
                userRoleText = (TextView)itemView.findViewById(com.ixririx.ioicommunity.R.id.tv_user_role);
            }
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(com.ixririx.ioicommunity.R.layout.grid_item_user_account, parent, false);
            return new ProfileViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int i) {

            final String userType, companyProfileId, companyId, cloudCompanyId, companyType, companyName, companyLogo, unitId, unitName;

            userType = (String) profiles.get(i).get("userType");
            companyProfileId = (String) profiles.get(i).get("companyProfileId");
            companyId = (String) profiles.get(i).get("companyId");
            cloudCompanyId = (String) profiles.get(i).get("cloudCompanyId");
            companyType = (String) profiles.get(i).get("companyType");
            companyName = (String) profiles.get(i).get("companyName");
            companyLogo = (String) profiles.get(i).get("companyLogo");
            unitId = (String) profiles.get(i).get("unitId");
            unitName = (String) profiles.get(i).get("unitName");

            // The logo URL is downloaded synchronously and scaled to 100x100. When it is empty or
            // fails to load, a HIGHRISE company gets the high-rise icon and any other type the
            // landed icon. A null logo leaves the image view as it was.
            if (companyLogo != null) {
                if (!companyLogo.equalsIgnoreCase(""))
                {
                    Bitmap image = imageLoader.loadImageSync(companyLogo);
                    if (image != null)
                    {
                        Bitmap bitmap = Bitmap.createScaledBitmap(image, 100, 100, true);
                        holder.photoView.setImageBitmap(bitmap);
                    }
                    else {
                        if (companyType.equalsIgnoreCase("HIGHRISE")) {
                            holder.photoView.setImageResource(com.ixririx.ioicommunity.R.drawable.icn_neighbourhood_highrise);
                        }
                        else {
                            holder.photoView.setImageResource(com.ixririx.ioicommunity.R.drawable.icn_neighbourhood_landed);
                        }
                    }
                }
                else {
                    if (companyType.equalsIgnoreCase("HIGHRISE")) {
                        holder.photoView.setImageResource(com.ixririx.ioicommunity.R.drawable.icn_neighbourhood_highrise);
                    }
                    else {
                        holder.photoView.setImageResource(com.ixririx.ioicommunity.R.drawable.icn_neighbourhood_landed);
                    }

                }
            }

            // Only resident roles show a unit. INVISIBLE keeps the row's space, so cards stay
            // aligned.
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {

                holder.unitNoText.setText(unitName);
                holder.unitNoText.setVisibility(View.VISIBLE);

            } else {

                holder.unitNoText.setVisibility(View.INVISIBLE);

            }

            holder.neighbourhoodNameText.setText(companyName);

            String userRole = "";

            // User types outside these four leave the role label blank.
            switch (userType) {
                case "OWNER":
                    userRole = getResources().getString(R.string.txt_role_master_admin);
                    break;
                case "STAFF":
                    userRole = getResources().getString(R.string.txt_role_admin);
                    break;
                case "RESIDENTOWNER":
                    userRole = getResources().getString(R.string.txt_role_unit_owner);
                    break;
                case "RESIDENT":
                    userRole = getResources().getString(R.string.txt_resident);
                    break;
            }

            holder.userRoleText.setText(userRole);

            // The final locals are captured per card. Copying them into the selected* fields is
            // needed because SetSelectedLoginTask.onPostExecute reads those fields after the
            // server replies.
            holder.profileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedUserType = userType;
                    selectedCompanyProfileId = companyProfileId;
                    selectedCompanyId = companyId;
                    selectedCloudCompanyId = cloudCompanyId;
                    selectedCompanyType = companyType;
                    selectedCompanyName = companyName;
                    selectedCompanyLogo = companyLogo;
                    selectedUnitId = unitId;
                    selectedUnitName = unitName;

                    // ------ start web-service set selected login ------
                    requestSetSelectedLogin(selectedCompanyId, selectedUnitId, selectedUserType, selectedUnitName);

                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so it reflects entries added or cleared since the adapter
            // was built.
            return profiles.size();
        }
    }

}
