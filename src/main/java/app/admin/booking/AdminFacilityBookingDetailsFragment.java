/*
 * Shows one facility booking to an admin and lets them approve or decline it. onCreate reads the
 * session token, the booking id and the caller name from the arguments, and turns management off
 * when the policy map marks the manage permission as disabled. onCreateView binds the views, wires
 * the listeners and starts FetchBookingTask, which fills string fields on a background thread and
 * renders them in onPostExecute. The approve and decline dialogs call updateBookingStatus. Its
 * task posts the new status and, on success, pops every back-stack entry and opens the booking
 * list. Both tasks share the requestParams, response and success fields with the fragment.
 */
package app.admin.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

/**
 * The string fields below are written by the tasks' doInBackground on a worker thread and read in
 * onPostExecute on the main thread, so the views are only touched after the background step has
 * finished.
 */
public class AdminFacilityBookingDetailsFragment extends Fragment {

    //Instantiate class
    private SessionManager userSession;
    /**
     * One instance serves both tasks and is never reset in this class, so each request is built on
     * whatever the previous request put into it.
     */
    private MultipartParams requestParams = new MultipartParams();
    private AccountSettingManager settingsStore;

    private ImageButton backButton;
    private TextView facilityNameView;
    private TextView bookingDateView;
    private TextView slotView;
    private TextView statusView;
    private TextView rejectReasonView;
    private TextView hostNameView;
    private TextView residentNameView;
    private TextView unitNoView;
    private ImageView photoView;
    private ProgressBar progressBar;
    private Button approveButton;
    private Button declineButton;
    private RelativeLayout pendingStatusLayout;

    //Declare String
    private String token = "";
    /**
     * Set from the "FRAGMENT_FROM" argument; the back button compares it with
     * "NotificationDialogActivity" to choose between an activity back press and a fragment
     * back-stack pop.
     */
    private String fromFragment = "";
    /**
     * Used as the log tag, and also as the FRAGMENT_FROM value and back-stack name when moving to
     * the booking list after an update.
     */
    private String TAG = "AdminFacilityBookingDetailsFragment";
    /**
     * Sent as sAction. FetchBookingTask tests it with ==, which matches because the task is handed
     * this same String instance.
     */
    private String ACTION_GET_BOOKING = "getFacilityBooking";
    private String ACTION_UPDATE_STATUS = "updtBookingStatus";
    /**
     * The fields from here to facilityIcon are filled by FetchBookingTask from the response; slot
     * holds a JSON array string that onPostExecute parses into display lines.
     */
    private String facilityName;
    private String bookingDate;
    private String slot;
    private String residentName;
    private String unit;
    private String bookingStatus;
    private String facilityId;
    private String bookingRemark;
    private String latestTime;
    private String facilityType;
    private String facilityIcon;

    // int
    private int bookingId;

    //Declare Json
    private JSONArray dataArray;
    /**
     * Holds the reply of whichever task ran last; both tasks overwrite it and success.
     */
    private HashMap<String, Object> response;

    //Declare boolean
    private Boolean success;

    /**
     * The approve or decline dialog shown most recently; the button listeners dismiss it through
     * this field, so opening a second dialog replaces the reference.
     */
    private AlertDialog dialog;
    /**
     * Starts true and is cleared only in onCreate by the policy check; when false, the fetch
     * result greys out the approve and decline buttons.
     */
    private boolean canManage = true;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so all
     * inputs arrive through getArguments instead.
     */
    public AdminFacilityBookingDetailsFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiHelper apiHelper = new ApiHelper();
        userSession = new SessionManager(this.getActivity().getApplicationContext());
        userSession.load();
        HashMap<String, String> user = userSession.getUserDetails();
        // The same token is passed to both FetchBookingTask and UpdateBookingStatusTask.
        token = user.get("token");
        String s_usertype = user.get("usertype");
        String s_userid = user.get("userid");
        String s_condoid = user.get("condoid");
        String s_companyid = user.get("companyid");

        //Get bundle from parent fragment
        Bundle bundle = this.getArguments();
        bookingId = bundle.getInt("bookingid");
        fromFragment = bundle.getString("FRAGMENT_FROM");
        Log.d(TAG, "bundle: " + bundle);

        settingsStore = new AccountSettingManager(this.getActivity().getApplicationContext());
        settingsStore.getSettingsSnapshot();

        // The policy is applied only after the format check has run and the map has entries;
        // otherwise canManage stays true and the buttons stay active.
        if (CommonUtilities.isFormatChecked){
            if (!CommonUtilities.adPolicyMap.isEmpty()){
                if (!CommonUtilities.adPolicyMap.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isEnabled()) {
                    canManage = false;
                }
            }
        }
    }

    /**
     * Looks up every view this fragment later writes to; it must run before setClickListeners and
     * before any task result arrives.
     */
    private void bindViews(View view) {

        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        photoView = view.findViewById(R.id.img_photo);
        progressBar = view.findViewById(R.id.pBar);
        facilityNameView = view.findViewById(R.id.tv_facility_name);
        bookingDateView = view.findViewById(R.id.tv_booking_date);
        slotView = view.findViewById(R.id.tv_slot);
        residentNameView = view.findViewById(R.id.tv_resident_name);
        unitNoView = view.findViewById(R.id.tv_unit_no);
        statusView = view.findViewById(R.id.tv_status);
        rejectReasonView = view.findViewById(R.id.tv_reject_reason);
        approveButton = view.findViewById(R.id.btn_approve);
        declineButton = view.findViewById(R.id.btn_decline);
        ScrollView scrollView = view.findViewById(R.id.sv_mybooking_details);
        pendingStatusLayout = view.findViewById(R.id.rl_pending_status);

        //Set hostname
        String hostName = getResources().getString(R.string.txt_manage_facility_booking);
        // The header shows the manage-facility-booking title, not a person's name.
        hostNameView.setText(hostName);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout
        View rootView = inflater.inflate(R.layout.fragment_admin_facility_booking_details, container, false);

        bindViews(rootView);
        setClickListeners();
        fetchBookingDetails();

        return rootView;
    }

    /**
     * Starts the fetch only when the network is available and the device check passes. Either
     * failure dismisses any open progress dialog and shows the matching message instead.
     */
    public void fetchBookingDetails() {

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new FetchBookingTask(ACTION_GET_BOOKING, token, bookingId).execute();
                // Cleared right after the task is queued, before the request has completed.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String serverProblem = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), serverProblem, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String internetProblem = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), internetProblem, false);
        }
    }

    /**
     * Loads the booking by id. Its values are captured at construction, so later field changes do
     * not affect a running task.
     */
    private class FetchBookingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int bookingId;

        FetchBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            //Insert key and value to multipart
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iBookingId", bookingId);
            //Receive response from api
            response = apiClient.send(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case; any other
            // value, such as "1", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    //Get multiple json array data
                    if (action == ACTION_GET_BOOKING) {

                        // The loop overwrites the same fields on each pass, so the last object
                        // wins. With two entries, the second one's values are shown; an empty
                        // array leaves the fields as they were.
                        dataArray = new JSONArray(response.get("data").toString());

                        for (int z = 0; z < dataArray.length(); z++) {
                            JSONObject dataObj = dataArray.getJSONObject(z);

                            // getString throws when a key is missing; the catch below then skips
                            // the remaining keys, while the fields already assigned keep their new
                            // values.
                            facilityId = dataObj.getString("facilityid");
                            bookingStatus = dataObj.getString("bookingstatus");
                            bookingRemark = dataObj.getString("bookingremark");
                            bookingDate = dataObj.getString("bookingdate");
                            facilityName = dataObj.getString("facilityname");
                            facilityType = dataObj.getString("facilitytype");
                            facilityIcon = dataObj.getString("facilityicon");
                            residentName = dataObj.getString("residentname");
                            unit = dataObj.getString("unit");
                            slot = dataObj.getString("slot");
                            latestTime = dataObj.getString("latesttime");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,"Fail to catch json data. ");
                }

            } else {

                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show loading progress dialog
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Close progress dialog after finished fetching data
            CommonUtilities.dismissProgressDialog();

            if (success) {

                facilityNameView.setText(facilityName);
                bookingDateView.setText(bookingDate);
                residentNameView.setText(residentName);

                // An empty unit string is shown as "-".
                if (!unit.equalsIgnoreCase("")){
                    unitNoView.setText(unit);
                }else {
                    unitNoView.setText("-");
                }

                // The remote icon is loaded only when the value is not the literal "null", is not
                // blank, and contains ".jpg". For example, "icon.png" falls through to the
                // built-in icon chosen by facility type.
                if (!facilityIcon.equals("null") && !facilityIcon.trim().equals("") &&
                        facilityIcon != null && facilityIcon.contains(".jpg")) {
                    ProfilePhotoTask profilePhotoTask = new ProfilePhotoTask(
                            facilityIcon, "", progressBar, photoView);

                    profilePhotoTask.execute();
                }else {

                    // In the built-in icon path, the spinner is shown and the image hidden; the
                    // Handler below swaps them back after 1000 ms.
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    // A type outside the listed cases leaves the ImageView's current drawable; a
                    // "null" or empty type gets the generic facility icon.
                    if (!facilityType.equals("null") && !facilityType.equals("")){
                        switch (facilityType){
                            case "BADMINTON":
                                photoView.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "SQUASH":
                                photoView.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                photoView.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "BASKETBALL":
                                photoView.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "SWIMMING_POOL":
                                photoView.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SAUNAS":
                                photoView.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "GYM":
                                photoView.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "YOGA_ROOM":
                                photoView.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "CHILD_PLAYGROUND":
                                photoView.setImageResource(R.drawable.icn_playground);
                                break;
                            case "BARBEQUE_PIT":
                                photoView.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "LAUNDRY_SERVICE":
                                photoView.setImageResource(R.drawable.icn_laundry);
                                break;
                            case "OTHER":
                                photoView.setImageResource(R.drawable.icn_facility);
                                break;
                        }
                    }else {
                        photoView.setImageResource(R.drawable.icn_facility);
                    }

                    // Disables both action buttons and greys their text and borders when onCreate
                    // cleared canManage.
                    if (!canManage){
                        approveButton.setEnabled(false);
                        declineButton.setEnabled(false);
                        approveButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        declineButton.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        approveButton.setBackgroundResource(R.drawable.button_border_grey);
                        declineButton.setBackgroundResource(R.drawable.button_border_grey);
                    }

                    // onPostExecute runs on the main thread, so this Handler posts to the main
                    // looper and can touch the views.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }

                // Each slot entry becomes one line. A same-day entry reads "slotName (courtName)";
                // a next-day entry inserts the booking date plus one day, as "slotName (date)
                // (courtName)".
                try {

                    String statusMessage = "";
                    JSONArray slotArray = new JSONArray(slot);
                    for (int i = 0; i < slotArray.length(); i++) {

                        JSONObject dataObj = slotArray.getJSONObject(i);
                        String courtName = dataObj.getString("courtname");
                        String slotName = dataObj.getString("slotname");
                        String isNextDay = dataObj.getString("isNextDay");

                        if (isNextDay.equalsIgnoreCase("Y")) {

                            String newDate = "";

                            try {
                                //Date format required
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateFormat.parse(bookingDate));
                                // Calendar.add rolls the month and year over as needed, so the
                                // last day of a month becomes the first day of the next.
                                calendar.add(Calendar.DATE, 1);
                                Date resultdate = calendar.getTime();
                                newDate = dateFormat.format(resultdate);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // If the booking date fails to parse, newDate stays empty and the line
                            // reads "slotName () (courtName)".
                            statusMessage += slotName + " (" + newDate +") (" + courtName + ")";

                        }else {

                            statusMessage += slotName + " (" + courtName + ")";
                        }

                        // The newline goes only between entries: two slots give exactly one
                        // newline and no trailing blank line.
                        if (i != slotArray.length() - 1) {
                            statusMessage += "\n";
                        }
                    }

                    slotView.setText(statusMessage);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

                // Maps the status code to a label and colour. Only "P" shows the approve and
                // decline panel, and only "R" reveals the reason line. A code outside these cases
                // leaves the status views as they were.
                switch (bookingStatus) {
                    case "P":
                        pendingStatusLayout.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff9a02"));
                        statusView.setText(getResources().getString(R.string.txt_pending));
                        break;
                    case "A":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_approved));
                        break;
                    case "AT":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#6fff1b"));
                        statusView.setText(getResources().getString(R.string.txt_auto_approved));
                        break;
                    case "R":
                        pendingStatusLayout.setVisibility(View.GONE);
                        // A rejected booking with an empty remark shows the no-reason text instead
                        // of an empty "Reason: " line.
                        if (!bookingRemark.equals("")) {
                            rejectReasonView.setText(getResources().getString(R.string.txt_reason) + ": " + bookingRemark);

                        } else {
                            rejectReasonView.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }
                        rejectReasonView.setVisibility(View.VISIBLE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_status_reject));
                        break;
                    case "T":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_expired));
                        break;
                    case "C":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_cancelled));
                        break;
                    case "NA":
                        pendingStatusLayout.setVisibility(View.GONE);
                        statusView.setTextColor(Color.parseColor("#ff0202"));
                        statusView.setText(getResources().getString(R.string.txt_unavailable));
                        break;
                }
            }
        }
    }

    /**
     * Attaches the listeners for back, image preview, approve and decline. It must run after
     * bindViews, since every target here is a bound field.
     */
    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // When opened from NotificationDialogActivity, the activity handles the back
                // press; otherwise one entry is popped from the fragment back stack.
                if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        //Click image view to preview
        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Takes the bitmap currently shown by photoView, so the preview matches whatever
                // icon or photo was loaded when it was tapped.
                Bitmap image = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                // The translucent, title-less dialog closes on the back key, on a touch outside,
                // or through its close button.
                final Dialog previewDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                previewDialog.setCancelable(true);
                previewDialog.setCanceledOnTouchOutside(true);
                previewDialog.setContentView(R.layout.dialog_image_preview);
                Button btnIvClose = (Button) previewDialog.findViewById(R.id.btnIvClose);
                ImageView picture = (ImageView) previewDialog.findViewById(R.id.iv_preview_image);
                picture.setImageBitmap(image);

                btnIvClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        previewDialog.dismiss();
                    }
                });
                previewDialog.show();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the bookingId field read from the arguments in onCreate.
                showApproveDialog(bookingId);

            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showDeclineDialog(bookingId);

            }
        });
    }

    /**
     * Shows a yes/no confirmation. Yes sends status "A" with an empty remark, then closes the
     * dialog; no only closes it. The dialog cannot be cancelled with the back key or a touch
     * outside.
     */
    private void showApproveDialog(final int bookingId) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        final View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        final Button buttonNegative = (Button) promptView.findViewById(R.id.btn_negative);
        final Button buttonPositive = (Button) promptView.findViewById(R.id.btn_positive);
        final TextView textViewMsg = (TextView) promptView.findViewById(R.id.tv_msg);

        // A failure while setting the text is only logged; the dialog is still created and shown.
        try {
            buttonPositive.setText(getResources().getString(R.string.txt_action_yes));
            textViewMsg.setText(getResources().getString(R.string.txt_approve_booking));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

        dialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Check status and reason
                    String mStatus = "A";
                    String reason = "";

                    // The update task runs asynchronously, so the dialog closes while the request
                    // may still be in flight.
                    updateBookingStatus(mStatus, bookingId, reason);
                    dialog.dismiss();
            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the decline form. Yes requires a reason and then sends status "R" with that text; no
     * closes the dialog without sending anything.
     */
    private void showDeclineDialog(final int bookingId) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        final View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_decline_booking, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        Button btnPositive = (Button) promptView.findViewById(R.id.btn_positive);
        Button btnNegative = (Button) promptView.findViewById(R.id.btn_negative);
        TextView tvMessage = (TextView) promptView.findViewById(R.id.tv_msg);
        final EditText edtReason = (EditText) promptView.findViewById(R.id.edt_reason);
        final LinearLayout layout_root = (LinearLayout) promptView.findViewById(R.id.layout_root);

        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            tvMessage.setText(getResources().getString(R.string.txt_decline_booking));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                edtReason.setError(null);
                // Store the entered reason.
                String reason = edtReason.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // A reason is required to decline.
                 if (TextUtils.isEmpty(reason)) {
                    // The error message is wrapped in a serif font tag and rendered through
                    // Html.fromHtml on the field.
                    edtReason.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = edtReason;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt and focus on the form field with an error.
                    focusView.requestFocus();
                } else {

                    //Check status and reason
                    String status = "R";

                    updateBookingStatus(status, bookingId, reason);
                    dialog.dismiss();

                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the same network and device gating as fetchBookingDetails; on either failure no request
     * is sent and a message dialog appears.
     */
    public void updateBookingStatus(String status, int bookingId, String remark) {

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateBookingStatusTask(ACTION_UPDATE_STATUS,
                        token, bookingId, status, remark).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String serverProblem = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), serverProblem, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String internetProblem = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), internetProblem, false);
        }
    }

    /**
     * Posts a new status and remark for one booking. It adds sStatus and sRemark to the shared
     * request params that the fetch used.
     */
    private class UpdateBookingStatusTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final int bookingId;
        private final String status;
        private final String remark;

        UpdateBookingStatusTask(String action, String token, int bookingId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
            this.status = status;
            this.remark = remark;
        }

        @Override
        protected Void doInBackground(Void... params) {

            //Insert key and value to multipart
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iBookingId", bookingId);
            requestParams.putString("sStatus", status);
            requestParams.putString("sRemark", remark);
            //Receive response from api
            response = apiClient.send(requestParams);
            // Only the text "true" counts as success; the rest of the reply is logged and not
            // read.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show loading progress dialog
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Close progress dialog after finished fetching data
            CommonUtilities.dismissProgressDialog();

            if (success) {

                //Navigate fragment to Booking facility list
                Fragment fragment = new AdminFacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                //Pass to other fragment with bundle
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", TAG);
                // popBackStack is queued by the FragmentManager and runs before the transaction
                // committed below, so the list ends up as the only back-stack entry.
                popBackStack();
                fragment.setArguments(args);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(TAG);
                fragmentTransaction.commit();

            }
        }
    }

    /**
     * Pops everything from the first back-stack entry inclusive, which empties the stack; it does
     * nothing when the stack is already empty.
     */
    private void popBackStack() {

        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

}
