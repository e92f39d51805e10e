/*
 * Runs an Android account activation form. Fragment arguments prefill the name, email, mobile
 * number, property and occupancy, and the user adds a photo by camera or gallery. A submit press
 * validates the fields and posts them through ActivateAccountTask on a background thread; that
 * task parses the reply into fields of the fragment (token, profile count, user, profile, company
 * and unit values), and its onPostExecute opens showStatusDialog on the UI thread. Confirming a
 * success routes by profile count: one profile saves a login session and runs AccountSettingTask,
 * which stores the returned settings through AccountSettingManager and starts the chosen home
 * screen, while several profiles save a profile session and open the profile chooser. Both tasks
 * write the shared responseMap, requestParams and requestSucceeded fields, and onCreate must read
 * the arguments before onCreateView fills the views and binds listeners.
 */
package app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.activity.ChooseLoginProfileActivityNew;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a FragmentActivity as host, since the back button pops that activity's support fragment
 * back stack and a confirmed success finishes it. Most state lives in fields shared between the
 * click listeners, the dialogs and the two inner tasks rather than being passed as arguments.
 */
public class ActivationFormFragment extends Fragment {

    // Activity Level Variable
    private TextView titleView;
    /**
     * Never reassigned in the shown code, so the PARTNER check in the success dialog is false and
     * the committee branch builds its intent. The value is also saved as the role in the login
     * session.
     */
    private  String userRole = "NEIGHBOUR";

    // SharedPreferences Level Variable
    private String token, userId, companyId, cloudCompanyId, companyType, companyName, companyLogo, userName, profileJson
            , profileKey, paramBuffer="", userJson, companyJson, unitJson, profileId="", unitName="", unitId, propertyId;
    /**
     * Writes the login or profile session once a success dialog is confirmed. It is created in
     * onCreate, so it exists before any task runs.
     */
    SessionManager sessionStore;
    /**
     * Set from COUNT in the activation reply and read when the success dialog is confirmed. Zero
     * starts nothing, one goes to a home screen through the settings fetch, and more than one
     * opens the profile chooser.
     */
    private int profileCount;

    // Network Level Variable B
    HashMap<String, Object> responseMap;
    JSONArray responseData;
    /**
     * Written in each task's doInBackground and read in that task's onPostExecute, which runs
     * after it on the UI thread. parseBoolean yields false for any success value other than the
     * text true, ignoring case.
     */
    Boolean requestSucceeded;
    /**
     * photoPath starts empty, and an empty path tells ActivateAccountTask to send no photo part.
     * placeholderMobile is what the login session stores as the mobile number. genderCode and
     * occupancyCode are the one-letter codes set by the spinner listeners.
     */
    private String placeholderMobile = "0000000000",  fullName, mobileNumber, photoPath="", password, userGender, userPhoto,confirmPassword, genderCode, userLanguage, occupancyCode, ownerName, ownerEmail, ownerMobile;
    /**
     * Replaced with a fresh instance at the start of each doInBackground, so parameters from an
     * earlier request never carry over into the next one.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Filled by loadDeviceInfo during onCreateView and sent with the activation request;
     * appVersionLabel stays null if the package lookup fails.
     */
    private String appVersionLabel, osVersionLabel, deviceModel;

    // User Interaction Variable
    private ImageButton backButton;
    /**
     * Must stay index-aligned with extraFieldDefs and with the children of extraFieldsContainer.
     * The submit loop reads all three with the same index for every child of the container.
     */
    private EditText[] extraFieldViews;
    private ImageView uploadPhotoView;
    private Button submitButton;
    private EditText nameField, passwordField, confirmPasswordField , mobileField, emailField;
    private CountryCodePicker countryCodePicker;
    private Spinner occupancySpinner;
    private Spinner genderSpinner;

    // Logical Level Variable
    private SharedPreferences permissionPrefs;
    /**
     * Home or chooser intent picked when a success dialog is confirmed. It is then handed to
     * startActivity and, for a single profile, also to fetchAccountSettings.
     */
    private Intent nextIntent = null;
    /**
     * Shared by showErrorDialog and showStatusDialog; each OK listener dismisses whatever dialog
     * this field holds at the moment of the click.
     */
    private AlertDialog alertDialog;
    /**
     * Order matters: index 0 is the camera permission and index 1 the storage permission. The same
     * strings are the keys of the asked-before flags in permissionPrefs.
     */
    String[] permissionList = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private boolean settingsRequested;
    private CircleImageView photoView;
    /**
     * Becomes true once a camera or gallery result comes back OK. It stops the gender spinner from
     * replacing the chosen picture with the default icon.
     */
    private Boolean photoSelected=false;
    private LinearLayout extraFieldsContainer, formContainer;
    /**
     * Definitions of extra required fields, each map carrying an id. When the list is empty, the
     * submit handler skips the extra-field check entirely.
     */
    ArrayList<HashMap<String,Object>> extraFieldDefs = new ArrayList<>();
    /**
     * Rebuilt on every valid submit as id and value maps, one per filled extra field, then
     * flattened into paramBuffer before sending.
     */
    ArrayList<HashMap<String,Object>> extraFieldEntries = new ArrayList<>();
    /**
     * Sent as the sAction parameter of the activation request.
     */
    private String activateAction="activateResidentOwnerAcc3";
    private String[] occupancyOptions = null;
    private String[] genderOptions = null;
    /**
     * Sent as sAction by AccountSettingTask, which parses the settings only when its action equals
     * this value.
     */
    private String settingsAction = "getAccountSetting";

    // Dialog Level Variable
    private AccountSettingManager accountStore;

    /**
     * Shows the common dialog layout with an alert icon and the upload-failed text. The camera
     * result handler calls it when the saved photo counts as over 25 MiB. It is cancelable, so
     * back or an outside tap also closes it.
     */
    private void showErrorDialog(){
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(true);

        ImageView messageIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // Lookups are wrapped, so a missing resource only logs an error and the dialog still
        // appears with the layout's default content.
        try {
            messageIcon.setImageResource(R.drawable.icon_alert);
            dialogMessage.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
        } catch (Exception e) {
            Log.e("VisitorSignUpActivationFormFragment", ""+e.getMessage());
        }

        alertDialog = dialog.create();
        // A transparent window background lets the inflated layout draw its own shape instead of
        // the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Matches the tapped entry by comparing its text with the same string resources instead of by
     * index, so each action stays tied to its label if the items array is reordered.
     */
    private void showPhotoOptions() {
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    openCamera();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    openGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the three device labels sent with the activation. For versionName 2.1 and versionCode
     * 45 the app label is v2.1 (Build 45); on an Android 13 device the OS label is 13 (33). A
     * failed package lookup is only printed and leaves the app label unchanged.
     */
    public void loadDeviceInfo(){
        PackageManager manager = getActivity().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            appVersionLabel="v"+info.versionName+" (Build "+info.versionCode+")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        osVersionLabel = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        deviceModel = Build.MODEL;
    }

    /**
     * Starts the camera when both the camera and storage permissions are granted. Otherwise it
     * takes one of three paths: a first request, an explanation followed by a request, or a prompt
     * to open the app settings once the asked-before flag shows an earlier attempt. Results come
     * back with request code 1 for the photo, 100 for the permission request and 101 for the
     * settings screen.
     */
    public void openCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo;
        // On Android 11 and later the photo goes to the app's own Pictures folder, otherwise to
        // the external storage root. onActivityResult searches the same folder for temp.jpg, so
        // both places must change together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        }
        else {
            photo=new File(Environment.getExternalStorageDirectory(),  "temp.jpg");
        }
        // The camera writes through a content URI from FileProvider. Its authority must match a
        // provider declared in the manifest, and the file's folder must be covered by that
        // provider's paths, or getUriForFile throws.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photo));

        if(ContextCompat.checkSelfPermission(getActivity(), permissionList[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissionList[1]) == PackageManager.PERMISSION_GRANTED) {
            // Request code 1 makes onActivityResult load temp.jpg as the new photo.
            startActivityForResult(takePictureIntent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }else{
            // No rationale for either permission means the user was never asked or chose not to be
            // asked again. The saved flag under the camera key tells these apart, because it is
            // set after every attempt that finds a permission missing.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[1])) {
                // Flag set: a request was made before, so this branch explains both permissions
                // and offers the app settings screen. That screen returns with code 101, where
                // onActivityResult rechecks the camera permission and opens the camera if it is
                // now granted.
                if (permissionPrefs.getBoolean(permissionList[0], false)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView newTitle = new TextView(getActivity());
                    newTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    newTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    newTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    newTitle.setTextSize(18f);
                    newTitle.setPadding(60,50,0,0);
                    dialogBuilder.setCustomTitle(newTitle);

                    dialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Parkview Living<br/><b>Storage</b><br/>This lets Parkview Living storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    dialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            settingsRequested = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialogBuilder.show();
                } else {
                    // First attempt: asks for both permissions at once with request code 100.
                    requestPermissions(permissionList, 100);
                }
            } else {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                // At least one permission has a rationale to show, so the reason is explained
                // first, and the system request is made only after ALLOW.
                TextView newTitle = new TextView(getActivity());
                newTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                newTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                newTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                newTitle.setTextSize(18f);
                newTitle.setPadding(60,50,0,0);
                dialogBuilder.setCustomTitle(newTitle);

                final String negativeLabel;
                // The message names only what still needs explaining. No rationale for the camera
                // means storage is explained, no rationale for storage means the camera is
                // explained, and a rationale for both explains both. The DENY toast follows the
                // same choice.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[0])) {
                    dialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Parkview Living storage and access information like photos on your phone and its SD card."));
                    negativeLabel = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[1])) {
                    dialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Parkview Living<br/>"));
                    negativeLabel = "You denied camera access";
                } else {
                    dialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Parkview Living<br/>" +
                            "<b>Storage</b><br/>This lets Parkview Living storage and access information like photos on your phone and its SD card."));
                    negativeLabel = "You denied camera and storage access";
                }
                dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissionList, 100);
                    }
                });
                dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), negativeLabel, Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.show();
            }
            // Recorded after every attempt that found a permission missing, whichever dialog was
            // shown, so the next attempt without a rationale takes the settings path. commit
            // writes synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissionList[0], true);
            editor.commit();
        }
    }

    /**
     * Checks only the storage permission; when granted, it opens the picker with request code 2.
     * Otherwise a rationale leads to an explanation and a request with code 102, the saved storage
     * flag leads to the app settings screen with code 103, and a first attempt requests directly
     * with code 102.
     */
    public void openGallery(){
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (ContextCompat.checkSelfPermission(getActivity(), permissionList[1])!=PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionList[1])) {
                // Storage permission has not been granted. Show dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                TextView newTitle = new TextView(getActivity());
                newTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                newTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                newTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                newTitle.setTextSize(18f);
                newTitle.setPadding(60,50,0,0);
                dialogBuilder.setCustomTitle(newTitle);

                dialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Parkview Living storage and access information like photos on your phone and its SD card."));
                dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                final String negativeLabel  = "You denied storage access";
                dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.cancel();
                        Toast.makeText(getActivity(), negativeLabel, Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.show();
            } else if (permissionPrefs.getBoolean(permissionList[1], false)) {
                // User has already denied the permission request. Show the dialog to ask them
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                TextView newTitle = new TextView(getActivity());
                newTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                newTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                newTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                newTitle.setTextSize(18f);
                newTitle.setPadding(60,50,0,0);
                dialogBuilder.setCustomTitle(newTitle);

                dialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Parkview Living storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                dialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 makes onActivityResult recheck storage and open the gallery if
                        // the permission is now granted.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialogBuilder.show();
            } else {
                // Directly request for required permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            // Same asked-before flag as in openCamera, stored under the storage permission's key.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissionList[1], true);
            editor.commit();
        }else{
            startActivityForResult(pickPhoto, 2);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Wires all form listeners. It reads the view fields, so it must run after onCreateView has
     * found every view. Most fields hide the soft keyboard when they lose focus.
     */
    public void bindListeners(){
        /** Create a back button listener */
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Return to the previous screen
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        formContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // The email field hides the keyboard on a click instead of on focus loss.
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
        // Toggles password visibility when a finger lifts within the right drawable's width of the
        // field's right edge. The field needs a right compound drawable, since its bounds are read
        // on every lift. Both password fields switch together but only the main field's eye icon
        // changes, and returning false lets the field still handle the touch for focus and cursor
        // placement.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[2].getBounds().width())) {
                        // Only these two exact input types are toggled; any other input type
                        // leaves the field unchanged.
                        if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            //showing the password, so change the drawable and input type
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);
                        } else if(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                            //hiding the password, so change the drawable and input type
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);
                        }
                    }
                }
                return false;
            }
        });

        // Both watchers keep the confirm field's check icon current: green when the two texts
        // match and neither is empty, gray otherwise. With password Abc12345 and confirmation
        // Abc1234 it is gray, and typing the final 5 turns it green.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (s.toString().equals(confirmPasswordField.getText().toString()) && !s.equals("") && !confirmPasswordField.getText().toString().equals("")){
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.icn_checked_green2, 0);
                } else{
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.icn_checked_gray2, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Mirror of the password watcher, run when the confirmation changes, so the icon follows
        // whichever field was edited last.
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                if (s.toString().equals(passwordField.getText().toString()) && !s.equals("") && !passwordField.getText().toString().equals("")){
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.icn_checked_green2, 0);
                } else{
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.icn_checked_gray2, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });
        uploadPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                showPhotoOptions();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Return to the previous screen
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Validates in a fixed order and stops at the first failure: name, mobile, occupancy,
        // password, confirmation, match, strength, then each extra field. Only a fully valid form
        // reaches the network checks and ActivateAccountTask.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reset errors.
                nameField.setError(null);
                mobileField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);

                // Store values at the time of the login attempt.
                fullName = nameField.getText().toString();
                mobileNumber = mobileField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                boolean cancel = false;
                View focusView = null;
                // Position 0 is the please-select hint, so it counts as no occupancy chosen.
                int pos = occupancySpinner.getSelectedItemPosition();

                // Validate the required fields and the password.
                if (TextUtils.isEmpty(fullName)) {
                    nameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameField;
                    cancel = true;
                } else if (TextUtils.isEmpty(mobileNumber)) {
                    mobileField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = mobileField;
                    cancel = true;
                }  else if (pos == 0) {
                    cancel = true;
                    focusView = occupancySpinner;
                }else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = passwordField;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if (!password.equals(confirmPassword)) {
                    //Mismatch Password
                    showStatusDialog("passwordNotMatch");
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if (!CommonUtilities.isStrongPassword(password)||!(password.length()>=8)){
                    confirmPasswordField.setError(Html.fromHtml("<font face='serif'>"+ getString(R.string.txt_password_requirement)  +"</font>"));
                    focusView = confirmPasswordField;
                    cancel = true;
                } else {
                    // Reached only when every standard field passed.
                    if(extraFieldDefs.size()>0) {
                        // Cleared first, so a repeated press does not send entries from an earlier
                        // attempt twice.
                        extraFieldEntries.clear();
                        for (int f = 0; f < extraFieldsContainer.getChildCount(); f++) {
                            // The first empty extra field gets the error and stops the loop.
                            // Entries added before it stay in the list but are not sent, because
                            // cancel is set.
                            if (TextUtils.isEmpty(extraFieldViews[f].getText())) {
                                extraFieldViews[f].setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                                focusView = extraFieldViews[f];
                                cancel = true;
                                break;
                            } else {
                                HashMap<String, Object> base = new HashMap<>();
                                base.put("id", extraFieldDefs.get(f).get("id"));
                                // Stores the field's Editable, which is converted with toString
                                // when paramBuffer is built.
                                base.put("value", extraFieldViews[f].getText());

                                extraFieldEntries.add(base);
                                Log.d("VisitorSignUpActivationFormFragment", "Text: " + extraFieldViews[f].getText());
                                Log.d("VisitorSignUpActivationFormFragment", "list: " + extraFieldDefs);
                            }
                        }
                    }
                }
                // The country prefix is added on every press, but mobileNumber was just reread
                // from the field, so the prefix never doubles. With +60 selected and 123456789
                // typed, the sent number is +60123456789; if the picker throws a
                // NullPointerException, +60 is used.
                try {
                    String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("VisitorSignUpActivationFormFragment", "cc: " + countryCode);
                    mobileNumber = countryCode + mobileNumber;
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    mobileNumber = "+60" + mobileNumber;
                }
                // The spinner cannot show error text, so it gets touch focus and a toast. Every
                // other failed field already shows its error and only takes focus.
                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    if (focusView==occupancySpinner) {
                        focusView.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                    }else{
                        focusView.requestFocus();
                    }
                } else {
                    // The password is sent as its MD5 hex digest from CommonUtilities, not as
                    // typed.
                    String md5Password = CommonUtilities.md5Hex(password);
                    if(CommonUtilities.isNetworkAvailable(getActivity())){
                        // Both a network check and a device check must pass. Either failure
                        // dismisses any progress dialog and shows a common dialog without a back
                        // button.
                        if (CommonUtilities.isDeviceCheckPassed()) {
                            // Rebuild the extra field parameter for this attempt
                            paramBuffer = "";
                            if(extraFieldEntries.size()>0) {
                                for(int x = 0; x < extraFieldEntries.size(); x++) {
                                    paramBuffer += extraFieldEntries.get(x).get("id").toString();
                                    paramBuffer += ",";
                                    paramBuffer += extraFieldEntries.get(x).get("value").toString();
                                    // Check if the current position != list.size() -1
                                    if(x != extraFieldEntries.size()-1){
                                        paramBuffer+="||";
                                    }
                                }
                            }
                            Log.d("VisitorSignUpActivationFormFragment", "String: " + paramBuffer);
                            // Arguments follow the task constructor's order. The email sent is
                            // ownerEmail from the fragment arguments, and genderCode and
                            // occupancyCode come from the spinner listeners. The success or error
                            // dialog opens in the task's onPostExecute.
                            new ActivateAccountTask(activateAction, propertyId, fullName, ownerEmail, mobileNumber, genderCode, md5Password, occupancyCode, paramBuffer, photoPath, appVersionLabel, osVersionLabel, deviceModel).execute();
                            CommonUtilities.isLoggedInFlag =  false;
                        }else{
                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            boolean enableBackBtn = false;

                            CommonUtilities.showCommonDialog(getActivity(), message, enableBackBtn);
                        }
                    }else{
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.no_internet_connection);
                        boolean enableBackBtn = false;

                        CommonUtilities.showCommonDialog(getActivity(), message, enableBackBtn);
                    }
                }
            }
        });
    }

    /**
     * Position 0 maps to M and position 1 to F. Selecting either resets the circle image to the
     * default icon only while no photo has been chosen, so a picked photo survives gender changes.
     */
    public void setupGenderSpinner(){
        genderOptions = new String[2];
        genderOptions[0] = getResources().getString(R.string.txt_male);
        genderOptions[1] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                if (position==0){
                    genderCode="M";
                    if(!photoSelected){
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }

                }else if(position==1){
                    genderCode = "F";
                    if(!photoSelected){
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Passing null instead of convertView inflates a fresh dropdown row each time, and the
        // dropdown list's scroll bar is turned off.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
    }

    /**
     * Index 0 is a hint, and indexes 1, 2 and 3 map to the codes O, R and V; choosing the hint
     * leaves occupancyCode as it was. After the adapter is set, the code from the arguments picks
     * the start position, so occupancyCode must be non-null by then.
     */
    public void setupOccupancySpinner(){
        occupancyOptions = new String[4];
        occupancyOptions[0] = getResources().getString(R.string.txt_please_select);
        occupancyOptions[1] = getResources().getString(R.string.txt_owner);
        occupancyOptions[2] = getResources().getString(R.string.txt_rental);
        occupancyOptions[3] = getResources().getString(R.string.txt_vacant);
        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                if (position==1){
                    occupancyCode="O";
                }else if(position==2){
                    occupancyCode = "R";
                }else if(position==3){
                    occupancyCode = "V";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, occupancyOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // The hint row becomes a zero-height, gone view, so it cannot be picked from the
                // list but still shows as the closed spinner's text.
                if (position == 0) {
                    // Hide the hint item in the drop-down list
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }else {
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        occupancySpinner.setAdapter(adapter);

        // Matching ignores case, so an argument of r selects index 2.
        if(occupancyCode.equalsIgnoreCase("O")){
            occupancySpinner.setSelection(1);
        } else if(occupancyCode.equalsIgnoreCase("R")){
            occupancySpinner.setSelection(2);
        } else if(occupancyCode.equalsIgnoreCase("V")){
            occupancySpinner.setSelection(3);
        }else{
            // An unknown code leaves the occupancy spinner on its hint, which submit then rejects
            // until the user picks a value.
            genderSpinner.setSelection(0);
        }
    }

    /**
     * Shows the common non-cancelable dialog for one of three statuses: error, success or
     * passwordNotMatch; any other value shows the layout's default text and icon. OK on a
     * non-success dialog only dismisses it, so the user can fix the form and submit again.
     */
    private void showStatusDialog(final String status){
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button dialogButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView messageIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        try {
            if (status.equalsIgnoreCase("error")) {
                dialogMessage.setText(getResources().getString(R.string.error_retry));
                messageIcon.setImageResource(R.drawable.icn_error);
            } else if (status.equalsIgnoreCase("success")){
                dialogMessage.setText(getResources().getString(R.string.txt_account_successful_activated));
                messageIcon.setImageResource(R.drawable.dialog_icon_thick);
            } else if(status.equalsIgnoreCase("passwordNotMatch")){
                dialogMessage.setText(getResources().getString(R.string.txt_password_and_confirm_password_not_match));
                messageIcon.setImageResource(R.drawable.icon_alert);
            }
        } catch (Exception e) {
            Log.e("VisitorSignUpActivationFormFragment", ""+e.getMessage());
        }

        alertDialog = dialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming success closes this screen and routes by what ActivateAccountTask
                // parsed. profileKey is the last profile key read from the reply, and profileCount
                // decides between a direct home screen and the profile chooser.
                if(status.equalsIgnoreCase("success")){
                    alertDialog.dismiss();
                    getActivity().finish();
                    CommonUtilities.isAdminDialogShown = true;
                    if(profileCount>0){
                        if (profileCount == 1) {
                            // RESIDENT and RESIDENTOWNER open the resident home, COMMITTEE, OWNER
                            // and STAFF the committee home, both guard keys the security home, and
                            // VISITOR the visitor home. A key outside these leaves nextIntent
                            // unchanged.
                            switch (profileKey){
                                case "RESIDENT":
                                case "RESIDENTOWNER":
                                    nextIntent = new Intent(getActivity(), ResidenceHomeActivityBM.class);
                                    break;

                                case "COMMITTEE":
                                case "OWNER":
                                case "STAFF":
                                    if(userRole.equalsIgnoreCase("PARTNER")) {
                                        // Do Nothing
                                    }else {
                                        nextIntent = new Intent(getActivity(), CommitteeHomeActivityBM.class);
                                    }
                                    break;

                                case "SECGUARD":
                                    nextIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                    break;

                                case "SECGUARDHS":
                                    nextIntent = new Intent(getActivity(), SecurityHomeActivityBM.class);
                                    break;

                                case "VISITOR":
                                    nextIntent = new Intent(getActivity(), VisitorMemberHomeActivityBM.class);
                                    break;
                            }
                            // Save Session Value
                            sessionStore.createLoginSession(token, userId, companyId, cloudCompanyId, userRole, companyType, profileKey, userName, userGender, "", companyName, placeholderMobile, companyLogo, userPhoto, profileJson, String.valueOf(profileCount), unitName, unitId, profileId);
                            // The session is saved first; the settings task then sends the token
                            // and profile id taken from these same fields.
                            fetchAccountSettings(nextIntent);
                        } else {
                            // Several profiles save only a profile session, without company or
                            // unit, and leave the choice to the chooser screen.
                            nextIntent = new Intent(getActivity(), ChooseLoginProfileActivityNew.class);
                            sessionStore.createProfileSession(token, userId, userName, userGender, "", userPhoto, profileJson, String.valueOf(profileCount));
                        }
                        startActivity(nextIntent);
                    }
                }else{
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Opens the camera (mode 1) or the gallery (mode 2) without checking permissions.
     * onActivityResult calls it only after confirming the needed permission on return from the
     * settings screen. Mode 1 uses the same temp.jpg location as openCamera.
     */
    private void launchPhotoRequest(int mode)
    {
        if(mode == 1){
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
            }
            else {
                photo=new File(Environment.getExternalStorageDirectory(),  "temp.jpg");
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photo));
            startActivityForResult(takePictureIntent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }else if(mode == 2){
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto , 2);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Reads the fragment arguments before any view exists, because onCreateView fills the form and
     * sets the occupancy spinner from them. The permissionStatus preferences hold the asked-before
     * flags used by openCamera and openGallery.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionStore = new SessionManager(getActivity());

        // Get Bundle Extra From Calling Activity
        Bundle bundle = getArguments();
        if(bundle != null){
            bundle.getString("COMPANY_ID");
            propertyId = bundle.getString("PROPERTY_ID");
            bundle.getString("FIELD_ID");
            occupancyCode = bundle.getString("OCCUPANCY");
            ownerName = bundle.getString("OWNER_NAME");
            ownerEmail = bundle.getString("OWNER_EMAIL");
            ownerMobile = bundle.getString("OWNER_MOBILE");
        }
        accountStore = new AccountSettingManager(getActivity().getApplicationContext());
        Log.d("VisitorSignUpActivationFormFragment", "bundle: " + bundle);
    }

    /**
     * Order matters: device labels are read first, every view is found before bindListeners uses
     * it, and the spinners are built before the argument values are written into the fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView  = inflater.inflate(R.layout.fragment_activation_signup, container, false);
        titleView = (TextView)  rootView.findViewById(R.id.tv_host_name);
        titleView.setText(getResources().getString(R.string.txt_account_activation));

        loadDeviceInfo();

        // Locate the UI Widget
        backButton = (ImageButton)  rootView.findViewById(R.id.img_navigate_back);
        occupancySpinner = (Spinner) rootView.findViewById(R.id.spin_occupancy);
        genderSpinner = (Spinner) rootView.findViewById(R.id.spin_gender);
        nameField = (EditText) rootView.findViewById(R.id.edt_name);
        passwordField = (EditText) rootView.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.edt_confirm_password);
        mobileField = (EditText) rootView.findViewById(R.id.edt_mobile);
        emailField = (EditText) rootView.findViewById(R.id.edt_email);
        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        submitButton = (Button) rootView.findViewById(R.id.btn_activate);
        photoView = (CircleImageView) rootView.findViewById(R.id.img_photo);
        extraFieldsContainer = rootView.findViewById(R.id.ll_extra_field);
        formContainer = rootView.findViewById(R.id.ll_activation_form);
        uploadPhotoView = rootView.findViewById(R.id.img_upload_photo);

        bindListeners();
        setupOccupancySpinner();
        setupGenderSpinner();

        nameField.setText(ownerName);
        // A number with a plus is given to the country picker, which is registered on the mobile
        // field so setFullNumber can split it into country and local parts. Without a plus the
        // text goes in as is, and the picker keeps its default country. ownerMobile must be
        // non-null here.
        if(ownerMobile.contains("+")){
            countryCodePicker.registerCarrierNumberEditText(mobileField);
            mobileField.setText(ownerMobile);
            countryCodePicker.setFullNumber(mobileField.getText().toString());
        }else {
            mobileField.setText(ownerMobile);
        }
        emailField.setText(ownerEmail);

        return rootView;
    }

    /**
     * mkdir creates one level and returns false, without throwing, when the folder already exists,
     * which is why the photo path is built with two calls.
     */
    private void createDirectory(String dir) {
        File newDir = new File(dir);
        try {
            newDir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the given view's window token, so any view attached to this fragment's window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Applies the same network and device checks as the submit handler. The two CommonUtilities
     * flags are reset before the task runs, and AccountSettingTask sets them back to true when the
     * reply carries a system role or module settings.
     */
    public void fetchAccountSettings(Intent nextIntent){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isDeviceCheckPassed()) {
                CommonUtilities.isSessionActive = false;
                CommonUtilities.isFormatChecked = false;
                new AccountSettingTask(settingsAction, token, profileKey, nextIntent, profileId).execute();
                CommonUtilities.isLoggedInFlag =  false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                boolean enableBackBtn = false;

                CommonUtilities.showCommonDialog(getActivity(), message, enableBackBtn);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            boolean enableBackBtn = false;

            CommonUtilities.showCommonDialog(getActivity(), message, enableBackBtn);
        }
    }

    /**
     * Code 1 reads temp.jpg, shows a scaled preview, deletes the temp file and saves the scaled
     * JPEG under a timestamped name. Code 2 takes the picked image's file path and keeps that
     * original file as the upload. Codes 101 and 103 come back from the settings screen and reopen
     * the camera or gallery if the permission is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 1){
                File img;
                // Must be the same folder that openCamera and launchPhotoRequest gave to the
                // camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    img = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                }
                else {
                    img = new File(Environment.getExternalStorageDirectory().toString());
                }

                // Scans the folder for the file the camera wrote and uses that entry for decoding.
                for (File temp : img.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        img = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap rawBitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), bitmapOptions);
                    // ImageUtils.fixOrientation rotates the bitmap using the file's path, then the
                    // bitmap is scaled to the preview dimensions, which is also the size that gets
                    // saved and uploaded.
                    Bitmap downScaledBitmap = Bitmap.createScaledBitmap(ImageUtils.fixOrientation(img.getAbsolutePath(), rawBitmap), (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    photoView.setImageBitmap(downScaledBitmap);

                    // The saved copy goes to a nested folder under the external storage root and
                    // is named by the current time in milliseconds, so each capture gets a new
                    // name.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "ioicommunity";
                    createDirectory(path);
                    path = path + File.separator + "default";
                    createDirectory(path);
                    photoPath = path + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";

                    Log.d("VisitorSignUpActivationFormFragment", "Image Path: " + photoPath);

                    img.delete();

                    File attachment = new File(photoPath);
                    long length = attachment.length();
                    // Whole MiB by integer division: 26214400 bytes gives 25 and passes, while
                    // 27262976 bytes gives 26 and shows the error dialog instead of writing.
                    long sizeInMB = length / (1024 * 1024);

                    if (sizeInMB > 25) {
                        // Show Error Dialog
                        showErrorDialog();
                    } else {
                        try {
                            OutputStream out = new FileOutputStream(attachment);
                            // Uses JPEG quality 85. Failures while writing are only printed, and
                            // photoPath still names the intended file.
                            downScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(requestCode == 2){
                // Resolves the picked URI to a file path through the DATA column. photoPath
                // therefore names the gallery file itself, and that original, unscaled file is
                // what ActivateAccountTask uploads.
                Uri selectedImage = data.getData();
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                photoPath = c.getString(columnIndex);
                c.close();
                Bitmap rawBitmap = BitmapFactory.decodeFile(photoPath);
                Bitmap downScaledBitmap = Bitmap.createScaledBitmap(ImageUtils.fixOrientation(photoPath, rawBitmap), (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                Log.w("jdoe", "2-"+photoPath);
                photoView.setImageBitmap(downScaledBitmap);
            }
            // Set for either request code once the result is OK, which keeps the gender spinner
            // from resetting the preview.
            photoSelected=true;
        }else if(requestCode == 101){
            int permissionStatus = ContextCompat.checkSelfPermission(getActivity(),permissionList[0]);

            if(permissionStatus == PackageManager.PERMISSION_GRANTED){
                launchPhotoRequest(1);
            }
        }else if(requestCode == 103){
            int permissionStatus = ContextCompat.checkSelfPermission(getActivity(),permissionList[1]);

            if(permissionStatus == PackageManager.PERMISSION_GRANTED){
                launchPhotoRequest(2);
            }
        }
    }

    /**
     * Fetches the account settings for one profile and saves them. Its action field holds
     * settingsAction from fetchAccountSettings, and doInBackground parses the data only when the
     * two match.
     */
    private class AccountSettingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();

        /**
         * Hides the outer field of the same name inside this task.
         */
        private final String activateAction;
        private final String token;
        private final String userType;
        private final Intent intent;
        private final String profileId;

        // Define Temp Variable Here
        private String facilityAvailable="", facilityBooking="", smartLockAvailable="", smartLockAccess="", epiCameraAvailable="", bleAvailable="", bleAccess="",
                blockName="", iadvEnabled="", iadvSuspended="", iadvSetting="", popupFullscreen="", bottomBanner="", scrollerAdv="", bleLiftAvailable="", bleLiftAccess="",
                emergencyContact="", panicEnabled="", panicLatitude="", panicLongitude="", panicRadius="", systemRole="", blockLevel="", moduleSetting="", defectReport="",
                accounting="", neighbourhoodDetail="", greetingMessage="", globalSetting="", forceUpdate=""
                ;


        /**
         * Stores the request values. Every parsed setting field starts as an empty string, so a
         * section the reply omits or marks null is saved as empty.
         */
        AccountSettingTask(String activateAction, String token, String userType, Intent intent, String profileId) {
            this.activateAction = activateAction;
            this.token = token;
            this.userType = userType;
            this.intent = intent;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the action, token, profile type and profile id. The reply must contain a
            // success entry, which is read directly.
            requestParams = new MultipartParams();
            requestParams.putString("sAction", activateAction);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", userType);
            requestParams.putString("iProfileId", profileId);
            responseMap = client.send(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            // Read the settings from the response; they are saved in onPostExecute
            if (requestSucceeded) {
                try {
                    if (activateAction.equals(settingsAction)) {
                        // Only the first element of the data array is read.
                        responseData = new JSONArray(responseMap.get("data").toString());

                        JSONObject itemObject = responseData.getJSONObject(0);
                        // Get Facility JSon Object And Store Into Facility Preferences
                        if (!itemObject.getString("FACILITY").equalsIgnoreCase("null")) {
                            // Each section arrives either as the text null when absent or as a
                            // JSON array in string form; the values are read from its first
                            // object.
                            JSONArray facility = new JSONArray(itemObject.getString("FACILITY"));
                            JSONObject facilityObject = facility.getJSONObject(0);
                            facilityAvailable = facilityObject.getString("available");
                            facilityBooking = facilityObject.getString("facilityRequireBooking");
                        }

                        // Get Smart Lock JSon Object And Store Into Smart Config Preferences
                        if (!itemObject.getString("SMART_LOCK").equalsIgnoreCase("null")) {
                            JSONArray smartLock = new JSONArray(itemObject.getString("SMART_LOCK"));
                            JSONObject smartLockObject = smartLock.getJSONObject(0);
                            smartLockAvailable = smartLockObject.getString("available");
                            smartLockAccess = smartLockObject.getString("hasAccess");
                        }

                        // Get Epi Camera JSon Object And Store Into Camera Config Preferences
                        if (!itemObject.getString("EPI_CAMERA").equalsIgnoreCase("null")) {
                            JSONArray epiCamera = new JSONArray(itemObject.getString("EPI_CAMERA"));
                            epiCameraAvailable = epiCamera.getJSONObject(0).getString("available");
                        }

                        // Get BLE JSon Object And Store Into BLE Config Preferences
                        if (!itemObject.getString("BLE2").equalsIgnoreCase("null")) {
                            JSONArray ble = new JSONArray(itemObject.getString("BLE2"));
                            JSONObject bleObject = ble.getJSONObject(0);
                            bleAvailable = bleObject.getString("available");
                            bleAccess = bleObject.getString("hasAccess");

                        }

                        // Get IADV JSon Object And Store Into IADV Preferences
                        if (!itemObject.getString("IADV").equalsIgnoreCase("null")) {
                            JSONArray iadv = new JSONArray(itemObject.getString("IADV"));
                            JSONObject iadvObject = iadv.getJSONObject(0);
                            iadvEnabled = iadvObject.getString("enable");
                            iadvSuspended = iadvObject.getString("suspended");

                            // Check if IADV Setting Exists Or Not
                            if (!iadvObject.getString("setting").equalsIgnoreCase("null")) {
                                iadvSetting = iadvObject.getString("setting");
                                JSONObject setting = new JSONObject(iadvSetting);
                                popupFullscreen = setting.getString("popup_fullscreen");
                                bottomBanner = setting.getString("bottom_banner");
                                scrollerAdv = setting.getString("scroller_adv");

                            }
                        }

                        // Get BLE Lift JSon Object And Store Into BLE Lift Config Preferences
                        if (!itemObject.getString("BLE_LIFT").equalsIgnoreCase("null")) {
                            JSONArray bleLift = new JSONArray(itemObject.getString("BLE_LIFT"));
                            JSONObject bleLiftObject = bleLift.getJSONObject(0);
                            bleLiftAvailable = bleLiftObject.getString("available");
                            bleLiftAccess = bleLiftObject.getString("hasAccess");
                        }

                        // Get Emergency Contact Number to call along in case of distress
                        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                            if (!itemObject.getString("EMERGENCY_CONTACT").equalsIgnoreCase("null")) {
                                emergencyContact = itemObject.getString("EMERGENCY_CONTACT");
                            }

                            // Get Panic JSON Object and store into Panic Config Preferences
                            if (!itemObject.getString("PANIC").equalsIgnoreCase("null")) {
                                JSONArray panic = new JSONArray(itemObject.getString("PANIC"));
                                JSONObject panicObject = panic.getJSONObject(0);
                                panicEnabled = panicObject.getString("enablePanic");
                                panicLatitude = panicObject.getString("latitude");
                                panicLongitude = panicObject.getString("longitude");
                                panicRadius = panicObject.getString("radius");
                            }
                        }

                        if(userType.equalsIgnoreCase("OWNER")||userType.equalsIgnoreCase("STAFF")) {
                            // Check if Block is assigned to Owner/Staff or not
                            if (!itemObject.getString("BLOCK").equalsIgnoreCase("null")) {
                                blockName = itemObject.getString("BLOCK");
                            }

                            // Check if System Role assigned to Owner/Staff or not
                            if (!itemObject.getString("SYSTEM_ROLE").equalsIgnoreCase("null")) {
                                systemRole = itemObject.getString("SYSTEM_ROLE");
                                // Raises the format flag that fetchAccountSettings cleared before
                                // starting this task.
                                CommonUtilities.isFormatChecked = true;
                            }

                            // Check if Block Level assigned to Owner/Staff or not
                            if (!itemObject.getString("BLOCK_LEVEL").equalsIgnoreCase("null")) {
                                blockLevel = itemObject.getString("BLOCK_LEVEL");
                            }

                        }

                        if (!itemObject.getString("MODULE_SETTING").equalsIgnoreCase("null")) {
                            moduleSetting = itemObject.getString("MODULE_SETTING");
                            // Raises the session flag that fetchAccountSettings cleared before
                            // starting this task.
                            CommonUtilities.isSessionActive = true;
                        }

                        if (!itemObject.getString("DEFECT_REPORT").equalsIgnoreCase("null")) {
                            defectReport = itemObject.getString("DEFECT_REPORT");
                        }

                        if (!itemObject.getString("ACCOUNTING").equalsIgnoreCase("null")) {
                            accounting =itemObject.getString("ACCOUNTING");

                        }
                        if (!itemObject.getString("NEIGHBOURHOOD_DETAIL").equalsIgnoreCase("null")) {
                            neighbourhoodDetail = itemObject.getString("NEIGHBOURHOOD_DETAIL");
                        }

                        // Check if there exists Greeting Message in Server Response
                        if(!itemObject.getString("GREETING_MESSAGE").equals("null")) {
                            greetingMessage = itemObject.getString("GREETING_MESSAGE");
                        }

                        if(!itemObject.getString("GLOBAL_SETTING").equals("null")) {
                            globalSetting = itemObject.getString("GLOBAL_SETTING");
                        }
                        if(!itemObject.getString("FORCE_UPDATE").equals("null")) {
                            forceUpdate = itemObject.getString("FORCE_UPDATE");
                        }
                    }
                } catch (JSONException e) {
                    // A parse error keeps the values read before it and leaves the rest empty.
                    // requestSucceeded stays true, so onPostExecute still saves them and starts
                    // the next screen.
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                }
            } else
                Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Progress is dismissed and the advertisement flag raised whatever the result. On
            // failure nothing else happens, and the user stays on this screen.
            CommonUtilities.dismissProgressDialog();

            CommonUtilities.isAdvertisementReady=true;

            if (requestSucceeded) {
                // Store all Settings into respective Session Variable
                accountStore.saveAllSettings(facilityAvailable, facilityBooking, smartLockAvailable, smartLockAccess, epiCameraAvailable, bleAvailable, bleAccess, blockName,
                        iadvEnabled, iadvSuspended, popupFullscreen, bottomBanner, scrollerAdv, bleLiftAvailable, bleLiftAccess, emergencyContact, panicEnabled, panicLatitude,
                        panicLongitude, panicRadius, systemRole, blockLevel, moduleSetting, defectReport, accounting, neighbourhoodDetail, greetingMessage, globalSetting, forceUpdate);

                // The settings are saved before the home screen starts, and the host activity is
                // finished after it.
                startActivity(this.intent);
                getActivity().finish();

            }
        }
    }

    /**
     * Posts the activation form with an optional photo file and parses the reply into the
     * fragment's session fields. The constructor takes app version, OS version and device model in
     * that order, matching the call in the submit handler.
     */
    private class ActivateAccountTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();

        /**
         * fieldsJson carries paramBuffer's id,value||id,value text, not JSON.
         */
        private final String activateAction, propertyId, ownerName, ownerEmail, mobile, gender, password, occupancyStatus, fieldsJson, photoPath, deviceModel, deviceVersion, appVersion;

        ActivateAccountTask(String activateAction, String propertyId, String ownerName, String ownerEmail, String mobile, String gender, String password, String occupancyStatus, String fieldsJson, String photoPath, String appVersion, String deviceVersion, String deviceModel) {
            this.activateAction = activateAction;
            this.propertyId = propertyId;
            this.ownerName = ownerName;
            this.ownerEmail = ownerEmail;
            this.mobile = mobile;
            this.gender = gender;
            this.password = password;
            this.occupancyStatus = occupancyStatus;
            this.fieldsJson = fieldsJson;
            this.photoPath = photoPath;
            this.deviceModel = deviceModel;
            this.deviceVersion = deviceVersion;
            this.appVersion = appVersion;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new MultipartParams();
            requestParams.putString("sRequestType", "POST");
            requestParams.putString("sAction", activateAction);
            requestParams.putString("iPropertyId", propertyId);
            requestParams.putString("sName", ownerName);
            requestParams.putString("sEmail", ownerEmail);
            requestParams.putString("sMobile", mobile);
            requestParams.putString("sGender", gender);
            requestParams.putString("sPassword",password);
            requestParams.putString("sOccupancyStatus", occupancyStatus);
            requestParams.putString("arrFields", fieldsJson);
            requestParams.putString("sDeviceModel", deviceModel);
            requestParams.putString("sDeviceVersion", deviceVersion);
            requestParams.putString("sAppVersion", appVersion);
            // An empty path sends no photo part. A file that cannot be opened is only printed, and
            // the request goes out without it.
            if (!photoPath.equals("")) {
                try {
                    requestParams.putFile("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            responseMap = client.send(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            // The response carries the session token, so only the status is logged
            Log.d("RESPONSE", "success: " + responseMap.get("success"));
            if (requestSucceeded) {
                try {
                    responseData = new JSONArray(responseMap.get("data").toString());
                    // Each data item overwrites the same fields, so with several items the last
                    // one wins.
                    for (int f = 0; f < responseData.length(); f++) {
                        JSONObject itemObject = responseData.getJSONObject(f);
                        token = itemObject.getString("TOKEN");
                        profileCount = itemObject.getInt("COUNT");
                        // USER and PROFILE each arrive as JSON in string form or as the text null.
                        // The text null skips that block and leaves its fields as they were.
                        userJson = itemObject.getString("USER");
                        // Check if there exists User(s) in Server Response
                        if (!userJson.equalsIgnoreCase("null")) {
                            JSONObject user = new JSONObject(userJson);
                            userId = user.getString("userId");
                            userName = user.getString("userName");
                            userGender = user.getString("userGender");
                            userPhoto = user.getString("userPhoto");
                            userLanguage = user.getString("userLanguage");
                        }

                        profileJson = itemObject.getString("PROFILE");
                        // Check if there exists Profile(s) in Server Response
                        if (!profileJson.equalsIgnoreCase("null")) {
                            // Each profile is an object whose keys are profile types. Every key
                            // overwrites profileKey, profileId and the company and unit fields, so
                            // after the loop they describe the last key read; with one profile, as
                            // the COUNT 1 routing expects, they describe that profile.
                            JSONArray eachProfile = new JSONArray(profileJson);
                            String[] profile = new String[eachProfile.length()];
                            for (int f1 = 0; f1 < eachProfile.length(); f1++) {
                                JSONObject itemObject1 = eachProfile.getJSONObject(f1);
                                Iterator<String> iter = itemObject1.keys();
                                while (iter.hasNext()) {
                                    profileKey = iter.next();
                                    profile[f1] = itemObject1.getString(profileKey);
                                    JSONObject individualProfileSet = new JSONObject(profile[f1]);
                                    // This id is later sent by AccountSettingTask as iProfileId.
                                    profileId = individualProfileSet.getString("ProfileId");

                                    // Check if Details in Company Json
                                    String checkCompanyJson = individualProfileSet.getString("COMPANY");
                                    if (!checkCompanyJson.equalsIgnoreCase("null")) {
                                        companyJson = individualProfileSet.getString("COMPANY");
                                        JSONObject company = new JSONObject(companyJson);
                                        companyId = company.getString("companyId");
                                        cloudCompanyId = company.getString("cloudCompanyId");
                                        companyType = company.getString("companyType");
                                        companyName = company.getString("companyName");
                                        companyLogo = company.getString("companyLogo");
                                    }

                                    // Check if there exists Unit(s) in server Response
                                    String checkUnitJson = individualProfileSet.getString("UNIT");
                                    if (!checkUnitJson.equalsIgnoreCase("null")) {
                                        unitJson = individualProfileSet.getString("UNIT");
                                        JSONObject unit = new JSONObject(unitJson);
                                        unitId = unit.getString("unitId");
                                        unitName = unit.getString("unit");
                                    }
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorSignUpActivationFormFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VisitorSignUpActivationFormFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        // Will be called on startExecution
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request and dismissed in onPostExecute before the
            // result dialog opens.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // requestSucceeded is read here on the UI thread after doInBackground has set it;
            // false shows the retry dialog and leaves the form as entered.
            if (requestSucceeded) {
                showStatusDialog("success");
            } else {
                showStatusDialog("error");
            }
        }
    }
}
