/*
 * Shows the inquiry and progress-update thread for one defect ticket, lets residents post new
 * inquiries, and opens a reply screen for a chosen inquiry. The session and the fragment arguments
 * set the token, role and ticket id in onCreate. loadInquiries then pages entries from the web
 * service through LoadInquiriesTask into the shared inquiries list, which InquiryListAdapter
 * renders. A send, a swipe refresh or a refresh broadcast clears the list and reloads from offset
 * 0. Scrolling to the end of a full page of 20 loads the next page.
 */
package app.visitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.inspection.model.DefectFilters;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreate reads the role and ticket id and registers the refresh
 * receiver, onCreateView builds the views and starts the first load, and onDestroy unregisters the
 * receiver.
 */
public class DefectInquiryFragment extends Fragment {

    private SessionManager session;
    private AccountSettingManager userData;
    private String token = "";
    private String userType = "";
    /**
     * Set from the session user type in onCreate. Staff do not see the send bar and may open any
     * inquiry when canReply is true.
     */
    private boolean isStaff = false;
    /**
     * Stays true for non-staff. For staff it becomes false only when the account has no defect
     * admin role, so such staff can open only inquiries that already have replies.
     */
    private boolean canReply = true;

    /**
     * Service action names sent as sAction. LoadInquiriesTask compares its action against
     * progressAction to decide whether to parse the returned data into entries.
     */
    private String progressAction = "getDefectProgress";
    private String addInquiryAction = "addDefectEnquiry";
    private String ticketId;

    /**
     * Shared between the background tasks and the UI thread. Each task's doInBackground overwrites
     * these fields, and its onPostExecute reads success back from them.
     */
    private MultipartParams requestParams = new MultipartParams();
    private HashMap<String, Object> response;
    private Boolean success;
    private String error;
    private JSONArray dataArray;

    /**
     * The same list object is handed to InquiryListAdapter, so appending pages here and calling
     * notifyDataSetChanged updates the list without building a new adapter.
     */
    ArrayList<app.inspection.model.InquiryEntry> inquiries = new ArrayList<>();
    private InquiryListAdapter adapter = null;
    /**
     * Sent to the service as iLastId. It starts at 0 for a fresh load and grows by 20 for each
     * further page, so the third page is requested with 40.
     */
    private int offset = 0;
    /**
     * Running count of entries returned by successful loads. It gates paging in onScroll and
     * decides whether a failed load shows the empty layout.
     */
    private int totalLoaded = 0;
    /**
     * Blocks a second page request while one is pending. The scroll listener sets it, and a
     * successful LoadInquiriesTask clears it.
     */
    private Boolean loadingMore = false;

    // layout variables
    private View toolbar;
    private ImageButton backButton, sendButton;
    private TextView toolbarTitle;
    private LinearLayout rootLayout, hasInquiriesLayout, noInquiriesLayout, sendLayout;
    private ListView inquiryList;
    private EditText inquiryInput;
    private SwipeRefreshLayout refreshLayout, noDataRefreshLayout;

    /**
     * Created and registered in onCreate with DefectFilters.createDefectFilter(), and unregistered
     * in onDestroy, so it lives as long as the fragment object.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialLayout must run before setupListeners, because the listeners are attached to the
        // views it looks up. The first load then starts at the current offset, normally 0, with a
        // progress dialog.
        View view = inflater.inflate(R.layout.fragment_defect_report_inquiry_progress, container, false);

        initialLayout(view);
        setupListeners();

        loadInquiries(offset, 20, true);

        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call at the end of onCreate. After this, refresh
        // broadcasts no longer reach this fragment.
        super.onDestroy();

        Log.d("DRInquiryProgressFragment", "DESTROY");
        // Unregister the broadcast receiver
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so isStaff and canReply are already set when initialLayout
        // decides whether to show the send bar.
        super.onCreate(savedInstanceState);

        // get session data
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        // get user data from session
        token = user.get("token");
        userType = user.get("usertype");
        String usrId = user.get("userid");
        String usrName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d("DRInquiryProgressFragment", "usertype: " + userType);

        userData = new AccountSettingManager(getActivity().getApplicationContext());

        // User types are matched case-insensitively. Any type other than the four listed, or an
        // empty one, leaves isStaff at its default of false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isStaff = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isStaff = true;
            }
        }

        Bundle bundle = getArguments();
        // Without arguments ticketId stays null and is sent as such in every request.
        if (bundle != null) {
            String fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");

            Log.d("DRInquiryProgressFragment", "bundle: " + bundle);
        }

        // checking staff role for defect reporting
        if (isStaff) {
            // Example: a STAFF user whose getDefectAdminRole() is empty gets canReply false. A
            // RESIDENT is never checked here and keeps canReply true.
            if (TextUtils.isEmpty(userData.getDefectAdminRole())) {
                canReply = false;
            }
        }

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DRInquiryProgressFragment", "received: " + intent.getAction());
                // Only this action triggers a reload. The reload starts from offset 0 and shows no
                // progress dialog. This receiver is unregistered in onDestroy().
                if (intent.getAction().equals("com.epicamera.vms.i_neighbour.defect_report.refresh_inquiry_progress")) {
                    // Clearing the list before the reload keeps the new first page from being
                    // appended after the old entries.
                    offset = 0;
                    inquiries.clear();
                    loadInquiries(offset, 20, false);
                }
            }
        };

        // The reload triggered from here runs without a progress dialog, unlike the loads started
        // by the user.
        getActivity().registerReceiver(refreshReceiver, DefectFilters.createDefectFilter());
    }

    private void initialLayout(View view) {

        toolbar = (View) view.findViewById(R.id.layout_toolbar);
        backButton = toolbar.findViewById(R.id.toolbar_back_btn);
        sendButton = view.findViewById(R.id.ib_send_inquiry);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        hasInquiriesLayout = (LinearLayout) view.findViewById(R.id.ll_has_inquiry_progress);
        noInquiriesLayout = (LinearLayout) view.findViewById(R.id.ll_no_inquiry_progress);
        sendLayout = (LinearLayout) view.findViewById(R.id.ll_send);

        inquiryList = (ListView) view.findViewById(R.id.lv_inquiry_progress);
        inquiryInput = (EditText) view.findViewById(R.id.edt_inquiry);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_inquiry_or_progress_update));

        // Only non-staff users get the input bar for posting inquiries. Staff reach replies
        // through the list rows instead.
        if (isStaff) {
            sendLayout.setVisibility(View.GONE);
        } else {
            sendLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pops the top back-stack entry. When this fragment was opened by a back-stack
                // transaction, that returns to the previous screen.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }

        });

        // Returning false lets the touch continue to child views and scrolling, so this only hides
        // the keyboard as a side effect.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        inquiryList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        inquiryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard as soon as the input loses focus, for example when the list
                // is touched.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inquiry = inquiryInput.getText().toString();
                // Blank input is ignored, so no request is sent and the text box stays as it is.
                if (!TextUtils.isEmpty(inquiry)) {
                    submitInquiry(inquiry);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each failed check dismisses any open progress dialog, shows the error, and stops
                // the swipe spinner. Without that last step the spinner would keep turning.
                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

                    refreshLayout.setRefreshing(false);

                    return;
                }

                if (!CommonUtilities.isDeviceCheckPassed()) {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

                    refreshLayout.setRefreshing(false);

                    return;
                }

                // loadInquiries only starts an AsyncTask, so the spinner is switched off again
                // right after. From then on the progress dialog shows the pending load.
                refreshLayout.setRefreshing(true);
                inquiries.clear();
                offset = 0;

                loadInquiries(offset, 20, true);

                CommonUtilities.isLoggedInFlag = false;
                refreshLayout.setRefreshing(false);
            }
        });

        // Same refresh steps for the layout shown when there are no entries, so the user can pull
        // to retry from the empty state.
        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

                    noDataRefreshLayout.setRefreshing(false);

                    return;
                }

                if (!CommonUtilities.isDeviceCheckPassed()) {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

                    noDataRefreshLayout.setRefreshing(false);

                    return;
                }

                noDataRefreshLayout.setRefreshing(true);

                inquiries.clear();
                offset = 0;

                loadInquiries(offset, 20, true);

                CommonUtilities.isLoggedInFlag = false;
                noDataRefreshLayout.setRefreshing(false);
            }
        });

        // Any change in scroll state hides the keyboard, so the keyboard closes once the user
        // starts scrolling the list.
        inquiryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of a full page is reached
                if ((totalLoaded >= totalItemCount) && (totalItemCount > visibleItemCount)) {

                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0) && (totalItemCount % 20 == 0)) {
                        if (!loadingMore) {
                            loadingMore = true;

                            offset = offset + 20;

                            loadInquiries(offset, 20, true);
                        }
                    }
                }
            }

        });

    }

    /**
     * lastId is the paging offset and perPage the page size. loadingFlag decides whether a
     * progress dialog covers the request. Both pre-checks return before any task is created, so
     * nothing is loaded or cleared on failure.
     */
    private void loadInquiries(int lastId, int perPage, boolean loadingFlag) {

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

            return;
        }
        if (!CommonUtilities.isDeviceCheckPassed()) {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

            return;
        }

        // The task captures token and ticketId now, so later changes to those fields do not affect
        // a request already in flight.
        LoadInquiriesTask refreshListTask = new LoadInquiriesTask(progressAction, token, lastId, perPage, ticketId, loadingFlag);
        refreshListTask.execute();
        CommonUtilities.isLoggedInFlag = false;
    }

    /**
     * Same network and device checks as loadInquiries. On success the task itself clears the input
     * and reloads the list.
     */
    private void submitInquiry(String inquiry) {

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

            return;
        }
        if (!CommonUtilities.isDeviceCheckPassed()) {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);

            return;
        }

        SubmitInquiryTask submitInquiryTask = new SubmitInquiryTask(addInquiryAction, token, ticketId, inquiry);
        submitInquiryTask.execute();
        CommonUtilities.isLoggedInFlag = false;
    }

    private void hideKeyboard(View v) {
        // Uses the given view's window token, so any view attached to this screen's window can be
        // passed.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Fetches one page of progress entries and appends it to the shared list. onPostExecute then
     * shows or hides the list and empty layouts and binds or refreshes the adapter.
     */
    private class LoadInquiriesTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action, token, ticketId;
        private final int lastId, limit;
        private final boolean showLoading;

        LoadInquiriesTask(String action, String token, int lastId, int limit, String ticketId, boolean showLoading) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.lastId = lastId;
            this.limit = limit;
            this.showLoading = showLoading;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh params object per request keeps fields from an earlier request, such as
            // sMessage from a submit, out of this one.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);

            response = client.send(requestParams);
            // The response map is expected to hold success and error entries. A missing entry
            // would make toString() throw here on the background thread.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    // get inquiry
                    if (action == progressAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Counts what the server returned, before parsing, so the count grows even
                        // if a later element fails to parse.
                        totalLoaded += dataArray.length();

                        for (int i=0; i<dataArray.length(); i++) {
                            JSONObject jsonData = dataArray.getJSONObject(i);
                            app.inspection.model.InquiryEntry inquiry = new app.inspection.model.InquiryEntry(jsonData);
                            inquiries.add(inquiry);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRInquiryProgressFragment", "Fail to catch json data. ");
                }
            } else {

                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown and dismissed only when showLoading is set, which keeps the
            // broadcast-triggered reload silent.
            if (showLoading) {
                String loadingMessage = getResources().getString(R.string.loading_progress);
                CommonUtilities.showProgressDialog(getActivity(), loadingMessage);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (showLoading) {
                CommonUtilities.dismissProgressDialog();
            }

            // The task may finish after the fragment is detached. This guard skips view updates in
            // that case, but the list has already been changed in doInBackground.
            if (isAdded()) {

                if (success) {
                    hasInquiriesLayout.setVisibility(View.VISIBLE);
                    noInquiriesLayout.setVisibility(View.GONE);

                    try {

                        // Offset 0 means a fresh load, so a new adapter is bound to the current
                        // list. Later pages reuse the existing adapter and only notify it that the
                        // shared list grew.
                        if (lastId == 0) {
                            adapter = new InquiryListAdapter(getActivity(), inquiries);
                            inquiryList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                        // Cleared only on a successful load, which lets the scroll listener
                        // request the next page again.
                        loadingMore = false;

                        // Reattached after every successful load. The handler reads rows from the
                        // adapter by position.
                        inquiryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                                app.inspection.model.InquiryEntry inquiry = adapter.getItem(position);

                                if (inquiry.isInquiry()) {
                                    String totalReplies = inquiry.getTotalReplies();
                                    // An inquiry opens the reply screen when it already has
                                    // replies (totalReplies is neither empty nor "0"), or when the
                                    // user is staff allowed to reply. Example: totalReplies "0"
                                    // for a resident does nothing. The same value for staff with
                                    // canReply opens the screen.
                                    boolean hasReplies = (!TextUtils.isEmpty(totalReplies) && !totalReplies.equals("0")) || (isStaff && canReply) ? true : false;

                                    if (hasReplies) {
                                        Fragment fragment = new InquiryProgressFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();

                                        bundle.putString("fragment_from", "DRInquiryProgressFragment");
                                        bundle.putString("ticket_id", DefectInquiryFragment.this.ticketId);
                                        bundle.putSerializable("inquiry", inquiry);

                                        fragment.setArguments(bundle);
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                                        // Hiding instead of replacing keeps this fragment's views
                                        // and list state. The back-stack entry lets back
                                        // navigation remove the reply screen and show this one
                                        // again.
                                        transaction.hide(DefectInquiryFragment.this);
                                        transaction.add(R.id.frame_container, fragment);
                                        transaction.addToBackStack("DRInquiryProgressFragment");
                                        transaction.commit();
                                    }

                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed load shows the empty layout only when nothing has been loaded yet,
                    // so a failed later page leaves the current list on screen.
                    if (totalLoaded == 0) {
                        hasInquiriesLayout.setVisibility(View.GONE);
                        noInquiriesLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Posts one inquiry message for the ticket, always behind a progress dialog. On success the
     * list is reloaded from offset 0 so the new entry appears.
     */
    private class SubmitInquiryTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action, token, ticketId, message;

        SubmitInquiryTask(String action, String token, String ticketId, String message) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            // The message is stored in the form returned by CommonUtilities.decryptStringAlt, and
            // that value is what is sent as sMessage.
            this.message = CommonUtilities.decryptStringAlt(message);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putString("sMessage", message);

            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            // A failed post is only logged here. onPostExecute reads the same shared success field
            // to show the failure toast.
            if (!success) {
                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String loadingMessage = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), loadingMessage);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {

                if (success) {
                    // Clears the input, empties the list and resets offset before reloading, so
                    // the first page is rebuilt rather than appended.
                    inquiryInput.setText(null);

                    offset = 0;
                    inquiries.clear();

                    loadInquiries(offset, 20, true);

                } else {
                    String errorMessage = getResources().getString(R.string.failed);
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Renders each InquiryEntry as either an inquiry card (name, date, message, reply link) or a
     * single line describing a ticket status change, chosen by isInquiry().
     */
    private class InquiryListAdapter extends BaseAdapter {

        private ArrayList<app.inspection.model.InquiryEntry> inquiries = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        /**
         * Caches the row's child views in the view tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            LinearLayout rootLayout;
            TextView nameView, dateView, messageView, replyView, progressView;
        }

        InquiryListAdapter(Context cxt, ArrayList<app.inspection.model.InquiryEntry> data) {
            this.context = cxt;
            // Keeps a reference to the caller's list, not a copy, so changes made by the fragment
            // show up after notifyDataSetChanged.
            this.inquiries = data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("DRInquiryProgressFragment", "inquiry progress list: " + this.inquiries.toString());
        }

        @Override
        public int getCount() {
            return this.inquiries.size();
        }

        @Override
        public app.inspection.model.InquiryEntry getItem(int i) {
            return this.inquiries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. Row clicks here are handled by position, not by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View vi = view;

            try {
                // Only a new row is inflated and given a holder. A recycled row keeps its holder
                // in the tag, and every visibility is set again below because the row may have
                // shown the other kind of entry.
                if (view == null) {
                    vi = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);
                    final ViewHolder holder = new ViewHolder();

                    holder.rootLayout = (LinearLayout) vi.findViewById(R.id.ll_admin_remark);
                    holder.nameView = (TextView) vi.findViewById(R.id.tv_name);
                    holder.dateView = (TextView) vi.findViewById(R.id.tv_date_time);
                    holder.messageView = (TextView) vi.findViewById(R.id.tv_msg);
                    holder.replyView = (TextView) vi.findViewById(R.id.tv_reply);
                    holder.progressView = (TextView) vi.findViewById(R.id.tv_progress_update);

                    vi.setTag(holder);
                }

                final ViewHolder holder = (ViewHolder) vi.getTag();

                final app.inspection.model.InquiryEntry entry = getItem(i);

                String name = entry.getName();
                String date = entry.getDateTime();
                String msg = entry.getMessage();
                String status = entry.getStatus();
                String totalReplies = entry.getTotalReplies();
                boolean hasReplies;

                // An empty name or message, or the text "null" in any case, is shown as "-". The
                // status line reuses this fallback for [name].
                if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("null")) {
                    name = "-";
                }

                if (TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("null")) {
                    msg = "-";
                }

                // inquiry entries show their details, other entries show a ticket status update
                if (entry.isInquiry()) {

                    // display information
                    holder.nameView.setText(name);
                    holder.dateView.setText(date);
                    holder.messageView.setText(msg);

                    // Same rule as the item click handler: existing replies, or staff with
                    // canReply.
                    hasReplies = (!TextUtils.isEmpty(totalReplies) && !totalReplies.equals("0")) || (isStaff && canReply) ? true : false;

                    if (hasReplies) {
                        if (!TextUtils.isEmpty(totalReplies) && !totalReplies.equals("0")) {
                            // Exactly "1" uses the singular string. Any other count, for example
                            // "3", uses the plural string with [count] replaced by "3". When there
                            // are no replies but staff may answer, the plain reply label is shown
                            // instead.
                            if (totalReplies.equals("1")) {
                                holder.replyView.setText(getResources().getString(R.string.txt_count_reply).replace("[count]", totalReplies));
                                holder.replyView.setVisibility(View.VISIBLE);
                            } else {
                                holder.replyView.setText(getResources().getString(R.string.txt_count_replies).replace("[count]", totalReplies));
                                holder.replyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String replyStr = getResources().getString(R.string.txt_reply);
                            holder.replyView.setText(replyStr);
                            holder.replyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.replyView.setVisibility(View.GONE);
                    }

                    // An inquiry row hides the status line and shows the card. The else branch
                    // does the reverse, which recycled rows rely on.
                    holder.progressView.setVisibility(View.GONE);
                    holder.rootLayout.setVisibility(View.VISIBLE);

                    // The reply label opens the same reply screen as a row click, but without the
                    // hasReplies check, because the label is only visible when hasReplies held.
                    holder.replyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // bundle argument
                            Fragment fragment = new InquiryProgressFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("fragment_from", "DRInquiryProgressFragment");
                            bundle.putString("ticket_id", ticketId);
                            bundle.putSerializable("inquiry", entry);
                            fragment.setArguments(bundle);

                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.hide(DefectInquiryFragment.this);
                            fragmentTransaction.add(R.id.frame_container, fragment);
                            fragmentTransaction.addToBackStack("DRInquiryProgressFragment");
                            fragmentTransaction.commit();
                        }
                    });

                } else {

                    String statusMsg;

                    // status codes: TC closed, IP in progress, PS pending signature, others new
                    switch (status) {
                        // The [status], [name] and [date, time] placeholders are each filled by
                        // replace. Example: "IP" puts the in-progress text, wrapped in a font
                        // colour tag, into [status]. Any code other than TC, IP or PS is shown as
                        // new, without colour. A null status throws inside the switch and falls to
                        // the catch below.
                        case "TC":
                            statusMsg = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", "<font color=\"#31d912\">" + getResources().getString(R.string.txt_closed) + "</font>").replace("[name]", name).replace("[date, time]", date);
                            break;
                        case "IP":
                            statusMsg = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", "<font color=\"#f9bb14\">" + getResources().getString(R.string.txt_in_progress_dash) + "</font>").replace("[name]", name).replace("[date, time]", date);
                            break;
                        case "PS":
                            statusMsg = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", "<font color=\"#01BAF3\">" + getResources().getString(R.string.txt_pending_signature) + "</font>").replace("[name]", name).replace("[date, time]", date);
                            break;
                        default:
                            statusMsg = getResources().getString(R.string.txt_ticket_status_updated_to_status_by_name_on_date).replace("[status]", getResources().getString(R.string.txt_new)).replace("[name]", name).replace("[date, time]", date);
                            break;
                    }

                    // Html.fromHtml turns the font tags into coloured spans, so only the status
                    // word is coloured.
                    holder.progressView.setText(Html.fromHtml(statusMsg));

                    // A status entry hides the whole card, including the reply label, so no reply
                    // action is available for status rows.
                    holder.rootLayout.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                // Any exception while binding is logged and the row view is still returned,
                // possibly showing values from a recycled row.
                e.printStackTrace();
            }

            return vi;
        }

    }

}
