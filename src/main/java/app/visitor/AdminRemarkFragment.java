/*
 * Lists the remarks for the item whose ticket_id arrives in the fragment arguments, and lets
 * permitted users post new remarks. onCreate reads the session and decides from the user type and
 * the configured admin role whether posting is allowed. onCreateView binds views and listeners,
 * then requests the first page. loadRemarks and sendRemark check connectivity and the device
 * check, then start an AsyncTask that sends a multipart request through WebServiceClient. Both
 * tasks write shared fields in the background that onPostExecute reads on the UI thread. Fetched
 * rows are appended to the remarks list that the adapter shows directly.
 */
package app.visitor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.inspection.model.PersonInfo;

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

public class AdminRemarkFragment extends Fragment {

    private ImageButton backButton;
    private ImageButton sendButton;
    private View toolbarLayout;
    private TextView titleView;
    private LinearLayout rootLayout;
    private LinearLayout hasAdminRemarkLayout;
    private LinearLayout noAdminRemarkLayout;
    private LinearLayout sendLayout;
    private ListView remarkListView;
    private EditText remarkEditText;

    /**
     * Holds the result of the latest request from either task. It is set in doInBackground and
     * read back in onPostExecute, and both tasks share it with responseMap and errorMessage.
     */
    private Boolean success;
    private String errorMessage;
    private HashMap<String, Object> responseMap;

    private SessionManager userSession;
    private AccountSettingManager appConfigurationFile;

    private String token = "";
    private String userType = "";
    private String ticketId;
    /**
     * Cleared in onCreate only for staff or owner users whose defect admin role setting is empty.
     * bindViews hides the send bar when this is false.
     */
    private boolean sendAllowed = true; //DEFAULT = true;
    /**
     * Stays false for resident types and for any user type that onCreate does not match.
     */
    private boolean isStaffUser = false; //DEFAULT = false;

    private String getRemarksAction = "getDefectRemarks";
    private String addRemarkAction = "addDefectRemark";
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout refreshNoDataLayout;

    private MultipartParams requestParams = new MultipartParams();
    private JSONArray dataArray;
    /**
     * RemarkAdapter holds this same list by reference, so clearing or appending here changes what
     * the list shows after notifyDataSetChanged.
     */
    ArrayList<PersonInfo> remarks = new ArrayList<>();
    private RemarkAdapter remarkAdapter = null;
    /**
     * This is the offset of the page last requested, not a remark id. It is 0 for the first page
     * and grows by 20 for each page loaded on scroll, giving 0, 20, 40 and so on.
     */
    private int lastId = 0;
    /**
     * Running total of rows received across all fetches. The scroll listener pages on only while
     * this is at least the adapter's item count.
     */
    private int loadedCount = 0;
    /**
     * Blocks a second next-page request while one is pending. It is set in the scroll listener and
     * cleared in AdminRemarkFetchTask.onPostExecute after a successful fetch.
     */
    private Boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read. The token and usertype read below feed
        // every request and the posting rule.
        userSession.checkLogin();
        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String userName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        appConfigurationFile = new AccountSettingManager(getActivity().getApplicationContext());

        // ticket_id picks whose remarks are fetched and posted. Without arguments ticketId stays
        // null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRAdminRemarkFragment", "bundle: " + bundle);
        }

        // Matching ignores case. An empty or unrecognised user type leaves isStaffUser false, so
        // that user keeps send access.
        if(!TextUtils.isEmpty(userType)){
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
                isStaffUser = false;
            }else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){
                isStaffUser = true;
            }
        }

        if(isStaffUser){
            if(TextUtils.isEmpty(appConfigurationFile.getDefectAdminRole())){
                sendAllowed = false;
            }
        }

    }

    /**
     * Must run before bindListeners, which dereferences these fields. The back button and title
     * are looked up inside the toolbar layout rather than the root view.
     */
    private void bindViews(View v){
        toolbarLayout = v.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendButton = (ImageButton) v.findViewById(R.id.ib_send_remark);
        titleView = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        hasAdminRemarkLayout = (LinearLayout) v.findViewById(R.id.ll_has_admin_remark);
        noAdminRemarkLayout = (LinearLayout) v.findViewById(R.id.ll_no_admin_remark);
        sendLayout = (LinearLayout) v.findViewById(R.id.ll_send);
        remarkListView = (ListView) v.findViewById(R.id.lv_admin_remark);
        remarkEditText = (EditText) v.findViewById(R.id.edt_remark);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
        refreshNoDataLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh_no_data);

        titleView.setText(getResources().getString(R.string.txt_admin_remark));

        if(!sendAllowed){
            sendLayout.setVisibility(View.GONE);
        }else{
            sendLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false lets the touch continue to the views beneath, so closing the keyboard
        // does not swallow taps or scrolls. The empty-state listener below works the same way.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        noAdminRemarkLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Closes the keyboard when the remark field loses focus, for example after a tap on
        // another input.
        remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Empty text sends nothing. The field is cleared only after the server reports success, in
        // SendRemarkTask.onPostExecute.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                String remark = remarkEditText.getText().toString();
                if(!TextUtils.isEmpty(remark)){
                    sendRemark(remark);
                }
            }
        });

        // Clears the list and resets the offset before reloading page one. loadRemarks only starts
        // an AsyncTask, so setRefreshing(false) runs at once, and the task's progress dialog
        // covers the wait instead of the swipe spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isDeviceCheckPassed()){
                        refreshLayout.setRefreshing(true);
                        remarks.clear();
                        lastId = 0;
                        loadRemarks(lastId, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String phoneLost = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), phoneLost, false);
                        refreshLayout.setRefreshing(false);
                    }
                }else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), noInternet, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Same steps as the list refresh, for the layout shown when there are no remarks.
        refreshNoDataLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if(CommonUtilities.isDeviceCheckPassed()){
                        refreshNoDataLayout.setRefreshing(true);
                        remarks.clear();
                        lastId = 0;
                        loadRemarks(lastId, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshNoDataLayout.setRefreshing(false);
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String phoneLost = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), phoneLost, false);
                        refreshNoDataLayout.setRefreshing(false);
                    }
                }else {
                    CommonUtilities.dismissProgressDialog();
                    String noInternet = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), noInternet, false);
                    refreshNoDataLayout.setRefreshing(false);
                }
            }
        });

        remarkListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of a full page is reached
                if(loadedCount >= totalItemCount){
                    // Every check must hold: more rows than fit on screen, the last row visible, a
                    // non-empty list, a count that is a multiple of 20 so the last page came back
                    // full, and no fetch pending. Example: 40 rows with 8 visible and row 32 first
                    // gives 32+8 == 40 and 40 % 20 == 0, so lastId goes from 20 to 40 and rows
                    // from offset 40 are requested. A last page of 13 rows makes the count 53,
                    // which stops paging.
                    if(totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                            if (totalItemCount != 0) {
                                if ((totalItemCount % 20) == 0) {
                                    if (!loadingMore) {
                                        loadingMore = true;
                                        lastId = lastId + 20;
                                        loadRemarks(lastId, 20);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Any scroll state change, including the start of a fling, closes the keyboard.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, since the fragment manager
        // adds the returned view.
        View v = inflater.inflate(R.layout.fragment_defect_report_admin_remark, container, false);
        bindViews(v);
        bindListeners();
        // Requests the current lastId, which is 0 on first creation, with the page size 20.
        loadRemarks(lastId,20);
        return v;
    }

    /**
     * Starts SendRemarkTask only when the network is available and the device check passes.
     * Otherwise it dismisses any progress dialog and shows a dialog naming which check failed.
     */
    private void sendRemark(String remark){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCheckPassed()){
                new SendRemarkTask(addRemarkAction,token, ticketId, remark).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String phoneLost = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), phoneLost, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noInternet, false);
        }
    }
    /**
     * Posts one remark off the UI thread. The constructor captures the action, token, ticket id
     * and text, passing the text through CommonUtilities.decryptStringAlt before storing it.
     */
    private class SendRemarkTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String ticketId;
        private final String remarkText;
        WebServiceClient apiClient = new WebServiceClient();

        SendRemarkTask(String action, String token, String ticketId, String remark){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.remarkText = CommonUtilities.decryptStringAlt(remark);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new MultipartParams replaces the shared field, so no keys from an earlier request
            // are carried over.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", this.action);
            requestParams.putString("sToken", this.token);
            requestParams.putString("iTicketId", this.ticketId);
            requestParams.putString("sRemark", this.remarkText);

            responseMap = this.apiClient.send(requestParams);
            // Boolean.parseBoolean gives true only for the text "true", in any case, so every
            // other value counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(!success){
                Log.e("DRAdminRemarkFragment","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request. The dialog is dismissed in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // isAdded skips view work if the fragment was detached while the request ran. On
            // success the input is emptied and the list reloads from offset 0, so the new remark
            // appears with the others.
            if(isAdded()){
                if(success){
                    remarkEditText.setText(null);
                    lastId = 0;
                    remarks.clear();
                    loadRemarks(lastId, 20);
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uses the given view's window token, so any view attached to this window can be passed.
     */
    private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Applies the same connectivity and device checks as sendRemark, then starts one
     * AdminRemarkFetchTask per call. lastId is the offset and limit is the page size.
     */
    private void loadRemarks(int lastId, int limit){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCheckPassed()){
                new AdminRemarkFetchTask(getRemarksAction, token, lastId, limit, ticketId).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String phoneLost = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), phoneLost, false);
            }
        }else {
            CommonUtilities.dismissProgressDialog();
            String noInternet = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noInternet, false);
        }
    }

    /**
     * Fetches one page. doInBackground parses rows into remarks on a worker thread, and
     * onPostExecute updates visibility and the adapter on the UI thread.
     */
    private class AdminRemarkFetchTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String ticketId;
        private final int lastId;
        private final int limit;
        WebServiceClient apiClient = new WebServiceClient();

        AdminRemarkFetchTask(String action, String token, int lastId, int limit, String ticketId){
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.ticketId = ticketId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction", this.action);
            requestParams.putString("sToken", this.token);
            // The offset and limit go as integers, the ticket id as a string.
            requestParams.putInt("iLastId", this.lastId);
            requestParams.putInt("iLimit", this.limit);
            requestParams.putString("iTicketId", this.ticketId);

            responseMap = this.apiClient.send(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(success){
                try {
                    // This compares references. It matches because loadRemarks passes the
                    // getRemarksAction field itself.
                    if(this.action == getRemarksAction){
                        // The data entry is turned to text and parsed again as a JSON array.
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // loadedCount grows by the full array length before any row is parsed. If
                        // a row throws JSONException, the loop ends there and only the rows before
                        // it are kept.
                        loadedCount += dataArray.length();
                        for (int i = 0; i < dataArray.length(); i++){
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            PersonInfo eachItem = new PersonInfo(dataObject);
                            remarks.add(eachItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRAdminRemarkFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("DRAdminRemarkFragment","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            if(isAdded()){
                if(success){
                    hasAdminRemarkLayout.setVisibility(View.VISIBLE);
                    noAdminRemarkLayout.setVisibility(View.GONE);

                    try {
                        // Offset 0 means a first load or a reload, so a new adapter is bound over
                        // the same remarks list. Later pages only notify the existing adapter,
                        // which already holds the appended rows.
                        if(this.lastId == 0){
                            remarkAdapter = new RemarkAdapter(getActivity(),remarks);
                            remarkListView.setAdapter(remarkAdapter);
                            remarkAdapter.notifyDataSetChanged();
                        }else{
                            remarkAdapter.notifyDataSetChanged();
                        }

                        loadingMore = false;
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // A failed fetch shows the empty layout only when no rows have ever been
                    // received. Otherwise the current list stays on screen.
                    if(loadedCount == 0){
                        hasAdminRemarkLayout.setVisibility(View.GONE);
                        noAdminRemarkLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The constructor replaces the default empty list with the fragment's own list reference, so
     * the adapter sees every later append and clear.
     */
    private class RemarkAdapter extends BaseAdapter {
        public LayoutInflater inflater=null;
        private Context context;
        private ArrayList<PersonInfo> remarks = new ArrayList<>();

        RemarkAdapter(Context context, ArrayList<PersonInfo> remarks){
            this.context = context;
            this.remarks = remarks;
            inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            Log.d("DRAdminRemarkFragment", "admin remark list: " + this.remarks);
        }

        @Override
        public int getCount() {
            return remarks.size();
        }

        @Override
        public PersonInfo getItem(int position) {
            return remarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and keeps its three TextViews in a ViewHolder
            // tag, so findViewById runs only when a row is first inflated. Any exception while
            // binding is printed, and the view is returned as it stands.
            View vi = convertView;
            try {
                ViewHolder holder;

                if (convertView == null) {
                    // With a null parent, the row root's layout parameters are not resolved
                    // against the list.
                    vi = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) vi.findViewById(R.id.tv_name);
                    holder.dateTimeView = (TextView) vi.findViewById(R.id.tv_date_time);
                    holder.messageView = (TextView) vi.findViewById(R.id.tv_msg);
                    vi.setTag(holder);
                } else {
                    holder = (ViewHolder) vi.getTag();
                }

                PersonInfo currentItem = getItem(position);

                String name = currentItem.getName();
                String dateTime = currentItem.getCreatedTime();
                String message = currentItem.getRemark();

                holder.nameView.setText(name);
                holder.dateTimeView.setText(dateTime);
                holder.messageView.setText(message);
            }catch(Exception e) {
                e.printStackTrace();
            }

            return vi;
        }

        private class ViewHolder{
            TextView nameView;
            TextView dateTimeView;
            TextView messageView;
        }
    }
}
