/*
 * Shows the signed-in user's pre-registered visitors, fetched from the web service twenty rows at
 * a time. Security roles can check a visitor in with a pass code and then open the gate or lock
 * linked to the site. Loading goes through loadVisitorPage or refreshVisitorList into
 * VisitorPageTask, which adds rows to visitorItems and builds VisitorListAdapter on a first page.
 * A row's check-in icon leads through showPassDialog to CheckInTask, whose result feeds
 * processCheckIns; that walks the stored hardware list and either scans for a BLE gate or finds
 * and opens a lock through BleManager. All dialogs share the one dialog field, every web task
 * fills the same apiRequest, and the gate path keeps its progress in flags and two
 * CountDownTimers.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.component.ComponentFactory;

import app.device.BleManager;
import app.device.BioSwitchHelper;
import app.device.BlacklistTask;
import app.device.ConnectTask;
import app.device.ConnectionListener;
import app.device.DeviceDispatcher;
import app.device.DeviceType;
import app.device.Ma300OpenTask;
import app.device.Uuids;
import app.device.ZkBluetoothDevice;
import app.adapter.DeviceListAdapter;
import app.visitor.favourite.VisitorProfileFragment;
import app.visitor.walkin.UpdateDetailsFragment;
import app.visitor.walkin.WalkInRegistrationFragment;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ShowImageByUrlActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorPreRegisterFragment extends Fragment {

    /**
     * Created in onCreate. It receives messages from lockListener, onBleConnectResult and the lock
     * scan listener, but UiHandler only acts on -6688 and 8787.
     */
    UiHandler uiHandler;

    private SessionManager session;
    /**
     * Holds the fragment being pushed over this one by the walk-in button or a row tap, just
     * before the transaction adds it.
     */
    Fragment pendingFragment = null;

    /**
     * Holds the status dot color as the decimal text of a color int. getView overwrites it for
     * statuses A, P and R and parses it back with Integer.parseInt, so a row with any other status
     * reuses the value the previous bound row left here.
     */
    private String statusColor = "#fffffff";
    /**
     * requestSuccess is written by each task's doInBackground and read in its onPostExecute, so it
     * reflects only the most recent response. loadingMore stops the scroll listener from firing a
     * second page request while one is running.
     */
    Boolean requestSuccess, loadingMore = false;
    //Actions
    String visitorListAction = "getNeighbourhoodVisitors";
    String checkInAction = "checkInVisitor2";
    private String companyPassAction = "getCompanyVisitorPass";

    private String macAddress, identityPhoto;

    /**
     * passCode, passId and passParkingLot are scratch values that PassLoadTask overwrites per pass
     * row. pendingVisitorName is set by CheckInTask just before processCheckIns, which uses it in
     * the checked-in message.
     */
    private String token = "", userType = "", visitorStatus,passCode, passId, passParkingLot, pendingVisitorName;
    /**
     * searchByKeyword is set by searchVisitors and picks the search-specific empty-list text in
     * VisitorPageTask. checkingIn is cleared one second after the gate unlock command is written.
     */
    private boolean searchByKeyword, checkingIn;

    private List<BluetoothGattCharacteristic> characteristics;
    /**
     * connectTimer is the 5-second window, started in onServiceConnected, for GATT services to be
     * discovered. hangTimer is the 24-second cap on a whole gate attempt, started in
     * startBleSearch.
     */
    private CountDownTimer connectTimer, hangTimer;
    /**
     * Set when service discovery finds the matching characteristic; sendUnlockCommand writes the
     * encrypted command to it.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BLELiftService liftService;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private AlertDialog dialog;
    /**
     * A new Handler is made on each startBleSearch; setScanning posts its scan timeout Runnable on
     * it.
     */
    private Handler scanHandler;
    /**
     * Scan timeout in milliseconds. It starts at 5000 and grows by 1000 on each of up to two
     * retries, giving windows of 5000, 6000 and 7000 ms (18 s in all), which fits inside the
     * 24-second hang timer. resetScanState puts it back to 5000.
     */
    private long scanTimeoutMs = 5000;
    private int retryCount = 0;
    /**
     * Set when the user cancels a search. It stops failure callbacks and timers from showing
     * not-found or failure dialogs afterwards.
     */
    private boolean scanCancelled;

    // Gate
    private boolean gattConnected, scanning, gattReceiverRegistered, connectWindowOpen, serviceBound;
    /**
     * "DOOR" for BLE2 hardware (the gate path) and "LOCK" for every other type. showUnlockDialog
     * uses it to choose the unlock button label.
     */
    private String unlockType;

    /**
     * connectBluetooth gives it the gate's MAC address, and encryptSlotCommand then builds the
     * payload that sendUnlockCommand writes.
     */
    private BleEncryptUtils encryptor;
    /**
     * Local store for the linked hardware list read in onCreate and for the available-pass
     * setting, compared against "Y" and "N".
     */
    private AccountSettingManager localDataStore;

    private String checkInTime, checkOutTime, identityType, identityNo, vehicleType, vehicleNo;

    ListView visitorListView;
    EditText searchInput;
    SwipeRefreshLayout refreshLayout;
    CoordinatorLayout listContainer;
    LinearLayout emptyLayout;
    private ImageView noDataImage;
    MultipartParams apiRequest = new MultipartParams();
    FloatingActionButton walkInButton;

    private String visitorId, visitorName, visitorGender, visitorPhoto, visitTime ,visitToken,visitorPass;
    /**
     * visitorItems is the same list object the adapter renders, so clearing it empties the list on
     * the next notify. visitorPasses is filled by PassLoadTask and shown in the pass spinner.
     */
    ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<HashMap<String, Object>>(), visitorPasses;

    /**
     * lastId is the paging offset sent as iLastId; the scroll listener adds 20, and reloads and
     * successful responses reset it to 0. totalLoaded counts rows received since the last reset
     * and gates further scroll loading.
     */
    int lastId = 0;
    int totalLoaded = 0;
    /**
     * Index 0 holds the "please select" text, so spinner position i maps to visitorPasses index i
     * - 1.
     */
    private String[] passSpinnerItems = null;
    private String selectedPass,selectedPassId;

    /**
     * Set when a lock scan finds a device whose display name matches the target.
     */
    private boolean deviceMatched;

    private JSONArray jsonItems;
    private AlertDialog successDialog;
    /**
     * Rebuilt by VisitorPageTask each time a page is fetched with offset 0; later pages only
     * notify it.
     */
    private VisitorListAdapter visitorAdapter;
    private AVLoadingIndicatorView loadingIndicator;

    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter.LeScanCallback legacyScanCallback;
    private ScanCallback scanCallback;
    /**
     * responseMap holds the last web response from whichever task ran last. passMap is the scratch
     * map for one pass row.
     */
    HashMap<String, Object> responseMap, passMap;

    /**
     * Set true when the pass list loads and false when the service reports "No visitor pass";
     * other failures leave it unchanged.
     */
    private boolean hasPasses = false;

    private String deviceName, deviceSerialNo,checkedInMessage;
    private BleManager lockController;
    private DeviceType deviceModel;
    private DeviceListAdapter deviceList;

    /**
     * Linked hardware entries from the local store, each a map with action, type, macAddress,
     * model, name, pairingCode, password and serialNo. processCheckIns walks it after a check-in.
     */
    private ArrayList<HashMap<String, Object>> pendingCheckIns = new ArrayList<>();

    /**
     * Static and set by whoever opens this fragment; the value "MoreUserMenuFragment" (compared
     * ignoring case) hides the back button.
     */
    public static String callerTag = "";
    /**
     * Static lock device picked by checkInOrUnlock or the lock scan. The lock tasks and UiHandler
     * read it.
     */
    public static ZkBluetoothDevice currentDevice;

    /**
     * Restores the retry budget (0 retries, 5000 ms) so the next gate search starts fresh. It is
     * called on success, on give-up, on cancel and from both timers.
     */
    private void resetScanState() {
        retryCount = 0;
        scanTimeoutMs = 5000;
    }

    /**
     * Needs bluetoothAdapter and macAddress already set, as connectBluetooth does before
     * startBleSearch. On API 21 and above it builds a low-latency scanner whose only filter is the
     * gate's address. Below 21 nothing is built here, and the legacy callback compares addresses
     * itself.
     */
    private void initBleScanner() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();
            ScanFilter filter = new ScanFilter.Builder()
                    .setDeviceAddress(macAddress)
                    .build();
            scanFilters.add(filter);
        }
    }

    private void createScanCallback() {
        // Both callback variants do the same thing on a hit: stop scanning and call connectToGate.
        // Only the variant for the running API level is created.
        if (Build.VERSION.SDK_INT < 21) {
            legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The legacy scan has no filter, so every advertising device arrives here and
                    // the address check does the filtering.
                    if (device.getAddress().equals(macAddress)) {
                        Log.d("Pre-RegisterVisitor", "device " + macAddress + " found");
                        setScanning(false);
                        connectToGate();
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The address filter already limits results to the gate; the check repeats it
                    // before connecting.
                    if (result.getDevice().getAddress().equals(macAddress)) {
                        Log.d("Pre-RegisterVisitor", "device " + macAddress + " found");
                        // Stopping the scan clears scanning, so the pending timeout Runnable in
                        // setScanning finds it false and does nothing when it fires.
                        setScanning(false);
                        connectToGate();
                    }
                }

                // Batch results are ignored; matches are taken from onScanResult only.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("Pre-RegisterVisitor", "Scan fail" + String.valueOf(errorCode));

                    // A failure after the user cancelled is only logged, so the cancel flow's own
                    // unlock dialog is not covered by a not-found dialog.
                    if(scanCancelled) {
                        Log.d("Pre-RegisterVisitor", "cancel searching");
                    } else {
                        // The callback can arrive after the fragment is detached, when getActivity
                        // and resources are unavailable, so the dialogs are shown only while it is
                        // added.
                        if (isAdded()){
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            Log.d("Pre-RegisterVisitor", "found not found: ");
                            // show gate not found dialog box
                            showScanStatusDialog("GATE_NOT_FOUND", macAddress);
                        }
                    }
                }
            };
        }
    }

    /**
     * Caps a gate attempt at 24 seconds. When it finishes it dismisses the current dialog, resets
     * the retry state, unregisters the receiver and unbinds the service if their flags say so, and
     * shows a failure toast. cancelHangTimer stops it on success, cancel, connect-window expiry or
     * scan give-up; ticks are unused.
     */
    private void startHangTimer() {
        long delay = 24000;
        Log.d("Pre-RegisterVisitor", "hang period: " + delay);
        hangTimer = new CountDownTimer(delay, 1000) {
            @Override
            public void onFinish() {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                resetScanState();

                // Teardown and the toast need the activity, so after detach only the dialog and
                // scan state are reset.
                if(isAdded()) {
                    if (gattReceiverRegistered) {
                        Log.d("Pre-RegisterVisitor", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("Pre-RegisterVisitor", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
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
     * Receives the lift service's broadcasts during a gate attempt. CONNECTED marks the link up.
     * DISCONNECTED either tears everything down or just stops the connect window, depending on
     * connectWindowOpen. SERVICES_DISCOVERED looks up the write characteristic and triggers the
     * unlock. ACTION_DATA_AVAILABLE is in the filter but has no case here.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            switch (i.getAction()) {
                case "com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED":
                    Log.d("Pre-RegisterVisitor", "connected");
                    gattConnected = true;
                    break;
                case "com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED":
                    // A disconnect while connectTimer is ticking releases the receiver and the
                    // service binding, each only if its flag is still set. A disconnect outside
                    // that window cancels the timer and clears gattConnected.
                    if (connectWindowOpen) {
                        if (liftService != null) {
                            Log.d("Pre-RegisterVisitor", "disconnected");

                            if (gattReceiverRegistered) {
                                Log.d("Pre-RegisterVisitor", "unregister gatt");

                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }

                            if (serviceBound) {
                                Log.d("Pre-RegisterVisitor", "unbind service");

                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }
                        }
                    } else {
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }

                        gattConnected = false;
                    }
                    break;
                case "com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED":
                    // connectTimer is created in onServiceConnected right after connect is called,
                    // so discovery stops the 5-second window before the unlock is sent.
                    connectTimer.cancel();

                    // Only the first service with the expected UUID is searched, and within it
                    // only the first matching characteristic; both breaks end the loops after
                    // sendUnlockCommand. When nothing matches, no command is written and only the
                    // hang timer ends the attempt.
                    for (BluetoothGattService gattService : liftService.getGattServices()) {
                        if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                            characteristics = gattService.getCharacteristics();

                            // The loop variable reuses the field's name characteristics and hides
                            // the list field inside this loop.
                            for (BluetoothGattCharacteristic characteristics : characteristics) {
                                if (characteristics.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                    Log.d("Pre-RegisterVisitor", "gatt discovered");

                                    writeCharacteristic = characteristics;

                                    sendUnlockCommand();

                                    break;
                                }
                            }

                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Lifecycle of the lift service binding made in connectToGate: on connect it takes the
     * service, initializes it, starts the connection to macAddress and opens the 5-second connect
     * window.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the lift service's LocalBinder, so this connection works only
            // with that service.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // On initialize failure the searching dialog is replaced by the connection-failed
            // dialog.
            if (!liftService.initialize()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showConnectionFailedDialog();
            }
            liftService.connect(macAddress);

            // CountDownTimer fires its first onTick right at start, so connectWindowOpen becomes
            // true at once and stays true for the 5000 ms until onFinish clears it. When no
            // services are discovered in that time, onFinish gives up, cleans up and reopens the
            // unlock dialog for a retry.
            connectTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onFinish() {
                    connectWindowOpen = false;

                    cancelHangTimer();
                    resetScanState();

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // After a user cancel, the failure toast and the unlock dialog are suppressed
                    // because the cancel handler already reopened the dialog.
                    if (!scanCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        showUnlockDialog(visitorStatus, visitorName);
                    }

                    if(gattReceiverRegistered) {
                        Log.d("Pre-RegisterVisitor", "unregister gatt");

                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if(serviceBound) {
                        Log.d("Pre-RegisterVisitor", "unbind service");

                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    connectWindowOpen = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is dropped; the flags are left for the teardown paths.
            liftService = null;
        }
    };

    /**
     * Registered on the BleManager in startCheckIn. A lock disconnect posts message 888, which
     * UiHandler has no case for, so it only reaches super.handleMessage.
     */
    private BleManager.ControlListener lockListener = new BleManager.ControlListener() {
        @Override
        public void onDisconnected() {
            Log.d("Pre-RegisterVisitor", " control fragment update !");
            uiHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * visitorPasses is created here because PassLoadTask and showPassDialog read it before any
     * other setup assigns it.
     */
    public VisitorPreRegisterFragment() {
        ImageLoader.getInstance();
        visitorPasses = new ArrayList<>();
    }

    /**
     * Inflates the list screen, wires the toolbar and back button, binds the views and listeners,
     * and starts the first page load. The load uses mode "first", which shows the inline loading
     * indicator instead of a modal progress dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_visitors_list, container, false);
        ImageButton popupButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_expected_arrival));
        popupButton.setBackgroundResource(R.drawable.icn_filter2_blue);
        popupButton.setVisibility(View.VISIBLE);
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ImageButton popupButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
                popupButton.setBackgroundResource(R.drawable.icn_filter2_blue);
                popupButton.setVisibility(View.VISIBLE);
                popupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFilterDialog();
                    }
                });
            }
        });
        ImageButton backBtn = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);

        // Opened from the "MoreUserMenuFragment" caller, the screen is a root tab and shows no
        // back button; every other caller can pop back.
        if (callerTag.equalsIgnoreCase("MoreUserMenuFragment")) {
            backBtn.setVisibility(View.GONE);
        } else {
            backBtn.setVisibility(View.VISIBLE);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack entry that added this fragment, returning to whatever it was
                // hidden over.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Keeps the soft keyboard from opening over the list when the screen appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindViews(rootView);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;

        Log.d("Pre-RegisterVisitor", "displaywidth: " + width + " displayheight: " + height + " " + density + " " + densityDpi);

        // Applies only to a display of exactly 1200 x 1920 pixels, where the walk-in button is set
        // to 120 x 120 px.
        if (width == 1200 && height == 1920) {
            walkInButton.getLayoutParams().width = 120;
            walkInButton.getLayoutParams().height = 120;
        }

        setupListeners();
        // The type "PRE_VISIT" lists all pre-registered visits, with an empty keyword and a page
        // size of 20.
        loadVisitorPage(visitorListAction, token, "PRE_VISIT", "", lastId, 20, "first");

        return rootView;
    }

    /**
     * Reads the session's token and user type and loads the stored hardware list. It runs before
     * onCreateView in the Fragment lifecycle, and userType must be non-null by then, because
     * bindViews and getView switch on it and a switch on a null String throws
     * NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        HashMap<String, String> user = session.getUserDetails();
        // token
        token = user.get("token");

        //userCompanyID
        String userCompanyId = user.get("companyid");

        // user type
        userType = user.get("usertype");

        //CondoId
        String condoId = user.get("condoid");

        // Built on the application context so the store does not hold this fragment's activity.
        localDataStore = new AccountSettingManager(getActivity().getApplicationContext());

        encryptor = new BleEncryptUtils();

        // Get array list from local data store for keeping hardware checked in information
        pendingCheckIns = localDataStore.getInterlinkedHardwares(getActivity());

        // The handler is created on the main thread, so its messages run there; it keeps only a
        // weak reference to this fragment.
        uiHandler = new UiHandler(this);
    }

    /**
     * Covers the connected, disconnected, services-discovered and data-available actions;
     * connectToGate registers gattReceiver with it before binding the service.
     */
    private static IntentFilter buildGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Caches the list screen's views in fields for later use and sets the default empty-state text
     * and image. Every user type, including the three security roles, ends with the walk-in button
     * hidden.
     */
    public void bindViews(View v) {
        visitorListView = (ListView) v.findViewById(R.id.list_visitor);
        searchInput = (EditText) v.findViewById(R.id.edt_input_search);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) v.findViewById(R.id.fab_walkin_registration);
        loadingIndicator = (AVLoadingIndicatorView) v.findViewById(R.id.loading_indicator);
        listContainer = (CoordinatorLayout) v.findViewById(R.id.cl_visitorList);
        emptyLayout = (LinearLayout) v.findViewById(R.id.ll_no_event);
        noDataImage = (ImageView) v.findViewById(R.id.no_data_image);
        emptyText = (TextView) v.findViewById(R.id.tv_no_event);
        emptyText.setText(R.string.txt_no_pre_reg);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);

        //Visibility
        switch (userType) {
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                walkInButton.setVisibility(View.GONE);
                break;
            default:
                walkInButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Installs the search, keyboard, walk-in, pull-to-refresh and infinite-scroll handlers. It
     * needs bindViews to have run first, since it uses the view fields.
     */
    public void setupListeners() {
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Key events arrive as a down and an up, so acting on ACTION_DOWN runs the search
                // once per Enter press; returning true consumes it.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_ENTER:
                            searchVisitors();
                            hideKeyboard(view);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // Returning false lets the list still scroll and handle taps after the keyboard is hidden.
        visitorListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        // Resets the home screen for the user's role first, then adds the walk-in form over this
        // fragment, which is hidden. The back stack entry "Pre-RegisterVisitor" lets Back return
        // here.
        walkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                pendingFragment = new WalkInRegistrationFragment();
                if (pendingFragment != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_container, pendingFragment);
                    ft.hide(VisitorPreRegisterFragment.this);
                    ft.addToBackStack("Pre-RegisterVisitor");
                    ft.commit();
                }
            }
        });
        // Pull-to-refresh does a full reset reload rather than appending a page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVisitorList();
            }
        });
        visitorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only when the list is longer than the screen and totalLoaded
                // has caught up with the adapter's count. Example: 20 rows with 8 visible and the
                // first visible at 12 gives 12 + 8 = 20, which is a multiple of 20, so lastId
                // becomes 0 + 20 and a "scroll" request for iLastId 20 starts.
                if ((totalLoaded >= totalItemCount) && (totalItemCount > visibleItemCount)) {
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                        // A count that is not a multiple of 20 means the last page came back
                        // short, so paging stops; loadingMore blocks repeats while a request runs.
                        if (((totalItemCount % 20) == 0) && !loadingMore) {

                            loadingMore = true;
                            lastId = lastId + 20;

                            loadVisitorPage(visitorListAction, token, "PRE_VISIT", "", lastId, 20, "scroll");
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts the hardware step for each stored entry after a check-in. BLE2 entries with action
     * CHECKIN search for a gate; other CHECKIN entries run the lock path with serialNo as the
     * device name, name as the fallback name, pairingCode and password. The loop does not wait, so
     * every CHECKIN entry starts its attempt in one call, and all of them share dialog, macAddress
     * and currentDevice.
     */
    private void processCheckIns() {
        for (int i = 0; i < pendingCheckIns.size(); i++) {
            HashMap<String, Object> map = pendingCheckIns.get(i);

            String action = (String) map.get("action");
            String type = (String) map.get("type");
            String mac = (String) map.get("macAddress");
            String model = (String) map.get("model");
            String name = (String) map.get("name");
            String pairingCode = (String) map.get("pairingCode");
            String password = (String) map.get("password");
            String serialNo = (String) map.get("serialNo");

            // "BLE2" picks the gate path through the bound lift service; any other type goes
            // through BleManager.
            if (type.equals("BLE2")) {
                if (action.equals("CHECKIN")) {
                    unlockType = "DOOR";
                    connectBluetooth(mac);
                } else {
                    // A non-CHECKIN entry only shows the checked-in message, and only when it is
                    // the last entry and no dialog is up. With three entries, only index 2 can
                    // show it.
                    if (!dialog.isShowing()) {
                        // If this is the last element, show the checked-in dialog
                        if (i == pendingCheckIns.size() - 1) {
                            checkedInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                            checkedInMessage = checkedInMessage.replace("[visitor_name]", pendingVisitorName);
                            showBleMessageDialog(checkedInMessage);
                        }
                    }
                }
            } else {
                if (action.equals("CHECKIN")) {
                    unlockType = "LOCK";
                    // startCheckIn's parameters are address, visitorNumber, mac and pin, so the
                    // serial number is the display name matched first and the stored name is the
                    // fallback match.
                    startCheckIn(serialNo, name, pairingCode, password);
                } else {
                    // On the lock path a dialog that was never created counts as not showing, so
                    // the message can still appear.
                    if (dialog != null) {
                        if (!dialog.isShowing()) {
                            // If this is the last element, show the checked-in dialog
                            if (i == pendingCheckIns.size() - 1) {
                                checkedInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                                checkedInMessage = checkedInMessage.replace("[visitor_name]", pendingVisitorName);
                                showBleMessageDialog(checkedInMessage);
                            }
                        }
                    } else {
                        // If this is the last element, show the checked-in dialog
                        if (i == pendingCheckIns.size() - 1) {
                            checkedInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                            checkedInMessage = checkedInMessage.replace("[visitor_name]", pendingVisitorName);
                            showBleMessageDialog(checkedInMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the system BluetoothManager. A null adapter means the device has no Bluetooth. A
     * disabled adapter shows the connection-failed dialog, whose button reopens the unlock dialog.
     * Otherwise the address is stored for the scan filter and the encryptor before the search
     * starts.
     */
    private void connectBluetooth(String address) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()) {
            macAddress = address;
            encryptor.setMacAddress(address);
            startBleSearch();
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Called after each first page load so the pass spinner reflects the latest list. The list is
     * cleared before the task runs, so a failed load leaves it empty.
     */
    private void loadVisitorPasses() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // Same guard as the page loads: the network check and
            // CommonUtilities.isDeviceCheckPassed must both pass, or a common dialog explains
            // which failed.
            boolean resultAvailable = CommonUtilities.isDeviceCheckPassed();
            if (resultAvailable != false) {
                visitorPasses.clear();

                // Call the task to get the passes
                PassLoadTask task = new PassLoadTask(companyPassAction, token);
                task.execute();

                // update the state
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
     * Starts one gate connection after the scan finds the address. It first resets all per-attempt
     * link state, so the guards below always register and bind.
     */
    private void connectToGate()  {
        // reset state
        connectTimer = null;
        gattConnected = false;
        connectWindowOpen = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        writeCharacteristic = null;
        characteristics = null;

        Log.d("Pre-RegisterVisitor", "trying to connect");

        // The receiver is registered before the service is bound, so it is in place by the time
        // onServiceConnected starts the connection.
        if (!gattReceiverRegistered) {
            Log.d("Pre-RegisterVisitor", "register gatt");

            getActivity().registerReceiver(gattReceiver, buildGattIntentFilter());
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d("Pre-RegisterVisitor", "bind service");

            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected is called back
            // asynchronously.
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Lock path for IX8 devices. It runs BlacklistTask on currentDevice and passes its Boolean to
     * onAccessResult, which clears the connecting flag and calls verifyAndUnlock on true.
     */
    private void unlockAndRefresh() {
        BlacklistTask task = new BlacklistTask(getActivity(), currentDevice) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onAccessResult(result);
            }
        };
        task.execute();
    }

    private void checkInViaNetwork(String pwd) {
        // Lock path for MA300 devices. It passes the stored password as pwd and routes the result
        // through onAccessResult like the other lock tasks.
        Ma300OpenTask eosTask = new Ma300OpenTask(getActivity(), currentDevice, pwd) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onAccessResult(result);
            }
        };
        eosTask.execute();
    }

    /**
     * Each of the three buttons resets lastId, clears visitorItems and notifies the adapter so old
     * rows disappear at once, then reloads. The all-visitors button goes through
     * refreshVisitorList, which also clears the search box and totalLoaded.
     */
    public void showFilterDialog(){
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_expected_visitor_filter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(true);

        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);
        Button btn_all_list = (Button) dailogView.findViewById(R.id.btn_all_list);
        Button btn_approved_list = (Button) dailogView.findViewById(R.id.btn_approved_list);
        Button btn_pending_list = (Button) dailogView.findViewById(R.id.btn_pending_list);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.show();

        btn_all_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastId = 0;
                visitorItems.clear();
                if (visitorAdapter!=null){
                    visitorAdapter.notifyDataSetChanged();
                }
                refreshVisitorList();
                dialog.dismiss();
            }
        });

        btn_approved_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastId = 0;
                visitorItems.clear();
                if (visitorAdapter!=null){
                    visitorAdapter.notifyDataSetChanged();
                }
                // "refresh" mode uses the modal progress dialog; the list type narrows the results
                // to approved visits.
                loadVisitorPage(visitorListAction, token, "PRE_VISIT_APPROVED", "", lastId, 20, "refresh");
                dialog.dismiss();
            }
        });

        btn_pending_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastId = 0;
                visitorItems.clear();
                if (visitorAdapter!=null){
                    visitorAdapter.notifyDataSetChanged();
                }
                loadVisitorPage(visitorListAction, token, "PRE_VISIT_PENDING", "", lastId, 20, "refresh");
                dialog.dismiss();
            }
        });

    }

    /**
     * Final lock step once access is confirmed. It opens the controller's connected device through
     * DeviceDispatcher when Bluetooth is on, and onBleConnectResult handles the result; otherwise
     * it shows the connection-failed dialog.
     */
    private void verifyAndUnlock() {
        if (lockController.isBluetoothEnabled()) {
            DeviceDispatcher.openByType(getActivity(), 5, lockController.getConnectedDevice(), new ConnectionListener() {
                @Override
                public void onResult(boolean result) {
                    onBleConnectResult(result);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Reached from gattReceiver once the write characteristic is found. It ends the attempt's
     * timers, writes the encrypted unlock command, and shows the unlock dialog again.
     */
    private void sendUnlockCommand() {
        cancelHangTimer();

        resetScanState();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The payload comes from the encryptor, keyed with the MAC address set in
        // connectBluetooth.
        liftService.writeCharacteristic(writeCharacteristic, encryptor.encryptSlotCommand("1"));

        showUnlockDialog(visitorStatus, visitorName);

        // Teardown waits one second. Until then gattReceiverRegistered and serviceBound are both
        // true, and showUnlockDialog's unlock button answers with a "please wait" toast instead of
        // starting another attempt.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onFinish() {
                if(gattReceiverRegistered) {
                    Log.d("Pre-RegisterVisitor", "unregister gatt");

                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }

                if(serviceBound) {
                    Log.d("Pre-RegisterVisitor", "unbind service");

                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }

                checkingIn = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    /**
     * Shared completion point for every lock task and the bio-switch callback. The connecting flag
     * set in unlockByModel is always cleared, and only a true result moves on to verifyAndUnlock.
     */
    private void onAccessResult(boolean result) {
        lockController.setConnecting(false);
        if (result) {
            verifyAndUnlock();
        }
    }


    /**
     * Replaces whatever dialog the shared field held. Its "try again" button reopens
     * showUnlockDialog with visitorStatus and visitorName, which hold the values of the last row
     * parsed by VisitorPageTask.
     */
    private void showConnectionFailedDialog() {
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dailogView.findViewById(R.id.img_icon);
        final Button btn_ok = (Button) dailogView.findViewById(R.id.btn_ok);
        TextView tv_title = (TextView) dailogView.findViewById(R.id.tv_title);
        TextView tv_format = (TextView) dailogView.findViewById(R.id.tv_msg);

        btn_ok.setAllCaps(false);

        try {
            img_icon.setImageResource(R.drawable.icn_error);
            tv_title.setTypeface(Typeface.DEFAULT_BOLD);
            tv_title.setText(getResources().getString(R.string.txt_connection_failed));
            tv_format.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btn_ok.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showUnlockDialog(visitorStatus, visitorName);
            }
        });

    }

    /**
     * Does nothing when no hang timer has been started yet.
     */
    private void cancelHangTimer() {
        Log.d("Pre-RegisterVisitor", "cancel hang timer");

        if(hangTimer != null) {
            hangTimer.cancel();
        }
    }

    // ViewHolder pattern
    private class ViewHolder {
        /**
         * Per-row view references, stored with setTag on an inflated row so recycled rows skip
         * findViewById; each holder also carries the image loader and display options for its
         * photo.
         */
        ProgressBar photoProgress;
        ImageView photo, statusIcon, checkInIcon;
        TextView nameText, idText, carText;
        TextView timeText;
        LinearLayout timeLayout, checkInLayout;
        ImageLoader imageLoader;
        DisplayImageOptions displayOptions;
    }

    /**
     * getView builds every row itself, so the SimpleAdapter from and to arrays are left empty.
     * visitors is the same list as the fragment's visitorItems, so changes there show after
     * notifyDataSetChanged.
     */
    public class VisitorListAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> visitors = new ArrayList<HashMap<String, Object>>();

        private Context context;
        public LayoutInflater inflater = null;
        /**
         * Progress bars recorded in position order, one per row position the first time it is
         * seen, while the list is shorter than the data.
         */
        private ArrayList<ProgressBar> progressBars;

        /**
         * Binds one visitor row. It reuses or inflates the view, applies role-based visibility,
         * loads the photo, installs the check-in and photo handlers, fills the text fields and
         * draws the status dot.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            try {
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_item_visitor, null);
                    ViewHolder holder = new ViewHolder();

                    holder.photo = (ImageView) vi.findViewById(R.id.ivPhoto);
                    holder.statusIcon = (ImageView) vi.findViewById(R.id.iv_status);
                    holder.nameText = (TextView) vi.findViewById(R.id.tvName);
                    holder.idText = (TextView) vi.findViewById(R.id.tvID);
                    holder.carText = (TextView) vi.findViewById(R.id.tvCar);
                    holder.timeText = (TextView) vi.findViewById(R.id.tvTime);
                    holder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.timeLayout = (LinearLayout) vi.findViewById(R.id.llTime);
                    SwipeLayout swipeLayout = (SwipeLayout) vi.findViewById(R.id.sl_reveal);
                    holder.checkInIcon = (ImageView) vi.findViewById(R.id.img_security_checkIn);
                    holder.checkInLayout = (LinearLayout) vi.findViewById(R.id.ll_security_checkIn);

                    holder.imageLoader = ImageLoader.getInstance();
                    final DisplayImageOptions.Builder _displayBuilder = new DisplayImageOptions.Builder();
                    _displayBuilder.considerExifParams(true);
                    _displayBuilder.cacheOnDisk(true);
                    _displayBuilder.cacheInMemory(true);
                    holder.displayOptions = _displayBuilder.build();

                    vi.setTag(holder);

                    // For a new view the progress bar is inserted at this position. A recycled
                    // view appends only when its position equals the current size, which keeps the
                    // list in position order.
                    if (progressBars.size() < visitors.size()) {
                        holder.photo.setTag(position);
                        progressBars.add(position, holder.photoProgress);
                    }
                } else {
                    ViewHolder holder = (ViewHolder) vi.getTag();

                    if (progressBars.size() < visitors.size()) {
                        if (progressBars.size() == position) {
                            progressBars.add(position, holder.photoProgress);
                        }
                    }
                }

                final ViewHolder holder = (ViewHolder) vi.getTag();

                // Security roles see the check-in layout and icon; resident roles see the layout
                // without the icon. Other roles keep whatever state the recycled view had.
                holder.timeLayout.setVisibility(View.VISIBLE);
                //Visibility
                switch (userType) {
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        holder.checkInLayout.setVisibility(View.VISIBLE);
                        holder.checkInIcon.setVisibility(View.VISIBLE);
                        break;
                    case "COMMITTEE":
                    case "OWNER":
                    case "STAFF":
                        holder.checkInLayout.setVisibility(View.VISIBLE);
                        holder.checkInIcon.setVisibility(View.GONE);
                        break;
                }
                // getItem returns the HashMap built by VisitorPageTask; "id" holds the identity
                // number and "visitorID" holds the record id.
                HashMap<String, Object> item = (HashMap<String, Object>) this.getItem(position);
                final String photo = (String) item.get("photo");
                final String name = (String) item.get("name");
                final String id = (String) item.get("id");
                final String vehicleNo = (String) item.get("vehicleNo");
                final String status = (String) item.get("status");
                final String visitTime = (String) item.get("visitTime");
                final String gender = (String) item.get("gender");
                final String visitToken = (String) item.get("visitToken");
                final String visitorId = (String) item.get("visitorID");
                final String identityPhotoUrl = (String) item.get("identityPhoto");

                // Captures this row's record id, visit token and name, so the pass dialog checks
                // in the tapped visitor even after the row view is reused.
                holder.checkInIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPassDialog(visitorId,visitToken,name);
                    }
                });

                // The fragment field is overwritten with each bound row's value, so it holds
                // whichever row was drawn last.
                identityPhoto = identityPhotoUrl;

                // Both an empty value and the text "null" count as no photo and show the
                // placeholder directly.
                if (!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")) {

                    // The loader callbacks swap the spinner and the photo: loading shows the
                    // spinner, and completion, failure or cancel shows the image again. Failure
                    // and cancel fall back to the placeholder.
                    holder.imageLoader.displayImage(photo, holder.photo, holder.displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            holder.photo.setVisibility(View.GONE);
                            holder.photoProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.photo.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);

                            if (gender.equalsIgnoreCase("M")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.photo.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.photo.setVisibility(View.VISIBLE);
                            holder.photoProgress.setVisibility(View.GONE);
                        }
                    });

                } else {
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.photoProgress.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    }
                }

                // Tapping the photo opens the identity photo full screen with no transition
                // animation, or the "no photo" dialog when the URL is empty or "null". For OWNER,
                // COMMITTEE and STAFF the listener is replaced by an equal one that logs errors.
                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            if (!identityPhotoUrl.equalsIgnoreCase("") && !identityPhotoUrl.equals("null") && identityPhotoUrl != null) {
                                Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                intent.putExtra("url", identityPhotoUrl);
                                intent.putExtra("from", "vstChckIn");
                                VisitorPreRegisterFragment.this.startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            } else {
                                showPhotoMissingDialog();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                //User Type
                switch (userType) {
                    case "OWNER":
                    case "COMMITTEE":
                    case "STAFF":
                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (!identityPhotoUrl.equalsIgnoreCase("") && !identityPhotoUrl.equals("null") && identityPhotoUrl != null) {
                                        Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                        intent.putExtra("url", identityPhotoUrl);
                                        intent.putExtra("from", "vstChckIn");
                                        VisitorPreRegisterFragment.this.startActivity(intent);
                                        getActivity().overridePendingTransition(0, 0);
                                    } else {
                                        showPhotoMissingDialog();
                                    }
                                } catch (Exception e) {
                                    Log.e("Pre-RegisterVisitor", "Error : " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        break;
                }

                holder.nameText.setText(name);

                // equalsIgnoreCase(null) is always false, so only an empty value shows "-"; the
                // text "null" is shown as it is.
                if (!id.equalsIgnoreCase("") && !id.equalsIgnoreCase(null)) {
                    holder.idText.setText(id);
                } else {
                    holder.idText.setText("-");
                }

                if (!vehicleNo.equalsIgnoreCase("") && !vehicleNo.equalsIgnoreCase(null)) {
                    holder.carText.setText(vehicleNo);
                } else {
                    holder.carText.setText("-");
                }

                if (!visitTime.equalsIgnoreCase("") && !visitTime.equalsIgnoreCase(null)) {
                    holder.timeText.setText(visitTime);
                } else {
                    holder.timeText.setText("-");
                }

                //Status
                if (status.equalsIgnoreCase("A")) { //Approved
                    // A is approved, P pending and R rejected. Pending rows also hide the check-in
                    // layout, so a pending visitor cannot be checked in from the list.
                    statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                } else if (status.equalsIgnoreCase("P")) { //Pending
                    statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                    holder.checkInLayout.setVisibility(View.GONE);
                } else if (status.equalsIgnoreCase("R")) { //Rejected
                    statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                }

                //Bitmap for Status Icon
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                // Draws a filled circle with centre (50, 50) and radius 50 on a 100 x 100 bitmap,
                // filling the whole square. The color text goes back to an int unchanged: a color
                // 0xFF00FF00 is stored as "-16711936", and parseInt returns the same int.
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Integer.parseInt(statusColor));
                canvas.drawCircle(50, 50, 50, paint);

                holder.statusIcon.setImageBitmap(bitmap);

            } catch (Exception e1) {
                // Any failure while binding is logged and the partly bound row is still returned,
                // so one bad row does not stop the list.
                Log.e("Pre-RegisterVisitor", "Error :" + e1.getMessage());
            }

            return vi;
        }

        /**
         * The data list is kept by reference and cast to ArrayList of HashMap, so callers must
         * pass that exact type.
         */
        private VisitorListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            ImageLoader.getInstance();
            progressBars = new ArrayList<>();
            this.context = context;
            visitors = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

    }

    /**
     * Like the other dialogs, it takes over the shared dialog field, so a later dismiss on that
     * field affects this one.
     */
    public void showPhotoMissingDialog() {
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);
        android.widget.Button btn_ok = (android.widget.Button) dailogView.findViewById(R.id.btn_ok);
        TextView tv_format = (TextView) dailogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dailogView.findViewById(R.id.img_icon);

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_format.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btn_ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Success message for a finished check-in. OK reloads the list through refreshVisitorList
     * before closing.
     */
    public void showBleMessageDialog(String msg) {
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);
        final android.widget.Button btn_ok = (android.widget.Button) dailogView.findViewById(R.id.btn_ok);
        TextView tv_format = (TextView) dailogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dailogView.findViewById(R.id.img_icon);

        try {
            img_icon.setImageResource(R.drawable.icn_select_green);
            tv_format.setText(msg);
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.show();

        btn_ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                refreshVisitorList();
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown from PassLoadTask when its result handling throws. OK closes the dialog and adds
     * UpdateDetailsFragment over this hidden fragment, passing FRAGMENT_FROM so that screen knows
     * where it came from.
     */
    public void showSuccessDialog(String msg){
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);
        ImageView imageView = (ImageView) dailogView.findViewById(R.id.img_photo);
        Button btn_ok = (Button) dailogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dailogView.findViewById(R.id.tv_msg);
        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);

        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_alert));
        successDialog = builder.create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        successDialog.show();
        tv_msg.setText(msg);

        btn_ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                successDialog.dismiss();

                Fragment frg = new UpdateDetailsFragment();


                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle b = new Bundle();
                b.putString("FRAGMENT_FROM", "Pre-RegisterVisitor");
                frg.setArguments(b);
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(VisitorPreRegisterFragment.this);
                ft.add(R.id.frame_container, frg);
                ft.addToBackStack("Pre-RegisterVisitor");
                ft.commit();
            }
        });
    }

    /**
     * Sends one check-in to the service with the typed or selected pass code as sReference, then
     * decides whether hardware has to be driven. Like the other tasks it fills the shared
     * apiRequest and writes responseMap and requestSuccess.
     */
    private class CheckInTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient wsc = new WebServiceClient();

        private final String action;
        private final String token;
        private final String visitorRecordId;
        private final String reference;
        private final String visitorToken;
        private final String visitorNameArg;

        CheckInTask(String iAction, String iToken, String iVisitorRecordID, String iReference, String iVisitorToken, String iVisitorName) {
            action = iAction;
            token = iToken;
            visitorRecordId = iVisitorRecordID;
            reference = iReference;
            visitorToken = iVisitorToken;
            visitorNameArg = iVisitorName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The modal progress dialog stays up during the request and is dismissed in
            // onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iVisitorId", visitorRecordId);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("sVisitorToken", visitorToken);

            responseMap = wsc.send(apiRequest);
            // The response must carry a success key; parseBoolean gives true only for the text
            // "true" in any case.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            // With no linked hardware only the checked-in message is shown. Otherwise the list
            // reloads, the visitor's name is kept for later messages, and processCheckIns starts
            // the gate or lock steps.
            if (pendingCheckIns.size() == 0) {
                checkedInMessage = getResources().getString(R.string.txt_visitor_checked_in);
                checkedInMessage = checkedInMessage.replace("[visitor_name]", visitorNameArg);
                showBleMessageDialog(checkedInMessage);
            } else {
                lastId = 0;
                visitorItems.clear();
                refreshVisitorList();
                pendingVisitorName = visitorNameArg;
                processCheckIns();
            }
        }
    }

    /**
     * Fetches the company's visitor passes into visitorPasses and sets hasPasses, which
     * showPassDialog uses to choose the spinner over the text field.
     */
    private class PassLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient wsc = new WebServiceClient();

        private final String action;
        private final String token;

        PassLoadTask(String iAction, String iToken) {
            action = iAction;
            token = iToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);

            responseMap = wsc.send(apiRequest);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            // Each pass becomes a map with id, visitorPass and parkingLot. getString throws
            // JSONException when a key is missing, which ends the loop but keeps the passes
            // already added.
            if (requestSuccess) {
                try {
                    jsonItems = new JSONArray(responseMap.get("data").toString());
                    for (int i = 0; i < jsonItems.length(); i++) {

                        final JSONObject jsonData = jsonItems.getJSONObject(i);
                        passId = jsonData.getString("id");
                        passCode = jsonData.getString("visitorPass");
                        passParkingLot = jsonData.getString("parkingLot");

                        passMap = new HashMap<>();
                        passMap.put("id", passId);
                        passMap.put("visitorPass", passCode);
                        passMap.put("parkingLot", passParkingLot);
                        visitorPasses.add(passMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegisterVisitor", "Fail to catch json data. ");
                }
            } else if (String.valueOf(responseMap.get("error")).equals("No visitor pass")) {
                // This error text means the passes are used up, as opposed to a general failure;
                // it is the only failure that clears hasPasses.
                Log.d("Pre-RegisterVisitor", "Visitor pass used up");
            } else {
                Log.e("Pre-RegisterVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes any progress dialog still left open by the page load that triggered this
            // task.
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                Log.d("Pre-RegisterVisitor", "status: " + requestSuccess);
                try {
                    if (requestSuccess) {
                        hasPasses = true;
                    } else {
                        if (String.valueOf(responseMap.get("error")).equals("No visitor pass")) {
                            hasPasses = false;
                        }
                    }
                } catch (Exception e) {
                    // Reached when the result handling throws, for example when requestSuccess was
                    // never set; it shows the update-required dialog and a toast.
                    showSuccessDialog(getResources().getString(R.string.txt_update_required));
                    Toast.makeText(getActivity(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fetches one page of visitors and appends it to visitorItems. A request with offset 0
     * rebuilds the adapter and item click handler and then loads passes; a later offset only
     * notifies the adapter. A failure switches the screen to the empty state when nothing has been
     * loaded.
     */
    private class VisitorPageTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient wsc = new WebServiceClient();

        private final String action;
        private final String token;
        private final String listType;
        private final String keyword;
        /**
         * This field hides the fragment's lastId. It keeps the offset this request was sent with,
         * which onPostExecute uses after the fragment's copy has been reset.
         */
        private final int lastId;
        private final int pageLimit;
        private final String loadMode;

        VisitorPageTask(String iAction, String iToken, String iListType, String iKeyword, int iLastId, int iLimit, String iLoadMode) {
            action = iAction;
            token = iToken;
            listType = iListType;
            keyword = iKeyword;
            lastId = iLastId;
            pageLimit = iLimit;
            loadMode = iLoadMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // "first" uses the inline indicator and every other mode the modal progress dialog;
            // onPostExecute closes the matching one.
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sType", listType);
            apiRequest.putString("sKeyword", keyword);
            apiRequest.putInt("iLastId", lastId);
            apiRequest.putInt("iLimit", pageLimit);

            responseMap = wsc.send(apiRequest);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            Log.d("doInBackground: is what", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    // totalLoaded grows by the page size before parsing, e.g. 20 rows raise it
                    // from 20 to 40. A row with a missing key throws JSONException and stops the
                    // loop, keeping the rows parsed before it.
                    jsonItems = new JSONArray(responseMap.get("data").toString());
                    totalLoaded += jsonItems.length();

                    for (int i = 0; i < jsonItems.length(); i++) {

                        final JSONObject jsonData = jsonItems.getJSONObject(i);
                        // These fields are overwritten on each row, so after the loop they hold
                        // the last row's values; the failure and unlock dialogs read visitorStatus
                        // and visitorName from here.
                        visitorId = jsonData.getString("id");
                        visitorName = jsonData.getString("name");
                        visitorGender = jsonData.getString("gender");
                        visitorPhoto = jsonData.getString("photo");
                        identityPhoto = jsonData.getString("identityPhoto");
                        visitorStatus = jsonData.getString("status");
                        identityType = jsonData.getString("identityType");
                        identityNo = jsonData.getString("identityNo");
                        vehicleType = jsonData.getString("vehicleType");
                        vehicleNo = jsonData.getString("vehicleNo");
                        visitTime = jsonData.getString("visitTime");
                        checkInTime = jsonData.getString("checkIn");
                        checkOutTime = jsonData.getString("checkOut");
                        visitorPass = jsonData.getString("visitorPass");
                        visitToken = jsonData.getString("visitToken");

                        HashMap<String, Object> tmJsonData = new HashMap<String, Object>();
                        tmJsonData.put("visitorID", visitorId);
                        // The row map keeps the record id under "visitorID" and the identity
                        // number under "id"; getView and the item click handler depend on these
                        // keys.
                        tmJsonData.put("id", identityNo);
                        tmJsonData.put("name", visitorName);
                        tmJsonData.put("status", visitorStatus);
                        tmJsonData.put("visitTime", visitTime);
                        tmJsonData.put("gender", visitorGender);
                        tmJsonData.put("photo", visitorPhoto);
                        tmJsonData.put("vehicleNo", vehicleNo);
                        tmJsonData.put("visitorPass", visitorPass);
                        tmJsonData.put("visitToken",visitToken);
                        tmJsonData.put("identityPhoto",identityPhoto);
                        visitorItems.add(tmJsonData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Pre-RegisterVisitor", "Fail to catch json data. ");
                }
            } else {
                Log.e("Pre-RegisterVisitor", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Closes the indicator or dialog opened in onPreExecute for the six known roles; for
            // any other role neither is closed here.
            switch (userType) {
                case "OWNER":
                case "COMMITTEE":
                case "STAFF":
                    if (loadMode.equalsIgnoreCase("first")) {
                        CommonUtilities.stopLoadingIndicator(loadingIndicator);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                    }
                    break;
                case "SECADMIN":
                case "SECGUARD":
                case "SECGUARDHS":
                    if (localDataStore.getAvailablePass().equals("N") && lastId == 0) { // no pass use up
                        if (loadMode.equalsIgnoreCase("first")) {
                            CommonUtilities.stopLoadingIndicator(loadingIndicator);
                        } else {
                            CommonUtilities.dismissProgressDialog();
                        }
                    } else {
                        if (loadMode.equalsIgnoreCase("first")) {
                            CommonUtilities.stopLoadingIndicator(loadingIndicator);
                        } else {
                            CommonUtilities.dismissProgressDialog();
                        }
                    }
                    break;
            }

            // After detach the views and getActivity are gone, so all screen updates are skipped.
            if (isAdded()) {
                if (requestSuccess) {
                    // The fragment's offset is reset on every success, while this task's own
                    // lastId decides the branch below. A scroll request sent with 20 takes the
                    // notify branch even though the field is now 0.
                    VisitorPreRegisterFragment.this.lastId = 0;
                    listContainer.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    if (lastId == 0) {
                        try {
                            if (getActivity() != null) {
                                // The adapter is rebuilt around visitorItems for every offset-0
                                // result, so filter changes, searches and refreshes all show from
                                // the first row.
                                visitorAdapter = new VisitorListAdapter(getActivity(), visitorItems, R.layout.list_item_visitor, new String[]{}, new int[]{});
                                visitorListView.setAdapter(visitorAdapter);
                                visitorListView.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();
                                visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                        // The flag is cleared before navigating, so further taps
                                        // are ignored while it stays false.
                                        if (CommonUtilities.isAdvertisementReady == true) {

                                            CommonUtilities.isAdvertisementReady = false;

                                            try {
                                                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                                                HashMap<String, Object> itemData = (HashMap<String, Object>) visitorAdapter.getItem(i);
                                                String id = (String) itemData.get("visitorID");
                                                pendingFragment = new VisitorProfileFragment();

                                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                                Bundle b = new Bundle();
                                                // The profile receives the record id under "ID" and
                                                // the caller tag "CheckInVisitor".
                                                b.putString("ID", id);
                                                b.putString("caller", "CheckInVisitor");
                                                pendingFragment.setArguments(b);

                                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                                fragmentTransaction.add(R.id.frame_container, pendingFragment);
                                                fragmentTransaction.hide(VisitorPreRegisterFragment.this);
                                                fragmentTransaction.addToBackStack("VisitorProfileFragment");
                                                fragmentTransaction.commit();
                                            } catch (Exception e) {
                                                Log.d("Pre-RegisterVisitor", e.getMessage());
                                            }

                                        } else {
                                            Log.d("Sam", "flag disable");
                                        }

                                    }
                                });
                                // Passes are loaded once per first page, so the pass dialog opened
                                // afterwards uses the current pass list.
                                loadVisitorPasses();
                            }
                        } catch (Exception e) {
                            Log.e("Pre-RegisterVisitor", "Error :" + e.getMessage());
                        }

                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    // loadingMore is cleared only here, on a successful response.
                    loadingMore = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    // totalLoaded == 0 means nothing has loaded since the last reset, so the empty
                    // layout shows the search or default message. With rows already loaded, a
                    // failed page hides the list behind the empty layout unless the page limit was
                    // 1.
                    if (totalLoaded == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        listContainer.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        if (searchByKeyword) {
                            emptyText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            emptyText.setText(getResources().getString(R.string.txt_no_pre_reg));
                        }

                    } else {
                        if (pageLimit == 1) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            listContainer.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            refreshLayout.setVisibility(View.GONE);
                            listContainer.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty-state message view, bound in bindViews and changed by VisitorPageTask for search or
     * default results.
     */
    private TextView emptyText;

    /**
     * Full reset reload: clears the rows, the offset and totalLoaded, empties the search box and
     * requests the first "PRE_VISIT" page in "refresh" mode.
     */
    private void refreshVisitorList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean resultAvailable = CommonUtilities.isDeviceCheckPassed();
            if (resultAvailable != false) {
                refreshLayout.setRefreshing(true);

                visitorItems.clear();
                lastId = 0;
                totalLoaded = 0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO));

                // Call the task to load data
                VisitorPageTask task = new VisitorPageTask(visitorListAction, token, "PRE_VISIT", "", lastId, 20, "refresh");
                task.execute();

                // update the state
                CommonUtilities.isLoggedInFlag = false;

                // The swipe spinner is stopped right after the task is queued; the modal progress
                // dialog from onPreExecute shows the load instead.
                refreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);

                refreshLayout.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);

            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Run through UiHandler's -6688 message when opening the lock fails; it replaces any open
     * dialog with the connection-failed dialog.
     */
    public void onOpenDoorFailed() {
        Log.d("Pre-RegisterVisitor", "open door failed");

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        showConnectionFailedDialog();
    }

    /**
     * Searches by the typed text, which may be empty, after clearing the rows, the offset and
     * totalLoaded, so the result replaces the list. It marks the screen as searching for the
     * empty-state text.
     */
    public void searchVisitors() {
        searchByKeyword = true;

        String keyword = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean resultAvailable = CommonUtilities.isDeviceCheckPassed();
            if (resultAvailable != false) {

                visitorItems.clear();
                lastId = 0;
                totalLoaded = 0;

                // Call the task to load data
                VisitorPageTask task = new VisitorPageTask(visitorListAction, token, "PRE_VISIT", keyword, lastId, 20, "search");
                task.execute();

                // update the state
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
     * Does not clear visitorItems, so callers that want a fresh list clear it first; the scroll
     * listener relies on this to add pages.
     */
    public void loadVisitorPage(String action, String token, String type, String keyword, int lastId, int limit, String loadMode) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean resultAvailable = CommonUtilities.isDeviceCheckPassed();
            if (resultAvailable != false) {
                VisitorPageTask task = new VisitorPageTask(action, token, type, keyword, lastId, limit, loadMode);
                task.execute();

                // update the state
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
     * On success it posts 6688 (UiHandler has no case for it) and schedules 8787 five seconds
     * later to disconnect the lock. It then closes the current dialog, which must exist, and
     * reopens the unlock dialog. Failure posts -6688, which leads to onOpenDoorFailed.
     */
    private void onBleConnectResult(boolean result) {
        if (result) {
            uiHandler.obtainMessage(6688).sendToTarget();

            Message msg = uiHandler.obtainMessage(8787);
            uiHandler.sendMessageDelayed(msg, 5 * 1000);
            dialog.dismiss();

            showUnlockDialog(visitorStatus, visitorName);
        } else {
            uiHandler.obtainMessage(-6688).sendToTarget();
        }
    }

    /**
     * Static with a weak reference, so queued or delayed messages do not keep the fragment
     * reachable; messages that arrive after it is collected are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<VisitorPreRegisterFragment> owner;

        UiHandler(VisitorPreRegisterFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VisitorPreRegisterFragment fragment = owner.get();
            if (fragment != null) {
                switch (msg.what) {
                    case -6688:
                        fragment.onOpenDoorFailed();
                        break;
                    case 8787:
                        // The delayed disconnect runs only if a lock was chosen and the controller
                        // still reports a connection.
                        if (currentDevice != null && fragment.lockController.isConnected()) {
                            fragment.lockController.disconnect(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Starting posts the timeout Runnable first and then begins the scan; stopping ends a running
     * scan only while the adapter is on. On each timeout with the scan still running: retries 0
     * and 1 restart it with 1000 ms more (5000, 6000, then 7000 ms), and with 2 retries it gives
     * up, cleans up and shows the gate-not-found dialog.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A match or a cancel clears scanning first, so a timeout that fires
                    // afterwards does nothing.
                    if (scanning) {
                        if (retryCount < 2) {
                            retryCount++;
                            scanTimeoutMs += 1000;
                            Log.d("Pre-RegisterVisitor", "retry search count: " + retryCount);

                            if (!scanCancelled) {
                                setScanning(false);
                            }

                            // Restarting calls setScanning(true) again, which posts a new Runnable
                            // with the larger timeout; the one running now has finished.
                            setScanning(true);
                        } else {
                            if (!scanCancelled) {
                                setScanning(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            cancelHangTimer();

                            resetScanState();

                            if (gattReceiverRegistered) {
                                Log.d("Pre-RegisterVisitor", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("Pre-RegisterVisitor", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            // show gate not found dialog box
                            showScanStatusDialog("GATE_NOT_FOUND", macAddress);
                        }
                    }
                }
            }, scanTimeoutMs);
            scanning = true;
            // Below API 21 the legacy adapter scan is used; from 21 the filtered scanner runs, and
            // it is skipped when getBluetoothLeScanner returned null.
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(legacyScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            if (scanning) {
                Log.d("Pre-RegisterVisitor", "stop scanning");
                scanning = false;
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 21) {
                        bluetoothAdapter.stopLeScan(legacyScanCallback);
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
     * Asks for the pass code when checking in the given visitor: a 5-character uppercase text
     * field, or a spinner of loaded passes. The check-in button starts CheckInTask with the chosen
     * code, this visitor's record id and visit token.
     */
    public void showPassDialog(String iVisitorId, String iVisitorToken, String iVisitorName) {

        final String visitorRecordId = iVisitorId;
        final String visitorToken = iVisitorToken;
        final String visitorName = iVisitorName;

        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);

        ImageButton img_exist = (ImageButton) dailogView.findViewById(R.id.img_exit2);
        final EditText edt_txt_pass = (EditText) dailogView.findViewById(R.id.edt_txt_dialog);
        final InputFilter filter = new InputFilter.AllCaps();
        // AllCaps turns each typed letter to upper case, then LengthFilter keeps at most 5
        // characters.
        edt_txt_pass.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(5)});

        Button btn_pass = (Button) dailogView.findViewById(R.id.btn_check_in1);
        Button btn_pass_cancel = (Button) dailogView.findViewById(R.id.btn_check_in_cancel);
        LinearLayout linearLayout = (LinearLayout) dailogView.findViewById(R.id.ll_visitor_pass);
        Spinner spinner = (Spinner) dailogView.findViewById(R.id.spin_dialog);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.show();

        img_exist.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        try {
            // The spinner replaces the text field only when the pass setting is "Y", passes have
            // loaded and the last pass request succeeded.
            if (localDataStore.getAvailablePass().equals("Y") && !visitorPasses.isEmpty() && hasPasses) {
                edt_txt_pass.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                populatePassSpinner(spinner);
            }
            edt_txt_pass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        edt_txt_pass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        btn_pass.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The rows and offset are cleared before the task runs, and CheckInTask reloads
                // the list when hardware steps follow.
                dialog.dismiss();

                visitorItems.clear();
                lastId = 0;

                String visitorPasscode = "";
                // Uses the typed text unless the setting is "Y" and passes are loaded, in which
                // case it uses the spinner choice; selectedPass is "" while the placeholder is
                // selected.
                if (!localDataStore.getAvailablePass().equals("Y") || visitorPasses.isEmpty()) {
                    visitorPasscode = edt_txt_pass.getText().toString(); // uppercase input
                } else {
                    visitorPasscode = selectedPass;
                }

                new CheckInTask(checkInAction, token, visitorRecordId, visitorPasscode, visitorToken, visitorName).execute();
                dialog.dismiss();
            }
        });

        btn_pass_cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
    }

    private void populatePassSpinner(Spinner spinner) {

        // Builds spinner entries from the loaded passes with a placeholder first, e.g. passes [P1,
        // P2] become [placeholder, P1, P2], and picking position 2 reads visitorPasses index 1.
        // Nothing is built when no passes are loaded.
        if (visitorPasses != null && !visitorPasses.isEmpty()) {
            passSpinnerItems = new String[visitorPasses.size() + 1];
            passSpinnerItems[0] = getActivity().getResources().getString(R.string.txt_please_select);
            for (int i = 0; i < visitorPasses.size(); i++) {
                String passEntry = (String) visitorPasses.get(i).get("visitorPass");
                passSpinnerItems[i + 1] = passEntry;
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i != 0) {
                        selectedPassId = String.valueOf(visitorPasses.get(i - 1).get("id"));
                        selectedPass = String.valueOf(visitorPasses.get(i - 1).get("visitorPass"));
                        Log.d("Pre-RegisterVisitor", "onPassSelected: " + selectedPassId);
                    } else {
                        selectedPass = "";
                        selectedPassId = "";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, passSpinnerItems) {
                @Override
                public View getDropDownView(int postion, View view, ViewGroup group) {
                    // Passing null instead of the recycled view makes each drop-down row inflate
                    // fresh.
                    return super.getDropDownView(postion, null, group);
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(adapter);
        }
    }

    private void startBleSearch() {
        // Sets up one gate search. The order matters: a fresh timeout handler, then the callback
        // and filter (which need macAddress), then the flags, the searching dialog, the 24-second
        // hang timer and finally the scan.
        scanHandler = new Handler();
        List<BluetoothDevice> devices = new ArrayList<>();

        if (Build.VERSION.SDK_INT < 21) {
            devices = new ArrayList<>();
        } else {
            devices = new ArrayList<>();
        }

        createScanCallback();

        initBleScanner();

        // A new search clears any earlier cancel, so failures of this attempt show their dialogs
        // again.
        scanCancelled = false;

        scanning = true;

        // show gate searching dialog box
        showScanStatusDialog("SEARCHING_GATE", macAddress);

        startHangTimer();

        // begin scan
        setScanning(true);
    }

    /**
     * Picks a lock from the devices already found, matching the display name against address first
     * and then visitorNumber; when neither matches it scans. With a match it reuses a connection
     * to the same address, or disconnects another device before unlocking by model.
     */
    private void checkInOrUnlock(String address, final String visitorNumber, String mac, String pin) {
        // attempt 1: check if there is the same address device found.
        boolean same = false;
        for (ZkBluetoothDevice dev : deviceList.getDevices()) {
            if (dev.getDisplayName().equals(address)) {
                same = true;
                currentDevice = dev;
                break;
            }
        }
        // attempt 2: check if there is any device share same serial number.
        if (!same) {
            for (ZkBluetoothDevice dev : deviceList.getDevices()) {
                if (dev.getDisplayName().equals(visitorNumber)) {
                    same = true;
                    currentDevice = dev;
                    break;
                }
            }
        }
        if (!same) {
            searchAndCheckIn(address, visitorNumber, mac, pin);
        } else {
            // deviceName becomes the chosen device's address, which is compared with the
            // controller's connected device below.
            deviceName = currentDevice.getAddress();
            currentDevice.getDisplayName();
            currentDevice.getDeviceType();
            if (lockController.isConnected()) {
                // Already connected to this device, so pairing and the access tasks are skipped
                // and it goes straight to opening.
                if (deviceName.equals(lockController.getConnectedDevice().getAddress())) {
                    verifyAndUnlock();
                } else {
                    // disconnect the previous connect
                    lockController.disconnect(true);
                    unlockByModel(mac, pin);
                }
            } else {
                unlockByModel(mac, pin);
            }
        }
    }

    private void unlockByModel(String mac, String pin) {
        // Does nothing while the controller still reports a connected device.
        if (lockController.getConnectedDevice() != null) {
            return;
        }
        // The connecting flag stays set until onAccessResult clears it when the chosen path
        // finishes.
        lockController.setConnecting(true);
        // MA300 runs the network open task, IX8 the blacklist task, BIO_SWITCH a password connect
        // through BioSwitchHelper, and every other type pairs and connects with the pin.
        switch (currentDevice.getDeviceType()) {
            case MA300:
                checkInViaNetwork(pin);
                break;
            case IX8:
                unlockAndRefresh();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connectWithPassword(getActivity(), currentDevice, pin, bioCallback);
                break;
            default:
                pairAndConnect(mac, pin, currentDevice);
                break;
        }
    }

    private ConnectionListener bioCallback = new ConnectionListener() {
        @Override
        public void onResult(boolean result) {
            // Results from the bio-switch connect go through the same onAccessResult step as the
            // task-based paths.
            onAccessResult(result);
            if (result && lockController.getConnectedDevice() != null) {
                lockController.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    private void checkInWithDevice(String address, final String visitorNumber, String mac, String pin) {
        // With devices already listed it tries to match them first; with none it goes straight to
        // a scan.
        if (deviceList.getCount() != 0) {
            checkInOrUnlock(address, visitorNumber, mac, pin);
        } else {
            // search then unlock the door
            searchAndCheckIn(address, visitorNumber, mac, pin);
        }
    }

    /**
     * Scans for the lock by its service UUID after clearing earlier results. The first device
     * whose display name equals address is recorded, added to the list and passed to
     * checkInOrUnlock, which then finds it by its first match rule. The scan stops after that.
     */
    private void searchAndCheckIn(final String address, final String visitorNumber, String mac, String pin) {
        if (lockController.isBluetoothEnabled()) {
            scanCancelled = false;

            showScanStatusDialog("SEARCHING", visitorNumber);

            deviceList.clear();

            lockController.startScan(true, Uuids.serviceUuid, new BleManager.ScanListener() {
                @Override
                public void onDeviceFound(ZkBluetoothDevice device) {
                    // From API 21 the device's name source is set before its display name is
                    // compared.
                    if (Build.VERSION.SDK_INT >= 21) {
                        device.setNameSource(1);
                    }
                    if (device.getDisplayName().equals(address)) {
                        deviceMatched = true;
                        currentDevice = device;
                        deviceName = device.getAddress();
                        deviceSerialNo = currentDevice.getDisplayName();
                        deviceModel = currentDevice.getDeviceType();
                        deviceList.addDevice(currentDevice);

                        // Both branches run the same check-in; the connected branch first drops
                        // the current link so unlockByModel is not stopped by it.
                        if (lockController.isConnected()) {
                            lockController.disconnect(true);
                            // try with the type of devices
                            checkInOrUnlock(address, visitorNumber, mac, pin);
                        } else {
                            // try with the type of devices
                            checkInOrUnlock(address, visitorNumber, mac, pin);
                        }
                        lockController.stopScanWithListener();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("Pre-RegisterVisitor", "scan stop");

                    // Posts -10 when the scan ends; UiHandler has no case for it.
                    uiHandler.obtainMessage(-10).sendToTarget();

                    if(scanCancelled) {
                        Log.d("Pre-RegisterVisitor", "cancel searching");
                    } else {
                        if (isAdded()) {
                            // Not-found is shown only when the scan added no device, the user did
                            // not cancel and the fragment is still added.
                            if (deviceList.getCount() == 0) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // show door not found dialog box
                                showScanStatusDialog("DOOR_NOT_FOUND", visitorNumber);
                            }
                        }
                    }
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    private void startCheckIn(String address, final String visitorNumber, String mac, String pin) {
        // A new controller and device list are made on each check-in, and lockListener is
        // registered on that controller.
        lockController = (BleManager) ComponentFactory.create(getActivity(), 40);
        lockController.addConnectStateListener(lockListener);
        deviceList = new DeviceListAdapter(getActivity());

        if (lockController.isBluetoothEnabled()) {
            checkInWithDevice(address, visitorNumber, mac, pin);
        } else {
            showConnectionFailedDialog();
        }
    }

    private void pairAndConnect(String macAddress, String pin, ZkBluetoothDevice btDevice) {
        final ZkBluetoothDevice btDevicePri = btDevice;

        // Connects to the chosen device with the stored pin; success or failure of the task goes
        // through onAccessResult.
        ConnectTask task = new ConnectTask(getActivity(), btDevicePri, macAddress, pin, false, false) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onAccessResult(result);
            }

            @Override
            protected void onFailed(ZkBluetoothDevice device, int reason, int pairingFailed) {
                super.onFailed(device, reason, pairingFailed);
                // The reason is compared with the pairingFailed argument: a match means pairing
                // failed and only a toast is shown, while any other reason is a connect failure
                // that also reopens the unlock dialog for a retry.
                if (reason == pairingFailed) {
                    Log.d("Pre-RegisterVisitor", "pairing fail");

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("Pre-RegisterVisitor", "connect fail");

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showUnlockDialog(visitorStatus, visitorName);
                }
            }
        };
        task.execute();
    }

    /**
     * One dialog for the lock and gate search states: SEARCHING, DOOR_NOT_FOUND, DENIED,
     * SEARCHING_GATE and GATE_NOT_FOUND, with visitorNumber replacing the door or gate name in the
     * not-found texts. An unknown status keeps the layout's defaults. Every button press ends by
     * reopening the unlock dialog.
     */
    private void showScanStatusDialog(String status, String visitorNumber) {
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dailogView.findViewById(R.id.img_icon);
        final android.widget.Button btn_ok = (android.widget.Button) dailogView.findViewById(R.id.btn_ok);
        TextView tv_format = (TextView) dailogView.findViewById(R.id.tv_msg);

        btn_ok.setAllCaps(false);

        try {
            if (status.equalsIgnoreCase("SEARCHING")) {
                img_icon.setImageResource(R.drawable.icn_more_door_access);
                tv_format.setText(getResources().getString(R.string.txt_searching_for_door));
                btn_ok.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                img_icon.setImageResource(R.drawable.icon_alert);
                String string_format = getResources().getString(R.string.txt_door_not_found);
                String door_name = string_format.replace("[door_name]", visitorNumber);
                tv_format.setText(door_name);
                btn_ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (status.equalsIgnoreCase("DENIED")) {
                img_icon.setImageResource(R.drawable.icon_alert);
                tv_format.setText(getResources().getString(R.string.txt_access_denied));
                btn_ok.setText(getResources().getString(R.string.txt_action_back));
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                img_icon.setImageResource(R.drawable.icn_more_door_access);
                tv_format.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btn_ok.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                img_icon.setImageResource(R.drawable.icon_alert);
                String string_format = getResources().getString(R.string.txt_barrier_gate_not_found);
                String door_name = string_format.replace("[gate_name]", visitorNumber);
                tv_format.setText(door_name);
                btn_ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.show();

        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Cancelling a lock search marks it cancelled before stopping, so the
                // scan-finished callback only logs instead of showing not-found.
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if(lockController != null) {
                        Log.d("Pre-RegisterVisitor", "stop scan");

                        scanCancelled = true;
                        lockController.stopScanWithListener();

                        if (lockController.isConnected()) {
                            lockController.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d("Pre-RegisterVisitor", "stop scan");

                    cancelHangTimer();

                    // Only a link that reached CONNECTED is disconnected and released here; before
                    // that, the scan stop below and the hang timer reset end the attempt.
                    if(gattConnected) {
                        liftService.disconnect();

                        if (gattReceiverRegistered) {
                            Log.d("Pre-RegisterVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("Pre-RegisterVisitor", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if(connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }

                    // The cancel flag is set before the scan stops, so a scan failure or timeout
                    // arriving afterwards shows no not-found dialog.
                    scanCancelled = true;
                    setScanning(false);

                    resetScanState();
                } else if(status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // The gate was not found, so only the hang timer and retry budget need
                    // resetting; the scan and bindings were already cleaned up.
                    cancelHangTimer();

                    resetScanState();
                }

                showUnlockDialog(visitorStatus, visitorName);
            }
        });
    }

    /**
     * Shows the visitor's check-in result with an unlock button labelled for a gate or a lock
     * reader. A visitor with status A gets the checked-in message, R gets the decline message, and
     * any other status an empty one. unlockType must be set first, or the null check throws and
     * the catch leaves the labels and message at their layout defaults.
     */
    public void showUnlockDialog(String status, String name) {
        View dailogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dailogView);
        builder.setCancelable(false);

        LinearLayout layout_root = (LinearLayout) dailogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dailogView.findViewById(R.id.img_icon);
        Button btn_close = (Button) dailogView.findViewById(R.id.btn_negative);
        Button btn_unl = (Button) dailogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) dailogView.findViewById(R.id.tv_msg);

        try {
            if (unlockType.equals("DOOR")) {
                btn_unl.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else {
                btn_unl.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            btn_close.setText(getResources().getString(R.string.txt_close));
            String msg = "";
            if (status.equals("A")) {//Approve
                msg = getResources().getString(R.string.txt_visitor_checked_in);
                msg = msg.replace("[visitor_name]", name);
                img_icon.setImageResource(R.drawable.dialog_icon_thick);
            } else if (status.equals("R")) {
                msg = getResources().getString(R.string.txt_decline_add_walkin);
                img_icon.setImageResource(R.drawable.icn_error);
            }
            tv_msg.setText(msg);
        } catch (Exception e) {
            Log.e("Pre-RegisterVisitor", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        btn_unl.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Both flags stay true from connectToGate until teardown, including the one second
                // after the unlock command, so a second attempt cannot start on a link that is
                // still held.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    // A retry runs processCheckIns again over every stored hardware entry, not
                    // just the one that failed.
                    processCheckIns();
                }
            }
        });

        btn_close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
