/*
 * Edits a neighbourhood's profile. The arguments bundle and the stored session fill the fields in
 * onCreate. bindViews puts those fields into the inputs, spinners and operation-hour rows, then
 * wires the listeners, and the save button validates the form and runs UpdateTask to post it as a
 * multipart request. Taking or picking a logo goes through permission checks, explanation dialogs
 * and app-settings round trips whose request codes meet again in onActivityResult and
 * onRequestPermissionsResult. The chosen image path, the hour JSON from the editor and the session
 * values wait in fields until a save reads them. After each send the session is rebuilt with the
 * new name and logo, and the user is taken to a fresh NeighbourhoodFragment.
 */
package app.admin.booking;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.NeighbourhoodFragment;
import c.j.a.model.KeyValue;
import c.j.a.model.NamePair;
import c.j.a.model.OperationHour;

import com.google.android.material.textfield.TextInputEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.activity.OperationHourEditActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.BitmapDownloadTask;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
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

import org.json.JSONObject;

/**
 * Each input has a matching String field. onCreate fills the fields, bindViews copies them into
 * the views, and the save listener copies the views back into the fields before sending. So the
 * fields hold the loaded values until save is pressed, and the typed values after that.
 */
public class EditNeighbourhoodFragment extends Fragment {

    private TextView hostNameText;
    private ImageView backButton;

    /**
     * Company inputs. Their text reaches the string fields below only when save is pressed, so
     * anything read from those fields earlier is still the loaded value.
     */
    private TextInputEditText companyNameInput, companyWebsiteInput, companyTelephoneInput, companyAddressInput, companyEmailInput, companyCityInput, companyPostcodeInput, companyStateInput;
    private TextInputEditText companyUnitNoInput, companyFacebookInput;
    private SearchableSpinner companyCountrySpinner, timezoneSpinner;
    private Button saveButton;
    /**
     * logoImage and setLogoImage always show the same logo: both are set together on load and
     * again whenever a new photo or gallery image is loaded.
     */
    private ImageView logoImage;
    private CircleImageView setLogoImage;
    private Switch facilitySwitch, managementSwitch;
    private LinearLayout managementInfoLayout, operationHoursLayout,operationHourTextLayout, mainLayout, scrollChildLayout;

    /**
     * Management inputs, shown only while managementSwitch is on. bindViews binds them after the
     * logo block but before it fills them and before setupListeners refers to them.
     */
    private TextInputEditText managementNameInput, managementTelephoneInput, managementRegNoInput, managementEmailInput, managementAddressInput, managementAreaInput, managementPostcodeInput, managementStateInput;
    private SearchableSpinner managementCountrySpinner;
    private CountryCodePicker companyCodePicker, managementCodePicker;
    private ImageView addOperationHourButton;

    /**
     * Remembers, keyed by permission name, whether that permission has been requested before.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user refuses for good, and this flag tells those two cases apart so the app-settings dialog
     * is shown only for the second.
     */
    private SharedPreferences permissionPrefs;

    private SessionManager session;
    /**
     * Kept as a field so the OK button's listener, which is attached after the dialog is created,
     * can dismiss it.
     */
    private android.app.AlertDialog successDialog;

    /**
     * Passed to UpdateTask and sent as the sAction request parameter.
     */
    private String action = "updtNeighbourhoodInfo";

    /**
     * Session values copied in onCreate. The token is also sent with the request, but the rest are
     * only read back when onPostExecute recreates the session after a save.
     */
    private String token = "";

    private String userType = "";

    private String userId = "";

    private String companyId = "";

    private String cloudCompanyId = "";

    private String condoId = "";

    private String userName = "";

    private String userGender = "";

    private String userIdLicense = "";

    private String companyType = "";

    private String userPhoto = "";

    private String userAccountsInfo = "";

    private String userAccountCount = "";

    private String unitNo = "";

    private String unitId = "";

    private String profileId = "";

    /**
     * A single parameter set for the fragment, filled by UpdateTask on its worker thread.
     * response, responseData and success are written only in doInBackground.
     */
    MultipartParams requestParams = new MultipartParams();
    HashMap<String, Object> response;
    JSONObject responseData;
    Boolean success;

    /**
     * Profile values. They are loaded from the arguments bundle in onCreate, shown by bindViews
     * and overwritten from the inputs on each save press. The empty defaults mean a bundle without
     * a key leaves the value empty rather than null.
     */
    private String companyName = "";

    private String companyWebsite = "";

    private String companyTelephone = "";

    private String companyAddress = "";

    private String companyEmail = "";

    private String companyCity = "";

    private String companyPostcode = "";

    private String companyState = "";

    private String companyCountry = "";

    private String propertyType = "";

    private String companyLogo = "";

    private String companyFacebook = "";

    private String companyTotalUnit = "";

    private String hasFacility = "";

    private String hasManagement = "";

    /**
     * Unlike the company values, the management values start as null. The bundle must carry
     * ManagementTelephone and ManagementCountry, because bindViews and
     * setupManagementCountrySpinner call methods on them directly.
     */
    private String managementName;

    private String managementEmail;

    private String managementTelephone;

    private String managementRegNo;

    private String managementAddress;

    private String managementArea;

    private String managementPostcode;

    private String managementState;

    private String managementCountry;

    /**
     * Saved zone name. When it is non-empty, setupTimezoneSpinner lists it first so the spinner
     * opens on it.
     */
    private String timeZone = "";

    /**
     * Names the camera output file img_<stamp>.jpg. onActivityResult finds the captured file by
     * rebuilding that name, so the stamp must not change between launching the camera and handling
     * its result.
     */
    private String photoTimestamp = "";

    /**
     * JSON strings returned by OperationHourEditActivity under request code 104 and sent unchanged
     * as arrOperationHour and arrDeleteOperationHourId. Both stay null until the editor returns
     * with RESULT_OK.
     */
    private String operationHoursJson, deletedOperationHoursJson;

    /**
     * Holds a local file path once a photo is taken or picked, and UpdateTask uploads that file as
     * photo1 when the path is non-empty. A successful save replaces it with the server's
     * neighbourhoodLogo. When no new image was chosen, onPostExecute sets it to companyLogo before
     * storing it in the session.
     */
    private String logoUrl = "";

    /**
     * Set once a new image is shown in the logo views. It decides whether onPostExecute keeps
     * logoUrl or falls back to the logo passed in the arguments.
     */
    private boolean logoChanged = false;

    /**
     * Shared ImageLoader instance, used only to load a saved logo URL into the round preview.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set when the user is sent to app settings from the camera permission dialog. onResume then
     * starts the camera once CAMERA is granted. Only the request-code 101 result clears it, and
     * only when the permission is granted.
     */
    private boolean awaitingSettingsPermission = false;

    private boolean firstManagementToggle = true;

    /**
     * operationHours comes from the arguments and is what the hour editor is opened with.
     * operationHoursForDisplay is the list the editor returns, and it is used only to rebuild the
     * visible rows.
     */
    private ArrayList<OperationHour> operationHours,operationHoursForDisplay;

    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The permission code refers to them
     * by index, and the same strings are the keys in permissionPrefs.
     */
    String[] permissions = {CAMERA, WRITE_EXTERNAL_STORAGE};

    /**
     * Posts the form in the background. Text values are captured in the constructor at the moment
     * save is pressed, but the facility and management switch states are read in doInBackground
     * when the work runs. The progress dialog opened in onPreExecute is closed in onPostExecute.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new client for each task; a task instance runs once.
         */
        WebServiceClient client = new WebServiceClient();
        private final String action, token, companyName, companyEmail, companyTelephone, totalUnit, companyUrl, companyFacebook, timeZone;
        private final String companyAddress, companyArea, companyPostcode, companyState, companyCountry, photoPath;
        private final String managementName, managementRegNo, managementTelephone, managementEmail;
        private final String managementAddress, managementArea, managementPostcode, managementState, managementCountry;
        private final String operationHoursJson, deletedOperationHoursJson;


        /**
         * Every parameter is a String, so the compiler cannot catch two swapped arguments. The
         * order here must match the call in the save listener position by position.
         */
        UpdateTask(String action, String token, String companyName, String companyEmail, String companyTelephone, String totalUnit, String companyUrl, String companyFacebook, String timezone,
                   String hasFacility, String companyAddress, String companyArea, String companyPostcode, String companyState, String companyCountry, String photoPath,
                   String managementName, String managementRegNo, String managementTelephone, String managementEmail,
                   String managementAddress, String managementArea, String managementPostcode, String managementState, String managementCountry, String operationHourJson, String deleteOperationHourJson) {
            this.action = action;
            this.token = token;
            this.companyName = companyName;
            this.companyEmail = companyEmail;
            this.companyTelephone = companyTelephone;
            this.totalUnit = totalUnit;
            this.companyUrl = companyUrl;
            this.companyFacebook = companyFacebook;
            this.timeZone = timezone;
            this.companyAddress = companyAddress;
            this.companyArea = companyArea;
            this.companyPostcode = companyPostcode;
            this.companyState = companyState;
            this.companyCountry = companyCountry;
            this.photoPath = photoPath;
            this.managementName = managementName;
            this.managementRegNo = managementRegNo;
            this.managementTelephone = managementTelephone;
            this.managementEmail = managementEmail;
            this.managementAddress = managementAddress;
            this.managementArea = managementArea;
            this.managementPostcode = managementPostcode;
            this.managementState = managementState;
            this.managementCountry = managementCountry;
            this.operationHoursJson = operationHourJson;
            this.deletedOperationHoursJson = deleteOperationHourJson;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Keys are the names the web service reads. iTotalUnit is sent as the raw text of the
            // unit field, which may be empty.
            requestParams.putString("sRequestType", "POST");
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sCompanyName", companyName);
            requestParams.putString("sCompanyEmail", companyEmail);
            requestParams.putString("sCompanyTelephone", companyTelephone);
            requestParams.putString("iTotalUnit", totalUnit);
            requestParams.putString("sCompanyUrl", companyUrl);
            requestParams.putString("sCompanyFacebook", companyFacebook);
            requestParams.putString("sTimeZone", timeZone);
            requestParams.putString("sCompanyAddress", companyAddress);
            requestParams.putString("sCompanyArea", companyArea);
            requestParams.putString("sCompanyPostcode", companyPostcode);
            requestParams.putString("sCompanyState", companyState);
            requestParams.putString("sCompanyCountry", companyCountry);
            // Both flags are sent as Y or N from the switches at send time, not from the
            // hasFacility and hasManagement values loaded in onCreate.
            if (facilitySwitch.isChecked()) {
                requestParams.putString("sHasFacility", "Y");
            } else {
                requestParams.putString("sHasFacility", "N");
            }
            if (managementSwitch.isChecked()) {
                requestParams.putString("sHasManagement", "Y");
                requestParams.putString("sManagementName", managementName);
                requestParams.putString("sManagementRegNo", managementRegNo);
                requestParams.putString("sManagementTelephone", managementTelephone);
                requestParams.putString("sManagementEmail", managementEmail);
                requestParams.putString("sManagementAddress", managementAddress);
                requestParams.putString("sManagementArea", managementArea);
                requestParams.putString("sManagementPostcode", managementPostcode);
                requestParams.putString("sManagementState", managementState);
                requestParams.putString("sManagementCountry", managementCountry);
            } else {
                // With management off, every management key is still sent, each blanked, so the
                // server always receives the same set of keys and any typed management values are
                // dropped.
                requestParams.putString("sHasManagement", "N");
                requestParams.putString("sManagementName", "");
                requestParams.putString("sManagementRegNo", "");
                requestParams.putString("sManagementTelephone", "");
                requestParams.putString("sManagementEmail", "");
                requestParams.putString("sManagementAddress", "");
                requestParams.putString("sManagementArea", "");
                requestParams.putString("sManagementPostcode", "");
                requestParams.putString("sManagementState", "");
                requestParams.putString("sManagementCountry", "");
            }

            // Null if the hour editor never returned with RESULT_OK during this fragment's life.
            requestParams.putString("arrOperationHour",operationHoursJson);

            requestParams.putString("arrDeleteOperationHourId",deletedOperationHoursJson);

            // An empty path means no new logo was chosen, so no file part is attached. If the file
            // is missing, the exception is logged and the request still goes out without the
            // photo.
            if (!photoPath.equals("")) {
                Log.d("EditNeighbourhood", photoPath);
                try {
                    requestParams.putFile("photo1", new File(photoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Blocking network call on the worker thread. The success entry is read through
            // toString, so Boolean.parseBoolean gives true only for the text true in any letter
            // case, and every other value counts as failure.
            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Only a successful response replaces logoUrl with the server's neighbourhoodLogo. A
            // data object that does not parse is logged, and logoUrl keeps the local path.
            if (success) {
                try {
                    responseData = new JSONObject(response.get("data").toString());
                    logoUrl = responseData.get("neighbourhoodLogo").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress dialog is up before
            // the upload starts.
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs after every send, whatever the success flag said.
            CommonUtilities.dismissProgressDialog();

            // Without a new image, the logo from the arguments replaces whatever logoUrl holds,
            // including a server value set in doInBackground, so the session keeps the old logo.
            if(!logoChanged){
                logoUrl = companyLogo;
            }

            Log.d("newCompanyLogo", logoUrl);

            // The session is cleared and rebuilt rather than patched. Apart from companyName,
            // which comes from the form, and the logo, every value is what onCreate read, so
            // nothing else in the session changes.
            session.clearSession();

            session.createSession(token, userId, companyId, cloudCompanyId, companyType,
                    propertyType, userType, userName, userGender, userIdLicense, companyName,
                    condoId, logoUrl, userPhoto, userAccountsInfo, userAccountCount, unitNo, unitId,
                    profileId);

            showSuccessDialog();

        }
    }

    /**
     * Shows a confirmation built from dialog_action_success that cannot be cancelled, so its OK
     * button is the only way out, and that button leaves the edit screen. If the message text
     * cannot be set, the error is logged and the dialog still shows.
     */
    private void showSuccessDialog() {
        View v = LayoutInflater.from(
                getActivity()).inflate(
                R.layout.dialog_action_success, null);

        final AlertDialog.Builder builderSuccess = new AlertDialog.Builder(
                getActivity());
        builderSuccess.setView(v);
        builderSuccess.setCancelable(false);

        final Button btnOk = (Button) v.findViewById(R.id.btn_ok);

        final TextView tvMessage = (TextView) v.findViewById(R.id.tv_msg);

        final LinearLayout llRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        try {
            tvMessage.setText(getResources().getString(R.string.txt_update_successful));
        } catch (Exception e) {
            Log.e("EditNeighbourhoodFragment", "" + e.getMessage());
        }

        successDialog = builderSuccess.create();
        // A transparent window background, so only the inflated layout's own background is drawn.
        successDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        successDialog.show();

        // The listener is attached after show(), but it is on a button inside the inflated view,
        // so it is in place before the user can tap.
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                successDialog.dismiss();

                Fragment fragment = new NeighbourhoodFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // popBackStack queues a pop of the whole back stack ahead of the transaction
                // below. The new NeighbourhoodFragment then sits on an otherwise empty stack, so
                // pressing back undoes only this replace and does not return to the form.
                popBackStack();

                Bundle bundle = new Bundle();
                // caller records where the new fragment was opened from, in that fragment's
                // arguments.
                bundle.putString("caller", "EditNeighbourhoodFragment");
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("EditNeighbourhoodFragment");
                fragmentTransaction.commit();

            }
        });

    }

    /**
     * getBackStackEntryAt(0) is the oldest entry. Flag 1 is
     * FragmentManager.POP_BACK_STACK_INCLUSIVE, so that entry and every entry above it are popped;
     * a stack of three entries becomes empty. With no entries nothing happens. The pop is queued,
     * not done at once.
     */
    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // 1 pops the first entry inclusively
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * The tapped item is matched by its text against the same string resources, so the three
     * labels must stay distinct. Cancel only dismisses the dialog.
     */
    private void showPhotoOptions() {
        final CharSequence options[] = new CharSequence[]{getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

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
     * When the user returns from app settings, onActivityResult with code 101 runs before
     * onResume. If it found CAMERA granted, it has already cleared the flag, and this branch does
     * not start the camera a second time. Only CAMERA is checked here; 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    @Override
    public void onResume() {
        super.onResume();

        // camera permission may have been granted in the app settings meanwhile
        if (awaitingSettingsPermission == true) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == 0) {
                launchPhotoIntent(1);
            }
        }
    }

    /**
     * Entry point for the camera option. The output file and its URI are prepared first, and the
     * capture intent starts with request code 1 only when both CAMERA and storage are granted.
     * Otherwise one of three routes follows: an app-settings dialog, a direct request with code
     * 100, or an explanation dialog whose ALLOW also requests code 100.
     */
    public void takePhoto() {

        final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        // yyyyMMddHHmmss gives a 14-digit stamp, so two captures within the same second would get
        // the same file name.
        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
        File photo;
        // From Android 11 (API 30, R) the app's own pictures directory is used; older versions use
        // the root of shared external storage. onActivityResult makes the same choice to find the
        // file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
        } else {
            photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        }

        // FileProvider turns the file into a content URI that the camera app can write to. The
        // authority must match a provider declared by the app, or getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // 0 equals PackageManager.PERMISSION_GRANTED, and both permissions must be granted before
        // the camera starts.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == 0 && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == 0) {
            startActivityForResult(intent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            // When both rationale flags are false, the permissions were either never requested or
            // refused for good. The stored CAMERA flag separates these two cases.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))
            {
                // Requested before and no rationale: a runtime request would show no prompt, so
                // this dialog sends the user to the app details screen. It uses request code 101
                // and sets awaitingSettingsPermission.
                if (permissionPrefs.getBoolean(permissions[0], false)) {
                    android.app.AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    final TextView message2 = new TextView(getActivity());
                    message2.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    message2.setTextColor(getResources().getColor(R.color.common_text_color));
                    message2.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    message2.setTextSize(18);
                    message2.setPadding(60, 50, 0, 0);
                    dialog.setCustomTitle(message2);
                    dialog.setMessage(Html.fromHtml("<b>Camera</b><br/>" + "This lets you use your camera inside of Acme Residences" + "<br/>" + "<b>Storage</b><br/>" + "This lets Acme Residences storage and access information like photos on your phone and its SD card." + "<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    dialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            awaitingSettingsPermission = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 comes back through onActivityResult, and
                            // awaitingSettingsPermission lets onResume start the camera as well
                            // once CAMERA is granted.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.show();

                } else {
                    // First request for both permissions. The answer arrives in
                    // onRequestPermissionsResult with code 100.
                    requestPermissions(permissions, 100);
                }
            } else {
                // At least one rationale flag is true here. The dialog explains storage when the
                // camera needs no rationale, the camera when storage needs none, and both
                // otherwise. The matching text is kept for the DENY toast.
                final String message;

                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
                final TextView message2 = new TextView(getActivity());
                message2.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                message2.setTextColor(getResources().getColor(R.color.common_text_color));
                message2.setTypeface(Typeface.SERIF, Typeface.BOLD);
                message2.setTextSize(18);
                message2.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(message2);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets Acme Residences storage and access information like photos on your phone and its SD card."));
                    message = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    dialog.setMessage(Html.fromHtml("<b>Camera</b><br/>" + "This lets you use your camera inside of Acme Residences" + "<br/>"));
                    message = "You denied camera access";
                } else {
                    dialog.setMessage(Html.fromHtml("<b>Camera</b><br/>" + "This lets you use your camera inside of Acme Residences" + "<br/>" + "<b>Storage</b><br/>" + "This lets Acme Residences storage and access information like photos on your phone and its SD card."));
                    message = "You denied camera and storage access";
                }
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            }

            // The CAMERA key is marked as requested on every path where a permission was missing.
            // A later refusal with no rationale therefore leads to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Picking an image needs only storage. If it is granted, the picker starts with request code
     * 2. If not, the user gets an explanation dialog when Android asks for a rationale, the
     * settings dialog (code 103) when storage was requested before, or else a direct request with
     * code 102.
     */
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());

                final TextView message2 = new TextView(getActivity());
                message2.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                message2.setTextColor(getResources().getColor(R.color.common_text_color));
                message2.setTypeface(Typeface.SERIF, Typeface.BOLD);
                message2.setTextSize(18);
                message2.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(message2);

                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets Acme Residences storage and access information like photos on your phone and its SD card."));
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else if (permissionPrefs.getBoolean(permissions[1], false)) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());

                final TextView message2 = new TextView(getActivity());
                message2.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                message2.setTextColor(getResources().getColor(R.color.common_text_color));
                message2.setTypeface(Typeface.SERIF, Typeface.BOLD);
                message2.setTextSize(18);
                message2.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(message2);

                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets Acme Residences storage and access information like photos on your phone and its SD card." + "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                dialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 returns to onActivityResult, which opens the picker once
                        // storage is granted. Unlike the camera path, no flag is set for onResume.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Marks storage as requested on every path where it was missing, as takePhoto does for
            // CAMERA.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(intent, 2);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Builds the management country list. Position 0 is the Select Country placeholder, position 1
     * holds the saved country when there is one, and every database row follows.
     */
    public void setupManagementCountrySpinner() {
        List<KeyValue> countries = new DatabaseHelper(getActivity()).getCountries();

        List<String> names = new ArrayList<>();
        names.add(getResources().getString(R.string.txt_select_country));

        // The literal text null is treated the same as empty, so a country stored as the string
        // null gets no entry at position 1.
        if (!managementCountry.isEmpty() && !managementCountry.equalsIgnoreCase("null")) {
            names.add(managementCountry);
        }

        String name;
        String id;

        // Each row is listed by its key, whether or not its value is blank.
        for (KeyValue country : countries) {
            name = country.getValue();
            id = country.getKey();

            if (name.trim().equals("")) {
                name = id;
                names.add(name);
            } else {
                name = id;
                names.add(name);
            }
        }

        // On any selection, the collapsed spinner view, which is the spinner's child 0, is reset
        // to the common font size.
        managementCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimension(R.dimen.common_font_size));
            }
        });

        // The dropdown replaces position 0 with a zero-height GONE view, so the placeholder shows
        // while nothing is chosen but cannot be picked from the list. Other rows are built without
        // convertView, so a row never reuses the hidden placeholder view.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, names) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        managementCountrySpinner.setAdapter(arrayAdapter);
        managementCountrySpinner.setTitle(getResources().getString(R.string.txt_country));

        // Index 1 is the saved country added above. Without one, the placeholder at 0 stays
        // selected.
        if (!managementCountry.isEmpty() && !managementCountry.equalsIgnoreCase("null")) {
            managementCountrySpinner.setSelection(1);
        }

    }


    /**
     * Built the same way as the management spinner, but from companyCountry. The save listener
     * turns the placeholder back into an empty country.
     */
    public void setupCompanyCountrySpinner() {
        List<KeyValue> countries = new DatabaseHelper(getActivity()).getCountries();

        List<String> names = new ArrayList<>();
        names.add(getResources().getString(R.string.txt_select_country));

        if (!companyCountry.isEmpty() && !companyCountry.equalsIgnoreCase("null")) {
            names.add(companyCountry);
        }

        String name;
        String id;

        for (KeyValue country : countries) {
            name = country.getValue();
            id = country.getKey();

            if (name.trim().equals("")) {
                name = id;
                names.add(name);
            } else {
                name = id;
                names.add(name);
            }
        }

        companyCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimension(R.dimen.common_font_size));
            }
        });

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, names) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companyCountrySpinner.setAdapter(arrayAdapter);
        companyCountrySpinner.setTitle(getResources().getString(R.string.txt_country));

        if (!companyCountry.isEmpty() && !companyCountry.equalsIgnoreCase("null")) {
            companyCountrySpinner.setSelection(1);
        }

    }

    /**
     * Runs parallel to the timezone spinner's names: the save listener uses the selected position
     * as an index into this list, so setupTimezoneSpinner must build both lists in the same order.
     */
    List<String> timezoneIds = new ArrayList<>();

    /**
     * Must run after bindViews has found every view. It must also run before the switches are set
     * from the saved flags, so that the management listener reacts to that change.
     */
    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                hideKeyboard(v);

            }
        });

        // Copies every input into the fields, validates them, and starts UpdateTask only when no
        // check failed and both the network and the device check pass.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                //hide keyboard
                hideKeyboard(v);

                companyEmail = companyEmailInput.getText().toString();

                companyName = companyNameInput.getText().toString();

                companyTelephone = companyTelephoneInput.getText().toString();

                // A non-empty number gets the picker's code in front, so code +60 and 123456789
                // become +60123456789. An empty field stays empty and gets no code.
                if (!TextUtils.isEmpty(companyTelephone)) {
                    String numberWithCode = companyCodePicker.getSelectedCountryCodeWithPlus();
                    companyTelephone = numberWithCode + companyTelephone;
                }

                companyAddress = companyAddressInput.getText().toString();

                companyCity = companyCityInput.getText().toString();

                companyPostcode = companyPostcodeInput.getText().toString();

                companyState = companyStateInput.getText().toString();

                // getSelectedItem returns the shown text, so the country is sent as listed. The
                // placeholder is turned into an empty string further down.
                companyCountry = companyCountrySpinner.getSelectedItem().toString();

                companyTotalUnit = companyUnitNoInput.getText().toString();

                companyWebsite = companyWebsiteInput.getText().toString();

                companyFacebook = companyFacebookInput.getText().toString();

                // The position indexes timezoneIds, which setupTimezoneSpinner lays out in the
                // same order as the spinner's names.
                int timeZonePosition = timezoneSpinner.getSelectedItemPosition();

                String selectedTimeZone = timezoneIds.get(timeZonePosition);

                //Management Section

                managementEmail = managementEmailInput.getText().toString();

                managementRegNo = managementRegNoInput.getText().toString();

                managementName = managementNameInput.getText().toString();

                managementTelephone = managementTelephoneInput.getText().toString();

                if (!TextUtils.isEmpty(managementTelephone)) {
                    String numberWithCode = managementCodePicker.getSelectedCountryCodeWithPlus();
                    managementTelephone = numberWithCode + managementTelephone;
                }

                managementAddress = managementAddressInput.getText().toString();

                managementArea = managementAreaInput.getText().toString();

                managementPostcode = managementPostcodeInput.getText().toString();

                managementState = managementStateInput.getText().toString();

                managementCountry = managementCountrySpinner.getSelectedItem().toString();

                // Checks run in order: company name, website, Facebook link, management name. Each
                // failure sets an error on its field, and focusView is overwritten each time, so
                // focus goes to the last failing field in that order.
                if (TextUtils.isEmpty(companyName)) {
                    companyNameInput.setError(getString(R.string.error_field_required));
                    focusView = companyNameInput;
                    cancel = true;
                }


                // Links are normalized before the pattern check, and the normalized form is what
                // gets sent, so the sent URL can differ from the text in the field.
                if (!companyWebsite.isEmpty()) {
                    companyWebsite = normalizeUrl(companyWebsite);

                    if (!Patterns.WEB_URL.matcher(companyWebsite).matches()) {
                        companyWebsiteInput.setError(getResources().getString(R.string.txt_invalid_link));
                        focusView = companyWebsiteInput;
                        cancel = true;
                    }
                }

                if (!companyFacebook.isEmpty()) {
                    companyFacebook = normalizeUrl(companyFacebook);

                    if (!Patterns.WEB_URL.matcher(companyFacebook).matches()) {
                        companyFacebookInput.setError(getResources().getString(R.string.txt_invalid_link));
                        focusView = companyFacebookInput;
                        cancel = true;
                    }
                }

                // The management name is required only while the management section is switched
                // on.
                if (managementSwitch.isChecked()) {
                    if (TextUtils.isEmpty(managementName)) {
                        managementNameInput.setError(getString(R.string.error_field_required));
                        focusView = managementNameInput;
                        cancel = true;
                    }
                }

                // contains also covers the equals check. Either way the prompt text is never sent
                // as a country; it becomes an empty value.
                if (managementCountry.equalsIgnoreCase(getResources().getString(R.string.txt_select_country)) || managementCountry.contains(getResources().getString(R.string.txt_select_country))) {
                    managementCountry = "";
                }

                if (companyCountry.equalsIgnoreCase(getResources().getString(R.string.txt_select_country)) || companyCountry.contains(getResources().getString(R.string.txt_select_country))) {
                    companyCountry = "";
                }

                // A failed check only moves focus. Nothing is sent, and the typed values stay in
                // the inputs.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Both guards come from CommonUtilities. If either fails, a dialog explains
                    // why and nothing is sent.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCheckPassed()) {
                            // logoUrl goes in as the photo path: empty when no image was chosen,
                            // otherwise the local file to upload.
                            new UpdateTask(action, token, companyName, companyEmail, companyTelephone, companyTotalUnit, companyWebsite, companyFacebook, selectedTimeZone, hasFacility, companyAddress, companyCity, companyPostcode, companyState, companyCountry, logoUrl, managementName, managementRegNo, managementTelephone, managementEmail, managementAddress, managementArea, managementPostcode, managementState, managementCountry,operationHoursJson,deletedOperationHoursJson).execute();

                            CommonUtilities.isLoggedInFlag = false;
                        } else {
                            // The device check failed: a lost-connection message is shown instead
                            // of sending.
                            CommonUtilities.dismissProgressDialog();

                            String message = getResources().getString(R.string.lost_connection_to_host);

                            CommonUtilities.showCommonDialog(getActivity(), message, false);
                        }

                    } else {
                        CommonUtilities.dismissProgressDialog();

                        String message = getResources().getString(R.string.no_internet_connection);

                        CommonUtilities.showCommonDialog(getActivity(), message, false);
                    }
                }
            }
        });

        setLogoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // The editor receives the original hour list as operationHourList and returns JSON plus a
        // display list under request code 104.
        addOperationHourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putParcelableArrayList("operationHourList", operationHours);

                Intent intent = new Intent(getActivity(), OperationHourEditActivity.class);

                intent.putExtras(args);

                startActivityForResult(intent, 104);
            }
        });

        // Switching management on also shows the operation-hour heading and rows, and switching it
        // off hides all three. bindViews sets this switch after the listener is attached, so a
        // saved Y opens the section on load.
        managementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    managementInfoLayout.setVisibility(View.VISIBLE);
                    operationHourTextLayout.setVisibility(View.VISIBLE);
                    operationHoursLayout.setVisibility(View.VISIBLE);
                    if(firstManagementToggle == false){
                        managementNameInput.requestFocus();
                        firstManagementToggle = false;
                    }
                    hideKeyboard(buttonView);

                } else {
                    managementInfoLayout.setVisibility(View.GONE);
                    operationHourTextLayout.setVisibility(View.GONE);
                    operationHoursLayout.setVisibility(View.GONE);
                    hideKeyboard(buttonView);

                }
            }
        });

        // Tapping the facility switch or any empty area of the form hides the soft keyboard.
        facilitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        scrollChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });
    }

    /**
     * Builds the names shown in the spinner and the ids used on save, at matching positions. A
     * saved zone goes first and its id is inserted at index 0, and all other zones follow in
     * database order. For rows (A,1), (B,2), (C,3) with saved zone B, the names are [B, A, C] and
     * the ids [2, 1, 3].
     */
    public void setupTimezoneSpinner() {
        List<NamePair> timezones = new DatabaseHelper(getActivity()).getTimezones();

        List<String> timezoneNames = new ArrayList<>();

        String timezoneName;
        String timezoneId;

        // With no saved zone, nothing is placed first, so both lists start with the first database
        // row.
        if (!timeZone.equalsIgnoreCase("")) {
            timezoneName = timeZone;
            timezoneNames.add(timezoneName);
        }

        // Finds the saved zone's id by a name match that ignores case.
        for (NamePair timezone : timezones) {
            timezoneName = timezone.getKey();
            timezoneId = timezone.getValue();

            if (!timeZone.equalsIgnoreCase("")) {
                if (timezoneNames.get(0).equalsIgnoreCase(timezoneName)) {
                    timezoneIds.add(0, timezoneId);
                }
            }
        }

        // Adds every zone except the saved one, including rows whose id is blank, keeping names
        // and ids in step.
        for (NamePair timezone : timezones) {
            timezoneName = timezone.getKey();
            timezoneId = timezone.getValue();

            if (timezoneId.trim().equals("")) {
                if (!timeZone.equalsIgnoreCase(timezoneName)) {
                    timezoneNames.add(timezoneName);
                    timezoneIds.add(timezoneId);
                }
            } else {
                if (!timeZone.equalsIgnoreCase(timezoneName)) {
                    timezoneNames.add(timezoneName);
                    timezoneIds.add(timezoneId);
                }
            }
        }

        timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long lng) {
                ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimension(R.dimen.common_font_size));
            }
        });

        // As in the country spinners, position 0 is hidden in the dropdown. Here that entry is the
        // saved zone, or the first database zone when none is saved, and it shows only as the
        // initial selection.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, timezoneNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    final TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timezoneSpinner.setAdapter(arrayAdapter);
        timezoneSpinner.setTitle(getResources().getString(R.string.txt_timezone));

    }

    /**
     * Starts the camera (1) or the gallery picker (2) without checking permissions. Every caller
     * checks the relevant grant first, and any other value does nothing.
     */
    private void launchPhotoIntent(int photoSource) {
        if (photoSource == 1) {
            final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

            // The same naming and directory as takePhoto, with a new stamp, so onActivityResult
            // looks for the file this call creates.
            photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());
            File photo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                photo = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTimestamp + ".jpg");
            } else {
                photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            }
            Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, 1);

            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else if (photoSource == 2) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 2);

            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Loads everything the form needs before any view exists: the permission store, the session
     * values and the profile data from the arguments. getArguments must not return null, because
     * the bundle is read directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A private preferences file, so the requested-before flags persist across app restarts.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // Built on the application context, so the session object does not hold on to the
        // activity.
        session = new SessionManager(getActivity().getApplicationContext());

        session.initSession();

        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");

        userType = user.get("usertype");

        userId = user.get("userid");

        companyId = user.get("companyid");

        userIdLicense = user.get("userIdLicense");

        cloudCompanyId = user.get("cloudcompanyid");

        condoId = user.get("condoid");

        userName = user.get("username");

        userGender = user.get("usergender");

        companyType = user.get("companytype");

        userPhoto = user.get("userphoto");

        userAccountsInfo = user.get("useraccountsinfo");

        userAccountCount = user.get("useraccountcount");

        unitNo = user.get("unitno");

        unitId = user.get("unitid");

        profileId = user.get("profileid");

        Bundle bundle = getArguments();

        // Each getString falls back to the current field value, so a missing key keeps the default
        // set at declaration.
        companyName = bundle.getString("CompanyName", companyName);

        companyWebsite = bundle.getString("CompanyWebsite", companyWebsite);

        companyTelephone = bundle.getString("CompanyTelephone", companyTelephone);

        companyAddress = bundle.getString("CompanyAddress", companyAddress);

        companyEmail = bundle.getString("CompanyEmail", companyEmail);

        companyCity = bundle.getString("CompanyCity", companyCity);

        companyState = bundle.getString("CompanyState", companyState);

        companyPostcode = bundle.getString("CompanyPostcode", companyPostcode);

        companyCountry = bundle.getString("CompanyCountry", companyCountry);

        propertyType = bundle.getString("CompanyPropertyType", propertyType);

        companyLogo = bundle.getString("CompanyLogo", companyLogo);

        companyFacebook = bundle.getString("CompanyFacebook", companyFacebook);

        companyTotalUnit = bundle.getString("CompanyTotalUnit", companyTotalUnit);

        // CompanyArea, when present, replaces the CompanyCity value read above. This value fills
        // the city input and is sent as sCompanyArea.
        companyCity = bundle.getString("CompanyArea", companyCity);

        timeZone = bundle.getString("timeZone", timeZone);

        managementName = bundle.getString("ManagementName", managementName);

        managementEmail = bundle.getString("ManagementEmail", managementEmail);

        managementTelephone = bundle.getString("ManagementTelephone", managementTelephone);

        managementRegNo = bundle.getString("ManagementRegNo", managementRegNo);

        managementAddress = bundle.getString("ManagementAddress", managementAddress);

        managementArea = bundle.getString("ManagementArea", managementArea);

        managementPostcode = bundle.getString("ManagementPostcode", managementPostcode);

        managementState = bundle.getString("ManagementState", managementState);

        managementCountry = bundle.getString("ManagementCountry", managementCountry);

        // bindViews compares both flags to Y, ignoring case. Any other value, including empty,
        // leaves the matching switch off.
        hasManagement = bundle.getString("hasManagement", hasManagement);

        hasFacility = bundle.getString("hasFacility", hasFacility);

        // bindViews reads this list's size directly, so the caller must put operationHourList in
        // the arguments.
        operationHours = bundle.getParcelableArrayList("operationHourList");

        Log.d("EditNeighbourhoodFragment", "bundle: " + bundle);

    }

    /**
     * All setup, including the listeners, happens in bindViews each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_neighbourhood, container, false);

        bindViews(rootView);

        return rootView;
    }

    /**
     * Finds the views, fills them from the fields loaded in onCreate, builds the spinners and the
     * hour rows, attaches the listeners and sets the two switches last. The management views are
     * looked up after the logo block but before they are filled or used by setupListeners.
     */
    public void bindViews(View view) {
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        scrollChildLayout = (LinearLayout) view.findViewById(R.id.ll_scroll_view_child);

        mainLayout = (LinearLayout) view.findViewById(R.id.mainll);

        companyNameInput = (TextInputEditText) view.findViewById(R.id.edt_company_name);

        companyWebsiteInput = (TextInputEditText) view.findViewById(R.id.edt_company_website);

        companyTelephoneInput = (TextInputEditText) view.findViewById(R.id.edt_company_telephone);

        companyAddressInput = (TextInputEditText) view.findViewById(R.id.edt_company_address);

        companyEmailInput = (TextInputEditText) view.findViewById(R.id.edt_company_email);

        companyCityInput = (TextInputEditText) view.findViewById(R.id.edt_company_city);

        companyPostcodeInput = (TextInputEditText) view.findViewById(R.id.edt_company_postcode);

        companyStateInput = (TextInputEditText) view.findViewById(R.id.edt_company_state);

        companyUnitNoInput = (TextInputEditText) view.findViewById(R.id.edt_company_unit_no);

        companyFacebookInput = (TextInputEditText) view.findViewById(R.id.edt_company_facebook);

        companyCountrySpinner = (SearchableSpinner) view.findViewById(R.id.spin_company_country);

        timezoneSpinner = (SearchableSpinner) view.findViewById(R.id.spin_company_timezone);

        logoImage = (ImageView) view.findViewById(R.id.img_logo);

        setLogoImage = (CircleImageView) view.findViewById(R.id.img_set_logo);

        saveButton = (Button) view.findViewById(R.id.btn_save);

        facilitySwitch = (Switch) view.findViewById(R.id.facility_switch);

        managementSwitch = (Switch) view.findViewById(R.id.management_switch);

        managementInfoLayout = (LinearLayout) view.findViewById(R.id.linear_management_info);

        operationHoursLayout = (LinearLayout) view.findViewById(R.id.linear_operation_hours);

        operationHourTextLayout = (LinearLayout) view.findViewById(R.id.linear_txt_operation_hour);

        addOperationHourButton = (ImageView) view.findViewById(R.id.add_operation_hour_button);

        companyCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp_company);

        managementCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp_management);

        hostNameText.setText(getResources().getString(R.string.txt_action_edit));

        // Groups the hours by weekday. For each day from 1 to 7, every entry for that day is
        // joined into one row under the first entry's day name: Mon 09:00-12:00 and Mon
        // 14:00-18:00 become "Mon, 09:00 - 12:00; 14:00 - 18:00". Days with no entries add no row,
        // and entries with a day outside 1 to 7 are never shown.
        if(operationHours.size()>0){

            for(int i=1; i<8; i++){
                String title = "";
                boolean firstLine  = false;

                for(int j=0;j< operationHours.size();j++){

                    if(operationHours.get(j).getDay() == i) {

                        if(firstLine==false){
                            title = operationHours.get(j).getDayName();
                            String time = operationHours.get(j).getStartTime()+ " - " + operationHours.get(j).getEndTime();
                            title = title +", " +time;
                            Log.d("time1", time);
                            firstLine = true;
                        }
                        else{
                            String time =  operationHours.get(j).getStartTime() + " - " + operationHours.get(j).getEndTime();
                            title = title + "; "+ time;
                        }
                    }
                }

                if(!title.isEmpty()){

                    TextView textView = new TextView(getContext());
                    textView.setText(title);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimension(R.dimen.common_font_size));
                    textView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                    TextViewCompat.setTextAppearance(textView, R.style.TimesNewRoman);

                    operationHoursLayout.addView(textView);

                }
            }
        }

        // The rows are built but hidden. The management listener shows them when the switch is set
        // on further down.
        operationHourTextLayout.setVisibility(View.GONE);
        operationHoursLayout.setVisibility(View.GONE);

        // A saved logo URL is loaded by two loaders: BitmapDownloadTask fills logoImage, and
        // ImageLoader fills the round setLogoImage with disk and memory caching and EXIF
        // orientation applied.
        if (!companyLogo.equals("")) {
            new BitmapDownloadTask(logoImage).execute(companyLogo);
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.considerExifParams(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.cacheInMemory(true);
            DisplayImageOptions options = optionsBuilder.build();
            imageLoader.displayImage(companyLogo, setLogoImage, options);
        } else {
            // Without a logo, LANDED gets the landed icon. Every other property type, HIGHRISE
            // included, ends up with the highrise icon from the second check's else branch.
            if (propertyType.equals("HIGHRISE")) {
                logoImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                setLogoImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
            }

            if (propertyType.equals("LANDED")) {
                logoImage.setImageResource(R.drawable.icn_neighbourhood_landed);
                setLogoImage.setImageResource(R.drawable.icn_neighbourhood_landed);
            } else {
                logoImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
                setLogoImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
            }
        }

        managementNameInput = (TextInputEditText) view.findViewById(R.id.edt_management_name);

        managementTelephoneInput = (TextInputEditText) view.findViewById(R.id.edt_management_telephone);

        managementRegNoInput = (TextInputEditText) view.findViewById(R.id.edt_management_reg_no);

        managementEmailInput = (TextInputEditText) view.findViewById(R.id.edt_management_email);

        managementAddressInput = (TextInputEditText) view.findViewById(R.id.edt_management_address);

        managementAreaInput = (TextInputEditText) view.findViewById(R.id.edt_management_area);

        managementPostcodeInput = (TextInputEditText) view.findViewById(R.id.edt_management_postcode);

        managementStateInput = (TextInputEditText) view.findViewById(R.id.edt_management_state);

        managementCountrySpinner = (SearchableSpinner) view.findViewById(R.id.spin_management_country);

        companyNameInput.setText(companyName);

        companyUnitNoInput.setText(companyTotalUnit);

        companyWebsiteInput.setText(companyWebsite);

        // A stored number with a plus sign is taken to include its country code: the field is
        // registered with the picker, then setFullNumber hands the picker the whole number.
        // Numbers without a plus are shown as they are, and the picker is left untouched.
        if (companyTelephone.contains("+")) {
            companyCodePicker.registerCarrierNumberEditText(companyTelephoneInput);

            String number = companyTelephone;

            companyTelephoneInput.setText(number);

            companyCodePicker.setFullNumber(companyTelephoneInput.getText().toString());
        } else {
            companyTelephoneInput.setText(companyTelephone);

        }

        companyAddressInput.setText(companyAddress);

        companyEmailInput.setText(companyEmail);

        companyCityInput.setText(companyCity);

        companyPostcodeInput.setText(companyPostcode);

        companyStateInput.setText(companyState);

        companyFacebookInput.setText(companyFacebook);

        // The spinners are built after the text fields are filled. They depend on companyCountry,
        // timeZone and managementCountry loaded in onCreate.
        setupCompanyCountrySpinner();

        setupTimezoneSpinner();

        managementNameInput.setText(managementName);

        managementRegNoInput.setText(managementRegNo);

        managementAddressInput.setText(managementAddress);

        managementAreaInput.setText(managementArea);

        managementPostcodeInput.setText(managementPostcode);

        managementStateInput.setText(managementState);

        if (managementTelephone.contains("+")) {
            managementCodePicker.registerCarrierNumberEditText(managementTelephoneInput);

            String number2 = managementTelephone;

            managementTelephoneInput.setText(number2);

            managementCodePicker.setFullNumber(managementTelephoneInput.getText().toString());
        } else {

            managementTelephoneInput.setText(managementTelephone);
        }

        managementEmailInput.setText(managementEmail);

        setupManagementCountrySpinner();

        // Listeners are attached before the switches are set, so setting management on fires the
        // listener and shows the section. Setting it off fires nothing, because the switch does
        // not change, and the section stays hidden as set above.
        setupListeners();

        if (hasManagement.equalsIgnoreCase("Y")) {
            managementSwitch.setChecked(true);

        } else {
            managementSwitch.setChecked(false);
        }

        if (hasFacility.equalsIgnoreCase("Y")) {
            facilitySwitch.setChecked(true);

        } else {
            facilitySwitch.setChecked(false);
        }

    }

    /**
     * Handles every request code started from this fragment. With RESULT_OK, code 1 loads the
     * captured photo, 2 the picked image and 104 the edited hours. Codes 101 and 103, which return
     * from the app settings screen, are handled only when the result is not RESULT_OK, and they
     * check only whether the permission is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getActivity();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                //TAKE PHOTO
                File f;

                // Searches the directory the camera was told to write to for the file named from
                // photoTimestamp. If no file matches, f stays the directory itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    f = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    f = new File(Environment.getExternalStorageDirectory().toString());
                }
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options options3 = new BitmapFactory.Options();
                    Bitmap bitmap3 = BitmapFactory.decodeFile(f.getAbsolutePath(), options3);

                    // Rotation happens before scaling, so the sizes below belong to the rotated
                    // image.
                    Bitmap bitmapRotation = ImageUtils.rotateBitmap(f.getAbsolutePath(), bitmap3);

                    // The captured image is shrunk to a fifth of each side for display, so 4000 x
                    // 3000 becomes 800 x 600. Only the display copy is scaled; logoUrl points at
                    // the full file that gets uploaded.
                    int newWidth = (int) (bitmapRotation.getWidth() * 0.2);
                    int newHeight = (int) (bitmapRotation.getHeight() * 0.2);

                    Bitmap scaled = Bitmap.createScaledBitmap(bitmapRotation, newWidth, newHeight, true);

                    logoImage.setImageBitmap(scaled);
                    setLogoImage.setImageBitmap(scaled);
                    logoChanged = true;

                    // Set only after the image has been decoded and shown, so a failed load leaves
                    // logoUrl and logoChanged as they were.
                    logoUrl = f.getAbsolutePath();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                //CHOOSE FROM GALLERY
                try {
                    // The picked content URI is resolved to a file path through the MediaStore
                    // DATA column, and that path is what gets uploaded. Any failure along the way
                    // is caught, and the previous logo and path stay in place.
                    Uri selectedImage = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String absolutePath = c.getString(columnIndex);
                    c.close();

                    Bitmap notRotatedMemoToBeSentImage = BitmapFactory.decodeFile(absolutePath, new BitmapFactory.Options());
                    Bitmap bitmapRotation = ImageUtils.rotateBitmap(absolutePath, notRotatedMemoToBeSentImage);
                    // Gallery images are scaled to the fixed imgview width and height rather than
                    // by a ratio, so their aspect ratio can change.
                    Bitmap rotatedMemoToBeSentImage = Bitmap.createScaledBitmap(bitmapRotation, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                    logoUrl = absolutePath;
                    logoChanged = true;

                    Log.w("EditNeighbourhoodFragment", absolutePath + "");

                    logoImage.setImageBitmap(rotatedMemoToBeSentImage);
                    setLogoImage.setImageBitmap(rotatedMemoToBeSentImage);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == 104){
                // The editor returns the JSON to send and a separate list for display. The rows
                // are rebuilt from that list with the same day grouping as bindViews, but without
                // the TimesNewRoman style.
                operationHoursJson = data.getStringExtra("arrOperationHour");
                deletedOperationHoursJson = data.getStringExtra("arrDeleteOperationHour");
                operationHoursForDisplay = data.getParcelableArrayListExtra("operationHourListForDisplay");

                // Cleared first, so rows from bindViews or an earlier edit are not shown twice.
                if(operationHoursLayout.getChildCount()>0){
                    operationHoursLayout.removeAllViews();
                }

                if(operationHoursForDisplay.size()>0){
                    for(int i=1; i<8; i++){
                        String title = "";
                        boolean firstLine  = false;

                        for(int j=0;j< operationHoursForDisplay.size(); j++){

                            if(operationHoursForDisplay.get(j).getDay() == i) {

                                if(firstLine==false){
                                    title = operationHoursForDisplay.get(j).getDayName();
                                    String time = operationHoursForDisplay.get(j).getStartTime() + " - " + operationHoursForDisplay.get(j).getEndTime();
                                    title = title +", " +time;
                                    Log.d("time1activityres",time);
                                    firstLine = true;
                                }
                                else{
                                    String time =  operationHoursForDisplay.get(j).getStartTime() + " - " + operationHoursForDisplay.get(j).getEndTime();
                                    title = title + "; "+ time;
                                }
                            }
                        }

                        if(!title.isEmpty()){

                            TextView textView = new TextView(getContext());
                            textView.setText(title);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getResources().getDimension(R.dimen.common_font_size));
                            textView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                            operationHoursLayout.addView(textView);

                        }
                    }
                }

                Log.d("ENF: arrOP", operationHoursJson);
                Log.d("ENF : arrDeleteOP", deletedOperationHoursJson);
            }
        } else if (requestCode == 101) {
            // Return from app settings for the camera. The flag is cleared and the camera started
            // only if CAMERA is now granted; otherwise the flag stays set for onResume.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == 0) {
                awaitingSettingsPermission = false;
                launchPhotoIntent(1);
            }
        } else if (requestCode == 103) {
            // Return from app settings for storage. The gallery picker opens only if storage is
            // now granted.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == 0) {
                launchPhotoIntent(2);
            }
        }
    }

    /**
     * Hides the soft keyboard for the window the given view is attached to, so any view in the
     * form will do.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Code 100 comes from the camera path and 102 from the gallery path and its rationale dialogs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // If request is cancelled, the result arrays are empty.
            boolean valueReturned = false;

            // Every result must be granted. An empty array, which is what a cancelled request
            // returns, leaves valueReturned false; [granted, denied] stops at index 1 with false.
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    valueReturned = false;
                    break;
                }
                valueReturned = true;
            }

            // When not everything was granted, Android's rationale flags choose the follow-up:
            // CAMERA is checked first, then storage. With neither flag set, only a toast is shown.
            if (valueReturned) {
                launchPhotoIntent(1);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), CAMERA)) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());

                final TextView message = new TextView(getActivity());
                message.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                message.setTextColor(getResources().getColor(R.color.common_text_color));
                message.setTypeface(Typeface.SERIF, Typeface.BOLD);
                message.setTextSize(18);
                message.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(message);

                dialog.setMessage("This lets you use your camera inside of Acme Residences");
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Asks again for CAMERA alone under code 100. The answer then has a single
                        // entry, and a grant starts the camera.
                        requestPermissions(new String[]{CAMERA}, 100);

                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());

                final TextView message = new TextView(getActivity());
                message.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                message.setTextColor(getResources().getColor(R.color.common_text_color));
                message.setTypeface(Typeface.SERIF, Typeface.BOLD);
                message.setTextSize(18);
                message.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(message);

                dialog.setMessage("This lets Acme Residences store and access information like photos on your phone and its SD card.");

                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // This request uses code 102, so a grant from this dialog opens the
                        // gallery picker rather than the camera.
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else {
                // No rationale applies, which includes a refusal for good. Because the
                // requested-before flag is stored, the next takePhoto call offers the settings
                // dialog.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            // Only the first result is checked, since every code-102 request asks for storage
            // alone.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoIntent(2);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());

                final TextView message = new TextView(getActivity());
                message.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                message.setTextColor(getResources().getColor(R.color.common_text_color));
                message.setTypeface(Typeface.SERIF, Typeface.BOLD);
                message.setTextSize(18);
                message.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(message);

                dialog.setMessage("This lets Acme Residences store and access information like photos on your phone and its SD card.");

                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else {
                // No rationale applies to storage. The next pickFromGallery call finds the stored
                // flag and offers the settings dialog.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    private String normalizeUrl(String inputUrl) {
        String lowerCaseInput = inputUrl.toLowerCase();

        if ((lowerCaseInput.startsWith("www.")) || (lowerCaseInput.startsWith("http://")) || (lowerCaseInput.startsWith("https://"))) {
        } else {
            lowerCaseInput = "https://www." + lowerCaseInput;
        }

        if (!((lowerCaseInput.startsWith("http://")) || lowerCaseInput.startsWith("https://"))) {
            lowerCaseInput = "https://" + lowerCaseInput;
        }

        return lowerCaseInput;
    }
}
