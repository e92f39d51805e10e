/*
 * Shows a paged list of the user's panic events and lets them narrow it by event type, keyword and
 * date range. Every load goes through loadHistory, which checks connectivity and then starts a
 * HistoryLoadTask. The task sends the request in the background and appends the parsed rows to
 * historyList. Back on the UI thread, it either binds a new EmergencyHistoryAdapter over that list
 * for the first page or refreshes the existing adapter for later pages. Paging state lives in
 * offset, loadedCount and loadingMore. Each new filter, search or refresh clears historyList and
 * resets offset and loadedCount to zero before loading. The task writes its request and results
 * into fragment fields (requestParams, responseMap, success, dataArray), and onPostExecute reads
 * success and loadedCount back from them.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.visitor.favourite.ResidenceHomeBottomMenuFragment;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyHistoryFragment extends Fragment {
    /**
     * Server action name. HistoryLoadTask compares its own copy with this field by reference to
     * decide whether to parse the reply.
     */
    private String action = "getMyPanicEvents";
    private String token = "";
    private String userType = "";
    /**
     * Scratch holders for the nested panic and user JSON strings of the item being parsed; each
     * item overwrites them.
     */
    private String panicJson = "";
    private String userJson = "";
    /**
     * Origin read from the FRAGMENT_FROM argument and forwarded unchanged as FRAGMENT_FROM_ROOT
     * when an event's details are opened.
     */
    private String fragmentFrom = "";
    /**
     * Backing rows for the list. The adapter is built over this same instance, so the task appends
     * here and a later notifyDataSetChanged shows the new rows; every reset clears it first.
     */
    private ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();
    private EmergencyHistoryFragment.EmergencyHistoryAdapter historyAdapter;
    private SessionManager sessionStore;
    /**
     * Written by both date listeners. The to-date picker opens at these values and uses them as
     * its minimum, so it follows whichever date was picked last.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private String selectedMonthName;
    /**
     * Current filter values, reused by pull-to-refresh and paging. After a search, dateFrom and
     * dateTo hold yyyy-MM-dd text or the empty string.
     */
    private String eventType = "";
    private String keyword = "";
    private String dateFrom = "";
    private String dateTo = "";
    /**
     * "first" makes the task use the inline loading indicator; any other value uses a progress
     * dialog. This field keeps "first", while search, refresh and paging pass "second" literally.
     */
    private String loadMode = "first";
    /**
     * Number of rows already requested, advanced in steps of 20 and sent to the server as iLastId.
     */
    private int offset = 0;
    /**
     * Set before a scroll-triggered page load and cleared in onPostExecute, so that a single page
     * request runs at a time.
     */
    private Boolean loadingMore = false;
    /**
     * Shared by every HistoryLoadTask: each run writes its parameters into this same object before
     * sending.
     */
    MultipartParams requestParams = new MultipartParams();
    boolean success;
    HashMap<String, Object> responseMap;
    JSONArray dataArray;
    /**
     * Items received since the last reset, counted from the raw array length, so it includes items
     * that produced no row. The scroll listener and the empty-state checks read it.
     */
    int loadedCount;
    /**
     * Set once the filter dialog opens or a search runs; it selects which empty-state branch is
     * used.
     */
    private boolean searchActive = false;

    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout loadingLayout;
    private EditText searchInput, filterInput, firstDateInput, lastDateInput;
    private LinearLayout arrowDownLayout, arrowUpLayout, searchLayout;
    private ListView historyListView;
    private RelativeLayout noHistoryLayout;
    private TextView noResultText;
    private View blackOverlay;
    private Button searchButton;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * The filter dialog, kept in a field so that its button handlers can dismiss it.
     */
    private AlertDialog dialog;

    public EmergencyHistoryFragment() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so this pops back to and including the
     * bottom entry. It does nothing when the stack is empty.
     */
    private void popBackStackEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * Acts only when no items have arrived: it hides the list and shows the empty layout, and
     * outside search mode it also sets the message. With any items loaded it changes nothing, so
     * it never brings the list back.
     */
    public void updateEmptyState() {
        if (loadedCount == 0) {
            refreshLayout.setVisibility(View.GONE);

            if (searchActive) {
                noHistoryLayout.setVisibility(View.VISIBLE);
            } else {
                noHistoryLayout.setVisibility(View.VISIBLE);
                noResultText.setText(getResources().getString(R.string.txt_no_search_emergency_history));
            }
        }
    }

    /**
     * Reuses a status-filter layout, relabelling its four buttons as event types. Each button
     * resets paging and reloads with its type as sEventType.
     */
    public void showFilterDialog() {
        View filterDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_status, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(filterDialog);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) filterDialog.findViewById(R.id.layout_root);

        final Button btnAll = (Button) filterDialog.findViewById(R.id.btn_chk_all);
        final Button btnApprove = (Button) filterDialog.findViewById(R.id.btn_chk_approve);
        final Button btnPending = (Button) filterDialog.findViewById(R.id.btn_chk_pending);
        final Button btnRejected = (Button) filterDialog.findViewById(R.id.btn_chk_rejected);

        // If relabelling fails, the error is logged and the dialog still opens with the layout's
        // own labels.
        try {
            btnAll.setText(getResources().getString(R.string.txt_general));
            btnApprove.setText(getResources().getString(R.string.txt_ambulance));
            btnPending.setText(getResources().getString(R.string.txt_fire));
            btnRejected.setText(getResources().getString(R.string.txt_burglary));
        } catch (Exception e) {
            Log.e("EmergencyHistoryAGFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // Switches to search mode as soon as the dialog opens, whether or not a type is then
        // chosen.
        searchActive = true;
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets paging first so that the task runs with lastId 0 and onPostExecute
                // replaces the adapter instead of only notifying it.
                offset = 0;
                historyList.clear();
                filterInput.setText(getResources().getString(R.string.txt_general));
                loadedCount = 0;
                // The type goes only to this call; the eventType field used by paging and refresh
                // stays as it was. The loadMode field is "first", so the inline indicator is
                // shown.
                loadHistory(offset, 20, "OTHER", "GENERAL", keyword, dateFrom, dateTo, loadMode);
                dialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // Runs before the task's result arrives, so loadedCount is normally still 0 here
                // and the list stays hidden until a successful onPostExecute makes it visible
                // again.
                updateEmptyState();
                blackOverlay.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });

        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                historyList.clear();
                filterInput.setText(getResources().getString(R.string.txt_ambulance));
                loadedCount = 0;
                // Same reset-and-load sequence as the first button, for the ambulance type.
                loadHistory(offset, 20, "OTHER", "AMBULANCE", keyword, dateFrom, dateTo, loadMode);
                dialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                updateEmptyState();
                blackOverlay.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });

        btnPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offset = 0;
                historyList.clear();
                filterInput.setText(getResources().getString(R.string.txt_fire));
                loadedCount = 0;
                // Same sequence, for the fire type.
                loadHistory(offset, 20, "OTHER", "FIRE", keyword, dateFrom, dateTo, loadMode);
                dialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                updateEmptyState();
                blackOverlay.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });

        btnRejected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence, for the burglary type; here the list is cleared before offset is
                // reset, with the same result.
                historyList.clear();
                filterInput.setText(getResources().getString(R.string.txt_burglary));
                offset = 0;
                loadedCount = 0;
                loadHistory(offset, 20, "OTHER", "BURGLARY", keyword, dateFrom, dateTo, loadMode);
                dialog.dismiss();
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                updateEmptyState();
                blackOverlay.setVisibility(View.GONE);
                hideKeyboard(view);
            }
        });

        // Lets a tap outside close the dialog, in which case no load is started.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Zero-pads values below 10, for example 7 gives "07" and 12 gives "12"; four-digit years pass
     * through unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);

    }

    /**
     * Stores the picked from-date and writes it as "DD MonthName YYYY " with a trailing space. It
     * then enables the to-date field, which the search handler disables again after each search.
     * DatePicker months are 0-based, so month 2 is passed to getMonthName as 3.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int pickedYear, int monthOfYear, int dayOfMonth) {
            selectedYear = pickedYear;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthName = DateUtils2.getMonthName(selectedMonth + 1);
            firstDateInput.setText(padTwoDigits(selectedDay) + " " + selectedMonthName + " " + padTwoDigits(selectedYear) + " ");
            lastDateInput.setEnabled(true);
        }
    };

    /**
     * Same formatting for the to-date; it also overwrites the shared selected fields.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int pickedYear, int monthOfYear, int dayOfMonth) {
            selectedYear = pickedYear;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthName = DateUtils2.getMonthName(selectedMonth + 1);
            lastDateInput.setText(padTwoDigits(selectedDay) + " " + selectedMonthName + " " + padTwoDigits(selectedYear) + " ");
        }
    };

    /**
     * Id 1 builds the from-date picker opening at today, falling back to the stored selection if
     * construction throws. Id 2 builds the to-date picker. Any other id returns null.
     */
    protected Dialog createDatePickerDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 1:
                try {
                    // The from-date picker always opens at the current date, not at a previous
                    // selection.
                    final Calendar calendar = Calendar.getInstance();
                    int yy = calendar.get(Calendar.YEAR);
                    int mm = calendar.get(Calendar.MONTH);
                    int dd = calendar.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(getActivity(), fromDateListener, yy, mm, dd);
                    DatePicker datePicker1 = ((DatePickerDialog) dialog).getDatePicker();
                    Calendar myCalendar1 = Calendar.getInstance();

                } catch (Exception e) {
                    dialog = new DatePickerDialog(getActivity(), fromDateListener, selectedYear, selectedMonth, selectedDay);
                }

                break;
            case 2:
                Dialog dialog2;
                try {
                    // The end date cannot be earlier than the last picked date
                    final Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DATE, selectedDay);
                    // set replaces year, month and day with the last picked date while the time of
                    // day stays at the current time. That instant becomes the picker's minimum, so
                    // an end date before the chosen start cannot be picked.
                    calendar.set(selectedYear, selectedMonth, selectedDay);
                    dialog2 = new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                    ((DatePickerDialog) dialog2).getDatePicker().setMinDate(calendar.getTimeInMillis());

                } catch (Exception e) {
                    // Fallback picker at the stored date, with no minimum applied.
                    dialog2 = new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                }
                return dialog2;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Converts "dd MMM yyyy" English text to yyyy-MM-dd for the API. DateFormat.parse(String)
     * stops at the end of the pattern, so the trailing space the listeners add is ignored. On a
     * ParseException the trace is printed and null is returned.
     */
    public static String toApiDateFormat(String input) {
        SimpleDateFormat inFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String goal = null;
        try {
            Date date = inFormat.parse(input);
            goal = outFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return goal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new SessionManager(getActivity().getApplicationContext());
        sessionStore.checkLogin();
        HashMap<String, String> sessionStorage = sessionStore.getUserDetails();
        token = sessionStorage.get("token");
        String userId = sessionStorage.get("userid");
        String companyId = sessionStorage.get("companyid");
        userType = sessionStorage.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Optional origin tag; it stays empty when no arguments were supplied.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryAGFragment",
                    "bundle: " + bundle + fragmentFrom);
        }

        if (userType.equalsIgnoreCase("Owner")) {

        } else if (userType.equalsIgnoreCase("Staff")) {

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_emergency_ag_history, container, false);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_loading);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        historyListView = (ListView) view.findViewById(R.id.lvHistory);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        filterInput = (EditText) view.findViewById(R.id.img_filter);
        firstDateInput = (EditText) view.findViewById(R.id.edt_first_date);
        lastDateInput = (EditText) view.findViewById(R.id.edt_last_date);
        searchButton = (Button) view.findViewById(R.id.btn_search);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noHistoryLayout = (RelativeLayout) view.findViewById(R.id.rl_no_emergency_history);
        noResultText = (TextView) view.findViewById(R.id.tv_no_result);

        blackOverlay = (View) view.findViewById(R.id.vw_black);
        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        // Only these three user types force the toolbar visible and get the event-history title;
        // the others keep the layout's toolbar visibility with the plain history title.
        if (userType.equalsIgnoreCase("staff") || userType.equalsIgnoreCase("owner") || userType.equalsIgnoreCase("secguardhs")) {
            view.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.txt_emergency_event_history));
        } else {
            toolbarTitle.setText(getResources().getString(R.string.txt_emergency_history));
        }
        ImageButton toolbarBack = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        toolbarBack.setVisibility(View.VISIBLE);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry when there is one; otherwise it replaces the
                // container with the home menu fragment.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ResidenceHomeBottomMenuFragment residenceHomeBottomMenuFragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, residenceHomeBottomMenuFragment);
                    fragmentManager.hide(EmergencyHistoryFragment.this);
                    fragmentManager.commit();
                    // Runs right after the asynchronous commit, so it sees the back stack as it
                    // was before the replace.
                    popBackStackEntry();
                }

            }
        });

        // The toolbar action icon is given a drawable but stays hidden on this screen.
        ImageView addButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        addButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));
        addButton.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.txt_search));

        // Hides the soft keyboard when the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The filter field acts as a button that opens the event-type dialog instead of taking
        // typed text.
        filterInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // Arrow-down opens the search panel with the dark overlay behind it; arrow-up closes both
        // again.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                arrowUpLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.GONE);
            }
        });

        // Opens the from-date picker, whose listener also enables the to-date field.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(1).show();
            }
        });

        // The to-date picker takes its minimum from the last stored selection.
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(2).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the keyword and dates, checks that a from-date has a matching to-date, and
                // on success resets paging and reloads.
                boolean cancel = false;
                View focusView = null;
                searchActive = true;

                keyword = searchInput.getText().toString();
                dateFrom = firstDateInput.getText().toString();

                // Literal "NULL" text is treated as no date.
                if (dateFrom.equals(null) || dateFrom.equals("") || dateFrom.equals("NULL")) {
                    dateFrom = "";
                }

                dateTo = lastDateInput.getText().toString();

                if (dateTo.equals(null) || dateTo.equals("") || dateTo.equals("NULL")) {
                    dateTo = "";
                }

                // A from-date without a to-date sets an error on the to-date field and cancels the
                // search. A to-date alone passes the check, but the field is only enabled after a
                // from-date is picked.
                if (!TextUtils.isEmpty(dateFrom) && TextUtils.isEmpty(dateTo)) {
                    lastDateInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = lastDateInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    blackOverlay.setVisibility(View.GONE);

                    // Converts the displayed dates to the API format; a value that cannot be
                    // parsed becomes null.
                    if (!dateFrom.equals("")) {
                        dateFrom = toApiDateFormat(dateFrom);
                    }
                    if (!dateTo.equals("")) {
                        dateTo = toApiDateFormat(dateTo);
                    }
                    historyList.clear();
                    offset = 0;
                    loadedCount = 0;
                    // Passes the eventType field, not the type last chosen in the filter dialog.
                    // "second" mode shows a progress dialog.
                    loadHistory(offset, 20, "OTHER", eventType, keyword, dateFrom, dateTo, "second");
                }

                // The inputs are cleared and the to-date field disabled whether or not the check
                // passed, so a rejected search needs its dates picked again.
                firstDateInput.setText("");
                lastDateInput.setText("");
                lastDateInput.setEnabled(false);
                searchInput.setText("");
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same connectivity checks as loadHistory. The spinner is switched off right after
                // the task starts because the task runs asynchronously and shows its own progress
                // dialog in "second" mode.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        historyList.clear();
                        offset = 0;
                        loadedCount = 0;
                        loadHistory(offset, 20, "OTHER", eventType, keyword, dateFrom, dateTo, "second");
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        // On a failed check, any open progress dialog is closed and a message is
                        // shown instead of loading.
                        CommonUtilities.dismissProgressDialog();
                        String sMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String sMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
                    refreshLayout.setRefreshing(false);
                }

            }
        });

        historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {

                // Request the next page once the end of a full page has been reached
                if (((loadedCount >= total) && (total > visible)) &&
                        (first + visible == total) && (total != 0) &&
                        ((total % 20 == 0) == true) && !loadingMore) {
                    loadingMore = true;
                    // Advanced before the request so the task sends the next start position; for
                    // example, 20 becomes 40.
                    offset += 20;
                    loadHistory(offset, 20,
                            "OTHER", eventType, keyword, dateFrom, dateTo, "second");
                }
            }
        });

        // First load, with all filters at their initial empty values.
        historyList.clear();
        offset = 0;
        loadedCount = 0;
        loadHistory(offset, 20,
                "OTHER", eventType, keyword, dateFrom, dateTo, loadMode);

        return view;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a HistoryLoadTask only when the network is up and the host is reachable. Otherwise it
     * closes any progress dialog and shows the matching message without touching loadingMore or
     * the list.
     */
    public void loadHistory(int offset, int limit, String sType, String sEventType, String sKeyword, String sSearchFrom, String sSearchTo, String loadMode) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new HistoryLoadTask(action, token, offset, limit, sType, sEventType, sKeyword, sSearchFrom, sSearchTo, loadMode).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String sMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String sMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), sMessage, false);
        }
    }

    /**
     * Copies every request parameter at construction, so later changes to the fragment's fields do
     * not affect a request already in flight. lastId holds the row offset.
     */
    public class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int lastId;
        private final int limit;
        private final String type;
        private final String eventType;
        private final String keyword;
        private final String dateFrom;
        private final String dateTo;
        private final String loadMode;

        HistoryLoadTask(String action, String token, int lastId, int limit, String type, String eventType, String keyword, String dateFrom, String dateTo, String loadMode) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.type = type;
            this.eventType = eventType;
            this.keyword = keyword;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.loadMode = loadMode;
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            // Fills the shared requestParams; the same keys are overwritten on each run.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);
            requestParams.putString("sType", type);
            requestParams.putString("sEventType", eventType);
            requestParams.putString("sKeyword", keyword);
            requestParams.putString("sSearchFrom", dateFrom);
            requestParams.putString("sSearchTo", dateTo);

            responseMap = apiClient.send(requestParams);
            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // value counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // Reference comparison; it holds because the constructor received the
                    // fragment's own action string.
                    if (action == EmergencyHistoryFragment.this.action) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // Adds the full array length, including items that are later skipped
                        // because they have no user data.
                        loadedCount += dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject mainJsonObject = dataArray.getJSONObject(i);
                            HashMap<String, Object> historyMap = new HashMap<>();

                            // panic arrives as a JSON string nested inside the item. When it is
                            // empty, the panic keys are left out of the row map.
                            if (!mainJsonObject.getString("panic").equalsIgnoreCase("")) {
                                panicJson = mainJsonObject.getString("panic");
                                JSONObject jsonObject = new JSONObject(panicJson);

                                String panicId = jsonObject.getString("panicId");
                                String eventType = jsonObject.getString("eventType");
                                String location = jsonObject.getString("location");
                                String panicStart = jsonObject.getString("panicStart");

                                historyMap.put("panicId", panicId);
                                historyMap.put("eventType", eventType);
                                historyMap.put("location", location);
                                historyMap.put("panicStart", panicStart);
                            }


                            if (!mainJsonObject.getString("user").equalsIgnoreCase("")) {
                                userJson = mainJsonObject.getString("user");
                                JSONObject jsonObject = new JSONObject(userJson);

                                String name = jsonObject.getString("name");
                                String unit = jsonObject.getString("unit");
                                String photo = jsonObject.getString("photo");
                                String gender = jsonObject.getString("gender");

                                historyMap.put("name", name);
                                historyMap.put("unit", unit);
                                historyMap.put("photo", photo);
                                historyMap.put("gender", gender);

                                // The row is added only when user data is present, so an item with
                                // an empty user string adds to loadedCount but produces no row.
                                historyList.add(historyMap);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EmergencyHistoryAGFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmergencyHistoryAGFragment",
                        "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.showLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            if (isAdded()) {
                if (success) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);

                    // lastId 0 means a fresh list, so a new adapter is bound over historyList.
                    // Later pages only notify, because their rows were already appended to that
                    // same list.
                    if (lastId == 0) {
                        Log.d("EmergencyHistoryAGFragment",
                                "emergencyHistoryList: " + historyList);

                        try {
                            if (getActivity() != null) {
                                historyAdapter = new EmergencyHistoryAdapter(
                                        getActivity(),
                                        historyList,
                                        R.layout.list_ag_emergency_history,
                                        new String[]{},
                                        new int[]{}
                                );
                                historyListView.setAdapter(historyAdapter);
                                historyListView.setTextFilterEnabled(true);

                                historyAdapter.notifyDataSetChanged();

                                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(AdapterView<?> arg0,
                                                            View arg1,
                                                            int arg2,
                                                            long arg3) {
                                        try {
                                            // getItem returns the row map at that position in
                                            // historyList.
                                            HashMap mapData = (HashMap) historyAdapter.getItem(arg2);
                                            String panicId = (String) mapData.get("panicId");
                                            String eventType = CommonUtilities.formatEventType((String) mapData.get("eventType"));

                                            PanicEventDetailsFragment eventDetailsFragment = new PanicEventDetailsFragment();
                                            Bundle bundle = new Bundle();

                                            bundle.putString("FRAGMENT_FROM", "EmergencyHistoryAGFragment");
                                            // Passes the original origin through so the details
                                            // screen knows where this history was opened from.
                                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                                            bundle.putString("PanicId", panicId);
                                            bundle.putString("EventType", eventType);
                                            eventDetailsFragment.setArguments(bundle);

                                            FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                                            // Adds the details fragment, hides this one and
                                            // records a back-stack entry, so going back returns
                                            // here with the list intact.
                                            fragmentManager.add(R.id.frame_container, eventDetailsFragment);
                                            fragmentManager.hide(EmergencyHistoryFragment.this);
                                            fragmentManager.addToBackStack("EmergencyHistoryAGFragment");
                                            fragmentManager.commit();

                                            // Collapses an open search panel so it is closed when
                                            // the user returns.
                                            if (arrowUpLayout.getVisibility() == View.VISIBLE) {
                                                arrowDownLayout.setVisibility(View.VISIBLE);
                                                arrowUpLayout.setVisibility(View.GONE);
                                                searchLayout.setVisibility(View.GONE);
                                            }

                                        } catch (IndexOutOfBoundsException ioe) {
                                            Log.e("EmergencyHistoryAGFragment", "Index out of bound Error :" + ioe.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e("EmergencyHistoryAGFragment", "Error :" + e.getMessage());
                        }
                    } else {
                        historyAdapter.notifyDataSetChanged();
                    }
                    // Clearing the flag lets the next bottom scroll request another page.
                    loadingMore = false;
                } else {
                    // A failed reply leaves any rows already loaded in place; only a zero count
                    // switches to the empty layout, as in updateEmptyState.
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);

                        if (searchActive) {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                        } else {
                            noHistoryLayout.setVisibility(View.VISIBLE);
                            noResultText.setText(getResources().getString(R.string.txt_no_search_emergency_history));
                        }

                    }
                }
            }
        }
    }

    /**
     * A SimpleAdapter built with empty from and to arrays; getView does all the binding itself,
     * using a ViewHolder per row and the ImageLoader for photos.
     */
    public class EmergencyHistoryAdapter extends SimpleAdapter implements Filterable {
        public LayoutInflater inflater = null;
        private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

        public EmergencyHistoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            this.context_ = context;
            ArrayList<HashMap<String, String>> slist = (ArrayList<HashMap<String, String>>) data;
            this.inflater = (LayoutInflater) this.context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private Context context_ = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmergencyHistoryFragment.EmergencyHistoryAdapter.ViewHolder holder;
            try {
                if (convertView == null) {
                    // A new row is inflated only when no recycled view is supplied, and its child
                    // lookups are cached in the holder.
                    convertView = inflater.inflate(R.layout.list_ag_emergency_history, null);
                    holder = new EmergencyHistoryFragment.EmergencyHistoryAdapter.ViewHolder();

                    holder.dateTimeText = (TextView) convertView.findViewById(R.id.tv_date_time);
                    holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                    holder.eventTypeText = (TextView) convertView.findViewById(R.id.tv_event_type);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.unitText = (TextView) convertView.findViewById(R.id.tv_unit_no);
                    holder.photoImage = (ImageView) convertView.findViewById(R.id.iv_photo);

                    convertView.setTag(holder);
                } else {
                    holder = (EmergencyHistoryFragment.EmergencyHistoryAdapter.ViewHolder) convertView.getTag();
                }

                // The item is the row map built by the task, with string values for its keys.
                HashMap<String, String> mapData = (HashMap<String, String>) getItem(position);

                String panicId = (String) mapData.get("panicId");
                String eventType = (String) mapData.get("eventType");
                String location = (String) mapData.get("location");
                String panicStart = (String) mapData.get("panicStart");
                String name = (String) mapData.get("name");
                String unit = (String) mapData.get("unit");
                String photo = (String) mapData.get("photo");
                String gender = (String) mapData.get("gender");
                String formattedUnit = "";

                // A missing value or the text "null" shows nothing; otherwise the unit is shown as
                // two spaces and the unit in parentheses, for example "A-1" becomes "  (A-1)".
                if (unit.equalsIgnoreCase(null) || unit.equalsIgnoreCase("null") || unit.equalsIgnoreCase("")) {
                    formattedUnit = "";
                } else {
                    formattedUnit = "  (" + unit + ")";
                }

                String eventTypeFormat = CommonUtilities.formatEventType(eventType);

                holder.dateTimeText.setText(panicStart);
                holder.addressText.setText(location);
                holder.eventTypeText.setText(eventTypeFormat);
                holder.nameText.setText(name);
                holder.unitText.setText(formattedUnit);

                // Without a photo, both gender branches use the same grey icon; otherwise the
                // ImageLoader loads the photo URL into the view.
                if (photo.equalsIgnoreCase(null) || photo.equalsIgnoreCase("null") || photo.equalsIgnoreCase("")) {
                    if (gender.equalsIgnoreCase("F")) {
                        holder.photoImage.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photoImage.setImageResource(R.drawable.icn_user_gray);
                    }
                } else {
                    imageLoader.displayImage(photo, holder.photoImage);
                }

            } catch (Exception e) {
                Log.e("EmergencyHistoryAGFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's child views so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView dateTimeText;
            TextView addressText;
            TextView eventTypeText;
            TextView nameText;
            TextView unitText;
            ImageView photoImage;
        }
    }

}
