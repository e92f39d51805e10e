/*
 * Shows a searchable, two-group expandable list of incident reports for one incident type and
 * opens a detail screen when a row is tapped. onCreate reads the session and the fragment
 * arguments and picks an access level. onCreateView binds the views and starts the first load.
 * Each ReportLoadTask clears the shared group and child collections, calls the web service off the
 * main thread, fills those collections from the JSON, and then builds a new ReportAdapter over
 * them. Search and a refresh broadcast both start a new task with the same parameters; only the
 * keyword differs.
 */
package app.visitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListingFragment extends Fragment {
    private ImageButton backButton;
    private TextView hostNameText;
    private EditText searchInput;
    private LinearLayout visitorLayout, noReportLayout;
    private ExpandableListView reportListView;
    ProgressDialog progressDialog;
    private SessionManager session;
    /**
     * token comes from the session; typeId, type and typeName come from the arguments; accessType
     * is derived from userType and stays "" when userType matches neither role list in onCreate.
     */
    private String token = "", typeId, userType = "", accessType = "", typeName, type;
    /**
     * Written by doInBackground and read again in onPostExecute, so the result of the last
     * finished task decides what the list shows.
     */
    HashMap<String, Object> response;
    Boolean success;
    MultipartParams requestParams = new MultipartParams();
    ReportLoadTask reportTask;
    /**
     * Parsed copies of the response arrays; each new task overwrites them.
     */
    JSONArray dataArray, myReportArray, otherReportArray;
    /**
     * Passed through unchanged to the detail screen's arguments so that screen knows which root
     * screen the flow began from.
     */
    private String fromRootFragment = "";

    /**
     * Scratch fields that each loop pass overwrites; only the per-row maps built from them reach
     * the adapter.
     */
    private String myReportId, myCaseId, myIncidentName, myLocationRemark, myLocation, myReportStatus, myResolvedTime, myCreatedTime;
    private String otherReportId, otherCaseId, otherIncidentName, otherLocationRemark, otherLocation, otherReportStatus, otherResolvedTime, otherCreatedTime;

    /**
     * Row lists for the two groups; the same list objects are stored as values in childMap, so
     * clearing them also empties what the adapter shows.
     */
    ArrayList<HashMap<String, Object>> myReportList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> otherReportList = new ArrayList<HashMap<String, Object>>();

    ReportAdapter adapter;

    /**
     * groupList holds one map per group with a single "groupTitle" entry, and childMap maps that
     * same title string to its rows. Each title in groupList needs a key in childMap, because the
     * adapter finds children by title.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap = new HashMap<>();
    boolean searchTriggered;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // init() must run before getUserDetails() so the returned map holds the stored login
        // values.
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userType =  user.get("usertype");
        String residentID =  user.get("userid");
        String userName =  user.get("username");
        String condoId =  user.get("condoid");
        String companyId =  user.get("companyid");
        String userPhoto =  user.get("userphoto");

        if(userType.equalsIgnoreCase("Owner")){

        }else if(userType.equalsIgnoreCase("Staff")){

        }

        // Roles map to the two access levels sent as sUserType: RESIDENT and RESIDENTOWNER become
        // "RESIDENT"; COMMITTEE, STAFF, OWNER and COMMUNITY become "ADMIN". The session has to
        // supply a usertype, since equalsIgnoreCase is called on it.
        if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
            accessType="RESIDENT";
        }
        else if(userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")){
            accessType="ADMIN";
        }


        // Arguments give the incident type id and name used in the request, in the header and in
        // the adapter's "Others" check. They also give the root-screen marker that is forwarded on
        // navigation.
        Bundle bundle = getArguments();

        if (bundle != null) {
            typeId = bundle.getString("typeId");
            type = bundle.getString("type");
            typeName = bundle.getString("typeName");
            String fragmentFrom = bundle.getString("FRAGMENT_FROM");
            String beforeFragmentFrom = bundle.getString("fragment_before");
            fromRootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("ReportListingFragment","bundle: "+bundle);
        }

        // Register receiver
        this.getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;
        rootView = inflater.inflate(R.layout.fragment_report_listing_new, container, false);
        bindViews(rootView);
        setListeners();
        // Loading starts only after bindViews, because onPostExecute writes to reportListView and
        // noReportLayout.
        refreshReports();
        return rootView;
    }

    public void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        // Header shows the incident type name taken from the arguments.
        hostNameText.setText(typeName);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        noReportLayout = (LinearLayout)  view.findViewById(R.id.ll_no_report);
        visitorLayout = (LinearLayout)  view.findViewById(R.id.ll_visitor);
        reportListView = (ExpandableListView)  view.findViewById(R.id.lv_report);

        searchInput.setHint(getResources().getString(R.string.txt_search));
    }

    public void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to whatever the back stack last recorded, such as this list after a
                // detail screen is closed.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is matched, so one Enter press runs one search instead of two,
                // once for key-down and once for key-up. Returning true consumes the key so the
                // text field does not handle the Enter itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchTriggered = true;
                        searchReports();
                        hideKeyboard(v);
                        return true;
                    }
                }
                return false;
            }
        });

        // Returning false lets the touch continue to normal handling after the keyboard is hidden.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        reportListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                //close keyboard if still-on and user scrolls the listview
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
    }


    /**
     * Hides the soft keyboard for the window that view v belongs to; any view in the fragment's
     * window works.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * One request and render cycle. The constructor fixes all request parameters, so a later
     * search creates a new task instead of changing this one.
     */
    public class ReportLoadTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action = "getReports2";
        private final String token,incidentId,userType,reportType,keyword;

        ReportLoadTask(String token,String incidentId,String userType,String type,String searchKey){
            this.token = token;
            this.incidentId = incidentId;
            this.userType = userType;
            this.reportType = type;
            this.keyword = searchKey;
        }

        /**
         * Runs on the main thread before the request. Clearing the shared collections and
         * notifying the old adapter keeps stale rows from showing while the new results load. The
         * dialog is made non-cancelable, and its custom loading layout is set after show().
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groupList.clear();
            childMap.clear();
            myReportList.clear();
            otherReportList.clear();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }


            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh parameter set for each run, so fields from an earlier task never leak into
            // this request.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iIncidentId", incidentId);
            requestParams.putString("sUserType", userType);
            requestParams.putString("sType", reportType);


            // Empty for a refresh and the typed text for a search.
            requestParams.putString("sKeyword", keyword);

            response = apiClient.send(requestParams);
            // parseBoolean treats only "true", in any case, as success; any other text counts as
            // failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // The data value is a JSON array of objects. Each object holds "My Report" and
                    // "Others", and each of those is either null or an array of report objects in
                    // JSON text.
                    dataArray = new JSONArray(response.get("data").toString());
                    String myReports = "";
                    String othersReports = "";

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);

                        // getString turns a JSON null into the text "null", so this check skips
                        // groups the server sent as null.
                        if(!jsonObject.getString("My Report").equals("null")) {
                            myReports = jsonObject.getString("My Report");
                        }

                        if (!myReports.equals("")) {

                            myReportArray = new JSONArray(myReports);

                            for (int m = 0; m < myReportArray.length(); m++) {
                                JSONObject jsonObject1 = myReportArray.getJSONObject(m);

                                // getString throws when a field is missing, and the catch below
                                // then ends parsing with whatever rows were added so far.
                                myReportId = jsonObject1.getString("reportid");
                                myCaseId = jsonObject1.getString("caseid");
                                myIncidentName = jsonObject1.getString("incidentname");
                                myLocationRemark = jsonObject1.getString("locationremark");
                                myLocation = jsonObject1.getString("location");
                                myReportStatus = jsonObject1.getString("reportstatus");
                                myResolvedTime = jsonObject1.getString("resolvedtime");
                                myCreatedTime = jsonObject1.getString("createdtime");

                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("reportid", myReportId);
                                hashMap.put("caseid", myCaseId);
                                hashMap.put("incidentname", myIncidentName);
                                hashMap.put("locationremark", myLocationRemark);
                                hashMap.put("location", myLocation);
                                hashMap.put("reportstatus", myReportStatus);
                                hashMap.put("resolvedtime", myResolvedTime);
                                hashMap.put("createdtime", myCreatedTime);

                                myReportList.add(hashMap);
                            }
                            // Adds the group header with the localized title, and that title also
                            // becomes the childMap key. For example, one data element with three
                            // own reports gives one "My Report" group that maps to a three-row
                            // list.
                            if(dataArray.length() > 0) {
                                HashMap<String, Object> hashMap = new HashMap<>();
                                String title = getResources().getString(R.string.txt_my_report);
                                hashMap.put("groupTitle", title);
                                groupList.add(hashMap);
                                // Stores the list object itself, so rows already in myReportList
                                // belong to this group.
                                childMap.put(title, myReportList);
                            }
                        }
                        // Same handling as the own-report branch, but it builds the "Others" group
                        // from otherReportList.
                        if(!jsonObject.getString("Others").equals("null")) {
                            othersReports = jsonObject.getString("Others");
                        }
                        if(!othersReports.equals("")) {

                            otherReportArray = new JSONArray(othersReports);

                            for (int n = 0; n < otherReportArray.length(); n++) {
                                JSONObject jsonObject2 = otherReportArray.getJSONObject(n);

                                otherReportId = jsonObject2.getString("reportid");
                                otherCaseId = jsonObject2.getString("caseid");
                                otherIncidentName = jsonObject2.getString("incidentname");
                                otherLocationRemark = jsonObject2.getString("locationremark");
                                otherLocation = jsonObject2.getString("location");
                                otherReportStatus = jsonObject2.getString("reportstatus");
                                otherResolvedTime = jsonObject2.getString("resolvedtime");
                                otherCreatedTime = jsonObject2.getString("createdtime");

                                HashMap<String, Object> hashMap1 = new HashMap<>();
                                hashMap1.put("reportid", otherReportId);
                                hashMap1.put("caseid", otherCaseId);
                                hashMap1.put("incidentname", otherIncidentName);
                                hashMap1.put("locationremark", otherLocationRemark);
                                hashMap1.put("location", otherLocation);
                                hashMap1.put("reportstatus", otherReportStatus);
                                hashMap1.put("resolvedtime", otherResolvedTime);
                                hashMap1.put("createdtime", otherCreatedTime);

                                otherReportList.add(hashMap1);
                            }
                            if(dataArray.length() > 0) {
                                HashMap<String, Object> hashMap1 = new HashMap<>();
                                String title = getResources().getString(R.string.txt_other_report);
                                hashMap1.put("groupTitle", title);
                                groupList.add(hashMap1);
                                childMap.put(title, otherReportList);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only logged; success stays true, so onPostExecute still
                    // shows the list with the rows parsed before the error.
                    Log.e("ReportListingFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! " + "e:" + e);
                } catch (NullPointerException e) {
                    Log.e("ReportListingFragment", "Webservice " + action + " returns null." + " Error: " + e);
                }
            }
            // onPostExecute reads the field success, which holds the same value as this return.
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the main thread after the request. It dismisses the loading dialog before
            // the list or the empty view is shown.
            reportTask = null;
            progressDialog.dismiss();
            Log.d("ReportListingFragment", "Status: " + success);
            // A successful reply with no groups still shows the list, now empty, and hides the
            // no-report layout.
            if (success) {
                reportListView.setVisibility(View.VISIBLE);
                noReportLayout.setVisibility(View.GONE);

                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Places the expand indicator near the right edge. Example: width 1080 px at
                    // density 3 gives dpToPx(40)=120 and dpToPx(10)=30, so the bounds are 960 to
                    // 1050. The relative variant is used from API 18, where it first exists.
                    int wd = displayMetrics.widthPixels;

                    if (Build.VERSION.SDK_INT < 18) {
                        reportListView.setIndicatorBounds(wd - dpToPx(40), wd - dpToPx(10));
                    } else {
                        reportListView.setIndicatorBoundsRelative(wd - dpToPx(40), wd - dpToPx(10));
                    }

                    Log.d("ReportListingFragment", "listtier2: " + childMap);

                    // A new adapter on each load also drops the previous adapter's row view cache.
                    adapter = new ReportAdapter(getActivity(), groupList, childMap);
                    reportListView.setAdapter(adapter);
                    reportListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    adapter.notifyDataSetChanged();

                    // Every group starts expanded, so all rows are visible without tapping a
                    // header.
                    for (int i = 0; i < groupList.size(); i++) {
                        reportListView.expandGroup(i);
                    }

                    reportListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                            // is_my_report is true only when the group's localized title is
                            // exactly "My Report"; for example, a translated title gives false
                            // even for the user's own reports.
                            String title = (String) groupList.get(groupPosition).get("groupTitle");
                            boolean is_my_report = false;
                            int report_id;

                            if (title.equals("My Report")) {
                                is_my_report = true;
                            }

                            // The stored reportid text must be numeric; it is parsed into the int
                            // that the detail screen receives.
                            report_id = Integer.parseInt((String) childMap.get(title).get(childPosition).get("reportid"));

                            Bundle bundle = new Bundle();
                            bundle.putBoolean("is_my_report", is_my_report);
                            bundle.putString("incident_type_id", typeId);
                            bundle.putInt("report_id", report_id);
                            bundle.putString("FRAGMENT_FROM", "ReportListingFragment");
                            bundle.putString("FRAGMENT_FROM_ROOT",fromRootFragment);
                            bundle.putString("type",type);
                            bundle.putString("typeName",typeName);

                            Fragment fragment = new ReportDetailFragment();
                            fragment.setArguments(bundle);
                            // Removing this fragment and adding the detail screen happen in one
                            // transaction on the back stack, so Back reverses both and restores
                            // this list.
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.remove(ReportListingFragment.this);
                            fragmentTransaction.add(R.id.frame_container, fragment);
                            fragmentTransaction.addToBackStack(ReportListingFragment.class.getSimpleName());
                            fragmentTransaction.commit();

                            return true;
                        }
                    });

                } catch (Exception ex) {
                    Log.e("ReportListingFragment", "Error :" + ex.getMessage());
                }
            }
            else {

                // A failed request hides the list and shows the no-report layout.
                reportListView.setVisibility(View.GONE);
                noReportLayout.setVisibility(View.VISIBLE);
            }
        }


    }
    /**
     * Reloads the unfiltered list with an empty keyword. The task runs only when the network is
     * available and CommonUtilities.isDeviceCheckPassed() returns true; otherwise the shared
     * progress dialog is dismissed and a message explains which check failed.
     */
    public void refreshReports(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new ReportLoadTask(token, typeId,accessType,type,"").execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String lostConnText = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), lostConnText, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetConn = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noInternetConn, false);
        }
    }

    /**
     * Same gating as refreshReports, but it sends the search box text. An empty box sends the same
     * request as a refresh.
     */
    public void searchReports(){
        String keyword = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new ReportLoadTask(token, typeId,accessType,type,keyword).execute();
                            CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String lostConnText = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), lostConnText, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetConn = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noInternetConn, false);
        }
    }

    /**
     * Adapter for the two-level list: groups come from groupList, and each group's rows are found
     * in children by its "groupTitle".
     */
    public class ReportAdapter extends BaseExpandableListAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, Object>> groups;
        /**
         * Row views kept per "group-child" position key for the life of this adapter.
         */
        private HashMap<String, View> viewCache = new HashMap<>();
        private HashMap<String, ArrayList<HashMap<String, Object>>> children = new HashMap<String, ArrayList<HashMap<String, Object>>>();
        private LayoutInflater inflater = null;

        public ReportAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> children) {
            this.groups = groups;
            this.children = children;

            this.activity = activity;
            if(activity!=null){
                this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d("ReportListingFragment", "parentlist: " + groups + " childlist: " + children);
        }

        /**
         * Resolves a row in two steps: group position to title, then title to list, then the child
         * index in that list.
         */
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            return children.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        /**
         * Ids are just positions, which matches hasStableIds returning false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int parentPos, int childPos, boolean lastChild, View view, ViewGroup parent) {
            String caseDetails, caseID, location, status, date, resolveddate;

            // Rows are cached per position; the recycled convertView is not used
            String key = parentPos+"-"+childPos;

            HashMap<String, Object> child = (HashMap<String, Object>) getChild(parentPos, childPos);

            caseDetails = (String) child.get("incidentname");
            date = (String) child.get("createdtime");
            caseID = (String) child.get("caseid");
            location = (String) child.get("location");
            status = (String) child.get("reportstatus");
            resolveddate = (String) child.get("resolvedtime");

            String parentTitle = (String) getGroup(parentPos).get("groupTitle");

            // The key pairs both positions; for example, the fourth row of the second group uses
            // "1-3". A cache hit reuses that row's view and its holder.
            view = viewCache.get(key);

            try {
                ChildViewHolder holder;
                if(view == null){
                    holder = new ChildViewHolder();
                    view = inflater.inflate(R.layout.list_item_report, null);
                    holder.dateText = (TextView) view.findViewById(R.id.tv_datetime);
                    holder.caseIdText = (TextView) view.findViewById(R.id.tv_caseId);
                    holder.locationText = (TextView) view.findViewById(R.id.tv_location);
                    holder.statusText = (TextView) view.findViewById(R.id.tv_status);

                    view.setTag(holder);
                    viewCache.put(key, view);
                }
                else{
                    holder = (ChildViewHolder) view.getTag();
                }

                // For the "Others" incident type the incident name follows the date, as in
                // "<formatted date> , <incident name>", since several incidents share that type.
                if(typeName.equalsIgnoreCase("Others")){
                    holder.dateText.setText(CommonUtilities.formatDateTimeSame(date)+" , "+caseDetails);
                }else{
                    holder.dateText.setText(CommonUtilities.formatDateTimeSame(date));
                }
                holder.caseIdText.setText(caseID);
                holder.locationText.setText(CommonUtilities.encryptString(location));

                // Status codes map to labels: N is new in red, RO is reopened in blue, IP is in
                // progress in amber, and RS shows the resolved time in green. Any other code shows
                // "-". Html.fromHtml applies the font colors.
                if(status.equalsIgnoreCase("N")) {
                    holder.statusText.setText(Html.fromHtml(getResources().getString(R.string.txt_status2) + " " + "<font color='#f00000'>" + getResources().getString(R.string.txt_new) + "</font>"));
                }else if(status.equalsIgnoreCase("RO")){
                    holder.statusText.setText(Html.fromHtml(getResources().getString(R.string.txt_status2)  + " " + "<font color='#4bcff6'>" + getResources().getString(R.string.txt_reopen) + "</font>"));
                }else if(status.equalsIgnoreCase("IP")){
                    holder.statusText.setText(Html.fromHtml(getResources().getString(R.string.txt_status2)  + " " + "<font color='#f8ae0d'>" + getResources().getString(R.string.txt_in_progress) + "</font>"));
                }else if(status.equalsIgnoreCase("RS")){
                    holder.statusText.setText(Html.fromHtml(getResources().getString(R.string.txt_resolved_on)+" " + "<font color='#31d912'>" + CommonUtilities.formatDateTimeSame(resolveddate) + "</font>"));
                }else{
                    holder.statusText.setText("-");
                }

            } catch (Exception ignored) {

            }

            return view;

        }

        /**
         * The group's title must be a key in children; the count is the size of that title's list.
         */
        public int getChildrenCount(int groupPosition) {
            return children.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            GroupViewHolder holder = null;
            HashMap<String, Object> group = (HashMap<String, Object>) getGroup(groupPosition);
            int totalChild = getChildrenCount(groupPosition);

            try {
                // Group headers reuse the view passed in by the list and keep their holder in the
                // view's tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_committee, null);
                    holder = new GroupViewHolder();

                    holder.groupLayout = (LinearLayout) view.findViewById(R.id.ll_group);
                    holder.titleText = (TextView) view.findViewById(R.id.tv_parent_title);
                    holder.arrowIcon = (ImageView) view.findViewById(R.id.iv_navigation);
                    view.setTag(holder);
                } else {
                    holder = (GroupViewHolder)view.getTag();
                }

                // The vertical dot icon marks an expanded group and the horizontal one marks a
                // collapsed group.
                if(isExpanded){
                    holder.arrowIcon.setImageResource(R.drawable.icn_dot_white_vertical1);
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                }else{

                    holder.arrowIcon.setImageResource(R.drawable.icn_dot_white_horizontal);
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                }

                if (isExpanded) {
                    holder.titleText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    holder.titleText.setTextColor(getResources().getColor(R.color.white));
                }



                holder.titleText.setText((String) group.get("groupTitle"));
            } catch (Exception ex) {

            }

            return view;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Caches the header's child views so recycled headers skip findViewById.
         */
        private class GroupViewHolder {
            private TextView titleText;
            private ImageView arrowIcon;
            private LinearLayout groupLayout;
        }

        /**
         * Caches the four text views of a report row, stored in the row's tag.
         */
        private class ChildViewHolder {
            private TextView dateText,caseIdText, locationText,statusText;
        }
    }

    /**
     * Converts dp to px and rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5
     * = 26.75, which truncates to 26.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    // Receiver
    private static IntentFilter createRefreshFilter() {
        // Matches only the single refresh action checked again in onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.epicamera.vms.i_neighbour.refresh_report_listing");
        return intentFilter;
    }

    /**
     * Reloads the unfiltered list whenever the refresh broadcast arrives, for example after a
     * report changes on another screen.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReportListingFragment", "report received: "+intent.getAction());
            String action = intent.getAction();
            if (action.equals("com.epicamera.vms.i_neighbour.refresh_report_listing")) {
                refreshReports();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ReportListingFragment", "DESTROY");
        // Paired with the registration in onCreate; both use getActivity(), so the fragment must
        // be attached at each point.
        this.getActivity().unregisterReceiver(refreshReceiver);
    }
}
