/*
 * Two write paths, createLoginSession and createProfileSession, store a fixed list of keys
 * together with the IsLoggedIn flag through one shared editor. checkLogin and logoutUser send the
 * user to LoginActivity. Nearly all other public methods only forward to one of these under
 * another name.
 */
package com.ixririx.ioicommunity.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixririx.ioicommunity.activity.LoginActivity;

import java.util.HashMap;

/**
 * Keeps the logged-in user's session in the private preferences file "iNeighbourSessionPref".
 * getUserDetails returns the stored values under the keys the screens read ("token", "userid",
 * "companyid", ...); a key that was never written maps to null.
 */
public class SessionManager {

    /**
     * Every instance opens this same file, so a session written through one screen's
     * SessionManager is seen by all the others.
     */
    private static final String PREF_NAME = "iNeighbourSessionPref";
    /**
     * Stored as a boolean beside the string values; clearSession removes it as well, which is what
     * makes isLoggedIn false after a logout.
     */
    private static final String IS_LOGIN = "IsLoggedIn";

    /** The keys of a login session, in the order createLoginSession takes their values. */
    private static final String[] LOGIN_KEYS = {"token", "userid", "companyid", "cloudcompanyid",
            "companytype", "companypropertytype", "usertype", "username", "usergender", "userIdLicense",
            "companyname", "condoid", "companylogo", "userphoto", "useraccountsinfo", "useraccountcount",
            "unitno", "unitid", "profileid"};

    /** The keys of a profile session (a user without a neighbourhood), in createProfileSession's order. */
    private static final String[] PROFILE_KEYS = {"token", "userid", "username", "usergender",
            "userIdLicense", "userphoto", "useraccountsinfo", "useraccountcount"};

    Context context;
    SharedPreferences pref;
    /**
     * Created once in the constructor and reused by every write, so anything put on it stays
     * pending until the next commit or openEditor.
     */
    SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void createLoginSession(String token, String userId, String companyId, String cloudCompanyId,
                                   String companyType, String companyPropertyType, String userType,
                                   String userName, String userGender, String userIdLicense,
                                   String companyName, String condoId, String companyLogo, String userPhoto,
                                   String userAccountsInfo, String userAccountCount, String unitNo,
                                   String unitId, String profileId) {
        // Values are paired with LOGIN_KEYS by position, so reordering either the parameters or
        // the array would store values under the wrong keys.
        save(LOGIN_KEYS, token, userId, companyId, cloudCompanyId, companyType, companyPropertyType,
                userType, userName, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto,
                userAccountsInfo, userAccountCount, unitNo, unitId, profileId);
    }

    public void createProfileSession(String token, String userId, String userName, String userGender,
                                     String userIdLicense, String userPhoto, String userAccountsInfo,
                                     String userAccountCount) {
        // Only the eight PROFILE_KEYS are written; login-only keys such as companyid keep whatever
        // an earlier session left in the file.
        save(PROFILE_KEYS, token, userId, userName, userGender, userIdLicense, userPhoto, userAccountsInfo,
                userAccountCount);
    }

    /**
     * keys and values must be the same length: more keys than values throws
     * ArrayIndexOutOfBoundsException, and extra values are ignored. Both callers pass exactly as
     * many values as their array has keys (19 and 8).
     */
    private void save(String[] keys, String... values) {
        // The flag and the values reach the file in the single commit below, so they are written
        // together.
        editor.putBoolean(IS_LOGIN, true);
        for (int i = 0; i < keys.length; i++) {
            // A null value removes the key instead of storing it, and getUserDetails then reports
            // null for it.
            editor.putString(keys[i], values[i]);
        }
        // commit writes on the calling thread, so the values are on disk by the time save returns.
        editor.commit();
    }

    /** Sends a user who is not logged in to LoginActivity. */
    public void checkLogin() {
        // Only the flag is checked; a session whose token is null still counts as logged in.
        if (!isLoggedIn()) {
            startLogin();
        }
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // Always the full login key list: after a profile session on a clean file, companyid,
        // unitid and the other login-only keys come back as null, while after an earlier login
        // session they keep its old values.
        for (String key : LOGIN_KEYS) {
            // A fresh map is built on each call, so changing it does not change what is stored.
            user.put(key, pref.getString(key, null));
        }
        return user;
    }

    public boolean isLoggedIn() {
        // Defaults to false, so a fresh install or a cleared file counts as logged out.
        return pref.getBoolean(IS_LOGIN, false);
    }

    /** Removes every session value; the caller decides where to go next. */
    public void clearSession() {
        // On commit, clear is applied before any pending puts, so every stored value goes
        // (IsLoggedIn included) while puts still pending on this editor survive.
        editor.clear();
        editor.commit();
    }

    /** Ends the session and opens LoginActivity. */
    public void logoutUser() {
        // The clear is committed before LoginActivity starts, so the new screen already sees a
        // logged-out state.
        clearSession();
        startLogin();
    }

    /** Starts over with a fresh editor, so that nothing put but not committed is written later. */
    public void openEditor() {
        // The old editor's pending puts are dropped because nothing commits them any more.
        editor = pref.edit();
    }

    private void startLogin() {
        Intent i = new Intent(context, LoginActivity.class);
        // NEW_TASK allows starting from a context that is not an Activity; CLEAR_TOP removes the
        // activities above an existing LoginActivity in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    // Other names the screens call these by.

    public void createSession(String token, String userId, String companyId, String cloudCompanyId,
                              String companyType, String companyPropertyType, String userType, String userName,
                              String userGender, String userIdLicense, String companyName, String condoId,
                              String companyLogo, String userPhoto, String userAccountsInfo,
                              String userAccountCount, String unitNo, String unitId, String profileId) {
        createLoginSession(token, userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType,
                userName, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto,
                userAccountsInfo, userAccountCount, unitNo, unitId, profileId);
    }

    public void saveSession(String token, String userId, String companyId, String cloudCompanyId,
                            String companyType, String companyPropertyType, String userType, String userName,
                            String userGender, String userIdLicense, String companyName, String condoId,
                            String companyLogo, String userPhoto, String userAccountsInfo,
                            String userAccountCount, String unitNo, String unitId, String profileId) {
        createLoginSession(token, userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType,
                userName, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto,
                userAccountsInfo, userAccountCount, unitNo, unitId, profileId);
    }

    /**
     * Writes a full login session with all nineteen keys, the same as createLoginSession.
     */
    public void saveProfileSession(String token, String userId, String companyId, String cloudCompanyId,
                                   String companyType, String companyPropertyType, String userType,
                                   String userName, String userGender, String userIdLicense,
                                   String companyName, String condoId, String companyLogo, String userPhoto,
                                   String userAccountsInfo, String userAccountCount, String unitNo,
                                   String unitId, String profileId) {
        createLoginSession(token, userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType,
                userName, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto,
                userAccountsInfo, userAccountCount, unitNo, unitId, profileId);
    }

    public void a(String token, String userId, String companyId, String cloudCompanyId,
                  String companyType, String companyPropertyType, String userType, String userName,
                  String userGender, String userIdLicense, String companyName, String condoId,
                  String companyLogo, String userPhoto, String userAccountsInfo,
                  String userAccountCount, String unitNo, String unitId, String profileId) {
        createLoginSession(token, userId, companyId, cloudCompanyId, companyType, companyPropertyType, userType,
                userName, userGender, userIdLicense, companyName, condoId, companyLogo, userPhoto,
                userAccountsInfo, userAccountCount, unitNo, unitId, profileId);
    }

    /**
     * The only forwarder that reaches createProfileSession.
     */
    public void saveUserSession(String token, String userId, String userName, String userGender,
                                String userIdLicense, String userPhoto, String userAccountsInfo,
                                String userAccountCount) {
        createProfileSession(token, userId, userName, userGender, userIdLicense, userPhoto, userAccountsInfo,
                userAccountCount);
    }

    /**
     * Overloads the nineteen-argument a(...), but this one only checks the login.
     */
    public void a() { checkLogin(); }
    public void init() { checkLogin(); }
    public void initialize() { checkLogin(); }
    public void load() { checkLogin(); }
    public void loadSession() { checkLogin(); }
    public void initSession() { checkLogin(); }
    public void open() { checkLogin(); }
    public void refreshSession() { checkLogin(); }
    public void checkSession() { checkLogin(); }
    public void validateSession() { checkLogin(); }

    /**
     * Forwarders to getUserDetails; each returns a new map.
     */
    public HashMap<String, String> b() { return getUserDetails(); }
    public HashMap<String, String> getSessionData() { return getUserDetails(); }
    public HashMap<String, String> getValues() { return getUserDetails(); }
    public HashMap<String, String> getDetails() { return getUserDetails(); }
    public HashMap<String, String> getUserData() { return getUserDetails(); }
    public HashMap<String, String> getSessionMap() { return getUserDetails(); }
    public HashMap<String, String> getSessionDetails() { return getUserDetails(); }

    /**
     * Forwards to isLoggedIn.
     */
    public boolean c() { return isLoggedIn(); }

    /**
     * Forwards to clearSession; unlike logoutUser, it opens no screen.
     */
    public void e() { clearSession(); }
}
