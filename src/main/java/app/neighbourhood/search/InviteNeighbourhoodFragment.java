/*
 * Collects a name, a neighbourhood and a management email, sends them as one web-service request
 * and shows the outcome in a dialog. onCreate reads the arguments that say which screen opened
 * this one, and bindViews uses that to prefill the neighbourhood field and sometimes lock it.
 * setupListeners validates the form on Send and starts InviteTask. InviteTask shows a progress
 * dialog and posts the form on a background thread. It stores the outcome in the fragment's
 * success and errorMessage fields and then, on the main thread, passes it to showResultDialog,
 * whose OK button adds SearchNeighbourhoodFragment above this hidden one.
 */
package app.neighbourhood.search;

import android.app.Activity;
import android.app.AlertDialog;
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

public class InviteNeighbourhoodFragment extends Fragment {

    private TextView titleView;
    private ImageButton backButton;
    SessionManager session;
    private Button sendButton;
    private EditText nameInput;
    private EditText neighbourhoodInput;
    private EditText emailInput;

    /**
     * Text typed on the search screen; it is set only when that screen opened this one, and
     * bindViews copies it into the neighbourhood field.
     */
    private String searchInput;
    private String name;
    private String neighbourhood;
    private String email;

    /**
     * InviteTask writes these on its background thread and reads them in its onPostExecute on the
     * main thread, so these fields carry the request outcome between the two halves of the task.
     * requestParams is one instance reused by every task this fragment starts.
     */
    HashMap<String, Object> responseData;
    private String actionName = "sendInviteNeighbourhood";
    MultipartParams requestParams = new MultipartParams();
    Boolean success;
    String errorMessage;
    /**
     * Both start as "" so that bindViews can compare fromFragment and prefill with companyName
     * when no arguments were passed at all.
     */
    private String fromFragment = "";
    private String companyName = "";

    private LinearLayout rootLayout;
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());

        if (session.isLoggedIn()) {
            session.checkLogin();

            // get user data from session
            HashMap<String, String> user = session.getUserDetails();
            String companyId = user.get("companyid");
        }

        // The FRAGMENT_FROM value decides what is read next. From the not-ready screen it reads
        // the company name, which bindViews shows read-only. From the new search screen it reads
        // the typed search text, which stays editable.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            if (fromFragment.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
                // The second argument keeps companyName at "" when the key is absent from the
                // bundle.
                companyName = bundle.getString("VISIT_COMPANY_NAME", companyName);
            }
            if (fromFragment.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                searchInput = bundle.getString("input_search");
                String residenceGroup = bundle.getString("fragment_before");
            }
        }

        Log.d("VisitorInviteNeighbourhoodFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_visitor_invite_neighbourhood_to_join, container, false);

        // bindViews must run before setupListeners, because the listeners are attached to the
        // views it looks up.
        bindViews(v);
        setupListeners();

        return v;
    }

    public void bindViews(View v) {
        titleView = v.findViewById(R.id.tv_sn_fragment_name);
        backButton = v.findViewById(R.id.img_navigate_back);
        sendButton = v.findViewById(R.id.btn_send);
        nameInput = v.findViewById(R.id.edt_name);
        neighbourhoodInput = v.findViewById(R.id.edt_neighbourhood_name);
        emailInput = v.findViewById(R.id.edt_management_email);
        rootLayout = v.findViewById(R.id.ll_visitor);

        String titleText = getResources().getString(R.string.txt_invite_neighbourhood);
        titleView.setText(titleText);

        // fromFragment is filled from the arguments in onCreate(). With no arguments it stays "", neither
        // branch matches, and the field starts empty and editable.
        if (fromFragment.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")){
            neighbourhoodInput.setText(companyName);
            // Disabled so that the prefilled company name cannot be edited before sending.
            neighbourhoodInput.setEnabled(false);
        }else if (fromFragment.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")){
            neighbourhoodInput.setText(searchInput);
            neighbourhoodInput.setEnabled(true);
        }
    }

    public void setupListeners() {
        // Returns false so the touch is not consumed and still gets the layout's normal handling.
        // The keyboard is hidden only when the root layout itself holds focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top back-stack entry, which returns to whatever screen added this one.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
        });

        // Each of the three input fields hides the soft keyboard when it loses focus, using its
        // own window token.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        neighbourhoodInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Errors from an earlier attempt are cleared first, so only the result of the
                // current check is shown.
                nameInput.setError(null);
                neighbourhoodInput.setError(null);
                emailInput.setError(null);

                name = nameInput.getText().toString();
                neighbourhood = neighbourhoodInput.getText().toString();
                email = emailInput.getText().toString();

                View focusView = null;
                boolean cancel = false;

                //check mandatory field
                if (TextUtils.isEmpty(name)) {
                    // The else-if chain flags only the first empty field in form order. For
                    // example, with name and email both empty, only the name field gets an error
                    // and focus. Only emptiness is checked here, not the email's format.
                    nameInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(neighbourhood)) {
                    neighbourhoodInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = neighbourhoodInput;
                    cancel = true;
                } else if (TextUtils.isEmpty(email)) {
                    emailInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = emailInput;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    // Network availability is checked before the device check. Each failing case
                    // clears any progress dialog still open and shows a message dialog instead of
                    // starting the task.
                    if (CommonUtilities.isNetworkAvailable(InviteNeighbourhoodFragment.this.getActivity())) {
                        if (CommonUtilities.isDeviceCheckPassed()) {
                            // send the invitation.
                            new InviteTask(actionName,
                                    name,
                                    neighbourhood,
                                    email
                            ).execute();
                            // This runs as soon as execute() returns, so it is set before the
                            // request has finished.
                            CommonUtilities.isLoggedInFlag = false;
                        }else {
                            CommonUtilities.dismissProgressDialog();
                            String err = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(InviteNeighbourhoodFragment.this.getActivity(), err, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String err = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(InviteNeighbourhoodFragment.this.getActivity(), err, false);
                    }
                }
            }
        });

    }


    /**
     * The dialog chooses its look from errorMsg alone: "" gives the check icon and the success
     * text, and any other string gives the error icon with that string as the message. It is not
     * cancelable, so the OK button is the only way to close it.
     */
    private void showResultDialog(String errorMsg){
        LayoutInflater inflater = LayoutInflater.from(InviteNeighbourhoodFragment.this.getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(InviteNeighbourhoodFragment.this.getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout root = dialogView.findViewById(R.id.layout_root);
        Button btn = dialogView.findViewById(R.id.btn_ok);
        TextView msg = dialogView.findViewById(R.id.tv_msg);
        ImageView icon = dialogView.findViewById(R.id.img_icon);

        // A failure while setting the icon or text is logged and the dialog is still shown. For
        // example, a null errorMsg throws on equals() and ends up here, leaving the layout's own
        // icon and text.
        try {
            if (errorMsg.equals("")){
                icon.setImageResource(R.drawable.dialog_icon_thick);
                msg.setText(getResources().getString(R.string.txt_invitation_sent_successfully));
            }else{
                icon.setImageResource(R.drawable.icn_error);
                msg.setText(errorMsg);
            }
        }catch (Exception e){
            Log.e("VisitorInviteNeighbourhoodFragment", "" + e.getMessage());
        }

        // Stored in the field so that the OK listener below can dismiss this dialog. The
        // transparent window background leaves only the inflated layout's own background visible.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After dismissing, this adds a SearchNeighbourhoodFragment over this hidden
                // fragment and records the step on the back stack, so Back returns here. Its
                // FRAGMENT_FROM argument names this screen as the caller.
                dialog.dismiss();
                Fragment fragment;

                fragment = new SearchNeighbourhoodFragment();
                FragmentManager fragmentManager = InviteNeighbourhoodFragment.this.getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VisitorInviteNeighbourhoodFragment");
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(InviteNeighbourhoodFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("VisitorInviteNeighbourhoodFragment");
                fragmentTransaction.commit();
            }
        });
    }

    public void hideKeyboard(View v) {
        // Hides the soft keyboard for the window that holds v; the flag value 0 asks for no extra
        // hide conditions.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Carries one send. Its values are fixed at construction from what was read on the click, so
     * later edits to the form do not change a request already under way.
     */
    private class InviteTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String name;
        private final String neighbourhood;
        private final String email;

        WebServiceClient ws = new WebServiceClient();

        InviteTask(String action,
                   String name,
                   String neighbourhood,
                   String email) {
            this.action = action;
            this.name = name;
            this.neighbourhood = neighbourhood;
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // These keys are the request's field names. They are written into the fragment's
            // shared requestParams instance before the send.
            requestParams.putString("sAction", action);
            requestParams.putString("sName", name);
            requestParams.putString("sNeighbourhood", neighbourhood);
            requestParams.putString("sEmail", email);

            responseData = ws.send(requestParams);

            // Boolean.parseBoolean returns true only for "true" in any letter case. For example,
            // "TRUE" gives true, while "1" or "yes" give false and go into the error branch.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            // On failure, the response's error field becomes errorMessage, which onPostExecute
            // passes to the result dialog.
            if (!success) {
                Log.e("VisitorInviteNeighbourhoodFragment", "Couldn't get any data from the url");

                //parse error message
                errorMessage = responseData.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the progress dialog is up while
            // the request is in flight.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed before the result dialog is shown. On success, the
            // empty string selects the success look in showResultDialog.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                InviteNeighbourhoodFragment.this.showResultDialog("");
            } else {
                InviteNeighbourhoodFragment.this.showResultDialog(errorMessage);
            }
        }
    }
}
