/*
 * Loads and shows the inspection schedule history for one ticket id passed in by the calling
 * fragment, using the token from the user's session. onCreateView binds the views and then starts
 * HistoryLoadTask, which posts the action, token and ticket id through WebServiceClient on a
 * background thread. The task stores the success flag and error text in fragment fields and parses
 * the "data" array into InspectionRecord objects in the shared historyItems list. Back on the main
 * thread it shows either the list layout with a new adapter or the no-history layout. A swipe on
 * either layout clears the list and fetches again. The adapter turns each record's status into a
 * label and colour, and shows up to two schedule times, the remark and who updated it when.
 */
package app.visitor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.inspection.model.InspectionRecord;
import app.inspection.model.ScheduleEntry;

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

public class ScheduleHistoryFragment extends Fragment {

    private SessionManager session;
    /**
     * token starts as an empty string until onCreate replaces it with the session value, which is
     * null if the session map lacks the key.
     */
    private String userType, userId, token = "", condoId, companyId, userName;
    private View rootView;
    private ImageButton backButton;
    private TextView titleText;
    private LinearLayout hasHistoryLayout, rootLayout;
    private RelativeLayout noHistoryLayout;
    private ListView historyList;
    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;

    // API related stuff
    private String actionName = "getDefectInspectionHistory";
    /**
     * The fields from here to historyItems are written by the background task and read in
     * onPostExecute on the main thread.
     */
    private HashMap<String, Object> response;
    private MultipartParams requestParams = new MultipartParams();
    private Boolean success;
    private String errorMessage;
    private JSONArray historyData;
    private String ticketId;
    /**
     * Records from every load are appended here. fetchHistory does not clear the list, so the
     * refresh listeners clear it before each new fetch.
     */
    ArrayList<InspectionRecord> historyItems = new ArrayList<>();
    private ScheduleHistoryAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // get data from calling fragment
        Bundle b = getArguments();

        // Arguments are optional. Without them ticketId stays null and is sent as such in the
        // request.
        if (b != null) {
            String callingFragmentName = b.getString("fragment_from");
            ticketId = b.getString("ticket_id");

            Log.d("DRScheduleHistoryListingFragment", "bundle: " + b);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_schedule_history_listing, container, false);

        bindViews(view);
        setupListeners();
        fetchHistory();

        return view;
    }

    private void fetchHistory() {

        // The network check comes first and the device check second. Either failure dismisses any
        // open progress dialog, shows a message dialog and starts no task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new HistoryLoadTask(actionName, token, ticketId).execute();
                // The shared login flag is cleared once the task has been launched.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String messageCannotConnect = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), messageCannotConnect, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String messageNoInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), messageNoInternet, false);
        }
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops only the top back stack entry, returning to whichever screen added this
                // one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // The list is cleared before fetching, so the new results replace the old
                        // ones instead of being appended to them. execute() returns at once while
                        // the task runs on, so the spinner is turned off right away and the
                        // progress dialog shown in onPreExecute marks the load instead.
                        refreshLayout.setRefreshing(true);
                        historyItems.clear();
                        fetchHistory();
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String messageCannotConnect = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), messageCannotConnect, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String messageNoInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), messageNoInternet, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Same logic as above, attached to the empty-state layout so a pull works whichever layout
        // is showing.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        refreshLayoutNoData.setRefreshing(true);
                        historyItems.clear();
                        fetchHistory();
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayoutNoData.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String messageCannotConnect = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), messageCannotConnect, false);
                        refreshLayoutNoData.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String messageNoInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), messageNoInternet, false);
                    refreshLayoutNoData.setRefreshing(false);
                }
            }
        });
    }

    private void bindViews(View v) {
        // rootView holds the toolbar, not the inflated page; the back button and title are looked
        // up inside it.
        rootView = v.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        titleText = (TextView) rootView.findViewById(R.id.toolbar_title);

        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        hasHistoryLayout = (LinearLayout) v.findViewById(R.id.ll_has_schedule_history);
        noHistoryLayout = (RelativeLayout) v.findViewById(R.id.rl_no_schedule_history);
        historyList = (ListView) v.findViewById(R.id.lv_schedule_historyy);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh_no_data);

        titleText.setText(getResources().getString(R.string.txt_schedule_history));
    }

    /**
     * Keeps the list it is given, not a copy, so clearing historyItems also empties the adapter's
     * data.
     */
    private class ScheduleHistoryAdapter extends BaseAdapter {
        private ArrayList<InspectionRecord> items = new ArrayList<>();
        private Context context;
        public LayoutInflater inflater = null;

        ScheduleHistoryAdapter(Context context, ArrayList<InspectionRecord> items) {
            this.context = context;
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("DRScheduleHistoryListingFragment", "schedule history list: " + items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public InspectionRecord getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        private class ViewHolder {
            TextView dateTime1Title, dateTime1, dateTime2, statusText, remarkText, updatedByText;
            LinearLayout dateTime1Layout, dateTime2Layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int[] statusType = new int[1];

            try {
                ViewHolder holder;
                // Recycled rows reuse the ViewHolder stored in their tag, while new rows are
                // inflated and get a holder cached through setTag.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.list_single_schedule_history, null);
                    holder = new ViewHolder();

                    holder.dateTime1Title = (TextView) convertView.findViewById(R.id.tv_date_time_1_title);
                    holder.dateTime1 = (TextView) convertView.findViewById(R.id.tv_date_time_1);
                    holder.dateTime2 = (TextView) convertView.findViewById(R.id.tv_date_time_2);
                    holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
                    holder.remarkText = (TextView) convertView.findViewById(R.id.tv_remark);
                    holder.updatedByText = (TextView) convertView.findViewById(R.id.tv_updated_by);

                    holder.dateTime1Layout = (LinearLayout) convertView.findViewById(R.id.ll_date_time_1);
                    holder.dateTime2Layout = (LinearLayout) convertView.findViewById(R.id.ll_date_time_2);
                    LinearLayout statusLayout = (LinearLayout) convertView.findViewById(R.id.ll_status);
                    LinearLayout remarkLayout = (LinearLayout) convertView.findViewById(R.id.ll_remark);
                    LinearLayout updatedByLayout = (LinearLayout) convertView.findViewById(R.id.ll_updated_by);

                    convertView.setTag(holder);
                }

                InspectionRecord record = getItem(position);
                String recordStatus = record.getStatus();
                String recordRemark = record.getRemark();
                String recordOnName = record.getName();
                String recordOnDateTime = record.getCreatedTime();

                // The first schedule fills slot 1, and each later one overwrites slot 2. With
                // three schedules, slot 2 shows the third. A null schedule list throws inside the
                // loop, and the catch hides both date rows.
                ArrayList<ScheduleEntry> scheduleList = record.getSchedules();
                String scheduleDateTime1 = "", scheduleDateTime2 = "";

                try {
                    for (int i = 0; i < scheduleList.size(); i++) {
                        ScheduleEntry s = scheduleList.get(i);
                        if (i == 0) {
                            scheduleDateTime1 = s.getDateTime();
                        } else {
                            scheduleDateTime2 = s.getDateTime();
                        }
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();

                    holder.dateTime1Layout.setVisibility(View.GONE);
                    holder.dateTime2Layout.setVisibility(View.GONE);
                }

                // 0 approved, 1 proposed, 2 pending, 3 rescheduled, -1 any other status
                switch (recordStatus) {
                    case "PROPOSED":
                        statusType[0] = 1;
                        break;
                    case "PENDING":
                        statusType[0] = 2;
                        break;
                    case "RESCHEDULED":
                        statusType[0] = 3;
                        break;
                    case "APPROVED":
                        statusType[0] = 0;
                        break;
                    default:
                        statusType[0] = -1;
                }

                // A PROPOSED status maps to 1 and shows the proposed-date label in the common text
                // colour.
                switch (statusType[0]) {
                    case 1:
                        holder.statusText.setText(getResources().getString(R.string.txt_proposed_date));
                        holder.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                        break;

                    case 0:
                        holder.statusText.setText(getResources().getString(R.string.txt_status_accept));
                        holder.statusText.setTextColor(getResources().getColor(R.color.status_positive));
                        break;

                    case 3:
                        holder.statusText.setText(getResources().getString(R.string.txt_rescheduled));
                        holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        break;

                    case 2:
                        // A pending record reads as rescheduled when the list holds more than one
                        // record, and as a proposed date when it is alone. For example, three
                        // records give the rescheduled label in the reject colour.
                        if (getCount() > 1) {
                            holder.statusText.setText(getResources().getString(R.string.txt_rescheduled));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        } else {
                            holder.statusText.setText(getResources().getString(R.string.txt_proposed_date));
                            holder.statusText.setTextColor(getResources().getColor(R.color.common_text_color));
                        }
                        break;

                    // Any status outside the four known values is shown as its raw text.
                    default:
                        holder.statusText.setText(recordStatus);
                }

                // Approved records show only the active schedule, under a date-and-time title,
                // with "-" in slot 2. If there is no active schedule, the null pointer is caught
                // and both slots show "-".
                if (recordStatus.equals("APPROVED")) {
                    try {
                        ScheduleEntry scheduleEntry = record.getActiveSchedule();

                        holder.dateTime1Title.setText(getResources().getString(R.string.txt_date_and_time));
                        String dateTime = scheduleEntry.getDateTime();
                        holder.dateTime1.setText(dateTime);
                        holder.dateTime2.setText("-");
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();

                        holder.dateTime1.setText("-");
                        holder.dateTime2.setText("-");
                    }
                } else {
                    // TextUtils.isEmpty treats null as empty, so a missing time is shown as "-".
                    if (!TextUtils.isEmpty(scheduleDateTime1)) {
                        holder.dateTime1.setText(scheduleDateTime1);
                    } else {
                        holder.dateTime1.setText("-");
                    }

                    if (!TextUtils.isEmpty(scheduleDateTime2)) {
                        holder.dateTime2.setText(scheduleDateTime2);
                    } else {
                        holder.dateTime2.setText("-");
                    }
                }

                if (!TextUtils.isEmpty(recordRemark)) {
                    holder.remarkText.setText(recordRemark);
                } else {
                    holder.remarkText.setText("-");
                }

                // A name or time that is empty or holds the literal text "null" becomes "-". The
                // two values then fill the "[name]" and "[date, time]" placeholders in the string
                // resource, so name A and time T give the template with A and T put in.
                if (TextUtils.isEmpty(recordOnName) || recordOnName.equalsIgnoreCase("null")) recordOnName = "-";
                if (TextUtils.isEmpty(recordOnDateTime) || recordOnDateTime.equalsIgnoreCase("null")) recordOnDateTime = "-";
                holder.updatedByText.setText(getResources().getString(R.string.txt_name_on_date_time).replace("[name]", recordOnName).replace("[date, time]", recordOnDateTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * A single load: a progress dialog on the main thread, the request and parsing in the
     * background, then the layout switch back on the main thread.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String ticketId;
        WebServiceClient apiClient = new WebServiceClient();

        HistoryLoadTask(String action, String token, String ticketId) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh params object on each run keeps values from an earlier request out of this
            // one.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);

            // The response map must hold "success" and "error" entries. A missing entry makes
            // toString throw on null and ends the background work.
            response = apiClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", response + "");

            if (success) {
                try {
                    if (action == actionName) {
                        // Each object in the "data" array becomes one InspectionRecord added to
                        // the shared list. A JSON error stops the loop, but the records parsed
                        // before it stay and success remains true, so they are still shown.
                        historyData = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < historyData.length(); i++) {
                            JSONObject historyObject = historyData.getJSONObject(i);
                            InspectionRecord record = new InspectionRecord(historyObject);
                            historyItems.add(record);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.d("DRScheduleHistoryListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("DRScheduleHistoryListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            // The fragment may have been detached while the request ran. Without this check the
            // view updates and getActivity() calls below would run on a fragment with no activity.
            if (isAdded()) {
                // Success alone chooses the list layout, so an empty "data" array still shows an
                // empty list. The no-history layout appears only when the server reports failure.
                if (success) {
                    hasHistoryLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);

                    try {
                        // A new adapter is built on each load, wrapping the same historyItems
                        // list.
                        adapter = new ScheduleHistoryAdapter(getActivity(), historyItems);
                        historyList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hasHistoryLayout.setVisibility(View.GONE);
                    noHistoryLayout.setVisibility(View.VISIBLE);

                }
            }
        }
    }


}
