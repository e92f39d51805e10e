/*
 * Shows the installed and latest app version and runs a system update that rewrites device
 * contacts from server data. Opening the screen reads the installed version name and starts
 * AppVersionTask, which reveals the latest version row and the store button when the server's
 * version differs. The update button checks contact permissions, then chains CompanyContactsTask,
 * AccountSettingTask and syncContacts. That chain saves contacts and account settings, deletes the
 * contacts an earlier sync labelled and inserts the stored ones, all under one progress dialog
 * that ends in a result dialog. The tasks share fields such as responseMap, requestSucceeded and
 * requestParams, so they rely on running one after another.
 */
package app.visitor.walkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects FRAGMENT_FROM in its arguments; onCreate and the back button read it to set fragmentType
 * and to choose how to leave.
 */
public class UpdateDetailsFragment extends Fragment  {

    private static final String TAG = "UpdateDetailsFragment";
    private String fromFragment;
    /**
     * Static, so the value outlives this instance. onCreate sets NOTIFICATION_FRAGMENT when opened
     * from NotificationFragment and HOME_FRAGMENT otherwise, and leaves it unchanged when there
     * are no arguments.
     */
    public static String fragmentType = "";

    private TextView currentVersionText;
    private TextView latestVersionText;
    private TextView latestUpdateText;
    private TextView hostNameText;

    private LinearLayout latestVersionLayout;

    private Button appUpdateButton;
    private Button systemUpdateButton;
    private ImageButton backButton;

    /**
     * Written by whichever task ran last. Each task overwrites these in doInBackground and reads
     * requestSucceeded again in its onPostExecute, so two tasks must not run at the same time.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;
    String errorMessage,token,userType;
    JSONArray dataArray;
    String contactsData;

    SessionManager sessionHelper;
    AccountSettingManager settingsStore;

    /**
     * Block contacts read back from settings in AccountSettingTask.onPostExecute. Each map's
     * unitName, contactName and mobile become one device contact in syncContacts.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();
    /**
     * Filled while parsing account settings. The parse loop overwrites them for each data entry,
     * so the last entry's values are the ones saved.
     */
    private String blockName,extraField,watermark,visitorPassAvailable,
            interlinkHardware,requiredIdentityType,requiredGender,requiredMobile,requiredApproval,visitIntervalTime;


    /**
     * Each task replaces this with a new instance at the start of its background work.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * Progress dialog created by showProgressDialog when the contact chain starts. It is closed by
     * dismissProgressThenShowResult or on a network error in fetchAccountSettings.
     */
    private AlertDialog pd1;
    /**
     * Set once the user is sent to the app settings screen, so onResume then re-checks read
     * permission and starts the sync. Nothing clears it, so each later resume with the permission
     * granted runs the sync again.
     */
    private boolean flag = false;
    /**
     * Index 0 is read and index 1 is write; both are always requested together with request code
     * 100.
     */
    String[] permissions = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    /**
     * Private preferences that record, per permission name, that it has been requested before.
     * requestContactPermission uses this to decide when to offer the settings redirect.
     */
    private SharedPreferences permissionStatus;

    /**
     * The tasks compare their action to these fields with ==, so a task only parses its data when
     * built with these same String instances.
     */
    private String appVersionAction = "getAppVersion",latestVersion,currentVersion,latestUpdate;
    private String contactsAction = "getCompanyImportantContacts2",accountSettingAction="getAccountSetting";

    private ProgressBar progressBar;
    private AlertDialog resultDialog;

    /**
     * Sent as sType in the version request so the server answers for this platform.
     */
    private String platform = "ANDROID";

    /**
     * Important contacts read back from settings after saving. Each map's contactName and
     * contactTel become a new device contact in syncContacts.
     */
    private ArrayList<HashMap<String, Object>> importantContactList = new ArrayList<>();

    /**
     * Waits one second before closing pd1 and showing the success dialog, so the full bar stays
     * visible briefly. It does nothing when pd1 is missing or already closed, and then no result
     * dialog appears.
     */
    private void dismissProgressThenShowResult() {
        if (pd1 != null && pd1.isShowing()) {
            CountDownTimer countTimer = new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    pd1.dismiss();
                    showResultDialog("SUCCESS");
                }
            };
            countTimer.start();
        }
    }

    /**
     * Formats the current time as day, short month name, year and 12-hour time with an AM/PM
     * marker. It saves the stamp, then reads the stored value back for display.
     */
    private void updateLatestUpdateTime() {
        final String DATE_FORMAT_NOW = "dd MMM yyyy, hh:mm a";
        // The English locale keeps the month names and the AM/PM marker in English whatever the
        // device language is.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.ENGLISH);

        Date dateNow = new Date();
        String timestamp = "";

        try {
            timestamp = sdf.format(dateNow);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved before reading back, so the label shows what the store holds. If formatting
        // failed, the empty stamp is saved and the label shows "-".
        settingsStore.saveLatestUpdate(timestamp);
        latestUpdate = settingsStore.getLatestUpdate();

        if (latestUpdate != null && !latestUpdate.isEmpty()) {
            latestUpdateText.setText(latestUpdate);
        } else {
            latestUpdateText.setText("-");
        }
    }

    /**
     * Builds the non-cancellable dialog that covers the whole contact sync. Later steps set fixed
     * values on its bar (10, 20, 30, 45, 50, 65, 80, 100) out of 100.
     */
    private void showProgressDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common_progress2, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        TextView tvDesc = promptsView.findViewById(R.id.tv_progress_desc);
        tvDesc.setText(getString(R.string.txt_download_process_warning));

        LinearLayout rootLayout = promptsView.findViewById(R.id.ll_root);

        // progressBar is only assigned here, so the tasks' setProgress calls depend on this
        // running first, which CompanyContactsTask.onPreExecute ensures.
        progressBar = promptsView.findViewById(R.id.pb_download);
        progressBar.setMax(100);

        //initial value
        progressBar.setProgress(0);

        // A small non-zero start shows the bar as begun before any request returns.
        progressBar.setProgress(2);

        pd1 = alertDialogBuilder.create();
        // A transparent window background lets the inflated layout's own look show instead of the
        // default dialog frame.
        pd1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd1.show();

    }

    /**
     * Reads the installed package's versionName into currentVersion. If the lookup fails,
     * currentVersion stays null, and string concatenation then shows "vnull" in the label.
     */
    private void loadAppVersionName() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            currentVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * First link of the sync chain. It starts CompanyContactsTask only when the network is
     * available and the device check passes. Otherwise it closes the common progress dialog and
     * shows the matching error.
     */
    private void fetchContactsIfConnected() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed() == true) {
                new CompanyContactsTask(contactsAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
        }

    }

    /**
     * Called by onResume and the permission result; it only forwards to the connectivity-checked
     * fetch.
     */
    private void fetchContacts() {

        fetchContactsIfConnected();

    }

    /**
     * Must run after bindViews, because it sets listeners on the buttons that bindViews looks up.
     */
    private void setButtonListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // NotificationFragment and the default case both pop the back stack; only
                // NotificationDialogActivity uses the activity's own back handling.
                if (fromFragment.equals("NotificationFragment")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else  if(fromFragment.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }
                else {
                    getActivity().getSupportFragmentManager().popBackStack();

                }
            }
        });

        appUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final String appPackageName = getActivity().getPackageName();

                // Tries the store app's market link first; when no app handles it, the catch falls
                // back to the web store link.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                    } catch (android.content.ActivityNotFoundException anfe2) {
                        // This alert shows only when the second market attempt finds no handler.
                        String errMsg = getResources().getString(R.string.txt_no_available_application);
                        CommonUtilities.showCommonDialogWithIcon(getActivity(), errMsg, R.drawable.icon_alert);
                    }
                }

            }
        });

        systemUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Permissions come first: the sync starts only once both read and write contact
                // access are granted.
                requestContactPermission();
                }

        });

    }

    /**
     * Runs on the main thread after AccountSettingTask. It first deletes raw contacts whose phone
     * label marks them as written by an earlier sync, matching them by display name. After 500 ms
     * it inserts important contacts and block contacts as new raw contacts. It ends by showing the
     * result dialog and stamping the update time.
     */
    private void syncContacts() {

        ContentResolver cr = getActivity().getContentResolver();
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // A null projection and selection return every column of every phone row on the device;
        // the loop keeps only the labelled rows.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        // loop through cursor; contacts labelled "ioicommunity" come from an earlier sync
        while (cursor.moveToNext()) {

            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String phoneExt = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            int nameIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            long id = nameIndex;

            if (phoneExt != null) {

                // Only phone rows whose label equals the sync label are collected, so contacts the
                // user labelled differently are not selected here.
                if (phoneExt.equals("ioicommunity")) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", name);
                    map.put("phone", phoneNo);
                    map.put("id", id);
                    list.add(map);
                }


            }

        }
        // The cursor closes before any delete runs, so the deletes below do not affect the scan.
        cursor.close();

        Log.d(TAG, "Query list[" + list.size() + "]: " + list);
        // Progress steps from 50 to 65 once the scan is done.
        progressBar.setProgress(65);

        if (!list.isEmpty()) {

            // Each matched phone row gets its own batch. A contact with two labelled numbers
            // appears twice; the second delete finds nothing left to remove.
            for (int i = 0; i < list.size(); i++) {

                HashMap<String, Object> map = list.get(i);
                String contactName = (String) map.get("name");

                long contactId_existContact = (long) map.get("id");

                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                // The selection removes every raw contact whose primary display name equals this
                // name, not just the labelled one.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=?", new String[]{contactName})
                        .build());

                try {

                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed delete shows the FAIL dialog and ends the delete loop; the insert
                    // step below still starts afterwards.
                    showResultDialog("FAIL");
                    break;
                }
            }

        }

        // Progress reaches 80 whether or not any contacts were deleted.
        progressBar.setProgress(80);

            // Inserts start 500 ms after the deletes, in the timer's onFinish on the main thread.
            CountDownTimer deleteTimer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {

                    // A null or empty list skips straight to the block contacts.
                    if (importantContactList != null && !importantContactList.isEmpty()){

                        for (int i = 0; i < importantContactList.size(); i++) {

                            HashMap<String, Object> importantContact = importantContactList.get(i);

                            String contactName = (String) importantContact.get("contactName");
                            String mobileNumber = (String) importantContact.get("contactTel");

                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                            // Null account type and name create a local raw contact that belongs
                            // to no sync account. The rows after it point to it through back
                            // reference 0, which is this first operation's index in ops.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .build());

                            // Name and phone rows are added only for non-null values, so a contact
                            // without a number gets just a name.
                            if (contactName != null) {
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                                        .build());
                            }
                            if (mobileNumber != null) {
                                // DATA3 holds the phone label. These rows get a label other than
                                // the sync label, so the label scan at the next sync does not
                                // select them.
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                        .withValue(ContactsContract.Data.DATA3, "Parkview Link")
                                        .build());
                            }

                            // Each contact is its own batch, so a failed insert is logged and
                            // skipped without stopping the rest.
                            try {
                                getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Block contacts are inserted after the important contacts, each in its own
                    // batch.
                    if (!blockList.isEmpty()){

                        for (int a = 0; a < blockList.size(); a++) {

                            HashMap<String, Object> contactInfo = blockList.get(a);

                            String blockName = (String) contactInfo.get("blockName");
                            String unitName = (String) contactInfo.get("unitName");
                            String priority = (String) contactInfo.get("priority");
                            String contactName = (String) contactInfo.get("contactName");
                            String mobileNumber = (String) contactInfo.get("mobile");

                            // Combines unit and person into the display name; unit A-1-2 with
                            // contact Owner gives "A-1-2 - Owner", and a missing unitName gives
                            // "null - Owner".
                            String fullName = unitName + " - " + contactName;

                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .build());

                            // fullName comes from string concatenation, so it is never null and
                            // the name row is always added.
                            if (fullName != null) {
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName)
                                        .build());
                            }
                            if (mobileNumber != null) {
                                // Block contacts carry the sync label, so the deletion pass of the
                                // next sync finds them.
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                        .withValue(ContactsContract.Data.DATA3, "ioicommunity")
                                        .build());
                            }

                            // A failed insert is only logged; the loop goes on to the next
                            // contact.
                            try {
                                getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Completion order: the bar goes to 100, the success dialog follows after a
                    // one-second delay, and the update stamp is saved and shown right away.
                    progressBar.setProgress(100);
                    dismissProgressThenShowResult();
                    updateLatestUpdateTime();
                }
            };
            deleteTimer.start();


    }

    /**
     * Covers the return from the app settings screen opened by the APP SETTINGS button; only read
     * permission is checked here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (flag) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                fetchContacts();

            }
        }

    }

    /**
     * Second link of the chain, called from CompanyContactsTask whatever its outcome. Unlike the
     * other fetch methods it also closes pd1 on failure, because that dialog is already showing at
     * this point.
     */
    public void fetchAccountSettings() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed() == true) {
                // User type goes with the token, so settings are fetched for this kind of account.
                new AccountSettingTask(accountSettingAction, token,userType).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();

                if (pd1 != null && pd1.isShowing()) {
                    pd1.dismiss();
                }

                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();

            if (pd1 != null && pd1.isShowing()) {
                pd1.dismiss();
            }

            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
        }

    }

    /**
     * Called from onCreateView. When online and the device check passes, it starts AppVersionTask
     * for the ANDROID platform; otherwise it shows the error dialog.
     */
    public void fetchAppVersion() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed() == true) {
                new AppVersionTask(appVersionAction, token, platform).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
        }

    }

    /**
     * If either permission is missing, it takes one of three paths: an explanation dialog then a
     * request, a redirect to app settings, or a direct request. In each of those paths both
     * permissions are then recorded as asked. With both granted it starts the sync directly.
     */
    public void requestContactPermission() {

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {

            // The framework reports that a rationale is due after an earlier denial where the user
            // did not choose not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                // Show an explanation to the user, then request the permission again.

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                // The custom title view replaces the dialog's default title so font, size and
                // padding can be set.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);
                alertDialog.setMessage(Html.fromHtml("<b>Access device contacts</b>" + "<br/>" + "Harbor Residences needs access to modify device contacts. You can always change this later from settings."));

                alertDialog.setCancelable(false);

                // The dialog is not cancellable, so ALLOW is its only exit and always leads to the
                // system request.
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //Prompt the user once explanation has been shown
                        requestPermissions(permissions, 100);
                    }
                });

                alertDialog.show();

            } else if (permissionStatus.getBoolean(permissions[0], false)) {
                // Permission was requested before: redirect to the app settings after explaining why it is needed

                Log.d(TAG, "here2");

                // Reached when read permission was requested before and no rationale is due, as
                // after the user chose not to be asked again. The system prompt would not appear,
                // so the user is sent to the app's settings page.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);
                alertDialog.setMessage(Html.fromHtml("<b>Access device contacts</b>" + "<br/>" + "Harbor Residences needs access to modify device contacts. You can always change this later from settings." +
                        "<br/><br/>" + "To enable this, click App Settings below and activate Contacts under the Permissions menu."));

                alertDialog.setCancelable(false);

                alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Setting this before leaving makes onResume check the permission and
                        // start the sync on return.
                        flag = true;
                        Intent openSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        openSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivityForResult(openSettings, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Contacts", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();

            } else {
                //just request the permission
                requestPermissions(permissions, 100);
            }

            // Runs after any of the three paths above, before the user answers, so a later press
            // after a denial with no rationale due goes to the settings path.
            SharedPreferences.Editor editor = permissionStatus.edit();

            editor.putBoolean(permissions[0], true);
            editor.putBoolean(permissions[1], true);
            editor.commit();

        } else {
            //You already have the permission, just go ahead.
            CommonUtilities.contactPermissionGranted = true;

            // With both permissions already granted, the sync chain starts immediately.
            fetchContactsIfConnected();

        }

    }

    /**
     * Loads the session token and user type used by every request, the stored update stamp and the
     * caller from the arguments. These must be set before onCreateView starts AppVersionTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences keep the asked-before record across app restarts.
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionHelper = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> userDetail = sessionHelper.getUserDetails();
        token = userDetail.get("token");
        String userId = userDetail.get("userid");
        String companyId = userDetail.get("companyid");
        String condoId = userDetail.get("condoid");
        String companyName = userDetail.get("companyname");
        userType = userDetail.get("usertype");

        settingsStore = new AccountSettingManager(getActivity().getApplicationContext());

        latestUpdate = settingsStore.getLatestUpdate();

        // A null stamp becomes empty so bindViews shows "-".
        if (latestUpdate == null) {
            latestUpdate = "";
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // When the key is missing, the current field value is the default, which is null on
            // first creation.
            fromFragment = bundle.getString("FRAGMENT_FROM", fromFragment);

            if (fromFragment.equals("NotificationFragment")) {
                fragmentType = "NOTIFICATION_FRAGMENT";
            } else {
                fragmentType = "HOME_FRAGMENT";
            }
        }

    }

    /**
     * Depends on currentVersion and latestUpdate being loaded first. That is why onCreateView
     * calls loadAppVersionName before this, and why onCreate reads the stamp.
     */
    private void bindViews(View rootView) {

        backButton = rootView.findViewById(R.id.img_navigate_back);
        latestVersionLayout = rootView.findViewById(R.id.ll_latest_version);

        latestVersionText = rootView.findViewById(R.id.tv_latest_version);
        currentVersionText = rootView.findViewById(R.id.tv_current_version);
        latestUpdateText = rootView.findViewById(R.id.tv_latest_update);

        appUpdateButton = rootView.findViewById(R.id.btn_app_update);
        systemUpdateButton = rootView.findViewById(R.id.btn_system_update);

        hostNameText = rootView.findViewById(R.id.tv_host_name);
        hostNameText.setText(getResources().getString(R.string.txt_updates));

        // The "v" prefix is added here; the version name itself has none.
        currentVersionText.setText("v" + currentVersion);

        if (latestUpdate != null && !latestUpdate.isEmpty()) {
            latestUpdateText.setText(latestUpdate);
        } else {
            latestUpdateText.setText("-");
        }

    }

    /**
     * The order matters: the version name is read before binding because the label uses it.
     * Binding comes before listeners. The version request goes last because its result changes the
     * bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_update_details, container, false);

        loadAppVersionName();
        bindViews(rootView);
        setButtonListeners();
        fetchAppVersion();

        return rootView;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100, the contact permission request, is handled.
        if (requestCode == 100) {

            // True only if every result is granted. An empty array, as when the request is
            // interrupted, leaves it false. For example, [granted, denied] breaks at the second
            // entry with false.
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }

            if (allgranted) {

                fetchContacts();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {

                // After a denial where a rationale is due, requestContactPermission asks again and
                // shows the explanation dialog first.
                requestContactPermission();


                //Permissions Denied.
            } else {

                // Denied with no rationale due: only a toast shows here, and the settings path is
                // offered the next time the button is pressed.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();

            }
        }

    }

    /**
     * Picks the icon and text for SUCCESS, FAIL or ERROR, ignoring case; any other value keeps the
     * layout's own icon and text. The dialog cannot be cancelled, so OK is the only way to close
     * it.
     */
    private void showResultDialog(String action) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout)promptsView.findViewById(R.id.layout_root);
        ImageView imageIcon = (ImageView)promptsView.findViewById(R.id.img_icon);
        Button okayButton = (Button)promptsView.findViewById(R.id.btn_ok);
        TextView desc = promptsView.findViewById(R.id.tv_msg);

        String type = action;

        try {
                if (type.equalsIgnoreCase("SUCCESS")) {
                    imageIcon.setImageResource(R.drawable.dialog_icon_thick);
                    desc.setText(getResources().getString(R.string.txt_system_updated));
                }else if (type.equalsIgnoreCase("FAIL")) {
                    imageIcon.setImageResource(R.drawable.icon_alert);
                    desc.setText(getResources().getString(R.string.txt_device_not_allow_modify_contact));
                }else if (type.equalsIgnoreCase("ERROR")) {
                    imageIcon.setImageResource(R.drawable.icon_alert);
                    desc.setText(getResources().getString(R.string.error_retry));
                }

            // Resource lookups are wrapped so a failure is only logged and the dialog still shows.
            okayButton.setText(getResources().getString(R.string.txt_action_ok));
        } catch (Exception e) {
            Log.e(TAG,""+e.getMessage());
        }

        resultDialog = alertDialogBuilder.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        okayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                resultDialog.dismiss();
            }

        });
    }

    /**
     * Fetches account settings for the user type. It parses the block, walk-in visitor settings,
     * visitor pass availability and hardware interlink value into fields, then saves them on the
     * main thread and schedules syncContacts.
     */
    private class AccountSettingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;

        AccountSettingTask(String action, String token, String userType) {
            this.action = action;
            this.token = token;
            this.type = userType;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);

            responseMap = apiClient.send(requestParams);
            // Reading success and error assumes both keys are in the response. The parsed success
            // flag decides the parsing here and the saving in onPostExecute.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d(TAG, "status: " + requestSucceeded);

            if (requestSucceeded) {

                try {

                    if (action == accountSettingAction) {

                        // The data arrives as text and is parsed into an array, with one settings
                        // object per entry.
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        for (int x = 0; x < dataArray.length(); x++) {

                            JSONObject jsonObject = dataArray.getJSONObject(x);

                            blockName = jsonObject.getString("BLOCK");
                            String visitorSetting = jsonObject.getString("VISITOR_SETTING");

                            // Settings are nested JSON stored as strings: VISITOR_SETTING holds
                            // WALKIN_SETTING and EXTRA_FIELD, so each level is parsed again from
                            // its string.
                            JSONObject jObject = new JSONObject(visitorSetting);
                            String walkInSetting = jObject.getString("WALKIN_SETTING");

                            JSONObject secondaryJson = new JSONObject(walkInSetting);

                            // getString throws when a key is missing, which ends parsing; fields
                            // set before that keep their values.
                            requiredIdentityType = secondaryJson.getString("requiredIdentityType");
                            requiredGender = secondaryJson.getString("requiredGender");
                            requiredMobile = secondaryJson.getString("requiredMobile");
                            requiredApproval = secondaryJson.getString("requiredApproval");
                            visitIntervalTime = secondaryJson.getString("visitIntervalTime");
                            watermark = secondaryJson.getString("watermark");

                            extraField = jObject.getString("EXTRA_FIELD");
                            // EXTRA_FIELD is parsed only to check it is an array; a malformed
                            // value throws JSONException and stops the rest of the parsing. The
                            // literal text "null" is skipped.
                            if (!extraField.equalsIgnoreCase("null")) {
                                new JSONArray(extraField);
                            }

                            String visitorPass = jsonObject.getString("VISITOR_PASS");

                            JSONArray jsonArray = new JSONArray(visitorPass);

                            // Only the last pass entry's available value is kept.
                            for(int z = 0; z < jsonArray.length(); z++){

                                JSONObject visitPassObject = jsonArray.getJSONObject(z);

                                visitorPassAvailable = visitPassObject.getString("available");

                            }

                            // Read from the outer entry, not from the nested visitor settings.
                            interlinkHardware = jsonObject.getString("INTERLINK_WITH_HARDWARE");

                        }
                        progressBar.setProgress(30);
                    }

                } catch (JSONException e) {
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

            // isAdded guards against the fragment having been removed while the request ran;
            // nothing is saved when the request failed.
            if (isAdded() && requestSucceeded) {

                // Values are saved as parsed; fields never set by parsing are saved as null.
                settingsStore.saveBlockDetails(blockName);
                progressBar.setProgress(45);
                settingsStore.saveRequiredIdentityType(requiredIdentityType);
                settingsStore.saveRequiredGender(requiredGender);
                settingsStore.saveRequiredMobile(requiredMobile);
                settingsStore.saveRequiredApproval(requiredApproval);
                settingsStore.saveVisitIntervalTime(visitIntervalTime);
                settingsStore.saveVisitWatermark(watermark);
                settingsStore.saveAvailablePass(visitorPassAvailable);
                settingsStore.saveHardwareInterlink(interlinkHardware);

                //------------- retrieve data ------------//
                blockList = settingsStore.getContactList(getActivity());
                // Both lists are read back from the settings store, so the sync inserts what is
                // stored, including the contacts CompanyContactsTask saved.
                importantContactList = settingsStore.getImportantContactList(getActivity());

                progressBar.setProgress(50);

                // A half-second pause comes before syncContacts, which then runs on the main
                // thread.
                CountDownTimer syncTimer = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {

                        syncContacts();
                    }
                };
                syncTimer.start();

            }

        }
    }

    /**
     * First network step of the chain. onPreExecute opens pd1; the task fetches the company's
     * important contacts as raw data text, saves it on success and always moves on to the account
     * settings request.
     */
    private class CompanyContactsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        CompanyContactsTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);

            responseMap = apiClient.send(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d(TAG, "status: " + requestSucceeded);

            if (requestSucceeded) {

                try {

                    if (action == contactsAction) {

                        // The data is kept as raw text; parsing it is left to the settings store
                        // when the list is read back.
                        contactsData = responseMap.get("data").toString();
                        progressBar.setProgress(10);
                    }

                } catch (Exception e) {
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

            // Opens the dialog that the rest of the chain reports progress on.
            showProgressDialog();


        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded()) {

                // Both outcomes continue to fetchAccountSettings; on failure nothing new is saved,
                // so the store keeps its earlier contacts.
                if (requestSucceeded) {

                    settingsStore.saveImportantContact(contactsData);
                    progressBar.setProgress(20);

                    fetchAccountSettings();

                } else {

                    progressBar.setProgress(20);
                    fetchAccountSettings();

                }

            }

        }
    }

    /**
     * Asks for the latest app version for this platform and application; the version of the last
     * entry in the data array is the one kept.
     */
    private class AppVersionTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;

        AppVersionTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);
            requestParams.putString("sApplication", "IOI");

            responseMap = apiClient.send(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d(TAG, "status: " + requestSucceeded);

            if (requestSucceeded) {

                try {

                    if (action == appVersionAction) {

                        // The data arrives as text and is parsed into an array before the loop
                        // reads its versions.
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        for (int x = 0; x < dataArray.length(); x++) {

                            JSONObject jsonObject = dataArray.getJSONObject(x);

                            latestVersion = jsonObject.getString("version");

                        }
                    }

                } catch (JSONException e) {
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
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog closes even when the fragment is gone or the request failed.
            CommonUtilities.dismissProgressDialog();

            if (isAdded() && requestSucceeded) {

                // Shows the latest version only when the strings differ and the installed one
                // sorts first as text. Installed 1.2.0 with latest 1.3.0 gives a negative
                // compareTo, so the row and store button appear; installed 1.3.0 with latest 1.2.0
                // hides them.
                if (!currentVersion.equals(latestVersion) && currentVersion.compareTo(latestVersion) <= 0) {

                    latestVersionText.setText("v" + latestVersion);
                    latestVersionLayout.setVisibility(View.VISIBLE);
                    appUpdateButton.setVisibility(View.VISIBLE);

                } else {

                    latestVersionLayout.setVisibility(View.GONE);
                    appUpdateButton.setVisibility(View.GONE);
                }

            }

        }
    }

}
