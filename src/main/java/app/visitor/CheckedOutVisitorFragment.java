/*
 * Shows a paged, searchable list of checked-out visitors for the logged-in user and opens a
 * visitor's profile when a row is tapped. onCreate reads the token and user type from the session,
 * and onCreateView binds the views, wires the listeners and starts the first load. The first load,
 * pull-to-refresh, search and scroll paging all check the network and device first, then run a
 * VisitorLoadTask. The task posts the request, parses each JSON visitor into a map and appends it
 * to the shared visitorList. On the main thread it then either builds a new VisitorListAdapter
 * over that list, notifies the existing adapter, or shows the empty-state layout.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import app.visitor.favourite.VisitorProfileFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.activity.ShowImageByUrlActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import app.visitor.walkin.WalkInRegistrationFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity has a frame_container. Every screen opened from here is added on top while
 * this fragment is hidden and put on the back stack, rather than replaced, so the list and its
 * scroll position are still there after Back.
 */
public class CheckedOutVisitorFragment extends Fragment {

    SwipeRefreshLayout refreshLayout;
    CoordinatorLayout coordinatorLayout;
    private ListView listView;
    private EditText searchInput;
    private ImageButton scanQrButton;
    private VisitorListAdapter adapter;
    private FloatingActionButton walkInButton;
    private AVLoadingIndicatorView loadingIndicator;
    private AlertDialog dialog;
    LinearLayout noEventLayout;
    TextView noEventText;
    ImageView noDataImage;

    /**
     * The background task writes these and onPostExecute reads them on the main thread. They hold
     * only the result of the most recent task, so overlapping tasks share them.
     */
    HashMap<String, Object> response;
    Boolean isSuccess;
    JSONArray dataArray;

    private SessionManager session;

    /**
     * Holds whichever screen was opened last, either the walk-in registration or a visitor
     * profile. It is reassigned on each navigation.
     */
    Fragment detailFragment = null;

    //API VARIABLE
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String condoId = "";
    /**
     * Sent as sAction on every request from this screen; visitorType and keyword are what tell the
     * requests apart.
     */
    private String action = "getNeighbourhoodVisitors";
    //output
    private String visitorId;
    private String visitorName;
    private String gender;
    private String visitorPhoto;
    private String identityPhoto;
    private String visitorStatus;
    private String identityType;
    private String identityNo;
    private String vehicleType;
    private String vehicleNo;
    private String checkIn;
    private String checkOut;
    private String currentStatus;
    private String visitTime;

    /**
     * A single parameter object reused by every task. Each run overwrites the same six keys before
     * sending, so no value is left over from an earlier request.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * The adapter receives this same list instance. Appending rows in a later task and calling
     * notifyDataSetChanged is therefore enough to show them, and refresh and search must clear it
     * before loading from offset zero.
     */
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<HashMap<String, Object>>();

    /**
     * Only chooses which empty-state message appears when a load fails with no rows loaded.
     */
    private boolean searchActive = false;
    /**
     * Sent as iLastId. A scroll load adds 20 to it, and a successful onPostExecute sets it back to
     * 0.
     */
    int pageOffset = 0;
    /**
     * Running total of rows received since the list was last cleared. The scroll trigger requires
     * it to be at least the list's row count, and a value of 0 on failure selects the empty-state
     * layout.
     */
    int loadedCount = 0;
    /**
     * Set just before a scroll load and cleared only in the success branch of onPostExecute, so it
     * blocks further scroll loads while a page is in flight.
     */
    Boolean isLoading = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the stored details are read, because the token and user type
        // below come from that session.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        // These four values feed every request and the role-based navigation. onCreateView and
        // bindViews rely on them already being set here.
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        switch (userType) {
            case "SECADMIN":

                break;
            case "SECGUARDHS":

                break;
            case "SECGUARD":

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_visitors_list, container, false);

        // Keeps the keyboard closed when the screen opens, even though the search field is the
        // first editable view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bindViews(rootView);

        TextView tvToolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        tvToolbarTitle.setText(getResources().getString(R.string.txt_checked_out));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        Log.d("Checked-OutVisitor", "displaywidth: " + displayWidth + " displayheight: " + displayHeight + " " + metrics.density + " " + metrics.densityDpi);
        // Only an exact 1200 by 1920 pixel display matches, for example a tablet in portrait. Any
        // other size, including the same device in landscape, keeps the layout's own button sizes,
        // and the numbers here are raw pixels.
        if (displayWidth == 1200 && displayHeight == 1920) {
            scanQrButton.getLayoutParams().height = 80;
            scanQrButton.getLayoutParams().width = 80;
            walkInButton.getLayoutParams().width = 120;
            walkInButton.getLayoutParams().height = 120;
        }

        // Listeners are wired after bindViews, because they attach to the views it looks up.
        setListeners();
        // The first page starts at offset 0 with 20 rows. The "first" mode makes the task use the
        // inline loading indicator instead of a blocking progress dialog.
        loadVisitors(action, token, "CHECKED_OUT", "", pageOffset, 20, "first");

        return rootView;
    }

    /**
     * Uses userType when deciding button visibility, so it depends on onCreate having read the
     * session first.
     */
    public void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.list_visitor);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        scanQrButton = (ImageButton) view.findViewById(R.id.img_scan_qr);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        refreshLayout.setVisibility(View.VISIBLE);

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        noEventLayout = (LinearLayout) view.findViewById(R.id.ll_no_event);
        noEventText = (TextView) view.findViewById(R.id.tv_no_event);
        noDataImage = (ImageView) view.findViewById(R.id.no_data_image);
        // The default empty-state text and image. onPostExecute may replace the text when a load
        // fails.
        noEventText.setText(R.string.txt_no_check_out);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);

        // Every branch, including the default, hides both the QR-scan and walk-in buttons, so
        // neither is visible on this screen for any user type.
        switch (userType){
            case "SECGUARD":
                scanQrButton.setVisibility(View.GONE);
                walkInButton.setVisibility(View.GONE);
                break;
            case "SECGUARDHS":
                scanQrButton.setVisibility(View.GONE);
                walkInButton.setVisibility(View.GONE);
                break;
            case "SECADMIN":
                scanQrButton.setVisibility(View.GONE);
                walkInButton.setVisibility(View.GONE);
                break;
            default:
                scanQrButton.setVisibility(View.GONE);
                walkInButton.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the keyboard using the window token of the given view, which only needs to be
     * attached to the same window as the search field.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }



    /**
     * Pull-to-refresh handler. It drops every loaded row and counter, clears the search text and
     * reloads the first 20 rows in "refresh" mode, so onPreExecute shows a progress dialog.
     */
    private void refreshVisitors() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                refreshLayout.setRefreshing(true);

                // Clearing the list and both counters before the task starts means lastId is 0.
                // onPostExecute then builds a fresh adapter instead of appending to the old rows.
                visitorList.clear();
                pageOffset = 0;
                loadedCount = 0;

                // Blanking the field ensures later scroll pages, which send an empty keyword,
                // match the unfiltered list being shown.
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));

                new VisitorLoadTask(action, token, "CHECKED_OUT", "", pageOffset, 20, "refresh").execute();

                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String alertMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), alertMsg, false);

            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String alertMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), alertMsg, false);
        }

        // Runs right after the task is started, not when it finishes. The swipe spinner stops at
        // once, and the progress dialog from onPreExecute covers the actual wait.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Shared entry point for the first load and scroll paging. It starts a task only when the
     * network is up and the device check passes, and otherwise shows a dialog explaining which
     * check failed.
     */
    public void loadVisitors(String action, String token, String visitorType, String keyword, int lastId, int limit, String from) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                new VisitorLoadTask(action, token, visitorType, keyword, lastId, limit, from).execute();

                // Cleared each time a request is actually started. The failure branches leave it
                // unchanged.
                CommonUtilities.isLoggedInFlag = false;

            } else {
                // Any progress dialog already showing is closed before the error dialog appears,
                // so the two never stack.
                CommonUtilities.dismissProgressDialog();
                String alertMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), alertMsg, false);

            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String alertMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), alertMsg, false);
        }
    }

    /**
     * Runs a fresh search from offset 0 with the text currently in the field. An empty field sends
     * an empty keyword.
     */
    public void searchVisitors() {
        // Set before the network checks, so even a search that never starts makes a later empty
        // result show the search-specific message.
        searchActive = true;
        String keyword = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                visitorList.clear();
                pageOffset = 0;
                loadedCount = 0;

                new VisitorLoadTask(action, token, "CHECKED_OUT", keyword, pageOffset, 20, "search").execute();

                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String alertMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), alertMsg, false);

            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String alertMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), alertMsg, false);
        }
    }

    public void setListeners() {

        // Reacts only to ACTION_DOWN, so a single Enter press, which also sends an ACTION_UP
        // event, searches once. Returning true consumes the key so the field does not insert a
        // newline.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            searchVisitors();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Losing focus, for example when another view takes it, also closes the keyboard.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returns false so the list still scrolls and handles row clicks normally after the
        // keyboard is hidden.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                if(arg0.hasFocus()) {
                    hideKeyboard(arg0);
                }

                return false;
            }
        });

        scanQrButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Role-based navigation and the previousFragment marker are set before the scanner
                // is pushed.
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                Fragment QrScanFragment = null;
                // API level 23 and above get ScanQrCodeFragment, and older devices get
                // ScanQrFragment.
                if (Build.VERSION.SDK_INT >= 23) {
                    QrScanFragment = new ScanQrCodeFragment();
                } else {
                    QrScanFragment = new ScanQrFragment();
                }

                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                getActivity().getSupportFragmentManager().getBackStackEntryCount();

                androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                // Adding the scanner and hiding this fragment in one transaction on the back stack
                // means Back removes the scanner and shows this list again as it was.
                ft.add(R.id.frame_container, QrScanFragment);
                ft.hide(CheckedOutVisitorFragment.this);
                ft.addToBackStack("Checked-OutVisitor");
                ft.commit();
            }
        });

        walkInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                detailFragment = new WalkInRegistrationFragment();

                if (detailFragment != null) {
                    androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, detailFragment);
                    ft.hide(CheckedOutVisitorFragment.this);
                    ft.addToBackStack("Checked-OutVisitor");
                    ft.commit();
                }

            }
        });

        // A swipe on the list's refresh layout reloads from the first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                refreshVisitors();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with 20 rows loaded, 8 visible and the first visible at 12,
                // lastInScreen is 20. That equals the total and 20 % 20 is 0, so a page at offset
                // 20 is requested. If that page returns 7 rows, the total of 27 no longer divides
                // by 20 and paging stops.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // load the next page once the last row of a full page is visible
                if((loadedCount >= totalItemCount) && totalItemCount > visibleItemCount && (lastInScreen == totalItemCount) && (totalItemCount != 0)
                         && ((totalItemCount % 20)==0) && (isLoading == false)) {
                     // The flag is raised before the request starts, because onScroll fires many
                     // times while the bottom stays in view.
                     isLoading = true;
                    pageOffset = pageOffset + 20;
                    loadVisitors(action, token, "CHECKED_OUT", "", pageOffset, 20, "scroll");

                }
            }
        });
    }

    /**
     * Runs one visitor-list request off the main thread and appends the parsed rows to the
     * fragment's visitorList. The constructor arguments are copied into final fields so each run
     * keeps its own mode, offset and limit.
     */
    private class VisitorLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        /**
         * Holds the visitor type sent as sType, such as "CHECKED_OUT". It hides the fragment's own
         * userType inside this class, which is why the row click below uses
         * CheckedOutVisitorFragment.this.userType.
         */
        private final String userType;
        private final String keyword;
        private final int lastId;
        private final int limit;
        private final String mode;

        VisitorLoadTask(String action, String token, String userType, String keyword, int lastId, int limit, String mode) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.keyword = keyword;
            this.lastId = lastId;
            this.limit = limit;
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", userType);
            requestParams.putString("sKeyword", keyword);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);

            // The call blocks this background thread. The response map must contain a "success"
            // entry, whose text form is parsed as a boolean, so anything other than "true" counts
            // as failure.
            response = apiClient.sendRequest(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try {
                    // The "data" entry is re-parsed from its string form into an array of visitor
                    // objects.
                    dataArray = new JSONArray(response.get("data").toString());
                    // The whole page size is added before the loop. Every row parsed is appended
                    // to the list, so the count includes rows already on screen from earlier
                    // pages.
                    loadedCount += dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        visitorId = object.getString("id");
                        visitorName = object.getString("name");
                        gender = object.getString("gender");
                        visitorPhoto = object.getString("photo");
                        identityPhoto = object.getString("identityPhoto");
                        visitorStatus = object.getString("status");
                        identityType = object.getString("identityType");
                        identityNo = object.getString("identityNo");
                        vehicleType = object.getString("vehicleType");
                        vehicleNo = object.getString("vehicleNo");
                        visitTime = object.getString("visitTime");
                        checkIn = object.getString("checkIn");
                        checkOut = object.getString("checkOut");

                        HashMap<String, Object> objectDetail = new HashMap<String, Object>();
                        Bitmap photoBmp = null;
                        // Photos are fetched synchronously here, while still off the main thread,
                        // so each row's bitmap is ready before the list is drawn. The literal text
                        // "null" and an empty string both mean there is no photo to fetch.
                        if (!visitorPhoto.equals("null") && !visitorPhoto.equals("")) {
                            photoBmp = imageLoader.loadImageSync(visitorPhoto);
                        }
                        // "visitorID" holds the visitor id that the row click passes to the
                        // profile screen, while "id" holds the identity number the row displays.
                        objectDetail.put("visitorID", visitorId);
                        objectDetail.put("id", identityNo);
                        objectDetail.put("name", visitorName);
                        objectDetail.put("status", currentStatus);
                        objectDetail.put("checkIn", checkIn);
                        objectDetail.put("checkOut", checkOut);
                        objectDetail.put("gender", gender);
                        objectDetail.put("photo", visitorPhoto);
                        objectDetail.put("vehicleNo", vehicleNo);
                        objectDetail.put("photoBmp", photoBmp);
                        visitorList.add(objectDetail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Checked-OutVisitor", "Fail to catch json data. ");
                }
            } else {
                Log.e("Checked-OutVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Only the first load uses the inline indicator. Refresh, search and scroll show the
            // shared progress dialog, which loadVisitors and the other callers also dismiss on
            // failure.
            if (mode.equalsIgnoreCase("first")) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The same mode decides which loading UI to close, so each indicator shown in
            // onPreExecute is matched here.
            if (mode.equalsIgnoreCase("first")) {
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // If the fragment has been detached while the request ran, nothing is touched, because
            // getResources and getActivity would not be usable.
            if (isAdded()) {
                if (isSuccess) {
                    pageOffset = 0;

                    refreshLayout.setVisibility(View.VISIBLE);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);

                    // lastId is this task's own offset, not the current pageOffset. An offset of 0
                    // comes from the first load, a refresh or a search, so a new adapter is built
                    // over the cleared list and the row click is attached again. Any later page
                    // only notifies the existing adapter.
                    if (lastId == 0) {
                        try {
                            if (getActivity() != null) {
                                adapter = new VisitorListAdapter(getActivity(), visitorList, R.layout.list_item_visitor,
                                        new String[]{}, new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                        try {
                                            CommonUtilities.navigateToHomeByRole(getActivity(), CheckedOutVisitorFragment.this.userType);
                                            // The clicked row's map is read back through the
                                            // adapter, and its "visitorID" becomes the profile's
                                            // "ID" argument.
                                            String visitorId = (String) ((HashMap<String, Object>) adapter.getItem(position)).get("visitorID");
                                            detailFragment = new VisitorProfileFragment();
                                            androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                            Bundle detailBundle = new Bundle();
                                            detailBundle.putString("ID", visitorId);
                                            // The caller tag passed to the profile screen is
                                            // "CheckInVisitor".
                                            detailBundle.putString("caller", "CheckInVisitor");
                                            detailFragment.setArguments(detailBundle);

                                            androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.add(R.id.frame_container, detailFragment);
                                            ft.hide(CheckedOutVisitorFragment.this);
                                            // Named "VisitorProfileFragment" on the back stack, so
                                            // Back from the profile shows this list again.
                                            ft.addToBackStack("VisitorProfileFragment");
                                            ft.commit();
                                        } catch (Exception e) {
                                            Log.d("Checked-OutVisitor", e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("Checked-OutVisitor", "Error :" + e.getMessage());
                        }
                    } else {
                        // The task already appended the new rows to the list this adapter wraps,
                        // so a change notification is enough to show them.
                        adapter.notifyDataSetChanged();
                    }

                    isLoading = false;

                } else {
                    // With no rows loaded at all, the list is hidden and the empty-state layout is
                    // shown. Its message depends on whether the last action was a search.
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.VISIBLE);
                        if (searchActive) {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in));
                        }
                    } else {

                        // With rows already loaded, a limit of 1 keeps the current list on screen.
                        // Any other limit, including the 20 passed by every call in this class,
                        // swaps the list for the empty-state layout.
                        if (limit == 1) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.GONE);
                        } else {
                            refreshLayout.setVisibility(View.GONE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders each visitor map into list_item_visitor through its own getView. The empty from and
     * to arrays leave SimpleAdapter's own binding with nothing to do, while getItem still returns
     * the row's map.
     */
    public class VisitorListAdapter extends SimpleAdapter implements Filterable {

        private ArrayList<HashMap<String, Object>> visitorData = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;

        private ArrayList<ProgressBar> progressBars;

        private VisitorListAdapter(Context context, List<? extends Map<String, ?>> visitorData, int resource,
                                   String[] from, int[] to) {
            super(context, visitorData, resource, from, to);
            ImageLoader.getInstance();
            progressBars = new ArrayList<ProgressBar>();
            this.context = context;
            // The cast keeps the same list instance the fragment appends to, so visitorData.size()
            // tracks rows added by later pages.
            this.visitorData = (ArrayList<HashMap<String, Object>>) visitorData;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Caches the row's child views on the row through setTag, so recycled rows skip the
         * findViewById lookups.
         */
        private class ViewHolder {
            ImageView photoView;
            TextView nameText;
            TextView idText;
            TextView vehicleText;
            TextView checkInText;
            TextView checkOutText;
            ProgressBar photoProgress;
            LinearLayout checkInLayout;
            LinearLayout checkOutLayout;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                // A null convertView means no recycled row is available, so a new one is inflated
                // and its holder built. Otherwise the holder stored on the recycled row is reused.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();
                    holder.photoView =  (ImageView) convertView.findViewById(R.id.ivPhoto);
                    holder.nameText =  (TextView) convertView.findViewById(R.id.tvName);
                    holder.idText =  (TextView) convertView.findViewById(R.id.tvID);
                    holder.vehicleText =  (TextView) convertView.findViewById(R.id.tvCar);
                    holder.checkInText =  (TextView) convertView.findViewById(R.id.tvcheckin);
                    holder.checkOutText =  (TextView)convertView.findViewById(R.id.tvcheckout);
                    holder.photoProgress =  (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.checkInLayout =  (LinearLayout)convertView.findViewById(R.id.llCheckin);
                    holder.checkOutLayout =  (LinearLayout)convertView.findViewById(R.id.llCheckout);
                    SwipeLayout swipeLayout =  (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);

                    // Progress bars are recorded by row position only while fewer are stored than
                    // there are visitors. This keeps at most one entry per row.
                    if (progressBars.size() < visitorData.size()) {
                        holder.photoView.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }

                } else {
                    holder = (ViewHolder) convertView.getTag();
                    // For a recycled row, a bar is added only when it would land exactly at the
                    // end. For example, with 5 stored bars, only position 5 is added.
                    if (progressBars.size() < visitorData.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.photoProgress);
                    }
                }

                holder.checkInLayout.setVisibility(View.VISIBLE);
                holder.checkOutLayout.setVisibility(View.VISIBLE);

                // The click handler is replaced on every bind, so a recycled row never keeps the
                // handler from its earlier position.
                holder.photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try{
                            // The identity photo used here is the fragment-level identityPhoto
                            // field. An empty value or the text "null" shows the no-photo dialog
                            // instead of opening the image viewer.
                            if(identityPhoto.equalsIgnoreCase("") || identityPhoto.equals("null") || identityPhoto == null){
                                showNoPhotoDialog();
                            }else{
                                Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                intent.putExtra("url", identityPhoto);
                                intent.putExtra("from", "vstChckIn");
                                startActivity(intent);
                                // Passing 0 for both animations opens the image viewer without a
                                // transition.
                                getActivity().overridePendingTransition(0, 0);
                            }
                        }catch (Exception e){
                            Log.e("Checked-OutVisitor", "Error : " + e.getMessage());
                        }
                    }
                });

                // The row's values are read from the map built in doInBackground, using the same
                // keys, so a key renamed there must be renamed here.
                final HashMap<String, Object> visitor = (HashMap<String, Object>) this.getItem(position);
                Bitmap photoBmp_ = (Bitmap) visitor.get("photoBmp");
                String photo = (String) visitor.get("photo");
                String name = (String) visitor.get("name");
                String id = (String) visitor.get("id");
                String vehicleNo = (String) visitor.get("vehicleNo");
                String status = (String) visitor.get("status");
                String checkIn = (String) visitor.get("checkIn");
                String checkOut = (String) visitor.get("checkOut");
                String gender = (String) visitor.get("gender");

                // A bitmap fetched during parsing is shown directly. Otherwise a placeholder
                // drawable is used, and each gender branch sets the same icon.
                if (photoBmp_ != null) {
                    try {
                        holder.photoView.setImageBitmap(photoBmp_);
                    } catch (Exception e) {
                        Log.e("Checked-OutVisitor", "image loader Error :" + e.getMessage());
                    }
                } else { //no photo available
                    if (gender.equalsIgnoreCase("M")) { //male
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {//female
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }else{
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                }

                final ViewHolder viewHolder = holder;
                // After one second this bound row's photo is shown and its progress bar hidden.
                // The holder is copied into a final variable so the delayed task can reach it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.photoView.setVisibility(View.VISIBLE);
                        viewHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);


                holder.nameText.setText(name);
                // equalsIgnoreCase(null) is false for any string, so only an empty value is
                // replaced by "-". The same rule is used for the vehicle number, check-in and
                // check-out below.
                if (!id.equalsIgnoreCase("") && !id.equalsIgnoreCase(null)) {
                    holder.idText.setText(id);
                }else{
                    holder.idText.setText("-");
                }

                if (!vehicleNo.equalsIgnoreCase("") && !vehicleNo.equalsIgnoreCase(null)) {
                    holder.vehicleText.setText(vehicleNo);
                }else{
                    holder.vehicleText.setText("-");
                }

                if (!checkIn.equalsIgnoreCase("") && !checkIn.equalsIgnoreCase(null)) {
                    holder.checkInText.setText(checkIn);
                }else{
                    holder.checkInText.setText("-");
                }

                if (!checkOut.equalsIgnoreCase("") && !checkOut.equalsIgnoreCase(null)) {
                    holder.checkOutText.setText(checkOut);
                }else{
                    holder.checkOutText.setText("-");
                }

            } catch (Exception e) {
                Log.e("Checked-OutVisitor", "Error :" + e.getMessage());
            }
            return convertView;
        }
    }

    /**
     * Shows a one-button message saying no photo was captured. The dialog is stored in a field so
     * the OK listener can close it.
     */
    public void showNoPhotoDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_common, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        // Not cancelable, so Back and outside taps are ignored and only the OK button closes the
        // dialog.
        builder.setCancelable(false);

        LinearLayout commRoot = (LinearLayout)dialogLayout.findViewById(R.id.layout_root);
        Button okBtn= (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView msg = (TextView) dialogLayout.findViewById(R.id.tv_msg);


        try {
            msg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("Checked-OutVisitor", "" + e.getMessage());
        }

        dialog = builder.create();
        // A fully transparent background removes the default dialog frame, so only the inflated
        // layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        // The listener is attached after show, but still before any user tap can reach the button.
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

}
