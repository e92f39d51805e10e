/*
 * Shows one resident's profile and lets the viewer call, text, email, share an activation link or
 * delete that resident. onCreate reads the identity and status from the fragment arguments. For
 * status "A" it also starts a LoadResidentTask, whose onPostExecute fills the views and enables
 * the contact buttons; other statuses show only the argument data that onCreateView sets. Delete
 * goes through a confirmation dialog that starts a DeleteResidentTask; on success that task
 * empties the back stack and swaps in UnitResidentsFragment. Calling is gated on runtime phone
 * permissions across callResident, onRequestPermissionsResult and onActivityResult, and both tasks
 * share the requestParams, response and success fields.
 */
package app.visitor.favourite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentProfileFragment extends Fragment {

    /**
     * name, mobile, email, gender, modifiedTime and photo are set only by LoadResidentTask from
     * the server record, so they stay null for a resident who is not active; initialEmail and
     * initialPhoto come from the fragment arguments instead.
     */
    private String name;
    private String initialEmail;
    private String mobile;
    private String email;
    /**
     * Taken from the "USER_RELATION" argument and shown both in the host name view and the
     * relationship view.
     */
    private String relation;
    private String gender;
    private String modifiedTime;
    private String photo;
    private String initialPhoto;
    private String userId;
    private String userName;
    /**
     * Status code from the arguments: "A", "PA"/"P", "PR" and "R" each pick a layout in
     * onCreateView and a server action in the delete dialog. It must be non-null, because onCreate
     * calls equalsIgnoreCase on it right after reading the arguments.
     */
    private String status;
    private String unitId;
    /**
     * Sent as iResidentProfileId only when deleting an active resident; pending deletes send
     * userId instead.
     */
    private String profileId;
    private String activationCode;
    /**
     * Values sent as sAction. DeleteResidentTask compares its action against the two delete names
     * to decide which id parameter to add.
     */
    private String getUserAction = "getUser";
    private String activationLink;
    private String deleteResidentAction = "deleteResident2";
    private String deletePendingAction = "deletePendingResident2";
    private String unitOwnerRelation;
    /**
     * Stores, under the CALL_PHONE permission name, whether the phone permission has been asked
     * for before. callResident uses it to tell a first request apart from a denial where the
     * system no longer shows a rationale.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Written by the tasks' doInBackground and read in their onPostExecute; AsyncTask runs
     * onPostExecute after doInBackground returns, so the values are in place by then.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;

    private AlertDialog deleteDialog;
    private ImageButton deleteButton;
    private ImageButton backButton;
    private TextView hostNameView;
    private TextView nameView;
    private TextView emailView;
    private TextView mobileView;
    private TextView genderView;
    private TextView statusView;
    private TextView relationshipView;
    private ImageView photoView;
    private ImageButton callButton;
    private ImageButton messageButton;
    private ImageButton emailButton;
    private LinearLayout emailLayout;
    private LinearLayout genderLayout;
    private LinearLayout shareLinkLayout;
    private LinearLayout relationshipLayout;
    private LinearLayout socialMediaLayout;
    private LinearLayout statusLayout;
    private ImageButton pendingEmailButton;
    private LinearLayout statusTextLayout;
    private LinearLayout pendingLayout;
    private Button shareButton;
    private ProgressBar progressBar;
    private LinearLayout mobileLayout;
    private SessionManager session;
    /**
     * Session token from SessionManager, filled in onCreate and passed to each task as sToken.
     */
    private String token = "";
    /**
     * Both tasks put their keys into this one instance, and nothing in this class clears it
     * between requests.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Index 0 is CALL_PHONE and index 1 is READ_PHONE_STATE; callResident checks both, while
     * onActivityResult checks only index 0.
     */
    String[] permissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Looks up every view from the inflated layout, then attaches listeners. It must run before
     * any code that uses these fields, since setClickListeners dereferences them directly.
     */
    private void bindViews(View rootView) {
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) rootView.findViewById(R.id.tv_host_name);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        genderView = (TextView) rootView.findViewById(R.id.tv_gender);
        mobileView = (TextView) rootView.findViewById(R.id.tv_mobile);
        TextView modifiedTimeView = (TextView) rootView.findViewById(R.id.tv_modified_time);
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);
        callButton = (ImageButton) rootView.findViewById(R.id.img_call);
        messageButton = (ImageButton) rootView.findViewById(R.id.img_message);
        emailButton = (ImageButton) rootView.findViewById(R.id.img_email);
        statusView = (TextView) rootView.findViewById(R.id.tv_status);
        relationshipView = (TextView) rootView.findViewById(R.id.tv_relationship);
        pendingEmailButton = (ImageButton) rootView.findViewById(R.id.img_email_pending);
        ImageView deletePendingButton = (ImageView) rootView.findViewById(R.id.img_delete);
        Button sendButton = (Button) rootView.findViewById(R.id.btn_send);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        socialMediaLayout = (LinearLayout) rootView.findViewById(R.id.linear_social_media);
        LinearLayout socialMediaLayoutPending = (LinearLayout) rootView.findViewById(R.id.linear_social_media_pending);
        LinearLayout modifiedTimeLayout = (LinearLayout) rootView.findViewById(R.id.linear_modified_time);
        mobileLayout = (LinearLayout) rootView.findViewById(R.id.linear_mobile);
        shareLinkLayout = (LinearLayout) rootView.findViewById(R.id.linear_text_share_link);
        emailLayout = (LinearLayout) rootView.findViewById(R.id.linear_email);
        genderLayout = (LinearLayout) rootView.findViewById(R.id.linear_gender);
        relationshipLayout = (LinearLayout) rootView.findViewById(R.id.linear_relationship);
        statusLayout = (LinearLayout) rootView.findViewById(R.id.linear_status);
        statusTextLayout = (LinearLayout) rootView.findViewById(R.id.linear_status_text);
        deleteButton = (ImageButton) rootView.findViewById(R.id.toolbar_delete);
        LinearLayout activatedLayout = (LinearLayout) rootView.findViewById(R.id.linear_activated);
        pendingLayout = (LinearLayout) rootView.findViewById(R.id.linear_pending);
        LinearLayout socialMediaLayoutDeletePending = (LinearLayout) rootView.findViewById(R.id.linear_social_media_delete_pending);
        TextView pendingNameView = (TextView) rootView.findViewById(R.id.tv_pending_name);
        shareButton = (Button) rootView.findViewById(R.id.btn_share);
        // Contact buttons and the email and mobile rows start disabled at half opacity. Only
        // LoadResidentTask re-enables them, so residents that are not active never get working
        // contact buttons.
        callButton.setEnabled(false);
        callButton.setAlpha(0.5f);
        messageButton.setEnabled(false);
        messageButton.setAlpha(0.5f);
        emailButton.setEnabled(false);
        emailButton.setAlpha(0.5f);
        pendingEmailButton.setEnabled(false);
        pendingEmailButton.setAlpha(0.5f);
        emailLayout.setEnabled(false);
        mobileLayout.setEnabled(false);
        // Called last so every field the listeners use is already assigned.
        setClickListeners();
    }

    /**
     * Wires every clickable view. Contact actions read mobile and email, which only the load task
     * fills; the delete dialog uses status, token and profileId.
     */
    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves this profile by popping the top back stack entry, then sets the shared
                // advertisement flag.
                getActivity().getSupportFragmentManager().popBackStack();
                CommonUtilities.isAdvertisementReady = true;
            }
        });

        // Builds the confirmation dialog from a custom layout on each tap and keeps it in
        // deleteDialog, so DeleteResidentTask can dismiss it after a successful delete.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                final View promptView = layoutInflater.inflate(R.layout.dialog_delete_resident, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setView(promptView);
                // Not cancelable, so only the layout's Delete and Cancel buttons close it.
                alertDialogBuilder.setCancelable(false);

                final Button deleteBtn = (Button) promptView.findViewById(R.id.btn_delete);
                final Button cancelBtn = (Button) promptView.findViewById(R.id.btn_cancel);

                final LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
                TextView txtView = (TextView) promptView.findViewById(R.id.textView2);
                TextView headerView = (TextView) promptView.findViewById(R.id.tv_tittle);
                String guide = getResources().getString(R.string.txt_delete_resident_guide);
                String guide2 = getResources().getString(R.string.txt_delete_resident_guide);

                if (status.equalsIgnoreCase("R")) {
                    txtView.setText(guide2);
                } else {
                    txtView.setText(guide);
                }


                // Chooses the server action from status: "A" uses deleteResidentAction, while
                // "PA", "P", "PR" and "R" use deletePendingAction, and any other status does
                // nothing. Each branch checks the network and then host reachability before
                // starting the task, and shows a message dialog if either check fails. The dialog
                // stays open while the task runs.
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Boolean isLogged = false;
                        if (status.equalsIgnoreCase("A")) {

                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isHostReachable()) {
                                    new DeleteResidentTask(deleteResidentAction, token, profileId).execute();
                                    isLogged = false;
                                    CommonUtilities.isLoggedInFlag = isLogged;
                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                                }

                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                            }
                        } else if (status.equalsIgnoreCase("PA") || status.equalsIgnoreCase("P")) {

                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isHostReachable()) {
                                    new DeleteResidentTask(deletePendingAction, token, profileId).execute();
                                    isLogged = false;
                                    CommonUtilities.isLoggedInFlag = isLogged;
                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                                }
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                            }
                        } else if (status.equalsIgnoreCase("PR")) {
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isHostReachable()) {
                                    new DeleteResidentTask(deletePendingAction, token, profileId).execute();
                                    isLogged = false;
                                    CommonUtilities.isLoggedInFlag = isLogged;
                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                                }
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                            }
                        } else if (status.equalsIgnoreCase("R")) {
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isHostReachable()) {
                                    new DeleteResidentTask(deletePendingAction, token, profileId).execute();
                                    isLogged = false;
                                    CommonUtilities.isLoggedInFlag = isLogged;
                                } else {
                                    CommonUtilities.dismissProgressDialog();
                                    String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                                }
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errorMessage = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                            }
                        }
                    }
                });

                // The window exists once create has returned. A transparent background lets the
                // custom layout's own shape show instead of the default dialog frame.
                deleteDialog = alertDialogBuilder.create();
                deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                deleteDialog.show();

                // Attached after show and reads the deleteDialog field, which holds the dialog
                // just built.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.dismiss();
                    }
                });
            }
        });

        // callResident handles the permission checks before any call is placed.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callResident(mobile);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The smsto: URI opens a messaging app addressed to mobile; the chooser title is
                // the string shown when picking an app.
                Uri uri = Uri.parse("smsto:" + mobile);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(it, getResources().getString(R.string.txt_action_no_app)));

            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String errorMessage = getResources().getString(R.string.txt_no_email);

                String recipient = email;
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email. If no app
                // can take the intent, ActivityNotFoundException is caught and a short toast is
                // shown instead of crashing.
                i.setType("message/rfc822");
                String address[] = {recipient};
                i.putExtra(Intent.EXTRA_EMAIL, address);

                try {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Same email intent as emailButton, for the button in the pending layout; the load task
        // enables and disables it together with emailButton.
        pendingEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String errorMessage = getResources().getString(R.string.txt_no_email);

                String recipient = email;
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                String address[] = {recipient};
                i.putExtra(Intent.EXTRA_EMAIL, address);

                try {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Sends a fixed invitation text with activationLink, taken from the arguments, appended on
        // a new line to the share chooser.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Base64.encodeToString(userId.getBytes(), Base64.DEFAULT);

                String messageText = "I have created an Oakridge Living account for you. Click the link below to activate your account now and you can start inviting someone over to our house through this cool App. Also, remember to download Oakridge Living App to not miss out on the awesome features.  \n" + activationLink;
                shareLink(messageText);

            }
        });

        // Tapping the mobile row places a call the same way as the call button, once the load task
        // has enabled the row.
        mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callResident(mobile);
            }
        });

        // Tapping the email row opens an email chooser for email, with the same toast fallback as
        // the buttons.
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String errorMessage = getResources().getString(R.string.txt_no_email);

                String recipient = email;
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("push_message/rfc822");
                String address[] = {recipient};
                i.putExtra(android.content.Intent.EXTRA_EMAIL, address);

                try {
                    startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Sends the text as a plain-text ACTION_SEND with a share-link subject through a chooser, so
     * the user picks the target app.
     */
    private void shareLink(String share) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = share;
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.txt_share_link)));
    }

    /**
     * Loads the session, reads the resident from the arguments and, for an active resident, starts
     * the remote load. This runs before onCreateView, so the task's results land only after the
     * views are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences file holding only the phone permission asked-before flag.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        // token becomes the sToken parameter for both tasks.
        token = user.get("token");
        String accessID = user.get("userid");
        String companyID = user.get("companyid");
        String userType = user.get("usertype");

        // getArguments must return a bundle, since isEmpty is called on it directly. Each
        // getString falls back to the field's current value, which is null here, when its key is
        // missing.
        Bundle bundle = this.getArguments();
        if (!bundle.isEmpty()) {
            userId = bundle.getString("USER_ID", userId);
            userName = bundle.getString("USER_NAME", userName);
            relation = bundle.getString("USER_RELATION", relation);
            unitOwnerRelation = bundle.getString("UNIT_OWNER_RELATION", unitOwnerRelation);
            status = bundle.getString("USER_STATUS", status);
            activationCode = bundle.getString("USER_ACTIVATION_CODE", activationCode);
            unitId = bundle.getString("UNIT_ID", unitId);
            activationLink = bundle.getString("USER_ACTIVATION_LINK", activationLink);
            profileId = bundle.getString("PROFILE_ID", profileId);
            initialEmail = bundle.getString("EMAIL", initialEmail);
            initialPhoto = bundle.getString("PHOTO", initialPhoto);
        }
        Log.d("Robin","Here :"+unitOwnerRelation);
        // Only active residents are fetched from the server; the other statuses rely on the
        // argument values.
        if (status.equalsIgnoreCase("A")) {

            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    // The task's onPostExecute runs later on the main thread and checks isAdded
                    // before touching views.
                    new LoadResidentTask(getUserAction, token, userId).execute();
                    // The shared logged-in flag is cleared whenever a load or delete request
                    // starts.
                    Boolean isLogged = false;
                    CommonUtilities.isLoggedInFlag = isLogged;
                } else {
                    // Closes any progress dialog still open before showing the connection error.
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        }
    }

    /**
     * Inflates the profile layout, binds views and then shapes the layout by status. "A" shows the
     * active label and hides the relationship and status rows, leaving the data to
     * LoadResidentTask. The pending and rejected branches fill name and email from the arguments
     * right away, use the gray placeholder photo and hide the mobile, social and gender rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_residents_profile, container, false);
        bindViews(rootView);

        if (status.equalsIgnoreCase("A")) {

            statusView.setText(getResources().getString(R.string.txt_active));
            statusView.setTextColor(getResources().getColor(R.color.status_positive));
            statusView.setVisibility(View.VISIBLE);
            relationshipLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);

        } else if (status.equalsIgnoreCase("PA") || status.equalsIgnoreCase("P")) {
            statusView.setTextColor(getResources().getColor(R.color.status_pending));
            statusView.setText(getResources().getString(R.string.txt_pending_activation));
            photoView.setImageResource(R.drawable.icn_user_gray);
            deleteButton.setVisibility(View.VISIBLE);

            // The text "null" from the arguments is shown as "-". initialEmail itself must be
            // non-null here.
            if (initialEmail.equals("null")) {
                emailView.setText("-");
            } else {
                emailView.setText(initialEmail);
            }

            nameView.setText(userName);
            statusView.setVisibility(View.VISIBLE);
            pendingLayout.setVisibility(View.VISIBLE);
            hostNameView.setText(relation);
            mobileLayout.setVisibility(View.GONE);
            socialMediaLayout.setVisibility(View.GONE);
            genderLayout.setVisibility(View.GONE);
            shareLinkLayout.setVisibility(View.GONE);
            statusTextLayout.setVisibility(View.GONE);


        } else if (status.equalsIgnoreCase("PR")) {
            statusView.setTextColor(getResources().getColor(R.color.status_pending));
            statusView.setText(getResources().getString(R.string.txt_pending_approval));
            photoView.setImageResource(R.drawable.icn_user_gray);
            deleteButton.setVisibility(View.VISIBLE);

            if (initialEmail.equals("null")) {
                emailView.setText("-");
            } else {
                emailView.setText(initialEmail);
            }
            hostNameView.setText(relation);
            nameView.setText(userName);
            statusView.setVisibility(View.VISIBLE);
            socialMediaLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);
            genderLayout.setVisibility(View.GONE);
            shareLinkLayout.setVisibility(View.GONE);

        } else if (status.equalsIgnoreCase("R")) {
            statusView.setTextColor(getResources().getColor(R.color.status_reject_text_color));
            statusView.setText(getResources().getString(R.string.txt_pending_rejected));
            photoView.setImageResource(R.drawable.icn_user_gray);


            if (initialEmail.equals("null")) {
                emailView.setText("-");
            } else {
                emailView.setText(initialEmail);
            }

            nameView.setText(userName);
            statusView.setVisibility(View.VISIBLE);
            hostNameView.setText(relation);
            socialMediaLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);
            genderLayout.setVisibility(View.GONE);
            shareLinkLayout.setVisibility(View.GONE);
            statusTextLayout.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);

        }

        // Set for every status, after the branch-specific setup.
        relationshipView.setText(relation);
        return rootView;
    }

    /**
     * Fetches the full record for an active resident and fills the views. doInBackground only
     * stores results in fields, and onPostExecute applies them on the main thread.
     */
    private class LoadResidentTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String action;
        private final String token;
        private final String companyUserId;

        LoadResidentTask(String action, String token, String companyUserId) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Parameters go into the shared requestParams; iCompanyUserId carries the resident's
            // user id from the arguments.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", companyUserId);
            response = api.send(requestParams);
            // Boolean.parseBoolean is true only for the text "true" in any case, so a reply of "1"
            // or "yes" counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Only the first element of the data array is used. An empty array makes
                    // getJSONObject(0) throw JSONException, which is printed and leaves the fields
                    // null while success stays true.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    // A JSON null comes back from getString as the text "null", which is why later
                    // checks compare against that string.
                    name = jsonObject.getString("Name");
                    mobile = jsonObject.getString("Mobile");
                    email = jsonObject.getString("Email");
                    gender = jsonObject.getString("Sex");
                    modifiedTime = jsonObject.getString("ModifiedTime");
                    photo = jsonObject.getString("Photo");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request, so the progress dialog covers the whole
            // network call.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed even if the fragment has been detached. isAdded then guards
            // every view and resource access, since getResources needs an attached fragment.
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (success) {
                    CommonUtilities.isAdvertisementReady = true;
                    hostNameView.setText(relation);
                    nameView.setText(name);

                    // With no usable photo, the progress bar shows for 1000 ms and then the gray
                    // placeholder appears. Otherwise ProfilePhotoTask gets the photo value, gender
                    // and both views, and takes over showing the image.
                    if (photo.equals("null") || photo.trim().equals("") || photo == null) {

                        progressBar.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);

                        if (gender.equalsIgnoreCase("M")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else if (gender.equalsIgnoreCase("F")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        }

                        // Created inside onPostExecute on the main thread, so the delayed Runnable
                        // also runs on the main thread and may touch views.
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                progressBar.setVisibility(View.GONE);
                                photoView.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    } else {
                        new ProfilePhotoTask(photo, gender, progressBar, photoView).execute();
                    }

                    // "M" and "F" in any case map to localized labels; any other value, including
                    // "null", shows "-".
                    if (gender.equalsIgnoreCase("M")) {
                        genderView.setText(getResources().getString(R.string.txt_male));
                    } else if (gender.equalsIgnoreCase("F")) {
                        genderView.setText(getResources().getString(R.string.txt_female));
                    } else {
                        genderView.setText("-");
                    }

                    emailView.setText(email);

                    // An empty mobile shows "-"; a JSON null would display as the text "null".
                    if (mobile.equalsIgnoreCase("")) {
                        mobileView.setText("-");
                    } else {
                        mobileView.setText(mobile);
                    }
                    // The delete button is shown when relation is OWNER. Otherwise, if
                    // unitOwnerRelation is OWNER or MASTERTENANT, it keeps the visibility set in
                    // onCreateView, which is already VISIBLE for status "A"; any other case shows
                    // it as well.
                    if (relation.equalsIgnoreCase("OWNER")) {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    else if(unitOwnerRelation.equalsIgnoreCase("OWNER")||unitOwnerRelation.equalsIgnoreCase("MASTERTENANT"))
                    {
                        // leave the delete button as it is
                    }
                    else
                    {
                        deleteButton.setVisibility(View.VISIBLE);
                    }


                    if (email.equals(null) || email.equals("null") || email.equals("-")) {
                        callButton.setEnabled(false);
                        callButton.setAlpha(0.5f);
                        messageButton.setEnabled(false);
                        messageButton.setAlpha(0.5f);
                        mobileLayout.setEnabled(false);
                    } else {
                        callButton.setEnabled(true);
                        callButton.setAlpha(1f);
                        messageButton.setEnabled(true);
                        messageButton.setAlpha(1f);
                        mobileLayout.setEnabled(true);
                    }


                    // The email button, the pending email button and the email row are enabled
                    // together when email is neither empty nor "null", and restored to full
                    // opacity.
                    if (email.equals(null) || email.equals("null")||email.equals("")) {
                        emailButton.setEnabled(false);
                        emailButton.setAlpha(0.5f);
                        pendingEmailButton.setEnabled(false);
                        pendingEmailButton.setAlpha(0.5f);
                        emailLayout.setEnabled(false);
                    } else {
                        emailButton.setEnabled(true);
                        emailButton.setAlpha(1f);
                        pendingEmailButton.setEnabled(true);
                        pendingEmailButton.setAlpha(1f);
                        emailLayout.setEnabled(true);
                    }


                }
            }
        }
    }

    /**
     * Pops back to and including the first back stack entry, which empties the stack; with no
     * entries it does nothing. For entries [A, B, C], it takes A's id and the inclusive pop
     * removes all three.
     */
    private void popBackStack() {

        final androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            final int first = manager.getBackStackEntryAt(0).getId();
            manager.popBackStack(first, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Deletes the resident on the server. Success empties the back stack and shows
     * UnitResidentsFragment; failure shows the server's error text.
     */
    private class DeleteResidentTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient api = new WebServiceClient();
        private final String action;
        private final String profileId;
        private final String token;

        DeleteResidentTask(String action, String token, String profileId) {
            this.action = action;
            this.token = token;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // An active delete identifies the resident by profileId, and a pending delete by the
            // fragment's userId field. Any other action adds neither key.
            if (action.equals(deleteResidentAction)) {
                requestParams.putString("iResidentProfileId", profileId);
            } else if (action.equals(deletePendingAction)) {
                requestParams.putString("iResidentId", userId);
            }
            response = api.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            // The stack is emptied first, so UnitResidentsFragment ends up as the only entry,
            // added under the "MyUnitResidentProfileFragment" name. The confirmation dialog is
            // dismissed last, from the deleteDialog field.
            if (success) {

                UnitResidentsFragment fragment = new UnitResidentsFragment();
                popBackStack();
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack("MyUnitResidentProfileFragment");
                transaction.commit();
                deleteDialog.dismiss();
            } else {
                // The error text comes from the "error" key of the reply and is shown in a message
                // dialog.
                String errorMessage = String.valueOf(response.get("error").toString());
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        }
    }

    /**
     * Places the call without checking permissions. It is called only from the permission result
     * callbacks, after a grant has been reported, and sets the advertisement flag like the direct
     * call path.
     */
    private void dialNumber(String phone) {

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isAdvertisementEnabled = true;
    }

    /**
     * Places a call when both phone permissions are granted. Otherwise it explains or requests
     * them: a rationale dialog whose ALLOW button requests both with code 100; a settings dialog
     * with code 101 when the asked-before flag is set and no rationale is due; or a direct request
     * on the first attempt. Results come back to onRequestPermissionsResult or onActivityResult,
     * which dial mobile.
     */
    public void callResident(String str) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + str));
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
        } else {
            // A rationale is due when the user denied once without choosing never ask again, for
            // either permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                // Padding values are raw pixels, not dp.
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Oakridge Living make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions,
                                100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();


            } else {
                // The flag is set and no rationale is due, which happens after a permanent denial,
                // so the only way forward is the app's system settings page.
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Oakridge Living make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 brings the user back to onActivityResult, which
                            // dials if CALL_PHONE is now granted.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();

                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // First request on this install: nothing is explained, and the system dialog
                    // appears directly.
                    requestPermissions(permissions,
                            100);
                }
            }
            // Recorded after every path where permissions were missing, so the next denial without
            // a rationale leads to the settings dialog rather than another silent request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: {
                boolean allGranted = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allGranted = true;
                    } else {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    dialNumber(mobile);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("Allow Oakridge Living make call and get contacts.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The repeat request asks only for CALL_PHONE with code 100, so its
                            // result array has one entry and a single grant makes allGranted true
                            // on that pass.
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                    100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission",
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;

        }

    }

    /**
     * Handles the return from the app settings page opened with code 101; the call goes ahead only
     * if CALL_PHONE is granted by then, and nothing happens otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                dialNumber(mobile);
            }
        }
    }

}
