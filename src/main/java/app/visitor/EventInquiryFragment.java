/*
 * Lets a user write an inquiry about one event and sends it only after re-checking the event's
 * current state with the server. A submit click validates the text and starts EventDetailTask. Its
 * onPostExecute parses the event's status and dates, then either shows a dialog explaining why no
 * inquiry can be sent or calls submitInquiry, which starts SubmitInquiryTask. After a successful
 * send, showSuccessDialog goes back or on to EventDetailsFragment depending on the
 * FRAGMENT_FROM_ROOT argument. Both tasks write into the same requestParams, response and success
 * fields, so the send request is started only from the detail task's onPostExecute, after the
 * detail request has finished.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate reads the login session and the event arguments, and onCreateView builds the form, so
 * token, userRole, eventId and sourceFragment are set before any submit click can happen.
 */
public class EventInquiryFragment extends Fragment {

    /**
     * Values sent as sAction to pick the server operation; EventDetailTask compares its action
     * with actionGetEventDetail to decide whether to parse event data.
     */
    private String actionAddInquiry = "addEventInquiry";
    String actionGetEventDetail = "getEventDetail";

    //general ui
    private TextView charCountView;
    private TextView hostNameView;
    private ImageButton backButton;
    private EditText inquiryInput;
    private Button submitButton;
    private LinearLayout inquiryLayout;
    private ScrollView scrollView;

    /**
     * One parameter set shared by both tasks rather than created per request; each task writes its
     * own keys into it in doInBackground before sending.
     */
    MultipartParams requestParams = new MultipartParams();

    SessionManager session;
    /**
     * Results of the latest request; they are written in doInBackground and read in onPostExecute
     * of whichever task ran.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray eventDataArray;
    String errorMessage;
    private int eventId;
    /**
     * Raw strings copied from the event detail response; dates are expected as dd-MMM-yyyy and
     * times as hh:mm a, matching the parsers in EventDetailTask.
     */
    private String eventStatus, eventStartDate, eventStartTime, eventEndDate, eventEndTime;
    private String requiredRegistration, registrationStart, registrationEnd;
    private String eventType, userRole;

    /**
     * Derived in EventDetailTask.onPostExecute from eventStatus, eventType and the parsed dates;
     * as fields they keep their values from one submit click to the next.
     */
    private boolean isRecurring = false, isEventHappening = false, isEventActive = false;
    private boolean isEventExpired = false, isEventCancelled = false;
    private AlertDialog dialog;

    /**
     * Empty until onCreate fills them from the session and the fragment arguments.
     */
    private String token = "", userType = "", sourceFragment = "";
    private String inquiryMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sharePreferences = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        // Sent as sToken with both the detail request and the inquiry request.
        token = user.get("token");

        String userid = user.get("userid");
        String cid = user.get("companyid");

        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("Owner")) {

        } else if (userType.equalsIgnoreCase("Staff")) {

        }

        // Maps the session user type to the sType value sent with the detail request, ignoring
        // case: RESIDENT and RESIDENTOWNER become RESIDENT, STAFF and OWNER become ADMIN, and any
        // other type leaves userRole null.
        if (userType != null && !userType.isEmpty()) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                userRole = "RESIDENT";
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                userRole = "ADMIN";
            }
        }

        Bundle bundle = getArguments();
        if (bundle!=null) {
            String fragement_from = bundle.getString("FRAGMENT_FROM");
            sourceFragment = bundle.getString("FRAGMENT_FROM_ROOT");
            // Read as an int, so a missing key gives 0; the dialogs below pass it on to
            // EventDetailsFragment as a String.
            eventId = bundle.getInt("EventId");

            Log.d("EventDetailAddInquiryFragment", "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before setupListeners, because the listeners are attached to the
        // views it looks up.
        View view = inflater.inflate(R.layout.fragment_event_detail_add_inquiry, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    public void bindViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        inquiryLayout = (LinearLayout) view.findViewById(R.id.ll_add_inquiry);
        inquiryInput = (EditText) view.findViewById(R.id.edt_inquiry);
        charCountView = (TextView) view.findViewById(R.id.tv_count_inquiry_char);
        scrollView = (ScrollView) view.findViewById(R.id.sv_add_inquiry);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        hostNameView.setText(getResources().getString(R.string.txt_inquiry));
    }

    public void setupListeners() {
        inquiryInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the whole current text, so typing "Hello" shows "5 / 250 characters"; the
                // 250 is only display text and nothing here limits the length.
                charCountView.setText(String.valueOf(s.length()) + " / 250 characters");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Hides the keyboard when the touched container itself has focus; returning false leaves
        // the touch unconsumed, so scrolling and child views still receive it.
        inquiryLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Hides the keyboard whenever the input loses focus, whatever moved the focus.
        inquiryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
                // Pops the top back-stack transaction, which returns to the screen shown before
                // this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                View focusView = null;

                boolean cancel = false;

                // Reset errors.
                inquiryInput.setError(null);

                // Stored in a field because submitInquiry reads it only after the detail request
                // returns; edits made while that request runs are not sent.
                inquiryMessage = inquiryInput.getText().toString();

                // check for empty text
                if (TextUtils.isEmpty(inquiryMessage)) {
                    inquiryInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = inquiryInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't submit and focus the field with the error.
                    focusView.requestFocus();
                } else {
                    // A valid message is not sent yet: the event detail is fetched first, and
                    // EventDetailTask decides whether submitInquiry runs.
                    loadEventDetail(eventId);
                }

            }
        });
    }

    public void hideKeyboard(View view) {
        // Uses the given view's window token, so any view attached to the fragment's window works;
        // flag 0 asks for no special hide behavior.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reached from EventDetailTask.onPostExecute once the event is found active and not running.
     * It needs both connectivity and CommonUtilities.isDeviceCheckPassed; if either fails, it
     * dismisses any progress dialog and shows the matching message instead of sending.
     */
    public void submitInquiry() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                SubmitInquiryTask requestInquiry = new SubmitInquiryTask(actionAddInquiry, token, eventId, inquiryMessage);
                requestInquiry.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String unableTo = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), unableTo, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String unableTo = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), unableTo, false);
        }
    }

    /**
     * Same guards and messages as submitInquiry, but it starts the detail request with userRole as
     * sType.
     */
    private void loadEventDetail(int id) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                EventDetailTask requestEventResponse = new EventDetailTask(actionGetEventDetail, token, id, userRole);
                requestEventResponse.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String unableTo = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), unableTo, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String unableTo = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), unableTo, false);
        }
    }

    /**
     * Sends the inquiry. The constructor copies action, token, id and message, so later changes to
     * the fragment's fields do not alter a task that is already running.
     */
    private class SubmitInquiryTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final int eventId;
        private final String message;


        SubmitInquiryTask(String action, String token, int eventId, String inquiryMessage) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            // The message is passed through CommonUtilities.decryptStringAlt before it is stored
            // for sending.
            this.message = CommonUtilities.decryptStringAlt(inquiryMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iEventId", eventId);
            requestParams.putString("sMessage", message);

            response = client.send(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case, so any other
            // success value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("EventDetailAddInquiryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request starts; onPostExecute dismisses the
            // progress dialog whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The progress dialog is dismissed before this check, so it closes even if the
            // fragment was detached during the request; once detached, there is no activity left
            // to build the success dialog.
            if (isAdded() == false) {
                return;
            }

            // On failure, only the log line in doInBackground records it; the user sees no
            // message.
            if (success) {

                showSuccessDialog();

            }

        }
    }

    /**
     * Confirms the inquiry was sent and, on OK, leaves the form. The dialog is cancelable, so back
     * or an outside tap closes it without running the navigation in the OK handler.
     */
    private void showSuccessDialog(){

        LayoutInflater factory = LayoutInflater.from(getActivity());

        final View dialogView = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(dialogView);
        alertBuilder.setCancelable(true);

        LinearLayout linearlayoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button button = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            image.setImageResource(R.drawable.icon_alert);
            // Replaces the image set on the line above, so dialog_icon_thick is the icon that
            // appears.
            image.setImageResource(R.drawable.dialog_icon_thick);

            textMsg.setText(getResources().getString(R.string.txt_send_inquiry_success_msg));

        } catch (Exception e) {
            Log.e("EventDetailAddInquiryFragment", "" + e.getMessage());
        }

        dialog = alertBuilder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                dialog.dismiss();

                // When the screen was opened from NotificationDialogActivity, onBackPressed
                // returns the user there; any other root shows a fresh EventDetailsFragment
                // instead.
                if (sourceFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    Fragment fragment = new EventDetailsFragment();

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "EventDetailAddInquiryFragment");
                    args.putString("FRAGMENT_FROM_ROOT", sourceFragment);
                    args.putString("EventId", String.valueOf(eventId));

                    fragment.setArguments(args);

                    // ResidenceHomeBottomMenuFragment and NotificationFragment roots clear the
                    // whole back stack (index 0); other roots keep the bottom entry (index 1). The
                    // detail screen is then pushed on top.
                    if(sourceFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || sourceFragment.equalsIgnoreCase("NotificationFragment")){
                        popBackStackTo(0);
                    } else
                        popBackStackTo(1);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);

                    // Recorded on the back stack, so back from the detail screen reverses this
                    // replace and shows whatever the pops left in frame_container.
                    transaction.addToBackStack("EventDetailAddInquiryFragment");
                    transaction.commit();
                }

            }

        });
    }

    /**
     * Explains why no inquiry can be sent. It is not cancelable, so OK is the only way out, and OK
     * always moves on to EventDetailsFragment with the same back-stack handling as the success
     * dialog, without the NotificationDialogActivity case.
     */
    private void showUnableToRespondDialog(String status){

        LayoutInflater factory = LayoutInflater.from(getActivity());

        final View dialogView = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(dialogView);
        alertBuilder.setCancelable(false);

        LinearLayout linearlayoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button button = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            image.setImageResource(R.drawable.icon_alert);

            String unableResponseMsg = "";

            // Three statuses are recognised: EXPIRED and STARTED ignoring case, and CANCELLED
            // exactly. Any other value leaves the prefix empty, so the text begins with a space
            // followed by the contact message.
            if(status.equalsIgnoreCase("EXPIRED")){
                unableResponseMsg = getResources().getString(R.string.txt_unable_to_response_event_expired);
            }else if(status.equals("CANCELLED")){
                unableResponseMsg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            }else if(status.equalsIgnoreCase("STARTED")){
                unableResponseMsg = getResources().getString(R.string.txt_unable_to_response_event_started);
            }

            textMsg.setText(unableResponseMsg + " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce));

        } catch (Exception e) {
            Log.e("EventDetailAddInquiryFragment", "" + e.getMessage());
        }

        dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                dialog.dismiss();

                Fragment fragment = new EventDetailsFragment();

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailAddInquiryFragment");
                args.putString("FRAGMENT_FROM_ROOT", sourceFragment);
                args.putString("EventId", String.valueOf(eventId));

                fragment.setArguments(args);

                if(sourceFragment.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || sourceFragment.equalsIgnoreCase("NotificationFragment")){
                    popBackStackTo(0);
                } else
                    popBackStackTo(1);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);

                transaction.addToBackStack("EventDetailAddInquiryFragment");
                transaction.commit();

            }

        });
    }

    /**
     * Fetches the event detail for eventId, sending userRole as sType; its onPostExecute chooses
     * between the unable-to-respond dialog and submitInquiry.
     */
    private class EventDetailTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final int eventId;
        private final String type;


        EventDetailTask(String action, String token, int id, String userRole) {
            this.action = action;
            this.token = token;
            this.eventId = id;
            this.type = userRole;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iEventId", eventId);
            requestParams.putString("sType", type);

            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {

                    if (action == actionGetEventDetail) {
                        // The data value is a JSON array of objects, each holding a "Detail" JSON
                        // array. Every Detail entry overwrites the event fields, so when there are
                        // several entries the last one wins.
                        eventDataArray = new JSONArray(response.get("data").toString());

                        for (int x = 0; x < eventDataArray.length(); x++) {

                            JSONObject data = eventDataArray.getJSONObject(x);

                            JSONArray array = new JSONArray(data.get("Detail").toString());

                            for (int y = 0; y < array.length(); y++) {
                                JSONObject arrayResponse = array.getJSONObject(y);
                                eventStatus = arrayResponse.getString("eventStatus");
                                eventType = arrayResponse.getString("eventType");
                                eventStartDate = arrayResponse.getString("eventStartDate");
                                eventStartTime = arrayResponse.getString("eventStartTime");

                                eventEndDate = arrayResponse.getString("eventEndDate");
                                eventEndTime = arrayResponse.getString("eventEndTime");

                                requiredRegistration = arrayResponse.getString("requiredReg");
                                registrationStart = arrayResponse.getString("regStart");
                                registrationEnd = arrayResponse.getString("regEnd");

                            }
                        }

                    }

                } catch (JSONException e) {
                    // A JSONException, such as one from a missing key, stops parsing midway.
                    // Fields already assigned keep their new values, and success stays true, so
                    // onPostExecute still runs its checks.
                    e.printStackTrace();
                    Log.d("EventDetailAddInquiryFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("EventDetailAddInquiryFragment", "Couldn't get any data from the url");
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

            Log.d("EventDetailAddInquiryFragment", "status: " + success);
            // Only a successful response is evaluated; on failure the progress dialog closes and
            // nothing else is shown.
            if (success) {

                try {

                    // Both parsers use Locale.ENGLISH, so month abbreviations such as "Mar" parse
                    // whatever the device language. The date-time pattern expects a date, a comma
                    // and a space, then a 12-hour time with AM/PM, such as "07:30 PM".
                    final SimpleDateFormat simpleDateOnlyFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    final SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each Date starts as the current time. An empty field skips its parse and
                    // keeps that default, which is a moment earlier than currentDate created
                    // below.
                    Date dateStartDate = new Date();
                    Date dateEndDate = new Date();

                    Date dateRegStart = new Date();
                    Date dateRegEnd = new Date();

                    Date startTime = new Date();
                    Date endTime = new Date();

                    // Both strings attach a time to eventStartDate in the shape
                    // simpleDateTimeFormat expects, so for a non-recurring event the start and end
                    // times are compared on the same day.
                    String dateWithStartTime = eventStartDate + ", " + eventStartTime;
                    String dateWithEndTime = eventStartDate + ", " + eventEndTime;

                    try {

                        // eventStartDate is parsed unconditionally. A ParseException here or in
                        // any later parse skips the remaining parses, and those Dates keep their
                        // defaults.
                        dateStartDate = simpleDateOnlyFormat.parse(eventStartDate);

                        if(!eventEndDate.isEmpty())
                            dateEndDate = simpleDateOnlyFormat.parse(eventEndDate);

                        if(!registrationStart.isEmpty())
                            dateRegStart = simpleDateOnlyFormat.parse(registrationStart);

                        if(!registrationEnd.isEmpty())
                            dateRegEnd = simpleDateOnlyFormat.parse(registrationEnd);

                        if(!eventStartTime.isEmpty())
                            startTime = simpleDateTimeFormat.parse(dateWithStartTime);

                        if(!eventEndTime.isEmpty())
                            endTime = simpleDateTimeFormat.parse(dateWithEndTime);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // RECURRING, in any case, selects the date-only comparison below; any other
                    // type uses the date-time comparison.
                    if(eventType.equalsIgnoreCase("RECURRING"))
                        isRecurring = true;
                    else
                        isRecurring = false;

                    Date currentDate = new Date();

                    if (eventStatus.equalsIgnoreCase("A")) {
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // Only an active event is checked further; for any other status this method
                    // ends with no dialog and no request.
                    if (isEventActive) {
                        if (isRecurring) {

                            // Amounts to start <= now <= end on date-only values, which parse to
                            // midnight. Example: on the end date at noon, now is past that
                            // midnight, so isEventHappening is false; on the start date at noon it
                            // is true if the end date is later.
                            if(((currentDate.compareTo(dateStartDate) > 0 || currentDate.compareTo(dateStartDate) == 0) && currentDate.compareTo(dateEndDate) < 0) || currentDate.compareTo(dateEndDate) == 0){
                                isEventHappening = true;
                            }else{
                                isEventHappening = false;
                            }

                        } else {

                            // Inclusive at both ends. Example: with a start of 07:00 PM and an end
                            // of 09:00 PM, a click at 08:00 PM on the start date sets
                            // isEventHappening and the inquiry is blocked with the STARTED
                            // message.
                            if((currentDate.compareTo(startTime) > 0 || currentDate.compareTo(startTime) == 0) && (currentDate.compareTo(endTime) < 0 || currentDate.compareTo(endTime) == 0)){
                                isEventHappening = true;
                            }else{
                                isEventHappening = false;
                            }

                        }

                        Log.d("EventDetailAddInquiryFragment", "Response click: \n" + "isEventExpired[" + isEventExpired + "]" +
                                "\nisEventCancelled[" + isEventCancelled + "]" +
                                "\nisEventHappening[" + isEventHappening + "]");


                        if (isEventExpired) {
                            showUnableToRespondDialog("EXPIRED");
                        } else if (isEventCancelled) {
                            showUnableToRespondDialog("CANCELLED");
                        } else if (isEventHappening) {
                            showUnableToRespondDialog("STARTED");
                        } else {

                            // Only an active event that is not currently running reaches the
                            // actual send.
                            submitInquiry();

                        }


                    }

                } catch (Exception e) {
                    // Any runtime exception during evaluation is printed, and the user sees
                    // nothing further after the progress dialog closes.
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Pops every back-stack entry from index count up to the top, that entry included. Example:
     * with entries [A, B, C], count 1 pops B and C and leaves A, while count 0 pops all three.
     * count must be below getBackStackEntryCount() for getBackStackEntryAt to find the entry.
     */
    private void popBackStackTo(int count) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt(count);
            fragmentManager.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

}
