/*
 * Shows a filter screen for defect reports and hands the chosen filters back by broadcast.
 * onCreate reads the session's user details before any view exists. onCreateView then inflates the
 * layout, binds the views, wires the listeners and fills the two spinners. Each date field opens a
 * date picker whose listener writes the picked date back into the field, and both listeners share
 * the selectedYear, selectedMonth and selectedDay fields. The search button gathers the field
 * texts and spinner-held codes, turns dates into yyyy-MM-dd, pops this fragment and sends one
 * broadcast with all filters as extras.
 */
package app.visitor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DefectReportFilterFragment extends Fragment {
    private LinearLayout rootLayout;
    private EditText startDateEdit, endDateEdit, keywordEdit;
    private Spinner dayTakenSpinner, statusSpinner;
    private ArrayList<String> dayTakenOptions, statusOptions;
    private Button searchBtn;

    private View toolbarLayout;
    private ImageButton backBtn;
    private TextView toolbarTitle;
    private SessionManager sessionManager;
    private String userType = "";
    /**
     * These hold the codes the spinner listeners chose, not the visible labels, and both stay
     * empty until each listener first runs.
     */
    private String dayTaken = "", filterStatus = "";

    /**
     * Both date listeners write these, so they hold whichever date was picked last; the month is
     * zero-based as Calendar gives it, and all three are 0 until a date is picked.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private String selMonth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_defect_report_filter, container, false);

        // Binding must come first, since the setup calls after it use the bound view fields.
        bindViews(v);
        setupClickListeners();
        setupDayTakenSpinner();
        setupStatusSpinner();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the session values are read before any listener
        // exists.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.init();
        HashMap<String, String> user = sessionManager.getUserDetails();
        String sessionToken = user.get("token");
        userType = user.get("usertype");
        String sessionUserID = user.get("userid");
        String sessionUserName = user.get("username");
        String sessionCondoID = user.get("condoid");
        String sessionCompanyId = user.get("companyid");

        Log.d("DRFilterFragment", "usertype: " + userType);

    }

    private void setupClickListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving by the back button sends no broadcast, so any filters entered here are
                // dropped.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is hidden only when the root layout itself holds focus; returning
                // false leaves the touch unconsumed, so normal touch handling still runs.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // The keyboard is hidden when focus moves away from the field.
        keywordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        startDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        endDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1 selects the start-date branch of showDialog; id 2 below selects the
                // end-date branch.
                int startdatedialogid_appointment = 1;
                showDialog(startdatedialogid_appointment).show();
            }
        });

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int enddatedialogid_appointment = 2;
                showDialog(enddatedialogid_appointment).show();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The date texts are the display strings written by the date listeners: padded
                // day, month name, year and a trailing space.
                String startDate = startDateEdit.getText().toString();
                String endDate = endDateEdit.getText().toString();
                String keyword = keywordEdit.getText().toString();

                // An empty date field skips conversion and goes out as an empty string; a filled
                // one that fails to parse becomes null from toIsoDate.
                if (!TextUtils.isEmpty(startDate)){
                    startDate = toIsoDate(startDate);
                }

                if (!TextUtils.isEmpty(endDate)) {
                    endDate = toIsoDate(endDate);
                }

                // The receiver of this action reads the extras by these exact keys, so renaming a
                // key requires changing that side too.
                Intent i = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
                i.putExtra("show_progress", true);
                i.putExtra("from_filter", true);
                i.putExtra("day_taken", dayTaken);
                i.putExtra("keyword", keyword);
                i.putExtra("start_date", startDate);
                i.putExtra("end_date", endDate);
                i.putExtra("filter_status", filterStatus);

                // popBackStack only queues the removal, so getActivity still returns the host when
                // the broadcast goes out on the next line.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().sendBroadcast(i);
            }
        });
    }

    private void setupDayTakenSpinner() {
        dayTakenOptions = new ArrayList<>();
        // The order of these labels must match the positions in the switch below.
        dayTakenOptions.add(getResources().getString(R.string.txt_please_select));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_1_10_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_11_20_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_21_30_days));
        dayTakenOptions.add(getResources().getString(R.string.txt_pending_ticket_more_than_30_days));

        dayTakenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and the default all give "1", so once the listener has run a day
                // bucket is always sent; for example, picking the fourth label (position 3) gives
                // "3".
                switch (position) {
                    case 0:
                        dayTaken = "1";
                        break;
                    case 1:
                        dayTaken = "1";
                        break;
                    case 2:
                        dayTaken = "2";
                        break;
                    case 3:
                        dayTaken = "3";
                        break;
                    case 4:
                        dayTaken = "4";
                        break;
                    default:
                        dayTaken = "1";
                        break;
                }

                Log.d("DRFilterFragment", "selected day taken: " + dayTaken);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> accessDateSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, dayTakenOptions) {
        };
        accessDateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayTakenSpinner.setAdapter(accessDateSpinnerAdapter);
        // Selecting position 0 leads the listener to report it once the spinner is laid out, which
        // sets dayTaken to "1".
        dayTakenSpinner.setSelection(0);
    }

    private void setupStatusSpinner() {
        statusOptions = new ArrayList<>();
        // The order of these labels must match the switch positions below.
        statusOptions.add(getResources().getString(R.string.txt_please_select));
        statusOptions.add(getResources().getString(R.string.txt_new));
        statusOptions.add(getResources().getString(R.string.txt_in_progress));
        statusOptions.add(getResources().getString(R.string.txt_pending_signature));
        statusOptions.add(getResources().getString(R.string.txt_closed));

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 leaves the status empty; positions 1 to 4 map to fixed status codes,
                // so picking the third label (position 2) gives "IN_PROGRESS".
                switch (position) {
                    case 0:
                        filterStatus = "";
                        break;
                    case 1:
                        filterStatus = "NEW";
                        break;
                    case 2:
                        filterStatus = "IN_PROGRESS";
                        break;
                    case 3:
                        filterStatus = "PENDING_SIGNATURE";
                        break;
                    case 4:
                        filterStatus = "CLOSED";
                        break;
                    default:
                        filterStatus = "";
                        break;
                }

                Log.d("DRFilterFragment", "selected status: " + filterStatus);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> statusDateSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, statusOptions) {
        };
        statusDateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusDateSpinnerAdapter);
        statusSpinner.setSelection(0);
    }

    private void bindViews(View v) {
        toolbarLayout = v.findViewById(R.id.layout_toolbar);
        // The back button and title are looked up inside the toolbar view rather than the whole
        // fragment layout.
        backBtn = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = v.findViewById(R.id.ll_root);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);

        keywordEdit = v.findViewById(R.id.edt_search);
        startDateEdit = v.findViewById(R.id.edt_start_date);
        endDateEdit = v.findViewById(R.id.edt_end_date);
        dayTakenSpinner = v.findViewById(R.id.spin_day_taken);
        statusSpinner = v.findViewById(R.id.spin_status);
        searchBtn = v.findViewById(R.id.btn_search);

        toolbarTitle.setText(getResources().getString(R.string.txt_filter));
    }


    // Builds the date picker: 1 for the start date, 2 for the end date; any other id gives null.
    protected Dialog showDialog(int dialogid) {
        Dialog result;

        switch(dialogid) {
            case 1:
                try {
                    // The start-date picker always opens on today, whatever was picked before.
                    Calendar calCurrent = Calendar.getInstance();

                    int year = calCurrent.get(Calendar.YEAR);
                    int month = calCurrent.get(Calendar.MONTH);
                    int dayOfMonth = calCurrent.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog d = new DatePickerDialog(getActivity(), startDateListener, year, month, dayOfMonth);
                    DatePicker datePicker = d.getDatePicker();

                    Calendar today = Calendar.getInstance();

                    return d;
                } catch (Exception e) {
                    // The fallback opens on the stored fields, which are all 0 until some date has
                    // been picked.
                    return new DatePickerDialog(getActivity(), startDateListener, selectedYear, selectedMonth, selectedDay);
                }
            case 2:
                try {
                    Calendar cal = Calendar.getInstance();

                    DatePickerDialog d;

                    // The end-date minimum is set only when all three stored values are non-zero;
                    // month 0 is January, so after a January pick the check fails and the picker
                    // opens on today with no minimum.
                    if (selectedYear != 0 && selectedMonth != 0 && selectedDay != 0) {
                        cal.set(Calendar.YEAR, selectedYear);
                        cal.set(Calendar.MONTH, selectedMonth);
                        cal.set(Calendar.DAY_OF_MONTH, selectedDay);

                        // This call sets the same year, month and day again in one step.
                        cal.set(selectedYear, selectedMonth, selectedDay);

                        d = new DatePickerDialog(getActivity(), endDateListener, selectedYear, selectedMonth, selectedDay);

                        DatePicker datePicker = d.getDatePicker();

                        // The minimum is the last date picked in either field; after an end date
                        // is picked, reopening this picker uses that end date as the floor.
                        datePicker.setMinDate(cal.getTimeInMillis());
                    } else {
                        d = new DatePickerDialog(getActivity(), endDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }

                    return d;
                } catch (Exception e) {
                    // The fallback opens on the stored fields with no minimum set.
                    return new DatePickerDialog(getActivity(), endDateListener, selectedYear, selectedMonth, selectedDay);
                }
            default:
                // Any id other than 1 or 2 yields null, and the click handlers call show() on the
                // result directly.
                result = null;
                break;
        }
        return result;
    }

    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int years, int monthOfYear,
                              int dayOfMonth) {
            selectedYear = years;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            // Adding 1 turns Calendar's zero-based month into 1 to 12 before the name lookup; for
            // example, monthOfYear 2 becomes 3.
            selMonth = DateUtils2.getMonthName(selectedMonth + 1);

            // toIsoDate parses this text as "dd MMM yyyy" in English, so conversion depends on the
            // month name being one MMM accepts; parse(String) stops after the year, so the
            // trailing space is not read.
            startDateEdit.setText(padTwoDigits(selectedDay) + " " + selMonth + " " + padTwoDigits(selectedYear) + " ");

        }
    };

    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int years, int monthOfYear,
                              int dayOfMonth) {
            // This overwrites the same shared fields the start-date listener writes.
            selectedYear = years;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            selMonth = DateUtils2.getMonthName(selectedMonth + 1);

            // The text uses the same layout as the start-date field, so the same conversion
            // applies at search time.
            endDateEdit.setText(padTwoDigits(selectedDay) + " " + selMonth + " " + padTwoDigits(selectedYear) + " ");
        }
    };

    private static String padTwoDigits(int val) {
        // Single digits get a leading zero, so 7 gives "07" and 12 stays "12"; four-digit years
        // pass through unchanged.
        return val >= 10 ? String.valueOf(val) : "0" + String.valueOf(val);
    }

    private static String toIsoDate(String dateStr) {
        // New formatters are built on each call, turning display text into yyyy-MM-dd; for
        // example, "07 Mar 2020 " becomes "2020-03-07".
        SimpleDateFormat iso8601 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String s = null;

        try {
            Date date = iso8601.parse(dateStr);
            s = timeFormat.format(date);
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and the method returns null.
            e.printStackTrace();
        }

        return s;
    }

    private void hideKeyboard(View v) {
        // Flag 0 hides the keyboard with no extra conditions, using the given view's window token.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
