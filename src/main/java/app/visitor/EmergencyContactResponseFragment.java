/*
 * Shows an emergency-contact request sent to the signed-in user and lets them accept or reject it.
 * onCreate loads the session token and the request id from the arguments. onCreateView binds the
 * views and, when the network and host are both reachable, starts EmergencyDetailTask. That task's
 * background step fills the resident fields and link token, and its onPostExecute renders them by
 * status code. Accept and reject start ResponseEmergencyTask with status A or R, reusing the link
 * token from the detail load. Both tasks write into the fragment's shared params, responseData and
 * success fields.
 */
package app.visitor;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactResponseFragment extends Fragment {
    private TextView hostNameView, neighbourNameView,unitStreetView,messageView,explanationView;
    private ImageView photoView;
    private ImageButton backButton;
    private SessionManager sessionManager;
    private LinearLayout actionLayout,messageLayout;
    /**
     * actionName is handed to EmergencyDetailTask, which relies on it being this very object to
     * decide whether to parse the reply. token stays empty until onCreate reads the session.
     * status stays null until a detail reply is parsed, and onPostExecute treats null as nothing
     * to show. linkToken comes from the detail reply and is sent back with each accept or reject.
     */
    private String typeId,actionName="getEmergencyContactInfo",token = "", status, linkToken,
            residentId, residentName, residentAddress, residentPhotoUrl, residentGender;
    /**
     * Results written by whichever task ran last, on its background thread. success is true only
     * when the reply's success entry prints as "true" in any letter case.
     */
    HashMap<String, Object> responseData;
    boolean success;
    JSONArray residentData;
    /**
     * One params instance is shared by both tasks, so every request writes its keys into the same
     * object.
     */
    MultipartParams params = new MultipartParams();
    private Button  acceptButton, rejectButton;
    private AlertDialog acceptDialog,rejectDialog;
    private ProgressBar progressBar;
    public EmergencyContactResponseFragment() {
        new ArrayList<String>();
        new ArrayList<String>();
        ImageLoader.getInstance();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emy_contact_notification, container, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        neighbourNameView = (TextView) view.findViewById(R.id.tv_neighbour_name);
        unitStreetView = (TextView) view.findViewById(R.id.tv_unit_street);
        messageView = (TextView) view.findViewById(R.id.tv_message);
        explanationView = (TextView) view.findViewById(R.id.tv_msg_explanation);
        acceptButton = (Button) view.findViewById(R.id.btn_accept);
        rejectButton = (Button) view.findViewById(R.id.btn_reject);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        actionLayout = (LinearLayout) view.findViewById(R.id.ll_button_action);
        messageLayout = (LinearLayout) view.findViewById(R.id.ll_show_message);


        hostNameView.setText(getResources().getString(R.string.txt_emergency_contact));

        // Re-reads TypeId, this time with a null check. onCreate has already read the same key, so
        // when arguments exist this sets the same value again.
        Bundle bundle = getArguments();
        if (bundle != null){
            typeId=bundle.getString("TypeId");
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A caller tag of NotificationDialogActivity hands back to the activity. With
                // fromRoot true, as initialized, the whole fragment back stack is cleared and
                // NotificationFragment replaces whatever is in frame_container.
                if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else if (fromRoot) {
                    NotificationFragment fragment = new NotificationFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    //clear all on backstack
                    popBackStack();

                    FragmentTransaction fTransaction = fm.beginTransaction();
                    fTransaction.replace(R.id.frame_container, fragment);
                    fTransaction.commit();
                    CommonUtilities.isAdvertisementReady = true;
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementReady = true;
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // residentName is null until the detail reply has been parsed; the dialogs catch
                // the exception this causes when the name is substituted.
                showAcceptDialog(residentName);
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRejectDialog(residentName);
            }
        });

        // The detail request starts only when both the device network and the host are reachable.
        // Either failure hides any progress dialog and shows a message instead, and the screen is
        // then left unfilled.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isConnectedToHost()) {
                new EmergencyDetailTask(actionName, token, typeId).execute();

                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.hideProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }else{// No internet connection.

            CommonUtilities.hideProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }


        return view;
    }

    /**
     * Caller tag read from the arguments in onCreate; the back button compares it to choose how to
     * leave the screen.
     */
    private String fragmentFrom = "";
    private boolean fromRoot = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is loaded here, before onCreateView, so token is already set when the detail
        // task is built.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.load();
        HashMap<String, String> sessionData = sessionManager.getSessionData();
        token = sessionData.get("token");
        String userId = sessionData.get("userid");
        String companyId = sessionData.get("companyid");
        Bundle bundle = getArguments();

        // The arguments are used here without a null check. This fragment must therefore be
        // created with a bundle, and the back button needs FRAGMENT_FROM to be non-null.
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        typeId=bundle.getString("TypeId");
        Log.d("EmyContactResponseFragment","bundle: "+ bundle);

    }


    /***
     * Clears the back stack
     */
    private void popBackStack() {
        // Popping to the first entry with POP_BACK_STACK_INCLUSIVE removes that entry and
        // everything above it. For a stack of 3 entries all 3 go; an empty stack is left as is.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        //clear all on backstack
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Sends the accept response, status A with an empty reason, as soon as the button is tapped
     * and before the confirmation dialog appears. It then shows a success dialog with residentName
     * put in place of the "[resident name]" placeholder. Finally it switches the screen to the
     * accepted text and hides the explanation and buttons.
     */
    private void showAcceptDialog(final String residentName) {
        new ResponseEmergencyTask(token, typeId, linkToken, "A", "").execute();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);
         LinearLayout linearLayout= (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tv_msg);
        // If residentName is still null, String.replace throws NullPointerException, which is
        // caught and logged. The dialog still shows, but the screen text and buttons stay as they
        // were.
        try{

            messageView.setText(getResources().getString(R.string.txt_success_emy_contact_msg).replace("[resident name]",residentName));
            // this.messageView is the fragment's status line; the unqualified messageView is the
            // dialog's text view declared just above.
            this.messageView.setText(getResources().getString(R.string.txt_emy_contact_msg3));
            explanationView.setVisibility(View.INVISIBLE);
            actionLayout.setVisibility(View.INVISIBLE);
        }catch(Exception e){
            Log.e("EmyContactResponseFragment",""+e.getMessage());
        }

        acceptDialog = dialogBuilder.create();
        // Color value 0 is fully transparent, so only the inflated layout's own background is seen
        // around the dialog.
        acceptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        acceptDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptDialog.dismiss();
            }
        });

    }

    /**
     * Nothing is sent until the user submits a non-empty reason; cancel only closes the dialog.
     */
    private void showRejectDialog(final String residentName) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reject_emy_contact, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);

        Button submitButton = (Button) dialogView.findViewById(R.id.btn_submit);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tv_msg);
        final EditText reasonView = (EditText) dialogView.findViewById(R.id.edt_reason);
        LinearLayout linearLayout= (LinearLayout) dialogView.findViewById(R.id.layout_root);
        // A null residentName makes replace throw; the exception is caught and logged, and the
        // dialog still opens with the layout's default text.
        try{
            messageView.setText(getResources().getString(R.string.txt_reject_emy_contact_msg).replace("[resident name]",residentName));
        }catch(Exception e){
            Log.e("EmyContactResponseFragment",""+e.getMessage());
        }

        rejectDialog = dialogBuilder.create();
        rejectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        rejectDialog.show();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String reason = reasonView.getText().toString();

                reasonView.setError(null);

                boolean cancel = false;
                View focusView = null;

                // Only an empty string is refused. A reason made of spaces passes, since
                // TextUtils.isEmpty checks null and length only.
                if (TextUtils.isEmpty(reason)) {
                    // The error text is wrapped in a serif font tag and rendered through
                    // Html.fromHtml.
                    reasonView.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = reasonView;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isConnectedToHost()) {
                            // The reject request carries status R and the typed reason, plus the
                            // link token from the detail reply.
                            new ResponseEmergencyTask(token, typeId, linkToken, "R", reason).execute();

                            CommonUtilities.isLoggedInFlag = false;
                        } else {
                            CommonUtilities.hideProgressDialog();
                            String errorMsg = getResources().getString(R.string.lost_connection_to_host);

                            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                        }
                    } else {// No internet connection.

                        String errorMsg = getResources().getString(R.string.no_internet_connection);

                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, true);
                    }
                    // These lines run in every branch after validation. The dialog closes and the
                    // screen shows the rejected text even when no request was sent because a
                    // connectivity check failed.
                    rejectDialog.dismiss();
                    EmergencyContactResponseFragment.this.messageView.setText(getResources().getString(R.string.txt_emy_contact_msg4));
                    explanationView.setVisibility(View.INVISIBLE);
                    actionLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectDialog.dismiss();
            }
        });

    }

    /**
     * Posts the user's answer to the request. The constructor captures its values in final fields,
     * so a task already built keeps the token and link token it was given.
     */
    private class ResponseEmergencyTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String token, emergencyId, linkToken, status, reason;

        public ResponseEmergencyTask(String token, String emergencyId, String linkToken, String status, String reason) {

            this.token = token;
            this.emergencyId = emergencyId;
            this.linkToken = linkToken;
            this.status = status;
            this.reason = reason;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Keys go into the fragment's shared params, overwriting what an earlier request
            // stored under the same keys.
            EmergencyContactResponseFragment.this.params.putString("sAction", "responseEmergencyRequest");
            EmergencyContactResponseFragment.this.params.putString("sToken", this.token);
            EmergencyContactResponseFragment.this.params.putString("iEmergencyId", this.emergencyId);
            EmergencyContactResponseFragment.this.params.putString("sLinkToken", this.linkToken);
            EmergencyContactResponseFragment.this.params.putString("sStatus", this.status);
            EmergencyContactResponseFragment.this.params.putString("sReason", this.reason);
            EmergencyContactResponseFragment.this.responseData = this.api.send(EmergencyContactResponseFragment.this.params);
            // The reply map must contain a success entry. A failed reply is only logged, and
            // nothing changes on screen.
            EmergencyContactResponseFragment.this.success = Boolean.parseBoolean(EmergencyContactResponseFragment.this.responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(EmergencyContactResponseFragment.this.responseData));

            if (!EmergencyContactResponseFragment.this.success) {
                Log.e("EmyContactResponseFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request. The progress dialog is hidden in
            // onPostExecute whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), EmergencyContactResponseFragment.this.getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.hideProgressDialog();
        }
    }

    /**
     * Loads the resident details for the request. doInBackground only stores fields;
     * onPostExecute, back on the main thread, renders them.
     */
    private class EmergencyDetailTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String requestAction, token, emergencyId;

        public EmergencyDetailTask(String action, String token, String emergencyId) {
            this.requestAction = action;
            this.token = token;
            this.emergencyId = emergencyId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            EmergencyContactResponseFragment.this.params.putString("sAction", this.requestAction);
            EmergencyContactResponseFragment.this.params.putString("sToken", this.token);
            EmergencyContactResponseFragment.this.params.putString("iEmergencyId", this.emergencyId);
            EmergencyContactResponseFragment.this.responseData = this.api.send(EmergencyContactResponseFragment.this.params);
            EmergencyContactResponseFragment.this.success = Boolean.parseBoolean(EmergencyContactResponseFragment.this.responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(EmergencyContactResponseFragment.this.responseData));

            if (EmergencyContactResponseFragment.this.success) {
                try {

                    // This compares by reference, not content. It holds because onCreateView
                    // passes the fragment's own actionName field; an equal but separate string
                    // would skip parsing.
                    if (this.requestAction == EmergencyContactResponseFragment.this.actionName) {
                        EmergencyContactResponseFragment.this.residentData = new JSONArray(EmergencyContactResponseFragment.this.responseData.get("data").toString());
                        // Only the first element of data is used. An empty array makes
                        // getJSONObject throw JSONException, which is logged. A missing key also
                        // stops the copy at that point, so fields already copied keep their new
                        // values and later ones stay unchanged.
                        JSONObject jObject = EmergencyContactResponseFragment.this.residentData.getJSONObject(0);
                        EmergencyContactResponseFragment.this.residentId = jObject.getString("ResidentId");
                        EmergencyContactResponseFragment.this.residentName = jObject.getString("ResidentName");
                        EmergencyContactResponseFragment.this.residentAddress = jObject.getString("ResidentAddress");
                        EmergencyContactResponseFragment.this.status = jObject.getString("EmergencyContactStatus");
                        EmergencyContactResponseFragment.this.residentPhotoUrl = jObject.getString("ResidentPhoto");
                        EmergencyContactResponseFragment.this.residentGender = jObject.getString("ResidentGender");
                        EmergencyContactResponseFragment.this.linkToken = jObject.getString("linktoken");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EmyContactResponseFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EmyContactResponseFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A non-null status means the reply was parsed at least up to the status field. No
            // reply, a failed reply or an earlier parse error leaves it null and takes the else
            // branch.
            if (EmergencyContactResponseFragment.this.status != null) {
                neighbourNameView.setText(residentName);
                unitStreetView.setText(residentAddress);

                // ProfilePhotoTask gets the progress bar together with the photo view. The
                // progress bar is hidden directly only in the else branch, where no photo is
                // loaded.
                new ProfilePhotoTask(residentPhotoUrl,residentGender,progressBar,photoView).execute();
                messageLayout.setVisibility(View.VISIBLE);
                // Codes are compared ignoring case, so "p" also counts as pending. Only P shows
                // the explanation and the accept and reject buttons. A and R show the final text
                // with the buttons hidden, and any other code leaves the message and buttons
                // unchanged.
                if(status.equalsIgnoreCase("P")){
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg1));
                    explanationView.setText(getResources().getString(R.string.txt_emy_contact_msg6));
                    explanationView.setVisibility(View.VISIBLE);
                    actionLayout.setVisibility(View.VISIBLE);

                }
                if(status.equalsIgnoreCase("A")){
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg3));
                    explanationView.setText("");
                    explanationView.setVisibility(View.INVISIBLE);
                    actionLayout.setVisibility(View.INVISIBLE);

                }
                if(status.equalsIgnoreCase("R")){
                    messageView.setText(getResources().getString(R.string.txt_emy_contact_msg4));
                    explanationView.setText("");
                    explanationView.setVisibility(View.INVISIBLE);
                    actionLayout.setVisibility(View.INVISIBLE);
                }

            }
            else {
                messageView.setText("");
                explanationView.setText("");
                explanationView.setVisibility(View.INVISIBLE);
                actionLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
