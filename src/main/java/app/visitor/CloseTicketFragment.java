/*
 * Shows a screen for closing a ticket, where the user picks whether the owner or a named non-owner
 * is closing it, adds a remark and accepts a disclaimer before submitting. onCreate reads the
 * session and arguments to set the token, the admin flag and the ticket id; onCreateView binds
 * views, attaches listeners and fills the relationship spinner, and those listeners keep the form
 * fields up to date. The submit button checks the inputs, then submitTicket checks the network and
 * starts SubmitCloseTicketTask, which posts the form in the background. On success the task sends
 * two refresh broadcasts and shows a dialog whose OK button either pops the back stack for admins
 * or opens RateReviewFragment for residents.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

public class CloseTicketFragment extends Fragment {

    /*
     * Request Type
     */
    private final String REQUEST_RESIDENT = "RESIDENT";
    private final String REQUEST_ADMIN = "ADMIN";
    /**
     * Values sent as sResidentType; ownerType holds one of these two and starts as the owner value
     * in bindViews.
     */
    private final String PARAM_TYPE_OWNER = "OWNER";
    private final String PARAM_TYPE_NONOWNER = "NONOWNER";
    /**
     * User types read from the session and compared case-insensitively in onCreate to decide
     * isAdmin.
     */
    private final String PARAM_USER_TYPE_STAFF = "STAFF";
    private final String PARAM_USER_TYPE_RESIDENT = "RESIDENT";
    private final String PARAM_USER_TYPE_RESIDENT_OWNER = "RESIDENTOWNER";
    private final String PARAM_USER_TYPE_OWNER = "OWNER";

    /**
     * Used as the log tag, and the same text is passed as fragment_from and as the back stack name
     * when RateReviewFragment is opened.
     */
    private final String FRAGMENT_TAG = "DRCloseTicketFragment";


    /*
     * View
     */
    private View toolbarLayout;
    private ImageButton backButton;
    private LinearLayout rootLayout;
    private LinearLayout nameLayout, relationshipLayout;
    private TextView toolbarTitle;
    private TextView ownerRoleView, nonOwnerRoleView;
    private EditText nameEdit, remarkEdit;
    private Spinner relationshipSpinner;
    private CheckBox disclaimerCheck;
    private ScrollView contentScroll;
    private Button submitButton;

    /**
     * Spinner entries; index 0 is a prompt and maps to an empty relationship, so it can never pass
     * the non-owner check.
     */
    private ArrayList<String> relationships;
    /**
     * Written by the background task and read in onPostExecute; AsyncTask makes the background
     * write visible on the main thread.
     */
    private Boolean isSuccess;

    private String errorMessage;

    private AlertDialog dialog;

    private HashMap<String, Object> response;

    /**
     * Token from the session, copied into each SubmitCloseTicketTask when it is built.
     */
    private String token = "";
    private String userType = "";
    /**
     * Stays false for an empty or unrecognised user type, so such users are handled as residents
     * when the request type is chosen and after success.
     */
    private boolean isAdmin=false;

    /**
     * Form state kept in step by the listeners and read by the submit handler, so the request uses
     * what was on screen at the moment of submitting.
     */
    private String ownerType ="";
    private String residentName ="";
    private String relationship = "";
    private String remarkText = "";
    private boolean disclaimerChecked = false;


    /*
     * Action Key
     */
    private String actionName="addDefectSignature";
    private String ticketId;

    /**
     * Replaced with a new instance on each background run, so parameters from an earlier attempt
     * are not carried over.
     */
    private MultipartParams requestParams = new MultipartParams();

    private SessionManager sessionStore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session class instance
        sessionStore = new SessionManager(getActivity().getApplicationContext());
        // Runs before the session details are read.
        sessionStore.checkLogin();

        // Get user data from session
        HashMap<String,String> user = sessionStore.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        String userId = user.get("userid");
        String userName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d(FRAGMENT_TAG, "usertype: " + userType);

        // Resident and resident-owner users get false, staff and owner users get true; any other
        // value leaves the default false.
        if (!TextUtils.isEmpty(userType)) {
            // Check whether current user is admin or resident
            if (userType.equalsIgnoreCase(PARAM_USER_TYPE_RESIDENT)
                    || userType.equalsIgnoreCase(PARAM_USER_TYPE_RESIDENT_OWNER)) {
                isAdmin=false;
            }
            else if (userType.equalsIgnoreCase(PARAM_USER_TYPE_STAFF)
                    || userType.equalsIgnoreCase(PARAM_USER_TYPE_OWNER)){
                isAdmin=true;
            }
        }

        Bundle bundle = getArguments();

        // Without arguments ticketId stays null and is still passed to the task on submit.
        if (bundle != null) {
            bundle.getString("fragment_from");
            // Ticket ID retrieved from bundle
            ticketId = bundle.getString("ticket_id");

            Log.d(FRAGMENT_TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_close_ticket,
                container,
                false);

        // bindViews must run first, because setupListeners and setupRelationshipSpinner use the
        // view fields it sets.
        bindViews(view);
        setupListeners();
        setupRelationshipSpinner();

        return view;
    }

    private void hideKeyboard(View view){
        // Hides the soft keyboard for the window holding the given view, using that view's window
        // token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    private void bindViews(View view){
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = view.findViewById(R.id.ll_root);
        nameLayout = view.findViewById(R.id.ll_name);
        relationshipLayout = view.findViewById(R.id.ll_relationship);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        ownerRoleView = view.findViewById(R.id.tv_role_owner);
        nonOwnerRoleView = view.findViewById(R.id.tv_role_non_unit_owner);
        TextView disclaimerView = view.findViewById(R.id.tv_disclaimer);
        nameEdit = view.findViewById(R.id.edt_name);
        remarkEdit = view.findViewById(R.id.edt_remark);
        relationshipSpinner = view.findViewById(R.id.spin_relationship);
        disclaimerCheck = view.findViewById(R.id.cb_disclaimer);
        contentScroll = view.findViewById(R.id.sv_content);
        submitButton = view.findViewById(R.id.btn_submit);

        toolbarTitle.setText(getResources().getString(R.string.txt_close_ticket));

        // Initialize the view
        ownerType=PARAM_TYPE_OWNER;
        // Owner is the default choice, so the name and relationship rows start hidden; only the
        // non-owner choice shows them.
        nameLayout.setVisibility(View.GONE);
        relationshipLayout.setVisibility(View.GONE);
    }

    private void setupListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Returning false leaves the touch unconsumed, so the layout still handles it after the
        // keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Same keyboard handling for the scroll view; returning false keeps scrolling working.
        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hides the keyboard whenever the name field loses focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v); //call when focus is changed
                }
            }
        });

        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v); //call when focus is changed
                }
            }
        });

        // Picking owner hides the name and relationship rows and highlights this option blue while
        // greying the other.
        ownerRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ownerType = PARAM_TYPE_OWNER;
                nameLayout.setVisibility(View.GONE);
                relationshipLayout.setVisibility(View.GONE);
                ownerRoleView.setBackground(getResources().getDrawable(R.drawable.button_blue_square));
                nonOwnerRoleView.setBackground(getResources().getDrawable(R.drawable.button_grey_square));
            }
        });

        // Picking non-owner shows the name and relationship rows so they can be filled in, and
        // swaps the highlight.
        nonOwnerRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ownerType = PARAM_TYPE_NONOWNER;
                nameLayout.setVisibility(View.VISIBLE);
                relationshipLayout.setVisibility(View.VISIBLE);
                ownerRoleView.setBackground(getResources().getDrawable(R.drawable.button_grey_square));
                nonOwnerRoleView.setBackground(getResources().getDrawable(R.drawable.button_blue_square));
            }
        });

        disclaimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps disclaimerChecked equal to the box state, which the submit handler reads
                // instead of the view.
                if (isChecked) {
                    disclaimerChecked = true;
                }
                else {
                    disclaimerChecked = false;
                }

                Log.d(FRAGMENT_TAG, "disclaimer checked: " + disclaimerChecked);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier name error first, so a message from a past attempt does not
                // remain after the input is corrected.
                nameEdit.setError(null);
                remarkText = remarkEdit.getText().toString();

                if (remarkText == null) {
                    remarkText = "";
                }

                // NonOwner
                if (ownerType.equals(PARAM_TYPE_NONOWNER)) {
                    residentName = nameEdit.getText().toString();

                    if (TextUtils.isEmpty(residentName)) {
                        nameEdit.setError(getResources().getString(R.string.txt_please_insert_name));
                        nameEdit.requestFocus();
                    }
                    else if (TextUtils.isEmpty(relationship)) {
                        // The relationship is the field value set by the spinner listener, so it
                        // is empty while the prompt entry is selected.
                        relationshipSpinner.requestFocusFromTouch();
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.txt_please_select_relationship),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    else {
                        if (!disclaimerChecked) {
                            disclaimerCheck.requestFocusFromTouch();
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.txt_please_mark_disclaimer_message),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            submitTicket();
                        }
                    }
                }
                // Owner
                else {
                    // The owner path sends an empty name and only needs the disclaimer to be
                    // checked.
                    residentName = "";
                    if (!disclaimerChecked) {
                        disclaimerCheck.requestFocusFromTouch();
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.txt_please_mark_disclaimer_message),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        submitTicket();
                    }
                }
            }
        });
    }

    /**
     * Builds the list with the prompt first, records each selection into relationship, then
     * attaches the adapter and selects index 0.
     */
    private void setupRelationshipSpinner(){
        relationships = new ArrayList<>();

        relationships.add(getResources().getString(R.string.txt_please_select));
        relationships.add(getResources().getString(R.string.txt_family));
        relationships.add(getResources().getString(R.string.txt_relative));
        relationships.add(getResources().getString(R.string.txt_friend));
        relationships.add(getResources().getString(R.string.txt_tenant));

        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so it clears relationship instead of storing the
                // prompt text.
                if (position == 0) {
                    relationship = "";
                }
                else {
                    relationship = relationshipSpinner.getSelectedItem().toString();
                }

                Log.d(FRAGMENT_TAG, "selected relationship: " + relationship);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter= new ArrayAdapter<String>(getActivity(),R.layout.spinner_with_front_change,relationships){
        };

        // Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Attach data adapter to spinner
        relationshipSpinner.setAdapter(adapter);

        // Set default value of spinner
        relationshipSpinner.setSelection(0);
    }

    /**
     * Sends the request only when both the network check and the device check pass; otherwise it
     * dismisses any progress dialog and shows a non-dismissing message for the check that failed.
     */
    private void submitTicket(){

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // Copies the current form values into the task, so edits made while the request is
                // running do not change it.
                SubmitCloseTicketTask submitCloseTicketTask = new SubmitCloseTicketTask(actionName, token, ticketId, ownerType, residentName, relationship, remarkText);
                submitCloseTicketTask.execute();

                // Cleared right after the task starts, whatever the request's outcome.
                CommonUtilities.isLoggedInFlag=false;
            }
            // Lost connection to host
            else {
                CommonUtilities.dismissProgressDialog();
                String responseMessage = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showCommonDialog(getActivity(),
                        responseMessage,
                        false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();

            String responseMessage = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showCommonDialog(getActivity(),
                    responseMessage,
                    false);
        }
    }

    /**
     * Runs the close request off the main thread, shows a progress dialog before it and handles
     * the result on the main thread after it.
     */
    private class SubmitCloseTicketTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        /**
         * Fields named token and ticketId here shadow the fragment's fields and hold the values
         * captured when the task was built.
         */
        private final String action, token, ticketId, residentType, name, ownerRelationship, remark, requestType;

        SubmitCloseTicketTask(String action, String token, String ticketId, String type, String name, String relationship, String remark){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.residentType = type;
            this.name=name;
            this.ownerRelationship = relationship;
            // The remark is passed through CommonUtilities.decryptStringAlt before it is stored
            // and sent as sRemark.
            this.remark = CommonUtilities.decryptStringAlt(remark);

            // The request type depends on isAdmin as it stands when the task is built: admin users
            // send the admin type, all others the resident type.
            if (isAdmin) {
                this.requestType=REQUEST_ADMIN;
            }
            else {
                this.requestType=REQUEST_RESIDENT;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds a fresh parameter set with all eight fields, sends it with WebServiceClient,
            // and stores the response into shared fields for onPostExecute.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putString("sType", requestType);
            requestParams.putString("sResidentType", residentType);
            requestParams.putString("sName", name);
            requestParams.putString("sOwnerRelationship", ownerRelationship);
            requestParams.putString("sRemark", remark);

            response = apiClient.send(requestParams);

            // Reads the success flag through its string form, so any value other than a
            // case-insensitive true counts as a failure.
            isSuccess=Boolean.parseBoolean(response.get("success").toString());

            // The error text is stored in errorMessage; the failure path in onPostExecute shows a
            // generic toast instead.
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE",String.valueOf(response));

            if(!isSuccess){
                Log.e(FRAGMENT_TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog on the main thread before the background work starts;
            // onPostExecute closes it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the isAdded check, so the progress dialog closes even when the
            // fragment is no longer attached.
            CommonUtilities.dismissProgressDialog();

            // Skips the UI work when the fragment has been detached while the request was running,
            // since getActivity and getResources need an attached fragment.
            if (isAdded()) {
                if (isSuccess) {
                    // Refresh the defect details page and listing page
                    // Update ticket details page
                    Intent updateTicketDetailsIntent = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
                    // Both broadcasts ask their receivers to reload without showing their own
                    // progress indicators.
                    updateTicketDetailsIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(updateTicketDetailsIntent);

                    // Update report listing page
                    Intent updateTicketListading = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
                    updateTicketListading.putExtra("show_progress", false);
                    getActivity().sendBroadcast(updateTicketListading);

                    // After closing the ticket, show a success dialog
                    showSuccessDialog();

                }
                else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.failed),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    /**
     * Builds the success dialog from the shared dialog layout, and its OK button decides where the
     * user goes next.
     */
    private void showSuccessDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptUserView = layoutInflater.inflate(R.layout.dialog_common,null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(promptUserView);
        // Not cancelable, so the OK button is the only way to leave the dialog and reach the
        // navigation below.
        dialogBuilder.setCancelable(false);

        //Initiate views
        LinearLayout commonRootLayout = promptUserView.findViewById(R.id.layout_root);
        Button okButton = promptUserView.findViewById(R.id.btn_ok);
        TextView commonTitleText= promptUserView.findViewById(R.id.tv_msg);
        ImageView commonIcon= promptUserView.findViewById(R.id.img_icon);

        // Problems setting the icon or message are logged and the dialog is still shown.
        try{
            commonIcon.setImageResource(R.drawable.dialog_icon_thick);

            // setup dialog title
            commonTitleText.setText(getResources().getString(R.string.txt_ticket_has_been_successfully_closed));
        }
        catch (Exception ex){
            Log.e(FRAGMENT_TAG, ""+ex.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets the inflated layout's own background define the
        // dialog's look.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before navigating, so it does not stay open over the
                // next screen.
                dialog.dismiss();

                // Admins go back to the previous page. Residents get RateReviewFragment with the
                // same ticket id and this fragment's tag as fragment_from.
                if (isAdmin) {
                    // Go back to the previous page
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else {
                    // Go to rate and review fragment
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRCloseTicketFragment");
                    bundle.putString("ticket_id", ticketId);
                    Fragment nextFragment = new RateReviewFragment();
                    nextFragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // This fragment is removed and the container contents replaced within one
                    // transaction.
                    ft.remove(CloseTicketFragment.this);
                    ft.replace(R.id.frame_container, nextFragment);
                    // Pressing back from RateReviewFragment reverses this transaction and restores
                    // this screen.
                    ft.addToBackStack("DRCloseTicketFragment");
                    ft.commit();
                }
            }
        });
    }
}
