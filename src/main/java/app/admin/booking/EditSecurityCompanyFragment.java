/*
 * Lets an admin edit a security company record and upload it, with an optional new logo, to a web
 * service. onCreate reads the session token and the Company object from the fragment arguments.
 * onCreateView then binds the views, attaches listeners, fills the fields from that object and
 * builds the country spinner. Pressing save validates the form, adds each picker's country code to
 * the phone numbers and runs UpdateCompanyTask on a background thread; on success a dialog clears
 * the back stack and shows SecurityTabFragment. The logo comes from the camera or the gallery
 * behind runtime permission dialogs, and photoPath and photoTimestamp carry state between the
 * launch and result callbacks.
 */
package app.admin.booking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import c.j.a.model.KeyValue;
import app.defect.model.Company;
import app.payment.ui.SecurityTabFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.BitmapDownloadTask;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment must be created with arguments holding a Company under "securityCompanyObj",
 * because populateFields and setupCountrySpinner read companyInfo without a null check.
 */
public class EditSecurityCompanyFragment extends Fragment {
    /**
     * success and responseData are written by UpdateCompanyTask.doInBackground on a worker thread
     * and read afterwards in onPostExecute on the main thread.
     */
    Boolean success;
    HashMap<String, Object> responseData;
    private LinearLayout securityLayout;
    private ScrollView scrollView;
    private TextView hostNameView;
    private ImageButton backButton;
    private ImageView logoImage;
    private CircleImageView logoCircleImage;
    private ProgressBar progressBar;
    private EditText companyNameEdit,
            regNoEdit,
            officeTelEdit,
            guardTel1Edit,
            guardTel2Edit,
            addressEdit,
            cityEdit,
            postcodeEdit,
            stateEdit;
    private SearchableSpinner countrySpinner;
    private CountryCodePicker officeTelPicker, guardTel1Picker, guardTel2Picker;
    private Button saveButton;
    private Company companyInfo;
    /**
     * Sent as the "sAction" parameter of every update request that this fragment starts.
     */
    private String actionName = "updtSecurityCompanyInfo2";
    /**
     * Stays empty until onCreate copies the "token" entry of the session's user details into it;
     * it is sent as "sToken".
     */
    private String token = "";
    private SessionManager userSession;
    /**
     * One parameter object per fragment, filled by each UpdateCompanyTask this fragment runs, not
     * a new one per request.
     */
    MultipartParams apiRequest = new MultipartParams();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Empty means no new logo was picked, and the upload then leaves out the "photo1" file part.
     * Set by onActivityResult after a camera or gallery result.
     */
    private String photoPath = "";
    /**
     * Set only in takePhoto, in the form yyyyMMddHHmmss. startPhotoIntent and onActivityResult
     * rebuild the file name img_<timestamp>.jpg from it, so it must not change between launching
     * the camera and reading its result.
     */
    private String photoTimestamp = "";
    private AlertDialog alertDialog;
    /**
     * Stores, for each permission name, whether this fragment has already asked for it. takePhoto
     * and pickPhotoFromGallery use it to choose between the app-settings dialog and a plain
     * request.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the camera flow sends the user to the app settings screen, so that onResume can
     * open the camera once camera permission is granted.
     */
    private boolean settingsReturnPending = false;
    /**
     * Index 0 is the camera and index 1 is storage. The permission code refers to both by index,
     * so the order must stay as it is.
     */
    String[] permissionList = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: bindViews assigns the view fields that setupListeners,
        // populateFields and setupCountrySpinner dereference, and companyInfo has already been set
        // in onCreate.
        View view = inflater.inflate(R.layout.fragment_edit_security_company, container, false);

        // Bind Views
        bindViews(view);

        // Setup Listeners for Views
        setupListeners();

        // Display values for views
        populateFields();

        // Set up country spinner
        setupCountrySpinner();

        return view;
    }

    /**
     * Builds the list with the "select country" prompt at index 0, the company's stored country at
     * index 1 if it has one, and then every country from the local database, with duplicates
     * removed. Example: stored country "A" and database rows A and B give [prompt, A, B].
     */
    private void setupCountrySpinner() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        List<KeyValue> countries = db.getCountries();

        List<String> countriesList = new ArrayList<>();
        countriesList.add(getResources().getString(R.string.txt_select_country));
        // A stored country that is empty or the literal text "null" is left out. In that case
        // index 1 is simply the first database country, and the spinner stays on the prompt.
        if (!companyInfo.getCountry().isEmpty() && !companyInfo.getCountry().equalsIgnoreCase("null")) {
            countriesList.add(companyInfo.getCountry());
        }
        // Each database entry adds its key to the list, whichever way the test on its value turns
        // out.
        for (KeyValue c : countries) {
            String no = c.getValue();
            String name = c.getKey();
            if (no.trim().equals("")) {
                countriesList.add(name);
            } else {
                countriesList.add(name);
            }
        }

        // Removes later copies of any string and keeps the first one. After a removal j is stepped
        // back so that the item shifted into slot j is also checked. Example: [prompt, A, A, B]
        // becomes [prompt, A, B]. Because the first copy wins, the stored country stays at index 1
        // even when the database also lists it.
        for (int i = 0; i < countriesList.size(); i++) {
            for (int j = i + 1; j < countriesList.size(); j++) {
                if (countriesList.get(i).equals(countriesList.get(j))) {
                    countriesList.remove(j);
                    j--;
                }
            }
        }


        // Each time a row is selected, its text is resized to common_font_size in pixels. The view
        // passed in can be null, so the null check is needed before the cast result is used.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if (tv != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, countriesList) {
            // Row 0, the prompt, is swapped for a zero-height TextView marked GONE, so it cannot
            // be picked from the drop-down but can still show as the closed spinner's text. Other
            // rows pass null as convertView, so a recycled hidden view is never reused for a real
            // country.
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    view = super.getDropDownView(position, null, parent);
                }

                // Runs for every row that is built and keeps the drop-down's scrollbar switched
                // off.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        this.countrySpinner.setAdapter(dataAdapter);
        this.countrySpinner.setTitle(getResources().getString(R.string.txt_country));

        // Index 1 holds the stored country only because setupCountrySpinner inserts it right after
        // the prompt. When there is no stored country, the spinner stays at index 0.
        if (!companyInfo.getCountry().isEmpty() && !companyInfo.getCountry().equalsIgnoreCase("null")) {
            countrySpinner.setSelection(1);
        }
    }

    /**
     * Copies companyInfo into the form. The three phone fields use the same pattern, and the logo
     * falls back to a bundled drawable.
     */
    private void populateFields() {
        companyNameEdit.setText(this.companyInfo.getName());
        regNoEdit.setText(this.companyInfo.getRegNo(true));
        addressEdit.setText(this.companyInfo.getAddress());
        cityEdit.setText(this.companyInfo.getArea());
        postcodeEdit.setText(this.companyInfo.getPostcode());
        stateEdit.setText(this.companyInfo.getState());

        // A stored number containing '+' is linked to its picker and passed to setFullNumber, so
        // the picker takes its country from the number's leading code. A number without '+' is
        // shown as it is, and the picker keeps its current country, which save later adds in
        // front.
        if (this.companyInfo.getTelephone(true).contains("+")) {
            officeTelPicker.registerCarrierNumberEditText(officeTelEdit);
            this.officeTelEdit.setText(this.companyInfo.getTelephone(true));
            officeTelPicker.setFullNumber(officeTelEdit.getText().toString());
        } else {
            this.officeTelEdit.setText(this.companyInfo.getTelephone(true));
        }
        // Set up guard house tel no1
        if (this.companyInfo.getGuardHouseTel(true).contains("+")) {
            guardTel1Picker.registerCarrierNumberEditText(guardTel1Edit);
            this.guardTel1Edit.setText(this.companyInfo.getGuardHouseTel(true));
            guardTel1Picker.setFullNumber(guardTel1Edit.getText().toString());
        } else {
            this.guardTel1Edit.setText(this.companyInfo.getGuardHouseTel(true));
        }

        // Set up guard house tel no 2
        if (this.companyInfo.getGuardHouseTel2(true).contains("+")) {
            guardTel2Picker.registerCarrierNumberEditText(guardTel2Edit);
            this.guardTel2Edit.setText(this.companyInfo.getGuardHouseTel2(true));
            guardTel2Picker.setFullNumber(guardTel2Edit.getText().toString());
        } else {
            this.guardTel2Edit.setText(this.companyInfo.getGuardHouseTel2(true));
        }

        // Display logo
        if (!companyInfo.getLogo().equals("")) {
            new BitmapDownloadTask(this.logoImage).execute(this.companyInfo.getLogo());
            DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();

            // Makes ImageLoader honour the image's EXIF orientation when it decodes the logo.
            displayOptionsBuilder.considerExifParams(true);
            displayOptionsBuilder.cacheOnDisk(true);
            displayOptionsBuilder.cacheInMemory(true);
            DisplayImageOptions imageOptions = displayOptionsBuilder.build();
            imageLoader.displayImage(this.companyInfo.getLogo(), this.logoCircleImage, imageOptions);
            this.progressBar.setVisibility(View.GONE);
            this.logoImage.setVisibility(View.VISIBLE);
            this.logoCircleImage.setVisibility(View.VISIBLE);
        } else {
            // Without a logo URL, both image views show the default security logo, so the circle
            // view always has something to tap.
            this.progressBar.setVisibility(View.GONE);
            this.logoImage.setVisibility(View.VISIBLE);
            this.logoCircleImage.setVisibility(View.VISIBLE);
            this.logoImage.setImageResource(R.drawable.default_security_logo);
            this.logoCircleImage.setImageResource(R.drawable.default_security_logo);
        }
    }

    /**
     * Links the views to keyboard hiding, the photo chooser, back navigation and saving. No view
     * gets a second click handler.
     */
    private void setupListeners() {
        this.securityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    /** Hide Keyboard */
                    hideKeyboard(view);
                }

                // Returning false leaves the touch unconsumed, so scrolling and taps on child
                // views still work after the keyboard is hidden.
                return false;
            }
        });

        // The same check as on the outer layout, so touches that land on the scroll view also
        // close the keyboard.
        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    /** Hide Keyboard */
                    hideKeyboard(view);
                }

                return false;
            }
        });

        this.backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.logoImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.logoCircleImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        // Each edit field hides the keyboard when it loses focus, so moving away from a field
        // closes the soft input.
        this.companyNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.regNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.regNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.guardTel1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.guardTel2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.postcodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        this.stateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    /** Hide Keyboard */
                    hideKeyboard(v);
                }
            }
        });

        // Only the circular logo opens the photo chooser; logoImage has a focus listener but no
        // click listener.
        this.logoCircleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showPhotoChooser();
            }
        });

        // Pops one back-stack entry and goes back to the previous screen without saving.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // When nothing has been picked, country is the prompt string at index 0, which is
                // turned into "" further down.
                String companyName = companyNameEdit.getText().toString(),
                        regNo = regNoEdit.getText().toString(),
                        guardTel1 = guardTel1Edit.getText().toString(),
                        guardTel2 = guardTel2Edit.getText().toString(),
                        officeTel = officeTelEdit.getText().toString(),
                        address = addressEdit.getText().toString(),
                        city = cityEdit.getText().toString(),
                        postcode = postcodeEdit.getText().toString(),
                        state = stateEdit.getText().toString(),
                        country = countrySpinner.getSelectedItem().toString();

                View focusView = null;
                boolean cancel = false;

                // Check for company name
                if (TextUtils.isEmpty(companyName)) {
                    companyNameEdit.setError(getString(R.string.txt_please_fill_in)
                            + " "
                            + getString(R.string.txt_company_name).toLowerCase());
                    focusView = companyNameEdit;
                    cancel = true;
                }

                // Prefix the phone numbers with the selected country code
                if (!TextUtils.isEmpty(officeTel)) {
                    String cc = officeTelPicker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc telephone: " + cc);
                    officeTel = cc + officeTel;
                }
                if (!TextUtils.isEmpty(guardTel1)) {
                    String cc = guardTel1Picker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc guard house tel no1: " + cc);
                    guardTel1 = cc + guardTel1;
                }
                if (!TextUtils.isEmpty(guardTel2)) {
                    String cc = guardTel2Picker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc guard house tel no2: " + cc);
                    guardTel2 = cc + guardTel2;
                }

                // The prompt text is turned into "" so that it is never sent as a country.
                if (country.equalsIgnoreCase(getResources().getString(R.string.txt_select_country))) {
                    country = "";
                }

                // focusView is never null here, because cancel is only set in the same branch that
                // assigns focusView.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    submitCompanyInfo(companyName, officeTel, regNo, guardTel1, guardTel2, address,
                            city, postcode, state, country, photoPath);
                }
            }
        });
    }

    /**
     * Needs the fragment to be attached, because it reaches the input method service through
     * getActivity. It uses the given view's window token to close the soft keyboard.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs before onCreateView, so token and companyInfo are ready when the views are filled.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Keeps the "asked before" flags in a private preference file, so they last across app
        // restarts.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Activity.MODE_PRIVATE);

        // Session manager
        userSession = new SessionManager(getActivity().getApplicationContext());
        // The session is initialised before getUserDetails reads the stored user map.
        userSession.initSession();

        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        String companyId = user.get("companyid"),
                userId = user.get("userid"),
                userType = user.get("usertype");

        Bundle bundle = this.getArguments();
        // If there are no arguments, companyInfo stays null, and onCreateView then needs it.
        if (bundle != null) {
            this.companyInfo = (Company) bundle.getSerializable("securityCompanyObj");
            Log.d("EditSecurityCompanyFragment", "bundle: " + bundle);
        }
    }

    /**
     * Looks up every view from the inflated layout by ID. The TextInputLayout lookups are only
     * local variables and are not kept.
     */
    private void bindViews(View v) {
        this.securityLayout = (LinearLayout) v.findViewById(R.id.ll_security);
        this.scrollView = (ScrollView) v.findViewById(R.id.sv_security);
        this.hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        this.backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        this.logoImage = (ImageView) v.findViewById(R.id.img_logo);
        this.logoCircleImage = (CircleImageView) v.findViewById(R.id.img_logo_circle);
        this.progressBar = (ProgressBar) v.findViewById(R.id.pBar);
        TextInputLayout companyNameTil = (TextInputLayout) v.findViewById(R.id.til_company_name),
                regNoTil = (TextInputLayout) v.findViewById(R.id.til_company_registration_no),
                addressTil = (TextInputLayout) v.findViewById(R.id.til_address),
                cityTil = (TextInputLayout) v.findViewById(R.id.til_city),
                postCodeTil = (TextInputLayout) v.findViewById(R.id.til_postcode),
                stateTil = (TextInputLayout) v.findViewById(R.id.til_state);
        this.companyNameEdit = (EditText) v.findViewById(R.id.edt_company_name);
        this.regNoEdit = (EditText) v.findViewById(R.id.edt_company_registration_no);
        this.officeTelEdit = (EditText) v.findViewById(R.id.edt_office_telephone_no);
        this.guardTel1Edit = (EditText) v.findViewById(R.id.edt_guard_house_tel_no1);
        this.guardTel2Edit = (EditText) v.findViewById(R.id.edt_guard_house_tel_no2);
        this.addressEdit = (EditText) v.findViewById(R.id.edt_address);
        this.cityEdit = (EditText) v.findViewById(R.id.edt_city);
        this.postcodeEdit = (EditText) v.findViewById(R.id.edt_postcode);
        this.stateEdit = (EditText) v.findViewById(R.id.edt_state);
        this.officeTelPicker = (CountryCodePicker) v.findViewById(R.id.ccp_office_tel_no);
        this.guardTel1Picker = (CountryCodePicker) v.findViewById(R.id.ccp_guard_house_tel1);
        this.guardTel2Picker = (CountryCodePicker) v.findViewById(R.id.ccp_guard_house_tel2);
        this.countrySpinner = (SearchableSpinner) v.findViewById(R.id.spin_country);
        this.saveButton = (Button) v.findViewById(R.id.btn_save);

        // The header shows the edit label, not a host name.
        this.hostNameView.setText(getResources().getString(R.string.txt_action_edit));
    }

    /**
     * Checks network availability and then the device check before starting the upload. If either
     * fails, any open progress dialog is dismissed and a common dialog explains why.
     */
    private void submitCompanyInfo(String companyName, String companyTelephone, String companyRegNo,
                                   String guardTel1, String guardTel2, String companyAddress,
                                   String companyArea, String companyPostcode, String companyState,
                                   String companyCountry, String photoFilePath) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateCompanyTask(actionName, token, companyName, companyTelephone, companyRegNo,
                        guardTel1, guardTel2, companyAddress, companyArea, companyPostcode, companyState,
                        companyCountry, photoFilePath).execute();
                // execute returns at once, so this flag is cleared while the request is still
                // running in the background.
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String title = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), title, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String title = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), title, false);
        }
    }

    /**
     * Copies every form value into final fields when it is built, so edits made after save is
     * pressed do not change the request that is sent.
     */
    private class UpdateCompanyTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String action;
        private final String sessionToken;
        private final String companyName;
        private final String companyTelephone;
        private final String companyRegNo;
        private final String guardTel1;
        private final String guardTel2;
        private final String companyAddress;
        private final String companyArea;
        private final String companyPostcode;
        private final String companyState;
        private final String companyCountry;
        private final String photoFilePath;

        UpdateCompanyTask(String action, String sessionToken, String companyName, String companyTelephone, String companyRegNo, String guardTel1,
                          String guardTel2, String companyAddress, String companyArea, String companyPostcode, String companyState,
                          String companyCountry, String photoFilePath) {
            this.action = action;
            this.sessionToken = sessionToken;
            this.companyName = companyName;
            this.companyTelephone = companyTelephone;
            this.companyRegNo = companyRegNo;
            this.guardTel1 = guardTel1;
            this.guardTel2 = guardTel2;
            this.companyAddress = companyAddress;
            this.companyArea = companyArea;
            this.companyPostcode = companyPostcode;
            this.companyState = companyState;
            this.companyCountry = companyCountry;
            this.photoFilePath = photoFilePath;
        }

        /**
         * Puts each value into the shared multipart object under its "s" key. The photo becomes
         * the "photo1" file part only when a path was picked, and if the file cannot be opened the
         * stack trace is printed and the request goes out without it.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // build the multipart request parameter
            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", sessionToken);
            apiRequest.putString("sCompanyName", companyName);
            apiRequest.putString("sCompanyTelephone", companyTelephone);
            apiRequest.putString("sCompanyRegNo", companyRegNo);
            apiRequest.putString("sGuardHouseTel", guardTel1);
            apiRequest.putString("sGuardHouseTel2", guardTel2);
            apiRequest.putString("sCompanyAddress", companyAddress);
            apiRequest.putString("sCompanyArea", companyArea);
            apiRequest.putString("sCompanyPostcode", companyPostcode);
            apiRequest.putString("sCompanyState", companyState);
            apiRequest.putString("sCompanyCountry", companyCountry);

            if (!photoFilePath.equals("")) {
                try {
                    apiRequest.putFile("photo1", new File(photoFilePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            responseData = api.send(apiRequest);
            // Boolean.parseBoolean is true only for the text "true" in any letter case. Example:
            // "TRUE" gives true, while "1" or "false" give false.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress dialog shows while
            // the request is in flight.
            String progressMessage = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), progressMessage);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is always dismissed. When success is false, no message appears
            // and the form keeps its values, so the user can retry.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                showSuccessDialog();
            }
        }
    }

    /**
     * Builds a dialog from the shared common layout. It cannot be cancelled, so only its OK button
     * closes it and moves on.
     */
    private void showSuccessDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.dialog_common, null);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        ImageView iconImg = (ImageView) promptsView.findViewById(R.id.img_icon);
        Button okButton = (Button) promptsView.findViewById(R.id.btn_ok);
        TextView messageTxt = (TextView) promptsView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) promptsView.findViewById(R.id.layout_root);

        // Any failure while setting the message is logged, and the dialog is still shown.
        try {
            messageTxt.setText(getResources().getString(R.string.txt_update_successful));
        } catch (Exception e) {
            Log.e("EditSecurityCompanyFragment", e.getMessage() + "");
        }

        alertDialog = alertDialogBuilder.create();
        // A ColorDrawable with colour 0 is fully transparent, so only the layout's own background
        // is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First dismisses the dialog, then empties the whole back stack, and then replaces
                // frame_container with a new SecurityTabFragment that is added to the back stack
                // under this fragment's name.
                alertDialog.dismiss();
                SecurityTabFragment securityTabFragment = new SecurityTabFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                popBackStack();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.frame_container, securityTabFragment);
                ft.addToBackStack("EditSecurityCompanyFragment");
                ft.commit();
            }
        });
    }

    /**
     * Pops back to the first back-stack entry, inclusive, which clears every entry. It does
     * nothing when the stack is already empty.
     */
    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Offers three text items. The click handler matches on the chosen text, not on its index, so
     * the labels and the checks must come from the same string resources.
     */
    private void showPhotoChooser() {
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (items[which].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickPhotoFromGallery();
                } else if (items[which].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A result of 0 means PERMISSION_GRANTED. This handles coming back from the app settings
        // screen after the camera dialog sent the user there.
        if (settingsReturnPending && ContextCompat.checkSelfPermission(getActivity(), permissionList[0]) == 0) {
            startPhotoIntent(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the camera and 2 is the gallery, and both are handled only on
        // RESULT_OK. Codes 101 and 103 come back from the app settings screen and are checked only
        // when the result is not RESULT_OK.
        Activity activity = getActivity();

        if (resultCode == activity.RESULT_OK) {
            if (requestCode == 1) {
                // Locate the captured image by its timestamped file name
                File f;
                // Must pick the same directory that takePhoto and startPhotoIntent used for the
                // output file, or the captured image will not be found.
                if (Build.VERSION.SDK_INT >= 30) {
                    File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    f = new File(storageDir.toString());
                } else {
                    f = new File(Environment.getExternalStorageDirectory().toString());
                }

                // Searches the directory for img_<timestamp>.jpg. If no file matches, f stays the
                // directory itself, decoding it fails, and the catch below leaves photoPath as it
                // was.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            bitmapOptions);
                    bitmap = ImageUtils.adjustBitmap(f.getAbsolutePath(), bitmap);

                    // Shrinks to 80% on each side, with (int) truncating the result. Example: 4000
                    // by 3000 becomes 3200 by 2400, and 1001 wide becomes 800.
                    int imageScaleWidth = (int) (bitmap.getWidth() * 0.8),
                            imageScaleHeight = (int) (bitmap.getHeight() * 0.8);
                    bitmap = Bitmap.createScaledBitmap(bitmap, imageScaleWidth, imageScaleHeight, true);

                    logoImage.setImageBitmap(bitmap);
                    logoCircleImage.setImageBitmap(bitmap);

                    // The path is stored only after decoding and scaling have succeeded, so a
                    // failed capture keeps the previous selection.
                    photoPath = f.getAbsolutePath();
                    Log.d("EditSecurityCompanyFragment", "path: " + photoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                try {
                    // Turns the gallery content URI into a file path through the DATA column of
                    // its first row. That path is used both for the preview and for the upload.
                    Uri pickedImage = data.getData();
                    // Let's read picked image path using content resolver
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor cursor = activity.getContentResolver().query(pickedImage, filePath, null, null, null);
                    cursor.moveToFirst();
                    // Unlike the camera branch, photoPath is set before the image is decoded, so a
                    // later decoding error still leaves this path selected.
                    photoPath = cursor.getString(cursor.getColumnIndex(filePath[0]));

                    cursor.close();

                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeFile(photoPath);
                    bitmap = ImageUtils.adjustBitmap(photoPath, bitmap);

                    int imageScaleWidth = (int) (bitmap.getWidth() * 0.8),
                            imageScaleHeight = (int) (bitmap.getHeight() * 0.8);
                    bitmap = Bitmap.createScaledBitmap(bitmap, imageScaleWidth, imageScaleHeight, true);

                    Log.d("EditSecurityCompanyFragment", "path gallery: " + photoPath);

                    logoImage.setImageBitmap(bitmap);
                    logoCircleImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 101) {
            // Code 101 is the camera's settings round trip. Once permission is granted, the
            // pending flag is cleared and the camera opens.
            if (ContextCompat.checkSelfPermission(getActivity(), permissionList[0]) == PackageManager.PERMISSION_GRANTED) {
                settingsReturnPending = false;
                startPhotoIntent(1);
            }
        } else if (requestCode == 103) {
            // Code 103 is the gallery's settings round trip, which checks storage permission only.
            if (ContextCompat.checkSelfPermission(getActivity(), permissionList[1]) == PackageManager.PERMISSION_GRANTED) {
                startPhotoIntent(2);
            }
        }
    }

    /**
     * Request 1 opens the camera using the current photoTimestamp without making a new one, so the
     * file name comes from the last takePhoto call. Request 2 opens the gallery picker.
     */
    private void startPhotoIntent(int request) {
        if (request == 1) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f;

            if (Build.VERSION.SDK_INT >= 30) {
                File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                f = new File(storageDir, "img_" + photoTimestamp + ".jpg");
            } else {
                f = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            }

            // The camera app writes the photo through a FileProvider content URI. The authority
            // must match the provider that the app declares.
            camera.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", f));

            startActivityForResult(camera, 1);
            // Both flags are set at the same time as the camera is launched, as in takePhoto.
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else if (request == 2) {
            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhotoIntent, 2);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Creates a new timestamp and output file first, so a launch from a later permission callback
     * still has a name to use. It starts the camera only if both camera and storage are already
     * granted.
     */
    public void takePhoto() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final Calendar c = Calendar.getInstance();
        String pattern = "yyyyMMddHHmmss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // The pattern gives a 14-digit time down to the second, so two captures within the same
        // second get the same file name.
        photoTimestamp = format.format(c.getTimeInMillis());
        File f;
        if (Build.VERSION.SDK_INT >= 30) {
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            f = new File(storageDir, "img_" + photoTimestamp + ".jpg");
        } else {
            f = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", f));

        if (ContextCompat.checkSelfPermission(getActivity(), permissionList[0])
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissionList[1])
                == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(camera, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        } else {
            // If either permission may be explained, an explanatory dialog is shown before the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[1])) {

                AlertDialog.Builder groupPermissionDialog = new AlertDialog.Builder(getActivity());
                TextView mTitle = new TextView(getActivity());
                mTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                mTitle.setTextSize(18);
                mTitle.setPadding(60, 50, 0, 0);

                groupPermissionDialog.setCustomTitle(mTitle);

                // Explain the permissions that still need a rationale
                final String deniedMessage;
                // deniedMessage is final so that the DENY handler below can use it. Its text
                // depends on which of the two permissions has no rationale.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[0])) {
                    groupPermissionDialog.setMessage(Html.fromHtml("<b>Storage</b>" +
                            "<br/>This lets Parkview Residents storage and access information like photos on your phone and its SD card."));
                    deniedMessage = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[1])) {
                    groupPermissionDialog.setMessage(Html.fromHtml("<b>Camera</b>" +
                            "<br/>This lets you use your camera inside of Parkview Residents<br/>"));
                    deniedMessage = "You denied camera access";
                } else {
                    groupPermissionDialog.setMessage(Html.fromHtml("<b>Camera</b>" +
                            "<br/>This lets you use your camera inside of Parkview Residents" +
                            "<br/><b>Storage</b>" +
                            "<br/>This lets Parkview Residents storage and access information like photos on your phone and its SD card."));
                    deniedMessage = "You denied camera and storage access";
                }

                groupPermissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Asks for both permissions with code 100, which
                        // onRequestPermissionsResult handles.
                        requestPermissions(permissionList, 100);
                    }
                });

                groupPermissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), deniedMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                groupPermissionDialog.show();

            } else if (permissionPrefs.getBoolean(permissionList[0], false)) {

                AlertDialog.Builder groupPermissionDialog = new AlertDialog.Builder(getActivity());
                TextView mTitle = new TextView(getActivity());
                mTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                mTitle.setTextSize(18);
                mTitle.setPadding(60, 50, 0, 0);

                groupPermissionDialog.setCustomTitle(mTitle);
                groupPermissionDialog.setMessage(Html.fromHtml("<b>Camera</b>" +
                        "<br/>This lets you use your camera inside of Parkview Residents" +
                        "<br/><b>Storage</b>" +
                        "<br/>This lets Parkview Residents storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                groupPermissionDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Set before leaving the app, so that onResume can open the camera when
                        // the user comes back with the permission granted.
                        settingsReturnPending = true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 101 comes back through onActivityResult, which checks camera
                        // permission again.
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                groupPermissionDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                groupPermissionDialog.show();

            } else {
                // On the first attempt there is no rationale and no record of asking, so the
                // system request is made directly.
                requestPermissions(permissionList, 100);
            }

            // Marks the camera as asked on every path where permission was missing, including
            // before the user has answered.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissionList[0], true);
            editor.commit();
        }
    }

    /**
     * Follows the same steps as takePhoto but for storage only. It uses code 102 for the request
     * and 103 for the settings round trip, and sets no pending flag for onResume.
     */
    public void pickPhotoFromGallery() {
        // Pick photo
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), permissionList[1])
                == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(pickPhotoIntent, 2);
            CommonUtilities.isMenuOpen = true;

        } else {
            // Shows the storage explanation when the system says a rationale is due.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[1])) {

                AlertDialog.Builder groupPermissionDialog = new AlertDialog.Builder(getActivity());
                TextView mTitle = new TextView(getActivity());
                mTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                mTitle.setTextSize(18);
                mTitle.setPadding(60, 50, 0, 0);

                groupPermissionDialog.setCustomTitle(mTitle);
                groupPermissionDialog.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets Parkview Residents storage and access information like photos on your phone and its SD card."));

                groupPermissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });

                groupPermissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                groupPermissionDialog.show();

            } else if (permissionPrefs.getBoolean(permissionList[1], false)) {

                AlertDialog.Builder groupPermissionDialog = new AlertDialog.Builder(getActivity());
                TextView mTitle = new TextView(getActivity());
                mTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                mTitle.setTextSize(18);
                mTitle.setPadding(60, 50, 0, 0);

                groupPermissionDialog.setCustomTitle(mTitle);
                groupPermissionDialog.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets Parkview Residents storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                groupPermissionDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 comes back through onActivityResult, which opens the gallery if
                        // storage is now granted.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                groupPermissionDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                groupPermissionDialog.show();

            } else {
                // On a first attempt the storage request goes straight to the system with code
                // 102.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Records that storage was asked for, which switches later refusals to the settings
            // dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissionList[1], true);
            editor.commit();
        }
    }

    /**
     * Code 100 covers the camera flow and code 102 covers the gallery flow. Any other code is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        // An empty result array, for example from an interrupted request, counts as not granted.
        // Otherwise every entry must be granted.
        if (permsRequestCode == 100) {

            // Granted only if there is at least one result and all of them are granted
            boolean permissionsGranted = grantResults.length > 0;
            for (int x = 0; x < grantResults.length; x++) {
                if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }

            // When granted, the camera opens with the file name from takePhoto's timestamp. When
            // not, the camera explanation takes priority over the storage one.
            if (permissionsGranted) {
                startPhotoIntent(1);
            } else {
                // Check if we should show an explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    // Show an explanation to the user
                    /** AlertDialog Builder */
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    /** Custom TextView */
                    TextView mTitle = new TextView(getActivity());
                    // This dialog's ALLOW button asks again for the camera only under code 100.
                    // The result then has one entry, so granting the camera alone opens it.
                    mTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    mTitle.setTextSize(18);
                    mTitle.setPadding(60, 50, 0, 0);

                    /** Setting Dialog Title */
                    alertDialog.setCustomTitle(mTitle);

                    /** Setting Dialog Message */
                    alertDialog.setMessage("This lets you use your camera inside of Parkview Residents");

                    /** On pressing confirm button */
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                        }
                    });

                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    /** AlertDialog Builder */
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    /** Custom TextView */
                    TextView mTitle = new TextView(getActivity());
                    // The storage explanation is reached only when the camera needs no rationale.
                    // Its ALLOW button switches to code 102, which leads to the gallery.
                    mTitle.setText(getResources().getString(
                            R.string.txt_allow_ineighbour_storage));
                    mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    mTitle.setTextSize(18);
                    mTitle.setPadding(60, 50, 0, 0);

                    /** Setting Dialog Title */
                    alertDialog.setCustomTitle(mTitle);

                    /** Setting Dialog Message */
                    alertDialog.setMessage("This lets Parkview Residents store and access information like photos on your phone and its SD card.");

                    /** On pressing confirm button */
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else {
                    // Neither permission can be explained any more, so only a short notice is
                    // shown.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (permsRequestCode == 102) {

            // Code 102 asks for storage alone, so only the first result is checked. On success the
            // gallery picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotoIntent(2);
            } else {
                // Check if we should show an explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    /** AlertDialog Builder */
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    /** Custom TextView */
                    TextView mTitle = new TextView(getActivity());
                    // The same storage explanation as in the code 100 path. Its ALLOW button
                    // repeats the 102 request, so the user can be asked again.
                    mTitle.setText(getResources().getString(
                            R.string.txt_allow_ineighbour_storage));
                    mTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    mTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    mTitle.setTextSize(18);
                    mTitle.setPadding(60, 50, 0, 0);

                    /** Setting Dialog Title */
                    alertDialog.setCustomTitle(mTitle);

                    /** Setting Dialog Message */
                    alertDialog.setMessage("This lets Parkview Residents store and access information like photos on your phone and its SD card.");

                    /** On pressing confirm button */
                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else {
                    // Storage can no longer be explained here, so a longer notice is shown and
                    // nothing is opened.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
