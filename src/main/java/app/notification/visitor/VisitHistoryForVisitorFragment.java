/*
 * Shows a paged history of visits made from this device, which the server identifies by the
 * Android ID rather than by the signed-in user. onCreateView starts the first request, and
 * pull-to-refresh or scrolling to the end of a full page start more, each through loadVisits,
 * which checks connectivity and then runs a LoadVisitsTask. The task's background step fetches up
 * to 20 rows and appends them to visitList, which the adapter shows. Its UI step then builds the
 * adapter on a first page or refreshes it on later ones, or shows the empty view. The fields
 * lastCount, totalCount, loadingMore, firstLoad, success and response are shared between these
 * stages.
 */
package app.notification.visitor;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ResidentVisitorAdapter;
import app.profile.VisitDetailFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitHistoryForVisitorFragment extends Fragment {
    private Button preRegisterButton;
    private SwipeRefreshLayout swipeRefresh;
    ProgressDialog progressDialog;
    private ListView listView;
    private LinearLayout emptyLayout;
    private LinearLayout loadingLayout;
    private LinearLayout contactParent;
    private LinearLayout showLayout;
    private AVLoadingIndicatorView loadingIndicator;

    /**
     * Sent as sDeviceId with each request, so the history is tied to this device rather than to
     * the account.
     */
    private String deviceId;

    /**
     * Compared with the task's loadType, but loadVisits always passes 20, so no request started
     * here ever equals it.
     */
    final static int LoadNew = 1;
    /**
     * Stops the scroll listener from starting a second page request while one is pending; it is
     * cleared only when a response succeeds.
     */
    Boolean loadingMore = false;
    String errorMessage;

    private String userType = "";

    /*for the network data communication*/
    MultipartParams request = new MultipartParams();
    /**
     * Written by doInBackground and read again in onPostExecute, so it must hold the latest task's
     * result.
     */
    HashMap<String, Object> response;
    private SessionManager session;

    /*response data*/
    JSONArray visitsArray;
    boolean success;

    /*listview*/
    ArrayList<HashMap<String, Object>> visitList;
    /**
     * Backing list for the adapter; each task appends to it, and only a swipe refresh clears it.
     */
    ResidentVisitorAdapter visitorAdapter;
    /**
     * True until the first task finishes, whatever its result; it selects the inline indicator or
     * the modal dialog and whether the content panel is revealed.
     */
    boolean firstLoad = true;
    /**
     * Offset of the most recently requested page, in steps of 20: 0, 20, 40 and so on.
     */
    int lastCount = 0;

    /**
     * Running count of rows received across all successful responses; it is only ever added to,
     * and a zero value after a "No Record" reply selects the empty view.
     */
    int totalCount;

    public VisitHistoryForVisitorFragment() {
        visitList = new ArrayList<>();
        ImageLoader.getInstance();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        // Only the user type is kept from the session; it is passed to prepareNavigation before
        // opening another screen.
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> data = session.getUserDetails();
            final String token = data.get("token");
            final String sUserId = data.get("userid");
            final String sCompanyId = data.get("companyid");
            final String UserType = data.get("usertype");
            userType = UserType;
        }

        // This per-device ID becomes the lookup key for the visit history.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Log.d("MyVisitHistoryForVisitorFragment", "android id: " + deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_visits_for_visitor, container, false);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        TextView messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);
        contactParent = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        showLayout = (LinearLayout) rootView.findViewById(R.id.linear_show);
        final LinearLayout filterLayout = (LinearLayout) rootView.findViewById(R.id.ll_filter);
        final ImageView filterImage = (ImageView) rootView.findViewById(R.id.img_filter);
        preRegisterButton = (Button) rootView.findViewById(R.id.btn_pre_register);
        // Opens the neighbourhood search on top of this fragment, hiding it rather than replacing
        // it, so Back returns to this list with its state intact.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(),userType);
                Fragment fragment = new SearchNeighbourhoodFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyVisitHistoryForVisitorFragment");
                fragment.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(VisitHistoryForVisitorFragment.this);
                ft.addToBackStack("MyVisitHistoryForVisitorFragment");
                ft.commit();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each failed check clears the spinner itself, because the return skips the reset
                // further down.
                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.handleConnectionError();
                    String errorMessage = getResources().getString(R.string.no_internet_connection);

                    CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                if (!CommonUtilities.isHostReachable()) {
                    CommonUtilities.handleConnectionError();
                    String errorMessage = getResources().getString(R.string.lost_connection_to_host);

                    CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                swipeRefresh.setRefreshing(true);
                // Clearing the list and offset makes the next task start at page 0, which rebuilds
                // the adapter instead of appending.
                visitList.clear();
                lastCount = 0;
                loadVisits(0, 20);
                CommonUtilities.isLoggedInFlag = false;
                // The spinner is cleared right after the task starts; the task shows its own
                // loading dialog instead.
                swipeRefresh.setRefreshing(false);

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load the next page once the end of a full page is reached
                if (totalCount >= totalItemCount && totalItemCount > visibleItemCount
                        && firstVisibleItem + visibleItemCount == totalItemCount) {
                    // A row count that is a multiple of 20 suggests the last page was full. For
                    // example, after 20 rows with 8 visible and the first visible at 12, 12 + 8 =
                    // 20 loads offset 20; a 15-row result stops paging.
                    if (totalItemCount != 0 && totalItemCount % 20 == 0 && !loadingMore) {
                        loadingMore = true;
                        // The field is advanced before the call because the task reads this field,
                        // not its pageOffset, when building iLastCount.
                        lastCount = lastCount + 20;
                        loadVisits(lastCount, 20);
                    }
                }

            }
        });

        // Initial load uses lastCount's current value, which is 0 on a fresh fragment.
        loadVisits(lastCount, 20);

        return rootView;
    }

    /**
     * The parameter lastCount hides the field of the same name; it reaches the task as pageOffset,
     * and loadState becomes loadType.
     */
    private void loadVisits(int lastCount, int loadState) {
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.handleConnectionError();
            errorMessage = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
            return;
        }

        if (!CommonUtilities.isHostReachable()) {
            CommonUtilities.handleConnectionError();
            String errorMessage = getResources().getString(R.string.lost_connection_to_host);

            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
            return;
        }

        // The status filter "O,T,R" is fixed for every request made from this screen.
        new LoadVisitsTask(lastCount, loadState, "O,T,R", deviceId).execute();
    }

    /**
     * Hides every child of contactParent, then shows the given view, so only one panel (list or
     * empty message) is visible at a time.
     */
    private void showOnlyView(View view) {
        int childCount = contactParent.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            contactParent.getChildAt(i).setVisibility(View.GONE);
        }

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one page request: onPreExecute shows a loader, doInBackground fetches and parses rows
     * into visitList, and onPostExecute updates the list or empty state on the UI thread.
     */
    private class LoadVisitsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final int pageOffset;
        private final int loadType;
        private String status;
        private final String deviceIdParam;
        private final String action = "getMyVisitsForVisitor";

        LoadVisitsTask(int pageOffset, int loadType, String status, String deviceId) {
            this.pageOffset = pageOffset;
            this.loadType = loadType;
            this.status = status;
            this.deviceIdParam = deviceId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            request = new MultipartParams();
            request.putString("sAction", action);
            request.putString("sDeviceId", this.deviceIdParam);
            // Reads the fragment's lastCount field; every caller shown sets it to the same value
            // as pageOffset before starting the task.
            request.putInt("iLastCount", lastCount);
            request.putInt("iLimit", 20);
            request.putString("sStatus", status);

            response = apiClient.send(request);

            // Any value other than the text "true" (case-insensitive) is treated as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(success) {
                try {
                    visitsArray = new JSONArray(response.get("data").toString());

                    // Counted before parsing, so rows that fail in the loop below are still
                    // counted.
                    totalCount += visitsArray.length();
                    for (int i = 0; i < visitsArray.length(); i++) {
                        JSONObject obj = visitsArray.getJSONObject(i);
                        String visitorId = obj.getString("VisitorId");
                        String ownerName = obj.getString("OwnerName");
                        String visitDate = obj.getString("VisitDate");
                        String visitTime = obj.getString("VisitTime");
                        String trackingNo = obj.getString("TrackingNo");
                        String status = obj.getString("Status");
                        String ownerGender = obj.getString("OwnerGender");
                        String imageUrl = obj.getString("Photo");

                        // The keys match the JSON field names, and the item click handler reads
                        // VisitorId back by the same key.
                        HashMap<String, Object> map = new HashMap<String, Object>();

                        // adding each child node to HashMap key => value
                        map.put("VisitorId", visitorId);
                        map.put("OwnerName", ownerName);
                        map.put("VisitDate", visitDate);
                        map.put("VisitTime", visitTime);
                        map.put("TrackingNo", trackingNo);
                        map.put("Status", status);
                        map.put("OwnerGender", ownerGender);
                        map.put("Photo", imageUrl);


                        // adding each visit to visitList
                        visitList.add(map);
                    }
                } catch (JSONException e) {
                    // Rows parsed before the bad entry stay in visitList, and success remains
                    // true, so they are still displayed.
                    e.printStackTrace();
                    Log.d("MyVisitHistoryForVisitorFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyVisitHistoryForVisitorFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load uses the inline indicator inside the layout, and later loads block
            // input with a non-cancelable dialog.
            if (firstLoad) {
                CommonUtilities.showLoadingIndicator(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.show();
                // ProgressDialog installs its own content when first shown, so the custom layout
                // is set after show() to replace it.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This mirrors onPreExecute: whichever loader firstLoad selected there is the one
            // removed here.
            if (!firstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            }


            if(success) {
                if (firstLoad) {
                    // Reveals the list panel only once; later pages reuse what is already visible.
                    showOnlyView(showLayout);
                }
                // Page 0 (first load or refresh) gets a fresh adapter and click listener; later
                // pages only notify the existing adapter, which relies on a page 0 having
                // succeeded first.
                if(pageOffset == 0){
                    try {
                        visitorAdapter = new ResidentVisitorAdapter(getActivity(), visitList,
                                R.layout.list_single_resident_visitor_item,
                                new String[] { },
                                new int[] { });

                        listView.setAdapter(visitorAdapter);
                        listView.setTextFilterEnabled(true);
                        visitorAdapter.notifyDataSetChanged();
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A shared flag must be set before navigation is allowed; it is
                                // cleared here, so further taps are ignored until other code sets
                                // it again.
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;

                                    CommonUtilities.prepareNavigation(getActivity(),userType);

                                    // Looks up the row by position in the adapter, which reads the
                                    // same visitList the task fills.
                                    String sVisitorId= (String) ((HashMap) visitorAdapter.getItem(position)).get("VisitorId");
                                    Fragment fragment = new VisitDetailFragment();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", sVisitorId);
                                    bundle.putString("caller", "MyVisitHistoryFragment");
                                    fragment.setArguments(bundle);

                                    FragmentTransaction ft = fm.beginTransaction();
                                    // Hiding instead of replacing keeps this fragment and its
                                    // loaded pages alive under the detail screen.
                                    ft.hide(VisitHistoryForVisitorFragment.this);
                                    ft.add(R.id.frame_container, fragment);
                                    ft.addToBackStack("MyVisitHistory");
                                    ft.commit();
                                } else {
                                    Log.d("MyVisitHistoryForVisitorFragment", "flag disable");
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("MyVisitHistoryForVisitorFragment", "ERROR :" + e.getMessage());
                    }
                }else{
                    visitorAdapter.notifyDataSetChanged();
                }
                // Re-enables paging only on success, so after a failed or empty page the scroll
                // listener sends no further requests.
                loadingMore = false;
            } else if (response.get("error").equals("No Record")) {
                Log.d("Alex", String.valueOf(totalCount));
                // Zero rows received so far means the device has no visits at all, so the empty
                // message replaces the list.
                if (totalCount == 0) {
                    showOnlyView(emptyLayout);
                    listView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else if (loadType != LoadNew) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                }
            }

            // Set after any result, so later requests use the dialog loader even when the first
            // load failed.
            firstLoad = false;
        }
    }
}
