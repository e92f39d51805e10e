/*
 * Drives walk-in visitor registration on a guard screen. It collects name, ID number, mobile,
 * gender, visitor pass and extra fields, and prefills them from the fragment arguments, a
 * last-visit broadcast, a camera capture that is cropped, watermarked and passed to OCR, or a card
 * reader over USB or Bluetooth. The network steps are chained AsyncTasks: LastVisitTask, then
 * BlacklistCheckTask, then RegisterWalkInTask or RegisterVisitorTask, and RegisterVisitorTask can
 * go on to CheckInVisitorTask; all of them share apiRequest, responseData and the success flags.
 * After a successful registration, processDevices walks the interlinked hardware list. Barrier
 * gates are scanned for and opened through a bound BLELiftService and its GATT broadcasts; locks
 * are opened through BleManager. One dialog field holds whatever dialog is showing, and the
 * gattReceiverRegistered and serviceBound flags let each teardown path release the receiver and
 * the binding exactly once.
 */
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
import com.hbb20.CountryCodePicker;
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
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import app.device.BlacklistTask;
import app.device.DeviceDispatcher;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.view.Window;
import androidx.core.content.ContextCompat;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import java.util.Iterator;
import android.text.InputFilter;
import android.util.TypedValue;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Bundle;
import android.view.MotionEvent;
import app.visitor.ScanQrCodeFragment;
import app.visitor.ScanQrFragment;
import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.visitor.CheckInVisitorFragment;
import app.visitor.favourite.VisitorProfileFragment;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import app.component.ComponentFactory;
import app.device.BioSwitchHelper;
import app.device.Ma300OpenTask;
import app.ocr.OcrResult;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import com.ixririx.ioicommunity.utils.ImageUtils;
import android.content.ContentResolver;
import android.content.ContentUris;
import app.device.Uuids;
import java.io.ByteArrayOutputStream;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import app.device.ConnectTask;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import android.app.ProgressDialog;
import java.io.UnsupportedEncodingException;
import com.calsanix.reader.myid.ReaderException;
import com.calsanix.reader.myid.ReaderInfo;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import java.util.Set;

/**
 * Lifecycle order matters here. onCreate reads the arguments, creates ocrSettings, fragmentHandler
 * and cachedVisitors, and registers qrRefreshReceiver and visitorInfoReceiver. onCreateView binds
 * the views and runs the setup methods in a fixed order. onDestroyView unregisters the two
 * receivers and releases the MyID reader, and onDestroy releases the reader again and recycles the
 * bitmaps.
 */
public class WalkInVisitorFragment extends Fragment {

    /**
     * Receives the follow-up messages that onReadComplete and the BLE callbacks post. It holds the
     * fragment only through a WeakReference, so a delayed message that arrives after the fragment
     * has been collected is dropped, and a queued message cannot keep the fragment in memory.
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
            // Only two codes do anything. 8787 is posted by onReadComplete with a DELAY_RUNNABLE
            // (5000 ms) delay, and -6688 is posted when an open fails. Codes 6688, 888 and -10,
            // which other callbacks send, fall to the default branch and do nothing.
            switch (message.what) {
                case 8787:
                    // The session is disconnected only while the static activeDevice is set and
                    // the session reports a connection. Otherwise message 8787 does nothing.
                    if (activeDevice != null && activity.mBleService.isConnected()) {
                        activity.mBleService.disconnect(true);
                    }
                    return;
                // A failed open reported by onReadComplete closes the current dialog and shows the
                // connection-failed dialog. Its Try again button leads back to the result dialog.
                case -6688:
                    activity.onOpenDoorFailed();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Static, so the chosen BLE device outlives one fragment instance. searchForDoor and
     * connectDevice set it. startReaderByType reads its device type, and WeakHandler's 8787 branch
     * checks it before disconnecting.
     */
    public static ZkBluetoothDevice activeDevice;
    /**
     * The standard Serial Port Profile UUID. ReaderConnectTask opens its RFCOMM socket to the
     * paired card reader with it.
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
    private String detectedMode = "";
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
    /**
     * Holds the resident id, not a clock value. The first register listener parses hourText, which
     * onCreate fills from the residentId argument, and submitVisitor passes it as
     * RegisterWalkInTask's residentId.
     */
    private int hour;
    private String visitorGender;
    /**
     * Created in onCreate. controlListener, onReadComplete and the scan-finished callback in
     * searchForDoor all post to it, so it must exist before any BLE work starts.
     */
    private WeakHandler fragmentHandler;
    /**
     * Holds the property id parsed from minuteText, which is the propertyId argument.
     * RegisterWalkInTask sends it as iPropertyId.
     */
    private int minute;
    private String visitorMobile;
    private int second;
    private String visitorCarPlate;
    private String deviceName = "";
    SessionManager sessionManager;
    private String initialRemark;
    private String visitorIdPhoto;
    private String lockName;
    /**
     * Extra-field payload that a register listener builds as id,value pairs joined by two slashes.
     * For example, ids 5 and 9 with the values A and empty give 5,A then two slashes then 9,.
     * submitVisitor sends it as arrExtraField.
     */
    String combinedText = "";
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
    /**
     * Holds the same value as mobileRequired (the required-mobile setting); loadSettings assigns
     * both at once. The register listeners read it to decide whether the mobile field is
     * mandatory.
     */
    private String hasCardFlag;
    private AccountSettingManager ocrSettings;
    private Spinner genderSpinner;
    private String genderText = "";
    private int ocrWidthValue;
    private Spinner idTypeSpinner;
    private String bleTagText = "";
    private int ocrHeightValue;
    private Spinner passSpinner;
    private String doorTagText = "";
    private int ocrLeftValue;
    /**
     * True when the last passport capture was cropped with saved coordinates. drawWatermark reads
     * it to choose where to draw the text on passports.
     */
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
    private String passText = "";
    private ImageView cameraImage;
    private String cardKeyText = "";
    private String lastNameText;
    private String companyText;
    private ImageView idImageView;
    private String mobileText;
    private EditText nameField;
    private Bitmap capturedBitmap;
    private EditText mobileEdit;
    ImageOptions cardImage;
    private EditText idNumberInput;
    /**
     * showIdTypeDialog clears this before a capture. loadDataFromBundle stores the previous
     * visit's mobile number here and fills the mobile box from it.
     */
    private String photoPath;
    PassportOcrActivity cardImageLoader;
    HashMap<String, Object> responseData;
    private EditText companyField;
    private String cardNumberText;
    /**
     * A Boolean that onCreate sets only for the two QR sources, true for ScanQRcodeFragment. For
     * any other source it stays null, and BlacklistCheckTask unboxes it.
     */
    Boolean isNewVisitor;
    private EditText remarkField;
    private String cardCodeText;
    private SharedPreferences settingsPrefs;
    JSONArray responseArray;
    private EditText carPlateEdit;
    private String addressText;
    String displayText;
    /**
     * DOOR or LOCK, set by processDevices for the entry it is handling. unlockGate and
     * showCheckInResultDialog branch on it.
     */
    private String deviceType;
    private String bleServiceUuid;
    private Bitmap cardPhoto;
    /**
     * Server error text that a register task keeps when a request fails. IDENTITY_BLACKLISTED
     * leads to the blacklist dialog, after which the task resets it to empty.
     */
    String errorMessage = "";
    /**
     * Required-mobile flag (Y or N) from loadSettings. The register tasks send the mobile only
     * when it is Y, and populateEditFields fills the mobile only when it is Y.
     */
    private String mobileRequired;
    HashMap<String, Object> visitorRecord;
    /**
     * Required-gender flag from loadSettings. The register tasks include sGender only when it is
     * Y.
     */
    private String genderRequired;
    private String hasPreviousData;
    private SharedPreferences permissionPrefs;
    private String bleCharUuid;
    /**
     * USB card channel that openCardReader creates once permission has been granted.
     * cardReaderHandler and CardDataTask send their commands through it.
     */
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
    private String idType = "";
    /**
     * Instance of the bound service, set in onServiceConnected and cleared in
     * onServiceDisconnected. gattReceiver and finishBleUnlock call it while a gate session is
     * open.
     */
    private BLELiftService bleService;
    BluetoothDevice blueDevice;
    Bitmap headCropBitmap;
    /**
     * The ocrIsEnabled preference read in onCreate. Y makes the photo buttons ask for an ID type
     * first and turns on cropping and OCR after capture.
     */
    private String autoCropFlag = "";
    /**
     * Builds the encrypted command that finishBleUnlock writes. startBluetoothReader gives it the
     * gate MAC address before the scan starts.
     */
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
    /**
     * Bluetooth card reader created in ReaderConnectTask. ReadCardTask sends its commands through
     * it, and ReaderCloseTask powers it off.
     */
    private BluetoothCardReader cardReader;
    private LinearLayout addPhotoLayout;
    private String scannedIdNumber;
    private ScanSettings scanSettings;
    /**
     * Created in onCreateView only when the saved reader type resolves to 0.
     * startCardReaderListening, onDestroy and onDestroyView use it, each after a null check,
     * except startCardReaderListening, which expects it set.
     */
    private MyID myIdReader;
    private LinearLayout genderFieldLayout;
    private String layoutImg;
    private List<ScanFilter> scanFilters;
    private Object cardData;
    private LinearLayout dynamicEditLayout;
    /**
     * True when the last licence capture was cropped with saved coordinates. drawWatermark uses it
     * to pick the text size and position for licences.
     */
    private boolean isLoading;
    /**
     * The action names that the network tasks send as sAction, one per server operation.
     */
    private String addVisitorEndpoint = "addWalkInVisitor4";
    private String blacklistCheckAction = "checkVisitorBlacklist";
    private String checkInAction = "checkInVisitor2";
    private String editAction = "editVisitor";
    private String previousVisitMethod = "getVisitorPreviousVisit2";
    /**
     * One request object shared by the tasks. LastVisitTask, BlacklistCheckTask and both register
     * tasks add keys to this same instance, while CheckInVisitorTask replaces it with a new one
     * before adding its own keys.
     */
    MultipartParams apiRequest = new MultipartParams();
    String cardNumber = "";
    String visitorToken = "";
    /**
     * Set once any QR pass matches a spinner entry, and not reset afterwards. qrRefreshReceiver
     * decides from it whether to show the invalid-QR dialog.
     */
    boolean qrMatched = false;
    BluetoothAdapter bluetoothAdapter = null;
    private String[] genderOptions = null;
    private String[] idTypeOptions = null;
    private String[] passOptions = null;
    /**
     * loadDataFromBundle stores the previous visit's identity type here and turns it into the
     * matching spinner label.
     */
    private String identityPhotoPath = "";
    /**
     * Set when the user is sent to app settings to grant the camera. onResume then retries the
     * camera, and a 101 result with the camera granted clears it.
     */
    private boolean cameraPermissionPending = false;
    /**
     * True when the last IC capture was cropped with saved coordinates. drawWatermark uses it for
     * IC size and position.
     */
    private boolean dialogShown = false;
    private boolean isProcessing = false;
    /**
     * The noOfVisitor argument. The first register listener parses it as the visitor count, so it
     * must hold digits.
     */
    private String noOfVisitor = "";
    private String callerTag = "";
    String blacklistedFlag = "";
    private int ocrLeft;
    /**
     * Holds the withVehicle argument, Y or N. Y makes onCreate read carPlateNo for a non-QR
     * source, and N leads to the else branch of loadDataFromBundle.
     */
    private String ocrBottom = "";
    private String remarkText = "";
    private String companyName = "";
    private String carPlateText = "";
    private String idNumberText = "";
    private String checkInType = "I";
    /**
     * The FRAGMENT_FROM_ROOT argument. It is compared with ScanQRcodeFragment,
     * ScanQRcodeFragment2, vstPrfFrg and SecurityHomeBottomMenuFragment to choose the prefill, the
     * wording and the navigation. equals is called on it, so it must not be null.
     */
    private String sourceFragment = "";
    /**
     * JSON text of the previous visitor, and in the next field of the previous visitation. It
     * comes from the arguments or from the last-visit broadcast, and loadDataFromBundle and
     * parsePreviousVisitDate parse it.
     */
    private String detailValue = "";
    private String detailExtra = "";
    /**
     * parsePreviousVisitDate stores previousVisitDate here. loadDataFromBundle only checks that it
     * is not null.
     */
    private String visitorType = "";
    private String lastVisitDate = "";
    ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean pendingPermissionCheck = false;
    String[] cameraPermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private boolean hasCapturedPhoto = false;
    private String visitDateText = "";
    private boolean firstLoad = true;
    private String qrPassText = "";
    /**
     * Parsed extra fields as maps with id, name and value. addExtraFieldViews turns each one into
     * an input box.
     */
    private ArrayList<HashMap<String, Object>> previousExtraFields = new ArrayList<>();
    /**
     * Interlinked hardware entries loaded in onCreate. Each map carries action, type, macAddress,
     * model, name, pairingCode, password and serialNo. processDevices walks them after a
     * successful registration or check-in.
     */
    ArrayList<HashMap<String, Object>> cachedVisitors = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> storedRecords = new ArrayList<>();
    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();
    /**
     * Parallel lists. Index k of dynamicFields is the input box for the field id at index k of
     * dynamicFieldNames, and the register listeners rely on this when they pair ids with values.
     */
    List<EditText> dynamicFields = new ArrayList<>();
    List<String> dynamicFieldNames = new ArrayList<>();
    /**
     * Five-second connect window started in onServiceConnected. It is cancelled on service
     * discovery, on a disconnect before its first tick, or when the user cancels the gate search.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Outer time limit for a whole gate search, started by startSearch and cancelled by success,
     * give-up or user cancel.
     */
    private CountDownTimer hangTimer = null;
    private long scanPeriod = 5000L;
    private int retryCount = 0;
    /**
     * Checked when the connect window expires. While it is false, the expiry shows the
     * connection-fail toast and the action dialog.
     */
    private boolean bleConnectedFlag = false;
    /**
     * Set by gattReceiver on CONNECTED and cleared on an early disconnect. The SEARCHING_GATE
     * cancel button checks it to decide whether a GATT session must be closed.
     */
    private boolean gattConnected = false;
    private boolean gattReceiverRegistered = false;
    /**
     * Becomes true on the connect window's ticks. gattReceiver reads it to tell an early
     * disconnect from one after the connection started.
     */
    private boolean connectionStarted = false;
    private boolean serviceBound = false;
    private ArrayList<HashMap<String, Object>> deviceList = new ArrayList<>();
    /**
     * Set by the cancel buttons, so the scan-failed and scan-finished callbacks skip their
     * not-found dialogs.
     */
    private boolean searchCancelled = false;
    String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Receives the walkin_show_last_visit broadcast that LastVisitTask sends from this same
     * fragment. It copies the previous visit's JSON into detailValue and detailExtra and shows the
     * last-visit label, except for visitors from the QR screens.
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

                    // Refreshes visitorType from the new detailExtra before the label condition is
                    // checked.
                    parsePreviousVisitDate();
                    if (!sourceFragment.equals("ScanQRcodeFragment2") && !sourceFragment.equals("ScanQRcodeFragment")
                            && !lastVisitDate.equalsIgnoreCase("") && previousVisitDateText != null) {
                        previousVisitDateText.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]", lastVisitDate));
                        previousVisitDateText.setVisibility(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Selects the visitor pass named in the refresh_qr broadcast. Every spinner position whose
     * text matches qr_pass, ignoring case, is selected in turn, so with duplicate labels the last
     * one wins.
     */
    private final BroadcastReceiver qrRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RegisterWalkInVisitorNew4", "calendar changes received: " + intent.getAction());
            String value = intent.getStringExtra("qr_pass");
            if (intent.getAction().equals("com.ixririx.ioicommunity.refresh_qr")) {
                // The loop bound is passOptions.length, so passOptions must be set and must not be
                // longer than the spinner's item count.
                for (int i = 0; i < passOptions.length; i++) {
                    if (passSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                        passSpinner.setSelection(i);
                        qrMatched = true;
                    }
                }

                // qrMatched is a field that stays true once set, so the invalid dialog appears
                // only while no broadcast has ever matched.
                if (!qrMatched) {
                    showInvalidQrDialog();
                }
            }
        }
    };

    /**
     * Card insert and remove events from the USB CardChannel, attached in openCardReader. Only
     * message code 57345 is handled. arg1 1 opens and reads the card; the other listed codes are
     * only logged.
     */
    private final Handler cardReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 57345) {
                switch (message.arg1) {
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        // open must come before read. A DeviceException from either is printed and
                        // the event is dropped.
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
     * The same event handling as cardReaderHandler, for the Bluetooth reader that
     * ReaderConnectTask attaches. The card is opened and read only when arg1 is 1.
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
     * Follows the GATT events that BLELiftService broadcasts after connectToGate registers this
     * receiver. CONNECTED marks gattConnected, DISCONNECTED releases resources, and
     * SERVICES_DISCOVERED finds the command characteristic and sends the open command.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("RegisterWalkInVisitorNew4", "connected");
                WalkInVisitorFragment.this.gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                // Before connectTimer has ticked, a disconnect only stops the timer and clears
                // gattConnected. After it has ticked, the receiver and the service binding are
                // released, each behind its own flag so neither is released twice.
                if (!WalkInVisitorFragment.this.connectionStarted) {
                    if (WalkInVisitorFragment.this.connectTimer != null) {
                        WalkInVisitorFragment.this.connectTimer.cancel();
                    }
                    WalkInVisitorFragment.this.gattConnected = false;
                } else if (WalkInVisitorFragment.this.bleService != null) {
                    Log.d("RegisterWalkInVisitorNew4", "disconnected");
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

                // Stops the connect window so its onFinish does not close the service after
                // discovery. connectTimer already exists here, because onServiceConnected assigns
                // it on the main thread right after connect, and this receiver also runs on the
                // main thread.
                WalkInVisitorFragment.this.connectTimer.cancel();
                // only the first matching service is examined
                for (BluetoothGattService next : WalkInVisitorFragment.this.bleService.getGattServices()) {
                    // Only the first service with this UUID is searched for the characteristic
                    // with the UUID below. If that service lacks the characteristic, the method
                    // returns without writing anything.
                    if (next.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        WalkInVisitorFragment.this.gattCharacteristics = next.getCharacteristics();
                        for (BluetoothGattCharacteristic next2 : WalkInVisitorFragment.this.gattCharacteristics) {
                            if (next2.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("RegisterWalkInVisitorNew4", "gatt discovered");
                                // Stored so that finishBleUnlock writes the encrypted command to
                                // this characteristic.
                                WalkInVisitorFragment.this.bleCharacteristic = next2;
                                WalkInVisitorFragment.this.finishBleUnlock();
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
     * Callback for the bindService call in connectToGate. On connect it starts the GATT connection
     * to deviceAddress and a 5000 ms window that ticks every 1000 ms. If discovery does not cancel
     * the window first, onFinish closes the service and releases the receiver and the binding.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            WalkInVisitorFragment.this.bleService = ((BLELiftService.LocalBinder) binder).getService();
            // When initialize returns false, any open dialog is dismissed and the
            // connection-failed dialog is shown.
            if (!WalkInVisitorFragment.this.bleService.initialize()) {
                if (WalkInVisitorFragment.this.dialog != null && WalkInVisitorFragment.this.dialog.isShowing()) {
                    WalkInVisitorFragment.this.dialog.dismiss();
                }
                WalkInVisitorFragment.this.showConnectionFailedDialog();
            }
            WalkInVisitorFragment.this.bleService.connect(WalkInVisitorFragment.this.deviceAddress);
            WalkInVisitorFragment.this.connectTimer = new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                    WalkInVisitorFragment.this.connectionStarted = false;
                    WalkInVisitorFragment.this.bleService.close();
                    WalkInVisitorFragment.this.resetSearchState();
                    if (WalkInVisitorFragment.this.dialog != null && WalkInVisitorFragment.this.dialog.isShowing()) {
                        WalkInVisitorFragment.this.dialog.dismiss();
                    }
                    if (!WalkInVisitorFragment.this.bleConnectedFlag) {
                        Toast.makeText(WalkInVisitorFragment.this.getActivity(),
                                WalkInVisitorFragment.this.getResources().getString(R.string.txt_connection_fail), 0)
                                .show();
                        WalkInVisitorFragment.this.showActionDialog(WalkInVisitorFragment.this.checkInType,
                                WalkInVisitorFragment.this.visitorName);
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
                    // Each tick marks the connection as started, which changes how gattReceiver
                    // treats a later disconnect.
                    WalkInVisitorFragment.this.connectionStarted = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost. bleService then stays null until
            // the next bind.
            WalkInVisitorFragment.this.bleService = null;
        }
    };

    /**
     * Disconnect listener that posts code 888. WeakHandler has no branch for 888, so the message
     * has no effect there.
     */
    private BleManager.ControlListener controlCallback = new BleManager.ControlListener() {
        @Override
        public void onDisconnected() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            WalkInVisitorFragment.this.fragmentHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Passes a connect result to onStatusChanged, which clears the connecting state and, on
     * success, sends the open command.
     */
    private ConnectionListener statusListener = new ConnectionListener() {
        @Override
        public void onResult(boolean z) {
            WalkInVisitorFragment.this.onStatusChanged(z);
            if (z && WalkInVisitorFragment.this.mBleService.getConnectedDevice() != null) {
                WalkInVisitorFragment.this.mBleService.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Characteristic found during service discovery. It is null until gattReceiver finds the
     * match, and finishBleUnlock writes to it.
     */
    private BluetoothGattCharacteristic bleCharacteristic = null;

    /**
     * Edit mode for a visitor opened from the profile screen (source vstPrfFrg). It swaps the
     * register button for save, shows the car plate box, and fills the fields from the visitor
     * values that onCreate read from the arguments. onCreateView calls it last, after
     * loadSettings, because it reads mobileRequired and genderRequired.
     */
    private void populateEditFields() {
        hostNameText.setText(getResources().getString(R.string.txt_action_edit));
        registerButton.setVisibility(8);
        saveButton.setVisibility(0);
        carPlateLayout.setVisibility(0);
        if (visitorCarPlate != null) {
            carPlateEdit.setText(visitorCarPlate);
        }
        if (visitorName != null) {
            nameEdit.setText(visitorName);
        }
        if (visitorIdNumber != null) {
            idNoEdit.setText(visitorIdNumber);
            idNoText.setVisibility(0);
        }
        if (mobileRequired.equals("Y")) {
            if (visitorMobile != null) {
                // A number that starts with + goes through the country picker so the country code
                // is split from the local part. Any other number is set as it is.
                if (visitorMobile.contains("+")) {
                    countryCodePicker.registerCarrierNumberEditText(mobileNoEdit);
                    mobileNoEdit.setText(visitorMobile);
                    countryCodePicker.setFullNumber(mobileNoEdit.getText().toString());
                } else {
                    mobileNoEdit.setText(visitorMobile);
                }
            }
        }
        if (genderRequired.equals("Y")) {
            if (visitorGender != null) {
                // Maps the stored gender code to a spinner position that matches genderOptions: M
                // to 1, F to 2, anything else to the placeholder at 0.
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
            // The ID photo URL is loaded into licenseImage by ImageLoader, and the add-photo
            // prompt is swapped for the camera icon.
            imageLoader.displayImage(visitorIdPhoto, licenseImage);
            addPhotoLayout.setVisibility(8);
            cameraImage.setVisibility(0);
        }
        if (visitorExtraField != null) {
            // parseExtraFields reads visitorExtraField here because the source is vstPrfFrg. Boxes
            // are added only when at least one field parses.
            ArrayList<HashMap<String, Object>> list = parseExtraFields();
            previousExtraFields = list;
            if (list != null && list.size() > 0) {
                addExtraFieldViews();
            }
        }
    }

    /**
     * Reads the six OCR bounds from AccountSettingManager into the ocr value fields. Each key must
     * map to an Integer, because a missing key makes the unboxing throw. It also creates
     * ocrSettings, which loadSettings, setupPassSpinner and the register listeners use later, so
     * onCreate must call it before onCreateView runs.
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
     * Copies a scanned name and ID number into the form when one of the prefill flags is set, then
     * hides the ID type, extra-field and ID layouts. An ID number that is null, empty or the text
     * null is skipped.
     */
    private void fillScannedData() {
        if (prefillFromCard || prefillFromQr) {
            nameText = scannedName;
            nameEdit.setText(nameText);
            if (scannedIdNumber != null && !scannedIdNumber.equals("") && !scannedIdNumber.equals("null")) {
                idNoEdit.setText(scannedIdNumber);
                idNoText.setVisibility(0);
            }
            idTypeFieldLayout.setVisibility(8);
            dynamicEditLayout.setVisibility(8);
            idNoLayout.setVisibility(8);
        }
    }

    /**
     * Walks cachedVisitors in order. Entries of type BLE2 are doors, other CHECKIN entries are smart
     * locks, and the rest only decide when to proceed with check-in. type and action must be
     * non-null in every entry.
     */
    private void processDevices() {
        // Entries are handled in list order. A later entry can replace the dialog, deviceType or
        // BLE state set by an earlier one, because they all share the same fields.
        for (int i = 0; i < cachedVisitors.size(); i++) {
            HashMap<String, Object> map = cachedVisitors.get(i);
            String deviceAction = (String) map.get("action");
            String type = (String) map.get("type");
            String macAddress = (String) map.get("macAddress");
            String model = (String) map.get("model");
            String name = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String password = (String) map.get("password");
            String serialNo = (String) map.get("serialNo");
            // BLE2 entries are barrier gates, searched for by MAC through BLELiftService. A gate
            // without CHECKIN only shows the final dialog when it is the last entry and no dialog
            // is showing; dialog must not be null on this path.
            if (type.equals("BLE2")) {
                deviceType = "DOOR";
                if (deviceAction.equals("CHECKIN")) {
                    startBluetoothReader(macAddress);
                } else if (!dialog.isShowing() && i == cachedVisitors.size() - 1) {
                    showActionDialog(checkInType, visitorName);
                }
            } else if (deviceAction.equals("CHECKIN")) {
                deviceType = "LOCK";
                initReaderAndScan(serialNo, name, pairingCode, password);
            } else {
                // With no dialog created yet, the final dialog is shown at once, even before the
                // last entry. Otherwise it is shown only on the last entry and only when nothing
                // else is showing.
                if (dialog != null) {
                    if (!dialog.isShowing() && i == cachedVisitors.size() - 1) {
                        showActionDialog(checkInType, visitorName);
                    }
                } else {
                    showActionDialog(checkInType, visitorName);
                }
            }
        }
    }

    private ImageButton btnBack,btnGallery;

    private TextView txtTitle,txtSubTitle,txtHint;

    private ImageView ivCameraIcon,ivIdImg,ivPhoto;
    private EditText etNameInput,etMobileInput,etIdNoInput,etCompanyInput,etRemarkInput;

    private Button btnNext;

    private Bitmap bitmap;
    private LinearLayout layC, layoutGender;

    /**
     * Interlinked hardware list loaded by loadSettings from the same setting as cachedVisitors.
     */
    private ArrayList<HashMap<String, Object>> device_list = new ArrayList();
    private String card_token, cardType, roomNo, unit_no;

    private String ocrResult, cardNumber2;
    private static final String TAG = "RegisterWalkInVisitorNew4";
    private TextInputLayout ivPassInputLayout;
    private CountryCodePicker ccp;
    String companyNameInput;
    private String visitorId, selectedVisitorPass;

    private boolean servicesDiscovered;
    private Handler handler;
    private BluetoothLeScanner bleScan;
    private LinearLayout layGroupA;

    private AccountSettingManager ocrSetting;
    /**
     * Static device that runConnectionCheck passes to BlacklistTask.
     */
    public static ZkBluetoothDevice mBLE_lift;
    private List <BluetoothGattCharacteristic> bleGattCharacteristics;
    private BluetoothGattCharacteristic bleCharacteristics = null;
    /**
     * Base scan period in ms. startHangTimer derives its 24000 ms limit from it, and
     * resetSearchState restores time_out to it.
     */
    private static final long SCAN_PERIOD = 5000;
    private int retry_count = 0;
    private long time_out = 5000;
    private CountDownTimer countDownTimer = null;
    /**
     * Visitor passes offered by setupPassSpinner. Each map needs visitorPass for the label and id
     * for the value.
     */
    ArrayList<HashMap<String, Object>> filteredArray = new ArrayList();


    private ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onResult(final boolean connected) {
            onStatusChanged(connected);
            if (connected && mBleService.getConnectedDevice()!= null ){
                mBleService.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Labels built by setupPassSpinner: a placeholder at 0, then each pass name in filteredArray
     * order.
     */
    private String[] idTypeArray=null;

    ArrayList<HashMap<String, Object>> matchedPasses = new ArrayList();

    List<String> gateNameList = new ArrayList<>();
    private String passName="";
    /**
     * Reads the required-field flags and the watermark text, and hides the layouts that are not
     * required. onCreateView runs it after loadDataFromBundle, so loadDataFromBundle sees
     * cardNumber2 as the has_previous_data argument, while everything afterwards sees the
     * required-mobile flag assigned here.
     */
    private void loadSettings() {

        // load all required setting parameter
        card_token				= ocrSettings.getRequiredIdentityType();
        cardType 				= ocrSettings.getRequiredGender();
        cardNumber2 			= ocrSettings.getRequiredMobile();
        // the check-in and registration tasks read the required flags under these names
        mobileRequired = hasCardFlag = cardNumber2;
        genderRequired = cardType;
        device_list = ocrSettings.getInterlinkedHardwares(getActivity());

        companyNameInput = ocrSettings.getVisitWatermark();

        // A value of N hides the ID type row. The settings values are compared with equals, so
        // each must be non-null.
        if(card_token.equals ("N")){
            idTypeFieldLayout.setVisibility(View.GONE);
        }

        if(cardType.equals ("N")){
            genderFieldLayout.setVisibility(View.GONE);
        }

        // A required-mobile flag of N hides idNoLayout and resets the ID box hint to the capital
        // ID text.
        if(cardNumber2.equals ("N")){
            idNoLayout.setVisibility(View.GONE);
            idNoEdit.setHint(getResources().getString(R.string.txt_id_no_capital));
        }

        // A null, empty or literal null watermark falls back to the resource text.
        if (companyNameInput!=null) {
            if (companyNameInput.equals("null") || TextUtils.isEmpty(companyNameInput)) {
                companyNameInput = getResources().getString(R.string.txt_for_ineighbour_use_only);
            }
        }


    }

    /**
     * Builds the visitor pass drop-down when the available-pass setting is Y and passes exist;
     * otherwise the drop-down is hidden and the typed pass box shown. A position p above 0 maps to
     * filteredArray index p-1, so with two passes, picking position 2 selects the second pass.
     */
    private void setupPassSpinner() {

        if( ocrSettings.getAvailablePass().equals("Y")) {
            if (filteredArray == null || filteredArray.isEmpty()) {
                visitorPassDropdownLayout.setVisibility(View.GONE);
                visitorPassLayout.setVisibility(View.VISIBLE);
                return;
            }

            String firstOption = getActivity().getResources ().getString (R.string.txt_please_select);
            idTypeArray = new String[filteredArray.size() + 1];
            idTypeArray[0] = firstOption;
            for (int i = 0; i < filteredArray.size(); i++) {
                idTypeArray[i + 1] = (String) filteredArray.get(i).get("visitorPass");
            }


            passSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long j) {

                    if (position == 0) {  // user select 請選擇
                        selectedVisitorPass = "";
                        passName = "";
                    } else {
                        int pos = position - 1;  // due to above add 請輸Pass
                        // passName keeps the pass id and selectedVisitorPass its label. The
                        // placeholder clears both.
                        passName = String.valueOf(filteredArray.get(pos).get("id"));
                        selectedVisitorPass = String.valueOf(filteredArray.get(pos).get("visitorPass"));
                        Log.d (TAG, "onPassSelected: " + passName);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // getDropDownView passes null as convertView, so every drop-down row is inflated again
            // instead of reused.
            ArrayAdapter<String> adapter_type = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, idTypeArray) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, null, parent);
                    return view;
                }
            };
            adapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            passSpinner.setAdapter(adapter_type);
        }else {
            visitorPassDropdownLayout.setVisibility(View.GONE);
            visitorPassLayout.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Starts the barrier-gate scan. It builds the callbacks and the scanner, clears the cancel
     * flag, shows the searching dialog, starts the overall hang timer, then scans. The order
     * matters because setScanning(true) uses the callbacks, filters and settings built here.
     */
    private void startSearch() 	{
        handler = new Handler();
        ArrayList<String[]> devicesInfo = new ArrayList();
        if(Build.VERSION.SDK_INT < 21) {
            ArrayList<BluetoothDevice> bleDevices = new ArrayList();
        } else {
            ArrayList<ScanResult> mListNew = new ArrayList();
        }
        createScanCallbacks();
        initBleScanner();
        searchCancelled = false;
        scanEnabled = true;

        showStatusDialog("SEARCHING_GATE",deviceMacAddress); 	//  Message SEARCHING GATE
        startHangTimer();
        setScanning(true);
    }
    /**
     * Runs BlacklistTask for the IX8 device type chosen in startReaderByType, and passes its
     * Boolean result to onStatusChanged.
     */
    private void runConnectionCheck() {
        new BlacklistTask(getActivity(), mBLE_lift) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                onStatusChanged(success);
            }
        }.execute();
    }

    /**
     * Intent filter for the four BLELiftService broadcasts. gattReceiver has no branch for
     * DATA_AVAILABLE, so that action arrives and is ignored.
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return filter;
    }
    /**
     * Runs the unlock again for the stored target after location permission is granted, from
     * onResume. LOCK needs all four saved lock values and DOOR needs the saved gate address; with
     * a value missing, nothing happens.
     */
    private void unlockGate()
    {
        switch (deviceType) {
            case "LOCK":
                Log.d(TAG, "unlock type: " + deviceType
                        + "\nserial no: " + bleCharUuid
                        + "\ndoor name: " + doorName
                        + "\npairing code: " + lockText);
                if(bleCharUuid != null && doorName != null && lockText != null && addressText != null) {
                    initReaderAndScan(bleCharUuid, doorName, lockText, addressText);
                }
                break;
            case "DOOR":
                Log.d(TAG, "unlock type: " + deviceType
                        + "\ngate address: " + bleServiceUuid);
                if(bleServiceUuid != null)
                {
                    startBluetoothReader(bleServiceUuid);
                }
                break;
        }
    }



    /**
     * Frees bitmap and cropBitmap and nulls them, so later code cannot draw a recycled bitmap,
     * then asks the runtime for a collection. Called when leaving the screen and in onDestroy.
     */
    private void recycleBitmaps() {
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle ();
            bitmap = null;
        }

        if(cropBitmap != null && !cropBitmap.isRecycled()) {
            cropBitmap.recycle ();
            cropBitmap = null;
        }

        System.gc();
        Runtime.getRuntime().gc();
        System.gc();
    }



    /**
     * Restores retry_count to 0 and time_out to SCAN_PERIOD (5000 ms). Every search path that
     * ends, whether by success, expiry or cancel, calls it.
     */
    private void resetSearchState() {
        retry_count = 0;
        time_out = SCAN_PERIOD;
    }
    /**
     * Asks for the ID type before a capture when OCR is on. The choice sets idType, which
     * onActivityResult uses to pick the saved crop area, then takes a photo with request code 4.
     * Cancel closes the list without a capture.
     */
    private void showIdTypeDialog() {
        final CharSequence[] items = {getResources().getString(R.string.txt_ic)
                ,getResources().getString(R.string.txt_driving_license)
                ,getResources().getString(R.string.txt_passport)
                ,getResources().getString(R.string.txt_action_cancel)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_id_type));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_ic))) {
                    idType = "IC";

                    if(photoPath != null)
                        photoPath = null;

                    takePhoto(4);

                } else if (items[item].equals(getResources().getString(R.string.txt_driving_license))) {
                    idType = "LICENSE";

                    if(photoPath != null)
                        photoPath = null;

                    takePhoto(4);

                } else if (items[item].equals(getResources().getString(R.string.txt_passport))) {
                    idType = "PASSPORT";

                    if(photoPath != null)
                        photoPath = null;

                    takePhoto(4);

                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    // Here dialog is the DialogInterface passed to onClick, not the dialog field.
                    dialog.dismiss();

                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * On API 21 and above prepares a low-latency scan filtered to deviceMacAddress, so results
     * report only that gate. Below 21, the legacy callback from createScanCallbacks checks the
     * address itself.
     */
    private void initBleScanner() {
        if(Build.VERSION.SDK_INT >= 21) {
            bleScan = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceMacAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds the scan callback that suits the API level. Either one stops scanning and calls
     * connectToGate as soon as the target MAC is reported. Batch results are not used.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < 21)
        {
            leScanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(BluetoothDevice device,int rssi, byte[] scanRecord)
                {
                    if(device.getAddress().equals(deviceMacAddress))
                    {
                        Log.d(TAG, "device "+ deviceMacAddress + " found");
                        setScanning(false);
                        connectToGate();
                    }
                }
            };
        }
        else
        {
            scanCallback = new ScanCallback()
            {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {}

                // A failed scan replaces the dialog with GATE_NOT_FOUND, unless the user cancelled
                // or the fragment is no longer attached.
                @Override
                public void onScanFailed(int errorCode)
                {
                    Log.d(TAG, "Scan fail"+String.valueOf(errorCode));

                    if(searchCancelled)
                    {
                        Log.d(TAG, "cancel searching");
                    }
                    else if(isAdded())
                    {
                        if(dialog != null && dialog.isShowing())
                            dialog.dismiss();

                        Log.d(TAG, "found not found: ");
                        showStatusDialog("GATE_NOT_FOUND",deviceMacAddress);
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    if(result.getDevice().getAddress().equals(deviceMacAddress))
                    {
                        Log.d(TAG, "device "+ deviceMacAddress + " found");
                        setScanning(false);
                        connectToGate();
                    }
                }
            };
        }
    }

    /**
     * Blocking alert that names the blacklisted visitor. Temporary images are deleted as soon as
     * it shows. OK recycles the bitmaps, clears the back stack and replaces the container with the
     * landing screen that matches sourceFragment.
     */
    private void showBlacklistedDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate (R.layout.dialog_common,null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(layout);
        alertBuilder.setCancelable(false);

        Button okButton = (Button) layout.findViewById(R.id.btn_ok);
        TextView tvMessage = layout.findViewById(R.id.tv_msg);
        ImageView imgIcon = layout.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = layout.findViewById(R.id.layout_root);

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMessage.setText(Html.fromHtml(
                    "<b>" + getResources().getString(R.string.txt_visitor_blacklisted) + "</b><br/><br/>" +
                            getResources().getString(R.string.txt_visitor_blacklisted_msg)
                                    .replace("[visitor_name]", visitorName)
            ));

        }catch(Exception e) {
            Log.e(TAG, ""+ e.getMessage ());
        }
        //=================   Back to Landing Page ====================
        dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show(); // for custom view
        cleanupTempFiles();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                recycleBitmaps();

                // Visitors opened from SecurityHomeBottomMenuFragment return there; every other
                // source goes to MoreGuardMenuFragment.
                if (sourceFragment.equalsIgnoreCase("SecurityHomeBottomMenuFragment")) {
                    popBackStackTo(0);

                    SecurityHomeBottomMenuFragment landingPage = new SecurityHomeBottomMenuFragment();
                    androidx.fragment.app.FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                    trx.replace(R.id.frame_container, landingPage);
                    trx.commit();

                } else {
                    popBackStackTo(0);

                    MoreGuardMenuFragment moreGuardMenuFragment = new MoreGuardMenuFragment();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, moreGuardMenuFragment);
                    fragmentTransaction.commit();
                }

            }
        });
    }
    /**
     * Shown when LastVisitTask reports that the visitor is already checked in. OK always returns
     * to SecurityHomeBottomMenuFragment after clearing the back stack.
     */
    private void showCheckedInDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate (R.layout.dialog_common,null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(layout);
        alertBuilder.setCancelable(false);

        Button okButton = (Button) layout.findViewById(R.id.btn_ok);
        TextView tvMessage = layout.findViewById(R.id.tv_msg);
        ImageView imgIcon = layout.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = layout.findViewById(R.id.layout_root);

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMessage.setText(Html.fromHtml(
                    "<b>" + getResources().getString(R.string.txt_visitor_checkedin) + "</b><br/><br/>" +
                            getResources().getString(R.string.txt_visitor_checked_in_msg)
                                    .replace("[visitor_name]", visitorName)
            ));
        }catch (Exception e) {}
        //=================   Back to Landing Page ====================
        dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show(); // for custom view
        cleanupTempFiles();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                popBackStackTo(0);
                recycleBitmaps();



                SecurityHomeBottomMenuFragment landingPage = new SecurityHomeBottomMenuFragment();
                androidx.fragment.app.FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                trx.replace(R.id.frame_container, landingPage);
                trx.commit();
            }
        });
    }
    /**
     * Shown by qrRefreshReceiver when the scanned pass matches no spinner entry. OK only dismisses
     * it.
     */
    private void showInvalidQrDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate (R.layout.dialog_common,null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(layout);
        alertBuilder.setCancelable(false);

        Button okButton = (Button) layout.findViewById(R.id.btn_ok);
        TextView tvMessage = layout.findViewById(R.id.tv_msg);
        ImageView imgIcon = layout.findViewById(R.id.img_icon);
        LinearLayout layoutRoot = layout.findViewById(R.id.layout_root);

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMessage.setText(getResources().getString(R.string.txt_qrcode_invalid2));

        }catch(Exception e) {
            Log.e(TAG, ""+ e.getMessage ());
        }
        dialog = alertBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show(); // for custom view

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Outer time limit for the whole gate search: 5000 * 4 + 4000 = 24000 ms. If nothing cancels
     * it first, onFinish closes the dialog, resets the counters, releases the receiver and the
     * binding, and shows a connection-failure toast. The isAdded check keeps getActivity from
     * being used after detach.
     */
    private void startHangTimer() {
        long hangTime = (SCAN_PERIOD * 4) + 4000;

        Log.d(TAG,"hang period: " + hangTime);

        hangTimer = new CountDownTimer(hangTime, 1000) {
            @Override
            public void onFinish() {


                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();

                resetSearchState();

                if(isAdded())
                {
                    if(gattReceiverRegistered) {
                        Log.d(TAG, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if(serviceBound) {
                        Log.d(TAG, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(bleServiceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    /**
     * Starts the GATT connection once the scan has seen the gate. It clears the previous attempt's
     * state, then registers gattReceiver and binds BLELiftService. The flags are cleared first, so
     * both steps run on every call. The flow continues in onServiceConnected.
     */
    private void connectToGate() {
        countDownTimer = null;
        connectionStarted = false;
        servicesDiscovered = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        bleCharacteristics = null;
        bleGattCharacteristics = null;

        Log.d(TAG,"trying to connect");

        if(!gattReceiverRegistered)
        {
            Log.d(TAG, "register gatt");
            getActivity().registerReceiver(gattReceiver, createGattFilter());
            gattReceiverRegistered = true;
        }

        if(!serviceBound)
        {
            Log.d(TAG, "bind service");
            final Intent BluetoothLeService_intent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set right
            // away so that every teardown path knows it must unbind.
            getActivity().bindService(BluetoothLeService_intent, bleServiceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }




    /**
     * Asks DeviceDispatcher to open the connected BleManager device with type code 5, and passes
     * the result to onReadComplete. Without a connection it shows the connection-failed dialog.
     */
    private void beginFaceCapture() {
        if (mBleService.isConnected()){
            DeviceDispatcher.openByType(getActivity(), 5, mBleService.getConnectedDevice(), new ConnectionListener() {
                @Override
                public void onResult(boolean connected) {
                    onReadComplete(connected);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

	/**
	 * onResume checks the camera entry at index 0 after the user returns from settings.
	 */
	String[] REQUIRED_SDK_PERMISSIONS = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
	private String[] idTypeLabels = null;
	private String[] idTypeValues = null;
	private TextView infoLabel;
	private String idNumber;
	private String qrBottomOcr;
	private String bottomOcrCode;
	private int leftOcrCode;
	private String qrVisitorToken;
	private String emptyText = "";
	private String parkingDate = "";

	private String action = "I";

	SessionManager helper;
	String photoPath2;
	File capturedImageFile;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private PendingIntent mPermissionIntent;
	private MyID myid;

	private BLELiftService mService;
	private List<BluetoothGattCharacteristic> blueToothGattCharacteristicArrayList;
	private boolean isBleConnected;
	private BluetoothGattCharacteristic characteristic = null;
	private String deviceAddr;
	private BleEncryptUtils encryptUtils;
	private String cardName;
	String cropFile;
	private LinearLayout moduleLayout;


	private boolean isGattConnectRegisterReceiver = false;
	private boolean isBind = false;
	private String cardNo;

	private String lockSn;
	Bitmap croppedBitmap;

	private TextView idNoText;
	private EditText visitorNameEdit;
	private Spinner spinner_idType;
	private String deviceAddr2;
	private String deviceAddr3;
	private String ccEditText2;
	Bitmap scanBitmap;

	// Sends the open command to the lift, then releases the BLE receiver and service a second later.
	private void finishBleUnlock() {
		// Stops the 24000 ms hang timer first, so it cannot tear down or show a toast after a
		// success.
		cancelHangTimer();
		resetSearchState();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Writes the command that encryptSlotCommand builds from 1 to the characteristic
		// gattReceiver found. bleEncryptor already holds the gate MAC from startBluetoothReader.
		bleService.writeCharacteristic(bleCharacteristic, bleEncryptor.encryptSlotCommand("1"));
		showCheckInResultDialog(action, visitorName);
		// Until this one-second timer finishes, gattReceiverRegistered and serviceBound stay true.
		// That is what makes the unlock button of the result dialog refuse a new attempt.
		new CountDownTimer(1000L, 1000L) {
			@Override
			public void onFinish() {
				if (gattReceiverRegistered) {
					Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
					getActivity().unregisterReceiver(gattReceiver);
					gattReceiverRegistered = false;
				}
				if (serviceBound) {
					Log.d("RegisterWalkInVisitorNew4", "unbind service");
					getActivity().unbindService(bleServiceConnection);
					serviceBound = false;
				}
				isBleConnected = false;
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private static IntentFilter makeRefreshQrIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixririx.ioicommunity.refresh_qr");
		return filter;
	}

    /**
     * Blocking dialog with no button, shown while the camera is open. The capture handling in
     * onActivityResult, or a cancelled result, closes it through dismissDialog.
     */
    private void showCapturingDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View alertLayout1;
        alertLayout1 = inflater1.inflate(R.layout.dialog_common_no_button, null);

        AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());
        alert1.setView(alertLayout1);
        alert1.setCancelable(false);

        LinearLayout layout_root = alertLayout1.findViewById(R.id.layout_root);
        ImageView img_icon = alertLayout1.findViewById(R.id.img_icon);

        TextView tv_msg = alertLayout1.findViewById(R.id.tv_msg);

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", e.getMessage() + "");
        }

        dialog = alert1.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Blocking error dialog. Try again leads back to the result dialog, whose unlock button runs
     * processDevices again.
     */
    private void showConnectionFailedDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View alertLayout1;
        alertLayout1 = inflater1.inflate(R.layout.dialog_common2, null);

        AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());
        alert1.setView(alertLayout1);
        alert1.setCancelable(false);

        LinearLayout layout_root = alertLayout1.findViewById(R.id.layout_root);
        ImageView img_icon = alertLayout1.findViewById(R.id.img_icon);
        Button btn_ok = alertLayout1.findViewById(R.id.btn_ok);
        TextView tv_title = alertLayout1.findViewById(R.id.tv_title);
        TextView tv_msg = alertLayout1.findViewById(R.id.tv_msg);
        btn_ok.setAllCaps(false);

        try {
            img_icon.setImageResource(R.drawable.icn_error);
            tv_title.setTypeface(Typeface.DEFAULT_BOLD);
            tv_title.setText(getResources().getString(R.string.txt_connection_failed));
            tv_msg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btn_ok.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", e.getMessage() + "");
        }

        dialog = alert1.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showCheckInResultDialog(action, visitorName);
            }
        });
    }

	private static IntentFilter makeLastVisitIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.epicamera.vms.i_neighbour.walkin_show_last_visit");
		return filter;
	}

	/**
	 * Does nothing when no search has created hangTimer.
	 */
	private void cancelHangTimer() {
		Log.d("RegisterWalkInVisitorNew4", "cancel hang timer");
		if (hangTimer != null) {
			hangTimer.cancel();
		}
	}

	// Makes sure the Tesseract folders and data files exist on external storage.
	private void prepareTessData() {
		// The directories are created first, so the copies below have a target. Each data file is
		// copied only when its checked path is missing, so later starts skip files that already
		// exist.
		File tessDir = new File(Environment.getExternalStorageDirectory(), "Tess");
		File tessDataDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
		File imgsDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
		File engData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
		File numData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
		File ocrImgData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
		File ocrbData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrb.traineddata");
		File thaData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "tha.traineddata");
		File ocrImage = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");
		if (!tessDir.exists()) {
			tessDir.mkdirs();
		}
		if (!tessDataDir.exists()) {
			tessDataDir.mkdirs();
		}
		if (!imgsDir.exists()) {
			imgsDir.mkdirs();
		}
		if (!engData.exists()) {
			copyRawResourceToStorage(R.raw.eng, "eng.traineddata");
		}
		if (!numData.exists()) {
			copyRawResourceToStorage(R.raw.num, "num.traineddata");
		}
		if (!ocrImgData.exists()) {
			copyRawResourceToStorage(R.raw.ocr, "ocr.traineddata");
		}
		if (!ocrbData.exists()) {
			copyRawResourceToStorage(R.raw.ocr, "ocrb.traineddata");
		}
		if (!thaData.exists()) {
			copyRawResourceToStorage(R.raw.ocr, "tha.traineddata");
		}
		if (!ocrImage.exists()) {
			copyRawResourceToStorage(R.raw.ocrimg, "ocr.jpg");
		}
	}

	/**
	 * Deletes the working images: photoPath2, cardFileName and cropFile when they are set and not
	 * the text null, then the captured file, and finally the whole Pictures directory on external
	 * storage. Called after submits, with the final dialogs, and before each new capture.
	 */
	private void cleanupTempFiles() {
		if (photoPath2 != null && !photoPath2.equals("null") && !TextUtils.isEmpty(photoPath2)) {
			File file = new File(photoPath2);
			deleteImageFromGallery(getActivity(), photoPath2, file);
		}
		if (cardFileName != null && !cardFileName.equals("null") && !TextUtils.isEmpty(cardFileName)) {
			File file = new File(cardFileName);
			deleteImageFromGallery(getActivity(), cardFileName, file);
		}
		if (cropFile != null && !cropFile.equals("null") && !TextUtils.isEmpty(cropFile)) {
			File file = new File(cropFile);
			deleteImageFromGallery(getActivity(), cropFile, file);
		}
		if (capturedImageFile != null) {
			deleteImageFromGallery(getActivity(), capturedImageFile.getAbsolutePath(), capturedImageFile);
			// The scan broadcast refreshes the media index for the captured file before the file
			// is deleted.
			getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(capturedImageFile)));
			deleteRecursively(capturedImageFile);
		}
		deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Pictures"));
	}

    /**
     * Builds the ID type drop-down: 0 is a hidden placeholder, 1 is driving licence, 2 is ID, 3 is
     * passport, and the spinner starts on 2. A selection sets selectedIdType to LICENSE, ID or
     * PASSPORT, which the register tasks send as the identity type. onActivityResult replaces this
     * listener after a capture.
     */
    public void setupIdTypeSpinner(){
		idTypeLabels = new String[4];
		idTypeLabels[0] = getResources().getString(R.string.txt_select_type);
		idTypeLabels[1] = getResources().getString(R.string.txt_driving_license);
		idTypeLabels[2] = getResources().getString(R.string.txt_id_no);
		idTypeLabels[3] = getResources().getString(R.string.txt_passport);

		idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {

				idNoText.setVisibility(View.VISIBLE);

				if(position == 1) {
					idNoText.setHint(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
					previousVisitDateText.setText(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
					selectedIdType = "LICENSE";
					idNoText.setInputType(InputType.TYPE_CLASS_TEXT);


				}else if(position == 2){
					idNoText.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
					previousVisitDateText.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
					selectedIdType = "ID";
					idNoText.setInputType(InputType.TYPE_CLASS_TEXT);
					// For ID, a cardNumber2 of Y copies ccEditText2 into the label. Once
					// loadSettings has run, cardNumber2 is the required-mobile flag.
					if (cardNumber2!=null && cardNumber2.equalsIgnoreCase("Y")){
						idNoText.setText(ccEditText2);
					}

				}else if(position == 3){
					idNoText.setHint(getResources().getString(R.string.txt_passport_capital).toUpperCase());
					selectedIdType = "PASSPORT";
					idNoText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change,  idTypeLabels){

			// The first entry is a placeholder and stays hidden in the drop-down list.
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v;
				// Position 0 is drawn as a zero-height view that is gone, so the placeholder never
				// appears in the list but stays selectable by code.
				if (position == 0) {
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;}
				else {
					v = super.getDropDownView(position, null, parent);
				}
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}

		};

		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		idTypeSpinner.setAdapter(adapter);

		// getPosition of idTypeLabels[2] returns 2, so ID is selected by default.
		int pos = adapter.getPosition(idTypeLabels[2]);
		idTypeSpinner.setSelection(pos);
	}


	@Override
	public void onDestroy(){

		super.onDestroy();

		// Removes the MyID listeners before stopping the reader, so no reader callback reaches a
		// destroyed fragment; the bitmaps are freed afterwards.
		if(myIdReader != null){
			myIdReader.setOnMyIDEventListener((com.calsanix.reader.myid.PermissionListener) null);
			myIdReader.setOnReaderStatusListener((com.calsanix.reader.myid.ReaderStatusListener) null);
			myIdReader.stop();
		}
		recycleBitmaps();

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(myIdReader != null) {
			myIdReader.setOnMyIDEventListener((com.calsanix.reader.myid.PermissionListener) null);
			myIdReader.setOnReaderStatusListener((com.calsanix.reader.myid.ReaderStatusListener) null);
			myIdReader.stop();
		}
		// Pairs with the registerReceiver calls in onCreate for the last-visit and QR-refresh
		// broadcasts.
		getActivity().unregisterReceiver(visitorInfoReceiver);
		getActivity().unregisterReceiver(qrRefreshReceiver);
		Log.d("RegisterWalkInVisitorNew4", "destroy view");

	}

	@Override
	public void onResume() {
		// Handles the return from app settings. While cameraPermissionPending is set, a granted
		// camera opens the camera with request code 1. Otherwise a pending location check runs
		// once: granted unlocks the stored target, denied shows the result dialog.
		super.onResume();
		// re-prompt the permission request if user press grant from settings
		if (cameraPermissionPending) {
			// check again if user granted the permission
			int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), REQUIRED_SDK_PERMISSIONS[0]);
			if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
				launchImagePicker(1);
			}
		}

		else if (pendingPermissionCheck) {
			pendingPermissionCheck = false;
			if ((ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED)) {
				unlockGate();

			} else {
				if (action != null && visitorName !=null){
					showCheckInResultDialog(action, visitorName);
				}
			}
		}
	}

	// ################ CARD READER START

	public void startCardReaderListening(){
		// Hooks the MyID USB reader. Status 8195, logged as inserted, reads the card in
		// MyIdReadTask; 8193 (no reader) and 8194 (no card) broadcast to the Security screen and
		// prompt the user. The permission listener requests USB access with a USB_PERMISSION
		// broadcast, and start begins listening.
		myIdReader.setOnReaderStatusListener(new com.calsanix.reader.myid.ReaderStatusListener() {
			@Override
			public void onStatusChanged(String mDeviceName, short mStatus) {
				if (mStatus == 8195)
				{
					Log.d("RegisterWalkInVisitorNew4", "inserted");
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					// The device name from the status callback is the port that MyIdReadTask
					// connects to.
					new MyIdReadTask().execute(mDeviceName);
				}
				else if (mStatus == 8193)
				{
					Log.d("RegisterWalkInVisitorNew4", "no reader");

					Intent intent = new Intent("com.epicamera.vms.i_neighbour.fragment.Security");
					WalkInVisitorFragment.this.getActivity().sendBroadcast(intent);

					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					showReaderPrompt("READER");
				}
				else if (mStatus == 8194)
				{
					Log.d("RegisterWalkInVisitorNew4", "no card");
					Intent intent = new Intent("com.epicamera.vms.i_neighbour.fragment.Security");
					WalkInVisitorFragment.this.getActivity().sendBroadcast(intent);
					showReaderPrompt("CARD");
				}
			}
		});
		myIdReader.setOnMyIDEventListener(new com.calsanix.reader.myid.PermissionListener() {
			@Override
			public void onPermissionRequired(UsbDevice usbDevice) {
				UsbManager usbManager = (UsbManager) WalkInVisitorFragment.this.getActivity().getSystemService(Context.USB_SERVICE);
				// The permission answer arrives later as the USB_PERMISSION broadcast; this call
				// only shows the system request.
				PendingIntent permissionIntent = PendingIntent.getBroadcast(WalkInVisitorFragment.this.getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
				usbManager.requestPermission(usbDevice, permissionIntent);
			}
		});
		Log.d("RegisterWalkInVisitorNew4", "end");
		try {
			Log.d("RegisterWalkInVisitorNew4", "start init");
			myIdReader.start(getActivity(), true);
			Log.d("RegisterWalkInVisitorNew4", "end init");
		} catch (com.calsanix.reader.myid.ReaderException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the USB card reader through CardChannel. It takes the first attached USB device,
	 * closes any existing channel, and returns if permission is not yet granted. requestPermission
	 * answers asynchronously, so the user tries again after granting. With a card present (status
	 * 1) and powerOn returning 0, CardDataTask reads the card.
	 */
	public void openCardReader(){
		// Get USB device
		mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

		Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();

		String deviceName = null;
		if(deviceIterator.hasNext()){

			deviceName = deviceIterator.next().getDeviceName();
			Log.d("CardReader", "deviceName =>" + deviceName);

		}

		// With no device attached this block is skipped and cardChannel keeps its previous value;
		// if that is null, open below throws and the catch shows the failure dialog.
		if (deviceName != null) {

			// Find the requested device
			UsbDevice device = null;
			deviceIterator = mUsbManager.getDeviceList().values().iterator();

			while (deviceIterator.hasNext()) {
				UsbDevice tmp_device = deviceIterator.next();
				if (deviceName.equals(tmp_device.getDeviceName())) {
					device = tmp_device;
					break;
				}
			}

			if (device != null) {
				if (cardChannel != null)
					cardChannel.close();

				mUsbDevice = device;

				// Request permission to connect to reader
				if (!mUsbManager.hasPermission(device)) {
					mUsbManager.requestPermission(mUsbDevice, this.mPermissionIntent);
				}

				if (mUsbManager.hasPermission(mUsbDevice)) {
					cardChannel = new CardChannel(mUsbManager, mUsbDevice);
				}

				else {
					return;
				}
			}
		}


		try{

			cardChannel.open();
			Log.d("CardReader", "open success " );
			Log.d("CardReader", "ManufacturerName: " + cardChannel.getManufacturerName());
			Log.d("CardReader", "Reader: " + cardChannel.getReaderName());
			Log.d("CardReader", "DK Version:" + cardChannel.getDkVersion());
			byte[] version = new byte[512];
			int[] length = new int[1];
			cardChannel.getReaderVersion(version, length);
			Log.d("CardReader", "Reader Version:" + version[0] + "." + version[1]);

			// set insert/remove event listener
			cardChannel.setHandler(cardReaderHandler);

			// get IFD status
			int ifd_status = cardChannel.getCardStatus();

			// Status 1 means a card is present: power on, then read. 2 and 3 (unknown and absent)
			// show a dialog; any other value does nothing.
			if (ifd_status == 1) {
					// power on
					int rtv = cardChannel.powerOn();
					if (rtv == 0) {
						Log.d("CardReader", "powerOn success !");

						new CardDataTask().execute();
					} else {
						Log.d("CardReader", "powerOn failed !");

					}
            } else if( ifd_status == 2){
                CommonUtilities.showCommonDialog(getActivity(), "IFD card unknown", false);
            } else if( ifd_status == 3){
                CommonUtilities.showCommonDialog(getActivity(), "IFD card absent", false);
            }

		}catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());

            CommonUtilities.showCommonDialog(getActivity(), "Failed.Please try again.", false);
        }
	}

	// ################ API CALLS

	public void submitVisitor() {
		// check internet connection
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			// Network availability is checked before the host check. Either failure dismisses the
			// progress dialog and shows a message instead of starting the task.
			if (CommonUtilities.isDeviceCheckPassed()) {

				// Arguments map by position onto RegisterWalkInTask: hour and minute become
				// residentId and propertyId, lockName the contact number, emptyText the gender,
				// qrBottomOcr withVehicle, parkingDate the vehicle number, doorTagText the pass
				// id, cardNumberText the reference, hasPhotoFlag the visit purpose, leftOcrCode
				// the visitor count, cardFileName the visitor photo, photoPath2 the identity
				// photo, and combinedText the extra fields.
				new RegisterWalkInTask(addVisitorEndpoint, communityId, hour,minute,
						visitorName, lockName, emptyText, selectedIdType, idNumber, qrBottomOcr, parkingDate,doorTagText, cardNumberText, hasPhotoFlag, leftOcrCode, cardFileName, photoPath2, combinedText).execute();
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
	 * Sends the check-in for a visitor who came from a QR screen, after RegisterVisitorTask
	 * succeeds. checkInId is the visitorId argument, cardNumberText is sent as the reference and
	 * qrVisitorToken as the visitor token.
	 */
	private void submitCheckInVisitor() {
		// check internet connection
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				if (TextUtils.isEmpty(cardToken)) {
					cardToken = "";
				}
				new CheckInVisitorTask(checkInAction, communityId, checkInId , cardNumberText, qrVisitorToken).execute();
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
     * Sends the editVisitor request through RegisterVisitorTask. It runs after the second register
     * listener validates the form, and after the blacklist check passes for QR visitors.
     */
    public void onOpenDoorSuccess() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {

                // Arguments map by position onto RegisterVisitorTask: lockName is the mobile,
                // emptyText the gender, bleTagText the vehicle number, ocrLeft the visitor count,
                // hasPhotoFlag the visit purpose, cardNumberText the reference, doorTagText the
                // pass id, cardFileName and photoPath2 the visitor and identity photos, and
                // deviceAddress2, the RESULT value LastVisitTask kept, the extra fields.
                new RegisterVisitorTask(editAction, communityId, checkInId, visitorName, lockName, emptyText, selectedIdType, idNumber, bleTagText, ocrLeft, hasPhotoFlag, cardNumberText, doorTagText,cardFileName,photoPath2, deviceAddress2).execute();
                CommonUtilities.isLoggedInFlag = false;

            }
            else {
                CommonUtilities.hideProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Reached through WeakHandler code -6688 after an open fails.
     */
    public void onOpenDoorFailed() {

        Log.d("RegisterWalkInVisitorNew4", "open door failed");

        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        showConnectionFailedDialog();
    }

    /**
     * Second step after LastVisitTask. It asks the server whether visitorName and idNumber are
     * blacklisted, and BlacklistCheckTask then chooses between registering and editing.
     */
    public void checkVisitorBlacklist() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                //Call AsyncTask to perform network operation on separate thread
                new BlacklistCheckTask(blacklistCheckAction, communityId, visitorName, idNumber).execute();
                CommonUtilities.isLoggedInFlag = false;

            }
            else {
                CommonUtilities.hideProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }



    /**
     * Prefills the form from a previous visit. The visitor_info fields land in reused fields: name
     * in checkInType, gender in extraFields, mobile in photoPath, identityType in
     * identityPhotoPath, identityNo in deviceAddress3, identificationPhoto in cardToken and photo
     * in lastNameText; EXTRA_FIELD from visitation_info goes to companyText. It needs
     * genderOptions and idTypeLabels, so it runs after both spinner setups.
     */
    public void loadDataFromBundle(){

        if(!detailValue.equalsIgnoreCase("")){
            try {
                JSONObject jsonDataMember = new JSONObject(detailValue);

                // The loop reads the same keys on every pass, so its result equals one pass. A
                // missing key throws, and the catch stops the rest of the JSON prefill.
                for (int i = 0; i < jsonDataMember.length(); i++) {

                    checkInType = jsonDataMember.getString("name");
                    extraFields = jsonDataMember.getString("gender");
                    photoPath = jsonDataMember.getString("mobile");
                    identityPhotoPath = jsonDataMember.getString("identityType");
                    deviceAddress3 = jsonDataMember.getString("identityNo");
                    cardToken = jsonDataMember.getString("identificationPhoto");
                    lastNameText = jsonDataMember.getString("photo");

                    JSONObject jsonDataExtra = new JSONObject(detailExtra);
                    for (int j = 0; j < jsonDataExtra.length(); j++) {
                        companyText = jsonDataExtra.getString("EXTRA_FIELD");
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
            }
        }

        // cardNumber2 is still the has_previous_data argument here, because loadSettings reassigns
        // it only afterwards.
        if(visitorType != null && cardNumber2.equalsIgnoreCase("Y")){

            nameEdit.setText(checkInType);

            {

                // The identification photo becomes cropBitmap and is saved to the gallery so that
                // its path, photoPath2, can be uploaded as the identity photo. loadImageSync
                // returns only once the image is loaded, so onCreateView waits for it.
                if(!cardToken.equalsIgnoreCase("") && !cardToken.equals("null")){
                    if(cardToken != null) {
                        Bitmap bitmap = imageLoader.loadImageSync(cardToken);
                        licenseImage.setImageBitmap(bitmap);
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);
                        cropBitmap = bitmap;
                        if(cropBitmap != null) {
                            Uri imageUri = saveBitmapToGallery(getContext(), cropBitmap);
                            photoPath2 = new File(getRealPathFromUri(imageUri)).toString();
                        } else {
                            addPhotoLayout.setVisibility(View.VISIBLE);
                            cameraImage.setVisibility(View.GONE);
                            Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading photo link");
                        }
                    }
                }


                // The visitor photo becomes headCropBitmap, and its saved path becomes
                // cardFileName, which is uploaded as the visitor photo.
                if(!lastNameText.equalsIgnoreCase("") && !lastNameText.equals("null")){
                    if(lastNameText != null){
                        Bitmap bitmap = imageLoader.loadImageSync(lastNameText);
                        headCropBitmap = bitmap;

                        if(bitmap != null) {
                            Uri imageUri = saveBitmapToGallery(getContext(), headCropBitmap);
                            cardFileName = new File(getRealPathFromUri(imageUri)).toString();

                        } else {
                            addPhotoLayout.setVisibility(View.VISIBLE);
                            cameraImage.setVisibility(View.GONE);
                            Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading identification photo link");
                        }

                    }
                }

                if(companyText != null && !companyText.equals("") && !companyText.equals("null")) {
                    previousExtraFields = parseExtraFields();
                    if(previousExtraFields != null && previousExtraFields.size() > 0){
                        addExtraFieldViews();
                    }
                }

                // Numbers starting with + go through the country picker as in populateEditFields;
                // the text null is not copied.
                if(photoPath.contains("+")){
                    countryCodePicker.registerCarrierNumberEditText(mobileNoEdit);
                    mobileNoEdit.setText(photoPath);
                    countryCodePicker.setFullNumber(mobileNoEdit.getText().toString());
                }
                else {
                    if(!photoPath.equals("null")) {
                        mobileNoEdit.setText(photoPath);
                    }
                }

                // Converts a stored M or F to the localized label, and the next loop selects the
                // genderOptions index with that label. For example m becomes the male text and
                // selects position 1.
                for(int i = 0; i< genderOptions.length; i++){
                    if(extraFields.equalsIgnoreCase("M")){
                        extraFields = getResources().getString(R.string.txt_male);
                    }
                    else if(extraFields.equalsIgnoreCase("F")){
                        extraFields = getResources().getString(R.string.txt_female);
                    }
                }

                for(int i = 0; i< genderOptions.length; i++){
                    if(genderOptions[i].equalsIgnoreCase(extraFields)){
                        genderSpinner.setSelection(i);
                    }
                }

                // The same for ID type: LICENSE, ID and PASSPORT become the labels at indexes 1, 2
                // and 3, which the next loop selects.
                for(int i = 0; i< idTypeLabels.length; i++){
                    if(identityPhotoPath.equalsIgnoreCase("LICENSE")){
                        identityPhotoPath = getResources().getString(R.string.txt_driving_license);
                    }
                    else if(identityPhotoPath.equalsIgnoreCase("ID")){
                        identityPhotoPath = getResources().getString(R.string.txt_id_no);
                    }
                    else if(identityPhotoPath.equalsIgnoreCase("PASSPORT")){
                        identityPhotoPath = getResources().getString(R.string.txt_passport);
                    }
                }

                for(int i = 0; i< idTypeLabels.length; i++){
                    if(idTypeLabels[i].equalsIgnoreCase(identityPhotoPath)){
                        idTypeSpinner.setSelection(i);
                    }
                }

                idNoEdit.setText(deviceAddress3);
                idNoText.setVisibility(View.VISIBLE);
            }
        }
        else if (ocrBottom != null && ocrBottom.equalsIgnoreCase("N")) {


            idNoEdit.setText(emptyStringFieldTwo);
            idNoText.setVisibility(View.VISIBLE);


        }

    }

    /**
     * Adds one uppercase single-line input per parsed extra field, each inside a TextInputLayout
     * appended to dynamicEditLayout. Each box and its id go into dynamicFields and
     * dynamicFieldNames at the same index, which the register listeners rely on. deviceName ends
     * up holding the last field's id.
     */
    public void addExtraFieldViews(){
        for(int i=0;i<previousExtraFields.size();i++) {
            HashMap<String, Object> map = previousExtraFields.get(i);
            deviceName = (String) map.get("id");
            dynamicFieldNames.add(deviceName);

            String bleTagHint = (String) map.get("name");
            String bleTagText = (String) map.get("value");

            companyEditText = new EditText(getActivity());
            dynamicFields.add(companyEditText);
            companyEditText.setId(View.generateViewId());
            companyEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            companyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            companyEditText.setMaxLines(1);
            companyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.common_font_size));
            // The field name is used as the hint and its stored value as the starting text.
            companyEditText.setHint(bleTagHint.toUpperCase());
            companyEditText.setHintTextColor(getResources().getColor(R.color.common_grey_line_color));
            companyEditText.setTextColor(getResources().getColor(R.color.black));
            companyEditText.setText(bleTagText);

            companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == false) {
                        hideKeyboard(v);
                    } else {
                        toggleKeyboard(v);
                    }
                }
            });

            LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new TextInputLayout(getActivity());
            linearLayout.setId(View.generateViewId());
            int sideMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            int bottomMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            tilParams.setMargins(sideMargin, (int) getResources().getDimension(R.dimen.common_margin_size), sideMargin, bottomMargin);
            linearLayout.setLayoutParams(tilParams);

            linearLayout.addView(companyEditText);
            dynamicEditLayout.addView(linearLayout);
        }
    }

    /**
     * Parses a JSON array of objects with id, name and value into maps. The profile source reads
     * visitorExtraField, every other source companyText. A JSON error stops at the bad entry and
     * the entries parsed before it are returned, so a two-item array whose second item lacks value
     * yields one map.
     */
    public ArrayList<HashMap<String, Object>> parseExtraFields(){

        String strings;
        if(sourceFragment.equals("vstPrfFrg")){
            strings= visitorExtraField;
        }else{
            strings= companyText;
        }

        ArrayList<HashMap<String, Object>> extraFieldArray = new ArrayList<>();

        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(strings);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonData2 = jsonArray.getJSONObject(i);

                String id = jsonData2.getString("id");
                String name = jsonData2.getString("name");
                String value = jsonData2.getString("value");

                HashMap<String, Object> map = new HashMap<>();
                map.put("id", id);
                map.put("name", name);
                map.put("value", value);

                extraFieldArray.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extraFieldArray;

    }

    /**
     * Builds the same boxes as addExtraFieldViews, but from doorRecords and with empty text, for
     * fields that have no saved value.
     */
    public void addExtraFieldViewsFromList(){
        for(int i=0; i<doorRecords.size(); i++) {
            HashMap<String, Object> map = doorRecords.get(i);
            deviceName = (String) map.get("id");
            dynamicFieldNames.add(deviceName);

            String bleTagHint = (String) map.get("name");

            companyEditText = new EditText(getActivity());
            dynamicFields.add(companyEditText);
            companyEditText.setId(View.generateViewId());
            companyEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            companyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            companyEditText.setMaxLines(1);
            companyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.common_font_size));
            companyEditText.setHint(bleTagHint.toUpperCase());
            companyEditText.setHintTextColor(getResources().getColor(R.color.common_grey_line_color));
            companyEditText.setTextColor(getResources().getColor(R.color.black));

            companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == false) {
                        hideKeyboard(v);
                    } else {
                        toggleKeyboard(v);
                    }
                }
            });

            LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new TextInputLayout(getActivity());
            linearLayout.setId(View.generateViewId());
            int sideMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            int bottomMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            tilParams.setMargins(sideMargin, (int) getResources().getDimension(R.dimen.common_margin_size), sideMargin, bottomMargin);
            linearLayout.setLayoutParams(tilParams);

            linearLayout.addView(companyEditText);
            dynamicEditLayout.addView(linearLayout);
        }
    }

    /**
     * Copies previousVisitDate from detailExtra into visitorType. An empty detailExtra is skipped,
     * and malformed JSON is only logged.
     */
    public void parsePreviousVisitDate(){

        if(!detailExtra.equalsIgnoreCase("")){
            try {
                JSONObject jsonDataExtra = new JSONObject(detailExtra);

                for (int x = 0; x < jsonDataExtra.length(); x++) {
                    visitorType = jsonDataExtra.getString("previousVisitDate");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
            }
        }

    }

    private EditText companyEditText;
    private String emptyStringFieldTwo = "";
    private String extraFields;
    private String deviceAddress3;
    private ArrayList<HashMap<String, Object>> doorRecords = new ArrayList<>();

    String deviceAddress2 = "";

    BluetoothDevice bluetoothDevice;

    BluetoothAdapter bluetoothAdapter2 = null;

    private String hourText, minuteText, capturedFileName = "";
    private Button readIdButton;
    private String lastVisitDate2 = "";
    private String hasPhoto;

    private WebServiceClient apiClient;

    private static final long DELAY_RUNNABLE = 5000;
    ArrayList<HashMap<String, Object>> filteredPasses = new ArrayList<>();

    /**
     * Wires the focus, touch and click handlers; it must run after bindViews and with
     * sourceFragment set. The last-visit label is shown here from lastVisitDate2, except for the
     * QR sources.
     */
    public void setupListeners() {
        if(!sourceFragment.equals("ScanQRcodeFragment2") && !sourceFragment.equals("ScanQRcodeFragment")) {
            if (lastVisitDate2 != null && !lastVisitDate2.equalsIgnoreCase("")) {
                previousVisitDateText.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]", lastVisitDate2));
                previousVisitDateText.setVisibility(View.VISIBLE);
                Log.d("RegisterWalkInVisitorNew4", "setOnClick: test4"+lastVisitDate2);
            }
        }

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        mobileNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    toggleKeyboard(v);
                }
            }
        });

        // Works like a floating label. On focus the label shows and the hint clears. On blur with
        // empty text, the hint is set to match the label's current text and the label hides; with
        // text, the label stays visible.
        idNoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                    if(idNoEdit.getText().toString().trim().isEmpty() && idNoEdit.getText().toString().equals("")){
                        Log.d("RegisterWalkInVisitorNew4", "onFocusChange: "+idNoText.getText());
                        if(idNoText.getText().equals(getResources().getString(R.string.txt_id_no_capital)) || idNoText.getText().equals(getResources().getString(R.string.txt_id_capital)) ||idNoText.getText().equals(getResources().getString(R.string.txt_id_no))){
                            idNoEdit.setHint(getResources().getString(R.string.txt_id_no_capital));
                        } else if(idNoText.getText().equals(getResources().getString(R.string.txt_driving_license_capital)) ){
                            idNoEdit.setHint(getResources().getString(R.string.txt_driving_license_capital));
                        }

                        idNoText.setVisibility(View.GONE); // Hide label
                    }else{
                        idNoText.setVisibility(View.VISIBLE);
                    }
                    idNoText.setTextColor(getResources().getColor(R.color.common_grey_line_color)); // Reset color

                } else {
                    toggleKeyboard(v);
                    idNoText.setVisibility(View.VISIBLE); // Show label
                    idNoText.setTextColor(getResources().getColor(R.color.common_background_color));
                    idNoEdit.setHint("");

                }
            }
        });

        companyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    toggleKeyboard(v);
                }
            }
        });

        // The touch listeners hide the keyboard and return false, so the touch still reaches child
        // views and the scroll view.
        captureLayout.setOnTouchListener(new View.OnTouchListener() {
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

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Tapping the ID image opens the QR scanner over this fragment. add with hide keeps this
        // fragment, and the values already typed, alive on the back stack. API 23 and above get
        // ScanQrCodeFragment.
        licenseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = null;
                if (Build.VERSION.SDK_INT >= 23)
                    fragment = new ScanQrCodeFragment();
                else
                    fragment = new ScanQrFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM_ROOT", "RegisterWalkInVisitorNew4");
                fragment.setArguments(bundle);

                androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(WalkInVisitorFragment.this);
                ft.addToBackStack("RegisterWalkInVisitorNew4");
                ft.commit();
            }
        });

        // This listener validates the name, the ID and, when hasCardFlag is Y, the mobile;
        // collects the extra fields; then calls fetchVisitorData with the ID number.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setError(null);
                mobileNoEdit.setError(null);
                idNoEdit.setError(null);


                String array[] = new String[dynamicFields.size()];
                String fieldName [] = new String[dynamicFieldNames.size()];
                int size = dynamicFields.size();
                idNumber = idNoEdit.getText().toString();
                lockName = mobileNoEdit.getText().toString();
                visitorName = nameEdit.getText().toString();

                if (ocrSettings.getHardwareInterlink().equals("N") || deviceEntries == null || deviceEntries.size() == 0) {
                    companyName = companyField.getText().toString();
                }

                try {
                    String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                    // The picker's country code is put in front of the typed number. If the picker
                    // throws, the number stays as typed.
                    lockName = countryCode + lockName;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());
                }

                boolean cancel = false;
                View focusView = null;

                // Each empty field gets an error, and focus goes to the first failed field in the
                // order name, ID, mobile.
                if (TextUtils.isEmpty(visitorName)) {
                    nameEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameEdit;
                    focusView.requestFocus();
                    cancel = true;
                }

                if (TextUtils.isEmpty(idNumber)) {
                    idNoEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    if (focusView == null) {
                        focusView = idNoEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                if (hasCardFlag.equals("Y") && TextUtils.isEmpty(lockName)) {
                    mobileNoEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    if (focusView == null) {
                        focusView = mobileNoEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                if (dynamicFields.size() > 0) {
                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();
                        if (TextUtils.isEmpty(array[k])) {
                            dynamicFields.get(k).setText("");
                        }
                    }

                    if (focusView != null && !TextUtils.isEmpty(visitorName) && !TextUtils.isEmpty(idNumber)) {
                        focusView.requestFocus();
                    }

                    // Pairs field ids with values as id,value and joins the pairs with two
                    // slashes; ids 5 and 9 with A and empty give 5,A then two slashes then 9,.
                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();
                        fieldName[k] = dynamicFieldNames.get(k);
                        Log.d("RegisterWalkInVisitorNew4", "get edit text: " + array[k]);
                        if (k == dynamicFields.size() - 1) {
                            combinedText += fieldName[k] + "," + array[k];
                        } else {
                            combinedText += fieldName[k] + "," + array[k] + "//";
                        }
                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);
                }

                if (!cancel) {
                    // hourText and minuteText hold the residentId and propertyId arguments;
                    // parseInt throws on text that is not a number.
                    if (hourText != null && minuteText != null) {
                        hour = Integer.parseInt(hourText);
                        minute = Integer.parseInt(minuteText);
                    }

                    // noOfVisitor must hold digits, or parseInt throws and the click stops here.
                    ocrLeft = Integer.parseInt(noOfVisitor);

                    // hasPhoto records whether an identification bitmap was captured before the
                    // lookup starts.
                    if (identificationBitmap != null) {
                        hasPhoto = "Y";
                    } else {
                        hasPhoto = "N";
                    }

                    fetchVisitorData(idNumber);

                } else if (focusView != null) {
                    focusView.requestFocus();
                }
            }
        });

        // Validates the name, the ID, the car plate and, when hasCardFlag is Y, the mobile, and
        // collects the extra fields the same way. It then blocks submission while the ID type is
        // the placeholder, and otherwise sends the edit through onOpenDoorSuccess.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                idNumber = idNoEdit.getText().toString();
                lockName = mobileNoEdit.getText().toString();
                visitorName = nameEdit.getText().toString();

                // The car plate is required here and is sent as the vehicle number.
                bleTagText = carPlateEdit.getText().toString();

                if(ocrSettings.getHardwareInterlink().equals("N") || deviceEntries.isEmpty()|| deviceEntries == null){
                    companyName = companyField.getText().toString();
                }
                boolean cancel = false;
                View focusView = null;

                String array [] = new String[dynamicFields.size()];
                String fieldName [] = new String[dynamicFieldNames.size()];
                int size = dynamicFields.size();

                try {
                    String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                    lockName = countryCode + lockName;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());
                }

                if (TextUtils.isEmpty(visitorName)) {
                    nameEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameEdit;
                    focusView.requestFocus();
                    cancel = true;

                }

                if(TextUtils.isEmpty(idNumber)){
                    idNoEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    if (focusView == null) {
                        focusView = idNoEdit;
                        focusView.requestFocus();
                    }

                    cancel = true;
                }
                if(TextUtils.isEmpty(bleTagText)){
                    carPlateEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));

                    if (focusView == null) {
                        focusView = carPlateEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                if (hasCardFlag.equals("Y") && TextUtils.isEmpty(lockName)) {
                    mobileNoEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));

                    if (focusView == null) {
                        focusView = mobileNoEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                if (dynamicFields.size() > 0) {
                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();

                        if (TextUtils.isEmpty(array[k])) {
                            dynamicFields.get(k).setText("");
                        }
                    }
                    if (focusView != null && !TextUtils.isEmpty(visitorName) && !TextUtils.isEmpty(idNumber)) {
                        focusView.requestFocus();
                    }

                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();
                        fieldName[k] = dynamicFieldNames.get(k);
                        Log.d("RegisterWalkInVisitorNew4", "get edit text: "+array[k]);
                        if(k == dynamicFields.size()-1) {
                            combinedText += (fieldName[k]+","+array[k]);
                        } else{
                            combinedText += (fieldName[k] + "," + array[k] + "//");
                        }
                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);
                }

                // Any failed field shows one summary toast. The ID type placeholder at position 0
                // shows the required-field toast. Only when both pass is the request sent, with a
                // missing mobile sent as empty text.
                if (focusView != null || cancel) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else if (idTypeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                } else {
                    if (TextUtils.isEmpty(lockName)) {
                        lockName = "";
                    }
                    onOpenDoorSuccess();}
              }
        });

        // Reads the visitor from whichever card reader the settings name; startReader picks it.
        readIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startReader("ReadID", null);
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error :" + e);
                }
            }
        });


        // With OCR on, the user picks an ID type first so the capture can be cropped. Otherwise
        // the camera opens at once with request code 4, and idType keeps its previous value. The
        // licence button and camera icon below do the same.
        addPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCropFlag.equalsIgnoreCase("Y")){
                    showIdTypeDialog();
                }else {
                    takePhoto(4);
                }

            }
        });
        setLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCropFlag.equalsIgnoreCase("Y")){
                    showIdTypeDialog();
                }else {
                    takePhoto(4);
                }
            }
        });
        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCropFlag.equalsIgnoreCase("Y")){
                    showIdTypeDialog();
                }else {
                    takePhoto(4);
                }
            }
        });
    }

    /**
     * Gender drop-down with a hidden placeholder at 0, male at 1 and female at 2. Choosing 1 or 2
     * sets emptyText to M or F, which the register tasks send as the gender; choosing 0 leaves
     * emptyText unchanged.
     */
    public void setupGenderSpinner(){
        // set up gender spinner
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    emptyText= "M";
                } else if (position == 2) {
                    emptyText = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
    }

    /**
     * Common end of every BleManager connect path (MA300, IX8, BIO_SWITCH and pairing). It clears
     * the connecting state and, on success, sends the open command through beginFaceCapture.
     */
    private void onStatusChanged(boolean host) {
        boolean connected = host;
        mBleService.setConnecting(false);

        if(connected){
          beginFaceCapture();
        }
    }
    /**
     * On success it schedules code 8787 after DELAY_RUNNABLE (5000 ms) so WeakHandler drops the
     * link, closes the searching dialog and shows the result dialog; dialog must not be null. On
     * failure, code -6688 leads to onOpenDoorFailed.
     */
    private void onReadComplete(boolean host) {
        boolean success = host;
        if (success) {

            fragmentHandler.obtainMessage(6688).sendToTarget();

            Message message =  fragmentHandler.obtainMessage(8787);
            fragmentHandler.sendMessageDelayed(message, DELAY_RUNNABLE);

            dialog.dismiss();

            showCheckInResultDialog(action, visitorName);

        } else {
            fragmentHandler.obtainMessage(-6688).sendToTarget();
        }
    }
    /**
     * Camera first, storage second. The code checks indexes 0 and 1 separately throughout.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Delay in ms before setScanning checks on the scan. It grows by 1000 on each retry.
     */
    private long imageCache = 5000;
    private String previousVisitDate = "";
    private String genderCode;
    private String selectedGenderCode;
    private String visitorLastName;
    private boolean editModeFlag;
    private String carPlateLabel;
    private TextView titleView;
    private String cardTypeAbbr, cardTypeColor;


    /**
     * Scans for the gate with a retry timer. Each start posts a check after imageCache ms; while
     * the scan is still running, the check restarts it up to twice, adding 1000 ms each time, so
     * checks fall after 5000, 6000 and 7000 ms, about 18 s in all. The third check gives up,
     * releases everything and shows GATE_NOT_FOUND.
     */
    private void setScanning(boolean enable){
        if (enable){
            Log.d(TAG, "scanning, scan period: "+imageCache);

            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once a callback has found the gate and stopped scanning, scanEnabled is
                    // false and the check does nothing.
                    if (scanEnabled){
                        if (retryCount<2) {
                            retryCount++;
                            imageCache = imageCache + 1000;
                            Log.d(TAG, "retry search count: " + retryCount);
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
                            cancelHangTimer();
                            resetSearchState();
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
            if (Build.VERSION.SDK_INT<21){
                bluetoothAdapter.startLeScan(leScanCallback);
            }else{
                if (leScanner!=null){
                    leScanner.startScan(scanFilters,scanSettings,scanCallback);
                }
            }
        }else{
            // Stopping is skipped unless a scan is on, and the stop call is made only while
            // Bluetooth is enabled.
            if (scanEnabled) {
                Log.d(TAG, "stop scanning");
                scanEnabled = false;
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
     * Pops inclusively from the entry at targetIndex; with 0 that clears the whole back stack. It
     * does nothing when the stack is empty.
     */
    private void popBackStackTo(int targetIndex) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(targetIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Codes 1 and 4 open the camera, writing to temp.jpg through the app FileProvider; codes 2 and
     * 5 open the gallery picker. Other codes do nothing.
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
     * Opens the camera with a timestamped output file, img_ plus yyyyMMddHHmmss plus .jpg, in
     * external storage. onActivityResult later finds the image by this exact name. Without both
     * camera and storage permission it explains, sends the user to settings, or asks, depending on
     * earlier answers.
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


        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED){
            // Old working images are removed and the capturing dialog is shown before the camera
            // starts.
            cleanupTempFiles();
            showCapturingDialog();
            startActivityForResult(intent, requestCode);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }else{
            // A rationale means an earlier request was denied without never ask again. The message
            // names whichever permission no longer needs a rationale as the one already denied for
            // good, or both when both still have one.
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
            // Runs on every path without permission, so the next call can tell a first request
            // from a permanent denial.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            // remembers that the camera permission has been requested before
            editor.putBoolean(requiredPermissions[0],true);
            editor.commit();
        }
    }



    /**
     * Reads the session and the arguments and prepares the OCR and BLE helpers. getArguments must
     * not be null and must contain FRAGMENT_FROM_ROOT.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        appPrefs = getActivity().getApplicationContext().getSharedPreferences(
                "iNeighbourAppPref", 0); // 0 - for private mode


        helper = new SessionManager(getActivity().getApplicationContext());
        HashMap<String,String> sessionDetails = helper.getUserDetails();
        // communityId is the session token that every request sends as sToken.
        communityId = sessionDetails.get("token");
        String userId = sessionDetails.get("userid");
        String companyId = sessionDetails.get("companyid");
        String condoId = sessionDetails.get("condoid");
        String companyName = sessionDetails.get("companyname");

        getActivity().registerReceiver(qrRefreshReceiver, makeRefreshQrIntentFilter());


        Bundle bundle = getArguments();
        sourceFragment = bundle.getString("FRAGMENT_FROM_ROOT");
        // Several arguments are stored under names of other meaning: hourText holds residentId,
        // minuteText propertyId, hasPhotoFlag visitPurpose and ocrBottom withVehicle.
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


        getActivity().registerReceiver(visitorInfoReceiver, makeLastVisitIntentFilter());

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


            // From a QR source, qrInputNo becomes the car plate text and visitorId the id used for
            // editing and check-in.
            bleTagText = initialPhone;
            checkInId = mobileText;
            // isNewVisitor and editModeFlag together tell BlacklistCheckTask which request to send
            // next.
            isNewVisitor = sourceFragment.equals("ScanQRcodeFragment");
            editModeFlag = sourceFragment.equals("ScanQRcodeFragment2");

        }
        else {
            if (ocrBottom != null && ocrBottom.equalsIgnoreCase("Y"))
                bleTagText = bundle.getString("carPlateNo");
        }
        cardNumber = bundle.getString("idNoOrCarPlate");
        String extraFields = bundle.getString("previousDataHasChanged");
        cardNumber2 = bundle.getString("has_previous_data");
        // A has_previous_data of Y brings the previous visit's JSON along for loadDataFromBundle.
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

        // prepareTessData and loadOcrSettings run before onCreateView, which needs ocrSettings.
        prepareTessData();
        autoCropFlag = appPrefs.getString("ocrIsEnabled","");
        loadOcrSettings();

        bleEncryptor = new BleEncryptUtils();

        // Loaded once per fragment; processDevices walks this list after registration.
        cachedVisitors = ocrSettings.getInterlinkedHardwares(getActivity());
        fragmentHandler = new WeakHandler(this);

    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED, so calling it while the keyboard is up hides it.
     */
    public void toggleKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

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
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dismissDialog();
                Fragment fragment = new CheckInVisitorFragment();
                recycleBitmaps();
                if (sourceFragment.equals("vstPrfFrg")){
                    fragment = new VisitorProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("caller", "CheckInVisitor");
                    bundle.putString("ID",checkInId);
                    fragment.setArguments(bundle);
                }
                // QR sources replace this fragment without touching the back stack. Other sources
                // clear the stack first and add this change, so back returns from the list.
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

    public static ZkBluetoothDevice currentDevice;
    private String totalExtraFields, gender;

    private String cardText;
    private LinearLayout mobileFieldLayout;
    private LinearLayout idTypeFieldLayout;
    private LinearLayout visitorPassDropdownLayout;
    private ScrollView scrollView;
    private Bitmap photoBitmap;
    private TextInputLayout visitorPassLayout;
    private TextView hostNameText;
    private TextView previousVisitDateText;
    private ImageButton setLicenseButton;
    private ImageView licenseImage;
    private String ocrName;
    private String ocrIdNumber;
    private ImageView visitorPassImage;
    private EditText nameEdit;
    private Bitmap idCardBitmap;
    private EditText mobileNoEdit;
    ImageOptions ocrData;
    private EditText idNoEdit;
    PassportOcrActivity ocrReader;
    private EditText visitorPassEdit;
    private String extraFieldsEnabled;
    private SharedPreferences settingPrefs;
    private BleEncryptUtils bleEncryptUtils;
    private boolean isPhotoTaken = false;
    private boolean isFirstOcr = true;
    private ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();

    /**
     * Disconnect listener that initReaderAndScan registers with BleManager. It posts code 888,
     * which WeakHandler ignores.
     */
    private BleManager.ControlListener controlListener = new BleManager.ControlListener() {
        @Override
        public void onDisconnected() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            fragmentHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Looks up the views in the inflated layout; every other setup method needs them. Name and ID
     * boxes are uppercase, and the pass box is uppercase and limited to 5 characters.
     */
    public void bindViews(View view) {
        idNoLayout = (TextInputLayout) view.findViewById(R.id.input_layout_id_no);
        carPlateLayout = (TextInputLayout) view.findViewById(R.id.input_layout_car_plate);
        visitorPassLayout = (TextInputLayout) view.findViewById(R.id.input_layout_visitor_pass);
        setLicenseButton = (ImageButton) view.findViewById(R.id.img_set_ld_license);
        licenseImage = (ImageView) view.findViewById(R.id.img_id_license);
        readIdButton = (Button) view.findViewById(R.id.btn_read_id);
        registerButton = (Button) view.findViewById(R.id.btn_check_in);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        idNoText = (TextView) view.findViewById(R.id.tv_id_no);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        visitorPassImage = (ImageView) view.findViewById(R.id.img_visitor_pass);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        passSpinner = (Spinner) view.findViewById(R.id.spin_pass);
        mobileNoEdit = (EditText) view.findViewById(R.id.edt_mobile_no);
        companyField = (EditText) view.findViewById(R.id.edt_company);
        idNoEdit = (EditText) view.findViewById(R.id.edt_id_no);
        idTypeSpinner = (Spinner) view.findViewById(R.id.spin_id_type);
        visitorPassEdit = (EditText) view.findViewById(R.id.edt_visitor_pass);
        carPlateEdit = (EditText) view.findViewById(R.id.edt_car_plate);
        captureLayout = (LinearLayout) view.findViewById(R.id.ll_reg4);
        scrollView = (ScrollView) view.findViewById(R.id.sv_reg4);
        cameraImage = (ImageView) view.findViewById(R.id.img_camera);
        addPhotoLayout = (LinearLayout) view.findViewById(R.id.ll_add_photo);
        dynamicEditLayout = (LinearLayout) view.findViewById(R.id.ll_dynamic_edt);
        genderFieldLayout = (LinearLayout) view.findViewById(R.id.ll_gender_field);
        mobileFieldLayout = (LinearLayout) view.findViewById(R.id.ll_mobile_field);
        idTypeFieldLayout = (LinearLayout) view.findViewById(R.id.ll_id_type_field);
        visitorPassDropdownLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass_dropdown);
        previousVisitDateText = (TextView) view.findViewById(R.id.tv_previous_visit_date);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        idNoEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        visitorPassEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});
        hostNameText.setText(getResources().getString(R.string.txt_walk_in_registration));
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
    }

    /**
     * Inflates the form and opens a saved MyID reader, then runs the setup in a fixed order:
     * views; gender and ID type spinners, which loadDataFromBundle needs; listeners; pass spinner;
     * previous-visit prefill; settings, which reassign cardNumber2; scanned-data prefill. Extra
     * fields and edit mode come last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new4, container, false);
        try {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            settingPrefs = getActivity().getSharedPreferences("SettingPrefs", 0);
            settingPrefs.edit();
            boolean saveReader = settingPrefs.getBoolean("saveReader", false);
            Log.d("RegisterWalkInVisitorNew4", "usb here");
            if (saveReader) {
                // readerType is stored counting from 1, so subtracting 1 gives 0 for MyID, 1 for
                // USB and 2 for Bluetooth, the same mapping as startReader.
                int readerType = settingPrefs.getInt("readerType", 0) - 1;
                Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + readerType);
                if (readerType == 0) {
                    myIdReader = new MyID();
                    Log.d("RegisterWalkInVisitorNew4", "reader here");
                    if (!deviceList.isEmpty()) {
                        // request permission for the last attached USB device
                        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
                        UsbDevice device = null;
                        // The loop keeps the last device the iterator returns, and permission is
                        // requested for that device.
                        while (iterator.hasNext()) {
                            device = iterator.next();
                        }
                        if (device != null) {
                            Log.d("RegisterWalkInVisitorNew4", "request permission");
                            usbManager.requestPermission(device,
                                    PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0));
                        }
                    }
                    startCardReaderListening();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindViews(view);
        setupGenderSpinner();
        setupIdTypeSpinner();
        setupListeners();
        setupPassSpinner();
        loadDataFromBundle();
        loadSettings();
        fillScannedData();
        // Extra fields from extraFieldList are added for sources other than the profile; with
        // extraFieldsEnabled Y, only when extraFields is the text null.
        if (extraFieldList != null && extraFieldList.size() > 0 && !sourceFragment.equals("vstPrfFrg")) {
            if (extraFieldsEnabled.equals("Y")) {
                if (extraFields.equals("null")) {
                    addExtraFieldViewsFromList();
                }
            } else {
                addExtraFieldViewsFromList();
            }
        }
        if (sourceFragment.equals("vstPrfFrg")) {
            populateEditFields();
        }
        return view;
    }

    /**
     * Connects directly when the device list already holds devices, and scans first otherwise.
     */
    private void routeByRecords(String deviceType,String deviceAddress,String visitorCheckInType,String cardNumber) {
        if (deviceListRepository.getCount() != 0) {
            connectDevice(deviceType,deviceAddress,visitorCheckInType,cardNumber);
        } else {
            searchForDoor(deviceType,deviceAddress,visitorCheckInType,cardNumber);
        }
    }
    /**
     * Starts the barrier-gate path. The argument is the gate MAC; it is handed to bleEncryptor
     * before startSearch so the later command is built for that gate. Bluetooth off shows the
     * failure dialog, and no adapter shows a toast.
     */
    private void startBluetoothReader(String cardNumber) {
        mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                currentDeviceAddress = cardNumber;
                bleEncryptor.setMacAddress(currentDeviceAddress);
                startSearch();
            } else {
                showConnectionFailedDialog();
            }
        }
    }
    /**
     * First network step. LastVisitTask looks up the visitor's last visit by id and then chains to
     * the blacklist check.
     */
    public void fetchVisitorData(String id) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new LastVisitTask(previousVisitMethod, communityId, id).execute();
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
     * Starts the lock path. It creates the BleManager through ComponentFactory with type 40,
     * registers controlListener and a fresh device list, then routes to connect or scan. The
     * parameters are positional, as processDevices describes.
     */
    private void initReaderAndScan(final String doorName,String deviceType,String deviceAddress, final String cardNumber) {
        mBleService = (BleManager) ComponentFactory.create(getActivity(), 40);
        mBleService.addConnectStateListener(controlListener);
        deviceListRepository = new DeviceListAdapter(getActivity());
        if (mBleService.isBluetoothEnabled()) {
            routeByRecords(doorName,deviceType,deviceAddress, cardNumber);
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Connects by the type of activeDevice, unless BleManager already has a device. name and
     * address receive connectDevice's serial and pin, so runReaderTask and BioSwitchHelper get the
     * pin as the address. Every branch reports back through onStatusChanged.
     */
    private void startReaderByType(String name, final String address) {
        if (mBleService.getConnectedDevice() != null) return;
        // Marks the manager as connecting before dispatch; onStatusChanged clears it.
        mBleService.setConnecting(true);
        switch (activeDevice.getDeviceType()) {
            case MA300:
                runReaderTask(address);
                break;
            case IX8:
                runConnectionCheck();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connectWithPassword(getActivity(),activeDevice,address,onConnectionStatusChangedListener);
                break;
            default:
                pairDevice(name, address, activeDevice);
                break;
        }
    }

    /**
     * Copies a raw resource into the Tess tree in 1 KB chunks. Names containing data go to
     * tessdata, such as eng.traineddata; others go to imgs, such as ocr.jpg. Errors are printed
     * and that copy is abandoned.
     */
    private void copyRawResourceToStorage(int rawResId, String fileName) {
        // create file path for copied file
        String dataDir;
        if (fileName.contains("data")) {
            dataDir = Environment.getExternalStorageDirectory() + "/Tess/tessdata/" + fileName;
        } else {
            dataDir = Environment.getExternalStorageDirectory() + "/Tess/imgs/" + fileName;
        }

        InputStream inputStream;
        FileOutputStream fileOutputStream;

        try {
            inputStream = getResources().openRawResource(rawResId);
            fileOutputStream = new FileOutputStream(dataDir);

            // copy the raw resource to the target path
            byte[] buff = new byte[1024];
            int len;

            try {
                while ((len = inputStream.read(buff)) > 0) {
                    fileOutputStream.write(buff, 0, len);
                }
            } finally {
                inputStream.close();
                fileOutputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result dialog after registration that can also start unlocking. The unlock label depends on
     * deviceType: gate for DOOR, lock otherwise. Unlock runs processDevices again unless the
     * previous gate session still holds the receiver and binding; Close leaves for the check-in
     * list or the profile.
     */
    public void showCheckInResultDialog(String visitorCategory, final String visitorName) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnNo = (Button) dialogView.findViewById(R.id.btn_negative);
        Button btnYes = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        String dialogContent = "";
        try {
            if (deviceType.equals("DOOR")) {
                btnYes.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else {
                btnYes.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            btnNo.setText(getResources().getString(R.string.txt_close));
            if (visitorCategory.equals("I")) {
                if(sourceFragment.equals("vstPrfFrg")){
                    dialogContent = getResources().getString(R.string.txt_visitor_edited);
                    dialogContent = dialogContent.replace("[visitor_name]", visitorName);
                } else{
                    dialogContent = getResources().getString(R.string.txt_visitor_checked_in);
                    dialogContent = dialogContent.replace("[visitor_name]", visitorName);
                }
                icon.setImageResource(R.drawable.dialog_icon_thick);
            } else if (visitorCategory.equals("R")) {
                dialogContent = getResources().getString(R.string.txt_decline_add_walkin);
                icon.setImageResource(R.drawable.icn_error);
            }
            tvMsg.setText(dialogContent);

        } catch (Exception ex) {
            Log.e("RegisterWalkInVisitorNew4", ex.getMessage() + "");
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags stay true until the one-second release in finishBleUnlock, so a quick
                // second tap is refused.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    processDevices();
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment frag = new CheckInVisitorFragment();
                if(sourceFragment.equals("vstPrfFrg")) {
                    frag = new VisitorProfileFragment();
                    Bundle bn = new Bundle();
                    bn.putString("caller", "CheckInVisitor");
                    bn.putString("ID", checkInId);
                    frag.setArguments(bn);
                }
                // QR sources replace and hide this fragment without a back-stack entry; other
                // sources clear the stack first and add one.
                if(sourceFragment.equals("ScanQRcodeFragment") || sourceFragment.equals("ScanQRcodeFragment2")) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, frag);
                    transaction.hide(WalkInVisitorFragment.this);
                    transaction.commit();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    popBackStackTo(0);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, frag);
                    transaction.hide(WalkInVisitorFragment.this);
                    transaction.addToBackStack("RegisterWalkInVisitorNew4");
                    transaction.commit();
                }
            }
        });
    }

    /**
     * Opens the MA300 device with Ma300OpenTask and reports its result to onStatusChanged.
     */
    private void runReaderTask(String deviceAddress) {
        Ma300OpenTask mma300OpenTask = new Ma300OpenTask(getActivity(),activeDevice,deviceAddress){

            @Override
            protected void onPostExecute(Boolean connected) {
                super.onPostExecute(connected);
                onStatusChanged(connected);
            }
        };
        mma300OpenTask.execute();
    }

    /**
     * Runs recognition on bitmap into the shared ocrData. ocrData and ocrReader are created on the
     * first call and reused, so earlier results stay in ocrData until overwritten. Name and ID
     * number are copied into ocrName and ocrIdNumber, and the OcrResult is returned for its
     * status.
     */
    private OcrResult runOcr(Bitmap bitmap, ImageOptions cardInfo, boolean isFrontSide, int imageType) {
        ImageOptions result = new ImageOptions();
        // the reader and its data holder are created on the first scan only
        if (isFirstOcr) {
            this.ocrData = new ImageOptions();
            this.ocrReader = new PassportOcrActivity();
        }
        OcrResult ocrResult = this.ocrReader.recognize(bitmap, this.ocrData, isFrontSide, imageType);
        Log.d("RegisterWalkInVisitorNew4", "OCR status: " + ocrResult.status);
        ImageOptions data = this.ocrData;
        String name = result.name = data.name;
        String idNo = result.idNumber = data.idNumber;
        result.address = data.address;
        result.gender = data.gender;
        result.birthDate = data.birthDate;
        ocrName = name;
        ocrIdNumber = idNo;
        Log.d("RegisterWalkInVisitorNew4", "name: " + ocrName + "; ic: " + ocrIdNumber);
        isFirstOcr = false;
        return ocrResult;
    }

    /**
     * Asks the user to insert the reader (READER) or a card (CARD); any other value leaves the
     * message empty.
     */
    private void showReaderPrompt(String content) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        try {
            icon.setImageResource(R.drawable.icn_dashboard_ineighbour);
            if (content.equals("READER")) {
                tvMsg.setText(getResources().getString(R.string.txt_insert_reader));
            } else if (content.equals("CARD")) {
                tvMsg.setText(getResources().getString(R.string.txt_insert_card));
            }
        } catch (Exception ex) {
            Log.e("RegisterWalkInVisitorNew4", ex.getMessage() + "");
        }
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * BleManager for lock devices. initReaderAndScan creates it, and the connect, scan and
     * WeakHandler paths read it.
     */
    private BleManager mBleService;
    /**
     * Devices found by searchForDoor; connectDevice looks up addresses here.
     */
    private DeviceListAdapter deviceListRepository;
    /**
     * Gate MAC that startBluetoothReader hands to bleEncryptor.
     */
    private String currentDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private ConnectionListener onConnectionStatusChangedListener = new ConnectionListener() {
        @Override
        public void onResult(boolean isConnect) {
            onStatusChanged(isConnect);
            if (isConnect && mBleService.getConnectedDevice() != null) {
                mBleService.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };
    private boolean cardScanFlag = false;

    private String notPrintFlag;


    /**
     * Handles camera results (1 and 4), gallery results (2 and 5) and card-reader results (3), and
     * the return from permission settings (101 and 103). For a camera result it locates the file,
     * decodes and rotates it, and crops it by the saved area for idType; for request 4 it also
     * shows, watermarks, saves and, with OCR on, recognizes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getActivity();
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1 || requestCode == 4) {
                // look for the captured image in external storage

                File files[] = null;

                captureFile = new File(Environment.getExternalStorageDirectory().toString());
                files = captureFile.listFiles();

                // Finds the capture by the exact name that takePhoto chose.
                captureLoop:
                for (File file : files) {
                    if (file.getName().equals("img_" + capturedFileName + ".jpg")) {
                        captureFile = file;

                        // The MediaStore entry and the gallery copy are removed so the capture
                        // does not stay in the user's gallery; the file is decoded next.
                        deleteImageFromGallery(getActivity(), file.getAbsolutePath(), file);

                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(file)));

                        deleteImageFromGallery(file);
                        break captureLoop;
                    }
                }

                try {

                    //read captured image as bitmap

                    final BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                    bmpOptions.inScaled = false;  /* Don't scale the image */
                    // RGB_565 uses two bytes per pixel instead of four, halving the memory for a
                    // large camera image.
                    bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmpOptions.inDither=true;


                    Bitmap bm = BitmapFactory.decodeFile(captureFile.getAbsolutePath(),bmpOptions);

                    capturedImagePath = captureFile.getAbsolutePath();
                    Log.d("RegisterWalkInVisitorNew4", "onMyResult: "+captureFile.getAbsolutePath());

                    // capturedBitmap holds the upright image that the crops and saves below use.
                    capturedBitmap = ImageUtils.rotateByExif(captureFile.getAbsolutePath(), bm);

                    // crop according to the crop areas stored for the ID type
                    switch (idType) {
                        // IC crop: eight floats are read with defaults 0 to 7. When the first six
                        // still equal those defaults no crop area was saved, and dialogShown
                        // becomes false.
                        case "IC": //Nric
                            SharedPreferences pic = getContext().getSharedPreferences("sharedPrefIc", Context.MODE_PRIVATE);
                            float float_width_ic = pic.getFloat("image_ic", (float) 0);
                            float float_height_ic = pic.getFloat("image_ic1", (float) 1);
                            float float_left_ic = pic.getFloat("image_ic2", (float) 2);
                            float float_top_ic = pic.getFloat("image_ic3", (float) 3);
                            float float_scrn_ic_width = pic.getFloat("image_ic4", (float) 4);
                            float float_scrn_ic_height = pic.getFloat("image_ic5", (float) 5);
                            float float_scrn_ic_bottom = pic.getFloat("image_ic6", (float) 6);
                            float float_scrn_ic_right = pic.getFloat("image_ic7", (float) 7);

                            int pref_width_ic = Math.round(float_width_ic);
                            int pref_height_ic = Math.round(float_height_ic);
                            int pref_left_ic = Math.round(float_left_ic);
                            int pref_top_ic = Math.round(float_top_ic);
                            int pref_screen_width_ic = Math.round(float_scrn_ic_width);
                            int pref_screen_height_ic = Math.round(float_scrn_ic_height);
                            Math.round(float_scrn_ic_bottom);
                            Math.round(float_scrn_ic_right);

                            if (pref_width_ic == 0 && pref_height_ic == 1 && pref_left_ic == 2 && pref_top_ic == 3
                                    && pref_screen_width_ic == 4 && pref_screen_height_ic == 5) {// defaults only: no crop area saved
                                dialogShown = false;
                            } else {
                                // The crop starts at (image_ic, image_ic1), is image_ic2 minus
                                // image_ic wide and image_ic5 minus image_ic3 high. For example
                                // 100, 50, 700, 60 and 460 give a 600 by 400 crop at (100, 50). A
                                // rectangle outside the bitmap makes createBitmap throw, and the
                                // outer catch closes the dialog.
                                cropBitmap = Bitmap.createBitmap(capturedBitmap, pref_width_ic, pref_height_ic,
                                        pref_left_ic - pref_width_ic, pref_screen_height_ic - pref_top_ic);

                                SharedPreferences spic = getContext().getSharedPreferences("shareCropPrefIc", Context.MODE_PRIVATE);
                                float float_width_ic1 = spic.getFloat("image_head_ic", (float) 0);
                                float float_height_ic1 = spic.getFloat("image_head_ic1", (float) 1);
                                float float_left_ic1 = spic.getFloat("image_head_ic2", (float) 2);
                                float float_top_ic1 = spic.getFloat("image_head_ic3", (float) 3);
                                float float_scrn_ic_width1 = spic.getFloat("image_head_ic4", (float) 4);
                                float float_scrn_ic_height1 = spic.getFloat("image_head_ic5", (float) 5);
                                float float_scrn_ic_bottom1 = spic.getFloat("image_head_ic6", (float) 6);
                                float float_scrn_ic_right1 = spic.getFloat("image_head_ic7", (float) 7);

                                int pref_width_ic1 = Math.round(float_width_ic1);
                                int pref_height_ic1 = Math.round(float_height_ic1);
                                int pref_left_ic1 = Math.round(float_left_ic1);
                                int pref_top_ic1 = Math.round(float_top_ic1);
                                Math.round(float_scrn_ic_width1);
                                int pref_screen_height_ic1 = Math.round(float_scrn_ic_height1);
                                Math.round(float_scrn_ic_bottom1);
                                Math.round(float_scrn_ic_right1);

                                // A second saved area, measured the same way inside the first
                                // crop, cuts out the head photo. It is saved and its path becomes
                                // cardFileName, the visitor photo upload.
                                headCropBitmap = Bitmap.createBitmap(cropBitmap, pref_width_ic1, pref_height_ic1, pref_left_ic1 - pref_width_ic1,
                                        pref_screen_height_ic1 - pref_top_ic1);
                                Uri saved = saveBitmapToGallery(getContext(), headCropBitmap);
                                dialogShown = true;

                                cardFileName = new File(getRealPathFromUri(saved)).toString();
                            }

                            break;

                        // The licence uses the same scheme with the image_license keys; isLoading
                        // records whether a crop was made.
                        case "LICENSE": //Driving License

                            SharedPreferences pdriving = getContext().getSharedPreferences("sharedPrefLicense", Context.MODE_PRIVATE);
                            float float_width_dl = pdriving.getFloat("image_license", (float) 0);
                            float float_height_dl = pdriving.getFloat("image_license1", (float) 1);
                            float float_left_dl = pdriving.getFloat("image_license2", (float) 2);
                            float float_top_dl = pdriving.getFloat("image_license3", (float) 3);
                            float float_scrn_dl_width = pdriving.getFloat("image_license4", (float) 4);
                            float float_scrn_dl_height = pdriving.getFloat("image_license5", (float) 5);
                            float float_scrn_dl_bottom = pdriving.getFloat("image_license6", (float) 6);
                            float float_scrn_dl_right = pdriving.getFloat("image_license7", (float) 7);

                            int pref_width_dl = Math.round(float_width_dl);
                            int pref_height_dl = Math.round(float_height_dl);
                            int pref_left_dl = Math.round(float_left_dl);
                            int pref_top_dl = Math.round(float_top_dl);
                            int pref_screen_width_dl = Math.round(float_scrn_dl_width);
                            int pref_screen_height_dl = Math.round(float_scrn_dl_height);
                            Math.round(float_scrn_dl_bottom);
                            Math.round(float_scrn_dl_right);

                            if (pref_width_dl == 0 && pref_height_dl == 1 && pref_left_dl == 2 && pref_top_dl == 3
                                    && pref_screen_width_dl == 4 && pref_screen_height_dl == 5) {// defaults only: no crop area saved
                                isLoading = false;
                            } else {
                                cropBitmap = Bitmap.createBitmap(capturedBitmap, pref_width_dl, pref_height_dl, pref_left_dl - pref_width_dl,
                                        pref_screen_height_dl - pref_top_dl);

                                SharedPreferences sdriving = getContext().getSharedPreferences("shareCropPrefLicense", Context.MODE_PRIVATE);
                                float float_width_dl1 = sdriving.getFloat("image_head_license", (float) 0);
                                float float_height_dl1 = sdriving.getFloat("image_head_license1", (float) 1);
                                float float_left_dl1 = sdriving.getFloat("image_head_license2", (float) 2);
                                float float_top_dl1 = sdriving.getFloat("image_head_license3", (float) 3);
                                float float_scrn_dl_width1 = sdriving.getFloat("image_head_license4", (float) 4);
                                float float_scrn_dl_height1 = sdriving.getFloat("image_head_license5", (float) 5);
                                float float_scrn_dl_bottom1 = sdriving.getFloat("image_head_license6", (float) 6);
                                float float_scrn_dl_right1 = sdriving.getFloat("image_head_license7", (float) 7);

                                int pref_width_dl1 = Math.round(float_width_dl1);
                                int pref_height_dl1 = Math.round(float_height_dl1);
                                int pref_left_dl1 = Math.round(float_left_dl1);
                                int pref_top_dl1 = Math.round(float_top_dl1);
                                Math.round(float_scrn_dl_width1);
                                int pref_screen_height_dl1 = Math.round(float_scrn_dl_height1);
                                Math.round(float_scrn_dl_bottom1);
                                Math.round(float_scrn_dl_right1);

                                isLoading = true;
                                headCropBitmap = Bitmap.createBitmap(cropBitmap, pref_width_dl1, pref_height_dl1,
                                        pref_left_dl1 - pref_width_dl1, pref_screen_height_dl1 - pref_top_dl1);

                                Uri saved = saveBitmapToGallery(getContext(), headCropBitmap);

                                cardFileName = new File(getRealPathFromUri(saved)).toString();
                                Log.d("RegisterWalkInVisitorNew4", "onMyResult5: " + cardFileName);
                            }

                            break;

                        // The passport uses the image_passport keys; bleReadyFlag records whether
                        // a crop was made.
                        case "PASSPORT": //Passport

                            SharedPreferences ppassport = getContext().getSharedPreferences("sharedPrefPassport", Context.MODE_PRIVATE);
                            float float_width_pp = ppassport.getFloat("image_passport", (float) 0);
                            float float_height_pp = ppassport.getFloat("image_passport1", (float) 1);
                            float float_left_pp = ppassport.getFloat("image_passport2", (float) 2);
                            float float_top_pp = ppassport.getFloat("image_passport3", (float) 3);
                            float float_scrn_pp_width = ppassport.getFloat("image_passport4", (float) 4);
                            float float_scrn_pp_height = ppassport.getFloat("image_passport5", (float) 5);
                            float float_scrn_pp_bottom = ppassport.getFloat("image_passport6", (float) 6);
                            float float_scrn_pp_right = ppassport.getFloat("image_passport7", (float) 7);

                            int pref_width_pp = Math.round(float_width_pp);
                            int pref_height_pp = Math.round(float_height_pp);
                            int pref_left_pp = Math.round(float_left_pp);
                            int pref_top_pp = Math.round(float_top_pp);
                            int pref_screen_width_pp = Math.round(float_scrn_pp_width);
                            int pref_screen_height_pp = Math.round(float_scrn_pp_height);
                            Math.round(float_scrn_pp_bottom);
                            Math.round(float_scrn_pp_right);

                            if (pref_width_pp == 0 && pref_height_pp == 1 && pref_left_pp == 2 && pref_top_pp == 3
                                    && pref_screen_width_pp == 4 && pref_screen_height_pp == 5) {// defaults only: no crop area saved
                                bleReadyFlag = false;
                            } else {
                                cropBitmap = Bitmap.createBitmap(capturedBitmap, pref_width_pp, pref_height_pp,
                                        pref_left_pp - pref_width_pp, pref_screen_height_pp - pref_top_pp);

                                SharedPreferences sppassport = getContext().getSharedPreferences("shareCropPrefPassport", Context.MODE_PRIVATE);
                                float float_width_pp1 = sppassport.getFloat("image_head_passport", (float) 0);
                                float float_height_pp1 = sppassport.getFloat("image_head_passport1", (float) 1);
                                float float_left_pp1 = sppassport.getFloat("image_head_passport2", (float) 2);
                                float float_top_pp1 = sppassport.getFloat("image_head_passport3", (float) 3);
                                float float_scrn_pp_width1 = sppassport.getFloat("image_head_passport4", (float) 4);
                                float float_scrn_pp_height1 = sppassport.getFloat("image_head_passport5", (float) 5);
                                float float_scrn_pp_bottom1 = sppassport.getFloat("image_head_passport6", (float) 6);
                                float float_scrn_pp_right1 = sppassport.getFloat("image_head_passport7", (float) 7);

                                int pref_width_pp1 = Math.round(float_width_pp1);
                                int pref_height_pp1 = Math.round(float_height_pp1);
                                int pref_left_pp1 = Math.round(float_left_pp1);
                                int pref_top_pp1 = Math.round(float_top_pp1);
                                Math.round(float_scrn_pp_width1);
                                int pref_screen_height_pp1 = Math.round(float_scrn_pp_height1);
                                Math.round(float_scrn_pp_bottom1);
                                Math.round(float_scrn_pp_right1);

                                headCropBitmap = Bitmap.createBitmap(cropBitmap, pref_width_pp1, pref_height_pp1,
                                        pref_left_pp1 - pref_width_pp1, pref_screen_height_pp1 - pref_top_pp1);

                                Uri saved = saveBitmapToGallery(getContext(), headCropBitmap);
                                bleReadyFlag = true;

                                cardFileName = new File(getRealPathFromUri(saved)).toString();
                            }

                            break;
                        // With no ID type chosen, the whole capture is saved and its path becomes
                        // photoPath2.
                        default:
                            Uri savedImage = saveBitmapToGallery(getContext(), capturedBitmap);
                            photoPath2 = new File(getRealPathFromUri(savedImage)).toString();
                            break;
                    }

                    // Only request code 4 updates the form. FIT_XY is used when OCR is on and a
                    // head crop exists, CENTER_CROP otherwise.
                    if (requestCode == 4) {
                        if (!autoCropFlag.equals("N") && cardFileName != null) {
                            licenseImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            licenseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);

                        // do execution on Identification Type selection
                        new CountDownTimer(10, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // Runs about 10 ms later on the main thread, after
                                // onActivityResult has returned. It replaces the ID type listener
                                // with one that edits idNoEdit, then selects the type from idType:
                                // IC 2, LICENSE 1, PASSPORT 3.
                                Log.d("RegisterWalkInVisitorNew4", "selected id  type: " + idType);
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        idNoEdit.setVisibility(View.VISIBLE);
                                        if (position == 1) {
                                            idNoEdit.setHint(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            idNoText.setText(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
                                            selectedIdType = "LICENSE";
                                            idNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                                        } else if (position == 2) {
                                            idNoEdit.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                                            idNoText.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
                                            selectedIdType = "ID";
                                            idNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                                            // cardNumber2 is the required-mobile flag here, since
                                            // loadSettings ran in onCreateView.
                                            if(cardNumber2.equalsIgnoreCase("Y")) {
                                                idNoEdit.setText(deviceAddress3);
                                            }
                                        } else if (position == 3) {
                                            idNoEdit.setHint(getResources().getString(R.string.txt_passport_capital).toUpperCase());
                                            selectedIdType = "PASSPORT";
                                            idNoEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> arg1) {
                                    }
                                });

                                if (idType.equals("IC")) {
                                    idTypeSpinner.setSelection(2);

                                    // With OCR on and a head crop saved, BackgroundWorker
                                    // recognizes the card crop, and the watermarked crop becomes
                                    // the identity photo. Otherwise the full capture is scaled on
                                    // screens above 265 dpi, watermarked, shown and saved.
                                    if (autoCropFlag.equalsIgnoreCase("Y")) {
                                            if (cardFileName != null) {
                                                // cropBitmap goes to the worker before it is
                                                // replaced by its watermarked copy, so OCR receives
                                                // the crop without text.
                                                new BackgroundWorker(cropBitmap, cardScanFlag, CommonUtilities.modeOne).execute();

                                                cropBitmap = drawWatermark(cropBitmap, displayText);
                                                licenseImage.setImageBitmap(cropBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), cropBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            } else {
                                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                                int whatDpi = displayMetrics.densityDpi;

                                                // Screens at or below 265 dpi keep the full-size
                                                // capture; denser screens scale it to the image view
                                                // size first.
                                                if (whatDpi <= 265){
                                                    Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                                }else{
                                                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_height), true);
                                                }

                                                capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                                licenseImage.setImageBitmap(capturedBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                                dismissDialog();
                                            }

                                    } else {
                                            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                            int whatDpi = displayMetrics.densityDpi;

                                            if (whatDpi <= 265){
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }else{
                                                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_height), true);
                                            }

                                            capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                            licenseImage.setImageBitmap(capturedBitmap);

                                            Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                            photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            dismissDialog();
                                    }

                                } else if(idType.equals("LICENSE")) {
                                    // The licence follows the same steps with the modeTwo
                                    // constant.
                                    idTypeSpinner.setSelection(1);

                                    if (autoCropFlag.equalsIgnoreCase("Y")) {
                                            if (cardFileName != null) {
                                                new BackgroundWorker(cropBitmap, cardScanFlag, CommonUtilities.modeTwo).execute();

                                                cropBitmap = drawWatermark(cropBitmap, displayText);
                                                licenseImage.setImageBitmap(cropBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), cropBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();
                                            } else {
                                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                                int whatDpi = displayMetrics.densityDpi;

                                                if (whatDpi <= 265){
                                                    Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                                }else{
                                                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_height), true);
                                                }

                                                capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                                licenseImage.setImageBitmap(capturedBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                                dismissDialog();
                                            }

                                    } else {
                                            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                            int whatDpi = displayMetrics.densityDpi;

                                            if (whatDpi <= 265){
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }else{
                                                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_height), true);
                                            }

                                            capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                            licenseImage.setImageBitmap(capturedBitmap);

                                            Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                            photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            dismissDialog();
                                    }

                                } else if(idType.equals("PASSPORT")) {
                                    // The passport follows the same steps with the modeFour
                                    // constant.
                                    idTypeSpinner.setSelection(3);

                                    if (autoCropFlag.equalsIgnoreCase("Y")) {
                                            if (cardFileName != null) {
                                                new BackgroundWorker(cropBitmap, cardScanFlag, CommonUtilities.modeFour).execute();

                                                cropBitmap = drawWatermark(cropBitmap, displayText);
                                                licenseImage.setImageBitmap(cropBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), cropBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();
                                            } else {
                                                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                                int whatDpi = displayMetrics.densityDpi;

                                                if (whatDpi <= 265){
                                                    Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                                }else{
                                                    capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                            .getDimension(R.dimen.imgview_img_height), true);
                                                }

                                                capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                                licenseImage.setImageBitmap(capturedBitmap);

                                                Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                                photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                                dismissDialog();
                                            }

                                    } else {
                                            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                            int whatDpi = displayMetrics.densityDpi;

                                            if (whatDpi <= 265){
                                                Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                            }else{
                                                capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                        .getDimension(R.dimen.imgview_img_height), true);
                                            }

                                            capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                            licenseImage.setImageBitmap(capturedBitmap);

                                            Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                            photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                            dismissDialog();
                                    }

                                } else if(idType.equals("")) {
                                    final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                                    int whatDpi = displayMetrics.densityDpi;

                                    if (whatDpi <= 265){
                                        Log.d("RegisterWalkInVisitorNew4", "whatDpi: " + whatDpi);
                                    }else{
                                        capturedBitmap = Bitmap.createScaledBitmap(capturedBitmap, (int) getResources()
                                                .getDimension(R.dimen.imgview_img_width), (int) getResources()
                                                .getDimension(R.dimen.imgview_img_height), true);
                                    }

                                    capturedBitmap = drawWatermark(capturedBitmap, displayText);

                                    licenseImage.setImageBitmap(capturedBitmap);

                                    Uri saved = saveBitmapToGallery(getContext(), capturedBitmap);
                                    photoPath2 = new File(getRealPathFromUri(saved)).toString();

                                    dismissDialog();
                                }

                            }
                        }.start();

                        // Runs before the deferred block above, so identificationBitmap gets
                        // cropBitmap as it is at this moment, before any watermark.
                        identificationBitmap = cropBitmap;
                        Log.d("RegisterWalkInVisitorNew4", "identification " + identificationBitmap);
                    }

                } catch (Exception e) {
                    dismissDialog();
                    e.printStackTrace();
                }

            } else if (requestCode == 2 || requestCode == 5) {

                    // Gallery picks: the file path comes from the DATA column, then the image is
                    // rotated and scaled to the view size. Only request code 5 puts it on screen
                    // and sets identificationBitmap.
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = 	getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    Bitmap bitmapImageTrue = BitmapFactory.decodeFile(picturePath);
                    bitmapImageTrue = ImageUtils.rotateByExif(picturePath, bitmapImageTrue);

                    bitmapImageTrue = Bitmap.createScaledBitmap(bitmapImageTrue, (int) getResources()
                            .getDimension(R.dimen.imgview_img_width), (int) getResources()
                            .getDimension(R.dimen.imgview_img_height), true);
                    Log.w("RegisterWalkInVisitorNew4", picturePath + "");

                    if (requestCode == 5){
                        bitmapImageTrue = drawWatermark(bitmapImageTrue, displayText);

                        licenseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        licenseImage.setImageBitmap(bitmapImageTrue);
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);
                        identificationBitmap = bitmapImageTrue;
                    }


            } else if (requestCode == 3) {
                // Request 3 carries name, gender, nric and oldIC extras. Gender L selects position
                // 1 and P position 2, and an empty nric falls back to oldIC.
                if (intent != null) {
                    String name =  intent.getStringExtra("name");
                    String gender = intent.getStringExtra("gender");
                    String nric =  intent.getStringExtra("nric");
                    String oldIc =  intent.getStringExtra("oldIC");

                    if (gender.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (gender.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }

                    nameEdit.setText(name);

                    InputFilter[] filterArray = new InputFilter[1];
                    // This replaces every filter on idNoEdit with a single 15-character
                    // limit. A longer value set below is therefore cut to 15 characters.
                    filterArray[0] = new InputFilter.LengthFilter(15);
                    idNoEdit.setFilters(filterArray);
                    if (nric.equals("")){
                        idNoEdit.setText(oldIc);
                    }else{
                        idNoEdit.setText(nric);
                    }

                    idNoEdit.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idNoText.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }

            }}else {
               // Returning from settings with the camera granted (101) clears the pending flag and
               // opens the camera; storage granted (103) opens the gallery.
               if (requestCode == 101) {
                if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED ){

                    cameraPermissionPending = false;
                    // camera
                    launchImagePicker(1);

                }
            } else if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(getActivity(),requiredPermissions[1] ) == PackageManager.PERMISSION_GRANTED ){

                    // gallery
                    launchImagePicker(2);
                }
            } else {
                getActivity();
                // A cancelled capture closes the capturing dialog that takePhoto opened.
                if (resultCode == Activity.RESULT_CANCELED){
                    dismissDialog();
                }
            }
        }
    }
    private boolean cardReadyList;
    private String checkInMethod = "checkInVisitor2";
    private String doorNumber;
    private String visitorNric;

    /**
     * Removes the MediaStore row whose DATA path equals the file's absolute path; nothing is
     * deleted when no row matches.
     */
    private void deleteImageFromGallery(File file)
    {
        ContentResolver resolver;
        String[] projection = { MediaStore.Images.Media._ID };

        // Match on the file path
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] { file.getAbsolutePath() };

        // Query for the ID of the media matching the file path
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        resolver = getActivity().getContentResolver();
        Cursor c = resolver.query(queryUri, projection, selection, selectionArgs, null);
        if(c.moveToFirst()) {
            // We found the ID
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            resolver.delete(deleteUri, null, null);
        }
        c.close();
    }

    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Scans through BleManager for a device whose display name equals devicename; _name only
     * labels the dialogs. On a match it stores the device, connects with the same four arguments
     * and stops the scan. If the scan ends with nothing found and was not cancelled,
     * DOOR_NOT_FOUND is shown.
     */
    private void searchForDoor(final String devicename, final String _name, String nric, final String valid)
    {
        if (mBleService.isBluetoothEnabled())
        {
            searchCancelled = false;
            showStatusDialog("SEARCHING", _name);
            deviceListRepository.clear();
            mBleService.startScan(true, Uuids.serviceUuid, new BleManager.ScanListener()
            {
                @Override
                public void onDeviceFound(final ZkBluetoothDevice bluetoothDevice)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        bluetoothDevice.setNameSource(1);
                    }

                    if (bluetoothDevice.getDisplayName().equals(devicename))
                    {
                        cardReadyList = true;
                        activeDevice = bluetoothDevice;
                        deviceAddress = bluetoothDevice.getAddress();
                        deviceKey = activeDevice.getDisplayName();
                        bleCommandSender = activeDevice.getDeviceType();
                        deviceListRepository.addDevice(activeDevice);
                        // An existing connection is dropped first, so connectDevice starts from no
                        // connection; both branches then connect.
                        if (mBleService.isConnected())
                        {
                            mBleService.disconnect(true);
                            connectDevice(devicename, _name, nric, valid);
                        }
                        else
                        {
                            connectDevice(devicename, _name, nric, valid);
                        }
                        mBleService.stopScanWithListener();
                    }
                }

                @Override
                public void onScanFinished()
                {
                    Log.d("RegisterWalkInVisitorNew4", "scan stop");
                    fragmentHandler.obtainMessage(-10).sendToTarget();

                    if (searchCancelled)
                    {
                        Log.d("RegisterWalkInVisitorNew4", "cancel searching");
                    }
                    else
                    {
                        if (isAdded() && deviceListRepository.getCount() == 0)
                        {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            showStatusDialog("DOOR_NOT_FOUND", _name);
                        }
                    }
                }
            });
        }
        else
        {
            showConnectionFailedDialog();
        }
    }

    // Shows the dialog for a door or barrier gate search status.
    private void showStatusDialog(final String status, final String Name)
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View alertDialogView = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(alertDialogView);
        adb.setCancelable(false);

        LinearLayout layout_root = (LinearLayout)alertDialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView)alertDialogView.findViewById(R.id.img_icon);
        Button btn_ok = (Button)alertDialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView)alertDialogView.findViewById(R.id.tv_msg);
        btn_ok.setAllCaps(false);
        try
        {
            if (status.equalsIgnoreCase("SEARCHING"))
            {
                img_icon.setImageResource(R.drawable.icn_more_door_access);
                tv_msg.setText(getResources().getString(R.string.txt_searching_for_door));
                btn_ok.setText(getResources().getString(R.string.txt_action_cancel));
            }
            else if (status.equalsIgnoreCase("DOOR_NOT_FOUND"))
            {
                img_icon.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_door_not_found).replace("[door_name]",Name);
                tv_msg.setText(msg);
                btn_ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
            else if (status.equalsIgnoreCase("DENIED"))
            {
                img_icon.setImageResource(R.drawable.icon_alert);
                tv_msg.setText(getResources().getString(R.string.txt_access_denied));
                btn_ok.setText(getResources().getString(R.string.txt_action_back));
            }
            else if (status.equalsIgnoreCase("SEARCHING_GATE"))
            {
                img_icon.setImageResource(R.drawable.icn_more_door_access);
                tv_msg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btn_ok.setText(getResources().getString(R.string.txt_action_cancel));
            }
            else if (status.equalsIgnoreCase("GATE_NOT_FOUND"))
            {
                img_icon.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]",Name);
                tv_msg.setText(msg);
                btn_ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        }
        catch (Exception ex)
        {
            Log.e("RegisterWalkInVisitorNew4", "" + ex.getMessage());
        }



        dialog = adb.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Every button first closes the dialog. SEARCHING stops the BleManager scan and
        // connection. SEARCHING_GATE stops the hang timer and scanning and, when GATT is
        // connected, the service, receiver, binding and connect window. GATE_NOT_FOUND resets the
        // counters. Then the result dialog offers another try.
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                if (status.equalsIgnoreCase("SEARCHING"))
                {
                    if (mBleService != null)
                    {
                        Log.d("RegisterWalkInVisitorNew4","stop scan");
                        // Set before stopping, so the scan-finished callback skips its not-found
                        // dialog.
                        searchCancelled = true;
                        mBleService.stopScanWithListener();
                        if (mBleService.isConnected())
                        {
                            mBleService.disconnect(true);
                        }
                    }
                }
                else if (status.equalsIgnoreCase("SEARCHING_GATE"))
                {
                    Log.d("RegisterWalkInVisitorNew4","stop scan");
                    cancelHangTimer();
                    if (gattConnected)
                    {
                        bleService.disconnect();
                        if (gattReceiverRegistered)
                        {
                            Log.d("RegisterWalkInVisitorNew4","unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound)
                        {
                            Log.d("RegisterWalkInVisitorNew4","unbind service");
                            getActivity().unbindService(bleServiceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null){
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);
                    resetSearchState();
                }
                else if (status.equalsIgnoreCase("GATE_NOT_FOUND"))
                {
                    cancelHangTimer();
                    resetSearchState();
                }

                showCheckInResultDialog(action, visitorName);
            }
        });
    }

    /**
     * Inserts bmp into MediaStore and returns its content Uri; a null bitmap gives null. It also
     * sets capturedFileName to a new timestamp, after onActivityResult has already used the old
     * one.
     */
    public Uri saveBitmapToGallery(final Context context, final Bitmap bmp)
    {
        if(bmp == null)
        {
            return null;
        }

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        capturedFileName =  s.format(Calendar.getInstance().getTimeInMillis());

        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "img_" + detectedMode + ".jpg", null);
        return Uri.parse(path);
    }


    /**
     * Reads the file path from the DATA column of a MediaStore Uri; a null Uri gives null.
     */
    public String getRealPathFromUri(Uri tempUri) {
        String path = null;
        if (tempUri != null)
        {
            Cursor cursor = getActivity().getContentResolver().query(tempUri, null, null, null, null);
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(idx);

        }
        return path;
    }


    /**
     * Opens the saved card reader for ReadID. The stored readerType minus 1 chooses: 0 MyID over
     * USB, 1 CardChannel over USB, 2 Bluetooth, so a stored 3 picks Bluetooth. Without a saved
     * reader the user is asked to pick one.
     */
    public void startReader(String req, final String path)
    {
        if (req.equals("ReadID"))
        {
            try{
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                settingsPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsPrefs.edit();
                boolean getSavedReader = settingsPrefs.getBoolean("saveReader",false);
                if(getSavedReader)
                {
                    int readerType = settingsPrefs.getInt("readerType",0) - 1;

                    Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + readerType);
                    if(readerType == 0)
                    {
                        // MyID listening starts in both cases; with no USB device attached, the
                        // user is also asked to insert the reader.
                        if (!deviceList.isEmpty()) /* There are entries in the device list */
                        {
                            startCardReaderListening();
                        }
                        else /* device list is empty */
                        {
                            startCardReaderListening();
                            CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    }
                    else if(readerType == 1)
                    {
                        if (!deviceList.isEmpty())
                        {
                            openCardReader();
                        }
                        else /* device list is empty */
                        {
                            CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    }
                    else if(readerType == 2) // Bluetooth
                    {
                        BluetoothAdapter bluetoothAdapter;

                        // Initializes Bluetooth adapter
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        if (bluetoothAdapter == null)
                        {
                            CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), false);
                        }
                        else
                        {
                            // ReaderConnectTask runs only with Bluetooth on; otherwise the user is
                            // asked to connect the reader.
                            if (bluetoothAdapter.isEnabled())
                            {
                                new WalkInVisitorFragment.ReaderConnectTask().execute();
                            }
                            else
                            {
                                CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_connect_reader), false);
                            }
                        }
                    }

                }
                else
                {
                    CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_select_reader), false);
                }

            }
            catch (Exception e)
            {
                Log.e("RegisterWalkInVisitorNew4", "Error on Reader :" + e.getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request 100 covers camera and storage together, 102 storage alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 100:
                boolean p2 = false;
                // p2 ends true only if every result is granted; an empty result array leaves it
                // false.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        p2 = false;
                        break;
                    } else {
                        p2 = true;
                    }
                }
                if (p2) {
                    launchImagePicker(1);
                } else {
                    // A denied permission that still has a rationale gets an explanation whose
                    // ALLOW asks again; without any rationale only a toast is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60,50,0,0);
                        dialogBuilder.setCustomTitle(title);
                        dialogBuilder.setMessage("This lets you use your camera inside of IOI Community");
                        dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                            }
                        });
                        dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog b = dialogBuilder.create();
                        b.show();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                            TextView title = new TextView(getActivity());
                            title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                            title.setTextColor(getResources().getColor(R.color.common_text_color));
                            title.setTypeface(null, Typeface.BOLD);
                            title.setTextSize(18);
                            title.setPadding(60,50,0,0);
                            dialogBuilder.setCustomTitle(title);
                            dialogBuilder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                            dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                }
                            });
                            dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                   dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                }
                            });
                            AlertDialog b = dialogBuilder.create();
                            b.show();
                        } else {
                            Toast.makeText(getActivity(),
                                    "Unable to get Permission",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;

            case 102:
                // Storage granted opens the gallery. A denial that cannot be asked again returns
                // to the result dialog when a visitor is known.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker(2);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60,50,0,0);
                        dialogBuilder.setCustomTitle(title);
                        dialogBuilder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                        dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                        dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (action != null && visitorName != null)
                                {
                                    showCheckInResultDialog(action, visitorName);
                                }
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog b = dialogBuilder.create();
                        b.show();
                    } else {
                        if (action != null && visitorName != null)
                        {
                            showCheckInResultDialog(action, visitorName);
                        }
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
    Boolean isNewVisitor2;
    JSONArray responseData2;
    private String layoutGroupW = "";
    HashMap<String, Object> cachedVisitorMap;
    private String plateNumber = "";
    private String unitName;
    private String remark;
    private ImageView photoImageView;
    private EditText nameEditText;
    private EditText identityEditText;
    private PendingIntent permissionIntent;
    OutputStream outputStream;

    /**
     * Copies bitmap and draws watermarkText on the copy in white serif, rotated -20 degrees. The
     * text size depends on screen density, ID type, crop flags and text length, and the position
     * on width, density and autoCropFlag. The source bitmap is left as it is.
     */
    public Bitmap drawWatermark(Bitmap bitmap, String watermarkText) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Log.d("RegisterWalkInVisitorNew4", "w: " + w + " h: " + h);

        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE); // Text Color
        paint.setTypeface(Typeface.SERIF);


        int dpi = getResources().getDisplayMetrics().densityDpi;

        // below or equal to 265
        if (dpi <= 265) {
            // At or below 265 dpi: passports get 85 sp; a cropped IC or licence gets 40 sp for
            // text longer than 14 characters and 65 sp otherwise; everything else gets 70 sp.
            if (idType.equals("PASSPORT")) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 85, getResources().getDisplayMetrics()));
            } else if (idType.equals("IC") && dialogShown) {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics()));
                }
            } else if (idType.equals("LICENSE") && isLoading) {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics()));
                }
            } else {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, getResources().getDisplayMetrics())); // Font Size
            }
        }
        // above 330, up to 500
        else if (dpi <= 500 && dpi > 330) {
            // Above 330 and up to 500 dpi: 7 sp without a head crop, otherwise 17 or 25 sp by text
            // length. Above 500 dpi no branch sets a size, so the Paint keeps its default.
            if (autoCropFlag.equals("N") || cardFileName == null) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7, getResources().getDisplayMetrics())); // Font Size
            } else {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, getResources().getDisplayMetrics()));
                }
            }
        }
        // above 265, up to 330
        else if (dpi <= 330 && dpi > 265) {
            // Above 265 and up to 330 dpi: 11 sp without a head crop, otherwise 10 or 16 sp by
            // text length.
            if (autoCropFlag.equals("N") || cardFileName == null) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics())); // Font Size
            } else {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
                }
            }
        }

        paint.setAntiAlias(true);
        paint.setUnderlineText(false);

        canvas.save();

        // Watermark angle
        canvas.rotate(-20, w / 16 * 1.3f, h / 16 * 12);

        // Watermark text x and y position
        paint.setStyle(Paint.Style.FILL);

        // Positions use integer division before the float factor. With w 1000 and h 800, w/16 is
        // 62, times 1.3 gives 80.6, and h/16*12 gives 600. A width of exactly 330 puts x at
        // w/16*3.
        if (w == 330) {

            canvas.drawText(watermarkText, w / 16 * 3, h / 16 * 12, paint);

        } else {

            if (dpi <= 265 && autoCropFlag.equals("Y")) {

                if (idType.equals("IC") && dialogShown) {
                    canvas.drawText(watermarkText, w / 16 * 2.5f, h / 23 * 17, paint);
                } else if (idType.equals("LICENSE") && isLoading) {
                    canvas.drawText(watermarkText, w / 16 * 2.5f, h / 23 * 17, paint);
                } else if (idType.equals("PASSPORT") && bleReadyFlag) {
                    canvas.drawText(watermarkText, w / 16 * 2.5f, h / 23 * 17, paint);
                } else {
                    canvas.drawText(watermarkText, w / 9 * 2.5f, h / 23 * 15, paint);
                }
            } else if (dpi <= 265 && autoCropFlag.equals("N")) {

                canvas.drawText(watermarkText, w / 27 * 3.5f, h / 23 * 16, paint);

            } else if (dpi > 265 && autoCropFlag.equals("N")) {

                canvas.drawText(watermarkText, w / 16 * 1.3f, h / 16 * 10, paint);

            } else {

                canvas.drawText(watermarkText, w / 16 * 1.3f, h / 16 * 12, paint);
            }
        }

        // restore undoes the rotation applied after the save above.
        canvas.restore();

        return result;
    }

    /**
     * Looks up the device by comparing stored addresses with deviceName, then with
     * deviceMacaddress. Found and already connected to it: send the open command at once. Found
     * while connected elsewhere: disconnect and connect by type. Not found: scan.
     */
    private void connectDevice(final String deviceName, final String deviceMacaddress, final String serial, final String pin) {
        // check if the device is available
        boolean bFound = false;
        for (ZkBluetoothDevice device : deviceListRepository.getDevices()) {
            if (device.getAddress().equals(deviceName)) {
                activeDevice = device;
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            for (ZkBluetoothDevice device : deviceListRepository.getDevices()) {
                if (device.getAddress().equals(deviceMacaddress)) {
                    activeDevice = device;
                    bFound = true;
                    break;
                }
            }
        }

        // Kalau alang device bluetooth di dalam handphone
        if (bFound) {

            deviceAddress = activeDevice.getAddress();
            String strMac = activeDevice.getAddress();
            String strName = activeDevice.getDisplayName();
            if (mBleService.isConnected()) {
                // currently the ble has been connected, so disconnect if the different device
                if (deviceAddress.equals(mBleService.getConnectedDevice().getAddress())) {
                    beginFaceCapture();
                } else {
                    mBleService.disconnect(true);
                    startReaderByType(serial, pin);
                }
            } else {
                // bluetooth is not connected
                startReaderByType(serial, pin);
            }
        } else {
            searchForDoor(deviceName, deviceMacaddress, serial, pin);
        }
    }

    /**
     * Default connect path, using ConnectTask with serial and pin. On the final retry onFailed
     * only shows the pairing-failure toast; earlier failures show a connection-failure toast and
     * the result dialog.
     */
    private void pairDevice(final String serial, final String pin, ZkBluetoothDevice device) {
        new ConnectTask(getActivity(), device, serial, pin, false, false) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onStatusChanged(result);
            }

            @Override
            protected void onFailed(ZkBluetoothDevice device, int iRetryCount, int maxRetry) {
                super.onFailed(device, iRetryCount, maxRetry);
                if (iRetryCount == maxRetry) {
                    Log.d("RegisterWalkInVisitorNew4", "pairing fail");
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("RegisterWalkInVisitorNew4", "connect fail");
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showCheckInResultDialog(action, visitorName);
                }
            }
        }.execute();
    }


    /**
     * Requests a media scan of the images folder path built from the file name, so a path ending
     * in img_1.jpg is scanned as images/img_1.jpg. When the scan completes, the returned content
     * Uri, if any, is deleted and the given file removed.
     */
    private void deleteImageFromGallery(Context context, String imagePath, File file) {

        String path = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        Log.i("fpath", path);

        try {

            String scanPath = Environment.getExternalStorageDirectory().toString() + "/images/" + path.toString();

            MediaScannerConnection.scanFile(
                    context,
                    new String[]{scanPath},

                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                context.getContentResolver().delete(uri, null, null);
                            }
                            file.delete();
                            System.out.println("file Deleted :" + file.getPath());
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Deletes children depth-first, so each directory is empty when its own delete runs.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File result : files) {
                deleteRecursively(result);
            }
        }
        file.delete();
    }

    /**
     * First request of the check chain: looks up a visitor's last visit by keyword. It adds keys
     * to the shared apiRequest and writes responseData, isNewVisitor2 and the parsed fields in the
     * background; onPostExecute reads them on the main thread.
     */
    private class LastVisitTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, keyword;
        WebServiceClient apiClient = new WebServiceClient();

        LastVisitTask(String action, String token, String keyword) {

            this.action = action;
            this.token = token;
            this.keyword = keyword;

        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sKeyword", keyword);

            responseData = apiClient.send(apiRequest);
            isNewVisitor2 = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (isNewVisitor2) {

                try {

                    // Each data entry holds RESULT and a VISIT JSON string whose Visitor_Info and
                    // Visitation_Info are JSON strings themselves. With several entries, the last
                    // one wins.
                    responseData2 = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < responseData2.length(); i++) {
                        JSONObject visitEntry = responseData2.getJSONObject(i);

                        deviceAddress2 = visitEntry.getString("RESULT");
                        layoutGroupW = visitEntry.getString("VISIT");

                        JSONObject json = new JSONObject(layoutGroupW);

                        for (int u = 0; u < json.length(); u++) {
                            passText = json.getString("Visitor_Info");
                            cardKeyText = json.getString("Visitation_Info");
                            JSONObject json2 = new JSONObject(passText);
                            cardCodeText = json2.getString("name");

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shown here stays up through the blacklist check; the register
            // and check-in tasks dismiss it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (isAdded()) {
                try {
                    if (isNewVisitor2) {

                        // ALLOW_CHECKIN sends the visit data to visitorInfoReceiver for the
                        // last-visit label and continues with the blacklist check. CHECKED_IN and
                        // BLACKLISTED stop with a dialog. Any other RESULT matches no branch.
                        if (deviceAddress2.equalsIgnoreCase("ALLOW_CHECKIN")) {

                            Intent lastVisitBroadcast = new Intent("com.epicamera.vms.i_neighbour.walkin_show_last_visit");
                            lastVisitBroadcast.putExtra("visitor_info", passText);
                            lastVisitBroadcast.putExtra("visitation_info", cardKeyText);
                            lastVisitBroadcast.putExtra("has_previous_data", "Y");
                            getActivity().sendBroadcast(lastVisitBroadcast);
                            checkVisitorBlacklist();

                        } else if (deviceAddress2.equalsIgnoreCase("CHECKED_IN")) {

                            CommonUtilities.dismissProgressDialog();
                            if (cachedVisitorMap != null && filteredPasses != null) {
                                cachedVisitorMap.clear();
                                filteredPasses.clear();
                            }
                            showCheckedInDialog();

                        } else if (deviceAddress2.equalsIgnoreCase("BLACKLISTED")) {

                            CommonUtilities.dismissProgressDialog();
                            if (cachedVisitorMap != null && filteredPasses != null) {
                                cachedVisitorMap.clear();
                                filteredPasses.clear();
                            }
                            showBlacklistedDialog();
                        }
                    } else {

                        // An unsuccessful lookup counts as no previous data: empty info with N is
                        // broadcast and the blacklist check still runs.
                        Intent lastVisitBroadcast = new Intent("com.epicamera.vms.i_neighbour.walkin_show_last_visit");
                        lastVisitBroadcast.putExtra("visitor_info", "");
                        lastVisitBroadcast.putExtra("visitation_info", "");
                        lastVisitBroadcast.putExtra("has_previous_data", "N");
                        getActivity().sendBroadcast(lastVisitBroadcast);
                        checkVisitorBlacklist();

                    }

                } catch (Exception e) {

                    CommonUtilities.dismissProgressDialog();
                    Toast.makeText(getActivity(), "Something went wrong please try again ", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Second request of the chain. It reads blacklisted from the first data entry and keeps the
     * error field in mobileNumber.
     */
    private class BlacklistCheckTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, visitorName, identityNo;
        WebServiceClient apiClient = new WebServiceClient();


        BlacklistCheckTask(String action, String token, String visitorName, String identityNo) {

            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;

        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sVisitorName", visitorName);
            apiRequest.putString("sIdentityNo", identityNo);


            responseData = apiClient.send(apiRequest);
            isNewVisitor2 = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (isNewVisitor2) {


                try {

                    responseData2 = new JSONArray(responseData.get("data").toString());
                    mobileNumber = responseData.get("error").toString();
                    // A failed JSON read leaves blacklistedFlag at its earlier value.
                    JSONObject firstEntry = responseData2.getJSONObject(0);
                    blacklistedFlag = firstEntry.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
                }


            } else {

                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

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

            if (isNewVisitor2) {

                if (blacklistedFlag.equalsIgnoreCase("Y")) {
                    CommonUtilities.dismissProgressDialog();

                    showBlacklistedDialog();

                } else {

                    // Sources other than the QR screens register a new walk-in through
                    // submitVisitor. QR visitors are edited with an empty mobile and then checked
                    // in. isNewVisitor and editModeFlag are both unboxed here.
                    if (!isNewVisitor && !editModeFlag) {

                        submitVisitor();
                    } else {
                        lockName = "";
                        onOpenDoorSuccess();
                    }

                }
            }
        }
    }
    private String vehicleRequired;
    private Button submitButton;
    private ImageView visitorImageView;
    private String registeredTime;
    Boolean isSuccess;
    private String visitorListType;
    private String visitorPhotoPath;
    private String identityRequired;
    private String visitPurpose;
    private String referenceNo;
    private String vehicleNo;
    Bitmap visitorBitmap;
    private BleEncryptUtils ble_encrypter;
    Bitmap identityBitmap;
    private String identityNo;
    private List<BluetoothGattCharacteristic> g_listGattCharacteristics;
    private String identityType;
    private BluetoothCardReader g_mBluetoothCardReader;
    private LinearLayout extraFieldLayout;
    private String actionType = "I";
    private String verifyToken = "";
    private String mobileNo = "";
    private String scanID = "";
    private String warningMessage = "";
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> purposeList = new ArrayList<>();
    List<String> spinnerItems = new ArrayList<>();

    private ConnectionListener btStatusListener = new ConnectionListener()
    {
        @Override
        public void onResult(boolean is_connected)
        {
            onStatusChanged(is_connected);

            if (is_connected && mBleService.getConnectedDevice() != null)
            {
                mBleService.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };


    /**
     * Sends the editVisitor request with multipart photos. After success, QR visitors go on to
     * CheckInVisitorTask, and other sources see the final dialog.
     */
    private class RegisterVisitorTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient= new WebServiceClient();
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorName;
        private final String identityType;
        private final String identityNo;
        private final String gender;
        private final String mobile;
        private final String vehicleNo;
        private final int totalVisitor;
        private final String visitPurpose;
        private final String reference;
        private final String visitorPassId;
        private String arrExtraField;

        RegisterVisitorTask(String action,
                String token,
                String visitorId,
                String visitorName,
                String mobile,
                String gender,
                String identityType,
                String identityNo,
                String vehicleNo,
                int totalVisitor,
                String visitPurpose,
                String reference,
                String visitorPassId,
                String vPhoto,
                String iPhoto,
                String arrExtraField) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorName = visitorName;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.gender = gender;
            this.mobile = mobile;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
            this.visitPurpose = visitPurpose;
            this.reference = reference;
            this.visitorPassId = visitorPassId;
            this.arrExtraField = arrExtraField;
            this.visitorPhotoPath = vPhoto;
            this.identityPhotoPath = iPhoto;
        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iVisitorId", visitorId);
            apiRequest.putString("sVisitorName", visitorName);

            // Identity type, gender and mobile are sent only when their required flag is Y, so
            // each flag must be set before execute.
            if (identityRequired.equals("Y"))
                apiRequest.putString("sIdentityType", identityType);

            apiRequest.putString("sIdentityNo", identityNo);

            if (genderRequired.equals("Y"))
                apiRequest.putString("sGender", gender);

            if (mobileRequired.equals("Y"))
                apiRequest.putString("sMobile", mobile);

            apiRequest.putString("sVehicleNo", vehicleNo);
            apiRequest.putInt("iTotalVisitor", totalVisitor);
            apiRequest.putString("sVisitPurpose", visitPurpose);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("iVisitorPassId", visitorPassId);

            if (arrExtraField != null && !arrExtraField.equals(""))
                apiRequest.putString("arrExtraField", arrExtraField);

            // A photo is attached only for a path that is not empty and not the text null; a
            // missing file is skipped.
            if (visitorPhotoPath != null && !TextUtils.isEmpty(visitorPhotoPath) && !visitorPhotoPath.equals("null")) {
                try {
                    apiRequest.putFile("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (identityPhotoPath != null && !TextUtils.isEmpty(identityPhotoPath) && !identityPhotoPath.equals("null")) {
                try {
                    apiRequest.putFile("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            responseData = apiClient.send(apiRequest);

            // status
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RegisterWalkInVisitorNew4", "getStatus: " + isSuccess);

            if (!isSuccess) {

                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

                errorMessage = responseData.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //call dialog progress bar
            if (!isNewVisitor && !editModeFlag)
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Success counts only when errorMessage is not IDENTITY_BLACKLISTED; that value
            // instead leads to the blacklist dialog and clears errorMessage.
            if (isSuccess && !errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                try {

                    // registeredTime is the current Unix time in seconds.
                    Long id = System.currentTimeMillis() / 1000;
                    registeredTime = id.toString();
                    visitorListType = "myVisitor";

                    if (isNewVisitor || editModeFlag) {

                        submitCheckInVisitor();

                    } else {

                        CommonUtilities.dismissProgressDialog();

                        cleanupTempFiles();

                        showActionDialog(actionType, visitorName);
                    }


                } catch (Exception ex) {

                    CommonUtilities.dismissProgressDialog();

                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + ex.getMessage());
                }
            } else if (errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {

                CommonUtilities.dismissProgressDialog();

                showBlacklistedDialog();

                errorMessage = "";

            } else {

                CommonUtilities.dismissProgressDialog();

                //Create object of AlertDialog Builder class
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder
                        .setMessage("Register unsuccessful. Please try again later.")
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = builder.create();

                // show alert
                alertDialog.show();
            }
        }
    }

    /**
     * Sends the new walk-in registration (addWalkInVisitor4). On success it shows the final dialog
     * when no hardware is linked, or runs processDevices to open doors or gates.
     */
    private class RegisterWalkInTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient= new WebServiceClient();
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";
        private final String action;
        private final String token;
        private final int residentId;
        private final int propertyId;
        private final String visitorName;
        private final String contactNo;
        private final String gender;
        private final String identityType;
        private final String identityNo;
        private final String withVehicle;
        private final String vehicleNo;
        private final String visitorPassId;
        private final String reference;
        private final String visitPurpose;
        private final int totalVisitor;
        private String arrExtraField;

        RegisterWalkInTask(String action,
                           String token,
                           int residentId,
                           int propertyId,
                           String visitorName,
                           String contactNo,
                           String gender,
                           String identityType,
                           String identityNo,
                           String withVehicle,
                           String vehicleNo,
                           String visitorPassId,
                           String reference,
                           String visitPurpose,
                           int totalVisitor,
                           String vPhoto,
                           String iPhoto,
                           String arrExtraField) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.visitorName = visitorName;
            this.contactNo = contactNo;
            this.gender = gender;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.withVehicle = withVehicle;
            this.vehicleNo = vehicleNo;
            this.visitorPassId = visitorPassId;
            this.reference = reference;
            this.visitPurpose = visitPurpose;
            this.totalVisitor = totalVisitor;
            this.visitorPhotoPath = vPhoto;
            this.identityPhotoPath = iPhoto;
            this.arrExtraField = arrExtraField;
        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sPlatform", "ANDROID");
            apiRequest.putInt("iResidentId", residentId);
            apiRequest.putInt("iPropertyId", propertyId);
            apiRequest.putString("sVisitorName", visitorName);

            if (mobileRequired.equals("Y"))
                apiRequest.putString("sVisitorContactNo", contactNo);

            if (genderRequired.equals("Y"))
                apiRequest.putString("sGender", gender);

            if (identityRequired.equals("Y"))
                apiRequest.putString("sIdentityType", identityType);

            apiRequest.putString("sIdentityNo", identityNo);
            apiRequest.putString("sWithVehicle", withVehicle);

            // The vehicle number is sent only when vehicleRequired is Y and the number is not
            // null.
            if(vehicleRequired.equalsIgnoreCase("Y")){
                if(vehicleNo != null) {
                    apiRequest.putString("sVehicleNo", vehicleNo);
                }
            }

            apiRequest.putString("iVisitorPassId", visitorPassId);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("sVisitPurpose", visitPurpose);
            apiRequest.putInt("sTotalVisitor", totalVisitor);

            // A photo is attached whenever its path is not null; a missing file is skipped.
            if (visitorPhotoPath != null) {
                try {
                    apiRequest.putFile("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (identityPhotoPath != null) {
                try {
                    apiRequest.putFile("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            apiRequest.putString("arrExtraField", arrExtraField);

            responseData = apiClient.send(apiRequest);

            // status
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RegisterWalkInVisitorNew4", "getStatus: " + isSuccess);

            if (!isSuccess) {

                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

                errorMessage = responseData.get("error").toString();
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

            // The progress dialog and the temporary images are cleared before any outcome is
            // handled.
            CommonUtilities.dismissProgressDialog();
            cleanupTempFiles();

            if (isSuccess && !errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                try {

                    Long id = System.currentTimeMillis() / 1000;
                    registeredTime = id.toString();
                    visitorListType = "myVisitor";

                    if (cachedVisitors.size() == 0) {
                        showActionDialog(actionType, visitorName);
                    } else {
                        processDevices();
                    }

                } catch (Exception ex) {

                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + ex.getMessage());
                }
            } else if (errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {

                showBlacklistedDialog();

                errorMessage = "";

            } else {

                //Create object of AlertDialog Builder class
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder
                        .setMessage("Register unsuccessful. Please try again later.")
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = builder.create();

                // show alert
                alertDialog.show();
            }
        }
    }

    /**
     * Checks in a QR visitor after the edit succeeds. It replaces apiRequest with a fresh
     * MultipartParams, so keys from earlier requests are not sent.
     */
    private class CheckInVisitorTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient api= new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;
        private final String reference;

        CheckInVisitorTask(String action, String token, String visitorId, String reference, String visitorToken)
        {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iVisitorId", visitorId);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("sVisitorToken", visitorToken);

            responseData = api.send(apiRequest);

            // status
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            Log.d("RegisterWalkInVisitorNew4", "status: " + isSuccess);

            if (isSuccess)
                Log.d("RegisterWalkInVisitorNew4", "Check In Visitor task success");
            else
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skipped when the fragment is detached, since its views and resources are gone.
            if (isAdded()) {

                CommonUtilities.dismissProgressDialog();
                cleanupTempFiles();

                if (isSuccess) {

                    try {

                        if(getActivity()!=null)
                        {
                            // As in RegisterWalkInTask: no linked hardware shows the final dialog,
                            // otherwise processDevices runs.
                            if (cachedVisitors.size() == 0) {
                                String msg = getResources().getString(R.string.txt_visitor_checked_in);
                                showActionDialog(actionType, visitorName);
                            } else {
                                processDevices();
                            }
                        }

                    }catch (Exception ex)
                    {
                        Log.e("RegisterWalkInVisitorNew4", "onPostExecute Error:" + ex.getMessage());
                    }

                } else {

                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads gender, name, identity number and photo from the card through cardReader
     * in fixed command groups. Then it fills the form on the UI thread, behind a progress dialog
     * that cannot be cancelled.
     */
    public class ReadCardTask extends AsyncTask<String, Context, Void> {
        private ProgressDialog dialog;
        byte[] mResponse;

        String strMyNumber;
        String strGender;
        String tmpCardNo;
        String strMyNumber1;

        /**
         * Hex command strings. Each read below builds its commands from these prefixes plus a
         * suffix for the field.
         */
        String send_apdu_select = "00A404000AA0000000744A504E0010";
        String send_apdu_1 = "C832000005080000";
        String send_apdu_1a = "CC0000000801000100";
        String send_apdu_3 = "CC060000";
        /**
         * Reply buffer and length shared by every transmit; response_len[0] is the reply length
         * used for the conversion.
         */
        byte[] m_response = new byte[1024];
        int[] response_len = new int[2];

        Bitmap profileImage = null;

        @Override
        protected Void doInBackground(String... params) {
            // Gender group: four commands, and only the reply to the last one is kept, as ASCII. A
            // failed transmit is ignored and leaves the value null.
            String[] readData = new String[]{send_apdu_select, send_apdu_1 + "0100", send_apdu_1a + "1E010100", send_apdu_3 + "01"}; // get gender
            for (int i = 0; i < 4; i++) {
                mResponse = CommonUtilities.hexToBytes(readData[i]);
                try {
                    if (cardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 3) {
                        strGender = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0]));
                        Log.d("Reader", strGender);
                    }
                } catch (Exception e) {
                }
            }

            // Name group: three commands, and tabs and newlines are stripped from the reply.
            String[] readData2d = new String[]{send_apdu_1 + "2800", send_apdu_1a + "E9002800", send_apdu_3 + "28"}; // get name from device
            for (int i = 0; i < 3; i++) {
                mResponse = CommonUtilities.hexToBytes(readData2d[i]);
                try {
                    if (cardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 2) {
                        strMyNumber = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0])); //name from device
                        strMyNumber = strMyNumber.replaceAll("\t", "");
                        strMyNumber = strMyNumber.replaceAll("\n", "");
                        Log.d("Reader", strMyNumber); // name from device
                    }
                } catch (Exception e) {
                }
            }

            // Primary identity number group, three commands with only the last reply kept.
            String[] readData2e = new String[]{send_apdu_1 + "0D00", send_apdu_1a + "11010D00", send_apdu_3 + "0D"}; // get identity number
            for (int i = 0; i < 3; i++) {
                mResponse = CommonUtilities.hexToBytes(readData2e[i]);
                try {
                    if (cardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 2) {
                        strMyNumber1 = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0]));
                    }
                } catch (Exception e) {
                }
            }

            String[] readData2a = new String[]{send_apdu_1 + "0800", send_apdu_1a + "1F010800", send_apdu_3 + "08"}; // identity number used when the one above is empty
            for (int i = 0; i < 3; i++) {
                mResponse = CommonUtilities.hexToBytes(readData2a[i]);
                try {
                    if (cardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 2) {
                        tmpCardNo = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0]));
                    }
                } catch (Exception e) {
                }
            }

            // photo is read in blocks of 255 bytes; the offset is sent low byte first
            String value2 = "";
            int cnt = 3;
            int moreData = 1;
            // The offset is written as two hex bytes, low byte first. For example cnt 3 gives
            // 0300, and cnt 258 (hex 102) gives 0201.
            do {
                StringBuilder offsetBuilder = new StringBuilder();
                offsetBuilder.append(Integer.toHexString(cnt));
                String apdu_tmp1;
                if (offsetBuilder.length() < 2 && offsetBuilder.length() > 0) {
                    offsetBuilder.insert(0, '0');
                    apdu_tmp1 = offsetBuilder.append(" 00").toString();
                } else {
                    apdu_tmp1 = offsetBuilder.substring(1, 3) + " 0" + offsetBuilder.substring(0, 1);
                }
                String photoOffset = apdu_tmp1.replace(" ", "");
                String[] readPhoto = new String[]{send_apdu_1 + "FF00", "CC0000000802000100" + photoOffset + "FF00", send_apdu_3 + "FF"};
                for (int j = 0; j < 3; j++) {
                    mResponse = CommonUtilities.hexToBytes(readPhoto[j]);
                    try {
                        if (cardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && j == 2) {
                            String value = CommonUtilities.bytesToHexString(m_response, response_len[0]);
                            // The last four hex characters (two bytes) of each reply are dropped
                            // before the rest is appended.
                            value2 = value2 + value.substring(0, value.length() - 4);
                        }
                    } catch (Exception ex) {
                    }
                }
                // Offsets run 3, 258, 513 and so on. After the block at 4848 the next offset,
                // 5103, passes 5100, so the loop stops after 20 blocks.
                int nextOffset = cnt + 255;
                if (nextOffset > 5100) {
                    cnt += 5100 - cnt;
                    moreData = 0;
                } else {
                    cnt = nextOffset;
                }
            } while (moreData != 0);

            try {
                // Encoding to Base64 and decoding again returns the bytes from decodeHex
                // unchanged. BitmapFactory gives null if they are not an image, and scaling is
                // then skipped.
                byte[] byte_array = org.apache.commons.codec.binary.Base64.encodeBase64(org.apache.commons.codec.binary.Hex.decodeHex(value2.toCharArray()));
                byte[] byte_array2 = org.apache.commons.codec.binary.Base64.decodeBase64(new String(byte_array, "UTF-8").getBytes("UTF-8"));
                profileImage = BitmapFactory.decodeByteArray(byte_array2, 0, byte_array2.length);
                if (profileImage != null) {
                    profileImage = Bitmap.createScaledBitmap(profileImage,
                            (int) getResources().getDimension(R.dimen.imgview_img_width),
                            (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                }
            } catch (org.apache.commons.codec.DecoderException throwable_base64) {
                throwable_base64.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Getting data");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Only the first character of the gender reply is used: L selects position 1, P
            // position 2.
            if (strGender != null && !strGender.isEmpty()) {
                strGender = String.valueOf(strGender.charAt(0));
                if (strGender.equalsIgnoreCase("L")) {
                    genderSpinner.setSelection(1);
                } else if (strGender.equalsIgnoreCase("P")) {
                    genderSpinner.setSelection(2);
                }
            }

            nameEdit.setText(strMyNumber);

            InputFilter[] filterArray = new InputFilter[1];
            // The ID box filters are replaced with a single 12-character limit before the value is
            // set.
            filterArray[0] = new InputFilter.LengthFilter(12);
            idNoEdit.setFilters(filterArray);

            if(strMyNumber1 == null || strMyNumber1.equals("")){  // if card does not store IC
                idNoEdit.setText(tmpCardNo);
            } else {
                idNoEdit.setText(strMyNumber1);
            }

            idNoEdit.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());

            idTypeSpinner.setSelection(2);
        }
    }
    private ImageOptions cardRecognizer;

    // ============================================================================================================
    // Readers Methods
    // ============================================================================================================

    private class ReaderConnectTask extends AsyncTask<Void, Void, Void> {

        /**
         * True whenever any device is bonded, whether or not a reader name matched.
         */
        boolean hasPairedDevices;

        ReaderConnectTask() {
            hasPairedDevices = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits five seconds before reading the bonded devices.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }

            foundDevices = new ArrayList<BluetoothDevice>();
            bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter2.getBondedDevices();
            if (pairedDevices.size() > 0) {

                Log.d("CardReader", "Paired => " + pairedDevices.size());

                for (Iterator iter = pairedDevices.iterator(); iter.hasNext(); ) {

                    final BluetoothDevice device = (BluetoothDevice) iter.next();
                    String strName = device.getName();

                    if (strName != null) {
                        // Each bonded device whose name contains FT is added, and the socket is
                        // opened to the first one added.
                        if (-1 != strName.indexOf("FT")) {
                            foundDevices.add(device);
                            bluetoothDevice = foundDevices.get(0);

                            Log.d("CardReader", bluetoothDevice.getAddress() + "  " + bluetoothDevice.getName());

                            try {
                                // Insecure RFCOMM with the SPP UUID. Its streams feed a new
                                // BluetoothCardReader whose events go to bluetoothReaderHandler.
                                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                                bluetoothSocket.connect();

                                socketInput = bluetoothSocket.getInputStream();
                                socketOutput = bluetoothSocket.getOutputStream();
                                cardReader = new BluetoothCardReader(socketInput, socketOutput);
                                Log.d("CardReader", "create socket ok");

                                Log.d("CardReader", "Version:" + cardReader.getVersion());

                                cardReader.setHandler(bluetoothReaderHandler);
                            } catch (IOException e) {
                                Log.d("CardReader", "create socket error");
                            } catch (DeviceException e) {
                                Log.d("CardReader", "Error : " + e.toString());
                            }
                        }
                    }
                }
                hasPairedDevices = true;
            } else {
                Log.d("CardReader", "No devices.");
                hasPairedDevices = false;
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

            if (hasPairedDevices) {
                // With a connected socket, status 1 powers on and, when that returns 0, reads the
                // card; each other status shows its own dialog.
                if (bluetoothSocket.isConnected()) {

                    try {
                        int cardStatus = cardReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : "+ cardStatus );

                        if(cardStatus == 1) {
                            int status = cardReader.powerOn();
                            if (status == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new ReadCardTask().execute();
                            } else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        } else if (cardStatus == 2) {
                            CommonUtilities.showCommonDialog(getActivity(), "IFD card unknown", false);
                        } else if (cardStatus == 3) {
                            CommonUtilities.showCommonDialog(getActivity(), "IFD card absent", false);
                        } else if (cardStatus == 612) {
                            CommonUtilities.showCommonDialog(getActivity(), "IFD COMMUNICATION ERROR", false);
                        } else {
                            CommonUtilities.showCommonDialog(getActivity(), "Reader Error. Please try again.", false);
                        }

                    } catch (DeviceException e) {
                        Log.d("CardReader", "Error : " + e.toString());
                    }

                } else {
                    CommonUtilities.showCommonDialog(getActivity(), "Please power on the reader and try again.", false);
                }

                if (cardReader != null) {
                    Log.d("CardReader", "Closing reader");
                    // ReaderCloseTask is queued right after ReadCardTask. AsyncTask.execute runs
                    // tasks one at a time on its serial executor, so the reader closes only after
                    // the read finishes.
                    new ReaderCloseTask().execute();
                }

            } else {
                CommonUtilities.showCommonDialog(getActivity(), "No device found.", false);
            }

        }
    }

    /**
     * Powers off and closes the Bluetooth reader, then its socket, in that order; errors are
     * logged.
     */
    private class ReaderCloseTask extends AsyncTask<Void, Void, Void> {

        ReaderCloseTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cardReader.powerOff();
                cardReader.close();
                bluetoothSocket.close();
                bluetoothSocket = null;
                Log.d("CardReader", "Reader Off ");
            } catch (DeviceException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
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

        }
    }

    /**
     * USB version of ReadCardTask, reading through cardChannel: gender, identity number, fallback
     * identity number, name, then the photo in 255-byte blocks, and filling the form on the main
     * thread.
     */
    public class CardDataTask extends AsyncTask<String, Context, Void> {

        private ProgressDialog progressDialog;
        byte[] apdusCommands;
        String strTypeValue;
        String strNameValue;
        String strIdentityNumberValue;
        String strIdentityNumberOld;
        String strSelectCommand = "00A404000AA0000000744A504E0010";
        String strReadCommand1 = "C832000005080000";
        String strReadCommand1Pattern = "CC0000000801000100";
        String strReadCommand2Pattern = "CC060000";

        byte[] responseData = new byte[1024];
        int[] responseLength = new int[2];

        Bitmap bitmapImage = null;

        @Override
        protected Void doInBackground(String... strings) {

            String strCommand = strSelectCommand;
            String strApdusPrefix = strReadCommand1;

            String[] strArrCommand0 = new String[4];
            strArrCommand0[0] = strCommand;
            strArrCommand0[1] = strApdusPrefix + "0100";
            strArrCommand0[2] = strReadCommand1Pattern + "1E010100";
            strArrCommand0[3] = strReadCommand2Pattern + "01";

            // Only the reply to the last command of each group is decoded; failed transmits are
            // ignored.
            for (int i = 0; i < 4; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand0[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 3) {
                            strTypeValue = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            String[] strArrCommand1 = new String[3];
            strArrCommand1[0] = strApdusPrefix + "0D00";
            strArrCommand1[1] = strReadCommand1Pattern + "11010D00";
            strArrCommand1[2] = strReadCommand2Pattern + "0D";

            for (int i = 0; i < 3; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand1[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 2) {
                            strIdentityNumberValue = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            String[] strArrCommand2 = new String[3];
            strArrCommand2[0] = strApdusPrefix + "0800";
            strArrCommand2[1] = strReadCommand1Pattern + "1F010800";
            strArrCommand2[2] = strReadCommand2Pattern + "08";

            for (int i = 0; i < 3; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand2[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 2) {
                            strIdentityNumberOld = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            String[] strArrCommand3 = new String[3];
            strArrCommand3[0] = strApdusPrefix + "2800";
            strArrCommand3[1] = strReadCommand1Pattern + "E9002800";
            strArrCommand3[2] = strReadCommand2Pattern + "28";

            for (int i = 0; i < 3; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand3[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 2) {
                            strNameValue = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                            strNameValue = strNameValue.replaceAll("\t", "");
                            strNameValue = strNameValue.replaceAll("\n", "");
                            // Unlike ReadCardTask, all whitespace is removed from the name.
                            strNameValue = strNameValue.replaceAll("\\s+", "");
                        }
                    }
                } catch (Exception e) {

                }
            }

            String strAllData = "";
            boolean b = true;
            // Same block loop as ReadCardTask: offsets 3 to 4848 in steps of 255, twenty blocks,
            // each offset sent low byte first.
            for (int begin = 3; b; ) {
                boolean bEqual = false;
                int nRead = 255;
                String str = Integer.toHexString(begin);
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                if (sb.length() < 2 && sb.length() > 0) {
                    sb.insert(0, '0');
                    str = sb.append(" 00").toString();
                } else {
                    String sb1 = sb.substring(1, 3);
                    String sb2 = sb.substring(0, 1);
                    str = sb1 + " 0" + sb2;
                }
                str = str.replace(" ", "");

                String[] strArrCommand = new String[3];
                strArrCommand[0] = strReadCommand1 + "FF00";
                strArrCommand[1] = "CC0000000802000100" + str + "FF00";
                strArrCommand[2] = strReadCommand2Pattern + "FF";
                for (int i = 0; i < 3; i++) {
                    apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand[i]);
                    try {
                        int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                        if (ret == 0) {
                            if (i == 2) {
                                String strAPDU = CommonUtilities.bytesToHexString(responseData, responseLength[0]);
                                String strPureCode = strAPDU.substring(0, strAPDU.length() - 4);
                                strAllData += strPureCode;
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                begin = begin + nRead;
                // An offset past 5100 ends the loop.
                if (begin > 5100) {
                    nRead = 5100 - begin;
                    bEqual = false;
                } else {
                    bEqual = true;
                }
                b = bEqual;
            }

            try {
                // The collected hex is turned into bytes and decoded as an image, then scaled to
                // the image view size.
                byte[] b1 = Hex.decodeHex(strAllData.toCharArray());

                byte[] bytes_str = Base64.encodeBase64(b1);

                byte[] bytes_last = Base64.decodeBase64(new String(bytes_str, "UTF-8").getBytes("UTF-8"));

                bitmapImage = BitmapFactory.decodeByteArray(bytes_last, 0, bytes_last.length);
                bitmapImage = Bitmap.createScaledBitmap(bitmapImage, (int) getResources().getDimension(R.dimen.imgview_img_width),
                        (int) getResources().getDimension(R.dimen.imgview_img_height), true);
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A gender reply of L selects 1 and P selects 2. An empty primary identity number
            // falls back to the older one, under a 15-character limit.
            if (strTypeValue.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(1);
            } else if (strTypeValue.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(2);
            }

            nameEdit.setText(strNameValue);

            InputFilter[] inputFilter = new InputFilter[1];
            inputFilter[0] = new InputFilter.LengthFilter(15);
            idNoEdit.setFilters(inputFilter);

            if (strIdentityNumberValue.equals("")) {
                idNoEdit.setText(strIdentityNumberOld);
            } else {
                idNoEdit.setText(strIdentityNumberValue);
            }

            idNoEdit.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
            idTypeSpinner.setSelection(2);
        }
    }

    /**
     * Runs runOcr on a captured crop, then fills the name and ID fields from fileName and
     * lastVisitDate.
     */
    private class BackgroundWorker extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        boolean cropMode;
        int rotation;

        BackgroundWorker(Bitmap bitmap, boolean cropMode, int rotation) {
            this.bitmap = bitmap;
            this.cropMode = cropMode;
            this.rotation = rotation;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // runOcr runs on the main thread through runOnUiThread. Its runnable is queued before
            // the task's result, so it runs before onPostExecute.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   runOcr(bitmap, cardRecognizer, cropMode, rotation);
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissDialog();

            if (fileName != null && !fileName.isEmpty()) {
                // Dots, backslashes and slashes are removed from fileName before it becomes the
                // name; an empty value clears the field.
                nameEdit.setText(fileName.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameEdit.getText().clear();
            }

            if (lastVisitDate != null && !lastVisitDate.isEmpty()) {
                // Spaces are removed from the value, and idNoText is made visible only when a value
                // exists.
                idNoEdit.setText(lastVisitDate.replace(" ", ""));
                idNoText.setVisibility(View.VISIBLE);
            } else {
                idNoEdit.getText().clear();
            }
            
        }
    }

    /**
     * Reads a card through the MyID reader on the port given as the first parameter, then fills
     * the form.
     */
    public class MyIdReadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                String portName = params[0];
                myIdReader.connectReader(portName);
                cardData = myIdReader.readMyIDCard();
                // Only a ReaderInfo result fills the fields; any other result leaves them as they
                // were.
                if (cardData instanceof ReaderInfo) {
                    final ReaderInfo readerInfo = (ReaderInfo) cardData;
                    cardPhoto = myIdReader.readPhoto();
                    // cardNumber receives the name and callerTag the ID number, matching how
                    // onPostExecute applies them to nameEdit and idNoEdit.
                    cardNumber = readerInfo.getName();
                    callerTag = readerInfo.getAddress();
                    // cardAltId gets the birth date, and cardTypeCode the nationality, which
                    // onPostExecute compares with L and P to set the gender.
                    cardAltId = readerInfo.getBirthDate();
                    cardTypeCode = readerInfo.getNationality();
                }
            } catch (ReaderException e) {
                e.printStackTrace();
                // A read failure shows the invalid-card dialog on the main thread and powers off
                // the reader.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_invalid_card), false);
                        myIdReader.powerOff();
                    }
                });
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
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (cardTypeCode != null && !cardTypeCode.isEmpty()) {
                    if (cardTypeCode.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (cardTypeCode.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }
                }
                if (cardNumber != null && !cardNumber.isEmpty()) {
                    nameEdit.setText(cardNumber);
                }
                // When callerTag has text, it fills the ID box and the ID type is set to index 2.
                if ((callerTag != null && !callerTag.isEmpty()) || (cardAltId != null && !callerTag.isEmpty())) {
                    if (callerTag.isEmpty()) {
                        idNoEdit.setText(cardAltId);
                    } else {
                        idNoEdit.setText(callerTag);
                    }

                    idNoEdit.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }
            }
        }
    }
}
