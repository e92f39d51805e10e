/*
 * Lets a signed-in user edit their name, mobile number, gender, nationality, ID or licence number
 * and profile photo, then posts the changes to a web service. onCreate reads the stored session
 * and the arguments bundle into fields, onCreateView binds and fills the form, and the photo
 * dialog goes through runtime permission prompts to the camera or gallery, whose result
 * onActivityResult decodes, scales and shows. Saving reads the form, checks connectivity and runs
 * UpdateProfileTask, which sends a multipart request, rebuilds the session and shows a success
 * dialog that leads back to the profile screen. Integer request codes tie each launch to its
 * callback: 1 camera, 2 gallery, 100 and 102 permission prompts, 101 and 103 app settings.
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
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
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
import java.util.Locale;

import org.json.JSONObject;

public class UserEditProfileFragment extends Fragment {

    /**
     * Session values read in onCreate; these fields, together with unitNo, unitId, accountsInfo
     * and accountCount, are handed back to createSession after a save so the rebuilt session keeps
     * them, and token also authorises the update request.
     */
    private String token;
    private String userType;
    private String companyId;
    private String cloudCompanyId;
    private String companyName;
    private String companyLogo;
    private String companyType;
    private String companyPropertyType;
    private String condoId;
    private String userId;
    private String profileId;
    private String unitId = "";
    /**
     * Values taken from the arguments bundle; bindViews puts them into the form, and userPhoto is
     * the photo restored when the user picks no new one.
     */
    private String userName;
    private String userMobile;
    private String userGender;
    private String userNationality;
    private String userIdLicense;
    private String userPhoto;
    private String unitNo = "";
    private String accountsInfo = "";
    private String accountCount;
    /**
     * Read from the form when Save is pressed; inputName and inputGender also go into the rebuilt
     * session.
     */
    private String inputName;
    private String inputEmail;
    private String inputMobile;
    private String inputGender;
    private String inputNationality;
    private String inputIdLicense;
    private String userEmail;
    /**
     * Sent as the sAction field of the update request.
     */
    private String updateAction = "updtUser2";
    private ImageButton backButton;
    private Button saveButton;
    private ImageView photoView;
    private ImageView cameraIcon;
    private EditText nameInput;
    private EditText emailInput;
    private EditText mobileInput;
    private EditText idLicenseInput;
    private TextView titleView;
    private Spinner genderSpinner;
    private SearchableSpinner nationalitySpinner;
    private ProgressBar progressBar;
    private AlertDialog successDialog;
    /**
     * Converted copy of the chosen photo made for upload; it is deleted and reset to null once the
     * server reports success.
     */
    private File convertedPhotoFile = null;
    /**
     * Whole seconds since the epoch at the moment Save is pressed, kept as a string.
     */
    private String requestTimestamp;
    /**
     * Local path of the photo picked on this screen, empty until one is picked, and an empty value
     * sends no photo part. After a successful upload it holds the server's "photo" value, and
     * onPostExecute resets it to userPhoto when no photo was picked.
     */
    private String photoPath = "";
    /**
     * Set only after a camera or gallery image has been decoded and shown.
     */
    private boolean photoChanged = false;
    private SessionManager userSession;
    /**
     * Private preferences keyed by permission name; a true value records that the permission was
     * requested before, which decides whether the pickers offer the app settings screen instead of
     * a new request.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Index 0 is the camera and index 1 is storage; every check below depends on this order.
     */
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * One request object shared by every UpdateProfileTask this fragment starts, filled on the
     * task's background thread.
     */
    MultipartParams apiRequest = new MultipartParams();

    CountryCodePicker countryCodePicker;

    /**
     * Results of the last update request, written by UpdateProfileTask on its background thread.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;
    JSONObject responseData;

    /**
     * Builds a non-cancellable confirmation from the dialog_action_success layout, so only its OK
     * button closes it, and OK then runs goBack to refresh and leave the screen.
     */
    private void showSuccessDialog() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final Button okButton = dialogView.findViewById(R.id.btn_ok);
        final TextView tvMsg = dialogView.findViewById(R.id.tv_msg);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);

        // A failure to load the message only logs; the dialog still shows with whatever text the
        // layout already holds.
        try {

            tvMsg.setText(getResources().getString(R.string.txt_update_successful));

        } catch (Exception e) {

            Log.e("UserEditProfileFragment", "" + e.getMessage());

        }

        successDialog = dialogBuilder.create();
        // A transparent window background leaves the inflated layout's own drawing as the only
        // visible frame.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The OK listener is attached just after show; clicks arrive through the main thread's
        // event loop after this method returns, so the listener is already in place.
        successDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {

                successDialog.dismiss();

                goBack();

            }
        });
    }

    /**
     * Offers camera, gallery or cancel. The tapped entry is found by comparing its label with the
     * same string resources rather than by index, so the three labels must stay distinct.
     */
    private void showPhotoOptionsDialog(){

        final CharSequence[] items = {

                getResources().getString(R.string.txt_take_photo),

                getResources().getString(R.string.txt_choose_from_gallery),

                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int item) {

                // Each branch re-reads the resource string, so the comparison follows the current
                // locale's labels.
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
     * After the user chose APP SETTINGS from takePhoto, openedSettings is true; if camera
     * permission is now granted the camera opens. onActivityResult clears the flag when it already
     * launched the camera for code 101, and it is delivered before onResume, so that case opens
     * the camera once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Returning from the app settings screen with the camera permission granted
        if (openedSettings && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            launchPhotoSource(1);
        }
    }

    /**
     * Wires the photo, back and save buttons; onCreateView calls it after bindViews, since every
     * listener uses a view that bindViews found.
     */
    public void setupListeners() {

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showPhotoOptionsDialog();

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Back leaves without asking the profile screen to reload, unlike goBack after a
                // save.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Save reads every field at click time, so edits made since the last spinner event are
        // included.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                inputName = nameInput.getText().toString();
                inputEmail = emailInput.getText().toString();
                inputMobile = mobileInput.getText().toString();

                // The picker's code with its plus sign is put in front of the typed number, so
                // "+60" and "123456789" give "+60123456789"; if the picker throws, the number is
                // sent as typed.
                try {

                    String code = countryCodePicker.getSelectedCountryCodeWithPlus();
                    inputMobile = code + inputMobile;

                } catch (Exception e) {

                    Log.e("UserEditProfileFragment", "Error :" + e.getMessage());
                }

                // Position 0 holds the preselected nationality, so an untouched spinner submits
                // the current or default value.
                inputNationality = nationalitySpinner.getSelectedItem().toString();
                inputIdLicense = idLicenseInput.getText().toString();

                // Gender follows the spinner position as loadGenders fills it: 0 is male and any
                // other position is female.
                if (genderSpinner.getSelectedItemPosition() == 0) {

                    inputGender = "M";

                } else {

                    inputGender = "F";

                }

                Bitmap photoBitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();

                // Integer division turns milliseconds into whole seconds, so 1234567 ms becomes
                // "1234".
                Long timestampMillis = System.currentTimeMillis() / 1000;

                requestTimestamp = timestampMillis.toString();

                // The current photoPath is passed, so an empty string means the request carries no
                // photo part.
                submitProfile(updateAction, token, inputName,
                        inputMobile, inputGender, inputNationality,
                        inputIdLicense, photoPath);
            }
        });
    }

    /**
     * Asks the profile screen's current instance, when there is one, to reload, then pops this
     * fragment off the back stack.
     */
    public void goBack() {

        if (UserProfileFragment.getInstance() != null) {

            UserProfileFragment.getInstance().loadProfile(false);

        }
        getActivity().getSupportFragmentManager().popBackStack();

    }

    /**
     * Names the camera's output file; onActivityResult rebuilds the same name to find the picture,
     * so it must not change between launching the camera and receiving its result.
     */
    String photoTimestamp = "";

    /**
     * Builds the capture intent first and launches it only when both camera and storage are
     * granted; otherwise it chooses between a rationale dialog, an app settings dialog and a plain
     * system request.
     */
    public void takePhoto() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        // Fourteen digits from year to second, so the file is named img_ followed by 14 digits and
        // .jpg; two captures within the same second share a name.
        photoTimestamp = sdf.format(calendar.getTimeInMillis());

        File dir = null;
        // From API 30 the file goes into the app's own Pictures directory; below that it goes to
        // the root of shared external storage. onActivityResult picks the directory by the same
        // test.
        if (Build.VERSION.SDK_INT >= 30) {
            dir = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }


        // FileProvider issues a content URI only when this authority matches a provider declared
        // in the app manifest and the file lies inside its configured paths; otherwise it throws.
        Uri output = FileProvider.getUriForFile(
                getActivity(),
                "com.ixririx.ioicommunity.provider", dir);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);


        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {

            // Request code 1 sends the result to the camera branch of onActivityResult.
            startActivityForResult(cameraIntent, 1);

            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        } else {

            // A rationale is shown when the system reports that either permission was denied
            // before without "don't ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                String permissionDenied = "";

                // The message and the later toast text are chosen by testing each permission's
                // rationale flag in turn; the final branch names both permissions.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                    permissionAlert.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                            "This lets Resident Portal storage and access information like " +
                            "photos on your phone and its SD card."));
                    permissionDenied = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                    permissionAlert.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Resident Portal<br/>"));

                    permissionDenied = "You denied camera access";
                } else {

                    permissionAlert.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Resident Portal<br/>" +
                            "<b>Storage</b><br/>" +
                            "This lets Resident Portal storage and access information like " +
                            "photos on your phone and its SD card."));

                    permissionDenied = "You denied camera and storage access";
                }

                permissionAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        // ALLOW asks for both permissions again under code 100, which
                        // onRequestPermissionsResult handles.
                        requestPermissions(permissions, 100);


                    }
                });

                // Copied into an effectively final local so the anonymous listener can capture it.
                String finalPermissionDenied = permissionDenied;
                permissionAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), finalPermissionDenied, Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else if (permissionPrefs.getBoolean(permissions[0], false)) {

                // Reached when neither permission wants a rationale but the preference shows the
                // camera was asked for before; the settings screen is the remaining route.
                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                permissionAlert.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                        "This lets you use your camera inside of Resident Portal<br/>" +
                        "<b>Storage</b><br/>" +
                        "This lets Resident Portal storage and access information like " +
                        "photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate " +
                        "Camera, Storage under the Permissions menu."));

                permissionAlert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        // Marks the trip to settings so onResume can open the camera on return.
                        openedSettings = true;

                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        settingsIntent.setData(uri);
                        // Code 101 is handled in onActivityResult outside its RESULT_OK branch.
                        startActivityForResult(settingsIntent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                permissionAlert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else {
                // First request: a plain system prompt under code 100.
                requestPermissions(permissions, 100);
            }

            // Written after any of the three branches, so the next call with no rationale lands in
            // the settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();

            editor.putBoolean(permissions[0], true);
            editor.commit();

        }


    }

    /**
     * Same flow as takePhoto but for storage alone, using code 102 for requests and 103 for the
     * settings screen; with storage already granted the picker opens directly under code 2.
     */
    public void pickFromGallery() {

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore
                .Images.Media.EXTERNAL_CONTENT_URI);

        if(ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                == PackageManager.PERMISSION_GRANTED) {

            // Code 2 sends the result to the gallery branch of onActivityResult.
            startActivityForResult(galleryIntent, 2);

            CommonUtilities.isMenuOpen = true;

        } else {

            // Storage was refused before without "don't ask again", so a rationale comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                permissionAlert.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets Resident Portal storage and access information like " +
                        "photos on your phone and its SD card."));

                permissionAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });

                permissionAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else if (permissionPrefs.getBoolean(permissions[1], false)) {

                // Storage was asked for before and no rationale is wanted, so only the settings
                // screen is offered.
                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                permissionAlert.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets Resident Portal storage and access information like " +
                        "photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate " +
                        "Storage under the Permissions menu."));

                permissionAlert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        settingsIntent.setData(uri);
                        // No flag is set here, unlike the camera path; code 103 in
                        // onActivityResult is the only route back to the gallery.
                        startActivityForResult(settingsIntent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                permissionAlert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // As in takePhoto, records the request so later calls reach the settings branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();

            editor.putBoolean(permissions[1], true);
            editor.commit();

        }
    }

    /**
     * Builds the nationality list from the database with the user's current value, or "Malaysian"
     * when it is empty, forced to the front. userNationality must be non-null, since it is
     * dereferenced before any check.
     */
    public void loadNationalities() {

        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
        List<KeyValue> nationalities = dbhelper.getNationalities();

        List<String> countries = new ArrayList<>();

        if (userNationality.equalsIgnoreCase("") || userNationality.isEmpty()) {

            countries.add("Malaysian");
        } else {

            countries.add(userNationality);

        }

        // Each entry adds its key, or its value when the key is blank.
        for (KeyValue nationality : nationalities) {

            String keyName = nationality.getKey();
            String keyValue = nationality.getValue();

            if (keyName.trim().equals("")) {

                countries.add(keyValue);

            } else {

                countries.add(keyName);
            }
        }

        // Remove duplicate entries
        for (int i = 0; i < countries.size(); i++) {

            // Later copies of each entry are removed, and j steps back after a removal so the
            // element that shifted into slot j is still compared; the first copy always survives,
            // keeping the preselected value at index 0. For ["Malaysian", "Malaysian", "Thai"] the
            // second entry goes and ["Malaysian", "Thai"] remains.
            for (int j = i + 1; j < countries.size(); j++) {

                if (countries.get(i).equals(countries.get(j))) {

                    countries.remove(j);
                    j--;

                }

            }

        }

        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override

            public void onItemSelected(AdapterView<?> adapterView, final View view, int i, long l) {

                // The selected view is resized to the shared font dimension; getDimension returns
                // pixels, hence COMPLEX_UNIT_PX, and the null check covers a callback that
                // delivers no view.
                TextView selectedText = (TextView) view;

                float textSize = getResources().getDimension(R.dimen.common_font_size);

                if (selectedText != null) {

                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                }
            }

            @Override

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // No selection is set afterwards, so the spinner shows position 0, the preselected
        // nationality.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item2, countries) {

            @Override
            public View getDropDownView(int position, View convertView, final ViewGroup parent) {
                View itemView;

                // The first entry is the preselected nationality and is hidden from the list
                if (position == 0) {

                    // A zero-height, gone view keeps position 0 as the closed spinner's value
                    // while leaving it out of the open list.
                    TextView tv = new TextView(getContext());
                    itemView = tv;

                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);

                } else {

                    // convertView is passed as null, so rows are never recycled; a hidden
                    // position-0 view therefore cannot be reused as a visible row.
                    itemView = super.getDropDownView(position, null, parent);

                }

                parent.setVerticalScrollBarEnabled(false);
                return itemView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(adapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    private String[] genderOptions = null;

    /**
     * Fills the gender spinner with male at 0 and female at 1 and selects the entry matching
     * userGender, which must be non-null; any value other than M or F, in either case, leaves the
     * first entry selected.
     */
    public void loadGenders() {

        genderOptions = new String[2];

        genderOptions[0] = getString(R.string.txt_male);
        genderOptions[1] = getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override

            public void onItemSelected(AdapterView<?> adapterView, final View view, int i, long l) {

                // Override textview size
                final TextView selectedText = (TextView) view;
                float textSize = getResources().getDimension(R.dimen.common_font_size);

                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                // Keeps userGender in step with the spinner, using the same M and F codes the save
                // handler derives from the position.
                if (i == 0) {

                    userGender = "M";

                } else if (i == 1) {

                    userGender = "F";

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item2,
                genderOptions) {
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);

        // Setting the selection fires the listener above, which writes userGender back with the
        // same code.
        if (userGender.equalsIgnoreCase("M")) {

            genderSpinner.setSelection(0);

        } else if (userGender.equalsIgnoreCase("F")) {

            genderSpinner.setSelection(1);

        }
    }

    /**
     * Set when the camera's app settings dialog sends the user to settings; onResume reads it, and
     * onActivityResult clears it before launching the camera for code 101.
     */
    private boolean openedSettings = false;
    /**
     * Launches the camera for 1 or the gallery for 2 with no permission check, so callers must
     * already hold the grant; any other code does nothing. The camera branch repeats takePhoto's
     * naming and directory choice so onActivityResult can find the picture.
     */
    private void launchPhotoSource(int code){

        if(code == 1){

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            photoTimestamp = sdf.format(calendar.getTimeInMillis());

            File dir = null;
            if (Build.VERSION.SDK_INT >= 30) {
                dir = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
            } else {
                dir = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            }


            Uri output = FileProvider.getUriForFile(
                    getActivity(),
                    "com.ixririx.ioicommunity.provider", dir);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);

            startActivityForResult(cameraIntent, 1);

            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        } else if(code == 2){

            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore
                    .Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(galleryIntent, 2);

            CommonUtilities.isMenuOpen = true;

        }
    }

    /**
     * Uses the clicked view's window token, so the keyboard closes for that whole window.
     */
    public void hideKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Loads the session and the arguments before any view exists, because bindViews and both
     * spinner loaders read these fields. The arguments bundle must be present; a key missing from
     * it leaves the field at its previous value, which is null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored with the activity's preferences, so the asked-before flags outlast this fragment
        // instance.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",
                getActivity().MODE_PRIVATE);

        userSession = new SessionManager(getActivity().getApplicationContext());
        userSession.loadSession();

        HashMap<String, String> user = userSession.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        companyId = user.get("companyid");
        cloudCompanyId = user.get("cloudcompanyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        condoId = user.get("condoid");
        userId = user.get("userid");
        companyType = user.get("companytype");
        companyPropertyType = user.get("companypropertytype");
        String sessionPhoto = user.get("userphoto");
        accountsInfo = user.get("useraccountsinfo");
        accountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        // Each getString falls back to the field's current value, so only keys present in the
        // bundle replace it.
        Bundle extras = getArguments();
        userName = extras.getString("userName", userName);
        userEmail = extras.getString("userEmail", userEmail);
        userMobile = extras.getString("userMobile", userMobile);
        userPhoto = extras.getString("userPhoto", userPhoto);
        userGender = extras.getString("userGender", userGender);
        userNationality = extras.getString("userNationality", userNationality);
        userIdLicense = extras.getString("userIdLicense", userIdLicense);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_my_profile_edit, container, false);
        // bindViews must run before setupListeners, which attaches listeners to the views
        // bindViews finds.
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Photo results are handled only with RESULT_OK; the settings returns for codes 101 and 103
     * are checked only when the result is anything else.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {


                // The capture returns no data, so the picture is found by scanning the directory
                // takePhoto wrote to for the name rebuilt from photoTimestamp; when no file
                // matches, photoFile remains the directory itself.
                File photoFile = null;
                if (Build.VERSION.SDK_INT >= 30) {
                    photoFile = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    photoFile = new File(Environment.getExternalStorageDirectory().toString());
                }
                for (File f : photoFile.listFiles()) {
                    if (f.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        photoFile = f;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                    // After rotation the bitmap is scaled to a fifth of each side for display, so
                    // a 4000 by 3000 capture shows as 800 by 600.
                    yourSelectedImage = ImageUtils.rotateIfRequired(photoFile.getAbsolutePath(), yourSelectedImage);
                    // Scale bitmap down...
                    yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, (int) (yourSelectedImage.getWidth() * 0.2), (int) (yourSelectedImage.getHeight() * 0.2), true);
                    photoView.setImageBitmap(yourSelectedImage);
                    // The file path, not the scaled bitmap, is what UpdateProfileTask converts and
                    // uploads.
                    photoPath = photoFile.getAbsolutePath();
                    photoChanged = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {

                try {
                    // The gallery returns a content URI; its DATA column gives a file path that
                    // decodeFile and the upload can read.
                    Uri chosenImageUri = data.getData();

                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(chosenImageUri,
                            filePath, null, null, null);
                    cursor.moveToFirst();
                    String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    cursor.close();
                    // Get selected photo to bitmap...
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(imagePath, options);

                    yourSelectedImage = ImageUtils.rotateIfRequired(imagePath, yourSelectedImage);

                    // Shrunk to 80 percent per side, so 1000 by 800 becomes 800 by 640; the int
                    // cast truncates, so a width of 999 gives 799.
                    int photoWidth = (int) (yourSelectedImage.getWidth() * 0.8);
                    int photoHeight = (int) (yourSelectedImage.getHeight() * 0.8);

                    yourSelectedImage = Bitmap.createScaledBitmap(yourSelectedImage, photoWidth, photoHeight, true);

                    photoView.setImageBitmap(yourSelectedImage);

                    photoPath = imagePath;
                    photoChanged = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (requestCode == 101) {

            // Returning from settings opened by takePhoto: with the camera now granted, the flag
            // is cleared first so onResume does not launch the camera a second time.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    permissions[0]) == PackageManager.PERMISSION_GRANTED) {

                openedSettings = false;
                launchPhotoSource(1);
            }
        } else if (requestCode == 103) {

            // Returning from settings opened by pickFromGallery: the gallery opens only if storage
            // is now granted.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                    == PackageManager.PERMISSION_GRANTED) {

                launchPhotoSource(2);
            }
        }
    }

    /**
     * Finds every view, fills the form from the arguments, starts the photo load and both spinner
     * loaders, and shows a progress dialog for a fixed second.
     */
    private void bindViews(View view) {

        nameInput = view.findViewById(R.id.edt_name);
        emailInput = view.findViewById(R.id.edt_email);
        mobileInput = view.findViewById(R.id.edt_mobile);
        photoView = view.findViewById(R.id.img_photo);
        cameraIcon = view.findViewById(R.id.camera_icon);
        backButton = view.findViewById(R.id.toolbar_back_btn);
        titleView = view.findViewById(R.id.toolbar_title);
        genderSpinner = view.findViewById(R.id.spin_gender);
        saveButton = view.findViewById(R.id.btn_save);
        nationalitySpinner = view.findViewById(R.id.spin_nationality);
        idLicenseInput = view.findViewById(R.id.edt_id_license);
        progressBar = view.findViewById(R.id.pBar);

        countryCodePicker = view.findViewById(R.id.ccp);
        countryCodePicker.setTypeFace(Typeface.SERIF, Typeface.NORMAL);

        // Links the mobile field to the picker, which setFullNumber further down relies on.
        countryCodePicker.registerCarrierNumberEditText(mobileInput);

        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        titleView.setText(getResources().getString(R.string.txt_action_edit));
        nameInput.setText(userName);
        emailInput.setText(userEmail);
        mobileInput.setText(userMobile);
        idLicenseInput.setText(userIdLicense);

        // Load profile photo
        new ProfilePhotoTask(userPhoto, userGender, progressBar, photoView, cameraIcon, userType).execute();

        // Both loaders dereference userGender and userNationality, so onCreate must have left them
        // non-null.
        loadGenders();
        loadNationalities();

        // Mobile No (Country code preselect)
        countryCodePicker.setFullNumber(mobileInput.getText().toString());

        // The progress dialog is dismissed after a fixed 1000 ms, however far the photo load has
        // got.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * Handles code 100, sent for camera plus storage or for the camera alone from the retry
     * dialog, and code 102 for storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {

            // Ends true only when every entry is granted; an empty result array, which the system
            // delivers when a request is interrupted, leaves it false.
            boolean cameraRPermissions = false;

            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    cameraRPermissions = false;
                    break;

                }
                cameraRPermissions = true;

            }

            if (cameraRPermissions) {

                launchPhotoSource(1);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                // The camera still has a rationale to show, so the user is offered a request for
                // the camera alone under code 100.
                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                permissionAlert.setMessage("This lets you use your camera inside of Resident Portal");

                permissionAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        requestPermissions(new String[]{
                                Manifest.permission.CAMERA}, 100);


                    }
                });

                permissionAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Storage still has a rationale; its retry uses code 102, so a grant there opens
                // the gallery through launchPhotoSource(2).
                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                permissionAlert.setMessage("This lets Resident Portal store and access information like " +
                        "photos on your phone and its SD card.");

                permissionAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);


                    }
                });

                permissionAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else {

                // Neither permission was granted and neither has a rationale left to show.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();

            }

        } else if (requestCode == 102) {

            // Only the first result is checked, matching the single storage permission requested
            // under 102.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                launchPhotoSource(2);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());

                TextView titleText = new TextView(getActivity());
                titleText.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleText.setTextSize(18);

                int p = 60;
                titleText.setPadding(p, 50, 0, 0);

                permissionAlert.setCustomTitle(titleText);

                permissionAlert.setMessage("This lets Resident Portal store and access information like " +
                        "photos on your phone and its SD card.");

                permissionAlert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);


                    }
                });

                permissionAlert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });

                permissionAlert.show();

            } else {

                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * Checks the network, then whether the host answers, before starting UpdateProfileTask; on
     * either failure it dismisses any progress dialog and shows the matching message.
     * isLoggedInFlag is cleared only when the task actually starts.
     */
    public void submitProfile(String action, String sToken, String name,
                              String mobileNo, String gender, String nationality,
                              String idLicense, String photoPath) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new UpdateProfileTask(action, sToken, name, mobileNo, gender, nationality, idLicense, photoPath).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);

            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Sends the profile update off the main thread: onPreExecute shows a progress dialog,
     * doInBackground fills and sends the multipart request, and onPostExecute rebuilds the session
     * and shows the success dialog.
     */
    private class UpdateProfileTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String name;
        private final String nationality;
        private final String mobile;
        private final String gender;
        private final String identityNo;
        private final String photoPath;

        /**
         * Values are captured at construction, so edits to the form after Save do not change the
         * request in flight.
         */
        UpdateProfileTask(String action, String aToken, String aUserName, String aUserMobileNo, String aUserGender, String aNationality, String aUserIdNo, String aPhotoPath) {

            this.action = action;
            this.token = aToken;
            this.name = aUserName;
            this.nationality = aNationality;
            this.mobile = aUserMobileNo;
            this.gender = aUserGender;
            this.identityNo = aUserIdNo;
            this.photoPath = aPhotoPath;
        }

        /**
         * Runs on a worker thread; the fragment fields it writes (responseMap, requestSucceeded,
         * responseData, photoPath, convertedPhotoFile) are read by onPostExecute, which the
         * framework runs after this returns.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sName", name);
            apiRequest.putString("sNationality", nationality);
            apiRequest.putString("sMobile", mobile);
            apiRequest.putString("sGender", gender);
            apiRequest.putString("sIdentityNo", identityNo);

            // Profile Photo exist
            if (!TextUtils.isEmpty(photoPath)) {

                // A photo that cannot be opened only prints the error; the request still goes out
                // without photo1.
                try {
                    convertedPhotoFile = ImageUtils2.convertImageFile(getActivity(), photoPath);
                    apiRequest.putFile("photo1", convertedPhotoFile);
                    Log.d("convertProfileImage", "Successful");

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }

            responseMap = apiClient.send(apiRequest);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // success value counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {

                try {

                    // On success the "data" object's "photo" entry replaces the fragment's
                    // photoPath, so the rebuilt session stores the server's value, and the
                    // converted upload file is deleted. A parse error is printed and leaves
                    // photoPath as it was.
                    responseData = new JSONObject(responseMap.get("data").toString());

                    UserEditProfileFragment.this.photoPath = responseData.get("photo").toString();

                    if (convertedPhotoFile != null) {

                        ImageUtils2.deleteFile(convertedPhotoFile);
                        convertedPhotoFile = null;
                        Log.d("UserEditProfileFragment", "convertedPhoto cleared");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before the background work starts.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // With no new photo, photoPath is reset to the photo passed in, so the session keeps
            // the existing picture.
            if (!photoChanged){

                UserEditProfileFragment.this.photoPath = userPhoto;
                Log.d("save_photo", UserEditProfileFragment.this.photoPath);

            }

            // Clearing and recreating the session replaces the stored name, gender and photo with
            // this save's values; every other argument is the value read in onCreate.
            userSession.clearSession();

            userSession.createSession(UserEditProfileFragment.this.token, userId, companyId, cloudCompanyId, companyType,
                    companyPropertyType, userType, inputName, inputGender, userIdLicense,
                    companyName, condoId, companyLogo, UserEditProfileFragment.this.photoPath, accountsInfo,
                    accountCount, unitNo, unitId, profileId);

            // OK on this dialog runs goBack, which reloads the profile screen and leaves this one.
            showSuccessDialog();

        }
    }
}
