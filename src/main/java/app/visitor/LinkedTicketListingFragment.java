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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import app.inspection.model.DefectFilters;
import app.inspection.model.InquiryTicket;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the tickets linked to one ticket, fetched from the web service with the getLinkedDefect
 * action, in a list that the user can swipe to refresh and tap to open a ticket's details
 * fragment.
 */
public class LinkedTicketListingFragment extends Fragment {
    private SessionManager session;

    /**
     * Session token read in onCreate and passed to each LoadReportsTask, which sends it as sToken.
     */
    private String token = "";
    private String userType = "";
    /**
     * Action name sent as sAction on every request; it stays the same for the fragment's whole
     * lifetime.
     */
    private String action = "getLinkedDefect";
    /**
     * Rebuilt from scratch at the start of each doInBackground, so the parameters of an earlier
     * request never carry over.
     */
    private MultipartParams requestParams = new MultipartParams();
    /**
     * The response, success, errorMessage and dataArray fields are written by LoadReportsTask on
     * its worker thread and read back in onPostExecute on the UI thread.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String errorMessage;
    private JSONArray dataArray;
    private DefectReportAdapter adapter = null;

    private BroadcastReceiver refreshReceiver;

    private ImageButton backButton;
    private TextView titleView;
    private LinearLayout hasDefectLayout;
    private RelativeLayout noDefectLayout;
    private ListView defectListView;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;

    private View toolbarLayout;

    /**
     * Shared row list: doInBackground appends to it, each adapter wraps this same instance, and
     * every reload path clears it first, because the task only adds rows and never replaces the
     * list.
     */
    ArrayList<InquiryTicket> defectReports = new ArrayList<>();

    /**
     * Read from the fragment arguments in onCreate and sent as iTicketId; it stays null when no
     * arguments were set.
     */
    private String ticketId;
    private String unitName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is only dereferenced here while the fragment is attached, so it is
        // non-null at this point in the lifecycle.
        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();

        // Get User Session Data
        HashMap<String, String> user = session.getUserDetails();
        // Get token
        token = user.get("token");
        // Get user type
        userType = user.get("usertype");
        String userId = user.get("userid");
        String userName = user.get("username");
        String sCondoId = user.get("condoid");
        String sCompanyId = user.get("companyid");

        Log.d("DRLinkedTicketListingFragment", "usertype: "+userType);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String from = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            unitName = bundle.getString("unit_name");

            Log.d("DRLinkedTicketListingFragment", "bundle: "+bundle);
        }

        // Reload the list when a refresh broadcast arrives
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DRLinkedTicketListingFragment", "received: "+intent.getAction());
                // The filter from DefectFilters decides which broadcasts arrive at all; this
                // equals check makes only the refresh_report_listing action trigger a reload.
                if(intent.getAction().equals("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing")) {

                    // Clear list to avoid duplicate entry
                    defectReports.clear();

                    // When the extra is absent, the default of false reloads quietly without a
                    // progress dialog.
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);

                    loadReports(showProgress);
                }
            }
        };

        // Registered on the host activity and paired with unregisterReceiver in onDestroy; without
        // that call the activity would keep a receiver that points at a destroyed fragment.
        getActivity().registerReceiver(refreshReceiver, DefectFilters.createDefectFilter());

    }

    /**
     * The order matters: views are bound before listeners are attached and before the first load,
     * because both the listeners and onPostExecute use the bound view fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_defect_report_linked_ticket_listing, container, false);

        // Bind views
        bindViews(rootView);

        // Setup listeners
        setupListeners();

        // Load report from server
        loadReports(true);

        return rootView;
    }

    /**
     * Looks up the toolbar children inside layout_toolbar rather than the root view, then shows
     * the unit name passed in the arguments as the title.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        titleView = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);

        LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.ll_root);
        hasDefectLayout = (LinearLayout) view.findViewById(R.id.ll_has_defect_report);
        noDefectLayout = (RelativeLayout) view.findViewById(R.id.rl_no_defect_report);
        defectListView = (ListView) view.findViewById(R.id.lv_defect_report);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        titleView.setText(unitName);
    }

    /**
     * Attaches the same refresh logic to two swipe layouts, one wrapping the list and one wrapping
     * the empty-state view, so the user can pull to refresh from either screen.
     */
    private void setupListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Check internet connection
                if (CommonUtilities.isConnectingToInternet(getActivity())) {
                    // Check if server is also connected or not
                    if (CommonUtilities.isServerReachable()) {
                        // The spinner is turned off right after the task starts, because the task
                        // runs asynchronously; while the data loads, the progress dialog from
                        // loadReports(true) is the visible indicator.
                        refreshLayout.setRefreshing(true);
                        defectReports.clear();
                        loadReports(true);
                        // Resets the shared CommonUtilities.isLoggedInFlag after a refresh has
                        // been started, the same way loadReports does.
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    }
                    else {
                        // Any open progress dialog is dismissed before the error dialog is shown,
                        // and the spinner is stopped, so the screen is not left in a loading
                        // state.
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Same flow as the list's refresh listener, but it drives the spinner of the empty-state
        // layout.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Check internet connection
                if (CommonUtilities.isConnectingToInternet(getActivity())) {
                    // Check if server is also connected or not
                    if (CommonUtilities.isServerReachable()) {
                        noDataRefreshLayout.setRefreshing(true);
                        defectReports.clear();
                        loadReports(true);
                        CommonUtilities.isLoggedInFlag = false;
                        noDataRefreshLayout.setRefreshing(false);
                    }
                    else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        noDataRefreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    noDataRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; the receiver has to be unregistered exactly
        // once for each registration.
        super.onDestroy();
        Log.d("DRLinkedTicketListingFragment", "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Starts a background fetch only if both the device connection check and the server
     * reachability check pass; otherwise it closes any open progress dialog and shows a dialog
     * naming which check failed.
     */
    private void loadReports(boolean showProgress) {
        // Check internet connection
        if (CommonUtilities.isConnectingToInternet(getActivity())) {
            // Check if server is also connected or not
            if (CommonUtilities.isServerReachable()) {
                // Fetch data in background thread
                new LoadReportsTask(action, token, ticketId, showProgress).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else {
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

    /**
     * On each run, onPreExecute executes on the UI thread, doInBackground on a worker thread, and
     * onPostExecute back on the UI thread once doInBackground returns.
     */
    private class LoadReportsTask extends AsyncTask<Void, Void, Void> {
        /**
         * A new WebServiceClient is created for each task instance, so no client is shared between
         * runs.
         */
        WebServiceClient client =  new WebServiceClient();
        private final String action;
        private final String token;
        private final String ticketId;
        /**
         * The same flag decides both showing the dialog in onPreExecute and dismissing it in
         * onPostExecute, so the two calls stay matched.
         */
        private boolean showProgress;

        LoadReportsTask(String action, String token, String ticketId, boolean showProgress) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.showProgress = showProgress;
        }

        /**
         * Sends action, token and ticket id as multipart fields, then reads the success flag and
         * error text from the response map; on success it turns each element of the data array
         * into an InquiryTicket and appends it to defectReports.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Create request parameters / post field
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);

            // Get response from server
            response = client.send(requestParams);

            // Get success status
            success = Boolean.parseBoolean(response.get("success").toString());

            // Get error message
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    // Get data JSONArray
                    dataArray = new JSONArray(response.get("data").toString());

                    // Build the linked defect report list
                    for (int i=0; i<dataArray.length(); i++) {
                        // Parsing walks the array in order; for example, a data array of three
                        // objects appends three tickets in server order, and a JSONException
                        // partway through keeps the tickets parsed before it.
                        JSONObject json_data = dataArray.getJSONObject(i);

                        // Create detail object
                        InquiryTicket defectReport = new InquiryTicket(json_data);
                        defectReports.add(defectReport);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRLinkedTicketListingFragment", "Fail to catch json data. ");
                }
            }
            else {
                // On failure the list is left untouched, and onPostExecute switches to the
                // empty-state layout.
                Log.e("DRLinkedTicketListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the UI thread before the fetch, so the dialog is already visible while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress dialog
            if (showProgress)
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * The isAdded check skips all view updates when the fragment has been detached while the
         * request ran, because getActivity and getResources need an attached fragment.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss progress dialog
            if (showProgress)
                CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (success) {
                    // A successful response shows the list layout even when the data array is
                    // empty, in which case the list simply has no rows.
                    hasDefectLayout.setVisibility(View.VISIBLE);
                    noDefectLayout.setVisibility(View.GONE);

                    try {
                        // Update the List view
                        adapter = new DefectReportAdapter(getActivity(), defectReports);
                        defectListView.setAdapter(adapter);

                        // Notify adapter object
                        adapter.notifyDataSetChanged();

                        // Handle item click listener
                        defectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Get list item
                                InquiryTicket selectedItem = adapter.getItem(position);

                                Bundle bundle = new Bundle();
                                // Tell the next fragment where it was opened from
                                bundle.putString("fragment_from", "DRLinkedTicketListingFragment");
                                // Set the extra data
                                bundle.putString("ticket_id", selectedItem.getTicketId());

                                Fragment completeReportFragment = new DefectReportDetailsFragment();

                                // Set the data as argument
                                completeReportFragment.setArguments(bundle);

                                // Open the details fragment
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                // Removing this fragment and adding the details fragment in one
                                // transaction on the back stack means that popping the back stack
                                // reverses both steps and restores this list.
                                ft.remove(LinkedTicketListingFragment.this);
                                ft.add(R.id.frame_container, completeReportFragment);
                                ft.addToBackStack("DRLinkedTicketListingFragment");
                                ft.commit();
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    hasDefectLayout.setVisibility(View.GONE);
                    noDefectLayout.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Draws one row per InquiryTicket in the list it was given; it keeps a reference to that list,
     * so later changes to defectReports show up when the view refreshes.
     */
    private class DefectReportAdapter extends BaseAdapter {
        private ArrayList<InquiryTicket> reports = new ArrayList<InquiryTicket>();
        private Context context;
        public LayoutInflater inflater = null;


        DefectReportAdapter(Context c, ArrayList<InquiryTicket> reports) {
            context = c;

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Replaces the empty list made by the field initializer with the caller's list.
            this.reports = reports;

            Log.d("DRLinkedTicketListingFragment", "defect report list: "+reports);
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public InquiryTicket getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since the tickets have no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    // Inflated with a null parent, so the row is not attached here; the ListView
                    // attaches the returned view itself.
                    convertView = inflater.inflate(R.layout.list_single_defect_report_admin, null);
                    holder = new ViewHolder();

                    // Bind views
                    holder.ticketIdView = (TextView) convertView.findViewById(R.id.tv_ticket_id);
                    holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.unitView = (TextView) convertView.findViewById(R.id.tv_unit);
                    holder.reporterView = (TextView) convertView.findViewById(R.id.tv_reporter);
                    holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                    holder.dayView = (TextView) convertView.findViewById(R.id.tv_day);
                    holder.dayTextView = (TextView) convertView.findViewById(R.id.tv_day_text);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                InquiryTicket report = getItem(position);

                // Set values
                String ticketId = report.getTicketNo();
                // Each text column is filled from a specific InquiryTicket getter: the date column
                // from created time, the unit column from modified time, and the reporter column
                // from due date.
                String reportDate = report.getCreatedTime();
                String unitNo = report.getModifiedTime();
                String reporterName = report.getDueDate();
                String status = report.getStatus();
                String day = report.getDayTaken();

                // Bind values
                holder.ticketIdView.setText(ticketId);
                holder.dateView.setText(reportDate);
                holder.unitView.setText(unitNo);
                // The literal placeholder "[date, time]" in the due-date string resource is
                // swapped for the ticket's due date.
                holder.reporterView.setText(getResources().getString(R.string.txt_due_on_date_time)
                        .replace("[date, time]", reporterName));

                // Status codes are compared ignoring letter case, so "ip" and "IP" both select the
                // in-progress text and colors.
                if (status.equalsIgnoreCase("N")) {
                    holder.statusView.setText(getResources().getString(R.string.txt_new));
                    holder.statusView.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    holder.dayView.setTextColor(getResources().getColor(R.color.status_positive));
                }
                else if (status.equalsIgnoreCase("IP")) {
                    holder.statusView.setText(getResources().getString(R.string.txt_in_progress_dash));
                    holder.statusView.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                    holder.dayView.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                }
                else if (status.equalsIgnoreCase("PS")) {
                    holder.statusView.setText(getResources().getString(R.string.txt_pending_signature));
                    holder.statusView.setTextColor(getResources().getColor(R.color.common_text_color));
                    holder.dayView.setTextColor(getResources().getColor(R.color.black));
                }
                else if (status.equalsIgnoreCase("TC")) {
                    // For the TC status, the status line shows the close time inside the closed-on
                    // string resource, in place of a fixed label.
                    String closedOn = getResources().getString(R.string.txt_closed_on_date_time)
                            .replace("[date, time]", report.getCloseTime());
                    holder.statusView.setText(closedOn);
                    holder.statusView.setTextColor(getResources().getColor(R.color.status_positive));
                    holder.dayView.setTextColor(getResources().getColor(R.color.black));
                }
                else {
                    // Any status code not listed above shows "-" in the subtitle color.
                    holder.statusView.setText("-");
                    holder.statusView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                    holder.dayView.setTextColor(getResources().getColor(R.color.black));
                }

                // Display day
                if (TextUtils.isEmpty(day) || day.equalsIgnoreCase("null")) {
                    holder.dayTextView.setText(getResources().getString(R.string.txt_day));
                    holder.dayView.setText("0");
                }
                else {
                    // Only the exact texts "0" and "1" get the singular label; for example, "2"
                    // gets txt_days, and so does "01", since the comparison is on the text rather
                    // than the number.
                    if (day.equals("0") || day.equals("1"))
                        holder.dayTextView.setText(getResources().getString(R.string.txt_day));
                    else
                        holder.dayTextView.setText(getResources().getString(R.string.txt_days));
                    holder.dayView.setText(day);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Holds the seven text views of one row so that a recycled row can be filled again without
         * looking them up a second time.
         */
        private class ViewHolder {
            TextView ticketIdView;
            TextView dateView;
            TextView unitView;
            TextView reporterView;
            TextView statusView;
            TextView dayView;
            TextView dayTextView;
        }
    }

}
