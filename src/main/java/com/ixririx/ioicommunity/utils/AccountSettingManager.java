/*
 * Keeps the account and neighbourhood settings returned by the server in one private
 * SharedPreferences file, and turns the stored JSON text back into flags, strings and lists for
 * the screens. Save methods write raw strings through a single shared editor and commit at once,
 * and most string getters return null for a key that was never written. The parsing helpers, such
 * as the contact, block and hardware readers, rebuild nested JSON into lists of HashMaps and catch
 * parse errors, returning whatever they built before the failure. Three loaders refill static maps
 * held in CommonUtilities, so they only see fresh data when they run after the matching settings
 * are saved. A block of alias methods at the end forwards to the main methods under other names.
 */
package com.ixririx.ioicommunity.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance opens the same named preferences file, and Android hands back one shared
 * SharedPreferences object per file name within a process, so a value committed through one
 * instance is visible through any other instance straight away.
 */
public class AccountSettingManager {

    int placeholderCount = 0;
    /**
     * Whatever Context is passed in, an Activity or the application, stays referenced for as long
     * as this manager is kept.
     */
    Context context;
    SharedPreferences prefs;
    /**
     * One editor is created per instance and reused by every save method. Edits staged on it stay
     * pending until the next commit, so a commit in any method also writes edits that were staged
     * earlier on this instance but not yet committed.
     */
    SharedPreferences.Editor editor;

    public AccountSettingManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app. The file name is fixed, so
        // renaming it would leave settings already saved on devices in a file that nothing reads.
        prefs = this.context.getSharedPreferences("iNeighbourAccSettingsPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Returns the raw value stored by saveRequiredGender or its alias setRequiredGender, or null
     * if none has been saved since install or the last clearAll.
     */
    public String getRequiredGender() {
        return prefs.getString("required_gender", null);
    }

    /**
     * Returns the string stored by saveRequiredIdentityType, or null if none was saved.
     */
    public String getRequiredIdentityType() {
        return prefs.getString("required_identity_type", null);
    }

    /**
     * Returns the string stored by saveRequiredMobile, or null if none was saved.
     */
    public String getRequiredMobile() {
        return prefs.getString("required_mobile", null);
    }

    /**
     * saveLockDetails writes this timestamp in the same commit as lockdetails, so the two change
     * together. The myvisit variant is kept under its own key.
     */
    public String getLatestUpdateSmartAccess() {
        return prefs.getString("latest_update_smart_access", null);
    }

    /**
     * Holds the JSON array text of roles that loadAccessPermissions parses. saveAllSettings writes
     * it, and so does getSettingsSnapshot's source set.
     */
    public String getSystemRole() {
        return prefs.getString("system_role", null);
    }

    /**
     * No save method in this class writes visitor_extra_field. getVisitorList parses whatever text
     * this returns.
     */
    public String getVisitorExtraField() {
        return prefs.getString("visitor_extra_field", null);
    }

    /**
     * Returns what saveVisitWatermark or its alias setWatermark stored, unparsed, or null.
     */
    public String getVisitWatermark() {
        return prefs.getString("visit_watermark", null);
    }

    /**
     * Defaults to true, so a fresh install, or a file emptied by clearAll, reports true until
     * setLiveServer(false) is committed.
     */
    public boolean isLiveServer() {
        return prefs.getBoolean("is_live_server", true);
    }

    /**
     * Treats neighbourhood_details as a JSON array and checks only its first element. A
     * terminateUse value of 'Y' in either letter case gives true, and every other value gives
     * false.
     */
    public boolean isTerminateUse() {
        String rawData = getNeighbourhoodDetails();
        // TextUtils.isEmpty covers both null (never saved) and an empty string, so neither reaches
        // the JSON parser.
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONArray array = new JSONArray(rawData);
                // An empty array, a first element that is not an object, or a missing terminateUse
                // key throws JSONException here, and the catch turns that into the false at the
                // end.
                JSONObject object = array.getJSONObject(0);
                if (object.getString("terminateUse").equalsIgnoreCase("Y")) {
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike isTerminateUse, this parses defect_report as a single JSON object, not an array.
     * AllowOwnerToReport must equal 'Y' ignoring case. A missing value, bad JSON or a missing key
     * all yield false.
     */
    public boolean isOwnerAllowedToReport() {
        String rawData = getDefectReport();
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject object = new JSONObject(rawData);
                if (object.getString("AllowOwnerToReport").equalsIgnoreCase("Y")) {
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Clears the shared static map first, so no entry from an earlier call survives, then puts one
     * StoreTracker per feature key, eight in all, each under its own preference key name.
     */
    public void cacheAvailability() {
        CommonUtilities.adLayoutMap.clear();
        // Only the exact, case-sensitive string 'Y' counts as true. A missing key falls back to
        // 'N', and a lowercase 'y' also gives false. Example: facility_availability stored as 'Y'
        // puts a tracker built with true under 'facility_availability'.
        CommonUtilities.adLayoutMap.put("facility_availability", new StoreTracker("facility_availability", prefs.getString("facility_availability", "N").equals("Y") ? true : false));
        CommonUtilities.adLayoutMap.put("smartlock_availability", new StoreTracker("smartlock_availability", prefs.getString("smartlock_availability", "N").equals("Y") ? true : false));
        CommonUtilities.adLayoutMap.put("epicamera_availability", new StoreTracker("epicamera_availability", prefs.getString("epicamera_availability", "N").equals("Y") ? true : false));
        CommonUtilities.adLayoutMap.put("ble2_availability", new StoreTracker("ble2_availability", prefs.getString("ble2_availability", "N").equals("Y") ? true : false));
        CommonUtilities.adLayoutMap.put("blelift_availability", new StoreTracker("blelift_availability", prefs.getString("blelift_availability", "N").equals("Y") ? true : false));
        // The three accessibility entries use the StoreTracker constructor that takes the boolean
        // first and the key second, while the five availability entries pass the key first. A new
        // key must use the form that matches its group.
        CommonUtilities.adLayoutMap.put("smartlock_accessibility", new StoreTracker(prefs.getString("smartlock_accessibility", "N").equals("Y") ? true : false, "smartlock_accessibility"));
        CommonUtilities.adLayoutMap.put("ble2_accessibility", new StoreTracker(prefs.getString("ble2_accessibility", "N").equals("Y") ? true : false, "ble2_accessibility"));
        CommonUtilities.adLayoutMap.put("blelift_accessibility", new StoreTracker(prefs.getString("blelift_accessibility", "N").equals("Y") ? true : false, "blelift_accessibility"));
    }

    /***
     * Save setting received from server response
     * @param facility_availability
     * @param facility_require_booking
     * @param smartlock_availability
     * @param smartlock_accessibility
     * @param epicamera_availability
     * @param ble2_availability
     * @param blockdetails
     */
    public void saveAllSettings(String facility_availability, String facility_require_booking, String smartlock_availability, String smartlock_accessibility,
                                String epicamera_availability, String ble2_availability, String ble2_accessibility, String blockdetails, String iadv_enable, String iadv_suspended,
                                String iadv_popup_fullscreen, String iadv_bottom_banner, String iadv_scroller_adv, String blelift_availability,
                                String blelift_accessibility, String emergency_contact, String panic_enable, String panic_latitude, String panic_longitude, String panic_radius,
                                String system_role, String block_level, String module_setting, String defect_report, String accounting, String neighbourhood_detail,
                                String greeting_message, String global_setting, String force_update) {

        // Each key is removed only if it currently holds a string, and is then rewritten below on
        // the same editor. The later putString replaces the pending removal, so after the commit
        // each key holds its new value. A null argument ends up as a removal, because putString
        // with null acts like remove.
        if (prefs.getString("facility_availability", null) != null) {
            editor.remove("facility_availability");
        }
        if (prefs.getString("facility_require_booking", null) != null) {
            editor.remove("facility_require_booking");
        }
        if (prefs.getString("smartlock_availability", null) != null) {
            editor.remove("smartlock_availability");
        }
        if (prefs.getString("smartlock_accessibility", null) != null) {
            editor.remove("smartlock_accessibility");
        }
        if (prefs.getString("epicamera_availability", null) != null) {
            editor.remove("epicamera_availability");
        }
        if (prefs.getString("ble2_availability", null) != null) {
            editor.remove("ble2_availability");
        }
        if (prefs.getString("ble2_accessibility", null) != null) {
            editor.remove("ble2_accessibility");
        }
        if (prefs.getString("blockdetails", null) != null) {
            editor.remove("blockdetails");
        }
        if (prefs.getString("iadv_enable", null) != null) {
            editor.remove("iadv_enable");
        }
        if (prefs.getString("iadv_suspended", null) != null) {
            editor.remove("iadv_suspended");
        }
        if (prefs.getString("iadv_popup_fullscreen", null) != null) {
            editor.remove("iadv_popup_fullscreen");
        }
        if (prefs.getString("iadv_bottom_banner", null) != null) {
            editor.remove("iadv_bottom_banner");
        }
        if (prefs.getString("iadv_scroller_adv", null) != null) {
            editor.remove("iadv_scroller_adv");
        }
        if (prefs.getString("blelift_availability", null) != null) {
            editor.remove("blelift_availability");
        }
        if (prefs.getString("blelift_accessibility", null) != null) {
            editor.remove("blelift_accessibility");
        }
        if (prefs.getString("emergency_contact", null) != null) {
            editor.remove("emergency_contact");
        }
        if (prefs.getString("panic_enable", null) != null) {
            editor.remove("panic_enable");
        }
        if (prefs.getString("panic_latitude", null) != null) {
            editor.remove("panic_latitude");
        }
        if (prefs.getString("panic_longitude", null) != null) {
            editor.remove("panic_longitude");
        }
        if (prefs.getString("panic_radius", null) != null) {
            editor.remove("panic_radius");
        }
        if (prefs.getString("system_role", null) != null) {
            editor.remove("system_role");
        }
        if (prefs.getString("block_level", null) != null) {
            editor.remove("block_level");
        }
        if (prefs.getString("module_setting", null) != null) {
            editor.remove("module_setting");
        }
        if (prefs.getString("defect_report", null) != null) {
            editor.remove("defect_report");
        }
        if (prefs.getString("accounting", null) != null) {
            editor.remove("accounting");
        }
        // The parameter is named neighbourhood_detail, but the stored key is
        // neighbourhood_details, the key that getNeighbourhoodDetails and isTerminateUse read.
        if (prefs.getString("neighbourhood_details", null) != null) {
            editor.remove("neighbourhood_details");
        }
        if (prefs.getString("greeting_message", null) != null) {
            editor.remove("greeting_message");
        }
        if (prefs.getString("global_setting", null) != null) {
            editor.remove("global_setting");
        }
        if (prefs.getString("force_update", null) != null) {
            editor.remove("force_update");
        }

        // Writes all 29 values in one batch, so a single commit updates them together. Keys not
        // listed here, such as lockdetails, important_contact or available_pass, keep their old
        // values.
        editor.putString("facility_availability", facility_availability);
        editor.putString("facility_require_booking", facility_require_booking);
        editor.putString("smartlock_availability", smartlock_availability);
        editor.putString("smartlock_accessibility", smartlock_accessibility);
        editor.putString("epicamera_availability", epicamera_availability);
        editor.putString("ble2_availability", ble2_availability);
        editor.putString("ble2_accessibility", ble2_accessibility);
        editor.putString("blockdetails", blockdetails);
        editor.putString("iadv_enable", iadv_enable);
        editor.putString("iadv_suspended", iadv_suspended);
        editor.putString("iadv_popup_fullscreen", iadv_popup_fullscreen);
        editor.putString("iadv_bottom_banner", iadv_bottom_banner);
        editor.putString("iadv_scroller_adv", iadv_scroller_adv);
        editor.putString("blelift_availability", blelift_availability);
        editor.putString("blelift_accessibility", blelift_accessibility);
        editor.putString("emergency_contact", emergency_contact);
        editor.putString("panic_enable", panic_enable);
        editor.putString("panic_latitude", panic_latitude);
        editor.putString("panic_longitude", panic_longitude);
        editor.putString("panic_radius", panic_radius);
        editor.putString("system_role", system_role);
        editor.putString("block_level", block_level);
        editor.putString("module_setting", module_setting);
        editor.putString("defect_report", defect_report);
        editor.putString("accounting", accounting);
        editor.putString("neighbourhood_details", neighbourhood_detail);
        editor.putString("greeting_message", greeting_message);
        editor.putString("global_setting", global_setting);
        editor.putString("force_update", force_update);
        // commit writes to disk synchronously on the calling thread before returning. After it,
        // cacheAvailability, loadModuleSettings and loadAccessPermissions can rebuild their static
        // maps from the new values. The maps themselves are not refreshed by this method.
        editor.commit();
    }

    /**
     * Save latest lift details myvisit data from server response
     *
     * @param liftdetails_myvisit
     * @param latest_update_ble_lift
     */
    public void saveLiftDetailsMyVisit(String liftdetails_myvisit, String latest_update_ble_lift) {
        // remove all existing data
        if (prefs.getString("liftdetails_myvisit", null) != null) {
            // Removing and then putting the same key on one editor leaves the put in effect, so
            // this pair ends with the new value. A null argument leaves the key absent.
            editor.remove("liftdetails_myvisit");
        }
        editor.putString("liftdetails_myvisit", liftdetails_myvisit);

        if (prefs.getString("latest_update_ble_lift_myvisit", null) != null) {
            editor.remove("latest_update_ble_lift_myvisit");
        }
        // The timestamp goes under latest_update_ble_lift_myvisit, apart from the
        // latest_update_ble_lift key used by saveLiftDetails, so the two timestamps never
        // overwrite each other.
        editor.putString("latest_update_ble_lift_myvisit", latest_update_ble_lift);
        // Both myvisit keys go out in this one commit, so the lift details and their timestamp
        // change together.
        editor.commit();
    }

    /**
     * Save latest lock details data from server response
     *
     * @param lockdetails
     * @param latest_update_smart_access
     */
    public void saveLockDetails(String lockdetails, String latest_update_smart_access) {
        // remove all existing data
        if (prefs.getString("lockdetails", null) != null) {
            // Same remove-then-put step as the other save methods: the put below wins, and a null
            // argument leaves lockdetails absent, so getLockDetails then returns null.
            editor.remove("lockdetails");
        }
        editor.putString("lockdetails", lockdetails);

        if (prefs.getString("latest_update_smart_access", null) != null) {
            editor.remove("latest_update_smart_access");
        }
        editor.putString("latest_update_smart_access", latest_update_smart_access);
        // lockdetails and latest_update_smart_access share this commit. getLatestUpdateSmartAccess
        // reads the second one back.
        editor.commit();
    }

    /**
     * Save latest lock details myvisit data from server response
     *
     * @param lockdetails_myvisit
     * @param latest_update_smart_access_myvisit
     */
    public void saveLockDetailsMyVisit(String lockdetails_myvisit, String latest_update_smart_access_myvisit) {
        // remove all existing data
        if (prefs.getString("lockdetails_myvisit", null) != null) {
            // The _myvisit keys are separate from lockdetails and latest_update_smart_access, so
            // saving one set never touches the other.
            editor.remove("lockdetails_myvisit");
        }
        editor.putString("lockdetails_myvisit", lockdetails_myvisit);

        if (prefs.getString("latest_update_smart_access_myvisit", null) != null) {
            editor.remove("latest_update_smart_access_myvisit");
        }
        editor.putString("latest_update_smart_access_myvisit", latest_update_smart_access_myvisit);
        // Commits both myvisit keys together. getLockDetailsMyVisit reads the first one back.
        editor.commit();
    }

    /**
     * Save important contact data from server response
     *
     * @param important_contact
     */
    public void saveImportantContact(String important_contact) {
        // remove all existing data
        if (prefs.getString("important_contact", null) != null) {
            editor.remove("important_contact");
        }
        // A null argument leaves important_contact absent, and getImportantContactList then
        // returns null.
        editor.putString("important_contact", important_contact);
        // Also flushes any edit still pending on the shared editor.
        editor.commit();
    }

    /**
     * Save latest update data from server response
     *
     * @param latest_update
     */
    public void saveLatestUpdate(String latest_update) {
        // remove all existing data
        if (prefs.getString("latest_update", null) != null) {
            editor.remove("latest_update");
        }
        // getLatestUpdate and its alias getLastSyncDate read this key back unparsed.
        editor.putString("latest_update", latest_update);
        editor.commit();
    }

    /**
     * Save required_approval data from server response
     *
     * @param required_approval
     */
    public void saveRequiredApproval(String required_approval) {
        // remove all existing data
        if (prefs.getString("required_approval", null) != null) {
            editor.remove("required_approval");
        }
        // getRequiredApproval returns this string as stored, and nothing in this class parses it.
        editor.putString("required_approval", required_approval);
        editor.commit();
    }

    /**
     * Save required_gender data from server response
     *
     * @param required_gender
     */
    public void saveRequiredGender(String required_gender) {
        // remove all existing data
        if (prefs.getString("required_gender", null) != null) {
            editor.remove("required_gender");
        }
        // getRequiredGender returns this value unchanged.
        editor.putString("required_gender", required_gender);
        editor.commit();
    }

    /**
     * Save required_identity_type data from server response
     *
     * @param required_identity_type
     */
    public void saveRequiredIdentityType(String required_identity_type) {
        // remove all existing data
        if (prefs.getString("required_identity_type", null) != null) {
            editor.remove("required_identity_type");
        }
        // getRequiredIdentityType returns this value unchanged.
        editor.putString("required_identity_type", required_identity_type);
        editor.commit();
    }

    /**
     * Save required_mobile data from server response
     *
     * @param required_mobile
     */
    public void saveRequiredMobile(String required_mobile) {
        // remove all existing data
        if (prefs.getString("required_mobile", null) != null) {
            editor.remove("required_mobile");
        }
        // getRequiredMobile returns this value unchanged.
        editor.putString("required_mobile", required_mobile);
        editor.commit();
    }

    /**
     * Save visit interval time data from server response
     *
     * @param visit_interval_time
     */
    public void saveVisitIntervalTime(String visit_interval_time) {
        // remove all existing data
        if (prefs.getString("visit_interval_time", null) != null) {
            editor.remove("visit_interval_time");
        }
        // No getter in this class reads visit_interval_time. It is stored as the raw string passed
        // in.
        editor.putString("visit_interval_time", visit_interval_time);
        editor.commit();
    }

    /**
     * Save visit_watermark data from server response
     *
     * @param visit_watermark
     */
    public void saveVisitWatermark(String visit_watermark) {
        // remove all existing data
        if (prefs.getString("visit_watermark", null) != null) {
            editor.remove("visit_watermark");
        }
        // getVisitWatermark returns this value unchanged.
        editor.putString("visit_watermark", visit_watermark);
        editor.commit();
    }

    /**
     * Gets alwaysDisplay and displayGreeting values from greeting_message in server response
     *
     * @return List of alwaysDisplay and displayGreeting values from greeting_message in Server response.
     * Index 0 = alwaysDisplay, 1 = displayGreeting
     */
    public ArrayList<String> getGreetingFlags() {
        // Reads greeting_message, which saveAllSettings stores, and expects a JSON array of
        // objects.
        String data = getGreetingMessage();
        ArrayList<String> flagList = new ArrayList<>();

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                // Each pass adds two strings taken from element 0. Example: for
                // [{"alwaysDisplay":"Y","displayGreeting":"N"}] the list is ["Y","N"].
                for (int i = 0; i < array.length(); i++) {
                    JSONObject dataObj = array.getJSONObject(0);
                    flagList.add(dataObj.getString("alwaysDisplay"));
                    flagList.add(dataObj.getString("displayGreeting"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flagList;
    }

    /**
     * Gets greeting_message value in Server response.
     *
     * @return String representing greeting_message value in Server response.
     */
    public String getGreetingMessage() {
        // Raw JSON text that getGreetingFlags parses.
        return prefs.getString("greeting_message", null);
    }

    /**
     * Gets important_contact value in Server response.
     *
     * @return String representing important_contact value in Server response.
     */
    public String getImportantContact() {
        // Raw JSON object text that getImportantContactList parses into a flat contact list.
        return prefs.getString("important_contact", null);
    }

    /**
     * Gets linked module details in server response.
     *
     * @return String representing linked module details in server response.
     */
    public String getHardwareInterlink() {
        // Written by saveHardwareInterlink and parsed by getInterlinkedHardwares.
        return prefs.getString("hardware_interlink", null);
    }

    /**
     * Gets latest_update value in Server response.
     *
     * @return String representing latest_update value in Server response.
     */
    public String getLatestUpdate() {
        // Written by saveLatestUpdate.
        return prefs.getString("latest_update", null);
    }

    /**
     * Gets liftdetails value in Server response.
     *
     * @return String representing liftdetails value in Server response.
     */
    public String getLiftDetails() {
        // Written by saveLiftDetails, together with latest_update_ble_lift.
        return prefs.getString("liftdetails", null);
    }

    /**
     * Gets liftdetails_myvisit value in Server response.
     *
     * @return String representing liftdetails_myvisit value in Server response.
     */
    public String getLiftDetailsMyVisit() {
        // Written by saveLiftDetailsMyVisit and returned by the alias getVisitorLiftDetails.
        return prefs.getString("liftdetails_myvisit", null);
    }

    /**
     * Gets latest_update_ble_lift value in Server response.
     *
     * @return String representing latest_update_ble_lift value in Server response.
     */
    public String getLatestUpdateBleLift() {
        // The timestamp stored by saveLiftDetails alongside liftdetails. The myvisit variant lives
        // under its own key.
        return prefs.getString("latest_update_ble_lift", null);
    }

    /**
     * Gets lockdetails value in Server response.
     *
     * @return String representing lockdetails value in Server response.
     */
    public String getLockDetails() {
        return prefs.getString("lockdetails", null);
    }

    /**
     * Gets lockdetails_myvisit value in Server response.
     *
     * @return String representing lockdetails_myvisit value in Server response.
     */
    public String getLockDetailsMyVisit() {
        // Written by saveLockDetailsMyVisit or its alias setLockDetailsMyVisit.
        return prefs.getString("lockdetails_myvisit", null);
    }

    /**
     * Gets module_setting value in Server response.
     *
     * @return String representing module_setting value in Server response.
     */
    public String getModuleSetting() {
        // JSON array text that loadModuleSettings turns into ModuleAccess entries.
        return prefs.getString("module_setting", null);
    }

    /**
     * Gets neighbourhood_details value in Server response.
     *
     * @return String representing neighbourhood_details value in Server response.
     */
    public String getNeighbourhoodDetails() {
        // JSON array text; isTerminateUse reads the first element.
        return prefs.getString("neighbourhood_details", null);
    }

    /**
     * Gets paymentGatewayType value in Server response.
     *
     * @return String representing paymentGatewayType value in Server response.
     */
    public String getPaymentGatewayType() {
        // Parses accounting as one JSON object. An absent or empty value, bad JSON, or a missing
        // paymentGatewayType key all return an empty string, never null.
        String rawData = getAccounting();
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject object = new JSONObject(rawData);
                return object.getString("paymentGatewayType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Gets required_approval value in Server response.
     *
     * @return String representing required_approval value in Server response.
     */
    public String getRequiredApproval() {
        // Returns the raw value from saveRequiredApproval, or null.
        return prefs.getString("required_approval", null);
    }

    /**
     * Gets available_pass value in Server response.
     *
     * @return String representing available_pass value in Server response.
     */
    public String getAvailablePass() {
        // Returns the raw value from saveAvailablePass, or null.
        return prefs.getString("available_pass", null);
    }

    /**
     * Gets blockdetails value in Server response.
     *
     * @return String representing blockdetails value in Server response.
     */
    public String getBlockDetails() {
        // JSON array text of blocks that both getContactList and getBlockList parse.
        return prefs.getString("blockdetails", null);
    }


    /**
     * Rebuilds the static adPolicyMap from system_role. The map is cleared first, so when
     * system_role is null or empty the map ends up empty.
     */
    public void loadAccessPermissions(Context context) {
        CommonUtilities.adPolicyMap.clear();

        String rawdata = getSystemRole();
        // Logs the whole raw role JSON at debug level on every call.
        Log.d("AccountSettingManager", "rawdata: " + rawdata);
        if (rawdata != null && !rawdata.equals("")) {
            // each role holds an ACCESS array of per-module view/edit permissions, keyed as title_module
            JSONArray jsonArray;
            JSONObject jsonObject;
            JSONArray jsonArray1;
            JSONObject jsonObject1;
            try {
                jsonArray = new JSONArray(rawdata);
                for (int s = 0; s < jsonArray.length(); s++) {
                    jsonObject = jsonArray.getJSONObject(s);
                    // getString returns the ACCESS value as JSON text whether it is stored as an
                    // embedded string or as a nested array, and the next line parses that text as
                    // an array either way.
                    String rawjson = jsonObject.getString("ACCESS");
                    jsonArray1 = new JSONArray(rawjson);
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        jsonObject1 = jsonArray1.getJSONObject(i);
                        // The key joins title and module with an underscore; for example, title
                        // 'A' and module 'B' give 'A_B'. A key repeated in a later role replaces
                        // the earlier permission rather than merging with it.
                        String id = jsonObject1.getString("title") + "_" + jsonObject1.getString("module");
                        // Only the text '1' grants. A JSON number 1 also works, because getString
                        // renders it as '1'. Any other value, such as 'true', gives false.
                        boolean view = jsonObject1.getString("allowView").equals("1");
                        boolean edit = jsonObject1.getString("allowEdit").equals("1");
                        CommonUtilities.adPolicyMap.put(id, new ModulePermission(id, view, edit));
                    }
                }
            } catch (
                    Exception e) {
                // A failure in any entry stops the whole parse, and the permissions already put
                // before it stay in the map.
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets defect_report value in Server response.
     *
     * @return String representing defect_report value in Server response.
     */
    public String getDefectReport() {
        // JSON object text. isOwnerAllowedToReport and getDefectAdminRole each parse it on every
        // call.
        return prefs.getString("defect_report", null);
    }

    /**
     * Gets defectAdminRole from defect_report value in Server response.
     *
     * @return String representing defectAdminRole from defect_report value in Server response.
     */
    public String getDefectAdminRole() {
        // Reads defect_report as one JSON object, as isOwnerAllowedToReport does. Missing data,
        // bad JSON or a missing defectAdminRole key give an empty string.
        String rawData = getDefectReport();
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject object = new JSONObject(rawData);
                return object.getString("defectAdminRole");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Gets enablePayment value in Server response.
     *
     * @return String representing enablePayment value in Server response.
     */
    public String getEnablePayment() {
        // Same lookup as getPaymentGatewayType, for enablePayment. The value comes back as text,
        // so a JSON true is returned as 'true'.
        String rawData = getAccounting();
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject object = new JSONObject(rawData);
                return object.getString("enablePayment");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Gets force_update value in Server response.
     *
     * @return String representing force_update value in Server response.
     */
    public String getForceUpdate() {
        // Returns the raw force_update string that saveAllSettings stored, or null.
        return prefs.getString("force_update", null);
    }

    /**
     * Gets global_setting value in Server response.
     *
     * @return String representing global_setting value in Server response.
     */
    public String getGlobalSetting() {
        // Returns the raw global_setting string that saveAllSettings stored, or null.
        return prefs.getString("global_setting", null);
    }

    /**
     * Parses the saved visitor extra fields into a list.
     *
     * @return ArrayList of HashMap containing the id and name of each extra field, or null if nothing is saved.
     */
    public ArrayList<HashMap<String, Object>> getVisitorList(Context context) {
        String jsonString = getVisitorExtraField();//get the data saved
        // Only null triggers the early return. An empty string goes on to the parser, fails there,
        // and yields an empty list.
        if (jsonString == null) {
            Log.d("AccountSettingManager", "getVisitorList: No saved data for extra field");
            return null;
        }

        ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
        try {
            JSONArray extraArray = new JSONArray(jsonString);
            for (int i = 0; i < extraArray.length(); i++) {
                JSONObject extraObj = extraArray.getJSONObject(i);
                // Each entry must carry both id and name. The first entry missing either key ends
                // the loop, and the list keeps the entries already added.
                String id = extraObj.getString("id");
                String extraName = extraObj.getString("name");
                HashMap<String, Object> data = new HashMap<>();
                data.put("id", id);
                data.put("name", extraName);
                visitorList.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return visitorList;
    }

    public void loadModuleSettings(Context context) {
        // Rebuilds the static adViewMap from module_setting, one ModuleAccess per module name.
        // Clearing first means a null setting leaves the map empty.
        CommonUtilities.adViewMap.clear();

        String rawdata = getModuleSetting();
        if (rawdata != null) {
            // each entry describes one module and whether it is enabled
            JSONArray jsonArray;
            JSONObject jsonObject;
            try {
                jsonArray = new JSONArray(rawdata);
                for (int s = 0; s < jsonArray.length(); s++) {
                    jsonObject = jsonArray.getJSONObject(s);

                    String name = jsonObject.getString("module");
                    // enable must be exactly 'Y', case-sensitive, while systemEnable below accepts
                    // either case.
                    boolean enable = jsonObject.getString("enable").equals("Y");
                    // Defaults to true, so an entry without a systemEnable key still counts as
                    // system-enabled. The inner catch keeps such an entry from aborting the loop.
                    boolean systemEnable = true;
                    try {
                        systemEnable = jsonObject.getString("systemEnable").equalsIgnoreCase("Y");
                    } catch (JSONException e) {
                        Log.d("AccountSettingManager", "exception", e);
                    }
                    // A repeated module name overwrites the earlier entry.
                    CommonUtilities.adViewMap.put(name, new ModuleAccess(name, enable, systemEnable));
                }
            } catch (
                    Exception e) {
                // Any other failure, such as a missing module or enable key or an empty string,
                // stops the parse, and the entries already put remain.
                e.printStackTrace();
            }
        }
    }

    /**
     * Save available_pass data from server response
     *
     * @param available_pass
     */
    public void saveAvailablePass(String available_pass) {
        // remove all existing data
        if (prefs.getString("available_pass", null) != null) {
            editor.remove("available_pass");
        }
        // getAvailablePass returns this value unchanged.
        editor.putString("available_pass", available_pass);
        editor.commit();
    }

    /**
     * Save latest block details data from server response
     *
     * @param blockdetails
     */
    public void saveBlockDetails(String blockdetails) {
        // remove all existing data
        if (prefs.getString("blockdetails", null) != null) {
            editor.remove("blockdetails");
        }
        // Replaces only blockdetails. Both getContactList and getBlockList pick up the new value
        // on their next call.
        editor.putString("blockdetails", blockdetails);
        editor.commit();
    }

    /**
     * Save latest hardware_interlink data from server response
     *
     * @param hardware_interlink
     */
    public void saveHardwareInterlink(String hardware_interlink) {
        // remove all existing data
        if (prefs.getString("hardware_interlink", null) != null) {
            editor.remove("hardware_interlink");
        }
        // Replaces only hardware_interlink, which getInterlinkedHardwares parses.
        editor.putString("hardware_interlink", hardware_interlink);
        editor.commit();
    }

    /**
     * Clears all data from this manager's file.
     */
    public void clearAll() {
        // clear empties the whole file on commit, including is_live_server, so isLiveServer
        // reverts to true and every string getter returns null. The static maps in CommonUtilities
        // are not touched.
        editor.clear();
        editor.commit();
    }

    /**
     * Collects the currently saved settings into a map.
     */
    public HashMap<String, String> getSettingsSnapshot() {
        // Builds a fresh map of 24 keys on each call, and keys never saved map to null.
        // defect_report, accounting, neighbourhood_details, greeting_message and global_setting
        // are written by saveAllSettings but are not part of this map.
        HashMap<String, String> settingSnapshot = new HashMap<>();
        settingSnapshot.put("facility_availability", prefs.getString("facility_availability", null));
        settingSnapshot.put("facility_require_booking", prefs.getString("facility_require_booking", null));
        settingSnapshot.put("smartlock_availability", prefs.getString("smartlock_availability", null));
        settingSnapshot.put("smartlock_accessibility", prefs.getString("smartlock_accessibility", null));
        settingSnapshot.put("epicamera_availability", prefs.getString("epicamera_availability", null));
        settingSnapshot.put("blockdetails", prefs.getString("blockdetails", null));
        settingSnapshot.put("ble2_availability", prefs.getString("ble2_availability", null));
        settingSnapshot.put("ble2_accessibility", prefs.getString("ble2_accessibility", null));
        settingSnapshot.put("iadv_enable", prefs.getString("iadv_enable", null));
        settingSnapshot.put("iadv_suspended", prefs.getString("iadv_suspended", null));
        settingSnapshot.put("iadv_popup_fullscreen", prefs.getString("iadv_popup_fullscreen", null));
        settingSnapshot.put("iadv_bottom_banner", prefs.getString("iadv_bottom_banner", null));
        settingSnapshot.put("iadv_scroller_adv", prefs.getString("iadv_scroller_adv", null));
        settingSnapshot.put("blelift_availability", prefs.getString("blelift_availability", null));
        settingSnapshot.put("blelift_accessibility", prefs.getString("blelift_accessibility", null));
        settingSnapshot.put("emergency_contact", prefs.getString("emergency_contact", null));
        settingSnapshot.put("panic_enable", prefs.getString("panic_enable", null));
        settingSnapshot.put("panic_latitude", prefs.getString("panic_latitude", null));
        settingSnapshot.put("panic_longitude", prefs.getString("panic_longitude", null));
        settingSnapshot.put("panic_radius", prefs.getString("panic_radius", null));
        settingSnapshot.put("system_role", prefs.getString("system_role", null));
        settingSnapshot.put("block_level", prefs.getString("block_level", null));
        settingSnapshot.put("module_setting", prefs.getString("module_setting", null));
        settingSnapshot.put("force_update", prefs.getString("force_update", null));
        return settingSnapshot;
    }

    /**
     * Gets accounting value in Server response.
     *
     * @return String representing accounting value in Server response.
     */
    public String getAccounting() {
        // JSON object text that getPaymentGatewayType, getEnablePayment, getAccountingSoftwareType
        // and getAccountingValue parse.
        return prefs.getString("accounting", null);
    }

    /**
     * Gets accountingSoftwareType value in Server response.
     *
     * @return String representing accountingSoftwareType value in Server response.
     */
    public String getAccountingSoftwareType() {
        // Same lookup as getPaymentGatewayType, for accountingSoftwareType. getAccountingValue
        // does the same for any key.
        String rawData = getAccounting();
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject object = new JSONObject(rawData);
                return object.getString("accountingSoftwareType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Extract and add important contacts, from contact folders and loose contacts, into a list.
     *
     * @return list of important contacts, or null if nothing is saved
     */
    public ArrayList<HashMap<String, Object>> getImportantContactList(Context context) {
        String jsonString = getImportantContact();//get the data saved
        // Unlike getVisitorList, an empty string also returns null here.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        String contactId;
        String contactName;
        String contactDesc;
        String contactTel;
        String contactEmail;
        // put the jason data into an array of hashmap

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            //parse the jason of contact folder, contact and its contents
            //parse the [CONTACT_FOLDER]
            if (!jsonObject.getString("CONTACT_FOLDER").equalsIgnoreCase("null")) {
                // getJSONArray needs a real array here, whereas CONTACT and CONTACT_ONLY are
                // reparsed from their text, so they may also arrive as strings that hold an array.
                JSONArray jsonArray2 = jsonObject.getJSONArray("CONTACT_FOLDER");
                for (int l = 0; l < jsonArray2.length(); l++) {
                    JSONObject jsonObject2 = jsonArray2.getJSONObject(l);
                    //parse the [CONTACT]
                    if (!TextUtils.isEmpty(jsonObject2.getString("CONTACT")) && !jsonObject2.getString("CONTACT").equalsIgnoreCase("null")) {
                        JSONArray jsonArray3 = new JSONArray(jsonObject2.getString("CONTACT"));
                        for (int m = 0; m < jsonArray3.length(); m++) {
                            JSONObject jsonObject3 = jsonArray3.getJSONObject(m);
                            //parse the contact details
                            contactId = jsonObject3.getString("contactId");
                            contactName = jsonObject3.getString("contactName");
                            contactDesc = jsonObject3.getString("contactDesc");
                            contactTel = jsonObject3.getString("contactTel");
                            contactEmail = jsonObject3.getString("contactEmail");

                            HashMap<String, Object> item = new HashMap<>();
                            item.put("contactId", contactId);
                            item.put("contactName", contactName);
                            item.put("contactDesc", contactDesc);
                            item.put("contactTel", contactTel);
                            item.put("contactEmail", contactEmail);
                            data.add(item);
                        }
                    }
                }
            }
            // Loose contacts are appended after every folder contact, so the order is folder 1's
            // contacts, then folder 2's, and so on, then CONTACT_ONLY. This 'null' check is
            // case-sensitive, unlike the folder check.
            if (!jsonObject.getString("CONTACT_ONLY").equals("null")) {
                JSONArray jsonArray4 = new JSONArray(jsonObject.getString("CONTACT_ONLY"));
                for (int n = 0; n < jsonArray4.length(); n++) {
                    JSONObject jsonObject4 = jsonArray4.getJSONObject(n);
                    //parse the contact details
                    contactId = jsonObject4.getString("contactId");
                    contactName = jsonObject4.getString("contactName");
                    contactDesc = jsonObject4.getString("contactDesc");
                    contactTel = jsonObject4.getString("contactTel");
                    contactEmail = jsonObject4.getString("contactEmail");

                    HashMap<String, Object> item = new HashMap<>();
                    item.put("contactId", contactId);
                    item.put("contactName", contactName);
                    item.put("contactDesc", contactDesc);
                    item.put("contactTel", contactTel);
                    item.put("contactEmail", contactEmail);
                    data.add(item);
                }
            }

            //data will contain all the saved data
            Log.d("AccountSettingManager", "Important Contact list[" + data.size() + "]: " + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Once saved text exists this returns a list, possibly empty or partial. Null comes only
        // from the early return.
        return data;
    }

    /**
     * Extract data from the details of the interlinked Modules.
     */
    public ArrayList<HashMap<String, Object>> getInterlinkedHardwares(Context context) {
        String jsonString = getHardwareInterlink();//get the data saved
        // Only null returns null. Text that fails to parse gives an empty or partial list.
        if (jsonString == null) {
            Log.d("AccountSettingManager", "getInterlinkedHardwares: No saved data for interlinked hardware");
            return null;
        }
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();

        try {
            // detail values are kept across entries; each entry only overwrites the fields of its type
            String action;
            String type;
            String model = null;
            String lockname = null;
            String pairingCode = null;
            String password = null;
            String macAddress = null;
            String serialNo = null;
            String detail;

            JSONObject jsonObject;
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                action = jsonObject.getString("action");
                type = jsonObject.getString("type");
                // DETAIL is kept as raw text in the item and is also parsed into detailObject.
                detail = jsonObject.getString("DETAIL");

                JSONObject detailObject = new JSONObject(detail);
                // SMART_LOCK entries must carry model, name, pairingCode, password and serialNo;
                // other types need only macAddress. Example: a SMART_LOCK entry followed by an
                // entry of another type gives the second item the lock's model and name plus its
                // own macAddress.
                if (type.equals("SMART_LOCK")) {
                    model = detailObject.getString("model");
                    lockname = detailObject.getString("name");
                    pairingCode = detailObject.getString("pairingCode");
                    password = detailObject.getString("password");
                    serialNo = detailObject.getString("serialNo");

                } else {
                    macAddress = detailObject.getString("macAddress");
                }

                // Every item carries all nine keys, and any field that no entry so far has set is
                // null.
                HashMap<String, Object> item = new HashMap<>();
                item.put("action", action);
                item.put("type", type);
                item.put("DETAIL", detail);

                item.put("model", model);
                item.put("name", lockname);
                item.put("pairingCode", pairingCode);
                item.put("password", password);
                item.put("macAddress", macAddress);
                item.put("serialNo", serialNo);

                data.add(item);
            }

            return data;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Gets OCR region value.
     *
     * @return HashMap holding the OCR region's width, height, left, top, right and bottom values.
     */
    public HashMap<String, Object> getOcrRegion() {
        HashMap<String, Object> region = new HashMap<>();
        // Reads six int keys with fixed fallback values, which are boxed as Integer in the map. No
        // method in this class writes these keys.
        region.put("width_ocr", prefs.getInt("width_ocr", 1200));
        region.put("height_ocr", prefs.getInt("height_ocr", 1600));
        region.put("left_ocr", prefs.getInt("left_ocr", 134));
        region.put("top_ocr", prefs.getInt("top_ocr", 628));
        region.put("right_ocr", prefs.getInt("right_ocr", 988));
        region.put("bottom_ocr", prefs.getInt("bottom_ocr", 1169));
        return region;
    }

    /**
     * Parse resident's contacts from the various blocks, to a list to be used to generate searchable gate contact list.
     *
     * @return ArrayList representing the compiled gate contact list.
     */
    public ArrayList<HashMap<String, Object>> getContactList(Context context) {
        // Shares blockdetails with getBlockList but flattens it into one row per contact, tagged
        // with its block and unit names.
        String jsonString = getBlockDetails();
        if (jsonString == null) {
            // Toast.makeText needs a thread with a Looper, so this path must run on such a thread,
            // normally the main thread.
            Toast.makeText(context, "No saved data.", Toast.LENGTH_SHORT).show();
            return null;
        }
        ArrayList<HashMap<String, Object>> contactList = new ArrayList<>();
        try {
            JSONArray blockArray = new JSONArray(jsonString);
            for (int i = 0; i < blockArray.length(); i++) {
                JSONObject blockObj = blockArray.getJSONObject(i);
                String name = blockObj.getString("name");
                String unitString = blockObj.getString("Unit");
                // A block, unit or resident whose list is JSON null is skipped, so a block with no
                // units adds no rows. Example: one block with two units, one of which holds a
                // resident with three contacts, gives three rows.
                if (!unitString.equalsIgnoreCase("null")) {//Unit data exists
                    // getJSONArray requires a real array, and the toString round trip builds a
                    // separate JSONArray from the same content.
                    JSONArray unitArray = new JSONArray(blockObj.getJSONArray("Unit").toString());
                    for (int g = 0; g < unitArray.length(); g++) {
                        JSONObject unitObj = unitArray.getJSONObject(g);
                        String unit = unitObj.getString("unit");
                        String residentString = unitObj.getString("Residents");
                        if (!residentString.equalsIgnoreCase("null")) {//Resident data exists
                            JSONArray residentArray = new JSONArray(unitObj.getJSONArray("Residents").toString());
                            for (int p = 0; p < residentArray.length(); p++) {
                                JSONObject residentObj = residentArray.getJSONObject(p);
                                String residentContact = residentObj.getString("Contact");
                                if (!residentContact.equalsIgnoreCase("null")) {//Contact data exists
                                    JSONArray contactArray = new JSONArray(residentObj.getJSONArray("Contact").toString());
                                    for (int q = 0; q < contactArray.length(); q++) {
                                        JSONObject contactObj = contactArray.getJSONObject(q);
                                        // priority, name and mobile are all required; a contact
                                        // missing one throws, ends the whole parse, and leaves
                                        // only earlier rows.
                                        String priority = contactObj.getString("priority");
                                        String contactName = contactObj.getString("name");
                                        String mobile = contactObj.getString("mobile");

                                        HashMap<String, Object> data = new HashMap<>();
                                        data.put("blockName", name);
                                        data.put("unitName", unit);
                                        data.put("priority", priority);
                                        data.put("contactName", contactName);
                                        data.put("mobile", mobile);
                                        contactList.add(data);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Logs the row count and the full list at debug level.
            Log.d("AccountSettingManager", "Contact list[" + contactList.size() + "]: " + contactList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactList;
    }


    /**
     * Save latest lift details data from server response
     *
     * @param liftdetails
     * @param latest_update_ble_lift
     */
    public void saveLiftDetails(String liftdetails, String latest_update_ble_lift) {
        // remove all existing data
        if (prefs.getString("liftdetails", null) != null) {
            editor.remove("liftdetails");
        }
        // A null argument leaves liftdetails absent, so getLiftDetails then returns null.
        editor.putString("liftdetails", liftdetails);

        if (prefs.getString("latest_update_ble_lift", null) != null) {
            editor.remove("latest_update_ble_lift");
        }
        editor.putString("latest_update_ble_lift", latest_update_ble_lift);
        // Commits liftdetails and latest_update_ble_lift together.
        editor.commit();
    }

    /**
     * Extracts the saved block details into a nested list of blocks, units, residents and contacts.
     */
    public ArrayList<HashMap<String, Object>> getBlockList(Context context) {
        String jsonString = getBlockDetails();
        // Only null returns null. Unparseable text yields an empty list.
        if (jsonString == null) {
            Log.d("AccountSettingManager", "getBlockList: No saved data for resident's block list");
            return null;
        }
        // Each block map holds blockStreetId, type and name, plus unitList only when its Unit
        // value is not JSON null.
        ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();

        String blockStreetId;
        String type;
        String name;
        String propertyid;
        String resident;
        String residentId;
        String residentName;
        String residentRelation;
        String residentType;
        String unit;
        String status;

        // Both lists are declared outside the loops but replaced with fresh lists per block and
        // per unit, so no two blocks or units share a list.
        ArrayList<HashMap<String, Object>> residentList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> unitList = new ArrayList<>();
        try {
            JSONArray blockArray = new JSONArray(jsonString);
            for (int i = 0; i < blockArray.length(); i++) {
                JSONObject blockObj = blockArray.getJSONObject(i);
                blockStreetId = blockObj.getString("blockStreetId");
                type = blockObj.getString("type");
                name = blockObj.getString("name");
                String unitString = blockObj.getString("Unit");
                HashMap<String, Object> data = new HashMap<>();
                data.put("blockStreetId", blockStreetId);
                data.put("type", type);
                data.put("name", name);

                //parse the [UNIT] of a block
                if (!unitString.equalsIgnoreCase("null")) {//Unit data exists
                    JSONArray unitArray = new JSONArray(blockObj.getJSONArray("Unit").toString());
                    unitList = new ArrayList<>();
                    for (int r = 0; r < unitArray.length(); r++) {
                        JSONObject unitObj = unitArray.getJSONObject(r);
                        propertyid = unitObj.getString("propertyid");
                        unit = unitObj.getString("unit");
                        status = unitObj.getString("status");
                        String residentString = unitObj.getString("Residents");//Resident list under each unit
                        HashMap<String, Object> unitObjParam = new HashMap<>();
                        unitObjParam.put("propertyid", propertyid);
                        unitObjParam.put("unit", unit);
                        unitObjParam.put("status", status);

                        // A unit whose Residents value is JSON null gets no ResidentsList key.
                        if (!residentString.equalsIgnoreCase("null")) {//Resident data exists
                            JSONArray residentArray = new JSONArray(unitObj.getJSONArray("Residents").toString());
                            residentList = new ArrayList<>();
                            for (int j = 0; j < residentArray.length(); j++) {
                                JSONObject residentObj = residentArray.getJSONObject(j);
                                resident = residentObj.getString("Resident");
                                String contactString = residentObj.getString("Contact");//Contact list under each resident
                                HashMap<String, Object> residentParam = new HashMap<>();
                                // Resident holds an array of people. An entry whose Resident and
                                // Contact are both JSON null still adds an empty map to
                                // residentList.
                                if (!resident.equalsIgnoreCase("null")) {//Resident data exists
                                    JSONArray mResidentArray = new JSONArray(residentObj.getJSONArray("Resident").toString());
                                    ArrayList<HashMap<String, Object>> mResidentList = new ArrayList<>();
                                    for (int m = 0; m < mResidentArray.length(); m++) {
                                        JSONObject mResidentObj = mResidentArray.getJSONObject(m);
                                        residentId = mResidentObj.getString("residentId");
                                        residentName = mResidentObj.getString("residentName");
                                        residentRelation = mResidentObj.getString("residentRelation");
                                        residentType = mResidentObj.getString("residentType");
                                        // allowGuardView, like every field read here, is required;
                                        // a missing key aborts the whole parse.
                                        String allowGuardView = mResidentObj.getString("allowGuardView");

                                        HashMap<String, Object> mResidentParam = new HashMap<>();
                                        mResidentParam.put("residentId", residentId);
                                        mResidentParam.put("residentName", residentName);
                                        mResidentParam.put("residentType", residentType);
                                        mResidentParam.put("residentRelation", residentRelation);
                                        mResidentParam.put("allowGuardView", allowGuardView);
                                        mResidentList.add(mResidentParam);
                                    }
                                    residentParam.put("residentList", mResidentList);
                                }
                                if (!contactString.equalsIgnoreCase("null")) {//Contact data exists
                                    JSONArray contactArray = new JSONArray(residentObj.getJSONArray("Contact").toString());
                                    ArrayList<HashMap<String, Object>> contactList = new ArrayList<>();
                                    for (int n = 0; n < contactArray.length(); n++) {
                                        JSONObject contactObj = contactArray.getJSONObject(n);
                                        String contactId = contactObj.getString("contactId");
                                        String priority = contactObj.getString("priority");
                                        String contactName = contactObj.getString("name");
                                        String mobile = contactObj.getString("mobile");
                                        // Contacts here also carry contactId and shareContact,
                                        // which getContactList does not read.
                                        String shareContact = contactObj.getString("shareContact");

                                        HashMap<String, Object> contactParam = new HashMap<>();
                                        contactParam.put("contactId", contactId);
                                        contactParam.put("priority", priority);
                                        contactParam.put("contactName", contactName);
                                        contactParam.put("mobile", mobile);
                                        contactParam.put("shareContact", shareContact);
                                        contactList.add(contactParam);
                                    }
                                    residentParam.put("contactList", contactList);
                                }
                                residentList.add(residentParam);
                            }
                            unitObjParam.put("ResidentsList", residentList);

                        }
                        unitList.add(unitObjParam);
                    }
                    data.put("unitList", unitList);

                }
                // A block is added only after all its units are parsed, so an exception partway
                // through drops the block in progress and returns only the completed blocks.
                blockList.add(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return blockList;
    }

    /**
     * Generic form of getPaymentGatewayType and its siblings: returns the named key of the
     * accounting object as text, or an empty string when the data, the JSON or the key is missing.
     */
    public String getAccountingValue(String key) {
        String rawData = getAccounting();
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject object = new JSONObject(rawData);
                return object.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void setLiveServer(boolean value){
        // Stored as a boolean, unlike the other settings, and committed right away; clearAll
        // removes it again.
        editor.putBoolean("is_live_server", value);
        editor.commit();
    }

    // Other names the screens call these by.

    public void init() { cacheAvailability(); }
    /**
     * initialize, loadSettings() and getAccountSettings each return a fresh getSettingsSnapshot
     * map.
     */
    public HashMap<String, String> initialize() { return getSettingsSnapshot(); }
    public HashMap<String, String> loadSettings() { return getSettingsSnapshot(); }
    public HashMap<String, String> getAccountSettings() { return getSettingsSnapshot(); }
    /**
     * Overloads loadSettings by parameter: given a Context, it rebuilds adViewMap instead of
     * returning a snapshot.
     */
    public void loadSettings(Context context) { loadModuleSettings(context); }
    /**
     * Rebuilds adPolicyMap from system_role.
     */
    public void loadAppConfig(Context context) { loadAccessPermissions(context); }
    public String getForceUpdateConfig() { return getForceUpdate(); }
    /**
     * Returns the AllowOwnerToReport flag from defect_report.
     */
    public boolean canResidentCreateDefectReport() { return isOwnerAllowedToReport(); }
    /**
     * Returns the terminateUse flag of the first neighbourhood entry.
     */
    public boolean isModuleAccessRestricted() { return isTerminateUse(); }
    /**
     * Empties the whole preferences file, including is_live_server.
     */
    public void clear() { clearAll(); }
    /**
     * Replaces only blockdetails and leaves the other settings as they are.
     */
    public void setBlock(String blockdetails) { saveBlockDetails(blockdetails); }
    public void setRequiredIdentityType(String value) { saveRequiredIdentityType(value); }
    public void setRequiredGender(String value) { saveRequiredGender(value); }
    public void setRequiredMobile(String value) { saveRequiredMobile(value); }
    public void setRequiredApproval(String value) { saveRequiredApproval(value); }
    public void setVisitIntervalTime(String value) { saveVisitIntervalTime(value); }
    public void setWatermark(String value) { saveVisitWatermark(value); }
    public void setVisitorPassAvailable(String value) { saveAvailablePass(value); }
    public void setInterlinkWithHardware(String value) { saveHardwareInterlink(value); }
    public void setImportantContactsJson(String value) { saveImportantContact(value); }
    /**
     * The sync date is stored under latest_update, and getLastSyncDate reads it back.
     */
    public void setLastSyncDate(String value) { saveLatestUpdate(value); }
    public String getLastSyncDate() { return getLatestUpdate(); }
    public void setLockDetails(String lockdetails, String latestUpdate) { saveLockDetails(lockdetails, latestUpdate); }
    public void setLockDetailsMyVisit(String lockdetails, String latestUpdate) { saveLockDetailsMyVisit(lockdetails, latestUpdate); }
    /**
     * Returns liftdetails_myvisit, not liftdetails.
     */
    public String getVisitorLiftDetails() { return getLiftDetailsMyVisit(); }
    public void saveVisitorLiftDetails(String liftdetails, String latestUpdate) { saveLiftDetailsMyVisit(liftdetails, latestUpdate); }
    /**
     * Forwards to getContactList, so a missing blockdetails shows a Toast and needs a Looper
     * thread here too.
     */
    public ArrayList<HashMap<String, Object>> getBlockContacts(Context context) { return getContactList(context); }
    public ArrayList<HashMap<String, Object>> getImportantContacts(Context context) { return getImportantContactList(context); }
    public ArrayList<HashMap<String, Object>> getInterlinkHardware(Context context) { return getInterlinkedHardwares(context); }
    /**
     * Returns a new map on each call, so changing it does not alter the stored values.
     */
    public HashMap<String, Object> getOcrSettings() { return getOcrRegion(); }
}
