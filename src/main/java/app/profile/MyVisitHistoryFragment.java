/*
 * Shows the signed-in user's past visits in a paged list. The screen also has a collapsible search
 * panel for name and date range, a status filter dialog, pull-to-refresh and a pre-registration
 * shortcut. Every request goes through loadVisits or loadVisitsByType, which check the network and
 * device before starting a VisitLoadTask. That task posts the query in the background, appends the
 * parsed rows to visitList and adds to loadedCount; then, on the UI thread, it either binds a new
 * adapter for a first page or refreshes the existing one. Before a fresh first-page load, offset,
 * loadedCount and visitList are reset together.
 */
package app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitHistoryFragment extends Fragment {

    /**
     * Single progress dialog shared by all load tasks; null means none is showing, so overlapping
     * tasks do not stack a second dialog.
     */
    ProgressDialog loadingDialog;
    private View dimOverlay;
    /**
     * containerLayout is the parent whose children showOnly toggles; contentLayout and
     * messageLayout are the two states it switches between.
     */
    private LinearLayout messageLayout, searchLayout, collapsedLayout, containerLayout, contentLayout;
    private ImageView arrowDownView, arrowUpView;
    private EditText statusFilterField, nameSearchInput, firstDateInput, lastDateInput;
    private AlertDialog filterDialog;
    private TextView messageText;
    private SessionManager sessionStore;
    private ListView listView;
    private Button searchButton, preRegisterButton;
    private SwipeRefreshLayout refreshLayout;

    /**
     * statusFilter is the default comma-separated status list that loadVisits sends; the filter
     * dialog bypasses it by passing one status to loadVisitsByType. searchName, searchFrom and
     * searchTo hold the last submitted search and are reused by scroll paging.
     */
    private String token = "", userType = "", searchName = "", searchFrom = "", searchTo = "", statusFilter = "CHECKED_OUT,EXPIRED,HISTORY_REJECTED,HISTORY_CANCELLED";
    private String fromRoot = "";
    /**
     * Day, month and year from whichever date picker was used last; both listeners write here, so
     * picking an end date overwrites the start date's values.
     */
    private String monthName, selectedStatuses = "";
    private int selectedYear, selectedMonth, selectedDay;

    /**
     * Response map and success flag are written by the background task and read in onPostExecute,
     * so they reflect only the most recent request.
     */
    HashMap<String, Object> responseMap;
    /**
     * One parameter object reused by every task; each request overwrites the same keys before
     * sending.
     */
    MultipartParams requestParams = new MultipartParams();
    String errorMessage;
    boolean success, firstLoad = true;
    JSONArray dataArray;
    /**
     * Number of rows received since the last reset; the scroll listener compares it with the list
     * length, and a zero value selects the empty-state message.
     */
    int loadedCount;

    /**
     * Rows shown by the main adapter; the task appends to it, so callers clear it before a
     * first-page load to avoid duplicates.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();

    ArrayList<HashMap<String, Object>> filteredList = new ArrayList<>();

    ResidentVisitorAdapter historyAdapter;
    /**
     * Start position of the next page, sent to the server as iLastId; it grows by 20 for each
     * scrolled page.
     */
    int offset = 0;
    /**
     * Set while a scroll-triggered page is in flight and cleared on a successful response, so one
     * scroll position cannot fire repeated requests.
     */
    Boolean loadingMore = false;
    /**
     * Once true, empty results show the search-specific message and hide the pre-registration
     * button.
     */
    private boolean searchMode = false;

    public MyVisitHistoryFragment() {
        // make sure the shared image loader exists
        ImageLoader.getInstance();
    }

    /**
     * Switches the screen to the no-result message, but only while loadedCount is zero. The
     * message text depends on whether a search or filter has been used.
     */
    public void showEmptyState() {
        if (loadedCount == 0) {
            showOnly(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            if (searchMode) {
                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }

    /**
     * Builds a non-cancelable dialog with four buttons relabelled as the four history statuses;
     * each button reloads the first page restricted to that one status. Opening the dialog sets
     * searchMode even if no button is then pressed.
     */
    public void showFilterDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        Button chkAllBtn = (Button) view.findViewById(R.id.btn_chk_all);
        Button chkApprove = (Button) view.findViewById(R.id.btn_chk_approve);
        Button chkPending = (Button) view.findViewById(R.id.btn_chk_pending);
        Button chkRejected = (Button) view.findViewById(R.id.btn_chk_rejected);

        // Label setting is wrapped so a missing resource only logs and the dialog still opens.
        try {

            chkAllBtn.setText(getResources().getString(R.string.txt_checked_out));
            chkApprove.setText(getResources().getString(R.string.txt_expired));
            chkPending.setText(getResources().getString(R.string.txt_rejected));
            chkRejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception e) {
            Log.e("MyVisitorHistory", "" + e.getMessage());
        }

        filterDialog = builder.create();
        // Transparent window background so only the inflated layout's own shape is visible.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        filterDialog.show();
        searchMode = true;
        // Each handler follows the same order: reset offset, visitList and loadedCount, start the
        // filtered request, then close the dialog and collapse the search panel. Because
        // loadedCount was just zeroed, showEmptyState shows the no-result message at once;
        // onPostExecute replaces it with the list when rows arrive.
        chkAllBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                offset = 0;
                visitList.clear();
                statusFilterField.setText(getResources().getString(R.string.txt_checked_out));
                loadedCount = 0;
                // Passes CHECKED_OUT as the type, so this request ignores the default statusFilter
                // list.
                loadVisitsByType(offset, 20, searchName, searchFrom, searchTo, "CHECKED_OUT");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                dimOverlay.setVisibility(View.GONE);
                hideKeyboard(view);

            }
        });

        chkApprove.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                offset = 0;
                visitList.clear();
                statusFilterField.setText(getResources().getString(R.string.txt_expired));
                loadedCount = 0;
                // Same reset-and-load sequence as above, restricted to EXPIRED.
                loadVisitsByType(offset, 20, searchName, searchFrom, searchTo, "EXPIRED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                dimOverlay.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });

        chkPending.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                offset = 0;
                visitList.clear();
                statusFilterField.setText(getResources().getString(R.string.txt_rejected));
                loadedCount = 0;
                // Same sequence, restricted to HISTORY_REJECTED.
                loadVisitsByType(offset, 20, searchName, searchFrom, searchTo, "HISTORY_REJECTED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                dimOverlay.setVisibility(View.GONE);
                hideKeyboard(view);

            }
        });

        chkRejected.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                offset = 0;
                visitList.clear();
                statusFilterField.setText(getResources().getString(R.string.txt_cancelled));
                loadedCount = 0;
                // Same sequence, restricted to HISTORY_CANCELLED.
                loadVisitsByType(offset, 20, searchName, searchFrom, searchTo, "HISTORY_CANCELLED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                showEmptyState();
                dimOverlay.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });

        // Allows an outside tap to close the dialog, even though setCancelable(false) was set on
        // the builder.
        filterDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Hides every direct child of containerLayout, then makes the given view visible. Pass one of
     * those children so exactly one state is visible.
     */
    private void showOnly(View layout) {

        int n = containerLayout.getChildCount();

        for (int i = 0; i < n; i++) {
            View node = containerLayout.getChildAt(i);

            node.setVisibility(View.GONE);
        }

        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Zero-pads values below 10: 7 gives "07", 12 gives "12". Years pass through unchanged, so
     * 2024 stays "2024".
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Builds the date picker for the given id: 1 for the start date, 2 for the end date. Any other
     * id returns null, which would fail at the caller's show().
     */
    protected Dialog createDatePicker(int id) {
        switch (id) {
            case 1:
                try {
                    // The start picker opens on today's date and has no minimum.
                    Calendar calendar = Calendar.getInstance();
                    int iYear = calendar.get(Calendar.YEAR);
                    int iMonth = calendar.get(Calendar.MONTH);
                    int iDay = calendar.get(Calendar.DAY_OF_MONTH);

                    //Create DatePicker dialog
                    DatePickerDialog DatePicker = new DatePickerDialog(getActivity(), firstDateListener, iYear, iMonth, iDay);
                    DatePicker.getDatePicker();

                    Calendar todayCal = Calendar.getInstance();

                    return DatePicker;
                } catch (Exception e) {
                    // If building the dialog throws, a plain picker on the last stored date is
                    // returned instead.
                    return new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }

            case 2:
                try {
                    Calendar calendar = Calendar.getInstance();

                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DAY_OF_MONTH, selectedDay);
                    // The set call fixes year, month and day to the last picked date, so the end
                    // picker cannot go earlier than that date. That is usually the start date,
                    // unless the end picker was used last.
                    calendar.set(selectedYear, selectedMonth, selectedDay);

                    DatePickerDialog DatePicker = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    return DatePicker;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        return null;

    }

    /**
     * Stores the chosen start date and writes it to the start field as day, month name and year.
     * toIsoDate later parses this field using the pattern "dd MMM yyyy".
     */
    private DatePickerDialog.OnDateSetListener firstDateListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(
                        DatePicker view,
                        int year,
                        int month,
                        int day)
                {
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;

                    monthName = DateUtils2.getMonthName(selectedMonth + 1);
                    // The text ends with a trailing space; parsing in toIsoDate reads from the
                    // start, so the extra character is not consumed.
                    firstDateInput.setText(twoDigits(selectedDay) + " " + (monthName) + " " + twoDigits(selectedYear) + " ");

                }


            };


    /**
     * Same as the start listener, but writes the end field. It also overwrites the shared selected
     * date that the end picker's minimum is built from.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(
                        DatePicker view,
                        int year,
                        int month,
                        int day)
                {
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;

                    monthName = DateUtils2.getMonthName(selectedMonth + 1);
                    lastDateInput.setText(twoDigits(selectedDay) + " " + (monthName) + " " + twoDigits(selectedYear) + " ");

                }
            };

    /**
     * Converts a "dd MMM yyyy" string with English month abbreviations into "yyyy-MM-dd" for the
     * request. It returns null when the text cannot be parsed, and that null is then sent as the
     * search bound.
     */
    public static String toIsoDate(String visitDate) {
        SimpleDateFormat visitdateFmt = new SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH);
        SimpleDateFormat isoDateFmt = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
        String date = null;
        try {
            date = isoDateFmt.format(visitdateFmt.parse(visitDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads the session token and user type used by later requests, plus the optional
     * FRAGMENT_FROM_ROOT argument that is passed on to the detail screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionManager(getActivity().getApplicationContext());
        sessionStore.init();
        HashMap<String, String> userInfo = sessionStore.getSessionData();
        token = userInfo.get("token");
        String userId = userInfo.get("userid");
        String companyId = userInfo.get("companyid");
        userType = userInfo.get("usertype");
        Bundle args = getArguments();
        if (args != null) {
            fromRoot = args.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("MyVisitorHistory", "fragment from root: " + fromRoot);
    }

    /**
     * Binds the views, wires the search panel, date fields, filter field, refresh and paging
     * listeners, then starts the first page load. onCreate must have run first so the token is
     * set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_visits, container, false);
        messageLayout = view.findViewById(R.id.linear_msg);
        messageText = view.findViewById(R.id.tv_msg);
        listView = view.findViewById(R.id.listView);
        collapsedLayout = view.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = view.findViewById(R.id.vh_ll_search);

        LinearLayout searchNameLayout = view.findViewById(R.id.vh_ll_event_listing);
        nameSearchInput = view.findViewById(R.id.vh_edt_input_search);
        AVLoadingIndicatorView avi = view.findViewById(R.id.loading_indicator);
        containerLayout = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        contentLayout = view.findViewById(R.id.linear_show);

        dimOverlay = view.findViewById(R.id.vw_black);

        statusFilterField = (EditText) view.findViewById(R.id.img_filter);
        // The filter field acts as a button that opens the status dialog.
        statusFilterField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        nameSearchInput.setHint(getResources().getString(R.string.txt_search_name));
        firstDateInput = (EditText) view.findViewById(R.id.vh_edt_first_date);
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(1).show();
            }
        });

        lastDateInput = (EditText) view.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePicker(2).show();
            }
        });

        arrowDownView = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        // The down arrow expands the search panel and shows the dim overlay; the up arrow below
        // reverses both.
        arrowDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                collapsedLayout.setVisibility(View.GONE);
                dimOverlay.setVisibility(View.VISIBLE);
            }
        });

        arrowUpView = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        arrowUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                dimOverlay.setVisibility(View.GONE);
            }
        });

        searchButton = (Button) view.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from validation or loading is shown as a short toast instead
                    // of crashing the screen.
                    performSearch("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitorHistory", "Error :" + e);
                }

            }
        });

        preRegisterButton = (Button) view.findViewById(R.id.btn_pre_register);
        preRegisterButton.setText(getResources().getString(R.string.txt_pre_registration_now));
        // Opens the neighbourhood search screen in the shared frame container, tagged with this
        // screen as its origin, and adds the transaction to the back stack so back returns here.
        preRegisterButton.setOnClickListener(v -> {
            CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
            Fragment fragment = new SearchNeighbourhoodFragment();
            FragmentManager fragmentManager;
            fragmentManager = getActivity().getSupportFragmentManager();

            Bundle arg2 = new Bundle();
            arg2.putString("FRAGMENT_FROM", "MyVisitorHistory");
            fragment.setArguments(arg2);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);

            fragmentTransaction.setTransition(getId());

            fragmentTransaction.addToBackStack("MyVisitorHistory");

            fragmentTransaction.commit();
        });

        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh runs only when both the network and device checks pass; otherwise it
        // shows a dialog and stops the spinner. It resets the list and paging state before
        // reloading.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {

                        refreshLayout.setRefreshing(true);
                        visitList.clear();
                        offset = 0;
                        loadedCount = 0;

                        // The filtered-list branch runs only when selectedStatuses is non-empty;
                        // otherwise the else branch reloads the default statuses.
                        if (!selectedStatuses.equals("")) {
                            String[] _selectedStatuses = selectedStatuses.split(",");
                            for (int i = 0; i < _selectedStatuses.length; i++) {
                                String selectedStatus = _selectedStatuses[i];

                                for (int n = 0; n < visitList.size(); n++) {
                                    if (visitList.get(n).get("status").equals(selectedStatus)) {
                                        filteredList.add(visitList.get(n));
                                    }
                                }
                            }

                            try {
                                historyAdapter = new ResidentVisitorAdapter(getActivity(), filteredList, R.layout.list_single_resident_visitor_item_history, new String[]{},
                                        new int[]{});
                                listView.setAdapter(historyAdapter);
                                listView.setTextFilterEnabled(true);
                                historyAdapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View view,
                                                            int position, long arg3) {

                                        // isAdvertisementReady acts as a one-shot gate: a tap is
                                        // handled only while it is true, and clearing it blocks
                                        // further taps until it is set again.
                                        if (CommonUtilities.isAdvertisementReady) {
                                            CommonUtilities.isAdvertisementReady = false;
                                            HashMap<String, Object> item = (HashMap<String, Object>) historyAdapter.getItem(position);
                                            String visitorID = (String) item.get("visitorId");
                                            Fragment fragment = new VisitDetailFragment();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            Bundle arg2 = new Bundle();
                                            arg2.putString("ID", visitorID);
                                            arg2.putString("caller", "MyUpcomingVisitFragment");
                                            arg2.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                            fragment.setArguments(arg2);
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.setTransition(getId());

                                            fragmentTransaction.replace(R.id.frame_container, fragment);

                                            fragmentTransaction.addToBackStack("MyVisitUpcoming");

                                            fragmentTransaction.commit();
                                        } else {
                                            Log.d("MyVisitorHistory", "flag disable");
                                        }

                                    }
                                });

                            } catch (Exception e2) {
                                Log.e("MyVisitorHistory", "ERROR :" + e2.getMessage());
                            }

                        } else {
                            // Clears the status field text and reloads page one with the default
                            // statuses and no name or date bounds. The stored search fields are
                            // left unchanged.
                            visitList.clear();
                            statusFilterField.getText().clear();
                            loadVisits(offset, 20, "", "", "");
                        }
                        // The spinner is stopped right after the request is queued, not when the
                        // response arrives.
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), message, false);

                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), message, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // Loads the next page when the last row becomes visible. Example: 20 rows loaded and 8 on
        // screen with the first visible at index 12 gives 12+8 == 20; since 20 % 20 == 0, offset
        // becomes 20 and another 20 are requested. A short page such as 35 total rows stops
        // further paging.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItem, int dataLength) {
                // Requires loadedCount to cover the adapter length and the list to be longer than
                // the screen, so a list that fits on screen never triggers paging.
                if (loadedCount >= dataLength && dataLength > visibleItem) {
                    if (firstVisibleItem + visibleItem == dataLength && dataLength != 0) {
                        if (dataLength % 20 == 0 && !loadingMore) {
                            loadingMore = true;
                            offset = offset + 20;
                            // Paging uses loadVisits, so it sends the default statusFilter
                            // together with the stored name and dates.
                            loadVisits(offset, 20, searchName, searchFrom, searchTo);
                        }
                    }
                }
            }
        });

        // Initial load of page one with whatever search values are stored, which are empty on a
        // fresh fragment.
        loadVisits(offset, 20, searchName, searchFrom, searchTo);
        return view;
    }

    /**
     * Hides the soft keyboard for the window that owns the given view; any attached view works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a load with the default status list after the network and device checks. Each failure
     * path dismisses any shared progress dialog and shows an explanatory dialog instead.
     */
    private void loadVisits(int offset, int limit, String names, String search_from, String search_to) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new VisitLoadTask("getMyVisits2", token, statusFilter, names, search_from, search_to, offset, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Identical to loadVisits except the status type is supplied by the caller; the filter dialog
     * uses it for single-status queries.
     */
    private void loadVisitsByType(int offset, int limit, String names, String search_from, String search_to, String statusType) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new VisitLoadTask("getMyVisits2", token, statusType, names, search_from, search_to, offset, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Handles only the "Search" element; other values do nothing. A start date without an end date
     * is rejected with an error on the end field. An end date alone, or no dates at all, is
     * accepted.
     */
    public void performSearch(String element, View view) {
        if (element.equals("Search")) {
            boolean cancel = false;
            View focusView = null;
            searchMode = true;

            // Reset errors.
            firstDateInput.setError(null);
            lastDateInput.setError(null);
            searchName = nameSearchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                focusView = lastDateInput;
                lastDateInput.setError(getString(R.string.error_field_required));
                cancel = true;
            }
            // On success it collapses the panel, converts any entered dates to ISO form and
            // upper-cases the name. It then resets paging and loads page one before clearing the
            // inputs; the converted values stay in the fields for later scroll pages.
            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                collapsedLayout.setVisibility(View.VISIBLE);
                dimOverlay.setVisibility(View.GONE);
                if (!searchFrom.equals("")) {
                    searchFrom = toIsoDate(searchFrom);
                }
                if (!searchTo.equals("")) {
                    searchTo = toIsoDate(searchTo);
                }
                searchName = searchName.toUpperCase();
                visitList.clear();
                offset = 0;
                loadedCount = 0;
                loadVisits(offset, 20, searchName, searchFrom, searchTo);
                firstDateInput.setText("");
                lastDateInput.setText("");
                nameSearchInput.setText("");
            }
        }
    }

    /**
     * Runs one page request off the UI thread. Its field values are fixed at construction, while
     * results are written to the fragment's shared fields (responseMap, success, visitList,
     * loadedCount) for onPostExecute to read.
     */
    private class VisitLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient params = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo ;
        private final int offset;
        private final int limit;


        VisitLoadTask(String action, String token, String type, String keyword, String searchFrom, String searchTo, int offset, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * Shows the shared progress dialog only when none exists. The content view is set after
         * show() so the custom indicator layout replaces the default dialog content.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setCancelable(false);
                Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
                loadingDialog.show();
                loadingDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        /**
         * Posts the request synchronously on the worker thread. The offset is sent as iLastId and
         * the limit as iLimit.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Getting JSON from URL
            requestParams.putString("sToken", token);
            requestParams.putString("sAction", action);
            requestParams.putString("sType", type);
            requestParams.putString("sKeyword", keyword);
            requestParams.putString("sSearchFrom", searchFrom);
            requestParams.putString("sSearchTo", searchTo);
            requestParams.putInt("iLimit", limit);
            requestParams.putInt("iLastId", offset);
            responseMap = this.params.send(requestParams);

            // The success flag read here decides both parsing and the UI branch in onPostExecute.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));


            if (success) {
                try {
                    // loadedCount is increased by the full array length before the rows are
                    // parsed. If any row is missing a field, the JSONException stops the loop,
                    // leaving earlier rows in the list and the count already raised.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    loadedCount = loadedCount + dataArray.length();
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject json_data = dataArray.getJSONObject(i);

                        String visitorID = json_data.getString("visitorId");
                        String regType = json_data.getString("regFormType");
                        String visitorType = json_data.getString("visitorType");
                        String residentName = json_data.getString("residentName");
                        String residentGender = json_data.getString("residentGender");
                        String residentPhoto = json_data.getString("residentPhoto");
                        String visitType = json_data.getString("visitType");
                        String visitStatus = json_data.getString("status");
                        String qrcodeImg = json_data.getString("qrCode");
                        String visitDate = json_data.getString("visitDate");
                        String visitTime = json_data.getString("visitTime");
                        String checkIn = json_data.getString("checkIn");
                        String checkOut = json_data.getString("checkOut");

                        HashMap<String, Object> visit = new HashMap<>();
                        visit.put("visitorId", visitorID);
                        visit.put("regFormType", regType);
                        visit.put("visitorType", visitorType);
                        visit.put("residentName", residentName);
                        visit.put("residentGender", residentGender);
                        visit.put("residentPhoto", residentPhoto);
                        visit.put("visitType", visitType);
                        visit.put("status", visitStatus);
                        visit.put("qrCode", qrcodeImg);
                        visit.put("visitDate", visitDate);
                        visit.put("visitTime", visitTime);
                        visit.put("checkIn", checkIn);
                        visit.put("checkOut", checkOut);
                        // Every string field is copied into a map keyed by the JSON name; the
                        // adapter and the click handler read these maps by those keys.
                        visitList.add(visit);


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitorHistory", "Fail to catch json data. ");
                }

            } else {
                Log.e("MyVisitorHistory", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Dismisses and clears the shared dialog, then updates views only while the fragment is
         * still attached. This prevents resource lookups on a detached fragment.
         */
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            if (isAdded()) {
                if (success) {

                    if (firstLoad) {
                        showOnly(contentLayout);
                    }
                    showOnly(contentLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    // offset 0 means a fresh first page, so a new adapter is bound to visitList.
                    // For later pages, visitList already holds the appended rows and only needs a
                    // notify.
                    if (offset == 0) {
                        try {
                            historyAdapter = new ResidentVisitorAdapter(getActivity(), visitList, R.layout.list_single_resident_visitor_item_history, new String[]{},
                                    new int[]{});
                            listView.setAdapter(historyAdapter);
                            listView.setTextFilterEnabled(true);
                            historyAdapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View view,
                                                        int position, long arg3) {

                                    // Tapping a row opens the detail screen with the row's
                                    // visitorId and this fragment as caller, replacing the shared
                                    // container and adding the transaction to the back stack.
                                    if (CommonUtilities.isAdvertisementReady) {
                                        CommonUtilities.isAdvertisementReady = false;
                                        CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
                                        HashMap<String, Object> item = (HashMap<String, Object>) historyAdapter.getItem(position);
                                        String visitorID = (String) item.get("visitorId");
                                        Fragment fragment = new VisitDetailFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle arg2 = new Bundle();
                                        arg2.putString("ID", visitorID);
                                        arg2.putString("caller", "MyVisitHistoryFragment");
                                        arg2.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                        fragment.setArguments(arg2);
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setTransition(getId());

                                        fragmentTransaction.replace(R.id.frame_container, fragment);

                                        fragmentTransaction.addToBackStack("MyVisitHistory");

                                        fragmentTransaction.commit();
                                    } else {

                                        Log.d("MyVisitorHistory", "flag disable");
                                    }
                                }
                            });

                        } catch (Exception e) {
                            Log.e("MyVisitorHistory", "ERROR :" + e.getMessage());
                        }
                    } else {
                        historyAdapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                } else {
                    // Only a "No Record" error changes the UI. If nothing has been loaded, the
                    // empty-state message is shown; otherwise the end of paging is signalled with
                    // a toast, which is skipped for one-row requests.
                    if (responseMap.get("error").equals("No Record")) {
                        Log.d("Robin", String.valueOf(loadedCount));
                        if (loadedCount == 0) {
                            showOnly(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);
                            if (searchMode) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                            }
                        } else {
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }
                // Cleared after the first attached response, whatever the outcome.
                firstLoad = false;
            }
        }


    }

}
