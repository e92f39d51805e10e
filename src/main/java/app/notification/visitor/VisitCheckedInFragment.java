/*
 * Shows the visitor's checked-in visits as a paged list, fetching up to 20 rows per request from
 * the web service with a background task that sends the device's Android id. onCreateView wires up
 * pull-to-refresh, loading on scroll and the pre-register button, then asks for the first page.
 * VisitLoadTask parses each reply into maps that it appends to visitList. On the main thread it
 * either sets a new adapter when the offset is 0 or notifies the existing one. The fields
 * lastCount, totalCount, loadingMore and firstLoad coordinate paging across tasks and decide
 * whether the inline indicator or a progress dialog is shown.
 */
package app.notification.visitor;

import android.app.ProgressDialog;
import android.graphics.Color;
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

public class VisitCheckedInFragment extends Fragment {
    /**
     * Holds the rows of the latest page parsed by doInBackground.
     */
    JSONArray visitArray;
    /**
     * Set on the background thread from each reply and read in onPostExecute; every task shares
     * it, so it always holds the latest reply.
     */
    boolean success;
    HashMap<String, Object> resultMap;
    ResidentVisitorAdapter visitAdapter;
    private String userType = "";
    String errorMessage;

    /**
     * VIEW
     */
    ProgressDialog progressDialog;
    private LinearLayout listLayout;
    private ListView listView;
    private SessionManager session;
    private LinearLayout loadingLayout, contentContainer;
    private AVLoadingIndicatorView loadingIndicator;
    MultipartParams request = new MultipartParams();

    private String androidId;

    /**
     * True until the first task finishes. It makes the first request use the inline indicator and
     * later requests use the progress dialog, and only while it is true does a successful reply
     * switch the container to the list.
     */
    boolean firstLoad = true;

    private LinearLayout noDataLayout;
    private Button preRegisterButton;
    /**
     * Backing data of the adapter: tasks append to it in doInBackground, and refresh clears it.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();
    /**
     * Running total of rows received, increased by each successful reply; refresh does not reset
     * it. onScroll uses it as a bound, and onPostExecute uses it to choose between the empty view
     * and the "no more" toast.
     */
    int totalCount;

    /**
     * Offset of the next page, sent as iLastCount; it grows by 20 for each load started by
     * scrolling and goes back to 0 on refresh.
     */
    int lastCount = 0;
    /**
     * Blocks further loads started by scrolling while one is pending; it is cleared only after a
     * successful reply.
     */
    Boolean loadingMore = false;

    /**
     * PULL 2 REFRESH
     */
    private SwipeRefreshLayout swipeRefresh;

    public VisitCheckedInFragment() {
        // Required empty public constructor
        ImageLoader.getInstance();
    }

    /**
     * Only userType is kept from the session. ANDROID_ID is read once here because every visit
     * request sends the device id rather than a token.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because it needs the activity; loads after the first one reuse it.
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());

        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> userDetails = session.getUserDetails();
            String token = userDetails.get("token");
            String strAppUserId = userDetails.get("userid");
            String companyid = userDetails.get("companyid");
            userType = userDetails.get("usertype");
        }
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("MyVisitCheckedInForVisitorFragment", "android id: " + androidId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_visits_for_visitor, container, false);

        noDataLayout = v.findViewById(R.id.linear_msg);
        TextView txtMsg = v.findViewById(R.id.tv_msg);

        listView = v.findViewById(R.id.listView);
        loadingIndicator = v.findViewById(R.id.loading_indicator);
        loadingLayout = v.findViewById(R.id.ll_loading);
        contentContainer = v.findViewById(R.id.ll_contact_parent);
        listLayout = v.findViewById(R.id.linear_show);
        LinearLayout linearFilter = v.findViewById(R.id.ll_filter);
        ImageView imgFilter = v.findViewById(R.id.img_filter);

        preRegisterButton = v.findViewById(R.id.btn_pre_register);
        // Opens the neighbourhood search by hiding this fragment instead of replacing it, so Back
        // shows the list again with its data.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                Fragment isf = new SearchNeighbourhoodFragment();
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyVisitCheckedInForVisitorFragment");
                isf.setArguments(bundle);

                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frame_container, isf);
                ft.hide(VisitCheckedInFragment.this);
                ft.addToBackStack("MyVisitCheckedInForVisitorFragment");
                ft.commit();

            }
        });

        /**
         * PULL 2 REFRESH
         */
        swipeRefresh = v.findViewById(R.id.pullToRefresh);
        // Starts over from the first page: visitList is emptied and lastCount set to 0 before
        // loadVisits(0, 20), so the reply builds a new adapter. setRefreshing(false) runs as soon
        // as the task is started, without waiting for the reply.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        swipeRefresh.setRefreshing(true);
                        visitList.clear();
                        lastCount = 0;

                        loadVisits(0, 20);

                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page of 20 once the end of a full page is reached
                if (totalCount >= totalItemCount) {
                    if (totalItemCount > visibleItemCount) {
                        // Every check must hold: the last item is visible, the item count is a
                        // nonzero multiple of 20, and there are more items than fit on screen. For
                        // example, with 20 rows, 8 visible and first visible 12, 12+8 gives 20 and
                        // 20%20 is 0, so lastCount becomes 20 and loadVisits(20, 20) runs. A short
                        // page of 15 brings the count to 35, which fails the multiple-of-20 check,
                        // so paging stops.
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % 20 == 0 && !loadingMore) {
                            loadingMore = true;
                            lastCount += 20;
                            loadVisits(lastCount, 20);
                        }
                    }
                }
            }
        });

        // lastCount is 0 the first time the fragment is created, so this reply builds the adapter.
        loadVisits(lastCount, 20);

        return v;
    }

    /**
     * Starts a VisitLoadTask only when the network is up and the device check passes; otherwise it
     * shows a dialog and loads nothing, which leaves loadingMore unchanged. The request itself
     * sends the lastCount field, and offset only tells onPostExecute whether to build a new
     * adapter. Every call shown passes 20 as mode.
     */
    private void loadVisits(int offset, int mode) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                VisitLoadTask visitTask = new VisitLoadTask(offset, mode, "I", androidId);
                visitTask.execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Hides every direct child of contentContainer and then shows element, so if element is one of
     * those children it ends up the only one visible.
     */
    private void showOnly(View element) {
        int count = contentContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            contentContainer.getChildAt(i).setVisibility(View.GONE);
        }

        element.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches one page in doInBackground and updates the views in onPostExecute. Results travel
     * through the outer fields resultMap, success, visitArray and totalCount rather than through
     * the AsyncTask result, so overlapping tasks share them.
     */
    private class VisitLoadTask extends AsyncTask<Void, Void, Void> {
        private final String action = "getMyVisitsForVisitor";
        private final int offset;
        private final String deviceId;
        private final int mode;
        /**
         * A local variable named status in doInBackground's loop hides this field; the request
         * still sends this field through this.status.
         */
        private String status;
        WebServiceClient apiClient = new WebServiceClient();

        VisitLoadTask(int offset, int mode, String visitStat, String deviceId) {
            super();

            this.offset = offset;
            this.mode = mode;
            this.status = visitStat;
            this.deviceId = deviceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // iLastCount is read from the outer lastCount when the task runs, and the limit is
            // always 20 whatever mode is.
            request = new MultipartParams();
            request.putString("sAction", this.action);
            request.putString("sDeviceId", deviceId);
            request.putInt("iLastCount", lastCount);
            request.putInt("iLimit", 20);
            request.putString("sStatus", this.status);

            resultMap = apiClient.send(request);
            // Boolean.parseBoolean returns false for any text other than "true", ignoring case.
            success = Boolean.parseBoolean(resultMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(resultMap));

            if (success) {
                try {
                    visitArray = new JSONArray(resultMap.get("data").toString());
                    // totalCount grows by the whole page length before any row is read.
                    totalCount += visitArray.length();

                    String visitorId;
                    String ONm;
                    String visitDate;
                    String visitTime;
                    String trackingNo;
                    String status;
                    String OGender;
                    String Photo;

                    // Each row becomes a map with the same keys as its JSON fields. getString
                    // throws on a missing field, which ends the loop and keeps the rows already
                    // added.
                    for (int i = 0; i < visitArray.length(); i++) {
                        //get specific object from visitArray
                        JSONObject myJson = visitArray.getJSONObject(i);

                        visitorId = myJson.getString("VisitorId");
                        ONm = myJson.getString("OwnerName");
                        visitDate = myJson.getString("VisitDate");
                        visitTime = myJson.getString("VisitTime");
                        trackingNo = myJson.getString("TrackingNo");
                        status = myJson.getString("Status");
                        OGender = myJson.getString("OwnerGender");
                        Photo = myJson.getString("Photo");

                        HashMap<String, Object> visitMap = new HashMap<String, Object>();
                        visitMap.put("VisitorId", visitorId);
                        visitMap.put("OwnerName", ONm);
                        visitMap.put("VisitDate", visitDate);
                        visitMap.put("VisitTime", visitTime);
                        visitMap.put("TrackingNo", trackingNo);
                        visitMap.put("Status", status);
                        visitMap.put("OwnerGender", OGender);
                        visitMap.put("Photo", Photo);

                        // visitList grows on the background thread, and the adapter is only told
                        // of the new rows in onPostExecute.
                        visitList.add(visitMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitCheckedInForVisitorFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyVisitCheckedInForVisitorFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * The first load shows the indicator in the layout; later loads show a dialog that can't
         * be cancelled, with a transparent background. setContentView comes after show because
         * ProgressDialog sets its own layout when first shown, which would replace a view set
         * earlier.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (firstLoad) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Undoes whichever indicator onPreExecute chose; firstLoad only changes at the end of
            // this method, so both methods see the same value.
            if (!firstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            }

            //Create adapter and show data to the listView
            if (success) {
                if (firstLoad) {
                    showOnly(listLayout);
                }

                // Offset 0, on the first load or a refresh, creates a new adapter over visitList
                // and sets the click listener. Later pages only notify the existing adapter, which
                // already shares the list the rows were added to.
                if (offset == 0) {
                    try {
                        visitAdapter = new ResidentVisitorAdapter(getActivity(),
                                visitList, R.layout.list_single_resident_visitor_item,
                                new String[]{}, new int[]{});
                        listView.setAdapter(visitAdapter);
                        listView.setTextFilterEnabled(true);

                        visitAdapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // One-shot gate: clearing it here makes later taps only log until
                                // the flag is set true again.
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;

                                    CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                                    // The rows are the HashMaps built in doInBackground, so the
                                    // cast matches what the adapter holds.
                                    HashMap<String, Object> obj = (HashMap<String, Object>) visitAdapter.getItem(position);
                                    String visitorid = (String) obj.get("VisitorId");

                                    Fragment fr = new VisitDetailFragment();
                                    androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", visitorid);
                                    bundle.putString("caller", "MyVisitCheckedFragment");
                                    fr.setArguments(bundle);

                                    androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                                    ft.hide(VisitCheckedInFragment.this);
                                    ft.add(R.id.frame_container, fr);
                                    ft.addToBackStack("MyVisitCheckedIn");
                                    ft.commit();
                                } else {
                                    Log.d("MyVisitCheckedInForVisitorFragment", "flag disable");
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e("MyVisitCheckedInForVisitorFragment", "ERROR :" + e.getMessage());
                    }
                } else {
                    visitAdapter.notifyDataSetChanged();
                }

                // Reached only on success, so after a failed reply loadingMore stays true.
                loadingMore = false;
            } else {
                // Only the "No Record" error is handled: with no rows ever received it shows the
                // empty view, otherwise a toast says there are no more visits. Every call shown
                // passes mode 20, so the toast appears whenever totalCount is nonzero.
                if (resultMap.get("error").equals("No Record")) {
                    Log.d("Robin", String.valueOf(totalCount));

                    if (totalCount == 0) {
                        showOnly(noDataLayout);
                        listView.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else if (mode != 1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Cleared after every reply, successful or not, so later loads use the progress dialog
            // and never call showOnly(listLayout).
            firstLoad = false;
        }
    }
}
