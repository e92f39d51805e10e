/*
 * Builds a screen where the user picks a defect type and item, writes a remark and an optional
 * location, attaches up to five photos or videos, and submits them to a web service as a ticket
 * with one case. Defect types are fetched when the view is created and fill two linked spinners.
 * Submission is a chain of AsyncTasks: the ticket request stores ticketId in the fragment, and its
 * onPostExecute starts the case request. The case task uploads each attachment inside its own
 * background step, then either opens another case screen or marks the ticket completed and shows a
 * result dialog. The tasks share the fragment's apiRequest, response and requestSucceeded fields,
 * so each step reads what the step before it wrote.
 */
package app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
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
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.inspection.model.DefectGroup;
import app.inspection.model.DefectItem;

import com.google.android.material.textfield.TextInputLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs an arguments bundle with the property and reporter keys read in onCreate, and a logged-in
 * session that supplies a token. Result navigation replaces the container with id frame_container,
 * so the host activity must provide it.
 */
public class AddDefectReportFragment extends Fragment {
    private static final String TAG = AddDefectReportFragment.class.getSimpleName();

    private ImageButton backButton, addAttachmentButton;
    private Spinner defectTypeSpinner, defectItemSpinner;
    private EditText remarkInput, locationInput;
    private TextView toolbarTitle, locationCountView, remarkCountView;
    private Button submitButton, addNewCaseButton;
    private RecyclerView attachmentList;
    private LinearLayout caseLayout;
    private TextInputLayout remarkLayout, locationLayout;
    private AlertDialog resultDialog;

    /**
     * Created in onCreate from the application context; its token is copied once into the token
     * field, and every request made here uses that copy.
     */
    private SessionManager session;
    /**
     * Reply from the most recent send. Every task overwrites it, and so does each attachment
     * upload; it is read right after the send, in the same background step.
     */
    HashMap<String, Object> response;
    /**
     * Request currently being built. Each task starts from a new MultipartParams, while
     * addDefectAttachment adds its keys to whichever instance is current at that moment.
     */
    MultipartParams apiRequest;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created only when the first attachment is added; later additions keep this instance and just
     * notify it.
     */
    private RecyclerView.Adapter attachmentAdapter;

    /**
     * Result of the most recent send, from Boolean.parseBoolean, so only the text true in any
     * letter case counts as success. Each onPostExecute reads the value its own doInBackground
     * left here.
     */
    Boolean requestSucceeded;
    /**
     * Keyed by permission name. True means the permission was requested before, which lets the
     * request methods tell a first request apart from a later refusal when no rationale is
     * offered.
     */
    private SharedPreferences permissionPrefs; // save the status of permission
    private boolean awaitingSettingsReturn;

    /**
     * Sent as sAction. DefectTypeLoadTask and AddDefectCaseTask compare their action with these
     * same field instances by reference, which holds because each task is built from these fields.
     */
    private String actionGetDefectType = "getDefectType";
    private String actionAddDefectTicket = "addDefectTicket";
    private String actionAddDefectCase = "addDefectCase";
    private String actionAddDefectAttachment = "addDefectAttachment";
    private String actionSetDefectCompleted = "setDefectCompleted";
    private String token = "";
    /**
     * Filled by DefectTypeLoadTask with one DefectGroup per JSON entry. Spinner position p maps to
     * index p - 1, because position 0 holds the placeholder.
     */
    private ArrayList<DefectGroup> defectTypes = new ArrayList<>();
    /**
     * Each map holds attachmentType (the extension without its dot), attachmentFile (the absolute
     * path) and attachmentName (the text after the last slash). AttachmentAdapter holds this same
     * list object, so its removals change this list too.
     */
    private ArrayList<HashMap<String, String>> attachments = new ArrayList<>(); //arraylist of HashMap
    /**
     * selectedTypeId and selectedItemId follow the spinners and are cleared when the placeholder
     * is chosen. ticketId and caseId are written by the tasks, and the remaining fields come from
     * the arguments bundle in onCreate.
     */
    private String selectedTypeId = "", selectedItemId = "", ticketId = "", caseId = "", propertyId = "", residentId = "",
            ownerType = "", personalName = "", ownerRelationship = "", reportLocation = "", locationRemark = "";
    /**
     * The submit and add-case buttons set isAddingNewCase before submitting, and the case task
     * reads it after success to choose where to go. isPhoto is true only for the duration of the
     * takePhoto call started from the chooser.
     */
    private boolean isPhoto = false, isAddingNewCase = false;
    /**
     * photoTime is set when a photo capture starts and is reused in onActivityResult to find the
     * captured file by name, so it must not change between those two calls.
     */
    private String attachmentPath = "", photoTime = "";
    private Uri videoUri;
    /**
     * Temporary JPEG made by addDefectAttachment for a single upload; it is deleted and set back
     * to null after a successful send.
     */
    private File convertedImageFile;
    /**
     * The two permission names checked by the capture and pick methods; the first entry is also
     * the key written to permissionPrefs.
     */
    String[] permissions = new String[]{"", ""};

    /**
     * Opens a picker for any openable content type. It uses request code 1, the same code as
     * recordVideo, so its result is handled by the video branch of onActivityResult, which reads
     * the returned content URI.
     */
    private void openFilePicker() {
        Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * Shows a list dialog with take photo, take video, choose from gallery and cancel. The tapped
     * entry is identified by comparing its text with the same string resources used to build the
     * list.
     */
    private void showAttachmentChooser() {
        final CharSequence items[] = new CharSequence[]{getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_take_video), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getResources().getString(R.string.txt_take_photo))) {
                    // takePhoto reads isPhoto synchronously to choose image capture over video
                    // capture, so the flag is set only around that call and reset right after it;
                    // recordVideo does not read it.
                    isPhoto = true;
                    takePhoto();
                    isPhoto = false;
                } else if (items[which].equals(getResources().getString(R.string.txt_take_video))) {
                    Log.d(TAG, "isPhoto: " + isPhoto);
                    recordVideo();
                } else if (items[which].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();
                } else if (items[which].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Fetches the defect types only when the device is online and the host check passes; otherwise
     * it closes any progress dialog and shows the matching error dialog. setListeners calls it, so
     * it runs each time the view is created.
     */
    public void loadDefectTypes() { //method to check network availability and execute AsyncTask
        String action = actionGetDefectType;
        // Check if user is connected to internet
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Check if user is connected to the host
            if (CommonUtilities.isDeviceCheckPassed()) {
                // The task shows its own progress dialog in onPreExecute and fills the type
                // spinner when it finishes.
                new DefectTypeLoadTask(action, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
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

    /**
     * Rebuilds the type spinner from defectTypes, with a leading placeholder entry. Example:
     * groups A and B give the list placeholder, A, B; choosing B at position 2 later resolves to
     * defectTypes index 1.
     */
    public void populateDefectTypeSpinner() {
        List<String> typeList = new ArrayList<>();
        typeList.add(getResources().getString(R.string.txt_please_select));
        for (int i = 0; i < defectTypes.size(); i++) {
            String type = defectTypes.get(i).getType();
            typeList.add(type);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, typeList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                // Position 0 gets a hidden, zero-height view, so the placeholder never shows in
                // the dropdown. The spinner can still start on it, which lets submitDefect detect
                // that nothing was chosen.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // convertView is passed as null so that a recycled placeholder view is never
                    // reused for a real row; each real row is inflated fresh.
                    v = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        Log.d(TAG, "spin typelist: " + typeList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defectTypeSpinner.setAdapter(dataAdapter);
    }

    /**
     * Starts image capture, or video capture when isPhoto is false, writing to a file named img_
     * plus photoTime plus .jpg. The capture starts with request code 2 only when both permissions
     * are granted; otherwise one of three permission paths runs instead.
     */
    public void takePhoto() {
        Intent takePhotoIntent = null;
        if (isPhoto) {
            takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            takePhotoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        photoTime = new SimpleDateFormat("", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, "photoTime : " + photoTime);
        File photoCaptured;
        // On API 30 and above the file goes in the app's external Pictures directory, and below
        // that in the external storage root. onActivityResult looks in the same directory, so the
        // two choices must stay in step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            photoCaptured = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTime + ".jpg");
        } else {
            photoCaptured = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        }

        // The camera app receives a FileProvider content URI for this file. The authority string
        // must match a provider declared for the app.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", photoCaptured);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Both permissions are checked together, so a grant of only one still goes through the
        // request paths below.
        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) { //request all permissions once
            startActivityForResult(takePhotoIntent, 2);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            // A rationale is offered when either permission reports one. The explaining dialog's
            // ALLOW button requests both permissions again with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
// You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                String toastMsg = "";
                // The message names one permission or both, depending on the rationale state each
                // entry reports.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));

                } else {
                    alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                            "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                }
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                String message = toastMsg;
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                        "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/>" +
                        "<br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        awaitingSettingsReturn = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else { //just request the permission (for first time)
                // First-ever request. The flag written below makes later refusals take the
                // settings path.
                requestPermissions(permissions, 100);
            }

            // The flag is written after every attempt that was not already granted. commit writes
            // it synchronously, so it is stored before the permission result arrives.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Opens a picker for any openable content, with request code 3, once the first permission is
     * granted; onActivityResult turns the result into a file path. Without the grant it follows
     * the same three-way permission path as takePhoto, using code 102 for requests and 103 for the
     * settings screen.
     */
    public void pickFromGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickPhotoIntent.setType("*/*");
            startActivityForResult(pickPhotoIntent, 3);
            CommonUtilities.isMenuOpen = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
// You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Asks for WRITE_EXTERNAL_STORAGE with code 102;
                        // onRequestPermissionsResult opens the file picker when that grant
                        // arrives.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/>" +
                        "<br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 lets onActivityResult reopen the file picker if the permission
                        // was granted while the user was in settings.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                requestPermissions(new String[]{}, 102);
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }


    }

    /**
     * Starts video capture at high quality (EXTRA_VIDEO_QUALITY 1) with request code 1 when both
     * permissions are granted, passing videoUri as the output location. The permission handling
     * repeats takePhoto's three cases with the same request codes, 100 and 101.
     */
    public void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) { //request all permissions once
            // Code 1 is shared with openFilePicker; onActivityResult reads either result as a
            // content URI in data.
            startActivityForResult(takeVideoIntent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
// You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                String toastMsg = "";
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));

                } else {
                    alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                            "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));

                }

                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                String message = toastMsg;
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                        "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/>" +
                        "<br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        awaitingSettingsReturn = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                requestPermissions(permissions, 100);
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Starts the type fetch, then wires up keyboard hiding, the two character counters, the two
     * linked spinners and the buttons. It must run after bindViews, because every field it touches
     * is set there.
     */
    public void setListeners() {
        loadDefectTypes();

        //hide keyboard on touch
        caseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to normal handling. The keyboard is hidden only
                // when the layout itself holds focus.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length followed by the resource suffix; for
                // example, 12 typed characters give 12 followed by that suffix.
                remarkCountView.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_500_characters));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same counter scheme as the remark field, with the suffix for the shorter
                // location field.
                locationCountView.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_100_characters));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        defectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position: " + position);
                // Choosing a real type clears and re-enables the item spinner and fills it with
                // that group's items. Choosing the placeholder clears selectedTypeId and disables
                // the item spinner, but leaves its last adapter and selectedItemId as they were.
                if (position > 0) {
                    defectItemSpinner.setAdapter(null);
                    defectItemSpinner.setEnabled(true);
                    selectedTypeId = defectTypes.get(position - 1).getId();
                    Log.d(TAG, "selected_type_id: " + selectedTypeId);
                    populateDefectItemSpinner(position - 1);
                } else {
                    selectedTypeId = "";
                    defectItemSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        defectItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    int typePosition = defectTypeSpinner.getSelectedItemPosition();
                    // Both spinners are offset by their placeholder. Example: type position 2 with
                    // item position 3 reads item index 2 of defectTypes index 1.
                    selectedItemId = ((DefectItem) defectTypes.get(typePosition - 1).getItems().get(position - 1)).getId();
                    Log.d(TAG, "selected_item_id: " + selectedItemId);
                } else {
                    selectedItemId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one back stack entry, returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentChooser();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAddingNewCase = false;
                // Both buttons share submitDefect and differ only in the isAddingNewCase value
                // they set first.
                submitDefect(v);
            }
        });

        addNewCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAddingNewCase = true;
                submitDefect(v);
            }
        });
    }

    /**
     * Pops the back stack down to and including the entry at fragmentIndex. With index 0 this
     * empties the stack; nothing happens when it is already empty.
     */
    private void popBackStackTo(int fragmentIndex) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(fragmentIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Checks only that a type and an item are selected; the remark and location may be empty. On
     * failure it focuses the first unselected spinner and shows a toast; otherwise it starts the
     * ticket request with the values from onCreate plus the typed texts.
     */
    private void submitDefect(View v) {
        hideKeyboard(v);

        String message = "";
        View focus = null;
        boolean cancel = false;

        String remark = remarkInput.getText().toString();
        String location = locationInput.getText().toString();

        int complaintType = defectTypeSpinner.getSelectedItemPosition();
        int complaintItem = defectItemSpinner.getSelectedItemPosition();
        if (complaintType == 0) {
            // The type is checked before the item, so when both are unselected only the type
            // message is shown.
            focus = defectTypeSpinner;
            cancel = true;
            message = getResources().getString(R.string.txt_please_select_defect_type);
        } else if (complaintItem == 0) {
            focus = defectItemSpinner;
            cancel = true;
            message = getResources().getString(R.string.txt_please_select_defect_item);
        }
        Log.d(TAG, "focus: " + focus);

        if (cancel) {
            // There was an error; don't attempt verify entry and focus the first from field.
            focus.requestFocusFromTouch();
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } else {
            // Remark and location are passed through the ticket step to the case step. The
            // selected ids are read from the fields later, when the case request starts.
            addDefectTicket(token, propertyId, residentId, ownerType, personalName, ownerRelationship, reportLocation, locationRemark, remark, location);
        }
    }

    /**
     * Fills the item spinner for the group at typePosition, which has already had the placeholder
     * offset removed. A hidden placeholder again sits at position 0.
     */
    public void populateDefectItemSpinner(int typePosition) {
        List<String> typeList = new ArrayList<>();
        typeList.add(getResources().getString(R.string.txt_please_select));
        for (int i = 0; i < defectTypes.get(typePosition).getItems().size(); i++) {
            String type = ((DefectItem) defectTypes.get(typePosition).getItems().get(i)).getItem();
            typeList.add(type);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, typeList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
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
        Log.d(TAG, "spin itemlist: " + typeList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defectItemSpinner.setAdapter(dataAdapter);
    }

    /**
     * Looks up every view in the inflated layout and sets its starting state. The item spinner
     * starts disabled until a type is chosen.
     */
    public void bindViews(View view) {
        caseLayout = (LinearLayout) view.findViewById(R.id.ll_case);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        defectTypeSpinner = (Spinner) view.findViewById(R.id.spin_defect_type);
        defectItemSpinner = (Spinner) view.findViewById(R.id.spin_defect_item);
        remarkInput = (EditText) view.findViewById(R.id.edt_remark);
        locationInput = (EditText) view.findViewById(R.id.edt_location);
        remarkCountView = (TextView) view.findViewById(R.id.tv_count_remark);
        locationCountView = (TextView) view.findViewById(R.id.tv_count_location);
        remarkLayout = (TextInputLayout) view.findViewById(R.id.til_remark);
        locationLayout = (TextInputLayout) view.findViewById(R.id.til_location);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        addNewCaseButton = (Button) view.findViewById(R.id.btn_add_new_case);

        attachmentList.setHasFixedSize(true);
        // Attachments are shown as a single horizontal row.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_new));
        remarkLayout.setHint(getResources().getString(R.string.txt_remark)); //for design
        locationLayout.setHint(getResources().getString(R.string.txt_location_optional)); //for design

        // The counters start at 0 to match the empty inputs, in the same form the text watchers
        // produce.
        locationCountView.setText("0" + getResources().getString(R.string.txt_0_of_100_characters));
        remarkCountView.setText("0" + getResources().getString(R.string.txt_0_of_500_characters));
        defectItemSpinner.setEnabled(false);
    }

    /**
     * Reads the session token and the reporter data passed in as arguments. getArguments must
     * return a bundle, since getString is called on it without a check; a key that is absent comes
     * back as null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // session manager
        session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        String userType = user.get("usertype");

        Bundle bundle = this.getArguments();
        // The three key names read here are the ones the caller must supply; they are forwarded
        // unchanged to the ticket request.
        String fragmentFrom = bundle.getString("fragment_from");
        propertyId = bundle.getString("property_id");
        residentId = bundle.getString("resident_id");
        ownerType = bundle.getString("owner_type");
        personalName = bundle.getString("personal_name");
        ownerRelationship = bundle.getString("owner_relationship");
        reportLocation = bundle.getString("report_location");
        locationRemark = bundle.getString("location_remark");
        Log.d(TAG, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_defect_report_add_item, container, false);
        // bindViews runs before setListeners, because the listeners use the view fields it sets.
        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Runs the same network and host checks as loadDefectTypes, then starts the ticket task, which
     * carries the rest of the submit chain.
     */
    public void addDefectTicket(String token, String propertyId, String residentId, String ownerType,
                                String personalName, String ownerRelationship, String incidentLocation,
                                String locationRemark, String remark, String location) {
        String action = actionAddDefectTicket;
        // Check if user is connected to internet
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Check if user is connected to the host
            if (CommonUtilities.isDeviceCheckPassed()) {
                new AddDefectTicketTask(action, token, propertyId, residentId, ownerType, personalName,
                        ownerRelationship, incidentLocation, locationRemark, remark, location).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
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

    /**
     * Called from the ticket task's onPostExecute with the fragment's ticketId. It starts the case
     * task, which uploads the attachments and finishes the flow.
     */
    public void addDefectCase(String ticketId, String complaintType, String complaintItem, String remark, String location) {
        String action = actionAddDefectCase;
        // Check if user is connected to internet
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Check if user is connected to the host
            if (CommonUtilities.isDeviceCheckPassed()) {
                new AddDefectCaseTask(action, token, ticketId, complaintType, complaintItem, remark, location).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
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

    /**
     * Shows a non-cancelable dialog built from dialog_common, with its icon and text chosen by
     * status: one branch shows the alert icon with the upload failure text, the other the tick
     * icon with the success text. A status matching neither branch leaves the layout's own icon
     * and text.
     */
    private void showResultDialog(final String status) {//success or failed msg
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout title = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            if (status.equalsIgnoreCase("")) {
                icon.setImageResource(R.drawable.icon_alert);
                msgText.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            } else if (status.equalsIgnoreCase("")) {
                icon.setImageResource(R.drawable.dialog_icon_thick);
                msgText.setText(getResources().getString(R.string.txt_defect_report_success_msg));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        resultDialog = dialogBuilder.create();
        // The transparent window background lets the custom layout draw its own shape.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        // when the button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                // Besides dismissing, a status that matches this test clears the back stack and
                // opens DefectReportListingFragment, passing this fragment's TAG as fragment_from.
                if (status.equalsIgnoreCase("")) {
                    popBackStackTo(0);
                    Fragment defectReportFragment = new DefectReportListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", TAG);
                    defectReportFragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, defectReportFragment);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();
                }

            }
        });
    }

    /**
     * Last step of the submit path: it sends the completed action for ticketId through
     * TicketDetailTask, which closes the progress dialog and, on success, shows the result dialog.
     */
    public void setDefectCompleted(String ticketId) {
        String action = actionSetDefectCompleted;
        // Check if user is connected to internet
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Check if user is connected to the host
            if (CommonUtilities.isDeviceCheckPassed()) {
                new TicketDetailTask(action, token, ticketId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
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

    /**
     * First network step of submission. It opens the progress dialog, which stays up through the
     * case step, and sends the property, resident and reporter fields. On success it stores the
     * returned ticketId in the fragment's field, since this class declares no ticketId of its own.
     */
    private class AddDefectTicketTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, propertyId, residentId, ownerType, personalName, ownerRelationship,
                incidentLocation, locationRemark, remark, location;
        WebServiceClient apiClient = new WebServiceClient();

        AddDefectTicketTask(String action, String token, String propertyId, String residentId, String ownerType,
                            String personalName, String ownerRelationship, String incidentLocation, String locationRemark,
                            String remark, String location) {
            this.action = action;
            this.token = token;
            this.propertyId = propertyId;
            this.residentId = residentId;
            this.ownerType = ownerType;
            // The name and both location texts from the arguments go through
            // CommonUtilities.decryptStringAlt before being sent. Remark and location are kept
            // unchanged here and go through the same call in the case task.
            this.personalName = CommonUtilities.decryptStringAlt(personalName);
            this.ownerRelationship = ownerRelationship;
            this.incidentLocation = CommonUtilities.decryptStringAlt(incidentLocation);
            this.locationRemark = CommonUtilities.decryptStringAlt(locationRemark);
            this.remark = remark;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            apiRequest = new MultipartParams();

            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("iPropertyId", propertyId);
            apiRequest.put("iResidentId", residentId);
            apiRequest.put("sType", ownerType);
            apiRequest.put("sName", personalName);
            apiRequest.put("sOwnerRelationship", ownerRelationship);
            apiRequest.put("sLocation", incidentLocation);
            apiRequest.put("sLocationRemark", locationRemark);

            // Get response from received url
            response = apiClient.send(apiRequest);
            // The reply must contain a success entry, since toString is called on it directly.
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSucceeded) {
                try {
                    // The data entry is parsed as a JSON object with a ticketId string; a parse
                    // failure is logged, and ticketId keeps its previous value.
                    JSONObject object = new JSONObject(response.get("data").toString());
                    ticketId = object.getString("ticketId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded()) { // check fragment is added even it has dismsis
                if (requestSucceeded) {
                    // Moves on to the case request only on success, using the selected ids as they
                    // stand at this moment.
                    addDefectCase(ticketId, selectedTypeId, selectedItemId, remark, location);
                }
            }
        }
    }

    /**
     * Second step: sends the case for the ticket, then uploads the attachments one after another
     * on the same background thread. Its own ticketId field holds the value passed in, so the
     * upload and navigation code refer to the fragment's ticketId explicitly.
     */
    private class AddDefectCaseTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, ticketId, typeId, itemId, remark, location;
        WebServiceClient apiClient = new WebServiceClient();

        AddDefectCaseTask(String action, String token, String ticketId, String typeId, String itemId,
                          String remark, String location) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.typeId = typeId;
            this.itemId = itemId;
            // Remark and location go through CommonUtilities.decryptStringAlt here, matching how
            // the ticket task treats the name and location fields.
            this.remark = CommonUtilities.decryptStringAlt(remark);
            this.location = CommonUtilities.decryptStringAlt(location);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            apiRequest = new MultipartParams();

            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("iTicketId", ticketId);
            apiRequest.put("", typeId);
            apiRequest.put("", itemId);
            apiRequest.put("sRemark", remark);
            apiRequest.put("sLocation", location);
            apiRequest.put("sRequestType", "GET");

            // Get response from received url
            response = apiClient.send(apiRequest);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSucceeded) {
                try {
                    // The reference comparison holds because addDefectCase passes
                    // actionAddDefectCase itself.
                    if (action == actionAddDefectCase) {
                        JSONObject object = new JSONObject(response.get("data").toString());
                        caseId = object.getString("caseId");

                        // Each upload reads the path stored under attachmentFile and sends it as a
                        // CASE attachment of the new caseId. Every upload overwrites response and
                        // requestSucceeded, so when attachments exist, onPostExecute sees the
                        // result of the last upload.
                        if (attachments.size() > 0) {
                            for (int i = 0; i < attachments.size(); i++) {
                                String item = attachments.get(i).get("attachmentFile");
                                addDefectAttachment(AddDefectReportFragment.this.ticketId, "CASE", caseId, item); // TICKET/CASE
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded()) { // check fragment is added even it has dismsis
                if (requestSucceeded) {
                    // When isAddingNewCase is set, this path closes the progress dialog, clears
                    // the back stack and opens AddDefectItemFragment with the ticket id, so
                    // another case can be added to the same ticket. Otherwise the ticket is marked
                    // completed, and the progress dialog stays up until TicketDetailTask ends.
                    if (isAddingNewCase) {//add_case
                        CommonUtilities.dismissProgressDialog();
                        popBackStackTo(0);
                        Fragment addDefectItemFragment = new AddDefectItemFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        bundle.putString("ticket_id", AddDefectReportFragment.this.ticketId);
                        addDefectItemFragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, addDefectItemFragment);
                        fragmentTransaction.addToBackStack(TAG);
                        fragmentTransaction.commit();
                    } else {//submit
                        setDefectCompleted(AddDefectReportFragment.this.ticketId);
                    }
                }
            }
        }
    }

    /**
     * Uploads one file synchronously; AddDefectCaseTask calls it from doInBackground, so the
     * blocking send stays off the main thread. It adds its keys to the current apiRequest instead
     * of creating a new one, so any key from the case request that these puts do not overwrite
     * stays in the request.
     */
    public void addDefectAttachment(String ticketId, String attachmentType, String caseId, String filePath) {
        // Get response from received url
        WebServiceClient apiClient = new WebServiceClient();

        apiRequest.put("sAction", actionAddDefectAttachment);
        apiRequest.put("sToken", token);
        apiRequest.put("sType", attachmentType);
        apiRequest.put("iTicketId", ticketId);
        apiRequest.put("", caseId);
        apiRequest.put("sRequestType", "POST");

        if (!TextUtils.isEmpty(filePath)) {
            try {
                Log.d("attachmentPath", filePath);
                // The extension is the text after the last dot; for a path ending in photo.heic it
                // is heic. A path with no dot yields the whole path, because lastIndexOf returns
                // -1 and substring then starts at 0.
                String fileFormat = filePath.substring(filePath.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", fileFormat);
                if (ImageUtils2.isConvertibleFormat(fileFormat)) {
                    // Formats that ImageUtils2 accepts for conversion are rewritten as JPEG and
                    // the copy is sent; other files go as they are. Either way the part is named
                    // attachment1, one file per request.
                    convertedImageFile = ImageUtils2.convertToJpeg(getActivity(), filePath);//get compressed file path
                    apiRequest.putFile("attachment1", convertedImageFile);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                } else {
                    apiRequest.putFile("attachment1", new File(filePath));
                    Log.d(TAG, "AddAttachment: " + fileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        response = apiClient.send(apiRequest);
        requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
        Log.d("RESPONSE", String.valueOf(response));

        if (requestSucceeded) {
            // The converted JPEG is deleted only after a successful send.
            if (convertedImageFile != null) {
                ImageUtils2.deleteFile(convertedImageFile);
                convertedImageFile = null;
                Log.d(TAG, "convertedAttachmentImage cleared");
            }
        } else {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    /**
     * Uses the given view's window token, so any view attached to this window will do.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only request code 102 is acted on. A grant opens the file picker; a refusal that can still
     * be explained shows a dialog that asks again; any other refusal shows a toast. Results for
     * code 100 fall through with no action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {
            // The array length is checked first, because grantResults can be empty when the
            // request is interrupted.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openFilePicker();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
// You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles successful results by request code: 2 for the captured photo, 1 for a recorded video
     * or an openFilePicker result, and 3 for a gallery pick. Each branch resolves a file path,
     * rejects files of 26 MB or more, records the attachment and refreshes the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: " + attachments);

            Log.d(TAG, "photo Data: " + data);
            if (requestCode == 2) //photo
            {
                try {
                    File imgFile;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        // The same directory takePhoto wrote into, chosen by the same API level
                        // test.
                        imgFile = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()); //newly captured photo
                    } else {
                        imgFile = new File(Environment.getExternalStorageDirectory().toString()); //newly captured photo
                    }
                    Log.d(TAG, "file: " + imgFile);

                    // The directory is listed and searched for the name takePhoto built from
                    // photoTime.
                    File[] arrayOfFiles = imgFile.listFiles();
                    for (File newfile : arrayOfFiles) {
                        if (newfile.getName().equals("img_" + photoTime + ".jpg")) {
                            imgFile = newfile;
                            break;
                        }
                    }
                    attachmentPath = imgFile.getAbsolutePath();
                    Log.d(TAG, "attachmentPath: " + attachmentPath);

                    File file = new File(attachmentPath);
                    Long bytes = file.length();
                    // Whole megabytes: the byte count divided by 1,048,576, with the remainder
                    // dropped. Example: 27,262,975 bytes gives 25 and is accepted, while
                    // 27,262,976 bytes gives 26 and brings up the result dialog instead.
                    Long _10MbInBytes = bytes / (1024 * 1024);

                    HashMap<String, String> map = new HashMap<>();
                    if (_10MbInBytes > 25) {
                        String status = "";
                        showResultDialog(status);
                    } else {
                        // A path without a dot makes this substring throw; the catch below absorbs
                        // it, so such a file is not added.
                        String format = attachmentPath.substring(attachmentPath.lastIndexOf("."));
                        Log.d(TAG, "format: " + format);

                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(map);
                        Log.d(TAG, "" + attachments.size());

                        // Five is the cap: reaching it hides the add button. The adapter is
                        // created with the first entry and only notified after that.
                        if (attachments.size() >= 5) {//only allows 5 attachments
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1) {
                                // The adapter wraps the attachments list itself, so later
                                // notifications show new entries without building a new adapter.
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapter);
                            } else {
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 1) {//Video
                try {
                    Uri vidPickedUri = data.getData();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        // On API 30 and above, FileUtils.copyToDirectory copies the content into
                        // the Downloads directory and that copy is attached. Below that,
                        // FileUtils.getPath resolves the URI to a path.
                        attachmentPath = FileUtils.copyToDirectory(getActivity(), vidPickedUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), vidPickedUri);
                    }

                    File file = new File(attachmentPath);
                    Long bytes = file.length();
                    Long _10MbInBytes = bytes / (1024 * 1024);

                    HashMap<String, String> map = new HashMap<>();
                    if (_10MbInBytes > 25) {
                        String status = "";
                        showResultDialog(status);
                    } else {
                        String format = attachmentPath.substring(attachmentPath.lastIndexOf("."));
                        Log.d(TAG, "format: " + format);

                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(map);
                        Log.d(TAG, "attachmentlist: " + attachments.size());

                        if (attachments.size() >= 5) {//only allows 5 attachments
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1) {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapter);
                            } else {
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 3) { //gallery

                try {
                    Uri pickedUri = data.getData();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        attachmentPath = FileUtils.copyToDirectory(getActivity(), pickedUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), pickedUri);
                    }

                    File file = new File(attachmentPath);
                    Long bytes = file.length();
                    Long _10MbInBytes = bytes / (1024 * 1024);

                    HashMap<String, String> map = new HashMap<>();
                    if (_10MbInBytes > 25) {
                        String status = "";
                        showResultDialog(status);
                    } else {
                        String format = attachmentPath.substring(attachmentPath.lastIndexOf("."));
                        Log.d(TAG, "format: " + format);

                        // Gallery picks are also checked against CommonUtilities' supported image
                        // and video formats. An unsupported file is refused with a toast, and the
                        // list refresh below still runs.
                        if (CommonUtilities.isSupportedFormat(attachmentPath, "image") || CommonUtilities.isSupportedFormat(attachmentPath, "video")) {
                            map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                            map.put("attachmentFile", attachmentPath);
                            map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                            attachments.add(map);
                        } else {
                            Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                        }

                        Log.d(TAG, "attachmentlist: " + attachments.size());

                        if (attachments.size() >= 5) {//only allows 5 attachments
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1) {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentList.setAdapter(attachmentAdapter);
                            } else {
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "attachmentlist: " + attachments);
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    /**
     * Shows each attachment as a thumbnail, or as a video preview, with a remove button. It is
     * backed by the fragment's attachments list.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent,
                                                                         int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_photo_video, parent, false);

            return new AttachmentAdapter.AttachmentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, final int position) {

            // attachmentId is read but not used by the binding below.
            String type = items.get(position).get("attachmentType");
            String name = items.get(position).get("attachmentName");
            String id = items.get(position).get("attachmentId");
            String path = items.get(position).get("attachmentFile");

            Log.d(TAG, "DOC: " + path);

            if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("pneg")) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);

                // PNG files are decoded from the path, passed through ImageUtils.getAdjustedBitmap
                // and scaled to 120 by 120 pixels; the JPEG branch below does the same.
                Bitmap bm = Bitmap.createScaledBitmap(ImageUtils.getAdjustedBitmap(path, BitmapFactory.decodeFile(path)), 120, 120, true);
                holder.thumbnail.setImageBitmap(bm);
            } else if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);

                Bitmap bm = Bitmap.createScaledBitmap(ImageUtils.getAdjustedBitmap(path, BitmapFactory.decodeFile(path)), 120, 120, true);
                holder.thumbnail.setImageBitmap(bm);
            } else if (type.equalsIgnoreCase("avi")) {
                // AVI files show the VideoView in place of the thumbnail, positioned 100 ms into
                // the clip for the preview.
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("")) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri videoUri = Uri.parse(path);
                    holder.videoView.setVideoURI(videoUri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // Any other type keeps the image view and shows a generic resource icon.
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position, which stays correct
                    // after earlier removals, unlike the position captured at bind time. Because
                    // items is the fragment's attachments list, the removed entry will not be
                    // uploaded either.
                    items.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    // With the list at or under the five-item cap, the add button is shown again.
                    if (items.size() <= 5) {//only allows 5 attachments
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail, removeButton;
            public VideoView videoView;

            /**
             * Looks up the thumbnail, remove icon and video view in the grid_item_photo_video row.
             */
            public AttachmentViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                videoView = (VideoView) itemView.findViewById(R.id.vv_video);
            }
        }
    }

    ///////////////////////// Asynchronous Task /////////////////////////////////////////////////
    private class TicketDetailTask extends AsyncTask<Void, Void, Void> {
        /**
         * The action comes from the caller; setDefectCompleted passes actionSetDefectCompleted, so
         * this task marks the ticket completed and, on success, shows the result dialog.
         */
        private final String action, token, ticketId;

        WebServiceClient apiClient = new WebServiceClient();

        TicketDetailTask(String action, String token, String ticketId) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A fresh request carries only the action, token, ticket id and request type.
            apiRequest = new MultipartParams();

            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("iTicketId", ticketId);
            apiRequest.put("sRequestType", "GET");

            // Get response from received url
            response = apiClient.send(apiRequest);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog opened by the ticket task is closed here, whatever the outcome.
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) { // check fragment is added even it has dismsis
                if (requestSucceeded) {
                    String msg = "";
                    showResultDialog(msg);
                }
            }
        }
    }

    /**
     * Fetches the defect groups, parsing each into a DefectGroup with its items, and fills the
     * type spinner afterwards if the fragment is still attached.
     */
    private class DefectTypeLoadTask extends AsyncTask<Void, Void, Void> {
        private final String action, token;

        WebServiceClient apiClient = new WebServiceClient();

        DefectTypeLoadTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog covers the initial load, and onPostExecute closes it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            apiRequest = new MultipartParams();

            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("sRequestType", "GET");

            // Get response from received url
            response = apiClient.send(apiRequest);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSucceeded) {
                try {
                    if (action == actionGetDefectType) {
                        // The data entry is expected to be a JSON array; a parse failure is
                        // logged, and the spinner is still filled from whatever was added.
                        JSONArray array = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            DefectGroup itemObject = new DefectGroup(object);
                            // Entries are appended in JSON order, which is the order they appear
                            // in the spinner after the placeholder.
                            defectTypes.add(itemObject);//type+list_item
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // isAdded guards against the fragment having been removed while the request ran, since
            // getResources and the spinner cannot be used once it is detached.
            if (isAdded()) { // check fragment is added even it has dismsis
                if (requestSucceeded) {
                    Log.d(TAG, "defectTypeItemList: " + defectTypes);
                    populateDefectTypeSpinner();
                }
            }
        }
    }
}
