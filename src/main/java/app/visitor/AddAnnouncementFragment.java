/*
 * Lets a signed-in user write a new announcement or edit an existing one, as chosen by the
 * action_type argument ("Add" or "Edit"). onCreate reads the session and arguments. onCreateView
 * then binds views, attaches listeners, fills in a default post time and pre-selects the
 * owner-and-residents option. Recipient tags live in the public static selectedRecipients list,
 * and chosen street levels are read from app preferences under arrStreetLevels. The Done button
 * checks the form and starts AddAnnouncementTask or UpdateAnnouncementTask; each sends the main
 * request, uploads the listed attachments through the shared requestParams, and ends with a result
 * dialog that closes the screen.
 */
package app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.shawnlin.numberpicker.NumberPicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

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

public class AddAnnouncementFragment extends Fragment {

    /**
     * Used as the log tag and as the back-stack entry name when openRecipientFragment replaces
     * this fragment.
     */
    private static final String TAG = AddAnnouncementFragment.class.getSimpleName();
    /**
     * Values sent as sAction: one for creating, one for each attachment upload and one for
     * editing. uploadAttachment reuses addAttachmentAction for both the create and the edit flows.
     */
    private String addAnnouncementAction = "addAnnouncement3";
    private String addAttachmentAction = "addAnnouncementAttachment";
    private String editAnnouncementAction = "editAnnouncement3";
    /**
     * The four recipient option layouts share recipientClickListener. postNowLayout holds the
     * scheduled date-time field and is shown only while the post-now switch is off.
     */
    private LinearLayout announcementLayout, adminLayout, committeesLayout, guardLayout, ownerResidentsLayout, onlyOwnerLayout, postNowLayout;
    private ScrollView scrollView;
    private TextView hostNameText;
    private RelativeLayout attachmentLayout;
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    private RadioButton uploadFileRadio, attachLinkRadio;
    private TextInputLayout linkInputLayout;
    private EditText linkInput, subjectInput, messageInput;
    private ImageButton backButton, addAttachmentButton;
    private Button doneButton;
    private TextView subjectCountText, messageCountText;
    private Switch postNowSwitch;
    private EditText postDateTimeInput;

    /**
     * Session token read in onCreate and sent as sToken with every request this fragment makes.
     */
    private String token = "";
    /**
     * Read from the session in onCreate and compared case-insensitively against "Owner" and
     * "Staff".
     */
    private String userType = "";

    /**
     * Editor on appPrefs. Each clear()/commit() pair wipes every key in that preferences file,
     * including arrStreetLevels. That happens on back, on deselecting a resident option and after
     * a successful request.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Filled from the arguments only in Edit mode and read by populateEditFields. The share flags
     * are compared to "Y" or "N" without regard to case, so they must be present whenever
     * action_type is Edit.
     */
    private String editTitle, editContent, editPostNow, editPostTime, editShareRent, editShareResidentOwner, editShareResident, editShareCommittee, editShareSecurity;
    /**
     * Ids of existing server attachments to delete. The adapter's remove button appends to it, and
     * so does switching to a link while editing. The Done handler joins it with commas into
     * arrAttachmentIds.
     */
    private ArrayList<String> removedAttachmentIds = new ArrayList<>();

    SessionManager userSession;
    /**
     * Written by whichever background request ran last. uploadAttachment overwrites both fields,
     * so after a task with attachments, success holds the result of the final upload, not of the
     * main request.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * One instance is reused by the main create or edit request and by every attachment upload.
     * Each sender puts the keys it needs again right before calling send.
     */
    MultipartParams requestParams = new MultipartParams();

    /**
     * subjectText and messageText come from the Done click. recipientsParam is the comma-joined
     * group list, attachmentsJson is the JSON array from Edit arguments, linkUrl is the existing
     * link, attachmentPath is the last picked file, and postTimeText is the scheduled time text.
     */
    private String subjectText, messageText, recipientsParam = "", attachmentsJson = "", linkUrl = "", attachmentPath = "", postTimeText, actionType;
    /**
     * Holds one permission. Index 0 is used for the runtime checks and also as the key under which
     * permissionPrefs records that the request was already made.
     */
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set by the Done handler in Add mode. It is false when the chosen post time is earlier than
     * the current minute, which blocks submission with a toast.
     */
    private boolean postTimeValid = true;
    /**
     * permissionPrefs remembers whether storage permission was asked before. appPrefs is the
     * app-wide file that holds the selected street levels.
     */
    private SharedPreferences permissionPrefs, appPrefs;
    /**
     * Street levels string copied from appPrefs when a resident option is selected, then sent as
     * arrStreetLevels. It starts empty and keeps its last value between clicks.
     */
    private String streetLevels = "";


    /**
     * Public static references to the resident-option views of the latest created view, reassigned
     * on every bindViews call.
     */
    public static TextView ownerResidentsLabel, onlyOwnerLabel;
    public static ImageView ownerResidentsIcon, onlyOwnerIcon;
    /**
     * Icons and labels toggled between selected and normal styles by recipientClickListener and
     * populateEditFields.
     */
    private ImageView committeesIcon, guardIcon;
    private TextView committeesText, committeesTitleText, guardText;

    // handle multiple selection of resident
    private boolean firstResidentSelection = true;

    // request edit announcement variable
    private String announcementId, createdAnnouncementId;

    /**
     * Attachments shown in the list. Each map has attachmentType, attachmentFile and
     * attachmentName; attachmentId is present only for entries loaded from attachmentsJson. The
     * adapter holds this same list object, so its removals change this list too.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    // Array to handle recipient selection
    public static ArrayList<String> selectedRecipients = new ArrayList<>();

    /**
     * Public static rental switch. It stays hidden until a resident option is chosen, and its
     * checked state becomes sIncludeRent as "Y" or "N".
     */
    public static Switch sendToRentalSwitch;

    /**
     * pickedYear, pickedMonth and pickedDay come from the date dialog, with month 0-based as
     * Calendar uses. The current* values are the date and the next hour computed in
     * setDefaultPostDateTime.
     */
    private int pickedYear, pickedMonth, pickedDay,
            currentYear, currentMonth, currentDay, currentHour;

    /**
     * Month abbreviation from DateUtils2, built from a 1-based month number and put into the
     * post-time text.
     */
    private String monthAbbrev;

    /**
     * Kept as a field so the OK button listener can dismiss the dialog it belongs to.
     */
    private AlertDialog resultDialog;

    /**
     * Temporary converted image from ImageUtils2.convertImage. It is deleted and reset to null
     * only after a successful upload.
     */
    private File convertedImage;

    /**
     * Created in showTimePicker and read by applyTimeSuffix when AM or PM is tapped, so
     * applyTimeSuffix must only run after showTimePicker.
     */
    private NumberPicker numberPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file holding the "already asked" flag for storage permission,
        // checked in pickAttachment.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        userSession = new SessionManager(getActivity().getApplicationContext());
        // checkLogin runs before the user details are read, so the token and user type come from a
        // checked session.
        userSession.checkLogin();

        // Keys token, userid, companyid and usertype are read from the session map. userType must
        // be non-null because the next check calls equalsIgnoreCase on it.
        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("Owner")) {
        } else if (userType.equalsIgnoreCase("Staff")) {
        }

        // Arguments must be present and must carry action_type; a null bundle or action string
        // ends in a NullPointerException here.
        Bundle bundle = this.getArguments();
        String fragmentName = bundle.getString("FRAGMENT_FROM");

        actionType = bundle.getString("action_type");

        // Only Edit mode copies the existing announcement. In Add mode the edit fields stay null,
        // and populateEditFields is never called for Add.
        if (actionType.equalsIgnoreCase("Edit")) {

            announcementId = bundle.getString("announcementId");
            editTitle = bundle.getString("title");
            editContent = bundle.getString("content");
            editPostNow = bundle.getString("postNow");
            editPostTime = bundle.getString("postTime");
            editShareRent = bundle.getString("shareRent");
            final String editStatus = bundle.getString("status");
            final String editShareManagement = bundle.getString("shareManagement");
            editShareResidentOwner = bundle.getString("shareResidentOwner");
            editShareResident = bundle.getString("shareResident");
            editShareCommittee = bundle.getString("shareCommittee");
            editShareSecurity = bundle.getString("shareSecurity");
            final String editShareSales = bundle.getString("RESIDENT");
            // The JSON array string of existing attachments and links, parsed later by
            // populateEditFields.
            attachmentsJson = bundle.getString("ATTACHMENT");

        }

        // Logs the whole argument bundle for debugging.
        Log.d(TAG, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same layout serves both Add and Edit; bindViews changes the title and button text to
        // match.
        View v = inflater.inflate(R.layout.fragment_edit_announcement, container, false);

        // Mode 0 is Context.MODE_PRIVATE. The editor is created here, before any listener that
        // clears preferences can run.
        appPrefs = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", 0);
        prefsEditor = appPrefs.edit();

        // Order matters. bindViews fills every view field and, in Edit mode, runs
        // populateEditFields. bindListeners needs those fields. setDefaultPostDateTime then writes
        // the post-time field. initRecipientSelection runs last because its performClick needs the
        // listener attached by bindListeners.
        bindViews(v);
        bindListeners();
        setDefaultPostDateTime();
        initRecipientSelection();

        return v;
    }

    /**
     * Copies the Edit arguments into the form. It highlights the stored recipients, sets the
     * rental switch, subject, message and attachments or link, then disables the recipient and
     * scheduling controls. Only icons and colors change here; selectedRecipients is left as it is.
     */
    private void populateEditFields() {

        // pre-select recipients and their options
        if (editShareResidentOwner.equalsIgnoreCase("Y")) {
            sendToRentalSwitch.setVisibility(View.VISIBLE);
            if (editShareResident.equalsIgnoreCase("Y")) {
                ownerResidentsIcon.setImageResource(R.drawable.img_resident_selected);
                ownerResidentsLabel.setTextColor(getResources().getColor(R.color.white));
                onlyOwnerIcon.setImageResource(R.drawable.img_unitowner_normal);
                onlyOwnerLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
            } else {
                ownerResidentsIcon.setImageResource(R.drawable.img_resident_normal);
                ownerResidentsLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                onlyOwnerIcon.setImageResource(R.drawable.img_unitowner_selected);
                onlyOwnerLabel.setTextColor(getResources().getColor(R.color.white));
            }
        }

        if (editShareCommittee.equalsIgnoreCase("Y")) {
            committeesIcon.setImageResource(R.drawable.img_committee_selected);
            committeesText.setTextColor(getResources().getColor(R.color.white));
        }

        if (editShareSecurity.equalsIgnoreCase("Y")) {
            guardIcon.setImageResource(R.drawable.img_guard_selected);
            guardText.setTextColor(getResources().getColor(R.color.white));
        }

        Log.d(TAG, "edit selectedrecip: " + AddAnnouncementFragment.selectedRecipients);

        // pre-set announcemnt settings
        sendToRentalSwitch.setChecked("Y".equals(editShareRent));

        // pre-set title and lengths
        subjectCountText.setText(String.valueOf(editTitle.length()) + " / 140");
        messageCountText.setText(String.valueOf(editContent.length()) + " / 1000");
        // Stored title and content go through CommonUtilities.decryptString before display. The
        // send tasks later pass the edited text through decryptStringAlt.
        subjectInput.setText(CommonUtilities.decryptString(editTitle));
        messageInput.setText(CommonUtilities.decryptString(editContent));

        // get attachments
        if (!attachmentsJson.equalsIgnoreCase("")) {

            HashMap<String, String> attach;

            try {
                JSONArray jArray = new JSONArray(attachmentsJson);

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String attachmentId = jObject.getString("attachmentId");
                    String attachmentType = jObject.getString("attachmentType");
                    String attachmentName = jObject.getString("attachmentName");
                    String attachmentFile = jObject.getString("attachmentFile");

                    // LINK entries set linkUrl instead of adding a list item, so with several
                    // links the last one wins. Every other type becomes a list entry carrying its
                    // server attachmentId.
                    if (attachmentType.equalsIgnoreCase("LINK")) {
                        linkUrl = attachmentFile;
                    } else {
                        attach = new HashMap<String, String>();
                        attach.put("attachmentId", attachmentId);
                        attach.put("attachmentType", attachmentType);
                        attach.put("attachmentName", attachmentName);
                        attach.put("attachmentFile", attachmentFile);
                        attachments.add(attach);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "Fail to catch json data. ");
            }

            // set attachment or link by default if exist
            if (linkUrl.equalsIgnoreCase("")) {
                attachmentAdapter = new AttachmentAdapter(attachments);
                attachmentAdapter.notifyDataSetChanged();
                attachmentList.setAdapter(attachmentAdapter);
                uploadFileRadio.setChecked(true);
                attachmentList.setVisibility(View.VISIBLE);
                if (attachments.size() > 0) {
                    if (attachments.size() >= 5) {
                        addAttachmentButton.setVisibility(View.GONE);
                    } else {
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                attachLinkRadio.setChecked(true);
                linkInput.setText(linkUrl);
                attachmentLayout.setVisibility(View.GONE);
                attachmentList.setVisibility(View.GONE);
                linkInputLayout.setVisibility(View.VISIBLE);
            }
        }

        // Scheduled announcements show their stored time, with the post-now switch off and the
        // date-time row visible.
        if (editPostNow.equalsIgnoreCase("N")) {
            postNowSwitch.setChecked(false);
            postDateTimeInput.setText(editPostTime);
            postNowLayout.setVisibility(View.VISIBLE);
        }

        // disable edit of other settings
        sendToRentalSwitch.setEnabled(false);
        postNowSwitch.setEnabled(false);
        postDateTimeInput.setEnabled(false);
        adminLayout.setEnabled(false);
        committeesLayout.setEnabled(false);
        guardLayout.setEnabled(false);
        ownerResidentsLayout.setEnabled(false);
        onlyOwnerLayout.setEnabled(false);
    }

    /**
     * Opens the system content picker for any openable file type. onActivityResult handles the
     * result under request code 1.
     */
    private void openFileChooser() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * The performClick selects owner-and-residents as the default. Because firstResidentSelection
     * is still true, that first click does not open the street screen. The residents fragment is
     * created here only to call initFromContext and is never shown.
     */
    private void initRecipientSelection() {
        ownerResidentsLayout.performClick();
        AnnouncementSelectResidentsFragment streets = new AnnouncementSelectResidentsFragment();
        streets.initFromContext(getActivity().getApplicationContext());
    }

    /**
     * Toggles recipient tags in selectedRecipients and their icon styles. COMMITTEE and SECURITY
     * toggle on their own. ONLYOWNER and RESIDENTOWNER exclude each other: choosing one removes
     * the other. Deselecting either clears all of appPrefs, which drops the stored street levels.
     */
    private View.OnClickListener recipientClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_recipient_committees:
                    if (!selectedRecipients.contains("COMMITTEE")) {
                        committeesIcon.setImageResource(R.drawable.img_committee_selected);
                        committeesText.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("COMMITTEE");
                    } else {
                        committeesIcon.setImageResource(R.drawable.img_committee_normal);
                        committeesText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        // Removes by the index found, so only the one COMMITTEE entry goes. The
                        // contains check above guarantees that index is not -1.
                        int committeeIndex = selectedRecipients.indexOf("COMMITTEE");
                        selectedRecipients.remove(committeeIndex);
                    }
                    break;

                case R.id.ll_recipient_guard:
                    if (!selectedRecipients.contains("SECURITY")) {
                        guardIcon.setImageResource(R.drawable.img_guard_selected);
                        guardText.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("SECURITY");
                    } else {
                        guardIcon.setImageResource(R.drawable.img_guard_normal);
                        guardText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        int guardIndex = selectedRecipients.indexOf("SECURITY");
                        selectedRecipients.remove(guardIndex);
                    }
                    break;

                // Choosing only-owner always opens the street selection screen straight away,
                // unlike the first owner-and-residents selection.
                case R.id.ll_resident_only_owner:
                    if (!selectedRecipients.contains("ONLYOWNER")) {
                        onlyOwnerIcon.setImageResource(R.drawable.img_unitowner_selected);
                        onlyOwnerLabel.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("ONLYOWNER");
                        // reset unselected option
                        ownerResidentsIcon.setImageResource(R.drawable.img_resident_normal);
                        ownerResidentsLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        if (selectedRecipients.contains("RESIDENTOWNER")) {
                            int index = selectedRecipients.indexOf("RESIDENTOWNER");
                            selectedRecipients.remove(index);
                        }
                        // Once any resident option is chosen, the rental switch becomes visible.
                        // Nothing in this listener hides it again.
                        if (sendToRentalSwitch.getVisibility() == View.GONE) {
                            sendToRentalSwitch.setVisibility(View.VISIBLE);
                        }
                        // display street selection
                        openRecipientFragment();
                    } else {
                        onlyOwnerIcon.setImageResource(R.drawable.img_unitowner_normal);
                        onlyOwnerLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        int index = selectedRecipients.indexOf("ONLYOWNER");
                        selectedRecipients.remove(index);
                        // clear selected streets
                        prefsEditor.clear();
                        prefsEditor.commit();
                    }
                    break;

                case R.id.ll_resident_owner_and_residents:
                    if (!selectedRecipients.contains("RESIDENTOWNER")) {
                        ownerResidentsIcon.setImageResource(R.drawable.img_resident_selected);
                        ownerResidentsLabel.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("RESIDENTOWNER");
                        // reset unselected option
                        onlyOwnerIcon.setImageResource(R.drawable.img_unitowner_normal);
                        onlyOwnerLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        if (selectedRecipients.contains("ONLYOWNER")) {
                            int index = selectedRecipients.indexOf("ONLYOWNER");
                            selectedRecipients.remove(index);
                        }
                        if (sendToRentalSwitch.getVisibility() == View.GONE) {
                            sendToRentalSwitch.setVisibility(View.VISIBLE);
                        }

                        // The first selection comes from initRecipientSelection during view setup
                        // and must not navigate away. Every later selection opens the street
                        // picker.
                        if (firstResidentSelection) {
                            firstResidentSelection = false;
                        } else {
                            openRecipientFragment();
                        }

                    } else {
                        ownerResidentsIcon.setImageResource(R.drawable.img_resident_normal);
                        ownerResidentsLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        int index = selectedRecipients.indexOf("RESIDENTOWNER");
                        selectedRecipients.remove(index);
                        // clear selected streets
                        prefsEditor.clear();
                        prefsEditor.commit();
                    }
                    break;
            }
        }
    };

    /* Display the list of streets to be selected */
    public void openRecipientFragment() {
        AnnouncementSelectResidentsFragment fragment = new AnnouncementSelectResidentsFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.replace(R.id.frame_container, fragment);
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    /**
     * If storage permission is already granted, it opens the picker with request code 1. Otherwise
     * it shows a rationale dialog, or an app-settings dialog when the flag says the permission was
     * asked before, or it requests the permission directly. For example, the first tap requests
     * it; after a permanent denial, a later tap reaches the settings dialog.
     */
    public void pickAttachment() {

        // Only the granted branch uses this intent. The denied paths get to the picker later
        // through openFileChooser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {

            // A rationale is due when the user denied once without permanently refusing. ALLOW
            // asks again with code 102, which onRequestPermissionsResult handles.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Custom dialog title
                TextView txtTitle = new TextView(getActivity());
                txtTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                txtTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                txtTitle.setTextSize(18);
                txtTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(txtTitle);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Sample Estate App storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // Request permission
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();

            } else if (permissionPrefs.getBoolean(storagePermissions[0], false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView txtTitle = new TextView(getActivity());
                txtTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                txtTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                txtTitle.setTextSize(18);
                txtTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(txtTitle);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" +
                        "This lets Sample Estate App storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // Open App Settings
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });
                builder.show();
            } else {
                // Request permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
            //Save the permission ask status
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        } else {
            // Permission is already granted, so the file chooser opens at once, as in
            // openFileChooser.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.isMenuOpen = true;
        }
    }

    // set default post time to the next full hour.

    public void setDefaultPostDateTime() {
        // Only the hour is moved forward, so the date part always stays today. The text built here
        // must stay parseable by the dd-MMM-yyyy, hh:mm a pattern used in the Done handler and
        // applyTimeSuffix.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 0);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentSecond = calendar.get(Calendar.SECOND);

        // Calendar.MONTH is 0-based, so 1 is added before asking DateUtils2 for the abbreviation.
        monthAbbrev = DateUtils2.getMonthAbbrev(currentMonth + 1);

        // Moves to the next hour, then converts to 12-hour form. For example, 14:35 becomes 15,
        // shown as 3:00 PM; 11:10 becomes 12, shown as 12:00 PM; 00:20 becomes 1, shown as 1:00
        // AM.
        currentHour += 1;

        String am_pm;

        if (currentHour > 12) {
            currentHour = currentHour - 12;
            am_pm = " PM";
        } else if (currentHour == 12) {
            am_pm = " PM";
        } else {
            am_pm = " AM";
        }

        // The hour is not zero-padded and minutes are always 00. padTwoDigits returns a four-digit
        // year unchanged.
        postDateTimeInput.setText(padTwoDigits(currentDay) + "-" +
                monthAbbrev + "-" +
                padTwoDigits(currentYear) + ", " +
                currentHour + ":" +
                "00" + am_pm);

    }

    /**
     * Adds a leading zero to values below ten, so 7 gives "07" and 12 gives "12".
     */
    private static String padTwoDigits(int val) {
        if (val >= 10) {
            return String.valueOf(val);
        } else {
            return "0" + String.valueOf(val);
        }
    }

    /**
     * Looks up every view, gives the attachment list a horizontal layout, adds a red asterisk to
     * the committee labels and resets the recipient list. It then sets the title and button text
     * for the action. In Edit mode it also fills the form through populateEditFields, so it needs
     * actionType from onCreate.
     */
    public void bindViews(View view) {

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        announcementLayout = (LinearLayout) view.findViewById(R.id.ll_announcement);
        scrollView = (ScrollView) view.findViewById(R.id.sv_announcement);
        LinearLayout recipientLayout = (LinearLayout) view.findViewById(R.id.ll_recipients);
        adminLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_admin);
        committeesLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_committees);
        guardLayout = (LinearLayout) view.findViewById(R.id.ll_recipient_guard);
        ImageView adminIcon = (ImageView) view.findViewById(R.id.img_admin);
        committeesIcon = (ImageView) view.findViewById(R.id.img_committees);
        guardIcon = (ImageView) view.findViewById(R.id.img_guard);
        TextView adminText = (TextView) view.findViewById(R.id.tv_admin);
        committeesText = (TextView) view.findViewById(R.id.tv_committees);
        guardText = (TextView) view.findViewById(R.id.tv_guard);
        committeesTitleText = (TextView) view.findViewById(R.id.txt_announcement_committees);
        LinearLayout residentsLayout = (LinearLayout) view.findViewById(R.id.ll_residents);
        ownerResidentsLayout = (LinearLayout) view.findViewById(R.id.ll_resident_owner_and_residents);
        onlyOwnerLayout = (LinearLayout) view.findViewById(R.id.ll_resident_only_owner);
        ownerResidentsIcon = (ImageView) view.findViewById(R.id.img_owner_and_residents);
        onlyOwnerIcon = (ImageView) view.findViewById(R.id.img_only_owner);
        ownerResidentsLabel = (TextView) view.findViewById(R.id.tv_owner_and_residents);
        onlyOwnerLabel = (TextView) view.findViewById(R.id.tv_only_owner);
        sendToRentalSwitch = (Switch) view.findViewById(R.id.sw_send_to_rental);
        TextInputLayout subjectInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_subject);
        TextInputLayout messageInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_message);
        subjectInput = (EditText) view.findViewById(R.id.edt_subject);
        messageInput = (EditText) view.findViewById(R.id.edt_message);
        subjectCountText = (TextView) view.findViewById(R.id.tv_count_subject_char);
        messageCountText = (TextView) view.findViewById(R.id.tv_count_message_char);
        attachmentLayout = (RelativeLayout) view.findViewById(R.id.rl_add_attachment);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        uploadFileRadio = (RadioButton) view.findViewById(R.id.rb_upload_file);
        attachLinkRadio = (RadioButton) view.findViewById(R.id.rb_attach_link);
        linkInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_link);
        linkInput = (EditText) view.findViewById(R.id.edt_link);
        postNowLayout = (LinearLayout) view.findViewById(R.id.ll_post_now);
        postNowSwitch = (Switch) view.findViewById(R.id.sw_post_now);
        TextInputLayout postTimeInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout_post_date_time);
        postDateTimeInput = (EditText) view.findViewById(R.id.edt_post_date_time);

        doneButton = (Button) view.findViewById(R.id.btn_done);

        // The list sits in a horizontal LinearLayoutManager. setHasFixedSize tells RecyclerView
        // that item changes do not resize the list view itself.
        attachmentList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        // add red asterisk to the committee labels
        String asterisk = "<font color='#FA0E0E'>*</font>";
        committeesText.setText(Html.fromHtml(committeesText.getText() + asterisk));
        committeesTitleText.setText(Html.fromHtml(asterisk + committeesTitleText.getText()));

        // clear recipient selection
        selectedRecipients.clear();
        // include admin as default recipient
        selectedRecipients.add("ADMIN");


        // An actionType other than Add or Edit leaves the layout's default title and button text.
        if (actionType.equalsIgnoreCase("Add")) {
            hostNameText.setText(getResources().getString(R.string.txt_add_announcement));
            doneButton.setText(getResources().getString(R.string.txt_action_create));
        } else if (actionType.equalsIgnoreCase("Edit")) {
            hostNameText.setText(getResources().getString(R.string.txt_edit_announcement));
            doneButton.setText(getResources().getString(R.string.txt_save));
            populateEditFields();
        }

    }

    /**
     * Attaches every listener: recipient toggles, character counters, keyboard hiding, attachment
     * or link mode radios, post-now switch, back, add attachment, date picker and the Done handler
     * that submits the form.
     */
    public void bindListeners() {

        ownerResidentsLayout.setOnClickListener(recipientClickListener);
        onlyOwnerLayout.setOnClickListener(recipientClickListener);
        committeesLayout.setOnClickListener(recipientClickListener);
        guardLayout.setOnClickListener(recipientClickListener);

        // Updates the counter on each change with the full current length against 140. The counter
        // only shows the number; this code does not cut the text.
        subjectInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                subjectCountText.setText(String.valueOf(charSequence.length()) + " / 140");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                messageCountText.setText(String.valueOf(charSequence.length()) + " / 1000");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Hides the keyboard when the focused container is touched. It returns false so the touch
        // still reaches scrolling and child views.
        announcementLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Losing focus on a text field hides the keyboard, using that field's window token.
        subjectInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        linkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        postDateTimeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Checked shows the file area and hides the link field. Unchecked shows the link field,
        // and in Add mode also empties it; in Edit mode the stored link is kept.
        uploadFileRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    attachmentList.setVisibility(View.VISIBLE);
                    linkInputLayout.setVisibility(View.GONE);
                } else {
                    attachmentLayout.setVisibility(View.GONE);
                    attachmentList.setVisibility(View.GONE);
                    linkInputLayout.setVisibility(View.VISIBLE);
                    if (actionType.equalsIgnoreCase("Add")) {
                        linkInput.setText("");
                    }
                }
            }
        });

        // Checked hides the file area. Unchecked shows it again, and in Add mode empties the
        // attachments list and shows the add button, so a new announcement never sends both files
        // and a link picked before.
        attachLinkRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    attachmentLayout.setVisibility(View.GONE);
                    attachmentList.setVisibility(View.GONE);
                    linkInputLayout.setVisibility(View.VISIBLE);
                } else {
                    attachmentLayout.setVisibility(View.VISIBLE);
                    attachmentList.setVisibility(View.VISIBLE);
                    linkInputLayout.setVisibility(View.GONE);
                    if (actionType.equalsIgnoreCase("Add")) {
                        attachments.clear();
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The date-time row appears only while post-now is off. In Edit mode this switch is
        // disabled by populateEditFields.
        postNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    postNowLayout.setVisibility(View.GONE);
                } else {
                    postNowLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        // Clears the whole preferences file, which drops stored street levels, before leaving the
        // screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.clear();
                prefsEditor.commit();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickAttachment();
            }
        });

        // Opens the date dialog; choosing a date then opens the hour picker through
        // dateSetListener.
        postDateTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDatePickerDialog(1, null).show();
            }
        });

        // Checks fields in order: subject, message, then the link URL, but only in link mode and
        // only when non-empty. The first failing field gets the error and focus. On success it
        // builds the recipient list and sends either the create or the edit request.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                View focusView = null;
                // reset errors on title and content
                subjectInput.setError(null);
                messageInput.setError(null);
                //get inserted values
                subjectText = subjectInput.getText().toString();
                messageText = messageInput.getText().toString();
                String link = linkInput.getText().toString();

                boolean cancel = false;

                // Check for a valid title.
                if (TextUtils.isEmpty(subjectText)) {
                    String error_required = getString(R.string.error_field_required);
                    subjectInput.setError(Html.fromHtml("<font face='serif'>" + error_required + "</font>"));
                    focusView = subjectInput;
                    cancel = true;

                } else if (TextUtils.isEmpty(messageText)) {
                    String error_required = getString(R.string.error_field_required);
                    messageInput.setError(Html.fromHtml("<font face='serif'>" + error_required + "</font>"));
                    focusView = messageInput;
                    cancel = true;
                } else if (attachLinkRadio.isChecked()) {

                    // An empty link passes. A non-empty one must pass URLUtil.isValidUrl, or the
                    // link field shows an error.
                    if (!TextUtils.isEmpty(link) && !URLUtil.isValidUrl(link)) {
                        linkInput.setError(getString(R.string.txt_invalid_link));
                        focusView = linkInput;
                        cancel = true;
                    }
                }
                // Maps recipient tags to the group list. ONLYOWNER becomes RESIDENTOWNER,
                // RESIDENTOWNER becomes RESIDENT,RESIDENTOWNER, and others are copied as is,
                // joined by commas. For example, [ADMIN, RESIDENTOWNER, COMMITTEE] gives
                // "ADMIN,RESIDENT,RESIDENTOWNER,COMMITTEE".
                if (cancel == false) {
                    Log.d(TAG, "selectedRecipient: " + selectedRecipients);
                    recipientsParam = "";
                    // Check any selected recipient
                    if (selectedRecipients.size() > 0) {
                        for (int i = 0; i < selectedRecipients.size(); i++) {
                            // if recipients are only owner or owner and residents
                            if (selectedRecipients.get(i).equalsIgnoreCase("ONLYOWNER")
                                    || selectedRecipients.get(i).equalsIgnoreCase("RESIDENTOWNER")) {
                                // store resident as param if only owner selected
                                if (selectedRecipients.get(i).equalsIgnoreCase("ONLYOWNER")) {
                                    recipientsParam += "RESIDENTOWNER";
                                } else {
                                    recipientsParam += "RESIDENT,RESIDENTOWNER";
                                }

                                // retrieve selected street
                                streetLevels = appPrefs.getString("arrStreetLevels", "");

                            } else {
                                recipientsParam += selectedRecipients.get(i);
                            }

                            // A comma goes after every item except the last, so the string never
                            // ends with one.
                            if (i != selectedRecipients.size() - 1) recipientsParam += ",";
                        }
                    }

                    Log.d(TAG, "selected recipient: " + recipientsParam);

                    // In Add mode, post-now sends an empty post time. A scheduled time is compared
                    // with the current minute before anything is sent.
                    if (actionType.equalsIgnoreCase("Add")) {
                        String sendToRental = null, postNow = null;

                        postTimeText = "";
                        if (postNowSwitch.isChecked()) {
                            postNow = "Y";
                            postTimeValid = true;
                        } else {
                            postNow = "N";
                            postTimeText = postDateTimeInput.getText().toString();

                            // The current time is formatted with the 12-hour pattern and parsed
                            // back, which drops seconds. If the field text does not match, both
                            // strings are parsed again with the 24-hour pattern without AM or PM.
                            SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                            SimpleDateFormat parseFormat = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);

                            String currentdate = displayFormat.format(Calendar.getInstance().getTime());

                            Log.d(TAG, "input_posttime:" + postTimeText + " today date: " + currentdate);

                            Date d1 = null;
                            Date d2 = null;

                            try {
                                d1 = displayFormat.parse(currentdate);

                                d2 = displayFormat.parse(postTimeText);

                            } catch (ParseException e) {
                                try {
                                    d1 = parseFormat.parse(currentdate);
                                    d2 = parseFormat.parse(postTimeText);

                                } catch (ParseException pe) {
                                    pe.printStackTrace();
                                }
                            }

                            // Valid means the chosen time is not before the current minute. For
                            // example, at 2:35 PM a choice of 3:00 PM passes, while 2:00 PM fails
                            // and shows the invalid-time toast.
                            if (d1.after(d2)) {
                                postTimeValid = false;
                            } else {
                                postTimeValid = true;
                            }
                        }

                        // The rental flag follows the switch's checked state, whether or not the
                        // switch is visible.
                        if (sendToRentalSwitch.isChecked()) {
                            sendToRental = "Y";
                        } else {
                            sendToRental = "N";
                        }

                        if (postTimeValid) {
                            // check if network connection is available
                            submitAnnouncement(sendToRental, postNow, postTimeText, streetLevels,  link);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_SHORT).show();
                        }


                    } else if (actionType.equalsIgnoreCase("Edit")) {

                        // In Edit mode only the subject, message, link and attachment removals are
                        // sent; recipients and schedule stay as they were on the server.
                        String removedIds = "";

                        // Saving with a non-empty link marks every listed attachment for deletion
                        // and empties the list. In file mode any leftover link text is cleared, so
                        // an empty sLink is sent.
                        if (attachLinkRadio.isChecked()) {
                            if (!TextUtils.isEmpty(link)) {
                                for (int i = 0; i < attachments.size(); i++) {
                                    removedAttachmentIds.add(attachments.get(i).get("attachmentId"));
                                }
                                attachments.clear();
                            }
                        } else {
                            if (!TextUtils.isEmpty(link)) {
                                link = "";
                                linkInput.setText(link);
                            }
                        }

                        // Joins the removed ids with commas, for example ["12", "15"] gives
                        // "12,15". When exactly five ids are listed, the string stays empty and
                        // arrAttachmentIds is left out of the request.
                        if (removedAttachmentIds.size() > 0) {
                            if (removedAttachmentIds.size() != 5) {
                                for (int i = 0; i < removedAttachmentIds.size(); i++) {
                                    removedIds += removedAttachmentIds.get(i);
                                    if (i != removedAttachmentIds.size() - 1) removedIds += ",";
                                }
                            }
                        }

                        updateAnnouncement( link, removedIds);

                    }

                } else if (cancel == true) {
                    // An error occurred so focus on the first form field.
                    focusView.requestFocus();
                }

            }
        });
    }

    /**
     * Re-parses the post-time field, which must be in dd-MMM-yyyy, hh:mm a form. It keeps the date
     * in upper case and writes the picked hour with minutes 00 and the given suffix. For example,
     * hour 9 with " PM" gives "..., 9:00 PM". If parsing fails, the field stays as it was.
     */
    private void applyTimeSuffix(String suffix) {

        String dateTimeInString = postDateTimeInput.getText().toString();
        SimpleDateFormat parser = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        try {
            String parsedDate = formatter.format(parser.parse(dateTimeInString)).toUpperCase();

            postDateTimeInput.setText(parsedDate + ", " + String.valueOf(numberPicker.getValue()) + ":" + "00" + suffix);

            Log.d(TAG, "expiry time: " + postDateTimeInput.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows an hour picker from 1 to 12 that wraps around. Tapping AM or PM writes the hour and
     * closes the dialog. Closing it any other way leaves the 12:00 AM that onDateSet wrote.
     */
    private void showTimePicker() {
        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_number_picker);

        TextView txtAM = (TextView) d.findViewById(R.id.tv_am);
        TextView txtPM = (TextView) d.findViewById(R.id.tv_pm);

        numberPicker = (NumberPicker) d.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(12);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        numberPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        numberPicker.setTextColor(getResources().getColor(R.color.black));
        numberPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        txtAM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTimeSuffix(" AM");
                d.dismiss();
            }
        });

        txtPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTimeSuffix(" PM");
                d.dismiss();
            }
        });
        d.show();

    }

    /**
     * Starts AddAnnouncementTask only when the network is up and
     * CommonUtilities.isDeviceCheckPassed returns true. Otherwise it dismisses any progress dialog
     * and shows the matching message. The values it sends come from the fields the Done handler
     * just filled.
     */
    public void submitAnnouncement(final String includeRent, final String postNow, final String postTime, final String streetLevels, final String link) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new AddAnnouncementTask(addAnnouncementAction, token, subjectText, messageText, recipientsParam, includeRent, postNow, postTime, streetLevels, link).execute();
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

    // upload a single attachment for the given announcement
    public void uploadAttachment(String path, String announcementId) {

        // Called from doInBackground, so this send blocks the background thread until the upload
        // returns.
        WebServiceClient apiClient = new WebServiceClient();

        // Every upload puts these keys on the shared requestParams, so each file goes out with the
        // upload action, the POST type and the target announcement id.
        requestParams.putString("sAction", addAttachmentAction);
        requestParams.putString("sToken", token);
        requestParams.putString("sRequestType", "POST");
        requestParams.putString("iAnnouncementId", announcementId);

        if (!TextUtils.isEmpty(path)) {

            File attachmentFile;
            try {

                Log.d("attachmentPath", path);
                // get selected attachment format
                String attachmentFileFormat = path.substring(path.lastIndexOf('.') + 1);
                Log.d("attachmentFileFormat", attachmentFileFormat);

                // Files whose extension ImageUtils2 treats as an image are converted first and the
                // converted file is sent. Any other file goes as it is under the same attachment1
                // key.
                if (ImageUtils2.isImageFormat(attachmentFileFormat)) {

                    convertedImage = ImageUtils2.convertImage(getActivity(), path);

                    requestParams.putFile("attachment1", convertedImage);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");

                } else {

                    attachmentFile = new File(path);
                    requestParams.putFile("attachment1", attachmentFile);
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
        response = apiClient.send(requestParams);
        // The response must contain a success entry. Its text is parsed with Boolean.parseBoolean,
        // so anything other than "true", in any case, counts as failure.
        success = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));

        // The temporary converted image is deleted only after a successful upload; on failure the
        // file and the field are kept.
        if (success) {
            if(convertedImage != null) {
                ImageUtils2.deleteImage(convertedImage);
                convertedImage = null;
                Log.d(TAG, "convertedEditAnnouncementImage cleared");
            }
        } else {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    // show result dialog after a request
    private void showResultDialog(final String resultType) {

        // Codes: ANN means the announcement request failed, ATT means a picked file was too large,
        // NOW means posted now, LTR means scheduled, and EDT means edited. The OK button pops the
        // back stack for every code, the failure codes included.
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) v.findViewById(R.id.layout_root);
        Button okButton = (Button) v.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) v.findViewById(R.id.tv_msg);

        try {
            if (resultType.equalsIgnoreCase("ANN")) {
                messageText.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (resultType.equalsIgnoreCase("ATT")) {
                messageText.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            } else if (resultType.equalsIgnoreCase("NOW")) {
                messageText.setText(getResources().getString(R.string.txt_announcement_now_success_msg));
            } else if (resultType.equalsIgnoreCase("LTR")) {
                // The scheduled text is reformatted and replaces the [date, time] placeholder in
                // upper case. If formatDisplayDate returns null, toUpperCase throws; the catch
                // below logs it and the message stays as it was.
                String dateTime = formatDisplayDate(postTimeText);
                messageText.setText(getResources().getString(R.string.txt_announcement_later_success_msg).replace("[date, time]", dateTime.toUpperCase()));
            } else if (resultType.equalsIgnoreCase("EDT")) {
                messageText.setText(getResources().getString(R.string.txt_announcement_edit_success_msg));
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        resultDialog = builder.create();
        // transparent dialog background
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        resultDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();

                // Broadcasts the listing refresh for every result. EDT also broadcasts the detail
                // refresh before the screen is popped.
                Intent refreshAnnIntent = new Intent("com.ixririx.ioicommunity.announcement.refresh_announcement_listing");
                getActivity().sendBroadcast(refreshAnnIntent);

                if (resultType.equalsIgnoreCase("NOW")) {
                } else if (resultType.equalsIgnoreCase("LTR")) {
                } else if (resultType.equalsIgnoreCase("EDT")) {
                    Intent refreshAnnDetailIntent = new Intent("com.ixririx.ioicommunity.announcement.get_announcement");
                    getActivity().sendBroadcast(refreshAnnDetailIntent);
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 with RESULT_OK adds the picked file. Code 103 is checked only when the result is
        // not RESULT_OK, which is how the return from system settings reaches it, and it opens the
        // chooser if storage is now granted.
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                // get selected attachment
                try {

                    Uri selectedUri = data.getData();

                    // From API level 30 the path is resolved through FileUtils.resolveFilePath
                    // with the Downloads directory; older versions use FileUtils.getFilePath.
                    if (Build.VERSION.SDK_INT >= 30) {
                        attachmentPath = FileUtils.resolveFilePath(getActivity(), selectedUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getFilePath(getActivity(), selectedUri);
                    }
                    // check file size
                    File file = new File(attachmentPath);
                    // get size in megabytes
                    Long size = file.length() / (1024 * 1024);
                    HashMap<String, String> attach = new HashMap<String, String>();

                    if (size > 25) {
                        showResultDialog("ATT");
                    } else {
                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        // The new entry has no attachmentId. Its type is the text after the last
                        // dot and its name is the text after the last slash of the resolved path.
                        attach.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        attach.put("attachmentFile", attachmentPath);
                        attach.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));

                        attachments.add(attach);

                        // Hides the add button once five files are listed; for example, the fifth
                        // pick hides it and four keep it visible.
                        if (attachments.size() >= 5) {
                            addAttachmentButton.setVisibility(View.GONE);
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                        }

                        // A new adapter over the same attachments list is set each time, so the
                        // whole list is redrawn.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 103) {
            // Check storage permission
            if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Pick file from storage
                openFileChooser();
            }
        }
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view; flag 0 requests no
        // special behavior.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    // posts a new announcement and uploads its attachments
    private class AddAnnouncementTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task gets its own client, but it still sends the fragment's shared requestParams.
         */
        WebServiceClient apiClient = new WebServiceClient();

        private final String action, token, subject, message, groupList, includeRent, postNow, postTime, streetLevels, link;

        /**
         * Runs on the calling thread when the task is built. Subject and message pass through
         * CommonUtilities.decryptStringAlt here, so the values sent are the transformed ones.
         */
        AddAnnouncementTask(String action, String token, String subject, String message, String
                groupList, String includeRent, String postNow, String postTime, String streetLevels, String link) {
            this.action = action;
            this.token = token;
            this.subject = CommonUtilities.decryptStringAlt(subject);
            this.message = CommonUtilities.decryptStringAlt(message);
            this.groupList = groupList;
            this.includeRent = includeRent;
            this.postNow = postNow;
            this.postTime = postTime;
            this.streetLevels = streetLevels;
            this.link = link;
        }

        /**
         * Sends the create request with every form value, adding sGroupList only when it is
         * non-empty. On success it reads iAnnouncementId from the data JSON and uploads each
         * listed file one after another with that id. Each upload overwrites success.
         */
        @Override
        protected Void doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sRequestType", "GET");
            requestParams.putString("sSubject", subject);
            requestParams.putString("sMessage", message);
            requestParams.putString("sIncludeRent", includeRent);
            requestParams.putString("sPostNow", postNow);
            requestParams.putString("sPostTime", postTime);
            requestParams.putString("arrStreetLevels", streetLevels);
            requestParams.putString("sLink", link);

            if (!groupList.equals("")) {
                requestParams.putString("sGroupList", groupList);
            }

            response = apiClient.send(requestParams);
            // The success flag set here decides whether uploads run; onPostExecute reads the same
            // field after the uploads.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    // The data entry must be a JSON object text with iAnnouncementId. A
                    // JSONException skips every upload and is only logged.
                    JSONObject object = new JSONObject(response.get("data").toString());
                    createdAnnouncementId = object.getString("iAnnouncementId");

                    if (attachments.size() > 0) {
                        for (int i = 0; i < attachments.size(); i++) {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), createdAnnouncementId);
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

        /**
         * Shows the progress dialog and disables Done on the UI thread before the background work
         * starts, so a second tap cannot start another submit.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            if (doneButton.isEnabled()) doneButton.setEnabled(false);

        }

        /**
         * Dismisses progress, then does nothing more if the fragment is no longer attached. On
         * success it clears appPrefs and shows NOW or LTR depending on postNow. On failure it
         * re-enables Done so the user can retry, and shows ANN.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (success) {

                    prefsEditor.clear();
                    prefsEditor.commit();

                    // attachment uploaded and show announcement posted as of states
                    if (postNow.equalsIgnoreCase("Y")) {
                        showResultDialog("NOW");
                    } else {
                        showResultDialog("LTR");
                    }
                } else {
                    if (!doneButton.isEnabled()) doneButton.setEnabled(true);
                    showResultDialog("ANN");
                }
            }
        }
    }

    /**
     * The edit version of AddAnnouncementTask. It sends the subject, message, link, announcement
     * id and, when non-empty, the removed attachment ids. After a successful response it uploads
     * every entry in attachments, both the ones loaded from attachmentsJson and the ones picked
     * now, to the same announcement id.
     */
    private class UpdateAnnouncementTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String action, token, subject, message, link, attachmentIds, announcementId;

        /**
         * Like the create task, subject and message go through CommonUtilities.decryptStringAlt at
         * construction; the other values are stored as given.
         */
        UpdateAnnouncementTask(String action, String token, String subject, String message,
                               String link, String attachmentIds, String announcementId) {
            this.action = action;
            this.token = token;
            this.subject = CommonUtilities.decryptStringAlt(subject);
            this.message = CommonUtilities.decryptStringAlt(message);
            this.link = link;
            this.attachmentIds = attachmentIds;
            this.announcementId = announcementId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sRequestType", "GET");
            requestParams.putString("sSubject", subject);
            requestParams.putString("sMessage", message);
            requestParams.putString("sLink", link);
            requestParams.putString("iAnnouncementId", announcementId);

            // An empty id string leaves arrAttachmentIds off the request entirely, rather than
            // sending an empty value.
            if (!attachmentIds.equals("")) {
                requestParams.putString("arrAttachmentIds", attachmentIds);
            }

            response = apiClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                if (attachments.size() > 0) {
                    for (int i = 0; i < attachments.size(); i++) {
                        uploadAttachment(attachments.get(i).get("attachmentFile"), announcementId);
                    }
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Same guard as the create task: progress dialog shown and Done disabled before the
         * request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            if (doneButton.isEnabled()) doneButton.setEnabled(false);

        }

        /**
         * Success clears appPrefs and shows EDT, whose OK button also triggers the detail refresh
         * broadcast; failure re-enables Done and shows ANN.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (success) {

                    prefsEditor.clear();
                    prefsEditor.commit();

                    showResultDialog("EDT");
                } else {
                    if (!doneButton.isEnabled()) doneButton.setEnabled(true);
                    showResultDialog("ANN");
                }
            }
        }
    }

    /**
     * Starts UpdateAnnouncementTask with the edit action, the current subject and message, and the
     * announcement id from the arguments, after the same network and device checks as
     * submitAnnouncement.
     */
    public void updateAnnouncement(String link, String attachmentIds) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateAnnouncementTask(editAnnouncementAction, token, subjectText, messageText, link, attachmentIds, announcementId).execute();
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
     * Shows attachments as horizontal thumbnails. It keeps the list object passed in, so removals
     * here also change the fragment's attachments list that the send tasks upload from.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        private ArrayList<HashMap<String, String>> attachmentItems = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachmentItems) {
            this.attachmentItems = attachmentItems;
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment, parent, false);
            return new AttachmentViewHolder(view);
        }

        // for each attachment item update view details
        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, int position) {
            // get file format
            String format = attachmentItems.get(position).get("attachmentType");
            // attachmentId is null for files picked in this session, since only entries loaded
            // from attachmentsJson carry one.
            final String attachmentName = attachmentItems.get(position).get("attachmentName");
            final String attachmentId = attachmentItems.get(position).get("attachmentId");

            // Picks an icon by extension without regard to case; any extension not listed gets the
            // generic icon.
            if (format.equalsIgnoreCase("doc") || format.equalsIgnoreCase("docx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_doc);
            } else if (format.equalsIgnoreCase("xls") || format.equalsIgnoreCase("xlsx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_excel);
            } else if (format.equalsIgnoreCase("ppt") || format.equalsIgnoreCase("pptx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_ppt);
            } else if (format.equalsIgnoreCase("pdf")) {
                holder.thumbnail.setImageResource(R.drawable.resources_pdf);
            } else if (format.equalsIgnoreCase("txt")) {
                holder.thumbnail.setImageResource(R.drawable.resources_txt);
            } else if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("pneg")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            } else if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            } else if (format.equalsIgnoreCase("avi")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (format.equalsIgnoreCase("flv")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (format.equalsIgnoreCase("wmv")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (format.equalsIgnoreCase("mov")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (format.equalsIgnoreCase("mp4")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else {
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }

            // Removes the item at its current adapter position when the icon is tapped, so earlier
            // removals do not shift it. It records the id for server-side deletion and shows the
            // add button again.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachmentItems.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    removedAttachmentIds.add(attachmentId);

                    if (attachmentItems.size() <= 5) addAttachmentButton.setVisibility(View.VISIBLE);
                }
            });

            // Shows the file name saved when the entry was created: the server name for loaded
            // entries, or the last path segment for picked files.
            holder.fileNameText.setText(attachmentName);
        }

        /**
         * The count comes straight from the shared list, so it follows changes made by the
         * fragment as well as by this adapter.
         */
        @Override
        public int getItemCount() {
            return attachmentItems.size();
        }

        /**
         * Holds the thumbnail, remove icon and name label of one grid_item_attachment row, looked
         * up once when the row is created.
         */
        public class AttachmentViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;
            public ImageView removeButton;
            public TextView fileNameText;

            public AttachmentViewHolder(View attachmentView) {
                super(attachmentView);

                thumbnail = (ImageView) attachmentView.findViewById(R.id.img_photo);
                removeButton = (ImageView) attachmentView.findViewById(R.id.img_remove);
                fileNameText = (TextView) attachmentView.findViewById(R.id.tv_attach_name);
            }
        }
    }

    /**
     * Handles the answer to request 102. Granted opens the picker. A denial that still allows a
     * rationale shows a dialog whose ALLOW asks again. Any other denial shows a toast. Empty
     * grantResults count as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //open folder explorer to pick file
                openFileChooser();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Custom dialog title
                TextView txtTitle = new TextView(getActivity());
                txtTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                txtTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
                txtTitle.setTextSize(18);
                txtTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(txtTitle);

                builder.setMessage("This lets Sample Estate App store and access information like photos on your phone and its SD card.");

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // Request permission
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Only id 1 builds a dialog; any other id returns null. The picker runs from today to one year
     * ahead. If setting up the limits throws, a plain dialog opens at the stored current date
     * without limits.
     */
    protected Dialog createDatePickerDialog(int id, String ds) {
        switch (id) {
            case 1:
                try {
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dg = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
                    DatePicker dp = dg.getDatePicker();
                    dp.setMinDate(cal.getTimeInMillis());

                    cal = Calendar.getInstance();
                    // Calendar is lenient, so month + 12 rolls into the same month next year. For
                    // example, month index 5 gives 17, which becomes month 5 of the following
                    // year.
                    cal.set(year, month + 12, day);
                    dp.setMaxDate(cal.getTimeInMillis());

                    return dg;
                } catch (Exception e) {

                    return new DatePickerDialog(getActivity(), dateSetListener, currentYear, currentMonth, currentDay);
                }
        }
        return null;
    }

    /**
     * Stores the picked date and writes it with a 12:00 AM placeholder, which applyTimeSuffix
     * needs in order to parse the field. It then opens the hour picker to choose the real hour.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {
            pickedYear = year;
            pickedMonth = month;
            pickedDay = day;

            monthAbbrev = DateUtils2.getMonthAbbrev(pickedMonth + 1);

            // The day gets a leading zero, for example 5 becomes "05", and the month uses the
            // 1-based abbreviation just computed.
            String pickedDate = padTwoDigits(pickedDay) + "-" +
                    monthAbbrev + "-" +
                    padTwoDigits(pickedYear);

            postDateTimeInput.setText(pickedDate + ", 12:00 AM");

            showTimePicker();
        }
    };

    /**
     * Reformats dd-MMM-yyyy, hh:mm a text to dd MMM yyyy, hh:mm a using the default locale. The
     * hour comes out zero-padded, so 3:00 PM becomes 03:00 PM. A parse failure is printed and null
     * is returned.
     */
    public static String formatDisplayDate(String createdDate) {
        SimpleDateFormat dt1 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a");
        SimpleDateFormat dt = new SimpleDateFormat("dd MMM yyyy, hh:mm a");

        String joinedDay = null;

        try {
            if (createdDate != "null") {

                Date date = dt1.parse(createdDate);

                joinedDay = dt.format(date);

            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return joinedDay;

    }
}
