/*
 * Validates the form, saves the credentials, checks the network and the device check, and then
 * starts a single LoginTask. Another task cannot start while one is running. The task makes two
 * requests on its background thread: Login, then the profile list using Login's token. It keeps
 * the reply and the profile values in its fields for onPostExecute, which writes the session and
 * the language and picks the next screen. The static instance and CommonUtilities.homeActivityName
 * are set on create and on each resume.
 */
package com.ixririx.ioicommunity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen. It sends the "Login" action with the typed user name and password, then the
 * user's profiles ("getUserLoginProfiles"), and keeps both in the session. A user with several
 * profiles picks one in ChooseLoginProfileActivityNew; any other goes through SplashScreenActivity,
 * which routes a logged-in user to the home screen of the user's type after fetching the account
 * settings.
 */
public class LoginActivity extends Activity {

    /**
     * Returned by getInstance. It holds the login screen created or resumed most recently, and
     * nothing in this class clears it.
     */
    private static LoginActivity instance;

    private EditText emailInput, passwordInput;
    private SharedPreferences loginPreferences;
    /**
     * Non-null while a login request runs, so attemptLogin ignores taps until onPostExecute sets
     * it back to null.
     */
    private LoginTask loginTask;

    public static Context getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        CommonUtilities.setOrientationByScreenSize(this);

        instance = this;
        // Set here and again in onResume, so the name is current whenever this screen is in front.
        CommonUtilities.homeActivityName = "LoginActivity";

        emailInput = (EditText) findViewById(R.id.txt_email);
        passwordInput = (EditText) findViewById(R.id.txt_password);
        Button loginButton = (Button) findViewById(R.id.btnLogin);
        Button forgotButton = (Button) findViewById(R.id.btnForgot);
        Button signUpButton = (Button) findViewById(R.id.btnSignUp);

        // the last used credentials are filled in, as the other login forms do
        loginPreferences = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // saveLogin is written only by attemptLogin, after both fields pass the empty check. Until
        // then the fields start blank.
        if (loginPreferences.getBoolean("saveLogin", false)) {
            emailInput.setText(loginPreferences.getString("username", ""));
            passwordInput.setText(loginPreferences.getString("password", ""));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, IAmVisitorSignUpActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        CommonUtilities.homeActivityName = "LoginActivity";
    }

    public void attemptLogin() {
        if (loginTask != null) {
            return;
        }
        // Old errors are cleared first, so only the problems of this attempt show.
        emailInput.setError(null);
        passwordInput.setError(null);

        String username = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
        }
        // The user name is checked after the password. When both fields are empty, both show an
        // error and focus lands on the user name.
        if (TextUtils.isEmpty(username)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // The credentials are saved before the network and device checks, so they are kept even
        // when the login is never sent or later fails. commit writes them synchronously.
        loginPreferences.edit().putBoolean("saveLogin", true).putString("username", username)
                .putString("password", password).commit();

        if (CommonUtilities.isNetworkAvailable(this)) {
            // When the network is up but CommonUtilities.isDeviceCheckPassed() is false, the
            // lost-connection message is shown and no task starts.
            if (CommonUtilities.isDeviceCheckPassed()) {
                CommonUtilities.showProgressDialog(this, getResources().getString(R.string.loading_progress));
                loginTask = new LoginTask(username, password);
                loginTask.execute();
            } else {
                CommonUtilities.showCommonDialog(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.showCommonDialog(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String username, password;
        /**
         * Stays empty if the package lookup fails. Otherwise versionName "2.1" with versionCode 21
         * gives "v2.1 (Build 21)".
         */
        private String appVersion = "";
        private HashMap<String, Object> response;
        /**
         * accountsInfo starts as the text "null", which onPostExecute treats as having no profile
         * list. The other profile values stay "" when the profile request fails or has no match.
         */
        private String accountsInfo = "null", accountCount, cloudCompanyId = "", unitNo = "", unitId = "", profileId = "";

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = "v" + info.versionName + " (Build " + info.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Boolean doInBackground(Void... params) {
            MultipartParams apiRequest = new MultipartParams();
            apiRequest.putString("sAction", "Login");
            apiRequest.putString("sUserName", username);
            // The password is sent through CommonUtilities.md5Hex, not as typed.
            apiRequest.putString("sPassword", CommonUtilities.md5Hex(password));
            apiRequest.putString("sDeviceModel", Build.MODEL);
            // For example, release "13" on API level 33 is sent as "13 (33)".
            apiRequest.putString("sDeviceVersion", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            apiRequest.putString("sAppVersion", appVersion);

            // Kept in a field because onPostExecute reads its error on failure and its data map on
            // success.
            response = new WebServiceClient().send(apiRequest);
            // a Login reply is read into the data map only when it carries all of its keys
            if (!Boolean.parseBoolean(response.get("success").toString()) || !(response.get("data") instanceof HashMap)) {
                return false;
            }
            HashMap<String, String> data = (HashMap<String, String>) response.get("data");
            // A first count taken from Login's data. A successful profile reply replaces it with
            // its COUNT.
            accountCount = data.get("profilenumber");

            // the profiles, as ChooseLoginProfileActivityNew reads them from the session
            MultipartParams profileRequest = new MultipartParams();
            profileRequest.putString("sAction", "getUserLoginProfiles");
            profileRequest.putString("sToken", data.get("token"));
            HashMap<String, Object> profiles = new WebServiceClient().send(profileRequest);
            // A failed or unreadable profile reply does not fail the login. A JSONException is
            // logged, the values read so far are kept, and the task still returns true.
            try {
                if (Boolean.parseBoolean(profiles.get("success").toString())) {
                    // Only the first element of the reply's data array is read. Its PROFILE value
                    // is itself a JSON array held as a string.
                    JSONObject entry = new JSONArray(profiles.get("data").toString()).getJSONObject(0);
                    accountCount = entry.getString("COUNT");
                    accountsInfo = entry.getString("PROFILE");
                    JSONArray array = new JSONArray(accountsInfo);
                    for (int i = 0; i < array.length(); i++) {
                        // Each PROFILE entry is keyed by a user type. The first entry with a key
                        // equal to Login's usertype supplies ProfileId, COMPANY and UNIT, each
                        // held as a JSON string.
                        if (array.getJSONObject(i).has(data.get("usertype"))) {
                            JSONObject profile = new JSONObject(array.getJSONObject(i).getString(data.get("usertype")));
                            profileId = profile.optString("ProfileId");
                            // COMPANY and UNIT may be the text "null" in any case, and are then
                            // left at "". optString gives "" for a missing ProfileId or
                            // cloudCompanyId. getString on a missing unitId or unit throws, which
                            // ends the loop through the catch below.
                            if (!profile.getString("COMPANY").equalsIgnoreCase("null")) {
                                cloudCompanyId = new JSONObject(profile.getString("COMPANY")).optString("cloudCompanyId");
                            }
                            if (!profile.getString("UNIT").equalsIgnoreCase("null")) {
                                JSONObject unit = new JSONObject(profile.getString("UNIT"));
                                unitId = unit.getString("unitId");
                                unitNo = unit.getString("unit");
                            }
                            // Only the first matching entry is used.
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("LoginActivity", "profiles not read: " + e.getMessage());
            }
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Boolean success) {
            // Cleared first, on success or failure, so the user can try again.
            loginTask = null;
            CommonUtilities.dismissProgressDialog();

            if (!success) {
                Log.e("LoginActivity", "login failed: " + response.get("error"));
                // Only a "DB_ERROR" reply shows the maintenance message. Every other failure,
                // including a successful reply without a data map, shows the invalid user name or
                // password dialog.
                if ("DB_ERROR".equals(response.get("error"))) {
                    SplashScreenActivity.showMessageDialog(LoginActivity.this, getResources().getString(R.string.txt_server_under_maintenance)
                            + "\n" + getResources().getString(R.string.txt_under_maintenance_msg), false);
                } else {
                    CommonUtilities.showCommonDialog(LoginActivity.this, getResources().getString(R.string.error_invalid_username_password), false);
                }
                return;
            }

            HashMap<String, String> data = (HashMap<String, String>) response.get("data");
            // cloudCompanyId, accountsInfo, accountCount, unitNo, unitId and profileId come from
            // the profile step. Every other value comes from Login's data map.
            new SessionManager(getApplicationContext()).createLoginSession(data.get("token"), data.get("userid"),
                    data.get("companyid"), cloudCompanyId, data.get("companytype"), data.get("companypropertytype"),
                    data.get("usertype"), data.get("username"), data.get("usergender"), "", data.get("companyname"),
                    data.get("condoid"), data.get("companylogo"), data.get("userphoto"), accountsInfo, accountCount, unitNo, unitId,
                    profileId);
            // The language from the reply is saved in a separate preferences file from the
            // credentials.
            getSharedPreferences("iNeighbourAppPref", MODE_PRIVATE).edit().putString("languageCode", data.get("language")).commit();
            CommonUtilities.isSettingsUpdating = false;

            Intent next;
            // For example, a COUNT of "3" with a profile list opens the chooser. A count of "1",
            // or accountsInfo still "null" after a failed profile request, goes to the splash
            // screen, even if the count is missing.
            if (!"1".equals(accountCount) && !"null".equalsIgnoreCase(accountsInfo)) {
                next = new Intent(LoginActivity.this, ChooseLoginProfileActivityNew.class);
                next.putExtra("FRAGMENT_FROM", "LoginActivity");
            } else {
                next = new Intent(LoginActivity.this, SplashScreenActivity.class);
            }
            startActivity(next);
            // Finished, so Back from the next screen does not return to the login form.
            finish();
        }
    }
}
