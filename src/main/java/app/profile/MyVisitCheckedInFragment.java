/*
 * Shows the signed-in user's visits whose status is CHECKED_IN as a paged list, fetched from the
 * web service 20 rows at a time. onCreateView wires the views, the search panel, the date pickers,
 * pull-to-refresh and scroll paging, then starts the first fetch. Every fetch goes through
 * fetchVisits, which starts a SearchVisitsTask. That task appends parsed rows to the shared
 * visitList and adds them to totalCount in the background, then shows the list, the empty message
 * or a toast on the UI thread. A search or refresh must clear visitList and reset lastId and
 * totalCount before fetching, so that the task sees offset 0 and builds a new adapter.
 */
package app.profile;

import android.app.Activity;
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

import app.adapter.ResidentVisitorAdapter;
import app.neighbourhood.search.SearchNeighbourhoodFragment;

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
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVisitCheckedInFragment extends Fragment {

    private LinearLayout messageLayout;
    private TextView messageText;
    private ListView visitListView;
    ResidentVisitorAdapter visitAdapter;
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private LinearLayout arrowDownLayout;
    private LinearLayout searchLayout;
    private EditText searchInput,firstDateInput,lastDateInput;
    private ImageView arrowDownImage,arrowUpImage;
    private String token="";
    private String userType="";
    private String searchKeyword="";
    private String searchFrom="";
    private String searchTo="";
    /**
     * Sent to the server as sType on every request, so only visits with this status are listed.
     */
    private String visitStatus="CHECKED_IN";
    /**
     * Taken from the FRAGMENT_FROM_ROOT argument and passed on unchanged to the visit detail
     * screen.
     */
    private String fromRoot = "";
    /**
     * Replaced with a new instance at the start of each task's doInBackground, so values from an
     * earlier request are not carried over.
     */
    MultipartParams requestParams = new MultipartParams();
    String errorMessage;
    /**
     * Written by the background task and read in its onPostExecute; it holds the result of the
     * most recent response.
     */
    boolean success;
    JSONArray dataArray;
    HashMap<String, Object> responseMap;
    /**
     * Number of rows received since the last reset. It is not the server's total. The scroll
     * listener compares it with the list's item count, and the No Record branch uses zero to mean
     * nothing was found at all.
     */
    int totalCount;
    private Button searchButton,preRegisterButton;
    /**
     * Cleared at the end of the first onPostExecute, whatever the outcome.
     */
    boolean firstLoad = true;
    private View blackOverlay;
    private LinearLayout contactParent;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set by the first search and never cleared in this class, so every later empty result shows
     * the search wording.
     */
    private boolean isSearching = false;

    /**
     * Backing list of the adapter. It is filled by the background task and cleared before each
     * search or refresh, so the same list object stays bound across pages.
     */
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();
    ArrayList<HashMap<String,Object>> priorityList = new ArrayList<>();
    /**
     * Row offset of the next page request. It is 0 for the first page and grows in steps of 20 as
     * the user scrolls.
     */
    int lastId=0;
    /**
     * Keeps the scroll listener from starting a second page request while one is pending; it goes
     * back to false after a successful response.
     */
    Boolean loadingMore = false;
    public MyVisitCheckedInFragment() {
    }

    private static final int DATE_DIALOG_ID = 1;
    private static final int DATE_DIALOG_ID2 = 2;
    private int selectedYear,selectedMonth,selectedDay;
    private String selectedMonthName;
    /**
     * Pads to at least two characters: 7 gives "07" and 12 stays "12". Years pass through
     * unchanged.
     */
    private static String formatTwoDigits(int value) {
        return value >= 10 ? String.valueOf(value) : "0" + String.valueOf(value);
    }

    private DatePickerDialog.OnDateSetListener firstDateListener;
    private DatePickerDialog.OnDateSetListener lastDateListener;

    {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Both listeners store the picked date in the shared selected fields, and the last-date
        // picker later reads them. DatePicker months are zero-based, hence the +1 before the month
        // name lookup. The text ends with a space, which toIsoDate's parse ignores.
        firstDateListener =   new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int month, int day) {

                selectedYear = year;
                selectedMonth = month;
                selectedDay = day;
                selectedMonthName = DateUtils2.getMonthName(selectedMonth+1);
                firstDateInput.setText(formatTwoDigits(selectedDay) + " " + (selectedMonthName)  + " " + formatTwoDigits( selectedYear) + " ");
            }
        };
        lastDateListener =   new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int month, int day) {

                selectedYear = year;
                selectedMonth = month;
                selectedDay = day;
                selectedMonthName = DateUtils2.getMonthName(selectedMonth+1);
                lastDateInput.setText(formatTwoDigits(selectedDay) + " " + (selectedMonthName)  + " " + formatTwoDigits( selectedYear) + " ");
            }
        };
    }

    /**
     * Builds a date picker for the given id: 1 for the start date, 2 for the end date. Any other
     * id returns null, and the click handlers call show() on the result.
     */
    protected Dialog createDatePickerDialog(int id) {
        DatePickerDialog datePickerDialog = null;

        try {
            switch (id) {
                case DATE_DIALOG_ID:
                    // The start-date picker opens on today's date with no range limit.
                    final Calendar today = Calendar.getInstance();

                    int mYear = today.get(Calendar.YEAR);
                    int mMonth = today.get(Calendar.MONTH);
                    int mDay = today.get(Calendar.DAY_OF_MONTH);
                    datePickerDialog =  new DatePickerDialog(getActivity(),firstDateListener, mYear,mMonth,mDay);
                    DatePicker datePicker= datePickerDialog.getDatePicker();

                    final Calendar maxNextYear = Calendar.getInstance();
                    break;

                case DATE_DIALOG_ID2:
                    // The end-date picker opens on the last date chosen in either picker and
                    // cannot go earlier than it. The final set call fixes the calendar's date, so
                    // the adds before it have no effect on the minimum.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, selectedYear);
                    calendar.add(Calendar.MONTH, selectedMonth);
                    calendar.add(Calendar.DAY_OF_MONTH, selectedDay);
                    calendar.set(selectedYear, selectedMonth, selectedDay);

                    datePickerDialog =  new DatePickerDialog(getActivity(),lastDateListener, selectedYear,selectedMonth, selectedDay);
                    DatePicker dailyPicker= datePickerDialog.getDatePicker();

                    dailyPicker.setMinDate(calendar.getTimeInMillis());
                    break;
            }
            return datePickerDialog;
        }catch (Exception e){
            switch (id) {
                case DATE_DIALOG_ID:
                    datePickerDialog =  new DatePickerDialog(getActivity(),firstDateListener, selectedYear,selectedMonth, selectedDay);
                    break;
                case DATE_DIALOG_ID2:
                    datePickerDialog =  new DatePickerDialog(getActivity(),lastDateListener, selectedYear,selectedMonth, selectedDay);
                    break;
            }
            return datePickerDialog;
        }
    }

    /**
     * Turns text in the "dd MMM yyyy" form with English month abbreviations into "yyyy-MM-dd".
     * parse reads from the start and ignores trailing text such as the pickers' final space. Text
     * that cannot be parsed returns null.
     */
    public static String toIsoDate(String date) {
        SimpleDateFormat infmt = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
         SimpleDateFormat outfmt = new SimpleDateFormat( "yyyy-MM-dd",  Locale.ENGLISH);
        String result = null;

         try {
             result = outfmt.format(infmt.parse(date));
         } catch (ParseException e) {
             e.printStackTrace();
         }
        return result;
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkLogin runs before the stored details are read; token and userType are kept for
        // every request and broadcast.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();
        HashMap<String, String> userDetails = sessionManager.getUserDetails();
        token = userDetails.get("token");
        String userID = userDetails.get("userid");
        String companyID = userDetails.get("companyid");
        userType = userDetails.get("usertype");

        Bundle fragArgs = this.getArguments();
        if (fragArgs != null) {
            fromRoot = fragArgs.getString("FRAGMENT_FROM_ROOT");
        }
        Log.d("MyVisitCheckedIn", "fragment from root: "+fromRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout and keeps the views used by the search panel, the list and the empty
        // message. It then wires the listeners and starts the first page fetch, with lastId 0 and
        // empty filters.
        View rootView = inflater.inflate(R.layout.fragment_visitor_registration_approval, container,false);

        messageLayout = (LinearLayout) rootView.findViewById(R.id.linear_msg);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        visitListView = (ListView) rootView.findViewById(R.id.listView);
        arrowDownLayout = (LinearLayout)rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout)rootView.findViewById(R.id.vh_ll_search);
        LinearLayout eventListingLayout = (LinearLayout)rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = (EditText)rootView.findViewById(R.id.vh_edt_input_search);
        AVLoadingIndicatorView visitorLoadingIndicator = rootView.findViewById(R.id.loading_indicator);
        contactParent = rootView.findViewById(R.id.ll_contact_parent);
        contentLayout = rootView.findViewById(R.id.linear_show);
        blackOverlay = rootView.findViewById(R.id.vw_black);

        RelativeLayout  contactLoadingLayout = (RelativeLayout)rootView.findViewById(R.id.rl_contact_loading);

        searchButton = (Button)rootView.findViewById(R.id.vh_btn_search);
        // Runs the search and then hides the soft keyboard. Any exception only shows a toast and a
        // log entry.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    performSearch("Search", v);
                    hideKeyboard(v);
                }catch (Exception e){
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitCheckedIn", "Error :"+e);
                }
            }
        });

        searchInput.setHint(getResources().getString(R.string.txt_search_name));
        firstDateInput = (EditText) rootView.findViewById(R.id.vh_edt_first_date);
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the id that makes createDatePickerDialog build the start-date picker.
                createDatePickerDialog(1).show();
            }
        });

        lastDateInput = (EditText) rootView.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the id that makes createDatePickerDialog build the end-date picker,
                // limited to dates from the stored selection on.
                createDatePickerDialog(2).show();
            }
        });

        arrowDownImage = (ImageView)rootView.findViewById(R.id.vh_in_arrow_down);
        arrowDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search panel and the dimming overlay, and hides the arrow that opened
                // them; the up arrow below does the opposite.
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                blackOverlay.setVisibility(View.VISIBLE);
            }
        });


        arrowUpImage = (ImageView)rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.GONE);
            }
        });

        // Replaces the click listener set above with one that behaves the same.
        searchButton = (Button)rootView.findViewById(R.id.vh_btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    performSearch("Search", v);
                    hideKeyboard(v);
                }catch (Exception e){
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("MyVisitCheckedIn", "Error :"+e);
                }
            }
        });


        preRegisterButton = (Button)rootView.findViewById(R.id.btn_pre_register);

        preRegisterButton.setText(getString(R.string.txt_pre_registration_now));
        // Opens the neighbourhood search screen over the parent fragment and puts the change on
        // the back stack, so Back returns here. The broadcast runs first, with the user type.
        preRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.sendDisplayMessageBroadcast(getActivity(),userType);
                Fragment fragment;
                FragmentTransaction fragmentTransaction;
                fragment = new SearchNeighbourhoodFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MyVisitCheckedIn");
                fragment.setArguments(args);
                fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(getParentFragment());
                fragmentTransaction.addToBackStack("MyVisitCheckedIn");
                fragmentTransaction.commit();

            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        // A refresh keeps the current filters but clears the list and paging counters, so the
        // response is handled as a first page and a new adapter is built.
        swipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //refresh page
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        swipeRefresh.setRefreshing(true);
                        visitList.clear();
                        lastId=0;
                        totalCount=0;
                        fetchVisits(0,20,searchKeyword,searchFrom,searchTo);
                        CommonUtilities.isLoggedInFlag=false;
                        swipeRefresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissAlertDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(),message,false);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissAlertDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(),message,false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        visitListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

                // Parameters are first visible position, visible count and total item count. A
                // page is requested only when the list is longer than the screen, the last row is
                // visible, and the count is a nonzero multiple of 20. Example: 20 rows, 8 visible,
                // first visible 12 gives 12 + 8 = 20, so offset 20 is fetched. If that page brings
                // 13 rows, the count of 33 is not a multiple of 20 and paging stops.
                if(totalCount >= i3){
                    if (i3 > i2 && i + i2 == i3) {
                        if (i3 != 0 && i3 % 20 == 0) {

                            //append data
                            if (!loadingMore) {
                                loadingMore = true;
                                lastId = lastId + 20;
                                fetchVisits(lastId,20,searchKeyword,searchFrom,searchTo);
                            }
                        }
                    }
                }

            }
        });

        fetchVisits(lastId,20,searchKeyword,searchFrom,searchTo);

        return rootView;
    }

    /**
     * Hides the soft keyboard for the window the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides every child of the contact container, then shows the given view, so one panel is
     * visible at a time.
     */
    private void showContactPanel(View view) {
        int childCount = contactParent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = contactParent.getChildAt(i);
            childView.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a task only when the network is available and the host can be reached. Otherwise it
     * shows a dialog and nothing is fetched, so the list and counters keep whatever the caller
     * set.
     */
    private void fetchVisits(int index, int numberOfRecords, String searchKeyWord,String searchFrom,String searchTo) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                // Arguments are passed in the constructor's order: action, token, status type,
                // keyword, dates, then offset and page size.
                SearchVisitsTask visitTask = new SearchVisitsTask("getMyVisits2", token,visitStatus,searchKeyWord,searchFrom,searchTo,index,numberOfRecords);
                visitTask.execute();
            }else{
                CommonUtilities.dismissAlertDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(),message,false);
            }
        }else{
            CommonUtilities.dismissAlertDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(),errorMessage,false);
        }
    }

    /**
     * Only the "Search" action does anything. A start date without an end date marks the end field
     * and stops; an end date on its own is accepted.
     */
    public void performSearch(String action, View view) {
        if(action.equals("Search")){
            isSearching = true;
            //reset errors
            firstDateInput.setError(null);
            lastDateInput.setError(null);

            EditText focusView = null;

            searchKeyword = searchInput.getText().toString();
            searchFrom = firstDateInput.getText().toString();
            searchTo = lastDateInput.getText().toString();

            boolean cancel = false;
            if(!TextUtils.isEmpty(searchFrom) && TextUtils.isEmpty(searchTo)){
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt search and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Hide the search panel and run the search.

                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.GONE);
                // Empty dates are sent as empty strings. Filled ones go to yyyy-MM-dd and become
                // null if they cannot be parsed.
                if(!searchFrom.equals("")){
                    searchFrom = toIsoDate(searchFrom);
                }

                if(!searchTo.equals("")){
                    searchTo = toIsoDate(searchTo);
                }

                // The keyword is upper-cased before it is sent and stored.
                searchKeyword = searchKeyword.toUpperCase();
                // The list and paging counters are reset so the results replace the old rows.
                visitList.clear();
                lastId = 0;
                totalCount = 0;
                fetchVisits(0,20,searchKeyword,searchFrom,searchTo);
                // Clearing the inputs leaves the stored filter fields unchanged, so scroll paging
                // and refresh go on using this search.
                firstDateInput.setText("");
                lastDateInput.setText("");
                searchInput.setText("");

            }
        }
    }

    /**
     * One page request. doInBackground sends the request and parses the rows into the fragment's
     * shared fields. onPostExecute then updates the views on the UI thread. Inside this class,
     * lastId and limit are the task's own offset and page size, which hide the fragment field of
     * the same name.
     */
    private class SearchVisitsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String token;
        private final String type;
        private final String action;
        private final int lastId;
        private final int limit;
        private final String keyword;
        private final String searchFrom;
        private final String searchTo;

        SearchVisitsTask(String action, String token,String type,String keyword,String searchFrom,String searchTo,int lastId, int limit) {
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
            requestParams = new MultipartParams();
            requestParams.putString("sToken",token);
            requestParams.putString("sAction",action);
            requestParams.putString("sType",type);
            requestParams.putString("sKeyword",keyword);
            requestParams.putString("sSearchFrom",searchFrom);
            requestParams.putString("sSearchTo",searchTo);
            requestParams.putInt("iLimit",limit);
            requestParams.putInt("iLastId",lastId);

            // The response map is used through its success, data and error entries.
            responseMap = apiClient.send(requestParams);
            success =  Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // totalCount grows by the full array length before any row is parsed.
                    totalCount=totalCount+dataArray.length();

                    for(int i=0;i < dataArray.length();i++) {
                        JSONObject dataObj = null;

                        // Every listed key must be present. A missing one throws JSONException,
                        // which ends the loop and keeps only the rows added before it.
                        dataObj = dataArray.getJSONObject(i);
                        String visitorId = dataObj.getString("visitorId");
                        String regFormType = dataObj.getString("regFormType");
                        String visitorType = dataObj.getString("visitorType");
                        String residentName = dataObj.getString("residentName");
                        String residentGender = dataObj.getString("residentGender");
                        String residentPhoto = dataObj.getString("residentPhoto");
                        String visitType = dataObj.getString("visitType");
                        String status = dataObj.getString("status");
                        String qrCode = dataObj.getString("qrCode");
                        String visitDate = dataObj.getString("visitDate");
                        String visitTime = dataObj.getString("visitTime");
                        String checkIn = dataObj.getString("checkIn");
                        String checkOut = dataObj.getString("checkOut");

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("visitorId",visitorId);
                        map.put("regFormType",regFormType);
                        map.put("visitorType",visitorType);
                        map.put("residentName",residentName);
                        map.put("residentGender",residentGender);
                        map.put("residentPhoto",residentPhoto);
                        map.put("visitType",visitType);
                        map.put("status",status);
                        map.put("qrCode",qrCode);
                        map.put("visitDate",visitDate);
                        map.put("visitTime",visitTime);
                        map.put("checkIn",checkIn);
                        map.put("checkOut",checkOut);

                        // Appends to the adapter's list, so later pages extend the rows already
                        // shown.
                        visitList.add(map);

                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d("MyVisitCheckedIn", "Fail to catch json data. " );
                }
            } else {
                Log.e("MyVisitCheckedIn", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Shows the loading dialog only if none is open; it cannot be cancelled and has a
            // transparent window.
            if (progressDialog==null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // The loading dialog is dismissed and cleared before any outcome is handled, so the
            // next task can show a new one.
            if (progressDialog!=null){
                progressDialog.dismiss();
                progressDialog=null;
            }

            // Views are touched only while the fragment is still added to its activity.
            if (isAdded() && success){
                if (firstLoad) {
                    showContactPanel(contentLayout);
                }
                showContactPanel(contentLayout);
                swipeRefresh.setVisibility(View.VISIBLE);
                visitListView.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.GONE);

                // Offset 0 means a first page after load, search or refresh. A new adapter is
                // bound to visitList and the item click handler is set. Later pages only tell the
                // adapter that the list grew.
                if (lastId==0){
                    try{
                        visitAdapter = new ResidentVisitorAdapter(getActivity(),
                                visitList,R.layout.list_single_resident_visitor_item,
                                new String[] { },new int[] {});

                        visitListView.setAdapter(visitAdapter);
                        visitListView.setTextFilterEnabled(true);
                        visitAdapter.notifyDataSetChanged();

                        visitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A row opens only while CommonUtilities.isAdvertisementReady is
                                // true. The flag is cleared first, so further taps are ignored
                                // until other code sets it again.
                                if(CommonUtilities.isAdvertisementReady){
                                    CommonUtilities.isAdvertisementReady=false;
                                    CommonUtilities.sendDisplayMessageBroadcast(getActivity(),userType);
                                    HashMap<String,String> selectedItem=(HashMap)visitAdapter.getItem(position);
                                    String visitorId=(String) selectedItem.get("visitorId");

                                    Fragment fragment;
                                    FragmentManager fragmentManager;
                                    FragmentTransaction ft;

                                    // Opens the detail screen for the tapped visitor over the
                                    // parent fragment. It passes the visitor id, this caller's
                                    // name and fromRoot, and adds the change to the back stack.
                                    fragment = new VisitDetailFragment();
                                    fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle args = new Bundle();
                                    args.putString("ID",visitorId);
                                    args.putString("caller", "MyVisitCheckedFragment");
                                    args.putString("FRAGMENT_FROM_ROOT",fromRoot);
                                    fragment.setArguments(args);
                                    ft = fragmentManager.beginTransaction();
                                    ft.hide(getParentFragment());
                                    ft.add(R.id.frame_container, fragment);
                                    ft.addToBackStack("MyVisitCheckedIn");
                                    ft.commit();

                                }else{
                                    Log.d("MyVisitCheckedIn", "flag disable");
                                }
                            }
                        });



                    }catch (Exception e){
                        Log.e("MyVisitCheckedIn", "ERROR :"+e.getMessage());
                    }
                }else{
                    visitAdapter.notifyDataSetChanged();
                }

                // Paging can resume only after a successful page.
                loadingMore = false;
            }
            else if(isAdded() && !success){
                // Only the No Record error changes the screen; any other failure leaves the views
                // as they were.
                if(responseMap.get("error").equals("No Record")) {
                    Log.d("Jack",String.valueOf(totalCount));
                    // With no rows received since the last reset, the empty message replaces the
                    // list. Its text depends on whether a search has been run.
                    if(totalCount == 0){
                        showContactPanel(messageLayout);
                        swipeRefresh.setVisibility(View.VISIBLE);
                        visitListView.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.VISIBLE);

                        if (isSearching){
                            messageText.setText(getResources().getString(R.string.txt_no_check_in_search));
                            preRegisterButton.setVisibility(View.GONE);
                        }
                        else{
                            messageText.setText(getResources().getString(R.string.txt_no_invited_my_visit));
                            preRegisterButton.setText(getResources().getString(R.string.txt_pre_registration_now));
                        }
                    } else {
                        // Rows are already shown, so running out of results only brings up a
                        // toast, unless the page size was 1.
                        if(limit != 1){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_visit), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            firstLoad = false;
        }
    }


}
