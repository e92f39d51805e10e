/*
 * Shows the signed-in resident's profile and lets them change their password or open an edit
 * screen. onCreate reads the token, user id and user type from the session. onCreateView binds the
 * views, wires the listeners and, when the network and host are reachable, starts ProfileLoadTask.
 * That task fills the profile fields and then either starts PhotoLoadTask for the photo URL or
 * builds the picture itself; in both cases the photo view ends up holding a QR code of "R" plus
 * the user id with a small round picture drawn over it. The request tasks share the apiParams,
 * responseData and requestSuccess fields: they write them in the background and read them on the
 * main thread once the task completes.
 */
package app.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import app.qrcode.QrCodeEncoder;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileResidentFragment extends Fragment {
    //Fields
    private String name, email, mobile, telephone, token = "", userId = "", gender, photoUrl, usertype = "", nationality, identityNo;
    private TextView nameView, emailView, mobileView, nationalityView, idLicenseView;
    private ImageButton toolbarIcon;
    private ImageView photoView, genderView;
    private Button saveButton;
    private ImageButton changePasswordButton, editProfileButton;
    /**
     * Shown while the profile request runs and hidden when it finishes, whatever the outcome.
     */
    private LinearLayout loadingLayout;

    //Dialog
    private AlertDialog passwordDialog;

    private SessionManager sessionManager;

    /**
     * One params object is shared by both request tasks, and each task puts its own keys into it
     * right before sending.
     */
    MultipartParams apiParams = new MultipartParams();
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
     * doInBackground returns, so the main thread sees the values the worker stored.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;
    JSONArray dataArray;
    /**
     * Holds the last composite image placed in the photo view.
     */
    private Bitmap profileBitmap;

    //API action names
    private String getUserAction = "getUser";
    private String updatePasswordAction = "updtUserPassword";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // initialize runs before getUserDetails so the details are read from a prepared session.
        sessionManager.initialize();

        // The keys read are "token", "userid" and "usertype"; the token and id go out with every
        // request this fragment sends.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        usertype = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile_resident, container, false);

        TextView titleBar = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);

        // INVISIBLE rather than GONE, so the icon keeps its space in the toolbar while being
        // hidden on this screen.
        toolbarIcon.setVisibility(View.INVISIBLE);

        // bindViews must run before setupListeners and before the task starts, because both use
        // the bound views; ProfileLoadTask's onPreExecute runs synchronously inside execute and
        // touches loadingLayout at once.
        bindViews(rootView);
        setupListeners();

        // Two checks in order: a network connection first, then whether the host answers. Each
        // failure hides any progress dialog and shows its own message instead of loading the
        // profile.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new ProfileLoadTask(getUserAction, token, userId).execute();
                // Cleared as soon as the profile request has been started.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }

        return rootView;
    }

    /**
     * Builds a non-cancelable dialog with three password fields; back presses and outside taps are
     * ignored, so only the Cancel button or a successful change closes it.
     */
    private void showChangePasswordDialog() {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());

        //connect to dialog layout
        View alertLayout = dialogInflater.inflate(R.layout.dialog_change_password, null);

        //instantiate alert dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setView(alertLayout);
        alert.setCancelable(false);
        // Stored in a field so that ChangePasswordTask's failure handler can enable it again.
        saveButton = (Button) alertLayout.findViewById(R.id.btn_save);
        Button cancelButton = (Button) alertLayout.findViewById(R.id.btn_cancel);

        final EditText currPassword = (EditText) alertLayout.findViewById(R.id.edt_cur_password);
        final EditText newPassword = (EditText) alertLayout.findViewById(R.id.edt_new_password);
        final EditText retypePassword = (EditText) alertLayout.findViewById(R.id.edt_retype_password);
        final LinearLayout errorLayout = (LinearLayout) alertLayout.findViewById(R.id.linear_error);
        final TextView errorMessage = (TextView) alertLayout.findViewById(R.id.tv_error);
        LinearLayout changePassLayout = (LinearLayout) alertLayout.findViewById(R.id.layout_root);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                currPassword.setError(null);
                // Errors left from an earlier attempt are cleared so only problems with the
                // current input are shown.
                newPassword.setError(null);
                retypePassword.setError(null);

                String curPass = currPassword.getText().toString();
                String newPass = newPassword.getText().toString();
                String retype = retypePassword.getText().toString();

                // cancel records whether any field is empty, and each failing check reassigns
                // focusView.
                boolean cancel = false;
                View focusView = null;

                // Check that the retyped password was entered.
                if (TextUtils.isEmpty(retype)) {
                    retypePassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = retypePassword;
                    cancel = true;
                }

                // Check that the new password was entered.
                if (TextUtils.isEmpty(newPass)) {
                    newPassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = newPassword;
                    cancel = true;
                }

                // Check that the current password was entered.
                if (TextUtils.isEmpty(curPass)) {
                    currPassword.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = currPassword;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt the change and focus the
                    // last checked form field with an error.
                    focusView.requestFocus();
                } else {
                    // Check if passwords are not match
                    if (!newPass.equals(retype)) {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.txt_password_not_match));
                    } else {
                        //check password requirement
                        if(CommonUtilities.isValidPassword(newPass) && newPass.length() >= 8) {
                            errorLayout.setVisibility(View.GONE);
                            errorMessage.setText("");

                            // The current and new passwords both go through encodePassword, and
                            // only these encoded values are sent to the server.
                            final String currPassEnc = CommonUtilities.encodePassword(curPass);
                            final String newPassEnc = CommonUtilities.encodePassword(newPass);

                            // Disabled before the request so a second submission can't start while
                            // one is in flight; ChangePasswordTask's failure dialog enables it
                            // again.
                            saveButton.setEnabled(false);

                            // Check the connection, then kick off a background task to
                            // change the password.
                            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                if (CommonUtilities.isHostReachable()) {
                                    new ChangePasswordTask(updatePasswordAction, token, userId, currPassEnc, newPassEnc).execute();
                                    CommonUtilities.isLoggedInFlag = false;
                                } else {
                                    CommonUtilities.hideProgressDialog();
                                    String msg = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                                }
                            } else {
                                String msg = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showCommonDialog(getActivity(), msg, true);
                            }
                        } else {
                            errorLayout.setVisibility(View.VISIBLE);
                            errorMessage.setText(getResources().getString(R.string.txt_password_requirement));
                        }
                    }
                }
            }
        });

        passwordDialog = alert.create();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //show dialog
        passwordDialog.show();

        // Attached after show; the listener only needs passwordDialog, which is assigned above.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });
    }

    /**
     * Needs bindViews to have run first, since it attaches listeners to the bound buttons and the
     * photo view.
     */
    public void setupListeners() {
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile values are passed as arguments; until ProfileLoadTask has finished they
                // are still null.
                Fragment fragment = new UserEditProfileFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Any reader of these arguments must use these exact key strings.
                Bundle userBundle = new Bundle();
                userBundle.putString("userName", name);
                userBundle.putString("userEmail", email);
                userBundle.putString("userMobile", mobile);
                userBundle.putString("userGender", gender);
                userBundle.putString("userPhoto", photoUrl);
                userBundle.putString("userNationality", nationality);
                userBundle.putString("userIdLicense", identityNo);
                fragment.setArguments(userBundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The edit screen is added on top and this fragment is hidden rather than
                // replaced, so its views and loaded data stay in place. addToBackStack lets the
                // back button pop the edit screen and show this one again.
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(UserProfileResidentFragment.this);
                fragmentTransaction.addToBackStack("UserProfile");
                fragmentTransaction.commit();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This class only fills the photo view through setImageBitmap, so its drawable is
                // a BitmapDrawable; the preview shows that same composite image, QR code included.
                Bitmap imgBitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();

                // A full-screen translucent dialog that closes on back, on a tap outside, or
                // through its close button.
                final Dialog previewDialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
                previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                previewDialog.setCancelable(true);
                previewDialog.setCanceledOnTouchOutside(true);
                previewDialog.setContentView(R.layout.dialog_image_preview);
                Button closeBtn = (Button) previewDialog.findViewById(R.id.btnIvClose);
                ImageView image = (ImageView) previewDialog.findViewById(R.id.iv_preview_image);
                image.setImageBitmap(imgBitmap);

                closeBtn.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        previewDialog.dismiss();
                    }
                });

                previewDialog.show();
            }
        });
    }

    /**
     * Looks up the views, then puts a plain QR code in the photo view so a code is on screen
     * before the profile request returns.
     */
    private void bindViews(View rootView) {
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        mobileView = (TextView) rootView.findViewById(R.id.tv_mobile);
        nationalityView = (TextView) rootView.findViewById(R.id.tv_nationality);
        idLicenseView = (TextView) rootView.findViewById(R.id.tv_id_license);
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);
        genderView = (ImageView) rootView.findViewById(R.id.img_gender);
        changePasswordButton = (ImageButton) rootView.findViewById(R.id.btn_change_password);
        editProfileButton = (ImageButton) rootView.findViewById(R.id.btn_edit_profile);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_loading);

        //QR COde create

        /******QR Code**********/
        String qrinputText = "R" + userId;
        QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrinputText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
        try {
            Bitmap bitmap = qrCodeEncoder.encode();
            photoView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the user record with the getUser action. It stores the values into the fragment's
     * fields in the background, then shows them on the main thread.
     */
    private class ProfileLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String userid;

        /**
         * The token and id are captured when the task is created, so the request uses the values
         * the fragment held at that moment.
         */
        ProfileLoadTask(String action, String token, String userid) {
            this.action = action;
            this.token = token;
            this.userid = userid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            apiParams.putString("sAction", action);
            apiParams.putString("sToken", token);
            apiParams.putString("iCompanyUserId", userid);

            responseData = apiClient.send(apiParams);
            // Success is read from the text of the "success" entry; Boolean.parseBoolean returns
            // true only for "true" in any letter case, so every other value counts as failure.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {
                try {
                    // Only the first object of the "data" array is used. If a key is missing,
                    // getString throws and the catch logs it; fields read before the missing key
                    // keep their new values, while later ones stay as they were.
                    dataArray = new JSONArray(responseData.get("data").toString());
                    JSONObject p = dataArray.getJSONObject(0);

                    name = p.getString("Name");
                    mobile = p.getString("Mobile");
                    telephone = p.getString("Telephone");
                    email = p.getString("Email");
                    gender = p.getString("Sex");
                    nationality = p.getString("Nationality");
                    identityNo = p.getString("IdentityNo");
                    photoUrl = p.getString("Photo");

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("UserProfileResidentFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("UserProfileResidentFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingLayout.setVisibility(View.GONE);

            // When the request failed, nothing on screen changes; the loading layout is still
            // hidden above.
            if(requestSuccess) {
                // A photo counts as absent when it is null, the literal text "null" (which is how
                // a JSON null reads through getString), or only whitespace.
                if(photoUrl != null && !photoUrl.equals("null") && !photoUrl.trim().equals("")) {
                    //Load profile photo
                    new PhotoLoadTask(photoView).execute(photoUrl);
                }else{
                    //set default
                    /******QR Code**********/
                    String qrinputText = "R" + userId;
                    // Without a photo URL, the app logo is scaled to 75 by 75, clipped to a circle
                    // and laid over the QR code by CommonUtilities.overlayBitmap.
                    QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrinputText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                    try {
                        Bitmap bitmap_qr = qrCodeEncoder.encode();

                        Bitmap drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ineighbourlogo);
                        Bitmap bmp = Bitmap.createScaledBitmap(drawableBitmap, 160, 160, true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        drawableBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                        Bitmap resizedBmp = Bitmap.createScaledBitmap(drawableBitmap, 75, 75, true);
                        Bitmap circleProfile = createCircleBitmap(resizedBmp);
                        Bitmap overlay = CommonUtilities.overlayBitmap(bitmap_qr, circleProfile);
                        profileBitmap = overlay;
                        photoView.setImageBitmap(profileBitmap);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }

                nameView.setText(name);
                // Gender is matched against "M" and "F" ignoring case; any other value hides the
                // gender icon.
                if (gender.equalsIgnoreCase("M")) {
                    genderView.setImageResource(R.drawable.icon_gender_male1);
                } else if (gender.equalsIgnoreCase("F")) {
                    genderView.setImageResource(R.drawable.icon_gender_female1);
                } else {
                    genderView.setVisibility(View.GONE);
                }
                emailView.setText(email);
                mobileView.setText(mobile);
                nationalityView.setText(nationality);
                idLicenseView.setText(identityNo);
            }
        }
    }

    /**
     * Sends the encoded current and new passwords with the updtUserPassword action and reports the
     * result in an alert.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void , Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String userId;
        private final String password;
        private final String newPassword;

        ChangePasswordTask(String action, String token, String userId, String password, String newPassword) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.password = password;
            this.newPassword = newPassword;
        }

        @Override
        protected Void doInBackground(Void... params) {
            apiParams.putString("sAction", action);
            apiParams.putString("sToken", token);
            apiParams.putString("iCompanyUserId", userId);
            // The encoded current password goes out as sPassword and the encoded new one as
            // sNewPassword.
            apiParams.putString("sPassword", password);
            apiParams.putString("sNewPassword", newPassword);

            responseData = apiClient.send(apiParams);
            // The same parse rule as in ProfileLoadTask: only a "success" text of "true" in any
            // case counts as success.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog stands in for the loading layout that ProfileLoadTask uses; it is
            // hidden first thing in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            // On success, the OK button cancels the change-password dialog. On failure, the
            // server's "error" text is shown as it is, and OK only re-enables Save, leaving the
            // form open for another try.
            if(requestSuccess) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.txt_password_changed_success))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //close the change password dialog
                                passwordDialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                String error = responseData.get("error").toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(error)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveButton.setEnabled(true);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Downloads the image at the URL given to execute, then builds the QR composite from it. When
     * the download or decoding yields no bitmap, a gray user icon takes its place.
     */
    public class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
        Bitmap bitmap = null;
        ImageView imageView;

        public PhotoLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... URL) {
            // Only the first URL argument is used. Any exception, including a bad URL or a failed
            // connection, is logged and leaves bitmap null; BitmapFactory.decodeStream also
            // returns null for data it cannot decode.
            String imageURL = URL[0];

            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                Log.e("Error", "Error:" + e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Set the bitmap into ImageView

            if (bitmap != null) {
                Bitmap bmp = Bitmap.createScaledBitmap(result, 160, 160, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                result.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                // The photo is scaled to exactly 75 by 75 whatever its shape, so a wide photo is
                // squeezed horizontally before being clipped to a circle.
                Bitmap resizedBmp2 = Bitmap.createScaledBitmap(result, 75, 75, true);
                Bitmap photoBitmap = createCircleBitmap(resizedBmp2);

                /******QR Code**********/
                String qrinputText = "R" + userId;
                QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrinputText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                try {
                    Bitmap bitmap_qr = qrCodeEncoder.encode();

                    //For setup photo
                    Bitmap drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_ineighbour);
                    Bitmap overlay;
                    // photoBitmap comes from createCircleBitmap; the logo is used only when it is
                    // null.
                    if (photoBitmap != null) {
                        overlay = CommonUtilities.overlayBitmap(bitmap_qr, photoBitmap);
                    } else {
                        overlay = CommonUtilities.overlayBitmap(bitmap_qr, drawableBitmap);
                    }
                    photoBitmap = overlay;
                } catch (WriterException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    Log.d("UserProfileResidentFragment", "Error :" + e.getMessage());
                }
                // profileBitmap is kept equal to the image that is displayed.
                profileBitmap = photoBitmap;
                imageView.setImageBitmap(photoBitmap);
            } else {
                /******QR Code**********/
                String qrinputText = "R" + userId;
                QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrinputText, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                try {
                    Bitmap bitmap_qr = qrCodeEncoder.encode();
                    Bitmap drawableBitmap = null;
                    if (usertype.equals("visitor")) {
                        if (gender.equalsIgnoreCase("M")) {
                            drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                        } else if (gender.equalsIgnoreCase("F")){
                            drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                        } else {
                            drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                        }
                    } else if (usertype.equals("SECGUARDHS") || usertype.equals("SECGUARD")) {
                        drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                    } else {
                        try {
                            if (gender.equalsIgnoreCase("M")) {
                                drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("F")) {
                                drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                            } else {
                                drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icn_user_gray);
                            }
                        } catch (Exception e) {
                            Log.e("UserProfileResidentFragment", "Error :" + e.getMessage());
                        }
                    }
                    // The chosen icon goes through the same 75 by 75 circle and overlay steps as
                    // the logo in ProfileLoadTask.
                    Bitmap bmp = Bitmap.createScaledBitmap(drawableBitmap, 160, 160, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    drawableBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    Bitmap resizedBmp = Bitmap.createScaledBitmap(drawableBitmap, 75, 75, true);
                    Bitmap circleProfile = createCircleBitmap(resizedBmp);
                    Bitmap overlay = CommonUtilities.overlayBitmap(bitmap_qr, circleProfile);
                    profileBitmap = overlay;
                    // This branch writes to photoView directly rather than to the imageView passed
                    // in; in this class the two are the same view.
                    photoView.setImageBitmap(profileBitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a new bitmap the size of the input in which only a circle centred on it keeps the
     * input's pixels, and everything else is transparent. For a 75 by 75 input, integer division
     * gives a centre of (37, 37) and a radius of 37. The radius comes from the width alone, so the
     * circle is not fitted to the height of a non-square input.
     */
    public Bitmap createCircleBitmap(Bitmap bitmap) {
        int x = bitmap.getWidth();
        int y = bitmap.getHeight();
        Bitmap bimage = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bimage);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent so the pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);

        int radiusA10 = 0xFF424242;

        paint.setColor(radiusA10);

        // The circle is drawn first as a mask, and its colour never appears in the output.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        // SRC_IN keeps the source bitmap's pixels only where the destination already has coverage,
        // that is, inside the circle, and anti-aliasing softens the edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect serves as source and destination, so the bitmap is copied one to one
        // without scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return bimage;
    }
}
