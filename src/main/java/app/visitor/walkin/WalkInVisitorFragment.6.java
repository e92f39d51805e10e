package app.visitor.walkin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.visitor.CheckInVisitorFragment;
import app.visitor.VisitorProfileFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class WalkInVisitorFragment extends Fragment {

    private static final String TAG = "RegisterWalkInVisitorNew4";
    String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Handler scanHandler;
    private boolean scanEnabled;
    /**
     * Scan timeout in milliseconds, passed to postDelayed. Each retry in setScanning adds 1000 to
     * it, and setScanning never resets it.
     */
    private long imageCache = 5000;
    private String capturedFileName = "";
    private int retryCount = 0;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    private boolean gattReceiverRegistered = false,serviceBound = false;
    private AlertDialog dialog;
    private BleEncryptUtils bleEncryptor;
    private ArrayList<HashMap<String,Object>> cachedVisitors = new ArrayList<>();
    private String previousVisitDate = "";
    private String noOfVisitor;
    private String mobileText;
    private String hourText;
    private String cardNumber = "";
    private String cardNumber2;
    private String bluetoothName;
    private String cardTypeCode;
    private String minuteText;
    private String genderCode;
    private String visitorMobile;
    private String initialPhone;
    private String selectedGenderCode;
    private String hasPhotoFlag;
    private String initialRemark;
    private String visitorLastName;
    private String visitorExtraField;
    private String ocrBottom;
    private boolean isNewVisitor;
    private boolean editModeFlag;
    private String callerTag;
    private String carPlateLabel;
    private String visitorCarPlate;
    private String qrVisitorToken;
    private boolean dialogShown = false;
    private String detailValue = "";
    private String detailExtra = "";
    private ImageButton backButton;
    private TextView titleView;
    private String pendingAction;
    String communityId;
    private String[] genderOptions = null;
    private String[] idTypeValues = null;
    private CountryCodePicker countryCodePicker;
    private String deviceMacAddress;
    private AccountSettingManager ocrSettings;
    private String autoCropFlag = "";
    SessionManager helper;
    private SharedPreferences appPrefs;
    private String visitorGender;
    private String visitorIdPhoto;
    private String bleTagText = "";
    private boolean cameraPermissionPending = false;
    private SharedPreferences permissionPrefs;
    private String sourceFragment = "";
    private String visitorIdNumber;
    private String checkInId;
    private WeakHandler fragmentHandler;

    private boolean searchCancelled = false;
    private String cardTypeAbbr, cardTypeColor;
    private TextInputLayout passInputLayout;
    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();


    /**
     * Holds the fragment only through a weak reference, so queued messages don't keep it alive
     * after it is destroyed. Messages that arrive once it has been collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<WalkInVisitorFragment>activityRef;
        WeakHandler(WalkInVisitorFragment context){
            activityRef = new WeakReference<WalkInVisitorFragment>(context);

        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WalkInVisitorFragment walkInVisitorFragment =activityRef.get();
            // The reference is cleared once the fragment has been collected, so each message must
            // check it before use.
            if (walkInVisitorFragment!=null){
                switch (msg.what) {
                    // Message code 8787 closes the access session, but only when a device is set
                    // and the session is still connected.
                    case 8787:
                        if (activeDevice != null && walkInVisitorFragment.accessSession.isConnected()) {
                            walkInVisitorFragment.accessSession.disconnect(true);
                        }
                        break;
                    // Message code -6688 reports a failed door-open to the fragment.
                    case -6688:
                        walkInVisitorFragment.onOpenDoorFailed();
                        break;
                    default:
                        break;
                }

            }
        }
    }


    /**
     * Starts or stops the BLE scan. Starting also arms a timeout, and a timeout that fires while
     * still scanning restarts the scan. With the starting value of 5000 the timers last 5000, 6000
     * and 7000 ms. After two retries the search gives up with GATE_NOT_FOUND.
     */
    private void setScanning(boolean enable){
        if (enable){
            Log.d(TAG, "scanning, scan period: "+imageCache);

            // The timer is posted before the scan starts. It only acts if scanEnabled is still
            // true, so a scan stopped elsewhere turns a pending timer into a no-op.
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanEnabled){
                        if (retryCount<2) {
                            retryCount++;
                            // The timeout grows before setScanning(true) is called, so the
                            // restarted scan waits 1000 ms longer than the last one.
                            imageCache = imageCache + 1000;
                            Log.d(TAG, "retry search count: " + retryCount);
                            // Stopping is skipped once the search is cancelled, and the scan is
                            // then restarted without stopping first.
                            if (!searchCancelled){
                                setScanning(false);
                            }
                            setScanning(true);
                        }else {
                            if (!searchCancelled){
                                setScanning(false);
                            }
                            if (dialog!=null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                            // Giving up tears down the dialog, the timers, the search state, the
                            // GATT receiver and the service binding before the failure dialog is
                            // shown.
                            cancelHangTimer();
                            resetSearchState();
                            // The flags guard these calls because Android throws
                            // IllegalArgumentException when unregistering a receiver or unbinding
                            // a service that isn't registered. The flags are cleared so a second
                            // teardown does nothing.
                            if (gattReceiverRegistered){
                                Log.d(TAG, "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered=false;
                            }
                            if (serviceBound){
                                Log.d(TAG, "unbind service from service connection timeout timer");
                                getActivity().unbindService(bleServiceConnection);
                                serviceBound=false;
                            }
                            showStatusDialog("GATE_NOT_FOUND",deviceMacAddress);
                        }
                    }
                }
            },imageCache);

            scanEnabled = true;
            // BluetoothLeScanner only exists from API 21, so older devices fall back to the
            // adapter's startLeScan callback.
            if (Build.VERSION.SDK_INT<21){
                bluetoothAdapter.startLeScan(leScanCallback);
            }else{
                if (leScanner!=null){
                    leScanner.startScan(scanFilters,scanSettings,scanCallback);
                }
            }
        }else{
            // Stopping does nothing unless a scan was started, so repeated stop calls are
            // harmless.
            if (scanEnabled) {
                Log.d(TAG, "stop scanning");
                scanEnabled = false;
                // The stop call is skipped while the adapter is off, and scanEnabled is still
                // cleared.
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (leScanner != null) {
                            leScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pops every entry from targetIndex to the top, inclusive, so 0 empties the back stack.
     * targetIndex must be below the entry count. An empty stack is left alone.
     */
    private void popBackStackTo(int targetIndex) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(targetIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Request codes 1 and 4 open the camera and write to temp.jpg on external storage. Codes 2 and
     * 5 open the gallery. Any other code does nothing.
     */
    private void launchImagePicker(int requestCode){
        if(requestCode == 1 || requestCode == 4) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File sdCardDirectory = Environment.getExternalStorageDirectory();
            File image = new File(sdCardDirectory, "temp.jpg");
            Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", image);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(cameraIntent, requestCode);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }else if (requestCode == 2 || requestCode ==5){
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, requestCode);
            CommonUtilities.isMenuOpen = true;
        }
    }


    /**
     * Each photo gets a unique name "img_" + 14 timestamp digits + ".jpg". Two calls within the
     * same second reuse the same file.
     */
    public void takePhoto(int requestCode){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        capturedFileName = timeStampFormat.format(calendar.getTimeInMillis());
        Log.d(TAG, "photoTime : " + capturedFileName);
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File image = new File(sdCardDirectory, "img_" + capturedFileName + ".jpg");
        Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", image);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);


        // Both camera and storage must be granted before the capture intent starts. Otherwise one
        // of three permission paths below runs.
        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED){
            cleanupTempFiles();
            showCapturingDialog();
            startActivityForResult(intent, requestCode);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }else{
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])){
                //Show Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textview = new TextView(getActivity());
                textview.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textview.setTextColor(getResources().getColor(R.color.common_text_color));
                textview.setTypeface(null, Typeface.BOLD);
                textview.setTextSize(18);
                textview.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(textview);

                final String toastMsg;

                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])){
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets IOI Community storage and access information like photos on your phone and its SD card."));
                    toastMsg = "You denied storage access";
                }else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])){
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of IOI Community<br/>"));
                    toastMsg = "You denied camera access";
                }else{
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of IOI Community<br/><b>Storage</b><br/>This lets IOI Community storage and access information like photos on your phone and its SD card."));
                    toastMsg = "You denied camera and storage access";
                }

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 100 routes the user's answer to onRequestPermissionsResult.
                        requestPermissions(requiredPermissions,100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            }else if (permissionPrefs.getBoolean(requiredPermissions[0], false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView textview = new TextView(getActivity());
                textview.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                textview.setTextColor(getResources().getColor(R.color.common_text_color));
                textview.setTypeface(null, Typeface.BOLD);
                textview.setTextSize(18);
                textview.setPadding(60, 50, 0, 0);

                builder.setCustomTitle(textview);
                builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of IOI Community<br/><b>Storage</b><br/>This lets IOI Community storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Marks that the user went to Settings, so the return through request code
                        // 101 can resume the capture.
                        cameraPermissionPending = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent,101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }else{
                //just request the permission
                requestPermissions(requiredPermissions,100);

            }
            // Written on every path where permission is missing, including the first plain
            // request. A later call that gets no rationale then takes the Settings branch. The key
            // is the CAMERA permission string, but it stands for both permissions.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // remembers that the camera permission has been requested before
            editor.putBoolean(requiredPermissions[0],true);
            // commit() writes synchronously, so the flag is stored before the permission dialog
            // returns.
            editor.commit();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        appPrefs = getActivity().getApplicationContext().getSharedPreferences(
                "iNeighbourAppPref", 0); // 0 - for private mode


        helper = new SessionManager(getActivity().getApplicationContext());
        HashMap<String,String> sessionDetails = helper.getUserDetails();
        communityId = sessionDetails.get("token");
        String userId = sessionDetails.get("userid");
        String companyId = sessionDetails.get("companyid");
        String condoId = sessionDetails.get("condoid");
        String companyName = sessionDetails.get("companyname");

        // Both broadcast receivers are registered against the activity from onCreate onward.
        getActivity().registerReceiver(qrRefreshReceiver, createRefreshQrFilter());


        Bundle bundle = getArguments();
        // Arguments and FRAGMENT_FROM_ROOT must be present; a null value throws at the equals
        // checks below.
        sourceFragment = bundle.getString("FRAGMENT_FROM_ROOT");
        hourText = bundle.getString("residentId");
        String residentName = bundle.getString("residentName");
        String residentUnitNo = bundle.getString("unitNo");
        minuteText = bundle.getString("propertyId");
        String secondText = bundle.getString("residentMobile");
        String typeText = bundle.getString("ownerMobile");
        previousVisitDate = bundle.getString("previousVisitDate");
        deviceEntries = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("visitorPassValue");
        String checkInType = bundle.getString("checkInType");
        hasPhotoFlag = bundle.getString("visitPurpose");
        ocrBottom = bundle.getString("withVehicle");
        noOfVisitor = bundle.getString("noOfVisitor");


        getActivity().registerReceiver(visitorInfoReceiver, createLastVisitFilter());

        // visitor arriving from the QR code scan screens
        if (sourceFragment.equals("ScanQRcodeFragment") || sourceFragment.equals("ScanQRcodeFragment2")) {

            mobileText = bundle.getString("visitorId");
            bluetoothName = bundle.getString("visitorName");
            initialRemark = bundle.getString("qrDrivingLicenseId");
            String genderTypeStr = bundle.getString("qrVisitorGender");
            String btPass = bundle.getString("qrVisitorPhoto");
            String visitorIdPassString = bundle.getString("qrVisitorIdPhoto");
            String qrVisitorMobile = bundle.getString("qrVisitorMobile");
            String visitorIdType = bundle.getString("qrVisitorIdType");
            String visitorPass = bundle.getString("qrVisitorPass");
            initialPhone = bundle.getString("qrInputNo");
            qrVisitorToken = bundle.getString("qrVisitorToken");


            // For QR arrivals the BLE tag text starts as the scanned input number, and the visitor
            // id doubles as the check-in id.
            bleTagText = initialPhone;
            checkInId = mobileText;
            // Only the first scan screen marks a new visitor, and only the second turns on edit
            // mode.
            isNewVisitor = sourceFragment.equals("ScanQRcodeFragment");
            editModeFlag = sourceFragment.equals("ScanQRcodeFragment2");

        }
        else {
            // The car plate is read only when withVehicle is "Y", in either case.
            if (ocrBottom != null && ocrBottom.equalsIgnoreCase("Y"))
                bleTagText = bundle.getString("carPlateNo");
        }
        cardNumber = bundle.getString("idNoOrCarPlate");
        String extraFields = bundle.getString("previousDataHasChanged");
        cardNumber2 = bundle.getString("has_previous_data");
        // Previous visitor and visitation info are read only when has_previous_data is "Y".
        // Otherwise both stay empty strings.
        if (cardNumber2!=null && cardNumber2.equalsIgnoreCase("Y")){
            detailValue = bundle.getString("visitor_info");
            detailExtra = bundle.getString("visitation_info");
        }
        if (sourceFragment.equals("vstPrfFrg")) {

            checkInId = bundle.getString("visitorId");
            visitorLastName = bundle.getString("visitorName");
            visitorIdNumber = bundle.getString("visitorIdNumber");
            visitorMobile = bundle.getString("visitorMobile");
            visitorGender = bundle.getString("visitorGender");
            visitorCarPlate = bundle.getString("visitorCarPlate");
            visitorIdPhoto = bundle.getString("visitorIdPhoto");
            String visitorPhoto = bundle.getString("visitorPhoto");
            visitorExtraField = bundle.getString("visitorExtraField");
        }
        Log.d(TAG, "bundle: " + bundle.keySet());

        prepareTessData();
        autoCropFlag = appPrefs.getString("ocrIsEnabled","");
        // ocrSettings must be set by the time getInterlinkedHardwares is called below, or that
        // call throws.
        loadOcrSettings();

        bleEncryptor = new BleEncryptUtils();

        cachedVisitors = ocrSettings.getInterlinkedHardwares(getActivity());
        // The handler is created last, after every field its messages touch has been set.
        fragmentHandler = new WeakHandler(this);

    }

    public void toggleKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard from the activity's input manager, and the passed view
        // plays no part.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * "I" shows the checked-in message, or the edited message when the caller is the visitor
     * profile. "R" shows the decline message with an error icon. Any other action leaves the
     * message empty.
     */
    private void showActionDialog(final String action,String name){
        final String tempMsg,text;
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        Button btn_ok=(Button)view.findViewById(R.id.btn_ok);
        TextView tv_msg=(TextView)view.findViewById(R.id.tv_msg);
        ImageView img_photo = view.findViewById(R.id.img_photo);
        LinearLayout layoutRoot = view.findViewById(R.id.layout_root);




        // A failed resource lookup or name replacement is only logged, and the dialog still opens
        // without a message.
        try {
            if(action.equals("I")){
                if (sourceFragment.equals("vstPrfFrg")){
                    text = getResources().getString(R.string.txt_visitor_edited);
                }else{
                    text = getResources().getString(R.string.txt_visitor_checked_in);
                }
                tempMsg=text.replace("[visitor_name]",name);

            }else if(action.equals("R")){
                text=getResources().getString(R.string.txt_decline_add_walkin);
                img_photo.setImageResource(R.drawable.icn_error);
                tempMsg=text;
            }else{
                tempMsg="";
            }
            tv_msg.setText(tempMsg);
        }catch(Exception e){
            Log.e(TAG, ""+e.getMessage());
        }
        dialog=builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dismissDialog();
                Fragment fragment = new CheckInVisitorFragment();
                recycleBitmaps();
                // Returning to the visitor profile passes the check-in id as "ID" so the profile
                // reopens on the same visitor.
                if (sourceFragment.equals("vstPrfFrg")){
                    fragment = new VisitorProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "CheckInVisitor");
                    bundle.putString("ID",checkInId);
                    fragment.setArguments(bundle);
                }
                // QR arrivals swap in the next screen without adding a back-stack entry. Other
                // callers first clear the back stack, then add the new screen under TAG so Back
                // reverts it.
                if (sourceFragment.equals("ScanQRcodeFragment") || sourceFragment.equals("ScanQRcodeFragment2")){
                    FragmentTransaction fragmentTransaction = null;
                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.remove(WalkInVisitorFragment.this);
                    fragmentTransaction.commit();
                }else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    popBackStackTo(0);
                    FragmentTransaction fragmentTransaction = null;
                    fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.remove(WalkInVisitorFragment.this);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();
                }

            }
        });

    }

}
