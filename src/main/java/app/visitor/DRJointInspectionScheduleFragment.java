/*
 * A screen for proposing one or two joint-inspection date-time slots for a defect ticket. onCreate
 * works out whether the user is an admin from the session's user type and reads the ticket and
 * mode from the fragment arguments. Tapping a date field opens a date picker and then a time
 * picker, which together write text such as "…, 02:30 PM" into that field. On submit, the field
 * texts are split into date and time parts and handed to an AsyncTask that posts them and shows a
 * success dialog, which then pops the back stack. The task writes its outcome into fields of the
 * fragment that onPostExecute reads back.
 */
package app.visitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the form state across the picker, submit and network steps, so fields such as date1,
 * isSuccess and response are shared between the UI thread handlers and the background task.
 */
public class DRJointInspectionScheduleFragment extends Fragment {

    private SessionManager userPrefs;
    private View toolbarLayout;

    private ImageButton backButton;
    private TextView toolbarTitle, descriptionText;
    private EditText dateTime1Edit, dateTime2Edit, remarkEdit;
    private Button submitButton;
    private LinearLayout rootLayout;
    /**
     * Filled from the session in onCreate; an empty string stays only if the session has no value
     * for that key.
     */
    private String token = "", userType = "";
    /**
     * Drives both the description and success text and the sType value sent to the server ("ADMIN"
     * or "RESIDENT").
     */
    private boolean isAdmin = false;

    /**
     * fragmentFrom decides how far the success dialog pops the back stack, and scheduleType
     * decides the title and description ("SCHEDULE" or anything else for reschedule); both come
     * from the arguments.
     */
    private String fragmentFrom, scheduleType;

    private String action = "addDefectInspection";
    /**
     * Set by the submit handler just before submitInspection, which copies them into the task so
     * later edits to these fields do not change a request already started.
     */
    private String ticketId, date1 = "", time1 = "", date2 = "", time2 = "", remark = "";
    /**
     * Written by SubmitInspectionTask.doInBackground and read in onPostExecute, so they only hold
     * meaningful values after a task has finished.
     */
    private HashMap<String, Object> response;
    private MultipartParams request = new MultipartParams();
    private Boolean isSuccess;
    private String errorMessage;

    private AlertDialog dialog;

    @Override
    @SuppressLint("LongLogTag")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is built on the application context and initialised before getUserDetails,
        // whose map supplies the token and user type used for the request.
        this.userPrefs = new SessionManager(getActivity().getApplicationContext());
        this.userPrefs.init();
        HashMap<String, String> userDetails = this.userPrefs.getUserDetails();
        this.token = userDetails.get("token");
        this.userType = userDetails.get("usertype");
        String USER_ID = userDetails.get("userid");
        String USER_NAME = userDetails.get("username");
        String USER_CONDO_ID = userDetails.get("condoid");
        String USER_COMPANY_ID = userDetails.get("companyid");
        Log.d("DRJointInspectionScheduleFragment", "usertype: " + this.userType);

        // RESIDENT and RESIDENTOWNER give false, STAFF and OWNER give true, and any other
        // non-empty type or an empty type leaves isAdmin at its default of false.
        if (!TextUtils.isEmpty(this.userType)) {
            if (!this.userType.equalsIgnoreCase("RESIDENT") && !this.userType.equalsIgnoreCase("RESIDENTOWNER")) {
                if (this.userType.equalsIgnoreCase("STAFF") || this.userType.equalsIgnoreCase("OWNER")) {
                    this.isAdmin = true;
                }
            } else {
                this.isAdmin = false;
            }
        }

        // Arguments are optional here, but bindViews and the success dialog call equals on
        // scheduleType and fragmentFrom, so callers are expected to supply them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.fragmentFrom = bundle.getString("fragment_from");
            this.scheduleType = bundle.getString("schedule_type");
            this.ticketId = bundle.getString("ticket_id");
            Log.d("DRJointInspectionScheduleFragment", "bundle: " + bundle);
        }
    }

    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        descriptionText = view.findViewById(R.id.tv_description);
        rootLayout = view.findViewById(R.id.ll_root);
        dateTime1Edit = view.findViewById(R.id.edt_date_time_1);
        dateTime2Edit = view.findViewById(R.id.edt_date_time_2);
        remarkEdit = view.findViewById(R.id.edt_remark);
        submitButton = view.findViewById(R.id.btn_submit);

        // The toolbar title says schedule or reschedule, and in reschedule mode the description
        // also depends on the role, giving three possible description texts.
        if (this.scheduleType.equals("SCHEDULE")) {
            toolbarTitle.setText(getResources().getString(R.string.txt_joint_inspection));
            descriptionText.setText(getResources().getString(R.string.txt_schedule_joint_inspection_with_resident));
        } else {
            toolbarTitle.setText(getResources().getString(R.string.txt_reschedule));
            if (this.isAdmin) {
                descriptionText.setText(getResources().getString(R.string.txt_admin_reschedule_joint_inspection));
            } else {
                descriptionText.setText(getResources().getString(R.string.txt_unit_owner_reschedule_joint_inspection));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_defect_report_joint_inspection_schedule, container, false);
        // Views must be bound before setupListeners, because every listener is attached to a field
        // that bindViews fills.
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    private void hideKeyboard(View v) {
        // Uses the view's window token, so any view in this window can be passed to close the soft
        // keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false lets the touch go on to the children; the listener only closes the
        // keyboard when the root itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = v;
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each of the three inputs closes the keyboard when it loses focus, so moving between
        // fields does not leave it open.
        dateTime1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        dateTime2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // A tap starts the two-step pick: the date dialog fills the field and then opens the time
        // dialog for the same field number.
        dateTime1Edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1); // Show date picker for first EditText
            }
        });

        dateTime2Edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(2); // Show date picker for second EditText
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validate form
                dateTime1Edit.setError(null);
                dateTime2Edit.setError(null);
                String dt1 = dateTime1Edit.getText().toString();
                String dt2 = dateTime2Edit.getText().toString();
                boolean cancel = false;
                String errMsg = "";

                // Only the case where both fields are empty is rejected here; with one field
                // filled the handler moves on to the branches below.
                if (TextUtils.isEmpty(dt1) && TextUtils.isEmpty(dt2)) {
                    errMsg = getResources().getString(R.string.txt_please_select_date_and_time);
                    dateTime1Edit.setError(errMsg);
                    cancel = true;
                }

                if (cancel) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_date_and_time), Toast.LENGTH_SHORT).show();
                } else {
                    // With one slot filled, that slot's parts go into date1/time1 and the second
                    // slot is cleared, so a single choice always fills the first position.
                    if (TextUtils.isEmpty(dt1)) {
                        date1 = getDateOrTimePart(dt2, "DATE");
                        time1 = getDateOrTimePart(dt2, "TIME");
                        date2 = "";
                        time2 = "";
                    } else if (TextUtils.isEmpty(dt2)) {
                        date1 = getDateOrTimePart(dt1, "DATE");
                        time1 = getDateOrTimePart(dt1, "TIME");
                        date2 = "";
                        time2 = "";
                    } else {
                        // Two identical texts give the same slot twice, so this is caught before
                        // the request; only two distinct, non-empty texts lead to
                        // submitInspection.
                        if (dt1.equals(dt2)) {
                            Toast.makeText(getActivity(), "Date and time should not be the same!", Toast.LENGTH_SHORT).show();
                        } else {
                            date1 = getDateOrTimePart(dt1, "DATE");
                            time1 = getDateOrTimePart(dt1, "TIME");
                            date2 = getDateOrTimePart(dt2, "DATE");
                            time2 = getDateOrTimePart(dt2, "TIME");
                            remark = remarkEdit.getText().toString();
                            // getText().toString() on an EditText yields a string, so this only
                            // keeps remark from ever being null when it is sent.
                            if (remark == null) {
                                remark = "";
                            }
                            submitInspection();
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens a date dialog that starts on today and can only pick from now up to one year ahead;
     * the field number (1 or 2) chooses which input receives the text.
     */
    private void showDatePicker(int field) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        // Create a Calendar with the selected date
                        Calendar selectedCalendar = Calendar.getInstance();
                        selectedCalendar.set(Calendar.YEAR, selectedYear);
                        selectedCalendar.set(Calendar.MONTH, selectedMonth);
                        selectedCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);

                        // Format the selected date
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                        Date selectedDate = selectedCalendar.getTime();
                        try {
                            String formattedDate = sdf.format(selectedDate);
                            if (field == 1) {
                                dateTime1Edit.setText(formattedDate);
                            } else if (field == 2) {
                                dateTime2Edit.setText(formattedDate);
                            }
                            // Show the time picker after selecting the date
                            showTimePicker(field);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, year, month, day);

        // Set minimum date to today
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // The minimum is the current instant rather than midnight, which still leaves today
        // selectable in the calendar.
        datePicker.setMinDate(c.getTimeInMillis());

        // Set maximum date to one year from today
        Calendar maxDate = Calendar.getInstance();
        // Only the year is moved forward, so the limit is the same month and day one year ahead.
        maxDate.set(Calendar.YEAR, year + 1);
        datePicker.setMaxDate(maxDate.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Opens a 12-hour time dialog starting at the current time and rebuilds the chosen field as
     * its existing date plus the picked time.
     */
    private void showTimePicker(int field) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Create a Calendar with the selected time
                        Calendar selectedCalendar = Calendar.getInstance();
                        // Only the hour and minute are used from this calendar, because the date
                        // part is taken from the field text below.
                        selectedCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        selectedCalendar.set(Calendar.MINUTE, selectedMinute);

                        // Format the selected time and append it to the date
                        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                        SimpleDateFormat sdfDateOnly = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                        Date selectedTime = new Date();
                        selectedTime = selectedCalendar.getTime();
                        try {
                            // The time is formatted on its own, for example 14:05 becomes "02:05
                            // PM", and any lower-case marker is raised to upper case.
                            String formattedTime = sdfTime.format(selectedTime).replace("am", "AM").replace("pm", "PM");

                            if (field == 1) {
                                String currentText = dateTime1Edit.getText().toString();
                                // The existing field text is parsed back to recover the date; if
                                // it cannot be parsed, the exception is caught and the field keeps
                                // its earlier text.
                                Date currentDate = sdf.parse(currentText);
                                String formattedDate = sdfDateOnly.format(currentDate);
                                String finalDateTime = formattedDate + ", " + formattedTime;
                                dateTime1Edit.setText(finalDateTime);
                            } else if (field == 2) {
                                String currentText = dateTime2Edit.getText().toString();
                                Date currentDate = sdf.parse(currentText);
                                String formattedDate = sdfDateOnly.format(currentDate);
                                String finalDateTime = formattedDate + ", " + formattedTime;
                                dateTime2Edit.setText(finalDateTime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, hour, minute, false);

        timePickerDialog.show();
    }

    /**
     * Builds a non-cancellable dialog from a shared layout whose message depends on the role, and
     * whose OK button is the only way out.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View popupView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(popupView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = popupView.findViewById(R.id.layout_root);
        Button okButton = popupView.findViewById(R.id.btn_ok);
        TextView msgText = popupView.findViewById(R.id.tv_msg);
        ImageView msgIcon = popupView.findViewById(R.id.img_icon);

        try {
            msgIcon.setImageResource(R.drawable.dialog_icon_thick);
            // An admin's proposal goes to the unit owner and a resident's goes to the admin, which
            // is why the text is split on isAdmin.
            if (isAdmin) {
                msgText.setText(getResources().getString(R.string.txt_joint_inspection_success_proposed_to_unit_owner_msg));
            } else {
                msgText.setText(getResources().getString(R.string.txt_joint_inspection_success_proposed_to_admin_msg));
            }
        } catch (Exception e) {
            Log.e("DRJointInspectionScheduleFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // listener
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // When opened from DRJointInspectionSelectTimeFragment, the pop goes deeper than
                // one entry so that the earlier screen closes as well.
                if (fragmentFrom.equals("DRJointInspectionSelectTimeFragment")) {
                    Log.d("DRJointInspectionScheduleFragment" , "here") ;
                    // With 4 back-stack entries the target is (4 - 1) - 1 = 2, and the inclusive
                    // pop in popBackStackTo removes entries 2 and 3, leaving 2.
                    int popToTarget = (getActivity().getSupportFragmentManager().getBackStackEntryCount()-1) - 1;
                    popBackStackTo(popToTarget);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Pops every entry from targetIndex upward, the entry at that index included, by using its id
     * with POP_BACK_STACK_INCLUSIVE.
     */
    private void popBackStackTo(int targetIndex) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(targetIndex);
            fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Checks the network first and the host second, so the request is only started when both pass;
     * either failure hides any progress dialog and shows a message instead.
     */
    private void submitInspection() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // isLoggedInFlag is cleared only after the task has started. Both failure
                // branches leave it unchanged.
                new SubmitInspectionTask(action, token, ticketId, date1, time1, date2, time2, remark).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                // lost connection to host
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            // no internet connection
            CommonUtilities.hideProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Sends the slots in the background, stores the result in the fragment's response, isSuccess
     * and errorMessage, and then updates the UI on the main thread.
     */
    private class SubmitInspectionTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String date1;
        private final String time1;
        private final String date2;
        private final String time2;
        private final String remark;
        private final String userType;

        SubmitInspectionTask(String action, String token, String ticketId,
                       String date1, String time1,
                       String date2, String time2, String remark) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.date1 = date1;
            this.time1 = time1;
            this.date2 = date2;
            this.time2 = time2;
            // Only the remark is passed through encodeString; the ids and date/time parts go out
            // as given.
            this.remark = CommonUtilities.encodeString(remark);

            // isAdmin is read from the fragment when the task is built, so the sType sent matches
            // the role at submit time.
            if (isAdmin) {
                userType = "ADMIN";
            } else {
                userType = "RESIDENT";
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new MultipartParams is built on each run, so parameters from an earlier submission
            // are never carried over.
            request = new MultipartParams();
            request.add("sAction", action);
            request.add("sToken", this.token);
            request.add("iTicketId", this.ticketId);
            request.add("sType", this.userType);
            request.add("sDate1", this.date1);
            request.add("sTime1", this.time1);
            request.add("sDate2", this.date2);
            request.add("sTime2", this.time2);
            request.add("sRemark", this.remark);

            response = apiClient.sendRequest(request);
            // Both keys are read with toString, so the response is expected to contain "success"
            // and "error" entries.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (!isSuccess) {
                Log.e("DRJointInspectionScheduleFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed at the start of onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            // isAdded skips the UI work if the fragment was removed while the request was running,
            // since getActivity and getResources need an attached fragment.
            if (isAdded()) {
                if (isSuccess) {
                    // The broadcast asks listeners for this action to reload the defect details,
                    // with show_progress false so that no second progress dialog appears.
                    Intent intent = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
                    intent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent);

                    showSuccessDialog();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Parses text in the "dd MMM yyyy, hh:mm a" pattern and formats it again as "yyyy-MM-dd" for
     * "DATE" or "hh:mm a" for any other action; for example, "…, 02:05 PM" with "TIME" gives
     * "02:05 PM".
     */
    private static String formatDateTime(String startDateTime, String action) {
        String format;
        if (action.equals("DATE")) {
            format = "yyyy-MM-dd";
        } else {
            format = "hh:mm a";
        }
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Stays null when parsing fails, so the caller gets null instead of an exception for text
        // in another shape.
        String formattedDateTime = null;
        try {
            java.util.Date startDate = inputFormat.parse(startDateTime);

            formattedDateTime = outputFormat.format(startDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDateTime;
    }

    /**
     * Returns the date or time part of a picker-formatted text; the submit handler calls it twice
     * per slot, once with "DATE" and once with "TIME".
     */
    static String getDateOrTimePart(String dt, String action) {
        String ret = formatDateTime(dt, action);
        return ret;
    }


}
