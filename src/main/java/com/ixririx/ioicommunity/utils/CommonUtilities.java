/*
 * Shared static helpers and state for the app's screens: network and device checks, the single
 * progress dialog, several non-cancelable message dialogs, date and time conversions between
 * server and display formats, hex and MD5 helpers, and timers for task timeouts and adverts.
 * Advert state flows through advertisementStateList: updateAdvertisementState creates and toggles
 * its per-screen entries, closeFragment marks them closed, isFragmentClosed reads them, and
 * startPollingTimer resets them all after fifteen minutes. Some helpers read state that callers
 * must set first: addKeyboardVisibilityListener uses bottomNavigation, getCurrentHomeActivity uses
 * homeActivityName, and notificationSettings stays empty until initNotificationSettings fills it.
 * Every member is static, so all screens share one copy, and the dialog, timer and view helpers
 * work on UI objects and belong on the main thread. The short methods at the end forward to the
 * members above under other names.
 */
package com.ixririx.ioicommunity.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.MoreMenuAdapter;
import app.tree.NodeData;
import app.tree.NodeLabel;
import app.tree.TreeAdapter;
import app.visitor.NotificationFragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.LoginActivity;
import com.ixririx.ioicommunity.activity.SplashScreenActivity;
import com.ixririx.ioicommunity.activity.ViewAdvertisementActivity;
import com.ixririx.ioicommunity.helper.NotificationItem;
import com.wang.avi.AVLoadingIndicatorView;

import lib.crypto.text.codec.StringCodec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class CommonUtilities {

    /**
     * The one progress dialog shared by every screen; showProgressDialog replaces it when the
     * caller's context differs by reference, and dismissProgressDialog closes whichever one is
     * current.
     */
    private static ProgressDialog progressDialog;
    /**
     * Holds only the most recent timer started by cancelTaskAfterTimeout, so cancelTimer can stop
     * that one and no earlier one.
     */
    private static CountDownTimer taskTimeoutTimer;
    /**
     * pollingTimer is the fifteen-minute timer from startPollingTimer; advertisementPollTimer is
     * the one-second timer that startAdvertisementPolling restarts from its own onFinish, which
     * restarts whatever this field holds at that moment.
     */
    public static CountDownTimer pollingTimer, advertisementPollTimer;

    public static Boolean isLoggedInFlag;
    /**
     * homeActivityName is read by getCurrentHomeActivity and must be set before that method is
     * called.
     */
    public static String lastNotificationId, dateTimeFormatPattern, lastSelectedDate, homeActivityName, lastSelectedTime, residentRoleCode;
    /**
     * Set by showModuleSettingDialog to the dialog it last built, and dismissed from that dialog's
     * OK button through this field.
     */
    public static AlertDialog updateSettingDialog;
    public static boolean isFinishOnDialogClose = false;
    /**
     * isAdvertisementAllowed starts true and is set again when startPollingTimer's timer ends;
     * isSettingsUpdating is cleared when a MODULE_SETTING dialog is confirmed.
     */
    public static boolean isSettingsUpdating, isDialogShowing, isSessionActive, isAdvertisementAllowed = true, statusFlag, isAdminDialogShown;
    public static List<NodeData> advertisementList = new ArrayList<>();
    public static HashMap<String, List<NodeLabel>> advertisementsByFragment = new HashMap<>();
    public static List<NodeData> pendingAdvertisementList = new ArrayList<>();
    public static HashMap<String, List<NodeData>> pendingAdvertisementsByFragment = new HashMap<>();
    /**
     * Per-screen advert state: each map holds the keys fragmentName, allowAdvertise and isClosed,
     * with the flags stored as the strings "true" and "false". Entries are added by
     * updateAdvertisementState and matched by fragment name ignoring case.
     */
    public static ArrayList<HashMap<String, String>> advertisementStateList = new ArrayList<>();

    /**
     * Must be set by the home screen before addKeyboardVisibilityListener's callback runs, since
     * that callback shows and hides it without a null check.
     */
    public static AHBottomNavigation bottomNavigation;
    public static NotificationFragment.NotificationAdapter moduleListener;
    public static TreeAdapter advertisementDatabase;
    public static MoreMenuAdapter advertisementRepository;
    /**
     * isAdvertisementShown is cleared when the fifteen minutes of startPollingTimer end.
     */
    public static boolean isAdvertisementShown = false, isAdvertisementReady = true;
    public static String lastFragmentName = "";
    public static int modeOne = 1, modeTwo = 2, modeFour = 4;

    //supported file extensions of uploaded files by type
    public static final String[] imageExtensions = {".jpg", ".jpeg", ".png", ".pneg"};
    public static final String[] videoExtensions = {".mp4", ".mov", ".flv", ".wmv", ".avi"};
    public static final String[] documentExtensions = {".doc", ".docx", ".ppt", ".pptx", ".pdf", ".xls", ".xlsx"};

    public static boolean isFormatChecked = false;

    public static HashMap<String, StoreTracker> adLayoutMap = new HashMap<>();
    public static HashMap<String, ModuleAccess> adViewMap = new HashMap<>();
    public static HashMap<String, ModulePermission> adPolicyMap = new HashMap<>();
    // Other names the screens read the policy map by; the same map, never replaced.
    public static final HashMap<String, ModulePermission> accessRights = adPolicyMap, modulePermissions = adPolicyMap;
    public static boolean isAdLoading = false;

    //DO NOT MODIFY ANYTHING IN THIS SECTION
    public static String gcmApiKey = "YOUR_FCM_SERVER_KEY";
    public static String urlShortenerUrl = "https://www.googleapis.com/urlshortener/v1/url?key=" + gcmApiKey;

    /* url server or test server */
    public static String appServerUrl  = "https://app.portal.example";
    public static String websiteUrl = "https://www.portal.example";
    public static String adhubUrl = "https://www.promo.example";
    public static String merchantUrl = "https://store.shop.example";

    public static String appTag = "PORTAL";
    public static boolean isDebugMode = false;

    public static int retryCount = 0;

    public static boolean isNotificationEnabled = true;
    public static boolean isSoundEnabled = false;
    public static String pendingFragmentName = "", pendingMessage = "";
    public static boolean isVibrationEnabled = true;
    public static ArrayList<NotificationItem> notificationList = new ArrayList<>();
    /**
     * Maps a notification type to "Y" or "N"; initNotificationSettings fills in the defaults.
     */
    public static HashMap<String, String> notificationSettings = new HashMap<>();

    public static String visitorRoleCode = "10001";
    public static String ownerRoleCode = "10004";
    public static boolean isWebViewOpen = false;

    public static boolean isMenuOpen = false;

    public static boolean isLoadingVisible = false;

    public static boolean isAdvertisementEnabled = false;

    // Set when contact access is granted, when the bottom banner advert is switched on and when the
    // profile screen has loaded; nothing reads them yet.
    public static boolean contactPermissionGranted, bottomBannerEnabled, profileLoaded;

    /**
     * Send broadcast intent
     */
    public static void sendDisplayMessageBroadcast(Context context, String message) {
        // Receivers registered for this action also get the broadcasts from
        // sendNotificationBroadcast, which uses the same action with other extras. A receiver has
        // to tell the two apart by the extras present: "message" here, or title and the other keys
        // there.
        Intent intent = new Intent("com.ixririx.ioicommunity.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Dismisses the progress dialog.
     *
     * @see CommonUtilities#showProgressDialog
     */
    public static void dismissProgressDialog() {
        // Does nothing when no dialog was ever created. Dismissing a dialog that is already hidden
        // has no effect on the platform.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Check if network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        // All four NetworkInfo checks must pass. A missing ConnectivityManager or no active
        // network gives false. getActiveNetworkInfo describes only the network the system
        // currently routes through.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.isAvailable()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Set the orientation of the specified activity based on the screen size.
     *
     * @param context The activity.
     */
    public static void setOrientationByScreenSize(Context context) {

        // context must be an Activity, since it is cast to one here and below; any other Context
        // throws ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();

        // Get the screen size.
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Pixel counts divided by dots per inch give inches. For example, 1080 by 1920 px at 400
        // dpi is 2.7 by 4.8 inches, a diagonal of about 5.5, so the device takes the
        // smaller-device branch and the sensor is ignored.
        float yInches = dm.heightPixels / dm.ydpi;
        float xInches = dm.widthPixels / dm.xdpi;

        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

        // Determine the orientation for smart phone and tablet
        if (diagonalInches >= 6.5) {
            // Display devices of 6.5 inches and above in portrait.
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //Smaller devices ignore the orientation sensor
            setScreenOrientation(((Activity) context), false);
        }
    }

    /**
     * Shows a busy/progress indicator.
     *
     * @param context Current activity.
     */
    public static void showProgressDialog(Context context, String message) {

        // If the progress dialog is not yet created, or is meant to be displayed for a different activity, recreate it.
        if (progressDialog == null || progressDialog.getContext() != context)
            progressDialog = new ProgressDialog(context);

        // Not cancelable, so the back key cannot close it and only dismissProgressDialog does. The
        // transparent window background lets only the custom layout show.
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        // The layout is set after show() because ProgressDialog builds its own content when it is
        // first shown, and that would replace a view set earlier.
        progressDialog.setContentView(R.layout.loading_indicator_view);


    }

    /**
     * Decides from build properties: true when the fingerprint contains "generic", the brand
     * equals it ignoring case, or the manufacturer contains "Genymotion"; a device matching none
     * of these gives false.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.contains("generic")
                || Build.BRAND.equalsIgnoreCase("generic")
                || Build.MANUFACTURER.contains("Genymotion");
    }

    public static boolean isDeviceCheckPassed() {

        isEmulator();

        return true;
    }

    /**
     * Get MD5 of a string
     */
    public static String md5Hex(String message) {
        // Digests the string's bytes in the platform default charset and returns 32 lowercase hex
        // characters, or null if the runtime has no MD5 provider. A null message throws
        // NullPointerException, which the catch below does not handle.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(message.getBytes());
            StringBuilder h = new StringBuilder();
            for (byte b1 : b) {
                int u = b1 & 255;
                // Masking gives 0..255, and OR with 256 forces a three-digit hex string whose
                // first digit is dropped, so small values keep a leading zero. For example, 10
                // becomes 0x10a and gives "0a", and -1 becomes 255, then "1ff", and gives "ff".
                h.append(Integer.toHexString(256 | u).substring(1, 3));
            }
            return h.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d("Portal GCM", "MD5 Error:" + e);
        }
        return null;
    }

    /**
     * Sets the four address fields back to the values they start with. Code that reads the fields
     * afterwards sees the change; strings already built from them elsewhere keep what they had.
     */
    public static void useProductionServers() {
        appServerUrl  = "https://app.portal.example";
        websiteUrl = "https://www.portal.example";
        adhubUrl = "https://www.promo.example";
        merchantUrl = "https://store.shop.example";
    }

    /**
     * Points the app and website addresses at the test host and leaves the advert and store
     * addresses as in production. Call it before any request builds its address from these fields.
     */
    public static void useTestServers() {
        appServerUrl  = "https://test.portal.example";
        websiteUrl = "https://test.portal.example";
        adhubUrl = "https://www.promo.example";
        merchantUrl = "https://store.shop.example";
    }

    public static String encryptString(String string) {

        return StringCodec.encode(string);
    }

    public static String decryptString(String string) {

        return StringCodec.encode(string);
    }

    public static String decryptStringAlt(String str) {

        return StringCodec.decode(str);
    }

    /**
     * Maps an upper-case hex digit to 0..15 by its position in the digit string. indexOf gives -1
     * for any other character, including lower-case letters, which is why the caller upper-cases
     * first.
     */
    private static byte hexCharToByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    /**
     * Returns null for null or empty input. Input of odd length gets a 0 inserted before its last
     * digit, so "ABC" becomes "AB0C" and yields the two bytes 0xAB and 0x0C. Case is ignored
     * because the string is upper-cased first.
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        if (s.length() % 2 != 0) {
            s = s.substring(0, s.length() - 1) + "0" + s.substring(s.length() - 1, s.length());
        }
        s = s.toUpperCase();
        int len = s.length();
        int size = len / 2;
        byte[] ss = new byte[size];
        char[] chars = s.toCharArray();

        for (int i = 0; i < size; i++) {
            // Each pair of digits makes one byte: the first is shifted into the high four bits and
            // the second is OR-ed into the low four. For example, "7F" gives 0x70 | 0x0F = 0x7F.
            int pos = i * 2;
            ss[i] = (byte) (hexCharToByte(chars[pos]) << 4 |
                    hexCharToByte(chars[pos + 1]));
        }
        return ss;
    }

    /**
     * Reads the first length bytes, so length must not exceed data.length or
     * ArrayIndexOutOfBoundsException follows. Each byte is masked to 0..255 and padded to two
     * digits, so 0x0A gives "0A" after the final upper-casing.
     */
    public static String bytesToHexString(byte[] data, int length) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < length; n++) {
            stmp = Integer.toHexString(data[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * Scans every entry instead of stopping at the first match, so with duplicate names one closed
     * entry is enough for true. A name with no entry gives false. Each entry must hold both keys,
     * or equalsIgnoreCase is called on null.
     */
    public static boolean isFragmentClosed(String frag) {
        boolean close = false;
        for (int i = 0; i < CommonUtilities.advertisementStateList.size(); i++) {
            if (CommonUtilities.advertisementStateList.get(i).get("fragmentName").equalsIgnoreCase(frag)) {
                if (CommonUtilities.advertisementStateList.get(i).get("isClosed").equalsIgnoreCase("true")) {
                    close = true;
                }
            }
        }
        return close;
    }

    /**
     * Matches the whole string against the platform's built-in e-mail pattern; a null email throws
     * NullPointerException.
     */
    public static boolean isValidEmail(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Needs one upper-case letter, one lower-case letter and one digit anywhere in the string,
     * checked in that order. "Passw0rd" passes and "password1" fails the first check. Length and
     * symbols are not tested.
     */
    public static boolean isStrongPassword(String password) {
        if (!password.matches(".*[A-Z].*")) // atleast 1 uppercase character
            return false;
        if (!password.matches(".*[a-z].*")) // atleast 1 lowercase character
            return false;
        if (!password.matches(".*\\d.*")) // atleast 1 digit
            return false;
        return true;
    }

    /**
     * Marks every entry whose name matches, ignoring case, as closed. A name with no entry changes
     * nothing, and isFragmentClosed keeps reporting false for it.
     */
    public static void closeFragment(String frag) {
        for (int i = 0; i < CommonUtilities.advertisementStateList.size(); i++) {
            if (CommonUtilities.advertisementStateList.get(i).get("fragmentName").equalsIgnoreCase(frag)) {
                CommonUtilities.advertisementStateList.get(i).put("isClosed", "true");
            }
        }
    }

    /**
     * To change the first character of the string to capital and the rest to lower case
     */

    public static String capitalizeFirst(String string) {
        // Lower-cases everything, then upper-cases the first character, so "hELLO wORLD" gives
        // "Hello world". An empty string makes substring throw; the exception is caught and ""
        // comes back. Null is caught the same way and returned as null.
        try {
            string = string.toLowerCase();
            string = string.substring(0, 1).toUpperCase() + string.substring(1);
        } catch (Exception e) {
            Log.e("Error", "Error" + e.getMessage());
        }
        return string;
    }

    /**
     * Format date from Standard to dd-MMM-yyyy
     */

    public static String formatDateDayMonthYear(String dateString) {
        // Turns "2015-08-09" into "09-Aug-2015". Text that does not parse is logged and null is
        // returned. The parser is lenient, so "2015-13-01" rolls over to "01-Jan-2016".
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String formattedDate = null;
        try {
            formattedDate = outputFormat.format(inputFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Format time from Standard to hh:mm a
     *
     * @return 10:00 AM
     */

    public static String formatTime12Hour(String dateString) {
        // Turns a 24-hour time such as "14:05:00" into "02:05 PM"; text that does not parse gives
        // null.
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String formattedDate = null;
        try {
            formattedDate = outputFormat.format(inputFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Start broadcast intent from outside a broadcast receiver component
     * (activity, fragment, etc)
     */
    public static void sendNotificationBroadcast(Context context, String title,
                                                 String content, String type, String typeid, String profileids, String notificationid) {
        // Uses the same action as sendDisplayMessageBroadcast. Any of the six values may be null
        // and is then sent as a null string extra.
        Intent intent = new Intent("com.ixririx.ioicommunity.DISPLAY_MESSAGE");
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("type", type);
        intent.putExtra("typeid", typeid);
        intent.putExtra("profileids", profileids);
        intent.putExtra("notificationid", notificationid);
        context.sendBroadcast(intent);
    }

    /**
     * Convert hex to ascii
     */
    public static String hexToAscii(String hexStr) {

        // Reads two hex digits at a time and appends the character with that code, so "48690A"
        // gives "Hi" followed by a line feed. With an odd length the loop bound skips the last
        // digit. A pair that is not hex throws NumberFormatException.
        StringBuilder output = new StringBuilder();
        StringBuilder decOutput = new StringBuilder();
        for (int i = 0; i < hexStr.length() - 1; i += 2) {
            String str = hexStr.substring(i, i + 2);
            int decValue = Integer.parseInt(str, 16);
            output.append((char) decValue);
            decOutput.append(decValue);
        }

        return output.toString();
    }

    /**
     * Runs for 900000 ms, fifteen minutes, and logs each second. When it ends it clears
     * isAdvertisementShown and reopens every advert entry through updateAdvertisementState in
     * "all" mode. That mode returns true, so adverts become allowed again. In that mode
     * fragmentName is only logged.
     */
    public static void startPollingTimer(final String fragmentName) {
        pollingTimer = new CountDownTimer(900000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("commFrag", "seconds remaining: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                Log.d("commFrag", "done!");
                isAdvertisementShown = false;
                isAdvertisementAllowed = updateAdvertisementState(fragmentName, "all", false);
            }
        }.start();
    }

    /**
     * Convert date format from Standard to dd MMM yyyy,  hh:mm a format with Uppercase
     * Sample: 09 AUG 2015,  11:00 AM
     */
    public static String formatDateTimeUpper(String dateStr) {
        // Turns "2015-08-09 11:00:00" into "09 AUG 2015,  11:00 AM", with two spaces after the
        // comma and the month and marker in upper case. The hour field takes 12-hour values. Text
        // that does not parse gives null.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy,  hh:mm a", Locale.ENGLISH);

        String formattedDate = null;
        try {
            if (dateStr != "null") {
                formattedDate = outputFormat.format(inputFormat.parse(dateStr));
                formattedDate = formattedDate.toUpperCase();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Convert date format from Standard to dd MMM yyyy, hh:mm a format with Sentence Case
     * Sample: 09 Aug 2015, 11:00 AM
     */
    public static String formatDateTimeMixed(String dateStr) {
        // Same conversion as formatDateTimeUpper, but with one space after the comma and the case
        // left as formatted, for example "09 Aug 2015, 11:00 AM".
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        String formattedDate = null;
        try {
            if (dateStr != "null") {
                formattedDate = outputFormat.format(inputFormat.parse(dateStr));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Convert daytime format from Standard to relative date time format
     */
    public static String getRelativeDateTime(Context context, String dateStr) {
        // Expects "yyyy-MM-dd HH:mm:ss". If parsing fails, datetime stays 0, the epoch, while
        // parsedDate keeps the time of the call, and both are used below.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        Date parsedDate = new Date();
        long datetime = 0;
        try {
            parsedDate = inputFormat.parse(dateStr);
            datetime = parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String s = null;
        // Before KitKat the label is built by hand. From KitKat on, the platform's relative string
        // is used and its English words are swapped for the app's strings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            Date endDate = Calendar.getInstance().getTime();
            int year1 = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(endDate));

            long diff = endDate.getTime() - datetime;
            // Counts whole 24-hour spans and truncates them. 30 hours ago gives 1, shown as
            // yesterday; 20 hours ago gives 0, shown as today even when it fell on the previous
            // calendar day. A time more than a day ahead gives a negative count, which falls
            // through to the date branch.
            long diffindays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            String dateString;

            if (diffindays == 0) {
                dateString = context.getResources().getString(R.string.txt_today);
            } else if (diffindays == 1) {
                dateString = context.getResources().getString(R.string.txt_yesterday);
            } else if (diffindays >= 2 && diffindays <= 7) {
                String daysAgo = context.getResources().getString(R.string.txt_days_ago);
                // The word number in the resource text is replaced by the count, for example 3.
                dateString = daysAgo.replace("number", Long.toString(diffindays));
            } else {
                int year2 = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(parsedDate));
                if (year1 == year2) {
                    //Same year, don't display year.
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
                    dateString = outputFormat.format(parsedDate);
                } else {
                    // For other years, the date pattern chosen in the device settings is used when
                    // one is set; otherwise the locale's medium date format is used.
                    String dateFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
                    java.text.DateFormat formatString = TextUtils.isEmpty(dateFormat) ?
                            DateFormat.getMediumDateFormat(context.getApplicationContext()) :
                            new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                    dateString = formatString.format(parsedDate);
                }
            }

            SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            String timeString = formatTime.format(parsedDate);

            s = dateString + ", " + timeString;

        } else {
            // With DAY_IN_MILLIS as the minimum resolution and WEEK_IN_MILLIS as the transition,
            // the platform returns text such as "Yesterday, 11:00 AM" or "3 days ago, 11:00 AM"
            // within a week, and a plain date and time beyond that.
            s = String.valueOf(DateUtils.getRelativeDateTimeString(context, datetime, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

            // These matches expect the platform text to be in English. In other locales none of
            // them match and the system text is returned unchanged.
            if (s.contains("Today")) {
                s = s.replace("Today", context.getResources().getString(R.string.txt_today));
            } else if (s.contains("Yesterday")) {
                s = s.replace("Yesterday", context.getResources().getString(R.string.txt_yesterday));
            } else if (s.contains("days ago")) {
                // For "3 days ago, 11:00 AM", the part before the first comma is "3 days ago" and
                // its first word is "3". That part is replaced by the app's days-ago text with
                // "[number]" set to 3, and ", 11:00 AM" stays after it.
                String[] split = s.split(",");
                String dayValue = split[0];
                String[] split2 = dayValue.split(" ");
                String dayValue2 = split2[0];
                s = s.replace(split[0], context.getResources().getString(R.string.txt_days_ago)).replace("[number]", dayValue2);
            }
        }
        return s;
    }

    /**
     * Like getRelativeDateTime, but with minute resolution and no rewording, so recent times come
     * back as the platform's own text in minutes or hours. If parsing fails, datetime stays 0, the
     * epoch.
     */
    public static String getRelativeDateTimeShort(Context context, String dateStr) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        Date parsedDate = new Date();
        long datetime = 0;
        try {
            parsedDate = inputFormat.parse(dateStr);
            datetime = parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String s = String.valueOf(DateUtils.getRelativeDateTimeString(context, datetime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        return s;
    }

    /**
     * Sets the default notification settings by notification type.
     */
    public static void initNotificationSettings() {
        // put overwrites, so calling this again resets every listed type to its default, even
        // after the user changed it. Types not listed keep any value already in the map.
        notificationSettings.put("EPOLLING_CREATED", "Y");
        notificationSettings.put("EPOLLING_PUBLISHED", "Y");
        notificationSettings.put("EPOLLING_EXPIRED", "Y");
        notificationSettings.put("EPOLLING_VOTED", "Y");
        notificationSettings.put("EPOLLING_REMINDER_EXPIRED", "Y");
        notificationSettings.put("EPOLLING_REMINDER_VOTED", "Y");
        notificationSettings.put("EPOLLING_REMINDER_UNVOTED", "N");
        notificationSettings.put("EPOLLING_CANCELLED", "Y");
        notificationSettings.put("EPOLLING_EDIT", "Y");
        notificationSettings.put("REPORT", "Y");
        notificationSettings.put("EVENT", "Y");
        notificationSettings.put("EVENT_NOTICE", "Y");
        notificationSettings.put("EVENT_INQUIRY", "Y");
        notificationSettings.put("EVENT_EXPIRED", "N");
        notificationSettings.put("INVOICE", "Y");
        notificationSettings.put("INVOICE_REMINDER", "Y");
        notificationSettings.put("ANNOUNCEMENT", "Y");
        notificationSettings.put("ANNOUNCEMENT_EDIT", "Y");
        notificationSettings.put("ANNOUNCEMENT_UNPLISHED", "N");
        notificationSettings.put("FACILITY_BOOKING", "Y");
        notificationSettings.put("FACILITY_BOOKING_ADMIN", "Y");
        notificationSettings.put("PANIC", "Y");
        notificationSettings.put("PANIC_CANCEL", "Y");
        notificationSettings.put("PANIC_COMMENT", "Y");
        notificationSettings.put("PRE_REG", "Y");
        notificationSettings.put("MY_VISIT_ACCEPTED", "Y");
        notificationSettings.put("MY_VISIT_REJECTED", "Y");
        notificationSettings.put("MY_VISIT_CANCELLED", "N");
        notificationSettings.put("VISITOR_CANCELLED", "N");
        notificationSettings.put("VISITOR_CHECKIN", "Y");
        notificationSettings.put("VISITOR_CHECKOUT", "Y");
        notificationSettings.put("WALK_IN", "Y");
        notificationSettings.put("VISITATION_REMINDER_RESIDENT", "Y");
        notificationSettings.put("VISITATION_REMINDER_VISITOR", "Y");
        notificationSettings.put("INVITE_NEIGHBOUR", "Y");
        notificationSettings.put("INVITE_NEIGHBOUR_ACCEPTED", "Y");
        notificationSettings.put("INVITE_NEIGHBOUR_REJECTED", "Y");
        notificationSettings.put("INVITE_VISITOR", "Y");
        notificationSettings.put("INVITE_VISITOR_ACCEPT", "Y");
        notificationSettings.put("INVITE_VISITOR_REJECT", "Y");
        notificationSettings.put("WALKIN_SETTING", "Y");
        notificationSettings.put("RESIDENT_ROLE_OWNER", "N");
        notificationSettings.put("RESIDENT_ROLE", "N");
        notificationSettings.put("RESIDENT_APPROVAL", "N");
        notificationSettings.put("PANIC_SIRENKIT", "Y");
        notificationSettings.put("PANIC_CANCEL_SIRENKIT", "Y");
        notificationSettings.put("EMY_NEIGHBOUR", "Y");
        notificationSettings.put("ACC_STATEMENT", "Y");
        notificationSettings.put("DEFECT_REPORT_RESIDENT", "Y");
        notificationSettings.put("DEFECT_REPORT_ADMIN", "Y");
        notificationSettings.put("DEFECT_REPORT_RATING", "Y");
        notificationSettings.put("DEFECT_REPORT_REMINDER", "Y");
    }

    /**
     * Convert daytime format from dd MMM yyyy, hh:mm a to relative date time format
     */
    public static String getRelativeDateTimeFromDisplayFormat(Context context, String dateStr) {
        // Reads the "dd MMM yyyy, hh:mm a" text that formatDateTimeMixed and
        // getCurrentDateTimeString produce, so a date already shown to the user can be turned back
        // into a relative label. The steps after parsing match getRelativeDateTime.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);

        Date parsedDate = new Date();
        long datetime = 0;
        try {
            parsedDate = inputFormat.parse(dateStr);
            datetime = parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String s = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            Date endDate = Calendar.getInstance().getTime();
            int year1 = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(endDate));

            long diff = endDate.getTime() - datetime;
            // Counts whole days and truncates, as in getRelativeDateTime, so 47 hours gives 1.
            long diffindays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            String dateString;

            if (diffindays == 0) {
                dateString = context.getResources().getString(R.string.txt_today);
            } else if (diffindays == 1) {
                dateString = context.getResources().getString(R.string.txt_yesterday);
            } else if (diffindays >= 2 && diffindays <= 7) {
                String daysAgo = context.getResources().getString(R.string.txt_days_ago);
                dateString = daysAgo.replace("number", Long.toString(diffindays));
            } else {
                int year2 = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(parsedDate));
                if (year1 == year2) {
                    //Same year, don't display year.
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
                    dateString = outputFormat.format(parsedDate);
                } else {
                    String dateFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
                    java.text.DateFormat formatString = TextUtils.isEmpty(dateFormat) ?
                            DateFormat.getMediumDateFormat(context.getApplicationContext()) :
                            new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                    dateString = formatString.format(parsedDate);
                }
            }

            SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            String timeString = formatTime.format(parsedDate);

            s = dateString + ", " + timeString;

        } else {
            s = String.valueOf(DateUtils.getRelativeDateTimeString(context, datetime, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

            if (s.contains("Today")) {
                s = s.replace("Today", context.getResources().getString(R.string.txt_today));
            } else if (s.contains("Yesterday")) {
                s = s.replace("Yesterday", context.getResources().getString(R.string.txt_yesterday));
            } else if (s.contains("days ago")) {
                // Same split as in getRelativeDateTime: the first word before the comma is the
                // count that replaces "[number]".
                String[] split = s.split(",");
                String dayValue = split[0];
                String[] split2 = dayValue.split(" ");
                String dayValue2 = split2[0];
                s = s.replace(split[0], context.getResources().getString(R.string.txt_days_ago)).replace("[number]", dayValue2);
            }
        }
        return s;
    }

    /**
     * Shows a non-cancelable dialog with the dashboard icon and the given text as its message. The
     * back key cannot close it, so OK is the only way out. When isFinish is true, the calling
     * activity finishes after the dialog closes.
     */
    public static void showCommonDialog(final Activity activity, String title, final boolean isFinish) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View promptView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView2 = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) promptView.findViewById(R.id.img_icon);
        try {
            imageView.setImageResource(R.drawable.icn_dashboard_ineighbour);
            textView2.setText(title);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }
        final AlertDialog dialog = alertBuilder.create();
        // The transparent window lets the inflated layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener is set after show() and still catches the first click, because clicks are
        // delivered on the main thread only after this method returns.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Picks the running screen by the name stored in homeActivityName. The match is
     * case-sensitive, and any other name falls back to the resident home. A null name throws
     * NullPointerException in the switch.
     */
    public static Context getCurrentHomeActivity() {

        Context context;

        switch (homeActivityName) {
            case "CommitteeHomeActivityBM":
                context = CommitteeHomeActivityBM.getAppContext();
                break;
            case "ResidenceHomeActivityBM":
                context = ResidenceHomeActivityBM.getInstance();
                break;
            case "SecurityHomeActivityBM":
                context = SecurityHomeActivityBM.getAppContext();
                break;
            case "VisitorMemberHomeActivityBM":
                context = VisitorMemberHomeActivityBM.getAppContext();
                break;
            case "IAmVisitorHomeActivityBM":
                context = IAmVisitorHomeActivityBM.getHomeContext();
                break;
            case "SplashScreen":
                context = SplashScreenActivity.getInstance();
                break;
            case "LoginActivity":
                context = LoginActivity.getInstance();
                break;
            default:
                context = ResidenceHomeActivityBM.getInstance();
        }

        return context;

    }

    /**
     * Parses and formats with the same pattern, which makes the text uniform. For example, "9 Aug
     * 2015, 9:05 AM" comes back as "09 Aug 2015, 09:05 AM".
     */
    public static String formatDateTimeSame(String dateStr) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        String formattedDate = null;
        try {
            if (dateStr != "null") {
                formattedDate = outputFormat.format(inputFormat.parse(dateStr));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Reads the system display metrics, so no Context is needed; the width is in pixels for the
     * current orientation.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Behaves like showCommonDialog, but fills the separate title and message fields of the
     * dialog_common3 layout.
     */
    public static void showCommonDialogTwoLines(final Activity activity, String title, String msg, final boolean isFinish) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View promptView = inflater.inflate(R.layout.dialog_common3, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView2 = (TextView) promptView.findViewById(R.id.tv_msg);
        TextView textView3 = (TextView) promptView.findViewById(R.id.tv_title);
        try {
            textView3.setText(title);
            textView2.setText(msg);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }
        final AlertDialog dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Uses the caller's icon, and on Lollipop and later also applies the common_dialog backgrounds
     * to the layout and the button. OK only closes the dialog; it never finishes the activity.
     */
    public static void showCommonDialogWithIcon(Activity activity, String title, int iconResId) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View promptView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView2 = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) promptView.findViewById(R.id.img_icon);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            imageView.setImageResource(iconResId);
            textView2.setText(title);
        } catch (Exception e) {
            Log.e("CommonUtilities", "" + e.getMessage());
        }
        final AlertDialog dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Pairs with startLoadingIndicator. Both act on the indicator view passed in, not on the
     * shared progress dialog.
     */
    public static void stopLoadingIndicator(AVLoadingIndicatorView loadingIndicator) {
        loadingIndicator.hide();
    }

    /**
     * After 25 seconds, cancels the task with interruption if it is still pending or running; a
     * task that has already finished is left alone. A second call replaces the stored timer, so
     * cancelTimer can then stop only the newer one while the older one still fires.
     */
    public static void cancelTaskAfterTimeout(final AsyncTask task) {
        taskTimeoutTimer = new CountDownTimer(25000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d("Portal GCM", "ticking " + millisUntilFinished);
            }

            public void onFinish() {
                if (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                    Log.d("Portal GCM", "Task is cancelled.");
                }
            }
        }.start();
    }

    /**
     * Same non-cancelable dialog as showCommonDialog, but with the fixed no-access message and the
     * layout's own icon.
     */
    public static void showNoModuleAccessDialog(final Activity activity, final boolean isFinish) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View promptView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView2 = (TextView) promptView.findViewById(R.id.tv_msg);
        try {
            String msg = activity.getResources().getString(R.string.txt_not_allow_access_module_msg);
            textView2.setText(msg);
        } catch (Exception e) {
            Log.e("commfrag", "" + e.getMessage());
        }
        final AlertDialog dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Formats the current time, for example "09 Aug 2015, 11:00 AM". The replacements below raise
     * a lower-case marker if one appears. No English month abbreviation contains am or pm, so the
     * month text is never touched.
     */
    public static String getCurrentDateTimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        Date now = new Date();
        String strDate = "";
        try {
            strDate = sdf.format(now);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (strDate.contains("am")) {
            strDate = strDate.replace("am", "AM");
        }

        if (strDate.contains("pm")) {
            strDate = strDate.replace("pm", "PM");
        }

        return strDate;
    }

    /**
     * Set the orientation of the screen to follow the device orientation sensor
     * or to ignore the sensor.
     *
     * @param sensorOrientation
     */
    public static void setScreenOrientation(final Activity activity, Boolean sensorOrientation) {

        // A null Boolean throws NullPointerException when it is unboxed here.
        if (sensorOrientation) {
            //Follow the orientation sensor
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            //Ignore the orientation sensor
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Returns the application version name, or an empty string if it cannot be found.
     *
     * @param context The activity.
     */
    public static String getAppVersionName(Context context) {
        // Returns "" when the package lookup fails, so that failure gives an empty string rather
        // than an exception.
        PackageManager pm = context.getPackageManager();
        String version = "";

        try {
            // Get the application version.
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Draws each character uniformly from the 62 digits and letters, with a new Random for each
     * call. Length 0 gives "", and a negative length makes the StringBuilder constructor throw.
     */
    public static String generateRandomAlphanumeric(int characterLength) {
        String characters =
                "0123456789" +
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "abcdefghijklmnopqrstuvwxyz";

        StringBuilder randomString = new StringBuilder(characterLength);
        Random r = new Random();
        for (int i = 0; i < characterLength; i++) {
            randomString.append(characters.charAt(r.nextInt(62)));
        }

        return randomString.toString();
    }

    /**
     * Prepends zeros one at a time until the length is reached, so ("42", 5) gives "00042". Input
     * that is already that long or longer comes back unchanged, and null becomes the text "null"
     * before padding.
     */
    public static String padLeftWithZeros(String inputString, int length) {
        String outputString = inputString + "";
        while (outputString.length() < length) {
            outputString = '0' + outputString;
        }
        return outputString;
    }

    /**
     * The result takes bmp1's size and config. bmp1 is drawn at the origin and bmp2 is centred on
     * it, so a 100 by 100 base and a 40 by 20 overlay put the overlay's corner at (30, 40). A
     * larger overlay gets negative offsets and is clipped at the edges.
     */
    public static Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        int widthCenterBm1 = bmp1.getWidth();
        int heightCenterBm1 = bmp1.getHeight();
        canvas.drawBitmap(bmp2, (widthCenterBm1 - bmp2.getWidth()) * 0.5f, (heightCenterBm1 - bmp2.getHeight()) * 0.5f, null);
        return bmOverlay;
    }

    /**
     * Format a date (yyyy-MM-dd) as dd MMM yyyy in upper case to be displayed to users.
     */
    public static String formatDateUpper(String dateStr) {
        // For example, "2015-08-09" becomes "09 AUG 2015"; text that does not parse gives null.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        String formattedDate = null;
        try {
            formattedDate = outputFormat.format(inputFormat.parse(dateStr));
            formattedDate = formattedDate.toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Executes the task on the thread pool executor where available.
     */
    @TargetApi(11)
    public static void executeAsyncTask(AsyncTask<Void, Void, Boolean> asyncTask) {
        // From Honeycomb on, plain execute() runs tasks one after another on a single background
        // thread. The thread pool lets this task run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        else
            asyncTask.execute(new Void[0]);
    }

    public static void startLoadingIndicator(AVLoadingIndicatorView loadingIndicator) {
        loadingIndicator.show();
    }

    /**
     * Adds a layout listener to the view so that we can monitor the visibility of the soft keyboard.
     *
     * @param view This should be the top level view of the current activity.
     */
    public static void addKeyboardVisibilityListener(final View view) {

        // Each call adds another listener and none is removed, so call this once per view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);

                // The root view's height and the visible frame's bottom edge are both in window
                // pixels, so their difference is the strip covered by the keyboard or system
                // buttons.
                int screenHeight = view.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d("Portal GCM", "keypadHeight = " + keypadHeight);

                // The keyboard counts as open when the covered strip is more than 15% of the root
                // height. On a 2000 px root, 800 px hides the bar, while 300 px equals the limit
                // and shows it.
                if (keypadHeight > screenHeight * 0.15) {
                    // 0.15 ratio is perhaps enough to determine keypad height.

                    // keyboard is opened
                    bottomNavigation.setVisibility(View.GONE);

                } else {
                    // keyboard is closed
                    bottomNavigation.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * General form of the date helpers above: both patterns use the English locale, and text that
     * does not parse gives null.
     */
    public static String formatDateWithPatterns(String inputPattern, String outputPattern, String dateStr) {
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.ENGLISH);

        String formattedDate = null;
        try {
            if (dateStr != "null") {
                formattedDate = outputFormat.format(inputFormat.parse(dateStr));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The activity must be the home class that matches the role, since it is cast without a check
     * and a mismatch throws ClassCastException. Roles are compared ignoring case, so "secguard"
     * resets the security home's tab. Null, empty or unknown roles go to the I-am-visitor home.
     */
    public static void navigateToHomeByRole(Activity activity, String roleCode) {
        if (roleCode == null || roleCode.isEmpty()) {
            ((IAmVisitorHomeActivityBM) activity).resetPreviousTab();
        } else {
            if (roleCode.equalsIgnoreCase("RESIDENT") || roleCode.equalsIgnoreCase("RESIDENTOWNER")) {
                ((ResidenceHomeActivityBM) activity).resetSelectedTab();
            } else if (roleCode.equalsIgnoreCase("STAFF") || roleCode.equalsIgnoreCase("OWNER")) {
                ((CommitteeHomeActivityBM) activity).resetTabIndex();
            } else if (roleCode.equalsIgnoreCase("SECADMIN") || roleCode.equalsIgnoreCase("SECGUARD") || roleCode.equalsIgnoreCase("SECGUARDHS")) {
                ((SecurityHomeActivityBM) activity).resetCurrentTab();
            } else if (roleCode.equalsIgnoreCase("VISITOR")) {
                ((VisitorMemberHomeActivityBM) activity).resetCurrentTab();
            } else {
                ((IAmVisitorHomeActivityBM) activity).resetPreviousTab();
            }
        }
    }

    /**
     * Stops only the timer from the latest cancelTaskAfterTimeout call; with none started, it does
     * nothing.
     */
    public static void cancelTimer() {
        if (taskTimeoutTimer != null) {
            Log.d("Portal GCM", "cancel timer");
            taskTimeoutTimer.cancel();
        }
    }

    /**
     * Checks the task every second. While the task is not FINISHED, the timer restarts itself
     * through advertisementPollTimer, with no limit on the number of rounds. Once the task has
     * finished, the link and type are read from loader, and only the POPUPFULLSCREEN display type
     * opens the advert screen; other types end the polling without showing anything.
     */
    public static void startAdvertisementPolling(final AsyncTask task, final AdLoader loader, final Activity activity, final String displayType, final String fragmentName) {
        advertisementPollTimer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("commFrag", "seconds remaininggg: " + millisUntilFinished / 1000);
            }

            public void onFinish() {

                Log.d("commFrag", "Task status: " + task.getStatus());
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    Log.d("commFrag", "Task is finished.");
                    advertisementPollTimer.start();
                } else {
                    String adLink = loader.getAdLink();
                    String adType = loader.getAdType();
                    if (displayType.equalsIgnoreCase("POPUPFULLSCREEN")) {
                        openAdvertisementActivity(activity, adLink, adType, fragmentName);
                    }
                }
            }
        }.start();
    }

    /**
     * The receiving screen reads the three extras by these keys. The same fade animation is used
     * for entering and leaving.
     */
    public static void openAdvertisementActivity(Activity activity, String adLink, String adType, String frag) {
        Intent intent = new Intent(activity, ViewAdvertisementActivity.class);
        intent.putExtra("advertisement_link", adLink);
        intent.putExtra("advertisement_type", adType);
        intent.putExtra("advertisement_frag", frag);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fadein2, R.anim.fadein2);
    }

    /**
     * In "single" mode the last entry whose name matches is used. If one exists, allow true stores
     * "false" and returns false, and allow false stores "true" and returns true. With no match, a
     * new entry starts allowed and open, and true is returned. Any other mode reopens and allows
     * every entry and returns true, even on an empty list.
     */
    public static boolean updateAdvertisementState(String fragmentName, String mode, boolean allow) {

        boolean hasAdvertisement = false;
        Log.d("commFrag", "fragmentName: " + fragmentName);
        Log.d("commFrag", "allowadvlist: " + CommonUtilities.advertisementStateList);
        if (mode.equalsIgnoreCase("single")) {
            if (CommonUtilities.advertisementStateList.size() > 0) {
                boolean isThere = false;
                int index = 0;
                for (int i = 0; i < CommonUtilities.advertisementStateList.size(); i++) {
                    if (CommonUtilities.advertisementStateList.get(i).get("fragmentName").equalsIgnoreCase(fragmentName)) {
                        isThere = true;
                        // There is no break, so with duplicate names the last match is the one
                        // updated.
                        index = i;
                    }
                }
                if (isThere) {
                    if (allow) {
                        CommonUtilities.advertisementStateList.get(index).put("allowAdvertise", "false");

                    } else {
                        CommonUtilities.advertisementStateList.get(index).put("allowAdvertise", "true");
                        hasAdvertisement = true;
                    }
                } else {
                    // For example, with one entry named "Home", calling ("home", "single", true)
                    // matches it ignoring case, stores "false" and returns false. Calling
                    // ("Events", "single", false) adds an Events entry and returns true.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("fragmentName", fragmentName);
                    map.put("allowAdvertise", "true");
                    map.put("isClosed", "false");
                    CommonUtilities.advertisementStateList.add(map);
                    hasAdvertisement = true;
                }
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("fragmentName", fragmentName);
                map.put("allowAdvertise", "true");
                map.put("isClosed", "false");
                CommonUtilities.advertisementStateList.add(map);
                hasAdvertisement = true;
            }

        } else {

            for (int i = 0; i < CommonUtilities.advertisementStateList.size(); i++) {
                CommonUtilities.advertisementStateList.get(i).put("allowAdvertise", "true");
                CommonUtilities.advertisementStateList.get(i).put("isClosed", "false");
            }
            hasAdvertisement = true;
        }

        Log.d("commFrag", "2allowadvlist: " + CommonUtilities.advertisementStateList);
        return hasAdvertisement;
    }

    /**
     * Same dialog as showNoModuleAccessDialog, but with the admin-not-allowed message.
     */
    public static void showCommonDialogAdminNotAllowed(final Activity activity, final boolean isFinish) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View promptView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView2 = (TextView) promptView.findViewById(R.id.tv_msg);
        try {
            String msg = activity.getResources().getString(R.string.txt_admin_not_allow_access_msg);
            textView2.setText(msg);
        } catch (Exception e) {
            Log.e("commfrag", "" + e.getMessage());
        }
        final AlertDialog dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Reads the ANDROID_ID value from the secure settings. On Android 8 and later this value
     * differs per app signing key and per user.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts the logout request for username first, then clears the local account settings. The
     * activity finishes before logoutUser is called; the session is built on the application
     * context, so it does not depend on the finished activity. None of these steps waits for the
     * logout task.
     */
    public static void logoutAndCleanup(String username, Activity activity) {

        new AlertDialogManager.LogoutTask(username).execute();

        SplashScreenActivity.forceLogout = false;

        AccountSettingManager manager = new AccountSettingManager(activity);
        manager.clearAll();

        SessionManager session = new SessionManager(activity.getApplicationContext());

        activity.finish();

        session.logoutUser();
    }

    /**
     * Matches by substring rather than suffix, ignoring case, so "photo.JPG" and "photo.jpg.txt"
     * both count as images. The type must be image, video or document in any case; any other type
     * is logged and gives false.
     */
    public static boolean isSupportedFormat(String fileName, String fileType) {

        if (fileType.toLowerCase().equalsIgnoreCase("image")) {
            for (int i = 0; i < imageExtensions.length; i++) {
                if (fileName.toLowerCase().contains(imageExtensions[i])) {
                    return true;
                }
            }
        } else if (fileType.toLowerCase().equalsIgnoreCase("video")) {
            for (int i = 0; i < videoExtensions.length; i++) {
                if (fileName.toLowerCase().contains(videoExtensions[i])) {
                    return true;
                }
            }
        } else if (fileType.toLowerCase().equalsIgnoreCase("document")) {
            for (int i = 0; i < documentExtensions.length; i++) {
                if (fileName.toLowerCase().contains(documentExtensions[i])) {
                    return true;
                }
            }
        } else {
            Log.d("CommonUtilities: ", "isSupportedFormat: Type not Found, please check type");
            return false;
        }

        return false;
    }

    /**
     * Uses the platform dialog with the launcher icon. OK either finishes the activity or hides
     * linearLayout, so linearLayout may be null only when finish is true.
     */
    public static void showAlertDialog(final Activity activity, String title, String message,
                                       final boolean finish, final LinearLayout linearLayout) {

        new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (finish) {
                            activity.finish();
                        } else {
                            linearLayout.setVisibility(View.GONE);
                        }
                    }

                })
                .setCancelable(false)
                .show();
    }

    /**
     * Keeps the dialog in updateSettingDialog, and a later call replaces that reference.
     * SYSTEM_ROLE_UPDATE gets its own message and a refresh label on the button; every other type
     * gets the module-setting message.
     */
    public static void showModuleSettingDialog(final Activity activity, final String dialogType, final String role) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View promptView = inflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false);
        final LinearLayout rootLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView2 = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) promptView.findViewById(R.id.img_icon);
        try {
            if (dialogType.equalsIgnoreCase("SYSTEM_ROLE_UPDATE")) {
                textView2.setText(activity.getResources().getString(R.string.txt_update_system_role_msg1));
                buttonOk.setText(activity.getResources().getString(R.string.txt_refresh));
            } else {
                String msg = activity.getResources().getString(R.string.txt_update_module_setting_msg);
                textView2.setText(msg);
            }
        } catch (Exception e) {
            Log.e("commfrag", "" + e.getMessage());
        }
        updateSettingDialog = alertBuilder.create();
        updateSettingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updateSettingDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSettingDialog.dismiss();
                // Only MODULE_SETTING clears isSettingsUpdating; other types leave it as it was.
                if (dialogType.equalsIgnoreCase("MODULE_SETTING")) {
                    isSettingsUpdating = false;
                }
                Intent home = null;
                int tag = 0;
                // The role is matched case-sensitively here, unlike in navigateToHomeByRole, and a
                // null role throws NullPointerException. "RESIDENT" and "RESIDENTOWNER" open the
                // resident home, "OWNER" and "STAFF" the committee home, "SECGUARDHS" the security
                // home and "VISITOR" the visitor-member home. Anything else, such as "SECADMIN",
                // opens the I-am-visitor home.
                switch (role) {
                    case "RESIDENT":
                        tag = 0;
                        break;
                    case "RESIDENTOWNER":
                        tag = 1;
                        break;
                    case "OWNER":
                        tag = 2;
                        break;
                    case "STAFF":
                        tag = 3;
                        break;
                    case "SECGUARDHS":
                        tag = 4;
                        break;
                    case "VISITOR":
                        tag = 5;
                        break;
                    default:
                        tag = -1;
                        break;
                }
                if (tag == 0 || tag == 1) {
                    home = new Intent(activity, ResidenceHomeActivityBM.class);
                } else if (tag == 2 || tag == 3) {
                    home = new Intent(activity, CommitteeHomeActivityBM.class);
                } else if (tag == 4) {
                    home = new Intent(activity, SecurityHomeActivityBM.class);
                } else if (tag == 5) {
                    home = new Intent(activity, VisitorMemberHomeActivityBM.class);
                } else {
                    home = new Intent(activity, IAmVisitorHomeActivityBM.class);
                }
                // These extras let the opened home screen tell that it came from this dialog and
                // which dialog type it was.
                home.putExtra("caller", "UpdateSettingDialog");
                home.putExtra("dialogType", dialogType);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(home);
                activity.finish();
            }
        });
    }

    /**
     * time is in milliseconds. Devices without a vibrator are skipped, and the call needs the app
     * to hold the VIBRATE permission.
     */
    public static void vibrateDevice(Context context, int time) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.vibrate(time);
        }
    }

    // Other names the screens call the members above by.

    public static boolean isHostReachable() { return isDeviceCheckPassed(); }
    public static boolean isServerReachable() { return isDeviceCheckPassed(); }
    public static boolean isConnectedToHost() { return isDeviceCheckPassed(); }
    public static boolean isHostConnected() { return isDeviceCheckPassed(); }
    public static boolean isOnline() { return isDeviceCheckPassed(); }
    public static boolean isInternetReachable() { return isDeviceCheckPassed(); }
    public static boolean g() { return isDeviceCheckPassed(); }

    public static boolean isConnectingToInternet(Context context) { return isNetworkAvailable(context); }
    public static boolean isInternetConnected(Context context) { return isNetworkAvailable(context); }
    public static boolean isInternetAvailable(Context context) { return isNetworkAvailable(context); }
    public static boolean isNetworkConnected(Context context) { return isNetworkAvailable(context); }
    public static boolean c(Context context) { return isNetworkAvailable(context); }

    /**
     * Every name in this group closes the shared progress dialog, and does nothing when none was
     * ever created.
     */
    public static void hideProgressDialog() { dismissProgressDialog(); }
    public static void dismissProgress() { dismissProgressDialog(); }
    public static void hideLoading() { dismissProgressDialog(); }
    public static void dismissLoading() { dismissProgressDialog(); }
    public static void dismissLoadingDialog() { dismissProgressDialog(); }
    public static void hideProgressIndicator() { dismissProgressDialog(); }
    public static void dismissAlertDialog() { dismissProgressDialog(); }
    public static void dismissDialogs() { dismissProgressDialog(); }
    public static void handleConnectionError() { dismissProgressDialog(); }
    public static void prepareAlert() { dismissProgressDialog(); }
    public static void b() { dismissProgressDialog(); }

    /**
     * Both show the shared progress dialog and recreate it when the context changes.
     */
    public static void showProgress(Context context, String message) { showProgressDialog(context, message); }
    public static void showLoading(Context context, String message) { showProgressDialog(context, message); }
    public static void e(Context context, String message) { showProgressDialog(context, message); }

    /**
     * These open the non-cancelable icon dialog; when isFinish is true, the caller finishes once
     * OK is pressed.
     */
    public static void showMessageDialog(Activity activity, String title, boolean isFinish) { showCommonDialog(activity, title, isFinish); }
    public static void showAlert(Activity activity, String title, boolean isFinish) { showCommonDialog(activity, title, isFinish); }
    public static void showMessage(Activity activity, String title, boolean isFinish) { showCommonDialog(activity, title, isFinish); }
    public static void a(Activity activity, String title, boolean isFinish) { showCommonDialog(activity, title, isFinish); }

    public static void showAlert(Activity activity, String title, int iconResId) { showCommonDialogWithIcon(activity, title, iconResId); }
    public static void showMessageWithIcon(Activity activity, String title, int iconResId) { showCommonDialogWithIcon(activity, title, iconResId); }
    public static void showAlertWithIcon(Activity activity, String title, int iconResId) { showCommonDialogWithIcon(activity, title, iconResId); }

    public static void showAdminNotAllowedDialog(Activity activity, boolean isFinish) { showCommonDialogAdminNotAllowed(activity, isFinish); }
    public static void notifyNoPermission(Activity activity, boolean isFinish) { showCommonDialogAdminNotAllowed(activity, isFinish); }
    public static void showNoPermissionDialog(Activity activity, boolean isFinish) { showCommonDialogAdminNotAllowed(activity, isFinish); }
    public static void showNoAccessDialog(Activity activity, boolean isFinish) { showCommonDialogAdminNotAllowed(activity, isFinish); }

    public static void showModuleDisabledDialog(Activity activity, boolean isFinish) { showNoModuleAccessDialog(activity, isFinish); }
    public static void notifyNotAvailable(Activity activity, boolean isFinish) { showNoModuleAccessDialog(activity, isFinish); }
    public static void showFeatureUnavailable(Activity activity, boolean isFinish) { showNoModuleAccessDialog(activity, isFinish); }

    public static void refreshModuleSettings(Activity activity, String dialogType, String role) { showModuleSettingDialog(activity, dialogType, role); }
    public static void updateNotificationSetting(Activity activity, String dialogType, String role) { showModuleSettingDialog(activity, dialogType, role); }

    public static void showNotificationDialog(Activity activity, String title, String message, boolean finish, LinearLayout linearLayout) { showAlertDialog(activity, title, message, finish, linearLayout); }
    public static void showNotificationBanner(Activity activity, String title, String message, boolean finish, LinearLayout linearLayout) { showAlertDialog(activity, title, message, finish, linearLayout); }

    public static void applyUserType(Activity activity, String roleCode) { navigateToHomeByRole(activity, roleCode); }
    public static void setUserType(Activity activity, String roleCode) { navigateToHomeByRole(activity, roleCode); }
    public static void prepareNavigation(Activity activity, String roleCode) { navigateToHomeByRole(activity, roleCode); }
    public static void checkUserType(Activity activity, String roleCode) { navigateToHomeByRole(activity, roleCode); }
    public static void showAdvertisement(Activity activity, String roleCode) { navigateToHomeByRole(activity, roleCode); }

    public static void showLoadingIndicator(AVLoadingIndicatorView loadingIndicator) { startLoadingIndicator(loadingIndicator); }
    public static void hideLoadingIndicator(AVLoadingIndicatorView loadingIndicator) { stopLoadingIndicator(loadingIndicator); }
    public static void showLoadingIndicator(Context context, int time) { vibrateDevice(context, time); }

    public static void executeTask(AsyncTask<Void, Void, Boolean> asyncTask) { executeAsyncTask(asyncTask); }
    /**
     * Starting a timeout replaces the stored timer, so cancelTimeout afterwards stops only the
     * newest one.
     */
    public static void startTimeout(AsyncTask task) { cancelTaskAfterTimeout(task); }
    public static void b(AsyncTask task) { cancelTaskAfterTimeout(task); }
    public static void cancelTimeout() { cancelTimer(); }
    public static void a() { cancelTimer(); }

    public static String formatText(String string) { return encryptString(string); }
    public static String toDisplayText(String string) { return encryptString(string); }
    public static String formatMessage(String string) { return encryptString(string); }
    public static String encodeText(String string) { return decryptStringAlt(string); }
    public static String encodeString(String string) { return decryptStringAlt(string); }
    /**
     * Both return the 32-character lowercase MD5 hex of the password, or null when MD5 is not
     * available.
     */
    public static String encodePassword(String password) { return md5Hex(password); }
    public static String encryptPassword(String password) { return md5Hex(password); }

    public static String formatTime(String dateString) { return formatTime12Hour(dateString); }
    public static String formatDateTime(String dateStr) { return formatDateTimeSame(dateStr); }
    public static String formatSelectedDate(String dateString) { return formatDateDayMonthYear(dateString); }
    public static String convertDateFormat(String inputPattern, String outputPattern, String dateStr) { return formatDateWithPatterns(inputPattern, outputPattern, dateStr); }
    public static String getCurrentDateTime() { return getCurrentDateTimeString(); }
    public static String getRelativeDateTimeLong(Context context, String dateStr) { return getRelativeDateTime(context, dateStr); }
    public static String capitalize(String string) { return capitalizeFirst(string); }
    public static String formatEventType(String string) { return capitalizeFirst(string); }
    public static String formatPurpose(String string) { return capitalizeFirst(string); }
    public static String padNumber(String inputString, int length) { return padLeftWithZeros(inputString, length); }
    public static byte[] hexToBytes(String s) { return hexStringToBytes(s); }
    public static Bitmap mergeBitmaps(Bitmap bmp1, Bitmap bmp2) { return overlayBitmap(bmp1, bmp2); }
    public static boolean isValidPassword(String password) { return isStrongPassword(password); }
    public static boolean isFileType(String fileName, String fileType) { return isSupportedFormat(fileName, fileType); }
    public static boolean isPushDisabled() { return isEmulator(); }
    public static void loadModuleSettings() { initNotificationSettings(); }

    public static String getDeviceId(Context context) { return getAndroidId(context); }
    public static String getAppVersion(Context context) { return getAppVersionName(context); }
    /**
     * The activity is passed on as the Context that setOrientationByScreenSize casts back to
     * Activity.
     */
    public static void initActivity(Activity activity) { setOrientationByScreenSize(activity); }
    public static void setupActivity(Activity activity) { setOrientationByScreenSize(activity); }
    /**
     * bottomNavigation must be set before the first layout pass reaches the listener this adds.
     */
    public static void setupView(View view) { addKeyboardVisibilityListener(view); }
}
