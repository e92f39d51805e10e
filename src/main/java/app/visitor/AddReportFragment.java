/*
 * Lets an Owner or Staff user, or a resident, file an incident report with up to ten photo or
 * video attachments. onCreateView binds the views and starts LoadIncidentsTask and, for
 * non-admins, LoadUnitTask, which fill the incident spinner and the unit field. Camera, video and
 * picker results arrive in onActivityResult and are appended to the attachments list, which
 * AttachmentAdapter shows and edits in place. submitForm validates the fields, then submitReport
 * starts SubmitReportTask, which posts the report with the first attachment and uploads each other
 * one against the returned report id. A progress dialog tracks the upload, and a result dialog
 * follows.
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
import android.widget.Space;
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

public class AddReportFragment extends Fragment {
	private static final String TAG = AddReportFragment.class.getSimpleName();
    /**
     * Action names are sent as sAction in each request. fromRoot holds the FRAGMENT_FROM_ROOT
     * argument and keeps its empty default when no arguments were given; it later decides whether
     * ReportTabsFragment is added to the back stack.
     */
    private String token, addReportAction = "addReport3", addAttachmentAction = "addReportAttachment2", photoPath,
            unitAction = "getMyUnitNo", incidentsAction = "getIncidents2", fromRoot = "";

    /**
     * The request and response fields are shared by every background task and by uploadAttachment.
     * Each call overwrites them, so they only ever hold the most recent exchange.
     */
    private MultipartParams apiRequest;
    private HashMap<String, Object> response;
    /**
     * A boolean in this preferences file, keyed by the camera permission name, is set once any
     * permission request path has run. Later calls use it to tell a first request apart from a
     * permanently refused one.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Set from doInBackground with the parsed success flag of the latest response, whichever task
     * produced it.
     */
    private Boolean success, attachmentSuccess;
    private AlertDialog errorDialog, progressDialog, submittedDialog, confirmDialog;
    private RecyclerView attachmentList;
    private RecyclerView.Adapter attachmentAdapterView;
    private AccountSettingManager session;
    /**
     * Names backing the spinner adapter. Position 0 is the please-select placeholder, which
     * submitForm treats as no selection.
     */
    private ArrayList<String> incidentNames = new ArrayList<>();
    /**
     * Parsed incidents as maps with id, name, priority, type and isDefectReport. Index 0 is a
     * placeholder that holds only name, so loops that read type start at 1.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    /**
     * Pending attachments as maps keyed attachmentType, attachmentFile, attachmentName and
     * attachmentDesc. The same list object is handed to AttachmentAdapter, so caption edits and
     * removals there change what gets uploaded.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    private JSONArray jsonData;
    private ImageButton backButton, addAttachmentButton;
    private Button submitButton;
    private Spinner incidentSpinner;
    private EditText incidentEdit, myUnitEdit, publicAreaEdit, locationEdit, remarkEdit, defectReportEdit;
    private RadioGroup locationGroup;
    private RadioButton myUnitRadio, publicAreaRadio;
    private LinearLayout reportLayout, addPhotoLayout;
    private NestedScrollView scrollView;
    private ArrayAdapter<String> incidentAdapter;
    private TextView remarkCount, hostName, progressStatus;
    private ProgressBar uploadProgress;
    /**
     * The report id returned by the add-report call. It is sent as iTypeId with each extra
     * attachment.
     */
    private int reportId;
    /**
     * Form values captured by submitForm. The confirm dialog's Yes button reads these fields
     * rather than reading the views again.
     */
    private String userType, incidentName = "", incidentId = "", priority = "", locationType = "", locationValue = "",
            remark = "", allowShare = "";
    /**
     * isPhoto selects the image capture intent in takePhoto and is true only while
     * showAddPhotoDialog is calling it. openedAppSettings is set when the user is sent to app
     * settings from the camera flows.
     */
    private boolean isAdmin = false, isPhoto = false, openedAppSettings;
    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The request, rationale and
     * preference code below addresses them by index, so their order matters.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * photoTime is the timestamp in the camera output file name. It is kept so onActivityResult
     * can locate that same file.
     */
    private String attachmentPath = "", photoTime = "";
    private Uri videoUri;
    private ImageView photoView;
    private Switch allowShareSwitch;
    /**
     * A temporary JPEG made from an image attachment before it is sent. It is deleted and the
     * field is cleared after a successful send.
     */
    private File convertedImage;
    /**
     * True when the chosen unit location has an incident flagged as a defect report. That incident
     * is then fixed, and the spinner check in submitForm is skipped.
     */
    boolean hasDefectReport = false;
    /**
     * Reads the signed-in user from SessionManager and marks Owner or Staff, in any letter case,
     * as admin. It then seeds incidentList with the placeholder before any network load can append
     * to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        session = new AccountSettingManager(getActivity().getApplicationContext());
        SessionManager sessionManager = new SessionManager(getActivity());

        HashMap<String, String> user = sessionManager.getUserDetails();
        String userName = user.get("username");
        String companyId = user.get("companyid");
        String companyName = user.get("companyname");
        String companyLogo = user.get("companylogo");
        userType = user.get("usertype");
        String userId = user.get("userid");
        token = user.get("token");
        String userPhoto = user.get("userphoto");

        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            isAdmin = true;
        }
        // The placeholder must be added here, before LoadIncidentsTask runs, so that it sits at
        // index 0 ahead of every server incident. filterIncidents and the selection lookup both
        // rely on that position.
        HashMap<String, String> spinnerItem = new HashMap<>();
        spinnerItem.put("name", getResources().getString(R.string.txt_please_select));
        incidentList.add(spinnerItem);
        Bundle bundle = getArguments();

        // Without arguments, fromRoot keeps its empty default. The OK button of the success dialog
        // then adds ReportTabsFragment to the back stack.
        if (bundle != null) {
            String fromFragment = bundle.getString("FRAGMENT_FROM");
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    /**
     * Looks up each view of the inflated layout and sets up the vertical attachment list. The
     * spinner starts enabled for admins and for terminate-use sessions. For other residents it
     * stays disabled until a location radio button is clicked, because their incident list depends
     * on the location type.
     */
    public void bindViews(View v){
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        incidentSpinner = (Spinner) v.findViewById(R.id.sp_incident);
        incidentEdit = (EditText) v.findViewById(R.id.edt_incident);
        defectReportEdit = v.findViewById(R.id.edt_defect_report);
        locationGroup = (RadioGroup) v.findViewById(R.id.rg_location);
        myUnitRadio = (RadioButton) v.findViewById(R.id.rb_location1);
        myUnitEdit = (EditText) v.findViewById(R.id.edt_my_unit);
        publicAreaRadio = (RadioButton) v.findViewById(R.id.rb_location2);
        publicAreaEdit = (EditText) v.findViewById(R.id.edt_public_area);
        locationEdit = (EditText) v.findViewById(R.id.edt_location);
        remarkEdit = (EditText) v.findViewById(R.id.edt_remark);
        remarkCount = (TextView) v.findViewById(R.id.tv_count_remark_char);
        photoView = (ImageView) v.findViewById(R.id.iv_photo);
        addPhotoLayout = (LinearLayout) v.findViewById(R.id.ll_add_photo);
        allowShareSwitch = (Switch) v.findViewById(R.id.sw_allow_share);
        addAttachmentButton = (ImageButton) v.findViewById(R.id.img_add_attachment);
        submitButton = (Button) v.findViewById(R.id.btn_submit);
        attachmentList = (RecyclerView) v.findViewById(R.id.rv_attachment);
        reportLayout = (LinearLayout) v.findViewById(R.id.ll_report);
        scrollView = (NestedScrollView) v.findViewById(R.id.sv_report);
        hostName = (TextView) v.findViewById(R.id.tv_host_name);
        hostName.setText(getResources().getString(R.string.txt_add_report));

        attachmentList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        attachmentList.setLayoutManager(layoutManager);

        if (isAdmin) {
            incidentSpinner.setEnabled(true);
        } else {
            if (session.isTerminateUse()) {
                incidentSpinner.setEnabled(true);
            } else {
                incidentSpinner.setEnabled(false);
            }
        }
    }

    /**
     * Inflates the layout and wires it up. LoadIncidentsTask is started before
     * setupIncidentSpinner creates the adapter. This still works because the task fills the shared
     * incidentNames list, and its onPostExecute is posted to the main thread, so it can only run
     * after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_add_new, container, false);
        bindViews(v);

        setupLocationViews();
        CommonUtilities.executeAsyncTask(new LoadIncidentsTask(incidentsAction, token));
        setupIncidentSpinner();
        setListeners();

        return v;
    }

    /**
     * Chooses the location input by role. Admins type a free-text location; terminate-use
     * residents get a location field that cannot be focused or clicked; other residents choose
     * between the unit and public-area radio buttons. Non-admins also start LoadUnitTask, which
     * prefills their unit number.
     */
    private void setupLocationViews() {
        // public area
        if (isAdmin) {
            locationGroup.setVisibility(View.GONE);
            locationEdit.setVisibility(View.VISIBLE);
            allowShareSwitch.setText(getString(R.string.txt_share_neighbourhood));
        } else {
            if (session.isTerminateUse()) {
                locationGroup.setVisibility(View.GONE);
                locationEdit.setVisibility(View.VISIBLE);
                locationEdit.setClickable(false);
                locationEdit.setFocusable(false);
            } else {
                locationGroup.setVisibility(View.VISIBLE);
                locationEdit.setVisibility(View.GONE);
            }
            allowShareSwitch.setText(getString(R.string.btn_report_allow_share));

            CommonUtilities.executeAsyncTask(new LoadUnitTask(unitAction, token));
        }
    }

    /**
     * Attaches the touch, click, focus and text listeners of the form. It must run after
     * bindViews, because every listener uses fields that bindViews sets.
     */
    private void setListeners() {
        // A touch on the form body or on the scroll view hides the keyboard when the touched view
        // has focus. Returning false lets the same touch still scroll or click.
        reportLayout.setOnTouchListener(new View.OnTouchListener() {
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

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Choosing my unit shows the unit field and limits the spinner to MYUNIT and ALL
        // incidents. It also enables the spinner, which was disabled until a location was picked.
        myUnitRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myUnitEdit.setVisibility(View.VISIBLE);
                publicAreaEdit.setVisibility(View.GONE);

                filterIncidents("MYUNIT");
                incidentSpinner.setEnabled(true);
            }
        });

        // Choosing public area shows and focuses the area field and limits the spinner to PUBLIC
        // and ALL incidents. This also hides any defect-report field shown for the unit choice.
        publicAreaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myUnitEdit.setVisibility(View.GONE);
                publicAreaEdit.setVisibility(View.VISIBLE);
                publicAreaEdit.requestFocus();

                filterIncidents("PUBLIC");
                incidentSpinner.setEnabled(true);
            }
        });

        // Each text field hides the keyboard when it loses focus, so moving between fields does
        // not leave the keyboard open over the form.
        incidentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        publicAreaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Live counter for the remark, shown against 10000; for example, 42 characters reads
        // 42/10000. The watcher only displays the length and never shortens the text.
        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                remarkCount.setText(String.valueOf(charSequence.length()) + "/10000");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Opens the source chooser only while fewer than ten attachments are pending. At ten or
        // more, a toast is shown instead.
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                if (attachments.size() >= 10) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg2), Toast.LENGTH_SHORT).show();
                } else {
                    showAddPhotoDialog();
                }
            }
        });

        // Submit hides the keyboard and runs validation through submitForm. submitForm decides
        // between sending at once and first asking for share confirmation.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                submitForm("Submit");
            }
        });
    }

    /**
     * Installs the selection listener and a new adapter over incidentNames. filterIncidents calls
     * this again after rebuilding the names, so each call replaces the adapter on the same list.
     */
    private void setupIncidentSpinner() {
        incidentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // On each selection, the free-text incident field is shown only for an entry named
            // Others, in any case. Id, name and priority are then copied from the first
            // incidentList entry whose name matches case-insensitively. Picking the placeholder
            // matches index 0, which has no id or priority, so those two values become null.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));

                if (incidentSpinner.getSelectedItem().toString().equalsIgnoreCase("Others")) {
                    incidentEdit.setVisibility(View.VISIBLE);
                    incidentEdit.requestFocus();
                } else {
                    incidentEdit.setVisibility(View.GONE);
                }

                for (int x = 0; x < incidentList.size(); x++) {
                    HashMap<String, String> map = incidentList.get(x);
                    String selectedIncident = map.get("name");
                    if (incidentSpinner.getSelectedItem().toString().equalsIgnoreCase(selectedIncident)) {
                        incidentId = map.get("id");
                        incidentName = map.get("name");
                        priority = map.get("priority");
                        break;
                    }
                }

                Log.d(TAG, "selected item: " + incidentName + ", id: " + incidentId + ", priority: " + priority);
            }

            // When nothing at all is selected, only the id is cleared. Name and priority keep
            // their previous values.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                incidentId = "";
            }
        });

        // The adapter wraps incidentNames itself rather than a copy, so names added later appear
        // once notifyDataSetChanged is called.
        incidentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, incidentNames) {
        };
        incidentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        incidentSpinner.setAdapter(incidentAdapter);
    }

    /**
     * Opens the system content picker, limited to image and video MIME types, with request code 3.
     * It is reached after storage permission is granted through code 102 or after returning from
     * settings with code 103.
     */
    private void openFilePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("*/*");
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(photoPickerIntent, 3);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * Launches the camera for a photo when isPhoto is true, or for a video otherwise. The output
     * goes to a file named img_ plus a 14-digit yyyyMMddHHmmss timestamp plus .jpg. From API level
     * 30 that file is in the app's external pictures folder; on earlier levels it is in the
     * external storage root. Without both permissions, the method walks the request flow instead
     * of launching.
     */
    @SuppressLint("SimpleDateFormat")
    public void takePhoto() {
        Intent cameraIntent = null;
        if (isPhoto) {
            cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        }
        // The timestamp is stored in a field because onActivityResult finds the captured file by
        // rebuilding this exact name.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, "photoTime : " + photoTime);
        File file = null;
        if (Build.VERSION.SDK_INT >= 30) {
            file = new File(this.requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTime + ".jpg");
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        }

        // The camera app is given a content URI from the FileProvider under the app's authority
        // rather than a raw file path.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file));

        // With both permissions granted, the capture starts with request code 2, and two
        // CommonUtilities flags are set before the app is left.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(cameraIntent, 2);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent refusal. The stored preference tells these two cases apart: a true
            // flag sends the user to app settings, and a false one asks the system directly with
            // code 100.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                // Check if we have called the permission first time
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(titleView);

                    builder.setMessage(
                            Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"
                                    + "<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."
                                    + "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    // The settings screen is opened with code 101, which has no branch in
                    // onActivityResult. The capture therefore has to be started again once the
                    // permissions are granted.
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            } else {
                // At least one of the two permissions still warrants a rationale, so a dialog
                // explains it. ALLOW then requests both permissions again with code 100.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(titleView);

                String toaster;
                // The message names the permission that still needs explaining. When the camera no
                // longer wants a rationale, only storage does, and the reverse also holds. When
                // both want one, both are named, and the DENY toast follows the same choice.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
                    toaster = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"));
                    toaster = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"
                            + "<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
                    toaster = "You denied camera and storage access";
                }

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), toaster, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            // update permission preference
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // Each path that lacks both grants sets this preference. The next refusal that shows
            // no rationale is then treated as permanent and routed to app settings.
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Opens the picker directly when permissions[0] is held. Otherwise it runs a storage-only
     * version of the takePhoto flow, using code 102 for the request and 103 for the settings
     * return. onActivityResult answers a 103 return by opening the picker if permissions[0] is
     * then held.
     */
    public void chooseFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) { // have access
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType("*/*");
            photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            startActivityForResult(photoPickerIntent, 3);
            CommonUtilities.isMenuOpen = true;
        } else {
            // Unlike takePhoto, the rationale check comes first here. A state that warrants a
            // rationale shows the explanation; otherwise the preference decides between app
            // settings and a direct request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // A set flag means storage was requested before and now shows no rationale, so
                // only the settings route can change it.
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(titleView);

                    builder.setMessage(
                            Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."
                                    + "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }
            // update permission preference
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // This is the same preference write as in takePhoto, under the same camera-permission
            // key. A first request in either flow therefore changes how the other flow reacts
            // later.
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Starts video capture with request code 1 and EXTRA_VIDEO_QUALITY 1, once both permissions
     * are held. Otherwise it follows the same rationale, preference and settings flow as
     * takePhoto, with codes 100 and 101.
     */
    public void recordVideo() {
        Intent takeVideoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {

            startActivityForResult(takeVideoIntent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            // The decision between app settings, a direct request and a rationale dialog is the
            // same as in takePhoto. The video flow shares that flow's preference key and request
            // codes.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);

                    builder.setCustomTitle(titleView);

                    builder.setMessage(
                            Html.fromHtml(
                                    "<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"
                                            + "<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."
                                            + "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(titleView);

                String toaster;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
                    toaster = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"));
                    toaster = "You denied camera access";
                } else {
                    builder.setMessage(
                            Html.fromHtml(
                                    "<b>Camera</b><br/>This lets you use your camera inside of Resident Portal<br/>"
                                            + "<b>Storage</b><br/>This lets Resident Portal storage and access information like photos on your phone and its SD card."));
                    toaster = "You denied camera and storage access";
                }

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), toaster, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            // update permission preference
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Offers photo, video, gallery or cancel. Items are matched by their displayed string rather
     * than by index, so the labels must stay distinct.
     */
    private void showAddPhotoDialog() {
        final CharSequence[] items = {
                getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_take_video),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    // isPhoto is raised only around this call, so any other caller of takePhoto
                    // gets the video capture intent.
                    isPhoto = true;
                    takePhoto();
                    isPhoto = false;
                } else if (items[item].equals(getResources().getString(R.string.txt_take_video))) {
                    Log.d(TAG, "isPhoto: " + isPhoto);
                    recordVideo();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    chooseFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Non-cancelable confirmation shown to non-admins before sending, worded by whether sharing
     * was switched on. Only Yes submits, using the field values submitForm stored; Cancel just
     * closes the dialog.
     */
    private void showConfirmShareDialog(boolean allowShare) {
        LayoutInflater dialogLayout = LayoutInflater.from(getActivity());
        View viewBuilder = dialogLayout.inflate(R.layout.dialog_report_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewBuilder);
        builder.setCancelable(false);

        TextView confirmShareView = (TextView) viewBuilder.findViewById(R.id.tv_confirm_share);
        Button yesButton = (Button) viewBuilder.findViewById(R.id.btn_yes);
        Button cancelButton = (Button) viewBuilder.findViewById(R.id.btn_cancel);
        LinearLayout rootLayout = (LinearLayout) viewBuilder.findViewById(R.id.layout_root);

        if (allowShare) {
            confirmShareView.setText(getString(R.string.txt_report_allow_share));
        } else {
            confirmShareView.setText(getString(R.string.txt_report_disallow_share));
        }

        confirmDialog = builder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                // The parameter allowShare is a boolean that shadows the String field of the same
                // name, so the Y or N field is reached through AddReportFragment.this.
                submitReport(incidentId, incidentName, priority, locationType, locationValue, remark, AddReportFragment.this.allowShare);
            }
        });
    }

    /**
     * Rebuilds incidentNames for one location type, keeping the placeholder first and adding each
     * entry typed the same or ALL, then creates the spinner adapter again. For MYUNIT it also
     * looks for the first matching entry flagged isDefectReport Y. If one exists, it becomes the
     * fixed incident, shown in defectReportEdit in place of the spinner.
     */
    private void filterIncidents(String type) {
        incidentNames.clear();
        incidentNames.add(0, getResources().getString(R.string.txt_please_select));
        // Starting at 1 skips the placeholder, whose map has no type.
        for (int x = 1; x < incidentList.size(); x++) {
            HashMap<String, String> map = incidentList.get(x);
            String incident = map.get("name");
            String incidentType = map.get("type");

            // For example, entries A (PUBLIC), B (ALL) and C (MYUNIT) give please-select, B, C for
            // MYUNIT, and please-select, A, B for PUBLIC.
            if (incidentType.equalsIgnoreCase(type) || incidentType.equalsIgnoreCase("ALL")) {
                incidentNames.add(incident);
            }
        }
        setupIncidentSpinner();
        // The flag is reset before every rebuild, so a PUBLIC choice never keeps a defect incident
        // found by an earlier MYUNIT choice.
        hasDefectReport = false;
        if (type.equalsIgnoreCase("MYUNIT")) {
            for (int x = 1; x < incidentList.size(); x++) {
                HashMap<String, String> map = incidentList.get(x);
                String isDefectReport = map.get("isDefectReport");
                String incidentType = map.get("type");
                if (incidentType.equalsIgnoreCase("MYUNIT") || incidentType.equalsIgnoreCase("ALL")) {
                    if (isDefectReport.equalsIgnoreCase("Y")) {
                        hasDefectReport = true;
                        // The defect incident's id, name and priority overwrite the selection
                        // values. submitForm skips the spinner check while hasDefectReport is
                        // true.
                        incidentId = map.get("id");
                        incidentName = map.get("name");
                        priority = map.get("priority");
                        break;
                    }
                }
            }
            if (hasDefectReport) {
                defectReportEdit.setText(incidentName);
                incidentSpinner.setVisibility(View.GONE);
                defectReportEdit.setVisibility(View.VISIBLE);
            } else {
                defectReportEdit.setText(null);
                defectReportEdit.setVisibility(View.GONE);
                incidentSpinner.setVisibility(View.VISIBLE);
            }

        } else {
            defectReportEdit.setText(null);
            defectReportEdit.setVisibility(View.GONE);
            incidentSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops back to and including the back-stack entry at stackLevel, but only when the stack is
     * not empty. With 0 this removes every entry.
     */
    private void popBackStack(int stackLevel) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(stackLevel);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Success dialog. Admins see whether the report went public, based on allowShare; other users
     * see one fixed message.
     */
    private void showReportSubmittedDialog() {
        LayoutInflater dialogLayout = LayoutInflater.from(getActivity());
        View viewBuilder = dialogLayout.inflate(R.layout.dialog_report_submitted, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewBuilder);
        builder.setCancelable(false);

        TextView successDescView = (TextView) viewBuilder.findViewById(R.id.tv_success_desc);
        Button okButton = (Button) viewBuilder.findViewById(R.id.btn_ok);
        Space spaceBtn = (Space) viewBuilder.findViewById(R.id.space_btn);
        Button moreButton = (Button) viewBuilder.findViewById(R.id.btn_more);
        LinearLayout rootLayout = (LinearLayout) viewBuilder.findViewById(R.id.layout_root);

        if (isAdmin) {
            if (allowShare.equals("Y")) {
                successDescView.setText(getString(R.string.txt_report_submitted_share_public));
            } else {
                successDescView.setText(getString(R.string.txt_report_submitted_not_share_public));
            }
        } else {
            successDescView.setText(getString(R.string.txt_report_submitted_allow_share));
        }

        // Hiding the extra button and its spacer leaves OK as the only visible button of this
        // non-cancelable dialog.
        spaceBtn.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        submittedDialog = builder.create();
        submittedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        submittedDialog.show();

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                incidentSpinner.setSelection(0);

                incidentEdit.setVisibility(View.GONE);
                incidentEdit.setText("");

                myUnitRadio.setChecked(true);
                myUnitEdit.setVisibility(View.VISIBLE);

                publicAreaRadio.setChecked(false);
                publicAreaEdit.setVisibility(View.GONE);
                publicAreaEdit.setText("");

                remarkEdit.setText("");
                photoView.setImageBitmap(null);
                photoPath = "";
                addPhotoLayout.setVisibility(View.VISIBLE);
                allowShareSwitch.setChecked(false);
                submittedDialog.dismiss();
            }
        });

        // OK clears the back stack, then opens ReportTabsFragment with fromRoot passed on as
        // FRAGMENT_FROM. When the origin is CommitteeHomeActivityBM, the replacement is not added
        // to the back stack; for any other origin, including an empty one, it is added under this
        // class's TAG.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submittedDialog.dismiss();
                popBackStack(0);

                Fragment fragment = new ReportTabsFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", fromRoot);
                fragment.setArguments(args);
                if (fromRoot.equalsIgnoreCase("CommitteeHomeActivityBM")) {
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Fetches incident definitions off the main thread under a loading dialog, and appends them to
     * incidentList and incidentNames.
     */
    private class LoadIncidentsTask extends AsyncTask<Void, Void, Boolean> {

        private final String action, token;

        LoadIncidentsTask(String action, String token) {
            WebServiceClient apiClient = new WebServiceClient();
            this.action = action;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            WebServiceClient apiClient = new WebServiceClient();
            response = apiClient.send(apiRequest);

            // Boolean.parseBoolean is true only for the text true in any case, so any other value
            // of success is a failure, and the data is then left unread.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    jsonData = new JSONArray(response.get("data").toString());

                    int length = jsonData.length();
                    // A placeholder is inserted at position 0 of incidentNames, ahead of the
                    // server names.
                    incidentNames.add(0, getResources().getString(R.string.txt_please_select));

                    // x runs from 1 to length and reads element x-1, so every element is visited.
                    // A malformed element is logged and skipped without stopping the rest.
                    for (int x = 1; x < length + 1; x++) {
                        try {
                            JSONObject jo = jsonData.getJSONObject(x - 1);
                            String id = jo.getString("id");
                            String name = jo.getString("name");
                            String priority = jo.getString("priority");
                            String type = jo.getString("type");
                            // Entries without an isDefectReport value default to N, so they can
                            // never become the fixed defect incident.
                            String isDefectReport = "N";
                            try {
                                isDefectReport = jo.getString("isDefectReport");
                            } catch (JSONException e) {
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", id);
                            map.put("name", name);
                            map.put("priority", priority);
                            map.put("type", type);
                            map.put("isDefectReport", isDefectReport);
                            incidentList.add(map);
                            // Admins always report with location type PUBLIC, so they are offered
                            // only PUBLIC and ALL incidents. Residents get every name here, and
                            // filterIncidents narrows the list once a location is chosen.
                            if (isAdmin) {
                                if (type.equalsIgnoreCase("PUBLIC") || type.equalsIgnoreCase("ALL")) {
                                    incidentNames.add(name);
                                }
                            } else {
                                incidentNames.add(name);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, action + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);

                } catch (NullPointerException exception) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + exception);
                }
            }

            return success;
        }

        /**
         * The shared CommonUtilities progress dialog stays up until onPostExecute dismisses it,
         * whatever the result.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();

            // After a successful load, the adapter is told about the new names. Terminate-use
            // sessions have no radio buttons, so the MYUNIT filter is applied here instead.
            if (success) {

                incidentAdapter.notifyDataSetChanged();

                if (session.isTerminateUse()) {
                    filterIncidents("MYUNIT");
                }
            }
        }
    }

    /**
     * Fetches the user's unit number and writes it into whichever location field the session
     * shows.
     */
    private class LoadUnitTask extends AsyncTask<Void, Void, Boolean> {

        private final String action, token;
        private String unitNo;

        LoadUnitTask(String action, String token) {
            WebServiceClient apiClient = new WebServiceClient();
            this.action = action;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            WebServiceClient apiClient = new WebServiceClient();
            response = apiClient.send(apiRequest);

            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    jsonData = new JSONArray(response.get("data").toString());

                    int length = jsonData.length();

                    // When several units come back, the loop keeps the last one; a malformed row
                    // is logged and skipped.
                    for (int x = 0; x < length; x++) {
                        try {
                            JSONObject jo = jsonData.getJSONObject(x);
                            unitNo = jo.getString("unit");
                        } catch (JSONException e) {
                            Log.e(TAG, action + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);

                } catch (NullPointerException exception) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + exception);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Terminate-use sessions show the unit in the non-focusable location field, which
            // submitForm then sends as the MYUNIT location. Other residents get it in the my-unit
            // field.
            if (success) {
                if (session.isTerminateUse()) {
                    locationEdit.setText(unitNo);
                } else {
                    myUnitEdit.setText(unitNo);
                }
            }
        }
    }

    /**
     * Sends the report and its attachments in one background run: first the report carrying the
     * first attachment, then each further attachment against the returned id.
     */
    private class SubmitReportTask extends AsyncTask<Void, Void, Boolean> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String action, token, incident, incidentId, priority, locationRemark, location, allowShareValue;
        private final String remarkValue;

        /**
         * location and remark pass through CommonUtilities.decryptStringAlt when the task is
         * built, so the request carries the converted strings rather than the raw form values.
         */
        SubmitReportTask(String action, String token, String incidentId, String incident, String priority, String locationRemark, String location,
                         String remark, String allowShare) {
            this.action = action;
            this.token = token;
            this.incidentId = incidentId;
            this.incident = incident;
            this.priority = priority;
            this.locationRemark = locationRemark;
            this.location = CommonUtilities.decryptStringAlt(location);
            this.remarkValue = CommonUtilities.decryptStringAlt(remark);
            this.allowShareValue = allowShare;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            apiRequest = new MultipartParams();
            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iIncidentId", incidentId);
            apiRequest.putString("sIncident", incident);
            apiRequest.putString("sPriority", priority);
            apiRequest.putString("sLocationRemark", locationRemark);
            apiRequest.putString("sLocation", location);
            apiRequest.putString("sAllowShare", allowShareValue);
            // sRemark is added only when the converted remark is non-empty; otherwise the request
            // omits it entirely.
            if (!remarkValue.equals("")) {
                apiRequest.putString("sRemark", remarkValue);
            }

            // the first attachment is sent together with the report
            if (attachments.isEmpty()) {
                // With nothing to attach, the bar moves to 50 before the single request is sent.
                uploadProgress.setProgress(50);
            } else {
                try {
                    String attachmentPath = attachments.get(0).get("attachmentFile");

                    Log.d("attachmentPath", attachmentPath);
                    // The extension is the text after the last dot; for example, /x/photo.jpg
                    // gives jpg. ImageUtils2 decides from it whether the file is first converted
                    // to a temporary JPEG.
                    String attachmentFileFormat = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);
                    Log.d("attachmentFileFormat", attachmentFileFormat);

                    if (ImageUtils2.isJPEGFormat(attachmentFileFormat)) {
                        convertedImage = ImageUtils2.convertToJpegFile(getActivity(), attachmentPath);
                        apiRequest.putFile("attachment1", convertedImage);
                    } else {
                        apiRequest.putFile("attachment1", new File(attachmentPath));
                    }
                    Log.d("addReport3TaskAtt", attachmentFileFormat + " file has uploaded");
                } catch (FileNotFoundException e) {
                    // A FileNotFoundException is only printed, and the request is still sent with
                    // whatever was added so far.
                    e.printStackTrace();
                }

                // The first attachment's caption travels as the report's own sDescription, after
                // the same decryptStringAlt conversion.
                String desc = attachments.get(0).get("attachmentDesc");
                apiRequest.putString("sDescription", CommonUtilities.decryptStringAlt(desc));
            }

            response = apiClient.send(apiRequest);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The temporary JPEG is deleted only after a successful response.
                    if (convertedImage != null) {
                        ImageUtils2.deleteFile(convertedImage);
                        convertedImage = null;
                        Log.d(TAG, "convertedNoticeImage cleared");
                    }

                    jsonData = new JSONArray(response.get("data").toString());

                    // If several rows come back, the last reportid is kept, and the extra
                    // attachments are all attached to that id.
                    for (int x = 0; x < jsonData.length(); x++) {
                        JSONObject jo = jsonData.getJSONObject(x);
                        reportId = jo.getInt("reportid");
                    }

                    // remaining attachments are uploaded one by one to the new report
                    if (attachments.size() > 1) {
                        // Progress drops back to 20, and uploadAttachment raises it toward 90 file
                        // by file. With exactly one attachment, it goes straight to 90.
                        uploadProgress.setProgress(20);
                        // Uploads run one after another on this background thread, so the task
                        // finishes only after the last one. Their individual results do not change
                        // the success value returned.
                        for (int x = 1; x < attachments.size(); x++) {
                            uploadAttachment(attachments.get(x).get("attachmentFile"), reportId, x, attachments.get(x).get("attachmentDesc"));
                        }
                    } else {
                        uploadProgress.setProgress(90);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");

            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            // showProgressDialog must run first, because it creates the uploadProgress bar that
            // setProgress uses.
            super.onPreExecute();
            showProgressDialog();
            uploadProgress.setProgress(10);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Returns early when the fragment is no longer attached to an activity, because the
            // result dialogs need getActivity.
            if (!isAdded()) return;
            uploadProgress.setProgress(100);
            showSubmitResult(success);
        }
    }

    /**
     * Non-cancelable upload dialog. Its bar and status text are kept in fields so the task and
     * uploadAttachment can update them. The bar runs from 0 to 100 and opens at 2.
     */
    private void showProgressDialog() {
        LayoutInflater dialogLayout = LayoutInflater.from(getActivity());
        View viewBuilder = dialogLayout.inflate(R.layout.dialog_common_progress2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewBuilder);
        builder.setCancelable(false);

        TextView descView = (TextView) viewBuilder.findViewById(R.id.tv_progress_desc);
        descView.setText(getString(R.string.txt_upload_process_warning));
        // progressStatus starts as the submitting text and is later replaced per attachment by
        // uploadAttachment.
        progressStatus = (TextView) viewBuilder.findViewById(R.id.tv_progress_status);
        progressStatus.setText(getString(R.string.txt_submitting_report));
        LinearLayout rootLayout = (LinearLayout) viewBuilder.findViewById(R.id.ll_root);
        uploadProgress = (ProgressBar) viewBuilder.findViewById(R.id.pb_download);
        uploadProgress.setMax(100);
        uploadProgress.setProgress(0);
        uploadProgress.setProgress(2);

        progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * Chooses between the success dialog and a failure message through a 300 ms CountDownTimer,
     * whose 100 ms ticks do nothing. Nothing is shown when the progress dialog is not showing at
     * the moment of the call.
     */
    private void showSubmitResult(Boolean isSuccess) {
        if (progressDialog != null && progressDialog.isShowing()) {
            new CountDownTimer(300, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    if (isSuccess) {
                        showReportSubmittedDialog();
                    } else {
                        CommonUtilities.showCommonDialog(getActivity(), getActivity().getResources().getString(R.string.txt_fail_to_submit_report),
                                false);
                    }
                }
            }.start();
            progressDialog.dismiss();
        }
    }

    /**
     * Starts SubmitReportTask only when a network is available and
     * CommonUtilities.isDeviceCheckPassed allows it. Otherwise the CommonUtilities progress dialog
     * is dismissed, and a lost-connection or no-internet message is shown.
     */
    private void submitReport(String incidentId, String incident, String priority, String locationRemarks, String location, String remark,
                              String allowShare) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new AddReportFragment.SubmitReportTask(addReportAction, token, incidentId, incident, priority, locationRemarks, location, remark, allowShare)
                        .execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                final String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            final String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Validates the form for the Submit flag; any other flag does nothing. Later failures
     * overwrite focusView, so field errors focus the last failed field. A missing location or
     * incident only produces a toast when there is no field error, and a missing location wins:
     * with no incident and no radio choice, focus goes to the radio group and only the location
     * toast appears.
     */
    private void submitForm(String flag) {
        if (flag.equals("Submit")) {
            // Reset errors.
            incidentEdit.setError(null);
            // Errors from an earlier attempt are cleared first so only this attempt's problems are
            // shown.
            myUnitEdit.setError(null);
            publicAreaEdit.setError(null);

            int incidentPos = incidentSpinner.getSelectedItemPosition();

            String spItem = "";
            // Guards getSelectedItem, which has nothing to return while the names list is still
            // empty.
            if (incidentNames.size() > 0) {
                spItem = incidentSpinner.getSelectedItem().toString();
            }
            View focusView = null;
            boolean cancel = false;
            boolean locationMissing = false;
            boolean incidentMissing = false;
            // Position 0 is the placeholder. When a defect-report incident is fixed, the spinner
            // position is ignored.
            if (!hasDefectReport && incidentPos == 0) {
                focusView = incidentSpinner;
                incidentMissing = true;
            } else if (spItem.equalsIgnoreCase("Others")) {
                // For Others, the typed text replaces the incident name, while incidentId stays
                // the id of the Others entry.
                incidentName = incidentEdit.getText().toString().trim();

                if (TextUtils.isEmpty(incidentName)) {
                    incidentEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = incidentEdit;
                    cancel = true;
                }
            }

            // The location values are cleared first, so values from a failed earlier attempt are
            // not sent.
            locationType = "";
            locationValue = "";

            // Admins always report PUBLIC with free text. Terminate-use users send MYUNIT with the
            // prefilled unit, with no emptiness check. Other residents must pick a radio button
            // and fill in its field.
            if (isAdmin) {
                locationType = "PUBLIC";
                locationValue = locationEdit.getText().toString().trim();
                if (TextUtils.isEmpty(locationValue)) {
                    locationEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_please_insert_location) + "</font>"));
                    focusView = locationEdit;
                    cancel = true;
                }
            } else {
                if (session.isTerminateUse()) {
                    locationType = "MYUNIT";
                    locationValue = locationEdit.getText().toString().trim();
                } else {
                    final int radioId = locationGroup.getCheckedRadioButtonId();
                    // -1 means no radio button in the group is checked.
                    if (radioId == -1) {
                        focusView = locationGroup;
                        locationMissing = true;
                    } else if (myUnitRadio.isChecked()) {
                        locationType = "MYUNIT";
                        locationValue = myUnitEdit.getText().toString().trim();

                        if (TextUtils.isEmpty(locationValue)) {
                            myUnitEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_please_insert_location) + "</font>"));
                            focusView = myUnitEdit;
                            cancel = true;
                        }
                    } else if (publicAreaRadio.isChecked()) {
                        locationType = "PUBLIC";
                        locationValue = publicAreaEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(locationValue)) {
                            publicAreaEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_please_insert_location) + "</font>"));
                            focusView = publicAreaEdit;
                            cancel = true;
                        }
                    }
                }
            }
            remark = remarkEdit.getText().toString();
            // allowShare is sent as Y or N, taken from the switch each time the form is submitted.
            allowShare = "N";
            if (allowShareSwitch.isChecked()) {
                allowShare = "Y";
            }
            if (cancel) {
                // There was an error; focus the form field with the error.
                if (focusView != null) {
                    focusView.requestFocus();
                }
            } else if (locationMissing) {
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_please_insert_location), Toast.LENGTH_LONG).show();
            } else if (incidentMissing) {
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_please_select_incident_type), Toast.LENGTH_LONG).show();
            } else {
                // Admins submit at once, while other users confirm the sharing choice first.
                if (isAdmin) {
                    submitReport(incidentId, incidentName, priority, locationType, locationValue, remark, allowShare);
                } else {
                    showConfirmShareDialog(allowShareSwitch.isChecked());
                }
            }
        }
    }

    /**
     * Uploads one extra attachment as a REPORT-type attachment for the report in reportId. It is
     * called from SubmitReportTask's background thread, which is why the status text change is
     * posted to the UI thread.
     */
    private void uploadAttachment(String attachmentPath, int id, int index, String desc) {
        // update progress status
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The [current] and [total] placeholders become index+1 and the list size. For
                // example, the attachment at index 2 of three reads current 3 of total 3.
                progressStatus.setText(getResources().getString(R.string.txt_uploading_attachment_current_per_total).replace("[current]", String.valueOf(index + 1)).replace("[total]", String.valueOf(attachments.size())));
            }
        });

        WebServiceClient apiClient = new WebServiceClient();
        apiRequest = new MultipartParams();
        apiRequest.putString("sAction", addAttachmentAction);
        apiRequest.putString("sToken", token);
        apiRequest.putString("sRequestType", "POST");
        apiRequest.putString("sType", "REPORT");
        apiRequest.putInt("iTypeId", reportId);
        apiRequest.putString("sDescription", CommonUtilities.decryptStringAlt(desc));
        // With an empty path, the request is sent with the description only.
        if (!TextUtils.isEmpty(attachmentPath)) {
            try {
                Log.d("attachmentPath", attachmentPath);
                String attachmentFileFormat = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);
                if (ImageUtils2.isJPEGFormat(attachmentFileFormat)) {
                    convertedImage = ImageUtils2.convertToJpegFile(getActivity(), attachmentPath);
                    apiRequest.putFile("attachment1",convertedImage);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                } else {
                    apiRequest.putFile("attachment1",new File(attachmentPath));
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "uploading: " + attachmentPath);

        response = apiClient.send(apiRequest);
        attachmentSuccess = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));
        int progress = 0;
        // Spreads the bar over 20 to 90 using integer division. With three attachments, index 1
        // gives 70*2/3 = 46, plus 20 is 66; index 2 gives 70, plus 20 is 90.
        progress = (70 * (index + 1) / attachments.size()) + 20;
        Log.d(TAG, "upload response " + attachmentPath + ": " + response.toString() + ", progress: " + progress);
        uploadProgress.setProgress(progress);

        // The temporary JPEG is deleted only on success. A failed upload is logged, and the loop
        // in SubmitReportTask moves on to the next file.
        if (attachmentSuccess) {
            if (convertedImage != null) {
                ImageUtils2.deleteFile(convertedImage);
                convertedImage = null;
                Log.d(TAG, "convertedAttachmentImage cleared");
            }
        } else {
            Log.e(TAG, "Upload attachment failed, Couldn't get any data from the url");
        }
    }

    /**
     * Cancelable alert whose message is chosen by type: ANN for an announcement failure, ATT for
     * an attachment failure. Any other type leaves the layout's own text.
     */
    private void showErrorDialog(String type) {
        LayoutInflater dialogLayout = LayoutInflater.from(getActivity());
        View viewBuilder = dialogLayout.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewBuilder);
        builder.setCancelable(true);

        ImageView iconView = (ImageView) viewBuilder.findViewById(R.id.img_icon);
        Button okButton = (Button) viewBuilder.findViewById(R.id.btn_ok);
        TextView msgView = (TextView) viewBuilder.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) viewBuilder.findViewById(R.id.layout_root);

        try {
            iconView.setImageResource(R.drawable.icon_alert);
            if (type.equalsIgnoreCase("ANN")) {
                msgView.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (type.equalsIgnoreCase("ATT")) {
                msgView.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        errorDialog = builder.create();
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });

    }

    /**
     * Handles only code 102, the storage request from the gallery flow. A grant opens the picker;
     * a refusal that still warrants a rationale explains and asks again; a refusal without one
     * only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //user granted
                openFilePicker();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(titleView);

                builder.setMessage("This lets Resident Portal store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Handles captured or picked media and the return from settings. Codes 1, 2 and 3 are handled
     * only with RESULT_OK. Code 103 is checked only when the result is not RESULT_OK, and then
     * opens the picker if permissions[0] is held. An exception while handling a media result is
     * printed, and no attachment is added.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: " + attachments);
            Log.d(TAG, "photo Data: " + data);
            if (requestCode == 2) { // image taken from camera
                try {
                    File file;
                    // Looks in the same folder that takePhoto chose for this API level.
                    if (Build.VERSION.SDK_INT >= 30) {
                        file = new File(this.requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    } else {
                        file = new File(Environment.getExternalStorageDirectory().toString());

                    }


                    Log.d(TAG, "file: " + file);

                    // The captured file is matched by the name rebuilt from photoTime, since the
                    // camera wrote to a path this code chose.
                    for (File temp: file.listFiles()) {
                        if (temp.getName().equals("img_" + photoTime + ".jpg")) {
                            file = temp;
                            break;
                        }

                    }
                    attachmentPath = file.getAbsolutePath();
                    Log.d(TAG, "attachmentPath: " + attachmentPath);
                    // Size is whole mebibytes by integer division, so 25.9 MiB counts as 25 and
                    // passes, while 26 MiB is rejected with the attachment error dialog.
                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);
                    HashMap<String, String> map = new HashMap<>();
                    if (fileSize > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        map.put("attachmentDesc", "");
                        attachments.add(map);
                        // At ten attachments, the add button is hidden. Below ten, the first
                        // attachment creates and installs the adapter, and later ones only notify
                        // it.
                        if (attachments.size() >= 10) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapterView.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() > 1) {
                                attachmentAdapterView.notifyDataSetChanged();
                            } else {
                                // The adapter is created on the first attachment and holds the
                                // attachments list itself, not a copy.
                                attachmentAdapterView = new AttachmentAdapter(attachments);
                                attachmentAdapterView.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapterView);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1) { // video taken from camera
                try {
                    // The video arrives as a content URI, which FileUtils turns into a file path.
                    // From API 30, getPathFromUri is also given the downloads directory name.
                    Uri vURI = data.getData();
                    if (Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.getPathFromUri(getActivity(),vURI, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(),vURI);
                    }
                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);
                    HashMap<String, String> map = new HashMap<>();
                    if (fileSize > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        map.put("attachmentDesc", "");
                        attachments.add(map);
                        if (attachments.size() >= 10) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapterView.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() > 1) {
                                attachmentAdapterView.notifyDataSetChanged();
                            } else {
                                attachmentAdapterView = new AttachmentAdapter(attachments);
                                attachmentAdapterView.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapterView);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) { // file chosen from gallery
                try {
                    Uri uri = data.getData();
                    if (Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.getPathFromUri(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), uri);
                    }

                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);
                    HashMap<String, String> map = new HashMap<>();
                    if (fileSize > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.e(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // Only picker results are checked for a supported image or video format.
                        // An unsupported file gets a toast and is not added, though the button and
                        // adapter update below still runs.
                        if (CommonUtilities.isSupportedFormat(attachmentPath, "image") || CommonUtilities.isSupportedFormat(attachmentPath, "video")) {
                            map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                            map.put("attachmentFile", attachmentPath);
                            map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                            map.put("attachmentDesc", "");
                            attachments.add(map);
                        } else {
                            Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                        }

                        if (attachments.size() >= 10) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapterView.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() > 1) {
                                attachmentAdapterView.notifyDataSetChanged();
                            } else {
                                attachmentAdapterView = new AttachmentAdapter(attachments);
                                attachmentAdapterView.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapterView);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "attachmentlist: " + attachments);
        } else if (requestCode == 103) { // return from setting
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();

            }
        }
    }

    /**
     * Shows each pending attachment with a thumbnail or video frame, an editable caption and a
     * remove button, working directly on the list given to its constructor.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        /**
         * Replaced in the constructor by the caller's list, so edits through this field reach the
         * fragment's attachments.
         */
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        /**
         * Binds one row. The caption is shown through CommonUtilities.encryptString. png and jpg
         * files are decoded, passed through ImageUtils.fixOrientation and scaled to 100x120. avi,
         * flv, wmv, mov and mp4 files load into the VideoView positioned at 100 ms. Extensions are
         * compared exactly apart from case, so jpeg falls through to the generic icon.
         */
        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, int position) {
            String type = attachments.get(position).get("attachmentType");
            String name = attachments.get(position).get("attachmentName");
            String id = attachments.get(position).get("attachmentId");
            String docFile = attachments.get(position).get("attachmentFile");
            String desc = attachments.get(position).get("attachmentDesc");
            Log.d(TAG, "DOC: " + docFile);

            holder.captionEdit.setText(CommonUtilities.encryptString(desc));
            // The count uses the stored caption's length; for example, an empty caption shows
            // 0/100.
            holder.captionCount.setText(String.valueOf(desc.length()) + "/100");
            Bitmap bmp;
            Bitmap scaled;
            if (type.equalsIgnoreCase("png")) {
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                bmp = BitmapFactory.decodeFile(docFile);
                bmp = ImageUtils.fixOrientation(docFile, bmp);

                scaled = Bitmap.createScaledBitmap(bmp, 100, 120, true);
                holder.photoImage.setImageBitmap(scaled);
            } else if (type.equalsIgnoreCase("jpg")) {
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                bmp = BitmapFactory.decodeFile(docFile);
                bmp = ImageUtils.fixOrientation(docFile, bmp);
                scaled = Bitmap.createScaledBitmap(bmp, 100, 120, true);
                holder.photoImage.setImageBitmap(scaled);
            } else if (type.equalsIgnoreCase("avi")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoURI = Uri.parse(docFile);
                    holder.videoView.setVideoURI(videoURI);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("flv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoURI = Uri.parse(docFile);
                    holder.videoView.setVideoURI(videoURI);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("wmv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoURI = Uri.parse(docFile);
                    holder.videoView.setVideoURI(videoURI);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("mov")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoURI = Uri.parse(docFile);
                    holder.videoView.setVideoURI(videoURI);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("mp4")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoURI = Uri.parse(docFile);
                    holder.videoView.setVideoURI(videoURI);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // Any other extension shows the generic resource drawable in the image view.
                holder.photoImage.setImageResource(R.drawable.resources_other);
            }

            // Touching the row hides the keyboard when the row has focus. Returning false leaves
            // the touch to the row's own views.
            holder.itemRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.hasFocus()) {
                        hideKeyboard(v);
                    }
                    return false;
                }
            });

            holder.captionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });

            // The counter tracks the caption as it is typed, against the same 100 shown when
            // binding.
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
                    // limit the caption to 5 lines
                    if (holder.captionEdit.getLayout() != null) {
                        // If the caption's layout now has more than five lines, its last character
                        // is deleted.
                        if (holder.captionEdit.getLayout().getLineCount() > 5) {
                            holder.captionEdit.getText().delete(holder.captionEdit.getText().length() - 1, holder.captionEdit.getText().length());
                        }
                    }
                    // Every edit is copied back into the fragment's list at this row's position.
                    // That is where SubmitReportTask and uploadAttachment read attachmentDesc.
                    AddReportFragment.this.attachments.get(holder.getAdapterPosition()).put("attachmentDesc", holder.captionEdit.getText().toString());

                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the row's entry from the shared list, so it is no longer uploaded,
                    // then redraws the list and shows the add button again.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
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

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoImage, removeButton;
            public VideoView videoView;
            public EditText captionEdit;
            public TextView captionCount;
            public RelativeLayout itemRoot;

            /**
             * Finds the views of one row in the photo and video item layout.
             */
            public AttachmentViewHolder(View itemView) {
                super(itemView);

                photoImage = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                videoView = (VideoView) itemView.findViewById(R.id.vv_video);
                captionEdit = (EditText) itemView.findViewById(R.id.edt_caption);
                captionCount = (TextView) itemView.findViewById(R.id.tv_count_caption_char);
                itemRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
            }
        }

        /**
         * Stores the caller's list reference, which keeps the adapter and the fragment in step.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        /**
         * Inflates one row without attaching it to the parent; RecyclerView adds it itself.
         */
        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_item_photo_video_with_desc, parent, false);

            AttachmentAdapter.AttachmentViewHolder viewHolder = new AttachmentViewHolder(listItem);

            return viewHolder;
        }
    }

}
