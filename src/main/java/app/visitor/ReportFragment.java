/*
 * Shows report categories from a web service, one row per category with its name coloured by
 * status, its latest report and update times, and a count. onCreate reads the session, maps the
 * user type to an access level and registers a refresh receiver. View creation and each matching
 * broadcast call loadReports. loadReports checks the network and device, clears the shared
 * reportItems list and starts ReportLoadTask. The task fills reportItems off the main thread, then
 * binds a ReportAdapter over that same list and makes each row tap open a ReportListingFragment.
 * onCreate must run first so token and accessLevel are set before the first load.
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

/**
 * Holds its state in fields shared between the fragment and its two inner classes, so the
 * background task writes values that the main-thread callbacks read later.
 */
public class ReportFragment extends Fragment {
    private static final String TAG = ReportFragment.class.getSimpleName();
    /**
     * token and accessLevel stay empty until onCreate fills them from the session, and both are
     * sent with every report request.
     */
    private String token = "";
    private String userType = "";
    private String accessLevel="";
    private String rootFragment="";
    private ReportLoadTask loadTask;
    SessionManager session;
    private LinearLayout descriptionLayout,noReportLayout;
    private ListView reportList;
    private TextView incidentCountView;
    private TextView noReportView;
    HashMap<String, Object> response;
    MultipartParams request = new MultipartParams();
    ReportAdapter adapter ;
    /**
     * Scratch fields overwritten on each pass of the parsing loop; only total is read afterwards,
     * in onPostExecute.
     */
    JSONArray dataArray,typeArray;
    String total,typeId,typeName,typeStatus,latestReportTime,latestUpdateTime,count;
    Boolean success;
    ProgressDialog pDialog;
    /**
     * The adapter is given this same list object, so clearing or appending here changes what the
     * list view shows.
     */
    ArrayList<HashMap<String, Object>> reportItems = new ArrayList<HashMap<String, Object>>();

    /**
     * Builds a filter for one action, the same string onReceive compares against.
     */
    private static IntentFilter refreshFilter()
    {
        // Set up communication filter
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.epicamera.vms.i_neighbour.refresh_report_listing");
        return filter;
    }
    // Receives refresh broadcasts for the report listing
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "report received: " + intent.getAction());
            // Only this action reloads the list; any other action delivered here is logged and
            // ignored.
            if (intent.getAction().equals("com.epicamera.vms.i_neighbour.refresh_report_listing"))
            {
                // Reload the reports list
                loadReports();
            }

        }
    };

    @Override
    public void onDestroy() {
        // Unregistering here balances the registration done in onCreate, so each instance's
        // receiver is added and removed once.
        super.onDestroy();
        Log.d(TAG, "DESTROY");
        // Unregister from Broadcasts
        getActivity().unregisterReceiver(refreshReceiver);

    }

    /**
     * Starts a reload only when a network is available and the device check passes; otherwise it
     * shows an error dialog and leaves the current rows untouched.
     */
    public void loadReports()
    {
        boolean isConnected = CommonUtilities.isNetworkAvailable(getActivity());
        if (isConnected) {
            boolean isDeviceCheckResult = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceCheckResult) {
                // Clearing must come before the task starts because the task only appends, so
                // without it each reload would add rows after the previous ones.
                reportItems.clear();
                // The access level goes into the task's userType slot, so sUserType is RESIDENT,
                // ADMIN or an empty string when the user type matched neither group.
                new ReportLoadTask(token,accessLevel).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else {
                // Dismisses the dialog managed by CommonUtilities, not this fragment's pDialog,
                // which only the task shows and dismisses.
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(),message,false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(),message,false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog is created per fragment and reused by every ReportLoadTask it starts.
        pDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");
        // The comparison ignores case, so "residentOwner" gives RESIDENT and "staff" gives ADMIN;
        // any other type leaves accessLevel empty.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            accessLevel = "RESIDENT";
        }
        else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")){
            accessLevel = "ADMIN";
        }
        if(userType.equalsIgnoreCase("Owner")){

        }
        else if(userType.equalsIgnoreCase("Staff")){

        }
        // With no arguments rootFragment stays empty; otherwise it is passed on as
        // FRAGMENT_FROM_ROOT when a row is tapped.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String fromFragment = arguments.getString("FRAGMENT_FROM");
            rootFragment = arguments.getString("FRAGMENT_FROM_ROOT");

            Log.d(TAG, "bundle: " + arguments);

        }
        // Register for Broadcasts
        getActivity().registerReceiver(refreshReceiver, refreshFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_new, container, false);

        descriptionLayout = (LinearLayout) view.findViewById(R.id.ll_description);
        descriptionLayout.setBackgroundColor(Color.parseColor("#ffd3d4"));
        incidentCountView = (TextView) view.findViewById(R.id.tv_incident_count);
        noReportLayout = (LinearLayout) view.findViewById(R.id.ll_no_report);
        noReportView = (TextView) view.findViewById(R.id.tv_no_report);
        reportList = (ListView) view.findViewById(R.id.lvReport);

        // The load starts only after every view field is bound, because onPostExecute writes to
        // those fields.
        loadReports();

        return view;

    }

    /**
     * Passed empty from and to arrays, so SimpleAdapter binds no fields itself; getView fills
     * every row from the item map.
     */
    public class ReportAdapter extends SimpleAdapter implements Filterable {
        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<HashMap<String, Object>> reportItems=new ArrayList<HashMap<String, Object>>();

        public ReportAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            reportItems = new ArrayList<HashMap<String, Object>>();
            this.context = context;

            // Keeps a reference to the caller's list rather than a copy, so rows added to the
            // fragment's reportItems show up here.
            reportItems = (ArrayList) data;
            inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d(TAG,"reportList: "+reportItems);
        }

        /**
         * Caches a row's child views in its tag so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            TextView titleView;
            TextView dateView;
            TextView updateView;
            TextView countView;
            SwipeLayout swipeLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                ViewHolder holder = null;
                // A null convertView means no row can be recycled, so a new row is inflated and
                // its holder built; otherwise the stored holder is reused.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_report_new, null);
                    holder = new ViewHolder();
                    ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    // initiate the views for data
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_report_title);
                    holder.dateView = (TextView) convertView.findViewById(R.id.tv_latest_date);
                    holder.updateView = (TextView) convertView.findViewById(R.id.tv_latest_update);
                    holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
                    holder.swipeLayout = (SwipeLayout)convertView.findViewById(R.id.sl_reveal);
                    // Swiping is switched off for every row, so the swipe layout only acts as a
                    // container.
                    holder.swipeLayout.setSwipeEnabled(false);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // get latest data
                HashMap<String, Object> itemDataHashMap = (HashMap<String, Object>) getItem(position);

                // get data
                String sTypeName = (String) itemDataHashMap.get("typeName");
                String sTypeStatus = (String) itemDataHashMap.get("typeStatus");
                String sLatestReport = (String) itemDataHashMap.get("latestReportTime");
                String sLatestUpdate = (String) itemDataHashMap.get("latestUpdateTime");
                String sCount = (String) itemDataHashMap.get("count");

                // populate data
                holder.titleView.setText(sTypeName);
                // setting report status
                if(sTypeStatus.equalsIgnoreCase("HIGH")){
                    holder.titleView.setTextColor(Color.parseColor("#f00000"));
                }
                else if(sTypeStatus.equalsIgnoreCase("MEDIUM")){
                    holder.titleView.setTextColor(Color.parseColor("#f8ae0d"));
                }
                else if(sTypeStatus.equalsIgnoreCase("LOW")){
                    holder.titleView.setTextColor(Color.parseColor("#31d912"));
                }

                // set latest report time
                if(!sLatestReport.equalsIgnoreCase("null") && !sLatestReport.equalsIgnoreCase(""))
                    holder.dateView.setText(getResources().getString(R.string.txt_latest_report)+" "+CommonUtilities.formatDateTimeSame(sLatestReport));
                else
                    holder.dateView.setText(getResources().getString(R.string.txt_latest_report)+" -");

                // set latest update time
                if(!sLatestUpdate.equalsIgnoreCase("null") && !sLatestUpdate.equalsIgnoreCase(""))
                    holder.updateView.setText(getResources().getString(R.string.txt_latest_update)+" "+CommonUtilities.formatDateTimeSame(sLatestUpdate));
                else
                    holder.updateView.setText(getResources().getString(R.string.txt_latest_update)+" -");

                // set count
                holder.countView.setText(sCount);

            } catch (Exception e) {
                Log.e("CustomReportAdapter", "Error :" + e.getMessage());
            }

            return convertView;
        }
    }

    public class ReportLoadTask extends AsyncTask<Void, Void, Boolean> {
        WebServiceClient apiClient = new WebServiceClient();
        /**
         * Names the server operation; it is also used as the prefix in the error logs below.
         */
        private final String action = "getReportsByCategory";
        private final String token,userType;
        private final String reportType;

        ReportLoadTask(String token, String userType) {
            this.token = token;
            this.userType = userType;
            // The type is fixed to IN_PROGRESS, the same value put in the bundle as "type" when a
            // row is tapped.
            this.reportType = "IN_PROGRESS";
        }
        @Override
        protected Boolean doInBackground(Void... param) {
            // build request parameters
            request = new MultipartParams();
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("sUserType", userType);
            request.putString("sType", reportType);

            // The call runs here in doInBackground, so it keeps the network work off the main
            // thread.
            response = apiClient.send(request);

            // Parses the text of the success entry, so "true" in any case gives true and any other
            // text gives false; the result is also stored in the outer field.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Only the first element of data is read; it must hold a total and a type
                    // array whose entries each carry the six keys read below.
                    JSONObject responseObj = dataArray.getJSONObject(0);

                    total = responseObj.getString("total");
                    typeArray = new JSONArray(responseObj.get("type").toString());


                    // Each type entry becomes one map in reportItems, so a type array of three
                    // entries gives three rows.
                    for (int i = 0; i < typeArray.length(); i++) {
                        JSONObject typeObj = typeArray.getJSONObject(i);

                        typeId = typeObj.getString("typeId");
                        typeName = typeObj.getString("typeName");
                        typeStatus = typeObj.getString("typeStatus");
                        latestReportTime = typeObj.getString("latestReportTime");
                        latestUpdateTime = typeObj.getString("latestUpdateTime");
                        count = typeObj.getString("count");

                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("typeId", typeId);
                        item.put("typeName", typeName);
                        item.put("typeStatus", typeStatus);
                        item.put("latestReportTime", latestReportTime);
                        item.put("latestUpdateTime", latestUpdateTime);
                        item.put("count", count);

                        reportItems.add(item);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
            pDialog.show();

            // Set after show, so the loading indicator layout replaces the dialog's default
            // content.
            pDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadTask = null;

            // The dialog is dismissed before the isAdded() check, so it closes whether or not the views
            // get updated.
            pDialog.dismiss();

            // Views and resources are touched only while the fragment is still attached to its
            // activity.
            if (isAdded()) {
                // Reads the outer success field written in doInBackground, which holds the same
                // value as the parameter.
                if (ReportFragment.this.success)
                {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    incidentCountView.setText(getResources().getString(R.string.txt_total_pending_report)+" "+total);
                    noReportLayout.setVisibility(View.GONE);
                    reportList.setVisibility(View.VISIBLE);

                    try {

                        // A new adapter is built on each successful load over the same reportItems
                        // list.
                        ReportFragment.this.adapter = new ReportAdapter(getActivity(),reportItems,R.layout.list_group_common,new String[]{},new int[]{});

                        reportList.setAdapter(ReportFragment.this.adapter);
                        reportList.setTextFilterEnabled(true);

                        adapter.notifyDataSetChanged();

                        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Navigation uses the raw user type from the session, not the
                                // access level sent to the server.
                                CommonUtilities.navigateToHomeByRole(getActivity(),ReportFragment.this.userType);

                                // get data
                                HashMap<String, Object> mapData=(HashMap<String, Object>)adapter.getItem(position);
                                // get data
                                String sTypeId = (String) mapData.get("typeId");
                                String sTypeName = (String) mapData.get("typeName");
                                String sTypeStatus = (String) mapData.get("typeStatus");
                                String sLatestReport = (String) mapData.get("latestReportTime");
                                String sLatestUpdate = (String) mapData.get("latestUpdateTime");
                                String sCount = (String) mapData.get("count");
                                // set bundle
                                Bundle bundle = new Bundle();
                                bundle.putString("typeId", sTypeId);
                                bundle.putString("typeName", sTypeName);
                                bundle.putString("typeStatus", sTypeStatus);
                                bundle.putString("latestReportTime", sLatestReport);
                                bundle.putString("latestUpdateTime", sLatestUpdate);
                                bundle.putString("count", sCount);

                                bundle.putString("FRAGMENT_FROM",TAG);
                                bundle.putString("FRAGMENT_FROM_ROOT", rootFragment);
                                bundle.putString("type","IN_PROGRESS");

                                Fragment reportListingFragment = new ReportListingFragment();
                                reportListingFragment.setArguments(bundle);

                                // Hides the parent fragment, so this fragment must be nested, and
                                // adds the listing into frame_container; the back stack entry
                                // named TAG lets the back press undo both steps.
                                androidx.fragment.app.FragmentTransaction fT = getActivity().getSupportFragmentManager().beginTransaction();
                                fT.hide(ReportFragment.this.getParentFragment());
                                fT.add(R.id.frame_container, reportListingFragment);
                                fT.addToBackStack(TAG);
                                fT.commit();
                            }
                        });
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error :"+e.getMessage());
                    }
                }
                else
                {
                    // Shown when the server reports no success: the summary and list are hidden
                    // and the no-report message is shown.
                    descriptionLayout.setVisibility(View.GONE);
                    reportList.setVisibility(View.GONE);
                    noReportLayout.setVisibility(View.VISIBLE);
                    noReportView.setText(getResources().getString(R.string.txt_no_incident_report));
                }
            }
        }

    }
}
