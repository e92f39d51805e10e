/*
 * Shows a paged list of announcements fetched from a web service, lets owner and staff users add
 * or delete their own, and marks unread items read before opening their detail screen. onCreate
 * reads the session, the arguments and an ad-policy flag, may start a status update for a pending
 * announcement, and registers a refresh receiver. onCreateView binds the views and then wires the
 * listeners, which also starts the first page load unless that pending-announcement path is
 * running. loadAnnouncements checks connectivity and runs FetchAnnouncementsTask, which fills the
 * shared announcements list off the main thread and then builds or refreshes the adapter.
 * UpdateStatusTask shares the same request params, response and success fields, and on success
 * reloads the list after a delete or opens the detail screen after a read.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import app.model.announcement.AnnouncementFilters;
import app.tree.NodeData;
import app.tree.NodeLabel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child screens are added into frame_container while this fragment is hidden rather than replaced,
 * so popping the back stack shows this same instance again with its views and list still in place.
 */
public class AnnouncementNewFragment extends Fragment {
    /**
     * Built from the application context in onCreate, where a settings snapshot is requested once.
     */
    private AccountSettingManager announcementStore;
    /**
     * Used only by UpdateStatusTask for updates not started from the direct-open path; the fetch
     * task shows its loading state through CommonUtilities instead.
     */
    ProgressDialog progressDialog;

    private TextView toolbarTitle;
    private ImageButton toolbarIcon, backButton;
    private AVLoadingIndicatorView loadingIndicator;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout loadingLayout, noAnnouncementLayout, announcementLayout;
    private ListView announcementListView;
    private TextView noAnnouncementText;
    private Button addButton;
    private CoordinatorLayout listContainer;

    //For fetch announcements
    AnnouncementAdapter adapter;
    /**
     * Sent as sAction by FetchAnnouncementsTask and also compared against the task's action to
     * decide whether the response data is parsed.
     */
    private String getAnnouncementsAction = "getAnnouncements3";
    /**
     * Written by whichever task's doInBackground ran last and read back in that task's
     * onPostExecute on the main thread.
     */
    HashMap<String, Object> response;
    /**
     * Parsed from the response's success value; onPostExecute of both tasks branches on it.
     */
    Boolean success;
    /**
     * One params object shared by both tasks; each doInBackground puts its own keys into it before
     * sending.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Holds the data array of the latest fetch; onPostExecute reads its length for logging when
     * the first page arrives.
     */
    JSONArray announcementArray;
    /**
     * The same list object is handed to AnnouncementAdapter, so clearing or adding here changes
     * what the list shows once notifyDataSetChanged is called.
     */
    ArrayList<HashMap<String, Object>> announcements = new ArrayList<>();
    /**
     * Sent as sAction by UpdateStatusTask for both READ and DELETE updates.
     */
    private String updateStatusAction = "updtAnnouncementStatus2";
    /**
     * Filled from the session in onCreate only when logged in; otherwise they stay empty strings,
     * so the OWNER/STAFF checks treat the user as neither.
     */
    private String userId = "", token = "", userType = "";

    SessionManager session;
    /**
     * Name of the screen that opened this one, taken from the FRAGMENT_FROM argument; the item
     * click uses it to decide whether the shared advertisement repository is notified.
     */
    private String fragmentFrom = "";

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired on the
     * same activity.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Kept as a field so the button listeners, attached after the dialog is shown, can dismiss it.
     */
    private AlertDialog deleteDialog;

    //For infinite scroll
    int lastId = 0, announcementCount = 0;
    /**
     * Guard for infinite scroll: onScroll fires repeatedly while the bottom is visible, and this
     * flag lets only one next-page request start until a successful response clears it.
     */
    Boolean loadingMore = false;

    /**
     * Used from the background thread to fetch sender photos synchronously.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Turned off in onCreate when the ad policy disables NEIGHBOUR_ANNOUNCEMENTS; it then hides
     * both the toolbar plus icon and the empty-state add button.
     */
    private boolean showAddButton = true;

    /**
     * Creates a receiver that restarts paging from offset 0 and reloads with the pull-to-refresh
     * spinner whenever the refresh action arrives.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AnnouncementNewFragment", "received: " + intent.getAction());
                // The action is checked explicitly, so any other action the filter lets through is
                // ignored.
                if (intent.getAction().equals("com.ixririx.ioicommunity.announcement.refresh_announcement_listing")) {
                    lastId = 0;
                    announcementCount = 0;
                    announcements.clear();
                    // Passes the field lastId, which was just reset to 0, so the result is treated
                    // as a first page and a new adapter is built.
                    loadAnnouncements(true, lastId, 20, "refresh");
                }
            }
        };

        // Registered on the activity, so the broadcast is received even while this fragment is
        // hidden behind the add or detail screen.
        getActivity().registerReceiver(refreshReceiver, AnnouncementFilters.createFilter());
    }

    /**
     * Treats CommonUtilities.pendingFragmentName as the announcement id and sends a READ update
     * tagged "direct", which shows no progress dialog; on success UpdateStatusTask opens the
     * detail screen and then loads the first page.
     */
    private void openAnnouncementDirectly() {
        updateAnnouncementStatus(CommonUtilities.pendingFragmentName, "READ", "direct");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AnnouncementNewFragment","DESTROY");
        // Must use the same activity the receiver was registered on in onCreate.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Attaches every view listener and, as its last step, starts the first page load unless the
     * direct-open path from onCreate will load it later.
     */
    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the screen beneath this one on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Both this button and the toolbar icon open AddAnnouncementFragment with the same
        // arguments: this fragment's name and action_type "Add".
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFrag = new AddAnnouncementFragment();

                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                bundle.putString("action_type", "Add");

                nextFrag.setArguments(bundle);

                androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                // Hiding instead of replacing keeps this fragment's view alive; the named
                // back-stack entry lets back navigation show it again.
                transaction.hide(AnnouncementNewFragment.this);
                transaction.add(R.id.frame_container, nextFrag);
                transaction.addToBackStack("AnnouncementNewFragment");
                transaction.commit();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFrag = new AddAnnouncementFragment();

                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");
                bundle.putString("action_type", "Add");

                nextFrag.setArguments(bundle);

                androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                transaction.hide(AnnouncementNewFragment.this);
                transaction.add(R.id.frame_container, nextFrag);
                transaction.addToBackStack("AnnouncementNewFragment");
                transaction.commit();
            }
        });

        // Pull-to-refresh clears the list and paging counters before reloading the first page, so
        // the new adapter starts from an empty list.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Check Internet Connection
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        announcements.clear();
                        lastId = 0;
                        announcementCount = 0;
                        loadAnnouncements(true, 0, 20, "refresh");
                        CommonUtilities.isLoggedInFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        // No request was started, so the spinner the gesture turned on must be
                        // stopped here or it would keep spinning.
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        // Hides the keyboard when the touched layout has focus; returning false lets the touch
        // continue to the child views.
        announcementLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //For infinite scroll
        announcementListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only once the list holds at least as many rows as were received and
                // it overflows the screen. Example: announcementCount 20, totalItemCount 20,
                // visibleItemCount 8, firstVisibleItem 12 gives 12 + 8 = 20 at the bottom, 20 % 20
                // = 0, so lastId becomes 20 and the next 20 are requested.
                if (announcementCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {

                        // A row count that is not a multiple of 20 means the last page came back
                        // short, so no further page is requested; for 33 rows, 33 % 20 = 13 stops
                        // paging.
                        if (totalItemCount % 20 == 0) {
                            if (loadingMore == false) {
                                loadingMore = true;
                                // The field lastId is the offset sent to the server and advances
                                // by the page size of 20.
                                lastId += 20;
                                loadAnnouncements(false, lastId, 20, "scroll");
                            }
                        }
                    }
                }
            }
        });

        // When isSoundEnabled is set, onCreate has already started the direct status update, and
        // its success handler does the first load instead.
        if(!CommonUtilities.isSoundEnabled){
            loadAnnouncements(false, lastId, 20, "first");
        }
    }

    /**
     * Looks up the views, sets the toolbar title and icon, and shows the plus icon only for OWNER
     * or STAFF users while showAddButton is on.
     */
    public void bindViews(View view) {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarIcon = view.findViewById(R.id.toolbar_icon);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        // Keeps the soft keyboard hidden when this screen appears.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        announcementListView = (ListView) view.findViewById(R.id.lv_announcement);
        announcementLayout = (LinearLayout) view.findViewById(R.id.ll_announcement);
        loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        listContainer = (CoordinatorLayout) view.findViewById(R.id.cl_announcement_list);
        noAnnouncementLayout = (LinearLayout) view.findViewById(R.id.ll_no_announcement);
        noAnnouncementText = (TextView) view.findViewById(R.id.tv_no_announcement);
        addButton = (Button) view.findViewById(R.id.btn_add_announcement);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        toolbarTitle.setText(getResources().getString(R.string.txt_announcements));
        toolbarIcon.setBackgroundResource(R.drawable.icn_plus_black);
        backButton.setVisibility(View.VISIBLE);

        // userType was filled in onCreate, which runs before onCreateView calls this method; the
        // role compare ignores case.
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            if (showAddButton) {
                toolbarIcon.setVisibility(View.VISIBLE);
            } else {
                toolbarIcon.setVisibility(View.GONE);
            }
        } else {
            toolbarIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because it needs the activity; UpdateStatusTask shows and dismisses it
        // later.
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity());
        // Session values are read only when logged in; otherwise token, userId and userType keep
        // their empty defaults.
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> userDetails = session.getUserDetails();
            token = userDetails.get("token");
            String companyId = userDetails.get("companyid");
            userId = userDetails.get("userid");
            userType = userDetails.get("usertype");
        }

        // Arguments are optional; without them fragmentFrom stays empty and no caller-specific
        // refresh happens on item click.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("AnnouncementNewFragment","bundle: "+bundle);
        }

        announcementStore = new AccountSettingManager(getActivity().getApplicationContext());
        announcementStore.getSettingsSnapshot();

        // The ad policy is consulted only after the format check has run and the policy map has
        // entries.
        if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()) {
            if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isEnabled())
                showAddButton = false;
        }

        // Starts the pending announcement's status update before the receiver is registered and
        // before any view exists; the "direct" tag keeps that task from touching the progress
        // dialog.
        if(CommonUtilities.isSoundEnabled) {
            openAnnouncementDirectly();
        }

        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_announcement_new,
                container, false);

        // Views must be bound before setupListeners, which attaches listeners to them and may
        // start a load that uses the loading indicator.
        bindViews(view);

        setupListeners();

        return view;
    }

    /**
     * The lastId parameter shadows the field and is sent as the page offset; fromScreen "first"
     * selects the inline loading indicator, and any other value selects a progress dialog.
     */
    public void loadAnnouncements(boolean refresh, int lastId, int limit, String fromScreen) {
        //Check Internet Connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                if(refresh){
                    // execute() returns at once, so the pull-to-refresh spinner is turned on and
                    // off around the call while the task's own indicator or dialog shows progress.
                    swipeRefresh.setRefreshing(true);
                }
                CommonUtilities.isLoggedInFlag = false;
                // Closes any dialog already open so the task can show its own.
                CommonUtilities.dismissProgressDialog();
                new FetchAnnouncementsTask(getAnnouncementsAction, token, userType, lastId, limit, fromScreen).execute();
                if(refresh)
                    swipeRefresh.setRefreshing(false);
            } else {
                // The device check failed, so no task runs and the list is left unchanged; only a
                // dialog is shown.
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            // No network: no task runs and the list is left unchanged.
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }

    }


    /**
     * statusType is "READ" or "DELETE" in the calls here; fromScreen "direct" runs the update
     * without the progress dialog.
     */
    public void updateAnnouncementStatus(String announcementId, String statusType,String fromScreen) {
        //Check Internet Connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // The update runs in the background; the list reload after a delete or the detail
                // navigation after a read happens in its onPostExecute.
                new UpdateStatusTask(updateStatusAction, token, announcementId, statusType,fromScreen).execute();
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

    //Background Async Task to fetch announcements
    private class FetchAnnouncementsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task instance has its own client, but the params and response fields it uses belong
         * to the fragment.
         */
        WebServiceClient requestClient = new WebServiceClient();
        /**
         * type carries the user type and is sent as sType.
         */
        private final String action, token, fromScreen, type;
        private final int lastId, limit;

        /**
         * Copies the page request; lastId here is the offset for this request and is later used to
         * tell the first page from later ones.
         */
        FetchAnnouncementsTask(String action, String token, String type, int lastId, int limit, String fromScreen) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.lastId = lastId;
            this.limit = limit;
            this.fromScreen = fromScreen;
        }

        /**
         * Runs off the main thread; it writes response, success, announcementArray,
         * announcementCount and the announcements list, which onPostExecute reads.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);

            response = requestClient.send(requestParams);
            // Boolean.parseBoolean yields true only for the text "true", ignoring case, so any
            // other success value counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The list is emptied before parsing, so after this step it holds only the
                    // items from this response.
                    announcements.clear();
                    if (action == getAnnouncementsAction) {
                        announcementArray = new JSONArray(response.get("data").toString());
                        // Adds this page's size to the running total since the last reset;
                        // onScroll and the empty-state check both read it.
                        announcementCount += announcementArray.length();
                        for (int i = 0; i < announcementArray.length(); i++) {
                            JSONObject c = announcementArray.getJSONObject(i);
                            // getString throws JSONException when a key is absent, which ends the
                            // loop; items already added stay in the list.
                            String announcementId = c.getString("announcementId"),
                                    senderId = c.getString("senderId"),
                                    senderName = c.getString("senderName"),
                                    senderGender = c.getString("senderGender"),
                                    senderPhoto = c.getString("senderPhoto"),
                                    title = c.getString("title"),
                                    content = c.getString("content"),
                                    read = c.getString("read"),
                                    status = c.getString("status"),
                                    postNow = c.getString("postNow"),
                                    postTime = c.getString("postTime"),
                                    shareManagement = c.getString("shareManagement"),
                                    shareResidentOwner = c.getString("shareResidentOwner"),
                                    shareResident = c.getString("shareResident"),
                                    shareCommittee = c.getString("shareCommittee"),
                                    shareSecurity = c.getString("shareSecurity"),
                                    createdTime = c.getString("createdTime"),
                                    modifiedTime = c.getString("modifiedTime");

                            // Storing each json item in variable
                            HashMap<String, Object> map = new HashMap<String, Object>();

                            // adding each child node to HashMap key => value
                            map.put("announcementId", announcementId);
                            map.put("senderId", senderId);
                            map.put("senderName", senderName);
                            map.put("senderGender", senderGender);
                            map.put("title", title);
                            map.put("content", content);
                            map.put("read", read);
                            map.put("status", status);
                            map.put("postNow", postNow);
                            map.put("postTime", postTime);
                            map.put("shareManagement", shareManagement);
                            map.put("shareResidentOwner", shareResidentOwner);
                            map.put("shareResident", shareResident);
                            map.put("shareCommittee", shareCommittee);
                            map.put("shareSecurity", shareSecurity);
                            map.put("createdTime", createdTime);
                            map.put("modifiedTime", modifiedTime);

                            // Load user photo
                            Bitmap userPhoto = null;
                            // A photo is fetched only when the value is neither the text "null"
                            // nor empty; loadImageSync blocks, which is allowed on this background
                            // thread.
                            if(!senderPhoto.equals("null")&&!senderPhoto.equals("")) {
                                userPhoto = imageLoader.loadImageSync(senderPhoto);
                            }
                            // The map stores a Bitmap or null under senderPhoto, which is why the
                            // list's value type is Object.
                            map.put("senderPhoto",userPhoto);

                            // adding HashList to ArrayList
                            announcements.add(map);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parsing stops at the first bad item, but success stays true, so
                    // onPostExecute still shows what was parsed.
                    Log.d("AnnouncementNewFragment", "Fail to catch json data. ");
                }
            } else {
                // On failure the list stays as it was before this request.
                Log.e("AnnouncementNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the main thread before the request: a "first" load uses the inline indicator and
         * every other load uses a progress dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(fromScreen.equalsIgnoreCase("first")){
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            }else{
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        /**
         * The indicator or dialog is closed before the isAdded check, so it is cleared even when
         * the fragment is no longer attached.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(fromScreen.equalsIgnoreCase("first")){
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            }else{
                CommonUtilities.dismissProgressDialog();
            }

            // Everything below uses views and resources, which need the fragment attached.
            if (isAdded()) {
                if (success) {
                    listContainer.setVisibility(View.VISIBLE);
                    noAnnouncementLayout.setVisibility(View.GONE);

                    // Uses the task's own offset: a request at 0 builds a fresh adapter and click
                    // listener, while later pages only notify the existing adapter.
                    if (lastId == 0) {
                        Log.d("Morgan", String.valueOf(announcementArray.length()));

                        try {
                            if(getActivity()!= null){
                                // The from and to arrays are empty because getView binds each row
                                // itself.
                                adapter = new AnnouncementAdapter(getActivity(), announcements, R.layout.list_single_announcement, new String[]{},
                                        new int[]{});
                                announcementListView.setAdapter(adapter);
                                announcementListView.setTextFilterEnabled(true);

                                adapter.notifyDataSetChanged();

                                //Click announcement item to show announcement detail
                                announcementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                                        try {
                                            // position indexes the adapter's data, which is the
                                            // announcements list.
                                            HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                                            String announcementId = (String) item.get("announcementId");
                                            String read = (String) item.get("read");
                                            if (read.equalsIgnoreCase("N")) {
                                                //Noti
                                                for (Map.Entry<String, List<NodeData>> entry : CommonUtilities.pendingAdvertisementsByFragment.entrySet()) {
                                                    String key = entry.getKey();
                                                    List<NodeData> value = entry.getValue();
                                                    if (key.equals(getString(R.string.txt_e_info))) {
                                                        for (NodeData node : value) {
                                                            if (node.getTitle().equals(getString(R.string.txt_announcements))) {
                                                                node.setIndex(node.getIndex() - 1);
                                                            }
                                                        }
                                                    }
                                                }
                                                // The shared repository is notified only when this
                                                // screen was opened from one of these three menu
                                                // fragments.
                                                if (fragmentFrom.equalsIgnoreCase("MoreResidenceMenuFragment") ||
                                                    fragmentFrom.equalsIgnoreCase("MoreAdminMenuFragment") ||
                                                    fragmentFrom.equalsIgnoreCase("MoreGuardMenuFragment")) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CommonUtilities.advertisementRepository.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                                // view is the clicked row; its background is set at
                                                // once to the same value getView uses for read rows.
                                                LinearLayout layout = view.findViewById(R.id.ll_noti_bg);
                                                layout.setBackgroundColor(Color.parseColor("#33eef9fd"));
                                                //To change title to lighter color
                                                announcements.get(position).put("read", "Y");
                                                updateAnnouncementStatus(announcementId, "READ","");
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("announcementId", announcementId);
                                                bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");

                                                // Reached only for rows already marked read; the
                                                // arguments carry the id and this fragment's name.
                                                Fragment nextFrag = new AnnouncementDetailFragment();
                                                nextFrag.setArguments(bundle);

                                                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                transaction.hide(AnnouncementNewFragment.this);
                                                transaction.add(R.id.frame_container, nextFrag);
                                                transaction.addToBackStack("AnnouncementNewFragment");
                                                transaction.commit();
                                            }
                                        } catch (
                                                IndexOutOfBoundsException e) {
                                            // Logs a position outside the current list, which can
                                            // happen if the list changed after the row was drawn.
                                            Log.e("AnnouncementNewFragment", "Index out of bound Error :" + e.getMessage());
                                        }

                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any error while building the adapter is logged and the list is left
                            // as it was.
                            Log.e("AnnouncementNewFragment", "Error :" + e.getMessage());
                        }

                    } else {
                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        adapter.notifyDataSetChanged();
                    }

                    // Cleared after a successful response so onScroll may request the next page.
                    loadingMore = false;
                } else {
                    Log.d("Morgan", String.valueOf(announcementCount));
                    // A total of 0 since the last reset shows the empty state; its text and add
                    // button depend on the role and showAddButton.
                    if (announcementCount == 0) {
                        listContainer.setVisibility(View.GONE);
                        noAnnouncementLayout.setVisibility(View.VISIBLE);
                        // The toolbar icon is hidden in the empty state, and addButton takes its
                        // place for users allowed to add.
                        toolbarIcon.setVisibility(View.GONE);
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                            if (showAddButton) {
                                addButton.setVisibility(View.VISIBLE);
                                noAnnouncementText.setText(getResources().getString(R.string.txt_no_new_announcement));
                            } else {
                                addButton.setVisibility(View.GONE);
                                noAnnouncementText.setText(getResources().getString(R.string.txt_no_announcement_yet2));
                            }
                        } else {
                            addButton.setVisibility(View.GONE);
                            noAnnouncementText.setText(getResources().getString(R.string.txt_no_new_announcement));
                        }
                    } else if(limit != 1){
                        Toast.makeText(getActivity(), "No more announcement", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    //Announcement Items Adapter
    public class AnnouncementAdapter extends SimpleAdapter implements Filterable {
        /**
         * Kept from the constructor; the inflater below is obtained from it.
         */
        private Context context;
        /**
         * Refers to the fragment's announcements list passed in by the constructor.
         */
        public ArrayList<HashMap<String, Object>> currentAnnouncements = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        public ImageLoader imageLoader = ImageLoader.getInstance();

        // Constructor
        public AnnouncementAdapter(final Context context, List<? extends Map<String, ?>> data, final int resource,
                                   final String[] from, final int[] to) {

            // The row binding in SimpleAdapter is not used, because getView fills each row itself.
            super(context, data, resource, from, to);

            this.context = context;
            // The cast assumes the caller passes an ArrayList of HashMaps, which the fragment's
            // announcements list is.
            this.currentAnnouncements = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Reuses rows through a ViewHolder stored as the view tag, then binds the title, content,
         * time, background, swipe state and trash action for the item at position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                final ViewHolder holder;
                if (convertView == null) {
                    // Inflated without a parent because the ListView attaches the row itself.
                    convertView = inflater.inflate(R.layout.list_single_announcement, null);
                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                    holder.contentView = (TextView) convertView.findViewById(R.id.tvContent);
                    holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
                    holder.trashView = (ImageView) convertView.findViewById(R.id.ivTrash);
                    holder.notiBackground = (LinearLayout) convertView.findViewById(R.id.ll_noti_bg);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);
                    convertView.setTag(holder);
                } else {
                    // Get the ViewHolder back to get fast access to the TextViews.
                    holder = (ViewHolder) convertView.getTag();
                }

                // The trash button in bottom_wrapper is revealed by dragging the row from the
                // right edge; the listener below only logs swipe events.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,convertView.findViewById(R.id.bottom_wrapper));
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("AnnouncementNewFragment", "onOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("AnnouncementNewFragment", "onHandRelease");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("AnnouncementNewFragment", "onClose");
                    }

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("AnnouncementNewFragment", "onStartOpen");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("AnnouncementNewFragment", "onStartClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int left, int top) {
                        Log.d("AnnouncementNewFragment", "onUpdate");
                    }
                });

                // Row data comes from the adapter's list; every value read below is stored as a
                // String by the fetch task.
                HashMap<String, Object> array = (HashMap<String, Object>) getItem(position);
                String announcementId = (String) array.get("announcementId"),
                        senderId = (String) array.get("senderId"),
                        title = (String) array.get("title"),
                        content = (String) array.get("content"),
                        read = (String) array.get("read"),
                        status = (String) array.get("status"),
                        postNow = (String) array.get("postNow"),
                        postTime = (String) array.get("postTime"),
                        createdTime = (String) array.get("createdTime");

                //Change background color by read/unread
                if (read.equalsIgnoreCase("Y")) {
                    // Read rows get one background and unread rows another; the click handler
                    // applies the read value to the row at once.
                    holder.notiBackground.setBackgroundColor(Color.parseColor("#33eef9fd"));
                } else if (read.equalsIgnoreCase("N")) {
                    holder.notiBackground.setBackgroundColor(Color.parseColor("#eef9fd"));
                }

                // Title and content are passed through CommonUtilities.decryptString before they
                // are shown.
                holder.titleView.setText(CommonUtilities.decryptString(title));
                holder.contentView.setText(CommonUtilities.decryptString(content));

                // For status "A", a "Y" postNow shows createdTime and otherwise postTime, both in
                // grey; any other status shows postTime in error color inside the scheduled-post
                // message by replacing its "[date, time]" placeholder.
                if (status.equalsIgnoreCase("A")) {
                    if (postNow.equalsIgnoreCase("Y")) {
                        postTime = createdTime;
                        holder.timeView.setTextColor(getResources().getColor(R.color.common_grey_line_color));
                    } else {
                        holder.timeView.setTextColor(getResources().getColor(R.color.common_grey_line_color));
                    }
                } else {
                    holder.timeView.setTextColor(getResources().getColor(R.color.txt_error));
                    postTime = getResources().getString(R.string.txt_scheduled_to_post_on_msg).replace("[date, time]",postTime);
                }
                holder.timeView.setText(postTime);

                // Swiping, and so the trash button, is enabled only for OWNER or STAFF users on
                // rows whose senderId matches their userId, ignoring case.
                if (userType.equalsIgnoreCase("OWNER")||userType.equalsIgnoreCase("STAFF")) {
                    if(senderId.equalsIgnoreCase(userId)){
                        holder.swipeLayout.setSwipeEnabled(true);
                    }else{
                        holder.swipeLayout.setSwipeEnabled(false);
                    }
                }else{
                    holder.swipeLayout.setSwipeEnabled(false);
                }

                // The id and read state are captured from this binding, so the dialog deletes the
                // item shown when the row was last bound.
                holder.trashView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(announcementId, read);
                    }
                });
            } catch (Exception e) {
                // Any binding error is logged and the row is returned as far as it was bound.
                Log.e("AnnouncementNewFragment","Error :"+e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches row child views so rebinding avoids repeated findViewById calls.
         */
        private class ViewHolder {
            TextView titleView, contentView, timeView;
            ImageView trashView;
            LinearLayout notiBackground;
            SwipeLayout swipeLayout;
        }
    }

    /**
     * Builds a non-cancelable two-button dialog; confirming sends a DELETE update and, for an
     * unread item, lowers the shared announcement counter too.
     */
    private void showDeleteDialog(String announcementId, String read) {
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(mView);
        mBuilder.setCancelable(false);

        LinearLayout layoutRoot = mView.findViewById(R.id.layout_root);
        Button btnNegative = mView.findViewById(R.id.btn_negative);
        Button btnPositive = mView.findViewById(R.id.btn_positive);
        TextView tvMsg = mView.findViewById(R.id.tv_msg);

        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            tvMsg.setText(getResources().getString(R.string.txt_delete_announcement_msg2));
        } catch (Exception e) {
            Log.e("AnnouncementNewFragment",""+e.getMessage());
        }

        deleteDialog = mBuilder.create();
        // A transparent window background lets the custom layout's own background show.
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Shown before the listeners are set; the buttons are plain views of the inflated layout,
        // so setting them afterwards still works.
        deleteDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the update starts; the list reload happens when
                // UpdateStatusTask succeeds.
                deleteDialog.dismiss();
                updateAnnouncementStatus(announcementId, "DELETE","");
                // Only unread items lower the level of each node labelled with the announcements
                // string under the key equal to the txt_info_zone string, then notify the database
                // adapter.
                if (read.equalsIgnoreCase("N")) {
                    //Noti
                    for (Map.Entry<String, List<NodeLabel>> entry : CommonUtilities.advertisementsByFragment.entrySet()) {
                        String key = entry.getKey();
                        List<NodeLabel> value = entry.getValue();
                        if (key.equals(getString(R.string.txt_info_zone))) {
                            for (NodeLabel node : value) {
                                if (node.getLabel().equals(getString(R.string.txt_announcements))) {
                                    node.setLevel(node.getLevel() - 1);
                                    CommonUtilities.advertisementDatabase.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        });
        // Cancel only closes the dialog; nothing is sent.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });
    }

    //Background Async Task to update announcement status
    private class UpdateStatusTask extends AsyncTask<Void, Void, Void> {

        /**
         * The params and response fields used below are shared with FetchAnnouncementsTask.
         */
        WebServiceClient requestClient = new WebServiceClient();
        private final String action, token, announcementId, statusType, fromScreen;

        /**
         * Copies the update request; fromScreen decides whether the progress dialog is used.
         */
        UpdateStatusTask(String action, String token, String announcementId, String statusType, String fromScreen) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
            this.fromScreen = fromScreen;
        }

        /**
         * Runs off the main thread and sends the announcement id and status type with request type
         * "GET".
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iAnnouncementId", announcementId);
            requestParams.putString("sStatusType", statusType);
            requestParams.putString("sRequestType", "GET");

            response = requestClient.send(requestParams);
            // Same parsing as the fetch task: only the text "true", ignoring case, counts as
            // success.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // A failure is only logged; onPostExecute then skips both the reload and the
            // navigation.
            if (!success) {
                Log.e("AnnouncementNewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Updates from the direct-open path run without the dialog; all others block input with a
         * transparent non-cancelable dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!fromScreen.equalsIgnoreCase("direct")){
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                // The custom loading layout is set after show, so it replaces the dialog's default
                // content.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Mirrors onPreExecute: the dialog is dismissed only if it was shown.
            if(!fromScreen.equalsIgnoreCase("direct")){
                progressDialog.dismiss();
            }
            // Navigation and reloads need the fragment attached to its activity.
            if (isAdded()) {
                if (success) {
                    // After a delete the paging counters and list are reset and the first page
                    // reloads with the inline indicator.
                    if (statusType.equalsIgnoreCase("DELETE")) {
                        lastId = 0;
                        announcementCount = 0;
                        announcements.clear();
                        loadAnnouncements(false, lastId, 20, "first");
                    } else if (statusType.equalsIgnoreCase("READ")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("announcementId", announcementId);
                        bundle.putString("FRAGMENT_FROM", "AnnouncementNewFragment");

                        Fragment nextFrag = new AnnouncementDetailFragment();
                        nextFrag.setArguments(bundle);

                        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.hide(AnnouncementNewFragment.this);
                        transaction.add(R.id.frame_container, nextFrag);
                        transaction.addToBackStack("AnnouncementNewFragment");
                        transaction.commit();

                        // On the direct-open path the pending flags are cleared so the open is not
                        // repeated, and the first page, skipped by setupListeners, is loaded;
                        // lastId is still 0 here.
                        if(CommonUtilities.isSoundEnabled){
                            CommonUtilities.isSoundEnabled = false;
                            CommonUtilities.pendingFragmentName = "";
                            CommonUtilities.pendingMessage = "";

                            loadAnnouncements(false, lastId, 20, "first");
                        }
                    }
                }
            }
        }

    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
