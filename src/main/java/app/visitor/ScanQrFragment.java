/*
 * Runs a guard-side QR check-in screen. A camera preview hands each frame to a ZBar scanner, and a
 * decoded code, or one typed into the overlay field, is routed by its first character. An R goes
 * to a resident lookup and anything else to a visitor lookup, each an AsyncTask against the web
 * service. The visitor lookup fills many shared fields. Its onPostExecute then picks, by visit
 * status, date and time, between a notice dialog, the pending-invite dialog, the check-out dialog,
 * or a blacklist check that can open the walk-in registration screen. All tasks share the
 * response, success and requestParams fields, and the dialogs return to the camera through
 * resumeScanning, which restarts the preview only after a decoded frame has set scanned.
 */
package app.visitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.camera.CameraPreview;
import app.visitor.walkin.SecurityHomeBottomMenuFragment;
import app.visitor.walkin.VisitorCheckinFragment;
import app.visitor.walkin.WalkInRegistrationFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.BitmapDownloadTask;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.VisitHelper;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses IDE inspections for the many anonymous listener classes and for the dialog-building
 * blocks that repeat across methods.
 */
@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef", "Duplicates"})
public class ScanQrFragment extends Fragment {
    static {
        // Loaded in the static initialiser, so the native iconv library is in memory before
        // onCreate constructs the ZBar ImageScanner, whose native decoder uses it.
        System.loadLibrary("iconv");
    }

    /**
     * Scanner Variables
     */
    private Camera camera;

    // Built in onCreateView from the camera opened in onCreate, and given both the frame callback
    // and the autofocus callback.
    private CameraPreview cameraPreview;

    // ZBar decoder configured in onCreate and fed one greyscale image per preview frame by
    // previewCallback.
    private ImageScanner scanner;
    // Created in onCreate on the main thread; it only carries the delayed autofocus runnable that
    // keeps the focus loop going.
    private Handler handler;
    // Set when a frame decodes a code. resumeScanning acts only while it is true and clears it, so
    // a second resume call, or one made after a typed code, does nothing.
    private boolean scanned;
    // Gates autoFocusRunnable. It is cleared when a code is found or the camera is released, and
    // set again by resumeScanning, which ends or restarts the focus loop.
    private boolean scanning;

    // Loaded in onCreate to supply the token, user id and condo id sent with the requests.
    private SessionManager sessionManager;

    /**
     * Server Variables
     */
    private String token;
    // Filled by ResidentLookupTask (name, company id, unit number, gender, photo) or by the
    // visitation block of VisitorLookupTask (id, name, block/street id, unit id). residentName is
    // written by both, so the last lookup to finish wins.
    private String userId, residentId, residentName, residentCompanyId, residentUnitNo, residentGender, residentPhoto, residentBlockstreetId, residentUnitId;
    // Site id from the session. Codes are accepted only when the visitor's neighbourhoodId or the
    // resident's CompanyId equals it.
    private String condoId;
    // qrCode is the last raw code, scanned or typed. visitorKey holds the visitor "id" from the
    // lookup and is passed to registration as VISITOR_ID.
    private String qrCode, visitorKey, visitorId, visitorName, visitorMobile, visitorPhoto, visitorIdentityPhoto;
    private String visitorGender, idType, visitorIdLicense, withVehicle, vehicleNo, visitToken, visitorExtraField;
    private String neighbourhoodId, visitUnitNo, visitType, totalVisitors, visitPurpose, visitStatus, visitPass;
    private String visitDate, visitTime, departDate, departTime;
    // checkInTime first gets a local timestamp when a frame decodes, then the visitor lookup
    // overwrites it with the server "checkin" value. scannedCode receives the "stayDuration"
    // field.
    private String checkInTime, checkOutTime, checkInDuration, scannedCode, blacklisted, recurring;
    private String blacklistedFlag;

    // Event tags; VisitStatusTask copies one of the two fixed values into pendingEventType after a
    // successful status change.
    private String pendingEventType, checkInEventType = "VISIT_NOTIFY_CHECKIN", checkOutEventType = "CHECK_OUT";

    /*
     * Variables for UI
     * */

    HashMap<String, Object> response;
    // Shared by all four tasks: each doInBackground writes it off the main thread, and the
    // matching onPostExecute reads it back on the main thread to choose its branch.
    Boolean success;
    // JSON array parsed from the response "data" field; every task reads only its first element.
    JSONArray responseData;
    // Set to 1 while handing off to the walk-in registration screen so that onPause() keeps the camera
    // open. It is reset to 0 by onResume().
    private int navigatingAway = 0;
    // Width of the manual-entry field, chosen in addScanOverlay from the screen density.
    private int inputWidth;
    // Dialog
    private AlertDialog invitePendingDialog, actionDialog, checkOutDialog, residentDialog, blacklistDialog;
    // Target ImageView for the scaled bitmap produced in onActivityResult from a captured or
    // picked image.
    ImageView photoView;
    private ImageButton backButton;
    /*
     * Variables for action
     * */
    private int scanStep = 0;
    private boolean pendingVisitor;

    // Action names sent as "sAction", selecting the web-service operation each task performs.
    private String updateStatusAction = "updtVisitorStatus";
    private String getUserAction = "getUser";
    private String checkBlacklistAction = "checkVisitorBlacklist";
    private String getVisitorAction = "getVisitor2";
    /*
     * Variables for permission
     * */
    private String scanVisitorId = "";
    // One MultipartParams instance is reused by every task; each task writes its keys into it
    // before calling send.
    MultipartParams requestParams = new MultipartParams();
    // When true, onResume opens the camera capture as soon as CAMERA permission is found granted;
    // the 0x65 branch of onActivityResult clears it.
    private boolean awaitingCameraPermission;

    // Index 0 (CAMERA) is checked before a camera capture is started, and index 1 (storage) before
    // a gallery pick.
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // Message built in VisitStatusTask.onPostExecute for the check-in/out result dialog.
    String dialogMessage;
    /**
     * Callback Variables
     */
    private Runnable autoFocusRunnable = new Runnable() {
        // Posted by autoFocusCallback one second after each focus. Together they form a repeating
        // focus loop that stops once scanning is false.
        public void run() {
            // Checking scanning keeps a delayed post that fires after a decode or after
            // releaseCamera from calling autoFocus on a stopped or released camera.
            if (scanning)
                camera.autoFocus(autoFocusCallback);
        }
    };

    // Public no-argument constructor, which the fragment framework needs to re-create the fragment
    // itself.
    public ScanQrFragment() {
        new MultipartParams();
        new ArrayList<>();
    }

    /***************************DIALOG*************************************************/
    // To show profile of resident
    private void showResidentProfileDialog() {
        // Shows the resident found by ResidentLookupTask with name, unit number and photo. Both
        // the in and out buttons only close the dialog and resume scanning; no status is sent for
        // residents.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resident_profile, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Button btnin = (Button) view.findViewById(R.id.btn_in);
        Button btnout = (Button) view.findViewById(R.id.btn_out);
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvUnitno = (TextView) view.findViewById(R.id.tv_unit_no);
        ImageView imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_root);

        tvName.setText(residentName);
        tvUnitno.setText(residentUnitNo);

        // Receive Photo Resident
        if (!residentPhoto.equals("null") && !residentPhoto.trim().equals("") && residentPhoto != null) {
            // org.json turns a JSON null into the text "null", so the photo is downloaded only
            // when the field is neither that text nor blank.
            new BitmapDownloadTask(imgPhoto).execute(residentPhoto);
        } else {
            // With no photo, every gender branch sets the same grey user icon.
            if (residentGender.equalsIgnoreCase("M")) {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            } else if (residentGender.equalsIgnoreCase("F")) {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            } else {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            }
        }

        // Kept in a field so the button listeners created below can dismiss it.
        residentDialog = builder.create();
        residentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
        residentDialog.show();

        btnin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                residentDialog.dismiss();
                // The frame callback stopped the preview when it decoded, so the scanner starts
                // again only here.
                resumeScanning();
            }
        });
        btnout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                residentDialog.dismiss();
                resumeScanning();
            }
        });
    }

    // Pops back to and including the first back stack entry, which empties the stack. With no
    // entries it does nothing.
    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /*
     * A safe way to get an instance of the Camera object.
     * */
    public static Camera openCamera() {
        Camera cam = null;
        try {
            // Camera.open() with no argument opens the first back-facing camera. It returns null
            // when there is none, and throws when the camera is busy or permission is missing; the
            // catch turns that into null.
            cam = Camera.open();
        } catch (Exception e) {
        }
        return cam; // returns null if camera is unavailable
    }
    /****************************CAMERA*****************************************************/

    /*
     * Camera Preview Callback
     * */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Called for each preview frame while the callback is attached; the frame is decoded
        // synchronously on the callback's thread.
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // The "Y800" format tells ZBar to read the buffer as 8-bit greyscale. It uses the
            // leading luminance plane of the preview bytes, at the current preview width and
            // height.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found, so 0 means this frame had no readable
            // code.
            int result = scanner.scanImage(barcode);

            // Check if a barcode has been detected.
            if (result != 0) {
                // Stopping both callbacks and the preview prevents the same code from being
                // decoded again on the next frame while the lookup runs.
                scanning = false;
                ScanQrFragment.this.camera.setPreviewCallback(null);
                ScanQrFragment.this.camera.stopPreview();

                SymbolSet syms = scanner.getResults(); // Retrieve decoded code.

                // If one frame holds several symbols, each overwrites qrCode, so the last one in
                // the set is used.
                for (Symbol sym : syms) {
                    qrCode = sym.getData();
                }
                // Local timestamp in the 24-hour yyyy-MM-dd HH:mm:ss pattern. A later visitor
                // lookup replaces it with the server value.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String formattedDate = format1.format(c.getTime());
                checkInTime = formattedDate;

                // Marks that the preview is stopped because of a decode, which lets resumeScanning
                // restart it.
                scanned = true;


                // Notification Sound
                NotificationManager nm =
                        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds an android.resource URI to the raw "incoming" sound. The notification
                // with id 0 is posted only to play it, and each scan reuses the same id.
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + getActivity().getPackageName() + "/" + R.raw.incoming);
                NotificationCompat.Builder b =
                        new NotificationCompat.Builder(
                                getActivity().getApplicationContext());
                b.setSound(soundUri);
                nm.notify(0, b.build());
                // The first character selects the lookup. For "R1234", "R" matches
                // case-insensitively and the resident lookup gets "1234". Any other first letter
                // sends the whole code to the visitor lookup.
                final String usertype = qrCode.substring(0, 1);
                final String qrCodeNo = qrCode.substring(1, qrCode.length());
                if (usertype.equalsIgnoreCase("R")) {
                    new ResidentLookupTask(getUserAction, token, qrCodeNo).execute();
                } else {
                    pendingVisitor = true;
                    // A scanned visitor code starts a lookup only while scanStep is 0. After a
                    // hand-off to registration, later frames start no request until onResume or
                    // onCreateView resets the step.
                    if (scanStep == 0) {
                        new VisitorLookupTask(getVisitorAction, token, scanVisitorId, qrCode).execute();
                    }
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Reschedules focus one second later whether or not focusing succeeded. This imitates
        // continuous autofocus on cameras driven only by single autoFocus calls.
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    /*
     * Check Blacklist
     * */
    public void checkBlacklist() {
        // Called from VisitorLookupTask once the visit passes its date and time checks. Without
        // network or a passed device check it shows an error dialog and does not call
        // resumeScanning. On success the task's onPostExecute decides what follows.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new BlacklistCheckTask(checkBlacklistAction, token, visitorName, visitorIdLicense).execute();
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

    /*
     * Resume Scan QR Code
     * */
    public void resumeScanning() {
        // Guarded by scanned, so it has effect only after a decoded frame and only once per
        // decode. It re-attaches the frame callback and restarts the preview.
        if (scanned) {
            scanned = false;
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // scanning must be true before autoFocus is called, or the runnable posted by the
            // focus callback would not continue the focus loop.
            scanning = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    /*
     * Invite pending dialog
     * */
    public void showInvitePendingDialog() {

        // Shown for a status "P" visit dated today. The dialog can be cancelled, which resumes
        // scanning; OK opens the check-in screen with the visitor's details.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_in_invite_pending, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Cancelable, so back or an outside tap triggers the cancel listener below, which resumes
        // scanning.
        builder.setCancelable(true);

        Button btnOk;
        TextView tvResidentName, tvUnitNo;
        ScrollView layout;

        btnOk = (Button) view.findViewById(R.id.btn_ok);
        tvResidentName = (TextView) view.findViewById(R.id.tv_resident_name);
        tvUnitNo = (TextView) view.findViewById(R.id.tv_unit_no);
        layout = (ScrollView) view.findViewById(R.id.layout_root);

        String checkinType = "";
        // For totalVisitors "3" the label is the group text plus "(3)"; only "1" gives the
        // individual text. Here it is used only for the CHECKIN_TYPE extra.
        if (!totalVisitors.equalsIgnoreCase("1")) {
            checkinType = getResources().getString(R.string.txt_group) + "(" + totalVisitors + ")";
        } else {
            checkinType = getResources().getString(R.string.txt_individual);
        }

        tvResidentName.setText(residentName);
        tvUnitNo.setText(visitUnitNo);

        invitePendingDialog = builder.create();
        invitePendingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
        invitePendingDialog.show();

        invitePendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                invitePendingDialog.dismiss();
                resumeScanning();
            }
        });

        String finalCheckinType = checkinType;
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitePendingDialog.dismiss();
                // Static marker read elsewhere in the app to know which screen opened the next
                // one.
                SecurityHomeActivityBM.previousFragment = "ScanQRcodeFragment";

                try {
                    // A failure while building or committing the transaction is only logged. The
                    // dialog is already dismissed and scanning stays stopped.
                    Fragment fragment = new VisitorCheckinFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle extras = new Bundle();
                    extras.putString("VISITOR_ID", visitorId);
                    extras.putString("VISITOR_NAME", visitorName);
                    extras.putString("VISITOR_GENDER", visitorGender);
                    extras.putString("VISITOR_MOBILE", visitorMobile);
                    extras.putString("VISITOR_PHOTO", visitorPhoto);
                    extras.putString("VISITOR_ID_LICENSE", visitorIdLicense);
                    extras.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
                    extras.putString("VISITOR_PASS_NO", visitPass);
                    extras.putString("VISITOR_TOKEN", visitToken);
                    extras.putString("VISIT_PURPOSE", visitPurpose);
                    extras.putString("CHECKIN_TYPE", finalCheckinType);
                    extras.putString("NO_OF_VISITOR", totalVisitors);
                    extras.putString("WITHVEHICLE", withVehicle);
                    extras.putString("VEHICLE_NO", vehicleNo);
                    fragment.setArguments(extras);

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // This fragment is hidden and the check-in screen is added on top rather than
                    // replacing it, so the scanner fragment stays in place beneath the new screen.
                    // Its back stack entry lets back return to it.
                    fragmentTransaction.hide(ScanQrFragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("ScanQRcodeFragment");
                    fragmentTransaction.commit();

                } catch (Exception e) {
                    Log.e("ScanQRcodeFragment", "Error :" + e.getMessage());
                }
            }
        });
    }

    /*
     * Check Out Dialog
     * */
    public void showCheckOutDialog() {
        // Shown for a visit with status "I". Check out sends status "O" through VisitStatusTask;
        // Back only closes the dialog and resumes scanning.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_out, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Not cancelable, so only the two buttons can close it and the scanner cannot resume
        // without a choice.
        builder.setCancelable(false);

        Button btnback, btnCheckout;
        ImageView imgPhoto;
        TextView tvName, tvIdLicense, tvVehicleNo, tvCheckinType, tvPassNo, tvResidentName, tvUntiNo;
        LinearLayout layout;

        btnback = (Button) view.findViewById(R.id.btn_back);
        btnCheckout = (Button) view.findViewById(R.id.btn_check_out);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvIdLicense = (TextView) view.findViewById(R.id.tv_id_license);
        tvVehicleNo = (TextView) view.findViewById(R.id.tv_vehicle_no);
        tvCheckinType = (TextView) view.findViewById(R.id.tv_checkin_type);
        tvPassNo = (TextView) view.findViewById(R.id.tv_pass_no);
        tvResidentName = (TextView) view.findViewById(R.id.tv_resident_name);
        tvUntiNo = (TextView) view.findViewById(R.id.tv_unit_no);
        layout = (LinearLayout) view.findViewById(R.id.layout_root);


        // Check and Set photo visitor
        if (!visitorPhoto.equals("null") && !visitorPhoto.trim().equals("") && visitorPhoto != null) {
            // Same rule as the resident dialog: the literal text "null" or a blank value falls
            // back to the grey icon.
            new BitmapDownloadTask(imgPhoto).execute(visitorPhoto);
        } else {
            if (visitorGender.equalsIgnoreCase("M")) {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            } else if (visitorGender.equalsIgnoreCase("F")) {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            } else {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            }
        }

        tvName.setText(visitorName);
        tvIdLicense.setText(visitorIdLicense);
        tvVehicleNo.setText(vehicleNo);
        // check vehicle no
        if (vehicleNo == null || vehicleNo.equals("") || vehicleNo.equals(null)) {
            // An empty or missing vehicle number is shown as "-".
            tvVehicleNo.setText("-");
        }

        // Same group or individual label rule as the invite-pending dialog, shown here in
        // tvCheckinType.
        String checkinType = "";
        if (!totalVisitors.equalsIgnoreCase("1")) {
            checkinType = getResources().getString(R.string.txt_group) + "(" + totalVisitors + ")";
        } else {
            checkinType = getResources().getString(R.string.txt_individual);
        }

        tvCheckinType.setText(checkinType);
        tvPassNo.setText(visitPass);
        tvResidentName.setText(residentName);
        tvUntiNo.setText(visitUnitNo);

        checkOutDialog = builder.create();
        checkOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
        checkOutDialog.show();

        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCheckPassed()) {
                        // Remark and reference go out as null, and the status change uses
                        // visitToken to identify the visit. The dialog is dismissed only once the
                        // task has started.
                        new VisitStatusTask(updateStatusAction, token, visitorId, userId, "O", null, null, visitToken).execute();
                        CommonUtilities.isLoggedInFlag = false;
                        checkOutDialog.dismiss();
                    } else {
                        // On a failed check the check-out dialog stays open, so the guard can try
                        // again after the error dialog.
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
        });

        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkOutDialog.dismiss();
                resumeScanning();
            }
        });
    }

    /*
     * Open the visitor detail screen
     */
    public void navigateToVisitorDetail() {
        // Reached from BlacklistCheckTask for a visitor who is not blacklisted while scanStep is
        // 0. It passes every visitor, resident and visit field filled by VisitorLookupTask to the
        // walk-in registration screen.
        SecurityHomeActivityBM.previousFragment = "ScanQRcodeFragment";
        // Must be set before the transaction so that onPause() does not release the camera during the
        // hand-off.
        navigatingAway = 1;
        // Unlike the invite path, this transaction replaces the container's content.
        // navigatingAway, set above, is what keeps onPause from releasing the camera as this
        // fragment leaves.
        Fragment fragment = new WalkInRegistrationFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle extras = new Bundle();
        // VISITOR_ID carries visitorKey, the lookup's visitor "id".
        extras.putString("VISITOR_ID", visitorKey);
        extras.putString("VISITOR_NAME", visitorName);
        extras.putString("VISITOR_GENDER", visitorGender);
        extras.putString("VISITOR_PHOTO", visitorPhoto);
        extras.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
        extras.putString("VISITOR_MOBILE", visitorMobile);
        extras.putString("VISITOR_ID_TYPE", idType);
        extras.putString("VISITOR_ID_LICENSE", visitorIdLicense);
        extras.putString("WITHVEHICLE", withVehicle);
        extras.putString("VEHICLE_NO", vehicleNo);
        extras.putString("VISITOR_TOKEN", visitToken);
        extras.putString("VISITOR_PASS_NO", visitPass);
        extras.putString("VISITOR_EXTRA_FIELD", visitorExtraField);

        /*
         * Resident details*
         * */
        extras.putString("RESIDENT_ID", residentId);
        extras.putString("RESIDENT_NAME", residentName);
        extras.putString("RESIDENT_BLOCKSTREET_ID", residentBlockstreetId);
        extras.putString("RESIDENT_UNIT_ID", residentUnitId);
        // RESIDENT_UNIT_NO carries the visitation "unit" value, not residentUnitNo, which only the
        // resident lookup sets.
        extras.putString("RESIDENT_UNIT_NO", visitUnitNo);

        /*
         * Visit details
         * */
        extras.putString("VISIT_TYPE", visitType);
        extras.putString("TOTAL_VISITOR", totalVisitors);
        extras.putString("VISIT_PURPOSE", visitPurpose);
        extras.putString("VISIT_STATUS", visitStatus);
        extras.putString("VISIT_PASS", visitPass);
        extras.putString("VISIT_DATE", visitDate);
        extras.putString("VISIT_TIME", visitTime);
        extras.putString("DEPART_DATE", departDate);
        extras.putString("DEPART_TIME", departTime);
        // This is the server "checkin" value, since the lookup overwrote the timestamp taken at
        // scan time.
        extras.putString("CHECK_IN", checkInTime);
        extras.putString("CHECK_OUT", checkOutTime);
        extras.putString("CHECK_IN_DURATION", checkInDuration);
        extras.putString("BLACKLISTED", blacklisted);
        extras.putString("RECURRING", recurring);

        // Tells the registration screen which root screen it was opened from.
        extras.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment");

        fragment.setArguments(extras);

        getActivity().getSupportFragmentManager().getBackStackEntryCount();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(ScanQrFragment.this);
        // The back stack name matches the invite path, so back reverses this replace and the
        // scanner view is re-created through onCreateView.
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.addToBackStack("ScanQRcodeFragment");
        fragmentTransaction.commit();
    }

    // Action 1 starts a camera capture with request code 1, writing to temp.jpg. Action 2 opens
    // the gallery picker with request code 2. Any other value does nothing.
    private void launchImageSource(int action) {
        if (action == 1) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imagesFolder;
            // From API 30 the capture file goes in the app's external Pictures folder; earlier
            // versions use the external storage root. onActivityResult repeats the same choice to
            // find it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                imagesFolder = new File(getContext().getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES), "temp.jpg");
            } else {
                imagesFolder = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            }
            // The authority string must match a FileProvider declared in the manifest, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", imagesFolder);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cameraIntent, 1);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else if (action == 2) {
            // The picker result comes back to onActivityResult as a content URI under request code
            // 2.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, 2);
            CommonUtilities.isMenuOpen = true;
        }
    }

    // General notice dialog used both for results and for every rejection message from the visitor
    // lookup. It can be closed only with OK, which resumes scanning.
    public void showSuccessDialog(String message) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layout;
        ImageView imgPhoto;
        Button btnOk;
        TextView tvMessage;

        layout = (LinearLayout) view.findViewById(R.id.layout_root);
        imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        tvMessage = (TextView) view.findViewById(R.id.tv_msg);

        actionDialog = builder.create();
        actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
        actionDialog.show();

        tvMessage.setText(message);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
                resumeScanning();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        new ApiHelper();

        // get user info
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // load must run before getUserDetails; the token, user id and condo id read next are used
        // by every request and site check.
        sessionManager.load();
        HashMap<String, String> userInfo = sessionManager.getUserDetails();
        token = userInfo.get("token");
        userId = userInfo.get("userid");
        condoId = userInfo.get("condoid");
        String usertype = userInfo.get("usertype");

        // Locks the host activity to portrait, so the preview and the overlay are always laid out
        // for one orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler = new Handler();
        // The camera is opened here, before onCreateView builds CameraPreview from it. openCamera
        // can return null, which is then passed to the preview.
        camera = openCamera();
        /*
         * Instance barcode scanner
         * */
        scanner = new ImageScanner();
        // An X and Y density of 3 makes ZBar scan every third pixel column and row, which is
        // faster than scanning every line.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_scan_qrcode, container, false);
        // Reset each time the view is built, including when back returns to this fragment after
        // the replace in navigateToVisitorDetail.
        scanStep = 0;
        // Create our Preview view and set it as the content of our activity.
        cameraPreview = new CameraPreview(getActivity(), camera, previewCallback, autoFocusCallback);
        FrameLayout preview = (FrameLayout) view.findViewById(R.id.cameraPreview);
        preview.addView(cameraPreview);
        // Added after the preview, so the FrameLayout draws the manual-entry overlay above the
        // camera image.
        addScanOverlay(preview);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches pop only the top back stack entry.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ScanQRcodeFragment", "onResume: hi resume dy");
        // Clearing the hand-off flag on return makes later pauses release the camera again.
        if (navigatingAway == 1) {
            navigatingAway = 0;
        }
        // Starts the deferred camera capture once the flag is set and CAMERA permission is now
        // granted.
        if (awaitingCameraPermission && ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            launchImageSource(1);
        }
        // A resumed screen always starts at step 0, so the next approved visitor opens the
        // registration screen again.
        scanStep = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause except the one caused by navigateToVisitorDetail's
        // hand-off.
        if (navigatingAway != 1) {
            releaseCamera();
        }
    }

    // Clearing scanning first makes any pending autofocus runnable do nothing. Nulling the field
    // makes a second call do nothing.
    private void releaseCamera() {
        if (camera != null) {
            scanning = false;
            camera.setPreviewCallback(null);
            // The frame callback is removed before release, so no frame is delivered on a released
            // camera.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            // Camera capture result: it finds temp.jpg in the same folder launchImageSource used,
            // scales it and shows it in photoView.
            if (requestCode == 1) {
                File dir;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    dir = new File(getContext().getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES).toString());
                } else {
                    dir = new File(Environment.getExternalStorageDirectory().toString());
                }
                // If no temp.jpg is listed, dir remains the folder. decodeFile then returns null
                // and createScaledBitmap throws, and the outer catch only prints the error.
                for (File temp : dir.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        dir = temp;
                        break;
                    }
                }
                try {
                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(dir.getAbsolutePath(), bitmapOptions);
                    // The image is scaled to fixed dimension-resource width and height, ignoring
                    // its aspect ratio.
                    int width = (int) getResources().getDimension(R.dimen.imgview_img_width);
                    int height = (int) getResources().getDimension(R.dimen.imgview_img_height);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    photoView.setImageBitmap(bitmap);
                    String path = Environment.getExternalStorageDirectory() + File.separator + "IOI Community" + File.separator + "default";
                    // The temp file is deleted before the copy is written, so the scaled bitmap in
                    // memory is the only source for the saved JPEG.
                    dir.delete();
                    // The copy is saved at JPEG quality 85 under the "default" folder, named by
                    // the current System.currentTimeMillis value. A missing folder ends in a
                    // caught FileNotFoundException.
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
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
            // Gallery result: resolves the content URI to a file path through the MediaStore DATA
            // column, then decodes, scales and shows it. No copy is saved.
            if (requestCode == 2) {
                Bitmap bitmap;
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                bitmap = (BitmapFactory.decodeFile(picturePath));
                int width = (int) getResources().getDimension(R.dimen.imgview_img_width);
                int height = (int) getResources().getDimension(R.dimen.imgview_img_height);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                Log.w("ScanQRcodeFragment", "" + picturePath);
                photoView.setImageBitmap(bitmap);
            }
        } else if (requestCode == 0x65) {
            // Reached only when resultCode is not OK. Capture restarts if CAMERA is now granted,
            // and the awaiting flag is cleared so onResume does not start it a second time.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                awaitingCameraPermission = false;
                launchImageSource(1);
            }
        } else if (requestCode == 0x67) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(2);
            }
        }
    }

    // Hides the soft keyboard that was opened for the given view's window.
    public void hideKeyboard(View perspectiveView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(perspectiveView.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 100 asks for camera access, and success requires every result to be granted. For
        // [GRANTED, DENIED] it is false, and an empty array, from a cancelled request, also counts
        // as denied.
        if (requestCode == 100) {
            boolean success = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                success = success && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (success) {
                launchImageSource(1);
            } else {
                // shouldShowRequestPermissionRationale is true only while the system would still
                // show its prompt, so ALLOW can re-ask; here it asks again for CAMERA alone under
                // code 100.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    // User did not mark 'Never Ask Again'
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                            getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder
                            .setMessage("This lets you use your camera inside of IOI Community")
                            .setPositiveButton("ALLOW",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            //ask for permission
                                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                                        }
                                    })
                            .setNegativeButton("DENY",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                    // The storage rationale's ALLOW asks under code 102, so the result reaches the
                    // gallery branch below instead of the capture branch.
                    android.app.AlertDialog alert = alertDialogBuilder.show();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // User did not mark 'Never Ask Again'
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                            getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder
                            .setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.")
                            .setPositiveButton("ALLOW",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                        }
                                    })
                            .setNegativeButton("DENY",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                    android.app.AlertDialog alert = alertDialogBuilder.show();
                } else {
                    // User select 'Never Ask Again'
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 102) {
            // Request 102 covers storage only; once it is granted, the gallery picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(2);
            } else {
                // Same rationale rule as above: re-ask with 102 while the system allows it,
                // otherwise show a long toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // User did not mark 'Never Ask Again'
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                            getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder
                            .setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.")
                            .setPositiveButton("ALLOW",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                        }
                                    })
                            .setNegativeButton("DENY",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                    android.app.AlertDialog alert = alertDialogBuilder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Create an overlay on the preview where a user can
     * enter a QR code manually
     */
    private void addScanOverlay(FrameLayout preview) {
        // Builds the manual-entry row in code. A full-size RelativeLayout covers the preview and
        // holds a horizontal LinearLayout with an inner RelativeLayout, which carries the text
        // field and a next arrow aligned with it.
        RelativeLayout.LayoutParams relativeLayoutParams;
        LinearLayout.LayoutParams linearLayoutParams;

        RelativeLayout rl = new RelativeLayout(getActivity());
        RelativeLayout rlRltive = new RelativeLayout(getActivity());
        LinearLayout ll = new LinearLayout(getActivity());

        // Full-size parameters let the overlay span the whole preview, so its children can be
        // placed against the bottom edge.
        rl.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        preview.addView(rl);
        relativeLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
        linearLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        relativeLayoutParams.addRule(14);

        int marginform = (int) getResources().getDimension(R.dimen.activity_login_form_margin_size);
        int marginbutton = (int) getResources().getDimension(R.dimen.activity_login_button_margin_size);
        relativeLayoutParams.setMargins(0, 0, 0, marginform);

        rlRltive.setLayoutParams(linearLayoutParams);
        ll.setLayoutParams(relativeLayoutParams);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        rl.addView(ll);
        ll.addView(rlRltive);

        // Input width depends on screen density
        if (getResources().getDisplayMetrics().densityDpi <= 265) {
            inputWidth = (int) getResources().getDimension(R.dimen.drawer_slider_width);
        } else {
            inputWidth = (int) getResources().getDimension(R.dimen.profile_height);
        }
        int bImgWidth = (int) getResources().getDimension(R.dimen.login_banner_logo_width);

        final EditText etQR = new EditText(getActivity());
        RelativeLayout.LayoutParams paramsLblBname = new RelativeLayout.LayoutParams(
                inputWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsLblBname.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLblBname.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsLblBname.setMargins(0, 0, 0, marginform);
        etQR.setLayoutParams(paramsLblBname);
        // A generated id lets the arrow's layout rules refer to the field: END_OF places it after
        // the field, and ALIGN_TOP and ALIGN_BOTTOM match the field's height.
        int rltimage = RelativeLayout.generateViewId();
        etQR.setId(rltimage);
        etQR.setBackground(getResources().getDrawable(R.drawable.custom_qr_code_edittext));
        etQR.setHint(getResources().getString(R.string.txt_enter_qrcode));
        etQR.setGravity(Gravity.BOTTOM);

        // Arrow Next
        ImageView imgBtnNxt = new ImageView(getActivity());
        RelativeLayout.LayoutParams paramsimgBtnNxt = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The arrow sits at the end of the field and shares its bottom margin, so the two line up
        // above the bottom edge.
        paramsimgBtnNxt.addRule(RelativeLayout.END_OF, rltimage);
        paramsimgBtnNxt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsimgBtnNxt.addRule(RelativeLayout.ALIGN_TOP, rltimage);
        paramsimgBtnNxt.addRule(RelativeLayout.ALIGN_BOTTOM, rltimage);
        paramsimgBtnNxt.setMargins(0, 0, marginbutton, marginform);
        imgBtnNxt.setLayoutParams(paramsimgBtnNxt);
        imgBtnNxt.setBackground(getResources().getDrawable(R.drawable.icn_arrow_blue));

        rlRltive.addView(etQR);
        rlRltive.addView(imgBtnNxt);

        // A typed code is handled like a scanned one but skips the scanStep check. The preview
        // keeps running and scanned stays false, so the resumeScanning calls in later dialogs do
        // nothing.
        imgBtnNxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty input only shows a toast. Otherwise "R" plus id goes to the resident
                // lookup, and anything else sends the full text to the visitor lookup.
                qrCode = etQR.getText().toString();
                if (TextUtils.isEmpty(qrCode)) {
                    Toast toast = Toast.makeText(getActivity(), "Please enter the QR code number", Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    qrCode = etQR.getText().toString();
                    final String usertype = qrCode.substring(0, 1);
                    final String qrCodeNo = qrCode.substring(1, qrCode.length());

                    if (usertype.equalsIgnoreCase("R")) {
                        new ResidentLookupTask(getUserAction, token, qrCodeNo).execute();
                    } else {
                        pendingVisitor = true;
                        new VisitorLookupTask(getVisitorAction, token, scanVisitorId, qrCode).execute();
                    }
                }
            }
        });
        // Hides the keyboard on every focus change of the field, both when it gains focus and when
        // it loses it.
        etQR.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                hideKeyboard(view);
            }
        });
    }

    // Asks the server whether the looked-up visitor, by name and identity number, is blacklisted.
    // "Y" shows the blacklist dialog. Any other value opens registration on step 0 or just resumes
    // scanning, and a failed request shows nothing and leaves the preview stopped.
    private class BlacklistCheckTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient webServiceClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String visitorName;
        private final String identityNo;

        BlacklistCheckTask(String action, String token, String visitorName, String identityNo) {
            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
        }

        /**
         * Runs off the main thread and writes the shared response, success, responseData and
         * blacklistedFlag fields that onPostExecute reads.
         */
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sVisitorName", visitorName);
            requestParams.putString("sIdentityNo", identityNo);

            // The name and identity number were captured when the task was built, so a later
            // lookup does not change what this request sends.
            response = webServiceClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // A JSONException here is only logged, so success can be true while blacklistedFlag
            // keeps its previous value.
            if (success) {
                try {
                    responseData = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = responseData.getJSONObject(0);
                    blacklistedFlag = jsonObject.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRcodeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRcodeFragment", "Couldn't get any data from the url");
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
            // This task shows no progress dialog itself; the dismiss also closes any dialog still
            // open from an earlier task.
            CommonUtilities.dismissProgressDialog();
            if (success) {
                // The comparison ignores case; every value other than "Y", including "N", counts
                // as not blacklisted.
                if (blacklistedFlag.equalsIgnoreCase("Y")) {
                    showBlacklistedDialog();
                } else {
                    if (scanStep == 0) {
                        navigateToVisitorDetail();
                        // Set after the hand-off, so later approved visitors on this screen only
                        // resume scanning until a reset returns the step to 0.
                        scanStep = 1;
                        resumeScanning();
                    } else {
                        resumeScanning();
                    }
                }
            }
        }
    }

    // Warns that the visitor is blacklisted, with the name put in place of [visitor_name]. OK
    // empties the back stack and replaces the container with the security home fragment, leaving
    // the scanner.
    private void showBlacklistedDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        Button btnok;
        TextView tvMessage;
        ImageView imageView;
        LinearLayout layout;

        btnok = (Button) view.findViewById(R.id.btn_ok);
        tvMessage = (TextView) view.findViewById(R.id.tv_msg);
        imageView = (ImageView) view.findViewById(R.id.img_icon);
        layout = (LinearLayout) view.findViewById(R.id.layout_root);

        try {
            // A bold heading and a line break are combined as HTML, so Html.fromHtml renders the
            // heading above the message.
            tvMessage.setText(Html.fromHtml("<b>"
                    + getResources().getString(R.string.txt_visitor_blacklisted) + "</b><br/><br/>"
                    + getResources().getString(R.string.txt_visitor_blacklisted_msg).replace("[visitor_name]", visitorName)));
        } catch (Exception e) {
            Log.e("ScanQRcodeFragment", "" + e.getMessage());
        }

        blacklistDialog = builder.create();
        blacklistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
        blacklistDialog.show();

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blacklistDialog.dismiss();

                // The back stack is emptied before the replace, so back from the home screen does
                // not return to a scan.
                popBackStack();

                SecurityHomeBottomMenuFragment videoIntercomFragment = new SecurityHomeBottomMenuFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, videoIntercomFragment);
                transaction.commit();
                return;
            }
        });
    }

    // Looks up a visitor code and copies the server's VISITOR and VISITATION objects into the
    // fragment's fields. onPostExecute then decides the next step.
    private class VisitorLookupTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient webServiceClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String visitorId;
        private final String qrCode;

        VisitorLookupTask(String action, String token, String visitorId, String qrCode) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.qrCode = qrCode;
        }

        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // Always the empty scanVisitorId, so the code in "sQRCode" is what identifies the
            // visit.
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sQRCode", qrCode);
            response = webServiceClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The first data element holds both objects. getString returns each nested
                    // object as JSON text, which is parsed again below.
                    responseData = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = responseData.getJSONObject(0);
                    // A missing key throws JSONException partway through. The fields read before
                    // it are updated, those after keep their previous values, and success stays
                    // true.
                    String visitorData = jsonObject.getString("VISITOR");
                    String visitationData = jsonObject.getString("VISITATION");

                    JSONObject visitor = new JSONObject(visitorData);
                    visitorKey = visitor.getString("id");
                    visitorName = visitor.getString("name");
                    visitorGender = visitor.getString("gender");
                    visitorPhoto = visitor.getString("photo");
                    visitorIdentityPhoto = visitor.getString("IDphoto");
                    visitorMobile = visitor.getString("mobile");
                    idType = visitor.getString("IDType");
                    visitorIdLicense = visitor.getString("IDNo");
                    withVehicle = visitor.getString("withVehicle");
                    vehicleNo = visitor.getString("vehicleNo");
                    visitToken = visitor.getString("visitToken");
                    visitorExtraField = visitor.getString("EXTRA_FIELD");

                    JSONObject visitation = new JSONObject(visitationData);
                    neighbourhoodId = visitation.getString("neighbourhoodId");
                    residentId = visitation.getString("residentId");
                    residentName = visitation.getString("residentName");
                    residentBlockstreetId = visitation.getString("blockstreetId");
                    residentUnitId = visitation.getString("unitId");
                    visitUnitNo = visitation.getString("unit");
                    visitType = visitation.getString("visitType");
                    totalVisitors = visitation.getString("totalVisitor");
                    visitPurpose = visitation.getString("visitPurpose");
                    visitStatus = visitation.getString("status");
                    visitPass = visitation.getString("visitPass");
                    visitDate = visitation.getString("visitDate");
                    visitTime = visitation.getString("visitTime");
                    departDate = visitation.getString("departDate");
                    departTime = visitation.getString("departTime");
                    checkInTime = visitation.getString("checkin");
                    checkOutTime = visitation.getString("checkout");
                    checkInDuration = visitation.getString("checkedInDuration");
                    // The "stayDuration" value is stored in scannedCode.
                    scannedCode = visitation.getString("stayDuration");
                    blacklisted = visitation.getString("BLACKLISTED");
                    recurring = visitation.getString("RECURRING");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRcodeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRcodeFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts and dismissed first thing in onPostExecute, on
            // success and failure alike.
            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                // Codes from another site give the invalid-code message whatever their status.
                if (neighbourhoodId.equals(condoId)) {
                    // "A" and "P" go through the date check, "I" opens check-out, and "T" is
                    // expired. "O" is allowed again only for a MULTIPLE visit before its
                    // departure, and any other status means the visit is waiting for approval.
                    if (visitStatus.equals("A") || visitStatus.equals("P")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                        String getDateStr = sdf.format(Calendar.getInstance().getTime());
                        Date getDateNow = null;
                        Date getDate = null;

                        // Today and visitDate are both parsed with the "dd MMM yyyy" pattern,
                        // which drops the time. A past date then gives the expired message, a
                        // future date the too-early message, and only the same day continues.
                        try {
                            getDateNow = sdf.parse(getDateStr);
                            getDate = sdf.parse(visitDate);
                            Log.d("ScanQRcodeFragment", "getDate: " + getDateNow);
                            Log.d("ScanQRcodeFragment", "getDate: " + getDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // check date condition
                        if (getDate.before(getDateNow)) {
                            // Show past date dialog
                            String msg = getResources().getString(R.string.txt_qrcode_expired);
                            showSuccessDialog(msg);
                        } else if (getDate.after(getDateNow)) {
                            // show unable to check in dialog
                            String msg = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
                            showSuccessDialog(msg);
                        } else {
                            // On the visit day a pending ("P") visit goes to the invite-pending
                            // dialog, while an approved ("A") visit must also pass the time window
                            // below.
                            if (visitStatus.equals("P")) {
                                showInvitePendingDialog();
                            } else {
                                // Now, the visit time and "11:59 PM" are all parsed with "hh:mm
                                // a", so they fall on the same base day and compare by time of day
                                // alone.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                String currentTime = simpleDateFormat.format(Calendar.getInstance().getTime());
                                try {
                                    Date endTime = simpleDateFormat.parse("11:59 PM");
                                    Date time_now = simpleDateFormat.parse(currentTime);
                                    Date time_checkin = simpleDateFormat.parse(visitTime);

                                    // The window opens one hour before the visit time. For
                                    // visitTime "02:30 PM" it opens at 01:30 PM: at 01:45 PM the
                                    // blacklist check runs, while at 01:00 PM, or at 11:59 PM or
                                    // later, the message is shown.
                                    long timeAgo_oneHour = TimeUnit.HOURS.toMillis(-1);
                                    time_checkin = new Date(time_checkin.getTime() + timeAgo_oneHour);

                                    if (time_now.after(time_checkin) && time_now.before(endTime)) {
                                        checkBlacklist();
                                    } else {
                                        String msg = "Visitors are only allowed to check-in an hour before and after the arrival time register.";
                                        showSuccessDialog(msg);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (visitStatus.equals("I")) {
                        // A visitor already checked in ("I") is offered check-out instead of
                        // check-in.
                        showCheckOutDialog();
                    } else if (visitStatus.equals("T")) {
                        String msg = getResources().getString(R.string.txt_qrcode_expired);
                        showSuccessDialog(msg);
                    } else if (visitStatus.equals("O")) {
                        // multiple-day visit: check against depart date and time
                        if (visitType.equals("MULTIPLE")) {
                            // For a MULTIPLE visit with status "O", day and time are compared
                            // separately. Before the depart date the blacklist check runs, after
                            // it the code counts as used, and on the depart date itself only a
                            // departTime still ahead allows entry.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                            String getDateStr = sdf.format(Calendar.getInstance().getTime());
                            Date getDateNow = null;
                            Date getDepartDate = null;

                            try {
                                getDateNow = sdf.parse(getDateStr);
                                getDepartDate = sdf.parse(departDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Times are again parsed with "hh:mm a". On the depart day, with
                            // departTime "06:00 PM", a scan at 05:00 PM passes and one at 06:00 PM
                            // or later shows the used message.
                            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            String getTimeStr = sdfTime.format(Calendar.getInstance().getTime());
                            Date getTimeNow = null;
                            Date getDepartTime = null;

                            try {
                                getTimeNow = sdfTime.parse(getTimeStr);
                                getDepartTime = sdfTime.parse(departTime);
                                Log.d("ScanQRcodeFragment", "getTime: " + getTimeNow);
                                Log.d("ScanQRcodeFragment", "getTime: " + getDepartTime);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // check date
                            if (getDateNow.equals(getDepartDate)) {
                                // equals - check what the time now
                                if (getDepartTime.after(getTimeNow)) {
                                    // check visitor.
                                    checkBlacklist();
                                } else {
                                    // dialog qr code used.
                                    String msg = getResources().getString(R.string.txt_qrcode_used);
                                    showSuccessDialog(msg);
                                }
                            } else if (getDateNow.before(getDepartDate)) {
                                // still can check visitor.
                                checkBlacklist();
                            } else {
                                // dialog qr code used.
                                String msg = getResources().getString(R.string.txt_qrcode_used);
                                showSuccessDialog(msg);
                            }
                        } else {
                            // dialog qr code use for single
                            String msg = getResources().getString(R.string.txt_qrcode_used);
                            showSuccessDialog(msg);
                        }
                    } else {
                        // Any status not matched above gives the waiting-for-approval message.
                        String msg = getResources().getString(R.string.txt_visitor_wait_approval);
                        showSuccessDialog(msg);
                    }
                } else {
                    // invalid qr code
                    String msg = getResources().getString(R.string.txt_qrcode_invalid);
                    // The lookup succeeded, but the visit belongs to a different site than the
                    // session's condo id.
                    showSuccessDialog(msg);
                }
            } else {
                // invalid qr code
                String msg = getResources().getString(R.string.txt_qrcode_invalid);
                showSuccessDialog(msg);
            }
        }

    }

    // Posts a visit status change and then shows a result dialog whose OK resumes scanning. In
    // this class it is started only from the check-out dialog, with status "O".
    private class VisitStatusTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient webServiceClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String visitorId;
        private final String userId;
        private final String status;
        private final String remark;
        private final String reference;
        private final String visitorToken;

        VisitStatusTask(String action, String token, String visitorId, String userId, String status, String remark, String reference, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.userId = userId;
            this.status = status;
            this.remark = remark;
            this.reference = reference;
            this.visitorToken = visitorToken;
        }

        /**
         * Sends the captured values: visitor id, guard user id, status, remark, reference and
         * visit token. A null remark or reference goes to MultipartParams as given.
         */
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("iCompanyUserId", userId);
            requestParams.putString("sStatus", status);
            requestParams.putString("sRemark", remark);
            requestParams.putString("sReference", reference);
            requestParams.putString("sVisitorToken", visitorToken);

            response = webServiceClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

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
            // Dismisses the progress dialog shown in onPreExecute before the result dialog
            // appears.
            CommonUtilities.dismissProgressDialog();

            if (success) {
                VisitHelper visitHelper = new VisitHelper();
                // The message depends on the status this task was built with. The name is read
                // from the fragment's visitorName at this moment, since the task keeps no name of
                // its own.
                if (status.equals("I")) {
                    dialogMessage = getResources().getString(R.string.txt_visitor_checked_in);
                    dialogMessage = dialogMessage.replace("[visitor_name]", visitorName);
                    pendingEventType = checkInEventType;
                } else if (status.equals("O")) {
                    dialogMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    dialogMessage = dialogMessage.replace("[visitor_name]", visitorName);
                    pendingEventType = checkOutEventType;
                }

            } else {
                // A failed request shows a generic retry message in the same dialog, with no event
                // type recorded.
                dialogMessage = "Please try again.";
            }

            // Show dialog visitor checked-in/out.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.setCancelable(false);

            Button btnOk;
            TextView tvMesg;
            LinearLayout layout;

            btnOk = (Button) view.findViewById(R.id.btn_ok);
            tvMesg = (TextView) view.findViewById(R.id.tv_msg);
            layout = (LinearLayout) view.findViewById(R.id.layout_root);

            // Stored in actionDialog, the same field showSuccessDialog uses, so the OK listener
            // dismisses this newest dialog.
            actionDialog = builder.create();
            actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
            actionDialog.show();

            tvMesg.setText(dialogMessage);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionDialog.dismiss();
                    resumeScanning();
                }
            });


        }

    }

    // Looks up a resident by the id that followed the "R" prefix. A resident of this site gets the
    // profile dialog, one from another site gets an invalid-code dialog, and a failed request
    // resumes scanning silently.
    private class ResidentLookupTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient webServiceClient = new WebServiceClient();

        private final String action;
        private final String token;
        private final String companyUserId;

        ResidentLookupTask(String action, String token, String companyUserId) {
            this.action = action;
            this.token = token;
            this.companyUserId = companyUserId;
        }

        /**
         * The company user id is sent as "iCompanyUserId", and Name, CompanyId, UnitNo, Sex and
         * Photo are read from the first data element.
         */
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyUserId", companyUserId);

            response = webServiceClient.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    responseData = new JSONArray(response.get("data").toString());

                    JSONObject jsonObject = responseData.getJSONObject(0);
                    residentName = jsonObject.getString("Name");
                    residentCompanyId = jsonObject.getString("CompanyId");
                    residentUnitNo = jsonObject.getString("UnitNo");
                    residentGender = jsonObject.getString("Sex");
                    residentPhoto = jsonObject.getString("Photo");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRcodeFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRcodeFragment", "Couldn't get any data from the url");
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
            CommonUtilities.dismissProgressDialog();
            if (success) {
                // The resident's CompanyId must equal the session condo id before the profile is
                // shown.
                if (residentCompanyId.equals(condoId)) {
                    showResidentProfileDialog();
                } else {
                    // Residents of another site get a common dialog with its own icon and message;
                    // OK resumes scanning.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);
                    builder.setCancelable(false);

                    LinearLayout layout;
                    Button btnOk;
                    TextView tvMessage;
                    ImageView imgIcon;

                    layout = (LinearLayout) view.findViewById(R.id.layout_root);
                    btnOk = (Button) view.findViewById(R.id.btn_ok);
                    tvMessage = (TextView) view.findViewById(R.id.tv_msg);
                    imgIcon = (ImageView) view.findViewById(R.id.img_icon);

                    try {
                        // A failure to set the icon or text is only logged, and the dialog is
                        // still shown.
                        imgIcon.setImageResource(R.drawable.icn_dashboard_ineighbour);
                        tvMessage.setText(getResources().getString(R.string.txt_invalid_resident_qrcode));
                    } catch (Exception e) {
                        Log.e("AlertDialogManager", "" + e.getMessage());
                    }

                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //to make the background transparent
                    dialog.show();

                    btnOk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            resumeScanning();
                        }
                    });
                }
            } else {
                // A failed lookup shows no message and simply restarts the scanner.
                resumeScanning();
            }
        }

    }
}
