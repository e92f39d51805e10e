/*
 * Shows a paged list of the signed-in resident's upcoming visits, fetched from a web service, with
 * a search by name and date range and a dialog that filters by one visit status. onCreate reads
 * the session token, and onCreateView wires the views and starts the first load at offset 0.
 * loadVisits or loadVisitsByStatus then runs a FetchVisitsTask, whose background step appends
 * parsed records to the shared visits list and raises loadedCount; onPostExecute binds an adapter
 * for a first page or refreshes it for later pages. Any new first-page load must clear visits and
 * zero lastId and loadedCount before the task starts, because the task only appends.
 */
package app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ResidentVisitorAdapter;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitUpcomingFragment extends Fragment {
    /**
     * Session token read in onCreate and sent as sToken with every fetch; it stays empty until
     * onCreate has run.
     */
    private String token = "";
    private String userType = "";
    private String searchName = "";
    private String searchFrom = "";
    private String searchTo = "";
    private SessionManager session;

    /**
     * Comma-separated status list sent as sType for every unfiltered load, so the default list
     * covers all four upcoming states in one request.
     */
    private String allStatuses = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED";

    /**
     * Last web service reply, written by FetchVisitsTask.doInBackground and read on the UI thread
     * in onPostExecute for its "error" entry.
     */
    HashMap<String, Object> response;
    MultipartParams request = new MultipartParams();
    ProgressDialog progressDialog;
    /**
     * Outcome of the most recent fetch, set in the background and used by onPostExecute to choose
     * between showing the list and showing the empty message.
     */
    boolean success;
    JSONArray visitData;
    /**
     * Running count of records received since the last reset; the scroll listener compares it with
     * the list size, and both empty-message paths only act while it is 0.
     */
    int loadedCount;
    private String rootSource = "";
    private TextView messageView;
    private LinearLayout messageLayout;
    private ListView listView;
    ResidentVisitorAdapter visitAdapter;
    ArrayList<HashMap<String, Object>> visits = new ArrayList<>();
    ArrayList<HashMap<String, Object>> filteredVisits = new ArrayList<>();
    /**
     * Paging offset sent as iLastId; it starts at 0 and the scroll listener adds 20 per extra
     * page, so the third page asks from offset 40.
     */
    int lastId = 0;
    /**
     * Guards against a second page request while one is pending; the scroll listener sets it and
     * onPostExecute clears it in its success branch.
     */
    Boolean loadingMore = false;
    boolean busy;
    private LinearLayout searchLayout;
    private LinearLayout arrowDownLayout;
    private ImageView arrowDownButton, arrowUpButton;
    private Button searchButton;
    private EditText filterField;
    private EditText toDateField;
    private EditText fromDateField;
    /**
     * Date last chosen in either picker, with the month zero-based as DatePicker reports it; the
     * to-date dialog opens on and is bounded by these values.
     */
    private int pickedYear, pickedMonth, pickedDay;
    private EditText nameSearchField;
    private LinearLayout containerLayout;
    private LinearLayout contentLayout;
    private Button preRegisterButton;
    /**
     * Switches the empty-state text to the search wording and hides the pre-register button; set
     * by a search or by opening the status dialog.
     */
    private boolean searchMode = false;
    String networkError;
    private View overlayView;
    private String selectedMonth;
    private AlertDialog filterDialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Comma-separated statuses used to filter the already loaded visits locally; while it is
     * empty, refresh and paging fetch from the server instead.
     */
    private String statusFilter = "";

    /**
     * Fetches the shared ImageLoader instance; the returned value is not kept.
     */
    public MyVisitUpcomingFragment() {
        ImageLoader.getInstance();
    }

    /**
     * Switches to the empty-state message only while nothing has been loaded since the last reset;
     * with a non-zero loadedCount it does nothing.
     */
    public void showNoResults() {
        if (loadedCount == 0) {
            // showOnlyChild hides every sibling in the container first, so the extra visibility
            // calls below only adjust views inside that area.
            showOnlyChild(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            if (searchMode) {
                messageView.setText(getResources().getString(R.string.txt_no_check_in_search));
                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageView.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }


    /**
     * Opens a dialog with four buttons, each of which restarts the list from offset 0 for a single
     * status (APPROVED, PENDING, UPCOMING_REJECTED or UPCOMING_CANCELLED), labels the filter field
     * with the chosen state and collapses the search panel.
     */
    public void showStatusFilter() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_filter_status, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptsView);
        // Back cannot dismiss the dialog, but the setCanceledOnTouchOutside call at the end lets a
        // tap outside it close it without choosing a status.
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = promptsView
                .findViewById(R.id.layout_root);
        Button chkBtnAll = promptsView
                .findViewById(R.id.btn_chk_all);
        Button chkBtnApprove = promptsView
                .findViewById(R.id.btn_chk_approve);
        Button chkBtnPending = promptsView
                .findViewById(R.id.btn_chk_pending);
        Button chkBtnRejected = promptsView
                .findViewById(R.id.btn_chk_rejected);

        // Button labels are set from string resources here; a failure only logs and leaves the
        // layout's own texts.
        try {
            chkBtnAll.setText(getResources().getString(R.string.txt_status_accept));
            chkBtnApprove.setText(getResources().getString(R.string.txt_status_pending));
            chkBtnPending.setText(getResources().getString(R.string.txt_rejected));
            chkBtnRejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception ex) {
            Log.e("MyVisitUpcoming", ex.getMessage() + "");
        }

        filterDialog = alertDialogBuilder
                .create();

        // Clears the window background so only the inflated layout's own drawing is visible around
        // the buttons.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // show it
        filterDialog.show();
        // Set as soon as the dialog opens, so an empty result for any status shows the search
        // wording rather than the invite prompt.
        searchMode = true;

        // First button requests APPROVED visits; the other three follow the same steps with their
        // own status.
        chkBtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset, the shared list and the counter are reset before the request so the
                // task's appended page becomes the whole list and onPostExecute builds a new
                // adapter.
                lastId = 0;
                visits.clear();
                filterField.setText(getResources().getString(R.string.txt_status_accept));
                loadedCount = 0;
                loadVisitsByStatus(lastId, 20, searchName, searchFrom, searchTo, "APPROVED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // The fetch has only been queued at this point and loadedCount is still 0, so the
                // empty message appears until onPostExecute switches to the list area on success.
                showNoResults();
                overlayView.setVisibility(View.GONE);
                hideKeyboard(v);
            }
        });

        chkBtnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterField.setText(getResources().getString(R.string.txt_status_pending));
                loadedCount = 0;
                loadVisitsByStatus(lastId, 20, searchName, searchFrom, searchTo, "PENDING");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showNoResults();
                overlayView.setVisibility(View.GONE);
                hideKeyboard(v);
            }
        });

        chkBtnPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterField.setText(getResources().getString(R.string.txt_rejected));
                lastId = 0;
                loadedCount = 0;
                loadVisitsByStatus(lastId, 20, searchName, searchFrom, searchTo, "UPCOMING_REJECTED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showNoResults();
                overlayView.setVisibility(View.GONE);
                hideKeyboard(v);
            }
        });

        chkBtnRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = 0;
                visits.clear();
                filterField.setText(getResources().getString(R.string.txt_cancelled));
                lastId = 0;
                loadedCount = 0;
                loadVisitsByStatus(lastId, 20, searchName, searchFrom, searchTo, "UPCOMING_CANCELLED");
                filterDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                showNoResults();
                overlayView.setVisibility(View.GONE);
                hideKeyboard(v);
            }
        });

        filterDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Pads values below 10 with a leading zero, e.g. 5 gives "05" and 12 gives "12"; a four-digit
     * year such as 2024 passes through unchanged.
     */
    private static String twoDigit(int val) {
        if (val >= 10) return String.valueOf(val);
        else return "0" + String.valueOf(val);
    }

    /**
     * Builds the picker for the from-date (id 1) or the to-date (id 2); any other id returns null,
     * and both callers in this class pass only 1 or 2 before calling show().
     */
    protected Dialog createDatePicker(int id) {
        Dialog dialog;
        // create a new DatePickerDialog with values you want to show
        switch (id) {
            case 1:
                try {
                    // The from-date picker always opens on today's date; the catch falls back to
                    // the last picked date if building it fails.
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int date = now.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(getActivity(), fromDateListener, year, month, date);

                    android.widget.DatePicker dpd = ((DatePickerDialog) dialog).getDatePicker();
                } catch (Exception ex) {
                    dialog = new DatePickerDialog(getActivity(), fromDateListener, pickedYear, pickedMonth, pickedDay);
                }
                break;
            case 2:
                try {
                    // The add calls are superseded by the set below, which fixes year, month and
                    // day to the last picked date while keeping the current time of day.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.YEAR, pickedYear);
                    c.add(Calendar.MONTH, pickedMonth);
                    c.add(Calendar.DAY_OF_MONTH, pickedDay);
                    c.set(pickedYear, pickedMonth, pickedDay);
                    dialog = new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                    DatePicker dpd = ((DatePickerDialog) dialog).getDatePicker();
                    // The minimum date stops the user picking a to-date earlier than the date held
                    // in pickedYear, pickedMonth and pickedDay, normally the from-date just
                    // chosen.
                    dpd.setMinDate(c.getTimeInMillis());
                } catch (Exception ex) {
                    // Fallback builds the same dialog without the minimum date.
                    dialog = new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                }
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Stores the chosen from-date in the shared picked fields and writes it to the from-date field
     * as day, month name and year.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {


        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            // DatePicker months run 0 to 11, so one is added before asking DateUtils2 for the
            // month name.
            selectedMonth = DateUtils2.getMonthName((pickedMonth + 1));
            // The text ends with a space; toIsoDate still reads it because SimpleDateFormat.parse
            // stops once the pattern is matched and ignores trailing characters.
            fromDateField.setText(twoDigit(pickedDay) + " " + selectedMonth + " " + twoDigit(pickedYear) + " ");

        }
    };

    /**
     * Same as the from-date listener but for the to-date field; it also overwrites the shared
     * picked fields, so a later to-date dialog opens on this date.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {


        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;
            selectedMonth = DateUtils2.getMonthName((pickedMonth + 1));
            toDateField.setText(twoDigit(pickedDay) + " " + selectedMonth + " " + twoDigit(pickedYear) + " ");


        }
    };

    /**
     * Converts a "dd MMM yyyy" English date to ISO form, e.g. "05 Mar 2024" becomes "2024-03-05";
     * text that does not parse prints the stack trace and returns null.
     */
    public static String toIsoDate(String d) {
        SimpleDateFormat fromUser = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String reformattedStr = null;
        try {
            reformattedStr = myFormat.format(fromUser.parse(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return reformattedStr;

    }

    /**
     * Reads the logged-in user's token and user type from SessionManager and remembers which root
     * screen opened this fragment so the detail screen can be told.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read, so the values below come from the
        // current session.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // FRAGMENT_FROM_ROOT is passed on unchanged to each VisitDetailFragment opened from
            // the list.
            rootSource = bundle.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("MyVisitUpcoming", "fragment from root: " + rootSource);

    }

    /**
     * Inflates the layout, binds every view and listener, then starts the first fetch; it returns
     * before any data arrives, since the list is filled by FetchVisitsTask.onPostExecute.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_visits, container, false);
        messageLayout = rootView.findViewById(R.id.linear_msg);
        messageView = rootView.findViewById(R.id.tv_msg);
        listView = rootView.findViewById(R.id.listView);
        refreshLayout = rootView.findViewById(R.id.pullToRefresh);
        AVLoadingIndicatorView loadingIndictor = rootView.findViewById(R.id.loading_indicator);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageView = (TextView) rootView.findViewById(R.id.tv_msg);
        listView = (ListView) rootView.findViewById(R.id.listView);
        arrowDownLayout = rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = rootView.findViewById(R.id.vh_ll_search);
        LinearLayout llEventListing = rootView.findViewById(R.id.vh_ll_event_listing);
        nameSearchField = rootView.findViewById(R.id.vh_edt_input_search);
        containerLayout = rootView.findViewById(R.id.ll_contact_parent);
        contentLayout = rootView.findViewById(R.id.linear_show);
        overlayView = rootView.findViewById(R.id.vw_black);
        filterField = rootView.findViewById(R.id.img_filter);
        // Tapping the filter field opens the status dialog instead of taking text input.
        filterField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusFilter();
            }
        });
        nameSearchField.setHint(getResources().getString(R.string.txt_search_name));
        fromDateField = rootView.findViewById(R.id.vh_edt_first_date);
        // Both date fields open pickers on tap; their text is only ever set by the picker
        // listeners.
        fromDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // show the dialog
                createDatePicker(1).show();

            }
        });
        toDateField = rootView.findViewById(R.id.vh_edt_last_date);
        toDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                createDatePicker(2).show();
            }
        });
        arrowDownButton = rootView.findViewById(R.id.vh_in_arrow_down);
        // The down arrow expands the search panel and shows the dark overlay; the up arrow below
        // reverses both.
        arrowDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                overlayView.setVisibility(View.VISIBLE);
            }
        });

        arrowUpButton = rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
            }
        });

        searchButton = rootView.findViewById(R.id.vh_btn_search);
        // Any exception from the search is caught here and reported with a short toast and a log
        // line.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onSearch("Search", v);
                    hideKeyboard(v);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitUpcoming", "Error :" + e);
                }
            }
        });
        preRegisterButton = rootView.findViewById(R.id.btn_pre_register);
        // Opens SearchNeighbourhoodFragment over frame_container, hiding the parent fragment and
        // adding the step to the back stack so Back returns to this list.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.applyUserType(getActivity(), userType);
                Fragment fragment = new SearchNeighbourhoodFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "MyVisitUpcoming");
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(getParentFragment());
                transaction.addToBackStack("MyVisitUpcoming");
                transaction.commit();
            }
        });

        //Implement swipe refresh listener.
        refreshLayout = rootView.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh first checks the network and then the host; on either failure it shows
        // an alert and stops the spinner without touching the list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // The spinner is turned off again at the end of this same call, as soon as
                        // the fetch is queued; the task's progress dialog shows the loading state
                        // instead.
                        refreshLayout.setRefreshing(true);
                        filteredVisits.clear();
                        lastId = 0;
                        loadedCount = 0;
                        // With a status filter set, no request is made: the loaded visits are
                        // re-filtered locally into filteredVisits and shown through a new adapter.
                        if (!statusFilter.equals("")) {
                            // Outer loop runs over statuses and inner over visits, so results are
                            // grouped in filter order; e.g. "PENDING,APPROVED" lists every pending
                            // visit before any approved one.
                            String[] statuses = statusFilter.split(",");
                            for (int s = 0; s < statuses.length; s++) {
                                String status = statuses[s];
                                for (int v = 0; v < visits.size(); v++) {
                                    if (visits.get(v).get("status").equals(status)) {
                                        filteredVisits.add(visits.get(v));
                                    }
                                }
                            }
                            try {

                                visitAdapter = new ResidentVisitorAdapter(getActivity(),
                                        filteredVisits, R.layout.list_single_resident_visitor_item,
                                        new String[]{}, new int[]{});
                                listView.setAdapter(visitAdapter);
                                listView.setTextFilterEnabled(true);
                                visitAdapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> parent,
                                                            View view, int position, long id) {
                                        // A tap only navigates while this shared flag is true;
                                        // clearing it first makes any further tap log "flag
                                        // disable" instead of opening a second detail screen until
                                        // the flag is set again.
                                        if (CommonUtilities.isAdvertisementReady) {
                                            CommonUtilities.isAdvertisementReady = false;
                                            String visitorId = (String) ((HashMap<String, Object>) visitAdapter
                                                    .getItem(position)).get("visitorId");
                                            Fragment fragment = new VisitDetailFragment();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ID", visitorId);
                                            bundle.putString("caller", "MyUpcomingVisitFragment");
                                            bundle.putString("FRAGMENT_FROM_ROOT", rootSource);
                                            fragment.setArguments(bundle);
                                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                                            // Hides the parent fragment rather than replacing it,
                                            // so this list keeps its state and is shown again when
                                            // the detail screen is popped.
                                            transaction.hide(getParentFragment());
                                            transaction.add(R.id.frame_container, fragment);
                                            transaction.addToBackStack("MyVisitUpcoming");
                                            transaction.commit();
                                        } else {
                                            Log.d("MyVisitUpcoming", "flag disable");
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                Log.e("MyVisitUpcoming", "ERROR :" + ex.getMessage());
                            }

                        } else {
                            // Without a status filter, the list is cleared and reloaded from
                            // offset 0 with empty name and date criteria, and the filter label is
                            // emptied.
                            visits.clear();
                            filterField.getText().clear();
                            loadVisits(lastId, 20, "", "", "");
                        }
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.hideLoading();
                        String title = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showAlert(getActivity(), title, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.hideLoading();
                    String title = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showAlert(getActivity(), title, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Loads the next page when the user reaches the bottom of a list whose length is a full
        // multiple of the page size.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only acts once every received record is in the list, i.e. the adapter count has
                // caught up with loadedCount.
                if (loadedCount >= totalItemCount) {
                    // Requires the list to overflow the screen and the last visible row to be the
                    // last item, so a short list that fits on screen never pages.
                    if (totalItemCount > visibleItemCount && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                        // A count that is not a multiple of 20 means the last page was short, so
                        // there is nothing more to fetch; e.g. 20 or 40 items page, 37 items do
                        // not.
                        if (totalItemCount != 0 && (totalItemCount % 20) == 0) {
                            if (!loadingMore) {
                                loadingMore = true;
                                // Advances the offset before the request, so after a first page of
                                // 20 the next call asks from offset 20.
                                lastId = lastId + 20;
                                // In filtered mode the offset still advances but the matches are
                                // appended to filteredVisits from the current list without a
                                // request.
                                if (!statusFilter.equals("")) {
                                    String[] statuses = statusFilter.split(",");
                                    for (int s = 0; s < statuses.length; s++) {
                                        String status = statuses[s];
                                        for (int v = 0; v < visits.size(); v++) {
                                            if (visits.get(v).get("status").equals(status)) {
                                                filteredVisits.add(visits.get(v));
                                            }
                                        }
                                    }
                                    try {

                                        visitAdapter = new ResidentVisitorAdapter(getActivity(),
                                                filteredVisits, R.layout.list_single_resident_visitor_item,
                                                new String[]{}, new int[]{});
                                        listView.setAdapter(visitAdapter);
                                        listView.setTextFilterEnabled(true);
                                        visitAdapter.notifyDataSetChanged();
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> parent,
                                                                    View view, int position, long id) {
                                                if (CommonUtilities.isAdvertisementReady) {
                                                    CommonUtilities.isAdvertisementReady = false;
                                                    String visitorId = (String) ((HashMap<String, Object>) visitAdapter
                                                            .getItem(position)).get("visitorId");
                                                    Fragment fragment = new VisitDetailFragment();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ID", visitorId);
                                                    bundle.putString("caller", "MyUpcomingVisitFragment");
                                                    bundle.putString("FRAGMENT_FROM_ROOT", rootSource);
                                                    fragment.setArguments(bundle);
                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                    transaction.hide(getParentFragment());
                                                    transaction.add(R.id.frame_container, fragment);
                                                    transaction.addToBackStack("MyVisitUpcoming");
                                                    transaction.commit();
                                                } else {
                                                    Log.d("MyVisitUpcoming", "flag disable");
                                                }
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Log.e("MyVisitUpcoming", "ERROR :" + ex.getMessage());
                                    }

                                } else {
                                    // Unfiltered paging reuses the last search criteria so later
                                    // pages match the first one.
                                    loadVisits(lastId, 20, searchName, searchFrom, searchTo);
                                }

                            }
                        }
                    }
                }
            }
        });
        // First load from offset 0 with the current (normally empty) search criteria.
        loadVisits(lastId, 20, searchName, searchFrom, searchTo);
        return rootView;
    }

    /**
     * Uses the given view's window token to close the soft keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Hides every child of the container and then shows the given one; visibleChild is expected to
     * be one of those children.
     */
    private void showOnlyChild(View visibleChild) {
        int childCount = containerLayout.getChildCount();
        View currentChild;
        for (int i = 0; i < childCount; i++) {
            currentChild = containerLayout.getChildAt(i);
            currentChild.setVisibility(View.GONE);
        }
        visibleChild.setVisibility(View.VISIBLE);
    }


    /**
     * Queues a fetch for all upcoming statuses; with no network or an unreachable host it hides
     * any loading indicator and shows an alert instead, leaving the list as it was.
     */
    private void loadVisits(int lastId, int limit, String keyword, String searchFrom, String searchTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The action name and the allStatuses list fix what the server returns; keyword
                // and the two dates narrow it, while lastId and limit pick the page.
                FetchVisitsTask fetchVisitsTask = new FetchVisitsTask("getMyVisits2",
                        token, allStatuses, keyword, searchFrom, searchTo, lastId, limit);
                fetchVisitsTask.execute();
            } else {
                CommonUtilities.hideLoading();
                String title = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), title, false);
            }
        } else {
            CommonUtilities.hideLoading();
            networkError = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), networkError, false);
        }
    }

    /**
     * Same checks and request as loadVisits, but sends a single status instead of allStatuses;
     * used by the status dialog buttons.
     */
    private void loadVisitsByStatus(int id, int limit, String keyword, String from, String to, String status) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                FetchVisitsTask fetchVisitsTask = new FetchVisitsTask("getMyVisits2",
                        token, status, keyword, from, to, id, limit);
                fetchVisitsTask.execute();
            } else {
                CommonUtilities.hideLoading();
                String title = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), title, false);
            }
        } else {
            CommonUtilities.hideLoading();
            networkError = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), networkError, false);
        }
    }

    /**
     * Only the "Search" method is handled; any other value does nothing.
     */
    public void onSearch(String whichMethod, View view) {
        if (whichMethod.equals("Search")) {
            searchMode = true;
            fromDateField.setError(null);
            toDateField.setError(null);
            // The raw field texts are copied into the fields that paging reuses, so later pages
            // keep the same criteria.
            searchName = nameSearchField.getText().toString();
            searchFrom = fromDateField.getText().toString();
            searchTo = toDateField.getText().toString();
            View focusView = null;
            Boolean cancel = false;
            // A from-date with no to-date is rejected and focuses the to-date field; a to-date
            // alone, or neither date, is accepted.
            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                toDateField.setError(getString(R.string.error_field_required));
                focusView = toDateField;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
                // Dates are sent in ISO form; an empty field is sent as an empty string,
                // unchanged.
                if (!searchFrom.equals("")) {
                    searchFrom = toIsoDate(searchFrom);
                }

                if (!searchTo.equals("")) {
                    searchTo = toIsoDate(searchTo);
                }
                // The name is upper-cased before sending, e.g. "tan" is sent as "TAN".
                searchName = searchName.toUpperCase();

                // Clearing the list and counters before the fetch makes onPostExecute treat the
                // reply as a new first page.
                visits.clear();
                lastId = 0;
                loadedCount = 0;

                loadVisits(0, 20, searchName, searchFrom, searchTo);
                // The inputs are cleared after the request is queued; the criteria live on in
                // searchName, searchFrom and searchTo.
                fromDateField.setText("");
                toDateField.setText("");
                nameSearchField.setText("");
            }

        }

    }

    /**
     * Posts one page request, parses the returned visits into maps appended to the shared visits
     * list, then updates the screen on the UI thread; most of its results go through the outer
     * fragment's fields rather than a return value.
     */
    private class FetchVisitsTask extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String keyword;
        /**
         * This field shadows the fragment's lastId, so inside the task lastId is the offset this
         * request was made with, and onPostExecute uses it to tell a first page from a later one.
         */
        private final int lastId;
        private final int limit;
        private final String action;
        private final String visitType;
        private final String searchFrom;
        private final String searchTo;
        WebServiceClient client = new WebServiceClient();

        FetchVisitsTask(String action, String token,
                        String visitType, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.visitType = visitType;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected Void doInBackground(Void... strings) {
            // The request object is rebuilt for every task, so no parameters carry over from a
            // previous fetch.
            request = new MultipartParams();
            request.putString("sToken", token);
            request.putString("sAction", action);
            request.putString("sType", visitType);
            request.putString("sKeyword", keyword);
            request.putString("sSearchFrom", searchFrom);
            request.putString("sSearchTo", searchTo);
            request.putInt("iLastId", lastId);
            request.putInt("iLimit", limit);

            // client.send runs on the background thread; its reply is kept in the shared response
            // field for onPostExecute.
            response = client.send(request);
            // parseBoolean yields true only for the text "true" in any letter case, so any other
            // value is treated as a failed fetch.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    visitData = new JSONArray(response.get("data").toString());
                    // The counter grows by this page's size before parsing, e.g. 20 after the
                    // first page and 40 after the second, even if a record later fails to parse.
                    loadedCount = loadedCount + visitData.length();
                    Log.d("MyVisitUpcoming", loadedCount + " " + visitData.length());
                    // Each record is copied key by key into a map the adapter reads; a record
                    // lacking any of the thirteen keys throws JSONException, which ends the loop
                    // and keeps the records already added.
                    for (int i = 0; i < visitData.length(); i++) {
                        JSONObject visitResident = visitData.getJSONObject(i);

                        String visitId = visitResident.getString("visitorId");
                        String regFormType = visitResident.getString("regFormType");
                        String visitorType = visitResident.getString("visitorType");
                        String userName = visitResident.getString("residentName");
                        String residentGender = visitResident.getString("residentGender");
                        String residentPhoto = visitResident.getString("residentPhoto");
                        String visitType = visitResident.getString("visitType");
                        String status = visitResident.getString("status");
                        String qrCode = visitResident.getString("qrCode");
                        String visitDate = visitResident.getString("visitDate");
                        String visitTime = visitResident.getString("visitTime");
                        String checkInDate = visitResident.getString("checkIn");
                        String checkOutDate = visitResident.getString("checkOut");

                        HashMap<String, Object> event = new HashMap<>();
                        event.put("visitorId", visitId);
                        event.put("regFormType", regFormType);
                        event.put("visitorType", visitorType);
                        event.put("residentName", userName);
                        event.put("residentGender", residentGender);
                        event.put("residentPhoto", residentPhoto);
                        event.put("visitType", visitType);
                        event.put("status", status);
                        event.put("qrCode", qrCode);
                        event.put("visitDate", visitDate);
                        event.put("visitTime", visitTime);
                        event.put("checkIn", checkInDate);
                        event.put("checkOut", checkOutDate);
                        // Appends to the shared list the adapter is bound to, so later pages
                        // appear once onPostExecute calls notifyDataSetChanged.
                        visits.add(event);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyVisitUpcoming", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyVisitUpcoming", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is only created if none is showing, so overlapping fetches share
            // one dialog and the first task to finish dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed and the field cleared before the isAdded check so it does
            // not stay up after the fragment has been detached.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Stops here when the fragment is no longer attached, since the steps below use
            // resources and views of this fragment.
            if (!isAdded())
                return;

            if (success) {
                // On success the list area replaces the empty message regardless of how many
                // records came back.
                showOnlyChild(contentLayout);
                refreshLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.GONE);
                // For offset 0 a new adapter is bound to the visits list and the item tap handler
                // is installed; later pages only need a refresh because they were appended to the
                // same list.
                if (lastId == 0) {
                    try {

                        visitAdapter = new ResidentVisitorAdapter(getActivity(),
                                visits, R.layout.list_single_resident_visitor_item,
                                new String[]{}, new int[]{});
                        listView.setAdapter(visitAdapter);
                        listView.setTextFilterEnabled(true);
                        visitAdapter.notifyDataSetChanged();
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;
                                    // The user type is applied before the detail screen opens, as
                                    // the pre-register button also does.
                                    CommonUtilities.applyUserType(getActivity(), userType);

                                    String visitorId = (String) ((HashMap<String, Object>) visitAdapter
                                            .getItem(position)).get("visitorId");
                                    Fragment fragment = new VisitDetailFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ID", visitorId);
                                    bundle.putString("caller", "MyUpcomingVisitFragment");
                                    bundle.putString("FRAGMENT_FROM_ROOT", rootSource);
                                    fragment.setArguments(bundle);
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.hide(getParentFragment());
                                    transaction.add(R.id.frame_container, fragment);
                                    transaction.addToBackStack("MyVisitUpcoming");
                                    transaction.commit();
                                } else {
                                    Log.d("MyVisitUpcoming", "flag disable");
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("MyVisitUpcoming", "ERROR :" + ex.getMessage());
                    }
                    loadingMore = false;
                } else {
                    // For later pages the adapter is refreshed unless the server reports "No
                    // Record".
                    if (!response.get("error").equals("No Record")) {
                        visitAdapter.notifyDataSetChanged();
                    }
                    loadingMore = false;
                }
                loadingMore = false;
            } else {
                // On failure only the "No Record" reply changes the screen: with nothing loaded it
                // shows the empty message, otherwise it toasts that there are no more visits.
                if (response.get("error").equals("No Record")) {
                    Log.d("Sam", String.valueOf(loadedCount));
                    // The empty text depends on searchMode: searches and status filters hide the
                    // pre-register button, while the default list relabels it as a call to
                    // pre-register.
                    if (loadedCount == 0) {
                        showOnlyChild(messageLayout);
                        refreshLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);
                        if (searchMode) {
                            messageView.setText(getResources().getString(R.string.txt_no_check_in_search));
                            preRegisterButton.setVisibility(View.GONE);
                        } else {
                            messageView.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                            preRegisterButton.setText(getResources().getString(R.string.txt_pre_registration_now));
                        }
                    } else {
                        // The no-more-visits toast is skipped when the request limit was 1; the
                        // loads in this class all ask for 20.
                        if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                busy = false;

            }
            // The busy flag is cleared after every fetch, whether it succeeded or not.
            busy = false;
        }
    }
}
