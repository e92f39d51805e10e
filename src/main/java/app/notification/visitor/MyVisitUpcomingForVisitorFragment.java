/*
 * Shows a visitor's upcoming visits as a paged, filterable list fetched from a web service.
 * loadVisits checks connectivity and then starts a FetchVisitsTask. The task's background step
 * posts the request and appends the parsed rows to visitList. Its UI step builds the adapter for
 * the first page (offset 0) or refreshes it for later pages. Scrolling to the bottom fetches the
 * next 20 rows, while pull-to-refresh and the status filter dialog both clear visitList and reset
 * lastCount to 0, so the reply rebuilds the adapter. lastCount, loadedCount, isFirstLoad,
 * isLoadingMore and statusFilter are shared by all these paths.
 */
package app.notification.visitor;

import android.app.AlertDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class MyVisitUpcomingForVisitorFragment extends Fragment {

    /**
     * token and userType stay "" when no session is logged in; token goes into every request and
     * userType into each advertisement call.
     */
    private String token = "";
    private String userType = "";
    /**
     * Read in onCreate and handed to each FetchVisitsTask, which sends it as sDeviceId.
     */
    private String androidId;

    /**
     * doInBackground replaces this with a new instance for each request, so parameters never carry
     * over between loads.
     */
    MultipartParams apiRequest = new MultipartParams();

    private SessionManager sessionStore;

    /**
     * Written by the task's background step and read in onPostExecute, which AsyncTask runs only
     * after doInBackground has returned.
     */
    HashMap<String, Object> response;
    boolean isSuccess;

    ProgressDialog progressDialog;
    AlertDialog filterDialog;
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout loadingLayout;
    private LinearLayout contactContainer;
    private LinearLayout contentLayout;
    private LinearLayout emptyLayout;
    private ListView listView;
    private ResidentVisitorAdapter adapter;
    private ImageView filterImage;
    private LinearLayout filterLayout;
    private Button preRegisterButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Stays true until the first task finishes. It picks the inline indicator over the modal
     * dialog and decides whether the content layout is revealed.
     */
    boolean isFirstLoad = true;
    JSONArray visitArray;
    /**
     * Rows build up here across pages; only pull-to-refresh and the filter's OK button clear it.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();

    String errorMessage;
    /**
     * loadedCount is the running total of rows received since the last reset; lastCount is the
     * offset of the latest requested page, which grows by 20 on each scroll load.
     */
    int loadedCount, lastCount = 0;
    /**
     * Set when a scroll load starts and cleared by a successful onPostExecute, so reaching the
     * bottom once starts one request rather than one per scroll event.
     */
    Boolean isLoadingMore = false;

    /**
     * Y/N flags for approved, pending and rejected, in that order, used to restore the checkboxes
     * each time the filter dialog opens; all start as Y.
     */
    String[] statusFlags = new String[]{"Y", "Y", "Y"};
    /**
     * Comma-separated status letters sent with each load, such as "A,R"; empty when all statuses
     * are chosen.
     */
    private String statusFilter = "";

    public MyVisitUpcomingForVisitorFragment() {
        ImageLoader.getInstance();
    }

    /**
     * Starts the task only when both the network and the host are reachable. Otherwise it
     * dismisses any progress and shows a message dialog, so no result arrives. On success the
     * result comes back later through onPostExecute, not from this method.
     */
    private void loadVisits(int offset, int limit, String status) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // An empty filter is passed on as null and then sent as sStatus.
                if (status == "") {
                    status = null;
                }
                new FetchVisitsTask(offset, limit, status, androidId)
                        .execute();
            } else {
                CommonUtilities.dismissProgress();
                String t = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), t, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            errorMessage = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once and reused by every load-more, which shows and dismisses it in turn.
        progressDialog = new ProgressDialog(getActivity());

        sessionStore = new SessionManager(getActivity().getApplicationContext());
        // Values are read only for a logged-in session; otherwise the "" defaults above remain.
        if (sessionStore.isLoggedIn()) {
            sessionStore.validateSession();
            // Get user data from session
            HashMap<String, String> params = sessionStore.getUserDetails();
            // Get token
            token = params.get("token");
            String userId = params.get("userid");
            String companyId = params.get("companyid");
            userType = params.get("usertype");
        }

        // Get android ID
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d("MyVisitUpcomingForVisitorFragment", "android id: " + androidId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the loading, content and empty views under ll_contact_parent, which
        // showOnlyChild switches between.
        View rootView = inflater.inflate(R.layout.fragment_my_visits_for_visitor, container, false);

        emptyLayout = rootView.findViewById(R.id.linear_msg);
        TextView textView = rootView.findViewById(R.id.tv_msg);
        listView = rootView.findViewById(R.id.listView);
        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        loadingLayout = rootView.findViewById(R.id.ll_loading);
        contactContainer = rootView.findViewById(R.id.ll_contact_parent);
        contentLayout = rootView.findViewById(R.id.linear_show);
        filterLayout = rootView.findViewById(R.id.ll_filter);

        filterLayout.setVisibility(View.VISIBLE);
        filterImage = rootView.findViewById(R.id.img_filter);
        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        preRegisterButton = rootView.findViewById(R.id.btn_pre_register);
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The advertisement is shown first, and then the search screen is opened on top.
                CommonUtilities.showAdvertisement(getActivity(), userType);

                // To navigate to another fragment
                Fragment myFragment = new SearchNeighbourhoodFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle extras = new Bundle();
                extras.putString("FRAGMENT_FROM", "MyVisitUpcomingForVisitorFragment");
                myFragment.setArguments(extras);
                // Adding the new fragment and hiding this one keeps this fragment, its list and
                // its loaded rows in memory; the back stack entry lets Back reverse both steps.
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.frame_container, myFragment);
                ft.hide(MyVisitUpcomingForVisitorFragment.this);
                ft.addToBackStack("MyVisitUpcomingForVisitorFragment");
                ft.commit();
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        /* Delete old record first  */
                        swipeRefreshLayout.setRefreshing(true);
                        visitList.clear();
                        lastCount = 0;

                        loadVisits(lastCount, 20, statusFilter);
                        // Clears the shared isLoggedInFlag after starting the load, as the
                        // filter's OK button also does.
                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgress();
                        String t = getResources().getString(R.string.lost_connection_to_host);

                        CommonUtilities.showMessageDialog(getActivity(), t, false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgress();
                    String t = getResources().getString(R.string.no_internet_connection);

                    CommonUtilities.showMessageDialog(getActivity(), t, false);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // All conditions must hold: every received row is in the list, the list is longer
                // than the screen, the last row is visible, and the row count is a multiple of 20.
                // For example, with 40 rows and 9 visible, first visible 31 gives 31+9=40 and
                // 40%20==0, so the next page loads. With 47 rows, 47%20 != 0, so nothing more is
                // requested because the last page was short.
                if (loadedCount >= totalItemCount) {
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (totalItemCount != 0) {
                                if (totalItemCount % 20 == 0) {
                                    if (!isLoadingMore) {
                                        isLoadingMore = true;
                                        // lastCount is advanced before the call, here from 20 to
                                        // 40, and the task sends this field as iLastCount.
                                        loadVisits(lastCount += 20, 20, statusFilter);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Loads the first page at offset 0 each time the view is created.
        loadVisits(lastCount, 20, statusFilter);

        return rootView;
    }

    /**
     * Fetches one page of visits in the background, appends it to visitList, and then updates the
     * views on the UI thread.
     */
    private class FetchVisitsTask extends AsyncTask<Void, Void, Void> {

        private final String action;

        private final int offset;

        private final int limit;

        private String status;

        private final String deviceId;

        /**
         * Each task gets its own client, so concurrent tasks do not share one.
         */
        WebServiceClient apiClient = new WebServiceClient();

        FetchVisitsTask(int offset, int limit, String status, String deviceId) {
            this.action = "getMyVisitsForVisitor";

            this.offset = offset;
            this.limit = limit;
            this.status = status;
            this.deviceId = deviceId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // iLastCount comes from the shared lastCount field, which every caller sets before
            // starting the task.
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sDeviceId", deviceId);
            apiRequest.putInt("iLastCount", lastCount);
            apiRequest.putInt("iLimit", 20);
            apiRequest.putString("sStatus", status);

            response = apiClient.send(apiRequest);
            // Boolean.parseBoolean returns true only for the text "true" in any letter case;
            // anything else counts as a failed request.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // Successful request
            if (isSuccess) {
                try {
                    visitArray = new JSONArray(response.get("data").toString());
                    // The total grows by the page's length before any element is parsed, so a
                    // parse failure part-way still counts the whole page.
                    loadedCount += visitArray.length();

                    // Each element becomes a map with the same keys as the JSON; the item click
                    // later reads VisitorId from these maps.
                    for (int i = 0; i < visitArray.length(); i++) {
                        JSONObject jsonObject = visitArray.getJSONObject(i);

                        String id = jsonObject.getString("VisitorId");
                        String ownerName = jsonObject.getString("OwnerName");
                        String visitDate = jsonObject.getString("VisitDate");
                        String visitTime = jsonObject.getString("VisitTime");
                        String trackingNo = jsonObject.getString("TrackingNo");
                        String status = jsonObject.getString("Status");
                        String gender = jsonObject.getString("OwnerGender");
                        String photo = jsonObject.getString("Photo");


                        HashMap<String, Object> visitBody = new HashMap<>();
                        visitBody.put("VisitorId", id);
                        visitBody.put("OwnerName", ownerName);
                        visitBody.put("VisitDate", visitDate);
                        visitBody.put("VisitTime", visitTime);
                        visitBody.put("TrackingNo", trackingNo);
                        visitBody.put("Status", status);
                        visitBody.put("OwnerGender", gender);
                        visitBody.put("Photo", photo);
                        visitList.add(visitBody);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitUpcomingForVisitorFragment", "Fail to catch json data. ");
                }
            }

            // Failed request
            else {
                Log.e("MyVisitUpcomingForVisitorFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //show loading indicator fo first load
            if (isFirstLoad) {
                CommonUtilities.showLoadingIndicator(loadingIndicator);

            } else { // show loading dialog on loading more
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // hide loading dialog, or loading indicator after the first load

            if (!isFirstLoad) {
                progressDialog.dismiss();
            } else {
                CommonUtilities.hideLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            }

            if (isSuccess) {
                if (isFirstLoad) {
                    // The content layout becomes the only visible child just once; later pages
                    // only change the list.
                    showOnlyChild(contentLayout);
                }

                // Offset 0 means the first page, a refresh or a new filter, so a new adapter is
                // built over visitList and the click listener is attached again. Any other offset
                // only refreshes the existing adapter.
                if (offset == 0) {
                    try {
                        adapter = new ResidentVisitorAdapter(getActivity(),
                                visitList, R.layout.list_single_resident_visitor_item,
                                new String[]{},
                                new int[]{});
                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Check flag return from ad if disable then prevent user click again
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;

                                    CommonUtilities.showAdvertisement(getActivity(), userType);

                                    // The row's VisitorId is passed as "ID" to the detail screen,
                                    // which is added over this fragment while this one is hidden,
                                    // in the same way as the pre-register button.
                                    HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                                    String visitorId = (String) item.get("VisitorId");

                                    Fragment myFragment = new VisitDetailFragment();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle extras = new Bundle();
                                    extras.putString("ID", visitorId);
                                    extras.putString("caller", "MyUpcomingVisitFragment");
                                    myFragment.setArguments(extras);
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.hide(MyVisitUpcomingForVisitorFragment.this);
                                    ft.add(R.id.frame_container, myFragment);
                                    ft.addToBackStack("MyVisitUpcoming");
                                    ft.commit();
                                }else{
                                    Log.d("MyVisitUpcomingForVisitorFragment", "flag disable");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("MyVisitUpcomingForVisitorFragment", "ERROR :" + ex.getMessage());
                    }
                } else {
                    // A later page was appended to visitList, so the existing adapter is told to
                    // redraw.
                    adapter.notifyDataSetChanged();
                }
                isLoadingMore = false;
            }
            // Domain return no data found
            else {
                // Only the "No Record" error changes the UI; any other failure leaves the current
                // views as they are.
                if (response.get("error").equals("No Record")) {
                    Log.d("Jack", String.valueOf(loadedCount));

                    // No rows since the last reset means the list is truly empty, so the empty
                    // message replaces it. Otherwise the end of the list was reached and a toast
                    // says there are no more visits.
                    if (loadedCount == 0) {
                        showOnlyChild(emptyLayout);

                        listView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            // Cleared on both success and failure, so every later load uses the modal dialog
            // instead of the inline indicator.
            isFirstLoad = false;
        }
    }

    /**
     * Hides every child of ll_contact_parent and then shows the given view, so exactly that one
     * stays visible when it is one of those children.
     */
    private void showOnlyChild(View visibleChild) {
        int noOfChild = contactContainer.getChildCount();
        for (int i = 0; i < noOfChild; i++) {
            contactContainer.getChildAt(i).setVisibility(View.GONE);
        }
        visibleChild.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a dialog with an "all" checkbox and three status checkboxes, prefilled from
     * statusFlags. On OK it stores the choices, builds statusFilter and reloads from offset 0.
     */
    private void showFilterDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_status, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        Button okBtn = dialogView.findViewById(R.id.btn_ok);
        final CheckBox allCb = dialogView.findViewById(R.id.chk_all);
        final CheckBox approveCb = dialogView.findViewById(R.id.chk_approve);
        final CheckBox pendingCb = dialogView.findViewById(R.id.chk_pending);
        final CheckBox cancelledCb = dialogView.findViewById(R.id.chk_rejected);
        final LinearLayout layout = dialogView.findViewById(R.id.layout_root);

        // Restores the choices from the last time OK was pressed; a dismissed dialog leaves
        // statusFlags unchanged.
        if (statusFlags[0].toString().equalsIgnoreCase("Y")) {
            approveCb.setChecked(true);
        } else {
            approveCb.setChecked(false);
        }
        if (statusFlags[1].toString().equalsIgnoreCase("Y")) {
            pendingCb.setChecked(true);
        } else {
            pendingCb.setChecked(false);
        }

        if (statusFlags[2].toString().equalsIgnoreCase("Y")) {
            cancelledCb.setChecked(true);
        } else {
            cancelledCb.setChecked(false);
        }

        // This is set before the listeners are attached, so the prefill does not cascade into the
        // other boxes.
        if (approveCb.isChecked() && pendingCb.isChecked() && cancelledCb.isChecked()) {
            allCb.setChecked(true);
        }

        // Unchecking "all" clears the three boxes only if all three are still checked. When a
        // single box is unchecked, its own listener unchecks "all", and this guard stops that from
        // clearing the other two.
        allCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    approveCb.setChecked(true);
                    pendingCb.setChecked(true);
                    cancelledCb.setChecked(true);
                } else {
                    if (approveCb.isChecked() && pendingCb.isChecked() && cancelledCb.isChecked()) {
                        approveCb.setChecked(false);
                        pendingCb.setChecked(false);
                        cancelledCb.setChecked(false);
                    }
                }
            }
        });

        // Each status box checks "all" once the other two are also checked, and unchecks "all" as
        // soon as it is unchecked itself; pendingCb and cancelledCb below follow the same rule.
        approveCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (pendingCb.isChecked() && cancelledCb.isChecked()) {
                        allCb.setChecked(true);
                    }
                } else {
                    allCb.setChecked(false);
                }
            }
        });

        pendingCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (approveCb.isChecked() && cancelledCb.isChecked()) {
                        allCb.setChecked(true);
                    }
                } else {
                    allCb.setChecked(false);
                }
            }
        });

        cancelledCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (approveCb.isChecked() && pendingCb.isChecked()) {
                        allCb.setChecked(true);
                    }
                } else {
                    allCb.setChecked(false);
                }
            }
        });

        // The dialog is shown before the OK listener is set; the listener reads the live checkbox
        // states when the button is pressed.
        filterDialog = builder.create();
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        filterDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // if no status selected then do not do any api action
                if (allCb.isChecked() || approveCb.isChecked() || pendingCb.isChecked() || cancelledCb.isChecked()) {

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        if (CommonUtilities.isHostReachable()) {
                            // Delete all old record before load filter data
                            visitList.clear();
                            lastCount = 0;
                            if (approveCb.isChecked()) {
                                // Each slot ends up as "Y" when its box is checked and "N"
                                // otherwise.
                                statusFlags[0] = statusFlags[0].replaceAll(statusFlags[0], "Y");
                            } else {
                                statusFlags[0] = statusFlags[0].replaceAll(statusFlags[0], "N");
                            }

                            if (pendingCb.isChecked()) {
                                statusFlags[1] = statusFlags[1].replaceAll(statusFlags[1], "Y");
                            } else {
                                statusFlags[1] = statusFlags[1].replaceAll(statusFlags[1], "N");
                            }

                            if (cancelledCb.isChecked()) {
                                statusFlags[2] = statusFlags[2].replaceAll(statusFlags[2], "Y");
                            } else {
                                statusFlags[2] = statusFlags[2].replaceAll(statusFlags[2], "N");
                            }
                            // "All" sends an empty filter, which loadVisits turns into null.
                            statusFilter = "";
                            //Load data
                            if (allCb.isChecked()) {
                                loadVisits(lastCount, 20, statusFilter);
                            } else {

                                // Builds the letters in a fixed order. For example, approved and
                                // rejected give "A,R," and then "A,R" once the trailing comma is
                                // removed.
                                statusFilter = "";
                                if (approveCb.isChecked()) {
                                    statusFilter += "A,";
                                }

                                if (pendingCb.isChecked()) {
                                    statusFilter += "P,";
                                }

                                if (cancelledCb.isChecked()) {
                                    statusFilter += "R,";
                                }

                                // At least one status box is checked here, because "all" is
                                // unchecked and the guard above passed, so the string has a comma
                                // to remove.
                                statusFilter = statusFilter.substring(0, statusFilter.length() - 1);


                                // Resetting the total lets a "No Record" reply for this filter
                                // show the empty message instead of the "no more" toast.
                                loadedCount = 0;
                                loadVisits(lastCount, 20, statusFilter);
                            }

                            // The dialog closes only after a load has started; on a connectivity
                            // failure it stays open behind the message.
                            filterDialog.dismiss();


                            CommonUtilities.isLoggedInFlag = false;
                        } else {
                            CommonUtilities.dismissProgress();
                            String t = getResources().getString(R.string.lost_connection_to_host);

                            CommonUtilities.showMessageDialog(getActivity(), t, false);
                        }
                    } else {
                        CommonUtilities.dismissProgress();
                        String t = getResources().getString(R.string.no_internet_connection);

                        CommonUtilities.showMessageDialog(getActivity(), t, false);
                    }
                } else {
                    Log.e("MyVisitUpcomingForVisitorFragment", "Please select status");
                }
            }
        });
    }
}
