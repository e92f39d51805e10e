/*
 * Lets a visitor enter an activation code, checks it locally, then verifies it with the web
 * service in a background task. Tapping activate needs a non-empty code, a network connection and
 * a passing device check before ActivationTask starts. The task sends the action name and code,
 * then copies the response into fragment fields that onPostExecute reads on the main thread. On
 * success this fragment is hidden and one of three follow-up fragments is added to the back stack,
 * chosen by the returned email and exist flag; on failure an error dialog is shown for some error
 * codes.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorActivationFragment extends Fragment {
    /**
     * Sent as sAction with every request; no path in this class assigns it another value.
     */
    private String actionName = "getActivationCode";
    private String activationCode;
    private LinearLayout rootLayout;
    private EditText activationCodeField;
    private Button activateButton;
    private ImageButton backButton;
    /**
     * One params instance per fragment, so every ActivationTask started here fills this same
     * object.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written on the background thread in doInBackground and read in onPostExecute; AsyncTask runs
     * the two in that order, so the UI step sees the values.
     */
    HashMap<String, Object> responseMap;
    JSONObject responseJson;
    Boolean success;
    /**
     * Filled from the data object of a successful response, except belongsTo, which comes only
     * from the reason of a NOT_BELONGS failure.
     */
    private String companyId, propertyId, occupancy, ownerName, ownerEmail, ownerMobile, exist, belongsTo;
    /**
     * Error code from a failed response, compared in onPostExecute.
     */
    private String error;
    private AlertDialog alertDialog;
    SessionManager session;
    ProgressDialog progressDialog;

    /**
     * Requires bindViews to have run first, because each listener is attached to a field that
     * bindViews fills.
     */
    public void setListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so normal handling continues after
                // the keyboard is hidden.
                return false;
            }
        });

        activationCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard once the code field loses focus, for example when another
                // view takes it.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                activationCodeField.setError(null);

                // Store values at the time of the activation attempt
                activationCode = activationCodeField.getText().toString();

                progressDialog = new ProgressDialog(getActivity());

                boolean cancel = false;
                View focusView = null;


                // The only local check is emptiness: a code of a single space passes, because
                // TextUtils.isEmpty tests only for null or zero length.
                if (TextUtils.isEmpty(activationCode)) {
                    // Wraps the required-field message in a serif font tag, so the error popup
                    // renders in that face.
                    activationCodeField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = activationCodeField;
                    cancel = true;
                }


                // cancel is true only when the code is empty, and then focusView is the code
                // field, so requestFocus always has a view.
                if (cancel) {
                    // There was an error; don't attempt activation and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else {

                    // Network is checked first, then the device check; the task starts only when
                    // both pass, otherwise a dialog names the failure.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        if (CommonUtilities.isDeviceCheckPassed()) {
                            new ActivationTask(actionName, activationCode).execute();
                            // execute returns at once, so the shared logged-in flag is cleared
                            // before the request's result is known.
                            CommonUtilities.isLoggedInFlag = false;
                        } else {
                            // Dismisses any progress dialog CommonUtilities may be showing before
                            // the failure dialog appears.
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
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops the top back-stack entry of the host activity, returning to the previous
                // screen.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_activation, container, false);
        // Order matters: setListeners reads the fields that bindViews assigns.
        bindViews(v);
        setListeners();
        return v;
    }

    public void bindViews(View v) {
        activateButton = v.findViewById(R.id.btnActivate);
        backButton = v.findViewById(R.id.img_navigate_back);
        activationCodeField = v.findViewById(R.id.edtActivationCode);
        rootLayout = v.findViewById(R.id.ll_activation_page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session helper is built from the host activity; checkLogin and the user-details read
        // run only when the session reports a login.
        session = new SessionManager(getActivity());
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap userDetails = session.getUserDetails();
            String companyId = (String) userDetails.get("companyid");
        }
    }

    /**
     * Shows a non-cancelable dialog built from dialog_common. Only the argument "error", in any
     * letter case, sets the activation-error text and alert icon; any other value keeps the
     * layout's defaults. Any exception while setting them is logged.
     */
    private void showErrorDialog(String pInfo) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setView(dialogView);
        dialog.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button dialogBtn_ok = dialogView.findViewById(R.id.btn_ok);
        TextView dialogTxt = dialogView.findViewById(R.id.tv_msg);
        ImageView dialogImg = dialogView.findViewById(R.id.img_icon);
        try {
            if (pInfo.equalsIgnoreCase("error")) {
                dialogTxt.setText(getResources().getString(R.string.txt_activation_error));
                dialogImg.setImageResource(R.drawable.icon_alert);
            }
        } catch (Exception e) {
            Log.e("VisitorSignUpActivationFragment", "" + e.getMessage());
        }

        // Kept in a field so the OK button's listener can dismiss this dialog.
        alertDialog = dialog.create();

        Window window = alertDialog.getWindow();
        // A transparent window background lets the layout's own background set the dialog's
        // visible shape.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        dialogBtn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view; flag 0 adds no extra
        // conditions.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends one activation request off the main thread. onPreExecute shows the loading dialog,
     * doInBackground calls the service and stores the parsed result in the outer fragment's
     * fields, and onPostExecute hides the dialog and then navigates or reports the error.
     */
    private class ActivationTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String code;
        WebServiceClient apiClient = new WebServiceClient();


        ActivationTask(String action, String code) {
            this.action = action;
            this.code = code;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("sCode", code);

            // send runs on this background thread and its reply is read at once, so the thread
            // waits for it.
            responseMap = apiClient.send(requestParams);

            // The success entry is read as text; Boolean.parseBoolean gives true only for "true"
            // in any case, so "1" or "yes" count as failure.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // getString throws JSONException if a key is missing. Fields assigned before
                    // the throw keep their new values, and the rest keep whatever they held
                    // before.
                    responseJson = new JSONObject(responseMap.get("data").toString());
                    companyId = responseJson.getString("companyid");
                    propertyId = responseJson.getString("propertyid");
                    occupancy = responseJson.getString("occupancy");
                    ownerName = responseJson.getString("name");
                    ownerEmail = responseJson.getString("email");
                    ownerMobile = responseJson.getString("mobile");
                    exist = responseJson.getString("exist");
                } catch (JSONException e) {
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFragment", "Fail to catch json data. ");
                }

            } else {
                try {
                    error = responseMap.get("error").toString();
                    // Only a NOT_BELONGS error has its reason parsed; the belongsTo value read
                    // from it decides in onPostExecute whether a dialog appears.
                    if (error.equalsIgnoreCase("NOT_BELONGS")) {
                        responseJson = new JSONObject(responseMap.get("reason").toString());
                        belongsTo = responseJson.getString("belongsTo");
                    }
                } catch (Exception e) {
                    CommonUtilities.dismissProgressDialog();
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFragment", "Fail to catch json data. ");
                }
                CommonUtilities.dismissProgressDialog();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the loading dialog is up before
            // the request goes out.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses the loading dialog before any navigation or error dialog.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                // There are three routes. A non-empty email with exist "N" opens
                // ActivationFormFragment, and a non-empty email with any other exist opens
                // EmailRegisteredFragment. An empty email opens VisitorEmailValidationFragment
                // whatever exist holds, and its bundle has no OWNER_EMAIL.
                if (!ownerEmail.isEmpty()) {
                    if (exist.equalsIgnoreCase("N")) {

                        Fragment fragment = new ActivationFormFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("COMPANY_ID", companyId);
                        bundle.putString("PROPERTY_ID", propertyId);
                        bundle.putString("OCCUPANCY", occupancy);
                        bundle.putString("OWNER_NAME", ownerName);
                        bundle.putString("OWNER_EMAIL", ownerEmail);
                        bundle.putString("OWNER_MOBILE", ownerMobile);
                        fragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Hiding rather than replacing keeps this fragment and its entered code
                        // alive; popping this back-stack entry undoes the add and shows it again.
                        fragmentTransaction.hide(VisitorActivationFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        // Names the back-stack entry, so it can be popped by this name.
                        fragmentTransaction.addToBackStack("VisitorSignUpActivationFragment");
                        fragmentTransaction.commit();
                    } else {
                        Fragment fragment = new EmailRegisteredFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("COMPANY_ID", companyId);
                        bundle.putString("PROPERTY_ID", propertyId);
                        bundle.putString("OCCUPANCY", occupancy);
                        bundle.putString("OWNER_EMAIL", ownerEmail);
                        bundle.putString("OWNER_NAME", ownerName);
                        bundle.putString("OWNER_MOBILE", ownerMobile);
                        fragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(VisitorActivationFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("VisitorSignUpEmailRegisteredFragment");
                        fragmentTransaction.commit();
                    }
                } else {
                    Fragment fragment = new VisitorEmailValidationFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("COMPANY_ID", companyId);
                    bundle.putString("PROPERTY_ID", propertyId);
                    bundle.putString("OCCUPANCY", occupancy);
                    bundle.putString("OWNER_NAME", ownerName);
                    bundle.putString("OWNER_MOBILE", ownerMobile);
                    fragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(VisitorActivationFragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("VisitorSignUpEmailRegisteredFragment");
                    fragmentTransaction.commit();
                }
            } else {
                // For NOT_BELONGS, the dialog appears only when belongsTo matches one specific
                // value, and any other belongsTo shows nothing. Every other error code shows the
                // activation error dialog.
                if (error.equalsIgnoreCase("NOT_BELONGS")) {
                    if (belongsTo.equalsIgnoreCase("IOI")) {
                        showErrorDialog("error");
                    }
                } else {
                    showErrorDialog("error");
                    Log.d("VisitorSignUpActivationFragment", "Error that does not return error message. ");
                }
            }
        }
    }

}
