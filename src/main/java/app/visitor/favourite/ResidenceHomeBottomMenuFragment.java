/*
 * Shows the resident home screen: a welcome toolbar, a row of bottom buttons, and either an online
 * horizontal module menu or offline door, lift and panic shortcuts. onCreate reads the session,
 * account settings and launch arguments, then loadFeatureFlags turns the shared view and policy
 * maps in CommonUtilities into enable flags and icons. onCreateView applies those flags and icons
 * before wiring clicks. Each destination is added into R.id.frame_container, mostly on a back
 * stack named by logTag. Two AsyncTasks fetch and acknowledge a greeting and share request and
 * response fields with the fragment. The panic button checks a per-user cooldown time kept in
 * shared preferences.
 */
package app.visitor.favourite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.payment.ui.EmergencyHistoryFragment;
import app.payment.ui.TabPaymentFragment;
import app.visitor.AnnouncementNewFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.EventListingFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.PanicEventDetailsFragment;
import app.visitor.ReportTabsFragment;
import app.admin.booking.PollListingFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.activity.PanicButtonNewActivity;
import com.ixririx.ioicommunity.activity.PanicButtonOfflineActivity;
import com.ixririx.ioicommunity.merchant.ExploreFragment;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created through the empty constructor, with its options passed as arguments. onCreate must run
 * before onCreateView because the user fields, flags and icon ids that the view uses are all
 * filled in onCreate.
 */
public class ResidenceHomeBottomMenuFragment extends Fragment {

    /**
     * Holds whichever dialog was built last, either the cooldown notice or the greeting, so the OK
     * button listener can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * User fields copied from the session in onCreate. token and profileId go with the greeting
     * requests, userId keys the panic cooldown, userType picks the role-based home route and
     * propertyType controls lift visibility. greetingSubject and greetingDescription are filled by
     * GetGreetingTask.
     */
    private String greetingSubject, greetingDescription , username, userType, userId, token, propertyType,profileId;
    /**
     * Account settings store. It supplies the terminate-plan state, the settings snapshot holding
     * the lock and lift flags, and the greeting flags.
     */
    private AccountSettingManager settingsStore;

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    /**
     * Bottom buttons. Their backgrounds come from the icon fields, so any grey icon chosen in
     * loadFeatureFlags appears as soon as the view is built.
     */
    private Button btnInvite,btnReport,btnEBilling,btnCallAssistance, btnPanic, btnOnlineSetting;
    /**
     * Offline-only shortcuts inside offlineModeLayout. onCreateView sets their visibility from the
     * access flags and the property type.
     */
    private LinearLayout offlineModeLayout, liftAccessLayout, doorAccessLayout, panicOfflineLayout;
    /**
     * Online panic button container. It is hidden when the panic module or its policy is off, and
     * it swaps places with panicOfflineLayout in offline mode.
     */
    private LinearLayout llPanic;
    private RelativeLayout onlineModeLayout;

    //Online Mode button menu
    private RecyclerView menuRecycler;
    /**
     * Replaced by buildMenuItems on every call, always wrapping the same menuItems list.
     */
    private RecyclerView.Adapter menuAdapter;
    private RecyclerView.LayoutManager menuLayoutManager;

    //Greeting
    private ArrayList<String> flagArray;
    /**
     * Data array parsed by the last greeting fetch. UpdateGreetingTask reads it again when it logs
     * a successful update.
     */
    private JSONArray rootArray;
    /**
     * Response map and success flag of the latest request. They are written in doInBackground and
     * read in onPostExecute, and AsyncTask makes the background writes visible to the main-thread
     * callback. Both greeting tasks write these same fields.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSucceeded;
    /**
     * Permissions needed to place a call. onActivityResult checks index 0 (CALL_PHONE) again.
     */
    String[] callPermissions =  new String[]{ Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Request body shared by the greeting tasks. GetGreetingTask writes into this instance, while
     * UpdateGreetingTask first replaces it with a new one and then fills it.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Serves as the log tag, as the FRAGMENT_FROM value passed to child screens and as the back
     * stack entry name, so Back returns to this screen.
     */
    private String logTag = "ResidenceHomeBottomMenuFragment";
    /**
     * Action names sent as sAction. Each task compares its own action against one of these before
     * it reads the response.
     */
    private String getGreetingAction = "getGreetingMessage";
    private String updateGreetingAction = "updtGreetingMessage";

    /**
     * Rows for the online recycler. Each row is a map with the keys menuId (Integer), menuTitle
     * (String) and menuIcon (drawable id). The adapter reads these values with casts, so the value
     * types must not change.
     */
    ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Number that callPhone dials once the call permission is granted.
     */
    private String phoneNumber = "";
    private Bitmap greetingBitmap = null;
    /**
     * Shared Universal Image Loader instance. GetGreetingTask calls loadImageSync on it from its
     * background thread.
     */
    com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /**
     * Last screen opened by a bottom button or an offline shortcut, or the announcement screen
     * opened by openPendingFragment.
     */
    Fragment currentFragment = null;
    /**
     * Set in onCreate from the FACILITIES view entry. When it is false, the adapter hides the row
     * whose menuId is 3.
     */
    private boolean isFacilitiesAvailable = false;
    /**
     * Parsed in onCreate from the account settings snapshot, where a Y value in any case turns a
     * flag on. They decide whether the offline door and lift shortcuts show, and whether door or
     * lift menu taps actually open their screens.
     */
    private boolean isSmartLockFlagON = false, isBleliftFlagON = false, isBle2FlagON = false;
    /**
     * Launch arguments FRAGMENT_FROM, FRAGMENT_FROM_ROOT and PanicId, read in onCreate and used by
     * openPendingFragment. Each stays an empty string when its key is absent.
     */
    private String fromFragment = "";
    private String fromRootFragment = "";
    private String PanicId = "";

    /**
     * Preferences that store, keyed by userId, the time string until which the panic button stays
     * in cooldown.
     */
    private SharedPreferences cooldownSetting;

    /**
     * Default bottom-button drawables. loadFeatureFlags swaps some of them for grey versions
     * before onCreateView applies them.
     */
    private int inviteIcon = R.drawable.icn_dashboard_invite;
    private int reportIcon = R.drawable.icn_dashboard_report;
    private int eBillingIcon = R.drawable.icn_dashboard_ebilling;
    private int callAssistanceIcon = R.drawable.icn_dashboard_callforassistant;
    private int panicIcon = R.drawable.icn_dashboard_panicbtn;

    /**
     * Drawables for the online menu rows built by buildMenuItems.
     */
    private int doorIcon = R.drawable.icn_menu_door;
    private int liftIcon = R.drawable.icn_menu_lift;
    private int facilityIcon = R.drawable.icn_menu_facility_booking;
    private int eventIcon = R.drawable.icn_menu_events;
    private int documentIcon = R.drawable.icn_menu_edocuments;
    private int contactIcon = R.drawable.icn_menu_contacts;
    private int epollingIcon = R.drawable.icn_menu_epolling;
    private int emergencyIcon = R.drawable.icn_menu_history;

    /**
     * Access flags, all starting true. A module flag such as reportEnabled, eBillingEnabled or
     * panicEnabled is cleared when the view map marks that module disabled or unavailable. The
     * second-level flags (visitorMngtEnabled, incidentReportEnabled, invoiceEnabled,
     * panicReactivateEnabled) are cleared when the policy map disables the feature. Handlers show
     * the no-module dialog for the first kind and the admin-not-allowed dialog for the second.
     */
    private boolean reportEnabled = true;
    private boolean eBillingEnabled = true;
    private boolean panicEnabled = true;
    private boolean smartBarrierEnabled = true;
    private boolean bleliftEnabled = true;
    private boolean doorEnabled = true;
    private boolean facilitiesEnabled = true;
    private boolean liftEnabled = true;
    private boolean eventEnabled = true;
    private boolean documentEnabled = true;
    private boolean contactEnabled = true;
    private boolean epollingEnabled = true;
    private boolean emergencyHistoryEnabled = true;
    private boolean inviteEnabled = true;
    private boolean visitorMngtEnabled = true;
    private boolean incidentReportEnabled = true;
    private boolean invoiceEnabled = true;
    private boolean panicReactivateEnabled = true;
    private boolean panicTapHoldEnabled = true;
    private boolean smartLockEnabled = true;
    private boolean ble2Enabled = true;


    public ResidenceHomeBottomMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Opens a screen requested through the launch arguments; onCreateView calls it last, once the
     * view exists. The role-based home navigation always runs first. fromFragment cannot equal
     * both checked names, so at most one branch runs. Arriving from the home activity with
     * CommonUtilities.isSoundEnabled set opens announcements. Arriving from
     * NotificationDialogActivity, with the home activity as root, opens the panic event details
     * for PanicId.
     */
    private void openPendingFragment() {
        CommonUtilities.navigateToHomeByRole(getActivity(), userType);
        if (fromFragment.equalsIgnoreCase("ResidenceHomeActivityBM")) { //(ResidenceHomeActivityBM)
            if (CommonUtilities.isSoundEnabled) {
                currentFragment = new AnnouncementNewFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    // set our Bundle object into our Fragment
                    currentFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // begin our FragmentTransaction
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // add our fragment into the frame container
                    ft.add(R.id.frame_container, currentFragment);
                    // The new screen is added over this one inside frame_container while this
                    // fragment stays shown. The logTag back stack entry lets Back remove it and
                    // reveal the home screen again.
                    ft.show(this);
                    ft.addToBackStack(logTag);
                    // commit the changes
                    ft.commit();
                }
            }
        }
        if (fromRootFragment.equalsIgnoreCase("ResidenceHomeActivityBM")) { //(ResidenceHomeActivityBM)
            // The panic event details screen receives the incident id plus both origin names.
            if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                Fragment fragment = new PanicEventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PanicId", PanicId);
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putString("FRAGMENT_FROM_ROOT", fromRootFragment);

                // set our Bundle object into our Fragment
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // begin our FragmentTransaction
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // add our fragment into the frame container
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack(logTag);
                // commit the changes
                ft.commit();
            }
        }
    }

    /**
     * Derives the enable flags and icons from the shared maps in CommonUtilities, and must run
     * after settingsStore is created. For each module the view map entry is checked first; a
     * disabled or unavailable entry clears the module flag. The policy map entry is checked only
     * if the module is still on. An empty map or a missing key leaves the flags untouched, so
     * everything stays on by default. Example: E-BILLING enabled and available in the view map but
     * disabled in the policy map keeps eBillingEnabled true, sets invoiceEnabled false and greys
     * the icon.
     */
    private void loadFeatureFlags() {

        //change the invitation and call assistance icons to grey while on terminate plan
        if(settingsStore.isTerminateUse()){
            inviteIcon = R.drawable.icn_more_invitation_grey;
            callAssistanceIcon = R.drawable.icn_dashboard_callforassistant_grey;
        }

        //check visitor module and then menu access
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("VISITOR") != null) {
                // The invite feature stays on only if isEnabled and isAvailable are both true.
                if (!CommonUtilities.adViewMap.get("VISITOR").isEnabled() || !CommonUtilities.adViewMap.get("VISITOR").isAvailable()) {
                    inviteEnabled = false;
                    inviteIcon = R.drawable.icn_more_invitation_grey;
                }
            }
        }
        if (inviteEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR") != null) {
                    if (!CommonUtilities.adPolicyMap.get("VISITOR_MANAGE_VISITOR").isEnabled()) {
                        visitorMngtEnabled = false;
                        inviteIcon = R.drawable.icn_more_invitation_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("INCIDENT_REPORT") != null) {
                if (!CommonUtilities.adViewMap.get("INCIDENT_REPORT").isEnabled() || !CommonUtilities.adViewMap.get("INCIDENT_REPORT").isAvailable()) {
                    reportEnabled = false;
                    reportIcon = R.drawable.icn_more_report_grey;
                }
            }
        }
        if (reportEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT") != null) {
                    if (!CommonUtilities.adPolicyMap.get("REPORT_INCIDENT_REPORT").isEnabled()) {
                        incidentReportEnabled = false;
                        reportIcon = R.drawable.icn_more_report_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("E-BILLING") != null) {
                if (!CommonUtilities.adViewMap.get("E-BILLING").isEnabled() || !CommonUtilities.adViewMap.get("E-BILLING").isAvailable()) {
                    eBillingEnabled = false;
                    eBillingIcon = R.drawable.icn_dashboard_ebilling_grey;
                }
            }
        }
        if (eBillingEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("E-BILLING") != null) {
                    if (!CommonUtilities.adPolicyMap.get("E-BILLING").isEnabled()) {
                        invoiceEnabled = false;
                        eBillingIcon = R.drawable.icn_dashboard_ebilling_grey;
                    }
                }
            }
        }

        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("PANIC_BUTTON") != null) {
                if (!CommonUtilities.adViewMap.get("PANIC_BUTTON").isEnabled() || !CommonUtilities.adViewMap.get("PANIC_BUTTON").isAvailable()) {
                    // A disabled or unavailable panic module also switches off the emergency
                    // history menu entry.
                    panicEnabled = false;
                    emergencyHistoryEnabled = false;
                    panicIcon = R.drawable.icn_dashboard_panicbtn_grey;
                }
            }
        }
        if (panicEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("PANIC_BUTTON") != null) {
                    if (!CommonUtilities.adPolicyMap.get("PANIC_BUTTON").isEnabled()) {
                        panicReactivateEnabled = false;
                        panicIcon = R.drawable.icn_dashboard_panicbtn_grey;
                    }
                }
            }
        }

        //smart barrier
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("SMART_BARRIER") != null) {
                // Smart barrier and BLE lift copy the view map's enabled state as it is, without
                // the availability check used for the other modules.
                smartBarrierEnabled = CommonUtilities.adViewMap.get("SMART_BARRIER").isEnabled();
            }
        }

        //ble lift
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("BLE_LIFT") != null) {
                bleliftEnabled = CommonUtilities.adViewMap.get("BLE_LIFT").isEnabled();
            }
        }

        //Facilities
        if (!CommonUtilities.adViewMap.isEmpty()) {
            // Facilities, events, documents, contacts and e-polling are switched off by the view
            // map; each clears only its own enable flag and changes no icon.
            if(CommonUtilities.adViewMap.get("FACILITIES") != null) {
                if (!CommonUtilities.adViewMap.get("FACILITIES").isEnabled() || !CommonUtilities.adViewMap.get("FACILITIES").isAvailable()) {
                    facilitiesEnabled = false;
                }
            }
        }
        if (facilitiesEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("FACILITIES") != null) {
                    CommonUtilities.adPolicyMap.get("FACILITIES").isEnabled();
                }
            }
        }

        //Manage Event
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("MANAGE_EVENT") != null) {
                if (!CommonUtilities.adViewMap.get("MANAGE_EVENT").isEnabled() || !CommonUtilities.adViewMap.get("MANAGE_EVENT").isAvailable()) {
                    eventEnabled = false;
                }
            }
        }
        if (eventEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("MANAGE_EVENT") != null) {
                    CommonUtilities.adPolicyMap.get("MANAGE_EVENT").isEnabled();
                }
            }
        }

        //E-DOCUMENTS
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("E-DOCUMENTS") != null) {
                if (!CommonUtilities.adViewMap.get("E-DOCUMENTS").isEnabled() || !CommonUtilities.adViewMap.get("E-DOCUMENTS").isAvailable()) {
                    documentEnabled = false;
                }
            }
        }
        if (documentEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("E-DOCUMENTS") != null) {
                    CommonUtilities.adPolicyMap.get("E-DOCUMENTS").isEnabled();
                }
            }
        }

        //EMERGENCY CONTACT
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("CONTACTS") != null) {
                if (!CommonUtilities.adViewMap.get("CONTACTS").isEnabled() || !CommonUtilities.adViewMap.get("CONTACTS").isAvailable()) {
                    contactEnabled = false;
                }
            }
        }
        if (contactEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("CONTACTS") != null) {
                    CommonUtilities.adPolicyMap.get("CONTACTS").isEnabled();
                }
            }
        }

        //E-POLLING
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if(CommonUtilities.adViewMap.get("E-POLLING") != null) {
                if (!CommonUtilities.adViewMap.get("E-POLLING").isEnabled() || !CommonUtilities.adViewMap.get("E-POLLING").isAvailable()) {
                    epollingEnabled = false;
                }
            }
        }
        if (epollingEnabled) {
            if(!CommonUtilities.adPolicyMap.isEmpty()) {
                if(CommonUtilities.adPolicyMap.get("E-POLLING") != null) {
                    CommonUtilities.adPolicyMap.get("E-POLLING").isEnabled();
                }
            }
        }
    }

    /**
     * Offline panic flow, reached from the offline layout's long press with no cooldown check.
     */
    private void openPanicButtonOffline() {
        Intent intent = new Intent(getActivity(), PanicButtonOfflineActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Tells the user the panic button is still in cooldown. It reuses the shared failure layout
     * and removes the title view from its parent, so only the message and the OK button remain.
     * The dialog cannot be cancelled by Back or by a tap outside it, so OK is the only way to
     * close it.
     */
    private void showCooldownDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View cdView = inflater.inflate(R.layout.dialog_action_fail, null);
        String resultMsg = getResources().getString(R.string.txt_panic_button_cooldown_msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(cdView);
        builder.setCancelable(false);

        Button btnOK = (Button) cdView.findViewById(R.id.btn_ok);
        TextView msgTV = (TextView) cdView.findViewById(R.id.tv_msg);
        TextView titleTV = (TextView) cdView.findViewById(R.id.tv_title);
        ((ViewManager) titleTV.getParent()).removeView(titleTV);
        try {
            msgTV.setText(resultMsg);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }
        dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the greeting update action to the server. GetGreetingTask calls it after showing a
     * greeting when the first greeting flag is N. With no network it only dismisses the progress
     * dialog. If the device check fails, it shows the lost-connection dialog instead of sending.
     */
    private void updateGreetingMessage() {
        //if true, continue get data from server side
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if( !CommonUtilities.isDeviceCheckPassed() ){
                CommonUtilities.dismissProgressDialog();
                //this one is the message with button tick / cross
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
            else {
                new UpdateGreetingTask(updateGreetingAction, token, profileId).execute();
                CommonUtilities.isLoggedInFlag = false;
            }

        } else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Refills menuItems and attaches a new adapter, so menuRecycler must already be found;
     * onCreateView calls it only in online mode. The door and lift rows are added only when the
     * layout map turns the lock or lift feature on and the view map reports the matching module
     * available. The other six rows are always added. menuId values stay fixed at 0 to 7 whichever
     * rows are present, because the click switch keys on menuId, not on the row position.
     */
    public void buildMenuItems() {

        // Clearing first keeps repeated calls from adding duplicate rows.
        menuItems.clear();

        HashMap<String, Object> item1 = new HashMap<String, Object>();
        item1.put("menuId", 0);
        // The door row needs smart lock or BLE2 turned on in the layout map, and SMART_BARRIER or
        // SMART_LOCK available in the view map. Example: smart lock on, smart barrier unavailable
        // and smart lock available gives a smart access row with id 0.
        if (!CommonUtilities.adLayoutMap.isEmpty() && (CommonUtilities.adLayoutMap.get("smartlock_availability").isEnabled() || CommonUtilities.adLayoutMap.get("ble2_availability").isEnabled()) && !CommonUtilities.adViewMap.isEmpty()) {

            if (CommonUtilities.adViewMap.get("SMART_BARRIER").isAvailable() || CommonUtilities.adViewMap.get("SMART_LOCK").isAvailable()) {
                item1.put("menuTitle", getResources().getString(R.string.txt_smart_access));
                item1.put("menuIcon", doorIcon);
                menuItems.add(item1);
            }
        }

        HashMap<String, Object> item2 = new HashMap<String, Object>();
        item2.put("menuId", 1);
        // The lift row needs blelift_availability on and BLE_LIFT available. The adapter also
        // hides this row for LANDED properties.
        if (!CommonUtilities.adLayoutMap.isEmpty() && CommonUtilities.adLayoutMap.get("blelift_availability").isEnabled() && !CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("BLE_LIFT").isAvailable()) {
                item2.put("menuIcon", liftIcon);
                item2.put("menuTitle", getResources().getString(R.string.txt_lift_access));
                menuItems.add(item2);
            }
        }

        HashMap<String, Object> item3 = new HashMap<String, Object>();
        item3.put("menuId", 2);
        item3.put("menuTitle", getResources().getString(R.string.txt_facility_booking));
        item3.put("menuIcon", facilityIcon);
        menuItems.add(item3);

        HashMap<String, Object> item4 = new HashMap<String, Object>();
        item4.put("menuId", 3);
        item4.put("menuTitle", getResources().getString(R.string.txt_event));
        item4.put("menuIcon", eventIcon);
        menuItems.add(item4);

        HashMap<String, Object> item5 = new HashMap<String, Object>();
        item5.put("menuId", 4);
        item5.put("menuTitle", getResources().getString(R.string.txt_e_documents));
        item5.put("menuIcon", documentIcon);
        menuItems.add(item5);

        HashMap<String, Object> item6 = new HashMap<String, Object>();
        item6.put("menuId", 5);
        item6.put("menuTitle", getResources().getString(R.string.txt_contacts));
        item6.put("menuIcon", contactIcon);
        menuItems.add(item6);

        HashMap<String, Object> item7 = new HashMap<String, Object>();
        item7.put("menuId", 6);
        item7.put("menuTitle", getResources().getString(R.string.txt_epolling));
        item7.put("menuIcon", epollingIcon);
        menuItems.add(item7);

        HashMap<String, Object> item8 = new HashMap<String, Object>();
        item8.put("menuId", 7);
        item8.put("menuTitle", getResources().getString(R.string.txt_emergency_history));
        item8.put("menuIcon", emergencyIcon);
        menuItems.add(item8);

        // The new adapter wraps the same list object, so it reads the rows just built.
        menuAdapter = new MenuAdapter(menuItems);
        menuAdapter.notifyDataSetChanged();
        menuRecycler.setAdapter(menuAdapter);
    }

    /**
     * Starts GetGreetingTask with the session token when the network is up and the device check
     * passes. Otherwise it only dismisses the progress dialog, and also shows the lost-connection
     * dialog when the check fails. The callers in onCreateView set
     * CommonUtilities.isSettingsUpdating right after calling it, which stops later home views from
     * fetching again.
     */
    public  void fetchGreetingMessage() {
        //if true, continue get data from server side
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (!CommonUtilities.isDeviceCheckPassed() ) {
                CommonUtilities.dismissProgressDialog();
                //this one is the message with button tick / cross
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            } else {
                new GetGreetingTask(getGreetingAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            }

        } else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Binds the online module rows and dispatches their taps. The constructor keeps the list it
     * receives as the same object, not a copy, so it is the fragment's menuItems.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

        private ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();

        public MenuAdapter(ArrayList<HashMap<String, Object>> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Rows are inflated with attachToRoot false because the RecyclerView attaches them
            // itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_menu, parent, false);
            MenuViewHolder holder = new MenuViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {

            // The map values are read by cast: menuId and menuIcon must be Integer and menuTitle a
            // String, as buildMenuItems stores them.
            final int menuId = (int) menuItems.get(position).get("menuId");
            String menuTitle = (String) menuItems.get(position).get("menuTitle");
            int menuIcon = (int) menuItems.get(position).get("menuIcon");

            // Java binds && tighter than ||. So a row is hidden either when facilities are
            // unavailable and its id is 3 (the events row), or when the property is LANDED and its
            // id is 1 (the lift row). Example: a LANDED property with facilities available hides
            // only the lift row. Hidden rows still count in the list; only their container is set
            // to GONE.
            if(!isFacilitiesAvailable && menuId==3 || (propertyType.equalsIgnoreCase("LANDED") && menuId == 1)) {
                holder.itemContainer.setVisibility(View.GONE);
            } else {

                // Visibility is set in both branches because holders are recycled: a row hidden
                // for one position must show again when its holder is reused for another.
                holder.itemContainer.setVisibility(View.VISIBLE);

                holder.titleView.setText(menuTitle);
                holder.iconView.setImageResource(menuIcon);

                // The listener is replaced on every bind and captures that bind's menuId, so a
                // recycled row always dispatches its current id.
                holder.itemContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        //navigate to home by different user type
                        CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                        Fragment fragment = null;
                        boolean addToBackStack = false;
                        boolean toReplace = false;
                        boolean isDoorAccess = false;
                        boolean isLiftAccess = false;

                        // Each case builds its destination only when its module flag is on; a null
                        // fragment leads to the no-module-access dialog below. Door access also
                        // needs at least one of the barrier, lock, BLE2 or lift flags.
                        switch (menuId) {
                            case 0:
                                //door access
                                if(smartBarrierEnabled || smartLockEnabled || ble2Enabled || bleliftEnabled) {
                                    if(doorEnabled) {
                                        fragment = new DoorAccessListingFragment();
                                        isDoorAccess = true;
                                    }
                                }
                                break;

                            case 1:
                                //lift access
                                if(liftEnabled) {
                                    fragment = new LiftAccessListingFragment();
                                    isLiftAccess = true;
                                }
                                break;

                            case 2:
                                //my booking
                                if(facilitiesEnabled) {
                                    fragment = new MyBookingFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("FRAGMENT_FROM", logTag);
                                    fragment.setArguments(bundle);
                                }
                                break;

                            case 3:
                                //event
                                if(eventEnabled) {
                                    fragment = new EventListingFragment();
                                    // Events replace the container contents instead of being added
                                    // on top, and get no back stack entry.
                                    toReplace = true;
                                }
                                break;

                            case 4:
                                //document
                                if(documentEnabled) {
                                    fragment = new ImportantDocumentFragment();
                                }
                                break;

                            case 5:
                                //contact
                                if(contactEnabled) {
                                    fragment = new ImportantContactTabFragment();
                                }
                                break;

                            case 6:
                                if(epollingEnabled) {
                                    //epolling
                                    fragment = new PollListingFragment();
                                }
                                break;

                            case 7:
                                //emergency history
                                if(emergencyHistoryEnabled) {
                                    fragment = new EmergencyHistoryFragment();
                                    // Emergency history takes the first dispatch branch: added on
                                    // top, with a back stack entry.
                                    addToBackStack = true;
                                }
                                break;

                            case 8:
                                //explore
                                fragment = new ExploreFragment();
                                break;

                            default:
                                break;
                        }

                        // The branches are checked in a fixed order: addToBackStack, then
                        // toReplace, then door, then lift; each of these flags is set by only one
                        // case. Door and lift screens open only when the matching account flag is
                        // on (BLE2 or smart lock for door, BLE lift for lift). Otherwise the tap
                        // opens nothing and shows no dialog. Every other screen is added over this
                        // fragment with a logTag back stack entry.
                        if(fragment != null){
                            if (addToBackStack) {
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", logTag);
                                fragment.setArguments(bundle);
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.frame_container, fragment);
                                ft.show(ResidenceHomeBottomMenuFragment.this);
                                ft.addToBackStack(logTag);
                                ft.commit();
                            } else if (toReplace) {
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", logTag);
                                fragment.setArguments(bundle);
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.replace(R.id.frame_container, fragment);
                                ft.show(ResidenceHomeBottomMenuFragment.this);
                                ft.commit();
                            } else if (isDoorAccess) {
                                if(isBle2FlagON || isSmartLockFlagON){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("FRAGMENT_FROM", logTag);
                                    fragment.setArguments(bundle);
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    ft.add(R.id.frame_container, fragment);
                                    ft.show(ResidenceHomeBottomMenuFragment.this);
                                    ft.addToBackStack(logTag);
                                    ft.commit();
                                }
                            } else if (isLiftAccess) {
                                if(isBleliftFlagON ){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("FRAGMENT_FROM", logTag);
                                    fragment.setArguments(bundle);
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    ft.add(R.id.frame_container, fragment);
                                    ft.show(ResidenceHomeBottomMenuFragment.this);
                                    ft.addToBackStack(logTag);
                                    ft.commit();
                                }
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", logTag);
                                fragment.setArguments(bundle);
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.add(R.id.frame_container, fragment);
                                ft.show(ResidenceHomeBottomMenuFragment.this);
                                ft.addToBackStack(logTag);
                                ft.commit();
                            }
                        } else {
                            // Reached when the tapped module's flag is off.
                            CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                        }

                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Counts every row in the list, including rows hidden with GONE in onBindViewHolder.
            return menuItems.size();
        }

        /**
         * Looks up the icon, title and container once per inflated row, so binding does not search
         * the view tree again.
         */
        public class MenuViewHolder extends RecyclerView.ViewHolder {

            public ImageView iconView;

            public TextView titleView;
            public RelativeLayout itemContainer;

            public MenuViewHolder(View itemView) {

                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.img_photo);

                titleView = (TextView) itemView.findViewById(R.id.tv_menu_name);
                itemContainer = (RelativeLayout) itemView.findViewById(R.id.innerContainer);
            }
        }
    }

    /**
     * Wires every bottom button and offline shortcut. It must run after onCreateView has found the
     * views, because all of them are used here. The gated buttons share one pattern. If the module
     * is off, the no-module-access dialog shows. If the module is on but its policy is off, the
     * admin-not-allowed dialog shows. Otherwise the role-based home navigation runs and the screen
     * is added over this fragment with a logTag back stack entry.
     */
    public void bindClickListeners(){
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //invitation is disabled while on terminate plan
                if(settingsStore.isTerminateUse()){
                    CommonUtilities.showNoModuleAccessDialog(getActivity(),false);
                } else if (inviteEnabled) {
                    if(visitorMngtEnabled) {
                        //navigate to home by different user type
                        CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                        Fragment fragment = new MultipleInvitationFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        // The invitation screen receives FRAGMENT_FROM_ROOT rather than
                        // FRAGMENT_FROM, together with the Multiple invitation type.
                        bundle.putString("FRAGMENT_FROM_ROOT", logTag);
                        bundle.putString("invitation_type", "Multiple");
                        fragment.setArguments(bundle);

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.frame_container, fragment);
                        ft.show(ResidenceHomeBottomMenuFragment.this);
                        ft.addToBackStack(logTag);
                        ft.commit();
                    }
                    else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                    }
                }
                else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //navigate to home by different user type
                if (reportEnabled) {
                    if(incidentReportEnabled) {
                        CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                        currentFragment = new ReportTabsFragment();
                        if (currentFragment != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", logTag);
                            // set our Bundle object into our Fragment
                            currentFragment.setArguments(bundle);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            // begin our FragmentTransaction
                            FragmentTransaction ft = fm.beginTransaction();
                            // add our fragment into the frame container
                            ft.add(R.id.frame_container, currentFragment);
                            ft.show(ResidenceHomeBottomMenuFragment.this);
                            ft.addToBackStack(logTag);
                            // commit the changes
                            ft.commit();
                        }
                    }
                    else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                    }
                }
                else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        btnEBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //navigate to home by different user type
                if (eBillingEnabled) {
                    if(invoiceEnabled) {
                        CommonUtilities.navigateToHomeByRole(getActivity(), userType);

                        currentFragment = new TabPaymentFragment();
                        if (currentFragment != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", logTag);
                            bundle.putString("After_Payment", "N");
                            // set our Bundle object into our Fragment
                            currentFragment.setArguments(bundle);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            // begin our FragmentTransaction
                            FragmentTransaction ft = fm.beginTransaction();
                            // add our fragment into the frame container
                            ft.add(R.id.frame_container, currentFragment);
                            ft.show(ResidenceHomeBottomMenuFragment.this);
                            ft.addToBackStack(logTag);
                            // commit the changes
                            ft.commit();

                        }
                    }
                    else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                    }
                }
                else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        btnCallAssistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Call assistance is blocked only by a terminated plan, not by any view or policy
                // flag.
                if(settingsStore.isTerminateUse()){
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                } else {
                    //navigate to home by different user type
                    CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                    currentFragment = new CallAssistanceFragment();

                    if (currentFragment != null) {

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // begin our FragmentTransaction
                        FragmentTransaction ft = fm.beginTransaction();
                        // add our fragment into the frame container
                        ft.add(R.id.frame_container, currentFragment);
                        ft.show(ResidenceHomeBottomMenuFragment.this);
                        ft.addToBackStack(logTag);
                        // commit the changes
                        ft.commit();

                    }
                }
            }
        });

        // A long press is what triggers the panic screen. With no stored cooldown for this userId,
        // the panic screen opens at once. With a stored time, it opens only when the current time
        // is after that time. A string that fails to parse leaves result null, which shows the
        // cooldown dialog. Example: a stored time ten minutes ahead makes date.after false and
        // shows the dialog; once those ten minutes pass, the screen opens.
        btnPanic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(panicEnabled) {
                    if(panicReactivateEnabled) {
                        Intent intent;
                        // Get current time
                        Date date = new Date(System.currentTimeMillis());
                        // Get cooldown time
                        String dateStored = cooldownSetting.getString(userId, "");
                        Log.d("PanicButtonReactivate time:", dateStored);

                        Date result = null;
                        if (!dateStored.isEmpty()) {

                            // The stored string must match this pattern exactly, month first and
                            // on a 24-hour clock, or parsing fails.
                            DateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            try {
                                result = format.parse(dateStored);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (result != null && date.after(result)) {
                                intent = new Intent(getActivity(), PanicButtonNewActivity.class);
                                getActivity().startActivity(intent);
                            }
                            else {
                                showCooldownDialog();
                            }
                        }
                        else {
                            intent = new Intent(getActivity(), PanicButtonNewActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                    else {
                        CommonUtilities.showAdminNotAllowedDialog(getActivity(), false);
                    }
                }
                else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
                // Returning true consumes the long press, so the short-tap listener does not fire
                // as well.
                return true;
            }
        });

        btnPanic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short tap only shows a hint to hold the button, and it does not check
                // panicReactivateEnabled. A tap while hold mode or the panic module is off shows
                // the no-module dialog.
                if(panicTapHoldEnabled && panicEnabled) {
                    String message = getResources().getString(R.string.txt_tap_and_hold_for_3_seconds);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                else {
                    CommonUtilities.showNoModuleAccessDialog(getActivity(), false);
                }
            }
        });

        // The offline shortcuts open their listing screens without checking the flags again;
        // onCreateView hides them when the flags forbid access.
        liftAccessLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                currentFragment = new LiftAccessListingFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    // set our Bundle object into our Fragment
                    currentFragment.setArguments(bundle);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // begin our FragmentTransaction
                    FragmentTransaction ft = fm.beginTransaction();
                    // add our fragment into the frame container
                    ft.add(R.id.frame_container, currentFragment);
                    ft.show(ResidenceHomeBottomMenuFragment.this);
                    ft.addToBackStack(logTag);
                    // commit the changes
                    ft.commit();
                }
            }
        });

        doorAccessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new DoorAccessListingFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", logTag);
                    // set our Bundle object into our Fragment
                    currentFragment.setArguments(bundle);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // begin our FragmentTransaction
                    FragmentTransaction ft = fm.beginTransaction();
                    // add our fragment into the frame container
                    ft.add(R.id.frame_container, currentFragment);
                    ft.show(ResidenceHomeBottomMenuFragment.this);
                    ft.addToBackStack(logTag);
                    // commit the changes
                    ft.commit();
                }
            }
        });

        // The offline panic uses the same pattern, a long press to trigger and a tap for a hint,
        // but without the cooldown.
        panicOfflineLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openPanicButtonOffline();
                return true;
            }
        });

        panicOfflineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "Tap and Hold for 3 seconds.";
                Toast.makeText(getActivity(), message,Toast.LENGTH_LONG).show();
            }
        });

        btnOnlineSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the user to the system Wi-Fi settings so the device can go back online.
                Intent enableWifiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(enableWifiIntent);
            }
        });
    }

    /**
     * Loads everything the view needs: the session user fields, account settings and launch
     * arguments, then the feature flags. loadFeatureFlags runs last because it uses settingsStore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getSharedPreferences("permissionStatus",Context.MODE_PRIVATE);
        // The cooldown preferences are private to the app and keyed by user id in the panic
        // handler.
        cooldownSetting = getActivity().getSharedPreferences("PanicButtonCooldownPreference", Context.MODE_PRIVATE);

        // Session Manager
        SessionManager session = new SessionManager(getActivity().getApplicationContext());

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        Log.d(logTag, "user: " + user.keySet());

        // name
        username = user.get("username");
        String organization = user.get("companyname");
        userType = user.get("usertype");
        String companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        String companyType = user.get("companytype");
        propertyType = user.get("companypropertytype");
        profileId = user.get("profileid");

        // load account settings
        settingsStore = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> setting;
        setting = settingsStore.getSettingsSnapshot();

        //check module ON.

        if (!CommonUtilities.adViewMap.isEmpty() && CommonUtilities.adViewMap.get("FACILITIES").isAvailable()) {
            isFacilitiesAvailable = true;
        } else {
            isFacilitiesAvailable = false;
        }

        flagArray = settingsStore.getGreetingFlags();
        // Smart lock is on only for a value that is non-null, non-empty, not the literal text
        // null, and equal to Y ignoring case. For example, y turns it on, while null or N keeps it
        // off. The lift and BLE2 flags below check only for null.
        if (setting.get("smartlock_availability") != null && !setting.get("smartlock_availability").isEmpty() && !setting.get("smartlock_availability").equalsIgnoreCase("null")) {
            isSmartLockFlagON = setting.get("smartlock_availability").equalsIgnoreCase("Y");
        }
        else {
            isSmartLockFlagON = false;
        }
        if (setting.get("blelift_availability") != null) {
            isBleliftFlagON = setting.get("blelift_availability").equalsIgnoreCase("Y");
        }
        else {
            isBleliftFlagON = false;
        }
        if (setting.get("ble2_availability") != null) {
            isBle2FlagON = setting.get("ble2_availability").equalsIgnoreCase("Y");
         }
        else {
            isBle2FlagON = false;
        }

        Log.d(logTag, "setting: " + setting);

        // Arguments are optional. A missing key keeps the empty-string default, which matches
        // neither origin name in openPendingFragment.
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("FRAGMENT_FROM")) {
                fromFragment = b.getString("FRAGMENT_FROM");
            }
            if (b.containsKey("FRAGMENT_FROM_ROOT")) {
                fromRootFragment = b.getString("FRAGMENT_FROM_ROOT");
            }
            if (b.containsKey("PanicId")) {
                PanicId = b.getString("PanicId");
            }

            Log.d(logTag, "bundle: " + b);
        }

        loadFeatureFlags();
    }

    /**
     * Places a call through ACTION_CALL with a tel: URI, wrapped in a chooser titled by
     * txt_action_no_app. ACTION_CALL needs CALL_PHONE granted, and this private method is called
     * only from the permission callbacks below. It also sets
     * CommonUtilities.isAdvertisementEnabled.
     */
    private void callPhone(String phoneNo) {

        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneNo));
        startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.isAdvertisementEnabled = true;

    }

    /**
     * Inflates the layout and fills the toolbar. It applies the icons and panic visibility from
     * the flags and chooses the online or offline layout from ResidenceHomeActivityBM.offlineMode.
     * It then binds clicks and may start the greeting fetch. Finally it calls openPendingFragment,
     * so a pending screen opens on top of a ready view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_residence_home_bottom_menu, container, false);

        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_home);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_home_title);
        String msg = getResources().getString(R.string.txt_welcome_msg);

        // The welcome string contains a [name] placeholder, which is replaced with the session
        // username.
        toolbarTitle.setText(msg.replace("[name]", username));


        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_home_icon);
        // Offline mode shows a Wi-Fi-off icon in the toolbar; online, the icon is hidden.
        if(ResidenceHomeActivityBM.offlineMode){
            toolbarIcon.setVisibility(View.VISIBLE);
            toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_blue));
        }
        else {
            toolbarIcon.setVisibility(View.GONE);
            toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_neighbourhood_profile));
        }

        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_logo);

        menuRecycler = (RecyclerView) view.findViewById(R.id.rv_menu);

        //bottom menu
        btnInvite = (Button) view.findViewById(R.id.btn_invite);
        btnReport = (Button) view.findViewById(R.id.btn_report);
        btnEBilling = (Button) view.findViewById(R.id.btn_ebilling);
        btnCallAssistance = (Button) view.findViewById(R.id.btn_call_assistance);
        btnPanic = (Button) view.findViewById(R.id.btn_panic);
        onlineModeLayout = (RelativeLayout) view.findViewById(R.id.rl_online_mode);
        offlineModeLayout = (LinearLayout) view.findViewById(R.id.ll_offline_mode);
        liftAccessLayout = (LinearLayout) view.findViewById(R.id.ll_lift_access_offline);
        doorAccessLayout = (LinearLayout) view.findViewById(R.id.ll_door_access_offline);
        panicOfflineLayout = (LinearLayout) view.findViewById(R.id.ll_panic_button_offline);
        btnOnlineSetting = (Button) view.findViewById(R.id.btn_online_setting);

        // The icons come from the fields set in loadFeatureFlags during onCreate, so grey states
        // show immediately.
        btnInvite.setBackgroundResource(inviteIcon);
        btnReport.setBackgroundResource(reportIcon);
        btnEBilling.setBackgroundResource(eBillingIcon);
        btnCallAssistance.setBackgroundResource(callAssistanceIcon);
        btnPanic.setBackgroundResource(panicIcon);

        llPanic = (LinearLayout) view.findViewById(R.id.ll_panic);
        // Hides the panic row when the view map disables the panic button, judged by its enabled
        // state alone, or when the policy disables it. The flag updates repeat those in
        // loadFeatureFlags, but this block also changes visibility.
        if (!CommonUtilities.adViewMap.isEmpty()) {
            if (CommonUtilities.adViewMap.get("PANIC_BUTTON") != null) {
                if (!CommonUtilities.adViewMap.get("PANIC_BUTTON").isEnabled()) {
                    panicEnabled = false;
                    emergencyHistoryEnabled = false;
                    llPanic.setVisibility(View.GONE);
                }
            }
        }
        if(panicEnabled) {
            if (!CommonUtilities.adPolicyMap.isEmpty()) {
                if (CommonUtilities.adPolicyMap.get("PANIC_BUTTON") != null) {
                    if (!CommonUtilities.adPolicyMap.get("PANIC_BUTTON").isEnabled()) {
                        panicReactivateEnabled = false;
                        llPanic.setVisibility(View.GONE);
                    }
                }
            }
        }

        // The door shortcut needs the smart lock or BLE2 account flag plus the module and door
        // flags. The lift shortcut needs a HIGHRISE or BOTH property, the BLE lift flag and
        // liftEnabled. The offline panic shortcut replaces llPanic when tap-and-hold and the panic
        // module are on. Example: a LANDED property always hides the lift shortcut.
        if(ResidenceHomeActivityBM.offlineMode){
            onlineModeLayout.setVisibility(View.GONE);
            offlineModeLayout.setVisibility(View.VISIBLE);

            if(isSmartLockFlagON || isBle2FlagON) {
                // The door shortcut is hidden when every access module flag is off, or when door
                // access itself is off.
                if((!smartBarrierEnabled && !smartLockEnabled && !ble2Enabled && !bleliftEnabled) || !doorEnabled) {
                    doorAccessLayout.setVisibility(View.GONE);
                }else {
                    doorAccessLayout.setVisibility(View.VISIBLE);
                }

            }
            else {
                doorAccessLayout.setVisibility(View.GONE);
            }

            if (propertyType.equalsIgnoreCase("HIGHRISE") || propertyType.equalsIgnoreCase("BOTH")){
                if(isBleliftFlagON) {
                    if(liftEnabled) {
                        liftAccessLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        liftAccessLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    liftAccessLayout.setVisibility(View.GONE);
                }
            }
            else {
                liftAccessLayout.setVisibility(View.GONE);
            }

            if(panicTapHoldEnabled && panicEnabled) {
                panicOfflineLayout.setVisibility(View.VISIBLE);
                llPanic.setVisibility(View.GONE);
            }
            else {
                panicOfflineLayout.setVisibility(View.GONE);
                llPanic.setVisibility(View.VISIBLE);
            }
        }
        else {
            offlineModeLayout.setVisibility(View.GONE);
            onlineModeLayout.setVisibility(View.VISIBLE);

            // The module strip is a horizontal linear list. Fixed size tells the recycler that
            // adapter changes do not change its own size.
            menuRecycler.setHasFixedSize(true);

            menuLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
            menuRecycler.setLayoutManager(menuLayoutManager);
            buildMenuItems();
        }


        //grab the clicks
        bindClickListeners();

        //get greeting
        if(!ResidenceHomeActivityBM.offlineMode && flagArray != null) {
            // The greeting fetch runs only online and only when greeting flags exist. If the first
            // flag is Y, it runs whenever the static CommonUtilities.isSettingsUpdating is still
            // false; otherwise the second flag must be Y. A non-empty view map also requires
            // GREETING_MESSAGE to be enabled and available, while an empty map fetches anyway.
            // Setting isSettingsUpdating to true after starting keeps later home views from
            // fetching again.
            if(!flagArray.isEmpty()) {
                if (flagArray.get(0).equals("Y")) {
                    if (!CommonUtilities.isSettingsUpdating) { //this is static in CommonUtilities

                        if(!CommonUtilities.adViewMap.isEmpty()) {
                            //check availability to perform though, fetchGreetingMessage
                            if (CommonUtilities.adViewMap.get("GREETING_MESSAGE").isEnabled() && CommonUtilities.adViewMap.get("GREETING_MESSAGE").isAvailable()) {
                                fetchGreetingMessage();
                                CommonUtilities.isSettingsUpdating = true;
                            }
                        }
                        else { //if adViewMap is empty
                            fetchGreetingMessage();
                            CommonUtilities.isSettingsUpdating = true;
                        }


                    }

                } else {

                    if (CommonUtilities.isSettingsUpdating == false) {
                        // Reading index 1 here needs at least two flags whenever the first flag is
                        // not Y.
                        if (flagArray.get(1).equals("Y")) {

                            if(!CommonUtilities.adViewMap.isEmpty()) {
                                //check availability to perform though, fetchGreetingMessage
                                if (CommonUtilities.adViewMap.get("GREETING_MESSAGE").isEnabled() && CommonUtilities.adViewMap.get("GREETING_MESSAGE").isAvailable()) {
                                    fetchGreetingMessage();
                                    CommonUtilities.isSettingsUpdating = true;
                                }
                            }
                            else { //if adViewMap is empty
                                fetchGreetingMessage();
                                CommonUtilities.isSettingsUpdating = true;
                            }


                        } // else no need display the dialog
                    }
                }

            }
        }

        // The screen size is read only for the debug log.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Log.d(logTag, "displaywidth: "+ width + " displayheight: "+ height + " "+ metrics.density + " "+ metrics.densityDpi);

        openPendingFragment();

        return view;
    }

    /**
     * Shows the fetched greeting, with the subject as plain text and the description rendered from
     * HTML by Html.fromHtml. The dialog can be cancelled by Back or by a tap outside it, and the
     * cancel listener does nothing extra.
     */
    private void showGreetingDialog(Bitmap bitmap, String subject, String description) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_greeting_message, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        TextView tSubject = (TextView) dialogView.findViewById(R.id.tv_subject);
        TextView tDescription = (TextView) dialogView.findViewById(R.id.tv_message);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        tSubject.setText(subject);

        tDescription.setText( Html.fromHtml(description) );

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    /**
     * Fetches the greeting off the main thread and shows it afterwards. doInBackground sends the
     * action and token and reads success from the response. On success it takes subject,
     * description and logo from the first element of the data array, loading the logo bitmap
     * synchronously on that background thread.
     */
    private class GetGreetingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient httpClient = new WebServiceClient();
        private final String action;
        private final String token;

        GetGreetingTask(String action, String token){
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);

            responseMap = httpClient.send( requestParams );
            // success is parsed with Boolean.parseBoolean, so any value other than true, in any
            // letter case, counts as failure.
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(requestSucceeded) {

                try {
                    if(action == getGreetingAction) {

                        rootArray = new JSONArray(responseMap.get("data").toString());

                        // Only the first object of the data array is used. An empty array makes
                        // getJSONObject throw JSONException, which is caught and logged below.
                        JSONObject jObject = rootArray.getJSONObject(0);

                        greetingSubject = jObject.getString("subject");
                        greetingDescription = jObject.getString("description");
                        greetingBitmap = imageLoader.loadImageSync(jObject.getString("logo"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            }
            else{
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Marks the advertisement state ready whether or not the request succeeded.
            CommonUtilities.isAdvertisementReady=true;
            // isAdded stops a dialog from being shown after the fragment has been detached from
            // its activity.
            if (isAdded() && requestSucceeded) {
                showGreetingDialog(greetingBitmap, greetingSubject, greetingDescription);

                // When the first greeting flag is N, UpdateGreetingTask is started to send the
                // update action with the profile id.
                if(flagArray.get(0).equals("N")) //if flag off false
                    updateGreetingMessage();
            }
        }
    }

    /**
     * Sends the update action with the token and profile id. It first replaces requestParams with
     * a new instance, so no fields from the fetch request carry over. On success it only logs.
     */
    private class UpdateGreetingTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient httpClient = new WebServiceClient();
        private final String action, token, profileId;

        UpdateGreetingTask(String action, String token, String profileId){
            this.action = action;
            this.token = token;
            this.profileId = profileId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iProfileId", profileId);

            responseMap = httpClient.send( requestParams );
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if(requestSucceeded) {

                if(action.equals(updateGreetingAction)) { //for "updtGreetingMessage"

                    // The log line reads rootArray as left by the fetch that came before this
                    // update.
                    Log.d(logTag, "update greeting message: "+ rootArray.toString() );

                }
            }
            else{
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.isAdvertisementReady=true;
            if (isAdded() && requestSucceeded) {
                Log.d(logTag, "successfully update greeting message");
            }
        }
    }


    /**
     * Handles request code 100. The loop ends with allPermissionsGranted true only if every result
     * is granted: it stops at the first denial, and an empty result array leaves it false.
     * Example: GRANTED then DENIED sets true, then false, and breaks. When granted, the pending
     * number is dialled. Otherwise a rationale dialog offers to ask again for CALL_PHONE alone, or
     * a toast reports failure.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case (100): {
                boolean allPermissionsGranted = false;
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = true;
                        } else {
                            allPermissionsGranted = false; break;
                        }
                    }
                }

                if (allPermissionsGranted ) {
                    callPhone(phoneNumber);
                } else {
                    // shouldShowRequestPermissionRationale is true after a plain denial and false
                    // once the user chose not to be asked again, so the latter case ends with a
                    // toast only.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView tv = new TextView(getActivity());
                        tv.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                        tv.setTextColor(getResources().getColor(R.color.common_text_color));
                        tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                        tv.setTextSize(18);
                        tv.setPadding(60,50,0,0);
                        builder.setCustomTitle(tv);
                        builder.setMessage("Allow Harbor Homes make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Asks again with code 100, so the answer comes back into this
                                // same handler.
                                requestPermissions( new String[] { Manifest.permission.CALL_PHONE }, 100);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * For request code 101, dials the pending number if CALL_PHONE (index 0 of callPermissions) is
     * now granted. Other codes, or a permission that is still missing, do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101 && ContextCompat.checkSelfPermission( getActivity(), callPermissions[0] )  == PackageManager.PERMISSION_GRANTED){
            callPhone(phoneNumber);
        }
    }
}
