/*
 * Shows a month calendar and marks the dates on which visits exist, as fetched from the web
 * service for the shown month. onCreate reads the token and user id from the session. onCreateView
 * creates the Calendar, passes it to a CalendarAdapter and starts the first fetch. The previous
 * and next controls move the shared calendar by one month and fetch again. Each fetch refills the
 * static visitDates list on a background thread, then calls refreshCalendar on the main thread to
 * rebuild the grid and title. Tapping a day opens the daily visitor list, and the invitation
 * button opens the multiple-invitation screen; both push onto the back stack.
 */
package app.visitor.favourite;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.CalendarAdapter;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class InvitationCalendarFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and readable from other classes. Each fetch clears
     * and refills it from the background thread, then sorts it in natural string order.
     */
    public static ArrayList<String> visitDates = new ArrayList<>();
    /**
     * The month being displayed. nextMonth and previousMonth change it in place, and
     * loadInvitationDates reads its month and year. It is created in onCreateView, so fetching or
     * paging must not happen before that.
     */
    public Calendar calendar;
    public CalendarAdapter calendarAdapter;
    public Handler handler;
    ProgressDialog progressDialog;
    HashMap<String, Object> responseData;
    Boolean success;
    /**
     * A single request object reused by every fetch; each task writes the same five keys into it
     * again.
     */
    MultipartParams requestParams = new MultipartParams();
    JSONArray datesArray;
    private TextView hostNameView;
    private ImageButton backButton;
    private SessionManager sessionManager;
    private TextView titleView;
    private String token = "";
    private String userId = "";
    private Button invitationButton;
    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

        }
    };

    static {
        new ArrayList<String>();
    }

    /**
     * Both the network check and the device check must pass before a fetch starts. Either failure
     * dismisses the common progress dialog and shows a message dialog instead. Calendar.MONTH is
     * 0-based, so it is sent plus one: a calendar on month 2 (March) sends "3".
     */
    private void loadInvitationDates() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                int currentMonth = calendar.get(Calendar.MONTH);
                int currentYear = calendar.get(Calendar.YEAR);
                String month = String.valueOf(currentMonth + 1);
                String year = String.valueOf(currentYear);
                new FetchInvitationDatesTask("getInvitationDates", token, userId, month, year).execute();
                // execute() returns at once and the request runs in the background, so this flag
                // is cleared before any response arrives.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String displayMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), displayMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String displayMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), displayMsg, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One dialog per fragment, shown and dismissed by each fetch task in turn.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.init();

        // The token and user id kept here are passed into every fetch task.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        String companyID = user.get("companyid");
        String userType = user.get("usertype");

    }

    /**
     * Called from onPostExecute after each fetch. buildDays recomputes the adapter's days and
     * notifyDataSetChanged redraws the grid. The title is formatted as the full month name, a
     * comma and the four-digit year.
     */
    public void refreshCalendar() {

        calendarAdapter.buildDays();
        calendarAdapter.notifyDataSetChanged();
        handler.post(refreshRunnable);
        titleView.setText(android.text.format.DateFormat.format("MMMM, yyyy", calendar));


    }

    /**
     * At the last month (11) the year is incremented and the date set to month 0, day 1. Otherwise
     * only the month field is increased, so the year is unchanged.
     */
    protected void nextMonth() {

        if (this.calendar.get(Calendar.MONTH) == this.calendar.getActualMaximum(Calendar.MONTH)) {
            this.calendar.set((this.calendar.get(Calendar.YEAR) + 1), this.calendar.getActualMinimum(Calendar.MONTH), 1);
        } else {
            this.calendar.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH) + 1);
        }

    }

    /**
     * At the first month (0) the year is decremented and the date set to month 11, day 1.
     * Otherwise only the month field is reduced.
     */
    protected void previousMonth() {

        if (this.calendar.get(Calendar.MONTH) == this.calendar.getActualMinimum(Calendar.MONTH)) {
            this.calendar.set((this.calendar.get(Calendar.YEAR) - 1), this.calendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            this.calendar.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH) - 1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView.setText(getResources().getString(R.string.txt_invitation));


        // Starts on the current date; the same object is handed to the adapter below.
        calendar = Calendar.getInstance();
        Calendar month = (Calendar) calendar.clone();
        ArrayList<String> items = new ArrayList<>();
        calendarAdapter = new CalendarAdapter(getActivity(), calendar);

        // The fetch is started before the grid gets its adapter. Its result reaches the grid
        // later, through refreshCalendar in onPostExecute.
        loadInvitationDates();

        GridView gridView = (GridView) view.findViewById(R.id.gridview);

        gridView.setAdapter(calendarAdapter);

        // Created here on the main thread, so the runnables it posts run on the main thread.
        handler = new Handler();
        handler.post(refreshRunnable);

        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(android.text.format.DateFormat.format("MMMM, yyyy", calendar));

        RelativeLayout previous = (RelativeLayout) view.findViewById(R.id.previous);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("InvitationFragment", "getbackstackcount: " + getFragmentManager().getBackStackEntryCount());

                // Pops the top entry of the activity's support fragment back stack, returning to
                // the screen that opened this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The calendar moves at once, but the grid and title change only when the fetch
                // completes and refreshCalendar runs.
                previousMonth();
                loadInvitationDates();
            }
        });

        RelativeLayout next = (RelativeLayout) view.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                nextMonth();
                loadInvitationDates();

            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The grid position indexes the adapter's static date list. Each entry is split on
                // "-" with the day in the third part, and is parsed below as yyyy-MM-dd.
                String selectedGridDate = CalendarAdapter.dates.get(position);
                String[] listDate = selectedGridDate.split("-");
                String changeStringForamt = selectedGridDate;
                String selectedDay = "";
                // Leading zeros are stripped before parsing, so "05" becomes 5.
                int gridvalue = Integer.parseInt(listDate[2].replaceFirst("^0*", ""));
                // Cells at the start of the grid with a large day number belong to the previous
                // month, and cells near the end with a small day number belong to the next month.
                // For example, day 28 at position 3 moves back a month, and day 2 at position 33
                // moves forward, each followed by a fresh fetch. The tap still goes on to open the
                // daily list below.
                if ((gridvalue > 10) && (position < 8)) {
                    previousMonth();
                    loadInvitationDates();
                } else if ((gridvalue < 7) && (position > 28)) {

                    nextMonth();
                    loadInvitationDates();
                }

                ((CalendarAdapter) parent.getAdapter()).selectItem(v, selectedGridDate);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.ENGLISH);
                // Turns the date into an English weekday name such as "Monday". If parsing fails,
                // selectedDay stays empty and is passed on that way.
                Date date = null;
                try {
                    date = formatter.parse(changeStringForamt);
                    SimpleDateFormat obj = new SimpleDateFormat("EEEE",
                            Locale.ENGLISH);
                    selectedDay = obj.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("Alex", selectedGridDate);
                Log.d("Alex", selectedDay);

                // The daily listing receives the tapped date string and its weekday name as
                // arguments.
                Fragment fragment = new VisitorListingDailyFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("selectedDate", selectedGridDate);
                bundle.putString("selectedDay", selectedDay);
                fragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The fragment container's content is replaced, this fragment is hidden, and the
                // transaction is added to the back stack. Pressing back therefore returns to this
                // calendar.
                ft.replace(R.id.frame_container, fragment);
                ft.hide(InvitationCalendarFragment.this);
                ft.addToBackStack("VisitorListingDaily");

                ft.commit();


            }


        });

        invitationButton = (Button) view.findViewById(R.id.btn_invitation);
        invitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Opens the multiple-invitation screen. The bundle records which screen it came
                // from and the invitation type.
                Fragment fragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InvitationFragment");
                bundle.putString("invitation_type", "Multiple");
                fragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(InvitationCalendarFragment.this);
                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack("InvitationFragment");

                ft.commit();

            }
        });
        return view;
    }

    /**
     * Month, year, token and user id are copied at construction. A later change to the calendar
     * therefore does not alter a request already started.
     */
    private class FetchInvitationDatesTask extends AsyncTask<Void, Void, Void> {

        private final String month;
        private final String year;
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String userId;

        FetchInvitationDatesTask(String action, String token, String userId, String month, String year) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.month = month;
            this.year = year;


        }

        /**
         * Runs on the main thread before the request. It shows the shared dialog as non-cancelable
         * with a transparent window background. The custom loading layout is set after show().
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            InvitationCalendarFragment.this.progressDialog.setCancelable(false);
            InvitationCalendarFragment.this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            InvitationCalendarFragment.this.progressDialog.show();
            InvitationCalendarFragment.this.progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Runs off the main thread and writes the fragment's responseData, success, datesArray and
         * the static visitDates. visitDates is cleared before success is checked, so a failed
         * response leaves it empty.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            requestParams.putString("sMonth", month);
            requestParams.putString("sYear", year);


            responseData = apiClient.send(requestParams);
            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // value counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            visitDates.clear();
            if (success) {
                try {

                    datesArray = new JSONArray(responseData.get("data").toString());

                    for (int i = 0; i < datesArray.length(); i++) {

                        // A record without "VisitDate" throws JSONException, which ends the loop.
                        // Dates added before that record are kept.
                        String date = datesArray.getJSONObject(i).getString("VisitDate");

                        visitDates.add(date);

                        // Re-sorting after each add keeps the list in natural string order at
                        // every step.
                        Collections.sort(visitDates);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InvitationFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("InvitationFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Back on the main thread, the dialog is dismissed before the grid is rebuilt.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            InvitationCalendarFragment.this.progressDialog.dismiss();

            refreshCalendar();
        }

    }

}
