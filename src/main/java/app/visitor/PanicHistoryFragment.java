/*
 * Shows the signed-in user's panic event history as a paged list. The list can be searched by
 * event type and date range, and tapping a row opens that event's details. onCreate reads the
 * session token, and onCreateView wires the views and starts the first load. Every load (first
 * view, search, swipe refresh, scrolling to the end) goes through loadPanicEvents, which starts a
 * PanicHistoryTask. The task sends the request off the main thread and fills the shared panicList
 * and counters; its onPostExecute either builds a PanicHistoryAdapter over panicList (offset 0) or
 * notifies the existing adapter. Paging state and search values are fragment fields shared by the
 * listeners and the task, so each search or refresh resets them before loading.
 */
package app.visitor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.visitor.favourite.ResidenceHomeBottomMenuFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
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

/**
 * Accepts an optional "FRAGMENT_FROM" argument, which it only passes on to the details screen as
 * "FRAGMENT_FROM_ROOT".
 */
public class PanicHistoryFragment extends Fragment {

    /**
     * Used as the log tag, as the back-stack name and as the FRAGMENT_FROM value handed to the
     * details screen.
     */
    private static final String TAG = PanicHistoryFragment.class.getSimpleName();
    private SessionManager session;
    private ListView historyList;
    private Spinner filterSpinner;
    private EditText fromDateEdit, toDateEdit;
    private LinearLayout arrowDownLayout, arrowUpLayout, searchLayout;
    private Button searchButton;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noHistoryLayout, loadingLayout;
    private TextView noResultText;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Date last chosen in either picker (month zero-based, as DatePicker gives it). The from-date
     * picker sets these fields. The to-date picker reads them as its start and minimum and then
     * overwrites them, so reopening the to-date picker starts from the last to-date picked.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private View overlayView;

    private PanicHistoryAdapter adapter;

    /**
     * Sent as sAction. The task compares its own copy to this field by reference before parsing
     * the data array.
     */
    private String action = "getMyPanicEvents";
    private String token = "";
    private String userType = "";
    private String fromRoot = "";
    private String panicJson;
    /**
     * Results of the most recent request, written in PanicHistoryTask.doInBackground and read in
     * onPostExecute; each new task overwrites them.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    boolean success;
    /**
     * A single parameter set shared by every task; each request puts the same keys again before
     * sending.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Set once the search button is pressed; onPostExecute uses it to decide the empty-history
     * text.
     */
    private boolean searchPerformed = false;
    private String filterType = "", searchKeyword = "";
    private String fromDate = "", toDate = "";
    /**
     * "first" shows the inline loading indicator; any other value (the code passes "second") uses
     * a progress dialog instead.
     */
    private String loadMode = "first";
    private String selectedMonthName;
    private String[] filterItems = null;
    /**
     * Backing list of the adapter. Each row map holds the panicId, eventType, location and
     * panicStart strings.
     */
    ArrayList<HashMap<String, Object>> panicList = new ArrayList<>();
    /**
     * lastId is the offset of the next page, stepped by 20. loadedCount sums the entries received
     * since the last reset and gates scroll paging.
     */
    int lastId = 0, loadedCount;
    /**
     * Stops a second page load from starting while one is running; it is cleared after a
     * successful response.
     */
    Boolean loadingMore = false;

    public PanicHistoryFragment() {
        ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before getUserDetails, which supplies the token sent with every request and
        // the user type.
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        HashMap<String, String> mHashMap = session.getUserDetails();
        token = mHashMap.get("token");
        String userId = mHashMap.get("userid");
        String companyId = mHashMap.get("companyid");
        userType = mHashMap.get("usertype");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Kept only to forward to PanicEventDetailsFragment as FRAGMENT_FROM_ROOT.
            fromRoot = bundle.getString("FRAGMENT_FROM");
            Log.d(TAG, "bundle: " + bundle);
        }
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
        } else {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency_personal_history, container, false);

        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contact_loading);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        historyList = (ListView) rootView.findViewById(R.id.lvHistory);
        arrowDownLayout = (LinearLayout) rootView.findViewById(R.id.ll_arrow_down);
        arrowUpLayout = (LinearLayout) rootView.findViewById(R.id.ll_arrow_up);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_search);
        filterSpinner = (Spinner) rootView.findViewById(R.id.spin_filterby);
        fromDateEdit = (EditText) rootView.findViewById(R.id.edt_first_date);
        toDateEdit = (EditText) rootView.findViewById(R.id.edt_last_date);
        searchButton = (Button) rootView.findViewById(R.id.btn_search);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        noHistoryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_emergency_history);
        noResultText = (TextView) rootView.findViewById(R.id.tv_no_result);
        overlayView = rootView.findViewById(R.id.vw_black);

        // The spinner needs its adapter before the search handler calls getSelectedItem and
        // setSelection(0).
        setupFilterSpinner();
        TextView txtTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        String head = getResources().getString(R.string.txt_emergency_history);
        txtTitle.setText(head);
        // The shared toolbar layout is adapted here: the add icon is hidden and the back button
        // shown.
        ImageView iconAdd = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        Drawable drawable2 = ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black);
        iconAdd.setBackground(drawable2);
        iconAdd.setVisibility(View.GONE);
        ImageButton backIntent = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        backIntent.setVisibility(View.VISIBLE);
        backIntent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With entries on the back stack, back just pops the top one. Otherwise it
                // replaces the container with the residence home fragment and then clears the back
                // stack through popBackStack().
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.hide(PanicHistoryFragment.this);
                    transaction.commit();
                    popBackStack();
                }
            }
        });
        // Expands the search panel: the down arrow gives way to the up arrow, and the dim overlay
        // covers the list.
        arrowDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                arrowUpLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);

                searchLayout.setVisibility(View.VISIBLE);

                overlayView.setVisibility(View.VISIBLE);
            }
        });
        // Collapses the search panel and overlay and shows the down arrow again.
        arrowUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.GONE);
            }
        });
        // Picker 1 sets the from-date. Picker 2 sets the to-date, which cannot be earlier than the
        // date last picked.
        fromDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();
            }
        });
        toDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;
                searchPerformed = true;
                fromDate = fromDateEdit.getText().toString();
                // Text reading "NULL" is treated the same as an empty field.
                if (fromDate.equals(null) || fromDate.equals("") || fromDate.equals("NULL")) {
                    fromDate = "";
                }
                toDate = toDateEdit.getText().toString();
                if (toDate.equals(null) || toDate.equals("") || toDate.equals("NULL")) {
                    toDate = "";
                }
                // The placeholder first item means no event-type filter, so an empty sEventType is
                // sent.
                filterType = filterSpinner.getSelectedItem().toString();
                if (filterType.equalsIgnoreCase(getResources().getString(R.string.txt_filter_by))) {
                    filterType = "";
                }
                // A from-date requires a to-date. A to-date alone is accepted and sent with an
                // empty from-date.
                if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate)) {
                    focusView = toDateEdit;
                    cancel = true;
                    toDateEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                }
                // Focus moves to the to-date field so its error is shown; no request is made.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.GONE);
                    // The fields hold "dd MMM yyyy" text, but the request wants yyyy-MM-dd; for
                    // example, "05 Mar 2024" becomes "2024-03-05".
                    if (!fromDate.equals("")) {
                        fromDate = convertDate(fromDate);
                    }
                    if (!toDate.equals("")) {
                        toDate = convertDate(toDate);
                    }
                    // A search restarts at offset 0, so onPostExecute binds a fresh adapter
                    // instead of notifying the old one.
                    panicList.clear();
                    lastId = 0;
                    loadedCount = 0;
                    loadPanicEvents(0, 20, "MY", filterType, searchKeyword, fromDate, toDate, "second");
                }

                // Runs even when validation fails, so the form always resets, and the to-date
                // field stays disabled until a from-date is picked again. The values read above
                // stay in fromDate, toDate and filterType, which later refreshes and page loads
                // reuse.
                fromDateEdit.setText("");
                toDateEdit.setText("");
                toDateEdit.setEnabled(false);
                filterSpinner.setSelection(0);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // These are the same network and device checks as in loadPanicEvents, repeated
                // here so a failure also stops the swipe indicator.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        refreshLayout.setRefreshing(true);
                        panicList.clear();
                        lastId = 0;
                        loadedCount = 0;
                        CommonUtilities.isLoggedInFlag = false;
                        loadPanicEvents(lastId, 20, "MY", filterType, searchKeyword, fromDate, toDate, "second");
                        // The task runs in the background, so the swipe indicator is dropped right
                        // after starting it. The progress dialog opened in onPreExecute covers the
                        // load instead.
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
        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging is considered only when loadedCount covers every row the list holds and
                // the list is longer than what fits on screen.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    // The next page loads when the last row is visible and the row count is a
                    // whole multiple of the page size of 20. With 20 rows, 8 visible and the first
                    // visible at 12, 12 + 8 = 20 triggers a load at offset 20. With 35 rows, 35 %
                    // 20 is 15, so paging stops because the last page came back short.
                    boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && ((totalItemCount % 20) == 0);
                    if (loadMore && !loadingMore) {
                        loadingMore = true;
                        // The field advances by the page size and is sent as iLastId.
                        lastId = lastId + 20;
                        loadPanicEvents(lastId, 20, "MY", filterType, searchKeyword, fromDate, toDate, "second");
                    }
                }
            }
        });
        // The initial load passes loadMode "first", so progress shows in the inline indicator
        // rather than a dialog.
        panicList.clear();
        lastId = 0;
        loadedCount = 0;
        loadPanicEvents(lastId, 20, "MY", filterType, searchKeyword, fromDate, toDate, loadMode);
        return rootView;
    }

    /**
     * Pops back to and including the bottom entry, which empties the whole back stack.
     */
    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
                /* content can differ depending on your implementation
                 * but the whole point is pass the "first" id to popBackStack()*/
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void setupFilterSpinner() {
        // Index 0 is the placeholder label. Indexes 1 to 4 are the event types sent as sEventType
        // when chosen.
        filterItems = new String[5];
        filterItems[0] = getResources().getString(R.string.txt_filter_by);
        filterItems[1] = getResources().getString(R.string.txt_general);
        filterItems[2] = getResources().getString(R.string.txt_ambulance);
        filterItems[3] = getResources().getString(R.string.txt_fire);
        filterItems[4] = getResources().getString(R.string.txt_burglary);

        // The selection is read only when search is pressed, so this listener does nothing.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, filterItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // The placeholder is rendered as a zero-height GONE view. It therefore shows as
                // the closed spinner's label but cannot be picked from the drop-down.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // convertView is passed as null so a recycled zero-height placeholder view is
                    // never reused for a real item.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);
    }

    /**
     * Left-pads to two digits: 5 gives "05" and 12 gives "12". Years pass through unchanged.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Returns the from-date picker for id 1, the to-date picker for id 2, and null for any other
     * id.
     */
    protected Dialog createDatePickerDialog(int id) {
        DatePickerDialog dialog;
        switch (id) {
            case 1:
                try {
                    // The from-date picker opens on today's date.
                    final Calendar calendar = Calendar.getInstance();
                    int yy = calendar.get(Calendar.YEAR);
                    int mm = calendar.get(Calendar.MONTH);
                    int dd = calendar.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(getActivity(), firstDateListener, yy, mm, dd);
                    dialog.getDatePicker();
                    Calendar.getInstance();
                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), firstDateListener, selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                try {
                    // The set call leaves the calendar on the last picked year, month and day at
                    // the current time of day, and that becomes the picker's minimum. For example,
                    // after picking 10 Mar 2024 as the from-date, the to-date picker opens there
                    // and earlier days are disabled.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DAY_OF_MONTH, selectedDay);
                    calendar.set(selectedYear, selectedMonth, selectedDay);
                    dialog = new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                    dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                    return dialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, selectedYear, selectedMonth, selectedDay);
                }
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            // monthOfYear is zero-based, so adding 1 gives 1 to 12 for DateUtils2.getMonthName.
            selectedMonthName = DateUtils2.getMonthName(selectedMonth + 1);

            // Builds the text that convertDate later parses as "dd MMM yyyy". DateFormat.parse
            // stops after the pattern, so the trailing space is ignored.
            String dtSet = pad(selectedDay) + " " + selectedMonthName + " " + pad(selectedYear) + " ";
            fromDateEdit.setText(dtSet);
            // The to-date field is enabled only after a from-date exists, so the to-date picker
            // always has a starting point in selectedYear, selectedMonth and selectedDay.
            toDateEdit.setEnabled(true);
        }
    };
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            selectedMonthName = DateUtils2.getMonthName(selectedMonth + 1);

            String toDateSet = pad(selectedDay) + " " + selectedMonthName + " " + pad(selectedYear) + " ";
            toDateEdit.setText(toDateSet);
        }
    };

    /**
     * Parses "dd MMM yyyy" with English month names and formats it as "yyyy-MM-dd". If the text
     * cannot be parsed, it prints the stack trace and returns null.
     */
    public static String convertDate(String date) {
        SimpleDateFormat dateInputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat dateOutputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String toDate = null;
        try {
            Date sdate = dateInputFormat.parse(date);
            toDate = dateOutputFormat.format(sdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return toDate;
    }

    /**
     * Every load goes through here. lastId is the row offset, limit the page size and type is
     * passed as "MY". An empty eventType, keyword or date means no filter on that field.
     */
    public void loadPanicEvents(int lastId, int limit, String type, String eventType, String mKeyword, String fromDt, String toDt, String loadMode) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // Closes any progress dialog still open before the task's onPreExecute may open a
                // new one.
                CommonUtilities.dismissProgressDialog();
                new PanicHistoryTask(action, token, lastId, limit, type, eventType, mKeyword, fromDt, toDt, loadMode).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }

    }


    /**
     * One task is made per request. It keeps its own copies of the request values but hands its
     * results back through fragment fields.
     */
    public class PanicHistoryTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token, type, eventType, keyword, searchFrom, searchTo, loadMode;
        private final int lastId, limit;
        WebServiceClient apiClient = new WebServiceClient();

        PanicHistoryTask(String action, String token, int lastId, int limit, String type, String eventType, String keyword, String searchFrom, String searchTo, String loadMode) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.type = type;
            this.eventType = eventType;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.loadMode = loadMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute() runs this on the calling thread before the request, using the same
            // loadMode test that onPostExecute repeats.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Fills the shared requestParams again for this request before sending.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);
            requestParams.putString("sType", type);
            requestParams.putString("sEventType", eventType);
            requestParams.putString("sKeyword", keyword);
            requestParams.putString("sSearchFrom", searchFrom);
            requestParams.putString("sSearchTo", searchTo);
            response = apiClient.send(requestParams);
            // Boolean.parseBoolean treats anything other than "true", ignoring case, as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Each successful response replaces the list contents, so the list holds only
                    // the latest page while loadedCount keeps the running total.
                    panicList.clear();
                    // This is a reference comparison. It holds because the task is built from this
                    // very field through loadPanicEvents.
                    if (this.action == PanicHistoryFragment.this.action) {
                        // "data" is a JSON array whose entries each carry a "panic" field holding
                        // another JSON object as a string.
                        dataArray = new JSONArray("" + response.get("data").toString());
                        // Counts every entry, including those skipped below for an empty panic.
                        loadedCount = loadedCount + dataArray.length();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject newJsonObject = dataArray.getJSONObject(i);
                            String pPanic = newJsonObject.getString("panic");
                            // An entry with an empty panic string produces no row.
                            if (!pPanic.equalsIgnoreCase("")) {
                                panicJson = newJsonObject.getString("panic");
                                JSONObject panicObject = new JSONObject(panicJson);
                                String panicId = panicObject.getString("panicId");
                                String eventType = panicObject.getString("eventType");
                                String location = panicObject.getString("location");
                                String panicTime = panicObject.getString("panicStart");
                                HashMap<String, Object> map = new HashMap<String, Object>();

                                map.put("panicId", panicId);
                                map.put("eventType", eventType);
                                map.put("location", location);
                                map.put("panicStart", panicTime);
                                panicList.add(map);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops parsing at that point. Rows added before it stay in
                    // the list, and success stays true.
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);
            // Closes whichever indicator onPreExecute opened for the same loadMode.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            // Views are touched only while the fragment is still attached; a result that arrives
            // after detaching changes nothing on screen.
            if (isAdded()) {
                if (success) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    noHistoryLayout.setVisibility(View.GONE);
                    // Offset 0 means a first load, search or refresh, so a new adapter is bound.
                    // Later pages only notify the existing adapter that the list changed.
                    if (this.lastId == 0) {
                        Log.d("Sam", String.valueOf(dataArray.length()));
                        try {
                            if (getActivity() != null) {
                                adapter = new PanicHistoryAdapter(getActivity(),
                                        panicList, R.layout.list_personal_emergency_history,
                                        new String[]{},
                                        new int[]{});

                                historyList.setAdapter(adapter);
                                historyList.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();
                                // Opens PanicEventDetailsFragment on top of the parent fragment,
                                // passing the row's id, the capitalised event type and both origin
                                // tags. It is added to the back stack under TAG so back returns
                                // here.
                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                        try {
                                            // Row maps hold only String values, so reading them as
                                            // Strings works despite the map's Object value type.
                                            HashMap<String, String> infoMap = (HashMap<String, String>) adapter.getItem(position);
                                            final String panicId = infoMap.get("panicId");
                                            final String eventType = CommonUtilities.capitalizeFirst(infoMap.get("eventType"));
                                            Fragment fragment = new PanicEventDetailsFragment();
                                            Bundle args = new Bundle();
                                            args.putString("FRAGMENT_FROM", TAG);
                                            args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                                            args.putString("PanicId", panicId);
                                            args.putString("EventType", eventType);
                                            fragment.setArguments(args);
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.add(R.id.frame_container, fragment);
                                            transaction.hide(getParentFragment());
                                            transaction.addToBackStack(TAG);
                                            transaction.commit();
                                            // Collapses an open search panel so it is closed when
                                            // the user comes back.
                                            if (arrowUpLayout.getVisibility() == View.VISIBLE) {
                                                arrowDownLayout.setVisibility(View.VISIBLE);
                                                arrowUpLayout.setVisibility(View.GONE);
                                                searchLayout.setVisibility(View.GONE);
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                            Log.e(TAG, "Index out of bound Error :" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error :" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    loadingMore = false;

                } else {
                    // The empty state appears only when no entry has arrived since the last reset;
                    // a failed later page leaves the current list on screen.
                    if (loadedCount == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        // Both branches show the empty layout. Only a load made before any search
                        // replaces its text with txt_no_search_emergency_history.
                        if (searchPerformed) {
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
     * Binds each row map to the three TextViews of list_personal_emergency_history itself. The
     * empty from/to arrays leave SimpleAdapter's own binding unused, while it still provides
     * getCount and getItem over panicList.
     */
    public class PanicHistoryAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        public LayoutInflater inflater = null;

        public PanicHistoryAdapter(Context context, List<? extends Map<String, ?>> data,
                                   int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            ImageLoader.getInstance();
            ArrayList<HashMap<String, String>> notificationList = new ArrayList<>();
            this.context = context;
            ArrayList<HashMap<String, Object>> mContactList = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the view's tag. Any exception
         * while binding is logged, and the view is returned as it stands.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_personal_emergency_history, null);
                    holder = new ViewHolder();
                    holder.timeText = (TextView) convertView.findViewById(R.id.tv_time_date);
                    holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                    holder.eventTypeText = (TextView) convertView.findViewById(R.id.tv_event_type);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> vHashgroup = (HashMap<String, Object>) getItem(position);
                String panicId = (String) vHashgroup.get("panicId");
                String eventType = (String) vHashgroup.get("eventType");
                String location = (String) vHashgroup.get("location");
                String panicTime = (String) vHashgroup.get("panicStart");
                // Capitalised for display the same way as the value passed to the details screen.
                String eventTypeText = CommonUtilities.capitalizeFirst(eventType);

                holder.timeText.setText(panicTime);
                holder.addressText.setText(location);
                holder.eventTypeText.setText(eventTypeText);

            } catch (Exception e) {
                Log.e(TAG, "Error :" + e.getMessage());

            }
            return convertView;
        }

        /**
         * Caches a row's three TextViews so findViewById runs only when the row is first inflated.
         */
        private class ViewHolder {
            TextView timeText, addressText, eventTypeText;

        }
    }

}
