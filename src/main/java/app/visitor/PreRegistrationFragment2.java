/*
 * Runs the second step of a visitor pre-registration form. It collects the visit type, check-in
 * type, purpose, vehicle details and a one-time, multiple or recurring schedule, checks them, and
 * hands everything to VisitorPreRegistrationFragment as Bundle strings. On creation it reads the
 * company, host and unit from its arguments and starts CompanySettingTask, whose reply decides
 * whether the vehicle type and number rows appear. Picker dialogs from createPickerDialog write
 * formatted text and shared calendar fields that later pickers and validateAndSubmit read. A
 * visitor not yet signed in can log in from a dialog: LoginTask, then AccountSettingTask, save the
 * session and settings, start a home activity chosen by the profile and finish the host; all three
 * tasks share requestParams, response, success and dataArray.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.neighbourhood.search.SearchNeighbourhoodFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.activity.ChooseLoginProfileActivityNew;
import com.ixririx.ioicommunity.activity.ForgotPasswordActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistrationFragment2 extends Fragment {

    /**
     * Values sent as sAction. Each background task gets one of these through its constructor.
     * AccountSettingTask only parses its reply when its action is this fragment's
     * accountSettingAction, which is the field loadAccountSettings passes in.
     */
    private String   companySettingAction = "getCompanySetting",
            loginAction = "Login2",
            accountSettingAction = "getAccountSetting";

    // Json
    JSONArray dataArray;
    /**
     * One request object shared by every task. Each doInBackground writes its keys into this same
     * instance before WebServiceClient.send. response and success hold whatever the most recent
     * task stored, and the UI-thread callbacks read them from here.
     */
    MultipartParams requestParams = new MultipartParams();
    HashMap<String, Object> response;
    Boolean success;

    // Database
    private SessionManager session;
    /**
     * Receives every parsed account setting in AccountSettingTask.onPostExecute before the home
     * activity is started.
     */
    private AccountSettingManager visitorStore;
    /**
     * Assigned in onCreate only when session.c() returns false. That is also the only case in
     * which the sign-in section stays visible, so the languageCode write after a dialog login has
     * a preferences object to use.
     */
    private SharedPreferences appPrefs;

    /**
     * Opened by showLoginDialog to prefill the last username and password and to store them again,
     * together with the saveLogin flag, on each valid submit.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor loginPrefsEditor;

    // Variable
    private String[] visitTypeItems = null,
                    checkInTypeItems = null,
                        purposeItems = null,
                     subPurposeItems = null,
                    vehicleTypeItems = null;
    private ScrollView contentScroll;
    private LinearLayout rootLayout,
                         departureDateTimeLayout,
                         visitDateTimeLayout,
                         signInLayout,
                         vehicleGroupLayout,
                         vehicleTypeLayout,
                         vehicleNoLayout,
                         subPurposeLayout,
                         regularVisitLayout;
    private RadioGroup checkInByGroup;
    private ImageButton backButton;
    private Spinner visitTypeSpinner,
                   checkInTypeSpinner,
                     purposeSpinner,
                  subPurposeSpinner,
                  vehicleTypeSpinner;
    private RadioButton vehicleRadio,
                        walkInRadio;
    private EditText visitDateEdit,
                    visitTimeEdit,
                      departureDateEdit,
                      departureTimeEdit,
                      startDateEdit,
                    endDateEdit,
                    otherSubPurposeEdit,
                    vehicleNoEdit;
    private Button cancelButton,
            nextButton,
        signInButton;
    private CheckBox sundayCheckBox,
                    mondayCheckBox,
                    tuesdayCheckBox,
                    wednesdayCheckBox,
                    thursdayCheckBox,
                    fridayCheckBox,
                    saturdayCheckBox;
    private TextView sundayTimeText,
                   mondayTimeText,
                   tuesdayTimeText,
                   wednesdayTimeText,
                   thursdayTimeText,
                   fridayTimeText,
                   saturdayTimeText;

    /**
     * Set in onCreate when session.c() returns true. bindViews reads it to hide the sign-in
     * section.
     */
    private Boolean hasSavedProfile = false;
    /**
     * Outcome of the schedule checks in validateAndSubmit. It persists between submits and is
     * reassigned by whichever date section is visible. Its initial value of true lets a form with
     * no visible date section pass.
     */
    private boolean datesValid = true;
    /**
     * Back stack depth captured when the views are bound. Zero hides the back arrow and makes the
     * cancel button rebuild the search screen instead of popping to it.
     */
    private int backStackCount;

    private String  checkInBy,
            purposeOfVisit,
            vehicleType,
            startDate,
            endDate,
            visitDate,
            visitTime,
            departureTime,
            departureDate,
            otherPurpose,
            visitType,
            monthName,
            checkInType,
            vehicleNo;

    /**
     * Per-day recurring flags and times, passed on only for REGULAR visits. readRecurringDays sets
     * a flag to Y and copies that day's label text when the day's checkbox is ticked.
     */
    private String recurringSunday = "N";
    private String recurringMonday = "N";
    private String recurringTuesday = "N";
    private String recurringWednesday = "N";
    private String recurringThursday = "N";
    private String recurringFriday = "N";
    private String recurringSaturday = "N";
    private String recurringSundayTime = "";
    private String recurringMondayTime = "";
    private String recurringTuesdayTime = "";
    private String recurringWednesdayTime = "";
    private String recurringThursdayTime = "";
    private String recurringFridayTime = "";
    private String recurringSaturdayTime = "";
    AlertDialogManager messageDialog = new AlertDialogManager();
    private AlertDialog loginDialog;
    /**
     * Shared time fields. setDefaultDateTime seeds them with the current time, and every time
     * listener overwrites them. The weekday pickers and the fallback time pickers open at whatever
     * values they last held.
     */
    private int hour, minute, second;
    /**
     * Shared date fields seeded with today. The departure and end date listeners overwrite them.
     * The end date picker and the fallback date pickers open at these values.
     */
    private int dateYear;
    private int dateMonth;
    private int dateDay;
    /**
     * Last date chosen in the visit date picker, stored as picker values with a 0-based month.
     */
    private int visitYear;
    private int visitMonth;
    private int visitDay;
    /**
     * Start of a recurring visit. Case 13 of createPickerDialog resets these to today each time it
     * builds the start picker. startDateListener replaces them with the chosen day, and case 10
     * bounds the end picker from them.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private Locale locale;
    private String visitCompanyId,
        visitPersonId,
        visitPersonName,
        visitPersonEmail,
        visitUnitId,
        visitUnitNo,
        visitBlock,
        visitLevel,
        visitStreet,
        visitCompanyName,
        savedVehicleNo,
        savedVehicleType,
        savedPhoto,
        loadingMessage;
    String userJson,
        profileJson = "",
        userId,
        userName,
        userGender,
        userPhone,
        companyId,
        cloudCompanyId,
        companyType,
        companyName,
        companyLogo,
        unitId = "",
        unitNo = "",
        userPhoto,
        userLanguage,
        profileKey,
        selectedCompanyId,
        token,
        appVersion,
        deviceVersion,
        profileId,
        errorMessage,
        userType;

    int accountCount = 0;
    /**
     * Holds the running login task. It is cleared in onPostExecute and onCancelled, so a non-null
     * value means a login request is in flight.
     */
    private LoginTask loginTask;
    public PreRegistrationFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());
        // When session.c() returns true the visitor counts as signed in. Only profileId is kept
        // from the map session.b() returns, and appPrefs stays unassigned.
        if (session.c()) {
            hasSavedProfile = true;
            session.a();
            HashMap<String, String> user = session.b();
            user.get("useraccountcount");
            user.get("unitno");
            user.get("unitid");
            profileId = user.get("profileid");
        } else {
            appPrefs = getActivity().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        }

        visitorStore = new AccountSettingManager(getActivity().getApplicationContext());

        // getArguments must not be null. The visited company, host and unit read here are not used
        // on this screen except for the company id; validateAndSubmit forwards all of them
        // unchanged to the next step.
        Bundle arguments = getArguments();
        visitCompanyId = arguments.getString("VISIT_COMPANY_ID");
        visitCompanyName = arguments.getString("VISIT_COMPANY_NAME");
        visitPersonId = arguments.getString("VISIT_PERSON_ID");
        visitPersonName = arguments.getString("VISIT_PERSON_NAME");
        visitPersonEmail = arguments.getString("VISIT_PERSON_EMAIL");
        visitUnitId = arguments.getString("VISIT_UNIT_ID");
        visitUnitNo = arguments.getString("VISIT_UNIT_NO");
        visitBlock = arguments.getString("VISIT_BLOCK");
        visitLevel = arguments.getString("VISIT_LEVEL");
        visitStreet = arguments.getString("VISIT_STREET");

        // Runs before onCreateView. Its result is applied to the views in
        // CompanySettingTask.onPostExecute, which first checks isAdded and returns when the
        // fragment is detached.
        fetchCompanySetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pre_registration2, container, false);

        // bindViews must run before setupListeners, since every listener is attached to a view
        // field that bindViews assigns.
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    /**
     * Looks up every view, then fills default dates and times and builds the four spinners and the
     * check-in radios. These setup calls use the fields assigned by the lookups, so they must come
     * after them.
     */
    public void bindViews(View rootView){
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        signInButton = (Button) rootView.findViewById(R.id.btn_sign_in);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        visitTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_visit_type);
        checkInTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_check_in_type);
        purposeSpinner = (Spinner) rootView.findViewById(R.id.spin_purpose_of_visit);
        subPurposeSpinner = (Spinner) rootView.findViewById(R.id.spin_sub_purpose_of_visit);
        otherSubPurposeEdit = (EditText) rootView.findViewById(R.id.edt_other_sub_purpose);
        vehicleNoEdit = (EditText) rootView.findViewById(R.id.edt_vehicle_no);
        vehicleTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_vehicle_type);
        checkInByGroup = (RadioGroup) rootView.findViewById(R.id.radioGrp_check_in_by);
        vehicleRadio = (RadioButton) rootView.findViewById(R.id.radio_vehicle);
        walkInRadio = (RadioButton) rootView.findViewById(R.id.radio_walk_in);

        contentScroll = (ScrollView) rootView.findViewById(R.id.sv_content);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.linear_root);
        vehicleGroupLayout = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_group);
        subPurposeLayout = (LinearLayout) rootView.findViewById(R.id.linear_sub_purpose);
        regularVisitLayout = (LinearLayout) rootView.findViewById(R.id.linear_regular_visit);
        departureDateTimeLayout = (LinearLayout) rootView.findViewById(R.id.linear_departure_date_time);
        visitDateTimeLayout = (LinearLayout) rootView.findViewById(R.id.linear_visit_date_time);
        vehicleTypeLayout = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_type);
        vehicleNoLayout = (LinearLayout) rootView.findViewById(R.id.linear_vehicle_no);
        signInLayout = (LinearLayout) rootView.findViewById(R.id.linear_sign_in);
        visitDateEdit = (EditText) rootView.findViewById(R.id.edt_visit_date);
        visitTimeEdit = (EditText) rootView.findViewById(R.id.edt_visit_time);
        departureDateEdit = (EditText) rootView.findViewById(R.id.edt_departure_date);
        departureTimeEdit = (EditText) rootView.findViewById(R.id.edt_departure_time);
        startDateEdit = (EditText) rootView.findViewById(R.id.edt_start_date);
        endDateEdit = (EditText) rootView.findViewById(R.id.edt_end_date);
        sundayCheckBox = (CheckBox) rootView.findViewById(R.id.chkSunday);
        mondayCheckBox = (CheckBox) rootView.findViewById(R.id.chkMonday);
        tuesdayCheckBox = (CheckBox) rootView.findViewById(R.id.chkTuesday);
        wednesdayCheckBox = (CheckBox) rootView.findViewById(R.id.chkWednesday);
        thursdayCheckBox = (CheckBox) rootView.findViewById(R.id.chkThursday);
        fridayCheckBox = (CheckBox) rootView.findViewById(R.id.chkFriday);
        saturdayCheckBox = (CheckBox) rootView.findViewById(R.id.chkSaturday);
        sundayTimeText = (TextView) rootView.findViewById(R.id.tvSunday);
        mondayTimeText = (TextView) rootView.findViewById(R.id.tvMonday);
        tuesdayTimeText = (TextView) rootView.findViewById(R.id.tvTuesday);
        wednesdayTimeText = (TextView) rootView.findViewById(R.id.tvWednesday);
        thursdayTimeText = (TextView) rootView.findViewById(R.id.tvThursday);
        fridayTimeText = (TextView) rootView.findViewById(R.id.tvFriday);
        saturdayTimeText = (TextView) rootView.findViewById(R.id.tvSaturday);

        // Letters typed into the vehicle number are turned to capitals as they are entered.
        vehicleNoEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        // Fills the visit, departure and weekday fields with the current date and time. The picker
        // cases and validateAndSubmit parse this text later, so it must stay in dd-MMM-yyyy and
        // hh:mm:ss a form.
        setDefaultDateTime();
        setupVisitTypeSpinner();
        setupCheckInTypeSpinner();
        setupPurposeSpinner();
        setupVehicleTypeSpinner();
        setupCheckInBy();

        if (hasSavedProfile) {
            signInLayout.setVisibility(View.GONE);
        }

        // With no back stack entries the back arrow would have nothing to pop, so it is hidden.
        // The count is kept for the cancel button as well.
        backStackCount = (getActivity()).getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount == 0) {
            backButton.setVisibility(View.GONE);
        }

    }

    /**
     * Attaches the form's handlers. Touches on the page and spinners dismiss the keyboard. Each
     * date or time field opens its picker by id from createPickerDialog, and each weekday checkbox
     * shows or hides its time label. The buttons cancel, go back, sign in or submit.
     */
    public void setupListeners(){

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                // Returning false leaves the touch unconsumed, so scrolling and each view's own
                // handling still run after the keyboard is hidden.
                return false;
            }
        });

        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        checkInTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                // Returning false lets the spinner still open its drop-down after the keyboard is
                // hidden.
                return false;
            }
        });

        visitTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        purposeSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        subPurposeSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent me) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // The keyboard is hidden when the field loses focus, not when it gains it.
        otherSubPurposeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean gainFocus) {

                if (!gainFocus) {
                    hideKeyboard(view);
                }

            }
        });

        vehicleNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean gainFocus) {

                if (!gainFocus) {
                    hideKeyboard(view);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Uses the depth captured in bindViews, not the current one. Otherwise the form
                // pops back to the entry named SearchNeighbourhoodFragmentNew, and flag 1
                // (POP_BACK_STACK_INCLUSIVE) removes that entry too.
                if (backStackCount == 0) {
                    // With no earlier screen to return to, the helper empties the back stack and a
                    // new search screen replaces this form in frame_container.
                    SearchNeighbourhoodFragment fragment = new SearchNeighbourhoodFragment();

                    //Clear the backstack
                    popBackStack();

                    //Proceed to search neighbourhood fragment
                    androidx.fragment.app.FragmentTransaction transaction = (getActivity()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                } else {
                    //Back to previous fragment
                    (getActivity()).getSupportFragmentManager().popBackStack("SearchNeighbourhoodFragmentNew", 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // validateAndSubmit runs inside a try, so any exception from parsing or from a
                // missing value is logged under Pre-RegistrationForm instead of ending the click.
                try {

                    validateAndSubmit("Submit");

                } catch (Exception e) {
                    Log.e("Pre-RegistrationForm", "Error :" + e);
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showLoginDialog();
            }
        });

        // Pops one entry, returning to the screen that added this form.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                (getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        visitTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                // Id 2 with a null date opens the visit time picker at the current clock time, not
                // at the time shown in the field.
                createPickerDialog(2, null).show();
            }
        });

        visitDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                // Id 1 opens at the date already in the field and offers only today through one
                // year ahead.
                createPickerDialog(1, null).show();
            }
        });

        departureDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                // Visit date and time are joined with a space into the dd-MMM-yyyy hh:mm:ss a
                // text. Case 11 parses this text to set the earliest selectable departure date.
                String dateTime = visitDateEdit.getText().toString() + " " + visitTimeEdit.getText().toString();
                createPickerDialog(11, dateTime).show();
            }
        });

        departureTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                // Case 12 parses the same joined text and uses its hour and minute as the picker's
                // start. It also uses them as the lower limit when both dates are the same day.
                String dateTime = visitDateEdit.getText().toString() + " " + visitTimeEdit.getText().toString();
                createPickerDialog(12, dateTime).show();
            }
        });

        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                // Id 13 resets startYear, startMonth and startDay to today, which case 10 needs as
                // its lower bound. The end date field is enabled only here, so an end picker is
                // never built before a start picker.
                createPickerDialog(13, null).show();
                endDateEdit.setEnabled(true);
                endDateEdit.setClickable(true);
            }
        });

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                // Id 10 opens the end date picker, bounded by the stored start date and three
                // months after it.
                createPickerDialog(10, null).show();
            }
        });

        sundayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                // Ids 3 to 9 map Sunday to Saturday. Each opens a 24-hour picker at the shared
                // hour and minute.
                createPickerDialog(3, null).show();
            }
        });

        mondayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                createPickerDialog(4, null).show();
            }
        });

        tuesdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                createPickerDialog(5, null).show();
            }
        });

        wednesdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                createPickerDialog(6, null).show();
            }
        });

        thursdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                createPickerDialog(7, null).show();
            }
        });

        fridayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                createPickerDialog(8, null).show();
            }
        });

        saturdayTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.hasFocus()) hideKeyboard(v);
                createPickerDialog(9, null).show();
            }
        });

        // Ticking a day reveals its time label, which readRecurringDays later reads. Unticking
        // hides the label again.
        sundayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    sundayTimeText.setVisibility(View.VISIBLE);
                } else {
                    sundayTimeText.setVisibility(View.GONE);
                }

            }
        });

        mondayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    mondayTimeText.setVisibility(View.VISIBLE);
                } else {
                    mondayTimeText.setVisibility(View.GONE);
                }

            }
        });

        tuesdayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    tuesdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    tuesdayTimeText.setVisibility(View.GONE);
                }

            }
        });

        wednesdayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    wednesdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    wednesdayTimeText.setVisibility(View.GONE);
                }

            }
        });

        thursdayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    thursdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    thursdayTimeText.setVisibility(View.GONE);
                }

            }
        });

        fridayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    fridayTimeText.setVisibility(View.VISIBLE);
                } else {
                    fridayTimeText.setVisibility(View.GONE);
                }

            }
        });

        saturdayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) hideKeyboard(view);

                boolean checked = ((CheckBox) view).isChecked();

                if (checked) {
                    saturdayTimeText.setVisibility(View.VISIBLE);
                } else {
                    saturdayTimeText.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Builds the dialog for a picker id: 1 visit date, 2 visit time, 3 to 9 Sunday to Saturday
     * times, 10 end date, 11 departure date, 12 departure time, 13 start date; any other id
     * returns null. date carries the joined visit date and time text for ids 2, 11 and 12. Cases
     * that parse field text fall back, in their catch blocks, to a plain picker at the shared date
     * or time fields with no limits.
     */
    protected Dialog createPickerDialog(int id, String date){
        switch (id) {
            case 1:
                try {
                    Calendar minDate = Calendar.getInstance();
                    Calendar maxDate = Calendar.getInstance();
                    Calendar selectedDate = Calendar.getInstance();
                    int maxYear = maxDate.get(Calendar.YEAR);
                    int maxMonth = maxDate.get(Calendar.MONTH);
                    int maxDay = maxDate.get(Calendar.DAY_OF_MONTH);
                    // Parsing the field text makes the picker open at the visit date already
                    // shown. A trailing space after the date is left unread, since parse(String)
                    // stops once the pattern is matched. A parse failure jumps to the catch, which
                    // opens an unbounded picker at dateYear, dateMonth and dateDay.
                    selectedDate.setTime(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(visitDateEdit.getText().toString()));
                    int selectedYear = selectedDate.get(Calendar.YEAR);
                    int selectedMonth = selectedDate.get(Calendar.MONTH);
                    int selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);

                    // Visit date can be picked from today up to one year ahead
                    maxDate.set(maxYear + 1, maxMonth, maxDay);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), visitDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // The lower limit is the current moment, so days before today are greyed out.
                    // The upper limit is the same day one year later.
                    datePicker.setMinDate(minDate.getTimeInMillis());
                    datePicker.setMaxDate(maxDate.getTimeInMillis());
                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), visitDateListener, dateYear, dateMonth, dateDay);
                }

            case 2:
                try {
                    Calendar c = Calendar.getInstance();
                    if (date != null) {
                        // With date null, c keeps the current time and the picker starts there.
                        c.setTime(new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH).parse(date));
                    }
                    int selectedHour = c.get(Calendar.HOUR_OF_DAY);
                    int selectedMinute = c.get(Calendar.MINUTE);
                    c.set(Calendar.HOUR_OF_DAY, selectedHour);
                    // false gives a 12-hour display with AM and PM, matching the hh:mm:ss a text
                    // the listener writes.
                    return new TimePickerDialog(getActivity(), visitTimeListener, selectedHour, selectedMinute, false);
                } catch (Exception e) {
                    return new TimePickerDialog(getActivity(), visitTimeListener, hour, minute, false);
                }

            case 3:
                // true gives a 24-hour display for the weekday labels, matching the HH:mm:ss text
                // their listeners write.
                return new TimePickerDialog(getActivity(), sundayTimeListener, hour, minute, true);

            case 4:
                return new TimePickerDialog(getActivity(), mondayTimeListener, hour, minute, true);

            case 5:
                return new TimePickerDialog(getActivity(), tuesdayTimeListener, hour, minute, true);

            case 6:
                return new TimePickerDialog(getActivity(), wednesdayTimeListener, hour, minute, true);

            case 7:
                return new TimePickerDialog(getActivity(), thursdayTimeListener, hour, minute, true);

            case 8:
                return new TimePickerDialog(getActivity(), fridayTimeListener, hour, minute, true);

            case 9:
                return new TimePickerDialog(getActivity(), saturdayTimeListener, hour, minute, true);

            case 10:
                try {
                    // Opens at the shared dateYear, dateMonth and dateDay. These hold today or the
                    // last departure or end date picked.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), endDateListener, dateYear, dateMonth, dateDay);
                    DatePicker datePicker = datePickerDialog.getDatePicker();

                    // End date lies between the start date and three months after it
                    Calendar minDate = Calendar.getInstance();
                    minDate.add(Calendar.YEAR, startYear);
                    minDate.add(Calendar.MONTH, startMonth);
                    minDate.add(Calendar.DAY_OF_MONTH, startDay);
                    // set fixes year, month and day to the stored start date, while the time of
                    // day stays at now. The result becomes the earliest selectable end date.
                    minDate.set(startYear, startMonth, startDay);
                    datePicker.setMinDate(minDate.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    maxDate.add(Calendar.YEAR, startYear);
                    maxDate.add(Calendar.MONTH, startMonth);
                    maxDate.add(Calendar.DAY_OF_MONTH, startDay);
                    // Calendar normalizes the month overflow. A start in month index 11 plus 3
                    // gives index 14, which becomes index 2 of the following year, so the range
                    // always spans three months.
                    maxDate.set(startYear, startMonth + 3, startDay);
                    datePicker.setMaxDate(maxDate.getTimeInMillis());

                    return datePickerDialog;
                } catch (Exception e) {
                    // If building the start-based limits throws, today becomes both the stored
                    // start and the lower limit.
                    try {
                        Calendar c = Calendar.getInstance();
                        startYear = c.get(Calendar.YEAR);
                        startMonth = c.get(Calendar.MONTH);
                        startDay = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), endDateListener, startYear, startMonth, startDay);
                        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
                        return datePickerDialog;
                    } catch (Exception e1) {
                        return new DatePickerDialog(getActivity(), endDateListener, startYear, startMonth, startDay);
                    }
                }

            case 11:
                try {
                    Calendar minDate = Calendar.getInstance();
                    Calendar maxDate = Calendar.getInstance();
                    Calendar selectedDate = Calendar.getInstance();
                    if (date != null) {
                        // The earliest departure date is the visit date and time passed in.
                        // Without date, the minimum is the current moment.
                        minDate.setTime(new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH).parse(date));
                    }
                    int maxYear = maxDate.get(Calendar.YEAR);
                    int maxMonth = maxDate.get(Calendar.MONTH);
                    int maxDay = maxDate.get(Calendar.DAY_OF_MONTH);
                    // Opens at the date shown in the departure field. Parse failure falls back to
                    // the shared date fields with no limits.
                    selectedDate.setTime(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(departureDateEdit.getText().toString()));
                    int selectedYear = selectedDate.get(Calendar.YEAR);
                    int selectedMonth = selectedDate.get(Calendar.MONTH);
                    int selectedDay = selectedDate.get(Calendar.DAY_OF_MONTH);

                    // Departure date lies between the visit date and one year from today
                    maxDate.set(maxYear + 1, maxMonth, maxDay);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), departureDateListener, selectedYear, selectedMonth, selectedDay);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(minDate.getTimeInMillis());
                    datePicker.setMaxDate(maxDate.getTimeInMillis());
                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), departureDateListener, dateYear, dateMonth, dateDay);
                }

            case 12:
                try {
                    Calendar c = Calendar.getInstance();
                    if (date != null) {
                        c.setTime(new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH).parse(date));
                    }
                    int selectedHour = c.get(Calendar.HOUR_OF_DAY);
                    int selectedMinute = c.get(Calendar.MINUTE);
                    c.set(Calendar.HOUR_OF_DAY, selectedHour);

                    // The picker starts five minutes after the parsed visit time.
                    RestrictedTimePickerDialog timePickerDialog = new RestrictedTimePickerDialog(getActivity(), departureTimeListener, selectedHour, selectedMinute + 5, false);

                    // On the same day, the departure time cannot be before the visit time
                    String visitDateText = visitDateEdit.getText().toString();
                    // Both fields hold dd-MMM-yyyy text, so equal strings mean departure falls on
                    // the visit day. Only then does RestrictedTimePickerDialog reject times before
                    // the visit's hour and minute.
                    if (departureDateEdit.getText().toString().equals(visitDateText)) {
                        timePickerDialog.setMinTime(selectedHour, selectedMinute);
                    }
                    return timePickerDialog;
                } catch (Exception e) {
                    return new TimePickerDialog(getActivity(), departureTimeListener, hour, minute, false);
                }

            case 13:
                try {
                    Calendar c = Calendar.getInstance();
                    // The start fields are overwritten with today every time the start picker is
                    // built. startDateListener sets them again once a day is chosen.
                    startYear = c.get(Calendar.YEAR);
                    startMonth = c.get(Calendar.MONTH);
                    startDay = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), startDateListener, startYear, startMonth, startDay);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(c.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    maxDate.add(Calendar.YEAR, startYear);
                    maxDate.add(Calendar.MONTH, startMonth);
                    maxDate.add(Calendar.DAY_OF_MONTH, startDay);
                    // Month index plus 12 rolls into the same month of the next year. The start
                    // date can therefore be at most one year ahead, and no earlier than today.
                    maxDate.set(startYear, startMonth + 12, startDay);
                    datePicker.setMaxDate(maxDate.getTimeInMillis());

                    return datePickerDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), startDateListener, startYear, startMonth, startDay);
                }

            default:
                return null;
        }
    }

    /**
     * Shows a non-cancelable sign-in dialog, prefilled from loginPrefs when saveLogin is set. A
     * submit with both fields filled stores the entered credentials there, starts loginUser and
     * dismisses the dialog. Forgot password closes the dialog and opens ForgotPasswordActivity.
     */
    private void showLoginDialog() {

        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login_form, null);
        AlertDialog.Builder loginDialogBuilder = new AlertDialog.Builder(getActivity());
        loginDialogBuilder.setView(dialogLayout);
        loginDialogBuilder.setCancelable(false);

        Button loginButton = (Button) dialogLayout.findViewById(R.id.btnLogin);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        final EditText textEmail = (EditText) dialogLayout.findViewById(R.id.txt_email);
        final EditText textPassword = (EditText) dialogLayout.findViewById(R.id.txt_password);
        Button forgotButton = (Button) dialogLayout.findViewById(R.id.btnForgot);
        LinearLayout loginLayout = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);

        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        // Prefill happens only after an earlier valid submit has stored saveLogin as true.
        Boolean saveLogin = loginPrefs.getBoolean("saveLogin", false);
        if (saveLogin == true) {
            textEmail.setText(loginPrefs.getString("username", ""));
            textPassword.setText(loginPrefs.getString("password", ""));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textEmail.setError(null);
                textPassword.setError(null);

                // Store values at the time of the login attempt.
                String username = textEmail.getText().toString();
                String password = textPassword.getText().toString();

                View focusView = null;
                boolean cancel = false;

                // Check for an empty password.
                if (TextUtils.isEmpty(password)) {
                    // The password is checked first and the username second. When both are empty,
                    // focusView ends on the email field, which therefore gets focus.
                    textPassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = textPassword;
                    cancel = true;
                }

                // Check for an empty username.
                if (TextUtils.isEmpty(username)) {
                    textEmail.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = textEmail;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error;
                    focusView.requestFocus();
                } else {
                    // Remember the credentials and kick off a background task to
                    // perform the user login attempt.
                    loginPrefsEditor.putBoolean("saveLogin", true);
                    loginPrefsEditor.putString("username", username);
                    loginPrefsEditor.putString("password", password);
                    // commit writes the preferences synchronously, before the login request
                    // starts.
                    loginPrefsEditor.commit();

                    loginUser(username, password);

                    loginDialog.dismiss();
                }
            }
        });

        // loginDialog must be assigned before any button handler runs, because the handlers
        // dismiss the dialog through this field.
        loginDialog = loginDialogBuilder.create();
        // A transparent window background lets the inflated layout draw its own outline.
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loginDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginDialog.dismiss();
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginDialog.dismiss();
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Pops every entry. Passing the id of the bottom entry with flag 1 (POP_BACK_STACK_INCLUSIVE)
     * removes that entry and all entries above it. With an empty stack nothing happens.
     */
    private void popBackStack(){
        androidx.fragment.app.FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * Shown when CompanySettingTask is cancelled. OK retries fetchCompanySetting, and Cancel
     * leaves the form by popping one back stack entry.
     */
    private void showTimeoutDialog() {
        final Dialog dialog;
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout dlgLayout = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button negativeButton = (Button) dialogLayout.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogLayout.findViewById(R.id.btn_positive);
        TextView dlgMessage = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView dlgIcon = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        // Resource lookups are wrapped, so a failure only logs. The dialog still shows, with the
        // layout's default text.
        try {
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_ok));

            dlgMessage.setText(getResources().getString(R.string.txt_request_time_out));
            dlgIcon.setImageResource(R.drawable.icn_dashboard_ineighbour);
        } catch (Exception e) {
            Log.e("Pre-RegistrationForm", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hide dialog
                dialog.dismiss();
                fetchCompanySetting();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hide dialog
                dialog.dismiss();

                (getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Fills the three visit types and maps positions 0, 1 and 2 to ONE, MULTIPLE and REGULAR.
     * MULTIPLE and REGULAR force check-in type to position 1 (individual) and lock the spinner,
     * while ONE unlocks it. The sections shown decide which checks validateAndSubmit runs: ONE
     * shows visit date and time, MULTIPLE adds departure, and REGULAR shows only the start, end
     * and weekday section.
     */
    public void setupVisitTypeSpinner(){
        visitTypeItems = new String[3];
        visitTypeItems[0] = getResources().getString(R.string.txt_one_time);
        visitTypeItems[1] = getResources().getString(R.string.txt_multiple_inout);
        visitTypeItems[2] = getResources().getString(R.string.txt_recurring);

        visitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    visitType = "ONE";
                    checkInTypeSpinner.setEnabled(true);
                    regularVisitLayout.setVisibility(View.GONE);
                    visitDateTimeLayout.setVisibility(View.VISIBLE);
                    departureDateTimeLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    visitType = "MULTIPLE";
                    checkInTypeSpinner.setSelection(1);
                    checkInTypeSpinner.setEnabled(false);
                    regularVisitLayout.setVisibility(View.GONE);
                    visitDateTimeLayout.setVisibility(View.VISIBLE);
                    departureDateTimeLayout.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    visitType = "REGULAR";
                    checkInTypeSpinner.setSelection(1);
                    checkInTypeSpinner.setEnabled(false);
                    regularVisitLayout.setVisibility(View.VISIBLE);
                    visitDateTimeLayout.setVisibility(View.GONE);
                    departureDateTimeLayout.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, visitTypeItems) {

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitTypeSpinner.setAdapter(adapter);
    }

    /**
     * Position 0 is a select-type hint that validateAndSubmit rejects. Positions 1 and 2 set
     * checkInType to INDIVIDUAL or GROUP. Choosing the hint leaves checkInType unchanged.
     */
    public void setupCheckInTypeSpinner(){
        checkInTypeItems = new String[3];
        checkInTypeItems[0] = getResources().getString(R.string.txt_select_type);
        checkInTypeItems[1] = getResources().getString(R.string.txt_individual);
        checkInTypeItems[2] = getResources().getString(R.string.txt_group);

        checkInTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    checkInType = "INDIVIDUAL";
                } else if (position == 2){
                    checkInType = "GROUP";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, checkInTypeItems) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // Hide the "select type" hint from the drop-down list
                if (position == 0) {
                    // A zero-height, GONE TextView takes the hint's place, so the drop-down shows
                    // only real choices.
                    TextView v1 = new TextView(getContext());
                    v1.setHeight(0);
                    v1.setVisibility(View.GONE);
                    mView = v1;
                } else {
                    // Passing null instead of convertView forces a fresh row. A recycled hidden
                    // hint view is therefore never reused for a real item.
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        checkInTypeSpinner.setAdapter(adapter);
    }

    /**
     * Positions 2 to 4 set purposeOfVisit directly. Position 1 (contractor) leaves it to the
     * sub-purpose spinner. Position 5 (other) shows the free-text field, whose text
     * validateAndSubmit copies into purposeOfVisit. Every selection, including the hint, rebuilds
     * the sub-purpose spinner for the new position.
     */
    public void setupPurposeSpinner(){
        purposeItems = new String[6];
        purposeItems[0] = getResources().getString(R.string.txt_select_type);
        purposeItems[1] = getResources().getString(R.string.txt_contractor);
        purposeItems[2] = getResources().getString(R.string.txt_family);
        purposeItems[3] = getResources().getString(R.string.txt_friend);
        purposeItems[4] = getResources().getString(R.string.txt_open_house_party);
        purposeItems[5] = getResources().getString(R.string.txt_other);

        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 2) {
                    purposeOfVisit = "FAMILY";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 3){
                    purposeOfVisit = "FRIEND";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 4) {
                    purposeOfVisit = "OPEN HOUSE";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 5) {
                    otherSubPurposeEdit.setVisibility(View.VISIBLE);
                }

                // The new position decides whether the sub-purpose list is filled or emptied.
                setupSubPurposeSpinner(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, purposeItems) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // Hide the "select type" hint from the drop-down list
                if (position == 0) {
                    TextView v1 = new TextView(getContext());
                    v1.setHeight(0);
                    v1.setVisibility(View.GONE);
                    mView = v1;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(adapter);
    }

    /**
     * Only position 1 of the purpose list gets sub-purposes. Any other position installs an empty
     * adapter and makes the row INVISIBLE, which unlike GONE keeps its space in the layout.
     */
    public void setupSubPurposeSpinner(int position){
        if (position == 1) {
            subPurposeItems = new String[5];
            subPurposeItems[0] = getResources().getString(R.string.txt_carpenter);
            subPurposeItems[1] = getResources().getString(R.string.txt_gas);
            subPurposeItems[2] = getResources().getString(R.string.txt_tutor);
            subPurposeItems[3] = getResources().getString(R.string.txt_wiringman);
            subPurposeItems[4] = getResources().getString(R.string.txt_other);
            subPurposeLayout.setVisibility(View.VISIBLE);
        } else {
            subPurposeItems = new String[0];
            subPurposeLayout.setVisibility(View.INVISIBLE);
        }

        // Positions 0 to 3 set purposeOfVisit and hide the free-text field. Position 4, the last
        // item, shows the free-text field instead.
        subPurposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    purposeOfVisit = "CARPENTER";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 1) {
                    purposeOfVisit = "GAS";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 2) {
                    purposeOfVisit = "TUTOR";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else if (position == 3){
                    purposeOfVisit = "WIRINGMAN";
                    otherSubPurposeEdit.setVisibility(View.GONE);
                } else {
                    otherSubPurposeEdit.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, subPurposeItems) {

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subPurposeSpinner.setAdapter(adapter);
    }

    /**
     * Positions 0 to 3 map to MOTORCYCLE, CAR, VAN and LORRY. validateAndSubmit clears vehicleType
     * to empty when the vehicle section is hidden.
     */
    public void setupVehicleTypeSpinner(){
        vehicleTypeItems = new String[4];
        vehicleTypeItems[0] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypeItems[1] = getResources().getString(R.string.txt_car);
        vehicleTypeItems[2] = getResources().getString(R.string.txt_van);
        vehicleTypeItems[3] = getResources().getString(R.string.txt_lorry);

        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    vehicleType = "MOTORCYCLE";
                } else if (position == 1) {
                    vehicleType = "CAR";
                } else if (position == 2){
                    vehicleType = "VAN";
                } else if (position == 3){
                    vehicleType = "LORRY";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypeItems) {

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(adapter);
    }

    /**
     * Reads the radio checked in the layout first, so checkInBy is set before any change; if
     * neither radio is checked, checkInBy stays null until one is chosen. The listener then keeps
     * the value in step: vehicle gives Y and shows the vehicle group, while walk-in gives N and
     * hides it.
     */
    public void setupCheckInBy(){

        if (vehicleRadio.isChecked()) {
            vehicleGroupLayout.setVisibility(View.VISIBLE);
            checkInBy = "Y";
        } else if (walkInRadio.isChecked()) {
            vehicleGroupLayout.setVisibility(View.GONE);
            checkInBy = "N";
        }

        checkInByGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId){
                // Check which radiobutton is checked
                switch(checkedId){
                    case R.id.radio_vehicle:
                        vehicleGroupLayout.setVisibility(View.VISIBLE);
                        checkInBy = "Y";
                        break;
                    case R.id.radio_walk_in:
                        vehicleGroupLayout.setVisibility(View.GONE);
                        checkInBy = "N";
                        break;
                    // Any other id leaves both the group's visibility and checkInBy unchanged.
                    default:
                }
            }
        });
    }

    /**
     * Seeds the shared date and time fields with now. The visit and departure fields get
     * dd-MMM-yyyy plus a trailing space and hh:mm:ss with AM or PM. The weekday labels get
     * hh:mm:ss with no marker.
     */
    public void setDefaultDateTime(){
        // Get current date by calender
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 0);
        dateYear = c.get(Calendar.YEAR);
        dateMonth = c.get(Calendar.MONTH);
        dateDay = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);

        // Calendar months are 0-based, so 1 is added before the month is passed to DateUtils2.a.
        monthName = DateUtils2.a(dateMonth + 1);
        visitDateEdit.setText((padTwoDigits(dateDay) + "-" + monthName + "-" + padTwoDigits(dateYear)) + " ");
        String amPm;
        // Converts the 24-hour value in place: 14 becomes 2 with PM, 12 stays 12 with PM, and 9
        // stays 9 with AM. hour keeps the converted value afterwards, and the weekday labels below
        // are built from it.
        if (hour > 12) {
            hour = hour - 12;
            amPm = " PM";
        } else if (hour == 12) {
            amPm = " PM";
        } else {
            amPm = " AM";
        }
        visitTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + amPm);

        departureDateEdit.setText((padTwoDigits(dateDay) + "-" + monthName + "-" + padTwoDigits(dateYear)) + " ");
        departureTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + amPm);

        sundayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        mondayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        tuesdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        wednesdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        thursdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        fridayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        saturdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));

    }

    /**
     * Stores the picked date and writes it with no trailing space. If the new visit day falls
     * after the departure date shown, the departure field gets the same text, so by date the
     * departure never precedes the visit.
     */
    private DatePickerDialog.OnDateSetListener visitDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            visitYear = selectedYear;
            visitMonth = selectedMonth;
            visitDay = selectedDay;

            monthName = DateUtils2.a(visitMonth + 1);
            String visitDate = padTwoDigits(visitDay) + "-" + monthName + "-" + padTwoDigits(visitYear);

            visitDateEdit.setText(visitDate);

            String departureDate = departureDateEdit.getText().toString();

            /* KEEP DEPARTURE DATE NOT BEFORE VISIT DATE */
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            try {
                Date visit = sdf1.parse(visitDate);
                Date departure = sdf1.parse(departureDate);

                // Only dates are compared here. Times are compared when a time is picked and again
                // at submit.
                if (visit.after(departure)) {
                    departureDateEdit.setText(visitDate);
                }
            } catch (ParseException e) {
                // If either text cannot be parsed, the departure field stays as it was.
                e.printStackTrace();
            }
        }
    };

    /**
     * Converts the picked 24-hour value to hh:mm:ss with AM or PM. For example, 13:05 becomes
     * 01:05:00 PM, 12:30 becomes 12:30:00 PM and 09:00 becomes 09:00:00 AM, with seconds reset to
     * 0.
     */
    private TimePickerDialog.OnTimeSetListener visitTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            if (hour > 12) {
                hour -= 12;
                visitTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + " PM");
            } else if (hour == 12) {
                visitTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + " PM");
            } else {
                visitTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + " AM");
            }

            /*  Compare Visit Time is not larger than Departure time  */
            String visitDate = visitDateEdit.getText().toString();
            String visitTime = visitTimeEdit.getText().toString();
            String departureDate = departureDateEdit.getText().toString();
            String departureTime = departureTimeEdit.getText().toString();

            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
            try {
                Date visit = sdf1.parse(visitDate + " " + visitTime);
                Date departure = sdf1.parse(departureDate + " " + departureTime);
                // When the new visit moment is after the departure moment, only the time text is
                // copied into the departure field. The departure date is left as it is.
                if (visit.after(departure)) {
                    departureTimeEdit.setText(visitTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Weekday labels use HH:mm:ss built from the raw 24-hour values, so 18:45 becomes 18:45:00.
     * The shared hour and minute are updated too.
     */
    private TimePickerDialog.OnTimeSetListener sundayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            sundayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    private TimePickerDialog.OnTimeSetListener mondayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            mondayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    private TimePickerDialog.OnTimeSetListener tuesdayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            tuesdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    private TimePickerDialog.OnTimeSetListener wednesdayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            wednesdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    private TimePickerDialog.OnTimeSetListener thursdayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            thursdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    private TimePickerDialog.OnTimeSetListener fridayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            fridayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    private TimePickerDialog.OnTimeSetListener saturdayTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;

            saturdayTimeText.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second));
        }
    };

    /**
     * Writes the departure date and the shared dateYear, dateMonth and dateDay. If the departure
     * now falls before the visit, the listener only shows an Error! toast and keeps the values;
     * validateAndSubmit makes the final check.
     */
    private DatePickerDialog.OnDateSetListener departureDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            dateYear = selectedYear;
            dateMonth = selectedMonth;
            dateDay = selectedDay;

            monthName = DateUtils2.a(dateMonth + 1);
            String departureDate = padTwoDigits(dateDay) + "-" + monthName + "-" + padTwoDigits(dateYear);

            departureDateEdit.setText(departureDate);

            String visitDate = visitDateEdit.getText().toString();
            String visitTime = visitTimeEdit.getText().toString();
            String departureTime = departureTimeEdit.getText().toString();

            /* WARN WHEN DEPARTURE IS BEFORE VISIT */
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
            try {
                Date visit = sdf1.parse(visitDate + " " + visitTime);
                Date departure = sdf1.parse(departureDate + " " + departureTime);
                if (visit.after(departure)) {
                    Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses the same 12-hour conversion as the visit time listener. A departure before the visit
     * only raises a toast and is not corrected.
     */
    private TimePickerDialog.OnTimeSetListener departureTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            second = 0;
            if (hour > 12) {
                hour -= 12;
                departureTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + " PM");
            } else if (hour == 12) {
                departureTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + " PM");
            } else {
                departureTimeEdit.setText(padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second) + " AM");
            }

            /*  Compare Visit Time is not larger than Departure time  */
            String visitDate = visitDateEdit.getText().toString();
            String visitTime = visitTimeEdit.getText().toString();
            String departureDate = departureDateEdit.getText().toString();
            String departureTime = departureTimeEdit.getText().toString();

            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
            try {
                Date visit = sdf1.parse(visitDate + " " + visitTime);
                Date departure = sdf1.parse(departureDate + " " + departureTime);
                if (visit.after(departure)) {
                    Toast.makeText(getActivity(), "Error!", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };


        /**
         * Writes the end date with a trailing space, which toServerDate ignores. It also
         * overwrites the shared date fields, so the next fallback date picker opens at this day.
         */
        private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                dateYear = selectedYear;
                dateMonth = selectedMonth;
                dateDay = selectedDay;

                monthName = DateUtils2.a(dateMonth + 1);
                endDateEdit.setText(padTwoDigits(dateDay) + "-" + monthName + "-" + padTwoDigits(dateYear) + " ");
            }
        };

        /**
         * Stores the chosen start in startYear, startMonth and startDay, which bound the end date
         * picker in case 10.
         */
        private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                startYear = selectedYear;
                startMonth = selectedMonth;
                startDay = selectedDay;

                monthName = DateUtils2.a(startMonth + 1);
                startDateEdit.setText(padTwoDigits(startDay) + "-" + monthName + "-" + padTwoDigits(startYear) + " ");
            }
        };

    /**
     * Adds a leading zero below 10: 7 gives 07, 10 gives 10, and a four-digit year passes through
     * unchanged.
     */
    private static String padTwoDigits(int number) {
        return number >= 10 ? String.valueOf(number) : "0" + String.valueOf(number);
    }

    /**
     * Rewrites dd-MMM-yyyy as yyyy-MM-dd, so day 07 of Mar becomes year-03-07. Text after the
     * parsed pattern, such as a trailing space, is ignored. Unparseable text returns null, which
     * TextUtils.isEmpty in validateAndSubmit treats as a missing field.
     */
    public static String toServerDate(String edvDate) {
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat formatServerDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String serverDate = null;
        try {
            Date date = formatDate.parse(edvDate);
            serverDate = formatServerDate.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return serverDate;
    }

    /**
     * Turns hh:mm:ss a into HH:mm:ss: 03:15:00 PM becomes 15:15:00 and 12:05:00 AM becomes
     * 00:05:00. A parse failure returns null.
     */
    public static String to24HourTime(String edvTime) {
        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
        SimpleDateFormat formatServerTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        String serverTime = null;

        try {
            if (edvTime != "null") {
                Date time = formatTime.parse(edvTime);
                serverTime = formatServerTime.format(time);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return serverTime;
    }

    /**
     * Only the Submit action does anything. It clears old errors, then checks each visible section
     * in order, and each failing check overwrites focusView, so the last failure gets focus.
     * Missing text sets cancel and marks the field; a missing selection sets datePicker and shows
     * a toast. Only when both flags are false and datesValid holds does it build the Bundle and
     * show the next step.
     */
    public void validateAndSubmit(String action) {
        if (action.equals("Submit")) {

            otherSubPurposeEdit.setError(null);
            vehicleNoEdit.setError(null);
            startDateEdit.setError(null);
            endDateEdit.setError(null);

            // cancel: a text field is missing; datePicker: a selection is missing
            boolean cancel = false,
                    datePicker = false;

            View focusView = null;

            // Position 0 of the check-in and purpose spinners is the hidden hint, which means
            // nothing was chosen.
            if (checkInTypeSpinner.getSelectedItemPosition() == 0) {
                focusView = checkInTypeSpinner;
                datePicker = true;
            }

            if (purposeSpinner.getSelectedItemPosition() == 0) {
                focusView = purposeSpinner;
                datePicker = true;
            }

            // A vehicle number is required only when both the vehicle group and the number row are
            // shown. CompanySettingTask makes the number row visible when VehicleNo is 1.
            if (vehicleGroupLayout.getVisibility() == View.VISIBLE) {
                if (vehicleNoEdit.getVisibility() == View.VISIBLE) {
                    vehicleNo = vehicleNoEdit.getText().toString();
                    if (TextUtils.isEmpty(vehicleNo)) {
                        vehicleNoEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                        focusView = vehicleNoEdit;
                        cancel = true;
                    }
                }
            } else {
                // Walk-in visits send an empty vehicle type.
                vehicleType = "";
            }

            if (otherSubPurposeEdit.getVisibility() == View.VISIBLE) {
                otherPurpose = otherSubPurposeEdit.getText().toString();
                // The free text replaces any purpose a spinner set, both for the top-level other
                // and for the contractor other.
                purposeOfVisit = otherPurpose;
                if (TextUtils.isEmpty(otherPurpose)) {
                    otherSubPurposeEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = otherSubPurposeEdit;
                    cancel = true;
                }
            }

            // Regular visits start with datesValid true and, since the visit and departure
            // sections are hidden, nothing below changes it. Only the start date, end date and
            // weekday choices are checked.
            if (regularVisitLayout.getVisibility() == View.VISIBLE) {
                datesValid = true;
                readRecurringDays();
                startDate = startDateEdit.getText().toString();
                // A null result from toServerDate, meaning unparseable text, counts as empty.
                startDate = toServerDate(startDate);
                if (TextUtils.isEmpty(startDate)) {
                    startDateEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = startDateEdit;
                    cancel = true;
                }

                endDate = endDateEdit.getText().toString();
                endDate = toServerDate(endDate);
                if (TextUtils.isEmpty(endDate)) {
                    endDateEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = endDateEdit;
                    cancel = true;
                }

                // Check if any checkbox is ticked
                if (!mondayCheckBox.isChecked()
                        && !tuesdayCheckBox.isChecked()
                            && !wednesdayCheckBox.isChecked()
                                && !thursdayCheckBox.isChecked()
                                    && !fridayCheckBox.isChecked()
                                        && !saturdayCheckBox.isChecked()
                                            && !sundayCheckBox.isChecked()) {
                    // Having no weekday ticked counts as a missing selection, reported with the
                    // toast.
                    datePicker = true;
                    focusView = regularVisitLayout;
                }
            }

            if (visitDateTimeLayout.getVisibility() == View.VISIBLE) {
                visitDate = visitDateEdit.getText().toString();
                visitTime = visitTimeEdit.getText().toString();

                /* check Visit Date and Time is not before current Date and Time */
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                // Formatting and reparsing now drops milliseconds. A visit set to the current
                // second therefore does not count as past.
                String currentDate = df.format(Calendar.getInstance().getTime());
                Date currentDateValue = null, visit = null;

                try {
                    String visitDateTime = visitDate + " " + visitTime;
                    currentDateValue = df.parse(currentDate);
                    visit = df.parse(visitDateTime);
                } catch (ParseException e) {
                    // On a parse failure the AM or PM marker in visitTime is rewritten as p.m. or
                    // a.m., and both values are parsed again.
                    visitTime = visitTime.replace("PM", "p.m.");
                    visitTime = visitTime.replace("AM", "a.m.");
                    String visitDateTime = visitDate + " " + visitTime;

                    try {
                        currentDateValue = df.parse(currentDate);
                        visit = df.parse(visitDateTime);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        visit = null;
                    }
                }

                // A visit earlier than the current second is rejected. A visit at the current
                // second or later passes.
                if (currentDateValue.after(visit)) {
                    datesValid = false;
                } else {
                    datesValid = true;
                }


                // visitTime is sent in 24-hour form, so 03:15:00 PM goes out as 15:15:00.
                visitTime = to24HourTime(visitTime);
            }

            // For MULTIPLE, both this section and the previous one run, and this section's result
            // replaces datesValid.
            if (departureDateTimeLayout.getVisibility() == View.VISIBLE) {
                visitDate = visitDateEdit.getText().toString();
                visitTime = visitTimeEdit.getText().toString();
                departureDate = departureDateEdit.getText().toString();
                departureTime = departureTimeEdit.getText().toString();

                /* check Departure Date and Time is within current Date and Time */
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                String currentDate = df.format(Calendar.getInstance().getTime());
                Date currentDateValue = null, visit = null, departure = null;

                try {
                    String visitDateTime = visitDate + " " + visitTime,
                            departureDateTime = departureDate + " " + departureTime;
                    visit = df.parse(visitDateTime);
                    departure = df.parse(departureDateTime);
                    currentDateValue = df.parse(currentDate);
                } catch (ParseException e) {
                    visitTime = visitTime.replace("PM", "p.m.");
                    visitTime = visitTime.replace("AM", "a.m.");
                    String visitDateTime = visitDate + " " + visitTime,
                            departureDateTime = departureDate + " " + departureTime;

                    try {
                        visit = df.parse(visitDateTime);
                        departure = df.parse(departureDateTime);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    currentDateValue = null;
                }

                /* check if Visit Date and Time is after to current Date and Time */
                if (visit.after(currentDateValue)) {
                    /* compare visit DateTime with Departure DateTime.*/
                    if (visit.after(departure)) {
                        // Here the visit must be strictly after the current second, while the
                        // one-time check also accepts the current second. A departure equal to the
                        // visit passes.
                        datesValid = false;
                    } else {
                        datesValid = true;
                    }
                } else {
                    datesValid = false;
                }


                // departureTime is sent in 24-hour form, like visitTime.
                departureTime = to24HourTime(departureTime);
            }

            if (cancel == false && datePicker == false) {
                if (datesValid){
                    // The next step gets the host and unit details from the arguments plus the
                    // choices made here. Visit and departure dates stay in dd-MMM-yyyy form while
                    // times are 24-hour. Values from a hidden section hold whatever an earlier
                    // submit left, or null.
                    Fragment fragment = new VisitorPreRegistrationFragment();
                    androidx.fragment.app.FragmentManager fragmentManager = (getActivity()).getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("VISIT_PERSON_ID", visitPersonId);
                    bundle.putString("VISIT_PERSON_NAME", visitPersonName);
                    bundle.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                    bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                    bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    bundle.putString("VISIT_UNIT_ID", visitUnitId);
                    bundle.putString("VISIT_UNIT_NO", visitUnitNo);
                    bundle.putString("VISIT_BLOCK", visitBlock);
                    bundle.putString("VISIT_LEVEL", visitLevel);
                    bundle.putString("VISIT_STREET", visitStreet);
                    bundle.putString("SETTING_PHOTO", savedPhoto);

                    bundle.putString("VISIT_TYPE", visitType);
                    bundle.putString("CHECK_IN_TYPE", checkInType);
                    bundle.putString("PURPOSE_VISIT", purposeOfVisit);
                    bundle.putString("CHECK_IN_BY", checkInBy);
                    bundle.putString("VEHICLE_TYPE", vehicleType);
                    bundle.putString("VEHICLE_NO", vehicleNo);
                    bundle.putString("VISIT_DATE", visitDate);
                    bundle.putString("VISIT_TIME", visitTime);
                    bundle.putString("DEPARTURE_DATE", departureDate);
                    bundle.putString("DEPARTURE_TIME", departureTime);

                    // Only REGULAR visits carry the start and end dates in yyyy-MM-dd and the
                    // seven day flags and times.
                    if (visitType.equals("REGULAR")) {
                        bundle.putString("START_DATE", startDate);
                        bundle.putString("END_DATE", endDate);
                        bundle.putString("RECURRING_SUNDAY", recurringSunday);
                        bundle.putString("RECURRING_MONDAY", recurringMonday);
                        bundle.putString("RECURRING_TUESDAY", recurringTuesday);
                        bundle.putString("RECURRING_WEDNESDAY", recurringWednesday);
                        bundle.putString("RECURRING_THURSDAY", recurringThursday);
                        bundle.putString("RECURRING_FRIDAY", recurringFriday);
                        bundle.putString("RECURRING_SATURDAY", recurringSaturday);
                        bundle.putString("RECURRING_SUNDAY_TIME", recurringSundayTime);
                        bundle.putString("RECURRING_MONDAY_TIME", recurringMondayTime);
                        bundle.putString("RECURRING_TUESDAY_TIME", recurringTuesdayTime);
                        bundle.putString("RECURRING_WEDNESDAY_TIME", recurringWednesdayTime);
                        bundle.putString("RECURRING_THURSDAY_TIME", recurringThursdayTime);
                        bundle.putString("RECURRING_FRIDAY_TIME", recurringFridayTime);
                        bundle.putString("RECURRING_SATURDAY_TIME", recurringSaturdayTime);
                    }

                    fragment.setArguments(bundle);

                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // This form is hidden and the next step is added on top rather than replacing
                    // it. Back from the next step therefore returns here with every field as it
                    // was; the entry is named VisitorPreRegistration.
                    fragmentTransaction.hide(PreRegistrationFragment2.this);
                    fragmentTransaction.addToBackStack("VisitorPreRegistration");
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.commit();

                } else {
                    // All fields are present but the schedule failed its checks, so a long toast
                    // reports an invalid time.
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (cancel) {
                    // There was an error;
                    focusView.requestFocus();
                } else if (datePicker) {
                    // requestFocusFromTouch can focus views such as spinners and layouts that
                    // requestFocus would skip while the screen is in touch mode.
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }

            }

        }
    }

    /**
     * Uses the given view's window token, so any view attached to this window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Changes the locale in the fragment's Resources configuration, so strings looked up
     * afterwards use the new language.
     */
    public void setLocale(String lang) {
        locale = new Locale(lang);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Starts LoginTask only when CommonUtilities.c and CommonUtilities.g both return true;
     * otherwise it shows the lost-connection or no-internet message. fillDeviceInfo runs first
     * because the task's constructor copies appVersion and deviceVersion.
     */
    public void loginUser(String username, String password) {
        if (CommonUtilities.c(getActivity())) {
            if (CommonUtilities.g()) {
                fillDeviceInfo();
                CommonUtilities.e(getActivity(), loadingMessage);

                loginTask = new LoginTask(loginAction, username, password, CommonUtilities.lastSelectedDate, deviceVersion, appVersion);
                loginTask.execute((Void) null);
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.b();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.a(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.b();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.a(getActivity(), msg, false);
        }
    }

    /**
     * Applies the same two checks as loginUser, then runs AccountSettingTask with the token,
     * profileKey and profileId set by LoginTask. The intent is carried through so the task can
     * start it once the settings are saved.
     */
    public void loadAccountSettings(Intent i) {
        if (CommonUtilities.c(getActivity())) {
            if (CommonUtilities.g()) {
                CommonUtilities.isSessionActive = false;
                CommonUtilities.isFormatChecked = false;

                new AccountSettingTask(accountSettingAction, token, profileKey, i, profileId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.b();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.a(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.b();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.a(getActivity(), msg, false);
        }
    }

    /**
     * For each ticked day, sets its flag to Y and copies the label text into its time field.
     * Unticked days keep their current flag and time.
     */
    public void readRecurringDays() {
        if (sundayCheckBox.isChecked()) {
            recurringSunday = "Y";
            recurringSundayTime = sundayTimeText.getText().toString();
            String checkBoxText = sundayCheckBox.getText().toString();
        }
        if (mondayCheckBox.isChecked()) {
            recurringMonday = "Y";
            recurringMondayTime = mondayTimeText.getText().toString();
            String checkBoxText = mondayCheckBox.getText().toString();
        }
        if (tuesdayCheckBox.isChecked()) {
            recurringTuesday = "Y";
            recurringTuesdayTime = tuesdayTimeText.getText().toString();
            String checkBoxText = tuesdayCheckBox.getText().toString();
        }
        if (wednesdayCheckBox.isChecked()) {
            recurringWednesday = "Y";
            recurringWednesdayTime = wednesdayTimeText.getText().toString();
            String checkBoxText = wednesdayCheckBox.getText().toString();
        }
        if (thursdayCheckBox.isChecked()) {
            recurringThursday = "Y";
            recurringThursdayTime = thursdayTimeText.getText().toString();
            String checkBoxText = thursdayCheckBox.getText().toString();
        }
        if (fridayCheckBox.isChecked()) {
            recurringFriday = "Y";
            recurringFridayTime = fridayTimeText.getText().toString();
            String checkBoxText = fridayCheckBox.getText().toString();
        }
        if (saturdayCheckBox.isChecked()) {
            recurringSaturday = "Y";
            recurringSaturdayTime = saturdayTimeText.getText().toString();
            String checkBoxText = saturdayCheckBox.getText().toString();
        }
    }

    /*** GET COMPANY SETTING ***/
    public void fetchCompanySetting() {
        // Starts CompanySettingTask for visitCompanyId when CommonUtilities.c and
        // CommonUtilities.g both return true; otherwise it shows the lost-connection or
        // no-internet message. The timeout dialog's OK button calls this again to retry.
        if (CommonUtilities.c(getActivity())) {
            if (CommonUtilities.g()) {
                new CompanySettingTask(companySettingAction, visitCompanyId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.b();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.a(getActivity(), msg, false);
            }
        } else {
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.a(getActivity(), msg, true);
        }
    }

    /**
     * appVersion takes the form v, then versionName, then Build and versionCode in brackets.
     * deviceVersion is the Android release followed by the SDK level in brackets. If the package
     * lookup fails, appVersion keeps its earlier value.
     */
    public void fillDeviceInfo() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            this.appVersion = "v" + info.versionName + " (Build " + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.deviceVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }


    /**
     * Sends Login2 with the typed credentials and parses the token, user and single profile from
     * the reply into the fragment's fields. It then picks the home activity to open. onPostExecute
     * saves the session and language, then chains into loadAccountSettings.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String action, username, password, deviceModel, deviceVersion, appVersion;
        WebServiceClient client = new WebServiceClient();
        private Intent i = null;

        LoginTask(String action, String username, String password, String deviceModel, String deviceVersion, String appVersion) {
            this.action = action;
            this.username = username;
            this.password = password;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sUserName", username);
            // The password is passed through CommonUtilities.md5Hex before it is put in sPassword.
            requestParams.putString("sPassword", CommonUtilities.md5Hex(password));
            requestParams.putString("sDeviceModel", deviceModel);
            requestParams.putString("sDeviceVersion", deviceVersion);
            requestParams.putString("sAppVersion", appVersion);

            // send the request and get the response back
            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            // The response carries the session token, so only the outcome is logged
            Log.d("RESPONSE", String.valueOf(success));

            // looping for json object from json array
            if (success == true) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // Every element overwrites the same fragment fields, so the last element of
                    // data wins.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject jObj = dataArray.getJSONObject(i);

                        // Storing the json object in var
                        token = jObj.getString("TOKEN");
                        accountCount = jObj.getInt("COUNT");
                        userJson = jObj.getString("USER");
                        profileJson = jObj.getString("PROFILE");

                        // USER is skipped when it holds null. The user fields then keep any values
                        // from an earlier run.
                        if (!userJson.equalsIgnoreCase("null")) {
                            JSONObject jo = new JSONObject(userJson);

                            // Storing the json object in var
                            userId = jo.getString("userId");
                            userName = jo.getString("userName");
                            userGender = jo.getString("userGender");
                            userPhoto = jo.getString("userPhoto");
                            userLanguage = jo.getString("userLanguage");
                        }

                        if (!profileJson.equalsIgnoreCase("null")) {
                            JSONArray jsonArray1 = new JSONArray(profileJson);

                            // Profile details are read only when PROFILE holds exactly one entry.
                            // Each key of that entry becomes profileKey in turn, so with several
                            // keys the last one read is used.
                            if (jsonArray1.length() == 1) {
                                for (int j = 0; j < jsonArray1.length(); j++) {
                                    JSONObject jsonObject1 = jsonArray1.getJSONObject(j);

                                    Iterator<String> iterator = jsonObject1.keys();

                                    while (iterator.hasNext()) {
                                        profileKey = iterator.next();

                                        String profile = jsonObject1.getString(profileKey);

                                        JSONObject jo1 = new JSONObject(profile);
                                        // COMPANY and UNIT arrive as nested JSON text and are
                                        // parsed again. A null section leaves the matching company
                                        // or unit fields unchanged.
                                        if (!jo1.getString("COMPANY").equalsIgnoreCase("null")) {
                                            String company = jo1.getString("COMPANY");
                                            JSONObject jcompany = new JSONObject(company);
                                            companyId = jcompany.getString("companyId");
                                            cloudCompanyId = jcompany.getString("cloudCompanyId");
                                            companyType = jcompany.getString("companyType");
                                            companyName = jcompany.getString("companyName");
                                            companyLogo = jcompany.getString("companyLogo");
                                        }

                                        if (!jo1.getString("UNIT").equalsIgnoreCase("null")) {
                                            String unit = jo1.getString("UNIT");
                                            JSONObject junit = new JSONObject(unit);
                                            unitId = junit.getString("unitId");
                                            unitNo = junit.getString("unit");
                                        }

                                    }
                                }
                            }
                        }
                    }

                        // One account opens the home screen for its profileKey, and several
                        // accounts open the profile chooser tagged with FRAGMENT_FROM. Zero
                        // accounts, or a profileKey that no case lists, leave i null, which
                        // onPostExecute reports as no neighbourhood assigned.
                        if (accountCount > 0) {
                            if (accountCount == 1) {
                                switch (profileKey) {
                                    case "SECGUARDHS":
                                        i = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                        break;
                                    case "STAFF":
                                    case "OWNER":
                                        i = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                        break;
                                    case "RESIDENTOWNER":
                                    case "RESIDENT":
                                        i = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                        break;
                                    case "VISITOR":
                                        i = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                        break;
                                }

                            } else {
                                i = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                                i.putExtra("FRAGMENT_FROM", "Pre-RegistrationForm");
                            }
                        }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }

            } else {
                // On failure the server's error text is kept in errorMessage.
                errorMessage = response.get("error").toString();
            }

            return success;
        }

        @Override
        protected void onCancelled() {
            // Clears the running-task field so a later login can start.
            loginTask = null;
            CommonUtilities.b();
        }

        @Override
        protected void onPostExecute(final Boolean success) {


            loginTask = null;
            CommonUtilities.b();

            if (success) {
                if (action.equalsIgnoreCase("Login2")) {
                    try {
                        // A null intent means no usable profile, which the else branch below
                        // reports.
                        if (i != null) {
                            // languageCode is saved to appPrefs before the locale changes.
                            appPrefs.edit().putString("languageCode", userLanguage).commit();

                            // Server codes map to Android locale tags, so SP gives es, MY gives
                            // ms, SC gives zh and TK gives tr. Any code not listed falls back to
                            // en.
                            if (userLanguage.equalsIgnoreCase("EN")) {
                                setLocale("en");
                            } else if (userLanguage.equalsIgnoreCase("SP")) {
                                setLocale("es");
                            } else if (userLanguage.equalsIgnoreCase("IN")) {
                                setLocale("in");
                            } else if (userLanguage.equalsIgnoreCase("MY")) {
                                setLocale("ms");
                            } else if (userLanguage.equalsIgnoreCase("SC")) {
                                setLocale("zh");
                            } else if (userLanguage.equalsIgnoreCase("TC")) {
                                setLocale("za");
                            } else if (userLanguage.equalsIgnoreCase("TH")) {
                                setLocale("th");
                            } else if (userLanguage.equalsIgnoreCase("AR")) {
                                setLocale("ar");
                            } else if (userLanguage.equalsIgnoreCase("VI")) {
                                setLocale("vi");
                            } else if (userLanguage.equalsIgnoreCase("HI")) {
                                setLocale("hi");
                            } else if (userLanguage.equalsIgnoreCase("TK")) {
                                setLocale("tr");
                            } else if (userLanguage.equalsIgnoreCase("NE")) {
                                setLocale("ne");
                            } else {
                                setLocale("en");
                            }

                            if (accountCount > 0) {
                                if (accountCount == 1) {
                                    // A single account is saved as NEIGHBOUR, with its own company
                                    // as the selected company, through session.a. If that call
                                    // throws, the method returns before account settings load.
                                    userType = "NEIGHBOUR";
                                    selectedCompanyId = companyId;
                                    try {
                                        session.a(token, userId, companyId, cloudCompanyId, userType, companyType, profileKey, userName,
                                                userGender, userPhone, companyName, selectedCompanyId, companyLogo,
                                                userPhoto, profileJson, String.valueOf(accountCount), unitNo, unitId, profileId);
                                    } catch (Exception e) {
                                        Log.e("Pre-RegistrationForm", "ERROR:Undefine user type login." + e.getMessage());
                                        return;
                                    }

                                    Log.d("Pre-RegistrationForm", "here2");
                                } else {
                                    // Several accounts are stored through createProfileSession,
                                    // which receives no company or unit fields.
                                    Log.d("Pre-RegistrationForm", "here1");
                                    // Store/Update session
                                    session.createProfileSession(token, userId,
                                                    userName, userGender, userPhone,
                                            userPhoto, profileJson, String.valueOf(accountCount));
                                }
                            }

                            CommonUtilities.isSettingsUpdating = false;

                            // Account settings load with the chosen intent. The host activity is
                            // finished only after they are saved.
                            loadAccountSettings(i);


                        } else {
                            String error = getResources().getString(R.string.error_no_neighbourhood_assigned);
                            CommonUtilities.a(getActivity(), error, false);
                        }
                    } catch (Exception e) {
                        Log.e("Pre-RegistrationForm", "ERROR:Undefine user type login." + e.getMessage());
                    }
                } else if (action.equalsIgnoreCase("Login2")) {
                    messageDialog.showDialog(getActivity(), getResources().getString(R.string.error_login), errorMessage, null);
                }
            } else {
                // A failed login shows the invalid username or password message, whatever the
                // server's error text says.
                errorMessage = response.get("error").toString();
                String error = getResources().getString( R.string.error_invalid_username_password);
                CommonUtilities.a(getActivity(), error, false);
            }

        }
    }

    /**
     * Fetches account settings for the token and profile chosen at login and flattens the nested
     * sections into string fields, each defaulting to empty. onPostExecute hands them all to
     * visitorStore.saveAllSettings, starts the prepared intent and finishes the host activity.
     */
    private class AccountSettingTask extends AsyncTask<Void, Void, Void> {

        /**
         * userType receives the profileKey from loadAccountSettings and decides which role-only
         * sections are read.
         */
        private final String action, token, userType;
        private final Intent i;
        WebServiceClient client = new WebServiceClient();

        private String facilityAvailable = "", facilityRequireBooking = "", smartLockAvailable = "", smartLockRequired = "", epiCameraAvailable = "",
                ble2Available = "", ble2Setting = "", block = "", iadvEnable = "", iadvSuspended = "", iadvSetting = "", popupFullscreen = "", bottomBanner = "",
                scrollerAdv = "", bleLiftAvailable = "", bleLiftSetting = "", emergencyContact = "", panicEnabled = "", latitude = "", longitude = "", panicRadius = "",
                systemRole = "", blockLevel = "", moduleSetting = "", defectReport = "", accounting = "", neighbourhoodDetail = "", greetingMessage = "",
                globalSetting = "", forceUpdate = "";
        private final String profileId;

        AccountSettingTask(String action, String token, String userType, Intent i, String profileId) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.i = i;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", userType);
            requestParams.putString("iProfileId", profileId);

            // send the request and get the response back
            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success == true) {
                try {
                    if (action == accountSettingAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Only the first data element is used.
                        JSONObject jo = dataArray.getJSONObject(0);
                        // Each section is skipped when getString returns the text null, and keeps
                        // its empty default. A missing key makes getString throw JSONException,
                        // which stops parsing and keeps the fields read so far.
                        if (!jo.getString("FACILITY").equalsIgnoreCase("null")) {
                            String facility = jo.getString("FACILITY");
                            JSONArray arr = new JSONArray(facility);
                            JSONObject facilityObject = arr.getJSONObject(0);
                            facilityAvailable = facilityObject.getString("available");
                            facilityRequireBooking = facilityObject.getString("facilityRequireBooking");
                        }

                        if (!jo.getString("SMART_LOCK").equalsIgnoreCase("null")){
                            String smartLock = jo.getString("SMART_LOCK");
                            JSONArray arr1 = new JSONArray(smartLock);
                            JSONObject smartLockObject = arr1.getJSONObject(0);
                            smartLockAvailable = smartLockObject.getString("available");
                        }

                        if (!jo.getString("EPI_CAMERA").equalsIgnoreCase("null")){
                            String epiCamera = jo.getString("EPI_CAMERA");
                            JSONArray arr1 = new JSONArray(epiCamera);
                            JSONObject epiCameraObject = arr1.getJSONObject(0);
                            epiCameraAvailable = epiCameraObject.getString("available");
                        }

                        if (!jo.getString("BLE2").equalsIgnoreCase("null")){
                            String ble2 = jo.getString("BLE2");
                            JSONArray arr1 = new JSONArray(ble2);
                            JSONObject ble2Object = arr1.getJSONObject(0);
                            ble2Available = ble2Object.getString("available");
                        }

                        if (!jo.getString("IADV").equalsIgnoreCase("null")){
                            String iadv = jo.getString("IADV");
                            JSONArray arr1 = new JSONArray(iadv);
                            JSONObject iadvObject = arr1.getJSONObject(0);
                            iadvEnable = iadvObject.getString("enable");
                            iadvSuspended = iadvObject.getString("suspended");
                            // The advert setting is itself JSON text. Its three display values are
                            // read only when it is present.
                            if (!iadvObject.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = iadvObject.getString("setting");
                                JSONObject iadvSettingObject = new JSONObject(iadvSetting);
                                popupFullscreen = iadvSettingObject.getString("popup_fullscreen");
                                bottomBanner = iadvSettingObject.getString("bottom_banner");
                                scrollerAdv = iadvSettingObject.getString("scroller_adv");
                            }
                        }

                        if (!jo.getString("BLE_LIFT").equalsIgnoreCase("null")){
                            String bleLift = jo.getString("BLE_LIFT");
                            JSONArray arr1 = new JSONArray(bleLift);
                            JSONObject bleLiftObject = arr1.getJSONObject(0);
                            bleLiftAvailable = bleLiftObject.getString("available");
                        }

                        // Emergency contact and panic sections are read only for resident
                        // profiles.
                        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                            if (!jo.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")){
                                emergencyContact = jo.getString("EMERGENCY_CONTACT");
                            }

                            if (!jo.getString("PANIC").equalsIgnoreCase("null")){
                                String panic = jo.getString("PANIC");
                                JSONArray arr1 = new JSONArray(panic);
                                JSONObject panicObject = arr1.getJSONObject(0);
                                panicEnabled = panicObject.getString("enablePanic");
                                latitude = panicObject.getString("latitude");
                                longitude = panicObject.getString("longitude");
                                panicRadius = panicObject.getString("radius");
                            }
                        }

                        // Block data is read for owner, staff and guard profiles, and the system
                        // role only for owner and staff.
                        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("SECGUARDHS")) {
                            if (!jo.getString("BLOCK").equalsIgnoreCase("null")) {
                                block = jo.getString("BLOCK");
                            }

                            if (!jo.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = jo.getString("BLOCK_LEVEL");
                            }

                            if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
                                if (!jo.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                    systemRole = jo.getString("SYSTEM_ROLE");
                                    CommonUtilities.isFormatChecked = true;
                                }
                            }
                        }

                        if (!jo.getString("MODULE_SETTING").equalsIgnoreCase("null")){
                            moduleSetting = jo.getString("MODULE_SETTING");
                            CommonUtilities.isSessionActive = true;
                        }

                        if (!jo.getString("DEFECT_REPORT").equalsIgnoreCase("null")){
                            defectReport = jo.getString("DEFECT_REPORT");
                        }

                        if (!jo.getString("ACCOUNTING").equalsIgnoreCase("null")){
                            accounting = jo.getString("ACCOUNTING");
                        }

                        // NEIGHBOURHOOD_DETAIL is the only section checked with has first, so its
                        // absence does not stop parsing.
                        if (jo.has("NEIGHBOURHOOD_DETAIL")) {
                            if (!jo.getString("NEIGHBOURHOOD_DETAIL").equalsIgnoreCase("null")) {
                                neighbourhoodDetail = jo.getString("NEIGHBOURHOOD_DETAIL");
                            }
                        }

                        if (!jo.getString("GREETING_MESSAGE").equals("null")) {
                            greetingMessage =  jo.getString("GREETING_MESSAGE");
                        }

                        if (!jo.getString("GLOBAL_SETTING").equals("null")) {
                            globalSetting =  jo.getString("GLOBAL_SETTING");
                        }

                        if (!jo.getString("FORCE_UPDATE").equals("null")) {
                            forceUpdate =  jo.getString("FORCE_UPDATE");
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }

            } else {
                Log.e("Pre-RegistrationForm", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Hide loading dialog
            CommonUtilities.b();
            CommonUtilities.isAdvertisementReady = true;
            // success is the shared field that this task's doInBackground set.
            if(success == true){
                // SAVE config
                visitorStore.saveAllSettings(facilityAvailable, facilityRequireBooking,
                        smartLockAvailable, smartLockRequired, epiCameraAvailable, ble2Available, ble2Setting,
                        block,
                        iadvEnable, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable, bleLiftSetting,
                        emergencyContact, panicEnabled, latitude, longitude, panicRadius, systemRole, blockLevel, moduleSetting,
                        defectReport, accounting, neighbourhoodDetail, greetingMessage, globalSetting, forceUpdate);

                // The intent prepared by LoginTask is started, then the host activity is finished
                // and leaves the back stack.
                startActivity(i);

                // Close the hosting activity
                getActivity().finish();
            }
        }

    }

    /**
     * A TimePickerDialog that snaps the picker back to the last accepted time whenever the user
     * moves outside a minimum and maximum. The defaults of -1 and 25 lie outside 0 to 23, so no
     * time is rejected until setMinTime is called.
     */
    public class RestrictedTimePickerDialog extends TimePickerDialog {

        private DateFormat   m_oTimeFormat;
        private Calendar         calendar = Calendar.getInstance();
        private int          minHour   = -1;
        private int          minMinute = -1;
        private int          maxHour   = 25;
        private int          maxMinute = 25;
        private int          hour      = 0;
        private int          minute    = 0;
        public RestrictedTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minuteOfHour,
                                          boolean is24HourView){
            super(context, callBack, hourOfDay, minuteOfHour, is24HourView);
            this.hour      = hourOfDay;
            this.minute    = minuteOfHour;
            // The dialog title shows the current time in the default locale's short time format.
            this.m_oTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            // Route the inner picker's changes through onTimeChanged
            try {
                // The inner TimePicker is read by reflection from the superclass field mTimePicker
                // so that its changes reach onTimeChanged. If the field is missing or unreadable,
                // the exceptions are ignored and no limit is enforced.
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker mTimePicker = (TimePicker) mTimePickerField.get(this);
                mTimePicker.setOnTimeChangedListener(this);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        /**
         * Sets the earliest accepted time, compared against the 24-hour values the picker reports.
         */
        public void setMinTime(int hrOfDay, int minOfHour){
            this.minHour = hrOfDay;
            this.minMinute = minOfHour;
        }

        /*
         * Rejects times outside the min/max range by resetting to the last valid time
         */
        @Override
        public void onTimeChanged(TimePicker p_oTimePicker, int p_nHourOfDay, int p_nMinute){
            // With a minimum of 14:30, moving to 14:10 fails the first test (same hour, 10 is
            // below 30), so hour and minute keep the last valid value and updateTime moves the
            // picker back. Moving to 15:00 passes and is stored.
            boolean bIsValid = true;       // is it a valid time?
            if ((p_nHourOfDay < this.minHour)
                    || ((p_nHourOfDay == this.minHour) && (p_nMinute < this.minMinute))){
                bIsValid = false;
            }
            if ((p_nHourOfDay > this.maxHour)
                    || ((p_nHourOfDay == this.maxHour) && (p_nMinute > this.maxMinute))){
                bIsValid = false;
            }

            if (bIsValid){
                this.hour = p_nHourOfDay;
                this.minute = p_nMinute;
            }
            updateTime(this.hour, this.minute);
            updateDisplay(p_oTimePicker, hour, minute);
        }

        /**
         * Rewrites the dialog title with the accepted time, so the title and the picker agree
         * after a snap back.
         */
        private void updateDisplay(TimePicker p_oDtPicker, int p_nHour, int p_nMinute){
            calendar.set(Calendar.HOUR_OF_DAY, p_nHour);
            calendar.set(Calendar.MINUTE, p_nMinute);
            setTitle(m_oTimeFormat.format(calendar.getTime()));
        }
    }

    /*** GET COMPANY SETTING ***/
    private class CompanySettingTask extends AsyncTask<Void, Void, Void> {

        private final String action, companyId;
        WebServiceClient client = new WebServiceClient();
        /**
         * self lets onPreExecute pass this task to CommonUtilities.b.
         */
        private CompanySettingTask self;

        CompanySettingTask(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
            this.self = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("iCompanyId", companyId);

            // send the request and get the response back
            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success == true) {
                try {
                    // VehicleNo, VehicleType and Photo come from the first data element. Photo is
                    // forwarded to the next step as SETTING_PHOTO.
                    if (response.get("data") != null) {
                        dataArray = new JSONArray(response.get("data").toString());

                        JSONObject jo = dataArray.getJSONObject(0);
                        savedVehicleNo = jo.getString("VehicleNo");
                        savedVehicleType = jo.getString("VehicleType");
                        savedPhoto = jo.getString("Photo");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegistrationForm", "Fail to catch json data. ");
                }

            } else {
                Log.e("Pre-RegistrationForm", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled request offers a retry through showTimeoutDialog.
            CommonUtilities.b();
            showTimeoutDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.e(getActivity(), getResources().getString(R.string.loading_progress));
            CommonUtilities.b(self);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Hide loading dialog
            CommonUtilities.b();
            CommonUtilities.a();
            // Stops before touching any view once the fragment is detached.
            if(isAdded() == false)
                // Fragment not active anymore
                return;

            if(success == true){
                // A value of 1 reveals the vehicle type row. The vehicle number row is checked
                // separately, and once shown validateAndSubmit requires it.
                if (savedVehicleType.equals("1")) {
                    vehicleTypeLayout.setVisibility(View.VISIBLE);
                }

                if (savedVehicleNo.equals("1")) {
                    vehicleNoLayout.setVisibility(View.VISIBLE);
                }


            }
        }

    }

}
