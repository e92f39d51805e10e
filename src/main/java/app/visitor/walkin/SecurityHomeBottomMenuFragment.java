/*
 * Runs a security guard's home screen: each button swaps a different screen into the activity's
 * frame container, and on first use the screen copies server-side contact lists into the device
 * address book. The sync is a strict chain. A contact-permission check leads to ContactsFetchTask,
 * whose onPostExecute calls loadAccountSettings. That starts AccountSettingTask, whose
 * onPostExecute waits briefly and calls syncDeviceContacts, which finally dismisses the progress
 * dialog and saves the sync timestamp. Both tasks write the same response fields and move one
 * shared progress bar through fixed percentages, and the chain keeps them from running at the same
 * time.
 */
package app.visitor.walkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.CheckInVisitorFragment;
import app.visitor.PanicEventDetailsFragment;
import app.visitor.QrSelectionFragment;
import app.visitor.SecurityCompanyFragment;
import app.visitor.AnnouncementNewFragment;
import app.visitor.VisitorPreRegisterFragment;
import app.visitor.favourite.VisitorHistoryFragment;

import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the home menu buttons and drives the contact sync. The "SecurityHomeBottomMenuFragment"
 * back-stack name and FRAGMENT_FROM values it passes let the screens it opens know where they came
 * from.
 */
public class SecurityHomeBottomMenuFragment extends Fragment {
    private static final String TAG = "SecurityHomeBottomMenuFragment";

    /**
     * Static, so it is shared by every instance and keeps its last value when a new instance is
     * created without a FRAGMENT_FROM argument; navigateToFragmentFrom and the toolbar icon
     * visibility both read it.
     */
    public static String fragmentFrom = "";
    /**
     * Taken from the FRAGMENT_FROM_ROOT argument; it stays empty unless the caller supplies it,
     * which blocks the panic-detail redirect.
     */
    private String fragmentFromRoot = "";
    /**
     * Panic event id passed on to PanicEventDetailsFragment when the screen was opened from a
     * notification.
     */
    private String panicId = "";

    private Button visitorButton;
    private Button checkedInGuardButton;
    private Button walkInButton;
    private Button scanButton;
    private TextView toolbarTitle;
    private ImageView syncIcon;

    /**
     * Filled from the session map in onCreate; userType is reapplied through CommonUtilities
     * before every navigation, and authToken goes with each server request.
     */
    private String userType;
    private String userName;
    private String authToken;

    /**
     * Action names sent as sAction; the background tasks compare their own action against these
     * same fields to decide how to parse the reply.
     */
    private String companyContactsAction = "getCompanyImportantContacts2";
    /**
     * Raw "data" payload from the contacts request, set in the background and saved to localStore
     * in onPostExecute.
     */
    String companyContactsJson;
    private String accountSettingAction = "getAccountSetting";

    /**
     * Request and reply state shared by both background tasks: each task overwrites these fields
     * in doInBackground and reads them again in onPostExecute, which is only sound because the
     * second task starts after the first has finished.
     */
    MultipartParams requestParams = new MultipartParams();
    HashMap<String, Object> response;
    Boolean requestSuccess;
    String errorMessage;

    /**
     * Parsed list of block entries from the account-setting reply; the per-block fields below hold
     * the values from the last entry read.
     */
    JSONArray blockArray;

    /**
     * Local store for the last sync time, walk-in settings and the contact lists that
     * syncDeviceContacts writes to the device.
     */
    AccountSettingManager localStore;

    /**
     * Walk-in rules parsed on the worker thread and copied into localStore only when the request
     * succeeded.
     */
    private String requiredIdentityType;
    private String requiredGender;
    private String requiredMobile;
    private String requiredApproval;
    private String visitIntervalTime;
    private String watermark;
    private String visitorPassAvailable;
    private String interlinkWithHardware;
    private String extraField;
    private String blockName;
    /**
     * Empty or null means no sync has finished yet; onCreateView then asks for the contact
     * permissions.
     */
    private String lastSyncDate;

    /**
     * Loaded from localStore after the account settings arrive; each map supplies the block, unit,
     * priority, name and mobile used to build one device contact.
     */
    private ArrayList<HashMap<String, Object>> blockContacts = new ArrayList<>();
    /**
     * Each map holds contactName and contactTel for one company contact to insert.
     */
    private ArrayList<HashMap<String, Object>> importantContacts = new ArrayList<>();

    // Contact permission request variable
    private SharedPreferences permissionPrefs;

    /**
     * Set when the user is sent to the app's system settings, so onResume can start the sync once
     * READ_CONTACTS has been granted there.
     */
    private boolean awaitingSettingsReturn = false;

    /**
     * Progress bar inside the sync dialog; the stages move it from 2 through 10, 20, 30, 45, 50,
     * 65 and 80 to 100.
     */
    private ProgressBar syncProgressBar;
    /**
     * Non-cancellable sync progress dialog; finishProgressDialog and the offline branches of
     * loadAccountSettings dismiss it.
     */
    private AlertDialog progressDialog;
    /**
     * Kept in a field so the OK button listener can dismiss it.
     */
    private AlertDialog resultDialog;

    /**
     * Index 0 is the read permission and index 1 the write permission; the permission checks, the
     * request and the stored "asked before" flags all use these two strings.
     */
    String[] contactPermissions = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};

    /**
     * Holds the last screen chosen from a button so the transaction in the same handler can attach
     * it.
     */
    Fragment currentFragment = null;

    /**
     * Obtains the Universal Image Loader singleton; the returned instance is not kept.
     */
    public SecurityHomeBottomMenuFragment() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    // MAIN FUNCTION==============================================================

    //Dismiss the progress dialogs if the data is loaded
    private void finishProgressDialog(){
        // Does nothing if the dialog is absent or already closed, and in that case no SUCCESS
        // dialog is shown either.
        if(progressDialog != null && progressDialog.isShowing()){

            // Used only as a one-second delay on the main thread: the ticks are empty and all work
            // happens in onFinish.
            new CountDownTimer(1000, 500) {

                public void onTick(long millisUntilFinished) {

                }

                // Runs after the delay, closing the progress dialog and then reporting success, in
                // that order, so the result dialog is not hidden behind it.
                public void onFinish() {
                    progressDialog.dismiss();
                    showResultDialog("SUCCESS");
                }
            }.start();
        }
    }

    //Save current time stamp for contact book sync
    private void saveSyncTimestamp(){
        // Day, abbreviated English month, year, then 12-hour time with an AM/PM marker; the fixed
        // locale keeps the stored text the same on every device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        Date todayDate = new Date();

        // If formatting throws, the empty string is what gets saved, so the next onCreateView
        // still treats the device as never synced and asks for permission again.
        String dateCreated = "";

        try {
            dateCreated = dateFormat.format(todayDate);
        } catch (Exception e){
            e.printStackTrace();
        }

        //Save sync timestamp
        localStore.setLastSyncDate(dateCreated);
        // Read back from the store rather than reusing dateCreated, so the field matches exactly
        // what was persisted.
        lastSyncDate = localStore.getLastSyncDate();
    }

    //Display the progress bar dialog
    private void showProgressDialog(){
        // Builds a fresh dialog on every call and replaces the field, so only the newest dialog
        // can be dismissed through it.
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View prefView = factory.inflate(R.layout.dialog_common_progress2, null);
        final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());
        alert.setView(prefView);
        // Not cancellable, so the user cannot close it while the sync chain is still writing
        // contacts.
        alert.setCancelable(false);

        TextView tv_progress_desc = (TextView)prefView.findViewById(R.id.tv_progress_desc);
        String msg = getString(R.string.txt_download_process_warning);
        tv_progress_desc.setText(msg);

        LinearLayout ll_root = (LinearLayout)prefView.findViewById(R.id.ll_root);

        //build progress dialog
        syncProgressBar = prefView.findViewById(R.id.pb_download);
        // The bar is on a 0–100 scale; it starts at 2 so some progress shows while the first
        // request is in flight.
        syncProgressBar.setMax(100);
        syncProgressBar.setProgress(0);

        syncProgressBar.setProgress(2);

        // Creating the dialog first is needed because getWindow only returns a window once the
        // dialog exists.
        progressDialog = alert.create();
        // A color of 0 is fully transparent, letting the custom layout supply the visible
        // background.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        progressDialog.show();
    }

    //Check in which main menu page we navigated to
    private void navigateToFragmentFrom() {
        // Applied before either redirect, so the target screen sees the current user type.
        CommonUtilities.applyUserType(getActivity(), userType);
        // When the home screen was opened from the main activity and sound is enabled, the
        // announcements screen is opened straight away on top of it.
        if (fragmentFrom.equalsIgnoreCase("SecurityHomeActivityBM")) {
            if(CommonUtilities.isSoundEnabled) {
                currentFragment = new AnnouncementNewFragment();
                if (currentFragment != null) {
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");

                    currentFragment.setArguments(args);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, currentFragment);
                    // Hiding this fragment in the same transaction keeps its view out of sight
                    // under the replaced container until the back stack is popped.
                    ft.hide(SecurityHomeBottomMenuFragment.this);

                    ft.addToBackStack("SecurityHomeBottomMenuFragment");
                    ft.commit();
                }
            }
        }
        // Both names must match; the second name excludes the first branch, so at most one
        // redirect runs per call. A panic notification opens its detail screen with the panic id
        // and root name.
        if(fragmentFromRoot.equalsIgnoreCase("SecurityHomeActivityBM") && fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
            Fragment panicEventDetailsFragment = new PanicEventDetailsFragment();
            Bundle args = new Bundle();
            args.putString("PanicId", panicId);
            args.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
            args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
            panicEventDetailsFragment.setArguments(args);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frame_container, panicEventDetailsFragment);
            ft.addToBackStack("SecurityHomeBottomMenuFragment");
            ft.commit();
        }
    }

    //Load important contact list from server
    private void fetchContactsIfOnline(){
        // The network check comes first, then host reachability, and each failure shows its own
        // message. The task runs only when both pass.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Starts the chain: this task shows the progress dialog in onPreExecute, and its
                // onPostExecute starts the account-setting request.
                new ContactsFetchTask(companyContactsAction, authToken).execute();
                // Cleared once the sync has been started.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissLoadingDialog();
                String noConnectionMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), noConnectionMsg, false);
            }
        }else {
            CommonUtilities.dismissLoadingDialog();
            String noConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noConnectionMsg, false);
        }
    }

    // CONTACT BOOK FUNCTION=======================================================================

    //Start if start contact sync
    private void startContactSync(){
        // Reached after permission is granted, either from the system prompt or from returning
        // through app settings.
        fetchContactsIfOnline();
    }

    //Sync all important contacts to device contact book
    private void syncDeviceContacts(){
        // Collects the device phone entries carrying this app's DATA3 tag, deletes matching raw
        // contacts, then after a short delay inserts the current lists.
        ArrayList<HashMap<String, Object>> contactsList = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        // Null projection, selection and order return every phone row on the device; the cursor is
        // assumed non-null.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);

        // Walks every phone row and keeps only the ones whose DATA3 equals the tag written for
        // block contacts below.
        while (cur.moveToNext()) {
            String displayName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String contactNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String tagName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3));
            long contactId = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            // Comparing with the literal on the right of equals is why the null check is needed;
            // untagged or foreign entries are skipped.
            if(tagName != null && tagName.equals("ioicommunity")) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", displayName);
                map.put("phone", contactNumber);
                map.put("id", contactId);
                contactsList.add(map);
            }
        }
        // Closed before the delete loop so the cursor is released even if the deletes stop early.
        cur.close();
        Log.d(TAG, "Query list[" + contactsList.size() + "]: " + contactsList);
        // 65 marks the end of the read step; 80 follows once deletes finish.
        syncProgressBar.setProgress(65);

        // An empty list skips deletion entirely and the flow goes straight to the delayed insert.
        if(!contactsList.isEmpty()) {
            for(int i = 0; i < contactsList.size(); i++) {
                HashMap<String, Object> map = contactsList.get(i);
                String name = (String)map.get("name");
                long rawContactsId = (long)map.get("id");

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // Each collected entry becomes its own one-operation batch that deletes raw
                // contacts whose display name equals that entry's name, so duplicates of a name
                // are removed together.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[]{name}).build());

                try {
                    // The batch targets the contacts provider authority directly, which needs the
                    // write permission requested earlier.
                    getActivity().getContentResolver().applyBatch("com.android.contacts", ops);
                } catch (Exception e){
                    e.printStackTrace();
                    // On the first failed delete the FAIL dialog is shown and the loop stops; the
                    // insert step below still runs afterwards.
                    showResultDialog("FAIL");
                    break;
                }
            }
        }
        // Set after the deletes and before the timer, so the bar reads 80 during the half-second
        // pause.
        syncProgressBar.setProgress(80);

        // A half-second pause on the main thread between deleting and inserting; all inserts run
        // in onFinish.
        new CountDownTimer(500, 500) {

            public void onTick(long millisUntilFinished) {

            }

            // Inserts company contacts first, then block contacts, each contact in its own batch
            // so one failed insert only loses that contact and the loop continues.
            public void onFinish() {
                // Insert important contacts
                if((importantContacts != null) && (!importantContacts.isEmpty())) {
                    for (int i = 0; i < importantContacts.size(); i++) {
                        HashMap<String, Object> map = importantContacts.get(i);
                        String name = (String) map.get("contactName");
                        String phone = (String) map.get("contactTel");

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                        // Operation 0 creates a raw contact with no account; the later operations
                        // use back-reference 0 to attach their rows to it within the same batch.
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build());

                        // A missing name or phone only drops that data row; the raw contact is
                        // still created, so a contact can end up without one of them.
                        if (name != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                                    .build());
                        }

                        if (phone != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.Data.DATA3, "i-Neighbour")
                                    .build());
                        }

                        // Failures are only logged here, unlike the delete step, and no FAIL
                        // dialog appears.
                        try {
                            getActivity().getContentResolver().applyBatch("com.android.contacts", ops);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Insert residential contact
                if (!blockContacts.isEmpty()) {
                    // Each entry becomes a device contact named "unit - block - name". For
                    // example, unit A-1 in block B with contact Lee becomes "A-1 - B - Lee".
                    for (int i = 0; i < blockContacts.size(); i++) {
                        HashMap<String, Object> map = blockContacts.get(i);
                        String blockName = (String) map.get("blockName");
                        String unitNumber = (String) map.get("unitName");
                        String priorityNo = (String) map.get("priority");
                        String contactName = (String) map.get("contactName");
                        String contactPhoneNumber = (String) map.get("mobile");

                        // Concatenation never yields null; a missing part appears as the text
                        // "null" inside the name.
                        String formattedCotactName = unitNumber + " - " + blockName + " - " + contactName;

                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build());

                        // Always true, so every block contact gets a name row.
                        if (formattedCotactName != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, formattedCotactName)
                                    .build());
                        }

                        // This phone row carries the DATA3 tag the earlier query matches, so the
                        // next sync finds and removes these entries before inserting fresh ones;
                        // company contacts carry a different tag and are not matched.
                        if (contactPhoneNumber != null) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactPhoneNumber)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                    .withValue(ContactsContract.Data.DATA3, "ioicommunity")
                                    .build());
                        }

                        // As above, a failed batch is logged and the loop moves on to the next
                        // block contact.
                        try {
                            getActivity().getContentResolver().applyBatch("com.android.contacts", ops);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Completion is shown before the one-second delay in finishProgressDialog, so the
                // bar sits at 100 until the dialog closes.
                syncProgressBar.setProgress(100);
                // The timestamp is saved right after this call starts its timer, not after the
                // dialog closes; a saved value suppresses the permission prompt on later visits.
                finishProgressDialog();
                saveSyncTimestamp();
            }
        }.start();
    }

    /**
     * Covers the return from system settings: the sync starts only if the user was sent there and
     * only READ_CONTACTS is rechecked.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only index 0 is checked here, so a granted read permission is enough to start the sync.
        if (awaitingSettingsReturn &&
                ContextCompat.checkSelfPermission(getActivity(),
                        contactPermissions[0])
                        == PackageManager.PERMISSION_GRANTED) {
            startContactSync();
        }
    }

    // PROGRESS DIALOG FUNCTION=======================================================================

    //Load essential account setting data from server
    public void loadAccountSettings(){
        // Second link of the chain, called from ContactsFetchTask.onPostExecute whether or not
        // that request succeeded.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Sends the user type with the request, which the server receives as sType.
                new AccountSettingTask(accountSettingAction, authToken, userType).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissLoadingDialog();
                // The progress dialog opened by the first task is closed on these failure paths so
                // the screen does not stay blocked.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String noConnectionMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), noConnectionMsg, false);
            }
        }else {
            CommonUtilities.dismissLoadingDialog();
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String noConnectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noConnectionMsg, false);
        }
    }

    //Function to request for contacts permission
    public void requestContactPermissions(){
        //READ PERMISSION CONATCTS==========START
        //Check for contact permission and do the following
        if (ContextCompat.checkSelfPermission(getActivity(), contactPermissions[0])
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), contactPermissions[1])
                == PackageManager.PERMISSION_GRANTED) {

            // Both permissions are already held, so the sync starts with no prompt.
            CommonUtilities.contactPermissionGranted = true;

            //Load important contact data from server
            fetchContactsIfOnline();

        } else {

            // The system says a rationale is due for either permission: show an explanation first
            // and request only after the user taps ALLOW.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), contactPermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), contactPermissions[1])) {

                //Explain why the permission is needed before requesting it
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Builds a custom title view so the title can use a serif bold face; padding is in
                // raw pixels.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                // HTML text rendered through Html.fromHtml; only the bold tag and line break
                // affect the output.
                String message = "<div style='font-family: serif;'><b>Access device contacts</b><br/>IOI Community needs access to modify device contacts. You can always change this later from settings.</div>";
                builder.setMessage(Html.fromHtml(message));

                builder.setCancelable(false);
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        // Request code 100 is what onRequestPermissionsResult matches on.
                        requestPermissions(contactPermissions, 100);
                    }
                });
                builder.show();

            } else if (permissionPrefs.getBoolean(contactPermissions[0], false)) {

                // Reached when no rationale is due but the flag stored below says the permissions
                // were asked for before. The system will no longer show its prompt in that case,
                // so the user is sent to the app's settings page instead.
                Log.d("SecurityHomeBottomMenuFragment", "here2");
                //Previously Permission Request was cancelled with 'Don't Ask Again',
                // Redirect to Settings after showing rationale

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String message = "<div style='font-family: serif;'><b>Access device contacts</b><br/>IOI Community needs access to modify device contacts. You can always change this later from settings.<br/><br/>To enable this, click App Settings below and activate Contacts under the Permissions menu.</div>";
                builder.setMessage(Html.fromHtml(message));

                builder.setCancelable(false);
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before leaving, so onResume can tell this return apart
                        // from other resumes.
                        dialog.cancel();
                        // Take user to the settings
                        awaitingSettingsReturn = true;
                        // Opens the app's own detail settings page, identified by a package: URI
                        // built from this app's package name.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 101 is not handled anywhere here; the result is detected
                        // through onResume instead.
                        startActivityForResult(intent, 101);

                        Toast.makeText(getActivity(), "Go to Permissions to Grant Contacts", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                builder.show();

            } else {
                //just request the permission we need

                requestPermissions(contactPermissions, 100);
            }

            // Runs after any of the three branches, so from the second call onward a refused
            // permission with no rationale due leads to the settings dialog. commit writes
            // synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(contactPermissions[0], true);
            editor.putBoolean(contactPermissions[1], true);
            editor.commit();
        }
    }

    /**
     * Reads the session and arguments before any view exists, because onCreateView relies on
     * userName, userType, lastSyncDate and fragmentFrom.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Contact permission storage
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",  getActivity().MODE_PRIVATE);

        // The session map supplies the user's name, token and type; several other values read here
        // are not used later in this method.
        SessionManager pref = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = pref.getSessionMap();
        // name
        userName = user.get("username");
        // Sent as sToken by both background tasks.
        authToken = user.get("token");

        String condoId = user.get("condoid");
        userType = user.get("usertype");
        String companyLogoPath = user.get("companylogo");
        String userId = user.get("userid");
        String companyPropertyType  = user.get("companypropertytype");

        String companyName = user.get("companyname");

        //Get last sync date
        localStore = new AccountSettingManager(getActivity().getApplicationContext());
        // If this is null or empty, onCreateView calls requestContactPermissions, so a device that
        // has never completed a sync is prompted on every view creation.
        lastSyncDate = localStore.getLastSyncDate();

        // Each key is optional: missing keys leave fragmentFromRoot and panicId empty and leave
        // the static fragmentFrom at its earlier value.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Overwrites the shared static field, which also affects later instances that get no
            // FRAGMENT_FROM argument.
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }

            if(bundle.containsKey("FRAGMENT_FROM_ROOT")){
                fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            }

            if (bundle.containsKey("PanicId")) {
                panicId = bundle.getString("PanicId");
            }
            Log.d(TAG,"bundle: "+bundle);
        }

    }

    // RESULT DIALOG FUNCTION=======================================================================

    //Show Contact book sync result dialog
    private void showResultDialog(String type){
        // Builds a fresh result dialog; a type other than SUCCESS or FAIL leaves the icon and
        // message at the layout's defaults.
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View prefView = factory.inflate(R.layout.dialog_common, null);
        final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());
        alert.setView(prefView);
        alert.setCancelable(false);

        //Define resultDialog UI
        LinearLayout ll_root = (LinearLayout)prefView.findViewById(R.id.layout_root);

        ImageView img_icon = (ImageView)prefView.findViewById(R.id.img_icon);
        Button btn_ok = (Button)prefView.findViewById(R.id.btn_ok);

        TextView tv_msg = (TextView)prefView.findViewById(R.id.tv_msg);

        try {

            // Matching ignores case; the texts come from resources so they follow the device
            // language.
            if(type.equalsIgnoreCase("SUCCESS")){
                img_icon.setImageResource(R.drawable.dialog_icon_thick);
                tv_msg.setText(getResources().getString(R.string.txt_system_updated));

            } else if(type.equalsIgnoreCase("FAIL")){
                img_icon.setImageResource(R.drawable.icon_alert);
                tv_msg.setText(getResources().getString(R.string.txt_device_not_allow_modify_contact));
            }
            btn_ok.setText(getResources().getString(R.string.txt_action_ok));

        } catch (Exception e){
            Log.e(TAG, e.getMessage() + "");
        }

        // Created before the click listener below is attached, because the listener dismisses it
        // through the field.
        resultDialog = alert.create();
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        resultDialog.show();

        // The listener is set after show; taps are dispatched on the main thread later, so
        // resultDialog is already assigned when it runs.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
            }
        });
    }

    // FRAGMENT LIFECYCLE FUNCTION=======================================================================
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, as a fragment must; the container adds it.
        View rootView = inflater.inflate(R.layout.fragment_security_home_bottom_menu, container, false);

        // Always true on the API levels AndroidX supports. It relaxes the main-thread policy so
        // checks like host reachability are not flagged when they run there.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //toolbar right icon
        ImageButton toolbarHistoryIcon = (ImageButton)rootView.findViewById(R.id.toolbar_home_icon);
        // This view shares its id with helpIcon below; the later listener replaces this one, and
        // helpIcon also hides it and changes its background.
        toolbarHistoryIcon.setBackgroundResource(R.drawable.icn_history_blue);
        toolbarHistoryIcon.setVisibility(View.GONE);
        // Opens visitor history in the frame container with this screen's back-stack name.
        toolbarHistoryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment visHistoryFragment = new VisitorHistoryFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                visHistoryFragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.frame_container, visHistoryFragment);
                ft.addToBackStack("SecurityHomeBottomMenuFragment");
                ft.commit();

            }
        });

        //toolbar left icon
        ImageView toolbarIcon = (ImageView)rootView.findViewById(R.id.toolbar_home_sync_icon);
        // Hidden when opened from the user menu; syncIcon below looks up this same view and makes
        // it visible again.
        if(fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")){
            toolbarIcon.setVisibility(View.GONE);
        } else {
            toolbarIcon.setVisibility(View.VISIBLE);
        }

        // The sync icon listener set further down replaces this pop action on the same view.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // toolbar title
        toolbarTitle = (TextView)rootView.findViewById(R.id.toolbar_home_title);

        //sync icon
        syncIcon = (ImageView) rootView.findViewById(R.id.toolbar_home_sync_icon);
        // Forces the icon visible regardless of the choice made above, since both names refer to
        // one view.
        syncIcon.setVisibility(View.VISIBLE);

        // photo icon toolbar
        ImageButton helpIcon = (ImageButton)rootView.findViewById(R.id.toolbar_home_icon);
        // Hidden, so neither of this view's click handlers can be reached while it stays gone.
        helpIcon.setVisibility(View.GONE);
        helpIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_security_company));

        // top image
        ImageView ivTopImage = (ImageView)rootView.findViewById(R.id.img_logo);

        // The four main actions, each wired below to open its own screen in the frame container.
        visitorButton = (Button)rootView.findViewById(R.id.btn_visitor);
        checkedInGuardButton = (Button)rootView.findViewById(R.id.btn_checkedin_guard);
        walkInButton = (Button)rootView.findViewById(R.id.btn_walkin);
        scanButton = (Button)rootView.findViewById(R.id.btn_scan);

        //display user name on home page
        String userNameWelcome = getResources().getString(R.string.txt_welcome_msg);
        // Substitutes the session user name for the [name] marker; a null user name makes replace
        // throw, so the session must hold a username.
        userNameWelcome = userNameWelcome.replace("[name]", userName);
        toolbarTitle.setText(userNameWelcome);

        // Runs after the toolbar is set up, so a redirect pushes its screen while this view is
        // already built.
        navigateToFragmentFrom();

        // Screen size in physical pixels, taken from the default display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displaywidth = displayMetrics.widthPixels;
        int displayheight = displayMetrics.heightPixels;
        Log.d(TAG,"displaywidth: "+displaywidth+" displayheight: "+displayheight+" "+displayMetrics.density+" "+displayMetrics.densityDpi);

        //if big screen display
        if(displaywidth == 1200 && displayheight == 1920) {
            // Only an exact 1200 by 1920 pixel screen gets these larger sizes. Any other size,
            // including the same panel in landscape, keeps the layout values; sizes here are raw
            // pixels except the title text in sp.
            syncIcon.getLayoutParams().height = 90;
            syncIcon.getLayoutParams().width = 60;

            toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,35);

            int largeHomeIcon = 80;
            helpIcon.getLayoutParams().height = largeHomeIcon;
            helpIcon.getLayoutParams().width = largeHomeIcon;
        }

        //Request for contact permission if never previously done
        if(lastSyncDate == null || lastSyncDate.isEmpty()){
            //request contact permission
            requestContactPermissions();
        }

        // Set on click Visitor button
        visitorButton.setOnClickListener(new View.OnClickListener() {
            // Opens visitor check-in without arguments, after recording this screen as the
            // previous one for the host activity.
            public void onClick(View v) {

                CommonUtilities.applyUserType(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "SecurityHomeBottomMenuFragment";
                currentFragment = new CheckInVisitorFragment();

                if (currentFragment != null) {
                    // Set image button
                    ImageButton toolbarIcon = (ImageButton)rootView.findViewById(R.id.toolbar_icon);
                    // Looked up in this fragment's own layout, unlike the checked-in handler
                    // below, which searches the activity.
                    toolbarIcon.setBackgroundResource(R.drawable.icn_history_blue);
                    toolbarIcon.setVisibility(View.VISIBLE);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, currentFragment);
                    // Each navigation hides this fragment and replaces the container in one
                    // transaction, under the same back-stack name, so popping that name returns
                    // here.
                    ft.hide(SecurityHomeBottomMenuFragment.this);

                    ft.addToBackStack("SecurityHomeBottomMenuFragment");
                    ft.commit();
                }

            } // End onClick Visitor
        });

        // Set on click Checked-in Visitor button
        checkedInGuardButton.setOnClickListener(new View.OnClickListener() {
            // Opens the expected-arrivals screen, setting the activity's toolbar title and history
            // icon first, which assumes the activity layout has those views.
            public void onClick(View v) {
                CommonUtilities.applyUserType(getActivity(), userType);
                currentFragment = new VisitorPreRegisterFragment();

                if (currentFragment != null) {
                    // Set title bar
                    ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_expected_arrival));

                    // Set image button
                    ImageButton toolbarIcon = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
                    toolbarIcon.setBackgroundResource(R.drawable.icn_history_blue);
                    toolbarIcon.setVisibility(View.VISIBLE);

                    // Unlike walk-in and scan, this passes FRAGMENT_FROM, not FRAGMENT_FROM_ROOT.
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                    currentFragment.setArguments(args);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, currentFragment);
                    ft.hide(SecurityHomeBottomMenuFragment.this);
                    ft.addToBackStack("SecurityHomeBottomMenuFragment");
                    ft.commit();
                }

            } // End onClick
        });

        // Set on click Walk-In button
        walkInButton.setOnClickListener(new View.OnClickListener() {
            // Opens walk-in registration and records this screen as previous in the host activity.
            public void onClick(View v) {
                CommonUtilities.applyUserType(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "SecurityHomeBottomMenuFragment";
                currentFragment = new WalkInRegistrationFragment();

                if (currentFragment != null) {

                    Bundle args = new Bundle();
                    // Walk-in receives the root key, not FRAGMENT_FROM.
                    args.putString("FRAGMENT_FROM_ROOT", "SecurityHomeBottomMenuFragment");
                    currentFragment.setArguments(args);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, currentFragment);
                    ft.hide(SecurityHomeBottomMenuFragment.this);
                    ft.addToBackStack("SecurityHomeBottomMenuFragment");
                    ft.commit();
                }

            } // End onClick
        });

        // Set on click scan button
        scanButton.setOnClickListener(new View.OnClickListener() {
            // Opens QR selection with the same root key as walk-in; no currentFragment is
            // involved.
            public void onClick(View v) {
                CommonUtilities.applyUserType(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "SecurityHomeBottomMenuFragment";
                Fragment qrSelectionFragment = new QrSelectionFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM_ROOT", "SecurityHomeBottomMenuFragment");
                qrSelectionFragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.frame_container, qrSelectionFragment);
                ft.hide(SecurityHomeBottomMenuFragment.this);
                ft.addToBackStack("SecurityHomeBottomMenuFragment");
                ft.commit();
            } // End onClick
        });

        //Sync icon on click listener
        syncIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync icon opens the update-details screen instead of running the contact
                // sync directly.
                CommonUtilities.applyUserType(getActivity(), userType);
                currentFragment = new UpdateDetailsFragment();

                if (currentFragment != null) {

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "SecurityHomeBottomMenuFragment");
                    currentFragment.setArguments(args);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, currentFragment);
                    ft.hide(SecurityHomeBottomMenuFragment.this);
                    ft.addToBackStack("SecurityHomeBottomMenuFragment");
                    ft.commit();
                }
            }
        });

        //Company logo on click listener
        helpIcon.setOnClickListener(new View.OnClickListener() {
            // Opens the security company page with the calling screen under the "caller" key
            // rather than FRAGMENT_FROM.
            @Override
            public void onClick(View v) {
                CommonUtilities.applyUserType(getActivity(), userType);
                currentFragment = new SecurityCompanyFragment();

                if (currentFragment != null) {

                    Bundle args = new Bundle();
                    args.putString("caller", "SecurityHomeBottomMenuFragment");
                    currentFragment.setArguments(args);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, currentFragment);
                    ft.hide(SecurityHomeBottomMenuFragment.this);
                    ft.addToBackStack("SecurityHomeBottomMenuFragment");
                    ft.commit();
                }

            }
        });

        // Returned after every listener is attached, so the buttons work as soon as the view is
        // shown.
        return rootView;
    }

    //True only if there is at least one result and every result is granted
    private boolean permissionsGranted(int[] grantResults) {
        // Starts false so an empty result array, which happens when the request is interrupted,
        // counts as not granted. For example, [granted, denied] returns false at the second item,
        // and [granted, granted] returns true.
        boolean granted = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            granted = true;
        }
        return granted;
    }

    /**
     * Handles only request code 100, as sent by requestContactPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Both read and write must be granted before the sync starts.
            if (permissionsGranted(grantResults)) {
                startContactSync();
            } else {
                // A denial that still allows a rationale loops back to show the explanation
                // dialog; a denial without one only shows a short toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.READ_CONTACTS)) {

                    requestContactPermissions();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    // BACKGROUND ASYNC TASK FUNCTION=======================================================================

    //Contact book sync task
    private class ContactsFetchTask extends AsyncTask<Void,Void,Void> {
        /**
         * Fetches the company contacts as the first network step; its result only changes what is
         * saved, since the account-setting step always follows.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        /**
         * The action passed here is compared by reference to companyContactsAction, which matches
         * because fetchContactsIfOnline passes that same field.
         */
        ContactsFetchTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the shared request object with a fresh one so no parameter from an earlier
            // request is carried over.
            requestParams = new MultipartParams();
            requestParams.putString("sAction",action);
            requestParams.putString("sToken", token);
            // Blocking call on the worker thread. The reply map must hold non-null success and
            // error entries, or the toString calls below throw.
            response = apiClient.send(requestParams);

            // The string "true" in any case gives true; anything else, including a missing value
            // rendered as text, gives false.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(TAG, "status: "+requestSuccess);

            // On failure nothing is parsed, and companyContactsJson keeps whatever value it had
            // before.
            if(requestSuccess)
            {
                // check server response

                try {
                    // True only when the task was built with the very string object held in
                    // companyContactsAction.
                    if(action == companyContactsAction) {
                        // Kept as raw text; localStore parses it later when the contacts are
                        // loaded.
                        companyContactsJson = response.get("data").toString();
                        syncProgressBar.setProgress(10);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Opens the progress dialog on the main thread before the worker starts, so the worker can
         * update its bar.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Skipped entirely when the fragment is no longer attached, which also stops the rest of
         * the chain.
         */
        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            if (isAdded()) {

                // Both branches move the bar to 20 and start the account-setting step; only
                // success stores the contacts JSON.
                if(requestSuccess) {
                    localStore.setImportantContactsJson(companyContactsJson);
                    syncProgressBar.setProgress(20);

                    loadAccountSettings();
                } else {
                    syncProgressBar.setProgress(20);

                    loadAccountSettings();
                }
            }
        }
    }

    //Load essential account settings from server
    private class AccountSettingTask extends AsyncTask<Void,Void,Void> {
        /**
         * Second network step: it fetches per-block visitor settings, stores them, then loads both
         * contact lists and hands off to syncDeviceContacts.
         */
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String requestType;

        /**
         * requestType carries the user type sent as sType.
         */
        AccountSettingTask(String action, String token, String requestType) {
            this.action = action;
            this.token = token;
            this.requestType = requestType;
        }

        /**
         * Shares the same request and response fields as ContactsFetchTask, safe here only because
         * it starts from that task's onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction",action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", requestType);
            response = apiClient.send(requestParams);

            // Same reply contract as the first task: missing success or error entries throw.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(TAG, "status: "+requestSuccess);

            if(requestSuccess)
            {   // check server response

                try {
                    // Reference comparison, holding because loadAccountSettings passes
                    // accountSettingAction itself.
                    if (action == accountSettingAction) {
                        // The data value must be a JSON array of block objects; anything else
                        // throws JSONException and skips all parsing.
                        blockArray =  new JSONArray(response.get("data").toString());
                        // Each pass overwrites the same fields, so with three blocks only the
                        // third block's settings are kept.
                        for (int i = 0; i < blockArray.length(); i++) {
                            JSONObject c = blockArray.getJSONObject(i);
                            // getString throws if a key is missing, which ends the loop. Fields
                            // already set by earlier blocks remain, and requestSuccess stays true,
                            // so onPostExecute still stores them.
                            blockName = c.getString("BLOCK");

                            String blockSettings = c.getString("VISITOR_SETTING");
                            JSONObject jObjSettings = new JSONObject(blockSettings);
                            // VISITOR_SETTING and its WALKIN_SETTING are both nested JSON stored
                            // as strings, so each level is parsed from text.
                            String walkInSettings = jObjSettings.getString("WALKIN_SETTING");
                            JSONObject jObjWalkInSettings = new JSONObject(walkInSettings);
                            requiredIdentityType = jObjWalkInSettings.getString("requiredIdentityType");
                            requiredGender = jObjWalkInSettings.getString("requiredGender");
                            requiredMobile = jObjWalkInSettings.getString("requiredMobile");
                            requiredApproval = jObjWalkInSettings.getString("requiredApproval");
                            visitIntervalTime = jObjWalkInSettings.getString("visitIntervalTime");
                            watermark = jObjWalkInSettings.getString("watermark");

                            // A literal "null" string, in any case, means no extra fields and
                            // skips parsing.
                            extraField = jObjSettings.getString("EXTRA_FIELD");
                            if (!extraField.equalsIgnoreCase("null")) {
                                JSONArray jArrExtraField = new JSONArray(extraField);
                            }

                            // The last pass entry decides visitorPassAvailable; an empty array
                            // leaves the earlier value, which is null if no block had passes.
                            String visitorPass = c.getString("VISITOR_PASS");
                            JSONArray jArrVisitorPass = new JSONArray(visitorPass);
                            for(int j = 0; j < jArrVisitorPass.length(); j++) {
                                JSONObject d = jArrVisitorPass.getJSONObject(j);
                                visitorPassAvailable = d.getString("available");
                            }

                            // Read per block like the others, so the last block's value wins.
                            interlinkWithHardware = c.getString("INTERLINK_WITH_HARDWARE");
                        }

                        // 30 marks a completed parse; a JSON error skips this update.
                        syncProgressBar.setProgress(30);
                    }

                } catch (JSONException e) {
                    // Parse errors are only logged; no dialog is shown from this task.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Unlike the first task, no dialog is opened here; the one from ContactsFetchTask stays
         * up.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the main thread; nothing happens unless the fragment is attached and the request
         * succeeded, so on failure the chain stops here.
         */
        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            if (isAdded()) {
                // Every parsed setting is written to localStore, which other screens can read back
                // later.
                if(requestSuccess) {
                    localStore.setBlock(blockName);
                    syncProgressBar.setProgress(45);

                    localStore.setRequiredIdentityType(requiredIdentityType);
                    localStore.setRequiredGender(requiredGender);
                    localStore.setRequiredMobile(requiredMobile);
                    localStore.setRequiredApproval(requiredApproval);
                    localStore.setVisitIntervalTime(visitIntervalTime);
                    localStore.setWatermark(watermark);
                    localStore.setVisitorPassAvailable(visitorPassAvailable);
                    localStore.setInterlinkWithHardware(interlinkWithHardware);

                    //Load contact data from local store
                    blockContacts = localStore.getBlockContacts(getActivity());
                    // Both lists are loaded here from what localStore now holds, including the
                    // contacts JSON saved by the first task, before syncDeviceContacts reads them.
                    importantContacts = localStore.getImportantContacts(getActivity());
                    syncProgressBar.setProgress(50);

                    // Waits half a second on the main thread before touching the device contacts;
                    // the progress bar shows 50 meanwhile.
                    new CountDownTimer(500, 500) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            // Runs on the main thread, so the contact reads, deletes and inserts
                            // all happen there.
                            syncDeviceContacts();
                        }
                    }.start();
                }
            }
        }
    }
}
