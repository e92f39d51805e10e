/*
 * Reads visitor and resident QR passes, by camera or by typed entry, checks them against the
 * server, and shows the next step: registration, check-out or a refusal. A detector processor
 * installed by scanQrCode takes the first code and starts ResidentLookupTask or VisitorLookupTask.
 * Most dialogs re-arm that processor through resetCameraState and scanQrCode. After a check-out,
 * the saved hardware list drives unlocking: gate entries scan for a MAC address, bind
 * BLELiftService and write an encrypted command to a GATT characteristic, while lock entries go
 * through BleManager and device-type tasks. Shared fields carry state between tasks, timers and
 * callbacks, and counters plus a hang timer bound the retries.
 */
package app.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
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

import androidx.fragment.app.Fragment;

import app.adapter.DeviceListAdapter;
import app.camera.CameraHelper;
import app.component.ComponentFactory;
import app.device.BioSwitchHelper;
import app.device.BlacklistTask;
import app.device.BleManager;
import app.device.ConnectTask;
import app.device.ConnectionListener;
import app.device.DeviceDispatcher;
import app.device.DeviceType;
import app.device.Ma300OpenTask;
import app.device.Uuids;
import app.device.ZkBluetoothDevice;
import app.visitor.walkin.SecurityHomeBottomMenuFragment;
import app.visitor.walkin.WalkInRegistrationFragment;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.BitmapDownloadTask;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment hosts both the scanning screen and the check-out unlock flow, so camera, network
 * and Bluetooth code all read and write the same fields. Two pieces of code run off the main
 * thread: the detector processor, which hands its UI work to runOnUiThread, and each task's
 * doInBackground.
 */
public class ScanQrCodeFragment extends Fragment {

    private static final String TAG = "ScanQRcodeFragment2";

    /**
     * Static, so every instance shares it. It is set when the detector accepts a code and cleared
     * by resetCameraState, which releases CameraHelper only while this flag is set.
     */
    private static boolean visitorCheckedIn;
    /**
     * Public and static so that the static MessageHandler and the device tasks can read the lock
     * chosen by searchDoor or checkOutAll. It keeps its value across fragment instances until
     * another search replaces it.
     */
    public static ZkBluetoothDevice selectedDevice;

    /**
     * Visit, visitor and resident details that the lookup tasks copy from server responses in
     * doInBackground. The dialogs and the bundles passed to the next fragment read them
     * afterwards. A JSON null read with getString arrives as the text "null", which is the case
     * the comparisons against that word cover.
     */
    private String visitToken, visitorId, visitorName, visitPass, neighbourhoodId, residentId, residentName,
                    residentGender, residentUnit, residentPhoto, residentNeighbourhoodId, notifyActionName,
                    visitorExtraField;

    private String visitorPhoto, visitorIdentityPhoto, visitorGender, visitorMobile, visitorIdType;

    private String visitorIdLicense, vehicleNo, withVehicle, residentBlockId, residentUnitId, checkInDuration,
                    visitType, totalVisitor, visitPurpose, visitorQrCode, visitorPassId, visitStatus,
                    visitDate, departDate, visitTime, departTime, checkInTime, checkOutTime, stayDuration;

    private String visitBlacklisted, recurring, blacklistStatus, residentUnitNo, unlockType;
    private String gateAddress, serialNo, doorName, pairingCode, devicePassword;

    /**
     * One parameter object shared by every task in this class. Each doInBackground adds its own
     * keys to this instance before sending, rather than building a fresh set.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * response, isSuccess, jsonResponseData, jsonResultsData and message are written by whichever
     * task last ran its background step. That task's onPostExecute then reads them, so they hold
     * only the outcome of the most recent call.
     */
    HashMap<String, Object> response;
    Boolean isSuccess;
    JSONArray jsonResponseData;
    JSONObject jsonResultsData;
    String message;
    private String sessionToken;

    private boolean writing;

    /**
     * Server action names, sent as the sAction parameter. notifyCheckIn is copied into
     * notifyActionName only when a check-out finishes with an empty hardware list.
     */
    private String actionCheckOut = "checkOutVisitor2",
                   actionGetResident = "getResident",
                   actionBlacklist = "checkVisitorBlacklist",
                   actionGetVisitor = "getVisitor2",
                   notifyCheckIn = "VISIT_NOTIFY_CHECKIN";

    private String userCondoId;
    /**
     * Preferences holding one boolean per permission name. requestCameraPermission reads the
     * camera entry when no rationale is due, to choose between the settings dialog and a plain
     * request.
     */
    private SharedPreferences permissionStatus;
    View rootView;
    private ImageButton backBtn;
    /**
     * visitCount is the one-shot guard for opening registration. Scanned codes are acted on only
     * while it is 0, CheckBlacklistTask sets it to 1, and it returns to 0 in onCreateView, or in
     * onResume when the sampled back stack has one entry. backStackEntryCount is sampled just
     * before each transaction this fragment commits.
     */
    private int backStackEntryCount, layoutWidth, visitCount = 0;

    /**
     * scannedPassNo holds the raw code until it is split or moved; in check-out mode its value
     * moves to checkOutPassNo and it becomes null. scanResidentId and scanPropertyId come from a
     * resident code split at its first hyphen.
     */
    private String scannedPassNo, checkOutPassNo, pendingVisitorId = "", scanResidentId, scanPropertyId;
    /**
     * Taken from the FRAGMENT_FROM_ROOT argument. The value ScanPassCheckOut switches scanning
     * into check-out mode, and RegisterWalkInVisitorNew4 makes a scan return its code instead of
     * looking it up. The empty default stays only when no arguments bundle was given.
     */
    private String originFragment = "";

    private TextView hostName, retryStatusText;
    /**
     * Created anew by every startScan, so search timeouts and connect retries are posted on the
     * handler of the latest scan.
     */
    private Handler mainHandler;
    private MessageHandler messageHandler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter deviceListAdapter;
    private BleManager bleManager;
    private ArrayList<HashMap<String, Object>> savedDevices = new ArrayList<>();

    private BleEncryptUtils mEncryptUtils;
    private AccountSettingManager preferenceStore;
    private SessionManager userPrefs;

    /**
     * scanning stays true from startScan until a match, a give-up or a cancel stops the LE scan.
     * The timeout runnable in setScanning acts only while it is still true.
     */
    private boolean scanning, deviceFound, scanDone;
    boolean cameraOpened = false;
    private String deviceAddress, deviceId, deviceName;
    private DeviceType deviceModel;
    private BLELiftService mService;
    private List<BluetoothGattCharacteristic> characteristics;
    /**
     * The GATT characteristic that receives the unlock command. onDeviceFound clears it, and it is
     * filled when services are discovered.
     */
    private BluetoothGattCharacteristic targetCharacteristic = null;

    /**
     * Several dialogs reassign connectionDialog: search, unlock, connection-failed and blacklist.
     * Every dismiss through it therefore closes whichever of those was created last.
     */
    private AlertDialog invitePendingDialog, checkOutDialog, actionSuccessDialog, connectionDialog;

    /**
     * connectTimer bounds one GATT connection attempt and hangTimer bounds a whole gate attempt.
     * Each startHangTimer replaces hangTimer, so cancelHangTimer stops only the latest one.
     */
    private CountDownTimer connectTimer = null, hangTimer = null;

    ImageView photoView;
    /**
     * Set by WriteStatusReceiver and read, then cleared, by the one-second timer that
     * writeUnlockCommand starts.
     */
    private boolean writeSuceeded = false;
    /**
     * The search timeout grows by 1000 ms per search retry. With at most two retries the waits are
     * 5000, 6000 and 7000 ms, about 18 s of scanning before the gate is reported not found.
     */
    private long searchTimeout = 5000L;
    /**
     * connectTimeout grows by 500 ms per connect retry and is reset by resetRetryCounters.
     * connectRetryCount allows at most six rescans after connection timeouts, and it also decides
     * which failure branch a failed write takes.
     */
    private long connectTimeout = 4000L;
    private int searchRetryCount = 0;
    private int connectRetryCount = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole fragment
     * rather than for a single unlock.
     */
    public WriteStatusReceiver writeStatusReceiver = new WriteStatusReceiver();

    com.google.android.gms.vision.CameraSource mCameraSource;
    com.google.android.gms.vision.barcode.BarcodeDetector mDetector;

    /**
     * LE scan objects for API 21 and above, with mLeScanCallback as the path for older APIs. Every
     * startScan rebuilds both for the current deviceAddress.
     */
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback scanCallback;
    /**
     * Flags for the gate session. gattRegister and serviceBinded record whether
     * mGattUpdateReceiver is registered and BLELiftService is bound. Every teardown path checks a
     * flag and clears it after undoing that step, so each registration or binding is undone at
     * most once. connectTimeoutBool turns true on the connect timer's ticks and false when it
     * finishes.
     */
    private boolean searchCancelled = false, gattConnected = false, gattRegister = false, connectTimeoutBool = false,
        serviceBinded = false, pendingPermissionCheck = false;
    /**
     * Only the first entry is checked, in onResume, when a permission check is pending.
     */
    String[] locationPermissions = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it. The real
     * setup happens in onCreate and onCreateView.
     */
    public ScanQrCodeFragment() {
        new MultipartParams();
        new ArrayList<>();
    }

    // BLE broadcast receiver
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Handles the GATT broadcasts listed in gattIntentFilter while onDeviceFound has it
        // registered. It drives the gate flow from connection to the unlock write.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "connected");
                gattConnected = true;

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                // How a disconnect is handled depends on connectTimeoutBool. While it is false,
                // the disconnect cancels the connect timer and clears gattConnected. Once the
                // timer has ticked, it instead unregisters this receiver and unbinds the service,
                // each only if its flag says it is still active and the service is present.
                if (!connectTimeoutBool) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                } else {
                    if (mService != null) {
                        Log.d(TAG, "disconnected");
                        if (gattRegister) {
                            Log.d(TAG, "unregister gatt");
                            getActivity().unregisterReceiver(ScanQrCodeFragment.this.mGattUpdateReceiver);
                            gattRegister = false;
                        }
                        if (serviceBinded) {
                            Log.d(TAG, "unbind service");
                            getActivity().unbindService(mServiceConnection);
                            serviceBinded = false;
                        }
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the connection timeout, then looks for one specific service and
                // one characteristic inside it. Only the first matching service is searched. If
                // the characteristic is absent nothing is written, and the hang timer later ends
                // the attempt.
                connectTimer.cancel();
                for (final BluetoothGattService gattService : mService.getGattServices()) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        characteristics = gattService.getCharacteristics();
                        for (final BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d(TAG, "gatt discovered");
                                targetCharacteristic = gattCharacteristic;
                                writeUnlockCommand();
                                break;
                            }
                        }
                        break;
                    }
                }

            }
        }
    };

    /**
     * Bound by onDeviceFound. Once BLELiftService is up, it connects to deviceAddress and starts a
     * five-second timer that either retries the whole scan or gives up.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mService = ((BLELiftService.LocalBinder) service).getService();
            // A false initialize closes any dialog on screen and shows the connection-failed
            // dialog.
            if (!mService.initialize()) {
                if (connectionDialog != null && connectionDialog.isShowing()) {
                    connectionDialog.dismiss();
                }
                showConnectionFailedDialog();
            }
            mService.connect(deviceAddress);
            // Five seconds in one-second ticks, and each tick sets connectTimeoutBool so the
            // receiver tears the session down on a disconnect. The timer is cancelled when
            // services are discovered, so onFinish runs only when discovery did not arrive in
            // time.
            connectTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    connectTimeoutBool = true;
                }

                public void onFinish() {
                    connectTimeoutBool = false;
                    // Retries run only if the user has not cancelled the search. Example: on the
                    // first timeout connectRetryCount goes from 0 to 1 and the status text shows
                    // 1. A timeout with the count already at 6 shows the failure toast and resets
                    // every counter instead.
                    if (!searchCancelled) {
                        if (connectRetryCount < 6) {
                            // The rescan is delayed 500 ms, so the unregister and unbind below run
                            // first and the rescan's onDeviceFound starts from an unbound state.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectRetryCount++;
                                    connectTimeout += 500;
                                    retryStatusText.setText(getResources().getString(R.string.txt_searching_for_door_retrying)
                                            .replace("[count]", String.valueOf(connectRetryCount)));
                                    // Search counters restart for each connect retry, so every
                                    // rescan gets the full 5, 6 and 7 second sequence. Because
                                    // connectRetryCount is already above zero, startScan does not
                                    // open a second searching dialog.
                                    searchRetryCount = 0;
                                    searchTimeout = 5000;
                                    cancelHangTimer();
                                    startScan();
                                    Log.d(TAG, "Retry count: " + connectRetryCount);
                                }
                            }, 500);
                        } else {
                            cancelHangTimer();
                            if (connectionDialog != null && connectionDialog.isShowing()) {
                                connectionDialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            }
                            resetRetryCounters();
                        }
                    }
                    // Runs whether or not a retry was scheduled, so each attempt releases its own
                    // receiver and binding.
                    if (gattRegister) {
                        Log.d(TAG, "unregister gatt from service connection timeout timer");
                        getActivity().unregisterReceiver(mGattUpdateReceiver);
                        gattRegister = false;
                    }
                    if (serviceBinded) {
                        Log.d(TAG, "unbind service from service connection timeout timer");
                        getActivity().unbindService(ScanQrCodeFragment.this.mServiceConnection);
                        serviceBinded = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The disconnect branch of the receiver checks for this null before tearing anything
            // down.
            mService = null;
        }
    };

    /**
     * Added to each BleManager that connectBleHardware creates. A disconnect is reported to
     * messageHandler under the connectSuccess code.
     */
    private BleManager.ControlListener controlListener = new BleManager.ControlListener() {

        @Override
        public void onDisconnected() {
            Log.d(TAG, " control fragment update !");
            messageHandler.obtainMessage(MessageHandler.connectSuccess).sendToTarget();
        }
    };

    /**
     * Result callback for the bio-switch path in unlockDevice. Its result goes through
     * handleBleResult like those of the other device types.
     */
    private ConnectionListener unlockCallback = new ConnectionListener() {
        @Override
        public void onResult(boolean success) {
            handleBleResult(success);
            if (success && bleManager.getConnectedDevice() != null) {
                bleManager.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Last step of the lock path: handleBleResult or checkOutAll call this once the wanted device
     * is connected, and the outcome goes to onBleUnlockResult. Without a connection, only the
     * connection-failed dialog is shown.
     */
    private void openDoorIfConnected() {
        if (bleManager.isConnected()) {
            DeviceDispatcher.openByType(getActivity(), 5, bleManager.getConnectedDevice(), new ConnectionListener() {
                @Override
                public void onResult(boolean value) {
                    onBleUnlockResult(value);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Sends the unlock once the characteristic is known. The hang timer is no longer needed, the
     * searching dialog closes and the unlock dialog reopens. A one-second timer then reads
     * writeSuceeded, which WriteStatusReceiver may have set meanwhile, to choose between a plain
     * teardown and failure handling.
     */
    private void writeUnlockCommand() {
        cancelHangTimer();
        if (connectionDialog != null) {
            if (connectionDialog.isShowing()) {
                connectionDialog.dismiss();
            }
        }
        // mEncryptUtils was given this gate's MAC address in unlockOrSearchGate, so the command is
        // built for the device being written to.
        mService.writeCharacteristic(targetCharacteristic, mEncryptUtils.encryptSlotCommand("1"));
        showUnlockDialog(visitorName);
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Success releases the receiver and the binding at once and clears all counters.
                // Clearing the flags also re-enables the Unlock button in showUnlockDialog, which
                // refuses while both flags are set.
                if (writeSuceeded) {
                    if (gattRegister) {
                        Log.d(TAG, "unregister gatt from gate unlocked timer is written");
                        getActivity().unregisterReceiver(mGattUpdateReceiver);
                        gattRegister = false;
                    }
                    if (serviceBinded) {
                        Log.d(TAG, "unbind service from gate unlocked timer is written");
                        getActivity().unbindService(mServiceConnection);
                        serviceBinded = false;
                    }
                    writing = false;
                    resetRetryCounters();
                    writeSuceeded = false;
                } else {
                    // On a failed write with retries left, the session is torn down 200 ms later
                    // with a toast, and no rescan starts. Once connectRetryCount has reached six,
                    // only the counters and the writing flag are reset, plus a toast if a dialog
                    // is showing.
                    if (connectRetryCount < 6) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionDialog != null) {
                                    if (connectionDialog.isShowing()) {
                                        connectionDialog.dismiss();
                                    }
                                }
                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();
                                if (gattRegister) {
                                    Log.d(TAG, "unregister gatt from gate unlocked timer not written");
                                    getActivity().unregisterReceiver(mGattUpdateReceiver);
                                    gattRegister = false;
                                }
                                if (serviceBinded) {
                                    Log.d(TAG, "unbind service from gate unlocked timer not written");
                                    getActivity().unbindService(mServiceConnection);
                                    serviceBinded = false;
                                }
                                resetRetryCounters();
                                writing = false;
                                writeSuceeded = false;
                            }
                        }, 200);
                    } else {
                        Log.d(TAG, "not written, retry 6 times");
                        resetRetryCounters();
                        writing = false;
                        if (connectionDialog != null) {
                            if (connectionDialog.isShowing()) {
                                connectionDialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Resumes an unlock after a location permission result, with unlockType choosing the gate or
     * lock path. unlockType must not be null, since a switch on a null String throws
     * NullPointerException. Each branch does nothing while a value it needs is null.
     */
    private void unlockByType() {
        switch (unlockType) {
            case "DOOR":
                Log.d(TAG, "unlock type: " + unlockType + "\ngate address: " + gateAddress);
                if (gateAddress != null) {
                    unlockOrSearchGate(gateAddress);
                }
                break;
            case "LOCK":
                Log.d(TAG, "unlock type: " + unlockType + "\nserial no: " + serialNo
                + "\ndoor name: " + doorName + "\npairing code: " + pairingCode);
                if (serialNo != null && doorName != null && pairingCode != null && devicePassword != null) {
                    connectBleHardware(serialNo, doorName, pairingCode, devicePassword);
                }
        }
    }

    /**
     * Acts only while CommonUtilities.isWebViewOpen is set, which the camera permission paths do
     * once access is granted. If cameraOpened is already true, the call releases CameraHelper and
     * clears the flag. Otherwise it adds a CameraHelper preview and the manual-entry overlay into
     * the cameraPreview frame, one more of each per such call.
     */
    private void showCameraPreview() {
        if (CommonUtilities.isWebViewOpen) {
            if (cameraOpened) {
                cameraOpened = false; CameraHelper.release();
            } else {
                CameraHelper mPreview = new CameraHelper(getActivity(), mCameraSource);
                final FrameLayout mRLLayout = (FrameLayout) rootView.findViewById(R.id.cameraPreview);
                mRLLayout.addView(mPreview);
                addScanOverlay(mRLLayout);
            }
        }

    }

    /**
     * Stops the camera source without releasing it. cameraOpened is cleared only when a source
     * exists.
     */
    private void stopCameraPreview() {
        if (mCameraSource != null) {
            mCameraSource.stop();
            cameraOpened = false;
        }

    }

    /**
     * With camera permission already granted, it sets the shared flag and shows the preview.
     * Without it, and with no rationale due, a stored true flag sends the user to app settings
     * with request code 101, and a false flag requests directly with code 0. When a rationale is
     * due, a dialog explains first and ALLOW requests.
     */
    private void requestCameraPermission() {
        int hasCameraPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA");
        if (hasCameraPermission != 0) {
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CAMERA")) {
                if (permissionStatus.getBoolean("android.permission.CAMERA", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // custom title for the message box
                    TextView titleBox = new TextView(getActivity());
                    titleBox.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleBox.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleBox.setTypeface(null, Typeface.BOLD);
                    titleBox.setTextSize(18);
                    titleBox.setPadding(60,50,0,0);
                    builder.setCustomTitle(titleBox);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/><br/>To enable this, click App Settings below and activate Camera under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();

                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // The result comes back to onActivityResult under code 101, which
                            // re-checks the permission and shows the preview if it is now granted.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(),"Go to Permissions to Grant Camera", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),"You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // onRequestPermissionsResult handles code 0 and only records the outcome in
                    // CommonUtilities.isWebViewOpen.
                    requestPermissions(new String[]{"android.permission.CAMERA"}, 0);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // custom title for the message box
                TextView titleBox = new TextView(getActivity());
                titleBox.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                titleBox.setTextColor(getResources().getColor(R.color.common_text_color));
                titleBox.setTypeface(null, Typeface.BOLD);
                titleBox.setTextSize(18);
                titleBox.setPadding(60,50,0,0);
                builder.setCustomTitle(titleBox);
                builder.setMessage("This lets you use your camera inside of i-Neighbour");

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{"android.permission.CAMERA"}, 0);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),"You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        } else {
            CommonUtilities.isWebViewOpen = true;
            showCameraPreview();
        }
    }

    /**
     * Dialog handlers usually follow this with scanQrCode. It releases CameraHelper only if a code
     * was accepted since the last reset; scanQrCode then installs a new processor.
     */
    public static void resetCameraState() {
        if (visitorCheckedIn) {
            visitorCheckedIn = false; CameraHelper.release();
        }
    }

    /**
     * Called when a gate attempt ends by success, failure, give-up or cancel, so the next attempt
     * starts with a 5000 ms search wait and a fresh retry budget.
     */
    private void resetRetryCounters() {
        connectRetryCount = 0;
        searchRetryCount = 0;
        searchTimeout = 5000;
        connectTimeout = 5000;
    }


    /**
     * Uses bluetoothAdapter and deviceAddress, which unlockOrSearchGate sets before startScan, to
     * build a filter on that single address. On older APIs nothing is built, and the legacy
     * callback compares addresses itself.
     */
    private void initBleScanner() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(2)
                    .build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(deviceAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Both API paths end the same way. When the reported device has deviceAddress, the scan stops
     * and onDeviceFound starts the GATT connection.
     */
    private void initScanCallback() {
        if (Build.VERSION.SDK_INT < 21) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d(TAG, "device " + deviceAddress + " found");
                        setScanning(false);
                        onDeviceFound();
                    }
                }
            };
        }
        else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();
                    if (btDevice.getAddress().equals(deviceAddress)) {
                        Log.d(TAG, "device " + deviceAddress + " found");
                        setScanning(false);
                        onDeviceFound();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {}

                // A platform scan failure ends the attempt with the gate-not-found dialog, unless
                // the user cancelled or the fragment is no longer attached.
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(TAG, "Scan fail"+String.valueOf(errorCode));
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                    } else if (isAdded()) {
                        if (connectionDialog != null) {
                            if (connectionDialog.isShowing()) {
                                connectionDialog.dismiss();
                            }
                        }
                        Log.d(TAG, "found not found: ");
                        showSearchDialog("GATE_NOT_FOUND", deviceAddress);
                    }
                }
            };
        }
    }

    /**
     * Shown when a resident code belongs to a neighbourhood other than the logged-in user's condo.
     * OK closes it and re-arms the scanner.
     */
    private void showInvalidResidentDialog() {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);


        LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);

        Button button = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) alertDialogView.findViewById(R.id.img_icon);

        try {
            icon.setImageResource(R.drawable.icn_dashboard_ineighbour);
            msg.setText(getResources().getString(R.string.txt_invalid_resident_qrcode));

        } catch (Exception e) {
            Log.e("AlertDialogManager", "" + e.getMessage());
        }

        final android.app.AlertDialog showDialog = dialog.create();
        showDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        showDialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog.dismiss();
                resetCameraState();
                scanQrCode();
            }
        });

    }

    /**
     * Overall cap on one gate attempt: 8000 × 3 = 24000 ms, longer than the roughly 18 s of search
     * retries. It fires only if no give-up, connect retry or unlock write has cancelled it first.
     * It then closes the dialog and resets the counters. If the fragment is still attached, it
     * also releases the receiver and the binding and shows the failure toast.
     */
    private void startHangTimer() {
        long timeInMilliSec = 8000L * 3;
        Log.d(TAG, "hang period: " + timeInMilliSec);
        hangTimer = new CountDownTimer(timeInMilliSec, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (connectionDialog != null) {
                    if (connectionDialog.isShowing()) {
                        connectionDialog.dismiss();
                    }
                }
                resetRetryCounters();
                if (isAdded()) {
                    if (gattRegister) {
                        Log.d(TAG, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(mGattUpdateReceiver);
                        gattRegister = false;
                    }
                    if (serviceBinded) {
                        Log.d(TAG, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(mServiceConnection);
                        serviceBinded = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }

        }.start();
    }

    /**
     * Starts a fresh GATT session for the found gate. All per-connection state is cleared first,
     * so every call registers the receiver and binds the service. bindService with
     * BIND_AUTO_CREATE returns before the service is ready; the connect itself happens in
     * mServiceConnection.onServiceConnected.
     */
    private void onDeviceFound() {
        connectTimer = null;
        gattConnected = false;
        connectTimeoutBool = false;
        serviceBinded = false;
        gattRegister = false;
        targetCharacteristic = null;
        characteristics = null;
        Log.d(TAG, "trying to connect");
        if (!gattRegister) {
            Log.d(TAG, "register gatt");
            getActivity().registerReceiver(mGattUpdateReceiver, gattIntentFilter());
            gattRegister = true;
        }
        if (!serviceBinded) {
            Log.d(TAG, "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBinded = true;
        }
    }

    /**
     * Shown when Bluetooth is off or a device is not connected. Try Again only reopens the unlock
     * dialog, from which the user starts the check-out unlock again.
     */
    private void showConnectionFailedDialog() {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);
        LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) alertDialogView.findViewById(R.id.img_icon);
        Button btnClose = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView header = (TextView) alertDialogView.findViewById(R.id.tv_title);
        TextView msg = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        btnClose.setAllCaps(false);

        try {
            icon.setImageResource(R.drawable.icn_error);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setText(getResources().getString(R.string.txt_connection_failed));
            msg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnClose.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        connectionDialog = dialog.create();
        connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        connectionDialog.show();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionDialog.dismiss();
                showUnlockDialog(visitorName);
            }
        });
    }

    private void cancelHangTimer() {
        Log.d(TAG, "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * When the caller is the walk-in registration screen, the scanned code goes back in a
     * broadcast under qr_pass and this fragment leaves the back stack, so no lookup happens.
     */
    private void sendRefreshQr() {
        Intent intent = new Intent("com.ixririx.ioicommunity.refresh_qr");
        intent.putExtra("qr_pass", scannedPassNo);
        getActivity().sendBroadcast(intent);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Runs after a successful check-out, going through the saved hardware list in order. BLE2
     * entries marked CHECKOUT unlock a gate by MAC address. Other CHECKOUT entries unlock a lock
     * by serial number, name, pairing code and password. Each unlock starts at once without
     * waiting for the one before, and both paths overwrite shared fields such as unlockType and
     * deviceAddress.
     */
    private void checkOutVisitors() {
        for (int i = 0; i < savedDevices.size(); i++) {
            HashMap<String, Object> hashMap = savedDevices.get(i);
            String action = (String) hashMap.get("action");
            String type = (String) hashMap.get("type");
            String macAddress = (String) hashMap.get("macAddress");
            Log.d(TAG, "getInterlinkHardware: " + macAddress);
            String model = (String) hashMap.get("model");
            String name = (String) hashMap.get("name");
            String pairingCode = (String) hashMap.get("pairingCode");
            String password = (String) hashMap.get("password");
            String serialNo = (String) hashMap.get("serialNo");
            if (type.equals("BLE2")) {
                if (action.equals("CHECKOUT")) {
                    unlockType = "DOOR";
                    unlockOrSearchGate(macAddress);
                } else {
                    // For an entry that is not CHECKOUT, the checked-out message appears only when
                    // it is the last entry and no connection dialog is showing. Example: with a
                    // gate CHECKOUT followed by a lock entry with another action, the first opens
                    // the searching dialog, so reaching the last entry shows nothing more.
                    if (connectionDialog != null) {
                        if (!connectionDialog.isShowing() && i == savedDevices.size() - 1) {
                            message = getResources().getString(R.string.txt_visitor_checked_out);
                            message = message.replace("[visitor_name]", visitorName);
                            showCheckedOutDialog(message);
                        }
                    } else {
                        if (i == savedDevices.size() - 1) {
                            message = getResources().getString(R.string.txt_visitor_checked_out);
                            message = message.replace("[visitor_name]", visitorName);
                            showCheckedOutDialog(message);
                        }
                    }
                }
            } else {
                if (action.equals("CHECKOUT")) {
                    unlockType = "LOCK";
                    connectBleHardware(serialNo, name, pairingCode, password);
                } else {
                    // Lock entries that are not CHECKOUT follow the same last-entry rule as the
                    // gate entries above.
                    if (connectionDialog != null) {
                        if (!connectionDialog.isShowing() && i == savedDevices.size() - 1) {
                            message = getResources().getString(R.string.txt_visitor_checked_out);
                            message = message.replace("[visitor_name]", visitorName);
                            showCheckedOutDialog(message);
                        }
                    } else {
                        if (i == savedDevices.size() - 1) {
                            message = getResources().getString(R.string.txt_visitor_checked_out);
                            message = message.replace("[visitor_name]", visitorName);
                            showCheckedOutDialog(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for every gate search and every connect retry. It builds a new handler, callback
     * and scanner for the current deviceAddress and shows the searching dialog only on the first
     * attempt. It arms the hang timer before the scan starts.
     */
    private void startScan() {
        mainHandler = new Handler();
        new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            new ArrayList<>();
        } else {
            new ArrayList<>();
        }

        initScanCallback();
        initBleScanner();
        searchCancelled = false;
        scanning = true;
        if (connectRetryCount == 0) {
            showSearchDialog("SEARCHING_GATE", deviceAddress);
        }
        startHangTimer();
        setScanning(true);
    }

    /**
     * Lock path for IX8 devices. The task's Boolean result is treated as connection success, and
     * true goes on to openDoorIfConnected.
     */
    private void checkBlacklistAndOpen() {
        new BlacklistTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean isBlacklisted) {
                super.onPostExecute(isBlacklisted);
                handleBleResult(isBlacklisted.booleanValue());
            }
        }.execute();
    }

    /**
     * Lists the four actions the receiver is registered for. mGattUpdateReceiver has no branch for
     * the data-available action, so those broadcasts do nothing.
     */
    private static IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Installs the processor that turns detections into lookups. It runs on the detector's thread,
     * so only field writes happen there; the sound, the parsing and the tasks run through
     * runOnUiThread. The detector is released after the first accepted code, and dialogs call this
     * again to re-arm.
     */
    public void scanQrCode() {

        mDetector.setProcessor(new com.google.android.gms.vision.Detector.Processor<com.google.android.gms.vision.barcode.Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(com.google.android.gms.vision.Detector.Detections<com.google.android.gms.vision.barcode.Barcode> detections) {
                final SparseArray<com.google.android.gms.vision.barcode.Barcode> barcodes = detections.getDetectedItems();

                // Only the first detected code is used, and a frame with none does nothing.
                if (barcodes.size() != 0) {
                    scannedPassNo = barcodes.valueAt(0).displayValue;
                    Calendar currentTime = Calendar.getInstance();
                    // Local time as year-month-day with 24-hour hours, minutes and seconds, kept
                    // as checkInTime. A successful visitor lookup later overwrites it with the
                    // server's check-in value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String time = sdf.format(currentTime.getTime());

                    checkInTime = time;
                    visitorCheckedIn = true;
                    mDetector.release();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.beep_sound);
                            mp.start();

                            // The first character picks the route: a leading R marks a resident
                            // code.
                            String pass = scannedPassNo.substring(0, 1);

                            scannedPassNo.substring(1, scannedPassNo.length());
                            scanDone = true;
                            // Check-out mode moves the code to checkOutPassNo and clears the other
                            // lookup inputs. The visitor lookup then sends it as sVisitorPassNo,
                            // with a null visitor id and a null QR code.
                            if (originFragment.equals("ScanPassCheckOut")) {
                                checkOutPassNo = scannedPassNo;
                                scannedPassNo = null;
                                pendingVisitorId = null;
                            }

                            // Codes lead anywhere only while no registration has been opened in
                            // this visit cycle.
                            if (visitCount == 0) {
                                if (originFragment.equalsIgnoreCase("RegisterWalkInVisitorNew4")) {
                                    sendRefreshQr();
                                } else if (pass.equalsIgnoreCase("R") && !originFragment.equals("ScanPassCheckOut") && scannedPassNo.contains("-")) {
                                    // The origin test stands before contains because in check-out
                                    // mode scannedPassNo is null, and the short-circuit keeps
                                    // contains from being called on it. Example: R1203-77 becomes
                                    // 1203-77, giving resident id 1203 and property id 77. The
                                    // split is at the first hyphen, so R1-2-3 gives resident 1 and
                                    // property 2-3.
                                    scannedPassNo = scannedPassNo.substring(1, scannedPassNo.length());
                                    scanResidentId = scannedPassNo.substring(0, scannedPassNo.indexOf("-"));
                                    scanPropertyId = scannedPassNo.substring(scannedPassNo.indexOf("-") + 1, scannedPassNo.length());
                                    new ResidentLookupTask(actionGetResident, sessionToken, scanResidentId, scanPropertyId).execute();

                                } else {
                                    // Any other code is treated as a visitor pass and looked up
                                    // with pendingVisitorId, the code itself and checkOutPassNo.
                                    new VisitorLookupTask(actionGetVisitor, sessionToken, pendingVisitorId, scannedPassNo, checkOutPassNo).execute();
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Runs the server blacklist check only when the network is up and the host answers. Otherwise
     * the progress dialog is hidden and a connection message shown. An exception is only logged,
     * and scanning is not re-armed.
     */
    public void checkBlacklist() {
        try {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    new CheckBlacklistTask(actionBlacklist, sessionToken, visitorName, visitorIdLicense).execute();
                    CommonUtilities.isLoggedInFlag = false;
                } else {
                    CommonUtilities.hideProgressDialog();
                    String message = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showCommonDialog(getActivity(), message, false);
                }
            } else {
                CommonUtilities.hideProgressDialog();
                String message = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } catch (Exception e) {
            e.getMessage();
            Log.d(TAG, "checkVisitorBlacklist: " + e);
        }
    }

    /**
     * Reached through MessageHandler when opening the door fails. Any dialog on screen gives way
     * to the connection-failed dialog.
     */
    public void onOpenDoorFailed() {
        Log.d(TAG, "open door failed");
        if (connectionDialog != null) {
            if (connectionDialog.isShowing()) {
                connectionDialog.dismiss();
            }
        }
        showConnectionFailedDialog();
    }

    /**
     * Dialog for a pending invite, showing the resident name and unit. Cancelling only closes it
     * and resets camera state. OK opens WalkInRegistrationFragment with the full visit bundle,
     * adds it on top of this hidden fragment, and re-arms scanning.
     */
    public void showInvitePending() {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_in_invite_pending, null);

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(true);

        Button ok = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView tvResidentName = (TextView) alertDialogView.findViewById(R.id.tv_resident_name);
        TextView tvUnitNo = (TextView) alertDialogView.findViewById(R.id.tv_unit_no);

        ScrollView layout = (ScrollView) alertDialogView.findViewById(R.id.layout_root);

        String totalVi = "";
        if (!totalVisitor.equalsIgnoreCase("1")) {
            totalVi = getResources().getString(R.string.txt_group) + "(" + totalVisitor + ")";
        } else {
            totalVi = getResources().getString(R.string.txt_individual);
        }

        tvResidentName.setText(residentName);
        tvUnitNo.setText(residentUnitNo);

        invitePendingDialog = dialog.create();
        invitePendingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        invitePendingDialog.show();

        invitePendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                invitePendingDialog.dismiss();
                resetCameraState();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitePendingDialog.dismiss();
                SecurityHomeActivityBM.previousFragment = "ScanQRcodeFragment2";
                try {

                    Fragment fragment = new WalkInRegistrationFragment();
                    final androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    args.putString("VISITOR_ID", visitorId);
                    args.putString("VISITOR_NAME", visitorName);
                    args.putString("VISITOR_GENDER", visitorGender);
                    args.putString("VISITOR_PHOTO", visitorPhoto);
                    args.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
                    args.putString("VISITOR_MOBILE", visitorMobile);
                    args.putString("VISITOR_ID_TYPE", visitorIdType);
                    args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
                    args.putString("WITHVEHICLE", withVehicle);
                    args.putString("VEHICLE_NO", vehicleNo);
                    args.putString("VISITOR_TOKEN", visitToken);
                    args.putString("VISITOR_PASS_NO", visitPass);
                    args.putString("VISITOR_EXTRA_FIELD", visitorExtraField);

                    args.putString("RESIDENT_ID", residentId);
                    args.putString("RESIDENT_NAME", residentName);
                    args.putString("RESIDENT_BLOCKSTREET_ID", residentBlockId);
                    args.putString("RESIDENT_UNIT_ID", residentUnitId);
                    args.putString("RESIDENT_UNIT_NO", residentUnitNo);

                    args.putString("VISIT_TYPE", visitType);
                    args.putString("TOTAL_VISITOR", totalVisitor);
                    args.putString("VISIT_PURPOSE", visitPurpose);
                    args.putString("VISIT_STATUS", visitStatus);
                    args.putString("VISIT_PASS", visitPass);

                    args.putString("VISIT_DATE", visitDate);
                    args.putString("VISIT_TIME", visitTime);
                    args.putString("DEPART_DATE", departDate);
                    args.putString("DEPART_TIME", departTime);
                    args.putString("CHECK_IN", checkInTime);
                    args.putString("CHECK_OUT", checkOutTime);
                    args.putString("CHECK_IN_DURATION", checkInDuration);
                    args.putString("BLACKLISTED", visitBlacklisted);
                    args.putString("RECURRING", recurring);

                    args.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");
                    fragment.setArguments(args);
                    // Sampled before the commit; onResume compares it with 1.
                    backStackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    Log.d(TAG, "backStackEntryCount11: " + backStackEntryCount);
                    androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.hide(ScanQrCodeFragment.this);
                    ft.add(R.id.frame_container, fragment);
                    ft.addToBackStack("ScanQRcodeFragment2");
                    ft.commit();

                    scanQrCode();

                } catch (Exception e) {
                    Log.e(TAG, "Error :" + e.getMessage());
                }

            }
        });

    }

    /**
     * Check-out confirmation for a visitor who is checked in. Check Out sends CheckOutTask only
     * when the network and host are reachable, and closes the dialog only then, so the user can
     * try again after a connection message. Back closes it and re-arms scanning.
     */
    public void showVisitorCheckOut() {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_visitor_check_out, null);

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);
        Button ok = (Button) alertDialogView.findViewById(R.id.btn_back);
        Button checkOut = (Button) alertDialogView.findViewById(R.id.btn_check_out);
        ImageView photo = (ImageView) alertDialogView.findViewById(R.id.img_photo);
        TextView name = (TextView) alertDialogView.findViewById(R.id.tv_name);
        TextView idLicense = (TextView) alertDialogView.findViewById(R.id.tv_id_license);
        TextView vehicleNo1 = (TextView) alertDialogView.findViewById(R.id.tv_vehicle_no);
        TextView type = (TextView) alertDialogView.findViewById(R.id.tv_checkin_type);
        TextView passNo = (TextView) alertDialogView.findViewById(R.id.tv_pass_no);
        TextView residentName1 = (TextView) alertDialogView.findViewById(R.id.tv_resident_name);
        TextView unitNo = (TextView) alertDialogView.findViewById(R.id.tv_unit_no);
        LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);

        // A photo URL is downloaded in the background. An empty value or the text null shows the
        // default icon, which is the same for every gender.
        if (!visitorPhoto.equals("null") && !visitorPhoto.trim().equals("") && visitorPhoto != null) {
            new BitmapDownloadTask(photo).execute(visitorPhoto);
        } else {
            if (visitorGender.equalsIgnoreCase("M")) {
                photo.setImageResource(R.drawable.icn_user_gray);
            } else if (visitorGender.equalsIgnoreCase("F")) {
                photo.setImageResource(R.drawable.icn_user_gray);
            } else {
                photo.setImageResource(R.drawable.icn_user_gray);
            }
        }
        name.setText(visitorName);

        idLicense.setText(visitorIdLicense);

        vehicleNo1.setText(vehicleNo);
        if (vehicleNo == null || vehicleNo.equals("") || vehicleNo.equals(null)) {
            vehicleNo1.setText("-");
        }

        // Example: a totalVisitor of 3 shows the group label followed by (3), while exactly 1
        // shows the individual label.
        String totalVi = "";
        if (!totalVisitor.equalsIgnoreCase("1")) {
            totalVi = getResources().getString(R.string.txt_group) + "(" + totalVisitor + ")";
        } else {
            totalVi = getResources().getString(R.string.txt_individual);
        }

        type.setText(totalVi);
        // A missing or empty pass number, or the text null, shows a dash.
        if (visitPass != null) {
            if (TextUtils.isEmpty(visitPass) || visitPass.equals("null")) {
                passNo.setText("-");
            } else {
                passNo.setText(visitPass);
            }
        } else {
            passNo.setText("-");
        }
        residentName1.setText(residentName);
        unitNo.setText(residentUnitNo);

        checkOutDialog = dialog.create();
        checkOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        checkOutDialog.show();

        checkOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        new CheckOutTask(actionCheckOut, sessionToken, visitorId, visitToken).execute();
                        CommonUtilities.isLoggedInFlag = false;
                        checkOutDialog.dismiss();
                    } else {
                        CommonUtilities.hideProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), message, false);
                    }
                } else {
                    CommonUtilities.hideProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), message, false);
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkOutDialog.dismiss();
                resetCameraState();
                scanQrCode();
            }
        });
    }

    /**
     * Opens registration after a visitor passes the blacklist check, carrying every visitor,
     * resident and visit field. Unlike showInvitePending it uses replace, so this fragment leaves
     * the container and comes back when the back stack is popped.
     */
    public void openVisitorFragment() {
        SecurityHomeActivityBM.previousFragment = "ScanQRcodeFragment2";
        Fragment fragment = new WalkInRegistrationFragment();
        final androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putString("VISITOR_ID", visitorId);
        args.putString("VISITOR_NAME", visitorName);
        args.putString("VISITOR_GENDER", visitorGender);
        args.putString("VISITOR_PHOTO", visitorPhoto);

        args.putString("VEHICLE_NO", vehicleNo);
        args.putString("VISITOR_TOKEN", visitToken);
        args.putString("VISITOR_PASS_NO", visitPass);
        args.putString("VISITOR_EXTRA_FIELD", visitorExtraField);

        args.putString("VISITOR_IDENTITY_PHOTO", visitorIdentityPhoto);
        args.putString("VISITOR_MOBILE", visitorMobile);
        args.putString("VISITOR_ID_TYPE", visitorIdType);
        args.putString("VISITOR_ID_LICENSE", visitorIdLicense);
        args.putString("WITHVEHICLE", withVehicle);

        args.putString("RESIDENT_ID", residentId);
        args.putString("RESIDENT_NAME", residentName);
        args.putString("RESIDENT_BLOCKSTREET_ID", residentBlockId);
        args.putString("RESIDENT_UNIT_ID", residentUnitId);
        args.putString("RESIDENT_UNIT_NO", residentUnitNo);

        args.putString("VISIT_TYPE", visitType);
        args.putString("TOTAL_VISITOR", totalVisitor);
        args.putString("VISIT_PURPOSE", visitPurpose);
        args.putString("VISIT_STATUS", visitStatus);
        args.putString("VISIT_PASS", visitPass);

        args.putString("VISIT_DATE", visitDate);
        args.putString("VISIT_TIME", visitTime);
        args.putString("DEPART_DATE", departDate);
        args.putString("DEPART_TIME", departTime);
        args.putString("CHECK_IN", checkInTime);
        args.putString("CHECK_OUT", checkOutTime);
        args.putString("CHECK_IN_DURATION", checkInDuration);
        args.putString("BLACKLISTED", visitBlacklisted);
        args.putString("RECURRING", recurring);

        args.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");
        fragment.setArguments(args);
        backStackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "backStackEntryCount11: " + backStackEntryCount);
        androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.hide(this);
        ft.replace(R.id.frame_container, fragment);
        ft.addToBackStack("ScanQRcodeFragment2");
        ft.commit();
    }

    /**
     * Common exit for the lock connection tasks. The connecting flag is cleared first whatever the
     * result, and only a true result goes on to open the door.
     */
    private void handleBleResult(boolean success) {
        bleManager.setConnecting(false);
        if (success) {
            openDoorIfConnected();
        }
    }

    /**
     * On success the lock is told to drop its connection five seconds later through the
     * connectFail message, and the unlock dialog reopens. On failure, MessageHandler calls
     * onOpenDoorFailed.
     */
    private void onBleUnlockResult(boolean success) {
        if (success) {
            messageHandler.obtainMessage(6688).sendToTarget();
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(MessageHandler.connectFail), 5000);
            connectionDialog.dismiss();
            showUnlockDialog(visitorName);
        } else {
            messageHandler.obtainMessage(MessageHandler.openDoorFailed).sendToTarget();
        }
    }

    /**
     * Starts or stops the gate LE scan, and on start schedules the search timeout. Trace with no
     * match: after 5000 ms the retry count becomes 1 and the wait 6000 ms; after 6000 ms it
     * becomes 2 and 7000 ms; after 7000 ms the limit is reached and GATE_NOT_FOUND ends the
     * attempt. A match or a cancel sets scanning false, so a pending timeout then does nothing.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            // Schedules the search timeout; retries the scan a few times before giving up.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay was taken from searchTimeout when this runnable was posted, so
                    // raising the field affects only the next post.
                    if (scanning) {
                        if (searchRetryCount < 2 ) {
                            searchRetryCount += 1;
                            searchTimeout += 1000;
                            Log.d(TAG,"retry search count: " + searchRetryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        }
                        else {
                            // Giving up cancels the hang timer and releases any receiver and
                            // binding before the not-found dialog, so the 24-second timer cannot
                            // report a second failure later.
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (connectionDialog != null) {
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.dismiss();
                                }
                            }
                            cancelHangTimer();
                            resetRetryCounters();
                            if (gattRegister) {
                                Log.d(TAG, "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(mGattUpdateReceiver);
                                gattRegister = false;
                            }
                            if (serviceBinded) {
                                Log.d(TAG, "unbind service from service connection timeout timer");
                                getActivity().unbindService(mServiceConnection);
                                serviceBinded = false;
                            }
                            showSearchDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, searchTimeout);
            scanning = true;
            // Older APIs scan unfiltered and rely on the callback's address check. Newer ones use
            // the single-address filter and skip scanning when no scanner was available.
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(mLeScanCallback);
            }
            else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else if (scanning) {
            // Stopping is ignored when no scan is running, and the platform stop calls are skipped
            // while Bluetooth is off.
            Log.d(TAG, "stop scanning");
            scanning = false;
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < 21) {
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                else {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }

    /**
     * Marks the last unlock write as sent, for the timer in writeUnlockCommand. Any intent whose
     * action matches the string below sets the flag whatever its text extra says; the extra is
     * only logged.
     */
    public class WriteStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = "com.epicamera.vms.i_neighbour.WRITE_STATUS";
            if (action.equals(intent.getAction())) {
                writeSuceeded = true;
                String response = intent.getStringExtra("com.epicamera.vms.i_neighbour.WRITE_TEXT");
                if (response.equals("Write Success")) {
                    Log.d(TAG, "intent and string extra success");
                } else {
                    Log.d(TAG, " intent but string extra fail: " + response);
                }
            } else {
                Log.d(TAG, "failed intent");
            }

        }
    }

    /**
     * Pairs with the registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(writeStatusReceiver);
    }

    /**
     * cameraOpened is set before stopping, and stopCameraPreview clears it when a camera source
     * exists. It therefore stays true only if no source was built.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "on pause");
        super.onPause();
        cameraOpened = true;
        stopCameraPreview();
    }


    /**
     * A sampled back stack of one entry lets a scan open registration again. A pending permission
     * check continues the unlock if fine location is granted, or otherwise reopens the unlock
     * dialog.
     */
    @Override
    public void onResume() {

        Log.d(TAG, "on resume");
        super.onResume();


        if (backStackEntryCount == 1) {
            visitCount = 0;
        }

        if (pendingPermissionCheck) {
            pendingPermissionCheck = false;
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == 0) {
                unlockByType();
            } else {
                if (visitorName != null) {
                    showUnlockDialog(visitorName);
                }
            }

        }
    }


    /**
     * Pops the back stack using the entry at index stackTo as the target. With an empty stack it
     * does nothing.
     */
    private void popBackStackTo(int stackTo) {
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(stackTo).getId(), 1);
        }
    }


    /**
     * Shared refusal dialog for blacklisted visitors and cancelled passes; for status C the button
     * reads Back. Pressing it re-arms the scanner, pops the back stack to its first entry and
     * replaces the container with SecurityHomeBottomMenuFragment.
     */
    private void showVisitorBlacklisted(final String message) {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);

        Button button = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        ImageView icon1 = (ImageView) alertDialogView.findViewById(R.id.img_icon);

        final LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);

        try {

            icon1.setImageResource(R.drawable.icon_alert);
            if (visitStatus != null) {
                if (visitStatus.equals("C")) {
                    button.setText(getActivity().getResources().getString(R.string.txt_action_back));
                }
            }
            msg.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        connectionDialog = dialog.create();
        connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        connectionDialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionDialog.dismiss();
                resetCameraState();
                scanQrCode();
                popBackStackTo(0);
                SecurityHomeBottomMenuFragment fragment = new SecurityHomeBottomMenuFragment();
                androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                ft.commit();
            }
        });
    }

    /**
     * Last message of a check-out; OK re-arms the scanner.
     */
    private void showCheckedOutDialog(String message) {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);
        Button ok = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView tvmessage = (TextView) alertDialogView.findViewById(R.id.tv_msg);

        LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);

        actionSuccessDialog = dialog.create();
        actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        actionSuccessDialog.show();
        tvmessage.setText(message);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSuccessDialog.dismiss();
                resetCameraState();
                scanQrCode();
            }
        });
    }

    /**
     * Starts the gate path for one MAC address. Without an adapter only a toast is shown, and with
     * Bluetooth off the connection-failed dialog appears. Otherwise the address is given to the
     * scanner and the encrypter before startScan.
     */
    private void unlockOrSearchGate(String macAddress) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService("bluetooth");
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            deviceAddress = macAddress;
            mEncryptUtils.setMacAddress(macAddress);
            startScan();
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * General message dialog for refusals such as expired, used or invalid passes, and for plain
     * notices. OK stops the preview, resets camera state and re-arms scanning.
     */
    public void showSuccessDialog(String message) {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);
        ImageView photo = (ImageView) alertDialogView.findViewById(R.id.img_photo);
        Button ok = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView tvmessage = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        photo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));
        actionSuccessDialog = dialog.create();
        actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        actionSuccessDialog.show();
        tvmessage.setText(message);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSuccessDialog.dismiss();
                stopCameraPreview();
                resetCameraState();
                scanQrCode();

            }
        });
    }

    /**
     * Reads the session token and the user's condo id, which decide whether codes are accepted,
     * and the caller from the arguments. It then builds the QR detector, loads the saved hardware
     * list and registers the write-status receiver that onDestroy removes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        new ApiHelper();
        userPrefs = new SessionManager(getActivity().getApplicationContext());
        userPrefs.init();
        HashMap<String, String> user = userPrefs.getUserDetails();
        sessionToken = user.get("token");
        String userId = user.get("userid");
        String userType = user.get("usertype");
        userCondoId = user.get("condoid");

        final Bundle args = getArguments();
        if (args != null) {
            originFragment = args.getString("FRAGMENT_FROM_ROOT");
        }
        // portrait only
        getActivity().setRequestedOrientation(1);
        com.google.android.gms.vision.barcode.BarcodeDetector.Builder builder = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(getActivity().getApplicationContext());
        builder.setBarcodeFormats(256);

        mDetector = builder.build();

        // A detector that is not yet operational only produces a toast, and setup continues.
        if (!mDetector.isOperational()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_not_setup_detector), Toast.LENGTH_SHORT).show();
        }

        preferenceStore = new AccountSettingManager(getActivity().getApplicationContext());
        mEncryptUtils = new BleEncryptUtils();
        // This list decides what follows a check-out: an empty one gives a plain success message,
        // otherwise checkOutVisitors works through each device.
        savedDevices = preferenceStore.getInterlinkHardware(getActivity());
        messageHandler = new MessageHandler(this);
        IntentFilter intentFilter = new IntentFilter("com.ixririx.ioicommunity.WRITE_STATUS");
        getActivity().registerReceiver(writeStatusReceiver, intentFilter);
    }

    /**
     * Lock path for MA300 devices; as with the other tasks, its Boolean result goes to
     * handleBleResult.
     */
    private void unlockByDeviceName(String password) {
        new Ma300OpenTask(getActivity(), selectedDevice, password) {
            @Override
            protected void onPostExecute(Boolean isBlacklisted) {
                super.onPostExecute(isBlacklisted);
                handleBleResult(isBlacklisted.booleanValue());
            }
        }.execute();
    }

    /**
     * Builds the camera source over the detector from onCreate, requesting a 640 × 480 preview
     * with autofocus. It then resets visitCount, asks for camera access and installs the detection
     * processor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "on create view");
        rootView = inflater.inflate(R.layout.activity_scan_qrcode2, container, false);
        final com.google.android.gms.vision.CameraSource.Builder builder = new com.google.android.gms.vision.CameraSource.Builder(getActivity(), mDetector);
        builder.setRequestedPreviewSize(640, 480);
        builder.setAutoFocusEnabled(true);

        mCameraSource = builder.build();

        visitCount = 0;
        requestCameraPermission();
        scanQrCode();

        hostName = (TextView) rootView.findViewById(R.id.tv_host_name);
        hostName.setText(getResources().getString(R.string.txt_scan_qr_code));
        backBtn = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        // Both branches pop the back stack once.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (backStackEntryCount == 1) {
                    getActivity().getSupportFragmentManager().popBackStack();

                } else {
                    getActivity().getSupportFragmentManager().popBackStack();

                }
            }
        });

        return rootView;
    }

    /**
     * Uses an already listed device when there is one, and scans otherwise. connectBleHardware
     * creates a fresh, empty list just before calling this, so on that path searchDoor runs.
     */
    private void searchAndUnlock(String serialNo, String doorName, String pairingCode, String password) {
        if (deviceListAdapter.getCount() != 0) {
            checkOutAll(serialNo, doorName, pairingCode, password);
        } else {
            searchDoor(serialNo, doorName, pairingCode, password);
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService("input_method");
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * Lock path entry. Each call gets a new BleManager from ComponentFactory, adds controlListener
     * to it and creates a new device list. The search goes ahead only if the manager reports a
     * connection; otherwise the connection-failed dialog appears.
     */
    private void connectBleHardware(String serialNo, String doorName, String pairingCode, String password) {
        bleManager = (BleManager) ComponentFactory.create(getActivity(), 40);
        bleManager.addConnectStateListener(controlListener);
        deviceListAdapter = new DeviceListAdapter(getActivity());
        if (bleManager.isConnected()) {
            searchAndUnlock(serialNo, doorName, pairingCode, password);
        } else {
            showConnectionFailedDialog();
        }

    }

    /**
     * Same as showSuccessDialog but takes styled text, used for the invalid-pass message with its
     * bold heading.
     */
    public void showSpannedDialog(final Spanned message) {

        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);
        ImageView photo = (ImageView) alertDialogView.findViewById(R.id.img_photo);
        Button ok = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView tvmessage = (TextView) alertDialogView.findViewById(R.id.tv_msg);

        LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);

        photo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));
        actionSuccessDialog = dialog.create();
        actionSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        actionSuccessDialog.show();
        tvmessage.setText(message);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                actionSuccessDialog.dismiss();
                stopCameraPreview();
                resetCameraState();
                scanQrCode();

            }
        });
    }

    /**
     * Connects to selectedDevice with the method its type needs. It returns at once if the manager
     * already has a connected device, so callers disconnect a different device first.
     * handleBleResult clears the connecting flag set here. Types not listed connect through
     * ConnectTask with the pairing code.
     */
    private void unlockDevice(String pairingCode, String password) {
        if (bleManager.getConnectedDevice() != null) {
            return;
        }
        bleManager.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                unlockByDeviceName(password);
                break;
            case IX8:
                checkBlacklistAndOpen();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connectWithPassword(getActivity(), selectedDevice, password, unlockCallback);
                break;
            default:
                showPairingDialog(pairingCode, password, selectedDevice);
                break;
        }
    }

    /**
     * Scans for locks advertising the service UUID and takes the first whose display name equals
     * serialNo. A match records the device and adds it to the list. checkOutAll then finds it
     * there, and the scan stops. When the scan ends with no match and no cancel, the
     * door-not-found dialog names doorName.
     */
    private void searchDoor(final String serialNo, final String doorName, final String pairingCode, final String password) {
        if (bleManager.isConnected()) {
            searchCancelled = false;
            showSearchDialog("SEARCHING", doorName);
            deviceListAdapter.clear();
            bleManager.startScan(true, Uuids.serviceUuid, new BleManager.ScanListener() {
                @Override
                public void onDeviceFound(ZkBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        device.setNameSource(1);
                    }
                    if (device.getDisplayName().equals(serialNo)) {
                        deviceFound = true;
                        selectedDevice = device;
                        deviceId = device.getAddress();
                        deviceName = selectedDevice.getDisplayName();
                        deviceModel = selectedDevice.getDeviceType();
                        deviceListAdapter.addDevice(selectedDevice);
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                            checkOutAll(serialNo, doorName, pairingCode, password);
                        } else {
                            checkOutAll(serialNo, doorName, pairingCode, password);
                        }
                        bleManager.stopScanWithListener();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d(TAG, "scan stop");
                    messageHandler.obtainMessage(MessageHandler.cancelSearchDialog).sendToTarget();
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                    } else if (isAdded()) {
                        if (deviceListAdapter.getCount() == 0) {
                            if (connectionDialog != null) {
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.dismiss();
                                }
                            }
                            showSearchDialog("DOOR_NOT_FOUND", doorName);
                        }
                    }
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * One dialog for every search state, chosen by purpose. SEARCHING and SEARCHING_GATE offer
     * Cancel; the not-found and DENIED states offer OK or Back. Any other purpose keeps the
     * layout's default text. The dialog becomes connectionDialog, so search code elsewhere can
     * close it.
     */
    private void showSearchDialog(final String purpose, String datValue) {
        View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(alertDialogView);
        dialog.setCancelable(false);


        final LinearLayout layout = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);

        ImageView icon = (ImageView) alertDialogView.findViewById(R.id.img_icon);
        Button button = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) alertDialogView.findViewById(R.id.tv_msg);
        button.setAllCaps(false);
        try {
            if (purpose.equalsIgnoreCase("SEARCHING")) {
                icon.setImageResource(R.drawable.icn_more_door_access);
                msg.setText(getResources().getString(R.string.txt_searching_for_door));

                button.setText(getResources().getString(R.string.txt_action_cancel));

            } else if (purpose.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                icon.setImageResource(R.drawable.icon_alert);
                msg.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]",datValue));
                button.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (purpose.equalsIgnoreCase("DENIED")) {
                icon.setImageResource(R.drawable.icon_alert);
                msg.setText(getResources().getString(R.string.txt_access_denied));
                button.setText(getResources().getString(R.string.txt_action_back));
            }else if (purpose.equalsIgnoreCase("SEARCHING_GATE")) {
                icon.setImageResource(R.drawable.icn_more_door_access);
                msg.setText(getResources().getString(R.string.txt_searching_barrier_gate));

                button.setText(getResources().getString(R.string.txt_action_cancel));

            } else if (purpose.equalsIgnoreCase("GATE_NOT_FOUND")) {
                icon.setImageResource(R.drawable.icon_alert);
                msg.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", datValue));
                button.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        connectionDialog = dialog.create();
        connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        connectionDialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionDialog.dismiss();
                // Cancelling a lock search sets searchCancelled before stopping, so onScanFinished
                // skips the not-found dialog; a connected lock is also disconnected.
                if (purpose.equalsIgnoreCase("SEARCHING")) {
                    if (bleManager != null) {
                        Log.d(TAG, "stop scan");
                        searchCancelled = true;
                        bleManager.stopScanWithListener();
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(true);
                        }
                    }
                } else if (purpose.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling a gate search stops the hang timer and resets the counters. If
                    // GATT had connected, it also disconnects, releases the receiver and binding
                    // and cancels the connect timer. The search is then marked cancelled so timer
                    // callbacks do not retry.
                    Log.d(TAG, "stop scan");
                    cancelHangTimer();
                    resetRetryCounters();
                    if (gattConnected) {
                        mService.disconnect();
                        if (gattRegister) {
                            Log.d(TAG, "unregister gatt");
                            getActivity().unregisterReceiver(mGattUpdateReceiver);
                            gattRegister = false;
                        }
                        if (serviceBinded) {
                            Log.d(TAG, "unbind service");
                            getActivity().unbindService(mServiceConnection);
                            serviceBinded = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);
                } else if (purpose.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetRetryCounters();
                }
                // Every button, whatever its purpose, ends by reopening the unlock dialog.
                showUnlockDialog(visitorName);
            }
        });
    }

    /**
     * Dialog shown after check-out: Unlock runs checkOutVisitors over the saved hardware, and
     * Close re-arms scanning. The button label depends on unlockType. A null unlockType falls into
     * the catch and leaves the layout's default texts.
     */
    public void showUnlockDialog(String name) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        Button close = (Button) dialogView.findViewById(R.id.btn_negative);
        Button unlock = (Button) dialogView.findViewById(R.id.btn_positive);

        TextView body = (TextView) dialogView.findViewById(R.id.tv_msg);
        try {
            icon.setImageResource(R.drawable.dialog_icon_thick);
            if (unlockType.equals("DOOR")) {
                unlock.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else {
                unlock.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            close.setText(getResources().getString(R.string.txt_close));
            body.setText(getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", name));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        connectionDialog = dialog.create();
        connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        connectionDialog.show();
        connectionDialog.setCanceledOnTouchOutside(false);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a gate session still holds both the receiver and the binding, a new unlock
                // is refused with a toast, so a second session does not start on top of one in
                // progress.
                if (gattRegister&&serviceBinded) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    connectionDialog.dismiss();
                    checkOutVisitors();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionDialog.dismiss();
                resetCameraState();
                scanQrCode();
            }
        });
    }

    /**
     * When resultCode is -1, handles photo results for codes 1 and 2. For any other result code,
     * handles the return from app settings under code 101.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        if (resultCode == -1) {
            // Code 1 expects temp.jpg in the external storage root. It is scaled to the image view
            // size, shown and deleted, and a JPEG copy at quality 85 is saved under a timestamped
            // name. If temp.jpg is absent, f stays the directory, decoding gives null, and the
            // scaling throws into the outer catch, which only prints the trace.
            if (requestCode == 1) {
                // create bitmap from temp file and save it to the app folder
                File[] path;
                File f = new File(Environment.getExternalStorageDirectory().toString());

                path = f.listFiles();

                for (File temp : path) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    } else {
                        continue;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

                    photoView.setImageBitmap(scaledbitmap);

                    String path_sdcard = Environment.getExternalStorageDirectory() + File.separator + "i-Neighbour" + File.separator + "default";
                    f.delete();
                    OutputStream outFile = null;
                    f = new File(path_sdcard, String.valueOf(System.currentTimeMillis()) + ".jpg");

                    try {
                        outFile = new FileOutputStream(f);
                        scaledbitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
                        outFile.flush();
                        outFile.close();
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
            } else if (requestCode == 2) {

                // Code 2 gets the picked image's file path from the _data column through the
                // content resolver, then scales and shows it without saving.
                Uri selectedImage = data.getData();
                String[] filePath = {"_data"};
                Cursor c = activity.getContentResolver().query(selectedImage, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);
                c.close();

                Bitmap bitmapGalleryImg = BitmapFactory.decodeFile(picturePath);
                Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmapGalleryImg, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                Log.w(TAG, "" + picturePath);

                photoView.setImageBitmap(scaledbitmap);

            }
        } else {
            // Coming back from settings, the preview is shown only if camera permission is now
            // granted.
            if (requestCode == 101) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == 0) {
                    CommonUtilities.isWebViewOpen = true;
                    showCameraPreview();
                }
            }
        }
    }

    /**
     * Code 0 is the camera request and only records whether it was granted. Code 120 is the
     * location request, and every entry must be 0 to proceed. Example: results [0, 0] go on to
     * unlockByType, [0, -1] stop at the second entry, and an empty array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    CommonUtilities.isWebViewOpen = true;
                } else {
                    CommonUtilities.isWebViewOpen = false;
                }
                break;
            case 120:
                boolean permissionsGranted = false;

                for (int i = 0; i < grantResults.length; i++) {

                    if (grantResults[i] != 0) {
                        permissionsGranted = false;

                        break;
                    } else {
                        permissionsGranted = true;
                    }
                }

                if (permissionsGranted) {
                    unlockByType();
                } else {
                    // When a rationale is due, the user is asked again, and ALLOW sends a fresh
                    // request while DENY reopens the unlock dialog. Without a rationale, the
                    // unlock dialog returns with a toast.
                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            "android.permission.ACCESS_FINE_LOCATION")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // custom title for the message box
                        TextView titleBox = new TextView(getActivity());
                        titleBox.setText(getResources().getString(R.string.txt_allow_ineighbout_access_location));
                        titleBox.setTextColor(getResources().getColor(R.color.common_text_color));
                        titleBox.setTypeface(null, Typeface.BOLD);
                        titleBox.setTextSize(18);
                        titleBox.setPadding(60,50,0,0);
                        builder.setCustomTitle(titleBox);
                        builder.setMessage("This lets you use your location inside of i-Neighbour");

                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 120);
                            }
                        });

                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                if (visitorName != null) {
                                    showUnlockDialog(visitorName);
                                }
                                Toast.makeText(getActivity(),"You denied location access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                        return;
                    }
                    if (visitorName != null) {
                        showUnlockDialog(visitorName);
                    }
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions, grantResults);
                break;
        }
    }

    /**
     * Lays the manual pass-entry field and a submit arrow over the camera preview. A full-size
     * layout fills the frame; the field sits at its bottom centre, and the arrow sits to its
     * right, aligned with its top and bottom.
     */
    private void addScanOverlay (final FrameLayout linearlayout){

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        RelativeLayout rl_qrcodeEditText = new RelativeLayout(getActivity());
        LinearLayout ll_qrCodeEditText = new LinearLayout(getActivity());
        relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        linearlayout.addView(relativeLayout);

        RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(-2, -2);
        LinearLayout.LayoutParams linearParam2 = new LinearLayout.LayoutParams(-2, -2);
        relativeParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int formMargin = (int) getResources().getDimension(R.dimen.activity_login_form_margin_size);
        int buttonMargin = (int) getResources().getDimension(R.dimen.activity_login_button_margin_size);
        relativeParam.setMargins(0, 0, 0, formMargin);
        rl_qrcodeEditText.setLayoutParams(linearParam2);
        ll_qrCodeEditText.setLayoutParams(relativeParam);
        ll_qrCodeEditText.setOrientation(LinearLayout.HORIZONTAL);
        relativeLayout.addView(ll_qrCodeEditText);
        ll_qrCodeEditText.addView(rl_qrcodeEditText);

        // Screens of 265 dpi or less use the drawer slider width for the field, and denser screens
        // use the profile height dimension.
        if (getResources().getDisplayMetrics().densityDpi <= 265)
            layoutWidth = (int) getResources().getDimension(R.dimen.drawer_slider_width);
        else
            layoutWidth = (int) getResources().getDimension(R.dimen.profile_height);

        getResources().getDimension(R.dimen.login_banner_logo_width);

        final EditText input = new EditText(getActivity());
        RelativeLayout.LayoutParams paramd = new RelativeLayout.LayoutParams(layoutWidth, -2);
        paramd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramd.addRule(RelativeLayout.CENTER_HORIZONTAL);

        paramd.setMargins(0, 0, 0, formMargin);
        input.setLayoutParams(paramd);

        // A generated id lets the arrow's layout rules refer to the field.
        int RLEditText = View.generateViewId();
        input.setId(RLEditText);

        input.setInputType(1);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!input.hasFocus()){
                    hideKeyboard(v);
                }

            }
        });

        input.setBackground(getResources().getDrawable(R.drawable.custom_qr_code_edittext));
        input.setHint(Html.fromHtml("<font face='serif'>" + getString(R.string.txt_enter_qrcode) + "</font>"));
        input.setGravity(80);

        ImageView iv_QRCodeValidate = new ImageView(getActivity());

        int button_height = (int) getResources().getDimension(R.dimen.imgview_icon_camera_width);
        getResources().getDimension(R.dimen.drawer_slider_height2);

        RelativeLayout.LayoutParams paramsQRCodeValidate = new RelativeLayout.LayoutParams(button_height, -2);
        paramsQRCodeValidate.addRule(RelativeLayout.END_OF, RLEditText);
        paramsQRCodeValidate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsQRCodeValidate.addRule(RelativeLayout.ALIGN_TOP, RLEditText);
        paramsQRCodeValidate.addRule(RelativeLayout.ALIGN_BOTTOM, RLEditText);
        paramsQRCodeValidate.setMargins(0, 0, buttonMargin, formMargin);


        iv_QRCodeValidate.setLayoutParams(paramsQRCodeValidate);
        iv_QRCodeValidate.setBackground(getResources().getDrawable(R.drawable.icn_blue_arrow_next));
        rl_qrcodeEditText.addView(input);
        rl_qrcodeEditText.addView(iv_QRCodeValidate);

        // Typed entries follow the same routing as scanned codes: empty input is refused, a
        // resident code is split at its first hyphen, and anything else becomes a visitor lookup.
        // Unlike the detector path, visitCount is not checked and pendingVisitorId is left as it
        // is.
        iv_QRCodeValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);

                scannedPassNo = input.getText().toString();
                if (TextUtils.isEmpty(scannedPassNo)) {
                    Toast.makeText(getActivity(), "Please enter the Visitor Pass number", Toast.LENGTH_SHORT).show();
                } else {

                    String pass = scannedPassNo.substring(0, 1);
                    scannedPassNo.substring(1, scannedPassNo.length());
                    if (pass.equalsIgnoreCase("R") && !originFragment.equals("ScanPassCheckOut") && scannedPassNo.contains("-")) {
                        scannedPassNo = scannedPassNo.substring(1, scannedPassNo.length());
                        scanResidentId = scannedPassNo.substring(0, scannedPassNo.indexOf("-"));
                        scanPropertyId = scannedPassNo.substring(scannedPassNo.indexOf("-") + 1, scannedPassNo.length());
                        new ResidentLookupTask(actionGetResident, sessionToken, scanResidentId, scanPropertyId).execute();

                    } else {
                        // In check-out mode the typed value is sent as the pass number and the QR
                        // code field is null.
                        if (originFragment.equals("ScanPassCheckOut")) {
                            checkOutPassNo = scannedPassNo;
                            scannedPassNo = null;
                        }
                        scanDone = true;
                        new VisitorLookupTask(actionGetVisitor, sessionToken, pendingVisitorId, scannedPassNo, checkOutPassNo).execute();
                    }

                }
            }
        });
        // This replaces the listener set earlier, since a view holds one focus listener. The
        // keyboard is therefore hidden on every focus change.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard(v);
            }
        });
    }

    /**
     * Picks the target lock from the listed devices, by serial number first and by door name only
     * if none matches. If the manager is connected to that same address, the door opens directly.
     * A different connected device is dropped before unlockDevice. With no match, the search runs
     * again.
     */
    private void checkOutAll(String serialNo, String doorName, String pairingCode, String password) {
        boolean hasLockSet = false;
        for (ZkBluetoothDevice device : deviceListAdapter.getDevices()) {
            if (device.getDisplayName().equals(serialNo)) {
                selectedDevice = device;
                hasLockSet = true;
                break;
            }
        }
        if (!hasLockSet) {
            for (ZkBluetoothDevice device : deviceListAdapter.getDevices()) {
                if (device.getDisplayName().equals(doorName)) {
                    selectedDevice = device;
                    hasLockSet = true;
                    break;
                }
            }
        }

        if (hasLockSet) {
            deviceId = selectedDevice.getAddress();
            selectedDevice.getDisplayName();
            selectedDevice.getDeviceType();
            if (bleManager.isConnected()) {
                if (deviceId.equals(bleManager.getConnectedDevice().getAddress())) {
                    openDoorIfConnected();
                } else {
                    bleManager.disconnect(true);
                    unlockDevice(pairingCode, password);
                }
            } else {
                unlockDevice(pairingCode, password);
            }
        } else {
            searchDoor(serialNo, doorName, pairingCode, password);
        }
    }

    /**
     * Lock path for device types without a dedicated task, connecting with the pairing code and
     * password. A failure whose status equals pairingFailStatus shows the pairing message, and any
     * other failure the connection-failed message. Both first close the dialog on screen.
     */
    private void showPairingDialog(String pairingCode, String password, ZkBluetoothDevice device) {
        new ConnectTask(getActivity(), device, pairingCode, password, false, false) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                handleBleResult(success.booleanValue());
            }

            @Override
            protected void onFailed(ZkBluetoothDevice failedDevice, int status, int pairingFailStatus) {
                super.onFailed(failedDevice, status, pairingFailStatus);
                if (status == pairingFailStatus) {
                    Log.d(TAG, "pairing fail");
                    if (connectionDialog != null && connectionDialog.isShowing()) {
                        connectionDialog.dismiss();
                    }
                    Toast.makeText(ScanQrCodeFragment.this.getActivity(), ScanQrCodeFragment.this.getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "connect fail");
                    if (connectionDialog != null && connectionDialog.isShowing()) {
                        connectionDialog.dismiss();
                    }
                    Toast.makeText(ScanQrCodeFragment.this.getActivity(), ScanQrCodeFragment.this.getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Looks up a resident by the ids split from an R code. The preview stops and a progress dialog
     * covers the request. If the resident's neighbourhood matches the user's condo id,
     * ScanQRResidentFragment opens with the resident's details.
     */
    private class ResidentLookupTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final String residentId;
        private final String propertyId;

        ResidentLookupTask(String action, String token, String residentId, String propertyId) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iResidentId", residentId);
            requestParams.putString("iPropertyId", propertyId);
            response = client.send(requestParams);
            // success is read as text and parsed, so anything other than the word true, in any
            // letter case, counts as failure.
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (isSuccess) {
                try {
                    jsonResultsData = new JSONObject(response.get("data").toString());
                    residentNeighbourhoodId = jsonResultsData.getString("neighbourhoodId");
                    residentName = jsonResultsData.getString("name");
                    residentGender = jsonResultsData.getString("gender");
                    residentPhoto = jsonResultsData.getString("photo");
                    residentUnit = jsonResultsData.getString("unit");
                } catch (JSONException e) {
                    // A JSON error leaves isSuccess true and the resident fields at their previous
                    // values.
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
            stopCameraPreview();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.hideProgressDialog();
            // A resident from another neighbourhood gets the invalid-resident dialog instead.
            if (isSuccess) {
                if (residentNeighbourhoodId.equals(userCondoId)) {
                    SecurityHomeActivityBM.previousFragment = "ScanQRcodeFragment2";
                    Fragment fragment = new ScanQRResidentFragment();
                    final androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    final Bundle heartBundle = new Bundle();
                    heartBundle.putString("photo", residentPhoto);
                    heartBundle.putString("name", residentName);
                    heartBundle.putString("gender", residentGender);
                    heartBundle.putString("unit", residentUnit);
                    heartBundle.putString("residentId", scanResidentId);
                    heartBundle.putString("propertyId", scanPropertyId);
                    heartBundle.putString("FRAGMENT_FROM_ROOT", "ScanQRcodeFragment2");
                    fragment.setArguments(heartBundle);
                    backStackEntryCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    Log.d(TAG, "backStackEntryCount11: " + backStackEntryCount);
                    androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.hide(ScanQrCodeFragment.this);
                    // Hiding, replacing and adding to the back stack bring the scanner back when
                    // the resident screen is popped.
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack("ScanQRcodeFragment2");
                    ft.commit();

                } else {
                    showInvalidResidentDialog();
                }
            } else if (String.valueOf(response.get("error")).equalsIgnoreCase("No resident found")) {
                // String.valueOf turns a missing error into the text null, so that case falls
                // through to the silent re-arm below.
                showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid_resident));
            } else {
                // Any other failure re-arms the scanner without a message.
                resetCameraState(); scanQrCode();
            }

        }
    }

    /**
     * Looks up a visitor pass and decides which dialog or screen follows. The server returns an
     * array whose first element holds VISITOR and VISITATION as JSON text. Those two objects fill
     * the visitor and visit fields used by every later dialog and bundle.
     */
    private class VisitorLookupTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId, qrCode, passNo;

        VisitorLookupTask(String action, String token, String visitorId, String qrCode, String passNo) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.qrCode = qrCode;
            this.passNo = passNo;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sQRCode", qrCode);
            requestParams.putString("sVisitorPassNo", passNo);
            response = client.send(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (isSuccess) {
                try {
                    jsonResponseData = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = jsonResponseData.getJSONObject(0);
                    String visitorInformation = jsonObject.getString("VISITOR");
                    String visitInformation = jsonObject.getString("VISITATION");
                    JSONObject jsonVistor = new JSONObject(visitorInformation);
                    // The qualified name is needed because this task's own visitorId field, which
                    // holds the request value, hides the fragment's field.
                    ScanQrCodeFragment.this.visitorId = jsonVistor.getString("id");
                    visitorName = jsonVistor.getString("name");
                    visitorGender = jsonVistor.getString("gender");
                    visitorPhoto = jsonVistor.getString("photo");
                    visitorIdentityPhoto = jsonVistor.getString("IDphoto");
                    visitorMobile = jsonVistor.getString("mobile");
                    visitorIdType = jsonVistor.getString("IDType");
                    visitorIdLicense = jsonVistor.getString("IDNo");
                    withVehicle = jsonVistor.getString("withVehicle");
                    vehicleNo = jsonVistor.getString("vehicleNo");
                    Log.d(TAG, "vehicalNo"+vehicleNo);
                    visitToken = jsonVistor.getString("visitToken");
                    visitorExtraField = jsonVistor.getString("EXTRA_FIELD");

                    JSONObject jsonVisitation = new JSONObject(visitInformation);
                    neighbourhoodId = jsonVisitation.getString("neighbourhoodId");
                    residentId = jsonVisitation.getString("residentId");
                    residentName = jsonVisitation.getString("residentName");
                    residentBlockId = jsonVisitation.getString("blockstreetId");
                    residentUnitId = jsonVisitation.getString("unitId");
                    residentUnitNo = jsonVisitation.getString("unit");
                    visitType = jsonVisitation.getString("visitType");
                    totalVisitor = jsonVisitation.getString("totalVisitor");
                    visitPurpose = jsonVisitation.getString("visitPurpose");
                    visitorQrCode = jsonVisitation.getString("qrCode");
                    visitorPassId = jsonVisitation.getString("visitorPassId");
                    visitStatus = jsonVisitation.getString("status");
                    visitPass = jsonVisitation.getString("visitPass");
                    visitDate = jsonVisitation.getString("visitDate");
                    visitTime = jsonVisitation.getString("visitTime");
                    departDate = jsonVisitation.getString("departDate");
                    departTime = jsonVisitation.getString("departTime");
                    // Replaces the local scan time that scanQrCode stored with the server's value.
                    checkInTime = jsonVisitation.getString("checkin");
                    checkOutTime = jsonVisitation.getString("checkout");
                    checkInDuration = jsonVisitation.getString("checkedInDuration");
                    stayDuration = jsonVisitation.getString("stayDuration");
                    visitBlacklisted = jsonVisitation.getString("BLACKLISTED");
                    recurring = jsonVisitation.getString("RECURRING");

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
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog closes before any branch runs, so each outcome dialog appears
            // alone.
            CommonUtilities.hideProgressDialog();
            if (isSuccess) {

                if (neighbourhoodId.equals(userCondoId) && !originFragment.equals("ScanPassCheckOut")) {
                    switch (visitStatus) {
                        case "A":
                            // Dates are compared by day. Today is formatted and parsed back with
                            // the same pattern, which drops the time, so it equals a visitDate of
                            // the same day.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                            String sysDate = dateFormat.format(Calendar.getInstance().getTime());
                            Date date1 = null, date2 = null;
                            try {
                                date1 = dateFormat.parse(sysDate);
                                date2 = dateFormat.parse(visitDate);
                                Log.d(TAG, "getDate: " + date1);
                                Log.d(TAG, "getDate: " + date2);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // A past visit date is accepted only for MULTIPLE visits. A future one
                            // is refused with the check-in window message.
                            if (date2.before(date1)) {

                                if (visitType.equals("MULTIPLE")){
                                    checkBlacklist();
                                } else {
                                    showSuccessDialog(getResources().getString(R.string.txt_qrcode_expired));
                                }

                            } else if (date2.after(date1)) {
                                showSuccessDialog("Visitors are only allowed to check-in an hour before and after the arrival time register.");

                            } else if (visitStatus.equals("P")){
                                showInvitePending();

                            } else {

                                // Same day: both times are parsed with only an hours, minutes and
                                // AM/PM pattern, so they share one base day and compare by time of
                                // day. Example: a visitTime of 02:00 PM gives a lower bound of
                                // 01:00 PM. A scan at 12:30 PM is refused and one at 01:30 PM goes
                                // to the blacklist check. Both bounds are strict, so 01:00 PM and
                                // 11:59 PM themselves are refused.
                                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                String sysTime = timeFormat.format(Calendar.getInstance().getTime());
                                Date time1 = null, time2 = null;
                                try {
                                    Date systemTime = timeFormat.parse("11:59 PM");
                                    time1 = timeFormat.parse(sysTime);
                                    time2 = timeFormat.parse(visitTime);
                                    // allowed from one hour before the visit time until the end of the day
                                    if (time1.after(new Date(time2.getTime() + TimeUnit.HOURS.toMillis(-1))) && time1.before(systemTime)) {

                                        checkBlacklist();

                                    } else {
                                        showSuccessDialog("Visitors are only allowed to check-in an hour before and after the arrival time register.");
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }


                            break;
                        case "P":
                            showSuccessDialog(getResources().getString(R.string.txt_visitor_wait_approval));
                            break;
                        case "I":
                            showVisitorCheckOut();
                            break;
                        case "T":
                            showSuccessDialog(getResources().getString(R.string.txt_qrcode_expired));
                            break;
                        case "C":
                            showVisitorBlacklisted(getActivity().getResources().getString(R.string.txt_pass_cancelled));
                            break;
                        default:
                            // Status O with a MULTIPLE visit stays valid until the departure time.
                            // Example: departing today at 05:00 PM, a scan at 04:00 PM goes to the
                            // blacklist check and one at 06:00 PM gets the already-used message.
                            // Any day before the departure date is accepted and any later day
                            // refused.
                            if (visitStatus.equals("O")) {
                                if (visitType.equals("MULTIPLE")) {

                                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                    String sysDate2 = dateFormat2.format(Calendar.getInstance().getTime());
                                    Date dates1 = null, dates2 = null;
                                    try {
                                        dates1 = dateFormat2.parse(sysDate2);
                                        dates2 = dateFormat2.parse(departDate);

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    SimpleDateFormat timeFormat2 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                    String sysTime2 = timeFormat2.format(Calendar.getInstance().getTime());
                                    Date time3_1 = null, time3_2 = null;
                                    try {

                                        time3_1 = timeFormat2.parse(sysTime2);
                                        time3_2 = timeFormat2.parse(departTime);
                                        Log.d(TAG, "getTime: " + time3_1);
                                        Log.d(TAG, "getTime: " + time3_2);

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    if (dates1.equals(dates2)) {

                                        if (time3_2.after(time3_1)) {
                                            checkBlacklist();
                                        } else {
                                            showSuccessDialog(getResources().getString(R.string.txt_qrcode_used));
                                        }

                                    } else if (dates1.before(dates2)) {

                                        checkBlacklist();

                                    } else {
                                        showSuccessDialog(getResources().getString(R.string.txt_qrcode_used));
                                    }
                                } else {
                                    showSuccessDialog(getResources().getString(R.string.txt_qrcode_used));
                                }
                            } else {
                                showSuccessDialog(getResources().getString(R.string.txt_visitor_wait_approval));
                            }
                    }
                } else if (neighbourhoodId.equals(userCondoId) && originFragment.equals("ScanPassCheckOut") && visitStatus.equals("I")) {
                    // In check-out mode, only a checked-in visit of the user's condo reaches the
                    // check-out dialog; anything else is reported invalid.
                    showVisitorCheckOut();
                } else {
                    showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid));
                }
            } else {

                // A failed lookup in check-out mode is explained further when the available-pass
                // setting is Y. A code starting with R gets the second invalid message; any other
                // code gets the invalid-pass text with its number put in place.
                if (originFragment.equals("ScanPassCheckOut") && preferenceStore.getAvailablePass() != null) {
                    if (preferenceStore.getAvailablePass().equals("Y")) {
                        if (checkOutPassNo.startsWith("R")) {
                            showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid2));
                        } else {
                            showSpannedDialog(Html.fromHtml("<b>" + getResources().getString(R.string.txt_invalid_visitor_pass) + "</b><br/><br/>"
                                    + getResources().getString(R.string.txt_pass_not_used).replace("[visitor_pass_no]", checkOutPassNo)));
                        }
                    } else {
                        showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid));
                    }
                } else {
                    showSuccessDialog(getResources().getString(R.string.txt_qrcode_invalid));
                }
            }
        }
    }

    /**
     * Sends the check-out for the current visitor and visit token. On success with the fragment
     * still attached, an empty hardware list ends with the checked-out message; otherwise
     * checkOutVisitors starts unlocking. A failure only hides the progress dialog.
     */
    private class CheckOutTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action, token, visitorId, visitorToken;

        CheckOutTask(String action, String token, String visitorId, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sVisitorToken", visitorToken);
            response = client.send(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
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
            CommonUtilities.hideProgressDialog();
            if (isSuccess && isAdded()) {
                if (savedDevices.size() == 0) {
                    message = getResources().getString(R.string.txt_visitor_checked_out);
                    message = message.replace("[visitor_name]", visitorName);
                    notifyActionName = notifyCheckIn;

                    showCheckedOutDialog(message);
                } else {

                    checkOutVisitors();
                }
            }
        }
    }

    /**
     * Asks the server whether the visitor's name and identity number are blacklisted. A Y answer
     * shows the blacklist dialog. Any other answer opens registration the first time in this
     * cycle, then re-arms scanning. The progress dialog is hidden only on success.
     */
    private class CheckBlacklistTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorName;
        private final String identityNo;

        CheckBlacklistTask(String action, String token, String visitorName, String identityNo) {
            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sVisitorName", visitorName);
            requestParams.putString("sIdentityNo", identityNo);
            response = client.send(requestParams);
            isSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (isSuccess) {
                try {
                    jsonResponseData = new JSONArray(response.get("data").toString());
                    JSONObject jsonObject = jsonResponseData.getJSONObject(0);
                    blacklistStatus = jsonObject.getString("blacklisted");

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
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isSuccess) {

                stopCameraPreview();

                if (blacklistStatus.equalsIgnoreCase("Y")) {

                    // Heading and message are joined as HTML and flattened back to plain text,
                    // with the fragment's visitor name in place of [visitor_name]. The qualified
                    // name is needed because the task's own visitorName field hides the
                    // fragment's.
                    String msg = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b><br/><br/>" + getResources().getString(R.string.txt_visitor_blacklisted_msg)
                            .replace("[visitor_name]", ScanQrCodeFragment.this.visitorName)));
                    showVisitorBlacklisted(msg);

                } else {
                    // Setting visitCount to 1 keeps later scans from opening a second registration
                    // until it is reset.
                    if (visitCount == 0) {
                        openVisitorFragment();
                        visitCount = 1;
                        resetCameraState(); scanQrCode();
                    } else {
                        resetCameraState(); scanQrCode();
                    }
                }
                CommonUtilities.hideProgressDialog();
            }

        }
    }

    /**
     * Handles delayed BLE messages from callbacks and timers. As a static nested class it holds no
     * implicit reference to the fragment. Because the reference is weak, a queued message such as
     * the five-second connectFail that arrives after the fragment is gone finds a null owner and
     * does nothing.
     */
    private static class MessageHandler extends Handler {
        /**
         * Message codes. handleMessage acts only on openDoorFailed and connectFail and ignores
         * codes without a case.
         */
        private static final int connectSuccess = 888;
        private static final int cancelSearchDialog = -10;
        private static final int openDoorFailed = -6688;
        private static final int connectFail = 8787;

        private WeakReference<ScanQrCodeFragment> owner;

        MessageHandler(ScanQrCodeFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ScanQrCodeFragment fragment = owner.get();
            if (fragment != null) {
                switch (msg.what) {
                    case openDoorFailed:
                        fragment.onOpenDoorFailed();
                        break;
                    case connectFail:
                        // Five seconds after a successful open, a lock that is still connected is
                        // disconnected.
                        if (selectedDevice != null) {
                            if (fragment.bleManager.isConnected()) {
                                fragment.bleManager.disconnect(true);
                            }
                        }
                        break;
                }
            }
        }
    }


}
