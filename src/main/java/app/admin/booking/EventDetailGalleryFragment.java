/*
 * Lets a user review and edit an event's photo gallery. The grid starts from a JSON array passed
 * in the arguments, and admins can add local photos by camera or picker and remove any entry.
 * Edits are only staged locally in three lists: attachments (what the grid shows), newAttachments
 * (local files to upload) and removedAttachmentIds (server ids to delete). On save, the event
 * detail is fetched first, and only an active event that has not started leads to a confirm
 * dialog. Confirming starts the upload, then the delete, then navigation to EventDetailsFragment.
 * The three AsyncTasks share requestParams, response and success, and the flags chosen at save
 * decide which tasks run and who shows or hides the progress dialog.
 */
package app.admin.booking;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.visitor.EventDetailsFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailGalleryFragment extends Fragment {

    /**
     * Serves three purposes: the log tag, the FRAGMENT_FROM value handed to EventDetailsFragment,
     * and the back stack name used when that fragment is pushed.
     */
    private final static String logTag = EventDetailGalleryFragment.class.getSimpleName();

    private ImageButton navigateBackButton;
    private TextView hostNameView;
    private ImageButton addAttachmentButton;
    private RecyclerView attachmentList;
    private Button saveButton;

    /**
     * Holds the most recently created custom dialog. Each dialog's button listener dismisses
     * through this field, so opening another dialog before the first is closed makes the earlier
     * listener dismiss the newer one.
     */
    private AlertDialog currentDialog;

    private RecyclerView.Adapter attachmentAdapter;
    /**
     * Created in onCreate and reused by the upload and delete tasks. Which task shows it and which
     * dismisses it depends on the save flags below.
     */
    ProgressDialog progressDialog;
    /**
     * Backed by the private preference file "permissionStatus" and keyed by the permission name in
     * cameraPermissions[0]. A stored true means a request was already made once, which lets the
     * permission flows tell a first ask from a repeat denial.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set to true when takePhoto sends the user to the app's system settings page.
     */
    private boolean openedAppSettings;

    /**
     * Written by whichever task ran most recently in doInBackground and read in its onPostExecute.
     * Because all tasks share these fields, a task that finishes later overwrites an earlier
     * task's values.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray eventData;
    String errorMessage;
    /**
     * Temporary file produced by ImageUtils2.convertImage for the file being uploaded. The upload
     * loop deletes it and clears the field only after a successful response.
     */
    private File convertedImage;

    /**
     * Raw event detail strings copied from the last Detail object of the getEventDetail response.
     * They feed the status and time checks in EventDetailTask.onPostExecute.
     */
    private String eventStatus;
    private String eventStartDate;
    private String eventStartTime;
    private String eventEndDate;
    private String eventEndTime;
    private String requiresRegistration;
    private String regStart;
    private String regEnd;
    private String eventType;
    /**
     * Derived from the fields above in EventDetailTask.onPostExecute. Together they decide whether
     * saving is blocked with a status dialog or allowed to proceed to the confirm dialog.
     */
    private boolean isRecurring;
    private boolean isRegistrationRequired;
    private boolean isEventHappening;
    private boolean isRegClosed;
    private boolean isEventActive;
    private boolean isEventExpired;
    private boolean isEventCancelled;

    /**
     * Values sent as sAction, one for each of the three web service calls this screen makes.
     */
    private String addAttachmentAction = "addEventAttachment";
    private String deleteAttachmentAction = "deleteEventAttachment";
    private String getEventDetailAction = "getEventDetail";
    /**
     * Read as an int from the "EventId" argument, defaulting to 0 when absent. It is sent as
     * iEventId for the detail lookup and as iTypeId for uploads.
     */
    private int eventId;

    SessionManager sessionManager;

    /**
     * A single parameter set shared by every task and every loop iteration. Each request re-puts
     * its own keys onto this same object before calling sendRequest.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * At most one of these three flags is set by a save tap. They pick the task chain in
     * showSaveConfirmDialog and decide where the progress dialog is shown and dismissed.
     */
    private boolean onlyNewAttachments = false;
    private boolean onlyRemovedAttachments = false;
    private boolean hasBothChanges = false;

    /**
     * Becomes "ADMIN" for owner and staff accounts, and only that value shows the add-photo
     * button.
     */
    private String userRole = "";
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    /**
     * Backing list of the grid adapter, where each item is a map with the keys attachmentId,
     * attachmentName, attachmentFile and attachmentType. Server items have a non-empty
     * attachmentId, while locally added items have an empty id and a local file path.
     */
    ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();
    /**
     * Holds the same map objects as the initial server entries in attachments, so removing an item
     * from the grid leaves it in this list.
     */
    ArrayList<HashMap<String, Object>> originalAttachments = new ArrayList<>();
    /**
     * The locally picked items still to be uploaded. Each map is also present in attachments, and
     * the remove handler matches the two by file path.
     */
    ArrayList<HashMap<String, Object>> newAttachments = new ArrayList<>();
    /**
     * Server attachment ids the user removed from the grid. DeleteAttachmentTask sends one delete
     * request per id.
     */
    private ArrayList<String> removedAttachmentIds = new ArrayList<>();
    private String attachmentPath = "";
    /**
     * JSON array text from the "galleryArr" argument. The literal string "null" means there is no
     * gallery to show.
     */
    private String galleryJson = "";

    /**
     * Name of the screen the flow started from. After saving it decides how far back the stack is
     * popped before EventDetailsFragment is pushed.
     */
    private String fragmentFromRoot = "";

    /**
     * Index 0 is CAMERA and index 1 is WRITE_EXTERNAL_STORAGE. The permission code refers to both
     * by index, so their order matters.
     */
    String[] cameraPermissions;
    /**
     * Timestamp string set by takePhoto and used to build the capture file name
     * img_<photoTime>.jpg, which onActivityResult looks up again after the camera returns.
     */
    private String photoTime;

    /**
     * Shared Universal Image Loader instance, used by the adapter to load server images
     * synchronously during binding.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Public no-argument constructor. Arguments arrive in the bundle read in onCreate().
     */
    public EventDetailGalleryFragment() {
        new Handler();
        photoTime = "";
        // The order of this array is relied upon elsewhere: [0] is checked alone for the gallery
        // flow, while both entries are checked and requested together for the camera flow.
        cameraPermissions = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.checkLogin();
        // set the usertype from sessionManager
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token is passed to every task as sToken. The other session values are stored but
        // only userType drives behaviour here.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        if(userType.equalsIgnoreCase("Owner")){
        }

        if(userType.equalsIgnoreCase("Staff")){
        }

        // The comparison ignores case, so "staff" and "Owner" both become ADMIN. "RESIDENTOWNER"
        // becomes RESIDENT, and any other value leaves userRole at its initial empty string, which
        // hides the add button.
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            userRole = "ADMIN";
        } else if (userRole.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        }

        Bundle bundle = getArguments();
        eventId = bundle.getInt("EventId");
        // Must be present: initViews calls equalsIgnoreCase on this string, so a missing
        // "galleryArr" argument fails there.
        galleryJson = bundle.getString("galleryArr");

        String tempFrom = bundle.getString("FRAGMENT_FROM");

        // Kept for the pop-depth choice made after saving or after a status dialog.
        fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

        Log.d(logTag, "bundle: " + bundle);

    }

    /**
     * Binds the views, sets up a three-column grid, and fills attachments and originalAttachments
     * from galleryJson. It must run before setClickListeners, which attaches listeners to the
     * views found here.
     */
    public void initViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        saveButton = (Button) view.findViewById(R.id.btn_save);

        attachmentList.setHasFixedSize(true);
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 3);
        attachmentList.setLayoutManager(lm);

        hostNameView.setText(getResources().getString(R.string.txt_edit_gallery));

        // Hides adding for non-admins. Removal stays available through each cell's remove icon
        // whatever the role.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            addAttachmentButton.setVisibility(View.VISIBLE);
        } else {
            addAttachmentButton.setVisibility(View.GONE);
        }

        // When the argument is the literal "null", no adapter is set and the grid stays empty. The
        // first successful pick in onActivityResult then creates one.
        if (!galleryJson.equalsIgnoreCase("null")) {
            try {
                JSONArray galleryArr = new JSONArray(galleryJson);

                // Each entry needs all four keys. A missing key throws JSONException, which stops
                // the loop but keeps the entries already added, and the adapter is still set
                // afterwards.
                for (int j = 0; j < galleryArr.length(); j++) {
                    JSONObject galleryObj = galleryArr.getJSONObject(j);
                    String attachmentId = galleryObj.getString("attachmentid");
                    String attachmentName = galleryObj.getString("attachmentname");
                    String attachment = galleryObj.getString("attachment");
                    String attachmentType = galleryObj.getString("attachmenttype");

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("attachmentId", attachmentId);
                    data.put("attachmentName", attachmentName);
                    data.put("attachmentFile", attachment);
                    data.put("attachmentType", attachmentType);

                    // The same map instance goes into both lists, so later changes to one map
                    // would show in both. Removing it from attachments does not remove it from
                    // originalAttachments.
                    attachments.add(data);
                    originalAttachments.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(logTag, "Fail to catch json data. ");
            }
            Log.d(logTag, "attachmentList: " + attachments);
            Log.d(logTag, "oriAttachList: " + originalAttachments);

            // The adapter keeps a reference to this list rather than a copy, so additions and
            // removals on attachments appear once the adapter is notified.
            attachmentAdapter = new EventDetailGalleryFragment.AttachmentAdapter(attachments);
            attachmentAdapter.notifyDataSetChanged();
            attachmentList.setAdapter(attachmentAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_detail_gallery, container, false);
        initViews(view);
        setClickListeners();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDocumentPicker();
            } else {
                // A true rationale means the user denied once without choosing "don't ask again".
                // ALLOW then re-requests with the same code 102, which brings control back here.
                // Otherwise only a toast is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    String title = getResources().getString(R.string.txt_allow_ineighbour_storage);
                    titleView.setText(title);
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(titleView);
                    builder.setMessage("This lets Estate Portal store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(logTag, "attachlist: " + newAttachments);
            Log.d(logTag, "photo Data: " + data);
            if (requestCode == 2) {
                try {
                    File root;
                    // The directory choice must match takePhoto's choice for the same SDK check,
                    // or the captured file won't be found in the scan below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        root = new File((getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)).toString());
                    } else {
                        root = new File(Environment.getExternalStorageDirectory().toString());
                    }
                    Log.d(logTag, "file: " + root);
                    // Searches for img_<photoTime>.jpg. If there is no match, root is left as the
                    // directory and its path becomes attachmentPath. If listFiles returns null,
                    // the loop throws and the catch below discards the pick.
                    for (File temp : root.listFiles()) {
                        if (temp.getName().equals("img_" + photoTime + ".jpg")) {
                            root = temp;
                            break;
                        }
                    }
                    attachmentPath = root.getAbsolutePath();
                    Log.d(logTag, "attachmentPath: " + attachmentPath);

                    // The division is integer, so the size is rounded down at each step. For
                    // example, 26,300,000 bytes gives 25,683 KB and then 25 MB, which passes the
                    // check below; only files of 27,262,976 bytes (26 MB) or more are rejected.
                    Long fileSizeInBytes = new File(attachmentPath).length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;

                    HashMap<String, Object> data1 = new HashMap<>();

                    // Oversized files show the attachment-failed dialog and are not added to any
                    // list.
                    if (fileSizeInMB > 25) {
                        showUploadFailedDialog("ATT");
                    } else {
                        // A path with no dot makes lastIndexOf return -1, and substring(-1) then
                        // throws. The catch swallows this, so the pick is silently dropped.
                        Log.d(logTag, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // The type is the text after the last dot and the name is the text after
                        // the last slash. For example, "/a/b/photo.JPG" gives type "JPG" and name
                        // "photo.JPG"; the case is kept, so the adapter's "jpg" test will not
                        // match it.
                        data1.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        data1.put("attachmentFile", attachmentPath);
                        data1.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        // An empty id marks the item as local and not yet uploaded. The adapter
                        // uses this to choose file decoding, and the remove handler uses it to
                        // skip queuing a server delete.
                        data1.put("attachmentId", "");
                        attachments.add(data1);
                        newAttachments.add(data1);
                        // A new adapter over the same list is built and set here instead of
                        // notifying the existing one. This also works when initViews never created
                        // an adapter.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1) {
                try {
                    Uri dataUri = data.getData();
                    // FileUtils supplies the path, through copyFileToDirectory into Downloads on
                    // Android 11 (R) and later, or getPath before that. Either way, the size check
                    // and the upload treat attachmentPath as a local file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        attachmentPath = FileUtils.copyFileToDirectory(getActivity(), dataUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), dataUri);
                    }

                    Long fileSizeInBytes = new File(attachmentPath).length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;

                    HashMap<String, Object> data1 = new HashMap<>();

                    if (fileSizeInMB > 25) {
                        showUploadFailedDialog("ATT");
                    } else {
                        Log.d(logTag, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        data1.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        data1.put("attachmentFile", attachmentPath);
                        data1.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        data1.put("attachmentId", "");
                        attachments.add(data1);
                        newAttachments.add(data1);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                try {
                    // Code 3 follows exactly the same steps as code 1: resolve the path, check the
                    // size, then append the item to both lists.
                    Uri dataUri = data.getData();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        attachmentPath = FileUtils.copyFileToDirectory(getActivity(), dataUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), dataUri);
                    }

                    Long fileSizeInBytes = new File(attachmentPath).length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;

                    HashMap<String, Object> data1 = new HashMap<>();

                    if (fileSizeInMB > 25) {
                        showUploadFailedDialog("ATT");
                    } else {
                        Log.d(logTag, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        data1.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        data1.put("attachmentFile", attachmentPath);
                        data1.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        data1.put("attachmentId", "");
                        attachments.add(data1);
                        newAttachments.add(data1);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(logTag, "attachmentlist: " + attachments);
        } else if (requestCode == 103) {
            // cameraPermissions[0] is CAMERA. The picker opens only if the user granted that
            // permission on the settings screen.
            if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openDocumentPicker();
            }
        }
    }

    /**
     * Wires up back, add and save. Save only classifies the staged changes and starts the
     * event-detail check; nothing is sent until the confirm dialog is accepted.
     */
    public void setClickListeners() {

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving. Staged additions and removals live only in this fragment
                // and are lost.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit counts server items and local items together. For example, 3 existing
                // plus 2 added makes 5, so the next tap only shows the toast; removing any item
                // frees a slot.
                if (attachments.size() >= 5) {
                    Toast.makeText(getActivity(), "Please be informed that only a maximum of 5 photos are allowed.", Toast.LENGTH_SHORT).show();
                } else {
                    showAddPhotoOptions();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, 1 new and 2 removed sets hasBothChanges, while 0 new and 0 removed
                // sets no flag. With no flag, EventDetailTask ends with the "no new photos" toast
                // instead of the confirm dialog.
                if (newAttachments.size() > 0 && removedAttachmentIds.size() > 0) {
                    hasBothChanges = true;
                } else if (newAttachments.size() > 0 && removedAttachmentIds.size() == 0) {
                    onlyNewAttachments = true;
                } else if (newAttachments.size() == 0 && removedAttachmentIds.size() > 0) {
                    onlyRemovedAttachments = true;
                }

                // The event's current state is fetched first, so saving can be refused for an
                // expired, cancelled or already started event. eventId is passed as
                // loadEventDetail's ownerId parameter.
                loadEventDetail(eventId);
            }
        });
    }

    /**
     * Each tapped item is identified by comparing its label with the string resources, so all
     * three labels must be distinct.
     */
    private void showAddPhotoOptions() {
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {

                    takePhoto();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {

                    chooseFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * Opens an image picker once cameraPermissions[0] is granted. Otherwise there are three cases:
     * a rationale dialog, a settings dialog if permissionPrefs shows an earlier request, or a
     * direct storage request with code 102.
     */
    public void chooseFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                String title = getResources().getString(R.string.txt_allow_ineighbour_permissions);
                titleView.setText(title);
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                String message = "<b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card.";
                builder.setMessage(Html.fromHtml(message));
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

            } else if (permissionPrefs.getBoolean(cameraPermissions[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                String title = getResources().getString(R.string.txt_allow_ineighbour_permissions);
                titleView.setText(title);
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                String message = "<b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu.";
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            }

            // Whichever branch ran, the request is recorded here. That way a later denial with no
            // rationale goes to the settings dialog instead of another system prompt.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(cameraPermissions[0], true);
            editor.commit();

        } else {

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
            CommonUtilities.isMenuOpen = true;

        }
    }

    /**
     * Builds a capture intent that writes into a FileProvider Uri for img_<photoTime>.jpg, then
     * starts it with code 2 if both permissions are held. Otherwise it runs the same three-way
     * permission flow as chooseFromGallery, using request code 100 and settings code 101.
     */
    public void takePhoto() {
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        long photoDateTime = Calendar.getInstance().getTimeInMillis();

        // The yyyyMMddHHmmss pattern has one-second resolution, so two captures in the same second
        // share one file name. photoTime is updated even when the capture doesn't start because of
        // missing permissions.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(photoDateTime);
        Log.d(logTag, "photoTime : " + photoTime);
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTime + ".jpg");
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        }

        // The authority string must match the provider declared for the app, and the file must lie
        // under a path that provider exposes, or getUriForFile throws.
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file));

        // Either permission missing sends control into the permission flow. The capture starts
        // only when both are granted.
        if (ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), cameraPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                String title = getResources().getString(R.string.txt_allow_ineighbour_permissions);
                titleView.setText(title);
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                String message;
                String toast;
                // The message and the denial toast depend on which of the two rationale flags is
                // false. When both are true, the combined camera-and-storage text is used.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[0])) {
                    toast = "You denied storage access";
                    message = "<b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card.";
                    builder.setMessage(Html.fromHtml(message));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), cameraPermissions[1])) {
                    toast = "You denied camera access";
                    message = "<b>Camera</b><br/>This lets you use your camera inside of Estate Portal<br/>";
                    builder.setMessage(Html.fromHtml(message));
                } else {
                    toast = "You denied camera and storage access";
                    message = "<b>Camera</b><br/>This lets you use your camera inside of Estate Portal<br/><b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card.";
                    builder.setMessage(Html.fromHtml(message));
                }
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(cameraPermissions, 100);
                    }
                });
                // The DENY listener captures this copy of the toast text chosen above.
                String finalToast = toast;
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalToast, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else if (permissionPrefs.getBoolean(cameraPermissions[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                String title = getResources().getString(R.string.txt_allow_ineighbour_permissions);
                titleView.setText(title);
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(titleView);
                String message = "<b>Camera</b><br/>This lets you use your camera inside of Estate Portal<br/><b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu.";
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openedAppSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
                requestPermissions(cameraPermissions, 100);

            }

            // As in chooseFromGallery, the request is recorded under cameraPermissions[0]
            // whichever branch ran.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(cameraPermissions[0], true);
            editor.commit();

        } else {
            // The result comes back through code 2, whose handler finds the captured file by
            // photoTime.
            startActivityForResult(takePhoto, 2);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;

        }
    }

    /**
     * Starts UploadAttachmentTask with type "GALLERY" and eventId as the type id. It needs both
     * network availability and a reachable host; otherwise it dismisses any shared progress and
     * shows the matching message.
     */
    public void uploadNewAttachments() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UploadAttachmentTask(addAttachmentAction,token, "GALLERY", eventId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Same guard as uploadNewAttachments. The task it starts reads removedAttachmentIds when it
     * runs in the background.
     */
    public void deleteAttachments() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DeleteAttachmentTask(deleteAttachmentAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Always asks for the detail with type "ADMIN". Its result is interpreted in
     * EventDetailTask.onPostExecute, which decides whether the confirm dialog appears.
     */
    private void loadEventDetail(int ownerId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new EventDetailTask(getEventDetailAction, token, ownerId, "ADMIN").execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Fetches the event detail, copies the status, time and registration strings into fragment
     * fields, and decides on the main thread whether saving may go ahead.
     */
    private class EventDetailTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final int eventId;
        private final String type;
        WebServiceClient apiClient = new WebServiceClient();

        EventDetailTask(String action, String token, int eventId, String type) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys are put onto the shared requestParams, so they stay on that object for
            // any later request that doesn't overwrite them.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", type);

            response = apiClient.sendRequest(requestParams);
            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // value makes the request count as failed.
            success = Boolean.parseBoolean((response.get("success")).toString());
            errorMessage = (response.get("error")).toString();

            Log.d("RESPONSE", String.valueOf(response));
            if (success) {

                // Check for successful response
                try {
                    if (action == getEventDetailAction) {
                        // The data array holds objects that each carry a "Detail" array. The loops
                        // overwrite the same fields, so with two Detail objects the second one's
                        // values are the ones kept.
                        eventData = new JSONArray((response.get("data")).toString());

                        for (int i = 0; i < eventData.length(); i++) {
                            JSONObject dataObj = eventData.getJSONObject(i);
                            JSONArray detailArr = new JSONArray((dataObj.get("Detail")).toString());

                            for (int a = 0; a < detailArr.length(); a++) {
                                JSONObject detailObj = detailArr.getJSONObject(a);
                                eventStatus = detailObj.getString("eventStatus");
                                eventType = detailObj.getString("eventType");
                                eventStartDate = detailObj.getString("eventStartDate");
                                eventStartTime = detailObj.getString("eventStartTime");
                                eventEndDate = detailObj.getString("eventEndDate");
                                eventEndTime = detailObj.getString("eventEndTime");
                                requiresRegistration = detailObj.getString("requiredReg");
                                regStart = detailObj.getString("regStart");
                                regEnd = detailObj.getString("regEnd");
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown through CommonUtilities and dismissed at the start of onPostExecute. The
            // connection-failure paths in loadEventDetail dismiss it too.
            CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            Log.d(logTag, "status: " + success);
            if (success) {
                try {
                    // The first pattern parses dates only, which gives midnight of that day. The
                    // second expects the date followed by ", " and a 12-hour time with an AM/PM
                    // marker, for example a time part of "09:30 PM".
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each comparison date defaults to the current moment. A blank field, or any
                    // field after the first one that fails to parse, therefore compares as "now".
                    Date compareStartDate = new Date();
                    Date compareEndDate = new Date();
                    Date compareRegStartDate = new Date();
                    Date compareRegEndDate = new Date();
                    Date comparePubStartDate = new Date();
                    Date comparePubEndDate = new Date();

                    String selectedDate = eventStartDate + ", " + eventStartTime;
                    // The end moment is built from the start date plus the end time, so for a
                    // non-recurring event the window lies within its start day.
                    String selectedDate2 = eventStartDate + ", " + eventEndTime;

                    try {
                        compareStartDate = formatter.parse(eventStartDate);

                        if (!eventEndDate.isEmpty()) {
                            compareEndDate = formatter.parse(eventEndDate);
                        }
                        if (!regStart.isEmpty()) {
                            compareRegStartDate = formatter.parse(regStart);
                        }
                        if (!regEnd.isEmpty()) {
                            compareRegEndDate = formatter.parse(regEnd);
                        }
                        if (!eventStartTime.isEmpty()) {
                            comparePubStartDate = formatter2.parse(selectedDate);
                        }
                        if (!eventEndTime.isEmpty()) {
                            comparePubEndDate = formatter2.parse(selectedDate2);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    if (requiresRegistration.equalsIgnoreCase("Y")) {
                        isRegistrationRequired = true;
                    } else {
                        isRegistrationRequired = false;
                    }

                    Date dateNow = new Date();

                    // "A", "I" and "C" set exactly one status flag. Any other value leaves all
                    // three at their previous values, which start as false.
                    if (eventStatus.equalsIgnoreCase("A")) {
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // Only an active event reaches the checks below. For any other status,
                    // onPostExecute ends without a dialog or toast.
                    if (isEventActive) {
                        if (isRecurring) {
                            // Recurring events are compared by date only, at midnight. For
                            // example, if the end date parses to midnight of the last day, then
                            // noon on that day is after it, so isEventHappening is false.
                            if ((dateNow.compareTo(compareStartDate) > 0 || dateNow.compareTo(compareStartDate) == 0 || dateNow.compareTo(compareEndDate) == 0)
                                    && (dateNow.compareTo(compareEndDate) < 0 || dateNow.compareTo(compareEndDate) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        } else {
                            // A non-recurring event counts as happening from its start time to its
                            // end time on the start date, with both ends included.
                            if ((dateNow.compareTo(comparePubStartDate) > 0 || dateNow.compareTo(comparePubStartDate) == 0)
                                    && (dateNow.compareTo(comparePubEndDate) < 0 || dateNow.compareTo(comparePubEndDate) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        }

                        // Registration counts as closed once the current time passes midnight at
                        // the start of the regEnd day.
                        if (isRegistrationRequired) {
                            if (dateNow.compareTo(compareRegEndDate) > 0) {
                                isRegClosed = true;
                            } else {
                                isRegClosed = false;
                            }
                        } else {
                            isRegClosed = false;
                        }

                        Log.d(logTag, "Response click: " +
                                "\nisEventExpired["+isEventExpired+"]" +
                                "\nisEventCancelled["+isEventCancelled+"]" +
                                "\nisEventHappening["+isEventHappening+"]" +
                                "\nisRegClosed["+isRegClosed+"]");

                        // The tests run in order, and a started event blocks saving. Otherwise the
                        // confirm dialog appears only when the save tap set one of the change
                        // flags.
                        if (isEventExpired) {
                            showEventStatusDialog("EXPIRED");
                        } else if (isEventCancelled) {
                            showEventStatusDialog("CANCELLED");
                        } else if (isEventHappening) {
                            showEventStatusDialog("STARTED");
                        } else {
                            if(hasBothChanges || onlyNewAttachments || onlyRemovedAttachments){
                                showSaveConfirmDialog();
                            }else{
                                Toast.makeText(getActivity(), "Please be informed that no new photos had been uploaded.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable notice for a blocked save. Its OK button pops back and opens
     * EventDetailsFragment for this event, in the same way a successful save does.
     */
    private void showEventStatusDialog(String eventStatus) {
        final View view3 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
        builder3.setView(view3);
        builder3.setCancelable(false);
        final LinearLayout layout_root = (LinearLayout) view3.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) view3.findViewById(R.id.img_icon);
        Button btn_ok = (Button) view3.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) view3.findViewById(R.id.tv_msg);
        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            String message;
            // EXPIRED and STARTED are matched ignoring case, but CANCELLED is matched exactly. An
            // unmatched status leaves only the contact sentence, preceded by a space.
            if(eventStatus.equalsIgnoreCase("EXPIRED")){
                message = getResources().getString(R.string.txt_unable_to_response_event_expired);
            }else if(eventStatus.equals("CANCELLED")){
                message = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            }else if(eventStatus.equalsIgnoreCase("STARTED")){
                message = getResources().getString(R.string.txt_unable_to_response_event_started);
            }else{
                message = "";
            }
            message += " "+ getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);
            tv_msg.setText(message);
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }
        currentDialog = builder3.create();

        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                Fragment fragment = new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                // The event id is handed on as a string, while this fragment reads its own EventId
                // argument as an int.
                bundle.putString("EventId", String.valueOf(eventId));
                fragment.setArguments(bundle);
                // From those two roots, popping from entry 0 clears the whole stack. From any
                // other root, entry 0 is kept and everything from entry 1 upward is popped.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                    popFragmentTo(0);
                } else {
                    popFragmentTo(1);
                }
                // The details screen replaces the content of frame_container and is added to the
                // back stack under logTag.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(logTag);
                transaction.commit();
            }
        });
    }

    /**
     * Uploads each newAttachments file in turn, one request per file, then either starts the
     * delete step or navigates, depending on the flags.
     */
    private class UploadAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String type;
        private final int typeId;
        private String filePath = "";

        UploadAttachmentTask(String action, String token, String type, int typeId) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.typeId = typeId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Files are sent one after another on the task's single background thread; a failed
            // file doesn't stop the loop.
            for (int f = 0; f < newAttachments.size(); f++) {
                filePath = (String) newAttachments.get(f).get("attachmentFile");
                Log.d(logTag, f + " file: " + filePath);

                requestParams.put("sAction", action);
                requestParams.put("sToken", token);
                requestParams.put("sType", type);
                requestParams.put("iTypeId", typeId);
                requestParams.put("sRequestType", "POST");

                if (!TextUtils.isEmpty(filePath)) {
                    try {
                        // The file is converted before upload, and the converted file is sent as
                        // "attachment1". A FileNotFoundException is logged and the request is
                        // still sent.
                        convertedImage = ImageUtils2.convertImage(getActivity(), filePath);
                        requestParams.put("attachment1", convertedImage);
                        Log.d(logTag, "convertedEventDetailGalleryImage successful");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                response = apiClient.sendRequest(requestParams);
                // The value is overwritten for every file, so after the loop it reflects only the
                // last request. For example, if file A fails and file B succeeds, success ends up
                // true.
                success = Boolean.parseBoolean((response.get("success")).toString());
                Log.d("RESPONSE", String.valueOf(response));
                Log.d(logTag, "status: " + success);

                if (success) {

                    // The converted temporary file is removed only after a successful response.
                    if (convertedImage != null) {
                        ImageUtils2.deleteImage(convertedImage);
                        convertedImage = null;
                        Log.d(logTag, "convertedEventDetailGalleryImage cleared");
                    }

                } else {
                    Log.e(logTag, "Couldn't get any data from the url");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With both kinds of change, the dialog shown here stays up through the delete task
            // that follows and is dismissed there.
            if(hasBothChanges || onlyNewAttachments) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only an upload-only save dismisses the dialog here. In the both-changes case,
            // DeleteAttachmentTask.onPostExecute dismisses it.
            if(onlyNewAttachments){
                progressDialog.dismiss();
            }
            // If the fragment has been detached by the time the task ends, getActivity() returns
            // null, so both navigation and the next task are skipped.
            if (isAdded()) {
                if (success) {
                    // The delete step starts only after every upload request has returned, and it
                    // then does the navigation itself.
                    if(hasBothChanges){
                        deleteAttachments();
                    }
                    if(onlyNewAttachments){
                        Fragment fragment = new EventDetailsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", logTag);
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("EventId", String.valueOf(eventId));
                        if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                            popFragmentTo(0);
                        } else {
                            popFragmentTo(1);
                        }
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.addToBackStack(logTag);
                        transaction.commit();
                    }
                }
            }
        }
    }

    /**
     * Sends one delete request per id in removedAttachmentIds, then navigates to
     * EventDetailsFragment if the last request succeeded.
     */
    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private String attachmentId = "";
        private final String action;
        private final String token;

        DeleteAttachmentTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            for (int f = 0; f < removedAttachmentIds.size(); f++) {
                attachmentId = removedAttachmentIds.get(f);
                Log.d(logTag, f + " iAttachmentId: " + attachmentId);

                // Each iteration puts the id onto the shared parameter set and marks the request
                // type as GET.
                requestParams.put("sAction", action);
                requestParams.put("sToken", token);
                requestParams.put("iAttachmentId", attachmentId);
                requestParams.put("sRequestType", "GET");

                response = apiClient.sendRequest(requestParams);
                // As in the upload loop, only the result of the last id decides whether
                // onPostExecute navigates.
                success = Boolean.parseBoolean((response.get("success")).toString());
                Log.d("RESPONSE", String.valueOf(response));
                if (success) {
                } else {
                    Log.e(logTag, "Couldn't get any data from the url");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only for a remove-only save. In the both-changes case it is
            // already showing from the upload task.
            if(onlyRemovedAttachments) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the dialog in both flows that can reach this task: both changes, or
            // removals only.
            if (hasBothChanges || onlyRemovedAttachments) {
                progressDialog.dismiss();
            }
            if (isAdded()) {
                if (success) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("EventId", String.valueOf(eventId));
                    if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") || fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                        popFragmentTo(0);
                    } else {
                        popFragmentTo(1);
                    }
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.addToBackStack(logTag);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Asks for confirmation, then starts the task chain that matches the flag the save tap set.
     */
    private void showSaveConfirmDialog() {
        final View view5 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder builder5 = new AlertDialog.Builder(getActivity());
        builder5.setView(view5);
        builder5.setCancelable(false);
        final LinearLayout layout_root = (LinearLayout) view5.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) view5.findViewById(R.id.img_icon);
        Button btn_negative = (Button) view5.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) view5.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) view5.findViewById(R.id.tv_msg);
        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            btn_positive.setText(getResources().getString(R.string.txt_action_yes));
            btn_negative.setText(getResources().getString(R.string.txt_action_cancel));
            tv_msg.setText(getResources().getString(R.string.txt_edit_gallery_msg));
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }
        currentDialog = builder5.create();

        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                // Both-changes and new-only saves start with the upload. The delete step for the
                // both-changes case is chained from UploadAttachmentTask.onPostExecute, not
                // started here.
                if(hasBothChanges){
                    uploadNewAttachments();
                }else if(onlyNewAttachments){
                    uploadNewAttachments();
                }else if(onlyRemovedAttachments){
                    deleteAttachments();
                }
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                return;
            }
        });
    }

    /**
     * Displays the fragment's attachments list in a grid. Its remove icons change that list,
     * newAttachments and removedAttachmentIds directly.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        /**
         * Replaced in the constructor by the caller's list, so the adapter and the fragment share
         * one list.
         */
        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, Object>> attachments) {
            this.attachments = attachments;
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoImage;
            public ImageView removeImage;

            public AttachmentViewHolder(View view) {
                super(view);
                photoImage = (ImageView) view.findViewById(R.id.img_photo);
                removeImage = (ImageView) view.findViewById(R.id.img_remove);
            }
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_photo, parent, false);

            return new AttachmentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, final int position) {
            // Every value is cast to String. Items from both sources store strings under all four
            // keys, with an empty attachmentId for local ones.
            final String attachmentType = (String) attachments.get(position).get("attachmentType");
            final String attachmentName = (String) attachments.get(position).get("attachmentName");
            final String attachmentId = (String) attachments.get(position).get("attachmentId");
            final String attachmentFile = (String) attachments.get(position).get("attachmentFile");

            Log.d(logTag, "DOC: " + attachmentFile);

            // Server items are loaded with loadImageSync on the binding thread. Local items are
            // decoded from their path, and only types exactly "png" or "jpg" become a thumbnail;
            // other types get a generic icon. Thumbnails are scaled to 120 by 100 pixels without
            // keeping the aspect ratio.
            if (!attachmentId.equalsIgnoreCase("")) {
                Bitmap bitmap = imageLoader.loadImageSync(attachmentFile);// Get original bitmap
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 120, 100, true);
                holder.photoImage.setImageBitmap(resizedBitmap);
            } else {
                if (attachmentType.equals("png") || attachmentType.equals("jpg")) {
                    Bitmap bitmap = BitmapFactory.decodeFile(attachmentFile);// Get original bitmap
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 120, 100, true);
                    holder.photoImage.setImageBitmap(resizedBitmap);
                } else {
                    holder.photoImage.setImageResource(R.drawable.resources_other);
                }
            }

            // Removal only changes local state; nothing reaches the server until the save chain
            // runs.
            holder.removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (newAttachments.size() > 0) {
                        // The holder's current adapter position is used rather than the bound
                        // position, because earlier removals shift the items after them.
                        String path = attachments.get(holder.getAdapterPosition()).get("attachmentFile").toString();
                        for (int a = 0; a < newAttachments.size(); a++) {
                            if(path.equalsIgnoreCase(newAttachments.get(a).get("attachmentFile").toString())){
                                newAttachments.remove(a);
                            }
                        }
                    }
                    // notifyDataSetChanged rebinds every cell, which for server items means
                    // reloading each image.
                    attachments.remove(holder.getAdapterPosition());
                    AttachmentAdapter.this.notifyDataSetChanged();
                    // Only server items are queued for deletion. A local item removed here simply
                    // drops out of newAttachments and is never uploaded.
                    if (!attachmentId.equalsIgnoreCase("")) {
                        removedAttachmentIds.add(attachmentId);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    /**
     * A cancelable notice whose text depends on entry: "ANN" or "ATT". Any other entry leaves the
     * layout's default text.
     */
    private void showUploadFailedDialog(String entry) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);
        ImageView img_icon = (ImageView) view.findViewById(R.id.img_icon);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout layout_root = (LinearLayout) view.findViewById(R.id.layout_root);
        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            if (entry.equalsIgnoreCase("ANN")) {
                tv_msg.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (entry.equalsIgnoreCase("ATT")) {
                tv_msg.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            }
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }
        currentDialog = builder.create();

        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
            }
        });
    }

    /**
     * Does nothing when fm.getBackStackEntryCount() is 0.
     */
    private void popFragmentTo(int backStackEntry) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // The index must be below the entry count. For example, with one entry, index 1
            // throws.
            int backStackId = fm.getBackStackEntryAt(backStackEntry).getId();
            // A flag of 1 is POP_BACK_STACK_INCLUSIVE, so the chosen entry is popped along with
            // everything above it. For example, stack [A, B, C] with index 1 leaves [A].
            fm.popBackStack(backStackId, 1);
        }
    }
}
