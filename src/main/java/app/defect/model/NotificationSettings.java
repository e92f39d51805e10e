/*
 * Keeps notification and dialog state in a private SharedPreferences file, as JSON-array strings
 * and "Y" flags, so screens can choose between showing a dialog and a system notification.
 * saveNotificationSettings records each incoming notification: it appends to notification_list,
 * dialog_type and the panic id list, and sets the flags. The getters parse these strings again on
 * every call. closePanic, closeModule, turnOffShowingNotification and turnOffNotifications remove
 * entries, and they drop the related flags once a list is empty. All writes go through one shared
 * Editor, and a JSON parse failure is printed and skipped, leaving the stored value as it was.
 */
package app.defect.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class provides a way for other classes to store notification settings to
 * internal storage so that we can decide whether to show dialog or show notification
 */
public class NotificationSettings {
    /**
     * Used to open the preferences file, and by clearAll and turnOffNotifications to get the
     * NotificationManager.
     */
    Context context;

    /**
     * Every method reads through prefs and writes through the single editor created in the
     * constructor; apply updates the in-memory values at once, so a read right after a write in
     * the same process sees the new value.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    int counter = 0;


    public NotificationSettings(Context context) {
        this.context = context;
        // Any instance opened with this file name shares the same stored data, whatever Context
        // created it.
        prefs = context.getSharedPreferences("iNeighbourNotificationPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * this method removes inactive notifications (the ones that are notification_showing == N)
     * from the shared preferences
     */
    private void clearInactiveNotifications() {

        Log.d("NotificationSettings", "before clearInactiveNotificationList getall: " + prefs.getAll());
        // With nothing stored there is nothing to prune, and the key stays absent.
        if (prefs.getString("notification_list", null) != null) {
            String notification_list = prefs.getString("notification_list", null);
            try {

                // Each element must be an object with a notification_showing key; a missing key
                // throws JSONException, which abandons the pruning and leaves the stored list
                // unchanged.
                JSONArray jsonNotificationList = new JSONArray(notification_list);
                JSONObject notificationObject;
                ArrayList<Integer> indexesToBeRemoved = new ArrayList<>();

                //we collate the array elements to be removed first so that the elements don't get shifted
                for (int i = jsonNotificationList.length() - 1; i >= 0; i--) {
                    notificationObject = jsonNotificationList.getJSONObject(i);
                    if (notificationObject.getString("notification_showing").equalsIgnoreCase("N")) {
                        indexesToBeRemoved.add(i);
                    }
                }
                // Example: for entries [N, Y, N] the indexes are collected as [2, 0]; removing
                // index 2 and then index 0 leaves [Y].
                for (int i = 0; i < indexesToBeRemoved.size(); i++) {
                    jsonNotificationList.remove(indexesToBeRemoved.get(i));
                }

                // An empty list is removed rather than stored as "[]", so callers that test the
                // key for null treat it as having no notifications.
                if (jsonNotificationList.length() > 0) {
                    editor.putString("notification_list", jsonNotificationList.toString()).apply();
                } else {
                    editor.remove("notification_list").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("NotificationSettings", "after clearInactiveNotificationList getall: " + prefs.getAll());
    }

    /**
     * this method saves the notification settings to the shared preferences
     */
    public void saveNotificationSettings(String notification_type, String id, String fcmId,
                                         String profileIdsSetting, boolean sameProfile, boolean showingDialog) {
        // Each call records one notification in up to three JSON lists and sets the matching
        // flags; notification_type must not be null, because it is compared with equalsIgnoreCase
        // before anything is written.
        Log.d("NotificationSettings", "before saveNotificationSettings getall: " + prefs.getAll());
        /**
         * save notification to the shared preferences if the notification type is related to panic
         * only save these notification to the shared preferences if the user is currently on the
         * same user profile and showing the dialog on the screen
         */

        if (!(notification_type.equalsIgnoreCase("MODULE_SETTING") || notification_type.equalsIgnoreCase("SYSTEM_ROLE_UPDATE") ||
                notification_type.equalsIgnoreCase("KEY_COLLECTION_RATING") || notification_type.equalsIgnoreCase("DEFECT_REPORT_RATING"))) {
            // The outer test keeps the four dialog-only types out of notification_list, and this
            // test lets every other type through, except that PANIC and PANIC_SIRENKIT pass only
            // when showingDialog and sameProfile are both true; for example, PANIC with
            // showingDialog true and sameProfile false is not stored.
            if (!(notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT"))
                    || (showingDialog && sameProfile)) {


                // The first stored notification starts a new array; later ones are appended in the
                // else branch below.
                if (prefs.getString("notification_list", null) == null) {
                    //notification
                    JSONArray jsonNotificationList = new JSONArray();
                    try {
                        // fcmId is stored as notification_id, which turnOffShowingNotification
                        // matches on and turnOffNotifications parses with Integer.parseInt.
                        // profile_ids is stored as a string that turnOffNotifications parses as a
                        // JSON array.
                        JSONObject notificationObject = new JSONObject();
                        notificationObject.put("notification_type", notification_type);
                        notificationObject.put("notification_id", fcmId);
                        notificationObject.put("notification_type_id", id);
                        notificationObject.put("profile_ids", profileIdsSetting);
                        notificationObject.put("same_profile", sameProfile);
                        // Every new entry starts as showing ("Y"); only turnOffShowingNotification
                        // changes it to "N".
                        notificationObject.put("notification_showing", "Y");

                        jsonNotificationList.put(notificationObject);

                        editor.putString("notification_list", jsonNotificationList.toString()).apply();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String notification_list = prefs.getString("notification_list", null);
                    try {
                        // If the stored string is not a valid JSON array, the exception skips the
                        // append and the stored list stays as it was.
                        JSONArray jsonNotificationList = new JSONArray(notification_list);
                        JSONObject notificationObject = new JSONObject();

                        notificationObject.put("notification_type", notification_type);
                        notificationObject.put("notification_id", fcmId);
                        notificationObject.put("notification_type_id", id);
                        notificationObject.put("profile_ids", profileIdsSetting);
                        notificationObject.put("same_profile", sameProfile);
                        notificationObject.put("notification_showing", "Y");

                        // Putting at index length() appends the entry at the end, so the list
                        // keeps arrival order.
                        jsonNotificationList.put(jsonNotificationList.length(), notificationObject);

                        editor.putString("notification_list", jsonNotificationList.toString()).apply();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // dialog_type holds the names of the six dialog types, in arrival order and without
        // duplicates; other types are mapped to -1 and left out.
        if (prefs.getString("dialog_type", null) == null) {

            //dialog
            JSONArray jsonDialogTypes = new JSONArray();

            int notificationType = -1;

            // The string switch is case-sensitive, unlike the equalsIgnoreCase checks above, so
            // "panic" maps to -1 and is not added as a dialog type.
            switch (notification_type) {

                case "PANIC":
                    notificationType = 0;
                    break;
                case "PANIC_SIRENKIT":
                    notificationType = 1;
                    break;
                case "MODULE_SETTING":
                    notificationType = 2;
                    break;
                case "SYSTEM_ROLE_UPDATE":
                    notificationType = 3;
                    break;
                case "KEY_COLLECTION_RATING":
                    notificationType = 4;
                    break;
                case "DEFECT_REPORT_RATING":
                    notificationType = 5;
                    break;
            }
            switch (notificationType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    jsonDialogTypes.put(notification_type);
                    break;
                default:
                    break;
            }

            // This is written even when nothing was added, so after the first call of any type the
            // key holds at least "[]" and later calls take the else branch.
            editor.putString("dialog_type", jsonDialogTypes.toString()).apply();

        } else {
            String dialog_type = prefs.getString("dialog_type", null);
            try {
                JSONArray jsonDialogTypes = new JSONArray(dialog_type);

                // The duplicate check applies to every dialog type, not just the panic ones;
                // equals compares the stored element with notification_type exactly.
                if (jsonDialogTypes.length() > 0) {
                    boolean isMultiplePanic = false;

                    for (int i = 0; i < jsonDialogTypes.length(); i++) {
                        if (jsonDialogTypes.get(i).equals(notification_type)) {
                            isMultiplePanic = true;
                        }
                    }

                    int notificationType = -1;

                    switch (notification_type) {

                        case "PANIC":
                            notificationType = 0;
                            break;
                        case "PANIC_SIRENKIT":
                            notificationType = 1;
                            break;
                        case "MODULE_SETTING":
                            notificationType = 2;
                            break;
                        case "SYSTEM_ROLE_UPDATE":
                            notificationType = 3;
                            break;
                        case "KEY_COLLECTION_RATING":
                            notificationType = 4;
                            break;
                        case "DEFECT_REPORT_RATING":
                            notificationType = 5;
                            break;
                    }
                    switch (notificationType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Example: with ["PANIC"] stored, another PANIC leaves the list
                            // unchanged, while MODULE_SETTING makes it ["PANIC","MODULE_SETTING"].
                            if (!isMultiplePanic) {
                                jsonDialogTypes.put(jsonDialogTypes.length(), notification_type);
                            }
                            break;
                        default:
                            break;
                    }

                } else {
                    // Reached when the stored array is "[]", such as after a first call with a
                    // non-dialog type.
                    int notificationType = -1;

                    switch (notification_type) {

                        case "PANIC":
                            notificationType = 0;
                            break;
                        case "PANIC_SIRENKIT":
                            notificationType = 1;
                            break;
                        case "MODULE_SETTING":
                            notificationType = 2;
                            break;
                        case "SYSTEM_ROLE_UPDATE":
                            notificationType = 3;
                            break;
                        case "KEY_COLLECTION_RATING":
                            notificationType = 4;
                            break;
                        case "DEFECT_REPORT_RATING":
                            notificationType = 5;
                            break;
                    }
                    switch (notificationType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            jsonDialogTypes.put(notification_type);
                            break;
                        default:
                            break;
                    }
                }
                // The list is rewritten even if unchanged, which normalises the stored string to
                // the array's own toString form.
                editor.putString("dialog_type", jsonDialogTypes.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * check if there are any notification with panic button or siren kit
         */
        if (prefs.getString("panic_or_sirenkit", null) == null) {

            //panic or sirenkit

            if (notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT")) {
                // Once set, panic_or_sirenkit stays "Y" until closePanic or closeModule removes
                // it, or clearAll empties the file.
                editor.putString("panic_or_sirenkit", "Y").apply();
            }
        } else {
            if (prefs.getString("panic_or_sirenkit", null) == null) {

                if (notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT")) {
                    editor.putString("panic_or_sirenkit", "Y").apply();
                }
            }
        }

        if (prefs.getString("module_or_system", null) == null) {

            //module or system

            if (notification_type.equalsIgnoreCase("MODULE_SETTING") || notification_type.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                // module_or_system is removed by closeModule when a module or system dialog is
                // listed, or by closePanic when dialog_type becomes empty.
                editor.putString("module_or_system", "Y").apply();
            }
        } else {
            if (prefs.getString("module_or_system", null) == null) {

                if (notification_type.equalsIgnoreCase("MODULE_SETTING") || notification_type.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                    editor.putString("module_or_system", "Y").apply();
                }
            }
        }

        if (prefs.getString("rate_and_review", null) == null) {

            //rate_and_review

            if (notification_type.equalsIgnoreCase("KEY_COLLECTION_RATING") || notification_type.equalsIgnoreCase("DEFECT_REPORT_RATING")) {
                // The rate_and_review flag is set for the two rating types, and in this class only
                // clearAll removes it.
                editor.putString("rate_and_review", "Y").apply();
            }
        } else {
            if (prefs.getString("rate_and_review", null) == null) {

                if (notification_type.equalsIgnoreCase("KEY_COLLECTION_RATING") || notification_type.equalsIgnoreCase("DEFECT_REPORT_RATING")) {
                    editor.putString("rate_and_review", "Y").apply();
                }
            }
        }

        if (prefs.getString("dialog_on_hold", null) == null) {

            //dialog_on_hold

            if (notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT")) {
                // dialog_on_hold is set by the same panic types as panic_or_sirenkit, but it is
                // cleared through closeModule or through closePanic emptying dialog_type.
                editor.putString("dialog_on_hold", "Y").apply();
            }
        } else {
            if (prefs.getString("dialog_on_hold", null) == null) {

                if (notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT")) {
                    editor.putString("dialog_on_hold", "Y").apply();
                }
            }
        }

        if (prefs.getString("dialog_triggered", null) == null) {

            //dialog_triggered
            if (notification_type.equalsIgnoreCase("MODULE_SETTING") || notification_type.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                // dialog_triggered can also be dropped on its own with clearDialogTriggered.
                editor.putString("dialog_triggered", "Y").apply();
            }
        } else {
            if (prefs.getString("dialog_triggered", null) == null) {

                if (notification_type.equalsIgnoreCase("MODULE_SETTING") || notification_type.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                    editor.putString("dialog_triggered", "Y").apply();
                }
            }
        }

        // panic_or_sirenkit_id_list holds the id argument (stored as notification_type_id in the
        // notification entry), not fcmId; closePanic removes ids from it.
        if (prefs.getString("panic_or_sirenkit_id_list", null) == null) {

            //panic_or_sirenkit_id_list

            if (notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT")) {
                JSONArray jsonPanicOrSirenkitList = new JSONArray();

                jsonPanicOrSirenkitList.put(id);


                editor.putString("panic_or_sirenkit_id_list", jsonPanicOrSirenkitList.toString()).apply();
            }
        } else {
            if (notification_type.equalsIgnoreCase("PANIC") || notification_type.equalsIgnoreCase("PANIC_SIRENKIT")) {
                String panicIdList = prefs.getString("panic_or_sirenkit_id_list", null);
                try {
                    JSONArray jsonPanicIdList = new JSONArray(panicIdList);

                    // Ids are appended without a duplicate check; for example, ["7"] with id "7"
                    // becomes ["7","7"].
                    jsonPanicIdList.put(jsonPanicIdList.length(), id);

                    editor.putString("panic_or_sirenkit_id_list", jsonPanicIdList.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("NotificationSettings", "after saveNotificationSettings getall: " + prefs.getAll());
    }

    /**
     * this method returns the first saved dialog type that should be shown
     * for the given system module and user role
     */
    public String getDialogType(String systemModule, String curUserRole) {
        // Returns "" rather than null when dialog_type is absent, when nothing matches or when
        // parsing fails.
        String returnVal = "";
        if (prefs.getString("dialog_type", null) != null) {
            String dialog_type = prefs.getString("dialog_type", null);
            JSONArray jsonDialogTypes;
            try {
                jsonDialogTypes = new JSONArray(dialog_type);

                // For module "MS", residents and resident owners get only MODULE_SETTING, and
                // other roles get the first MODULE_SETTING or SYSTEM_ROLE_UPDATE. Any other module
                // returns the first element of any type. Example: for
                // ["PANIC","SYSTEM_ROLE_UPDATE"], MS with RESIDENT gives "", MS with another role
                // gives "SYSTEM_ROLE_UPDATE", and another module gives "PANIC".
                for (int i = 0; i < jsonDialogTypes.length(); i++) {
                    if (systemModule.equalsIgnoreCase("MS")) {
                        if (curUserRole.equalsIgnoreCase("RESIDENT") || curUserRole.equalsIgnoreCase("RESIDENTOWNER")) {
                            if (jsonDialogTypes.getString(i).equalsIgnoreCase("MODULE_SETTING")) {
                                return jsonDialogTypes.getString(i);
                            }
                        } else {
                            if (jsonDialogTypes.getString(i).equalsIgnoreCase("MODULE_SETTING")
                                    || jsonDialogTypes.getString(i).equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                                return jsonDialogTypes.getString(i);
                            }
                        }
                    } else {
                        return jsonDialogTypes.getString(i);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return returnVal;
    }

    /**
     * this method updates the notification showing property in the shared preferences
     */
    public void turnOffShowingNotification(String notificationId) {
        Log.d("NotificationSettings", "before turnOffShowingNotificationInList getall: " + prefs.getAll());

        //find the notification in the list and set notification_showing to N
        if (prefs.getString("notification_list", null) != null) {
            // Only notification_list is touched; the dialog_type and panic id lists are left as
            // they are.
            String notification_list = prefs.getString("notification_list", null);
            try {
                JSONArray jsonNotificationList = new JSONArray(notification_list);
                JSONObject notificationObject;

                // Every entry whose notification_id matches, ignoring case, is marked; an entry
                // without notification_id throws and aborts the whole update.
                for (int i = 0; i < jsonNotificationList.length(); i++) {
                    notificationObject = jsonNotificationList.getJSONObject(i);

                    if (notificationObject.getString("notification_id").equalsIgnoreCase(notificationId)) {
                        notificationObject.put("notification_showing", "N");
                    }
                }

                // The marked list must be written before the pruning call, because
                // clearInactiveNotifications reads notification_list back from prefs rather than
                // taking this array.
                editor.putString("notification_list", jsonNotificationList.toString()).apply();

                // The net effect is that matching entries leave the list, and the key is removed
                // if none remain.
                clearInactiveNotifications();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d("NotificationSettings", "after turnOffShowingNotificationInList getall: " + prefs.getAll());
    }

    /**
     * this method returns the list of saved notifications in its raw string format
     */
    public String getNotificationList() {
        // Never returns null; an absent key gives "", which turnOffNotifications checks for before
        // parsing.
        String returnVal = "";
        if (prefs.getString("notification_list", null) != null) {
            returnVal = prefs.getString("notification_list", null);
        }

        Log.d("NotificationSettings", "getNotificationList getall: " + prefs.getAll());

        return returnVal;
    }


    public boolean isModuleOrSystem() {

        // True only when the stored value equals "Y" ignoring case; an absent key gives false.
        if (prefs.getString("module_or_system", null) != null) {
            String returnVal = prefs.getString("module_or_system", null);
            if (returnVal != null) {
                if (returnVal.equalsIgnoreCase("Y")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPanicOrSirenkit() {

        if (prefs.getString("panic_or_sirenkit", null) != null) {
            String returnVal = prefs.getString("panic_or_sirenkit", null);
            if (returnVal != null) {
                if (returnVal.equalsIgnoreCase("Y")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDialogOnHold() {

        if (prefs.getString("dialog_on_hold", null) != null) {
            String returnVal = prefs.getString("dialog_on_hold", null);
            if (returnVal != null) {
                if (returnVal.equalsIgnoreCase("Y")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDialogTriggered() {

        if (prefs.getString("dialog_triggered", null) != null) {
            String returnVal = prefs.getString("dialog_triggered", null);
            if (returnVal != null) {
                if (returnVal.equalsIgnoreCase("Y")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearDialogTriggered() {
        if (prefs.getString("dialog_triggered", null) != null) {
            // Removing only when present avoids queuing an edit for a key that does not exist.
            editor.remove("dialog_triggered").apply();
        }
    }

    public void closeModule() {
        Log.d("NotificationSettings", "before close module getall: " + prefs.getAll());
        // This check has to run before dialog_type is pruned below, since the pruning removes
        // exactly the two types it looks for.
        if (containsDialogType("MODULE_SETTING") || containsDialogType("SYSTEM_ROLE_UPDATE")) {
            editor.remove("module_or_system").apply();
            editor.remove("dialog_triggered").apply();
            editor.remove("dialog_on_hold").apply();
        }

        if (prefs.getString("dialog_type", null) != null) {
            String dialog_type = prefs.getString("dialog_type", null);
            JSONArray jsonDialogTypes;
            try {
                jsonDialogTypes = new JSONArray(dialog_type);

                ArrayList<Integer> indexesToBeRemoved = new ArrayList<>();

                //we collate the array elements to be removed first so that the elements don't get shifted
                for (int i = jsonDialogTypes.length() - 1; i >= 0; i--) {
                    // Matching is exact and case-sensitive, consistent with how
                    // saveNotificationSettings stores these names.
                    if (jsonDialogTypes.get(i).equals("MODULE_SETTING") || jsonDialogTypes.get(i).equals("SYSTEM_ROLE_UPDATE")) {
                        indexesToBeRemoved.add(i);
                    }
                }
                // Indexes were collected highest first, so each removal leaves the positions still
                // to be removed unchanged.
                for (int i = 0; i < indexesToBeRemoved.size(); i++) {
                    jsonDialogTypes.remove(indexesToBeRemoved.get(i));
                }

                // Example: ["PANIC","MODULE_SETTING"] becomes ["PANIC"] and keeps the panic flag;
                // ["MODULE_SETTING"] becomes empty, which removes dialog_type and
                // panic_or_sirenkit together.
                if (jsonDialogTypes.length() > 0) {
                    editor.putString("dialog_type", jsonDialogTypes.toString()).apply();
                } else {
                    editor.remove("dialog_type").apply();
                    editor.remove("panic_or_sirenkit").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("NotificationSettings", "after close module getall: " + prefs.getAll());
    }

    public String getActivityName() {
        // Returns null if no activity name has been stored, or if clearAll has since emptied the
        // file.
        return prefs.getString("activity_name", null);
    }

    public void setActivityName(String activityName) {
        editor.putString("activity_name", activityName);
        // commit writes synchronously, unlike the apply calls elsewhere, and it also writes any
        // other edits still pending on the shared editor.
        editor.commit();
    }

    public void clearAll() {
        // clear drops every key in this file, including activity_name, and then the notifications
        // this app has posted are cancelled.
        editor.clear();
        editor.commit();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system service lookup can return null, so the cancelling is skipped in that case
        // while the preferences are still cleared.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public boolean containsDialogType(String key) {
        // Matching is exact and case-sensitive; an absent key or a parse failure gives false.
        if (prefs.getString("dialog_type", null) != null) {
            String dialog_type = prefs.getString("dialog_type", null);
            JSONArray jsonDialogTypes;
            try {
                jsonDialogTypes = new JSONArray(dialog_type);

                for (int i = 0; i < jsonDialogTypes.length(); i++) {
                    if (jsonDialogTypes.get(i).equals(key)) {
                        return true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    public void turnOffNotifications(String notificationSettingsList, String role, String unitIds) {
        // turnOffList maps each notification type to itself, so only its values are used, as a set
        // of types to cancel.
        HashMap<String, String> turnOffList;
        ArrayList<String> categoryList = new ArrayList<>();
        HashMap<String, String> notificationTypeList = new HashMap<>();

        try {
            // notificationSettingsList must be a JSON array of objects; a parse failure here, or
            // in unitIds, is caught at the end and nothing is cancelled.
            JSONArray jsonNotificationSetting = new JSONArray(notificationSettingsList);
            JSONObject jsonNotificationSettingObject;
            for (int i = 0; i < jsonNotificationSetting.length(); i++) {
                jsonNotificationSettingObject = jsonNotificationSetting.getJSONObject(i);
                // With role "MODULE_SETTING", each object gives a module name and an enable flag,
                // and a module counts as turned off when enable is "N" ignoring case.
                if (role.equalsIgnoreCase("MODULE_SETTING")) {
                    String module_setting = jsonNotificationSettingObject.getString("module");
                    if (jsonNotificationSettingObject.getString("enable").equalsIgnoreCase("N")) {
                        categoryList.add(module_setting);
                    }
                } else {
                    // For any other role, ACCESS is parsed as an array of objects, and each
                    // becomes a category named title + "_" + module; for example, title
                    // "FACILITY_BOOKING" with module "MANAGE_FACILITY_BOOKING" gives
                    // "FACILITY_BOOKING_MANAGE_FACILITY_BOOKING". It is turned off unless
                    // allowView is exactly "1".
                    String access_rights = jsonNotificationSettingObject.getString("ACCESS");
                    JSONArray jsonAccessRights = new JSONArray(access_rights);
                    for (int j = 0; j < jsonAccessRights.length(); j++) {
                        JSONObject jsonAccessObject = jsonAccessRights.getJSONObject(j);
                        String title = jsonAccessObject.getString("title") + "_" + jsonAccessObject.getString("module");
                        if (!jsonAccessObject.getString("allowView").equals("1")) {
                            categoryList.add(title);
                        }
                    }
                }
            }

            Log.d("NotificationSettings", "categoryList: " + categoryList);

            turnOffList = mapCategoriesToTypes(categoryList);

            // unitIds must be a JSON array of id strings; these are compared with each
            // notification's profile_ids.
            JSONArray jsonUnitIds = new JSONArray(unitIds);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                //get all the notifications
                String notification_list = getNotificationList();
                JSONArray jsonNotificationList;
                if (notification_list != null) {
                    try {
                        // An empty string means getNotificationList found nothing stored, so there
                        // is nothing to cancel.
                        if (!notification_list.equalsIgnoreCase("")) {
                            jsonNotificationList = new JSONArray(notification_list);

                            JSONObject notificationObject;
                            //cancel each notification if it matches
                            for (int i = 0; i < jsonNotificationList.length(); i++) {
                                notificationObject = jsonNotificationList.getJSONObject(i);

                                String notification_type = notificationObject.getString("notification_type");
                                String notification_id = notificationObject.getString("notification_id");
                                String profile_ids = notificationObject.getString("profile_ids");

                                boolean shouldCancelNotification = false;

                                // A notification is cancelled only if its type was turned off and
                                // one of its profile ids matches one of the unit ids, ignoring
                                // case; for example, unit ids ["A1","B2"] and profile_ids ["b2"]
                                // match.
                                if (turnOffList.containsValue(notification_type)) {
                                    JSONArray jsonProfileIds = new JSONArray(profile_ids);
                                    for (int j = 0; j < jsonUnitIds.length(); j++) {
                                        // After a match, the remaining unit ids are skipped,
                                        // because the decision is already made.
                                        if (shouldCancelNotification) {
                                            continue;
                                        }

                                        String unitId = jsonUnitIds.getString(j);

                                        for (int k = 0; k < jsonProfileIds.length(); k++) {
                                            if (unitId.equalsIgnoreCase(jsonProfileIds.getString(k))) {
                                                shouldCancelNotification = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (shouldCancelNotification) {
                                    // The type serves as the notification tag and the parsed
                                    // notification_id as its numeric id, so both must be the same
                                    // values the notification was posted with; notification_id
                                    // must parse as an int.
                                    notificationManager.cancel(notification_type, Integer.parseInt(notification_id));
                                    // Example: for [X, Y] with X cancelled at i = 0, i becomes -1
                                    // and the loop's increment brings it back to 0, which now
                                    // holds Y.
                                    jsonNotificationList.remove(i);
                                    //the next element has shifted into this index
                                    i--;
                                }
                            }

                            // The pruned list is saved first, and any entries already marked "N"
                            // are then removed by the cleanup, which reads back the saved list.
                            editor.putString("notification_list", jsonNotificationList.toString()).apply();
                            clearInactiveNotifications();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts category names to an int code and then to the notification types they cover;
     * duplicate categories simply put the same keys again.
     */
    private HashMap<String, String> mapCategoriesToTypes(ArrayList<String> categoryList) {
        HashMap<String, String> turnOffList = new HashMap<>();
        for (int i = 0; i < categoryList.size(); i++) {
            int category = -1;
            // The match is case-sensitive, and names not listed keep code -1.
            switch (categoryList.get(i)) {
                case "GREETING_MESSAGE":
                    category = 0;
                    break;
                case "PANIC_BUTTON":
                    category = 1;
                    break;
                case "REPORT_EMERGENCY_EVENT_HISTORY":
                    category = 2;
                    break;
                case "ANNOUNCEMENTS":
                    category = 3;
                    break;
                case "NEIGHBOUR_ANNOUNCEMENTS":
                    category = 4;
                    break;
                case "CONTACTS":
                    category = 5;
                    break;
                case "NEIGHBOUR_CONTACTS":
                    category = 27;
                    break;
                case "NEIGHBOUR_DOCUMENTS":
                    category = 26;
                    break;
                case "E-DOCUMENTS":
                    category = 6;
                    break;
                case "FACILITIES":
                    category = 7;
                    break;
                case "FACILITY_BOOKING_MANAGE_FACILITY_BOOKING":
                    category = 8;
                    break;
                case "MANAGE_EVENT":
                    category = 9;
                    break;
                case "NEIGHBOUR_MANAGE_EVENT":
                    category = 10;
                    break;
                case "E-POLLING":
                    category = 11;
                    break;
                case "NEIGHBOUR_E_POLLING":
                    category = 12;
                    break;
                case "INCIDENT_REPORT":
                    category = 13;
                    break;
                case "REPORT_INCIDENT_REPORT":
                    category = 14;
                    break;
                case "E-BILLING":
                    category = 15;
                    break;
                case "ACCOUNT_STATEMENT":
                    category = 16;
                    break;
                case "SMART_BARRIER":
                    category = 17;
                    break;
                case "SMART_LOCK":
                    category = 18;
                    break;
                case "EPICAMERA":
                    category = 19;
                    break;
                case "BLE_LIFT":
                    category = 20;
                    break;
                case "SECURITY_COMPANY_PROFILE":
                    category = 21;
                    break;
                case "SECURITY_SECURITY_GUARDS":
                    category = 22;
                    break;
                case "NEIGHBOUR_MANAGE_UNIT":
                    category = 23;
                    break;
                case "VISITOR_MANAGE_VISITOR":
                    category = 24;
                    break;
                case "NEIGHBOUR_COMMITTEE_MEMBER":
                    category = 25;
                    break;
                case "NEIGHBOUR_PROFILE":
                    category = 28;
                    break;
                case "DEFECT_REPORT":
                    category = 29;
                    break;
                case "REPORT_DEFECT_REPORT":
                    category = 30;
                    break;
            }

            // Codes 0, 5, 6, 17 to 24 and 26 to 28 have no case here, so those categories add no
            // types; for example, ["PANIC_BUTTON","CONTACTS"] yields only the five panic types.
            switch (category) {
                // PANIC_BUTTON and REPORT_EMERGENCY_EVENT_HISTORY both turn off the same panic
                // family, including the comment and cancel variants.
                case 1:
                case 2:
                    //panic
                    turnOffList.put("PANIC_COMMENT", "PANIC_COMMENT");
                    turnOffList.put("PANIC", "PANIC");
                    turnOffList.put("PANIC_CANCEL", "PANIC_CANCEL");
                    turnOffList.put("PANIC_SIRENKIT", "PANIC_SIRENKIT");
                    turnOffList.put("PANIC_CANCEL_SIRENKIT", "PANIC_CANCEL_SIRENKIT");
                    break;
                case 3:
                case 4:
                    //announcement
                    turnOffList.put("ANNOUNCEMENT", "ANNOUNCEMENT");
                    turnOffList.put("ANNOUNCEMENT_EDIT", "ANNOUNCEMENT_EDIT");
                    turnOffList.put("ANNOUNCEMENT_UNPLISHED", "ANNOUNCEMENT_UNPLISHED");
                    break;
                case 7:
                case 8:
                    //facility booking
                    turnOffList.put("FACILITY_BOOKING", "FACILITY_BOOKING");
                    break;
                case 9:
                case 10:
                    //manage event
                    turnOffList.put("EVENT", "EVENT");
                    turnOffList.put("EVENT_NOTICE", "EVENT_NOTICE");
                    turnOffList.put("EVENT_INQUIRY", "EVENT_INQUIRY");
                    break;
                case 11:
                case 12:
                    //e-polling
                    turnOffList.put("EPOLLING_CREATED", "EPOLLING_CREATED");
                    turnOffList.put("EPOLLING_PUBLISHED", "EPOLLING_PUBLISHED");
                    turnOffList.put("EPOLLING_EXPIRED", "EPOLLING_EXPIRED");
                    turnOffList.put("EPOLLING_VOTED", "EPOLLING_VOTED");
                    turnOffList.put("EPOLLING_REMINDER_EXPIRED", "EPOLLING_REMINDER_EXPIRED");
                    turnOffList.put("EPOLLING_REMINDER_VOTED", "EPOLLING_REMINDER_VOTED");
                    turnOffList.put("EPOLLING_REMINDER_UNVOTED", "EPOLLING_REMINDER_UNVOTED");
                    turnOffList.put("EPOLLING_CANCELLED", "EPOLLING_CANCELLED");
                    turnOffList.put("EPOLLING_EDIT", "EPOLLING_EDIT");
                    break;
                case 13:
                case 14:
                    //incident report
                    turnOffList.put("REPORT", "REPORT");
                    break;
                // Billing and account statement each map on their own rather than sharing a case
                // with another category.
                case 15:
                    //billing
                    turnOffList.put("INVOICE", "INVOICE");
                    turnOffList.put("INVOICE_REMINDER", "INVOICE_REMINDER");
                    break;
                case 16:
                    //statement
                    turnOffList.put("ACC_STATEMENT", "ACC_STATEMENT");
                    break;
                case 25:
                    //committee member
                    turnOffList.put("COMMITTEE_MEMBER", "COMMITTEE_MEMBER");
                    break;
                // The defect report family includes DEFECT_REPORT_RATING, which is also one of the
                // dialog types in dialog_type.
                case 29:
                case 30:
                    //defect report
                    turnOffList.put("DEFECT_REPORT_ADMIN", "DEFECT_REPORT_ADMIN");
                    turnOffList.put("DEFECT_REPORT_RESIDENT", "DEFECT_REPORT_RESIDENT");
                    turnOffList.put("DEFECT_REPORT_RATING", "DEFECT_REPORT_RATING");
                    turnOffList.put("DEFECT_REPORT_REMINDER", "DEFECT_REPORT_REMINDER");
                    break;
            }
        }

        Log.d("NotificationSettings", "turnOffList: " + turnOffList);
        return turnOffList;
    }

    public void closePanic(String notfType, String id) {
        Log.d("NotificationSettings", "before close panic getall: " + prefs.getAll());
        // As in closeModule, this is checked before dialog_type is edited below, since that edit
        // may remove the panic type being tested.
        if (containsDialogType("PANIC") || containsDialogType("PANIC_SIRENKIT")) {
            editor.remove("panic_or_sirenkit").apply();
        }

        if (prefs.getString("panic_or_sirenkit_id_list", null) != null) {

            Log.d("NotificationSettings", "panic id to be removed: " + id);
            String panic_or_sirenkit_id_list = prefs.getString("panic_or_sirenkit_id_list", null);
            try {
                JSONArray jsonPanicOrSirenkitList = new JSONArray(panic_or_sirenkit_id_list);

                // The id is compared ignoring case, while ids are stored exactly as
                // saveNotificationSettings received them.
                for (int i = 0; i < jsonPanicOrSirenkitList.length(); i++) {
                    if (jsonPanicOrSirenkitList.getString(i).equalsIgnoreCase(id)) {
                        jsonPanicOrSirenkitList.remove(i);
                    }
                }

                // An emptied id list is removed, so the next panic starts a fresh array in
                // saveNotificationSettings.
                if (jsonPanicOrSirenkitList.length() > 0) {
                    editor.putString("panic_or_sirenkit_id_list", jsonPanicOrSirenkitList.toString()).apply();
                } else {
                    editor.remove("panic_or_sirenkit_id_list").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (prefs.getString("dialog_type", null) != null) {
            String dialog_type = prefs.getString("dialog_type", null);
            JSONArray jsonDialogTypes;
            try {
                jsonDialogTypes = new JSONArray(dialog_type);
                // notfType is matched exactly; since saveNotificationSettings never adds a type
                // twice, at most one entry matches.
                for (int i = 0; i < jsonDialogTypes.length(); i++) {
                    if (jsonDialogTypes.get(i).equals(notfType)) {
                        jsonDialogTypes.remove(i);
                    }
                }

                // When no dialog types remain, the module and dialog flags are cleared together
                // with the list; panic_or_sirenkit was already handled above.
                if (jsonDialogTypes.length() > 0) {
                    editor.putString("dialog_type", jsonDialogTypes.toString()).apply();
                } else {
                    editor.remove("dialog_type").apply();
                    editor.remove("module_or_system").apply();
                    editor.remove("dialog_on_hold").apply();
                    editor.remove("dialog_triggered").apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d("NotificationSettings", "after close panic getall: " + prefs.getAll());
    }

    // Other names the screens call these by.

    public boolean refresh() { return isPanicOrSirenkit(); }
    /**
     * Each of these calls straight through to one method above: isPanicEnabled reads
     * module_or_system, isPanicActive reads dialog_on_hold and isSettingPending reads
     * dialog_triggered, while refresh just above reads panic_or_sirenkit.
     */
    public boolean isPanicEnabled() { return isModuleOrSystem(); }
    public boolean isPanicActive() { return isDialogOnHold(); }
    public boolean isSettingPending() { return isDialogTriggered(); }
    public void clearPending() { clearDialogTriggered(); }
    /**
     * Goes through setActivityName, so it writes synchronously with commit.
     */
    public void setCaller(String activityName) { setActivityName(activityName); }
    /**
     * Both names call getDialogType with the same arguments, so they always return the same value.
     */
    public String getSettingType(String systemModule, String curUserRole) { return getDialogType(systemModule, curUserRole); }
    public String getModuleSettingType(String systemModule, String curUserRole) { return getDialogType(systemModule, curUserRole); }
    /**
     * The entry is first marked "N" and then pruned, so it leaves notification_list rather than
     * staying marked.
     */
    public void markAsRead(String notificationId) { turnOffShowingNotification(notificationId); }
    /**
     * notfType is removed from dialog_type and id from the panic id list, as in closePanic.
     */
    public void markHandled(String notfType, String id) { closePanic(notfType, id); }
    /**
     * Despite its name, this changes state: it removes the module and system dialog entries and
     * their flags through closeModule.
     */
    public void updateSettings() { closeModule(); }
}
