/*
 * Shows a paged list of visitor history records from a web service, with an optional search by
 * keyword and date range. onCreate reads the session token and user type. onCreateView binds the
 * views, starts the first fetch through initListing, and wires the date pickers, the search panel
 * toggles, scroll-to-end paging and swipe refresh. Each fetch runs a HistoryLoadTask, which posts
 * the query in the background and appends the parsed rows to the shared visitors list and to
 * loadedCount. When it finishes, it builds a new VisitorAdapter for a request at offset 0, or
 * notifies the existing adapter for later pages. The offset, loading, searching, response, success
 * and data fields are shared between the UI callbacks and the task.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import app.visitor.favourite.VisitorProfileFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ShowImageByUrlActivity;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorHistoryFragment extends Fragment {
    /**
     * Session token read in onCreate and sent as sToken with every request.
     */
    private String token = "";
    private LinearLayout noEventLayout;
    private LinearLayout arrowDownLayout;
    private LinearLayout searchLayout;
    private LinearLayout listingLayout;
    private android.widget.EditText searchInput;
    private ListView historyList;
    private Button searchButton;
    private android.widget.EditText firstDateInput;
    private android.widget.EditText lastDateInput;
    private ImageView arrowDownIcon;
    private ImageView arrowUpIcon;
    private ImageButton backButton;
    private TextView hostNameText;
    private View overlay;
    /**
     * Keyword from the last accepted search, upper-cased by performSearch before it is sent.
     */
    private String keyword;
    /**
     * First and last dates of the last accepted search. performSearch turns them into yyyy-MM-dd,
     * and paging and swipe refresh send them again.
     */
    private String firstDate;
    private String lastDate;
    /**
     * User type from the session. getView uses it to decide whether tapping a photo opens the
     * identity photo (OWNER, COMMITTEE and STAFF only).
     */
    private String userType = "";
    private VisitorAdapter adapter;
    /**
     * Replaced with a fresh MultipartParams at the start of each task's doInBackground.
     */
    MultipartParams request = new MultipartParams();
    /**
     * Raw response, success flag and data array of the latest request. The background task writes
     * them and onPostExecute reads them on the main thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray data;
    /**
     * Running total of rows parsed over all pages. Only performSearch resets it to 0. onScroll
     * compares it with the list size, and a failed request shows the empty layout only while it is
     * 0.
     */
    int loadedCount = 0;
    /**
     * Set by onScroll before it requests another page and cleared after a successful load, so only
     * one scroll-triggered page request is pending at a time.
     */
    Boolean loading = false;
    Fragment detailFragment = null;
    /**
     * Backing list for the adapter. The adapter keeps this same reference, so rows appended by the
     * task appear once notifyDataSetChanged runs.
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    /**
     * Paging position sent as iLastId: 0 for the first page, then 20, 40 and so on. When it is 0,
     * onPostExecute builds a new adapter.
     */
    int offset = 0;
    ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set by performSearch and not cleared anywhere in this class. Once set, every later
     * successful load also clears the search inputs and collapses the search panel.
     */
    boolean searching = false;
    /**
     * The no-photo dialog, kept in a field so its OK button can dismiss it.
     */
    AlertDialog dialog;

    /**
     * Caller name taken from the FRAGMENT_FROM argument. It is only logged.
     */
    private String fromFragment = "";
    /**
     * Overwritten with the identity photo of each row as it is bound. The click handlers use their
     * own captured copy instead.
     */
    private String identityPhoto;
    private String monthName;
    /**
     * Last date picked in either picker, with the month zero-based as DatePicker reports it.
     * Dialog 2 uses these as its start date and minimum date.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    private SessionManager session;
    /**
     * Public no-argument constructor, as fragments need for recreation. The ImageLoader instance
     * it fetches is not stored.
     */
    public VisitorHistoryFragment() {
        ImageLoader.getInstance();
    }

    /**
     * Requests the first page with the current offset and search fields, which are still unset
     * when the fragment is first created. Also makes the back button pop the activity's fragment
     * back stack.
     */
    private void initListing(){
        fetchVisitors(offset, 20, keyword, firstDate, lastDate);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d("VisitorHistoryFragment", "DESTROY");

    }

    /**
     * Shows a non-cancelable dialog telling the user that no photo was captured. Only its OK
     * button closes it. The window background is made transparent, so only the inflated layout is
     * drawn.
     */
    public void showNoPhotoDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder noPhotoDialog = new AlertDialog.Builder(getActivity());
        noPhotoDialog.setView(dialogView);
        noPhotoDialog.setCancelable(false);
        LinearLayout LayoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        // getResources throws when the fragment is not attached, so the failure is logged and the
        // dialog shows without its message.
        try {
            tvMsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("VisitorHistoryFragment", "" + e.getMessage());
        }
        dialog = noPhotoDialog.create();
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
     * Left-pads a single digit with a zero: 7 gives "07", 12 gives "12", and a year such as 2023
     * stays "2023".
     */
    private static String padTwoDigits(int value) {
        if (value >= 10) {
            return String.valueOf(value);
        } else {
            return "0" + String.valueOf(value);
        }
    }

    /**
     * Stores the picked date and writes it as "dd MMM yyyy " into the first date field. For
     * example, day 5, month 2, year 2023 gives "05 ", then the short name of month 3, then " 2023
     * ". toIsoDate parses this text later and ignores the trailing space.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;//do not add plus 1 on the month ....the month is minus 1 always
            selectedDay = day;
            // DatePicker months run from 0 to 11, so adding 1 passes 1 to 12 to getShortMonthName.
            monthName = DateUtils2.getShortMonthName(selectedMonth + 1);

            firstDateInput
                    .setText(new StringBuilder()
                            .append(padTwoDigits(selectedDay)).append(" ")
                            .append(monthName).append(" ")
                            .append(padTwoDigits(selectedYear)).append(" "));

        }
    };

    /**
     * Same formatting as firstDateListener, but into the last date field. Both listeners share the
     * selected fields, so any pick also moves the start and minimum date used the next time dialog
     * 2 opens.
     */
    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            selectedYear = year;
            selectedMonth = month;//do not add plus 1 on the month ....the month is minus 1 always
            selectedDay = day;
            monthName = DateUtils2.getShortMonthName(selectedMonth + 1);

            lastDateInput
                    .setText(new StringBuilder()
                            .append(padTwoDigits(selectedDay)).append(" ")
                            .append(monthName).append(" ")
                            .append(padTwoDigits(selectedYear)).append(" "));
        }
    };

    /**
     * Builds the date picker for a date field. Id 1 opens on today and fills the first date. Id 2
     * opens on the last picked date, uses that date as its minimum and fills the last date. Any
     * other id returns null; the callers here pass only 1 or 2.
     */
    protected Dialog createDatePickerDialog(int id) {

        switch (id) {

            case 1:
                try {
                    final Calendar currentDate = Calendar.getInstance();

                    int day = currentDate.get(Calendar.DAY_OF_MONTH);
                    int month = currentDate.get(Calendar.MONTH);
                    int year = currentDate.get(Calendar.YEAR);

                    DatePickerDialog _date = new DatePickerDialog(getActivity(),
                            firstDateListener, year, month, day);
                    _date.getDatePicker();
                    Calendar.getInstance();

                    return _date;
                } catch (Exception ex) {
                    // If building the dialog throws, a plain picker opens on the last picked date.
                    return new DatePickerDialog(getActivity(), firstDateListener,
                            selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                try {

                    // The set call below overwrites year, month and day after the adds, so minTime
                    // is the last picked date at the current time of day. For example, picking 5
                    // March for the first date makes 5 March the earliest date selectable for the
                    // last date.
                    final Calendar ifmindateisnull = Calendar.getInstance();

                    ifmindateisnull.add(Calendar.YEAR, selectedYear);
                    ifmindateisnull.add(Calendar.MONTH, selectedMonth);
                    ifmindateisnull.add(Calendar.DATE, selectedDay);

                    ifmindateisnull.set(selectedYear, selectedMonth, selectedDay);

                    DatePickerDialog _dates = new DatePickerDialog(getActivity(),
                            lastDateListener, selectedYear, selectedMonth, selectedDay);

                    final DatePicker datePickerStart = _dates.getDatePicker();
                    long minTime = ifmindateisnull.getTimeInMillis();
                    datePickerStart.setMinDate(minTime);
                    return _dates;
                } catch (Exception ex) {
                    // If building the dialog throws, the fallback opens on the same date with no
                    // minimum set.
                    return new DatePickerDialog(getActivity(), lastDateListener,
                            selectedYear, selectedMonth, selectedDay);
                }

        }
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        // Get user detail
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");

        switch(userType){
            case "RESIDENT":
                break;
            case "RESIDENTOWNER":
                break;
            case "COMMITTEE":
                break;
            case "STAFF":
                break;
            case "OWNER":
                break;
            case "COMMUNITY":
                break;
            default:
                break;
        }

        // Arguments are optional; without them, fromFragment keeps its empty default.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            bundle.getString("FRAGMENT_FROM");

            Log.d("VisitorHistoryFragment", "bundle: " + bundle + fromFragment);

        }
    }
    /**
     * Turns a picker date such as "05 Mar 2023 " into "2023-03-05" for the request. Both patterns
     * use the default locale. On a parse failure it prints the stack trace and returns null.
     */
    public static String toIsoDate(String date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        SimpleDateFormat sdfNewPattern = new SimpleDateFormat("yyyy-MM-dd");
        String result = null;

        try {
            Date dt = sdf.parse(date);
            result = sdfNewPattern.format(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the layout, starts the first load and wires all listeners. The returned view
        // becomes the fragment's view.
        View rootView = inflater.inflate(R.layout.fragment_view_visitor_history, container, false);

        noEventLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_no_event);
        arrowDownLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_arrow_down);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_search);
        listingLayout = (LinearLayout) rootView.findViewById(R.id.vh_ll_event_listing);
        searchInput = (android.widget.EditText) rootView.findViewById(R.id.vh_edt_input_search);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.vh_srl_refresh);
        TextView noEventText = (TextView) rootView.findViewById(R.id.vh_tv_no_event);
        historyList = (ListView) rootView.findViewById(R.id.lv_history);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView)rootView.findViewById(R.id.tv_host_name);
        overlay = (View) rootView.findViewById(R.id.vw_black);


        // The first request starts here. Its result is delivered later on the main thread, after
        // the rest of this method has bound the date fields used in onPostExecute.
        initListing();
        hostNameText.setText(getResources().getString(R.string.txt_history_description));
        searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));

        firstDateInput = (android.widget.EditText) rootView.findViewById(R.id.vh_edt_first_date);
        // Tapping a date field opens its picker instead of typing; the picker's listener writes
        // the text.
        firstDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                createDatePickerDialog(1).show();
            }
        });
        lastDateInput = (android.widget.EditText) rootView.findViewById(R.id.vh_edt_last_date);
        lastDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                createDatePickerDialog(2).show();
            }
        });
        arrowDownIcon = (ImageView) rootView.findViewById(R.id.vh_in_arrow_down);
        // The down arrow opens the search panel over a dimming overlay; the up arrow closes both
        // and shows the down arrow again.
        arrowDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
                overlay.setVisibility(View.VISIBLE);
            }
        });
        arrowUpIcon = (ImageView) rootView.findViewById(R.id.vh_iv_arrow_up);
        arrowUpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.GONE);
            }
        });

        searchButton = (Button)rootView.findViewById(R.id.vh_btn_search);
        // Any exception thrown while searching is logged and shown as a short toast instead of
        // crashing the click.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = "Search";
                try {
                    performSearch(action,v);
                    hideKeyboard(v);
                }
                catch (Exception e){
                    Toast.makeText(getActivity(), "Search Error", Toast.LENGTH_SHORT).show();
                    Log.e("VisitorHistoryFragment", "Error :" + e);
                }
            }
        });

        // Touching the listing area hides the keyboard when the view has focus. Returning false
        // leaves the touch unconsumed for normal handling.
        listingLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when every parsed row is shown, the list is longer than the screen
                // and the last row is visible. For example, with 20 items, 8 visible and the first
                // visible at 12, 12 + 8 = 20 reaches the bottom.
                if(loadedCount >= totalItemCount && totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount){

                    // a full page of 20 at the bottom means there may be more to load
                    boolean loadMore =
                            totalItemCount != 0 && totalItemCount % 20 == 0;
                    // A total that is a multiple of 20 means the last page was full. With 35
                    // items, 35 % 20 is not 0, so no further page is requested.
                    if (loadMore && loading == false) {
                        // load the next page
                        loading = true;
                        offset += 20;
                        // Moves the offset to the next page of 20. The stored date range is sent
                        // again with an empty keyword.
                        fetchVisitors(offset, 20, "", firstDate, lastDate);
                    }

                }
            }
        });

        // Pull to refresh clears the rows and resets the offset to 0, so the result builds a fresh
        // adapter. The spinner is turned off right after the request starts, and the progress
        // dialog covers the wait.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Check the connectivity of the device to internet
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        swipeRefresh.setRefreshing(true);
                        visitors.clear();
                        offset = 0;
                        fetchVisitors(offset, 20, "", firstDate, lastDate);
                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String message = VisitorHistoryFragment.this.getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(VisitorHistoryFragment.this.getActivity(), message, false);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String message = VisitorHistoryFragment.this.getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(VisitorHistoryFragment.this.getActivity(), message, false);
                    swipeRefresh.setRefreshing(false);
                }

            }
        });
        return rootView;
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts a HistoryLoadTask only when the network is available and the device check passes.
     * Otherwise it closes the common progress dialog and shows the matching message. The offset
     * goes to the task as its lastId.
     */
    public void fetchVisitors(int offset, int limit, String keyword,
                              String firstDate, String lastDate) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new HistoryLoadTask("getNeighbourhoodVisitorsHistory", token, keyword,
                        firstDate, lastDate, offset, limit).execute();

                CommonUtilities.isLoggedInFlag = false;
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
     * Validates the search panel and starts a fresh first-page query; any action other than
     * "Search" does nothing. A first date without a last date sets an error on the last date field
     * and stops. A last date alone is accepted.
     */
    public void performSearch(String action, View v) {
        if (action.equals("Search")) {
            searching = true; // Reset errors.
            firstDateInput.setError(null);
            lastDateInput.setError(null);

            // Store values at the time of the search attempt.
            keyword = searchInput.getText().toString();
            firstDate = firstDateInput.getText().toString();
            lastDate = lastDateInput.getText().toString();

            boolean cancel = false;
            View focusView = null;
            // A last date is required once a first date is given.
            if (!TextUtils.isEmpty(firstDate) && TextUtils.isEmpty(lastDate)) {
                lastDateInput.setError(getString(R.string.error_field_required));
                focusView = lastDateInput;
                cancel = true;
            }
            if (cancel) {
                focusView.requestFocus();
            }
            else {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
                // Only non-empty dates are converted to yyyy-MM-dd. An unparseable date becomes
                // null.
                if(!firstDate.equals(""))
                    firstDate = toIsoDate(firstDate);
                if(!lastDate.equals(""))
                    lastDate = toIsoDate(lastDate);
                // The keyword is sent upper-cased; for example, "wb12" becomes "WB12".
                keyword = keyword.toUpperCase();
                // Resets the rows, the offset and loadedCount, so the result replaces the list
                // through the offset-0 path and paging starts counting again.
                visitors.clear();
                offset = 0;
                loadedCount = 0;
                fetchVisitors(offset, 20, keyword, firstDate, lastDate);
                // The inputs are cleared at once. The converted values stay in the fields, so
                // later pages and refreshes reuse them.
                firstDateInput.setText( "");
                lastDateInput.setText( "");
                searchInput.setText( "");
            }
        }
    }

    /**
     * Adapter over the visitors list. It passes empty from and to arrays to SimpleAdapter, so all
     * binding happens in getView. The constructor casts the data to ArrayList and keeps the same
     * list the task appends to.
     */
    public class VisitorAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private Context context;

        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public VisitorAdapter(Context ctx,
                              List<? extends Map<String, ?>> data, int resource,
                              String[] from, int[] to) {
            super(ctx, data, resource, from, to);

            ImageLoader.getInstance();

            context = ctx;
            items = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Uses the view holder pattern: a new row looks up its child views once and stores
            // them in the tag, and a recycled row reads them back. Each holder also keeps image
            // options with EXIF handling, disk cache and memory cache.
            View rowView = convertView;
            try {
                final ViewHolder viewHolder;
                if (convertView == null) {

                    rowView = inflater.inflate(R.layout.fragment_view_visitors_history_item, null);

                    // We configure a view holder pattern here to speed up
                    // rendering
                    viewHolder = new ViewHolder();

                    viewHolder.nameText = (TextView) rowView.findViewById(R.id.vh_tv_name);
                    viewHolder.idText = (TextView) rowView.findViewById(R.id.vh_tv_id);
                    viewHolder.carPlateText = (TextView) rowView.findViewById(R.id.vh_tv_car_plate_no);
                    viewHolder.checkInText = (TextView) rowView.findViewById(R.id.vh_tv_check_in);
                    viewHolder.checkOutText = (TextView) rowView.findViewById(R.id.vh_tv_check_out);
                    viewHolder.photoView = (ImageView) rowView.findViewById(R.id.vh_iv_photo);
                    viewHolder.photoProgress = (ProgressBar) rowView.findViewById(R.id.vh_pb_photo);
                    viewHolder.passText = (TextView) rowView.findViewById(R.id.tvPass);

                    viewHolder.durationText = (TextView) rowView.findViewById(R.id.tv_check_in_duration);
                    viewHolder.securityLayout = (LinearLayout) rowView.findViewById(R.id.ll_security_checkout);
                    viewHolder.banIcon = (ImageView) rowView.findViewById(R.id.img_profile_ban);

                    viewHolder.imageLoader = ImageLoader.getInstance();
                    DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
                    options.considerExifParams(true);
                    options.cacheOnDisk(true);
                    options.cacheInMemory(true);

                    viewHolder.displayOptions = options.build();

                    rowView.setTag(viewHolder);
                    if (progressBars.size() < items.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, viewHolder.photoProgress);
                        }
                    }
                } else {
                    viewHolder = (ViewHolder) rowView.getTag();
                    if (progressBars.size() < items.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, viewHolder.photoProgress);
                        }
                    }
                }
                viewHolder.securityLayout.setVisibility(View.VISIBLE);
                // The keys read here are those written by HistoryLoadTask. logoPath holds the
                // visitor's name and fills nameText.
                HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
                final String idNo = (String) map.get("visitorIdentityNo");
                final String logoPath = (String) map.get("visitorName");
                final String photoPath = (String) map.get("photo");
                final String carPlate = (String) map.get("visitorVehicleNo");
                final String checkIn = (String) map.get("visitorCheckIn");
                final String checkOut = (String) map.get("visitorCheckOut");
                final String stayDuration = (String) map.get("visitorStayDuration");
                final String visitorPass = (String) map.get("visitorPass");
                final String status = (String) map.get("visitorStatus");
                final String gender = (String) map.get("visitorGender");
                final String unit = (String) map.get("residentUnit");
                final String above = (String) map.get("residentName");
                final String rowIdentityPhoto = (String) map.get("identityPhoto");

                Log.d("VisitorHistoryFragment", "photo: " + photoPath);
                if (progressBars.size() < items.size()) {
                    viewHolder.photoView.setTag(position);
                    progressBars.add(position, viewHolder.photoProgress);
                }

                // The photo loads only when the value is non-empty and not the text "null", which
                // is what JSONObject.getString returns for a JSON null.
                if (!TextUtils.isEmpty(photoPath) && !photoPath.equalsIgnoreCase("null")) {
                    viewHolder.imageLoader.displayImage(photoPath, viewHolder.photoView, viewHolder.displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            // While the image loads, the spinner replaces the photo. A failed or
                            // cancelled load shows the gray user icon whatever the gender value.
                            viewHolder.photoView.setVisibility(View.GONE);
                            viewHolder.photoProgress.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1,
                                      FailReason arg2) {
                            viewHolder.photoView.setVisibility(View.VISIBLE);
                            viewHolder.photoProgress.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {

                                viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("F")) {
                                viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1,
                                      Bitmap arg2) {
                            viewHolder.photoView.setVisibility(View.VISIBLE);
                            viewHolder.photoProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            viewHolder.photoView.setVisibility(View.VISIBLE);
                            viewHolder.photoProgress.setVisibility(View.GONE);

                            if (gender.equalsIgnoreCase("M")) {

                                viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);

                            } else if (gender.equalsIgnoreCase("F")) {
                                viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);

                            } else {
                                viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);

                            }
                        }
                    });
                } else {
                    viewHolder.photoView.setVisibility(View.VISIBLE);
                    viewHolder.photoProgress.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {

                        viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {

                        viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {

                        viewHolder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                }

                viewHolder.nameText.setText(logoPath);

                viewHolder.idText.setText(idNo);
                Log.d("VisitorHistoryFragment", "getView3: " + status);
                identityPhoto = rowIdentityPhoto;

                // Only OWNER, COMMITTEE and STAFF users get a tap handler on the photo. The
                // handler opens the row's identity photo in ShowImageByUrlActivity with no
                // transition animation, or shows the no-photo dialog.
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Empty text and the text "null" both count as having no
                                    // identity photo.
                                    if (!rowIdentityPhoto.equalsIgnoreCase("")
                                            && !rowIdentityPhoto.equals("null") && rowIdentityPhoto != null) {
                                        Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        intent.putExtra("url", rowIdentityPhoto);
                                        intent.putExtra("from", "vstChckIn");
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(0, 0);
                                    } else {
                                        showNoPhotoDialog();
                                    }
                                } catch (Exception ex) {
                                    Log.e("VisitorHistoryFragment", "Error : " + ex.getMessage());
                                }

                            }
                        });
                        break;
                }


                // An empty stay duration is shown as "-".
                if (stayDuration.equalsIgnoreCase("") || stayDuration.equalsIgnoreCase(null)) {

                    viewHolder.durationText.setText("-");

                } else {

                    viewHolder.durationText.setText(stayDuration);
                    Log.d("VisitorHistoryFragment", "getView1: " + stayDuration);

                }

                // An empty visitor pass is shown as "-".
                if (visitorPass.equalsIgnoreCase("") || visitorPass.equalsIgnoreCase(null)) {

                    viewHolder.passText.setText("-");

                } else {

                    viewHolder.passText.setText(visitorPass);
                    Log.d("VisitorHistoryFragment", "getView2: " + visitorPass);

                }

                // The identity number overwrites the earlier text, with "null" or empty shown as
                // "-". The car plate and check-out below follow the same rule; check-in is shown
                // as received.
                if (idNo.equals("null") || idNo.equals("") || idNo.equals(null)) {
                    viewHolder.idText.setText("-");
                } else {
                    viewHolder.idText.setText(idNo);
                }

                if (carPlate.equals("null") || carPlate.equals("") || carPlate.equals(null)) {
                    viewHolder.carPlateText.setText("-");
                } else {
                    viewHolder.carPlateText.setText(carPlate);
                }

                viewHolder.checkInText.setText(checkIn);
                if (checkOut.equals("null") || checkOut.equals("") || checkOut.equals(null)) {
                    viewHolder.checkOutText.setText("-");
                } else {
                    viewHolder.checkOutText.setText(checkOut);
                }

                // Status "B" or "PB", in any case, shows the ban icon; any other status hides it.
                if (status.equalsIgnoreCase("B") || status.equalsIgnoreCase("PB")) {
                    viewHolder.banIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.banIcon.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // Any failure while binding is logged, and the partly bound row is still returned.
                Log.e("VisitorHistoryFragment", "Error: " + ex.getMessage());
            }
            return rowView;
        }

        /**
         * Child views and image settings of one row, cached in the row's tag so recycled rows skip
         * the lookups.
         */
        private class ViewHolder {
            TextView nameText;
            TextView idText;
            TextView carPlateText;
            TextView checkInText;
            TextView checkOutText;
            ImageView photoView;
            ProgressBar photoProgress;
            TextView passText;
            TextView durationText;
            LinearLayout securityLayout;
            ImageView banIcon;
            // keep a reference to our image fetcher
            ImageLoader imageLoader;
            DisplayImageOptions displayOptions;

        }
    }

    /**
     * Runs one history request. doInBackground sends it and parses the rows into visitors, then
     * onPostExecute updates the views on the main thread. lastId holds the paging offset, and
     * limit holds the page size.
     */
    public class HistoryLoadTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String keyword;
        private final String fromDate;
        private final String toDate;
        private final int limit;
        private final int lastId;
        WebServiceClient apiClient = new WebServiceClient();

        HistoryLoadTask(String action, String token, String keyword, String fromDate, String toDate, int lastId, int limit) {

            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new MultipartParams();
            // Request fields sent to the service: action, token, keyword, date range, page size
            // and offset.
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("sKeyword", keyword);
            request.putString("sSearchFrom", fromDate);
            request.putString("sSearchTo", toDate);
            request.putInt("iLimit", limit);
            request.putInt("iLastId", lastId);
            // Blocking call on the background thread. The response map is read for "success" and
            // "data".
            response = apiClient.send(request);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case. Any other
            // text counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    JSONObject jsonobj;
                    JSONObject jsonObj1;
                    JSONObject jsonObj2;
                    //for neighbourhood
                    if (action == "getNeighbourhoodVisitorsHistory") {
                        data = new JSONArray(response.get("data").toString());
                        // Adds the whole page to loadedCount before the rows are parsed.
                        loadedCount += data.length();

                        // Each element holds VISITOR and RESIDENT values, which are read as
                        // strings and parsed again as JSON objects.
                        for (int i = 0; i < data.length(); i++) {
                            jsonobj = data.getJSONObject(i);
                            String visitor = jsonobj.getString("VISITOR");
                            String resident = jsonobj.getString("RESIDENT");
                            jsonObj1 = new JSONObject(visitor);

                            final String idNo = jsonObj1.getString("id");
                            final String name = jsonObj1.getString("name");
                            final String gender = jsonObj1.getString("gender");
                            final String photo = jsonObj1.getString("photo");
                            final String identityType = jsonObj1.getString("identityType");
                            final String identityNo = jsonObj1.getString("identityNo");
                            final String carBrand = jsonObj1.getString("vehicleType");
                            final String carPlate = jsonObj1.getString("vehicleNo");
                            final String checkIn = jsonObj1.getString("checkIn");
                            final String checkOut = jsonObj1.getString("checkOut");
                            final String stayDuration = jsonObj1.getString("stayDuration");
                            final String Pass = jsonObj1.getString("visitorPass");
                            final String status = jsonObj1.getString("status");
                            final String identityPhoto = jsonObj1.getString("identityPhoto");

                            jsonObj2 = new JSONObject(resident);
                            final String above = jsonObj2.getString("name");
                            final String unit = jsonObj2.getString("unit");

                            // The server's id is stored as visitorIdNo, which the item click uses
                            // to open the profile. identityNo is stored as visitorIdentityNo,
                            // which the row shows as the ID.
                            final HashMap<String, Object> map = new HashMap<>();
                            map.put("visitorIdNo", idNo);
                            map.put("visitorName", name);
                            map.put("visitorGender", gender);
                            map.put("visitorIdentityType", identityType);
                            map.put("visitorIdentityNo", identityNo);
                            map.put("visitorVehicleType", carBrand);
                            map.put("visitorVehicleNo", carPlate);
                            map.put("visitorCheckIn", checkIn);
                            map.put("visitorCheckOut", checkOut);
                            map.put("visitorStayDuration", stayDuration);
                            map.put("visitorPass", Pass);
                            map.put("visitorStatus", status);
                            map.put("identityPhoto", identityPhoto);
                            map.put("photo", photo);
                            map.put("residentName", above);
                            map.put("residentUnit", unit);
                            // Rows are appended to the shared list the adapter holds; the adapter
                            // is notified in onPostExecute.
                            visitors.add(map);

                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error, rows parsed before the failing element stay in visitors.
                    e.printStackTrace();
                    Log.d("VisitorHistoryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorHistoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request. It shows the shared, non-cancelable
            // progress dialog and then replaces its content with the loading layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void innerResult) {
            super.onPostExecute(innerResult);
            // The dialog is dismissed first in every case. The view updates run only while the
            // fragment is still added, because its views may be gone once it is detached.
            progressDialog.dismiss();
            if (isAdded()) {
                if (success) {
                    // A successful load shows the list and hides the empty-state layout.
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);

                    if (VisitorHistoryFragment.this.searching) {
                        hideKeyboard(getView());
                        searchInput.getText().clear();
                        lastDateInput.getText().clear();
                        searchLayout.setVisibility(View.GONE);
                        arrowDownLayout.setVisibility(View.VISIBLE);
                        overlay.setVisibility(View.GONE);
                    }

                    // At offset 0, a new adapter is built over visitors and the item click is
                    // wired. Later pages only notify the existing adapter.
                    if (lastId == 0) {
                        Log.d("VisitorHistoryFragment", "onPostExecute: " + String.valueOf(data.length()));
                        Log.d("VisitorHistoryFragment", "onPostExecute:1 " + visitors);

                        try {
                            if (VisitorHistoryFragment.this.getActivity() != null) {
                                adapter = new VisitorAdapter(VisitorHistoryFragment.this.getActivity(), visitors,
                                        R.layout.fragment_view_visitors_history_item, new String[]{}, new int[]{});

                                historyList.setAdapter(adapter);

                                historyList.setTextFilterEnabled(true);
                                adapter.notifyDataSetChanged();

                                historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        String visitorId;
                                        // Opens VisitorProfileFragment with the row's visitorIdNo,
                                        // adding it to frame_container over this fragment. This
                                        // fragment is hidden, not removed, and a back stack entry
                                        // is added, so Back shows the list again with its rows.
                                        HashMap h = (HashMap) adapter.getItem(position);
                                        visitorId = (String) h.get("visitorIdNo");

                                        detailFragment = new VisitorProfileFragment();
                                        FragmentManager manager = VisitorHistoryFragment.this.getActivity().getSupportFragmentManager();

                                        Bundle bundle1 = new Bundle();
                                        bundle1.putString("ID", visitorId);
                                        bundle1.putString("caller", "VisitorHistoryFragment");

                                        detailFragment.setArguments(bundle1);

                                        FragmentTransaction transaction = manager.beginTransaction();
                                        transaction.add(R.id.frame_container, detailFragment);
                                        transaction.hide(VisitorHistoryFragment.this);
                                        transaction.addToBackStack("VisitorHistoryFragment");
                                        transaction.commit();
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            Log.e("VisitorHistoryFragment", "onPostExecute:  Error:" + ex.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared only on success. After a failed page it stays true, so onScroll
                    // requests no more pages until a later successful load.
                    loading = false;
                } else {
                    Log.d("VisitorHistoryFragment", "onPostExecute: " + String.valueOf(loadedCount));
                    // The empty-state layout appears only when no rows have been parsed since the
                    // last search, so a failed later page keeps the rows already shown.
                    if (loadedCount == 0) {
                        swipeRefresh.setVisibility(View.GONE);
                        noEventLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
