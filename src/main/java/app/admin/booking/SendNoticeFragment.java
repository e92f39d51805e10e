/*
 * Lets an admin write a notice for one event, choose recipient groups, attach up to five files and
 * send it to the web service. Pressing send validates the form, joins the chosen groups into a
 * comma list and re-fetches the event through EventDetailTask. Only when that task's onPostExecute
 * finds the event active and not under way does sendNotice start SendNoticeTask, which reads the
 * new notice id and starts one UploadAttachmentTask per picked file. The tasks share
 * requestParams, response, isSuccess and dataArray as fragment fields. The file picker is gated by
 * a storage permission flow using request codes 102, 103 and 1.
 */
package app.admin.booking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.visitor.EventDetailsFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps form, event and request state in fields so the listeners, dialogs and AsyncTask inner
 * classes can read and write it across the steps of one send.
 */
public class SendNoticeFragment extends Fragment {

    /**
     * Besides logging, TAG is passed as FRAGMENT_FROM to the EventDetailsFragment this screen
     * opens, and it names the back stack entry pushed for it.
     */
    private static final String TAG = SendNoticeFragment.class.getSimpleName();
    /**
     * Empty until onCreate reads the arguments, where it can become null if the key is absent. The
     * dialogs compare it to decide whether OK goes back or rebuilds the event detail screen, and
     * which back stack entry is popped first.
     */
    private String fromFragment = "";
    /**
     * Holds the dialog created most recently by showEventStatusDialog or showResultDialog; each OK
     * handler dismisses this field.
     */
    private AlertDialog alertDialog;
    /**
     * Private "permissionStatus" preferences. The key is the permission name and turns true once
     * storage access has been asked for, so checkStoragePermission can choose the app settings
     * dialog on a later call that gets no rationale.
     */
    private SharedPreferences permissionPrefs;
    private RecyclerView attachmentRecycler;
    private ScrollView scrollView;
    private LinearLayout layoutNotice, layoutRecipientResident, layoutRecipientParticipants, layoutRecipientUnitOwner, layoutRecipientError;
    private TextView hostNameText, participantsText, unitOwnerText, residentText, charCountText;
    private ImageButton backButton, addAttachmentButton;
    private ImageView participantsIcon, unitOwnerIcon, residentIcon;
    private EditText informEditText;
    private Button sendButton;

    /**
     * JPEG copy made by UploadAttachmentTask when the picked image format is convertible; deleted
     * and set back to null after a successful upload.
     */
    private File convertedImageFile;

    /**
     * The three action strings are sent as sAction and pick the server operation for each task.
     * EventDetailTask parses detail data only when its action is this same getEventDetailAction
     * string object. recipientString and message are filled when send is pressed and read later by
     * EventDetailTask.onPostExecute.
     */
    private String addNoticeAction = "addEventNotice",
            addAttachmentAction = "addEventAttachment",
            getEventDetailAction = "getEventDetail",
            token = "", userType = "",
            recipientString = "", message;

    String errorMessage;

    /**
     * Written by every task's doInBackground and read by its onPostExecute, so it always reflects
     * the latest response parsed.
     */
    Boolean isSuccess;

    SessionManager session;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter attachmentAdapter;

    /**
     * One MultipartParams instance is shared by all three tasks; each request writes its keys into
     * the same object before calling WebServiceClient.send.
     */
    JSONArray dataArray;
    HashMap<String, Object> response;
    MultipartParams requestParams = new MultipartParams();

    /**
     * eventId comes from the EventId argument and is 0 when the arguments do not hold it. noticeId
     * is set by SendNoticeTask from the send response and passed to every attachment upload.
     */
    private int eventId, noticeId;
    /**
     * Holds the group codes PARTICIPANT, RESIDENTOWNER and RESIDENT in tap order. A code is
     * present at most once while only the toggle listener edits it.
     */
    private ArrayList<String> recipients = new ArrayList<>();
    /**
     * Raw strings copied from the event detail response. onPostExecute parses dates with
     * "dd-MMM-yyyy" and date plus time with "dd-MMM-yyyy, hh:mm a". attachmentPath is the last
     * picked file.
     */
    private String eventStatus, eventType, eventStartDate, eventStartTime, eventEndDate, eventEndTime, regRequiredFlag, regStart, regEnd, attachmentPath = "";
    /**
     * Derived in EventDetailTask.onPostExecute from the refreshed event; they decide whether the
     * notice is sent or a status dialog is shown.
     */
    private boolean isRecurring = false,
            isRegRequired = false,
            isEventHappening = false,
            isRegClosed = false,
            isEventActive = false,
            isEventExpired = false,
            isEventCancelled = false;

    /**
     * Each map has attachmentType (the extension), attachmentFile (the path) and attachmentName
     * (the last path segment). The same list object is handed to AttachmentAdapter, so a row
     * removed there is no longer uploaded by SendNoticeTask.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    /**
     * Only the first entry is checked and requested by the permission code below.
     */
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public SendNoticeFragment() {
    }

    /**
     * Opens the system content picker for any MIME type, restricted to openable items. The result
     * arrives in onActivityResult under request code 1. It is reached only after the permission
     * result or the settings screen shows storage as granted.
     */
    private void openFilePicker() {
        // Create the ACTION_GET_CONTENT Intent
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");

        // Start the Intent
        startActivityForResult(getContentIntent, 1);
        // Sets the shared CommonUtilities flag while the picker is up, as the granted branch of
        // checkStoragePermission also does.
        CommonUtilities.isMenuOpen = true;
    }

    /**
     * When storage is not granted there are three cases. If the system asks for a rationale, a
     * dialog explains and ALLOW requests with code 102. If there is no rationale but the pref
     * shows an earlier request, a dialog offers the app settings screen with code 103. Otherwise
     * it requests directly with code 102. When access is granted it opens the picker at once.
     */
    public void checkStoragePermission() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);
                // The message is parsed as HTML so the heading shows in bold and the line break is
                // kept.
                builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets Acme Living storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(storagePermissions[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);
                builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets Acme Living storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        //navigate user to app specific settings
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
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Recorded after whichever of the three branches ran. The next ungranted call without
            // a rationale therefore takes the settings branch instead of requesting again.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        } else {
            // Create the ACTION_GET_CONTENT Intent
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            // Start the Intent
            startActivityForResult(intent, 1);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Wires every listener on the screen. It must run after bindViews, because every view field
     * used here is assigned there.
     */
    public void setupListeners() {

        layoutRecipientParticipants.setOnClickListener(recipientClickListener);
        layoutRecipientUnitOwner.setOnClickListener(recipientClickListener);
        layoutRecipientResident.setOnClickListener(recipientClickListener);

        informEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the running length against 250. For example, typing 12 characters shows
                // "12 / 250". The watcher only reports the count.
                charCountText.setText(String.valueOf(s.length()) + " / 250");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Returning false lets the touch reach the layout and its children while the keyboard is
        // hidden for a focused view. The scroll view below does the same.
        layoutNotice.setOnTouchListener(new View.OnTouchListener() {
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

        // Hides the keyboard as soon as the message field loses focus, using that field's window
        // token.
        informEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops one entry, returning to whatever screen pushed this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // At five or more attachments a toast replaces the picker, so this button never
                // grows the list past five.
                if (attachments.size() >= 5) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg), Toast.LENGTH_SHORT).show();
                } else {
                    checkStoragePermission();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // cancel marks an empty message, which focuses the field. focusCancel marks no
                // chosen group, which focuses the error row by touch and shows a toast. At most
                // one is set, because the message is checked only when a group is chosen.
                View focusView = null;
                boolean cancel = false;
                boolean focusCancel = false;
                // Reset errors.
                informEditText.setError(null);
                layoutRecipientError.setVisibility(View.GONE);
                // Cleared on every press so the joined list is rebuilt from the current selection
                // rather than appended to the previous one.
                recipientString = "";

                // Get value from EditText
                message = informEditText.getText().toString();

                // With no group chosen the message is not checked at all, so only the recipient
                // error appears.
                if (recipients.size() == 0) {
                    layoutRecipientError.setVisibility(View.VISIBLE);
                    focusCancel = true;
                    focusView = layoutRecipientError;
                } else {
                    if (TextUtils.isEmpty(message)) {
                        Spanned error = Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>");
                        informEditText.setError(error);
                        cancel = true;
                        focusView = informEditText;
                    }
                }

                if (cancel) {
                    // There was an error; don't save the data and focus on the first form field with an error.
                    focusView.requestFocus();
                } else if (focusCancel) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else {
                    // Joins the codes in tap order with commas and no trailing comma. For example,
                    // PARTICIPANT then RESIDENT gives "PARTICIPANT,RESIDENT", and a single code
                    // gives just that code.
                    if (recipients.size() > 0) {
                        for (int i = 0; i < recipients.size(); i++) {
                            recipientString = recipientString + recipients.get(i);
                            if (i != recipients.size() - 1) {
                                recipientString = recipientString + ",";
                            }
                        }
                    }

                    Log.d (TAG, "selected recipient: " + recipientString);

                    // Refresh the event data before proceed.
                    fetchEventDetail(eventId);
                }
            }
        });
    }

    /**
     * Each recipient row toggles its code in recipients. An absent code is added and shown with
     * the blue icon and white text. A present one is removed by its index and restored to the grey
     * style.
     */
    private final View.OnClickListener recipientClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_recipient_participants:
                    if (!recipients.contains("PARTICIPANT")) {
                        participantsIcon.setImageResource(R.drawable.icn_poll_committee_blue);
                        participantsText.setTextColor(Color.parseColor("#ffffff"));
                        recipients.add("PARTICIPANT");
                    } else {
                        participantsIcon.setImageResource(R.drawable.icn_poll_committee);
                        participantsText.setTextColor(Color.parseColor("#999999"));
                        int index = recipients.indexOf("PARTICIPANT");
                        recipients.remove(index);
                    }
                    break;

                case R.id.ll_recipient_unit_owner:
                    if (!recipients.contains("RESIDENTOWNER")) {
                        unitOwnerIcon.setImageResource(R.drawable.icn_poll_unitowner_blue);
                        unitOwnerText.setTextColor(Color.parseColor("#ffffff"));
                        recipients.add("RESIDENTOWNER");
                    } else {
                        unitOwnerIcon.setImageResource(R.drawable.icn_poll_unitowner);
                        unitOwnerText.setTextColor(Color.parseColor("#999999"));
                        int index = recipients.indexOf("RESIDENTOWNER");
                        recipients.remove(index);
                    }
                    break;

                case R.id.ll_recipient_resident:
                    if (!recipients.contains("RESIDENT")) {
                        residentIcon.setImageResource(R.drawable.icn_poll_resident_blue);
                        residentText.setTextColor(Color.parseColor("#ffffff"));
                        recipients.add("RESIDENT");
                    } else {
                        residentIcon.setImageResource(R.drawable.icn_poll_resident);
                        residentText.setTextColor(Color.parseColor("#999999"));
                        int index = recipients.indexOf("RESIDENT");
                        recipients.remove(index);
                    }
                    break;
            }

            // Keeps the error row in step with the selection: hidden while at least one group is
            // chosen, shown when the last one is removed.
            if (recipients.size() > 0) {
                layoutRecipientError.setVisibility(View.GONE);
            } else {
                layoutRecipientError.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Pops the entry at index and every entry above it, because of POP_BACK_STACK_INCLUSIVE. With
     * index 1 the bottom entry stays; with 0 the whole stack goes. Nothing happens when the stack
     * is empty.
     */
    private void popBackStackEntry(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts EventDetailTask only when a network is available and
     * CommonUtilities.isDeviceCheckPassed() is true. Otherwise it closes any progress dialog and
     * shows the matching message. sendNotice and uploadAttachment use the same two gates.
     */
    private void fetchEventDetail(int eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // Asks for the event as seen by type "ADMIN", then sets the shared isLoggedInFlag
                // to false as the other request starters do.
                new EventDetailTask(getEventDetailAction, token, eventId, "ADMIN").execute();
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
     * Looks up every view in the inflated layout and sets the screen title. The attachment list
     * scrolls horizontally and has a fixed size.
     */
    public void bindViews(View rootView) {

        hostNameText = (TextView) rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        layoutNotice = (LinearLayout) rootView.findViewById(R.id.ll_notice);
        informEditText = (EditText) rootView.findViewById(R.id.edt_inform);
        layoutRecipientParticipants = (LinearLayout) rootView.findViewById(R.id.ll_recipient_participants);
        layoutRecipientUnitOwner = (LinearLayout) rootView.findViewById(R.id.ll_recipient_unit_owner);
        layoutRecipientResident = (LinearLayout) rootView.findViewById(R.id.ll_recipient_resident);
        charCountText = (TextView) rootView.findViewById(R.id.tv_count_inform_char);
        participantsIcon = (ImageView) rootView.findViewById(R.id.img_participants);
        unitOwnerIcon = (ImageView) rootView.findViewById(R.id.img_unit_owner);
        residentIcon = (ImageView) rootView.findViewById(R.id.img_resident);
        participantsText = (TextView) rootView.findViewById(R.id.tv_participants);
        unitOwnerText = (TextView) rootView.findViewById(R.id.tv_unit_owner);
        residentText = (TextView) rootView.findViewById(R.id.tv_resident);
        addAttachmentButton = (ImageButton) rootView.findViewById(R.id.img_add_attachment);
        LinearLayout layoutRecipients = (LinearLayout) rootView.findViewById(R.id.ll_recipients);
        layoutRecipientError = (LinearLayout) rootView.findViewById(R.id.ll_recipient_error);
        attachmentRecycler = (RecyclerView) rootView.findViewById(R.id.rv_attachment);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_notice);
        sendButton = (Button) rootView.findViewById(R.id.btn_send);

        attachmentRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecycler.setLayoutManager(layoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_send_notice));
        // Starts with the participants group chosen, so a send with no taps goes to PARTICIPANT.
        recipients.add("PARTICIPANT");
    }

    /**
     * Reads the session's token and user type, then the fragment arguments. All of this runs
     * before onCreateView, so the values are in place when listeners fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Opens the private "permissionStatus" preferences used to remember an earlier storage
        // request.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // Session manager
        session = new SessionManager(getActivity().getApplicationContext());

        // Calls the session's login check before the user details are read from it.
        session.checkLogin();

        // get user data from session.
        HashMap<String, String> user = session.getUserDetails();

        // get token, ids and user type from session
        token = user.get("token");
        String loginId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("Owner")) {

        } else if (userType.equalsIgnoreCase("Staff")) {

        }

        Bundle bundle = getArguments();
        if (bundle != null) {

            // Both keys are read into the same field. The FRAGMENT_FROM_ROOT read comes last, so
            // its value is what the dialogs compare.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromFragment = bundle.getString("FRAGMENT_FROM_ROOT");
            // Read with getInt, so the id must have been stored as an int; a missing key gives 0.
            eventId = bundle.getInt("EventId");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, then binds views before setting listeners,
        // since the listeners use the bound fields.
        View view = inflater.inflate(R.layout.fragment_event_send_notice, container, false);

        bindViews(view);
        setupListeners();

        return view;
    }

    /**
     * Called from EventDetailTask.onPostExecute with the message and the joined recipient string
     * kept from the send press. It passes the same network and device checks as fetchEventDetail.
     */
    public void sendNotice(String message, String recipients) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SendNoticeTask(addNoticeAction, token, eventId, recipients, message).execute();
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
     * Uploads one file for a notice, sending type "NOTICE" and the notice id. SendNoticeTask calls
     * it once per attachment after reading noticeId.
     */
    public void uploadAttachment(String filePath, int noticeId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UploadAttachmentTask(addAttachmentAction, token, "NOTICE", noticeId, filePath).execute();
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
     * Explains why the notice cannot be sent for "EXPIRED", "CANCELLED" or "STARTED". The dialog
     * cannot be cancelled, so the OK button is the only way out.
     */
    private void showEventStatusDialog(String dialogName) {
        final String type = dialogName;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        builder.setCancelable(false);

        final LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView textMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {

            imageView.setImageResource(R.drawable.icon_alert);

            String message = "";

            // EXPIRED and STARTED match ignoring case, CANCELLED only exactly. Any other value
            // leaves only the contact text, preceded by a space.
            if (type.equalsIgnoreCase("EXPIRED")) {
                message = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if (type.equals("CANCELLED")) {
                message = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if (type.equalsIgnoreCase("STARTED")) {
                message = getResources().getString(R.string.txt_unable_to_response_event_started);
            }
            message += " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);

            textMessage.setText(message);

        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }

        alertDialog = builder.create();
        // Clears the window background so only the inflated dialog layout is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Coming from the notification dialog activity, OK just goes back. Otherwise the
                // back stack is trimmed and a new EventDetailsFragment for this event replaces the
                // container.
                if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", TAG);
                    args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                    // The event id is passed as a String under EventId, together with where this
                    // screen came from.
                    args.putString("EventId", String.valueOf(eventId));

                    fragment.setArguments(args);

                    // From NotificationFragment the whole stack is popped; from anywhere else the
                    // bottom entry is kept. The new detail screen is then pushed under TAG.
                    if (fromFragment.equalsIgnoreCase("NotificationFragment")) {
                        popBackStackEntry(0);
                    } else {
                        popBackStackEntry(1);
                    }

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(TAG);
                    ft.commit();
                }
            }
        });
    }

    /**
     * "ANN" reports a failed notice send, "ATT" a file over the size limit, and "SUC" a successful
     * send with the tick icon. The dialog can be cancelled, and only SUC navigates to the event
     * details on OK.
     */
    private void showResultDialog(String dialogName) {
        final String type = dialogName;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        builder.setCancelable(true);

        final LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView textMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            imageView.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("ANN")) {
                textMessage.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));
            } else if (type.equalsIgnoreCase("ATT")) {
                textMessage.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            } else if (type.equalsIgnoreCase("SUC")) {
                imageView.setImageResource(R.drawable.dialog_icon_thick);
                textMessage.setText(getResources().getString(R.string.txt_send_notice_success_msg));
            }

        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Only a successful send leaves this screen. Failure dialogs just close, keeping
                // the form for another try.
                if (type.equalsIgnoreCase("SUC")) {
                    Fragment fragment = new EventDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", TAG);
                    args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                    args.putString("EventId", String.valueOf(eventId));

                    fragment.setArguments(args);

                    if (fromFragment.equalsIgnoreCase("NotificationFragment")) {
                        popBackStackEntry(0);
                    } else {
                        popBackStackEntry(1);
                    }

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(TAG);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Request 1 with RESULT_OK adds the picked file to attachments. Request 103 is handled only
     * when the result is not RESULT_OK, which is how a return from the settings screen arrives; it
     * re-checks the permission and opens the picker if it is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                try {
                    //append other attachment file
                    final Uri fileUri = data.getData();

                    // From API level R the path is resolved by FileUtils.getFilePathInDirectory
                    // against the Downloads directory. Older versions use FileUtils.getFilePath.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        attachmentPath = FileUtils.getFilePathInDirectory(getActivity(), fileUri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getFilePath(getActivity(), fileUri);
                    }

                    File file = new File(attachmentPath);
                    long fileSizeInBytes = file.length();
                    // Integer division rounds down at each step. For example, 27,262,975 bytes
                    // gives 26,623 KB and then 25 MB, which passes. 27,262,976 bytes gives 26,624
                    // KB and then 26 MB, which is refused.
                    long fileSizeInKB = fileSizeInBytes / 1024;
                    long fileSizeInMB = fileSizeInKB / 1024;

                    HashMap<String, String> map = new HashMap<String, String>();
                    // A file whose whole-megabyte size is above 25 gets the ATT dialog and is not
                    // added.
                    if (fileSizeInMB > 25) {
                        showResultDialog("ATT");
                    } else {
                        // With no dot in the path, lastIndexOf returns -1 and this substring
                        // throws. The catch below then drops the pick with only a stack trace.
                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // For "/a/b/report.pdf" the type is "pdf" and the name is "report.pdf".
                        // The adapter picks the row icon from the type.
                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(map);

                        // A new adapter is built over the same list on every addition and set on
                        // the recycler, so the new row appears.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecycler.setAdapter(attachmentAdapter);
                    }

                } catch (Exception ex) {
                    // Any failure while resolving or measuring the file only prints a stack trace,
                    // and no attachment is added.
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, whichever view had focus.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * For request 102, a grant opens the picker. A denial that comes with a rationale shows a
     * dialog that can request again. Any other denial ends in a toast. An empty grantResults
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);
                    builder.setMessage("This lets Acme Living store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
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

    // Attachment
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        /**
         * Replaced in the constructor by the caller's list, so the rows and removals act on the
         * fragment's own attachments.
         */
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        /**
         * Caches the type icon, the remove button and the name text of one attachment row.
         */
        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public ImageView typeIcon, removeButton;
            public TextView nameText;

            public AttachmentViewHolder(View v) {
                super(v);
                typeIcon = (ImageView) v.findViewById(R.id.img_photo);
                removeButton = (ImageView) v.findViewById(R.id.img_remove);
                nameText = (TextView) v.findViewById(R.id.tv_attach_name);
            }
        }

        /**
         * Keeps the given list itself rather than a copy, which is why removals show up in the
         * fragment's upload list.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        @Override
        public void onBindViewHolder(final AttachmentViewHolder holder, int position) {
            // The type is the file extension stored when the file was picked, and the name is the
            // last path segment.
            String type = attachments.get(position).get("attachmentType");
            String name = attachments.get(position).get("attachmentName");

            final String id = attachments.get(position).get("attachmentId");

            // Extensions match ignoring case. Anything not listed here, such as "jpeg" or "gif",
            // gets the generic icon.
            if (type.equalsIgnoreCase("doc")
                    || type.equalsIgnoreCase("docx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_doc);
            } else if (type.equalsIgnoreCase("xls")
                    || type.equalsIgnoreCase("xlsx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_excel);
            } else if (type.equalsIgnoreCase("ppt")
                    || type.equalsIgnoreCase("pptx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_ppt);
            } else if (type.equalsIgnoreCase("pdf")) {
                holder.typeIcon.setImageResource(R.drawable.resources_pdf);
            } else if (type.equalsIgnoreCase("txt")) {
                holder.typeIcon.setImageResource(R.drawable.resources_txt);
            } else if (type.equalsIgnoreCase("png")
                    || type.equalsIgnoreCase("jpg")) {
                holder.typeIcon.setImageResource(R.drawable.resources_image);
            } else if (type.equalsIgnoreCase("avi")
                    || type.equalsIgnoreCase("flv")
                    || type.equalsIgnoreCase("wmv")
                    || type.equalsIgnoreCase("mov")
                    || type.equalsIgnoreCase("mp4")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            } else {
                holder.typeIcon.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than from the bound position, so
                    // the right map is removed even after earlier rows have gone.
                    // notifyDataSetChanged then redraws every row.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
            });

            holder.nameText.setText(name);
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates the row without attaching it, as RecyclerView adds it itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment3, parent, false);

            AttachmentViewHolder vh = new AttachmentViewHolder(v);

            return vh;
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    // Event Detail Task
    private class EventDetailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task creates its own client, while its parameters go into the fragment's shared
         * requestParams.
         */
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String type;
        private final String token;
        private final int eventId;

        /**
         * Captures the request values when the task is created so doInBackground does not read the
         * fragment's token or event id later.
         */
        EventDetailTask(String action, String token, int eventId, String type) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;
        }

        /**
         * Runs off the main thread. It sends the detail request, stores success and error in the
         * fragment fields, and on success copies the event fields into the fragment's strings. If
         * the data holds several items or Detail entries, the last object read wins.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iEventId", eventId);
            requestParams.putString("sType", type);

            response = apiClient.send(requestParams);
            // parseBoolean gives true only for the text "true" in any case; any other value counts
            // as a failure.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try {
                    if(action==getEventDetailAction) {

                        dataArray = new JSONArray(response.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);

                            // Each data item holds its details as a nested JSON array under
                            // "Detail".
                            JSONArray eventDetailsArray = new JSONArray(object.get("Detail").toString());

                            for (int x = 0; x < eventDetailsArray.length(); x++) {
                                JSONObject obj = eventDetailsArray.getJSONObject(x);

                                eventStatus = obj.getString("eventStatus");
                                eventType = obj.getString("eventType");
                                eventStartDate = obj.getString("eventStartDate");
                                eventStartTime = obj.getString("eventStartTime");
                                eventEndDate = obj.getString("eventEndDate");
                                eventEndTime = obj.getString("eventEndTime");
                                regRequiredFlag = obj.getString("requiredReg");
                                regStart = obj.getString("regStart");
                                regEnd = obj.getString("regEnd");
                            }
                        }
                    }
                } catch (final JSONException e) {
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
            // Shows a progress dialog that stays up until onPostExecute, or until a later request
            // start closes it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            Log.d(TAG, "status: " + isSuccess);

            if (isSuccess) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat dtf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each Date starts as the moment it was created. A field that is empty, or
                    // that is not reached because an earlier parse failed, keeps that moment
                    // instead of a server value.
                    Date eventStartDateObj = new Date();
                    Date eventEndDateObj = new Date();
                    Date regStartDateObj = new Date();
                    Date regEndDateObj = new Date();

                    Date eventStartTimeObj = new Date();
                    Date eventEndTimeObj = new Date();

                    String eventStartTimeSeries = eventStartDate + ", " + eventStartTime;
                    // The end time is joined with the start date too. For a start date D, start
                    // 09:00 AM and end 05:00 PM give "D, 09:00 AM" and "D, 05:00 PM", a window on
                    // the start day.
                    String eventEndTimeSeries = eventStartDate + ", " + eventEndTime;

                    try {
                        eventStartDateObj = df.parse(eventStartDate);
                        if (!eventEndDate.isEmpty()) {
                            eventEndDateObj = df.parse(eventEndDate);
                        }

                        if (!regStart.isEmpty()) {
                            regStartDateObj = df.parse(regStart);
                        }

                        if (!regEnd.isEmpty()) {
                            regEndDateObj = df.parse(regEnd);
                        }

                        if (!eventStartTime.isEmpty()) {
                            eventStartTimeObj = dtf.parse(eventStartTimeSeries);
                        }

                        if (!eventEndTime.isEmpty()) {
                            eventEndTimeObj = dtf.parse(eventEndTimeSeries);
                        }
                    } catch (ParseException e) {
                        // One bad value stops the remaining parses, leaving the later Dates at
                        // their creation time.
                        e.printStackTrace();
                    }

                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    if (regRequiredFlag.equalsIgnoreCase("Y")) {
                        isRegRequired = true;
                    } else {
                        isRegRequired = false;
                    }

                    Date currentDate = new Date();

                    // Status "A" is active, "I" expired and "C" cancelled. Any other code leaves
                    // the three flags as they were from the last refresh.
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

                    // Only an active event goes on to a dialog or a send. For "I" or "C" the flags
                    // are set and nothing further happens.
                    if (isEventActive) {

                        if (isRecurring) {
                            // Recurring events compare date-only values, each parsed at midnight.
                            // Now counts as happening from midnight of the start date up to
                            // midnight that begins the end date. For example, at noon on the end
                            // date now is after eventEndDateObj, so the event is not happening.
                            if ((currentDate.compareTo(eventStartDateObj) > 0 || currentDate.compareTo(eventStartDateObj) == 0
                                    || currentDate.compareTo(eventEndDateObj) == 0)
                                    && (currentDate.compareTo(eventEndDateObj) < 0 || currentDate.compareTo(eventEndDateObj) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        } else {
                            // Single events use the full start and end times built above, with
                            // both bounds inclusive.
                            if ((currentDate.compareTo(eventStartTimeObj) > 0 || currentDate.compareTo(eventStartTimeObj) == 0)
                                    && (currentDate.compareTo(eventEndTimeObj) < 0 || currentDate.compareTo(eventEndTimeObj) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        }

                        // Registration counts as closed once now is past midnight at the start of
                        // the regEnd date. It stays open when no registration is required.
                        if (isRegRequired) {
                            if (currentDate.compareTo(regEndDateObj) > 0) {
                                isRegClosed = true;
                            } else {
                                isRegClosed = false;
                            }
                        } else {
                            isRegClosed = false;
                        }

                        Log.d(TAG, "Response click: " +
                                "\nisEventExpired[" + isEventExpired + "]" +
                                "\nisEventCancelled[" + isEventCancelled + "]" +
                                "\nisEventHappening[" + isEventHappening + "]" +
                                "\nisRegClosed[" + isRegClosed + "]");

                        // With status A just set, an event under way gets the STARTED dialog. Any
                        // other event reaches sendNotice with the message and recipients saved
                        // when send was pressed.
                        if(isEventExpired) {
                            showEventStatusDialog("EXPIRED");
                        } else if(isEventCancelled) {
                            showEventStatusDialog("CANCELLED");
                        } else if(isEventHappening) {
                            showEventStatusDialog("STARTED");
                        } else {
                            sendNotice(message, recipientString);
                        }
                    }
                } catch (Exception ex) {
                    // Any runtime error in these checks is only printed, leaving the screen as it
                    // is with nothing sent.
                    ex.printStackTrace();
                }
            }
        }
    }

    // Send Notice Task
    private class SendNoticeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Its own client instance, with parameters written into the shared requestParams.
         */
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final int eventId;
        private final String participant;
        private final String message;

        /**
         * The message is passed through CommonUtilities.decryptStringAlt before it is stored, and
         * that result is what goes out as sMessage.
         */
        SendNoticeTask(String action, String token, int eventId, String participant, String message) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.participant = participant;
            this.message = CommonUtilities.decryptStringAlt(message);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sRequestType", "GET");
            requestParams.putInt("iEventId", eventId);
            requestParams.putString("sMessage", message);
            // The participant value is the comma list built on send, such as
            // "PARTICIPANT,RESIDENTOWNER".
            requestParams.putString("sParticipant", participant);

            response = apiClient.send(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);

                        noticeId = object.getInt("noticeId");
                    }

                    // Each file is handed to uploadAttachment from this background method. That
                    // starts a separate UploadAttachmentTask per file and returns at once, so the
                    // success dialog does not wait for the uploads.
                    if (attachments.size() > 0) {
                        for (int i = 0; i < attachments.size(); i++) {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), noticeId);
                        }
                    }
                } catch (final JSONException e) {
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
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // isAdded skips the dialog when the fragment has been detached, since getActivity
            // would then be null.
            if (isAdded()) {
                if (isSuccess) {
                    showResultDialog("SUC");
                } else {
                    // A failed send shows the ANN dialog, and no uploads were started for it.
                    showResultDialog("ANN");
                }
            }
        }
    }

    // Upload Attachment Task
    private class UploadAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String type;
        private final int typeId;
        private final String filePath;

        /**
         * type is "NOTICE" and typeId the notice id when started through uploadAttachment.
         */
        UploadAttachmentTask(String action, String token, String type, int typeId, String filePath) {
            this.action = action;
            this.token = token;
            this.type = type;
            this.typeId = typeId;
            this.filePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sType", type);
            requestParams.putInt("iTypeId", typeId);

            requestParams.putString("sRequestType", "POST");

            if (!TextUtils.isEmpty(filePath)) {
                try {
                    // The format is the text after the last dot, for example "png" for
                    // "/a/b/photo.png".
                    String convertedNoticeImageFormat = filePath.substring(filePath.lastIndexOf('.') + 1);

                    Log.d(TAG, "convertedNoticeImageFormat: " + convertedNoticeImageFormat);

                    // Formats that ImageUtils2 can convert are first turned into a JPEG copy and
                    // uploaded in place of the original; other files go up unchanged. Both cases
                    // use the key attachment1.
                    if (ImageUtils2.isConvertibleFormat(convertedNoticeImageFormat)) {

                        convertedImageFile = ImageUtils2.convertToJpeg(getActivity(), filePath);

                        requestParams.putFile("attachment1", convertedImageFile);
                        Log.d(TAG, "Converted jpeg file has uploaded");
                    } else {
                        requestParams.putFile("attachment1", new File(filePath));
                        Log.d(TAG, convertedNoticeImageFormat + " file has uploaded");
                    }
                } catch (FileNotFoundException e) {
                    // If the file cannot be opened, the request is still sent, without an
                    // attachment1 from this path.
                    e.printStackTrace();
                }
            }

            response = apiClient.send(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (isSuccess) {

                //To clear the converted jpeg notice image file as the upload succeeded.
                if (convertedImageFile != null) {
                    ImageUtils2.deleteFile(convertedImageFile);
                    convertedImageFile = null;
                    Log.d(TAG, "convertedNoticeImage cleared");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            // Shows nothing; the outcome of each upload appears only in the log.
            super.onPostExecute(result);

            if (isAdded()) {
                if (isSuccess) {
                }
            }
        }
    }
}
