/*
 * Shows a form for adding a favourite visitor, prefilled from fragment arguments with a name and
 * mobile number, and posts it, with an optional photo, as a multipart request on a background
 * task. The photo comes from the camera (request 1, written to a timestamped file) or the gallery
 * (request 2). Runtime permission flows gate both sources, using codes 100 and 102 for system
 * prompts and 101 and 103 for returns from the app settings screen. onActivityResult decodes,
 * rotates and scales the image into the preview, then records photoPath and hasPhoto for the
 * upload task to read. submitForm reads the fields and starts AddVisitorTask, whose outcome opens
 * a non-cancelable dialog that finishes the host activity.
 */
package app.visitor.favourite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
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
import java.util.Locale;

/**
 * Fragment holding both the form state and the permission state machine; the fields below are
 * shared between the UI callbacks and the background upload task.
 */
public class FavouriteContactAddNewFragment extends Fragment {
    private TextInputEditText nameField;
    private TextInputEditText mobileField;
    private TextInputEditText emailField;
    private TextInputEditText identityField;
    private TextInputEditText vehicleField;
    private Spinner genderSpinner;
    private CountryCodePicker countryCodePicker;
    private SearchableSpinner nationalitySpinner;
    private ImageView photoView;
    private ImageView cameraIcon;
    private Button saveButton;
    private ImageButton backButton;
    private LinearLayout actionBar;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private SessionManager session;
    /**
     * Sent as the sAction value of every request this fragment makes.
     */
    private String rAction = "addMyNewFavouriteVisitor";
    /**
     * Filled in onCreate from the session's user details and sent as sToken.
     */
    private String token = "";
    private String name = "";
    private String gender = "";
    private String mobile = "";
    private String email = "";
    private String nationality = "";
    /**
     * Absolute path of the chosen image; it stays empty until a camera or gallery result is
     * decoded without an exception.
     */
    private String photoPath = "";
    private String identityNo = "";
    private String vehicleNo = "";
    private String sourceFragment = "";
    /**
     * Set only after a photo preview succeeds; AddVisitorTask attaches photo1 only when this is
     * true, so an empty photoPath is never turned into a File.
     */
    private boolean hasPhoto = false;
    /**
     * True after the camera flow sends the user to app settings; onResume and the request-101
     * branch of onActivityResult use it to launch the camera once the permission has been granted
     * there.
     */
    private boolean PendingSetting = false;
    /**
     * Fourteen-digit timestamp naming the camera output file; it is written before the camera
     * starts and read in onActivityResult to find that file again, so both must run in this same
     * fragment instance.
     */
    private String photoTimestamp;
    /**
     * Index 0 is the camera and index 1 is storage; every permission check in this class refers to
     * them by position.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Records, per permission name, whether that permission was already requested. When a
     * permission is still denied but no rationale is shown, this separates a first request from
     * one the system will no longer prompt for.
     */
    SharedPreferences permissionStatus;
    /**
     * A single instance reused by every AddVisitorTask run from this fragment; each run writes its
     * keys into it again before sending.
     */
    MultipartParams multipartParams = new MultipartParams();

    private String[] genderOptions = null;
    /**
     * Kept as a field so that the OK button's listener can dismiss the result dialog it belongs
     * to.
     */
    AlertDialog dialog;

    public FavouriteContactAddNewFragment() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // checkLogin runs before getUserDetails, so the token is read only after the session has
        // been checked.
        super.onCreate(savedInstanceState);

        //Permission
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");

        // Each key falls back to the current value, an empty string, so the isEmpty checks in
        // bindViews work when an argument is absent.
        Bundle arguments = getArguments();
        if(arguments != null){
            name = arguments.getString("contactName", name);
            mobile = arguments.getString("contactMobileNumber", mobile);
            sourceFragment = arguments.getString("FRAGMENT_FROM", sourceFragment);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the form, binds and prefills the views, then wires the listeners; bindViews
        // must run first because the listeners use the bound fields.
        View v = inflater.inflate(R.layout.fragment_favourite_contact_add_new, container, false);
        bindViews(v);
        setupClickListeners();
        return v;
    }
    private void bindViews(View v) {
        nameField = v.findViewById(R.id.edt_name);
        mobileField = v.findViewById(R.id.edt_mobile_no);
        emailField = v.findViewById(R.id.edt_email);
        identityField = v.findViewById(R.id.edt_driving_license_no);
        vehicleField = v.findViewById(R.id.edt_car_plate_no);

        // Appends an upper-casing filter to the plate and licence fields, keeping any filters
        // already set on them.
        addAllCapsFilter(vehicleField);
        addAllCapsFilter(identityField);

        genderSpinner = v.findViewById(R.id.spin_gender);
        nationalitySpinner = v.findViewById(R.id.spin_nationality);
        photoView = v.findViewById(R.id.img_photo);
        cameraIcon = v.findViewById(R.id.camera_icon);
        saveButton = v.findViewById(R.id.btn_save);
        backButton = v.findViewById(R.id.img_navigate_back);

        actionBar = v.findViewById(R.id.ll_action_bar);
        topContainer = v.findViewById(R.id.top_container);
        bottomContainer = v.findViewById(R.id.bottom_container);
        countryCodePicker = v.findViewById(R.id.ccp);

        TextInputLayout nameInput = v.findViewById(R.id.lyt_name);
        TextInputLayout emailInput = v.findViewById(R.id.lyt_email);

        // The spinners must be bound before these calls, because both set adapters and listeners
        // on them.
        setupGenderList();
        setupNationalityList();

        if (!name.isEmpty()){
            nameField.setText(name);
        }

        if (!mobile.isEmpty()){
            // A number containing "+" is treated as international. Registering the field with the
            // picker lets setFullNumber choose the country from the number's prefix and show the
            // rest in the field.
            if (mobile.contains("+")){
                countryCodePicker.registerCarrierNumberEditText(mobileField);
                mobileField.setText(mobile);
                countryCodePicker.setFullNumber(mobileField.getText().toString());
            }else{
                // numbers without a country code drop their leading digit
                mobileField.setText(mobile.substring(1));
            }
        }
    }

    private void setupClickListeners() {
        // Tapping any of the three plain containers closes the soft keyboard.
        actionBar.setOnClickListener(this::hideKeyboard);
        topContainer.setOnClickListener(this::hideKeyboard);
        bottomContainer.setOnClickListener(this::hideKeyboard);
        photoView.setOnClickListener(v -> showPhotoChooser());
        cameraIcon.setOnClickListener(v -> showPhotoChooser());
        saveButton.setOnClickListener(v -> {
            hideKeyboard(v);
            submitForm();
        });
        backButton.setOnClickListener(v->{
            hideKeyboard(v);
            // Back finishes the activity without setting a result, unlike the OK button on the
            // result dialog.
            getActivity().finish();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap resizeBitmap;
        Bitmap rotatedBitmap;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                File directory;
                // This directory choice must match the one used when the camera file was created
                // in openCamera or startPhotoIntent, or the file will not be found.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    directory = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                }else{
                    directory = new File(Environment.getExternalStorageDirectory().toString());
                }

                // If no file name matches, finalFile stays the directory itself; decodeFile then
                // gives no bitmap, and the catch below keeps any failure from escaping before
                // hasPhoto is set.
                File finalFile = directory;
                for (File f : directory.listFiles()) {
                    if (f.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        finalFile = f;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(finalFile.getAbsolutePath(), options);
                    rotatedBitmap = ImageUtils.rotateBitmap(finalFile.getAbsolutePath(), bitmap);

                    // The preview is scaled to 20% on each side, for example 4000x3000 becomes
                    // 800x600. photoPath still points to the full-size file that is uploaded.
                    resizeBitmap = Bitmap.createScaledBitmap(rotatedBitmap, (int)(rotatedBitmap.getWidth()*0.2),(int)(rotatedBitmap.getHeight()*0.2), true);

                    photoView.setImageBitmap(resizeBitmap);
                    photoPath = finalFile.getAbsolutePath();
                    hasPhoto = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                try {
                    Uri selectedImage = intent.getData();
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, because the upload needs a File.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
                    rotatedBitmap = ImageUtils.rotateBitmap(picturePath, bitmap);

                    // Gallery images are scaled to 80% for the preview, for example 1000x800
                    // becomes 800x640.
                    resizeBitmap = Bitmap.createScaledBitmap(rotatedBitmap, (int)(rotatedBitmap.getWidth()*0.8),(int)(rotatedBitmap.getHeight()*0.8), true);

                    photoView.setImageBitmap(resizeBitmap);

                    photoPath = picturePath;
                    hasPhoto = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Cleared before launching so that onResume, which runs after this callback, does
                // not start the camera a second time.
                PendingSetting = false;
                startPhotoIntent(1);
            }
        } else if (requestCode == 103) {
            // Only the storage permission is checked here, because the gallery flow asks for
            // storage alone.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                startPhotoIntent(2);
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void startPhotoIntent(int requestCode){
        if (requestCode == 1) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The timestamp has second resolution and is stored in the field so onActivityResult
            // can rebuild the file name "img_<timestamp>.jpg".
            photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());

            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
            }else{
                file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            }

            // The camera app writes into this content URI; its authority must match a FileProvider
            // declared for the app, or getUriForFile throws.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),"com.ixririx.ioicommunity.provider",file));

            startActivityForResult(cameraIntent,1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else if (requestCode == 2) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, 2);
            CommonUtilities.isMenuOpen = true;
        }
    }
    /**
     * Copies every view into the fragment's fields; the upload task and the result dialog read
     * those fields later.
     */
    private void submitForm() {
        name = nameField.getText().toString();
        mobile = mobileField.getText().toString();
        email = emailField.getText().toString();
        identityNo = identityField.getText().toString();
        gender = identityField.getText().toString();
        // getSelectedItem is the spinner's current entry; position 0 is the first list item and is
        // the initial selection.
        nationality = nationalitySpinner.getSelectedItem().toString();
        vehicleNo = vehicleField.getText().toString();

        // The picker's code is prefixed only to a non-empty number. For example, "+44" and
        // "7700900123" become "+447700900123", while an empty field is sent as "".
        if (!TextUtils.isEmpty(mobile)) {
            mobile = countryCodePicker.getSelectedCountryCodeWithPlus() + mobile;
        }

        // The spinner position decides the gender code sent: position 0 gives "M" and any other
        // gives "F".
        if (genderSpinner.getSelectedItemPosition() == 0){
            gender = "M";
        }else{
            gender = "F";
        }

        // Name is the only field checked. When it is empty the field shows an error and no request
        // is sent.
        if (name.isEmpty()){
            nameField.setError(getResources().getString(R.string.error_field_required));
        }else{
            // The current field values are copied into the task, so later edits to the form do not
            // change a request that is already running.
            new AddVisitorTask(rAction, token, name, gender, mobile, email, identityNo, nationality, vehicleNo, photoPath).execute();
        }
    }

    /**
     * Posts the visitor on a background thread. A progress dialog is shown before the request and
     * a result dialog after it, both on the UI thread.
     */
    private class AddVisitorTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String name;
        private final String gender;
        private final String mobile;
        private final String email;
        private final String identityNo;
        private final String nationality;
        private final String vehicleNo;
        private final String photoPath;
        /**
         * Map returned by WebServiceClient.send; only its "success" entry is read.
         */
        HashMap<String, Object> response;
        Boolean success;

        AddVisitorTask(String action, String token, String name, String gender, String mobile, String email, String identityNo, String nationality, String vehicleNo, String photoPath) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.gender = gender;
            this.mobile = mobile;
            this.email = email;
            this.identityNo = identityNo;
            this.nationality = nationality;
            this.vehicleNo = vehicleNo;
            this.photoPath = photoPath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Server-side parameter names are fixed strings; the gender is sent as "M" or "F", and
            // an empty mobile is sent as "".
            multipartParams.putString("sRequestType", "POST");
            multipartParams.putString("sAction", action);
            multipartParams.putString("sToken", token);
            multipartParams.putString("sName", name);
            multipartParams.putString("sMobile", mobile);
            multipartParams.putString("sEmail", email);
            multipartParams.putString("sIdentityNo", identityNo);
            multipartParams.putString("sGender", gender);
            multipartParams.putString("sNationality", nationality);
            multipartParams.putString("sVehicleNo", vehicleNo);
            // If the file cannot be opened, the stack trace is printed and the request is still
            // sent without photo1.
            if (hasPhoto){
                try {
                    multipartParams.putFile("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            WebServiceClient client = new WebServiceClient();
            response = client.send(multipartParams);
            // Boolean.parseBoolean ignores case, so "true" or "TRUE" gives true and any other text
            // gives false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before doInBackground starts; onPostExecute dismisses it before opening the
            // result dialog.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // success is a Boolean set in doInBackground, so it is unboxed here.
            if(success){
                showResultDialog(1);
            }else{
                showResultDialog(0);
            }
        }
    }

    /**
     * resultCode 1 selects the success layout and message; any other value selects the failure
     * ones.
     */
    private void showResultDialog(int resultCode) {
        LayoutInflater inflaterResult = LayoutInflater.from(getActivity());
        View viewResult;
        if (resultCode == 1) { // success
            viewResult = inflaterResult.inflate(R.layout.dialog_action_success, null);
        } else {
            viewResult = inflaterResult.inflate(R.layout.dialog_action_fail, null);
        }

        AlertDialog.Builder alertResult = new AlertDialog.Builder(getActivity());
        alertResult.setView(viewResult);
        // Not cancelable, so the OK button is the only way out, and it always closes the activity.
        alertResult.setCancelable(false);

        Button okBtn = viewResult.findViewById(R.id.btn_ok);

        TextView message = viewResult.findViewById(R.id.tv_msg);
        LinearLayout parent = viewResult.findViewById(R.id.layout_root);

        String txtResult;

        if (resultCode == 1) { // success
            // "[name]" in the string resource is replaced with the name taken from the form in
            // submitForm.
            txtResult = getResources().getString(R.string.txt_visitor_added_successfully).replace("[name]", name);
        } else {
            txtResult = getResources().getString(R.string.txt_visitor_add_fail).replace("[name]", name);
        }

        try {
            message.setText(txtResult);
        } catch (Exception ex) {
            Log.e("FavouriteContactAddNewFragment",ex.getMessage()+"");
        }

        dialog = alertResult.create();

        // A transparent window background lets the custom layout's own shape and corners show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(v -> {
            dialog.dismiss();
            // Both the success and the failure dialogs return RESULT_OK to the caller before
            // finishing.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        });
    }

    private void showPhotoChooser() {
        // The three options are Take Photo, Choose from Gallery and Cancel.
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(items, (dialog, item) -> {
            // The tapped item is matched by its label text rather than its index.
            if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                openCamera();
            } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                openGallery();
            } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void openCamera(){
        // The intent and timestamp are prepared before the permission check; if permission is
        // missing, the next attempt makes a new timestamp anyway.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());

        File file;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
        }else{
            file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),"com.ixririx.ioicommunity.provider", file));

        // The camera path needs both camera and storage permissions; otherwise one of three
        // permission paths below is taken.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED){
            startActivityForResult(cameraIntent,1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }else{
            // When the system says a rationale should be shown for either permission, an
            // explanation dialog is shown before the request is repeated.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);

                // Picks one of three messages depending on which of the two permissions returns no
                // rationale. The same choice sets the toast text captured by the DENY button.
                String permission;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])){
                    permission = "You denied storage access";
                    alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Connect storage and access information like photos on your phone and its SD card."));
                }else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                    permission = "You denied camera access";
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estate Connect<br/>"));
                }else{
                    permission = "You denied camera and storage access";
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estate Connect<br/>" +
                            "<b>Storage</b><br/>This lets Estate Connect storage and access information like photos on your phone and its SD card."));
                }

                alert.setPositiveButton("ALLOW", (dialog, which) -> {
                    dialog.cancel();
                    // Requests both permissions under code 100; onRequestPermissionsResult starts
                    // the camera if all of them are granted.
                    requestPermissions(permissions,100);
                });
                alert.setNegativeButton("DENY", (dialog, which) -> {
                    dialog.cancel();
                    Toast.makeText(getActivity(), permission, Toast.LENGTH_SHORT).show();
                });
                alert.show();
            } else if (permissionStatus.getBoolean(permissions[0],false)){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);
                alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Estate Connect<br/><b>Storage</b><br/>This lets Estate Connect storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                alert.setPositiveButton("APP SETTINGS", (dialog, which) -> {
                    dialog.cancel();
                    // Set before leaving so that onResume or the request-101 result can start the
                    // camera once the user returns with the permission granted.
                    PendingSetting = true;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent,101);
                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                });
                alert.setNegativeButton("NOT NOW", (dialog, which) -> {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                });
                alert.show();

            }else{
                // First request, with no history recorded: the system prompt is shown directly.
                requestPermissions(permissions,100);
            }
            // Every denied path marks the camera as requested, so a later denial with no rationale
            // leads to the settings dialog instead of a new prompt.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        }

    }

    /**
     * Same pattern as openCamera but for storage alone, using code 102 for prompts and 103 for the
     * return from settings. No pending flag is set, so only onActivityResult resumes this path.
     */
    public void openGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED){
            startActivityForResult(galleryIntent,2);
            CommonUtilities.isMenuOpen = true;
        }else{
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);
                alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Connect storage and access information like photos on your phone and its SD card."));
                alert.setPositiveButton("ALLOW", (dialog, which) -> {
                    dialog.cancel();
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                });
                alert.setNegativeButton("DENY", (dialog, which) -> {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                });
                alert.show();
            }else if (permissionStatus.getBoolean(permissions[1],false)){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);
                alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Connect storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alert.setPositiveButton("APP SETTINGS", (dialog, which) -> {
                    dialog.cancel();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent,103);
                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                });
                alert.setNegativeButton("NOT NOW", (dialog, which) -> {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                });
                alert.show();
            }else{
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
            }
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permissions[1],true);
            editor.commit();
        }
    }

    /**
     * Builds the nationality list with "Malaysian" first, then one entry per country from the
     * local database, without duplicates. Position 0 is kept only as the initial selection.
     */
    public void setupNationalityList() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        List<KeyValue> countryList;
        countryList = db.getCountryList();
        List<String> listItems = new ArrayList<>();

        listItems.add("Malaysian");
        for (KeyValue kv : countryList) {
            String nationality = kv.getValue();
            String countryName = kv.getKey();
            // A row with a blank nationality shows its country name instead; for example, a value
            // of "  " with key "X" adds "X".
            if (nationality.trim().equals("")) listItems.add(countryName);
            else listItems.add(nationality);
        }

        // drop duplicate entries, keeping the first occurrence
        for (int i = 0; i < listItems.size(); i++) {
            for (int j = i + 1; j < listItems.size(); j++) {
                if (listItems.get(i).equals(listItems.get(j))) {
                    listItems.remove(j);
                    // After a removal the next item shifts into index j, so j steps back to check
                    // it. For example, in [A, B, A, A] both later A entries are removed.
                    j--;
                }
            }
        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX; the
                // null check covers a selection that has no view yet.
                float size = getResources().getDimension(R.dimen.common_font_size);
                if (tv != null) {
                    //noinspection RedundantCast
                    ((TextView) tv).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.simple_spinner_item2, listItems) {

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // Position 0 gets a zero-height, GONE view, so it never appears as a row in the
                // dropdown but still shows as the closed spinner's initial value.
                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // Passing null instead of convertView keeps the hidden position-0 view from
                    // being reused for a visible row.
                    view = super.getDropDownView(position, null, parent);

                }

                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        nationalitySpinner.setAdapter(dataAdapter);
        // The title of the searchable selection dialog that the spinner opens.
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Two fixed options, male at 0 and female at 1. The listener keeps gender in step with the
     * selection, and submitForm derives it again from the position.
     */
    public void setupGenderList() {
        genderOptions = new String[2];
        genderOptions[0] = getString(R.string.txt_male);
        genderOptions[1] = getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                float size = getResources().getDimension(R.dimen.common_font_size);
                if (tv != null) {
                    //noinspection RedundantCast
                    ((TextView) tv).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }

                if (position == 0){
                    gender = "M";
                } else if (position == 1){
                    gender = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, genderOptions) {
        };

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        genderSpinner.setAdapter(dataAdapter);
        // Male is selected by default, which also fires the listener and sets gender to "M".
        genderSpinner.setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PendingSetting){
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED){
                startPhotoIntent(1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 comes from the camera flow and may carry one or two permissions. An empty
        // grantResults, as with a cancelled prompt, leaves allGranted false.
        if (requestCode == 100) {
            boolean allGranted = false;

            // Stops at the first denial. For example, [GRANTED, DENIED] gives false, while a
            // single-permission request with [GRANTED] gives true.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    allGranted = true;
                } else {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                startPhotoIntent(1);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);
                alert.setMessage("This lets you use your camera inside of Estate Connect");
                alert.setPositiveButton("ALLOW", (dialog, which) -> {
                    dialog.cancel();
                    requestPermissions(new String[]{Manifest.permission.CAMERA},100);
                });
                alert.setNegativeButton("DENY", (dialog, which) -> {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                });
                alert.show();
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alert.setCustomTitle(title);
                alert.setMessage("This lets Estate Connect store and access information like photos on your phone and its SD card.");
                alert.setPositiveButton("ALLOW", (dialog, which) -> {
                    dialog.cancel();
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                });
                alert.setNegativeButton("DENY", (dialog, which) -> {
                    dialog.cancel();
                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                });
                alert.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }else if (requestCode == 102) {
            // Code 102 asks for storage only, so only the first result is checked, and only when
            // one exists.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotoIntent(2);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alert.setCustomTitle(title);
                    alert.setMessage("This lets Estate Connect store and access information like photos on your phone and its SD card.");
                    alert.setPositiveButton("ALLOW", (dialog, which) -> {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                    });
                    alert.setNegativeButton("DENY", (dialog, which) -> {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    });
                    alert.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void hideKeyboard(View view) {
        // Uses the token of the tapped view's window, so it works from any of the containers or
        // buttons that call it.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void addAllCapsFilter(TextInputEditText editText) {
        InputFilter[] currentFilters = editText.getFilters();
        // Copies the existing filters into an array one slot longer and adds AllCaps at the end,
        // so filters such as a length limit set in the layout still apply.
        InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
        System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
        newFilters[currentFilters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }
}
