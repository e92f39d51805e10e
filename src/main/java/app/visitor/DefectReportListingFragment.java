/*
 * Shows a list of defect reports for the logged-in user, in one of two modes chosen in onCreate()
 * from the stored user type. Staff and owners get a filterable list that is fetched in one
 * request. Residents get pages of 20 that load more as they scroll to the bottom. A broadcast
 * receiver, registered in onCreate() and removed in onDestroy(), resets paging, takes new filter
 * values from the intent extras and reloads. Two AsyncTasks write shared fragment fields
 * (response, success, reports, loadedCount) on a background thread, and their onPostExecute
 * updates the views. Add, filter, details and rate screens open by hiding this fragment and adding
 * another to the back stack.
 */
package app.visitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.inspection.model.DefectFilters;
import app.inspection.model.InquiryTicket;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance holds both the admin and the resident behaviour; isAdminView, set once in
 * onCreate(), decides which request, adapter, row layout and scroll paging apply.
 */
public class DefectReportListingFragment extends Fragment {

    SessionManager session;
    AccountSettingManager appPrefs;
    /**
     * Holds the raw result of the most recent web call from either task; both tasks overwrite it
     * in doInBackground before reading it.
     */
    private HashMap<String, Object> response;
    private MultipartParams requestParams;
    /**
     * Written in doInBackground by both ReportPermissionTask and ReportListTask and read back in
     * their onPostExecute, so it holds whichever task's result was written last.
     */
    private Boolean success;
    /**
     * The three action names are set in onCreate() and passed to the tasks as the server's sAction
     * parameter.
     */
    private String errorMessage, token = "", userType = "", myReportsAction, reportsAction, defectTypeAction;
    private JSONArray dataArray;
    /**
     * canCreateReport is set in onCreate() from the user type and account setting, before any task reads
     * it.
     */
    private boolean isAdminView = false, canCreateReport = true;

    private BroadcastReceiver refreshReceiver;
    /**
     * dayTakenFilter starts as "1" and only the values "1" to "4" map to a label in
     * updateFilterStatus(); the other filters start empty and are sent as-is in admin requests.
     */
    private String dayTakenFilter, keywordFilter, startDateFilter, endDateFilter, statusFilter;
    /**
     * Chooses between the "no report found" and "no defect report submitted" texts when a load
     * returns no data; it is forced back to false for residents in updateFilterStatus().
     */
    private boolean isFromFilter;

    private View toolbarLayout;
    private ImageButton toolbarBackButton, toolbarAddButton;
    private TextView toolbarTitle, filterStatusText, noReportsText;
    private LinearLayout filterLayout, hasReportsLayout, filterStatusLayout;
    private RelativeLayout noReportsLayout;
    private ListView reportListView;
    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;

    /**
     * The same list instance is handed to whichever adapter is built, so items appended by
     * ReportListTask appear after a notifyDataSetChanged() without creating a new adapter.
     */
    ArrayList<InquiryTicket> reports = new ArrayList<InquiryTicket>();
    private AdminReportAdapter adminAdapter = null;
    private ResidentReportAdapter residentAdapter = null;

    /**
     * pageOffset is sent to the server as iLastId for resident pages and goes up in steps of 20;
     * loadedCount adds up the number of items received across all pages and feeds the paging and
     * empty-state checks.
     */
    private int pageOffset = 0, loadedCount = 0;
    /**
     * Set by the scroll listener before it asks for the next page and cleared after a successful
     * load, so a burst of scroll events issues only one page request.
     */
    private Boolean isLoadingMore = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DRListingFragment", "DESTROY");
        // Matches the registration in onCreate(). Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Starts ReportPermissionTask only when the network and device checks both pass; otherwise it
     * closes any progress dialog and shows the matching error dialog. The add button's final
     * visibility is decided in that task's onPostExecute.
     */
    public void checkAddButtonPermission(){
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isDeviceCheckPassed()){
                new ReportPermissionTask(defectTypeAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Chooses the request shape: admins send the current filter fields, and residents send
     * pageOffset as the last id with a limit of 20. For example, the first resident page sends
     * iLastId 0 and iLimit 20, and the next page sends 20. If the network or device check fails,
     * no task starts and an error dialog is shown.
     */
    private void loadReports(boolean showProgress){
        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isDeviceCheckPassed()){
                if (isAdminView){
                    // The receiver can set dayTakenFilter to an empty string from an extra; this
                    // resets it to "1" so admin requests always carry a day-taken bucket.
                    if (TextUtils.isEmpty(dayTakenFilter)){
                        dayTakenFilter = "1";
                    }
                    new ReportListTask(reportsAction, token, dayTakenFilter, keywordFilter, startDateFilter, endDateFilter, statusFilter, showProgress).execute();
                }else {
                    new ReportListTask(myReportsAction, token, pageOffset, 20, showProgress).execute();
                }
                CommonUtilities.isLoggedInFlag = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String userName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");
        Log.d("DRListingFragment", "usertype: "+userType);
        appPrefs = new AccountSettingManager(getActivity().getApplicationContext());

        // Only the four listed user types are recognised. An empty or unknown type leaves
        // isAdminView at false, so such users get the resident request and paging.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdminView = false; //resident takes no filter, just load all of his/her reports
            }else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdminView = true; //staff/owner can filter
            }
        }

        // admin view always allows the add button
        // resident can only create a report if the account setting allows it
        if (isAdminView) {
            canCreateReport = true;
        }else {
            // For residents, whether the add button may appear depends on the account setting read
            // through AccountSettingManager; the permission task still has to succeed as well.
            if (appPrefs.canResidentCreateDefectReport()) {
                canCreateReport = true;
            }else {
                canCreateReport = false;
            }
        }

        myReportsAction = "getMyDefectReports";
        reportsAction = "getDefectReports";
        defectTypeAction = "getDefectType";
        requestParams = new MultipartParams();
        // Admin lists start on day-taken bucket "1" with no keyword, date range or status filter.
        dayTakenFilter = "1";
        keywordFilter = "";
        startDateFilter = "";
        endDateFilter = "";
        statusFilter = "";

        // The receiver only reacts to the refresh-listing action. It resets paging and clears the
        // list before reloading, so the next ReportListTask sees lastId 0 and builds a fresh
        // adapter.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DRListingFragment", "received: " + intent.getAction());
                if (intent.getAction().equals("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing")) {
                    pageOffset = 0;
                    reports.clear();
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);
                    boolean fromFilter = intent.getBooleanExtra("from_filter", false);
                    String dayTaken = intent.getStringExtra("day_taken");
                    String keyword = intent.getStringExtra("keyword");
                    String startDate = intent.getStringExtra("start_date");
                    String endDate = intent.getStringExtra("end_date");
                    String status = intent.getStringExtra("filter_status");

                    // Each filter is replaced only when its extra is present. For example, a
                    // broadcast carrying only keyword keeps the previous day-taken, date and
                    // status values and changes the keyword alone.
                    if (dayTaken != null) {
                        dayTakenFilter = dayTaken;
                    }
                    if (keyword != null) {
                        keywordFilter = keyword;
                    }
                    if (startDate != null) {
                        startDateFilter = startDate;
                    }
                    if (endDate != null) {
                        endDateFilter = endDate;
                    }
                    if (status != null) {
                        statusFilter = status;
                    }
                    if (fromFilter){
                        isFromFilter = true; //blank listing shows the "no report found" message
                    }else {
                        isFromFilter = false; //blank listing shows the "no defect report submitted" message
                    }
                    // The label is refreshed before the request starts, so it reflects the new
                    // day-taken value even while the load is still running.
                    updateFilterStatus();
                    loadReports(showProgress);
                }
            }
        };

        // Registered once per fragment instance here and unregistered in onDestroy(). The two calls must
        // stay paired.
        getActivity().registerReceiver(refreshReceiver, DefectFilters.createDefectFilter());
    }

    /**
     * For admins, buckets "1" to "4" each show their own label; any other value, including an
     * empty string, hides the status line. dayTakenFilter is set to "1" in onCreate() and the
     * receiver only replaces it with a non-null extra, so the switch never sees null.
     */
    private void updateFilterStatus() {
        if (isAdminView) {
            switch (dayTakenFilter) {
                case "1":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_1_10_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                case "2":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_11_20_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                case "3":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_21_30_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                case "4":
                    filterStatusText.setText(getResources().getString(R.string.txt_ticket_more_than_30_days));
                    filterStatusLayout.setVisibility(View.VISIBLE);
                    break;

                default:
                    filterStatusLayout.setVisibility(View.GONE);
                    break;
            }
        }else {
            // Residents have no filter, so an empty result always shows the "no defect report
            // submitted" text.
            isFromFilter = false;
        }
    }

    /**
     * Wires the toolbar, the filter row, both pull-to-refresh containers and the resident paging
     * scroll listener. It must run after bindViews() because every listener targets a view bound
     * there.
     */
    private void setupListeners() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The add screen is added on top while this fragment is only hidden, not replaced, so its
        // views, list and adapter survive and are shown again when the back stack pops.
        toolbarAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new DefectReportAddFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("fragment_from", "DRListingFragment");
                fragment.setArguments(args);

                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(DefectReportListingFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("DRListingFragment");
                ft.commit();
            }
        });

        // Opens the filter screen the same way, hiding this fragment. New filter values come back
        // through the refresh broadcast handled in onCreate()'s receiver, not through a result
        // callback.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new DefectReportFilterFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("fragment_from", "DRListingFragment");
                fragment.setArguments(args);

                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(DefectReportListingFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("DRListingFragment");
                ft.commit();
            }
        });

        // Clears the list and resets the offset so the reload starts again from the first page.
        // The swipe spinner is turned off as soon as the task starts, and loadReports(true) shows
        // a progress dialog instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())){
                    if (CommonUtilities.isDeviceCheckPassed()){
                        refreshLayout.setRefreshing(true);
                        reports.clear();
                        pageOffset = 0;
                        loadReports(true);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    }else {
                        CommonUtilities.dismissProgressDialog();
                        String errMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
                        refreshLayout.setRefreshing(false);
                    }
                }else {
                    CommonUtilities.dismissProgressDialog();
                    String errMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Same as the listener above, but for the container shown when the list is empty, so
        // pulling down there can also reload.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())){
                    if (CommonUtilities.isDeviceCheckPassed()){
                        refreshLayoutNoData.setRefreshing(true);
                        reports.clear();
                        pageOffset = 0;
                        loadReports(true);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayoutNoData.setRefreshing(false);
                    }else {
                        CommonUtilities.dismissProgressDialog();
                        String errMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
                        refreshLayoutNoData.setRefreshing(false);
                    }
                }else {
                    CommonUtilities.dismissProgressDialog();
                    String errMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
                    refreshLayoutNoData.setRefreshing(false);
                }
            }
        });

        // Only residents page. A new page is requested when every fetched item is in the list, the
        // list is taller than the screen, the last row is visible and the total is a multiple of
        // 20. For example, with 20 rows and 8 visible, scrolling so that the first visible row is
        // 12 gives 12+8=20, and 20%20==0, so offset 20 is loaded. With 35 rows the last page was
        // short, and 35%20!=0 stops further loads.
        reportListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isAdminView) { //resident view only
                    if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                            boolean loadMore = (totalItemCount % 20) == 0;
                            if (loadMore) {
                                if (!isLoadingMore) {
                                    isLoadingMore = true;
                                    pageOffset = pageOffset + 20;
                                    loadReports(true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds all views once per view creation, sets the toolbar title and plus icon, and shows the
     * filter controls only in admin mode.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarAddButton = toolbarLayout.findViewById(R.id.toolbar_icon);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        filterStatusText = view.findViewById(R.id.tv_filter_status);
        noReportsText = view.findViewById(R.id.tv_no_defect_report);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        filterLayout = (LinearLayout) view.findViewById(R.id.ll_filter);
        hasReportsLayout = (LinearLayout) view.findViewById(R.id.ll_has_defect_report);
        filterStatusLayout = (LinearLayout) view.findViewById(R.id.ll_filter_status);
        noReportsLayout = (RelativeLayout) view.findViewById(R.id.rl_no_defect_report);
        reportListView = (ListView) view.findViewById(R.id.lv_defect_report);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_defect_report));
        toolbarAddButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));

        if (isAdminView) {
            filterLayout.setVisibility(View.VISIBLE);
            filterStatusLayout.setVisibility(View.VISIBLE);
        }else {
            filterLayout.setVisibility(View.GONE);
            filterStatusLayout.setVisibility(View.GONE);
        }

        // Called here so that the default bucket "1" shows its label as soon as the view appears.
        updateFilterStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_listing, container, false);

        bindViews(view);
        setupListeners();
        checkAddButtonPermission();
        loadReports(true);

        return view;
    }

    /**
     * Sends a GET request with the defect-type action and the token. Only its success flag is
     * used: the add button is shown only when the call succeeds and canCreateReport is true.
     */
    private class ReportPermissionTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action, token;

        ReportPermissionTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each run builds a new parameter set in the shared requestParams field rather than
            // adding to the previous one.
            requestParams = new MultipartParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");

            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success){
                Log.d("DRListingFragment", "success");
            }else {
                Log.e("DRListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The fragment may have been detached while the request ran; the views are touched
            // only while it is still added.
            if (isAdded()) {
                if (success){
                    if(canCreateReport){ //allowed to create a report
                        toolbarAddButton.setVisibility(View.VISIBLE);
                    }else { //not allowed to create
                        toolbarAddButton.setVisibility(View.GONE);
                    }
                }else { //not allowed to create
                    toolbarAddButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches one batch of reports. It appends them to the shared reports list on the background
     * thread, and on the UI thread it picks between the list and the empty state and binds or
     * refreshes the adapter.
     */
    private class ReportListTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private String action, token, dayTaken, keyword, startDate, endDate, status;
        private int lastId, limit;
        private boolean showProgress;

        //for admin
        ReportListTask(String action, String token, String dayTaken, String keyword, String startDate, String endDate, String status, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.dayTaken = dayTaken;
            this.keyword = keyword;
            this.startDate = startDate;
            this.endDate = endDate;
            this.status = status;
            this.showProgress = showProgress;
        }

        //for resident
        ReportListTask(String action, String token, int lastId, int limit, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            // Admin requests carry the filter fields and no paging; resident requests carry only
            // paging, since residents cannot filter.
            if (isAdminView) {
                requestParams.put("sDayTaken", dayTaken);
                requestParams.put("sKeyword", keyword);
                requestParams.put("sStartDate", startDate);
                requestParams.put("sEndDate", endDate);
                requestParams.put("sStatus", status);
            }else {
                requestParams.put("iLastId", lastId);
                requestParams.put("iLimit", limit);
            }

            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success){
                try {
                    // The data field is parsed as a JSON array; each object becomes an
                    // InquiryTicket built for the current view mode and is appended to reports. If
                    // parsing fails partway, the items already added stay in the list.
                    dataArray = new JSONArray(response.get("data").toString());
                    loadedCount = loadedCount + dataArray.length();

                    for (int i=0; i<dataArray.length(); i++) {
                        JSONObject e = dataArray.getJSONObject(i);
                        InquiryTicket item = new InquiryTicket(e, isAdminView);
                        reports.add(item);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRListingFragment", "Fail to catch json data. ");
                }
            }else {
                Log.e("DRListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog opens only for loads that asked for it; onPostExecute uses the same flag
            // to close it.
            if (showProgress) {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is closed before the isAdded() check, so it is dismissed even when the
            // fragment has already left.
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            if (isAdded()){
                if (success) {
                    hasReportsLayout.setVisibility(View.VISIBLE);
                    noReportsLayout.setVisibility(View.GONE);

                    try {
                        // The first page (offset 0) binds a new adapter over the shared list.
                        // Later resident pages only notify the adapter already bound, because it
                        // holds the same list the new items were added to.
                        if (lastId == 0) {
                            if (isAdminView) {
                                adminAdapter = new AdminReportAdapter(getActivity(), reports);
                                reportListView.setAdapter(adminAdapter);
                                adminAdapter.notifyDataSetChanged();
                            }else {
                                residentAdapter = new ResidentReportAdapter(getActivity(), reports);
                                reportListView.setAdapter(residentAdapter);
                                residentAdapter.notifyDataSetChanged();
                            }
                        }else if (isAdminView) {
                            adminAdapter.notifyDataSetChanged();
                        }else {
                            residentAdapter.notifyDataSetChanged();
                        }

                        // Clears the paging guard so the scroll listener can ask for the next
                        // page.
                        isLoadingMore = false;

                        // Set again on every successful load. The clicked position indexes the
                        // current adapter's list, and the ticket id is handed to the details
                        // fragment.
                        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                InquiryTicket item = isAdminView ? adminAdapter.getItem(position) : residentAdapter.getItem(position);

                                Bundle args = new Bundle();
                                args.putString("fragment_from", "DRListingFragment");
                                args.putString("ticket_id", item.getTicketId()); //for details

                                Fragment fragment = new DefectReportDetailsFragment();
                                fragment.setArguments(args);

                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.hide(DefectReportListingFragment.this);
                                ft.add(R.id.frame_container, fragment);
                                ft.addToBackStack("DRListingFragment");
                                ft.commit();
                            }
                        });
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Reached when the request did not succeed; the message depends on whether the
                    // last refresh came from the filter screen.
                    if (isFromFilter) {
                        noReportsText.setText(getResources().getString(R.string.txt_no_defect_report_found_msg));
                    }else {
                        noReportsText.setText(getResources().getString(R.string.txt_no_defect_report_submitted));
                    }

                    // Residents switch to the empty state only if nothing has ever loaded. For
                    // example, if a third page request fails after 40 reports have loaded, the 40
                    // rows stay visible. Admins always switch to the empty state on failure.
                    if(!isAdminView) { //resident view
                        if (loadedCount == 0) {
                            hasReportsLayout.setVisibility(View.GONE);
                            noReportsLayout.setVisibility(View.VISIBLE);
                        }
                    }else { //admin view
                        hasReportsLayout.setVisibility(View.GONE);
                        noReportsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Binds resident rows that show the ticket number, creation date, status, and depending on the
     * status, a last-updated line, a reviewed-on line or a rate button. It reads directly from the
     * list it was given.
     */
    private class ResidentReportAdapter extends BaseAdapter{

        private ArrayList<InquiryTicket> items = new ArrayList<InquiryTicket>();
        public LayoutInflater inflater = null;
        private Context context;

        ResidentReportAdapter(Context c, ArrayList<InquiryTicket> i) {
            context = c;
            items = i;
            inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public InquiryTicket getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position, since the tickets expose no numeric id here.
            return i;
        }

        /**
         * Uses the view-holder pattern: a new row is inflated and its child views are stored in
         * the tag, while a recycled row takes its holder back from the tag.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View vi = view;
            ResidentViewHolder holder;

            try {
                if (view == null) {
                    vi = inflater.inflate(R.layout.list_single_defect_report_resident, null);

                    holder = new ResidentViewHolder();
                    holder.ticketIdText = (TextView) vi.findViewById(R.id.tv_ticket_id);
                    holder.dateText = (TextView) vi.findViewById(R.id.tv_date);
                    holder.lastUpdatedText = (TextView) vi.findViewById(R.id.tv_last_updated);
                    holder.reviewText = (TextView) vi.findViewById(R.id.tv_review);
                    holder.statusText = (TextView) vi.findViewById(R.id.tv_status);
                    holder.rateButton = (Button) vi.findViewById(R.id.btn_rate);
                    holder.lastUpdatedLayout = (LinearLayout) vi.findViewById(R.id.ll_last_updated);
                    holder.reviewLayout = (LinearLayout) vi.findViewById(R.id.ll_review);
                    holder.rateLayout = (LinearLayout) vi.findViewById(R.id.ll_rate);
                    vi.setTag(holder);
                } else {
                    holder = (ResidentViewHolder) vi.getTag();
                }

                final InquiryTicket item = getItem(i);
                String ticketNo = item.getTicketNo();
                String createdDate = item.getCreatedTime();
                String lastUpdatedDate = item.getModifiedTime();

                // A status outside the four known codes falls through to the final branch, which
                // shows "-" and hides all optional sections.
                String status = item.getStatus(); // N, IP, PS, TC - new, in progress, pending signature, closed
                String ratedStatus = "-";

                // ratedStatus keeps "-" when the ticket has no rating; otherwise it holds the
                // review date used in the reviewed-on text.
                if (item.getRating() != null) { // rated
                    ratedStatus = item.getRating().getReviewDate();
                }

                holder.ticketIdText.setText(ticketNo);
                holder.dateText.setText(createdDate);

                // Every branch sets the visibility of all three optional sections, because a
                // recycled row would otherwise keep the sections shown for the ticket it displayed
                // before.
                if (status.equalsIgnoreCase("N")) { //submitted/waiting
                    holder.statusText.setText(getResources().getString(R.string.txt_new));
                    holder.statusText.setTextColor(getResources().getColor(R.color.txt_error));
                    holder.lastUpdatedLayout.setVisibility(View.GONE); //hide last updated date time
                    holder.reviewLayout.setVisibility(View.GONE);
                    holder.rateLayout.setVisibility(View.GONE);

                }else if (status.equalsIgnoreCase("IP")) { //in progress
                    holder.statusText.setText(getResources().getString(R.string.txt_in_progress_dash));
                    holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_blacklist_text_color));
                    holder.lastUpdatedLayout.setVisibility(View.VISIBLE); //show last updated date time
                    // The placeholder "[date, time]" in the resource string is replaced with the
                    // ticket's modified time.
                    holder.lastUpdatedText.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", lastUpdatedDate));
                    holder.reviewLayout.setVisibility(View.GONE);
                    holder.rateLayout.setVisibility(View.GONE);

                }else if (status.equalsIgnoreCase("PS")) { //pending signature
                    holder.statusText.setText(getResources().getString(R.string.txt_pending_signature));
                    holder.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                    holder.lastUpdatedLayout.setVisibility(View.VISIBLE); //show last updated date time
                    holder.lastUpdatedText.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", lastUpdatedDate));
                    holder.reviewLayout.setVisibility(View.GONE);
                    holder.rateLayout.setVisibility(View.GONE);

                } else if (status.equalsIgnoreCase("TC")) { //completed/ended
                    holder.statusText.setText(getResources().getString(R.string.txt_closed));
                    holder.statusText.setTextColor(getResources().getColor(R.color.status_positive));
                    holder.lastUpdatedLayout.setVisibility(View.VISIBLE); //show last updated date time
                    holder.lastUpdatedText.setText(getResources().getString(R.string.txt_last_update_on).replace("[date, time]", lastUpdatedDate));

                    // A closed ticket with no rating shows the rate button. A rated one hides the
                    // button and shows the reviewed-on line only when the review date is not
                    // empty.
                    if (item.getRating() != null) {
                        holder.rateLayout.setVisibility(View.GONE);

                        if (TextUtils.isEmpty(item.getRating().getReviewDate())) {
                            holder.reviewLayout.setVisibility(View.GONE);
                        }else {
                            holder.reviewText.setText(getResources().getString(R.string.txt_reviewed_on).replace("[date, time]", ratedStatus));
                            holder.reviewLayout.setVisibility(View.VISIBLE);
                        }
                    }else {
                        holder.reviewLayout.setVisibility(View.GONE);
                        holder.rateLayout.setVisibility(View.VISIBLE);
                    }

                }else {
                    holder.statusText.setText("-");
                    holder.lastUpdatedLayout.setVisibility(View.GONE);
                    holder.reviewLayout.setVisibility(View.GONE);
                    holder.rateLayout.setVisibility(View.GONE);
                }

                // The listener is set again on every bind, so it always captures the ticket
                // currently shown in this row and not the one a recycled row showed before.
                holder.rateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("fragment_from", "DRListingFragment");
                        args.putString("ticket_id", item.getTicketId());

                        Fragment fragment = new RateReviewFragment();
                        fragment.setArguments(args);

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.hide(DefectReportListingFragment.this);
                        ft.add(R.id.frame_container, fragment);
                        ft.addToBackStack("DRListingFragment");
                        ft.commit();
                    }
                });

            }catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }

        private class ResidentViewHolder {
            TextView ticketIdText, dateText, statusText, lastUpdatedText, reviewText;
            Button rateButton;
            LinearLayout lastUpdatedLayout, reviewLayout, rateLayout;
        }
    }

    /**
     * Binds admin rows with the ticket number, date, unit, reporter, status and the number of days
     * the ticket has been open, with a singular or plural day label.
     */
    private class AdminReportAdapter extends BaseAdapter {

        private ArrayList<InquiryTicket> items = new ArrayList<InquiryTicket>();
        public LayoutInflater inflater = null;
        private Context context;

        AdminReportAdapter(Context c, ArrayList<InquiryTicket> i) {
            context = c;
            items = i;
            inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public InquiryTicket getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View vi = view;
            AdminViewHolder holder;

            try {
                if (view == null) {
                    vi = inflater.inflate(R.layout.list_single_defect_report_admin, null);

                    holder = new AdminViewHolder();
                    holder.ticketIdText = (TextView) vi.findViewById(R.id.tv_ticket_id);
                    holder.dateText = (TextView) vi.findViewById(R.id.tv_date);
                    holder.unitText = (TextView) vi.findViewById(R.id.tv_unit);
                    holder.reporterText = (TextView) vi.findViewById(R.id.tv_reporter);
                    holder.statusText = (TextView) vi.findViewById(R.id.tv_status);
                    holder.dayCountText = (TextView) vi.findViewById(R.id.tv_day);
                    holder.dayLabelText = (TextView) vi.findViewById(R.id.tv_day_text);
                    vi.setTag(holder);
                } else {
                    holder = (AdminViewHolder) vi.getTag();
                }

                // Every field set below is written on every bind, so recycled rows never keep text
                // or colours from an earlier ticket.
                final InquiryTicket item = getItem(i);
                String ticketNo = item.getTicketNo();
                String dateTime = item.getCreatedTime();
                String unit = item.getFormattedUnit();
                String reporter = item.getFormattedName();
                String status = item.getStatus(); // N, IP, PS, TC - new, in progress, pending signature, closed
                String dayTaken = item.getDayTaken();

                holder.ticketIdText.setText(ticketNo);
                holder.dateText.setText(dateTime);

                // An empty value or the literal text "null" is shown as "-"; the reporter check
                // below follows the same rule.
                if (!TextUtils.isEmpty(unit) && !unit.equalsIgnoreCase("null")) {
                    holder.unitText.setText(unit);
                }else {
                    holder.unitText.setText("-");
                }

                if (!TextUtils.isEmpty(reporter) && !reporter.equalsIgnoreCase("null")) {
                    holder.reporterText.setText(reporter);
                }else {
                    holder.reporterText.setText("-");
                }

                if (!TextUtils.isEmpty(dayTaken) && !dayTaken.equalsIgnoreCase("null")) {
                    // "0" and "1" take the singular label and any other count takes the plural;
                    // for example, "5" shows 5 with the plural label. A missing value shows 0 with
                    // the singular label.
                    if (dayTaken.equals("0") || dayTaken.equals("1")) {
                        holder.dayLabelText.setText(getResources().getString(R.string.txt_day));
                    }else {
                        holder.dayLabelText.setText(getResources().getString(R.string.txt_days));
                    }
                    holder.dayCountText.setText(dayTaken);
                }else {
                    holder.dayLabelText.setText(getResources().getString(R.string.txt_day));
                    holder.dayCountText.setText("0");
                }

                // The colour of the status text and of the day count both depend on the status;
                // unknown codes show "-" in the subtitle colour.
                if (status.equalsIgnoreCase("N")) { //submitted/waiting
                    holder.statusText.setText(getResources().getString(R.string.txt_new));
                    holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    holder.dayCountText.setTextColor(getResources().getColor(R.color.status_positive));

                }else if (status.equalsIgnoreCase("IP")) { //in progress
                    holder.statusText.setText(getResources().getString(R.string.txt_in_progress_dash));
                    holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                    holder.dayCountText.setTextColor(getResources().getColor(R.color.status_pending_text_color));

                }else if (status.equalsIgnoreCase("PS")) { //pending signature
                    holder.statusText.setText(getResources().getString(R.string.txt_pending_signature));
                    holder.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                    holder.dayCountText.setTextColor(getResources().getColor(R.color.black));

                }else if (status.equalsIgnoreCase("TC")) { //completed/ended
                    // Closed tickets show the close time in the status text, filled into the same
                    // "[date, time]" placeholder.
                    holder.statusText.setText(getResources().getString(R.string.txt_closed_on_date_time).replace("[date, time]", item.getCloseTime()));
                    holder.statusText.setTextColor(getResources().getColor(R.color.status_positive));
                    holder.dayCountText.setTextColor(getResources().getColor(R.color.black));

                }else {
                    holder.statusText.setText("-");
                    holder.statusText.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                    holder.dayCountText.setTextColor(getResources().getColor(R.color.black));
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }

        /**
         * Holds the child views of one admin row so a recycled row skips the findViewById lookups.
         */
        private class AdminViewHolder {
            TextView ticketIdText, dateText, unitText, reporterText, statusText, dayCountText, dayLabelText;
        }
    }
}
