/*
 * Shows the visitor's notifications as a swipeable list loaded from the web service in pages of
 * 20. loadNotifications checks network access and the device check, then starts
 * FetchNotificationsTask. Its onPostExecute turns the returned JSON objects into NotificationItem
 * rows, appends them to notificationDataList, and binds or refreshes NotificationAdapter. The
 * scroll listener asks for the next page when the last row is on screen, and pull-to-refresh
 * clears the list and starts again from offset 0. Row taps and trash buttons start MarkAsReadTask
 * and DeleteNotificationTask, which reach this fragment through the adapter and share its params,
 * response, requestSuccess and totalCount fields.
 */
package app.notification.visitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.helper.NotificationItem;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.tree.NodeData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationForVisitorFragment extends Fragment {

    ListView listView;
    private LinearLayout noNotificationLayout;
    private TextView noNotificationText;
    private String deviceToken;
    String userType = "";
    /**
     * Request parameters for the latest web service call; FetchNotificationsTask's constructor and
     * the row tasks each replace this before sending.
     */
    MultipartParams params = new MultipartParams();
    /**
     * Response map of the latest call, read on the UI thread in
     * FetchNotificationsTask.onPostExecute.
     */
    HashMap<String, Object> response;
    boolean requestSuccess;
    private FetchNotificationsTask fetchTask = null;
    NotificationAdapter adapter = null;
    ArrayList<NotificationItem> notificationDataList = new ArrayList<>();
    /**
     * Page parsed in doInBackground and turned into rows in onPostExecute.
     */
    JSONArray dataArray;
    /**
     * totalCount adds each received page's length, and DeleteNotificationTask subtracts one per
     * deleted row; the scroll listener compares it with the list length. iNewLoadSize holds the
     * latest page's length.
     */
    int totalCount, iNewLoadSize;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Start index of the last page requested; the scroll listener advances it by 20 and
     * pull-to-refresh resets it to 0.
     */
    int offset = 0;
    /**
     * Set by the scroll listener when it starts a page, so that further scroll events start no
     * other page until it is cleared.
     */
    Boolean isLoading = false;
    private SessionManager session;
    String msg;
    com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private String fromScreen = "";

    public NotificationForVisitorFragment() {
        // The receiver is created but never kept or registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WakeLockHelper.acquire2(NotificationForVisitorFragment.this.getActivity());
                WakeLockHelper.release();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the shared list entry titled with the notifications string; the adapter refresh
        // is posted to the main looper rather than called directly.
        for (NodeData data : CommonUtilities.advertisementList) {
            if (data.getTitle().equals(getString(R.string.txt_notifications))) {
                data.setEnabled(true);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        CommonUtilities.advertisementDatabase.notifyDataSetChanged();
                    }
                });
            }
        }

        // Sent as sDeviceToken with every page request.
        deviceToken = IAmVisitorHomeActivityBM.getDeviceToken();
        Log.d("NotificationForVisitorFragment", deviceToken);

        session = new SessionManager(getActivity().getApplicationContext());
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> user = session.getUserDetails();
            String token = user.get("token");
            String userId = user.get("userid");
            String companyID = user.get("companyid");
            // userType is later passed to navigateToHomeByRole when a row is tapped.
            userType = user.get("usertype");

            final com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder builderItem =
                    new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder();
            builderItem.setText("");
            final com.aurelhubert.ahbottomnavigation.notification.AHNotification itemToRemove = builderItem.build();
            // Replaces the bottom navigation notification at tab index 2 with one whose text is
            // empty.
            CommonUtilities.bottomNavigation.setNotification(itemToRemove, 2);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_notification_for_visitor, container, false);

        noNotificationLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_notification);
        noNotificationText = (TextView) rootView.findViewById(R.id.tv_no_notification);
        listView = (ListView) rootView.findViewById(R.id.lvNotification);

        TextView title = (TextView) rootView.findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_notifications));

        ImageButton searchBtn = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        searchBtn.setVisibility(View.GONE);

        // Checking for fragment from transaction
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // FRAGMENT_FROM names the caller; when it is IAmVisitorHomeActivityBM the back button
            // is hidden.
            fromScreen = bundle.getString("FRAGMENT_FROM");

            Log.d("NotificationForVisitorFragment", "bundle: " + bundle + fromScreen);

        }

        final ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        if (fromScreen.equalsIgnoreCase("IAmVisitorHomeActivityBM")) {
            backBtn.setVisibility(View.GONE);
        } else {
            backBtn.setVisibility(View.VISIBLE);
        }
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (fromScreen.equalsIgnoreCase("IAmVisitorHomeActivityBM")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // pull to refresh
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        refreshLayout.setRefreshing(true);

                        // Clearing the list and reloading with lastId 0 makes
                        // FetchNotificationsTask build a new adapter for the first page.
                        notificationDataList.clear();
                        offset = 0;
                        loadNotifications(0, 20);

                        CommonUtilities.isLoggedInFlag = false;
                        // The spinner is stopped at once because loadNotifications only starts the
                        // task; its own progress dialog covers the wait.
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        // network or server connectivity is down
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


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Example: 20 rows are loaded, totalCount is 20 and 8 rows are visible from index
                // 12. lastInScreen is then 20, the list can scroll and 20 % 20 is 0, so offset
                // becomes 20 and the next page is requested. If that page brings 7 rows, 27 % 20
                // is 7 and no further page is asked for.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                boolean loadMore = (totalCount >= totalItemCount);
                boolean hasMore = loadMore && //ensure there are more records to load in backend
                        (totalItemCount > visibleItemCount) && // ensure list is scrollable
                        (lastInScreen == totalItemCount) && //lastPos is the last position of the listview
                        (totalItemCount != 0) && // ensure the listview is loaded
                        ((totalItemCount % 20) == 0); //can fully divide by the page size, means there might have more

                if (hasMore && !isLoading) {
                    isLoading = true;
                    offset += 20;
                    loadNotifications(offset, 20);
                }
            }
        });

        // First page: offset is 0 on a new fragment, so this call also creates the adapter.
        loadNotifications(offset, 20);

        return rootView;
    }

    /**
     * lastId is sent as iLastId, the position to start from, and iSize as iLimit. The progress
     * dialog shown here is dismissed in FetchNotificationsTask.onPostExecute. When either check
     * fails, no task starts and a dialog shows the reason.
     */
    void loadNotifications(int lastId, int iSize) {
        // Check for Internet Connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

                fetchTask = new FetchNotificationsTask(
                        "getNotificationsForVisitor", deviceToken, lastId, iSize);
                fetchTask.execute((Void) null);
            } else {
                CommonUtilities.dismissProgressDialog();
                // network or server connectivity is down
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Fetches one page in the background and appends it to notificationDataList on the UI thread.
     * The constructor stores the request in the fragment's params field, and doInBackground sends
     * whatever that field holds when it runs.
     */
    private class FetchNotificationsTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final int lastId;
        private final int limit;

        FetchNotificationsTask(String tempAction, String tempDeviceToken, int tempLastId, int tempLimit) {
            action = tempAction;
            lastId = tempLastId;
            limit = tempLimit;

            params = new MultipartParams();
            params.putString("sAction", tempAction);
            params.putString("sDeviceToken", tempDeviceToken);
            params.putInt("iLastId", tempLastId);
            params.putInt("iLimit", tempLimit);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uses the fragment's params field; the varargs parameter named params shadows it
            // here.
            response = client.send(NotificationForVisitorFragment.this.params);
            // Boolean.parseBoolean yields true only for the text true, in any case; anything else
            // counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            if (requestSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Added in the background, before onPostExecute builds the rows.
                    totalCount += dataArray.length();

                } catch (JSONException | NullPointerException e) {
                    // A missing data entry shows up as a NullPointerException. Both cases are only
                    // logged, and the task still returns requestSuccess.
                    if (e instanceof JSONException)
                        Log.e("NotificationForVisitorFragment", "getNotification Error Occurred while parsing [Server's JSON response might be invalid]! " + "e:" + e);
                    else
                        Log.e("NotificationForVisitorFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return requestSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            fetchTask = null;

            CommonUtilities.dismissProgressDialog();
            if (success) {
                // One row per page object; each object must carry all ten keys below.
                iNewLoadSize = dataArray.length();

                for (int i = 0; i < iNewLoadSize; i++) {
                    try {
                        JSONObject obj = dataArray.getJSONObject(i);
                        // The ten values go in this fixed order, so reordering them changes which
                        // value the NotificationItem constructor gets at each index.
                        String[] arrString = new String[]{obj.getString("id"),
                                obj.getString("userphoto"),
                                obj.getString("gender"),
                                obj.getString("title"),
                                obj.getString("createdtime"),
                                obj.getString("content"),
                                obj.getString("read"),
                                obj.getString("type"),
                                obj.getString("typeid"),
                                obj.getString("senderid")
                        };

                        boolean isStatic = false;
                        boolean isSwiped = false;
                        boolean swipeable = false;
                        // Rows start not static, not swipeable and not swiped.
                        NotificationItem item = new NotificationItem(arrString, isStatic, swipeable, isSwiped);

                        notificationDataList.add(item);

                    } catch (JSONException e) {
                        // An object missing a key is skipped; the rest of the page still loads.
                        Log.e("NotificationForVisitorFragment", "Error:" + e);
                    }
                }

                // The adapter wraps notificationDataList itself. Later pages, and deletions
                // through adapter.items, change that same list and only need notifyDataSetChanged.
                if (lastId == 0) {
                    adapter = new NotificationAdapter(getActivity(), R.layout.list_single_notification_for_visitor, notificationDataList);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // Cleared only here, so after a failed or empty page the scroll listener starts no
                // more loads.
                isLoading = false;
            } else if (response.get("error").equals("No Record")) {
                if (totalCount == 0) {
                    listView.setVisibility(View.GONE);
                    noNotificationLayout.setVisibility(View.VISIBLE);
                    noNotificationText.setText(getResources().getString(R.string.txt_no_notification));
                } else {
                    if (limit != 1)
                        // No more record
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_notification), Toast.LENGTH_LONG).show();
                }

            }

        }
    }

    /**
     * Swipeable row adapter over notificationDataList. It exposes items and its fragment so the
     * row listeners and tasks can reach the shared list and request fields.
     */
    class NotificationAdapter extends com.daimajia.swipe.adapters.ArraySwipeAdapter<NotificationItem> {

        ArrayList<NotificationItem> items;
        final NotificationForVisitorFragment fragment;

        NotificationAdapter(Context context, int resourceId, ArrayList<NotificationItem> items) {
            super(context, resourceId, items);
            this.items = items;
            fragment = NotificationForVisitorFragment.this;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            ViewHolder holder;

            // Rows are recycled: a new view gets its children cached in a ViewHolder tag, and a
            // reused view takes them from that tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_single_notification_for_visitor, null);
                holder = new ViewHolder();

                holder.swipeLayout = convertView.findViewById(R.id.sl_reveal);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.linear_noti_bg);
                holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);
                holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.contentText = (TextView) convertView.findViewById(R.id.tvContent);
                holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                holder.durationText = (TextView) convertView.findViewById(R.id.tvDuration);
                holder.trashButton = (ImageButton) convertView.findViewById(R.id.ivTrash);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final NotificationItem item = items.get(position);

            // A photo URL is loaded through the Universal Image Loader; with an empty URL, every
            // gender value falls back to the same gray user icon.
            if (!item.getUserPhoto().equals("")) {
                imageLoader.displayImage(item.getUserPhoto(), holder.photoView);
            } else {
                if (item.getGender().equalsIgnoreCase("M"))
                    holder.photoView.setImageResource(R.drawable.icn_user_gray);
                else if (item.getGender().equalsIgnoreCase("F"))
                    holder.photoView.setImageResource(R.drawable.icn_user_gray);
                else
                    holder.photoView.setImageResource(R.drawable.icn_user_gray);
            }

            holder.durationText.setVisibility(View.GONE);
            holder.titleText.setText(item.getTitle());
            holder.contentText.setText(item.getContent());
            holder.timeText.setText(CommonUtilities.getRelativeDateTimeShort(getContext(), item.getCreatedTime()));

            // Read notifications get the default typeface and the lighter background
            if (item.isRead()) {
                holder.titleText.setTypeface(Typeface.DEFAULT);
                holder.contentLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
            } else {
                // Unread rows use a serif title and the opaque background; MarkAsReadTask later
                // switches a tapped row to the read style.
                holder.titleText.setTypeface(Typeface.SERIF, Typeface.NORMAL);
                holder.contentLayout.setBackgroundColor(Color.parseColor("#eef9fd"));
            }

            // isPullOut picks the SwipeLayout show mode: PullOut slides the hidden view in with
            // the surface, while LayDown uncovers it beneath.
            if (item.isPullOut()) {
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            } else {
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            }

            // Records in the item whether its row is swiped open, so the state belongs to the data
            // rather than to the recycled view.
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    item.setSwipeState(true);
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    item.setSwipeState(false);
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }
            });

            // Listeners are rebuilt on every bind, so a recycled view always acts on the item now
            // at this position.
            holder.swipeLayout.setOnClickListener(new NotificationClickListener(this, item, holder));
            holder.trashButton.setOnClickListener(new DeleteClickListener(this, item));
            holder.contentLayout.setTag(item);
            holder.photoView.setTag(item);
            holder.titleText.setTag(item);
            holder.contentText.setTag(item);
            holder.timeText.setTag(item);
            holder.trashButton.setTag(item);

            return convertView;
        }

        /**
         * Child views of one row, kept as the row view's tag so findViewById runs only when a row
         * is first inflated.
         */
        class ViewHolder {
            SwipeLayout swipeLayout;
            LinearLayout contentLayout;
            ImageView photoView;
            TextView titleText;
            TextView contentText;
            TextView timeText;
            TextView durationText;
            ImageButton trashButton;

            private ViewHolder() {
            }
        }
    }
}
