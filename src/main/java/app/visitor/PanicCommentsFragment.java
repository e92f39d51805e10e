/*
 * Shows the comments posted on one emergency event, pulls them from a web service 20 at a time,
 * and lets the user open or download each comment's attachments. onCreate reads the session token,
 * user type and event id, and onCreateView binds the views (which starts the first fetch) before
 * wiring the listeners. Each CommentFetchTask appends parsed comment maps to the shared
 * commentList, and its onPostExecute either builds the CommentAdapter over that list or notifies
 * it. Scrolling to the bottom of a full page raises the offset by 20 and fetches the next page.
 * Image and video attachments open in a viewer activity, while other files go through a
 * storage-permission check to the system DownloadManager, whose status a Handler polls once a
 * second.
 */
package app.visitor;

import android.Manifest;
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display all comments of emergency event.
 */
public class PanicCommentsFragment extends Fragment {
    /**
     * Settings manager created in onCreate, where a settings snapshot is taken before the comment
     * policy flags are read.
     */
    private AccountSettingManager localDatabase;
    private SessionManager sessionStore;
    private SharedPreferences preferences;
    private ListView commentListView;
    private ImageButton backButton;
    private ImageButton addCommentButton;
    private TextView hostNameText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Single dialog shared by every fetch: each CommentFetchTask shows it in onPreExecute and
     * dismisses it in onPostExecute. It is created in onCreate, so it exists before bindViews
     * starts the first fetch.
     */
    ProgressDialog progressDialog;

    /**
     * Action name sent as sAction; doInBackground also checks it to decide whether to parse the
     * returned data as comments.
     */
    private String commentAction = "getPanicComments2";
    private String authToken = "";
    private String userType = "";

    private String fromRoot = "";
    private String panicId = "";

    /**
     * Scratch fields that doInBackground overwrites for every comment and attachment; their values
     * are copied into a fresh map before the next item is read, so after a fetch they hold only
     * the last item's values.
     */
    private String commenterName, commenterGender, commenterPhoto, commentText,
            commentDate, attachmentJson, attachmentFile, attachmentName, attachmentType;

    /**
     * One parameter object reused by every fetch; each doInBackground puts the same five keys
     * again with that task's values.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written on the background thread in doInBackground and read back in onPostExecute to decide
     * whether to refresh the list.
     */
    HashMap<String, Object> response;
    String errorMessage;
    Boolean success;

    /**
     * Backing list of the CommentAdapter, which keeps this same reference, so rows appended by
     * later pages appear after notifyDataSetChanged. A pull-to-refresh empties it.
     */
    ArrayList<HashMap<String, Object>> commentList = new ArrayList<>();
    /**
     * Replaced with a new list for every parsed comment, so each comment map holds its own
     * attachment list rather than a shared one.
     */
    ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<>();

    JSONArray commentsArray;
    CommentAdapter commentAdapter = null;
    private RecyclerView.Adapter attachmentAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Sent to the server as iLastId. A value of 0 marks the first page, which makes onPostExecute
     * build a new adapter; after two scroll loads it is 40.
     */
    int commentOffset = 0;
    /**
     * Running total of comments received, raised by each page's length; the scroll listener pages
     * only while this is at least the list's item count.
     */
    int loadedCount = 0;
    /**
     * Guard against repeated page requests: set when the scroll listener starts a load and cleared
     * when a fetch finishes successfully.
     */
    Boolean loadingMore = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; the download poller is
     * posted here, so it runs on that thread rather than on the download worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Current download-status runnable; onDestroy removes its pending posts so it does not keep
     * firing after the fragment is gone.
     */
    private Runnable downloadPoller = null;
    /**
     * Last downloadable attachment the user clicked, kept so the download can be retried after the
     * permission dialog or the app settings screen returns.
     */
    private String pendingFileName = "";
    private String pendingFileType = "";

    /**
     * Fallback avatars decoded in bindViews and used when a commenter's photo cannot be loaded;
     * both are decoded from the same drawable.
     */
    Bitmap maleAvatar = null;
    Bitmap femaleAvatar = null;
    /**
     * Cleared in onCreate when the comment policy entry is disabled; bindViews consults it only
     * for STAFF and OWNER users.
     */
    private boolean canAddComment = true;

    /* Click listener */
    private void setupListeners() {
        // Back pops this fragment's transaction so the screen that opened it is shown again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Adds AddCommentFragment over frame_container and hides this fragment instead of
        // replacing it, so the loaded list and scroll position survive. The transaction goes on
        // the back stack, so pressing back removes the add screen and shows this one again. The
        // bundle passes this screen's tag, the root origin and the event id.
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment addCommentFragment = new AddCommentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventViewAllCommetsFragments");
                bundle.putString("FRAGMENT_FROM_ROOT",fromRoot);
                bundle.putString("PanicId", panicId);
                addCommentFragment.setArguments(bundle);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, addCommentFragment);
                ft.hide(PanicCommentsFragment.this);
                ft.addToBackStack("PanicEventViewAllCommetsFragments");
                ft.commit();
            }
        });

        // With network and a passing device check, the refresh empties both lists and resets the
        // offset to 0, so the reloaded first page builds a fresh adapter; otherwise it shows the
        // matching alert and stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // loadComments only starts an AsyncTask and returns, so the spinner is
                        // switched off straight after; the fetch's own progress dialog covers the
                        // load.
                        refreshLayout.setRefreshing(true);
                        commentList.clear();
                        attachmentList.clear();
                        commentOffset = 0;
                        loadComments(commentOffset, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String alertMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), alertMessage, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String alertMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), alertMessage, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Infinite scrolling: the next page is requested only when the user reaches the bottom of
        // a list whose length is a whole number of 20-item pages.
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 comments loaded, 20 items, 8 visible, first visible 12. Then 12 + 8
                // = 20 is the bottom and 20 % 20 == 0, so the offset becomes 20 and the next page
                // loads. If that page returns 7 items, the total is 27 and 27 % 20 != 0, so paging
                // stops.
                if (loadedCount >= totalItemCount) { //All loaded comments are in the list
                    if (totalItemCount > visibleItemCount) { //List is longer than the screen
                        if (firstVisibleItem + visibleItemCount == totalItemCount) { //Reached bottom
                            if (totalItemCount != 0) {
                                if ((totalItemCount % 20 == 0)) { //Last page was full
                                    // onScroll fires many times while the list rests at the
                                    // bottom; this flag lets only the first of those calls start a
                                    // request until the fetch completes.
                                    if (loadingMore == false) {
                                        loadingMore = true;
                                        commentOffset += 20;
                                        loadComments(commentOffset, 20);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes pending posts of the poller when the fragment is destroyed, so the status check does
     * not run against a dialog and activity that are gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //Stop the download poller
        handler.removeCallbacks(downloadPoller);
    }

    /**
     * Finds the views, sets the title and add icon, decodes the fallback avatars, decides whether
     * the add button is shown, and finally starts the first fetch.
     */
    private void bindViews(View fragmentView) {
        LinearLayout rootLayout = (LinearLayout) fragmentView.findViewById(R.id.ll_root);
        commentListView = (ListView) fragmentView.findViewById(R.id.lv_comments);

        hostNameText = (TextView) fragmentView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) fragmentView.findViewById(R.id.img_navigate_back);
        addCommentButton = (ImageButton) fragmentView.findViewById(R.id.toolbar_icon);
        refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.srl_refresh);

        hostNameText.setText(getResources().getString(R.string.txt_comment));
        addCommentButton.setBackground(getResources().getDrawable(R.drawable.icn_plus_black));
        maleAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
        femaleAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);

        // STAFF and OWNER users see the add button only while canAddComment is true; every other
        // user type always sees it.
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            if (this.canAddComment == true) {
                addCommentButton.setVisibility(View.VISIBLE);
            } else {
                addCommentButton.setVisibility(View.INVISIBLE);
            }
        } else {
            addCommentButton.setVisibility(View.VISIBLE);
        }

        // The first page is fetched as soon as the views exist, so userType, panicId and authToken
        // must already be set in onCreate().
        loadComments(commentOffset, 20);
    }

    /**
     * Runs before onCreateView. It loads the token and user type from the session, then the root
     * origin and event id from the arguments. Without arguments, panicId stays "" and that empty
     * id is sent with each fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built with the host activity, which the fragment lifecycle guarantees is
        // attached by onCreate.
        progressDialog = new ProgressDialog(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sessionStore = new SessionManager(getActivity().getApplicationContext());
        sessionStore.initialize();
        HashMap<String, String> userDetails = sessionStore.getUserDetails();
        authToken = userDetails.get("token");
        String companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");
        String userId = userDetails.get("userid");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String callFromFragment = bundle.getString("FRAGMENT_FROM");
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");
            Log.d("PanicEventViewAllCommetsFragments", "bundle: " + bundle);
        }

        localDatabase = new AccountSettingManager(getActivity().getApplicationContext());
        localDatabase.getSettingsSnapshot();
        // Comment adding is blocked only when the format check has run, the policy map has
        // entries, and the REPORT_EMERGENCY_EVENT_HISTORY entry reports disabled.
        if (CommonUtilities.isFormatChecked == true) {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                if (CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isEnabled() == false) {
                    canAddComment = false;
                }
            }
        }
    }

    /**
     * bindViews must run before setupListeners: it assigns the view fields that the listeners are
     * attached to, which would still be null in the other order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panic_event_view_all_comments, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Opens the viewer activity for an image or video attachment. The URL, type and name go as
     * extras, and formatType is "image" or "video" as chosen by AttachmentAdapter.
     */
    public void openAttachment(String attachmentFile, String attachmentType, String attachmentName, String formatType) {
        Intent imageVideoIntent = new Intent(getActivity(), ViewImageVideoActivity.class);
        imageVideoIntent.putExtra("attachmentFile", attachmentFile);
        imageVideoIntent.putExtra("attachmentType", attachmentType);
        imageVideoIntent.putExtra("attachmentName", attachmentName);
        imageVideoIntent.putExtra("formatType", formatType);
        getActivity().startActivity(imageVideoIntent);
    }

    /* Download attachment after checking storage permission */
    public void downloadWithPermission(String filename, String fileType) {
        //Check permission
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //Check granted permission
        if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // Three branches when storage access is not granted. When the platform says a
            // rationale should be shown, a custom dialog explains the permission and can request
            // it. When the preference flag shows an earlier request and no rationale is offered,
            // the platform will not ask again, so the user is sent to the app settings screen. On
            // a first attempt, the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                String dialogMessage = "<b>Storage</b>" + "<br/>" + "This lets IOI Community storage and access information like photos on your phone and its SD card.";
                alertDialog.setMessage(Html.fromHtml(dialogMessage));
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 102 is matched in onRequestPermissionsResult, which
                        // downloads the pending file once access is granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else if (preferences.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                String dialogMessage = "<b>Storage</b>" + "<br/>" + "This lets IOI Community storage and access information like photos on your phone and its SD card.";
                dialogMessage = dialogMessage + "<br/>" + "<br/>" + "To enable this, click App Settings below and activate Storage under the Permissions menu.";
                alertDialog.setMessage(Html.fromHtml(dialogMessage));
                alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request code 103 is matched in onActivityResult, which checks the
                        // permission again when the user returns from the settings screen.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else {
                //Ask for permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            //Update the permission status
            SharedPreferences.Editor editor = preferences.edit();
            // Written after whichever of the three branches ran, so any later call without the
            // permission takes the rationale or settings branch.
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // With access already granted, the download starts at once, using the arguments rather
            // than the pending fields.
            this.downloadFile(filename, fileType);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * The name passed in is the attachment's address as received from the server; it is joined
     * onto the public Downloads directory and checked before anything is queued. If the resolved
     * path leaves that directory, the method logs and returns without showing a dialog.
     */
    private void downloadFile(String filename, String fileType) {
        String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + filename;
        final File myFile = new File(downloadDir);
        if (!isInsideDownloads(myFile)) {
            Log.e("ERROR", "Error -> invalid download destination");
            return;
        }

        try {
            // The indeterminate dialog is shown on the calling thread before the worker starts,
            // and only the poller dismisses it, on a successful or failed status.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), this.getActivity().getResources().getString(R.string.txt_title_downloading), this.getActivity().getResources().getString(R.string.txt_document_downloading), true);
            // The worker thread makes sure the Downloads directory exists, enqueues the request,
            // and schedules the first status check. Any exception inside it is swallowed.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        final DownloadManager downloadManager;
                        String serviceName = Context.DOWNLOAD_SERVICE;
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                        downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(serviceName);
                        // Spaces are escaped as %20 so Uri.parse yields a usable address for names
                        // that contain spaces.
                        Uri uri = Uri.parse(filename.replace(" ", "%20"));
                        // The same string serves as the notification title and as the file name
                        // inside public Downloads; the system notification stays visible while
                        // running and after completion.
                        DownloadManager.Request request = new DownloadManager.Request(uri)
                                .setTitle(filename)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        Long reference = downloadManager.enqueue(request);

                        // Poll the download status every second until it finishes
                        downloadPoller = new Runnable() {
                            @Override
                            public void run() {
                                DownloadManager.Query query = new DownloadManager.Query();
                                // The filter accepts all five status values, and the status
                                // examined is taken from the first row of the cursor.
                                query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
                                Cursor cursor = downloadManager.query(query);
                                if (cursor.moveToFirst()) {
                                    int colum = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    // PAUSED has no break and falls into PENDING, so paused,
                                    // pending and running all re-post this runnable one second
                                    // later. Successful and failed dismiss the dialog and remove
                                    // further posts, ending the loop.
                                    switch (colum) {
                                        case DownloadManager.STATUS_PAUSED:

                                        case DownloadManager.STATUS_PENDING: {
                                            handler.postDelayed(this, 1000);
                                        }
                                        break;
                                        case DownloadManager.STATUS_RUNNING: {
                                            handler.postDelayed(this, 1000);
                                        }
                                        break;
                                        case DownloadManager.STATUS_SUCCESSFUL: {
                                            dialog.dismiss();
                                            handler.removeCallbacks(downloadPoller);
                                        }
                                        break;
                                        case DownloadManager.STATUS_FAILED: {
                                            dialog.dismiss();
                                            handler.removeCallbacks(downloadPoller);
                                        }
                                        break;
                                    }
                                }
                            }
                        };

                        // The first check runs one second after enqueueing. Each check re-posts
                        // itself until it sees a final status, so only one poll is in flight at a
                        // time.
                        handler.postDelayed(downloadPoller, 1000);
                    } catch (Exception e) {
                    }
                }
            };
            thread.start();
        } catch (Exception exception) {
            Log.e("ERROR", "Error -> " + exception.getMessage());
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
     * separator stops a sibling such as Downloads2 from passing the prefix test. Example: base
     * /sdcard/Download accepts /sdcard/Download/a.pdf but rejects /sdcard/DownloadX/a.pdf and
     * /sdcard/Download/../a.pdf. An IOException while resolving counts as outside.
     */
    private boolean isInsideDownloads(File target) {
        try {
            String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            return target.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /* Get + display comment  */
    private void loadComments(int offset, int commentLimit) {
        // Starts one CommentFetchTask only when the network is up and the device check passes; the
        // offset and limit become iLastId and iLimit. On either failure it dismisses the shared
        // utility dialog and shows the matching alert without fetching.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new CommentFetchTask(commentAction, authToken, panicId, offset, commentLimit).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String alertMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), alertMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String alertMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), alertMessage, false);
        }
    }

    /**
     * Handles the answer to request 102. On grant it downloads the pending attachment. On denial
     * it shows a second explanation when the platform still allows a rationale, and otherwise a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The pending fields hold the attachment whose click triggered the request: the
                // click handler sets them right after downloadWithPermission returns, before this
                // asynchronous result arrives.
                downloadFile(pendingFileName, pendingFileType);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(title);
                alertDialog.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The settings screen's result code does not report the permission state, so on return from
     * request 103 the permission is checked again and the pending download starts only if it is
     * now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED) {
                //Download
                downloadFile(pendingFileName, pendingFileType);
            }
        }
    }

    /**
     * Background fetch of one comment page. Its fields capture the action, token, event id, offset
     * and limit at construction, so a later change to commentOffset does not affect a task that is
     * already running.
     */
    private class CommentFetchTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String panicId;
        private final int lastId;
        private final int limit;

        CommentFetchTask(String action, String token, String panicId, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
            this.lastId = lastId;
            this.limit = limit;
        }

        /**
         * Runs on the main thread before the fetch. The dialog is made non-cancellable with a
         * transparent window, and setContentView comes after show so the custom loading layout
         * replaces the dialog's own content.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Each task creates its own client instance when it is constructed.
         */
        WebServiceClient apiClient = new WebServiceClient();

        /**
         * Fills the shared parameters and sends them synchronously on the background thread. The
         * response map must carry "success" and "error" entries, which are read before any data is
         * parsed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPanicId", panicId);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);
            response = apiClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The task is always constructed with the commentAction field, and only that
                    // action's data is parsed into comment maps.
                    if (action == commentAction) {
                        commentsArray = new JSONArray(response.get("data").toString());
                        // loadedCount grows by the full page length before the items are parsed;
                        // the scroll listener compares it with the list's item count.
                        loadedCount += commentsArray.length();
                        for (int i = 0; i < commentsArray.length(); i++) {
                            JSONObject commentObj = commentsArray.getJSONObject(i);

                            commenterName = commentObj.getString("commenterName");
                            commenterGender = commentObj.getString("commenterGender");
                            commenterPhoto = commentObj.getString("commenterPhoto");
                            commentText = commentObj.getString("comment");
                            commentDate = commentObj.getString("commentDate");
                            attachmentJson = commentObj.getString("attachment");
                            attachmentList = new ArrayList<>();

                            // A JSON null read with getString comes back as the text "null", so
                            // that value means the comment has no attachments; otherwise the field
                            // is parsed as an array of name, type and file objects.
                            if (!attachmentJson.equalsIgnoreCase("null")) {
                                JSONArray individualAttachment = new JSONArray(commentObj.get("attachment").toString());
                                for (int x = 0; x < individualAttachment.length(); x++) {
                                    JSONObject attachmentObj = individualAttachment.getJSONObject(x);
                                    attachmentName = attachmentObj.getString("attachmentName");
                                    attachmentType = attachmentObj.getString("attachmentType");
                                    attachmentFile = attachmentObj.getString("attachmentFile");

                                    HashMap<String, Object> attachmentMap = new HashMap<>();
                                    attachmentMap.put("attachmentName", attachmentName);
                                    attachmentMap.put("attachmentType", attachmentType);
                                    attachmentMap.put("attachmentFile", attachmentFile);
                                    attachmentList.add(attachmentMap);
                                }
                            }
                            Log.d("PanicEventViewAllCommetsFragments", "Attachment list: " + attachmentList);

                            HashMap<String, Object> commentMap = new HashMap<>();
                            commentMap.put("commenterName", commenterName);
                            commentMap.put("commenterGender", commenterGender);
                            commentMap.put("commenterPhoto", commenterPhoto);
                            commentMap.put("comment", commentText);
                            commentMap.put("commentDate", commentDate);
                            // The "Y"/"N" flag tells getView whether to show the attachment grid;
                            // only "Y" maps carry the attachments list.
                            if (attachmentJson.equalsIgnoreCase("null")) {
                                commentMap.put("hasAttachment", "N");
                            } else {
                                commentMap.put("hasAttachment", "Y");
                                commentMap.put("attachments", attachmentList);
                            }
                            // Rows are appended from the background thread; the adapter is told
                            // about them only later, in onPostExecute.
                            commentList.add(commentMap);
                        }
                        Log.d("PanicEventViewAllCommetsFragments", "Comment List" + commentList);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    Log.d("PanicEventViewAllCommetsFragments", "Fail to catch json data. ");
                }
            } else {
                Log.e("PanicEventViewAllCommetsFragments", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread. It dismisses the loading dialog and, on success, shows the rows
         * added to commentList. loadingMore is reset only here, so paging resumes only after a
         * successful fetch.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (success) {
                try {
                    if (lastId == 0) {
                        // The first page (offset 0) creates the adapter over commentList and
                        // attaches it; later pages only notify. The empty from and to arrays leave
                        // all binding to the overridden getView.
                        commentAdapter = new CommentAdapter(getActivity(), commentList, R.layout.list_single_panic_event_comment, new String[]{}, new int[]{});
                        commentListView.setAdapter(commentAdapter);
                        commentAdapter.notifyDataSetChanged();
                    } else {
                        commentAdapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Grid adapter for one comment's attachments. Each entry is a map with attachmentName,
     * attachmentType and attachmentFile, as built in doInBackground.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, Object>> attachments){
            this.attachments = attachments;
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {
            HashMap<String, Object> attachment = attachments.get(position);
            Log.d("PanicEventViewAllCommetsFragments", "data " + position + ": " + attachment.toString());
            String attachmentUrl = (String)attachment.get("attachmentFile");
            String attachmentName = (String)attachment.get("attachmentName");
            String attachmentType = (String)attachment.get("attachmentType");

            // The icon is chosen by a case-insensitive match on the extension; any type outside
            // these lists gets the generic icon.
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.iconView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.iconView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.iconView.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.iconView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.iconView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png")) {
                holder.iconView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                holder.iconView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("flv")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("wmv")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("mov")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("mp4")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else {
                holder.iconView.setImageResource(R.drawable.resources_other);
            }
            holder.fileNameView.setText(attachmentName);

            // Clicks are routed by the same extension lists: images and videos open in the viewer,
            // while documents and any unknown type go through the permission-checked download.
            holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Download documents, open images and videos in the viewer
                    if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx") || attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx") || attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx") || attachmentType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("txt")) {
                        // The pending fields are set after the call. When access is already
                        // granted, the download uses the arguments directly; when a permission
                        // prompt appears, its callbacks arrive later and read these values.
                        downloadWithPermission(attachmentUrl, attachmentType);
                        pendingFileName = attachmentUrl;
                        pendingFileType = attachmentType;
                    } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                        openAttachment(attachmentUrl, attachmentType, attachmentName, "image");
                    } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                        openAttachment(attachmentUrl, attachmentType, attachmentName, "video");
                    } else {
                        downloadWithPermission(attachmentUrl, attachmentType);
                        pendingFileName = attachmentUrl;
                        pendingFileType = attachmentType;
                    }
                }
            });
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each grid cell inflates the attachment item layout, whose icon, name and clickable
            // container are looked up once in AttachmentViewHolder.
            View itemRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_invoice_details_attachment, parent, false);
            return new AttachmentViewHolder(itemRow);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView fileNameView;
            LinearLayout attachmentLayout;

            public AttachmentViewHolder(View itemRow) {
                super(itemRow);
                attachmentLayout = (LinearLayout)itemRow.findViewById(R.id.ll_attachment);
                iconView = (ImageView) itemRow.findViewById(R.id.iv_photo);
                fileNameView = (TextView) itemRow.findViewById(R.id.tv_file_name);
            }
        }
    }

    /**
     * List adapter that binds each comment row itself in getView. Its avatar cache is keyed by
     * photo URL for loaded photos and by gender for fallback avatars.
     */
    private class CommentAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, Object>> comments = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;
        private Map<String, Bitmap> avatarCache = new HashMap<>();

        CommentAdapter(Context context, List<? extends Map<String, ?>> data, int resId, String[] from, int[] to) {
            super(context, data, resId, from, to);
            this.context = context;
            // The cast requires the data to be an ArrayList of HashMaps, which commentList is; the
            // adapter keeps that same list reference.
            comments = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("PanicEventViewAllCommetsFragments", "comment list in adapter (" + comments.size() + ") : " + comments);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            try {
                CommentViewHolder commentViewHolder;
                // A new row is inflated only when no view is offered for reuse; its holder is
                // stored as the tag so recycled rows skip the findViewById calls.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_panic_event_comment, null);
                    commentViewHolder = new CommentViewHolder();
                    commentViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_commenter_photo);
                    commentViewHolder.avatarView = (CircleImageView) view.findViewById(R.id.iv_commenter_photo);
                    commentViewHolder.nameView = (TextView) view.findViewById(R.id.tv_commenter_name);
                    commentViewHolder.commentView = (TextView) view.findViewById(R.id.tv_comment);
                    commentViewHolder.dateView = (TextView) view.findViewById(R.id.tv_comment_datetime);
                    commentViewHolder.attachmentsView = (RecyclerView) view.findViewById(R.id.rv_attachment);
                    view.setTag(commentViewHolder);
                } else {
                    commentViewHolder = (CommentViewHolder) view.getTag();
                }
                // getItem returns the map from the data list at this position, the same map built
                // in doInBackground.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                String commenter = (String)item.get("commenterName");
                String gender = (String)item.get("commenterGender");
                String photo = (String)item.get("commenterPhoto");
                String comment = (String)item.get("comment");
                String datetime = (String)item.get("commentDate");
                String attachment = (String)item.get("hasAttachment");
                commentViewHolder.nameView.setText(commenter);
                commentViewHolder.bindPhoto(commentViewHolder.progressBar, commentViewHolder.avatarView, photo, gender);
                // The server text in day-abbreviated-month-year form with a 12-hour time is
                // reformatted to day/month/year with the same time layout, both in English.
                SimpleDateFormat serverModifiedAt = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);

                Date date = new Date();

                String commentDate = "";

                // If the server date does not parse, commentDate stays "" and the row shows an
                // empty date.
                try {
                    commentDate = outputFormat.format(serverModifiedAt.parse(datetime));
                    if(commentDate.contains("am")){
                       commentDate = commentDate.replace("am", "AM");
                    } else if(commentDate.contains("pm")){
                        commentDate = commentDate.replace("pm", "PM");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                commentViewHolder.dateView.setText(commentDate);
                // The comment text is decrypted through CommonUtilities just before display; the
                // map keeps the value as received.
                String strComment = CommonUtilities.decryptString(comment);
                commentViewHolder.commentView.setText(strComment);

                // For "Y", a 5-column grid gets a new AttachmentAdapter on every bind, with nested
                // scrolling off so it lays out inside the list row. For "N", the grid is hidden.
                // The gridLayoutManager and attachmentAdapter fields are overwritten by each row
                // bound.
                if(attachment.equalsIgnoreCase("Y")){
                    ArrayList<HashMap<String, Object>> attachments = (ArrayList<HashMap<String, Object>>)item.get("attachments");
                    commentViewHolder.attachmentsView.setVisibility(View.VISIBLE);
                    commentViewHolder.attachmentsView.setNestedScrollingEnabled(false);
                    gridLayoutManager = new GridLayoutManager(getActivity(), 5);
                    commentViewHolder.attachmentsView.setLayoutManager(gridLayoutManager);
                    attachmentAdapter = new AttachmentAdapter(attachments);
                    attachmentAdapter.notifyDataSetChanged();
                    commentViewHolder.attachmentsView.setAdapter(attachmentAdapter);
                } else if(attachment.equalsIgnoreCase("N")){
                    commentViewHolder.attachmentsView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Holds one row's views plus its photo state. photoHandler is created once per holder and
         * reads progressBar, avatarView, gender and photoUrl when its callback fires, so it
         * updates whichever row the holder was last bound to.
         */
        private class CommentViewHolder {
            ProgressBar progressBar;
            CircleImageView avatarView;
            TextView nameView;
            TextView commentView;
            TextView dateView;
            RecyclerView attachmentsView;

            String photoUrl;
            String gender;

            /**
             * Once a photo request through this holder fails, the flag stays set, so every later
             * bind of this holder uses the gender-keyed cache instead of the URL.
             */
            boolean photoFailed = false;

            com.loopj.android.http.FileAsyncHttpResponseHandler photoHandler = new com.loopj.android.http.FileAsyncHttpResponseHandler(context) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    photoFailed = true;
                    if (gender.equalsIgnoreCase("M")) {
                        avatarView.setImageBitmap(maleAvatar);
                        avatarCache.put(gender, maleAvatar);
                    } else if (gender.equalsIgnoreCase("F")) {
                        avatarView.setImageBitmap(maleAvatar);
                        avatarCache.put(gender, femaleAvatar);
                    } else {
                        avatarView.setImageBitmap(maleAvatar);
                        avatarCache.put(gender, maleAvatar);
                    }
                    progressBar.setVisibility(View.GONE);
                    avatarView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // The downloaded file is decoded and cached under its URL, so rebinding a row
                    // with the same URL shows it without a new request.
                    Bitmap photo = BitmapFactory.decodeFile(file.getPath());
                    avatarView.setImageBitmap(photo);
                    avatarCache.put(photoUrl, photo);
                    progressBar.setVisibility(View.GONE);
                    avatarView.setVisibility(View.VISIBLE);
                }
            };

            /**
             * Records the row's views, URL and gender for the shared handler, then looks up a
             * cached bitmap. It uses the gender key when the URL is "null" or empty or a load has
             * failed, and the URL key otherwise. A hit is shown at once; a miss shows the spinner
             * and starts an asynchronous GET.
             */
            public void bindPhoto(ProgressBar progressBar, CircleImageView avatarView, String url, String gender) {
                this.progressBar = progressBar;
                this.avatarView = avatarView;
                this.photoUrl = url;
                this.gender = gender;

                Bitmap photo = null;

                // Fall back to the gender avatar when there is no photo or it failed to load
                if (url.equalsIgnoreCase("null") || url.isEmpty() || photoFailed) {
                    photo = avatarCache.get(gender);
                } else {
                    photo = avatarCache.get(url);
                }

                if (photo != null) {
                    progressBar.setVisibility(View.GONE);
                    avatarView.setVisibility(View.VISIBLE);
                    avatarView.setImageBitmap(photo);
                } else {
                    avatarView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // A new client is created for each cache miss; the handler's success or
                    // failure callback swaps the spinner for the avatar view.
                    com.loopj.android.http.AsyncHttpClient imageLoader = new com.loopj.android.http.AsyncHttpClient();
                    imageLoader.get(url, null, photoHandler);
                }
            }
        }
    }
}
