/*
 * Lets a user register a visitor either by vehicle plate (drive-in mode) or by ID number (walk-in
 * mode), then hands off to the next registration screen. Submitting validates the field for the
 * active mode. If the account setting for available passes is "Y", it first fetches the company's
 * visitor passes, and that task's completion starts the visitor check. Otherwise the check runs
 * directly. The check's RESULT either opens WalkInVisitorFragment with the previous-visit JSON and
 * the pass list, or shows a checked-in or blacklisted alert. When opened from the QR scan screens,
 * the arguments prefill the inputs and are forwarded on. Both background tasks write fields of the
 * fragment itself (requestParams, responseMap, success, passItems), which onPostExecute then reads
 * on the UI thread.
 */
package app.visitor.walkin;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.visitor.ScanQrFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields shared by the UI callbacks and the two inner AsyncTask
 * classes. Chaining the fetch into the check is what keeps passItems filled before the check puts
 * it into the next screen's bundle.
 */
public class WalkInRegistrationFragment extends Fragment {

    /**
     * carPlateNo and idNo are overwritten from the inputs on every submit. withVehicle is only set
     * from the QR arguments, as "Y" or "N".
     */
    private String withVehicle, carPlateNo, idNo, visitorName;
    /**
     * Values copied from the QR scan arguments in restoreFromArguments. They are only forwarded
     * when fragmentFromRoot names one of the QR scan screens.
     */
    String visitorId, visitorFullName, visitorGender,visitorPhotoUrl,visitorIdPhotoUrl,visitorMobile, visitorIdType, visitorToken,residentId,residentUnitId,totalVisitors,visitPurpose,visitPass;

    //QR code
    private String savedIdNo, savedCarPlateNo;
    //Response
    HashMap<String, Object> responseMap;
    /**
     * A Boolean object, so it is null until a task has parsed a response. It holds the outcome of
     * whichever task ran last.
     */
    Boolean success;

    /**
     * Scratch values for the pass entry being parsed. After a fetch they hold the last entry.
     */
    private String passId, visitorPass, parkingLot;

    //Button
    private Button nextButton;
    //TextView
    private TextView hostNameText,driveInText, walkInText;
    private ImageButton backButton;
    //ImageView
    private ImageView driveInIcon,walkInIcon;

    //EditText
    private EditText carPlateInput,idNoInput;
    //InputLayout
    private TextInputLayout carPlateLayout,idNoLayout;

    /**
     * Touching registrationLayout hides the keyboard. The two mode layouts act as the drive-in and
     * walk-in toggles.
     */
    private LinearLayout driveInLayout, walkInLayout, registrationLayout;
    //Json Array
    JSONArray passJsonArray;

    SessionManager session;
    AccountSettingManager appConfig;
    //AlertDialog
    private AlertDialog blacklistDialog, successDialog;
    //String
    private String visitCheckAction = "getVisitorPreviousVisit2";
    private String passFetchAction = "getCompanyVisitorPass";
    String token;
    /**
     * Both tasks put their keys into this one instance. It is created once per fragment, not once
     * per request.
     */
    MultipartParams requestParams = new MultipartParams();
    //Visitor pass list
    ArrayList<HashMap<String,Object>> passItems = new ArrayList<>();
    /**
     * Points at the map added last to passItems, so clearing it also empties that element inside
     * the list.
     */
    HashMap<String, Object> passItem;

    /**
     * Raw JSON strings taken from the check response's VISIT object and forwarded as
     * "visitor_info" and "visitation_info". They start as "" so the bundle gets an empty string
     * when no visit was parsed.
     */
    private String visitorInfoJson = "";
    private String visitationInfoJson = "";
    /**
     * These mode flags are set together as an opposite pair. The checks that read them test both,
     * so one flag alone does not pick a branch. The default is drive-in.
     */
    private boolean isDriveIn = true,isWalkIn = false;
    /**
     * Set to true when the check is chained from PassFetchTask, so VisitorCheckTask does not open
     * a second progress dialog over the one the fetch already showed.
     */
    private boolean fromRetry = false;
    /**
     * RESULT and VISIT from the last parsed element of the check response. The "" default matches
     * none of the handled result codes.
     */
    private String resultCode = "", visitJson = "";
    //for Scan QR Code
    private String fragmentFromRoot = "";
    private String residentName = "";
    private String residentUnitNo = "";

    /**
     * Public no-argument constructor, so the framework can recreate the fragment. Inputs arrive
     * through setArguments.
     */
    public WalkInRegistrationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before restoreFromArguments, because it writes into the inputs and
        // mode icons. onCreate has already run, so fragmentFromRoot is set by this point.
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new1, container, false);
       bindViews(view);
        bindListeners();

        if (fragmentFromRoot.equals("ScanQRcodeFragment")  || fragmentFromRoot.equals("ScanQRcodeFragment2")){
            restoreFromArguments();
            // Records a tag on the host activity's static field while this screen is shown from a
            // QR scan.
            SecurityHomeActivityBM.currentFragmentTag = "ScanQrcodeFragment";
        }


        return view;
    }

    /**
     * Looks up every view used later. Must run before bindListeners and restoreFromArguments,
     * which dereference these fields.
     */
    public void bindViews(View view){

        nextButton = (Button) view.findViewById(R.id.btn_next);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        registrationLayout = (LinearLayout) view.findViewById(R.id.ll_registration);
        driveInLayout = (LinearLayout) view.findViewById(R.id.ll_drivein);
        walkInLayout = (LinearLayout) view.findViewById(R.id.ll_walkin);

        //ImageView and TextView
        driveInIcon = (ImageView) view.findViewById(R.id.iv_drivein);
        walkInIcon = (ImageView) view.findViewById(R.id.iv_walkin);
        driveInText = (TextView) view.findViewById(R.id.tv_drivein);
        walkInText = (TextView) view.findViewById(R.id.tv_walkin);
        //InputLayout and EditText
        carPlateLayout = (TextInputLayout) view.findViewById(R.id.input_layout_car_plate);
        idNoLayout =(TextInputLayout) view.findViewById(R.id.input_layout_id_no);
        carPlateInput = (EditText) view.findViewById(R.id.edt_car_plate_no);
        idNoInput = (EditText) view.findViewById(R.id.edt_id_no);
//CAP letter
        carPlateInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        idNoInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        hostNameText.setText(getResources().getString(R.string.txt_walk_in_registration));

    }

    /**
     * Runs before onCreateView. It stores the session token used by both tasks and the appConfig
     * read on submit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get data from session
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");
        String condoId = user.get("condoid");
        String companyname = user.get("companyname");
        appConfig = new AccountSettingManager(getActivity().getApplicationContext());

        // Arguments are optional; with none, fragmentFromRoot keeps its "" default.
        Bundle args = getArguments();
        if (args != null){
            fragmentFromRoot= args.getString("FRAGMENT_FROM_ROOT");
        }
    }
    /**
     * Copies the QR scan bundle into fields and picks the input mode. savedIdNo and
     * savedCarPlateNo keep the scanned values because submit overwrites idNo and carPlateNo from
     * the inputs. The check's result handler falls back to the saved values when an input was
     * empty.
     */
    private void restoreFromArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            visitorId = bundle.getString("VISITOR_ID");
            visitorFullName= bundle.getString("VISITOR_NAME");
            visitorGender = bundle.getString("VISITOR_GENDER");
            visitorPhotoUrl = bundle.getString("VISITOR_PHOTO");
            visitorIdPhotoUrl = bundle.getString("VISITOR_IDENTITY_PHOTO");
            visitorMobile = bundle.getString("VISITOR_MOBILE");
            visitorIdType = bundle.getString("VISITOR_ID_TYPE");
            idNo = bundle.getString("VISITOR_ID_LICENSE");
            savedIdNo = bundle.getString("VISITOR_ID_LICENSE");
            withVehicle = bundle.getString("WITHVEHICLE");
            carPlateNo = bundle.getString("VEHICLE_NO");
            savedCarPlateNo = bundle.getString("VEHICLE_NO");
            Log.d("RegisterWalkInVisitorNew1", "vehicalNo" +carPlateNo );
            visitorToken = bundle.getString("VISITOR_TOKEN");
            String visitorExtraField = bundle.getString("VISITOR_EXTRA_FIELD");
            residentId = bundle.getString("RESIDENT_ID");
            residentName= bundle.getString("RESIDENT_NAME");
            String residentBolckStreetId = bundle.getString("RESIDENT_BLOCKSTREET_ID");
            residentUnitId = bundle.getString("RESIDENT_UNIT_ID");
            residentUnitNo = bundle.getString("RESIDENT_UNIT_NO");
            String visitType = bundle.getString("VISIT_TYPE");
            totalVisitors = bundle.getString("TOTAL_VISITOR");
            visitPurpose = bundle.getString("VISIT_PURPOSE");
            String visitStatus = bundle.getString("VISIT_STATUS");
            visitPass = bundle.getString("VISIT_PASS");
            String visitDate = bundle.getString("VISIT_DATE");
            String visitTime= bundle.getString("VISIT_TIME");
            String departDate = bundle.getString("DEPART_DATE");
            String departTime= bundle.getString("DEPART_TIME");
            String checkIn = bundle.getString("CHECK_IN");
            String checkOut = bundle.getString("CHECK_OUT");
            String checkInDuration = bundle.getString("CHECK_IN_DURATION");
            String blacklisted = bundle.getString("BLACKLISTED");
            String recurring = bundle.getString("RECURRING");

            // The branches run in order. A "Y" with a real plate fills the plate and keeps the
            // default drive-in mode. An ID with an empty plate switches to walk-in. An "N"
            // switches to walk-in even with a non-empty plate. The literal string "null" is
            // treated as absent. Example: withVehicle "N", VEHICLE_NO "null", ID "A123". The first
            // test fails on "N", the second fails because "null" is not empty, and the third fills
            // "A123" in walk-in mode.
            if(withVehicle.equals("Y") && !TextUtils.isEmpty(carPlateNo)  && !carPlateNo.equalsIgnoreCase("null")){
                carPlateInput.setText(carPlateNo);

            } else if(!TextUtils.isEmpty(idNo) && TextUtils.isEmpty(carPlateNo) && !idNo.equalsIgnoreCase("null")){
                idNoInput.setText(idNo);

                // Sets the same walk-in look that modeClickListener applies, using hex colours
                // here instead of colour resources.
                driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                driveInText.setTextColor(Color.parseColor("#999999"));
                walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                walkInText.setTextColor(Color.parseColor("#ffffff"));
                carPlateLayout.setVisibility(View.GONE);
                idNoLayout.setVisibility(View.VISIBLE);
                // Clears the plate and flips both flags, so submit validates the ID field only.
                carPlateInput.setText("");
                isDriveIn = false;
                isWalkIn = true;
            } else if(withVehicle.equals("N") && !idNo.equalsIgnoreCase("null")){
                idNoInput.setText(idNo);

                driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                driveInText.setTextColor(Color.parseColor("#999999"));
                walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                walkInText.setTextColor(Color.parseColor("#ffffff"));
                carPlateLayout.setVisibility(View.GONE);
                idNoLayout.setVisibility(View.VISIBLE);
                carPlateInput.setText("");
                isDriveIn = false;
                isWalkIn = true;
            }
        }
        Log.d("RegisterWalkInVisitorNew1", "what bundle: " + bundle );
    }
    /**
     * Wires the mode toggles, the keyboard hiding, the back button and the three submit triggers
     * (Enter in either input and the next button).
     */
    public void bindListeners(){
        //Clicking on the drive in / walk in mode
        driveInLayout.setOnClickListener(modeClickListener);
        walkInLayout.setOnClickListener(modeClickListener);
        //Clicking on the Layout Registration
        registrationLayout.setOnTouchListener (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Hide Keyboard
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        //back function
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the "ScanQRcodeFragment" origin resumes scanning. "ScanQRcodeFragment2"
                // just pops the stack.
                if (fragmentFromRoot.equalsIgnoreCase("ScanQRcodeFragment")) {
                    ScanQrFragment scan = new ScanQrFragment();
                    scan.resumeScanning();
                }
                // Returns to the previous back-stack entry, which is the screen that added this
                // one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        //car edit on focus change
        carPlateInput.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideKeyboard(v);
            }
        });
        //id edit on focus change
        idNoInput.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideKeyboard(v);
            }
        });
        //When Submit, added when pressed on Enter
        idNoInput.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN submits once per Enter press instead of on both down
                // and up. Returning true consumes the key, so the EditText does not handle it too.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            WalkInRegistrationFragment.this.submitRegistration();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        //When Submit, added when pressed on Enter
        carPlateInput.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same Enter handling as the ID field, for the plate field.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            submitRegistration();
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
//button submit onclick
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });
    }
    // Click Listener For Mode
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both toggle layouts and tells them apart by view id. Each branch
            // clears the input of the other mode, so a value typed earlier is not validated or
            // sent.
            switch (v.getId()){
                //car
                case R.id.ll_drivein:
                    driveInIcon.setImageResource(R.drawable.icn_register_car_blue);
                    driveInText.setTextColor(getResources().getColor(R.color.white));
                    walkInIcon.setImageResource(R.drawable.icn_register_walkin_white);
                    walkInText.setTextColor(getResources().getColor(R.color.common_text_color));
                    carPlateLayout.setVisibility(View.VISIBLE);
                    idNoLayout.setVisibility(View.GONE);
                    // Clearing the ID here means a later switch back to walk-in starts with an
                    // empty field.
                    idNoInput.setText("");
                    isDriveIn = true;
                    isWalkIn = false;
                    break;
                //pedestrian
                case R.id.ll_walkin:
                    driveInIcon.setImageResource(R.drawable.icn_register_car_white);
                    driveInText.setTextColor(getResources().getColor(R.color.common_text_color));
                    walkInIcon.setImageResource(R.drawable.icn_register_walkin_blue);
                    walkInText.setTextColor(getResources().getColor(R.color.white));
                    carPlateLayout.setVisibility(View.GONE);
                    idNoLayout.setVisibility(View.VISIBLE);
                    carPlateInput.setText("");
                    isDriveIn = false;
                    isWalkIn = true;
                    break;
            }
        }
    };

    /**
     * Both gates must pass before the request starts. On either failure, any open progress dialog
     * (for example one left by the pass fetch) is dismissed and an error dialog is shown. The flag
     * "Y" marks a plate keyword and "N" an ID keyword, and it is forwarded as "withVehicle".
     */
    public void checkVisitor(final String carPlateNo, final String flag){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                (new WalkInRegistrationFragment.VisitorCheckTask(visitCheckAction, token,carPlateNo,flag)).execute();
                // Cleared right after the task is queued. The request itself runs later on a
                // background thread.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), error, false);
        }
    }

    /**
     * Same network and device gates as checkVisitor. This one starts PassFetchTask, whose
     * completion calls checkVisitor.
     */
    public void fetchVisitorPass(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                (new PassFetchTask(passFetchAction,token)).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), error, false);
        }
    }
    /**
     * Reads both inputs into fields, checks that the active mode's field is non-empty, then picks
     * the request path from appConfig. Example: drive-in with an empty plate sets the "required"
     * error on the plate input, focuses it and sends nothing.
     */
    public void submitRegistration(){
        carPlateInput.setError(null);
        idNoInput.setError(null);
        carPlateNo = carPlateInput.getText().toString();
        idNo = idNoInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Testing both flags means only a consistent mode pair reaches validation.
        if (isDriveIn && !isWalkIn) {
            // Check for a valid vehicle number
            if (TextUtils.isEmpty(carPlateNo)) {
                carPlateInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                focusView = carPlateInput;
                cancel = true;
            }

        } else if (!isDriveIn && isWalkIn) {
            // Check for a valid id number
            if (TextUtils.isEmpty(idNo)) {
                idNoInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                focusView = idNoInput;
                cancel = true;
            }
        }

        // focusView is non-null whenever cancel is true, because both are set together.
        if (cancel) {
            focusView.requestFocus();
        } else if (appConfig.getAvailablePass() != null) {

            // "Y" fetches passes first and lets PassFetchTask start the check with fromRetry true.
            // Any other non-null value runs the check immediately with fromRetry false, so the
            // check shows its own progress dialog.
            if (appConfig.getAvailablePass().equals("Y")) {
                fetchVisitorPass();
            } else if (isDriveIn && !isWalkIn) {
                fromRetry = false;
                checkVisitor(carPlateNo, "Y");

            } else if (!isDriveIn && isWalkIn) {
                fromRetry = false;
                checkVisitor(idNo, "N");

            }


        } else {
            // A null pass setting stops submission and only shows this message.
            Toast.makeText(getActivity(),"System has been updated, please perform System Update",Toast.LENGTH_SHORT).show();
        }

    }
    //hide keyboard
    public void hideKeyboard(View v) {
        // Hides the soft keyboard using the window token of the given view. The fragment must be
        // attached, because getActivity is dereferenced.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    ///////////// BLACKLISTED DIALOG  ///////////////
    private void showBlacklistedDialog() {
        // The message uses visitorName from the last check's Visitor_Info. If it is null,
        // String.replace throws and the empty catch leaves the message text unset, with only the
        // icon applied.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        try {
            icon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(Html.fromHtml( "<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b>" +
                    "<br/>" + "<br/>" + getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", visitorName)));

        } catch (Exception e) { }

        blacklistDialog = builder.create();
        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog frame.
        blacklistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        blacklistDialog.show();
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blacklistDialog.dismiss();
            }
        });

    }

    ////////////// CHECKED_IN DIALOG //////////////////
    private void showCheckedInDialog() {
        // Same layout and flow as the blacklisted dialog but with the checked-in strings. The
        // dialog is stored in blacklistDialog too, so the OK button dismisses this instance.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        try {
            icon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(Html.fromHtml( "<b>" + getResources().getString(R.string.txt_visitor_checkedin) + "</b>" +
                    "<br/>" + "<br/>" + getResources().getString(R.string.txt_visitor_checked_in_msg).replace("[visitor_name]",visitorName)));

        } catch (Exception e) { }

        blacklistDialog = builder.create();
        blacklistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        blacklistDialog.show();
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blacklistDialog.dismiss();
            }
        });
    }
    ///////////// SHOW SUCCESS DIALOG /////////////////////
    public void showSuccessDialog(String message) {
        // Shows the given message. OK dismisses the dialog and opens UpdateDetailsFragment. This
        // fragment is hidden rather than removed and the transaction goes on the back stack, so
        // Back returns to it.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        ImageView imageView = (ImageView) view.findViewById(R.id.img_photo);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        successDialog = builder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        successDialog.show();
        // The text is set after show(). The view is already inflated, so it updates in place.
        tvMsg.setText(message);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();

                Fragment progressFragment = new UpdateDetailsFragment();
                androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // Tells UpdateDetailsFragment which screen opened it.
                bundle.putString("FRAGMENT_FROM", "RegisterWalkInVisitorNew1");
                progressFragment.setArguments(bundle);
                androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                transaction.hide(WalkInRegistrationFragment.this);
                transaction.add(R.id.frame_container, progressFragment);
                transaction.addToBackStack("RegisterWalkInVisitorNew1");
                transaction.commit();
            }
        });

    }

    /**
     * Looks up a visitor by plate or ID. doInBackground stores the parsed result in the outer
     * fragment's fields, and onPostExecute reads them on the UI thread to choose the next screen
     * or dialog.
     */
    private class VisitorCheckTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String keyword;
        private final String vehicleFlag;

        VisitorCheckTask(String action, String token,String keyword,String vehicleFlag) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.vehicleFlag = vehicleFlag;
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Adds this request's three keys to the shared requestParams.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sKeyword", keyword);
            responseMap = apiClient.send(requestParams);
            // Boolean.parseBoolean is true only for a case-insensitive "true", so any other value
            // takes the failure path.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                //Json Array
                try {
                    // Each element of "data" overwrites resultCode, visitJson and the visitor
                    // fields, so only the last element decides the outcome. With two elements, the
                    // second one's RESULT wins.
                    passJsonArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < passJsonArray.length(); i++) {
                        JSONObject passJsonObject = passJsonArray.getJSONObject(i);
                        //Pass Result Code
                        resultCode = passJsonObject.getString("RESULT");
                        visitJson = passJsonObject.getString("VISIT");
                        JSONObject visitObject = new JSONObject(visitJson);
                        // The body reads the same keys on every pass, so repeating it gives the
                        // result of one pass. An empty VISIT object skips the body and leaves the
                        // visitor fields as they were.
                        for (int j = 0; j < visitObject.length(); j++) {
                            visitorInfoJson = visitObject.getString("Visitor_Info");
                            visitationInfoJson = visitObject.getString("Visitation_Info");
                            JSONObject visitorNameObject = new JSONObject(visitorInfoJson);
                            visitorName = visitorNameObject.getString("name");
                        }
                    }
                } catch (JSONException e) {
                    // Fields parsed before the failing key keep their new values, and the rest
                    // keep earlier ones.
                    e.printStackTrace();
                }

            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the chained path, the fetch's progress dialog is still open, so none is added
            // here.
            if(!fromRetry){
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }

        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // been detached.
            CommonUtilities.dismissProgressDialog();
            // Skips all UI work when the fragment is no longer attached to its activity.
            if (isAdded()) {

                try{
                    if (success) {

                        // Only these three RESULT values are handled. Any other value, including
                        // "", just leaves the dialog dismissed.
                        if (resultCode.equalsIgnoreCase("ALLOW_CHECKIN")) {
                            Fragment progressFragment = new WalkInVisitorFragment();
                            androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();
                            bundle.putString("withVehicle", vehicleFlag);
                            bundle.putString("idNoOrCarPlate", keyword);
                            bundle.putString("visitor_info",visitorInfoJson);
                            bundle.putString("visitation_info",visitationInfoJson);
                            // "Y" tells WalkInVisitorFragment that visitor_info and
                            // visitation_info carry a previous visit.
                            bundle.putString("has_previous_data", "Y");
                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                            bundle.putSerializable("visitorPassValue",passItems);


                            // QR origins also forward the scanned resident, visitor and visit
                            // details under the "qr" keys.
                            if (fragmentFromRoot.equals("ScanQRcodeFragment")  || fragmentFromRoot.equals("ScanQRcodeFragment2")) {
                                bundle.putString("ownerName", residentName);
                                bundle.putString("qrUnitNo", residentUnitNo);
                                bundle.putString("qrVisitPurpose", visitPurpose);
                                bundle.putString("qrTotalVisitors", totalVisitors);
                                bundle.putString("qrVisitorId", visitorId);
                                bundle.putString("qrVisitorName", visitorFullName);
                                bundle.putString("qrResidentId", residentId);
                                bundle.putString("qrUnitId", residentUnitId);
                                // In drive-in mode the ID input is cleared, so idNo is "" and the
                                // scanned ID is forwarded instead.
                                if (idNo.equals("")){
                                    idNo = savedIdNo;
                                }
                                bundle.putString("qrDrivingLicenseId", idNo);
                                bundle.putString("qrVisitorGender",visitorGender);
                                bundle.putString("qrVisitorPhoto", visitorPhotoUrl);
                                bundle.putString("qrVisitorIdPhoto", visitorIdPhotoUrl);
                                bundle.putString("qrVisitorMobile", visitorMobile);
                                bundle.putString("qrVisitorIdType", visitorIdType);
                                bundle.putString("qrVisitorPass", visitPass);
                                //vin to send back
                                if (carPlateNo.equals("")){
                                    carPlateNo = savedCarPlateNo;
                                }
                                bundle.putString("qrInputNo", carPlateNo);
                                bundle.putString("qrVisitorToken", visitorToken);
                            }

                            progressFragment.setArguments(bundle);
                            androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                            // hide plus add, instead of replace, keeps this fragment alive under
                            // the next screen, and popping the back stack shows it again.
                            transaction.hide(WalkInRegistrationFragment.this);
                            transaction.add(R.id.frame_container, progressFragment);
                            transaction.addToBackStack("RegisterWalkInVisitorNew1");
                            transaction.commit();

                        } else if (resultCode.equalsIgnoreCase("CHECKED_IN")) {
                            // Drops the fetched passes because no registration follows. The null
                            // check covers a check that ran without a pass fetch.
                            if (passItem != null && passItems != null) {
                                passItem.clear();
                                passItems.clear();
                            }
                            showCheckedInDialog();

                        } else if (resultCode.equalsIgnoreCase("BLACKLISTED")) {
                            if (passItem != null && passItems != null) {
                                passItem.clear();
                                passItems.clear();
                            }
                            showBlacklistedDialog();

                        }
                    }else{
                        // A failed check still opens the registration form, with
                        // "has_previous_data" set to "N" so the next screen starts without a
                        // previous visit.
                        Fragment progressFragment = new WalkInVisitorFragment();
                        androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("withVehicle", vehicleFlag);
                        bundle.putString("idNoOrCarPlate", keyword);
                        bundle.putString("visitor_info",visitorInfoJson);
                        bundle.putString("visitation_info",visitationInfoJson);
                        bundle.putString("has_previous_data", "N");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putSerializable("visitorPassValue",passItems);


                        // This branch forwards a smaller set of QR fields than the ALLOW_CHECKIN
                        // branch: no gender, photos, mobile, ID type or pass.
                        if (fragmentFromRoot.equals("ScanQRcodeFragment")  || fragmentFromRoot.equals("ScanQRcodeFragment2")) {
                            bundle.putString("ownerName", residentName);
                            bundle.putString("qrUnitNo", residentUnitNo);
                            bundle.putString("qrVisitPurpose", visitPurpose);
                            bundle.putString("qrTotalVisitors", totalVisitors);
                            bundle.putString("qrVisitorId", visitorId);
                            bundle.putString("qrVisitorName", visitorFullName);
                            bundle.putString("qrResidentId", residentId);
                            bundle.putString("qrUnitId", residentUnitId);
                            if (idNo.equals("")){
                                idNo = savedIdNo;
                            }
                            bundle.putString("qrDrivingLicenseId", idNo);
                            //token
                            bundle.putString("qrVisitorToken", visitorToken);
                            //vin to send back
                            if (carPlateNo.equals("")){
                                carPlateNo = savedCarPlateNo;
                            }
                            bundle.putString("qrInputNo", carPlateNo);

                        }

                        progressFragment.setArguments(bundle);
                        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                        transaction.hide(WalkInRegistrationFragment.this);
                        transaction.add(R.id.frame_container, progressFragment);
                        transaction.addToBackStack("RegisterWalkInVisitorNew1");
                        transaction.commit();
                    }



                }catch(Exception e){
                    // Any exception while building or committing the next screen shows the
                    // update-required message in the success dialog. Its OK button still opens
                    // UpdateDetailsFragment.
                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(),"Display Error Dialog Box ",Toast.LENGTH_SHORT).show();
                }
            }

        }
    }
    /**
     * Loads the company's visitor passes into passItems. On success, or when the server reports
     * "No visitor pass", its onPostExecute starts the visitor check for the active mode.
     */
    private class PassFetchTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;

        PassFetchTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Only action and token are added. No keyword is needed for the pass list.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            responseMap = apiClient.send(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                //Json Array
                try {
                    // Each element needs "id", "visitorPass" and "parkingLot". getString throws on
                    // a missing key, which ends the loop with the earlier entries already in
                    // passItems.
                    passJsonArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < passJsonArray.length(); i++) {
                        JSONObject passJsonObject = passJsonArray.getJSONObject(i);
                        //Pass id
                        passId = passJsonObject.getString("id");
                        //Pass Code
                        visitorPass = passJsonObject.getString("visitorPass");
                        // Pass Parking Lot
                        parkingLot = passJsonObject.getString("parkingLot");
                        // A new map for each element keeps the list entries distinct instead of
                        // sharing one mutated map.
                        passItem = new HashMap<>();
                        passItem.put("id", passId);
                        passItem.put("visitorPass", visitorPass);
                        passItem.put("parkingLot", parkingLot);
                        	passItems.add(passItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew1", "Fail to catch json data. ");
                }

            } else {
                // The "No visitor pass" error is told apart here only for logging. onPostExecute
                // also treats it as a go-ahead.
                if (String.valueOf(responseMap.get("error")).equals("No visitor pass")) {
                    Log.d("RegisterWalkInVisitorNew1", "Visitor pass used up");
                } else {
                    Log.e("RegisterWalkInVisitorNew1", "Couldn't get any data from the url");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task does not dismiss the dialog. The chained VisitorCheckTask, or
            // checkVisitor's error branches, close it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips the chained check if the fragment was detached while the fetch ran.
            if (isAdded()) {
                Log.d("RegisterWalkInVisitorNew1", "status: " + success);
                try{

                    // Example: the server replies with success false and error "No visitor pass".
                    // The check still runs, and passItems holds whatever earlier fetches left.
                    if (success || String.valueOf(responseMap.get("error")).equals("No visitor pass")) {
                        if (isDriveIn && !isWalkIn) {
                            // Re-reads the active input when the fetch finishes, so the keyword is
                            // what the field holds now.
                            carPlateNo = carPlateInput.getText().toString();
                            fromRetry = true;
                            checkVisitor(carPlateNo, "Y");

                        } else if (!isDriveIn && isWalkIn) {
                            fromRetry = true;
                            idNo = idNoInput.getText().toString();
                            checkVisitor(idNo, "N");

                        }
                    }



                }catch(Exception e){
                    // As in the check task, an exception here shows the update-required message,
                    // and that dialog's OK button leads to UpdateDetailsFragment.
                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(),"Display Error Dialog Box ",Toast.LENGTH_SHORT).show();
                }



            }
        }
    }
}
