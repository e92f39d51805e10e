/*
 * Shows one visitor registration fetched from a web service and lets the host call, text, share or
 * annotate that visitor. onCreate reads the session token and the visitor ID from the arguments
 * and starts LoadVisitorTask. onCreateView binds the views and attaches listeners. When the load
 * finishes on the UI thread, the fields are filled and sections are shown or hidden by visit type,
 * status and which values are present. The loaded values live in fields that the listeners read
 * later, for example contactNo for calls and texts and visitorName or shareLink for the share
 * message. Calling goes through a permission flow spread over callPhone,
 * onRequestPermissionsResult (code 100) and onActivityResult (code 101).
 */
package app.visitor.favourite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.ResidenceVisitorsFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.HttpHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the visitor detail screen. The back button replaces R.id.frame_container with the
 * visitor list, so the fragment expects a host activity that owns that container.
 */
public class VisitorDetailsFragment extends Fragment {
    /**
     * Display views filled in LoadVisitorTask.onPostExecute. Several of them are also shown or
     * hidden there depending on the loaded data.
     */
    private TextView hostNameText, visitDateText, visitTimeText, visitPurposeText, arrivalText, departureText, rejectReasonText;
    private TextView idLicenseText, emailText, nationalityText, mobileText, visitGroupText;
    private TextView identityTypeText, identityNoText, vehicleTypeText, vehicleNoText, genderText, notesText;
    /**
     * visitorId and callerSource come from the fragment arguments and token comes from the
     * session. The rest are written by LoadVisitorTask.doInBackground and read on the UI thread
     * afterwards.
     */
    private String visitorId, callerSource, token = "", visitPurpose, visitType, remark, photoUrl, visitorName, regFormType, checkinType;
    private String visitDate, visitTime, departDate, departTime, contactNo, vehicleNo, companyName, sex, status, neighbourhoodName;
    /**
     * The share message in ShareLinkTask is built from shareLink, qrCodeUrl and the other loaded
     * values.
     */
    private String identityType, identityNo, visitorToken, visitTrackingNo, shareLink, shareRequestId, qrCodeUrl, trackingNumber;
    private String visitorEmail, nationality, vehicleType, personalNote, withVehicle, checkIn, checkOut, userId, ownerName, ownerEmail, unitNo;
    /**
     * Read from TotalVisitor and shown in parentheses after the group label when CheckinType is
     * GROUP.
     */
    private int totalVisitors;
    /**
     * Action buttons. callButton and messageButton are disabled and dimmed when the visitor has no
     * contact number.
     */
    private ImageButton backButton, addNotesButton, callButton, messageButton, calendarButton, shareButton;
    /**
     * Section containers whose visibility is driven by the loaded visit type, status and field
     * values.
     */
    private LinearLayout visitDetailsLayout, visitorDetailsLayout, rejectReasonLayout, oneTimeVisitLayout, multipleVisitLayout, socialMediaLayout;
    private LinearLayout visitGroupLayout, idTypeLayout, identityNoLayout, mobileLayout, genderLayout, nationalityLayout, vehicleTypeLayout, vehicleNoLayout, overallVisitorLayout;
    private LinearLayout inOutLayout, checkInLayout, checkOutLayout, subInOutLayout, personalNotesEditLayout, personalNotesLayout;
    /**
     * The three "more" icons toggle their sections. notesEditIcon switches the notes area into
     * edit mode.
     */
    private ImageView moreVisitorIcon, moreVisitationIcon, moreInOutIcon, notesEditIcon, photoView;
    private TextView checkInText, checkOutText;
    private EditText personalNotesInput;
    /**
     * Tag used for this class's error and debug log lines.
     */
    private String logTag = "VisitDetailsDailyFragment";
    /**
     * Value sent as sAction when loading the visitor record.
     */
    private String visitorAction = "getVisitor";
    /**
     * A single parameter object shared by LoadVisitorTask and UpdateNotesTask. Each task writes
     * its own keys into it before sending.
     */
    MultipartParams apiClient = new MultipartParams();
    /**
     * The response map and success flag of the most recent request. Each task writes them in
     * doInBackground and reads them back in its own onPostExecute.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;
    private SessionManager session;
    private ProgressBar progressBar;
    JSONArray visitorJsonArray;
    /**
     * Set to true only after a notes update succeeds. It makes the back button rebuild the visitor
     * list instead of just popping the back stack.
     */
    private boolean notesUpdated = false;
    /**
     * Expansion state of the three collapsible sections. Each starts as true, meaning the section
     * is expanded.
     */
    private Boolean visitorDetailsExpanded = true, visitationDetailsExpanded = true, inOutExpanded = true;
    /**
     * Kept as a field so that the dialog's own button listeners can dismiss it.
     */
    private AlertDialog qrDialog;
    /**
     * Preferences file "permissionStatus". Its key is the CALL_PHONE permission name, set to true
     * once a call has been attempted without permission.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 (CALL_PHONE) and index 1 (READ_PHONE_STATE) are both checked before placing a call.
     * Some re-request paths ask only for index 0.
     */
    String[] requiredPermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /**
     * The arguments Bundle must carry "caller" and "ID", because onCreate reads both without
     * checking for their absence.
     */
    public VisitorDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Builds and shows the "send QR code" confirmation. Share dismisses the dialog and starts
     * ShareLinkTask, and Cancel only dismisses it.
     */
    private void showSendQrDialog() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_qr_code, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // The dialog is not cancelable, so a back press or an outside tap does not close it. Only
        // the two buttons do.
        dialogBuilder.setCancelable(false);
        LinearLayout layout = dialogView.findViewById(R.id.layout_root);
        Button shareBtn = dialogView.findViewById(R.id.btn_share);
        Button cancelBtn = dialogView.findViewById(R.id.btn_cancel);
        TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
        TextView dialogMsg = dialogView.findViewById(R.id.tv_msg);
        ImageView icon = dialogView.findViewById(R.id.img_icon_btm);
        // If a resource lookup fails here, the error is logged and the dialog still shows with
        // whatever the layout defines.
        try {
            icon.setImageResource(R.drawable.icn_qrcode_black2);
            dialogTitle.setText(getResources().getString(R.string.txt_send_qrcode));
            dialogMsg.setText(getResources().getString(R.string.txt_notify_send_qrcode));
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }

        qrDialog = dialogBuilder.create();
        // ColorDrawable(0) is fully transparent, so the window frame disappears and only the
        // inflated layout's own background is visible.
        qrDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        qrDialog.show();
        // Listeners are attached after show(). This works because the buttons belong to the
        // dialog's view and respond whenever they are tapped.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrDialog.dismiss();
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the task starts, so the task's progress dialog is
                // not shown on top of it.
                qrDialog.dismiss();
                VisitorDetailsFragment.ShareLinkTask shareLinkTask = new VisitorDetailsFragment.ShareLinkTask();
                shareLinkTask.execute();
            }
        });
    }

    //This function pops the whole back stack, up to and including its first entry
    private void popBackStackIfAny() {
        // With an empty back stack nothing is popped. Otherwise, popping by the first entry's name
        // with the INCLUSIVE flag removes that entry and everything above it.
        FragmentManager fragManager = getActivity().getSupportFragmentManager();
        if (fragManager.getBackStackEntryCount() > 0) {
            fragManager.popBackStack(fragManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Must run after bindViews, because every listener here is set on, or reads from, a bound view
     * field.
     */
    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When opened from the notification dialog activity, back goes to the activity's
                // own back handling instead of the fragment back stack.
                if (callerSource.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();

                } else if (notesUpdated) {

                    // After a successful notes update, the whole back stack is cleared and a new
                    // list fragment replaces the container. The list is therefore created fresh
                    // rather than restored, and this transaction is not added to the back stack.
                    ResidenceVisitorsFragment visitorsFragment = new ResidenceVisitorsFragment();
                    popBackStackIfAny();
                    FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragTransaction.replace(R.id.frame_container, visitorsFragment);
                    fragTransaction.commit();
                    // This shared static flag in CommonUtilities is set on both back-stack exits,
                    // but not on the notification-caller path.
                    CommonUtilities.isAdvertisementReady = true;

                } else {

                    // Pops only the top entry, which returns to whatever screen opened this
                    // fragment.
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callPhone decides between dialing at once and running the permission flow.
                callPhone(contactNo);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The smsto: URI fills in the recipient from contactNo. ACTION_SENDTO targets
                // messaging apps, and the chooser title is the no-app string resource.
                Uri uri = Uri.parse("smsto:" + contactNo);
                Intent markerIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(markerIntent,
                        getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });
        // set onclick listener for add to calender button
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar opens at the current moment, not at the visit date. The URI is
                // CalendarContract.CONTENT_URI plus "time/<millis>", and no event is inserted.
                long startTime = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startTime);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing always goes through the confirmation dialog first. The share button
                // itself is made visible only for status "P".
                showSendQrDialog();
            }
        });

        moreVisitorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing hides the section and shows the horizontal-dot icon. Expanding
                // restores it with the vertical-dot icon, and the flag keeps the next tap toggling
                // the opposite way.
                if (visitorDetailsExpanded) {
                    visitorDetailsLayout.setVisibility(View.GONE);
                    visitorDetailsExpanded = false;
                    moreVisitorIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    visitorDetailsLayout.setVisibility(View.VISIBLE);
                    visitorDetailsExpanded = true;
                    moreVisitorIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        // Same toggle pattern for the visitation section, tracked by visitationDetailsExpanded.
        moreVisitationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitationDetailsExpanded) {
                    visitDetailsLayout.setVisibility(View.GONE);
                    visitationDetailsExpanded = false;
                    moreVisitationIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    visitDetailsLayout.setVisibility(View.VISIBLE);
                    visitationDetailsExpanded = true;
                    moreVisitationIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        // Same toggle pattern for the check-in/out sub-section. Only subInOutLayout is hidden, so
        // the section header stays visible.
        moreInOutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inOutExpanded) {
                    subInOutLayout.setVisibility(View.GONE);
                    inOutExpanded = false;
                    moreInOutIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    subInOutLayout.setVisibility(View.VISIBLE);
                    inOutExpanded = true;
                    moreInOutIcon.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        notesEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the notes area from read mode to edit mode and prefills the input with
                // the current personalNote.
                personalNotesEditLayout.setVisibility(View.VISIBLE);
                personalNotesLayout.setVisibility(View.GONE);
                personalNotesInput.setFocusable(true);
                personalNotesInput.setText(personalNote);
            }
        });

        addNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // personalNote takes the typed text before the request is sent. The field
                // therefore holds it even if the update fails, and the next edit starts from it.
                personalNote = personalNotesInput.getText().toString();
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    // The same two gates as in onCreate: network availability, then the
                    // device/host check. Either failure shows a common dialog instead of sending.
                    if (CommonUtilities.isDeviceCheckPassed()) {

                        // Sends action "updtPersonalNotes" with the session token, the visitor ID
                        // and the new note text.
                        VisitorDetailsFragment.UpdateNotesTask updateNotesTask = new VisitorDetailsFragment.UpdateNotesTask("updtPersonalNotes", token, visitorId, personalNote);
                        updateNotesTask.execute();
                        // Sets the shared static login flag to false right after the request
                        // starts, as onCreate does after its load.
                        CommonUtilities.isLoggedInFlag = false;

                    } else {
                        // Dismisses any progress dialog that may still be open before showing the
                        // error dialog.
                        CommonUtilities.dismissProgressDialog();
                        String dialogMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), dialogMsg, false);
                    }

                } else {

                    CommonUtilities.dismissProgressDialog();
                    String dialogMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), dialogMsg, false);
                }

            }
        });

    }

    /**
     * Opens a chooser for plain-text sharing. The same string resource serves as both the message
     * subject and the chooser title.
     */
    private void shareText(String message) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share_link)));
    }

    /**
     * Looks up every view used by the listeners and the load task. This must happen before
     * setupListeners and before onPostExecute touches any view.
     */
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        rejectReasonText = (TextView) view.findViewById(R.id.tv_reject_reason);
        visitDateText = (TextView) view.findViewById(R.id.tv_visit_date);
        visitTimeText = (TextView) view.findViewById(R.id.tv_visit_time);
        arrivalText = (TextView) view.findViewById(R.id.tv_arrival);
        departureText = (TextView) view.findViewById(R.id.tv_departure);
        visitPurposeText = (TextView) view.findViewById(R.id.tv_visit_purpose);
        visitGroupText = (TextView) view.findViewById(R.id.tv_visit_group);
        vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        vehicleNoText = (TextView) view.findViewById(R.id.tv_vehicle_no);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        idLicenseText = (TextView) view.findViewById(R.id.tv_id_license);
        nationalityText = (TextView) view.findViewById(R.id.tv_nationality);
        identityTypeText = (TextView) view.findViewById(R.id.tv_id_type);
        identityNoText = (TextView) view.findViewById(R.id.tv_identity_no);
        genderText = (TextView) view.findViewById(R.id.tv_gender);
        visitDetailsLayout = (LinearLayout) view.findViewById(R.id.linear_visit_details);
        visitorDetailsLayout = (LinearLayout) view.findViewById(R.id.linear_visitor_details);
        rejectReasonLayout = (LinearLayout) view.findViewById(R.id.linear_reject_reason);
        oneTimeVisitLayout = (LinearLayout) view.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = (LinearLayout) view.findViewById(R.id.linear_multiple_visit);
        visitGroupLayout = (LinearLayout) view.findViewById(R.id.linear_visit_group);
        moreVisitorIcon = (ImageView) view.findViewById(R.id.img_more_visitor_detail);
        moreVisitationIcon = (ImageView) view.findViewById(R.id.img_more_visitation_detail);
        vehicleTypeLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_type);
        vehicleNoLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_no);
        genderLayout = (LinearLayout) view.findViewById(R.id.linear_gender);
        idTypeLayout = (LinearLayout) view.findViewById(R.id.linear_id_type);
        identityNoLayout = (LinearLayout) view.findViewById(R.id.linear_identity_no);
        // emailLayout and idLicenseLayout are kept local only, so this class never changes their
        // visibility and they stay as the layout defines them.
        LinearLayout emailLayout = (LinearLayout) view.findViewById(R.id.linear_email);
        mobileLayout = (LinearLayout) view.findViewById(R.id.linear_mobile);
        LinearLayout idLicenseLayout = (LinearLayout) view.findViewById(R.id.linear_id_license);
        nationalityLayout = (LinearLayout) view.findViewById(R.id.linear_nationality);

        inOutLayout = (LinearLayout) view.findViewById(R.id.linear_in_out_activity);
        checkInText = (TextView) view.findViewById(R.id.tv_check_in);
        checkOutText = (TextView) view.findViewById(R.id.tv_check_out);
        checkInLayout = (LinearLayout) view.findViewById(R.id.linear_check_in);
        checkOutLayout = (LinearLayout) view.findViewById(R.id.linear_check_out);
        moreInOutIcon = (ImageView) view.findViewById(R.id.img_more_in_out);
        subInOutLayout = (LinearLayout) view.findViewById(R.id.linear_sub_in_out_activity);

        callButton = (ImageButton) view.findViewById(R.id.img_call);
        messageButton = (ImageButton) view.findViewById(R.id.img_message);
        calendarButton = (ImageButton) view.findViewById(R.id.img_calender);
        shareButton = (ImageButton) view.findViewById(R.id.img_share);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        notesEditIcon = (ImageView) view.findViewById(R.id.img_notes_edit);
        addNotesButton = (ImageButton) view.findViewById(R.id.btn_add_notes);
        notesText = (TextView) view.findViewById(R.id.tv_notes);
        personalNotesEditLayout = (LinearLayout) view.findViewById(R.id.linear_personal_notes_edit);
        personalNotesLayout = (LinearLayout) view.findViewById(R.id.linear_personal_notes);
        personalNotesInput = (EditText) view.findViewById(R.id.edt_personal_notes);
        socialMediaLayout = view.findViewById(R.id.linear_social_media);
        overallVisitorLayout = view.findViewById(R.id.ll_overall_visitor_details);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences that remember whether the call permission has already been
        // requested. callPhone reads and writes them.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        //Getting user information from the session
        HashMap<String, String> user = session.getUserDetails();
        // The session token is sent as sToken with both the load and the notes update.
        token = user.get("token");
        String user_type = user.get("usertype");
        String userId = user.get("userid");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");
        // The neighbourhood name fills the "[neighbourhood name]" placeholder of the share
        // message.
        neighbourhoodName = user.get("companyname");

        //Extract variables from bundle
        Bundle bundle = getArguments();
        // getArguments() must be non-null here. "caller" controls back-button behaviour and "ID"
        // is sent as iVisitorId.
        callerSource = bundle.getString("caller");
        visitorId = bundle.getString("ID");

        //this code is for making sure the device is connected to internet
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            //this code is for making sure the device can access the host
            if (CommonUtilities.isDeviceCheckPassed()) {
                //this line of code is for running an async task to get the data required in the fragment while displaying loading progress in a dialog
                VisitorDetailsFragment.LoadVisitorTask loadVisitorTask = new VisitorDetailsFragment.LoadVisitorTask(visitorAction, token, visitorId);
                // The load starts in onCreate, before the view is inflated. Its onPostExecute
                // writes into the views that bindViews sets up.
                loadVisitorTask.execute();
                // Sets the shared static login flag to false after the load starts.
                CommonUtilities.isLoggedInFlag = false;

            } else {
                // On either failure no load runs, so the views keep their layout defaults and the
                // loaded fields stay null.
                CommonUtilities.dismissProgressDialog();
                String dialogMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), dialogMsg, false);
            }

        } else {
            // The no-network branch mirrors the host-check branch but shows a different message
            // resource.
            CommonUtilities.dismissProgressDialog();
            String dialogMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), dialogMsg, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_visit_details_daily, container, false);

        // bindViews must come first, because setupListeners sets listeners on the fields it
        // assigns.
        bindViews(view);
        setupListeners();

        return view;
    }

    /**
     * Handles the result of requestPermissions calls, which all use request code 100 in this
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // If all permissions are granted, place the call
                // Otherwise, explain or show a message
                boolean granted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    // permission granted
                    makeCall(contactNo);
                } else {

                    // When neither permission should show a rationale after a denial, the system
                    // will not prompt again. Only a short toast is shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        TextView titleView = new TextView(getActivity());
                        titleView.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                        titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                        titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                        titleView.setTextSize(18);
                        titleView.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(titleView);
                        builder.setMessage("Allow Estate Link make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // This re-request asks only for CALL_PHONE. Its result comes back
                                // to this same method and is evaluated again.
                                requestPermissions(new String[]{requiredPermissions[0]}, 100);

                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }

                }
                // Returning ends handling for code 100. Other request codes fall through the
                // switch with only the super call made.
                return;
            }
        }
    }

    /**
     * Places the call through a chooser. It is reached only once permission has been confirmed,
     * from onRequestPermissionsResult or onActivityResult.
     */
    private void makeCall(String number) {
        Intent call = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + number));
        startActivity(Intent.createChooser(call,
                getActivity().getResources().getString(R.string.txt_action_no_app)));
        // Sets the shared static advertisement flag after a call is placed, the same as in
        // callPhone's granted branch.
        CommonUtilities.isAdvertisementEnabled = true;
    }

    /**
     * Code 101 is the return from the app settings screen opened by callPhone. Only CALL_PHONE is
     * re-checked before calling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            int result = ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]);
            boolean granted = result == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                makeCall(contactNo);
            }
        }
    }

    /**
     * Three paths: both permissions granted means call at once; no rationale means either the
     * first request or the settings dialog, chosen by the stored flag; otherwise an explanation
     * dialog is shown before requesting.
     */
    public void callPhone(String number) {
        // The intent is built up front but used only in the branch where both permissions are
        // already granted.
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + number));

        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(intent,
                    getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;

        } else {
            // Both rationale checks return false before the first request and also after a
            // permanent denial. The stored preference flag tells these two cases apart.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                // A stored true means permission was requested before. With no rationale
                // available, only the app settings screen can grant it now.
                if (permissionPrefs.getBoolean(requiredPermissions[0], false)) {//previously permission denied and dont ask again enabled
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    dialogBuilder.setCustomTitle(titleView);

                    dialogBuilder.setMessage(android.text.Html.fromHtml(
                            "<b>Phone</b>" +
                                    "<br/>" +
                                    "Allow Estate Link make call and get contacts.<br/><br/>" +
                                    "To enable this, click App Settings below and activate Phone under the Permissions menu."
                    ));
                    dialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface id, int which) {
                            id.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Opens this app's system settings page. Returning from it triggers
                            // onActivityResult with code 101, which calls if CALL_PHONE is now
                            // granted.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    //Show
                    dialogBuilder.show();

                } else { //first permission request
                    // First attempt: both permissions are requested together under code 100.
                    requestPermissions(requiredPermissions, 100);
                }

            } else { //permission denied before, explain why it is needed
                // The user denied at least one permission earlier without blocking further
                // prompts, so the explanation is shown before asking again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                builder.setMessage(android.text.Html.fromHtml(
                        "<b>Phone</b>" +
                                "<br/>" +
                                "Allow Estate Link make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(requiredPermissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Written on every call made without permission. Example: the first tap requests
            // permission and stores true; the user denies with "don't ask again"; the next tap
            // finds no rationale and a stored true, so it shows the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[0], true);
            // commit() writes synchronously, so the flag is in place before the permission result
            // arrives.
            editor.commit();
        }
    }
    //This helper class loads the visitor's details from the JSON API service and shows them in the user interface.
    private class LoadVisitorTask extends AsyncTask<Void, Void, Void> {

        /**
         * Request values captured when the task is created. They are sent as sAction, sToken and
         * iVisitorId.
         */
        private final String action, Token, VisitorID;
        /**
         * Each task instance sends its request through its own client.
         */
        WebServiceClient requestClient = new WebServiceClient();

        //Async task constructor
        LoadVisitorTask(String Action, String Token, String VisitorID) {
            this.action = Action;
            this.Token = Token;
            this.VisitorID = VisitorID;
        }

        //This method will be called before calling the execution of service request in the background
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog, which onPostExecute dismisses whether or not the
            // fragment is still attached.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /*  This block of code will be called to execute the service request in background
            and it should not be used for any UI updates to the components in the main GUI thread
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the fragment's shared apiClient. Keys already put by an earlier request
            // on the same object are overwritten only where the names match.
            apiClient.putString("sAction", action);
            apiClient.putString("iVisitorId", VisitorID);
            apiClient.putString("sToken", Token);
            // The response map is expected to contain "success". Boolean.parseBoolean returns true
            // only for the text "true", ignoring case, and false for anything else.
            responseData = requestClient.send(apiClient);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if (requestSuccess == true) {
                try {
                    // "data" is a JSON array string. Only its first element is read, and an empty
                    // array throws JSONException here.
                    visitorJsonArray = new JSONArray(responseData.get("data").toString());
                    JSONObject visitor = visitorJsonArray.getJSONObject(0);
                    // getString throws JSONException on a missing key. Reading stops at that key,
                    // the fields after it are left unassigned, and requestSuccess stays true.
                    visitorName = visitor.getString("VisitorName");
                    regFormType = visitor.getString("RegFormType");
                    sex = visitor.getString("Sex");
                    nationality = visitor.getString("Nationality");
                    contactNo = visitor.getString("ContactNo");
                    visitorEmail = visitor.getString("VisitorEmail");
                    identityType = visitor.getString("IdentityType");
                    identityNo = visitor.getString("IdentityNo");
                    withVehicle = visitor.getString("WithVehicle");
                    vehicleType = visitor.getString("VehicleType");
                    vehicleNo = visitor.getString("VehicleNo");
                    companyName = visitor.getString("CompanyName");
                    status = visitor.getString("Status");
                    // TrackingNo is read twice, into both trackingNumber and visitTrackingNo.
                    trackingNumber = visitor.getString("TrackingNo");
                    userId = visitor.getString("UserId");
                    ownerName = visitor.getString("OwnerName");
                    ownerEmail = visitor.getString("OwnerEmail");
                    unitNo = visitor.getString("UnitNo");
                    visitType = visitor.getString("VisitType");
                    visitPurpose = visitor.getString("VisitPurpose");
                    checkinType = visitor.getString("CheckinType");
                    photoUrl = visitor.getString("Photo");
                    remark = visitor.getString("Remark");
                    visitDate = visitor.getString("VisitDate");
                    visitTime = visitor.getString("VisitTime");
                    departDate = visitor.getString("DepartDate");
                    departTime = visitor.getString("DepartTime");
                    checkIn = visitor.getString("CheckIn");
                    checkOut = visitor.getString("CheckOut");
                    visitorToken = visitor.getString("VisitorToken");
                    visitTrackingNo = visitor.getString("TrackingNo");
                    // getInt accepts a number or a numeric string. The value appears in the group
                    // label for GROUP check-ins.
                    totalVisitors = visitor.getInt("TotalVisitor");
                    // Lower-case keys. The QR code URL and the share link fill the "[qrlink]" and
                    // "[formlink]" placeholders of the share message.
                    qrCodeUrl = visitor.getString("qrcode");
                    shareLink = visitor.getString("sharelink");
                    // The note is shown in notesText and prefilled when the user starts editing.
                    personalNote = visitor.getString("PersonalNote");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                // On a failed response no fields are set. onPostExecute then skips the whole fill
                // block, because requestSuccess is false.
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        /*  This block of code will be called after the background process is completed and it is safe to
            update the GUI thread with the received data
         */
        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Dismissed before the isAdded check, so the dialog closes even when the fragment is
            // no longer attached.
            CommonUtilities.dismissProgressDialog();
            // getResources() and the views depend on the fragment still being attached to its
            // activity when the request finishes.
            if (isAdded()) {
                if (requestSuccess == true) {
                    CommonUtilities.isAdvertisementReady = true;

                    // A JSON null read through getString comes back as the text "null". Only a
                    // non-blank, non-"null" URL starts ProfilePhotoTask with the raw sex code.
                    if (!photoUrl.equals("null") && !photoUrl.trim().equals("") && photoUrl != null) {
                        ProfilePhotoTask profilePhotoTask = new ProfilePhotoTask(photoUrl, sex, progressBar, photoView);
                        profilePhotoTask.execute();
                    } else {
                        // With no photo, the progress bar is shown for one second and then the
                        // default icon is revealed. All three sex branches choose the same
                        // drawable.
                        progressBar.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                        if (sex.equalsIgnoreCase("M")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else if (sex.equalsIgnoreCase("F")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        // A Handler created here is bound to the main looper, so the delayed
                        // visibility change runs on the UI thread.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                photoView.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }
                    hostNameText.setText(visitorName);
                    // Overwritten with the display format. The share message later reads these
                    // formatted values, not the raw server values.
                    visitDate = CommonUtilities.formatDateUpper(visitDate);
                    visitTime = CommonUtilities.formatTime12Hour(visitTime);

                    // Check-in and check-out times are reformatted and shown, but their rows are
                    // made visible only for statuses "O" and "I".
                    checkIn = CommonUtilities.formatDateTimeUpper(checkIn);
                    checkOut = CommonUtilities.formatDateTimeUpper(checkOut);
                    checkInText.setText(checkIn);
                    checkOutText.setText(checkOut);
                    notesText.setText(personalNote);

                    // "ONE" shows a single date and time, each prefixed by a space. "MULTIPLE"
                    // shows arrival and departure as "date, time". Any other value leaves both
                    // layouts as the XML defines them.
                    if (visitType.equals("ONE")) {
                        oneTimeVisitLayout.setVisibility(View.VISIBLE);
                        visitDateText.setText(" " + visitDate);
                        visitTimeText.setText(" " + visitTime);
                    } else if (visitType.equals("MULTIPLE")) {
                        oneTimeVisitLayout.setVisibility(View.GONE);
                        multipleVisitLayout.setVisibility(View.VISIBLE);
                        // Departure values are reformatted only in the MULTIPLE branch, which is
                        // the only place they are displayed.
                        departDate = CommonUtilities.formatDateUpper(departDate);
                        departTime = CommonUtilities.formatTime12Hour(departTime);

                        arrivalText.setText(visitDate + ", " + visitTime);
                        departureText.setText(departDate + ", " + departTime);
                    }

                    // Server purpose codes are matched case-insensitively and replaced with
                    // localized labels. An unknown code is shown exactly as received.
                    if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
                        visitPurpose = getResources().getString(R.string.txt_family_friend);
                    } else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
                        visitPurpose = getResources().getString(R.string.txt_contractor);
                    } else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
                        visitPurpose = getResources().getString(R.string.txt_drop_off_pick_up);
                    } else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
                        visitPurpose = getResources().getString(R.string.txt_open_house_party);
                    } else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
                        visitPurpose = getResources().getString(R.string.txt_others);
                    } else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
                        visitPurpose = getResources().getString(R.string.txt_family);
                    } else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
                        visitPurpose = getResources().getString(R.string.txt_friend);
                    } else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
                        visitPurpose = getResources().getString(R.string.txt_funeral);
                    } else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
                        visitPurpose = getResources().getString(R.string.txt_carpenter);
                    } else if (visitPurpose.equalsIgnoreCase("PARTY")) {
                        visitPurpose = getResources().getString(R.string.txt_party);
                    } else if (visitPurpose.equalsIgnoreCase("GAS")) {
                        visitPurpose = getResources().getString(R.string.txt_gas);
                    } else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
                        visitPurpose = getResources().getString(R.string.txt_tutor);
                    } else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
                        visitPurpose = getResources().getString(R.string.txt_wiringman);
                    }
                    visitPurposeText.setText(visitPurpose);

                    // An empty or "null" check-in type hides the group row. For example, GROUP
                    // with totalVisitors 3 shows the group label followed by " (3)". INDIVIDUAL
                    // shows its own label, and any other value leaves the text unchanged.
                    if (checkinType.equalsIgnoreCase("") || checkinType.equals(null) || checkinType.equals("null")) {
                        visitGroupLayout.setVisibility(View.GONE);
                    } else {
                        if (checkinType.equalsIgnoreCase("GROUP")) {//Group
                            visitGroupLayout.setVisibility(View.VISIBLE);
                            visitGroupText.setText(getResources().getString(R.string.txt_group) + " (" + totalVisitors + ")");

                        } else if (checkinType.equalsIgnoreCase("INDIVIDUAL")) {//Individual
                            visitGroupText.setText(getResources().getString(R.string.txt_individual));
                        }
                        // For any non-empty check-in type the row ends up visible, including types
                        // that match neither branch.
                        visitGroupLayout.setVisibility(View.VISIBLE);
                    }

                    // The raw sex code has already gone to ProfilePhotoTask above. Here the field
                    // is overwritten with a localized label for "M" or "F", and other codes are
                    // shown as received.
                    if(sex.equalsIgnoreCase("") || sex.equals(null) || sex.equals("null")) {
                        genderLayout.setVisibility(View.GONE);
                    }else {

                        if (sex.equalsIgnoreCase("M")) {
                            sex = getResources().getString(R.string.txt_male);
                        } else if (sex.equalsIgnoreCase("F")) {
                            sex = getResources().getString(R.string.txt_female);
                        }

                        genderText.setText(sex);
                        genderLayout.setVisibility(View.VISIBLE);

                    }

                    // Vehicle rows appear only when WithVehicle is "Y". An unrecognized vehicle
                    // type gives empty text, while an empty type shows "-".
                    if (withVehicle.equalsIgnoreCase("Y")) {

                        if(!TextUtils.isEmpty(vehicleType)) {

                            String vehicleTypeStr = "";
                            if (vehicleType.equalsIgnoreCase("CAR")) {
                                vehicleTypeStr = getResources().getString(R.string.txt_car);
                            } else if (vehicleType.equalsIgnoreCase("LORRY")) {
                                vehicleTypeStr = getResources().getString(R.string.txt_lorry);
                            } else if (vehicleType.equalsIgnoreCase("MOTORCYCLE")) {
                                vehicleTypeStr = getResources().getString(R.string.txt_motorcycle);
                            } else if (vehicleType.equalsIgnoreCase("MOTOR")) {
                                vehicleTypeStr = getResources().getString(R.string.txt_motor);
                            } else if (vehicleType.equalsIgnoreCase("VAN")) {
                                vehicleTypeStr = getResources().getString(R.string.txt_van);

                            }

                            vehicleTypeText.setText(vehicleTypeStr);
                        }else{
                            vehicleTypeText.setText("-");
                        }

                        vehicleNoText.setText(vehicleNo);
                        vehicleTypeLayout.setVisibility(View.VISIBLE);
                        vehicleNoLayout.setVisibility(View.VISIBLE);
                    } else {
                        vehicleTypeLayout.setVisibility(View.GONE);
                        vehicleNoLayout.setVisibility(View.GONE);
                    }

                    // With no contact number, the call and message buttons are disabled and drawn
                    // at half opacity, and the mobile row is hidden.
                    if(contactNo.equalsIgnoreCase("") || contactNo.equals(null) || contactNo.equals("null")) {

                        callButton.setEnabled(false);
                        callButton.setAlpha(0.5f);
                        messageButton.setEnabled(false);
                        messageButton.setAlpha(0.5f);
                        mobileLayout.setVisibility(View.GONE);
                    }else {

                        mobileText.setText(contactNo);
                        mobileLayout.setVisibility(View.VISIBLE);
                    }

                    // The ID/license row shows the identity number, or "-" when it is empty or
                    // null.
                    if(!TextUtils.isEmpty(identityNo)){
                        idLicenseText.setText(identityNo);
                    }else{
                        idLicenseText.setText("-");
                    }

                    // An empty or null email shows "-". The email row itself stays visible.
                    if(!TextUtils.isEmpty(visitorEmail)) {
                        emailText.setText(visitorEmail);
                    }else{
                        emailText.setText("-");
                    }

                    // An empty or "null" nationality hides its row, and the row also counts toward
                    // hiding the whole visitor block below.
                    if(nationality.equalsIgnoreCase("") || nationality.equals(null) || nationality.equals("null")) {
                        nationalityLayout.setVisibility(View.GONE);
                    }else {
                        nationalityText.setText(nationality);
                        nationalityLayout.setVisibility(View.VISIBLE);
                    }

                    // A missing identity type hides both the type row and the number row, even if
                    // a number is present.
                    if(identityType.equalsIgnoreCase("") || identityType.equals(null) || identityType.equals("null")){
                        idTypeLayout.setVisibility(View.GONE);
                        identityNoLayout.setVisibility(View.GONE);
                    }else {
                        identityTypeText.setText(identityType);
                        identityNoText.setText(identityNo);

                        idTypeLayout.setVisibility(View.VISIBLE);
                        identityNoLayout.setVisibility(View.VISIBLE);
                    }

                    // A switch on a String uses equals(), so the status codes are case-sensitive.
                    // A: approved notes; P: share button; R: reject reason; O: check-in and
                    // check-out; I: check-in only. Any other code only colours the bar via the
                    // line after the switch.
                    switch (status) {
                        case "A":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_approve_color));

                            personalNotesLayout.setVisibility(View.VISIBLE);
                            break;

                        case "P":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                            shareButton.setVisibility(View.VISIBLE);
                            break;

                        case "R":
                            socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                            rejectReasonLayout.setVisibility(View.VISIBLE);
                            // An empty remark is replaced by the "no reason provided" text, so the
                            // reason row is never blank.
                            if (remark.isEmpty()) {
                                rejectReasonText.setText(getResources().getString(R.string.txt_no_reason_provided));
                            } else {
                                rejectReasonText.setText(remark);
                            }
                            break;

                        case "O":
                            socialMediaLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                            socialMediaLayout.setVisibility(View.VISIBLE);
                            inOutLayout.setVisibility(View.VISIBLE);
                            checkInLayout.setVisibility(View.VISIBLE);
                            checkOutLayout.setVisibility(View.VISIBLE);
                            personalNotesLayout.setVisibility(View.VISIBLE);
                            break;

                        case "I":
                            socialMediaLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                            socialMediaLayout.setVisibility(View.VISIBLE);
                            inOutLayout.setVisibility(View.VISIBLE);
                            checkInLayout.setVisibility(View.VISIBLE);
                            checkOutLayout.setVisibility(View.GONE);
                            personalNotesLayout.setVisibility(View.VISIBLE);
                            break;

                    }

                    // The social media bar is made visible for every status, including ones the
                    // switch does not match.
                    socialMediaLayout.setVisibility(View.VISIBLE);

                    // When all five optional rows are hidden, the whole visitor-details block is
                    // hidden. The email and ID/license rows are not part of this check.
                    if (mobileLayout.getVisibility() == View.GONE
                            && idTypeLayout.getVisibility() == View.GONE
                            && nationalityLayout.getVisibility() == View.GONE
                            && identityNoLayout.getVisibility() == View.GONE
                            && genderLayout.getVisibility() == View.GONE) {
                        overallVisitorLayout.setVisibility(View.GONE);
                    }

                }
            }
        }
    }

    /**
     * Posts to the link shortener endpoint, then builds the share message from the loaded fields.
     * getString("id") throws when the response has no id, so sharing happens only if the reply
     * carries one.
     */
    private class ShareLinkTask extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected JSONObject doInBackground(String... args) {

            HttpHelper jParser = new HttpHelper();
            // Runs on the background thread. The result is the parsed JSON object, or null, which
            // onPostExecute treats as "do not share".
            JSONObject postShortenerLinkjson = jParser.postJson(CommonUtilities.urlShortenerUrl, shareRequestId);
            return postShortenerLinkjson;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // A modal, non-cancelable progress dialog owned by this task, separate from the
            // CommonUtilities dialog used by the other tasks.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject postShortenerLinkJson) {

            progressDialog.dismiss();

            try {
                if (postShortenerLinkJson != null) {
                    String shortenerLinkId = postShortenerLinkJson.getString("id");

                    progressDialog.dismiss();
                    // String.replace substitutes every occurrence of each literal placeholder. For
                    // example, "[arrival date, arrival time]" becomes the formatted visitDate, a
                    // comma and a space, then the formatted visitTime.
                    String shareMessage =  getResources().getString(R.string.txt_share_text_url)
                            .replace("[visitor name]", visitorName)
                            .replace("[unit no., street name]",unitNo)
                            .replace("[neighbourhood name]", neighbourhoodName)
                            .replace("[arrival date, arrival time]", visitDate + ", " + visitTime)
                            .replace("[formlink]", shareLink)
                            .replace("[qrlink]", qrCodeUrl);
                    Log.d(logTag, "Text: "+shareMessage);
                    // Hands the finished text to the system share chooser.
                    shareText(shareMessage);

                } else {
                    progressDialog.dismiss();
                }

            } catch (JSONException e) {
                // A missing "id", or another JSON error, is only printed, so no share sheet
                // appears.
                e.printStackTrace();
            }
        }
    }

    //This helper class sends the updated personal notes to the JSON API service and updates the user interface.
    private class UpdateNotesTask extends AsyncTask<Void, Void, Void> {

        /**
         * These fields shadow the fragment's token and visitorId. Inside the task the captured
         * copies are used.
         */
        private final String action, token, visitorId, notes;

        /**
         * Each notes update uses its own client instance.
         */
        WebServiceClient requestClient = new WebServiceClient();

        //Async task constructor
        UpdateNotesTask(String action, String Token, String VisitorID, String Notes) {
            this.action = action;
            this.token = Token;
            this.visitorId = VisitorID;
            this.notes = Notes;
        }

        //This method will be called before calling the execution of service request in the background
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog for the duration of the update request.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /*  This block of code will be called to execute the service request in background
            and it should not be used for any UI updates to the components in the main GUI thread
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Reuses the shared apiClient and adds sNotes alongside the action, token and visitor
            // ID.
            apiClient.putString("sAction", action);
            apiClient.putString("sToken", token);
            apiClient.putString("iVisitorId", visitorId);
            apiClient.putString("sNotes", notes);

            responseData = requestClient.send(apiClient);
            // Only the "success" flag is read from the response; no data is expected back.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        /*  This block of code will be called after the background process is completed and it is safe to
            update the GUI thread with the received data
         */
        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                // On failure the edit area stays open with the typed text, so the user can try
                // again.
                if (requestSuccess) {

                    personalNotesEditLayout.setVisibility(View.GONE);
                    personalNotesLayout.setVisibility(View.VISIBLE);
                    // Hide the keyboard if a view has focus
                    View currentFocusedView = getActivity().getCurrentFocus();

                    // When no view has focus there is no window token to hide the keyboard from,
                    // so that step is skipped.
                    if (currentFocusedView != null) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);

                    }

                    // personalNote already holds the text taken from the input when the save
                    // button was tapped.
                    notesText.setText(personalNote);
                    // From now on the back button rebuilds the visitor list instead of popping
                    // back to the old instance.
                    notesUpdated = true;
                }
            }
        }
    }

}
