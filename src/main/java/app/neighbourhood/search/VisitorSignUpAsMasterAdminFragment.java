/*
 * Runs a sign-up form that registers an email and password against a neighbourhood. For a new
 * neighbourhood it sends a name and country; for an existing one it sends the company id received
 * in the fragment arguments. onCreate reads fragmentFrom and its related arguments before
 * onCreateView binds views and listeners, so that mode is fixed before the form is filled.
 * Submitting validates the fields in a fixed order, hashes the password and starts one of two
 * AsyncTasks chosen by fragmentFrom. Both tasks fill the shared requestParams and store response,
 * success and errorMessage in fragment fields. On the UI thread they then either swap the form for
 * the success layout or mark the field named by a known server error.
 */
package app.neighbourhood.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import c.j.a.model.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VisitorSignUpAsMasterAdminFragment extends Fragment {

    private RelativeLayout successLayout;
    private TextView titleText;
    private ImageButton navigateBackButton;
    private ImageButton infoButton;
    private ImageButton helpButton;
    private Button submitButton;
    private Button backButton;

    private EditText emailField;
    private EditText confirmEmailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText neighbourhoodNameField;
    private SearchableSpinner countrySpinner;

    private String email;
    private String confirmEmail;
    private String password;
    private String confirmPassword;
    private String neighbourhoodName;
    private String country;
    private String searchInput;

    /**
     * Kept as a field so the OK button listener created in showDialog can dismiss the dialog it
     * belongs to; each showDialog call replaces it.
     */
    private AlertDialog dialog;

    SessionManager sessionManager;

    private ScrollView scrollView;
    private LinearLayout visitorLayout;

    private int companyId;
    /**
     * Sent as sAction: the first by CreateNeighbourhoodTask for a new neighbourhood, the second by
     * JoinNeighbourhoodTask for an existing company id.
     */
    private String neighbourhoodSignupAction = "signupNeighbourhood";
    private String addedNeighbourhoodSignupAction = "signupAddedNeighbourhood";

    /**
     * Created once with the fragment rather than per submit; each task writes its own keys into
     * this object before sending it.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written by a task's doInBackground and read in its onPostExecute; AsyncTask runs
     * onPostExecute after doInBackground returns, so the UI thread sees the values of the finished
     * request.
     */
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;

    /**
     * Both default to empty so that, with no arguments, the equalsIgnoreCase checks in bindViews
     * and the submit handler match neither mode.
     */
    private String companyName = "";
    private String fragmentFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set user session
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.c()) {
            sessionManager.a();
            String companyId = (String) sessionManager.b().get("companyid");
        }

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // FRAGMENT_FROM selects the mode for the whole fragment: it decides what bindViews
            // puts in the name field and which task the submit handler starts.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
                // VISIT_COMPANY_ID arrives as a string and must hold a decimal integer, e.g. "42"
                // gives 42; Integer.parseInt throws NumberFormatException otherwise. This id is
                // what JoinNeighbourhoodTask sends as iCompanyId.
                companyId = Integer.parseInt(bundle.getString("VISIT_COMPANY_ID"));
                companyName = bundle.getString("VISIT_COMPANY_NAME");
            }

            if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                // The search text becomes the suggested neighbourhood name when bindViews runs.
                searchInput = bundle.getString("input_search");
                String fragmentBefore = bundle.getString("fragment_before");
            }
        }

        Log.d("VisitorSignUpAsMasterAdminFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_visitor_neighbourhood_signup, container, false);

        // bindViews must run first, since bindListeners attaches handlers to the fields it looks
        // up.
        bindViews(rootView);
        bindListeners();

        return rootView;
    }

    /**
     * Looks up every view from the inflated layout and sets the starting state, with the form
     * visible and the success layout hidden; the tasks reverse that state on success.
     */
    public void bindViews(View v) {
        titleText = (TextView) v.findViewById(R.id.tv_sn_fragment_name);
        navigateBackButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        infoButton = (ImageButton) v.findViewById(R.id.img_info);
        helpButton = (ImageButton) v.findViewById(R.id.img_help);
        countrySpinner = (SearchableSpinner) v.findViewById(R.id.spin_country);

        submitButton = (Button) v.findViewById(R.id.btn_submit);
        backButton = (Button) v.findViewById(R.id.btn_back);

        emailField = (EditText) v.findViewById(R.id.edt_login_email);
        confirmEmailField = (EditText) v.findViewById(R.id.edt_confirm_email);
        passwordField = (EditText) v.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) v.findViewById(R.id.edt_confirm_password);
        neighbourhoodNameField = (EditText) v.findViewById(R.id.edt_neighbourhood_name);
        successLayout = (RelativeLayout) v.findViewById(R.id.rl_signup_success);

        scrollView = (ScrollView) v.findViewById(R.id.sv_nb_signup);
        visitorLayout = (LinearLayout) v.findViewById(R.id.ll_visitor);

        titleText.setText(getResources().getString(R.string.txt_neighbourhood_signup));
        successLayout.setVisibility(RelativeLayout.GONE);
        scrollView.setVisibility(ScrollView.VISIBLE);

        // Joining an existing company fixes the name to the one received and disables editing,
        // since the join request sends only the id. Coming from search pre-fills the typed query
        // but leaves it editable. Any other fragmentFrom leaves the field as the layout defines
        // it.
        if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
            neighbourhoodNameField.setText(companyName);
            neighbourhoodNameField.setEnabled(false);
        } else if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            neighbourhoodNameField.setText(searchInput);
            neighbourhoodNameField.setEnabled(true);
        }

        // The field starts masked; the eye toggle in bindListeners compares against this exact
        // type value to decide which way to switch.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        populateCountrySpinner();
    }

    /**
     * Builds the country list from the local database with Malaysia first, wires selection
     * styling, and installs an adapter that hides position 0 in the drop-down.
     */
    public void populateCountrySpinner() {
        DatabaseHelper db = new DatabaseHelper(getActivity());

        List<KeyValue> allData = db.getCountries();

        List<String> countriesList = new ArrayList<>();

        // Position 0 is the spinner's initial selection. The adapter below gives this row no
        // visible drop-down entry, and the duplicate pass keeps this copy while removing any later
        // Malaysia row from the database.
        countriesList.add("Malaysia");

        // Each database row contributes its key to the list.
        for (KeyValue delegate : allData) {
            String key = delegate.getValue();
            String category = delegate.getKey();

            if (key.trim().equals("")) {
                countriesList.add(category);
            } else {
                countriesList.add(category);
            }
        }

        // Remove duplicate entries
        for (int i = 0; i < countriesList.size(); i++) {
            for (int j = i + 1; j < countriesList.size(); j++) {
                if (countriesList.get(i).equals(countriesList.get(j))) {
                    countriesList.remove(j--);
                }
            }
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedText = (TextView) view;
                // getDimension returns pixels, hence COMPLEX_UNIT_PX below. The selected view can
                // be null, so it is checked before restyling.
                float size = getResources().getDimension(R.dimen.common_font_size);

                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, countriesList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Hide the first item in the drop-down list
                View mView;
                // Position 0 gets a zero-height TextView marked GONE, so the default item takes no
                // space in the list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    mView = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // Passing null instead of convertView makes the adapter inflate a fresh row,
                    // so the hidden placeholder from position 0 is never recycled into a visible
                    // row.
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false); // set to false to remove the scrollbar

                return mView;
            }
        };

        // Drop-down rows use the platform layout, while the closed spinner uses
        // simple_spinner_item2.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(dataAdapter);

        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
    }

    public void bindListeners() {
        // Touching the background hides the keyboard when the touched view has focus. Returning
        // false lets the layout and scroll view still handle the touch.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.hasFocus())
                        hideKeyboard(v);

                    return false;
                }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus())
                    hideKeyboard(v);

                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        confirmEmailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        neighbourhoodNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The tap is handled on ACTION_UP only. Index 2 of getCompoundDrawables is the
                // right-hand drawable, and a raw X at or beyond the field's right edge minus that
                // drawable's width counts as a tap on the eye icon. getBounds is called on it
                // directly, so the field needs a right drawable set.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final int DRAWABLE_RIGHT = 2;
                    if (event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Switches both password fields together between masked and visible and
                        // swaps the eye icon. The else-if matches only the visible value set here,
                        // so each tap alternates between the two states.
                        if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);
                        } else if (passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);
                        }
                    }
                }
                // Returning false lets the EditText still process the touch, e.g. to place the
                // cursor.
                return false;
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // The indicator on the confirm field turns green when both fields hold the same
                // non-empty text and gray otherwise. Example: password "abc12345" with confirm
                // "abc1234" stays gray until the last character is typed.
                if(s.toString().equals(confirmPasswordField.getText().toString()) && !s.equals("") && !confirmPasswordField.getText().toString().equals(""))
                {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                }
                else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Mirrors the password watcher, so the indicator updates whichever of the two fields is
        // edited.
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);


                if(s.toString().equals(passwordField.getText().toString()) && !s.equals("") && !passwordField.getText().toString().equals(""))
                {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                }
                else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverts the most recent back-stack transaction of the activity's fragment
                // manager.
                getActivity()
                        .getSupportFragmentManager()
                        .popBackStack();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info and help buttons open fixed-text dialogs; the empty message is unused
                // for these types.
                showDialog("info", "");
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("help", "");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears errors left by an earlier attempt before the fields are checked again.
                emailField.setError(null);
                confirmEmailField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);
                neighbourhoodNameField.setError(null);

                email = emailField.getText().toString();
                confirmEmail = confirmEmailField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                neighbourhoodName = neighbourhoodNameField.getText().toString();
                // getSelectedItem is the displayed string, so an untouched spinner submits its
                // initial selection, "Malaysia".
                country = countrySpinner.getSelectedItem().toString();

                Log.d("VisitorSignUpAsMasterAdminFragment", "country: " + country);

                // cancel and nb_cancel mark an invalid text field, cancel1 a missing country
                boolean cancel = false;
                boolean nb_cancel = false;
                boolean cancel1 = false;
                View focusView = null;

                // The else-if chain reports only the first failing rule: email, confirm email,
                // password, confirm password, country, neighbourhood name, email formats, email
                // match, password match, then strength. Example: an empty confirm password
                // together with a malformed email shows only the confirm password error.
                if (TextUtils.isEmpty(email)) {
                    emailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = emailField;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmEmail)) {
                    confirmEmailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = confirmEmailField;
                    cancel = true;
                } else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = passwordField;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if (country == ""){
                    focusView = countrySpinner;
                    cancel1 = true;
                }  else if (TextUtils.isEmpty(neighbourhoodName)) {
                    neighbourhoodNameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = neighbourhoodNameField;
                    nb_cancel = true;
                } else if (!CommonUtilities.isValidEmail(email)) {
                    emailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_invalid_email) + "</font>"));
                    focusView = emailField;
                    nb_cancel = true;
                } else if (!CommonUtilities.isValidEmail(confirmEmail)) {
                    confirmEmailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_invalid_email) + "</font>"));
                    focusView = confirmEmailField;
                    nb_cancel = true;
                } else if (!email.equals(confirmEmail)) {
                    confirmEmailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_email_no_match) + "</font>"));
                    focusView = confirmEmailField;
                    nb_cancel = true;
                } else if (!password.equals(confirmPassword)) {
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_password_not_match) + "</font>"));
                    focusView = confirmPasswordField;
                    nb_cancel = true;
                } else if (!CommonUtilities.isStrongPassword(password) || password.length() < 8) {
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_password_requirement) + "</font>"));
                    focusView = confirmPasswordField;
                    nb_cancel = true;
                }

                // Reached only when every check passed. Both tasks receive the md5Hex digest of
                // the password, never the typed text.
                if (!nb_cancel && !cancel && !cancel1) {
                    String hashedPassword = CommonUtilities.md5Hex(password);

                    // From search, the request creates a new neighbourhood with name and country.
                    // From NeighbourhoodNotReadyResponseFragment, it joins companyId and sends
                    // neither name nor country. Any other fragmentFrom value sends nothing.
                    if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                        // Network and device checks gate the request. When either fails, a dialog
                        // explains it instead, after dismissing any progress dialog still showing.
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCheckPassed()) {
                                new CreateNeighbourhoodTask(neighbourhoodSignupAction, email, hashedPassword, neighbourhoodName, country).execute();
                                // The flag is cleared right after execute returns, before the task
                                // has finished and whatever its outcome.
                                CommonUtilities.isLoggedInFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String errorMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                        }
                    } else if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCheckPassed()) {
                                new JoinNeighbourhoodTask(addedNeighbourhoodSignupAction, companyId, email, hashedPassword).execute();
                                CommonUtilities.isLoggedInFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String errorMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
                        }
                    }
                } else if (cancel || nb_cancel) {
                    focusView.requestFocus();
                } else if (cancel1) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides this fragment rather than removing it and adds a
                // SearchNeighbourhoodFragment on top, with FRAGMENT_FROM naming this screen.
                // Popping the back-stack entry removes the search fragment and shows this form
                // again with its entered text.
                Fragment fragment = new SearchNeighbourhoodFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();

                args.putString("FRAGMENT_FROM", "VisitorSignUpAsMasterAdminFragment");
                fragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(VisitorSignUpAsMasterAdminFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("VisitorSignUpAsMasterAdminFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Fills the common dialog layout for one of three types. "info" and "help" use fixed strings
     * and icons, "error" shows the given message, and any other type leaves the layout's defaults.
     * The dialog is not cancelable, so only the OK button closes it.
     */
    private void showDialog(String type, String message)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button confirmButton = (Button) promptView.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) promptView.findViewById(R.id.img_icon);

        // A failure while setting the text or icon is logged, and the dialog is still created and
        // shown.
        try {
            if (type.equalsIgnoreCase("info"))
            {
                messageText.setText(getResources().getString(R.string.txt_visitor_signup_desc));
                icon.setImageResource(R.drawable.icon_alert);
            }
            else if (type.equalsIgnoreCase("help"))
            {
                messageText.setText(getResources().getString(R.string.txt_password_guidance));
                icon.setImageResource(R.drawable.icn_question_black);
            }
            else if (type.equalsIgnoreCase("error"))
            {
                messageText.setText(message);
                icon.setImageResource(R.drawable.icn_error);
            }
        } catch (Exception ex)
        {
            Log.e("VisitorSignUpAsMasterAdminFragment", "" + ex.getMessage());
        }

        // create an alert dialog
        dialog = alertDialogBuilder.create();
        // With a transparent window background, only the inflated layout's own background is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener is attached after show and reads the dialog field this call has just set.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view, found through its
        // window token.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends a new-neighbourhood sign-up. The constructor takes email, password, companyName,
     * country, and the submit handler passes the neighbourhood name in the companyName slot.
     */
    private class CreateNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String companyName;
        private final String email;
        private final String password;
        private final String country;

        CreateNeighbourhoodTask(String action, String email, String password, String companyName, String country) {
            this.action = action;
            this.companyName = companyName;
            this.email = email;
            this.password = password;
            this.country = country;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // sCompanyName and sCompanyCountry carry the neighbourhood name and selected country;
            // sPassword is the hex digest passed in.
            requestParams.putString("sAction", action);
            requestParams.putString("sCompanyName", companyName);
            requestParams.putString("sEmail", email);
            requestParams.putString("sPassword", password);
            requestParams.putString("sCompanyCountry", country);
            response = apiClient.send(requestParams);
            // The response must contain a "success" entry, since toString is called on it
            // directly. Boolean.parseBoolean gives true only for "true" in any letter case.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("VisitorSignUpAsMasterAdminFragment", "Couldn't get any data from the url");
                // On failure the "error" entry is read the same way and kept for onPostExecute.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request; onPostExecute dismisses this progress
            // dialog.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Success hides the form and info button and shows the success layout. On failure only
            // the two exact server messages below become a field error with focus. Any other
            // message leaves the form unchanged apart from the dismissed progress dialog.
            if (success) {
                scrollView.setVisibility(ScrollView.GONE);
                infoButton.setVisibility(ImageButton.GONE);
                successLayout.setVisibility(RelativeLayout.VISIBLE);
                emailField.setError(null);
                neighbourhoodNameField.setError(null);
            } else {
                if (errorMessage.equals("Neighbourhood name already exist.")) {
                    neighbourhoodNameField.setError(errorMessage);
                    neighbourhoodNameField.requestFocus();
                } else if (errorMessage.equals("Email already exist.")) {
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                }
            }
        }
    }

    /**
     * Same flow as CreateNeighbourhoodTask, but for an existing neighbourhood: it sends the
     * company id with putInt and no name or country.
     */
    private class JoinNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final int companyId;
        private final String email;
        private final String password;

        JoinNeighbourhoodTask(String action, int companyId, String email, String password) {
            this.action = action;
            this.companyId = companyId;
            this.email = email;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            // companyId is the value parsed from VISIT_COMPANY_ID in onCreate.
            requestParams.putInt("iCompanyId", companyId);
            requestParams.putString("sEmail", email);
            requestParams.putString("sPassword", password);
            response = apiClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("VisitorSignUpAsMasterAdminFragment", "Couldn't get any data from the url");
                errorMessage = response.get("error").toString();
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
            // Handles the result the same way as CreateNeighbourhoodTask's onPostExecute, checking
            // the same two server messages.
            if (success) {
                scrollView.setVisibility(ScrollView.GONE);
                infoButton.setVisibility(ImageButton.GONE);
                successLayout.setVisibility(RelativeLayout.VISIBLE);
                emailField.setError(null);
                neighbourhoodNameField.setError(null);
            } else {
                if (errorMessage.equals("Neighbourhood name already exist.")) {
                    neighbourhoodNameField.setError(errorMessage);
                    neighbourhoodNameField.requestFocus();
                } else if (errorMessage.equals("Email already exist.")) {
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                }
            }
        }
    }
}
