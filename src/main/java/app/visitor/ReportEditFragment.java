/*
 * Edits an existing report. It downloads the report, fills the incident spinner, location fields,
 * remark, share switch and attachment list, lets the user add or remove attachments, then sends
 * the edit and uploads each new attachment. Control starts in onCreateView, which binds the views,
 * wires the listeners and runs FetchReportTask; that task's onPostExecute starts
 * FetchIncidentsTask and, for non-unit locations, FetchUnitTask. Submitting goes through onAction
 * for validation, an optional share confirmation, and then SubmitReportTask, which posts the edit
 * and calls uploadAttachment for each attachment without a server id. onUploadFinished then shows
 * the result and moves on to the detail screen. The background tasks all overwrite the shared
 * fields requestParams, responseMap, submitSuccess and dataArray, and the adapter edits the same
 * attachments list the fragment fills.
 */
package app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportEditFragment extends Fragment {

    /**
     * Used as the log tag, and also as the FRAGMENT_FROM argument and back-stack name when the
     * detail screen is opened after a successful update.
     */
    private static final String TAG = ReportEditFragment.class.getSimpleName();
    /**
     * Set in onCreate when the session user type is Owner or Staff, ignoring case. Staff see one
     * free-text location field, their location is always sent as PUBLIC, and they submit without
     * the share confirmation dialog.
     */
    private boolean isStaff;
    private boolean hasBlankIncident;

    private AlertDialog errorDialog;
    private AlertDialog updatedDialog;
    private AlertDialog confirmDialog;
    /**
     * Kept parallel to incidentNames: entry i holds the id, name, priority and type shown at
     * spinner position i, which lets onItemSelected look an item up by position.
     * FetchIncidentsTask appends to both lists in the same order.
     */
    private ArrayList<HashMap<String, String>> incidentItems = new ArrayList<>();
    private ArrayList<String> incidentNames = new ArrayList<>();
    /**
     * First set from the fetched report, then replaced by the spinner selection.
     * FetchIncidentsTask compares it with each incident id to pick the initial spinner row, and
     * onNothingSelected sets it to an empty string.
     */
    private String incidentId;
    private String incidentName;
    private String incidentTypeId;
    private String priority;
    /**
     * Read from the iReportId argument and sent with the fetch, edit and attachment requests.
     * showReportUpdatedDialog parses it with Integer.parseInt, so it must hold digits when the
     * update succeeds.
     */
    private String reportId = "";
    /**
     * Holds the incident name of the fetched report. It becomes the spinner prompt and is
     * prefilled into incidentEdit when the Others row is selected.
     */
    private String incidentOther = "";
    private String status;
    private String remark = "";
    /**
     * MYUNIT or PUBLIC when a report is submitted. FetchReportTask fills it from the server field
     * locationremark, and its onPostExecute checks for MYUNIT to decide which radio button to
     * check.
     */
    private String locationType = "";
    private String location = "";
    /**
     * Y or N. It is loaded from the server's allowshare field and rebuilt from the share switch in
     * onAction.
     */
    private String allowShare = "";
    private String sharePublic;
    /**
     * Raw JSON text of the report's existing attachments. It stays empty when the server sends the
     * literal string null. An empty value makes FetchReportTask skip parsing the attachments and
     * setting up the adapter.
     */
    private String attachmentJson = "";
    /**
     * Scratch fields reused for each attachment while FetchReportTask parses the attachment array;
     * every map added to attachments gets copies of their values at that moment.
     */
    private String attachmentId = "";
    private String attachmentType = "";
    private String attachmentName = "";
    private String attachmentFile = "";
    private String attachmentDesc = "";
    private String token, userType;

    /**
     * Values sent as sAction to choose the server operation: editing the report, adding an
     * attachment, looking up the user's unit, listing incidents and fetching the report.
     */
    private String editAction = "editReport2";
    private String addAttachmentAction = "addReportAttachment2";
    private String unitAction = "getMyUnitNo";
    private String incidentsAction = "getIncidents2";
    private String reportAction = "getReport";
    private int previousAttachmentCount;

    private String type;
    private String typeName;
    private RadioGroup locationGroup;
    private RadioButton myUnitRadio;
    private  RadioButton publicRadio;
    private Switch shareSwitch;
    private EditText incidentEdit;
    private EditText myUnitEdit;
    private EditText locationEdit;
    private EditText publicAreaEdit;
    private EditText remarkEdit;
    private TextView remarkCount;
    private LinearLayout rootLayout;
    private ProgressDialog loadingDialog;
    private NestedScrollView scrollView;
    private Button submitButton;
    /**
     * Server ids of existing attachments that the user removed in the adapter. On submit they are
     * joined with commas and sent as arrAttachmentIds, for example ids 12, 15 and 20 become
     * "12,15,20".
     */
    private ArrayList<String> attachmentIds = new ArrayList<>();
    private AccountSettingManager userSession;
    private boolean isMyReport;
    /**
     * Name of the screen that started this flow, from the FRAGMENT_FROM_ROOT argument.
     * showReportUpdatedDialog uses it to decide how far to unwind the back stack before showing
     * the report details.
     */
    private String fromRoot = "";
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView attachmentList;
    /**
     * Holds two kinds of entries: existing server attachments with a non-empty attachmentId, and
     * newly picked local files with an empty attachmentId. Each entry is a map with attachmentId,
     * attachmentType, attachmentName, attachmentFile and attachmentDesc. AttachmentAdapter stores
     * this same list object, so removals in the adapter and additions in onActivityResult both
     * change it.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    private ImageButton backButton;
    private ImageButton addAttachmentButton;
    private Spinner incidentSpinner;
    /**
     * Built by setupSpinner over incidentNames, so names appended by FetchIncidentsTask appear
     * after notifyDataSetChanged.
     */
    ArrayAdapter<String> incidentAdapter;
    /**
     * JPEG copy that ImageUtils2 creates in uploadAttachment for convertible formats. After a
     * successful upload it is deleted and set back to null, so the next upload starts without it.
     */
    private File convertedAttachmentFile;

    private TextView hostName;
    private String attachmentPath = "";
    /**
     * Timestamp in yyyyMMddHHmmss form, which gives 14 digits. capturePhoto builds the camera file
     * name img_<photoTime>.jpg from it, and onActivityResult uses the same name to find the
     * captured file for request code 2.
     */
    private String photoTime = "";
    /**
     * Set to true only for the duration of the capturePhoto call started from the add dialog, so
     * that call builds an image-capture intent rather than a video one.
     */
    private boolean isPhotoCapture = false;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rebuilt by each background task before it sends a request.
     */
    private MultipartParams requestParams;
    /**
     * Set when the user opens the app settings screen from the camera or video permission dialog.
     * onResume checks it so the file picker can open once permissions[0] has been granted.
     */
    private boolean returnedFromSettings = false;
    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The permission code below refers to
     * them by index.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds a boolean under the key permissions[0] that becomes true after the first request
     * attempt. Once it is true, a denied permission with no rationale due leads to the
     * app-settings dialog instead of a new system request.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Each background task overwrites these fields before reading them back. submitSuccess is read
     * in FetchReportTask.onPostExecute, so it reflects whichever task wrote it last.
     */
    private HashMap<String, Object> responseMap;
    private Boolean submitSuccess;
    private Boolean uploadSuccess;
    private JSONArray dataArray;
    /**
     * Created in showUploadProgressDialog. SubmitReportTask and uploadAttachment write progress
     * into them, so the dialog must exist before any upload starts.
     */
    private ProgressBar progressBar;
    private TextView progressStatus;
    private AlertDialog uploadDialog;

    private Uri videoUri;

    public ReportEditFragment() {

    }

    /**
     * Shows a non-cancelable success dialog. Its OK button opens ReportDetailFragment for the same
     * report, after popping back-stack entries according to fromRoot.
     */
    private void showReportUpdatedDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_report_updated, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        Button okButton;
        LinearLayout rootLayout;

        rootLayout = dialogView.findViewById(R.id.layout_root);
        okButton = dialogView.findViewById(R.id.btn_ok);

        updatedDialog = builder.create();
        // A transparent window background leaves only the inflated dialog layout visible.
        updatedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updatedDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatedDialog.dismiss();

                Fragment fragment = new ReportDetailFragment();
                // Throws NumberFormatException if reportId is not a plain integer string.
                int reportIdInt = Integer.parseInt(reportId);
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                bundle.putInt("report_id", reportIdInt);
                bundle.putString("incident_type_id", incidentTypeId);
                bundle.putBoolean("is_my_report", isMyReport);
                bundle.putString("type", type);
                bundle.putString("typeName", typeName);
                fragment.setArguments(bundle);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // From CommitteeHomeActivityBM, entries from index 1 upward are popped. The detail
                // screen is then added over this fragment, which is hidden rather than removed,
                // and the transaction is recorded under TAG so Back can undo it.
                if (fromRoot.equalsIgnoreCase("CommitteeHomeActivityBM")) {
                    navigateBack(1);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(ReportEditFragment.this);
                    ft.addToBackStack(TAG);
                    ft.commit();
                } else if (fromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") ||
                        fromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {
                    navigateBack(2);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(ReportEditFragment.this);
                    ft.addToBackStack(TAG);
                    ft.commit();
                } else if (fromRoot.equalsIgnoreCase("NotificationFragment")) {
                    // From a notification, the whole back stack from index 0 is popped before the
                    // detail screen is added and recorded.
                    navigateBack(0);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(ReportEditFragment.this);
                    ft.addToBackStack(TAG);
                    ft.commit();
                } else {
                    // For any other origin, the stack is cleared and the container content is
                    // replaced, with no back-stack entry for the detail screen.
                    navigateBack(0);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Builds the non-cancelable upload dialog and keeps progressBar and progressStatus in fields
     * for later updates. SubmitReportTask calls it in onPreExecute, before any background code
     * writes to these views.
     */
    private void showUploadProgressDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_progress2, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView progressTitle = dialogView.findViewById(R.id.tv_progress_desc);
        progressTitle.setText(getString(R.string.txt_upload_process_warning));

        progressStatus = dialogView.findViewById(R.id.tv_progress_status);

        progressStatus.setText(getText(R.string.txt_submitting_report));
        LinearLayout rootLayout;
        rootLayout = dialogView.findViewById(R.id.ll_root);
        progressBar = dialogView.findViewById(R.id.pb_download);
        // The bar runs from 0 to 100. SubmitReportTask sets 10 at the start, 20 to 90 while
        // attachments upload, and 100 when it finishes.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgress(2);

        uploadDialog = builder.create();
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        uploadDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = new AccountSettingManager(getActivity().getApplicationContext());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        loadingDialog = new ProgressDialog(getActivity());
        SessionManager sessionManager = new SessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        String username = user.get("username");
        String companyId = user.get("companyid");
        String companyName = user.get("companyname");
        String companyLogo = user.get("companylogo");
        userType = user.get("usertype");
        String userId = user.get("userid");
        token = user.get("token");
        String userPhoto = user.get("userphoto");
        // Throws if the session has no usertype, because equalsIgnoreCase is called on the
        // returned value.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            isStaff = true;
        }
        Bundle bundle = getArguments();
        // Without arguments, reportId keeps "" and fromRoot keeps "", so the fetch sends an empty
        // id and the update flow takes the default navigation branch.
        if (bundle != null) {
            reportId = bundle.getString("iReportId");
            incidentTypeId = bundle.getString("incident_type_id");
            type = bundle.getString("type");
            typeName = bundle.getString("typeName");
            isMyReport = bundle.getBoolean("is_my_report");
            bundle.getString("FRAGMENT_FROM");
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    /**
     * Looks up every view the other methods use and stores it in a field. It also sets the header
     * title and gives the attachment list a vertical layout manager before any adapter is
     * attached.
     */
    public void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        incidentSpinner = view.findViewById(R.id.sp_incident);
        incidentEdit = view.findViewById(R.id.edt_incident);
        TextView locationTv = view.findViewById(R.id.tv_location);
        locationGroup = view.findViewById(R.id.rg_location);
        myUnitRadio = view.findViewById(R.id.rb_location1);
        myUnitEdit = view.findViewById(R.id.edt_my_unit);
        publicRadio = view.findViewById(R.id.rb_location2);
        publicAreaEdit = view.findViewById(R.id.edt_public_area);
        locationEdit = view.findViewById(R.id.edt_location);
        remarkEdit = view.findViewById(R.id.edt_remark);
        remarkCount = view.findViewById(R.id.tv_count_remark_char);
        ImageView photoIv = view.findViewById(R.id.iv_photo);
        LinearLayout addPhotoLayout = view.findViewById(R.id.ll_add_photo);
        shareSwitch = view.findViewById(R.id.sw_allow_share);
        addAttachmentButton = view.findViewById(R.id.img_add_attachment);
        submitButton = view.findViewById(R.id.btn_submit);
        attachmentList = view.findViewById(R.id.rv_attachment);
        rootLayout = view.findViewById(R.id.ll_report);
        scrollView = view.findViewById(R.id.sv_report);
        hostName = view.findViewById(R.id.tv_host_name);
        hostName.setText(getResources().getString(R.string.txt_edit_report));

        // setHasFixedSize tells RecyclerView that adding or removing items does not change the
        // list's own size.
        attachmentList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        attachmentList.setLayoutManager(llm);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_edit_new, container, false);
        bindViews(rootView);
        updateShareVisibility();
        setupListeners();
        setupSpinner();
        loadReport();

        return rootView;
    }

    /**
     * Picks the location UI for three cases. Staff get locationEdit and the neighbourhood share
     * label. Non-staff users for whom isTerminateUse is true get a read-only locationEdit. All
     * other users get the My Unit / Public radio group and the plain share label. For staff,
     * locationEdit also becomes read-only when isTerminateUse is true.
     */
    private void updateShareVisibility() {
        if (isStaff) {
            locationGroup.setVisibility(View.GONE);
            locationEdit.setVisibility(View.VISIBLE);
            shareSwitch.setText(getString(R.string.txt_share_neighbourhood));
            // Turning off both clickable and focusable keeps the prefilled location visible but
            // stops the keyboard from opening on it.
            if (userSession.isTerminateUse()) {
                locationEdit.setClickable(false);
                locationEdit.setFocusable(false);
            }
        } else {
            if (userSession.isTerminateUse()) {
                locationGroup.setVisibility(View.GONE);
                locationEdit.setVisibility(View.VISIBLE);
                locationEdit.setClickable(false);
                locationEdit.setFocusable(false);
            } else {
                locationGroup.setVisibility(View.VISIBLE);
                locationEdit.setVisibility(View.GONE);
            }
            shareSwitch.setText(getString(R.string.btn_report_allow_share));
        }
    }

    private void loadReport() {
        // Starts FetchReportTask only when the network is available and
        // CommonUtilities.isDeviceCheckPassed returns true. Otherwise it closes any shared
        // progress dialog and shows a lost-connection or no-internet message, and the form stays
        // empty.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new FetchReportTask(reportAction, token, reportId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else { //If isDeviceCheckPassed() returns false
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

    private void hideKeyboard(View view) {
        // Hides the soft keyboard using the window token of the given view; any attached view in
        // the window works.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setupListeners() {
        // Each touch listener returns false so the touch still reaches scrolling and child views
        // after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Pops the top back-stack entry, which returns to the screen that opened this fragment
        // when it was added to the stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        // Only one of the two location inputs is shown at a time. onAction reads the field that
        // matches the checked radio button.
        myUnitRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myUnitEdit.setVisibility(View.VISIBLE);
                publicAreaEdit.setVisibility(View.GONE);
            }
        });
        publicRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myUnitEdit.setVisibility(View.GONE);
                publicAreaEdit.setVisibility(View.VISIBLE);
                // Moves focus to the public-area field right away so the user can type the
                // location.
                publicAreaEdit.requestFocus();
            }
        });
        incidentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        publicAreaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length over a fixed maximum, for example 42 characters gives
                // "42/10000". The counter is display only.
                remarkCount.setText(String.valueOf(charSequence.length()) + "/10000");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                // With 10 or more attachments the picker is not shown and a toast explains the
                // limit. onActivityResult also hides this button once the list reaches 10.
                if (attachments.size() >= 10) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg2), Toast.LENGTH_SHORT).show();
                } else {
                    showAddPhotoDialog();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                // Goes through onAction, which validates the location before anything is sent.
                onAction("Submit");
            }
        });
    }

    private void setupSpinner() {
        // Links the incident spinner to incidentNames. onCreateView calls it, and so does
        // FetchReportTask.onPostExecute, each time creating a new adapter over the same
        // incidentNames list.
        incidentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
                // Selecting the row named Others shows incidentEdit, prefilled with the report's
                // own incident name. Any other row hides it.
                if (incidentSpinner.getSelectedItem().toString().equalsIgnoreCase("Others")) {
                    incidentEdit.setVisibility(View.VISIBLE);
                    incidentEdit.setText(incidentOther);
                    incidentEdit.requestFocus();
                } else {
                    incidentEdit.setVisibility(View.GONE);
                }
                // Position i is valid in incidentItems because FetchIncidentsTask appends to
                // incidentItems and incidentNames together.
                HashMap<String, String> item = incidentItems.get(i);
                incidentId = item.get("id");
                incidentName = item.get("name");
                priority = item.get("priority");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                incidentId = "";
            }
        });
        incidentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, incidentNames) {
        };
        incidentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner stays disabled, so the user sees the report's incident but cannot change it.
        // Calling setSelection from code still triggers onItemSelected.
        incidentSpinner.setEnabled(false);
        incidentSpinner.setAdapter(incidentAdapter);
    }

    private void showAddPhotoDialog() {
        // The four labels come from string resources, and the click handler matches the tapped
        // label against the same resources rather than relying on its position.
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_take_video), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)  };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    // The flag is true only for the duration of the capturePhoto call, so the
                    // image-capture intent is chosen there and later calls see false.
                    isPhotoCapture = true;
                    capturePhoto();
                    isPhotoCapture = false;
                } else if (items[item].equals(getResources().getString(R.string.txt_take_video))) {
                    Log.d(TAG, "isPhoto: " + isPhotoCapture);
                    captureVideo();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void capturePhoto() {
        // Builds an intent that tells the camera to write into img_<photoTime>.jpg through a
        // FileProvider URI, then either starts it with request code 2 or runs the permission flow
        // for CAMERA and WRITE_EXTERNAL_STORAGE.
        Intent cameraIntent = null;
        if (isPhotoCapture) {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }else {
            cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
                .format(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, "photoTime : " + photoTime);
        File photoFile;
        // On API 30 and above the file goes into the app's own external pictures directory; below
        // that it goes into the external storage root. onActivityResult searches the same
        // directory for the same name.
        if (Build.VERSION.SDK_INT >= 30) {
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = new File(storageDir, "img_" + photoTime + ".jpg");
        } else {
            photoFile = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        }

        // FileProvider turns the file into a content URI that the camera app can write to through
        // EXTRA_OUTPUT. The file must lie under a path the provider is configured to share.
        Uri photoUri = FileProvider.getUriForFile(getActivity()
                , "com.ixririx.ioicommunity.provider"
                , photoFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // Request code 2 sends the result to the camera branch of onActivityResult.
            startActivityForResult(cameraIntent, 2);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            // Runs when the system says a rationale is due for either permission. If only storage
            // is due the text covers storage, if only camera is due it covers the camera, and if
            // both are due the text covers both. ALLOW asks again with request code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);
                String msg;
                String toastMsg;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[0])) {
                    msg = "<b>Storage</b><br/>" +
                            "This lets Harbor Living storage and access information like photos on your phone and its SD card.";
                    toastMsg = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])) {
                    msg = "<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Harbor Living<br/>";
                    toastMsg = "You denied camera access";
                } else {
                    msg = "<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Harbor Living<br/>" +
                            "<b>Storage</b><br/>" +
                            "This lets Harbor Living storage and access information like photos on your phone and its SD card.";
                    toastMsg = "You denied camera and storage access";
                }
                alertBuilder.setMessage(Html.fromHtml(msg));
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                String finalToastMsg = toastMsg;
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalToastMsg, Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);

                alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                        "This lets you use your camera inside of Harbor Living<br/>" +
                        "<b>Storage</b><br/>" +
                        "This lets Harbor Living storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        returnedFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                // First attempt with no stored flag: a plain system request with code 100, whose
                // answer reaches onRequestPermissionsResult.
                requestPermissions(permissions, 100);
            }
            // Whichever path ran, the flag is stored so that a later denial without a rationale
            // leads to the app-settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    public void pickFromGallery(){
        // Starts a document picker for any MIME type, restricted to openable content, with request
        // code 1. It runs only when permissions[0] is granted. Otherwise it asks for
        // WRITE_EXTERNAL_STORAGE with request code 102, or opens the settings screen with request
        // code 103.
        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickPhotoIntent.setType("*/*");
            startActivityForResult(pickPhotoIntent, 1);
            CommonUtilities.isMenuOpen = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);

                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets Harbor Living storage and access information like photos on your phone and its SD card."));
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);

                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets Harbor Living storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    public void captureVideo() {
        // Starts the system video recorder with request code 1, which shares the result branch
        // with the file picker. The permission flow is the same as in capturePhoto.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // MediaStore defines quality value 1 as high quality and 0 as low.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);

                String msg;
                String toastMsg;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[0])) {
                    msg = "<b>Storage</b><br/>" +
                            "This lets Harbor Living storage and access information like photos on your phone and its SD card.";
                    toastMsg = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])) {
                    msg = "<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Harbor Living<br/>";
                    toastMsg = "You denied camera access";
                } else {
                    msg = "<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Harbor Living<br/>" +
                            "<b>Storage</b><br/>" +
                            "This lets Harbor Living storage and access information like photos on your phone and its SD card.";
                    toastMsg = "You denied camera and storage access";
                }
                alertBuilder.setMessage(Html.fromHtml(msg));
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                String finalToastMsg = toastMsg;
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalToastMsg, Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertBuilder.setCustomTitle(title);

                alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                        "This lets you use your camera inside of Harbor Living<br/>" +
                        "<b>Storage</b><br/>" +
                        "This lets Harbor Living storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        returnedFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                requestPermissions(permissions, 100);
            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (returnedFromSettings) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                returnedFromSettings = false;
                openFilePicker();
            }
        }
    }

    private void onAction(String action) {
        // Validates the location for the current user type, reads the remark and share switch, and
        // then either submits at once (staff) or asks for share confirmation. submitValid becomes
        // true when a required location text is empty. canReturnFalse becomes true when no radio
        // button is checked.
        if (action.equals("Submit")) {
            incidentEdit.setError(null);
            myUnitEdit.setError(null);
            publicAreaEdit.setError(null);
            boolean submitValid = false;
            boolean canReturnFalse = false;
            String attachmentIdsFinal = "";
            View focusView = null;
            // Both values are cleared first, so a validation failure does not leave values from
            // the fetched report in place.
            locationType = "";
            location = "";
            if (isStaff) {
                // Staff locations are always PUBLIC and need a non-blank locationEdit text after
                // trimming.
                locationType = "PUBLIC";
                location = locationEdit.getText().toString().trim();
                if (TextUtils.isEmpty(location)) {
                    submitValid = true;
                    focusView = locationEdit;
                    locationEdit.setError(getString(R.string.txt_please_insert_location));
                }
            } else {
                if (userSession.isTerminateUse()) {
                    // For users with isTerminateUse true, the read-only prefilled field is sent as
                    // MYUNIT without an emptiness check.
                    locationType = "MYUNIT";
                    location =  locationEdit.getText().toString().trim();
                } else {
                    int selectedId = locationGroup.getCheckedRadioButtonId();
                    // A RadioGroup returns -1 when no button is checked.
                    if (selectedId == -1) {
                        canReturnFalse = true;
                        focusView = locationGroup;
                    } else {
                        if (myUnitRadio.isChecked()) {
                            locationType = "MYUNIT";
                            location = myUnitEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(location)) {
                                submitValid = true;
                                focusView = myUnitEdit;
                                myUnitEdit.setError(getString(R.string.txt_please_insert_location));
                            }
                        } else if (publicRadio.isChecked()) {
                            locationType = "PUBLIC";
                            location = publicAreaEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(location)) {
                                submitValid = true;
                                focusView = publicAreaEdit;
                                publicAreaEdit.setError(getString(R.string.txt_please_insert_location));
                            }
                        }
                    }
                }
            }

            remark = remarkEdit.getText().toString();
            boolean shareBoolean = shareSwitch.isChecked();
            allowShare = shareBoolean ? "Y" : "N";
            // Both flags false means the location passed. attachmentIdsFinal is built here, but
            // SubmitReportTask rebuilds the same comma list from attachmentIds itself.
            if (!submitValid && !canReturnFalse) {
                if (attachmentIds.size() > 0) {
                    for (int i = 0; i < attachmentIds.size(); i++) {
                        attachmentIdsFinal = attachmentIdsFinal + attachmentIds.get(i);
                        if (i != attachmentIds.size() - 1) {
                            attachmentIdsFinal = attachmentIdsFinal + ",";
                        }
                    }
                }
                if (isStaff) {
                    submitReport(attachmentIdsFinal);
                } else {
                    showShareConfirmDialog(shareBoolean);
                }

            } else {
                if (submitValid) {
                    // For an empty text field, its error is already set, so only focus moves
                    // there.
                    focusView.requestFocus();
                } else if (canReturnFalse) {
                    // For a missing radio choice there is no field to attach an error to, so the
                    // group takes focus and a long toast asks for a location.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_please_insert_location), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void submitReport(String attachmentIdsFinal) {
        // Sends the spinner's displayed text as the incident name. locationType travels as
        // locationRemark and location as the raw location. The same network and device checks as
        // loadReport guard the call, and on failure only an error dialog appears.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SubmitReportTask(editAction, token, incidentSpinner.getSelectedItem().toString(),
                        reportId, incidentId, priority, locationType, location, remark, allowShare).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else { //If isDeviceCheckPassed() returns false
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
     * Shows a cancelable alert whose text depends on type: ANN gives the announcement-failure
     * message and ATT the attachment-failure message. This fragment passes ATT when a picked file
     * is larger than the size limit.
     */
    private void showErrorDialog(String type) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);
        Button btnOk;
        ImageView icon;
        TextView textMsg;
        LinearLayout rootLayout;
        icon = dialogView.findViewById(R.id.img_icon);
        btnOk = dialogView.findViewById(R.id.btn_ok);
        textMsg = dialogView.findViewById(R.id.tv_msg);
        rootLayout = dialogView.findViewById(R.id.layout_root);
        try {
            icon.setImageResource(R.drawable.icon_alert);
            // Any other type leaves the layout's default message in place. Exceptions from setting
            // the resources are logged, and the dialog is still shown.
            if (type.equalsIgnoreCase("ANN")) {
                textMsg.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (type.equalsIgnoreCase("ATT")) {
                textMsg.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            }
        } catch (Exception e) {
            Log.e(TAG,""+e.getMessage());
        }
        errorDialog = builder.create();
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: " + attachments);
            if (requestCode == 2) {
                try {
                    File sdCardFile = null;
                    // The directory must match the one capturePhoto used for this Android version,
                    // or the captured file is not found.
                    if (Build.VERSION.SDK_INT >= 30) {
                        sdCardFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    } else {
                        sdCardFile = new File(Environment.getExternalStorageDirectory().toString());
                    }
                    File[] listFile = sdCardFile.listFiles();
                    // Searches the directory for img_<photoTime>.jpg. When no file matches,
                    // sdCardFile still points at the directory itself.
                    for (File file : listFile) {
                        String fName = "img_" + photoTime + ".jpg";
                        if(file.getName().equals(fName)) {
                            sdCardFile = file;
                            break;
                        }
                    }
                    attachmentPath = sdCardFile.getAbsolutePath();
                    String filepath = attachmentPath;
                    File photoFile = new File(filepath);
                    // Integer division floors twice. For example, 27,262,975 bytes gives 26,623 KB
                    // and then 25 MB, which is accepted, while 27,262,976 bytes gives 26 MB, which
                    // exceeds 25 and is rejected with the ATT dialog.
                    Long fileSizeInBytes = photoFile.length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;
                    HashMap<String, String> hashMap = new HashMap<>();
                    if (fileSizeInMB > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.d(TAG, "format: " + filepath.substring(filepath.lastIndexOf(".")));
                        hashMap.put("attachmentId", "");
                        // The type is the text after the last dot and the name is the text after
                        // the last slash. For example, /x/img_1.jpg gives type jpg and name
                        // img_1.jpg. The empty attachmentId marks the entry as new, so it will be
                        // uploaded.
                        hashMap.put("attachmentType", filepath.substring(filepath.lastIndexOf(".") + 1));
                        hashMap.put("attachmentFile", filepath);
                        hashMap.put("attachmentName", filepath.substring(filepath.lastIndexOf("/") + 1));
                        hashMap.put("attachmentDesc", "");
                        attachments.add(hashMap);
                        // Reaching 10 entries hides the add button. When the first entry arrives,
                        // a new adapter is attached, because FetchReportTask creates one only when
                        // the report already had attachments. Later additions just notify the
                        // existing adapter.
                        if (attachments.size() >= 10) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() > 1) {
                                attachmentAdapter.notifyDataSetChanged();
                            } else {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapter);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1) {
                // On API 30 and above, the content URI is resolved through
                // FileUtils.getPathInDirectory with the Downloads directory; below that
                // FileUtils.getPath is used. The size check and map building match the camera
                // branch.
                try {
                    Uri selectedfile = intent.getData();
                    if(Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.getPathInDirectory(getActivity(), selectedfile, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), selectedfile);
                    }
                    String filepath = attachmentPath;
                    File photoFile = new File(filepath);
                    Long fileSizeInBytes = photoFile.length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;
                    HashMap<String, String> hashMap = new HashMap<>();
                    if (fileSizeInMB > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.d(TAG, "format: " + filepath.substring(filepath.lastIndexOf(".")));
                        hashMap.put("attachmentId", "");
                        hashMap.put("attachmentType", filepath.substring(filepath.lastIndexOf(".") + 1));
                        hashMap.put("attachmentFile", filepath);
                        hashMap.put("attachmentName", filepath.substring(filepath.lastIndexOf("/") + 1));
                        hashMap.put("attachmentDesc", "");
                        attachments.add(hashMap);
                        if (attachments.size() >= 10) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() > 1) {
                                attachmentAdapter.notifyDataSetChanged();
                            } else {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapter);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                // Same path resolution and size check as request code 1, but the entry is added
                // only when CommonUtilities.isSupportedFormat accepts the file as an image or a
                // video. Otherwise a toast appears, and the adapter is refreshed either way.
                try {
                    Uri selectedfile = intent.getData();
                    if(Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.getPathInDirectory(getActivity(), selectedfile, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), selectedfile);
                    }
                    String filepath = attachmentPath;
                    File photoFile = new File(filepath);
                    Long fileSizeInBytes = photoFile.length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;
                    HashMap<String, String> hashMap = new HashMap<>();
                    if (fileSizeInMB > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.d(TAG, "format: " + filepath.substring(filepath.lastIndexOf(".")));
                        if (CommonUtilities.isSupportedFormat(filepath, "image")
                                || CommonUtilities.isSupportedFormat(filepath, "video")) {
                            hashMap.put("attachmentId", "");
                            hashMap.put("attachmentType", filepath.substring(filepath.lastIndexOf(".") + 1));
                            hashMap.put("attachmentFile", filepath);
                            hashMap.put("attachmentName", filepath.substring(filepath.lastIndexOf("/") + 1));
                            hashMap.put("attachmentDesc", "");
                            attachments.add(hashMap);
                        } else {
                            Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                        }
                        if (attachments.size() >= 10) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() > 1) {
                                attachmentAdapter.notifyDataSetChanged();
                            } else {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapter);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "attachmentlist: " + attachments);
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    /**
     * Shows each attachment with a thumbnail or video preview, an editable caption with a counter
     * and a remove button. Captions and removals are written straight into the fragment's
     * attachments list and attachmentIds.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        /**
         * The adapter keeps the list object it is given, and every caller passes the fragment's
         * attachments, so changes here change what SubmitReportTask uploads.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_item_photo_video_with_desc, parent, false);
            AttachmentAdapter.AttachmentViewHolder viewHolder = new AttachmentAdapter.AttachmentViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final AttachmentAdapter.AttachmentViewHolder holder, int position) {
            String type = attachments.get(position).get("attachmentType");
            String name = attachments.get(position).get("attachmentName");
            String id = attachments.get(position).get("attachmentId");
            String filePath = attachments.get(position).get("attachmentFile");
            String attDesc = attachments.get(position).get("attachmentDesc");
            Log.d(TAG, "DOC: " + filePath);
            // The stored caption is shown after passing through CommonUtilities.encryptString, and
            // the counter uses the stored caption's length, for example "12/100".
            holder.captionEdit.setText(CommonUtilities.encryptString(attDesc));
            holder.captionCount.setText(String.valueOf(attDesc.length()) + "/100");

            // Captions of attachments already on the server, with a non-empty id, cannot be
            // edited. Only new entries are uploaded with their attachmentDesc.
            if (!id.equalsIgnoreCase("")) {
                holder.captionEdit.setEnabled(false);
            } else {
                holder.captionEdit.setEnabled(true);
            }
            if (type.equalsIgnoreCase("png")) {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                // A server attachment's attachmentFile is loaded synchronously through
                // ImageLoader. A local file is decoded from disk, rotated by
                // ImageUtils.rotateBitmap and scaled to 100 by 120 pixels.
                if (id != null && !id.equalsIgnoreCase("")) {
                    Bitmap bitmap = imageLoader.loadImageSync(filePath);
                    holder.photoView.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = Bitmap.createScaledBitmap(ImageUtils.rotateBitmap(filePath,
                            BitmapFactory.decodeFile(filePath)), 100, 120, true);
                    holder.photoView.setImageBitmap(bitmap);
                }
            } else if (type.equalsIgnoreCase("jpg")) {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                if (id != null && !id.equalsIgnoreCase("")) {
                    Bitmap bitmap = imageLoader.loadImageSync(filePath);
                    holder.photoView.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = Bitmap.createScaledBitmap(ImageUtils.rotateBitmap(filePath,
                            BitmapFactory.decodeFile(filePath)), 100, 120, true);
                    holder.photoView.setImageBitmap(bitmap);
                }
            } else if (type.equalsIgnoreCase("avi")) {
                // Video types show the VideoView instead of the image. seekTo(100) moves to 100 ms
                // so an early frame can be shown.
                holder.photoView.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri uriAvi = Uri.parse(filePath);
                    holder.videoView.setVideoURI(uriAvi);
                    holder.videoView.seekTo(100);
                }catch(Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("flv")) {
                holder.photoView.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri uriFlv = Uri.parse(filePath);
                    holder.videoView.setVideoURI(uriFlv);
                    holder.videoView.seekTo(100);
                }catch(Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("wmv")) {
                holder.photoView.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri uriWmv = Uri.parse(filePath);
                    holder.videoView.setVideoURI(uriWmv);
                    holder.videoView.seekTo(100);
                }catch(Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }  else if (type.equalsIgnoreCase("mov")) {
                holder.photoView.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri uriMov = Uri.parse(filePath);
                    holder.videoView.setVideoURI(uriMov);
                    holder.videoView.seekTo(100);
                }catch(Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }  else if (type.equalsIgnoreCase("mp4")) {
                holder.photoView.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri uriMp4 = Uri.parse(filePath);
                    holder.videoView.setVideoURI(uriMp4);
                    holder.videoView.seekTo(100);
                }catch(Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // Unknown types get a generic placeholder image; the visibility of the two views
                // is left as it was.
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.itemRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (view.hasFocus()) {
                        hideKeyboard(view);
                    }
                    return false;
                }
            });
            holder.captionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        hideKeyboard(view);
                    }
                }
            });
            holder.captionEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    holder.captionCount.setText(String.valueOf(charSequence.length()) + "/100");

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // When the caption wraps past 5 lines, its last character is deleted. The
                    // deletion changes the text again, so this check runs once more on the shorter
                    // text.
                    if (holder.captionEdit.getLayout() != null && holder.captionEdit.getLayout().getLineCount() > 5) {
                        holder.captionEdit.getText().delete(holder.captionEdit.getText().length() - 1, holder.captionEdit.getText().length());
                    }
                    String caption = holder.captionEdit.getText().toString();
                    // The caption is stored back into the fragment's list at the row's current
                    // position; uploadAttachment later sends it as sDescription.
                    ReportEditFragment.this.attachments.get(holder.getAdapterPosition()).put("attachmentDesc", caption);
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the row from the shared list. If the row came from the server, its
                    // id is queued in attachmentIds so the edit request can report it.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    if (id != null && !id.equalsIgnoreCase("")) {
                        attachmentIds.add(id);
                    }
                    // After a removal the list holds fewer than the limit, so the add button is
                    // shown again.
                    if (attachments.size() <= 10) {
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        /**
         * Caches the row's views so onBindViewHolder does not search the layout on every bind.
         */
        public class AttachmentViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoView;
            public ImageView removeButton;
            public VideoView videoView;
            public TextView captionCount;
            public EditText captionEdit;
            public RelativeLayout itemRoot;

            public AttachmentViewHolder(View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.img_photo);
                removeButton = itemView.findViewById(R.id.img_remove);
                videoView = itemView.findViewById(R.id.vv_video);
                captionEdit = itemView.findViewById(R.id.edt_caption);
                captionCount = itemView.findViewById(R.id.tv_count_caption_char);
                itemRoot = itemView.findViewById(R.id.rl_root);
            }
        }
    }

    public void uploadAttachment(String path, String iTypeId, int currentIndex, String description) {
        // Runs on SubmitReportTask's background thread and sends one multipart request
        // synchronously. The status label is updated through runOnUiThread because views may be
        // changed only on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Placeholders are filled with a 1-based index and the list size. For example,
                // index 0 of 3 attachments reads 1 of 3.
                progressStatus.setText(getResources().getString(R.string.txt_uploading_attachment_current_per_total)
                        .replace("[current]", String.valueOf(currentIndex + 1))
                        .replace("[total]", String.valueOf(attachments.size())));
            }
        });
        WebServiceClient apiService = new WebServiceClient();
        requestParams = new MultipartParams();
        requestParams.putString("sAction", addAttachmentAction);
        requestParams.putString("sToken", token);
        requestParams.putString("sRequestType", "POST");
        requestParams.putString("sType", "REPORT");
        // The report id, not the iTypeId argument, goes into iTypeId, which ties the file to this
        // report.
        requestParams.putString("iTypeId", reportId);
        // The stored caption passes through CommonUtilities.decryptStringAlt before it is sent.
        description = CommonUtilities.decryptStringAlt(description);
        requestParams.putString("sDescription", description);
        // With an empty path, the request is sent without a file part.
        if (!TextUtils.isEmpty(path)) {
            try {
                Log.d("attachmentPath", path);
                String attachmentFileFormat = path.substring(path.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);
                // Formats accepted by ImageUtils2.isConvertibleFormat are converted to a JPEG copy
                // and that copy is sent. Other formats are sent as the original file.
                if (ImageUtils2.isConvertibleFormat(attachmentFileFormat)) {
                    convertedAttachmentFile = ImageUtils2.convertToJpeg(getActivity(), path);
                    requestParams.putFile("attachment1", convertedAttachmentFile);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                } else {
                    File file = new File(path);
                    requestParams.putFile("attachment1", file);
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        responseMap = apiService.send(requestParams);
        uploadSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
        Log.d("RESPONSE", String.valueOf(responseMap));
        // Attachment uploads fill the range 20 to 90. For example, with 3 attachments, index 0
        // gives 1*70/3 + 20 = 43 and index 2 gives 3*70/3 + 20 = 90.
        int progress = (currentIndex + 1) * 70 / attachments.size() + 20;
        Log.d(TAG, "upload response " + path + ": " + responseMap.toString() + ", progress: " + progress);
        progressBar.setProgress(progress);

        if (uploadSuccess) {
            // The temporary JPEG is removed only after a successful upload; on failure the error
            // is logged and the field keeps the file.
            if (null != convertedAttachmentFile) {
                ImageUtils2.deleteFile(convertedAttachmentFile);
                convertedAttachmentFile = null;
                Log.d(TAG, "convertedAttachmentImage cleared");
            }
        } else {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    private void openFilePicker() {
        // Opens the same any-type openable picker as pickFromGallery, with request code 1, but
        // without a permission check. Callers invoke it only after a grant.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // allGranted becomes true only if every result is GRANTED. An empty grantResults
            // array, as from a cancelled request, leaves it false.
            boolean allGranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allGranted = true;
                } else {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                openFilePicker();
            } else {
                // If the camera still has a rationale due, only the camera is asked for again with
                // code 100. Otherwise storage is checked and asked for again with code 102.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),  Manifest.permission.CAMERA)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage("This lets you use your camera inside of Harbor Living");
                    alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                        }
                    });
                    alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage("This lets Harbor Living store and access information like photos on your phone and its SD card.");
                    alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 102) {
            // Request code 102 covers storage alone, so only the first result is checked.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openFilePicker();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage("This lets Harbor Living store and access information like photos on your phone and its SD card.");
                    alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts the edited report and then, on success, uploads each new attachment on the same
     * background thread. The progress dialog shows each stage.
     */
    private class SubmitReportTask extends AsyncTask<Void, Void, Boolean> {
        private final String token, incident, reportId, incidentId, priority, locationRemark, allowShare;
        private final String action;
        private final String location, remark;
        WebServiceClient apiService = new WebServiceClient();

        /**
         * The constructor's locationRemark parameter receives the location type (MYUNIT or
         * PUBLIC). The location and remark texts pass through CommonUtilities.decryptStringAlt
         * before they are stored.
         */
        SubmitReportTask(String action, String token, String incident, String reportId,
                         String incidentId, String priority, String locationRemark, String locationRaw,
                         String remarkRaw, String allowShare) {
            this.action = action;
            this.token = token;
            this.incident = incident;
            this.reportId = reportId;
            this.incidentId = incidentId;
            this.priority = priority;
            this.locationRemark = locationRemark;
            this.allowShare = allowShare;
            this.location = CommonUtilities.decryptStringAlt(locationRaw);
            this.remark = CommonUtilities.decryptStringAlt(remarkRaw);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.putString("sRequestType", "GET");
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iIncidentId", incidentId);
            requestParams.putString("iReportId", reportId);
            requestParams.putString("sIncident", incident);
            requestParams.putString("sPriority", priority);
            requestParams.putString("sLocationRemark", locationRemark);
            requestParams.putString("sLocation", location);
            requestParams.putString("sAllowShare", allowShare);
            // An empty remark is left out of the request rather than sent as an empty value.
            if (!remark.equals("")) {
                requestParams.putString("sRemark", remark);
            }
            // Builds the comma-separated ids of removed server attachments from the fragment's
            // attachmentIds. For example, ids 7 and 9 give "7,9".
            String attachmentIdsFinal = "";
            if (attachmentIds.size() > 0) {
                for (int i = 0; i < attachmentIds.size(); i++) {
                    attachmentIdsFinal = attachmentIdsFinal + attachmentIds.get(i);
                    if (i != attachmentIds.size() - 1) {
                        attachmentIdsFinal = attachmentIdsFinal + ",";
                    }
                }
            }
            requestParams.putString("arrAttachmentIds", attachmentIdsFinal);
            // With no attachments the bar jumps to 50 before the edit request and to 90 after it
            // succeeds.
            if (attachments.isEmpty()) {
                progressBar.setProgress(50);
            }
            responseMap = apiService.send(requestParams);
            submitSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (submitSuccess) {
                if (attachments.isEmpty()) {
                    progressBar.setProgress(90);
                } else {
                    progressBar.setProgress(20);
                    for (int i = 0; i < attachments.size(); i++) {
                        // Only entries with an empty attachmentId, meaning newly added files, are
                        // uploaded. Server attachments are already stored, and uploadAttachment is
                        // called one at a time in list order.
                        if (attachments.get(i).get("attachmentId").equalsIgnoreCase("")) {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), ReportEditFragment.this.reportId,
                                    i, attachments.get(i).get("attachmentDesc"));
                        }
                    }
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            // The result reflects only the edit request. Each attachment's outcome is logged in
            // uploadAttachment and does not change it.
            return submitSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog must exist before doInBackground runs, because that method writes to
            // progressBar.
            showUploadProgressDialog();
            progressBar.setProgress(10);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is shown only while the fragment is still attached, since
            // onUploadFinished needs the activity for its dialogs.
            if (isAdded()) {
                progressBar.setProgress(100);
                onUploadFinished(result);
            }
        }
    }

    private void onUploadFinished(Boolean success) {
        // Nothing is shown unless the upload dialog exists and is still on screen. The dialog is
        // dismissed here right away, and about 300 ms later onFinish shows the success dialog or
        // the no-result message.
        if (null != uploadDialog && uploadDialog.isShowing()) {
            new CountDownTimer(300, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    uploadDialog.dismiss();
                    if (success) {
                        showReportUpdatedDialog();
                    } else {
                        CommonUtilities.showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
                    }
                }
            }.start();
            uploadDialog.dismiss();
        }
    }

    private void navigateBack(int back) {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        // With an empty stack nothing is popped. Otherwise the stack must hold more than back
        // entries, because getBackStackEntryAt needs a valid index. For example, entries A, B and
        // C with back = 1 leave only A.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(back).getId(), 1); // pops the back stack up to and including the entry at the given index
        }
    }

    /**
     * Loads the report into fragment fields on a background thread and fills the form in
     * onPostExecute. It also starts the incident and unit lookups that complete the form.
     */
    private class FetchReportTask extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String action;
        WebServiceClient apiService = new WebServiceClient();

        FetchReportTask(String action, String token, String reportId) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // The request uses the fragment's reportId field.
            requestParams.putString("iReportId", reportId);
            responseMap = apiService.send(requestParams);
            submitSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            if (submitSuccess) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject json = dataArray.getJSONObject(0);
                    // The server's incident name goes into incidentOther, which later serves as
                    // the spinner prompt and the text for the Others row.
                    incidentOther = json.getString("incidentname");
                    incidentId = json.getString("incidentid");
                    status = json.getString("priority");
                    // locationremark carries the location type; onPostExecute compares it with
                    // MYUNIT.
                    locationType = json.getString("locationremark");
                    location = json.getString("location");
                    remark = json.getString("remark");
                    allowShare = json.getString("allowshare");
                    sharePublic = json.getString("sharepublic");
                    status = json.getString("status");
                    // org.json returns the string null for a JSON null value, so that case leaves
                    // attachmentJson empty and skips attachment parsing.
                    if (!json.getString("reportattachment").equals("null")) {
                        attachmentJson = json.getString("reportattachment");
                    }
                    if (!attachmentJson.equals("")) {
                        JSONArray attachmentArray = new JSONArray(attachmentJson);
                        for (int i = 0; i < attachmentArray.length(); i++) {
                            JSONObject attachmentObj = attachmentArray.getJSONObject(i);
                            attachmentId = attachmentObj.getString("attachmentid");
                            attachmentType = attachmentObj.getString("attachmenttype");
                            attachmentName = attachmentObj.getString("attachmentname");
                            attachmentFile = attachmentObj.getString("attachment");
                            attachmentDesc = attachmentObj.getString("attachmentdesc");
                            // Each server attachment keeps its non-empty attachmentId, which makes
                            // the adapter lock its caption and keeps SubmitReportTask from
                            // uploading it again.
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("attachmentId", attachmentId);
                            hashMap.put("attachmentType", attachmentType);
                            hashMap.put("attachmentName", attachmentName);
                            hashMap.put("attachmentFile", attachmentFile);
                            hashMap.put("attachmentDesc", attachmentDesc);
                            previousAttachmentCount = attachments.size();
                            attachments.add(hashMap);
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
            loadingDialog.setMessage(getResources().getString(R.string.loading_progress));
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            // The custom loading layout replaces the dialog's content after it is shown, so only
            // the indicator view appears.
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (isAdded()) {
                if (submitSuccess) {
                    // The incident list loads separately. Its onPostExecute selects the row whose
                    // id matches the incidentId just fetched.
                    CommonUtilities.executeAsyncTask(new FetchIncidentsTask(incidentsAction, token));
                    setupSpinner();
                    incidentSpinner.setPrompt(incidentOther);
                    // Staff and users with isTerminateUse true have only locationEdit, so the
                    // fetched location goes there. The text passes through
                    // CommonUtilities.encryptString, as with the other displayed fields.
                    if (isStaff || userSession.isTerminateUse()) {
                        locationEdit.setText(CommonUtilities.encryptString(location));
                    } else {
                        if (locationType.equals("MYUNIT")) {
                            // setChecked does not trigger the radio buttons' OnClickListener, so
                            // the matching text field is made visible here directly.
                            myUnitRadio.setChecked(true);
                            publicRadio.setChecked(false);
                            myUnitEdit.setText(CommonUtilities.encryptString(location));
                            myUnitEdit.setVisibility(View.VISIBLE);
                        } else {
                            myUnitRadio.setChecked(false);
                            publicRadio.setChecked(true);
                            publicAreaEdit.setText(CommonUtilities.encryptString(location));
                            publicAreaEdit.setVisibility(View.VISIBLE);
                            // Runs only for public locations. FetchUnitTask fills myUnitEdit with
                            // the user's unit, so switching to My Unit shows it.
                            CommonUtilities.executeAsyncTask(new FetchUnitTask(unitAction, token));
                        }
                    }
                    remarkEdit.setText(CommonUtilities.encryptString(remark));
                    remarkCount.setText(String.valueOf(remark.length()) + "/10000");
                    // Only Y turns the switch on; any other value, including null, leaves it off.
                    boolean isSharePublic = "Y".equals(allowShare) ? true : false;
                    shareSwitch.setChecked(isSharePublic);
                    // The adapter is created here only when the report had attachments. For an
                    // empty report, onActivityResult creates it when the first file is added.
                    if (!attachmentJson.equals("")) {
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }
                }
            }
        }
    }

    /**
     * Loads the incident list into incidentItems and incidentNames on a background thread, then
     * selects the spinner row that matches the report's incidentId.
     */
    private class FetchIncidentsTask extends AsyncTask<Void, Void, Boolean> {
        private final String token;
        private final String action;
        WebServiceClient apiService = new WebServiceClient();

        FetchIncidentsTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            WebServiceClient apiService = new WebServiceClient();
            responseMap = apiService.send(requestParams);
            submitSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            if (submitSuccess) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    int arrayLength = dataArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        // Each entry is parsed in its own try, so a malformed entry is logged and
                        // skipped while the rest load.
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String name = jsonObject.getString("name");
                            String priority = jsonObject.getString("priority");
                            String type = jsonObject.getString("type");
                            if (id.equals("") && priority.equals("")) {
                                hasBlankIncident = true;
                            }

                            HashMap<String, String> incidentHashMap = new HashMap<>();
                            incidentHashMap.put("id", id);
                            incidentHashMap.put("name", name);
                            incidentHashMap.put("priority", priority);
                            incidentHashMap.put("type", type);
                            incidentItems.add(incidentHashMap);
                            incidentNames.add(name);
                        } catch (JSONException e) {
                            Log.e(TAG, action + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return submitSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Scans for the first incident whose id matches incidentId, ignoring case, selects it
            // and stops. With no match, the spinner keeps its current selection.
            CommonUtilities.dismissProgressDialog();
            if (result) {
                for (int i = 0; i < incidentItems.size(); i++ ) {
                    if (incidentItems.get(i).get("id").equalsIgnoreCase(incidentId)) {
                        incidentSpinner.setSelection(i);
                        incidentAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Asks the user to confirm the share choice before submitting, with text that depends on
     * whether sharing is on. Cancel closes the dialog and sends nothing.
     */
    private void showShareConfirmDialog(boolean boolShare) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_report_confirm, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView confirmTv;
        Button cancelTv;
        Button yesTv;
        LinearLayout rootLayout;

        confirmTv = dialogView.findViewById(R.id.tv_confirm_share);
        yesTv = dialogView.findViewById(R.id.btn_yes);
        cancelTv = dialogView.findViewById(R.id.btn_cancel);
        rootLayout = dialogView.findViewById(R.id.layout_root);
        if (boolShare) {
            confirmTv.setText(getString(R.string.txt_report_allow_share));
        } else {
            confirmTv.setText(getString(R.string.txt_report_disallow_share));
        }

        confirmDialog = builder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();


        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        yesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the comma-joined ids of removed attachments, closes the dialog and then
                // submits. SubmitReportTask rebuilds the same list from attachmentIds.
                String attachmentIdsFinal = "";
                if (attachmentIds.size() > 0) {
                    for (int i = 0; i < attachmentIds.size(); i++) {
                        attachmentIdsFinal = attachmentIdsFinal + attachmentIds.get(i);
                        if (i != attachmentIds.size() - 1) {
                            attachmentIdsFinal = attachmentIdsFinal + ",";
                        }
                    }
                }
                confirmDialog.dismiss();
                submitReport(attachmentIdsFinal);
            }
        });

    }

    /**
     * Looks up the user's unit on a background thread and writes it into myUnitEdit. It runs only
     * for reports with a public location.
     */
    private class FetchUnitTask extends AsyncTask<Void, Void, Boolean> {
        private final String token;
        private String unit;
        private final String action;
        WebServiceClient apiService = new WebServiceClient();

        FetchUnitTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            WebServiceClient apiService = new WebServiceClient();
            responseMap = apiService.send(requestParams);
            submitSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            if (submitSuccess) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    int arrayLength = dataArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            // Each entry overwrites unit, so the last parsable entry wins. If no
                            // entry parses, unit stays null.
                            unit = jsonObject.getString("unit");
                        } catch (JSONException e) {
                            Log.e(TAG, action + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return submitSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Writes the unit only when the request succeeded; on failure myUnitEdit keeps its
                // text.
                myUnitEdit.setText(unit);
            }
        }
    }
}
