/*
 * Acts as the landing screen for a tapped push notification. It reads the notification extras into
 * the static pending fields on CommonUtilities and then takes one of three paths. Panic types
 * fetch the panic detail and show a modal alert with acknowledge and view-details buttons.
 * "AppKilled" types, and types whose notification setting is not "Y", show a plain title and body
 * dialog. Other types are routed to a detail fragment in frame_container after module and
 * access-right checks, or a poll is fetched first so its status can pick the poll fragment. Every
 * server call is an AsyncTask that writes the activity's shared requestParams, responseMap,
 * isSuccess and dataArray fields on a background thread, and its onPostExecute reads them back.
 * After routing, the notification list is reloaded and the matching entry is marked READ.
 */
package com.ixririx.ioicommunity.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.DefectReportDetailsFragment;
import app.visitor.EmergencyContactResponseFragment;
import app.visitor.EmergencyHistoryFragment;
import app.visitor.EventDetailsFragment;
import app.visitor.PanicEventDetailsFragment;
import app.visitor.ReportDetailFragment;
import app.visitor.AnnouncementDetailFragment;
import app.admin.booking.AdminFacilityBookingDetailsFragment;
import app.admin.booking.PollDetailFragment;
import app.admin.booking.PollResultFragment;
import app.visitor.favourite.AccountStatementFragment;
import app.visitor.favourite.BookingDetailsFragment;
import app.visitor.favourite.InvitedNeighbourDetailsFragment;
import app.visitor.favourite.InvoiceDetailsFragment;
import app.visitor.favourite.VisitorProfileFragment;
import app.profile.VisitDetailFragment;
import app.visitor.walkin.UpdateDetailsFragment;
import app.defect.model.NotificationSettings;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.helper.NotificationItem;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity hosts both the fragment container and the dialogs. Its fields double as scratch
 * space for the inner tasks, so the response fields reflect whichever task wrote them most
 * recently.
 */
public class NotificationDialogActivity extends AppCompatActivity {
    /**
     * A single progress dialog is shared by GetPollingTask and by both status-update tasks.
     * Whichever of them finishes first dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * These hold the notification text from the intent extras. They are shown by
     * showNotificationDialog on the AppKilled path and on the not-enabled path, and stay null when
     * the intent had no "caller" extra.
     */
    private String body, title;
    /**
     * Each task assigns this map from client.send, and the task's own parsing reads it right
     * after.
     */
    HashMap<String, Object> responseMap;
    /**
     * This is written in doInBackground and read again in onPostExecute. The GetPollingTask,
     * GetPanicDetailTask and AcknowledgePanicTask callbacks branch on this field rather than on
     * the value passed in.
     */
    Boolean isSuccess;
    /**
     * Holds the parsed "data" array of the latest successful response. Poll, panic and
     * notification tasks all reuse it.
     */
    JSONArray dataArray;
    /**
     * Receives the "error" text in GetPollingTask and the no-internet message in
     * loadNotifications.
     */
    String errorMessage;
    /**
     * Kept as a field so the button listeners created in showPanicAlertDialog can dismiss the
     * dialog they belong to.
     */
    private AlertDialog alertDialog;

    SessionManager sessionHelper;
    /**
     * Supplies isTerminateUse, which blocks several notification types with a module-disabled
     * dialog.
     */
    private AccountSettingManager accessHelper;

    /**
     * The action strings are sent as sAction. The token stays "" unless a logged-in session
     * supplies one in onCreate.
     */
    private String token = "", panicDetailAction = "getPanicEventDetail2", acknowledgeAction = "acknowledgePanicIncident";
    /**
     * canVote, voted and creatorId start empty and are filled from the last element of the poll
     * response. They drive the fragment choice in GetPollingTask.onPostExecute.
     */
    private String pollingAction = "getPolling2", canVote = "", voted = "", creatorId = "";
    /**
     * userType selects which emergency-history fragment opens for siren-kit types. profileId is
     * sent as iProfileId when notifications are loaded.
     */
    private String userType = "", profileId = "", fragmentFromRoot = "", pollingStatus = "";
    /**
     * GetPanicDetailTask fills these from the SenderDetail, PanicDetail and Contacts strings of
     * the response. The panic alert dialog reads only some of them.
     */
    private String senderDetail, panicDetail, contacts;
    private String senderName, senderGender, senderPhoto, senderMobile, senderUnit, unitLatitude, unitLongitude;
    /**
     * panicStart is shown as the trigger time, and acknowledged ("Y" or "N") decides whether the
     * acknowledge button is visible.
     */
    private String panicLocation, panicLatitude, panicLongitude, panicStart, panicEnd, acknowledged, acknowledgedType, acknowledgedTime;
    private String photo1, photo2, photo3, photo4;
    private String announcementStatusAction = "updtAnnouncementStatus2", notificationStatusAction = "updtNotificationStatus", notificationsAction = "getNotifications2";
    /**
     * Read from the "notificationid" extra and handed to turnOffShowingNotification in onCreate.
     * It is still "" when the intent lacked a "caller" extra.
     */
    private String notificationId = "";

    private NotificationSettings notificationHelper;

    /**
     * Hosts the plain notification dialog. It is made visible only on the paths that call
     * showNotificationDialog.
     */
    private LinearLayout dialogLayout;

    /*
     *this property used to pass the request params to the util methods.
     */
    MultipartParams requestParams = new MultipartParams();
    /*
     * imageLoader used to load the image.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Order matters here: the progress dialog and the helpers are created before any task can run,
     * and the intent is parsed before the type branch reads the pending fields. After that,
     * exactly one of panic detail, plain dialog or fragment routing starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must exist before any task starts, because GetPollingTask and the status tasks show
        // and dismiss it in their callbacks.
        progressDialog = new ProgressDialog(this);
        // Android accepts requestWindowFeature only before content is added, so this call has to
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_dialog);

        CommonUtilities.setupActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageButton back_btn = (ImageButton) findViewById(R.id.toolbar_back_btn);

        setSupportActionBar(toolbar);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_main);
        LinearLayout ll_Main = (LinearLayout) findViewById(R.id.layout_main);
        dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);

        // getSupportActionBar returns the toolbar installed one line above. The home, title and up
        // icon are all switched off, so the toolbar shows only its own views.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_action_navigation_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        accessHelper = new AccountSettingManager(this);
        sessionHelper = new SessionManager(this);
        // When no session is logged in, token, userType and profileId keep their "" defaults.
        // Requests then carry an empty token, and siren-kit routing takes the non-resident branch.
        if (sessionHelper.isLoggedIn()) {
            sessionHelper.checkLogin();
            HashMap<String, String> userDetails = sessionHelper.getUserDetails();
            token = userDetails.get("token");
            String companyId = userDetails.get("companyid");
            String userId = userDetails.get("userid");
            userType = userDetails.get("usertype");
            profileId = userDetails.get("profileid");
            String userName = userDetails.get("username");
            String userGender = userDetails.get("usergender");
            String userIdLicense = userDetails.get("userIdLicense");
            String userPhoto = userDetails.get("userphoto");
        }

        notificationHelper = new NotificationSettings(getApplicationContext());

        // Lifts the StrictMode thread policy on this thread. Disk or network work done on the main
        // thread is then neither flagged nor blocked.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // onNewIntent is called by hand so the launching intent fills title, body, the pending
        // fields and notificationId before anything reads them.
        onNewIntent(getIntent());

        // Must follow onNewIntent, because notificationId is only set there.
        notificationHelper.turnOffShowingNotification(notificationId);

        Log.d("NotificationDialogActivity", "usertype: " + userType + " type: " + CommonUtilities.pendingMessage + " typeid: " + CommonUtilities.pendingFragmentName);

        // pendingMessage must be non-null here. Both PANIC and PANIC_SIRENKIT stop on this path,
        // so the PANIC and PANIC_SIRENKIT branches of openNotificationFragment are never reached
        // from onCreate.
        if (CommonUtilities.pendingMessage.equalsIgnoreCase("PANIC") || CommonUtilities.pendingMessage.equalsIgnoreCase("PANIC_SIRENKIT")) {
            loadPanicDetail(CommonUtilities.pendingFragmentName);
        }
        else if (CommonUtilities.pendingMessage.equalsIgnoreCase("AppKilled")){
            dialogLayout.setVisibility(View.VISIBLE);
            CommonUtilities.showNotificationDialog(this, title, body, true, dialogLayout);
        }
        else if (CommonUtilities.notificationSettings.containsKey(CommonUtilities.pendingMessage) && CommonUtilities.notificationSettings.get(CommonUtilities.pendingMessage).equalsIgnoreCase("Y")) {
            openNotificationFragment(CommonUtilities.pendingMessage, CommonUtilities.pendingFragmentName);
        }
        else {
            dialogLayout.setVisibility(View.VISIBLE);
            CommonUtilities.showNotificationDialog(this, title, body, true, dialogLayout);
        }
    }

    /**
     * When the system delivers a later intent, only these fields are updated. The routing in
     * onCreate does not run again, and nothing happens when the extras lack "caller".
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("caller")) {
            body = extras.getString("body");
            title = extras.getString("title");
            extras.getString("caller");
            // The pending type and id are static, so the panic buttons, the notification matching
            // in GetNotificationsTask and the status tasks that clear them all see the same
            // values.
            CommonUtilities.pendingMessage = extras.getString("type");
            // typeid is the id of the item the notification refers to: a booking, invoice, panic,
            // poll and so on, depending on the type.
            CommonUtilities.pendingFragmentName = extras.getString("typeid");
            extras.getString("profileids");
            extras.getString("from");
            notificationId = extras.getString("notificationid");
        }
    }

    /**
     * Shared guard pattern: the task starts only when a network is available and the server is
     * reachable. Otherwise the shared progress is dismissed and an alert is shown. The
     * GetPollingTask result then chooses the poll fragment.
     */
    private void loadPolling(String pollingId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isServerReachable()) {
                new GetPollingTask(pollingAction, token, pollingId).execute();
                // The login flag is cleared only once the task has been started, never on the
                // failure paths.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                // Couldn't Connect To Server[Check https/http connection]! Please Try Again
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlert(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlert(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Loads the panic event whose id came in typeid. GetPanicDetailTask then shows the panic alert
     * dialog if the request succeeds.
     */
    public void loadPanicDetail(final String panicId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isServerReachable()) {
                new GetPanicDetailTask(panicDetailAction, token, panicId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                // Couldn't Connect To Server[Check https/http connection]! Please Try Again
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlert(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlert(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    // Acknowledges the panic alert with the given panic id
    public void acknowledgePanic(final String panicId) {
        // Called from the dialog's acknowledge button with the same pending id that
        // loadPanicDetail used. AcknowledgePanicTask then decides whether the activity closes.
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isServerReachable()) {
                new AcknowledgePanicTask(acknowledgeAction, token, panicId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                // Couldn't Connect To Server[Check https/http connection]! Please Try Again
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlert(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlert(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Checks the type against a chain of independent ifs, not else-ifs. Each matching block works
     * out hasPermission and, if allowed, fills args and picks a fragment. One commit at the end
     * shows it. Poll types mostly call loadPolling instead, and the fragment then comes later from
     * GetPollingTask. An unmatched type leaves fragment null, so nothing is shown, but
     * notifications still load.
     */
    private void openNotificationFragment(String type, String typeId) {
        // Every branch that reads hasPermission assigns it on all paths first, which Java's
        // definite-assignment rule requires.
        boolean hasPermission;
        Fragment fragment = null;
        // This Bundle is shared by whichever branch matches. Only that branch's keys are put into
        // it before setArguments.
        Bundle args = new Bundle();

        // Announcements are blocked only by isTerminateUse. Otherwise they commit their own
        // fragment and mark the announcement READ on the server.
        if(type.equals("ANNOUNCEMENT") || type.equals("ANNOUNCEMENT_EDIT")) {
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("announcementId", typeId);
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                fragment = new AnnouncementDetailFragment();
                fragment.setArguments(args);
                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.frame_container, fragment);
                fragmentManager.commit();

                updateAnnouncementStatus(typeId, "READ");
            }
            // This early return skips the shared commit and loadNotifications, so announcement
            // notifications are never matched and marked in the notification list.
            return;
        }

        // The permission pattern used by most branches works like this. If adViewMap is non-empty,
        // the module entry must be enabled, or a module-disabled dialog appears. Then, only when
        // isFormatChecked is true, the access right must be allowed, or a no-access dialog
        // appears. An empty adViewMap skips the module check.
        if (type.equals("FACILITY_BOOKING")) {
            // When adViewMap is non-empty it must contain a FACILITIES entry, since get() is
            // dereferenced without a null test.
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("FACILITIES").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                hasPermission =  true;
            } else {
                CommonUtilities.showNoAccessDialog(this, true);
                hasPermission =  false;
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
                // typeId must be a plain integer string. For example, "15" gives bookingid 15,
                // while a non-numeric value throws NumberFormatException out of this method.
                args.putInt("bookingid", Integer.parseInt(typeId));
                fragment = new BookingDetailsFragment();
            }
        }

        // Invoices have only the module check. An empty adViewMap, or an enabled E-BILLING entry,
        // grants access, and no access right is consulted.
        if(type.equals("INVOICE") || type.equals("INVOICE_REMINDER")){
            if (!CommonUtilities.adViewMap.isEmpty() && !CommonUtilities.adViewMap.get("E-BILLING").isEnabled()){
                CommonUtilities.showModuleDisabledDialog(this, true);
                hasPermission =  false;
            } else {
                hasPermission =  true;
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
                args.putString("invoiceId", typeId);
                fragment = new InvoiceDetailsFragment();
            }
        }

        // Account statements pass no id and skip every check, so this branch always produces a
        // fragment.
        if(type.equals("ACC_STATEMENT")){
            args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            fragment = new AccountStatementFragment();
        }

        // Events check isTerminateUse instead of a module flag. After that comes the usual
        // format-gated NEIGHBOUR_MANAGE_EVENT access check.
        if(type.equals("EVENT") || type.equals("EVENT_INQUIRY") || type.equals("EVENT_NOTICE")){
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
                hasPermission =  false;
            } else if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()) {
                hasPermission =  true;
            } else {
                CommonUtilities.showNoAccessDialog(this, true);
                hasPermission =  false;
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
                args.putString("EventId", typeId);
                fragment = new EventDetailsFragment();
            }
        }

        // Gated by the PANIC_BUTTON module and the REPORT_EMERGENCY_EVENT_HISTORY right. Since
        // onCreate sends PANIC to loadPanicDetail, only PANIC_CANCEL and PANIC_COMMENT reach this
        // branch from there.
        if(type.equals("PANIC") || type.equals("PANIC_CANCEL") || type.equals("PANIC_COMMENT")){
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("PANIC_BUTTON").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                hasPermission =  true;
            } else {
                CommonUtilities.showNoAccessDialog(this, true);
                hasPermission =  false;
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
                args.putString("PanicId",typeId);
                fragment = new PanicEventDetailsFragment();
            }
        }

        // Emergency-neighbour responses are blocked only by isTerminateUse. The raw typeId is
        // passed under "TypeId".
        if(type.equals("EMY_NEIGHBOUR")){
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("TypeId", typeId);
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
                fragment = new EmergencyContactResponseFragment();
            }
        }

        // Visitor events pass the id under "ID", and the sender under "caller" rather than
        // FRAGMENT_FROM. The profile fragment reads these keys.
        if(type.equals("PRE_REG") || type.equals("WALK_IN") || type.equals("VISITOR_CHECKIN") || type.equals("VISITOR_CHECKOUT") || type.equals("VISITATION_REMINDER_RESIDENT")){
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("ID", typeId);
                args.putString("caller", "NotificationDialogActivity");
                fragment = new VisitorProfileFragment();
            }
        }

        // Invitation outcomes open the same visitor profile fragment with the same keys as the
        // branch above.
        if(type.equals("INVITE_VISITOR") || type.equals("INVITE_VISITOR_ACCEPT") || type.equals("INVITE_VISITOR_REJECT")){
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("ID", typeId);
                args.putString("caller", "NotificationDialogActivity");
                fragment = new VisitorProfileFragment();
            }
        }

        // These types concern the user's own visits or neighbour invitations, so the visit detail
        // screen opens instead of the visitor profile.
        if(type.equals("MY_VISIT_ACCEPTED") || type.equals("MY_VISIT_REJECTED") || type.equals("INVITE_NEIGHBOUR") || type.equals("VISITATION_REMINDER_VISITOR")){
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("ID", typeId);
                args.putString("caller", "NotificationDialogActivity");
                fragment = new VisitDetailFragment();
            }
        }

        // The empty-map path starts at true and drops to false only when format checking is on and
        // REPORT_INCIDENT_REPORT is denied. That is the same result as the compact form used for
        // facility bookings.
        if(type.equals("REPORT")){
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("INCIDENT_REPORT").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else {
                hasPermission =  true;
                if(!CommonUtilities.isFormatChecked){
                    hasPermission =  true;
                } else if (!CommonUtilities.accessRights.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission =  false;
                }
            }

            if (hasPermission) {
                // report_id is parsed with Integer.parseInt, so a non-numeric typeId throws here
                // before the fragment is created.
                args.putInt("report_id",Integer.parseInt(typeId));
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
                fragment = new ReportDetailFragment();
            }
        }

        // Neighbour invitation replies pass the id and caller the same way as the visitor
        // branches.
        if(type.equals("INVITE_NEIGHBOUR_ACCEPTED") || type.equals("INVITE_NEIGHBOUR_REJECTED")){
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("ID", typeId);
                args.putString("caller", "NotificationDialogActivity");
                fragment = new InvitedNeighbourDetailsFragment();
            }
        }

        // After the permission check, no fragment is set here. loadPolling fetches the poll, and
        // GetPollingTask picks the fragment from the returned status.
        if(type.equals("EPOLLING_CREATED") || type.equals("EPOLLING_PUBLISHED")){
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("E-POLLING").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                        hasPermission = true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission = false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission = false;
                }
            } else {
                hasPermission =  true;
                if(!CommonUtilities.isFormatChecked){
                    hasPermission =  true;
                } else if (!CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission =  false;
                }
            }

            if (hasPermission) {
                loadPolling(typeId);
            }
        }

        // Voted and vote-reminder notifications fetch the poll without any module or access-right
        // check.
        if(type.equals("EPOLLING_VOTED") || type.equals("EPOLLING_REMINDER_VOTED")){
            loadPolling(typeId);
        }

        if(type.equals("EPOLLING_REMINDER_EXPIRED") || type.equals("EPOLLING_EDIT")){
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("E-POLLING").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else {
                hasPermission =  true;
                if(!CommonUtilities.isFormatChecked){
                    hasPermission =  true;
                } else if (!CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission =  false;
                }
            }

            if (hasPermission) {
                loadPolling(typeId);
            }
        }

        // Expired polls open the result fragment straight away without a fetch. creatorId is
        // whatever the last GetPollingTask stored, which is "" if none ran in this activity.
        if(type.equals("EPOLLING_EXPIRED")){
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("E-POLLING").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                hasPermission =  true;
            } else {
                CommonUtilities.showNoAccessDialog(this, true);
                hasPermission =  false;
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM","NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                args.putString("creatorId", creatorId);
                args.putInt("pollingId", Integer.parseInt(typeId));
                args.putString("status", getResources().getString(R.string.txt_result));
                fragment = new PollResultFragment();
            }
        }

        // Cancelled polls open PollDetailFragment with the result label. This is the same pairing
        // GetPollingTask uses for pollingStatus "C".
        if(type.equals("EPOLLING_CANCELLED")){
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("E-POLLING").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else {
                hasPermission =  true;
                if(!CommonUtilities.isFormatChecked){
                    hasPermission =  true;
                } else if (!CommonUtilities.accessRights.get("NEIGHBOUR_E_POLLING").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission =  false;
                }
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                args.putString("creatorId", creatorId);
                args.putInt("pollingId", Integer.parseInt(typeId));
                args.putString("status", getResources().getString(R.string.txt_result));
                fragment = new PollDetailFragment();
            }
        }

        // The walk-in settings screen takes no id and is blocked only by isTerminateUse.
        if (type.equals("WALKIN_SETTING")) {
            if (accessHelper.isTerminateUse()) {
                CommonUtilities.showModuleDisabledDialog(this, true);
            } else {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                fragment = new UpdateDetailsFragment();
            }
        }

        // From onCreate only PANIC_CANCEL_SIRENKIT arrives here, because PANIC_SIRENKIT is sent to
        // loadPanicDetail first.
        if(type.equals("PANIC_SIRENKIT") || type.equals("PANIC_CANCEL_SIRENKIT")) {
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("PANIC_BUTTON").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                        hasPermission = true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission = false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission = false;
                }
            } else {
                hasPermission = true;
                if (!CommonUtilities.isFormatChecked) {
                    hasPermission = true;
                } else if (!CommonUtilities.accessRights.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission = false;
                }
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");

                // Resident users ("RESIDENT" or "RESIDENTOWNER", any case) get the payment-package
                // history screen with PERVIOUS_TAB 1. Everyone else, including users with an empty
                // userType, gets the visitor-package one.
                if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                    args.putInt("PERVIOUS_TAB", 1);
                    fragment = new app.payment.ui.EmergencyHistoryFragment();
                } else {
                    fragment = new EmergencyHistoryFragment();
                }
            }
        }

        // The admin booking view has the same gate as FACILITY_BOOKING but passes only
        // FRAGMENT_FROM besides the booking id.
        if (type.equals("FACILITY_BOOKING_ADMIN")) {
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("FACILITIES").isEnabled()) {
                    if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                        hasPermission =  true;
                    } else {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission =  false;
                    }
                } else {
                    CommonUtilities.showModuleDisabledDialog(this, true);
                    hasPermission =  false;
                }
            } else {
                hasPermission =  true;
                if(!CommonUtilities.isFormatChecked){
                    hasPermission =  true;
                } else if (!CommonUtilities.accessRights.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission =  false;
                }
            }

            if (hasPermission) {
                args.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                args.putInt("bookingid", Integer.parseInt(typeId));
                fragment = new AdminFacilityBookingDetailsFragment();
            }
        }

        if (type.equals("DEFECT_REPORT_RESIDENT") ||
                type.equals("DEFECT_REPORT_ADMIN") ||
                type.equals("DEFECT_REPORT_REMINDER")) {

            // This is the only branch that tolerates a non-empty adViewMap without its module
            // entry. A missing DEFECT_REPORT key is treated like an empty map, so only the access
            // right is checked.
            if (!CommonUtilities.adViewMap.isEmpty()) {
                if (CommonUtilities.adViewMap.get("DEFECT_REPORT") != null) {
                    if (CommonUtilities.adViewMap.get("DEFECT_REPORT").isEnabled()) {
                        if (!CommonUtilities.isFormatChecked || CommonUtilities.accessRights.get("REPORT_DEFECT_REPORT").isAllowed()) {
                            hasPermission = true;
                        } else {
                            CommonUtilities.showNoAccessDialog(this, true);
                            hasPermission = false;
                        }
                    } else {
                        CommonUtilities.showModuleDisabledDialog(this, true);
                        hasPermission = false;
                    }
                } else {
                    hasPermission = true;
                    if (!CommonUtilities.isFormatChecked) {
                        hasPermission = true;
                    } else if (!CommonUtilities.accessRights.get("REPORT_DEFECT_REPORT").isAllowed()) {
                        CommonUtilities.showNoAccessDialog(this, true);
                        hasPermission = false;
                    }
                }
            } else {
                hasPermission = true;
                if (!CommonUtilities.isFormatChecked) {
                    hasPermission = true;
                } else if (!CommonUtilities.accessRights.get("REPORT_DEFECT_REPORT").isAllowed()) {
                    CommonUtilities.showNoAccessDialog(this, true);
                    hasPermission = false;
                }

            }

            if (hasPermission) {
                // The defect screen uses lowercase keys, and it receives the ticket id as a
                // string, not a parsed int.
                args.putString("fragment_from", "NotificationDialogActivity");
                args.putString("ticket_id", typeId);
                fragment = new DefectReportDetailsFragment();
            }
        }

        // replace removes whatever fragment frame_container held before. The arguments are
        // attached just before the commit.
        if(fragment != null){
            fragment.setArguments(args);
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.frame_container, fragment);
            fragmentManager.commit();
        }

        // Requests the first page, starting at lastId 0 with up to 20 items. GetNotificationsTask
        // then marks the entry for the pending id as READ.
        loadNotifications(0, 20);
    }

    /**
     * This uses the same availability and reachability guard as the other loaders.
     * UpdateAnnouncementStatusTask sends the status and, when sound is enabled, clears the pending
     * state.
     */
    public void updateAnnouncementStatus(String typeId, String status) {
        if (CommonUtilities.isNetworkAvailable(NotificationDialogActivity.this)) {
            if (CommonUtilities.isServerReachable()) {
                new UpdateAnnouncementStatusTask(announcementStatusAction, token, typeId, status).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                // Couldn't Connect To Server[Check https/http connection]! Please Try Again
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlert(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlert(NotificationDialogActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Called from GetNotificationsTask once the matching list entry is found.
     * UpdateNotificationStatusTask sends the status and, when sound is enabled, clears the pending
     * state.
     */
    private void updateNotificationStatus(String notificationIdValue, String statusTypeValue) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isServerReachable()) {
                new UpdateNotificationStatusTask(notificationStatusAction, token, notificationIdValue, statusTypeValue).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                // Couldn't Connect To Server[Check https/http connection]! Please Try Again
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlert(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            CommonUtilities.showAlert(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Builds the panic alert from the fields GetPanicDetailTask stored. The address slot receives
     * senderUnit. The dialog is not cancelable, so it closes only through one of its two buttons.
     */
    private void showPanicAlertDialog(String photo, String gender, String name, String address, String location, String alarmDatetime, String isAcknowledged) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_notification_panic_alert, null);
        final AlertDialog.Builder durationDialog = new AlertDialog.Builder(this);

        durationDialog.setView(dialogView);
        durationDialog.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        CircleImageView imgPhoto = (CircleImageView) dialogView.findViewById(R.id.img_photo);
        TextView tvName = (TextView) dialogView.findViewById(R.id.tv_name);
        TextView tvCurrentLocation = (TextView) dialogView.findViewById(R.id.tv_current_location);
        TextView tvResidentAddress = (TextView) dialogView.findViewById(R.id.tv_resident_address);
        TextView tvTriggeredDatetime = (TextView) dialogView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
        Button btnAcknowledge = (Button) dialogView.findViewById(R.id.btn_acknowledge);
        Button btnViewDetails = (Button) dialogView.findViewById(R.id.btn_view_details);

        // Any null argument makes the first equals call on it throw. The exception is logged, and
        // the dialog still opens with only the views set before the throw. For example, a null
        // photo leaves every text view at its layout default.
        try {
            // loadImageSync fetches the bitmap synchronously, so this call blocks the calling
            // thread before the dialog appears. The literal "null", an empty photo, and every
            // gender all end up with the same gray user icon.
            if (!(photo.equals("null")) && !(photo.equals("")))
                imgPhoto.setImageBitmap(imageLoader.loadImageSync(photo));
            else if (gender.equalsIgnoreCase("M"))
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            else if (gender.equalsIgnoreCase("F"))
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            else
                imgPhoto.setImageResource(R.drawable.icn_user_gray);

            tvName.setText(name);

            // An empty location, in any case, is shown as "-". Any other value is shown as is.
            if (location.equalsIgnoreCase(""))
                tvCurrentLocation.setText("-");
            else
                tvCurrentLocation.setText(location);

            tvResidentAddress.setText(address);
            tvTriggeredDatetime.setText(alarmDatetime);

            // Hide the ACKNOWLEDGE button once the alert has been acknowledged
            if (isAcknowledged.equalsIgnoreCase("Y"))
                btnAcknowledge.setVisibility(View.GONE);
            else if (isAcknowledged.equalsIgnoreCase("N"))
                btnAcknowledge.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("NotificationDialogActivity", "" + e.getMessage());
        }

        // The window background must be set after create(), because getWindow is taken from the
        // built dialog. The transparent drawable lets the inflated layout supply the visible
        // shape.
        alertDialog = durationDialog.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The listeners are attached after show(). They refer to the alertDialog field, which
        // holds this dialog until another panic dialog replaces it.
        btnAcknowledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acknowledge the panic alert
                alertDialog.dismiss();
                // Uses the pending id rather than a parameter, which is the same value that
                // loadPanicDetail received from onCreate.
                acknowledgePanic(CommonUtilities.pendingFragmentName);
            }
        });

        btnViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View panic event detail
                alertDialog.dismiss();
                // CLEAR_TOP brings an existing security home activity forward and drops the
                // activities above it. The panic id goes along as "panicid", and this activity
                // then finishes.
                Intent securityHomeActivity = new Intent(NotificationDialogActivity.this, SecurityHomeActivityBM.class);
                securityHomeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                securityHomeActivity.putExtra("caller", "NotificationDialogActivity");
                securityHomeActivity.putExtra("panicid", CommonUtilities.pendingFragmentName);
                startActivity(securityHomeActivity);
                finish();
            }
        });
    }

    /**
     * The shared list is cleared before the task starts, so it stays empty until onPostExecute
     * refills it. On the unreachable path no task runs and the list stays empty.
     */
    private void loadNotifications(int lastId, int limit) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isServerReachable()) {
                CommonUtilities.notificationList.clear();
                new GetNotificationsTask(notificationsAction, token, profileId, lastId, limit).execute((Void) null);
            }
            else {
                CommonUtilities.dismissProgress();
                CommonUtilities.showAlert(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgress();
            // The no-internet text is also stored in errorMessage, as part of the same expression.
            CommonUtilities.showAlert(this, errorMessage = getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fetches a single poll, stores its status fields on the activity, and afterwards opens the
     * fragment that suits that status.
     */
    private class GetPollingTask extends AsyncTask<Void, Void, Boolean> {
        private final String pollingId, token, action;
        WebServiceClient client = new WebServiceClient();

        /**
         * The parameter named title carries the action string.
         */
        GetPollingTask(String title, String token, String pollingId) {
            this.action = title;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Writes into the activity-wide requestParams object that the other tasks also use.
            // Only GetNotificationsTask installs a fresh instance.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPollingId", pollingId);
            // client.send runs on the background thread. The response map must contain "success"
            // and "error" keys, because both are dereferenced with toString.
            responseMap = client.send(requestParams);

            // parseBoolean returns true only for "true" in any case. A value such as "1" counts as
            // failure.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {
                    if (action.equals(pollingAction)) {
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        // Each element overwrites the four fields, so the last element's values
                        // win. With a single-element response these are simply that poll's values.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            canVote = jsonObject.getString("canVote");
                            voted = jsonObject.getString("voted");
                            creatorId = jsonObject.getString("creatorId");
                            pollingStatus = jsonObject.getString("pollingStatus");
                        }

                        Log.d("NotificationDialogActivity", "canVote: " + canVote + ", voted: " + voted + ", creatorId: " + creatorId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NotificationDialogActivity", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setContentView is called after show() because ProgressDialog installs its own layout
            // when first shown, which would overwrite a view set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The fragment is chosen by status. "A" with canVote "Y" and voted "N" gives
            // detail/vote, "A","Y","Y" gives detail/voted, "A" with canVote "N" gives detail/view,
            // "T" gives result/result, and "C" gives detail/result. Any other combination leaves
            // fragment null, so the screen stays as it was.
            progressDialog.dismiss();

            if (isSuccess) {
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM","NotificationDialogActivity");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                args.putString("creatorId", creatorId);
                // pollingId must be a plain integer string, or parseInt throws on the UI thread.
                args.putInt("pollingId", Integer.parseInt(pollingId));

                Fragment fragment = null;

                if (pollingStatus.equalsIgnoreCase("A")) {
                    if (canVote.equalsIgnoreCase("Y")) {
                        if(voted.equalsIgnoreCase("N")) {
                            fragment = new PollDetailFragment();
                            args.putString("status", getResources().getString(R.string.txt_vote));
                        } else {
                            if (voted.equalsIgnoreCase("Y")) {
                                fragment = new PollDetailFragment();
                                args.putString("status", getResources().getString(R.string.txt_voted));
                            }
                        }
                    }
                    else if (canVote.equalsIgnoreCase("N")) {
                        fragment = new PollDetailFragment();
                        args.putString("status", getResources().getString(R.string.txt_view));
                    }
                }
                else if (pollingStatus.equalsIgnoreCase("T")) {
                    fragment = new PollResultFragment();
                    args.putString("status", getResources().getString(R.string.txt_result));
                }
                else if (pollingStatus.equalsIgnoreCase("C")) {
                    fragment = new PollDetailFragment();
                    args.putString("status", getResources().getString(R.string.txt_result));
                }

                if (fragment != null) {
                    fragment.setArguments(args);
                    FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, fragment);
                    fragmentManager.commit();
                }
            }
        }
    }

    /**
     * Fetches a panic event and unpacks its three nested JSON strings into activity fields. When
     * the fetch succeeds, it then shows the panic alert.
     */
    private class GetPanicDetailTask extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String panicId, action;

        WebServiceClient client = new WebServiceClient();

        GetPanicDetailTask(String title, String token, String panicId) {
            this.action = title;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPanicId", panicId);
            responseMap = client.send(requestParams);

            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess) {
                try {
                    if (action == panicDetailAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            final JSONObject jsonObject = dataArray.getJSONObject(i);

                            // SenderDetail, PanicDetail and Contacts each hold JSON text. An empty
                            // string skips that section, so the fields keep their earlier values,
                            // and a missing key throws JSONException, which is caught below.
                            if (!jsonObject.getString("SenderDetail").equalsIgnoreCase("")) {
                                senderDetail = jsonObject.getString("SenderDetail");
                                final JSONObject object = new JSONObject(senderDetail);

                                senderName = object.getString("name");
                                senderGender = object.getString("gender");
                                senderPhoto = object.getString("photo");
                                senderMobile = object.getString("mobile");
                                senderUnit = object.getString("unit");
                                unitLatitude = object.getString("unitLatitude");
                                unitLongitude = object.getString("unitLongitude");
                            }

                            if (!jsonObject.getString("PanicDetail").equalsIgnoreCase("")) {
                                panicDetail = jsonObject.getString("PanicDetail");
                                final JSONObject object = new JSONObject(panicDetail);

                                panicLocation = object.getString("location");
                                panicLatitude = object.getString("latitude");
                                panicLongitude = object.getString("longitude");
                                panicStart = object.getString("panicStart");
                                panicEnd = object.getString("panicEnd");
                                acknowledged = object.getString("acknowledged");
                                acknowledgedType = object.getString("acknowledgedType");
                                acknowledgedTime = object.getString("acknowledgedTime");

                                photo1 = object.getString("photo1");
                                photo2 = object.getString("photo2");
                                photo3 = object.getString("photo3");
                                photo4 = object.getString("photo4");
                            }

                            // Contacts is kept as raw JSON text and is not parsed here.
                            if (!jsonObject.getString("Contacts").equalsIgnoreCase("")) {
                                contacts = jsonObject.getString("Contacts");
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NotificationDialogActivity", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(NotificationDialogActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(final Void noting) {
            super.onPostExecute(noting);
            CommonUtilities.dismissProgress();

            // On failure the progress is dismissed and nothing else is shown, leaving the activity
            // with an empty frame.
            if (isSuccess) {
                showPanicAlertDialog(senderPhoto, senderGender, senderName, senderUnit, panicLocation, panicStart, acknowledged);
            }
        }
    }

    // Acknowledges a panic alert and closes the activity on success
    private class AcknowledgePanicTask extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String panicId, action;

        WebServiceClient client = new WebServiceClient();

        AcknowledgePanicTask(String title, String token, String panicId) {
            this.action = title;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPanicId", panicId);
            responseMap = client.send(requestParams);

            // Only the success flag matters for this request. No data is parsed.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!isSuccess) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgress(NotificationDialogActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(final Void noting) {
            super.onPostExecute(noting);
            CommonUtilities.dismissProgress();

            // On failure the activity stays open, and the alert is already gone because the button
            // dismissed it before the request.
            if (isSuccess) {
                finish();
            }
        }
    }

    /**
     * Loads a page of notifications into CommonUtilities.notificationList, then marks the entry
     * for the pending id as read, both locally and on the server.
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, Boolean> {
        private final int lastId, limit;
        private final String action, token, profileId;
        WebServiceClient client = new WebServiceClient();

        /**
         * The second parameter, named title, carries the token. The request is built here on the
         * calling thread, and it replaces the activity's requestParams, which later tasks then
         * reuse.
         */
        GetNotificationsTask(String action, String title, String profileId, int lastId, int limit) {
            this.action = action;
            this.token = title;
            this.profileId = profileId;
            this.lastId = lastId;
            this.limit = limit;

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iProfileId", profileId);
            requestParams.putInt("iLastId", lastId);
            requestParams.putInt("iLimit", limit);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            responseMap = client.send(requestParams);
            // The "success" key must be present. A missing "data" value is caught as a
            // NullPointerException below, and dataArray then keeps whatever an earlier task left.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if (isSuccess) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
                } catch (JSONException e) {
                    Log.e("NotificationDialogActivity", "getNotification Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("NotificationDialogActivity", "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                if (dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            // The array order matters: id, userphoto, gender, title, createdtime,
                            // content, read, type, typeid, senderid. A missing key throws, and
                            // only that item is skipped.
                            final String[] itemInfo = {jsonObject.getString("id"), jsonObject.getString("userphoto"),
                                    jsonObject.getString("gender"), jsonObject.getString("title"),
                                    jsonObject.getString("createdtime"), jsonObject.getString("content"),
                                    jsonObject.getString("read"), jsonObject.getString("type"),
                                    jsonObject.getString("typeid"), jsonObject.getString("senderid")};

                            NotificationItem item = new NotificationItem(itemInfo, false, false, false);

                            CommonUtilities.notificationList.add(item);
                        } catch (JSONException e) {
                            Log.e("NotificationDialogActivity", "Error:" + e);
                        }
                    }
                }

                // Finds the first entry whose typeId contains the pending id with every ".0"
                // removed. For example, "57.0" is searched as "57". The break means at most one
                // entry is marked.
                for (int i = 0; i < CommonUtilities.notificationList.size(); i++) {
                    if (CommonUtilities.notificationList.get(i).getTypeId().contains(CommonUtilities.pendingFragmentName.replace(".0", ""))) {
                        CommonUtilities.notificationList.get(i).setRead(true);
                        // Sets the item's read flag in memory and also sends READ for its
                        // notification id to the server.
                        updateNotificationStatus(CommonUtilities.notificationList.get(i).getId(), "READ");
                        break;
                    }
                }
            } else {
                // Any unsuccessful response, including a false or non-"true" success value, ends
                // with only this toast.
                Toast.makeText(NotificationDialogActivity.this, getResources().getString(R.string.txt_no_result_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends READ for an announcement. The parameter named title holds the token, and sRequestType
     * is sent as "GET" alongside the other keys.
     */
    private class UpdateAnnouncementStatusTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, id, statusType;
        WebServiceClient client = new WebServiceClient();

        UpdateAnnouncementStatusTask(String action, String title, String id, String statusType) {
            this.action = action;
            this.token = title;
            this.id = id;
            this.statusType = statusType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iAnnouncementId", id);
            requestParams.putString("sStatusType", statusType);
            requestParams.putString("sRequestType", "GET");
            responseMap = client.send(requestParams);

            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!isSuccess) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Void noting) {
            super.onPostExecute(noting);
            progressDialog.dismiss();

            // When sound is enabled, the flag and the static pending type and id are cleared, so
            // later routing or matching does not reuse this notification. When sound is off they
            // are left as they are.
            if (CommonUtilities.isSoundEnabled) {
                CommonUtilities.isSoundEnabled = false;
                CommonUtilities.pendingFragmentName = "";
                CommonUtilities.pendingMessage = "";
            }
        }
    }

    /**
     * Sends a read status for one notification id. It is started from GetNotificationsTask after
     * the pending id has already been matched.
     */
    private class UpdateNotificationStatusTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, notificationId, statusType;
        WebServiceClient client = new WebServiceClient();

        UpdateNotificationStatusTask(String action, String token, String notificationId, String statusType) {
            this.action = action;
            this.token = token;
            this.notificationId = notificationId;
            this.statusType = statusType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iNotificationId", notificationId);
            requestParams.putString("sStatusType", statusType);
            responseMap = client.send(requestParams);

            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (!isSuccess) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(final Void noting) {
            super.onPostExecute(noting);
            progressDialog.dismiss();

            // The pending fields are cleared only after the match in GetNotificationsTask has used
            // them, because this task is started from that loop.
            if (CommonUtilities.isSoundEnabled) {
                CommonUtilities.isSoundEnabled = false;
                CommonUtilities.pendingFragmentName = "";
                CommonUtilities.pendingMessage = "";
            }
        }
    }
}
