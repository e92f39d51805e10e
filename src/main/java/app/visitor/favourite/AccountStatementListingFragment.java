/*
 * Shows a paged list of account statement rows fetched from a web service, with a keyword and
 * date-range search, pull-to-refresh and a tap-through to a detail screen. onCreate reads the
 * session token, and onCreateView binds the views, which starts the first fetch of 20 rows at
 * offset 0, then wires the listeners. Each fetch runs StatementFetchTask. It appends parsed rows
 * to the shared statements list in the background, then updates the header, the empty-state panel
 * and the adapter on the UI thread. Search and refresh clear that list and reset the offset before
 * fetching, so pages accumulate only while scrolling.
 */
package app.visitor.favourite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ixririx.ioicommunity.utils.AccountSettingManager;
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

/**
 * The fields below hold the view references set in bindViews and the state shared by the fetch
 * task, the listeners and the adapter.
 */
public class AccountStatementListingFragment extends Fragment {

    private LinearLayout rootLayout, arrowUpLayout, arrowDownLayout, searchLayout;
    private LinearLayout invoiceLayout,accountParentLayout;
    private RelativeLayout noStatementLayout;

    private SwipeRefreshLayout swipeRefresh;

    private ListView statementList;

    /**
     * Sent as sAction on every fetch. The background task also compares against it to decide
     * whether to parse the returned data.
     */
    private String actionName =  "getMyStatementSQL";
    /**
     * Filled in onCreate from the stored user details and sent with each request.
     */
    private String token = "";
    private EditText searchInput,firstDateInput,lastDateInput;

    private TextView accountCodeText, balanceText,noStatementText;
    private Button searchButton;

    /**
     * Scratch fields reused by the parse loop for one row at a time. Each row's values are copied
     * into a map of their own, so after a fetch these hold only the last row parsed.
     */
    private String docNo, refNo, date, description, debit, credit, balance;

    /**
     * Header values from the latest successful response, written in the background and shown in
     * onPostExecute.
     */
    private String totalAmount,accountCode;

    private SessionManager userPrefs;

    private AccountSettingManager sessionManager;

    /**
     * Result of the last request, written by doInBackground and read in onPostExecute of the same
     * task.
     */
    HashMap<String, Object> response;

    Boolean isSuccess;

    String errorMessage;

    /**
     * One parameter set shared by every task. Each run puts the same seven keys again before
     * sending.
     */
    MultipartParams params = new MultipartParams();

    /**
     * Backing rows for the list, one map per statement line with the keys docNo, refNo, date,
     * description, debit, credit and balance. The adapter holds this same list, so appending here
     * and then calling notifyDataSetChanged is how new pages appear.
     */
    ArrayList<HashMap<String, Object>> statements = new ArrayList<HashMap<String, Object>>();

    StatementAdapter adapter = null;

    /**
     * Search criteria kept after a search so later page requests can repeat the same filter. Once
     * the search button converts them, the dates are held in yyyy-MM-dd form.
     */
    private String searchKeyword,searchFrom, searchTo;

    /**
     * Set by the search button. It chooses the scroll fetch variant and which empty-state message
     * is shown when a fetch does not succeed.
     */
    private boolean isSearching = false;

    /**
     * offset advances by 20 per requested page and is reset to 0 by search and refresh.
     * previousItemCount is part of the scroll listener's first check.
     */
    int offset = 0, scrollOffset = 0, previousItemCount = 0;
    /**
     * True from the moment a scroll page request starts until a successful result is handled, so
     * one bottom-of-list position does not start several requests.
     */
    Boolean isLoadingMore = false;

    private String fragmentFrom = "";

    /**
     * Runs one statement request: it shows a progress dialog, sends the parameters and parses rows
     * off the UI thread, then updates the screen. A lastCount of 0 marks a first page and makes
     * onPostExecute create a fresh adapter.
     */
    private class StatementFetchTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final int lastCount;
        private final int limit;

        StatementFetchTask(String action,String token,String keyword,String searchFrom, String searchTo ,int Lastcount,int iLimit) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.lastCount = Lastcount;
            this.limit = iLimit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("sKeyword",keyword);
            params.putString("sSearchFrom", searchFrom);
            params.putString("sSearchTo", searchTo);
            params.putInt("iLastCount", lastCount);
            params.putInt("iLimit", limit);

            response = apiClient.send(params);

            // The success value is parsed from its string form, so only a case-insensitive "true"
            // counts as success; anything else takes the failure branch.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try
                {
                    // Only the statement action has its data block parsed. The payload holds
                    // accountCode, totalAmount and items; items is read as text and then parsed
                    // into an array.
                    if(action == actionName){
                        JSONObject jsonObject = new JSONObject(response.get("data").toString());
                        accountCode  = jsonObject.getString("accountCode");
                        totalAmount= jsonObject.getString("totalAmount");
                        String items= jsonObject.getString("items");

                        JSONArray arrayList = new JSONArray(items);

                        // Rows are appended, not replaced, so a later page adds to the rows
                        // already shown. Callers that want a fresh list clear statements before
                        // fetching.
                        for (int i = 0; i < arrayList.length(); i++)
                        {
                            JSONObject jsonProductObject = arrayList.getJSONObject(i);

                            docNo = jsonProductObject.getString("docNo");
                            refNo = jsonProductObject.getString("refNo");
                            date = jsonProductObject.getString("date");
                            description = jsonProductObject.getString("description");
                            debit = jsonProductObject.getString("debit");
                            credit = jsonProductObject.getString("credit");
                            balance = jsonProductObject.getString("balance");

                            HashMap<String, Object> accountObject = new HashMap<String, Object>();
                            accountObject.put("docNo", docNo);
                            accountObject.put("refNo", refNo);
                            accountObject.put("date", date);
                            accountObject.put("description", description);
                            accountObject.put("debit", debit);
                            accountObject.put("credit", credit);
                            accountObject.put("balance", balance);
                            statements.add(accountObject);
                        }

                        Log.d("AccountMySqlStatementListingFragment","Account statatement list[" + statements.size() + "]" + statements);

                    }

                } catch (JSONException e) {
                    // A malformed row stops the loop there. Rows parsed before it stay in the list
                    // and isSuccess stays true, so onPostExecute still shows the list.
                    e.printStackTrace();
                    Log.d("AccountMySqlStatementListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("AccountMySqlStatementListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog shown in onPreExecute is closed first, on both the success and the
            // failure path.
            CommonUtilities.dismissProgressDialog();

            Log.d("AccountMySqlStatementListingFragment","status: " + isSuccess);

            if(isSuccess){

                noStatementLayout.setVisibility(View.GONE);
                invoiceLayout.setVisibility(View.VISIBLE);
                accountParentLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.VISIBLE);

                accountCodeText.setText(accountCode);

                // An empty or null total shows a dash; otherwise the amount gets the RM prefix, so
                // "1500.00" becomes "RM 1500.00".
                if (TextUtils.isEmpty(totalAmount)) {
                    balanceText.setText("-");
                } else {
                    balanceText.setText("RM " + totalAmount);
                }

                try {

                    // A first page (lastCount 0) builds a new adapter over statements and attaches
                    // it. Later pages reuse the existing adapter and only notify it, because their
                    // rows were already appended to the shared list.
                    if(lastCount == 0){
                        adapter = new StatementAdapter(getActivity(), statements, R.layout.list_single_mysql_account_statement,
                                new String[]{} , new int[]{});
                        statementList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    }else{
                        adapter.notifyDataSetChanged();
                    }

                    // Clearing the flag here lets the scroll listener request another page. It is
                    // cleared only on the success path.
                    isLoadingMore = false;

                } catch(Exception e){
                    e.printStackTrace();
                }
            }else{

                //Otherwise hide
                swipeRefresh.setVisibility(View.GONE);

                // The empty-state text differs between a search that matched nothing and a plain
                // listing with no statements.
                if(isSearching){
                    noStatementText.setText(getResources().getString(R.string.txt_no_result_account_statement));

                }else{
                    noStatementText.setText(getResources().getString(R.string.txt_no_account_statement));

                }

                //Show the view
                noStatementLayout.setVisibility(View.VISIBLE);
                accountParentLayout.setVisibility(View.GONE);
                invoiceLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the views set in bindViews, so it must run after that method.
     */
    public void setupListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The keyboard is hidden only when the root has focus. Returning false lets the
                // touch continue to be handled as usual.
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                   hideKeyboard(v);
                }
            }
        });

        // Losing focus on a text field hides the soft keyboard.
        firstDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                   hideKeyboard(v);
                }
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                   hideKeyboard(v);
                }
            }
        });

        // The arrow layouts toggle the search panel: the down arrow opens it and hides itself, and
        // the up arrow closes it and brings the down arrow back.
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

        // Ids 1 and 2 select the start and end date pickers in createDialog.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog(1).show();
            }
        });

        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog(2).show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                isSearching = true;

                searchKeyword = searchInput.getText().toString();

                searchFrom = firstDateInput.getText().toString();
                searchTo = lastDateInput.getText().toString();

                // Reset errors.
                firstDateInput.setError(null);
                lastDateInput.setError(null);

                View focusView = null;
                boolean cancel = false;

                // Only a start date without an end date is rejected. An end date alone, or no
                // dates at all, passes, and an empty date becomes null after formatDate.
                if (!TextUtils.isEmpty(searchFrom)) {
                    if (TextUtils.isEmpty(searchTo)) {
                        lastDateInput.setError(getString(R.string.error_field_required));
                        focusView = lastDateInput;
                        cancel = true;
                    }
                }

                // On error the end-date field takes focus so its error message is visible, and
                // nothing is fetched.
                if (cancel){
                    focusView.requestFocus();
                }else{
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);

                    // Field text in dd MMM yyyy form is sent as yyyy-MM-dd; for example "05 Mar
                    // 2024 " becomes "2024-03-05".
                    searchFrom = AccountStatementListingFragment.formatDate(searchFrom);
                    searchTo = AccountStatementListingFragment.formatDate(searchTo);

                    // Clearing the rows and resetting the offset makes this a first page, so
                    // onPostExecute builds a new adapter.
                    statements.clear();
                    offset = 0;

                    fetchStatements(searchKeyword,searchFrom, searchTo,offset,20);

                    // The inputs are emptied only after the criteria were copied into the fields
                    // above, so later page loads still use the same filter.
                    searchInput.setText("");
                    firstDateInput.setText("");
                    lastDateInput.setText("");



                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Same network and device checks as fetchStatements, but each failure also stops
                // the refresh indicator.
                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.dismissProgressDialog();
                    String mesg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), mesg, false);
                    swipeRefresh.setRefreshing(false);
                } else  if (!CommonUtilities.isDeviceCheckPassed()) {
                    CommonUtilities.dismissProgressDialog();
                    String mesg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), mesg, false);
                    swipeRefresh.setRefreshing(false);
                } else {
                    // The indicator is turned off right after the task starts; the task's own
                    // progress dialog covers the wait.
                    swipeRefresh.setRefreshing(true);

                    statements.clear();
                    offset = 0;

                    // A refresh asks for the first page with an empty keyword and empty dates.
                    fetchStatements("","","",offset, 20);

                    CommonUtilities.isLoggedInFlag = false;
                    swipeRefresh.setRefreshing(false);

                }
            }
        });

        statementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

                // getItem returns the row map from statements. Its seven values are copied as
                // strings into the detail fragment's arguments.
                HashMap<String, Object> itemDetail = (HashMap<String, Object>) adapter.getItem(position);

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "AccountMySqlStatementListingFragment");
                bundle.putString("docNo",(String) itemDetail.get("docNo"));
                bundle.putString("refNo",(String) itemDetail.get("refNo"));
                bundle.putString("date",(String) itemDetail.get("date"));
                bundle.putString("description",(String) itemDetail.get("description"));
                bundle.putString("debit",(String) itemDetail.get("debit"));
                bundle.putString("credit",(String) itemDetail.get("credit"));
                bundle.putString("balance",(String) itemDetail.get("balance"));

                Fragment nextFragment = new AccountStatementDetailFragment();

                nextFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this fragment's views and list position. The
                // back stack entry brings it back when the detail screen is popped.
                transaction.hide(AccountStatementListingFragment.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("AccountMySqlStatementListingFragment");
                transaction.commit();
            }
        });

        statementList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Before the bottom-of-list test runs, previousItemCount must be at least the
                // current count and the list must hold more rows than fit on screen.
                if ((previousItemCount >= totalItemCount) && (totalItemCount > visibleItemCount)) {
                    //Common mobile ux lets user pull up from bottom to load next page
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0) {
                        //Check if total count is multiply of 20 then allow for pagination
                        if (totalItemCount % 20 == 0) {
                            //Check if server is still pending reply
                            if (!isLoadingMore) {
                                //A flag to control if server is still pending reply
                                isLoadingMore = true;

                                // Take the bottom test above with 40 rows, 7 visible and the first
                                // visible at 33. Then 33 + 7 equals 40 and 40 % 20 is 0, so a page
                                // is requested. A count such as 37 means the last page was short,
                                // and nothing more is loaded.
                                offset = offset + 20;
                                //Load the next page
                                if (isSearching) {

                                    // While isSearching is set, page requests repeat the stored
                                    // search criteria; otherwise they fetch the unfiltered
                                    // listing.
                                    fetchStatements(searchKeyword,searchFrom, searchTo,scrollOffset, 20);

                                } else {
                                    fetchStatements("","","",scrollOffset, 20);

                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state hides the keyboard.
                hideKeyboard(view);
            }
        });
    }

    /**
     * Pads single-digit values with a leading zero: 7 gives "07" and 12 gives "12". A four-digit
     * year is returned unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Last date picked in either picker, with DatePicker's zero-based month. Both listeners write
     * these fields, so the end picker's minimum follows whichever date was set most recently.
     */
    private int selectedYear, selectedMonth,selectedDay;
    private String selectedMonthName;

    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker arg0,
                              int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            // DatePicker months run from 0 to 11, so one is added before asking for the month
            // name.
            selectedMonthName = DateUtils2.getMonthName(selectedMonth+1);

            // Built as day, month name and year with a trailing space; formatDate later reads the
            // text with the dd MMM yyyy pattern.
            String selectedDateTime = padTwoDigits(selectedDay) + " " + selectedMonthName + " " + padTwoDigits(selectedYear) + " ";

            firstDateInput.setText(selectedDateTime);

            // The end date field is enabled once a start date exists, and the end picker uses that
            // date as its minimum.
            lastDateInput.setEnabled(true);

        }
    };

    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker arg0,
                              int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;
            selectedDay = day;

            selectedMonthName = DateUtils2.getMonthName(selectedMonth+1);

            String selectedDateTime = padTwoDigits(selectedDay) + " " + selectedMonthName + " " + padTwoDigits(selectedYear)+ " ";

            lastDateInput.setText(selectedDateTime);
        }
    };

    /**
     * Returns the start-date picker for 1, the end-date picker for 2, and null for any other id.
     * The click listeners only pass 1 or 2.
     */
    protected Dialog createDialog(int id) {
        switch (id) {
            case 1:
                return fromDateFromPicker();
            case 2:
                return  toDateFromPicker();
        }
        return null;
    }

    private Dialog toDateFromPicker() {
        try {

            Calendar calendarNow = Calendar.getInstance();
            // After the set call below, year, month and day come from the chosen start date, while
            // the time of day stays that of now. The minimum therefore falls on the start date
            // itself.
            calendarNow.add(Calendar.YEAR, selectedYear);
            calendarNow.add(Calendar.MONTH, selectedMonth);
            calendarNow.add(Calendar.DATE, selectedDay);

            // The earliest selectable end date is the chosen start date
            calendarNow.set(selectedYear, selectedMonth, selectedDay);

            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    toDateListener, selectedYear, selectedMonth, selectedDay);

            // The end picker opens on the start date and cannot go before it.
            dialog.getDatePicker().setMinDate(calendarNow.getTimeInMillis());

            return dialog;

        } catch (Exception e) {
            // If building the bounded dialog throws, the same picker is returned without a minimum
            // date.
            return new DatePickerDialog(getActivity(),
                    toDateListener, selectedYear, selectedMonth, selectedDay);
        }

    }

    private Dialog fromDateFromPicker() {
        try {

            Calendar mCalendar = Calendar.getInstance();
            // The start picker opens on today's date and sets no minimum or maximum.
            int mYear = mCalendar.get(Calendar.YEAR);
            int mMonth = mCalendar.get(Calendar.MONTH);
            int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    fromDateListener, mYear, mMonth, mDay);
            dialog.getDatePicker();

            Calendar calendarNow = Calendar.getInstance();

            return dialog;

        } catch (Exception e) {
            // The fallback opens on the last picked date instead of today.
            return new DatePickerDialog(getActivity(),
                    fromDateListener, selectedYear, selectedMonth, selectedDay);
        }

    }

    /**
     * Converts English dd MMM yyyy text to yyyy-MM-dd, so "05 Mar 2024" gives "2024-03-05". Text
     * that cannot be parsed, including an empty string, is logged and yields null. Characters
     * after a valid date, such as the pickers' trailing space, are ignored by parse.
     */
    public static String formatDate(String medT){
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        Date date = null;
        String str = null;
        try {
            date = inputFormat.parse(medT);

            str = outputFormat.format(date);


        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userPrefs       = new SessionManager(getActivity().getApplicationContext());
        userPrefs.checkLogin();
        HashMap<String, String> user = userPrefs.getUserDetails();
        // The token read here is sent with every request this fragment makes.
        token = user.get("token");
        String companyId = user.get("companyid");


        String sUserType = user.get("usertype");
        String sUserId = user.get("userid");

        sessionManager       = new AccountSettingManager(getActivity().getApplicationContext());

        sessionManager.initialize();
        sessionManager.loadSettings();

        Bundle bundle = getArguments();

        // FRAGMENT_FROM decides how the back button behaves in onCreateView. Without arguments it
        // stays empty, and the back stack is popped.
        if (bundle != null) {

            if (bundle.containsKey("FRAGMENT_FROM")) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }
        }

        Log.d("AccountMySqlStatementListingFragment","bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mysql_account_statement_listing, container, false);

        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_account_statement));

        ImageButton toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When opened from NotificationDialogActivity, the activity's own back handling
                // runs; otherwise this fragment's back stack entry is popped.
                if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });


        // bindViews also starts the first fetch. The task's onPostExecute runs later on the UI
        // thread, after setupListeners below has finished.
        bindViews(view);

        setupListeners();

        return view;
    }

    public void hideKeyboard(View view) {
        // Hides the keyboard for the window the given view is attached to.
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a StatementFetchTask only when the network is up and the device check passes.
     * Otherwise it closes any progress dialog, shows the matching message and fetches nothing.
     * lCount is sent as iLastCount, and a value of 0 makes the result replace the adapter.
     */
    private void fetchStatements(String keyword, String searchFrom, String searchTo,int lCount,int limit){

        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            String mesg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), mesg, false);
        } else if (!CommonUtilities.isDeviceCheckPassed()) {
            CommonUtilities.dismissProgressDialog();
            String mesg = getResources().getString(R.string.lost_connection_to_host);
            CommonUtilities.showCommonDialog(getActivity(), mesg, false);
        } else {
            new StatementFetchTask(actionName,token,keyword,searchFrom,searchTo,lCount,limit).execute();
            // The login flag is cleared each time a request is started.
            CommonUtilities.isLoggedInFlag = false;
        }
    }

    private void bindViews(View v){

        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);

        arrowDownLayout = (LinearLayout)  v.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout)  v.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout)  v.findViewById(R.id.ll_search);

        noStatementLayout = (RelativeLayout) v.findViewById(R.id.rl_no_account_statement);

        accountParentLayout = (LinearLayout) v.findViewById(R.id.linear_account_parent);
        invoiceLayout = (LinearLayout) v.findViewById(R.id.linear_invoice);

        statementList = (ListView) v.findViewById(R.id.lv_account_statement);

        searchButton = (Button) v.findViewById(R.id.btn_search);

        searchInput = (EditText) v.findViewById(R.id.edt_input_search);
        firstDateInput = (EditText) v.findViewById(R.id.edt_first_date);
        lastDateInput = (EditText) v.findViewById(R.id.edt_last_date);

        accountCodeText = (TextView) v.findViewById(R.id.tv_account_code);
        balanceText = (TextView) v.findViewById(R.id.tv_balance);
        noStatementText = (TextView) v.findViewById(R.id.tv_no_account_statement);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);

        // Binding ends by requesting the first unfiltered page of 20 rows at the current offset.
        fetchStatements("","","",offset,20);

    }

    /**
     * Fills each row by hand from the statements maps. The empty from and to arrays passed in mean
     * SimpleAdapter binds no fields itself.
     */
    private class StatementAdapter extends SimpleAdapter {

        private Context context;
        public LayoutInflater inflater = null;
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

        StatementAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            // The unchecked cast stores a reference to the caller's list, so rows later added to
            // statements are seen by this adapter.
            this.data = (ArrayList<HashMap<String, String>>) data;
            this.context = context;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {

                ViewHolder holder;

                // Newly inflated rows get a ViewHolder in their tag, and recycled rows reuse it,
                // so the child views are looked up only once per row view.
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = inflater.inflate(R.layout.list_single_mysql_account_statement, null);

                    //do the referencing for your widget

                    holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.docNoText = (TextView) convertView.findViewById(R.id.tv_doc_no);
                    holder.monthText = (TextView) convertView.findViewById(R.id.tv_month);
                    holder.refNoText = (TextView) convertView.findViewById(R.id.tv_reference_no);
                    holder.balanceText = (TextView) convertView.findViewById(R.id.tv_balance_no);

                    convertView.setTag(holder);
                } else
                    holder = (ViewHolder) convertView.getTag();

                HashMap<String, Object> itemDetail = (HashMap<String, Object>) getItem(position);

                String docNo = (String) itemDetail.get("docNo");
                String dateDT = (String) itemDetail.get("date");
                String refNo = (String) itemDetail.get("refNo");
                String balanceNo = (String) itemDetail.get("balance");

                // The row date is parsed as dd MMM yyyy and its month is shown in capitals, so "05
                // Mar 2024" gives "MAR". If parsing fails, the month label is left empty and the
                // raw date is still shown.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat df = new SimpleDateFormat("MMM", Locale.ENGLISH);

                Date d = new Date();
                String formattedTime = "";
                try {
                    d = sdf.parse(dateDT);
                    formattedTime = df.format(d).toUpperCase();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("AccountMySqlStatementListingFragment","parse date: " +d);
                Log.d("AccountMySqlStatementListingFragment","month text: " + formattedTime);

                holder.monthText.setText(formattedTime);

                holder.dateText.setText(dateDT);

                holder.docNoText.setText(docNo);
                holder.refNoText.setText(refNo);

                // As in the header, an empty balance shows a dash and any other value gets the RM
                // prefix.
                if (TextUtils.isEmpty(balanceNo)) {
                    holder.balanceText.setText("-");
                } else {
                    holder.balanceText.setText("RM " + balanceNo);
                }

            } catch (Exception e) {
                // Any error while filling the row is only logged, and the view is returned as it
                // stands.
                e.printStackTrace();
            }


            return convertView;
        }

        /**
         * Caches the five text views of one row layout.
         */
        private class ViewHolder {

            TextView monthText,dateText,docNoText,refNoText,balanceText;

        }
    }
}
