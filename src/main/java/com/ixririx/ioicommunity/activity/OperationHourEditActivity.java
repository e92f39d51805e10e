/*
 * Edits a weekly schedule of opening hours, with up to two time slots per day, starting from a
 * parcelable list passed in the launching intent and returning the edits as result extras.
 * onCreate binds the views, hides every slot row and fills rows from the list, and only then
 * attaches listeners, so checkbox changes made while loading trigger no handler. Each day's
 * checkbox, time fields, add row and trash icon share per-day state: an edited flag per slot and
 * the stored value the slot was loaded from. Unchecking a day or trashing its second slot moves
 * those stored values into removedSlots. Save checks first for blank fields and then for time
 * order, builds a change string, a deletion string and a display list, sets the result and
 * finishes.
 */
package com.ixririx.ioicommunity.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ioicommunity.R;

import c.j.a.model.OperationHour;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every widget is held in its own field named by day, and the shared helpers below take those
 * widgets as parameters, so one helper serves all seven days.
 */
public class OperationHourEditActivity extends AppCompatActivity {
    private ImageButton navigateBackButton;
    private TextView hostNameView;
    /**
     * A checked box means the day is open. While loading, the checked state also marks that the
     * day's first slot is already filled, so the next entry for that day goes to slot two.
     */
    private CheckBox mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck, sundayCheck;
    /**
     * Row containers for each day's first slot. They are visible only while the day is checked,
     * and submitHours reads slot one of every checked day without testing this visibility.
     */
    private LinearLayout mondayTime1, tuesdayTime1, wednesdayTime1, thursdayTime1, fridayTime1, saturdayTime1, sundayTime1;
    /**
     * Start fields for slot one. They hold text such as "9:05 AM", written by the time picker and
     * parsed back by openTimePicker and isDayTimeValid.
     */
    private EditText mondayStartTime1, tuesdayStartTime1, wednesdayStartTime1, thursdayStartTime1, fridayStartTime1, saturdayStartTime1, sundayStartTime1;

    /**
     * End fields for slot one. isDayTimeValid compares each of them with the start field beside it
     * and puts its error mark on the end field.
     */
    private EditText mondayEndTime1, tuesdayEndTime1, wednesdayEndTime1, thursdayEndTime1, fridayEndTime1, saturdayEndTime1, sundayEndTime1;

    /**
     * Add rows appear while a day has only one slot and are hidden once slot two is shown, which
     * keeps the count at two slots per day.
     */
    private LinearLayout mondayAdd, tuesdayAdd, wednesdayAdd, thursdayAdd, fridayAdd, saturdayAdd, sundayAdd;
    /**
     * Rows for the second slot. Their visibility alone decides whether slot two is validated,
     * submitted and added to the display list.
     */
    private LinearLayout mondayTime2, tuesdayTime2, wednesdayTime2, thursdayTime2, fridayTime2, saturdayTime2, sundayTime2;
    /**
     * Start fields for slot two. clearSlot and clearDay empty them, so a re-opened slot two starts
     * blank and the picker falls back to the current time.
     */
    private EditText mondayStartTime2, tuesdayStartTime2, wednesdayStartTime2, thursdayStartTime2, fridayStartTime2, saturdayStartTime2, sundayStartTime2;

    /**
     * End fields for slot two. They are checked for blanks and for time order only while the row
     * is visible.
     */
    private EditText mondayEndTime2, tuesdayEndTime2, wednesdayEndTime2, thursdayEndTime2, fridayEndTime2, saturdayEndTime2, sundayEndTime2;

    /**
     * Trash icons clear only the second slot. The first slot is removed only by unchecking the
     * day.
     */
    private ImageView mondayTrash, tuesdayTrash, wednesdayTrash, thursdayTrash, fridayTrash, saturdayTrash, sundayTrash;
    private Button saveButton;

    /**
     * Keeps the most recent result dialog so that the OK handler can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Each edited flag turns true when either field of its slot is tapped, whether or not a time
     * is then picked. No handler resets it. Only slots whose flag is set produce an entry in the
     * change string.
     */
    private boolean mondayTime1Edited = false;
    /**
     * Each original holds getStart() of the stored entry loaded into that slot. An empty string
     * means the slot is new, and the slot is then submitted with the day code instead.
     */
    private String mondayTime1Original = "";
    private boolean mondayTime2Edited = false;
    private String mondayTime2Original = "";
    private boolean tuesdayTime1Edited = false;
    private String tuesdayTime1Original = "";
    private boolean tuesdayTime2Edited = false;
    private String tuesdayTime2Original = "";

    private boolean wednesdayTime1Edited = false;
    private String wednesdayTime1Original = "";
    private boolean wednesdayTime2Edited = false;
    private String wednesdayTime2Original = "";
    private boolean thursdayTime1Edited = false;
    private String thursdayTime1Original = "";
    private boolean thursdayTime2Edited = false;
    private String thursdayTime2Original = "";
    private boolean fridayTime1Edited = false;
    private String fridayTime1Original = "";
    private boolean fridayTime2Edited = false;
    private String fridayTime2Original = "";
    private boolean saturdayTime1Edited = false;
    private String saturdayTime1Original = "";
    private boolean saturdayTime2Edited = false;
    private String saturdayTime2Original = "";
    private boolean sundayTime1Edited = false;
    private String sundayTime1Original = "";
    /**
     * Sunday's second-slot flag carries a trailing 2 in its name. The Sunday listeners and
     * submitHours read this one field.
     */
    private boolean sundayTime2Edited2 = false;

    // Ids of stored slots the user removed or unchecked
    ArrayList<String> removedSlots = new ArrayList<>();


    /**
     * Sunday's second-slot original works like the other days' originals, although it is declared
     * apart from them.
     */
    private String sundayTime2Original = "";
    /**
     * Read once by loadOperationHours and not changed afterwards.
     */
    private ArrayList<OperationHour> operationHours;

    /**
     * submitHours fills this with one entry for each visible slot of every checked day, edited or
     * not. It is returned to the caller under "operationHourListForDisplay".
     */
    ArrayList<OperationHour> displayHours = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_hour_edit);
        // getExtras() must be non-null and the list must be present, because loadOperationHours
        // calls isEmpty on it straight away.
        operationHours = getIntent().getExtras().getParcelableArrayList("operationHourList");
        findViews();
        // Everything starts hidden, so that only days with stored hours show rows after loading.
        hideExtraRows();
        // Loading runs before setupListeners. The setChecked calls it makes therefore reach no
        // listener, which is why it sets row visibility itself.
        loadOperationHours();
        setupListeners();
    }

    /**
     * Wires Wednesday in the same pattern as every other day: the checkbox shows or clears the
     * rows, a tap on a time field opens the picker and marks its slot edited, add reveals slot two
     * and trash clears it.
     */
    private void setWednesdayListeners() {
        wednesdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    showRows(wednesdayTime1, wednesdayAdd);
                } else {
                    // clearDay receives the original strings by value, so the fields are reset
                    // here after it returns. Once reset, a re-entered slot is submitted as new
                    // through formatDaySlot.
                    clearDay(wednesdayTime1, wednesdayStartTime1, wednesdayEndTime1, wednesdayTime1Original, wednesdayTime2, wednesdayStartTime2, wednesdayEndTime2, wednesdayTime2Original, wednesdayAdd);
                    wednesdayTime1Original = "";
                    wednesdayTime2Original = "";
                }
            }
        });

        wednesdayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start and end taps both set the same slot flag, so changing either end of
                // the slot resubmits the whole slot.
                openTimePicker(wednesdayStartTime1);
                wednesdayTime1Edited = true;
            }
        });

        wednesdayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(wednesdayEndTime1);
                wednesdayTime1Edited = true;
            }
        });

        wednesdayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(wednesdayStartTime2);
                wednesdayTime2Edited = true;
            }
        });

        wednesdayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(wednesdayEndTime2);
                wednesdayTime2Edited = true;
            }
        });

        wednesdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the add row and shows slot two. Its fields are empty unless slot two was
                // loaded earlier.
                hideRowShowAdd(wednesdayAdd, wednesdayTime2);
            }
        });

        wednesdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearSlot records the loaded value of slot two for deletion. The reset that
                // follows stops it from being recorded again if the day is later unchecked.
                clearSlot(wednesdayAdd, wednesdayTime2, wednesdayStartTime2, wednesdayEndTime2, wednesdayTime2Original);
                wednesdayTime2Original = "";
            }
        });
    }


    /**
     * All seven days are computed into locals before they are combined. Every day is therefore
     * checked, and every blank field gets its error mark, even after a blank day has been found. A
     * short-circuiting || inside a single expression would stop marking at the first blank day.
     */
    private boolean hasBlankDays() {
        boolean mondayBlank = isDayBlank(mondayCheck, mondayTime1, mondayStartTime1, mondayEndTime1, mondayTime2, mondayStartTime2, mondayEndTime2);
        boolean tuesdayBlank = isDayBlank(tuesdayCheck, tuesdayTime1, tuesdayStartTime1, tuesdayEndTime1, tuesdayTime2, tuesdayStartTime2, tuesdayEndTime2);
        boolean wednesdayBlank = isDayBlank(wednesdayCheck, wednesdayTime1, wednesdayStartTime1, wednesdayEndTime1, wednesdayTime2, wednesdayStartTime2, wednesdayEndTime2);
        boolean thursdayBlank = isDayBlank(thursdayCheck, thursdayTime1, thursdayStartTime1, thursdayEndTime1, thursdayTime2, thursdayStartTime2, thursdayEndTime2);
        boolean fridayBlank = isDayBlank(fridayCheck, fridayTime1, fridayStartTime1, fridayEndTime1, fridayTime2, fridayStartTime2, fridayEndTime2);
        boolean saturdayBlank = isDayBlank(saturdayCheck, saturdayTime1, saturdayStartTime1, saturdayEndTime1, saturdayTime2, saturdayStartTime2, saturdayEndTime2);
        boolean sundayBlank = isDayBlank(sundayCheck, sundayTime1, sundayStartTime1, sundayEndTime1, sundayTime2, sundayStartTime2, sundayEndTime2);

        return mondayBlank || tuesdayBlank || wednesdayBlank || thursdayBlank || fridayBlank || saturdayBlank || sundayBlank;
    }

    /**
     * Like hasBlankDays, this evaluates every day before combining the results, so each
     * out-of-order end time gets its error mark.
     */
    private boolean isAllTimesValid() {
        boolean mondayValid = isDayTimeValid(mondayCheck, mondayTime1, mondayStartTime1, mondayEndTime1, mondayTime2, mondayStartTime2, mondayEndTime2);
        boolean tuesdayValid = isDayTimeValid(tuesdayCheck, tuesdayTime1, tuesdayStartTime1, tuesdayEndTime1, tuesdayTime2, tuesdayStartTime2, tuesdayEndTime2);
        boolean wednesdayValid = isDayTimeValid(wednesdayCheck, wednesdayTime1, wednesdayStartTime1, wednesdayEndTime1, wednesdayTime2, wednesdayStartTime2, wednesdayEndTime2);
        boolean thursdayValid = isDayTimeValid(thursdayCheck, thursdayTime1, thursdayStartTime1, thursdayEndTime1, thursdayTime2, thursdayStartTime2, thursdayEndTime2);
        boolean fridayValid = isDayTimeValid(fridayCheck, fridayTime1, fridayStartTime1, fridayEndTime1, fridayTime2, fridayStartTime2, fridayEndTime2);
        boolean saturdayValid = isDayTimeValid(saturdayCheck, saturdayTime1, saturdayStartTime1, saturdayEndTime1, saturdayTime2, saturdayStartTime2, saturdayEndTime2);
        boolean sundayValid = isDayTimeValid(sundayCheck, sundayTime1, sundayStartTime1, sundayEndTime1, sundayTime2, sundayStartTime2, sundayEndTime2);

        return mondayValid && tuesdayValid && wednesdayValid && thursdayValid && fridayValid && saturdayValid && sundayValid;
    }

    /**
     * Binds each widget by id. Every field used by the handlers is assigned here, before any of
     * them can run.
     */
    private void findViews() {
        navigateBackButton = findViewById(R.id.img_navigate_back);
        hostNameView = findViewById(R.id.tv_host_name);
        // The shared header text view shows the screen title string.
        hostNameView.setText(getResources().getString(R.string.txt_operation_hours));
        mondayCheck = findViewById(R.id.checkbox_monday);
        mondayTime1 = findViewById(R.id.monday_time_1);
        mondayStartTime1 = findViewById(R.id.edt_monday_start_time_1);
        mondayEndTime1 = findViewById(R.id.edt_monday_end_time_1);
        mondayAdd = findViewById(R.id.monday_add);
        mondayTime2 = findViewById(R.id.monday_time_2);
        mondayStartTime2 = findViewById(R.id.edt_monday_start_time_2);
        mondayEndTime2 = findViewById(R.id.edt_monday_end_time_2);
        mondayTrash = findViewById(R.id.icn_monday_trash);
        tuesdayCheck = findViewById(R.id.checkbox_tuesday);
        tuesdayTime1 = findViewById(R.id.tuesday_time_1);
        tuesdayStartTime1 = findViewById(R.id.edt_tuesday_start_time_1);
        tuesdayEndTime1 = findViewById(R.id.edt_tuesday_end_time_1);
        tuesdayAdd = findViewById(R.id.tuesday_add);
        tuesdayTime2 = findViewById(R.id.tuesday_time_2);
        tuesdayStartTime2 = findViewById(R.id.edt_tuesday_start_time_2);
        tuesdayEndTime2 = findViewById(R.id.edt_tuesday_end_time_2);
        tuesdayTrash = findViewById(R.id.icn_tuesday_trash);
        wednesdayCheck = findViewById(R.id.checkbox_wednesday);
        wednesdayTime1 = findViewById(R.id.wednesday_time_1);
        wednesdayStartTime1 = findViewById(R.id.edt_wednesday_start_time_1);
        wednesdayEndTime1 = findViewById(R.id.edt_wednesday_end_time_1);
        wednesdayAdd = findViewById(R.id.wednesday_add);
        wednesdayTime2 = findViewById(R.id.wednesday_time_2);
        wednesdayStartTime2 = findViewById(R.id.edt_wednesday_start_time_2);
        wednesdayEndTime2 = findViewById(R.id.edt_wednesday_end_time_2);
        wednesdayTrash = findViewById(R.id.icn_wednesday_trash);
        thursdayCheck = findViewById(R.id.checkbox_thursday);
        thursdayTime1 = findViewById(R.id.thursday_time_1);
        thursdayStartTime1 = findViewById(R.id.edt_thursday_start_time_1);
        thursdayEndTime1 = findViewById(R.id.edt_thursday_end_time_1);
        thursdayAdd = findViewById(R.id.thursday_add);
        thursdayTime2 = findViewById(R.id.thursday_time_2);
        thursdayStartTime2 = findViewById(R.id.edt_thursday_start_time_2);
        thursdayEndTime2 = findViewById(R.id.edt_thursday_end_time_2);
        thursdayTrash = findViewById(R.id.icn_thursday_trash);
        fridayCheck = findViewById(R.id.checkbox_friday);
        fridayTime1 = findViewById(R.id.friday_time_1);
        fridayStartTime1 = findViewById(R.id.edt_friday_start_time_1);
        fridayEndTime1 = findViewById(R.id.edt_friday_end_time_1);
        fridayAdd = findViewById(R.id.friday_add);
        fridayTime2 = findViewById(R.id.friday_time_2);
        fridayStartTime2 = findViewById(R.id.edt_friday_start_time_2);
        fridayEndTime2 = findViewById(R.id.edt_friday_end_time_2);
        fridayTrash = findViewById(R.id.icn_friday_trash);
        saturdayCheck = findViewById(R.id.checkbox_saturday);
        saturdayTime1 = findViewById(R.id.saturday_time_1);
        saturdayStartTime1 = findViewById(R.id.edt_saturday_start_time_1);
        saturdayEndTime1 = findViewById(R.id.edt_saturday_end_time_1);
        saturdayAdd = findViewById(R.id.saturday_add);
        saturdayTime2 = findViewById(R.id.saturday_time_2);
        saturdayStartTime2 = findViewById(R.id.edt_saturday_start_time_2);
        saturdayEndTime2 = findViewById(R.id.edt_saturday_end_time_2);
        saturdayTrash = findViewById(R.id.icn_saturday_trash);
        sundayCheck = findViewById(R.id.checkbox_sunday);
        sundayTime1 = findViewById(R.id.sunday_time_1);
        sundayStartTime1 = findViewById(R.id.edt_sunday_start_time_1);
        sundayEndTime1 = findViewById(R.id.edt_sunday_end_time_1);
        sundayAdd = findViewById(R.id.sunday_add);
        sundayTime2 = findViewById(R.id.sunday_time_2);
        sundayStartTime2 = findViewById(R.id.edt_sunday_start_time_2);
        sundayEndTime2 = findViewById(R.id.edt_sunday_end_time_2);
        sundayTrash = findViewById(R.id.icn_sunday_trash);
        saveButton = findViewById(R.id.btn_save);
    }

    /**
     * Hides the slot rows and add rows of all seven days, so a day shows nothing until it is
     * checked by the user or by loadOperationHours.
     */
    private void hideExtraRows() {
        mondayTime1.setVisibility(View.GONE);
        mondayTime2.setVisibility(View.GONE);
        mondayAdd.setVisibility(View.GONE);
        tuesdayTime1.setVisibility(View.GONE);
        tuesdayTime2.setVisibility(View.GONE);
        tuesdayAdd.setVisibility(View.GONE);
        wednesdayTime1.setVisibility(View.GONE);
        wednesdayTime2.setVisibility(View.GONE);
        wednesdayAdd.setVisibility(View.GONE);
        thursdayTime1.setVisibility(View.GONE);
        thursdayTime2.setVisibility(View.GONE);
        thursdayAdd.setVisibility(View.GONE);
        thursdayAdd.setVisibility(View.GONE);
        fridayTime1.setVisibility(View.GONE);
        fridayTime2.setVisibility(View.GONE);
        fridayAdd.setVisibility(View.GONE);
        saturdayTime1.setVisibility(View.GONE);
        saturdayTime2.setVisibility(View.GONE);
        saturdayAdd.setVisibility(View.GONE);
        sundayTime1.setVisibility(View.GONE);
        sundayTime2.setVisibility(View.GONE);
        sundayAdd.setVisibility(View.GONE);
    }

    /**
     * Wires Friday in the same way as the other days. Friday's flags and originals are read when
     * submitHours handles the FRI slots.
     */
    private void setFridayListeners() {
        fridayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    showRows(fridayTime1, fridayAdd);
                } else {
                    // As for every day, both originals are passed before being reset, so clearDay
                    // can list them in removedSlots.
                    clearDay(fridayTime1, fridayStartTime1, fridayEndTime1, fridayTime1Original, fridayTime2, fridayStartTime2, fridayEndTime2, fridayTime2Original, fridayAdd);
                    fridayTime1Original = "";
                    fridayTime2Original = "";
                }
            }
        });

        fridayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(fridayStartTime1);
                fridayTime1Edited = true;
            }
        });

        fridayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(fridayEndTime1);
                fridayTime1Edited = true;
            }
        });

        fridayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(fridayStartTime2);
                fridayTime2Edited = true;
            }
        });

        fridayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(fridayEndTime2);
                fridayTime2Edited = true;
            }
        });

        fridayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reveals Friday's second slot and hides the add row until trash is used.
                hideRowShowAdd(fridayAdd, fridayTime2);

            }
        });

        fridayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty original set next means a Friday slot two re-added later counts as
                // new.
                clearSlot(fridayAdd, fridayTime2, fridayStartTime2, fridayEndTime2, fridayTime2Original);
                fridayTime2Original = "";
            }
        });
    }


    /**
     * Places each stored entry by getDayNumber, where 1 is Monday and 7 is Sunday; any other
     * number is skipped. The first entry for a day checks the box and fills slot one. A later
     * entry for the same day fills slot two, and any entry after that overwrites slot two. For
     * example, two entries with day number 5 fill both Friday slots and hide Friday's add row.
     */
    private void loadOperationHours() {
        // An empty list leaves every day unchecked with all rows hidden.
        if (!operationHours.isEmpty()) {
            for (int i = 0; i < operationHours.size(); i++) {
                OperationHour operationHour = operationHours.get(i);
                switch (operationHour.getDayNumber()) {
                    case 1:
                        if (!mondayCheck.isChecked()) {
                            // No listener is attached yet, so this does not call showRows. The two
                            // setVisibility calls below do that work.
                            mondayCheck.setChecked(true);
                            // The start field is filled from getEnd() and the end field from
                            // getNote(), while getStart() becomes the slot's original.
                            mondayStartTime1.setText(operationHour.getEnd());
                            mondayEndTime1.setText(operationHour.getNote());
                            mondayTime1Original = operationHour.getStart();
                            mondayTime1.setVisibility(View.VISIBLE);
                            // With only one slot loaded, the add row stays available for a second
                            // one.
                            mondayAdd.setVisibility(View.VISIBLE);
                        } else {
                            mondayStartTime2.setText(operationHour.getEnd());
                            mondayEndTime2.setText(operationHour.getNote());
                            mondayTime2Original = operationHour.getStart();
                            mondayTime2.setVisibility(View.VISIBLE);
                            // Once the second slot is filled, the add row is hidden so that no
                            // third slot can be opened.
                            mondayAdd.setVisibility(View.GONE);
                        }
                        // Each day case sets only that day's widgets. The Sunday case is last and
                        // needs no break.
                        break;
                    case 2:
                        if (!tuesdayCheck.isChecked()) {
                            tuesdayCheck.setChecked(true);
                            tuesdayStartTime1.setText(operationHour.getEnd());
                            tuesdayEndTime1.setText(operationHour.getNote());
                            tuesdayTime1Original = operationHour.getStart();
                            tuesdayTime1.setVisibility(View.VISIBLE);
                            tuesdayAdd.setVisibility(View.VISIBLE);
                        } else {
                            tuesdayStartTime2.setText(operationHour.getEnd());
                            tuesdayEndTime2.setText(operationHour.getNote());
                            tuesdayTime2Original = operationHour.getStart();
                            tuesdayTime2.setVisibility(View.VISIBLE);
                            tuesdayAdd.setVisibility(View.GONE);
                        }
                        break;
                    case 3:
                        if (!wednesdayCheck.isChecked()) {
                            wednesdayCheck.setChecked(true);
                            wednesdayStartTime1.setText(operationHour.getEnd());
                            wednesdayEndTime1.setText(operationHour.getNote());
                            wednesdayTime1Original = operationHour.getStart();
                            wednesdayTime1.setVisibility(View.VISIBLE);
                            wednesdayAdd.setVisibility(View.VISIBLE);
                        } else {
                            wednesdayStartTime2.setText(operationHour.getEnd());
                            wednesdayEndTime2.setText(operationHour.getNote());
                            wednesdayTime2Original = operationHour.getStart();
                            wednesdayTime2.setVisibility(View.VISIBLE);
                            wednesdayAdd.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        if (!thursdayCheck.isChecked()) {
                            thursdayCheck.setChecked(true);
                            thursdayStartTime1.setText(operationHour.getEnd());
                            thursdayEndTime1.setText(operationHour.getNote());
                            thursdayTime1Original = operationHour.getStart();
                            thursdayTime1.setVisibility(View.VISIBLE);
                            thursdayAdd.setVisibility(View.VISIBLE);
                        } else {
                            thursdayStartTime2.setText(operationHour.getEnd());
                            thursdayEndTime2.setText(operationHour.getNote());
                            thursdayTime2Original = operationHour.getStart();
                            thursdayTime2.setVisibility(View.VISIBLE);
                            thursdayAdd.setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        if (!fridayCheck.isChecked()) {
                            fridayCheck.setChecked(true);
                            fridayStartTime1.setText(operationHour.getEnd());
                            fridayEndTime1.setText(operationHour.getNote());
                            fridayTime1Original = operationHour.getStart();
                            fridayTime1.setVisibility(View.VISIBLE);
                            fridayAdd.setVisibility(View.VISIBLE);
                        } else {
                            fridayStartTime2.setText(operationHour.getEnd());
                            fridayEndTime2.setText(operationHour.getNote());
                            fridayTime2Original = operationHour.getStart();
                            fridayTime2.setVisibility(View.VISIBLE);
                            fridayAdd.setVisibility(View.GONE);
                        }
                        break;
                    case 6:
                        if (!saturdayCheck.isChecked()) {
                            saturdayCheck.setChecked(true);
                            saturdayStartTime1.setText(operationHour.getEnd());
                            saturdayEndTime1.setText(operationHour.getNote());
                            saturdayTime1Original = operationHour.getStart();
                            saturdayTime1.setVisibility(View.VISIBLE);
                            saturdayAdd.setVisibility(View.VISIBLE);
                        } else {
                            saturdayStartTime2.setText(operationHour.getEnd());
                            saturdayEndTime2.setText(operationHour.getNote());
                            saturdayTime2Original = operationHour.getStart();
                            saturdayTime2.setVisibility(View.VISIBLE);
                            saturdayAdd.setVisibility(View.GONE);
                        }
                        break;
                    case 7:
                        if (!sundayCheck.isChecked()) {
                            sundayCheck.setChecked(true);
                            sundayStartTime1.setText(operationHour.getEnd());
                            sundayEndTime1.setText(operationHour.getNote());
                            sundayTime1Original = operationHour.getStart();
                            sundayTime1.setVisibility(View.VISIBLE);
                            sundayAdd.setVisibility(View.VISIBLE);
                        } else {
                            sundayStartTime2.setText(operationHour.getEnd());
                            sundayEndTime2.setText(operationHour.getNote());
                            sundayTime2Original = operationHour.getStart();
                            sundayTime2.setVisibility(View.VISIBLE);
                            sundayAdd.setVisibility(View.GONE);
                        }

                }
            }
        }
    }

    /**
     * Sets the back and save buttons first, then the handlers for each day.
     */
    private void setupListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED and
                // no extras.
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank fields are checked before time order. Codes 200 (times out of order) and
                // 100 (blank field) pick the message in showResultDialog. submitHours runs only
                // when both checks pass.
                if (!hasBlankDays()) {
                    if (isAllTimesValid()) {
                        submitHours();
                    } else {
                        showResultDialog(200);
                    }
                } else {
                    showResultDialog(100);
                }
            }
        });
        // The order of the days does not matter here, since each method touches only its own day's
        // widgets and fields.
        setMondayListeners();
        setTuesdayListeners();
        setWednesdayListeners();
        setThursdayListeners();
        setFridayListeners();
        setSaturdayListeners();
        setSundayListeners();

    }


    /**
     * Wires Monday. In this method the checkbox parameter is named b; it carries the new checked
     * state just as checked does in the other days' methods.
     */
    private void setMondayListeners() {
        mondayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    showRows(mondayTime1, mondayAdd);
                } else {
                    // Unchecking Monday hides both slots and the add row and records any loaded
                    // values for deletion.
                    clearDay(mondayTime1, mondayStartTime1, mondayEndTime1, mondayTime1Original, mondayTime2, mondayStartTime2, mondayEndTime2, mondayTime2Original, mondayAdd);
                    mondayTime1Original = "";
                    mondayTime2Original = "";
                }
            }
        });

        mondayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(mondayStartTime1);
                // Set before the user picks a time, so cancelling the picker still counts the slot
                // as edited.
                mondayTime1Edited = true;
            }
        });

        mondayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(mondayEndTime1);
                mondayTime1Edited = true;
            }
        });

        mondayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(mondayStartTime2);
                mondayTime2Edited = true;
            }
        });

        mondayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(mondayEndTime2);
                mondayTime2Edited = true;
            }
        });

        mondayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add row is the first argument and is hidden; Monday's slot two is shown.
                hideRowShowAdd(mondayAdd, mondayTime2);
            }
        });

        mondayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset after clearSlot has recorded Monday's slot two value.
                clearSlot(mondayAdd, mondayTime2, mondayStartTime2, mondayEndTime2, mondayTime2Original);
                mondayTime2Original = "";
            }
        });
    }

    /**
     * Wires Saturday with the same handlers as the other days, using Saturday's own fields.
     */
    private void setSaturdayListeners() {
        saturdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    showRows(saturdayTime1, saturdayAdd);
                } else {
                    clearDay(saturdayTime1, saturdayStartTime1, saturdayEndTime1, saturdayTime1Original, saturdayTime2, saturdayStartTime2, saturdayEndTime2, saturdayTime2Original, saturdayAdd);
                    saturdayTime1Original = "";
                    saturdayTime2Original = "";
                }
            }
        });

        saturdayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(saturdayStartTime1);
                saturdayTime1Edited = true;
            }
        });

        saturdayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(saturdayEndTime1);
                saturdayTime1Edited = true;
            }
        });

        saturdayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(saturdayStartTime2);
                saturdayTime2Edited = true;
            }
        });

        saturdayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(saturdayEndTime2);
                saturdayTime2Edited = true;
            }
        });

        saturdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens Saturday's second slot and removes the add row until slot two is trashed.
                hideRowShowAdd(saturdayAdd, saturdayTime2);
            }
        });

        saturdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSlot(saturdayAdd, saturdayTime2, saturdayStartTime2, saturdayEndTime2, saturdayTime2Original);
                saturdayTime2Original = "";
            }
        });
    }

    /**
     * Wires Sunday. The slot-two taps set sundayTime2Edited2, the flag that submitHours tests for
     * Sunday's second slot.
     */
    private void setSundayListeners() {
        sundayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    showRows(sundayTime1, sundayAdd);
                } else {
                    clearDay(sundayTime1, sundayStartTime1, sundayEndTime1, sundayTime1Original, sundayTime2, sundayStartTime2, sundayEndTime2, sundayTime2Original, sundayAdd);
                    sundayTime1Original = "";
                    sundayTime2Original = "";
                }
            }
        });

        sundayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(sundayStartTime1);
                sundayTime1Edited = true;
            }
        });

        sundayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(sundayEndTime1);
                sundayTime1Edited = true;
            }
        });

        sundayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(sundayStartTime2);
                // This flag, not a sundayTime2Edited field, is what submitHours reads for SUN slot
                // two.
                sundayTime2Edited2 = true;
            }
        });

        sundayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(sundayEndTime2);
                sundayTime2Edited2 = true;
            }
        });

        sundayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRowShowAdd(sundayAdd, sundayTime2);
            }
        });

        sundayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sunday's slot-two value goes to removedSlots once; the reset below keeps
                // clearDay from adding it again.
                clearSlot(sundayAdd, sundayTime2, sundayStartTime2, sundayEndTime2, sundayTime2Original);
                sundayTime2Original = "";
            }
        });
    }

    /**
     * Wires Thursday in the same pattern; its add and trash handlers touch only Thursday's slot
     * two.
     */
    private void setThursdayListeners() {
        thursdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    showRows(thursdayTime1, thursdayAdd);
                } else {
                    // Thursday's loaded values are recorded for deletion before its originals are
                    // reset.
                    clearDay(thursdayTime1, thursdayStartTime1, thursdayEndTime1, thursdayTime1Original, thursdayTime2, thursdayStartTime2, thursdayEndTime2, thursdayTime2Original, thursdayAdd);
                    thursdayTime1Original = "";
                    thursdayTime2Original = "";
                }
            }
        });

        thursdayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(thursdayStartTime1);
                thursdayTime1Edited = true;
            }
        });

        thursdayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(thursdayEndTime1);
                thursdayTime1Edited = true;
            }
        });

        thursdayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(thursdayStartTime2);
                thursdayTime2Edited = true;
            }
        });

        thursdayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(thursdayEndTime2);
                thursdayTime2Edited = true;
            }
        });

        thursdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRowShowAdd(thursdayAdd, thursdayTime2);
            }
        });

        thursdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSlot(thursdayAdd, thursdayTime2, thursdayStartTime2, thursdayEndTime2, thursdayTime2Original);
                thursdayTime2Original = "";
            }
        });
    }

    /**
     * Wires Tuesday in the same pattern as the other days.
     */
    private void setTuesdayListeners() {
        tuesdayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    showRows(tuesdayTime1, tuesdayAdd);
                } else {
                    clearDay(tuesdayTime1, tuesdayStartTime1, tuesdayEndTime1, tuesdayTime1Original, tuesdayTime2, tuesdayStartTime2, tuesdayEndTime2, tuesdayTime2Original, tuesdayAdd);
                    tuesdayTime1Original = "";
                    tuesdayTime2Original = "";
                }
            }
        });

        tuesdayStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(tuesdayStartTime1);
                // Marks Tuesday's first slot for resubmission when either of its fields is tapped.
                tuesdayTime1Edited = true;
            }
        });

        tuesdayEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(tuesdayEndTime1);
                tuesdayTime1Edited = true;
            }
        });

        tuesdayStartTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(tuesdayStartTime2);
                tuesdayTime2Edited = true;
            }
        });

        tuesdayEndTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePicker(tuesdayEndTime2);
                tuesdayTime2Edited = true;
            }
        });

        tuesdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRowShowAdd(tuesdayAdd, tuesdayTime2);
            }
        });

        tuesdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSlot(tuesdayAdd, tuesdayTime2, tuesdayStartTime2, tuesdayEndTime2, tuesdayTime2Original);
                tuesdayTime2Original = "";
            }
        });
    }

    /**
     * Shows a modal message for a failed save. A result of 100 gives the empty-field text, 200 the
     * invalid-time text, and any other value an empty message.
     */
    private void showResultDialog(int result) {
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated with no parent because the builder attaches the view to the dialog.
        final View dialogViewCreateAch = factory.inflate(R.layout.dialog_action_fail, null);
        String message = "";
        if (result == 100) {
            message = getResources().getString(R.string.txt_empty_field_error);
        } else if (result == 200) {
            message = getResources().getString(R.string.txt_invalid_time_error);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogViewCreateAch);
        // Not cancelable, so only the OK button closes the dialog.
        builder.setCancelable(false);

        Button btn_ok = dialogViewCreateAch.findViewById(R.id.btn_ok);
        TextView tv_message = dialogViewCreateAch.findViewById(R.id.tv_msg);
        TextView tv_title = dialogViewCreateAch.findViewById(R.id.tv_title);
        LinearLayout layout_root = dialogViewCreateAch.findViewById(R.id.layout_root);

        // Removes the title view from its parent layout, so the dialog shows just the message and
        // the button.
        ViewManager vm = (ViewManager) tv_title.getParent();
        vm.removeView(tv_title);
        try {
            tv_message.setText(message);
        } catch (Exception e) {
            Log.e("OperationHourEditActivity", e.getMessage() + "");
        }
        dialog = builder.create();
        Window window = dialog.getWindow();
        // Color 0 is fully transparent, so only the inflated layout's own drawing is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));

        dialog.show();

        // Attached after show(). The handler dismisses whatever dialog the field refers to when it
        // is tapped.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    /**
     * For each checked day, builds one change entry for each edited slot and one display entry for
     * each visible slot. A slot is either an update, "original,start,end" through formatSlot, or
     * new, "DAY,start,end" through formatDaySlot. For example, a loaded Monday slot whose original
     * is 17, re-picked to 9:00 AM to 5:00 PM, gives "17,9:00 AM,5:00 PM".
     */
    private void submitHours() {
        // Every entry starts as "", and sendResult skips empty entries, so unchecked days and
        // untouched slots add nothing to the change string.
        String mondayAttendance1 = "";
        String mondayAttendance2 = "";
        String tuesdayAttendance1 = "";
        String tuesdayAttendance2 = "";
        String wednesdayAttendance1 = "";
        String wednesdayAttendance2 = "";
        String thursdayAttendance1 = "";
        String thursdayAttendance2 = "";
        String fridayAttendance1 = "";
        String fridayAttendance2 = "";
        String saturdayAttendance1 = "";
        String saturdayAttendance2 = "";
        String sundayAttendance1 = "";
        String sundayAttendance2 = "";
        if (mondayCheck.isChecked()) {
            // Slot one is not tested for visibility, because a checked day always shows it through
            // showRows or loadOperationHours.
            if (mondayTime1Edited) {
                if (!mondayTime1Original.isEmpty()) {
                    mondayAttendance1 = formatSlot(mondayTime1Original, mondayStartTime1, mondayEndTime1);
                } else {
                    mondayAttendance1 = formatDaySlot("MON", mondayStartTime1, mondayEndTime1);
                }
            }
            // Slot two needs both the flag and visibility, so a slot that was edited and then
            // trashed is not submitted.
            if (mondayTime2Edited && mondayTime2.getVisibility() == View.VISIBLE) {
                if (!mondayTime2Original.isEmpty()) {
                    mondayAttendance2 = formatSlot(mondayTime2Original, mondayStartTime2, mondayEndTime2);
                } else {
                    mondayAttendance2 = formatDaySlot("MON", mondayStartTime2, mondayEndTime2);
                }
            }
            // Display entries take the field text as shown, with an empty first value and the
            // three-letter day code.
            displayHours.add(new OperationHour("", "MON", mondayStartTime1.getText().toString(), mondayEndTime1.getText().toString()));
            if (mondayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "MON", mondayStartTime2.getText().toString(), mondayEndTime2.getText().toString()));
            }
        }

        if (tuesdayCheck.isChecked()) {
            if (tuesdayTime1Edited) {
                if (!tuesdayTime1Original.isEmpty()) {
                    tuesdayAttendance1 = formatSlot(tuesdayTime1Original, tuesdayStartTime1, tuesdayEndTime1);
                } else {
                    tuesdayAttendance1 = formatDaySlot("TUE", tuesdayStartTime1, tuesdayEndTime1);
                }
            }

            if (tuesdayTime2Edited && tuesdayTime2.getVisibility() == View.VISIBLE) {
                if (!tuesdayTime2Original.isEmpty()) {
                    tuesdayAttendance2 = formatSlot(tuesdayTime2Original, tuesdayStartTime2, tuesdayEndTime2);
                } else {
                    tuesdayAttendance2 = formatDaySlot("TUE", tuesdayStartTime2, tuesdayEndTime2);
                }
            }
            displayHours.add(new OperationHour("", "TUE", tuesdayStartTime1.getText().toString(), tuesdayEndTime1.getText().toString()));
            if (tuesdayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "TUE", tuesdayStartTime2.getText().toString(), tuesdayEndTime2.getText().toString()));
            }
        }

        if (wednesdayCheck.isChecked()) {
            if (wednesdayTime1Edited) {
                if (!wednesdayTime1Original.isEmpty()) {
                    wednesdayAttendance1 = formatSlot(wednesdayTime1Original, wednesdayStartTime1, wednesdayEndTime1);
                } else {
                    wednesdayAttendance1 = formatDaySlot("WED", wednesdayStartTime1, wednesdayEndTime1);
                }

            }
            if (wednesdayTime2Edited && wednesdayTime2.getVisibility() == View.VISIBLE) {
                if (!wednesdayTime2Original.isEmpty()) {
                    wednesdayAttendance2 = formatSlot(wednesdayTime2Original, wednesdayStartTime2, wednesdayEndTime2);
                } else {
                    wednesdayAttendance2 = formatDaySlot("WED", wednesdayStartTime2, wednesdayEndTime2);
                }

            }
            displayHours.add(new OperationHour("", "WED", wednesdayStartTime1.getText().toString(), wednesdayEndTime1.getText().toString()));
            if (wednesdayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "WED", wednesdayStartTime2.getText().toString(), wednesdayEndTime2.getText().toString()));
            }
        }

        if (thursdayCheck.isChecked()) {
            if (thursdayTime1Edited) {
                if (!thursdayTime1Original.isEmpty()) {
                    thursdayAttendance1 = formatSlot(thursdayTime1Original, thursdayStartTime1, thursdayEndTime1);
                } else {
                    thursdayAttendance1 = formatDaySlot("THU", thursdayStartTime1, thursdayEndTime1);
                }
            }
            if (thursdayTime2Edited && thursdayTime2.getVisibility() == View.VISIBLE) {
                if (!thursdayTime2Original.isEmpty()) {
                    thursdayAttendance2 = formatSlot(thursdayTime2Original, thursdayStartTime2, thursdayEndTime2);
                } else {
                    thursdayAttendance2 = formatDaySlot("THU", thursdayStartTime2, thursdayEndTime2);
                }
            }
            displayHours.add(new OperationHour("", "THU", thursdayStartTime1.getText().toString(), thursdayEndTime1.getText().toString()));
            if (thursdayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "THU", thursdayStartTime2.getText().toString(), thursdayEndTime2.getText().toString()));
            }
        }

        if (fridayCheck.isChecked()) {
            if (fridayTime1Edited) {
                if (!fridayTime1Original.isEmpty()) {
                    fridayAttendance1 = formatSlot(fridayTime1Original, fridayStartTime1, fridayEndTime1);
                } else {
                    fridayAttendance1 = formatDaySlot("FRI", fridayStartTime1, fridayEndTime1);
                }
            }
            if (fridayTime2Edited && fridayTime2.getVisibility() == View.VISIBLE) {
                if (!fridayTime2Original.isEmpty()) {
                    fridayAttendance2 = formatSlot(fridayTime2Original, fridayStartTime2, fridayEndTime2);
                } else {
                    fridayAttendance2 = formatDaySlot("FRI", fridayStartTime2, fridayEndTime2);
                }
            }
            displayHours.add(new OperationHour("", "FRI", fridayStartTime1.getText().toString(), fridayEndTime1.getText().toString()));
            if (fridayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "FRI", fridayStartTime2.getText().toString(), fridayEndTime2.getText().toString()));
            }
        }

        if (saturdayCheck.isChecked()) {
            if (saturdayTime1Edited) {
                if (!saturdayTime1Original.isEmpty()) {
                    saturdayAttendance1 = formatSlot(saturdayTime1Original, saturdayStartTime1, saturdayEndTime1);
                } else {
                    saturdayAttendance1 = formatDaySlot("SAT", saturdayStartTime1, saturdayEndTime1);
                }
            }
            if (saturdayTime2Edited && saturdayTime2.getVisibility() == View.VISIBLE) {
                if (!saturdayTime2Original.isEmpty()) {
                    saturdayAttendance2 = formatSlot(saturdayTime2Original, saturdayStartTime2, saturdayEndTime2);
                } else {
                    saturdayAttendance2 = formatDaySlot("SAT", saturdayStartTime2, saturdayEndTime2);
                }
            }

            displayHours.add(new OperationHour("", "SAT", saturdayStartTime1.getText().toString(), saturdayEndTime1.getText().toString()));
            if (saturdayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "SAT", saturdayStartTime2.getText().toString(), saturdayEndTime2.getText().toString()));
            }
        }

        if (sundayCheck.isChecked()) {
            if (sundayTime1Edited) {
                if (!sundayTime1Original.isEmpty()) {
                    sundayAttendance1 = formatSlot(sundayTime1Original, sundayStartTime1, sundayEndTime1);
                } else {
                    sundayAttendance1 = formatDaySlot("SUN", sundayStartTime1, sundayEndTime1);
                }
            }
            if (sundayTime2Edited2 && sundayTime2.getVisibility() == View.VISIBLE) {
                if (!sundayTime2Original.isEmpty()) {
                    sundayAttendance2 = formatSlot(sundayTime2Original, sundayStartTime2, sundayEndTime2);
                } else {
                    sundayAttendance2 = formatDaySlot("SUN", sundayStartTime2, sundayEndTime2);
                }
            }

            displayHours.add(new OperationHour("", "SUN", sundayStartTime1.getText().toString(), sundayEndTime1.getText().toString()));
            if (sundayTime2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "SUN", sundayStartTime2.getText().toString(), sundayEndTime2.getText().toString()));
            }
        }

        // Passes the fourteen values in fixed order, Monday slot one and slot two first and
        // Sunday's last, and sendResult keeps that order when joining.
        sendResult(mondayAttendance1, mondayAttendance2, tuesdayAttendance1, tuesdayAttendance2, wednesdayAttendance1, wednesdayAttendance2, thursdayAttendance1, thursdayAttendance2, fridayAttendance1, fridayAttendance2, saturdayAttendance1, saturdayAttendance2, sundayAttendance1, sundayAttendance2);
    }

    /**
     * Called when a day is checked. It shows slot one and makes sure the add row is visible. Slot
     * two stays hidden, since clearDay hid it on uncheck.
     */
    private void showRows(LinearLayout linearLayout, LinearLayout addButton) {
        linearLayout.setVisibility(View.VISIBLE);
        if (addButton.getVisibility() == View.GONE) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false when a visible slot of a checked day has its end before its start, and marks
     * that end field. Unchecked days and hidden rows count as valid. Text that fails to parse is
     * logged and leaves the slot counted as valid.
     */
    private boolean isDayTimeValid(CheckBox checkBox, LinearLayout linearLayout1, EditText startTime1, EditText endTime1, LinearLayout linearLayout2, EditText startTime2, EditText endTime2) {
        boolean block1 = true;
        boolean block2 = true;
        String timePattern = "hh:mm aa";
        // Both times parse onto the same default date, so before() compares time of day only. For
        // example, start "9:00 PM" and end "8:30 PM" give 20:30 before 21:00, an error, while
        // equal times pass.
        SimpleDateFormat sdf = new SimpleDateFormat(timePattern, Locale.ENGLISH);
        if (checkBox.isChecked()) {
            if (linearLayout1.getVisibility() == View.VISIBLE) {
                try {
                    Date startTime = sdf.parse(startTime1.getText().toString());
                    Date endTime = sdf.parse(endTime1.getText().toString());
                    if (endTime.before(startTime)) {
                        endTime1.setError("End Time must not be earlier than start time");
                        block1 = false;
                    } else {
                        endTime1.setError(null);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (linearLayout2.getVisibility() == View.VISIBLE) {
                try {
                    Date startTime = sdf.parse(startTime2.getText().toString());
                    Date endTime = sdf.parse(endTime2.getText().toString());
                    if (endTime.before(startTime)) {
                        endTime2.setError("End Time must not be earlier than start time");
                        block2 = false;
                    } else {
                        endTime2.setError(null);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return block1 && block2;
    }

    /**
     * Opens a 12-hour time picker preset from the field's text, or from the current time when the
     * field is empty, and writes the chosen time back in "h:mm AM" form.
     */
    private void openTimePicker(EditText editText) {
        int hour = 0;
        int minute = 0;
        String val = editText.getText().toString();
        if (val.isEmpty()) {
            // Get current time
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } else {
            // Splits on a colon or whitespace, so the text must have three parts, hour, minute and
            // AM or PM. For example, "9:05 PM" gives 9, 5 and "PM", and so hour 21.
            String[] splitString = val.split(":|\\s");
            String strHour = splitString[0].trim();
            String strMinute = splitString[1].trim();
            String pmOrAm = splitString[2];

            hour = Integer.parseInt(strHour);
            minute = Integer.parseInt(strMinute);
            // 12 AM is hour 0 and 12 PM is hour 12 on the 24-hour clock
            if (hour == 12) {
                hour = 0;
            }
            // "12:30 AM" becomes 0 and stays 0, while "12:15 PM" becomes 0 and then 12, matching
            // the 24-hour values the picker expects.
            if (pmOrAm.equalsIgnoreCase("PM")) {
                hour += 12;
            }
            Log.d("hour", Integer.toString(hour));
            Log.d("minute", Integer.toString(minute));

        }


        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        String am_pm = "";
                        // The 24-hour result is mapped back for display: 0 becomes 12 AM, 12 stays
                        // 12 PM and 15 becomes 3 PM.
                        if (hourOfDay < 12) {
                            if (hourOfDay == 0) {
                                hourOfDay = 12;
                            }
                            am_pm = "AM";
                        } else {
                            if (hourOfDay > 12) {
                                hourOfDay = hourOfDay - 12;
                            }
                            am_pm = "PM";
                        }
                        String actualVal = "";
                        // Minutes are padded to two digits but hours are not, so 9 hours and 5
                        // minutes are written as "9:05 AM".
                        if (minute < 10) {
                            actualVal = hourOfDay + ":" + "0" + minute + " " + am_pm;
                        } else {
                            actualVal = hourOfDay + ":" + minute + " " + am_pm;
                        }
                        editText.setText(actualVal);


                    }
                }, hour, minute, false);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();

    }


    /**
     * The first argument is hidden and the second shown. The day handlers pass the add row first,
     * which reveals slot two.
     */
    private void hideRowShowAdd(LinearLayout layout1, LinearLayout layout2) {
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);
    }

    /**
     * The stored value is placed before the times, which marks the entry as a change to an
     * existing slot.
     */
    private String formatSlot(String value, EditText startTime, EditText endTime) {
        StringBuilder builder = new StringBuilder();
        builder.append(value)
                .append(",")
                .append(startTime.getText().toString())
                .append(",")
                .append(endTime.getText().toString());
        return builder.toString();
    }

    /**
     * Removes slot two: clears its error marks and text, records its loaded value for deletion if
     * there is one, and shows the add row again. The caller must reset its own original, since the
     * string is passed by value.
     */
    private void clearSlot(LinearLayout adder, LinearLayout layout, EditText startTime, EditText endTime, String original) {
        startTime.setError(null);
        endTime.setError(null);
        startTime.setText("");
        endTime.setText("");
        if (!original.isEmpty()) {
            removedSlots.add(original);
        }
        adder.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);
    }

    /**
     * Removes a whole day: hides both slot rows and the add row, records both loaded values for
     * deletion, and clears all four fields and their error marks. Empty originals, meaning new
     * slots, are not recorded.
     */
    private void clearDay(LinearLayout mainLayout, EditText startTime1, EditText endTime1, String original1, LinearLayout layout2, EditText startTime2, EditText endTime2, String original2, LinearLayout adder) {
        mainLayout.setVisibility(View.GONE);
        if (layout2.getVisibility() == View.VISIBLE) {
            layout2.setVisibility(View.GONE);
        }
        if (adder.getVisibility() == View.VISIBLE) {
            adder.setVisibility(View.GONE);
        }
        if (!original1.isEmpty()) {
            removedSlots.add(original1);
        }
        if (!original2.isEmpty()) {
            removedSlots.add(original2);
        }
        startTime1.setError(null);
        endTime1.setError(null);
        startTime2.setError(null);
        endTime2.setError(null);
        startTime1.setText("");
        endTime1.setText("");
        startTime2.setText("");
        endTime2.setText("");
    }


    /**
     * Marks every blank field in the visible slots of a checked day and returns true if any field
     * was blank. All four checks run, rather than stopping at the first blank, so that each empty
     * field shows its error. Text made only of spaces counts as blank.
     */
    private boolean isDayBlank(CheckBox checkBox, LinearLayout linearLayout1, EditText startTime1, EditText endTime1, LinearLayout linearLayout2, EditText startTime2, EditText endTime2) {
        boolean block1 = false;
        boolean block2 = false;
        boolean block3 = false;
        boolean block4 = false;
        if (checkBox.isChecked()) {
            if (linearLayout1.getVisibility() == View.VISIBLE) {
                if (startTime1.getText().toString().trim().isEmpty()) {
                    startTime1.setError("This field cannot be blank");
                    block1 = true;
                } else {
                    startTime1.setError(null);
                }

                if (endTime1.getText().toString().trim().isEmpty()) {
                    endTime1.setError("This field cannot be blank");
                    block2 = true;
                } else {
                    endTime1.setError(null);
                }
            }
            if (linearLayout2.getVisibility() == View.VISIBLE) {
                if (startTime2.getText().toString().trim().isEmpty()) {
                    startTime2.setError("This field cannot be blank");
                    block3 = true;
                } else {
                    startTime2.setError(null);
                }

                if (endTime2.getText().toString().trim().isEmpty()) {
                    endTime2.setError("This field cannot be blank");
                    block4 = true;
                } else {
                    endTime2.setError(null);
                }
            }
        }

        return block1 || block2 || block3 || block4;
    }


    // Changed slots are joined with "//", removed slot ids with ","
    private void sendResult(String mon1, String mon2, String tue1, String tue2, String wed1, String wed2, String thu1, String thu2, String fri1, String fri2, String sat1, String sat2, String sun1, String sun2) {
        // Collects the fourteen slot entries in the order they were passed, Monday first, so that
        // the join below keeps that order.
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(mon1);
        arrayList.add(mon2);
        arrayList.add(tue1);
        arrayList.add(tue2);
        arrayList.add(wed1);
        arrayList.add(wed2);
        arrayList.add(thu1);
        arrayList.add(thu2);
        arrayList.add(fri1);
        arrayList.add(fri2);
        arrayList.add(sat1);
        arrayList.add(sat2);
        arrayList.add(sun1);
        arrayList.add(sun2);
        String stringToSplit = "";
        String stringForDelete = "";
        for (int i = 0; i < arrayList.size(); i++) {
            String provideString = arrayList.get(i);
            // All whitespace is removed before joining, so "MON,9:00 AM,5:00 PM" is sent as
            // "MON,9:00AM,5:00PM". An entry that becomes empty is skipped.
            provideString = provideString.replaceAll("\\s+", "");
            if (!provideString.isEmpty()) {
                if (stringToSplit.isEmpty()) {
                    stringToSplit = provideString;
                } else {
                    // With two changes the result reads "A//B", and with none it stays "".
                    stringToSplit = stringToSplit.concat("//").concat(provideString);
                }
            }
        }

        // Removed values are joined in the order they were recorded, for example "17,23". With
        // none removed the string stays "".
        for (int j = 0; j < removedSlots.size(); j++) {
            if (stringForDelete.isEmpty()) {
                stringForDelete = removedSlots.get(j);
            } else {
                stringForDelete = stringForDelete.concat(",").concat(removedSlots.get(j));
            }
        }

        Log.d("finalString:", stringToSplit);
        Log.d("finalStringForDelete", stringForDelete);

        Intent intent = new Intent();
        intent.putExtra("arrOperationHour", stringToSplit);
        intent.putExtra("arrDeleteOperationHour", stringForDelete);
        // displayHours goes back beside the two strings, so the caller receives both the raw edits
        // and a ready list of visible slots.
        intent.putParcelableArrayListExtra("operationHourListForDisplay", displayHours);
        // RESULT_OK together with the three extras is what the caller receives. finish() follows
        // straight away, so displayHours is filled only once.
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * Builds the entry for a new slot. The first value is the day code in upper case in place of a
     * stored value, for example "TUE,8:00 AM,12:00 PM".
     */
    private String formatDaySlot(String day, EditText startTime, EditText endTime) {
        StringBuilder builder = new StringBuilder();
        builder.append(day.toUpperCase())
                .append(",")
                .append(startTime.getText().toString())
                .append(",")
                .append(endTime.getText().toString());
        return builder.toString();
    }
}
