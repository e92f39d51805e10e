/*
 * Lets the user confirm a visitor's details, choose check-in on foot or by vehicle, and send one
 * request that updates and checks in the visitor, then uploads any photos. onCreate copies the
 * session token and the fragment arguments into fields; onCreateView inflates the layout,
 * bindViews fills the views and builds both spinners, and setupListeners wires the buttons, so the
 * fields must be loaded before the views are bound. The spinner listeners write withVehicle and
 * vehicleType, which the check-in click reads along with the photo file names it derives.
 * CheckInTask posts the values off the main thread and stores the response in shared fields. On
 * success it starts one upload task per present photo and shows a dialog that swaps in
 * VisitorTabFragment.
 */
package app.visitor.walkin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import app.payment.ui.VisitorTabFragment;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.MultipartEntity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

public class EditVisitorFragment extends Fragment implements OnClickListener {

    SessionManager sessionStore;
    /**
     * Filled by CheckInTask on its background thread and read back in its onPostExecute; success
     * is parsed from the response's success entry.
     */
    HashMap<String, Object> responseMap;
    Boolean success;

    /**
     * Session token read in onCreate and sent as sToken with the check-in request.
     */
    String token;
    private String visitorId;
    private String visitorName;
    private String visitorGender;
    private String visitorNationality;
    private String visitorMobile;
    private Bitmap visitorPhoto;
    private String idLicenseNo;
    private String visitorPassport;
    private Bitmap identityPhoto;

    private String visitorPassNo;
    private String visitorToken;
    private String visitPurpose;
    private String checkinType;
    private String visitorCount;
    /**
     * withVehicle holds Y or N, and vehicleType holds MOTORCYCLE, CAR, VAN or LORRY once the user
     * picks a row; both start from the arguments and are rewritten by the spinner listeners.
     */
    private String withVehicle;
    private String vehicleType;
    private String vehicleNo;

    private ImageButton backButton;
    private EditText purposeEdit;
    private Spinner vehicleTypeSpinner;
    private EditText vehicleNoEdit;
    private Spinner checkInBySpinner;
    private Button checkInButton;

    private LinearLayout vehicleTypeLayout;
    private LinearLayout vehicleNoLayout;

    /**
     * Spinner labels; index 0 of each is a placeholder prompt that the drop-down hides and the
     * check-in click rejects.
     */
    private String[] vehicleTypeOptions = null;
    private String[] checkInByOptions = null;

    /**
     * One instance is kept for the fragment and filled by each CheckInTask just before it is sent.
     */
    MultipartParams requestParams = new MultipartParams();

    private String successMessage;
    private AlertDialog successDialog;

    /**
     * Upload file names built in the check-in click and read by the two upload tasks; each is
     * empty when its bitmap is null.
     */
    private String visitorPhotoName;
    private String idLicensePhotoName;
    private String timestamp;
    /**
     * Set from visitorId in the check-in click and used as the start of both upload file names.
     */
    private String randomPrefix = "";

    public void setupListeners() {

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops only the top back stack entry, returning to the previous screen without
                // sending anything.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        checkInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel: a selection is missing (focus from touch and toast);
                // invalidInput: the vehicle number field shows an error (focus only)
                boolean cancel = false;
                boolean invalidInput = false;
                View focusView = null;

                // Position 0 is the hidden placeholder, so nothing has been chosen yet; this
                // counts as a missing selection.
                if (checkInBySpinner.getSelectedItemPosition() == 0) {
                    focusView = checkInBySpinner;
                    cancel = true;
                }
                else if (checkInBySpinner.getSelectedItemPosition() == 1) {

                    // Vehicle entry needs both a type and a number; both checks run, so both
                    // problems are flagged in one tap, and focusView ends on the last one found.
                    if (vehicleTypeSpinner.getSelectedItemPosition() == 0) {
                        focusView = vehicleTypeSpinner;
                        cancel = true;
                    }

                    // The typed number is stored in the field here, so the request sends it rather
                    // than the value from the arguments.
                    vehicleNo = vehicleNoEdit.getText().toString();
                    if (TextUtils.isEmpty(vehicleNo)) {
                        // Html.fromHtml wraps the required-field text in a serif font span for the
                        // error popup.
                        vehicleNoEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                        focusView = vehicleNoEdit;
                        invalidInput = true;
                    }
                }
                else if (checkInBySpinner.getSelectedItemPosition() == 2) {
                    // Walk-in clears any vehicle details from the arguments, so the request sends
                    // empty vehicle fields.
                    vehicleType = "";
                    vehicleNo = "";
                }

                if (!invalidInput && !cancel) {
                    // Seconds since the epoch: integer division drops the milliseconds, so
                    // 1,234,567 ms becomes 1234 and the timestamp string is "1234".
                    Long ts = System.currentTimeMillis() / 1000;
                    timestamp = ts.toString();

                    // The prefix comes from visitorId through CommonUtilities.padLeftWithZeros
                    // with width 10; together with the timestamp it forms the upload file names.
                    randomPrefix = CommonUtilities.padLeftWithZeros(visitorId, 10);

                    // A missing bitmap gets an empty name, which the request then sends as sPhoto
                    // or sIdentityPhoto; the upload task itself is started only for a non-null
                    // bitmap.
                    if (visitorPhoto == null) {
                        visitorPhotoName = "";
                    }
                    else {
                        // jpg file
                        visitorPhotoName = randomPrefix + timestamp + ".jpg";
                    }

                    if (identityPhoto == null) {
                        idLicensePhotoName = "";
                    }
                    else {
                        // jpg file
                        idLicensePhotoName = randomPrefix + timestamp + ".jpg";
                    }

                    // Connectivity is checked first; without a network the request is not started
                    // and a dialog reports it.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCheckPassed()) {
                            // The task receives the current field values, so later changes to the
                            // fields do not affect this request; execute returns at once and the
                            // work runs in the background.
                            new CheckInTask(
                                    "updtAndCheckinVisitor",
                                    token,
                                    visitorId,
                                    visitorName,
                                    visitorNationality,
                                    visitorGender,
                                    idLicenseNo,
                                    visitorPassport,
                                    visitorMobile,
                                    visitorPhotoName,
                                    idLicensePhotoName,
                                    visitorToken,
                                    visitorPassNo,
                                    withVehicle,
                                    vehicleType,
                                    vehicleNo).execute();
                            // This static flag is cleared right after the task starts, before any
                            // response arrives.
                            CommonUtilities.isLoggedInFlag = false;
                        }
                        else {
                            // When the device check fails the request is never sent; any open
                            // progress dialog is dismissed before the error dialog appears.
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(getActivity(), msg, false);
                        }
                    }
                    else {
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(getActivity(), msg, true);
                    }
                }
                else {
                    // If both flags are set, both branches run on the same focusView, which is
                    // then vehicleNoEdit.
                    if (invalidInput) {
                        focusView.requestFocus();
                    }

                    if (cancel) {
                        focusView.requestFocusFromTouch();
                        String mTxtMsg = getActivity().getResources().getString(R.string.error_field_required);
                        Toast toast = Toast.makeText(getActivity(), mTxtMsg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Fills the vehicle type labels, maps the chosen row to a type code stored in vehicleType, and
     * preselects the row that matches the vehicleType loaded from the arguments.
     */
    public void setupVehicleTypeSpinner() {
        vehicleTypeOptions = new String[5];
        vehicleTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        vehicleTypeOptions[1] = getResources().getString(R.string.txt_motorcycle);
        vehicleTypeOptions[2] = getResources().getString(R.string.txt_car);
        vehicleTypeOptions[3] = getResources().getString(R.string.txt_van);
        vehicleTypeOptions[4] = getResources().getString(R.string.txt_lorry);

        vehicleTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 leaves vehicleType as it was, so the placeholder never overwrites a
                // code.
                if (position == 1) {
                    vehicleType = "MOTORCYCLE";
                }
                else if (position == 2) {
                    vehicleType = "CAR";
                }
                else if (position == 3) {
                    vehicleType = "VAN";
                }
                else if (position == 4) {
                    vehicleType = "LORRY";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Custom adapter that hides row 0 in the drop-down list while the closed spinner can still
        // show its label.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, vehicleTypeOptions) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // A zero-height GONE view takes the placeholder's slot, so that row cannot be
                // picked from the list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }
                else {
                    // Pass convertView as null to prevent reuse of special case views
                    mView = super.getDropDownView(position, null, parent);
                }
                // Hide the scroll bar; this does not prevent scrolling.
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        vehicleTypeSpinner.setAdapter(dataAdapter);

        // Matching ignores letter case, and MOTOR is also accepted for position 1; a code that
        // matches none of these leaves the spinner on the placeholder.
        if (vehicleType.equalsIgnoreCase("MOTORCYCLE") || vehicleType.equalsIgnoreCase("MOTOR")) {
            vehicleTypeSpinner.setSelection(1);
        }
        if (vehicleType.equalsIgnoreCase("CAR")) {
            vehicleTypeSpinner.setSelection(2);
        }
        if (vehicleType.equalsIgnoreCase("VAN")) {
            vehicleTypeSpinner.setSelection(3);
        }
        if (vehicleType.equalsIgnoreCase("LORRY")) {
            vehicleTypeSpinner.setSelection(4);
        }
    }

    /**
     * Builds the walk-in or vehicle choice. Row 1 means vehicle and row 2 walk-in; the listener
     * stores Y or N in withVehicle and shows or hides the vehicle fields to match.
     */
    public void setupCheckInBySpinner() {
        checkInByOptions = new String[3];
        checkInByOptions[0] = "Type";
        checkInByOptions[1] = getResources().getString(R.string.txt_vehicle);
        checkInByOptions[2] = getResources().getString(R.string.txt_walk_in);

        checkInBySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 changes nothing, so withVehicle keeps its earlier value.
                if (position == 1) {
                    withVehicle = "Y";
                    vehicleTypeLayout.setVisibility(View.VISIBLE);
                    vehicleNoLayout.setVisibility(View.VISIBLE);
                }
                else if (position == 2) {
                    withVehicle = "N";
                    vehicleTypeLayout.setVisibility(View.GONE);
                    vehicleNoLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Same placeholder-hiding adapter as the vehicle type spinner.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, checkInByOptions) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                }
                else {
                    // Pass convertView as null to prevent reuse of special case views
                    mView = super.getDropDownView(position, null, parent);
                }
                // Hide the scroll bar; this does not prevent scrolling.
                parent.setVerticalScrollBarEnabled(false);

                return mView;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        checkInBySpinner.setAdapter(dataAdapter);
        // The initial row follows withVehicle from the arguments. Y also shows the vehicle fields
        // at once, and any value other than Y or N falls back to the placeholder.
        if (withVehicle.equalsIgnoreCase("Y")) {
            checkInBySpinner.setSelection(1);
            vehicleTypeLayout.setVisibility(View.VISIBLE);
            vehicleNoLayout.setVisibility(View.VISIBLE);
        }
        else if (withVehicle.equalsIgnoreCase("N")) {
            checkInBySpinner.setSelection(2);
        }
        else {
            checkInBySpinner.setSelection(0);
        }
    }

    /**
     * Pops the back stack down to and including the entry at the given index, so 0 removes every
     * entry; with an empty stack it does nothing.
     */
    private void popBackStack(int numberOfClick) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(numberOfClick).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Finds the views, shows the visit purpose as a localized label along with the stored vehicle
     * number, then builds both spinners. It needs the fields set in onCreate and must run before
     * setupListeners, which uses the buttons found here.
     */
    public void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        purposeEdit = view.findViewById(R.id.edt_purpose_visit);
        vehicleTypeSpinner  = view.findViewById(R.id.spin_vehicle_type);
        vehicleNoEdit = view.findViewById(R.id.edt_vehicle_no);
        checkInBySpinner = view.findViewById(R.id.spin_check_in_by);
        vehicleTypeLayout = view.findViewById(R.id.ll_vehicle_type);
        vehicleNoLayout = view.findViewById(R.id.ll_vehicle_no);
        checkInButton = view.findViewById(R.id.btn_check_in);

        // Known purpose codes are matched to a string resource, ignoring letter case; any other
        // code is shown as it came in. The check-in request does not send this field.
        String purposeStr = visitPurpose;
        if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")) {
             purposeStr = this.getResources().getString(R.string.txt_family_friend);
        }
        else if (visitPurpose.equalsIgnoreCase("CONTRACTOR")) {
            purposeStr = this.getResources().getString(R.string.txt_contractor);
        }
        else if (visitPurpose.equalsIgnoreCase("DROPOFF")) {
            purposeStr = this.getResources().getString(R.string.txt_drop_off_pick_up);
        }
        else if (visitPurpose.equalsIgnoreCase("OPENHOUSE")) {
             purposeStr = this.getResources().getString(R.string.txt_open_house_party);
        }
        else if (visitPurpose.equalsIgnoreCase("OTHERS")) {
            purposeStr = this.getResources().getString(R.string.txt_others);
        }
        else if (visitPurpose.equalsIgnoreCase("FAMILY")) {
            purposeStr = this.getResources().getString(R.string.txt_family);
        }
        else if (visitPurpose.equalsIgnoreCase("FRIEND")) {
            purposeStr = this.getResources().getString(R.string.txt_friend);
        }
        else if (visitPurpose.equalsIgnoreCase("FUNERAL")) {
            purposeStr = this.getResources().getString(R.string.txt_funeral);
        }
        else if (visitPurpose.equalsIgnoreCase("CARPENTER")) {
            purposeStr = this.getResources().getString(R.string.txt_carpenter);
        }
        else if (visitPurpose.equalsIgnoreCase("PARTY")) {
            purposeStr = this.getResources().getString(R.string.txt_party);
        }
        else if (visitPurpose.equalsIgnoreCase("GAS")) {
            purposeStr = this.getResources().getString(R.string.txt_gas);
        }
        else if (visitPurpose.equalsIgnoreCase("TUTOR")) {
            purposeStr = this.getResources().getString(R.string.txt_tutor);
        }
        else if (visitPurpose.equalsIgnoreCase("WIRINGMAN")) {
            purposeStr = this.getResources().getString(R.string.txt_wiringman);
        }
        purposeEdit.setText(purposeStr);
        vehicleNoEdit.setText(vehicleNo);

        // Spinners are built after the layouts are found, because the check-in spinner shows and
        // hides vehicleTypeLayout and vehicleNoLayout.
        setupVehicleTypeSpinner();
        setupCheckInBySpinner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session details are read through the application context; the request uses only token
        // from them.
        sessionStore = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = sessionStore.getUserDetails();
        // Get user detail variables from session
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        String condoId = user.get("condoid");
        String companyName = user.get("companyname");

        // Each getString passes the field's current value as the default, which is null at this
        // point, so a missing key leaves the field null. The bitmaps come in as parcelables and
        // later decide whether the uploads start.
        Bundle bundle = getArguments();
        visitorId = bundle.getString("VISITOR_ID", visitorId);
        visitorName = bundle.getString("VISITOR_NAME", visitorName);
        visitorGender = bundle.getString("VISITOR_GENDER", visitorGender);
        visitorNationality = bundle.getString("VISITOR_NATIONALITY", visitorNationality);
        visitorMobile = bundle.getString("VISITOR_MOBILE", visitorMobile);
        visitorPhoto = bundle.getParcelable("VISITOR_PHOTO");
        idLicenseNo = bundle.getString("VISITOR_ID_LICENSE", idLicenseNo);
        visitorPassport = bundle.getString("VISITOR_PASSPORT", visitorPassport);
        identityPhoto = bundle.getParcelable("VISITOR_IDENTITY_PHOTO");

        visitorPassNo = bundle.getString("VISITOR_PASS_NO", visitorPassNo);
        visitorToken = bundle.getString("VISITOR_TOKEN", visitorToken);
        visitPurpose = bundle.getString("VISIT_PURPOSE", visitPurpose);
        checkinType = bundle.getString("CHECKIN_TYPE", checkinType);
        visitorCount = bundle.getString("NO_OF_VISITOR", visitorCount);

        withVehicle = bundle.getString("WITHVEHICLE", withVehicle);
        vehicleType = bundle.getString("VEHICLE_TYPE", vehicleType);
        vehicleNo = bundle.getString("VEHICLE_NO", vehicleNo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edit_visitor2, container, false);

        // bindViews must come first so that setupListeners finds the buttons already set.
        bindViews(view);

        setupListeners();

        return view;
    }

    /**
     * Clicks are handled by the listeners set in setupListeners; this method has no body.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Sends the update-and-check-in request built from the constructor's values and shows a
     * progress dialog while it runs. On success it starts the photo uploads and the success
     * dialog.
     */
    private class CheckInTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorName;
        private final String nationality;
        private final String gender;
        private final String identityNo;
        private final String passportNo;
        private final String mobile;
        private final String photo;
        private final String identityPhoto;
        private final String visitorToken;
        /**
         * reference carries the visitor pass number and is sent as sReference.
         */
        private final String reference;
        private final String withVehicle;
        private final String vehicleType;
        private final String vehicleNo;

        CheckInTask(String action,
                    String token,
                    String visitorId,
                    String visitorName,
                    String nationality,
                    String gender,
                    String identityNo,
                    String passportNo,
                    String mobile,
                    String photo,
                    String identityPhoto,
                    String visitorToken,
                    String reference,
                    String withVehicle,
                    String vehicleType,
                    String vehicleNo) {
            this.action = action;
            this.token  = token;
            this.visitorId = visitorId;
            this.visitorName = visitorName;
            this.nationality = nationality;
            this.gender = gender;
            this.identityNo = identityNo;
            this.passportNo = passportNo;
            this.mobile = mobile;
            this.photo = photo;
            this.identityPhoto = identityPhoto;
            this.visitorToken = visitorToken;
            this.reference = reference;
            this.withVehicle = withVehicle;
            this.vehicleType = vehicleType;
            this.vehicleNo = vehicleNo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Keys are the server's parameter names. Vehicle fields are always sent, as empty
            // strings for walk-in.
            requestParams.putString("sAction", this.action);
            requestParams.putString("sToken", this.token);
            requestParams.putString("iVisitorId", this.visitorId);
            requestParams.putString("sName", this.visitorName);
            requestParams.putString("sNationality", this.nationality);
            requestParams.putString("sSex", this.gender);
            requestParams.putString("sIdentityNo", this.identityNo);
            requestParams.putString("sPassportNo", this.passportNo);
            requestParams.putString("sMobile", this.mobile);
            requestParams.putString("sPhoto", this.photo);
            requestParams.putString("sIdentityPhoto", this.identityPhoto);
            requestParams.putString("sVisitorToken", this.visitorToken);
            requestParams.putString("sReference", this.reference);
            requestParams.putString("sWithVehicle", this.withVehicle);
            requestParams.putString("sVehicleNo", this.vehicleNo);
            requestParams.putString("sVehicleType", this.vehicleType);
            responseMap = apiClient.send(requestParams);
            // Boolean.parseBoolean is true only for the text true in any letter case, so a value
            // such as 1 or yes reads as false.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress dialog is up while
            // the request is in flight.
            String loading = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), loading);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed whatever the outcome; when success is false nothing
            // else is shown.
            CommonUtilities.dismissProgressDialog();

            if (success) {

                // Each photo upload is its own task, started only when its bitmap exists. The
                // uploads run after the check-in has succeeded, and their results do not affect
                // the dialog.
                if (visitorPhoto != null) {
                    try {
                        new VisitorPhotoUploadTask().execute(visitorPhoto);
                    }
                    catch (Exception e) {
                        Log.e("EditVisitor", "Fail to save photo. Error:" + e.getMessage());
                    }
                }

                // EditVisitorFragment.this is needed because this task's own identityPhoto field,
                // a file name string, shadows the fragment's bitmap.
                if (EditVisitorFragment.this.identityPhoto != null) {
                    try {
                        new IdentityPhotoUploadTask().execute(EditVisitorFragment.this.identityPhoto);
                    }
                    catch (Exception e) {
                        Log.e("EditVisitor", "Fail to save photo. Error:" + e.getMessage());
                    }
                }

                // The [visitor_name] placeholder in the resource text is replaced with the name
                // passed to this task.
                successMessage = getResources().getString(R.string.txt_visitor_checked_in);
                successMessage = successMessage.replace("[visitor_name]", visitorName);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogLayout = inflater.inflate(R.layout.dialog_action_success, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setView(dialogLayout);
                // The dialog cannot be cancelled, so the OK button is the only way out and always
                // leads to the navigation below.
                adb.setCancelable(false);
                Button MsgOkButton = (Button) dialogLayout.findViewById(R.id.btn_ok);
                TextView msgTxt = (TextView) dialogLayout.findViewById(R.id.tv_msg);
                LinearLayout msgLayout = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
                successDialog = adb.create();
                // A transparent window background lets the inflated layout's own background show
                // as the dialog.
                successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                successDialog.show();
                msgTxt.setText(successMessage);
                MsgOkButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // OK removes the back stack from its first entry down, then adds
                        // VisitorTabFragment into frame_container and hides this fragment,
                        // recording the change under the name EditVisitor.
                        successDialog.dismiss();

                        popBackStack(0);

                        VisitorTabFragment visitorFrag = new VisitorTabFragment();
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.hide(EditVisitorFragment.this);
                        fragmentTransaction.add(R.id.frame_container, visitorFrag);
                        fragmentTransaction.addToBackStack("EditVisitor");
                        fragmentTransaction.commit();
                    }
                });
            }
        }

    }

    // Uploads the visitor photo as a JPEG file
    private class VisitorPhotoUploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(final Bitmap... params) {
            // A null bitmap ends the task without sending a request.
            if (params[0] == null) {
                return null;
            }

            Bitmap inputBitmap = params[0];

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // JPEG quality 50 keeps the upload smaller at the cost of detail; the bytes stay in
            // memory and are wrapped as a stream for the multipart body.
            inputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);

            InputStream fis = new ByteArrayInputStream(os.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");
            MultipartEntity reqEntity = new MultipartEntity();
            // The part is named myVisitor, and visitorPhotoName, set by the check-in click, is
            // used as the file name.
            reqEntity.addPart("myVisitor", visitorPhotoName, fis);
            httpPost.setEntity(reqEntity);

            Log.i("EditVisitor", "request " + httpPost.getRequestLine());
            HttpResponse res = null;
            // Network and protocol errors are only printed: res stays null, nothing is retried,
            // and the status line is logged only when a response came back.
            try {
                res = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (res != null) {
                Log.i("EditVisitor", "response " + res.getStatusLine().toString());
            }
            // Both in-memory streams are closed on every path, including after a failed request.
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
        }
    }

    // Uploads the identity photo as a JPEG file
    private class IdentityPhotoUploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Same flow as the visitor photo upload: compress to JPEG at quality 50, post a multipart
         * body, log the status line and close both streams.
         */
        @Override
        protected Void doInBackground(final Bitmap... params) {
            if (params[0] == null) {
                return null;
            }

            Bitmap inputBitmap = params[0];

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            inputBitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);

            InputStream fis = new ByteArrayInputStream(os.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");
            MultipartEntity reqEntity = new MultipartEntity();
            // The part is named visitorIdLicense, and idLicensePhotoName from the check-in click
            // is used as the file name.
            reqEntity.addPart("visitorIdLicense", idLicensePhotoName, fis);
            httpPost.setEntity(reqEntity);

            Log.i("EditVisitor", "request " + httpPost.getRequestLine());
            HttpResponse res = null;
            try {
                res = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (res != null) {
                Log.i("EditVisitor", "response " + res.getStatusLine().toString());
            }
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
        }
    }
}
