/*
 * Runs the visitor sign-up form: it collects name, email, mobile number, gender and a confirmed
 * password, checks them when Next is tapped, and asks a web service whether the email is
 * acceptable before moving on. onCreate reads the session and the caller's argument. onCreateView
 * inflates the layout, then calls bindViews and bindListeners, so every view field is set before
 * any listener uses it. The Next handler copies the input into fields that ValidateEmailTask and
 * the success dialog read later. When the reply's success flag is true, the user can go on to
 * ProfileForVisitorSignUpFragment with those values; otherwise an error dialog appears.
 */
package app.visitor;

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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

public class VisitorSignUpFragment extends Fragment {

    SessionManager sessionManager;
    private TextView titleText;
    private ImageButton backButton, helpButton;
    private Spinner genderSpinner;
    private Button nextButton;
    private EditText emailField, nameField, passwordField, confirmPasswordField, mobileField;
    private LinearLayout visitorLayout;
    private ScrollView scrollView;
    private CountryCodePicker countryCodePicker;

    /**
     * Holds the most recently created dialog, whether success or common. Each dialog's buttons
     * dismiss whatever this field points to at the moment of the click.
     */
    private AlertDialog dialog;

    /**
     * ValidateEmailTask writes response and success on its background thread, and onPostExecute
     * reads them on the main thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Sent as sAction with every email check. Nothing in this class reassigns it.
     */
    private String action = "validateEmail";
    /**
     * A snapshot of the form taken at the last Next tap. When the mobile field is non-empty,
     * mobile holds the country-code-prefixed number.
     */
    private String name, email, mobile, password, confirmPassword, gender;
    /**
     * One instance is reused by every ValidateEmailTask, and sAction and sEmail are put into it
     * again on each request.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * Filled by setupGenderSpinner. Index 0 is the placeholder that the drop-down hides.
     */
    private String[] genderOptions = null;

    /**
     * Empty by default and replaced by the FRAGMENT_FROM argument in onCreate. The back button
     * reads it to choose between finishing the activity and popping the back stack.
     */
    private String sourceFragment = "";

    /**
     * Must run after genderSpinner is bound, which is why bindViews calls it last. It builds a
     * three-entry list whose first entry is a prompt rather than a real choice.
     */
    public void setupGenderSpinner() {
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps positions to codes: 1 gives "M" and 2 gives "F". Selecting position 0
                // leaves gender at its previous value, so Next tests the spinner position rather
                // than this field.
                if (i == 1) {
                    gender = "M";
                } else if (i == 2) {
                    gender = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The closed spinner uses the custom spinner_with_front_change layout, while the open list
        // uses the platform drop-down item set below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v;

                // Hide the "please select" placeholder from the drop-down list.
                if (position == 0) {

                    // A zero-height, GONE view makes the placeholder row take no space in the open
                    // list, so only the two real options are visible.
                    TextView tv = new TextView(getContext());

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;

                } else {
                    // Passing null instead of convertView forces a fresh row. A recycled view
                    // could be the hidden placeholder TextView, which would make a real option
                    // invisible.
                    v = super.getDropDownView(position, null, parent);
                }

                // Runs for every row built, so the open list never shows a scroll bar.
                parent.setVerticalScrollBarEnabled(false);

                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        genderSpinner.setAdapter(adapter);
    }

    /**
     * Every view field used by bindListeners and setupGenderSpinner is assigned here, so this must
     * run before either of them.
     */
    public void bindViews(View v) {

        titleText = (TextView) v.findViewById(R.id.tv_sn_fragment_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        helpButton = (ImageButton) v.findViewById(R.id.img_help);
        genderSpinner = (Spinner) v.findViewById(R.id.spin_gender);
        nextButton = (Button) v.findViewById(R.id.btn_next);
        emailField = (EditText) v.findViewById(R.id.edt_email);
        nameField = (EditText) v.findViewById(R.id.edt_name);
        passwordField = (EditText) v.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) v.findViewById(R.id.edt_confirm_password);
        mobileField = (EditText) v.findViewById(R.id.edt_mobile);
        visitorLayout = (LinearLayout) v.findViewById(R.id.ll_visitor);
        scrollView = (ScrollView) v.findViewById(R.id.sv_visitor_signup);
        countryCodePicker = (CountryCodePicker) v.findViewById(R.id.ccp);

        titleText.setText(getResources().getString(R.string.txt_visitor_signup));

        // The password eye toggle compares the input type against exactly this combined value, so
        // a different type set here would stop the first toggle branch from matching.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setupGenderSpinner();

    }

    public void hideKeyboard(View view) {
        // Only the view's window token is used, so any view attached to the form's window can be
        // passed in.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View mView = inflater.inflate(R.layout.fragment_visitor_signup_member, container, false);
        bindViews(mView);
        bindListeners();
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because onCreate runs after the fragment is attached, so getActivity returns
        // the host activity.
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            String companyId = (String) sessionManager.getUserDetails().get("companyid");
        }

        final Bundle bundle = this.getArguments();
        if (bundle != null) {

            // Read only when arguments were supplied; otherwise sourceFragment keeps its empty
            // default.
            sourceFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("VisitorSignUpAsMemberFragment", "bundle: "+ bundle);
        }

    }

    public void bindListeners() {

        // Touching the background hides the keyboard only when the touched container itself has
        // focus. Returning false lets the layout and its children keep handling the touch.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // Same rule as the layout above, applied to the scroll container; returning false keeps
        // scrolling working.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus (b is false). The same pattern
        // repeats for the next four fields.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    hideKeyboard(view);
                }
            }
        });


        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    hideKeyboard(view);
                }
            }
        });

        mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    hideKeyboard(view);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    hideKeyboard(view);
                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    hideKeyboard(view);
                }
            }
        });

        // Only the finger-up event is examined. Returning false lets the field still place the
        // cursor and take focus from the same touch.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    // Touch on the right-hand eye icon toggles password visibility.
                    if (motionEvent.getRawX() >= passwordField.getRight() - passwordField.getCompoundDrawables()[2].getBounds().width()) {


                        // The visibility change is applied to both password fields, but only the
                        // password field's icon changes. Each branch matches only one of the two
                        // exact input-type values this code sets.
                        if(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);
                        }else if(passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);
                        }
                    }
                }
                return false;
            }
        });

        // Both text watchers redraw the icon on the confirm field, so whichever field is edited,
        // the icon reflects the current pair. For example, "abc" with "abc" turns it green, and
        // "abc" with "ab" turns it gray.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Clears the right-hand drawable before one of the two icons is set again.
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // Green needs the texts to match and the confirm text to be non-empty; given the
                // match, both are then non-empty. Two empty fields therefore stay gray.
                if(charSequence.toString().equals(confirmPasswordField.getText().toString()) &&
                        !charSequence.equals("") && !confirmPasswordField.getText().toString().equals("") ) {

                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);

                }else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // The mirror check for edits to the confirm field: green needs a match and a
                // non-empty password text.
                if(charSequence.toString().equals(passwordField.getText().toString()) &&
                        !charSequence.equals("") && !passwordField.getText().toString().equals("") ) {

                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);

                }else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison ignores case. Any other value, including the empty default, pops
                // one entry from the host's back stack instead of finishing the activity.
                if(sourceFragment.equalsIgnoreCase("IAmVisitorSignUpActivity")){
                    getActivity().finish();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommonDialog("help");
            }
        });

        // The checks run as one else-if chain, so only the first failing rule is reported. The
        // order is name, email, mobile, gender, password, confirm password, email format, match,
        // then strength. For example, an empty name with a malformed email shows only the name
        // error.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                nameField.setError(null);
                emailField.setError(null);
                mobileField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);


                // Store values at the time of sign up.
                name = nameField.getText().toString();
                email = emailField.getText().toString();
                mobile = mobileField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                // Starts true, but every branch of the chain below assigns it. spinnerMandatory
                // becomes true only in the gender branch.
                boolean textFieldsMandatory = true;
                boolean spinnerMandatory = false;
                View focusView = null;

                int i = genderSpinner.getSelectedItemPosition();

                if (TextUtils.isEmpty(name)) {
                    nameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameField;
                    textFieldsMandatory = true;
                } else if (TextUtils.isEmpty(email)) {
                    emailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = emailField;
                    textFieldsMandatory = true;
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = mobileField;
                    textFieldsMandatory = true;
                } else if(i == 0){
                    focusView = genderSpinner;
                    spinnerMandatory = true;
                    textFieldsMandatory = false;
                } else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = passwordField;
                    textFieldsMandatory = true;
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = confirmPasswordField;
                    textFieldsMandatory = true;
                } else if (!CommonUtilities.isValidEmail(email)) {
                    emailField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_invalid_email) + "</font>"));
                    focusView = emailField;
                    textFieldsMandatory = true;
                }else if(!password.equals(confirmPassword)){
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_password_not_match) + "</font>"));
                    focusView = confirmPasswordField;
                    textFieldsMandatory = true;
                }else if (!CommonUtilities.isStrongPassword(password) || password.length() < 8) {
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_password_requirement) + "</font>"));
                    focusView = confirmPasswordField;
                    textFieldsMandatory = true;
                } else {
                    textFieldsMandatory = false;
                    spinnerMandatory = false;
                }

                // The prefix is applied before the outcome is known, even when validation failed.
                // Because mobile is re-read from the field on every tap, the code is never
                // doubled: "+44" and "7700900123" give "+447700900123".
                if(!TextUtils.isEmpty(mobile)){
                    String cc = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("VisitorSignUpAsMemberFragment", "cc: " +cc);
                    mobile = cc + mobile;
                }

                // Each branch that sets either flag also sets focusView, so focusView is non-null
                // whenever this line or the toast branch runs.
                if (textFieldsMandatory) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                } else if (spinnerMandatory) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                }  else {


                    // The network check comes first and the device check second. Each failure
                    // closes any progress dialog and shows its own message instead of starting the
                    // request.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCheckPassed()) {

                            // The task copies action and email when it is constructed, so later
                            // edits to the form do not change the request already sent.
                            new ValidateEmailTask(action, email).execute();
                            // Cleared as soon as the task is started, before its result arrives.
                            CommonUtilities.isLoggedInFlag = false;

                        } else {

                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(getActivity(), msg, false);

                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    }
                }

            }
        });

    }

    /**
     * Reuses the add-neighbourhood success layout with its texts replaced: the OK button becomes a
     * back action that only dismisses, and the add button becomes a proceed action that opens the
     * profile step.
     */
    private void showSuccessDialog(){

            final AlertDialog.Builder dialogBuilder;
            View v;
            LayoutInflater factory = LayoutInflater.from(getActivity());
            v = factory.inflate(R.layout.dialog_success_add_neighbourhood, null);
            dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(false);

            Button buttonOk = (Button) v.findViewById(R.id.btn_ok);
            Button buttonAddNew = (Button) v.findViewById(R.id.btn_add_new);
            TextView msg = (TextView) v.findViewById(R.id.tv_msg);
            ImageView img = (ImageView) v.findViewById(R.id.img_icon);
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);

            try {
                // Shows the validated email in bold under the message. email still holds the value
                // from the Next tap that started the request.
                msg.setText(Html.fromHtml(getResources().getString(R.string.txt_valid_email_proceed) + "<br/><br/> <b>" + email + "</b>"));
                img.setImageResource(R.drawable.icn_email_yellow);

                buttonOk.setText(getResources().getString(R.string.txt_action_back));
                buttonAddNew.setText(getResources().getString(R.string.txt_proceed));

            } catch (Exception e) {
                Log.e("VisitorSignUpAsMemberFragment", "" + e.getMessage());
            }
            // The transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog = dialogBuilder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            buttonAddNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    Fragment fragment = new ProfileForVisitorSignUpFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // Passes the form snapshot on under the keys Name, Email, Mobile (with country
                    // code), Sex and Password.
                    Bundle bundle = new Bundle();
                    bundle.putString("Name", name);
                    bundle.putString("Email", email);
                    bundle.putString("Mobile", mobile);
                    bundle.putString("Sex", gender);
                    bundle.putString("Password", password);
                    fragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The fragment is removed and the container is replaced in one transaction.
                    // Adding it to the back stack lets a later pop reverse the transaction and
                    // bring this form back.
                    fragmentTransaction.remove(VisitorSignUpFragment.this);
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("VisitorSignUpAsMemberFragment");
                    fragmentTransaction.commit();
                }
            });

    }

    /**
     * "help" shows the password guidance and "error" shows the email error, both matched ignoring
     * case. Any other type shows the dialog layout's own default text and icon.
     */
    private void showCommonDialog(String type) {

        final AlertDialog.Builder dialogBuilder;
        View v;
        LayoutInflater factory = LayoutInflater.from(getActivity());
        v = factory.inflate(R.layout.dialog_common, null);
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(v);
        dialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);
        Button button = (Button) v.findViewById(R.id.btn_ok);
        TextView msg = (TextView) v.findViewById(R.id.tv_msg);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);

        // Failures while setting the text or icon are logged, and the dialog is still created and
        // shown.
        try {
            if (type.equalsIgnoreCase("help")) {

                msg.setText(getResources().getString(R.string.txt_password_guidance));
                img.setImageResource(R.drawable.ic_question);

            } else if (type.equalsIgnoreCase("error")) {

                msg.setText(getResources().getString(R.string.txt_email_error));
                img.setImageResource(R.drawable.icn_error);

            }
        } catch (Exception e) {
            Log.e("VisitorSignUpAsMemberFragment", "" + e.getMessage());
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    //Validate Email
    private class ValidateEmailTask extends AsyncTask<Void, Void, Void> {
        private final String actionName;
        private final String emailAddress;
        /**
         * A new client is created for each task, and each task is executed only once from the Next
         * handler.
         */
        WebServiceClient api = new WebServiceClient();

        ValidateEmailTask(String action, String email) {
            this.actionName = action;
            this.emailAddress = email;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread, writing into the shared requestParams, response and
            // success fields that onPostExecute reads afterwards.
            requestParams.putString("sAction", actionName);
            requestParams.putString("sEmail", emailAddress);
            response = api.send(requestParams);
            // Boolean.parseBoolean returns true only for the text "true", ignoring case. "TRUE"
            // passes, while "1" or "yes" count as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("VisitorSignUpAsMemberFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the progress dialog is visible for
            // the whole request.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog is closed before either result dialog opens, so the two never
            // overlap.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                showSuccessDialog();

            } else {

                showCommonDialog("error");
            }
        }
    }





}
