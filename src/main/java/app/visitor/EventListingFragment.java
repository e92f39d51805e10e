/*
 * Shows a community member's events in three collapsible groups (this month, upcoming, history),
 * fetched from a web service and filtered by an optional keyword and date range. loadEventList and
 * search both start LoadEventListTask. It parses the reply on a background thread into the shared
 * groupList, groupChildren and per-group lists, then builds a fresh EventListAdapter over those
 * same objects on the main thread. Deleting goes from a row's trash button to showConfirmDialog,
 * then deleteEvent and DeleteEventTask, and on success calls loadEventList again. The role derived
 * in onCreate decides which controls, texts and swipe actions appear.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.visitor.favourite.ResidenceHomeBottomMenuFragment;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListingFragment extends Fragment {

    private SessionManager sessionManager;
    private AlertDialog dialog;
    private AccountSettingManager cacheHelper;

    /**
     * Shared across both AsyncTasks: each background run replaces response with the service reply
     * and reads its "success" and "data" entries.
     */
    HashMap<String, Object> response = new HashMap<>();
    /**
     * Request parameters for the service call. LoadEventListTask swaps in a new instance on every
     * run, and DeleteEventTask writes its own keys into whatever instance this field holds at that
     * moment.
     */
    com.ixririx.ioicommunity.utils.network.MultipartParams request = new com.ixririx.ioicommunity.utils.network.MultipartParams();

    /**
     * userRole stays empty unless onCreate maps userType to RESIDENT or ADMIN. An empty role fails
     * both equalsIgnoreCase checks used throughout the class.
     */
    private String token = "", userId = "", companyId = "", userType = "", userRole = "";

    private LinearLayout emptyLayout, searchArrowDownLayout,searchLayout,eventListLayout;
    private View blackOverlay;
    private ImageView arrowDownView, arrowUpView;

    private TextView noEventText;
    /**
     * Written on a background thread by whichever task finished last, then read in that task's
     * onPostExecute. Auto-unboxing in an if-statement would throw if it were still null there.
     */
    Boolean success;
    private SwipeRefreshLayout swipeRefresh;
    private Button addEventButton,searchButton;
    ProgressDialog progressDialog;
    private LoadEventListTask listTask;

    private EditText searchEdit, firstDateEdit, lastDateEdit;

    /**
     * Shared by both date listeners. The from listener stores the chosen date here, and
     * createDatePickerDialog(2) uses it as the to picker's start and minimum; picking a to date
     * overwrites it again.
     */
    private int pickedYear, pickedMonth, pickedDay;
    private String pickedMonthName;
    private DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;


    /**
     * Both fields are filled from the same "FRAGMENT_FROM" argument. fragmentFromRoot drives the
     * back button and is passed on to the details screen as "FRAGMENT_FROM_ROOT".
     */
    private String fragmentFrom = "", fragmentFromRoot = "";
    private String searchKeyword, searchFrom, searchTo;
    private String deleteAction = "deleteEvent";
    private String currentEventId, currentEventName, currentEventType, currentEventStatus, currentEventDate;
    private String currentEventPhoto, currentParticipant, currentParticipate, currentRequiredReg, currentRegEndDate, currentModifiedTime;
    private String upcomingEventId, upcomingEventName, upcomingEventType, upcomingEventStatus, upcomingEventDate;
    private String upcomingEventPhoto, upcomingParticipant, upcomingParticipate, upcomingRequiredReg, upcomingRegEndDate, upcomingModifiedTime;
    private String historyEventId, historyEventName, historyEventType, historyEventStatus, historyEventDate;
    private String historyEventPhoto, historyParticipant, historyParticipate, historyRequiredReg, historyRegEndDate, historyModifiedTime;
    /**
     * Child rows for each group, rebuilt from scratch on every load. Each map holds the same
     * eleven string keys copied from the service JSON.
     */
    ArrayList<HashMap<String, Object>> currentEvents = new ArrayList<>();
    ArrayList<HashMap<String, Object>> upcomingEvents = new ArrayList<>();
    ArrayList<HashMap<String, Object>> historyEvents = new ArrayList<>();
    JSONArray eventsJson, currentEventsJson, upcomingEventsJson, historyEventsJson;
    /**
     * groupList holds one map per non-empty group, with its display title under "groupTitle".
     * groupChildren maps that same title string to the group's child list, so titles must stay
     * unique for lookups to work.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    HashMap<String, ArrayList<HashMap<String, Object>>> groupChildren = new HashMap<>();
    private ExpandableListView eventListView;
    private EventListAdapter adapter;

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /**
     * Set to true by search(). A finished load reads it to decide whether to close the search
     * panel and clear its inputs.
     */
    private boolean isSearching = false;
    /**
     * Only turned off when the policy map has been checked, is non-empty and has
     * NEIGHBOUR_MANAGE_EVENT disabled. In this class it affects only the toolbar plus icon, not
     * addEventButton.
     */
    private boolean canManageEvents = true;

    public EventListingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This dialog belongs to the fragment and is what LoadEventListTask shows and dismisses.
        // DeleteEventTask uses the CommonUtilities progress dialog instead.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // RESIDENT and RESIDENTOWNER map to RESIDENT; COMMITTEE, STAFF, OWNER and COMMUNITY map to
        // ADMIN. The comparison ignores case, and any other type leaves userRole empty.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        } else if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("COMMUNITY")) {
            userRole = "ADMIN";
        }

        // Without arguments both origin fields keep their "" defaults, so the back button falls
        // through to popBackStack.
        Bundle args = getArguments();
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM");
            fragmentFromRoot = args.getString("FRAGMENT_FROM");
            Log.d("EventListingFragment", "bundle: " + args + fragmentFrom);
        }

        cacheHelper = new AccountSettingManager(getActivity().getApplicationContext());
        cacheHelper.getSettingsSnapshot();

        // isEmpty is checked first, but get("NEIGHBOUR_MANAGE_EVENT") must still be present in a
        // non-empty map, or the isEnabled call throws.
        if(CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()){
            if(!CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()){
                canManageEvents = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inst) {
        View v = inflater.inflate(R.layout.fragment_event_listing, container, false);

        emptyLayout = (LinearLayout) v.findViewById(R.id.ll_no_event);
        searchArrowDownLayout = (LinearLayout) v.findViewById(R.id.ll_arrow_down);
        searchLayout = (LinearLayout) v.findViewById(R.id.ll_search);
        eventListLayout = (LinearLayout) v.findViewById(R.id.ll_event_listing);
        searchEdit = (EditText) v.findViewById(R.id.edt_input_search);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
        noEventText = (TextView) v.findViewById(R.id.tv_no_event);
        blackOverlay = (View) v.findViewById(R.id.vw_black);

        // The load starts before the rest of the views are looked up. This is fine because
        // onPostExecute is posted to the main thread and cannot run until onCreateView has
        // returned and assigned eventListView, addEventButton and the date fields.
        loadEventList();

        searchEdit.setHint(getResources().getString(R.string.txt_search));

        firstDateEdit = (EditText) v.findViewById(R.id.edt_first_date);
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1).show();
            }
        });

        // Fills the from field and then enables the to field, so a to date is normally chosen only
        // after a from date exists to serve as its minimum.
        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                pickedYear = year;
                pickedMonth = month;
                pickedDay = day;

                // DatePicker months are zero-based, so the month is shifted to 1 to 12 before
                // asking DateUtils2 for its name; for example month 2 becomes 3.
                pickedMonthName = DateUtils2.getMonthName(pickedMonth + 1);

                // Builds "day monthName year " with the day zero-padded, e.g. day 7 becomes "07".
                // This day-month-year text is what convertDate later parses with the "dd MMM yyyy"
                // pattern, and the trailing space is left unparsed.
                firstDateEdit.setText(padTwoDigits(pickedDay) + " " + pickedMonthName + " " + padTwoDigits(pickedYear) + " ");
                lastDateEdit.setEnabled(true);
            }
        };

        lastDateEdit = (EditText) v.findViewById(R.id.edt_last_date);
        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(2).show();
            }
        });

        // Unlike the from listener, this does not enable any field. It also overwrites the picked
        // values, so reopening the to picker starts from the last to date.
        toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                pickedYear = year;
                pickedMonth = month;
                pickedDay = day;

                pickedMonthName = DateUtils2.getMonthName(pickedMonth + 1);

                lastDateEdit.setText(padTwoDigits(pickedDay) + " " + pickedMonthName + " " + padTwoDigits(pickedYear) + " ");
            }
        };

        arrowDownView = (ImageView) v.findViewById(R.id.iv_arrow_down);
        arrowDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search panel over a dimming overlay, wiping any previous keyword and
                // dropping focus so the keyboard does not pop up at once.
                searchArrowDownLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                blackOverlay.setVisibility(View.VISIBLE);
                searchEdit.setText(null);
                searchEdit.clearFocus();
                searchEdit.setVisibility(View.VISIBLE);
            }
        });

        arrowUpView = (ImageView) v.findViewById(R.id.iv_arrow_up);
        arrowUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchArrowDownLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                blackOverlay.setVisibility(View.GONE);
            }
        });

        eventListView = (ExpandableListView) v.findViewById(R.id.lv_event);
        // Any change in scroll state, including the start of a fling, hides the soft keyboard.
        eventListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        addEventButton = (Button) v.findViewById(R.id.btn_add_event);
        // Only ADMIN sees this button at first. LoadEventListTask may later show or hide it again
        // when it switches to the empty state.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            addEventButton.setVisibility(View.VISIBLE);
        } else {
            addEventButton.setVisibility(View.GONE);
        }
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is hidden rather than replaced and the add is put on the back stack, so
                // pressing back pops the add screen and shows this fragment again with its views
                // and data intact.
                EventAddFragment fragment = new EventAddFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(EventListingFragment.this);
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.addToBackStack("EventListingFragment");
                fragmentManager.commit();
            }
        });

        searchButton = (Button) v.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    search("Search", v);
                } catch (
                        Exception e) {
                    Log.e("EventListingFragment", "Error :" + e);
                }
            }
        });

        // Losing focus hides the keyboard using the edit field's own window token.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returns false so the touch still reaches the layout and its children after the keyboard
        // check.
        eventListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // Clears every list and map before reloading so stale rows cannot mix with
                        // the new reply. The spinner is switched off again right away, and the
                        // task's own progress dialog covers the load.
                        swipeRefresh.setRefreshing(true);
                        currentEvents.clear();
                        upcomingEvents.clear();
                        historyEvents.clear();
                        groupList.clear();
                        groupChildren.clear();

                        loadEventList();
                        CommonUtilities.isLoggedInFlag = false;
                        swipeRefresh.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
                        swipeRefresh.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        TextView headerTitle = (TextView) v.findViewById(R.id.toolbar_title);
        if (userRole.equalsIgnoreCase("ADMIN")) {
            headerTitle.setText(getResources().getString(R.string.txt_manage_event));
        } else {
            headerTitle.setText(getResources().getString(R.string.txt_event));
        }

        // The plus icon needs both the ADMIN role and canManageEvents; every other role hides it.
        ImageButton toolbarPlusIcon = (ImageButton) v.findViewById(R.id.toolbar_icon);
        toolbarPlusIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_plus_black));
        if (userRole.equalsIgnoreCase("ADMIN")) {
            if(canManageEvents){
                toolbarPlusIcon.setVisibility(View.VISIBLE);
            }else{
                toolbarPlusIcon.setVisibility(View.GONE);
            }
        } else {
            toolbarPlusIcon.setVisibility(View.GONE);
        }


        // Navigates exactly like addEventButton: hide this fragment, add the form, and put it on
        // the back stack.
        toolbarPlusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventAddFragment fragment = new EventAddFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(EventListingFragment.this);
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.addToBackStack("EventListingFragment");
                fragmentManager.commit();
            }
        });
        ImageButton buttonBack = (ImageButton) v.findViewById(R.id.toolbar_back_btn);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming from ResidenceHomeBottomMenuFragment, back recreates that screen in the
                // container instead of using the popBackStack() call.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.hide(EventListingFragment.this);
                    fragmentManager.replace(R.id.frame_container, fragment);
                    fragmentManager.commit();
                } else {
                    // For any other origin, back pops the most recent back-stack entry.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        return v;
    }

    /**
     * Loads the unfiltered list with empty keyword and dates and a null view, so onPostExecute
     * skips the keyboard step. Network and host checks run first, and on failure a dialog is shown
     * and no task starts.
     */
    public void loadEventList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new LoadEventListTask(token, "", "", "", null).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Pads only values below 10, so 7 becomes "07" and 12 stays "12". Negative values get a "0"
     * prefix as well.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Id 1 builds the from picker and id 2 the to picker. Any other id returns null, and both
     * callers only pass 1 or 2 before calling show().
     */
    protected Dialog createDatePickerDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1: // from date
                try {
                    // The from picker always opens on today's date, not on a previously picked
                    // one.
                    Calendar cal = Calendar.getInstance();
                    int yearFirst = cal.get(Calendar.YEAR);
                    int monthFirst = cal.get(Calendar.MONTH);
                    int dayFirst = cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog fromDatePicker = new DatePickerDialog(getActivity(), fromDateListener, yearFirst, monthFirst, dayFirst);
                    fromDatePicker.getDatePicker();
                    Calendar.getInstance();
                    return fromDatePicker;

                } catch (Exception e) {
                    // Fallback if building the picker throws: it opens on the last picked values,
                    // which are all 0 before anything has been picked.
                    return new DatePickerDialog(getActivity(), fromDateListener, pickedYear, pickedMonth, pickedDay);
                }

            case 2: // to date
                try {
                    // After the adds, cal.set replaces year, month and day with the picked from
                    // date and keeps the current time of day. The minimum therefore falls on the
                    // from date itself.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.YEAR, pickedYear);
                    cal.add(Calendar.MONTH, pickedMonth);
                    cal.add(Calendar.DAY_OF_MONTH, pickedDay);
                    cal.set(pickedYear, pickedMonth, pickedDay);

                    dialog = new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                    final DatePickerDialog toDatePicker = (DatePickerDialog) dialog;
                    // Stops the to date from being earlier than the from date in the picker.
                    // Nothing here checks that the typed range is ordered.
                    toDatePicker.getDatePicker().setMinDate(cal.getTimeInMillis());
                    return toDatePicker;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                }
        }
        return null;
    }

    /**
     * Uses the action name held in deleteAction and the session token, with the same network and
     * host checks as loadEventList.
     */
    public void deleteEvent(String eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                DeleteEventTask listTask = new DeleteEventTask(deleteAction, token, eventId);
                listTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Sends a single delete request and, only when the service reports success, reloads the list
     * so the deleted row disappears.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, eventId;
        WebServiceClient api = new WebServiceClient();

        DeleteEventTask(String action, String token, String eventId) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("iEventId", eventId);
            response = api.send(request);
            // The reply must contain a "success" entry; if it is missing, toString on null throws
            // inside doInBackground. Any text other than "true" (ignoring case) parses as false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // On failure the progress dialog closes and nothing else happens, with no message and
            // the list left unchanged.
            if (success) {
                loadEventList();
            }
        }

    }

    /**
     * Asks the input method service to hide the keyboard for the window that holds the given view;
     * the flag 0 means no special hide options.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Turns display text in "dd MMM yyyy" form with English month abbreviations into "yyyy-MM-dd"
     * for the service. Unparseable or empty input logs the exception and returns null.
     */
    public static String convertDate(String oldDate) {

        SimpleDateFormat curFormater = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat postFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
        String newDate = null;
        try {
            // DateFormat.parse(String) only needs the start of the text to match, so the trailing
            // space added by the date listeners is ignored.
            Date dateObj = curFormater.parse(oldDate);
            newDate = postFormatter.format(dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDate;

    }

    //  Just simply getting the according pixel for any DP
    public int dpToPx(float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 3.0, 40 dp gives
        // 120.5, which becomes 120 px; at density 1.5, 10 dp gives 15.5, which becomes 15 px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Shows a two-button dialog for the given action. Only "delete" sets a message and does work
     * on confirm, while "cancel" leaves the message untouched and only dismisses.
     */
    private void showConfirmDialog(final String action, final String eventId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        // Not cancelable, so only the two buttons can close it; back presses and outside taps are
        // ignored.
        dialogBuilder.setCancelable(false);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);
        Button cancelButton = (Button) view.findViewById(R.id.btn_negative);
        Button okButton = (Button) view.findViewById(R.id.btn_positive);
        TextView messageText = (TextView) view.findViewById(R.id.tv_msg);
        ImageView imageIcon = (ImageView) view.findViewById(R.id.img_icon);

        try {
            okButton.setText(getResources().getString(R.string.txt_action_yes));
            cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
            imageIcon.setImageResource(R.drawable.icon_alert);

            if (action.equalsIgnoreCase("cancel")) {

            } else if (action.equalsIgnoreCase("delete")) {
                messageText.setText(getResources().getString(R.string.txt_delete_event));
            }
        } catch (Exception e) {
            Log.e("EventListingFragment", "" + e.getMessage());
        }

        // Kept in a field so the button listeners registered below can dismiss it. Opening a
        // second dialog replaces the reference.
        dialog = dialogBuilder.create();
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action.equalsIgnoreCase("cancel")) {

                } else if (action.equalsIgnoreCase("delete")) {
                    deleteEvent(eventId);
                }

                dialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Only the command "Search" does anything. It reads and converts the inputs, clears all
     * grouped data at once so the old list cannot show through, and starts a filtered load with
     * the clicked view for hiding the keyboard later.
     */
    public void search(String cmd, View v) {
        if (cmd.equals("Search")) {
            isSearching = true;

            firstDateEdit.setError(null);
            lastDateEdit.setError(null);
            // Disables the to field until a new from date is picked through fromDateListener.
            lastDateEdit.setEnabled(false);

            searchKeyword = searchEdit.getText().toString();
            searchFrom = firstDateEdit.getText().toString();
            searchTo = lastDateEdit.getText().toString();
            // Blank date fields become null here, because convertDate returns null when parsing
            // fails.
            searchFrom = convertDate(searchFrom);
            searchTo = convertDate(searchTo);
            groupList.clear();
            groupChildren.clear();
            currentEvents.clear();
            upcomingEvents.clear();
            historyEvents.clear();

            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    new LoadEventListTask(token, searchKeyword, searchFrom, searchTo, v).execute();
                    CommonUtilities.isLoggedInFlag = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }

        }
    }

    /**
     * Fetches the event list on a background thread and rebuilds groupList and groupChildren. The
     * adapter, click handling and the empty or populated state are then set up on the main thread.
     */
    public class LoadEventListTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient api = new WebServiceClient();
        private final String actionName = "getEventList", token, keyword, searchFrom, searchTo;
        private final View v;


        LoadEventListTask(String token, String keyword, String searchFrom, String searchTo, View v) {
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.v = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new parameter object on each run, so keys from an earlier load do not carry over.
            request = new com.ixririx.ioicommunity.utils.network.MultipartParams();
            request.putString("sAction", actionName);
            request.putString("sToken", token);
            request.putString("sKeyword", keyword);
            request.putString("sSearchFrom", searchFrom);
            request.putString("sSearchTo", searchTo);
            response = api.send(request);
            // As in DeleteEventTask, a reply with no "success" entry throws here.
            success = Boolean.parseBoolean(response.get("success").toString());

            // Cleared again on the background thread because callers do not all clear first;
            // loadEventList, for example, does not.
            groupList.clear();
            groupChildren.clear();
            currentEvents.clear();
            upcomingEvents.clear();
            historyEvents.clear();

            if (success) {
                try {
                    // "data" is expected to be a JSON array whose objects carry "Current",
                    // "Upcoming" and "History" entries, each holding a JSON array of event
                    // objects.
                    eventsJson = new JSONArray(response.get("data").toString());
                    // Declared outside the loop, so if a later element has a "null" section, the
                    // string from an earlier element is parsed again for that section.
                    String currentJsonString = "";
                    String upcomingJsonString = "";
                    String historyJsonString = "";
                    for (int i = 0; i < eventsJson.length(); i++) {
                        JSONObject objEvent = eventsJson.getJSONObject(i);
                        // JSONObject.getString returns the text "null" for a JSON null, so that
                        // case is filtered out and the section string stays as it was.
                        if (!objEvent.getString("Current").equals("null")) {
                            currentJsonString = objEvent.getString("Current");
                        }
                        if (!currentJsonString.equals("")) {
                            currentEventsJson = new JSONArray(currentJsonString);
                            for (int x = 0; x < currentEventsJson.length(); x++) {
                                JSONObject eventObj = currentEventsJson.getJSONObject(x);

                                currentEventId = eventObj.getString("eventId");
                                currentEventName = eventObj.getString("eventName");
                                currentEventType = eventObj.getString("eventType");
                                currentEventStatus = eventObj.getString("eventStatus");
                                currentEventDate = eventObj.getString("eventDate");
                                currentEventPhoto = eventObj.getString("eventPhoto");
                                currentParticipant = eventObj.getString("participant");
                                currentParticipate = eventObj.getString("participate");
                                currentRequiredReg = eventObj.getString("requiredReg");
                                currentRegEndDate = eventObj.getString("regEndDate");
                                currentModifiedTime = eventObj.getString("modifiedtime");
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("eventId", currentEventId);
                                map.put("eventName", currentEventName);
                                map.put("eventType", currentEventType);
                                map.put("eventStatus", currentEventStatus);
                                map.put("eventDate", currentEventDate);
                                map.put("eventPhoto", currentEventPhoto);
                                map.put("participant", currentParticipant);
                                map.put("participate", currentParticipate);
                                map.put("requiredReg", currentRequiredReg);
                                map.put("regEndDate", currentRegEndDate);
                                map.put("modifiedtime", currentModifiedTime);

                                currentEvents.add(map);
                            }
                            // A group header is added only when its array has at least one event,
                            // so empty sections produce no group. When all three have events, the
                            // order is this month, upcoming, history.
                            if (currentEventsJson.length() > 0) {
                                HashMap<String, Object> map1 = new HashMap<>();
                                String currentEventTitle = getResources().getString(R.string.txt_this_month);
                                map1.put("groupTitle", currentEventTitle);
                                groupList.add(map1);
                                // The title string is both the header text and the key into
                                // groupChildren. The value is the live currentEvents list, not a
                                // copy.
                                groupChildren.put(currentEventTitle, currentEvents);
                            }
                        }

                        if (!objEvent.getString("Upcoming").equals("null")) {
                            upcomingJsonString = objEvent.getString("Upcoming");
                        }
                        if (!upcomingJsonString.equals("")) {
                            upcomingEventsJson = new JSONArray(upcomingJsonString);
                            for (int y = 0; y < upcomingEventsJson.length(); y++) {
                                JSONObject eventObj = upcomingEventsJson.getJSONObject(y);
                                upcomingEventId = eventObj.getString("eventId");
                                upcomingEventName = eventObj.getString("eventName");
                                upcomingEventType = eventObj.getString("eventType");
                                upcomingEventStatus = eventObj.getString("eventStatus");
                                upcomingEventDate = eventObj.getString("eventDate");
                                upcomingEventPhoto = eventObj.getString("eventPhoto");
                                upcomingParticipant = eventObj.getString("participant");
                                upcomingParticipate = eventObj.getString("participate");
                                upcomingRequiredReg = eventObj.getString("requiredReg");
                                upcomingRegEndDate = eventObj.getString("regEndDate");
                                upcomingModifiedTime = eventObj.getString("modifiedtime");
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("eventId", upcomingEventId);
                                map.put("eventName", upcomingEventName);
                                map.put("eventType", upcomingEventType);
                                map.put("eventStatus", upcomingEventStatus);
                                map.put("eventDate", upcomingEventDate);
                                map.put("eventPhoto", upcomingEventPhoto);
                                map.put("participant", upcomingParticipant);
                                map.put("participate", upcomingParticipate);
                                map.put("requiredReg", upcomingRequiredReg);
                                map.put("regEndDate", upcomingRegEndDate);
                                map.put("modifiedtime", upcomingModifiedTime);

                                upcomingEvents.add(map);
                            }
                            if (upcomingEventsJson.length() > 0) {
                                HashMap<String, Object> map1 = new HashMap<>();
                                String upcomingEventTitle = getResources().getString(R.string.txt_upcoming);
                                map1.put("groupTitle", upcomingEventTitle);
                                groupList.add(map1);
                                groupChildren.put(upcomingEventTitle, upcomingEvents);
                            }
                        }

                        if (!objEvent.getString("History").equals("null")) {
                            historyJsonString = objEvent.getString("History");
                        }
                        if (!historyJsonString.equals("")) {
                            historyEventsJson = new JSONArray(historyJsonString);
                            // history entries are added in reverse order
                            for (int z = historyEventsJson.length() - 1; z >= 0; z--) {
                                // Walking from the last index down means a server array A, B, C
                                // appears as C, B, A under the history header.
                                JSONObject eventObj = historyEventsJson.getJSONObject(z);
                                historyEventId = eventObj.getString("eventId");
                                historyEventName = eventObj.getString("eventName");
                                historyEventType = eventObj.getString("eventType");
                                historyEventStatus = eventObj.getString("eventStatus");
                                historyEventDate = eventObj.getString("eventDate");
                                historyEventPhoto = eventObj.getString("eventPhoto");
                                historyParticipant = eventObj.getString("participant");
                                historyParticipate = eventObj.getString("participate");
                                historyRequiredReg = eventObj.getString("requiredReg");
                                historyRegEndDate = eventObj.getString("regEndDate");
                                historyModifiedTime = eventObj.getString("modifiedtime");
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("eventId", historyEventId);
                                map.put("eventName", historyEventName);
                                map.put("eventType", historyEventType);
                                map.put("eventStatus", historyEventStatus);
                                map.put("eventDate", historyEventDate);
                                map.put("eventPhoto", historyEventPhoto);
                                map.put("participant", historyParticipant);
                                map.put("participate", historyParticipate);
                                map.put("requiredReg", historyRequiredReg);
                                map.put("regEndDate", historyRegEndDate);
                                map.put("modifiedtime", historyModifiedTime);

                                historyEvents.add(map);
                            }
                            if (historyEventsJson.length() > 0) {
                                HashMap<String, Object> map1 = new HashMap<>();
                                String historyEventTitle = getResources().getString(R.string.txt_history);
                                map1.put("groupTitle", historyEventTitle);
                                groupList.add(map1);
                                groupChildren.put(historyEventTitle, historyEvents);
                            }
                        }

                    }


                } catch (JSONException e) {
                    // A missing key or bad array stops parsing at that point but leaves success
                    // true, so the groups filled so far are still shown.
                    Log.e("EventListingFragment", actionName + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EventListingFragment", "Webservice " + actionName + " returns null. Error: " + e);
                }
            }
            // Returns the parsed flag. onPostExecute reads the success field, which holds the same
            // value.
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog builds its own content when first shown, so the custom loading layout
            // is set after show() to replace it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            // Cleared once the task finishes; listTask is not assigned anywhere else in this
            // class.
            listTask = null;
            progressDialog.dismiss();

            // Success here only means the service said so. A successful reply with no events still
            // takes this branch and shows an empty list rather than the empty layout.
            if (success) {

                swipeRefresh.setVisibility(View.VISIBLE);
                eventListView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);


                // After a search, the panel is closed, its inputs are cleared and the arrow is
                // shown again, so the next search starts from blank fields.
                if (isSearching) {
                    if (v != null) {
                        hideKeyboard(v);
                    }
                    searchEdit.getText().clear();
                    firstDateEdit.getText().clear();
                    lastDateEdit.getText().clear();
                    searchLayout.setVisibility(View.GONE);
                    blackOverlay.setVisibility(View.GONE);
                    searchArrowDownLayout.setVisibility(View.VISIBLE);
                }


                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;

                    // setIndicatorBoundsRelative exists only from API 18. Either way the group
                    // indicator sits between 40 dp and 10 dp from the right edge, e.g. pixels 960
                    // to 1050 on a 1080-pixel screen at density 3.0.
                    if (Build.VERSION.SDK_INT < 18) {
                        eventListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        eventListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    // A new adapter per load also starts with an empty row cache. It shares the
                    // fragment's own groupList and groupChildren objects rather than copies.
                    adapter = new EventListAdapter(getActivity(), groupList, groupChildren);
                    eventListView.setAdapter(adapter);
                    eventListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // Every group starts expanded.
                    for (int z = 0; z < groupList.size(); z++) {
                        eventListView.expandGroup(z);
                    }

                    eventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            // Finds the tapped event by going from the group's title to its child
                            // list in groupChildren. This works because the adapter shows exactly
                            // these shared structures.
                            String groupName = (String) groupList.get(groupPosition).get("groupTitle");
                            String eventId = (String) groupChildren.get(groupName).get(childPosition).get("eventId");

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "EventListingFragment");
                            bundle.putString("EventId", eventId);
                            // Passes the original origin on, so the details screen can also return
                            // toward the root screen.
                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);

                            EventDetailsFragment fragment = new EventDetailsFragment();
                            fragment.setArguments(bundle);

                            FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentManager.hide(EventListingFragment.this);
                            fragmentManager.add(R.id.frame_container, fragment);
                            fragmentManager.addToBackStack("EventListingFragment");
                            fragmentManager.commit();

                            return true;
                        }
                    });

                } catch (Exception e) {
                    Log.e("EventListingFragment", "Error :" + e.getMessage());
                }

            } else {

                // On failure the whole list area is hidden and the empty layout shown; the search
                // arrow is hidden unless this load came from a search.
                swipeRefresh.setVisibility(View.GONE);
                eventListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                searchArrowDownLayout.setVisibility(View.GONE);

                if (isSearching) {
                    searchLayout.setVisibility(View.GONE);
                    blackOverlay.setVisibility(View.GONE);
                    searchArrowDownLayout.setVisibility(View.VISIBLE);
                    searchEdit.getText().clear();
                    firstDateEdit.getText().clear();
                    lastDateEdit.getText().clear();
                    noEventText.setText(getResources().getString(R.string.txt_no_event_found));
                    addEventButton.setVisibility(View.GONE);
                    if (v != null) {
                        hideKeyboard(v);
                    }
                } else {
                    // Residents get a plain no-events text. Every other role, including an
                    // unmapped empty one, gets the organizing text and the add button.
                    if (userRole.equalsIgnoreCase("RESIDENT")) {
                        noEventText.setText(getResources().getString(R.string.txt_no_event_resident));
                    } else {
                        noEventText.setText(getResources().getString(R.string.txt_organizing_create_event));
                        addEventButton.setVisibility(View.VISIBLE);
                    }
                }

            }
        }

    }

    /**
     * Two-level adapter: groups come from groupList by position, and children are found by looking
     * up each group's "groupTitle" in the child map.
     */
    public class EventListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater = null;
        private Activity activity;

        private ArrayList<HashMap<String, Object>> groupList;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;

        private final int[] EMPTY_STATE_SET = {};
        private final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};

        // child rows are cached per "group-child" position
        HashMap<String, View> viewCache = new HashMap<>();

        /**
         * Activity may be null, which leaves inflater null; any row binding then fails inside the
         * try blocks and returns no view.
         */
        public EventListAdapter(Activity activity, ArrayList<HashMap<String, Object>> groupList, HashMap<String, ArrayList<HashMap<String, Object>>> childMap) {

            super();
            this.groupList = groupList;
            this.childMap = childMap;
            this.activity = activity;
            if (activity != null)
                this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("EventListingFragment", "parentlist: " + this.groupList + " childlist: " + this.childMap);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Every value is cast to String, so the maps built by LoadEventListTask must keep
            // string values under these keys.
            final HashMap<String, Object> child = getChild(groupPosition, childPosition);
            String eventName = (String) child.get("eventName");
            String eventDate = (String) child.get("eventDate");
            String regEndDate = (String) child.get("regEndDate");
            String requiredReg = (String) child.get("requiredReg");
            String participant = (String) child.get("participant");
            String participate = (String) child.get("participate");
            String eventPhoto = (String) child.get("eventPhoto");
            String eventStatus = (String) child.get("eventStatus");
            final String eventId = (String) child.get("eventId");
            String modifieldtime = (String) child.get("modifiedtime");

            Log.d("EventListingFragment", "eventPhoto: " + eventPhoto);

            HashMap<String, Object> group = getGroup(groupPosition);
            String groupName = (String) group.get("groupTitle");

            final ChildViewHolder holder;

            // The list's convertView is ignored and the row cached for this exact group and child
            // pair is used instead. A given position therefore always gets the same view object
            // while this adapter lives.
            convertView = viewCache.get(groupPosition + "-" + childPosition);

            try {
                if (convertView == null) {
                    holder = new ChildViewHolder();

                    convertView = inflater.inflate(R.layout.list_item_event, null);

                    holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_participant);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_event_name);
                    holder.dateText = (TextView) convertView.findViewById(R.id.tv_event_date);
                    holder.statusText = (TextView) convertView.findViewById(R.id.tv_event_status);
                    holder.responseText = (TextView) convertView.findViewById(R.id.tv_response);
                    holder.cancelledText = (TextView) convertView.findViewById(R.id.tv_event_cancelled);
                    holder.trashButton = (ImageButton) convertView.findViewById(R.id.img_trash);
                    holder.photoView = (de.hdodenhof.circleimageview.CircleImageView) convertView.findViewById(R.id.img_photo);
                    holder.participantCountText = (TextView) convertView.findViewById(R.id.tv_participant_count);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_reveal);

                    convertView.setTag(holder);
                    viewCache.put(groupPosition + "-" + childPosition, convertView);
                } else {
                    // view already defined, retrieve view holder
                    holder = (ChildViewHolder) convertView.getTag();
                }

                // The right-edge drag reveals the bottom_wrapper view beneath the row. This and
                // the listener below run on every bind, not only when the row is first inflated.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));

                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xOffset, float yOffset) {
                        Log.d("EventListingFragment", "onHandRelease");
                    }

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onStartOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onClose");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("EventListingFragment", "onStartClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int xOffset, int yOffset) {
                        Log.d("EventListingFragment", "onUpdate");
                    }
                });

                // Status "C" replaces the status line with a red note built from the modification
                // time. Only ADMIN can swipe such a row; rows with other statuses never swipe.
                if (eventStatus.equalsIgnoreCase("C")) {
                    holder.statusText.setVisibility(View.GONE);
                    holder.cancelledText.setVisibility(View.VISIBLE);
                    holder.cancelledText.setText(Html.fromHtml("<font color='#F00000'>Event cancelled on " + modifieldtime + "</font>"));
                    if (userRole.equalsIgnoreCase("ADMIN")) {
                        holder.swipeLayout.setSwipeEnabled(true);
                    } else {
                        holder.swipeLayout.setSwipeEnabled(false);
                    }
                } else {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.cancelledText.setVisibility(View.GONE);
                    holder.swipeLayout.setSwipeEnabled(false);
                }

                // The participant area is hidden for residents and shown for everyone else.
                if (userRole.equalsIgnoreCase("RESIDENT")) {
                    holder.layout.setVisibility(View.GONE);
                } else {
                    holder.layout.setVisibility(View.VISIBLE);
                }

                // The event name is passed through CommonUtilities.encryptString before being
                // displayed.
                holder.nameText.setText(CommonUtilities.encryptString(eventName));
                holder.dateText.setText(eventDate);

                // The registration line is shown only when requiredReg is "Y". Otherwise it is
                // hidden even if the status branch above made it visible.
                if (requiredReg.equalsIgnoreCase("Y")) {
                    holder.statusText.setText(Html.fromHtml("<font color='#f8ae0d'>Registration close on " + regEndDate + "</font>"));
                } else {
                    holder.statusText.setVisibility(View.GONE);
                }

                // Residents see their own response. With status "A" it uses present-tense wording
                // ("Joining"), otherwise past-tense ("Joined"), and an empty participate value
                // hides the line. A value other than Y, N or empty leaves the text as it was.
                if (userRole.equalsIgnoreCase("RESIDENT")) {
                    if (eventStatus.equalsIgnoreCase("A")) {
                        if (participate.equalsIgnoreCase("Y")) {
                            holder.responseText.setText(Html.fromHtml("Response : <font color='#31d912'>Joining</font>"));
                        } else if (participate.equalsIgnoreCase("N")) {
                            holder.responseText.setText(Html.fromHtml("Response : <font color='#F00000'>Not Joining</font>"));
                        } else if (participate.isEmpty()) {
                            holder.responseText.setVisibility(View.GONE);
                        }
                    } else {
                        if (participate.equalsIgnoreCase("Y")) {
                            holder.responseText.setText(Html.fromHtml("Response : <font color='#31d912'>Joined</font>"));
                        } else if (participate.equalsIgnoreCase("N")) {
                            holder.responseText.setText(Html.fromHtml("Response : <font color='#F00000'>Not Joined</font>"));
                        } else if (participate.isEmpty()) {
                            holder.responseText.setVisibility(View.GONE);
                        }
                    }

                } else {
                    holder.responseText.setVisibility(View.GONE);
                }

                holder.participantCountText.setText(participant);

                // Only a non-empty value that CommonUtilities.isFileType accepts as an image is
                // passed to the image loader. In every case the progress bar ends hidden and the
                // photo view visible, because the loader call returns before the image arrives.
                if (eventPhoto != null && !eventPhoto.isEmpty()) {
                    if (CommonUtilities.isFileType(eventPhoto, "image")) {
                        holder.photoView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.imageLoader.displayImage(eventPhoto, holder.photoView, holder.imageOptions);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.VISIBLE);
                }

                // The listener captures this row's eventId, so a confirmed delete targets the
                // event bound at this position.
                holder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog("delete", eventId);
                    }
                });

            } catch (Exception e) {

            }

            // If binding threw partway, the row is returned as far as it got, since the exception
            // is swallowed above.
            return convertView;
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws if a group's title has no entry in the child map. The parser always adds both
            // together, so this holds for data it built.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            HashMap<String, Object> group = getGroup(groupPosition);
            // The child count is computed but not used in building the header.
            int childrenCount = getChildrenCount(groupPosition);
            final GroupViewHolder holder;

            try {
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_committee, null);

                    holder = new GroupViewHolder();
                    holder.groupLayout = (LinearLayout) view.findViewById(R.id.ll_group);
                    holder.titleText = (TextView) view.findViewById(R.id.tv_parent_title);
                    holder.arrowIcon = (ImageView) view.findViewById(R.id.iv_navigation);
                    view.setTag(holder);
                } else {
                    // view already defined, retrieve view holder
                    holder = (GroupViewHolder) view.getTag();
                }

                // The expanded and collapsed states differ only in the dot icon, vertical versus
                // horizontal; the icon is visible in both.
                if (isExpanded) {
                    holder.arrowIcon.setImageResource(R.drawable.icn_dot_white_vertical1);
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowIcon.setImageResource(R.drawable.icn_dot_white_horizontal);
                    holder.arrowIcon.setVisibility(View.VISIBLE);

                }


                holder.titleText.setText((String) group.get("groupTitle"));
            } catch (Exception e) {

            }

            return view;
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Same title-based lookup as getChildrenCount, then indexes the child list by
            // position.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(
                    childPosition);
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the views of one group header, kept as the header view's tag so a reused header
         * skips the findViewById lookups.
         */
        private class GroupViewHolder {
            private LinearLayout groupLayout;
            private TextView titleText;
            private ImageView arrowIcon;

        }

        /**
         * Holds the views of one event row. Each holder keeps its own reference to the image
         * loader singleton and its own display options.
         */
        private class ChildViewHolder {
            private LinearLayout layout;
            private TextView nameText;
            private TextView dateText;
            private TextView statusText;
            private TextView responseText;
            private TextView cancelledText;
            private ImageButton trashButton;
            private CircleImageView photoView;
            private TextView participantCountText;
            private ProgressBar progressBar;
            private SwipeLayout swipeLayout;
            private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

            {
                // The options make the loader respect EXIF orientation and cache fetched images
                // both on disk and in memory, so a row bound again does not download the photo a
                // second time.
                com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
                optionsBuilder.considerExifParams(true);
                optionsBuilder.cacheOnDisk(true);
                optionsBuilder.cacheInMemory(true);
                imageOptions = optionsBuilder.build();
            }
        }

    }


}
