/*
 * Lets a user pick a block, a lift and a BLE controller board from a list supplied by the server,
 * then finds that board by scanning for its address and writes configuration commands to it over
 * GATT. LoadBlocksTask downloads the data and fills the nested blocks list, which the three
 * cascading spinners read. Pressing configure checks Bluetooth and scans for up to five seconds;
 * once the board is seen, the code registers gattReceiver and binds BLELiftService. The connection
 * then proceeds through broadcasts: service discovery finds the write characteristic and calls
 * writeConfiguration, which either clears the board, or clears it and then writes each id in the
 * board's range. Every unregister and unbind first checks the receiverRegistered and serviceBound
 * flags, so the cancel, timeout, disconnect and completion paths can each run teardown while later
 * paths skip work already done.
 */
package app.visitor.walkin;

import android.annotation.SuppressLint;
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleCommandUtils;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one configuration session in instance fields rather than passing it as
 * arguments; dialogs, scan callbacks, the service connection, the broadcast receiver and the
 * id-writing loop all read and write these fields directly.
 */
public class ConfigureBleControllerFragment extends Fragment {
    private static final String TAG = "ConfigureBLEControllerFragment";
    private ScrollView scrollView;
    private LinearLayout rootLayout, controllerLayout;
    private RelativeLayout noControllerLayout;
    private ImageButton backButton;
    private TextView hostNameView;
    private Button configureButton;
    private ProgressBar progressBar;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only when service discovery finds the matching characteristic; connect() resets it to
     * null so a new attempt never starts with the characteristic from an earlier connection.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private DeviceListAdapter deviceAdapter;
    private boolean scanning;
    private BLELiftService liftService;
    private CountDownTimer connectionTimer = null;
    private List<BluetoothGattCharacteristic> characteristics;
    /**
     * These lists run parallel to DeviceListAdapter's device list: index i of rssiValues, and of
     * scanResults (API 21 and up) or scanRecords (below 21), describes the same device.
     * startSearch creates only one of scanResults and scanRecords, depending on the API level.
     */
    private List<ScanResult> scanResults;
    private List<ScanFilter> scanFilters;
    private List<Integer> rssiValues;
    private List<byte[]> scanRecords;
    private Handler handler;
    /**
     * Static, so every instance of this fragment shares them; each show method overwrites
     * alertDialog, and the dismiss calls elsewhere act on whichever dialog was created last.
     */
    private static AlertDialog alertDialog, progressDialog;
    private SessionManager session;
    private String userType = "";
    private String bleAddress, token = "";
    /**
     * Set by the connected broadcast and read by the Cancel button of the searching dialog to
     * decide whether a live link must be torn down.
     */
    private boolean gattConnected = false;
    /**
     * True once the connection timer has ticked, and reset in its onFinish; the disconnect
     * broadcast reads it to choose between quietly resetting and reporting a failure.
     */
    private boolean timerTicked = false;
    /**
     * receiverRegistered and serviceBound track whether gattReceiver is registered and
     * serviceConnection is bound. Every unregister and unbind in this class checks and clears
     * them, so whichever teardown path runs first does the work and later paths skip it.
     */
    private boolean receiverRegistered = false;
    private boolean serviceBound = false;
    /**
     * Set by a disconnect broadcast that arrives after the timer has ticked; the id-writing loop
     * checks it before finishing, and startSearch clears it for each new search.
     */
    private boolean disconnected = false;
    /**
     * action is sent as sAction to the web service; the other strings are scratch values that
     * LoadBlocksTask overwrites while it parses each JSON entry.
     */
    String action = "configBleController", boardsJson, error, lastBlockId, blockName, liftJson,
            liftId, liftName, startId, endId, boardAddress, boardId;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs those two steps in
     * order, so success is set before the UI step reads it.
     */
    MultipartParams request = new MultipartParams();
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Each map in blocks holds blockId, block and, when lifts were sent, liftList. Each lift map
     * holds liftId, liftName and an optional boardList, and each board map holds boardId,
     * boardAddress, startId and endId, all as strings. liftsInBlock and boardsInLift point at the
     * lists for the current spinner selection.
     */
    private List<HashMap<String, Object>> blocks = new ArrayList<>(), lifts = new ArrayList<>(),
            boards = new ArrayList<>(), liftsInBlock = new ArrayList<>(), boardsInLift = new ArrayList<>();
    /**
     * Built in the same order as blocks, so a spinner position indexes both lists.
     */
    private List<String> blockNames = new ArrayList<>();
    /**
     * configType is add_id or delete_all_id after the type spinner reports a selection; the
     * selected* strings come from the chosen block, lift and board maps.
     */
    private String configType = "", selectedBlock = "", selectedLift = "", selectedAddress = "",
            selectedStartId = "", selectedEndId = "";
    /**
     * firstId and lastId are parsed from the chosen board's startId and endId; currentId walks
     * that inclusive range while add_id runs.
     */
    private int firstId, lastId, currentId;
    private SearchableSpinner blockSpinner, liftSpinner, controllerSpinner;
    private Spinner configTypeSpinner;
    /**
     * Set by the Cancel button and cleared by startSearch. It suppresses the timeout toast and the
     * scan-failure dialog, and stops the scan deadline from calling setScanning(false) a second
     * time.
     */
    private boolean searchCancelled = false;
    JSONArray dataArray;
    /**
     * Completes each connection attempt started by connect(): once the service is bound, it
     * connects to bleAddress and starts the connection timeout.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the binder to be a BLELiftService.LocalBinder; any other binder
            // type would throw ClassCastException here.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // If initialize() returns false, the search dialog is replaced by the
            // connection-failed dialog; execution then continues to the connect() call below.
            if (!liftService.initialize()) {
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
                showConnectionFailedDialog();
            }
            liftService.connect(bleAddress);
            // Five-second connection timeout that ticks once a second. Service discovery cancels
            // it; if it runs out first, onFinish treats the attempt as failed.
            connectionTimer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Marks that the attempt is under way, which tells the disconnect handler that
                    // a later drop is a failure to report.
                    timerTicked = true;
                }

                @Override
                public void onFinish() {
                    // Timeout path: it clears the tick flag, closes the search dialog, shows a
                    // failure toast unless the user has already cancelled, and releases the
                    // receiver and the service binding.
                    timerTicked = false;
                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                    if (!searchCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                    }
                    if (receiverRegistered) {
                        Log.d(TAG, "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(TAG, "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this only when the connection to the service is lost, not on
            // unbindService, so after a normal unbind liftService keeps its last value until
            // onStop clears it.
            liftService = null;
        }
    };
    /**
     * Handles three of the four actions in createGattIntentFilter; an intent with the
     * data-available action matches no branch and is ignored.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "connected");
                // Only records the state; the write characteristic is not looked up until the
                // services-discovered broadcast arrives.
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // A disconnect before the timer has ticked just cancels the timer and clears
                // gattConnected. A disconnect afterwards is treated as a failure: it marks the
                // session disconnected and releases the receiver and the service.
                if (!timerTicked) {
                    if (connectionTimer != null) {
                        connectionTimer.cancel();
                    }
                    gattConnected = false;
                } else {
                    if (liftService != null) {
                        Log.d(TAG, "disconnected");
                        disconnected = true;
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                // FAIL_DC replaces the progress dialog only while that dialog is
                                // on screen, which is when configuration commands are being
                                // written.
                                showStateDialog("FAIL_DC");
                            }
                        }
                        if (receiverRegistered) {
                            Log.d(TAG, "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(TAG, "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Cancelling the timer here keeps its onFinish from reporting a timeout and
                // tearing down the link while configuration is being written.
                connectionTimer.cancel();
                // These are fixed UUIDs for the GATT service and for the characteristic that
                // commands are written to. They are compared with UUID.toString(), which produces
                // lowercase hex, so the literals must stay lowercase.
                String ublox_service_uuid = "ad11cf40-063f-11e5-be3e-0002a5d5c51b";
                String ublox_characteristic_uuid = "bf3fbd80-063f-11e5-9e69-0002a5d5c503";
                // The search ends at the first service with the matching UUID. The inner break
                // ends the characteristic search once the writer is found and writeConfiguration
                // has run, and the outer break skips the remaining services whether or not the
                // characteristic was there.
                for (BluetoothGattService gattService : liftService.getGattServices()) {
                    if (gattService.getUuid().toString().equals(ublox_service_uuid)) {
                        characteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            if (gattCharacteristic.getUuid().toString().equals(ublox_characteristic_uuid)) {
                                // found ublox characteristic
                                Log.d(TAG, "gatt discovered");
                                writeCharacteristic = gattCharacteristic;
                                writeConfiguration();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the stored login. The token is sent with the block request, and a RESIDENTOWNER
        // user type is folded into RESIDENT before it is logged.
        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String companyid = user.get("companyid");
        userType = user.get("usertype");
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        }
        Log.d(TAG, "Usertype: " + userType);
        String userId = user.get("userid");
        AccountSettingManager accountUtil = new AccountSettingManager(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_configure_ble_controller, container, false);
        // Views must be bound before setupListeners attaches to them, and loadBlocks runs last so
        // that its dialogs and visibility changes have views to act on.
        bindViews(view);
        setupListeners();
        loadBlocks();
        return view;
    }

    @SuppressLint("NewApi")
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        scrollView = (ScrollView) view.findViewById(R.id.sv_controller);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        controllerLayout = (LinearLayout) view.findViewById(R.id.ll_controller);
        noControllerLayout = (RelativeLayout) view.findViewById(R.id.rl_no_controller);
        blockSpinner = (SearchableSpinner) view.findViewById(R.id.spin_block);
        liftSpinner = (SearchableSpinner) view.findViewById(R.id.spin_lift);
        controllerSpinner = (SearchableSpinner) view.findViewById(R.id.spin_controller);
        configTypeSpinner = (Spinner) view.findViewById(R.id.spin_configuration_type);
        configureButton = (Button) view.findViewById(R.id.btn_configure);
        hostNameView.setText(getResources().getString(R.string.txt_ble_controller));
    }

    /**
     * Starts the download only when both the network check and
     * CommonUtilities.isDeviceCheckPassed() succeed; otherwise it closes any shared progress
     * dialog and shows why. blocks is replaced before the task starts, so the parse appends into
     * an empty list.
     */
    private void loadBlocks() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                blocks = new ArrayList<>();
                new LoadBlocksTask(action, token).execute();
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
            // Only the offline branch switches to the empty layout; the device-check branch leaves
            // the current visibility as it was.
            controllerLayout.setVisibility(View.GONE);
            noControllerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the block, lift and board tree on a background thread and fills blocks;
     * onPostExecute then chooses which layout to show and fills the spinners.
     */
    private class LoadBlocksTask extends AsyncTask<Void, Void, Void> {
        private final String action, token;
        WebServiceClient api = new WebServiceClient();

        LoadBlocksTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The request carries two fields, sAction and sToken. The reply is a map whose
            // success, error and data entries are read below.
            request = new MultipartParams();
            request.putString("sAction", action);
            request.putString("sToken", token);
            response = api.send(request);

            // Boolean.parseBoolean returns true only for the text true (ignoring case), so any
            // other value of success counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // For example, data
                    // [{blockId:"1",block:"A",lift:[{liftId:"7",liftName:"L1",board:[{boardId:"3",boardAddress:"X",startId:"1",endId:"4"}]}]}]
                    // gives blocks one map, whose liftList holds one lift, whose boardList holds
                    // one board with ids 1 to 4.
                    dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);
                        lastBlockId = c.getString("blockId");
                        blockName = c.getString("block");
                        liftJson = c.getString("lift");
                        HashMap<String, Object> blockmap = new HashMap<>();
                        blockmap.put("blockId", lastBlockId);
                        blockmap.put("block", blockName);
                        // org.json's getString returns the text null for a JSON null. When lift is
                        // null the block map gets no liftList key, and a board value of null
                        // likewise leaves a lift map without boardList.
                        if (!liftJson.equalsIgnoreCase("null")) {
                            JSONArray liftArray = new JSONArray(c.get("lift").toString());
                            // lifts is replaced for each block, and boards for each lift, so every
                            // parent map keeps its own list instead of sharing one.
                            lifts = new ArrayList<>();
                            for (int j = 0; j < liftArray.length(); j++) {
                                JSONObject d = liftArray.getJSONObject(j);
                                liftId = d.getString("liftId");
                                liftName = d.getString("liftName");
                                boardsJson = d.getString("board");
                                HashMap<String, Object> liftmap = new HashMap<>();
                                liftmap.put("liftId", liftId);
                                liftmap.put("liftName", liftName);
                                if (!boardsJson.equalsIgnoreCase("null")) {
                                    JSONArray boardArray = new JSONArray(d.get("board").toString());
                                    boards = new ArrayList<>();
                                    for (int k = 0; k < boardArray.length(); k++) {
                                        JSONObject e = boardArray.getJSONObject(k);
                                        boardId = e.getString("boardId");
                                        boardAddress = e.getString("boardAddress");
                                        startId = e.getString("startId");
                                        endId = e.getString("endId");
                                        HashMap<String, Object> boardmap = new HashMap<>();
                                        boardmap.put("boardId", boardId);
                                        boardmap.put("boardAddress", boardAddress);
                                        boardmap.put("startId", startId);
                                        boardmap.put("endId", endId);
                                        boards.add(boardmap);
                                    }
                                    Log.d(TAG, "Board list[" + boards.size() + "]: " + String.valueOf(boards));
                                    liftmap.put("boardList", boards);
                                }
                                lifts.add(liftmap);
                            }
                            Log.d(TAG, "Lift list[" + lifts.size() + "]: " + String.valueOf(lifts));
                            blockmap.put("liftList", lifts);
                        }
                        blocks.add(blockmap);

                    }
                    Log.d(TAG, "Block list[" + blocks.size() + "]: " + String.valueOf(blocks));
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            Log.d(TAG, "status: " + success);
            // Skips all view work if the fragment was detached while the request was running.
            if (isAdded()) {
                if (success) {
                    // A successful reply with no blocks shows the same empty layout as a failed
                    // reply.
                    if (blocks.isEmpty()) {
                        controllerLayout.setVisibility(View.GONE);
                        noControllerLayout.setVisibility(View.VISIBLE);
                    } else {
                        noControllerLayout.setVisibility(View.GONE);
                        controllerLayout.setVisibility(View.VISIBLE);
                        try {
                            // The config spinner is filled first, then the block spinner, whose
                            // first selection leads to the lift and controller spinners being
                            // filled.
                            populateConfigSpinner();
                            populateBlockSpinner();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    controllerLayout.setVisibility(View.GONE);
                    noControllerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Wires keyboard handling, back navigation, the cascading spinner selections and the configure
     * button; it must run after bindViews.
     */
    protected void setupListeners() {

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // r.bottom is the bottom of the visible window area, so the gap below it
                        // is the keyboard height. With a root height of 2000 and r.bottom 1200,
                        // the gap of 800 exceeds 300 (15 percent) and the configure button is
                        // hidden; with r.bottom 1950 the gap of 50 shows the button again.
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = rootLayout.getRootView().getHeight();
                        // r.bottom is the position above soft keypad or device
                        // button.
                        // if keypad is shown, the r.bottom is smaller than that
                        // before.
                        int keypadHeight = screenHeight - r.bottom;

                        Log.d(TAG, "keypadHeight = " + keypadHeight);

                        if (keypadHeight > screenHeight * 0.15) {
                            // keyboard shown
                            configureButton.setVisibility(View.GONE);
                        } else {
                            configureButton.setVisibility(View.VISIBLE);
                        }
                    }
                });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when the touched view has focus; returning false leaves the
                // touch to be handled normally, so scrolling still works.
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

        // Losing focus on any of the four spinners also closes the keyboard.
        blockSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        liftSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        controllerSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        configTypeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Pops this fragment off the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        configTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Positions follow the order in which populateConfigSpinner adds its two labels: 0
                // means add_id and 1 means delete_all_id. Any other position leaves configType
                // unchanged.
                switch (pos) {
                    case 0:
                        configType = "add_id";
                        break;
                    case 1:
                        configType = "delete_all_id";
                        break;
                }
                Log.d(TAG, "selected configuration: " + configType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Drops the lift and controller lists and adapters left from the previous block,
                // then rebuilds the lift spinner for the newly chosen block.
                liftsInBlock = new ArrayList<>();
                boardsInLift = new ArrayList<>();
                liftSpinner.setAdapter(null);
                controllerSpinner.setAdapter(null);
                // pos indexes blockNames, which matches the order of blocks.
                selectedBlock = blockNames.get(pos);
                Log.d(TAG, "selected block: " + selectedBlock);
                populateLiftSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        liftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                boardsInLift = new ArrayList<>();
                controllerSpinner.setAdapter(null);
                // pos indexes liftsInBlock directly, because the lift adapter lists names in that
                // same order.
                selectedLift = (String) liftsInBlock.get(pos).get("liftName");
                Log.d(TAG, "selected lift: " + selectedLift);
                populateControllerSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        controllerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // reset type selection
                configTypeSpinner.setSelection(0);
                // Values come from the board map at the same index as the adapter row. startId and
                // endId must be decimal integers, or Integer.parseInt throws NumberFormatException
                // here.
                selectedAddress = (String) boardsInLift.get(pos).get("boardAddress");
                selectedStartId = (String) boardsInLift.get(pos).get("startId");
                selectedEndId = (String) boardsInLift.get(pos).get("endId");
                firstId = Integer.parseInt(selectedStartId);
                lastId = Integer.parseInt(selectedEndId);
                Log.d(TAG, "selected board: " + selectedAddress);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All scanning and connecting starts from this button, using whatever board was
                // last selected.
                checkBluetoothAndSearch();
            }
        });
    }

    /**
     * Builds display names from blocks and installs them with an adapter whose dropdown hides row
     * 0 behind a gone, zero-height TextView. setSelection(0) still makes row 0 the selected item,
     * so that entry appears only in the closed spinner. The lift and controller spinners use the
     * same adapter pattern.
     */
    private void populateBlockSpinner(){
        blockNames = new ArrayList<>();
        for (int i=0; i<blocks.size(); i++){
            String name = (String) blocks.get(i).get("block");
            blockNames.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, blockNames){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    TextView mTextView = new TextView(getContext());
                    mTextView.setHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                }else{
                    mView = super.getDropDownView(position, null, parent);
                }
                // The dropdown's scroll bar is switched off each time a row is requested.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockSpinner.setAdapter(adapter);
        blockSpinner.setTitle(getResources().getString(R.string.txt_block));
        blockSpinner.setSelection(0);
    }

    private void populateLiftSpinner(){
        // Takes the liftList of the first block whose name equals selectedBlock, so when several
        // blocks share a name, the first of them is always used.
        for (int i=0; i<blocks.size(); i++){
            HashMap<String, Object> map = blocks.get(i);
            String block = (String) map.get("block");
            if (block.equals(selectedBlock)){
                liftsInBlock = (List<HashMap<String, Object>>) map.get("liftList");
                break;
            }
        }

        List<String> liftNames = new ArrayList<>();

        for (int i=0; i<liftsInBlock.size(); i++){
            String name = (String) liftsInBlock.get(i).get("liftName");
            liftNames.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, liftNames){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    TextView mTextView = new TextView(getContext());
                    mTextView.setHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                }else{
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liftSpinner.setAdapter(adapter);
        liftSpinner.setTitle(getResources().getString(R.string.txt_lift));
        // Selects the first lift; the lift listener is what rebuilds the controller spinner for
        // it.
        liftSpinner.setSelection(0);
    }

    private void populateControllerSpinner(){
        // Takes the boardList of the first lift whose name equals selectedLift; the lookup
        // searches only the lifts of the chosen block.
        for (int i=0; i<liftsInBlock.size(); i++){
            HashMap<String, Object> map = liftsInBlock.get(i);
            String lift = (String) map.get("liftName");
            if (lift.equals(selectedLift)){
                boardsInLift = (List<HashMap<String, Object>>) map.get("boardList");
                break;
            }
        }

        List<String> boardAddresses = new ArrayList<>();

        // Rows show board addresses in boardsInLift order, which the controller listener relies on
        // when it looks up a board by position.
        for (int i=0; i<boardsInLift.size(); i++){
            HashMap<String, Object> map = boardsInLift.get(i);
            String boardID = (String) map.get("boardId");
            String address = (String) map.get("boardAddress");
            boardAddresses.add(address);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, boardAddresses){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if(position == 0){
                    TextView mTextView = new TextView(getContext());
                    mTextView.setHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                }else{
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        controllerSpinner.setAdapter(adapter);
        controllerSpinner.setTitle(getResources().getString(R.string.txt_ble_controller));
        controllerSpinner.setSelection(0);
    }

    /**
     * Two fixed entries whose order defines the positions the type listener maps to configType;
     * unlike the other spinners, this dropdown shows row 0.
     */
    private void populateConfigSpinner(){
        List<String> types = new ArrayList<>();
        types.add(getResources().getString(R.string.txt_add_id));
        types.add(getResources().getString(R.string.txt_delete_all_id));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, types) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return mView;
                }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configTypeSpinner.setAdapter(adapter);
        configTypeSpinner.setSelection(0);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard attached to the given view's window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @SuppressLint("NewApi")
    private void checkBluetoothAndSearch() {
        // Initializes a Bluetooth adapter through BluetoothManager.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                startSearch();
            } else {
                // A disabled adapter gets the same dialog as a failed connection, asking the user
                // to turn Bluetooth on, and no scan is started.
                showConnectionFailedDialog();
            }
        }
    }

    @SuppressLint("NewApi")
    private void startSearch() {
        handler = new Handler();
        deviceAdapter = new DeviceListAdapter();
        rssiValues = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }
        initScanCallback();
        initScanSettings();
        searchCancelled = false;
        scanning = true;
        disconnected = false;
        showStateDialog("SEARCHING");
        setScanning(true);
    }

    /**
     * Keeps the devices seen during a search; the scan deadline and the scan-failure handler use
     * its count to decide whether the board was found.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            LayoutInflater.from(getContext());
        }

        @SuppressLint("NewApi")
        public void addScanResult(BluetoothDevice device, int rssi, ScanResult scanResult) {
            // A new device is appended to all three lists, and a repeat sighting replaces its RSSI
            // and scan result at the device's existing index, keeping the lists aligned. The
            // lookup uses BluetoothDevice.equals, which compares hardware addresses.
            if (!devices.contains(device)) {
                devices.add(device);
                rssiValues.add(rssi);
                scanResults.add(scanResult);
            } else {
                rssiValues.remove(devices.indexOf(device));
                rssiValues.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), scanResult);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @SuppressLint("NewApi")
        public void addLegacyResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Same as addScanResult, but stores raw scan records for scans below API 21.
            if (!devices.contains(device)) {
                devices.add(device);
                rssiValues.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                rssiValues.remove(devices.indexOf(device));
                rssiValues.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Returns the supplied view unchanged; no row layout is inflated.
            return view;
        }
    }

    @SuppressLint("NewApi")
    private void initScanSettings() {
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = builder.build();
            scanFilters = new ArrayList<>();
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder().setDeviceAddress(selectedAddress);
            ScanFilter scanFilter = filterBuilder.build();
            scanFilters.add(scanFilter);
        }
    }

    @SuppressLint("NewApi")
    private void initScanCallback() {

        if (Build.VERSION.SDK_INT < 21) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Legacy scans report every device nearby, so the address is compared here;
                    // the first match stops the scan and starts the connection.
                    if (device.getAddress().equals(selectedAddress)) {
                        Log.d(TAG, "device " + selectedAddress + " found");
                        deviceAdapter.addLegacyResult(device, rssi, scanRecord);
                        deviceAdapter.notifyDataSetChanged();
                        setScanning(false);
                        connect(selectedAddress);
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    if (device.getAddress().equals(selectedAddress)) {
                        Log.d(TAG, "device " + selectedAddress + " found");
                        deviceAdapter.addScanResult(device, rssi, result);
                        deviceAdapter.notifyDataSetChanged();
                        // The scan is stopped first, then connect() registers the receiver and
                        // binds the service.
                        setScanning(false);
                        connect(selectedAddress);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d(TAG, "Scan fail" + String.valueOf(errorCode));
                    if (searchCancelled) {
                        Log.d(TAG, "cancel searching");
                    } else {
                        if (isAdded()) {
                            if (deviceAdapter.getCount() == 0) {
                                if (alertDialog != null) {
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                }
                                showStateDialog("LIFT_NOT_FOUND");
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }
            };
        }
    }

    /**
     * Lists the four connection actions that gattReceiver listens for while registered.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onStop() {
        Log.d(TAG, "STOP");
        super.onStop();
        if (liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            liftService.close();
            liftService = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "DESTROY");
        super.onDestroy();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            receiverRegistered = false;
        }
    }

    @SuppressLint("NewApi")
    private void setScanning(boolean enable) {
        if (enable) {
            int SCAN_PERIOD = 5000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // At the deadline, an empty device list while still scanning means the board
                    // was not seen, so the search dialog becomes LIFT_NOT_FOUND. If a result
                    // arrived, the adapter is not empty and this step is skipped.
                    if (deviceAdapter.isEmpty() && scanning) {
                        if (alertDialog != null) {
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        }
                        showStateDialog("LIFT_NOT_FOUND");
                    }
                    // After a cancel, the Cancel button has already stopped the scan.
                    if (!searchCancelled) {
                        setScanning(false);
                    }
                }
            }, SCAN_PERIOD);
            scanning = true;
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // With no scanner the scan is skipped, and the deadline above later reports
                // LIFT_NOT_FOUND.
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            if (scanning) {
                Log.d(TAG, "stop scanning");
                scanning = false;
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
     * Builds a non-cancelable dialog for one of four states, SEARCHING, LIFT_NOT_FOUND, FAIL_DC
     * and CONFIG_DONE, compared ignoring case; any other string keeps the layout's default icon
     * and texts. The new dialog replaces the shared alertDialog reference without dismissing the
     * old one.
     */
    private void showStateDialog(final String state) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View view = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvError = (TextView) view.findViewById(R.id.tv_msg);

        try {
            if (state.equalsIgnoreCase("SEARCHING")) {
                imgIcon.setImageResource(R.drawable.icn_ble_lift_blue);
                tvError.setText(getResources().getString(R.string.txt_searching_for_lift));
                btnOK.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("LIFT_NOT_FOUND")){
                imgIcon.setImageResource(R.drawable.icon_alert);
                tvError.setText(getResources().getString(R.string.txt_no_lift_found));
                btnOK.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (state.equalsIgnoreCase("FAIL_DC")){
                imgIcon.setImageResource(R.drawable.icon_alert);
                tvError.setText(getResources().getString(R.string.txt_configuration_fail_dc));
                btnOK.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (state.equalsIgnoreCase("CONFIG_DONE")){
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                tvError.setText(getResources().getString(R.string.txt_configuration_done));
                btnOK.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = builder.create();
        // The window background is made transparent, so only the inflated layout is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the SEARCHING state the button is labelled Cancel: after closing the dialog
                // it tears down any link that has already connected, then marks the search as
                // cancelled and stops scanning. In the other states the button only closes the
                // dialog.
                alertDialog.dismiss();
                if (state.equalsIgnoreCase("SEARCHING")) {
                    Log.d(TAG, "stop scan");
                    // Full teardown happens only after the connected broadcast; before that only
                    // the scan is stopped, and the pending timer and binding are left to the
                    // timeout path.
                    if (gattConnected) {
                        liftService.disconnect();
                        if (receiverRegistered) {
                            Log.d(TAG, "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(TAG, "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectionTimer != null) {
                            connectionTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);
                }
            }
        });
    }

    /**
     * Shown when Bluetooth is off or the service fails to initialize; its try-again button only
     * closes the dialog, so the user must press configure again.
     */
    private void showConnectionFailedDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View view = factory.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
        btnOK.setAllCaps(false);

        try {
            imgIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.SERIF, Typeface.NORMAL);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnOK.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @SuppressLint("NewApi")
    private void connect(String address) {
        bleAddress = address;
        connectionTimer = null;
        gattConnected = false;
        timerTicked = false;
        serviceBound = false;
        receiverRegistered = false;
        writeCharacteristic = null;
        characteristics = null;
        Log.d(TAG, "trying to connect");
        // The BLELiftService is bound to access its API.
        if (!receiverRegistered) {
            Log.d(TAG, "register gatt");
            getActivity().registerReceiver(gattReceiver, createGattIntentFilter());
            receiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d(TAG, "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Runs once the write characteristic is found. It swaps the search dialog for the progress
     * dialog, which must come first because it creates progressBar, then writes according to
     * configType.
     */
    private void writeConfiguration() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        showProgressDialog();
        switch (configType) {
            case "add_id":
                try {
                    // add_id first sends the command from buildDeleteAllCommand, waits three
                    // seconds, then writes one buildSetIdCommand per id from firstId to lastId
                    // inclusive.
                    liftService.writeCharacteristic(writeCharacteristic, BleCommandUtils.buildDeleteAllCommand());
                    progressBar.setProgress(10);
                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            final Handler uiHandler = new Handler();
                            currentId = firstId;
                            // The background thread only paces the work: it posts one write to the
                            // UI thread, sleeps two seconds, and loops while currentId is at most
                            // lastId. currentId is advanced only inside the posted runnable, so
                            // each write uses the id current when that runnable runs.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    while (currentId <= lastId) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // do something in ui thread
                                                Log.d(TAG, "id: " + currentId);
                                                liftService.writeCharacteristic(writeCharacteristic, BleCommandUtils.buildSetIdCommand(currentId));
                                                // Progress maps ids onto 10 to 100 using integer
                                                // division: with lastId 20, id 1 gives 1*90/20+10 =
                                                // 14, and id 20 gives 100.
                                                int progress = (currentId * 90 / lastId) + 10;
                                                Log.d(TAG, "progress: " + progress);
                                                progressBar.setProgress(progress);
                                                currentId++;
                                            }
                                        });
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // After the loop, a final post hands off to
                                    // finishConfiguration, which is skipped when a disconnect
                                    // broadcast has set disconnected, since that handler has
                                    // already reported the failure.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // do something in ui thread
                                            if (!disconnected) {
                                                finishConfiguration();
                                            }
                                        }
                                    });
                                }
                            }).start();

                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "delete_all_id":
                // delete_all_id sends only the buildDeleteAllCommand write, fills the bar to 100
                // and goes straight to finishConfiguration.
                liftService.writeCharacteristic(writeCharacteristic, BleCommandUtils.buildDeleteAllCommand());
                progressBar.setMax(100);
                progressBar.setProgress(100);
                finishConfiguration();
                break;
        }
    }

    /**
     * Waits three seconds after the last write, then unregisters the receiver, unbinds the
     * service, closes the progress dialog and shows CONFIG_DONE.
     */
    private void finishConfiguration() {
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (receiverRegistered) {
                    Log.d(TAG, "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    receiverRegistered = false;
                }
                if (serviceBound) {
                    Log.d(TAG, "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                showStateDialog("CONFIG_DONE");
            }
        }.start();
    }

    /**
     * Creates the non-cancelable progress dialog and assigns progressBar, which writeConfiguration
     * updates; the bar starts at 2 out of 100. The dialog is stored in the shared progressDialog,
     * so the disconnect handler and finishConfiguration can close it.
     */
    private void showProgressDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View view = factory.inflate(R.layout.dialog_common_progress2, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(false);

        TextView tvDesc = (TextView) view.findViewById(R.id.tv_progress_desc);
        tvDesc.setText(getString(R.string.txt_configure_process_warning));

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.ll_root);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_progress_status);
        tvTitle.setText(getString(R.string.txt_configurating));

        progressBar = (ProgressBar) view.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgress(2);

        progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
        Log.d(TAG, "shown");
    }
}
