/*
 * Shows the user's upcoming visitor invitations as a paged ListView fed by a web service, with a
 * collapsible search panel (name keyword plus a date range) and a status filter dialog. Every
 * fetch runs through VisitorsTask. Its background step appends parsed rows to the shared visitors
 * list. Its main-thread step either binds a new VisitorAdapter when the request offset is 0 or
 * notifies the existing one for later pages. Search, status choice and pull-to-refresh reset the
 * paging state before fetching, and scrolling to the end of a full page requests the next 20 rows.
 * Tapping a row or the pre-register button adds another fragment on top and hides the parent
 * fragment, with a back-stack entry so back reverses it.
 */
package app.visitor.favourite;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.VisitorAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorUpcomingFragment extends Fragment {
    private SessionManager sessionStore;

    /**
     * Session token read in onCreate and sent as sToken with every request.
     */
    private String token = "";
    private String userType = "";
    private String searchKeyword = "";
    /**
     * Hold the last searched dates: handleAction first copies the inputs' "dd MMM yyyy" text here,
     * then converts non-empty values to yyyy-MM-dd, and later pages and status picks reuse them.
     */
    private String dateFrom = "";
    private String dateTo = "";
    /**
     * Comma-separated statuses sent as sType by fetchVisitors; fetchVisitorsByStatus sends a
     * single status of its own instead.
     */
    private String statusFilter = "APPROVED,PENDING,UPCOMING_REJECTED,UPCOMING_CANCELLED";
    /**
     * Taken from the FRAGMENT_FROM_ROOT argument and passed on to VisitorProfileFragment; stays ""
     * when no arguments were given.
     */
    private String fromRoot = "";

    MultipartParams requestParams = new MultipartParams();
    /**
     * data, response and success are written by VisitorsTask.doInBackground and read by its
     * onPostExecute on the main thread.
     */
    JSONArray data;
    HashMap<String, Object> response;
    boolean success;
    /**
     * True until the first onPostExecute that runs while the fragment is added; picks the inline
     * loading layout over the progress dialog in onPreExecute.
     */
    boolean firstLoad = true;

    VisitorAdapter adapter;
    /**
     * Rows accumulated across pages, in arrival order; search, a status pick and a refresh without
     * a status selection clear it before refetching.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    /**
     * Rows from visitors whose status is in selectedStatuses; built only on refresh or scroll when
     * selectedStatuses is non-empty.
     */
    ArrayList<HashMap<String, Object>> filteredVisitors = new ArrayList<>();
    /**
     * Number of rows received since the last reset. It is compared with the list's item count in
     * onScroll, and 0 selects the empty message.
     */
    int visitorCount;
    /**
     * Sent as iLastId and advanced in steps of 20: the first load uses 0, the next page 20, then
     * 40.
     */
    int offset = 0;
    /**
     * Set when onScroll requests another page and cleared in onPostExecute after a successful
     * response, so repeated scroll events at the bottom don't request the same page twice.
     */
    Boolean loadingMore = false;
    /**
     * Set by a search or by opening the status dialog; switches the empty-list text and hides the
     * pre-register button.
     */
    private boolean searchMode = false;

    private LinearLayout arrowDownLayout, searchLayout, messageLayout, contactParentLayout, contentLayout;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView messageText;
    private EditText searchInput, firstDateInput, lastDateInput, statusFilterInput;
    private View overlayView;
    ProgressDialog progressDialog;
    private Button searchButton, preRegisterButton;
    String errorMessage;
    private AlertDialog statusDialog;
    /**
     * When non-empty, refresh and scroll filter the loaded visitors locally by these
     * comma-separated statuses instead of fetching.
     */
    private String selectedStatuses = "";

    private RelativeLayout loadingLayout;
    private ImageView arrowDownImage, arrowUpImage;

    /**
     * Date from the most recent picker callback, shared by both pickers; the end-date picker opens
     * at it and uses it as its minimum.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String monthName;

    public VisitorUpcomingFragment() {
        // Obtains the Universal Image Loader singleton; the returned instance is not kept.
        ImageLoader.getInstance();
    }

    /**
     * Does nothing unless visitorCount is 0. Callers reset the count and start a fetch just before
     * calling, so the empty message stays up until the task's onPostExecute replaces it with the
     * list.
     */
    public void showEmptyMessage() {
        if (visitorCount == 0) {
            showOnlyChild(messageLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);

            // In search mode the pre-register button is hidden; otherwise its visibility is left
            // as it is.
            if (searchMode) {
                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                preRegisterButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
            }
        }
    }

    /**
     * Shows a four-button status dialog. Each button resets paging, clears visitors, fetches one
     * status through fetchVisitorsByStatus and writes that status's label into statusFilterInput.
     * It then closes both the dialog and the search panel. Label setup failures are only logged,
     * so the dialog still opens.
     */
    public void showStatusFilterDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        LinearLayout statusLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button statusChkAll = (Button) dialogView.findViewById(R.id.btn_chk_all);
        Button statusChkApprove = (Button) dialogView.findViewById(R.id.btn_chk_approve);
        Button statusChkPending = (Button) dialogView.findViewById(R.id.btn_chk_pending);
        Button statusChkRejected = (Button) dialogView.findViewById(R.id.btn_chk_rejected);

        try {
            statusChkAll.setText(getResources().getString(R.string.txt_status_accept));
            statusChkApprove.setText(getResources().getString(R.string.txt_status_pending));
            statusChkPending.setText(getResources().getString(R.string.txt_rejected));
            statusChkRejected.setText(getResources().getString(R.string.txt_cancelled));
        } catch (Exception e) {
            Log.e("VisitorUpcoming", "" + e.getMessage());
        }

        statusDialog = dialog.create();
        statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        statusDialog.show();
        // Set as soon as the dialog appears, so it stays true even if the dialog is dismissed
        // without a choice.
        searchMode = true;
        statusChkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zeroing offset and visitorCount and clearing visitors before the fetch makes the
                // task start a fresh count and bind a new adapter (lastId 0). This button requests
                // APPROVED only, together with the last search's keyword and converted dates.
                offset = 0;
                visitors.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_status_accept));
                visitorCount = 0;
                fetchVisitorsByStatus(offset, 20, searchKeyword, dateFrom, dateTo, "APPROVED");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
                showEmptyMessage();
                hideKeyboard(view);
            }
        });

        // Same reset-and-fetch sequence, requesting PENDING.
        statusChkApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visitors.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_status_pending));
                visitorCount = 0;
                fetchVisitorsByStatus(offset, 20, searchKeyword, dateFrom, dateTo, "PENDING");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
                showEmptyMessage();
                hideKeyboard(view);
            }
        });

        // Same reset-and-fetch sequence, requesting UPCOMING_REJECTED.
        statusChkPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visitors.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_rejected));
                visitorCount = 0;
                fetchVisitorsByStatus(offset, 20, searchKeyword, dateFrom, dateTo, "UPCOMING_REJECTED");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
                showEmptyMessage();
                hideKeyboard(view);
            }
        });

        // Same reset-and-fetch sequence, requesting UPCOMING_CANCELLED.
        statusChkRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                visitors.clear();
                statusFilterInput.setText(getResources().getString(R.string.txt_cancelled));
                visitorCount = 0;
                fetchVisitorsByStatus(offset, 20, searchKeyword, dateFrom, dateTo, "UPCOMING_CANCELLED");
                statusDialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
                showEmptyMessage();
                hideKeyboard(view);
            }
        });

        // Lets a touch outside dismiss the dialog with no choice made, which leaves the list and
        // filter text unchanged.
        statusDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Stores the picked date in the shared fields and writes it into the start-date field as day,
     * month name and year with a trailing space. For example, the 5th is written as "05".
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            // DatePicker months are 0-based, so March arrives as 2 and is passed to getMonthName
            // as 3.
            monthName = DateUtils2.getMonthName(selectedMonth + 1);
            firstDateInput.setText(new StringBuilder().append(formatTwoDigits(selectedDay)).append(" ").append(monthName).append(" ").append(formatTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Mirrors firstDateListener for the end-date field and overwrites the same shared selected
     * fields, so whichever picker was used last sets them.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;
            monthName = DateUtils2.getMonthName(selectedMonth + 1);
            lastDateInput.setText(new StringBuilder().append(formatTwoDigits(selectedDay)).append(" ").append(monthName).append(" ").append(formatTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Left-pads 0 to 9 with one zero, for example 7 becomes "07"; values of 10 or more, including
     * years, are returned unchanged.
     */
    private static String formatTwoDigits(int i) {
        return i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i);
    }

    /**
     * Builds a fresh picker on each tap: id 1 is the start date opening at today, and id 2 is the
     * end date opening at the last picked date. Both callers pass only 1 or 2.
     */
    protected Dialog createDatePickerDialog(int id) {
        Calendar c = Calendar.getInstance();

        switch (id) {
            case 1:
                try {
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog startDateDialog = new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                    DatePicker startDatePicker = startDateDialog.getDatePicker();

                    c = Calendar.getInstance();

                    return startDateDialog;
                } catch (Exception e) {
                    // If building the picker throws, a plain picker is returned, opening at the
                    // last picked date.
                    return new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }

            case 2:
                try {
                    // The final set() pins year, month and day to the last picked date while
                    // keeping the current time of day. That instant becomes the end picker's
                    // minimum, so an end date before the chosen start cannot be picked.
                    Calendar cc = Calendar.getInstance();
                    cc.add(Calendar.YEAR, selectedYear);
                    cc.add(Calendar.MONTH, selectedMonth);
                    cc.add(Calendar.DATE, selectedDay);
                    cc.set(selectedYear, selectedMonth, selectedDay);

                    DatePickerDialog startDateDialog = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker startDatePicker = startDateDialog.getDatePicker();
                    startDatePicker.setMinDate(cc.getTimeInMillis());

                    return startDateDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        // Any id other than 1 or 2 returns null.
        return null;
    }

    /**
     * Converts the pickers' display text to yyyy-MM-dd for the request, for example "05 Mar 2024"
     * becomes "2024-03-05". The English locale makes month names parse the same on any device.
     * Text that doesn't parse is logged and yields null.
     */
    public static String toIsoDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        try {
            date = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionStore = new SessionManager(getActivity().getApplicationContext());
        sessionStore.init();
        HashMap<String, String> details = sessionStore.getUserDetails();
        token = details.get("token");
        String userId = details.get("userid");
        String companyId = details.get("companyid");
        userType = details.get("usertype");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("VisitorUpcoming", "fragment from root: " + fromRoot);
    }

    /**
     * Binds the views and wires the pickers, search panel arrows, status dialog, pre-register
     * navigation, pull-to-refresh and scroll paging. It then starts the first fetch at offset 0
     * with empty filters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_resident_visitor_upcoming, container, false);

        messageLayout = (LinearLayout) view.findViewById(R.id.linear_msg);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        listView = (ListView) view.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) view.findViewById(R.id.vh_ll_search);
        LinearLayout eventListingLayout = (LinearLayout) view.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) view.findViewById(R.id.vh_edt_input_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        contactParentLayout = (LinearLayout) view.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) view.findViewById(R.id.linear_show);
        overlayView = (View) view.findViewById(R.id.vw_black);
        statusFilterInput = (EditText) view.findViewById(R.id.img_filter);
        // The status field works as a button that opens the filter dialog.
        statusFilterInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStatusFilterDialog();
            }
        });
        searchInput.setHint(getResources().getString(R.string.txt_search_name));

        firstDateInput = (EditText) view.findViewById(R.id.vh_edt_first_date);
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(1).show();
            }
        });

        lastDateInput = (EditText) view.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(2).show();
            }
        });

        arrowDownImage = (ImageView) view.findViewById(R.id.vh_in_arrow_down);
        // Opens the search panel and its dark overlay and hides the down arrow; the up arrow below
        // reverses all three.
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                overlayView.setVisibility(View.VISIBLE);
            }
        });

        arrowUpImage = (ImageView) view.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
            }
        });

        searchButton = (Button) view.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the search, for example from date parsing, becomes a short
                // toast. In that case the keyboard is left open, because hideKeyboard is skipped.
                try {
                    handleAction("Search", view);
                    hideKeyboard(view);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorUpcoming", "Error :" + e);
                }
            }
        });

        preRegisterButton = (Button) view.findViewById(R.id.btn_pre_register);
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds InvitationCalendarFragment to frame_container and hides the parent fragment
                // rather than this one. The back-stack entry lets back remove the calendar and
                // show the parent again.
                CommonUtilities.checkUserType(getActivity(), userType);
                Fragment fragment = new InvitationCalendarFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorUpcoming");
                fragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.add(R.id.frame_container, fragment);
                transaction.hide(VisitorUpcomingFragment.this.getParentFragment());
                transaction.addToBackStack("VisitorUpcoming");
                transaction.commit();
            }
        });

        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh first checks network and host reachability. A failure shows an alert and
        // stops the spinner without touching the list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // With a status selection, nothing is fetched: filteredVisitors is rebuilt
                        // from the already loaded rows, grouped in the order of the statuses. For
                        // example, "PENDING,APPROVED" lists all pending rows before the approved
                        // ones.
                        filteredVisitors.clear();
                        offset = 0;

                        if (!selectedStatuses.equals("")) {
                            String[] statusList = selectedStatuses.split(",");
                            for (int i = 0; i < statusList.length; i++) {
                                String status = statusList[i];
                                for (int j = 0; j < visitors.size(); j++) {
                                    if (visitors.get(j).get("status").equals(status)) {
                                        filteredVisitors.add(visitors.get(j));
                                    }
                                }
                            }


                            try {
                                // A new adapter over filteredVisitors replaces the current one,
                                // and row taps navigate the same way as in onPostExecute.
                                adapter = new VisitorAdapter(getActivity(), filteredVisitors, R.layout.list_single_resident_visitor_item,
                                        new String[]{}, new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The shared isAdvertisementReady flag is cleared on the
                                        // first accepted tap, so later taps are only logged until
                                        // the flag is set true again.
                                        if (CommonUtilities.isAdvertisementReady) {
                                            CommonUtilities.isAdvertisementReady = false;
                                            HashMap item = (HashMap) adapter.getItem(position);
                                            String visitorId = (String) item.get("visitorId");
                                            String visitorType = (String) item.get("visitorType");
                                            String regFormType = (String) item.get("regFormType");

                                            // Opens the visitor profile with the row's visitorId
                                            // and this screen as caller, hiding the parent
                                            // fragment; back returns here.
                                            Fragment fragment = new VisitorProfileFragment();
                                            androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

                                            Bundle bundle = new Bundle();
                                            bundle.putString("ID", visitorId);
                                            bundle.putString("caller", "VisitorUpcoming");
                                            bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);

                                            fragment.setArguments(bundle);
                                            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                                            transaction.hide(VisitorUpcomingFragment.this.getParentFragment());
                                            transaction.add(R.id.frame_container, fragment);
                                            transaction.addToBackStack("VisitorProfileFragment");
                                            transaction.commit();

                                        } else {
                                            Log.d("VisitorUpcoming", "flag disable");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                            }
                        } else {
                            // Without a status selection, refresh drops all rows and the status
                            // text, then refetches the first page with the full status list and no
                            // keyword or dates.
                            visitors.clear();
                            statusFilterInput.getText().clear();
                            fetchVisitors(offset, 20, "","","");
                        }

                        CommonUtilities.isLoggedInFlag = false;
                        // The spinner stops as soon as the task has been started, not when its
                        // results arrive.
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissLoading();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showAlert(getActivity(), message, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissLoading();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showAlert(getActivity(), message, false);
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
                // load the next page once the end of a full page is reached
                if ((visitorCount >= totalItemCount)) {
                    if (totalItemCount == 0)
                        ;

                    else if ((totalItemCount > visibleItemCount) && (firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0) && (totalItemCount % 20 == 0) && !loadingMore) {
                        loadingMore = true;
                        offset += 20;

                        // With a status selection, matching rows from the already loaded visitors
                        // are appended to filteredVisitors and rebound; no request is made.
                        if(!selectedStatuses.equals("")){
                            String[] statusList = selectedStatuses.split(",");
                            for (int i = 0; i < statusList.length; i++) {
                                String status = statusList[i];
                                for (int j = 0; j < visitors.size(); j++) {
                                    if(visitors.get(j).get("status").equals(status)){
                                        filteredVisitors.add(visitors.get(j));
                                    }
                                }
                            }

                            try {
                                adapter = new VisitorAdapter(getActivity(), filteredVisitors, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        if (CommonUtilities.isAdvertisementReady) {
                                            CommonUtilities.isAdvertisementReady = false;
                                            HashMap item = (HashMap) adapter.getItem(position);
                                            String visitorId = (String) item.get("visitorId");
                                            String visitorType = (String) item.get("visitorType");
                                            String regFormType = (String) item.get("regFormType");

                                            Fragment fragment = new VisitorProfileFragment();
                                            androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

                                            Bundle bundle = new Bundle();
                                            bundle.putString("ID", visitorId);
                                            bundle.putString("caller", "VisitorUpcoming");
                                            bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);

                                            fragment.setArguments(bundle);
                                            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                                            transaction.hide(VisitorUpcomingFragment.this.getParentFragment());
                                            transaction.add(R.id.frame_container, fragment);
                                            transaction.addToBackStack("VisitorProfileFragment");
                                            transaction.commit();

                                        } else {
                                            Log.d("VisitorUpcoming", "flag disable");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                            }
                        }else {
                            // Without a status selection, the next page uses the current search
                            // filters; since lastId is now non-zero, the task only notifies the
                            // existing adapter.
                            fetchVisitors(offset, 20, searchKeyword, dateFrom, dateTo);
                        }
                    }
                }
            }
        });
        // First load: offset 0 with empty keyword and dates, so only statusFilter narrows the
        // results.
        fetchVisitors(offset, 20, searchKeyword, dateFrom, dateTo);
        return view;
    }

    public void hideKeyboard(View view) {
        // Uses the tapped view's window token to close the soft keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides every child of contactParentLayout, then makes the target visible, so the target ends
     * visible even when it is one of those children.
     */
    private void showOnlyChild(View targetChild) {
        int count = contactParentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = contactParentLayout.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        targetChild.setVisibility(View.VISIBLE);
    }

    /**
     * Checks network, then host reachability, then starts a VisitorsTask with the fragment's full
     * status list; lastId carries the paging offset. On either failure it dismisses the shared
     * loading indicator and shows an alert, and no task runs, so loadingMore keeps its value.
     */
    private void fetchVisitors(int lastId, int resultLimit, String keyword, String dateFrom, String dateTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new VisitorsTask("getVisitors3", token, statusFilter, keyword, dateFrom, dateTo, lastId, resultLimit).execute();
            } else {
                CommonUtilities.dismissLoading();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissLoading();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), errorMessage, false);
        }
    }

    /**
     * Same checks as fetchVisitors, but sends the caller's single status; the parameter hides the
     * statusFilter field.
     */
    private void fetchVisitorsByStatus(int lastId, int resultLimit, String keyword, String dateFrom, String dateTo, String statusFilter) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new VisitorsTask("getVisitors3", token, statusFilter, keyword, dateFrom, dateTo, lastId, resultLimit).execute();
            } else {
                CommonUtilities.dismissLoading();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showAlert(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissLoading();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), errorMessage, false);
        }
    }

    /**
     * Handles only "Search"; any other action does nothing. It validates the dates, converts them,
     * upper-cases the keyword (for example "ali" becomes "ALI"), resets paging and fetches the
     * first page.
     */
    public void handleAction(String action, View v) {
        View focusView = null;
        if (action.equals("Search")) {
            boolean cancel = false;
            searchMode = true;

            firstDateInput.setError(null);
            lastDateInput.setError(null);

            searchKeyword = searchInput.getText().toString();
            dateFrom = firstDateInput.getText().toString();
            dateTo = lastDateInput.getText().toString();

            // Only a start date without an end date is rejected; an end date alone, or no dates at
            // all, passes.
            if (!TextUtils.isEmpty(dateFrom) && TextUtils.isEmpty(dateTo)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);

                // Display text such as "05 Mar 2024 " becomes "2024-03-05" here. The converted
                // values stay in dateFrom and dateTo for later pages and status picks.
                if(!dateFrom.equals("")){
                    dateFrom = toIsoDate(dateFrom);
                }
                if(!dateTo.equals("")){
                    dateTo = toIsoDate(dateTo);
                }

                searchKeyword = searchKeyword.toUpperCase();
                visitors.clear();
                offset = 0;
                visitorCount = 0;

                fetchVisitors(0, 20, searchKeyword, dateFrom, dateTo);

                // The inputs are cleared after the fetch starts; the values already copied into
                // the fields keep driving paging.
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");
            }
        }
    }

    /**
     * One request per instance, with all parameters fixed at construction; the fragment creates a
     * new task for every fetch, including each page.
     */
    private class VisitorsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;
        private final String keyword;
        private final String dateFrom;
        private final String dateTo;
        private final int lastId;
        private final int limit;

        VisitorsTask(String action, String token, String type, String keyword, String dateFrom, String dateTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Builds the multipart form: token, action, status list, keyword, date range, page
            // size and offset.
            requestParams = new MultipartParams();
            requestParams.putString("sToken", token);
            requestParams.putString("sAction", action);
            requestParams.putString("sType", type);
            requestParams.putString("sKeyword", keyword);
            requestParams.putString("sSearchFrom", dateFrom);
            requestParams.putString("sSearchTo", dateTo);
            requestParams.putInt("iLimit", limit);
            requestParams.putInt("iLastId", lastId);

            response = apiClient.send(requestParams);
            // The "success" entry's string counts as true only when it reads "true" in any letter
            // case; any other text takes the failure branch.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // visitorCount grows by the array length before the rows are parsed, for
                    // example from 40 to 60 after a third full page of 20.
                    data = new JSONArray(response.get("data").toString());
                    visitorCount = visitorCount + data.length();

                    for (int i = 0; i < data.length(); i++) {
                        // Every object must carry all twelve keys. A missing key makes getString
                        // throw JSONException, which ends the loop and keeps the rows added so
                        // far.
                        JSONObject obj = data.getJSONObject(i);

                        String vsId = obj.getString("visitorId");
                        String vsRegFormType = obj.getString("regFormType");
                        String vsType = obj.getString("visitorType");
                        String vsGender = obj.getString("visitorGender");

                        String vsName = obj.getString("visitorName");
                        String vsPhoto = obj.getString("visitorPhoto");

                        String vsVisType = obj.getString("visitType");
                        String vsStatus = obj.getString("status");

                        String vsVisitDate = obj.getString("visitDate");
                        String vsVisitTime = obj.getString("visitTime");

                        String vsCheckIn = obj.getString("checkIn");
                        String vsCheckOut = obj.getString("checkOut");

                        HashMap<String, Object> eachVisitor = new HashMap<>();

                        eachVisitor.put("visitorId", vsId);
                        eachVisitor.put("regFormType", vsRegFormType);
                        eachVisitor.put("visitorType", vsType);
                        eachVisitor.put("visitorName", vsName);
                        eachVisitor.put("visitorGender", vsGender);
                        eachVisitor.put("visitorPhoto", vsPhoto);

                        eachVisitor.put("visitType", vsVisType);
                        eachVisitor.put("status", vsStatus);

                        eachVisitor.put("visitDate", vsVisitDate);
                        eachVisitor.put("visitTime", vsVisitTime);

                        eachVisitor.put("checkIn", vsCheckIn);
                        eachVisitor.put("checkOut", vsCheckOut);

                        // Rows are appended in server order; each row's map keys match those read
                        // by the row-click handlers.
                        visitors.add(eachVisitor);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorUpcoming", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorUpcoming", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (firstLoad) {
                showOnlyChild(loadingLayout);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                // Called after show() so it replaces the view ProgressDialog builds when it is
                // first shown.
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            // Dismisses the dialog that onPreExecute showed for non-first loads.
            if (!firstLoad) {
                progressDialog.dismiss();
            }
            // The list and views are updated only when isAdded() holds. firstLoad also changes only
            // inside this check.
            if (isAdded()) {
                // On success the content layout is shown. For the first page (lastId 0), a new
                // adapter is bound to visitors; later pages only notify the current adapter, which
                // already holds the appended rows.
                if (success) {
                    showOnlyChild(contentLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    if (lastId == 0) {
                        try {
                            adapter = new VisitorAdapter(getActivity(), visitors, R.layout.list_single_resident_visitor_item, new String[]{}, new int[]{});
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                            adapter.notifyDataSetChanged();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Same tap gate and profile navigation as in the refresh and
                                    // scroll paths.
                                    if (CommonUtilities.isAdvertisementReady) {
                                        CommonUtilities.isAdvertisementReady = false;
                                        HashMap item = (HashMap) adapter.getItem(position);
                                        String visitorId = (String) item.get("visitorId");
                                        String regFormType = (String) item.get("regFormType");
                                        String visitorType = (String) item.get("visitorType");

                                        Fragment fragment = new VisitorProfileFragment();
                                        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", visitorId);
                                        bundle.putString("caller", "VisitorUpcoming");
                                        bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);

                                        fragment.setArguments(bundle);
                                        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                                        transaction.hide(VisitorUpcomingFragment.this.getParentFragment());
                                        transaction.add(R.id.frame_container, fragment);
                                        transaction.addToBackStack("VisitorProfileFragment");
                                        transaction.commit();

                                    } else {
                                        Log.d("VisitorUpcoming", "flag disable");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("VisitorUpcoming", "ERROR :" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared only on success so onScroll may request the following page.
                    loadingMore = false;
                } else {
                    // Only the "No Record" error is handled. With no rows received, the empty
                    // message is shown, as in showEmptyMessage. With rows already shown, it means
                    // paging reached the end and a toast says so, except for a page size of 1.
                    if (response.get("error").equals("No Record")) {
                        if (visitorCount == 0) {
                            showOnlyChild(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);

                            if (searchMode) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
                            }
                        } else {
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // From now on, loads use the progress dialog instead of the inline loading layout.
                firstLoad = false;
            }
        }
    }
}
