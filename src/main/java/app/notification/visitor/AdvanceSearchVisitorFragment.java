/*
 * Lets a user search their visits by name and a required date range, and shows the results in a
 * list that grows page by page as they scroll. The search button calls performSearch, which checks
 * both date fields, converts them to yyyy-MM-dd, clears the list and counters, and calls
 * loadVisitors. loadVisitors checks connectivity and starts a SearchVisitorsTask, which posts the
 * query in the background, appends the parsed visits to visitList, and then builds or refreshes
 * the adapter on the UI thread. The scroll listener reuses the saved searchName, startDate and
 * endDate to fetch each further page of 20. Both date pickers write into the same year, month and
 * day fields, and the end-date picker reads them as its minimum.
 */
package app.notification.visitor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.ResidentVisitorAdapter;
import app.profile.VisitDetailFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvanceSearchVisitorFragment extends Fragment {

    /**
     * Each background run replaces this with a fresh MultipartParams, so no parameters carry over
     * from one request to the next.
     */
    MultipartParams request = new MultipartParams();
    /**
     * The background thread writes responseMap and isSuccess, and onPostExecute reads them, so
     * they carry the server reply over to the UI thread.
     */
    HashMap<String, Object> responseMap;
    boolean isSuccess;

    private ListView listView;
    // for pagination
    ArrayList<HashMap<String, Object>> visitList = new ArrayList<>();
    /**
     * The adapter is built over visitList itself, so a later page appears when items are appended
     * to the list and notifyDataSetChanged is called.
     */
    ResidentVisitorAdapter adapter;
    /**
     * Start index of the page last requested: set to 0 by each new search and raised by 20 for
     * each page loaded on scroll.
     */
    int offset = 0;
    /**
     * Running total of visits received for the current search. The scroll listener compares it
     * with the row count, and a value of zero lets the no-result message show.
     */
    int loadedCount;


    /**
     * Read once in onCreate and sent with every request as sDeviceId.
     */
    private String deviceId;

    private EditText searchInput, firstDateEdit, lastDateEdit;
    private Button searchButton;

    //ActionToolbar
    private ImageButton navigateBackButton;

    private TextView msgText;
    private LinearLayout msgLayout;
    private LinearLayout visitorLayout;

    /**
     * Holds only the most recently received page; the full result set accumulates in visitList.
     */
    private JSONArray visitArray;

    /**
     * The query of the last accepted search, kept so that scroll-triggered loads repeat it; after
     * performSearch both dates hold converted yyyy-MM-dd text.
     */
    private String searchName, startDate, endDate;

    // Variable for progress dialog
    ProgressDialog progressDialog;
    String errorMessage;
    String monthName;
    /**
     * Keeps the scroll listener from starting a second load while one is running; it is set true
     * before a scroll load and cleared only after a successful response.
     */
    Boolean isLoading = false;
    /**
     * Sent as sAction to select the search operation on the server.
     */
    final String action = "searchMyVisitsForVisitor";


    // Variables to get date
    private int year, month, day;


    public AdvanceSearchVisitorFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single dialog, created here and shown and dismissed by every SearchVisitorsTask.
        progressDialog = new ProgressDialog(getActivity());
        // get device ID
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);


    }

    // Converts a "dd MMM yyyy" date to "yyyy-MM-dd", or null if it cannot be parsed
    //----------------------------------------//
    public static String convertDate(String date) {
        // Parses day, short month name and year, then formats as year-month-day with zero-padded
        // fields; on a ParseException the stack trace is printed and null is returned.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        String dateStr = null;

        try {
            Date date1 = formatter.parse(date);
            SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateStr = mdyFormat.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Null reaches performSearch unchanged and is sent as the date parameter.
        return dateStr;
    }


    private static String twoDigits(int n) {
        // Pads values below 10 with a leading zero, so 7 gives "07", while 12 and a four-digit
        // year are returned unchanged.
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the views and wires the listeners; no data loads until the search button passes
        // validation.
        View layoutView = inflater.inflate(R.layout.fragment_advance_search_for_visitor, container, false);

        listView = layoutView.findViewById(R.id.listview);

        // EditText
        firstDateEdit = layoutView.findViewById(R.id.edt_first_date); // calendar pick date
        lastDateEdit = layoutView.findViewById(R.id.edt_last_date);
        searchInput = layoutView.findViewById(R.id.edt_input_search);

        //ActionToolbar
        navigateBackButton = layoutView.findViewById(R.id.img_navigate_back);

        msgText = layoutView.findViewById(R.id.tv_msg);
        msgLayout = layoutView.findViewById(R.id.linear_msg);
        visitorLayout = layoutView.findViewById(R.id.ll_visitor);
        //--------------------------------------------------------------------------------------

        // click navigate back button
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack, returning to the screen that added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Id 1 picks the start date and id 2 the end date; createDatePickerDialog switches
                // on these values.
                createDatePickerDialog(1).show();
            }
        });

        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(2).show();
            }
        });


        searchButton = layoutView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the keyboard from whichever view has focus, because search may be
                    // pressed while the name field is still being edited.
                    View view = getActivity().getCurrentFocus();
                    if (view != null){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // "Search" is the only value performSearch acts on; any other string does
                    // nothing.
                    performSearch("Search");

                } catch (Exception e) {
                    // Any exception from hiding the keyboard or starting the search is logged
                    // instead of crashing the click.
                    Log.e(AdvanceSearchVisitorFragment.class.getSimpleName(), "Error :" + e);
                }
            }
        });

        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide keyboard
                if (v.hasFocus())
                    hideKeyboard(v);

                // Returning false leaves the touch unconsumed, so normal handling continues and
                // this listener only hides the keyboard.
                return false;
            }
        });

        // Each of the three fields hides the keyboard when it loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        firstDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        lastDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        // set on scroll listener for load more data
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A next page is requested only when the last row is visible, the list is longer
                // than the screen, the row count is a nonzero multiple of 20, and loadedCount has
                // caught up. For example, with 20 rows, 8 visible starting at row 12, 12 + 8 = 20
                // triggers offset 20; if that page brings only 13 more, 33 is not a multiple of 20
                // and loading stops.
                boolean loadmore = totalItemCount > visibleItemCount
                        && (firstVisibleItem + visibleItemCount == totalItemCount)
                        && totalItemCount != 0 && totalItemCount % 20 == 0
                        && (loadedCount >= totalItemCount);

                if (loadmore && !isLoading) {
                    isLoading = true;
                    // Advance before the call so that the request and the task both see the new
                    // start index.
                    offset = offset + 20;
                    loadVisitors(offset,
                            20,
                            searchName,
                            startDate,
                            endDate);
                }
            }//--------------------------------------------------------------------------

        });
        return layoutView;
    }

    private void loadVisitors(int offset,
                              int totalItemLoad,
                              String searchName,
                              String startDate,
                              String endDate) {

        // Starts the task only when a network is present and the host answers; otherwise it hides
        // the progress indicator and shows a dialog with the matching message.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SearchVisitorsTask(offset, totalItemLoad, searchName, startDate, endDate).execute();
            } else {
                CommonUtilities.hideProgressIndicator();
                String hostErrorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), hostErrorMessage, false);
            }

        } else {
            CommonUtilities.hideProgressIndicator();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * reset is the offset the task was created with. onPostExecute uses reset == 0 to tell the
     * first page of a search from a later one.
     */
    private class SearchVisitorsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final int reset, limit;
        private String name, startDate, endDate;

        SearchVisitorsTask(int reset, int limit, String name, String startDate, String endDate) {
            this.reset = reset;
            this.limit = limit;
            this.name = name;
            this.startDate = startDate;
            this.endDate = endDate;
        }


        @Override
        protected Void doInBackground(Void... params) {
            request = new MultipartParams();

            request.putString("sAction", action);
            request.putString("sDeviceId", deviceId);

            // iLastId is read from the fragment's offset field, which both callers set to the
            // task's offset before calling loadVisitors.
            request.putInt("iLastId", offset);
            request.putInt("iLimit", 20);
            request.putString("sName", name);
            request.putString("sStartDate", startDate);
            request.putString("sEndDate", endDate);

            responseMap = apiClient.send(request);
            // Boolean.parseBoolean yields true only for the text "true" in any letter case; every
            // other value counts as failure.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {

                    // Visits JSONArray
                    visitArray = new JSONArray(responseMap.get("data").toString());
                    // The count is added before items are parsed, so it reflects the array length
                    // even if a later item fails to parse.
                    loadedCount += visitArray.length();

                    // looping through all visits
                    for (int i = 0; i < visitArray.length(); i++) {
                        JSONObject visitObject = visitArray.getJSONObject(i);

                        // Storing each json item in variable
                        String visitorID = visitObject.getString("VisitorId");
                        String visitorName = visitObject.getString("OwnerName");
                        String visitDate = visitObject.getString("VisitDate");
                        String visitTime = visitObject.getString("VisitTime");
                        String trackingNo = visitObject.getString("TrackingNo");
                        String status = visitObject.getString("Status");
                        String visitorGender = visitObject.getString("OwnerGender");
                        String visitorPhoto = visitObject.getString("Photo");

                        HashMap<String, Object> listItem = new HashMap<>();

                        listItem.put("VisitorId", visitorID);
                        listItem.put("OwnerName", visitorName);
                        listItem.put("VisitDate", visitDate);
                        listItem.put("VisitTime", visitTime);
                        listItem.put("TrackingNo", trackingNo);
                        listItem.put("Status", status);
                        listItem.put("OwnerGender", visitorGender);
                        listItem.put("Photo", visitorPhoto);

                        // adding HashList to ArrayList
                        visitList.add(listItem);
                    }


                } catch (JSONException e) {
                    // Items parsed before the failing one stay in visitList and are still shown.
                    e.printStackTrace();
                    Log.d(AdvanceSearchVisitorFragment.class.getSimpleName(), "Fail to catch json data. ");
                }


            } else {
                Log.e(AdvanceSearchVisitorFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set up the progressdialog
            progressDialog.setCancelable(false);

            // To remove the top border
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Show progressdialog
            progressDialog.show();

            // The dialog's content is replaced with the custom loading layout after it is shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Close the progressdialog
            progressDialog.dismiss();

            if (isSuccess) {
                // The first page creates the adapter and the item click listener; later pages keep
                // both and only refresh the list.
                if (reset == 0) {
                    msgLayout.setVisibility(View.GONE);
                    try {
                        listView.setVisibility(View.VISIBLE);
                        adapter = new ResidentVisitorAdapter(getActivity(), visitList, R.layout.list_single_resident_visitor_item,
                                new String[]{},
                                new int[]{});

                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The shared flag lets one click through and then clears it, so
                                // further clicks are only logged until the flag is set true again.
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;
                                    HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
                                    String visitorID = (String) map.get("VisitorId");

                                    VisitDetailFragment fragment = new VisitDetailFragment();
                                    FragmentManager manager = getActivity().getSupportFragmentManager();
                                    Bundle args = new Bundle();
                                    args.putString("ID", visitorID);
                                    // The caller string is passed to the detail fragment and is
                                    // also used as the back-stack entry name.
                                    args.putString("caller", "AdvanceSearchMyVisitForVisitorFragment");
                                    fragment.setArguments(args);
                                    FragmentTransaction transaction = manager.beginTransaction();
                                    // Hiding this fragment instead of replacing it keeps its view
                                    // and loaded list, so going back shows the same results.
                                    transaction.hide(AdvanceSearchVisitorFragment.this);
                                    transaction.add(R.id.frame_container, fragment);
                                    transaction.addToBackStack("AdvanceSearchMyVisitForVisitorFragment");
                                    transaction.commit();

                                } else {
                                    Log.d(AdvanceSearchVisitorFragment.class.getSimpleName(), "flag disable");
                                }

                            }
                        });

                    } catch (Exception e) {
                        Log.e(AdvanceSearchVisitorFragment.class.getSimpleName(), "ERROR :" + e.getMessage());
                    }

                } else {
                    // The new items were appended to the list the adapter already uses, so a
                    // refresh is enough.
                    adapter.notifyDataSetChanged();
                }

                // Reached only on success, so a failed page leaves isLoading true and blocks
                // further scroll loads.
                isLoading = false;
            } else {
                // The no-result message appears only when the server reports "No Record" and
                // nothing has been loaded yet; a failed later page leaves the existing list in
                // place.
                if (responseMap.get("error").equals("No Record")){
                    if (loadedCount == 0){
                        listView.setVisibility(View.GONE);
                        msgLayout.setVisibility(View.VISIBLE);
                        msgText.setText(getActivity().getResources().getString(R.string.txt_no_search_result));
                    }
                }
            }

        }
    }

    // Create calendar
    //-----------------------------------------//

    protected Dialog createDatePickerDialog(int id) {
        // Returns a picker for id 1 or 2, and null for any other id.
        switch (id) {
            case 1:

                try {
                    // The start-date picker opens on today's date and has no minimum.
                    Calendar cal = Calendar.getInstance();
                    int mYear = cal.get(Calendar.YEAR);
                    int mMonth = cal.get(Calendar.MONTH);
                    int mDay = cal.get(Calendar.DAY_OF_MONTH);

                    final DatePickerDialog dateSelectorDialog =
                            new DatePickerDialog(getActivity(), firstDateListener, mYear, mMonth, mDay);

                    DatePicker datePicker = dateSelectorDialog.getDatePicker();

                    Calendar calendar = Calendar.getInstance();

                    return dateSelectorDialog;
                } catch (Exception e) {
                    // If building the dialog throws, the picker opens on the last date picked
                    // instead.
                    return new DatePickerDialog(getActivity(), firstDateListener, year, month, day);
                }

            case 2:
                try {
                    // The set call below overwrites the year, month and day changed by these adds,
                    // so the minimum ends up at the last picked date.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, year);
                    calendar.add(Calendar.MONTH, month);
                    calendar.add(Calendar.DAY_OF_MONTH, day);

                    // the last date cannot be before the last picked date
                    calendar.set(year, month, day);
                    // The picker opens on the shared year, month and day, which hold whichever
                    // date, start or end, was picked most recently.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), lastDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(calendar.getTimeInMillis());
                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), lastDateListener, year, month, day);
                }

        }

        return null;
    }

    private DatePickerDialog.OnDateSetListener firstDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int yearNum, int monthOfYear, int dayOfMonth) {
            // The picked date goes into the shared fields that the end-date picker reads as its
            // minimum.
            year = yearNum;
            month = monthOfYear;
            day = dayOfMonth;

            // DatePicker months are zero-based, so 1 is added before looking up the month name.
            monthName = DateUtils2.getMonthName(month + 1);

            // Writes two-digit day, month name and year separated by spaces, plus a trailing
            // space; convertDate later parses this text.
            firstDateEdit.setText(new StringBuilder().append(twoDigits(day)).append(" ").append(monthName)
                    .append(" ").append(twoDigits(year)).append(" "));
        }
    };

    private DatePickerDialog.OnDateSetListener lastDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int yearNum, int monthOfYear, int dayOfMonth) {
            // Overwrites the shared fields too, so reopening the end picker sets its minimum to
            // the end date just chosen.
            year = yearNum;
            month = monthOfYear;
            day = dayOfMonth;

            monthName = DateUtils2.getMonthName(month + 1);

            lastDateEdit.setText(new StringBuilder().append(twoDigits(day)).append(" ").append(monthName)
                    .append(" ").append(twoDigits(year)).append(" "));
        }
    };

    public void hideKeyboard(View view) {
        // Hides the soft keyboard using the given view's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Only the "Search" value runs validation and a new query; the button passes exactly that
     * string.
     */
    public void performSearch(String parentFragment) {
        if (parentFragment.equals("Search")) {
            View focusView = null;
            boolean cancelApplication = false;
            // Reset errors.
            firstDateEdit.setError(null);
            lastDateEdit.setError(null);

            searchName = searchInput.getText().toString();
            startDate = firstDateEdit.getText().toString();
            endDate = lastDateEdit.getText().toString();
            //------------------------------------------------------------------------

            //------ VALIDATION ----------------------------------------------------//
            if (TextUtils.isEmpty(startDate)) {
                firstDateEdit.setError(Html.fromHtml("<font face='serif'>"+ getString(R.string.error_field_required) + "</font>"));
                focusView = firstDateEdit;
                cancelApplication = true;
            } else if (TextUtils.isEmpty(endDate)) {
                lastDateEdit.setError(Html.fromHtml("<font face='serif'>"+ getString(R.string.error_field_required) + "</font>"));
                focusView = lastDateEdit;
                cancelApplication = true;
            }

            if (cancelApplication) {
                // Moves focus to the flagged field and sends no request.
                focusView.requestFocus();
            } else {
                // Converted here, so the scroll listener resends the same yyyy-MM-dd values for
                // later pages.
                startDate = convertDate(startDate);
                endDate = convertDate(endDate);

                // Clearing the list and both counters before loading makes the new results replace
                // the old, and lets the no-result message show if nothing comes back.
                visitList.clear();
                offset = 0;
                loadedCount = 0;

                loadVisitors(offset,
                        20,
                        searchName,
                        startDate,
                        endDate);
            }



        }
    }
}
