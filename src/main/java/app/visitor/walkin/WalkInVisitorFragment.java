package app.visitor.walkin;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import app.adapter.DeviceListAdapter;
import app.device.BleManager;
import app.device.ConnectionListener;
import app.device.DeviceType;
import app.device.ZkBluetoothDevice;
import c.j.a.exception.BluetoothCardReader;
import c.j.a.exception.CardChannel;
import c.j.a.exception.DeviceException;
import app.ocr.ImageOptions;
import app.ocr.PassportOcrActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calsanix.reader.myid.MyID;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class WalkInVisitorFragment extends Fragment {

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it alive. Messages
     * that arrive after the fragment is collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<WalkInVisitorFragment> activityRef;

        WeakHandler(WalkInVisitorFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            WalkInVisitorFragment activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            switch (message.what) {
                case 8787:
                    // Unlock is sent only while the static activeDevice is set and the session
                    // reports a connection. Otherwise message 8787 does nothing.
                    if (activeDevice != null && activity.accessSession.isConnected()) {
                        activity.accessSession.sendUnlock(true);
                    }
                    return;
                case -6688:
                    activity.onOpenDoorFailed();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them.
     */
    public static ZkBluetoothDevice activeDevice;
    /**
     * This is the standard Bluetooth Serial Port Profile UUID, used for RFCOMM socket connections.
     */
    private static final UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String bluetoothName;
    private LinearLayout idNoLayout;
    private String cardTypeCode;
    private Handler scanHandler;
    private String cardAltId;
    private LinearLayout layoutGroupA;
    private ScanCallback scanCallback;
    private String detectedMode;
    private LinearLayout layoutGroupC;
    private String doorName;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private String pendingAction;
    private ScrollView scrollContainer;
    private String visitorName;
    private Bitmap identificationBitmap;
    private AlertDialog dialog;
    private String visitorIdNumber;
    private String deviceAddress;
    private int hour;
    private String visitorGender;
    private WeakHandler fragmentHandler;
    private int minute;
    private String visitorMobile;
    private int second;
    private String visitorCarPlate;
    private String deviceName;
    SessionManager sessionManager;
    private String initialRemark;
    private String visitorIdPhoto;
    private String lockName;
    String combinedText;
    private String initialPhone;
    private String visitorExtraField;
    private DeviceType bleCommandSender;
    private CountryCodePicker countryCodePicker;
    private String cardImageString;
    private SharedPreferences appPrefs;
    private DeviceListAdapter deviceRepository;
    private TextInputLayout carPlateLayout;
    private String fileName;
    private BleManager accessSession;
    private TextInputLayout passInputLayout;
    private String hasPhotoFlag;
    private boolean prefillFromCard;
    private Button registerButton;
    private boolean prefillFromQr;
    private boolean scanEnabled;
    private Button checkInButton;
    private String checkInId;
    private Button saveButton;
    private String hasCardFlag;
    private AccountSettingManager ocrSettings;
    private Spinner genderSpinner;
    private String genderText;
    private int ocrWidthValue;
    private Spinner idTypeSpinner;
    private String bleTagText;
    private int ocrHeightValue;
    private Spinner passSpinner;
    private String doorTagText;
    private int ocrLeftValue;
    private boolean bleReadyFlag;
    private TextView titleText;
    private int ocrTopValue;
    private TextView idLabel;
    private int ocrRightValue;
    private TextView lastVisitLabel;
    private int ocrBottomValue;
    private ImageButton backButton;
    private ImageOptions imageOptions;
    private String deviceMacAddress;
    private ImageButton galleryButton;
    private String lockText;
    private ImageView photoView;
    private String deviceKey;
    private String passText;
    private ImageView cameraImage;
    private String cardKeyText;
    private String lastNameText;
    private String companyText;
    private ImageView idImageView;
    private String mobileText;
    private EditText nameField;
    private Bitmap capturedBitmap;
    private EditText mobileEdit;
    ImageOptions cardImage;
    private EditText idNumberInput;
    private String photoPath;
    PassportOcrActivity cardImageLoader;
    HashMap<String, Object> responseData;
    private EditText companyField;
    private String cardNumberText;
    Boolean isNewVisitor;
    private EditText remarkField;
    private String cardCodeText;
    private SharedPreferences settingsPrefs;
    JSONArray responseArray;
    private EditText carPlateEdit;
    private String addressText;
    String displayText;
    private String deviceType;
    private String bleServiceUuid;
    private Bitmap cardPhoto;
    String errorMessage;
    private String mobileRequired;
    HashMap<String, Object> visitorRecord;
    private String genderRequired;
    private String hasPreviousData;
    private SharedPreferences permissionPrefs;
    private String bleCharUuid;
    private CardChannel cardChannel;
    private String nameText;
    private UsbManager usbManager;
    private String initialStoredText;
    private BluetoothManager bluetoothManager;
    private UsbDevice usbDevice;
    private String cardToken;
    private BluetoothAdapter bleAdapter;
    private PendingIntent usbPermissionIntent;
    String capturedImagePath;
    private String idType;
    private BLELiftService bleService;
    BluetoothDevice blueDevice;
    Bitmap headCropBitmap;
    private String autoCropFlag;
    private BleEncryptUtils bleEncryptor;
    Bitmap cropBitmap;
    private String selectedIdType;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    ArrayList<BluetoothDevice> foundDevices;
    String communityId;
    private String mobileNumber;
    BluetoothSocket bluetoothSocket;
    String cardFileName;
    private String cropImgBase64;
    InputStream socketInput;
    File captureFile;
    private String imgBase64;
    OutputStream socketOutput;
    private LinearLayout captureLayout;
    private String scannedName;
    private BluetoothLeScanner leScanner;
    private BluetoothCardReader cardReader;
    private LinearLayout addPhotoLayout;
    private String scannedIdNumber;
    private ScanSettings scanSettings;
    private MyID myIdReader;
    private LinearLayout genderFieldLayout;
    private String layoutImg;
    private List<ScanFilter> scanFilters;
    private Object cardData;
    private LinearLayout dynamicEditLayout;
    private boolean isLoading;
    /**
     * Endpoint and action names sent to the server. They must match what the backend expects.
     */
    private String addVisitorEndpoint = "addWalkInVisitor4";
    private String blacklistCheckAction = "checkVisitorBlacklist";
    private String checkInAction = "checkInVisitor2";
    private String editAction = "editVisitor";
    private String previousVisitMethod = "getVisitorPreviousVisit2";
    MultipartParams apiRequest = new MultipartParams();
    String cardNumber = "";
    String visitorToken = "";
    boolean qrMatched = false;
    BluetoothAdapter bluetoothAdapter = null;
    private String[] genderOptions = null;
    private String[] idTypeOptions = null;
    private String[] passOptions = null;
    private String identityPhotoPath = "";
    private boolean cameraPermissionPending = false;
    private boolean dialogShown = false;
    private boolean isProcessing = false;
    private String noOfVisitor = "";
    private String callerTag = "";
    String blacklistedFlag = "";
    private String ocrLeft = "";
    private String ocrBottom = "";
    private String remarkText = "";
    private String companyName = "";
    private String carPlateText = "";
    private String idNumberText = "";
    /**
     * Defaults the check-in type to "I". It is passed unchanged to proceedCheckIn and
     * onDoorConnectFailed.
     */
    private String checkInType = "I";
    private String sourceFragment = "";
    private String detailValue = "";
    private String detailExtra = "";
    private String visitorType = "";
    private String lastVisitDate = "";
    ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean pendingPermissionCheck = false;
    String[] cameraPermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private boolean hasCapturedPhoto = false;
    private String visitDateText = "";
    private boolean firstLoad = true;
    private String qrPassText = "";
    private ArrayList<HashMap<String, Object>> previousExtraFields = new ArrayList<>();
    ArrayList<HashMap<String, Object>> cachedVisitors = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> storedRecords = new ArrayList<>();
    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();
    List<EditText> dynamicFields = new ArrayList<>();
    List<String> dynamicFieldNames = new ArrayList<>();
    private CountDownTimer connectTimer = null;
    private CountDownTimer hangTimer = null;
    /**
     * Scan period in milliseconds: 5000L is 5 seconds.
     */
    private long scanPeriod = 5000L;
    private int retryCount = 0;
    /**
     * Read by the connect timeout to decide whether to report a failure.
     */
    private boolean bleConnectedFlag = false;
    private boolean gattConnected = false;
    /**
     * Tracks whether gattReceiver is registered, so teardown unregisters it at most once.
     */
    private boolean gattReceiverRegistered = false;
    private boolean connectionStarted = false;
    /**
     * Tracks whether bleServiceConnection is bound, so teardown unbinds it at most once.
     */
    private boolean serviceBound = false;
    private ArrayList<HashMap<String, Object>> deviceList = new ArrayList<>();
    private boolean searchCancelled = false;
    String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Acts only on the walkin_show_last_visit action. Any exception while reading extras or
     * parsing is logged and swallowed, leaving the label unchanged.
     */
    private final BroadcastReceiver visitorInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RegisterWalkInVisitorNew4", "visitor info received: " + intent.getAction());
            if (intent.getAction().equals("com.epicamera.vms.i_neighbour.walkin_show_last_visit")) {
                try {
                    detailValue = intent.getStringExtra("visitor_info");
                    detailExtra = intent.getStringExtra("visitation_info");
                    hasPreviousData = intent.getStringExtra("has_previous_data");

                    // The check below reads lastVisitDate, so this parse has to come first.
                    parsePreviousVisitDate();
                    // The last-visit label is shown only when the screen was not opened from a QR
                    // scan fragment, a date was found, and the label view exists.
                    if (!sourceFragment.equals("ScanQRcodeFragment2") && !sourceFragment.equals("ScanQRcodeFragment")
                            && !lastVisitDate.equalsIgnoreCase("") && lastVisitLabel != null) {
                        // The string resource carries a "[date]" placeholder that is replaced with
                        // the parsed date.
                        lastVisitLabel.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]", lastVisitDate));
                        lastVisitLabel.setVisibility(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Selects the pass option whose text matches the scanned value, ignoring case. The loop does
     * not stop at the first match, so the last matching position wins.
     */
    private final BroadcastReceiver qrRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RegisterWalkInVisitorNew4", "calendar changes received: " + intent.getAction());
            String value = intent.getStringExtra("qr_pass");
            if (intent.getAction().equals("com.ixririx.ioicommunity.refresh_qr")) {
                // The loop bound is passOptions.length, but items are read from passSpinner. The
                // spinner must therefore hold at least that many items.
                for (int i = 0; i < passOptions.length; i++) {
                    if (passSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                        passSpinner.setSelection(i);
                        qrMatched = true;
                    }
                }

                // qrMatched is only set to true in this receiver, and the invalid-QR dialog
                // depends on it staying false.
                if (!qrMatched) {
                    showInvalidQrDialog();
                }
            }
        }
    };

    /**
     * Handles only message code 57345. On arg1 1 it opens and reads the card channel. The other
     * arg1 values are just logged. A DeviceException is printed and not rethrown.
     */
    private final Handler cardReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 57345) {
                switch (message.arg1) {
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        try {
                            cardChannel.open();
                            cardChannel.read();
                        } catch (DeviceException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Log.d("CardReader", "IFD card unknown");
                        break;
                    case 3:
                        Log.d("CardReader", "IFD card absent");
                        break;
                    case 612:
                        Log.d("CardReader", "IFD IFD error");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Same flow as cardReaderHandler, but it drives the Bluetooth card reader instead of the card
     * channel.
     */
    private final Handler bluetoothReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 57345) {
                switch (message.arg1) {
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        try {
                            cardReader.open();
                            cardReader.read();
                        } catch (DeviceException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Log.d("CardReader", "IFD card unknown");
                        break;
                    case 3:
                        Log.d("CardReader", "IFD card absent");
                        break;
                    case 612:
                        Log.d("CardReader", "IFD IFD error");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Reacts to the three GATT broadcasts that drive the door connection. A disconnect before the
     * connect timer has ticked only cancels the timer and clears gattConnected. A disconnect after
     * it has ticked tears down the receiver and the service binding.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("RegisterWalkInVisitorNew4", "connected");
                WalkInVisitorFragment.this.gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                if (!WalkInVisitorFragment.this.connectionStarted) {
                    if (WalkInVisitorFragment.this.connectTimer != null) {
                        WalkInVisitorFragment.this.connectTimer.cancel();
                    }
                    WalkInVisitorFragment.this.gattConnected = false;
                } else if (WalkInVisitorFragment.this.bleService != null) {
                    Log.d("RegisterWalkInVisitorNew4", "disconnected");
                    // The flag guards against a second unregister. Unregistering a receiver that
                    // is not registered throws IllegalArgumentException. The same flag is checked
                    // in the timer's onFinish, so whichever path runs first does the teardown.
                    if (WalkInVisitorFragment.this.gattReceiverRegistered) {
                        Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                        WalkInVisitorFragment.this.getActivity().unregisterReceiver(WalkInVisitorFragment.this.gattReceiver);
                        WalkInVisitorFragment.this.gattReceiverRegistered = false;
                    }
                    if (WalkInVisitorFragment.this.serviceBound) {
                        Log.d("RegisterWalkInVisitorNew4", "unbind service");
                        WalkInVisitorFragment.this.getActivity().unbindService(WalkInVisitorFragment.this.bleServiceConnection);
                        WalkInVisitorFragment.this.serviceBound = false;
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {

                // Cancelling here stops the 5-second onFinish from closing a connection whose
                // services have just been found.
                WalkInVisitorFragment.this.connectTimer.cancel();
                // only the first matching service is examined
                for (BluetoothGattService next : WalkInVisitorFragment.this.bleService.getSupportedGattServices()) {
                    if (next.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        WalkInVisitorFragment.this.gattCharacteristics = next.getCharacteristics();
                        for (BluetoothGattCharacteristic next2 : WalkInVisitorFragment.this.gattCharacteristics) {
                            // The characteristic is stored before onCharacteristicDiscovered runs,
                            // so that call can use bleCharacteristic. Once the matching service is
                            // seen, the method returns whether or not this characteristic exists.
                            if (next2.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("RegisterWalkInVisitorNew4", "gatt discovered");
                                WalkInVisitorFragment.this.bleCharacteristic = next2;
                                WalkInVisitorFragment.this.onCharacteristicDiscovered();
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    };

    /**
     * Once bound, this connects to deviceAddress and starts a 5-second timeout with 1-second
     * ticks. Only a services-discovered broadcast or a disconnect before the first tick cancels
     * it.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            WalkInVisitorFragment.this.bleService = ((BLELiftService.LocalBinder) binder).getService();
            if (!WalkInVisitorFragment.this.bleService.initialize()) {
                if (WalkInVisitorFragment.this.dialog != null && WalkInVisitorFragment.this.dialog.isShowing()) {
                    WalkInVisitorFragment.this.dialog.dismiss();
                }
                WalkInVisitorFragment.this.showConnectionFailedDialog();
            }
            WalkInVisitorFragment.this.bleService.connect(WalkInVisitorFragment.this.deviceAddress);
            // onTick sets connectionStarted, so the disconnect handler can tell "never got going"
            // from "dropped after starting".
            WalkInVisitorFragment.this.connectTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    WalkInVisitorFragment.this.connectionStarted = false;
                    WalkInVisitorFragment.this.closeBleConnection();
                    WalkInVisitorFragment.this.resetDoorState();
                    if (WalkInVisitorFragment.this.dialog != null && WalkInVisitorFragment.this.dialog.isShowing()) {
                        WalkInVisitorFragment.this.dialog.dismiss();
                    }
                    // The failure toast and the onDoorConnectFailed report appear only when
                    // bleConnectedFlag is still false. Cleanup and dialog dismissal happen either
                    // way.
                    if (!WalkInVisitorFragment.this.bleConnectedFlag) {
                        // Toast duration 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(WalkInVisitorFragment.this.getActivity(),
                                WalkInVisitorFragment.this.getResources().getString(R.string.txt_connection_fail), 0)
                                .show();
                        WalkInVisitorFragment.this.onDoorConnectFailed(WalkInVisitorFragment.this.checkInType,
                                WalkInVisitorFragment.this.checkInId);
                    }
                    if (WalkInVisitorFragment.this.gattReceiverRegistered) {
                        Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
                        WalkInVisitorFragment.this.getActivity().unregisterReceiver(WalkInVisitorFragment.this.gattReceiver);
                        WalkInVisitorFragment.this.gattReceiverRegistered = false;
                    }
                    if (WalkInVisitorFragment.this.serviceBound) {
                        Log.d("RegisterWalkInVisitorNew4", "unbind service");
                        WalkInVisitorFragment.this.getActivity().unbindService(WalkInVisitorFragment.this.bleServiceConnection);
                        WalkInVisitorFragment.this.serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    WalkInVisitorFragment.this.connectionStarted = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            WalkInVisitorFragment.this.bleService = null;
        }
    };

    /**
     * Posts to fragmentHandler rather than acting directly, so the follow-up runs on the handler's
     * looper.
     */
    private BleManager.ControlListener controlCallback = new BleManager.ControlListener() {
        @Override
        public void onControlUpdated() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            WalkInVisitorFragment.this.fragmentHandler.obtainMessage(888).sendToTarget();
        }
    };

    private ConnectionListener statusListener = new ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean z) {
            WalkInVisitorFragment.this.onStatusChanged(z);
            if (z && WalkInVisitorFragment.this.accessSession.getCurrentDevice() != null) {
                WalkInVisitorFragment.this.accessSession.getCurrentDevice().getDeviceType().ordinal();
            }
        }
    };

    private BluetoothGattCharacteristic bleCharacteristic = null;

    /**
     * Switches the form into edit mode and fills it from the visitor fields. mobileRequired and
     * genderRequired must be non-null, because equals is called on them directly.
     */
    private void populateEditFields() {
        titleText.setText(getResources().getString(R.string.txt_action_edit));
        registerButton.setVisibility(8);
        saveButton.setVisibility(0);
        carPlateLayout.setVisibility(0);
        if (visitorCarPlate != null) {
            carPlateEdit.setText(visitorCarPlate);
        }
        if (visitorName != null) {
            nameField.setText(visitorName);
        }
        if (visitorIdNumber != null) {
            idNumberInput.setText(visitorIdNumber);
            idLabel.setVisibility(0);
        }
        if (mobileRequired.equals("Y")) {
            if (visitorMobile != null) {
                // Numbers containing "+" go through the country code picker. The edit text is
                // registered first, so setFullNumber can split the code from the local part into
                // that field.
                if (visitorMobile.contains("+")) {
                    countryCodePicker.registerCarrierNumberEditText(mobileEdit);
                    mobileEdit.setText(visitorMobile);
                    countryCodePicker.setFullNumber(mobileEdit.getText().toString());
                } else {
                    mobileEdit.setText(visitorMobile);
                }
            }
        }
        if (genderRequired.equals("Y")) {
            if (visitorGender != null) {
                // Assumes the gender spinner lists male at position 1 and female at position 2.
                // Any other code falls back to position 0.
                if (visitorGender.equals("M")) {
                    genderSpinner.setSelection(1);
                } else if (visitorGender.equals("F")) {
                    genderSpinner.setSelection(2);
                } else {
                    genderSpinner.setSelection(0);
                }
            }
        }
        if (visitorIdPhoto != null) {
            imageLoader.displayImage(visitorIdPhoto, photoView);
            // 8 is View.GONE and 0 is View.VISIBLE. The add-photo prompt is swapped for the image
            // once a photo URL is present.
            addPhotoLayout.setVisibility(8);
            cameraImage.setVisibility(0);
        }
        if (visitorExtraField != null) {
            // previousExtraFields takes whatever the parser returns, including null. The extra
            // fields are shown only for a non-empty list.
            ArrayList<HashMap<String, Object>> list = parseExtraFields();
            previousExtraFields = list;
            if (list != null && list.size() > 0) {
                showExtraFields();
            }
        }
    }

    /**
     * Each OCR key must be present and hold an Integer. Unboxing a missing entry throws
     * NullPointerException, and any other type throws ClassCastException.
     */
    private void loadOcrSettings() {
        ocrSettings = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, Object> map = ocrSettings.getOcrSettings();
        ocrWidthValue = (Integer) map.get("width_ocr");
        ocrHeightValue = (Integer) map.get("height_ocr");
        ocrLeftValue = (Integer) map.get("left_ocr");
        ocrTopValue = (Integer) map.get("top_ocr");
        ocrRightValue = (Integer) map.get("right_ocr");
        ocrBottomValue = (Integer) map.get("bottom_ocr");
        Log.d("RegisterWalkInVisitorNew4",
                "(from setting)\nwidth: " + ocrWidthValue + "\nheight: " + ocrHeightValue + "\nleft: " + ocrLeftValue
                + "\ntop: " + ocrTopValue + "\nright: " + ocrRightValue + "\nbottom: " + ocrBottomValue);
    }

    /**
     * Runs only when prefilling from a card or QR scan. The name is always copied, even if null.
     * The manual entry sections are then hidden.
     */
    private void fillScannedData() {
        if (prefillFromCard || prefillFromQr) {
            nameText = scannedName;
            nameField.setText(nameText);
            // The ID number is skipped when null, empty, or the literal text "null".
            if (scannedIdNumber != null && !scannedIdNumber.equals("") && !scannedIdNumber.equals("null")) {
                idNumberInput.setText(scannedIdNumber);
                idLabel.setVisibility(0);
            }
            layoutGroupA.setVisibility(8);
            dynamicEditLayout.setVisibility(8);
            idNoLayout.setVisibility(8);
        }
    }

    /**
     * Walks deviceList in order. Entries of type BLE2 are doors, other CHECKIN entries are smart
     * locks, and the rest only decide when to proceed with check-in. type and action must be
     * non-null in every entry.
     */
    private void processDevices() {
        for (int i = 0; i < deviceList.size(); i++) {
            HashMap<String, Object> map = deviceList.get(i);
            String deviceAction = (String) map.get("action");
            String type = (String) map.get("type");
            String macAddress = (String) map.get("macAddress");
            String model = (String) map.get("model");
            String name = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String password = (String) map.get("password");
            String serialNo = (String) map.get("serialNo");
            // A BLE2 entry overwrites deviceType with "DOOR" and a lock entry with "LOCK", so the
            // value left afterwards comes from the last such entry.
            if (type.equals("BLE2")) {
                deviceType = "DOOR";
                if (deviceAction.equals("CHECKIN")) {
                    connectBleDoor(macAddress);
                } else if (!dialog.isShowing() && i == deviceList.size() - 1) {
                    proceedCheckIn(checkInType, checkInId);
                }
            } else if (deviceAction.equals("CHECKIN")) {
                deviceType = "LOCK";
                unlockSmartLock(serialNo, name, pairingCode, password);
            } else {
                // When no dialog exists, every such entry calls proceedCheckIn, not just the last
                // one.
                if (dialog != null) {
                    if (!dialog.isShowing() && i == deviceList.size() - 1) {
                        proceedCheckIn(checkInType, checkInId);
                    }
                } else {
                    proceedCheckIn(checkInType, checkInId);
                }
            }
        }
    }
}
