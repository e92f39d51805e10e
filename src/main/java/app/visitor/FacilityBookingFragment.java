/*
 * Android fragment that lets a logged-in resident pick a facility, a date and one or more court
 * time slots, then submit a booking. onCreate reads the session and the caller's arguments and
 * starts FacilityLoadTask and UserLoadTask. FacilityLoadTask fills facilityList and
 * facilityNameArray; the spinner puts a hint at position 0, so list index equals spinner position
 * minus one throughout. Choosing a date or a facility leads to loadSlots, which may move the date
 * forward to the advance-booking floor and checks the close day before SlotLoadTask rebuilds the
 * court cards and checkboxes that feed selectedSlotIdList and selectedSlotNames. The book button
 * validates the form, checks the maintenance window and runs BookingTask, whose success dialog
 * rebuilds the back stack according to fragmentFrom; all tasks share requestBuilder, responseMap,
 * success and dataArray.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.favourite.CalendarDetailsFragment;
import app.visitor.favourite.MyBookingFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.DateUtils3;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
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

public class FacilityBookingFragment extends Fragment {
    /**
     * Created in onCreate and used only by SlotLoadTask; the other tasks show the progress dialog
     * held by CommonUtilities instead.
     */
    ProgressDialog progressDialog;

    //Fields
    private ScrollView facilityScroll;
    /**
     * Holds whichever result dialog (success, maintenance or failure) was created last; each OK
     * button dismisses it through this field.
     */
    private AlertDialog dialog;
    private CheckBox slotCheckBox;
    private EditText bookingDateField, nameField, unitNoField;
    private Spinner facilitySpinner;
    private Button bookButton;
    private ImageButton backButton;
    private TextView hostNameView, facilityErrorView, noBookingText, errorDateView, errorSlotView, slotNameView, noSlotsMessage;
    private LinearLayout facilityLayout, noSlotsLayout, slotsParent;
    private RelativeLayout noBookingLayout;

    //Instance of session manager
    SessionManager session;
    /**
     * Shared by every task: FacilityLoadTask, SlotLoadTask and BookingTask add their keys to
     * whichever instance is current, while UserLoadTask first replaces it with a new instance.
     */
    private MultipartParams requestBuilder = new MultipartParams();
    /**
     * Last server response received by any task; each task reads it inside its own doInBackground
     * right after sending.
     */
    private HashMap<String, Object> responseMap;
    /**
     * One map per bookable facility, with keys id, name, closeday, advancbookingday, allowToBook,
     * Maintenence, MaintenenceStart and MaintenenceEnd. Entry i belongs to spinner position i + 1
     * because position 0 is the hint.
     */
    ArrayList<HashMap<String, Object>> facilityList = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per court, with keys courtid, courtname and slotcount, plus slotidN, slotnameN and
     * isNextDayN for N from 0 to slotcount - 1. Cleared and refilled by each SlotLoadTask.
     */
    ArrayList<HashMap<String, Object>> slotList = new ArrayList<HashMap<String, Object>>();
    /**
     * Parallel to selectedSlotNames: the id and the name of one ticked checkbox share the same
     * index, which is how unticking removes both.
     */
    private ArrayList<Integer> selectedSlotIdList = new ArrayList<>();
    private ArrayList<String> selectedSlotNames = new ArrayList<>();
    //Declarations
    private Boolean success;
    private JSONArray dataArray;
    /**
     * Checkbox containers, one per court, indexed like slotList and replaced on every SlotLoadTask
     * so the expand and collapse icons can reach them.
     */
    private LinearLayout[] slotCheckboxParents;
    /**
     * The hint followed by the names of bookable facilities. It stays null until FacilityLoadTask
     * succeeds, and both setupFacilitySpinner and restoreSelectedFacility read it.
     */
    private String[] facilityNameArray = null;
    /**
     * fragmentFrom decides where the facility id and close day come from: "CustomFacilityAdapter"
     * uses the bundle values, while the four calendar and booking callers read facilityList. The
     * main* fields are filled by showMaintenanceInfo and compared in isSlotAvailable.
     */
    private String token, userId, unitNoValue, facilityName, facilityItemId, facilityItemName, userName, unitName, closeDayName, advanceBookingDays = "", selectedDateArg = "", fragmentFrom = "", courtId, courtName,
            slotId, slotName, selectedSlotIds, enableBooking, bookingDate, bookerName, unitNo, slotError, errorMessage, maxAdvanceDays, rootFragment = "", monthName, closeDayItem,
            selectedDate, selectedDay, allowToBook, maintenanceFlag = "", maintenanceStartValue = "", maintenanceEndValue = "", mainStartDate = "", mainEndDate = "", mainStartTime = "", mainEndTime = "";
    /**
     * month is zero-based, as the DatePicker supplies it. closeDayNumber uses the dayOfWeekToInt
     * scale, where 1 is Sunday, 7 is Saturday and 0 means no close day.
     */
    private int facilityId, day, month, year, closeDayNumber;
    /**
     * Sent as iLastId together with a limit of 20 in the facility request; it is not changed
     * anywhere in this class.
     */
    int lastFacilityId = 0;
    /**
     * A single flag shared by the toggle icon of every court card; each tap flips it whichever
     * court was tapped.
     */
    private Boolean slotsExpanded = true;
    /**
     * List form of facilityNameArray; the array is copied from it, and indexOf on it finds the
     * spinner position that preselects the caller's facility.
     */
    private ArrayList<String> facilityNames = new ArrayList<>();
    private String facilityToSelect = "";
    private ImageView[] moreDetailIcons;

    //Actions
    private String facilitiesAction = "getFacilities", userAction = "getUser2", slotAvailableAction = "getFacilityAvailableSlot", bookAction = "addBookFacility3";

    /**
     * Runs when the user confirms a date: it writes the date text, checks the facility's close day
     * and, if the day is open, updates the maintenance window and loads slots. Nothing after the
     * text update runs while the spinner is still on the hint.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int setYear, int setMonth, int setDay) {
            Calendar c = Calendar.getInstance();
            year = setYear;
            month = setMonth;
            day = setDay;

            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            // DatePicker months are zero-based, so 1 is added before asking for the month name;
            // January arrives as 0 and is passed as 1.
            monthName = DateUtils2.getMonthName((month + 1));

            // Day 5 becomes "05" through formatTwoDigits, and the year is printed unchanged
            // because it is never below 10. The trailing space is harmless later:
            // SimpleDateFormat.parse ignores text after the match, and isSlotAvailable trims.
            bookingDateField.setText(formatTwoDigits(day) + "-" + monthName + "-" + formatTwoDigits(year) + " ");

            String dayName = new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(year, month, day - 1));
            int selectedDayNumber = dayOfWeekToInt(dayName);
            String currentdate = bookingDateField.getText().toString();
            int selectedFacilityPosition = facilitySpinner.getSelectedItemPosition();
            // Position 0 is the hint row, so slot loading waits until a real facility is chosen.
            if (!currentdate.equals("") && selectedFacilityPosition != 0) {

                if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                    // A facility passed in by the caller carries its close day in the bundle; for
                    // every other caller it comes from facilityList below.
                    closeDayNumber = dayOfWeekToInt(closeDayName);
                } else if (fragmentFrom.equalsIgnoreCase("MyBookingFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")
                        || fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                    closeDayNumber = dayOfWeekToInt(facilityList.get(selectedFacilityPosition - 1).get("closeday").toString());
                }
                Calendar futureCalendar = Calendar.getInstance();
                futureCalendar.add(Calendar.DATE, Integer.parseInt(facilityList.get(selectedFacilityPosition - 1).get("advancbookingday").toString()));
                SimpleDateFormat toDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                String dateinput = toDate.format(futureCalendar.getTime());

                // The booking goes ahead unless both day numbers are known and equal. A 0 from
                // dayOfWeekToInt, meaning no close day or an unknown name, never blocks the date.
                if (selectedDayNumber == 0 || closeDayNumber == 0 || selectedDayNumber != closeDayNumber) {
                    facilityErrorView.setVisibility(View.GONE);
                    errorDateView.setVisibility(View.GONE);

                    String facilityid = "0";
                    String advancebooking = "0";

                    if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {

                        facilityid = String.valueOf(facilityId);
                        advancebooking = advanceBookingDays;
                    } else if (fragmentFrom.equalsIgnoreCase("MyBookingFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")
                            || fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {

                        int position = selectedFacilityPosition;
                        facilityid = facilityList.get(position - 1).get("id").toString();
                        advancebooking = facilityList.get(position - 1).get("advancbookingday").toString();
                        maxAdvanceDays = advancebooking;
                    }
                    // Spinner position minus one turns the row into a facilityList index; the
                    // maintenance fields must be refreshed before the book button calls
                    // isSlotAvailable.
                    showMaintenanceInfo(selectedFacilityPosition - 1);
                    loadSlots(Integer.parseInt(facilityid), currentdate, advancebooking);
                } else {
                    // On the close day the slot list is hidden and no slot request is sent.
                    slotsParent.setVisibility(View.GONE);
                    noSlotsLayout.setVisibility(View.VISIBLE);
                    noSlotsMessage.setText(getResources().getString(R.string.txt_facility_close));
                }
            }
        }
    };

    /**
     * Shows a modal that cannot be cancelled and confirms the booking. Its OK button sends the
     * user to a screen that depends on fragmentFrom and rootFragment.
     */
    private void showBookingSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_action_success, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutAlertRoot = view.findViewById(R.id.layout_root);
        Button btnOKAction = view.findViewById(R.id.btn_ok);
        TextView textViewMsg = view.findViewById(R.id.tv_msg);

        try {
            textViewMsg.setText(getResources().getString(R.string.txt_booking_success));

        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape and margins show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
        btnOKAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                MyBookingFragment myBookingFragment = new MyBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                //This will remove current fragment and will load fragment based on caller fragment
                if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                    // popBackStackTo(1) keeps the bottom entry and removes everything above it,
                    // then MyBookingFragment is pushed as a new entry.
                    popBackStackTo(1);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, myBookingFragment);
                    ft.addToBackStack("FacilityBookingFragment");
                    ft.commit();
                } else if (fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {

                    // Clears the whole stack and reopens CalendarDetailsFragment with the date and
                    // day this fragment received, so the calendar view shows the new booking.
                    popBackStackTo(0);

                    Fragment fragment = new CalendarDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("selectedDate", selectedDate);
                    bundle.putString("selectedDay", selectedDay);
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack("FacilityBookingFragment");
                    ft.commit();


                } else if (fragmentFrom.equalsIgnoreCase("MyCalendarFragment") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                    popBackStackTo(0);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, myBookingFragment);
                    ft.addToBackStack("FacilityBookingFragment");
                    ft.commit();

                } else {
                    // From these two menu roots the stack is cleared completely. Any other caller
                    // keeps the bottom entry, and the replacement is not added to the back stack.
                    if (rootFragment.equalsIgnoreCase("MoreResidenceMenuFragment") || rootFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                        popBackStackTo(0);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.frame_container, myBookingFragment);
                        ft.addToBackStack("FacilityBookingFragment");
                        ft.commit();
                    } else {
                        popBackStackTo(1);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.frame_container, myBookingFragment);
                        ft.commit();
                    }
                }

            }
        });

    }

    /**
     * Shown by the book button when isSlotAvailable rejects the chosen date or slots because they
     * overlap the facility's maintenance window.
     */
    private void showMaintenanceDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutAlertRoot = view.findViewById(R.id.layout_root);
        Button btnOKAction = view.findViewById(R.id.btn_ok);
        TextView textViewMsg = view.findViewById(R.id.tv_msg);

        try {
            textViewMsg.setText("Maintenance in progress.");
        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
        btnOKAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Needs facilityNameArray to be filled, so it runs only from FacilityLoadTask.onPostExecute.
     * The listener is attached before the adapter; the initial selection of the hint row is then
     * ignored by the position check.
     */
    public void setupFacilitySpinner() {

        facilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String currentDate = bookingDateField.getText().toString();
                // Choosing a facility loads slots only if a date is already in the field.
                // Otherwise the date listener does it once a date is picked.
                if (!currentDate.equals("") && position != 0) {

                    facilityErrorView.setVisibility(View.GONE);
                    errorDateView.setVisibility(View.GONE);

                    String facilityid = "0";
                    String advancebooking = "0";

                    if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {

                        facilityid = String.valueOf(facilityId);
                        advancebooking = advanceBookingDays;
                    } else if (fragmentFrom.equalsIgnoreCase("MyBookingFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")
                            || fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                        int selectedFacility = position;
                        facilityid = facilityList.get(selectedFacility - 1).get("id").toString();
                        advancebooking = facilityList.get(selectedFacility - 1).get("advancbookingday").toString();
                        maxAdvanceDays = advancebooking;
                    }
                    // Refreshes the maintenance window for the newly chosen facility before slots
                    // load, so a later booking check uses the right facility's dates.
                    showMaintenanceInfo(position - 1);
                    loadSlots(Integer.parseInt(facilityid), currentDate, advancebooking);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, facilityNameArray) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;
                // In the open drop-down the hint row is replaced by a zero-height hidden TextView,
                // so it cannot be picked there but still shows as the closed spinner's text.
                if (position == 0) {
                    // Hide the hint item in the drop down list
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // A null convertView forces a fresh row, so the hidden hint view is never
                    // recycled into a real item.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };


        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //attaching data adapter to spinner
        facilitySpinner.setAdapter(dataAdapter);
    }

    /**
     * Opens on today and limits the range from today plus the advance-booking days up to one year
     * ahead. For example, today being the 10th with "3" sets the minimum to the 13th; Calendar is
     * lenient, so the 30th plus 3 rolls into the next month.
     */
    protected Dialog createDatePickerDialog() {
        DatePickerDialog dpd = null;
        Calendar cal = Calendar.getInstance();
        try {
            int d_year = cal.get(Calendar.YEAR);
            int d_month = cal.get(Calendar.MONTH);
            int d_day = cal.get(Calendar.DAY_OF_MONTH);

            dpd = new DatePickerDialog(getActivity(), dateSetListener, d_year, d_month, d_day);

            DatePicker datePicker = dpd.getDatePicker();

            // The bundle's advanceBookingDays takes precedence; maxAdvanceDays, set from the
            // selected facility, is used only when the bundle gave none.
            if (!TextUtils.isEmpty(advanceBookingDays) && !advanceBookingDays.equalsIgnoreCase("")) {

                if (advanceBookingDays.equalsIgnoreCase("0")) {

                    // Subtracting one second keeps the current moment selectable, so today stays
                    // allowed when no advance days are needed.
                    datePicker.setMinDate(System.currentTimeMillis() - 1000);
                } else {
                    Calendar c = Calendar.getInstance();
                    c.set(d_year, d_month, Integer.parseInt(advanceBookingDays) + d_day);
                    datePicker.setMinDate(c.getTimeInMillis());
                }

            } else if (!TextUtils.isEmpty(maxAdvanceDays) && !maxAdvanceDays.equalsIgnoreCase("")) {

                if (maxAdvanceDays.equalsIgnoreCase("0")) {

                    datePicker.setMinDate(System.currentTimeMillis() - 1000);
                } else {
                    Calendar c = Calendar.getInstance();
                    c.set(d_year, d_month, Integer.parseInt(maxAdvanceDays) + d_day);
                    datePicker.setMinDate(c.getTimeInMillis());
                }
            } else {
                datePicker.setMinDate(System.currentTimeMillis() - 1000);
            }
            Calendar c = Calendar.getInstance();
            // Adding 12 to the month relies on Calendar's lenient rollover, so March moves to
            // March of next year.
            c.set(d_year, d_month + 12, d_day);
            datePicker.setMaxDate(c.getTimeInMillis());

        } catch (Exception ex) {
            // Any exception while setting limits, such as a non-numeric advance-day string, falls
            // back to a dialog on today's date with no limits.
            dpd = new DatePickerDialog(getActivity(), dateSetListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));

        }

        return dpd;
    }

    /**
     * Only when the caller is FacilityBookingDetailsFragment, it selects the spinner row whose
     * text matches facilityName ignoring case. If several match, the last one wins, and the loop
     * bound equals the adapter's item count.
     */
    public void restoreSelectedFacility() {
        //This method will restore the previous selected facility when it navigate from other fragment
        if (fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
            facilityToSelect = facilityName;
            for (int i = 0; i < facilityNameArray.length; i++) {
                String text = facilitySpinner.getItemAtPosition(i).toString();
                if (text.equalsIgnoreCase(facilityToSelect)) {
                    facilitySpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Wires keyboard hiding, back navigation, the date picker and the booking button; it needs
     * bindViews to have run first.
     */
    public void setupListeners() {

        facilityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets scrolling and child clicks go on after the keyboard is
                // hidden.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        facilityScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        unitNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        bookingDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one entry, which returns to the screen that opened this form.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        bookingDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selectedFacilityPosition = facilitySpinner.getSelectedItemPosition();

                // The date limits depend on the chosen facility's advance days, so the picker
                // opens only after a real facility is selected.
                if (selectedFacilityPosition != 0) {

                    Dialog tpd = createDatePickerDialog();
                    tpd.show();

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                // Disables the button for two seconds so a double tap cannot start two
                // BookingTasks for the same slots.
                bookButton.setEnabled(false);
                bookButton.postDelayed(() -> bookButton.setEnabled(true), 2000);
                //Error alert
                facilityErrorView.setVisibility(View.GONE);
                errorDateView.setVisibility(View.GONE);
                errorSlotView.setVisibility(View.GONE);
                nameField.setError(null);
                unitNoField.setError(null);
                boolean cancel = false;
                View focus = null;
                boolean facility = false;
                boolean slot = false;
                boolean date = false;

                bookerName = nameField.getText().toString();
                unitNo = unitNoField.getText().toString();
                bookingDate = bookingDateField.getText().toString();
                int selectedFacilityPosition = facilitySpinner.getSelectedItemPosition();

                // The checks run in form order and stop at the first failure: facility, unit
                // number, name, date, then at least one slot.
                if (selectedFacilityPosition == 0) {
                    facility = true;
                    cancel = true;
                    focus = facilitySpinner;
                } else if (TextUtils.isEmpty(unitNo)) {
                    unitNoField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    cancel = true;
                    focus = unitNoField;
                } else if (TextUtils.isEmpty(bookerName)) {
                    nameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    cancel = true;
                    focus = nameField;
                } else if (TextUtils.isEmpty(bookingDate)) {
                    cancel = true;
                    focus = bookingDateField;
                    date = true;

                } else if (selectedSlotIdList.size() == 0) {
                    cancel = true;
                    focus = slotsParent;
                    slot = true;
                }

                Log.d("FacilityBookingFragment", "focus: " + focus);
                // Check for a valid  field.
                if (cancel) {
                    // There was an error; don't attempt send booking and focus the first form field with an error.
                    if (focus != null) {
                        // Facility, slot and date errors appear in their own TextViews because
                        // those widgets cannot show setError; unit number and name errors move
                        // focus to the field that holds the message.
                        if (facility) {
                            facilityErrorView.setVisibility(View.VISIBLE);
                        } else if (slot) {
                            errorSlotView.setVisibility(View.VISIBLE);
                        } else if (date) {
                            errorDateView.setVisibility(View.VISIBLE);
                        } else {
                            focus.requestFocus();
                        }


                    }
                } else {
                    selectedSlotIds = "";
                    // The maintenance check runs before any request is built, so slots that clash
                    // with maintenance never reach the server.
                    if (isSlotAvailable(selectedSlotNames)) {
                        // Join the selected slot ids with commas
                        for (int x = 0; x < selectedSlotIdList.size(); x++) {
                            selectedSlotIds = selectedSlotIds + selectedSlotIdList.get(x).toString();
                            if (x != selectedSlotIdList.size() - 1) {
                                selectedSlotIds = selectedSlotIds + ",";
                            }
                        }

                        if (CommonUtilities.isNetworkAvailable(getActivity())) {

                            if (CommonUtilities.isHostReachable()) {
                                Log.d("FacilityBookingFragment", "idslot: " + selectedSlotIds);
                                int facilityID = 0;
                                // Follows the same rule as slot loading: the bundle id for
                                // "CustomFacilityAdapter", otherwise the id of the selected
                                // facilityList entry.
                                if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                                    facilityID = facilityId;
                                } else if (fragmentFrom.equalsIgnoreCase("MyBookingFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")
                                        || fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                                    int selectedFacilityItem = selectedFacilityPosition;
                                    facilityID = Integer.parseInt(facilityList.get(selectedFacilityItem - 1).get("id").toString());

                                }
                                new BookingTask(bookAction, token, facilityID, bookingDate, selectedSlotIds).execute();
                                CommonUtilities.isLoggedInFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String loss_connection = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showCommonDialog(getActivity(), loss_connection, false);
                            }

                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String no_internet = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showCommonDialog(getActivity(), no_internet, false);

                        }
                    } else {
                        showMaintenanceDialog();
                    }
                }
            }
        });

    }

    /**
     * Takes a facilityList index (spinner position minus one). When the facility is flagged "Y",
     * it splits the "dd MMM yyyy hh:mm a" start and end values into an upper-case "dd-MMM-yyyy"
     * date that matches the date field's text and an "hh:mm a" time.
     */
    private void showMaintenanceInfo(int selectedFacilityPosition) {
        String checkmaintenance = facilityList.get(selectedFacilityPosition).get("Maintenence").toString();
        String checkmainstartdate = facilityList.get(selectedFacilityPosition).get("MaintenenceStart").toString();
        String checkmainEnddate = facilityList.get(selectedFacilityPosition).get("MaintenenceEnd").toString();

        if (checkmaintenance.equalsIgnoreCase("Y")) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

            try {
                // An empty start or end string leaves that half of the window as it was; a
                // ParseException is only printed.
                if (checkmainstartdate != null && !checkmainstartdate.equalsIgnoreCase("")) {
                    Date mainstartDate = sdf.parse(checkmainstartdate);
                    mainStartDate = sdf2.format(mainstartDate).toUpperCase();
                    mainStartTime = sdf1.format(mainstartDate).toUpperCase();
                }
                if (checkmainEnddate != null && !checkmainEnddate.equalsIgnoreCase("")) {
                    Date mainEndDate = sdf.parse(checkmainEnddate);
                    this.mainEndDate = sdf2.format(mainEndDate).toUpperCase();
                    mainEndTime = sdf1.format(mainEndDate).toUpperCase();
                }
                Log.d("FacilityBookingFragment", "mainstartdate: " + mainStartDate + " mainstarttime: " + mainStartTime);
                Log.d("FacilityBookingFragment", "mainenddate: " + mainEndDate + " mainendtime: " + mainEndTime);

            } catch (ParseException e) {
                e.printStackTrace();
            }


        }


    }

    /**
     * Pads single digits with a leading zero: 7 gives "07", and 12 stays "12".
     */
    private static String formatTwoDigits(int value) {
        return (value >= 10) ? String.valueOf(value) : "0" + String.valueOf(value);
    }

    /**
     * Does nothing when the session is not logged in. Otherwise it reads the user details and the
     * caller's bundle, then starts the facility and user requests if the network and host are
     * reachable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // Session class instance
        session = new SessionManager(getActivity());


        //Validate session
        if (session.isLoggedIn()) {
            session.checkLogin();

            //Get user data from session
            HashMap<String, String> user = session.getUserDetails();
            //Get token
            token = user.get("token");
            userId = user.get("userid");
            String companyId = user.get("companyid");
            unitNoValue = user.get("unitno");

            //Get arguments passed from previous fragment before using it
            Bundle bundle = this.getArguments();
            if (bundle != null) {

                // The bundle's id, close day and advance days are used only when fragmentFrom is
                // "CustomFacilityAdapter"; other callers take these values from the loaded
                // facility list.
                facilityId = bundle.getInt("id");
                //This is the name selected from previous fragment, so it will be set as default selected item
                facilityName = bundle.getString("name");
                String facilityType = bundle.getString("type");
                closeDayName = bundle.getString("closeday");
                advanceBookingDays = bundle.getString("advancbookingday");
                String autoApproval = bundle.getString("autoapproval");
                rootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
                fragmentFrom = bundle.getString("fragment_from");
                // Only the calendar details caller passes a preset date (SELECTED_DATE) and the
                // date and day needed to return there after booking.
                if (fragmentFrom.equalsIgnoreCase("MyCalendarDetails")) {
                    selectedDateArg = bundle.getString("SELECTED_DATE");
                    selectedDate = bundle.getString("selected_date");
                    selectedDay = bundle.getString("selected_day");

                }

                Log.d("FacilityBookingFragment", "bundle: " + bundle);
            }
            //Load method based on internet connection status
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    //Get facility data
                    new FacilityLoadTask(facilitiesAction, token, lastFacilityId, 20, "").execute();

                    //Get logged in user data
                    new UserLoadTask(userAction, token, userId).execute();
                    CommonUtilities.isLoggedInFlag = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String loss_connection = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), loss_connection, false);
                }

            } else {
                String no_internet = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), no_internet, true);
            }

        }


    }

    /**
     * Looks up every view and sets the starting state: the slot list is hidden, and a prompt to
     * choose a date is shown with the unit number taken from the session.
     */
    public void bindViews(View view) {
        hostNameView = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        facilitySpinner = view.findViewById(R.id.spin_facility);
        bookButton = view.findViewById(R.id.btn_book);
        bookingDateField = view.findViewById(R.id.edt_booking_date);
        nameField = view.findViewById(R.id.edt_name);
        unitNoField = view.findViewById(R.id.edt_unit_no);
        facilityLayout = view.findViewById(R.id.ll_facility);
        facilityScroll = view.findViewById(R.id.sv_facility);
        slotsParent = view.findViewById(R.id.linear_slots_parent);
        noSlotsLayout = view.findViewById(R.id.linear_no_slots);
        noSlotsMessage = view.findViewById(R.id.tv_no_slots_msg);
        noBookingLayout = view.findViewById(R.id.rl_no_booking);
        noBookingText = view.findViewById(R.id.tv_no_booking);
        facilityErrorView = view.findViewById(R.id.tv_error_select_facility);
        errorDateView = view.findViewById(R.id.tv_error_select_date);
        errorSlotView = view.findViewById(R.id.tv_error_select_slot);

        hostNameView.setText(getResources().getString(R.string.txt_facility_booking));
        unitNoField.setText(unitNoValue);
        slotsParent.setVisibility(View.GONE);
        noSlotsLayout.setVisibility(View.VISIBLE);
        noSlotsMessage.setText(getResources().getString(R.string.txt_no_booking_date_selected));
    }

    /**
     * bindViews must run before setupListeners because the listeners attach to the bound views;
     * the spinner is set up later, when FacilityLoadTask finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_facility_booking, container, false);

        // Bind views
        bindViews(rootView);

        //Listeners
        setupListeners();


        return rootView;
    }

    /**
     * On the maintenance start date, any slot that starts or ends after the start time is
     * rejected; for example, a 02:00 PM start rejects "01:00 PM-03:00 PM" but allows "10:00
     * AM-12:00 PM". On the end date, a slot starting before the end time is rejected. Days
     * strictly between the two are rejected through isDateInMaintenance.
     */
    private boolean isSlotAvailable(ArrayList<String> slotNames) {
        String bookingDate = bookingDateField.getText().toString().trim();

        if (bookingDate.equalsIgnoreCase(mainStartDate) || bookingDate.equalsIgnoreCase(mainEndDate)) {

            for (int x = 0; x < slotNames.size(); x++) {
                // Slot names are split at "-" into a start and end time in "hh:mm a" form. A slot
                // whose text fails to parse is skipped by the catch and does not block the
                // booking.
                String slotstarttime = (slotNames.get(x).split("-")[0]);
                String slotendtime = (slotNames.get(x).split("-")[1]);
                SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                try {
                    Date startTime = format.parse(mainStartTime);
                    Date endTime = format.parse(mainEndTime);

                    Date originalslotstartTime = format.parse(slotstarttime);
                    Date originalslotendTime = format.parse(slotendtime);


                    // When the start and end dates are the same day, only this branch runs, so
                    // only the start-time rule applies.
                    if (bookingDate.equalsIgnoreCase(mainStartDate)) {

                        if (originalslotstartTime.after(startTime) || originalslotendTime.after(startTime)) {

                            return false;

                        }
                    } else if (bookingDate.equalsIgnoreCase(mainEndDate)) {
                        // With an 11:00 AM end, "10:00 AM-12:00 PM" is rejected because it starts
                        // before the end, while "11:00 AM-12:00 PM" passes both checks.
                        if (originalslotstartTime.before(endTime)) {
                            return false;
                        } else {
                            if (originalslotendTime.before(endTime)) {
                                return false;
                            }
                        }
                    }


                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }


            return true;
        } else if (isDateInMaintenance(bookingDate)) {
            return false;
        } else {
            return true;
        }


    }

    /**
     * Uses strict after and before, so the start and end days themselves return false; those two
     * days are judged by time in isSlotAvailable. For a start on the 10th and an end on the 12th,
     * only the 11th returns true.
     */
    private boolean isDateInMaintenance(String inputDate) {
        Date compareInputDate = DateUtils3.parseDate("dd-MMM-yyyy", inputDate);
        Date compareStartDate = DateUtils3.parseDate("dd-MMM-yyyy", mainStartDate);
        Date compareEndDate = DateUtils3.parseDate("dd-MMM-yyyy", mainEndDate);

        return compareInputDate.after(compareStartDate) && compareInputDate.before(compareEndDate);

    }

    /**
     * Maps an English three-letter day name, ignoring case, to Calendar.DAY_OF_WEEK numbering,
     * with Sunday as 1 and Saturday as 7. "-" and any unknown text give 0, which callers treat as
     * no close day.
     */
    public int dayOfWeekToInt(String day) {
        int selectedItem;
        switch (day.toUpperCase()) {

            case "MON":
                selectedItem = 2;
                break;
            case "TUE":
                selectedItem = 3;
                break;
            case "WED":
                selectedItem = 4;
                break;
            case "THU":
                selectedItem = 5;
                break;
            case "FRI":
                selectedItem = 6;
                break;
            case "SAT":
                selectedItem = 7;
                break;
            case "SUN":
                selectedItem = 1;
                break;
            case "-":
            default:
                selectedItem = 0;

        }

        return selectedItem;
    }

    /**
     * Pops the entry at the given index and everything above it; index 0 clears the whole stack.
     * getBackStackEntryAt needs the index to be below the entry count.
     */
    private void popBackStackTo(int position) {
        //Pops the back stack up to and including the entry at the given position
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(position).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * If advance days are set and not "0", a date earlier than today plus those days is replaced
     * in the field by that earliest date, and its weekday is checked against the close day. It
     * then requests slots for whatever the field now holds.
     */
    public void loadSlots(int facilityId, String currentDate, String maxAdvanceBookingDays) {

        String bookingDate = currentDate;
        SimpleDateFormat sdformat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.ENGLISH);

        int dayNumber = 0;

        if (!bookingDate.equalsIgnoreCase("")) {
            Log.d("FacilityBookingFragment", "book date: " + bookingDate);

            if (!TextUtils.isEmpty(maxAdvanceBookingDays)
                    && !maxAdvanceBookingDays.equalsIgnoreCase("")
                    && !maxAdvanceBookingDays.equalsIgnoreCase("0")) {

                String currentavailabledate = "";

                Calendar futureCalendar = Calendar.getInstance();
                // With maxAdvanceBookingDays "3", the earliest bookable date is today plus three
                // days, formatted as "dd-MMM-yyyy".
                futureCalendar.add(Calendar.DATE, Integer.parseInt(maxAdvanceBookingDays));
                currentavailabledate = sdformat.format(futureCalendar.getTime());

                Log.d("FacilityBookingFragment", "currentavailabledate: " + currentavailabledate);

                try {
                    Date currentavabileDate = sdformat.parse(currentavailabledate);
                    Date bookDate = sdformat.parse(bookingDate);

                    Log.d("FacilityBookingFragment", "is before: " + bookDate.before(currentavabileDate));
                    // Moves an earlier choice forward to the earliest allowed date; a later choice
                    // is left unchanged.
                    if (bookDate.before(currentavabileDate)) {
                        bookingDateField.setText(currentavailabledate.toUpperCase(Locale.ENGLISH));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    // Parses the field rather than the argument, because the line above may have
                    // just rewritten it.
                    Date originalDate = sdformat.parse(bookingDateField.getText().toString());
                    String dayName = format.format(originalDate);
                    dayNumber = dayOfWeekToInt(dayName);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int selectedFacilityPosition = facilitySpinner.getSelectedItemPosition();

                if (!currentavailabledate.equals("") && selectedFacilityPosition != 0) {

                    if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                        closeDayNumber = dayOfWeekToInt(closeDayName);
                    } else if (fragmentFrom.equalsIgnoreCase("MyBookingFragment") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment") ||
                            fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                        closeDayNumber = dayOfWeekToInt(facilityList.get(selectedFacilityPosition - 1).get("closeday").toString());
                    }

                }


            }

        }

        // dayNumber stays 0 when advance days are empty or "0", so in that case this check never
        // blocks. The date listener has already compared the close day before calling here.
        if (dayNumber != 0 && closeDayNumber != 0 && dayNumber == closeDayNumber) {

            slotsParent.setVisibility(View.GONE);
            noSlotsLayout.setVisibility(View.VISIBLE);
            noSlotsMessage.setText(getResources().getString(R.string.txt_facility_close));

        } else {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {

                    // Reads the field again so the request uses the date that may have been moved
                    // forward.
                    String selectedDate = bookingDateField.getText().toString();

                    new SlotLoadTask(slotAvailableAction, token, facilityId, selectedDate).execute();
                    CommonUtilities.isLoggedInFlag = false;

                } else {
                    CommonUtilities.dismissProgressDialog();
                    String loss_connection = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), loss_connection, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String no_internet = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), no_internet, false);
            }

        }

    }

    /**
     * Fetches the facility list with the given last id, limit and keyword. It builds the spinner
     * data in the background and sets up the form on the UI thread.
     */
    private class FacilityLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient request = new WebServiceClient();

        private final String action, token, keyword;
        private final int lastId, limit;

        FacilityLoadTask(String action, String token, int lastId, int limit, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;

        }

        @Override
        protected Void doInBackground(Void... args) {

            requestBuilder.putString("sAction", action);
            requestBuilder.putString("sToken", token);
            requestBuilder.putInt("iLastId", lastId);
            requestBuilder.putInt("iLimit", limit);
            requestBuilder.putString("sKeyword", keyword);

            responseMap = request.send(requestBuilder);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
            // other value counts as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            // if success, the response carries the requested data
            if (success) {
                try {
                    // Compares references: it matches because onCreate passes the facilitiesAction
                    // field itself as the action.
                    if (action == facilitiesAction) {

                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // The hint goes first so that spinner position 0 is never a facility.
                        facilityNames.add(getResources().getString(R.string.txt_please_select));


                        // Starts at 1 for the hint and counts each kept facility, so the array
                        // ends up the same size as facilityNames.
                        int counter = 1;
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataJson = dataArray.getJSONObject(i);

                            facilityItemId = dataJson.getString("id");
                            facilityItemName = dataJson.getString("name");
                            closeDayItem = dataJson.getString("closeday");
                            enableBooking = dataJson.getString("enablebooking");
                            maxAdvanceDays = dataJson.getString("advancbookingday");
                            allowToBook = dataJson.getString("allowToBook");
                            maintenanceFlag = dataJson.getString("Maintenence");
                            maintenanceStartValue = dataJson.getString("MaintenenceStart");
                            maintenanceEndValue = dataJson.getString("MaintenenceEnd");

                            HashMap<String, Object> facilityData = new HashMap<String, Object>();
                            facilityData.put("id", facilityItemId);
                            facilityData.put("name", facilityItemName);
                            facilityData.put("closeday", closeDayItem);
                            facilityData.put("advancbookingday", maxAdvanceDays);
                            facilityData.put("allowToBook", allowToBook);
                            facilityData.put("Maintenence", maintenanceFlag);
                            facilityData.put("MaintenenceStart", maintenanceStartValue);
                            facilityData.put("MaintenenceEnd", maintenanceEndValue);

                            // Only facilities with both enablebooking and allowToBook set to "Y"
                            // are kept. Adding to the two lists together keeps facilityList[i]
                            // aligned with facilityNames[i + 1].
                            if (enableBooking.equalsIgnoreCase("Y") && allowToBook.equalsIgnoreCase("Y")) {
                                facilityNames.add(facilityItemName);
                                facilityList.add(facilityData);
                                counter++;
                            }


                        }

                        facilityNameArray = new String[counter];

                        for (int j = 0; j < facilityNameArray.length; j++) {
                            facilityNameArray[j] = facilityNames.get(j);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                //this log will show if there is any problem to establish a connection with web service
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // success reflects the request result only; an empty data array still shows the form
            // with nothing but the hint.
            if (success) {
                facilityScroll.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);
                setupFacilitySpinner();

                restoreSelectedFacility();

                // Facilities passed in by these two callers are preselected and locked, so the
                // booking stays on that facility.
                if (fragmentFrom.equalsIgnoreCase("CustomFacilityAdapter")) {
                    facilitySpinner.setSelection(facilityNames.indexOf(facilityName));
                    facilitySpinner.setEnabled(false);
                } else if (fragmentFrom.equalsIgnoreCase("FacilityBookingDetailsFragment")) {
                    facilitySpinner.setSelection(facilityNames.indexOf(facilityName));
                    facilitySpinner.setEnabled(false);
                } else if (fragmentFrom.equalsIgnoreCase("MyCalendarDetails") || fragmentFrom.equalsIgnoreCase("MyCalendarFragment")) {
                    facilitySpinner.setEnabled(true);

                    if (!TextUtils.isEmpty(selectedDateArg) && !selectedDateArg.equalsIgnoreCase("")) {
                        bookingDateField.setEnabled(false);
                        // Spaces become dashes so the preset date matches the "dd-MMM-yyyy"
                        // pattern. The field stays disabled until a SlotLoadTask succeeds and
                        // re-enables it.
                        bookingDateField.setText(selectedDateArg.replace(" ", "-"));
                    }

                } else {
                    facilitySpinner.setEnabled(true);
                }
                // Unit number and name come from the session and the user request, so they are
                // made read-only once the form appears.
                unitNoField.setEnabled(false);
                nameField.setEnabled(false);

            } else {

                facilityScroll.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                noBookingText.setText(getResources().getString(R.string.txt_no_facility_provided));
            }

        }
    }

    /**
     * Requests the logged-in user's record with only the action and token; the id passed in is not
     * stored or sent. On success it fills the name field with the first record's name.
     */
    private class UserLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient request = new WebServiceClient();

        private final String action, token;

        UserLoadTask(String action, String token, String id) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // Replaces the shared builder so this request does not carry keys left from another
            // request.
            requestBuilder = new MultipartParams();
            requestBuilder.putString("sAction", action);
            requestBuilder.putString("sToken", token);
            responseMap = request.send(requestBuilder);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));
            // if success, the response carries the requested data
            if (success) {
                try {

                    dataArray = new JSONArray(responseMap.get("data").toString());
                    JSONObject data = dataArray.getJSONObject(0);

                    userName = data.getString("name");
                    unitName = data.getString("unit");


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                //this log will show if there is any problem to establish a connection with web service
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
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

            if (success) {
                nameField.setText(userName);
            }

        }
    }

    /**
     * Fetches the courts and slots for one facility and date, flattens them into slotList, and
     * then rebuilds one card per court, each with a checkbox per slot.
     */
    private class SlotLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient request = new WebServiceClient();

        private final String action, token, date;
        private final int facilityId;

        SlotLoadTask(String action, String token, int facilityId, String date) {
            this.action = action;
            this.token = token;
            this.facilityId = facilityId;
            this.date = date;
        }

        @Override
        protected Void doInBackground(Void... args) {

            requestBuilder.putString("sAction", action);
            requestBuilder.putString("sToken", token);
            requestBuilder.putInt("iFacilityId", facilityId);
            requestBuilder.putString("sDate", date);

            responseMap = request.send(requestBuilder);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // The error text is read on every response because a failure shows it directly in the
            // no-slots message.
            slotError = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            // if success, the response carries the requested data
            if (success) {
                try {
                    if (action == slotAvailableAction) {

                        dataArray = new JSONArray(responseMap.get("data").toString());

                        // Clearing first keeps courts from an earlier date or facility out of the
                        // rebuilt list.
                        slotList.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataJson = dataArray.getJSONObject(i);
                            Log.d("FacilityBookingFragment", "courts: " + dataJson);


                            courtId = dataJson.getString("courtid");
                            courtName = dataJson.getString("courtname");

                            JSONArray jsonArray = new JSONArray(dataJson.getString("CourtChild"));


                            HashMap<String, Object> courtData = new HashMap<String, Object>();

                            courtData.put("courtid", courtId);
                            courtData.put("courtname", courtName);
                            // Children are stored under index-suffixed keys such as slotid0,
                            // slotname0, slotid1, and slotcount tells the UI how many to read
                            // back.
                            courtData.put("slotcount", jsonArray.length());

                            for (int j = 0; j < jsonArray.length(); j++) {

                                JSONObject joChild = jsonArray.getJSONObject(j);
                                Log.d("FacilityBookingFragment", "joChild: " + joChild);

                                slotId = joChild.getString("slotid");
                                slotName = joChild.getString("slotname");
                                String isNextDay = joChild.getString("isNextDay");

                                courtData.put("slotid" + j, slotId);
                                courtData.put("slotname" + j, slotName);
                                courtData.put("isNextDay" + j, isNextDay);
                            }
                            slotList.add(courtData);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("FacilityBookingFragment", "Fail to catch json data. ");
                }
            } else {
                //this log will show if there is any problem to establish a connection with web service
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses a custom loading layout on a transparent, non-cancellable window while slots
            // load.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (success) {

                // Re-enables a date field that the calendar caller path had locked, once slots for
                // its preset date have arrived.
                if (!bookingDateField.isEnabled()) {
                    bookingDateField.setEnabled(true);
                }
                // The checkboxes are about to be rebuilt, so earlier selections are dropped;
                // otherwise their ids would still be sent on booking.
                selectedSlotIdList.clear();
                selectedSlotNames.clear();
                slotsParent.removeAllViews();

                moreDetailIcons = new ImageView[slotList.size()];
                slotCheckboxParents = new LinearLayout[slotList.size()];

                for (int i = 0; i < slotList.size(); i++) {

                    LayoutInflater inflaterSlot = LayoutInflater.from(getContext());
                    View convertViewSlot = inflaterSlot.inflate(R.layout.list_single_slot, null);
                    slotNameView = convertViewSlot.findViewById(R.id.tv_slot_name);
                    moreDetailIcons[i] = convertViewSlot.findViewById(R.id.img_more_detail);
                    slotCheckboxParents[i] = convertViewSlot.findViewById(R.id.ll_checkbox_parent);
                    slotCheckboxParents[i].removeAllViews();
                    slotNameView.setText(slotList.get(i).get("courtname").toString());

                    int slotcount = Integer.parseInt(slotList.get(i).get("slotcount").toString());

                    for (int x = 0; x < slotcount; x++) {

                        LayoutInflater inflaterCheckbox = LayoutInflater.from(getContext());
                        View convertViewCheckbox = inflaterCheckbox.inflate(R.layout.list_single_checkbox, null);
                        slotCheckBox = convertViewCheckbox.findViewById(R.id.cb_slot);
                        String dateText = slotList.get(i).get("slotname" + x).toString();

                        String nextday = slotList.get(i).get("isNextDay" + x).toString();

                        // A slot that runs past midnight gets the following day appended in
                        // parentheses, taken from this task's date; a request for day 31 of a
                        // 31-day month shows the first of the next month.
                        if (nextday.equalsIgnoreCase("Y")) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                            Calendar c = Calendar.getInstance();
                            try {
                                c.setTime(sdf.parse(date));
                                c.add(Calendar.DATE, 1);
                                String output = sdf.format(c.getTime());
                                slotCheckBox.setText(dateText + " (" + output.toUpperCase(Locale.ENGLISH) + ")");

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            slotCheckBox.setText(dateText);
                        }

                        // Copies of the loop indexes so the anonymous listener can capture them.
                        int finalI = i;
                        int finalX = x;
                        slotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                try {
                                    if (isChecked) {

                                        selectedSlotIdList.add(Integer.parseInt(slotList.get(finalI).get("slotid" + finalX).toString()));
                                        selectedSlotNames.add(slotList.get(finalI).get("slotname" + finalX).toString());

                                    } else {
                                        // Removes the same index from both lists to keep ids and
                                        // names paired. If the id is absent, indexOf gives -1 and
                                        // remove throws, which the catch absorbs.
                                        int index = selectedSlotIdList.indexOf(Integer.parseInt(slotList.get(finalI).get("slotid" + finalX).toString()));
                                        selectedSlotIdList.remove(index);
                                        selectedSlotNames.remove(index);
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        slotCheckboxParents[i].addView(convertViewCheckbox);
                    }

                    int finalI2 = i;

                    moreDetailIcons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Hides or shows this court's checkboxes and swaps the icon between
                            // the horizontal and vertical dot images.
                            if (slotsExpanded) {

                                slotCheckboxParents[finalI2].setVisibility(View.GONE);
                                slotsExpanded = false;
                                moreDetailIcons[finalI2].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_black_horizontal));
                            } else {

                                slotCheckboxParents[finalI2].setVisibility(View.VISIBLE);
                                slotsExpanded = true;
                                moreDetailIcons[finalI2].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_black_vertical));
                            }

                        }
                    });
                    slotsParent.addView(convertViewSlot);


                }
                slotsParent.setVisibility(View.VISIBLE);
                noSlotsLayout.setVisibility(View.GONE);


            } else {
                slotsParent.setVisibility(View.GONE);
                noSlotsLayout.setVisibility(View.VISIBLE);
                // On failure the server's error text replaces the no-slots message.
                noSlotsMessage.setText(slotError);

            }

        }
    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Submits the booking with the facility id, date and comma-joined slot ids. It keeps the
     * server error only on failure and shows the success or failure dialog when done.
     */
    private class BookingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient request = new WebServiceClient();

        private final String action, token, date;
        private final int facilityId;
        private final String slotIds;

        BookingTask(String action, String token, int facilityId, String date, String slotIds) {
            this.action = action;
            this.token = token;
            this.facilityId = facilityId;
            this.date = date;
            this.slotIds = slotIds;
        }

        @Override
        protected Void doInBackground(Void... args) {

            requestBuilder.putString("sAction", action);
            requestBuilder.putString("sToken", token);
            requestBuilder.putInt("iFacilityId", facilityId);
            requestBuilder.putString("sDate", date);
            requestBuilder.putString("iSlotsId", slotIds);

            responseMap = request.send(requestBuilder);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            // errorMessage is set only on failure, and only the failure dialog reads it.
            if (!success) {
                errorMessage = responseMap.get("error").toString();
            }

            Log.d("RESPONSE", String.valueOf(responseMap));
            if (!success) {
                Log.e("FacilityBookingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                showBookingSuccessDialog();
            } else {
                showBookingFailDialog(errorMessage);
            }

        }
    }

    /**
     * Maps known server error strings to localized messages; any other message gets the
     * not-yet-approved text. A null message makes equals throw, and the catch only logs it,
     * leaving the layout's default text.
     */
    private void showBookingFailDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_action_fail, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutAlertRoot = view.findViewById(R.id.layout_root);
        Button btnOKAction = view.findViewById(R.id.btn_ok);
        TextView textViewMsg = view.findViewById(R.id.tv_msg);

        try {
            if (message.equals("Book limit reached")) {
                textViewMsg.setText(getResources().getString(R.string.txt_not_allow_to_book_more_than_allowed));
            } else if (message.equals("Slot not available")) {
                textViewMsg.setText(getResources().getString(R.string.txt_not_allow_to_book_at_same_time));
            } else if (message.equals("PROCEED_BOOKING_FALSE")) {
                textViewMsg.setText(getResources().getText(R.string.txt_not_allow_to_book_before_use));
            } else {
                textViewMsg.setText(getResources().getString(R.string.txt_not_allow_to_book_not_yet_approved));
            }


        } catch (Exception e) {
            Log.e("FacilityBookingFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
        btnOKAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }
}
