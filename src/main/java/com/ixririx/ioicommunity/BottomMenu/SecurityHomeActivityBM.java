/*
 * Hosts the security-guard screens: a four-tab bottom navigation swaps fragments in
 * frame_container, and onBackPressed decides between popping, rebuilding the stack around a QR
 * scanner, reloading home or exiting, based on back-stack depth and the fragment on screen.
 * onCreate reads the session, picks the first fragment from the caller extra, registers the device
 * for push and starts version and badge tasks. Panic pushes reach displayMessageReceiver, which
 * starts the alarm and PanicDetailTask; its result opens a dialog whose buttons stop the alarm and
 * then acknowledge or reopen this activity. Navigation state is shared through static fields here
 * and in CommonUtilities.
 */
package com.ixririx.ioicommunity.BottomMenu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.payment.ui.VisitorTabFragment;
import app.visitor.AboutFragment;
import app.visitor.AddAnnouncementFragment;
import app.visitor.AnnouncementNewFragment;
import app.visitor.favourite.InformationFragment;
import app.visitor.BlacklistedVisitorFragment;
import app.visitor.CheckInVisitorFragment;
import app.visitor.DoorAccessListingFragment;
import app.visitor.EmergencyHistoryFragment;
import app.visitor.HelpFragment;
import app.visitor.ImportantContactTabFragment;
import app.visitor.ImportantDocumentFragment;
import app.visitor.LiftAccessListingFragment;
import app.visitor.NotificationFragment;
import app.visitor.PanicEventDetailsFragment;
import app.visitor.PreRegistrationFragment2;
import app.visitor.QrSelectionFragment;
import app.visitor.ScanQRResidentFragment;
import app.visitor.ScanQrCodeFragment;
import app.visitor.ScanQrFragment;
import app.visitor.SettingFragment;
import app.visitor.TermsOfUseFragment;
import app.visitor.UserGuideFragment;
import app.visitor.AnnouncementDetailFragment;
import app.visitor.VisitorHistoryFragment;
import app.visitor.VisitorPreRegisterFragment;
import app.visitor.favourite.VisitorProfileFragment;
import app.admin.booking.EditSecurityCompanyFragment;
import app.visitor.walkin.DirectoryStreetBlockFragment;
import app.visitor.walkin.EditVisitorFragment;
import app.visitor.walkin.MoreGuardMenuFragment;
import app.visitor.walkin.NeighbourhoodDirectoryFragment;
import app.visitor.walkin.OcrSettingsFragment;
import app.visitor.walkin.WalkInVisitorFragment;
import app.visitor.walkin.VisitorCheckinFragment;
import app.visitor.SecurityCompanyFragment;
import app.visitor.walkin.SecurityGuardsFragment;
import app.visitor.walkin.SecurityHomeBottomMenuFragment;
import app.visitor.walkin.UpdateDetailsFragment;
import app.visitor.walkin.UserProfileFragment;
import app.visitor.walkin.WalkInRegistrationFragment;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.LoginActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import app.defect.model.NotificationSettings;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionCheckTask;
import com.ixririx.ioicommunity.gcm.DeviceRegistrar;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the activity set up by onCreate is usable: almost every other method reads fields that
 * onCreate fills (token, userType, panicSettings, sharedPrefs) or
 * CommonUtilities.bottomNavigation, which onCreate assigns.
 */
public class SecurityHomeActivityBM extends AppCompatActivity {

    /**
     * This value is also CommonUtilities.homeActivityName, the panic-settings caller name and
     * the FRAGMENT_FROM / FRAGMENT_FROM_ROOT bundle value. Renaming it changes what receiving
     * fragments see.
     */
    private String TAG = "SecurityHomeActivityBM";

    /**
     * Time in milliseconds of the last back press on the home fragment with an empty back stack.
     * It starts at 0, so the first such press always shows the hint toast. Being static, the value
     * is shared by every instance of this activity.
     */
    private static long lastBackPressTime;

    //child fragments
    public static Boolean isBackAllowed = true;
    /**
     * Marker read by onBackPressed at depths two and three; at depth four it is set to
     * "ScanQRActivity" so the next depth-three press from VisitorCheckinFragment reopens the
     * scanner. It is compared with equals, so it must never be null.
     */
    public static String previousFragment = "";
    /**
     * Set by the tab listener to "SecurityHomeBottomMenuFragment" or "MoreGuardMenuFragment"; tabs
     * one and two leave the previous value in place. onBackPressed compares it with fixed tags, so
     * it must never be null.
     */
    public static String currentFragmentTag = "";

    /**
     * Opened in onCreate and later read by opencvLoader to store the OCR flags. onResume, which
     * triggers that callback, always runs after onCreate, so the field is set by then.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Loaded in onCreate with settings and app config. It is the source of the force-update JSON,
     * and the no-neighbourhood dialog clears it before sending the user to LoginActivity.
     */
    private AccountSettingManager localSettings;

    /**
     * Static reference to the most recently created instance of this activity, handed out by
     * getAppContext.
     */
    static Context appContext;

    /**
     * Remembered by setTitle before it is pushed to the action bar.
     */
    private CharSequence title;

    //emergency module
    private String panicDetailAction = "getPanicEventDetail2", acknowledgeAction = "acknowledgePanicIncident";
    /**
     * token and profileId come from the session and go with every web request. notificationType,
     * notificationTypeId and the title and content fields are overwritten by
     * displayMessageReceiver on each broadcast; handleNotification reads notificationTypeId back
     * from this field.
     */
    private String token, deviceId, notificationTitle, notificationContent, notificationType, notificationTypeId, profileId;
    private String userType, userId;

    /**
     * Shared by PanicDetailTask and AcknowledgePanicTask. Each task writes it on its background
     * thread and reads it in onPostExecute, so two tasks running at once see each other's result.
     */
    HashMap<String, Object> responseData;
    /**
     * Outcome of the last panic request, parsed from the response's "success" entry; onPostExecute
     * of both tasks reads it to decide whether to continue.
     */
    Boolean responseSuccess;
    /**
     * Parsed "data" array of the last panic-detail response.
     */
    JSONArray panicArray;
    /**
     * Filled by PanicDetailTask from the SenderDetail JSON. When a later object in the array has
     * an empty SenderDetail, the values from an earlier object are kept.
     */
    private String senderDetail, panicDetail, contactsDetail, senderName, senderGender, senderPhoto, senderMobile, unitName, unitLatitude, unitLongitude;
    /**
     * Filled from the PanicDetail JSON. panicLocation, panicStart and acknowledged are passed on
     * to the panic dialog.
     */
    private String panicLocation, panicLatitude, panicLongitude, panicStart, panicEnd, acknowledged, acknowledgedType, acknowledgedTime;
    /**
     * Photo fields of the panic event; they are parsed but not shown in the panic dialog.
     */
    private String panicPhoto1, panicPhoto2, panicPhoto3, panicPhoto4;
    /**
     * Set by onPause so the next onResume knows the user came back and starts a new
     * SessionCheckTask. Resumes that follow onCreate directly skip that check, because onCreate
     * already starts one.
     */
    private boolean isPaused = false;
    /**
     * Starts empty and is replaced by the Firebase token only when push is enabled. The
     * registration task registers the device only when this is neither empty nor null.
     */
    private String regId = "";

    /**
     * deviceVersion is the installed versionName. forceUpdateEnabled first holds the raw JSON
     * array from app config and is then replaced by the ANDROID entry's enableForceUpdate flag,
     * which VersionCheckTask compares with "Y".
     */
    private String deviceVersion, forceUpdateEnabled;

    /**
     * Newest Android version from app config. VersionCheckTask splits it on dots and compares it
     * part by part with deviceVersion.
     */
    private String currentVersion;

    /**
     * Written on the background thread of the count task and read in its onPostExecute to build
     * the badge on tab two.
     */
    private int notificationCount = 0;
    /**
     * selectedTab is the tab just tapped and currentTab the one whose fragment is loaded. The
     * listener reloads only when they differ, and resetCurrentTab sets currentTab to -1 so the
     * next tap always loads its fragment.
     */
    private int selectedTab, currentTab = 0;

    /**
     * Read from the session; "null", an empty string or a missing value make onCreate show the
     * non-cancelable logout dialog.
     */
    private String condoId;

    /**
     * activeDialog is reused by the exit-password dialog and the panic dialog, so a newer one
     * replaces the reference to an older one. updateDialog and forceUpdateDialog belong to the two
     * update prompts.
     */
    private AlertDialog activeDialog, updateDialog, forceUpdateDialog;

    /**
     * Container for the notification banner; onCreate makes it visible only when a push arrives
     * for a type whose notification setting is not "Y".
     */
    private LinearLayout dialogLayout;
    /**
     * One parameter set shared by both panic tasks; each puts sAction, sToken and iPanicId into
     * this same instance before posting.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Universal Image Loader singleton, used by the panic dialog to load the sender photo
     * synchronously.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Device-registration task started in onCreate; onDestroy cancels it when the activity goes
     * away.
     */
    AsyncTask<Void, Void, Boolean> activeTask;

    /**
     * isAlarmPlaying guards against starting the alarm twice and tells the ringtone loop whether
     * to keep going. isAlarmFallback records that setting the ring volume threw SecurityException,
     * so "off" has to stop alarmPlayer instead of the ringtone loop.
     */
    private boolean isAlarmPlaying = false, isAlarmFallback = false;

    /**
     * Vibrator pattern of alternating off and on times: wait 0 ms, vibrate 500 ms, pause 1000 ms.
     * With repeat index 0 it loops until vibrator.cancel().
     */
    private long[] vibratePattern = {0, 500, 1000};
    /**
     * Created during construction on the main thread, so alarmRunnable runs there. It is
     * rescheduled every 250 ms while the alarm plays.
     */
    private Handler alarmHandler = new Handler();
    private Runnable alarmRunnable = null;
    private Vibrator vibrator;
    /**
     * Used only on the fallback path; it is created when missing or when a released instance
     * throws IllegalStateException.
     */
    private MediaPlayer alarmPlayer;
    private Ringtone alarmRingtone;
    private AudioManager audioManager;

    /**
     * "Y"/"N" flags read by opencvLoader from shared preferences; an empty value means the flag
     * has not been stored yet.
     */
    private String ocrSupported = "", ocrEnabled = "";
    /**
     * Set from the "from" and "notificationid" extras of a push launch. fromSource chooses the
     * landing screen and notificationId is marked as read.
     */
    private String fromSource = "", notificationId = "";

    /**
     * Panic and module-setting state, refreshed in onCreate and in handleNotification. Its caller
     * is set to TAG so the settings code knows this activity made the request.
     */
    private NotificationSettings panicSettings;
    /**
     * Title and body of the push that opened the activity, shown in the banner when sound is not
     * enabled for that type.
     */
    private String notificationTitleExtra = "", notificationBody = "";
    /**
     * Snapshot of panicSettings taken in onCreate and again in handleNotification.
     * AcknowledgePanicTask reads this snapshot, not a fresh one, when it decides whether to
     * refresh settings.
     */
    private boolean panicEnabled = false, panicActive = false, settingPending = false;

    /**
     * Once set by VersionCheckTask it stays true for the life of the activity and selects the
     * force-update dialog.
     */
    private boolean forceUpdateRequired = false;

    /**
     * Chooses the back action from the back-stack depth (0, 1, 2, 3, 4 or more) and the type of
     * the fragment in frame_container. At depth one, a fragment outside the listed types is left
     * in place. At depth zero, the home fragment needs a second press within two seconds to exit;
     * any other fragment is replaced by home, or by SecurityCompanyFragment when leaving
     * EditSecurityCompanyFragment.
     */
    @Override
    public void onBackPressed() {
        //find current displayed fragment in container
        FragmentManager fm = getSupportFragmentManager();

        // Fragment now shown in the container; it may be null when nothing is shown, and
        // instanceof is then false, so every type branch is skipped.
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        android.util.Log.d(TAG, "count: " + fm.getBackStackEntryCount() + " frag: " + currentFrag);
        // A non-empty stack means a child screen is open; depth zero is handled by the exit logic
        // further down.
        if (fm.getBackStackEntryCount() > 0) {
            if (fm.getBackStackEntryCount() == 1) {
                if (currentFrag instanceof EditVisitorFragment
                        || currentFrag instanceof WalkInVisitorFragment
                        || currentFrag instanceof DirectoryStreetBlockFragment
                        || currentFrag instanceof VisitorTabFragment
                        || currentFrag instanceof WalkInRegistrationFragment
                        || currentFrag instanceof NeighbourhoodDirectoryFragment
                        || currentFrag instanceof SecurityCompanyFragment
                        || currentFrag instanceof SecurityGuardsFragment
                        || currentFrag instanceof AnnouncementNewFragment
                        || currentFrag instanceof ImportantDocumentFragment
                        || currentFrag instanceof ImportantContactTabFragment
                        || currentFrag instanceof SettingFragment
                        || currentFrag instanceof UserProfileFragment
                        || currentFrag instanceof DoorAccessListingFragment
                        || currentFrag instanceof ScanQrFragment
                        || currentFrag instanceof ScanQrCodeFragment
                        || currentFrag instanceof PanicEventDetailsFragment
                        || currentFrag instanceof UpdateDetailsFragment
                        || currentFrag instanceof EmergencyHistoryFragment
                        || currentFrag instanceof AnnouncementDetailFragment
                        || currentFrag instanceof LiftAccessListingFragment
                        || currentFrag instanceof VisitorPreRegisterFragment
                        || currentFrag instanceof BlacklistedVisitorFragment
                        || currentFrag instanceof CheckInVisitorFragment
                        || currentFrag instanceof VisitorHistoryFragment
                        || currentFrag instanceof QrSelectionFragment
                ) {
                    // Street-block, walk-in registration and QR screens each pop one entry
                    // whatever isBackAllowed or currentFragmentTag hold.
                    if (currentFrag instanceof DirectoryStreetBlockFragment) {
                        if (isBackAllowed) {
                            fm.popBackStack();
                        } else {
                            fm.popBackStack();
                        }
                    } else if (currentFrag instanceof WalkInRegistrationFragment) {
                        if (currentFragmentTag.equals("TabVisitorFragment")) {
                            fm.popBackStack();
                        } else {
                            fm.popBackStack();
                        }
                    } else if (currentFrag instanceof ScanQrFragment
                            || currentFrag instanceof ScanQrCodeFragment) {
                        if (currentFragmentTag.equals("ScanQrcodeFragment")) {
                            fm.popBackStack();
                        } else {
                            fm.popBackStack();
                        }
                    } else if (currentFrag instanceof PanicEventDetailsFragment
                            || currentFrag instanceof AnnouncementDetailFragment) {
                        //if last fragment is (PanicEventDetailsFragment), then...
                        if (currentFrag instanceof PanicEventDetailsFragment) {
                            // Leaving the panic details screen clears any pending setting and
                            // refreshes module settings of the "MS" type for this user type. This
                            // happens only when panic is enabled.
                            if (panicSettings.isPanicEnabled()) {
                                panicSettings.clearPending();
                                CommonUtilities.refreshModuleSettings(this, panicSettings.getSettingType("MS", userType), userType);
                            }
                        } //end
                        fm.popBackStack();
                    } else if (currentFrag instanceof UpdateDetailsFragment) {
                        //if last fragment is (UpdateDetailsFragment) thats opened from notification tab
                        if (UpdateDetailsFragment.fragmentType.equals("NOTIFICATION_FRAGMENT")) {

                            //pop the back stack to display previous fragment
                            fm.popBackStack();
                        } else {
                            //pop back stack to 1st index
                            popBackStackTo(0);

                            //load bottom menu fragment
                            SecurityHomeBottomMenuFragment mainFragment = new SecurityHomeBottomMenuFragment();
                            // popBackStack and this commit are both queued on the same
                            // FragmentManager and run in call order, so home replaces the
                            // container after the stack is empty.
                            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                            beginTransaction.replace(R.id.frame_container, mainFragment);
                            beginTransaction.commit();
                        }
                    } else if (currentFrag instanceof QrSelectionFragment) {

                        //pop back stack to 1st index
                        popBackStackTo(0);

                        //load bottom menu fragment
                        SecurityHomeBottomMenuFragment mainFragment = new SecurityHomeBottomMenuFragment();
                        // QR selection always returns to a fresh home fragment on an empty back
                        // stack instead of to the screen under it.
                        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                        beginTransaction.replace(R.id.frame_container, mainFragment);
                        beginTransaction.commit();
                    } else {
                        //pop the back stack to display previous fragment
                        fm.popBackStack();
                    }
                }
            } else if (fm.getBackStackEntryCount() == 2) {
                //if last fragment is among following, then...
                if (currentFrag instanceof DirectoryStreetBlockFragment) {
                    // At depth two most screens simply pop back one level; the branches below only
                    // differ for the visitor check-in screen.
                    fm.popBackStack();
                } else if (currentFrag instanceof AddAnnouncementFragment
                        || currentFrag instanceof AnnouncementDetailFragment
                        || currentFrag instanceof UserGuideFragment
                        || currentFrag instanceof HelpFragment
                        || currentFrag instanceof AboutFragment
                        || currentFrag instanceof TermsOfUseFragment
                        || currentFrag instanceof WalkInRegistrationFragment
                        || currentFrag instanceof InformationFragment
                        || currentFrag instanceof PanicEventDetailsFragment
                        || currentFrag instanceof OcrSettingsFragment
                        || currentFrag instanceof PanicEventDetailsFragment
                        || currentFrag instanceof VisitorPreRegisterFragment
                        || currentFrag instanceof BlacklistedVisitorFragment
                        || currentFrag instanceof CheckInVisitorFragment
                        || currentFrag instanceof VisitorHistoryFragment
                ) {
                    //pop the back stack to display previous fragment
                    fm.popBackStack();
                } else if (currentFrag instanceof VisitorProfileFragment
                        || currentFrag instanceof ScanQRResidentFragment) {
                    fm.popBackStack();
                } else if (currentFrag instanceof VisitorCheckinFragment) {

                    // Leaving check-in at depth two returns to a scanner rather than to the screen
                    // below. The scanner class depends on the SDK: API 23 (M) and later get
                    // ScanQrCodeFragment, older devices ScanQrFragment.
                    Fragment targetFragment;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        targetFragment = new ScanQrCodeFragment();
                    } else {
                        targetFragment = new ScanQrFragment();
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Empties the stack, then hides check-in and adds the scanner as a new
                    // "EditVisitor" entry, so the scanner ends up alone at depth one.
                    popBackStackTo(0);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.hide(currentFrag);
                    ft.add(R.id.frame_container, targetFragment);
                    ft.addToBackStack("EditVisitor");
                    ft.commit();
                } else if (currentFrag instanceof VisitorProfileFragment) {
                    if (previousFragment.equalsIgnoreCase("") && currentFragmentTag.equalsIgnoreCase("MoreGuardMenuFragment")) {
                        fm.popBackStack();
                    } else if (previousFragment.equals("SecurityHomeBottomMenuFragment") && currentFragmentTag.equals("")) {
                        fm.popBackStack();
                    } else if (previousFragment.equalsIgnoreCase("SecurityHomeBottomMenuFragment") && currentFragmentTag.equalsIgnoreCase("SecurityHomeBottomMenuFragment")) {
                        fm.popBackStack();
                    } else if (previousFragment.equalsIgnoreCase("SecurityHomeBottomMenuFragment") && currentFragmentTag.equalsIgnoreCase("MoreGuardMenuFragment")) {
                        fm.popBackStack();
                    } else {
                        fm.popBackStack();
                    }
                } else {
                    fm.popBackStack();
                }
            } else if (fm.getBackStackEntryCount() == 3) {
                // Depth three reopens the scanner only after the depth-four branch has stored
                // "ScanQRActivity"; any other check-in case pops once.
                if (currentFrag instanceof VisitorCheckinFragment) {
                    if (previousFragment.equals("ScanQRActivity")) {
                        Fragment targetFragment;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            targetFragment = new ScanQrCodeFragment();
                        } else {
                            targetFragment = new ScanQrFragment();
                        }

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // Keeps only entry 0 and pushes the scanner, leaving depth two. Example:
                        // stack [A, B, C] becomes [A, scanner]. previousFragment is not changed
                        // here, so the marker stays set for later presses.
                        popBackStackTo(1);

                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.hide(currentFrag);
                        ft.add(R.id.frame_container, targetFragment);
                        ft.addToBackStack("EditVisitor");
                        ft.commit();
                    } else {
                        fm.popBackStack();
                    }
                } else {
                    fm.popBackStack();
                }
            } else if (fm.getBackStackEntryCount() == 4) {
                // Leaves a marker for the depth-3 branch so the next back press from
                // VisitorCheckinFragment reopens the scanner instead of stepping back once.
                if (currentFrag instanceof VisitorCheckinFragment) {
                    previousFragment = "ScanQRActivity";
                }
                fm.popBackStack();
            } else {
                fm.popBackStack();
            }

        } else {
            // Highlights the home tab before the home fragment is shown or the app is left.
            CommonUtilities.bottomNavigation.setCurrentItem(0);

            if (currentFrag instanceof SecurityHomeBottomMenuFragment) {
                //if double press of back key, then exit the app
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    // Devices reporting this exact model string go through the password dialog
                    // instead of closing directly.
                    if (Build.MODEL.equalsIgnoreCase("Android Handheld Terminal")) {
                        //kiosk terminals require the exit password
                        showExitPasswordDialog();
                    } else {
                        // finish() follows the default back handling so the activity also closes
                        // when super.onBackPressed would not finish it.
                        super.onBackPressed();
                        finish();
                        //also finish the whole task when requested
                        if (CommonUtilities.isAdminDialogShown) {
                            // isAdminDialogShown is reset after use, so it applies to a single
                            // exit only.
                            finishAffinity();
                            CommonUtilities.isAdminDialogShown = false;
                        }
                    }
                } else {
                    // First press, or a press after the window ran out: only a hint is shown.
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }
                // Recorded after both branches, so each press opens a new two-second window.
                lastBackPressTime = System.currentTimeMillis();
            } else if (currentFrag instanceof EditSecurityCompanyFragment) {
                // Replaced without adding to the back stack, so a further back press from the
                // company list reaches the home-fragment branch.
                SecurityCompanyFragment securityCompanyFragment = new SecurityCompanyFragment();
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.replace(R.id.frame_container, securityCompanyFragment);
                beginTransaction.commit();
            } else {
                //open home fragment
                SecurityHomeBottomMenuFragment mainFragment = new SecurityHomeBottomMenuFragment();
                FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                beginTransaction.replace(R.id.frame_container, mainFragment);
                beginTransaction.commit();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs setup in a fixed order: publish TAG and this instance, start the session check, inflate
     * the layout, read session details and the force-update config, sync panic settings, prepare
     * OCR files, register the push receiver and device, check the neighbourhood, build the bottom
     * navigation, pick the first fragment, then start the version and badge work. loadAppVersion
     * runs before checkAppVersion because VersionCheckTask reads deviceVersion.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other code reads homeActivityName to know which home activity is running; the value is
        // TAG itself.
        CommonUtilities.homeActivityName = TAG;

        appContext = this;
        CommonUtilities.lastFragmentName = "SECURITY";

        // Checks the session in the background; onResume starts the same check again only after a
        // pause.
        CommonUtilities.executeTask(new SessionCheckTask(this));

        setContentView(R.layout.activity_home_bottom_menu);

        CommonUtilities.setupActivity(this);

        sharedPrefs = getApplicationContext().getSharedPreferences("iNeighbourAppPref", MODE_PRIVATE);
        final SessionManager localStorage = new SessionManager(getApplicationContext());
        // Every key is read from the saved session; a missing key yields null, and condoId is
        // later checked for "null" and empty.
        HashMap<String, String> userDetails = localStorage.getUserDetails();
        String name = userDetails.get("username");
        String block = userDetails.get("companyname");
        userType = userDetails.get("usertype");
        String photo = userDetails.get("companylogo");
        userId = userDetails.get("userid");
        condoId = userDetails.get("condoid");
        token = userDetails.get("token");
        String userPhoto = userDetails.get("userphoto");
        String userGender = userDetails.get("usergender");
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // deviceId goes into the device registration together with the push token.
        deviceId = CommonUtilities.getDeviceId(this);

        profileId = userDetails.get("profileid");

        localSettings = new AccountSettingManager(getApplicationContext());
        // init, loadSettings and loadAppConfig must run before getForceUpdateConfig, which reads
        // the loaded app config.
        localSettings.init();
        localSettings.loadSettings(getApplicationContext());
        localSettings.loadAppConfig(getApplicationContext());
        forceUpdateEnabled = localSettings.getForceUpdateConfig();
        Log.e(TAG, "Enable force update array: "+forceUpdateEnabled);
        // Expects an array such as
        // [{"type":"ANDROID","enableForceUpdate":"Y","currentVersion":"3.1.0"}]. The last ANDROID
        // entry wins and leaves forceUpdateEnabled as "Y" and currentVersion as "3.1.0". With no
        // ANDROID entry, or when parsing fails, forceUpdateEnabled keeps the raw string and
        // currentVersion stays null.
        try {
            JSONArray jsonArray = new JSONArray(forceUpdateEnabled);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                if (jsonObject.getString("type").equalsIgnoreCase("ANDROID")) {
                    forceUpdateEnabled = jsonObject.getString("enableForceUpdate");
                    currentVersion = jsonObject.getString("currentVersion");
                }
            }
            Log.e(TAG, "Enable force update value: "+forceUpdateEnabled);
            Log.e(TAG, "Current version value: "+currentVersion);
        } catch(Exception e) {
            Log.e(TAG, "Force update JA exception: "+e.getMessage());
        }

        // refresh must come before the three reads, which otherwise return stale values.
        panicSettings = new NotificationSettings(getApplicationContext());
        panicSettings.refresh();
        panicEnabled = panicSettings.isPanicEnabled();
        panicActive = panicSettings.isPanicActive();
        settingPending = panicSettings.isSettingPending();
        panicSettings.setCaller(TAG);
        // A pending settings change is applied only while no panic is active; during a panic it
        // stays pending until the panic ends.
        if(panicEnabled && !panicActive && settingPending) {
            panicSettings.clearPending();
            CommonUtilities.refreshModuleSettings(this, panicSettings.getSettingType("MS", userType), userType);
        }

        // Copies OCR model and image files to external storage before any OCR screen can need
        // them.
        prepareOcrData();
        // The receiver and push token are set up only when push is not disabled; onDestroy's
        // unregisterReceiver is wrapped in try because it throws when nothing was registered.
        if (!CommonUtilities.isPushDisabled())
        {
            // From TIRAMISU (API 33) the export flag can be passed; RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts sent from inside this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.ioicommunity.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(displayMessageReceiver, new IntentFilter("com.ixririx.ioicommunity.DISPLAY_MESSAGE"));
            }

            // The token is stored in regId, which the registration task below reads from its
            // background thread.
            regId = FirebaseInstanceId.getInstance().getToken();
            regId.equals("");
            Log.i(TAG, "Device registered");
        }

        //register device id
        activeTask = new AsyncTask<Void, Void, Boolean>() {
            // Stores the registration values in CommonUtilities fields and passes those same
            // fields to DeviceRegistrar.register: "android", "EPIC_" plus userId, "Y", the device
            // model, the token and deviceId. Registration is skipped for an empty regId. A
            // NullPointerException is caught and logged as info when regId is null, otherwise as
            // an error. The task returns null and has no onPostExecute.
            @Override
            protected Boolean doInBackground(Void... params) {
                CommonUtilities.dateTimeFormatPattern = "android";
                CommonUtilities.lastSelectedTime = "EPIC_" + userId;
                CommonUtilities.lastNotificationId = "Y";
                CommonUtilities.lastSelectedDate = Build.MODEL;
                CommonUtilities.residentRoleCode = deviceId;

                try {
                    if (!regId.equals("")) {
                        DeviceRegistrar.register((Context) SecurityHomeActivityBM.this, token, CommonUtilities.dateTimeFormatPattern, CommonUtilities.lastSelectedTime, CommonUtilities.lastNotificationId, CommonUtilities.lastSelectedDate, regId, deviceId);
                    }
                } catch (NullPointerException npex) {
                    if (regId == null) {
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(TAG, "Please check this error:"+npex);
                    }
                }
                return null;
            }
        };
        // Runs through CommonUtilities.executeTask, the same helper used for the session check and
        // notification count.
        CommonUtilities.executeTask(activeTask);

        // A condo id that is "null" or empty means the account has no neighbourhood. The
        // non-cancelable dialog's only button finishes the activity, clears stored settings and
        // the session, and opens LoginActivity.
        if(condoId.equals(null) || condoId.equals("null") || condoId.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_contact_supervisor))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            localSettings.clear();
                            localStorage.clearSession();
                            Intent i = new Intent(SecurityHomeActivityBM.this, LoginActivity.class);
                            startActivity(i);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        getLayoutInflater();
        // ll_main is passed to CommonUtilities.setupView, and ll_dialog hosts the push banner.
        View mainLayout = findViewById(R.id.ll_main);
        ImageView photoImage = (ImageView) findViewById(R.id.img_photo);
        dialogLayout = (LinearLayout) findViewById(R.id.ll_dialog);
        LinearLayout bnveLayout = (LinearLayout) findViewById(R.id.ll_bnve);
        //get the reference of bottom navigation view
        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);

        // Module settings are loaded only when the shared map is still empty; later notification
        // checks look up types in this map.
        if(CommonUtilities.notificationSettings.isEmpty()){
            CommonUtilities.loadModuleSettings();
        }

        CommonUtilities.setupView(mainLayout);


        //get all icons of integrated tab
        com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem tabHome = new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getResources().getString(R.string.txt_home), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem tabGuest = new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getResources().getString(R.string.txt_intercom), getResources().getDrawable(R.drawable.tab_intercom), getResources().getColor(R.color.white));
        com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem tabNotifications = new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getResources().getString(R.string.txt_notifications), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem tabMore = new com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem(getResources().getString(R.string.txt_more), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        //add all tab action
        CommonUtilities.bottomNavigation.addItem(tabHome);
        // Items are indexed in add order: home 0, intercom 1, notifications 2, more 3.
        // setCurrentItem, the tab listener and the badge in loadNotificationCount all rely on
        // these positions.
        CommonUtilities.bottomNavigation.addItem(tabGuest);
        CommonUtilities.bottomNavigation.addItem(tabNotifications);
        CommonUtilities.bottomNavigation.addItem(tabMore);

        // Labels stay at 9sp in both selected and unselected state; ALWAYS_SHOW below keeps every
        // label visible.
        CommonUtilities.bottomNavigation.setTitleTextSize(9f, 9f);
        CommonUtilities.bottomNavigation.setTitleTypeface(Typeface.SERIF);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.bottom_menu_color));
        CommonUtilities.bottomNavigation.setAccentColor(getResources().getColor(R.color.white));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));

        //show tab action with text and icons
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // The tab listener is attached before any initial setCurrentItem call, so those calls
        // reach it.
        setupBottomNavigation();
        // Only a fresh start chooses the first fragment; after recreation the FragmentManager
        // restores the fragments it already had.
        if (savedInstanceState == null) {
            final Bundle intentData = getIntent().getExtras();
            Fragment fragment;

            // A launch with extras must carry a "caller" extra, which selects the landing screen
            // below.
            if (intentData != null) {
                String caller = intentData.getString("caller");
                fromSource = "";
                // Push launches carry these extras. The "typeid" extra goes into
                // CommonUtilities.pendingFragmentName and "type" into
                // CommonUtilities.pendingMessage, which the panic dialog later empties.
                if (intentData.containsKey("from")) {
                    fromSource = intentData.getString("from");
                    String profiles = intentData.getString("profileids");
                    notificationId = intentData.getString("notificationid");
                    CommonUtilities.pendingFragmentName = intentData.getString("typeid");
                    CommonUtilities.pendingMessage = intentData.getString("type");
                    notificationTitleExtra = intentData.getString("title");
                    notificationBody = intentData.getString("body");
                }
                // Copies the ten VISIT_* extras one-to-one into the arguments of
                // PreRegistrationFragment2 and shows it without a back-stack entry.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    String visitCompanyId = intentData.getString("VISIT_COMPANY_ID");
                    String visitCompanyName = intentData.getString("VISIT_COMPANY_NAME");
                    String visitPersonId = intentData.getString("VISIT_PERSON_ID");
                    String visitPersonName = intentData.getString("VISIT_PERSON_NAME");
                    String visitPersonEmail = intentData.getString("VISIT_PERSON_EMAIL");
                    String visitUnitId = intentData.getString("VISIT_UNIT_ID");
                    String visitUnitNo = intentData.getString("VISIT_UNIT_NO");
                    String visitBlock = intentData.getString("VISIT_BLOCK");
                    String visitLevel = intentData.getString("VISIT_LEVEL");
                    String visitStreet = intentData.getString("VISIT_STREET");

                    fragment = new PreRegistrationFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                    bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                    bundle.putString("VISIT_PERSON_ID", visitPersonId);
                    bundle.putString("VISIT_PERSON_NAME", visitPersonName);
                    bundle.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                    bundle.putString("VISIT_UNIT_ID", visitUnitId);
                    bundle.putString("VISIT_UNIT_NO", visitUnitNo);
                    bundle.putString("VISIT_BLOCK", visitBlock);
                    bundle.putString("VISIT_LEVEL", visitLevel);
                    bundle.putString("VISIT_STREET", visitStreet);

                    // set Fragmentclass Arguments
                    fragment.setArguments(bundle);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                    android.util.Log.d(TAG, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("SettingFragment")) {
                    // Selects the More tab first, then shows SettingFragment in the container.
                    CommonUtilities.bottomNavigation.setCurrentItem(3);
                    SettingFragment settingFragment = new SettingFragment();
                    FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                    beginTransaction.replace(R.id.frame_container, settingFragment);
                    beginTransaction.commit();

                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    UserProfileFragment userProfileFragment = new UserProfileFragment();
                    FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
                    beginTransaction.replace(R.id.frame_container, userProfileFragment);
                    beginTransaction.commit();
                } else if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    // local sound
                    CommonUtilities.isSoundEnabled = true;
                    String panicId = intentData.getString("panicid");
                    fragment = new SecurityHomeBottomMenuFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", caller);
                    bundle.putString("FRAGMENT_FROM_ROOT", TAG);
                    bundle.putString("PanicId", panicId);
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                } else if (caller.equalsIgnoreCase("MyFirebaseMessagingService")){

                    // The push is marked read before routing, whatever path is taken.
                    panicSettings.markAsRead(notificationId);
                    // Sound and direct routing apply only when the notification-settings map has
                    // this type set to "Y". With any other value, or a missing type, the banner
                    // path runs instead.
                    if (CommonUtilities.notificationSettings.containsKey(CommonUtilities.pendingMessage)
                            && CommonUtilities.notificationSettings.get(CommonUtilities.pendingMessage).equalsIgnoreCase("Y")) {
                        // enable sound
                        CommonUtilities.isSoundEnabled = true;

                        // Selecting tab 2 loads NotificationFragment through the tab listener; no
                        // fragment is committed here. A "from" value other than the three handled
                        // ones commits nothing either.
                        if (fromSource.equalsIgnoreCase("NOTIFICATION")){
                            // move user to notification tabs
                            CommonUtilities.bottomNavigation.setCurrentItem(2);
                        } else if (fromSource.equalsIgnoreCase("ANNOUNCEMENT")) {
                            fragment = new SecurityHomeBottomMenuFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                            fragment.setArguments(bundle);
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.frame_container, fragment);
                            ft.commit();
                        } else if (fromSource.equalsIgnoreCase("NOTIFICATION_PANIC")) {
                            // move user to tab home with panic details
                            setAlarm("on");
                            fragment = new SecurityHomeBottomMenuFragment();

                            Bundle bundle = new Bundle();
                            fragment.setArguments(bundle);
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.frame_container, fragment);
                            ft.commit();

                            // The "typeid" extra is used as the panic id for the detail request.
                            loadPanicDetail(CommonUtilities.pendingFragmentName);
                        }
                    } else {
                        // show notification stack
                        dialogLayout.setVisibility(View.VISIBLE);
                        // The banner only informs; the user still lands on the home tab below.
                        CommonUtilities.showNotificationBanner(SecurityHomeActivityBM.this, notificationTitleExtra, notificationBody, false, dialogLayout);

                        // move user to tab home
                        fragment = new SecurityHomeBottomMenuFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, fragment);
                        ft.commit();
                    }
                } else if (caller.equalsIgnoreCase("UpdateSettingDialog")) {
                    //update the setting first
                    panicSettings.updateSettings();

                    // move user to tab home
                    fragment = new SecurityHomeBottomMenuFragment();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                }
            } else {
                // A launch without extras always opens the home fragment.
                fragment = new SecurityHomeBottomMenuFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                ft.commit();
            }

            // currentTab becomes -1, so the first tab tap, even on home, loads its fragment.
            resetCurrentTab();

        }

        //get application package version
        loadAppVersion();

        //check the store for a newer app version
        checkAppVersion();

        // Starts the badge count request; the badge updates when it completes.
        loadNotificationCount();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the registration task and removes the receiver. The try covers launches where push
     * was disabled and the receiver was never registered.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
        }
        try {
            unregisterReceiver(displayMessageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by onResume to decide whether to run a new session check.
        this.isPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Tries the OpenCV library bundled with the app first. If that fails, initAsync asks for
     * version "3.2.0" and later calls opencvLoader. On success the callback is called directly
     * with status 0, the success code it checks.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!org.opencv.android.OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCv problem");
            org.opencv.android.OpenCVLoader.initAsync("3.2.0", this, opencvLoader);
        } else {
            Log.d(TAG, "OpenCv initiated success");
            opencvLoader.onManagerConnected(0);
        }
        // Re-checks the session only after a pause, and clears the flag so the next resume without
        // a pause skips it.
        if (isPaused) {
            isPaused = false;
            CommonUtilities.executeTask(new SessionCheckTask(this));
        }
    }

    /**
     * Pops back to and including the entry at the given index, since flag 1 is
     * POP_BACK_STACK_INCLUSIVE. Index 0 empties the stack; index 1 keeps only entry 0. The index
     * must be below the current entry count; the guard only checks that the stack is not empty.
     */
    private void popBackStackTo(int number) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(number).getId(), 1);
        }
    }

    // showing the optional app update dialog
    private void showUpdateDialog() {
        // Builds the optional-update dialog from the two-button layout. It cannot be cancelled by
        // back or outside taps; "later" only dismisses it.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Text setup failures are logged and the dialog is still shown with the layout defaults.
        try {
            positiveButton.setText(getResources().getString(R.string.txt_update_now));
            negativeButton.setText(getResources().getString(R.string.txt_later));
            imageView.setImageResource(R.drawable.icon_alert);
            msgTextView.setText(getResources().getString(R.string.txt_update_msg));
        } catch (Exception e) {
            android.util.Log.e(TAG, "" + e.getMessage());
        }

        updateDialog = dialogBuilder.create();
        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        updateDialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                final String appPackageName = getPackageName();
                updateDialog.dismiss();
                try {
                    // Opens the store app through a market: link. When no app handles it, the web
                    // store page is opened and market: is tried once more. Only a second failure
                    // shows the no-application alert.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException e) {
                        CommonUtilities.showAlert(SecurityHomeActivityBM.this, getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
                    }
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
    }

    public void resetCurrentTab() {
        // -1 matches no tab index, so the next onTabSelected always sees a change.
        currentTab = -1;
    }


    // checks the store for a newer app version
    public void checkAppVersion() {
        // The version check runs only with a network and a reachable host; otherwise any progress
        // dialog is hidden and a non-blocking message is shown. isLoggedInFlag is cleared once the
        // task has started.
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new VersionCheckTask().execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                CommonUtilities.showMessage(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            CommonUtilities.showMessage(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    public void setupBottomNavigation() {
        // Builds the target fragment for the tapped position and replaces the container only when
        // the tab changed. wasSelected is not read; repeat taps are filtered through currentTab.
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                Fragment targetFragment = null;

                switch (position) {

                    // Home and More also record their tag in currentFragmentTag for onBackPressed;
                    // intercom and notifications leave it unchanged.
                    case 0:
                        selectedTab = 0;

                        currentFragmentTag = "SecurityHomeBottomMenuFragment";
                        targetFragment = new SecurityHomeBottomMenuFragment();
                        break;

                    case 1:
                        selectedTab = 1;

                        // The directory receives TAG as FRAGMENT_FROM in its arguments.
                        targetFragment = new NeighbourhoodDirectoryFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", TAG);
                        targetFragment.setArguments(bundle);
                        break;

                    case 2:
                        selectedTab = 2;

                        targetFragment = new NotificationFragment();
                        Bundle bundle3 = new Bundle();
                        bundle3.putString("FRAGMENT_FROM", TAG);
                        break;

                    case 3:
                        selectedTab = 3;

                        currentFragmentTag = "MoreGuardMenuFragment";
                        targetFragment = new MoreGuardMenuFragment();
                        break;
                }

                // Example: with currentTab 0, tapping home again does nothing, while tapping More
                // loads MoreGuardMenuFragment and sets currentTab to 3.
                if (currentTab != selectedTab && targetFragment != null) {
                    currentTab = selectedTab;

                    FragmentManager fm = getSupportFragmentManager();
                    if(fm.getBackStackEntryCount() > 0 ){
                        // Pops inclusively from entry 0, so each newly selected tab starts on an
                        // empty back stack.
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, targetFragment);
                    ft.commit();
                }

                // Returning true accepts the selection, so the bar highlights the tapped tab.
                return true;
            }
        });
    }

    /**
     * Creates Tess, Tess/tessdata and Tess/imgs under external storage when missing, then copies
     * each raw resource whose checked file does not exist. copyRawResource picks the target folder
     * from the name it is given.
     */
    private void prepareOcrData() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Tess");
        File dir2 = new File(Environment.getExternalStorageDirectory() + "/Tess","tessdata");
        File dir3 = new File(Environment.getExternalStorageDirectory() + "/Tess","imgs");
        File model = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File model2 = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File model3 = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
        File img = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");

        if(!dir.exists())
            dir.mkdirs();
        if(!dir2.exists())
            dir2.mkdirs();
        if(!dir3.exists())
            dir3.mkdirs();
        if(!model.exists())
            copyRawResource(R.raw.eng,"eng.traineddata");
        if(!model2.exists())
            copyRawResource(R.raw.num,"num.traineddata");
        if(!model3.exists())
            copyRawResource(R.raw.ocr,"ocr.traineddata");
        if(!img.exists())
            copyRawResource(R.raw.ocrimg,"ocr.jpg");
    }

    private void copyRawResource(int id,String path)
    {
        // Names containing "data" go to Tess/tessdata and all others to Tess/imgs. Example:
        // "eng.traineddata" goes to tessdata, "ocr.jpg" to imgs.
        String fullPath = (path.contains("data"))?Environment.getExternalStorageDirectory()+"/Tess/tessdata/"+path:Environment.getExternalStorageDirectory()+"/Tess/imgs/"+path;
        try {
            // Copies in 1024-byte chunks until read returns -1 at the end of the resource. The
            // finally block closes both streams even when a write fails.
            InputStream in = getResources().openRawResource(id);
            FileOutputStream out = new FileOutputStream(fullPath);
            byte[] buff = new byte[1024];
            int read = 0;
            try {
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts or stops the panic alarm for "on" or "off"; it does nothing unless
     * CommonUtilities.isVibrationEnabled is true. "on" raises the ring stream to maximum, starts
     * looping vibration and replays a ringtone every 250 ms. If setStreamVolume throws
     * SecurityException, a looping MediaPlayer on the music stream is used instead. A second "on"
     * while playing changes nothing.
     */
    private void setAlarm(String alarmState) {
        if (CommonUtilities.isVibrationEnabled) {
            alarmRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each tick plays the ringtone and queues the next tick in 250 ms. Once
                    // isAlarmPlaying is false, the next queued tick stops the ringtone instead of
                    // replaying it.
                    if (isAlarmPlaying) {
                        alarmRingtone.play();
                        alarmHandler.postDelayed(alarmRunnable, 250l);
                    } else {
                        alarmRingtone.stop();
                    }
                }
            };

            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            try {
                // The ring volume is raised before anything plays, so a SecurityException here
                // sends "on" straight to the fallback path.
                if (alarmState.equals("on")) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                            0);
                    isAlarmFallback = false;

                    try {
                        if (!isAlarmPlaying) {
                            vibrator.vibrate(vibratePattern, 0);

                            // The alarm sound is a raw resource of this package, addressed with an
                            // android.resource URI.
                            alarmRingtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm));

                            isAlarmPlaying = true;
                            alarmHandler.post(alarmRunnable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (alarmState.equals("off")) {
                    // "off" always stops vibration first; what is stopped next depends on whether
                    // "on" used the fallback player.
                    vibrator.cancel();

                    if (!isAlarmFallback) {
                        if (isAlarmPlaying) {
                            isAlarmPlaying = false;
                            alarmHandler.removeCallbacks(alarmRunnable);
                        }
                    } else {
                        if (isAlarmPlaying) {
                            isAlarmPlaying = false;

                            // The fallback player is stopped, reset and released only while it is
                            // playing; a released player is later replaced in the catch block.
                            if (alarmPlayer.isPlaying()) {
                                alarmPlayer.setLooping(false);
                                alarmPlayer.stop();
                                alarmPlayer.reset();
                                alarmPlayer.release();
                            }
                        }
                    }
                }

            } catch (SecurityException se) {
                Log.d(TAG, "alarmSound Error: " + se.getMessage());
                // Marks the fallback so the next "off" stops alarmPlayer rather than the ringtone
                // loop.
                isAlarmFallback = true;

                try {
                    // Probes the existing player: null throws NullPointerException and a released
                    // player throws IllegalStateException, and both cause a new player from the
                    // alarm resource. A still valid player is reused.
                    if (alarmPlayer.isPlaying()) {
                        // nothing happen here, since it's already played
                    }
                } catch (NullPointerException | IllegalStateException ex) {
                    alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                }

                if (alarmState.equals("on")) {
                    if (!isAlarmPlaying) {
                        isAlarmPlaying = true;
                        vibrator.vibrate(vibratePattern, 0);
                        // The fallback plays on the music stream at maximum volume and loops until
                        // "off".
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                        alarmPlayer.start();
                        alarmPlayer.setLooping(true);
                    }
                }

            }

        }
    }


    @Override
    public void setTitle(CharSequence title) {
        // Stores the title and sets it on the framework action bar returned by getActionBar.
        this.title = title;
        getActionBar().setTitle(this.title);
    }

    public static Context getAppContext() {
        // Returns the instance stored by the latest onCreate, or null before any onCreate has run.
        return appContext;
    }

    private void loadAppVersion() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        try {
            // versionName of the installed package; when the package lookup fails, deviceVersion
            // stays null.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            deviceVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadNotificationCount() {
        // Asks the server for the unread count with token and profile id, and shows it as a badge
        // on tab 2. A count of 0, or a failed or unparsable response, leaves the badge as it was.
        CommonUtilities.executeTask(new AsyncTask<Void, Void, Boolean>() {
            WebServiceClient requestClient = new WebServiceClient();

            MultipartParams requestParams = new MultipartParams();
            @Override
            protected Boolean doInBackground(Void... params) {
                requestParams.put("sAction", "getNotificationCount2");
                requestParams.put("sToken", token);
                requestParams.put("iProfileId", profileId);

                HashMap<String, Object> responseData = requestClient.post(requestParams);
                try {
                    // Expects a "data" entry holding JSON with an integer "count". A missing entry
                    // ends in the NullPointerException catch and bad JSON in the JSONException
                    // catch.
                    JSONObject dataObject = new JSONObject(responseData.get("data").toString());
                    notificationCount = dataObject.getInt("count");
                } catch (JSONException e) {
                    android.util.Log.e(TAG, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException npe) {
                    android.util.Log.e(TAG, "Webservice getNotificationCount2 returns null. Error: " + npe);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (notificationCount > 0){
                    // Badges are capped at two digits. Example: 150 shows "99+", 7 shows "7".
                    if (notificationCount > 99) {
                        com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder badgeBuilder = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder();
                        badgeBuilder.setText("99+");
                        com.aurelhubert.ahbottomnavigation.notification.AHNotification badge = badgeBuilder.build();
                        CommonUtilities.bottomNavigation.setNotification(badge, 2);
                    } else {
                        com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder badgeBuilder = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder();
                        badgeBuilder.setText(String.valueOf(notificationCount));
                        com.aurelhubert.ahbottomnavigation.notification.AHNotification badge = badgeBuilder.build();
                        CommonUtilities.bottomNavigation.setNotification(badge, 2);
                    }
                }
            }
        });
    }

    /**
     * Shown for the handheld-terminal model. The typed text must equal the system setting
     * SECURITY_SETTINGS_PASSWORD; a mismatch leaves the dialog open without a message. Back or an
     * outside tap cancels it.
     */
    private void showExitPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_exit_password, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final EditText inputEditText = (EditText) dialogView.findViewById(R.id.edt_input);

        activeDialog = dialogBuilder.create();
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        activeDialog.show();
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (inputEditText.getText().toString().equals(Settings.System.getString(getContentResolver(), "SECURITY_SETTINGS_PASSWORD"))) {
                    activeDialog.dismiss();

                    // When sys.home_key_to_app is missing, 1 is assumed, so it is written as 0
                    // before the activity finishes.
                    if (Settings.System.getInt(getContentResolver(), "sys.home_key_to_app", 1) != 0) {
                        Settings.System.putInt(getContentResolver(), "sys.home_key_to_app", 0);
                    }
                    finish();
                }
            }
        });
    }

    /**
     * Reads the store listing page with Jsoup and a 30-second timeout, and returns the own text of
     * the eighth element matched by the selector. Any exception, including a page with fewer
     * matches, returns null.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(final Void... params) {
            try {
                android.util.Log.d(TAG, "doInBackground: " + getPackageName());
                org.jsoup.Connection connection = org.jsoup.Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en");
                connection.timeout(30000);
                connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                return connection.get().select(".hAyfc .htlgb").get(7).ownText();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            // A null, empty or "null" result is replaced by a fixed version string, so the
            // comparison below always has a value.
            if (onlineVersion == null || TextUtils.isEmpty(onlineVersion) || onlineVersion.equalsIgnoreCase("null"))  {
                onlineVersion = "2.11.2";
            }
            // String.compareTo compares character by character. Example: "2.11.1" is below
            // "2.11.2", so an update prompt follows.
            if (CommonUtilities.getAppVersion(SecurityHomeActivityBM.this).compareTo(onlineVersion) < 0){
                // Both versions must be dot-separated integers, with currentVersion having at
                // least as many parts as deviceVersion, for the loop below.
                String[] deviceVersions = deviceVersion.split("\\.");
                String[] latestVersions = currentVersion.split("\\.");
                Log.e(TAG, "Device version number string: "+Arrays.toString(deviceVersions));
                Log.e(TAG, "Current version number string: "+Arrays.toString(latestVersions));

                if (forceUpdateEnabled.equalsIgnoreCase("Y")) {
                    // Walks the parts in order and forces the update at the first part where the
                    // device is lower. Example: device "2.10.3" against latest "2.11.0": part 0 is
                    // equal, then 10 < 11 sets forceUpdateRequired.
                    for (int i = 0; i < deviceVersions.length; i++) {
                        int devVerNum = Integer.parseInt(deviceVersions[i]);
                        int oVerNum = Integer.parseInt(latestVersions[i]);
                        if (devVerNum < oVerNum) {
                            forceUpdateRequired = true;
                            break;
                        }
                    }
                }

                // A forced update uses the one-button dialog; otherwise the dismissible one is
                // shown.
                if (forceUpdateRequired) {
                    showForceUpdateDialog();
                } else {
                    showUpdateDialog();
                }
            }
        }
    }

    /**
     * Non-cancelable dialog with a single update button that never dismisses it, so the prompt
     * stays in place while the store is opened and after returning.
     */
    private void showForceUpdateDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgTextView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        try {
            positiveButton.setText(getResources().getString(R.string.txt_update_now));
            imageView.setImageResource(R.drawable.icon_alert);
            msgTextView.setText(getResources().getString(R.string.txt_update_msg));
        } catch (Exception e) {
            android.util.Log.e(TAG, "" + e.getMessage());
        }

        forceUpdateDialog = dialogBuilder.create();
        forceUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        forceUpdateDialog.show();
        // Inside the lambda "this" is the activity, so the alert attaches to it. The store links
        // fall back the same way as in showUpdateDialog.
        positiveButton.setOnClickListener((View v) -> {
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException e) {
                    CommonUtilities.showAlert(this, getResources().getString(R.string.txt_no_available_application), R.drawable.icon_alert);
                }
            }
        });
    }

    // loads the details of a panic event
    public void loadPanicDetail(String notificationTypeId) {
        // Starts PanicDetailTask only with a network and a reachable host; otherwise it hides any
        // progress dialog and shows a connection message.
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new PanicDetailTask(panicDetailAction, token, notificationTypeId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                CommonUtilities.showMessage(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            CommonUtilities.showMessage(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }


    /**
     * Posts the detail action with token and panic id, fills the sender and panic fields from the
     * response, and on success opens the panic dialog. A progress dialog is shown from
     * onPreExecute until onPostExecute.
     */
    private class PanicDetailTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient requestClient = new WebServiceClient();
        private final String action, token, panicId;

        PanicDetailTask(String action, String token, String panicId) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            // The panic id goes into the shared requestParams along with sAction and sToken.
            requestParams.put("iPanicId", panicId);

            responseData = requestClient.post(requestParams);
            // Expects a "success" entry in every response; its string form is parsed, so only
            // "true", in any case, counts as success.
            responseSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            android.util.Log.d("RESPONSE", String.valueOf(responseData));
            if (responseSuccess) {
                try {
                    //case panic detail action only
                    if (action == panicDetailAction) {
                        panicArray = new JSONArray(responseData.get("data").toString());

                        // When the array has several objects, later non-empty values overwrite
                        // earlier ones, so the last object wins.
                        for (int k = 0; k < panicArray.length(); k++) {
                            JSONObject panicObject = panicArray.getJSONObject(k);

                            // Each detail is a JSON string nested inside the object; an empty
                            // string skips that block and keeps the earlier values.
                            if(!panicObject.getString("SenderDetail").equalsIgnoreCase("")) {
                                senderDetail = panicObject.getString("SenderDetail");
                                JSONObject jObj = new JSONObject(senderDetail);
                                senderName = jObj.getString("name");
                                senderGender = jObj.getString("gender");
                                senderPhoto = jObj.getString("photo");
                                senderMobile = jObj.getString("mobile");
                                unitName = jObj.getString("unit");
                                unitLatitude = jObj.getString("unitLatitude");
                                unitLongitude = jObj.getString("unitLongitude");
                            }

                            if(!panicObject.getString("PanicDetail").equalsIgnoreCase("")) {
                                panicDetail = panicObject.getString("PanicDetail");
                                JSONObject jObj = new JSONObject(panicDetail);
                                panicLocation = jObj.getString("location");
                                panicLatitude = jObj.getString("latitude");
                                panicLongitude = jObj.getString("longitude");
                                panicStart = jObj.getString("panicStart");
                                panicEnd = jObj.getString("panicEnd");
                                acknowledged = jObj.getString("acknowledged");
                                acknowledgedType = jObj.getString("acknowledgedType");
                                acknowledgedTime = jObj.getString("acknowledgedTime");
                                panicPhoto1 = jObj.getString("photo1");
                                panicPhoto2 = jObj.getString("photo2");
                                panicPhoto3 = jObj.getString("photo3");
                                panicPhoto4 = jObj.getString("photo4");
                            }

                            // The raw Contacts string is kept as is without parsing.
                            if(!panicObject.getString("Contacts").equalsIgnoreCase("")) {
                                contactsDetail = panicObject.getString("Contacts");
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    android.util.Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                android.util.Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(SecurityHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            // The dialog appears only when the server reported success; a failed request only
            // closes the progress dialog.
            if(responseSuccess) {
                // "PANIC" is the trigger source later passed to markHandled together with the
                // panic id.
                showPanicAlertDialog("PANIC", panicId, senderPhoto, senderGender, senderName, unitName, panicLocation, panicStart, acknowledged);
            }
        }
    }

    /**
     * Refreshes the panic snapshot, then acts on the type. MODULE_SETTING applies pending settings
     * unless a panic is active. PANIC closes any open setting dialog while a panic is active,
     * starts the alarm and loads the details. PANIC_CANCEL stops the alarm. Other types do
     * nothing.
     */
    private void handleNotification(String notificationType, String notificationTypeId) {
        panicSettings.refresh();
        panicEnabled = panicSettings.isPanicEnabled();
        panicActive = panicSettings.isPanicActive();
        settingPending = panicSettings.isSettingPending();

        if (notificationType.equalsIgnoreCase("MODULE_SETTING")) {
            // refresh settings
            if (settingPending && !panicActive) {
                panicSettings.clearPending();
                // The notification type itself is passed as the setting type to refresh.
                CommonUtilities.refreshModuleSettings(this, notificationType, userType);
            }
        } else if (notificationType.equalsIgnoreCase("PANIC")) {
            if (panicEnabled && panicActive) {
                CommonUtilities.updateSettingDialog.dismiss();
            }
            // local sound on
            setAlarm("on");
            // Uses the field, which displayMessageReceiver sets just before calling, so it matches
            // the parameter.
            loadPanicDetail(this.notificationTypeId);

        } else if (notificationType.equalsIgnoreCase("PANIC_CANCEL")) {
            // local sound off
            setAlarm("off");
        }
    }

    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wake lock is acquired and released straight away, before the extras are handled.
            WakeLockHelper.acquire2(SecurityHomeActivityBM.this.getApplicationContext());
            WakeLockHelper.release();

            // Takes content, title, type and typeid from the extras; without a type nothing else
            // happens.
            if (intent.getAction().equalsIgnoreCase("com.ixririx.ioicommunity.DISPLAY_MESSAGE")) {
                notificationContent = intent.getExtras().getString("content");
                notificationTitle = intent.getExtras().getString("title");
                notificationType = intent.getExtras().getString("type");
                notificationTypeId = intent.getExtras().getString("typeid");
                String mRecipientIds = intent.getExtras().getString("profileids");
                String mNotifId = intent.getExtras().getString("notificationId");

                if (notificationType != null) {
                    handleNotification(notificationType, notificationTypeId);
                }
            }
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Fragments already added return early and skip the superclass handling; only new
        // attachments reach it.
        if(fragment.isAdded()) return;
        super.onAttachFragment(fragment);
    }

    // perform acknowledge event
    public void acknowledgePanic(String panicId) {
        // Starts AcknowledgePanicTask only with a network and a reachable host, using the same
        // connection checks and messages as loadPanicDetail.
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new AcknowledgePanicTask(acknowledgeAction, token, panicId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                CommonUtilities.showMessage(this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            CommonUtilities.showMessage(this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Posts the acknowledge action for one panic id with the shared requestParams. On success, and
     * only while the enabled-and-active snapshot holds, pending settings are cleared and module
     * settings refreshed.
     */
    private class AcknowledgePanicTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient requestClient = new WebServiceClient();
        private final String action, token, panicId;

        AcknowledgePanicTask(String action, String token, String panicId) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            requestParams.put("iPanicId", panicId);

            responseData = requestClient.post(requestParams);
            // Same "success" parsing as PanicDetailTask; this task keeps no response data beyond
            // the flag.
            responseSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            android.util.Log.d("RESPONSE", String.valueOf(responseData));
            if (!responseSuccess) {
                android.util.Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(SecurityHomeActivityBM.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();

            if (responseSuccess) {
                // Reads the snapshot from onCreate or the last handleNotification, not a fresh
                // refresh.
                if (panicEnabled && panicActive) {
                    // update the setting
                    panicSettings.clearPending();
                    CommonUtilities.refreshModuleSettings(SecurityHomeActivityBM.this, panicSettings.getSettingType("MS", userType), userType);
                }
            }

        }
    }

    /**
     * Fills the non-cancelable panic dialog. A photo that is "null", empty or fails to load falls
     * back to the gray user icon. An empty location shows "-". Acknowledge is hidden for "Y" and
     * shown for "N"; any other value keeps the layout default.
     */
    private void showPanicAlertDialog(String panicAlarmTriggerFrom, String reminderId, String senderPhoto, String gender, String userName, String residentAddress , String location, String dateTime, String acknowledgedFlag) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_notification_panic_alert, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final CircleImageView photoImageView = (CircleImageView) dialogView.findViewById(R.id.img_photo);
        TextView nameTextView = (TextView) dialogView.findViewById(R.id.tv_name);
        TextView currentLocationTextView = (TextView) dialogView.findViewById(R.id.tv_current_location);
        TextView residentAddressTagTextView = (TextView) dialogView.findViewById(R.id.txt_resident_address);
        TextView residentAddressTextView = (TextView) dialogView.findViewById(R.id.tv_resident_address);
        TextView dateTextView = (TextView) dialogView.findViewById(R.id.tv_panic_alarm_triggered_datetime);

        Button acknowledgeButton = (Button) dialogView.findViewById(R.id.btn_acknowledge);
        Button viewDetailsButton = (Button) dialogView.findViewById(R.id.btn_view_details);

        try {
            if(senderPhoto.equals("null") || senderPhoto.equals("")) {
                if(gender.equalsIgnoreCase("M")) {
                    photoImageView.setImageResource(R.drawable.icn_user_gray);
                } else if (gender.equalsIgnoreCase("F")) {
                    photoImageView.setImageResource(R.drawable.icn_user_gray);
                } else {
                    photoImageView.setImageResource(R.drawable.icn_user_gray);
                }
            } else {
                // loadImageSync waits for the bitmap and returns null on failure, which leads to
                // the fallback icon.
                Bitmap imageBitmap = imageLoader.loadImageSync(senderPhoto);
                if(imageBitmap != null) {
                    photoImageView.setImageBitmap(imageBitmap);
                } else {
                    if(gender.equalsIgnoreCase("M")) {
                        photoImageView.setImageResource(R.drawable.icn_user_gray);
                    } else if(gender.equalsIgnoreCase("F")) {
                        photoImageView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        photoImageView.setImageResource(R.drawable.icn_user_gray);
                    }
                }
            }
            nameTextView.setText(userName);
            if (location.equalsIgnoreCase("")) {
                currentLocationTextView.setText("-");
            } else {
                currentLocationTextView.setText(location);
            }
            residentAddressTextView.setText(residentAddress);
            dateTextView.setText(dateTime);

            //hide acknowledge button when current security staff already acknowledged
            if(acknowledgedFlag.equalsIgnoreCase("Y")) {
                acknowledgeButton.setVisibility(View.GONE);
            } else if (acknowledgedFlag.equalsIgnoreCase("N")) {
                acknowledgeButton.setVisibility(View.VISIBLE);
            }

            residentAddressTagTextView.setVisibility(View.VISIBLE);
            residentAddressTextView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            android.util.Log.e(TAG, "" + e.getMessage());
        }

        activeDialog = dialogBuilder.create();
        activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        activeDialog.show();
        acknowledgeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Marks the panic handled first. It then clears sound and pending push data, and
                // sets isVibrationEnabled to true before setAlarm("off"), because setAlarm does
                // nothing while that flag is false. After that it sends the acknowledgement and
                // closes the dialog.
                panicSettings.markHandled(panicAlarmTriggerFrom, reminderId);
                // no longer play the sound
                if (CommonUtilities.isSoundEnabled) {
                    // disabled local sound
                    CommonUtilities.isSoundEnabled = false;
                    // perform emptying the pending notification
                    CommonUtilities.pendingMessage = "";
                    CommonUtilities.pendingFragmentName = "";
                }
                // enabled vibration
                CommonUtilities.isVibrationEnabled = true;
                // turn off the local sound
                setAlarm("off");

                acknowledgePanic(reminderId);

                activeDialog.dismiss();
            }
        });
        viewDetailsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Runs the same alarm shutdown as acknowledge but does not acknowledge; it
                // restarts this activity instead.
                panicSettings.markHandled(panicAlarmTriggerFrom, reminderId);

                // no longer play the sound
                if (CommonUtilities.isSoundEnabled) {
                    // disabled local sound
                    CommonUtilities.isSoundEnabled = false;
                    // perform emptying the pending notification
                    CommonUtilities.pendingMessage = "";
                    CommonUtilities.pendingFragmentName = "";
                }
                // enabled vibration
                CommonUtilities.isVibrationEnabled = true;
                // turn off the local sound
                setAlarm("off");

                // CLEAR_TOP with caller "NotificationDialogActivity" and the panic id; onCreate
                // handles that caller by passing the id to the home fragment.
                Intent i = new Intent(SecurityHomeActivityBM.this, SecurityHomeActivityBM.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("caller", "NotificationDialogActivity");
                i.putExtra("panicid", reminderId);
                startActivity(i);

                activeDialog.dismiss();
            }
        });
    }

    //check ocr opencv library init
    private org.opencv.android.BaseLoaderCallback opencvLoader = new org.opencv.android.BaseLoaderCallback(this) {
        // Stores the OCR flags only when they are still empty. ocrIsEnabled defaults to "N";
        // ocrIsSupported becomes "Y" for status 0 and "N" for any other status. Example: a first
        // run with status 0 stores N and Y, and later calls keep those values.
        @Override
        public void onManagerConnected(int status) {
            ocrSupported = sharedPrefs.getString("ocrIsSupported", "");
            ocrEnabled = sharedPrefs.getString("ocrIsEnabled", "");
            if (ocrEnabled.equalsIgnoreCase("")) {
                sharedPrefs.edit().putString("ocrIsEnabled", "N").apply();
            }
            if (status != 0) {
                if (ocrSupported.equalsIgnoreCase("")) {
                    sharedPrefs.edit().putString("ocrIsSupported", "N").apply();
                }
            } else if (ocrSupported.equalsIgnoreCase("")) {
                sharedPrefs.edit().putString("ocrIsSupported", "Y").apply();
            }
        }
    };
}
