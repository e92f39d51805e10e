/*
 * Shows a paged list of visitors of type "CHECKED_IN" fetched from a web service, with a
 * collapsible panel for searching by name keyword and date range. onCreate reads the session token
 * and user type, and onCreateView wires the views and starts the first load. Each load runs a
 * VisitorSearchTask whose background step appends parsed records to the shared visitors list,
 * which the adapter displays. Pull-to-refresh and a search both clear that list and restart at
 * offset 0, while scrolling to the end of a full page asks for the next 20. Fields such as
 * success, response, totalLoaded, firstLoad and loadingMore carry state between the task's
 * background step and its UI steps.
 */
package app.visitor.favourite;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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

/**
 * Runs inside a parent fragment: both navigation paths hide getParentFragment() and add the new
 * fragment to R.id.frame_container.
 */
public class VisitorCheckedInFragment extends Fragment {

    private View blackOverlay;
    private EditText searchInput, firstDateInput, lastDateInput;
    private Button searchButton, preRegisterButton;
    private LinearLayout searchLayout, arrowDownLayout, messageLayout, contentLayout, contactParent;
    private RelativeLayout loadingLayout;
    private TextView messageText;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private ImageView arrowDownIcon, arrowUpIcon;
    private SessionManager session;
    /**
     * Set by the background task from the response's "success" value and read in onPostExecute to
     * choose between showing the list and handling the error.
     */
    boolean success;
    /**
     * Running count of records received since the last reset. It gates the scroll trigger, and in
     * onPostExecute a zero chooses the empty-state message over the no-more-visitors toast.
     */
    int totalLoaded;
    String errorMessage;
    JSONArray dataArray = null;
    /**
     * type is sent as sType on every request. keyword, searchFrom and searchTo hold the current
     * filter, which refresh and paging reuse; an empty value means no filter.
     */
    private String token = "", userType = "", keyword = "", searchFrom = "", searchTo = "", type = "CHECKED_IN";
    /**
     * Last date picked in either picker, with a zero-based month as DatePicker reports it; the
     * second picker opens at this date and uses it as its minimum.
     */
    private int day, year, month;
    private String monthLabel;
    private DatePickerDialog.OnDateSetListener firstDateListener, lastDateListener;
    MultipartParams requestParams = new MultipartParams();
    HashMap<String, Object> response;
    /**
     * Owned by the fragment and handed to the adapter by reference, so pages appended here show up
     * after notifyDataSetChanged without rebuilding the adapter.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    VisitorAdapter visitorAdapter;
    /**
     * Record offset of the next page, advanced by 20 per page and sent to the server as iLastId.
     */
    int offset = 0;
    /**
     * Stops repeated scroll callbacks from starting several page requests at once; set before a
     * page request and cleared in the success branch of onPostExecute.
     */
    Boolean loadingMore = false;
    ProgressDialog progressDialog;
    /**
     * True until the first task finishes while the fragment is attached; the first load shows the
     * inline loading layout, and later loads show the modal progress dialog.
     */
    boolean firstLoad = true;
    private String fromRoot = "";
    /**
     * Once a search has been submitted this stays true, which changes the empty-list message and
     * hides the invite button.
     */
    private boolean searchPerformed = false;


    /**
     * The listeners built here both write into the shared day, month and year fields, so the
     * second picker can open at the date chosen in the first.
     */
    public VisitorCheckedInFragment() {
        ImageLoader.getInstance();

        firstDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
                year = selectedYear;
                month = monthOfYear;
                day = dayOfMonth;
                // DatePicker months are zero-based, so March arrives as 2 and is looked up as 3.
                // The field text is day, month name and year joined by spaces with a trailing
                // space, and toIsoDate later parses it with the pattern dd MMM yyyy.
                monthLabel = DateUtils2.getMonthName(month + 1);
                firstDateInput.setText(new StringBuilder().append(twoDigits(day)).append(" ").append(monthLabel)
                        .append(" ").append(twoDigits(year)).append(" "));
            }
        };
        // Same as the first listener but fills the last-date field; it also overwrites the shared
        // date fields.
        lastDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
                year = selectedYear;
                month = monthOfYear;
                day = dayOfMonth;
                monthLabel = DateUtils2.getMonthName(month + 1);
                lastDateInput.setText(new StringBuilder().append(twoDigits(day)).append(" ").append(monthLabel)
                        .append(" ").append(twoDigits(year)).append(" "));
            }
        };
    }

    /**
     * Left-pads values below 10 with a single zero, so 7 gives "07", while 12 and 2024 are
     * returned unchanged.
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0"
                + String.valueOf(n);
    }

    // Builds the date picker for the first (1) or last (2) date field
    protected Dialog createDatePickerDialog(int id) {
        // Id 1 builds the first-date picker and id 2 the last-date picker; any other id falls
        // through to return null.
        switch (id) {

            case 1:
                try {
                    Calendar mydate = Calendar.getInstance();
                    int currentYear = mydate.get(Calendar.YEAR);
                    int currentMonth = mydate.get(Calendar.MONTH);
                    int currentDay = mydate.get(Calendar.DAY_OF_MONTH);
                    // The first picker always opens at today's date from the device calendar.
                    DatePickerDialog mydatePicker = new DatePickerDialog(getActivity(), firstDateListener, currentYear, currentMonth, currentDay);
                    DatePicker dp2 = mydatePicker.getDatePicker();
                    Calendar c = Calendar.getInstance();
                    return mydatePicker;
                } catch (Exception e) {
                    // The fallback opens at the shared picked-date fields instead of today.
                    return new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                }

            case 2:
                try {
                    Calendar specificDate = Calendar.getInstance();
                    specificDate.add(Calendar.YEAR, year);
                    specificDate.add(Calendar.MONTH, month);
                    specificDate.add(Calendar.DAY_OF_MONTH, day);
                    specificDate.set(year, month, day);
                    // Opens at the date most recently picked in either picker, which is normally
                    // the first date.
                    DatePickerDialog mydatePicker = new DatePickerDialog(getActivity(), lastDateListener, year, month, day);

                    DatePicker dp1 = mydatePicker.getDatePicker();
                    // set(year, month, day) on the line before overrides the date fields the add
                    // calls changed, so the minimum is the last picked date at the current time of
                    // day, and earlier dates can't be chosen as the end of the range.
                    dp1.setMinDate(specificDate.getTimeInMillis());
                    return mydatePicker;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, year, month, day);
                }
        }
        return null;
    }

    /**
     * Converts picker text to the server format using English month names regardless of device
     * locale, for example "05 Mar 2024" becomes "2024-03-05". Unparsable input prints a stack
     * trace and returns null.
     */
    public static String toIsoDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(("dd MMM yyyy"), Locale.ENGLISH);
        SimpleDateFormat destFormat = new SimpleDateFormat(("yyyy-MM-dd"), Locale.ENGLISH);
        String parsed = null;
        try {
            parsed = destFormat.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and reused by every load after the first.
        progressDialog = new ProgressDialog(getActivity());

        // The token and user type read here are sent with each request and used to navigate home.
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();

        // Arguments are optional; with no bundle fromRoot stays "", and a bundle without the key
        // gives null.
        if (bundle != null) {
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        }

        Log.d("VisitorCheckedIn", "fragment from root: " + fromRoot);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_visitor_registration_approval, container, false);

        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        listView = (ListView) rootView.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_search);
        LinearLayout eventListingLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText) rootView.findViewById(R.id.vh_edt_input_search);
        contactParent = (LinearLayout) rootView.findViewById(R.id.ll_contact_parent);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.linear_show);
        blackOverlay = (View) rootView.findViewById(R.id.vw_black);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contact_loading);

        searchInput.setHint(getResources().getString(R.string.txt_search_name));

        /****Search Input *****/
        firstDateInput = (EditText) rootView.findViewById(R.id.vh_edt_first_date);
        // A new dialog is built on every tap, so the second picker always picks up the latest
        // shared date.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();
            }
        });
        lastDateInput = (EditText) rootView.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });
        arrowDownIcon = (ImageView) rootView.findViewById(R.id.vh_in_arrow_down);
        // The down arrow opens the search panel over a dark overlay, and the up arrow reverses all
        // three visibility changes.
        arrowDownIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                blackOverlay.setVisibility(View.VISIBLE);
            }
        });

        arrowUpIcon = (ImageView) rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.GONE);
            }
        });

        searchButton = (Button) rootView.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from the search or from hiding the keyboard is caught and shown as
                // a short toast.
                try {
                    performSearch("Search", v);
                    hideKeyboard(v);

                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorCheckedIn", "Error :" + e);
                }
            }
        });

        preRegisterButton = (Button) rootView.findViewById(R.id.btn_pre_register);
        preRegisterButton.setText(getResources().getString(R.string.txt_invite_now));
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates home by role first, then adds the invitation calendar on top. The
                // parent fragment is hidden and the transaction goes on the back stack, so Back
                // returns to this list.
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);

                Fragment fragment = new InvitationCalendarFragment();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "VisitorCheckedIn");

                fragment.setArguments(args);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(getParentFragment());
                ft.addToBackStack("VisitorCheckedIn");
                ft.commit();

            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        refreshLayout.setOnRefreshListener(new PullToRefreshListener());

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int lastItem = firstVisibleItem + visibleItemCount;
                // A new page is requested only when the last loaded row is visible, the list is
                // longer than the screen, no request is running, and the row count is a multiple
                // of 20. For example, after a full first page of 20, reaching row 20 sets offset
                // to 20 and asks for the next 20; a reply of 13 leaves 33 rows, so paging stops.
                if (totalLoaded >= totalItemCount && totalItemCount > visibleItemCount && lastItem == totalItemCount && totalItemCount != 0 && totalItemCount % 20 == 0 && !loadingMore) {
                    loadingMore = true;
                    offset += 20;
                    loadVisitors(offset, 20, keyword, searchFrom, searchTo);
                }
            }
        });

        // The first load uses the empty filter at offset 0.
        loadVisitors(offset, 20, keyword, searchFrom, searchTo);

        return rootView;
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the tapped view's window token.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides every child of contactParent and then shows the given view, so loading, content and
     * message areas are shown one at a time.
     */
    private void showOnlyChild(View view) {
        int total = contactParent.getChildCount();
        for (int loop = 0; loop < total; loop++) {
            View v = contactParent.getChildAt(loop);
            v.setVisibility(View.GONE);
        }

        view.setVisibility(View.VISIBLE);

    }


    /**
     * Reloads from the start when the user pulls down, but only if both the network check and the
     * device check pass; otherwise it shows the matching error dialog and stops the spinner.
     */
    private class PullToRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {

            if (CommonUtilities.isNetworkAvailable(getActivity())) {

                if (CommonUtilities.isDeviceCheckPassed()) {
                    refreshLayout.setRefreshing(true);

                    // Clearing the list and both counters makes the reload start at lastId 0,
                    // which makes onPostExecute build a new adapter over the emptied list.
                    visitors.clear();

                    offset = 0;
                    totalLoaded = 0;
                    loadVisitors(offset, 20, keyword, searchFrom, searchTo);

                    CommonUtilities.isLoggedInFlag = false;

                    // The request runs asynchronously, so the spinner stops at once and the task's
                    // own progress display covers the wait.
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
    }

    /* Starts a VisitorSearchTask when the network and host are reachable */
    private void loadVisitors(int offset, int limit, String keyword, String searchFrom, String searchTo) {

        // A task starts only when the network is available and the device check passes; otherwise
        // any shared progress dialog is dismissed and a message dialog explains why.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                // Sends the action name "getVisitors3" and passes the offset as the task's lastId.
                final VisitorSearchTask getVisitors = new VisitorSearchTask("getVisitors3", token, type, keyword, searchFrom, searchTo, offset, limit);
                getVisitors.execute();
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

    public void performSearch(String param, View v) {
        // Only the "Search" parameter does anything; any other value is ignored.
        if (param.equals("Search")) {
            View focusView = null;
            boolean cancel;
            searchPerformed = true;

            // Reset errors.
            firstDateInput.setError(null);
            lastDateInput.setError(null);

            keyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            // A from date requires a to date, but a to date alone is accepted. For example, a from
            // date with an empty to date puts an error on the last-date field and sends no
            // request.
            if (!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            } else {
                cancel = false;
            }

            if (cancel) {
                // There was an error; focus the field that has it.

                focusView.requestFocus();
            } else {
                // No errors; run the search.

                searchLayout.setVisibility(View.GONE);
                // On valid input the panel closes before the request starts.
                arrowDownLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.GONE);

                // Non-empty dates are converted to yyyy-MM-dd; empty ones stay empty, meaning no
                // bound on that side.
                if (!searchFrom.equals("")) {
                    searchFrom = toIsoDate(searchFrom);
                }
                if (!searchTo.equals("")) {
                    searchTo = toIsoDate(searchTo);
                }

                // The keyword is upper-cased with the default locale before it is sent.
                keyword = keyword.toUpperCase();

                // Resets the list and counters the same way a refresh does, so results replace the
                // old rows.
                visitors.clear();
                offset = 0;
                totalLoaded = 0;
                loadVisitors(offset, 20, keyword, searchFrom, searchTo);

                // The input fields are cleared after the request starts; the filter stays in the
                // fragment fields, so refresh and paging keep using it.
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");
            }
        }
    }

    /**
     * Loads a page of checked-in visitors from the web service.
     */
    private class VisitorSearchTask extends AsyncTask<Void, Void, Void> {

        /**
         * These fields capture the filter at creation, so later changes to the fragment's fields
         * don't change a running request.
         */
        private final String action, token, type, keyword, searchFrom, searchTo;
        /**
         * lastId carries the page offset; zero marks the first page of a load.
         */
        private final int limit, lastId;
        WebServiceClient apiClient = new WebServiceClient();

        VisitorSearchTask(String action, String token, String type, String keyword, String searchFrom, String searchTo, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Perform a search and get matching visitor records

            requestParams = new MultipartParams();
            // Builds fresh request parameters in the fragment's shared field on the background
            // thread; the field names are the server's keys.
            requestParams.putString("sToken", token);
            requestParams.putString("sAction", action);
            requestParams.putString("sType", type);
            requestParams.putString("sKeyword", keyword);
            requestParams.putString("sSearchFrom", searchFrom);
            requestParams.putString("sSearchTo", searchTo);
            requestParams.putInt("iLimit", limit);
            requestParams.putInt("iLastId", lastId);
            // Blocks on the background thread. The reply is kept in the fragment field so
            // onPostExecute can read its "error" value.
            response = apiClient.send(requestParams);

            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {

                    // The "data" value is turned into text and parsed again as a JSON array.
                    dataArray = new JSONArray(response.get("data").toString());

                    // The whole page is counted before its items are read.
                    totalLoaded += dataArray.length();

                    // looping through all visitors
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject json_object = dataArray.getJSONObject(i);

                        // getString throws JSONException when a key is missing, which ends the
                        // loop; records already added stay in the list.
                        String visitorId = json_object.getString("visitorId");
                        String regFormType = json_object.getString("regFormType");
                        String visitorType = json_object.getString("visitorType");
                        String visitorGender = json_object.getString("visitorGender");
                        String visitorName = json_object.getString("visitorName");
                        String visitorPhoto = json_object.getString("visitorPhoto");
                        String visitType = json_object.getString("visitType");
                        String status = json_object.getString("status");
                        String visitDate = json_object.getString("visitDate");
                        String visitTime = json_object.getString("visitTime");
                        String checkIn = json_object.getString("checkIn");
                        String checkOut = json_object.getString("checkOut");

                        // Each record becomes a map with the same twelve keys, which the adapter
                        // and the click handler read.
                        HashMap<String, Object> visitor = new HashMap<String, Object>();
                        visitor.put("visitorId", visitorId);
                        visitor.put("regFormType", regFormType);
                        visitor.put("visitorType", visitorType);
                        visitor.put("visitorName", visitorName);
                        visitor.put("visitorGender", visitorGender);
                        visitor.put("visitorPhoto", visitorPhoto);
                        visitor.put("visitType", visitType);
                        visitor.put("status", status);
                        visitor.put("visitDate", visitDate);
                        visitor.put("visitTime", visitTime);
                        visitor.put("checkIn", checkIn);
                        visitor.put("checkOut", checkOut);

                        // The shared list grows on the background thread, and the adapter is told
                        // only in onPostExecute.
                        visitors.add(visitor);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorCheckedIn", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorCheckedIn", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Chooses the loading display based on firstLoad; the dialog is non-cancelable with a
            // transparent background, and its content view is set after it is shown.
            if (firstLoad) {
                showOnlyChild(loadingLayout);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(final Void success) {

            super.onPostExecute(success);

            // The dialog is dismissed only when onPreExecute would have shown it.
            if (!firstLoad) {
                progressDialog.dismiss();
            }

            // Views are touched only while the fragment is attached; if it isn't, firstLoad also
            // stays unchanged.
            if (isAdded()) {

                // Qualified because the parameter named success hides the fragment field of the
                // same name.
                if (VisitorCheckedInFragment.this.success) {
                    showOnlyChild(contentLayout);
                    refreshLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    messageLayout.setVisibility(View.GONE);

                    // The first page creates the adapter and click handler over the shared list;
                    // later pages only notify the existing adapter.
                    if (lastId == 0) {

                        try {
                            if (getActivity() != null) {
                                visitorAdapter = new VisitorAdapter(getActivity(),
                                        visitors, R.layout.list_single_resident_visitor_item,
                                        new String[]{}, new int[]{});

                                listView.setAdapter(visitorAdapter);

                                listView.setTextFilterEnabled(true);

                                visitorAdapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Clicks go ahead only while this shared flag is true, and
                                        // each accepted click clears it, so repeated taps open at
                                        // most one profile until the flag is set again.
                                        if (CommonUtilities.isAdvertisementReady) {
                                            CommonUtilities.isAdvertisementReady = false;

                                            @SuppressWarnings("unchecked")
                                            HashMap<String, String> visitor = (HashMap<String, String>) visitorAdapter.getItem(position);
                                            String id1 = visitor.get("visitorId");
                                            String regFormType = visitor.get("regFormType");
                                            String visitorType = visitor.get("visitorType");

                                            // Open the visitor profile
                                            Fragment details = new VisitorProfileFragment();
                                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                            Bundle args = new Bundle();
                                            // The profile gets the visitor id, this screen as
                                            // caller, and fromRoot. The parent is hidden and the
                                            // step goes on the back stack so Back returns here.
                                            args.putString("ID", id1);
                                            args.putString("caller", "VisitorCheckedIn");
                                            args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                            details.setArguments(args);

                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            ft.hide(getParentFragment());
                                            ft.add(R.id.frame_container, details);
                                            ft.addToBackStack("VisitorCheckedInFragment");
                                            ft.commit();

                                        } else {
                                            Log.d("VisitorCheckedIn", "flag disable");
                                        }
                                    }
                                });
                            }
                        }catch (Exception e){
                            Log.e("VisitorCheckedIn", "Error :" + e.getMessage());
                        }


                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }

                    // Re-enables the scroll trigger for the next page.
                    loadingMore = false;
                } else {
                    // On a "No Record" failure with nothing loaded, the empty-state message is
                    // shown; if rows are already loaded, a toast reports that there are no more.
                    // Other errors leave the screen as it is.
                    if (response.get("error").equals("No Record")) {
                        if (totalLoaded == 0) {
                            showOnlyChild(messageLayout);
                            refreshLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            messageLayout.setVisibility(View.VISIBLE);

                            // After a search, the no-results message replaces the no-visitors
                            // message and the invite button is hidden.
                            if (searchPerformed) {
                                messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                                preRegisterButton.setVisibility(View.GONE);
                            } else {
                                messageText.setText(getResources().getString(R.string.txt_no_invited_visitor));
                            }

                        } else {
                            // Every call in this class passes a limit of 20, so this toast always
                            // appears.
                            if (limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visitor), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // Later loads switch to the progress dialog.
                firstLoad = false;
            }
        }
    }
}
