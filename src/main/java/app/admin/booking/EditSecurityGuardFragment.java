/*
 * A screen for editing one security guard's record. It fills a form from a Person passed in the
 * fragment arguments, lets the user swap the photo by camera or gallery, and sends the edited
 * values as a multipart POST from a background task. onCreate reads the session token and the
 * Person. onCreateView then binds the views, wires the listeners and loads the data, in that
 * order. The photo flow moves through takePhoto or pickFromGallery, the permission and settings
 * callbacks, launchPhotoSource and onActivityResult; these share photoTimestamp, photoPath and
 * sentToSettings. On save, a true "success" flag from the server opens a dialog that moves the
 * user to the security tab.
 */
package app.admin.booking;

import android.Manifest;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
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

import app.defect.model.Person;
import app.payment.ui.SecurityTabFragment;
import c.j.a.model.KeyValue;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Fields are filled in stages: the Person and token in onCreate, the widgets in bindViews, and the
 * typed values in the save listener; each stage reads what the one before it set.
 */
public class EditSecurityGuardFragment extends Fragment {

    private SessionManager session;
    /**
     * Written by the background task in doInBackground and read back on the UI thread in
     * onPostExecute, which decides whether the success dialog appears.
     */
    Boolean success;

    /**
     * Sent as the sAction value of every update request this fragment makes.
     */
    private String actionName = "updtSecurityGuard2";
    /**
     * Taken from the session's "token" entry in onCreate and passed into each update task as
     * sToken.
     */
    private String token = "";

    /**
     * Created once per fragment instance and filled inside doInBackground, so every save from this
     * screen puts its keys into this same object before sending it.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Holds the reply map from the web client; only its "success" entry is read, and it is
     * converted to a boolean.
     */
    HashMap<String,Object> response;

    private LinearLayout rootLayout;
    private ScrollView scrollView;
    private TextView hostNameTv;
    private ImageButton imgBtnBack;
    private ImageView imgPhoto, camera;
    private ProgressBar pBar;
    private EditText edtName, edtPosition, edtMobile, edtEmail, edtIdNo, edtUpi;
    private CountryCodePicker ccp;
    private Spinner spinGender;
    /**
     * Built in setupGenderSpinner with two entries; index 0 maps to code "M" and index 1 to code
     * "F" in that spinner's listener.
     */
    private String[] genderArr = null;
    private SearchableSpinner spinNationality;
    private Button btnSave;
    /**
     * The record being edited, deserialized from the "securityGuardObj" argument; loadData, both
     * spinner setups and the save listener all dereference it.
     */
    private Person vSecGuardGet;
    /**
     * Stays empty until a camera or gallery result sets it; an empty value means the update
     * request carries no photo file.
     */
    private String photoPath = "";

    /**
     * Filled from the widgets when Save is pressed and passed to submitForm; gender is the
     * exception, since only the gender spinner's selection listener ever assigns it.
     */
    private String name = "", position = "", gender = "", mobile = "", email = "", nationality = "", idNo = "", upi = "";
    /**
     * A private "permissionStatus" store holding one boolean per permission name, set to true
     * after a permission prompt path has run once; a later true value sends the user to the
     * app-settings dialog rather than a fresh request.
     */
    private SharedPreferences prefs;
    /**
     * Set to true just before the app settings screen opens for the camera, so that onResume can
     * start the camera once the permission is granted there.
     */
    private boolean sentToSettings = false;

    /**
     * Index 0 is the camera permission and index 1 is external-storage write; the photo methods
     * and prefs keys refer to them by these positions.
     */
    String[] appPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Kept in a field so the OK button's listener, created after show(), can dismiss the same
     * dialog.
     */
    private AlertDialog successDialog;

    /**
     * Builds and shows a non-cancelable dialog from the common dialog layout. Its OK button is the
     * only way out: it closes the dialog, clears the fragment back stack and opens
     * SecurityTabFragment.
     */
    private void customDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialoglayout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        Button ok = (Button) dialoglayout.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView)dialoglayout.findViewById(R.id.tv_msg);
        LinearLayout ll = (LinearLayout)dialoglayout.findViewById(R.id.layout_root);

        // A failed string lookup is only logged, so the dialog still opens with whatever text the
        // layout defines.
        try{
            tvMsg.setText(getResources().getString(R.string.txt_security_guard_updated_successfully_msg));
        }catch (Exception e){
            Log.e("EditSecurityGuardFragment", "" + e.getMessage());
        }

        successDialog = builder.create();
        // A transparent window background lets the custom layout's own shape and corners show
        // instead of the default dialog frame.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();

                // The stack is cleared before the replace, so the new tab fragment lands as the
                // only back-stack entry and Back from it does not return to this edit form.
                popBackStack();
                Bundle args = new Bundle();
                // The key is used exactly as spelled here; the value 2 is handed to
                // SecurityTabFragment, which reads it from its arguments.
                args.putInt("PERVIOUS_TAB", 2);
                Fragment newFragment = new SecurityTabFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                newFragment.setArguments(args);
                FragmentTransaction trans = fm.beginTransaction();
                trans.replace(R.id.frame_container, newFragment);
                trans.addToBackStack("EditSecurityGuardFragment");
                trans.commit();
            }
        });
    }

    /**
     * Pops every back-stack entry, including the first, so the container shows the fragment that
     * was there before any entry was added.
     */
    private void popBackStack(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // getBackStackEntryAt(0) is only valid when at least one entry exists, so an empty stack
        // leaves everything as is.
        if (fm.getBackStackEntryCount() > 0) {
            // pop back to the first back stack entry, inclusive (flag 1)
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * Copies the Person's values into the widgets and starts loading the photo asynchronously. The
     * progress dialog closes after a fixed one-second delay, whether or not the photo task has
     * finished.
     */
    private void loadData() {
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        edtName.setText(vSecGuardGet.getName());
        edtEmail.setText(vSecGuardGet.getEmail(true));
        // A number that holds "+" is registered with the country code picker and passed as a full
        // number, so the picker can pick the country from the prefix and split it from the rest.
        // Any other number goes into the field unchanged, and the picker keeps its default
        // country.
        if(vSecGuardGet.getMobile(true).contains("+")){
            ccp.registerCarrierNumberEditText(edtMobile);
            edtMobile.setText(vSecGuardGet.getMobile(true));
            String strNumber = edtMobile.getText().toString();
            ccp.setFullNumber(strNumber);
        }else {
            edtMobile.setText(vSecGuardGet.getMobile(true));
        }
        edtPosition.setText(vSecGuardGet.getPosition());
        edtUpi.setText(vSecGuardGet.getWorkingPermit(true));
        edtIdNo.setText(vSecGuardGet.getIdNo(true));

        String fileName = vSecGuardGet.getPhotoName();
        String genderCode = vSecGuardGet.getGender();

        // ProfilePhotoTask receives the progress bar and both image views and fills them itself;
        // this method does not wait for it.
        new ProfilePhotoTask(fileName, genderCode, pBar, imgPhoto, camera, "SECGUARD").execute();

        // Both spinners are built after the text fields; each reads vSecGuardGet to choose its
        // starting selection.
        setupGenderSpinner();
        setupNationality();

        // new Handler() binds to the looper of the calling thread, the UI thread during
        // onCreateView, so the dismissal runs there about 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * Shows the three photo choices. The click handler matches the tapped label text against the
     * same resource strings rather than the index, so each branch follows its label.
     */
    private void showPhotoOptions(){
        final CharSequence[] items = { getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel) };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * When the camera permission was changed on the settings screen, the capture is started here
     * on return. onActivityResult, which the platform delivers before onResume, clears
     * sentToSettings when the camera is already granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sentToSettings) {
            if (ContextCompat.checkSelfPermission(getActivity(), appPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                launchPhotoSource(REQUEST_CAPTURE_IMAGE);
            }
        }
    }

    /**
     * Request code for the combined camera-and-storage request; its result is handled in
     * onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 100;
    /**
     * Used both as the camera activity request code and as the type value 1 that launchPhotoSource
     * checks.
     */
    public static final int REQUEST_CAPTURE_IMAGE = 1;
    /**
     * Used both as the gallery activity request code and as the type value 2 that
     * launchPhotoSource checks.
     */
    public static final int REQUEST_GALLERY = 2;
    /**
     * The settings screen normally returns a non-OK result, so onActivityResult checks these
     * settings codes outside its RESULT_OK branch.
     */
    public static final int SETTINGS_CAMERA = 101;
    public static final int SETTINGS_STORAGE = 103;
    /**
     * Request code for the storage-only permission request that the gallery path makes.
     */
    public static final int WRITE_EXTERN_STORAGE = 102;

    /**
     * A 14-digit yyyyMMddHHmmss stamp set only by takePhoto. launchPhotoSource and
     * onActivityResult rebuild the name img_<stamp>.jpg from it, so it must stay the same from the
     * camera launch until its result arrives.
     */
    private String photoTimestamp = "";

    /**
     * Prepares the target file and its content URI first. If both permissions are held it starts
     * the camera; if not, it shows a rationale dialog, a settings dialog or a direct request, and
     * then marks the camera key in prefs.
     */
    public void takePhoto() {
        Intent photoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        photoTimestamp = s.format(Calendar.getInstance().getTimeInMillis());

        File f;
        // From API 30 the photo goes into the app's own external Pictures directory; older
        // versions write to the root of external storage. The same choice is repeated in
        // launchPhotoSource and onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");

        } else {
            f = new File(android.os.Environment.getExternalStorageDirectory(),  "img_" + photoTimestamp + ".jpg");
        }

        // The camera app gets a FileProvider content URI rather than a file path; the authority
        // string must match the provider that the manifest declares, or getUriForFile throws.
        Uri photoUri = FileProvider.getUriForFile(getActivity(),
                "com.ixririx.ioicommunity.provider", f);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // Missing either permission sends the flow down the request path, so the camera starts
        // only when both are granted.
        if (ContextCompat.checkSelfPermission(getActivity(), appPermissions[0])
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), appPermissions[1])
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale branch runs when the system reports that an explanation is due for at
            // least one of the two permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), appPermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), appPermissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);
                String deniedMsg = "";
                // When only one permission reports a rationale, the index that returned false
                // picks the message and the toast text; when both report one, the combined message
                // is used.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), appPermissions[0])) {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets IOI Community storage and access " +
                            "information like photos on your phone and its SD card."));
                    deniedMsg = "You denied storage access";
                }
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), appPermissions[1])) {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of IOI Community<br/>"));
                    deniedMsg = "You denied camera access";
                }
                else {
                    alertDialogBuilder.setMessage(
                            Html.fromHtml("<b>Camera</b><br/>This lets " +
                                    "you use your camera inside of IOI Community<br/>" +
                                    "<b>Storage</b><br/>This lets IOI " +
                                    "Community storage and access information like photos on your phone and its SD card."));
                    deniedMsg = "You denied camera and storage access";
                }

                alertDialogBuilder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                requestPermissions(appPermissions,
                                        MULTIPLE_PERMISSIONS);
                            }
                        });

                // A final copy is needed because the anonymous DENY listener can only capture
                // effectively final locals.
                final String finalDeniedMsg = deniedMsg;
                alertDialogBuilder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                Toast.makeText(getActivity(),
                                        finalDeniedMsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                // With no rationale due, the prefs flag separates a first request (false, so
                // request directly) from a permission asked for before (true, so point to app
                // settings).
                if (prefs.getBoolean(appPermissions[0],
                        false)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);

                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets " +
                            "you use your camera inside of IOI Community<br/>" +
                            "<b>Storage</b><br/>This lets IOI Community storage and access " +
                            "information like photos on your phone and its SD card.<br/><br/>To " +
                            "enable this, click App Settings below and activate " +
                            "Camera, Storage under the Permissions menu."));

                    alertDialogBuilder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Set before leaving so that, once the user returns,
                                    // onActivityResult or onResume can start the camera.
                                    sentToSettings = true;
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // Started for a result under SETTINGS_CAMERA so that
                                    // onActivityResult can recheck the camera permission on
                                    // return.
                                    startActivityForResult(intent, SETTINGS_CAMERA);
                                    Toast.makeText(getActivity(),
                                            "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                                }
                            });

                    alertDialogBuilder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(),
                                            "You denied camera access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialogBuilder.show();

                } else {
                    requestPermissions(appPermissions,
                            MULTIPLE_PERMISSIONS);
                }
            }

            // Runs after every branch of the missing-permission path, including the first direct
            // request, so the next visit with no rationale due shows the app-settings dialog.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(appPermissions[0],
                    true);
            // commit writes synchronously, so the flag is stored before the permission dialog's
            // answer comes back.
            editor.commit();

        }
        else {
            // The camera writes into the URI passed as EXTRA_OUTPUT; onActivityResult finds the
            // file by its stamped name, not through the returned intent.
            startActivityForResult(photoIntent, REQUEST_CAPTURE_IMAGE);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }

    }

    /**
     * Works like takePhoto but needs only the storage permission and uses its own request and
     * settings codes. It never sets sentToSettings, so a return from settings is handled only by
     * onActivityResult.
     */
    public void pickFromGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), appPermissions[1])
                != PackageManager.PERMISSION_GRANTED) {

            // A due rationale gets an explanation dialog whose ALLOW button asks for storage under
            // WRITE_EXTERN_STORAGE, so the answer arrives in that branch of
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), appPermissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);

                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets " +
                        "IOI Community storage and access information like photos " +
                        "on your phone and its SD card."));

                alertDialogBuilder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                requestPermissions(new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WRITE_EXTERN_STORAGE);
                            }
                        });

                alertDialogBuilder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();

                                Toast.makeText(getActivity(),
                                        "You denied storage access",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();


            } else {

                // The storage prefs key is separate from the camera key, so the camera and gallery
                // paths each track their own earlier request.
                if (prefs.getBoolean(appPermissions[1],
                        false)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);

                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets " +
                            "IOI " + "Community storage and access information like photos " +
                            "on your phone and its SD card.<br/><br/>To enable this, click App " +
                            "Settings below and activate Storage under the Permissions menu."));

                    alertDialogBuilder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",
                                            getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // SETTINGS_STORAGE sends the return to onActivityResult, which
                                    // opens the gallery if storage is now granted.
                                    startActivityForResult(intent, SETTINGS_STORAGE);
                                    Toast.makeText(getActivity(),
                                            "Go to Permissions to Grant Storage",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                    alertDialogBuilder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(),
                                            "You denied storage access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialogBuilder.show();

                } else {
                    requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERN_STORAGE);
                }
            }

            // Set after any missing-permission branch, so a later call with no rationale due shows
            // the settings dialog instead of asking again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(appPermissions[1],
                    true);
            editor.commit();

        }
        else {
            // The picked image's URI comes back in the result intent and is resolved to a file
            // path in onActivityResult.
            startActivityForResult(galleryIntent, REQUEST_GALLERY);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Builds the nationality list with a placeholder at index 0, the guard's current nationality
     * at index 1 when it is set, and then the database entries. Duplicates are removed keeping the
     * first copy, so the current value stays at index 1 for the selection made at the end.
     */
    public void setupNationality() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        List<KeyValue> list = db.getNationalities();

        List<String> nationality2 = new ArrayList<String>();
        nationality2.add(getResources().getString(R.string.txt_select_nationality));

        // An empty value or the literal text "null" in any letter case counts as having no
        // nationality, so nothing is added at index 1.
        if (!vSecGuardGet.getNationality(true).isEmpty() && !vSecGuardGet.getNationality(true).equalsIgnoreCase("null")) {
            nationality2.add(vSecGuardGet.getNationality(true));
        }

        for (KeyValue k: list) {
            String content = k.getValue();
            String content2 = k.getKey();

            // Entries whose value is blank after trimming fall back to their key, so every
            // database row adds some label.
            if (content.trim().equals("")) {
                nationality2.add(content2);
            }
            else {
                nationality2.add(content);
            }

        }

        // Remove duplicate entries
        for (int i = 0; i < nationality2.size(); i++) {
            for (int j = i + 1; j < nationality2.size(); j++) {
                if (nationality2.get(i).equals(nationality2.get(j))) {
                    nationality2.remove(j);
                    j--;
                }
            }
        }

        // The selected row's text is set to the shared font dimension in pixels; the view can be
        // null when no row view exists, hence the check.
        spinNationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nationality2){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = null;

                // Row 0 is the placeholder. In the drop-down it becomes a zero-height, gone
                // TextView, so it cannot be picked from the list but can still show in the closed
                // spinner.
                if (position == 0) {
                    // Hide first row
                    TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                } else {
                    // Passing null as convertView makes the adapter inflate a fresh row, so a
                    // recycled zero-height placeholder view is never reused to draw a real entry.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinNationality.setAdapter(spinnerArrayAdapter);
        spinNationality.setTitle(getResources().getString(R.string.txt_nationality));

        // This uses the same test as when the list was built, so index 1 here is the guard's own
        // nationality.
        if (!vSecGuardGet.getNationality(true).isEmpty() && !vSecGuardGet.getNationality(true).equalsIgnoreCase("null")) {
            spinNationality.setSelection(1);
        }

    }

    /**
     * Wires keyboard hiding, navigation, photo selection and saving. The touch listeners return
     * false, so scrolling and other touch handling go on after the keyboard is hidden.
     */
    public void setupListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each focus listener hides the keyboard when its view loses focus; the same pattern
        // repeats for the photo and every text field below.
        imgBtnBack.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        imgPhoto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtPosition.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtIdNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtUpi.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Pops only the top back-stack entry, unlike the success dialog, which clears the whole
        // stack.
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { getActivity().getSupportFragmentManager().popBackStack(); }
        });

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // Reads every field, checks the required ones, adds the country prefix to the mobile
        // number and submits. Gender is not read from the spinner here; it comes from the field
        // that the gender listener last set.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                name = edtName.getText().toString();
                email = edtEmail.getText().toString();
                mobile = edtMobile.getText().toString();
                position = edtPosition.getText().toString();
                idNo = edtIdNo.getText().toString();
                upi = edtUpi.getText().toString();
                nationality = spinNationality.getSelectedItem().toString();

                //validate user input
                boolean hasError = false;
                View focusView = null;

                // Name is checked before position in an else-if chain, so only the first empty one
                // of the two gets an error and the focus.
                if(TextUtils.isEmpty(name)) {
                    edtName.setError(getString(R.string.txt_please_fill_in) + " " + getString(R.string.txt_name).toLowerCase());
                    hasError = true;
                    focusView = edtName;
                } else if (TextUtils.isEmpty(position)) {
                    edtPosition.setError(getString(R.string.txt_please_fill_in) + " " + getString(R.string.txt_position).toLowerCase());
                    hasError = true;
                    focusView = edtPosition;
                }

                // An empty mobile stays empty. For the picker code "000", substring(3) of that
                // three-character code is empty, so nothing is prefixed. Any other code adds "+"
                // and the code, so code 60 and "123456" gives "+60123456".
                if (!TextUtils.isEmpty(mobile)) {
                    String countryCode;
                    if (ccp.getSelectedCountryCode().equalsIgnoreCase("000")) {
                        countryCode = ccp.getSelectedCountryCode();
                        countryCode = countryCode.substring(3);
                        mobile = countryCode + mobile;
                    } else {
                        countryCode = ccp.getSelectedCountryCodeWithPlus();
                        mobile = countryCode + mobile;
                    }
                }

                // The placeholder is recognised by its text and sent as an empty nationality.
                if(nationality.equalsIgnoreCase(getResources().getString(R.string.txt_select_nationality))) {
                    nationality = "";
                }

                // focusView is set in every branch that sets hasError, so it is non-null here.
                if (hasError) {
                    focusView.requestFocus();
                }
                else {
                    // The guard's id comes from the original Person, and the photo path is empty
                    // unless a new photo was chosen.
                    submitForm(vSecGuardGet.getId(), name, gender, upi, mobile, email,
                            nationality, idNo, position, photoPath);
                }
            }
        });

    }

    /**
     * Builds a two-entry gender spinner and selects the entry that matches the Person's code. A
     * Spinner reports its first selection once laid out, so the listener sets the gender field
     * even if the user never touches it.
     */
    public void setupGenderSpinner() {
        genderArr = new String[2];

        genderArr[0] = getResources().getString(R.string.txt_male);
        genderArr[1] = getResources().getString(R.string.txt_female);

        spinGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                // The spinner's first child is the view of the closed, selected item; unlike the
                // nationality listener, this one has no null check.
                TextView tv = (TextView) parent.getChildAt(0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // Position maps straight to the code sent as sGender: 0 gives "M" and 1 gives "F".
                if (position == 0) {
                    gender = "M";
                }
                else if (position == 1) {
                    gender = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, genderArr){
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGender.setAdapter(spinnerArrayAdapter);

        // Codes match in any letter case; an empty or other code leaves the adapter's default
        // position 0.
        if (!vSecGuardGet.getGender().isEmpty()) {
            if (vSecGuardGet.getGender().equalsIgnoreCase("M")) {
                spinGender.setSelection(0);
            }
            else if (vSecGuardGet.getGender().equalsIgnoreCase("F")) {
                spinGender.setSelection(1);
            }
        }

    }

    /**
     * Starts the camera (type 1) or gallery (type 2) after a permission check has passed
     * elsewhere; any other value does nothing. The camera branch reuses the existing
     * photoTimestamp rather than making a new one, so onActivityResult still looks for the same
     * file name.
     */
    private void launchPhotoSource(int type) {
        if (type == 1) {
            // Create a new Intent with action IMAGE_CAPTURE
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");

            } else {
                f = new File(android.os.Environment.getExternalStorageDirectory(),  "img_" + photoTimestamp + ".jpg");
            }

            Uri photoUri = FileProvider.getUriForFile(getActivity(),
                    "com.ixririx.ioicommunity.provider", f);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // Start the Intent
            startActivityForResult(cameraIntent, REQUEST_CAPTURE_IMAGE);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }
        else if (type == 2) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Start the Intent
            startActivityForResult(intent, REQUEST_GALLERY);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Hides the soft keyboard from the window that the given view belongs to; flag 0 applies no
     * extra hide conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager ipm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        ipm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs before onCreateView, so the prefs store, the token and the Person are all ready when
     * the view is built and filled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences("permissionStatus",
                Context.MODE_PRIVATE);

        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();
        HashMap<String, String> user = session.getUserDetails();
        // token
        token = user.get("token");
        String userId = user.get("userid");
        String userType = user.get("usertype");

        // With no arguments, vSecGuardGet stays null, and the loaders in onCreateView depend on
        // it.
        Bundle args = getArguments();
        if (args != null) {
            vSecGuardGet = (Person) args.getSerializable("securityGuardObj");
            Log.d("EditSecurityGuardFragment", "bundle: " + args);
        }

    }

    /**
     * The order matters: bindViews assigns the widget fields that setupListeners and loadData
     * dereference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_security_user_profile, container, false);

        bindViews(rootView);
        setupListeners();

        loadData();

        return rootView;
    }

    /**
     * Checks network and then host reachability before starting the update task, whose
     * onPreExecute shows the progress dialog. Either failure dismisses any progress dialog and
     * shows a message instead.
     */
    private void submitForm(String guardId, String name, String gender, String upi, String mobile,
                            String email, String nationality, String idNo, String position, String photoPath) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                UpdateSecurityGuardTask updateSecurityGuardTask = new UpdateSecurityGuardTask(actionName,
                        token, guardId, name, gender, upi, mobile, email, nationality, idNo, position, photoPath);
                updateSecurityGuardTask.execute();

                // isLoggedInFlag is cleared as soon as the task starts, before the server has
                // answered.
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
    }

    /**
     * Looks up every widget from the inflated layout; each id must exist in that layout with the
     * cast type, or the cast or a later call fails.
     */
    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_security);
        scrollView = (ScrollView) view.findViewById(R.id.sv_security);
        hostNameTv = (TextView) view.findViewById(R.id.tv_host_name);
        imgBtnBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        camera = (ImageView) view.findViewById(R.id.camera_icon);
        pBar = (ProgressBar) view.findViewById(R.id.pBar);

        TextInputLayout tilName, tilPosition, tilEmail, tilIdNo, tilUpi;
        tilName = (TextInputLayout)view.findViewById(R.id.til_name);
        tilPosition = (TextInputLayout)view.findViewById(R.id.til_position);
        tilEmail = (TextInputLayout)view.findViewById(R.id.til_email);
        tilIdNo = (TextInputLayout)view.findViewById(R.id.til_id_no);
        tilUpi = (TextInputLayout)view.findViewById(R.id.til_working_permit);

        edtName = (EditText)view.findViewById(R.id.edt_name);
        edtPosition = (EditText)view.findViewById(R.id.edt_position);
        edtMobile = (EditText)view.findViewById(R.id.edt_mobile);
        edtEmail= (EditText)view.findViewById(R.id.edt_email);
        edtIdNo = (EditText)view.findViewById(R.id.edt_id_no);
        edtUpi = (EditText)view.findViewById(R.id.edt_working_permit);
        ccp = (CountryCodePicker)view.findViewById(R.id.ccp);
        spinGender = (Spinner)view.findViewById(R.id.spin_gender);
        spinNationality = (SearchableSpinner)view.findViewById(R.id.spin_nationality);
        btnSave = (Button)view.findViewById(R.id.btn_save);

        // The shared header text view is set to the edit label for this screen.
        hostNameTv.setText(getResources().getString(R.string.txt_action_edit));
    }

    /**
     * Handles camera and gallery returns under RESULT_OK. Returns from the settings screen sit in
     * the else chain, since that screen normally comes back with a non-OK result.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == getActivity().RESULT_OK) {
            if(requestCode == REQUEST_CAPTURE_IMAGE ) {


                // The photo is found by scanning the save directory for img_<photoTimestamp>.jpg;
                // if no name matches, f stays the directory itself and the decode below works on
                // that path.
                File f;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());

                } else {
                    f = new File(android.os.Environment.getExternalStorageDirectory().toString());

                }

                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

                    final Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);

                    // ImageUtils.prepareBitmap gets both the path and the decoded bitmap, and its
                    // result is the one scaled and shown.
                    Bitmap bitmap = ImageUtils.prepareBitmap(f.getAbsolutePath(), b);

                    // Shrinks to 80 percent on each side, truncated by the int cast: 1000x750
                    // becomes 800x600, and a width of 999 becomes 799.
                    double width = bitmap.getWidth() * 0.8;
                    double height = bitmap.getHeight() * 0.8;

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,  (int)width, (int)height, true);

                    imgPhoto.setImageBitmap(scaledBitmap);
                    // The path is stored only after the preview is set, so an exception above
                    // keeps the earlier photoPath.
                    photoPath = f.getAbsolutePath();
                    Log.d("EditSecurityGuardFragment", "path: "+ photoPath);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(requestCode == REQUEST_GALLERY) {
                try {
                    // The picked URI is resolved to a file path through the MediaStore DATA
                    // column, since the upload needs a File.
                    Uri mImageUri = data.getData();

                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(mImageUri,
                            filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // Here the path is stored before decoding, so it is kept even if building the
                    // preview throws.
                    photoPath = cursor.getString(columnIndex);
                    cursor.close();

                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath);

                    Bitmap bt = ImageUtils.prepareBitmap(photoPath, bitmap);

                    double width = bt.getWidth() * 0.8;
                    double height = bt.getHeight() * 0.8;

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bt,  (int)width, (int)height, true);

                    Log.d("EditSecurityGuardFragment", "path gallery: "+ photoPath);

                    imgPhoto.setImageBitmap(scaledBitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == SETTINGS_CAMERA) {
            //Got Permission
            if (ContextCompat.checkSelfPermission(getActivity(), appPermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                // Clearing the flag here stops onResume from starting the camera a second time
                // after this branch has started it.
                sentToSettings = false;
                launchPhotoSource(REQUEST_CAPTURE_IMAGE);
            }

        }  else if (requestCode == SETTINGS_STORAGE) {
            //Got Permission
            if (ContextCompat.checkSelfPermission(getActivity(), appPermissions[1])
                    == PackageManager.PERMISSION_GRANTED) {
                // Opens the gallery once storage has been granted on the settings screen.
                launchPhotoSource(REQUEST_GALLERY);
            }

        }
    }


    /**
     * Handles the two permission request codes. The combined code starts the camera only when
     * every result is granted; otherwise a rationale dialog is shown for camera, then storage, or
     * a toast. The storage-only code opens the gallery on a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode  == MULTIPLE_PERMISSIONS  ) {
            // An empty result array, as from a cancelled request, counts as denied. Results
            // {GRANTED, DENIED} also give false through the loop.
            boolean isGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
            if (isGranted) {
                launchPhotoSource(REQUEST_CAPTURE_IMAGE);
            } else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets you use your camera inside of IOI Community");

                    alertDialogBuilder.setPositiveButton("ALLOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    // This re-request asks only for the camera but reuses
                                    // MULTIPLE_PERMISSIONS, so its single result goes through the
                                    // same all-granted check.
                                    requestPermissions(new String[]{
                                                    Manifest.permission.CAMERA},
                                            MULTIPLE_PERMISSIONS);
                                }
                            });

                    alertDialogBuilder.setNegativeButton("DENY",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(),
                                            "You denied camera access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");

                    alertDialogBuilder.setPositiveButton("ALLOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // This ALLOW uses WRITE_EXTERN_STORAGE, so a grant is handled
                                    // by the storage branch below, which opens the gallery.
                                    requestPermissions(new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            WRITE_EXTERN_STORAGE);
                                }
                            });

                    alertDialogBuilder.setNegativeButton("DENY",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(),
                                            "You denied storage access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
                else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }

        else if (requestCode  == WRITE_EXTERN_STORAGE  ) {

            // Only the first result is checked, since this code is only used for the
            // one-permission storage request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager. PERMISSION_GRANTED) {
                launchPhotoSource(REQUEST_GALLERY);
            } else {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");

                    alertDialogBuilder.setPositiveButton("ALLOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    requestPermissions(new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            WRITE_EXTERN_STORAGE);
                                }
                            });

                    alertDialogBuilder.setNegativeButton("DENY",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(),
                                            "You denied storage access",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Runs the update request off the UI thread. The constructor copies the form values into final
     * fields, so later edits on the screen cannot change a request in flight. onPreExecute and
     * onPostExecute run on the UI thread around the network call.
     */
    private class UpdateSecurityGuardTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient httpClient = new WebServiceClient();
        private final String action, token, guardId, name, gender, upi, mobile, email, nationality, idNo, position, photoPath;

        UpdateSecurityGuardTask(String action, String token, String guardId, String name, String gender, String upi, String mobile, String email,
                                String nationality, String idNo, String position, String photoPath) {
            this.action = action;
            this.token = token;
            this.guardId = guardId;
            this.name = name;
            this.gender = gender;
            this.upi = upi;
            this.mobile = mobile;
            this.email = email;
            this.nationality = nationality;
            this.idNo = idNo;
            this.position = position;
            this.photoPath = photoPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Loading
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Every value is stored as a string part; the working-permit field goes out as
            // sPermitNo and the ID number as sPassportNo.
            requestParams.putString("sRequestType", "POST");
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iSecurityGuardId", guardId);
            requestParams.putString("sName", name);
            requestParams.putString("sGender", gender);
            requestParams.putString("sPermitNo", upi);
            requestParams.putString("sMobile", mobile);
            requestParams.putString("sEmail", email);
            requestParams.putString("sNationality", nationality);
            requestParams.putString("sPassportNo", idNo);
            requestParams.putString("sPosition", position);

            // A photo is attached only when a path was chosen. A missing file is only printed, and
            // the request is still sent without the photo part.
            if (!photoPath.equals("")) {
                try {
                    requestParams.putFile("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }


            // The send blocks this background thread. Boolean.parseBoolean turns "true" in any
            // letter case into true and any other text into false.
            response = httpClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // A false result only closes the progress dialog; the form stays open with its values.
            if (success) {
                customDialog();
            }
        }
    }

}
