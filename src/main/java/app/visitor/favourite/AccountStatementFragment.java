/*
 * Shows a paged, searchable list of account statements fetched from a web service, and opens a
 * chosen statement's HTML in a second fragment. onCreate reads the session token and caller tag.
 * onCreateView then binds the views, which at once fetches the first page of 20, and wires the
 * listeners. Every fetch goes through fetchStatements, which checks connectivity and starts a
 * StatementLoadTask. The task appends parsed rows to the shared statementItems list in the
 * background, then builds or refreshes the adapter on the UI thread. Searching or pulling to
 * refresh clears the list and restarts at offset 0, while scrolling to the end requests the next
 * 20 rows.
 */
package app.visitor.favourite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatementFragment extends Fragment {
    private LinearLayout rootLayout, arrowDownLayout, arrowUpLayout, searchLayout;
    private RelativeLayout emptyLayout;
    private ListView statementList;
    private SwipeRefreshLayout refreshLayout;
    private Button searchButton;
    private EditText keywordInput, firstDateInput, lastDateInput;
    private TextView emptyText;
    private SessionManager preferences;

    //ini Variable for webservice
    HashMap<String, Object> response;
    /**
     * Written in StatementLoadTask.doInBackground and read in onPostExecute, which AsyncTask runs
     * on the UI thread after the background step finishes, so the value seen there comes from the
     * same request.
     */
    Boolean success;
    String errorMessage;
    JSONArray statements;
    /**
     * Scratch holders filled for each JSON row while parsing; each row's values are copied into a
     * new map, so they carry nothing useful between rows.
     */
    private String statementName, statementType, statementDate, statementHtml, statementLatest;
    /**
     * Sent as sAction on every request, and also compared with the task's action before a
     * response's data is parsed.
     */
    private String actionName = "getMyStatement";
    /**
     * Stays empty until onCreate reads it from the session, which happens before onCreateView
     * triggers the first fetch.
     */
    private String token = "";
    /**
     * One request object is reused by every task; doInBackground puts all seven fields into it
     * before each send.
     */
    MultipartParams getStatementRequest = new MultipartParams();
    /**
     * Backing list shared with StatementAdapter: tasks append to it and the adapter renders it, so
     * clearing it and resetting offset together is what starts a fresh listing.
     */
    ArrayList<HashMap<String, Object>> statementItems = new ArrayList<>();
    StatementAdapter adapter = null;
    private String keyword, fromDate, toDate;
    /**
     * Set by the first search, then read by the scroll listener to decide whether later pages
     * reuse the stored keyword and dates, and by onPostExecute to choose the empty-state text.
     */
    private boolean searchActive = false;

    //For infinite loading
    int offset = 0, loadedCount = 0;
    /**
     * Set before a next-page request and cleared after a successful response is shown, so repeated
     * scroll callbacks at the list end don't start another page request in between.
     */
    Boolean loadingMore = false;

    /**
     * Caller tag taken from the FRAGMENT_FROM argument; it decides how the back button leaves this
     * screen.
     */
    private String fragmentFrom = "";

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.fragment_account_statement_listing, container, false
        );

        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_account_statement));

        ImageButton toolbarIcon = view.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton toolbarBackButton = view.findViewById(R.id.toolbar_back_btn);
        toolbarBackButton.setVisibility(View.VISIBLE);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from the notification dialog screen the activity handles back
                // itself; otherwise this fragment is popped off the fragment back stack.
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // bindViews also starts the initial fetch of the first 20 rows, so the task's UI callbacks
        // rely on the views bound there.
        bindViews(view);

        setupListeners();

        return view;
    }

    public void setupListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch is not consumed and children still get normal
                // handling.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        firstDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The arrow rows toggle the search panel: down reveals it, up collapses it back to the
        // arrow.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        // Picker 1 opens at today's date and writes into the from-date field.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(1).show();
            }
        });

        // Picker 2 opens at the last picked date and will not allow an earlier day.
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(2).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                searchActive = true;
                // These stored values outlive the cleared fields below and are reused by the
                // scroll listener for later pages of the same search.
                keyword=keywordInput.getText().toString();
                fromDate = firstDateInput.getText().toString();
                toDate = lastDateInput.getText().toString();

                firstDateInput.setError(null);
                lastDateInput.setError(null);

                boolean cancel = false;
                View focusView = null;
                // Only a from-date without a to-date is rejected. A to-date alone, or no dates at
                // all, passes through, and toIsoDate then turns an empty field into null.
                if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                    lastDateInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = lastDateInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt get account statement and focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // The fields show day, short month name and year; the service receives
                    // year-month-day.
                    fromDate = toIsoDate(fromDate);
                    toDate = toIsoDate(toDate);

                    // A new search replaces the list: clearing the shared items and starting at
                    // offset 0 makes onPostExecute build a fresh adapter.
                    statementItems.clear();
                    offset = 0;

                    fetchStatements(keyword, fromDate, toDate, offset, 20);

                    keywordInput.setText("");
                    firstDateInput.setText("");
                    lastDateInput.setText("");
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                StringBuilder dialogMessage;

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // The spinner is stopped right after the task starts, because the request
                        // runs asynchronously; the task's progress dialog covers the wait.
                        refreshLayout.setRefreshing(true);

                        statementItems.clear();
                        offset = 0;

                        // Refresh ignores any stored search and reloads the unfiltered first page,
                        // though searchActive keeps its current value.
                        fetchStatements("","","",0,20);

                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        dialogMessage = new StringBuilder();
                        dialogMessage.append(getResources().getString(R.string.lost_connection_to_host));
                        CommonUtilities.showCommonDialog(getActivity(), dialogMessage.toString(), false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    dialogMessage = new StringBuilder();
                    dialogMessage.append(getResources().getString(R.string.no_internet_connection));
                    CommonUtilities.showCommonDialog(getActivity(), dialogMessage.toString(), false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        statementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The map comes from the shared list; its html entry is the raw statement markup
                // handed to the detail fragment.
                HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);

                String html = (String) item.get("html");

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AccountStatementListingFragment");
                bundle.putString("html", html);

                Fragment accountStatementFragment2 = new AccountStatementFragment2();
                accountStatementFragment2.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // Hiding rather than replacing keeps this fragment and its loaded list alive, so
                // popping the back-stack entry shows it again unchanged.
                transaction.hide(AccountStatementFragment.this);
                transaction.add(R.id.frame_container, accountStatementFragment2);
                transaction.addToBackStack("AccountStatementListingFragment");

                transaction.commit();

            }
        });

        statementList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips while the rows counted from responses are fewer than the adapter's count,
                // and while everything fits on screen, so a short list never asks for more.
                if (loadedCount < totalItemCount || totalItemCount <= visibleItemCount) {
                    return;
                }

                // Loads more only when the last row is visible and the count is a multiple of 20,
                // that is, every page so far came back full. For example, 40 rows with 8 visible
                // from row 32 gives 32 + 8 = 40 and 40 % 20 = 0, whereas 35 rows means the last
                // page was short and paging stops.
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % 20 == 0;
                if (loadMore && !loadingMore) {
                    loadingMore = true;
                    // offset advances by the page size and is sent as iLastId, so the second page
                    // request carries 20 and the third carries 40.
                    offset = offset + 20;

                    if(searchActive){
                        fetchStatements(keyword, fromDate, toDate, offset, 20);
                    }else{
                        fetchStatements("","","",offset,20);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }
        });
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard attached to the given view's window; the call requires the
        // fragment to be attached to an activity.
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Matches the from-date case in showDialog; the to-date case uses the literal 2.
     */
    final int DATE_DIALOG_ID = 1;

    /**
     * Last date picked in either picker. Both listeners overwrite these, and showDialog(2) opens
     * at them and sets its minimum from them, with the month zero-based as DatePicker supplies it.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private String monthName;

    // the callback received when the user "sets" the Date in the DatePickerDialog
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int yearSelected, int monthOfYear, int dayOfMonth) {
            selectedYear = yearSelected;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            // getShortMonthName receives a one-based month, since DatePicker months start at zero.
            monthName = DateUtils2.getShortMonthName(selectedMonth + 1);

            // Text is day, space, short month, space, year, plus a trailing space; toIsoDate's
            // parser stops after the year, so the trailing space does not stop it parsing.
            firstDateInput.setText(new StringBuilder()
                    .append(pad2(selectedDay)).append(" ").append(monthName).append(" ").append(pad2(selectedYear)).append(" ")
            );
            // The to-date field becomes usable once a from-date has been chosen.
            lastDateInput.setEnabled(true);
        }
    };

    // the callback received when the user "sets" the Date in the DatePickerDialog
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int yearSelected, int monthOfYear, int dayOfMonth) {
            selectedYear = yearSelected;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            monthName = DateUtils2.getShortMonthName(selectedMonth + 1);

            lastDateInput.setText(new StringBuilder()
                    .append(pad2(selectedDay)).append(" ").append(monthName).append(" ").append(pad2(selectedYear)).append(" ")
            );
        }
    };

    /**
     * Zero-pads values under 10 to two digits, so day 5 becomes 05; four-digit years pass through
     * unchanged.
     */
    private static String pad2(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Builds the picker for the given id but does not show it; callers call show() on the result,
     * and any id other than 1 or 2 returns null.
     */
    protected Dialog showDialog(int id) {
        int year = 0;
        int month = 0;
        int day = 0;
        switch (id) {
            case DATE_DIALOG_ID:
                try {
                    // The from-date picker always starts at the current day rather than a previous
                    // choice.
                    Calendar today = Calendar.getInstance();
                    year = today.get(Calendar.YEAR);
                    month = today.get(Calendar.MONTH);
                    day = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog fromDateDialog = new DatePickerDialog(getActivity(), fromDateListener, year, month, day);
                    DatePicker dp = fromDateDialog.getDatePicker();
                    Calendar maxCalendar = Calendar.getInstance();

                    return fromDateDialog;
                }catch(Exception e){
                    return new DatePickerDialog(getActivity(), fromDateListener, selectedYear, selectedMonth, selectedDay);
                }

            case 2:
                try {
                    Calendar date = Calendar.getInstance();
                    // These additions are overwritten by the set call below, which fixes the year,
                    // month and day to the selection while the time of day stays at now.
                    date.add(Calendar.YEAR, selectedYear);
                    date.add(Calendar.MONTH, selectedMonth);
                    date.add(Calendar.DAY_OF_MONTH, selectedDay);

                    // the selected from-date is the earliest allowed to-date
                    date.set(selectedYear, selectedMonth, selectedDay);

                    DatePickerDialog toDateDialog = new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker dp = toDateDialog.getDatePicker();
                    // setMinDate takes epoch milliseconds, so the picker blocks any day before the
                    // selected date.
                    dp.setMinDate(date.getTimeInMillis());

                    return toDateDialog;
                }catch(Exception e){
                    // If building the bounded picker fails, an unbounded one at the same date is
                    // returned instead.
                    return new DatePickerDialog(getActivity(), toDateListener, selectedYear, selectedMonth, selectedDay);
                }
        }
        return null;
    }

    /**
     * Converts a two-digit day, short month name and four-digit year into year-month-day form, so
     * day 05 in the third month becomes year-03-05. Month names are matched in the device's
     * default locale; empty or unparseable input is logged and yields null.
     */
    public static String toIsoDate(String dateStr){
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String str = null;

        try {
            str = outputFormat.format(inputFormat.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize is called before getUserDetails reads the stored token and ids.
        preferences = new SessionManager(getActivity().getApplicationContext());
        preferences.initialize();

        HashMap<String, String> user = preferences.getUserDetails();
        // This must run before onCreateView, whose bindViews starts the first request with this
        // token.
        token = user.get("token");

        String companyId = user.get("companyid");
        String userType = user.get("usertype");
        String userId = user.get("userid");

        Bundle bundle = getArguments();
        // Without a FRAGMENT_FROM argument, fragmentFrom stays empty and the back button pops the
        // back stack.
        if (bundle != null && bundle.containsKey("FRAGMENT_FROM")) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
        }

        Log.d("AccountStatementListingFragment", "bundle: " + bundle);
    }

    /**
     * Performs one request for one page. It keeps its own copies of the query values, so later
     * field edits don't change a running request, but it writes results into the fragment's shared
     * fields and list.
     */
    private class StatementLoadTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, keyword, searchFrom, searchTo;
        private final int lastId;
        private final int limit;

        WebServiceClient wsGetStatement = new WebServiceClient();

        StatementLoadTask(String action, String token, String keyword, String fromDate, String toDate, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = fromDate;
            this.searchTo = toDate;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(
                    getActivity(),
                    getResources().getString(R.string.loading_progress)
            );
        }

        @Override
        protected Void doInBackground(Void... params) {
            getStatementRequest.putString("sAction", action);
            getStatementRequest.putString("sToken", token);
            getStatementRequest.putString("sKeyword", keyword);
            getStatementRequest.putString("sSearchFrom", searchFrom);
            getStatementRequest.putString("sSearchTo", searchTo);
            getStatementRequest.putInt("iLastId", lastId);
            getStatementRequest.putInt("iLimit", limit);

            response = wsGetStatement.send(getStatementRequest);
            // The response map must hold success and error entries. Success is parsed from its
            // string form, so anything other than true, in any letter case, counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Data is parsed only when this task's action is the same String object as
                    // actionName; fetchStatements always passes that field, so tasks started there
                    // pass this check.
                    if (action == actionName) {
                        statements = new JSONArray(response.get("data").toString());

                        // loadedCount grows by the rows in each successful response; the scroll
                        // listener compares it with the adapter's row count.
                        loadedCount += statements.length();

                        for (int i=0; i<statements.length(); i++) {
                            JSONObject jsonObject = statements.getJSONObject(i);

                            // getString throws JSONException when a key is missing, which ends
                            // parsing of this page while rows already added stay in the list.
                            statementName =  jsonObject.getString("name");
                            statementType = jsonObject.getString("type");
                            statementDate = jsonObject.getString("date");
                            statementHtml = jsonObject.getString("html");
                            statementLatest = jsonObject.getString("latest");

                            HashMap<String, Object> item = new HashMap<>();
                            item.put("name", statementName);
                            item.put("type", statementType);
                            item.put("date", statementDate);
                            item.put("html", statementHtml);
                            item.put("latest", statementLatest);

                            // This appends on the background thread to the list the adapter may
                            // already show; onPostExecute then notifies the adapter on the UI
                            // thread.
                            statementItems.add(item);
                        }
                        Log.d("AccountStatementListingFragment", "Account statatement list["+statementItems.size()+"]"+statementItems);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AccountStatementListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AccountStatementListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("AccountStatementListingFragment", "status: " + success);

            if (success) {
                emptyLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);

                // Empty from/to mappings leave SimpleAdapter's own binding unused;
                // StatementAdapter.getView fills the row views itself.
                int[] to = new int[] {};
                String[] from = new String[] {};

                try {
                    // A first page (offset 0) gets a new adapter over the shared list; later pages
                    // only notify the existing one.
                    if (lastId == 0) {
                        adapter = new StatementAdapter(
                                getActivity(),
                                statementItems,
                                R.layout.list_single_account_statement,
                                from,
                                to);

                        statementList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    loadingMore = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On failure the list is hidden and the empty view explains it, using
                // search-specific text once any search has run.
                refreshLayout.setVisibility(View.GONE);

                if(searchActive){
                    emptyText.setText(getResources().getString(R.string.txt_no_result_account_statement));
                }else{
                    emptyText.setText(getResources().getString(R.string.txt_no_account_statement));
                }

                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts one StatementLoadTask for the given filters and offset when the network and device
     * checks pass. Otherwise it dismisses any progress dialog and shows a message instead of
     * fetching, leaving the list as it was.
     */
    private void fetchStatements(String keyword, String fromDate, String toDate, int offset, int limit) {
        StringBuilder dialogMessage;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                StatementLoadTask statementLoadTask = new StatementLoadTask(
                        actionName,
                        token,
                        keyword,
                        fromDate,
                        toDate,
                        offset,
                        limit
                );

                //noinspection unchecked
                statementLoadTask.execute();

                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                dialogMessage = new StringBuilder();
                dialogMessage.append(getResources().getString(R.string.lost_connection_to_host));
                CommonUtilities.showCommonDialog(getActivity(), dialogMessage.toString(), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            dialogMessage = new StringBuilder();
            dialogMessage.append(getResources().getString(R.string.no_internet_connection));
            CommonUtilities.showCommonDialog(getActivity(), dialogMessage.toString(), false);
        }
    }

    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        arrowDownLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) view.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.rl_no_account_statement);

        statementList = (ListView) view.findViewById(R.id.lv_account_statement);

        searchButton = (Button) view.findViewById(R.id.btn_search);

        keywordInput = (EditText) view.findViewById(R.id.edt_input_search);
        firstDateInput = (EditText) view.findViewById(R.id.edt_first_date);
        lastDateInput = (EditText) view.findViewById(R.id.edt_last_date);

        emptyText = (TextView) view.findViewById(R.id.tv_no_account_statement);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        // Fetches with the current offset, which is 0 on a new fragment until paging or a search
        // changes it.
        fetchStatements("","","",offset,20);
    }

    /**
     * Renders each statement map as a row showing an upper-case month label, the name and the raw
     * date string, reusing row views through a ViewHolder stored as the row's tag.
     */
    private class StatementAdapter extends SimpleAdapter {
        private Context context;
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;

        StatementAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);

            this.context = context;
            // Keeps the same list object passed in, so rows appended to statementItems appear
            // after notifyDataSetChanged.
            this.items = (ArrayList<HashMap<String, Object>>) items;

            //noinspection ResourceType
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
            );
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                ViewHolder viewHolder;

                // Only newly inflated rows look up their child views; recycled rows reuse the
                // holder from their tag.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_account_statement, null);

                    viewHolder = new ViewHolder();
                    viewHolder.monthText = (TextView) view.findViewById(R.id.tv_month);
                    viewHolder.dateText = (TextView) view.findViewById(R.id.tv_date);
                    viewHolder.nameText = (TextView) view.findViewById(R.id.tv_statement_name);

                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // SimpleAdapter's getItem returns the map at this position from the list given to
                // its constructor.
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);


                String name = (String) item.get("name");
                String date = (String) item.get("date");
                String monthText = "";

                SimpleDateFormat format1 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat format2 = new SimpleDateFormat("MMM", Locale.ENGLISH);

                // If the date does not parse, monthText stays empty and dt keeps the current time,
                // which is only logged.
                Date dt = new Date();
                try {
                    dt = format1.parse(date);
                    // Month names are parsed and printed in English, so a date whose month part is
                    // Mar yields MAR.
                    monthText = format2.format(dt).toUpperCase();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("AccountStatementListingFragment", "parse date: " + dt);
                Log.d("AccountStatementListingFragment", "month text: " + monthText);

                viewHolder.monthText.setText(monthText);
                viewHolder.nameText.setText(name);
                viewHolder.dateText.setText(date);
            } catch (Exception e) {
                // Any failure leaves the row as inflated or recycled, and that row is still
                // returned.
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Cached row views, so recycled rows skip repeated findViewById calls.
         */
        private class ViewHolder {
            TextView monthText;
            TextView nameText;
            TextView dateText;
        }
    }
}
