/*
 * Loads a list of document folders and standalone documents from a web service and shows them in
 * an expandable list. Opening an entry either sends its link to a viewer or downloads it through
 * DownloadManager once storage permission is granted. Data flows from onCreateView through
 * loadDocuments into DocumentLoadTask, which fills topLevelItems and childItemsByParent in the
 * background. Its onPostExecute then binds an adapter and click listeners that call openDocument.
 * onCreate must run first because it reads the session token and profile id that every request
 * sends. pendingDocument carries the chosen document across the permission dialogs and the
 * settings screen until a result callback resumes the download.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import app.adapter.DocumentExpandableAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantDocumentFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;

    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout loadingLayout;
    private LinearLayout messageLayout;
    private TextView messageText;

    private ExpandableListView documentList;

    private LinearLayout documentParentLayout;

    /**
     * Running total: each successful parse adds the number of top-level entries, so two loads of 3
     * entries each leave it at 6.
     */
    int documentCount;

    private SessionManager sessionHelper;

    /**
     * Session values filled in onCreate; token and profile id go into every DocumentLoadTask
     * request.
     */
    private String authToken = "";
    private String companyId = "";
    private String condoId = "";
    private String userType;
    private String profileId = "";

    /**
     * Remembers whether storage permission has been requested before, keyed by the permission name
     * in storagePermissions[0].
     */
    private SharedPreferences permissionPrefs = null;

    /**
     * A new dialog is built for each download; the worker thread updates its progress and
     * dismisses it on success.
     */
    ProgressDialog downloadDialog;

    /**
     * Sent as the "sAction" parameter of each load request.
     */
    String documentAction = "getCompanyDocuments";

    /**
     * Holds the running load task; onPostExecute clears it.
     */
    private DocumentLoadTask loadTask = null;

    /**
     * Shared by every DocumentLoadTask; each run overwrites the same three keys before sending.
     */
    MultipartParams apiParams = new MultipartParams();

    /**
     * Written by the background load and read in onPostExecute, so they hold the outcome of the
     * latest request.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;

    JSONObject dataJson;

    /**
     * Group rows, one map per folder or standalone document, in server order with folders first.
     */
    ArrayList<HashMap<String, String>> topLevelItems = new ArrayList<>();
    /**
     * Child lists keyed by each row's parentName, e.g. folder "Rules" maps to "FOLDER-Rules" and
     * document "Rules" to "ONLY-Rules", so the prefixes keep them apart. Two folders with the same
     * name share one key, and the later folder's list replaces the earlier one.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> childItemsByParent = new HashMap<>();

    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;

    /**
     * Document waiting for storage permission; read again by onRequestPermissionsResult (code 102)
     * and onActivityResult (code 103).
     */
    private HashMap<String, String> pendingDocument;
    /**
     * The single entry serves both as the permission to check and as the SharedPreferences key in
     * permissionPrefs.
     */
    String[] storagePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public ImportantDocumentFragment() {
        // Obtains the image loader singleton; the returned instance is not kept.
        ImageLoader.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued pendingRunnable so it cannot run after the fragment is destroyed.
        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides every direct child of documentParentLayout and then shows the given view. The caller
     * must pass one of those children, such as refreshLayout or messageLayout, to end up with
     * exactly one visible.
     */
    private void showOnlyChild(View shownView) {
        for (int i = 0, count = documentParentLayout.getChildCount(); i < count; ++i) {
            View view = documentParentLayout.getChildAt(i);
            view.setVisibility(View.GONE);
        }
        shownView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionHelper = new SessionManager(getActivity().getApplicationContext());
        sessionHelper.initialize();

        // Every user field comes from the session map; userType is later compared with
        // equalsIgnoreCase, so it must not be null.
        HashMap<String, String> userDetailsMap = sessionHelper.getUserDetails();
        authToken = userDetailsMap.get("token");
        companyId = userDetailsMap.get("companyid");
        userType = userDetailsMap.get("usertype");
        condoId = userDetailsMap.get("condoid");
        profileId = userDetailsMap.get("profileid");

        // Switching on a String throws NullPointerException when userType is null.
        switch (userType) {
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
                break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_important_document, container, false);

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Replaces the thread's StrictMode policy with one that permits every operation, including
        // disk and network access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_e_documents));

        ImageButton iconBtn = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        iconBtn.setVisibility(View.GONE);

        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the previous fragment on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);

        documentParentLayout = (LinearLayout) rootView.findViewById(R.id.ll_document_parent);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Empties both collections before the reload; the background task clears them
                // again before it parses.
                topLevelItems.clear();
                childItemsByParent.clear();

                // "refresh" makes onPreExecute show a modal progress dialog instead of the inline
                // indicator.
                loadDocuments(true, "refresh");
            }
        });

        documentList = (ExpandableListView) rootView.findViewById(R.id.elv_document);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);

        // The first load uses "first", so the inline loading indicator is shown and loadingLayout
        // is hidden when it ends.
        loadDocuments(false,"first");

        return rootView;
    }

    /**
     * Downloads at once if storage permission is held. Otherwise it takes one of three routes. It
     * shows a rationale dialog when the platform asks for one. It sends the user to app settings
     * when the permission was requested before and no rationale is offered. In any other case it
     * asks the system directly.
     */
    public void requestDocumentDownload(HashMap<String, String> documentMap) {
        pendingDocument = documentMap;

        if (ContextCompat.checkSelfPermission(getActivity(),
                storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {

            // The platform returns true here after an earlier denial without "don't ask again".
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            getActivity(),
                            storagePermissions[0])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
                myMsg.setTextSize(18);
                // Padding values are in pixels, not dp.
                myMsg.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(myMsg);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Parkview Homes storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 102 routes the answer to onRequestPermissionsResult, which
                        // downloads pendingDocument if granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else if(permissionPrefs.getBoolean(storagePermissions[0],false)){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(myMsg);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Parkview Homes storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Points the settings intent at this app's own details page.
                        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        // Request code 103 makes onActivityResult recheck the permission when the
                        // user returns.
                        startActivityForResult(i, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // First request for this permission: ask the system directly.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Marks the permission as requested after any of the three routes, which is what lets
            // the settings branch be reached on a later attempt.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        } else {
            downloadDocument(pendingDocument);
            // Sets the shared CommonUtilities.isMenuOpen flag after starting the download.
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Builds the file name from the document's name and format, e.g. "Bylaws" and "pdf" give
     * "Bylaws.pdf". It shows a progress dialog on the UI thread, then enqueues the download and
     * polls it on a worker thread.
     */
    private void downloadDocument(HashMap<String, String> documentMap){
        String documentLink = documentMap.get("documentLink");
        String documentTitle = documentMap.get("documentName");
        String documentDescription = documentMap.get("documentDescription");
        String format = documentMap.get("documentFormat");
        String targetFileName = documentTitle+"."+format;

        String localPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath()+ File.separator+targetFileName;

        File file = new File(localPath);

        try{
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user; only the polling loop closes it on
            // success.
            downloadDialog.setCancelable(false);
            downloadDialog.show();

            downloadDialog.setProgress(0);

            // The enqueue and the polling loop run off the UI thread so waiting on the download
            // does not block the screen.
            new Thread() {
                public void run() {
                    try {
                        boolean downloading = true;
                        File direct = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS);

                        // Creates the public Downloads directory if needed before the request
                        // targets it.
                        direct.mkdirs();

                        DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                        // Only spaces are percent-encoded, e.g. "a b.pdf" becomes "a%20b.pdf";
                        // other characters are passed through unchanged.
                        Uri uri = Uri.parse(documentLink.replace(" ", "%20"));

                        DownloadManager.Request request = new DownloadManager.
                                Request(uri).setTitle(targetFileName);
                        // Saves under the same name in the public Downloads directory and posts a
                        // system notification that stays after completion.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, targetFileName);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // The returned id is the only handle used to query this download's
                        // progress.
                        long downloadId = downloadManager.enqueue(request);

                        // Each pass queries the download by id and reads its byte counts and
                        // status; the loop ends only when the status reaches STATUS_SUCCESSFUL.
                        while (downloading) {
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadId);

                            Cursor cursor = downloadManager.query(q);
                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                downloading = false;
                                downloadDialog.dismiss();
                            }

                            // The multiply is done in long so large files do not overflow int. For
                            // example, 30,000,000 bytes times 100 is 3,000,000,000, above
                            // Integer.MAX_VALUE. With 30,000,000 of 60,000,000 bytes this gives
                            // 50.
                            int percent = (int)(((long)bytes_downloaded * 100)/bytes_total);

                            // Progress is posted to the UI thread because the dialog is a view
                            // owned by that thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.setProgress(percent);
                                }
                            });
                            cursor.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }

                    .start();

        } catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * isRefresh controls the swipe spinner, and isFirst ("first" or "refresh") selects the
     * indicator the task shows. Without network or when the device check fails, a dialog is shown
     * and no request is sent.
     */
    private void loadDocuments(boolean isRefresh, String isFirst) {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                if (isRefresh) {
                    // The spinner turns on here and off right after the task is handed to
                    // executeAsyncTask, not when the task finishes.
                    refreshLayout.setRefreshing(true);
                }

                // Resets the shared login flag and closes any open progress dialog before starting
                // a new task.
                CommonUtilities.isLoggedInFlag = false;
                CommonUtilities.dismissProgressDialog();

                loadTask = new DocumentLoadTask(documentAction, authToken, profileId, isFirst);
                CommonUtilities.executeAsyncTask(loadTask);

                if (isRefresh) {
                    refreshLayout.setRefreshing(false);
                }
            }
            else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);

                if (isRefresh) {
                    refreshLayout.setRefreshing(false);
                }
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);

            if (isRefresh) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Sends action, token and profile id through WebServiceClient in the background. It parses the
     * "DOCUMENT_FOLDER" and "DOCUMENT_ONLY" arrays into the fragment's two collections, and
     * onPostExecute binds them to the list.
     */
    private class DocumentLoadTask extends AsyncTask<Void, Void, Boolean>{
        WebServiceClient jsonApi = new WebServiceClient();
        private final String action;
        private final String token;
        private final String profileId;
        private final String isFirst;

        DocumentLoadTask(String action, String token, String profileId, String isFirst){
            this.action = action;
            this.token = token;
            this.profileId = profileId;
            this.isFirst = isFirst;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Written into the fragment-wide apiParams, so these three keys always reflect the
            // latest task.
            apiParams.putString("sAction", action);
            apiParams.putString("sToken", token);
            apiParams.putString("iProfileId", profileId);

            responseMap = jsonApi.send(apiParams);
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // value counts as failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if(requestSuccess) {
                try{
                    // Cleared again on this thread so the parse always starts from empty
                    // collections.
                    topLevelItems.clear();
                    childItemsByParent.clear();

                    dataJson = new JSONObject(responseMap.get("data").toString());

                    // Android's org.json getString turns a JSON null into the text "null", so this
                    // test skips a section sent as null.
                    if(!dataJson.getString("DOCUMENT_FOLDER").equals("null")) {

                        JSONArray documentFolder = dataJson.getJSONArray("DOCUMENT_FOLDER");

                        for(int i=0; i<documentFolder.length(); i++) {
                            JSONObject document = documentFolder.getJSONObject(i);

                            String documentFolderId = document.getString("FolderId");
                            String documentFolderName = document.getString("FolderName");
                            // Read as text and parsed below, which accepts either a nested array
                            // (its JSON text) or a string that holds one.
                            String documentInfo = document.getString("DOCUMENT");

                            HashMap<String, String> documentFolderMap = new HashMap<>();
                            documentFolderMap.put("documentFolderId", documentFolderId);
                            documentFolderMap.put("documentName", documentFolderName);
                            documentFolderMap.put("documentType", "");
                            documentFolderMap.put("documentFormat", "");
                            documentFolderMap.put("documentLink", "");
                            documentFolderMap.put("isFolder", "Y");
                            // The prefix keeps folder keys apart from standalone-document keys in
                            // childItemsByParent.
                            documentFolderMap.put("parentName", "FOLDER-"+documentFolderName);

                            ArrayList<HashMap<String, String>> childList = new ArrayList<>();

                            // A missing, "null" or empty DOCUMENT value gives the folder "N" and
                            // an empty child list.
                            if (documentInfo != null && !documentInfo.equals("null") && !documentInfo.equals("")) {
                                JSONArray documentArr = new JSONArray(documentInfo);

                                for (int j = 0; j < documentArr.length(); j++) {
                                    JSONObject doc = documentArr.getJSONObject(j);

                                    String documentId = doc.getString("documentId");
                                    String documentName = doc.getString("documentName");
                                    String documentDescription = doc.getString("documentDescription");
                                    String documentType = doc.getString("documentType");
                                    String documentFormat = doc.getString("documentFormat");
                                    String documentLink = doc.getString("documentLink");

                                    HashMap<String, String> documentMap = new HashMap<String, String>();
                                    documentMap.put("documentId", documentId);
                                    documentMap.put("documentName", documentName);
                                    documentMap.put("documentDescription", documentDescription);
                                    documentMap.put("documentType", documentType);
                                    documentMap.put("documentFormat", documentFormat);
                                    documentMap.put("documentLink", documentLink);

                                    childList.add(documentMap);
                                }
                                // Set whenever the text parsed as an array, so "[]" still gives
                                // "Y" with no children.
                                documentFolderMap.put("hasDocumentArr", "Y");
                            }
                            else{
                                documentFolderMap.put("hasDocumentArr", "N");
                            }

                            // An empty list is stored even for folders without documents, so
                            // onChildClick and the adapter always find a list for each group key.
                            childItemsByParent.put(documentFolderMap.get("parentName"), childList);

                            topLevelItems.add(documentFolderMap);
                        }
                    }

                    if(!dataJson.getString("DOCUMENT_ONLY").equals("null")) {

                        JSONArray documentOnly = dataJson.getJSONArray("DOCUMENT_ONLY");

                        for(int i=0; i<documentOnly.length(); i++) {
                            JSONObject document = documentOnly.getJSONObject(i);

                            String documentId = document.getString("documentId");
                            String documentName = document.getString("documentName");
                            String documentDescription = document.getString("documentDescription");
                            String documentType = document.getString("documentType");
                            String documentFormat = document.getString("documentFormat");
                            String documentLink = document.getString("documentLink");

                            HashMap<String, String> documentOnlyMap = new HashMap<>();
                            // The document id is stored under "documentFolderId" so folders and
                            // standalone rows share the same key names in the adapter.
                            documentOnlyMap.put("documentFolderId", documentId);
                            documentOnlyMap.put("documentName", documentName);
                            documentOnlyMap.put("documentDescription", documentDescription);
                            documentOnlyMap.put("documentType", documentType);
                            documentOnlyMap.put("documentFormat", documentFormat);
                            documentOnlyMap.put("documentLink", documentLink);
                            documentOnlyMap.put("isFolder", "N");
                            documentOnlyMap.put("hasDocumentArr", "N");
                            documentOnlyMap.put("parentName", "ONLY-"+documentName);

                            topLevelItems.add(documentOnlyMap);

                            ArrayList<HashMap<String, String>> childList = new ArrayList<>();
                            // Standalone documents get an empty child list under their "ONLY-"
                            // key, so they never expand.
                            childItemsByParent.put(documentOnlyMap.get("parentName"), childList);
                        }
                    }

                    documentCount = documentCount + topLevelItems.size();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ImportantDocumentTab", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("ImportantDocumentTab", "Couldn't get any data from the url");
            }
            // The Boolean result is always null; onPostExecute decides from the requestSuccess
            // field instead.
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // "first" in any letter case shows the inline indicator; any other value shows a modal
            // progress dialog.
            if(isFirst.equalsIgnoreCase("first")){
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            }
            else {
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
            }
        }

        /**
         * Runs on the UI thread after the background parse. It hides whichever indicator
         * onPreExecute showed, then shows either the list or a message chosen by user type.
         */
        protected void onPostExecute(final Boolean success) {
            loadTask = null;
            if(isFirst.equalsIgnoreCase("first")){
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            }
            else {
                CommonUtilities.dismissProgressDialog();
            }
            // JSON errors are only logged, so a successful response with unparsable data still
            // takes this branch with whatever entries were added before the error.
            if(requestSuccess == true) {
                showOnlyChild(refreshLayout);

                // A new adapter is built for each load over the shared lists, replacing the
                // previous one.
                final DocumentExpandableAdapter adapter = new DocumentExpandableAdapter(getActivity(), topLevelItems, childItemsByParent);
                adapter.notifyDataSetChanged();

                documentList.setAdapter(adapter);
                documentList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

                // Returning true consumes the click so the group does not expand. Standalone
                // documents open directly, while folders return false and expand or collapse
                // normally.
                documentList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                        HashMap<String, String> document = topLevelItems.get(groupPosition);
                        boolean requestOpenDoc = false;

                        boolean hasChild = document.get("hasDocumentArr").equals("Y");
                        boolean isFolder = document.get("isFolder").equals("Y");

                        if (isFolder) {
                            // The toast appears only for a folder marked "N" whose adapter reports
                            // zero children.
                            if (!hasChild && adapter.getChildrenCount(groupPosition) == 0) {
                                Toast.makeText(getActivity(), "This folder is empty", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            requestOpenDoc = true;
                            openDocument(document);
                        }

                        return requestOpenDoc;
                    }
                });

                documentList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        HashMap<String, String> document;

                        // Children are looked up through the group's parentName key, not by the
                        // group's position.
                        String parentName = topLevelItems.get(groupPosition).get("parentName");

                        ArrayList<HashMap<String, String>> childItems = childItemsByParent.get(parentName);
                        document = childItems.get(childPosition);

                        openDocument(document);

                        return true;
                    }
                });
            } else {
                // Shows the failure message chosen by a case-insensitive match on userType; a type
                // not listed here leaves the text unchanged.
                showOnlyChild(messageLayout);

                if(userType.equalsIgnoreCase("RESIDENT") ||
                        userType.equalsIgnoreCase("RESIDENTOWNER")){
                    messageText.setText(getResources().getString(R.string.txt_no_documents_resident));
                }
                else if(userType.equalsIgnoreCase("STAFF") ||
                        userType.equalsIgnoreCase("OWNER")){
                    messageText.setText(getResources().getString(R.string.txt_no_documents_admin));
                }
                else if(userType.equalsIgnoreCase("SECADMIN") ||
                        userType.equalsIgnoreCase("SECGUARD") ||
                        userType.equalsIgnoreCase("SECGUARDHS")){
                    messageText.setText(getResources().getString(R.string.txt_no_documents_security));
                }
            }
        }
    }

    /**
     * Formats "Google-Document", "Google-Presentation", "Google-Forms" and "url" open as links;
     * every other format goes through the storage-permission download flow.
     */
    public void openDocument(HashMap<String, String> document){
        String documentLink = document.get("documentLink");
        String format = document.get("documentFormat");

        if(format.equals("Google-Document") || format.equals("Google-Presentation") ||
                format.equals("Google-Forms") || format.equals("url")){

            // An empty link or the text "null" cannot be opened, so only a toast is shown.
            if(TextUtils.isEmpty(documentLink) || documentLink.equals("null")) {
                Toast.makeText(getActivity(),"Unable to open the url",Toast.LENGTH_SHORT).show();
            }
            else{
                if (!documentLink.startsWith("http://") && !documentLink.startsWith("https://"))
                    documentLink = "http://" + documentLink;
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(documentLink));
                startActivity(linkIntent);
            }

        } else {
            requestDocumentDownload(document);
        }
    }

    /**
     * Handles request code 102. When access is granted it downloads pendingDocument. On a denial
     * with a rationale available it offers the prompt again. Otherwise the user chose "don't ask
     * again" and only a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 102) {

            // An empty grantResults array, which occurs when the request is interrupted, counts as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadDocument(pendingDocument);
            }
            else {
                if (ActivityCompat.
                        shouldShowRequestPermissionRationale(
                                getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50, 0, 0);

                        builder.setCustomTitle(myMsg);

                        builder.setMessage("This lets Parkview Homes store and access information like photos on your phone and its SD card.");

                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Asks again with the same code 102, so the answer returns to this
                                // method.
                                requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        102);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                }
                else{
                    Toast.makeText(getActivity(),"Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored: the permission is rechecked directly after the user leaves
        // the settings screen. The pending download starts only if access is now granted.
        if(requestCode == 103){
            if(ContextCompat.checkSelfPermission(getActivity(),
                    storagePermissions[0]) == PackageManager.PERMISSION_GRANTED){
                downloadDocument(pendingDocument);
            }
        }

    }

}
