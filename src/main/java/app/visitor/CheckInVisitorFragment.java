/*
 * Lists checked-in visitors, checks a chosen visitor out on the server, and then opens the linked
 * barrier gate or door lock over Bluetooth. VisitorLoadTask fetches pages of 20 rows into
 * visitorItems, which VisitorListAdapter draws; the first load, swipe refresh, search, scrolling
 * and dialog buttons all reload through that same task. A confirmed check-out runs CheckOutTask,
 * and on success checkOutHardware walks hardwareList. BLE2 entries go through a timed LE scan, a
 * bound BLELiftService and a GATT broadcast receiver, which write an encoded unlock command; other
 * entries go through BleManager and an open task chosen by device type. The shared dialog field,
 * the gattRegistered and serviceBound flags, and the hang, connect and scan-retry timers tie these
 * asynchronous steps together, and the timeout, success and stop paths each release the receiver
 * and the service binding when their flags say they are held.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import app.visitor.favourite.VisitorProfileFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.DeviceListAdapter;
import app.device.BleManager;
import app.device.BlacklistTask;
import app.device.BioSwitchHelper;
import app.device.ConnectTask;
import app.device.ConnectionListener;
import app.device.DeviceDispatcher;
import app.device.DeviceType;
import app.device.Ma300OpenTask;
import app.device.Uuids;
import app.device.ZkBluetoothDevice;
import app.admin.booking.AdminMenuFragment;
import app.admin.booking.CommitteeHomeBottomMenuFragment;
import app.visitor.walkin.MoreGuardMenuFragment;
import app.visitor.walkin.SecurityHomeBottomMenuFragment;
import app.visitor.walkin.WalkInRegistrationFragment;
import app.component.ComponentFactory;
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

/**
 * Most working state lives in fields rather than parameters, because task callbacks, timers, scan
 * callbacks and dialog buttons run at different moments and read what earlier steps left behind.
 * Before reordering calls, check which fields each path reads.
 */
public class CheckInVisitorFragment extends Fragment {
    /**
     * Static, so every instance shares it and it outlives this fragment. onCreateView hides the
     * back button only when it equals MoreGuardMenuFragment, ignoring case.
     */
    public static String fragmentFrom = "";
    /**
     * Static lock chosen for unlocking. searchDoor and findDeviceAndConnect set it, the
     * device-type open tasks read it, and the static GateMessageHandler reads it directly because
     * it holds no fragment fields of its own.
     */
    public static ZkBluetoothDevice selectedDevice;

    TextView noEventText;
    ImageView noDataImage;
    LinearLayout noEventLayout;
    private SessionManager session;
    SwipeRefreshLayout swipeRefreshLayout;
    private AVLoadingIndicatorView loadingIndicator;
    CoordinatorLayout listContainer;
    private FloatingActionButton walkInButton;
    /**
     * The single dialog on screen. Every show method overwrites this reference, so callers dismiss
     * the current one first; otherwise it stays up with nothing left pointing at it.
     * checkOutHardware calls isShowing on it without a null check, so a dialog must already exist
     * when that method runs.
     */
    private AlertDialog dialog;
    /**
     * Values sent as sAction: the first for list loads, the second for check-out requests.
     */
    String listAction = "getNeighbourhoodVisitors";
    String checkOutAction = "checkOutVisitor2";
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String condoId = "";
    private String errorMessage, visitorId, displayName, visitorStatus, visitTime, visitorGender, visitorPhoto,
            identityPhoto, visitStatus, identityType, identityNo, vehicleType, vehicleNo, checkInTime, checkOutTime,
            checkedInDuration, visitPass, visitToken, visitorName, lockType;
    Fragment nextFragment = null;
    /**
     * lastId is the offset sent as iLastId and grows by 20 for each scrolled page; loadedCount
     * totals the rows received since the last reset; checkoutRetries counts invalid-token failures
     * in a row; pendingPosition is the row whose check-out is retried after a reload.
     */
    int lastId = 0, loadedCount = 0, checkoutRetries = 0, pendingPosition;
    /**
     * loadingMore blocks further scroll loads until a successful page arrives. retryPending tells
     * the next first-page load to re-run the pending check-out and to skip its own progress
     * dialog.
     */
    Boolean loadingMore = false, retryPending = false;
    /**
     * Holds the data array of the most recent page only.
     */
    JSONArray visitorsJson;
    private EditText searchInput;
    private ListView visitorList;
    /**
     * Backing list for the adapter. The adapter keeps this same list, so rows appended by later
     * pages show after notifyDataSetChanged. Every reload from offset 0 clears it first.
     */
    ArrayList<HashMap<String, Object>> visitorItems = new ArrayList<>();
    private VisitorListAdapter visitorAdapter;
    private ImageButton qrScanButton;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    /**
     * Source of hardwareList, the interlinked gates and locks to open after a check-out.
     */
    private AccountSettingManager hardwareStore;
    /**
     * Set by searchVisitors; when a load returns nothing, it picks the search-specific empty text
     * over the plain one.
     */
    private boolean searchActive = false;
    /**
     * Request parameters shared by both tasks. CheckOutTask builds a fresh instance, and
     * VisitorLoadTask adds its keys to whichever instance is current.
     */
    MultipartParams params = new MultipartParams();
    /**
     * Both written in a task's doInBackground and read in the same task's onPostExecute. The two
     * task types share these fields.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;

    /**
     * connectGate gives it the gate's MAC before the search starts, and sendUnlockCommand later
     * uses it to encode the command written to that gate.
     */
    private BleEncryptUtils encryptUtils;
    /**
     * Cleared one second after the gate command is written, when the receiver and service have
     * been released.
     */
    private boolean unlockInProgress;
    /**
     * Set when the bound service connects and set to null when the system reports it disconnected.
     */
    private BLELiftService liftService;
    /**
     * Built per lock check-out in connectBleHardware and null until then, which is why the cancel
     * button in showStateDialog checks it for null.
     */
    private BleManager bleDevice;
    private boolean deviceMatched;
    private DeviceListAdapter deviceList;
    private String deviceId;
    private String deviceSerial;
    private DeviceType deviceInfo;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * Found during GATT service discovery and cleared by connectToGate, so each connection looks
     * it up afresh.
     */
    private BluetoothGattCharacteristic targetCharacteristic = null;
    /**
     * Text for the refresh dialog; its [visitor_name] placeholder is replaced with the visitor's
     * name.
     */
    private String dialogMessage;

    /**
     * Created in onCreate on the main thread, so messages posted from device callbacks are handled
     * on that thread.
     */
    private GateMessageHandler messageHandler;

    /**
     * Limits the time from service connection to GATT service discovery: 5000 ms, checked every
     * 1000 ms.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Limits the whole gate search to 24000 ms whatever the scan retries are doing.
     */
    private CountDownTimer hangTimer = null;

    /**
     * Length of the current scan window. It starts at 5000 ms and each retry adds 1000 ms, giving
     * windows of 5000, 6000 and 7000 ms: about 18 s of scanning before the gate is reported
     * missing, inside the 24 s hang limit.
     */
    private long scanPeriod = 5000;
    /**
     * Number of scan windows that have expired; at 2 the next expiry gives up.
     */
    private int searchRetries = 0;

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private Handler handler;
    /**
     * True while an LE scan runs. The delayed runnable in scanLeDevices checks it, so a scan
     * already stopped because the gate was found is neither retried nor reported as not found.
     */
    private boolean scanning;
    /**
     * Set by the cancel buttons in showStateDialog. When set, the connect timer, scan-failure and
     * scan-finished callbacks skip their failure toasts and dialogs.
     */
    private boolean searchCancelled = false;

    /**
     * The two middle flags must match the real state: unregisterReceiver and unbindService throw
     * IllegalArgumentException when nothing is registered or bound, so every release path checks
     * and then clears its flag. connectTimerTicked records whether the connect timer has ticked,
     * and the receiver's disconnect branch reads it.
     */
    private boolean gattConnected = false;
    private boolean gattRegistered = false;
    private boolean connectTimerTicked = false;
    private boolean serviceBound = false;

    /**
     * Loaded once in onCreate. Each entry is a map read by checkOutHardware for action, type,
     * macAddress, name, pairingCode, password and serialNo.
     */
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();

    /**
     * Registered on the activity by connectToGate with the filter from createGattFilter. It drives
     * the gate flow: connection state first, then service discovery, which triggers the write.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                // Connected to the gatt server
                Log.d("Checked-InVisitor", "connected");
                // Only records the state; the cancel button in showStateDialog reads it to decide
                // whether to disconnect and release.
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // A disconnect before the connect timer has ticked only stops that timer and
                // clears the flag. After a tick, it releases the receiver and the service binding,
                // provided the service object exists.
                if (!connectTimerTicked) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                } else {
                    if (liftService != null) {
                        Log.d("Checked-InVisitor", "disconnected");
                        if (gattRegistered) {
                            // unregister gatt receiver when disconnected
                            Log.d("Checked-InVisitor", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("Checked-InVisitor", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // look for the gate service and its command characteristic
                connectTimer.cancel();
                // The connect timer has just been cancelled because discovery finished in time.
                // This looks for the first service and then the first characteristic whose UUID
                // strings match. If none matches, nothing is written and the hang timer ends the
                // attempt.
                List<BluetoothGattService> serviceList = liftService.getGattServices();
                for (BluetoothGattService service: serviceList) {
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("Checked-InVisitor", "gatt discovered");
                                targetCharacteristic = gattCharacteristic;
                                // targetCharacteristic must be assigned first, because
                                // sendUnlockCommand writes to it.
                                sendUnlockCommand();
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
     * Bound by connectToGate. Once bound it starts the GATT connection and arms the timer that
     * fails the attempt if discovery does not follow.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder so this fragment can call the
            // BLELiftService instance directly.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            if (!liftService.initialize()) {
                // if the BLE service cannot be initialized, "showConnectFailedDialog"
                // prompt will be shown
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showConnectFailedDialog();
            }

            // try to connect to the selected BLE device
            liftService.connect(deviceAddress);

            // if the connectTimer is up before the gatt gets connected, "Connection Fail" dialog will be shown
            connectTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onFinish() {
                    // Dropping the tick flag and resetting the scan state leave nothing from this
                    // attempt for the next one. Stopping the hang timer keeps a second failure
                    // message from appearing later.
                    connectTimerTicked = false;
                    cancelHangTimer();
                    resetScanState();

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    // A user cancel has already handled the dialogs, so the toast and the retry
                    // dialog are shown only for a genuine timeout.
                    if (!searchCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        showCheckedOutDialog(visitorName);
                    }
                    // unregister receiver broadcast
                    if (gattRegistered) {
                        Log.d("Checked-InVisitor", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    // unbind service
                    if (serviceBound) {
                        Log.d("Checked-InVisitor", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Marks the attempt as having run for at least one tick; the receiver uses
                    // this to choose between only stopping the timer and releasing everything.
                    connectTimerTicked = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            liftService = null;
        }
    };

    /**
     * Added to bleDevice by connectBleHardware. It forwards disconnect notices to messageHandler
     * rather than acting on them here.
     */
    private BleManager.ControlListener controlListener = new BleManager.ControlListener() {
        @Override
        public void onDisconnected() {
            Log.d("Checked-InVisitor"," control fragment update !");
            messageHandler.obtainMessage(888).sendToTarget();
        }
    };

    /**
     * Bio-switch connection results go through onConnectResult, the same path as the other device
     * types, so a success leads to unlockDoor.
     */
    private ConnectionListener bioSwitchCallback = new ConnectionListener() {
        @Override
        public void onResult(boolean success) {
            onConnectResult(success);
            if (success && bleDevice.getConnectedDevice() != null) {
                bleDevice.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; this
     * one only fetches the image loader singleton.
     */
    public CheckInVisitorFragment() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Used on Lollipop and later only. It must run after deviceAddress is set, because the scan
     * filter is built from that MAC. getBluetoothLeScanner returns null while Bluetooth is off,
     * which is why scanLeDevices checks leScanner for null.
     */
    private void initLeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings =  new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Both callbacks compare the reported address with deviceAddress. The legacy pre-Lollipop API
     * has no filter, and the newer callback checks again anyway. On a match, stopping the scan
     * first clears scanning, so the pending retry runnable does nothing before connectToGate
     * starts the connection.
     */
    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int i, byte[] bytes) {
                    if (bluetoothDevice.getAddress().equals(deviceAddress)) {
                        Log.d("Checked-InVisitor", "device " + deviceAddress + " found");
                        scanLeDevices(false);
                        connectToGate();
                    }
                }
            };
        }
        else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d("Checked-InVisitor", "device " + deviceAddress + " found");
                        scanLeDevices(false);
                        connectToGate();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                // errorCode is only logged. Unless the user cancelled, the search ends at once
                // with the gate-not-found dialog instead of waiting for the retries.
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("Checked-InVisitor", "Scan fail" + String.valueOf(errorCode));
                    if (searchCancelled) {
                        Log.d("Checked-InVisitor", "cancel searching");
                    } else {
                        //checking if fragment is attached to the activity
                        if (isAdded()) {
                            if (dialog != null && dialog.isShowing()) {

                                dialog.dismiss();
                            }
                            Log.d("Checked-InVisitor", "found not found: ");
                            showStateDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            };
        }
    }

    /**
     * Safety net for the gate flow. It is started by startGateSearch and cancelled by
     * cancelHangTimer once a result, a give-up or a cancel arrives.
     */
    private void startHangTimer() {
        // safety timer that ends the gate search when no result has arrived in time
        long hangPeriod = 24000;
        Log.d("Checked-InVisitor", "hang period: " + hangPeriod);

        // 24000 ms sits above the 18000 ms of scan windows and the 5000 ms connect limit, so it
        // normally fires only when a later step, such as service discovery with no matching
        // characteristic, never reports back.
        hangTimer = new CountDownTimer(hangPeriod, 1000) {
            @Override
            public void onFinish() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Resetting here means the next search starts again from 5000 ms with zero
                // retries.
                resetScanState();
                //checking if fragment is attached to the activity
                if (isAdded()) {
                    if (gattRegistered) {
                        Log.d("Checked-InVisitor", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("Checked-InVisitor", "unbind service from bluetooth hang timer");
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
     * Called from a scan match. It puts the receiver in place and then binds the service; the
     * actual connection starts in onServiceConnected.
     */
    private void connectToGate() {
        // Clearing every flag and cached GATT object first means both the register step and the
        // bind step below run on every call and start from an empty state.
        connectTimer = null;
        gattConnected = false;
        connectTimerTicked = false;
        serviceBound = false;
        gattRegistered = false;

        targetCharacteristic = null;
        gattCharacteristics = null;

        Log.d("Checked-InVisitor", "trying to connect");
        if (!gattRegistered) {
            Log.d("Checked-InVisitor", "register gatt");
            // The receiver is registered before binding, so it is ready before onServiceConnected
            // starts the connection that produces the broadcasts.
            getActivity().registerReceiver(gattReceiver, createGattFilter());
            gattRegistered = true;
        }


        if (!serviceBound) {
            Log.d("Checked-InVisitor", "bind service");
            // establish connection to the BLE service
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running. The constant is
            // static, so reading it through the activity instance gives the same value.
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Requires bleDevice to be connected to selectedDevice. The open result goes to
     * onUnlockResult, and with no connection it falls straight to the connection-failed dialog.
     */
    private void unlockDoor() {
        if (bleDevice.isConnected()) {
            final ZkBluetoothDevice device = bleDevice.getConnectedDevice();
            DeviceDispatcher.openByType(getActivity(),5, device, new ConnectionListener() {
                @Override
                public void onResult(boolean result) {
                    onUnlockResult(result);
                }
            });
        }
        else {
            // bluetooth is not ready, so the connection cannot be established
            showConnectFailedDialog();
        }
    }

    /**
     * Runs on the main thread from the receiver once the gate characteristic is known. It stops
     * the hang timer and resets the scan state before writing, so neither can report a failure
     * after the command has gone out.
     */
    private void sendUnlockCommand() {
        cancelHangTimer();
        resetScanState();

        // The searching dialog is dismissed before the checked-out dialog replaces the shared
        // reference; otherwise it would stay on screen with nothing able to close it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // send encoded command to gate for unlocking barrier
        liftService.writeCharacteristic(targetCharacteristic, encryptUtils.encryptSlotCommand("1"));

        // show the operation is complete to user
        showCheckedOutDialog(visitorName);

        // on completion of unlocking the barrier, all related actions are stopped or disconnected
        CountDownTimer stopGattTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onFinish() {
                // unregister receiver broadcast
                if (gattRegistered) {
                    Log.d("Checked-InVisitor", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattRegistered = false;
                }

                if (serviceBound) {
                    Log.d("Checked-InVisitor", "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                unlockInProgress = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Shown when Bluetooth is off or unsupported for the chosen path, when the lift service fails
     * to start, or when a door open fails. Its button returns to the checked-out dialog, whose
     * unlock button re-runs checkOutHardware.
     */
    private void showConnectFailedDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        //----Set Dialog Views
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imageIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_msg);
        btnOk.setAllCaps(false);
        // Resource lookups are wrapped so a failure is only logged; the dialog still appears with
        // the layout's default text.
        try {
            imageIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMessage.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOk.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("Checked-InVisitor", "" + e.getMessage());
        }

        //----Display Dialog
        dialog = builder.create();
        // A transparent window background lets the layout's own shape and corners show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showCheckedOutDialog(visitorName);
            }
        });
    }

    /**
     * hangTimer is null until the first gate search, hence the check. Cancelling a timer that has
     * already finished does nothing.
     */
    private void cancelHangTimer() {
        // stop the hang timer once the search has ended
        Log.d("Checked-InVisitor", "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * Pops back to and including the oldest entry, emptying the whole back stack. Example: entries
     * A, B, C are all removed by popping A inclusively. Does nothing when the stack is empty.
     */
    private void popBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(0);
            manager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Called after a successful check-out or from the checked-out dialog's unlock button.
     * visitorName and a created dialog must already be in place. The loop does not wait for one
     * unlock to finish before starting the next CHECKOUT entry.
     */
    private void checkOutHardware() {
        for (int i = 0; i < hardwareList.size(); i++) {
            HashMap<String, Object> itemDetails = hardwareList.get(i);
            String action = (String) itemDetails.get("action");
            String type = (String) itemDetails.get("type");
            String macAddress = (String) itemDetails.get("macAddress");
            Log.d("Checked-InVisitor", "getInterlinkHardware: "+macAddress);
            String model = (String) itemDetails.get("model");
            String name = (String) itemDetails.get("name");
            String pairingCode = (String) itemDetails.get("pairingCode");
            String password = (String) itemDetails.get("password");
            String serialNo = (String) itemDetails.get("serialNo");

            // BLE2 entries take the barrier path, keyed by MAC through connectGate. Every other
            // type takes the BleManager lock path, keyed by serial, name, pairing code and
            // password. lockType later picks the checked-out dialog's button label.
            if (type.equals("BLE2")) {
                if (action.equals("CHECKOUT")) {
                    lockType = "DOOR";
                    connectGate(macAddress);
                }
                else {
                    // Entries whose action is not CHECKOUT open nothing. Only the last entry, and
                    // only when no dialog is showing, brings up the plain checked-out dialog.
                    // Example: a BLE2 CHECKOUT entry followed by another entry leaves the
                    // searching dialog up, so no refresh dialog appears.
                    if (!dialog.isShowing()) {
                        if (i==(hardwareList.size()-1)) {
                            dialogMessage = getResources().getString(R.string.txt_visitor_checked_out);
                            dialogMessage = dialogMessage.replace("[visitor_name]", visitorName);
                            showRefreshDialog(dialogMessage);
                        }
                    }
                }
            } else {
                if (action.equals("CHECKOUT")) {
                    lockType = "LOCK";
                    connectBleHardware(serialNo, name, pairingCode, password);
                } else {
                    if (!dialog.isShowing()) {
                        if (i==(hardwareList.size()-1)) {
                            dialogMessage = getResources().getString(R.string.txt_visitor_checked_out);
                            dialogMessage = dialogMessage.replace("[visitor_name]", visitorName);
                            showRefreshDialog(dialogMessage);
                        }

                    }
                }

            }
        }
    }

    /**
     * Order matters: the handler and callbacks must exist before scanLeDevices posts its timeout
     * and starts the scan, and the hang timer starts before the scan so even a scan that never
     * reports is bounded.
     */
    private void startGateSearch() {
        handler = new Handler();

        new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new ArrayList<>();
        }
        else {
            new ArrayList<>();
        }

        initScanCallbacks();
        initLeScanner();

        // Clears a cancel left over from an earlier search, so this search's failures are reported
        // again.
        searchCancelled = false;
        scanning = true;
        showStateDialog("SEARCHING_GATE", deviceAddress);

        // attach a timer to hang the scan request
        startHangTimer();
        // Starts the first 5000 ms window; later windows are scheduled from inside scanLeDevices.
        scanLeDevices(true);
    }

    /**
     * Runs BlacklistTask for selectedDevice; on completion its result goes to onConnectResult,
     * which unlocks on success.
     */
    private void unlockIx8Device() {
        (new BlacklistTask(getActivity(), selectedDevice) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                onConnectResult(success);
            }
        }).execute();
    }

    /**
     * Static, and it holds the fragment only through a WeakReference, so a delayed message such as
     * the five-second disconnect does not keep a destroyed fragment in memory.
     */
    private static class GateMessageHandler extends Handler {
        private WeakReference<CheckInVisitorFragment> fragmentRef;

        GateMessageHandler(CheckInVisitorFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Once the fragment has been collected, messages are dropped.
            CheckInVisitorFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Sent by onUnlockResult when the open fails.
                    case -6688:
                        fragment.onOpenDoorFailed();
                        break;
                    // Sent five seconds after a successful open. It drops the lock connection if
                    // it is still up.
                    case 8787:
                        if (selectedDevice != null) {
                            if (fragment.bleDevice.isConnected()) {
                                fragment.bleDevice.disconnect(true);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Lists the broadcast actions gattReceiver is registered for. onReceive acts only on the
     * actions matched in its own branches.
     */
    @NonNull
    private static IntentFilter createGattFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * A full reload from offset 0 that also clears the search box. The network and device checks
     * run here, so the task is started directly instead of through loadVisitors. With loadMode
     * refresh the task shows a progress dialog, which is why the swipe spinner is turned off right
     * after the task starts.
     */
    private void refreshVisitors() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                swipeRefreshLayout.setRefreshing(true);
                visitorItems.clear();
                lastId = 0;
                loadedCount = 0;
                searchInput.setText("");
                searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_name_id_plateNO_pass));
                new VisitorLoadTask(listAction, token, "CHECKED_IN", "", lastId, 20, "refresh").execute();
                CommonUtilities.isLoggedInFlag = false;
                swipeRefreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg,false);
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg,false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Puts the retry count and scan window back to their starting values of 0 and 5000 ms; called
     * at the end of every gate attempt.
     */
    private void resetScanState() {
        // reset searchRetries and scanPeriod values
        searchRetries = 0;
        scanPeriod = 5000;
    }

    /**
     * Releases the receiver and the service binding when the fragment stops, so neither outlives
     * it. The flag checks avoid the exception that a second release would throw.
     */
    @Override
    public void onStop() {
        super.onStop();
        // unregister receiver broadcast and disconnect the connection to the BLE service

        if (gattRegistered) {
            Log.d("Checked-InVisitor", "unregister gatt by on stop");
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }

        if (serviceBound) {
            Log.d("Checked-InVisitor", "unbind service");
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Public because GateMessageHandler calls it from outside this instance's code. It replaces
     * any open dialog with the connection-failed dialog.
     */
    public void onOpenDoorFailed() {
        Log.d("Checked-InVisitor", "open door failed");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        showConnectFailedDialog();
    }

    /**
     * Restarts the list from offset 0 using the search text as sKeyword. loadMode search makes the
     * task show a progress dialog, and searchActive switches the empty-list text.
     */
    public void searchVisitors() {
        searchActive = true;
        String searchQuery = searchInput.getText().toString();
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                visitorItems.clear();
                lastId = 0;
                loadedCount = 0;
                new VisitorLoadTask(listAction, token, "CHECKED_IN", searchQuery, lastId, 20, "search").execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg,false);
        }
    }

    /**
     * Must run after bindViews, because every listener here is attached to a view that bindViews
     * looks up.
     */
    public void setupListeners() {
        searchInput.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        // Enter sends both a down and an up event; reacting only to ACTION_DOWN
                        // runs one search per press, and returning true stops the key reaching the
                        // text field.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            searchVisitors();
                            hideKeyboard(view);
                            return true;
                        }
                        return false;
                    }
                }
        );

        searchInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            hideKeyboard(view);
                        }
                    }
                }
        );

        visitorList.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returns false so the touch still scrolls the list; it only closes the
                        // keyboard.
                        if (view.hasFocus()) {
                            hideKeyboard(view);
                        }
                        return false;
                    }
                }
        );

        qrScanButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtilities.navigateToHomeByRole(getActivity(),userType);
                        SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                        Fragment scanQrCodeFragment = null;
                        // On Marshmallow and later one scanner fragment is used, on older versions
                        // the other.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            scanQrCodeFragment = new ScanQrCodeFragment();
                        } else {
                            scanQrCodeFragment = new ScanQrFragment();
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction qrTransaction = fragmentManager.beginTransaction();
                        // Adding and hiding, rather than replacing, keeps this fragment and its
                        // list alive underneath, so going back shows it unchanged.
                        qrTransaction.add(R.id.frame_container, scanQrCodeFragment);
                        qrTransaction.hide(CheckInVisitorFragment.this);
                        qrTransaction.addToBackStack("Checked-InVisitor");
                        qrTransaction.commit();
                    }
                }
        );

        walkInButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtilities.navigateToHomeByRole(getActivity(),userType);
                        SecurityHomeActivityBM.previousFragment = "TabVisitorFragment";
                        // Opens the walk-in registration form with the same add, hide and
                        // back-stack pattern as the QR scanner.
                        nextFragment = new WalkInRegistrationFragment();
                        if (nextFragment != null) {
                            FragmentManager fManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fTransaction = fManager.beginTransaction();
                            fTransaction.add(R.id.frame_container, nextFragment);
                            fTransaction.hide(CheckInVisitorFragment.this);
                            fTransaction.addToBackStack("Checked-InVisitor");
                            fTransaction.commit();
                        }
                    }
                }
        );

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshVisitors();

                    }
                }
        );

        visitorList.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Loads another page only when every loaded row is in the adapter, the
                        // list overflows the screen, the last row is visible, and the row count is
                        // a multiple of 20. Example: 20 rows, all shown, last one visible: lastId
                        // becomes 20 and the next page is requested. If that page brings 13 rows,
                        // the total of 33 is not a multiple of 20, so no further load follows.
                        if (!(loadedCount < totalItemCount) && totalItemCount > visibleItemCount) {
                            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                                if (totalItemCount % 20 == 0) {
                                    if (!loadingMore) {
                                        loadingMore = true;
                                        lastId = lastId + 20;
                                        loadVisitors(listAction, token, "CHECKED_IN", "", lastId, 20, "scroll");
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Shown when the identity photo URL is empty or the literal null. Its button only closes it.
     */
    public void showNoPhotoDialog(){
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setView(convertView);
        builderSingle.setCancelable(false);

        //----Set Dialog Views
        LinearLayout layout_root = (LinearLayout) convertView.findViewById(R.id.layout_root);
        Button btnOk = (Button) convertView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        try {
            ivIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_photo_captured));
        } catch (Exception e) {
            Log.e("Checked-InVisitor", ""+ e.getMessage());
        }
        //----Display Dialog
        dialog = builderSingle.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                }
        );
    }

    /**
     * Clears the connecting flag that unlockByType set, whatever the result. On success it opens
     * the door; a failure needs no more here because the tasks report their own failures.
     */
    private void onConnectResult(boolean success) {
        bleDevice.setConnecting(false);
        if (success) {
            unlockDoor();
        }
    }

    /**
     * Results go through messageHandler, so the failure dialog is shown on the main thread where
     * that handler was created.
     */
    private void onUnlockResult(boolean success) {
        if (success) {
            messageHandler.obtainMessage(6688 ).sendToTarget();
            // Schedules the lock disconnect for 5000 ms after a successful open, then swaps the
            // searching dialog for the checked-out dialog.
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(8787), 5000);
            dialog.dismiss();
            showCheckedOutDialog(visitorName);
        }
        else {
            messageHandler.obtainMessage(-6688 ).sendToTarget();
        }
    }

    /**
     * enable=true posts a timeout for the current window and starts scanning; enable=false stops
     * an active scan. A match stops the scan through the callbacks, so when the timeout finds
     * scanning still true, nothing has been found in that window.
     */
    private void scanLeDevices(final boolean enable) {
        if (enable) {
            Log.d("Checked-InVisitor", "scanning, scan period: " + scanPeriod);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        // scanning has not been stopped within the scan period
                        if (searchRetries < 2) {
                            searchRetries++;
                            scanPeriod+=1000;
                            Log.d("Checked-InVisitor", "retry search count: " + searchRetries);

                            // if the search is not cancelled, stop the scanning for retry
                            if (!searchCancelled) {
                                // The running scan is stopped before a new one starts, and the
                                // recursive call posts the next timeout with the longer window.
                                scanLeDevices(false);
                            }
                            scanLeDevices(true);
                        }
                        else {
                            if (!searchCancelled) {
                                scanLeDevices(false);
                            }

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // stop the hang timer
                            cancelHangTimer();

                            // The give-up path does the full teardown itself: it stops the hang
                            // timer, resets the window, and releases the receiver and service
                            // before reporting the gate missing.
                            resetScanState();
                            // if gatt is subscribed, unsubscribe gatt
                            if (gattRegistered) {
                                Log.d("Checked-InVisitor", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattRegistered = false;
                            }

                            // if serviceConnection is bound, unbind service
                            if (serviceBound) {
                                Log.d("Checked-InVisitor", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            // finally show gate not found dialog
                            showStateDialog("GATE_NOT_FOUND", deviceAddress);
                        }
                    }
                }
            }, scanPeriod);
            // Set after the timeout is posted, so the posted runnable sees the scan as running
            // until a match or a stop clears it.
            scanning = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // leScanner is null when Bluetooth was off at init; the scan is then skipped and
                // only the timeout runs.
                if(leScanner != null)
                  leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }

        } else if (scanning) {
            // Stopping happens only when a scan is running, so repeated stop calls from callbacks
            // and cancel paths do nothing.
            Log.d("Checked-InVisitor", "stop scanning");
            scanning = false;
            // The stop calls are skipped while the adapter is off, because no scan can be running
            // then.
            if (bluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    if(leScanner != null)
                        leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * With no devices listed yet, it scans first; otherwise it looks in the list and connects,
     * falling back to a scan if the device is not there.
     */
    private void searchOrConnect(final String serial, final String nameA, final String pairCode, final String password) {
        if (deviceList.getCount() == 0) {
            searchDoor(serial, nameA, pairCode, password);
        }
        else {
            findDeviceAndConnect(serial, nameA, pairCode, password);
        }
    }

    /**
     * Runs the MA300 open task with the entry's password; the result goes to onConnectResult.
     */
    private void unlockMa300(String password) {
        (new Ma300OpenTask(getActivity(), selectedDevice, password) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                onConnectResult(success);
            }
        }).execute();
    }

    /**
     * Relies on userType, which onCreate reads from the session before the view is created.
     */
    public void bindViews(View v) {

        visitorList = (ListView) v.findViewById(R.id.list_visitor);
        searchInput = (EditText) v.findViewById(R.id.edt_input_search);
        qrScanButton = (ImageButton) v.findViewById(R.id.img_scan_qr);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        walkInButton = (FloatingActionButton) v.findViewById(R.id.fab_walkin_registration);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) v.findViewById(R.id.loading_indicator);
        listContainer = (CoordinatorLayout) v.findViewById(R.id.cl_visitorList);
        noEventText = (TextView) v.findViewById(R.id.tv_no_event);
        searchInput.setHint(getResources().getString(R.string.txt_search_by_visitor_details));
        noEventLayout = (LinearLayout) v.findViewById(R.id.ll_no_event);
        noDataImage = (ImageView) v.findViewById(R.id.no_data_image);
        noDataImage.setImageResource(R.drawable.icn_no_visitor);
        String role = userType;
        int userType;

        // visitor list access control
        switch (role){
            case "SECADMIN":
                userType = 0;
                break;
            case "SECGUARD":
                userType = 1;
                break;
            case "SECGUARDHS":
                userType = 2;
                break;
            default:
                userType = -1;
                break;
        }

        if (userType != 0 && userType != 1 && userType != 2) {
            qrScanButton.setVisibility(View.GONE);
            walkInButton.setVisibility(View.GONE);
        } else {
            qrScanButton.setVisibility(View.GONE);
            walkInButton.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the session once: token, company, user type and condo are cached here and used by
     * every request and role check later. hardwareList is also loaded here, so entries added
     * afterwards are not seen until the fragment is created again.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.initSession();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");
        String role = userType;
        int userType = 5;
        switch (role){

            case "SECADMIN":
                userType = 0;
                break;
            case "SECGUARD":
                userType = 1;
                break;
            case "SECGUARDHS":
                userType = 2;
                break;
        }

        hardwareStore = new AccountSettingManager(getActivity().getApplicationContext());
        encryptUtils = new BleEncryptUtils();
        hardwareList = hardwareStore.getInterlinkHardware(getActivity());

        // Built on the main thread, so its messages are handled there.
        messageHandler = new GateMessageHandler(CheckInVisitorFragment.this);
    }

    /**
     * Entry point of the barrier path. With no adapter it only shows a toast. With Bluetooth off
     * it shows the connection-failed dialog. Otherwise it stores the MAC for the scan filter and
     * for command encoding, then starts the search.
     */
    private void connectGate(String macAddress) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        }
        else {
            // if the bluetooth is enabled, set the device address and start searching for the gate
            // if the bluetooth is not enabled, show connection failed dialog
            if (bluetoothAdapter.isEnabled()) {
                deviceAddress = macAddress;
                // The encoder must know this gate's MAC before sendUnlockCommand runs.
                encryptUtils.setMacAddress(macAddress);
                startGateSearch();
            }
            else {
                showConnectFailedDialog();
            }
        }
    }

    /**
     * Builds the toolbar and navigation, binds views, wires listeners, then starts the first load.
     * That load uses loadMode first, so an inline indicator is shown instead of a progress dialog.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_visitors_list, container, false);

        ImageButton toolbarIcon = v.findViewById(R.id.toolbar_icon);
        toolbarIcon.setBackgroundResource(R.drawable.icn_history_blue);

        TextView toolbarTitle = v.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_checked_in_visitor));
        toolbarIcon.setVisibility(View.VISIBLE);

        Log.d("Checked-InVisitor","whatUserType: "+ userType);
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens visitor history with FRAGMENT_FROM set, hiding this fragment and adding to
                // the back stack so back returns here.
                nextFragment = new VisitorHistoryFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("FRAGMENT_FROM", "Checked-InVisitor");
                nextFragment.setArguments(bundle1);
                FragmentManager frag = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = frag.beginTransaction();
                transaction.hide(CheckInVisitorFragment.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("Checked-InVisitor");
                transaction.commit();
            }
        });

        ImageButton backBtn = v.findViewById(R.id.toolbar_back_btn);
        if(fragmentFrom.equalsIgnoreCase("MoreGuardMenuFragment")){
            backBtn.setVisibility(View.GONE);
        }else{
            backBtn.setVisibility(View.VISIBLE);
        }
        backBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Needs at least one back stack entry: the name of the oldest entry
                        // decides which home screen comes next.
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentManager.BackStackEntry backstackEntryAt = fragmentManager.getBackStackEntryAt(0);

                        String role = userType;
                        // Local numbering used only here: 0 to 2 are the security roles, 3 to 5
                        // are owner, committee and staff, and anything else maps to -1 and matches
                        // no branch.
                        int userType = 4;


                        switch (role){
                            case "OWNER":
                                userType = 3;
                                break;
                            case "COMMITTEE":
                                userType = 4;
                                break;
                            case "STAFF":
                                userType = 5;
                                break;
                            case "SECGUARD":
                                userType = 0;
                                break;
                            case "SECADMIN":
                                userType = 2;
                                break;
                            case "SECGUARDHS":
                                userType = 1;
                                break;
                            default:
                                userType = -1;
                                break;
                        }

                        if (userType == 0 || userType == 1 || userType == 2) {
                            if (backstackEntryAt.getName().equals("MoreGuardMenuFragment")) {
                                nextFragment = new MoreGuardMenuFragment();
                            }else if (backstackEntryAt.getName().equals("SecurityHomeBottomMenuFragment")||
                                    backstackEntryAt.getName().equals("RegisterWalkInVisitorNew4")) {
                                nextFragment = new SecurityHomeBottomMenuFragment();
                                // Coming from the security home or walk-in flow, the whole back
                                // stack is cleared before the home fragment replaces this one.
                                popBackStack();
                            }
                        } else if (userType == 3 || userType == 4 || userType == 5) {
                            Log.d("Checked-InVisitor","whatFrag" + backstackEntryAt.getName().toString());
                            if (backstackEntryAt.getName().equals("CommitteeHomeBottomMenuFragment")) {
                                nextFragment = new CommitteeHomeBottomMenuFragment();
                            }
                            else if (backstackEntryAt.getName().equals("MoreAdminMenuFragment")
                                    || backstackEntryAt.getName().equals("VisitorProfileFragment")) {
                                nextFragment = new AdminMenuFragment();

                            }
                        }
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        if (nextFragment != null) {
                            // Flushes the pop above so the replacement is applied to the emptied
                            // stack and not queued behind it.
                            getActivity().getSupportFragmentManager().executePendingTransactions();
                            FragmentTransaction fragmentTransaction = manager.beginTransaction();
                            // Replaces without adding to the back stack, so back from the home
                            // screen does not return here.
                            fragmentTransaction.replace(R.id.frame_container, nextFragment);
                            fragmentTransaction.hide(CheckInVisitorFragment.this);
                            fragmentTransaction.commit();
                        }

                    }
                }
        );
        // Keeps the soft keyboard closed when the screen opens, even though the search box is on
        // it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bindViews(v);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        int dpi = displayMetrics.densityDpi;
        Log.d("Checked-InVisitor","displaywidth: "+width+" displayheight: "+height+" "+density+" "+dpi);
        // Fixed pixel sizes for the two buttons, used only on a 1200 by 1920 pixel display.
        if (width == 1200 && height == 1920) {
            qrScanButton.getLayoutParams().height = 80;
            qrScanButton.getLayoutParams().width = 80;
            walkInButton.getLayoutParams().width = 120;
            walkInButton.getLayoutParams().height = 120;
        }
        setupListeners();
        loadVisitors(listAction, token, "CHECKED_IN", "", lastId, 20, "first");
        return v;
    }

    /**
     * Hides the keyboard using the window token of whatever view had focus.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Scans for devices advertising the service UUID and takes the first whose display name equals
     * the serial. Its onScanFinished reports DOOR_NOT_FOUND, using the name, when nothing was
     * listed and the user did not cancel.
     */
    private void searchDoor(final String serial, final String nameA, final String pairCode, final String pass) {
        if (bleDevice.isBluetoothEnabled()) {
            searchCancelled = false;
            showStateDialog("SEARCHING", nameA);

            final String targetSerial = serial;
            final String btName = nameA;
            final String pairingCode = pairCode;
            final String password = pass;
            // Cleared so the not-found check in onScanFinished counts only devices from this scan.
            deviceList.clear();
            bleDevice.startScan(true, Uuids.serviceUuid, new BleManager.ScanListener() {
                @Override
                public void onDeviceFound(ZkBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        device.setNameSource(1);
                    }

                    // Matching is by display name against the serial number, not by address.
                    if (device.getDisplayName().equals(targetSerial)) {
                        deviceMatched = true;
                        selectedDevice = device;
                        deviceId = selectedDevice.getAddress();
                        deviceSerial = selectedDevice.getDisplayName();
                        deviceInfo = selectedDevice.getDeviceType();
                        deviceList.addDevice(selectedDevice);
                        // An existing connection is dropped before connecting. The device was just
                        // added to the list, so findDeviceAndConnect finds it there and does not
                        // scan again.
                        if (bleDevice.isConnected()) {
                            bleDevice.disconnect(true);
                            findDeviceAndConnect(targetSerial, btName, pairingCode, password);
                        }
                        else {
                            findDeviceAndConnect(targetSerial, btName, pairingCode, password);
                        }

                        bleDevice.stopScanWithListener();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("Checked-InVisitor", "scan stop");
                    messageHandler.obtainMessage(-10 ).sendToTarget();
                    if(searchCancelled) {
                        Log.d("Checked-InVisitor", "cancel searching");
                    } else {
                        //checking if fragment is attached to the activity
                        if (isAdded()) {
                            if (deviceList.getCount() == 0) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showStateDialog("DOOR_NOT_FOUND", nameA);
                            }
                        }
                    }
                }
            });
        } else {
            showConnectFailedDialog();
        }
    }

    /**
     * Success message whose OK button resets paging and reloads the checked-in list from offset 0.
     */
    public void showRefreshDialog(String message) {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setView(convertView);
        builderSingle.setCancelable(false);

        //----Set Dialog Views
        Button btnOk;
        TextView tvMsg;
        LinearLayout layout_root;
        ImageView ivIcon;
        layout_root = (LinearLayout) convertView.findViewById(R.id.layout_root);
        btnOk = (Button) convertView.findViewById(R.id.btn_ok);
        tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
        ivIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        try {
            ivIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMsg.setText(message);
        } catch (Exception e) {
            Log.e("Checked-InVisitor", ""+ e.getMessage());
        }
        //----Display Dialog
        dialog = builderSingle.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        visitorItems.clear();
                        lastId = 0;
                        loadedCount = 0;
                        loadVisitors(listAction, token, "CHECKED_IN", "", lastId, 20, "refresh");
                    }
                }
        );
    }

    /**
     * Shown after a check-out when hardware is linked, and again after failures. The positive
     * button retries every unlock in hardwareList, and the negative button reloads the list.
     * message is the visitor's name and fills the [visitor_name] placeholder.
     */
    public void showCheckedOutDialog(String message) {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setView(convertView);
        builderSingle.setCancelable(false);

        //----Set Dialog Views
        Button btnNegative, btnPositive;
        TextView tvMsg;
        LinearLayout layout_root;
        ImageView ivIcon;
        layout_root = (LinearLayout) convertView.findViewById(R.id.layout_root);
        ivIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        btnNegative = (Button) convertView.findViewById(R.id.btn_negative);
        btnPositive = (Button) convertView.findViewById(R.id.btn_positive);

        tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
        try {
            ivIcon.setImageResource(R.drawable.dialog_icon_thick);
            // lockType is set by checkOutHardware before any unlock path reaches this dialog. DOOR
            // gives the gate label, and anything else gives the lock-reader label.
            if(lockType.equals("DOOR")){
                btnPositive.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            }else {
                btnPositive.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            btnNegative.setText(getResources().getString(R.string.txt_close));
            String msg = getResources().getString(R.string.txt_visitor_checked_out);
            msg = msg.replace("[visitor_name]", message);
            tvMsg.setText(msg);
        } catch (Exception e) {
            Log.e("Checked-InVisitor", ""+ e.getMessage());
        }
        //----Display Dialog
        dialog = builderSingle.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Together with setCancelable(false), only the two buttons can close this dialog.
        dialog.setCanceledOnTouchOutside(false);


        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags stay set for about one second after a gate command while
                // sendUnlockCommand tears down, so a quick tap is refused instead of binding
                // again.
                if(gattRegistered && serviceBound){
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                }else {
                    dialog.dismiss();
                    checkOutHardware();
                }
            }
        });


        btnNegative.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        visitorItems.clear();
                        lastId = 0;
                        loadedCount = 0;
                        loadVisitors(listAction, token, "CHECKED_IN", "", lastId, 20, "refresh");
                    }
                }
        );
    }

    /**
     * Entry point of the lock path. A new BleManager and device list are built for each entry, and
     * the listener is attached before any connection so disconnects reach messageHandler.
     */
    private void connectBleHardware(String serialNo,String deviceName, String pCode, String hpCode) {
        bleDevice = (BleManager) ComponentFactory.create(getActivity(), 40);
        bleDevice.addConnectStateListener(controlListener);
        deviceList = new DeviceListAdapter(getActivity());

        if(bleDevice.isBluetoothEnabled()) {
            searchOrConnect(serialNo, deviceName, pCode, hpCode);
        }else {
            showConnectFailedDialog();
        }
    }

    /**
     * Runs the network and device checks before starting a load. On failure it dismisses any
     * progress dialog and shows an error dialog, and the task never starts.
     */
    public void loadVisitors(String listAction, String sessionToken, String visitorStatus, String searchKeyword, int lastId, int limit, String loadMode) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new VisitorLoadTask(listAction,sessionToken,visitorStatus,searchKeyword,lastId,limit,loadMode).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg,false);
        }
    }

    /**
     * Returns at once when bleDevice already has a connected device. Otherwise it marks the
     * manager as connecting (onConnectResult clears this later) and picks the open routine by
     * device type; unlisted types go through pairing and connection.
     */
    private void unlockByType(final String pairingCode, final String password) {
        if (bleDevice.getConnectedDevice() != null) {
            return;
        }

        bleDevice.setConnecting(true);
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                unlockMa300(password);
                break;
            case IX8:
                unlockIx8Device();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connectWithPassword(getActivity(), selectedDevice, password, bioSwitchCallback);
                break;
            default:
                pairAndConnect(pairingCode, password, selectedDevice);
        }
    }

    /**
     * Confirmation step for a row's check-out. visitId is the row's visitorID and is sent as
     * iVisitorId. position is kept so an invalid-token failure can retry the same row after a
     * reload.
     */
    public void showCheckoutConfirm(final String visitorToken, final String visitId, final String name, final int  position) {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setView(convertView);
        builderSingle.setCancelable(false);

        //----Set Dialog Views
        LinearLayout layoutRoot;
        Button btnPositive, btnNegative;
        TextView tvMessage;
        ImageView imageIcon;
        layoutRoot = (LinearLayout) convertView.findViewById(R.id.layout_root);
        btnNegative = (Button) convertView.findViewById(R.id.btn_negative);
        btnPositive = (Button) convertView.findViewById(R.id.btn_positive);
        tvMessage = (TextView) convertView.findViewById(R.id.tv_msg);
        imageIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            imageIcon.setImageResource(R.drawable.icon_alert);
            tvMessage.setText(getResources().getString(R.string.txt_do_check_out_visitor));
        } catch (Exception e) {
            Log.e("Checked-InVisitor",""+ e.getMessage());
        }

        //----Display Dialog
        dialog = builderSingle.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        //----Handle Dialog Events
        btnPositive.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            if (CommonUtilities.isDeviceCheckPassed()) {
                                new CheckOutTask(checkOutAction, token, visitId, visitorToken, name,position).execute();
                                CommonUtilities.isLoggedInFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String msg = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showCommonDialog(getActivity(), msg,false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String msg = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showCommonDialog(getActivity(), msg,false);
                        }
                        // The confirm dialog closes whether or not the request started; the task
                        // shows its own progress dialog.
                        dialog.dismiss();
                    }
                }
        );


        btnNegative.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        // Unlike the other dialogs, this one can be dismissed by tapping outside it, which cancels
        // the check-out.
        dialog.setCanceledOnTouchOutside(true);

    }

    // find the device in existing list first
    // if the device is in list, try to connect
    // only start searching and then connect when the selected device is not in list
    private void findDeviceAndConnect(String serial, String nameA, final String pairCode, final String pass) {
        // Tries the serial first and falls back to the name. Example: a device listed under the
        // name but advertising another serial is still found by the second loop.
        boolean inList = false;
        for (ZkBluetoothDevice device : deviceList.getDevices()) {
            if (device.getDisplayName().equals(serial)) {
                selectedDevice = device;
                inList = true;
                break;
            }
        }

        if (!inList) {
            for (ZkBluetoothDevice device : deviceList.getDevices()) {
                if (device.getDisplayName().equals(nameA)) {
                    selectedDevice = device;
                    inList = true;
                    break;
                }
            }
        }

        if (inList) {
            deviceId = selectedDevice.getAddress();
            selectedDevice.getDisplayName();
            selectedDevice.getDeviceType();

            if (bleDevice.isConnected()) {
                // Already connected to this exact address: it opens at once without reconnecting.
                // Connected to a different device: it disconnects before the type-specific
                // connection.
                if (deviceId.equals(bleDevice.getConnectedDevice().getAddress())) {
                    unlockDoor();
                }
                else {
                    bleDevice.disconnect(true);
                    unlockByType(pairCode, pass);
                }
            }
            else {
                unlockByType(pairCode, pass);
            }
        }
        else {
            // Not listed: it scans, and searchDoor calls back here once it finds and lists the
            // device.
            searchDoor(serial, nameA, pairCode, pass);
        }
    }

    /**
     * Pairs if needed and connects to the given device; success goes to onConnectResult.
     */
    private void pairAndConnect(final String pairingCode, final String password, ZkBluetoothDevice zkDevice) {
        (new ConnectTask(getActivity(), zkDevice, pairingCode, password, false, false) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                onConnectResult(success);
            }

            @Override
            protected void onFailed(ZkBluetoothDevice item, int requestCode, int count) {
                super.onFailed(item, requestCode, count);

                // When count equals requestCode the failure is reported as pairing failed and no
                // retry dialog follows. Any other count is reported as a connection failure and
                // reopens the checked-out dialog for a retry.
                if (count == requestCode) {
                    Log.d("Checked-InVisitor", "pairing fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                }
                else {
                    Log.d("Checked-InVisitor", "connect fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();

                    showCheckedOutDialog(visitorName);
                }
            }
        }).execute();
    }

    /**
     * One dialog for every search and result state; an unknown state keeps the layout's defaults.
     * doorName fills the [door_name] or [gate_name] placeholder. Whatever the state, its button
     * ends by reopening the checked-out dialog so the user can retry or close.
     */
    private void showStateDialog(final String state, String doorName) {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setView(convertView);
        builderSingle.setCancelable(false);

        //----Set Dialog Views
        Button btnOk;
        TextView tvMsg;
        LinearLayout layout_root;
        ImageView ivIcon;
        layout_root = (LinearLayout) convertView.findViewById(R.id.layout_root);
        ivIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        btnOk = (Button) convertView.findViewById(R.id.btn_ok);
        tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
        btnOk.setAllCaps(false);
        try {
            if (state.equalsIgnoreCase("SEARCHING")) {
                ivIcon.setImageResource(R.drawable.icn_more_door_access);
                tvMsg.setText(getResources().getString(R.string.txt_searching_for_door));
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_door_not_found);
                msg = msg.replace("[door_name]", doorName);
                tvMsg.setText(msg);
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (state.equalsIgnoreCase("DENIED")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                tvMsg.setText(getResources().getString(R.string.txt_access_denied));
                btnOk.setText(getResources().getString(R.string.txt_action_back));
            } else if (state.equalsIgnoreCase("SEARCHING_GATE")) {
                ivIcon.setImageResource(R.drawable.icn_more_door_access);
                String searchingMsg = getResources().getString(R.string.txt_searching_barrier_gate);
                tvMsg.setText(searchingMsg);
                btnOk.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("GATE_NOT_FOUND")) {
                ivIcon.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_barrier_gate_not_found);
                msg = msg.replace("[gate_name]", doorName);
                tvMsg.setText(msg);
                btnOk.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("Checked-InVisitor", ""+ e.getMessage());
        }

        //----Display Dialog
        dialog = builderSingle.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancelling a lock search sets searchCancelled so onScanFinished stays
                        // quiet, then stops the scan and drops any connection.
                        if (state.equalsIgnoreCase("SEARCHING")) {
                            if (bleDevice != null) {
                                Log.d("Checked-InVisitor", "stop scan");
                                searchCancelled = true;
                                bleDevice.stopScanWithListener();
                                if (bleDevice.isConnected()) {
                                    bleDevice.disconnect(true);
                                }
                            }
                        } else if (state.equalsIgnoreCase("SEARCHING_GATE")) {
                            Log.d("Checked-InVisitor", "stop scan");

                            // stop the hang timer
                            cancelHangTimer();

                            // disconnect from the gate if it is already connected
                            if (gattConnected) {
                                liftService.disconnect();

                                // unregister receiver broadcast
                                if (gattRegistered) {
                                    Log.d("Checked-InVisitor", "unregister gatt");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattRegistered = false;
                                }

                                if (serviceBound) {
                                    Log.d("Checked-InVisitor", "unbind service");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }

                                // stop the timer used for connecting to BLE
                                if (connectTimer != null) {
                                    connectTimer.cancel();
                                }
                            }

                            // The flag is set before the stop so any callback that arrives
                            // afterwards sees the search as cancelled.
                            searchCancelled = true;
                            scanLeDevices(false);

                            // reset searchRetries and scanPeriod values
                            resetScanState();
                        } else if (state.equalsIgnoreCase("GATE_NOT_FOUND")) {
                            // stop the hang timer
                            cancelHangTimer();

                            // reset searchRetries and scanPeriod values
                            resetScanState();
                        }
                        showCheckedOutDialog(visitorName);
                    }
                }
        );
    }

    /**
     * Rows are drawn entirely in getView. The empty from and to arrays give SimpleAdapter nothing
     * to bind itself. items is the fragment's visitorItems list.
     */
    public class VisitorListAdapter extends SimpleAdapter implements Filterable {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ArrayList<ProgressBar> progressBars;
        private Context context;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            try {
                ViewHolder holder;
                // Standard holder pattern: a recycled row reuses its holder, although the views
                // are looked up again on every call.
                if (convertView == null) {
                    rowView = this.inflater.inflate(R.layout.list_item_visitor, null);
                    holder = new ViewHolder();
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.photo = (ImageView) rowView.findViewById(R.id.ivPhoto);
                holder.nameText = (TextView) rowView.findViewById(R.id.tvName);
                holder.idText = (TextView) rowView.findViewById(R.id.tvID);
                holder.carText = (TextView) rowView.findViewById(R.id.tvCar);
                holder.checkInText = (TextView) rowView.findViewById(R.id.tvcheckin);
                holder.progressBar = (ProgressBar) rowView.findViewById(R.id.pb_photo);
                holder.checkInLayout = (LinearLayout) rowView.findViewById(R.id.llCheckin);
                holder.passText = (TextView) rowView.findViewById(R.id.tvPass);
                holder.durationText = (TextView) rowView.findViewById(R.id.tv_check_in_duration);
                holder.checkOutIcon = (ImageView) rowView.findViewById(R.id.img_security_checkout);
                holder.checkOutLayout = (LinearLayout) rowView.findViewById(R.id.ll_security_checkout);
                // Photos are cached in memory and on disk, and EXIF orientation is applied.
                holder.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
                optionsBuilder.considerExifParams(true);
                optionsBuilder.cacheOnDisk(true);
                optionsBuilder.cacheInMemory(true);
                holder.options = optionsBuilder.build();
                // Records each row's progress bar at its position until there is one per item,
                // tagging the photo view with that position.
                if (this.progressBars.size() < items.size()) {
                    holder.photo.setTag(Integer.valueOf(position));
                    this.progressBars.add(position, holder.progressBar);
                }
                holder.checkInLayout.setVisibility(View.VISIBLE);

                int checkoutAccess;
                // Security roles see the checkout icon. Owner, committee and staff see the
                // checkout area without the icon. Any other role leaves both views as inflated or
                // recycled.
                switch (userType) {
                    case "SECGUARDHS":
                        checkoutAccess = 2;
                        break;
                    case "OWNER":
                        checkoutAccess = 3;
                        break;
                    case "STAFF":
                        checkoutAccess = 5;
                        break;
                    case "COMMITTEE":
                        checkoutAccess = 4;
                        break;
                    case "SECADMIN":
                        checkoutAccess = 0;
                        break;
                    case "SECGUARD":
                        checkoutAccess = 1;
                        break;
                    default:
                        checkoutAccess = -1;
                        break;
                }
                if (checkoutAccess != 0 && checkoutAccess != 1 && checkoutAccess != 2) {
                    if (checkoutAccess == 3 || checkoutAccess == 4 || checkoutAccess == 5) {
                        holder.checkOutLayout.setVisibility(View.VISIBLE);
                        holder.checkOutIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.checkOutLayout.setVisibility(View.VISIBLE);
                    holder.checkOutIcon.setVisibility(View.VISIBLE);
                }

                // Map keys come from VisitorLoadTask: id holds the identity number, and visitorID
                // holds the record id used for check-out.
                HashMap item = (HashMap) getItem(position);
                String photoUrl = (String) item.get("photo");
                final String name = (String) item.get("name");
                String idNo = (String) item.get("id");
                String vehicle = (String) item.get("vehicleNo");
                String checkIn = (String) item.get("checkIn");
                final String gender = (String) item.get("gender");
                String duration = (String) item.get("checkedInDuration");
                String pass = (String) item.get("visitorPass");
                final String itemVisitToken = (String) item.get("visitToken");
                final String itemVisitorId = (String) item.get("visitorID");
                final String itemIdentityPhoto = (String) item.get("identityPhoto");
                Log.d("Checked-InVisitor", "photo: " + photoUrl);
                // org.json turns a JSON null into the string null, so that literal is treated the
                // same as an empty URL and gets the grey placeholder.
                if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equalsIgnoreCase("null")) {
                    holder.imageLoader.displayImage(photoUrl, holder.photo, holder.options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // A spinner replaces the photo while loading, and every end state
                            // (done, failed, cancelled) swaps them back.
                            holder.photo.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            holder.photo.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            holder.photo.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            if (gender.equalsIgnoreCase("M")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else if (gender.equalsIgnoreCase("F")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.photo.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("M")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    }
                }
                // Passes the row's visit token, record id, name and position to the confirmation
                // dialog.
                holder.checkOutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCheckoutConfirm(itemVisitToken, itemVisitorId, name, position);
                    }
                });
                identityPhoto = itemIdentityPhoto;

                int photoAccess;
                // A separate numbering from the checkout switch. Only 0 to 2 (owner, committee,
                // staff) get a tap action on the photo.
                switch (userType) {
                    case "SECGUARDHS":
                        photoAccess = 4;
                        break;
                    case "OWNER":
                        photoAccess = 0;
                        break;
                    case "STAFF":
                        photoAccess = 2;
                        break;
                    case "COMMITTEE":
                        photoAccess = 1;
                        break;
                    case "SECADMIN":
                        photoAccess = 5;
                        break;
                    case "SECGUARD":
                        photoAccess = 3;
                        break;
                    default:
                        photoAccess = -1;
                        break;
                }
                if (photoAccess == 0 || photoAccess == 1 || photoAccess == 2) {
                    holder.photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // An empty or null identity photo shows the no-photo dialog
                                // instead of opening the image viewer.
                                if (!itemIdentityPhoto.equalsIgnoreCase("") && !itemIdentityPhoto.equals("null") && itemIdentityPhoto != null) {
                                    Intent intent = new Intent(getActivity(), ShowImageByUrlActivity.class);
                                    intent.putExtra("url", itemIdentityPhoto);
                                    intent.putExtra("from", "vstChckIn");
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(0, 0);
                                } else {
                                    showNoPhotoDialog();
                                }
                            } catch (Exception e) {
                                Log.e("Checked-InVisitor", "Error : " + e.getMessage());
                            }
                        }
                    });
                }
                holder.nameText.setText(name);
                // Empty values show a dash so every column keeps a placeholder.
                if (!idNo.equalsIgnoreCase("") && !idNo.equalsIgnoreCase(null)) {
                    holder.idText.setText(idNo);
                    Log.d("Checked-InVisitor", "getView1: " + idNo);
                } else {
                    holder.idText.setText("-");
                }
                if (!vehicle.equalsIgnoreCase("") && !vehicle.equalsIgnoreCase(null)) {
                    holder.carText.setText(vehicle);
                } else {
                    holder.carText.setText("-");
                }
                if (!checkIn.equalsIgnoreCase("") && !checkIn.equalsIgnoreCase(null)) {
                    holder.checkInText.setText(checkIn);
                } else {
                    holder.checkInText.setText("-");
                }
                if (!duration.equalsIgnoreCase("") && !duration.equalsIgnoreCase(null)) {
                    holder.durationText.setText(duration);
                    Log.d("Checked-InVisitor", "getView1: " + duration);
                } else {
                    holder.durationText.setText("-");
                }
                if (!pass.equalsIgnoreCase("") && !pass.equalsIgnoreCase(null)) {
                    holder.passText.setText(pass);
                    Log.d("Checked-InVisitor", "getView2: " + pass);
                    return rowView;
                }
                holder.passText.setText("-");
                return rowView;
            } catch (Exception e) {
                Log.e("Checked-InVisitor", "Error :" + e.getMessage());
            }
            return rowView;
        }

        /**
         * Private, so only this fragment builds it. data must be an ArrayList because it is cast
         * and kept as items.
         */
        private VisitorListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            progressBars = new ArrayList<>();
            this.context = context;
            items = (ArrayList) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private class ViewHolder {
            ProgressBar progressBar;
            ImageView photo;
            TextView nameText;
            TextView idText;
            TextView carText;
            TextView checkInText;
            TextView durationText;
            TextView passText;
            LinearLayout checkInLayout;
            ImageView checkOutIcon;
            LinearLayout checkOutLayout;
            com.nostra13.universalimageloader.core.ImageLoader imageLoader;
            com.nostra13.universalimageloader.core.DisplayImageOptions options;
        }
    }

    /**
     * Posts one check-out. On success it moves on to the hardware unlocks; on an invalid id or
     * token it reloads the list and retries once with fresh values.
     */
    private class CheckOutTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String sessionToken;
        private final String visitId;
        private final String visitorToken;
        private final String name;
        private int position;

        CheckOutTask(String action, String sessionToken, String visitId, String visitorToken, String name, int position) {
            this.action = action;
            this.sessionToken = sessionToken;
            this.visitId = visitId;
            this.visitorToken = visitorToken;
            this.name = name;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses a new parameter set so only the four check-out keys are sent.
            params = new MultipartParams();
            params.add("sAction", action);
            params.add("sToken", sessionToken);
            params.add("iVisitorId", visitId);
            params.add("sVisitorToken", visitorToken);
            // A blocking network call, which is why it runs in doInBackground off the main thread.
            responseMap = client.post(params);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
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
            if (requestSuccess) {
                CommonUtilities.dismissProgressDialog();
                checkoutRetries = 0;
                // With no linked hardware, the visitor is done: the refresh dialog's OK reloads
                // the list. Otherwise visitorName is kept for the dialogs shown during the unlock
                // flow.
                if (hardwareList.size() == 0) {
                    dialogMessage = getResources().getString(R.string.txt_visitor_checked_out);
                    dialogMessage = dialogMessage.replace("[visitor_name]", name);
                    showRefreshDialog(dialogMessage);
                } else {
                    visitorName = name;
                    checkOutHardware();
                }
            } else {
                try {
                    // Wraps the response map to read its error text; a missing error key lands in
                    // the JSONException catch.
                    JSONObject object = new JSONObject(responseMap);
                    errorMessage = object.getString("error");
                    // Example: the first invalid-token failure raises checkoutRetries to 1 and
                    // reloads with the progress dialog still up. The reload skips its own dialog,
                    // dismisses the shared one, and re-runs this task for pendingPosition. A
                    // second failure in a row only shows a toast. Success sets the counter back to
                    // 0.
                    if (errorMessage.equals("Invalid visitor id/token.")) {
                        visitorItems.clear();
                        retryPending = true;
                        checkoutRetries++;
                        pendingPosition = position;
                        if (checkoutRetries == 1) {
                            refreshVisitors();
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.txt_something_went_wrong_please_try_again),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches one page of visitors with the given status and keyword, converts each JSON row into
     * a map appended to visitorItems, then updates the list or the empty view. loadMode chooses
     * the loading indicator: first uses the inline one, and anything else uses a progress dialog.
     */
    private class VisitorLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String sessionToken;
        private final String visitorType;
        private final String keyword;
        private final int startId;
        private final int limit;
        private final String loadMode;

        VisitorLoadTask(String action, String sessionToken, String visitorType, String keyword, int startId, int limit, String loadMode) {
            this.action = action;
            this.sessionToken = sessionToken;
            this.visitorType = visitorType;
            this.keyword = keyword;
            this.startId = startId;
            this.limit = limit;
            this.loadMode = loadMode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            params.add("sAction", action);
            params.add("sToken", sessionToken);
            params.add("sType", visitorType);
            params.add("sKeyword", keyword);
            // startId is the row offset. Example: the third page is requested with iLastId 40 and
            // iLimit 20.
            params.addInt("iLastId", startId);
            params.addInt("iLimit", limit);
            responseMap = client.post(params);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    visitorsJson = new JSONArray(responseMap.get("data").toString());
                    // Adds the size of the whole page before the rows are parsed; onScroll
                    // compares this total with the adapter's count.
                    loadedCount = loadedCount + visitorsJson.length();
                    for (int i = 0; i < visitorsJson.length(); i++) {
                        JSONObject jsonObject = visitorsJson.getJSONObject(i);
                        visitorId = jsonObject.getString("id");
                        displayName = jsonObject.getString("name");
                        visitorGender = jsonObject.getString("gender");
                        visitorPhoto = jsonObject.getString("photo");
                        identityPhoto = jsonObject.getString("identityPhoto");
                        visitStatus = jsonObject.getString("status");
                        identityType = jsonObject.getString("identityType");
                        identityNo = jsonObject.getString("identityNo");
                        vehicleType = jsonObject.getString("vehicleType");
                        vehicleNo = jsonObject.getString("vehicleNo");
                        visitTime = jsonObject.getString("visitTime");
                        checkInTime = jsonObject.getString("checkIn");
                        checkOutTime = jsonObject.getString("checkOut");
                        checkedInDuration = jsonObject.getString("checkedInDuration");
                        visitPass = jsonObject.getString("visitorPass");
                        visitToken = jsonObject.getString("visitToken");
                        Log.d("Checked-InVisitor", "doInBackground1: " + displayName);
                        Log.d("Checked-InVisitor", "doInBackground2: " + visitPass);
                        Log.d("Checked-InVisitor", "doInBackground3: " + checkedInDuration);
                        Log.d("Checked-InVisitor", "doInBackground4: " + visitToken);
                        // Each row is stored under the keys the adapter reads. Note the renaming:
                        // identityNo goes under id, and the server id goes under visitorID.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("visitorID", visitorId);
                        map.put("id", identityNo);
                        map.put("name", displayName);
                        map.put("status", visitorStatus);
                        map.put("checkIn", checkInTime);
                        map.put("gender", visitorGender);
                        map.put("photo", visitorPhoto);
                        map.put("vehicleNo", vehicleNo);
                        map.put("visitorPass", visitPass);
                        map.put("checkedInDuration", checkedInDuration);
                        map.put("visitToken", visitToken);
                        map.put("identityPhoto", identityPhoto);
                        visitorItems.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Checked-InVisitor", "Fail to catch json data. ");
                }
            } else {
                Log.e("Checked-InVisitor", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skipped during a check-out retry, because the check-out's progress dialog is still
            // showing and is reused.
            if (!retryPending) {
                if (loadMode.equalsIgnoreCase("first")) {
                    CommonUtilities.showLoadingIndicator(loadingIndicator);
                } else if (isAdded()) {
                    CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loadMode.equalsIgnoreCase("first")) {
                CommonUtilities.hideLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.dismissProgressDialog();
            }
            if (isAdded()) {
                if (requestSuccess) {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.VISIBLE);
                    noEventLayout.setVisibility(View.GONE);
                    // A load from offset 0 builds a new adapter over visitorItems and reattaches
                    // the click listener. Later pages only notify, because their rows were
                    // appended to the list the adapter already holds.
                    if (startId == 0) {
                        try {
                            if (getActivity() != null) {
                                visitorAdapter = new VisitorListAdapter(getActivity(), visitorItems,
                                        R.layout.list_item_visitor, new String[0], new int[0]);
                                visitorList.setAdapter(visitorAdapter);
                                visitorList.setTextFilterEnabled(true);
                                visitorAdapter.notifyDataSetChanged();
                                visitorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                        // A tap clears the shared flag before navigating, so
                                        // further taps do nothing until the flag is set again.
                                        if (CommonUtilities.isAdvertisementReady) {
                                            CommonUtilities.isAdvertisementReady = false;
                                            try {
                                                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                                                String selectedId = (String) ((HashMap) visitorAdapter.getItem(position)).get("visitorID");
                                                nextFragment = new VisitorProfileFragment();
                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("ID", selectedId);
                                                bundle.putString("caller", "CheckInVisitor");
                                                nextFragment.setArguments(bundle);
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.add(R.id.frame_container, nextFragment);
                                                transaction.hide(CheckInVisitorFragment.this);
                                                transaction.addToBackStack("VisitorProfileFragment");
                                                transaction.commit();
                                            } catch (Exception e) {
                                                Log.d("Checked-InVisitor", e.getMessage());
                                            }
                                        } else {
                                            Log.d("Kai", "flag disable");
                                        }
                                    }
                                });
                                // A pending check-out retry starts here, once the fresh first page
                                // is in place: the row at pendingPosition supplies the new token,
                                // id and name. An out-of-range position ends in the catch below
                                // and is only logged.
                                if (retryPending) {
                                    String pendingVisitToken = (String) visitorItems.get(pendingPosition).get("visitToken");
                                    String pendingVisitorId = (String) visitorItems.get(pendingPosition).get("visitorID");
                                    String pendingName = (String) visitorItems.get(pendingPosition).get("name");
                                    new CheckOutTask(checkOutAction, token, pendingVisitorId, pendingVisitToken, pendingName, pendingPosition).execute();
                                    retryPending = false;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Checked-InVisitor", "Error :" + e.getMessage());
                        }
                    } else {
                        visitorAdapter.notifyDataSetChanged();
                    }
                    // Cleared only after a successful page, so onScroll can request the next one.
                    loadingMore = false;
                } else {
                    // A failed or empty load with nothing loaded shows the no-visitor view, with
                    // search-specific text when a search was run. If rows were already loaded, the
                    // list stays as it is except in the limit-1 case, which re-shows the list
                    // views.
                    if (loadedCount == 0) {
                        swipeRefreshLayout.setVisibility(View.GONE);
                        listContainer.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.VISIBLE);
                        if (searchActive) {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in_search));
                        } else {
                            noEventText.setText(getResources().getString(R.string.txt_no_check_in));
                        }
                    } else if (limit == 1) {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        listContainer.setVisibility(View.VISIBLE);
                        noEventLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

}
