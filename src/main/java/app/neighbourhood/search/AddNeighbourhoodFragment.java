/*
 * Drives a form that creates a neighbourhood record on the app server and can upload a photo for
 * it. onCreate reads the caller's arguments and a preference file of earlier permission requests.
 * onCreateView binds the views, fills the two spinners and attaches listeners, and the create
 * button checks the fields before it starts SaveNeighbourhoodTask. That task posts the form and
 * stores the returned logo name in logoUrl; on success it starts UploadPhotoTask with the bitmap
 * held in photo, so an upload only ever follows a successful save. Taking or choosing a photo
 * passes through runtime permission checks, explanation dialogs, the system settings screen and
 * onActivityResult, all tied together by integer request codes.
 */
package app.neighbourhood.search;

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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.helper.MultipartEntity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import c.j.a.model.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all form state in instance fields. The UI callbacks and the two inner AsyncTask classes
 * share these fields; the tasks are inner classes, so they read and write them directly.
 */
public class AddNeighbourhoodFragment extends Fragment {
    private TextView titleText;
    private ImageButton backButton;

    private Spinner neighbourhoodTypeSpinner, countrySpinner;
    private Button createButton;
    private EditText nameEdit, addressEdit, cityEdit, stateEdit;
    private ImageView photoView;

    /**
     * Holds whichever success or message dialog was shown last, so that dialog's button listener
     * can dismiss it; each dialog method overwrites it.
     */
    private AlertDialog dialog;
    /**
     * Set to the save time in whole seconds once the server reports success.
     */
    private String timestamp;

    SessionManager session;
    private String name, address, city, state, country;
    /**
     * Filled by SaveNeighbourhoodTask from the "Companylogo" value of the server reply, then used
     * by UploadPhotoTask as the file name of the uploaded part; it stays null until a save
     * succeeds with readable data.
     */
    private String logoUrl;
    /**
     * Either "Y" or "N", chosen on each create click from whether photo is set, and sent as
     * sWithLogo.
     */
    private String hasLogo;
    /**
     * Results that SaveNeighbourhoodTask writes in the background and then reads back in its
     * onPostExecute on the UI thread.
     */
    HashMap<String,Object> response;
    Boolean success;
    String errorMessage;
    JSONArray dataArray;
    /**
     * Value sent as the sAction parameter of every save request.
     */
    private String action = "addNeighbourhood";
    private LinearLayout visitorLayout;
    private ScrollView visitorScroll;
    /**
     * One parameter set, created with the fragment; SaveNeighbourhoodTask adds its values to this
     * same instance each time it runs.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Labels for the type spinner, built from string resources in setupPropertyTypeSpinner; index
     * 0 is the please-select placeholder.
     */
    private String[] propertyTypes = null;
    /**
     * Name of the calling screen, taken from the FRAGMENT_FROM argument; it stays empty when no
     * arguments were given.
     */
    private String fragmentFrom = "";
    /**
     * Server code for the chosen property type, "HIGHRISE" or "LANDED"; it stays empty until the
     * user picks a real type.
     */
    private String propertyTypeCode = "";
    /**
     * Scaled bitmap of the chosen or captured photo. Null means no photo, so "N" is sent for the
     * logo flag and no upload runs.
     */
    private Bitmap photo = null;
    /**
     * Set when the camera flow sends the user to the app settings screen, so that onResume can
     * open the camera once the camera permission has been granted there.
     */
    private boolean awaitingSettingsReturn = false;
    /**
     * Preference file "permissionStatus", which records under each permission's name that the app
     * has already asked for it. shouldShowRequestPermissionRationale is false both before the
     * first request and after a permanent refusal, so this flag is what tells those two cases
     * apart.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Search text passed in by the search screen and copied into the name field.
     */
    private String searchInput;
    /**
     * Index 0 is the camera permission and index 1 the storage permission; the launch and result
     * methods refer to them by these indexes. The whole array is requested together with code 100.
     */
    String[] permissions= new String[]{
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Empty public constructor, which the fragment framework needs in order to recreate the
     * fragment; inputs arrive through setArguments instead.
     */
    public AddNeighbourhoodFragment(){

    }

    /**
     * Shows a success dialog that cannot be cancelled and offers two choices. OK opens the search
     * screen on top of this one, and Add New clears the back stack and opens a fresh, empty form.
     */
    private void showSuccessDialog() {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_success_add_neighbourhood, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);

        Button btnOk                =   (Button) dialogLayout.findViewById(R.id.btn_ok);
        Button btnAddNew            =   (Button) dialogLayout.findViewById(R.id.btn_add_new);
        TextView textMessage        =   (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon           =   (ImageView) dialogLayout.findViewById(R.id.img_icon);
        LinearLayout layoutRoot     =   (LinearLayout) dialogLayout.findViewById(R.id.layout_root);

        // The resource lookups are wrapped so that a failure is only logged and the dialog still
        // shows.
        try {
            textMessage.setText(getResources().getString(R.string.txt_success_add_neighbourhood));
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e("VisitorAddNeighbourhoodFragment", ""+e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        // A transparent window background lets the inflated layout supply its own shape instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // This fragment is hidden rather than replaced, so it stays alive under the search
                // screen and comes back when that back stack entry is popped.
                Fragment newFragment = new SearchNeighbourhoodFragment();
                FragmentManager manager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                // Tells the search screen which screen opened it.
                args.putString("FRAGMENT_FROM","VisitorAddNeighbourhoodFragment");
                newFragment.setArguments(args);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.hide(AddNeighbourhoodFragment.this);
                transaction.add(R.id.frame_container, newFragment);
                transaction.addToBackStack("VisitorAddNeighbourhoodFragment");
                transaction.commit();
            }
        });

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A new instance starts with empty fields and no arguments, so fragmentFrom stays
                // empty and the name field is not prefilled.
                Fragment creator = new AddNeighbourhoodFragment();
                // Clears the back stack first. The pop is queued on the fragment manager before
                // the transaction below is committed, so it runs first.
                popBackStack();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(AddNeighbourhoodFragment.this);
                transaction.add(R.id.frame_container, creator);
                transaction.addToBackStack("VisitorAddNeighbourhoodFragment");
                transaction.commit();
            }
        });
    }

    // Pop BackStack of the Fragment Stack
    private void popBackStack() {
        // Popping by the id of entry 0, the oldest one, with POP_BACK_STACK_INCLUSIVE removes that
        // entry and every entry above it, which leaves the stack empty; with no entries, nothing
        // happens.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount()>0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Offers take photo, choose from gallery and cancel in a list dialog. The tapped item is
     * matched back by comparing its text with the same string resources, so the three labels must
     * differ from one another.
     */
    private void showPhotoPicker() {
        final CharSequence[] items = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    launchCamera();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    launchGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Finishes the settings round trip. After the camera flow has sent the user to the app
     * settings screen, coming back here with the camera permission granted opens the camera
     * straight away. Only the camera permission is checked, and awaitingSettingsReturn is cleared
     * only in onActivityResult.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(awaitingSettingsReturn) {
            int cam = ContextCompat.checkSelfPermission(getActivity(),permissions[0]);
            if(cam==PackageManager.PERMISSION_GRANTED) {
                pickImage(1);
            }
        }
    }

    /**
     * Starts the camera app and has it write the picture to temp.jpg. If the camera or storage
     * permission is missing, it instead leads the user through an explanation dialog, the settings
     * screen or a plain request. A launch uses request code 4, which onActivityResult handles;
     * permission requests use code 100, and the settings screen uses code 101.
     */
    public void launchCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file;
        // On Android 11 (API 30, R) and later the file goes in the app's own external Pictures
        // directory; on older versions it goes at the root of shared external storage. pickImage
        // and onActivityResult build the same path, so all three must change together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        else
            file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        // The camera app receives a content Uri from the FileProvider with this authority rather
        // than a file path; the authority must match the provider declared for the app.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // The intent is built before the permission check. If permission is missing, this intent
        // is dropped and the flow continues through a dialog or a request.
        int cam= ContextCompat.checkSelfPermission(getActivity(),permissions[0]);
        int store= ContextCompat.checkSelfPermission(getActivity(),permissions[1]);
        // Both permissions are required here, because the picture is written to external storage
        // and later read back from it.
        if (cam==PackageManager.PERMISSION_GRANTED && store==PackageManager.PERMISSION_GRANTED){
            startActivityForResult(intent, 4);
            // Sets the shared flags isWebViewOpen and isMenuOpen on CommonUtilities before leaving
            // for the camera; the gallery path sets only isMenuOpen.
            CommonUtilities.isWebViewOpen=true;
            CommonUtilities.isMenuOpen=true;
        }else{
            // An explanation is due for at least one of the two permissions, which means the user
            // refused it before without asking not to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])){

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                final String deniedMessage;
                // The message text is picked by which of the two permissions no longer reports an
                // explanation; when both still do, the message covers both. deniedMessage is set
                // to match, for the DENY toast.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                            "This lets Homestead App storage and access information like photos on your phone and its SD card."));
                    deniedMessage="You denied storage access";
                }else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Homestead App" +
                            "<br/>"));
                    deniedMessage="You denied camera access";
                }else{
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Homestead App" +
                            "<br/>" +
                            "<b>Storage</b><br/>" +
                            "This lets Homestead App storage and access information like photos on your phone and its SD card."));
                    deniedMessage="You denied camera and storage access";
                }
                // ALLOW requests both permissions again with code 100, and the answer arrives in
                // onRequestPermissionsResult.
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions,100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), deniedMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }else{


                // No explanation is due. If the preference shows the camera permission was asked
                // for before, a further request gets no prompt, so the user is sent to the
                // settings screen; otherwise this is the first request.
                if(permissionPrefs.getBoolean(permissions[0],false)){
                    // Asked before: send the user to the app settings to grant the permission

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleView);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Homestead App" +
                            "<br/>" +
                            "<b>Storage</b><br/>" +
                            "This lets Homestead App storage and access information like photos on your phone and its SD card." +
                            "<br/><br/>" +
                            "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Set before leaving, so onResume can open the camera when the user
                            // comes back with the permission granted.
                            awaitingSettingsReturn=true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 lets onActivityResult open the camera on return if the
                            // camera permission has been granted by then.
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

                }else{
                    //just request the permission
                    requestPermissions(permissions,100);
                }

            }

            // Records, under the camera permission's name, that the request has been made. This
            // runs on every path where permission is missing, including the dialog paths, so the
            // next refusal with no explanation due goes to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        }

    }

    /**
     * Opens the gallery picker with code 5 when storage permission is granted. Otherwise it
     * follows the same three paths as launchCamera for storage alone, using code 102 for the
     * request and 103 for the settings screen; the camera permission is not checked.
     */
    public void launchGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Index 1 is the storage permission. The gallery result is read as a file path from the
        // media store, which is why storage access is needed.
        int read = ContextCompat.checkSelfPermission(getActivity(),permissions[1]);

        if (read != PackageManager.PERMISSION_GRANTED){
            // The user refused storage before but can still be asked, so an explanation dialog
            // comes first.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),permissions[1])){

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets Homestead App storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }else{


                // As in launchCamera, a stored flag with no explanation due means the system will
                // not prompt again, so only the settings screen can grant the permission.
                if(permissionPrefs.getBoolean(permissions[1],false)){
                    // Asked before: send the user to the app settings to grant the permission

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleView);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                            "This lets Homestead App storage and access information like photos on your phone and its SD card." +
                            "<br/><br/>" +
                            "To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 103 makes onActivityResult open the gallery on return if
                            // storage has been granted by then; unlike the camera path, no flag is
                            // set for onResume.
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

                }else{
                    //just request the permission
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }

            // Marks the storage permission as asked for, so the next refusal with no explanation
            // due leads to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1],true);
            editor.commit();
        }else{
            // Permission is already granted, so the picker starts directly with code 5.
            startActivityForResult(intent,5);
            CommonUtilities.isMenuOpen=true;
        }

    }

    /**
     * Attaches every view listener. It reads the fields set by bindViews, so it must run after it,
     * as onCreateView does.
     */
    public void setupListeners() {
        // Touching the background layout or the scroll view hides the keyboard if that view holds
        // focus. Returning false leaves the touch to normal handling, so scrolling still works.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        visitorScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        stateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the top entry of the activity's back stack, which returns to the
                // screen that added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Checks the form and, if everything is filled in and the server can be reached, starts
        // the save.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                nameEdit.setError(null);
                addressEdit.setError(null);
                cityEdit.setError(null);
                stateEdit.setError(null);

                // The field values are copied into fields when create is clicked.
                // SaveNeighbourhoodTask receives them through its constructor, so later edits do
                // not change a save already under way.
                name = nameEdit.getText().toString();
                address = addressEdit.getText().toString();
                city = cityEdit.getText().toString();
                state = stateEdit.getText().toString();
                int hasFocusCount = 0;
                View spinnerFocus = null;
                View focusView = null;
                int propertyTypePos = neighbourhoodTypeSpinner.getSelectedItemPosition();
                // The country list always holds at least the default entry, so getSelectedItem
                // returns a value; with the default list it returns "Malaysia" until the user
                // picks another.
                country = countrySpinner.getSelectedItem().toString();


                // The checks form one else-if chain, so only the first missing item is flagged and
                // hasFocusCount ends at 0 or 1. Example: with the name filled in but the type
                // still on the placeholder at position 0, spinnerFocus is set, the text checks are
                // skipped, and the please-select toast shows below.
                if (TextUtils.isEmpty(name)) {
                    // The error text is wrapped in a serif font tag so the error popup matches the
                    // form's font.
                    nameEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameEdit;
                    hasFocusCount++;
                } else if (propertyTypePos == 0) {
                    spinnerFocus = neighbourhoodTypeSpinner;
                    hasFocusCount++;
                } else if (TextUtils.isEmpty(address)) {
                    addressEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = addressEdit;
                    hasFocusCount++;
                } else if (TextUtils.isEmpty(city)) {
                    cityEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = cityEdit;
                    hasFocusCount++;
                } else if (TextUtils.isEmpty(state)) {
                    stateEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = stateEdit;
                    hasFocusCount++;
                } else if (country == "") {
                    spinnerFocus = countrySpinner;
                    hasFocusCount++;
                }

                if (hasFocusCount == 0) {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isServerReachable()) {

                            // The logo flag tells the server whether an upload will follow; the
                            // upload itself starts only after a successful save.
                            if (photo!=null){
                                hasLogo = "Y";
                            }else{
                                hasLogo = "N";
                            }
                            // Sends propertyTypeCode rather than the spinner text, so the server
                            // receives "HIGHRISE" or "LANDED".
                            new SaveNeighbourhoodTask(action, name, propertyTypeCode, address, city, state, country, hasLogo).execute();
                            CommonUtilities.isLoggedInFlag=false;
                        } else {
                            // Hides any progress dialog before showing the error dialog for an
                            // unreachable server.
                            CommonUtilities.hideProgressDialog();
                            String caller = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showCommonDialog(getActivity(), caller,false);
                        }
                    } else {
                        CommonUtilities.hideProgressDialog();
                        String caller = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showCommonDialog(getActivity(),caller,false);
                    }

                } else {
                    // A text field gets focus so that its error popup shows. A spinner has no
                    // error popup, so it is focused from touch and a toast asks the user to
                    // choose.
                    if (focusView != null) {
                        focusView.requestFocus();
                    } else {
                        spinnerFocus.requestFocusFromTouch();
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoPicker();
            }
        });
    }

    /**
     * Fills the country spinner from the countries in the local database. A default first entry is
     * shown as the starting selection but is hidden from the drop-down list.
     */
    public void populateCountrySpinner() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        List<KeyValue> countryList = dbHelper.getCountries();

        List<String> countrySpinnerList = new ArrayList<String>();
        String key;

        String defaultCountryCode = "Malaysia";

        // Entry 0 is the default country. The adapter below hides position 0 in the drop-down, so
        // it can be the starting value but cannot be picked from the list again.
        countrySpinnerList.add(defaultCountryCode);

        // Each row adds its getKey() text as the shown name, whatever getValue() holds, so the
        // list is the default followed by the rows in database order. If the database also holds
        // the default name, that name appears twice, once hidden at position 0.
        for (KeyValue countryCode : countryList) {
            key = countryCode.getValue();
            String countryName = countryCode.getKey();

            if(key.trim().equals("")) {
                countrySpinnerList.add(countryName);
            } else {
                countrySpinnerList.add(countryName);
            }
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // The selected view is resized to the common font size. getDimension already
                // returns pixels, hence COMPLEX_UNIT_PX; the view is checked for null before it is
                // resized.
                TextView selectedText = (TextView) view;
                float textSize = getResources().getDimension(R.dimen.common_font_size) ;

                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, countrySpinnerList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // If this is the initial dummy entry, make it hidden
                if (position == 0) {
                    // A zero-height TextView set to GONE fills the slot for position 0, so the
                    // placeholder leaves no gap in the list.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Passing null instead of convertView stops a recycled zero-height view from
                    // being reused for a real row.
                    v = super.getDropDownView(position, null, parent);
                }

                // Hides the drop-down's scroll bar each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
    }

    /**
     * Builds the three-entry type spinner, with the hidden placeholder first, and keeps
     * propertyTypeCode in step with the selection.
     */
    public void setupPropertyTypeSpinner() {
        propertyTypes = new String[]{
                getResources().getString(R.string.txt_please_select),
                getResources().getString(R.string.txt_high_rise),
                getResources().getString(R.string.txt_landed)
        };

        neighbourhoodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Position 0, the placeholder, leaves propertyTypeCode unchanged. The create check
                // rejects position 0, so a save starts only while position 1 or 2 is selected.
                if(position==1){
                    propertyTypeCode="HIGHRISE";
                }else if(position==2){
                    propertyTypeCode="LANDED";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Uses the same hidden-placeholder drop-down as the country spinner, but with its own item
        // layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, propertyTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // If this is the initial dummy entry, make it hidden
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        neighbourhoodTypeSpinner.setAdapter(adapter);
    }

    /**
     * Launches the camera (method 1, code 4) or the gallery (method 2, code 5) without checking
     * permissions; every caller reaches it only after the needed permission has been confirmed.
     * Any other method value does nothing.
     */
    private void pickImage(int method) {
        if (method==1){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
            else
                file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 4);

            CommonUtilities.isWebViewOpen=true;
            CommonUtilities.isMenuOpen=true;

        }else if (method==2){
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent,5);

            CommonUtilities.isMenuOpen=true;
        }

    }

    /**
     * Bind views to their id
     */
    public void bindViews(View fragmentView) {
        // Looks up every view once and stores it in the fields that the listeners and result
        // handlers use.
        titleText                   =   (TextView) fragmentView.findViewById(R.id.tv_sn_fragment_name);
        backButton                  =   (ImageButton) fragmentView.findViewById(R.id.img_navigate_back);
        neighbourhoodTypeSpinner    =   (Spinner) fragmentView.findViewById(R.id.spin_neighbourhood_type);
        countrySpinner              =   (Spinner) fragmentView.findViewById(R.id.spin_country);
        createButton                =   (Button) fragmentView.findViewById(R.id.btn_create);
        nameEdit                    =   (EditText) fragmentView.findViewById(R.id.edt_neighbourhood_name);
        addressEdit                 =   (EditText) fragmentView.findViewById(R.id.edt_address);
        cityEdit                    =   (EditText) fragmentView.findViewById(R.id.edt_city);
        stateEdit                   =   (EditText) fragmentView.findViewById(R.id.edt_state);
        photoView                   =   (ImageView) fragmentView.findViewById(R.id.img_photo);
        visitorLayout               =   (LinearLayout) fragmentView.findViewById(R.id.ll_visitor);
        visitorScroll               =   (ScrollView) fragmentView.findViewById(R.id.sv_visitor);

        titleText.setText(getResources().getString(R.string.txt_visitor_add_neighbourhood));

        // The search text is carried into the name field only when the form was opened from the
        // search screen. fragmentFrom and searchInput are set in onCreate, which runs before this.
        if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            nameEdit.setText(searchInput);
        }

        // Both spinners are filled here, before setupListeners runs in onCreateView.
        setupPropertyTypeSpinner();
        populateCountrySpinner();
    }

    /**
     * Reads the permission preference file, the login session and the caller's arguments;
     * bindViews needs the arguments later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity a=getActivity();
        Context c= getActivity();
        // A private preference file that the launch methods share, to remember which permissions
        // have already been requested.
        permissionPrefs =  a.getSharedPreferences(
                "permissionStatus", Context.MODE_PRIVATE);


        session = new SessionManager(getActivity());

        // checkLogin runs only for a session that is already logged in.
        if (session.isLoggedIn()) {
            session.checkLogin();
            // Get user data from session
            String companyId = (String) session.getUserDetails().get("companyid");
        }

        Bundle bundle = getArguments();

        // When arguments are present, FRAGMENT_FROM must be present too, because its value is
        // compared right away.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                searchInput = bundle.getString("input_search");
                String fragmentBefore = bundle.getString("fragment_before");
            }
        }

        Log.d("VisitorAddNeighbourhoodFragment", "bundle: "+bundle);
    }

    /**
     * Inflates the form without attaching it to the container, since the fragment manager adds the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        final View fragmentView = paramLayoutInflater.inflate(R.layout.fragment_visitor_add_neighbourhood, paramViewGroup, false);

        // bindViews must come first, because setupListeners reads the views it stores.
        bindViews(fragmentView);
        setupListeners();

        return fragmentView;
    }

    /**
     * Handles the camera and gallery results and the return from the app settings screen. On
     * RESULT_OK, codes 1 and 4 read the captured file and codes 2 and 5 read the picked image, but
     * only 4 and 5 update the photo. Any other result goes to the else branch, where 101 and 103
     * reopen the camera or gallery if the permission is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 4:
                    File file;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    else
                        file = new File(Environment.getExternalStorageDirectory().toString());

                    // Searches the directory for temp.jpg, the name the camera wrote to. If no
                    // file matches, file stays the directory itself, decodeFile returns null, and
                    // the scaling below throws, which the outer catch logs.
                    for (File temp : file.listFiles()) {
                        if (temp.getName().equals("temp.jpg")) {
                            file = temp;
                            break;
                        }
                    }
                    try {
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        Bitmap captureBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
                                bitmapOptions);
                        // The bitmap is scaled to the image view's size, taken in pixels from
                        // dimension resources, so the aspect ratio follows those two values rather
                        // than the photo.
                        captureBitmap = Bitmap.createScaledBitmap(captureBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                        if(requestCode == 4){
                            photoView.setImageBitmap(captureBitmap);
                            photo = captureBitmap;
                        }

                        // A copy of the scaled photo is then saved to a fixed folder on shared
                        // external storage, named by the current time in milliseconds. The folder
                        // is not created here, so if it does not exist the write fails with
                        // FileNotFoundException, which is only logged.
                        String path = Environment.getExternalStorageDirectory() + File.separator + "ioicommunity" + File.separator + "default";

                        // temp.jpg is deleted after decoding, so each capture starts from a fresh
                        // file.
                        file.delete();
                        OutputStream fOutputStream = null;
                        File file2 = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                        try {
                            fOutputStream = new FileOutputStream(file2);
                            // The saved copy uses JPEG quality 85; the upload later compresses the
                            // in-memory bitmap again at 50.
                            captureBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);
                            fOutputStream.flush();
                            fOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                case 5:
                    // The chosen image's path is read from the media store's DATA column, then the
                    // image is decoded from that path and scaled to the image view's size.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap imageBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath), (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    Log.w("VisitorAddNeighbourhoodFragment", ""+filePath);
                    if(requestCode == 5) {
                        photoView.setImageBitmap(imageBitmap);
                        photo = imageBitmap;
                    }
                    break;
                default:
                    break;

            }
        } else {
            // Returns from the settings screen are checked only in this non-OK branch; 101 also
            // clears awaitingSettingsReturn before opening the camera.
            if(requestCode == 101 && ContextCompat.checkSelfPermission(getActivity(),permissions[0])==PackageManager.PERMISSION_GRANTED) {
                awaitingSettingsReturn=false;
                pickImage(1);
            } else if (requestCode == 103 && ContextCompat.checkSelfPermission(getActivity(),permissions[1])==PackageManager.PERMISSION_GRANTED) {
                pickImage(2);
            }
        }

    }

    /**
     * Hides the soft keyboard for the window that holds the given view; only the view's window
     * token is used, so any view in that window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a single-button dialog that cannot be cancelled. An empty message shows the success
     * icon with the invitation-sent text, and any other text shows the error icon with that text.
     * A null message throws inside the try, which is logged, and the dialog then shows with the
     * layout's defaults.
     */
    private void showMessageDialog(String message) {
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView textMessage = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        try {
            if (message.equals("")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                textMessage.setText(getResources().getString(R.string.txt_invitation_sent_successfully));
            } else {
                imgIcon.setImageResource(R.drawable.icn_error);
                textMessage.setText(message);
            }

        } catch (Exception e) {
            Log.e("VisitorAddNeighbourhoodFragment", ""+e.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Receives the answers to requests 100 (camera and storage) and 102 (storage). A full grant
     * opens the camera or gallery through pickImage; otherwise it explains again or shows a toast.
     */
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 100) {
            boolean permissionGiven = false;
            // Every result must be granted, and the loop stops at the first refusal. An empty
            // result array, as when the request is interrupted, leaves permissionGiven false.
            for (int i=0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionGiven = true;
                } else {
                    permissionGiven = false;
                    break;
                }
            }

            if (permissionGiven) {
                pickImage(1);
            } else {
                // The camera explanation is checked before storage, so when both were refused only
                // the camera dialog shows; its ALLOW asks for the camera alone, again with code
                // 100.
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),"android.permission.CAMERA")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleView);
                    builder.setMessage("This lets you use your camera inside of Homestead App");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Only the camera is requested here, so granting this single result
                            // passes the loop above and opens the camera.
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                }else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),"android.permission.WRITE_EXTERNAL_STORAGE")){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleView);
                    builder.setMessage("This lets Homestead App store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                }else{
                    // With no explanation due for either permission, only a toast is shown.
                    Toast.makeText(getActivity(),"Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }else if(requestCode == 102) {
            // Request 102 asks for storage alone, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                pickImage(2);

            } else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),"android.permission.WRITE_EXTERNAL_STORAGE")){

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                builder.setMessage("This lets Homestead App store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }else{
                Toast.makeText(getActivity(),"Unable to get Permission", Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * The following AsyncTask class is used to send the uploading file.
     *
     */
    private class UploadPhotoTask extends AsyncTask<Bitmap, Void, Void> {

        /**
         * Compresses the bitmap to JPEG at quality 50 in memory and posts it as a multipart part
         * named myLogo, with logoUrl as its file name, to upload_file.php on the app server. It
         * runs only after a save succeeded, so logoUrl holds the server's logo name; a null bitmap
         * returns at once. The response is only logged, and nothing is reported to the UI.
         */
        @Override
        protected Void doInBackground(Bitmap... params) {

            if (params[0] == null)
                return null;

            Bitmap bitmap = params[0];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            // The whole JPEG is held in a byte array and read back through a stream, because the
            // part is built from an InputStream.
            InputStream in = new ByteArrayInputStream(bos.toByteArray());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            String url = CommonUtilities.appServerUrl + "/upload_file.php";
            HttpPost httpPost = new HttpPost(url);
            MultipartEntity reqEntity = new MultipartEntity();

            reqEntity.addPart("myLogo", logoUrl, in);
            httpPost.setEntity(reqEntity);

            Log.i("VisitorAddNeighbourhoodFragment", "request " + httpPost.getRequestLine());
            HttpResponse response = null;
            // Network failures are caught and logged; response then stays null, and the status
            // line is not logged.
            try {
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                Log.i("VisitorAddNeighbourhoodFragment", "response " + response.getStatusLine().toString());
            }

            // Both in-memory streams are closed whether or not the request worked.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * These overrides only call the superclass; the upload shows no progress and no result.
         */
        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    // Saves the new neighbourhood details.
    private class SaveNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        /**
         * Creates the neighbourhood on the server in the background. The constructor copies the
         * form values into final fields, so the request uses the values present when create was
         * clicked.
         */
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String companyName;
        private final String propertyType;
        private final String companyAddress;
        private final String companyArea;
        private final String companyState;
        private final String companyCountry;
        private final String withLogo;

        /**
         * Arguments arrive in this order: sAction, name, property type code, address, city, state,
         * country and logo flag; the city is sent as sCompanyArea.
         */
        SaveNeighbourhoodTask(String action, String companyName, String propertyType, String companyAddress, String companyArea, String companyState, String companyCountry, String hasLogo) {
            this.action = action;
            this.companyName = companyName;
            this.propertyType = propertyType;
            this.companyAddress = companyAddress;
            this.companyArea = companyArea;
            this.companyState = companyState;
            this.companyCountry = companyCountry;
            this.withLogo = hasLogo;
        }

        /**
         * Shows the loading dialog on the UI thread before the request; onPostExecute hides it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Runs off the UI thread. It posts the form values and stores the success flag, the logo
         * name or the error text in fields for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Adding values to post.
            requestParams.add("sAction",action);
            requestParams.add("sCompanyName",companyName);
            requestParams.add("sPropertyType",propertyType);
            requestParams.add("sCompanyAddress",companyAddress);
            requestParams.add("sCompanyArea",companyArea);
            requestParams.add("sCompanyState",companyState);
            requestParams.add("sCompanyCountry",companyCountry);
            requestParams.add("sWithLogo",withLogo);

            // The reply map must contain "success". Its text becomes true only for "true" in any
            // letter case, and anything else counts as failure.
            response = client.post(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // On success, "data" is parsed as a JSON array and the Companylogo of its
                    // first object becomes logoUrl. If parsing fails, the failure is logged,
                    // logoUrl keeps its previous value, and success stays true.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject json = dataArray.getJSONObject(0);
                    logoUrl = json.getString("Companylogo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorAddNeighbourhoodFragment", "Fail to catch json data. ");
                }
            } else {
                // Get the error message.
                Log.e("VisitorAddNeighbourhoodFragment", "Couldn't get any data from the url");
                // On failure, the "error" text is kept for the message dialog.
                errorMessage = response.get("error").toString();
            }

            return null;
        }

        /**
         * Back on the UI thread, hides the progress dialog. On success it starts the photo upload,
         * if there is a photo, and shows the success dialog; on failure it shows the server's
         * error text.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            if (success) {
                try {
                    // Integer division turns milliseconds into whole seconds; for example, 1234567
                    // ms gives 1234, stored as "1234".
                    Long tsLong = System.currentTimeMillis() / 1000;
                    timestamp = tsLong.toString();

                    if (photo != null) {
                        // The upload starts only here, after doInBackground has set logoUrl, so
                        // the upload carries the name the server returned.
                        new UploadPhotoTask().execute(photo);
                    }

                    showSuccessDialog();
                } catch (Exception e) {
                    Log.e("VisitorAddNeighbourhoodFragment", "Fail to save photo. Error:"+e.getMessage());
                }
            } else {
                // Show dialog message.
                showMessageDialog(errorMessage);
            }
        }
    }
}
