/*
 * Shows one security guard's profile, fetched from the server, and lets the viewer edit, message
 * or call that guard. onCreate reads the session token and user type and takes the guard id from
 * the fragment arguments. onCreateView binds the views, starts ProfileFetchTask and wires the
 * click handlers. The task posts the action, token and id through WebServiceClient off the main
 * thread, builds the guard field from the returned "data" JSON, then fills the text views and
 * starts the photo load. The edit, message, call and permission paths all read the guard field
 * that the task writes. Calls go through dialPhone, whose permission requests (code 100) and
 * app-settings trip (code 101) come back in onRequestPermissionsResult and onActivityResult.
 */
package app.visitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.defect.model.Person;
import app.admin.booking.EditSecurityGuardFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments Bundle: onCreate calls isEmpty on getArguments() without a
 * null check, and reads the guard id from the "iUserID" key.
 */
public class SecurityUserProfileFragment extends Fragment {
    private SessionManager sessionManager;
    private AccountSettingManager userDataStore;
    private ProgressBar progressBar;
    private ImageView photoView;
    private ImageButton backButton;
    private ImageButton editButton;
    private ImageButton messageButton;
    private ImageButton callButton;
    private TextView genderLabel;
    private TextView mobileLabel;
    private TextView emailLabel;
    private TextView nationalityLabel;
    private TextView idNoLabel;
    private TextView workingPermitLabel;
    private TextView hostNameView;
    private TextView positionView;
    private TextView genderView;
    private TextView mobileView;
    private TextView emailView;
    private TextView nationalityView;
    private TextView idNoView;
    private TextView workingPermitText;
    /**
     * Sent as "sAction" in every profile request to select the server operation.
     */
    private String actionName = "getSecurityGuard2";
    /**
     * Replaced in onCreate by the session's "token" value before any request is built.
     */
    private String token = "";
    private String userId;
    /**
     * Set from the session's "usertype" in onCreate; bindViews reveals the detail rows only for
     * STAFF or OWNER, compared without regard to case.
     */
    private String userType = "";
    private String userMobile;
    /**
     * Cleared in onCreate when the ad policy entry is disabled; bindViews reads it afterwards,
     * because onCreate always runs before onCreateView.
     */
    private boolean canEdit = true;
    /**
     * These four fields are written by doInBackground on a worker thread and read later on the
     * main thread, in onPostExecute and the click and permission handlers.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Holds null until a fetch succeeds; the edit, message, call and permission handlers all
     * dereference it.
     */
    Person guard;
    JSONObject guardData;

    // For dial permission
    private SharedPreferences permissionPrefs;
    /**
     * Lives on the fragment, not the task, so every ProfileFetchTask puts the same three keys into
     * this one object before sending.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Order matters: index 0 (CALL_PHONE) alone keys the "asked before" preference and gates the
     * call after returning from settings, while dialPhone needs both entries granted.
     */
    String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * The fetch starts only when the network check and the host check both pass. Each failure
     * branch closes any open progress dialog and shows a message string instead.
     */
    private void loadProfile(){
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new ProfileFetchTask(actionName, token, userId).execute();
                // The flag is cleared as soon as the task is queued, before its result arrives.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Needs the fields set by bindViews; onCreateView calls it after binding, so no view here is
     * null.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack to return to the screen that pushed this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the edit screen with the loaded guard
                Fragment fragment = new EditSecurityGuardFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("securityGuardObj",guard);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(SecurityUserProfileFragment.this);
                transaction.addToBackStack("SecurityUserProfileFragment");
                transaction.commit();
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An smsto: URI with the guard's mobile opens a compose screen addressed to it;
                // the chooser lets the user pick the messaging app.
                Uri uri = Uri.parse("smsto:"+ guard.getMobile(false));
                Intent smsSIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(smsSIntent,
                        getActivity().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling is routed through dialPhone so the permission checks run first.
                String number = guard.getMobile(false);
                dialPhone(number);
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the bitmap already on screen instead of fetching it again, so the image
                // view's drawable must be a BitmapDrawable here or the cast fails.
                Bitmap bitmap = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
                // The translucent, untitled dialog can be closed by the back key, a touch outside,
                // or its close button.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);
                Button btnClose = (Button) dialog.findViewById(R.id.btnIvClose);
                ImageView ivPreview = (ImageView) dialog.findViewById(R.id.iv_preview_image);
                ivPreview.setImageBitmap(bitmap);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Background Async task to load user profile by making HTTP Request
     * */
    private class ProfileFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task gets its own client; the request values are captured in the constructor.
         */
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final String guardId;

        ProfileFetchTask(String action, String token, String securityGuardId) {
            this.action = action;
            this.token = token;
            this.guardId = securityGuardId;
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // Show Progress Dialog
            super.onPreExecute();
            // Shown on the main thread before the background work starts; onPostExecute dismisses
            // it.
            CommonUtilities.showProgressDialog(
                    getActivity(),
                    getResources().
                            getString(R.string.loading_progress)
            );

        }

        /**
         * Runs on a worker thread. "success" is read as text and parsed case-insensitively, so
         * "true" or "TRUE" gives true and any other text gives false. A missing "success" key
         * throws here.
         */
        @Override
        protected 	Void doInBackground(Void... arg0) {
            // Building Parameters
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iSecurityGuardId", guardId);
            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // The "data" value is turned back into text and parsed as a JSONObject, and
                    // the guard is built from it with the requested id. On a JSON error the guard
                    // field keeps its previous value.
                    guardData = new JSONObject(response.get("data").toString());
                    // create user object
                    guard = new Person(guardId, guardData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SecurityUserProfileFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("SecurityUserProfileFragment", "Couldn't get any data from the url");
            }
            // Returns nothing; results reach onPostExecute through the fragment fields.
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(Void result) {
            // Dismiss the progress dialog
            super.onPostExecute(result);
            // Runs on the main thread. The dialog is dismissed even when the fragment has been
            // detached, but the views are filled only while isAdded() holds, because getResources
            // needs an attached fragment.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementReady = true;
            if(isAdded()) {
                // Gender codes map case-insensitively: "m" or "M" shows the male string, "f" or
                // "F" the female string, and any other value shows "-".
                if (guard.getGender().equalsIgnoreCase("M")) {
                    genderView.setText(getResources().getString(R.string.txt_male));
                } else if (guard.getGender().
                        equalsIgnoreCase("F")) {
                    genderView.setText(getResources().getString(R.string.txt_female));
                } else {
                    genderView.setText("-");
                }
                hostNameView.setText(guard.getName());
                positionView.setText(guard.getPosition());
                mobileView.setText(guard.getMobile(false));
                emailView.setText(guard.getEmail(false));
                nationalityView.setText(guard.getNationality(false));
                idNoView.setText(guard.getIdNo(false));
                workingPermitText.setText(guard.getWorkingPermit(false));

                // display profile photo
                ProfilePhotoTask task = new ProfilePhotoTask(guard.getPhoto(), guard.getGender(), progressBar, photoView, "SECGUARD" );
                task.execute();
            }
        }
    }

    /**
     * Bind the view.
     **/
    private void bindViews(View rootView){
        // Button
        backButton = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        editButton = (ImageButton)rootView.findViewById(R.id.toolbar_icon);
        photoView = (ImageView)rootView.findViewById(R.id.img_photo);
        messageButton = (ImageButton)rootView.findViewById(R.id.img_message);
        callButton = (ImageButton)rootView.findViewById(R.id.img_call);

        // Progress Bar
        progressBar = (ProgressBar)rootView.findViewById(R.id.pBar);
        // Textview
        hostNameView = (TextView)rootView.findViewById(R.id.tv_host_name);
        positionView = (TextView)rootView.findViewById(R.id.tv_position);
        genderView = (TextView)rootView.findViewById(R.id.tv_gender);
        mobileView = (TextView)rootView.findViewById(R.id.tv_mobile_no);
        emailView = (TextView)rootView.findViewById(R.id.tv_email);
        nationalityView = (TextView)rootView.findViewById(R.id.tv_nationality);
        idNoView = (TextView)rootView.findViewById(R.id.tv_id_no);
        workingPermitText = (TextView)rootView.findViewById(R.id.tv_working_permit);
        genderLabel = (TextView)rootView.findViewById(R.id.txt_gender);
        mobileLabel = (TextView)rootView.findViewById(R.id.txt_mobile);
        emailLabel = (TextView)rootView.findViewById(R.id.txt_email);
        nationalityLabel = (TextView)rootView.findViewById(R.id.txt_nationality);
        idNoLabel = (TextView)rootView.findViewById(R.id.txt_id_no);
        workingPermitLabel = (TextView)rootView.findViewById(R.id.txt_working_permit);

        // The edit icon is always set, but this method only ever makes views VISIBLE, so their
        // hidden state comes from the layout.
        editButton.setBackgroundResource(R.drawable.icn_edit_blue);

        // The null and empty checks run before equalsIgnoreCase, so a missing user type leaves the
        // layout defaults. For example, "owner" passes, while "TENANT" or null skips the block.
        if (this.userType != null && !this.userType.isEmpty() && (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))) {
            // Staff and owners see every detail row; only those with canEdit still true also get
            // the edit button.
            if(canEdit) {
                editButton.setVisibility(View.VISIBLE);
            }
            genderLabel.setVisibility(View.VISIBLE);
            mobileLabel.setVisibility(View.VISIBLE);
            emailLabel.setVisibility(View.VISIBLE);
            nationalityLabel.setVisibility(View.VISIBLE);
            idNoLabel.setVisibility(View.VISIBLE);
            workingPermitLabel.setVisibility(View.VISIBLE);
            genderView.setVisibility(View.VISIBLE);
            mobileView.setVisibility(View.VISIBLE);
            emailView.setVisibility(View.VISIBLE);
            nationalityView.setVisibility(View.VISIBLE);
            idNoView.setVisibility(View.VISIBLE);
            workingPermitText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binding comes first so the task and listeners have views. The task's results arrive later on
     * the main thread, after setClickListeners has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_security_user_profile, container, false);
        bindViews(rootView);
        loadProfile();
        setClickListeners();
        return rootView;
    }

    // Get the session value in create state
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything the views depend on (token, user type, guard id, canEdit) is settled here,
        // before onCreateView.
        super.onCreate(savedInstanceState);
        // A private preference file records whether the call permission has been requested before;
        // dialPhone reads and writes it.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",Context.MODE_PRIVATE);
        // Session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read from the session.
        sessionManager.checkLogin();
        // Fetching user details from the session
        HashMap<String, String> userValues = sessionManager.getUserDetails();
        token = userValues.get("token");
        String sessionUserId = userValues.get("userid");
        userType = userValues.get("usertype");

        // Get all data from bundle.
        Bundle guardBundle = getArguments();
        // Values are read only when the arguments hold at least one entry. Each getString falls
        // back to the field's current value, which is null on first creation.
        if(!guardBundle.isEmpty()){
            userId = guardBundle.getString("iUserID", userId);
            userMobile = guardBundle.getString("iUserMobile", userMobile);
            String fragmentName = guardBundle.getString("FRAGMENT_FROM");
             Log.d("SecurityUserProfileFragment", "bundle: " + guardBundle);

        }
        userDataStore = new AccountSettingManager(getActivity().getApplicationContext());
        userDataStore.loadSettings();
        // Editing is disabled only when both conditions hold; with a non-empty map the
        // "SECURITY_SECURITY_GUARDS" entry must exist, or get returns null and isEnabled throws.
        if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()) {
            if (!CommonUtilities.adPolicyMap.get("SECURITY_SECURITY_GUARDS").isEnabled()) {
                canEdit = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean granted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                // On a full grant the call starts straight away with the loaded guard's number.
                startCall(guard.getMobile(false));
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Set the title
                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                titleView.setTextColor( getResources().getColor(R.color.common_text_color) );
                titleView.setTypeface( Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize( 18 );
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);

                builder.setMessage("Allow Harbor Estates make call and get contacts.")
                        .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Asks again with the same code 100, this time for CALL_PHONE
                                // alone, so the answer comes back to this method.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                            }
                        })
                        .setNegativeButton("DENY", new DialogInterface.OnClickListener()  {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // User cancelled the dialog
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog dialog2 = builder.create();
                dialog2.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Matches the direct-call branch of dialPhone: it builds a tel: ACTION_CALL intent, shows a
     * chooser, then sets the advertisement flag.
     */
    private void startCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
        startActivity(Intent.createChooser(intent,
                getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isAdvertisementEnabled = true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                startCall(guard.getMobile(false));
            }
        }
    }

    /**
     * Picks one of four paths: call directly when both permissions are granted; explain and re-ask
     * when the system allows a rationale; send the user to app settings if the permission was
     * requested before; otherwise request it for the first time.
     */
    public void dialPhone(String dialNumber){
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+dialNumber));
        if(ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                == PackageManager.PERMISSION_GRANTED){
            startActivity(Intent.createChooser(intent,
                    getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
            // Returning here skips the preference write below, so a direct call never marks the
            // permission as asked.
            return;
        }else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set the title
            TextView titleView = new TextView(getActivity());
            titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            titleView.setTextColor( getResources().getColor(R.color.common_text_color) );
            titleView.setTypeface( Typeface.SERIF, Typeface.BOLD);
            titleView.setTextSize( 18 );
            titleView.setPadding(60, 50, 0, 0);
            builder.setCustomTitle(titleView);

            builder.setMessage(
                    Html.fromHtml(
                            "<b>Phone</b><br/>Allow Harbor Estates make call and get contacts."
                    )
            )
                    .setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestPermissions(permissions, 100);
                        }
                    })
                    .setNegativeButton("DENY", new DialogInterface.OnClickListener()  {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // User cancelled the dialog
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
            AlertDialog dialog2 = builder.create();
            dialog2.show();

        }else if(permissionPrefs.getBoolean(permissions[0], false)){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set the title
            TextView titleView = new TextView(getActivity());
            titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            titleView.setTextColor( getResources().getColor(R.color.common_text_color) );
            titleView.setTypeface( Typeface.SERIF, Typeface.BOLD);
            titleView.setTextSize(18);
            titleView.setPadding(60, 50, 0, 0);
            builder.setCustomTitle(titleView);

            builder.setMessage(
                    Html.fromHtml(
                            "<b>Phone</b><br/>Allow Harbor Estates make call and get contacts."
                                    + "<br/><br/>To enable this, click App Settings below "
                                    + "and activate Phone under the Permissions menu."
                    )
            )
                    .setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Code 101 routes the return from settings to onActivityResult, which
                            // places the call if CALL_PHONE is now granted.
                            startActivityForResult(intent, 101);
                            Toast
                                    .makeText(
                                            getActivity(),
                                            "Go to Permissions to Grant Phone",
                                            Toast.LENGTH_SHORT
                                    )
                                    .show();
                        }
                    })
                    .setNegativeButton("NOT NOW", new DialogInterface.OnClickListener()  {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // User cancelled the dialog
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
            AlertDialog dialog2 = builder.create();
            dialog2.show();

        }else {
            // You can directly ask for the permission.
            requestPermissions(permissions, 100);
        }
        // Runs after every non-granted path. After the first attempt the CALL_PHONE key stays
        // true, and commit writes it synchronously.
        SharedPreferences.Editor editor = permissionPrefs.edit();
        editor.putBoolean(permissions[0], true);
        editor.commit();
    }
}
