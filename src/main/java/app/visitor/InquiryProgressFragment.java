/*
 * Shows one inquiry taken from the fragment arguments (name, date and message) above a paged list
 * of its replies loaded from the web service, and lets staff or owner users who have a defect
 * admin role post a reply. onCreate reads the session and arguments, and onCreateView binds the
 * views, installs listeners and requests the first page of 20. FetchRepliesTask parses each page
 * on a background thread into the shared replies list, then updates the title, the layouts and the
 * adapter on the UI thread. Scrolling to the end of a full page asks for the next offset. A swipe
 * refresh or a successful SendReplyTask clears the list and reloads from offset 0. Both tasks
 * write their results into the fragment's own fields.
 */
package app.visitor;

import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.inspection.model.InquiryComment;
import app.inspection.model.InquiryEntry;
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

public class InquiryProgressFragment extends Fragment {

    /**
     * The two reply layouts are switched by FetchRepliesTask: hasReplyLayout on success,
     * noReplyLayout only when a failed fetch finds no rows at all.
     */
    private LinearLayout rootLayout;
    private LinearLayout hasReplyLayout;
    private LinearLayout noReplyLayout;
    private LinearLayout sendLayout;

    private TextView toolbarTitle;

    private TextView nameText;
    private TextView dateTimeText;
    private TextView messageText;
    private TextView replyTitleText;

    private EditText replyEdit;

    private ImageButton sendButton;
    private ImageButton backButton;

    private ListView replyList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * A second swipe container, so a pull to refresh also works while the empty-state layout is
     * the one on screen.
     */
    private SwipeRefreshLayout refreshLayoutNoData;
    private View toolbarLayout;

    private String token = "";
    private String userType = "";

    /**
     * isAdmin is decided from the session user type in onCreate, and canReply is cleared there for
     * admins without a defect admin role; bindViews shows the send bar only when both are true.
     */
    private boolean isAdmin = false;
    private boolean canReply = true;

    /**
     * These strings go out as the sAction parameter; FetchRepliesTask also compares its action
     * against getRepliesAction to decide whether to parse reply data.
     */
    private String getRepliesAction = "getEnquiryReply";
    private String addReplyAction = "addDefectEnquiryReply";
    private String ticketId;

    private SessionManager userSession;
    private AccountSettingManager authPrefs;
    private InquiryEntry inquiry;

    /**
     * Each task's doInBackground replaces this with a fresh MultipartParams, so one request's
     * parameters never carry into the next.
     */
    private MultipartParams requestParams = new MultipartParams();

    /**
     * The adapter is built around this same list, so rows that a background task appends show up
     * once notifyDataSetChanged runs on the UI thread.
     */
    ArrayList<InquiryComment> replies = new ArrayList<>();
    /**
     * These four are written in doInBackground and read back in onPostExecute of whichever task
     * ran last.
     */
    private HashMap<String, Object> responseMap;
    private JSONArray replyArray;
    private ReplyAdapter adapter = null;
    private Boolean isSuccess;
    private String errorMessage;
    /**
     * Offset of the page most recently requested; the scroll listener raises it by 20 per page,
     * and a refresh or a send resets it to 0.
     */
    private int lastId = 0;
    /**
     * Running total of rows received across pages; it only grows, and the failure branch uses zero
     * here to mean that nothing was ever loaded.
     */
    private int replyCount = 0;
    /**
     * Set before a next-page request and cleared after a successful fetch, so repeated scroll
     * callbacks at the list's end do not start duplicate loads.
     */
    private Boolean isLoading = false;

    /**
     * All listeners dereference the bound views, so this must run after bindViews.
     */
    private void setupListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false leaves the touch unconsumed, so scrolling and clicks still reach the
        // child views after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        replyList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Losing focus hides the soft keyboard that the reply box opened.
        replyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a truly empty field is ignored; text made only of spaces is not empty and
                // is sent.
                String reply = replyEdit.getText().toString();
                if (!TextUtils.isEmpty(reply)) {
                    submitReply(reply);
                }
            }
        });

        // A refresh first checks the network and then the host. It then clears the list and resets
        // the offset, so offset 0 makes FetchRepliesTask build a new adapter instead of appending.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        replies.clear();
                        lastId = 0;
                        loadReplies(lastId, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);

                    } else {
                        // Any progress dialog still showing is dismissed before the connection
                        // error dialog appears.
                        CommonUtilities.dismissProgressDialog();
                        String setMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(InquiryProgressFragment.this.getActivity(), setMsg, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String setMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(InquiryProgressFragment.this.getActivity(), setMsg, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Same flow as the main container, so pulling down on the empty-state screen reloads the
        // first page too.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayoutNoData.setRefreshing(true);
                        replies.clear();
                        lastId = 0;
                        loadReplies(lastId, 20);
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayoutNoData.setRefreshing(false);

                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String setMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(InquiryProgressFragment.this.getActivity(), setMsg, false);
                        refreshLayoutNoData.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String setMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(InquiryProgressFragment.this.getActivity(), setMsg, false);
                    refreshLayoutNoData.setRefreshing(false);
                }
            }
        });

        replyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state, including the start of a fling, hides the keyboard.
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list must not hold more rows than were received, and its content has to
                // overflow the screen before paging is considered.
                if (replyCount >= totalItemCount) {
                    int paginationCount = 20;
                    // load the next page once the last row of a full page is visible
                    if (totalItemCount > visibleItemCount) {
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                            // Only a page count that divides evenly hints at more data. Example:
                            // 20 rows loaded and the last one visible gives 20 % 20 == 0, so
                            // lastId becomes 20 and the next 20 are fetched. A short page making
                            // 35 rows gives 35 % 20 == 15, so loading stops.
                            if ((totalItemCount % paginationCount == 0) && !isLoading) {
                                isLoading = true;
                                lastId = lastId + paginationCount;
                                loadReplies(lastId, paginationCount);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // checkLogin runs before the user details are read; the token and user type read here are
        // sent with every request.
        userSession = new SessionManager(getActivity().getApplicationContext());
        userSession.checkLogin();
        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String userName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d("DRInquiryProgressFragment", "usertype: " + userType);

        authPrefs = new AccountSettingManager(getActivity().getApplicationContext());

        // User types other than the four listed leave isAdmin at its default of false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isAdmin = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdmin = true;
            }
        }

        // Without arguments, ticketId and inquiry stay null. bindViews and loadReplies read
        // inquiry, so the caller must supply "inquiry" and "ticket_id".
        Bundle extras = getArguments();
        if (extras != null) {
            String fragment_from = extras.getString("fragment_from");
            ticketId = extras.getString("ticket_id");
            inquiry = (InquiryEntry)extras.getSerializable("inquiry");
            Log.d("DRInquiryProgressFragment", "bundle: " + extras);
        }

        // An admin whose account settings hold no defect admin role can read replies but gets no
        // send bar.
        if (isAdmin && TextUtils.isEmpty(authPrefs.getDefectAdminRole())) {
            canReply = false;
        }
    }

    /**
     * Reads isAdmin, canReply and inquiry, so it depends on onCreate having run first.
     */
    private void bindViews(View view){
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton)toolbarLayout.findViewById(R.id.toolbar_back_btn);
        sendButton = (ImageButton)view.findViewById(R.id.ib_send_reply);
        toolbarTitle = (TextView)toolbarLayout.findViewById(R.id.toolbar_title);
        nameText = (TextView)view.findViewById(R.id.tv_name);
        dateTimeText = (TextView)view.findViewById(R.id.tv_date_time);
        messageText = (TextView)view.findViewById(R.id.tv_msg);
        replyTitleText = (TextView)view.findViewById(R.id.tv_reply_title);
        rootLayout = (LinearLayout)view.findViewById(R.id.ll_root);
        hasReplyLayout = (LinearLayout)view.findViewById(R.id.ll_has_inquiry_reply);
        noReplyLayout = (LinearLayout)view.findViewById(R.id.ll_no_inquiry_reply);
        sendLayout = (LinearLayout)view.findViewById(R.id.ll_send);
        replyList = (ListView)view.findViewById(R.id.lv_inquiry_reply);
        replyEdit = (EditText)view.findViewById(R.id.edt_reply);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = (SwipeRefreshLayout)view.findViewById(R.id.srl_refresh_no_data);

        toolbarTitle.setText(getResources().getString(R.string.txt_inquiry_or_progress_update));

        if (isAdmin && canReply) {
            sendLayout.setVisibility(View.VISIBLE);
        } else {
            sendLayout.setVisibility(View.GONE);
        }

        nameText.setText(inquiry.getName());
        dateTimeText.setText(inquiry.getDateTime());

        // A message that is empty, or is the literal text "null" in any letter case, is shown as a
        // dash.
        if (TextUtils.isEmpty(inquiry.getMessage()) || inquiry.getMessage().equalsIgnoreCase("null")) {
            messageText.setText("-");
        } else {
            messageText.setText(inquiry.getMessage());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_defect_report_inquiry_reply, container, false);

        bindViews(rootView);
        setupListeners();

        // The first load always starts at offset 0 with a page size of 20, matching the pagination
        // size used by the scroll listener.
        loadReplies(lastId, 20);

        return rootView;
    }

    private void hideKeyboard(View v) {
        // The keyboard is hidden using the window token of whichever view triggered it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    /**
     * Fetches one page of replies. Background work appends parsed InquiryComment objects to
     * replies and adds the page length to replyCount, and onPostExecute refreshes the title, the
     * layouts and the list.
     */
    private class FetchRepliesTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final int offset;
        private final int limit;
        private final String ticketId;
        private final String enquiryId;
        WebServiceClient apiClient = new WebServiceClient();

        FetchRepliesTask(String action, String token, int offset, int limit, String ticketId, String enquiryId) {
            this.action = action;
            this.token = token;
            this.offset = offset;
            this.limit = limit;
            this.ticketId = ticketId;
            this.enquiryId = enquiryId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal progress dialog covers the screen while the request runs; onPostExecute
            // dismisses it.
            String setMsg = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), setMsg);
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iLastId", offset);
            requestParams.putInt("iLimit", limit);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putString("iEnquiryId", enquiryId);

            responseMap = apiClient.send(requestParams);

            // The response map is expected to carry "success" and "error" entries; success is read
            // as its text form, so anything other than "true" in any case counts as failure.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (isSuccess){
                try {
                    // Only the fetch action parses the data array. Each element becomes one
                    // InquiryComment appended to the shared list.
                    if (action == getRepliesAction) {
                        replyArray = new JSONArray(responseMap.get("data").toString());
                        replyCount = replyCount + replyArray.length();

                        for (int i = 0; i < replyArray.length(); i++) {
                            JSONObject object = replyArray.getJSONObject(i);
                            InquiryComment singleReply = new InquiryComment(object);
                            replies.add(singleReply);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DRInquiryProgressFragment", "Fail to catch json data. ");
                }

            }
            else {
                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has left its activity.
            CommonUtilities.dismissProgressDialog();

            if (!isAdded()) {
                return;
            }

            if (isSuccess) {
                // The title counts all rows held so far, not just this page. Example: 25 replies
                // gives the plural string with [count] replaced by 25, and exactly 1 gives the
                // singular string.
                if (replies.size() > 1) {
                    replyTitleText.setText(getResources().getString(R.string.txt_count_replies).replace("[count]", String.valueOf(replies.size())));
                } else if (replies.size() == 1) {
                    replyTitleText.setText(getResources().getString(R.string.txt_count_reply).replace("[count]", "1"));
                } else {
                    replyTitleText.setText(getResources().getString(R.string.txt_count_reply).replace("[count]", "0"));
                }

                hasReplyLayout.setVisibility(View.VISIBLE);
                noReplyLayout.setVisibility(View.GONE);

                try {
                    // Offset 0 means a fresh load, so a new adapter wraps the list. Later pages
                    // only notify the existing adapter, which already shares the list.
                    if (offset == 0) {
                        adapter = new ReplyAdapter(getActivity(), replies);
                        replyList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // On a failed page after earlier success, the rows already shown are kept; the
                // empty state appears only when nothing was ever received.
                if (replyCount == 0) {
                    hasReplyLayout.setVisibility(View.GONE);
                    noReplyLayout.setVisibility(View.VISIBLE);
                    replyTitleText.setText(getResources().getString(R.string.txt_count_reply).replace("[count]", "0"));
                }
            }
        }
    }

    /**
     * Posts one reply for the current ticket and inquiry. On success it reloads the replies from
     * the start and broadcasts an intent so that other registered receivers can refresh.
     */
    private class SendReplyTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String ticketId;
        private final String enquiryId;
        private final String replyType;
        private final String message;
        WebServiceClient apiClient = new WebServiceClient();

        SendReplyTask(String action, String token, String ticketId, String enquiryId, String message) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.enquiryId = enquiryId;
            // The typed text is passed through CommonUtilities.decryptStringAlt, and that result
            // is what goes out as sMessage.
            this.message = CommonUtilities.decryptStringAlt(message);

            // The sender's side is taken from isAdmin as it was when the task was built.
            if (isAdmin) {
                this.replyType = "ADMIN";
            } else {
                this.replyType = "RESIDENT";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String setMsg = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), setMsg);
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putString("iEnquiryId", enquiryId);
            requestParams.putString("sType", replyType);
            requestParams.putString("sMessage", message);

            responseMap = apiClient.send(requestParams);

            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (!isSuccess){
                Log.e("DRInquiryProgressFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            CommonUtilities.dismissProgressDialog();

            if (!isAdded()) {
                return;
            }

            // Success clears the input and resets both the offset and the list before reloading,
            // so the new reply appears in a freshly built adapter.
            if (isSuccess) {
                replyEdit.setText(null);
                lastId = 0;
                replies.clear();
                loadReplies(lastId, 20);

                getActivity().sendBroadcast(new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_inquiry_progress"));
            } else {
                // On failure the typed text stays in the box, so the user can send it again.
                Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The reply is only queued when the device has a network and the host answers; otherwise the
     * matching error dialog is shown and nothing is sent.
     */
    private void submitReply(String reply) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                // The inquiry id from the arguments is sent as the enquiry id, together with the
                // ticket id.
                new SendReplyTask(addReplyAction, token, ticketId, inquiry.getId(), reply).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String setMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), setMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String setMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), setMsg, false);
        }
    }

    /**
     * Checks the connection the same way as submitReply, then starts a FetchRepliesTask for the
     * given offset and page size.
     */
    private void loadReplies(int offset, int limit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                new FetchRepliesTask(getRepliesAction, token, offset, limit, ticketId, inquiry.getId()).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String setMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), setMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String setMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), setMsg, false);
        }
    }

    /**
     * Adapter over the fragment's reply list. Each row shows the comment's formatted name, created
     * time and formatted message.
     */
    private class ReplyAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<InquiryComment> replies = new ArrayList<>();
        public LayoutInflater inflater = null;

        ReplyAdapter(Context context, ArrayList<InquiryComment> replies) {
            this.context = context;
            // The field holds the caller's list itself, so later appends and clears made by the
            // fragment are seen here once notifyDataSetChanged runs.
            this.replies = replies;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("DRInquiryProgressFragment", "inquiry reply list: " + replies);
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public InquiryComment getItem(int i) {
            return replies.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows reuse the holder stored in their tag, which avoids repeated
            // findViewById lookups while scrolling.
            ReplyViewHolder holder = null;

            try {
                if (view == null) {
                    // Inflated with a null parent, so the row's root layout parameters from the
                    // XML are not applied.
                    view = inflater.inflate(R.layout.list_single_defect_report_admin_remark, null);

                    holder = new ReplyViewHolder();
                    holder.nameText = (TextView) view.findViewById(R.id.tv_name);
                    holder.dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
                    holder.messageText = (TextView) view.findViewById(R.id.tv_msg);

                    view.setTag(holder);
                } else {
                    holder = (ReplyViewHolder)view.getTag();
                }

                InquiryComment reply = getItem(i);
                String userName = reply.getFormattedName();
                String dateTime = reply.getCreatedTime();
                String msg= reply.getFormattedMessage();

                holder.nameText.setText(userName);
                holder.dateTimeText.setText(dateTime);
                holder.messageText.setText(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Caches the three text views of one row layout.
         */
        private class ReplyViewHolder {
            TextView nameText;
            TextView dateTimeText;
            TextView messageText;
        }
    }
}
