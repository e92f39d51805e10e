/*
 * Shows the signed-in user's profile and lets the user change the password or the profile photo.
 * onCreate reads the session values from SessionManager, and onCreateView binds the views, wires
 * the clicks and starts ProfileLoadTask, which fetches the user record in the background and fills
 * the views on the UI thread. The password dialog checks its three fields, hashes both passwords
 * and passes them to PasswordChangeTask. After a camera or gallery result, onActivityResult keeps
 * the bitmap, starts PhotoUploadTask to post the JPEG and PhotoUpdateTask to store its file name;
 * on success it rebuilds the session and restarts the role's home screen. The tasks share the
 * requestParams, responseData and requestSucceeded fields, and the static inst is set in onCreate
 * and cleared in onDestroy.
 */
package app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.os.Handler;
import android.provider.MediaStore;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.MultipartEntity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

    /**
     * Used as the log tag and also as the back stack entry name when the edit fragment is pushed.
     */
    private static final String tag = UserProfileFragment.class.getSimpleName();
    /**
     * Session token sent as sToken in every server request; read from the session in onCreate.
     */
    private String token;
    /**
     * Role string from the session; it picks the home activity in navigateToHome and the default
     * photo branch after loading.
     */
    private String userType;
    private String companyId;
    private String cloudCompanyId;
    private String condoId;
    private String companyName;
    private String companyLogo;
    private String companyPropertyType;
    private String companyType;
    /**
     * The three action names below are sent as sAction to pick the server operation.
     */
    private String getUserAction = "getUser";
    private String updatePhotoAction = "updtUserPhoto";
    private String updatePasswordAction = "updtUserPassword";
    private String userId;
    /**
     * The "" default holds only until onCreate overwrites it with the session value, which is
     * passed back unchanged when the session is rebuilt.
     */
    private String accountsInfo = "";
    private String accountCount;
    private String unitNo = "";
    private String unitId = "";
    private String companyPropertyTypeName;
    private String userName;
    /**
     * userGender comes from the session and is only written back to it, while userSex comes from
     * the server "Sex" field and drives the gender icon and the edit arguments.
     */
    private String userGender;
    private String userMobile;
    private String userTelephone;
    private String userEmail;
    private String userSex;
    private String userNationality;
    private String userIdLicense;
    private String userPhoto;
    private TextView nameText;
    private TextView emailText;
    private TextView mobileText;
    private TextView idLicenseText;
    private TextView nationalityText;
    private ImageView photoView;
    private ImageView genderIcon;
    private ImageButton backButton;
    private TextView toolbarTitle;
    private ImageButton changePasswordButton;
    private ImageButton editProfileButton;
    /**
     * The fields from here to requestParams hold result state shared by all three request tasks:
     * each task's doInBackground writes them and its onPostExecute reads them.
     */
    private JSONArray dataArray;
    private HashMap<String, Object> responseData;
    private Boolean requestSucceeded;
    private MultipartParams requestParams = new MultipartParams();
    /**
     * Kept so the success dialog's OK button can also close the password dialog.
     */
    private AlertDialog passwordDialog;
    /**
     * Kept as a field so the failure dialog of PasswordChangeTask can re-enable Save.
     */
    private Button saveButton;
    private ProgressBar progressBar;
    private SessionManager sessionManager;
    /**
     * Static handle to the live fragment, set in onCreate and cleared in onDestroy, so getInstance
     * returns null before creation and after destruction.
     */
    private static UserProfileFragment inst;
    private String profileId;
    /**
     * When true, onResume opens the camera as soon as camera permission is granted.
     */
    private boolean pendingCameraRequest = false;
    /**
     * Index 0 is the camera permission and index 1 the storage permission; the permission checks
     * below pick them by index.
     */
    String[] requiredPermissions=new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Last bitmap taken from the camera or gallery; it is the argument of PhotoUploadTask.
     */
    private Bitmap photoBitmap;
    /**
     * Seconds since the epoch as a string, set in onActivityResult; joined with userId it forms
     * the uploaded file name.
     */
    private String timestamp;
    /**
     * Holds userId + timestamp + ".jpg" when PhotoUpdateTask starts, e.g. userId "42" and
     * timestamp "987" give "42987.jpg", and the full server URL once the update succeeds.
     */
    private String photoFileName;
    /**
     * Filled from the "FRAGMENT_FROM" argument; the empty default lets bindViews compare it when
     * no arguments were given.
     */
    private String sourceFragment="";
    /**
     * Multipart part name under which PhotoUploadTask sends the image.
     */
    private String uploadFieldName = "myUsers";

    /**
     * Returns the most recently created instance, or null when none is alive.
     */
    public static UserProfileFragment getInstance() {
        return inst;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Only the camera permission (index 0) is checked here; picker code 1 means the camera.
        if(pendingCameraRequest==true && ContextCompat.checkSelfPermission(getActivity(),requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED){
            openImagePicker(1);
        }
    }

    /**
     * Needs the buttons from bindViews, so it must run after it.
     */
    public void setClickListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the previous screen by popping the fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //display change password dialog
        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        //edit profile
        editProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls CommonUtilities.navigateToHomeByRole with the current role before the edit
                // fragment is pushed.
                CommonUtilities.navigateToHomeByRole(getActivity(),userType);
                //open the edit profile page
                Fragment editFragment = new UserEditProfileFragment();

                FragmentManager fm = getActivity().getSupportFragmentManager();

                // Passes the values loaded by ProfileLoadTask; note that userSex, the server "Sex"
                // value, goes under the key "userGender".
                Bundle args = new Bundle();
                args.putString("userName", userName);
                args.putString("userEmail", userEmail);
                args.putString("userMobile", userMobile);
                args.putString("userGender", userSex);
                args.putString("userNationality", userNationality);
                args.putString("userIdLicense", userIdLicense);
                args.putString("userPhoto", userPhoto);
                editFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // The edit fragment is added and this one hidden rather than replaced, so this
                // fragment's views and loaded fields stay in place and Back shows it again.
                fragmentTransaction.add(R.id.frame_container, editFragment);
                fragmentTransaction.hide(UserProfileFragment.this);
                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Maps the role to its home activity; a role not listed leaves intent null, so nothing is
     * started.
     */
    public void navigateToHome(){

        Log.d(tag,userType);
        Intent intent = null;
        switch (userType) {
            case "COMMITTEE":
            case "OWNER":
            case "STAFF":
                intent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                break;
            case "SECGUARD":
            case "SECGUARDHS":
                intent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                break;
            case "RESIDENT":
            case "RESIDENTOWNER":
                intent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                break;
            case "VISITOR":
                intent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                break;
        }

        if(intent != null){
            // CLEAR_TOP drops activities above an existing instance of the home activity instead
            // of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle params = new Bundle();
            // Tells the home activity which screen sent the user there.
            params.putString("caller", "EditProfileFragment");

            intent.putExtras(params);

            startActivity(intent);
            // Zero animation resources make the switch show no transition.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static handle so getInstance no longer returns a destroyed fragment.
        inst = null;
    }

    public void loadProfile(boolean showProgress){
        // The request starts only when the network is up and the device check passes; each failure
        // dismisses any progress dialog and shows its own message.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // get profile data from network asynchronously
                new ProfileLoadTask(getUserAction, token, userId, showProgress).execute();
                // Clears CommonUtilities.isLoggedInFlag after the request starts, as the other
                // requests in this class do.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(),msg,false);
        }
    }

    // bind views
    private void bindViews(View v) {
        // Looks up every view the class later touches; all later view access relies on this having
        // run.
        backButton = v.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = v.findViewById(R.id.toolbar_title);
        nameText = v.findViewById(R.id.tv_name);
        emailText = v.findViewById(R.id.tv_email);
        mobileText = v.findViewById(R.id.tv_mobile);
        nationalityText = v.findViewById(R.id.tv_nationality);
        idLicenseText = v.findViewById(R.id.tv_id_license);
        photoView = v.findViewById(R.id.img_photo);
        changePasswordButton = v.findViewById(R.id.btn_change_password);
        editProfileButton = v.findViewById(R.id.btn_edit_profile);
        genderIcon = v.findViewById(R.id.img_gender);
        progressBar =v.findViewById(R.id.pBar);
        toolbarTitle.setText(getResources().getString(R.string.txt_my_profile));

        // The comparison ignores case; only when the fragment is opened from the visitor home
        // activity is the back button hidden.
        if (sourceFragment.equalsIgnoreCase("VisitorMemberHomeActivityBM")) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }

    }

    /******************************************************************************************
     * ASYNCTASK FOR LOADING PROFILE
     ******************************************************************************************/

    private class ProfileLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task holds its own client; the fields below copy the request values at construction
         * time.
         */
        WebServiceClient apiClient = new WebServiceClient();
        /**
         * These shadow the outer token and userId, so inside the task the names refer to the
         * copies taken when the task was created.
         */
        private final String action, token, userId;
        private boolean showProgress;

        ProfileLoadTask(String actionName, String tokenVal, String userIdVal, boolean showProgr) {
            this.action = actionName;
            this.token = tokenVal;
            this.userId = userIdVal;
            this.showProgress = showProgr;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // prepare web request params
            requestParams = new MultipartParams();
            // requestParams is replaced with a new instance, so values from an earlier request
            // never leak into this one.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);

            // send the request
            responseData = apiClient.send(requestParams);
            // The success value goes through toString and parseBoolean, so only "true" in any
            // letter case counts as success.
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSucceeded) {
                try {
                    // The data value is a JSON array string; only its first object is read.
                    dataArray = new JSONArray(responseData.get("data").toString());
                    JSONObject jsonObj = dataArray.getJSONObject(0);

                    // getString throws JSONException on a missing key, so fields read before the
                    // missing one keep their new values and the rest keep their old ones.
                    userName = jsonObj.getString("Name");
                    userMobile = jsonObj.getString("Mobile");
                    userTelephone = jsonObj.getString("Telephone");
                    userEmail = jsonObj.getString("Email");
                    userSex = jsonObj.getString("Sex");
                    userNationality = jsonObj.getString("Nationality");
                    userIdLicense = jsonObj.getString("IdentityNo");
                    userPhoto = jsonObj.getString("Photo");
                } catch (JSONException jsonExc) {
                    jsonExc.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // choose to show progress dialog
            if (showProgress) {
                // Shows the shared progress dialog only when the caller asked for it;
                // onPostExecute dismisses it under the same flag.
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //hide progress dialog
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            // isAdded skips all view updates when the fragment was detached while the request ran,
            // since getResources and the views need an attached fragment.
            if (isAdded() && requestSucceeded) {
                // load photo with asynctask
                if (userPhoto != null && !userPhoto.equals("null") && !userPhoto.trim().equals("")) {
                    new ProfilePhotoTask(userPhoto, userSex, progressBar, photoView, userType).execute();
                } else {
                    // Shows the spinner and hides the image while the default icon is set; the
                    // delayed runnable below swaps them back.
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    if(userType.equals("SECGUARDHS") || userType.equals("SECGUARD")){
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                    else {
                        if (userSex.equalsIgnoreCase("M")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else if (userSex.equalsIgnoreCase("F")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        }
                    }

                    // onPostExecute runs on the UI thread, so this Handler posts to the main
                    // looper and the swap happens there after 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    },1000);
                }

                nameText.setText(userName);

                // "M" or "F" in any case picks an icon; any other value hides the gender icon.
                if (userSex.equalsIgnoreCase("M")) {
                    genderIcon.setImageResource(R.drawable.icon_gender_male1);
                } else if (userSex.equalsIgnoreCase("F")) {
                    genderIcon.setImageResource(R.drawable.icon_gender_female1);
                } else {
                    genderIcon.setVisibility(View.GONE);
                }

                emailText.setText(userEmail);
                mobileText.setText(userMobile);
                nationalityText.setText(userNationality);
                idLicenseText.setText(userIdLicense);
                // Both buttons become visible only after a successful load, so edit and password
                // change start from loaded data.
                editProfileButton.setVisibility(View.VISIBLE);
                changePasswordButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /******************************************************************************************
     * ASYNCTASK FOR CHANGE PASSWORD
     ******************************************************************************************/

    private class PasswordChangeTask extends AsyncTask<Void, Void, Void> {


        WebServiceClient apiClient = new WebServiceClient();
        private final String action, token;
        private final String userId;
        private final String password, newPassword;

        PasswordChangeTask(String actionName, String tokenVal, String userIdVal, String password, String newPassword){
            this.action = actionName;
            this.token = tokenVal;
            this.userId =userIdVal;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // prepare web request params
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            // Both passwords arrive here as md5Hex digests made in showChangePasswordDialog, never
            // as the typed text.
            requestParams.putString("sPassword", password);
            requestParams.putString("sNewPassword", newPassword);

            // send the request
            responseData = apiClient.send(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE",String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(requestSucceeded){
                // On success the OK button also cancels passwordDialog, so both dialogs close
                // together.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordDialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // On failure the server's "error" text is shown, and OK re-enables Save, which the
                // dialog disabled before sending.
                String error = responseData.get("error").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(error)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveButton.setEnabled(true);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private class PhotoUpdateTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action, token;
        private final String userId;
        private final String photoName;

        PhotoUpdateTask(String actionName, String tokenVal, String userIdVal, String photoName){
            this.action = actionName;
            this.token = tokenVal;
            this.userId =userIdVal;
            this.photoName = photoName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // prepare web request params
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", userId);
            // Sends the photo file name only; the image bytes go separately through
            // PhotoUploadTask.
            requestParams.putString("sPhoto", photoName);

            // send the request
            responseData = apiClient.send(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE",String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (requestSucceeded) {
                //add complete photo url to filename
                photoFileName = CommonUtilities.appServerUrl + "/uploads/Users/" + photoFileName;

                //update shared preferences data
                sessionManager.clearSession();
                // The session is cleared and then rebuilt from this fragment's fields with only
                // the photo changed; UserProfileFragment.this is needed because the task's own
                // token and userId fields shadow the outer ones.
                sessionManager.createLoginSession(UserProfileFragment.this.token, UserProfileFragment.this.userId, companyId, cloudCompanyId, companyType, companyPropertyTypeName, userType, userName,
                        userGender, companyPropertyType, companyName, condoId, companyLogo, photoFileName,
                        accountsInfo, accountCount, unitNo, unitId, profileId);

                //redirect to correct home screen based on User Type
                navigateToHome();

            }
        }
    }

    /**
     * Encodes a bitmap as JPEG and posts it as multipart data to appServerUrl +
     * "/upload_file.php"; a null bitmap makes it return without sending anything.
     */
    private class PhotoUploadTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap[] params) {

            if(params[0]==null){
                return null;
            }
            Bitmap bitmap = params[0];

            ByteArrayOutputStream anotherbytes = new ByteArrayOutputStream();
            // Quality 50 of 100 keeps the upload small; the result is read back through bai as the
            // part body.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, anotherbytes);
            ByteArrayInputStream bai = new ByteArrayInputStream(anotherbytes.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(CommonUtilities.appServerUrl + "/upload_file.php");

            MultipartEntity entity = new MultipartEntity();

            // The file name userId + timestamp + ".jpg" is built the same way as photoFileName in
            // onActivityResult, so the name stored by PhotoUpdateTask matches the uploaded file.
            entity.addPart(uploadFieldName, userId + timestamp + ".jpg", bai);

            httpPost.setEntity(entity);
            Log.i(tag, "request " + httpPost.getRequestLine());
            HttpResponse response = null;
            try {
                // Protocol and I/O errors are only printed; response then stays null and the
                // status line is not logged.
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null)
                Log.i(tag, "response " + response.getStatusLine().toString());
            // The streams are closed whether or not the post succeeded.
            try {
                if (bai != null) {
                    bai.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (anotherbytes != null) {
                    anotherbytes.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private void showChangePasswordDialog(){
        //prepare the dialog builder
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the window the view is
        // placed in.
        View dialogView = layoutInflater.inflate(R.layout.dialog_change_password,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        // Saved to the field so PasswordChangeTask's failure dialog can enable it again.
        saveButton = dialogView.findViewById(R.id.btn_save);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
        EditText curPasswordEdit = dialogView.findViewById(R.id.edt_cur_password);
        EditText newPasswordEdit = dialogView.findViewById(R.id.edt_new_password);
        EditText retypePasswordEdit = dialogView.findViewById(R.id.edt_retype_password);
        LinearLayout linearError = dialogView.findViewById(R.id.linear_error);
        TextView tvError = dialogView.findViewById(R.id.tv_error);
        LinearLayout linearLayout = dialogView.findViewById(R.id.layout_root);

        //handle Save button action
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //reset any previous error
                curPasswordEdit.setError(null);
                newPasswordEdit.setError(null);
                retypePasswordEdit.setError(null);

                String curPassword = curPasswordEdit.getText().toString();
                String newPassword = newPasswordEdit.getText().toString();
                String retypePassword = retypePasswordEdit.getText().toString();

                // The empty-field checks run from the retype field upward, so when several are
                // empty focusView ends on the highest one; e.g. all three empty moves focus to the
                // current password field.
                boolean isCancel = false;
                View focusView = null;

                //validate on it
                if(TextUtils.isEmpty(retypePassword)){
                    retypePasswordEdit.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = retypePasswordEdit;
                    isCancel = true;
                }

                if(TextUtils.isEmpty(newPassword)){
                    newPasswordEdit.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = newPasswordEdit;
                    isCancel = true;
                }

                if(TextUtils.isEmpty(curPassword)){
                    curPasswordEdit.setError(Html.fromHtml("<font face='serif'>" +
                            getString(R.string.error_field_required) + "</font>"));
                    focusView = curPasswordEdit;
                    isCancel = true;
                }

                // There was an error; don't attempt visit the server and
                // focus the first form field with errors.
                if (isCancel) {
                    // focusView is never null here, since isCancel is set only together with it.
                    focusView.requestFocus();
                } else {
                    //ensure new password and re-type password match
                    if(!newPassword.equals(retypePassword)){
                        // A mismatch is reported before strength, so "abc" typed twice passes this
                        // check and fails the next.
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.txt_password_not_match));
                    } else if (!CommonUtilities.isStrongPassword(newPassword) || newPassword.length() < 8) {
                        // Reached when both new entries match but fail isStrongPassword or have
                        // fewer than 8 characters, e.g. a 7-character entry always lands here.
                        linearError.setVisibility(View.VISIBLE);
                        tvError.setText(getResources().getString(R.string.txt_password_requirement));
                    } else {
                        linearError.setVisibility(View.GONE);
                        tvError.setText("");
                        // Both passwords are reduced to md5Hex digests before they leave the
                        // dialog.
                        String password = CommonUtilities.md5Hex(curPassword);
                        String newPass = CommonUtilities.md5Hex(newPassword);

                        // Disabling Save stops repeat submissions while the request runs; only the
                        // failure dialog's OK enables it again.
                        saveButton.setEnabled(false);

                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCheckPassed()) {
                                new PasswordChangeTask(updatePasswordAction, token, userId, password, newPass).execute();
                                CommonUtilities.isLoggedInFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String msg = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showCommonDialog(getActivity(), msg, false);
                            }
                        } else {
                            String msg = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showCommonDialog(getActivity(),msg,true);
                        }
                    }

                }
            }
        });

        //create the dialog from builder
        passwordDialog = builder.create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismisses only the password dialog; no request is sent.
                passwordDialog.dismiss();
            }
        });
    }


    // 1 = take a photo with the camera, 2 = pick one from the gallery
    private void openImagePicker(int requestCode){
        // Code 1 opens the camera, which writes to temp.jpg; from Android 11 (R) the file lives in
        // the app's external Pictures folder, on older versions in the external storage root.
        if(requestCode==1) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"temp.jpg");
            }
            else {
                imageFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            }
            // getUriForFile throws IllegalArgumentException unless the file lies under a path
            // configured for this provider authority.
            Uri outputFileUri = FileProvider.getUriForFile(getActivity(),"com.ixririx.ioicommunity.provider",imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The request code 1 is the one onActivityResult checks to find temp.jpg.
            startActivityForResult(intent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else if(requestCode==2){
            // Code 2 opens the gallery; onActivityResult reads the chosen image under request code
            // 2.
            Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent,2);
            CommonUtilities.isMenuOpen = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        // Sets the static handle used by getInstance.
        inst = this;
        // init shared preferences sessionManager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read from the session.
        sessionManager.checkLogin();
        HashMap<String, String> sessionData = sessionManager.getUserDetails();
        // Copies the session values into fields; the session-only ones are kept so PhotoUpdateTask
        // can rebuild the session unchanged apart from the photo.
        token = sessionData.get("token");
        userType = sessionData.get("usertype");
        companyId = sessionData.get("companyid");
        cloudCompanyId = sessionData.get("cloudcompanyid");
        companyName = sessionData.get("companyname");
        companyLogo = sessionData.get("companylogo");
        condoId = sessionData.get("condoid");
        userId = sessionData.get("userid");
        companyType = sessionData.get("companytype");
        companyPropertyTypeName = sessionData.get("companypropertytype");
        String sessionPhoto = sessionData.get("userphoto");
        userGender = sessionData.get("usergender");
        accountsInfo = sessionData.get("useraccountsinfo");
        accountCount = sessionData.get("useraccountcount");
        unitNo = sessionData.get("unitno");
        unitId = sessionData.get("unitid");
        profileId = sessionData.get("profileid");

        Bundle bundle = this.getArguments();
        // Without arguments sourceFragment keeps its "" default.
        if(bundle!=null){
            sourceFragment = bundle.getString("FRAGMENT_FROM");
            Log.d(tag, "bundle: "+bundle+sourceFragment);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        // Views are bound first because the listeners and the load task's onPostExecute both use
        // them.
        bindViews(view);
        setClickListeners();

        // true makes ProfileLoadTask show the progress dialog while the first load runs.
        loadProfile(true);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = this.getActivity();
        // Any OK result enters this block, and the upload step after the two source branches runs
        // with whatever photoBitmap then holds.
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == 1) {
                File filesDir = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    filesDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                }
                else {
                    filesDir = new File(Environment.getExternalStorageDirectory().toString());
                }
                File photo = null;
                // Looks for temp.jpg, the name the camera intent wrote to in openImagePicker.
                for (File f : filesDir.listFiles()) {
                    if (f.getName().equals("temp.jpg")) {
                        photo = f;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

                    // scale the captured image down to half its size
                    Bitmap bmp = BitmapFactory.decodeFile(photo.getAbsolutePath(), btmapOptions);

                    // Halves each side with truncation, e.g. 4000x3000 becomes 2000x1500 and a
                    // 1001-pixel width becomes 500.
                    Bitmap bm = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.5), (int) (bmp.getHeight() * 0.5), true);
                    photoView.setImageBitmap(bm);
                    photoBitmap = bm;

                    // A copy of the scaled image is written at JPEG quality 60 into a fixed
                    // subfolder of external storage, named by the current milliseconds.
                    String storage = Environment.getExternalStorageDirectory()
                            + File.separator + "residenceportal"
                            + File.separator + "default";

                    // Delete the original file
                    photo.delete();

                    // Errors writing the copy are only printed and do not stop the upload below,
                    // which uses the in-memory bitmap.
                    File newfile = new File(storage, String.valueOf(System.currentTimeMillis())
                            + ".jpg");
                    try {
                        OutputStream fOut = new FileOutputStream(newfile);
                        bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 2) {
                try {
                    Uri selectedImageUri = data.getData();
                    // The file path comes from the DATA column of the first cursor row, then the
                    // file is decoded at full size.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    final Bitmap bitMap = BitmapFactory.decodeFile(picturePath);
                    Log.w(tag, picturePath + "");

                    photoView.setImageBitmap(bitMap);
                    photoBitmap = bitMap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Whole seconds, e.g. 987654 ms becomes "987".
            timestamp = (Long.valueOf(System.currentTimeMillis() / 1000)).toString();
            //upload the photo and update to server
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isDeviceCheckPassed()) {
                    // Async task to upload photo to server
                    new PhotoUploadTask().execute(photoBitmap);

                    //set the filename
                    if (photoBitmap != null) {
                        photoFileName = userId + timestamp + ".jpg";
                    }

                    // Async task to update photo in server database
                    new PhotoUpdateTask(updatePhotoAction, token, userId, photoFileName).execute();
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


        } else if (requestCode==101) {
            // Codes 101 and 103 recheck a permission after returning from another screen: 101 with
            // the camera permission clears the pending flag and opens the camera, 103 with the
            // storage permission opens the gallery.
            if(ContextCompat.checkSelfPermission(getActivity(),requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED){
                pendingCameraRequest=false;
                openImagePicker(1);
            }
        } else if(requestCode==103){
            if(ContextCompat.checkSelfPermission(getActivity(),requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED){
                openImagePicker(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 counts as granted only when every result is granted; an empty result array
        // leaves check false, and e.g. [GRANTED, DENIED] stops at the second and gives false.
        if (requestCode==100) {
            // granted only if there are results and every one of them was granted
            boolean check=false;
            for(int x:grantResults){
                check = (x== PackageManager.PERMISSION_GRANTED);
                if(!check)
                    break;
            }

            if(check){
                openImagePicker(1);
            }else{
                // The camera rationale is tried first, then the storage one; ALLOW requests the
                // camera alone again under 100, or storage alone under 102.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage("This lets you use your camera inside of Residence Portal");

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
                        }});
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage("This lets Residence Portal store and access information like photos on your phone and its SD card.");

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            return;
                        }});
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
                else
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode==102){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker(2);
            } else {
                // A denial with rationale available asks again under 102, so the loop ends only on
                // grant, DENY or no rationale.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialog.setCustomTitle(title);
                    alertDialog.setMessage("This lets Residence Portal store and access information like photos on your phone and its SD card.");

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            return;
                        }});
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
                else
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }
}
