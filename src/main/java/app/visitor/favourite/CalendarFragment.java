/*
 * Shows a month grid for the signed-in user, asks the web service which dates in the shown month
 * have events, and opens a day's detail screen when a cell is tapped or long-pressed. onCreate
 * reads the session token and account settings and must run before onCreateView, which builds the
 * grid around the shared calendar field and starts the first fetch through loadEventDates. Every
 * fetch runs in EventDatesTask, which fills the static eventDates list in the background and then
 * calls refreshCalendar on the main thread to rebuild the adapter's days and the month title, and
 * may start a full-screen advertisement. The arrows and taps on cells from a neighbouring month
 * move calendar by one month and fetch again, while the two filter dialogs change filterTypes,
 * which is sent with each later fetch. The visit, invite and booking buttons push other screens
 * over this one on the back stack.
 */
package app.visitor.favourite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.AdLoader;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.adapter.MondayCalendarAdapter;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.visitor.FacilityBookingFragment;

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


/**
 * Every navigation from here adds a new fragment to frame_container and hides this one instead of
 * replacing it, so this fragment keeps its views, calendar position and filter choices while
 * hidden and reappears unchanged on Back.
 */
public class CalendarFragment extends Fragment{

    private View rootView;
    private GridView calendarGrid;
    private LinearLayout filterLayout, myVisitLayout, visitorsLayout, facilityBookingLayout;
    private RelativeLayout previousLayout, nextLayout;
    /**
     * The same object is passed to the MondayCalendarAdapter constructor; nextMonth and
     * previousMonth change it in place, and loadEventDates reads its year and month, so the
     * fetched month is always taken from this one object.
     */
    public Calendar calendar;
    public MondayCalendarAdapter calendarAdapter;
    private TextView monthTitle, hostName;
    public Handler handler;
    private ImageButton backButton;
    private Button visitButton, inviteButton, bookFacilityButton;
    private Space bookingSpace;

    /**
     * Filled from the session in onCreate; token goes with every event-dates request and to the ad
     * loader, and userType goes with each display-message broadcast sent when a cell or button is
     * tapped.
     */
    private String token = "", userType = "", cloudCompanyId = "";
    /**
     * Written by EventDatesTask on its background thread and kept as fields, so each new task
     * overwrites what the previous one left.
     */
    private JSONArray eventData;
    private Boolean success;
    private HashMap<String, Object> response;

    /**
     * Created in onCreate and shown by EventDatesTask.onPreExecute, so loadEventDates must not run
     * before onCreate.
     */
    ProgressDialog progressDialog;

    /**
     * One parameter set for the whole fragment; each EventDatesTask puts its action, token, type,
     * month and year into it before sending.
     */
    private MultipartParams requestParams = new MultipartParams();

    private SessionManager session;
    private AccountSettingManager settings;
    private String iadvEnabled = "", iadvSuspended = "", iadvPopupFullscreen = "";

    /**
     * Last confirmed choices of the full filter dialog as Y or N: index 0 my visits, 1 visitors, 2
     * facility bookings. All start as Y, so the dialog first opens with every box checked.
     */
    private String[] eventFilterFlags = new String[]{"Y", "Y", "Y"};
    /**
     * The same for the visitor-only dialog, with index 0 my visits and 1 visitors. Kept apart from
     * eventFilterFlags, so a choice made in one dialog is not shown in the other.
     */
    private String[] visitorFilterFlags = new String[]{"Y", "Y"};
    /**
     * Comma-separated type list sent as sType with each fetch; it stays empty until OK is pressed
     * in a filter dialog, after which it holds values such as MYVISIT,BOOKING.
     */
    private String filterTypes = "";

    /**
     * Whichever filter dialog was built last is stored here, and its OK handler dismisses it
     * through this field.
     */
    private AlertDialog filterDialog;

    /**
     * Module access flags; each stays true unless loadFilterSettings finds an entry for that
     * module in CommonUtilities.adViewMap.
     */
    private boolean facilitiesEnabled = true, facilitiesVisible = true, visitorEnabled = true, myVisitEnabled = true;

    /**
     * Public static lists, so they outlive this instance and can be read from other classes.
     * dateList is replaced by a new empty list in each onCreateView, and eventDates is cleared and
     * refilled by each EventDatesTask.
     */
    public static ArrayList<String> dateList = new ArrayList<>();
    public static ArrayList<String> eventDates = new ArrayList<>();


    /**
     * Result of CommonUtilities.isFragmentClosed for this screen, refreshed after each fetch that
     * reaches the advertisement logic.
     */
    private boolean adShown = false;

    /**
     * Copies the enabled state of the FACILITIES, VISITOR and MY_VISIT entries of
     * CommonUtilities.adViewMap, and the visibility of FACILITIES only, into the flag fields. An
     * empty map or a missing entry leaves the default true. Called from onCreate, so onCreateView
     * already sees the result when it decides whether to show the booking button.
     */
    private void loadFilterSettings() {
        if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("FACILITIES") != null) {
            facilitiesEnabled = CommonUtilities.adViewMap.get("FACILITIES").isEnabled();
            facilitiesVisible = CommonUtilities.adViewMap.get("FACILITIES").isVisible();
        }

        if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("VISITOR") != null) {
            visitorEnabled = CommonUtilities.adViewMap.get("VISITOR").isEnabled();
            boolean visible = CommonUtilities.adViewMap.get("VISITOR").isVisible();
        }

        if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("MY_VISIT") != null) {
            myVisitEnabled = CommonUtilities.adViewMap.get("MY_VISIT").isEnabled();
            boolean visible = CommonUtilities.adViewMap.get("MY_VISIT").isVisible();
        }
    }

    /**
     * Builds the full filter dialog with the booking option, ticks boxes from eventFilterFlags,
     * and on OK rewrites those flags, shows or hides the matching legend rows, rebuilds
     * filterTypes and fetches the current month again. The filter row opens it when facilities are
     * enabled and the module map is either empty or has a visible FACILITIES entry.
     */
    private void showFilterDialog() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        View alertLayout = inflater.inflate(R.layout.dialog_filter_event, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertLayout);
        builder.setCancelable(true);

        Button okButton = alertLayout.findViewById(R.id.btn_ok);


        final CheckBox allCheck = alertLayout.findViewById(R.id.chk_all),
                myVisitCheck = alertLayout.findViewById(R.id.chk_my_visit),
                visitorsCheck = alertLayout.findViewById(R.id.chk_visitors),
                invitationCheck = alertLayout.findViewById(R.id.chk_invitation),
                bookingCheck = alertLayout.findViewById(R.id.chk_booking);

        View bookingView = alertLayout.findViewById(R.id.view_booking);

        LinearLayout rootLayout = alertLayout.findViewById(R.id.layout_root);


        // The same layout also serves the visitor-only dialog, which hides these two views; here
        // they are made visible.
        bookingCheck.setVisibility(View.VISIBLE);
        bookingView.setVisibility(View.VISIBLE);

        {


            // Boxes are restored from the last confirmed flags, and the flags change only on a
            // successful OK, so closing the dialog in any other way keeps the previous filter.
            if (eventFilterFlags[0].toString().equalsIgnoreCase("Y")) {
                myVisitCheck.setChecked(true);
            } else {
                myVisitCheck.setChecked(false);
            }

            if (eventFilterFlags[1].toString().equalsIgnoreCase("Y")) {
                visitorsCheck.setChecked(true);
            } else {
                visitorsCheck.setChecked(false);
            }

            if (eventFilterFlags[2].toString().equalsIgnoreCase("Y")) {
                bookingCheck.setChecked(true);
            } else {
                bookingCheck.setChecked(false);
            }

            // These states are set before any listener is attached, so none of the cascades below
            // fire while the dialog is being prepared.
            if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && bookingCheck.isChecked()) {
                allCheck.setChecked(true);
            }

            // Ticking All ticks every option. Unticking All clears them only while my visit,
            // visitors and booking are all still ticked, which is the case when the user unticked
            // All itself. When a single option is unticked, its listener unticks All first, and
            // this branch then finds that option already off and leaves the others alone. Example:
            // with all on, unticking Visitors sets All off, this listener runs, sees Visitors off,
            // and My visit and Booking stay ticked.
            allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        myVisitCheck.setChecked(true);
                        visitorsCheck.setChecked(true);
                        invitationCheck.setChecked(true);
                        bookingCheck.setChecked(true);
                    } else {
                        if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && bookingCheck.isChecked()) {
                            myVisitCheck.setChecked(false);
                            visitorsCheck.setChecked(false);
                            invitationCheck.setChecked(false);
                            bookingCheck.setChecked(false);
                        }
                    }
                }
            });

            // Unticking any option unticks All. The second test checks only my visit, visitors and
            // booking, so All is ticked again as soon as those three are on, whatever the
            // invitation box shows. setChecked with an unchanged state fires no listener, so these
            // mutual calls come to an end.
            myVisitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (visitorsCheck.isChecked() && invitationCheck.isChecked() && bookingCheck.isChecked()) {
                            allCheck.setChecked(true);
                        }
                    } else {
                        allCheck.setChecked(false);
                    }

                    if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && bookingCheck.isChecked()) {
                        allCheck.setChecked(true);
                    }
                }
            });

            // Same rule as the my visit listener, applied to the visitors box.
            visitorsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (myVisitCheck.isChecked() && invitationCheck.isChecked() && bookingCheck.isChecked()) {
                            allCheck.setChecked(true);
                        }
                    } else {
                        allCheck.setChecked(false);
                    }

                    if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && bookingCheck.isChecked()) {
                        allCheck.setChecked(true);
                    }
                }
            });


            // Same rule as the my visit listener, applied to the booking box.
            bookingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && invitationCheck.isChecked()) {
                            allCheck.setChecked(true);
                        }
                    } else {
                        allCheck.setChecked(false);
                    }

                    if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && bookingCheck.isChecked()) {
                        allCheck.setChecked(true);
                    }
                }
            });
        }

        filterDialog = builder.create();
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        filterDialog.show();

        // This button belongs to the inflated layout, not to the dialog, so it closes nothing by
        // itself; the dialog is dismissed only at the end of a successful pass, and a failed check
        // leaves it open behind the error dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing ticked, only a log line is written and the dialog stays open.
                if (!allCheck.isChecked() && !myVisitCheck.isChecked() && !visitorsCheck.isChecked() && !bookingCheck.isChecked()) {
                    Log.e("MyCalendarFragment", "Please select an event");
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCheckPassed()) {

                            // Rebuilt from scratch in the fixed order MYVISIT, VISITORS, BOOKING,
                            // each followed by a comma.
                            filterTypes = "";

                            // Each option sets its flag and shows or hides its legend row on the
                            // main screen, so the legend matches the types being fetched.
                            if (myVisitCheck.isChecked()) {
                                eventFilterFlags[0] = eventFilterFlags[0].replaceAll(eventFilterFlags[0], "Y");
                                myVisitLayout.setVisibility(View.VISIBLE);
                                filterTypes += "MYVISIT,";
                            } else {
                                eventFilterFlags[0] = eventFilterFlags[0].replaceAll(eventFilterFlags[0], "N");
                                myVisitLayout.setVisibility(View.GONE);
                            }

                            if (visitorsCheck.isChecked()) {
                                eventFilterFlags[1] = eventFilterFlags[1].replaceAll(eventFilterFlags[1], "Y");
                                visitorsLayout.setVisibility(View.VISIBLE);
                                filterTypes += "VISITORS,";
                            } else {
                                eventFilterFlags[1] = eventFilterFlags[1].replaceAll(eventFilterFlags[1], "N");
                                visitorsLayout.setVisibility(View.GONE);
                            }

                            if (bookingCheck.isChecked()) {
                                eventFilterFlags[2] = eventFilterFlags[2].replaceAll(eventFilterFlags[2], "Y");
                                facilityBookingLayout.setVisibility(View.VISIBLE);
                                filterTypes += "BOOKING,";
                            } else {
                                eventFilterFlags[2] = eventFilterFlags[2].replaceAll(eventFilterFlags[2], "N");
                                facilityBookingLayout.setVisibility(View.GONE);
                            }

                            // Drops the trailing comma. Example: my visit and booking ticked build
                            // MYVISIT,BOOKING, and this leaves MYVISIT,BOOKING.
                            filterTypes = filterTypes.substring(0, filterTypes.length() - 1);


                            // Fetches the month shown now with the new types; the calendar
                            // position does not move.
                            loadEventDates();
                            filterDialog.dismiss();
                            CommonUtilities.isLoggedInFlag = false;

                        } else {
                            // Device check failed: any common progress dialog is closed and the
                            // lost-connection message is shown, while flags and filterTypes keep
                            // their previous values.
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
            }
        });
    }

    /**
     * Visitor-only form of showFilterDialog built from the same layout: the booking box and its
     * divider are hidden, choices are read from and written to visitorFilterFlags, and filterTypes
     * is built from MYVISIT and VISITORS only. The filter row opens it when facilities are
     * disabled, or when the FACILITIES entry of the module map is not visible.
     */
    private void showVisitorFilterDialog(){
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        View alertLayout = inflater.inflate(R.layout.dialog_filter_event, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertLayout);
        builder.setCancelable(true);

        Button okButton = alertLayout.findViewById(R.id.btn_ok);


        final CheckBox allCheck = alertLayout.findViewById(R.id.chk_all),
                myVisitCheck = alertLayout.findViewById(R.id.chk_my_visit),
                visitorsCheck = alertLayout.findViewById(R.id.chk_visitors),
                invitationCheck = alertLayout.findViewById(R.id.chk_invitation),
                bookingCheck = alertLayout.findViewById(R.id.chk_booking);

        View bookingView = alertLayout.findViewById(R.id.view_booking);

        LinearLayout rootLayout = alertLayout.findViewById(R.id.layout_root);


        // Hidden, so the booking option cannot be changed from this dialog.
        bookingCheck.setVisibility(View.GONE);
        bookingView.setVisibility(View.GONE);

        {


            // Restored from visitorFilterFlags, which only a successful OK in this dialog changes.
            if (visitorFilterFlags[0].toString().equalsIgnoreCase("Y")) {
                myVisitCheck.setChecked(true);
            } else {
                myVisitCheck.setChecked(false);
            }

            if (visitorFilterFlags[1].toString().equalsIgnoreCase("Y")) {
                visitorsCheck.setChecked(true);
            } else {
                visitorsCheck.setChecked(false);
            }

            if (myVisitCheck.isChecked() && visitorsCheck.isChecked()) {
                allCheck.setChecked(true);
            }

            allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        myVisitCheck.setChecked(true);
                        visitorsCheck.setChecked(true);
                        invitationCheck.setChecked(true);
                    } else {
                        if (myVisitCheck.isChecked() && visitorsCheck.isChecked() && bookingCheck.isChecked()) {
                            myVisitCheck.setChecked(false);
                            visitorsCheck.setChecked(false);
                            invitationCheck.setChecked(false);
                        }
                    }
                }
            });

            myVisitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (visitorsCheck.isChecked() && invitationCheck.isChecked() && bookingCheck.isChecked()) {
                            allCheck.setChecked(true);
                        }
                    } else {
                        allCheck.setChecked(false);
                    }
                }
            });

            visitorsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (myVisitCheck.isChecked() && invitationCheck.isChecked() && bookingCheck.isChecked()) {
                            allCheck.setChecked(true);
                        }
                    } else {
                        allCheck.setChecked(false);
                    }
                }
            });


        }

        filterDialog = builder.create();
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        filterDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!allCheck.isChecked() && !myVisitCheck.isChecked() && !visitorsCheck.isChecked()) {
                    Log.e("MyCalendarFragment", "Please select an event");
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCheckPassed()) {

                            // Rebuilt as in showFilterDialog, but only from the two visitor types;
                            // the facility booking legend row keeps whatever visibility it already
                            // had.
                            filterTypes = "";

                            if (myVisitCheck.isChecked()) {
                                visitorFilterFlags[0] = visitorFilterFlags[0].replaceAll(visitorFilterFlags[0], "Y");
                                myVisitLayout.setVisibility(View.VISIBLE);
                                filterTypes += "MYVISIT,";
                            } else {
                                visitorFilterFlags[0] = visitorFilterFlags[0].replaceAll(visitorFilterFlags[0], "N");
                                myVisitLayout.setVisibility(View.GONE);
                            }

                            if (visitorsCheck.isChecked()) {
                                visitorFilterFlags[1] = visitorFilterFlags[1].replaceAll(visitorFilterFlags[1], "Y");
                                visitorsLayout.setVisibility(View.VISIBLE);
                                filterTypes += "VISITORS,";
                            } else {
                                visitorFilterFlags[1] = visitorFilterFlags[1].replaceAll(visitorFilterFlags[1], "N");
                                visitorsLayout.setVisibility(View.GONE);
                            }

                            //remove comma
                            filterTypes = filterTypes.substring(0, filterTypes.length() - 1);


                            loadEventDates();
                            filterDialog.dismiss();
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
            }
        });
    }

    public Runnable refreshTask = new Runnable() {
        public void run() {

        }
    };

    /**
     * Fetches the event dates for one month and type list. onPreExecute shows the blocking
     * progress dialog on the main thread, doInBackground sends the request and fills eventDates,
     * and onPostExecute closes the dialog and redraws the grid. Type, year and month are fixed at
     * construction by loadEventDates, with month given as 1 to 12.
     */
    private class EventDatesTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient httpClient = new WebServiceClient();
        private final String action;
        private final String type, year, month;

        EventDatesTask(String type, String year, String month) {
            this.action = "getEventDates";
            this.type = type;
            this.year = year;
            this.month = month;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so Back or a tap outside cannot close it; only onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            // Called after show() because ProgressDialog sets its own layout when it is first
            // shown, which would replace a view set earlier; the transparent background lets the
            // loading view's own shape show.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, so this method touches only fields and the static list,
            // never views.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);
            requestParams.putString("sMonth", month);
            requestParams.putString("sYear", year);
            response = httpClient.send(requestParams);
            // Boolean.parseBoolean yields true only for the text true in any letter case; anything
            // else counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            // Cleared before the success test, so a failed request leaves eventDates empty instead
            // of holding the previous month's dates.
            eventDates.clear();
            if (success){
                try {
                    // data must be a JSON array of objects, each with a date string. A malformed
                    // entry throws JSONException, which is logged, and the dates added before it
                    // stay in the list.
                    eventData = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < eventData.length(); i++) {
                        String date = eventData.getJSONObject(i).getString("date");

                        eventDates.add(date);
                        // Sorting after each add keeps the list in string order at every step; for
                        // zero-padded year-month-day text, string order is also date order.
                        Collections.sort(eventDates);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyCalendarFragment", "Fail to catch json data. ");
                }
            } else Log.e("MyCalendarFragment", "Couldn't get any data from the url");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the isAdded test, so the dialog closes even when the fragment was
            // removed while the request ran.
            progressDialog.dismiss();

            // refreshCalendar and the advertisement logic use views and getActivity, so they run
            // only while the fragment is attached.
            if (isAdded()) {
                refreshCalendar();
                Log.d("MyCalendarFragment", "isadvertised: " + CommonUtilities.isFinishOnDialogClose);
                // Runs only when CommonUtilities.isFinishOnDialogClose is set, which onCreate does
                // for full-screen ads. The ad state for this screen is refreshed first. If
                // isFragmentClosed reports false, the ad is shown after every fetch, and the shown
                // flag, state update and polling timer are set only the first time. Otherwise the
                // ad is shown only when none has been shown yet and the refreshed state allows it.
                if (CommonUtilities.isFinishOnDialogClose) {
                    CommonUtilities.isAdvertisementAllowed = CommonUtilities.updateAdvertisementState("MyCalendarFragment","single", CommonUtilities.isAdvertisementShown);
                    adShown = CommonUtilities.isFragmentClosed("MyCalendarFragment");
                    if (!adShown) {
                        showAdvertisement();
                        if (!CommonUtilities.isAdvertisementShown) {
                            CommonUtilities.isAdvertisementShown = true;
                            CommonUtilities.isAdvertisementAllowed = CommonUtilities.updateAdvertisementState("MyCalendarFragment","single", true);
                            CommonUtilities.startPollingTimer("MyCalendarFragment");
                        }
                    } else {
                        if (!CommonUtilities.isAdvertisementShown && CommonUtilities.isAdvertisementAllowed) {
                            showAdvertisement();
                            CommonUtilities.isAdvertisementShown = true;
                            CommonUtilities.isAdvertisementAllowed = CommonUtilities.updateAdvertisementState("MyCalendarFragment","single", true);
                            CommonUtilities.startPollingTimer("MyCalendarFragment");
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for every fetch: checks network and device state, then starts an EventDatesTask
     * for the year and month currently in calendar with the current filterTypes. Callers move
     * calendar before calling. On a failed check no task starts, so the progress dialog never
     * appears and only an error dialog is shown.
     */
    private void loadEventDates(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);

                String getYear = String.valueOf(year);
                String getMonth = String.valueOf(month + 1);//add 1 because January starts from month 0

                new CalendarFragment.EventDatesTask(filterTypes, getYear, getMonth).execute();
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
     * Creates an AdLoader for the full-screen popup slot with the user's token and cloud company
     * id and hands it, together with AdLoader.currentTask, to the CommonUtilities polling under
     * this screen's tag.
     */
    public void showAdvertisement() {
        AdLoader adLoader = new AdLoader(getActivity(), token, cloudCompanyId, "POPUPFULLSCREEN");
        CommonUtilities.startAdvertisementPolling(AdLoader.currentTask, adLoader, getActivity(), "POPUPFULLSCREEN", "MyCalendarFragment");
    }

    /**
     * Redraws the grid after calendar or eventDates changed: the adapter rebuilds its day list,
     * the grid is told to redraw, and the title shows the full month name, a comma and the
     * four-digit year. EventDatesTask.onPostExecute is the caller after each fetch, so an arrow
     * press redraws the grid only once the fetch for the new month returns.
     */
    public void refreshCalendar(){
        calendarAdapter.buildDays();
        calendarAdapter.notifyDataSetChanged();
        handler.post(refreshTask);
        monthTitle.setText(DateFormat.format("MMMM, yyyy", calendar));
    }

    /**
     * Moves calendar forward one month without redrawing; the caller follows with loadEventDates.
     * In the last month of the year, the year goes up and the date is set to day 1 of the first
     * month; in any other month only MONTH goes up and the day of month is kept. Example: month
     * index 11 becomes index 0 of the next year, and index 4 becomes index 5.
     */
    protected void nextMonth() {
        if (calendar.get(Calendar.MONTH) == calendar.getActualMaximum(Calendar.MONTH)) {
            calendar.set((calendar.get(Calendar.YEAR) + 1), calendar.getActualMinimum(Calendar.MONTH), 1);
        } else {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        }

    }

    /**
     * Mirror of nextMonth. In the first month of the year, the year goes down and the date is set
     * to day 1 of the last month; otherwise MONTH goes down by one. Example: month index 0 becomes
     * index 11 of the year before.
     */
    protected void previousMonth() {
        if (calendar.get(Calendar.MONTH) == calendar.getActualMinimum(Calendar.MONTH)) {
            calendar.set((calendar.get(Calendar.YEAR) - 1), calendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
        }

    }

    /**
     * Runs before onCreateView. Creates the progress dialog used by every fetch, reads token, user
     * type and cloud company id from the saved session, and applies the module flags through
     * loadFilterSettings before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.load();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userID = user.get("userid");
        String userCompanyID = user.get("companyid");
        userType = user.get("usertype");
        cloudCompanyId = user.get("cloudcompanyid");

        settings = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> hashMap = settings.getSettingsSnapshot();

        loadFilterSettings();


        iadvEnabled = hashMap.get("iadv_enable");
        iadvSuspended = hashMap.get("iadv_suspended");
        iadvPopupFullscreen = hashMap.get("iadv_popup_fullscreen");
        // Full-screen ads are allowed only when iadv_enable is Y, iadv_suspended is N and
        // iadv_popup_fullscreen is Y, all compared ignoring case; this method never sets the flag
        // to false.
        if (iadvEnabled.equalsIgnoreCase("Y") && iadvSuspended.equalsIgnoreCase("N") && iadvPopupFullscreen.equalsIgnoreCase("Y")) {
            CommonUtilities.isFinishOnDialogClose = true;
        }
    }

    /**
     * Inflates the calendar screen, creates calendar for the current moment and the adapter around
     * it, starts the first fetch, and wires the arrows, the grid taps, the filter row and the
     * three action buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_calendar, container, false);

        hostName = rootView.findViewById(R.id.tv_host_name);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        calendarGrid = (GridView) rootView.findViewById(R.id.gridview);
        monthTitle = (TextView) rootView.findViewById(R.id.title);
        previousLayout = (RelativeLayout) rootView.findViewById(R.id.previous);
        nextLayout = (RelativeLayout) rootView.findViewById(R.id.next);

        myVisitLayout = rootView.findViewById(R.id.ll_my_visit);
        visitorsLayout = rootView.findViewById(R.id.ll_visitors);
        LinearLayout invitationLayout = rootView.findViewById(R.id.ll_invitation);
        facilityBookingLayout = rootView.findViewById(R.id.ll_facility_booking);
        filterLayout = rootView.findViewById(R.id.ll_filter);

        visitButton = rootView.findViewById(R.id.btn_visit);
        inviteButton = rootView.findViewById(R.id.btn_invite);
        bookingSpace = rootView.findViewById(R.id.sp_btn_book_facility);
        bookFacilityButton = rootView.findViewById(R.id.btn_book_facility);


        // INVISIBLE rather than GONE, so the back arrow keeps its space in the header while
        // hidden.
        hostName.setText(getResources().getString(R.string.txt_my_calendar));
        backButton.setVisibility(View.INVISIBLE);

        // Created anew on each onCreateView, so every new view starts on the current month.
        calendar = Calendar.getInstance(Locale.US);
        Calendar cal = (Calendar) calendar.clone();
        dateList = new ArrayList<>();

        calendarAdapter = new MondayCalendarAdapter(getActivity(), calendar);
        // The task started here finishes on the main thread only after this method returns, so
        // handler and monthTitle are already set when its onPostExecute calls refreshCalendar.
        loadEventDates();

        calendarGrid.setAdapter(calendarAdapter);

        handler = new Handler();
        handler.post(refreshTask);
        monthTitle.setText(DateFormat.format("MMMM, yyyy", calendar));

        // Each arrow moves calendar one month and refetches; the grid and title change only when
        // that fetch finishes.
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousMonth();
                loadEventDates();
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextMonth();
                loadEventDates();
            }
        });


        // Long-pressing a date cell opens the details of that day.
        calendarGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
                // The grid position indexes MondayCalendarAdapter.dates, so that list must line up
                // with the cells. Each entry needs the year-month-day form with at least three
                // dash-separated parts, or the array access below throws.
                String dateString = MondayCalendarAdapter.dates.get(position);
                String[] date = dateString.split("-");
                String yearString = date[0];
                String monthString = date[1];
                String dayString = date[2];
                // Leading zeros are stripped here, and the month is padded back to two digits
                // below, so 02 and 2 give the same key.
                yearString = yearString.replaceFirst("^0*", "");//year
                monthString = monthString.replaceFirst("^0*", "");
                dayString = dayString.replaceFirst("^0*", "");
                Integer.parseInt(dayString);//day
                // year followed by a two-digit month, so that months compare in order
                int getCurrentMonth = Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)) + String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1));
                int selectedDate = Integer.parseInt(yearString + (monthString.length() < 2 ? "0" + monthString : monthString));

                // Only a cell whose year and month differ from calendar moves it one month that
                // way and refetches; a cell from the shown month moves nothing.
                if (selectedDate < getCurrentMonth) {
                    previousMonth();
                    loadEventDates();
                } else if (selectedDate > getCurrentMonth) {
                    nextMonth();
                    loadEventDates();
                }

                ((MondayCalendarAdapter) parent.getAdapter()).selectItem(view, dateString);
                String day = "";
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date dt1;
                try {
                    // The date text is parsed again to get the English weekday name, such as
                    // Monday; on a parse failure day stays empty and the details screen still
                    // opens.
                    dt1 = sdFormat.parse(dateString);
                    sdFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                    day = sdFormat.format(dt1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The details screen is added over this one and this fragment is hidden under the
                // back-stack entry MyCalendarDetails, so Back removes the details and shows the
                // calendar again. The long press sends separateSlot as false; the plain tap sends
                // no such entry.
                Fragment fragment = new app.visitor.favourite.CalendarDetailsFragment();
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("selectedDate", dateString);
                bundle.putString("selectedDay", day);
                bundle.putBoolean("separateSlot", false);
                fragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(CalendarFragment.this);
                transaction.addToBackStack("MyCalendarDetails");
                transaction.commit();
                return false;
            }
        });

        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
                // Same date handling as the long press: read the cell's date, step the month if
                // the cell belongs to another month, then open CalendarDetailsFragment with the
                // date and weekday.
                String dateString = MondayCalendarAdapter.dates.get(position);
                String[] date = dateString.split("-");
                String yearString = date[0];
                String monthString = date[1];
                String dayString = date[2];

                yearString = yearString.replaceFirst("^0*", "");//year
                monthString = monthString.replaceFirst("^0*", "");
                dayString = dayString.replaceFirst("^0*", "");
                Integer.parseInt(dayString);//day

                // year followed by a two-digit month, so that months compare in order
                int getCurrentMonth = Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)) + String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1));
                int selectedDate = Integer.parseInt(yearString + (monthString.length() < 2 ? "0" + monthString : monthString));

                // Example: with calendar on month index 2 of year Y, the key is Y followed by 03;
                // a cell in month 02 of year Y gives Y followed by 02, which is smaller, so
                // previousMonth runs.
                if (selectedDate < getCurrentMonth) {
                    previousMonth();
                    loadEventDates();
                } else if (selectedDate > getCurrentMonth) {
                    nextMonth();
                    loadEventDates();
                }

                ((MondayCalendarAdapter) parent.getAdapter()).selectItem(view, dateString);
                String day = "";
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date dt1;
                try {
                    dt1 = sdFormat.parse(dateString);
                    sdFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                    day = sdFormat.format(dt1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Fragment fragment = new CalendarDetailsFragment();
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("selectedDate", dateString);
                bundle.putString("selectedDay", day);
                fragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(CalendarFragment.this);
                transaction.addToBackStack("MyCalendarDetails");
                transaction.commit();

            }
        });


        // The full dialog opens when facilities are enabled and the module map is empty or its
        // FACILITIES entry is visible; otherwise the visitor-only dialog opens.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (facilitiesEnabled) {
                    if (!CommonUtilities.adViewMap.isEmpty()){
                        if (CommonUtilities.adViewMap.get("FACILITIES").isVisible()){
                            showFilterDialog();
                        }else {
                            showVisitorFilterDialog();
                        }
                    } else {
                        showFilterDialog();
                    }
                }else {
                    showVisitorFilterDialog();
                }
            }
        });


        // Opens SearchNeighbourhoodFragment over this screen when the my-visit module is enabled,
        // passing this screen's name as FRAGMENT_FROM; otherwise the no-access dialog is shown.
        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
                if (myVisitEnabled) {
                    Fragment fragment = new SearchNeighbourhoodFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MyCalendarFragment");
                    fragment.setArguments(bundle);

                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.hide(CalendarFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.addToBackStack("MyCalendar");
                    transaction.commit();
                } else CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
            }
        });

        // Opens MultipleInvitationFragment for a multiple invitation when the visitor module is
        // enabled; otherwise the no-access dialog is shown.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
                if (visitorEnabled){
                    Fragment fragment = new MultipleInvitationFragment();
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MyCalendarFragment");
                    bundle.putString("invitation_type", "Multiple");
                    fragment.setArguments(bundle);
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(CalendarFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.addToBackStack("MyCalendar");
                    transaction.commit();
                } else CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
            }
        });


        // The booking button, its spacer and the booking legend row appear, and the button gets
        // its listener, only when facilities are both enabled and visible; otherwise all three are
        // removed from the layout with GONE.
        if (facilitiesEnabled && facilitiesVisible) {
            facilityBookingLayout.setVisibility(View.VISIBLE);
            bookFacilityButton.setVisibility(View.VISIBLE);
            bookingSpace.setVisibility(View.VISIBLE);
            bookFacilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonUtilities.sendDisplayMessageBroadcast(getActivity(), userType);
                    Fragment fragment = new FacilityBookingFragment();
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    // This key is the lowercase fragment_from, unlike the FRAGMENT_FROM key passed
                    // to the visit and invitation screens.
                    bundle.putString("fragment_from", "MyCalendarFragment");
                    fragment.setArguments(bundle);
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(CalendarFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.addToBackStack("MyCalendar");
                    transaction.commit();
                }
            });
        } else {
            facilityBookingLayout.setVisibility(View.GONE);
            bookFacilityButton.setVisibility(View.GONE);
            bookingSpace.setVisibility(View.GONE);
        }

        return rootView;
    }


}
