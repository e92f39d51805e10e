/*
 * Drives a settings screen for ID-card OCR. It toggles OCR on or off in shared preferences, shows
 * which of three document types (IC, license, passport) have a saved head-photo crop, and runs a
 * test capture. A capture starts in showCaptureOptionDialog, which sets idType and calls
 * captureImage. captureImage either opens the crop-setup activity or launches the camera, asking
 * for camera and storage permissions first when they are missing. onActivityResult then cuts the
 * photo with the rectangles saved for the chosen type, shows the card and head regions, and starts
 * OcrTask, whose result fills the name and ID fields. The fields idType, cropMode, photoTime,
 * regionBitmap and alertDialog carry state between these steps, so each must be set before the
 * step that reads it.
 */
package app.visitor.walkin;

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
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.ocr.ImageOptions;
import app.ocr.OcrResult;
import app.ocr.PassportOcrActivity;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.OCRCropActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment whose views are looked up in onCreateView and whose callbacks all work through the
 * fields below; most methods call getActivity() or getContext() directly, so they must run while
 * the fragment is attached to an activity.
 */
public class OcrSettingsFragment extends Fragment {

    private LinearLayout rootLayout;
    private ScrollView scrollView;

    private ImageButton backButton;
    private Button testCaptureButton;
    private ImageButton settingButton;

    private ImageView idImageView;
    private Switch ocrSwitch;

    /**
     * Editable fields that OcrTask fills from recognized text; touching the background or leaving
     * a field hides the keyboard.
     */
    private EditText nameEdit;
    private EditText idNoEdit;

    private Spinner idTypeSpinner;
    /**
     * Spinner labels built in setupIdTypeSpinner; index 0 is a hint, and indexes 1 to 3 match the
     * IC, LICENSE and PASSPORT values of idType.
     */
    private String[] idTypeNames = null;
    /**
     * Document type for the next capture or crop setup: one of IC, LICENSE or PASSPORT. The
     * capture dialog and the spinner both write it, and onActivityResult switches on it, so any
     * other value skips both cropping and OCR.
     */
    private String idType = "IC";

    /**
     * Bitmaps of the latest test capture: the full-size decode, a downsampled copy turned 90
     * degrees that the crops are cut from, and the card region that OcrTask reads.
     */
    Bitmap capturedBitmap;
    Bitmap rotatedBitmap;
    Bitmap regionBitmap;
    private Bitmap orientedBitmap;

    private ImageOptions ocrResult;
    /**
     * Name and ID text from the last recognizeText call; OcrTask.onPostExecute copies them into
     * the edit fields, and a null or empty value clears the matching field instead.
     */
    private String recognizedName;
    private String recognizedId;

    private SessionManager sessionStore;
    /**
     * The one dialog this fragment tracks. The loading, capture-option and unsupported dialogs
     * each store themselves here, so dismissAlert closes whichever of them was created last.
     */
    private AlertDialog alertDialog;

    /**
     * True when the settings button started the flow, so captureImage opens the crop-setup
     * activity instead of the camera; the test-capture button sets it back to false.
     */
    private boolean cropMode = false;

    /**
     * Preferences holding the OCR flags (supported, enabled, crop-updated and last-updated time);
     * onCreateView sets this before bindViews reads from it.
     */
    private SharedPreferences appPrefs;

    /**
     * Order matters: index 0 is the camera permission and index 1 is storage, and the permission
     * checks and the stored first-request flag both rely on these indexes.
     */
    String[] permissionNames = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Stores, under the camera permission's name, that a permission request has been made before;
     * captureImage uses this to tell a first request from one the user has refused for good.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Timestamp of the last camera launch from captureImage; onActivityResult rebuilds the file
     * name img_<photoTime>.jpg from it, so it must keep its value until the camera result arrives.
     */
    private String photoTime = "";
    /**
     * Passed to every OcrTask as its ocrFlag; it stays false in this class.
     */
    private boolean ocrFlag = false;

    /**
     * Y or N values read from appPrefs in bindViews and compared ignoring case; an N in
     * ocrSupported blocks turning the switch on.
     */
    private String ocrSupported = "";
    private String ocrEnabled = "";
    private TextView lastUpdatedText;
    /**
     * Crop-setup flag and timestamp from appPrefs, read again in onResume so the label reflects
     * changes made in the crop activity.
     */
    private String cropSettingUpdated = "";
    private String lastUpdatedDateTime = "";

    /**
     * Per-type status icons that refreshStatusIcons sets to either a green check or a decline
     * icon.
     */
    private ImageView idStatusView;
    private ImageView licenseStatusView;
    private ImageView passportStatusView;

    /**
     * Set when the permission dialog sends the user to the app's system settings page.
     */
    private boolean returningFromSettings;

    /**
     * Shows the head-photo crop cut from the card region, scaled to 60 percent of its size.
     */
    ImageView headPhotoView;
    Bitmap headCropBitmap;

    /**
     * Empty public constructor, which Android needs in order to recreate the fragment by
     * reflection.
     */
    public OcrSettingsFragment() {
    }

    /**
     * Closes the tracked dialog only if it exists and is still showing, so a second call, or a
     * call before any dialog exists, does nothing.
     */
    private void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Shows a non-cancelable capture-in-progress dialog with no buttons; it stays until
     * OcrTask.onPostExecute calls dismissAlert. The icon and text are set inside a try, so a
     * resource failure only logs and the dialog still appears.
     */
    private void showLoadingDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_no_button, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e("OCRSettingsFragment", "" + e.getMessage());
        }

        // Overwrites any earlier dialog in alertDialog, so a later dismissAlert closes this one
        // rather than the previous dialog.
        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Asks which document to capture. Each button sets idType before calling captureImage, which
     * reads it, so the order of the steps inside each handler matters. captureImage also reads
     * cropMode, which the screen button that opened this dialog has already set.
     */
    private void showCaptureOptionDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_capture_image_option, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button btnIC = (Button) dialogView.findViewById(R.id.btn_Ic);
        Button btnLicense = (Button) dialogView.findViewById(R.id.btn_license);
        Button btnPassport = (Button) dialogView.findViewById(R.id.btn_passport);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);


        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        // The dismiss runs after captureImage returns. A permission dialog that captureImage shows
        // is built separately and is not stored in alertDialog, so it stays open.
        btnIC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                idType = "IC";
                captureImage(1);
                alertDialog.dismiss();
            }
        });

        btnLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                idType = "LICENSE";
                captureImage(1);
                alertDialog.dismiss();
            }
        });

        btnPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                idType = "PASSPORT";
                captureImage(1);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Builds a folder tree on external storage holding OCR data files and an image resource.
     * Directories are created only when missing, and each copy runs only when its checked file is
     * absent, so later calls skip any copy whose checked file already exists.
     */
    private void copyTessData() {
        // Root, language-data and image folders; copyRawToFile picks between the last two from the
        // file name alone.
        File tesseractf = new File(Environment.getExternalStorageDirectory(), "Tess");
        File tessdata = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
        File imgs = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");

        File eng = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File num = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File ocr = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
        File ocrb = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrb.traineddata");
        File tha = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "tha.traineddata");

        File ocrimg = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");

        // checking if the folder exist
        if (!tesseractf.exists()) {
            // mkdirs also creates missing parent folders, and its return value is ignored, so a
            // failure here shows up only as a failed copy below.
            tesseractf.mkdirs();
        }

        if (!tessdata.exists()) {
            tessdata.mkdirs();
        }

        if (!imgs.exists()) {
            imgs.mkdirs();
        }

        if (!eng.exists()) { // check if file exist
            // The name contains data, so copyRawToFile writes it under tessdata.
            copyRawToFile(R.raw.eng, "eng.traineddata");
        }

        if (!num.exists()) {
            copyRawToFile(R.raw.num, "num.traineddata");
        }

        if (!ocr.exists()) {
            copyRawToFile(R.raw.ocr, "ocr.traineddata");
        }

        if (!ocrb.exists()) {
            copyRawToFile(R.raw.ocr, "ocrb.traineddata");
        }

        if (!tha.exists()) {
            copyRawToFile(R.raw.ocr, "tha.traineddata");
        }

        // checking imgs folder in card
        if (!ocrimg.exists()) {
            // This name has no data in it, so copyRawToFile writes it under the imgs folder.
            copyRawToFile(R.raw.ocrimg, "ocr.jpg");
        }
    }

    /**
     * Marks each document type as set up or not from its head-crop preferences. Only indexes 5, 6
     * and 7 are read, and when all three still equal the getFloat defaults given here, the type
     * counts as unsaved. For example, an IC file with no keys returns 1, 2 and 3 and shows the
     * decline icon, while a saved value differing in any one of the three shows the green check.
     */
    private void refreshStatusIcons() {

        // License
        SharedPreferences license = getContext().getSharedPreferences("shareCropPrefLicense", Context.MODE_PRIVATE);
        float headLicensex = license.getFloat("image_head_license5", 5);
        float headLicensey = license.getFloat("image_head_license6", 6);
        float headLicensez = license.getFloat("image_head_license7", 7);

        // IC
        SharedPreferences ic = getContext().getSharedPreferences("shareCropPrefIc", Context.MODE_PRIVATE);
        float headICx = ic.getFloat("image_head_ic5", 1);
        float headICy = ic.getFloat("image_head_ic6", 2);
        float headICz = ic.getFloat("image_head_ic7", 3);

        // Passport
        SharedPreferences passport = getContext().getSharedPreferences("shareCropPrefPassport", Context.MODE_PRIVATE);
        float headPassportx = passport.getFloat("image_head_passport5", 5);
        float headPassporty = passport.getFloat("image_head_passport6", 6);
        float headPassportz = passport.getFloat("image_head_passport7", 7);

        // Exact float equality holds for unsaved keys because getFloat returns the literal default
        // unchanged.
        if ((headLicensex == 5) && (headLicensey == 6) && (headLicensez == 7)) {
            licenseStatusView.setImageResource(R.drawable.icn_decline1);
        } else {
            licenseStatusView.setImageResource(R.drawable.icn_checked_green);
        }
        if ((headICx == 1) && (headICy == 2) && (headICz == 3)) {
            idStatusView.setImageResource(R.drawable.icn_decline1);
        } else {
            idStatusView.setImageResource(R.drawable.icn_checked_green);
        }
        if ((headPassportx == 5) && (headPassporty == 6) && (headPassportz == 7)) {
            passportStatusView.setImageResource(R.drawable.icn_decline1);
        } else {
            passportStatusView.setImageResource(R.drawable.icn_checked_green);
        }
    }

    /**
     * Attaches every click, touch, focus and selection handler; it must run after bindViews,
     * because each handler is set on a view field that bindViews fills.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Hides the keyboard when the touched root has focus; returning false leaves the event
        // unconsumed, so normal touch handling continues.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // The scroll view gets the same handler; returning false keeps scrolling working.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // When either edit field or the spinner loses focus, the keyboard is hidden using that
        // view's window token.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        idTypeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Maps a spinner position to idType; position 0, the hidden hint, leaves idType unchanged.
        // Any selection makes the ID number field visible.
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                idNoEdit.setVisibility(View.VISIBLE);
                if (i == 1) {
                    idType = "IC";
                } else if (i == 2) {
                    idType = "LICENSE";
                } else if (i == 3) {
                    idType = "PASSPORT";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Test capture: cropMode false makes captureImage launch the camera and send the photo
        // back to onActivityResult.
        testCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropMode = false;
                showCaptureOptionDialog();
            }
        });

        // Crop setup: cropMode true makes captureImage open the crop activity for the chosen type
        // instead of the camera.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropMode = true;
                showCaptureOptionDialog();
            }
        });

        // Writes the enabled flag to appPrefs. Turning the switch on when ocrSupported is N shows
        // the unsupported dialog and unchecks the switch. The uncheck fires this listener again
        // with false, which stores N, so an attempt to enable OCR on an unsupported device leaves
        // ocrIsEnabled as N.
        ocrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (ocrSupported.equalsIgnoreCase("N")) {
                        showOcrUnsupportedDialog();
                        ocrSwitch.setChecked(false);
                    } else {
                        appPrefs.edit().putString("ocrIsEnabled", "Y").apply();
                    }
                } else {
                    appPrefs.edit().putString("ocrIsEnabled", "N").apply();
                }
            }
        });
    }

    /**
     * Builds the four-entry type list and selects the IC entry, so a fresh screen starts on IC.
     */
    private void setupIdTypeSpinner() {
        idTypeNames = new String[4];

        idTypeNames[0] = getResources().getString(R.string.txt_select_type);
        idTypeNames[1] = getResources().getString(R.string.txt_ic);
        idTypeNames[2] = getResources().getString(R.string.txt_driving_license);
        idTypeNames[3] = getResources().getString(R.string.txt_passport);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, idTypeNames
        ) {
            // Hides the hint at position 0 in the drop-down by returning a zero-height TextView
            // marked gone. Other rows pass a null convertView to the base adapter, so a recycled
            // hidden view is never reused for a real row. The list's vertical scrollbar is turned
            // off on every call.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                if (position == 0) {
                    TextView textView = new TextView(getContext());
                    textView.setHeight(0);
                    textView.setVisibility(View.GONE);

                    view = textView;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        idTypeSpinner.setAdapter(dataAdapter);

        // getPosition finds the IC label at index 1. bindListeners has already attached the
        // item-selected listener, so it sets idType to IC when the spinner reports this selection.
        int spinnerPosition = dataAdapter.getPosition(idTypeNames[1]);
        idTypeSpinner.setSelection(spinnerPosition);
    }

    /**
     * Shows a non-cancelable notice that OCR is unsupported, which only its OK button closes. The
     * dialog also replaces alertDialog, so the OK handler dismisses this dialog.
     */
    private void showOcrUnsupportedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_ocr_unsupported_msg));
        } catch (Exception e) {
            Log.e("OCRSettingsFragment", "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btn_ok.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
    }

    /**
     * Refreshes state that the crop activity may have changed while this fragment was paused: the
     * last-updated label and the three status icons. The label is shown only when the crop-updated
     * flag is Y, with the [date] placeholder in the string resource replaced by the stored time.
     */
    @Override
    public void onResume() {
        super.onResume();

        cropSettingUpdated = appPrefs.getString("ocrCropSettingIsUpdated", "");
        lastUpdatedDateTime = appPrefs.getString("ocrLastUpdatedDateTime", "");

        if (cropSettingUpdated.equalsIgnoreCase("Y")) {
            lastUpdatedText.setText(getResources().getString(R.string.txt_last_updated_on).replace("[date]", lastUpdatedDateTime));
            lastUpdatedText.setVisibility(View.VISIBLE);
        }
        refreshStatusIcons();
    }

    /**
     * Runs before onCreateView. It opens the permission preferences that captureImage uses,
     * initialises the session store, and makes sure the OCR data files exist on external storage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionStore = new SessionManager(getActivity().getApplicationContext());
        sessionStore.initialize();

        HashMap<String, String> userList = sessionStore.getUserDetails();
        String token = userList.get("token");
        String companyid = userList.get("companyid");
        String usertype = userList.get("usertype");
        String userid = userList.get("userid");

        // copyTessData does its file work here on the main thread, each time the fragment is
        // created.
        copyTessData();
    }

    /**
     * Starts a capture for the current idType. It first prepares a camera intent whose output is a
     * FileProvider URI for img_<photoTime>.jpg in the external storage root, where photoTime is a
     * 14-digit yyyyMMddHHmmss stamp. With both permissions granted, it opens the crop activity
     * when cropMode is true and otherwise launches the camera with requestCode. Without them, it
     * takes the rationale, app-settings or plain-request path described below.
     */
    public void captureImage(int requestCode) {
        Intent cameraPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Calendar cal = Calendar.getInstance();
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, which gives a plain
        // file name.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(cal.getTimeInMillis());
        Log.d("OCRSettingsFragment", "photoTime : " + photoTime);

        File imageFileName = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");

        // The camera app writes the full-size photo to this URI; the authority must match a
        // provider declared for the app, or getUriForFile throws.
        Uri tempUri = FileProvider.getUriForFile(getActivity(),
                "com.ixririx.ioicommunity.provider",
                imageFileName);

        cameraPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), permissionNames[0]);
        int hasStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permissionNames[1]);

        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasStoragePermission == PackageManager.PERMISSION_GRANTED) {

            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

            if (cropMode) {
                Intent intentCrop = new Intent(getActivity(), OCRCropActivity .class);
                // The crop activity receives the type as selectIDType. It is started without
                // asking for a result, so onResume is what later refreshes the icons and the
                // label.
                intentCrop.putExtra("selectIDType", idType.toString());
                startActivity(intentCrop);
            } else {
                startActivityForResult(cameraPictureIntent, requestCode);
            }
        } else {

            // Rationale is true for a permission the user has denied before without choosing not
            // to be asked again. If either permission qualifies, a custom dialog explains what is
            // missing, and ALLOW requests both permissions again with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionNames[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionNames[1])) {
                String strDeniedCam = "You denied camera access";
                String strDeniedStore = "You denied storage access";
                String strDeniedCamStore = "You denied camera and storage access";
                String strDeniedName = strDeniedCamStore;

                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

                TextView tvTitle = new TextView(getActivity());
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);
                builder1.setCustomTitle(tvTitle);

                // Picks the message: no rationale for camera means only storage is explained;
                // otherwise no rationale for storage means only camera is explained; otherwise
                // both are. For example, with camera denied once and storage never asked, camera
                // rationale is true and storage is false, so the camera text and its denial toast
                // are used.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionNames[0]))
                {
                    strDeniedName = strDeniedStore;
                    builder1.setMessage(Html.fromHtml(("<b>Storage</b><br/>"
                            + "This lets Estate Hub storage and access information like photos on your phone and its SD card.")));
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionNames[1])) {
                        strDeniedName = strDeniedCam;
                        builder1.setMessage(Html.fromHtml(("<b>Camera</b><br/>"
                                + "This lets you use your camera inside of Estate Hub"
                                + "<br/>")));
                    } else {
                        builder1.setMessage(Html.fromHtml(("<b>Camera</b><br/>"
                                + "This lets you use your camera inside of Estate Hub"
                                + "<br/>"
                                + "<b>Storage</b><br/>"
                                + "This lets Estate Hub storage and access information like photos on your phone and its SD card.")));
                    }
                }

                // Copied into a final local because strDeniedName is reassigned, and the anonymous
                // listener can only capture effectively final variables.
                final String finalStrDeniedName = strDeniedName;
                builder1.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(permissionNames, 100);
                            }
                        });

                builder1.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), finalStrDeniedName, Toast.LENGTH_SHORT).show();
                            }
                        });
                builder1.show();
            } else {
                // No rationale for either permission. If the stored flag shows an earlier request,
                // this is treated as a permanent denial, and the dialog sends the user to the
                // app's system settings with request code 101. On a first attempt, the permissions
                // are requested directly.
                if (permissionPrefs.getBoolean(permissionNames[0], false)) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

                    TextView tvTitle = new TextView(getActivity());
                    tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    tvTitle.setTypeface(null, Typeface.BOLD);
                    tvTitle.setTextSize(18);
                    tvTitle.setPadding(60, 50, 0, 0);
                    builder1.setCustomTitle(tvTitle);

                    builder1.setMessage(Html.fromHtml(("<b>Camera</b><br/>"
                            + "This lets you use your camera inside of Estate Hub"
                            + "<br/><b>Storage</b><br/>"
                            + "This lets Estate Hub storage and access information like photos on your phone and its SD card."
                            + "<br/><br/>"
                            + "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu.")));

                    builder1.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Marks the trip to settings; onActivityResult handles code
                                    // 101 and starts the camera if camera permission was granted
                                    // there.
                                    returningFromSettings = true;

                                    Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    settingIntent.setData(uri);
                                    startActivityForResult(settingIntent, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder1.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                                }
                            });

                    builder1.show();
                } else {
                    requestPermissions(permissionNames, 100);
                }
            }

            // Recorded on every pass through the not-granted path, so the next call with no
            // rationale reaches the settings dialog instead of a fresh request. commit writes
            // synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissionNames[0], true);
            editor.commit();
        }
    }

    /**
     * Looks up every view and applies the stored OCR flags, so appPrefs must already be set. The
     * switch is checked here, before bindListeners attaches its listener, so restoring the saved
     * state writes nothing back. The last-updated label is shown whenever a timestamp exists,
     * regardless of the crop-updated flag that onResume checks.
     */
    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        scrollView = (ScrollView) view.findViewById(R.id.sv_ocr);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        settingButton = (ImageButton) view.findViewById(R.id.img_setting);

        idImageView = view.findViewById(R.id.iv_id_license);

        ocrSwitch = (Switch) view.findViewById(R.id.sw_enable_ocr);

        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        idNoEdit = (EditText) view.findViewById(R.id.edt_id_no);

        idTypeSpinner = (Spinner) view.findViewById(R.id.spin_id_type);

        testCaptureButton = (Button) view.findViewById(R.id.btn_test_capture);

        CropImageView rectCrop = (CropImageView) view.findViewById(R.id.cropImageView);

        headPhotoView = (ImageView) view.findViewById(R.id.iv_head_photo);

        lastUpdatedText = (TextView) view.findViewById(R.id.tv_last_updated_ocr_crop_setting);

        idStatusView = (ImageView) view.findViewById(R.id.iv_id_status);
        licenseStatusView = (ImageView) view.findViewById(R.id.iv_license_status);
        passportStatusView = (ImageView) view.findViewById(R.id.iv_passport_status);

        ocrSupported = appPrefs.getString("ocrIsSupported", "");
        ocrEnabled = appPrefs.getString("ocrIsEnabled", "");

        cropSettingUpdated = appPrefs.getString("ocrCropSettingIsUpdated", "");
        lastUpdatedDateTime = appPrefs.getString("ocrLastUpdatedDateTime", "");

        if (ocrEnabled.equalsIgnoreCase("Y")) {
            ocrSwitch.setChecked(true);
        }

        if (!lastUpdatedDateTime.equalsIgnoreCase("")) {
            lastUpdatedText.setText(getResources().getString(R.string.txt_last_updated_on).replace("[date]", lastUpdatedDateTime));
            lastUpdatedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the view in a fixed order: appPrefs first because bindViews reads it, then the
     * views, then the listeners that use them. The spinner comes next, so its IC selection reaches
     * the new listener, and the status icons come last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ocr_settings, container, false);

        appPrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        bindViews(view);
        bindListeners();
        setupIdTypeSpinner();
        refreshStatusIcons();

        return view;
    }

    /**
     * Hides the soft keyboard for the window that holds v; any attached view works, because only
     * its window token is used.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Handles two kinds of return. A successful camera result with code 1 loads the photo, cuts
     * out the saved card and head regions, shows them and starts OCR. A non-OK result with code
     * 101, the return from app settings, starts a new capture if camera permission has now been
     * granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Scans the external storage root for the file named from photoTime and, when it
                // is found, replaces f with it.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("img_" + photoTime + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    // Default options decode the full-resolution image for the
                    // orientation-corrected copy; the crop source is decoded separately with a
                    // sample size based on screen density.
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    capturedBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            options);

                        orientedBitmap = ImageUtils.getOrientedBitmap(f.getAbsolutePath(), capturedBitmap);
                        // The crops below use pixel coordinates in this downsampled,
                        // 90-degree-rotated bitmap, not in the camera image. If
                        // decodeSampledBitmap returns null, rotateBitmap90 throws, and the outer
                        // catch ends processing before any dialog or OCR starts.
                        rotatedBitmap = rotateBitmap90(decodeSampledBitmap(f.getAbsolutePath()));

                        // Each case reads eight floats for the card rectangle and eight for the
                        // head rectangle from the type's preference files and rounds each one to
                        // an int; only indexes 0, 1, 2, 3 and 5 feed the crops.
                        switch (idType) {
                            case "IC":
                                // IC
                                SharedPreferences ic = getContext().getSharedPreferences("sharedPrefIc", Context.MODE_PRIVATE);
                                float icx = ic.getFloat("image_ic", 0);
                                float icy = ic.getFloat("image_ic1", 1);
                                float icz = ic.getFloat("image_ic2", 2);
                                float ica = ic.getFloat("image_ic3", 3);
                                float icb = ic.getFloat("image_ic4", 4);
                                float icc = ic.getFloat("image_ic5", 5);
                                float icd = ic.getFloat("image_ic6", 6);
                                float ice = ic.getFloat("image_ic7", 7);

                                int iccx = Math.round(icx);
                                int iccy = Math.round(icy);
                                int iccz = Math.round(icz);
                                int icca = Math.round(ica);
                                int iccb = Math.round(icb);
                                int iccc = Math.round(icc);
                                int iccd = Math.round(icd);
                                int icce = Math.round(ice);

                                // Left is index 0, top is index 1, width is index 2 minus index 0,
                                // and height is index 5 minus index 3. Saved values 40, 120, 640,
                                // 120 at indexes 0 to 3 and 500 at index 5 give a 600 by 380 crop
                                // at (40, 120). With nothing saved, the defaults give a 2 by 2
                                // crop at (0, 1). A rectangle that leaves the bitmap makes
                                // createBitmap throw, and the catch below stops before OCR.
                                regionBitmap = Bitmap.createBitmap(rotatedBitmap, iccx, iccy,
                                        (iccz - iccx), (iccc - icca));

                                idImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                idImageView.setImageBitmap(regionBitmap);

                                // IC HEAD
                                SharedPreferences ichead = getContext().getSharedPreferences("shareCropPrefIc", Context.MODE_PRIVATE);
                                float headicx = ichead.getFloat("image_head_ic", 0);
                                float headicy = ichead.getFloat("image_head_ic1", 1);
                                float headicz = ichead.getFloat("image_head_ic2", 2);
                                float headica = ichead.getFloat("image_head_ic3", 3);
                                float headicb = ichead.getFloat("image_head_ic4", 4);
                                float headicc = ichead.getFloat("image_head_ic5", 5);
                                float headicd = ichead.getFloat("image_head_ic6", 6);
                                float headice = ichead.getFloat("image_head_ic7", 7);

                                int headiccx = Math.round(headicx);
                                int headiccy = Math.round(headicy);
                                int headiccz = Math.round(headicz);
                                int headicca = Math.round(headica);
                                int headiccb = Math.round(headicb);
                                int headiccc = Math.round(headicc);
                                int headiccd = Math.round(headicd);
                                int headicce = Math.round(headice);

                                // The head rectangle follows the same index pattern but is
                                // measured inside regionBitmap, so it must fit within the card
                                // crop.
                                headCropBitmap = Bitmap.createBitmap(regionBitmap, headiccx, headiccy,
                                        (headiccz - headiccx), (headiccc - headicca));

                                // Scales the head crop to 60 percent in each dimension with
                                // filtering, so a 200 by 250 crop becomes 120 by 150. The int cast
                                // truncates, so a side under 2 pixels becomes 0,
                                // createScaledBitmap throws, and the catch below handles it.
                                Bitmap resized = Bitmap.createScaledBitmap(headCropBitmap, (int)(headCropBitmap.getWidth()*0.6), (int)(headCropBitmap.getHeight()*0.6), true);
                                headPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);
                                headPhotoView.setImageBitmap(resized);
                                break;

                            // Same steps as the IC case, using the license preference files.
                            case "LICENSE":
                                // LICENSE
                                SharedPreferences license = getContext().getSharedPreferences("sharedPrefLicense", Context.MODE_PRIVATE);
                                float licensex = license.getFloat("image_license", 0);
                                float licensey = license.getFloat("image_license1", 1);
                                float licensez = license.getFloat("image_license2", 2);
                                float licensea = license.getFloat("image_license3", 3);
                                float licenseb = license.getFloat("image_license4", 4);
                                float licensec = license.getFloat("image_license5", 5);
                                float licensed = license.getFloat("image_license6", 6);
                                float licensee = license.getFloat("image_license7", 7);

                                int licensexc = Math.round(licensex);
                                int licenseyc = Math.round(licensey);
                                int licensezc = Math.round(licensez);
                                int licenseac = Math.round(licensea);
                                int licensebc = Math.round(licenseb);
                                int licensecc = Math.round(licensec);
                                int licensedc = Math.round(licensed);
                                int licenseec = Math.round(licensee);

                                regionBitmap = Bitmap.createBitmap(rotatedBitmap, licensexc, licenseyc,
                                        (licensezc - licensexc), (licensecc - licenseac));

                                idImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                idImageView.setImageBitmap(regionBitmap);

                                // LICENSE HEAD
                                SharedPreferences licensehead = getContext().getSharedPreferences("shareCropPrefLicense", Context.MODE_PRIVATE);
                                float headlicensex = licensehead.getFloat("image_head_license", 0);
                                float headlicensey = licensehead.getFloat("image_head_license1", 1);
                                float headlicensez = licensehead.getFloat("image_head_license2", 2);
                                float headlicensea = licensehead.getFloat("image_head_license3", 3);
                                float headlicenseb = licensehead.getFloat("image_head_license4", 4);
                                float headlicensec = licensehead.getFloat("image_head_license5", 5);
                                float headlicensed = licensehead.getFloat("image_head_license6", 6);
                                float headlicensee = licensehead.getFloat("image_head_license7", 7);

                                int headlicensexc = Math.round(headlicensex);
                                int headlicenseyc = Math.round(headlicensey);
                                int headlicensezc = Math.round(headlicensez);
                                int headlicenseac = Math.round(headlicensea);
                                int headlicensebc = Math.round(headlicenseb);
                                int headlicensecc = Math.round(headlicensec);
                                int headlicensedc = Math.round(headlicensed);
                                int headlicenseec = Math.round(headlicensee);

                                headCropBitmap = Bitmap.createBitmap(regionBitmap, headlicensexc, headlicenseyc,
                                        (headlicensezc - headlicensexc), (headlicensecc - headlicenseac));

                                Bitmap resizedLicense = Bitmap.createScaledBitmap(headCropBitmap, (int)(headCropBitmap.getWidth()*0.6), (int)(headCropBitmap.getHeight()*0.6), true);
                                headPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);
                                headPhotoView.setImageBitmap(resizedLicense);
                                break;

                            // Same steps again, using the passport preference files.
                            case "PASSPORT":
                                // PASSPORT
                                SharedPreferences passport = getContext().getSharedPreferences("sharedPrefPassport", Context.MODE_PRIVATE);
                                float passportx = passport.getFloat("image_passport", 0);
                                float passporty = passport.getFloat("image_passport1", 1);
                                float passportz = passport.getFloat("image_passport2", 2);
                                float passporta = passport.getFloat("image_passport3", 3);
                                float passportb = passport.getFloat("image_passport4", 4);
                                float passportc = passport.getFloat("image_passport5", 5);
                                float passportd = passport.getFloat("image_passport6", 6);
                                float passporte = passport.getFloat("image_passport7", 7);

                                int passportxc = Math.round(passportx);
                                int passportyc = Math.round(passporty);
                                int passportzc = Math.round(passportz);
                                int passportac = Math.round(passporta);
                                int passportbc = Math.round(passportb);
                                int passportcc = Math.round(passportc);
                                int passportdc = Math.round(passportd);
                                int passportec = Math.round(passporte);

                                regionBitmap = Bitmap.createBitmap(rotatedBitmap, passportxc, passportyc,
                                        (passportzc - passportxc), (passportcc - passportac));

                                idImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                idImageView.setImageBitmap(regionBitmap);

                                // PASSPORT HEAD
                                SharedPreferences passporthead = getContext().getSharedPreferences("shareCropPrefPassport", Context.MODE_PRIVATE);
                                float headpassportx = passporthead.getFloat("image_head_passport", 0);
                                float headpassporty = passporthead.getFloat("image_head_passport1", 1);
                                float headpassportz = passporthead.getFloat("image_head_passport2", 2);
                                float headpassporta = passporthead.getFloat("image_head_passport3", 3);
                                float headpassportb = passporthead.getFloat("image_head_passport4", 4);
                                float headpassportc = passporthead.getFloat("image_head_passport5", 5);
                                float headpassportd = passporthead.getFloat("image_head_passport6", 6);
                                float headpassporte = passporthead.getFloat("image_head_passport7", 7);

                                int headpassportxc = Math.round(headpassportx);
                                int headpassportyc = Math.round(headpassporty);
                                int headpassportzc = Math.round(headpassportz);
                                int headpassportac = Math.round(headpassporta);
                                int headpassportbc = Math.round(headpassportb);
                                int headpassportcc = Math.round(headpassportc);
                                int headpassportdc = Math.round(headpassportd);
                                int headpassportec = Math.round(headpassporte);

                                headCropBitmap = Bitmap.createBitmap(regionBitmap, headpassportxc, headpassportyc,
                                        (headpassportzc - headpassportxc), (headpassportcc - headpassportac));

                                Bitmap resizedPassport = Bitmap.createScaledBitmap(headCropBitmap, (int)(headCropBitmap.getWidth()*0.6), (int)(headCropBitmap.getHeight()*0.6), true);
                                headPhotoView.setScaleType(ImageView.ScaleType.FIT_XY);
                                headPhotoView.setImageBitmap(resizedPassport);
                                break;
                        }

                    // The loading dialog goes up before OCR starts; OcrTask.onPostExecute closes
                    // it through dismissAlert.
                    showLoadingDialog();

                    // A 10 ms timer whose onFinish runs as a later main-thread message, so the OCR
                    // start waits until this method and its file handling have finished.
                    new CountDownTimer(10, 10) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            Log.d("OCRSettingsFragment", "selected id  type: " + idType);

                            // Maps idType to an OCR mode constant and moves the spinner to the
                            // matching entry, whose listener writes the same idType back.
                            // regionBitmap still holds the card crop from the switch above.
                            switch (idType) {
                                case "IC":
                                    new OcrTask(regionBitmap, ocrFlag, CommonUtilities.modeOne).execute();
                                    idTypeSpinner.setSelection(1);
                                    break;
                                case "LICENSE":
                                    new OcrTask(regionBitmap, ocrFlag, CommonUtilities.modeTwo).execute();
                                    idTypeSpinner.setSelection(2);
                                    break;
                                case "PASSPORT":
                                    new OcrTask(regionBitmap, ocrFlag, CommonUtilities.modeFour).execute();
                                    idTypeSpinner.setSelection(3);
                                    break;
                                default:
                                    break;
                            }
                        }

                    }.start();

                    // Deletes the captured photo, then opens and closes a file named with the
                    // current milliseconds under the app folder without writing any bytes. OCR
                    // does not need the photo file, because it works on regionBitmap already in
                    // memory. A missing folder makes FileOutputStream throw, which is only
                    // printed.
                    String path = Environment.getExternalStorageDirectory() + File.separator + "ioicommunity"
                            + File.separator + "default";

                    f.delete();
                    OutputStream outFile = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");

                    try {
                        outFile = new FileOutputStream(file);
                        outFile.flush();
                        outFile.close();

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
            }

        } else {
            // The return from app settings arrives as a non-OK result, so the 101 check sits in
            // this branch; only the camera permission is checked again before startCameraCapture
            // runs.
            if (requestCode == 101) {
                int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), permissionNames[0]);
                if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    startCameraCapture(1);
                }
            }
        }
    }

    /**
     * Launches the camera for code 1 unless cropMode is set, in which case nothing starts; the
     * photo goes to temp.jpg in the external storage root.
     */
    private void startCameraCapture(int requestCode) {

        if (requestCode == 1) {
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

            if (cropMode) {
            } else {
                Intent cameraPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File imageFileName = new File(Environment.getExternalStorageDirectory(), "temp.jpg");

                Uri tempUri = FileProvider.getUriForFile(getActivity(),
                        "com.ixririx.ioicommunity.provider",
                        imageFileName);

                cameraPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                startActivityForResult(cameraPictureIntent, requestCode);
            }
        }
    }

    /**
     * Decodes the file with a sample size chosen from screen density: up to 265 dpi uses 1, 266 to
     * 340 uses 4, and above 340 uses 2. A sample size of 4 decodes a 4000 by 3000 photo to about
     * 1000 by 750. Returns null if decoding throws, and BitmapFactory can also return null for an
     * unreadable file.
     */
    private Bitmap decodeSampledBitmap(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int density = metrics.densityDpi;

            if (density <= 265) {
                options.inSampleSize = 1;
            } else if (density >= 265 && density <= 340) {
                options.inSampleSize = 4;
            } else {
                options.inSampleSize = 2;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise with filtering; width and height swap, so a
     * 1000 by 750 input becomes 750 by 1000.
     */
    private Bitmap rotateBitmap90(Bitmap original) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90.f);

        // Create new Bitmap object
        Bitmap rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Copies a raw resource to external storage. A name containing data goes to tessdata and any
     * other name to imgs, so eng.traineddata and ocr.jpg land in different folders. The 1 KB loop
     * writes only the bytes each read returns and stops at end of stream, and both streams close
     * in finally. An open or write failure is printed and leaves a partial or missing file.
     */
    private void copyRawToFile(int resourceId, String fileName) {
        String pathName = "";

        if (fileName.contains("data")) {
            pathName = Environment.getExternalStorageDirectory() + "/Tess/tessdata/" + fileName;
        } else {
            pathName = Environment.getExternalStorageDirectory() + "/Tess/imgs/" + fileName;
        }

        try {
            InputStream localInputStream = getResources().openRawResource(resourceId);
            FileOutputStream localFileOutputStream = new FileOutputStream(pathName);

            byte[] arrayOfByte = new byte[1024];

            try {
                int offset;
                while ((offset = localInputStream.read(arrayOfByte)) > 0) {
                    localFileOutputStream.write(arrayOfByte, 0, offset);
                }
            } finally {
                localInputStream.close();
                localFileOutputStream.close();
            }
        } catch (FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
    }

    /**
     * Runs PassportOcrActivity.recognize on the bitmap with a fresh ImageOptions. It then copies
     * the name and ID fields left in that object into recognizedName and recognizedId for
     * OcrTask.onPostExecute. The status in the returned OcrResult is only logged here.
     */
    private OcrResult recognizeText(Bitmap imageBitmap, ImageOptions options, boolean ocrFlag, int mode) {

        ImageOptions copiedResult = new ImageOptions();
        ImageOptions io = new ImageOptions();
        OcrResult result = new PassportOcrActivity().recognize(imageBitmap, io, ocrFlag, mode);
        Log.d("OCRSettingsFragment", "OCR status: " + result.status);
        copiedResult.name = io.name;
        copiedResult.idNumber = io.idNumber;
        copiedResult.secondaryInfo = io.secondaryInfo;
        copiedResult.tertiaryInfo = io.tertiaryInfo;
        copiedResult.additionalInfo = io.additionalInfo;
        recognizedName = copiedResult.name;
        recognizedId = copiedResult.idNumber;
        Log.d("OCRSettingsFragment", "name: " + recognizedName + "; ic: " + recognizedId);

        return result;
    }

    /**
     * Runs recognition for one captured region with a mode constant; its idType field holds that
     * int mode, not the fragment's string idType.
     */
    private class OcrTask extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        boolean ocrFlag;
        int idType;

        OcrTask(Bitmap bitmap, boolean ocrFlag, int idType) {
            this.bitmap = bitmap;
            this.ocrFlag = ocrFlag;
            this.idType = idType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts recognizeText to the main thread, so recognition runs there. The post is queued
         * before the task's completion message, so recognizedName and recognizedId are set by the
         * time onPostExecute reads them.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recognizeText(bitmap, ocrResult, ocrFlag, idType);
                }
            });
            return null;
        }

        /**
         * Closes the loading dialog and fills the fields. The name loses every dot, backslash and
         * slash, so A.B/C becomes ABC, and the ID loses spaces, so AB 12 345 becomes AB12345. A
         * null or empty result clears the matching field.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissAlert();
            if (recognizedName != null && !recognizedName.isEmpty()) {
                nameEdit.setText(recognizedName.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameEdit.getText().clear();
            }

            if (recognizedId != null && !recognizedId.isEmpty()) {
                idNoEdit.setText(recognizedId.replace(" ", ""));
            } else {
                idNoEdit.getText().clear();
            }
        }
    }
}
