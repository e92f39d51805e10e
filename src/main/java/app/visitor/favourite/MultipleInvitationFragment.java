/*
 * Runs the screen where a logged-in resident schedules a visit. The resident picks a visit type
 * (one-time or multiple in/out), a purpose, and arrival and departure times. From there the
 * resident invites a neighbour through a dialog, invites a favourite visitor directly, or moves on
 * to InviteGuestFragment. onCreate reads the session and the fragment arguments, then starts a
 * background load of blocks and units; onCreateView then builds the views and wires the listeners.
 * All background tasks share one set of request, response, success and data fields: each task
 * writes them on its worker thread and reads them back in onPostExecute. Arrival and departure
 * travel as text in the form "dd-MMM-yyyy, hh:mm a". After a successful invite, a dialog offers to
 * share a link or to cancel with a reason. Both paths finish by clearing the back stack and
 * showing either FavouriteVisitorListingFragment or CalendarFragment.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state lives in plain fields that the anonymous listeners, dialogs and tasks read and
 * write, so the order in which the callbacks fire decides what each request carries.
 */
public class MultipleInvitationFragment extends Fragment {

    /**
     * View references filled by initViews; they stay null until onCreateView has run, so no
     * listener or dialog may touch them earlier.
     */
    private TextView hostNameText;
    private ImageButton backButton;
    private Spinner visitTypeSpinner;
    private Spinner purposeSpinner;
    private Button inviteNeighbourButton;
    private Button inviteGuestButton;
    private Button inviteNeighbourButton2;
    private EditText arrivalEdit;
    private EditText departureEdit;
    private LinearLayout invitationLayout;
    private LinearLayout departureLayout;

    /**
     * buttonsLayout holds the neighbour and guest buttons, and guestButtonsLayout holds the
     * guest-only button; the purpose spinner switches between the two rows.
     */
    private LinearLayout buttonsLayout;
    private LinearLayout guestButtonsLayout;

    /**
     * inviteLayout is a second touch area that hides the keyboard; buttonsLayout2 replaces
     * buttonsLayout when the screen is opened from the favourite visitor detail screen.
     */
    private LinearLayout inviteLayout;
    private LinearLayout buttonsLayout2;
    private Button inviteGuestButton2;

    // close button for dialog
    private ImageView closeImage;

    //dialog
    private AlertDialog dialog;

    /**
     * Created in onCreate from the host activity and used there to read the logged-in user's
     * details.
     */
    SessionManager sessionManager;

    /**
     * token, companyName, userId and unitNo come from the session map in onCreate. They stay null
     * when the user is not logged in, and token is sent as sToken on every request.
     */
    private String token;
    private String companyName;
    private String userId;
    /**
     * The user's own property id; the neighbour dialog compares it with each unit's PropertyId so
     * that the user's own unit is dropped from the unit list.
     */
    private String unitId = "";
    private String unitNo;

    /**
     * Set by the unit spinner in the neighbour dialog and sent as iPropertyId. It keeps its last
     * value, or 0, until a unit is chosen.
     */
    private int propertyId;

    /**
     * Raw values from the arrival DatePicker; the month is 0-based as DatePicker reports it.
     */
    private int arrivalYear;
    private int arrivalMonth;
    private int arrivalDay;
    /**
     * Month text from DateUtils2 for a 1-based month number; shared by both date listeners and
     * setDefaultDateTime, so each writer overwrites the last.
     */
    private String monthName;

    /**
     * Departure date parts. setDefaultDateTime seeds them with today, and the pickers use them as
     * a fallback start date when parsing fails.
     */
    private int departYear;
    private int departMonth;
    private int departDay;
    /**
     * Shared by both time listeners and setDefaultDateTime; after conversion it holds a 12-hour
     * value, which the pickers also use as a fallback start hour.
     */
    private int pickHour;
    private int pickMinute;
    private int pickSecond;

    /**
     * Set only when opened from the daily listing or calendar details screen. Case 1 of
     * createPickerDialog parses it as "dd-MMM-yyyy"; when it is null that parse throws and the
     * fallback dialog is used.
     */
    private String selectedDate;

    /**
     * Server codes chosen by the spinners: visitType is ONE or MULTIPLE, and visitPurpose is
     * FAMILY_FRIEND, CONTRACTOR, DROPOFF, OPENHOUSE or OTHERS.
     */
    private String visitType;
    private String visitPurpose;
    /**
     * Copied from the two edit texts in submitInvitation and then reused by the neighbour request,
     * the favourite request, the guest bundle and the share text.
     */
    private String arrivalDateTime;
    private String departDateTime;

    // from screen
    private String fromScreen = "";
    /**
     * Read from the arguments; "Multiple" or "One" (any case) picks the title in initViews.
     */
    private String invitationType = "";
    /**
     * When it equals "FavouriteVisitor" (any case), every exit path after an invite returns to
     * FavouriteVisitorListingFragment instead of CalendarFragment.
     */
    private String rootFavourite = "";

    // for favourite
    private String favouriteId = "";
    /**
     * Favourite visitor details from the arguments, forwarded unchanged by inviteFavouriteVisitor;
     * each defaults to an empty string when its key is absent.
     */
    private String favouriteName = "";
    private String identityNo = "";
    private String vehicleNo = "";
    /**
     * Kept as text because it is passed straight through as sTotalVisitor.
     */
    private String totalVisitors = "";


    //================ for datetime picker dialog ================
    private DatePickerDialog.OnDateSetListener arrivalDateListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the picked arrival date and writes it to the field with the time reset to
        // midnight. The arrival time dialog, opened beneath this one, then supplies the real time.
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are 0-based, so arrivalMonth is one less than the calendar month
            // number.
            arrivalYear = year;
            arrivalMonth = month;
            arrivalDay = day;

            // Adds one to turn the 0-based picker month into the 1-based number that
            // DateUtils2.getMonthName is called with.
            monthName = DateUtils2.getMonthName(arrivalMonth+1);

            String displayText = "";
            // twoDigits pads day 5 to "05" and leaves a four-digit year unchanged, so the text
            // reads day-month-year separated by dashes.
            String inputText = twoDigits(arrivalDay) + "-" + monthName + "-" + twoDigits(arrivalYear);
            // The ", 00:00 AM" suffix keeps the field in the "date, time AM/PM" shape that the
            // time listener and submitInvitation parse.
            displayText = inputText+", 00:00 AM";
            arrivalEdit.setText(displayText);
        }
    };

    /**
     * Converts the picked 24-hour time to 12-hour text, keeps the date already in the arrival
     * field, and pushes departure forward when the old arrival was later than departure.
     */
    private TimePickerDialog.OnTimeSetListener arrivalTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // pickSecond is set to 0 but seconds never reach the text, which carries minute
            // precision only.
            pickHour = hourOfDay;
            pickMinute = minute;
            pickSecond = 0;
            String append = "";

            // Hours 13 to 23 lose 12 and become PM, for example 15 becomes 3 PM. Hour 12 stays 12
            // PM, and hours 0 to 11 are AM, with 0 shown as 12.
            if(pickHour > 12){
                pickHour = pickHour - 12;
                append = " PM";
            }

            else if(pickHour == 12){
                append = " PM";
            }

            else{
                Log.d("Morgan", "1 : "+pickHour);
                append = " AM";

                // Midnight shows as 12 AM because the "hh" pattern used to read the field back
                // expects hours 1 to 12.
                if(pickHour == 0){
                    pickHour = 12;
                }
            }

            // The field may hold either 12-hour or 24-hour text, so each parse tries the AM/PM
            // pattern first and then the 24-hour pattern.
            SimpleDateFormat sdfAmPm = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdf24hour = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // Parses the current arrival text only to recover its date part; the time part is
            // replaced below.
            String arrivalDate = arrivalEdit.getText().toString();
            Date arrivalDt = null;
            try {
                arrivalDt = sdfAmPm.parse(arrivalDate);
            } catch (ParseException pe) {
                try {
                    arrivalDt = sdf24hour.parse(arrivalDate);
                } catch (ParseException pe24) {
                    pe24.printStackTrace();
                }
                pe.printStackTrace();
            }
            // Reformats the recovered date as "dd-MMM-yyyy" and upper-cases it, so the month
            // abbreviation appears in capitals in the field.
            String sArrivalDate = sdfDate.format(arrivalDt).toUpperCase();

            // Departure is parsed only for the comparison at the end of this method.
            String departDate = departureEdit.getText().toString();
            Date departDt = null;
            try {
                departDt = sdfAmPm.parse(departDate);
            } catch (ParseException pe) {
                try {
                    departDt = sdf24hour.parse(departDate);
                } catch (ParseException pe24) {
                    pe24.printStackTrace();
                }
                pe.printStackTrace();
            }

            // Hour 3, minute 7 with PM gives "03:07 PM", appended to the date after a comma and
            // space.
            String timePicked = twoDigits(pickHour)+":"+twoDigits(pickMinute)+append;
            arrivalEdit.setText(sArrivalDate + ", " + timePicked);

            // Reads back the new arrival text. The comparison below still uses arrivalDt, which
            // was parsed before the new time was written.
            String appendedDate = arrivalEdit.getText().toString();
            if(arrivalDt.after(departDt)){
                // Departure is set to the same text as arrival, which later lets case 4 of
                // createPickerDialog apply the arrival time as a minimum.
                departureEdit.setText(appendedDate);
            }
        }
    };

    /**
     * Mirrors the arrival date listener for departure: stores the picked date and writes it with a
     * midnight time until the departure time dialog supplies one.
     */
    private DatePickerDialog.OnDateSetListener departDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            departYear = year;
            departMonth = month;
            departDay = day;

            // Adds one to the 0-based picker month before looking up the month name.
            monthName = DateUtils2.getMonthName(departMonth+1);

            String displayText = "";
            String inputText = twoDigits(departDay) + "-" + monthName + "-" + twoDigits(departYear);
            // Keeps the "date, time AM/PM" shape that departTimeListener and submitInvitation
            // parse.
            displayText = inputText+", 00:00 AM";
            departureEdit.setText(displayText);
        }
    };

    /**
     * Converts the picked time to 12-hour text on the departure date, then re-reads the result. If
     * arrival is later than the new departure, the departure field is set back to the arrival text
     * and a toast is shown.
     */
    private TimePickerDialog.OnTimeSetListener departTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            pickHour = hourOfDay;
            pickMinute = minute;
            pickSecond = 0;
            String append = "";

            // Uses the same hour conversion as the arrival listener: 13 to 23 become 1 to 11 PM,
            // 12 is PM, and 0 becomes 12 AM.
            if(pickHour > 12){
                pickHour = pickHour - 12;
                append = " PM";
            }

            else if(pickHour == 12){
                append = " PM";
            }

            else{
                Log.d("Morgan", "1 : "+pickHour);
                append = " AM";

                if(pickHour == 0){
                    pickHour = 12;
                }
            }

            // The AM/PM pattern is tried first and the 24-hour pattern second, matching the two
            // shapes the fields can hold.
            SimpleDateFormat sdfAmPm = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdf24hour = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            // Parses the current departure text to keep its date when the new time is applied.
            String departDate = departureEdit.getText().toString();
            Date departDt = null;
            try {
                departDt = sdfAmPm.parse(departDate);
            } catch (ParseException pe) {
                try {
                    departDt = sdf24hour.parse(departDate);
                } catch (ParseException pe24) {
                    pe24.printStackTrace();
                }
                pe.printStackTrace();
            }
            // Upper-cases the reformatted departure date for display.
            String sDepartDate = sdfDate.format(departDt).toUpperCase();

            // Arrival is parsed as it stands; this listener never changes it.
            String arrivalDate = arrivalEdit.getText().toString();
            Date arrivalDt = null;
            try {
                arrivalDt = sdfAmPm.parse(arrivalDate);
            } catch (ParseException pe) {
                try {
                    arrivalDt = sdf24hour.parse(arrivalDate);
                } catch (ParseException pe24) {
                    pe24.printStackTrace();
                }
                pe.printStackTrace();
            }

            // For example, 21:45 arrives as hour 9 with PM and becomes "09:45 PM".
            String timePicked = twoDigits(pickHour)+":"+twoDigits(pickMinute)+append;
            departureEdit.setText(sDepartDate + ", " + timePicked);

            // Re-parses the text just written, so the check below compares arrival with the newly
            // chosen departure time.
            String appendedDate = departureEdit.getText().toString();
            Date appendedDt = null;
            try {
                appendedDt = sdfAmPm.parse(appendedDate);
            } catch (ParseException pe) {
                try {
                    appendedDt = sdf24hour.parse(appendedDate);
                } catch (ParseException pe24) {
                    pe24.printStackTrace();
                }
                pe.printStackTrace();
            }

            // Equal times pass because after() is strict; only a departure earlier than arrival is
            // undone.
            if(arrivalDt.after(appendedDt)){

                // Copies the arrival text verbatim, so both fields match, which case 4 uses to
                // limit the next pick to the arrival time.
                departureEdit.setText(arrivalDate);

                Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
            }
        }
    };
    //============================================================


    private String visitorName;
    /**
     * Filled from the first item of a successful neighbour invite response.
     */
    private String visitorGender;
    private String visitorPhoto;
    private String visitorId;
    private String visitorToken;
    /**
     * qrCode and shareLink come from the invite visitor response; shareLink replaces the form link
     * placeholder in the shared text.
     */
    private String qrCode;
    private String shareLink;

    /**
     * Action names sent as sAction; each selects a server operation for the matching request.
     */
    private String visitorInviteAction = "sendInvitationToVisitor3";
    private String neighbourInviteAction = "sendInvitationToNeighbour";
    private String unitsAction = "getUnits2";
    private String updateStatusAction = "updtVisitorStatus2";


    //Network
    MultipartParams requestParams = new MultipartParams();
    /**
     * Holds the error text from the last failed response; the neighbour dialog compares it with
     * one known message.
     */
    String errorMessage;
    /**
     * response, dataArray and success are shared by every task in this fragment. A task writes
     * them on its worker thread and its onPostExecute reads them back, so a later task overwrites
     * what an earlier one stored.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * Holds Boolean.parseBoolean of the response's success value, so only the text "true", in any
     * case, counts as success.
     */
    Boolean success;

    /**
     * Set from the reason dialog before cancelVisitor sends it as sReason.
     */
    private String cancelReason;
    private String[] visitTypeOptions = null;
    private String[] purposeOptions = null;
    /**
     * One map per block, each with BlockStreet and ChildUnit (the unit array as JSON text). Entry
     * i appears at spinner position i + 1 because position 0 is a placeholder.
     */
    ArrayList<HashMap<String, String>> blockUnits = new ArrayList<>();

    /**
     * Units of the block currently chosen in the neighbour dialog, with the user's own unit
     * removed; unit spinner position p + 1 maps to entry p.
     */
    JSONArray childUnits;

    /**
     * blockAdapter is built when units load and attached in the neighbour dialog; unitAdapter is
     * rebuilt each time a block is chosen.
     */
    ArrayAdapter<String> blockAdapter;
    ArrayAdapter<String> unitAdapter;

    /**
     * Result of the date checks in submitInvitation; starts true and is recomputed on every
     * submit.
     */
    private boolean dateValid = true;

    /**
     * onCreate has already run by now in the fragment lifecycle, so the arguments are read before
     * initViews uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_multiple_invitation, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    /**
     * Binds every view, then sets the title and button row from invitationType and fromScreen.
     * Finally it fills the default times and builds both spinners.
     */
    public void initViews(View v){
        hostNameText = (TextView) v.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        visitTypeSpinner = (Spinner) v.findViewById(R.id.spin_visit_type);
        purposeSpinner = (Spinner) v.findViewById(R.id.spin_purpose_of_visit);
        inviteNeighbourButton = (Button) v.findViewById(R.id.btn_invite_neighbour);
        inviteGuestButton = (Button) v.findViewById(R.id.btn_invite_guest);
        inviteNeighbourButton2 = (Button) v.findViewById(R.id.btn_invite_neighbour2);
        arrivalEdit = (EditText) v.findViewById(R.id.edt_arrival);
        departureEdit = (EditText) v.findViewById(R.id.edt_departure);
        invitationLayout = (LinearLayout) v.findViewById(R.id.ll_invitation);
        departureLayout = (LinearLayout) v.findViewById(R.id.linear_departure_date_time);
        buttonsLayout = (LinearLayout) v.findViewById(R.id.ll_buttons);
        guestButtonsLayout = (LinearLayout) v.findViewById(R.id.ll_btn_invite_guest);
        inviteGuestButton2 = (Button) v.findViewById(R.id.btn_invite_guest2);

        // Paired with invitationLayout so that touches in either area can hide the keyboard.
        inviteLayout = (LinearLayout) v.findViewById(R.id.ll_invite);
        buttonsLayout2 = (LinearLayout) v.findViewById(R.id.ll_buttons2);

        // The favourite detail origin takes the visitor title even when invitationType is "One",
        // because this branch is checked first.
        if(invitationType.equalsIgnoreCase("Multiple") || fromScreen.equalsIgnoreCase("FavouriteVisitorDetailFragment")){
            hostNameText.setText(getResources().getString(R.string.txt_invite_visitor));
        }

        else if(invitationType.equalsIgnoreCase("One")){
            hostNameText.setText(getResources().getString(R.string.txt_one_invitation));
        }

        else{
            hostNameText.setText(getResources().getString(R.string.txt_invite_visitor));
        }

        // From the favourite detail screen, the second row of buttons replaces the first.
        if(fromScreen.equalsIgnoreCase("FavouriteVisitorDetailFragment")){
            buttonsLayout2.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        }

        // Defaults go in before the spinners, so the edit texts already hold parseable text when
        // the first picker opens.
        setDefaultDateTime();
        setupVisitTypeSpinner();
        setupPurposeSpinner();
    }

    /**
     * Reads the session and the arguments, then starts loading blocks and units so the neighbour
     * dialog has data later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from getActivity(), so this needs the fragment to be attached, which is true
        // during onCreate.
        sessionManager = new SessionManager(getActivity());
        // checkLogin runs only inside this branch, and the session fields stay null when the user
        // is not logged in.
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            HashMap<String, String> items = sessionManager.getUserDetails();
            String companyid = items.get("companyid");
            companyName = items.get("companyname");
            // unitid is later compared with each unit's PropertyId to exclude the user's own unit.
            unitId = items.get("unitid");
            token = items.get("token");
            userId = items.get("userid");
            unitNo = items.get("unitno");
        }

        // get bundle from previous fragment
        Bundle bundle = getArguments();
        // Each key is read only if present, so missing keys keep the field defaults (mostly empty
        // strings).
        if (bundle != null) {
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fromScreen = bundle.getString("FRAGMENT_FROM");
            }

            if (bundle.containsKey("FRAGMENT_ROOT_FAV")) {
                rootFavourite = bundle.getString("FRAGMENT_ROOT_FAV");
            }

            if (bundle.containsKey("favourite_id")) {
                favouriteId = bundle.getString("favourite_id");
            }

            if (bundle.containsKey("favourite_name")) {
                favouriteName = bundle.getString("favourite_name");
            }

            // Photo and gender are read into locals and not kept in any field.
            if (bundle.containsKey("favourite_photo")) {
                String favouritePhoto = bundle.getString("favourite_photo");
            }

            if (bundle.containsKey("favourite_gender")) {
                String favouriteGender = bundle.getString("favourite_gender");
            }

            if (bundle.containsKey("favourite_identity_no")) {
                identityNo = bundle.getString("favourite_identity_no");
            }

            if (bundle.containsKey("favourite_vehicle_no")) {
                vehicleNo = bundle.getString("favourite_vehicle_no");
            }

            if (bundle.containsKey("favourite_total_visitor")) {
                totalVisitors = bundle.getString("favourite_total_visitor");
            }

            if (bundle.containsKey("invitation_type")) {
                invitationType = bundle.getString("invitation_type");
            }

            // SELECTED_DATE is read only for these two origins. It should be in "dd-MMM-yyyy"
            // form, because it is parsed that way and also placed straight into both edit texts.
            if (fromScreen.equalsIgnoreCase("VisitorListingDailyFragment") || fromScreen.equalsIgnoreCase("MyCalendarDetails")) {
                selectedDate = bundle.getString("SELECTED_DATE");
            }
        }

        // Logs the whole arguments bundle for debugging.
        Log.d("MultipleInvitationFragment", "bundle: " + bundle);

        // The block list is fetched only when the network is up and the host answers; otherwise a
        // message dialog is shown and blockAdapter stays null.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                // Runs before any view exists; its onPostExecute needs only resources and an
                // attached fragment.
                new LoadUnitsTask(unitsAction, token)
                        .execute();
                CommonUtilities.isLoggedInFlag = false;
            }

            else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(),
                        errorMsg,
                        false
                );
            }
        }

        else {
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(
                    getActivity(),
                    errorMsg,
                    true
            );
        }
    }

    /**
     * Wires keyboard hiding, back navigation, the picker dialogs and the four invite buttons.
     */
    public void setListeners(){
        // Hides the keyboard when the touched layout holds focus. Returning false lets the touch
        // continue to its normal handling.
        invitationLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                // Not consuming the event keeps scrolling and child clicks working inside the
                // layout.
                return false;
            }
        });

        inviteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Losing focus on either date field also hides the keyboard.
        arrivalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        departureEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Returns to the previous fragment on the back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The time dialog is shown first and the date dialog second, so the date dialog sits on
        // top. The user picks the date, then finds the time dialog underneath.
        arrivalEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null date makes case 2 start from the current time.
                createPickerDialog(2,null).show();
                createPickerDialog(1,null).show();
            }
        });

        // Departure pickers get the arrival text, which sets the earliest selectable date and the
        // starting time.
        departureEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog(4,arrivalEdit.getText().toString()).show();
                createPickerDialog(3,arrivalEdit.getText().toString()).show();
            }
        });

        // The type string sent to submitInvitation chooses the path: NEIGHBOUR opens the neighbour
        // dialog, FAV invites the favourite directly, and GUEST moves on to the guest screen.
        inviteNeighbourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInvitation(view,"NEIGHBOUR");
            }
        });

        inviteGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInvitation(view, "GUEST");
            }
        });

        inviteNeighbourButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInvitation(view, "FAV");
            }
        });

        // The second guest button also goes down the GUEST path.
        inviteGuestButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInvitation(view, "GUEST");
            }
        });
    }

    /**
     * Fills both date fields with the current date and time, or with selectedDate plus the current
     * time when opened from a calendar screen.
     */
    public void setDefaultDateTime(){
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 0);

        // Today's date goes into the departure fields, which the pickers use as their fallback
        // start.
        departYear = c.get(Calendar.YEAR);
        departMonth = c.get(Calendar.MONTH);
        departDay = c.get(Calendar.DAY_OF_MONTH);
        // Hour and minute are taken from the current time; seconds are not kept.
        pickHour = c.get(Calendar.HOUR_OF_DAY);
        pickMinute = c.get(Calendar.MINUTE);
        c.get(Calendar.SECOND);
        monthName = DateUtils2.getMonthName(departMonth+1);
        String append = "";

        // Unlike the time listeners, hour 0 is not changed to 12 here, so a time just after
        // midnight shows as "00:mm AM".
        if(pickHour > 12){
            pickHour = pickHour - 12;
            append = " PM";
        }

        else if(pickHour == 12){
            append = " PM";
        }

        else{
            append = " AM";
        }

        // Uses the date handed in by the calendar screen and the current time for both arrival and
        // departure.
        if(fromScreen.equalsIgnoreCase("VisitorListingDailyFragment") || fromScreen.equalsIgnoreCase("MyCalendarDetails")){
            arrivalEdit.setText(selectedDate + ", " + twoDigits(pickHour)+":"+ twoDigits(pickMinute)+append);
            departureEdit.setText(selectedDate + ", " + twoDigits(pickHour)+":"+ twoDigits(pickMinute)+append);
        } else {
            // For the fifth day of a month at 14:05, both fields read "05-" plus the month name
            // and year, then ", 02:05 PM".
            arrivalEdit.setText(twoDigits(departDay) + "-" + monthName + "-" + twoDigits(departYear) + ", " + twoDigits(pickHour)+":"+ twoDigits(pickMinute)+append);
            departureEdit.setText(twoDigits(departDay) + "-" + monthName + "-" + twoDigits(departYear) + ", " + twoDigits(pickHour)+":"+ twoDigits(pickMinute)+append);
        }
    }

    /**
     * Builds the five purpose labels. The selection listener maps each position to a server code
     * and switches which button row is visible.
     */
    public void setupPurposeSpinner(){
        purposeOptions = new String[5];
        purposeOptions[0] = getResources().getString(R.string.txt_family_friend);
        purposeOptions[1] = getResources().getString(R.string.txt_contractor);
        purposeOptions[2] = getResources().getString(R.string.txt_drop_off_pick_up);
        purposeOptions[3] = getResources().getString(R.string.txt_open_house_party);
        purposeOptions[4] = getResources().getString(R.string.txt_others);

        // Every selection first restores the default rows, so leaving CONTRACTOR brings back the
        // neighbour and guest buttons.
        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
                // From the favourite detail screen, buttonsLayout stays hidden because
                // buttonsLayout2 replaces it.
                if(!fromScreen.equalsIgnoreCase("FavouriteVisitorDetailFragment")){
                    buttonsLayout.setVisibility(View.VISIBLE);
                }
                guestButtonsLayout.setVisibility(View.GONE);

                // Positions follow the order of purposeOptions: 0 family or friend, 1 contractor,
                // 2 drop-off or pick-up, 3 open house, 4 others.
                if(pos == 0){
                    visitPurpose = "FAMILY_FRIEND";
                }

                else if(pos == 1){
                    // A contractor can be invited only as a guest, so the neighbour row is hidden
                    // and the guest-only row is shown.
                    if(!fromScreen.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                        buttonsLayout.setVisibility(View.GONE);
                    }
                    // The guest-only row is shown even from the favourite detail screen, alongside
                    // buttonsLayout2.
                    guestButtonsLayout.setVisibility(View.VISIBLE);
                    visitPurpose = "CONTRACTOR";
                }

                else if(pos == 2){
                    visitPurpose = "DROPOFF";
                }

                else if(pos == 3){
                    visitPurpose = "OPENHOUSE";
                }

                else if(pos == 4){
                    visitPurpose = "OTHERS";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        // dropdown without a vertical scroll bar
        ArrayAdapter<String> purposeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change , purposeOptions) {
            // Passing null instead of convertView makes each dropdown row a fresh view. Turning
            // off the parent's vertical scroll bar hides it for the open list.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // Each row is inflated fresh rather than reused from convertView.
                View view = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        // The closed spinner uses the custom layout given to the constructor; the open list uses
        // the platform dropdown row.
        purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(purposeAdapter);
    }

    /**
     * Two options map to ONE and MULTIPLE. The departure row appears only for MULTIPLE, which
     * matches submitInvitation checking departure only when position 1 is chosen.
     */
    public void setupVisitTypeSpinner(){
        visitTypeOptions = new String[2];
        visitTypeOptions[0] = getResources().getString(R.string.txt_one_time);
        visitTypeOptions[1] = getResources().getString(R.string.txt_multiple_inout);

        // When the adapter is attached, the spinner reports its first selection, so visitType
        // starts as ONE and the departure row starts hidden.
        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
                // A one-time visit has no departure, so its row is hidden; submitInvitation also
                // clears the departure text for this case.
                if(pos == 0){
                    visitType = "ONE";
                    departureLayout.setVisibility(View.GONE);
                }

                else if(pos == 1){
                    visitType = "MULTIPLE";
                    departureLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        // dropdown without a vertical scroll bar
        ArrayAdapter<String> visitTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change , visitTypeOptions) {
            // Same dropdown tweak as the purpose spinner: rows are built without reuse and the
            // scroll bar is turned off.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        // The platform dropdown row layout is used for the open list.
        visitTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitTypeSpinner.setAdapter(visitTypeAdapter);
    }

    //=================== APIs =========================================================================================================================================

    private class LoadUnitsTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web client per task instance, created in the constructor.
         */
        WebServiceClient client;
        private final String action;
        private final String token;

        /**
         * The action and token are captured when the task is created, so later changes to the
         * fields do not affect this request.
         */
        LoadUnitsTask(String action, String token) {
            this.client = new WebServiceClient();
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Writes into the fragment's shared requestParams object, the same one the other tasks
            // use.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);

            // Sends the request on the worker thread; the response map is expected to contain a
            // success entry.
            response = client.send(requestParams);
            // Only the text "true" (any case) sets success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if(success) {
                try {
                    // The data entry is a JSON array of blocks, each with BlockStreet and
                    // ChildUnit.
                    dataArray = new JSONArray(response.get("data").toString());

                    for(int i = 0; i < dataArray.length();i++)
                    {
                        // Each block's ChildUnit is parsed as a JSON array, then stored back as
                        // text for the neighbour dialog to parse again.
                        JSONObject c = dataArray.getJSONObject(i);
                        String blockStreet = c.getString("BlockStreet");
                        String childUnit = c.getString("ChildUnit");

                        // Parsing here makes a block with malformed unit JSON throw, which stops
                        // the loop and is caught below.
                        JSONArray units = new JSONArray(childUnit);

                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("BlockStreet",blockStreet);
                        hashMap.put("ChildUnit",units.toString());

                        // Appends to the shared list, so blockUnits grows by one entry per block
                        // in the response.
                        blockUnits.add(hashMap);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                }
            } else {
                // On failure blockUnits stays empty, and onPostExecute builds no adapter because
                // success is false.
                Log.e("MultipleInvitationFragment","Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opens on the UI thread before the request; onPostExecute closes
            // it.
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed before the attached check, so it is dismissed even
            // when the fragment has gone.
            CommonUtilities.dismissProgressDialog();

            // Skips all UI work if the fragment is no longer attached, because getResources and
            // getActivity need an attached fragment.
            if (isAdded()) {
                if(success)
                {
                    // Position 0 holds a "block street" label so the spinner can show a prompt
                    // before any real block is chosen.
                    List<String> blocks = new ArrayList<String>();
                    blocks.add(getResources().getString(R.string.txt_block_street));
                    // Iterates dataArray's length and reads blockUnits by the same index, so both
                    // must have one entry per block.
                    for(int i = 0; i < dataArray.length(); i++)
                    {
                        blocks.add(String.valueOf(blockUnits.get(i).get( "BlockStreet")));
                    }

                    // The placeholder row is replaced by a zero-height, hidden TextView in the
                    // open list, so it shows only as the closed spinner's text and cannot be
                    // picked.
                    blockAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_with_front_change ,blocks) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent)
                        {
                            View view;
                            // Only the dropdown view is replaced; getView still shows the
                            // placeholder text at position 0.
                            if (position == 0)
                            {
                                TextView tv = new TextView(getContext());
                                tv.setHeight(0);
                                tv.setVisibility(View.GONE);
                                view = tv;
                            }
                            else
                            {
                                // Real blocks are inflated fresh from the dropdown layout, without
                                // reusing convertView.
                                view = super.getDropDownView(position, null, parent);
                            }

                            parent.setVerticalScrollBarEnabled(false);
                            return view;
                        }
                    };

                    // The adapter is kept in a field and attached to the street spinner each time
                    // the neighbour dialog opens.
                    blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
            }
        }

    }

    /**
     * Checks the network and the host, then starts InviteVisitorTask with the given values;
     * otherwise it closes any progress dialog and shows an error message.
     */
    public void inviteVisitor(String action, final String token, String platform, String visitType,
                              String visitPurpose, String visitDateTime, String departDateTime,
                              String favouriteId, String name, String identityNo, String vehicleNo, String totalVisitor){
        // Each failure branch closes the progress dialog first, in case one is still open.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                new InviteVisitorTask(action, token, platform, visitType, visitPurpose, visitDateTime,
                        departDateTime, favouriteId, name, identityNo, vehicleNo, totalVisitor)
                        .execute();
                CommonUtilities.isLoggedInFlag = false;
            }

            else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(),
                        errorMsg,
                        false
                );
            }
        }

        else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(
                    getActivity(),
                    errorMsg,
                    false
            );
        }
    }

    /**
     * Sends an invitation for a named visitor. On success it stores the QR code, share link,
     * visitor id and visitor token that the share and cancel steps use later.
     */
    private class InviteVisitorTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client;
        private final String action;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String visitDateTime;
        private final String departDateTime;
        private final String favouriteId;
        private final String name;
        private final String identityNo;
        private final String vehicleNo;
        private final String totalVisitor;

        /**
         * Every value is fixed at construction, so the request reflects the form as it was when
         * the task was created.
         */
        InviteVisitorTask(String action, final String token, String platform, String visitType,
                          String visitPurpose, String visitDateTime, String departDateTime,
                          String favouriteId, String name, String identityNo, String vehicleNo, String totalVisitor) {
            this.client = new WebServiceClient();
            this.action = action;
            this.token = token;
            this.platform = platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.visitDateTime = visitDateTime;
            this.departDateTime = departDateTime;
            this.favouriteId = favouriteId;
            this.name = name;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Marks the request as POST, then adds the visit details as form fields.
            requestParams.putString("sRequestType", "POST");
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sPlatform", platform);
            requestParams.putString("sVisitType", visitType);
            requestParams.putString("sVisitPurpose", visitPurpose);
            requestParams.putString("sVisitDateTime", visitDateTime);
            requestParams.putString("sDepartDateTime", departDateTime);
            // The favourite id is sent only for invites started from the favourite detail screen;
            // otherwise the iFavouriteId key is not set by this task.
            if(fromScreen.equalsIgnoreCase("FavouriteVisitorDetailFragment")) {
                requestParams.putString("iFavouriteId", favouriteId);
            }
            // name, identity number, vehicle number and total visitor count are sent as given,
            // including empty strings.
            requestParams.putString("sName", name);
            requestParams.putString("sIdentityNo", identityNo);
            requestParams.putString("sVehicleNo", vehicleNo);
            requestParams.putString("sTotalVisitor", totalVisitor);

            response = client.send(requestParams);
            // Only the text "true" (any case) counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if(success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Only the first element of the data array is read; it carries the QR code,
                    // share link, visitor token and visitor id.
                    JSONObject c = dataArray.getJSONObject(0);
                    qrCode = c.getString("qrcode");
                    shareLink = c.getString("sharelink");

                    // visitorToken and visitorId are kept so that a later cancellation can name
                    // this visitor.
                    visitorToken = c.getString("visitorToken");
                    visitorId = c.getString("visitorId");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MultipleInvitationFragment","Couldn't get any data from the url");
                // Keeps the server's error text in the shared field.
                errorMessage = response.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // On failure nothing is shown after the progress dialog closes.
            if (isAdded()) {
                if(success)
                {
                    try {
                        // Passes the invited name on so that it can be put into the share text.
                        showInviteSuccessDialog(name);
                    } catch (Exception e) {
                        Log.e("MultipleInvitationFragment", e.getMessage());
                    }
                }
            }
        }

    }


    //=================== Dialog ========================================================================================================================================
    private void showInviteSuccessDialog(final String visitorName) {

        // Builds the success dialog shown after a visitor invite. One button opens the share
        // chooser with a filled-in message; the other moves to the cancel-reason dialog.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.dialog_common_close_button, null);

        // Not cancellable, so back presses do not close it; the user leaves through a button or
        // the close icon.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        // A cancellable setting of false means only the buttons and close icon dismiss it.
        builder.setCancelable(false);

        // closeImage is a field, so onActivityResult can show it again after a share that did not
        // return RESULT_OK.
        closeImage = (ImageView) subView.findViewById(R.id.img_exit2);
        // The variable positiveButton is bound to btn_negative and labelled as the
        // cancel-invitation action; negativeButton is bound to btn_positive and labelled as the
        // send action.
        final Button positiveButton = (Button) subView.findViewById(R.id.btn_negative);
        // negativeButton's click builds the share text below.
        final Button negativeButton = (Button) subView.findViewById(R.id.btn_positive);
        final TextView dialogMsg = (TextView) subView.findViewById(R.id.tv_msg);
        final LinearLayout rootLayout = (LinearLayout) subView.findViewById(R.id.layout_root);

        try {
            // The close icon starts hidden; onActivityResult's default branch shows it.
            closeImage.setVisibility(View.GONE);
            positiveButton.setText(getResources().getString(R.string.txt_cancel_invitation));
            negativeButton.setText(getResources().getString(R.string.txt_send_invitation));
            dialogMsg.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));

        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        // Replaces whatever dialog the field held before, so later dismiss calls act on this one.
        dialog = builder.create();
        // A transparent window background lets the inflated layout supply its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Closing leaves the invitation in place and returns to the listing or calendar screen.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // With rootFavourite "FavouriteVisitor", the whole back stack is cleared and
                // FavouriteVisitorListingFragment replaces the container. Any other value goes to
                // CalendarFragment. Both tell the next screen they came from here.
                if(rootFavourite.equalsIgnoreCase("FavouriteVisitor")){
                    // popToEntry(0) pops every back stack entry, so the new fragment replaces the
                    // container with nothing to go back to.
                    popToEntry(0);
                    Fragment fr = new FavouriteVisitorListingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fr.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    ft.commit();
                }

                else{
                    popToEntry(0);
                    Fragment fr = new CalendarFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fr.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    ft.commit();
                }
            }
        });

        // Builds the share message from the arrival time, unit, neighbourhood and share link, then
        // opens the platform share chooser.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the AM/PM pattern is tried here, matching how the listeners write arrival
                // text.
                SimpleDateFormat sdfAmPm = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat sdfUI = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                String sDate = "";
                String sTime = "";

                try {
                    // If parsing fails, sDate and sTime stay empty and the arrival part of the
                    // message reads ", ".
                    Date arrivalDt = sdfAmPm.parse(arrivalDateTime);
                    sDate = sdfUI.format(arrivalDt);
                    sTime = sdfTime.format(arrivalDt);

                } catch (ParseException pe) {
                    pe.printStackTrace();
                }

                // Each bracketed placeholder in the resource string is replaced literally;
                // placeholders not present are left untouched.
                String shareText = getResources().getString(R.string.txt_share_text_url)
                        .replace("[visitor name]" ,visitorName)
                        .replace("[unit no., street name]" ,unitNo)
                        .replace("[neighbourhood name]" ,companyName)
                        .replace("[arrival date, arrival time]",sDate + ", " + sTime)
                        .replace("[formlink]" ,shareLink);

                // Starts the chooser with request code 1, which onActivityResult looks for.
                shareInvitation(shareText);
            }
        });

        // The cancel action closes this dialog and asks for a reason before any request is made.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // No request is sent until a non-empty reason is entered in the next dialog.
                showCancelReasonDialog();
            }
        });
    }

    /**
     * Sends the cancellation for the most recent invite, using visitorId, visitorToken and
     * cancelReason as they stand in the fields.
     */
    public void cancelVisitor(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                // Uses the update status action with type CANCEL_VISITOR.
                new MultipleInvitationFragment.CancelVisitorTask(updateStatusAction, token,
                        visitorId, "CANCEL_VISITOR", cancelReason, visitorToken)
                        .execute();
                CommonUtilities.isLoggedInFlag = false;
            }

            else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(),
                        errorMsg,
                        false
                );
            }
        }

        else {
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(
                    getActivity(),
                    errorMsg,
                    true
            );
        }
    }

    /**
     * Sends the cancellation request. On success it clears the back stack and shows the listing or
     * calendar screen; on failure it shows a short toast.
     */
    private class CancelVisitorTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client;
        private final String action;
        private final String token;
        private final String visitorId;
        /**
         * Holds the status type sent as sType, which cancelVisitor sets to CANCEL_VISITOR.
         */
        private final String visitorType;
        private final String reason;
        private final String visitorToken;

        CancelVisitorTask(String action, final String token, String visitorId, String visitorType,
                          String reason, String visitorToken) {
            this.client = new WebServiceClient();
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorType = visitorType;
            this.reason = reason;
            this.visitorToken = visitorToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Writes into the same shared requestParams as the other tasks.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            // The status code goes out as sType, the reason as sReason and the visitor token as
            // sVisitorToken.
            requestParams.putString("sType", visitorType);
            requestParams.putString("sReason", reason);
            requestParams.putString("sVisitorToken", visitorToken);

            response = client.send(requestParams);
            // Only success is read from this response; no data is parsed.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Both checks guard the navigation below, which needs the activity's fragment manager.
            if(getActivity() != null) {
                if (isAdded()) {
                    if (success) {
                        // Same destination choice as the success dialog: the favourite listing
                        // when rootFavourite is "FavouriteVisitor", otherwise the calendar, after
                        // clearing the back stack.
                        if(rootFavourite.equalsIgnoreCase("FavouriteVisitor")){
                            popToEntry(0);
                            Fragment fr = new FavouriteVisitorListingFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                            fr.setArguments(bundle);
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.frame_container, fr);
                            ft.commit();
                        }

                        else{
                            popToEntry(0);
                            Fragment fr = new CalendarFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                            fr.setArguments(bundle);
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.frame_container, fr);
                            ft.commit();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Asks for a reason, up to 100 characters, before cancelling the invitation. Closing or
     * declining leaves the invite in place and returns to the listing or calendar.
     */
    public void showCancelReasonDialog(){

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout's reason box, two buttons and close icon are looked up below.
        View subView = inflater.inflate(R.layout.dialog_prompt_two_btn, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        final LinearLayout rootLayout = (LinearLayout) subView.findViewById(R.id.ll_visitor_pass);
        // my_list is the button labelled cancel and home is the one labelled yes; the names do not
        // reflect their roles here.
        final Button my_list = (Button) subView.findViewById(R.id.btn_check_in_cancel);
        final Button home = (Button) subView.findViewById(R.id.btn_check_in1);
        final EditText reason = (EditText) subView.findViewById(R.id.edt_txt_dialog);
        InputFilter[] filter= new InputFilter[1];
        // Limits the reason to 100 characters as the user types.
        filter[0] = new InputFilter.LengthFilter(100);
        reason.setFilters(filter);

        final TextView reasonDialogTitle = (TextView) subView.findViewById(R.id.tv_title_dialog);
        final ImageView closeDialog = (ImageView) subView.findViewById(R.id.img_exit2);

        try {
            home.setText(getResources().getString(R.string.txt_action_yes));
            my_list.setText(getResources().getString(R.string.txt_action_cancel));
            reasonDialogTitle.setText(getResources().getString(R.string.txt_reason_cancel_invitation));

        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        // Overwrites the shared dialog field, replacing the success dialog that was just
        // dismissed.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Tapping outside closes the dialog without sending a cancellation or navigating, so the
        // user stays on this screen.
        dialog.setCanceledOnTouchOutside(true);

        // Closing keeps the invitation and navigates the same way as the success dialog's close
        // icon.
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(rootFavourite.equalsIgnoreCase("FavouriteVisitor")){
                    popToEntry(0);
                    Fragment fr = new FavouriteVisitorListingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fr.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    ft.commit();
                }

                else{
                    popToEntry(0);
                    Fragment fr = new CalendarFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fr.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    ft.commit();
                }
            }
        });

        // The yes button sends the cancellation only with a non-empty reason; otherwise it marks
        // the field as required and leaves the dialog open.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.valueOf keeps the reason as the typed text, and TextUtils.isEmpty rejects
                // both empty and null.
                cancelReason = String.valueOf(reason.getText());
                if (TextUtils.isEmpty(cancelReason)) {
                    reason.setError(getString(R.string.error_field_required));
                } else {
                    hideKeyboard(view);
                    dialog.dismiss();
                    // cancelReason is set before this call, and cancelVisitor sends it.
                    cancelVisitor();
                }
            }
        });

        // The cancel button keeps the invitation and leaves the screen, following the same
        // destination rule.
        my_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(rootFavourite.equalsIgnoreCase("FavouriteVisitor")){
                    popToEntry(0);
                    Fragment fr = new FavouriteVisitorListingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fr.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    ft.commit();
                }

                else{
                    popToEntry(0);
                    Fragment fr = new CalendarFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    fr.setArguments(bundle);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Lets the user pick a block and a unit other than their own, type the resident's name, and
     * send a neighbour invitation. Success leads to showSuccessDialog; a name that does not match
     * the unit shows an inline error.
     */
    private void showNeighbourDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.dialog_invite_neighbour, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        // Looks up the close icon, the two spinners, the name field, the error row and the submit
        // button from the inflated layout.
        final ImageButton closeDialog = (ImageButton) subView.findViewById(R.id.img_exit1);
        final Spinner streetSpinner = (Spinner) subView.findViewById(R.id.spin_street_name);
        final Spinner unitSpinner = (Spinner) subView.findViewById(R.id.spin_unit_no);
        final EditText residenceName = (EditText) subView.findViewById(R.id.edt_residence_name);
        // Hidden error row that appears when the server rejects the unit and name pairing.
        final LinearLayout unitMatchLayout = (LinearLayout) subView.findViewById(R.id.ll_error_not_match);
        final TextView unitMatchText = (TextView) subView.findViewById(R.id.tv_error_not_match);
        final Button inviteButton = (Button) subView.findViewById(R.id.btn_submit);

        // Looked up from the layout but not used again in this method.
        final LinearLayout inviteNeighbour = (LinearLayout) subView.findViewById(R.id.ll_invite_neighbour);

        try {
            // blockAdapter is null if the unit load did not succeed, which leaves the street
            // spinner empty.
            streetSpinner.setAdapter(blockAdapter);

            residenceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        hideKeyboard(view);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        // The dialog goes into the shared field so that the close button and a successful request
        // can dismiss it.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Choosing a block rebuilds the unit list from that block's stored JSON, with the user's
        // own unit removed and a "Unit No" placeholder at position 0.
        streetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {

                // Position 0 is the placeholder, so it is ignored.
                if(pos > 0) {
                    // Subtracting one turns the spinner position into an index into blockUnits.
                    pos = pos - 1;

                    List<String> units = new ArrayList<String>();
                    try {
                        // Parsing the stored text again gives a fresh array, so removing a unit
                        // here does not change blockUnits.
                        childUnits = new JSONArray(blockUnits.get(pos).get("ChildUnit"));
                        if(childUnits.length() > 0){
                            // The loop stops at the first unit whose PropertyId equals unitId,
                            // ignoring case, and only that one is removed.
                            boolean exist = false;
                            int removePos = 0;

                            // drop the user's own unit from the list
                            for(int i =0; i<childUnits.length(); i++){
                                JSONObject u = childUnits.getJSONObject(i);

                                String propId = u.getString("PropertyId");

                                // If unitId is null, equalsIgnoreCase returns false, so nothing is
                                // removed.
                                if(propId.equalsIgnoreCase(unitId)){
                                    exist = true;
                                    removePos = i;
                                    break;
                                }
                            }

                            // Removing before building the list keeps list positions and
                            // childUnits indexes aligned.
                            if(exist) {
                                childUnits.remove(removePos);
                            }
                        }

                        // For a block with units A (the user's own), B and C, removing A leaves
                        // [B, C]. The list becomes "Unit No", B, C, so spinner position 2 maps to
                        // childUnits index 1, which is C.
                        if(childUnits.length() > 0){
                            // The placeholder is hidden in the dropdown by the adapter below.
                            units.add("Unit No");
                            for(int i = 0; i<childUnits.length(); i++){
                                JSONObject u = childUnits.getJSONObject(i);
                                String unitNo = u.getString("UnitNo");

                                String propId = u.getString("PropertyId");

                                // After the removal above, a unit matching unitId remains only
                                // when the block listed it more than once.
                                if(!propId.equalsIgnoreCase(unitId)) {
                                    units.add(String.valueOf(unitNo));
                                } else if(propId.equalsIgnoreCase(unitId) && childUnits.length() == 1){
                                    units.add("No unit found.");
                                }
                            }
                            // Turns the unit spinner on once it has real units to show.
                            unitSpinner.setClickable(true);
                            unitSpinner.setEnabled(true);
                        }

                        else{
                            // An empty block gives a one-item list whose only row is the hidden
                            // placeholder position, so no unit can be picked.
                            units.add("No unit found.");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Row 0 is swapped for a hidden, zero-height view in the dropdown, the same
                    // way as the block list.
                    unitAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_with_front_change ,units) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent)
                        {
                            View view;
                            // Only the dropdown view at position 0 is hidden; the closed spinner
                            // still shows its text.
                            if (position == 0)
                            {
                                TextView tv = new TextView(getContext());
                                tv.setHeight(0);
                                tv.setVisibility(View.GONE);
                                view = tv;
                            }
                            else
                            {
                                view = super.getDropDownView(position, null, parent);
                            }

                            parent.setVerticalScrollBarEnabled(false);
                            return view;
                        }
                    };

                    unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // A new adapter resets the unit spinner to position 0, so a unit must be
                    // chosen again after each block change.
                    unitSpinner.setAdapter(unitAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        // Maps the chosen unit to its PropertyId, which becomes the iPropertyId of the neighbour
        // request.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {

                // Position 0 is the placeholder and leaves propertyId unchanged.
                if(pos > 0) {
                    // Subtracting one aligns the position with childUnits, because the placeholder
                    // sits in front of the units.
                    pos = pos - 1;
                    try {

                        // childUnits is the array left after the user's own unit was removed, so
                        // the index matches the list.
                        if(childUnits.length() > 0){
                            JSONObject u = childUnits.getJSONObject(pos);
                            // PropertyId is stored as text in the JSON and converted to an int for
                            // the request.
                            propertyId = Integer.parseInt(u.getString("PropertyId"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });

        // Closing hides the keyboard and dismisses the dialog, leaving this screen in place.
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                dialog.dismiss();
            }
        });

        // Checks that a block and a unit are chosen and a name is typed, then sends the neighbour
        // invitation in an anonymous task.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the keyboard before showing any error or progress.
                hideKeyboard(view);
                boolean cancelSubmit = false;
                boolean emptySpinner = false;
                View focusView = null;

                // Reset errors.
                residenceName.setError(null);

                // Store values at the time of the submit attempt.
                String resname = residenceName.getText().toString();

                // Position 0 of either spinner is the placeholder, which means nothing has been
                // chosen.
                int streetPos = streetSpinner.getSelectedItemPosition();
                // Street is checked before unit, and the name is checked only after both spinners
                // hold a real choice.
                int unitPos = unitSpinner.getSelectedItemPosition();

                // Check the spinners, then the name.
                if (streetPos == 0) {
                    // A missing spinner choice sets emptySpinner rather than cancelSubmit, which
                    // leads to a toast instead of a field error.
                    focusView = streetSpinner;
                    cancelSubmit = false;
                    emptySpinner = true;

                } else if (unitPos == 0) {
                    focusView = unitSpinner;
                    cancelSubmit = false;
                    emptySpinner = true;
                }

                else {

                    // An empty name shows a required-field error in a serif font, built from HTML.
                    if (TextUtils.isEmpty(resname)) {
                        String error = "<font face='serif'>" + getString(R.string.error_field_required) + "</font>";
                        residenceName.setError(Html.fromHtml(error));
                        focusView = residenceName;
                        cancelSubmit = true;
                    }
                }

                // Only a complete form reaches the network checks.
                if (!cancelSubmit && !emptySpinner) {

                    // Hides any earlier mismatch error before the new attempt.
                    unitMatchLayout.setVisibility(View.GONE);

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        if (CommonUtilities.isHostReachable()) {
                            // The anonymous task reads visitType, visitPurpose, the two time
                            // fields and propertyId when it runs; resname is captured from the
                            // enclosing click.
                            new AsyncTask<Void, Void, Void>() {
                                WebServiceClient client = new WebServiceClient();

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Writes into the shared requestParams, then adds the
                                    // neighbour-specific fields.
                                    requestParams.putString("sAction", neighbourInviteAction);
                                    requestParams.putString("sToken", token);
                                    requestParams.putString("sPlatform", "ANDROID");
                                    requestParams.putString("sVisitType", visitType);
                                    requestParams.putString("sVisitPurpose", visitPurpose);
                                    requestParams.putString("sVisitDateTime", arrivalDateTime);
                                    requestParams.putString("sDepartDateTime", departDateTime);
                                    requestParams.putString("sName", resname);
                                    // propertyId goes out as an int, unlike the other fields,
                                    // which go out as strings.
                                    requestParams.putInt("iPropertyId", propertyId);
                                    // Runs on the worker thread; the success and error entries are
                                    // read straight from the returned map.
                                    response = client.send(requestParams);
                                    success = Boolean.parseBoolean(response.get("success").toString());
                                    // The error entry is read before checking success, so the
                                    // response map must contain it in both cases.
                                    errorMessage = response.get("error").toString();

                                    Log.d("RESPONSE", String.valueOf(response));

                                    if (success) {
                                        try {
                                            // Only the first item of the data array is read, for
                                            // the resident's name, gender, photo, visitor id and
                                            // visitor token.
                                            dataArray = new JSONArray(response.get("data").toString());

                                            // visitorId and visitorToken from here are what
                                            // cancelVisitor sends if this invite is later
                                            // cancelled.
                                            JSONObject c = dataArray.getJSONObject(0);

                                            //retrieve from api response
                                            visitorName = c.getString("name");
                                            visitorGender = c.getString("gender");
                                            visitorPhoto = c.getString("Photo");
                                            visitorId = c.getString("visitorId");
                                            visitorToken = c.getString("visitorToken");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.d("MultipleInvitationFragment", "Fail to catch json data. ");
                                        }
                                    } else {
                                        Log.e("MultipleInvitationFragment", "Couldn't get any data from the url");
                                        errorMessage = response.get("error").toString();

                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    CommonUtilities.dismissProgressDialog();

                                    if (isAdded()) {

                                        // On success the neighbour dialog closes and the success
                                        // dialog opens; on failure the neighbour dialog stays open
                                        // and shows the error row.
                                        if (success) {
                                            // Dismisses the neighbour dialog held in the shared
                                            // field before showSuccessDialog replaces that field.
                                            dialog.dismiss();
                                            try {
                                                showSuccessDialog();
                                            } catch (Exception e) {
                                                Log.e("MultipleInvitationFragment", e.getMessage());
                                            }
                                        }

                                        else{
                                            // The error row is shown for every failure, even when
                                            // the text below is empty.
                                            unitMatchLayout.setVisibility(View.VISIBLE);
                                            String errorMsg = "";
                                            // Only the exact server message (any case) is replaced
                                            // with the localized mismatch text; any other error
                                            // leaves the row blank.
                                            errorMsg = errorMessage.equalsIgnoreCase("Unit no and resident name do not match.") ? MultipleInvitationFragment.this.getResources().getString(R.string.txt_unit_resident_not_match) : "";
                                            unitMatchText.setText(errorMsg);
                                        }
                                    }
                                }

                            }.execute();
                            CommonUtilities.isLoggedInFlag = false;
                        }

                        else {
                            CommonUtilities.dismissProgressDialog();
                            String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(
                                    getActivity(),
                                    errorMsg,
                                    false
                            );
                        }
                    }

                    else {
                        String errorMsg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(
                                getActivity(),
                                errorMsg,
                                true
                        );
                    }
                } else if (cancelSubmit) {
                    // There was an error; don't attempt submit and focus
                    // error.
                    focusView.requestFocus();

                } else if (emptySpinner) {
                    // something wasn't selected in the spinner.
                    focusView.requestFocusFromTouch();
                    // Moves focus to the spinner that still shows its placeholder, then prompts
                    // the user to choose.
                    Toast.makeText(getActivity(),
                            MultipleInvitationFragment.this.getResources().getString(R.string.txt_please_select_required_data),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Success dialog for a neighbour invite. Done leaves for the calendar; cancel asks for a
     * reason before cancelling.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View subView = inflater.inflate(R.layout.dialog_common_close_button, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(subView);
        builder.setCancelable(false);

        // Stored in the closeImage field like the visitor success dialog, although no click
        // listener is attached to it here.
        closeImage = (ImageView) subView.findViewById(R.id.img_exit2);
        final Button positiveButton = (Button) subView.findViewById(R.id.btn_negative);
        final Button negativeButton = (Button) subView.findViewById(R.id.btn_positive);
        final TextView dialogMsg = (TextView) subView.findViewById(R.id.tv_msg);
        final LinearLayout rootLayout = (LinearLayout) subView.findViewById(R.id.layout_root);

        try {
            closeImage.setVisibility(View.GONE);
            // As in the visitor dialog, the field named positiveButton carries the cancel label
            // and negativeButton carries the done label.
            positiveButton.setText(getResources().getString(R.string.txt_cancel_invitation));
            negativeButton.setText(getResources().getString(R.string.txt_done));
            dialogMsg.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));

        } catch (Exception e) {
            Log.e("MultipleInvitationFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Done clears the back stack and shows CalendarFragment. It passes no arguments and does
        // not check rootFavourite.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // popToEntry(0) must run before the replace, or popping the first entry could undo
                // what the replace just committed.
                popToEntry(0);
                FragmentTransaction ft;
                Fragment newFragment;
                // A new CalendarFragment with no arguments, unlike the other exits, which set
                // FRAGMENT_FROM.
                newFragment = new CalendarFragment();
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, newFragment);
                ft.commit();
            }
        });

        // Cancel opens the reason dialog; the request is sent only after a reason is confirmed.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showCancelReasonDialog();
            }
        });
    }

    //=================================================================================== Dialogs ========================================================================================================

    // id: 1 arrival date, 2 arrival time, 3 departure date, 4 departure time
    protected Dialog createPickerDialog(int id, String arrivalDate) {

        // Builds one of four dialogs: 1 arrival date, 2 arrival time, 3 departure date, 4
        // departure time. Each falls back to a plain dialog from the stored fields if building it
        // throws.
        switch (id) {
            // The arrival date picker opens on selectedDate and is limited to the span from that
            // date to twelve months later.
            case 1:
                // When selectedDate is null or not in "dd-MMM-yyyy" form, the parse throws and the
                // catch returns an unlimited picker on the stored departure date.
                try {
                    // Parses with English month names, matching the text the listeners write.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    Calendar c = Calendar.getInstance();
                    // The parse fails whenever the screen was not opened from a calendar screen,
                    // because selectedDate is then unset.
                    c.setTime(sdf.parse(selectedDate));
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day_of_month = c.get(Calendar.DAY_OF_MONTH);

                    // Opening on the parsed date makes it both the start value and the minimum
                    // below.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), arrivalDateListener, year, month, day_of_month);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // The minimum is the parsed date, at midnight because no time was parsed.
                    datePicker.setMinDate(c.getTimeInMillis());

                    Calendar cMax = Calendar.getInstance();
                    // Calendar rolls month overflow into the year, so month index 3 plus 12
                    // becomes month 3 of the next year, on the same day.
                    cMax.set(year, month + 12, day_of_month);
                    datePicker.setMaxDate(cMax.getTimeInMillis());
                    return datePickerDialog;

                } catch (Exception e) {
                    // Fallback with no date limits; departYear, departMonth and departDay hold
                    // today unless a departure date was picked.
                    return new DatePickerDialog(getActivity(), arrivalDateListener, departYear, departMonth, departDay);
                }

            // The arrival time picker is built as a 12-hour dialog.
            case 2:
                try {
                    // get the current date
                    Calendar c = Calendar.getInstance();

                    // The arrival click passes null, so the picker opens on the current time;
                    // non-null text must be in the AM/PM form.
                    if (arrivalDate != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                        c.setTime(sdf.parse(arrivalDate));
                    }

                    // HOUR_OF_DAY gives 0 to 23, which TimePickerDialog takes as its starting
                    // hour.
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    c.set(Calendar.HOUR_OF_DAY, hour);

                    // The final false asks for the 12-hour layout, with AM and PM.
                    return new TimePickerDialog(getActivity(), arrivalTimeListener, hour, minute, false);

                } catch (Exception e) {
                    // If the AM/PM parse fails, the picker opens on the last hour and minute
                    // stored in pickHour and pickMinute.
                    return new TimePickerDialog(getActivity(), arrivalTimeListener, pickHour, pickMinute, false);
                }

            // The departure date picker opens on the current departure date. It is limited from
            // the arrival date to one year from today.
            case 3:

                try {
                    // cMin starts at now and cMax at now; cMin moves to the arrival time when one
                    // is passed.
                    Calendar cMin = Calendar.getInstance();
                    Calendar cMax = Calendar.getInstance();
                    Calendar c = Calendar.getInstance();

                    // The departure click always passes the arrival text, so the minimum is the
                    // arrival date.
                    if(arrivalDate != null){
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                        cMin.setTime(sdf.parse(arrivalDate));
                    }

                    // These three parts are read but not used, because setMinDate takes cMin
                    // directly.
                    int minYear= cMin.get(Calendar.YEAR);
                    int minMonth = cMin.get(Calendar.MONTH);
                    int minDay = cMin.get(Calendar.DAY_OF_MONTH);

                    // The maximum is built from today's date, not from the arrival date.
                    int maxYear= cMax.get(Calendar.YEAR);
                    int maxMonth = cMax.get(Calendar.MONTH);
                    int maxDay = cMax.get(Calendar.DAY_OF_MONTH);

                    // Departure text must be in the AM/PM form here, or the catch returns the
                    // fallback dialog.
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    // The departure field supplies the date the picker opens on.
                    c.setTime(sdf2.parse(departureEdit.getText().toString()));

                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day_of_month = c.get(Calendar.DAY_OF_MONTH);

                    // Adding one to the year and setting it back makes the maximum one year from
                    // today, keeping today's time of day.
                    maxYear++;
                    cMax.set(maxYear, maxMonth, maxDay);

                    // Picks go to departDateListener, which writes the departure field.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), departDateListener, year, month, day_of_month);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(cMin.getTimeInMillis());
                    datePicker.setMaxDate(cMax.getTimeInMillis());

                    return datePickerDialog;
                } catch (Exception e){
                    // Fallback with no limits, opened on the stored departure date parts.
                    return new DatePickerDialog(getActivity(), departDateListener, departYear, departMonth, departDay);
                }

            // The departure time dialog starts five minutes after the arrival time. When both
            // fields hold identical text it also blocks times before the arrival time.
            case 4:
                try {
                    Calendar c = Calendar.getInstance();

                    // The arrival text sets the starting hour and minute; it must be in the AM/PM
                    // form.
                    if(arrivalDate != null){
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                        c.setTime(sdf.parse(arrivalDate));
                    }

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    c.set(Calendar.HOUR_OF_DAY, hour);

                    // The starting minute is the arrival minute plus five, passed as is to the
                    // dialog.
                    TimeLimitDialog timlim = new TimeLimitDialog(getActivity(), departTimeListener, hour, minute + 5, false);

                    // Both fields are read as displayed text to see whether they are exactly the
                    // same.
                    String arrivalTime = arrivalEdit.getText().toString();
                    String checkTime = departureEdit.getText().toString();

                    // The texts match after the default fill, after the arrival listener copies
                    // arrival into departure, or after the departure listener reverts. For
                    // example, both at "…, 10:30 AM" sets a minimum of 10:30.
                    if(checkTime.equals(arrivalTime)) {
                        timlim.setMinimumTime(hour, minute);
                    }

                    // Returned as a Dialog; the caller shows it.
                    return timlim;

                } catch (Exception e){
                    // Fallback is a plain departure time picker with no minimum, opened on the
                    // stored pickHour and pickMinute.
                    return new TimePickerDialog(getActivity(), departTimeListener, pickHour, pickMinute, false);
                }
        }
        // Reached only for ids other than 1 to 4; the click handlers would then call show() on
        // null.
        return null;
    }

    //Selection
    public void submitInvitation(View view, String types){

        // Reads and checks both times, then routes by type: NEIGHBOUR opens the neighbour dialog,
        // FAV sends the favourite invite, and anything else opens InviteGuestFragment with the
        // form values.
        hideKeyboard(view);

        boolean cancel = false;
        View focusView = null;
        // Position 0 is a one-time visit and 1 is multiple in/out; departure is checked only for
        // position 1.
        int visit = visitTypeSpinner.getSelectedItemPosition();

        // The field values are stored in shared fields, which the later requests, the guest bundle
        // and the share text all use.
        arrivalDateTime = arrivalEdit.getText().toString();
        departDateTime = departureEdit.getText().toString();

        // An empty arrival is reported first; departure is checked only when arrival is present.
        if (TextUtils.isEmpty(arrivalDateTime)) {
            String error = "<font face='serif'>"+getString(R.string.error_field_required)+"</font>";
            arrivalEdit.setError(Html.fromHtml(error));
            focusView = arrivalEdit;
            cancel = true;

        } else if(TextUtils.isEmpty(departDateTime) && visit == 1) {
            // The error text is wrapped in a serif font tag and turned into styled text by
            // Html.fromHtml.
            String error = "<font face='serif'>"+getString(R.string.error_field_required)+"</font>";
            departureEdit.setError(Html.fromHtml(error));
            focusView = departureEdit;
            cancel = true;

        }

        // Date checks run only when the required fields are filled.
        if (!cancel) {

            // Both the AM/PM and the 24-hour patterns are ready, because the field text can take
            // either shape.
            SimpleDateFormat sdfAmPm = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdf24hour = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);

            // Formatting now and parsing it back drops the seconds. At 10:15:40, now becomes
            // 10:15:00, so an arrival at 10:15 of today still passes.
            String strDate = sdfAmPm.format(Calendar.getInstance().getTime());
            Date now = null;
            Date arrivalDate = null;
            Date departDate = null;

            Log.d("MultipleInvitationFragment", "arrival date:" + arrivalDateTime + " today date: " + strDate + " depart date: " + departDateTime);

            try {
                // Parses now, arrival and departure (for a multiple visit) with the AM/PM pattern;
                // one failure sends all of them to the 24-hour attempt.
                now = sdfAmPm.parse(strDate);
                arrivalDate = sdfAmPm.parse(arrivalDateTime);

                // Departure is parsed only for a multiple visit with a non-empty departure field.
                if(visit == 1){
                    if(!TextUtils.isEmpty(departDateTime)) {
                        departDate = sdfAmPm.parse(departDateTime);
                    }
                }

            } catch (ParseException pe) {
                // The 24-hour retry parses now again, from text that was produced in AM/PM form.
                try {
                    now = sdf24hour.parse(strDate);
                    arrivalDate = sdf24hour.parse(arrivalDateTime);

                    if(visit == 1){
                        if(!TextUtils.isEmpty(departDateTime)) {
                            departDate = sdf24hour.parse(departDateTime);
                        }
                    }
                } catch (ParseException pe24) {
                    pe24.printStackTrace();
                }
            }

            // An arrival earlier than the current minute is rejected; equal to the current minute
            // is allowed, because after() is strict.
            if (now.after(arrivalDate)) {
                // invalid
                dateValid = false;

            } else {
                // valid
                dateValid = true;

                // A one-time visit sends an empty departure, even if the hidden departure field
                // still holds text.
                if(visit == 0) {
                    if (!TextUtils.isEmpty(departDateTime)) {
                        departDateTime = "";
                    }
                }

                // For a multiple visit, departure must not be earlier than arrival; equal times
                // are accepted.
                if(visit == 1){
                    if (!TextUtils.isEmpty(departDateTime)) {

                        // departDate is set here because this branch runs only when the departure
                        // text was non-empty and was parsed above.
                        if(arrivalDate.after(departDate)){
                            // arrival date is after depart date
                            dateValid = false;
                        } else {
                            dateValid = true;
                        }
                    }
                }
            }

            // Only valid times move on to an invite path; otherwise a short toast reports the time
            // as invalid.
            if (dateValid) {

                // The type is compared ignoring case.
                if (types.equalsIgnoreCase("NEIGHBOUR")) {
                    showNeighbourDialog();

                } else if (types.equalsIgnoreCase("FAV")) {
                    // A favourite invite skips the guest screen and sends the request from here.
                    inviteFavouriteVisitor();

                } else {
                    // choose which type of guest
                    Fragment fr = new InviteGuestFragment();

                    // The guest screen receives the visit details and return context through its
                    // arguments.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                    bundle.putString("FRAGMENT_ROOT_FAV", rootFavourite);
                    bundle.putString("visit_type", visitType);
                    bundle.putString("visit_purpose", visitPurpose);
                    bundle.putString("arrival_datetime", arrivalDateTime);
                    bundle.putString("departure_datetime", departDateTime);
                    bundle.putString("invitation_type", invitationType);
                    fr.setArguments(bundle);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fr);
                    // Added to the back stack under this fragment's name, so back from the guest
                    // screen returns here.
                    ft.addToBackStack("MultipleInvitationFragment");
                    ft.commit();
                }

            } else{
                // Shown for an arrival in the past or a departure earlier than arrival.
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_SHORT).show();
            }

        } else if (cancel){
            // There was an error; don't submit and focus the
            // form field with the error.
            focusView.requestFocus();
        }
    }

    /**
     * Sends the invite for the favourite visitor passed in the arguments, using the values
     * submitInvitation just stored. Network and host failures show a message dialog instead.
     */
    private void inviteFavouriteVisitor(){

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                // Uses the visitor invite action with platform ANDROID. The favourite's stored
                // name, identity number, vehicle number and total visitors fill the visitor
                // fields.
                new MultipleInvitationFragment.InviteVisitorTask(visitorInviteAction, token, "ANDROID", visitType, visitPurpose, arrivalDateTime,
                        departDateTime, favouriteId, favouriteName, identityNo, vehicleNo, totalVisitors)
                        .execute();
                CommonUtilities.isLoggedInFlag = false;
            }

            else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(),
                        errorMsg,
                        false
                );
            }
        }

        else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),errorMsg,false);
        }
    }

    /**
     * Asks the input method manager to close the soft keyboard for the window holding the given
     * view. It needs the fragment to be attached, because it goes through getActivity().
     */
    public void hideKeyboard(View view) {
        final InputMethodManager imm1 = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm1.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Time picker dialog that refuses times before an optional minimum by snapping the picker back
     * to the last accepted time. It reaches the platform picker through reflection to listen for
     * changes.
     */
    public class TimeLimitDialog extends TimePickerDialog {
        /**
         * Reused by updateTitle to format the current choice as the dialog title.
         */
        private Calendar calendar;
        private DateFormat timeFormat;
        /**
         * The defaults disable both limits: no hour is below -1, and no hour from 0 to 23 is above
         * 25.
         */
        private int minHour= -1, minMinute= -1, maxHour= 25, maxMinute= 25;
        private int hour = 0, minute = 0;

        /**
         * Stores the starting time as the last accepted value, so the first rejected change snaps
         * back to it.
         */
        public TimeLimitDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            this.hour = hourOfDay;
            this.minute = minute;
            calendar= Calendar.getInstance();
            timeFormat= DateFormat.getTimeInstance(DateFormat.SHORT);
            // Looks up the private mTimePicker field of TimePickerDialog and registers this dialog
            // as its time change listener. If the field is missing or cannot be read, the
            // exception is swallowed and no limit is enforced.
            try
            {
                // listen to the platform dialog's internal picker
                Class<?> superclass = getClass().getSuperclass();
                // getSuperclass is TimePickerDialog here, because getClass() is this subclass.
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                // After this call, every turn of the picker reaches onTimeChanged below.
                mTimePicker.setOnTimeChangedListener(this);
            }
            catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {}
        }

        /**
         * Sets the earliest accepted hour and minute. Case 4 passes the arrival time when both
         * fields hold the same text.
         */
        public void setMinimumTime(int hr, int me) {
            minHour = hr;
            minMinute = me;
        }

        /**
         * Accepts a change only if it lies within the limits, then pushes the accepted time back
         * into the picker and the title.
         */
        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            boolean validTime= true;

            // With a minimum of 10:30, turning to 10:20 or 9:45 is rejected, while 10:30 and 11:00
            // are accepted.
            if (hour < minHour || (hour == minHour && minute < minMinute)) {
                validTime= false;
            }

            // With the default maximum of hour 25, this check never rejects a real time.
            if (hour > maxHour || (hour == maxHour && minute > maxMinute)) {
                validTime= false;
            }

            // A rejected change leaves hour and minute at their last accepted values.
            if(validTime) {
                this.hour = hour;
                this.minute = minute;
            }

            // updateTime moves the picker back to the accepted time, which undoes a rejected turn.
            updateTime(this.hour, this.minute);
            updateTitle(timePicker, this.hour, this.minute);
        }

        /**
         * Shows the accepted time as the title, in the device's short time format.
         */
        private void updateTitle(TimePicker tp, int hour, int min){
            calendar.set(Calendar.HOUR_OF_DAY,hour);
            calendar.set(Calendar.MINUTE, min);
            // Formats only the hour and minute set on the shared calendar; the date part keeps
            // whatever the calendar already holds.
            setTitle(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Pops the back stack from the entry at the given index, inclusive. With index 0 this empties
     * the whole back stack.
     */
    private void popToEntry(int pos) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // When the back stack is empty there is no entry to pop, so nothing happens.
        if (fm.getBackStackEntryCount() > 0) {
            // getBackStackEntryAt(0) is the oldest entry, so popping it inclusively removes it and
            // everything added after it.
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(pos);
            // For a stack of three entries, popping from entry 0 inclusively leaves none.
            fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pads values below 10 with one leading zero: 7 becomes "07", while 12 and a four-digit year
     * stay as they are.
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Handles the return from the share chooser started with request code 1. RESULT_OK closes the
     * success dialog and leaves the screen; any other result shows the close icon so the user can
     * leave.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("MultipleInvitationFragment", "request code: " + requestCode + " resultcode: " + resultCode + " data: " + intent);

        // Request code 1 is the one shareInvitation uses.
        if(requestCode == 1){

            //check if share invitation flow is success
            switch (resultCode) {
                // On RESULT_OK the success dialog in the shared field is dismissed before
                // navigating away.
                case Activity.RESULT_OK:
                    dialog.dismiss();
                    // Same destination rule as the dialogs: the favourite listing for
                    // "FavouriteVisitor", otherwise the calendar, each after emptying the back
                    // stack.
                    if(rootFavourite.equalsIgnoreCase("FavouriteVisitor")){
                        popToEntry(0);
                        Fragment fr = new FavouriteVisitorListingFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                        fr.setArguments(bundle);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.frame_container, fr);
                        ft.commit();
                    }

                    else{
                        // The calendar fragment is created before the pop, but it is committed
                        // only after the pop, the same order as the other exits.
                        Fragment fr = new CalendarFragment();
                        popToEntry(0);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MultipleInvitationFragment");
                        fr.setArguments(bundle);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.frame_container, fr);
                        ft.commit();
                    }
                    break;

                // For any other result the success dialog stays open, with its close icon now
                // visible as a way out.
                default:
                    // closeImage points to the close icon of the most recently built success
                    // dialog.
                    closeImage.setVisibility(View.VISIBLE);
                    break;
            }

        }
    }

    /**
     * Share invitation text
     * @param shareText text to share
     */
    private void shareInvitation(String shareText) {
        // Builds a plain-text share intent with a subject and the message, wrapped in a chooser.
        // It is started for a result with request code 1.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The read-permission flag is added to the intent, even though the message is plain
            // text.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            // onActivityResult receives request code 1 when the chooser returns.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.txt_share_link)), 1);

        } catch (ActivityNotFoundException e) {
            // If no activity can handle the chooser, the error is only logged and the success
            // dialog stays open.
            Log.d("MultipleInvitationFragment","Activity Not found: " + e.getMessage());
        }
    }
}
