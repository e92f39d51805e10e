/*
 * Shows resolved incident reports grouped by report type. Each time the view is created, and
 * whenever the refresh broadcast arrives, it checks connectivity and then runs a background task.
 * That task sends the session token and the derived role to the "getReportsByCategory" action with
 * type RESOLVED and parses the returned groups into reportItems. Back on the UI thread, the task
 * shows the total and binds the groups through ReportListAdapter, or shows a no-report message
 * instead. onCreate reads the session and registers the receiver that onDestroy unregisters.
 * Tapping a group hides the parent fragment and opens a ReportListingFragment for that group.
 */
package app.visitor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResolvedReportFragment extends Fragment {
    /**
     * Only ever reset to null when a load finishes; loadReports starts each task without storing
     * it here.
     */
    private LoadResolvedReportsTask reportTask = null;
    private ReportListAdapter reportAdapter;

    /**
     * Filled by the background task: dataArray is the whole "data" array, and typeArray is the
     * "type" array of its first element.
     */
    JSONArray dataArray,typeArray;

    private String token = "";
    private String userType = "";
    private String userId = "";
    private String companyId = "";
    private String userRole = "";
    /**
     * Scratch values overwritten for each group in the parse loop; after a load they hold the last
     * group's fields.
     */
    private String typeId,typeName,typeStatus,latestUpdateTime,reportCount;
    private String fragmentFromRoot = "";
    /**
     * Text of the first data element's "total", shown after the header label.
     */
    private String totalReports;

    /**
     * Written on the background thread by doInBackground and not read anywhere else in this class.
     */
    HashMap<String, Object> response;
    Boolean success;

    /**
     * Replaced with a fresh instance at the start of each doInBackground, so keys from an earlier
     * request are not carried over.
     */
    MultipartParams request = new MultipartParams();
    ProgressDialog progressDialog;

    /**
     * The one list shared by the task and the adapter. loadReports clears it, doInBackground
     * appends one map per group, and ReportListAdapter is built on this same list object.
     */
    ArrayList<HashMap<String, Object>> reportItems = new ArrayList<HashMap<String, Object>>();

    private LinearLayout descriptionLayout,noReportLayout;
    private TextView incidentCountView,noReportText;

    private SessionManager userPreferences;
    private ListView reportListView;

    private String latestReportTime;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ReportResolvedFragment", "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Matches only the refresh-listing action; onReceive compares against the same string.
     */
    private static IntentFilter createRefreshFilter(){
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.epicamera.vms.i_neighbour.refresh_report_listing");
        return refreshFilter;
    }

    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy, so refreshes
     * arrive for the whole life of the fragment, even while it is hidden.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReportResolvedFragment", "report received: "+ intent.getAction());
            // The filter admits only this action, so every delivery through this registration
            // passes the check and reloads the list.
            if (intent.getAction().equals("com.epicamera.vms.i_neighbour.refresh_report_listing")) {
                loadReports();
            }
        }

    };

    /**
     * Starts a load only when a network is available and the host is reachable. Otherwise it
     * dismisses the shared progress dialog and shows a non-cancelable message naming which check
     * failed.
     */
    public void loadReports(){
        if (CommonUtilities.isNetworkAvailable(getActivity()) ) {//check if have internet connection
            if (CommonUtilities.isHostReachable()) {
                // Cleared before the task starts so that a refresh replaces the previous groups
                // instead of appending duplicates after them.
                reportItems.clear();
                new LoadResolvedReportsTask(token, userRole).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {//no internet connection available
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and reused by every task run: onPreExecute shows it and onPostExecute
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());

        userPreferences = new SessionManager(getActivity().getApplicationContext());
        userPreferences.initialize();
        // get user data from session
        HashMap<String, String> user = userPreferences.getUserDetails();
        // Session keys read here: token, userid, companyid and usertype. Only token and usertype
        // feed the request and the click handler.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        if(userType.equalsIgnoreCase("Owner")){
        }
        if(userType.equalsIgnoreCase("Staff")){
        }
        // Maps the session user type to the role sent as sUserType, ignoring case. RESIDENT and
        // RESIDENTOWNER become RESIDENT, while COMMITTEE, STAFF, OWNER and COMMUNITY become ADMIN.
        // Any other value keeps the empty string, and that is what gets sent.
        if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
            userRole = "RESIDENT";

        }else if(userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")){
            userRole = "ADMIN";
        }

        // Arguments are optional. Only FRAGMENT_FROM_ROOT is kept, and it is passed on unchanged
        // in the bundle built when a row is tapped.
        Bundle bundle = getArguments();
        String fromFragment;
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d("ReportResolvedFragment","bundle: "+bundle);
        }

        // Pairs with unregisterReceiver in onDestroy; both use the activity returned by
        // getActivity().
        getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be looked up before loadReports runs, because onPostExecute writes to
        // these fields.
        View rootView = inflater.inflate(R.layout.fragment_report_new, container, false);

        descriptionLayout = rootView.findViewById(R.id.ll_description);
        descriptionLayout.setBackgroundColor(Color.parseColor("#e7e7e7"));
        incidentCountView = rootView.findViewById(R.id.tv_incident_count);
        noReportLayout = rootView.findViewById(R.id.ll_no_report);
        noReportText = rootView.findViewById(R.id.tv_no_report);

        reportListView = rootView.findViewById(R.id.lvReport);

        loadReports();

        return rootView;
    }

    /**
     * Fetches resolved report groups off the UI thread. Results travel through the outer
     * fragment's fields (reportItems, totalReports), and onPostExecute turns the Boolean result
     * into either the list or the empty message.
     */
    public class LoadResolvedReportsTask extends AsyncTask<Void, Void, Boolean> {
        WebServiceClient api = new WebServiceClient();
        private final String action;
        private final String token;
        private final String reportType;
        private final String userType;

        /**
         * The action name and the RESOLVED report type are fixed; only the token and the role vary
         * between runs.
         */
        LoadResolvedReportsTask(String sToken, String userTypeParam) {
            action = "getReportsByCategory";
            token = sToken;
            userType = userTypeParam;
            reportType = "RESOLVED";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            request = new MultipartParams();
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("sUserType", userType);
            request.putString("sType", reportType);

            response = api.send(request);
            // The "success" entry is read as text, so only a case-insensitive "true" counts as
            // success and any other value gives false.
            success = Boolean.parseBoolean(response.get("success").toString());


            if (success) {
                try {
                    // Expected shape: "data" is an array whose first element holds "total" plus a
                    // "type" array, and each entry of that array carries typeId, typeName,
                    // typeStatus, latestReportTime, latestUpdateTime and count.
                    dataArray = new JSONArray(response.get("data").toString());

                    JSONObject primaryResp = dataArray.getJSONObject(0);
                    totalReports = primaryResp.getString("total");

                    typeArray = new JSONArray(primaryResp.get("type").toString());

                    // Each type entry becomes one row in server order; for example, three entries
                    // add three maps to reportItems.
                    for (int i = 0; i < typeArray.length(); i++) {
                        JSONObject reportObj = typeArray.getJSONObject(i);

                        typeId = reportObj.getString("typeId");
                        typeName = reportObj.getString("typeName");
                        typeStatus = reportObj.getString("typeStatus");
                        latestReportTime = reportObj.getString("latestReportTime");
                        latestUpdateTime = reportObj.getString("latestUpdateTime");
                        reportCount = reportObj.getString("count");

                        HashMap<String, Object> report = new HashMap<String, Object>();

                        report.put("typeId",typeId);
                        report.put("typeName",typeName);
                        report.put("typeStatus",typeStatus);
                        report.put("latestReportTime",latestReportTime);
                        report.put("latestUpdateTime",latestUpdateTime);
                        report.put("count",reportCount);

                        reportItems.add(report);
                    }
                } catch (JSONException e) {
                    Log.e("ReportResolvedFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("ReportResolvedFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user and has a transparent window background.
            // The custom layout is set after show() so that it replaces the content ProgressDialog
            // installs when first shown.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed before the isAdded check, so it closes even when the fragment
            // has been detached in the meantime.
            reportTask = null;
            progressDialog.dismiss();

            // Resources and views are touched only while the fragment is still attached to its
            // activity.
            if (isAdded()) {
                if (success) {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    // Label, one space, then the total; for example, a total of "12" is shown as
                    // the label followed by " 12".
                    incidentCountView.setText(getResources().getString(R.string.txt_total_resolved_report)+" "+totalReports);

                    noReportLayout.setVisibility(View.GONE);

                    reportListView.setVisibility(View.VISIBLE);

                    try {
                        // The from and to arrays are empty, so SimpleAdapter binds nothing itself
                        // and every row is filled by ReportListAdapter.getView.
                        reportAdapter  = new ReportListAdapter(
                                getActivity(),
                                reportItems,
                                R.layout.list_group_common,
                                new String[]{
                                }, new int[]{
                        });

                        reportListView.setAdapter(reportAdapter);
                        reportListView.setTextFilterEnabled(true);

                        reportAdapter.notifyDataSetChanged();

                        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int selectedIndex, long l) {
                                // Passes the raw session user type, not the derived userRole.
                                CommonUtilities.applyUserType(getActivity(), ResolvedReportFragment.this.userType);
                                // getItem returns the map that doInBackground built for that
                                // position in reportItems.
                                HashMap<String, Object> selected = (HashMap<String, Object>) reportAdapter.getItem(selectedIndex);

                                final String sTypeId = (String) selected.get("typeId");
                                final String sTypeName = (String) selected.get("typeName");
                                final String sTypeStatus = (String) selected.get("typeStatus");
                                final String sLatestReportTime = (String) selected.get("latestReportTime");
                                final String sLatestUpdateTime = (String) selected.get("latestUpdateTime");
                                final String sCount = (String) selected.get("count");

                                Bundle bundle = new Bundle();

                                bundle.putString("typeId", sTypeId);
                                bundle.putString("typeName", sTypeName);
                                bundle.putString("typeStatus",sTypeStatus);
                                bundle.putString("latestReportTime",sLatestReportTime);
                                bundle.putString("latestUpdateTime",sLatestUpdateTime);
                                bundle.putString("count",sCount);
                                bundle.putString("FRAGMENT_FROM", "ReportResolvedFragment");
                                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                // Tells ReportListingFragment which category of reports to list
                                // for the chosen group.
                                bundle.putString("type", "RESOLVED");

                                Fragment fragment = new ReportListingFragment();
                                fragment.setArguments(bundle);

                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // This hides the parent fragment, not this one, so the fragment
                                // must be nested in a parent. The back-stack entry lets Back
                                // remove the listing and show the parent again.
                                fragmentTransaction.hide(getParentFragment());
                                fragmentTransaction.add(R.id.frame_container, fragment);
                                fragmentTransaction.addToBackStack("ReportResolvedFragment");
                                fragmentTransaction.commit();
                            }
                        });

                    } catch (Exception e) {
                        Log.e("ReportResolvedFragment", "Error :" + e.getMessage());
                    }
                } else {
                    // When the server does not report success, the header and list are hidden and
                    // the resolved-report empty message is shown.
                    descriptionLayout.setVisibility(View.GONE);
                    reportListView.setVisibility(View.GONE);

                    noReportLayout.setVisibility(View.VISIBLE);
                    noReportText.setText(getResources().getString(R.string.txt_no_resolved_incident_report_msg));

                }
            }
        }
    }

    /**
     * Renders one row per report group using a view holder. It keeps the same list object it was
     * given so that the rows reflect reportItems.
     */
    public class ReportListAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;

        public ReportListAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            new ArrayList<HashMap<String, Object>>();
            this.context = context;
            // The cast requires an ArrayList of HashMap; reportItems satisfies it.
            this.items = (ArrayList<HashMap<String, Object>>)items;
            this.inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("ReportResolvedFragment", "reportList: " + this.items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and tagged with its holder, while a recycled row reuses the
            // holder stored in its tag.
            ReportViewHolder holder = null;
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_report_new, null);
                    holder = new ReportViewHolder();

                    final ProgressBar progressBar = convertView.findViewById(R.id.pb_photo);

                    holder.titleText = convertView.findViewById(R.id.tv_report_title);
                    holder.latestDateText = convertView.findViewById(R.id.tv_latest_date);
                    holder.latestUpdateText = convertView.findViewById(R.id.tv_latest_update);
                    holder.countText = convertView.findViewById(R.id.tv_count);
                    holder.countText.setTextColor(Color.parseColor("#666666"));

                    holder.swipeLayout = convertView.findViewById(R.id.sl_reveal);
                    // Swiping is turned off for every row, so the reveal layout stays closed.
                    holder.swipeLayout.setSwipeEnabled(false);

                    convertView.setTag(holder);

                } else {
                    holder = (ReportViewHolder) convertView.getTag();
                }

                // Values come from the maps filled in doInBackground, all stored as strings.
                HashMap<String, Object> report = (HashMap<String, Object>) getItem(position);

                final String setTypeName = (String) report.get("typeName");
                String setTypeStatus = (String) report.get("typeStatus");
                String setLatestReportTime = (String) report.get("latestReportTime");
                String setLatestUpdateTime = (String) report.get("latestUpdateTime");
                String setCount = (String) report.get("count");

                holder.titleText.setText(setTypeName);

                //set title color
                if(setTypeStatus.equalsIgnoreCase("HIGH")){
                    (holder.titleText).setTextColor(Color.parseColor("#f00000"));
                }else if(setTypeStatus.equalsIgnoreCase("MEDIUM")){
                    (holder.titleText).setTextColor(Color.parseColor("#f8ae0d"));
                }else if(setTypeStatus.equalsIgnoreCase("LOW")){
                    (holder.titleText).setTextColor(Color.parseColor("#31d912"));
                }

                // Empty values and the text "null" show a dash; anything else is passed to
                // formatDateTime.
                if(!setLatestReportTime.equalsIgnoreCase("null") && !setLatestReportTime.equalsIgnoreCase("")) {
                    holder.latestDateText.setText(getResources().getString(R.string.txt_latest_report)+" " + CommonUtilities.formatDateTime(setLatestReportTime));
                }else{
                    holder.latestDateText.setText(getResources().getString(R.string.txt_latest_report)+" -");
                }

                if(!setLatestUpdateTime.equalsIgnoreCase("null") && !setLatestUpdateTime.equalsIgnoreCase("")) {
                    holder.latestUpdateText.setText(getResources().getString(R.string.txt_latest_update)+" " + CommonUtilities.formatDateTime(setLatestUpdateTime));
                }else{
                    holder.latestUpdateText.setText(getResources().getString(R.string.txt_latest_update)+" -");
                }

                // The count is shown exactly as the server sent it.
                holder.countText.setText(setCount);
            } catch (Exception e) {
                Log.e("CustomReportAdapter", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ReportViewHolder {
            TextView titleText, countText, latestDateText, latestUpdateText;
            SwipeLayout swipeLayout;
        }
    }
}
