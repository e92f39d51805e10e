/*
 * Builds and submits the form for creating or editing a community event, either one-time or
 * recurring, with an optional registration period, an optional fee, a cover photo and up to five
 * file attachments. Pickers and text watchers fill the inputs, and validateAndSubmit reads them
 * into the fragment's string fields. AddEventTask or EditEventTask then sends those fields through
 * WebServiceClient, after which attachments are uploaded and removed ones are deleted. Before an
 * edit is saved, EventDetailTask loads the stored event so its status can decide whether the edit
 * goes ahead. Several fields are shared across listeners and tasks, notably the MultipartParams
 * request, responseMap, success and attachmentItems, so the order in which the tasks run decides
 * what each one reads.
 */
package app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import org.apache.commons.lang3.time.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments Bundle to carry FRAGMENT_FROM, FRAGMENT_FROM_ROOT, EventId, isEdit, Detail
 * and Attachments; without arguments it opens as an empty add form. Detail and Attachments are
 * JSON array strings, and populateEventDetail reads them only when isEdit is true.
 */
public class EventAddFragment extends Fragment {

    private ImageButton backButton;
    private LinearLayout addEventLayout, eventDetailLayout, oneTimeDateLayout, registrationLayout, registrationFeeLayout, eventListingLayout;
    private CircleImageView photoView;
    private EditText eventNameInput, descriptionInput, dateInput, startTimeInput, endTimeInput, venueInput,
            remarkInput, regStartInput, regEndInput, amountInput, eventDetailInput;
    private ImageView cameraButton, spinnerArrow;
    private TextView eventNameCountText, descriptionCountText, venueCountText, eventDetailCountText, remarkCountText,
            eventNameError, eventTypeError, dateError, timeError, venueError, regPeriodError, regFeeError, eventPeriodText,
            hostNameView;
    private Spinner eventTypeSpinner, regFeeSpinner;
    /**
     * Only setupCurrencySpinner creates this adapter, so it stays null until the fee switch is
     * first turned on. populateEventDetail relies on setChecked(true) running that setup before it
     * calls getPosition.
     */
    ArrayAdapter<String> currencyAdapter;
    private Switch requireRegSwitch, regFeeSwitch;
    private ImageButton addAttachmentButton;
    private RecyclerView attachmentList;
    private Button submitButton;

    /**
     * The fragment's own dialog, used only by EditEventTask; the other tasks use the
     * CommonUtilities progress dialog instead.
     */
    ProgressDialog progressDialog;
    /**
     * responseMap, success and eventsArray are written by whichever task or upload sent last. Each
     * reader uses them straight after its own send.
     */
    HashMap<String, Object> responseMap;
    String errorMessage;
    Boolean success;
    JSONArray eventsArray;

    /**
     * fromFragmentRoot decides how far back the stack is popped after saving: NotificationFragment
     * clears the whole stack, and any other value keeps the bottom entry.
     */
    private String fromFragment = "", fromFragmentRoot = "";

    private boolean isRecurring, isRegistrationRequired, isHappening, isRegClosed, isActive, isExpired, isCancelled;
    /**
     * Values of the stored event as returned by getEventDetail. They are kept apart from the form
     * fields below, so the status check reads the server copy rather than the edited inputs.
     */
    private String eventId = "", eventStatus, detailEventType, startDate, startTime, endDate, endTime,
    detailRequiredReg, detailRegStart, detailRegEnd;

    private String token = "", userType = "";
    /**
     * Form values that validateAndSubmit reads and then passes, in this order, into AddEventTask
     * or EditEventTask. In edit mode populateEventDetail fills them first from the Detail JSON.
     */
    private String eventName, venue, eventType, requiredReg, regStartDate, regEndDate, requiredFee,
            currency, amount, newEventId = "";
    private String recurringDetail, remark = "";

    /**
     * For a one-time event, eventStartDate comes from dateInput and the times come from
     * startTimeInput and endTimeInput. For a recurring event the same two inputs hold dates
     * instead, and eventEndDate takes the second one.
     */
    private String description = "", attachmentPath = "", eventStartDate = "", eventEndDate = "",
            eventStartTime = "", eventEndTime = "";

    private String[] eventTypeItems = null, currencyItems = null;


    /**
     * Shared request object. The add and edit tasks replace it with a new instance, while
     * uploadAttachment, DeleteAttachmentTask and EventDetailTask add their parameters to whatever
     * instance is current.
     */
    MultipartParams request = new MultipartParams();

    /**
     * Server ids of attachments removed in the grid; after a successful edit, EditEventTask hands
     * them to deleteAttachments. Removing an item picked in this session records its empty id here
     * too.
     */
    private ArrayList<String> deletedAttachmentIds = new ArrayList<>();
    /**
     * Each map has attachmentId, attachmentName, attachmentType (the extension without the dot)
     * and attachmentFile. An empty attachmentId marks a file picked in this session that still has
     * to be uploaded, while loaded items carry the server id. AttachmentAdapter holds this same
     * list, so a removal in the grid changes it directly.
     */
    ArrayList<HashMap<String , String>> attachmentItems = new ArrayList<HashMap<String, String>>();
    /**
     * photoPath keeps the photo URL loaded for editing, and EditEventTask compares attachmentPath
     * against it to tell an unchanged photo from a newly chosen local file. picturePath is the
     * last file picked for the attachment list.
     */
    private String photoPath, picturePath = "";
    /**
     * Date-order flags that persist between submits. validateAndSubmit recomputes each one only
     * when the dates it needs are non-empty, and choosing an event type resets all four to false.
     */
    private boolean endDateInvalid = false, regEndInvalid = false, regRangeInvalid = false, regDateInvalid = false;

    /**
     * Timestamp that names the capture file img_<photoTime>.jpg. takePhoto sets it, and
     * onActivityResult uses it to find the same file after the camera returns.
     */
    private String photoTime = "";
    /**
     * Temporary JPEG copies made before upload; each is deleted and set to null after its upload
     * succeeds.
     */
    private File convertedImageFile, convertedAttachmentFile;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Index 0 is storage and index 1 is camera, and the permission code below refers to them by
     * index. The index 0 string is also the key of the "already asked" flag in prefs.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Shared by all the date picker listeners. The time listeners use pickedHour and pickedMinute,
     * and createPickerDialog falls back on those when building a time picker fails.
     */
    private int pickedYear, pickedMonth, pickedDay;

    /**
     * Writes the chosen date into dateInput in the dd-MMM-yyyy shape that validateAndSubmit parses
     * with Locale.ENGLISH. DatePicker months run from 0 to 11, hence the + 1 before DateUtils2 is
     * asked for the abbreviation; day 7 of month index 0 gives 07, then the abbreviation for month
     * 1, then the year.
     */
    private DatePickerDialog.OnDateSetListener oneTimeDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            //Get month name
            monthName = DateUtils2.getMonthAbbrev(pickedMonth + 1);

            // padTwo leaves any value of 10 or more unchanged, so the year keeps all its digits;
            // only the day can gain a leading zero here.
            String date = padTwo(pickedDay) + "-" + monthName + "-" + padTwo(pickedYear);

            dateInput.setText(date);
        }
    };
    private int pickedHour, pickedMinute, pickedSecond;

    /**
     * Formats the picked start time, then applies two corrections. On the current day, a start
     * earlier than now is replaced with the current time. A start later than the end becomes
     * thirty minutes before the end. Each correction also shows a dialog through
     * showValidationError.
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour2, int minute2) {

            pickedHour = hour2;
            pickedMinute = minute2;
            pickedSecond = 0;

            String AM_PM;

            // TimePicker reports hours from 0 to 23, and this converts them to the 12-hour clock
            // that the hh:mm:ss aa pattern expects. Traced: 13 becomes 1 PM, 12 stays 12 PM, 0
            // becomes 12 AM and 9 stays 9 AM.
            if (pickedHour > 12) {

                pickedHour = pickedHour - 12;
                AM_PM = " PM";

            } else {

                if (pickedHour == 12) {

                    AM_PM = " PM";

                } else {

                    AM_PM = " AM";

                    Log.d("Robin", "1 : " + pickedHour);

                    //Fixing midnight = 0 am
                    if (pickedHour == 0) {

                        pickedHour = 12;

                    }

                }
            }

            // Both patterns use Locale.ENGLISH so the month abbreviation and the AM/PM marker
            // match what the listeners write. Parsing with the time-only pattern sets every value
            // to the same default day, so the comparisons below test time of day only.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);
            Date startTime = null, endTime = null;

            startTimeInput.setText(padTwo(pickedHour) + ":" + padTwo(pickedMinute) + ":"
                    + padTwo(pickedSecond) + AM_PM);

            // Read back from the field, so the parsed value is exactly the text shown, for example
            // 02:30:00 PM.
            String start = startTimeInput.getText().toString();
            Log.e(TAG, "Start Time 1: " + start);

            try {

                startTime = timeFormat.parse(start);

            } catch (ParseException e) {

                e.printStackTrace();

            }

            // endTimeInput may still be empty. The parse then fails, endTime stays null, and the
            // order check at the end is skipped.
            String end = endTimeInput.getText().toString();
            Log.e(TAG, "End Time 1: " + end);

            try {

                endTime = timeFormat.parse(end);

            } catch (ParseException e) {

                e.printStackTrace();

            }

            Log.e(TAG, "Current time: " + timeFormat.format(new Date()));
            Log.e(TAG, "Start date: " + dateInput.getText().toString());
            Log.e(TAG, "Today date: " + dateFormat.format(new Date()).toUpperCase());

            try {

                Log.e(TAG, "Compare: " + dateInput.getText().toString().equalsIgnoreCase(
                        dateFormat.format(new Date()).toUpperCase()));

                // The comparison ignores case, so a month abbreviation in any case matches the
                // upper-cased string for today.
                if (dateInput.getText().toString().equalsIgnoreCase(
                        dateFormat.format(new Date()).toUpperCase())) {

                    // Formatting now and parsing it back reduces it to time of day on the same
                    // default date as start, so the two compare like for like. If now is 03:10 PM
                    // and the start is 02:00 PM, the start is replaced with the current time and
                    // the SCT dialog appears.
                    if (timeFormat.parse(timeFormat.format(new Date())).after(
                            timeFormat.parse(start))) {

                        startTimeInput.setText(timeFormat.format(new Date()));
                        showValidationError("SCT");

                    }
                }

            } catch (Exception e) {

                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();

            }

            // Uses startTime as parsed before the current-time correction above. Example: a start
            // of 03:00:00 PM against an end of 02:00:00 PM becomes 01:30:00 PM, through
            // DateUtils.addMinutes with -30.
            if (endTime != null) {

                if (startTime.after(endTime)) {

                    String modTime = timeFormat.format(DateUtils.addMinutes(endTime, -30));
                    startTimeInput.setText(modTime);

                    showValidationError("STT");

                }
            }
        }
    };
    /**
     * Counterpart of startTimeListener for the end field. It converts to the 12-hour clock, writes
     * endTimeInput, and when the start is later it pushes the end to thirty minutes after the
     * start and shows the ENT dialog. The end gets no current-time check.
     */
    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour2, int minute2) {

            pickedHour = hour2;
            pickedMinute = minute2;
            pickedSecond = 0;

            String AM_PM;

            if (pickedHour > 12) {

                pickedHour = pickedHour -12;
                AM_PM = " PM";

            } else {

                if (pickedHour == 12) {

                    AM_PM = " PM";

                } else {

                    AM_PM = " AM";

                    Log.d("Robin", "1 : " + pickedHour);

                    //Fixing midnight = 0 am
                    if (pickedHour == 0) {

                        pickedHour = 12;

                    }

                }

            }

            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH);
            Date startTime = null, endTime = null;

            // The start is read before the end is written, so it reflects the earlier choice. If
            // it is empty the parse fails and the order check is skipped.
            String start = startTimeInput.getText().toString();
            Log.e(TAG, "Start Time 2: " + start);

            try {

                startTime = timeFormat.parse(start);

            } catch (ParseException e) {

                e.printStackTrace();

            }

            endTimeInput.setText(padTwo(pickedHour) + ":" + padTwo(pickedMinute) + ":"
                    + padTwo(pickedSecond) + AM_PM);

            String end = endTimeInput.getText().toString();
            Log.e(TAG, "End Time 2: " + end);

            try {

                endTime = timeFormat.parse(end);

            } catch (ParseException e) {

                e.printStackTrace();

            }

            // Example: a start of 04:00:00 PM with a chosen end of 03:00:00 PM gives an end of
            // 04:30:00 PM.
            if (startTime != null) {

                if (startTime.after(endTime)) {

                    String modTime = timeFormat.format(DateUtils.addMinutes(startTime, 30));
                    endTimeInput.setText(modTime);

                    showValidationError("ENT");

                }
            }
        }
    };
    /**
     * Used only in recurring mode, where startTimeInput holds the event's start date rather than a
     * time. The date is written there in the dd-MMM-yyyy shape that validateAndSubmit reads back
     * as eventStartDate.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            //Get month name
            monthName = DateUtils2.getMonthAbbrev(pickedMonth + 1);

            String date = padTwo(pickedDay) + "-" + monthName + "-" + padTwo(pickedYear);

            startTimeInput.setText(date);
        }
    };
    /**
     * Recurring-mode counterpart for the end date. It writes into endTimeInput, which
     * validateAndSubmit reads as eventEndDate.
     */
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            //Get month name
            monthName = DateUtils2.getMonthAbbrev(pickedMonth + 1);

            String date = padTwo(pickedDay) + "-" + monthName + "-" + padTwo(pickedYear);

            endTimeInput.setText(date);
        }
    };
    /**
     * Writes the registration start date. This listener is reached only through picker 6, whose
     * click listener is attached when the require-registration switch is turned on.
     */
    private DatePickerDialog.OnDateSetListener regStartDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            //Get month name
            monthName = DateUtils2.getMonthAbbrev(pickedMonth + 1);

            String date = padTwo(pickedDay) + "-" + monthName + "-" + padTwo(pickedYear);

            regStartInput.setText(date);
        }
    };
    /**
     * Writes the registration end date, which validateAndSubmit compares with the registration
     * start and with the event dates.
     */
    private DatePickerDialog.OnDateSetListener regEndDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickedYear = year;
            pickedMonth = monthOfYear;
            pickedDay = dayOfMonth;

            //Get month name
            monthName = DateUtils2.getMonthAbbrev(pickedMonth + 1);

            String date = padTwo(pickedDay) + "-" + monthName + "-" + padTwo(pickedYear);

            regEndInput.setText(date);
        }
    };
    private int defaultYear, defaultMonth, defaultDay;
    private String monthName;

    /**
     * Used as the log tag and as the back-stack name of every transaction this fragment commits.
     * It is also the FRAGMENT_FROM value passed to EventDetailsFragment.
     */
    private final String TAG = EventAddFragment.class.getSimpleName();
    /**
     * Action names sent as sAction. EventDetailTask compares its action with actionGetEventDetail
     * by reference, which holds because fetchEventDetail passes this same field.
     */
    private String actionAddAttachment = "addEventAttachment";
    private String actionEditEvent = "EditEvent";
    private String actionDeleteAttachment = "deleteEventAttachment";
    private String actionGetEventDetail = "getEventDetail", attachmentsJson = "", detailJson = "";

    /**
     * Holds whichever custom dialog was shown last; each button listener dismisses the dialog
     * through this field.
     */
    private AlertDialog dialog;
    private SessionManager sessionManager;
    /**
     * isEdit comes from the arguments and puts the form into edit mode: the date and type are
     * locked, the fields are filled from Detail, and submit goes through fetchEventDetail.
     * openedSettings is set when the camera permission dialog opens app settings.
     */
    private boolean openedSettings, isEdit;
    /**
     * Private store named permissionStatus whose entries record which permissions have already
     * been requested. The permission code uses it to tell a first request apart from one the user
     * has already refused.
     */
    private SharedPreferences prefs;
    private RecyclerView.Adapter attachmentAdapter;
    private Bitmap capturedBitmap;

    public EventAddFragment() {

        // Required empty public constructor
    }

    /**
     * Runs before the view exists, so it only loads session data and arguments. onCreateView reads
     * the isEdit, detailJson and attachmentsJson values set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Holds the flags that takePhoto and pickFile write after each permission request.
        prefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        //Get progress dialog
        progressDialog = new ProgressDialog(getActivity());

        //Get SessionManager instance
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.init();

        //Get user details
        HashMap<String, String> user = sessionManager.getUserDetails();
        // token is sent as sToken on every request this fragment makes. userType is compared
        // case-insensitively below, so it must be non-null.
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("Resident") || userType.equalsIgnoreCase("ResidentOwner")) {



        } else if (userType.equalsIgnoreCase("Committee")) {



        } else if (userType.equalsIgnoreCase("Staff")) {



        } else if (userType.equalsIgnoreCase("Owner")) {



        } else if (userType.equalsIgnoreCase("Community")) {



        }

        // getString returns null for an absent key, so a Bundle without Detail or Attachments
        // leaves those fields null instead of their empty starting value.
        Bundle data = getArguments();

        if (data != null) {

            fromFragment = data.getString("FRAGMENT_FROM");
            fromFragmentRoot = data.getString("FRAGMENT_FROM_ROOT");
            eventId = data.getString("EventId");

            // getBoolean defaults to false, so a missing isEdit opens the add form.
            isEdit = data.getBoolean("isEdit");
            detailJson = data.getString("Detail");
            attachmentsJson = data.getString("Attachments");

            Log.d(TAG, "bundle: " + data + fromFragment);

        }
    }

    /**
     * Binds every view, wires the spinners and listeners, then in edit mode locks the date and
     * type and fills the form. setupEventTypeSpinner runs before populateEventDetail, so the type
     * selection made there has a listener to receive it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_add, container, false);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        addEventLayout = (LinearLayout) view.findViewById(R.id.ll_add_event);
        eventDetailLayout = (LinearLayout) view.findViewById(R.id.ll_event_detail);
        oneTimeDateLayout = (LinearLayout) view.findViewById(R.id.ll_date_one_time);
        registrationLayout = (LinearLayout) view.findViewById(R.id.ll_require_registration);
        registrationFeeLayout = (LinearLayout) view.findViewById(R.id.ll_registration_fee);
        eventListingLayout = (LinearLayout) view.findViewById(R.id.ll_event_listing);
        photoView = (CircleImageView) view.findViewById(R.id.img_photo);
        cameraButton = (ImageView) view.findViewById(R.id.camera_icon);
        eventNameInput = (EditText) view.findViewById(R.id.edt_event_name);
        descriptionInput = (EditText) view.findViewById(R.id.edt_description);
        dateInput = (EditText) view.findViewById(R.id.edt_date);
        startTimeInput = (EditText) view.findViewById(R.id.edt_start_time);
        endTimeInput = (EditText) view.findViewById(R.id.edt_end_time);
        venueInput = (EditText) view.findViewById(R.id.edt_venue);
        remarkInput = (EditText) view.findViewById(R.id.edt_remark);
        regStartInput = (EditText) view.findViewById(R.id.edt_reg_start_date);
        regEndInput = (EditText) view.findViewById(R.id.edt_reg_end_date);
        amountInput = (EditText) view.findViewById(R.id.edt_amount);
        eventDetailInput = (EditText) view.findViewById(R.id.edt_event_detail);
        eventNameCountText = (TextView) view.findViewById(R.id.tv_count_event_name_char);
        descriptionCountText = (TextView) view.findViewById(R.id.tv_count_description_char);
        venueCountText = (TextView) view.findViewById(R.id.tv_count_venue_char);
        eventDetailCountText = (TextView) view.findViewById(R.id.tv_count_event_detail_char);
        remarkCountText = (TextView) view.findViewById(R.id.tv_count_remark_char);
        eventNameError = (TextView) view.findViewById(R.id.tv_event_name_error);
        eventTypeError = (TextView) view.findViewById(R.id.tv_event_type_error);
        dateError = (TextView) view.findViewById(R.id.tv_event_date_error);
        timeError = (TextView) view.findViewById(R.id.tv_event_time_error);
        venueError = (TextView) view.findViewById(R.id.tv_event_venue_error);
        regPeriodError = (TextView) view.findViewById(R.id.tv_registration_period_error);
        regFeeError = (TextView) view.findViewById(R.id.tv_registration_fee_error);
        eventPeriodText = (TextView) view.findViewById(R.id.tv_event_period);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);

        eventTypeSpinner = (Spinner) view.findViewById(R.id.spin_event_type);
        regFeeSpinner = (Spinner) view.findViewById(R.id.spin_reg_fee);
        spinnerArrow = (ImageView) view.findViewById(R.id.iv_spinner_arrow);
        requireRegSwitch = (Switch) view.findViewById(R.id.sw_require_registration);
        regFeeSwitch = (Switch) view.findViewById(R.id.sw_registration_fee);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        // Five columns, matching the five-attachment cap that addAttachmentButton enforces.
        attachmentList.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        attachmentList.setLayoutManager(gridLayoutManager);

        setupEventTypeSpinner();

        setupListeners();

        // In edit mode the one-time date and the event type cannot be changed. Removing the
        // compound drawables hides the calendar icon, and the spinner arrow is hidden as well.
        if (isEdit) {

            hostNameView.setText(getResources().getString(R.string.txt_edit_event));

            dateInput.setEnabled(false);
            dateInput.setAlpha(0.5f);
            dateInput.setCompoundDrawables(null, null, null, null);

            eventTypeSpinner.setEnabled(false);
            eventTypeSpinner.setAlpha(0.5f);
            spinnerArrow.setVisibility(View.GONE);

            populateEventDetail();

        }

        return view;
    }

    /**
     * Most inputs get two listeners: losing focus hides the keyboard, and typing updates a
     * character counter or hides the error label left by the last submit. Date, time and
     * registration inputs open pickers when tapped; their click listeners are set here or when the
     * event type or a switch changes.
     */
    public void setupListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        // Returning false lets the touch continue to the children, so tapping the background hides
        // the keyboard without swallowing the tap.
        addEventLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (view.hasFocus()) {

                    hideKeyboard(view);

                }

                return false;
            }
        });

        eventNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        eventNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Counter display only; for example, 12 typed characters read 12 / 35 characters.
                eventNameCountText.setText(charSequence.length() + " / 35 characters");

                eventNameError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        descriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                descriptionCountText.setText(charSequence.length() + " / 250 characters");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        dateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        dateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                dateError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        startTimeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        startTimeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                timeError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        endTimeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        endTimeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                timeError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        venueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        venueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                venueCountText.setText(charSequence.length() + " / 50 characters");

                venueError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                remarkCountText.setText(charSequence.length() + " / 500 characters");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        eventDetailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    hideKeyboard(view);

                }
            }
        });

        eventDetailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                eventDetailCountText.setText(charSequence.length() + " / 250 characters");

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                regFeeError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Opens picker id 1, a date picker limited to today through twelve months ahead, which
        // writes through oneTimeDateListener.
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                createPickerDialog(1, null).show();

            }
        });

        // The registration date pickers are attached each time the switch is turned on. Turning it
        // off only hides the section and leaves the typed dates in place, but validateAndSubmit
        // then ignores them because requiredReg is N.
        requireRegSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {

                    registrationLayout.setVisibility(View.VISIBLE);

                    regStartInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            createPickerDialog(6, null).show();

                        }
                    });

                    regEndInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            createPickerDialog(7, null).show();

                        }
                    });

                } else {

                    registrationLayout.setVisibility(View.GONE);

                }
            }
        });

        // Turning the fee on rebuilds the currency spinner every time, which resets the selection
        // to index 11. populateEventDetail depends on this call to create currencyAdapter before
        // it looks up the saved currency.
        regFeeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {

                    registrationFeeLayout.setVisibility(View.VISIBLE);

                    setupCurrencySpinner();

                } else {

                    registrationFeeLayout.setVisibility(View.GONE);

                }
            }
        });

        // attachmentItems includes attachments loaded for editing, so an event that already has
        // five cannot gain another until one is removed.
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (attachmentItems.size() >= 5) {

                    Toast.makeText(getActivity(), getResources().getString(
                            R.string.txt_attachment_upload_alert_msg), Toast.LENGTH_SHORT).show();

                } else {

                    pickFile(10);

                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPhotoOptions();

            }
        });

        // Hides the keyboard before validating, so the error dialogs and focus changes are not
        // covered by it.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(view);
                validateAndSubmit("Submit");

            }
        });

    }

    /**
     * Index 0 is a placeholder hidden from the dropdown, and indexes 1 to 14 are currency codes in
     * the order the selection listener maps them. The default selection is index 11.
     */
    public void setupCurrencySpinner() {

        currencyItems = new String[15];
        currencyItems[0] = getResources().getString(R.string.txt_select_type);
        currencyItems[1] = "AUD";
        currencyItems[2] = "CNY";
        currencyItems[3] = "CZK";
        currencyItems[4] = "DKK";
        currencyItems[5] = "EGP";
        currencyItems[6] = "EUR";
        currencyItems[7] = "HKD";
        currencyItems[8] = "IDR";
        currencyItems[9] = "IQD";
        currencyItems[10] = "JPY";
        currencyItems[11] = "MYR";
        currencyItems[12] = "QAR";
        currencyItems[13] = "SGD";
        currencyItems[14] = "USD";

        regFeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // This mapping follows the order of currencyItems. validateAndSubmit reads
                // getSelectedItem instead, so the code sent on submit is whatever item is selected
                // at that moment.
                if (position == 1) {

                    currency = "AUD";

                } else if (position == 2) {

                    currency = "CNY";

                } else if (position == 3) {

                    currency = "CZK";

                } else if (position == 4) {

                    currency = "DKK";

                } else if (position == 5) {

                    currency = "EGP";

                } else if (position == 6) {

                    currency = "EUR";

                } else if (position == 7) {

                    currency = "HKD";

                } else if (position == 8) {

                    currency = "IDR";

                } else if (position == 9) {

                    currency = "IQD";

                } else if (position == 10) {

                    currency = "JPY";

                } else if (position == 11) {

                    currency = "MYR";

                } else if (position == 12) {

                    currency = "QAR";

                } else if (position == 13) {

                    currency = "SGD";

                } else if (position == 14) {

                    currency = "USD";

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        currencyAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, currencyItems) {

            // Position 0 is replaced by a zero-height hidden TextView so the placeholder cannot be
            // picked from the list. convertView is ignored and null is passed to super, so a
            // recycled placeholder view is never handed back for a real item.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;

                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;

                } else {

                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;

            }
        };

        // The open dropdown uses the platform's simple item layout, while the closed spinner uses
        // spinner_with_front_change.
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regFeeSpinner.setAdapter(currencyAdapter);
        regFeeSpinner.setSelection(11);

    }

    /**
     * Index 1 selects a one-time event (eventType ONE) and index 2 a recurring one (RECURRING).
     * The chosen index also decides how validateAndSubmit reads the start and end inputs.
     * Selecting an index switches those two inputs between time fields and date fields, changing
     * their icons, hints and pickers.
     */
    public void setupEventTypeSpinner() {

        eventTypeItems = new String[3];
        eventTypeItems[0] = getResources().getString(R.string.txt_select_type);
        eventTypeItems[1] = getResources().getString(R.string.txt_one_time);
        eventTypeItems[2] = getResources().getString(R.string.txt_recurring);

        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                eventTypeError.setVisibility(View.GONE);

                if (position == 1) {

                    eventType = "ONE";

                    // Date checks from the other mode no longer apply, so all four flags start
                    // over.
                    endDateInvalid = false;
                    regEndInvalid = false;
                    regRangeInvalid = false;
                    regDateInvalid = false;

                    // Clearing stops a time left in a field from being read as a date after
                    // switching to recurring, or the reverse. In edit mode the values loaded by
                    // populateEventDetail are kept.
                    if (!isEdit) {

                        startTimeInput.getText().clear();
                        endTimeInput.getText().clear();

                    }

                    eventPeriodText.setText(getResources().getString(R.string.txt_time));
                    eventDetailLayout.setVisibility(View.GONE);
                    startTimeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.icn_clock_2, 0);
                    endTimeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.icn_clock_2, 0);
                    startTimeInput.setHint(getResources().getString(R.string.txt_start_time));
                    endTimeInput.setHint(getResources().getString(R.string.txt_end_time));
                    oneTimeDateLayout.setVisibility(View.VISIBLE);
                    startTimeInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    endTimeInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    // Picker ids 2 and 3 are time pickers; the recurring branch below uses date
                    // pickers 4 and 5 for the same two inputs.
                    startTimeInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            createPickerDialog(2, null).show();

                        }
                    });

                    endTimeInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            createPickerDialog(3, null).show();

                        }
                    });

                } else if (position == 2) {

                    eventType = "RECURRING";

                    endDateInvalid = false;
                    regEndInvalid = false;
                    regRangeInvalid = false;
                    regDateInvalid = false;

                    if (!isEdit) {

                        startTimeInput.getText().clear();
                        endTimeInput.getText().clear();

                    }

                    eventPeriodText.setText(getResources().getString(
                            R.string.txt_event_period).toUpperCase());
                    startTimeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.icon_calendar, 0);
                    endTimeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.icon_calendar, 0);
                    startTimeInput.setHint(getResources().getString(R.string.txt_start_date));
                    endTimeInput.setHint(getResources().getString(R.string.txt_end_date));
                    eventDetailLayout.setVisibility(View.VISIBLE);
                    oneTimeDateLayout.setVisibility(View.GONE);
                    startTimeInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    endTimeInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

                    startTimeInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            createPickerDialog(4, null).show();

                        }
                    });

                    endTimeInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            createPickerDialog(5, null).show();

                        }
                    });
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, eventTypeItems) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;

                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;

                } else {

                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;

            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventTypeSpinner.setAdapter(adapter);
        // Defaults to one-time, which fires the listener and puts the start and end inputs in time
        // mode.
        eventTypeSpinner.setSelection(1);

    }

    /**
     * Reads every input into the fragment's fields and marks problems. It then either starts the
     * save or reports the first problem in a fixed order: a missing required field, a missing
     * type, then the date-order errors TIMEDENY, REGDENY, REGDENY2 and DATEDENY. Only the type
     * "Submit" does anything.
     */
    public void validateAndSubmit(String type) {

        if (type.equals("Submit")) {

            // Each failing check overwrites focusView, so the last failing field in check order
            // gets the focus. With both name and venue empty, focus goes to venueInput; a missing
            // fee amount outranks both.
            View focusView = null;
            eventNameInput.setError(null);
            descriptionInput.setError(null);
            dateInput.setError(null);
            startTimeInput.setError(null);
            endTimeInput.setError(null);
            remarkInput.setError(null);
            venueInput.setError(null);
            eventDetailInput.setError(null);

            // Position 0 is the placeholder, 1 is one-time and 2 is recurring, and the position
            // decides which inputs are read below.
            int position = eventTypeSpinner.getSelectedItemPosition();
            boolean typeMissing;

            //Type check
            if (position == 0) {

                focusView = eventTypeSpinner;
                eventTypeError.setVisibility(View.VISIBLE);
                typeMissing = true;

            } else {

                typeMissing = false;

            }

            // A non-empty name sets cancel to false, and the later checks can only set it to true.
            // The name is assigned to eventName inside the test itself.
            boolean cancel;

            // Event name
            if ((eventName = eventNameInput.getText().toString()).isEmpty()) {

                focusView = eventNameInput;
                eventNameError.setVisibility(View.VISIBLE);
                cancel = true;

            } else {

                cancel = false;

            }

            // Description
            description = descriptionInput.getText().toString();

            // Date
            eventStartDate = dateInput.getText().toString();

            // Null Check
            if (eventStartDate.isEmpty()) {

                // An empty date only shows the label; it does not set cancel or any other blocking
                // flag.
                dateError.setVisibility(View.VISIBLE);

            }

            // regPeriodMissing is settled for each type in the branch below, and the shared
            // registration check after it may raise it again.
            boolean regPeriodMissing;

            // Event Time
            if (position == 1) {

                // One-time: the times come from the start and end inputs in hh:mm:ss aa form.
                // eventEndDate is not read here, so it keeps its earlier value, which is empty for
                // a new event.
                eventStartTime = startTimeInput.getText().toString();
                eventEndTime = endTimeInput.getText().toString();

                //Null Check
                if (eventStartTime.isEmpty() || eventEndTime.isEmpty()) {

                    // Missing times only show the label and do not block submission.
                    timeError.setVisibility(View.VISIBLE);

                }

                //Venue
                venue = venueInput.getText().toString();

                // Null Check
                if (venue.isEmpty()) {

                    focusView = venueInput;
                    cancel = true;
                    venueError.setVisibility(View.VISIBLE);

                }

                //Required Registration Flag
                requiredReg = requireRegSwitch.isChecked() ? "Y" : "N";

                // Without registration both dates are blanked, so the date-order checks below skip
                // themselves.
                if (requiredReg.equalsIgnoreCase("N")) {

                    regStartDate = "";
                    regEndDate = "";
                    regPeriodMissing = false;

                } else {

                    regStartDate = regStartInput.getText().toString();
                    regEndDate = regEndInput.getText().toString();

                    // Null Check
                    if (regStartDate.isEmpty() || regEndDate.isEmpty()) {

                        regPeriodError.setVisibility(View.VISIBLE);
                        eventListingLayout.clearFocus();
                        regPeriodMissing = true;

                    } else {

                        regPeriodError.setVisibility(View.GONE);
                        regPeriodMissing = false;

                    }
                }

                // With the fee switch off, currency and amount are blanked so no earlier value is
                // sent; the shared section below applies the same rule again.
                requiredFee = regFeeSwitch.isChecked() ? "Y" : "N";

                if (requiredFee.equalsIgnoreCase("N")) {

                    currency = "";
                    amount = "";

                } else {

                    // The selected item's text is sent as the currency code. The placeholder at
                    // index 0 cannot be picked from the dropdown, so this is one of the listed
                    // codes unless the selection was set in code.
                    currency = regFeeSpinner.getSelectedItem().toString();
                    amount = amountInput.getText().toString();

                    // Null Check
                    if (!currency.isEmpty() && !amount.isEmpty()) {

                        regFeeError.setVisibility(View.GONE);

                    } else {

                        focusView = amountInput;
                        regFeeError.setVisibility(View.VISIBLE);
                        cancel = true;

                    }
                }

                // Remark
                remark = remarkInput.getText().toString();

                //Event date before registration end date check
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                // Dates are parsed with the same dd-MMM-yyyy pattern and English locale that the
                // pickers write. A value in any other shape only logs a ParseException and leaves
                // the flag unchanged.
                Date startDate1, regEndDate1;

                try {

                    Log.e(TAG, "Start date 1: " + eventStartDate);

                    // Registration must end strictly before the one-time event date, so equal
                    // dates set regDateInvalid. For example, an event on the 10th with
                    // registration ending on the 9th passes; registration ending on the 10th
                    // fails.
                    if (!eventStartDate.isEmpty() && !regEndDate.isEmpty()) {

                        startDate1 = dateFormat.parse(eventStartDate);
                        regEndDate1 = dateFormat.parse(regEndDate);

                        if (startDate1.after(regEndDate1)) {

                            regDateInvalid = false;

                        } else {

                            regDateInvalid = true;
                            eventListingLayout.clearFocus();

                        }

                    }

                } catch (ParseException e) {

                    e.printStackTrace();

                }

                //Registration start date and end date check
                try {

                    // The registration end must be strictly after its start, so a one-day period
                    // with equal dates sets regRangeInvalid.
                    if (!regStartDate.isEmpty() && !regEndDate.isEmpty()) {

                        Date from = dateFormat.parse(regStartDate);
                        Date to = dateFormat.parse(regEndDate);

                        if (to.after(from)) {

                            regRangeInvalid = false;

                        } else {

                            regRangeInvalid = true;
                            eventListingLayout.clearFocus();

                        }
                    }

                } catch (ParseException e) {

                    e.printStackTrace();

                }


            } else {

                // Recurring: the start and end inputs hold dates, which replace the eventStartDate
                // read from dateInput above, and the detail text becomes recurringDetail.
                if (position == 2) {

                    eventStartDate = startTimeInput.getText().toString();
                    eventEndDate = endTimeInput.getText().toString();

                    //Null Check
                    if (eventStartDate.isEmpty() || eventEndDate.isEmpty()) {

                        timeError.setVisibility(View.VISIBLE);

                    }

                    //Event Detail
                    recurringDetail = eventDetailInput.getText().toString();

                }

                // Reset here because this branch has no registration read of its own; the shared
                // check below can still set it to true.
                regPeriodMissing = false;

            }

            //Venue
            venue = venueInput.getText().toString();

            // Null Check
            if (venue.isEmpty()) {

                // From here on both event types go through the same venue, registration, fee and
                // remark reads. For a one-time event this repeats the reads above with the same
                // inputs.
                focusView = venueInput;
                cancel = true;
                venueError.setVisibility(View.VISIBLE);

            }

            //Required Registration Flag
            requiredReg = requireRegSwitch.isChecked() ? "Y" : "N";

            if (requiredReg.equalsIgnoreCase("N")) {

                regStartDate = "";
                regEndDate = "";

            } else {

                regStartDate = regStartInput.getText().toString();
                regEndDate = regEndInput.getText().toString();

                // Null Check
                if (!regStartDate.isEmpty() && !regEndDate.isEmpty()) {

                    regPeriodError.setVisibility(View.GONE);

                } else {

                    regPeriodError.setVisibility(View.VISIBLE);
                    eventListingLayout.clearFocus();
                    regPeriodMissing = true;

                }
            }

            requiredFee = regFeeSwitch.isChecked() ? "Y" : "N";

            if (requiredFee.equalsIgnoreCase("N")) {

                currency = "";
                amount = "";

            } else {

                currency = regFeeSpinner.getSelectedItem().toString();
                amount = amountInput.getText().toString();

                // Null Check
                if (!currency.isEmpty() && !amount.isEmpty()) {

                    regFeeError.setVisibility(View.GONE);

                } else {

                    focusView = amountInput;
                    regFeeError.setVisibility(View.VISIBLE);
                    cancel = true;

                }
            }

            // Remark
            remark = remarkInput.getText().toString();

            //Event date before end date check
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Date startDate1, endDate1, regEndDate1;

            // The event end must not come before the start. The same day is allowed, because only
            // a start strictly after the end sets endDateInvalid.
            try {

                if (!eventStartDate.isEmpty() && !eventEndDate.isEmpty()) {

                    startDate1 = dateFormat.parse(eventStartDate);
                    endDate1 = dateFormat.parse(eventEndDate);

                    if (startDate1.after(endDate1)) {

                        endDateInvalid = true;
                        eventListingLayout.clearFocus();

                    } else {

                        endDateInvalid = false;

                    }
                }

            } catch (ParseException e) {

                // On a parse failure the comparison is tried once more under its own handler. A
                // second failure is only logged and leaves endDateInvalid at its previous value.
                try {

                    if (!eventStartDate.isEmpty() && !eventEndDate.isEmpty()) {

                        startDate1 = dateFormat.parse(eventStartDate);
                        endDate1 = dateFormat.parse(eventEndDate);

                        endDateInvalid = startDate1.after(endDate1);

                    }

                } catch (ParseException e1) {

                    e1.printStackTrace();

                }

            }

            //Event end date before registration end date check
            try {

                // The event end date must be strictly after the registration end. The check is
                // skipped when eventEndDate is empty, as on a new one-time event.
                if (!eventEndDate.isEmpty() && !regEndDate.isEmpty()) {

                    regEndDate1 = dateFormat.parse(regEndDate);
                    endDate1 = dateFormat.parse(eventEndDate);

                    if (endDate1.after(regEndDate1)) {

                        regEndInvalid = false;

                    } else {

                        regEndInvalid = true;
                        eventListingLayout.clearFocus();

                    }
                }

            } catch (ParseException e) {

                e.printStackTrace();

            }

            //Registration start date and end date check
            try {

                if (!regStartDate.isEmpty() && !regEndDate.isEmpty()) {

                    Date from = dateFormat.parse(regStartDate);
                    Date to = dateFormat.parse(regEndDate);

                    if (to.after(from)) {

                        regRangeInvalid = false;

                    } else {

                        regRangeInvalid = true;
                        eventListingLayout.clearFocus();

                    }
                }

            } catch (ParseException e) {

                e.printStackTrace();

            }

            // Every flag must be clear before anything is saved. An edit goes through
            // fetchEventDetail first, which checks the stored event's status and asks for
            // confirmation before editEvent runs; an add calls addEvent directly.
            if (!cancel && !typeMissing && !endDateInvalid && !regPeriodMissing && !regEndInvalid
                    && !regRangeInvalid && !regDateInvalid) {

                if (isEdit) {

                    fetchEventDetail(eventId);

                } else {

                    addEvent();

                }

            } else if (cancel) {

                // There was an error; focus the form field with an error.
                focusView.requestFocus();

            } else if (typeMissing) {

                // requestFocusFromTouch lets the spinner take focus even in touch mode, where a
                // plain requestFocus on a view that is not focusable in touch mode does nothing.
                focusView.requestFocusFromTouch();
                Toast.makeText(getActivity(), Objects.requireNonNull
                        (getActivity()).getResources().getString(R.string.error_field_required),
                        Toast.LENGTH_LONG).show();

            } else if (endDateInvalid) {

                showValidationError("TIMEDENY");

            } else if (regEndInvalid) {

                showValidationError("REGDENY");

            } else if (regRangeInvalid) {

                showValidationError("REGDENY2");

            } else if (regDateInvalid) {

                showValidationError("DATEDENY");

            }
        }
    }

    /**
     * Works for any view in the fragment's window, since the window token is shared; the fragment
     * must be attached for getActivity to be non-null.
     */
    public void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Starts AddEventTask with a snapshot of the fields that validateAndSubmit filled.
     * attachmentPath carries the cover photo, while the list attachments are uploaded afterwards
     * in the task's onPostExecute. Without a network connection, or when
     * CommonUtilities.isDeviceCheckPassed fails, it dismisses any progress dialog and shows a
     * message instead.
     */
    public void addEvent() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                if (attachmentItems.size() > 0) {

                    String firstAttachment = attachmentItems.get(0).get("attachmentFile");

                }

                new AddEventTask(eventName, description, venue, eventType, eventStartDate,
                        eventStartTime, eventEndDate, eventEndTime, recurringDetail, requiredReg, regStartDate,
                        regEndDate, requiredFee, currency, amount, remark, attachmentPath).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);

        }
    }

    /**
     * Sends the addEvent request off the main thread. On success it takes the new event's id from
     * the response so the list attachments can be uploaded against it. The values are copied into
     * final fields when the task is built, so later changes to the form do not alter what is sent.
     */
    private class AddEventTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient client = new WebServiceClient();
        private final String eventName, description, venue, eventType, startDate, startTime,
                endDate, endTime, recurringDetail, requiredReg, regStart, regEnd, requiredFee,
                currency, amount, remark, attachment;

        AddEventTask(String eventName, String description, String venue, String eventType, String startDate,
                     String startTime, String endDate, String endTime, String recurringDetail, String requiredReg, String regStart,
                     String regEnd, String requiredFee, String currency, String amount, String remark, String attachment) {

            this.description = description;
            this.venue = venue;
            this.eventType = eventType;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.recurringDetail = recurringDetail;
            this.requiredReg = requiredReg;
            this.regStart = regStart;
            this.regEnd = regEnd;
            this.requiredFee = requiredFee;
            this.currency = currency;
            this.amount = amount;
            this.remark = remark;
            this.attachment = attachment;
            // Only the event name is passed through decryptString here; the other text values go
            // out as read from the inputs.
            this.eventName = CommonUtilities.decryptString(eventName);

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Boolean doInBackground(final Void... args) {

            // A fresh MultipartParams replaces the shared field so parameters from an earlier
            // request do not carry into this one. uploadAttachment later reuses this same
            // instance.
            EventAddFragment.this.request = new MultipartParams();
            request.putString("sRequestType", "POST");
            request.putString("sAction", "addEvent");
            request.putString("sToken", token);
            request.putString("sEventName", eventName);
            request.putString("sVenue", venue);
            request.putString("sEventType", eventType);
            request.putString("sStartDate", startDate);
            request.putString("sStartTime", startTime);
            request.putString("sEndDate", endDate);
            request.putString("sEndTime", endTime);
            request.putString("sRecurringDetail", recurringDetail);
            request.putString("sRequiredReg", requiredReg);
            request.putString("sRegStartDate", regStart);
            request.putString("sRegEndDate", regEnd);
            request.putString("sRequiredFee", requiredFee);
            request.putString("sCurrency", currency);
            request.putString("iAmount", amount);

            // Optional values are left out rather than sent empty.
            if (!description.equals("")) {

                request.putString("sDescription", description);

            }

            if (!remark.equals("")) {

                request.putString("sRemark", remark);

            }

            //Add attachment upload
            if (!TextUtils.isEmpty(attachment)) {

                try {

                    Log.d("attachmentPath", attachment);

                    // The extension is the text after the last dot, so photo.png gives png. With
                    // no dot, lastIndexOf returns -1 and substring(0) returns the whole path.
                    String attachmentFileFormat = attachment.substring(attachment.lastIndexOf('.') + 1);
                    Log.d("attachmentFileFormat", attachmentFileFormat);

                    // Formats that ImageUtils2 reports as convertible go up as a JPEG copy, kept
                    // in convertedImageFile and deleted after success; other files go up as they
                    // are.
                    if(ImageUtils2.isConvertibleFormat(attachmentFileFormat)) {

                        convertedImageFile = ImageUtils2.convertToJpeg(getActivity(), attachment);
                        request.putFile("attachment1", convertedImageFile);
                        Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");

                    }else {

                        request.putFile("attachment1", new File(attachment));
                        Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");

                    }

                } catch (FileNotFoundException e) {

                    e.printStackTrace();

                }
            }

            // Blocking call on the task's background thread; the result map goes into the shared
            // responseMap.
            responseMap = client.send(request);

            // The response map must carry success, and on success data must be a JSON array string
            // whose objects hold eventId.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    // Extract data from json and store into ArrayList
                    eventsArray = new JSONArray(responseMap.get("data").toString());

                    // With several objects, the last eventId wins.
                    for (int i = 0; i < eventsArray.length(); i++) {

                        JSONObject detailObject = eventsArray.getJSONObject(i);

                        newEventId = detailObject.getString("eventId");

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");

                }
            } else {

                Log.e(TAG, "Couldn't get any data from the url");

            }

            return success;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            CommonUtilities.dismissProgressDialog();

            // Attachments are uploaded one by one with uploadAttachment against newEventId, after
            // the progress dialog has already been dismissed. newEventId stays at its previous
            // value if the data could not be read.
            if (result) {

                if (attachmentItems.size() > 0) {

                    for (int i = 0; i < attachmentItems.size(); i++) {

                        uploadAttachment(attachmentItems.get(i).get("attachmentFile"), newEventId);

                    }
                }

                showEventAddedDialog();

                // Deletes the cover photo's converted copy; uploadAttachment deletes its own
                // copies.
                if (convertedImageFile != null) {

                    ImageUtils2.deleteConvertedFile(convertedImageFile);
                    convertedImageFile = null;
                    Log.d(TAG , "convertedAddEventImage cleared");

                }

            } else {

                CommonUtilities.showCommonDialog(getActivity(), getActivity().getResources()
                        .getString(R.string.txt_no_result), false);

            }
        }
    }

    /**
     * Non-cancellable success dialog whose OK button is the only way out. Pressing it clears the
     * back stack and opens EventListingFragment.
     */
    private void showEventAddedDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        final LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView msgText = dialogView.findViewById(R.id.tv_msg);
        ImageView msgIcon = dialogView.findViewById(R.id.img_icon);

        try {

            msgIcon.setImageResource(R.drawable.dialog_icon_thick);
            // The localized message contains an [event_name] token, which is replaced with the
            // name as read from the input.
            msgText.setText(getActivity().getResources().getString(R.string.txt_event_added_msg)
                    .replace("[event_name]", eventName));

        } catch(Exception e) {

            Log.e(TAG, "" + e.getMessage());

        }

        dialog = builder.create();

        //To hide the background of dialog box
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                Fragment fragment = new EventListingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fromFragmentRoot);
                fragment.setArguments(bundle);
                // popBackStackTo(0) pops back through the oldest entry inclusively, emptying the
                // stack, before the listing is pushed with this fragment's TAG as its back-stack
                // name.
                popBackStackTo(0);

                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(TAG);
                fragmentTransaction.commit();

            }
        });
    }

    /**
     * Asks for confirmation before saving an edit to an active event that is not under way. Yes
     * calls editEvent; Cancel only closes the dialog and leaves the form as it was.
     */
    private void showResponseBlockedDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        final LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button negativeButton = dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = dialogView.findViewById(R.id.btn_positive);
        TextView msgText = dialogView.findViewById(R.id.tv_msg);
        ImageView msgIcon = dialogView.findViewById(R.id.img_icon);

        try {

            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            msgIcon.setImageResource(R.drawable.icon_alert);
            msgText.setText(getResources().getString(R.string.txt_event_edited_msg));

        } catch(Exception e) {

            Log.e(TAG, "" + e.getMessage());

        }

        dialog = builder.create();

        //To hide the background of dialog box
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            // editEvent sends the fields that validateAndSubmit read before the status check
            // started.
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                editEvent();

            }
        });
    }

    /**
     * Builds the dialog for a picker id. Id 1 is the one-time date, 2 and 3 are the start and end
     * times, 4 and 5 are the recurring start and end dates, and 6 and 7 are the registration
     * dates. Any other id returns null.
     */
    protected Dialog createPickerDialog(int id, String selectedDate) {

        Calendar today;

        switch (id) {

            case 1:
                // create a new DatePickerDialog with values you want to show
                try {

                    today = Calendar.getInstance();

                    int yyyy = today.get(Calendar.YEAR);
                    int mm = today.get(Calendar.MONTH);
                    int dd = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), oneTimeDateListener, yyyy, mm, dd);
                    final DatePicker picker = dialog.getDatePicker();
                    // The minimum is the current instant, so today stays selectable and earlier
                    // days are blocked.
                    picker.setMinDate(today.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    // Calendar is lenient by default, so a month past 11 rolls into the next year:
                    // month index 10 plus 12 becomes month index 10 of the following year, twelve
                    // months ahead.
                    maxDate.set(yyyy, (mm + 12), dd);
                    picker.setMaxDate(maxDate.getTimeInMillis());

                    return dialog;

                } catch(Exception e) {

                    // Used if building the limited picker throws; this picker has no date limits.
                    return new DatePickerDialog(getActivity(), oneTimeDateListener,
                            defaultYear, defaultMonth, defaultDay);

                }

            case 2:

                try {

                    today = Calendar.getInstance();

                    // Every caller in this class passes null, so the picker opens at the current
                    // hour. A selectedDate in dd-MMM-yyyy hh:mm:ss a form would set the starting
                    // hour instead.
                    if(selectedDate != null) {

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a",
                                Locale.ENGLISH);
                        today.setTime(sdf.parse(selectedDate));

                    }

                    int currentHour = today.get(Calendar.HOUR_OF_DAY);
                    today.set(Calendar.HOUR_OF_DAY, currentHour);

                    // Opens on the hour with minute 0, in 12-hour mode since is24HourView is
                    // false; the listener still receives an hour from 0 to 23.
                    return new TimePickerDialog(getActivity(), startTimeListener, currentHour, 0, false);

                } catch(Exception e) {

                    // Falls back to the last picked values, which the time listeners leave in
                    // 12-hour form.
                    return new TimePickerDialog(getActivity(), startTimeListener, pickedHour, pickedMinute, false);

                }

            case 3:
                // create a new TimePickerDialog with values you want to show
                try {

                    today = Calendar.getInstance();

                    if(selectedDate != null) {

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a",
                                Locale.ENGLISH);
                        today.setTime(sdf.parse(selectedDate));

                    }

                    int currentHour = today.get(Calendar.HOUR_OF_DAY);
                    today.set(Calendar.HOUR_OF_DAY, currentHour);

                    return new TimePickerDialog(getActivity(), endTimeListener, currentHour, 0, false);

                } catch (Exception e) {

                    return new TimePickerDialog(getActivity(), endTimeListener, pickedHour, pickedMinute, false);

                }

            case 4:

                try {

                    today = Calendar.getInstance();

                    int yyyy = today.get(Calendar.YEAR);
                    int mm = today.get(Calendar.MONTH);
                    int dd = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), startDateListener, yyyy, mm, dd);
                    final DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    maxDate.set(yyyy, (mm + 12), dd);
                    picker.setMaxDate(maxDate.getTimeInMillis());

                    return dialog;

                } catch(Exception e) {

                    return new DatePickerDialog(getActivity(), startDateListener,
                            defaultYear, defaultMonth, defaultDay);

                }

            case 5:

                try {

                    today = Calendar.getInstance();

                    int yyyy = today.get(Calendar.YEAR);
                    int mm = today.get(Calendar.MONTH);
                    int dd = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), endDateListener, yyyy, mm, dd);
                    final DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    maxDate.set(yyyy, (mm + 12), dd);
                    picker.setMaxDate(maxDate.getTimeInMillis());

                    return dialog;

                } catch(Exception e) {

                    return new DatePickerDialog(getActivity(), endDateListener,
                            defaultYear, defaultMonth, defaultDay);

                }

            case 6:

                try {

                    today = Calendar.getInstance();

                    int yyyy = today.get(Calendar.YEAR);
                    int mm = today.get(Calendar.MONTH);
                    int dd = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), regStartDateListener, yyyy, mm, dd);
                    final DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    maxDate.set(yyyy, (mm + 12), dd);
                    picker.setMaxDate(maxDate.getTimeInMillis());

                    return dialog;

                } catch(Exception e) {

                    return new DatePickerDialog(getActivity(), regStartDateListener,
                            defaultYear, defaultMonth, defaultDay);

                }

            case 7:

                try {

                    today = Calendar.getInstance();

                    int yyyy = today.get(Calendar.YEAR);
                    int mm = today.get(Calendar.MONTH);
                    int dd = today.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), regEndDateListener, yyyy, mm, dd);
                    final DatePicker picker = dialog.getDatePicker();
                    picker.setMinDate(today.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    maxDate.set(yyyy, (mm + 12), dd);
                    picker.setMaxDate(maxDate.getTimeInMillis());

                    return dialog;

                } catch(Exception e) {

                    return new DatePickerDialog(getActivity(), regEndDateListener,
                            defaultYear, defaultMonth, defaultDay);

                }

        }

        return null;
    }


    private void showPhotoOptions() {

        final CharSequence[] items = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Each item is matched by its label text, so the three labels must differ.
                // Choosing from the gallery calls pickFile(9), which sends the result to the cover
                // photo rather than the attachment list.
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {

                    takePhoto();

                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

                    pickFile(9);

                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {

                    dialog.dismiss();

                }
            }
        });

        builder.show();
    }

    /**
     * Needs both storage and camera permission before it launches the camera with request code 2.
     * When either is missing, it explains and requests them, or it points the user to app settings
     * when storage was asked for before and no rationale is due.
     */
    public void takePhoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // yyyyMMddHHmmss gives a stamp with one-second resolution, so two captures within the same
        // second would share a file name.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());

        Log.d(TAG, "photoTime : " + photoTime);

        File file;

        // From API 30 the photo goes to the app's own Pictures directory; earlier versions write
        // to the root of external storage. onActivityResult chooses the directory it searches the
        // same way.
        if (Build.VERSION.SDK_INT >= 30) {

            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTime  + ".jpg");

        } else {

            file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");

        }

        // FileProvider needs an authority that matches a provider the app declares, or
        // getUriForFile throws. The camera app writes the photo through this content URI.
        Uri outputFileUri = FileProvider.getUriForFile(getActivity(),
                "com.ixririx.ioicommunity.provider", file);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                        != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier refusal that did not
            // block further requests. The dialog then names the refused permission before asking
            // again with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String message;

                // When no rationale is due for storage, the camera is the one that was refused,
                // and the reverse; when rationales are due for both, the text covers both.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Harbor Living storage and " +
                            "access information like photos on your phone and its SD card."));
                    message = "You denied storage access";

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of " +
                            "Harbor Living<br/>"));
                    message = "You denied camera access";

                } else {

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of " +
                            "Harbor Living<br/><b>Storage</b><br/>This lets Harbor Living storage and " +
                            "access information like photos on your phone and its SD card."));
                    message = "You denied camera and storage access";

                }

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        requestPermissions(permissions, 100);

                    }
                });

                final String deniedMessage = message;

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        Toast.makeText(getActivity(), deniedMessage, Toast.LENGTH_SHORT).show();

                    }
                });

                builder.show();

            } else {

                // No rationale but a request already recorded in prefs is the case this branch
                // treats as blocked. Only app settings can grant the permission then, so the
                // dialog offers to open them.
                if (prefs.getBoolean(permissions[0], false)) {
                    //previously Denied
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Harbor Living<br/><b>Storage</b><br/>This lets Harbor Living storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            openedSettings = true;
                            // Opens this app's details page in system settings, where the user can
                            // grant the permissions.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant " +
                                    "Camera and Storage", Toast.LENGTH_SHORT).show();

                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                        }
                    });

                    builder.show();

                } else {

                    //just request the permission
                    requestPermissions(permissions, 100);

                }

            }

            //mark permission as asked
            SharedPreferences.Editor editor = prefs.edit();
            // Written on every path where a permission was missing, so the next refusal without a
            // rationale leads to the settings dialog. Only the storage key is written, for the
            // camera case as well.
            editor.putBoolean(permissions[0], true);
            editor.commit();

        } else {

            // Request code 2 is handled in onActivityResult, which finds the file by photoTime.
            startActivityForResult(takePictureIntent, 2);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        }

    }

    /**
     * requestCode 10 picks a file for the attachment list and 9 picks a cover photo; they launch
     * with result codes 1 and 9. Only storage permission is checked. A missing permission follows
     * the same rationale, settings or plain request path as takePhoto, using codes 102 and 103.
     */
    public void pickFile(int requestCode) {

        Intent intent = null;
        intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Harbor Living storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });

                builder.show();

            } else {

                if (prefs.getBoolean(permissions[0], false)) {
                    //previously Denied
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Harbor Living storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant " +
                                    "Storage", Toast.LENGTH_SHORT).show();

                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                        }
                    });

                    builder.show();

                } else {
                    //just request the permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                }

            }

            //mark permission as asked
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();

        } else {

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            if (requestCode == 10 ) {

                startActivityForResult(intent, 1);

            } else if(requestCode == 9) {

                startActivityForResult(intent, 9);

            }

            CommonUtilities.isMenuOpen = true;

        }

    }

    /**
     * Handles only code 102, the storage request from pickFile. A grant opens the file chooser
     * right away, a refusal with a rationale asks again, and otherwise a toast reports the
     * failure.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {

            // An empty grantResults means the request was interrupted, and it is treated as a
            // refusal.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openFileChooser();

            } else {

                // Displays an alert
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets Harbor Living store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                        }
                    });

                    builder.show();

                } else {

                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Always uses request code 1, so a file picked after a permission grant or a return from
     * settings goes into the attachment list.
     */
    private void openFileChooser() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * When the result is OK, it dispatches by request code: 1 adds a picked file to the attachment
     * list, 2 loads the captured photo, and 9 loads a gallery photo as the cover. Both photo paths
     * set attachmentPath, which AddEventTask and EditEventTask send as attachment1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {

                try {

                    Log.d(TAG, "data: " + data.getData());
                    Uri uri = data.getData();

                    // From API 30, FileUtils.getFilePath resolves the content URI, with the
                    // Downloads directory as an argument; older versions use getPathFromUri.
                    if (Build.VERSION.SDK_INT >= 30) {

                        picturePath = FileUtils.getFilePath(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);

                    } else {

                        picturePath = FileUtils.getPathFromUri(getActivity(), uri);

                    }



                    // Integer division gives whole megabytes rounded down, so only files of 26 MB
                    // or more are rejected. A file of 26,000,000 bytes gives 24 and passes; one of
                    // 27,262,976 bytes gives exactly 26 and is rejected.
                    Long fileSize = new File(picturePath).length() / (1024 * 1024);

                    Log.d(TAG, "picpath: " + picturePath + " "
                            + picturePath.substring(picturePath.lastIndexOf("/")+1));

                    HashMap<String, String> item = new HashMap<String, String>();

                    if (fileSize > 25) {

                        showValidationError("ATT");

                    } else {

                        Log.d(TAG, "format: " + picturePath.substring(picturePath.lastIndexOf(".")));
                        // The empty id marks the item as new; EditEventTask uploads only items
                        // with an empty id.
                        item.put("attachmentId", "");
                        item.put("attachmentType", picturePath.substring(picturePath.lastIndexOf(".") + 1));
                        item.put("attachmentFile", picturePath);
                        item.put("attachmentName", picturePath.substring(
                                picturePath.lastIndexOf("/") + 1));
                        attachmentItems.add(item);

                        // A new adapter is built over the same list each time, so the grid shows
                        // the added item.
                        attachmentAdapter = new AttachmentAdapter(attachmentItems);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            } else if (requestCode == 2) {

                File f;

                if (Build.VERSION.SDK_INT >= 30) {

                    f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());

                } else {

                    f = new File(Environment.getExternalStorageDirectory().toString());

                }

                // Finds the capture by the name takePhoto built. If no file matches, f stays the
                // directory, and decoding it ends in the catch.
                for (File temp : f.listFiles()) {

                    if (temp.getName().equals("img_" + photoTime  + ".jpg")) {

                        f = temp;
                        break;

                    }
                }

                try {

                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    // Decoded at full size for the orientation fix, then scaled.
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);

                    Bitmap rotatedBitmap = ImageUtils.correctOrientation
                            (f.getAbsolutePath(), bitmap);

                    // The preview is scaled to one fifth on each side, so 4000 x 3000 becomes 800
                    // x 600.
                    int nh = (int) (rotatedBitmap.getHeight() * (0.2));
                    int nw = (int) (rotatedBitmap.getWidth() * (0.2));

                    Bitmap scaled = Bitmap.createScaledBitmap(rotatedBitmap, nw, nh, true);
                    if(requestCode == 2) {

                        photoView.setImageBitmap(scaled);
                        capturedBitmap = scaled;
                        Log.d(TAG, "visitorPhoto " + capturedBitmap);

                    }

                    // attachmentPath points at the original, unscaled capture, and that file is
                    // what gets uploaded.
                    attachmentPath = f.getAbsolutePath();
                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);

                    if(fileSize > 25) {

                        showValidationError("ATT");

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            } else if (requestCode == 9) {

                try {

                    Uri uri = data.getData();

                    if (Build.VERSION.SDK_INT >= 30) {

                        attachmentPath = FileUtils.getFilePath(getActivity(), uri,
                                Environment.DIRECTORY_DOWNLOADS);

                    } else {

                        attachmentPath = FileUtils.getPathFromUri(getActivity(), uri);

                    }

                    // Decoded before the size check; the orientation fix and preview only run for
                    // files within the limit.
                    Bitmap bm = BitmapFactory.decodeFile(attachmentPath);

                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);

                    if (fileSize > 25) {

                        showValidationError("ATT");

                    } else {

                        Bitmap rotatedBitmap = ImageUtils.correctOrientation(attachmentPath, bm);
                        photoView.setImageBitmap(rotatedBitmap);

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

        } else if (requestCode == 103) {

            // Reached only when the result is not RESULT_OK. Code 103 is the return from the app
            // settings that pickFile opened, and a storage permission granted there opens the
            // chooser.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {

                openFileChooser();

            }

        }

    }

    /**
     * Shows a cancellable alert for a short code: ATT for an oversize file; STT, SCT and ENT from
     * the time pickers; and TIMEDENY, REGDENY, REGDENY2 and DATEDENY from validateAndSubmit. An
     * unrecognised code shows the dialog with the layout's own text.
     */
    private void showValidationError(String type) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        final LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView msgText = dialogView.findViewById(R.id.tv_msg);
        ImageView msgIcon = dialogView.findViewById(R.id.img_icon);

        try {

            msgIcon.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("ANN")) {

                msgText.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));

            } else if (type.equalsIgnoreCase("ATT")) {

                msgText.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));

            } else if (type.equalsIgnoreCase("STT")) {

                msgText.setText("Start time cannot be later than end time.");

            } else if (type.equalsIgnoreCase("SCT")) {

                msgText.setText("Start time cannot be earlier than current time.");

            } else if (type.equalsIgnoreCase("ENT")) {

                msgText.setText("End time cannot be earlier than start time.");

            } else if (type.equalsIgnoreCase("TIMEDENY")) {

                msgText.setText("End date cannot be earlier than start date.");

            } else if (type.equalsIgnoreCase("REGDENY")) {

                msgText.setText("Registration end date cannot be later than the event end date.");

            } else if (type.equalsIgnoreCase("REGDENY2")) {

                msgText.setText("Registration start date cannot be later than the registration end date.");

            } else if (type.equalsIgnoreCase("DATEDENY")) {

                msgText.setText("Registration end date cannot be later than the event date.");

            }

        } catch(Exception e) {

            Log.e(TAG, "" + e.getMessage());

        }

        dialog = builder.create();

        //To hide the background of dialog box
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Shows each attachment map as an icon chosen by file extension, its name and a remove button.
     * The list it holds is the fragment's attachmentItems itself, so removals also change what
     * AddEventTask and EditEventTask upload.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        public class AttachmentViewHolder extends RecyclerView.ViewHolder{

            public ImageView photoImage, removeButton;
            public TextView nameText;

            public AttachmentViewHolder(View v) {

                super(v);
                photoImage = (ImageView) v.findViewById(R.id.img_photo);
                removeButton = (ImageView) v.findViewById(R.id.img_remove);
                nameText = (TextView) v.findViewById(R.id.tv_attach_name);

            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {

            this.attachments = attachments;
            Log.d(TAG, "attachList: " + attachments);

        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment3, parent, false);
            AttachmentViewHolder holder = new AttachmentViewHolder(v);
            return holder;

        }

        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, int position) {

            // Every item needs the attachmentType, attachmentName and attachmentId keys.
            final String type = attachments.get(position).get("attachmentType");
            final String name = attachments.get(position).get("attachmentName");
            final String attachmentId = attachments.get(position).get("attachmentId");

            // Only png and jpg get the image icon; any type not listed, such as jpeg, falls
            // through to resources_other.
            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {

                holder.photoImage.setImageResource(R.drawable.resources_doc);

            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {

                holder.photoImage.setImageResource(R.drawable.resources_excel);

            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {

                holder.photoImage.setImageResource(R.drawable.resources_ppt);

            } else if (type.equalsIgnoreCase("pdf")) {

                holder.photoImage.setImageResource(R.drawable.resources_pdf);

            } else if (type.equalsIgnoreCase("txt")) {

                holder.photoImage.setImageResource(R.drawable.resources_txt);

            } else if (type.equalsIgnoreCase("png")) {

                holder.photoImage.setImageResource(R.drawable.resources_image);

            } else if (type.equalsIgnoreCase("jpg")) {

                holder.photoImage.setImageResource(R.drawable.resources_image);

            } else if (type.equalsIgnoreCase("avi")) {

                holder.photoImage.setImageResource(R.drawable.resources_video);

            } else if (type.equalsIgnoreCase("flv")) {

                holder.photoImage.setImageResource(R.drawable.resources_video);

            } else if (type.equalsIgnoreCase("wmv")) {

                holder.photoImage.setImageResource(R.drawable.resources_video);

            } else if (type.equalsIgnoreCase("mov")) {

                holder.photoImage.setImageResource(R.drawable.resources_video);

            } else if (type.equalsIgnoreCase("mp4")) {

                holder.photoImage.setImageResource(R.drawable.resources_video);

            } else {

                holder.photoImage.setImageResource(R.drawable.resources_other);

            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition is read at click time, so the right item is removed even
                    // after earlier removals have shifted positions. The id is recorded for
                    // deletion after a successful edit.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    deletedAttachmentIds.add(attachmentId);

                }
            });

            holder.nameText.setText(name);

        }

        @Override
        public int getItemCount() {

            return attachments.size();

        }

    }

    /**
     * Sends one file as attachment1, with sType FILE and iTypeId set to the event id, and blocks
     * the calling thread until client.send returns. It writes into the shared request, responseMap
     * and success, so callers read those only straight after it.
     */
    public void uploadAttachment(String filePath, String id) {

        WebServiceClient client = new WebServiceClient();

        request.putString("sAction", actionAddAttachment);
        request.putString("sToken", token);
        request.putString("sRequestType", "POST");
        request.putString("sType", "FILE");
        request.putString("iTypeId", id);

        // An empty path sends the request without a file.
        if (!filePath.isEmpty()) {

            try {

                // The extension is taken the same way as in AddEventTask.
                String attachmentFileFormat = filePath.substring(filePath.lastIndexOf('.') + 1);
                Log.d("AddAttachmentFileFormat", attachmentFileFormat);

                if(ImageUtils2.isConvertibleFormat(attachmentFileFormat)) {

                    convertedAttachmentFile = ImageUtils2.convertToJpeg(getActivity(), filePath);
                    request.putFile("attachment1", convertedAttachmentFile);
                    Log.d("AddAttachment", attachmentFileFormat + " file has uploaded");

                } else {

                    request.putFile("attachment1", new File(filePath));
                    Log.d("AddAttachment", attachmentFileFormat + " file has uploaded");

                }

            } catch (FileNotFoundException e) {

                e.printStackTrace();

            }
        }

        responseMap = client.send(request);

        success = Boolean.parseBoolean(responseMap.get("success").toString());

        Log.d("RESPONSE", String.valueOf(responseMap));

        // The converted copy is removed only after a successful upload.
        if (success) {

            if(convertedAttachmentFile != null) {

                ImageUtils2.deleteConvertedFile(convertedAttachmentFile);
                convertedAttachmentFile = null;
                Log.d(TAG , "convertedAttachmentImage cleared");

            }

        } else {

            Log.e(TAG, "Couldn't get any data from the url");

        }
    }

    /**
     * Runs the same network and device checks as addEvent, then starts EditEventTask with the
     * current field values and eventId. It is called from the confirmation dialog after
     * EventDetailTask has checked the event's status.
     */
    public void editEvent() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                if (attachmentItems.size() > 0) {

                    String firstAttachment = attachmentItems.get(0).get("attachmentFile");

                }

                new EditEventTask(eventName, description, venue, eventType,
                        eventStartDate, eventStartTime, eventEndDate, eventEndTime, recurringDetail, requiredReg,
                        regStartDate, regEndDate, requiredFee, currency, amount, remark,
                        attachmentPath, eventId).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);

        }
    }

    /**
     * Sends EditEvent for eventId. On success it uploads new attachments and starts deleting
     * removed ones before returning, and onPostExecute then replaces the form with
     * EventDetailsFragment.
     */
    private class EditEventTask extends AsyncTask<Void, Void, Boolean> {

        WebServiceClient client = new WebServiceClient();
        private final String eventName, description, venue, eventType, startDate, startTime,
                endDate, endTime, recurringDetail, requiredReg, regStart, regEnd, requiredFee,
                currency, amount, remark, attachment, eventId;

        EditEventTask(String eventName, String description, String venue, String eventType, String startDate,
                      String startTime, String endDate, String endTime, String recurringDetail, String requiredReg, String regStart,
                      String regEnd, String requiredFee, String currency, String amount, String remark, String attachment,
                      String eventId) {

            // The text fields that populateEventDetail put through encryptString go through
            // decryptString here; dates, flags, currency and amount are sent unchanged.
            this.eventName = CommonUtilities.decryptString(eventName);
            this.description = CommonUtilities.decryptString(description);
            this.venue = CommonUtilities.decryptString(venue);
            this.eventType = eventType;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.recurringDetail = CommonUtilities.decryptString(recurringDetail);
            this.requiredReg = requiredReg;
            this.regStart = regStart;
            this.regEnd = regEnd;
            this.requiredFee = requiredFee;
            this.currency = currency;
            this.amount = amount;
            this.remark = CommonUtilities.decryptString(remark);
            this.attachment = attachment;
            this.eventId = eventId;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Uses the fragment's own ProgressDialog; setContentView after show swaps its content
            // for the loading layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected Boolean doInBackground(final Void... args) {

            // A fresh request object for the edit, as in AddEventTask.
            request = new MultipartParams();
            request.putString("sRequestType", "POST");
            request.putString("sAction", actionEditEvent);
            request.putString("sToken", token);
            request.putString("iEventId", eventId);
            request.putString("sEventName", eventName);
            request.putString("sVenue", venue);
            request.putString("sEventType", eventType);
            request.putString("sStartDate", startDate);
            request.putString("sStartTime", startTime);
            request.putString("sEndDate", endDate);
            request.putString("sEndTime", endTime);
            request.putString("sRecurringDetail", recurringDetail);
            request.putString("sRequiredReg", requiredReg);
            request.putString("sRegStartDate", regStart);
            request.putString("sRegEndDate", regEnd);
            request.putString("sRequiredFee", requiredFee);
            request.putString("sCurrency", currency);
            request.putString("iAmount", amount);

            if (!description.equals("")) {

                request.putString("sDescription", description);

            }

            if (!remark.equals("")) {

                request.putString("sRemark", remark);

            }

            Log.d(TAG, "mattachment: " + attachment);

            if (!TextUtils.isEmpty(attachment)) {

                try {

                    // An attachment equal to photoPath is the photo already stored, and it is sent
                    // back as a string. Anything else is a newly chosen local file, which is
                    // converted to JPEG and sent as a file.
                    if (!attachment.equals(photoPath)) {

                        convertedImageFile = ImageUtils2.convertToJpeg(getActivity(), attachment);
                        request.putFile("attachment1", convertedImageFile);
                        Log.d("convertEditEventImage", "Successful");

                    } else {

                        request.putString("attachment1", photoPath);

                    }

                } catch (FileNotFoundException e) {

                    e.printStackTrace();

                }
            }

            responseMap = client.send(request);

            // As in AddEventTask, the response must carry success.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                //Upload attachment files
                for (int i = 0; i < attachmentItems.size(); i++) {

                    // Only new items, those with an empty attachmentId, are uploaded, since loaded
                    // ones are already on the server. Each upload runs on this background thread.
                    if (attachmentItems.get(i).get("attachmentId").isEmpty()) {

                        uploadAttachment(attachmentItems.get(i).get("attachmentFile"), eventId);

                    }
                }

                // Deletion starts after the uploads and runs in its own task, so it can still be
                // in progress when onPostExecute navigates away.
                if (deletedAttachmentIds.size() > 0) {

                    deleteAttachments();

                }

            } else {

                Log.e(TAG, "Couldn't get any data from the url");

            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Dismisses the fragment's own dialog opened in onPreExecute.
            progressDialog.dismiss();

            if (result) {

                Fragment fragment = new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                bundle.putString("FRAGMENT_FROM_ROOT", fromFragmentRoot);
                bundle.putString("EventId", eventId);
                // Coming from NotificationFragment, the whole back stack is cleared; otherwise the
                // entries above the bottom one are popped. The detail screen is then pushed on
                // top.
                if (fromFragmentRoot.equalsIgnoreCase("NotificationFragment")) {

                    popBackStackTo(0);

                } else {

                    popBackStackTo(1);

                }

                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(TAG);
                fragmentTransaction.commit();

                // Deleted after the navigation has been committed. The edit request has already
                // finished, because onPostExecute runs after doInBackground.
                if (convertedImageFile != null) {

                    ImageUtils2.deleteConvertedFile(convertedImageFile);
                    convertedImageFile = null;
                    Log.d(TAG , "convertedEditEventImage cleared");

                }

            } else {

                CommonUtilities.showCommonDialog(getActivity(), getActivity()
                        .getResources().getString(R.string.txt_no_result), false);

            }
        }
    }

    /**
     * Fills the form from detailJson and attachmentsJson for editing. The values come from the
     * last object in the Detail array, and any JSONException stops the filling at that point,
     * leaving the later inputs as they were.
     */
    public void populateEventDetail() {

        try {

            JSONArray array = new JSONArray(detailJson);

            for (int i = 0; i < array.length(); i++) {

                JSONObject obj = array.getJSONObject(i);

                // getString throws JSONException for a missing key, so every one of these keys
                // must be present.
                eventName = obj.getString("eventName");
                description = obj.getString("eventDesc");
                venue = obj.getString("eventVenue");
                remark = obj.getString("eventRemark");
                eventType = obj.getString("eventType");
                // The stored photo URL goes into both fields: attachmentPath is what gets sent,
                // and photoPath is the reference EditEventTask compares it with.
                photoPath = attachmentPath = obj.getString("eventPhoto");
                eventStartDate = obj.getString("eventStartDate");
                eventStartTime = obj.getString("eventStartTime");
                eventEndDate = obj.getString("eventEndDate");
                eventEndTime = obj.getString("eventEndTime");
                recurringDetail = obj.getString("recurringDetail");
                requiredReg = obj.getString("requiredReg");
                regStartDate = obj.getString("regStart");
                regEndDate = obj.getString("regEnd");
                requiredFee = obj.getString("requiredFee");
                currency = obj.getString("currency");
                amount = obj.getString("amount");

            }

            // Text values go through encryptString before they are shown; EditEventTask applies
            // decryptString to the same fields.
            eventNameInput.setText(CommonUtilities.encryptString(eventName));

            if (!description.isEmpty()) {

                descriptionInput.setText(CommonUtilities.encryptString(description));

            }

            venueInput.setText(CommonUtilities.encryptString(venue));

            if (!remark.isEmpty()) {

                remarkInput.setText(CommonUtilities.encryptString(remark));

            }

            if (eventType.equalsIgnoreCase("ONE")) {

                // With isEdit set, the selection listener switches the inputs to the matching mode
                // without clearing the text written here.
                eventTypeSpinner.setSelection(1);

                dateInput.setText(eventStartDate);
                startTimeInput.setText(eventStartTime);
                endTimeInput.setText(eventEndTime);

            } else if (eventType.equalsIgnoreCase("RECURRING")) {

                eventTypeSpinner.setSelection(2);

                startTimeInput.setText(eventStartDate);
                endTimeInput.setText(eventEndDate);

            }

            // Filled for both event types, though the detail input is visible only in recurring
            // mode.
            if (!recurringDetail.isEmpty()) {

                eventDetailInput.setText(CommonUtilities.encryptString(recurringDetail));

            }

            if (requiredReg.equalsIgnoreCase("Y")) {

                // setChecked(true) runs the switch listener, which shows the section and attaches
                // the registration date pickers.
                requireRegSwitch.setChecked(true);

                regStartInput.setText(regStartDate);
                regEndInput.setText(regEndDate);

            }

            if (requiredFee.equalsIgnoreCase("Y")) {

                // Must come before getPosition: the switch listener runs setupCurrencySpinner,
                // which creates currencyAdapter.
                regFeeSwitch.setChecked(true);

                if (!currency.isEmpty()) {

                    // getPosition returns -1 for a code that is not in currencyItems.
                    int position = currencyAdapter.getPosition(currency);
                    regFeeSpinner.setSelection(position);

                }

                // The amount goes in as stored, without formatting.
                amountInput.setText(amount);

            }

            if (!attachmentPath.isEmpty()) {

                DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
                optionsBuilder.considerExifParams(true);
                optionsBuilder.cacheOnDisk(true);
                optionsBuilder.cacheInMemory(true);
                DisplayImageOptions options = optionsBuilder.build();

                // loadImageSync blocks until the image is loaded, using the disk or memory cache
                // when the image is there.
                Bitmap bitmap = imageLoader.loadImageSync(attachmentPath, options);
                photoView.setImageBitmap(bitmap);

            }

            // Skipped when the string is the literal text null, compared without regard to case.
            if (!attachmentsJson.equalsIgnoreCase("null")) {

                JSONArray array2 = new JSONArray(attachmentsJson);

                for (int i = 0; i < array2.length(); i++) {

                    JSONObject detailObj2 = array2.getJSONObject(i);

                    // The server keys here are lower case, unlike the camel-case keys the items
                    // are stored under.
                    final String attachmentId = detailObj2.getString("attachmentid");
                    final String name = detailObj2.getString("attachmentname");
                    final String attachmentFile = detailObj2.getString("attachment");
                    final String type = detailObj2.getString("attachmenttype");

                    // Create a new map
                    HashMap<String, String> attachmentItem = new HashMap<String, String>();

                    attachmentItem.put("attachmentId", attachmentId);
                    attachmentItem.put("attachmentName", name);
                    attachmentItem.put("attachmentType", type);
                    attachmentItem.put("attachmentFile", attachmentFile);

                    attachmentItems.add(attachmentItem);

                }

                attachmentAdapter = new AttachmentAdapter(attachmentItems);
                attachmentAdapter.notifyDataSetChanged();
                attachmentList.setAdapter(attachmentAdapter);

            }

        } catch (JSONException e) {

            e.printStackTrace();
            Log.d(TAG, "Fail to catch json data. ");

        }
    }

    /**
     * Runs the same network and device checks as addEvent, then DeleteAttachmentTask deletes every
     * id in deletedAttachmentIds. EditEventTask calls it from its background thread.
     */
    public void deleteAttachments() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                new DeleteAttachmentTask(actionDeleteAttachment, token).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);

        }
    }

    /**
     * Sends one GET deleteEventAttachment request for each recorded id, in list order, reusing the
     * shared request each time. success ends up reflecting only the last response.
     */
    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action, token;
        private String iAttachmentId = "";

        DeleteAttachmentTask(String action, String token) {

            this.action = action;
            this.token = token;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(final Void... args) {

            // Each pass overwrites the same parameter keys before sending, so each request carries
            // one id.
            for (int i = 0; i < deletedAttachmentIds.size(); i++) {

                iAttachmentId = deletedAttachmentIds.get(i);
                Log.d(TAG, i + " iAttachmentId: " + iAttachmentId);

                request.putString("sAction", action);
                request.putString("sToken", token);
                request.putString("iAttachmentId", iAttachmentId);
                request.putString("sRequestType", "GET");

                responseMap = client.send(request);

                success = Boolean.parseBoolean(responseMap.get("success").toString());

                Log.d("RESPONSE", String.valueOf(responseMap));

                if (success) {



                } else {

                    Log.e(TAG, "Couldn't get any data from the url");

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // isAdded guards against the fragment having been detached while the deletions ran.
            if (isAdded()) {

                if (success) {



                } else {



                }
            }
        }
    }

    /**
     * Pops every entry above the one at index count, and that entry too, using the entry's name.
     * Index 0 empties the stack and index 1 keeps the bottom entry. The index must be below the
     * entry count; only an empty stack is checked for.
     */
    private void popBackStackTo(int count) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(count).getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Left-pads to two digits: 7 gives 07, while 10 and 123 stay as they are. Any value under 10,
     * negative values included, gets a single leading zero.
     */
    private static String padTwo(int number) {

        if(number >= 10) {

            return String.valueOf(number);

        } else {

            return "0" + number;

        }

    }

    /**
     * First step of saving an edit: EventDetailTask loads the stored event so its status can
     * decide whether the edit goes ahead. The request is sent with the type ADMIN.
     */
    private void fetchEventDetail(String eventId) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isDeviceCheckPassed()) {

                new EventDetailTask(actionGetEventDetail, token, eventId, "ADMIN").execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);

            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);

        }
    }

    /**
     * Loads the stored event into the detail fields in the background. Back on the main thread it
     * decides whether the edit may go ahead: an event already under way gets a notice, and an
     * active one not yet under way gets the confirmation dialog.
     */
    private class EventDetailTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();

        private final String action, token;
        private final String eventId, type;

        EventDetailTask(String action, String token, String eventId, String type) {

            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;

        }

        @Override
        protected Void doInBackground(final Void... args) {

            // Adds to the current shared request rather than a new one.
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("iEventId", eventId);
            request.putString("sType", type);

            responseMap = client.send(request);

            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The response must also carry error, since toString is called on it.
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    // Reference comparison; it holds because fetchEventDetail passes
                    // actionGetEventDetail itself.
                    if (action == actionGetEventDetail) {

                        // Extract data from json and store into ArrayList
                        eventsArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < eventsArray.length(); i++) {

                            JSONObject detailObj = eventsArray.getJSONObject(i);

                            // Each data object carries a Detail value holding a JSON array, and
                            // the last inner object supplies the stored values.
                            JSONArray detail = new JSONArray(detailObj.get("Detail").toString());

                            for (int j = 0; j < detail.length(); j++) {

                                JSONObject detailObj2 = detail.getJSONObject(j);

                                eventStatus = detailObj2.getString("eventStatus");
                                detailEventType = detailObj2.getString("eventType");
                                startDate = detailObj2.getString("eventStartDate");
                                startTime = detailObj2.getString("eventStartTime");
                                endDate = detailObj2.getString("eventEndDate");
                                endTime = detailObj2.getString("eventEndTime");
                                detailRequiredReg = detailObj2.getString("requiredReg");
                                detailRegStart = detailObj2.getString("regStart");
                                detailRegEnd = detailObj2.getString("regEnd");

                            }
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");

                }

            } else {

                Log.e(TAG, "Couldn't get any data from the url");

            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Uses the shared CommonUtilities progress dialog, which onPostExecute dismisses
            // first.
            CommonUtilities.showProgressDialog(getActivity(), getResources()
                    .getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            Log.d(TAG, "status: " + success);

            if (success) {

                try {

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy",
                            Locale.ENGLISH);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a",
                            Locale.ENGLISH);
                    // Every date starts at the current time, so a value that is empty or fails to
                    // parse counts as now in the comparisons below.
                    Date startDate1 = new Date(), endDate1 = new Date(), regStartDate1 = new Date(),
                            regEndDate1 = new Date(), currentDate = new Date(), startTime1 = new Date(),
                            endTime1 = new Date();

                    String start = EventAddFragment.this.startDate + ", " + EventAddFragment.this.startTime;
                    // The end time is joined to the start date as well, because a one-time event
                    // runs on a single day; 03:00 PM and 05:00 PM both fall on startDate.
                    String end = EventAddFragment.this.startDate + ", " + EventAddFragment.this.endTime;
                    try {

                        // A start date that fails to parse skips the remaining parses in this
                        // block, leaving those values at now.
                        startDate1 = dateFormat.parse(EventAddFragment.this.startDate);

                        if (!EventAddFragment.this.endDate.isEmpty()) {

                            endDate1 = dateFormat.parse(EventAddFragment.this.endDate);

                        }

                        if (!detailRegStart.isEmpty()) {

                            regStartDate1 = dateFormat.parse(detailRegStart);

                        }

                        if (!detailRegEnd.isEmpty()) {

                            regEndDate1 = dateFormat.parse(detailRegEnd);

                        }

                        if (!EventAddFragment.this.startTime.isEmpty()) {

                            startTime1 = timeFormat.parse(start);

                        }

                        if (!EventAddFragment.this.endTime.isEmpty()) {

                            endTime1 = timeFormat.parse(end);

                        }


                    } catch (ParseException e) {

                        e.printStackTrace();

                    }

                    // The type and registration flags come from the server copy, not from the
                    // form.
                    isRecurring = detailEventType.equalsIgnoreCase("RECURRING");
                    isRegistrationRequired = detailRequiredReg.equalsIgnoreCase("Y");
                    currentDate = new Date();

                    if (eventStatus.equalsIgnoreCase("A")) {

                        isActive = true;
                        isExpired = false;
                        isCancelled = false;

                    } else if (eventStatus.equalsIgnoreCase("I")) {

                        isExpired = true;
                        isActive = false;
                        isCancelled = false;

                    } else if (eventStatus.equalsIgnoreCase("C")) {

                        isCancelled = true;
                        isActive = false;
                        isExpired = false;

                    }

                    if (isActive) {

                        if (isRecurring) {

                            // In Java && binds more tightly than ||, so this reads as (start <=
                            // now and now < end) or now == end, with the dates parsed at midnight.
                            isHappening = (currentDate.compareTo(startDate1) > 0
                                    || currentDate.compareTo(startDate1) == 0)
                                    && currentDate.compareTo(endDate1) < 0
                                    || currentDate.compareTo(endDate1) == 0;

                        } else {

                            // Happening when start <= now <= end on the event day. For example,
                            // now at 04:00 PM with an event from 03:00 PM to 05:00 PM is happening
                            // and blocks the edit.
                            isHappening = (currentDate.compareTo(startTime1) > 0
                                    || currentDate.compareTo(startTime1) == 0)
                                    && (currentDate.compareTo(endTime1) < 0
                                    || currentDate.compareTo(endTime1) == 0);

                        }

                        if (isRegistrationRequired) {

                            // Registration counts as closed once now is past the registration end
                            // date, which is parsed as midnight at the start of that day.
                            isRegClosed = !(currentDate.compareTo(regEndDate1) <= 0);

                        } else {

                            isRegClosed = false;

                        }

                        Log.d(TAG, "Response click: \nisEventExpired[" + isExpired + "]"
                                + "\nisEventCancelled[" + isCancelled + "]"
                                + "\nisEventHappening[" + isHappening + "]"
                                + "\nisRegClosed[" + isRegClosed + "]");

                        if (isExpired) {

                            showEventStatusDialog("EXPIRED");

                        } else if (isCancelled) {

                            showEventStatusDialog("CANCELLED");

                        } else if (isHappening) {

                            showEventStatusDialog("STARTED");

                        } else {

                            showResponseBlockedDialog();

                        }
                    }


                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Non-cancellable notice that the event cannot be edited, built from a status text and a
     * contact line. OK replaces the form with EventDetailsFragment, using the same back-stack rule
     * as a successful edit.
     */
    private void showEventStatusDialog(String eventStatus) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        final LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        ImageView msgIcon = dialogView.findViewById(R.id.img_icon);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView msgText = dialogView.findViewById(R.id.tv_msg);

        try {

            msgIcon.setImageResource(R.drawable.icon_alert);

            // EXPIRED and STARTED match regardless of case, CANCELLED only exactly. Any other
            // value leaves just the contact line, after a leading space.
            String status = eventStatus.equalsIgnoreCase("EXPIRED") ?
                    getResources().getString(R.string.txt_unable_to_response_event_expired) :
                    eventStatus.equals("CANCELLED") ?
                            getResources().getString(R.string.txt_unable_to_response_event_cancelled) :
                            eventStatus.equalsIgnoreCase("STARTED") ?
                                    getResources().getString(R.string.txt_unable_to_response_event_started) : "";

            msgText.setText(status + " " + getResources()
                    .getString(R.string.txt_contact_management_team_for_further_assistancce));

        } catch(Exception e) {

            Log.e(TAG, "" + e.getMessage());

        }

        dialog = builder.create();

        //To hide the background of dialog box
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                Fragment fragment = new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                bundle.putString("FRAGMENT_FROM_ROOT", fromFragmentRoot);
                bundle.putString("EventId", eventId);
                if (fromFragmentRoot.equalsIgnoreCase("NotificationFragment")) {

                    popBackStackTo(0);

                } else {

                    popBackStackTo(1);

                }

                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(TAG);
                fragmentTransaction.commit();

            }
        });
    }
}
