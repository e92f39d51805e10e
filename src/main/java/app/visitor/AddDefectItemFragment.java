/*
 * Runs a screen for adding defect cases to an existing defect report ticket and then finishing
 * that ticket. onCreate reads the session token and the ticket id from the arguments, and
 * onCreateView binds the views and calls setupListeners, which starts two background loads: the
 * report detail, which fills the ticket header and one card per existing case, and the defect
 * types, which fill a two-level pair of spinners. Submitting validates the form and, when a case
 * is filled in, posts it and then uploads each locally picked file to the returned case id on the
 * same worker thread. After that, the add-new-case path resets the form and reloads everything,
 * while the submit path marks the ticket completed and shows a success dialog that leads to the
 * report listing. Every task writes the shared fields apiRequest, apiResponse and requestSuccess,
 * and its onPostExecute reads them back, so tasks that overlap in time share those values.
 */
package app.visitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.defect.model.Attachment;
import app.inspection.model.DefectGroup;
import app.inspection.model.DefectReport;
import app.inspection.model.InspectionTicket;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field stays null until bindViews runs inside onCreateView, so no listener or task
 * callback may run before that.
 */
public class AddDefectItemFragment extends Fragment
{
    /**
     * Used as the log tag, and also as the back stack name and the fragment_from argument when the
     * success dialog opens the listing screen.
     */
    private final static String TAG = AddDefectItemFragment.class.getSimpleName();

    private ScrollView scrollView;
    private AlertDialog resultDialog;
    private LinearLayout reportLayout;

    private TextView toolbarTitle;
    private ImageButton backButton;

    private LinearLayout ticketDetailsLayout;
    private ImageView ticketDetailsToggle;
    private TextView ticketIdText, dateTimeText, reportedByText, relationshipText;

    private LinearLayout defectItemListLayout;
    private LinearLayout defectItemFormLayout;
    private TextInputLayout locationLayout, remarkLayout;
    private TextView defectItemCountText;
    private ImageView formToggle;

    private Spinner defectTypeSpinner, defectItemSpinner;
    private EditText remarkInput, locationInput;
    private TextView locationCountText, remarkCountText;

    private RecyclerView attachmentRecycler;
    private ImageButton addAttachmentButton;
    private Button submitButton, addNewCaseButton;

    /**
     * Parsed on a worker thread by LoadDefectReportTask, then read in that task's onPostExecute
     * and by LoadDefectItemsTask to build the case cards.
     */
    private InspectionTicket reportDetail;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    /**
     * Stays null until the first local file is accepted in onActivityResult, which creates it
     * around the same list object as attachments.
     */
    private RecyclerView.Adapter attachmentAdapter;

    SessionManager session;
    private SharedPreferences permissionPrefs;
    private ProgressDialog progressDialog;
    private boolean openedAppSettings;

    /**
     * Each of these is sent as sAction. The tasks compare their action argument with these fields
     * using ==, so callers must pass these same field references and not equal strings built
     * elsewhere.
     */
    private String token = "";
    private String detailAction = "getDefectReportDetail";
    private String typeAction = "getDefectType";
    private String addCaseAction = "addDefectCase";
    private String addAttachmentAction = "addDefectAttachment";
    private String setCompletedAction = "setDefectCompleted";

    /**
     * Rebuilt by LoadDefectItemsTask from reportDetail only when the report has at least one case,
     * so it stays null on a first load of a report with no cases.
     */
    private ArrayList<DefectReport> defectCases;
    /**
     * Index i here corresponds to row i + 1 of the type spinner, because row 0 holds the
     * placeholder. LoadDefectTypesTask appends to this list, so it is cleared before each reload.
     */
    private ArrayList<DefectGroup> defectTypes = new ArrayList<>();
    /**
     * Local files chosen for the next case, capped at five. Each map has attachmentType (the
     * extension), attachmentFile (the absolute path) and attachmentName (the file name).
     * AttachmentGridAdapter holds this same list object, so its removals change this list too.
     */
    private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    /**
     * Maps a case id to the JSONArray describing that case's server attachments.
     * openAttachmentViewer sends it to the viewer as a string.
     */
    private HashMap<String, Object> attachmentsByItem = new HashMap<>();

    private String ticketId = "";
    /**
     * Case id returned by addDefectCase. Each upload that follows sends it as iTypeId.
     */
    private String createdCaseId = "";
    /**
     * Ids of the chosen type and item. An empty string means the placeholder row is selected.
     */
    private String selectedType_id = "", selectedItem_id = "";
    /**
     * isNewCase chooses what happens after a successful case submit. isResetting is only ever set
     * to true, after the first add-new-case reset, so every later report and type load skips its
     * own progress dialog.
     */
    private boolean isNewCase = false, isResetting = false;
    /**
     * True while the ticket header or the entry form is hidden. Each toggle click flips its flag
     * and the matching icon.
     */
    private boolean ticketDetailsCollapsed = false, formCollapsed = false;

    /**
     * Written by whichever task last ran doInBackground. uploadAttachment relies on apiRequest
     * still holding the request that SubmitDefectCaseTask built just before.
     */
    private MultipartParams apiRequest;
    private HashMap<String, Object> apiResponse;
    private Boolean requestSuccess;
    /**
     * Raw data array from the type request, kept only while it is turned into DefectGroup objects.
     */
    JSONArray defectTypesJson;

    /**
     * Both arrays are sized to defectCases before any card is built, and are indexed by case
     * position. itemExpanded[i] false means card i shows its details.
     */
    private boolean[] itemExpanded;
    private TextView[] pageCountViews;
    private Uri outputUri;
    /**
     * Chooses between an image and a video capture intent in takePhoto. It is true only during the
     * synchronous takePhoto call made from the add-photo dialog.
     */
    private boolean isPhotoCapture = false;
    /**
     * attachmentPath holds the latest resolved file path. photoTimestamp holds the yyyyMMddHHmmss
     * stamp that names the captured image, so onActivityResult can find that file again.
     */
    String attachmentPath = "", photoTimestamp = "";
    /**
     * Temporary JPEG made by uploadAttachment for formats that need converting. It is deleted and
     * cleared after a successful upload.
     */
    private File convertedImageFile;

    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The methods below refer to them by
     * index, and permissionPrefs uses the name at index 0 as its key for "already asked once".
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The arguments bundle must be set before the fragment is created, because ticket_id from it
     * feeds every request the screen makes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment and used only by LoadDefectTypesTask. The other tasks use
        // CommonUtilities' shared progress dialog instead.
        progressDialog = new ProgressDialog(getActivity());

        // Private preferences whose only use here is a boolean recording that a permission prompt
        // was already shown. After that, the settings-screen route is offered instead of a direct
        // request.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus",getActivity().MODE_PRIVATE);

        session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read, so token comes from the current
        // session.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        // Sent as sToken with every request this screen makes.
        token = user.get("token");
        String getUserId = user.get("userid");
        String getCompanyId = user.get("companyid");
        String getUserType = user.get("usertype");

        Bundle bundle = this.getArguments();
        ticketId = bundle.getString("ticket_id");
        String fromFragment = bundle.getString("fragment_from");
        Log.d(TAG, "bundle: "+bundle);
    }

    /**
     * Acts only on request code 102, the storage-only request made from pickFromGallery and from
     * the ALLOW button below. Code 100 from the camera and video flows arrives here and takes no
     * action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This method will be called when the user will tap on allow or deny
        if(requestCode == 102) {
            // Checking whether user granted the permission or not.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                openFileChooser();
            }else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);
                alertDialog.setMessage("This lets Homestead store and access information like photos on your phone and its SD card.");

                alertDialog.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();

                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                            }
                        });

                alertDialog.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            }else{
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Dispatches on request code: 2 is a camera photo, 1 is the generic chooser or a video
     * capture, and 3 is the gallery chooser. Each accepted file goes through the same size check,
     * is added to attachments, and updates the grid and the add button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: "+attachments);

            Log.d(TAG, "photo Data: "+data);
            // The capture intent was given an EXTRA_OUTPUT uri, so the photo is located by name,
            // img_ plus photoTimestamp plus .jpg, rather than read from data.
            if (requestCode == 2) {
                try
                {
                    File dir;
                    // The folder choice must match the one in takePhoto: the app's own Pictures
                    // folder on API 30 and above, and the external storage root below that.
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        dir = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    } else {
                        dir = new File(Environment.getExternalStorageDirectory().toString());
                    }

                    Log.d(TAG,"file: "+dir);
                    // Scans the folder for the captured file. If nothing matches, dir is left as
                    // the folder itself and its path becomes attachmentPath.
                    for (File fn : dir.listFiles()) {
                        if (fn.getName().equals("img_"+photoTimestamp+".jpg")) {
                            dir = fn;
                            break;
                        }
                    }

                    attachmentPath = dir.getAbsolutePath();

                    Log.d(TAG,"attachmentPath: "+attachmentPath);
                    Long attachBytes = new File(attachmentPath).length();
                    // Integer division rounds down, so a file is refused only at 26 MiB or more.
                    // For example, 27,262,975 bytes gives 25 and is accepted, while 27,262,976
                    // bytes gives 26 and is refused.
                    Long attachMB = attachBytes/(1024*1024);

                    HashMap<String, String> attachFile = new HashMap<>();

                    // A file over the limit shows the ATT dialog and is not added to the list.
                    if (attachMB > 25){
                        showResultDialog("ATT");

                    }
                    else{
                        // If the path has no dot, lastIndexOf returns -1 and this substring
                        // throws. The catch below logs it, and the file is not added.
                        Log.d(TAG, "format: "+attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // For the path /storage/Pictures/img_123.jpg this stores type jpg, file
                        // /storage/Pictures/img_123.jpg and name img_123.jpg.
                        attachFile.put("attachmentType",attachmentPath.substring(attachmentPath.lastIndexOf(".")+1));
                        attachFile.put("attachmentFile",attachmentPath);
                        attachFile.put("attachmentName",attachmentPath.substring(attachmentPath.lastIndexOf("/")+1));
                        attachments.add(attachFile);

                        Log.d(TAG, "1attachmentlist: "+attachments.size());
                        // Five files is the cap. Reaching it hides the add button, and the
                        // adapter, which already exists, is refreshed.
                        if (attachments.size() >= 5){
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();

                        }
                        else{
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            // The first file creates the adapter around the same attachments list
                            // and attaches it to the recycler. Later files only refresh that
                            // adapter.
                            if (attachments.size() == 1){
                                attachmentAdapter = new AttachmentGridAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecycler.setAdapter(attachmentAdapter);
                            }
                            else{
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (requestCode == 1) {
                try
                {
                    Uri uri = data.getData();
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.getFilePath(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), uri);
                    }
                    Long attachBytes = new File(attachmentPath).length();
                    Long attachMB = attachBytes/(1024*1024);

                    HashMap<String, String> attachFile = new HashMap<>();

                    if (attachMB > 25){
                        showResultDialog("ATT");

                    }
                    else{
                        Log.d(TAG, "format: "+attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        attachFile.put("attachmentType",attachmentPath.substring(attachmentPath.lastIndexOf(".")+1));
                        attachFile.put("attachmentFile",attachmentPath);
                        attachFile.put("attachmentName",attachmentPath.substring(attachmentPath.lastIndexOf("/")+1));
                        attachments.add(attachFile);


                        Log.d(TAG, "attachmentlist: "+attachments.size());
                        if (attachments.size() >= 5){
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();

                        }
                        else{
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1){
                                attachmentAdapter = new AttachmentGridAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecycler.setAdapter(attachmentAdapter);
                            }
                            else{
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if (requestCode == 3) {
                try
                {
                    Uri uri = data.getData();
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.getFilePath(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), uri);
                    }
                    Long attachBytes = new File(attachmentPath).length();
                    Long attachMB = attachBytes/(1024*1024);

                    HashMap<String, String> attachFile = new HashMap<>();

                    if (attachMB > 25){
                        showResultDialog("ATT");

                    }
                    else{
                        Log.d(TAG, "format: "+attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        if (CommonUtilities.isSupportedFormat(attachmentPath, "image") || CommonUtilities.isSupportedFormat(attachmentPath, "video")) {
                            attachFile.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                            attachFile.put("attachmentFile", attachmentPath);
                            attachFile.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                            attachments.add(attachFile);
                        }else{
                            Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                        }

                        Log.d(TAG, "attachmentlist: "+attachments.size());
                        if (attachments.size() >= 5){
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();

                        }
                        else{
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1){
                                attachmentAdapter = new AttachmentGridAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecycler.setAdapter(attachmentAdapter);
                            }
                            else{
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "attachmentlist: "+attachments);

        }
        else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFileChooser();
            }

        }
    }

    /**
     * Accepts any MIME type from providers that can open a stream. The result arrives under code
     * 1.
     */
    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * Each tapped option is matched by comparing its text with the string resources rather than by
     * its index, so the options array and these comparisons must use the same resources.
     */
    private void showAddPhotoDialog() {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_take_video), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    // takePhoto reads this flag synchronously when it builds its intent, so
                    // resetting the flag right after the call does not change the intent already
                    // chosen.
                    isPhotoCapture = true;
                    takePhoto();
                    isPhotoCapture = false;
                } else if (options[item].equals(getResources().getString(R.string.txt_take_video))) {

                    Log.d(TAG, "isPhoto: " + isPhotoCapture);
                    recordVideo();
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
     * Launches LoadDefectReportTask only when a network is present and the host answers. Otherwise
     * it dismisses any shared progress dialog and shows the matching message. fetchDefectTypes,
     * submitCase and fetchTicket follow the same pattern.
     */
    public void fetchDefectReport() {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new LoadDefectReportTask(detailAction, token, ticketId).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Starts the type load, which fills defectTypes and then the type spinner. The reachability
     * checks and messages match fetchDefectReport.
     */
    public void fetchDefectTypes() {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new LoadDefectTypesTask(typeAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Row 0 holds the placeholder text, and row i + 1 holds defectTypes[i]. The type listener
     * subtracts one to get back to the list index.
     */
    public void populateDefectTypeSpinner() {
        List<String> typeArray = new ArrayList<>();
        typeArray.add(getResources().getString(R.string.txt_please_select));
        for (int i = 0; i < defectTypes.size(); i++) {
            typeArray.add(defectTypes.get(i).getType());
        }

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, typeArray) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // The placeholder row becomes a zero-height, hidden view inside the open dropdown,
                // so it shows only as the closed spinner's initial text.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // The super call receives null instead of convertView, so a recycled
                    // zero-height placeholder view is never reused for a real row.
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        Log.d(TAG, "spin typelist: " + typeArray);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defectTypeSpinner.setAdapter(typeAdapter);
    }

    /**
     * Builds a capture intent whose output file is named from the current time, then checks
     * permissions. The activity starts only when both permissions are granted, and its result
     * returns under code 2.
     */
    public void takePhoto() {
        Intent intent;
        if (isPhotoCapture) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        Calendar c = Calendar.getInstance();
        // The pattern gives 14 digits, from the year down to the second, so two captures in the
        // same second would produce the same file name.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = df.format(Long.valueOf(c.getTimeInMillis()));
        photoTimestamp = timestamp;

        Log.d(TAG, "photoTime : " + photoTimestamp);

        File dir;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            // The output file lives in the app's own Pictures folder on API 30 and above, and at
            // the external storage root below that. onActivityResult scans the same folder.
            dir = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + timestamp + ".jpg");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "img_" + timestamp + ".jpg");
        }

        // FileProvider accepts a file only under paths its provider declares, and the camera app
        // writes through the content uri it returns.
        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", dir);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 2);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);

            alertDialog.setCustomTitle(title);

            String permissionDeniedText;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card."));
                permissionDeniedText = "You denied storage access";
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Homestead<br/>"));
                permissionDeniedText = "You denied camera access";
            } else {
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Homestead<br/><b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card."));
                permissionDeniedText = "You denied camera and storage access";
            }

            alertDialog.setPositiveButton("ALLOW",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();

                            // ALLOW requests both permissions under code 100.
                            requestPermissions(permissions, 100);

                        }
                    });

            alertDialog.setNegativeButton("DENY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), permissionDeniedText, Toast.LENGTH_SHORT).show();
                        }
                    });

            // Showing Alert Message
            alertDialog.show();

            // Records that the prompt was shown, so a later call with no rationale flag sends the
            // user to app settings instead.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();

        } else {

            if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Homestead<br/><b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                alertDialog.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                openedAppSettings = true;

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                // Opens this package's app details screen under code 101.
                                startActivityForResult(intent, 101);

                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });

                alertDialog.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            } else {
                requestPermissions(permissions, 100);
            }

            // Written after both branches, so the next call takes the settings route if
            // permissions are still missing.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * The grant check uses permissions[0]. If it passes, the gallery chooser opens under code 3.
     * Otherwise the flow asks for WRITE_EXTERNAL_STORAGE under code 102, which
     * onRequestPermissionsResult handles by opening the generic chooser.
     */
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 3);
            CommonUtilities.isMenuOpen = true;
            // Returning here skips the preference write at the end, so "asked before" is recorded
            // only when the permission was not already granted.
            return;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);

            alertDialog.setCustomTitle(title);
            alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card."));

            alertDialog.setPositiveButton("ALLOW",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                        }
                    });

            alertDialog.setNegativeButton("DENY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

            // Showing Alert Message
            alertDialog.show();

        } else if (permissionPrefs.getBoolean(permissions[0], false)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);

            alertDialog.setCustomTitle(title);
            alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

            alertDialog.setPositiveButton("APP SETTINGS",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, 103);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

            alertDialog.setNegativeButton("NOT NOW",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

            // Showing Alert Message
            alertDialog.show();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }

        // Marks that a storage prompt or explanation was shown.
        SharedPreferences.Editor editor = permissionPrefs.edit();
        editor.putBoolean(permissions[0], true);
        editor.commit();
    }

    /**
     * EXTRA_VIDEO_QUALITY 1 asks for high quality. The result shares code 1 with the generic
     * chooser, so the recorded file is resolved from the returned data Uri.
     */
    public void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // Starts only when both permissions are granted. The denied branches below match the
            // ones in takePhoto.
            startActivityForResult(intent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            TextView title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);

            alertDialog.setCustomTitle(title);

            String permissionDeniedText;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card."));
                permissionDeniedText = "You denied storage access";
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Homestead<br/>"));
                permissionDeniedText = "You denied camera access";
            } else {
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Homestead<br/><b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card."));
                permissionDeniedText = "You denied camera and storage access";
            }

            alertDialog.setPositiveButton("ALLOW",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();

                            requestPermissions(permissions, 100);

                        }
                    });

            alertDialog.setNegativeButton("DENY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), permissionDeniedText, Toast.LENGTH_SHORT).show();
                        }
                    });

            // Showing Alert Message
            alertDialog.show();

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();

        } else {
            if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);
                alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Homestead<br/><b>Storage</b><br/>This lets Homestead storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                alertDialog.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                openedAppSettings = true;

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 101);

                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });

                alertDialog.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            } else {
                requestPermissions(permissions, 100);
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Must run after bindViews, because every listener touches a bound view. The two fetches start
     * first and run at the same time, and their results fill the header, the case cards and the
     * type spinner.
     */
    public void setupListeners() {
        fetchDefectReport();
        fetchDefectTypes();

        // Touching the scroll area hides the keyboard when the touched view has focus. Returning
        // false lets the touch go on to scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        reportLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Leaving the remark field hides the keyboard. The location field below does the same.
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

                // The counter is the current length followed by a resource suffix. For example, 12
                // typed characters show 12 plus that suffix, matching the 0 plus suffix set in
                // bindViews.
                remarkCountText.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_500_characters));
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

                locationCountText.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_100_characters));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Row 0 clears the type and disables the item spinner. Any other row maps to
        // defectTypes[position - 1], so row 3 selects defectTypes[2], and the item spinner is then
        // cleared, enabled and refilled from it.
        defectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position: " + position);
                if (position > 0) {
                    position = position - 1;

                    selectedType_id = defectTypes.get(position).getId();

                    Log.d(TAG, "selected_type_id: " + selectedType_id);

                    // Removing the old adapter first stops items of the previous type from showing
                    // while the new list is built.
                    defectItemSpinner.setAdapter(null);
                    defectItemSpinner.setEnabled(true);
                    populateItemSpinner(position);

                } else {
                    selectedType_id = "";
                    defectItemSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The type index comes from the type spinner's current row. For example, type row 2 and
        // item row 1 select defectTypes[1].getItems()[0].
        defectItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    int selectedPosition = defectTypeSpinner.getSelectedItemPosition() - 1;
                    int itemPosition = position - 1;

                    selectedItem_id = defectTypes.get(selectedPosition).getItems().get(itemPosition).getId();

                    Log.d(TAG, "selected_item_id: " + selectedItem_id);

                } else {
                    selectedItem_id = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top back stack entry, returning to the screen shown before this
                // one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Clicks alternate between showing and hiding the ticket header. The vertical icon marks
        // the shown state and the horizontal icon the hidden one. The form toggle below works the
        // same way.
        ticketDetailsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ticketDetailsCollapsed) {
                    ticketDetailsLayout.setVisibility(View.VISIBLE);

                    ticketDetailsToggle.setImageResource(R.drawable.icn_dot_black_vertical);

                    ticketDetailsCollapsed = false;
                } else {
                    ticketDetailsLayout.setVisibility(View.GONE);

                    ticketDetailsToggle.setImageResource(R.drawable.icn_dot_black_horizontal);

                    ticketDetailsCollapsed = true;
                }
            }
        });

        formToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (formCollapsed) {
                    defectItemFormLayout.setVisibility(View.VISIBLE);

                    formToggle.setImageResource(R.drawable.icn_dot_black_vertical);

                    formCollapsed = false;
                } else {
                    defectItemFormLayout.setVisibility(View.GONE);

                    formToggle.setImageResource(R.drawable.icn_dot_black_horizontal);

                    formCollapsed = true;
                }
            }
        });


        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPhotoDialog();
            }
        });

        // Submit finishes the report after any filled-in case is saved. Add-new-case saves a case
        // and keeps the form open for another. Both set isNewCase before calling submitForm, which
        // reads it.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isNewCase = false;
                submitForm(v);
            }
        });

        addNewCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isNewCase = true;
                submitForm(v);
            }
        });

    }

    /**
     * Called from LoadDefectItemsTask on a worker thread. It inflates and fills one case card and
     * builds its attachment pager, and only the final addView is posted to the UI thread.
     * itemExpanded and pageCountViews must already be sized to defectCases.
     */
    private void addDefectItemView(int position) {
        View rootView;

        rootView = LayoutInflater.from(requireActivity()).inflate(R.layout.list_single_item_defect_item_header, null);

        final String id = defectCases.get(position).getId();
        final String type = defectCases.get(position).getType();
        final String item = defectCases.get(position).getItem();
        final String remark = defectCases.get(position).getFormattedRemark();
        final String location = defectCases.get(position).getFormattedLocation();

        ImageView itemImage = (ImageView) rootView.findViewById(R.id.img_more_item_detail);
        TextView itemTitle = (TextView) rootView.findViewById(R.id.tv_defect_item_list_count);
        TextView itemType = (TextView) rootView.findViewById(R.id.tv_defect_type);
        TextView itemName = (TextView) rootView.findViewById(R.id.tv_defect_item);
        TextView itemRemark = (TextView) rootView.findViewById(R.id.tv_defect_remark);
        TextView itemLocation = (TextView) rootView.findViewById(R.id.tv_defect_location);
        LinearLayout itemDetailsLayout = (LinearLayout) rootView.findViewById(R.id.ll_defect_item_detail);
        LinearLayout galleryLayout = (LinearLayout) rootView.findViewById(R.id.ll_attachments);
        LinearLayout remarkLayout = (LinearLayout) rootView.findViewById(R.id.ll_remark);
        LinearLayout locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_location);
        ProgressBar gProgress = (ProgressBar) rootView.findViewById(R.id.pb_gallery);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.vp_gallery);
        pageCountViews[position] = (TextView) rootView.findViewById(R.id.tv_page_count);

        // Card titles count from one, so position 0 is shown with the number 1.
        itemTitle.setText(getResources().getString(R.string.txt_defect_item) + " " + (position + 1));
        itemType.setText(type);
        itemName.setText(item);
        // An empty remark, or the literal text null from the server, is shown as a dash. Location
        // follows the same rule below.
        if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
            itemRemark.setText(remark);
        } else {
            itemRemark.setText("-");
        }

        remarkLayout.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(location) && !location.equalsIgnoreCase("null")) {
            itemLocation.setText(location);
        } else {
            itemLocation.setText("-");
        }
        locationLayout.setVisibility(View.VISIBLE);

        // Server attachments are copied, and each one loads its thumbnail here on the worker
        // thread before the pager adapter reads it.
        if (defectCases.get(position).getAttachments() != null) {
            final ArrayList<Attachment> attachList = new ArrayList<>(defectCases.get(position).getAttachments());
            int atCount = attachList.size();

            if (atCount > 0) {
                try {
                    JSONArray galleryListInString = new JSONArray();

                    for (int i = 0; i < attachList.size(); i++) {
                        JSONObject gDetails = new JSONObject();
                        attachList.get(i).loadThumbnail(attachList.get(i).getLink(), attachList.get(i).getFormat());
                        gDetails.put("attachmentid", attachList.get(i).getId());
                        gDetails.put("attachmenttype", attachList.get(i).getFormat());
                        gDetails.put("attachmentname", attachList.get(i).getName());
                        gDetails.put("attachment", attachList.get(i).getLink());
                        galleryListInString.put(gDetails);
                    }
                    // Stored under the case id so openAttachmentViewer can find the list for
                    // whichever card is tapped. A JSONException leaves the entry missing.
                    attachmentsByItem.put(id, galleryListInString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "galleryListInString: " + attachmentsByItem);

                gProgress.setVisibility(View.GONE);
                galleryLayout.setVisibility(View.VISIBLE);

                final PagerAdapter adapter = new AttachmentPagerAdapter(getActivity(), attachList, id);

                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int page) {
                        // Pages count from zero, but the label counts from one. For example, page
                        // 2 of four attachments shows 3/4.
                        int i = page;
                        i++;
                        String count = i + "/" + attachList.size();
                        pageCountViews[position].setText(count);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                // Setting the limit to the attachment count keeps every page alive, so swiping
                // never rebuilds a page.
                viewPager.setOffscreenPageLimit(attachList.size());
                adapter.notifyDataSetChanged();

                // Sets the label for the first page before any swipe happens.
                String count = "1/" + attachList.size();
                pageCountViews[position].setText(count);
            }
        }

        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag starts false, meaning the details are shown. The first tap hides them
                // and sets the flag to true, and the next tap shows them again.
                if (itemExpanded[position]) {
                    itemDetailsLayout.setVisibility(View.VISIBLE);

                    itemImage.setImageResource(R.drawable.icn_dot_black_vertical);

                    itemExpanded[position] = false;
                } else {
                    itemDetailsLayout.setVisibility(View.GONE);

                    itemImage.setImageResource(R.drawable.icn_dot_black_horizontal);

                    itemExpanded[position] = true;
                }
            }
        });

        // Changes to the view tree must happen on the UI thread. Posts from one thread run in the
        // order they were made, so the cards appear in case order.
        getActivity().runOnUiThread(() -> {
            defectItemListLayout.addView(rootView);
        });
    }

    /**
     * Pops every entry from the one at index up to the top, including that entry, so index 0
     * empties the back stack. An empty back stack is left alone.
     */
    private void popBackStackTo(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(index);
            fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Takes the index into defectTypes, not the spinner row. Row 0 is the placeholder again, and
     * row j + 1 is item j of that type.
     */
    public void populateItemSpinner(int position) {
        List<String> itemArray = new ArrayList<>();
        itemArray.add(getResources().getString(R.string.txt_please_select));
        for (int i = 0; i < defectTypes.get(position).getItems().size(); i++) {
            itemArray.add(defectTypes.get(position).getItems().get(i).getItem());
        }

        ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, itemArray) {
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

        Log.d(TAG, "spin itemlist: " + itemArray);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defectItemSpinner.setAdapter(itemAdapter);
    }

    /**
     * Validation rules. The add-new-case path needs both a type and an item. The submit path with
     * no type fails if an item, a remark or an attachment is present, and otherwise goes straight
     * to completing the ticket. A chosen type without an item fails on both paths, and a type with
     * an item posts the case. Location is never checked.
     */
    private void submitForm(View view) {
        String typeError = "", itemError = "";
        boolean focusFlag = false, continueFlag = false;
        View focusView = null;

        hideKeyboard(view);

        String remark = remarkInput.getText().toString();
        String location = locationInput.getText().toString();
        int typePosition = defectTypeSpinner.getSelectedItemPosition();
        int itemPosition = defectItemSpinner.getSelectedItemPosition();

        if (typePosition == 0) {
            if (isNewCase) {
                focusFlag = true;
                focusView = defectTypeSpinner;
                typeError = getResources().getString(R.string.txt_please_select_defect_type);
            } else {
                // On the submit path with nothing chosen, an empty remark and no attachments,
                // there is no case to save, so continueFlag leads straight to completing the
                // ticket.
                if (itemPosition > 0 || !TextUtils.isEmpty(remark) || attachments.size() > 0) {
                    focusFlag = true;
                    focusView = defectTypeSpinner;
                    typeError = getResources().getString(R.string.txt_please_select_defect_type);
                } else {
                    continueFlag = true;
                }
            }

        } else if (itemPosition == 0) {
            if (isNewCase) {
                focusFlag = true;
                focusView = defectItemSpinner;
                itemError = getResources().getString(R.string.txt_please_select_defect_item);
            } else {
                // A type is always chosen at this point, so on the submit path a missing item is
                // also reported as an error.
                if (typePosition > 0) {
                    focusFlag = true;
                    focusView = defectItemSpinner;
                    itemError = getResources().getString(R.string.txt_please_select_defect_item);
                } else {
                    continueFlag = true;
                }
            }
        }

        Log.d(TAG, "focus: " + focusView);
        if (focusFlag) {
            // Moves focus to the spinner that needs a choice. The toast matches whichever spinner
            // is still on its placeholder row, checking type first.
            focusView.requestFocusFromTouch();
            if (typePosition == 0) {
                Toast.makeText(getActivity(), typeError, Toast.LENGTH_SHORT).show();
            } else if (itemPosition == 0) {
                Toast.makeText(getActivity(), itemError, Toast.LENGTH_SHORT).show();
            }
        } else if (continueFlag) {
            // Completes the ticket with the progress dialog shown, because no case task has shown
            // one.
            fetchTicket(ticketId, true);
        } else {
            // Sends the ids chosen through the spinner listeners, together with the raw remark and
            // location text.
            submitCase(ticketId, selectedType_id, selectedItem_id, remark, location);
        }

    }

    /**
     * Must run before setupListeners, because that method and every task callback use these
     * fields.
     */
    public void bindViews(View view) {

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        scrollView = (ScrollView) view.findViewById(R.id.sv_defect_report);
        reportLayout = (LinearLayout) view.findViewById(R.id.ll_defect_report);
        ticketDetailsToggle = (ImageView) view.findViewById(R.id.img_more_ticket_detail);
        ticketDetailsLayout = (LinearLayout) view.findViewById(R.id.ll_ticket_details);
        ticketIdText = (TextView) view.findViewById(R.id.tv_ticket_id);
        dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
        reportedByText = (TextView) view.findViewById(R.id.tv_reported_by);
        relationshipText = (TextView) view.findViewById(R.id.tv_relationship);
        defectItemListLayout = (LinearLayout) view.findViewById(R.id.ll_defect_item_list_parent);
        defectItemCountText = (TextView) view.findViewById(R.id.tv_defect_item_form_count);
        locationCountText = (TextView) view.findViewById(R.id.tv_count_location);
        remarkCountText = (TextView) view.findViewById(R.id.tv_count_remark);
        formToggle = (ImageView) view.findViewById(R.id.img_more_form);
        defectItemFormLayout = (LinearLayout) view.findViewById(R.id.ll_defect_item_form);
        defectTypeSpinner = (Spinner) view.findViewById(R.id.spin_defect_type);
        defectItemSpinner = (Spinner) view.findViewById(R.id.spin_defect_item);
        remarkInput = (EditText) view.findViewById(R.id.edt_remark);
        locationInput = (EditText) view.findViewById(R.id.edt_location);
        remarkLayout = (TextInputLayout) view.findViewById(R.id.til_remark);
        locationLayout = (TextInputLayout) view.findViewById(R.id.til_location);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentRecycler = (RecyclerView) view.findViewById(R.id.rv_attachment);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        addNewCaseButton = (Button) view.findViewById(R.id.btn_add_new_case);

        // Horizontal strip of thumbnails for the files picked for the next case.
        attachmentRecycler.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecycler.setLayoutManager(attachmentLayoutManager);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_new));
        backButton.setVisibility(View.GONE);
        remarkLayout.setHint(getResources().getString(R.string.txt_remark));
        locationLayout.setHint(getResources().getString(R.string.txt_location_optional));

        // Starts the counters with 0, using the same number-plus-suffix format the text watchers
        // write.
        locationCountText.setText("0" + getResources().getString(R.string.txt_0_of_100_characters));
        remarkCountText.setText("0" + getResources().getString(R.string.txt_0_of_500_characters));

        // The item spinner stays disabled until a type is chosen.
        defectItemSpinner.setEnabled(false);
    }


    /**
     * Each time the view is created, the views are bound again and both network loads restart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_add_more_item,
                container, false);

        bindViews(rootView);

        setupListeners();

        return rootView;
    }

    /**
     * Launches SubmitDefectCaseTask after the same network and host checks as fetchDefectReport.
     */
    public void submitCase(String ticketId, String typeId, String itemId, String remark, String location) {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new SubmitDefectCaseTask(addCaseAction, token, ticketId, typeId, itemId, remark, location).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the view passed in, so any attached view
     * in this window works.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Starts SetDefectCompletedTask for the ticket. loadingFlag decides whether that task shows a
     * progress dialog: true from submitForm, and false after a case submit whose dialog is still
     * open. Both ways, the task dismisses the dialog at the end.
     */
    public void fetchTicket(String ticketId, boolean loadingFlag) {
        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                new SetDefectCompletedTask(setCompletedAction, token, ticketId, loadingFlag).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Runs on SubmitDefectCaseTask's worker thread, once for each local file. The fields left from
     * the case request stay in apiRequest, these lines set the attachment fields, and each call
     * adds its file under the same key, attachment1.
     */
    public void uploadAttachment(String ticketId, String type, String typeId, String attachFile) {
        WebServiceClient apiClient = new WebServiceClient();

        // Reuses the request built by the case submission and overwrites its fields
        apiRequest.putString("sAction", addAttachmentAction);
        apiRequest.putString("sToken", token);
        apiRequest.putString("sType", type);
        apiRequest.putString("iTicketId", ticketId);
        apiRequest.putString("iTypeId", typeId);
        // This request is sent as POST, unlike the GET requests elsewhere, which carry no file.
        apiRequest.putString("sRequestType", "POST");

        if (!TextUtils.isEmpty(attachFile)) {
            try {
                Log.d("attachmentPath", attachFile);
                // The text after the last dot chooses the path. Formats ImageUtils2 can convert
                // are sent as a new JPEG, and the rest are sent as the original file.
                String attachmentFileFormat = attachFile.substring(attachFile.lastIndexOf('.') + 1);

                Log.d("attachmentFileFormat", attachmentFileFormat);

                if (ImageUtils2.isConvertibleFormat(attachmentFileFormat)) {
                    convertedImageFile = ImageUtils2.convertToJpeg(getActivity(), attachFile);
                    apiRequest.putFile("attachment1", convertedImageFile);

                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");
                } else {
                    apiRequest.putFile("attachment1", new File(attachFile));

                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        apiResponse = apiClient.send(apiRequest);

        // Boolean.parseBoolean gives true only for the text true in any letter case, so any other
        // success value counts as a failure.
        requestSuccess = Boolean.parseBoolean(apiResponse.get("success").toString());
        Log.d("RESPONSE", String.valueOf(apiResponse));

        if (requestSuccess) {
            // Delete the converted jpeg file that was created for the upload
            if (convertedImageFile != null) {
                ImageUtils2.deleteFile(convertedImageFile);
                convertedImageFile = null;
                Log.d(TAG, "convertedAddDefectReportImage cleared");
            }
        } else {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    /**
     * ATT reports an oversized attachment and SUC reports a completed ticket. Other codes leave
     * the layout's default icon and text. The dialog cannot be cancelled, so OK is the only way
     * out.
     */
    private void showResultDialog(String result) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        LinearLayout dialog_parent = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        final Button okButton = (Button) v.findViewById(R.id.btn_ok);
        TextView message = (TextView) v.findViewById(R.id.tv_msg);

        try {
            if (result.equalsIgnoreCase("ATT")) {
                img.setImageResource(R.drawable.icon_alert);
                message.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            } else if (result.equalsIgnoreCase("SUC")) {
                img.setImageResource(R.drawable.dialog_icon_thick);
                message.setText(getResources().getString(R.string.txt_defect_report_success_msg));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        resultDialog = builder.create();
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                // After success, OK clears the whole back stack and then opens the listing in
                // frame_container, recorded under TAG, so back from the listing does not return
                // here.
                if (result.equalsIgnoreCase("SUC")) {
                    popBackStackTo(0);

                    Fragment fragment = new DefectReportListingFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();

                    args.putString("fragment_from", TAG);

                    fragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * The constructor runs on the UI thread, and remark and location go through
     * CommonUtilities.decryptStringAlt there. doInBackground posts the case, and on success
     * uploads every local file in order on the same worker thread, so onPostExecute runs only
     * after all uploads are done.
     */
    @SuppressLint("StaticFieldLeak")
    private class SubmitDefectCaseTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String ticketId;
        private final String typeId;
        private final String itemId;
        private final String remark;
        private final String location;

        SubmitDefectCaseTask(String action, String token, String ticketId, String typeId, String itemId, String remark, String location) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.typeId = typeId;
            this.itemId = itemId;
            this.remark = CommonUtilities.decryptStringAlt(remark);
            this.location = CommonUtilities.decryptStringAlt(location);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A fresh request object is stored in the shared field, and uploadAttachment then
            // reuses it.
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iTicketId", ticketId);
            apiRequest.putString("iTypeId", typeId);
            apiRequest.putString("iItemId", itemId);
            apiRequest.putString("sRemark", remark);
            apiRequest.putString("sLocation", location);
            apiRequest.putString("sRequestType", "GET");

            apiResponse = apiClient.send(apiRequest);

            requestSuccess = Boolean.parseBoolean(apiResponse.get("success").toString());
            Log.d("RESPONSE", String.valueOf(apiResponse));
            if (requestSuccess) {
                try {
                    // The action is compared by reference, which matches because submitCase passes
                    // the addCaseAction field itself.
                    if (action == addCaseAction) {
                        JSONObject jsonData = new JSONObject(apiResponse.get("data").toString());
                        // The new case id is needed before any upload, because every file is
                        // attached to it.
                        createdCaseId = jsonData.getString("caseId");

                        if (attachments.size() > 0) {
                            for (int i = 0; i < attachments.size(); i++) {
                                uploadAttachment(ticketId, "CASE", createdCaseId, attachments.get(i).get("attachmentFile"));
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
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isAdded skips UI work once the fragment has left its activity while the request was
            // running.
            if (isAdded()) {
                if (requestSuccess) {
                    // Add-new-case path: empties the form and the lists, sets isResetting, and
                    // reloads the report and types, so the new case appears as a card and the form
                    // numbering moves on.
                    if (isNewCase) {
                        addAttachmentButton.setVisibility(View.VISIBLE);
                        attachmentRecycler.setAdapter(null);
                        defectTypeSpinner.setAdapter(null);
                        defectItemSpinner.setAdapter(null);
                        defectItemSpinner.setEnabled(false);
                        remarkInput.setText("");
                        locationInput.setText("");

                        attachments.clear();
                        defectCases.clear();
                        // Cleared because LoadDefectTypesTask appends, and a reload would
                        // otherwise add every type twice.
                        defectTypes.clear();

                        selectedType_id = "";
                        selectedItem_id = "";


                        isResetting = true;

                        fetchDefectReport();
                        fetchDefectTypes();

                    } else {
                        // Submit path: the case is saved, so the ticket is now marked completed
                        // without opening a second progress dialog.
                        fetchTicket(ticketId, false);
                    }
                }
            }
        }

    }


    /**
     * Sends setDefectCompleted for the ticket. onPostExecute always dismisses the shared progress
     * dialog and shows the success dialog only when the request succeeded.
     */
    @SuppressLint("StaticFieldLeak")
    private class SetDefectCompletedTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String ticketId;
        private final boolean showProgress;


        SetDefectCompletedTask(String action, String token, String ticketId, boolean loading) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.showProgress = loading;
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iTicketId", ticketId);
            apiRequest.putString("sRequestType", "GET");

            apiResponse = apiClient.send(apiRequest);

            requestSuccess = Boolean.parseBoolean(apiResponse.get("success").toString());
            Log.d("RESPONSE", String.valueOf(apiResponse));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (requestSuccess) {
                    showResultDialog("SUC");
                }
            }
        }

    }

    /**
     * Fetches the report detail and parses it into an InspectionTicket on the worker thread.
     * onPostExecute fills the header, turns the relationship code into a display label, clears the
     * card list and starts LoadDefectItemsTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDefectReportTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String ticketId;


        LoadDefectReportTask(String action, String token, String ticketId) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iTicketId", ticketId);
            apiRequest.putString("sRequestType", "GET");

            apiResponse = apiClient.send(apiRequest);

            requestSuccess = Boolean.parseBoolean(apiResponse.get("success").toString());
            Log.d("RESPONSE", String.valueOf(apiResponse));
            if (requestSuccess) {
                try {
                    // Matched by reference against the detailAction field that fetchDefectReport
                    // passes.
                    if (action == detailAction) {
                        JSONObject jsonData = new JSONObject(apiResponse.get("data").toString());
                        reportDetail = new InspectionTicket(jsonData);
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
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load shows and dismisses its own dialog. During a reset the dialog
            // from the case submit stays open, and LoadDefectItemsTask closes it.
            if (!isResetting) {
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isResetting) {
                CommonUtilities.dismissProgressDialog();
            }
            if (isAdded()) {
                if (requestSuccess) {
                    ticketIdText.setText(reportDetail.getTicketNo());
                    dateTimeText.setText(reportDetail.getCreatedTime());
                    reportedByText.setText(reportDetail.getName());

                    String relationship = "";
                    // The five known codes map to string resources. Any other value leaves the
                    // label empty.
                    switch (reportDetail.getRelationship()) {
                        case "OWNER":
                            relationship = getResources().getString(R.string.txt_owner);
                            break;

                        case "FAMILY":
                            relationship = getResources().getString(R.string.txt_family);
                            break;

                        case "RELATIVE":
                            relationship = getResources().getString(R.string.txt_relative);
                            break;

                        case "FRIEND":
                            relationship = getResources().getString(R.string.txt_friend);
                            break;

                        case "TENANT":
                            relationship = getResources().getString(R.string.txt_tenant);
                            break;

                    }
                    relationshipText.setText(relationship);

                    // removeAllViews runs in this same UI callback before any addView that the new
                    // task posts, so old cards are gone before new ones arrive.
                    new LoadDefectItemsTask().execute();
                    defectItemListLayout.removeAllViews();
                }
            }
        }

    }

    /**
     * Sizes the per-case arrays and builds each card on a worker thread. onPostExecute closes the
     * shared progress dialog and sets the form header to the next case number.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDefectItemsTask extends AsyncTask<Void, Void, Void> {

        LoadDefectItemsTask() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A report with no cases leaves defectCases, itemExpanded and pageCountViews as they
            // were.
            if (reportDetail.getCases().size() > 0) {
                defectCases = new ArrayList<>(reportDetail.getCases());

                itemExpanded = new boolean[defectCases.size()];

                pageCountViews = new TextView[defectCases.size()];

                for (int i = 0; i < defectCases.size(); i++) {
                    addDefectItemView(i);
                }

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                // With exactly 14 saved cases, add-new-case is hidden, so the form's case 15 can
                // only be saved through the submit path.
                if (defectCases.size() == 14) {
                    addNewCaseButton.setVisibility(View.GONE);
                }
                // The form is numbered one past the saved cases. For example, 3 saved cases make
                // the header end in 4.
                String title = getResources().getString(R.string.txt_defect_item) + " " + (defectCases.size() + 1);
                defectItemCountText.setText(title);

            }
        }

    }

    /**
     * Loads every defect type with its items into defectTypes, then fills the type spinner. It
     * uses the fragment's own progressDialog rather than the shared one.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDefectTypesTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;


        LoadDefectTypesTask(String action, String token) {
            this.action = action;
            this.token = token;
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sRequestType", "GET");

            apiResponse = apiClient.send(apiRequest);

            requestSuccess = Boolean.parseBoolean(apiResponse.get("success").toString());
            Log.d("RESPONSE", String.valueOf(apiResponse));
            if (requestSuccess) {
                try {
                    // Each array element becomes one DefectGroup, appended in server order, which
                    // is also the spinner order.
                    if (action == typeAction) {
                        defectTypesJson = new JSONArray(apiResponse.get("data").toString());
                        for (int i = 0; i < defectTypesJson.length(); i++) {
                            JSONObject jsonObject = defectTypesJson.getJSONObject(i);
                            DefectGroup defectType = new DefectGroup(jsonObject);

                            defectTypes.add(defectType);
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
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isResetting) {
                // The dialog builds its default content when first shown, so the custom loading
                // layout is set after show() to replace it.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed without checking isResetting, which also covers the reset case where it
            // was never shown.
            progressDialog.dismiss();
            if (isAdded()) {
                if (requestSuccess) {
                    Log.d(TAG, "defectTypeItemList: " + defectTypes);
                    populateDefectTypeSpinner();
                }
            }
        }

    }

    /**
     * Shows the local files picked for the next case. It shares its list with the fragment, so a
     * removal here also drops the file from the upload.
     */
    public class AttachmentGridAdapter extends RecyclerView.Adapter<AttachmentGridAdapter.AttachmentViewHolder>{
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();


        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoImage, removeButton;
            public VideoView videoView;

            public AttachmentViewHolder(View view) {
                super(view);

                photoImage = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
                videoView = (VideoView) view.findViewById(R.id.vv_video);
            }
        }

        public AttachmentGridAdapter(ArrayList<HashMap<String, String>> attachments) {
            // Keeps the caller's list object rather than a copy, so changes made by
            // onActivityResult show up after a refresh.
            this.attachments = attachments;
        }

        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, final int position) {
            Bitmap bitmap;
            final String attachType = attachments.get(position).get("attachmentType");
            final String attachName = attachments.get(position).get("attachmentName");
            final String attachId = attachments.get(position).get("attachmentId");
            final String filePath = attachments.get(position).get("attachmentFile");

            Log.d(TAG, "DOC: " + filePath);

            // Image branches decode the file, apply ImageUtils.fixOrientation and scale to 120 by
            // 120, which ignores the aspect ratio. The jpg and jpeg branch below does the same.
            if (attachType.equalsIgnoreCase("png") || attachType.equalsIgnoreCase("pneg")) {
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                bitmap = BitmapFactory.decodeFile(filePath);
                bitmap = ImageUtils.fixOrientation(filePath, bitmap);
                bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                holder.photoImage.setImageBitmap(bitmap);

            }
            else if (attachType.equalsIgnoreCase("jpg") || attachType.equalsIgnoreCase("jpeg")) {
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                bitmap = BitmapFactory.decodeFile(filePath);
                bitmap = ImageUtils.fixOrientation(filePath, bitmap);
                bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                holder.photoImage.setImageBitmap(bitmap);
            }
            else if (attachType.equalsIgnoreCase("avi")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri uri = Uri.parse(filePath);

                    holder.videoView.setVideoURI(uri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }

            }
            else if (attachType.equalsIgnoreCase("flv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri uri = Uri.parse(filePath);

                    holder.videoView.setVideoURI(uri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            else if (attachType.equalsIgnoreCase("wmv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri uri = Uri.parse(filePath);

                    holder.videoView.setVideoURI(uri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            else if (attachType.equalsIgnoreCase("mov")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri uri = Uri.parse(filePath);

                    holder.videoView.setVideoURI(uri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            else if (attachType.equalsIgnoreCase("mp4")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri uri = Uri.parse(filePath);

                    holder.videoView.setVideoURI(uri);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            else {
                holder.photoImage.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition gives the row's current index, so the right entry is
                    // removed even after earlier removals moved rows. The full refresh then
                    // rebinds every row.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();

                    // After a removal the list holds at most four files, so the add button is
                    // shown again.
                    if (attachments.size() <= 5) {
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }

                }
            });
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_photo_video, parent, false);

            return new AttachmentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

    }

    /**
     * Pages through one case's server attachments. itemKey is that case's id and is passed along
     * so a tap opens the viewer with the same case's list.
     */
    public class AttachmentPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<Attachment> attachments;
        private String itemKey = "";

        public AttachmentPagerAdapter(Context context, ArrayList<Attachment> attachments, String itemKey) {
            this.attachments = attachments;
            this.inflater = LayoutInflater.from(context);
            this.itemKey = itemKey;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager destroy and rebuild every page on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A new inflater is taken from the activity for each page, replacing the one built in
            // the constructor.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View imageLayout = inflater.inflate(R.layout.view_pager_image_video, null);
            RelativeLayout attachment = (RelativeLayout) imageLayout.findViewById(R.id.rl_attach);
            ImageView image = (ImageView) imageLayout.findViewById(R.id.img_attach);
            VideoView video = (VideoView) imageLayout.findViewById(R.id.vv_attach);
            LinearLayout videoOverlay = (LinearLayout) imageLayout.findViewById(R.id.ll_video_overlay);
            ProgressBar progress = (ProgressBar) imageLayout.findViewById(R.id.pBar);
            LinearLayout unsupport = (LinearLayout) imageLayout.findViewById(R.id.ll_unsupport_file);

            Log.d(TAG, "attachList: " + attachments.size() + " " + attachments);

            String attachType = attachments.get(position).getFormat();
            String attachLink = attachments.get(position).getLink();
            Bitmap thumbnail = attachments.get(position).getThumbnail();

            // These five extensions count as video and show a thumbnail over a VideoView.
            // Everything else shows the thumbnail bitmap as an image.
            if (attachType.equalsIgnoreCase("avi") ||
                    attachType.equalsIgnoreCase("flv") ||
                    attachType.equalsIgnoreCase("wmv") ||
                    attachType.equalsIgnoreCase("mov") ||
                    attachType.equalsIgnoreCase("mp4")) {

                image.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);
                showVideoThumbnail(video, attachLink, progress, videoOverlay, thumbnail);

            } else {
                image.setVisibility(View.VISIBLE);
                video.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);
                unsupport.setVisibility(View.GONE);
                // The thumbnail was loaded in addDefectItemView before this adapter was created.
                image.setImageBitmap(thumbnail);

                progress.setVisibility(View.GONE);
            }

            // The image and its container both open the full viewer at this page.
            bindAttachmentClick(image, position, attachment, itemKey);

            container.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches its key only when
            // the two are the same object.
            return view == object;
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, which was also its key.
            container.removeView((View) object);
        }

    }

    /**
     * Both views open the viewer at the same position with the same case key.
     */
    private void bindAttachmentClick(View attachFile, final int position, RelativeLayout attachment, final String itemKey) {
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachmentViewer(position, itemKey);
            }
        });

        attachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachmentViewer(position, itemKey);
            }
        });

    }

    /**
     * Sends the case's attachment JSON as a string, along with the tapped index and a category
     * tag. It needs attachmentsByItem to hold an entry for itemKey, which addDefectItemView stores
     * before it builds the pager.
     */
    public void openAttachmentViewer(int position, String itemKey) {
        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        intent.putExtra("attachment_list", attachmentsByItem.get(itemKey).toString());
        intent.putExtra("attachment_position", position);
        intent.putExtra("attachment_category", "defreport");

        getActivity().startActivity(intent);
    }

    /**
     * Shows the spinner, then swaps to the play overlay. A null thumbnail leaves the VideoView
     * without a background, and otherwise the thumbnail becomes its background.
     */
    public void showVideoThumbnail(VideoView videoView, String filePath, ProgressBar progressBar, LinearLayout videoOverlay, Bitmap thumbnail) {

        try {
            progressBar.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoOverlay.setVisibility(View.GONE);

            if (thumbnail == null) {
                progressBar.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.VISIBLE);
            } else {
                try {
                    Drawable drawable = new BitmapDrawable(getResources(), thumbnail);
                    Log.d(TAG, "done");
                    // The thumbnail is set as the VideoView background, so a frame shows without
                    // starting playback.
                    videoView.setBackground(drawable);

                    progressBar.setVisibility(View.GONE);
                    videoOverlay.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

    }

}
