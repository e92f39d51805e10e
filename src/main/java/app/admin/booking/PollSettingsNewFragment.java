/*
 * Collects poll settings (expiry date and hour, participant groups, minimum responses and winning
 * percentage) and submits them with the title, description, questions and options received in the
 * fragment arguments. Each change of participant groups rebuilds a comma-separated recipient list
 * and asks the server for its recipient count, while a separate request loads admin and committee
 * names for the list dialogs. Upload validates the inputs in a fixed order, converts the expiry
 * text to a 24-hour timestamp and posts the poll. A success dialog then rebuilds the back stack.
 * All three background tasks write the shared responseMap, isSuccess, dataArray and apiRequest
 * fields off the main thread and read them back in onPostExecute.
 */
package app.admin.booking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.shawnlin.numberpicker.NumberPicker;
import com.ixririx.ioicommunity.R;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must run before onCreateView, because the token and poll content it reads are used by
 * the requests that initViews starts and by the upload.
 */
public class PollSettingsNewFragment extends Fragment {

    /**
     * Each participant group has two tiles: the plain one is visible while the group is
     * unselected, and the "Selected" one while it is selected. Each click hides one tile and shows
     * the other.
     */
    private LinearLayout adminLayout, adminSelectedLayout, committeeLayout, committeeSelectedLayout, unitOwnerLayout, unitOwnerSelectedLayout;

    /**
     * dummyLayout takes the committee tile's place when the fetched committee list is empty.
     * pollLayout also serves as the measuring view for keyboard detection.
     */
    private LinearLayout residentLayout, residentSelectedLayout, dummyLayout, pollLayout;

    private ScrollView pollScrollView;

    private TextInputLayout expiryInputLayout, totalParticipantInputLayout, minParticipantInputLayout, minPercentageInputLayout;

    /**
     * The error texts are shown by upload validation. They are hidden again by the clear methods
     * and by the text watchers on the numeric fields.
     */
    private TextView hostNameText, participantLabel, pleaseSelectParticipantText, participantExceededText, participantEmptyText, expiryEmptyText, minPercentageEmptyText, invalidPercentageText;

    private EditText expiryDateTimeEdit, totalParticipantEdit, minParticipantEdit, minPercentageEdit;

    private Button backButton, uploadButton;

    private ImageButton navigateBackButton;

    /**
     * Holds whichever of the success dialog or the participant list dialog was created last. Their
     * button handlers dismiss it through this field.
     */
    private AlertDialog dialog;

    /**
     * adminName and committeeName only hold the most recently parsed name while FetchCommitteeTask
     * loops. monthName holds the month text of the last picked date.
     */
    private String adminName, committeeName, monthName;

    /**
     * participantCount is the "count" string from the last recipient count response, and upload
     * compares the minimum participants against it. token is read from the session in onCreate and
     * sent with every request.
     */
    private String participantCount, token;

    /**
     * Received through the fragment arguments in onCreate and passed unchanged to createPoll.
     */
    private String pollingTitle, pollingDescription, questionList, optionList;

    /**
     * Filled from the edit texts when upload is pressed. expiryDate is then overwritten with the
     * converted 24-hour timestamp.
     */
    private String expiryDate, minParticipant, totalParticipant, minPercentage;

    /**
     * sAction values for the three requests. The fetch tasks compare their own action against
     * these before they parse a response.
     */
    private String addPollAction = "addPolling2";

    private String countRecipientAction = "countSelectedRecipient";

    private String getAdminsAction = "getAdminsAndCommittee";

    /**
     * Shared result state. Each task replaces responseMap and isSuccess in doInBackground, so
     * these hold the result of whichever task wrote them last.
     */
    HashMap<String, Object> responseMap;
    Boolean isSuccess;
    JSONArray dataArray;
    MultipartParams apiRequest = new MultipartParams();

    SessionManager session;

    /**
     * Only read by createDialog's fallback branch, which builds a date dialog from these values
     * when the bounded one throws.
     */
    private int defaultDay, defaultMonth, defaultYear;

    /**
     * Set by dateSetListener to the year, zero-based month and day of the picked expiry date.
     */
    private int selectedDay, selectedMonth, selectedYear;

    /**
     * Starting hour and minute for the time picker dialog. timeSetListener stores the hour as a
     * 12-hour value.
     */
    private int selectedHour, selectedMinute;

    /**
     * Filled by FetchCommitteeTask. Each entry is a map with a single "name" key, and
     * CommitteeAdapter shows these entries in the list dialog.
     */
    ArrayList<HashMap<String, Object>> adminList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> committeeList = new ArrayList<HashMap<String, Object>>();

    /**
     * Server group codes in the order they were selected. updateSelectedRecipients joins them into
     * selectedRecipients. The list is created in initViews.
     */
    private ArrayList<String> participantTypes;

    /**
     * These flags mirror participantTypes, and upload rejects the form when all four are false.
     * Unit owner and resident start as true to match the two codes added in initViews.
     */
    private boolean isAdminSelected = false;
    private boolean isCommitteeSelected = false;
    private boolean isUnitOwnerSelected = true;
    private boolean isResidentSelected = true;

    /**
     * Comma-joined group codes, sent as sParticipant when the poll is created.
     */
    private String selectedRecipients = "";

    /**
     * Used only by FetchRecipientCountTask. It is created in onCreate so that it exists before
     * initViews triggers the first count request.
     */
    ProgressDialog loadingDialog;

    /**
     * Assigned in showHourPicker and read by setExpiryTime, so an hour can only be applied after
     * the hour dialog has been shown once.
     */
    private NumberPicker numberPicker;

    /**
     * Replaced each time the participant list dialog opens, and bound to either adminList or
     * committeeList.
     */
    CommitteeAdapter committeeAdapter;

    /**
     * Left-pads values below 10 with a zero: 7 gives "07", while 10 and 2024 are returned
     * unchanged.
     */
    private static String padTwoDigits(int number) {
        if (number >= 10)
            return String.valueOf(number);
        return "0" + String.valueOf(number);
    }

    /**
     * Shown by CreatePollTask after a successful upload. It cannot be cancelled, so the user must
     * choose between creating another poll and closing.
     */
    private void showSuccessDialog() {
        View editDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(editDialog);
        dialogBuilder.setCancelable(false);

        LinearLayout root = editDialog.findViewById(R.id.layout_root);
        Button btnNegative = editDialog.findViewById(R.id.btn_negative);
        Button btnPositive = editDialog.findViewById(R.id.btn_positive);
        TextView textDesc = editDialog.findViewById(R.id.tv_msg);
        ImageView imgIcon = editDialog.findViewById(R.id.img_icon);

        // Texts are set inside the try so that a resource failure is only logged and the layout
        // keeps its default texts.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_create_more));
            btnNegative.setText(getResources().getString(R.string.txt_close));
            textDesc.setText(getResources().getString(R.string.txt_success_upload_poll_new));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("PollSettingsNewFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // "Create more": trims the back stack through entry index 1, then places a fresh
        // NewPoll2Fragment in the container under the back-stack name "PollListingFragment".
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollSettingsNewFragment");
                Fragment fragment = new NewPoll2Fragment();
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The pop comes before the new transaction is started, so the new fragment is
                // added on top of the trimmed stack.
                popToSecondEntry();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("PollListingFragment");
                fragmentTransaction.commit();
            }
        });

        // "Close": pops the whole back stack, including entry 0, then shows PollListingFragment
        // under the back-stack name "MoreAdminMenuFragment".
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollSettingsNewFragment");
                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                popToFirstEntry();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("MoreAdminMenuFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Hour-only picker with values 1 to 12 that wrap around. Tapping AM or PM both applies the
     * hour and closes the dialog, so expiry times always fall on the hour.
     */
    private void showHourPicker() {
        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_number_picker);

        final TextView amView = (TextView) d.findViewById(R.id.tv_am);
        final TextView pmView = (TextView) d.findViewById(R.id.tv_pm);

        numberPicker = (NumberPicker) d.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(12);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        numberPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        numberPicker.setTextColor(getResources().getColor(R.color.black));
        numberPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        // The suffix carries a leading space because setExpiryTime appends it directly after the
        // number: 4 + " PM" gives "4 PM".
        amView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpiryTime(" AM");
                d.dismiss();
            }
        });

        pmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpiryTime(" PM");
                d.dismiss();
            }
        });

        // Shown without waiting. dateSetListener returns while this dialog is still open.
        d.show();
    }

    /**
     * Id 1 builds a date picker limited to dates between three days from now and three months
     * after that. Id 2 builds a 12-hour time picker. Any other id returns null.
     */
    protected Dialog createDialog(int id) {

        switch (id) {
            case 1: //date picker
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int  month = calendar.get(Calendar.MONTH);
                    // The day can go past the month's length. Calendar.set is lenient and rolls it
                    // over, so day 30 + 3 in a 31-day month becomes the 2nd of the next month for
                    // the minimum date.
                    int day = calendar.get(Calendar.DAY_OF_MONTH) + 3;

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();

                    calendar.set(year, month, day); // next 3 days date as minimum selection date
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    Calendar maxDate = Calendar.getInstance();
                    // The maximum starts from the same shifted day plus three months. A month
                    // index of 10 + 3 = 13 rolls over to index 1 of the next year.
                    maxDate.set(year, month+3, day);
                    datePicker.setMaxDate(maxDate.getTimeInMillis()); // max 3 months allowed to be selected

                    return datePickerDialog;

                } catch (Exception e) {
                    // Fallback with no date limits, built from the default fields.
                    return new DatePickerDialog(getActivity(), dateSetListener, defaultYear, defaultMonth, defaultDay);
                }

            case 2: //time picker
                // The false argument selects 12-hour display; timeSetListener converts the 24-hour
                // result itself.
                return new TimePickerDialog(getActivity(), timeSetListener, selectedHour, selectedMinute, false);
        }
        return null;
    }

    /**
     * Stores the picked date and writes it with a placeholder ", 12 AM" so the text matches the
     * "dd MMM yyyy, h a" pattern that setExpiryTime and upload parse. It then opens the hour
     * picker.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            // DatePicker months are zero-based, so 1 is added before looking up the name.
            monthName = DateUtils2.getMonthName(selectedMonth+1);

            // padTwoDigits pads the day (5 becomes "05"). It leaves a four-digit year unchanged.
            String finalDate = padTwoDigits(selectedDay) + " " + monthName + " " + padTwoDigits(selectedYear);
            Log.d("PollSettingsNewFragment", "datepicker: " + finalDate);

            // If the hour dialog is dismissed without tapping AM or PM, this placeholder hour
            // remains the expiry hour.
            expiryDateTimeEdit.setText(finalDate + ", 12 AM");
            expiryEmptyText.setVisibility(View.GONE);

            showHourPicker();
        }
    };

    /**
     * Re-parses the current text, reformats the date part in upper case and replaces the hour with
     * the picker value and the suffix. With the picker on 4 and " PM", the text ends in ", 4 PM".
     * If parsing fails, the text is left unchanged and only a stack trace is printed.
     */
    private void setExpiryTime(String time) {
        String date = expiryDateTimeEdit.getText().toString();
        String newDate;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        SimpleDateFormat expFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        try {
            Date exp_date = dateFormat.parse(date);
            // The date is rebuilt from the parsed Date, which drops the old ", h a" part before
            // the new hour is appended.
            newDate = (expFormat.format(exp_date)).toUpperCase();

            expiryDateTimeEdit.setText(newDate + ", " + String.valueOf(numberPicker.getValue())+time);
            Log.d("PollSettingsNewFragment", "expiry time: " +expiryDateTimeEdit.getText().toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the picker's 24-hour value to a 12-hour value: 15 becomes 3 PM, 12 becomes 12 PM
     * and 9 stays 9 AM. The result is appended to the existing text after a space.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            selectedHour = hourOfDay;
            String sHour = " AM";
            if (selectedHour > 12) {
                selectedHour -= 12;
                sHour = " PM";
            } else if (selectedHour == 12) {
                sHour = " PM";
            }

            String date = expiryDateTimeEdit.getText().toString();
            expiryDateTimeEdit.setText(date + " " + selectedHour+sHour);

            Log.d("PollSettingsNewFragment", "timepicker: " + selectedHour);
        }
    };

    /**
     * initViews must run before setupListeners, because the listeners are attached to the fields
     * it assigns. initViews also starts the two network requests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poll_setting_new, container, false);

        initViews(rootView);

        setupListeners();

        return rootView;
    }

    public void setupListeners() {
        // Treats the keyboard as open when the part of the root view hidden below the visible
        // frame is more than 15% of the root height, and hides both buttons while it is open. For
        // example, a root height of 2000 and r.bottom of 1200 give a difference of 800, which
        // exceeds 300.
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                pollLayout.getWindowVisibleDisplayFrame(r);
                int heightDiff = pollLayout.getRootView().getHeight() - (r.bottom);
                Log.d("PollSettingsNewFragment", "keypadHeight = " + heightDiff);

                if (heightDiff > (pollLayout.getRootView().getHeight() * 0.15)) {
                    uploadButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                } else {
                    uploadButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Returning false lets the touch continue to children and scrolling. The keyboard is
        // hidden only if the container itself holds focus.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        pollScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Hides the keyboard when the field loses focus.
        expiryDateTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        minParticipantEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // On focus loss, adds a "%" sign if there is none: "50" becomes "50%". An empty field
        // becomes "%", which upload strips back to "" and reports as empty.
        minPercentageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                    if (!minPercentageEdit.getText().toString().contains("%")) {
                        minPercentageEdit.setText(minPercentageEdit.getText() + "%");
                    }
                }
            }
        });

        // Any edit to the minimum participant field hides both of its error texts.
        minParticipantEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                participantExceededText.setVisibility(View.GONE);
                participantEmptyText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Any edit to the percentage field hides both percentage errors, including
        // invalidPercentageText, which clearPercentageErrors leaves visible.
        minPercentageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                minPercentageEmptyText.setVisibility(View.GONE);
                invalidPercentageText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same back-stack pop as the back button below.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Clears errors before opening the dialog. A new date dialog is built on every click.
        expiryDateTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearParticipantErrors();
                clearPercentageErrors();
                createDialog(1).show();
            }
        });

        // Selecting admins swaps the tiles, opens the name list built from adminList as it stands
        // at that moment, adds "ADMIN" and fetches a new recipient count.
        adminLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminLayout.setVisibility(View.GONE);
                adminSelectedLayout.setVisibility(View.VISIBLE);
                pleaseSelectParticipantText.setVisibility(View.GONE);
                clearParticipantErrors();
                clearPercentageErrors();
                showParticipantListDialog("ADMIN");
                isAdminSelected = true;

                participantTypes.add("ADMIN");
                updateSelectedRecipients();
            }
        });

        // Deselecting removes the first "ADMIN" entry and fetches the count for the remaining
        // groups.
        adminSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminSelectedLayout.setVisibility(View.GONE);
                adminLayout.setVisibility(View.VISIBLE);
                clearParticipantErrors();
                clearPercentageErrors();
                isAdminSelected = false;

                participantTypes.remove("ADMIN");
                updateSelectedRecipients();
            }
        });

        // Same as the admin tile, but uses the "COMMITTEE" code and committeeList.
        committeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                committeeLayout.setVisibility(View.GONE);
                committeeSelectedLayout.setVisibility(View.VISIBLE);
                pleaseSelectParticipantText.setVisibility(View.GONE);
                clearParticipantErrors();
                clearPercentageErrors();
                showParticipantListDialog("COMMITTEE");
                isCommitteeSelected = true;

                participantTypes.add("COMMITTEE");
                updateSelectedRecipients();
            }
        });

        committeeSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                committeeSelectedLayout.setVisibility(View.GONE);
                committeeLayout.setVisibility(View.VISIBLE);
                clearParticipantErrors();
                clearPercentageErrors();
                isCommitteeSelected = false;

                participantTypes.remove("COMMITTEE");
                updateSelectedRecipients();
            }
        });

        // The unit owner group uses the code "RESIDENTOWNER" and opens no list dialog.
        unitOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unitOwnerLayout.setVisibility(View.GONE);
                unitOwnerSelectedLayout.setVisibility(View.VISIBLE);
                pleaseSelectParticipantText.setVisibility(View.GONE);
                clearParticipantErrors();
                clearPercentageErrors();

                isUnitOwnerSelected = true;
                participantTypes.add("RESIDENTOWNER");
                updateSelectedRecipients();
            }
        });

        unitOwnerSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unitOwnerSelectedLayout.setVisibility(View.GONE);
                unitOwnerLayout.setVisibility(View.VISIBLE);
                clearParticipantErrors();
                clearPercentageErrors();

                isUnitOwnerSelected = false;
                participantTypes.remove("RESIDENTOWNER");
                updateSelectedRecipients();
            }
        });

        // The resident group uses the code "RESIDENT" and opens no list dialog.
        residentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentLayout.setVisibility(View.GONE);
                residentSelectedLayout.setVisibility(View.VISIBLE);
                pleaseSelectParticipantText.setVisibility(View.GONE);
                clearParticipantErrors();
                clearPercentageErrors();

                isResidentSelected = true;
                participantTypes.add("RESIDENT");
                updateSelectedRecipients();
            }
        });

        residentSelectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                residentSelectedLayout.setVisibility(View.GONE);
                residentLayout.setVisibility(View.VISIBLE);
                clearParticipantErrors();
                clearPercentageErrors();

                isResidentSelected = false;
                participantTypes.remove("RESIDENT");
                updateSelectedRecipients();
            }
        });

        // Clicking one numeric field clears the errors of the other one.
        minParticipantEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPercentageErrors();
            }
        });

        minPercentageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearParticipantErrors();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Resets every error first, so that only the outcome of this attempt is shown.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expiryDateTimeEdit.setError(null);
                minParticipantEdit.setError(null);
                minPercentageEdit.setError(null);
                clearParticipantErrors();
                clearPercentageErrors();

                // Gets the text input values
                expiryDate = expiryDateTimeEdit.getText().toString();
                minParticipant = minParticipantEdit.getText().toString();
                totalParticipant = totalParticipantEdit.getText().toString();
                minPercentage = minPercentageEdit.getText().toString();
                // Strips the sign that the focus listener added, so "50%" is validated and sent as
                // "50".
                minPercentage = minPercentage.replace("%", "");

                boolean cancel = false;
                View focusView = null;

                // Only the first failing check is reported, in this order: empty expiry, no group
                // selected, empty or zero minimum participants, minimum above the count, empty
                // percentage, percentage out of range.
                if (TextUtils.isEmpty(expiryDate)) { // Checks for a valid expiry date
                    expiryEmptyText.setVisibility(View.VISIBLE);
                    focusView = expiryDateTimeEdit;
                    cancel = true;
                } else if (!isAdminSelected && !isCommitteeSelected && !isUnitOwnerSelected && !isResidentSelected) { // Checks if participant is selected
                    pleaseSelectParticipantText.setVisibility(View.VISIBLE);
                    cancel = true;
                } else if (TextUtils.isEmpty(minParticipant) || minParticipant.equals("0")) { // Checks for a minimum participant value
                    participantEmptyText.setVisibility(View.VISIBLE);
                    focusView = minParticipantEdit;
                    cancel = true;
                } else {
                    // Compares against participantCount from the last count response, not against
                    // the text of the total participants field.
                    if (Integer.parseInt(minParticipant) > Integer.parseInt(participantCount)) { // Checks if total participant is exceeded
                        participantExceededText.setVisibility(View.VISIBLE);
                        focusView = minParticipantEdit;
                        cancel = true;
                    } else if (TextUtils.isEmpty(minPercentage)) { // Checks for a minimum percentage
                        minPercentageEdit.setText("");
                        minPercentageEmptyText.setVisibility(View.VISIBLE);
                        focusView = minPercentageEdit;
                        cancel = true;
                    } else if (Long.parseLong(minPercentage) <= 0 || Long.parseLong(minPercentage) > 100) { // Checks if percentage is out of range
                        minPercentageEdit.setText("");
                        invalidPercentageText.setVisibility(View.VISIBLE);
                        focusView = minPercentageEdit;
                        cancel = true;
                    }
                }

                if (cancel) {
                    if (focusView != null) {
                        focusView.requestFocus();
                    }
                } else {
                    // Parses the display text and takes its date, AM/PM marker and 12-hour hour
                    // separately, then converts to a 24-hour hour: 12 AM becomes 0, 12 PM stays 12
                    // and 3 PM becomes 15. The hour is not padded, so 9 AM yields "yyyy-MM-dd
                    // 9:00:00".
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
                    SimpleDateFormat formatterD = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    SimpleDateFormat formatterK = new SimpleDateFormat("a", Locale.ENGLISH);
                    SimpleDateFormat formatterH = new SimpleDateFormat("h", Locale.ENGLISH);
                    try {
                        Date date = formatter.parse(expiryDate);
                        String exp_date = (formatterD.format(date)).toUpperCase();
                        String exp_hour = (formatterK.format(date)).toUpperCase();
                        int hour = Integer.parseInt(formatterH.format(date));

                        Log.d("PollSettingsNewFragment", "expiry:" + expiryDate + " after parse:"  + exp_date + " "+ exp_hour + " " +hour);
                        if (exp_hour.equalsIgnoreCase("PM")) {
                            if (hour != 12) {
                                hour += 12;
                            }
                        } else {
                            if (hour == 12) {
                                hour = 0;
                            }
                        }

                        String afteragain = exp_date + " " + hour + ":00:00";
                        Log.d("PollSettingsNewFragment", "afteragain: " + afteragain);
                        expiryDate = afteragain;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // selectedRecipients goes in the participantTypes parameter position and is
                    // sent as the comma-joined group list.
                    createPoll(pollingTitle, pollingDescription, selectedRecipients, minParticipant, minPercentage, expiryDate, questionList, optionList, totalParticipant);
                }
            }
        });
    }

    /**
     * Binds every view, applies the localized texts, seeds the default groups and starts the count
     * and admin/committee requests.
     */
    public void initViews(View view) {
        adminLayout = (LinearLayout)view.findViewById(R.id.ll_participant_admin);
        adminSelectedLayout = (LinearLayout)view.findViewById(R.id.ll_participant_admin_selected);
        committeeLayout = (LinearLayout)view.findViewById(R.id.ll_participant_committee);
        committeeSelectedLayout = (LinearLayout)view.findViewById(R.id.ll_participant_committee_selected);
        unitOwnerLayout = (LinearLayout)view.findViewById(R.id.ll_participant_unitowner);
        unitOwnerSelectedLayout = (LinearLayout)view.findViewById(R.id.ll_participant_unitowner_selected);
        residentLayout = (LinearLayout)view.findViewById(R.id.ll_participant_resident);
        residentSelectedLayout = (LinearLayout)view.findViewById(R.id.ll_participant_resident_selected);
        dummyLayout = (LinearLayout)view.findViewById(R.id.ll_participant_dummy);
        pollLayout = (LinearLayout)view.findViewById(R.id.ll_poll);
        pollScrollView = (ScrollView)view.findViewById(R.id.sv_poll_setting);
        expiryInputLayout = (TextInputLayout)view.findViewById(R.id.til_poll_expiry);
        totalParticipantInputLayout = (TextInputLayout)view.findViewById(R.id.til_total_participant);
        minParticipantInputLayout = (TextInputLayout)view.findViewById(R.id.til_minimum_participant);
        minPercentageInputLayout = (TextInputLayout)view.findViewById(R.id.til_minimum_percentage);
        expiryDateTimeEdit = (EditText)view.findViewById(R.id.edt_expiry_datetime);
        totalParticipantEdit = (EditText)view.findViewById(R.id.edt_total_participant);
        minParticipantEdit = (EditText)view.findViewById(R.id.edt_minimum_participant);
        minPercentageEdit = (EditText)view.findViewById(R.id.edt_minimum_percentage);
        hostNameText = (TextView)view.findViewById(R.id.tv_host_name);
        participantLabel = (TextView)view.findViewById(R.id.tv_participant);
        pleaseSelectParticipantText = (TextView)view.findViewById(R.id.tv_please_select_participant);
        participantExceededText = (TextView) view.findViewById(R.id.tv_num_participant_exceeded);
        participantEmptyText = (TextView) view.findViewById(R.id.tv_num_participant_empty);
        expiryEmptyText = (TextView) view.findViewById(R.id.tv_poll_expiry_empty);
        minPercentageEmptyText = (TextView) view.findViewById(R.id.tv_minimum_percentage_empty);
        invalidPercentageText = (TextView) view.findViewById(R.id.tv_invalid_percentage);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        backButton = (Button)view.findViewById(R.id.btn_back);
        uploadButton = (Button)view.findViewById(R.id.btn_upload);

        // Set the content to appropriate language
        hostNameText.setText(getResources().getString(R.string.txt_settings));
        expiryInputLayout.setHint(getResources().getString(R.string.txt_poll_expiry));
        participantLabel.setText(getResources().getString(R.string.txt_participants));
        totalParticipantInputLayout.setHint(getResources().getString(R.string.txt_total_num_participants));
        minParticipantInputLayout.setHint(getResources().getString(R.string.txt_min_participant_required));
        minPercentageInputLayout.setHint(getResources().getString(R.string.txt_min_percentage_needed_to_win_poll));

        // Residentowner and resident are selected by default
        participantTypes = new ArrayList<String>();
        participantTypes.add("RESIDENTOWNER");
        participantTypes.add("RESIDENT");

        // Requests the count for the default selection right away, so participantCount is normally
        // set before the first upload.
        updateSelectedRecipients();

        // Admin and committee names are requested each time the view is created.
        fetchAdminsAndCommittee();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(getActivity());

        // Reads the token from the session
        session = new SessionManager(getActivity());
        // The token is only assigned when the session reports a logged-in user; otherwise it stays
        // null.
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> user = session.getUserDetails();
            String companyId = user.get("companyid");
            token = user.get("token");
        }

        // If any data for bundle is found, extract the poll details
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String value = bundle.getString("FRAGMENT_FROM");
            // Argument keys must match the ones the sending fragment uses, including the spelling
            // "pollingTittle".
            pollingTitle = bundle.getString("pollingTittle");
            pollingDescription = bundle.getString("pollingDesc");
            questionList = bundle.getString("questionlist");
            optionList = bundle.getString("optionlist");
            Log.d("PollSettingsNewFragment", "bundle: " +bundle);
        }
    }

    /**
     * Checks network availability first and host reachability second. On either failure it
     * dismisses the shared progress dialog and shows a message, without retrying.
     */
    public void createPoll(String pollingTitle, String pollingDescription, String participantTypes, String minParticipant, String minPercentage, String expiryDate, String questionList, String optionList, String totalParticipant) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new PollSettingsNewFragment.CreatePollTask(this.addPollAction, this.token, pollingTitle, pollingDescription, participantTypes, minParticipant, minPercentage, expiryDate, questionList, optionList, totalParticipant).execute(new Void[0]);
                // Clears the shared CommonUtilities.isLoggedInFlag after the task is launched.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Posts the poll in the background; the success dialog is only shown when the server reports
     * success.
     */
    private class CreatePollTask extends AsyncTask<Void, Void, Void> {
        private final String url, token, titleName, desc, partiType, minParti,minPercent, expiryDate, questionList, optionList, totalParticipant;
        WebServiceClient apiClient = new WebServiceClient();

        CreatePollTask(String action, String token, String titleName, String desc, String partiType, String minParti,String minPercent, String expiryDate, String questionList, String optionList, String totalParticipant) {
            this.url = action;
            this.token = token;
            this.partiType = partiType;
            this.minParti = minParti;
            this.minPercent = minPercent;
            this.expiryDate = expiryDate;
            this.totalParticipant = totalParticipant;

            // Only the free-text fields go through encodeText; the participant list, counts,
            // percentage and date are sent as they are.
            this.titleName = CommonUtilities.encodeText(titleName);
            this.desc = CommonUtilities.encodeText(desc);
            this.questionList = CommonUtilities.encodeText(questionList);
            this.optionList = CommonUtilities.encodeText(optionList);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Replaces the shared request object, so no fields from an earlier request are carried
            // over.
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", this.url);
            apiRequest.putString("sToken", this.token);
            apiRequest.putString("sTitle", this.titleName);
            apiRequest.putString("sDescription", this.desc);
            apiRequest.putString("sParticipant", this.partiType);
            apiRequest.putString("sResponse", this.minParti);
            apiRequest.putString("sWinPercentage", this.minPercent);
            apiRequest.putString("sExpiryDate", this.expiryDate);
            apiRequest.putString("sQuestions", this.questionList);
            apiRequest.putString("sOptions", this.optionList);
            apiRequest.putString("iMaxResponse", this.totalParticipant);

            responseMap = apiClient.send(apiRequest);
            // The response must contain "success". Boolean.parseBoolean treats any string other
            // than "true" (ignoring case) as false.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            String response = String.valueOf(responseMap);
            Log.d("RESPONSE", response);
            if(!isSuccess) {
                Log.e("PollSettingsNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog, which onPostExecute dismisses whatever the
            // outcome.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // A failure is only logged. The user stays on the form with the inputs intact.
            if (isSuccess) {
                showSuccessDialog();
            }
        }
    }

    /**
     * Starts in a loading state and switches to the title and list once the adapter is set. The
     * "[Count]" placeholder in the title is replaced with the list size, so four names give "4".
     */
    private void showParticipantListDialog(String type) {
        View editDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_committee_list, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(editDialog);
        dialogBuilder.setCancelable(false);

        LinearLayout root = editDialog.findViewById(R.id.layout_root);
        ListView listView = editDialog.findViewById(R.id.lv_admin_committee);
        Button btnProceed = editDialog.findViewById(R.id.btn_proceed);
        TextView textTitle = editDialog.findViewById(R.id.tv_title);
        ProgressBar pbLoading = editDialog.findViewById(R.id.pb_dialog);

        textTitle.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        // If anything in this block throws, the dialog stays in its loading state with the list
        // hidden.
        try {
            if (type.equals("ADMIN")) {
                Resources res = getResources();
                String text = res.getString(R.string.txt_list_admins);
                text = text.replace("[Count]", String.valueOf(adminList.size()));
                textTitle.setText(text);

                committeeAdapter = new CommitteeAdapter(getActivity(), adminList, R.layout.list_single_committee_name, new String[]{}, new int[]{});
                listView.setAdapter(committeeAdapter);
                committeeAdapter.notifyDataSetChanged();
            } else if (type.equals("COMMITTEE")) {
                Resources res = getResources();
                String text = res.getString(R.string.txt_list_committee_members);
                text = text.replace("[Count]", String.valueOf(committeeList.size()));
                textTitle.setText(text);

                committeeAdapter = new CommitteeAdapter(getActivity(), committeeList, R.layout.list_single_committee_name, new String[]{}, new int[]{});
                listView.setAdapter(committeeAdapter);
                committeeAdapter.notifyDataSetChanged();
            }

            pbLoading.setVisibility(View.GONE);
            textTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The dialog cannot be cancelled, so this button is the only way to close it.
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses empty from/to arrays, so SimpleAdapter's own binding does nothing and getView fills
     * each row itself.
     */
    public class CommitteeAdapter extends SimpleAdapter {

        public LayoutInflater inflater=null;
        private Context context;
        private class ViewHolder {
            TextView nameText;
        }

        /**
         * Keeps a layout inflater and the context for inflating rows in getView.
         */
        public CommitteeAdapter (Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to){
            super(context,data,resource,from,to);
            ArrayList<? extends Map<String, ?>> responses=new ArrayList<Map<String, ?>>();
            responses= (ArrayList<? extends Map<String, ?>>) data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById only runs
            // when a row is first inflated.
            View vi = convertView;
            PollSettingsNewFragment.CommitteeAdapter.ViewHolder holder=null;

            try {
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_committee_name, null);

                    holder = new PollSettingsNewFragment.CommitteeAdapter.ViewHolder();
                    holder.nameText = (TextView) vi.findViewById(R.id.tv_committee_name);
                    vi.setTag(holder);
                } else
                    holder = (PollSettingsNewFragment.CommitteeAdapter.ViewHolder) vi.getTag();


                HashMap<String, Object> obj = (HashMap<String, Object>) this.getItem(position);
                String name = (String) obj.get("name");

                // Rows are numbered from 1, so position 0 shows "1. " followed by the name.
                int index = position+1;
                holder.nameText.setText(index + ". " + name);
            }catch (Exception e){
                e.printStackTrace();
            }
            return vi;
        }

    }

    /**
     * Uses the same network and host checks and the same failure messages as createPoll.
     */
    public void fetchAdminsAndCommittee() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new PollSettingsNewFragment.FetchCommitteeTask(this.getAdminsAction, this.token).execute(new Void[0]);
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Loads admin and committee names into the fragment's lists. onPostExecute then shows or hides
     * the committee tile.
     */
    private class FetchCommitteeTask extends AsyncTask<Void, Void, Void> {

        private final String token;
        private final String action;
        WebServiceClient apiClient = new WebServiceClient();

        FetchCommitteeTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", this.action);
            apiRequest.putString("sToken", this.token);
            apiRequest.putString("sRequestType", "GET");

            responseMap = apiClient.send(apiRequest);
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            String response = String.valueOf(responseMap);
            Log.d("RESPONSE", response);

            if (isSuccess) {
                try {
                    // Expects "data" to be an array whose elements each hold "admin" and
                    // "committee" arrays of objects with a "name". The names from all elements are
                    // appended in order, and the lists are not cleared first.
                    if (this.action.equals(getAdminsAction)) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);

                            JSONArray jsonArray1 = new JSONArray(jsonObject.get("admin").toString());
                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                                adminName = jsonObject1.getString("name");

                                HashMap<String,Object> admin = new HashMap<String, Object>();
                                admin.put("name", adminName);
                                adminList.add(admin);
                            }

                            JSONArray jsonArray2 = new JSONArray(jsonObject.get("committee").toString());
                            for (int j = 0; j < jsonArray2.length(); j++) {
                                JSONObject jsonObject2= jsonArray2.getJSONObject(j);
                                committeeName = jsonObject2.getString("name");

                                HashMap<String,Object> committee = new HashMap<String, Object>();
                                committee.put("name", committeeName);
                                committeeList.add(committee);
                            }
                        }

                        Log.d("PollSettingsNewFragment", "Admin List: " + adminList.toString());
                        Log.d("PollSettingsNewFragment", "Committe List: " + committeeList.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PollSettingsNewFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PollSettingsNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // isAdded skips UI work if the fragment was detached during the request. An empty
            // committee list hides the committee tile and shows the placeholder layout instead.
            if (isAdded() && isSuccess) {
                try {
                    if (getActivity() != null) {
                        if (committeeList.isEmpty()) {
                            committeeLayout.setVisibility(View.GONE);
                            dummyLayout.setVisibility(View.VISIBLE);
                        } else {
                            committeeLayout.setVisibility(View.VISIBLE);
                            dummyLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hides both participant errors and drops focus from the field and its wrapper.
     */
    private void clearParticipantErrors() {
        participantEmptyText.setVisibility(View.GONE);
        participantExceededText.setVisibility(View.GONE);
        minParticipantEdit.clearFocus();
        minParticipantInputLayout.clearFocus();
    }

    /**
     * Hides only the empty-percentage error; invalidPercentageText stays until the field is
     * edited.
     */
    private void clearPercentageErrors() {
        minPercentageEmptyText.setVisibility(View.GONE);
        minPercentageEdit.clearFocus();
        minPercentageInputLayout.clearFocus();
    }

    /**
     * Uses the same network and host checks as the other request methods. It is called from
     * updateSelectedRecipients on every group change.
     */
    public void fetchRecipientCount(String groupList) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new PollSettingsNewFragment.FetchRecipientCountTask(this.countRecipientAction, this.token, groupList).execute(new Void[0]);
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = this.getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = this.getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Gets the number of recipients for the comma-joined group list and writes it to the total
     * participants field.
     */
    private class FetchRecipientCountTask extends AsyncTask<Void, Void, Void> {

        private final String token;
        private final String action;
        private final String groupList;
        WebServiceClient apiClient = new WebServiceClient();

        FetchRecipientCountTask(String action, String token, String groupList) {
            this.action = action;
            this.token = token;
            this.groupList = groupList;
        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", this.action);
            apiRequest.putString("sToken", this.token);
            apiRequest.putString("sGroupList", this.groupList);
            apiRequest.putString("sRequestType", "GET");

            responseMap = apiClient.send(apiRequest);
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            String response = String.valueOf(responseMap);
            Log.d("RESPONSE", response);

            if (isSuccess) {
                try {
                    if (this.action.equals(countRecipientAction)) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // participantCount keeps only the last element's value: elements with
                        // counts "10" and "25" leave "25".
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);

                            participantCount = jsonObject.getString("count");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PollSettingsNewFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PollSettingsNewFragment", "Fail to catch json data. ");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the form cannot be used mid-request. The content view is set
            // after show() so that it replaces the layout the progress dialog installs when it is
            // first created.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // The field filled here is the text that upload later sends as iMaxResponse.
            if (isAdded() && isSuccess) {
                totalParticipantEdit.setText(participantCount);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Joins the group codes with commas in selection order: ["RESIDENTOWNER", "RESIDENT"] gives
     * "RESIDENTOWNER,RESIDENT". An empty list gives ",". The join is followed by a count request,
     * so every toggle hits the server.
     */
    private void updateSelectedRecipients() {
        selectedRecipients = "";

        if (participantTypes.size() > 0) {
            for (int i = 0; i < participantTypes.size(); i++) {
                String value = participantTypes.get(i);
                if (i == participantTypes.size() - 1) {
                    selectedRecipients += value;
                } else {
                    selectedRecipients += value + ",";
                }
            }
        } else {
            selectedRecipients = ",";
        }

        fetchRecipientCount(selectedRecipients);
        Log.d("PollSettingsNewFragment", "Selected Recipient: " + selectedRecipients);
    }

    /**
     * Pops the entry at index 1 and everything above it, leaving only the entry at index 0.
     */
    private void popToSecondEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pops the entry at index 0 and everything above it, which empties the back stack.
     */
    private void popToFirstEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
