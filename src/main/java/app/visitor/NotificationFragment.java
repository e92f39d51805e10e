/*
 * Lists the user's notifications page by page and acts on each row. loadNotifications checks the
 * network and the device check, then starts a FetchNotificationsTask at an offset equal to the
 * number of rows held. Each result is appended to items and its type is stored in types. The
 * adapter draws items; a tap runs openNotification, and the trash button removes the row. Both tap
 * and trash report to the server through updateStatus. Scrolling to the end loads the next page,
 * and a pull to refresh starts again from zero. isLoading and hasMore decide when another page may
 * be asked for.
 */
package app.visitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.profile.VisitDetailFragment;
import app.visitor.favourite.VisitorProfileFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.NotificationItem;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's notifications (resident, guard, committee, visitor member), fetched in
 * pages of 20 with getNotifications2. A tap marks the row read and opens the screen its type
 * names, with "NotificationFragment" as FRAGMENT_FROM; the trash button deletes it.
 */
public class NotificationFragment extends Fragment {

    private static final String TAG = "NotificationFragment";
    /**
     * Rows per request. A reply with fewer rows than this ends the paging.
     */
    private static final int PAGE = 20;
    /**
     * Read once from the session in onCreate; userType picks the home screen in openNotification.
     */
    private String token, profileId, userType;
    private ListView listView;
    private LinearLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private NotificationAdapter adapter;
    /**
     * Shared with the adapter, so a change here needs only notifyDataSetChanged to show.
     */
    private final ArrayList<NotificationItem> items = new ArrayList<>();
    /** The server's type of each row, by notification id; NotificationItem keeps only the type id. */
    private final HashMap<String, String> types = new HashMap<>();
    /**
     * isLoading blocks a second fetch while one runs. hasMore turns false after a short or failed
     * page.
     */
    private boolean isLoading, hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        profileId = user.get("profileid");
        userType = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_for_visitor, container, false);
        ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(getString(R.string.txt_notifications));
        rootView.findViewById(R.id.toolbar_icon).setVisibility(View.GONE);
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        // A tab shows the list at the root; from a menu it sits on the back stack and can go back.
        backButton.setVisibility(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_notification);
        ((TextView) rootView.findViewById(R.id.tv_no_notification)).setText(getString(R.string.txt_no_notification));
        listView = (ListView) rootView.findViewById(R.id.lvNotification);
        adapter = new NotificationAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once because the progress dialog shows the load
                // instead.
                refreshLayout.setRefreshing(false);
                items.clear();
                // Clearing the rows first makes the next request start at offset 0.
                hasMore = true;
                loadNotifications();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, with 20 rows, a first visible
                // row of 14 and 6 visible, 14 + 6 = 20 and the next page loads. An empty list
                // never triggers it.
                if (hasMore && !isLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadNotifications();
                }
            }
        });
        loadNotifications();
        return rootView;
    }

    private void loadNotifications() {
        // When either check fails, a dialog shows and isLoading stays false, so a later scroll or
        // refresh can try again.
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showCommonDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCheckPassed()) {
            CommonUtilities.showCommonDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            isLoading = true;
            // The offset is the row count. After two full pages, 40 rows are held and the request
            // sends iLastId 40.
            new FetchNotificationsTask(items.size()).execute();
        }
    }

    /** Sends one action with the session token and tells whether the server answered success. */
    static boolean send(MultipartParams params) {
        HashMap<String, Object> response = new WebServiceClient().send(params);
        // A null response counts as failure; success is read through its text form.
        return response != null && Boolean.parseBoolean(String.valueOf(response.get("success")));
    }

    private class FetchNotificationsTask extends AsyncTask<Void, Void, JSONArray> {
        private final int lastId;

        FetchNotificationsTask(int lastId) {
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            CommonUtilities.showProgressDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            MultipartParams params = new MultipartParams();
            params.putString("sAction", "getNotifications2");
            params.putString("sToken", token);
            params.putString("iProfileId", profileId);
            params.putInt("iLastId", lastId);
            params.putInt("iLimit", PAGE);
            HashMap<String, Object> response = new WebServiceClient().send(params);
            try {
                // A failed reply, a null response or data that is not a JSON array all end as
                // null.
                if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                    return new JSONArray(response.get("data").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "getNotifications2: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            CommonUtilities.dismissProgressDialog();
            // Cleared before the isAdded check so loading never stays blocked.
            isLoading = false;
            if (!isAdded()) {
                return;
            }
            int count = data == null ? 0 : data.length();
            // A null result counts as zero rows, so a failed request also stops paging until a
            // refresh. Thirteen rows, for example, give hasMore false.
            hasMore = count == PAGE;
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject obj = data.getJSONObject(i);
                    // The positions of these values fix what NotificationItem reads. Index 0 is
                    // the id and index 7 the type, which is also stored in types.
                    String[] values = {obj.getString("id"), obj.getString("userphoto"), obj.getString("gender"),
                            obj.getString("title"), obj.getString("createdtime"), obj.getString("content"),
                            obj.getString("read"), obj.getString("type"), obj.getString("typeid"), obj.getString("senderid")};
                    types.put(values[0], values[7]);
                    items.add(new NotificationItem(values, false, false, false));
                } catch (Exception e) {
                    Log.e(TAG, "row " + i + ": " + e);
                }
            }
            adapter.notifyDataSetChanged();
            // The empty notice and the list take turns, so exactly one of them is visible.
            emptyLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** Marks a notification READ or DELETE on the server, in the background. */
    private void updateStatus(final String notificationId, final String statusType) {
        // The reply is ignored: the row's local state has already changed, whatever the server
        // answers.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                MultipartParams params = new MultipartParams();
                params.putString("sAction", "updtNotificationStatus");
                params.putString("sToken", token);
                params.putString("iNotificationId", notificationId);
                params.putString("sStatusType", statusType);
                return send(params);
            }
        }.execute();
    }

    /** Opens the screen the notification's type names; other types only get marked read. */
    void openNotification(NotificationItem item) {
        // The row is marked read locally first, so it loses its bold at once, and only then is the
        // server told.
        if (!item.isRead()) {
            item.setRead(true);
            adapter.notifyDataSetChanged();
            updateStatus(item.getId(), "READ");
        }
        // A row with no stored type gets "", which matches no branch, so the tap only marks it
        // read.
        String type = types.containsKey(item.getId()) ? types.get(item.getId()) : "";
        String typeId = item.getTypeId();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_FROM", TAG);
        args.putString("FRAGMENT_FROM_ROOT", TAG);
        Fragment fragment = null;
        try {
            // Prefix checks cover type families such as every "EVENT…" or "PANIC…" type.
            if (type.equals("REPORT")) {
                args.putInt("report_id", Integer.parseInt(typeId));
                fragment = new ReportDetailFragment();
            } else if (type.startsWith("EVENT")) {
                args.putString("EventId", typeId);
                fragment = new EventDetailsFragment();
            } else if (type.startsWith("PANIC")) {
                args.putString("PanicId", typeId);
                fragment = new PanicEventDetailsFragment();
            } else if (type.equals("EMY_NEIGHBOUR")) {
                args.putString("TypeId", typeId);
                fragment = new EmergencyContactResponseFragment();
            } else if (type.equals("PRE_REG") || type.equals("WALK_IN") || type.startsWith("VISITOR_CHECK") || type.startsWith("INVITE_VISITOR") || type.equals("VISITATION_REMINDER_RESIDENT")) {
                args.putString("ID", typeId);
                args.putString("caller", TAG);
                fragment = new VisitorProfileFragment();
            } else if (type.startsWith("MY_VISIT") || type.equals("VISITATION_REMINDER_VISITOR")) {
                args.putString("ID", typeId);
                args.putString("caller", TAG);
                fragment = new VisitDetailFragment();
            }
        } catch (NumberFormatException e) {
            // A REPORT type id that is not a number leaves fragment null, so nothing opens.
            Log.e(TAG, "type id " + typeId + ": " + e);
        }
        if (fragment != null) {
            // Resets the home's tab memory, so tapping this tab again comes back to the list.
            CommonUtilities.navigateToHomeByRole(getActivity(), userType);
            fragment.setArguments(args);
            // The detail is added over this list and the list is hidden; going back pops the
            // detail and shows the list with its loaded rows.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.frame_container, fragment);
            ft.hide(this);
            ft.addToBackStack(TAG);
            ft.commit();
        }
    }

    /** Rows of list_single_notification_for_visitor; unread rows are bold on the darker background. */
    public class NotificationAdapter extends ArrayAdapter<NotificationItem> {

        NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
            super(context, R.layout.list_single_notification_for_visitor, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every bind below resets each view, so a reused row shows nothing
            // from its earlier item.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_notification_for_visitor, parent, false);
            }
            final NotificationItem item = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
            title.setText(item.getTitle());
            // The typeface is set in both cases because a recycled row may still carry the bold of
            // an unread item.
            title.setTypeface(item.isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            ((TextView) convertView.findViewById(R.id.tvContent)).setText(item.getContent());
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(CommonUtilities.getRelativeDateTimeShort(getContext(), item.getCreatedTime()));
            convertView.findViewById(R.id.tvDuration).setVisibility(View.GONE);
            ((ImageView) convertView.findViewById(R.id.ivPhoto)).setImageResource(R.drawable.icn_user_gray);
            View content = convertView.findViewById(R.id.linear_noti_bg);
            content.setBackgroundColor(Color.parseColor(item.isRead() ? "#33eef9fd" : "#eef9fd"));
            // Listeners are set again on each bind, so a recycled row acts on the item it now
            // shows.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNotification(item);
                }
            });
            convertView.findViewById(R.id.ivTrash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row leaves the list at once, and the server is asked to delete it
                    // afterwards; its reply is not checked.
                    items.remove(item);
                    notifyDataSetChanged();
                    updateStatus(item.getId(), "DELETE");
                }
            });
            return convertView;
        }
    }
}
