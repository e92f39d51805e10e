/*
 * Shows a searchable, page-by-page list of blacklisted visitors. It also lets the user jump to QR
 * scanning, walk-in registration or a visitor's profile. Each load goes through loadVisitors,
 * refresh or performSearch, which start a VisitorSearchTask for 20 rows. The task appends parsed
 * rows to the shared visitors list off the UI thread, then on the UI thread attaches or refreshes
 * a VisitorListAdapter over that same list. The scroll listener asks for the next page through the
 * offset, totalCount and loadingMore fields, which the task updates. Every navigation adds a
 * fragment over this one, hides it and pushes a named back-stack entry; the toolbar back button
 * reads those names.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ShowImageByUrlActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import app.admin.booking.AdminMenuFragment;
import app.admin.booking.CommitteeHomeBottomMenuFragment;
import app.visitor.walkin.MoreGuardMenuFragment;
import app.visitor.walkin.SecurityHomeBottomMenuFragment;
import app.visitor.walkin.WalkInRegistrationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistedVisitorFragment extends Fragment {
    /**
     * Static and shared by every instance, so other screens set it before this one is shown.
     * onCreateView hides the back button when it equals "MoreGuardMenuFragment".
     */
    public static String previousFragment = "";

    SwipeRefreshLayout refreshLayout;
    private String vehicleNumber, checkInTime, checkOutTime, identityPhotoUrl;
    CoordinatorLayout coordinatorLayout;
    LinearLayout noEventLayout;
    TextView noEventText;
    ImageView noEventImage;
    private ListView visitorList;
    private EditText searchInput;
    private ImageButton scanQrButton;
    private VisitorListAdapter adapter;
    private FloatingActionButton walkInButton;
    private AVLoadingIndicatorView loadingIndicator;
    private AlertDialog dialog;
    /**
     * Raw result of the last web-service call, written by VisitorSearchTask.doInBackground on a
     * background thread.
     */
    HashMap<String, Object> response;
    /**
     * Outcome of the last call, set in doInBackground and read in onPostExecute to choose between
     * the list view and the empty view.
     */
    Boolean success;
    JSONArray dataArray;
    private String visitorId, visitorName, gender, photoUrl, status, identityType, identityNo, vehicleType, visitTime;
    private SessionManager session;
    Fragment currentFragment = null;
    String apiAction = "getNeighbourhoodVisitors";
    /**
     * One request object reused by every task; each doInBackground overwrites the same keys before
     * sending.
     */
    MultipartParams apiRequest = new MultipartParams();
    /**
     * Backing rows for the list. The adapter holds this same list object, so tasks append to it
     * and a notifyDataSetChanged call shows the new rows; refresh and performSearch clear it
     * before a new first page.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    private String token = "", companyId = "", userType = "", condoId = "";
    /**
     * offset is the start index sent with a scroll request; totalCount is the running number of
     * rows received, added to by each successful response and compared with the list's item count
     * when scrolling.
     */
    int offset = 0, totalCount = 0;
    /**
     * Guard so that only one scroll request is in flight; the scroll listener sets it and
     * onPostExecute clears it after a successful load.
     */
    Boolean loadingMore = false;
    /**
     * Once a search has run, an empty result shows the search-specific message instead of the
     * plain "no blacklist" text.
     */
    private boolean searchActive = false;

    public BlacklistedVisitorFragment() {
        ImageLoader.getInstance();
    }

    /**
     * Pull-to-refresh handler: when the network check and the device check pass, it resets paging
     * and the search box and then reloads from offset 0. Otherwise it shows a dialog explaining
     * which check failed.
     */
    private void refresh() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // The spinner is switched off again right after the task starts, because the task
                // runs asynchronously; in "refresh" mode the task's progress dialog shows the wait
                // instead.
                refreshLayout.setRefreshing(true);
                visitors.clear();
                offset = 0;
                totalCount = 0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));
                // Mode "refresh" is not "first", so onPreExecute uses the modal progress dialog
                // rather than the inline indicator.
                new VisitorSearchTask(apiAction, token, "BLACKLISTED", "", offset, 20, "refresh").execute();
                CommonUtilities.isLoggedInFlag = false;
                refreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgressDialog();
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

    /**
     * Starts a first-page search for the typed keyword; the rows are replaced, not merged, because
     * the list and counters are reset first.
     */
    public void performSearch() {
        // Set before the checks so that even a failed search later shows the search-specific empty
        // text.
        searchActive = true;
        String keyword = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                visitors.clear();
                offset = 0;
                totalCount = 0;
                new VisitorSearchTask(apiAction, token, "BLACKLISTED", keyword, offset, 20, "search").execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    public void setListeners() {
        // Runs a search on Enter. Only ACTION_DOWN is handled, so one key press triggers one
        // search and not a second one on key up; returning true consumes the key.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    performSearch();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });

        // Closes the soft keyboard whenever the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Hides the keyboard when the focused list is touched. It returns false so the list still
        // scrolls and handles item clicks.
        visitorList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                    return false;
                }
                return false;
            }
        });

        // Opens the QR scanner over this fragment. On API 23 (M) and above it uses
        // ScanQrCodeFragment, and on older devices ScanQrFragment.
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                Fragment scanFragment;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanFragment = new ScanQrCodeFragment();
                } else {
                    scanFragment = new ScanQrFragment();
                }

                FragmentManager qrFragmentManager = getActivity().getSupportFragmentManager();
                getActivity().getSupportFragmentManager().getBackStackEntryCount();
                FragmentTransaction transaction = qrFragmentManager.beginTransaction();
                // The scanner is added and this fragment hidden, not replaced, so popping the
                // "BlacklistedVisitor" entry brings this list back with its state intact.
                transaction.add(R.id.frame_container, scanFragment);
                transaction.hide(BlacklistedVisitorFragment.this);
                transaction.addToBackStack("BlacklistedVisitor");
                transaction.commit();
            }
        });

        // Opens walk-in registration in the same add-and-hide way as the scanner, under the same
        // back-stack name.
        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                // Stored in the shared currentFragment field, which the toolbar back handler and
                // the item click handler also write.
                currentFragment = new WalkInRegistrationFragment();
                if (currentFragment != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(BlacklistedVisitorFragment.this);
                    transaction.addToBackStack("BlacklistedVisitor");
                    transaction.commit();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Endless scrolling: it requests the next 20 rows once the last row is visible.
        visitorList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A trace: after a first page of 20, totalCount is 20 and the list has 20 items.
                // With 8 rows visible, scrolling until firstVisibleItem is 12 gives 12 + 8 = 20,
                // which equals totalItemCount, and 20 % 20 == 0, so offset becomes 20 and a
                // "scroll" load starts. If that page returns 7 rows the list holds 27, and 27 % 20
                // != 0 stops further requests.
                if (totalCount >= totalItemCount) {
                    // Skips lists that fit on screen, where the last row is visible without any
                    // scrolling.
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                            if (totalItemCount % 20 == 0 && !loadingMore) {
                                loadingMore = true;
                                offset += 20;
                                // Paging always uses an empty keyword, so scrolling loads
                                // unfiltered blacklisted rows even after a search.
                                loadVisitors(apiAction, token, "BLACKLISTED", "", offset, 20, "scroll");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Tells the user that no identity photo exists for the tapped visitor. It is shown from the
     * row photo's click handler.
     */
    public void showNoPhotoDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View alertDialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(alertDialogView);
        // Not cancelable, so only the OK button closes it; the OK listener dismisses it through
        // the dialog field.
        alertBuilder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        Button btnOk = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        try {
            tvMsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("BlacklistedVisitor", "" + e.getMessage());
        }
        dialog = alertBuilder.create();
        // A transparent window background lets the inflated layout's own background be the visible
        // dialog shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up every view the other methods use, so it must run before setListeners and before any
     * load can finish. It also sets the default empty-state text and image.
     */
    public void bindViews(View view) {
        visitorList = (ListView) view.findViewById(R.id.list_visitor);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        scanQrButton = (ImageButton) view.findViewById(R.id.img_scan_qr);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) view.findViewById(R.id.fab_walkin_registration);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.cl_visitorList);
        noEventLayout = (LinearLayout)view.findViewById(R.id.ll_no_event);
        noEventText = (TextView)view.findViewById(R.id.tv_no_event);
        noEventImage = (ImageView)view.findViewById(R.id.no_data_image);
        noEventText.setText(R.string.txt_no_blacklist);
        noEventImage.setImageResource(R.drawable.icn_no_visitor);
    }

    /**
     * Reads the login token and the company, user-type and condo ids from the session; the token
     * goes with every request, and userType drives navigation in the click handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialog authenticatingDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        HashMap<String, String> userDetails = session.getUserDetails();
        token = userDetails.get("token");
        companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");
        condoId = userDetails.get("condoid");

        // No role-specific setup is done here
        switch (userType) {
            default:
                break;
        }
    }

    /**
     * Builds the toolbar and back button, binds views and listeners, then starts the first load.
     * That load runs in "first" mode, which uses the inline loading indicator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors_list, container, false);
        ImageButton toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarIcon.setBackgroundResource(R.drawable.icn_more_history);
        toolbarIcon.setVisibility(View.GONE);
        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_blacklisted));
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        // A single comparison with the static previousFragment decides whether the back button is
        // shown.
        if (previousFragment.equalsIgnoreCase("MoreGuardMenuFragment")) {
            backBtn.setVisibility(View.GONE);
        } else {
            backBtn.setVisibility(View.VISIBLE);
        }
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when the back stack is empty.
                if (getFragmentManager().getBackStackEntryCount() != 0) {
                    FragmentManager fragmentManager = getFragmentManager();
                    // Index 0 is the oldest entry on the back stack, so the choice of screen
                    // depends on how this flow was first entered, not on the latest step.
                    FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
                    // Picks the home screen for the role and entry name: guard roles map to the
                    // guard menu or the security home, and owner, committee and staff roles map to
                    // the committee home or the admin menu. When no case matches, currentFragment
                    // keeps whatever the walk-in or item-click handler last stored in it, which
                    // may be null.
                    switch (userType) {
                        case "SECGUARDHS":
                        case "SECADMIN":
                        case "SECGUARD":
                            if (backStackEntry.getName().equals("MoreGuardMenuFragment")) {
                                currentFragment = new MoreGuardMenuFragment();
                            } else if (backStackEntry.getName().equals("SecurityHomeBottomMenuFragment") || backStackEntry.getName().equals("RegisterWalkInVisitorNew4")) {
                                currentFragment = new SecurityHomeBottomMenuFragment();
                            }
                            break;
                        case "OWNER":
                        case "COMMITTEE":
                        case "STAFF":
                            if (backStackEntry.getName().equals("CommitteeHomeBottomMenuFragment")) {
                                currentFragment = new CommitteeHomeBottomMenuFragment();
                            } else if (backStackEntry.getName().equals("MoreAdminMenuFragment") || backStackEntry.getName().equals("VisitorProfileFragment")) {
                                currentFragment = new AdminMenuFragment();
                            }
                            break;
                        default:
                            break;
                    }
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    if (currentFragment != null) {
                        // Pops the top entry synchronously before the replace, so the new
                        // transaction runs against the popped state.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.frame_container, currentFragment);
                        transaction.hide(BlacklistedVisitorFragment.this);
                        transaction.commit();
                    }
                }
            }
        });

        // Keeps the soft keyboard closed when the screen opens, even though the search box is
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindViews(view);
        setListeners();
        loadVisitors(apiAction, token, "BLACKLISTED", "", offset, 20, "first");
        return view;
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Background request for one page of blacklisted visitors. mode selects the loading UI:
     * "first" uses the inline indicator, and any other mode uses the modal progress dialog.
     * onPostExecute uses offset to decide between building a new adapter and refreshing the
     * existing one.
     */
    private class VisitorSearchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        /**
         * Final copies of the request values; token hides the fragment's own token field inside
         * this class.
         */
        private final String action, token, type, keyword, mode;
        private final int offset, limit;
        VisitorSearchTask(String action, String authToken, String type, String keyword, int offset, int limit, String mode) {
            this.action = action;
            this.token = authToken;
            this.type = type;
            this.keyword = keyword;
            this.offset = offset;
            this.limit = limit;
            this.mode = mode;
        }

        /**
         * Runs off the UI thread. It sends the request, parses the data array into row maps and
         * appends them to visitors, and it updates the fragment's response, success, dataArray and
         * totalCount fields as it goes.
         */
        @Override
        protected Void doInBackground(Void... nothing) {
            // The shared apiRequest is filled field by field, so two tasks running together would
            // write into the same object.
            apiRequest.putString("sAction", this.action);
            apiRequest.putString("sToken", this.token);
            apiRequest.putString("sType", this.type);
            apiRequest.putString("sKeyword", this.keyword);
            apiRequest.putInt("", this.offset);
            apiRequest.putInt("iLimit", this.limit);
            response = apiClient.send(apiRequest);
            // The flag arrives as text and is turned into a boolean; any value other than "true"
            // (ignoring case) counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // The data arrives as a JSON array string and is parsed into JSONArray.
                    dataArray = new JSONArray(response.get("data").toString());
                    // The whole page size is added before the loop, so totalCount grows by the
                    // array length even if a row fails to parse.
                    totalCount = totalCount + dataArray.length();
                    // getString throws JSONException when a key is missing, which ends the loop;
                    // rows already appended stay in the list. A JSON null comes back as the text
                    // "null", which getView checks for.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject json = dataArray.getJSONObject(i);
                        visitorId = json.getString("");
                        visitorName = json.getString("name");
                        gender = json.getString("gender");
                        photoUrl = json.getString("photo");
                        identityPhotoUrl = json.getString("identityPhoto");
                        status = json.getString("status");
                        identityType = json.getString("identityType");
                        identityNo = json.getString("identityNo");
                        vehicleType = json.getString("vehicleType");
                        vehicleNumber = json.getString("vehicleNo");
                        visitTime = json.getString("visitTime");
                        checkInTime = json.getString("checkIn");
                        checkOutTime = json.getString("checkOut");
                        // Only the fields the list row shows, plus the visitor id, are kept in the
                        // map; the identity type, vehicle type, visit time and check-out values
                        // are parsed but not stored.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("visitorID", visitorId);
                        map.put("", identityNo);
                        map.put("name", visitorName);
                        map.put("status", status);
                        map.put("checkIn", checkInTime);
                        map.put("gender", gender);
                        map.put("photo", photoUrl);
                        map.put("vehicleNo", vehicleNumber);
                        map.put("identityPhoto", identityPhotoUrl);
                        visitors.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("BlacklistedVisitor", "Fail to catch json data. ");
                }
            } else {
                Log.e("BlacklistedVisitor", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Starts the loading UI on the main thread before the request is sent.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.mode.equalsIgnoreCase("first")) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                String msg = getResources().getString(R.string.loading_progress);
                CommonUtilities.showProgressDialog(getActivity(), msg);
            }
        }

        /**
         * Ends the loading UI first, so it is dismissed even when the fragment has been detached
         * and the method returns early.
         */
        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if (this.mode.equalsIgnoreCase("first")) {
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            // Stops before any view work once the fragment is no longer attached to an activity.
            if (!isAdded()) {
                return;
            }
            if (success) {
                // Clears the fragment's paging offset after every successful load; the unqualified
                // offset in the check below is this task's own field.
                BlacklistedVisitorFragment.this.offset = 0;
                refreshLayout.setVisibility(View.VISIBLE);
                noEventLayout.setVisibility(View.GONE);
                coordinatorLayout.setVisibility(View.VISIBLE);
                // A task started at offset 0 ("first", "refresh" or "search") builds a new adapter
                // over visitors, and a later page only notifies the existing one.
                if (offset == 0) {
                    try {
                        if (getActivity() != null) {
                            adapter = new VisitorListAdapter(getActivity(), visitors, R.layout.list_item_visitor, new String[]{}, new int[]{});
                            visitorList.setAdapter(adapter);
                            visitorList.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();
                            // The click listener is set again every time a new adapter is
                            // attached.
                            visitorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                                    try {
                                        CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                                        // Reads the visitor id from the row map and opens the
                                        // profile over this fragment.
                                        HashMap<String, Object> result = (HashMap<String, Object>) adapter.getItem(position);
                                        String visitorID = (String) result.get("visitorID");
                                        currentFragment = new VisitorProfileFragment();
                                        FragmentManager qrFragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle arguments = new Bundle();
                                        arguments.putString("", visitorID);
                                        // Tells the profile screen which screen opened it.
                                        arguments.putString("caller", "CheckInVisitor");
                                        currentFragment.setArguments(arguments);
                                        FragmentTransaction transaction = qrFragmentManager.beginTransaction();
                                        transaction.add(R.id.frame_container, currentFragment);
                                        transaction.hide(BlacklistedVisitorFragment.this);
                                        // The toolbar back handler matches this entry name when it
                                        // is the oldest on the stack.
                                        transaction.addToBackStack("VisitorProfileFragment");
                                        transaction.commit();
                                    } catch (Exception e) {
                                        Log.d("BlacklistedVisitor", e.getMessage());
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        Log.e("BlacklistedVisitor", "Error :" + e.getMessage());
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Cleared only after a successful load, so a failed page leaves further scroll
                // requests blocked.
                loadingMore = false;
            } else {
                // Shows the empty layout when no rows have ever arrived. The message depends on
                // whether a search has run.
                if (totalCount == 0) {
                    refreshLayout.setVisibility(View.GONE);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.VISIBLE);
                    if (searchActive) {
                        noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                    } else {
                        noEventText.setText(getResources().getString(R.string.txt_no_blacklist));
                    }
                } else {
                    // limit is 20 on every call shown here, so when rows already exist a failed
                    // load takes the else branch and hides the list behind the empty layout.
                    if(this.limit == 1) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);
                    }else {
                        refreshLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shared entry point for the first load and for scroll paging. It starts a task only when the
     * network check and the device check pass; otherwise it shows a dialog naming which check
     * failed.
     */
    public void loadVisitors(String action, String authToken, String type, String keyword, int offset, int limit, String mode) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new VisitorSearchTask(action, authToken, type, keyword, offset, limit, mode).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Binds row maps to list_item_visitor. Because from and to are empty, SimpleAdapter binds
     * nothing itself and all binding is done by hand in getView.
     */
    public class VisitorListAdapter extends SimpleAdapter implements Filterable {
        private Context context;
        /**
         * Refers to the same list passed to the constructor, so rows appended to visitors are seen
         * here.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        /**
         * Progress bars recorded by row position while rows are first created.
         */
        private ArrayList<ProgressBar> progressBars;

        /**
         * The cast to ArrayList holds because the fragment passes its visitors ArrayList.
         */
        private VisitorListAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
            ImageLoader imageLoader = ImageLoader.getInstance();
            progressBars = new ArrayList<>();
            this.context = context;
            this.items = (ArrayList<HashMap<String, Object>>) items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Fills one row, reusing the ViewHolder kept in the view's tag. Any exception while
         * binding is logged, and the view is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final ViewHolder holder;
                // A new row view is inflated only when there is no view to recycle; its child
                // views and image settings are cached in a ViewHolder tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();
                    holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhoto);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
                    holder.idText = (TextView) convertView.findViewById(R.id.tvID);
                    holder.carText = (TextView) convertView.findViewById(R.id.tvCar);
                    holder.statusText = (TextView) convertView.findViewById(R.id.tvStatus);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.statusIcon = (ImageView) convertView.findViewById(R.id.ivStatus);
                    holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.llStatus);
                    SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(R.id.sl_reveal);
                    holder.imageLoader = ImageLoader.getInstance();
                    // Images are cached in memory and on disk and rotated by their EXIF
                    // orientation.
                    DisplayImageOptions.Builder imageDisplayOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true);
                    holder.displayOptions = imageDisplayOptions.build();
                    convertView.setTag(holder);
                    // Records a progress bar only while there are fewer bars than rows.
                    if (progressBars.size() < items.size()) {
                        holder.photoView.setTag(position);
                        progressBars.add(position, holder.progressBar);
                    }
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    // For a recycled view, a bar is added only when its index would equal the
                    // position, which keeps the list index matching the row position.
                    if (progressBars.size() < items.size() && progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }
                // Set on every bind, since a recycled row may carry an earlier row's state.
                holder.statusLayout.setVisibility(View.VISIBLE);
                HashMap<String, Object> visItems = (HashMap<String, Object>) getItem(position);
                String photo = (String) visItems.get("photo");
                String name = (String) visItems.get("name");
                String id = (String) visItems.get("");
                String vehicle = (String) visItems.get("vehicleNo");
                final String status = (String) visItems.get("status");
                String timeIn = (String) visItems.get("checkIn");
                final String gender = (String) visItems.get("gender");
                final String identityPhoto = (String) visItems.get("identityPhoto");
                identityPhotoUrl = identityPhoto;

                // Loads the photo only when it is non-empty and not the literal text "null".
                // Otherwise the gray placeholder is shown and the progress bar is hidden.
                if (!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")) {
                    // While the image loads, the progress bar takes the photo's place. On
                    // completion, failure or cancellation the photo view comes back, and failure
                    // or cancellation also puts in the gray placeholder.
                    holder.imageLoader.displayImage(photo, holder.photoView, holder.displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.photoView.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("")) {
                                holder.photoView.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("")) {
                                holder.photoView.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photoView.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("")) {
                                holder.photoView.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("")) {
                                holder.photoView.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photoView.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.photoView.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("")) {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("")) {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                }

                // Tapping the photo opens the identity photo, not the displayed photo, in a
                // full-screen viewer; with no usable URL it shows the no-photo dialog instead.
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (!identityPhoto.equalsIgnoreCase("") && !identityPhoto.equals("null") && identityPhoto != null) {
                                Intent profilePhoto = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                profilePhoto.putExtra("url", identityPhoto);
                                profilePhoto.putExtra("from", "");
                                startActivity(profilePhoto);
                                // Passing 0, 0 turns off the activity transition animation.
                                getActivity().overridePendingTransition(0, 0);
                            } else {
                                showNoPhotoDialog();
                            }
                        } catch (Exception e) {
                            Log.e("BlacklistedVisitor", "Error : " + e.getMessage());
                        }
                    }
                });

                holder.nameText.setText(name);
                // An empty id or plate number is shown as "-", so the row layout never has a blank
                // field.
                if (!id.equalsIgnoreCase("") && !id.equalsIgnoreCase(null)) {
                    holder.idText.setText(id);
                } else {
                    holder.idText.setText("-");
                }

                if (!vehicle.equalsIgnoreCase("") && !vehicle.equalsIgnoreCase(null)) {
                    holder.carText.setText(vehicle);
                } else {
                    holder.carText.setText("-");
                }

                // The status is matched against fixed values to pick the label, colour and icon.
                // An empty status or any other value shows "-".
                if (!status.equalsIgnoreCase("") && !status.equalsIgnoreCase(null)) {
                    if (status.equalsIgnoreCase("")) {
                        holder.statusText.setText("Blacklisted");
                        holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                        holder.statusIcon.setImageResource(R.drawable.icn_blacklist_red);
                    } else if (status.equalsIgnoreCase("")) {
                        holder.statusText.setText("Pending Blacklist");
                        holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                        holder.statusIcon.setImageResource(R.drawable.icn_blacklist_pending);
                    }else {
                        holder.statusText.setText("-");
                    }
                } else {
                    holder.statusText.setText("-");
                }

            } catch (Exception e) {
                Log.e("BlacklistedVisitor", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Holds the child views of one row and the image loader and display options used to fill
         * its photo.
         */
        private class ViewHolder {
            ImageView photoView;
            TextView nameText;
            TextView idText;
            TextView carText;
            TextView statusText;
            ProgressBar progressBar;
            ImageView statusIcon;
            LinearLayout statusLayout;
            ImageLoader imageLoader;
            DisplayImageOptions displayOptions;
        }
    }
}
