/*
 * Shows one visitor registration fetched from the server and lets the resident approve, cancel,
 * remark on, favourite, annotate or share it. onCreate reads the session token and visitor id and
 * starts GetVisitorTask. Its background step parses nested JSON into string fields, and its post
 * step writes them into the views bound by initViews, switching row visibility by status, form
 * type and visitor type. Button listeners open dialogs that start further AsyncTasks; every task
 * writes the shared params, responseMap and success fields, and its onPostExecute reads success
 * back. showMessageDialog then navigates away, or reloads once checkingIn is set.
 */
package app.visitor.favourite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.ResidenceVisitorsFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TouchImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All visitor data lives in instance fields shared by the dialogs and the inner AsyncTask classes;
 * a task passes nothing back except through these fields. The single dialog field holds whichever
 * popup was shown last, and click handlers dismiss whatever that field holds at click time.
 */
public class VisitorProfileFragment extends Fragment {

    /**
     * View references, all assigned in initViews during onCreateView; they are null before that,
     * so any code touching them must run after the view exists.
     */
    private ImageButton backButton;
    private TextView hostNameText;
    private TextView genderText;
    private TextView nationalityText;
    private TextView mobileText;
    private TextView emailText;
    private TextView idLicenseText;
    private TextView vehicleNoText;
    private TextView visitDateText;
    private TextView arrivalText;
    private TextView departureText;
    private TextView visitPurposeText2;
    private TextView statusText;
    private TextView numVehicleText;
    private TextView unitNoText;
    private TextView remarkInsertText;
    private TextView rejectReasonText;
    private LinearLayout rejectReasonLayout;
    private LinearLayout rejectReasonBarLayout;
    private LinearLayout oneTimeVisitLayout;
    private LinearLayout multipleVisitLayout;
    private LinearLayout regularVisitLayout;
    private LinearLayout inOutLayout;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private TextView checkInText;
    private TextView checkOutText;
    private TextView scheduleText;
    private TextView sundayTimeText;
    private TextView mondayTimeText;
    private TextView tuesdayTimeText;
    private TextView wednesdayTimeText;
    private TextView thursdayTimeText;
    private TextView fridayTimeText;
    private TextView saturdayTimeText;
    private LinearLayout sundayLayout;
    private LinearLayout mondayLayout;
    private LinearLayout tuesdayLayout;
    private LinearLayout wednesdayLayout;
    private LinearLayout thursdayLayout;
    private LinearLayout fridayLayout;
    private LinearLayout saturdayLayout;
    private LinearLayout hostActionLayout;
    /**
     * The approve, reject and cancel-invitation controls are plain LinearLayouts used as buttons;
     * setListeners attaches their click handlers.
     */
    private LinearLayout approveButton;
    private LinearLayout rejectButton;
    private LinearLayout cancelInvitationButton;
    private LinearLayout invitationActionLayout;
    /**
     * Its displayed text doubles as state: the sendInvitationButton handler compares it with the
     * cancel-visitation string to choose between opening the cancel dialog and sharing the
     * invitation link, so the status switch in GetVisitorTask sets it while rendering.
     */
    private TextView sendInvitationText;
    private LinearLayout sendInvitationButton;
    private LinearLayout spaceLayout;
    private LinearLayout mobileLayout;
    private LinearLayout emailLayout;
    private LinearLayout idLicenseLayout;
    private LinearLayout nationalityLayout;
    private LinearLayout genderLayout;
    private LinearLayout unitNoLayout;
    private LinearLayout vehicleNoLayout;
    private LinearLayout remarkContainer;
    private ImageView editNotesIcon;
    private ImageButton addNotesButton;
    private TextView notesText;
    private LinearLayout personalNotesEditLayout;
    private LinearLayout personalNotesLayout;
    private EditText personalNotesEdit;
    private ProgressBar progressBar;
    private ImageView photoView;
    private RelativeLayout statusLayout;
    private ImageButton toolbarMoreButton;

    /**
     * Used both as the log tag and as the back-stack entry name in every addToBackStack call here.
     */
    private String logTag = "VisitorProfileFragment";
    private SessionManager sessionManager;
    /**
     * Shared result flag written by whichever task's doInBackground ran last and read in that
     * task's onPostExecute; it stays null until the first response is parsed.
     */
    Boolean success;
    /**
     * Raw reply map from WebServiceClient.send, overwritten by every task; each task reads its
     * "success" key and GetVisitorTask also reads "data".
     */
    HashMap<String, Object> responseMap;
    /**
     * Holds the parsed "data" array of the visitor fetch; only element 0 is used.
     */
    JSONArray dataArray;
    JSONArray extraFields;
    /**
     * Session token read in onCreate and sent as sToken with every request.
     */
    private String accessToken = "";
    /**
     * From the FRAGMENT_FROM_ROOT argument; showMessageDialog compares it with
     * TabResidenceVisitorsFragment and MyCalendarDetails to choose where to go after a message is
     * acknowledged.
     */
    private String fragmentFromRoot = "";
    private String photoUrl;
    private String gender;
    /**
     * Server-side id taken from the VISITOR object of the fetch. Status updates and check-in
     * remarks send this one, while the fetch, favourite, notes and regular-log requests send
     * argVisitorId from the arguments. It is null until the first fetch succeeds.
     */
    private String visitorId;
    private String blacklistedBy;
    private String blacklistedTime;
    private String blacklistedRemark;
    private String visitorName;
    private String mobile;
    private String email;
    private String nationality;
    private String idType;
    private String idNo;
    private String withVehicle;
    private String vehicleNo;
    private String idPhotoUrl;
    /**
     * Visitation fields copied from the VISITATION object; org.json returns the text "null" for a
     * JSON null, which is why several display checks compare against that string.
     */
    private String hostId;
    private String hostName;
    private String blockStreetId;
    private String unitId;
    private String visitUnit;
    private String visitPurposeText;
    private String status;      // status:-> A = accept, R = reject, I = check in, O = check out, C = cancel, P = pending, T = expired
    private String visitPass;
    private String visitToken;
    private String invitationLink;
    private String visitDate;
    private String visitTime;
    /**
     * Text from the personal-notes editor, sent by UpdateNotesTask and shown in notesText;
     * personalNote below is the server copy shown in the remark container.
     */
    private String personalNotes;
    private String personalNote;

    private String regFormType; // PRE-REG, INVITE, WALK-IN
    private String visitType;   // ONE, MULTIPLE, REGULAR
    private String visitTypeLabel;
    private String visitorType; // NEIGHBOUR, VISITOR
    private String totalVisitor;// total number of visitor

    private String remark;  // show reason of cancel or reject
    /**
     * Reason typed in either cancel dialog and sent as sReason; the approve request also sends
     * whatever value this holds at that moment.
     */
    private String cancelReason;
    /**
     * Remark typed in showRemarkDialog and sent as sNotes by CheckInTask.
     */
    private String checkinRemark;
    private String departDate;
    private String departTime;
    private String checkInTime;
    private String checkOutTime;
    private String checkedInDuration;
    private String stayDuration;
    /**
     * Starts as the empty string so showCaptureOptionsDialog can call equalsIgnoreCase on it
     * before any fetch has filled it; a fetch may replace it with a URL or the text "null".
     */
    private String checkInFootage = "";
    /**
     * Raw nested JSON strings for the blacklist and the recurring schedule. Each is parsed only
     * when it is neither null, the text "null" nor empty; otherwise its derived fields keep their
     * old values.
     */
    private String blacklistJson;
    private String recurringJson;
    private String startDate, endDate;
    /**
     * Day flags compared with "Y" when a REGULAR schedule is shown; a day's time string is shown
     * only when its flag matches.
     */
    private String sundayFlag, mondayFlag, tuesdayFlag;
    private String wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag;
    private String sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime;
    /**
     * Filled from RESIDENT_DETAIL; residentUnit and neighbourhoodName feed the share text, and
     * residentMobile is the number makeCall dials.
     */
    private String residentName,residentGender,residentMobile,residentEmail,residentPhoto,neighbourhoodName,residentUnit;
    private String extraFieldJson,extraId,extraTitle,extraValue;
    /**
     * Message chosen by the last task's onPostExecute and handed to showMessageDialog.
     */
    private String dialogMessage;

    /**
     * dialog is a single slot reused by every popup method, so the latest show call overwrites it;
     * favouriteDialog holds only the favourite chooser, whose buttons dismiss it after acting.
     */
    private AlertDialog dialog,favouriteDialog;
    /**
     * Server action names sent as sAction; the notes editor passes its own literal action instead
     * of a field.
     */
    private String getVisitorAction = "getVisitor2";
    private String updateStatusAction = "updtVisitorStatus2";
    private String createRegularLogAction = "createRegularVisitLog";
    private String addFavouriteAction = "addMyFavouriteList";
    private String addNotesAction = "addVisitorPersonalNotes";
    /**
     * Visitor id from the ID argument; used to fetch and refetch the record and for the favourite,
     * notes and regular-log requests.
     */
    private String argVisitorId;
    /**
     * From the caller argument; the back button treats NotificationDialogActivity specially, and
     * showMessageDialog forwards it to CalendarDetailsFragment.
     */
    private String caller = "";
    /**
     * Set true after a successful status or notes update; the back button then rebuilds the
     * visitors list instead of simply popping back.
     */
    private boolean refreshRequired = false;
    /**
     * Set true after a successful check-in remark and never reset in this class, so from then on
     * every showMessageDialog OK reloads the record instead of navigating away.
     */
    private boolean checkingIn = false;
    /**
     * Forwarded as selectedDate and selectedDay when showMessageDialog opens
     * CalendarDetailsFragment.
     */
    private String selectedDate = "";
    private String selectedDay = "";

    private List<String> extraIds = new ArrayList<>();
    /**
     * Filled in parallel by GetVisitorTask, so index i of extraTitles pairs with index i of
     * extraValues; the arrays below are copies made after each parse and are only logged.
     */
    private List<String> extraTitles = new ArrayList<>();
    private List<String> extraValues = new ArrayList<>();
    private String[] extraIdArray;
    private String[] extraTitleArray;
    private String[] extraValueArray;

    /**
     * One request parameter object shared by every task; each task puts its own keys into it just
     * before calling send.
     */
    MultipartParams params = new MultipartParams();

    /**
     * CALL_PHONE is first because onActivityResult checks permissions[0] before dialing.
     */
    String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Runs before onCreateView, so the fetch starts before the views exist; GetVisitorTask's
     * onPostExecute touches those views, so it depends on onCreateView having run by the time the
     * response arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token is read once here and captured by every task constructor below.
        accessToken = user.get("token");
        String usertype = user.get("usertype");
        String userid = user.get("userid");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        // Arguments are optional. bundle.getString returns null for a missing key, replacing the
        // empty defaults, so later code tests caller and fragmentFromRoot with TextUtils.isEmpty
        // before comparing them.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            caller = bundle.getString("caller");
            argVisitorId = bundle.getString("ID");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(logTag, "bundle: " + bundle);
        }

        // Both the network check and the device check must pass before the fetch starts. Either
        // failure shows a blocking message, and because no task runs to fill the screen it keeps
        // its layout defaults.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new GetVisitorTask(getVisitorAction, accessToken, argVisitorId).execute(); // start GetVisitor task if network ok
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
            CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_resident_visitor_profile, container, false);

        // initViews must run before setListeners, which attaches handlers to fields initViews
        // assigns; swapping the two calls would throw NullPointerException.
        initViews(view);
        setListeners();

        return view;
    }

    /**
     * Shows the check-in footage image from checkInFootage in a zoomable TouchImageView inside a
     * transparent, cancelable dialog.
     */
    private void showPhotoDialog() {
        // custom dialog
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Inflated with a null parent, since AlertDialog.Builder.setView attaches the view to the
        // dialog.
        final View dialogView = factory.inflate(R.layout.dialog_one_image_view, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        TouchImageView footageImage = (TouchImageView) dialogView.findViewById(R.id.child_img_view);
        Button img_exit = (Button) dialogView.findViewById(R.id.btnIvClose);

        // $dpx is used for the height of the image
        float dpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources()
                .getDisplayMetrics());

        // $spx is used for the width of the image
        float spx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, getResources()
                .getDisplayMetrics());

        // scale image to parent view
        RequestCreator request = Picasso.with(getActivity()).load(checkInFootage);
        // The image is resized to 310 by 300 dp converted to pixels, width first; on a screen of
        // density 2.0 that is 620 by 600 px, truncated to int.
        request.resize((int) spx, (int) dpx).into(footageImage);

        // Stored in the shared dialog field, which the close button below dismisses.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

    }

    /**
     * Tells the user that no footage exists. The OK button is hidden, so the dialog closes only by
     * back press or by a touch outside, both of which are enabled here.
     */
    private void showNoFootageDialog() {

        // custom dialog
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_common, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        LinearLayout root_layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btn_exit = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView alertImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        alertImage.setImageResource(R.drawable.alert);
        btn_exit.setVisibility(View.GONE);
        tv_msg.setText(getResources().getString(R.string.txt_no_footage_captured));

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects a mandatory remark of up to 100 characters and, once it is non-empty, sends it
     * through performCheckIn.
     */
    private void showRemarkDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_prompt_two_btn, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // Not cancelable and, below, not closed by outside touches, so only the close icon, Cancel
        // or a valid Save dismisses it.
        dialogBuilder.setCancelable(false);

        LinearLayout passLayout = (LinearLayout) dialogView.findViewById(R.id.ll_visitor_pass);

        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_check_in_cancel);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_check_in1);
        final EditText seterror = (EditText) dialogView.findViewById(R.id.edt_txt_dialog);
        // Caps input at 100 characters; the filter truncates longer pasted text.
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(100);
        seterror.setFilters(new InputFilter[]{filter});

        final TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title_dialog);
        final ImageView alertImage = (ImageView) dialogView.findViewById(R.id.img_exit2);
        try {
            // The title is built as HTML, with the upper-cased remark label in bold above the
            // description; the try block only logs if a resource lookup fails, leaving the
            // layout's texts in place.
            titleText.setGravity(Gravity.CENTER);
            okButton.setText(getResources().getString(R.string.txt_save));
            cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
            // Add header in remark
            titleText.setText(Html.fromHtml("<b>" + getActivity().getResources().getString(R.string.txt_remark).toUpperCase() + "</b><br/>"
                    + getActivity().getResources().getString(R.string.txt_add_remark_description) + "<br/>"));

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Set after show(); it still applies to later touches.
        dialog.setCanceledOnTouchOutside(false);

        alertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input trims to empty and gets the required-field error, keeping
                // the dialog open; otherwise the dialog closes before the request starts.
                checkinRemark = String.valueOf(seterror.getText()).trim();
                if (TextUtils.isEmpty(checkinRemark)) {
                    seterror.setError(getString(R.string.error_field_required));
                } else {
                    dialog.dismiss();

                    performCheckIn ();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Sends checkinRemark with the server-side visitorId under the add-notes action name; both
     * connectivity checks run here because the remark dialog does none.
     */
    private void performCheckIn () {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new VisitorProfileFragment.CheckInTask(addNotesAction, accessToken, visitorId, checkinRemark).execute(); // start remark task if network ok
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
            CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
        }
    }

    /**
     * Pops the back-stack entry at index place and everything above it. With place 0 and entries
     * A, B, C, all three are popped and the stack empties; with an empty stack nothing happens.
     * The pop is queued like a commit, so transactions committed afterwards in the same handler
     * run after it.
     */
    private void popBackStackTo(int place) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(place).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Offers to save this visitor as a new favourite or to merge it into an existing one.
     */
    private void showFavouriteDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_add_fav_contact_option, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button btnAddNew = (Button) dialogView.findViewById(R.id.btn_add_new);
        Button btnUpdateExisting = (Button) dialogView.findViewById(R.id.btn_update_existing);


        LinearLayout root_layout = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        favouriteDialog = dialogBuilder.create();
        favouriteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        favouriteDialog.setCanceledOnTouchOutside(true);
        favouriteDialog.show();

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type VISITOR and the argument id identify the record; AddFavouriteTask shows the
                // success dialog when the server reports success.
                addFavourite("VISITOR", argVisitorId);
                favouriteDialog.dismiss();
            }
        });
        btnUpdateExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update screen is added on top while this fragment is only hidden, so going
                // back returns here with its views and loaded fields intact instead of refetching.
                Fragment newFragment = new FavouriteVisitorUpdateExistingFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","VISITOR");
                bundle.putString("visitorId", argVisitorId);
                newFragment.setArguments(bundle);

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Hide plus add, recorded under logTag, lets a single back press remove the update
                // screen and show this one again.
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(VisitorProfileFragment.this);
                ft.add(R.id.frame_container, newFragment);
                ft.addToBackStack(logTag);
                ft.commit();
                favouriteDialog.dismiss();
            }
        });
    }

    /**
     * Reuses the ID-capture chooser layout as the toolbar's overflow menu; its three buttons are
     * relabelled as CCTV footage, remark and favourite.
     */
    private void showCaptureOptionsDialog() {

        // custom dialog
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_capture_image_option, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button btnIC = (Button) dialogView.findViewById(R.id.btn_Ic);
        Button btnLicense = (Button) dialogView.findViewById(R.id.btn_license);
        Button btnPassport = (Button) dialogView.findViewById(R.id.btn_passport);

        LinearLayout button_layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        View button_divider = (View) dialogView.findViewById(R.id.view_line);

        try {

            // btnLicense now means remark, btnPassport favourite and btnIC footage; the click
            // handlers below follow these labels, not the view ids.
            btnLicense.setText(getActivity().getResources().getString(R.string.txt_remark));
            btnPassport.setText(getActivity().getResources().getString(R.string.txt_fav_visitor));
            btnIC.setText(getActivity().getResources().getString(R.string.txt_cctv_footage));

            // hide footage option when no footage was captured
            if (checkInFootage.equalsIgnoreCase("")) {
                btnIC.setVisibility(View.GONE);
                button_divider.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        //Remark dialog to enter text
        btnLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed first because showRemarkDialog reassigns the shared dialog
                // field; calling dismiss afterwards would close the new remark dialog instead.
                dialog.dismiss();
                showRemarkDialog();
            }
        });

        btnPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
                showFavouriteDialog();
            }
        });

        btnIC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Empty and the text "null" both count as no footage, matching how org.json
                // renders a JSON null.
                if (checkInFootage.isEmpty() || checkInFootage.equalsIgnoreCase("null")) {
                    showNoFootageDialog();
                } else {
                    showPhotoDialog();
                }
            }
        });
    }

    /**
     * Confirms that a favourite was added, putting visitorName in place of the [visitor_name]
     * placeholder.
     */
    private void showActionSuccessDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout root_layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okay = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            // String.replace throws on a null replacement, so if visitorName was never loaded the
            // catch logs it and the message keeps the layout's text.
            tv_msg.setText(getResources().getString(R.string.txt_add_fav_success_msg).replace("[visitor_name]",visitorName));

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the add-favourite request and shows the success dialog only when the server reports
     * success; a failure is only logged.
     */
    public class AddFavouriteTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient requester = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;
        private final String visitorId;

        AddFavouriteTask(String action, String token, String type, String visitorId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Keys are written into the shared params just before send; sAction and sToken are
            // also set by every other task.
            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("sType", type);
            params.putString("iVisitorId",visitorId);

            // send is called on the worker thread, and its map replaces responseMap for every
            // later reader.
            responseMap = requester.send(params);
            // parseBoolean yields true only for a case-insensitive "true", so any other text reads
            // as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog; onPostExecute dismisses it before inspecting
            // success.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // Only a successful reply shows the success dialog; on failure the progress dialog
            // simply closes.
            if (success) {
                showActionSuccessDialog();
            }
        }
    }

    /**
     * Asks for a mandatory reason before cancelling an invitation; the dialog stays open when the
     * reason is empty or a connectivity check fails.
     */
    private void showCancelInvitationDialog() {
        // custom dialog
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_prompt_two_btn, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout passLayout = (LinearLayout) dialogView.findViewById(R.id.ll_visitor_pass);

        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_check_in_cancel);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_check_in1);
        final EditText seterror = (EditText) dialogView.findViewById(R.id.edt_txt_dialog);
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(100);
        seterror.setFilters(new InputFilter[]{filter});

        final TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title_dialog);
        final ImageView alertImage = (ImageView) dialogView.findViewById(R.id.img_exit2);
        try {
            okButton.setText(getResources().getString(R.string.txt_action_yes));
            cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
            titleText.setText(getResources().getString(R.string.txt_reason_cancel_invitation));

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        alertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelReason = String.valueOf(seterror.getText()).trim();
                // cancelFlag stays false on every failure branch, so the dialog remains open for a
                // retry; only a started request closes it.
                Boolean cancelFlag = false;
                if (TextUtils.isEmpty(cancelReason)) {
                    seterror.setError(getString(R.string.error_field_required));
                } else if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // cancelVisitor repeats both checks before starting
                        // UpdateVisitorStatusTask.
                        cancelVisitor();
                        cancelFlag = true;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                        CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
                    }
                } else {
                    String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
                    CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
                }
                if (cancelFlag) {
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * The same reason prompt, opened from the reject button and from the send-invitation button
     * when it is labelled cancel visitation; the title depends on status and regFormType.
     */
    private void showCancelVisitationDialog() {
        // custom dialog
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_prompt_two_btn, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout passLayout = (LinearLayout) dialogView.findViewById(R.id.ll_visitor_pass);

        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_check_in_cancel);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_check_in1);
        final EditText seterror = (EditText) dialogView.findViewById(R.id.edt_txt_dialog);
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(100);
        seterror.setFilters(new InputFilter[]{filter});

        final TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title_dialog);
        final ImageView alertImage = (ImageView) dialogView.findViewById(R.id.img_exit2);
        try {
            okButton.setText(getResources().getString(R.string.txt_action_yes));
            cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
            titleText.setText(getResources().getString(R.string.txt_reason_cancel_visitation));

            // Change cancel text depending on status
            switch (status) {
                // For accepted records this also makes the invitation row visible on the main
                // screen. PRE-REG keeps the visitation title, while INVITE and WALK-IN use the
                // invitation title. A null status throws inside the switch; the catch below takes
                // it and the first title stays.
                case "A":
                    invitationActionLayout.setVisibility(View.VISIBLE);
                    if (regFormType.equals("PRE-REG")) {
                        titleText.setText(getResources().getString(R.string.txt_reason_cancel_visitation));
                    } else if (regFormType.equals("INVITE")) {
                        titleText.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
                    } else if (regFormType.equals("WALK-IN")) {
                        titleText.setText(getResources().getString(R.string.txt_reason_cancel_invitation));
                    }
                    break;

                // Pending records keep the title set above; the branches below change nothing.
                case "P":
                    if (regFormType.equals("PRE-REG")) {

                    } else if (regFormType.equals("INVITE")) {

                    } else if (regFormType.equals("WALK-IN")) {

                    }
                    break;
            }

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        alertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelReason = String.valueOf(seterror.getText()).trim();
                Boolean cancelFlag = false;
                if (TextUtils.isEmpty(cancelReason)) {
                    seterror.setError(getString(R.string.error_field_required));
                } else if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // Hides the soft keyboard opened by the reason field before the progress
                        // dialog appears.
                        hideKeyboard(v);
                        cancelVisitor();
                        cancelFlag = true;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                        CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
                    }
                } else {
                    String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
                    CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
                }
                if (cancelFlag) {
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Sends CANCEL_VISITOR with the typed reason and the visitor's visitToken. Its failure paths
     * use showMessageDialog, whose OK button then navigates away unless checkingIn is set.
     */
    private void cancelVisitor() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                new UpdateVisitorStatusTask(updateStatusAction, accessToken, visitorId, "CANCEL_VISITOR", cancelReason, visitToken).execute(); // start status update task if network ok
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                showMessageDialog(getActivity(), dialog_message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
            showMessageDialog(getActivity(), dialog_message, false);
        }
    }

    /**
     * Builds the share text from a resource template by replacing its placeholders with the
     * visitor, unit, neighbourhood, visit time and invitation link, then opens the system share
     * chooser.
     */
    private void shareVisitorLink () {


        // Date and time are parsed and then formatted with the same patterns, which normalises
        // them; for example a time of 9:05 PM comes back as 09:05 PM.
        SimpleDateFormat oldInputDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat oldInputTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        SimpleDateFormat oldFormatInputTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        Date date = null;
        Date time = null;
        String formattedDate = "";
        String formattedTime = "";
        // Both values are formatted only after both parses succeed, so any parse failure leaves
        // formattedDate and formattedTime empty and the placeholder becomes ", ".
        try {
            date = oldInputDateFormat.parse(visitDate);
            time = oldFormatInputTime.parse(visitTime);
            formattedDate = oldInputDateFormat.format(date);
            formattedTime = oldInputTimeFormat.format(time);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text to share
        String shareText = getResources().getString(R.string.txt_share_text_url)
                .replace("[visitor name]",visitorName)
                .replace("[unit no., street name]",residentUnit)
                .replace("[neighbourhood name]",neighbourhoodName)
                .replace("[arrival date, arrival time]", formattedDate + ", " + formattedTime)
                .replace("[formlink]",invitationLink);

        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            // Request code 1 is not one that onActivityResult reacts to, so returning from the
            // chooser does nothing here.
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_share_link)), 1);

        } catch (ActivityNotFoundException e) {
            //if no activity found
            Log.d(logTag, "Activity Not found: " + e.getMessage());

        }

    }

    /**
     * Wires every click handler; it must run after initViews because every target is a field that
     * initViews assigns.
     */
    public void setListeners() {
        // go back to previous fragment
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When opened from NotificationDialogActivity, back goes through the activity
                // rather than the fragment stack.
                if (!TextUtils.isEmpty(caller) && caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                }else if (refreshRequired) {
                    Fragment nextFragment = new ResidenceVisitorsFragment();
                    popBackStackTo(0);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, nextFragment);
                    ft.commit();
                    CommonUtilities.isAdvertisementReady = true;
                } else if (!TextUtils.isEmpty(caller)) {
                    //to previous fragment
                    getActivity().getSupportFragmentManager().popBackStack();
                    // The caller and no-caller branches behave the same: they pop one entry and
                    // set the advertisement flag.
                    CommonUtilities.isAdvertisementReady = true;
                } else {
                    //to previous fragment
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });

        toolbarMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCaptureOptionsDialog();
            }
        });

        cancelInvitationButton.setOnClickListener (new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showCancelInvitationDialog();
            }
        });

        sendInvitationButton.setOnClickListener (new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Compares the displayed text with the cancel-visitation string. Accepted PRE-REG
                // records carry that label and get the cancel dialog; other records share the
                // invitation link.
                if (sendInvitationText.getText().equals(getResources().getString(R.string.txt_cancel_visitation))) {
                    showCancelVisitationDialog();
                } else {
                    shareVisitorLink();
                }

            }
        });

        // Loads the current personalNotes into the editor and makes it focusable; both note
        // layouts are set to GONE here.
        editNotesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalNotesEditLayout.setVisibility(View.GONE);
                personalNotesLayout.setVisibility(View.GONE);
                personalNotesEdit.setFocusable(true);
                personalNotesEdit.setText(personalNotes);
            }
        });

        addNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor text is stored before the request so UpdateNotesTask's onPostExecute
                // can show it; it is kept even if the request fails.
                personalNotes = personalNotesEdit.getText().toString();
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // Sends argVisitorId from the arguments with the updtPersonalNotes action.
                        new UpdateNotesTask("updtPersonalNotes", accessToken, argVisitorId, personalNotes).execute(); // start notes update task if network ok
                        CommonUtilities.isLoggedInFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                        CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
                    CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the bitmap currently shown, whether downloaded or the placeholder, and
                // displays it in a full-screen translucent dialog; the cast throws
                // ClassCastException if the view holds any other drawable type.
                Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                final Dialog settingsDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setCancelable(true);
                settingsDialog.setCanceledOnTouchOutside(true);
                settingsDialog.setContentView(R.layout.dialog_image_preview);
                Button btnClose = (Button) settingsDialog.findViewById(R.id.btnIvClose);
                ImageView img = (ImageView) settingsDialog.findViewById(R.id.iv_preview_image);
                img.setImageBitmap(bitmap);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsDialog.dismiss();
                    }
                });
                settingsDialog.show();
            }
        });

        // Approval asks for confirmation first; rejection reuses the cancel-visitation reason
        // dialog.
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApproveDialog();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelVisitationDialog();
            }
        });

    }

    /**
     * Confirms approval of the named visitor. Yes starts UpdateVisitorStatusTask with
     * APPROVE_VISITOR and closes the dialog at once, before the reply arrives.
     */
    public void showApproveDialog() {
        // custom dialog
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView alertImage = (ImageView) dialogView.findViewById(R.id.img_icon);

        try {

            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            alertImage.setImageResource(R.drawable.dialog_icon_thick);
            // The [visitor_name] placeholder takes visitorName; a null name makes replace throw,
            // and the catch logs it.
            tv_msg.setText(getResources().getString(R.string.txt_do_accepting_visitor).replace("[visitor_name]", visitorName));

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // show dialog
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes cancelReason and visitToken along with the approve type; the reason is
                // null unless a cancel dialog set it earlier.
                new UpdateVisitorStatusTask(updateStatusAction, accessToken, visitorId, "APPROVE_VISITOR", cancelReason, visitToken).execute(); // start approve task
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches one visitor record and fills the fragment's fields in the background, then renders
     * them on the main thread in onPostExecute.
     */
    private class GetVisitorTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient requester = new WebServiceClient();
        private final String action;
        private final String visitorId;
        private final String token;

        GetVisitorTask(String action, String token, String visitorId) {
            this.action = action;
            this.visitorId = visitorId;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.putString("sAction", action);
            params.putString("iVisitorId", visitorId);
            params.putString("sToken", token);

            responseMap = requester.send(params);
            // parseBoolean accepts only a case-insensitive "true"; anything else skips parsing and
            // is only logged.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // The first element of the data array holds three keys whose values are
                    // themselves JSON text, and each one is parsed again into a new JSONObject.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // Only element 0 is read; extra elements are ignored, and an empty array
                    // throws JSONException.
                    JSONObject obj = dataArray.getJSONObject(0);
                    String visitor = obj.getString("VISITOR");
                    String visitation = obj.getString("VISITATION");
                    String visitorResident = obj.getString("RESIDENT_DETAIL");
                    JSONObject objVisitor = new JSONObject(visitor);
                    // Qualified with the outer class because this task has its own visitorId
                    // field, which holds the requested argument id.
                    VisitorProfileFragment.this.visitorId = objVisitor.getString("id");
                    // getString throws JSONException for any missing key. The catch stops parsing
                    // there, leaving the later fields with their earlier values while success
                    // stays true, so onPostExecute still renders them.
                    visitorName = objVisitor.getString("name");
                    gender = objVisitor.getString("gender");
                    photoUrl = objVisitor.getString("photo");
                    idPhotoUrl = objVisitor.getString("IDphoto");
                    mobile = objVisitor.getString("mobile");
                    email = objVisitor.getString("email");
                    nationality = objVisitor.getString("nationality");
                    idType = objVisitor.getString("IDType");
                    idNo = objVisitor.getString("IDNo");
                    withVehicle = objVisitor.getString("withVehicle");
                    vehicleNo = objVisitor.getString("vehicleNo");
                    visitToken = objVisitor.getString("visitToken");
                    extraFieldJson = objVisitor.getString("EXTRA_FIELD");

                    // assign extra field array
                    if (extraFieldJson != null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")) {
                        extraFields = new JSONArray(extraFieldJson);
                        for (int i = 0; i < extraFields.length(); i++) {
                            JSONObject obj_extra = extraFields.getJSONObject(i);
                            extraId = obj_extra.getString("id");
                            extraTitle = obj_extra.getString("title");
                            extraValue = obj_extra.getString("value");
                            extraTitles.add(extraTitle);
                            extraValues.add(extraValue);
                        }
                        // toArray fills the presized arrays; the loops below only log their
                        // contents.
                        extraIdArray = new String[extraIds.size()];
                        extraIdArray = extraIds.toArray(extraIdArray);
                        extraTitleArray = new String[extraTitles.size()];
                        extraTitleArray = extraTitles.toArray(extraTitleArray);
                        extraValueArray = new String[extraValues.size()];
                        extraValueArray = extraValues.toArray(extraValueArray);

                        for (String arrayId : extraIdArray) {
                            Log.d(logTag, "arrayId: " + arrayId);
                        }

                        for (String arrayTitle : extraTitleArray) {
                            Log.d(logTag, "arrayTitle: " + arrayTitle);
                        }

                        for (String arrayValue : extraValueArray) {
                            Log.d(logTag, "arrayValue: " + arrayValue);
                        }
                    }

                    JSONObject objVisitation = new JSONObject(visitation);
                    hostId = objVisitation.getString("residentId");
                    hostName = objVisitation.getString("residentName");
                    blockStreetId = objVisitation.getString("blockstreetId");
                    unitId = objVisitation.getString("unitId");
                    visitUnit = objVisitation.getString("unit");
                    regFormType = objVisitation.getString("regFormType");
                    visitType = objVisitation.getString("visitType");
                    visitorType = objVisitation.getString("visitorType");
                    totalVisitor = objVisitation.getString("totalVisitor");
                    visitPurposeText = objVisitation.getString("visitPurpose");
                    status = objVisitation.getString("status");
                    visitPass = objVisitation.getString("visitPass");
                    invitationLink = objVisitation.getString("invitationLink");
                    visitDate = objVisitation.getString("visitDate");
                    visitTime = objVisitation.getString("visitTime");
                    departDate = objVisitation.getString("departDate");
                    departTime = objVisitation.getString("departTime");
                    checkInTime = objVisitation.getString("checkin");
                    checkOutTime = objVisitation.getString("checkout");
                    personalNote = objVisitation.getString("personalNote");
                    checkedInDuration = objVisitation.getString("checkedInDuration");
                    stayDuration = objVisitation.getString("stayDuration");
                    remark = objVisitation.getString("remark");
                    // checkInFootage is replaced on every successful parse, so the footage menu
                    // option reflects the latest fetch.
                    checkInFootage = objVisitation.getString("checkInFootage");
                    blacklistJson = objVisitation.getString("BLACKLISTED");

                    // Blacklist details are parsed only when present; otherwise the three
                    // blacklist fields keep whatever they held.
                    if (blacklistJson != null && !blacklistJson.equals("null") && !blacklistJson.equals("")) {
                        JSONObject objBlacklist = new JSONObject(blacklistJson);
                        blacklistedBy = objBlacklist.getString("blacklistedby");
                        blacklistedTime = objBlacklist.getString("blacklistedTime");
                        blacklistedRemark = objBlacklist.getString("remark");
                    }

                    recurringJson = objVisitation.getString("RECURRING");

                    // The recurring schedule is parsed only when present; onPostExecute reads
                    // startDate, endDate and the day flags only for REGULAR visits.
                    if (recurringJson != null && !recurringJson.equals("null") && !recurringJson.equals("")) {
                        JSONObject recurringData = new JSONObject(recurringJson);
                        startDate = recurringData.getString("StartDate");
                        endDate = recurringData.getString("EndDate");
                        sundayFlag = recurringData.getString("Sunday");
                        mondayFlag = recurringData.getString("Monday");
                        tuesdayFlag = recurringData.getString("Tuesday");
                        wednesdayFlag = recurringData.getString("Wednesday");
                        thursdayFlag = recurringData.getString("Thursday");
                        fridayFlag = recurringData.getString("Friday");
                        saturdayFlag = recurringData.getString("Saturday");
                        sundayTime = recurringData.getString("SundayTime");
                        mondayTime = recurringData.getString("MondayTime");
                        tuesdayTime = recurringData.getString("TuesdayTime");
                        wednesdayTime = recurringData.getString("WednesdayTime");
                        thursdayTime = recurringData.getString("ThursdayTime");
                        fridayTime = recurringData.getString("FridayTime");
                        saturdayTime = recurringData.getString("SaturdayTime");
                    }

                    // Resident details supply the share text and the number to dial.
                    JSONObject objResident = new JSONObject(visitorResident);
                    residentName = objResident.getString("residentName");
                    residentGender = objResident.getString("residentGender");
                    residentMobile = objResident.getString("residentMobile");
                    residentEmail = objResident.getString("residentEmail");
                    residentPhoto = objResident.getString("residentPhoto");
                    neighbourhoodName = objResident.getString("neighbourhoodName");
                    residentUnit = objResident.getString("unit");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog; onPostExecute dismisses it first, whatever the result.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // isAdded guards against the fragment having been detached while the request ran,
            // because the views and getResources need an attached fragment; on failure the screen
            // keeps its layout defaults.
            if (isAdded() && success) {

                CommonUtilities.isAdvertisementReady = true;

                // Without a usable photo URL, the grey avatar is set and the spinner shows for one
                // second before the photo view appears; all three gender branches set the same
                // drawable.
                if (photoUrl.equals("null") || photoUrl.trim().equals("") || photoUrl == null) {
                    // set temp image view visible
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    // check gender
                    if (gender.equalsIgnoreCase("M")) {
                        // show male avatar
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {
                        // show female avatar
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        // show default avatar
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                    // The one-second delay runs on the main looper, because the Handler is created
                    // here on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);

                } else {
                    // ProfilePhotoTask receives the URL, the raw gender code and the spinner and
                    // image view it updates.
                    new ProfilePhotoTask(photoUrl, gender, progressBar, photoView, "visitor").execute();
                }

                // Converts the server gender code to a localised label after the photo code has
                // used the raw value. For example "m" gives the male label; anything other than M
                // or F becomes empty and is shown as "-".
                if (gender.equalsIgnoreCase("M")) {
                    gender = getResources().getString(R.string.txt_male);
                } else if (gender.equalsIgnoreCase("F")) {

                    gender = getResources().getString(R.string.txt_female);
                } else {
                    gender = "";
                }

                // The name uses only TextUtils.isEmpty, so an empty or null value shows "-"; the
                // nationality, mobile, email and ID checks below also map the text "null" to "-".
                if (!TextUtils.isEmpty(visitorName)) {
                    hostNameText.setText(visitorName);
                } else {
                    hostNameText.setText("-");
                }

                if (!TextUtils.isEmpty(gender)) {
                    genderText.setText(gender);
                } else {
                    genderText.setText("-");
                }

                if (TextUtils.isEmpty(nationality) || nationality.equals("null")){
                    nationalityText.setText("-");
                }else{
                    nationalityText.setText(nationality);
                }

                if (!TextUtils.isEmpty(remark)) {
                    rejectReasonText.setText(remark);
                } else {
                    rejectReasonText.setText("-");
                }

                if (!TextUtils.isEmpty(visitUnit)) {
                    unitNoText.setText(visitUnit);
                } else {
                    unitNoText.setText("-");
                }

                if (TextUtils.isEmpty(mobile) || mobile.equals("null")){
                    mobileText.setText("-");
                }else{
                    mobileText.setText(mobile);
                }

                if (TextUtils.isEmpty(email) || email.equals("null")){
                    emailText.setText("-");
                }else{
                    emailText.setText(email);
                }

                if (TextUtils.isEmpty(idNo) || idNo.equals("null")) {
                    idLicenseText.setText("-");
                } else {
                    idLicenseText.setText(idNo);
                }

                if (!TextUtils.isEmpty(vehicleNo)) {
                    vehicleNoText.setText(vehicleNo);
                } else {
                    vehicleNoText.setText("-");
                }

                if (!totalVisitor.equals("null") || totalVisitor.trim().equals("") || totalVisitor == null) {
                    numVehicleText.setText(totalVisitor);
                }

                // A reported total of "0" is shown as 1.
                if (totalVisitor.equals("0")) {
                    numVehicleText.setText("1");
                }

                // The remark container stays hidden unless the server note is present and is not
                // the text "null".
                if (!TextUtils.isEmpty(personalNote) && !personalNote.equals("null")){
                    remarkContainer.setVisibility(View.VISIBLE);
                    remarkInsertText.setText(personalNote);
                }

                // Dates and check-in/out times are upper-cased for display, so a lower-case
                // meridiem such as "10:30 am" shows as "10:30 AM".
                visitDate = visitDate.toUpperCase();
                checkInTime = checkInTime.toUpperCase();
                checkOutTime = checkOutTime.toUpperCase();

                checkInText.setText(checkInTime);
                checkOutText.setText(checkOutTime);
                // notesText shows personalNotes, the locally edited text, not the server's
                // personalNote.
                notesText.setText(personalNotes);

                // visitType selects one of three layouts and sets visitTypeLabel; an unrecognised
                // type keeps its raw code as the label and shows no schedule layout.
                if (visitType.equals("REGULAR")) {
                    visitTypeLabel = getResources().getString(R.string.txt_recurring);

                    // Update layout for regular visit
                    regularVisitLayout.setVisibility(View.VISIBLE);
                    startDate = startDate.toUpperCase();
                    endDate = endDate.toUpperCase();
                    // The schedule reads as start and end joined by " - ", both upper-cased; only
                    // days flagged "Y" get their row and time made visible.
                    scheduleText.setText(startDate + " - " + endDate);
                    if (sundayFlag.equals("Y")) {
                        sundayLayout.setVisibility(View.VISIBLE);
                        sundayTimeText.setText(sundayTime);
                    }
                    if (mondayFlag.equals("Y")) {
                        mondayLayout.setVisibility(View.VISIBLE);
                        mondayTimeText.setText(mondayTime);
                    }
                    if (tuesdayFlag.equals("Y")) {
                        tuesdayLayout.setVisibility(View.VISIBLE);
                        tuesdayTimeText.setText(tuesdayTime);
                    }
                    if (wednesdayFlag.equals("Y")) {
                        wednesdayLayout.setVisibility(View.VISIBLE);
                        wednesdayTimeText.setText(wednesdayTime);
                    }
                    if (thursdayFlag.equals("Y")) {
                        thursdayLayout.setVisibility(View.VISIBLE);
                        thursdayTimeText.setText(thursdayTime);
                    }
                    if (fridayFlag.equals("Y")) {
                        fridayLayout.setVisibility(View.VISIBLE);
                        fridayTimeText.setText(fridayTime);
                    }
                    if (saturdayFlag.equals("Y")) {
                        saturdayLayout.setVisibility(View.VISIBLE);
                        saturdayTimeText.setText(saturdayTime);
                    }
                } else if (visitType.equals("ONE")) {
                    visitTypeLabel = (getResources().getString(R.string.txt_one_time));

                    // update layout for one time visit
                    oneTimeVisitLayout.setVisibility(View.VISIBLE);

                } else if (visitType.equals("MULTIPLE")) {
                    // MULTIPLE visits swap the one-time block for arrival and departure rows, each
                    // shown as date, comma, time.
                    visitTypeLabel = (getResources().getString(R.string.txt_multiple_inout));

                    // update layout for multiple entry visit
                    oneTimeVisitLayout.setVisibility(View.GONE);
                    multipleVisitLayout.setVisibility(View.VISIBLE);
                    arrivalText.setText(visitDate + ", " + visitTime);
                    departDate = departDate.toUpperCase();
                    departureText.setText(departDate + ", " + departTime);
                } else {
                    visitTypeLabel = visitType;
                }

                // The combined date and time line is set for every visit type.
                visitDateText.setText(visitDate + ", " + visitTime);

                String purposeLabel;
                // Purpose codes match case-insensitively to localised labels, so "dropoff" gives
                // the drop-off/pick-up label; unknown codes are shown as received.
                if (visitPurposeText.equalsIgnoreCase("FAMILY_FRIEND")) {
                    purposeLabel = getResources().getString(R.string.txt_family_friend);
                } else if (visitPurposeText.equalsIgnoreCase("CONTRACTOR")) {
                    purposeLabel = getResources().getString(R.string.txt_contractor);
                } else if (visitPurposeText.equalsIgnoreCase("DROPOFF")) {
                    purposeLabel = getResources().getString(R.string.txt_drop_off_pick_up);
                } else if (visitPurposeText.equalsIgnoreCase("OPENHOUSE")) {
                    purposeLabel = getResources().getString(R.string.txt_open_house_party);
                } else if (visitPurposeText.equalsIgnoreCase("OTHERS")) {
                    purposeLabel = getResources().getString(R.string.txt_others);
                } else if (visitPurposeText.equalsIgnoreCase("FAMILY")) {
                    purposeLabel = getResources().getString(R.string.txt_family);
                } else if (visitPurposeText.equalsIgnoreCase("FRIEND")) {
                    purposeLabel = getResources().getString(R.string.txt_friend);
                } else if (visitPurposeText.equalsIgnoreCase("FUNERAL")) {
                    purposeLabel = getResources().getString(R.string.txt_funeral);
                } else if (visitPurposeText.equalsIgnoreCase("CARPENTER")) {
                    purposeLabel = getResources().getString(R.string.txt_carpenter);
                } else if (visitPurposeText.equalsIgnoreCase("PARTY")) {
                    purposeLabel = getResources().getString(R.string.txt_party);
                } else if (visitPurposeText.equalsIgnoreCase("GAS")) {
                    purposeLabel = getResources().getString(R.string.txt_gas);
                } else if (visitPurposeText.equalsIgnoreCase("TUTOR")) {
                    purposeLabel = getResources().getString(R.string.txt_tutor);
                } else if (visitPurposeText.equalsIgnoreCase("WIRINGMAN")) {
                    purposeLabel = getResources().getString(R.string.txt_wiringman);
                } else {
                    purposeLabel = visitPurposeText;
                }

                visitPurposeText2.setText(purposeLabel);

                // status:-> A = accept, R = reject, I = check in, O = check out, C = cancel, P = pending,T = expired
                switch (status) {
                    // Accepted: approve colour and label, the host approve/reject bar hidden,
                    // invitation actions shown. Within each status, regFormType picks the contact
                    // rows, then visitorType overrides the unit, vehicle and ID rows; a status
                    // outside these cases leaves the layout defaults.
                    case "A":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                        personalNotesLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);
                        hostActionLayout.setVisibility(View.GONE);      // remove bar action
                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);

                        invitationActionLayout.setVisibility(View.VISIBLE); // show invitation action

                        // Accepted PRE-REG records show contact details and turn the send button
                        // into a full-width cancel-visitation button, hiding the separate
                        // cancel-invitation button and its spacer.
                        if (regFormType.equals("PRE-REG")) {
                            idLicenseLayout.setVisibility(View.VISIBLE);    // show email, mobile and nationality when user invited and status approved (pre-reg)
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoLayout.setVisibility(View.GONE);
                            sendInvitationText.setText(getResources().getString(R.string.txt_cancel_visitation)); // change invitation text to cancel visitation
                            sendInvitationButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                            cancelInvitationButton.setVisibility(View.GONE);
                            spaceLayout.setVisibility(View.GONE);

                            // Neighbours are identified by unit rather than ID, so the unit row
                            // shows and the ID and vehicle rows hide; visitors show the ID row.
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }

                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            // INVITE and WALK-IN records hide the contact rows and keep the button
                            // labelled send invitation, so tapping it shares the link.
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            unitNoLayout.setVisibility(View.GONE);
                            sendInvitationText.setText(getResources().getString(R.string.txt_send_invitation)); // change cancel invitation to send invitation
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }
                        }

                        hostActionLayout.setVisibility(View.GONE);      // remove bar action

                        break;
                    // Pending: pending colour and label, reject reason hidden.
                    case "P":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_pending_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_pending_confirmation));

                        genderLayout.setVisibility(View.GONE);
                        rejectReasonLayout.setVisibility(View.GONE);    // hide reject reason
                        rejectReasonBarLayout.setVisibility(View.GONE); // hide bar

                        // Pending PRE-REG records get the approve/reject bar instead of the
                        // invitation actions.
                        if (regFormType.equals("PRE-REG")) {

                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);

                            unitNoLayout.setVisibility(View.GONE);

                            // hide invitation action and show host action
                            invitationActionLayout.setVisibility(View.GONE);
                            hostActionLayout.setVisibility(View.VISIBLE);      // show host action

                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);

                            }

                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {

                            // hide email, mobile and nationality when user invited (invite)
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);

                            // hide host action for cancel and send invitation action
                            hostActionLayout.setVisibility(View.GONE);
                            // Pending INVITE and WALK-IN records show the invitation actions with
                            // the send label.
                            sendInvitationText.setText(getResources().getString(R.string.txt_send_invitation)); // change cancel invitation to send invitation

                            // Show invitation action layout for resident
                            invitationActionLayout.setVisibility(View.VISIBLE);

                            // Pending neighbour invitations drop the send button and spacer and
                            // stretch cancel invitation to full width, leaving it as the only
                            // action.
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);
                                sendInvitationButton.setVisibility(View.GONE);
                                spaceLayout.setVisibility(View.GONE);
                                cancelInvitationButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }
                        }

                        break;
                    // Rejected and cancelled records share colour and layout, and the inner switch
                    // picks only the label. The reason row shows remark, or "-" when it is empty,
                    // and both action bars are hidden.
                    case "R":
                    case "C":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        statusLayout.setVisibility(View.VISIBLE);

                        switch (status) {
                            case "R":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_status_reject));
                                break;
                            case "C":
                                statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                                break;
                        }

                        // The recurring schedule is hidden even for REGULAR visits once they are
                        // rejected or cancelled.
                        regularVisitLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);

                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        rejectReasonText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(remark)) {
                            rejectReasonText.setText(remark);
                        } else {
                            rejectReasonText.setText("-");
                        }

                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoLayout.setVisibility(View.GONE);

                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }

                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }
                        }

                        hostActionLayout.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.GONE);

                        break;
                    // Checked in: the check-in time row is shown, the check-out row hidden, and
                    // both action bars hidden.
                    case "I":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_checked_in2));

                        inOutLayout.setVisibility(View.VISIBLE);
                        checkInLayout.setVisibility(View.VISIBLE);
                        checkOutLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);
                        personalNotesLayout.setVisibility(View.GONE);

                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.GONE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoLayout.setVisibility(View.GONE);

                            // Here neighbours keep the ID row visible, unlike in the other
                            // statuses.
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }

                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);

                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);

                            } else if (visitorType.equals("VISITOR")) {
                                // Checked-in INVITE/WALK-IN visitors get email and mobile shown
                                // again after the group hide above.
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                                emailLayout.setVisibility(View.VISIBLE);
                                mobileLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        hostActionLayout.setVisibility(View.GONE);
                        invitationActionLayout.setVisibility(View.GONE);

                        break;
                    // Expired: reject colour, expired label, and every check-in/out row and action
                    // bar hidden.
                    case "T":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_expired));

                        inOutLayout.setVisibility(View.GONE);
                        checkInLayout.setVisibility(View.GONE);
                        checkOutLayout.setVisibility(View.GONE);
                        genderLayout.setVisibility(View.GONE);

                        hostActionLayout.setVisibility(View.GONE);
                        personalNotesLayout.setVisibility(View.GONE);

                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoLayout.setVisibility(View.GONE);

                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }

                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            unitNoLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            unitNoLayout.setVisibility(View.GONE);

                            if (visitorType.equals("NEIGHBOUR")) {
                                inOutLayout.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);

                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);

                                inOutLayout.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                            }
                        }

                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);
                        break;
                    // Checked out: both the check-in and check-out rows are shown.
                    case "O":
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_social_media_bar));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_checked_out2));

                        inOutLayout.setVisibility(View.VISIBLE);
                        checkInLayout.setVisibility(View.VISIBLE);
                        checkOutLayout.setVisibility(View.VISIBLE);
                        genderLayout.setVisibility(View.GONE);
                        hostActionLayout.setVisibility(View.GONE);
                        personalNotesLayout.setVisibility(View.GONE);

                        if (regFormType.equals("PRE-REG")) {
                            vehicleNoLayout.setVisibility(View.VISIBLE);
                            idLicenseLayout.setVisibility(View.VISIBLE);
                            emailLayout.setVisibility(View.VISIBLE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            nationalityLayout.setVisibility(View.VISIBLE);
                            unitNoLayout.setVisibility(View.GONE);

                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }

                        } else if (regFormType.equals("INVITE") || regFormType.equals("WALK-IN")) {
                            emailLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.GONE);
                            nationalityLayout.setVisibility(View.GONE);
                            unitNoLayout.setVisibility(View.GONE);
                            if (visitorType.equals("NEIGHBOUR")) {
                                unitNoLayout.setVisibility(View.VISIBLE);
                                vehicleNoLayout.setVisibility(View.GONE);
                                idLicenseLayout.setVisibility(View.GONE);

                            } else if (visitorType.equals("VISITOR")) {
                                vehicleNoLayout.setVisibility(View.VISIBLE);
                                idLicenseLayout.setVisibility(View.VISIBLE);
                                unitNoLayout.setVisibility(View.GONE);
                            }
                        }

                        rejectReasonLayout.setVisibility(View.GONE);
                        rejectReasonBarLayout.setVisibility(View.GONE);

                        break;
                }

                // disable the mobile row when the resident has no mobile number
                if (residentMobile.equals("null") || residentMobile.equals("")) {
                    // Only the enabled state changes; the row stays visible with its text.
                    mobileLayout.setEnabled(false);
                }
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
     * Dials directly with ACTION_CALL, which needs the CALL_PHONE permission; the chooser title is
     * the no-app string.
     */
    private void makeCall (String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        Intent chooserIntent = Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app));
        startActivity(chooserIntent);
        CommonUtilities.isAdvertisementEnabled = true;
    }

    /**
     * Handles request code 100 only; other codes pass to the superclass alone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == 100)) {
            // flag is true only when at least one result exists and every result is granted. For
            // results {GRANTED, DENIED} it ends false, and an empty array from an interrupted
            // request also gives false.
            boolean flag = grantResults.length > 0;
            for (int j = 0; j < grantResults.length; j++) {
                flag = flag && (grantResults[j] == PackageManager.PERMISSION_GRANTED);
            }
            // When both rationale checks return false, the code treats it as never ask again and
            // only shows a toast; otherwise it explains and lets the user ask again.
            if (flag) {
                //Do the work
                makeCall(residentMobile);
            } else if (!(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) && !(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE))) {
                //Permission denied with Never Ask Again
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();

            } else {
                //Permission Denied
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A custom TextView title gives bold serif text at 18 sp, with padding in raw
                // pixels.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("Allow IOI Community make call and get contacts.");
                // ALLOW requests the permission again; DENY only shows a toast.
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Asks again with code 100 for CALL_PHONE only, so this method runs again
                        // with a one-element result.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 101 rechecks CALL_PHONE and dials residentMobile if it is now granted.
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                makeCall(residentMobile);
            }
        }
    }

    /**
     * Binds every view field from the inflated layout and sizes the toolbar overflow icon; it must
     * run before setListeners and before any task result is rendered.
     */
    private void initViews(View view) {
        // custom nav bar
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        toolbarMoreButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        // main body
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        genderText = (TextView) view.findViewById(R.id.tv_gender);
        nationalityText = (TextView) view.findViewById(R.id.tv_nationality);
        mobileText = (TextView) view.findViewById(R.id.tv_mobile);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        idLicenseText = (TextView) view.findViewById(R.id.tv_id_license);
        TextView vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        vehicleNoText = (TextView) view.findViewById(R.id.tv_vehicle_no);
        visitDateText = (TextView) view.findViewById(R.id.tv_visit_date);
        TextView visitTimeText = (TextView) view.findViewById(R.id.tv_visit_time);
        arrivalText = (TextView) view.findViewById(R.id.tv_arrival);
        departureText = (TextView) view.findViewById(R.id.tv_departure);
        TextView checkinTypeText = (TextView) view.findViewById(R.id.tv_checkin_type);

        visitPurposeText2 = (TextView) view.findViewById(R.id.tv_visit_purpose);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        numVehicleText = (TextView) view.findViewById(R.id.tv_num_vehicle);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        nationalityText = (TextView) view.findViewById(R.id.tv_nationality);
        remarkInsertText = (TextView) view.findViewById(R.id.tv_remark_insert);
        rejectReasonText = (TextView) view.findViewById(R.id.tv_reject_reason);
        rejectReasonLayout = (LinearLayout) view.findViewById(R.id.linear_reject_reason);
        rejectReasonBarLayout = (LinearLayout) view.findViewById(R.id.linear_bar_reject_reason);
        // One Time Visit layout
        oneTimeVisitLayout = (LinearLayout) view.findViewById(R.id.linear_one_time_visit);
        // multiple visit layout
        multipleVisitLayout = (LinearLayout) view.findViewById(R.id.linear_multiple_visit);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        regularVisitLayout = (LinearLayout) view.findViewById(R.id.linear_regular_visit);

        LinearLayout linearUnitno = (LinearLayout) view.findViewById(R.id.linear_unitno);

        //check in and check out layout
        LinearLayout inOutLayoutBar = (LinearLayout) view.findViewById(R.id.bar_visitor_detail);
        inOutLayout = (LinearLayout) view.findViewById(R.id.linear_in_out_activity);
        checkInText = (TextView) view.findViewById(R.id.tv_check_in);
        checkOutText = (TextView) view.findViewById(R.id.tv_check_out);
        checkInLayout = (LinearLayout) view.findViewById(R.id.linear_check_in);
        checkOutLayout = (LinearLayout) view.findViewById(R.id.linear_check_out);

        // regular visit
        scheduleText = (TextView) view.findViewById(R.id.tv_visitation_schedule);
        sundayTimeText = (TextView) view.findViewById(R.id.tv_sunday_time);
        mondayTimeText = (TextView) view.findViewById(R.id.tv_monday_time);
        tuesdayTimeText = (TextView) view.findViewById(R.id.tv_tuesday_time);
        wednesdayTimeText = (TextView) view.findViewById(R.id.tv_wednesday_time);
        thursdayTimeText = (TextView) view.findViewById(R.id.tv_thursday_time);
        fridayTimeText = (TextView) view.findViewById(R.id.tv_friday_time);
        saturdayTimeText = (TextView) view.findViewById(R.id.tv_saturday_time);
        sundayLayout = (LinearLayout) view.findViewById(R.id.linear_sunday);
        mondayLayout = (LinearLayout) view.findViewById(R.id.linear_monday);
        tuesdayLayout = (LinearLayout) view.findViewById(R.id.linear_tuesday);
        wednesdayLayout = (LinearLayout) view.findViewById(R.id.linear_wednesday);
        thursdayLayout = (LinearLayout) view.findViewById(R.id.linear_thursday);
        fridayLayout = (LinearLayout) view.findViewById(R.id.linear_friday);
        saturdayLayout = (LinearLayout) view.findViewById(R.id.linear_saturday);
        LinearLayout personalInfoLayout = (LinearLayout) view.findViewById(R.id.ll_personal_info);
        statusLayout = (RelativeLayout) view.findViewById(R.id.rl_status);
        hostActionLayout = (LinearLayout) view.findViewById(R.id.linear_host_action);
        approveButton = (LinearLayout) view.findViewById(R.id.btn_host_approve);
        rejectButton   = (LinearLayout) view.findViewById(R.id.btn_host_reject);
        cancelInvitationButton = (LinearLayout)view.findViewById(R.id.linear_cancel_invitation);
        invitationActionLayout = (LinearLayout) view.findViewById(R.id.linear_invitation_action);
        sendInvitationText = (TextView) view.findViewById(R.id.tv_send_invitation);
        sendInvitationButton = (LinearLayout) view.findViewById(R.id.btn_send_invitation);
        spaceLayout = (LinearLayout) view.findViewById(R.id.ll_space);
        mobileLayout = (LinearLayout) view.findViewById(R.id.linear_mobile);
        emailLayout = (LinearLayout) view.findViewById(R.id.linear_email);
        idLicenseLayout = (LinearLayout) view.findViewById(R.id.linear_id_license);
        nationalityLayout = (LinearLayout) view.findViewById(R.id.linear_nationality);
        genderLayout = (LinearLayout) view.findViewById(R.id.linear_gender);
        unitNoLayout = (LinearLayout) view.findViewById(R.id.linear_unitno);
        vehicleNoLayout = (LinearLayout) view.findViewById(R.id.linear_vehicle_no);
        remarkContainer = (LinearLayout) view.findViewById(R.id.ll_remark_container);
        LinearLayout linearRemarkContent = (LinearLayout) view.findViewById(R.id.linear_remark_content);

        editNotesIcon = (ImageView) view.findViewById(R.id.img_notes_edit);
        addNotesButton = (ImageButton) view.findViewById(R.id.btn_add_notes);
        notesText = (TextView) view.findViewById(R.id.tv_notes);
        personalNotesEditLayout = (LinearLayout) view.findViewById(R.id.linear_personal_notes_edit);
        personalNotesLayout = (LinearLayout) view.findViewById(R.id.linear_personal_notes);
        personalNotesEdit = (EditText) view.findViewById(R.id.edt_personal_notes);

        // The overflow button is shown on this screen and opens showCaptureOptionsDialog.
        toolbarMoreButton.setVisibility(View.VISIBLE);
        toolbarMoreButton.setBackgroundResource(R.drawable.ic_navigation_more_horiz);
        // Above 265 dpi the icon is set to 24 dp square, which at 480 dpi (density 3.0) is 72 px;
        // at 265 dpi or below the layout's own size stays.
        if (getResources().getDisplayMetrics().densityDpi > 265) {
            toolbarMoreButton.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            toolbarMoreButton.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            toolbarMoreButton.requestLayout();
        }
    }

    /**
     * Public entry for adding a favourite; the same two connectivity checks as the other requests
     * gate AddFavouriteTask.
     */
    public void addFavourite (String type,String visitorId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new VisitorProfileFragment.AddFavouriteTask(addFavouriteAction, accessToken, type, visitorId).execute(); // start add favourite task if network ok
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String dialog_message = getResources().getString(R.string.lost_connection_to_host); // show dialog acknowledged by user
                CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String dialog_message = getResources().getString(R.string.no_internet_connection); // show dialog acknowledged by user
            CommonUtilities.showCommonDialog(getActivity(), dialog_message, false);
        }
    }

    /**
     * Sends the check-in remark and reports the outcome in a message dialog.
     */
    private class CheckInTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient requester = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String notes;

        CheckInTask(String action, String token, String visitorId,String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("iVisitorId", visitorId);
            params.putString("sNotes", notes);

            responseMap = requester.send(params);
            // doInBackground only records success; onPostExecute branches on it.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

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

            // Success sets checkingIn first, so the OK button of the dialog shown next refetches
            // the record; failure shows the retry message.
            if (success) {
                checkingIn = true;
                dialogMessage = getActivity().getResources().getString(R.string.txt_checkIn_remark);
                showMessageDialog(getActivity(), dialogMessage, false);
            } else {
                showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Shows msg with an OK button. On OK it optionally finishes the activity, then either
     * navigates according to fragmentFromRoot or, once checkingIn is set, reloads the record.
     */
    public void showMessageDialog(final Activity activity, String msg, final boolean finishActivity) {

        // instantiate the dialog box
        LayoutInflater factory = LayoutInflater.from(activity);
        final View dialogView = factory.inflate(R.layout.dialog_common, null);
        // Build the Alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so the OK handler is the only way out and always runs its navigation or
        // reload.
        dialogBuilder.setCancelable(false);

        Button btn_exit;
        TextView tv_msg;
        ImageView alertImage;
        LinearLayout root_layout;

        root_layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        btn_exit = (Button) dialogView.findViewById(R.id.btn_ok);
        tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        alertImage = (ImageView) dialogView.findViewById(R.id.img_icon);

        try {
            alertImage.setImageResource(R.drawable.dialog_icon_thick);
            tv_msg.setText(msg);

        } catch (Exception e) {

            Log.e("CommonUtilities", "" + e.getMessage());
        }

        // show dialog
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Set OK (positive) button.
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the message before any navigation; every call in this class passes false
                // for finishActivity, so the finish branch is not taken here.
                alertDialog.dismiss();

                if (finishActivity) {
                    activity.finish();
                }

                if (!checkingIn) {
                    // When opened from the visitors tab, the whole stack is cleared, then this
                    // fragment is hidden and a new visitors list is added with a back-stack entry,
                    // so the list reloads.
                    if (!TextUtils.isEmpty(fragmentFromRoot) && fragmentFromRoot.equals("TabResidenceVisitorsFragment")) {
                        popBackStackTo(0);
                        Fragment nextFragment = new ResidenceVisitorsFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.hide(VisitorProfileFragment.this);
                        ft.add(R.id.frame_container, nextFragment);
                        ft.addToBackStack(logTag);
                        ft.commit();
                    } else {
                        //to previous fragment
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    // This check is independent of the branch above, so for MyCalendarDetails the
                    // single pop runs first. The stack is then cleared and the content replaced
                    // with CalendarDetailsFragment, which receives caller, selectedDate and
                    // selectedDay.
                    if (!TextUtils.isEmpty(fragmentFromRoot) && fragmentFromRoot.equals("MyCalendarDetails")) {
                        popBackStackTo(0);
                        Fragment nextFragment = new CalendarDetailsFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", caller);
                        bundle.putString("selectedDate", selectedDate);
                        bundle.putString("selectedDay", selectedDay);
                        nextFragment.setArguments(bundle);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.frame_container, nextFragment);
                        ft.addToBackStack(logTag);
                        ft.commit();
                    }
                } else {
                    // reload visitor details after a remark was added
                    new VisitorProfileFragment.GetVisitorTask(getVisitorAction, accessToken, argVisitorId).execute();
                }
            }
        });
    }

    /**
     * Sends an approve or cancel status change and updates the status banner in place rather than
     * refetching.
     */
    private class UpdateVisitorStatusTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient requester = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;
        private final String reason;
        private final String visitorId;
        private final String visitorToken;

        UpdateVisitorStatusTask(String action, String token, String visitorId, String type, String reason, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.type = type;
            this.reason = reason;
            this.visitorToken = visitorToken;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("iVisitorId", visitorId);
            params.putString("sType", type);
            params.putString("sReason", reason);
            params.putString("sVisitorToken", visitorToken);

            responseMap = requester.send(params);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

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
                // refreshRequired makes the back button rebuild the visitor list; the
                // approve/reject bar is hidden for every type.
                refreshRequired = true;

                // hide host action
                hostActionLayout.setVisibility(View.GONE);

                // update status view by action type
                switch (type) {
                    // Cancelled: reject colour and cancelled label; the reason row shows remark as
                    // loaded by the last fetch, or "-".
                    case "CANCEL_VISITOR":
                        dialogMessage = getResources().getString(R.string.txt_invitation_cancelled_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);

                        statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                        rejectReasonText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(remark)) {
                            rejectReasonText.setText(remark);
                        } else {
                            rejectReasonText.setText("-");
                        }
                        break;
                    // Accepted: approve colour and accepted label, with the banner made visible.
                    case "APPROVE_VISITOR":
                        dialogMessage = getResources().getString(R.string.txt_visitation_accepted);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_approve_color));
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_status_accept));
                        // Approving a REGULAR visit also starts CreateRegularLogTask with the
                        // argument id; it runs alongside the message dialog shown below.
                        if (visitType.equals("REGULAR")) {
                            new CreateRegularLogTask(createRegularLogAction, accessToken, argVisitorId).execute(); // create regular visit log
                        }
                        break;
                    case "REJECT_VISITOR":
                        dialogMessage = getResources().getString(R.string.txt_invitation_declined_successfully);
                        statusLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonBarLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                        rejectReasonText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(remark)) {
                            rejectReasonText.setText(remark);
                        } else {
                            rejectReasonText.setText("-");
                        }
                        break;
                }

                // The OK button of this dialog navigates away unless checkingIn is set.
                showMessageDialog(getActivity(), dialogMessage, false);
            } else {
                showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.error_retry), false);
            }
        }
    }

    /**
     * Creates the regular-visit log entry after an approval; the reply is only logged, and it
     * overwrites success and responseMap.
     */
    private class CreateRegularLogTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient requester = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;

        CreateRegularLogTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("iVisitorId", visitorId);

            responseMap = requester.send(params);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses the shared progress dialog, though this task's onPreExecute shows none.
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Saves the personal notes and, on success, shows them and marks the list for refresh; a
     * failure leaves the screen unchanged.
     */
    private class UpdateNotesTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient requester = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String notes;

        UpdateNotesTask(String action, String token, String visitorId, String notes) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.notes = notes;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("iVisitorId", visitorId);
            params.putString("sNotes", notes);

            responseMap = requester.send(params);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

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

                personalNotesEditLayout.setVisibility(View.GONE);
                personalNotesLayout.setVisibility(View.GONE);

                // Hides the keyboard for whichever view has focus; getCurrentFocus can return
                // null, hence the check.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // set personal notes to detail
                notesText.setText(personalNotes);

                // refresh previous page
                refreshRequired = true;

            }
        }
    }

}
