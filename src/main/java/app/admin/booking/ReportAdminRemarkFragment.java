/*
 * Displays a report's admin remarks and lets the user post a new remark with file attachments.
 * onCreate reads the session and arguments and calls fetchRemarks. Its GetRemarksTask fills
 * adminRemarks and attachmentsByRemark off the main thread, then inflates one row per remark
 * through addAdminRemarkView. Picked files collect in pendingAttachments. submitRemark starts
 * AddRemarkTask, which posts the text, uploads each pending file against the returned remark id
 * through addAttachment, then broadcasts a refresh and fetches again. Tapping an existing
 * attachment opens a viewer or downloads it, after asking for storage permission through request
 * codes that the result callbacks match.
 */
package app.admin.booking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the remark screen. The background tasks and addAttachment share the requestParams,
 * responseMap and success fields. onCreate must run before onCreateView, because bindViews reads
 * reportType and remarkEnabled, which onCreate sets.
 */
public class ReportAdminRemarkFragment extends Fragment {

	private LinearLayout noAdminRemarkLayout;
    private ImageButton backButton;
    private ImageButton attachButton;
    private ImageButton sendButton;
    private RecyclerView adminAttachmentRecycler;
    private EditText remarkInput;
    private TextView remarkCharCount;
    private TextView hostNameText;
    private LinearLayout remarkLayout;
    private AlertDialog commonDialog;

    /**
     * loadingDialog covers both remark tasks. downloadDialog is recreated for each download in
     * startDownload, and the download thread posts its progress back through runOnUiThread.
     */
    ProgressDialog loadingDialog, downloadDialog;

    /**
     * Written by every request in GetRemarksTask, AddRemarkTask and addAttachment, so each holds
     * only the latest response.
     */
    HashMap<String, Object> responseMap;
    JSONArray remarkArray, attachmentArray;
    MultipartParams requestParams = new MultipartParams();
    Boolean success;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * One map per remark with keys remarkid, adminname, admingender, adminPhoto (a Bitmap or
     * null), remark, createdtime, attachment (raw JSON text) and attachcount (an Integer). Each
     * fetch rebuilds it.
     */
    ArrayList<HashMap<String, Object>> adminRemarks = new ArrayList<>();
    /**
     * Maps a remark id to that remark's attachment JSON text, or to the string null when it has
     * none. This text is handed unparsed to the image and video viewer.
     */
    HashMap<String, String> attachmentsByRemark = new HashMap<>();
    /**
     * Maps a remark id to its parsed attachment maps. addAdminRemarkView fills it and
     * AdminAttachmentAdapter reads it. An entry is added only for remarks whose attachment array
     * is non-empty.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> attachmentLists = new HashMap<>();

    private LinearLayout adminReportLayout;
    private LinearLayout adminRemarksContainer;

    private ImageView adminPhotoView;
    private TextView updaterText;
    private TextView updatedDateText;
    private TextView updateDescText;
    private RecyclerView attachmentRecycler;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager adminAttachmentLayoutManager;
    private RecyclerView.Adapter adminAttachmentAdapter;

    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;

    private AccountSettingManager appCache;
    private GetRemarksTask remarkTask;

    private int reportId;

    private String sessionToken = "";
    private String userType = "";
    private String remarkId, adminName, adminGender, adminPhotoUrl, remarkText, createdTime, attachmentJson;
    private String attachmentId, attachmentName, attachmentType, attachmentFile;
    private String reportType;

    private SessionManager sessionManager;

    private static final String TAG = ReportAdminRemarkFragment.class.getSimpleName();

    /**
     * Temporary JPEG produced by addAttachment for formats that ImageUtils2 flags for conversion.
     * It is deleted and reset to null after a successful upload.
     */
    private File convertedImageFile;

    private String remarkValue = "";

    private String addAction = "addReportAttachment";

    Bitmap adminPhoto = null;
    /**
     * Remembers, per permission, whether it has been requested before. When the system no longer
     * offers a rationale and this flag is set, the code sends the user to the app settings screen
     * instead of asking again.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Storage permission checked by pickAttachment; downloadFile checks the same permission by its
     * constant.
     */
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String selectedFilePath = "";
    /**
     * Each entry has the keys attachmentType, attachmentFile and attachmentName. AttachmentAdapter
     * shows this same list object and AddRemarkTask uploads from it, so removing an item in the
     * adapter also drops it from the upload.
     */
    ArrayList<HashMap<String, String>>  pendingAttachments = new ArrayList<>();
	/**
	 * Cleared in onCreate when the ad policy disables report remarks; bindViews then greys out the
	 * input controls.
	 */
	private boolean remarkEnabled = true;
    /**
     * Set when an attachment is tapped, so that the permission and settings callbacks can start
     * that download once access is granted.
     */
    private String pendingFileUrl = "", pendingFileType = "", pendingFileName = "";

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any queued callback so it cannot run against a destroyed fragment.
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Starts a remark reload only when the network is up and CommonUtilities.isDeviceCheckPassed
     * holds. Otherwise it dismisses the shared progress dialog and shows the matching error
     * message.
     */
    public void fetchRemarks() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                // Cleared before the task starts because GetRemarksTask appends to this list.
                // Without this, a refetch after posting would list each remark twice.
                adminRemarks.clear();

                new GetRemarksTask(sessionToken, reportId).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else {

                CommonUtilities.dismissProgressDialog();

                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        }
        else {

            CommonUtilities.dismissProgressDialog();

            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Opens the system file picker once storage permission is granted. Without permission there
     * are three paths: a rationale dialog whose ALLOW button requests again with code 102, a
     * settings dialog (code 103) when permissionPrefs records an earlier request, or a direct
     * request.
     */
    public void pickAttachment() {

        Intent getContentIntent;

        getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);

        final int result = ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]);

        if (result != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title_bar = new TextView(getActivity());
                title_bar.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title_bar.setTextColor(getResources().getColor(R.color.common_text_color));
                title_bar.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title_bar.setTextSize(18);
                title_bar.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title_bar);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Lakeview Hub storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        requestPermissions(storagePermissions, 102);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if (permissionPrefs.getBoolean(storagePermissions[0], false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title_bar = new TextView(getActivity());
                title_bar.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title_bar.setTextColor(getResources().getColor(R.color.common_text_color));
                title_bar.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title_bar.setTextSize(18);
                title_bar.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title_bar);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Lakeview Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
            } else {

                requestPermissions(storagePermissions, 102);
            }

            // Runs after whichever of the three branches was taken. It records that the permission
            // has been asked for, so a later attempt without a rationale leads to the settings
            // dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        }
        else {

            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("*/*");
            startActivityForResult(getContentIntent, 1);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Wires the screen's controls. It must run after bindViews, which assigns every view used
     * here.
     */
    public void setListeners() {

    	backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pickAttachment();

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Closes the keyboard first; submitRemark then reads and validates the text.
                hideKeyboard(view);

                submitRemark("Submit");
            }
        });

        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false leaves the touch unconsumed, so it still reaches the views inside. The
        // keyboard is hidden only when the layout itself holds focus.
        remarkLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (view.hasFocus()) {

                    hideKeyboard(view);
                }

                return false;
            }
        });

        remarkInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int p2, int p3, int p4)
            {
                // show how many of the 500 characters are left
                int remain = 500 - s.length();
                // The count shown is the subtraction above; for example, 120 typed characters
                // display 380.
                remarkCharCount.setText(String.valueOf(remain));
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * Looks up the views and sets the initial state of the input area. It reads reportType and
     * remarkEnabled, so onCreate must have run first.
     */
    public void bindViews(View view) {

    	backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        attachButton = (ImageButton) view.findViewById(R.id.ib_attachment);
        sendButton = (ImageButton) view.findViewById(R.id.ib_send_comment);
        remarkInput = (EditText) view.findViewById(R.id.edt_admin_remark);
        remarkCharCount = (TextView) view.findViewById(R.id.tv_remark_char_count);
        noAdminRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_no_admin_remark);
        ListView adminReportList = (ListView) view.findViewById(R.id.lv_report);
        adminRemarksContainer = (LinearLayout) view.findViewById(R.id.ll_parent_admin_remark);
        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);
        adminAttachmentRecycler = (RecyclerView) view.findViewById(R.id.rv_attachment_admin);
        adminReportLayout = (LinearLayout) view.findViewById(R.id.ll_admin_report);

        hostNameText.setText(getResources().getString(R.string.txt_admin_remark));

        adminAttachmentRecycler.setHasFixedSize(true);
        adminAttachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        adminAttachmentRecycler.setLayoutManager(adminAttachmentLayoutManager);

        // The adapter wraps the pendingAttachments list itself rather than a copy, so later
        // additions and removals on that list are what it shows after a notify.
        attachmentAdapter = new AttachmentAdapter(pendingAttachments);
        attachmentAdapter.notifyDataSetChanged();
        adminAttachmentRecycler.setAdapter(attachmentAdapter);

        // A report of type RESOLVED, in any letter case, hides the whole input area.
        if(reportType.equalsIgnoreCase("RESOLVED")){
            adminReportLayout.setVisibility(View.GONE);
        }

		// When remarking is disabled, the controls stay visible but cannot be used, and grey icons
		// replace the normal ones.
		if (!remarkEnabled) {
			remarkInput.setEnabled(false);
			attachButton.setEnabled(false);
			sendButton.setEnabled(false);

			attachButton.setBackgroundResource(R.drawable.icn_attach_grey);
			sendButton.setBackgroundResource(R.drawable.icn_commentsent_grey);
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Loads the saved session; sessionToken taken from it is sent with every request made
        // here.
        sessionManager.loadSession();

        HashMap<String, String> session = sessionManager.getUserDetails();

        sessionToken = session.get("token");
        String userId = session.get("userid");
        String companyId = session.get("companyid");
        userType = session.get("usertype");

        userType.equalsIgnoreCase("Owner");
        userType.equalsIgnoreCase("Staff");

        loadingDialog = new ProgressDialog(getActivity());

        // read fragment arguments
        Bundle bundle = getArguments();
        // report_id and type drive the requests and bindViews. With no arguments, reportId stays
        // 0.
        if (bundle != null) {
        	
        	reportId = (int) bundle.getInt("report_id");
        	String fragmentFrom = (String) bundle.getString("FRAGMENT_FROM");
            String fragmentRoot = (String) bundle.getString("FRAGMENT_FROM_ROOT");
            String incidentTypeId = (String) bundle.getString("incident_type_id");
            reportType = (String) bundle.getString("type");
            String typeName = (String) bundle.getString("typeName");
            boolean isMyReport = (boolean) bundle.getBoolean("is_my_report");
            
            Log.d(TAG, "bundle: " + bundle);
        }
        
        // Fetching starts here in onCreate, so the request is already under way while the view is
        // being built.
        fetchRemarks();


        appCache = new AccountSettingManager(getActivity().getApplicationContext());

        appCache.getSettingsSnapshot();

		// The policy is consulted only after the format check has run and the policy map has
		// entries. If the REPORT_INCIDENT_REPORT entry reports not enabled, remarking is turned
		// off for this screen.
		if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()) {

			if (!CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {

				remarkEnabled = false;
			}
		}
    }

    /**
     * Inflates one row for the remark at index i of adminRemarks and appends it to
     * adminRemarksContainer. The view fields assigned here are overwritten on each call, so after
     * a fetch they refer to the last row only. The remark's attachment JSON is parsed into
     * attachmentLists here. The row's horizontal list gets an AdminAttachmentAdapter only when
     * attachcount is above zero.
     */
    public void addAdminRemarkView(int i) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_report_admin_remark, null);

        LinearLayout adminRemarkLayout = (LinearLayout) view.findViewById(R.id.ll_admin_remark);
        LinearLayout updateTopLayout = (LinearLayout) view.findViewById(R.id.ll_update_top);
        adminPhotoView = (ImageView) view.findViewById(R.id.img_admin_photo);
        updaterText = (TextView) view.findViewById(R.id.tv_updater);
        updatedDateText = (TextView) view.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView) view.findViewById(R.id.tv_update_desc);
        attachmentRecycler = (RecyclerView) view.findViewById(R.id.rv_attachment);
        attachmentRecycler.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecycler.setLayoutManager(attachmentLayoutManager);

        // GetRemarksTask stores attachcount as an Integer, so this cast unboxes it.
        int remarkAttachCount = (int) adminRemarks.get(i).get("attachcount");
        final String remarkAdminName = (String) adminRemarks.get(i).get("adminname");
        final Bitmap remarkAdminPhoto = (Bitmap) adminRemarks.get(i).get("adminPhoto");
        final String remark = (String) adminRemarks.get(i).get("remark");
        final String remarkAdminGender = (String) adminRemarks.get(i).get("admingender");
        final String remarkDatetime = (String) adminRemarks.get(i).get("createdtime");
        final String attachmentJson = (String) adminRemarks.get(i).get("attachment");
        final String remarkId = (String) adminRemarks.get(i).get("remarkid");

        // When no photo was downloaded, every gender value falls back to the same grey user icon.
        if (remarkAdminPhoto != null) {

            try {

                adminPhotoView.setImageBitmap(remarkAdminPhoto);
            } catch (Exception e) {

                Log.e(TAG, "image loader Error :" + e.getMessage());
            }
        } else {
            if (remarkAdminGender.equalsIgnoreCase("M")) {
                adminPhotoView.setImageResource(R.drawable.icn_user_gray);
            }
            else if (remarkAdminGender.equalsIgnoreCase("F")) {
                adminPhotoView.setImageResource(R.drawable.icn_user_gray);
            }
            else {
                adminPhotoView.setImageResource(R.drawable.icn_user_gray);
            }
        }
        
        updaterText.setText(remarkAdminName);
        updatedDateText.setText(CommonUtilities.formatDateTimeSame(remarkDatetime));
        // The timestamp goes through CommonUtilities.formatDateTimeSame and the remark text
        // through CommonUtilities.decryptString before display.
        updateDescText.setText(CommonUtilities.decryptString(remark));
        
        // An empty string means no attachments. Text such as [] still parses but adds no entry to
        // attachmentLists, because of the length check below.
        if (!attachmentJson.equals("")) {

            try {
            	
            	ArrayList<HashMap<String, Object>> tempAttachList = new ArrayList<>();
            	JSONArray attachmentArray = new JSONArray(attachmentJson);
            	
            	if (attachmentArray.length() > 0) {
            	
	                for (int k = 0; k < attachmentArray.length(); k++) {
	
	                	JSONObject aAttachment = attachmentArray.getJSONObject(k);
	
	                	attachmentId = aAttachment.getString("attachmentid");
	                	attachmentName = aAttachment.getString("attachmentname");
	                	attachmentType = aAttachment.getString("attachmenttype");
	                	attachmentFile = aAttachment.getString("attachment");
	
	                	HashMap<String, Object> tempAttach = new HashMap<>();
	
	                	tempAttach.put("attachmentid", attachmentId);
	                	tempAttach.put("attachmentname", attachmentName);
	                	tempAttach.put("attachmenttype", attachmentType);
	                	tempAttach.put("attachmentfile", attachmentFile);
	
	                	// Entries whose file is empty or the text null keep only id, name, type
	                	// and file; they get no filetype or attachment key.
	                	if (!attachmentFile.equals("null") && !attachmentFile.equals("")) {
	
	                    // Types match regardless of case, so JPG becomes image. Images are fetched
	                    // synchronously through ImageLoader and kept as a Bitmap. Videos and all
	                    // other types store null and are told apart by filetype.
	                    if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
	
	                        adminPhoto = imageLoader.loadImageSync(attachmentFile);
	
	                        tempAttach.put("filetype", "image");
	                        tempAttach.put("attachment", adminPhoto);
	                    } 
	                    else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
	
	                        tempAttach.put("filetype", "video");
	                        tempAttach.put("attachment", null);
	                    }
	                    else {
	
	                        tempAttach.put("filetype", "document");
	                        tempAttach.put("attachment", null);
	                    }
	                }
	
                	tempAttachList.add(tempAttach);
                }
                
                	// Keyed by remark id, so each row's adapter reads its own list from the shared
                	// map.
                	attachmentLists.put(String.valueOf(remarkId), tempAttachList);
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The adapter looks up remarkId in attachmentLists, which the block above filled from the
        // same JSON text that gave attachcount.
        if (remarkAttachCount > 0) {

            adminAttachmentAdapter = new AdminAttachmentAdapter(String.valueOf(remarkId), attachmentLists);
            adminAttachmentAdapter.notifyDataSetChanged();
            attachmentRecycler.setVisibility(View.VISIBLE);
            attachmentRecycler.setAdapter(adminAttachmentAdapter);
        }

        // Rows are added in list order, so remarks appear in the order the server returned them.
        adminRemarksContainer.addView(view);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_report_admin_remark, container, false);

        // bindViews must come before setListeners, which attaches handlers to the views that
        // bindViews finds.
        bindViews(rootView);
        setListeners();

        return rootView;
    }

    // Loads the admin remarks of the report and fills the remark list.
    public class GetRemarksTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A fresh client for each task. send returns the response as a map, from which its success
         * and data entries are read.
         */
        WebServiceClient requestHelper = new WebServiceClient();
        private final String action;
        private final String token;

        /**
         * Only the token is copied here. The report id sent in the request is read from the
         * fragment's reportId field when the task runs.
         */
        GetRemarksTask(String sessionToken, int reportId) {

            action = "getReportRemarks";

            token = sessionToken;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Runs off the main thread: it builds the request, sends it synchronously and turns
            // the data array into adminRemarks entries. Each admin photo whose URL is neither
            // empty nor the text null is loaded synchronously here, so the rows later only set
            // bitmaps.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iReportId", reportId);

            responseMap = requestHelper.send(requestParams);

            // The success value is parsed as text with Boolean.parseBoolean, so anything other
            // than true (in any case) counts as failure.
            String successStr = responseMap.get("success").toString();
            success = Boolean.parseBoolean(successStr);
            if (success) {

                try {
                    remarkArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < remarkArray.length(); i++) {

                        JSONObject aRemark = remarkArray.getJSONObject(i);

                        remarkId = aRemark.getString("remarkid");
                        adminName = aRemark.getString("adminname");
                        adminGender = aRemark.getString("admingender");
                        adminPhotoUrl = aRemark.getString("adminphoto");
                        if (!adminPhotoUrl.equals("null") && !adminPhotoUrl.equals("")) {
                            adminPhoto = imageLoader.loadImageSync(adminPhotoUrl);
                        }
                        remarkText = aRemark.getString("remark");
                        createdTime = aRemark.getString("createdtime");

                        if(!aRemark.getString("attachment").equals("null")){
                            attachmentJson = aRemark.getString("attachment");
                        }

                        HashMap<String, Object> admin_remark = new HashMap<>();

                        // attachcount is the JSON array length; for example, two attachment
                        // objects give 2. An empty string stores the text null in
                        // attachmentsByRemark and a count of 0.
                        if(!attachmentJson.equals("")) {
                            attachmentArray = new JSONArray(attachmentJson);

                            attachmentsByRemark.put(remarkId, attachmentJson);
                            admin_remark.put("attachcount", attachmentArray.length());
                        }
                        else {
                            attachmentsByRemark.put(remarkId, "null");
                            admin_remark.put("attachcount", 0);
                        }

                        admin_remark.put("remarkid", remarkId);
                        admin_remark.put("adminname", adminName);
                        admin_remark.put("admingender", adminGender);
                        admin_remark.put("adminPhoto", adminPhoto);
                        admin_remark.put("remark", remarkText);
                        admin_remark.put("createdtime", createdTime);
                        admin_remark.put("attachment", attachmentJson);

                        adminRemarks.add(admin_remark);
                    }

                } catch (JSONException e) {
                    // A parse error stops the loop. Remarks read before it stay in adminRemarks
                    // and are still shown, because success remains true.
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! "
                            + "e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);

            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. A successful response hides the empty-state layout even
            // when the data array held no remarks; a failure shows it.
            remarkTask = null;

            loadingDialog.dismiss();
            if (success) {

                noAdminRemarkLayout.setVisibility(View.GONE);

                try {
                    // Old rows are cleared first, so a reload after posting does not stack a
                    // second copy of every remark.
                    adminRemarksContainer.removeAllViews();

                    if (adminRemarks.size() > 0) {
                        for (int i = 0; i < adminRemarks.size(); i++) {

                            addAdminRemarkView(i);
                        }

                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                }

            }
            else {

                noAdminRemarkLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts a new remark, then uploads every pending attachment against the remark id the server
     * returns, all in one background run.
     */
    public class AddRemarkTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient requestHelper = new WebServiceClient();
        private final String action;
        private final String token;
        private final int reportId;
        private final String remarkValue;

        AddRemarkTask(String sessionToken, int iReportId, String sRemarkValue) {

            action = "addReportRemark";

            token = sessionToken;
            reportId = iReportId;
            // The trimmed text goes through CommonUtilities.decryptStringAlt once, at
            // construction, and the result is sent as sRemark.
            remarkValue = CommonUtilities.decryptStringAlt(sRemarkValue);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iReportId", reportId);
            requestParams.putString("sRemark", remarkValue);

            responseMap = requestHelper.send(requestParams);

            String successStr = responseMap.get("success").toString();
            success = Boolean.parseBoolean(successStr);
            if (success) {

                try {
                    remarkArray = new JSONArray(responseMap.get("data").toString());
                    // Only the first object of data is read; its remarkid is the target for every
                    // attachment upload.
                    JSONObject aRemark = remarkArray.getJSONObject(0);
                    String newRemarkId = aRemark.getString("remarkid");

                    // Uploads run one after another on this thread. Each addAttachment call
                    // overwrites success, so when there were files, the value returned reflects
                    // the last upload.
                    if (pendingAttachments.size() > 0) {

                        for (int i = 0; i < pendingAttachments.size(); i++) {

                            String path = pendingAttachments.get(i).get("attachmentFile");

                            addAttachment(path, newRemarkId);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                }
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);

            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            remarkTask = null;

            loadingDialog.dismiss();
            if (success) {

            	// On success the input and the pending list are cleared, and removeAllViews
            	// empties the pending strip. The broadcast asks any registered receiver to reload
            	// the report details, and then this screen fetches its remarks again.
            	remarkInput.setText("");
                pendingAttachments.clear();
                adminAttachmentRecycler.removeAllViews();
				
				// send broadcast to refresh fragment details data
                String incidentReportReceiver = "com.ixririx.ioicommunity.incident_report.get_report_details";
                
                Intent intent2 = new Intent(incidentReportReceiver);
                getActivity().sendBroadcast(intent2);				
				
                fetchRemarks();
            }
        }
    }
    
    /**
     * Uploads one file as attachment1 of a REMARK request, with iTypeId set to the remark id. It
     * sends synchronously and is called here only from AddRemarkTask's background thread. The
     * extension is the text after the last dot: /sdcard/Download/scan.png gives png, while a path
     * with no dot yields the whole path.
     */
    public void addAttachment(String attachmentFile, String remarkId) {

        WebServiceClient requestHelper = new WebServiceClient();

        requestParams.putString("sAction", addAction);
        requestParams.putString("sToken", sessionToken);
        requestParams.putString("sRequestType", "POST");
        requestParams.putString("sType", "REMARK");
        requestParams.putString("iTypeId", remarkId);

        if (!TextUtils.isEmpty(attachmentFile)) {

            try {

                Log.d("attachmentPath", attachmentFile);
                String attachmentFileFormat = attachmentFile.substring(attachmentFile.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);

                // Formats flagged by ImageUtils2.needsJpegConversion are first converted to a JPEG
                // copy. The copy is remembered in convertedImageFile so it can be deleted after
                // the upload.
                if (ImageUtils2.needsJpegConversion(attachmentFileFormat)) {
                    convertedImageFile = ImageUtils2.convertToJpeg(getActivity(), attachmentFile);
                    requestParams.putFile("attachment1", convertedImageFile);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                }
                else {
                    File tempFile = new File(attachmentFile);
                    requestParams.putFile("attachment1", tempFile);
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        responseMap = requestHelper.send(requestParams);

        success = Boolean.parseBoolean(responseMap.get("success").toString());
        Log.d("RESPONSE", String.valueOf(responseMap));

        // The temporary JPEG is deleted only after a successful upload.
        if (success) {
            if (convertedImageFile != null) {
                ImageUtils2.deleteFile(convertedImageFile);
                convertedImageFile = null;
                Log.d(TAG, "convertedAdminRemarkImage cleared");
            }
        }
        else Log.e(TAG, "Couldn't get any data from the url");
    }

    /**
     * Shows the shared alert layout with a failure message: ANN picks the announcement text and
     * ATT the attachment text, while any other type leaves the layout's own message. The OK
     * listener is attached after show and dismisses the dialog stored in commonDialog.
     */
    private void showErrorDialog(String type) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(true);
        LinearLayout mRlayout = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView status_img = (ImageView) view.findViewById(R.id.img_icon);
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        TextView msg = (TextView) view.findViewById(R.id.tv_msg);

        try {

            status_img.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("ANN")) {
                msg.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (type.equalsIgnoreCase("ATT")) {
                msg.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

        commonDialog = alertDialogBuilder.create();
        commonDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        commonDialog.show();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commonDialog.dismiss();
            }
        });
    }

    /**
     * Only the Submit type does anything. An empty trimmed input sets a required-field error,
     * focuses the box and sends nothing. The network and device checks are the same as in
     * fetchRemarks.
     */
    public void submitRemark(String submitType) {

        remarkInput.setError(null);

        if (submitType.equals("Submit")) {

            remarkValue = remarkInput.getText().toString().trim();

            if (TextUtils.isEmpty(remarkValue)) {
                remarkInput.setError(Html.fromHtml("<font face='serif'>" + this.getString(R.string.error_field_required ) + "</font>"));
                remarkInput.requestFocus();
            }

            if (!remarkValue.equals("")) {

                if (CommonUtilities.isNetworkAvailable(getActivity())) {

                    if (CommonUtilities.isDeviceCheckPassed()) {

                        String path = "";
                        if(pendingAttachments.size()>0)
                            path = pendingAttachments.get(0).get("attachmentFile");

                        // The task reads pendingAttachments when it runs, not now, so attachments
                        // removed before it starts are not uploaded.
                        new AddRemarkTask(sessionToken, reportId, remarkValue).execute();
                        CommonUtilities.isLoggedInFlag = false;
                    } else {

                        CommonUtilities.dismissProgressDialog();

                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    }
                } else {

                    CommonUtilities.dismissProgressDialog();

                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                }
            }
        }
    }

    /**
     * Downloads an existing attachment when storage permission is held. Otherwise it runs the same
     * rationale, settings and request paths as pickAttachment. The caller sets pendingFileUrl,
     * pendingFileType and pendingFileName right after this returns, which is still before the
     * permission callbacks that read them.
     */
    public void downloadFile(String attachmentFile, String attachmentType, String attachmentName) {

        final int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title_bar = new TextView(getActivity());
                title_bar.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title_bar.setTextColor(getResources().getColor(R.color.common_text_color));
                title_bar.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title_bar.setTextSize(18);
                title_bar.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title_bar);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Lakeview Hub storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title_bar = new TextView(getActivity());
                title_bar.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title_bar.setTextColor(getResources().getColor(R.color.common_text_color));
                title_bar.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title_bar.setTextSize(18);
                title_bar.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title_bar);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Lakeview Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
            } else {

                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        }
        else {
            startDownload(attachmentFile, attachmentType, attachmentName);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Closes the soft keyboard for the window the given view belongs to. Only the view's window
     * token is used, so any view in that window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Saves attachmentFile to the public Downloads folder as attachmentName.attachmentType. A name
     * such as ../x that resolves outside that folder is logged and nothing is downloaded. The
     * progress dialog runs from 0 to 100 while a worker thread queues the request with
     * DownloadManager and polls its status until it reports success.
     */
    private void startDownload(String attachmentFile, String attachmentType, String attachmentName) {

        final String downloadFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + attachmentName + "." + attachmentType;
        final File download = new File(downloadFilePath);

            try {

                if (!isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), download)) {
                    Log.e(TAG, "Invalid attachment file name: " + attachmentName + "." + attachmentType);
                    return;
                }

                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                // show it
                downloadDialog.show();
                downloadDialog.setProgress(0);

                new Thread(){

                    public void run(){

                        try{

                            boolean downloading = true;

                            File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                            direct.mkdirs();

                            DownloadManager downloadManager;

                            downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                            // Spaces are escaped as %20 before parsing, so a URL ending in my
                            // file.pdf becomes my%20file.pdf. Other characters pass through as
                            // given.
                            Uri downloadUri = Uri.parse(attachmentFile.replace(" ", "%20"));

                            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                            // The system notification stays visible after completion. The
                            // destination name is the same one checked by isInsideFolder above.
                            request.setTitle(attachmentName + "." + attachmentType).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachmentName + "." + attachmentType).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            long downloadId = downloadManager.enqueue(request);

                            // poll the download manager until the download has finished
                            while (downloading){

                                DownloadManager.Query q = new DownloadManager.Query();

                                q.setFilterById(downloadId);

                                Cursor c = downloadManager.query(q);

                                c.moveToFirst();

                                int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                                int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // The dialog is dismissed once the status is STATUS_SUCCESSFUL.
                                // This pass of the loop still computes and posts a final progress
                                // value before it exits.
                                if(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL){
                                    downloading = false;
                                    downloadDialog.dismiss();
                                }

                                // The multiply is done in long, so large byte counts do not
                                // overflow int before the division; for example, 512 of 2048 bytes
                                // gives 25.
                                final int dl_progress = (int)((bytes_downloaded * 100L)/bytes_total);

                                // The ProgressDialog is updated on the UI thread, while the query
                                // runs on this worker thread.
                                getActivity().runOnUiThread(new Runnable(){
                                    public void run()
                                    {

                                        downloadDialog.setProgress((int)dl_progress);
                                    }
                                });

                                c.close();

                            }
                        }
                        catch (Exception e) {

                        }
                    }
                }.start();
            }
            catch (Exception e) {

                Log.e("ERROR","Error -> " + e.getMessage());
            }
    }

    /**
     * Compares canonical paths, with a trailing separator added to the folder. This resolves ..
     * segments before comparing, and it means a sibling folder such as Downloads2 does not count
     * as inside Downloads.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onRequestPermissionsResult(int resultCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(resultCode, permissions, grantResults);

        // Request code 102 comes from the storage permission requests above. A grant starts the
        // download held in the pending fields. After a denial, the code explains and asks again
        // when the system still allows a rationale, and otherwise shows a toast.
        if (resultCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startDownload(pendingFileUrl, pendingFileType, pendingFileName);
            }
            else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title_bar = new TextView(getActivity());
                    title_bar.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title_bar.setTextColor(getResources().getColor(R.color.common_text_color));
                    title_bar.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title_bar.setTextSize(18);
                    title_bar.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title_bar);
                    builder.setMessage("This lets Lakeview Hub store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri returnUri;

        // Code 103 returns from the app settings screen; the pending download starts only if
        // storage permission is now granted. Code 1 returns from the file picker.
        if (requestCode == 103) {

            final int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (result == PackageManager.PERMISSION_GRANTED) {

                startDownload(pendingFileUrl, pendingFileType, pendingFileName);
            }
        }
        else

        if (requestCode == 1) {

            String filePath;

            try {

                returnUri = data.getData();

                // From VERSION_CODES.R (API 30) the picked content is copied into Downloads by
                // FileUtils and the copy's path is used. Older versions resolve the Uri to its
                // path instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    filePath = FileUtils.copyFileToDirectory(getActivity(), returnUri, Environment.DIRECTORY_DOWNLOADS);
                } else {
                    filePath = FileUtils.getPath(getActivity(), returnUri);
                }

                selectedFilePath = filePath;

                File selectedFile = new File(selectedFilePath);
                // Size is in whole megabytes after integer division by 1048576. A 30,000,000-byte
                // file gives 28 and is rejected, while 26,000,000 bytes gives 24 and is accepted.
                Long size = selectedFile.length();
                size = size / 1048576;
				// files over 25 MB are rejected
                HashMap<String, String> attachments = new HashMap<>();

                if (size > 25) {

                    showErrorDialog("ATT");
                }
                else {

					Log.d(TAG, "format: " +selectedFilePath.substring(selectedFilePath.lastIndexOf(".")));
					// The type is the text after the last dot and the name is the text after the
					// last slash: /storage/emulated/0/Download/report.pdf gives pdf and
					// report.pdf.
					attachments.put("attachmentType", (selectedFilePath.substring(selectedFilePath.lastIndexOf(".")+1)));
					attachments.put("attachmentFile", (selectedFilePath));
					attachments.put("attachmentName",(selectedFilePath.substring(selectedFilePath.lastIndexOf("/")+1)));
					pendingAttachments.add(attachments);

                    // A new adapter is set over the same list each time, so the strip shows the
                    // added file.
                    attachmentAdapter = new AttachmentAdapter(pendingAttachments);
                    attachmentAdapter.notifyDataSetChanged();
                    adminAttachmentRecycler.setAdapter(attachmentAdapter);
                }

            } catch (Exception e) {
                // A picker closed without a choice returns null data, which ends up here and is
                // only printed.
                e.printStackTrace();
            }
        }
    }


//Recyclerview adapter for pending attachments
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        /**
         * Holds the caller's list itself. The fragment passes pendingAttachments, so removals here
         * change what gets uploaded.
         */
        private ArrayList<HashMap<String, String>> attachments =  new ArrayList<>();

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {

            //declare views
            public ImageView photoView, removeView;
            public TextView nameView;

            public AttachmentViewHolder(View view) {
                super(view);

            //initialize views
                photoView = (ImageView) view.findViewById(R.id.img_photo);
                removeView = (ImageView) view.findViewById(R.id.img_remove);
                nameView = (TextView) view.findViewById(R.id.tv_attach_name);
            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachmentsList) {
            this.attachments = attachmentsList;
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment, parent, false);
            return new AttachmentAdapter.AttachmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, int position) {

            String attachmentType = attachments.get(position).get("attachmentType");
            String attachmentName = attachments.get(position).get("attachmentName");
            String attachmentId = attachments.get(position).get("attachmentId");
            // The icon is chosen by exact match on the lower-case extension strings; anything
            // unmatched gets the generic icon.
            if (attachmentType.equals("doc") || attachmentType.equals("docx")) {
                holder.photoView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equals("xls") || attachmentType.equals("xlsx")) {
                holder.photoView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equals("ppt") || attachmentType.equals("pptx")) {
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equals("pdf")) {
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equals("txt")) {
                holder.photoView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equals("png")) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equals("jpg") || attachmentType.equals("jpeg")) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equals("avi")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equals("flv")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equals("wmv")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equals("mov")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equals("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's current index, which stays correct
                    // after earlier removals. notifyDataSetChanged then rebinds the whole list.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
            });

            holder.nameView.setText(attachmentName);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

//Recyclerview adapter for existing attachments
    public class AdminAttachmentAdapter  extends RecyclerView.Adapter<AdminAttachmentAdapter.AdminAttachmentViewHolder> {

		/**
		 * Reads the shared attachmentLists map and shows only the list stored under remarkId.
		 */
		private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentListsByRemark = new HashMap<>();
		private String remarkId;

		public class AdminAttachmentViewHolder extends RecyclerView.ViewHolder {

            //declare views
			public ImageView photoView;
			public ImageView removeView;
			public TextView nameView;
			public RelativeLayout innerContainer;

			public AdminAttachmentViewHolder(View view) {
				super(view);

                //initialize views
				photoView = (ImageView) view.findViewById(R.id.img_photo);
				removeView = (ImageView) view.findViewById(R.id.img_remove);
				nameView = (TextView) view.findViewById(R.id.tv_attach_name);
				innerContainer = (RelativeLayout) view.findViewById(R.id.innerContainer);
			}
		}

		public AdminAttachmentAdapter(String remarkIds, HashMap<String, ArrayList<HashMap<String, Object>>> attachList) {

			remarkId = remarkIds;
			// Keeps the map by reference, so it reads whatever list the map holds for remarkId at
			// bind time.
			attachmentListsByRemark = attachList;
			Log.d(TAG, "attachlist: " + attachList.size()+""+attachList);
		}

		@Override
		public AdminAttachmentViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);
			return new AdminAttachmentAdapter.AdminAttachmentViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final AdminAttachmentViewHolder holder, final int position) {

			// Type and name come from the parsed maps built in addAdminRemarkView, under its
			// lower-case keys.
			final String attachmentType = (String) attachmentListsByRemark.get(remarkId).get(position).get("attachmenttype");
			String attachmentName = (String) attachmentListsByRemark.get(remarkId).get(position).get("attachmentname");
			if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
				holder.photoView.setImageResource(R.drawable.resources_doc);
			} else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
				holder.photoView.setImageResource(R.drawable.resources_excel);
			} else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
				holder.photoView.setImageResource(R.drawable.resources_ppt);
			} else if (attachmentType.equalsIgnoreCase("pdf")) {
				holder.photoView.setImageResource(R.drawable.resources_pdf);
			} else if (attachmentType.equalsIgnoreCase("txt")) {
				holder.photoView.setImageResource(R.drawable.resources_txt);
			} else if (attachmentType.equalsIgnoreCase("png")) {
				holder.photoView.setImageResource(R.drawable.resources_image);
			} else if (attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
				holder.photoView.setImageResource(R.drawable.resources_image);
			} else if (attachmentType.equalsIgnoreCase("avi")) {
				holder.photoView.setImageResource(R.drawable.resources_video);
			} else if (attachmentType.equalsIgnoreCase("flv")) {
				holder.photoView.setImageResource(R.drawable.resources_video);
			} else if (attachmentType.equalsIgnoreCase("wmv")) {
				holder.photoView.setImageResource(R.drawable.resources_video);
			} else if (attachmentType.equalsIgnoreCase("mov")) {
				holder.photoView.setImageResource(R.drawable.resources_video);
			} else if (attachmentType.equalsIgnoreCase("mp4")) {
				holder.photoView.setImageResource(R.drawable.resources_video);
			} else {
				holder.photoView.setImageResource(R.drawable.resources_other);
			}

			// existing attachments cannot be removed, so hide the remove button
			holder.removeView.setVisibility(View.GONE);

					holder.nameView.setText(attachmentName);

					final String attachmentFile = (String) attachmentListsByRemark.get(remarkId).get(position).get("attachmentfile");

					// Documents and unknown types go through downloadFile. Images and videos open
					// the viewer with the remark's raw attachment JSON and the tapped position,
					// which indexes the same array this list was built from.
					holder.innerContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx") || attachmentType.equalsIgnoreCase("xls")
									|| attachmentType.equalsIgnoreCase("xlsx")
									|| attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")
									|| attachmentType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("txt")) {

								downloadFile(attachmentFile, attachmentType, attachmentName);
								// Stored after downloadFile returns. The permission and settings
								// callbacks that read these values run later, so the values are in
								// place by then.
								pendingFileUrl = attachmentFile;
								pendingFileType = attachmentType;
								pendingFileName = attachmentName;
							}
							else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
								openAttachmentViewer(attachmentsByRemark.get(remarkId), position, "progress");
							}
							else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
								openAttachmentViewer(attachmentsByRemark.get(remarkId), position, "progress");
							}
							else {
								downloadFile(attachmentFile, attachmentType, attachmentName);
								pendingFileUrl = attachmentFile;
								pendingFileType = attachmentType;
								pendingFileName = attachmentName;
							}
						}
					});
		}

		@Override
		public int getItemCount() {
			// The count is the size of this remark's list. The adapter is created only for rows
			// whose attachcount is positive.
			return attachmentListsByRemark.get(remarkId).size();
		}
    }

    /**
     * Starts ViewImageVideoViewPagerActivity with the attachment JSON text as attachment_list, the
     * starting index and a category string. Every caller here passes progress.
     */
    public void openAttachmentViewer(String path, int position, String status) {

        Intent intent = null;

        intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        String attachments = path;
        intent.putExtra("attachment_list", attachments);
        intent.putExtra("attachment_position", position);
        intent.putExtra("attachment_category", status);

        getActivity().startActivity(intent);
    }
}
