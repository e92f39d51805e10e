/*
 * Collects a visitor's sign-up profile and sends it to the server in one multipart request. Name,
 * email, mobile, sex and password arrive as fragment arguments in onCreate, before onCreateView
 * builds the form, so the form can be prefilled and the gender preselected. The user adds gender,
 * nationality, an identity document, home and work addresses and an optional photo from the camera
 * or gallery; each photo source is gated by runtime permission dialogs and the results come back
 * through onActivityResult. The submit listener validates the form and launches SignUpTask. That
 * task writes the server's token, user id and photo URL into fragment fields, and the success
 * dialog then reads them to create the login session and open the visitor home screen.
 */
package app.visitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import c.j.a.model.KeyValue;

import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form screen. The methods share state through instance fields instead of parameters, so
 * the order matters: bindViews before bindListeners, the submit handler before SignUpTask, and
 * SignUpTask before showResultDialog.
 */
public class ProfileForVisitorSignUpFragment extends Fragment {

    private ImageButton backButton;
    private TextView titleView;

    private LinearLayout profileLayout;
    private ScrollView scrollView;
    private ImageView photoImage,cameraIcon;
    private EditText nameEdit, emailEdit, mobileEdit, idNoEdit;
    private Spinner genderSpinner, idTypeSpinner;
    private TextView idNoLabel;
    private SearchableSpinner nationalitySpinner;

    private EditText addressEdit, cityEdit, postcodeEdit, stateEdit,
            workAddressEdit, workCityEdit, workPostcodeEdit, workStateEdit;
    private SearchableSpinner countrySpinner, workCountrySpinner;
    CountryCodePicker countryCodePicker;
    private Button submitButton;
    private Intent intent;

    /**
     * signUpAction is sent as the request's sAction value. The default* strings hold the prefill
     * values read from the fragment arguments.
     */
    private String defaultName, defaultEmail, defaultMobile,
            signUpAction = "signupVisitorMember2";
    /**
     * A single parameter object per fragment. Each SignUpTask run puts its values into this same
     * instance before sending, rather than building a fresh one.
     */
    com.ixririx.ioicommunity.utils.network.MultipartParams requestParams =  new com.ixririx.ioicommunity.utils.network.MultipartParams();
    /**
     * Most of these are filled from the form when submit is pressed. gender can also come from the
     * "Sex" argument or from the gender spinner listener, and password only ever comes from the
     * arguments.
     */
    private String gender, nationality, identityType, identityNo, address, city, postcode, state, country,
            workAddress, workCity, workPostcode, workState, workCountry, hasPhoto, deviceModel, osVersion, appVersion, password;

    private String[] genderOptions = null;
    private String[] idTypeOptions = null;

    /**
     * Account details are filled only when a session already exists in onCreate; otherwise
     * userAccountCount and profileId stay null. All three are passed on when the new login session
     * is created.
     */
    private String userAccountsInfo = "", userAccountCount, profileId;
    /**
     * Written by SignUpTask on its background thread from the first object of the response's data
     * array, and read later by the success dialog's OK handler.
     */
    private String userId, token, photoFileName, userPhotoUrl;

    /**
     * Holds the scaled bitmap from a camera (request 4) or gallery (request 5) result. Whether it
     * is null decides the hasPhoto value of "Y" or "N" computed on submit.
     */
    private Bitmap photoBitmap = null;
    /**
     * Becomes true after any successful photo activity result. From then on the gender spinner
     * stops resetting photoImage to the default icon.
     */
    private Boolean photoSelected = false;
    Boolean success;
    /**
     * Timestamp part of the camera output file name set by takePhoto. onActivityResult uses it to
     * find img_<photoTime>.jpg in the photo directory.
     */
    private String photoTime = "";
    private String attachmentPath;
    /**
     * Attachment descriptor with the keys attachmentType, attachmentFile and attachmentName. An
     * empty map means no file is attached to the request.
     */
    private HashMap<String,String> attachmentInfo =  new HashMap<>();

    /**
     * Raw text taken from the form on each submit. mobileInput is then prefixed with the country
     * code, and nameInput is later stored in the login session.
     */
    private String emailInput, nameInput, mobileInput;
    String errorMessage;

    /**
     * Session helper created in onCreate. It is read there for account details and written by the
     * success dialog when the new login is created.
     */
    SessionManager userSession;
    /**
     * Permissions are referred to by position throughout the fragment: index 0 is CAMERA and index
     * 1 is WRITE_EXTERNAL_STORAGE.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set when takePhoto sends the user to the app settings screen. onResume uses it to launch the
     * camera if camera permission was granted there.
     */
    private boolean sentToSettings = false;
    /**
     * Preferences file "permissionStatus" with one boolean per permission name. It becomes true
     * once takePhoto or pickPhoto has requested that permission. A later request that is still
     * denied but shows no rationale is then treated as "don't ask again", and the user is sent to
     * settings.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Raw result of the web request, kept in a field by SignUpTask.doInBackground.
     */
    HashMap<String, Object> response;
    JSONArray userData;
    /**
     * The dialog most recently built by showUploadFailedDialog or showResultDialog. Each OK
     * handler dismisses it through this field.
     */
    private AlertDialog dialog;

    /**
     * Runs before onCreateView, so the prefill values and session details read here are in place
     * when bindViews populates the form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences opened in private mode, so only this app can read or write the
        // permission-asked flags.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // Session class instance
        userSession = new SessionManager(getActivity());
        if (userSession.isLoggedIn()) {
            // checkLogin runs before the user details are read, so the stored values are taken
            // from a confirmed session.
            userSession.checkLogin();
            HashMap<String, String> user = userSession.getUserDetails();
            String companyId = user.get("companyid");
            // Kept for createLoginSession. If no session exists, userAccountsInfo keeps its
            // empty-string default and the other two stay null.
            userAccountsInfo = user.get("useraccountsinfo");
            userAccountCount = user.get("useraccountcount");
            profileId = user.get("profileid");
        }

        // Argument keys are "Name", "Email", "Sex", "Mobile" and "Password". Without a bundle all
        // of these fields stay null; a null gender later stops setupGenderSpinner, and a null
        // password reaches the md5Hex helper on submit.
        Bundle bundle = getArguments();
        if (bundle != null) {
            defaultName = bundle.getString("Name");
            defaultEmail = bundle.getString("Email");
            gender = bundle.getString("Sex");
            defaultMobile = bundle.getString("Mobile");
            password = bundle.getString("Password");
        }
        Log.d("ProfileForVisitorSignUpFragment", "bundle: "+ bundle);
    }



    /**
     * Inflates the form, then fills device info, binds and populates views, and attaches listeners
     * in that order. The listeners refer to views that bindViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile_for_visitor_signup, container, false);

        // Load device info
        loadDeviceInfo();
        // Init views
        bindViews(view);
        // Add listeners
        bindListeners();

        return view;
    }

    /**
     * Finds every view by id, then prefills the text fields and builds the five spinners. The
     * spinner setup comes last because setupGenderSpinner reads gender and writes photoImage and
     * cameraIcon.
     */
    public void bindViews(View view) {
        // Common
        titleView = (TextView) view.findViewById(R.id.tv_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        profileLayout = (LinearLayout) view.findViewById(R.id.ll_visitor);
        scrollView = (ScrollView) view.findViewById(R.id.sv_visitor_signup);
        // Profile
        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        cameraIcon = (ImageView) view.findViewById(R.id.camera_icon);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        emailEdit = (EditText) view.findViewById(R.id.edt_email);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);


        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        nationalitySpinner = (SearchableSpinner) view.findViewById(R.id.spin_nationality);
        idTypeSpinner = (Spinner) view.findViewById(R.id.spin_id_type);
        idNoLabel = (TextView) view.findViewById(R.id.tv_id_no);
        idNoEdit = (EditText) view.findViewById(R.id.edt_id_no);

        // Address
        addressEdit = (EditText) view.findViewById(R.id.edt_address);
        cityEdit = (EditText) view.findViewById(R.id.edt_city);
        postcodeEdit = (EditText) view.findViewById(R.id.edt_postcode);
        stateEdit = (EditText) view.findViewById(R.id.edt_state);
        countrySpinner = (SearchableSpinner) view.findViewById(R.id.spin_country);
        workAddressEdit = (EditText) view.findViewById(R.id.edt_work_address);
        workCityEdit = (EditText) view.findViewById(R.id.edt_work_city);
        workPostcodeEdit = (EditText) view.findViewById(R.id.edt_work_postcode);
        workStateEdit = (EditText) view.findViewById(R.id.edt_work_state);
        workCountrySpinner = (SearchableSpinner) view.findViewById(R.id.spin_work_country);
        // Others
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        // Links the mobile field to the country code picker so the picker treats its text as the
        // carrier number.
        countryCodePicker.registerCarrierNumberEditText(mobileEdit);

        // Populate edit texts
        titleView.setText(getResources().getString(R.string.txt_my_profile));
        nameEdit.setText(defaultName);
        emailEdit.setText(defaultEmail);
        mobileEdit.setText(defaultMobile);
        // Gives the prefilled mobile text to the picker as a full number, after the field has
        // already been set from the arguments.
        countryCodePicker.setFullNumber(mobileEdit.getText().toString());

        // Populate spinners
        setupGenderSpinner();
        setupNationalitySpinner();
        setupIdTypeSpinner();
        setupCountrySpinner();
        setupWorkCountrySpinner();
    }

    /**
     * Builds three strings that are sent as sDeviceModel, sDeviceVersion and sAppVersion. For
     * example, versionName "2.1" with versionCode 35 gives "v2.1 (Build 35)", and release "11" on
     * SDK 30 gives "11 (30)".
     */
    public void loadDeviceInfo() {
        // Get phone infos
        PackageManager manager = getActivity().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion = "v" + info.versionName + " (Build " + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, appVersion stays null and is sent that
            // way.
            e.printStackTrace();
        }

        osVersion = android.os.Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"; // OS API Level
        deviceModel = android.os.Build.MODEL;
    }

    /**
     * Installs listeners that hide the keyboard on touch or focus loss, the back handler, and the
     * submit handler that validates the form and starts SignUpTask.
     */
    public void bindListeners() {
        // Hides the keyboard only when the touched container itself has focus. Returning false
        // leaves the touch unconsumed, so scrolling and child views still receive it.
        profileLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // A tap on the photo opens the take / choose / cancel dialog.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoChooser();
            }
        });

        // Each text field hides the keyboard as soon as it loses focus, so moving between fields
        // does not leave the keyboard open over the form.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });



        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        postcodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        stateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });



        workAddressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        workCityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        workPostcodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        workStateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the fragment back stack, returning to the previous sign-up step without
                // sending anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears errors left from an earlier attempt, so only this round's first failing
                // field shows an error.
                nameEdit.setError(null);
                emailEdit.setError(null);
                mobileEdit.setError(null);

                // All values are read fresh on each press, so the country-code prefix added below
                // never stacks up across repeated submits.
                nameInput = nameEdit.getText().toString();
                emailInput = emailEdit.getText().toString();
                mobileInput = mobileEdit.getText().toString();

                identityNo = idNoEdit.getText().toString();

                address = addressEdit.getText().toString();
                city = cityEdit.getText().toString();
                postcode = postcodeEdit.getText().toString();
                state = stateEdit.getText().toString();
                workAddress = workAddressEdit.getText().toString();
                workCity = workCityEdit.getText().toString();
                workPostcode = workPostcodeEdit.getText().toString();
                workState = workStateEdit.getText().toString();
                // The gender position is checked directly because position 0 is the "please
                // select" placeholder.
                int genderPosition = genderSpinner.getSelectedItemPosition();
                nationality = nationalitySpinner.getSelectedItem().toString();
                country = countrySpinner.getSelectedItem().toString();
                workCountry = workCountrySpinner.getSelectedItem().toString();

                identityType = idTypeSpinner.getSelectedItem().toString();

                View focusView = null;

                // cancel marks an empty text field, which gets an inline error; selectionMissing
                // marks a spinner with no choice, which gets a toast. The checks form a single
                // else-if chain, so only the first failure in the order name, email, mobile,
                // gender, nationality is reported.
                boolean cancel = false;
                boolean selectionMissing = false;


                // Check for valid name
                if (TextUtils.isEmpty(nameInput)) {
                    // The error text is wrapped in a serif font tag and rendered through
                    // Html.fromHtml, so it appears in the same serif face as the rest of the
                    // screen.
                    nameEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameEdit;
                    cancel = true;
                }

                // Check for valid email address
                else if (TextUtils.isEmpty(emailInput)) {
                    emailEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = emailEdit;
                    cancel = true;
                }

                // Check for valid mobile
                else if (TextUtils.isEmpty(mobileInput)) {
                    mobileEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = mobileEdit;
                    cancel = true;
                }

                // Gender must be selected
                else if (genderPosition == 0) {
                    // Only focusView and selectionMissing are set here; cancel stays false, so the
                    // toast branch handles it.
                    focusView = genderSpinner;
                    selectionMissing = true;
                }

                // Nationality must be selected
                else if (nationality == "") {
                    focusView = nationalitySpinner;
                    selectionMissing = true;
                }


                // Prefix the mobile number with the selected country code
                if (!TextUtils.isEmpty(mobileInput)) {
                    // Runs before the error check, on every submit with a non-empty mobile. For
                    // example, code "+44" and field "7700900123" give "+447700900123".
                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("ProfileForVisitorSignUpFragment", "cc: " + cc);
                    mobileInput = cc + mobileInput;
                }

                // Identity type needs an identity no, clear the identity type if identity no is empty.
                if (TextUtils.isEmpty(identityNo) && !identityType.equals("")) {
                    // With an empty identity number the type is sent empty, so a document type
                    // never goes to the server without a number.
                    identityType = "";
                }

                // If error happen, focus on an error field
                if (cancel) {
                    // Focuses the failing text field so its inline error is shown.
                    focusView.requestFocus();
                } else if (selectionMissing) {
                    // A required selection is missing, focus on that selector
                    focusView.requestFocusFromTouch();
                    // Spinners carry no inline error, so a toast explains the missing selection
                    // after focus moves to the spinner.
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }
                // If no error happen, start to send data to server
                else {
                    // Hash password
                    String passwordMd5 = com.ixririx.ioicommunity.utils.CommonUtilities.md5Hex(password);
                    // Update profile to server
                    if (com.ixririx.ioicommunity.utils.CommonUtilities.isNetworkAvailable(getActivity())) {
                        // The request is sent only when both the network check and the device
                        // check pass. Each failure closes any progress dialog and shows its own
                        // message.
                        if (com.ixririx.ioicommunity.utils.CommonUtilities.isDeviceCheckPassed()) {
                            // Launch sign up task
                            if (photoBitmap != null) {
                                // hasPhoto reflects whether a camera or gallery result produced a
                                // bitmap. The file itself travels separately through
                                // attachmentInfo.
                                hasPhoto = "Y";
                            } else {
                                hasPhoto = "N";
                            }

                            // The strings are copied into the task's final fields, so later edits
                            // to the form do not change an in-flight request. attachmentInfo is
                            // passed by reference, but onActivityResult always swaps in a new map
                            // instead of changing the old one.
                            new SignUpTask(signUpAction, nameInput, emailInput, passwordMd5,
                                            mobileInput, gender, nationality,
                                            identityType, identityNo,
                                            address, city, postcode, state, country,
                                            workAddress, workCity, workPostcode, workState, workCountry,
                                            hasPhoto, deviceModel, osVersion, appVersion, attachmentInfo)
                                    .execute();
                            // Clears the shared login flag as soon as the task has been launched.
                            com.ixririx.ioicommunity.utils.CommonUtilities.isLoggedInFlag = false;
                        } else {
                            com.ixririx.ioicommunity.utils.CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            com.ixririx.ioicommunity.utils.CommonUtilities.showCommonDialog(getActivity(), message, false);
                        }
                    } else {
                        com.ixririx.ioicommunity.utils.CommonUtilities.dismissProgressDialog();
                        // No network: shows the no-connection dialog and sends nothing.
                        String message = getResources().getString(R.string.no_internet_connection);
                        com.ixririx.ioicommunity.utils.CommonUtilities.showCommonDialog(getActivity(), message, false);
                    }
                }
            }
        });
    }

    /**
     * The options list has three entries with a placeholder at index 0. The listener maps position
     * 1 to "M" and 2 to "F" and leaves gender unchanged for position 0.
     */
    public void setupGenderSpinner() {
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 1) {
                    gender = "M";
                    // Resets the picture to the default icon only while no photo has been chosen,
                    // so a selected photo survives a gender change.
                    if(!photoSelected) {
                        photoImage.setImageResource(R.drawable.icn_user_gray);
                    }
                } else if (pos == 2) {
                    gender = "F";
                    if(!photoSelected) {
                        photoImage.setImageResource(R.drawable.icn_user_gray);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Returns a zero-height, GONE TextView for row 0, so the placeholder shows as the initial
        // selection but cannot be picked from the dropdown. Passing null instead of convertView to
        // super always builds a fresh row, so a recycled hidden row is never reused for a real
        // entry.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                // Turns off the dropdown's vertical scrollbar each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // Preselects the gender passed in the "Sex" argument, compared case-insensitively, and
        // only then shows the photo and camera icon. gender must be non-null here, because
        // equalsIgnoreCase is called on it.
        if (gender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(1);
            photoImage.setImageResource(R.drawable.icn_user_gray);
            photoImage.setVisibility(View.VISIBLE);
            cameraIcon.setVisibility(View.VISIBLE);
        } else if (gender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(2);
            photoImage.setImageResource(R.drawable.icn_user_gray);
            photoImage.setVisibility(View.VISIBLE);
            cameraIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the list from a fixed first entry plus, for each country row, its value, or its key
     * when the value is blank. Duplicates are then removed, keeping the first occurrence.
     */
    public void setupNationalitySpinner() {
        List<KeyValue> nationalityList = new DatabaseHelper(getActivity()).getCountries();

        List<String> listSpinner = new ArrayList<String>();
        listSpinner.add("Malaysian");
        for(KeyValue item : nationalityList){
            String value = item.getValue();
            String key = item.getKey();
            if(value.trim().equals("")){
                listSpinner.add(key);
            }else listSpinner.add(value);

        }
        // Remove duplicate entries
        for (int i = 0; i < listSpinner.size(); i++) {
            for (int j = i + 1; j < listSpinner.size(); j++) {
                if (listSpinner.get(i).equals(listSpinner.get(j))) {
                    listSpinner.remove(j);
                    j--;
                }
            }
        }

        // Same hidden-row adapter as the gender spinner, so the fixed first entry is the default
        // selection but does not appear in the dropdown.
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, listSpinner){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(adapter);
        // The title set here is shown by the searchable spinner's search view.
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * The options list has four entries: a placeholder, then license, ID number and passport. The
     * listener sets the label text, the input type and a length limit for the number field, and
     * records the type code.
     */
    public void setupIdTypeSpinner() {
        idTypeOptions = new String[4];
        idTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        idTypeOptions[1] = getResources().getString(R.string.txt_driving_license);
        idTypeOptions[2] = getResources().getString(R.string.txt_id_no);
        idTypeOptions[3] = getResources().getString(R.string.txt_passport);

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection first resets the limit to 15 characters. setFilters replaces the
                // whole filter array, so the ID branch's 12-character filter fully overrides it.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(15);
                idNoEdit.setFilters(FilterArray);
                // Position 0, the placeholder, matches no branch, so visibility, label and
                // identityType stay as they were.
                if (position == 1) {
                    idNoLabel.setVisibility(View.VISIBLE);
                    idNoLabel.setText(getResources().getString(R.string.txt_driving_license));
                    identityType = "LICENSE";

                    idNoEdit.setVisibility(View.VISIBLE);
                    idNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                } else if (position == 2) {
                    idNoLabel.setVisibility(View.VISIBLE);
                    idNoLabel.setText(getResources().getString(R.string.txt_id_no));
                    identityType = "ID";
                    // The ID type takes digits only and at most 12 of them; license and passport
                    // take free text up to 15 characters.
                    idNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArray1 = new InputFilter[1];
                    FilterArray1[0] = new InputFilter.LengthFilter(12);
                    idNoEdit.setVisibility(View.VISIBLE);
                    idNoEdit.setFilters(FilterArray1);
                } else if (position == 3) {
                    idNoLabel.setVisibility(View.VISIBLE);
                    idNoLabel.setText(getResources().getString(R.string.txt_passport));
                    identityType = "PASSPORT";

                    idNoEdit.setVisibility(View.VISIBLE);
                    idNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> idTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeOptions){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        // Same hidden-row adapter; the placeholder stays visible only as the initial selection.
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(idTypeAdapter);
    }

    /**
     * Country list: a fixed first entry plus the key of every country row. Both branches add the
     * key, and unlike the nationality list no duplicate pass is made.
     */
    public void setupCountrySpinner() {
        List<KeyValue> countryList = new DatabaseHelper(getActivity()).getCountries();

        List<String> listSpinner = new ArrayList<String>();
        listSpinner.add("Malaysia");
        for(KeyValue item : countryList){
            String key = item.getKey();
            String value = item.getValue();
            if(value.trim().equals("")){
                listSpinner.add(key);
            }else listSpinner.add(key);
        }
        // Forces the shown selection to the common font size. getDimension returns pixels, so
        // COMPLEX_UNIT_PX applies the size without scaling it again. The callback's view is
        // checked for null before it is used.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                TextView SelectedText = (TextView) selectedItemView;
                float Size = getResources().getDimension(R.dimen.common_font_size);
                if (SelectedText != null) {
                    SelectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Size);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // This spinner's closed view uses simple_spinner_item2, and row 0 is hidden in the
        // dropdown as in the other spinners.
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, listSpinner){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
    }

    /**
     * Builds the same key-based list and adapter as the home country spinner, attached to the work
     * country spinner.
     */
    public void setupWorkCountrySpinner() {
        List<KeyValue> countryList = new DatabaseHelper(getActivity()).getCountries();

        List<String> listSpinner = new ArrayList<String>();
        listSpinner.add("Malaysia");
        for(KeyValue item : countryList){
            String key = item.getKey();
            String value = item.getValue();
            if(value.trim().equals("")){
                listSpinner.add(key);
            }else listSpinner.add(key);
        }
        workCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                TextView SelectedText = (TextView) selectedItemView;
                float Size = getResources().getDimension(R.dimen.common_font_size);
                if (SelectedText != null) {
                    SelectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Size);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, listSpinner){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workCountrySpinner.setAdapter(adapter);
        workCountrySpinner.setTitle(getResources().getString(R.string.txt_country));
    }

    /**
     * On return from the settings screen, onActivityResult runs before onResume, so request 101
     * normally clears sentToSettings first. The camera is launched here only if the flag is still
     * set and camera permission is now granted.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (sentToSettings) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                requestPhotoSource(1);
            }
        }

    }

    /**
     * The chosen option is identified by comparing its text with the resource strings, so the
     * three labels must be distinct.
     */
    private void showPhotoChooser() {
        final CharSequence[] options = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        // Alertdialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Take photo goes through takePhoto's camera and storage checks; choosing from the
                // gallery goes through pickPhoto's storage check.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickPhoto();
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Hides the soft keyboard using the given view's window token, with no flags.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Launches the camera with request code 4 when both permissions are held. Otherwise it runs
     * one of three paths: a rationale dialog, a dialog leading to app settings, or a plain
     * permission request.
     */
    public void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Set the image file name
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
                .format(Calendar.getInstance().getTimeInMillis());

        Log.d("ProfileForVisitorSignUpFragment", "photoTime : " + photoTime);

        File dcimFile = null;
        // From Android 11 (API R) the file goes in the app's own Pictures directory; earlier
        // versions use the root of external storage. onActivityResult picks the directory by the
        // same rule.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
            dcimFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"img_" + photoTime + ".jpg");
        }else dcimFile = new File(Environment.getExternalStorageDirectory(),"img_" + photoTime + ".jpg");


        // The camera app writes into a FileProvider content URI, not a raw file path. The
        // authority string must match the provider the app declares.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", dcimFile));

        // Both camera and storage must be granted; either one missing takes the permission path.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) ==
                PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(cameraIntent, 4);
            com.ixririx.ioicommunity.utils.CommonUtilities.isWebViewOpen = true;
            com.ixririx.ioicommunity.utils.CommonUtilities.isMenuOpen = true;
        } else {
            // Need Rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                // A rationale is due for at least one permission. The message explains whichever
                // ones the system still wants explained.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                String message;
                // No rationale for camera means only storage needs explaining here, and the
                // reverse in the next branch; otherwise both are explained.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Home Portal storage and access information like photos on your phone and its SD card."));
                    message = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Home Portal<br/>"));
                    message = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Home Portal" +
                            "<br/>"+
                            "<b>Storage</b><br/>This lets Home Portal storage and access information like photos on your phone and its SD card."));
                    message = "You denied camera and storage access";
                }
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // ALLOW asks for both permissions under request code 100, which is handled
                        // in onRequestPermissionsResult.
                        requestPermissions(permissions, 100);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Home Portal" +
                        "<br/>"+
                        "<b>Storage</b><br/>This lets Home Portal storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Set before leaving, so the return through onActivityResult (request 101)
                        // or onResume can launch the camera once permission is granted.
                        sentToSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //just close the dialog
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                requestPermissions(permissions, 100);
            }


            // Whatever branch ran, camera is marked as asked. A later denial without rationale
            // then takes the settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Opens the gallery with request code 5 when storage is granted; otherwise follows the same
     * rationale / settings / request pattern as takePhoto, for storage only.
     */
    public void pickPhoto() {
        // open photo album
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);


        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) !=
                PackageManager.PERMISSION_GRANTED) {
            // Storage permission not granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                // If we should give explanation of requested permissions
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Home Portal storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Storage alone is requested under code 102, which opens the gallery once
                        // granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(permissions[1], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Home Portal storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Request 103 brings the user back through onActivityResult, which opens
                        // the gallery if storage is now granted. No sentToSettings flag is used on
                        // this path.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //just close the dialog
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Marks storage as asked, so a later denial without rationale leads to settings.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(photoPickerIntent, 5);
            com.ixririx.ioicommunity.utils.CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Source 1 starts the camera (request 4), writing to temp.jpg in the same directory that
     * takePhoto picks. Source 2 opens the gallery (request 5). Any other value does nothing. It is
     * called only after a permission grant, so it makes no checks of its own.
     */
    private void requestPhotoSource(int source) {
        if (source == 1) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Set the image file name
            File dcimFile = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
                dcimFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"temp.jpg");
            }else dcimFile = new File(Environment.getExternalStorageDirectory(),"temp.jpg");

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", dcimFile));
            startActivityForResult(cameraIntent, 4);
            com.ixririx.ioicommunity.utils.CommonUtilities.isWebViewOpen = true;
            com.ixririx.ioicommunity.utils.CommonUtilities.isMenuOpen = true;
        } else if (source == 2) {
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    5);
            com.ixririx.ioicommunity.utils.CommonUtilities.isMenuOpen = true;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Activity activity = getActivity();

        // On RESULT_OK, codes 1 and 4 are camera results and 2 and 5 are gallery results. Only 4
        // and 5 update the shown image and photoBitmap. Non-OK results are checked for the
        // settings returns 101 and 103.
        if (resultCode == Activity.RESULT_OK) {
            // Take photo
            if (requestCode == 1 || requestCode == 4) {
                // The directory follows the same API-level rule as takePhoto, so the search below
                // looks where the camera was told to write.
                File f;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R){
                    f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                }else f = new File(Environment.getExternalStorageDirectory().toString());

                // Looks for img_<photoTime>.jpg. If nothing matches, f stays the directory;
                // decoding then gives no bitmap, scaling throws, and the catch leaves the photo
                // and attachment unchanged.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("img_" + photoTime + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    // Default options decode the full-size image before it is scaled.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // set bitmap to ImageView
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    // Scale the bitmap
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                            (int) getResources().getDimension(R.dimen.imgview_img_width),
                            (int) getResources().getDimension(R.dimen.imgview_img_height),
                            true);

                    if (requestCode == 4) {
                        photoImage.setImageBitmap(scaledBitmap);
                        photoBitmap = scaledBitmap;

                    }
                    attachmentPath = f.getAbsolutePath();
                    Log.d("ProfileForVisitorSignUpFragment", "attachmentPath: " + attachmentPath);
                    // Size in whole mebibytes by integer division. For example, 26,300,000 bytes /
                    // 1,048,576 = 25.08 gives 25 and is accepted; only 27,262,976 bytes (26 MiB)
                    // or more exceeds 25 and is rejected.
                    Long   attachmentSize = new File(attachmentPath).length() / (1024 * 1024);
                    // A new map replaces the old one, so a task already holding the previous map
                    // is unaffected, and a rejected file leaves the map empty so nothing is
                    // attached.
                    attachmentInfo = new HashMap<>();
                    if (attachmentSize > 25) {
                        showUploadFailedDialog();
                    }else{
                        Log.d("ProfileForVisitorSignUpFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // Type is the text after the last dot and name the text after the last
                        // slash. For example, /x/img_1.jpg gives type "jpg" and name "img_1.jpg".
                        attachmentInfo.put("attachmentType",attachmentPath.substring(attachmentPath.lastIndexOf(".")+1));
                        attachmentInfo.put("attachmentFile",attachmentPath);
                        attachmentInfo.put("attachmentName",attachmentPath.substring(attachmentPath.lastIndexOf("/")+1));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Photo from gallery
            else if (requestCode == 2 || requestCode == 5) {
                // location of the selected image
                Uri selectedImage = imageReturnedIntent.getData();

                // Asks the returned content URI for its file-path column. The first row's path
                // feeds the preview bitmap.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();

                // Scale the bitmap
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picturePath),
                        (int) getResources().getDimension(R.dimen.imgview_img_width),
                        (int) getResources().getDimension(R.dimen.imgview_img_height),
                        true);
                Log.w("ProfileForVisitorSignUpFragment", "" + picturePath);

                if (requestCode == 5) {
                    photoImage.setImageBitmap(scaledBitmap);
                    photoBitmap = scaledBitmap;
                }
                try {
                    // The attachment path is resolved separately through getFilePath. A null
                    // result makes new File throw, and the catch keeps the previous attachment
                    // map.
                    attachmentPath = getFilePath(getActivity(),selectedImage);

                    Log.d("ProfileForVisitorSignUpFragment", "attachmentPath: " + attachmentPath);
                    Long   attachmentSize = new File(attachmentPath).length() / (1024 * 1024);
                    attachmentInfo = new HashMap<>();
                    if (attachmentSize > 25) {
                        showUploadFailedDialog();
                    }else{
                        Log.d("ProfileForVisitorSignUpFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        attachmentInfo.put("attachmentType",attachmentPath.substring(attachmentPath.lastIndexOf(".")+1));
                        attachmentInfo.put("attachmentFile",attachmentPath);
                        attachmentInfo.put("attachmentName",attachmentPath.substring(attachmentPath.lastIndexOf("/")+1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Set for every OK result, even when decoding failed, which stops the gender spinner
            // from resetting the picture.
            photoSelected = true;
        } else if (requestCode == 101) {
            // Returning from settings opened by takePhoto: clears the flag and launches the camera
            // if camera permission is now granted.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                sentToSettings = false;
                requestPhotoSource(1);
            }
        } else if (requestCode == 103) {
            // Returning from settings opened by pickPhoto: opens the gallery if storage permission
            // is now granted.
            if (ContextCompat.checkSelfPermission(activity, permissions[1])
                    == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                requestPhotoSource(2);
            }
        }
    }

    /**
     * Matches the external-storage documents provider by its URI authority.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the media documents provider by its URI authority.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the downloads documents provider by its URI authority.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Turns a picked URI into a file system path, or returns null. Document URIs are first
     * rewritten by provider; any content URI is then queried for its path column, and file URIs
     * return their path directly.
     */
    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs (KitKat and later) are resolved per provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "primary:DCIM/a.jpg" splits into "primary" and
                // "DCIM/a.jpg". The path is always built under the primary external storage root,
                // whatever the first part names.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                // The id is parsed as a long and appended to the public downloads URI. A
                // non-numeric id throws NumberFormatException, which the caller's catch absorbs.
                final String id = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                // An id such as "image:42" gives type "image", so the images table is queried with
                // _id=? and "42". For an unknown type the document URI is kept, but the selection
                // is still added.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[] {split[1]};
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                // Any query failure, including a missing column or a null cursor, is swallowed,
                // and the method falls through to return null.
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI already carries the path.
            return uri.getPath();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions parameter shadows the field, so this method names permissions through
        // Manifest constants.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Code 100: everything must be granted. An empty result array, as from a cancelled
            // request, leaves this false, and for example [GRANTED, DENIED] also gives false.
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }

            if (allgranted) {
                // With every requested permission granted, the camera opens through
                // requestPhotoSource.
                requestPhotoSource(1);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage("This lets you use your camera inside of Home Portal");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // This retry asks for camera alone under code 100, so its result has one
                        // entry and a grant opens the camera.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                    }
                });
                builder.show();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage("This lets Home Portal store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // Denied with no rationale left to show: only a toast, with no further request.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            // Code 102: opens the gallery when the single storage result is granted; otherwise
            // shows the rationale dialog again or a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPhotoSource(2);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF,Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage("This lets Home Portal store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });
                builder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Sends the sign-up request off the main thread. It shows progress before the work, fills and
     * sends the shared request parameters in the background, and stores the outcome in fragment
     * fields. onPostExecute then reads those fields on the main thread to choose the result
     * dialog.
     */
    private class SignUpTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new client per task, used once in doInBackground.
         */
        com.ixririx.ioicommunity.utils.network.WebServiceClient request = new com.ixririx.ioicommunity.utils.network.WebServiceClient();
        // Values
        private final String action, name, email, password, mobile, genderValue,  nationalityValue, identityTypeValue,
                identityNoValue, addressValue, cityValue, postcodeValue, stateValue,
                countryValue, workAddressValue, workCityValue, workPostcodeValue, workStateValue, workCountryValue,
                deviceModelValue, deviceVersionValue, appVersionValue;
        /**
         * The attachment map as handed over by the submit handler; only its attachmentFile value
         * is used.
         */
        private final HashMap<String,String> attachments;

        SignUpTask(String action, String name, String email, String passwordMd5, String mobile,
                   String genderValue, String nationalityValue, String identityTypeValue, String identityNoValue,
                   String addressValue, String cityValue, String postcodeValue, String stateValue, String countryValue,
                   String workAddressValue, String workCityValue, String workPostcodeValue, String workStateValue,
                   String workCountryValue, String hasPhotoValue, String deviceModelValue,
                   String deviceVersionValue, String appVersionValue,
                   HashMap<String,String> attachments) {

            this.action = action;
            this.email = email;
            this.password = passwordMd5;
            this.name = name;
            this.mobile = mobile;
            this.genderValue = genderValue;
            this.nationalityValue = nationalityValue;
            this.identityTypeValue = identityTypeValue;
            this.identityNoValue = identityNoValue;
            this.addressValue = addressValue;
            this.cityValue = cityValue;
            this.postcodeValue = postcodeValue;
            this.stateValue = stateValue;
            this.countryValue = countryValue;
            this.workAddressValue = workAddressValue;
            this.workCityValue = workCityValue;
            this.workPostcodeValue = workPostcodeValue;
            this.workStateValue = workStateValue;
            this.workCountryValue = workCountryValue;
            this.deviceModelValue = deviceModelValue;
            this.deviceVersionValue = deviceVersionValue;
            this.appVersionValue = appVersionValue;
            this.attachments = attachments;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread; the dialog is closed in onPostExecute.
            com.ixririx.ioicommunity.utils.CommonUtilities.showProgressDialog(getActivity(), getResources()
                    .getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Building post parameters
            // Key and Values
            requestParams.putString("sAction", action);
            // Every form value is sent as a string part named with an "s" prefix. Null values are
            // passed to putString as they are.
            requestParams.putString("sRequestType", "POST");
            requestParams.putString("sEmail", email);
            requestParams.putString("sPassword", password);
            requestParams.putString("sName", name);
            requestParams.putString("sMobile", mobile);
            requestParams.putString("sGender", genderValue);
            requestParams.putString("sNationality", nationalityValue);
            requestParams.putString("sIdentityType", identityTypeValue);
            requestParams.putString("sIdentityNo", identityNoValue);
            requestParams.putString("sAddress", addressValue);
            requestParams.putString("sCity", cityValue);
            requestParams.putString("sPostcode", postcodeValue);
            requestParams.putString("sState", stateValue);
            requestParams.putString("sCountry", countryValue);
            requestParams.putString("sWorkAddress", workAddressValue);
            requestParams.putString("sWorkCity", workCityValue);
            requestParams.putString("sWorkPostcode", workPostcodeValue);
            requestParams.putString("sWorkState", workStateValue);
            requestParams.putString("sWorkCountry", workCountryValue);
            requestParams.putString("sDeviceModel", deviceModelValue);
            requestParams.putString("sDeviceVersion", deviceVersionValue);
            requestParams.putString("sAppVersion", appVersionValue);

            // A file part is added only for a non-empty map. If putFile fails, the error is
            // printed and the request goes out without the photo.
            if(attachments != null && !attachments.isEmpty()){
                Log.d("ProfileForVisitorSignUpFragment", "put photo");
                try{
                    requestParams.putFile("photo1", new File(attachments.get("attachmentFile")));
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            // Sending data to url to http post method
            response = request.send(requestParams);
            // success is true only when the response's success value reads "true" in any case; any
            // other text gives false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the first object of the data array is read. For a URL ending in
                    // /u/p.png, photoFileName is "p.png". A JSON error leaves success true while
                    // the user fields keep their old values.
                    userData = new JSONArray(response.get("data")
                            .toString());
                    JSONObject json = userData.getJSONObject(0);

                    userId = json.getString("userId");
                    token = json.getString("token");
                    userPhotoUrl = json.getString("userPhoto");
                    photoFileName = userPhotoUrl.substring(userPhotoUrl.lastIndexOf("/") + 1);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ProfileForVisitorSignUpFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ProfileForVisitorSignUpFragment", "Couldn't get any data from the url");
                // The server's error text is kept for the error dialog shown in onPostExecute.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is closed before the result dialog opens, so the two never
            // overlap.
            com.ixririx.ioicommunity.utils.CommonUtilities.dismissProgressDialog();

            // success was written on the background thread and is unboxed here to choose the
            // dialog type.
            if (success) {
                showResultDialog("success", "");
            } else {
                // Show the error message
                showResultDialog("error", errorMessage);
            }
        }
    }

    /**
     * Shown when a chosen photo exceeds the 25 MiB limit. The dialog can be cancelled, and OK
     * simply closes it.
     */
    private void showUploadFailedDialog(){
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Common dialog view
        final View common_dialog_view = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(common_dialog_view);
        builder.setCancelable(true);

        final ImageView image = (ImageView) common_dialog_view.findViewById(R.id.img_icon);
        Button button_OK = (Button) common_dialog_view.findViewById(R.id.btn_ok);
        // TextViews
        TextView textView = (TextView) common_dialog_view.findViewById(R.id.tv_msg);
        LinearLayout linearLayout = (LinearLayout) common_dialog_view.findViewById(R.id.layout_root);

        try {

            image.setImageResource(R.drawable.icon_alert);
            textView.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));

        } catch (Exception e) {
            Log.e("ProfileForVisitorSignUpFragment", e.getMessage()+ "");
        }

        // Create the dialog and show
        dialog = builder.create();
        Window window = dialog.getWindow();
        // A transparent window background lets the dialog layout's own shape and margins show
        // instead of the default frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Ok button
        button_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Result dialog for SignUpTask. It cannot be cancelled, so the user must press OK; for
     * "success" OK also logs in and opens the home screen. Any type other than "success" or
     * "error" shows the layout's default text.
     */
    private void showResultDialog(final String type, String reason) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Common dialog view
        final View common_dialog_view = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(common_dialog_view);
        builder.setCancelable(false);

        final LinearLayout rootLayout = (LinearLayout) common_dialog_view.findViewById(R.id.layout_root);
        Button button_OK = (Button) common_dialog_view.findViewById(R.id.btn_ok);
        // TextViews
        TextView textView = (TextView) common_dialog_view.findViewById(R.id.tv_msg);
        final ImageView imageView = (ImageView) common_dialog_view.findViewById(R.id.img_icon);

        try {
            if (type.equalsIgnoreCase("success")) {
                // Success shows the account activation message with the tick icon; error shows the
                // server's reason with the error icon.
                textView.setText(getResources().getString(R.string.txt_account_activation_dialog));
                imageView.setImageResource(R.drawable.dialog_icon_thick);
            } else if (type.equalsIgnoreCase("error")) {
                textView.setText(reason);
                imageView.setImageResource(R.drawable.icn_error);
            }
        } catch (Exception e) {
            Log.e("ProfileForVisitorSignUpFragment", e.getMessage()+ "");
        }

        // Create the dialog and show
        dialog = builder.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Ok button
        button_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (type.equalsIgnoreCase("success")) {
                    try {
                        // Create login session
                        userSession.createLoginSession(token, userId, "", "", "", "",
                                "VISITOR", nameInput, gender, "", "", "", "", userPhotoUrl,
                                userAccountsInfo, userAccountCount, "", "", profileId);
                        // finish only marks the host activity to close, so the still-attached
                        // fragment can build the intent and start the home activity.
                        getActivity().finish();
                        // Open the visitor home as a new task
                        intent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                        // NEW_TASK with CLEAR_TASK removes every earlier screen, so Back from the
                        // home screen does not return to sign-up.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } catch (Exception e) {
                        // Any failure during session creation or navigation is only logged, and
                        // the user stays where they are.
                        Log.e("ProfileForVisitorSignUpFragment", "ERROR:Undefine user type login." + e.getMessage());
                    }
                }
            }
        });
    }
}
