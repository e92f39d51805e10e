/*
 * Shows an edit form prefilled with a saved favourite visitor's details, lets the user change the
 * name, mobile, nationality, gender, vehicle and photo, and posts the result to a web service.
 * onCreate reads the session token and the argument bundle into fields. onCreateView inflates the
 * layout, bindViews fills the widgets and builds the spinners, and setListeners wires the buttons.
 * Spinner listeners keep code fields current; the Save click snapshots the inputs, and after a
 * confirmation dialog submitFavourite hands them to SaveFavouriteTask. Photos come through
 * takePhoto or pickFromGallery, runtime permission prompts and onActivityResult, which set
 * photoPath and photoPicked; when the upload finishes, the back stack is cleared and the detail
 * screen reopens for the same favourite id.
 */
package app.visitor.favourite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import c.j.a.model.KeyValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps two sets of values: the prefilled record values read from the arguments, and separate
 * snapshot fields captured when Save is clicked. Prefilling and submitting therefore never share
 * the same variables.
 */
public class FavouriteVisitorDetailEditFragment extends Fragment {

    /**
     * Held in a field because the button listeners are attached only after show() and must dismiss
     * this same dialog instance.
     */
    private AlertDialog dialog;
    private SessionManager sessionManager;
    /**
     * The action is sent as sAction by SaveFavouriteTask. The token is filled from the session in
     * onCreate and sent as sToken.
     */
    private String token, action = "editMyFavouriteList";

    private EditText nameEdit, mobileEdit, emailEdit, idTypeEdit, idNoEdit, carPlateEdit, streetEdit, unitNoEdit, neighbourhoodEdit;
    private SearchableSpinner nationalitySpinner;
    /**
     * Record values from the fragment arguments. They start as "" so optional keys that are absent
     * from the bundle still leave non-null strings for the checks in bindViews.
     */
    private String favouriteId = "", visitType = "", visitorName = "", visitorEmail = "", visitorMobile = "",
            idType = "", idNo = "", nationality = "", gender = "", carPlateNo = "", vehicleType = "",
            vehicleColour = "", neighbourhoodName = "", street = "", unitNo = "", photoUrl = "";

    private Spinner genderSpinner, vehicleTypeSpinner, vehicleColourSpinner;
    /**
     * Label arrays built by the setup methods. In the vehicle type and colour arrays, index 0 is a
     * placeholder label that maps to no code.
     */
    private String[] genderOptions = null, vehicleTypeOptions = null, vehicleColourOptions = null;

    /**
     * photoPath is the local file uploaded as photo1. The other strings are snapshots taken in the
     * Save click and passed to SaveFavouriteTask.
     */
    private String photoPath = "",nameInput,mobileInput, emailInput, nationalityInput, idTypeValue, idNoValue;
    /**
     * Set by onActivityResult after a RESULT_OK camera or gallery return. The Save click clears
     * photoPath while this is false, so no file is attached.
     */
    private boolean photoPicked = false;
    /**
     * yyyyMMddHHmmss stamp, for example 20240101093000 gives img_20240101093000.jpg. takePhoto
     * uses it to name the camera file, and onActivityResult uses it to find that file again, so it
     * must stay unchanged between the two calls.
     */
    private String photoTimestamp = "";
    /**
     * Codes written by the spinner listeners (M/F, CAR/LORRY/…, BLACK/BLUE/…) and vehicleNo from
     * the Save click. The submitted request reads these rather than the spinner labels.
     */
    private String genderCode, vehicleTypeCode, vehicleColourCode, vehicleNo;

    private LinearLayout neighbourhoodLayout, neighbourhoodInfoLayout;
    private ImageButton backButton;
    private Button saveButton;
    private static final String TAG = FavouriteVisitorDetailEditFragment.class.getSimpleName();
    private ImageView photoView, cameraIcon;
    private Bitmap visitorPhoto;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    /**
     * SharedPreferences file "permissionStatus", keyed by permission name. A true value means that
     * permission has been requested at least once, which lets a later refusal without rationale be
     * treated as a permanent denial.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set only when takePhoto sends the user to app settings. onResume then launches the camera if
     * the camera permission has been granted by the time the user returns.
     */
    private boolean openedAppSettings = false;
    CountryCodePicker countryCodePicker;
    /**
     * Index 0 is the camera permission and index 1 is write storage. The methods below refer to
     * them only by these positions.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * One params object per fragment instance; SaveFavouriteTask.doInBackground puts every request
     * field into it.
     */
    MultipartParams multipartParams = new MultipartParams();
    /**
     * Both are written on the background thread by doInBackground from the web service response.
     */
    Boolean success;
    HashMap<String, Object> responseMap;

    /**
     * Shows a non-cancelable dialog from the shared two-button layout. The message replaces the
     * [visitor_name] placeholder with visitorName, the name as received in the arguments, not the
     * text the user has just typed.
     */
    private void showConfirmDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View alertLayout = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(alertLayout);
        alert.setCancelable(false);

        LinearLayout linearLayout = alertLayout.findViewById(R.id.layout_root);
        Button negativeButton = (Button) alertLayout.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) alertLayout.findViewById(R.id.btn_positive);
        TextView txtMsg = alertLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon = alertLayout.findViewById(R.id.img_icon);

        // If setting the text or icon throws, the failure is only logged and the dialog is still
        // shown with the layout's defaults.
        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            imgIcon.setImageResource(R.drawable.icon_alert);
            txtMsg.setText(getResources().getString(R.string.txt_alert_edit_fav_msg).replace("[visitor_name]", visitorName));
        }catch (Exception ex) {
            Log.e(TAG, ""+ex.getMessage());
        }

        // The window exists only after create(); its background is then made transparent so the
        // custom layout's own shape shows.
        dialog = alert.create();
        // Transparent window background for the custom dialog layout
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Yes starts the upload and then closes the dialog. No only closes it and leaves every
        // field unchanged.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFavourite();
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // Pops the whole back stack
    private void popBackStack() {
        // Pops everything from the first back stack entry upwards, inclusive, by that entry's
        // name. For example, a stack of [List, Detail, Edit] ends up empty. With no entries,
        // nothing happens.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(0);
            String str = backEntry.getName();
            fm.popBackStack(str, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Offers camera, gallery or cancel. The click handler matches the chosen item by its resource
     * text rather than its index, so the three strings must differ for the right branch to run.
     */
    private void showPhotoOptions() {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();

                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();

                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * After returning from the app settings opened by takePhoto, launches the camera once the
     * camera permission is granted. Only the camera permission is checked here, and the flag is
     * not cleared in this method.
     */
    @Override
    public void onResume() {
        super.onResume();

        //this snippet handles activity will be called after returning from App Settings, it checks if permission is now granted or still not.
        if (openedAppSettings && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            launchPicker(1);
        }
    }

    /**
     * Must run after the Save click, because it passes the snapshot fields captured there. It
     * needs both network availability and CommonUtilities.isDeviceCheckPassed(); if either fails,
     * the progress dialog is dismissed and a message dialog is shown instead of starting the task.
     */
    public void submitFavourite() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // The task copies every value now, so later edits on the form do not change the
                // request already being sent.
                SaveFavouriteTask mAuthTaskProfile = new SaveFavouriteTask(action, token, favouriteId, nameInput, mobileInput, emailInput, genderCode, nationalityInput, idTypeValue, idNoValue, vehicleTypeCode, vehicleNo, vehicleColourCode, photoPath);
                mAuthTaskProfile.execute((Void) null);
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            // Error Message for no internet connection
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Called from onCreateView after bindViews, because every listener is attached to a view field
     * that bindViews assigns.
     */
    public void setListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // Returning false leaves the touch to the ScrollView, so scrolling still works. The
        // keyboard is hidden only when the touched view itself has focus.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus())
                    hideKeyboard(v);
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top entry, returning to whatever screen opened this form, and then
                // closes the keyboard.
                getActivity().getSupportFragmentManager().popBackStack();
                hideKeyboard(v);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Reset errors.
                nameEdit.setError(null);

                // Store values at the time of the save attempt.
                nameInput = nameEdit.getText().toString();
                mobileInput = mobileEdit.getText().toString();
                emailInput = emailEdit.getText().toString();
                // The nationality is sent as the visible label text, not as a code. Index 0 is the
                // prefilled nationality, so an untouched spinner resends that value.
                nationalityInput = nationalitySpinner.getSelectedItem().toString();
                // The ID type and number are resent exactly as received in the arguments; their
                // edit fields are not read here.
                idTypeValue = idType;
                idNoValue = idNo;
                vehicleNo = carPlateEdit.getText().toString();

                Log.d(TAG,"save_mobile: "+ mobileInput);

                // The picker's country code is added only to a real number, not to an empty field
                // or the "-" placeholder bindViews writes. For example, +60 with 123456789 gives
                // "+60123456789".
                if(!mobileInput.equalsIgnoreCase("") && !mobileInput.equalsIgnoreCase("-")) {
                    try {
                        String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                        mobileInput = countryCode + mobileInput;

                    }catch (Exception ex) {
                        Log.e(TAG, "Error :" + ex.getMessage());
                    }
                }

                Log.d(TAG,"2save_mobile: "+ mobileInput);

                // Without a newly picked photo the path is emptied, so doInBackground skips the
                // photo1 part.
                if(!photoPicked)
                    photoPath = "";

                Log.d(TAG,"savephoto: "+ photoPath);

                // Turns the "-" placeholder that bindViews shows for an empty email or plate back
                // into an empty value before sending.
                if(emailInput.equalsIgnoreCase("-"))
                    emailInput = "";

                if(vehicleNo.equalsIgnoreCase("-"))
                    vehicleNo = "";

                Log.d(TAG,"savevehicletype: "+ vehicleTypeCode+ " savevehiclecolor: "+ vehicleColourCode);
                Log.d(TAG,"vehicletype position: " + vehicleTypeSpinner.getSelectedItemPosition() + " vehiclecolor position: "+ vehicleColourSpinner.getSelectedItemPosition());

                // The listeners ignore position 0, so a code chosen earlier would survive a switch
                // back to the placeholder. For example, choosing Car and then "select type" leaves
                // "CAR" until these lines clear it.
                if(vehicleTypeSpinner.getSelectedItemPosition() == 0)
                    vehicleTypeCode = "";

                if(vehicleColourSpinner.getSelectedItemPosition() == 0)
                    vehicleColourCode = "";

                boolean cancel = false;
                View focusView = null;

                // The name is the only required field. Any other empty input is sent as it stands.
                if (TextUtils.isEmpty(nameInput)) {
                    // Store error message
                    nameEdit.setError(getString(R.string.error_field_required));
                    // get object to refer to the view that has the error
                    focusView = nameEdit;
                    cancel = true;
                }

                if (cancel) {
                    // Set focus on the view that has the error
                    focusView.requestFocus();
                } else {
                    // Method for form submission
                    showConfirmDialog();
                }
            }
        });
    }

    /**
     * Prepares a full-size camera capture into img_<stamp>.jpg. On API 30 and above the file goes
     * in the app-specific Pictures directory; below that it goes in the external storage root. The
     * camera receives the file as a FileProvider content URI, whose authority string must match
     * the provider the app declares. The capture result arrives in onActivityResult with request
     * code 1.
     */
    public void takePhoto() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //write temp file.
        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, "photoTime : " + photoTimestamp);
        File file;
        if (Build.VERSION.SDK_INT >= 30) {
            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }

        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file);

        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // The capture starts only when both camera and write storage are already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            //we have permission for camera and write storage.
            //just trigger picker.
            startActivityForResult(takePicture, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            // shouldShowRequestPermissionRationale is true for a permission the user refused
            // without choosing not to be asked again. The message names whichever permissions
            // still have that status, and ALLOW re-requests both with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String denyAlert = "You denied camera and storage access";
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    denyAlert = "You denied storage access";
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Hub storage and access information like photos on your phone and its SD card."));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    denyAlert = "You denied camera access";
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Hub<br/>"));
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Hub<br/><b>Storage</b><br/>This lets Resident Hub storage and access information like photos on your phone and its SD card."));
                }

                // The anonymous listener needs an effectively final copy, because denyAlert is
                // reassigned above.
                String finalDenyAlert = denyAlert;
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalDenyAlert, Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Resident Hub<br/><b>Storage</b><br/>This lets Resident Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Set before leaving so onResume can retry the camera when the user comes
                        // back from settings.
                        openedAppSettings = true;
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission, then trigger picker after onRequestPermissionsResult.
                requestPermissions(permissions, 100);
            }

            //put status in SharedPreferences
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Same flow as takePhoto but for the gallery, which needs only write storage. The codes are 2
     * for the picker, 102 for the permission request and 103 for the settings return.
     * openedAppSettings is not set here, so only onActivityResult handles the settings return.
     */
    public void pickFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            //we have permission for write storage.
            startActivityForResult(pickPhoto, 2);
            CommonUtilities.isMenuOpen = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                String denyAlert = "You denied storage access";
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Hub storage and access information like photos on your phone and its SD card."));

                String finalDenyAlert = denyAlert;
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalDenyAlert, Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if (permissionPrefs.getBoolean(permissions[1], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Resident Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission, then trigger picker after onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            //put status in SharedPreferences
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Builds the nationality list from DatabaseHelper. Entry 0 is the record's nationality, or
     * "Malaysian" when it is empty. Each database entry contributes its value, or its key when the
     * value is blank. Duplicates are then removed, keeping the first occurrence, so the prefilled
     * value stays at index 0. No setSelection call is made, so index 0 is what the spinner shows.
     */
    public void setupNationalitySpinner() {
        DatabaseHelper object = new DatabaseHelper(getActivity());
        List<KeyValue> nationalityList = object.getNationalityList();
        List<String> spinnerList = new ArrayList<String>();

        if(!nationality.equalsIgnoreCase("") && !nationality.isEmpty())
            spinnerList.add(nationality);
        else
            spinnerList.add("Malaysian");

        for (KeyValue list : nationalityList) {
            String countryName = list.getValue();
            String countryCode = list.getKey();

            if(countryName.trim().equals("")) {
                spinnerList.add(countryCode);
            }else {
                spinnerList.add(countryName);
            }
        }

        // Remove duplicate entries
        for (int i = 0; i < spinnerList.size(); i++) {
            for (int j = i + 1; j < spinnerList.size(); j++) {
                if (spinnerList.get(i).equals(spinnerList.get(j))) {
                    spinnerList.remove(j);
                    j--;
                }
            }
        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Only restyles the selected view to common_font_size in pixels. The view can be null,
            // hence the check.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if (tv != null)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String>  nationalityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerList) {
            // Position 0 is rendered as a zero-height GONE TextView, so the prefilled entry is
            // hidden in the dropdown while still showing as the selection. convertView is replaced
            // with null so a recycled hidden view is never reused for a real row.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(nationalityAdapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Gender has no placeholder: position 0 maps to M and 1 to F. The spinner is positioned only
     * when the record's gender is M or F in any case; otherwise it keeps its default first item.
     */
    public void setupGenderSpinner() {
        genderOptions = new String[]{getString(R.string.txt_male), getString(R.string.txt_female)};

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if (tv != null)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                if (position == 0) {
                    genderCode = "M";
                } else if (position == 1) {
                    genderCode = "F";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genderOptions) {};
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        if (gender.equalsIgnoreCase("M"))
            genderSpinner.setSelection(0);
        else if (gender.equalsIgnoreCase("F"))
            genderSpinner.setSelection(1);
    }

    /**
     * Label index i maps to a fixed upper-case code, for example 10 gives RED. The record's colour
     * is restored by a case-insensitive comparison with the labels. A stored value matching no
     * label leaves the spinner on the placeholder and vehicleColourCode unset.
     */
    public void setupColourSpinner() {
        vehicleColourOptions = new String[]{getResources().getString(R.string.txt_please_select), getResources().getString(R.string.txt_black), getResources().getString(R.string.txt_blue), getResources().getString(R.string.txt_brown), getResources().getString(R.string.txt_gold), getResources().getString(R.string.txt_green), getResources().getString(R.string.txt_grey), getResources().getString(R.string.txt_orange), getResources().getString(R.string.txt_pink), getResources().getString(R.string.txt_purple), getResources().getString(R.string.txt_red), getResources().getString(R.string.txt_silver), getResources().getString(R.string.txt_white), getResources().getString(R.string.txt_yellow)};

        vehicleColourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // get the value from the selected item
                if (position == 1) {
                    vehicleColourCode = "BLACK";
                } else if (position == 2) {
                    vehicleColourCode = "BLUE";
                } else if (position == 3) {
                    vehicleColourCode = "BROWN";
                } else if (position == 4) {
                    vehicleColourCode = "GOLD";
                } else if (position == 5) {
                    vehicleColourCode = "GREEN";
                } else if (position == 6) {
                    vehicleColourCode = "GREY";
                } else if (position == 7) {
                    vehicleColourCode = "ORANGE";
                } else if (position == 8) {
                    vehicleColourCode = "PINK";
                } else if (position == 9) {
                    vehicleColourCode = "PURPLE";
                } else if (position == 10) {
                    vehicleColourCode = "RED";
                } else if (position == 11) {
                    vehicleColourCode = "SILVER";
                } else if (position == 12) {
                    vehicleColourCode = "WHITE";
                } else if (position == 13) {
                    vehicleColourCode = "YELLOW";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String> colourAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleColourOptions) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }

        };
        colourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleColourSpinner.setAdapter(colourAdapter);

        // The loop does not stop at the first match, so the last matching label wins.
        for (int i = 0; i < vehicleColourOptions.length; i++) {
            if (vehicleColourOptions[i].equalsIgnoreCase(vehicleColour))
                vehicleColourSpinner.setSelection(i);
        }
    }

    /**
     * Same scheme as the colour spinner: position 1 to 4 map to CAR, LORRY, MOTORCYCLE and VAN,
     * and the stored type is matched against the labels case-insensitively.
     */
    public void setupVehicleTypeSpinner() {
        vehicleTypeOptions = new String[]{getResources().getString(R.string.txt_select_type), getResources().getString(R.string.txt_car), getResources().getString(R.string.txt_lorry), getResources().getString(R.string.txt_motorcycle), getResources().getString(R.string.txt_van)};
        vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // get the value from the selected item
                if (position == 1) {
                    vehicleTypeCode = "CAR";
                } else if (position == 2) {
                    vehicleTypeCode = "LORRY";
                } else if (position == 3) {
                    vehicleTypeCode = "MOTORCYCLE";
                } else if (position == 4) {
                    vehicleTypeCode = "VAN";
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, vehicleTypeOptions) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(typeAdapter);
        for (int i = 0; i < vehicleTypeOptions.length; i++) {
            if (vehicleTypeOptions[i].equalsIgnoreCase(vehicleType))
                vehicleTypeSpinner.setSelection(i);
        }
    }

    /**
     * Starts the camera (1) or gallery (2) picker without checking permissions. Callers use it
     * only once the needed permission has been granted. Any other code does nothing.
     */
    private void launchPicker(int requestCode) {
        if (requestCode == 1) {
            //REQUEST CODE FOR CAMERA
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //write temp file.
            File file;
            // The camera output here is a file named temp.jpg in the same directory choice that
            // takePhoto uses.
            if (Build.VERSION.SDK_INT >= 30) {
                file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
            } else {
                file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            }

            Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file);

            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePicture, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        } else if (requestCode == 2) {
            //REQUEST CODE FOR GALLERY

            Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 2);
            CommonUtilities.isMenuOpen = true;

        }
    }

    /**
     * Closes the soft keyboard for whichever window the given view is attached to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads the session and the argument bundle before any view exists, so bindViews and the
     * spinner setup can prefill from these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        permissionPrefs = activity.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // get user data
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.loadSession();
        HashMap<String, String> user = sessionManager.getSessionData();
        // The token is the session value kept in a field; SaveFavouriteTask sends it with the
        // request.
        token = user.get("token");
        String userType = user.get("usertype");
        String companyId = user.get("companyid");
        String cloudCompanyId = user.get("cloudcompanyid");
        String cn = user.get("companyname");
        String companyLogo = user.get("companylogo");
        String condoId = user.get("condoid");
        String userId = user.get("userid");
        String companyType = user.get("companytype");
        String propertyType = user.get("companypropertytype");
        String userPhoto = user.get("userphoto");
        String userAccInfo = user.get("useraccountsinfo");
        String userAccCount = user.get("useraccountcount");
        String unitNoUser = user.get("unitno");
        String unitId = user.get("unitid");

        // get selected record
        Bundle args = getArguments();
        favouriteId = args.getString("favId");
        visitType = args.getString("visitType");
        visitorName = args.getString("name");
        visitorEmail = args.getString("email");
        visitorMobile = args.getString("mobile");

        // Optional keys are read only when present, so the "" defaults stay in place otherwise.
        if (args.containsKey("idType"))
            idType = args.getString("idType");
        if (args.containsKey("idNo"))
            idNo = args.getString("idNo");

        nationality = args.getString("nationality");
        gender = args.getString("gender");
        carPlateNo = args.getString("carPlateNo");
        vehicleType = args.getString("type");
        vehicleColour = args.getString("colour");

        if (args.containsKey("neighbourhoodName"))
            neighbourhoodName = args.getString("neighbourhoodName");
        if (args.containsKey("street"))
            street = args.getString("street");
        if (args.containsKey("unitNo"))
            unitNo = args.getString("unitNo");
        if (args.containsKey("photo"))
            photoUrl = args.getString("photo");

        Log.d(TAG, "bundle: " + args);
    }

    /**
     * bindViews must run before setListeners, because the listeners are attached to the fields
     * bindViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favourite_visitor_detail_edit, container, false);

        bindViews(rootView);
        setListeners();
        return rootView;
    }

    /**
     * Request codes 1 and 2 are handled only with RESULT_OK. The settings codes 101 and 103 are
     * handled only in the branch where the result is not RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                //REQUEST CODE FOR CAMERA
                //retrieve temp file.
                File file;
                // Scans the same directory takePhoto wrote to and picks the entry named with
                // photoTimestamp. If no entry matches, file still points at the directory itself.
                if (Build.VERSION.SDK_INT >= 30) {
                    file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    file = new File(Environment.getExternalStorageDirectory().toString());
                }
                for (File temp : file.listFiles()) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        file = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
                            bitmapOptions);

                    // to rotate photo from camera to normal view
                    Bitmap bmpModified = ImageUtils.fixOrientation(file.getAbsolutePath(), bitmap);

                    // The preview is cut to 20 % per side, for example 4000×3000 becomes 800×600;
                    // the int casts truncate, so 1001 becomes 200. Only the preview shrinks; the
                    // upload uses the full file at photoPath.
                    double widthReduction = bmpModified.getWidth() * 0.20;
                    double heightReduction = bmpModified.getHeight() * 0.20;

                    Bitmap bmpModifiedReduced = Bitmap.createScaledBitmap(bmpModified, (int) widthReduction, (int) heightReduction, true);

                    photoView.setImageBitmap(bmpModifiedReduced);
                    visitorPhoto = bmpModifiedReduced;
                    Log.d(TAG, "visitorPhoto " + visitorPhoto);

                    // The path is stored only after decoding and scaling succeed. If any step
                    // throws, photoPath keeps its previous value.
                    photoPath = file.getAbsolutePath();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                //REQUEST CODE FOR GALLERY
                try {
                    // The URI is resolved to a file path through FileUtils, using the scoped
                    // variant with the Downloads directory on API 30 and above. photoPath is
                    // assigned before decoding, so it is set even if the preview step throws.
                    Uri imageUri = data.getData();
                    if (Build.VERSION.SDK_INT >= 30) {
                        photoPath = FileUtils.getFilePathScoped(getActivity(), imageUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        photoPath = FileUtils.getFilePath(getActivity(), imageUri);
                    }

                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                    Bitmap bmpModified = ImageUtils.fixOrientation(photoPath, bitmap);

                    double widthReduction = bmpModified.getWidth() * 0.20;
                    double heightReduction = bmpModified.getHeight() * 0.20;

                    Bitmap bmpModifiedReduced = Bitmap.createScaledBitmap(bmpModified, (int) widthReduction, (int) heightReduction, true);
                    photoView.setImageBitmap(bmpModifiedReduced);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set for every RESULT_OK return from either picker; the Save click relies on it to
            // keep photoPath.
            photoPicked = true;
        } else if (requestCode == 101) {
            // Return from the settings opened by takePhoto. Clearing the flag here matters because
            // onResume runs after this callback and would otherwise launch the camera a second
            // time.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openedAppSettings = false;
                launchPicker(1);
            }
        }  else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                launchPicker(2);
            }
        }

    }

    /**
     * Code 100 covers the camera request and code 102 the storage-only request. A refused
     * permission that still allows rationale gets a dialog to ask again; otherwise a toast is
     * shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // Becomes true only if every result is granted. An empty grantResults, as when the
            // request is interrupted, keeps it false. For example, [GRANTED, DENIED] gives false.
            boolean finalPermission = false;
            //confirm all permissions are granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    finalPermission = false;
                    break;
                }
                finalPermission = true;
            }
            if (finalPermission == true) {

                //start pick image.
                launchPicker(1);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets you use your camera inside of Resident Hub");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets Resident Hub store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // Neither permission allows rationale any more, so the only feedback is a toast.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            // The storage request contains one permission, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                launchPicker(2);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets Resident Hub store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds every view and shows a loading dialog. It fills the text fields, writing "-" for empty
     * values, starts ProfilePhotoTask with the record's photo URL and target views, and builds the
     * four spinners. The loading dialog closes after a fixed delay rather than when the photo task
     * finishes.
     */
    private void bindViews(View rootView) {

        nameEdit = (EditText) rootView.findViewById(R.id.edt_name);
        mobileEdit = (EditText) rootView.findViewById(R.id.edt_mobile);
        emailEdit = (EditText) rootView.findViewById(R.id.edt_email);
        nationalitySpinner = (SearchableSpinner) rootView.findViewById(R.id.spin_nationality);
        idTypeEdit = (EditText) rootView.findViewById(R.id.edt_id_type);
        idNoEdit = (EditText) rootView.findViewById(R.id.edt_id_no);
        carPlateEdit = (EditText) rootView.findViewById(R.id.edt_car_plate_no);
        // Applied right after binding so the plate text set below and any typed text are
        // upper-cased.
        addAllCapsFilter(carPlateEdit);
        streetEdit = (EditText) rootView.findViewById(R.id.edt_street);
        unitNoEdit = (EditText) rootView.findViewById(R.id.edt_unit_no);
        neighbourhoodEdit = (EditText) rootView.findViewById(R.id.edt_neighbourhood_name);
        neighbourhoodInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_neighbourhood_information);
        neighbourhoodLayout = (LinearLayout) rootView.findViewById(R.id.ll_neighbourhood);
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);
        cameraIcon = (ImageView) rootView.findViewById(R.id.img_camera);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        genderSpinner = (Spinner) rootView.findViewById(R.id.spin_gender);
        vehicleTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_vehicle_type);
        vehicleColourSpinner = (Spinner) rootView.findViewById(R.id.spin_vehicle_colour);
        saveButton = (Button) rootView.findViewById(R.id.btn_save);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_favourite);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.ccp);

        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        // The name from the arguments goes through CommonUtilities.decryptString before display.
        // The confirmation dialog uses visitorName without that step.
        nameEdit.setText(CommonUtilities.decryptString(visitorName));

        // The neighbourhood sections stay visible only when the visit type is MYVISIT, compared
        // case-insensitively.
        if (!visitType.equalsIgnoreCase("MYVISIT")) {
            neighbourhoodInfoLayout.setVisibility(View.GONE);
            neighbourhoodLayout.setVisibility(View.GONE);
        }

        if (!visitorEmail.equalsIgnoreCase(null) && !visitorEmail.equalsIgnoreCase("")) {
            emailEdit.setText(visitorEmail);
        } else {
            emailEdit.setText("-");
        }

        if (!visitorMobile.equalsIgnoreCase(null) && !visitorMobile.equalsIgnoreCase("")) {
            // A number containing "+" is handed to the picker, which splits off the country code
            // so the field holds the remaining digits. A number without "+" is shown as it is, and
            // the picker keeps its current country.
            if(visitorMobile.contains("+")) {
                countryCodePicker.registerCarrierNumberEditText(mobileEdit);
                mobileEdit.setText(visitorMobile);
                // Pass in the number in for the library to separate the country code
                countryCodePicker.setFullNumber(mobileEdit.getText().toString());
            }
            else
                mobileEdit.setText(visitorMobile);
        } else
            mobileEdit.setText("-");

        if (!idType.equalsIgnoreCase(null) && !idType.equalsIgnoreCase(""))
            idTypeEdit.setText(idType);
        else
            idTypeEdit.setText("-");

        if (!idNo.equalsIgnoreCase(null) && !idNo.equalsIgnoreCase(""))
            idNoEdit.setText(idNo);
        else
            idNoEdit.setText("-");

        if (!carPlateNo.equalsIgnoreCase(null) && !carPlateNo.equalsIgnoreCase(""))
            carPlateEdit.setText(carPlateNo);
        else
            carPlateEdit.setText("-");

        // These three values are checked for null because onCreate only overwrites their ""
        // defaults when the key is present, and a present key may still hold null.
        if (neighbourhoodName != null && !neighbourhoodName.equalsIgnoreCase(""))
            neighbourhoodEdit.setText(neighbourhoodName);
        else
            neighbourhoodEdit.setText("-");

        if (street != null && !street.equalsIgnoreCase(""))
            streetEdit.setText(street);
        else
            streetEdit.setText("-");

        if (unitNo != null && !unitNo.equalsIgnoreCase(""))
            unitNoEdit.setText(unitNo);
        else
            unitNoEdit.setText("-");

        // Runs asynchronously with the photo URL, gender, progress bar and both image views.
        ProfilePhotoTask task = new ProfilePhotoTask(photoUrl, gender, progressBar, photoView, cameraIcon, "visitor");
        task.execute();
        // The spinners are built after the text fields and rely on gender, vehicleType,
        // vehicleColour and nationality already read in onCreate.
        setupGenderSpinner();
        setupVehicleTypeSpinner();
        setupColourSpinner();
        setupNationalitySpinner();

        // Dismisses the loading dialog 1000 ms later on the main thread, whether or not the photo
        // task has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * Appends an AllCaps filter to the filters the view already has, so limits such as a layout
     * max length still apply. For example, "wxy123" becomes "WXY123".
     */
    private void addAllCapsFilter(EditText editText) {
        InputFilter[] oldFilters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    /**
     * Sends the edited favourite visitor to the server, then reopens
     * the favourite visitor detail screen.
     */
    private class SaveFavouriteTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task builds its own client and sends one request.
         */
        WebServiceClient webServiceClient = new WebServiceClient();

        /**
         * The constructor copies every value into final fields, so the request reflects the form
         * exactly as it was when the task was created.
         */
        private final String action;
        private final String token;
        private final String favouriteId;
        private final String visitorName;
        private final String mobile;
        private final String email;
        private final String gender;
        private final String nationality;
        private final String identityType;
        private final String identityNo;
        private final String vehicleType;
        private final String vehicleNo;
        private final String vehicleColour;
        private final String photoPath;

        /**
         * The parameter vehicleColor is stored in vehicleColour and sent as sVehicleColor.
         */
        SaveFavouriteTask(String action, String token, String favouriteId, String visitorName, String mobile, String email, String gender, String nationality, String idType, String idNo, String vehicleType, String vehicleNo, String vehicleColor, String photoPath) {

            this.action = action;
            this.token = token;
            this.favouriteId = favouriteId;
            this.visitorName = visitorName;
            this.mobile = mobile;
            this.email = email;
            this.gender = gender;
            this.nationality = nationality;
            this.identityType = idType;
            this.identityNo = idNo;
            this.vehicleType = vehicleType;
            this.vehicleNo = vehicleNo;
            this.vehicleColour = vehicleColor;
            this.photoPath = photoPath;
        }

        /**
         * Fills the shared multipart params on the background thread and sends them synchronously.
         */
        @Override
        protected Void doInBackground(Void... params) {
            multipartParams.putString("sAction", action);
            multipartParams.putString("sToken", token);
            multipartParams.putString("iFavouriteId", favouriteId);
            multipartParams.putString("sName", visitorName);
            multipartParams.putString("sMobile", mobile);
            multipartParams.putString("sEmail", email);
            multipartParams.putString("sGender", gender);
            multipartParams.putString("sNationality", nationality);
            multipartParams.putString("sIdentityType", identityType);
            multipartParams.putString("sIdentityNo", identityNo);
            multipartParams.putString("sVehicleType", vehicleType);
            multipartParams.putString("sVehicleNo", vehicleNo);
            multipartParams.putString("sVehicleColor", vehicleColour);
            multipartParams.putString("sRequestType", "POST");

            // The file part is added only for a non-empty path. If the file cannot be opened, the
            // exception is printed and the request goes out without a photo.
            if(!photoPath.equals("")) {
                try {
                    Log.d(TAG, "photo1:" + photoPath);
                    multipartParams.putFile("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Boolean.parseBoolean is case-insensitive: "true" or "TRUE" gives true, and any other
            // text gives false.
            responseMap = webServiceClient.send(multipartParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        /**
         * Runs on the UI thread before the background work and shows the shared progress dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Runs once the request returns, whatever success holds. It clears the whole back stack,
         * then replaces frame_container with the detail screen for the same favourite id, tagged
         * with this class name in FRAGMENT_FROM and in the back stack name.
         */
        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();
            popBackStack();
            Fragment fragment = new FavouriteVisitorDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("favId", favouriteId);
            bundle.putString("FRAGMENT_FROM", TAG);
            fragment.setArguments(bundle);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, fragment);
            ft.addToBackStack(TAG);
            ft.commit();
        }
    }

}
