/*
 * Lets the user post a progress update on a report, with optional file attachments, to a web
 * service. The submit listener checks that the text is not empty. submitProgress then checks the
 * network and device before starting SubmitProgressTask, which posts the message, reads back the
 * new progress id and calls uploadAttachment for each picked file on the same background thread.
 * Files come from the system picker after a storage-permission flow that runs through
 * pickAttachment, onRequestPermissionsResult and onActivityResult, and AttachmentAdapter shows
 * them in a horizontal list. Every request fills the single requestParams instance, and response
 * and success hold whichever request ran last. On success, the back stack is popped to a depth
 * chosen from the FRAGMENT_FROM_ROOT argument and a report detail fragment is shown.
 */
package app.visitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProgressFragment extends Fragment {
    /**
     * Used as the log tag, as the FRAGMENT_FROM value handed to the detail screen and as the
     * back-stack entry name for the committed transactions.
     */
    private static final String TAG = AddProgressFragment.class.getSimpleName();

    /**
     * Sent as sAction when the progress text is posted; attachments use attachmentActionName
     * instead.
     */
    private String actionName = "addReportProgress";
    private String attachmentActionName = "addReportAttachment";
    /**
     * One parameter set filled first by SubmitProgressTask and then by uploadAttachment for each
     * file, all on the task's background thread.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * Filled from the session in onCreate and sent as sToken on every request.
     */
    private String token = "";
    private String userType = "";
    /**
     * reportId comes from the arguments; progressId is taken from the server reply and links each
     * uploaded attachment to the new update.
     */
    private int reportId, progressId;
    private String incidentTypeId = "";
    private boolean isMyReport;
    /**
     * Each entry maps attachmentType (the extension), attachmentFile (the full path) and
     * attachmentName (the part after the last slash). AttachmentAdapter holds this same list, so
     * removing a row there also stops that file from being uploaded.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    /**
     * progressText is copied from the edit box when submit is pressed, and fromRoot picks the
     * back-stack handling after success. filePath keeps the last resolved picker path.
     */
    private String type, typeName, progressText, fromRoot = "", filePath = "";

    // Alert dialog
    private AlertDialog dialog;

    /**
     * Temporary JPG made from a jpeg attachment; it is deleted and cleared only after a successful
     * upload.
     */
    private File convertedImage;

    //permission
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Stores, under the permission name, whether storage access has been requested before. This
     * lets pickAttachment tell a first request apart from a denial the system will no longer
     * prompt for.
     */
    private SharedPreferences permissionPrefs;

    /**
     * response, success and data are written on the task's background thread and success is read
     * again in onPostExecute.
     */
    HashMap<String, Object> response;
    SessionManager session;
    Boolean success;
    JSONArray data;

    private TextView hostNameText, charCountText;
    private LinearLayout progressLayout;
    private EditText progressEdit;
    private ScrollView scrollView;
    private ImageButton backButton, attachButton;
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    private Button submitButton;

    /**
     * Shown from onActivityResult when a picked file is over the size limit, using the shared
     * dialog layout with an alert icon.
     */
    private void showUploadErrorDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);

        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);

        Button btnOk = dialogView.findViewById(R.id.btn_ok);

        TextView tvMsg = dialogView.findViewById(R.id.tv_msg);

        // A failure while loading the icon or message is only logged, and the dialog is still
        // shown.
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
        }
        catch (Exception e) {
            Log.e(TAG,""+e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background leaves only the inflated layout's own styling visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the picker for any openable file with request code 1, which onActivityResult handles.
     * It is called once permission arrives from the system prompt (102) or after returning from
     * app settings (103).
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * Posts the progress message and then uploads the attachments, all inside a single
     * doInBackground. Navigation happens in onPostExecute only after every upload has returned.
     */
    @SuppressLint("StaticFieldLeak")
    private class SubmitProgressTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action, token, message;
        private final int reportId;

        SubmitProgressTask(String action, String token, int reportId, String message) {
            this.action = action;
            this.token = token;
            this.reportId = reportId;
            // The message goes through CommonUtilities.decryptStringAlt here, on the calling
            // thread, and the returned string is what gets sent as sMessage.
            this.message = CommonUtilities.decryptStringAlt(message);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // These keys go into the shared requestParams, which uploadAttachment fills again
            // afterwards.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iReportId", reportId);
            requestParams.putString("sMessage", message);

            response = apiClient.send(requestParams);
            // If the reply has no "success" entry, requireNonNull throws on the background thread.
            success = Boolean.parseBoolean(Objects.requireNonNull(response.get("success")).toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The reply data is an array, and its first object's progressid becomes the id
                    // that each attachment is uploaded against with type "PROGRESS".
                    data = new JSONArray(Objects.requireNonNull(response.get("data")).toString());
                    JSONObject jsonObj = data.getJSONObject(0);
                    progressId = jsonObj.getInt("progressid");

                    // The uploads run one after another and each one overwrites success. So
                    // whether onPostExecute navigates depends on the last upload's result, not on
                    // the progress post.
                    if (attachments.size() > 0) {
                        for (int i = 0; i < attachments.size(); i++) {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), progressId, "PROGRESS");
                        }
                    }
                }
                catch (JSONException e) {
                    // A JSON parse failure leaves success true, so the screen still navigates even
                    // though no attachment was uploaded.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opened here is closed in onPostExecute. The failure branches of
            // submitProgress also close it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // The task can finish after the fragment is detached; without this check getActivity
            // and the fragment manager calls below would fail.
            if (isAdded()) {
                if (success) {
                    // The detail screen gets the same arguments this fragment received, with
                    // FRAGMENT_FROM set to this class's TAG.
                    Fragment fragment = new ReportDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                    // The qualified name is needed because the task has its own reportId field;
                    // both hold the same value.
                    bundle.putInt("report_id", AddProgressFragment.this.reportId);
                    bundle.putString("incident_type_id", incidentTypeId);
                    bundle.putBoolean("is_my_report", isMyReport);
                    bundle.putString("type", type);
                    bundle.putString("typeName", typeName);
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

                    // The root decides how deep to pop. CommitteeHomeActivityBM keeps entry 0, the
                    // two More menu roots keep entries 0 and 1, and NotificationFragment and any
                    // other root clear everything. For example, with four entries and root
                    // MoreAdminMenuFragment, popBackStackTo(2) removes entries 2 and 3.
                    if (fromRoot.equalsIgnoreCase("CommitteeHomeActivityBM")) {
                        //CommitteeHomeActivityBM flow
                        popBackStackTo(1);

                        // The detail fragment is added on top and this fragment is hidden, not
                        // replaced, so it stays attached under the new screen.
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.hide(AddProgressFragment.this);
                        fragmentTransaction.addToBackStack(TAG);
                        fragmentTransaction.commit();
                    }
                    else if (fromRoot.equalsIgnoreCase("MoreAdminMenuFragment") || fromRoot.equalsIgnoreCase("MoreResidenceMenuFragment")) {
                        popBackStackTo(2);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.hide(AddProgressFragment.this);
                        fragmentTransaction.addToBackStack(TAG);
                        fragmentTransaction.commit();
                    }
                    else if (fromRoot.equalsIgnoreCase("NotificationFragment")) {
                        //NotificationFragment flow
                        popBackStackTo(0);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.hide(AddProgressFragment.this);
                        fragmentTransaction.addToBackStack(TAG);
                        fragmentTransaction.commit();
                    }
                    else {
                        // This fallback branch is the only one that makes no addToBackStack(TAG) call before
                        // commit().
                        popBackStackTo(0);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.hide(AddProgressFragment.this);
                        fragmentTransaction.commit();
                    }
                }
            }
        }
    }

    /**
     * The task starts only when both the network check and CommonUtilities.isDeviceCheckPassed
     * succeed; each failure closes any loading dialog and shows its own message. isLoggedInFlag is
     * cleared right after execute, before the task finishes.
     */
    public void submitProgress() {
        if (CommonUtilities.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SubmitProgressTask(actionName, token, reportId, progressText).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Follows one of three permission paths when storage access is missing: a rationale dialog, a
     * dialog pointing to app settings, or a direct system request. It opens the picker only when
     * access is already granted.
     */
    public void pickAttachment() {
        // Built here but used only in the granted branch at the end.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch runs when the system reports that the user denied access before
            // and can still be asked. ALLOW re-requests with code 102.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // Title Properties
                String permissionText = getResources().getString(R.string.txt_allow_ineighbour_permissions);
                title.setText(permissionText);
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // Message Properties
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets IOI Community storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // Title Properties
                String permissionText = getResources().getString(R.string.txt_allow_ineighbour_permissions);
                title.setText(permissionText);
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // Message Properties
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets " +
                        "IOI Community storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The settings screen opens with request code 103. onActivityResult checks
                        // that code only when the result is not RESULT_OK, and opens the picker if
                        // access is now granted.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else {
                // First request: there is no rationale and no flag yet, so the system prompt is
                // shown directly and answered in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // The flag is set after whichever branch ran, before the user answers, so a later call
            // with no rationale goes to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
        else {
            // Same picker launch as openFilePicker, with request code 1.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Needs bindViews to have run, because every listener uses a view field that bindViews
     * assigns.
     */
    public void setupListeners() {
        progressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rewritten on every edit; 42 characters show as "42 / 500".
                charCountText.setText(String.valueOf(s.length()) + " / 500");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Touching the layout or the scroll view while it has focus closes the keyboard. Returning
        // false leaves the touch unconsumed, so scrolling and clicks still work.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Losing focus also closes the keyboard.
        progressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the top back-stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachment();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Reset errors.
                progressEdit.setError(null);

                // Stored in the field because submitProgress reads progressText rather than taking
                // it as an argument.
                progressText = progressEdit.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid message, if the user entered one
                if (TextUtils.isEmpty(progressText)) {
                    // The error message is wrapped in a serif font tag and passed through
                    // Html.fromHtml.
                    progressEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = progressEdit;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                }
                else {
                    submitProgress();
                }
            }
        });
    }

    // Pops the back stack down to and including the entry at the given index
    private void popBackStackTo(int i) {
        // The index must be below getBackStackEntryCount; the guard only makes sure the stack is
        // not empty. With three entries and i = 1, entries 1 and 2 are popped and entry 0 remains.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int id = fragmentManager.getBackStackEntryAt(i).getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the session and the arguments before the view exists. Arguments must be set, and
        // the session must contain usertype, because both are dereferenced without a null check.
        super.onCreate(savedInstanceState);

        // Get data from session
        Activity activity = getActivity();
        getActivity();
        // Private preferences file holding the per-permission "asked before" flags used by
        // pickAttachment.
        permissionPrefs = activity.getSharedPreferences("permissionStatus", Activity.MODE_PRIVATE);

        session = new SessionManager(getActivity().getApplicationContext());
        session.loadSession();
        HashMap<String, String> user = session.getUserDetails();

        // The session token is sent with every request this screen makes.
        token = user.get("token");
        String userid = user.get("userid");
        String pmcnumber = user.get("companyid");

        userType = user.get("usertype");

        boolean isLoggedinAsMC = userType.equalsIgnoreCase("Owner");
        boolean isLoggedinAsStaff = userType.equalsIgnoreCase("Staff");

        Bundle bundle = getArguments();
        final String bundleFrom = bundle.getString("FRAGMENT_FROM");
        // fromRoot is compared with equalsIgnoreCase after a successful submit, so
        // FRAGMENT_FROM_ROOT has to be present.
        fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        reportId = bundle.getInt("report_id");
        incidentTypeId = bundle.getString("incident_type_id");
        isMyReport = bundle.getBoolean("is_my_report");
        type = bundle.getString("type");
        typeName = bundle.getString("typeName");

        Log.d(TAG, "bundle: " + bundle);
        Log.d(TAG, "backstack entry count: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Finds the views in the inflated layout and sets up the attachment list; the adapter is
     * attached only once a file has been picked.
     */
    public void bindViews(View view) {
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        progressLayout = (LinearLayout) view.findViewById(R.id.ll_progress_update);
        progressEdit = (EditText) view.findViewById(R.id.edt_progress_update);
        charCountText = (TextView) view.findViewById(R.id.tv_count_progress_update_char);
        attachButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        scrollView = (ScrollView) view.findViewById(R.id.sv_progress_update);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        attachmentList.setHasFixedSize(true);
        // Attachments scroll sideways in one row.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_add_progress_update));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Binding must come before setupListeners, which uses the bound views.
        View rootView = inflater.inflate(R.layout.fragment_report_add_progress_update, container, false);
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 is the file picker. Other successful results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {
                    Uri file = intent.getData();
                    Log.e(TAG, "File data: " + intent.getData());

                    // On Android 11 and later the path is resolved with
                    // FileUtils.getPathInDirectory against the Downloads directory; earlier
                    // versions use FileUtils.getPath.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        filePath = FileUtils.getPathInDirectory(getActivity(), file, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        filePath = FileUtils.getPath(getActivity(), file);
                    }

                    Log.e(TAG, "File path: " + filePath);

                    // Integer division truncates. 26,300,000 bytes gives 25,683 KB and then 25 MB,
                    // which is accepted. Files are rejected only from 26 MB, that is 27,262,976
                    // bytes.
                    long fileSizeInBytes = new File(filePath).length();
                    long fileSizeInKB = fileSizeInBytes / 1024;
                    long fileSizeInMB = fileSizeInKB / 1024;

                    // Created before the size check but added to the list only in the accepted
                    // branch.
                    HashMap<String, String> attachment = new HashMap<>();

                    if (fileSizeInMB > 25) {
                        showUploadErrorDialog();
                    }
                    else {
                        // A path without a dot makes this substring(-1) call throw. The catch
                        // below absorbs the exception, so no attachment is added.
                        Log.d(TAG, "format: " + filePath.substring(filePath.lastIndexOf(".")));

                        // For "/storage/emulated/0/Download/site.pdf" the type is "pdf" and the
                        // name is "site.pdf".
                        attachment.put("attachmentType", filePath.substring(filePath.lastIndexOf(".") + 1));
                        attachment.put("attachmentFile", filePath);
                        attachment.put("attachmentName", filePath.substring(filePath.lastIndexOf("/") + 1));

                        attachments.add(attachment);

                        // A new adapter is built over the same shared list each time, and setting
                        // it redraws all rows.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Only the return from app settings is handled here, and it rechecks the permission
            // itself.
            if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                }
            }
        }
    }

    /**
     * Shows each picked file as an extension icon plus its name, and lets the user remove entries.
     * It works directly on the fragment's attachments list.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ImageView photo, removeButton;

            public AttachmentViewHolder(View view) {
                super(view);
                photo = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
                nameText = (TextView) view.findViewById(R.id.tv_attach_name);
            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment, parent, false);

            return new AttachmentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {
            final String attachmentType = items.get(position).get("attachmentType");
            final String attachmentName = items.get(position).get("attachmentName");
            final String attachmentId = items.get(position).get("attachmentId");

            // The extension is matched case-insensitively, so "JPG" gets the image icon. "jpeg"
            // matches neither png nor jpg and falls through to the generic icon.
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.photo.setImageResource(R.drawable.resources_doc);
            }
            else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.photo.setImageResource(R.drawable.resources_excel);
            }
            else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.photo.setImageResource(R.drawable.resources_ppt);
            }
            else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.photo.setImageResource(R.drawable.resources_pdf);
            }
            else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.photo.setImageResource(R.drawable.resources_txt);
            }
            else if (attachmentType.equalsIgnoreCase("png")) {
                holder.photo.setImageResource(R.drawable.resources_image);
            }
            else if (attachmentType.equalsIgnoreCase("jpg")) {
                holder.photo.setImageResource(R.drawable.resources_image);
            }
            else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                    attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                    attachmentType.equalsIgnoreCase("mp4")) {
                holder.photo.setImageResource(R.drawable.resources_video);
            }
            else {
                holder.photo.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position, so the right entry is
                    // removed even after earlier rows were removed. Removing it also drops the
                    // file from the upload loop.
                    items.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
            });

            holder.nameText.setText(attachmentName);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Closes the soft keyboard using the window token of whichever view is passed in.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called only from SubmitProgressTask.doInBackground, so the blocking send runs off the main
     * thread. It fills the same requestParams the progress post used.
     */
    public void uploadAttachment(String file, int itemId, String sType) {
        WebServiceClient apiClient = new WebServiceClient();

        requestParams.putString("sAction", attachmentActionName);
        requestParams.putString("sToken", token);
        requestParams.putString("sRequestType", "POST");
        requestParams.putInt("iTypeId", itemId);
        requestParams.putString("sType", sType);

        // With an empty path the request is still sent, just without attachment1.
        if (!TextUtils.isEmpty(file)) {
            try {
                Log.d("attachmentPath", file);
                String attachmentFileFormat = file.substring(file.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);

                // Check if file format is jpeg and later convert it to jpg
                if (ImageUtils2.isJpeg(attachmentFileFormat)) {
                    convertedImage = ImageUtils2.convertToJpg(getActivity(), file);
                    requestParams.putFile("attachment1", convertedImage);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                }
                else {
                    requestParams.putFile("attachment1", new File(file));
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        response = apiClient.send(requestParams);
        success = Boolean.parseBoolean(Objects.requireNonNull(response.get("success")).toString());
        Log.d("RESPONSE", String.valueOf(response));

        // The converted file is deleted only on success. After a failure, convertedImage still
        // refers to it.
        if (success) {
            if (convertedImage != null) {
                ImageUtils2.deleteFile(convertedImage);
                convertedImage = null;
                Log.d(TAG, "convertedAddProgressUpdateImage cleared");
            }
        }
        else {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Handles request code 102 from pickAttachment and from the rationale dialogs: a grant
        // opens the picker, otherwise the user is asked again or shown a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //got permission granted
        if (requestCode == 102) {
            // grantResults is empty when the permission interaction is cancelled, which is treated
            // the same as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
            else {
                // If the system will still prompt, the explanation dialog offers another request
                // with code 102. Otherwise only a toast is shown, and pickAttachment's settings
                // dialog covers later attempts.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    // Title Properties
                    String permissionText = getResources().getString(R.string.txt_allow_ineighbour_storage);
                    title.setText(permissionText);
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    // Message Properties
                    builder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
                else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
