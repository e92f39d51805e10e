/*
 * Shows one incident report with its attachments, admin remarks and progress updates, and lets
 * staff or owner users change its status or public sharing. LoadReportTask fetches the report on a
 * background thread and parses its JSON into the fragment's fields and lists of maps; its
 * onPostExecute then draws the header, the attachment pager and one inflated row per remark and
 * progress entry. Status changes run through showMoreOptionsDialog, showStatusConfirmDialog and
 * StatusUpdateTask, and sharing runs through showPublishConfirmDialog and PublishTask; both reload
 * through loadReport on success, as does the broadcast receiver registered in onCreate and
 * unregistered in onDestroy. The three tasks share requestParams, responseMap and requestSuccess.
 * Document attachments download through DownloadManager after a storage permission check, and the
 * pending file fields carry the file across the permission callbacks.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.admin.booking.ReportAdminRemarkFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects arguments under report_id, incident_type_id, is_my_report, FRAGMENT_FROM,
 * FRAGMENT_FROM_ROOT, type and typeName, and passes the same set to each screen it opens. Each of
 * those screens is added to frame_container while this fragment is hidden rather than replaced,
 * and the transaction goes on the back stack. Popping it therefore shows this fragment again with
 * its views, fields and receiver still in place.
 */
public class ReportDetailFragment extends Fragment {
    private TextView viewAllRemarksText;
    /**
     * Server flag for whether the report is shared publicly, compared against Y and N. The share
     * button uses it to pick which confirmation to show, and PublishTask overwrites it with
     * pendingSharePublic after a successful request.
     */
    private String sharePublic;
    private TextView reportTitleText;
    /**
     * Raw JSON array text of the report-level attachments. It is assigned only when the server
     * value is not the text null. The pager hands this whole string to the viewer activity
     * together with the tapped page index.
     */
    private String reportAttachmentJson;
    private TextView remarkLabel;
    /**
     * Raw JSON text of the admin remarks, kept like reportAttachmentJson: a server value of the
     * text null leaves the previous content in place.
     */
    private String adminRemarkJson;
    private ImageButton backButton;
    private String progressJson;
    private ImageButton addUpdateButton;
    private String attachmentId;
    private ImageButton moreButton;
    private String attachmentType;
    private ImageButton addRemarkButton;
    private String attachmentFile;
    private ImageView shareButton;
    private String attachmentName;
    private ProgressBar progressBar;
    private String attachmentDesc;
    private String remarkId;
    private String adminName;
    /**
     * Scratch bitmap reused by every parsing loop. It is reset to null before each item, so an
     * image that fails to load, or an item with no photo, does not inherit the previous item's
     * bitmap.
     */
    Bitmap attachmentBitmap;
    private String adminGender;
    private ViewPager attachmentPager;
    private String adminPhoto;
    private ImagePagerAdapter imagePagerAdapter;
    private String remarkCreatedTime;
    private TextView remarkDateText;
    private String remarkAttachmentJson;
    private TextView remarkDescText;
    private String remarkText;
    private TextView remarkByText;
    private String progressId;
    private ImageView adminPhotoView;
    private String progressCreatedTime;
    private View dividerView;
    private String progressAdminName;
    private LinearLayout progressUpdate1Layout;
    private String progressAdminGender;
    private LinearLayout progressUpdate2Layout;
    private String progressAdminPhoto;
    private LinearLayout updateTopLayout;
    private String progressType;
    private TextView updaterText;
    private String progressRemark;
    private TextView updatedDateTimeText;
    private String progressAttachmentJson;
    private TextView updateDescText;
    private String progressComments;
    private TextView commentsCountText;
    private String progressAttachmentId;
    private TextView updateMarkedAsText;
    private String attachmentName2;
    private ImageView updaterPhoto;
    private String attachmentType2;
    /**
     * Holds the last web service response. Each task's doInBackground stores its own response here
     * and reads the success entry from it straight away.
     */
    HashMap<String, Object> responseMap;
    private RecyclerView attachmentRecycler;
    private String attachmentFile2;
    /**
     * Parsed from the response's success entry in doInBackground and checked in onPostExecute; the
     * screen is updated only when it is true.
     */
    Boolean requestSuccess;
    private RecyclerView.LayoutManager layoutManager;
    private String attachmentId2;
    /**
     * The response's data array. Each element is parsed in turn, so with more than one element the
     * scalar fields end up holding the last element's values while the lists collect items from
     * all of them.
     */
    JSONArray reportArray;
    private RecyclerView.Adapter attachmentAdapter;
    private String attachmentName3;
    SessionManager sessionManager;
    private String attachmentType3;
    private String attachmentFile3;
    private LinearLayout adminRemarkContainer;
    private String reportType;
    private LinearLayout progressUpdateContainer;
    private String typeName;
    private LinearLayout reportStatusLayout;
    private LinearLayout adminRemarkLayout;
    private AlertDialog dialog;
    private int reportId;
    private LinearLayout viewAllRemarksLayout;
    ProgressDialog loadingDialog;
    /**
     * Comes from the arguments, but is recomputed from reporterid against the session user id when
     * the screen was opened from a notification. It decides whether a resident sees the more
     * button.
     */
    private boolean isMyReport;
    private LinearLayout noAttachmentLayout;
    ProgressDialog downloadDialog;
    /**
     * Value chosen in the publish confirmation. PublishTask sends it as sSharePublic, and it is
     * copied into sharePublic only after the server reports success.
     */
    private String pendingSharePublic;
    private LinearLayout noAdminRemarkLayout;
    private String reportStatus;
    private LinearLayout noProgressUpdateLayout;
    private String incidentName;
    private TextView reportStatusText;
    private String priority;
    /**
     * Stores one boolean under the storage permission name, set true once a request path has run.
     * checkStoragePermission reads it to tell a first request apart from one where the system no
     * longer shows a rationale.
     */
    private SharedPreferences permissionPrefs;
    private TextView priorityText;
    private String allowShare;
    private TextView allowShareText;
    private String caseId;
    private TextView caseIdText;
    private String incidentId;
    private TextView locationText;
    private String reporterId;
    private AccountSettingManager appConfig;
    private TextView reportedByText;
    private String location;
    private TextView pageCountText;
    private String reportedBy;
    private BroadcastReceiver reportReceiver;
    private TextView reportedDateText;
    private String createdTime;
    private TextView remarkText2;
    private String remark;
    /**
     * Action names sent as sAction; LoadReportTask compares its action against reportAction to
     * decide whether to parse report data.
     */
    private String reportAction = "getReport";
    private String publishAction = "publishReport";
    private String updateStatusAction = "updtReportStatus2";
    /**
     * Single parameter set shared by all three tasks; each doInBackground puts the keys its
     * request needs into it before sending.
     */
    MultipartParams requestParams = new MultipartParams();
    private String userToken = "";
    private String userId = "";
    private String userType = "";
    /**
     * Shared ImageLoader instance. loadImageSync blocks until the bitmap is ready, which is why
     * the report parse calls it from doInBackground.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    /**
     * Report-level attachments that produced a bitmap. Each is a map with attachmentid,
     * attachmenttype, attachmentname, attachmentfile, attachmentdesc, filetype and attachment. The
     * list backs the ViewPager, and its size drives the page counter.
     */
    ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<>();
    /**
     * One map per admin remark in server order, with the photo as a bitmap under adminphoto and
     * the parsed attachment count under attachcount. onPostExecute draws at most three of them.
     */
    ArrayList<HashMap<String, Object>> adminRemarkList = new ArrayList<>();
    /**
     * One map per progress entry. Each holds the photo bitmap under adminphoto and its URL under
     * adminphoto2, plus attachcount and commentscount computed while parsing.
     */
    ArrayList<HashMap<String, Object>> progressUpdateList = new ArrayList<>();
    /**
     * Parsed attachment lists keyed by progress id. addProgressUpdateView fills the entry before
     * it builds that row's AttachmentAdapter, which reads its list back by the same id.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> progressAttachments = new HashMap<>();
    /**
     * Same as progressAttachments, but keyed by remark id and filled by addAdminRemarkView.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> remarkAttachments = new HashMap<>();
    /**
     * Maps each remark id and progress id to its raw attachment JSON, or to the text null when the
     * entry has none. Remark and progress ids share this one map. loadReport clears the lists but
     * not this map, so a reload replaces entries by id.
     */
    HashMap<String, String> attachmentJsonByKeyMap = new HashMap<>();
    /**
     * Holds attachmentJsonByKeyMap under remark and under progress, and both keys refer to the
     * same map. AttachmentAdapter looks up its type and then its id here to get the JSON for the
     * viewer.
     */
    HashMap<String, HashMap<String, String>> attachmentGroupsByKey = new HashMap<>();
    private String incidentTypeId = "";
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;
    // Remembered so the download can resume after the permission result.
    private String pendingFileUrl = "";
    private String pendingFileType = "";
    private String pendingFileName = "";
    /**
     * Starts true and is cleared in onCreate when the incident report policy is disabled. When
     * false, the edit controls, status options and add-remark button are hidden and the share
     * button is disabled.
     */
    private boolean canEdit = true;
    /**
     * Keeps the n/total counter in step with the pager. onPageSelected receives a zero-based
     * index, so selecting the third of five pages shows 3/5.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            ReportDetailFragment.this.pageCountText.setText((i + 1) + "/" + ReportDetailFragment.this.attachmentList.size());
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /**
     * Builds the display options used by every loadImageSync call in this class. Results are
     * cached in memory and on disk, and EXIF orientation is applied so photos appear upright.
     */
    public ReportDetailFragment() {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        this.displayOptions = optionsBuilder.build();
    }

    /**
     * Filter for the single action that asks this screen to reload. onCreate registers the
     * receiver with it, so any sender of that action refreshes an open detail screen.
     */
    public static IntentFilter buildDetailFilter() {
        IntentFilter fi = new IntentFilter();
        fi.addAction("com.ixririx.ioicommunity.incident_report.get_report_details");
        return fi;
    }

    /**
     * Reads the session and the arguments before any view exists. bindViews in onCreateView needs
     * userType, and the first load needs the token and the report id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadingDialog = new ProgressDialog(getActivity());
        // Mode 0 is MODE_PRIVATE, so only this app reads these preferences.
        this.permissionPrefs = getActivity().getSharedPreferences("permissionStatus", 0);
        this.sessionManager = new SessionManager(getActivity().getApplicationContext());
        this.sessionManager.init();
        // The token, user id and user type come from the stored session. userType decides which
        // controls bindViews and the dialogs show, and userId is compared with the report's
        // reporterid.
        HashMap<String, String> user = this.sessionManager.getUserDetails();
        this.userToken = user.get("token");
        this.userId = user.get("userid");
        String companyId = user.get("companyid");
        this.userType = user.get("usertype");
        boolean isOwner = this.userType.equalsIgnoreCase("Owner");
        boolean isStaff = this.userType.equalsIgnoreCase("Staff");
        Bundle bundle = getArguments();
        // Without arguments the report id stays 0 and the string fields keep their field defaults.
        if (bundle != null) {
            this.reportId = bundle.getInt("report_id");
            this.incidentTypeId = bundle.getString("incident_type_id");
            this.isMyReport = bundle.getBoolean("is_my_report");
            this.fragmentFrom = bundle.getString("FRAGMENT_FROM");
            this.fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            this.reportType = bundle.getString("type");
            this.typeName = bundle.getString("typeName");
            Log.d("ReportDetailFragmentNew", "bundle: " + bundle);
        }
        this.appConfig = new AccountSettingManager(getActivity().getApplicationContext());
        this.appConfig.getSettingsSnapshot();
        // Editing is turned off only when the policy check has run, the policy map is not empty
        // and its incident report entry reports disabled. In every other case canEdit stays true.
        if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()
                && !CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
            this.canEdit = false;
        }
        // Reloads the report whenever the detail action arrives. The action check repeats the
        // filter, so only that action triggers a load.
        this.reportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ReportDetailFragmentNew", "received: " + intent.getAction());
                if (intent.getAction().equals("com.ixririx.ioicommunity.incident_report.get_report_details")) {
                    ReportDetailFragment.this.loadReport();
                }
            }
        };
        // Registered on the activity, so onDestroy must unregister this same instance.
        getActivity().registerReceiver(this.reportReceiver, buildDetailFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must come first, because setupClickListeners wires the cached views and also
        // starts the first load, whose onPostExecute writes into them.
        View rootView = inflater.inflate(R.layout.fragment_report_detail_new, container, false);
        bindViews(rootView);
        setupClickListeners();
        return rootView;
    }

    /**
     * Starts a report load after two guards: with no network it shows the no-connection dialog,
     * and when the device check fails it shows the lost-connection dialog. The five collections
     * are cleared first, so a reload does not add duplicate attachments or rows to what the
     * previous load left.
     */
    public void loadReport() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean isDeviceVerify = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceVerify) {
                this.attachmentList.clear();
                this.adminRemarkList.clear();
                this.progressUpdateList.clear();
                this.progressAttachments.clear();
                this.remarkAttachments.clear();
                new LoadReportTask(this.reportAction, this.userToken, this.reportId).execute(new Void[0]);
                // Reset after the request is launched, the same way the publish and status
                // requests do.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialogMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), dialogMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialogMessage2 = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), dialogMessage2, false);
        }
    }

    /**
     * Sends the sharing change held in pendingSharePublic, behind the same network and device
     * guards as loadReport. showPublishConfirmDialog sets that field just before calling here.
     */
    public void sendPublishRequest() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean isDeviceVerify = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceVerify) {
                new PublishTask(this.publishAction, this.userToken, this.reportId, this.pendingSharePublic).execute(new Void[0]);
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialogMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), dialogMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialogMessage2 = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), dialogMessage2, false);
        }
    }

    /**
     * Caches the views that the load and the click handlers use, then applies the role rules that
     * do not depend on the loaded report. Visibility 8 is GONE and 0 is VISIBLE. Resident users
     * lose sharing, the admin remark section and adding updates. Staff and owner users get sharing
     * and the remark section, and they get add-update and the more button only when canEdit is
     * true. Any other user type keeps the layout's defaults.
     */
    public void bindViews(View rootView) {
        this.backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        this.moreButton = (ImageButton) rootView.findViewById(R.id.img_more);
        this.reportStatusText = (TextView) rootView.findViewById(R.id.tv_report_status);
        this.reportTitleText = (TextView) rootView.findViewById(R.id.tv_report_title);
        this.priorityText = (TextView) rootView.findViewById(R.id.tv_priority);
        this.allowShareText = (TextView) rootView.findViewById(R.id.tv_allow_share);
        this.caseIdText = (TextView) rootView.findViewById(R.id.tv_case_id);
        this.locationText = (TextView) rootView.findViewById(R.id.tv_location);
        this.reportedByText = (TextView) rootView.findViewById(R.id.tv_reported_by);
        this.reportedDateText = (TextView) rootView.findViewById(R.id.tv_reported_date);
        this.remarkText2 = (TextView) rootView.findViewById(R.id.tv_remark);
        this.remarkLabel = (TextView) rootView.findViewById(R.id.txt_remark);
        this.addRemarkButton = (ImageButton) rootView.findViewById(R.id.img_add_remark);
        this.viewAllRemarksText = (TextView) rootView.findViewById(R.id.tv_view_all_remarks);
        this.noAdminRemarkLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_admin_remark);
        this.noProgressUpdateLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_progress_update);
        TextView noAdminRemarkText = (TextView) rootView.findViewById(R.id.tv_no_admin_remark);
        TextView noProgressUpdateText = (TextView) rootView.findViewById(R.id.tv_no_progress_update);
        this.addUpdateButton = (ImageButton) rootView.findViewById(R.id.img_add_update);
        this.shareButton = (ImageView) rootView.findViewById(R.id.img_share);
        this.adminRemarkLayout = (LinearLayout) rootView.findViewById(R.id.ll_admin_remark);
        this.adminRemarkContainer = (LinearLayout) rootView.findViewById(R.id.ll_parent_admin_remark);
        this.progressUpdateContainer = (LinearLayout) rootView.findViewById(R.id.ll_parent_progress_update);
        this.reportStatusLayout = (LinearLayout) rootView.findViewById(R.id.ll_report_status);
        this.viewAllRemarksLayout = (LinearLayout) rootView.findViewById(R.id.ll_view_all_remarks);
        this.noAttachmentLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_report_attachment);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.sv_report_details);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        this.attachmentPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        this.pageCountText = (TextView) rootView.findViewById(R.id.tv_page_count);
        if (this.userType.equalsIgnoreCase("RESIDENT") || this.userType.equalsIgnoreCase("RESIDENTOWNER")) {
            this.shareButton.setVisibility(8);
            this.adminRemarkLayout.setVisibility(8);
            this.addUpdateButton.setVisibility(8);
        } else if (this.userType.equalsIgnoreCase("STAFF") || this.userType.equalsIgnoreCase("OWNER")) {
            this.shareButton.setVisibility(0);
            this.adminRemarkLayout.setVisibility(0);
            if (!this.canEdit) {
                this.addUpdateButton.setVisibility(8);
                this.moreButton.setVisibility(8);
            } else {
                this.addUpdateButton.setVisibility(0);
                this.moreButton.setVisibility(0);
            }
        }
    }

    /**
     * Starts the first load before wiring the buttons. The load finishes asynchronously, so the
     * listeners are in place before onPostExecute runs.
     */
    public void setupClickListeners() {
        loadReport();
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A screen opened from the notification dialog activity hands back to the
                // activity's back handling. Every other source, the notification fragment
                // included, pops the fragment back stack.
                if (ReportDetailFragment.this.fragmentFrom.equalsIgnoreCase("NotificationFragment")) {
                    ReportDetailFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                } else if (ReportDetailFragment.this.fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    ReportDetailFragment.this.getActivity().onBackPressed();
                } else {
                    ReportDetailFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.showMoreOptionsDialog(ReportDetailFragment.this.userType, ReportDetailFragment.this.isMyReport, ReportDetailFragment.this.reportStatus);
            }
        });
        // Opens the remark screen with this report's arguments and FRAGMENT_FROM set to this
        // screen's tag. Using hide plus add keeps this fragment alive underneath, so popping the
        // back stack returns to it.
        this.addRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment addRemarkFragment = new ReportAdminRemarkFragment();
                androidx.fragment.app.FragmentManager fm = ReportDetailFragment.this.getActivity().getSupportFragmentManager();
                Bundle addRemarkBundle = new Bundle();
                addRemarkBundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                addRemarkBundle.putString("FRAGMENT_FROM_ROOT", ReportDetailFragment.this.fragmentFromRoot);
                addRemarkBundle.putInt("report_id", ReportDetailFragment.this.reportId);
                addRemarkBundle.putString("incident_type_id", ReportDetailFragment.this.incidentTypeId);
                addRemarkBundle.putBoolean("is_my_report", ReportDetailFragment.this.isMyReport);
                addRemarkBundle.putString("type", ReportDetailFragment.this.reportType);
                addRemarkBundle.putString("typeName", ReportDetailFragment.this.typeName);
                addRemarkFragment.setArguments(addRemarkBundle);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ReportDetailFragment.this);
                ft.add(R.id.frame_container, addRemarkFragment);
                ft.addToBackStack("ReportDetailFragmentNew");
                ft.commit();
            }
        });
        this.addUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment addProgressUpdateFragment = new AddProgressFragment();
                androidx.fragment.app.FragmentManager fm = ReportDetailFragment.this.getActivity().getSupportFragmentManager();
                Bundle addProgressUpdateBundle = new Bundle();
                addProgressUpdateBundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                addProgressUpdateBundle.putString("FRAGMENT_FROM_ROOT", ReportDetailFragment.this.fragmentFromRoot);
                addProgressUpdateBundle.putInt("report_id", ReportDetailFragment.this.reportId);
                addProgressUpdateBundle.putString("incident_type_id", ReportDetailFragment.this.incidentTypeId);
                addProgressUpdateBundle.putBoolean("is_my_report", ReportDetailFragment.this.isMyReport);
                addProgressUpdateBundle.putString("type", ReportDetailFragment.this.reportType);
                addProgressUpdateBundle.putString("typeName", ReportDetailFragment.this.typeName);
                addProgressUpdateFragment.setArguments(addProgressUpdateBundle);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ReportDetailFragment.this);
                ft.add(R.id.frame_container, addProgressUpdateFragment);
                ft.addToBackStack("ReportDetailFragmentNew");
                ft.commit();
            }
        });
        // Opens the same remark screen as the add button, with the same arguments, to list every
        // remark rather than the three shown here.
        this.viewAllRemarksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment reportAdminRemarkFragment = new ReportAdminRemarkFragment();
                androidx.fragment.app.FragmentManager fm = ReportDetailFragment.this.getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", ReportDetailFragment.this.fragmentFromRoot);
                bundle.putInt("report_id", ReportDetailFragment.this.reportId);
                bundle.putString("incident_type_id", ReportDetailFragment.this.incidentTypeId);
                bundle.putBoolean("is_my_report", ReportDetailFragment.this.isMyReport);
                bundle.putString("type", ReportDetailFragment.this.reportType);
                bundle.putString("typeName", ReportDetailFragment.this.typeName);
                reportAdminRemarkFragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ReportDetailFragment.this);
                ft.add(R.id.frame_container, reportAdminRemarkFragment);
                ft.addToBackStack("ReportDetailFragmentNew");
                ft.commit();
            }
        });
        // Does nothing unless the report allows sharing. A report that is shared (Y) gets the
        // publish confirmation, and one that is not shared (N) gets the depublish one. The
        // confirmation then sends the opposite value, so Y becomes N and N becomes Y.
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReportDetailFragment.this.allowShare.equalsIgnoreCase("Y")) {
                    if (ReportDetailFragment.this.sharePublic.equalsIgnoreCase("Y")) {
                        ReportDetailFragment.this.showPublishConfirmDialog("publish");
                    } else if (ReportDetailFragment.this.sharePublic.equalsIgnoreCase("N")) {
                        ReportDetailFragment.this.showPublishConfirmDialog("depublish");
                    }
                }
            }
        });
    }

    /**
     * Asks the user to confirm a status change and maps the action to the status code sent to the
     * server: inprogress to IP, resolved to RS and reopen to RO. An unknown action leaves the code
     * empty and the message at the layout default. The code is copied into a final local because
     * the positive button's listener runs later and needs it.
     */
    private void showStatusConfirmDialog(String paramAction) {
        View confirmationDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(confirmationDialogView);
        alertDialog.setCancelable(false);
        ImageView dialogIconImageView = (ImageView) confirmationDialogView.findViewById(R.id.img_icon);
        Button dialogNegativeButton = (Button) confirmationDialogView.findViewById(R.id.btn_negative);
        Button dialogPositiveButton = (Button) confirmationDialogView.findViewById(R.id.btn_positive);
        TextView dialogMessageTextView = (TextView) confirmationDialogView.findViewById(R.id.tv_msg);
        LinearLayout dialogRootLinearLayout = (LinearLayout) confirmationDialogView.findViewById(R.id.layout_root);
        String statusType = "";
        try {
            dialogIconImageView.setImageResource(R.drawable.icon_alert);
            dialogPositiveButton.setText(getResources().getString(R.string.txt_action_yes));
            dialogNegativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            if (paramAction.equalsIgnoreCase("inprogress")) {
                statusType = "IP";
                dialogMessageTextView.setText(getResources().getString(R.string.txt_confirm_inprogress_msg));
            } else if (paramAction.equalsIgnoreCase("resolved")) {
                statusType = "RS";
                dialogMessageTextView.setText(getResources().getString(R.string.txt_confirm_resolved_msg));
            } else if (paramAction.equalsIgnoreCase("reopen")) {
                statusType = "RO";
                dialogMessageTextView.setText(getResources().getString(R.string.txt_confirm_reopen_msg));
            }
        } catch (Exception e) {
            Log.e("ReportDetailFragmentNew", "" + e.getMessage());
        }
        this.dialog = alertDialog.create();
        // A transparent background (ColorDrawable of 0) lets the custom layout's own shape show
        // instead of the default dialog frame.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.show();
        final String paramStatus = statusType;
        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field is shared by every dialog here. It points to this one because
                // showStatusConfirmDialog reassigned it after the more-options dialog was
                // dismissed.
                ReportDetailFragment.this.dialog.dismiss();
                ReportDetailFragment.this.submitStatusChange(paramStatus);
            }
        });
        dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
            }
        });
    }

    /**
     * Sends a status code through StatusUpdateTask. It returns early with a dialog when there is
     * no network or the device check fails, so no task starts in those cases.
     */
    public void submitStatusChange(String statusType) {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String dialogMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), dialogMessage, false);
            return;
        }
        boolean isDeviceVerify = CommonUtilities.isDeviceCheckPassed();
        if (!isDeviceVerify) {
            CommonUtilities.dismissProgressDialog();
            String dialogMessage2 = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showCommonDialog(getActivity(), dialogMessage2, false);
            return;
        }
        new StatusUpdateTask(this.updateStatusAction, this.userToken, this.reportId, statusType).execute(new Void[0]);
        CommonUtilities.isLoggedInFlag = false;
    }

    /**
     * Drops any pending callback and unregisters the receiver added in onCreate, so the activity
     * stops delivering reload broadcasts once the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacks(this.pendingRunnable);
        getActivity().unregisterReceiver(this.reportReceiver);
    }

    /**
     * Fetches and parses one report. doInBackground runs off the main thread and fills the
     * fragment's fields and lists, including bitmaps loaded synchronously. onPostExecute runs on
     * the main thread and turns them into views.
     */
    private class LoadReportTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int reportId;

        LoadReportTask(String paramAction, String paramToken, int paramReportId) {
            this.action = paramAction;
            this.token = paramToken;
            this.reportId = paramReportId;
        }

        /**
         * Shows a non-cancelable loading dialog with a transparent window. The custom layout is
         * set after show, so it replaces the content the dialog created when it was shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ReportDetailFragment.this.loadingDialog.setCancelable(false);
            ReportDetailFragment.this.loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            ReportDetailFragment.this.loadingDialog.show();
            ReportDetailFragment.this.loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Request keys for the report fetch; sRequestType is sent as GET.
            ReportDetailFragment.this.requestParams.putString("sAction", this.action);
            ReportDetailFragment.this.requestParams.putString("sToken", this.token);
            ReportDetailFragment.this.requestParams.putInt("iReportId", this.reportId);
            ReportDetailFragment.this.requestParams.putString("sRequestType", "GET");
            ReportDetailFragment.this.responseMap = this.apiClient.send(ReportDetailFragment.this.requestParams);
            // Boolean.parseBoolean is true only for the text true in any letter case. A success
            // value of TRUE therefore counts as success, while 1 or yes do not.
            ReportDetailFragment.this.requestSuccess = Boolean.valueOf(Boolean.parseBoolean(ReportDetailFragment.this.responseMap.get("success").toString()));
            Log.d("RESPONSE", String.valueOf(ReportDetailFragment.this.responseMap));
            if (ReportDetailFragment.this.requestSuccess.booleanValue()) {
                try {
                    if (this.action == ReportDetailFragment.this.reportAction) {
                        // The data entry is parsed as a JSON array of report objects. Every field
                        // below is read with getString, which throws JSONException when a key is
                        // missing, and that ends the parse in the catch below.
                        ReportDetailFragment.this.reportArray = new JSONArray(ReportDetailFragment.this.responseMap.get("data").toString());
                        for (int i = 0; i < ReportDetailFragment.this.reportArray.length(); i++) {
                            JSONObject reportObj = ReportDetailFragment.this.reportArray.getJSONObject(i);
                            ReportDetailFragment.this.caseId = reportObj.getString("caseid");
                            ReportDetailFragment.this.incidentName = reportObj.getString("incidentname");
                            ReportDetailFragment.this.priority = reportObj.getString("priority");
                            ReportDetailFragment.this.location = reportObj.getString("location");
                            ReportDetailFragment.this.remark = reportObj.getString("remark");
                            ReportDetailFragment.this.allowShare = reportObj.getString("allowshare");
                            ReportDetailFragment.this.sharePublic = reportObj.getString("sharepublic");
                            ReportDetailFragment.this.reportStatus = reportObj.getString("status");
                            ReportDetailFragment.this.createdTime = reportObj.getString("createdtime");
                            ReportDetailFragment.this.reportedBy = reportObj.getString("reportedby");
                            ReportDetailFragment.this.incidentId = reportObj.getString("incidentid");
                            ReportDetailFragment.this.reporterId = reportObj.getString("reporterid");
                            // The server marks missing sections with the text null; in that case
                            // the stored JSON field is left as it was.
                            if (!reportObj.getString("reportattachment").equals("null")) {
                                ReportDetailFragment.this.reportAttachmentJson = reportObj.getString("reportattachment");
                            }
                            if (!reportObj.getString("adminremark").equals("null")) {
                                ReportDetailFragment.this.adminRemarkJson = reportObj.getString("adminremark");
                            }
                            if (!reportObj.getString("progress").equals("null")) {
                                ReportDetailFragment.this.progressJson = reportObj.getString("progress");
                            }
                            Log.d("ReportDetailFragmentNew", "incident att: " + ReportDetailFragment.this.reportAttachmentJson);
                            if (!ReportDetailFragment.this.reportAttachmentJson.equals("")) {
                                JSONArray attachmentArray = new JSONArray(ReportDetailFragment.this.reportAttachmentJson);
                                for (int j = 0; j < attachmentArray.length(); j++) {
                                    JSONObject attachmentObj = attachmentArray.getJSONObject(j);
                                    ReportDetailFragment.this.attachmentId = attachmentObj.getString("attachmentid");
                                    ReportDetailFragment.this.attachmentType = attachmentObj.getString("attachmenttype");
                                    ReportDetailFragment.this.attachmentName = attachmentObj.getString("attachmentname");
                                    ReportDetailFragment.this.attachmentFile = attachmentObj.getString("attachment");
                                    ReportDetailFragment.this.attachmentDesc = CommonUtilities.encryptString(attachmentObj.getString("attachmentdesc"));
                                    HashMap<String, Object> attachmentMap = new HashMap<>();
                                    attachmentMap.put("attachmentid", ReportDetailFragment.this.attachmentId);
                                    attachmentMap.put("attachmenttype", ReportDetailFragment.this.attachmentType);
                                    attachmentMap.put("attachmentname", ReportDetailFragment.this.attachmentName);
                                    attachmentMap.put("attachmentfile", ReportDetailFragment.this.attachmentFile);
                                    attachmentMap.put("attachmentdesc", ReportDetailFragment.this.attachmentDesc);
                                    ReportDetailFragment.this.attachmentBitmap = null;
                                    // Chooses how an attachment is shown from its extension,
                                    // ignoring case. png, jpg and jpeg are downloaded into a
                                    // bitmap, avi, flv, wmv, mov and mp4 get a frame from
                                    // extractVideoFrame, and anything else is marked others. Only
                                    // an image or video that yields a bitmap is added to
                                    // attachmentList. An attachment of another type, or one whose
                                    // bitmap could not be made, gets no pager page. For example, a
                                    // file typed MP4 takes the video branch.
                                    if (!ReportDetailFragment.this.attachmentFile.equals("null") && !ReportDetailFragment.this.attachmentFile.equals("")) {
                                        if (!ReportDetailFragment.this.attachmentType.equalsIgnoreCase("png") && !ReportDetailFragment.this.attachmentType.equalsIgnoreCase("jpg") && !ReportDetailFragment.this.attachmentType.equalsIgnoreCase("jpeg")) {
                                            if (!ReportDetailFragment.this.attachmentType.equalsIgnoreCase("avi") && !ReportDetailFragment.this.attachmentType.equalsIgnoreCase("flv") && !ReportDetailFragment.this.attachmentType.equalsIgnoreCase("wmv") && !ReportDetailFragment.this.attachmentType.equalsIgnoreCase("mov") && !ReportDetailFragment.this.attachmentType.equalsIgnoreCase("mp4")) {
                                                attachmentMap.put("filetype", "others");
                                                attachmentMap.put("attachment", null);
                                            } else {
                                                // Reads a frame from the remote video on this
                                                // background thread; null means the frame could not
                                                // be read.
                                                ReportDetailFragment.this.attachmentBitmap = ReportDetailFragment.this.extractVideoFrame(ReportDetailFragment.this.attachmentFile);
                                                if (ReportDetailFragment.this.attachmentBitmap != null) {
                                                    attachmentMap.put("filetype", "video");
                                                    attachmentMap.put("attachment", ReportDetailFragment.this.attachmentBitmap);
                                                    ReportDetailFragment.this.attachmentList.add(attachmentMap);
                                                }
                                            }
                                        } else {
                                            ReportDetailFragment.this.attachmentBitmap = ReportDetailFragment.this.imageLoader.loadImageSync(ReportDetailFragment.this.attachmentFile, ReportDetailFragment.this.displayOptions);
                                            if (ReportDetailFragment.this.attachmentBitmap != null) {
                                                attachmentMap.put("filetype", "image");
                                                attachmentMap.put("attachment", ReportDetailFragment.this.attachmentBitmap);
                                                ReportDetailFragment.this.attachmentList.add(attachmentMap);
                                            }
                                        }
                                    }
                                }
                            }
                            // Builds one map per remark. The photo URL is replaced by a downloaded
                            // bitmap, or by null when the URL is empty or the text null. The
                            // attachment JSON is parsed only to count its items. For example, an
                            // attachment array of two objects gives attachcount 2, while an empty
                            // string gives 0 and stores the text null for this remark id.
                            if (!ReportDetailFragment.this.adminRemarkJson.equals("")) {
                                JSONArray remarkArray = new JSONArray(ReportDetailFragment.this.adminRemarkJson);
                                for (int j = 0; j < remarkArray.length(); j++) {
                                    JSONObject remarkObj = remarkArray.getJSONObject(j);
                                    ReportDetailFragment.this.remarkId = remarkObj.getString("remarkid");
                                    ReportDetailFragment.this.adminName = remarkObj.getString("adminname");
                                    ReportDetailFragment.this.adminGender = remarkObj.getString("admingender");
                                    ReportDetailFragment.this.adminPhoto = remarkObj.getString("adminphoto");
                                    ReportDetailFragment.this.remarkText = remarkObj.getString("remark");
                                    ReportDetailFragment.this.remarkCreatedTime = remarkObj.getString("createdtime");
                                    ReportDetailFragment.this.remarkAttachmentJson = remarkObj.getString("attachment");
                                    HashMap<String, Object> remarkMap = new HashMap<>();
                                    remarkMap.put("remarkid", ReportDetailFragment.this.remarkId);
                                    remarkMap.put("adminname", ReportDetailFragment.this.adminName);
                                    remarkMap.put("admingender", ReportDetailFragment.this.adminGender);
                                    remarkMap.put("remark", ReportDetailFragment.this.remarkText);
                                    remarkMap.put("createdtime", ReportDetailFragment.this.remarkCreatedTime);
                                    remarkMap.put("attachment", ReportDetailFragment.this.remarkAttachmentJson);
                                    ReportDetailFragment.this.attachmentBitmap = null;
                                    if (!ReportDetailFragment.this.adminPhoto.equals("null") && !ReportDetailFragment.this.adminPhoto.equals("")) {
                                        ReportDetailFragment.this.attachmentBitmap = ReportDetailFragment.this.imageLoader.loadImageSync(ReportDetailFragment.this.adminPhoto, ReportDetailFragment.this.displayOptions);
                                    }
                                    remarkMap.put("adminphoto", ReportDetailFragment.this.attachmentBitmap);
                                    if (!ReportDetailFragment.this.remarkAttachmentJson.equals("")) {
                                        JSONArray remarkAttachArray = new JSONArray(ReportDetailFragment.this.remarkAttachmentJson);
                                        // Keeps the raw JSON by remark id, so the remark's
                                        // AttachmentAdapter can pass it to the viewer activity.
                                        ReportDetailFragment.this.attachmentJsonByKeyMap.put(ReportDetailFragment.this.remarkId, ReportDetailFragment.this.remarkAttachmentJson);
                                        remarkMap.put("attachcount", Integer.valueOf(remarkAttachArray.length()));
                                    } else {
                                        ReportDetailFragment.this.attachmentJsonByKeyMap.put(ReportDetailFragment.this.remarkId, "null");
                                        remarkMap.put("attachcount", 0);
                                    }
                                    ReportDetailFragment.this.adminRemarkList.add(remarkMap);
                                }
                                // Stored after the loop under remark; the progress section below
                                // stores the same map under progress.
                                ReportDetailFragment.this.attachmentGroupsByKey.put("remark", ReportDetailFragment.this.attachmentJsonByKeyMap);
                            }
                            // Builds one map per progress entry, like the remark loop, with two
                            // differences. TextUtils.isEmpty treats null as well as an empty
                            // string as no attachments or no comments. The photo URL also stays
                            // available under adminphoto2 beside the bitmap, so a row can pass it
                            // to the progress screen.
                            if (!ReportDetailFragment.this.progressJson.equals("")) {
                                JSONArray progressArray = new JSONArray(ReportDetailFragment.this.progressJson);
                                Log.d("ReportDetailFragmentNew", "report progress length: " + progressArray.length());
                                for (int j = 0; j < progressArray.length(); j++) {
                                    JSONObject progressObj = progressArray.getJSONObject(j);
                                    ReportDetailFragment.this.progressId = progressObj.getString("progressid");
                                    ReportDetailFragment.this.progressAdminName = progressObj.getString("adminname");
                                    ReportDetailFragment.this.progressAdminGender = progressObj.getString("admingender");
                                    ReportDetailFragment.this.progressAdminPhoto = progressObj.getString("adminphoto");
                                    ReportDetailFragment.this.progressType = progressObj.getString("type");
                                    ReportDetailFragment.this.progressRemark = progressObj.getString("remark");
                                    ReportDetailFragment.this.progressCreatedTime = progressObj.getString("createdtime");
                                    ReportDetailFragment.this.progressAttachmentJson = progressObj.getString("attachment");
                                    ReportDetailFragment.this.progressComments = progressObj.getString("comments");
                                    HashMap<String, Object> progressMap = new HashMap<>();
                                    progressMap.put("progressid", ReportDetailFragment.this.progressId);
                                    progressMap.put("adminname", ReportDetailFragment.this.progressAdminName);
                                    progressMap.put("admingender", ReportDetailFragment.this.progressAdminGender);
                                    progressMap.put("adminphoto2", ReportDetailFragment.this.progressAdminPhoto);
                                    progressMap.put("type", ReportDetailFragment.this.progressType);
                                    progressMap.put("remark", ReportDetailFragment.this.progressRemark);
                                    progressMap.put("createdtime", ReportDetailFragment.this.progressCreatedTime);
                                    progressMap.put("attachment", ReportDetailFragment.this.progressAttachmentJson);
                                    progressMap.put("comments", ReportDetailFragment.this.progressComments);
                                    ReportDetailFragment.this.attachmentBitmap = null;
                                    if (!ReportDetailFragment.this.progressAdminPhoto.equals("null") && !ReportDetailFragment.this.progressAdminPhoto.equals("")) {
                                        ReportDetailFragment.this.attachmentBitmap = ReportDetailFragment.this.imageLoader.loadImageSync(ReportDetailFragment.this.progressAdminPhoto, ReportDetailFragment.this.displayOptions);
                                    }
                                    progressMap.put("adminphoto", ReportDetailFragment.this.attachmentBitmap);
                                    if (!TextUtils.isEmpty(ReportDetailFragment.this.progressAttachmentJson)) {
                                        JSONArray progressAttachArray = new JSONArray(ReportDetailFragment.this.progressAttachmentJson);
                                        ReportDetailFragment.this.attachmentJsonByKeyMap.put(ReportDetailFragment.this.progressId, ReportDetailFragment.this.progressAttachmentJson);
                                        progressMap.put("attachcount", Integer.valueOf(progressAttachArray.length()));
                                    } else {
                                        ReportDetailFragment.this.attachmentJsonByKeyMap.put(ReportDetailFragment.this.progressId, "null");
                                        progressMap.put("attachcount", 0);
                                    }
                                    // The comments JSON is parsed only to count its entries. For
                                    // example, three comment objects give commentscount 3, which
                                    // the row shows as 3 followed by the plural label.
                                    if (!TextUtils.isEmpty(ReportDetailFragment.this.progressComments)) {
                                        JSONArray commentsArr = new JSONArray(ReportDetailFragment.this.progressComments);
                                        progressMap.put("commentscount", Integer.valueOf(new JSONArray(ReportDetailFragment.this.progressComments).length()));
                                    } else {
                                        progressMap.put("commentscount", 0);
                                    }
                                    ReportDetailFragment.this.progressUpdateList.add(progressMap);
                                    Log.d("ReportDetailFragmentNew", "Progress added: " + progressMap.toString());
                                }
                                ReportDetailFragment.this.attachmentGroupsByKey.put("progress", ReportDetailFragment.this.attachmentJsonByKeyMap);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete response stops parsing at that point. What was
                    // already added to the lists stays, requestSuccess remains true, and
                    // onPostExecute still draws it.
                    e.printStackTrace();
                    Log.d("ReportDetailFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("ReportDetailFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * The loading dialog is dismissed whatever the outcome. The screen is touched only while
         * the fragment is still attached and the request succeeded, so a failed load leaves the
         * previous content as it was.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ReportDetailFragment.this.loadingDialog.dismiss();
            if (ReportDetailFragment.this.isAdded() && ReportDetailFragment.this.requestSuccess.booleanValue()) {
                // When the screen was opened from a notification, these values are filled from the
                // loaded report instead of the arguments. The incident type id and name come from
                // the report, the type is RESOLVED for status RS and IN_PROGRESS for any other
                // status, and isMyReport comes from comparing reporterid with the session user id.
                // Child screens opened later receive these values.
                if (ReportDetailFragment.this.fragmentFrom.equalsIgnoreCase("NotificationFragment") || ReportDetailFragment.this.fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    ReportDetailFragment.this.incidentTypeId = ReportDetailFragment.this.incidentId;
                    if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("RS")) {
                        ReportDetailFragment.this.reportType = "RESOLVED";
                    } else {
                        ReportDetailFragment.this.reportType = "IN_PROGRESS";
                    }
                    ReportDetailFragment.this.typeName = ReportDetailFragment.this.incidentName;
                    if (ReportDetailFragment.this.reporterId.equalsIgnoreCase(ReportDetailFragment.this.userId)) {
                        ReportDetailFragment.this.isMyReport = true;
                    } else {
                        ReportDetailFragment.this.isMyReport = false;
                    }
                }
                // Residents see the more button on someone else's report. On their own report they
                // see it only while the status is N; for example, a resident's own report in
                // status IP hides it.
                if (ReportDetailFragment.this.userType.equalsIgnoreCase("RESIDENT") || ReportDetailFragment.this.userType.equalsIgnoreCase("RESIDENTOWNER")) {
                    if (ReportDetailFragment.this.isMyReport) {
                        if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("N")) {
                            ReportDetailFragment.this.moreButton.setVisibility(0);
                        } else {
                            ReportDetailFragment.this.moreButton.setVisibility(8);
                        }
                    } else {
                        ReportDetailFragment.this.moreButton.setVisibility(0);
                    }
                }
                // With at least one attachment, the pager is shown and its offscreen limit is set
                // to the list size, so every page stays alive; the counter starts at 1 of the
                // size. With none, the no-attachment layout replaces the pager.
                if (ReportDetailFragment.this.attachmentList.size() > 0) {
                    ReportDetailFragment.this.progressBar.setVisibility(8);
                    ReportDetailFragment.this.noAttachmentLayout.setVisibility(8);
                    ReportDetailFragment.this.attachmentPager.setVisibility(0);
                    ReportDetailFragment.this.pageCountText.setVisibility(0);
                    ReportDetailFragment.this.pageCountText.setText("1/" + ReportDetailFragment.this.attachmentList.size());
                    ReportDetailFragment.this.imagePagerAdapter = new ImagePagerAdapter(ReportDetailFragment.this.getActivity(), ReportDetailFragment.this.attachmentList);
                    ReportDetailFragment.this.attachmentPager.setAdapter(ReportDetailFragment.this.imagePagerAdapter);
                    ReportDetailFragment.this.attachmentPager.addOnPageChangeListener(ReportDetailFragment.this.pageChangeListener);
                    ReportDetailFragment.this.attachmentPager.setOffscreenPageLimit(ReportDetailFragment.this.attachmentList.size());
                    ReportDetailFragment.this.imagePagerAdapter.notifyDataSetChanged();
                } else {
                    ReportDetailFragment.this.progressBar.setVisibility(8);
                    ReportDetailFragment.this.attachmentPager.setVisibility(8);
                    ReportDetailFragment.this.noAttachmentLayout.setVisibility(0);
                }
                // Each of the four status codes N, IP, RS and RO sets its own label and banner
                // color; any other code leaves both as they were.
                if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("N")) {
                    ReportDetailFragment.this.reportStatusText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_new));
                    ReportDetailFragment.this.reportStatusLayout.setBackgroundColor(Color.parseColor("#f00000"));
                } else if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("IP")) {
                    ReportDetailFragment.this.reportStatusText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_in_progress));
                    ReportDetailFragment.this.reportStatusLayout.setBackgroundColor(Color.parseColor("#f8ae0d"));
                } else if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("RS")) {
                    ReportDetailFragment.this.reportStatusText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_resolved));
                    ReportDetailFragment.this.reportStatusLayout.setBackgroundColor(Color.parseColor("#31d912"));
                } else if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("RO")) {
                    ReportDetailFragment.this.reportStatusText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_reopen));
                    ReportDetailFragment.this.reportStatusLayout.setBackgroundColor(Color.parseColor("#04b9f2"));
                }
                ReportDetailFragment.this.reportTitleText.setText(ReportDetailFragment.this.incidentName);
                // HIGH, MEDIUM and LOW each pick their label. HIGH and LOW set their own color and
                // MEDIUM keeps the starting color. Any other priority shows an empty label in
                // LOW's color.
                String priorityText = "";
                String priorityColor = "#f8ae0d";
                if (ReportDetailFragment.this.priority.equalsIgnoreCase("HIGH")) {
                    priorityText = ReportDetailFragment.this.getResources().getString(R.string.txt_high_priority);
                    priorityColor = "#f00000";
                } else if (ReportDetailFragment.this.priority.equalsIgnoreCase("MEDIUM")) {
                    priorityText = ReportDetailFragment.this.getResources().getString(R.string.txt_medium_priority);
                } else if (ReportDetailFragment.this.priority.equalsIgnoreCase("LOW")) {
                    priorityText = ReportDetailFragment.this.getResources().getString(R.string.txt_low_priority);
                    priorityColor = "#31d912";
                } else {
                    priorityColor = "#31d912";
                }
                ReportDetailFragment.this.priorityText.setTextColor(Color.parseColor(priorityColor));
                ReportDetailFragment.this.priorityText.setText(priorityText);
                // A report that disallows sharing shows only the disallow message. One that allows
                // it shows a message and share icon matching sharePublic: the depublish icon while
                // shared and the publish icon while not.
                if (ReportDetailFragment.this.allowShare.equalsIgnoreCase("N")) {
                    ReportDetailFragment.this.allowShareText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_report_disallow_share_msg));
                } else if (ReportDetailFragment.this.allowShare.equalsIgnoreCase("Y")) {
                    if (ReportDetailFragment.this.sharePublic.equalsIgnoreCase("Y")) {
                        ReportDetailFragment.this.allowShareText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_report_is_share_msg));
                        ReportDetailFragment.this.shareButton.setImageResource(R.drawable.icn_depublish);
                    } else if (ReportDetailFragment.this.sharePublic.equalsIgnoreCase("N")) {
                        ReportDetailFragment.this.allowShareText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_report_can_share_msg));
                        ReportDetailFragment.this.shareButton.setImageResource(R.drawable.icn_publish2);
                    }
                }
                // Runs after the icon choice above, so without edit rights the grey icon replaces
                // whichever icon was set and taps are disabled.
                if (ReportDetailFragment.this.canEdit) {
                    ReportDetailFragment.this.shareButton.setEnabled(true);
                } else {
                    ReportDetailFragment.this.shareButton.setEnabled(false);
                    ReportDetailFragment.this.shareButton.setImageResource(R.drawable.icn_publish2_grey);
                }
                final String reportDateTime = ReportDetailFragment.this.createdTime;
                ReportDetailFragment.this.caseIdText.setText(ReportDetailFragment.this.caseId);
                ReportDetailFragment.this.locationText.setText(CommonUtilities.encryptString(ReportDetailFragment.this.location));
                ReportDetailFragment.this.reportedByText.setText(ReportDetailFragment.this.reportedBy);
                ReportDetailFragment.this.reportedDateText.setText(CommonUtilities.formatDateTimeSame(reportDateTime));
                // The reporter's remark is shown only when it is neither empty nor a single dash.
                // Otherwise the remark label and text keep the visibility they had.
                if (!ReportDetailFragment.this.remark.equalsIgnoreCase("") && !ReportDetailFragment.this.remark.equalsIgnoreCase("-")) {
                    ReportDetailFragment.this.remarkText2.setText(CommonUtilities.encryptString(ReportDetailFragment.this.remark));
                    ReportDetailFragment.this.remarkText2.setVisibility(0);
                    ReportDetailFragment.this.remarkLabel.setVisibility(0);
                }
                // Old rows are removed first, so a reload rebuilds the section instead of adding
                // to it.
                ReportDetailFragment.this.adminRemarkContainer.removeAllViews();
                if (ReportDetailFragment.this.adminRemarkList.size() > 0) {
                    boolean lastItem = false;
                    // At most the first three remarks are drawn, and the last one drawn has its
                    // divider hidden. With five remarks, rows 0, 1 and 2 are added and row 2 is
                    // last. With two remarks, rows 0 and 1 are added and row 1 is last. The
                    // view-all link leads to the full list.
                    if (ReportDetailFragment.this.adminRemarkList.size() > 3) {
                        for (int k = 0; k < 3; k++) {
                            if (k == 2) {
                                lastItem = true;
                            }
                            ReportDetailFragment.this.addAdminRemarkView(k, lastItem);
                        }
                    } else {
                        int remarkSize = ReportDetailFragment.this.adminRemarkList.size();
                        for (int k = 0; k < remarkSize; k++) {
                            if (k == remarkSize - 1) {
                                lastItem = true;
                            }
                            ReportDetailFragment.this.addAdminRemarkView(k, lastItem);
                        }
                    }
                    ReportDetailFragment.this.viewAllRemarksLayout.setVisibility(0);
                    ReportDetailFragment.this.noAdminRemarkLayout.setVisibility(8);
                    ReportDetailFragment.this.adminRemarkContainer.setVisibility(0);
                    // The add-remark button is hidden once any remark exists. When none exist it
                    // is shown, and then only to users with edit rights.
                    ReportDetailFragment.this.addRemarkButton.setVisibility(8);
                } else {
                    ReportDetailFragment.this.adminRemarkContainer.setVisibility(8);
                    ReportDetailFragment.this.viewAllRemarksLayout.setVisibility(8);
                    ReportDetailFragment.this.noAdminRemarkLayout.setVisibility(0);
                    if (ReportDetailFragment.this.canEdit) {
                        ReportDetailFragment.this.addRemarkButton.setVisibility(0);
                    }
                }
                Log.d("ReportDetailFragmentNew", "progressupdatelist: " + ReportDetailFragment.this.progressUpdateList);
                ReportDetailFragment.this.progressUpdateContainer.removeAllViews();
                // Every progress entry gets a row, in server order; unlike the remarks, there is
                // no cap.
                if (ReportDetailFragment.this.progressUpdateList.size() > 0) {
                    for (int j = 0; j < ReportDetailFragment.this.progressUpdateList.size(); j++) {
                        ReportDetailFragment.this.addProgressUpdateView(j);
                    }
                    ReportDetailFragment.this.noProgressUpdateLayout.setVisibility(8);
                } else {
                    ReportDetailFragment.this.noProgressUpdateLayout.setVisibility(0);
                }
                // Resolved reports hide both add buttons. A screen opened from a notification uses
                // the loaded status directly; otherwise it uses the type passed in the arguments.
                if (ReportDetailFragment.this.fragmentFrom.equalsIgnoreCase("NotificationFragment") || ReportDetailFragment.this.fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    if (ReportDetailFragment.this.reportStatus.equalsIgnoreCase("RS")) {
                        ReportDetailFragment.this.addRemarkButton.setVisibility(8);
                        ReportDetailFragment.this.addUpdateButton.setVisibility(8);
                    }
                    if (ReportDetailFragment.this.reporterId.equalsIgnoreCase(ReportDetailFragment.this.userId)) {
                        ReportDetailFragment.this.isMyReport = true;
                    }
                } else if (ReportDetailFragment.this.reportType.equalsIgnoreCase("RESOLVED")) {
                    ReportDetailFragment.this.addRemarkButton.setVisibility(8);
                    ReportDetailFragment.this.addUpdateButton.setVisibility(8);
                }
            }
        }
    }

    /**
     * Inflates one progress row for the entry at index i and fills it from that entry's map. The
     * row views are stored in fields that the next call overwrites, so every value the click
     * listeners need is first copied into final locals. Each row's listeners therefore carry their
     * own entry's data.
     */
    public void addProgressUpdateView(final int i) {
        View progressUpdateChildView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_progress_update_child, null);
        this.progressUpdate1Layout = (LinearLayout) progressUpdateChildView.findViewById(R.id.ll_progress_update1);
        this.progressUpdate2Layout = (LinearLayout) progressUpdateChildView.findViewById(R.id.ll_progress_update2);
        this.updateTopLayout = (LinearLayout) progressUpdateChildView.findViewById(R.id.ll_update_top);
        this.updaterPhoto = (ImageView) progressUpdateChildView.findViewById(R.id.img_photo);
        this.updaterText = (TextView) progressUpdateChildView.findViewById(R.id.tv_updater);
        this.updatedDateTimeText = (TextView) progressUpdateChildView.findViewById(R.id.tv_updated_datetime);
        ImageButton navigateNextButton = (ImageButton) progressUpdateChildView.findViewById(R.id.img_navigate_next);
        this.updateDescText = (TextView) progressUpdateChildView.findViewById(R.id.tv_update_desc);
        this.commentsCountText = (TextView) progressUpdateChildView.findViewById(R.id.tv_comments_count);
        this.attachmentRecycler = (RecyclerView) progressUpdateChildView.findViewById(R.id.rv_attachment_progress);
        this.updateMarkedAsText = (TextView) progressUpdateChildView.findViewById(R.id.tv_update_marked_as);
        this.attachmentRecycler.setHasFixedSize(true);
        // Orientation 0 is horizontal, so a row's attachments scroll sideways.
        this.layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        this.attachmentRecycler.setLayoutManager(this.layoutManager);
        final String adminNameValue = (String) this.progressUpdateList.get(i).get("adminname");
        final String genderValue = (String) this.progressUpdateList.get(i).get("admingender");
        Bitmap photoBitmap = (Bitmap) this.progressUpdateList.get(i).get("adminphoto");
        final String photoUrl = (String) this.progressUpdateList.get(i).get("adminphoto2");
        final String progressTypeValue = (String) this.progressUpdateList.get(i).get("type");
        final String remarkText = (String) this.progressUpdateList.get(i).get("remark");
        final String createdTimeValue = (String) this.progressUpdateList.get(i).get("createdtime");
        int commentsCountValue = ((Integer) this.progressUpdateList.get(i).get("commentscount")).intValue();
        int attachmentCountValue = ((Integer) this.progressUpdateList.get(i).get("attachcount")).intValue();
        final String attachmentJson = (String) this.progressUpdateList.get(i).get("attachment");
        final String progressId = (String) this.progressUpdateList.get(i).get("progressid");
        String commentsJson = (String) this.progressUpdateList.get(i).get("comments");
        // A downloaded photo is used when present. Otherwise every gender value, an unknown one
        // included, gets the same grey user icon.
        if (photoBitmap != null) {
            try {
                this.updaterPhoto.setImageBitmap(photoBitmap);
            } catch (Exception e) {
                Log.e("ReportDetailFragmentNew", "image loader Error :" + e.getMessage());
            }
        } else if (genderValue.equalsIgnoreCase("M")) {
            this.updaterPhoto.setImageResource(R.drawable.icn_user_gray);
        } else if (genderValue.equalsIgnoreCase("F")) {
            this.updaterPhoto.setImageResource(R.drawable.icn_user_gray);
        } else {
            this.updaterPhoto.setImageResource(R.drawable.icn_user_gray);
        }
        this.updaterText.setText(adminNameValue);
        this.updatedDateTimeText.setText(CommonUtilities.formatDateTimeSame(createdTimeValue));
        this.updateDescText.setText(CommonUtilities.decryptString(remarkText));
        // The description and the marked-as text show the same remark; the entry type below
        // decides which of the two layouts is visible.
        this.updateMarkedAsText.setText(CommonUtilities.decryptString(remarkText));
        // Picks the label by count: 1 uses the singular label and 2 or more the plural, so 2
        // becomes 2 followed by the plural text. A count of 0 hides the label.
        if (this.progressUpdateList.get(i).get("commentscount") != null) {
            if (commentsCountValue > 0) {
                if (commentsCountValue > 1) {
                    this.commentsCountText.setText(commentsCountValue + " " + getResources().getString(R.string.txt_comments));
                } else if (commentsCountValue == 1) {
                    this.commentsCountText.setText(commentsCountValue + " " + getResources().getString(R.string.txt_comment));
                }
                this.commentsCountText.setVisibility(0);
            } else {
                this.commentsCountText.setVisibility(8);
            }
        }
        // PROGRESS entries use the first layout and LOG entries the second; any other type keeps
        // both at their layout defaults.
        if (progressTypeValue.equalsIgnoreCase("PROGRESS")) {
            this.progressUpdate1Layout.setVisibility(0);
            this.progressUpdate2Layout.setVisibility(8);
        } else if (progressTypeValue.equalsIgnoreCase("LOG")) {
            this.progressUpdate1Layout.setVisibility(8);
            this.progressUpdate2Layout.setVisibility(0);
        }
        // Parses the attachment JSON unless it is empty or the text null. Unlike the report-level
        // parse, every attachment is added. Non-image types get filetype document or video with no
        // bitmap, and an image whose download fails still gets a row with a null bitmap. The list
        // is stored under this progress id for the adapter below.
        if (!TextUtils.isEmpty(attachmentJson) && !attachmentJson.equalsIgnoreCase("null")) {
            try {
                ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<>();
                JSONArray attachArray = new JSONArray(attachmentJson);
                if (attachArray.length() > 0) {
                    for (int i2 = 0; i2 < attachArray.length(); i2++) {
                        JSONObject attachObj = attachArray.getJSONObject(i2);
                        this.progressAttachmentId = attachObj.getString("attachmentid");
                        this.attachmentName2 = attachObj.getString("attachmentname");
                        this.attachmentType2 = attachObj.getString("attachmenttype");
                        this.attachmentFile2 = attachObj.getString("attachment");
                        HashMap<String, Object> attachmentMap = new HashMap<>();
                        attachmentMap.put("attachmentid", this.progressAttachmentId);
                        attachmentMap.put("attachmentname", this.attachmentName2);
                        attachmentMap.put("attachmenttype", this.attachmentType2);
                        attachmentMap.put("attachmentfile", this.attachmentFile2);
                        this.attachmentBitmap = null;
                        if (!this.attachmentFile2.equals("null") && !this.attachmentFile2.equals("")) {
                            if (!this.attachmentType2.equalsIgnoreCase("png") && !this.attachmentType2.equalsIgnoreCase("jpg") && !this.attachmentType2.equalsIgnoreCase("jpeg")) {
                                if (!this.attachmentType2.equalsIgnoreCase("avi") && !this.attachmentType2.equalsIgnoreCase("flv") && !this.attachmentType2.equalsIgnoreCase("wmv") && !this.attachmentType2.equalsIgnoreCase("mov") && !this.attachmentType2.equalsIgnoreCase("mp4")) {
                                    attachmentMap.put("filetype", "document");
                                    attachmentMap.put("attachment", null);
                                } else {
                                    attachmentMap.put("filetype", "video");
                                    attachmentMap.put("attachment", null);
                                }
                            } else {
                                this.attachmentBitmap = this.imageLoader.loadImageSync(this.attachmentFile2, this.displayOptions);
                                attachmentMap.put("filetype", "image");
                                attachmentMap.put("attachment", this.attachmentBitmap);
                            }
                        }
                        attachmentList.add(attachmentMap);
                    }
                    this.progressAttachments.put(progressId, attachmentList);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // An adapter is attached only when the load counted at least one attachment. The adapter
        // reads its list from progressAttachments by this progress id and the raw JSON from
        // attachmentGroupsByKey under progress.
        if (attachmentCountValue > 0) {
            this.attachmentAdapter = new AttachmentAdapter("progress", String.valueOf(progressId), this.progressAttachments, this.attachmentGroupsByKey);
            this.attachmentAdapter.notifyDataSetChanged();
            this.attachmentRecycler.setVisibility(0);
            this.attachmentRecycler.setAdapter(this.attachmentAdapter);
        }
        // Opens the progress detail screen with this entry's data and the report's arguments. The
        // progress id is sent as an int, so it must parse as a whole number or Integer.parseInt
        // throws.
        this.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment reportProgressUpdateFragment = new ReportProgressUpdateFragment();
                androidx.fragment.app.FragmentManager fm = ReportDetailFragment.this.getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", ReportDetailFragment.this.fragmentFromRoot);
                bundle.putInt("progress_id", Integer.parseInt(progressId));
                bundle.putInt("report_id", ReportDetailFragment.this.reportId);
                bundle.putString("adminname", adminNameValue);
                bundle.putString("adminphoto2", photoUrl);
                bundle.putString("admingender", genderValue);
                bundle.putString("remark", remarkText);
                bundle.putString("createdtime", createdTimeValue);
                bundle.putString("attachment", attachmentJson);
                bundle.putString("type", ReportDetailFragment.this.reportType);
                bundle.putString("typeName", ReportDetailFragment.this.typeName);
                bundle.putString("incident_type_id", ReportDetailFragment.this.incidentTypeId);
                bundle.putBoolean("is_my_report", ReportDetailFragment.this.isMyReport);
                reportProgressUpdateFragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ReportDetailFragment.this);
                ft.add(R.id.frame_container, reportProgressUpdateFragment);
                ft.addToBackStack("ReportDetailFragmentNew");
                ft.commit();
            }
        });

        // Tapping the row's top area opens the same progress detail screen, with the same
        // arguments, as tapping the comment count.
        this.updateTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment reportProgressUpdateFragment = new ReportProgressUpdateFragment();
                androidx.fragment.app.FragmentManager fm = ReportDetailFragment.this.getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", ReportDetailFragment.this.fragmentFromRoot);
                bundle.putInt("progress_id", Integer.parseInt(progressId));
                bundle.putInt("report_id", ReportDetailFragment.this.reportId);
                bundle.putString("adminname", adminNameValue);
                bundle.putString("adminphoto2", photoUrl);
                bundle.putString("admingender", genderValue);
                bundle.putString("remark", remarkText);
                bundle.putString("createdtime", createdTimeValue);
                bundle.putString("attachment", attachmentJson);
                bundle.putString("type", ReportDetailFragment.this.reportType);
                bundle.putString("typeName", ReportDetailFragment.this.typeName);
                bundle.putString("incident_type_id", ReportDetailFragment.this.incidentTypeId);
                bundle.putBoolean("is_my_report", ReportDetailFragment.this.isMyReport);
                reportProgressUpdateFragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ReportDetailFragment.this);
                ft.add(R.id.frame_container, reportProgressUpdateFragment);
                ft.addToBackStack("ReportDetailFragmentNew");
                ft.commit();
            }
        });
        // The finished row is appended to the container that onPostExecute emptied before the
        // loop.
        this.progressUpdateContainer.addView(progressUpdateChildView);
    }

    /**
     * Inflates one remark row for the entry at index i. It shows the date, the decrypted remark
     * text, the by label with the admin name, and the photo or the grey fallback icon. isLast
     * hides the divider, so the last row drawn has none.
     */
    public void addAdminRemarkView(final int i, boolean isLast) {
        View adminRemarkChildView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_admin_remark_child, null);
        Bitmap photoBitmap = (Bitmap) this.adminRemarkList.get(i).get("adminphoto");
        final String genderValue = (String) this.adminRemarkList.get(i).get("admingender");
        final String attachmentJson = (String) this.adminRemarkList.get(i).get("attachment");
        final String remarkId = (String) this.adminRemarkList.get(i).get("remarkid");
        int attachmentCountValue = ((Integer) this.adminRemarkList.get(i).get("attachcount")).intValue();
        this.remarkDateText = (TextView) adminRemarkChildView.findViewById(R.id.tv_remark_datetime);
        this.remarkDescText = (TextView) adminRemarkChildView.findViewById(R.id.tv_remark_desc);
        this.remarkByText = (TextView) adminRemarkChildView.findViewById(R.id.tv_remark_by);
        this.adminPhotoView = (ImageView) adminRemarkChildView.findViewById(R.id.img_admin_photo);
        this.dividerView = adminRemarkChildView.findViewById(R.id.viewDrawerGroupView3);
        this.attachmentRecycler = (RecyclerView) adminRemarkChildView.findViewById(R.id.rv_attachment_remark);
        this.attachmentRecycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        this.attachmentRecycler.setLayoutManager(this.layoutManager);
        this.remarkDateText.setText(CommonUtilities.formatDateTimeSame((String) this.adminRemarkList.get(i).get("createdtime")));
        this.remarkDescText.setText(CommonUtilities.decryptString((String) this.adminRemarkList.get(i).get("remark")));
        this.remarkByText.setText(getResources().getString(R.string.txt_by) + " " + this.adminRemarkList.get(i).get("adminname"));
        if (photoBitmap != null) {
            try {
                this.adminPhotoView.setImageBitmap(photoBitmap);
            } catch (Exception e) {
                Log.e("ReportDetailFragmentNew", "image loader Error :" + e.getMessage());
            }
        } else if (genderValue.equalsIgnoreCase("M")) {
            this.adminPhotoView.setImageResource(R.drawable.icn_user_gray);
        } else if (genderValue.equalsIgnoreCase("F")) {
            this.adminPhotoView.setImageResource(R.drawable.icn_user_gray);
        } else {
            this.adminPhotoView.setImageResource(R.drawable.icn_user_gray);
        }
        // Parses the remark's attachment JSON into a list, as the progress rows do, and stores it
        // under this remark id for the adapter below to read.
        if (!attachmentJson.equals("")) {
            try {
                ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<>();
                JSONArray attachArray = new JSONArray(attachmentJson);
                if (attachArray.length() > 0) {
                    for (int i2 = 0; i2 < attachArray.length(); i2++) {
                        JSONObject attachObj = attachArray.getJSONObject(i2);
                        this.attachmentId2 = attachObj.getString("attachmentid");
                        this.attachmentName3 = attachObj.getString("attachmentname");
                        this.attachmentType3 = attachObj.getString("attachmenttype");
                        this.attachmentFile3 = attachObj.getString("attachment");
                        HashMap<String, Object> attachmentMap = new HashMap<>();
                        attachmentMap.put("attachmentid", this.attachmentId2);
                        attachmentMap.put("attachmentname", this.attachmentName3);
                        attachmentMap.put("attachmenttype", this.attachmentType3);
                        attachmentMap.put("attachmentfile", this.attachmentFile3);
                        this.attachmentBitmap = null;
                        if (!this.attachmentFile3.equals("null") && !this.attachmentFile3.equals("")) {
                            if (!this.attachmentType3.equalsIgnoreCase("png") && !this.attachmentType3.equalsIgnoreCase("jpg") && !this.attachmentType3.equalsIgnoreCase("jpeg")) {
                                if (!this.attachmentType3.equalsIgnoreCase("avi") && !this.attachmentType3.equalsIgnoreCase("flv") && !this.attachmentType3.equalsIgnoreCase("wmv") && !this.attachmentType3.equalsIgnoreCase("mov") && !this.attachmentType3.equalsIgnoreCase("mp4")) {
                                    attachmentMap.put("filetype", "document");
                                    attachmentMap.put("attachment", null);
                                } else {
                                    attachmentMap.put("filetype", "video");
                                    attachmentMap.put("attachment", null);
                                }
                            } else {
                                this.attachmentBitmap = this.imageLoader.loadImageSync(this.attachmentFile3, this.displayOptions);
                                attachmentMap.put("filetype", "image");
                                attachmentMap.put("attachment", this.attachmentBitmap);
                            }
                        }
                        attachmentList.add(attachmentMap);
                    }
                    this.remarkAttachments.put(String.valueOf(remarkId), attachmentList);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // Built only when attachcount is above zero; remark rows look up their raw JSON under
        // remark in attachmentGroupsByKey.
        if (attachmentCountValue > 0) {
            this.attachmentAdapter = new AttachmentAdapter("remark", remarkId, this.remarkAttachments, this.attachmentGroupsByKey);
            this.attachmentAdapter.notifyDataSetChanged();
            this.attachmentRecycler.setVisibility(0);
            this.attachmentRecycler.setAdapter(this.attachmentAdapter);
        }
        if (isLast) {
            this.dividerView.setVisibility(8);
        }
        this.adminRemarkContainer.addView(adminRemarkChildView);
    }

    /**
     * Sends the new sharing value. On success it copies pendingSharePublic into sharePublic and
     * reloads the report, which redraws the share icon and text from the server's data. On failure
     * nothing here changes the icon and text that the confirmation already updated.
     */
    private class PublishTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int reportId;
        private final String sharePublic;

        PublishTask(String paramAction, String paramToken, int paramReportId, String paramSharePublic) {
            this.action = paramAction;
            this.token = paramToken;
            this.reportId = paramReportId;
            this.sharePublic = paramSharePublic;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ReportDetailFragment.this.loadingDialog.setCancelable(false);
            ReportDetailFragment.this.loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            ReportDetailFragment.this.loadingDialog.show();
            ReportDetailFragment.this.loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ReportDetailFragment.this.requestParams.putString("sAction", this.action);
            ReportDetailFragment.this.requestParams.putString("sToken", this.token);
            ReportDetailFragment.this.requestParams.putInt("iReportId", this.reportId);
            // The only key that differs from the report fetch: sSharePublic carries the value
            // chosen in the confirmation.
            ReportDetailFragment.this.requestParams.putString("sSharePublic", this.sharePublic);
            ReportDetailFragment.this.requestParams.putString("sRequestType", "GET");
            ReportDetailFragment.this.responseMap = this.apiClient.send(ReportDetailFragment.this.requestParams);
            ReportDetailFragment.this.requestSuccess = Boolean.valueOf(Boolean.parseBoolean(ReportDetailFragment.this.responseMap.get("success").toString()));
            Log.d("RESPONSE", String.valueOf(ReportDetailFragment.this.responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ReportDetailFragment.this.loadingDialog.dismiss();
            if (ReportDetailFragment.this.isAdded() && ReportDetailFragment.this.requestSuccess.booleanValue()) {
                ReportDetailFragment.this.sharePublic = ReportDetailFragment.this.pendingSharePublic;
                ReportDetailFragment.this.loadReport();
            }
        }
    }

    /**
     * Shows the options allowed for the current status and role. The status goes through a hash
     * switch in which every branch is confirmed with equals, giving 0 for N, 1 for IP, 2 for RS
     * and 3 for RO. Status N shows edit to everyone, plus in-progress and resolved for staff or
     * owner users with edit rights. IP and RO offer resolved, and RS offers reopen, again only to
     * staff or owner users with edit rights. Options not set here keep the layout's visibility.
     */
    private void showMoreOptionsDialog(String paramUserType, boolean paramIsMyReport, String paramReportStatus) {
        View moreOptionsDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_report_more_options, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(moreOptionsDialogView);
        alertDialog.setCancelable(true);
        Button editButton = (Button) moreOptionsDialogView.findViewById(R.id.btn_edit);
        Button inProgressButton = (Button) moreOptionsDialogView.findViewById(R.id.btn_in_progress);
        Button resolvedButton = (Button) moreOptionsDialogView.findViewById(R.id.btn_resolved);
        Button reopenButton = (Button) moreOptionsDialogView.findViewById(R.id.btn_reopen);
        LinearLayout editButtonLayout = (LinearLayout) moreOptionsDialogView.findViewById(R.id.ll_edit);
        LinearLayout inProgressButtonLayout = (LinearLayout) moreOptionsDialogView.findViewById(R.id.ll_in_progress);
        LinearLayout resolvedButtonLayout = (LinearLayout) moreOptionsDialogView.findViewById(R.id.ll_resolved);
        LinearLayout reopenButtonLayout = (LinearLayout) moreOptionsDialogView.findViewById(R.id.ll_reopen);
        LinearLayout dialogRootLinearLayout = (LinearLayout) moreOptionsDialogView.findViewById(R.id.layout_root);
        RelativeLayout rlButtonLayout = (RelativeLayout) moreOptionsDialogView.findViewById(R.id.rl_buttons);
        LinearLayout butttonLinearLayout = (LinearLayout) moreOptionsDialogView.findViewById(R.id.ll_buttons);
        View viewLine2 = moreOptionsDialogView.findViewById(R.id.viewDrawerGroupView2);
        View viewLine3 = moreOptionsDialogView.findViewById(R.id.viewDrawerGroupView3);
        View viewLine4 = moreOptionsDialogView.findViewById(R.id.viewDrawerGroupView4);
        View viewLine5 = moreOptionsDialogView.findViewById(R.id.viewDrawerGroupView5);
        Log.d("ReportDetailFragmentNew", "status: " + paramReportStatus + " iscreator: " + paramIsMyReport + " usertype: " + paramUserType);
        try {
            String str = paramReportStatus;
            // Starts at a value that none of the branches match, so a status outside N, IP, RS and
            // RO sets no option.
            char c = '\uffff';
            int hashCode = str.hashCode();
            if (hashCode != 78) {
                if (hashCode != 2343) {
                    if (hashCode != 2621) {
                        if (hashCode == 2625 && str.equals("RS")) {
                            c = 2;
                        }
                    } else if (str.equals("RO")) {
                        c = 3;
                    }
                } else if (str.equals("IP")) {
                    c = 1;
                }
            } else if (str.equals("N")) {
                c = 0;
            }
            if (c == 0) {
                if (paramIsMyReport) {
                    editButtonLayout.setVisibility(0);
                } else {
                    editButtonLayout.setVisibility(0);
                }
                if (paramUserType.equalsIgnoreCase("STAFF") || paramUserType.equalsIgnoreCase("OWNER")) {
                    if (this.canEdit) {
                        inProgressButtonLayout.setVisibility(0);
                        resolvedButtonLayout.setVisibility(0);
                    } else {
                        inProgressButtonLayout.setVisibility(8);
                        resolvedButtonLayout.setVisibility(8);
                    }
                }
            } else if (c == 1) {
                if (paramUserType.equalsIgnoreCase("STAFF") || paramUserType.equalsIgnoreCase("OWNER")) {
                    if (this.canEdit) {
                        resolvedButtonLayout.setVisibility(0);
                    } else {
                        resolvedButtonLayout.setVisibility(8);
                    }
                }
            } else if (c == 2) {
                if (paramUserType.equalsIgnoreCase("STAFF") || paramUserType.equalsIgnoreCase("OWNER")) {
                    if (this.canEdit) {
                        reopenButtonLayout.setVisibility(0);
                    } else {
                        reopenButtonLayout.setVisibility(8);
                    }
                }
            } else if (c == 3 && (paramUserType.equalsIgnoreCase("STAFF") || paramUserType.equalsIgnoreCase("OWNER"))) {
                if (this.canEdit) {
                    resolvedButtonLayout.setVisibility(0);
                } else {
                    resolvedButtonLayout.setVisibility(8);
                }
            }
            // Gives rounded corners to the buttons actually shown. When edit, in-progress and
            // resolved are all visible, edit takes the top shape and resolved the bottom one.
            // Otherwise the first match wins: in-progress with resolved as a pair, then resolved
            // alone, then reopen alone, then edit alone. A button shown alone gets the full dialog
            // shape and its separator hidden.
            if (editButtonLayout.getVisibility() != 0 || inProgressButtonLayout.getVisibility() != 0 || resolvedButtonLayout.getVisibility() != 0) {
                if (inProgressButtonLayout.getVisibility() == 0 && resolvedButtonLayout.getVisibility() == 0) {
                    inProgressButtonLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    inProgressButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    resolvedButtonLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                    resolvedButton.setBackgroundResource(R.drawable.common_dialog_button_white);
                    viewLine4.setVisibility(8);
                } else if (resolvedButtonLayout.getVisibility() == 0) {
                    resolvedButtonLayout.setBackgroundResource(R.drawable.common_dialog);
                    resolvedButton.setBackgroundResource(R.drawable.common_dialog);
                    viewLine4.setVisibility(8);
                } else if (reopenButtonLayout.getVisibility() == 0) {
                    reopenButtonLayout.setBackgroundResource(R.drawable.common_dialog);
                    reopenButton.setBackgroundResource(R.drawable.common_dialog);
                    viewLine5.setVisibility(8);
                } else if (editButtonLayout.getVisibility() == 0) {
                    editButtonLayout.setBackgroundResource(R.drawable.common_dialog);
                    editButton.setBackgroundResource(R.drawable.common_dialog);
                    viewLine2.setVisibility(8);
                }
            } else {
                editButtonLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                editButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                resolvedButtonLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                resolvedButton.setBackgroundResource(R.drawable.common_dialog_button_white);
                viewLine4.setVisibility(8);
            }
        } catch (Exception e) {
            // A failure while arranging the options is logged, and the dialog is still shown with
            // whatever was set.
            Log.e("ReportDetailFragmentNew", "" + e.getMessage());
        }
        this.dialog = alertDialog.create();
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.show();
        // Edit opens the edit screen; unlike the other screens, it receives the report id as a
        // string under iReportId.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
                Fragment reportEditFragment = new ReportEditFragment();
                androidx.fragment.app.FragmentManager fm = ReportDetailFragment.this.getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", ReportDetailFragment.this.fragmentFromRoot);
                bundle.putString("iReportId", Integer.toString(ReportDetailFragment.this.reportId));
                bundle.putString("incident_type_id", ReportDetailFragment.this.incidentTypeId);
                bundle.putBoolean("is_my_report", ReportDetailFragment.this.isMyReport);
                bundle.putString("type", ReportDetailFragment.this.reportType);
                bundle.putString("typeName", ReportDetailFragment.this.typeName);
                reportEditFragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.hide(ReportDetailFragment.this);
                ft.add(R.id.frame_container, reportEditFragment);
                ft.addToBackStack("ReportDetailFragmentNew");
                ft.commit();
            }
        });
        // Each status option closes this dialog and opens the confirmation, which sends the
        // request only after the user agrees.
        inProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
                ReportDetailFragment.this.showStatusConfirmDialog("inprogress");
            }
        });
        resolvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
                ReportDetailFragment.this.showStatusConfirmDialog("resolved");
            }
        });
        reopenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
                ReportDetailFragment.this.showStatusConfirmDialog("reopen");
            }
        });
    }

    /**
     * Confirms a sharing change. The publish action shows the share icon with the depublish
     * message, and depublish shows the alert icon with the publish message. When the user agrees,
     * the new value goes into pendingSharePublic and the icon and share text switch at once,
     * before the request is sent. Publish stores N with the publish icon; depublish stores Y with
     * the depublish icon.
     */
    private void showPublishConfirmDialog(final String paramAction) {
        View publishConfirmDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(publishConfirmDialogView);
        alertDialog.setCancelable(false);
        ImageView dialogIconImageView = (ImageView) publishConfirmDialogView.findViewById(R.id.img_icon);
        Button dialogNegativeButton = (Button) publishConfirmDialogView.findViewById(R.id.btn_negative);
        Button dialogPositiveButton = (Button) publishConfirmDialogView.findViewById(R.id.btn_positive);
        TextView dialogMessageTextView = (TextView) publishConfirmDialogView.findViewById(R.id.tv_msg);
        LinearLayout dialogRootLinearLayout = (LinearLayout) publishConfirmDialogView.findViewById(R.id.layout_root);
        try {
            if (paramAction.equalsIgnoreCase("publish")) {
                dialogIconImageView.setImageResource(R.drawable.icn_share);
                dialogMessageTextView.setText(getResources().getString(R.string.txt_depublish_msg));
            } else if (paramAction.equalsIgnoreCase("depublish")) {
                dialogIconImageView.setImageResource(R.drawable.icon_alert);
                dialogMessageTextView.setText(getResources().getString(R.string.txt_publish_msg));
            }
        } catch (Exception e) {
            Log.e("ReportDetailFragmentNew", "" + e.getMessage());
        }
        this.dialog = alertDialog.create();
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.show();
        dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
                if (paramAction.equalsIgnoreCase("publish")) {
                    ReportDetailFragment.this.pendingSharePublic = "N";
                    ReportDetailFragment.this.shareButton.setImageResource(R.drawable.icn_publish2);
                    ReportDetailFragment.this.allowShareText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_report_can_share_msg));
                } else if (paramAction.equalsIgnoreCase("depublish")) {
                    ReportDetailFragment.this.pendingSharePublic = "Y";
                    ReportDetailFragment.this.shareButton.setImageResource(R.drawable.icn_depublish);
                    ReportDetailFragment.this.allowShareText.setText(ReportDetailFragment.this.getResources().getString(R.string.txt_report_is_share_msg));
                }
                // Sent after pendingSharePublic is set, because sendPublishRequest reads it for
                // the request.
                ReportDetailFragment.this.sendPublishRequest();
            }
        });
        dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.dialog.dismiss();
            }
        });
    }

    /**
     * Pages for the report-level attachments, one page per map in the list it is given. Each page
     * is an image, a video thumbnail with a play overlay, or an unsupported-file notice, chosen by
     * filetype.
     */
    public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private ArrayList<HashMap<String, Object>> pageItems;
        private LayoutInflater inflater;

        public ImagePagerAdapter(Context paramContext, ArrayList<HashMap<String, Object>> paramImageAttachmentList) {
            this.pageItems = paramImageAttachmentList;
            this.inflater = LayoutInflater.from(paramContext);
        }

        @Override
        public int getCount() {
            return this.pageItems.size();
        }

        /**
         * instantiateItem returns the page's root view as its key, so a page matches its key by
         * identity.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The inflater passed to the constructor is replaced on every page by one obtained
            // from the activity; both inflate the same layout.
            this.inflater = (LayoutInflater) ReportDetailFragment.this.getActivity().getSystemService("layout_inflater");
            View rootView = this.inflater.inflate(R.layout.view_pager_image_video, null);
            RelativeLayout attachLayout = (RelativeLayout) rootView.findViewById(R.id.rl_attach);
            ImageView attachImageView = (ImageView) rootView.findViewById(R.id.img_attach);
            VideoView attachVideoView = (VideoView) rootView.findViewById(R.id.vv_attach);
            LinearLayout videoOverlayLayout = (LinearLayout) rootView.findViewById(R.id.ll_video_overlay);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
            LinearLayout unsupportFileLayout = (LinearLayout) rootView.findViewById(R.id.ll_unsupport_file);
            Log.d("ReportDetailFragmentNew", "attachment: " + this.pageItems.size() + " " + this.pageItems);
            // attachment holds the decoded bitmap, filetype selects the branch to take, and
            // attachmentfile holds the file's URL.
            Bitmap tempBitmap = (Bitmap) this.pageItems.get(position).get("attachment");
            String fileType = (String) this.pageItems.get(position).get("filetype");
            String videoFile = (String) this.pageItems.get(position).get("attachmentfile");
            if (fileType.equalsIgnoreCase("image")) {
                attachImageView.setVisibility(0);
                attachVideoView.setVisibility(8);
                videoOverlayLayout.setVisibility(8);
                attachImageView.setImageBitmap(tempBitmap);
                progressBar.setVisibility(8);
                // A tap on the picture or on the surrounding layout opens the viewer at this
                // page's position with the whole report attachment JSON.
                ReportDetailFragment.this.bindAttachmentClick(attachImageView, position, fileType, ReportDetailFragment.this.reportAttachmentJson, attachLayout, "report");
            } else if (fileType.equalsIgnoreCase("video")) {
                attachImageView.setVisibility(8);
                videoOverlayLayout.setVisibility(8);
                // The video page shows the extracted frame as the VideoView background, and
                // showVideoThumbnail then shows the overlay, which carries the tap handler.
                ReportDetailFragment.this.showVideoThumbnail(attachVideoView, videoFile, progressBar, videoOverlayLayout, tempBitmap);
                ReportDetailFragment.this.bindAttachmentClick(videoOverlayLayout, position, fileType, ReportDetailFragment.this.reportAttachmentJson, attachLayout, "report");
            } else if (fileType.equalsIgnoreCase("others")) {
                unsupportFileLayout.setVisibility(0);
                attachImageView.setVisibility(8);
                attachImageView.setImageResource(R.drawable.icn_no_image);
                attachVideoView.setVisibility(8);
                videoOverlayLayout.setVisibility(8);
                progressBar.setVisibility(8);
            }
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Makes both the page's outer layout and the given file view open the viewer. The cast depends
     * on attachmentType: image and others expect an ImageView and video expects a LinearLayout, so
     * callers must pass the matching view.
     */
    private void bindAttachmentClick(View fileView, final int position, final String attachmentType, final String attachmentList, RelativeLayout attachLayout, final String attachmentCategory) {
        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDetailFragment.this.openAttachmentViewer(attachmentList, position, attachmentCategory);
            }
        });
        if (attachmentType.equalsIgnoreCase("image")) {
            ((ImageView) fileView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportDetailFragment.this.openAttachmentViewer(attachmentList, position, attachmentCategory);
                }
            });
        } else if (attachmentType.equalsIgnoreCase("video")) {
            ((LinearLayout) fileView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportDetailFragment.this.openAttachmentViewer(attachmentList, position, attachmentCategory);
                }
            });
        } else if (attachmentType.equalsIgnoreCase("others")) {
            ((ImageView) fileView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportDetailFragment.this.openAttachmentViewer(attachmentList, position, attachmentCategory);
                }
            });
        }
    }

    /**
     * Starts the full-screen viewer with the raw attachment JSON, the index to open at, and a
     * category that tells it which section the attachments came from, such as report, remark or
     * progress.
     */
    public void openAttachmentViewer(String attachmentList, int position, String currentFragment) {
        Intent viewerIntent = new Intent(getActivity(), (Class<?>) ViewImageVideoViewPagerActivity.class);
        viewerIntent.putExtra("attachment_list", attachmentList);
        viewerIntent.putExtra("attachment_position", position);
        viewerIntent.putExtra("attachment_category", currentFragment);
        getActivity().startActivity(viewerIntent);
    }

    /**
     * Downloads at once when storage permission is held (0 is PERMISSION_GRANTED). Otherwise it
     * takes one of three paths. When the system says to show a rationale, it shows an explanation
     * whose ALLOW button asks again. When the saved flag shows an earlier request and no rationale
     * is due, it shows a dialog that opens the app's settings. On the first try it requests
     * directly. Every path where permission is missing then saves the flag as true.
     */
    public void checkStoragePermission(String paramAttachmentFile, String paramAttachmentType, String paramAttachmentName) {
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView dialogTextView = new TextView(getActivity());
                dialogTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                dialogTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                dialogTextView.setTypeface(Typeface.SERIF, 1);
                dialogTextView.setTextSize(18.0f);
                dialogTextView.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(dialogTextView);
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Hub storage and access information like photos on your phone and its SD card."));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 102 is matched in onRequestPermissionsResult, which
                        // downloads the pending file if permission is granted.
                        ReportDetailFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(ReportDetailFragment.this.getActivity(), "You denied storage access", 0).show();
                    }
                });
                alertDialog.show();
            } else if (this.permissionPrefs.getBoolean("android.permission.WRITE_EXTERNAL_STORAGE", false)) {
                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(getActivity());
                TextView dialogTextView2 = new TextView(getActivity());
                dialogTextView2.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                dialogTextView2.setTextColor(getResources().getColor(R.color.common_text_color));
                dialogTextView2.setTypeface(Typeface.SERIF, 1);
                dialogTextView2.setTextSize(18.0f);
                dialogTextView2.setPadding(60, 50, 0, 0);
                alertDialog2.setCustomTitle(dialogTextView2);
                alertDialog2.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alertDialog2.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", ReportDetailFragment.this.getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 103 is matched in onActivityResult, which downloads the
                        // pending file if the permission was granted in settings.
                        ReportDetailFragment.this.startActivityForResult(intent, 103);
                        Toast.makeText(ReportDetailFragment.this.getActivity(), "Go to Permissions to Grant Storage", 0).show();
                    }
                });
                alertDialog2.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(ReportDetailFragment.this.getActivity(), "You denied storage access", 0).show();
                    }
                });
                alertDialog2.show();
            } else {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
            }
            // Saved after the request paths, so the next call without a rationale goes to the
            // settings dialog instead of asking directly.
            SharedPreferences.Editor editor = this.permissionPrefs.edit();
            editor.putBoolean("android.permission.WRITE_EXTERNAL_STORAGE", true);
            editor.commit();
        } else {
            // The file arguments are used directly here; the pending fields are needed only when
            // the download resumes from a permission callback.
            downloadFile(paramAttachmentFile, paramAttachmentType, paramAttachmentName);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Handles the storage request made with code 102. A grant downloads the pending file saved by
     * the adapter's click. A denial that still allows a rationale explains and offers to ask
     * again, and any other denial shows a long toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                downloadFile(this.pendingFileUrl, this.pendingFileType, this.pendingFileName);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView dialogTextView = new TextView(getActivity());
                dialogTextView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                dialogTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                dialogTextView.setTypeface(Typeface.SERIF, 1);
                dialogTextView.setTextSize(18.0f);
                dialogTextView.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(dialogTextView);
                alertDialog.setMessage("This lets Estate Hub store and access information like photos on your phone and its SD card.");
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ReportDetailFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(ReportDetailFragment.this.getActivity(), "You denied storage access", 0).show();
                    }
                });
                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", 1).show();
            }
        }
    }

    /**
     * On return from the app settings opened with code 103, the download goes ahead only if
     * permission is now granted; otherwise nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            downloadFile(this.pendingFileUrl, this.pendingFileType, this.pendingFileName);
        }
    }

    /**
     * Shows a horizontal progress dialog from 0 to 100 (style 1). A new thread then enqueues a
     * DownloadManager request into the public Downloads folder, under the name from
     * downloadFileName, and polls the download by id. Each computed percentage is pushed to the
     * dialog on the main thread until the status reads successful.
     */
    private void downloadFile(final String fileUrl, final String fileType, final String fileName) {
        final String targetName = downloadFileName(fileName, fileType);
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + targetName;
        File file = new File(filePath);
        try {
            this.downloadDialog = new ProgressDialog(getActivity());
            this.downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            this.downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            this.downloadDialog.setIndeterminate(false);
            this.downloadDialog.setMax(100);
            this.downloadDialog.setProgressStyle(1);
            this.downloadDialog.setCancelable(false);
            this.downloadDialog.show();
            this.downloadDialog.setProgress(0);
            new Thread() {
                @Override
                public void run() {
                    try {
                        boolean[] downloadFlag = {true};
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                        DownloadManager downloadManager = (DownloadManager) ReportDetailFragment.this.getActivity().getApplication().getSystemService("download");
                        // Spaces in the URL become %20 so that Uri.parse gets an encoded path;
                        // other characters pass through unchanged.
                        Uri downloadUri = Uri.parse(fileUrl.replace(" ", "%20"));
                        // Notification visibility 1 keeps the system notification visible during
                        // the download and after it completes.
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri).setTitle(targetName).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, targetName).setNotificationVisibility(1);
                        long downloadId = downloadManager.enqueue(request);
                        // Poll the download manager until the download reports success.
                        while (downloadFlag[0]) {
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            Cursor cursor = downloadManager.query(query);
                            cursor.moveToFirst();
                            int bytesDownloaded = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
                            int bytesTotal = cursor.getInt(cursor.getColumnIndex("total_size"));
                            // Status 8 is DownloadManager's successful state; it ends the loop and
                            // closes the dialog.
                            if (cursor.getInt(cursor.getColumnIndex("status")) == 8) {
                                downloadFlag[0] = false;
                                ReportDetailFragment.this.downloadDialog.dismiss();
                            }
                            // The byte count is widened to long before multiplying by 100, so
                            // large files do not overflow an int. For example, 300 of 1,200 bytes
                            // gives 30,000 / 1,200 = 25 percent.
                            final int progress = (int) ((((long) bytesDownloaded) * 100) / ((long) bytesTotal));
                            ReportDetailFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ReportDetailFragment.this.downloadDialog.setProgress(progress);
                                }
                            });
                            cursor.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    // Builds a single file name inside the Downloads folder from the attachment name and type.
    private static String downloadFileName(String fileName, String fileType) {
        // Slashes and backslashes become underscores, so the name cannot reach a subfolder; for
        // example, name a/b with type pdf gives a_b.pdf.
        String name = (fileName + "." + fileType).replace('/', '_').replace('\\', '_');
        // The joined name always contains the separating dot. It is exactly . when name and type
        // are both empty, and .. when one side is a single dot and the other is empty; those
        // become _ and __.
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    // Grabs a preview frame of a video, or null when it cannot be read.
    public Bitmap extractVideoFrame(String videoPath) {
        MediaMetadataRetriever mmr = null;
        try {
            try {
                mmr = new MediaMetadataRetriever();
                // The overload with a headers map accepts a network URL; an empty map sends no
                // extra headers.
                mmr.setDataSource(videoPath, new HashMap());
                // Without a time argument, the retriever picks a representative frame of its own
                // choosing.
                Bitmap bitmap = mmr.getFrameAtTime();
                mmr.release();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                if (mmr != null) {
                    mmr.release();
                    return null;
                }
                return null;
            }
        } catch (Throwable th) {
            if (mmr != null) {
                try { mmr.release(); } catch (Exception e) { e.printStackTrace(); }
                return null;
            }
            return null;
        }
    }

    /**
     * Shows the VideoView with a spinner. It then either uses the extracted frame as the VideoView
     * background or, with no frame, leaves the background as it is. In both cases the spinner
     * hides and the overlay appears, because the overlay holds the tap that opens the viewer.
     */
    public void showVideoThumbnail(VideoView attachVideoView, String videoFile, ProgressBar progressBar, LinearLayout videoOverlayLayout, Bitmap tempBitmap) {
        try {
            progressBar.setVisibility(0);
            attachVideoView.setVisibility(0);
            videoOverlayLayout.setVisibility(8);
            if (tempBitmap == null) {
                progressBar.setVisibility(8);
                videoOverlayLayout.setVisibility(0);
            } else {
                try {
                    BitmapDrawable ob = new BitmapDrawable(getResources(), tempBitmap);
                    Log.d("ReportDetailFragmentNew", "done");
                    attachVideoView.setBackground(ob);
                    progressBar.setVisibility(8);
                    videoOverlayLayout.setVisibility(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            Log.e("Error", e2.getMessage());
            e2.printStackTrace();
        }
    }

    /**
     * Horizontal list of the attachments of one remark or progress entry. itemId selects the
     * parsed list in attachmentsByKey, and itemType together with itemId selects the raw JSON in
     * attachmentIdsByKey for the viewer. Both lookups expect the id to be present; the row methods
     * fill the list for that id before creating the adapter.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentsByKey = new HashMap<>();
        private HashMap<String, HashMap<String, String>> attachmentIdsByKey = new HashMap<>();
        private String itemType;
        private String itemId;

        public AttachmentAdapter(String type, String id, HashMap<String, ArrayList<HashMap<String, Object>>> memberMap, HashMap<String, HashMap<String, String>> attachArray) {
            this.itemType = type;
            this.itemId = id;
            this.attachmentsByKey = memberMap;
            this.attachmentIdsByKey = attachArray;
            Log.d("ReportDetailFragmentNew", "attachlist: " + memberMap.size() + memberMap);
            Log.d("ReportDetailFragmentNew", "attacharry: " + this.attachmentIdsByKey);
        }

        /**
         * Holds the thumbnail, remove icon, name and clickable container of one attachment tile.
         */
        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbView;
            public ImageView removeIcon;
            public TextView nameText;
            public RelativeLayout containerView;

            public AttachmentViewHolder(View attachmentView) {
                super(attachmentView);
                this.thumbView = (ImageView) attachmentView.findViewById(R.id.img_photo);
                this.removeIcon = (ImageView) attachmentView.findViewById(R.id.img_remove);
                this.nameText = (TextView) attachmentView.findViewById(R.id.tv_attach_name);
                this.containerView = (RelativeLayout) attachmentView.findViewById(R.id.innerContainer);
            }
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Inflated against the parent without attaching, so the RecyclerView applies its
            // layout params and adds the view itself.
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);
            return new AttachmentViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder viewHolder, final int position) {
            // The tile icon comes from the extension, ignoring case. Document, spreadsheet,
            // slides, pdf, text, image and video types have their own icons, and any other type
            // gets the generic one.
            final String attachmentType = (String) this.attachmentsByKey.get(this.itemId).get(position).get("attachmenttype");
            final String attachmentName = (String) this.attachmentsByKey.get(this.itemId).get(position).get("attachmentname");
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("flv")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("wmv")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("mov")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("mp4")) {
                viewHolder.thumbView.setImageResource(R.drawable.resources_video);
            } else {
                viewHolder.thumbView.setImageResource(R.drawable.resources_other);
            }
            // Tiles here are read-only, so the remove icon is always hidden.
            viewHolder.removeIcon.setVisibility(8);
            viewHolder.nameText.setText(attachmentName);
            final String attachmentFile = (String) this.attachmentsByKey.get(this.itemId).get(position).get("attachmentfile");
            // Office documents, pdf, txt and unknown types are downloaded after the storage check.
            // Images and videos open the viewer with the entry's raw JSON and this tile's
            // position. The pending fields are set after the check returns but before any
            // permission callback runs, so a download resumed from that callback finds them
            // filled.
            viewHolder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx") || attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx") || attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx") || attachmentType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("txt")) {
                        ReportDetailFragment.this.checkStoragePermission(attachmentFile, attachmentType, attachmentName);
                        ReportDetailFragment.this.pendingFileUrl = attachmentFile;
                        ReportDetailFragment.this.pendingFileType = attachmentType;
                        ReportDetailFragment.this.pendingFileName = attachmentName;
                    } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                        ReportDetailFragment.this.openAttachmentViewer(AttachmentAdapter.this.attachmentIdsByKey.get(AttachmentAdapter.this.itemType).get(AttachmentAdapter.this.itemId), position, AttachmentAdapter.this.itemType);
                    } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                        ReportDetailFragment.this.openAttachmentViewer(AttachmentAdapter.this.attachmentIdsByKey.get(AttachmentAdapter.this.itemType).get(AttachmentAdapter.this.itemId), position, AttachmentAdapter.this.itemType);
                    } else {
                        ReportDetailFragment.this.checkStoragePermission(attachmentFile, attachmentType, attachmentName);
                        ReportDetailFragment.this.pendingFileUrl = attachmentFile;
                        ReportDetailFragment.this.pendingFileType = attachmentType;
                        ReportDetailFragment.this.pendingFileName = attachmentName;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the parsed list stored under itemId.
            return this.attachmentsByKey.get(this.itemId).size();
        }
    }

    /**
     * Sends a status code for the report. On success it reloads this screen and broadcasts a
     * refresh so that report listing screens can update their rows.
     */
    private class StatusUpdateTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int reportId;
        private final String status;

        StatusUpdateTask(String paramAction, String paramToken, int paramReportId, String paramStatus) {
            this.action = paramAction;
            this.token = paramToken;
            this.reportId = paramReportId;
            this.status = paramStatus;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ReportDetailFragment.this.loadingDialog.setCancelable(false);
            ReportDetailFragment.this.loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            ReportDetailFragment.this.loadingDialog.show();
            ReportDetailFragment.this.loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ReportDetailFragment.this.requestParams.putString("sAction", this.action);
            ReportDetailFragment.this.requestParams.putString("sToken", this.token);
            ReportDetailFragment.this.requestParams.putInt("iReportId", this.reportId);
            // sStatus carries the code chosen in showStatusConfirmDialog: IP, RS or RO.
            ReportDetailFragment.this.requestParams.putString("sStatus", this.status);
            ReportDetailFragment.this.requestParams.putString("sRequestType", "GET");
            ReportDetailFragment.this.responseMap = this.apiClient.send(ReportDetailFragment.this.requestParams);
            ReportDetailFragment.this.requestSuccess = Boolean.valueOf(Boolean.parseBoolean(ReportDetailFragment.this.responseMap.get("success").toString()));
            Log.d("RESPONSE", String.valueOf(ReportDetailFragment.this.responseMap));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ReportDetailFragment.this.loadingDialog.dismiss();
            if (ReportDetailFragment.this.isAdded() && ReportDetailFragment.this.requestSuccess.booleanValue()) {
                ReportDetailFragment.this.loadReport();
                // Sent after the reload starts, so other screens listening for this action refresh
                // too.
                ReportDetailFragment.this.getActivity().sendBroadcast(new Intent("com.epicamera.vms.i_neighbour.refresh_report_listing"));
            }
        }
    }
}
