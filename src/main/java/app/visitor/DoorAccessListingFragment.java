/*
 * Lists the smart door locks and Bluetooth barrier gates the signed-in user may open, and drives
 * the Bluetooth unlock of a tapped entry. Lock data comes either from a web request (resident or
 * visitor form) or, offline, from the copy saved in AccountSettingManager. It is parsed into lists
 * of string-keyed maps that two RecyclerView adapters render. A door tap first checks the lock's
 * weekly access group or today's booking, then goes through BleManager to find, connect and open
 * the lock, with results posted to UiHandler on the main thread. A gate tap scans for the gate's
 * address, binds BLELiftService, waits for GATT service discovery, writes an encrypted command and
 * records the entry, all under scan, connect, write and hang timers that share retry counters and
 * the static status dialog.
 */
package app.visitor;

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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ioicommunity.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.component.ComponentFactory;
import app.device.BioSwitchHelper;
import app.device.BleManager;
import app.device.ConnectTask;
import app.device.ConnectionListener;
import app.device.DeviceDispatcher;
import app.device.DeviceType;
import app.device.BlacklistTask;
import app.device.Ma300OpenTask;
import app.device.Uuids;
import app.device.ZkBluetoothDevice;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between the main thread and the AsyncTask worker threads. The tasks write
 * requestSuccess, responseMap, errorMessage and the lists in doInBackground, and onPostExecute
 * reads them afterwards on the main thread. The lock and gate flows also share state through
 * fields: unlocking blocks new taps, retryCount and searchRetryCount count retries, and the static
 * dialog and currentDevice are shared by every instance.
 */
public class DoorAccessListingFragment extends Fragment {

    // declare variable from session
    private String token = "";
    /**
     * Normalized in onCreate to RESIDENT, STAFF or SECGUARDHS, while any other value is kept as
     * read. Only RESIDENT fills unitId and shows the gate section, and the value is sent as sType
     * by LockLoadTask.
     */
    private String userType = "";
    /**
     * Stays empty for non-residents, and AddEntryTask then leaves iPropertyId out of the request.
     */
    private String unitId = "";
    private String userId = "";

    // declare internal variable
    private String fragmentFrom = "";
    /**
     * Read from the VisitorId argument and sent as iVisitorId by VisitorLoadTask.
     */
    private String visitorIdValue = "";
    /**
     * True only when the fragment is opened with FRAGMENT_FROM equal to "MyVisitDetail2". It
     * selects the visitor request and the visitor cache key everywhere the two modes differ.
     */
    private boolean flagMyVisit = false;
    /**
     * Set from the tapped gate's type. recordEntry then rewrites it in place to CHECKIN (for
     * ENTRY) or CHECKOUT before sending.
     */
    private String entryType;
    /**
     * Id of the last tapped gate, sent as iHardwareId when the entry is recorded.
     */
    private String hardwareId;

    // declare variable
    private String smartLockAction = "getSmartLock";
    /**
     * The load tasks compare their action to these fields with ==. The match holds because
     * loadVisitorLocks and loadResidentLocks pass these same field objects to the task
     * constructors.
     */
    private String visitorSmartLockAction = "getVisitorSmartLock";
    private String addEntryAction = "addResidentEntry";
    /**
     * Cached lock JSON, read once in onCreate. In resident mode it holds the whole saved data
     * array, whose objects carry Lock and BLE2. In visitor mode it holds a single Lock array, as
     * saved by VisitorLoadTask.
     */
    private String lockJson;

    // declare request variable
    MultipartParams requestBuilder = new MultipartParams();
    /**
     * Written by a task on its worker thread once client.send returns. It must contain success and
     * error entries, and data when the request succeeds.
     */
    HashMap<String, Object> responseMap;
    /**
     * Parsed from the response's success entry. onPostExecute uses it to choose between the list
     * and the empty view.
     */
    Boolean requestSuccess;

    // declare get data variable
    JSONArray dataArray;
    String errorMessage;
    /**
     * Scratch fields reused by every parse loop. Each record is copied into a new map before the
     * next iteration overwrites them, so a map never changes after it is built.
     */
    private String lockName, pairingCode, lockPassword, serialNo, lockModel, lockType;
    private String lockListJson, accessGroupJson, bookingJson, bookingTimeJson;
    private String accessDay, fullDay, startTime, endTime, bookingDate, allowEarlyAccess, earlyAccessDuration;
    private String bleId, bleName, bleType, bleAddress, bleJson;
    /**
     * One map per lock with keys name, pairingcode, password, serialno, model and type, plus
     * accessGroup or booking lists for those two types. The parsers append to it, so every load
     * path replaces or clears it first.
     */
    private ArrayList<HashMap<String, Object>> doorList = new ArrayList<>();
    /**
     * Rebuilt for each ACCESSGROUP lock. Each entry holds day, fullday, starttime and endtime.
     */
    private ArrayList<HashMap<String, Object>> accessGroupList = new ArrayList<>();
    /**
     * Rebuilt for each BOOKING lock. Each entry holds bookingdate, allowEarlyAccess,
     * earlyAccessDuration and its own bookingtime list.
     */
    private ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
    /**
     * Time slots of one booking, each with starttime and endtime in hh:mm a form.
     */
    private ArrayList<HashMap<String, Object>> bookingTimeList = new ArrayList<>();
    /**
     * One map per BLE2 gate with id, name, type and address. It is filled for every user type but
     * shown only to residents.
     */
    private ArrayList<HashMap<String, Object>> gateAccessList = new ArrayList<>();

    // declare UI
    private LinearLayout doorAccessTitle;
    private LinearLayout doorAccessContents;
    private LinearLayout gateAccessTitle;
    private LinearLayout gateAccessContents;
    /**
     * Shown in place of refreshLayout when nothing can be listed or the request failed.
     */
    private RelativeLayout noDoorAccessView;
    private RecyclerView doorRecycler;
    private RecyclerView gateRecycler;
    private SwipeRefreshLayout refreshLayout;
    private ImageButton backButton;
    /**
     * Doubles as the offline indicator. showCachedLocks swaps in the wifi-off icon and disables
     * the button, and refreshLockView restores the help icon and re-enables it.
     */
    private ImageButton helpButton;
    /**
     * Visible only in offline display, when a last-update time was saved.
     */
    private TextView hostNameText, lastUpdateText;

    /**
     * Recreated for every list the fragment shows, because a layout manager can belong to only one
     * RecyclerView at a time.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Both adapters are rebuilt on each load rather than updated, and each keeps a reference to
     * the list it was given.
     */
    private RecyclerView.Adapter doorAdapter = null;
    private RecyclerView.Adapter gateAdapter = null;

    // declare session
    private SessionManager sessionPrefs;
    /**
     * Holds the saved lock JSON for both modes and the last-update time shown offline.
     */
    private AccountSettingManager prefs;

    /**
     * Reads the session, normalizes the user type and picks resident or visitor mode from the
     * arguments. It loads that mode's cached lock JSON before any view exists, so bindViews can
     * show it at once when offline. The write-status receiver is registered here, and onPause
     * unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionPrefs = new SessionManager(getActivity().getApplicationContext());
        // init must run before getUserDetails so the session values can be read.
        sessionPrefs.init();
        HashMap<String, String> ui = sessionPrefs.getUserDetails();
        token = ui.get("token");
        String companyId = ui.get("companyid");
        userType = ui.get("usertype");
        userId = ui.get("userid");
        // Mapping examples: RESIDENTOWNER becomes RESIDENT and records unitid, and SECGUARD
        // becomes SECGUARDHS. An unlisted type passes through unchanged, so every later RESIDENT
        // check treats it as a non-resident.
        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
            userType = "RESIDENT";
            unitId = ui.get("unitid");
        } else if (userType.equalsIgnoreCase("ADMIN") || userType.equalsIgnoreCase("STAFF")) {
            userType = "STAFF";
        } else if (userType.equalsIgnoreCase("SECADMIN") || userType.equalsIgnoreCase("SECGUARD")) {
            userType = "SECGUARDHS";
        }
        String visitorId = ui.get("userid");

        // With no arguments, or with any other FRAGMENT_FROM value, the fragment stays in resident
        // mode.
        Bundle args = getArguments();
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM");
            visitorIdValue = args.getString("VisitorId");

            if (fragmentFrom != null && fragmentFrom.equals("MyVisitDetail2")) {
                flagMyVisit = true;
                Log.d("DoorAccessListingFragment", "visitor id: " + visitorIdValue);
            } else
                flagMyVisit = false;
        } else {
            flagMyVisit = false;
        }

        prefs = new AccountSettingManager(getActivity().getApplicationContext());
        // The two modes read separate cached copies, so an offline visitor view and an offline
        // resident view each show their own last saved locks.
        if (flagMyVisit) {
            lockJson = prefs.getLockDetailsMyVisit();
        } else {
            lockJson = prefs.getLockDetails();
        }
        Log.d("DoorAccessListingFragment", "lock from shared preference: "+ lockJson);

        // Created before any gate tap, because startBluetoothConnect gives it the gate's MAC
        // address and unlockGate uses it to encrypt the command.
        bleEncryptUtils = new BleEncryptUtils();

        // Registered as not exported, so only broadcasts from within the app or from the system
        // reach it. The receiver sets writeSucceeded, which the 3 s check in unlockGate reads.
        IntentFilter filter = new IntentFilter(WRITE2_SUBSCRIBE);
        getActivity().registerReceiver(writeStatusReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inflates the layout. bindViews must run before setClickListeners, because the listeners are
     * attached to views that bindViews looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_door_access_listing, container, false);

        bindViews(view);

        setClickListeners();

        return view;
    }

    /**
     * Looks up the views and creates uiHandler on the main thread, so messages sent from Bluetooth
     * callbacks are handled there. It then picks cached or live data. When the previous screen was
     * RESIDENT or ADMIN and that home activity is in offline mode, the saved JSON is shown. Every
     * other case loads from the server.
     */
    private void bindViews(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.ll_root);
        doorAccessTitle = view.findViewById(R.id.ll_door_access_title);
        doorAccessContents = view.findViewById(R.id.ll_door_access_contents);
        gateAccessTitle = view.findViewById(R.id.ll_gate_access_title);
        gateAccessContents = view.findViewById(R.id.ll_gate_access_contents);
        noDoorAccessView = view.findViewById(R.id.rl_no_door_access);
        doorRecycler = view.findViewById(R.id.rv_door_access);
        gateRecycler = view.findViewById(R.id.rv_gate_access);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        backButton = view.findViewById(R.id.img_navigate_back);
        helpButton = view.findViewById(R.id.toolbar_icon);
        lastUpdateText = view.findViewById(R.id.tv_last_update);
        hostNameText = view.findViewById(R.id.tv_host_name);
        // The toolbar title is fixed here, and the right-hand toolbar icon becomes the help
        // button.
        hostNameText.setText(getResources().getString(R.string.txt_smart_access));
        helpButton.setBackgroundResource(R.drawable.icn_question_black);
        helpButton.setVisibility(View.VISIBLE);

        doorRecycler.setNestedScrollingEnabled(false);
        gateRecycler.setNestedScrollingEnabled(false);

        uiHandler = new UiHandler(this);

        // The offline flag is read from the home activity that matches the previous screen. With
        // an unknown previous screen, no offline flag is consulted and the data is always loaded
        // live.
        if (CommonUtilities.lastFragmentName.equals("RESIDENT")) {
            if (ResidenceHomeActivityBM.offlineMode)
                showCachedLocks();
            else
                refreshLockView();
        } else if (CommonUtilities.lastFragmentName.equals("ADMIN")) {
            if (CommitteeHomeActivityBM.offlineMode)
                showCachedLocks();
            else
                refreshLockView();
        } else
            refreshLockView();
    }

    /**
     * Offline display. It marks the help button as the offline indicator, shows when the cache was
     * last saved, and parses the cached JSON with the resident-format parser. Example: a saved
     * time T turns the [date] placeholder of txt_last_update_date into T, while a null or empty
     * value hides the line.
     */
    private void showCachedLocks() {
        helpButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_blue));
        helpButton.setEnabled(false);
        String lastUpdate = prefs.getLatestUpdateSmartAccess();
        Log.d("DoorAccessListingFragment", "last update: "+ lastUpdate);
        if (lastUpdate != null && !lastUpdate.isEmpty()) {
            lastUpdateText.setVisibility(View.VISIBLE);
            lastUpdateText.setText(getResources().getString(R.string.txt_last_update_date).replace("[date]", lastUpdate));
        } else {
            lastUpdateText.setVisibility(View.GONE);
        }

        // A fresh list is needed because parseLockList appends to doorList.
        doorList = new ArrayList<>();
        parseLockList(lockJson);
    }

    /**
     * Online display. It restores the help icon and state, hides the last-update line and starts
     * the load for the current mode.
     */
    private void refreshLockView() {
        helpButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_question_black));
        helpButton.setEnabled(true);
        lastUpdateText.setVisibility(View.GONE);
        if (flagMyVisit) { // myVisit mode
            loadVisitorLocks();
        } else { // resident mode
            loadResidentLocks();
        }
    }

    /**
     * Back pops this fragment off the activity's back stack, and help opens the contact dialog.
     * Pull-to-refresh reparses the cache when offline and reloads from the server when online,
     * using the same offline test as bindViews.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuestionDialog();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.lastFragmentName.equals("RESIDENT")) {
                    if (ResidenceHomeActivityBM.offlineMode) {
                        // The offline refresh runs synchronously, so the spinner is shown and
                        // hidden around the parse. doorList is cleared first because parsing
                        // appends to it.
                        refreshLayout.setRefreshing(true);
                        doorList.clear();
                        parseLockList(lockJson);
                        refreshLayout.setRefreshing(false);
                    } else
                        refreshLocks();
                } else if (CommonUtilities.lastFragmentName.equals("ADMIN")) {
                    if (CommitteeHomeActivityBM.offlineMode) {
                        refreshLayout.setRefreshing(true);
                        doorList.clear();
                        parseLockList(lockJson);
                        refreshLayout.setRefreshing(false);
                    } else
                        refreshLocks();
                } else
                    refreshLocks();
            }
        });
    }

    /**
     * Online refresh, guarded by the network check and then the device check. Either failure
     * closes any progress dialog, shows a message and stops the spinner.
     */
    private void refreshLocks() {
        // check Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // On success the spinner is stopped right after the request starts, and the task's own
            // progress dialog covers the wait.
            if (CommonUtilities.isDeviceCheckPassed()) {
                refreshLayout.setRefreshing(true);
                doorList.clear();
                if (flagMyVisit) { // myVisit mode
                    loadVisitorLocks();
                } else { // resident mode
                    loadResidentLocks();
                }
                CommonUtilities.isLoggedInFlag = false;
                refreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
                refreshLayout.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Visitor load. With a network and a passing device check, it starts VisitorLoadTask on a new
     * doorList. With a network but a failed check, it only shows the lost-connection dialog and
     * leaves the list as it is. Without a network, it parses the cached visitor lock array through
     * parseCachedLocks.
     */
    private void loadVisitorLocks() {
        // check Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                doorList = new ArrayList<>();
                // The task parses into doorList from its worker thread, so the list is replaced
                // just before the task starts.
                new VisitorLoadTask(visitorSmartLockAction, token, visitorIdValue).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            // The visitor cache holds a bare Lock array, which is why parseCachedLocks is used
            // here and not parseLockList.
            doorList = new ArrayList<>();
            parseCachedLocks(lockJson);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Resident and staff load, with the same three outcomes as loadVisitorLocks. Offline it uses
     * parseLockList, which expects the full data array saved by LockLoadTask.
     */
    private void loadResidentLocks() {
        // check Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                doorList = new ArrayList<>();
                gateAccessList = new ArrayList<>();
                // userType is sent in its normalized form, for example RESIDENT for a resident
                // owner.
                new LockLoadTask(smartLockAction, token, userType).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            doorList = new ArrayList<>();
            // Both lists are replaced because parseLockList appends to doorList and
            // gateAccessList.
            gateAccessList = new ArrayList<>();
            parseLockList(lockJson);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Reports a gate opening to the server. It is called from unlockGate after the write has been
     * sent, so a failure here only shows a dialog. A type of ENTRY is mapped to CHECKIN and
     * anything else to CHECKOUT.
     */
    public void recordEntry() {
        // check Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // entryType is overwritten in place. The next gate tap resets it from that gate's
                // type before this runs again.
                if (entryType.equals("ENTRY"))
                    entryType = "CHECKIN";
                else
                    entryType = "CHECKOUT";
                // "BUTTON" goes into AddEntryTask's entryType slot and the direction goes into its
                // type slot. The request therefore carries sEntryType=BUTTON and sType=CHECKIN or
                // CHECKOUT.
                new AddEntryTask(addEntryAction, token, userType, userId, unitId, "BUTTON", entryType, hardwareId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Releases the receivers registered by this fragment. The GATT receiver is unregistered only
     * when its flag shows it is registered. The write-status receiver from onCreate is
     * unregistered on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gattRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }
        getActivity().unregisterReceiver(writeStatusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A gate scan left running from before the pause is stopped, but only when an adapter
        // exists and Bluetooth is on.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                if (scanning) {
                    setScanning(false);
                }
            }
        }
        // Unbinds first and then closes the lift service. Clearing liftService lets the next gate
        // tap bind a new one through connectToGate.
        if (liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            liftService.close();
            liftService = null;
        }
    }

    /**
     * Parses the visitor cache, a plain JSON array of locks, into doorList. Every entry is given
     * type MyVisit, so its row shows no time line and a tap goes straight to startDoorAccess with
     * no schedule check. A null input or the text "null" shows the empty view, and so does an
     * empty array.
     */
    private void parseCachedLocks(String responseData) {
        if (responseData != null && !responseData.equalsIgnoreCase("null")) {
            try {
                // The progress dialog covers the synchronous parse and is closed once every lock
                // has been read.
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
                JSONArray jsonArray = new JSONArray(responseData);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject json_data = jsonArray.getJSONObject(j);
                    lockName = json_data.getString("name");
                    pairingCode = json_data.getString("pairingcode");
                    lockPassword = json_data.getString("password");
                    serialNo = json_data.getString("serialno");
                    lockModel = json_data.getString("model");
                    lockType = "MyVisit";

                    HashMap<String, Object> lockMap = new HashMap<>();
                    lockMap.put("name", lockName);
                    lockMap.put("pairingcode", pairingCode);
                    lockMap.put("password", lockPassword);
                    lockMap.put("serialno", serialNo);
                    lockMap.put("model", lockModel);
                    lockMap.put("type", lockType);

                    doorList.add(lockMap);
                }
                Log.d("DoorAccessListingFragment", "(session) Door access list[" + doorList.size() + "]: " + doorList);

                CommonUtilities.dismissProgressDialog();

                // isAdded keeps the view updates from running once the fragment has left its
                // activity.
                if (isAdded()) {
                    if (doorList.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        noDoorAccessView.setVisibility(View.VISIBLE);
                    } else {
                        noDoorAccessView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        // The visitor view never shows the gate section.
                        gateAccessTitle.setVisibility(View.GONE);
                        gateAccessContents.setVisibility(View.GONE);
                        doorAccessTitle.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        doorRecycler.setLayoutManager(layoutManager);
                        doorAdapter = new DoorAccessAdapter(doorList);
                        doorAdapter.notifyDataSetChanged();
                        doorRecycler.setAdapter(doorAdapter);
                        doorAccessContents.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            refreshLayout.setVisibility(View.GONE);
            noDoorAccessView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the visitor's locks. doInBackground posts getVisitorSmartLock with the token and
     * visitor id and parses each data element's Lock array into doorList. onPostExecute then shows
     * the door list or the empty view on the main thread.
     */
    private class VisitorLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();

        // member vars
        private final String action;
        private final String token;
        private final String id;

        // constructor
        VisitorLoadTask(String action, String token, String id) {
            this.action = action;
            this.token = token;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The shared builder is replaced, so this request starts from a new parameter set.
            requestBuilder = new MultipartParams();
            requestBuilder.addParam("sAction", action);
            requestBuilder.addParam("sToken", token);
            requestBuilder.addParam("iVisitorId", id);

            responseMap = client.send(requestBuilder);
            // success counts only when its text is "true" in any letter case, and any other text
            // is treated as failure. error is read on every response, successful or not.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString()); //status api
            errorMessage = responseMap.get("error").toString(); //error api
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    // The reference comparison matches because loadVisitorLocks passes the
                    // visitorSmartLockAction field itself.
                    if (action == visitorSmartLockAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // Extract data from json and store into ArrayList
                        for (int i = 0; i < dataArray.length(); i++) {
                            // get Json object
                            JSONObject c = dataArray.getJSONObject(i);

                            // Each element's Lock value is saved for offline use before it is
                            // checked. With several elements, the last one is what stays cached,
                            // and a "null" value is cached as well.
                            lockListJson = c.getString("Lock");
                            prefs.setLockDetailsMyVisit(lockListJson, CommonUtilities.getCurrentDateTime());
                            if (!lockListJson.equalsIgnoreCase("null")) {
                                JSONArray lockArray = new JSONArray(c.get("Lock").toString());

                                for (int j = 0; j < lockArray.length(); j++) {
                                    JSONObject json_data = lockArray.getJSONObject(j);

                                    lockName = json_data.getString("name");
                                    pairingCode = json_data.getString("pairingcode");
                                    lockPassword = json_data.getString("password");
                                    serialNo = json_data.getString("serialno");
                                    lockModel = json_data.getString("model");
                                    lockType = "MyVisit";

                                    HashMap<String, Object> lockMap = new HashMap<>();
                                    lockMap.put("name", lockName);
                                    lockMap.put("pairingcode", pairingCode);
                                    lockMap.put("password", lockPassword);
                                    lockMap.put("serialno", serialNo);
                                    lockMap.put("model", lockModel);
                                    lockMap.put("type", lockType);

                                    // Every visitor lock is typed MyVisit, matching
                                    // parseCachedLocks, so online and offline rows behave the same
                                    // on tap.
                                    doorList.add(lockMap);
                                }
                                Log.d("DoorAccessListingFragment", "Door access list[" + doorList.size() + "]: " + doorList);
                            }
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }
            } else
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground. The dialog is closed in
            // onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void itemCount) {
            super.onPostExecute(itemCount);
            CommonUtilities.dismissProgressDialog();
            Log.d("DoorAccessListingFragment", "status: " + requestSuccess);
            // A fragment detached while the request ran skips all view updates.
            if (isAdded()) {
                // The check below uses lockListJson, which holds the Lock value of the last data
                // element. A "null" there shows the empty view whatever doorList holds.
                if (requestSuccess){
                    // show data layout
                    if (lockListJson != null && !lockListJson.equalsIgnoreCase("null")) {
                        noDoorAccessView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        try {
                            gateAccessTitle.setVisibility(View.GONE);
                            gateAccessContents.setVisibility(View.GONE);
                            doorAccessTitle.setVisibility(View.VISIBLE);
                            // Using RecyclerView
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            doorRecycler.setLayoutManager(layoutManager);
                            doorAdapter = new DoorAccessAdapter(doorList);
                            doorAdapter.notifyDataSetChanged();
                            doorRecycler.setAdapter(doorAdapter);
                            doorAccessContents.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                        noDoorAccessView.setVisibility(View.VISIBLE);
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    noDoorAccessView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads locks and gates for residents and staff. It posts getSmartLock with the normalized
     * user type and caches the raw data array for offline use. It then parses each element's Lock
     * array into doorList, with schedules, and its BLE2 array into gateAccessList. onPostExecute
     * shows each section only when it has entries, and the gate section only for residents.
     */
    private class LockLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();

        // member vars
        private final String action;
        private final String token;
        private final String type;

        // constructor
        LockLoadTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new builder per run keeps this request's parameters separate from the one made
            // before.
            requestBuilder = new MultipartParams();
            requestBuilder.addParam("sAction", action);
            requestBuilder.addParam("sToken", token);
            requestBuilder.addParam("sType", type);

            responseMap = client.send(requestBuilder);
            // The same success and error handling as VisitorLoadTask: only "true", in any letter
            // case, counts as success.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString()); //status api
            errorMessage = responseMap.get("error").toString(); //error api
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    if (action == smartLockAction) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // The raw data string is cached before parsing, in exactly the shape
                        // parseLockList reads offline. It is stored even if the parse below fails.
                        prefs.setLockDetails(responseMap.get("data").toString(), CommonUtilities.getCurrentDateTime());
                        // Extract data from json and store into ArrayList
                        for (int i = 0; i < dataArray.length(); i++) {
                            // get Json object
                            JSONObject c = dataArray.getJSONObject(i);

                            lockListJson = c.getString("Lock");
                            // A Lock value of "null" skips the locks of that element, but its BLE2
                            // gates are still read below.
                            if (!lockListJson.equalsIgnoreCase("null")) {
                                JSONArray lockArray = new JSONArray(c.get("Lock").toString());

                                for (int j = 0; j < lockArray.length(); j++) {
                                    JSONObject json_data = lockArray.getJSONObject(j);

                                    lockName = json_data.getString("name");
                                    pairingCode = json_data.getString("pairingcode");
                                    lockPassword = json_data.getString("password");
                                    serialNo = json_data.getString("serialno");
                                    lockModel = json_data.getString("model");
                                    lockType = json_data.getString("type");

                                    HashMap<String, Object> lockMap = new HashMap<>();
                                    lockMap.put("name", lockName);
                                    lockMap.put("pairingcode", pairingCode);
                                    lockMap.put("password", lockPassword);
                                    lockMap.put("serialno", serialNo);
                                    lockMap.put("model", lockModel);
                                    lockMap.put("type", lockType);

                                    // ACCESSGROUP locks carry a weekly schedule and BOOKING locks
                                    // carry dated bookings. Any other type keeps only the base
                                    // fields, and a tap on it opens the lock without checks.
                                    if (lockType.equalsIgnoreCase("ACCESSGROUP")) {
                                        accessGroupJson = json_data.getString("ACCESSGROUP");

                                        // An ACCESSGROUP value of "null" leaves the map without an
                                        // accessGroup entry.
                                        if (!accessGroupJson.equalsIgnoreCase("null")) {
                                            JSONArray accessArray = new JSONArray(json_data.get("ACCESSGROUP").toString());
                                            accessGroupList = new ArrayList<>();

                                            for (int k = 0; k < accessArray.length(); k++) {
                                                JSONObject subJson = accessArray.getJSONObject(k);

                                                accessDay = subJson.getString("day");
                                                fullDay = subJson.getString("fullday");
                                                startTime = subJson.getString("starttime");
                                                endTime = subJson.getString("endtime");

                                                // Times are normalized, for example "09:00 am"
                                                // becomes "09:00 AM", so they carry the same
                                                // upper-case marker that the English hh:mm a
                                                // formatter writes.
                                                startTime = convertAmPm(startTime);
                                                endTime = convertAmPm(endTime);

                                                HashMap<String, Object> accessGroupMap = new HashMap<>();
                                                accessGroupMap.put("day", accessDay);
                                                accessGroupMap.put("fullday", fullDay);
                                                accessGroupMap.put("starttime", startTime);
                                                accessGroupMap.put("endtime", endTime);

                                                accessGroupList.add(accessGroupMap);
                                            }
                                            // The map keeps a reference to the list just built. A
                                            // new list per lock keeps different locks from sharing
                                            // one schedule.
                                            lockMap.put("accessGroup", accessGroupList);
                                            Log.d("DoorAccessListingFragment", "Access group list[" + accessGroupList.size() + "]: " + accessGroupList);
                                        }
                                    } else if (lockType.equalsIgnoreCase("BOOKING")) {
                                        bookingJson = json_data.getString("BOOKING");

                                        if (!bookingJson.equalsIgnoreCase("null")) {
                                            // bookingList is rebuilt per lock, so each BOOKING map
                                            // owns its own bookings.
                                            JSONArray bookingArray = new JSONArray(json_data.get("BOOKING").toString());
                                            bookingList = new ArrayList<>();

                                            for (int k = 0; k < bookingArray.length(); k++) {
                                                JSONObject subJson = bookingArray.getJSONObject(k);

                                                // bookingdate is kept as sent. The tap check later
                                                // compares it with today's date in dd MMM yyyy form.
                                                bookingDate = subJson.getString("bookingdate");
                                                allowEarlyAccess = subJson.getString("allowEarlyAccess");
                                                earlyAccessDuration = subJson.getString("earlyAccessDuration");

                                                bookingTimeJson = subJson.getString("bookingtime");

                                                if (!bookingTimeJson.equalsIgnoreCase("null")) {
                                                    JSONArray bookingTimeArray = new JSONArray(subJson.get("bookingtime").toString());
                                                    bookingTimeList = new ArrayList<>();

                                                    for (int l = 0; l < bookingTimeArray.length(); l++) {
                                                        JSONObject miniJson = bookingTimeArray.getJSONObject(l);

                                                        startTime = miniJson.getString("starttime");
                                                        endTime = miniJson.getString("endtime");

                                                        startTime = convertAmPm(startTime);
                                                        endTime = convertAmPm(endTime);

                                                        HashMap<String, Object> bookingTimeMap = new HashMap<>();
                                                        bookingTimeMap.put("starttime", startTime);
                                                        bookingTimeMap.put("endtime", endTime);

                                                        bookingTimeList.add(bookingTimeMap);
                                                    }
                                                    Log.d("DoorAccessListingFragment", "Booking time list[" + bookingTimeList.size() + "]: " + bookingTimeList);
                                                }

                                                HashMap<String, Object> bookingMap = new HashMap<>();
                                                bookingMap.put("bookingdate", bookingDate);
                                                bookingMap.put("allowEarlyAccess", allowEarlyAccess);
                                                bookingMap.put("earlyAccessDuration", earlyAccessDuration);
                                                // Each booking keeps its slot list under
                                                // bookingtime. The adapter reads it both for the
                                                // time text and for the open check.
                                                bookingMap.put("bookingtime", bookingTimeList);

                                                bookingList.add(bookingMap);
                                            }
                                            lockMap.put("booking", bookingList);
                                            Log.d("DoorAccessListingFragment", "Booking list[" + bookingList.size() + "]: " + bookingList);
                                        }
                                    }

                                    // Added for every lock type, including types whose schedule
                                    // value was "null".
                                    doorList.add(lockMap);
                                }
                                Log.d("DoorAccessListingFragment", "Door access list[" + doorList.size() + "]: " + doorList);
                            }

                            // BLE2 is read for every data element, so gates still appear for a
                            // user whose Lock value was "null".
                            bleJson = c.getString("BLE2");

                            if (!bleJson.equalsIgnoreCase("null")) {
                                JSONArray bleArray = new JSONArray(c.get("BLE2").toString());

                                for (int j = 0; j < bleArray.length(); j++) {
                                    JSONObject json_data = bleArray.getJSONObject(j);

                                    bleId = json_data.getString("id");
                                    bleName = json_data.getString("name");
                                    bleType = json_data.getString("type");
                                    bleAddress = json_data.getString("address");

                                    HashMap<String, Object> bleMap = new HashMap<>();
                                    bleMap.put("id", bleId);
                                    bleMap.put("name", bleName);
                                    bleMap.put("type", bleType);
                                    bleMap.put("address", bleAddress);

                                    // The gate's type is later mapped to CHECKIN or CHECKOUT by
                                    // recordEntry.
                                    gateAccessList.add(bleMap);
                                }
                                Log.d("DoorAccessListingFragment", "Gate access list[" + gateAccessList.size() + "]: " + gateAccessList);
                            }
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }
            } else
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts. onPostExecute closes the dialog.
            CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void itemCount) {
            super.onPostExecute(itemCount);
            CommonUtilities.dismissProgressDialog();
            Log.d("DoorAccessListingFragment", "status: " + requestSuccess);
            if (isAdded()) {
                // The empty view appears only when both lists are empty. Otherwise each section is
                // shown or hidden on its own.
                if (requestSuccess){
                    // show data layout
                    if (doorList.isEmpty() && gateAccessList.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        noDoorAccessView.setVisibility(View.VISIBLE);
                    } else {
                        noDoorAccessView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        // Door access
                        if (doorList.isEmpty()) {
                            doorAccessTitle.setVisibility(View.GONE);
                            doorAccessContents.setVisibility(View.GONE);
                        } else {
                            doorAccessTitle.setVisibility(View.VISIBLE);
                            // Using RecyclerView
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            doorRecycler.setLayoutManager(layoutManager);
                            // A new adapter on the current doorList replaces any adapter left from
                            // an earlier load.
                            doorAdapter = new DoorAccessAdapter(doorList);
                            doorAdapter.notifyDataSetChanged();
                            doorRecycler.setAdapter(doorAdapter);
                            doorAccessContents.setVisibility(View.VISIBLE);
                        }

                        // Gate access
                        if (userType.equalsIgnoreCase("RESIDENT")) {
                            if (gateAccessList.isEmpty()) {
                                gateAccessTitle.setVisibility(View.GONE);
                                gateAccessContents.setVisibility(View.GONE);
                            } else {
                                gateAccessTitle.setVisibility(View.VISIBLE);
                                // Using RecyclerView
                                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                gateRecycler.setLayoutManager(layoutManager);
                                gateAdapter = new GateAccessAdapter(gateAccessList);
                                gateAdapter.notifyDataSetChanged();
                                gateRecycler.setAdapter(gateAdapter);
                                gateAccessContents.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Non-residents never see gates, even when the response lists some.
                            gateAccessTitle.setVisibility(View.GONE);
                            gateAccessContents.setVisibility(View.GONE);
                        }
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    noDoorAccessView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the addResidentEntry record for one gate opening. The result is only logged, and
     * nothing on screen changes.
     */
    private class AddEntryTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient client = new WebServiceClient();

        // member vars
        private final String action;
        private final String token;
        private final String userType;
        private final String residentId;
        private final String propertyId;
        private final String entryType;
        private final String type;
        private final String hardwareId;

        // constructor
        AddEntryTask(String action, String token, String userType, String residentId, String propertyId,
                     String entryType, String type, String hardwareId) {
            this.action = action;
            this.token = token;
            this.userType = userType;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.entryType = entryType;
            this.type = type;
            this.hardwareId = hardwareId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestBuilder.addParam("sAction", action);
            requestBuilder.addParam("sToken", token);
            requestBuilder.addParam("sUserType", userType);
            requestBuilder.addParam("iResidentId", residentId);
            // iPropertyId is sent only when a unit id exists, and onCreate sets one for residents
            // alone.
            if (!propertyId.equals(""))
                requestBuilder.addParam("iPropertyId", propertyId);
            requestBuilder.addParam("sEntryType", entryType);
            requestBuilder.addParam("sType", type);
            requestBuilder.addParam("iHardwareId", hardwareId);

            responseMap = client.send(requestBuilder);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString()); //status api
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    // Only the JSON array is parsed here, and nothing downstream reads it.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                }catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.d("DoorAccessListingFragment", "Fail to catch json data. ");
                }
            } else
                Log.e("DoorAccessListingFragment", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void itemCount) {
            super.onPostExecute(itemCount);

            // The outcome is logged only while the fragment is attached.
            if (isAdded()) {
                Log.d("DoorAccessListingFragment", "status: " + requestSuccess);

                // check response
                if (requestSuccess) {
                    Log.d("DoorAccessListingFragment","addResidentEntry Success");
                } else {
                    Log.d("DoorAccessListingFragment","addResidentEntry Fail");
                }
            }
        }
    }

    /**
     * Binds each lock map to a row that shows its name and, for BOOKING locks, the times it can be
     * used. A row tap runs the access check for the lock's type before any Bluetooth work starts.
     */
    public class DoorAccessAdapter extends RecyclerView.Adapter<DoorAccessAdapter.DoorViewHolder> {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        /**
         * Holds the row views bound below. The lock and unlock icons are looked up but not kept.
         */
        public class DoorViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView nameText, timeText;

            public DoorViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.ll_door_access);
                nameText = view.findViewById(R.id.tv_door_name);
                timeText = view.findViewById(R.id.tv_access_time);
                ImageView lockIcon = view.findViewById(R.id.iv_lock);
                ImageView unlockIcon = view.findViewById(R.id.iv_unlock);
            }
        }

        /**
         * Keeps a reference to the caller's list, not a copy.
         */
        public DoorAccessAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public DoorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.list_single_door_access, viewGroup, false);
            return new DoorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final DoorViewHolder holder, int position) {
            // The casts below rely on every value under the base keys being a String, as all the
            // parsers store them.
            final HashMap<String, Object> accessItem = items.get(position);
            Log.d("DoorAccessListingFragment","data " + position + ": " + accessItem.toString());

            final String name = (String) accessItem.get("name");
            final String pairing = (String) accessItem.get("pairingcode");
            final String password = (String) accessItem.get("password");
            final String serial = (String) accessItem.get("serialno");
            String model = (String) accessItem.get("model");
            // type selects both the time line shown and the check made on tap.
            final String type = (String) accessItem.get("type");

            ArrayList<HashMap<String, Object>> accessArray = new ArrayList<>();
            ArrayList<HashMap<String, Object>> bookingArray = new ArrayList<>();
            ArrayList<HashMap<String, Object>> timeArray = new ArrayList<>();

            holder.nameText.setText(name);
            // ACCESSGROUP rows show no time line, and their schedule is checked only on tap.
            if (type.equalsIgnoreCase("ACCESSGROUP")) {
                accessArray = (ArrayList<HashMap<String, Object>>) accessItem.get("accessGroup");
                holder.timeText.setVisibility(View.GONE);
            } else if (type.equalsIgnoreCase("BOOKING")) {
                bookingArray = (ArrayList<HashMap<String, Object>>) accessItem.get("booking");

                // Builds one line per slot of every booking. Lines are joined with newlines, and
                // the last slot of the last booking gets none.
                if (!bookingArray.isEmpty()) {
                    String time = "";
                    for (int i = 0; i < bookingArray.size(); i++) {
                        HashMap<String, Object> bookingItem = bookingArray.get(i);
                        String bookingDate = (String) bookingItem.get("bookingdate");
                        String allowEarlyAccess = (String) bookingItem.get("allowEarlyAccess");
                        String earlyAccessDuration = (String) bookingItem.get("earlyAccessDuration");

                        timeArray = (ArrayList<HashMap<String, Object>>) bookingItem.get("bookingtime");

                        if (!timeArray.isEmpty()) {
                            for (int j = 0; j < timeArray.size(); j++) {
                                HashMap<String, Object> timeItem = timeArray.get(j);
                                String startTime = (String) timeItem.get("starttime");
                                String endTime = (String) timeItem.get("endtime");

                                String visitTime;
                                // Example: a 10:00 AM slot with allowEarlyAccess Y and duration 15
                                // becomes the text "bookingdate, 09:45 AM - endtime" in the [date]
                                // placeholder. With any other allowEarlyAccess value, the stored
                                // start is shown unchanged.
                                if (allowEarlyAccess.equalsIgnoreCase("Y"))
                                    visitTime = bookingDate +", " + formatBookingTime(startTime, earlyAccessDuration) + " - " + endTime;
                                else
                                    visitTime = bookingDate +", " + startTime + " - " + endTime;
                                // Two bookings of two slots each give four lines. Only the fourth,
                                // the last slot of the last booking, has no trailing newline.
                                if (i == (bookingArray.size() - 1)) {
                                    if (j == (timeArray.size() - 1))
                                        time += getResources().getString(R.string.txt_accessible_on).replace("[date]", visitTime);
                                    else
                                        time += getResources().getString(R.string.txt_accessible_on).replace("[date]", visitTime) + "\n";
                                } else
                                    time += getResources().getString(R.string.txt_accessible_on).replace("[date]", visitTime) + "\n";
                            }
                        }
                    }
                    // Shown whenever the booking list is non-empty, even if every slot list was
                    // empty and the text is blank.
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(time);
                }
            } else
                holder.timeText.setVisibility(View.GONE);

            // While unlocking is true, taps on any row are ignored. For doors that lasts from an
            // OK open until the 5 s restore, and for gates until unlockGate's 3 s check.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!unlocking) {
                        if (type.equalsIgnoreCase("ACCESSGROUP")) {
                            ArrayList<HashMap<String, Object>> accessGroups = new ArrayList<>();
                            accessGroups = (ArrayList<HashMap<String, Object>>) accessItem.get("accessGroup");
                            boolean availableToAccess = false;
                            Date time = new Date();
                            // Today's day name in English, for example "Monday", compared
                            // case-insensitively with each entry's day.
                            String currentDay = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(time);

                            for (int i = 0; i < accessGroups.size(); i++) {
                                HashMap<String, Object> accessItem = accessGroups.get(i);
                                String accessDay = (String) accessItem.get("day");
                                if (accessDay.equalsIgnoreCase(currentDay)) {
                                    String fullDay = (String) accessItem.get("fullday");
                                    // fullday Y opens the lock at any time of the matching day.
                                    if (fullDay.equalsIgnoreCase("Y")) {
                                        availableToAccess = true;
                                        break;
                                    } else {
                                        String startTime = (String) accessItem.get("starttime");
                                        String endTime = (String) accessItem.get("endtime");
                                        Date openingTime, closingTime, currentTime;
                                        // Both bounds and the current time are parsed with the
                                        // same hh:mm a pattern, so all three land on the same base
                                        // date and only the time of day is compared.
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                        openingTime = time;
                                        closingTime = time;
                                        currentTime = time;

                                        try {
                                            openingTime = simpleDateFormat.parse(startTime);
                                            closingTime = simpleDateFormat.parse(endTime);
                                            String current = simpleDateFormat.format(new Date());
                                            currentTime = simpleDateFormat.parse(current);

                                            // Both ends are inclusive. With 09:00 AM to 05:00 PM,
                                            // 05:00 PM is allowed and 05:01 PM is denied. A window
                                            // whose end comes before its start, such as 10:00 PM
                                            // to 02:00 AM, contains no time.
                                            if ((currentTime.equals(openingTime) || currentTime.after(openingTime)) && (currentTime.before(closingTime) || currentTime.equals(closingTime))) {
                                                // if we are in between these two times
                                                availableToAccess = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            // A bound that fails to parse leaves this entry
                                            // denied, and the first-match break below still ends
                                            // the loop.
                                            e.printStackTrace();
                                        }
                                    }
                                    // only the first entry for today is checked
                                    break;
                                }
                            }
                            // Only an allowed time reaches startDoorAccess. Any other outcome,
                            // including no entry for today, shows DENIED.
                            if (availableToAccess)
                                startDoorAccess(name, pairing, password, view);
                            else
                                showStatusDialog("DENIED", "");
                        } else if (type.equalsIgnoreCase("BOOKING")) {
                            ArrayList<HashMap<String, Object>> bookings = new ArrayList<>();
                            ArrayList<HashMap<String, Object>> bookingTime = new ArrayList<>();

                            bookings = (ArrayList<HashMap<String, Object>>) accessItem.get("booking");

                            boolean bookingFound = false;
                            boolean availableToAccess = false;

                            Date time = new Date();
                            // Today's date in English dd MMM yyyy form. It must equal a
                            // bookingdate string exactly, ignoring letter case.
                            String currentDay = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(time);

                            for (int i = 0; i < bookings.size(); i++) {
                                HashMap<String, Object> bookingItem = bookings.get(i);
                                String bookingDate = (String) bookingItem.get("bookingdate");
                                // Only the first booking dated today is examined, because
                                // bookingFound ends the outer loop. Any of its slots may grant
                                // access.
                                if (bookingDate.equalsIgnoreCase(currentDay)) {
                                    bookingFound = true;
                                    String allowEarlyAccess = (String) bookingItem.get("allowEarlyAccess");
                                    String earlyAccessDuration = (String) bookingItem.get("earlyAccessDuration");

                                    bookingTime = (ArrayList<HashMap<String, Object>>) bookingItem.get("bookingtime");

                                    for (int j = 0; j < bookingTime.size(); j++) {
                                        HashMap<String, Object> timeItem = bookingTime.get(j);
                                        String startTime = (String) timeItem.get("starttime");
                                        String endTime = (String) timeItem.get("endtime");

                                        // With early access, the window opens earlier by
                                        // earlyAccessDuration minutes. For example, a 10:00 AM
                                        // slot with 30 opens at 09:30 AM.
                                        if (allowEarlyAccess.equalsIgnoreCase("Y"))
                                            startTime = formatBookingTime(startTime, earlyAccessDuration);

                                        Date openingTime, closingTime, currentTime;
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                        openingTime = time;
                                        closingTime = time;
                                        currentTime = time;

                                        try {
                                            openingTime = simpleDateFormat.parse(startTime);
                                            closingTime = simpleDateFormat.parse(endTime);
                                            String current = simpleDateFormat.format(new Date());
                                            currentTime = simpleDateFormat.parse(current);

                                            if ((currentTime.equals(openingTime) || currentTime.after(openingTime)) && (currentTime.before(closingTime) || currentTime.equals(closingTime))) {
                                                // if we are in between these two times
                                                availableToAccess = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (bookingFound)
                                    break;
                            }
                            // No booking for today and a booking with no open slot both end in
                            // DENIED.
                            if (bookingFound) {
                                if (availableToAccess)
                                    startDoorAccess(name, pairing, password, view);
                                else
                                    showStatusDialog("DENIED", "");
                            } else
                                showStatusDialog("DENIED", "");
                        } else
                            startDoorAccess(name, pairing, password, view);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the list shared with the fragment, so its size changes as soon as a parser
            // appends to it.
            return items.size();
        }
    }

    /**
     * Binds each gate map to the shared row layout, showing only its name. A tap starts the gate
     * scan-and-connect flow for its address.
     */
    public class GateAccessAdapter extends RecyclerView.Adapter<GateAccessAdapter.GateViewHolder> {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public class GateViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView nameText, timeText;
            /**
             * Kept so that startBluetoothConnect can hand this row's icon to unlockGate, which
             * turns it green and then grey.
             */
            ImageView lockIcon;

            public GateViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.ll_door_access);
                nameText = view.findViewById(R.id.tv_door_name);
                timeText = view.findViewById(R.id.tv_access_time);
                lockIcon = view.findViewById(R.id.iv_lock);
                ImageView unlockIcon = view.findViewById(R.id.iv_unlock);
            }
        }

        public GateAccessAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public GateViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.list_single_door_access, viewGroup, false);
            return new GateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GateViewHolder holder, int position) {
            // The map values are Strings, as stored by LockLoadTask and parseLockList.
            HashMap<String, Object> gateItem = items.get(position);
            Log.d("DoorAccessListingFragment","data " + position + ": " + gateItem.toString());

            final String id = (String) gateItem.get("id");
            final String name = (String) gateItem.get("name");
            final String type = (String) gateItem.get("type");
            final String address = (String) gateItem.get("address");

            holder.nameText.setText(name);
            // Gates have no schedule, so the time line is always hidden.
            holder.timeText.setVisibility(View.GONE);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long clickTime = System.currentTimeMillis();
                    // A tap within 3 s of the last accepted one is dropped. For example, with taps
                    // at 0 s and 3.0 s the second is ignored, and one at 3.001 s is accepted. The
                    // first tap always passes because lastClickTime starts at 0.
                    if ((clickTime - lastClickTime) > (3 * 1000)) {
                        lastClickTime = clickTime;
                        if (!unlocking) {
                            // An accepted tap made while unlocking is true is only logged.
                            startBluetoothConnect(address, name, holder.lockIcon);
                            // hardwareId and entryType can be set after this call because
                            // startBluetoothConnect only starts a scan. recordEntry reads them
                            // later from unlockGate.
                            hardwareId = id;
                            entryType = type;
                        } else
                            Log.d("DoorAccessListingFragment","click too fast, speed: " + (clickTime - lastClickTime) + "ms");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Entry point of the door flow once the access check has passed. It gets a BleManager from
     * ComponentFactory, registers lockCallback for disconnect events and creates a device list. It
     * then opens or searches when Bluetooth is on, and otherwise shows the connection-failed
     * dialog.
     */
    private void startDoorAccess(String lockName, String pairingCode, String lockPassword, View lockIcon) {
        lockManager = (BleManager) ComponentFactory.create(getActivity(), 40);
        lockManager.addConnectStateListener(lockCallback);
        lockListAdapter = new app.adapter.DeviceListAdapter(getActivity());
        // With Bluetooth off, the device list is cleared so no stale device is reused later.
        if (lockManager.isBluetoothEnabled()) {
            openOrSearch(lockName, pairingCode, lockPassword, lockIcon);
        } else {
            lockListAdapter.clear();
            showConnectionFailedDialog();
        }
    }

    /**
     * Opens directly when the device list has any entry, and scans otherwise.
     */
    private void openOrSearch(String lockName, String pairingCode, String lockPassword, View lockIcon) {
        if (lockListAdapter.getCount() != 0) {
            openKnownLock(lockName, pairingCode, lockPassword, lockIcon);
        } else {
            searchAndOpen(lockName, pairingCode, lockPassword, lockIcon);
        }
    }

    /**
     * Looks the lock up by display name among the known devices. If the BLE manager is already
     * connected to that address, only the open command is sent. If it is connected elsewhere, it
     * disconnects first and then connects by lock type. If it is not connected, it connects
     * directly. A name not found in the list falls back to a scan.
     */
    private void openKnownLock(String lockName, String pairingCode, String lockPassword, View lockIcon) {
        boolean found = false;
        for (ZkBluetoothDevice device : lockListAdapter.getDevices()) {
            if (device.getDisplayName().equals(lockName)) {
                currentDevice = device;
                found = true;
                break;
            }
        }
        if (found) {
            // currentLockAddress is compared with the connected device to decide whether a new
            // connection is needed.
            currentLockAddress = currentDevice.getAddress();
            currentDevice.getDisplayName();
            currentDevice.getDeviceType();

            if (lockManager.isConnected()) {
                // Example: connected to address A while the tapped lock is also at A skips
                // connecting. A different address is disconnected first.
                if (currentLockAddress.equals(lockManager.getConnectedDevice().getAddress())) {
                    authorizeAndOpen(lockIcon);
                } else {
                    lockManager.disconnect(true);
                    openLockByType(pairingCode, lockPassword, lockIcon);
                }
            } else {
                openLockByType(pairingCode, lockPassword, lockIcon);
            }
        } else {
            searchAndOpen(lockName, pairingCode, lockPassword, lockIcon);
        }
    }

    /**
     * Scans for devices advertising the lock service and shows the cancelable SEARCHING dialog.
     * The first device whose display name equals the lock name becomes currentDevice, is added to
     * the list and is opened through openKnownLock, and then the scan stops. A scan that ends
     * uncancelled with no device found replaces the dialog with DOOR_NOT_FOUND.
     */
    private void searchAndOpen(final String lockName, final String pairingCode, final String lockPassword, final View lockIcon) {
        if (lockManager.isBluetoothEnabled()) {
            // Reset so that onScanFinished reports not-found unless Cancel is pressed during this
            // search.
            searchCancelled = false;
            showStatusDialog("SEARCHING", lockName);
            // The list is emptied before scanning, so the not-found test in onScanFinished counts
            // only devices found by this scan.
            lockListAdapter.clear();
            lockManager.startScan(true,
                    Uuids.serviceUuid, new BleManager.ScanListener() {
                @Override
                public void onDeviceFound(ZkBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Set before the name comparison so that getDisplayName uses this name
                        // source on API 21 and above.
                        device.setNameSource(1);
                    }
                    if (device.getDisplayName().equals(lockName)) {
                        lockFound = true;
                        currentDevice = device;
                        currentLockAddress = device.getAddress();
                        currentLockName = currentDevice.getDisplayName();
                        currentLockType = currentDevice.getDeviceType();

                        // Added before openKnownLock, which looks the lock up in this list by
                        // name.
                        lockListAdapter.addDevice(currentDevice);

                        // A connection to another lock is dropped first, and openKnownLock then
                        // connects to this one.
                        if (lockManager.isConnected()) {
                            lockManager.disconnect(true);
                            openKnownLock(lockName, pairingCode, lockPassword, lockIcon);
                        } else {
                            openKnownLock(lockName, pairingCode, lockPassword, lockIcon);
                        }

                        lockManager.stopScanWithListener();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("DoorAccessListingFragment","scan stop");
                    uiHandler.obtainMessage(-10).sendToTarget();
                    if (searchCancelled) {
                        Log.d("DoorAccessListingFragment","cancel searching");
                    } else {
                        // isAdded keeps a dialog from being built after the fragment has left its
                        // activity.
                        if (isAdded()) {
                            if (lockListAdapter.getCount() == 0) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showStatusDialog("DOOR_NOT_FOUND", lockName);
                            }
                        }
                    }
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Default connect path. ConnectTask pairs and connects with the lock's pairing code and
     * password, and a result continues in onLockConnected. onFailed treats a reason equal to
     * errorCode as a pairing failure and anything else as a connect failure. Either way the search
     * dialog is closed and a toast is shown.
     */
    private void pairAndConnect(String pairingCode, String password, ZkBluetoothDevice device) {
        new ConnectTask(getActivity(), device, pairingCode, password, false, false) {
            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onLockConnected(result);
            }
            @Override protected void onFailed(ZkBluetoothDevice device, int reason, int errorCode) {
                super.onFailed(device, reason, errorCode);
                if (reason == errorCode) {
                    Log.d("DoorAccessListingFragment","pairing fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DoorAccessListingFragment","connect fail");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * MA300 locks connect with the password alone, and the result goes to onLockConnected.
     */
    private void openMa300Lock(String password) {
        new Ma300OpenTask(getActivity(), currentDevice, password) {
            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onLockConnected(result);
            }
        }.execute();
    }

    /**
     * IX8 locks connect through BlacklistTask with only the device, and the result goes to
     * onLockConnected.
     */
    private void startIx8Unlock() {
        new BlacklistTask(getActivity(), currentDevice) {
            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onLockConnected(result);
            }
        }.execute();
    }

    /**
     * Sends the open command to the connected device through DeviceDispatcher. The result goes
     * through handleCommandResult, so icon and dialog changes happen on the main thread.
     */
    private void authorizeAndOpen(final View lockIcon) {
        if (lockManager.isBluetoothEnabled()) {
            DeviceDispatcher.openByType(getActivity(), 5,
                    lockManager.getConnectedDevice(), new ConnectionListener() {
                        @Override
                        public void onResult(boolean connected) {
                            // The icon is stored before posting, because UiHandler reads
                            // pendingIcon when it handles the message.
                            pendingIcon = (ImageView) lockIcon;
                            handleCommandResult(connected);
                        }
                    });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Stores the target icon, then connects according to the device type. setConnecting(true) is
     * set here and cleared in onLockConnected, which the completion callback of each path calls.
     */
    private void openLockByType(String pairingCode, String lockPassword, View lockIcon) {
        // Open Lock by Lock Type
        pendingIcon = (ImageView) lockIcon;
        // Callers disconnect before calling this, so a device still reported as connected makes
        // the call return without connecting.
        if (lockManager.getConnectedDevice() != null) {
            return;
        }

        lockManager.setConnecting(true);

        // MA300, IX8 and BIO_SWITCH each have their own open path, and every other device type is
        // paired and connected with ConnectTask.
        switch (currentDevice.getDeviceType()) {
            case MA300:
                openMa300Lock(lockPassword);
                break;
            case IX8:
                startIx8Unlock();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connectWithPassword(getActivity(), currentDevice, lockPassword, bioCallback);
                break;
            default:
                pairAndConnect(pairingCode, lockPassword, currentDevice);
                break;
        }
    }

    /**
     * Closes the status dialog, then sets the row icon. "open" shows green and sets unlocking, so
     * further taps are ignored. "close" shows grey and clears unlocking. Any other state shows
     * grey and leaves unlocking as it was. A null icon returns once the dialog is closed.
     */
    public void updateLockIcon(ImageView lockIcon, String state) {
        Log.d("DoorAccessListingFragment","open door result " + state);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (lockIcon == null) {
            return;
        }

        switch (state) {
            case "open":
                lockIcon.setImageResource(R.drawable.icn_unlock_green);

                unlocking = true;
                break;
            case "close":
                lockIcon.setImageResource(R.drawable.icn_lock_grey);

                unlocking = false;
                break;
            default:
                lockIcon.setImageResource(R.drawable.icn_lock_grey);
                break;
        }
    }

    private void onLockConnected(boolean connected) {
        // Cleared first so the BLE manager no longer counts as connecting, whatever the result.
        lockManager.setConnecting(false);
        // A failed connect stops here. The toast or dialog for it comes from the path that failed.
        if (connected) authorizeAndOpen(pendingIcon);
    }

    public void onOpenDoorFailed() {
        Log.d("DoorAccessListingFragment","open door failed");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The same dialog as Bluetooth being off, asking the user to check Bluetooth and tap
        // again.
        showConnectionFailedDialog();
    }

    /**
     * On success it posts the open message now and the restore message DELAY_RESTORE_ICON (5000
     * ms) later. The icon therefore stays green and taps stay blocked for 5 s, and then the lock
     * is disconnected. On failure it posts the failed message.
     */
    private void handleCommandResult(boolean success) {
        if (success) {
            uiHandler
                    .obtainMessage(UiHandler.MSG_OPEN_OK)
                    .sendToTarget();
            uiHandler.sendMessageDelayed(
                    uiHandler.obtainMessage(UiHandler.MSG_RESTORE_ICON),
                    DELAY_RESTORE_ICON);
        } else {
            uiHandler
                    .obtainMessage(UiHandler.MSG_OPEN_FAILED)
                    .sendToTarget();
        }
    }

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created by startScan on the calling thread. It runs the scan timeout and the retry
     * runnables.
     */
    private Handler handler;
    /**
     * Gate devices found by the pre-21 scan callback. An empty adapter is one of the two
     * conditions for a scan retry.
     */
    private DeviceListAdapter scanAdapter;
    /**
     * True from setScanning(true) until setScanning(false). A found gate clears it, which makes
     * the pending timeout runnable do nothing.
     */
    private boolean scanning;
    private BluetoothLeScanner bleScanner;
    private ScanCallback scanCallback;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Index-aligned with rssiList and the device list of DeviceListAdapter.
     */
    private List<byte[]> scanRecords;

    /**
     * Icon that UiHandler updates in the door flow.
     */
    private ImageView pendingIcon;
    /**
     * Icon of the gate row being unlocked, set by startBluetoothConnect.
     */
    private ImageView lockIcon;

    /**
     * Static, so one status dialog is shared by every instance. Each new dialog replaces the
     * reference, and the isShowing checks close whichever dialog is current.
     */
    private static AlertDialog dialog;

    /**
     * MAC address of the target gate, on which the scan filter and callbacks match, together with
     * its display name for dialogs.
     */
    private String deviceAddress, deviceName;

    private String currentLockName, currentLockAddress;
    private DeviceType currentLockType;

    private boolean lockFound;

    /**
     * Message view of the latest status dialog. The connect retry reuses it to show the retry
     * count.
     */
    private TextView messageText;

    private List<Integer> rssiList;

    // Device scan callback.
    private void initScanCallback() {
        // Builds the callback for the platform's scan API. Below API 21 the legacy callback sees
        // all devices and filters by address itself. From API 21 the ScanFilter set in
        // initBleScanner already limits results to the gate's address, and the callback checks
        // again. Either path stops the scan and starts the GATT connection on the first match.
        if (Build.VERSION.SDK_INT < 21){
            leScanCallback =  new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi,
                                             final byte[] scanRecord) {
                            if (device.getAddress().equals(deviceAddress)) {
                                Log.d("DoorAccessListingFragment", "device " + deviceAddress + " found");
                                // Only this path records the device, so scanAdapter stays empty on
                                // API 21 and above, where the retry test relies on scanning being
                                // cleared instead.
                                scanAdapter.addDevice(device, rssi, scanRecord);
                                scanAdapter.notifyDataSetChanged();
                                setScanning(false);
                                connectToGate();
                            }
                        }
                    };
        } else{
            scanCallback = new ScanCallback() {

                        @Override
                        public void onScanFailed(int errorCode) {
                            // A failed scan is only logged. scanning stays true, so the timeout
                            // runnable in setScanning still retries or gives up.
                            Log.d("DoorAccessListingFragment", "Scan fail" + String.valueOf(errorCode));
                            if (searchCancelled) {
                                Log.d("DoorAccessListingFragment", "cancel searching");
                            }
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                        }

                        @Override
                        public void onScanResult(int callbackType,
                                                 ScanResult result) {
                            // The first result for the gate ends the scan. Later results for the
                            // same address find scanning already cleared.
                            if (result.getDevice().getAddress().equals(deviceAddress)) {
                                Log.d("DoorAccessListingFragment", "device " + deviceAddress + " found");
                                setScanning(false);
                                connectToGate();
                            }
                        }
                    };
        }
    }

    /**
     * Init BLE Scanner
     */
    private void initBleScanner(){
        // Needs bluetoothAdapter and deviceAddress to be set first, and startBluetoothConnect sets
        // both before it calls startScan.
        if (Build.VERSION.SDK_INT >= 21){
            bleScanner = bluetoothAdapter.getBluetoothLeScanner(); //Instantiates BLE Scanner
            // Low-latency mode scans at the highest duty cycle, and the filter limits results to
            // the tapped gate's address.
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    // Adapter for holding devices found through scanning.
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * mLeDevices, rssiList and scanRecords are parallel lists: a device's RSSI and scan record
         * sit at the device's index.
         */
        private ArrayList<BluetoothDevice> mLeDevices;

        public DeviceListAdapter() {
            mLeDevices = new ArrayList<>();
            LayoutInflater.from(getContext());
        }

        /**
         * A new device is appended to all three lists. A repeated device has its RSSI and scan
         * record replaced at its existing index.
         */
        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                // remove with an int argument removes by index. For a device at index 2, the old
                // value at 2 is removed and the new one is inserted at 2.
                rssiList.remove(mLeDevices.indexOf(device));
                rssiList.add(mLeDevices.indexOf(device),rssi);

                scanRecords.remove(mLeDevices.indexOf(device));
                scanRecords.add(mLeDevices.indexOf(device), scanRecord);
            }
        }

        @Override
        public int getCount() {
            // isEmpty, used by the scan timeout, is derived from this count.
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return view;
        }
    }

    private boolean connectTimerRunning = false;    // true while the connect timer is ticking
    /**
     * The current scan window and connect wait, in ms. Each scan retry adds 1000 to scanPeriod and
     * each connect retry adds 500 to connectPeriod. resetSearchState restores 5000 and 4000, and
     * the connect retry restores scanPeriod alone.
     */
    private long scanPeriod = 5000, connectPeriod = 4000;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Counts down connectPeriod after the connect call. GATT service discovery, or a disconnect
     * while it is not ticking, cancels it. Otherwise onFinish retries or gives up.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Overall limit for one scan attempt. startScan starts it, and it is cancelled once unlockGate
     * runs or the user stops.
     */
    private CountDownTimer hangTimer = null;
    private BLELiftService liftService;
    /**
     * The registration and bind flags are checked on every teardown path, so each path unregisters
     * and unbinds only what is still registered and bound.
     */
    private boolean gattConnected = false, gattRegistered = false, serviceBound = false;
    private BleEncryptUtils bleEncryptUtils;
    /**
     * Action of the write-status broadcast that WriteStatusReceiver listens for.
     */
    private final static String WRITE2_SUBSCRIBE = "com.epicamera.vms.i_neighbour.WRITE_STATUS";
    /**
     * Set by WriteStatusReceiver and checked 3 s after unlockGate writes. It is cleared after that
     * check.
     */
    private boolean writeSucceeded = false;
    public WriteStatusReceiver writeStatusReceiver = new WriteStatusReceiver();

    /**
     * Connect retries of the current gate attempt, from 0 to 6. It also decides whether startScan
     * shows a new dialog.
     */
    private int retryCount = 0;

    /**
     * Scan window retries, from 0 to 2. Each connect retry resets it.
     */
    private int searchRetryCount = 0;

    /**
     * unlocking blocks row taps while an open is in progress. searchCancelled records that Cancel
     * was pressed and stops the not-found dialog and the connect retries.
     */
    private boolean unlocking = false, searchCancelled = false;

    private List<BluetoothGattCharacteristic> characteristics;

    /**
     * Time of the last accepted gate tap, in ms, used for the 3 s tap guard.
     */
    private long lastClickTime = 0;

    /**
     * Static, so that UiHandler, which holds the fragment only weakly, can read it. The door
     * search sets it, and the type-specific open paths use it.
     */
    public static ZkBluetoothDevice currentDevice;

    /**
     * Created anew by each startDoorAccess call.
     */
    private BleManager lockManager;
    /**
     * Known door devices. searchAndOpen fills it, and so does UiHandler's list message.
     */
    private app.adapter.DeviceListAdapter lockListAdapter;
    /**
     * On a lock disconnect, resets the pending icon to grey through UiHandler and leaves unlocking
     * as it was.
     */
    private BleManager.ControlListener lockCallback = new BleManager.ControlListener() {
        @Override
        public void onDisconnected() {
            Log.d("DoorAccessListingFragment"," control fragment update !");
            uiHandler.obtainMessage(UiHandler.MSG_CONTROL_UPDATE).sendToTarget();
        }
    };

    /**
     * Completion of the BIO_SWITCH connect. It continues through onLockConnected like the other
     * paths.
     */
    private ConnectionListener bioCallback = new ConnectionListener() {
        @Override
        public void onResult(boolean connected) {
            onLockConnected(connected);
            if (connected && lockManager.getConnectedDevice() != null) {
                lockManager.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Runs door-flow UI updates on the main thread. It holds the fragment only weakly, so the 5 s
     * delayed restore message doesn't keep a destroyed fragment in memory. A message that arrives
     * after the fragment is collected is dropped.
     */
    private static class UiHandler extends Handler {
        /**
         * The codes are only compared with msg.what in this class.
         */
        private static final int MSG_UPDATE_LIST = 16;
        private static final int MSG_OPEN_OK = 6688;
        private static final int MSG_OPEN_FAILED = -6688;
        private static final int MSG_CONTROL_UPDATE = 888;
        private static final int MSG_RESTORE_ICON = 8787;

        private WeakReference<DoorAccessListingFragment> ref;

        UiHandler(DoorAccessListingFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A null reference means the fragment is gone, so there is nothing left to update.
            final DoorAccessListingFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case MSG_CONTROL_UPDATE:
                    try {
                        // A disconnect only greys the icon, and any exception from the update is
                        // logged instead of propagating.
                        fragment.updateLockIcon(fragment.pendingIcon, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_UPDATE_LIST:
                    // msg.obj must be a ZkBluetoothDevice for this message.
                    fragment.lockListAdapter.addDevice((ZkBluetoothDevice) msg.obj);
                    break;

                case MSG_OPEN_OK:
                    // Turns the row green and sets unlocking, which blocks taps until
                    // MSG_RESTORE_ICON.
                    fragment.updateLockIcon(fragment.pendingIcon, "open");
                    break;

                case MSG_OPEN_FAILED:
                    // Closes the dialog and shows the connection-failed dialog.
                    fragment.onOpenDoorFailed();
                    break;

                case MSG_RESTORE_ICON:
                    fragment.updateLockIcon(fragment.pendingIcon, "close");
                    // After the 5 s display, it greys the icon, clears unlocking and drops the
                    // lock connection, so the next tap connects afresh.
                    if (currentDevice != null && fragment.lockManager.isConnected()) {
                        fragment.lockManager.disconnect(true);
                    }
                    break;
            }
        }
    }

    /**
     * How long an opened door stays shown as open, in ms.
     */
    private static final int DELAY_RESTORE_ICON = 5000;

    private UiHandler uiHandler;

    /**
     * Any broadcast with the write-status action sets writeSucceeded, whether or not the text
     * extra says "Write Success". The extra only changes what is logged.
     */
    public class WriteStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WRITE2_SUBSCRIBE.equals(intent.getAction())) {
                writeSucceeded = true;
                String writeStatus = intent.getStringExtra("com.epicamera.vms.i_neighbour.WRITE_TEXT");

                if (writeStatus.equals("Write Success")) {
                    Log.d("DoorAccessListingFragment","intent and string extra success");
                } else {
                    Log.d("DoorAccessListingFragment"," intent but string extra fail: " + writeStatus);
                }
            } else {
                Log.d("DoorAccessListingFragment","failed intent");
            }

        }
    }

    /**
     * Entry point of the gate flow. It stops with a toast when the phone has no Bluetooth adapter,
     * and with the failed dialog when Bluetooth is off. Otherwise it records the gate's address,
     * name and row icon, shows a short loading indicator and starts the scan.
     */
    private void startBluetoothConnect(String gateAddress, String gateName, ImageView lockIcon) {
        bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            showConnectionFailedDialog();
        } else {
            deviceAddress = gateAddress;
            deviceName = gateName;
            this.lockIcon = lockIcon;
            CommonUtilities.showLoadingIndicator(getActivity(), 1000);
            startScan();
            // Setting the MAC after startScan is enough, because the scan runs asynchronously and
            // the encrypted command is built only in unlockGate.
            bleEncryptUtils.setMacAddress(deviceAddress);
        }
    }

    /**
     * With enable true, it posts a timeout for scanPeriod and starts the platform scan. With
     * false, it stops a running scan and does nothing if none is running.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            Log.d("DoorAccessListingFragment","scanning, scan period: " + scanPeriod);

            // Stops scanning after a specified scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the window ends with no device and scanning still true, the scan is
                    // retried up to 2 times, each window 1 s longer. That gives windows of 5000,
                    // 6000 and 7000 ms, 18 s in all, before the attempt gives up.
                    if (scanAdapter.isEmpty() && scanning) {
                        if (searchRetryCount < 2) {
                            searchRetryCount++;
                            // The new period is read by the setScanning(true) call below when it
                            // posts the next timeout.
                            scanPeriod += 1000;
                            Log.d("DoorAccessListingFragment", "retry search count: " + searchRetryCount);
                            if (!searchCancelled)
                                setScanning(false);
                            setScanning(true);
                        } else {
                            if (!searchCancelled)
                                setScanning(false);
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            // Once the search has given up, the overall hang timer is no longer
                            // needed.
                            cancelHangTimer();

                            // Whatever the previous attempt left registered or bound is released
                            // before the not-found dialog appears.
                            if (gattRegistered) {
                                Log.d("DoorAccessListingFragment","unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("DoorAccessListingFragment","unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            showStatusDialog("GATE_NOT_FOUND", deviceName);
                        }
                    }
                }
            }, scanPeriod);

            // Set before the scan starts, so a callback arriving at once can clear it.
            scanning = true;

            // Below API 21 the legacy adapter scan is used. Above it, a missing scanner means no
            // scan starts, and only the timeout runs.
            if (Build.VERSION.SDK_INT < 21)
                bluetoothAdapter.startLeScan(leScanCallback);
            else {
                if (bleScanner != null)
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else {
            if (scanning) {
                Log.d("DoorAccessListingFragment","stop scanning");
                scanning = false;
                // scanning is cleared either way, and the platform stop calls run only while
                // Bluetooth is on.
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < 21)
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    else if (bleScanner != null) {
                        bleScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }

    /**
     * Continues the gate flow once BLELiftService is bound. It initializes the service, connects
     * to the gate address and starts connectTimer. If discovery doesn't arrive within
     * connectPeriod, onFinish unregisters and unbinds, and, unless the user cancelled, schedules a
     * new scan 500 ms later with connectPeriod 500 ms longer. That repeats up to 6 times (4000 ms
     * rising to 7000 ms), after which a toast is shown and the counters reset.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();

            if (!liftService.initialize()) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                showConnectionFailedDialog();
            }

            // Attempts to establish connection with the gate address
            liftService.connect(deviceAddress);
            Log.d("DoorAccessListingFragment", "connect to the address, connect period is " + connectPeriod);
            // The connect wait has a 1000 ms tick. onTick only marks the timer as live for
            // gattReceiver.
            connectTimer = new CountDownTimer(connectPeriod, 1000) {
                @Override
                public void onFinish() {
                    connectTimerRunning = false;
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    if (!searchCancelled) {
                        if (retryCount < 6) {
                            // Example: with retryCount at 5, one more retry runs with retryCount 6
                            // and connectPeriod 7000. The next expiry gives up.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryCount = (retryCount + 1);
                                    connectPeriod += 500;
                                    // Writes to the message view of the last status dialog built.
                                    messageText.setText(getResources().getString(R.string.txt_searching_for_door_retrying)
                                            .replace("[count]", String.valueOf(retryCount)));
                                    // The retry restarts the whole scan with fresh scan counters,
                                    // not just the connection.
                                    searchRetryCount = 0;
                                    scanPeriod = 5000;
                                    cancelHangTimer();
                                    startScan();
                                    Log.d("DoorAccessListingFragment", "Retry count: " + retryCount);
                                }
                            }, 500);
                        } else {
                            // The final failure stops the hang timer. Its toast appears only while
                            // the status dialog is still open.
                            cancelHangTimer();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                            resetSearchState();
                        }
                    }

                    // Teardown runs whether or not a retry was scheduled, and connectToGate
                    // registers and binds again on the next match.
                    if (gattRegistered) {
                        Log.d("DoorAccessListingFragment","unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment","unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    connectTimerRunning = true;
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this only when the service connection is lost, not on an ordinary
            // unbind.
            liftService = null;
        }
    };

    /**
     * Clears the per-attempt GATT state before binding again. Clearing gattRegistered and
     * serviceBound makes startBluetoothServiceAndConnect register the receiver and bind the
     * service for this attempt.
     */
    private void connectToGate() {
        connectTimer = null;
        gattConnected = false;
        connectTimerRunning = false;

        serviceBound = false;
        gattRegistered = false;

        writeCharacteristic = null;
        characteristics = null;

        Log.d("DoorAccessListingFragment","trying to connect");
        startBluetoothServiceAndConnect();
    }

    /**
     * The receiver is registered before the bind, so the connect and discovery broadcasts that
     * follow are received. BIND_AUTO_CREATE creates the service if needed, and the flow continues
     * in onServiceConnected.
     */
    private void startBluetoothServiceAndConnect() {
        // Register GATT events
        if (!gattRegistered) {
            Log.d("DoorAccessListingFragment","register gatt");
            getActivity().registerReceiver(gattReceiver, buildGattIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
            gattRegistered = true;
        }

        if (!serviceBound) {
            Log.d("DoorAccessListingFragment","bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * The four GATT event actions. gattReceiver acts on connected, disconnected and
     * services-discovered, and a data-available broadcast matches none of its branches.
     */
    private static IntentFilter buildGattIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Connected only sets gattConnected, which the SEARCHING_GATE cancel uses to decide on
     * teardown. A disconnect while connectTimer is not ticking cancels the timer. A disconnect
     * while it is ticking unregisters and unbinds, and leaves the timer to retry.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("DoorAccessListingFragment","connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                if (!connectTimerRunning) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                } else {
                    if (liftService != null) {
                        Log.d("DoorAccessListingFragment","disconnected");
                        if (gattRegistered) {
                            Log.d("DoorAccessListingFragment","unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("DoorAccessListingFragment","unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                // Services-discovered cancels the timer and looks for the gate's service and write
                // characteristic by UUID. If either UUID is absent, nothing is written and the
                // hang timer eventually gives up.
                for (BluetoothGattService service : liftService.getGattServices()) {
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("DoorAccessListingFragment","gatt discovered");
                                // The characteristic is stored before unlockGate, which writes to
                                // it.
                                writeCharacteristic = characteristic;
                                unlockGate();
                                break;
                            }
                        }
                        // The loop stops after the first matching service, whether or not it held
                        // the characteristic.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Cancels the current hang timer if one was created. Calling it with no timer, or with one
     * that has already finished, has no effect.
     */
    private void cancelHangTimer(){
        Log.d("DoorAccessListingFragment","cancel hang timer");
        if (hangTimer != null){
            hangTimer.cancel();
        }
    }

    /**
     * Writes the encrypted command to the gate, turns its icon green and records the entry when
     * online. Three seconds later the outcome is judged by writeSucceeded alone. If it is set, the
     * method unregisters, unbinds, greys the icon and resets. If not and retryCount is below 6, it
     * shows a toast and tears down 200 ms later. Otherwise it resets and shows the failure toast
     * if the dialog is still open.
     */
    private void unlockGate() {
        // Set first, so row taps are ignored until the 3 s check clears it.
        unlocking = true;
        // The attempt has reached the write, so the hang timer is cancelled and the 3 s timer
        // decides from here.
        cancelHangTimer();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        lockIcon.setImageResource(R.drawable.icn_unlock_green);
        // The command is encrypted with the MAC address set in startBluetoothConnect.
        liftService.writeCharacteristic(writeCharacteristic, bleEncryptUtils.encryptSlotCommand("1"));

        // Entry recording follows the same offline test as loading. It is skipped in offline mode
        // for the RESIDENT and ADMIN origins and always sent otherwise.
        if (CommonUtilities.lastFragmentName.equals("RESIDENT")) {
            if (!ResidenceHomeActivityBM.offlineMode) {
                recordEntry();
            }
        } else if (CommonUtilities.lastFragmentName.equals("ADMIN")) {
            if (!CommitteeHomeActivityBM.offlineMode) {
                recordEntry();
            }
        } else {
            recordEntry();
        }

        // check after 3 seconds whether the write status was received
        new CountDownTimer(3000, 1000) {
            @Override
            public void onFinish() {
                // A write-status broadcast within the 3 s counts as success, and the gate
                // connection is released at once.
                if (writeSucceeded) {
                    if (gattRegistered) {
                        Log.d("DoorAccessListingFragment","unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment","unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    lockIcon.setImageResource(R.drawable.icn_lock_grey);
                    unlocking = false;
                    resetSearchState();
                    writeSucceeded = false;
                } else {
                    // The threshold is the connect retry count. At 6 the delayed teardown is
                    // skipped and only the counters and unlocking are reset.
                    if (retryCount < 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                // The toast is followed by the same teardown as the success case,
                                // with the icon greyed and the counters reset.
                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();
                                lockIcon.setImageResource(R.drawable.icn_lock_grey);
                                if (gattRegistered) {
                                    Log.d("DoorAccessListingFragment","unregister gatt from gate unlocked timer not written");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d("DoorAccessListingFragment","unbind service from gate unlocked timer not written");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }
                                resetSearchState();
                                unlocking = false;
                                writeSucceeded = false;
                            }
                        }, 200);
                    } else {
                        Log.d("DoorAccessListingFragment","not written, retry 6 times");
                        resetSearchState();
                        unlocking = false;
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Closes the shared static dialog if it is showing. The hang timer calls it.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Restores the retry counters and the 5000 ms scan and 4000 ms connect periods for the next
     * gate attempt.
     */
    private void resetSearchState() {
        retryCount = 0;
        searchRetryCount = 0;
        scanPeriod = 5000;
        connectPeriod = 4000;
    }

    /**
     * Starts one scan attempt for the gate in deviceAddress with a fresh adapter, lists, callbacks
     * and scanner, so a retry doesn't see devices found by an earlier attempt. A new hang timer
     * and scan window start every time.
     */
    private void startScan() {
        // The handler is bound to the calling thread's looper. Callers run on the main thread,
        // either from a tap or from a runnable this handler posted.
        handler = new Handler();

        scanAdapter = new DeviceListAdapter();
        rssiList = new ArrayList<>();

        // scanRecords is needed only on the pre-21 path, whose callback is the only caller of
        // addDevice.
        if (Build.VERSION.SDK_INT < 21)
            scanRecords = new ArrayList<>();
        else
            new ArrayList<>();

        initScanCallback();
        initBleScanner();

        searchCancelled = false;
        scanning = true;
        // The SEARCHING_GATE dialog is shown only on the first attempt, when retryCount is 0.
        // Retries reuse the message view to show the count.
        if (retryCount == 0)
            showStatusDialog("SEARCHING_GATE", deviceName);
        // The hang period is computed from the current connectPeriod, so it grows after each
        // connect retry.
        startHangTimer();
        setScanning(true);
    }

    /**
     * Builds a non-cancelable status dialog for one of five states and stores it in the static
     * dialog field, replacing any earlier reference. messageText keeps its message view for later
     * retry text. The button closes the dialog and, for the search states, also stops the matching
     * flow.
     */
    private void showStatusDialog(final String state, String name) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        // Not cancelable, so only the button closes it and the cleanup below always runs.
        alertDialog.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.layout_root);
        ImageView icon = view.findViewById(R.id.img_icon);
        Button button = view.findViewById(R.id.btn_ok);
        messageText = view.findViewById(R.id.tv_msg);

        button.setAllCaps(false);

        try {
            if (state.equalsIgnoreCase("SEARCHING")) {
                icon.setImageResource(R.drawable.icn_more_door_access);
                messageText.setText(getResources().getString(R.string.txt_searching_for_door));
                button.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                icon.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", name));
                button.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (state.equalsIgnoreCase("DENIED")) {
                icon.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_access_denied));
                button.setText(getResources().getString(R.string.txt_action_back));
            } else if (state.equalsIgnoreCase("SEARCHING_GATE")) {
                icon.setImageResource(R.drawable.icn_more_door_access);
                messageText.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                button.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (state.equalsIgnoreCase("GATE_NOT_FOUND")) {
                icon.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", name));
                button.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        }catch (Exception e){
            Log.e("DoorAccessListingFragment", "" + e.getMessage());
        }

        // An unknown state, or an exception while filling the views, still shows the dialog with
        // the layout's defaults.
        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DOOR_NOT_FOUND and DENIED need nothing beyond this dismiss.
                dialog.dismiss();

                // Cancel during a door search sets searchCancelled, so onScanFinished doesn't show
                // DOOR_NOT_FOUND. It also stops the BLE manager's scan and drops any connection.
                if (state.equalsIgnoreCase("SEARCHING")) {
                    if (lockManager != null) {
                        Log.d("DoorAccessListingFragment","stop scan");
                        searchCancelled = true;
                        lockManager.stopScanWithListener();
                        if (lockManager.isConnected()) {
                            lockManager.disconnect(true);
                        }
                    }
                } else if (state.equalsIgnoreCase("SEARCHING_GATE")) {
                    Log.d("DoorAccessListingFragment","stop scan");
                    cancelHangTimer();

                    // The service is torn down only once GATT has connected. Before that, stopping
                    // the scan is all that is needed.
                    if (gattConnected) {
                        if (liftService != null) {
                            liftService.disconnect();
                        }
                        if (gattRegistered) {
                            Log.d("DoorAccessListingFragment","unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("DoorAccessListingFragment","unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    // searchCancelled also stops connectTimer from retrying, and the reset
                    // restores the default periods.
                    searchCancelled = true;
                    setScanning(false);
                    resetSearchState();
                } else if (state.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    cancelHangTimer();
                    resetSearchState();
                }
            }
        });
    }

    /**
     * Help dialog that can be closed with back or by touching outside it.
     */
    private void showQuestionDialog() {
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_door_access_question, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        alertDialog.setCancelable(true);

        LinearLayout linearLayout = view.findViewById(R.id.layout_root);
        TextView contactText = view.findViewById(R.id.tv_contact);
        TextView selectText = view.findViewById(R.id.tv_select_access);

        try {
            selectText.setText(getResources().getString(R.string.txt_select_door_or_barrier_gate));
            // Html.fromHtml renders the font tag, so the contact address placed in the [email]
            // placeholder is shown in color.
            contactText.setText(Html.fromHtml(getResources()
                    .getString(R.string.txt_contact_for_technical_issues)
                    .replace("[email]", "<font color='#01BAF3'>support@helpdesk.example</font>")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Shared failure dialog that asks the user to turn Bluetooth on. Its button only closes it, so
     * trying again needs a new tap.
     */
    private void showConnectionFailedDialog() {
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        alertDialog.setCancelable(false);

        LinearLayout linearLayout = view.findViewById(R.id.layout_root);
        ImageView icon = view.findViewById(R.id.img_icon);
        Button button = view.findViewById(R.id.btn_ok);
        TextView title = view.findViewById(R.id.tv_title);
        TextView message = view.findViewById(R.id.tv_msg);

        button.setAllCaps(false);

        try {
            icon.setImageResource(R.drawable.icn_error);
            title.setTypeface(Typeface.SERIF, Typeface.NORMAL);
            title.setText(getResources().getString(R.string.txt_connection_failed));
            message.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            button.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("DoorAccessListingFragment", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Upper-cases a lower-case am or pm marker, for example "9:30 pm" becomes "9:30 PM". "am" is
     * checked first, and every occurrence of the matched text is replaced. Text with neither
     * marker, including text that is already upper-case, comes back unchanged.
     */
    private String convertAmPm(String time) {
        String convertedTime;

        if (time.contains("am"))
            convertedTime = time.replace("am", "AM");
        else if (time.contains("pm"))
            convertedTime = time.replace("pm", "PM");
        else
            convertedTime = time;

        return convertedTime;
    }

    // Moves the start time earlier by the early access duration
    private String formatBookingTime(String time, String duration) {
        // Parses the time with hh:mm a, adds minus duration minutes with DateUtils.addMinutes and
        // formats it back. For example, "10:00 AM" with "30" gives "09:30 AM", and "12:15 AM" with
        // "30" wraps to "11:45 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        new Date();
        // A non-numeric duration throws NumberFormatException here, before the try.
        int offset = 0 - Integer.parseInt(duration);
        String formattedTime;
        try {
            formattedTime = simpleDateFormat.format(org.apache.commons.lang3.time.DateUtils.addMinutes(simpleDateFormat.parse(time), offset));
        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable time returns an empty string. The open check then fails to parse it
            // and denies that slot.
            formattedTime = "";
        }
        return formattedTime;
    }

    /**
     * Synchronous, main-thread counterpart of the parsing in LockLoadTask, applied to the saved
     * data array. It fills doorList with locks and their schedules and gateAccessList with BLE2
     * gates, then shows the sections under the same rules. It appends to both lists, so callers
     * reset them first. A null input or the text "null" shows the empty view.
     */
    private void parseLockList(String responseData) {
        if (responseData != null && !responseData.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showProgressDialog(getActivity(),
                        getResources().getString(R.string.loading_progress));
                dataArray = new JSONArray(responseData);
                // Extract data from json and store into ArrayList
                for (int i = 0; i < dataArray.length(); i++) {
                    // get Json object
                    JSONObject c = dataArray.getJSONObject(i);

                    // Same record shape as the server's data array, because LockLoadTask caches
                    // that string unchanged.
                    lockListJson = c.getString("Lock");
                    if (!lockListJson.equalsIgnoreCase("null")) {
                        JSONArray lockArray = new JSONArray(c.get("Lock").toString());

                        for (int j = 0; j < lockArray.length(); j++) {
                            JSONObject json_data = lockArray.getJSONObject(j);

                            lockName = json_data.getString("name");
                            pairingCode = json_data.getString("pairingcode");
                            lockPassword = json_data.getString("password");
                            serialNo = json_data.getString("serialno");
                            lockModel = json_data.getString("model");
                            lockType = json_data.getString("type");

                            HashMap<String, Object> lockMap = new HashMap<>();
                            lockMap.put("name", lockName);
                            lockMap.put("pairingcode", pairingCode);
                            lockMap.put("password", lockPassword);
                            lockMap.put("serialno", serialNo);
                            lockMap.put("model", lockModel);
                            lockMap.put("type", lockType);

                            // ACCESSGROUP and BOOKING schedules are parsed exactly as in
                            // LockLoadTask, with times normalized by convertAmPm.
                            if (lockType.equalsIgnoreCase("ACCESSGROUP")) {
                                accessGroupJson = json_data.getString("ACCESSGROUP");

                                if (!accessGroupJson.equalsIgnoreCase("null")) {
                                    JSONArray accessArray = new JSONArray(json_data.get("ACCESSGROUP").toString());
                                    accessGroupList = new ArrayList<>();

                                    for (int k = 0; k < accessArray.length(); k++) {
                                        JSONObject subJson = accessArray.getJSONObject(k);

                                        accessDay = subJson.getString("day");
                                        fullDay = subJson.getString("fullday");
                                        startTime = subJson.getString("starttime");
                                        endTime = subJson.getString("endtime");

                                        startTime = convertAmPm(startTime);
                                        endTime = convertAmPm(endTime);

                                        HashMap<String, Object> accessGroupMap = new HashMap<>();
                                        accessGroupMap.put("day", accessDay);
                                        accessGroupMap.put("fullday", fullDay);
                                        accessGroupMap.put("starttime", startTime);
                                        accessGroupMap.put("endtime", endTime);

                                        accessGroupList.add(accessGroupMap);
                                    }
                                    lockMap.put("accessGroup", accessGroupList);
                                    Log.d("DoorAccessListingFragment", "Access group list[" + accessGroupList.size() + "]: " + accessGroupList);
                                }
                            } else if (lockType.equalsIgnoreCase("BOOKING")) {
                                bookingJson = json_data.getString("BOOKING");

                                if (!bookingJson.equalsIgnoreCase("null")) {
                                    JSONArray bookingArray = new JSONArray(json_data.get("BOOKING").toString());
                                    bookingList = new ArrayList<>();

                                    for (int k = 0; k < bookingArray.length(); k++) {
                                        JSONObject subJson = bookingArray.getJSONObject(k);

                                        bookingDate = subJson.getString("bookingdate");
                                        allowEarlyAccess = subJson.getString("allowEarlyAccess");
                                        earlyAccessDuration = subJson.getString("earlyAccessDuration");

                                        bookingTimeJson = subJson.getString("bookingtime");

                                        if (!bookingTimeJson.equalsIgnoreCase("null")) {
                                            JSONArray bookingTimeArray = new JSONArray(subJson.get("bookingtime").toString());
                                            bookingTimeList = new ArrayList<>();

                                            for (int l = 0; l < bookingTimeArray.length(); l++) {
                                                JSONObject miniJson = bookingTimeArray.getJSONObject(l);

                                                startTime = miniJson.getString("starttime");
                                                endTime = miniJson.getString("endtime");

                                                startTime = convertAmPm(startTime);
                                                endTime = convertAmPm(endTime);

                                                HashMap<String, Object> bookingTimeMap = new HashMap<>();
                                                bookingTimeMap.put("starttime", startTime);
                                                bookingTimeMap.put("endtime", endTime);

                                                bookingTimeList.add(bookingTimeMap);
                                            }
                                            Log.d("DoorAccessListingFragment", "Booking time list[" + bookingTimeList.size() + "]: " + bookingTimeList);
                                        }

                                        HashMap<String, Object> bookingMap = new HashMap<>();
                                        bookingMap.put("bookingdate", bookingDate);
                                        bookingMap.put("allowEarlyAccess", allowEarlyAccess);
                                        bookingMap.put("earlyAccessDuration", earlyAccessDuration);
                                        bookingMap.put("bookingtime", bookingTimeList);

                                        bookingList.add(bookingMap);
                                    }
                                    lockMap.put("booking", bookingList);
                                    Log.d("DoorAccessListingFragment", "Booking list[" + bookingList.size() + "]: " + bookingList);
                                }
                            }

                            doorList.add(lockMap);
                        }
                        Log.d("DoorAccessListingFragment", "Door access list[" + doorList.size() + "]: " + doorList);
                    }

                    // Gates are read even when the element's Lock value was "null".
                    bleJson = c.getString("BLE2");

                    if (!bleJson.equalsIgnoreCase("null")) {
                        JSONArray bleArray = new JSONArray(c.get("BLE2").toString());

                        for (int j = 0; j < bleArray.length(); j++) {
                            JSONObject json_data = bleArray.getJSONObject(j);

                            bleId = json_data.getString("id");
                            bleName = json_data.getString("name");
                            bleType = json_data.getString("type");
                            bleAddress = json_data.getString("address");

                            HashMap<String, Object> bleMap = new HashMap<>();
                            bleMap.put("id", bleId);
                            bleMap.put("name", bleName);
                            bleMap.put("type", bleType);
                            bleMap.put("address", bleAddress);

                            gateAccessList.add(bleMap);
                        }
                        Log.d("DoorAccessListingFragment", "Gate access list[" + gateAccessList.size() + "]: " + gateAccessList);
                    }
                }

                CommonUtilities.dismissProgressDialog();

                // isAdded keeps view updates from running on a detached fragment. The same empty,
                // door and gate rules as LockLoadTask's onPostExecute apply.
                if (isAdded()) {
                    if (doorList.isEmpty() && gateAccessList.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        noDoorAccessView.setVisibility(View.VISIBLE);
                    } else {
                        noDoorAccessView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        // Door access
                        if (doorList.isEmpty()) {
                            doorAccessTitle.setVisibility(View.GONE);
                            doorAccessContents.setVisibility(View.GONE);
                        } else {
                            doorAccessTitle.setVisibility(View.VISIBLE);
                            // Using RecyclerView
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            doorRecycler.setLayoutManager(layoutManager);
                            doorAdapter = new DoorAccessAdapter(doorList);
                            doorAdapter.notifyDataSetChanged();
                            doorRecycler.setAdapter(doorAdapter);
                            doorAccessContents.setVisibility(View.VISIBLE);
                        }

                        // Gate access
                        if (userType.equalsIgnoreCase("RESIDENT")) {
                            if (gateAccessList.isEmpty()) {
                                gateAccessTitle.setVisibility(View.GONE);
                                gateAccessContents.setVisibility(View.GONE);
                            } else {
                                gateAccessTitle.setVisibility(View.VISIBLE);
                                // Using RecyclerView
                                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                gateRecycler.setLayoutManager(layoutManager);
                                gateAdapter = new GateAccessAdapter(gateAccessList);
                                gateAdapter.notifyDataSetChanged();
                                gateRecycler.setAdapter(gateAdapter);
                                gateAccessContents.setVisibility(View.VISIBLE);
                            }
                        } else {
                            gateAccessTitle.setVisibility(View.GONE);
                            gateAccessContents.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            refreshLayout.setVisibility(View.GONE);
            noDoorAccessView.setVisibility(View.VISIBLE);
        }
    }

    // Gives up the whole gate unlock attempt if it has not finished in time
    private void startHangTimer() {
        // With the default connectPeriod this is 4000 + 15000 + 3000 + 1000 = 23000 ms. After a
        // connect retry the longer connectPeriod lengthens it, for example 4500 gives 23500 ms.
        long hang_period = connectPeriod + 15000 + 3000 + 1000;
        Log.d("DoorAccessListingFragment", "hang period: " + hang_period);
        hangTimer = new CountDownTimer(hang_period, 1000) {
            @Override
            public void onFinish() {
                // On expiry it closes the dialog and resets the counters. The scan itself is left
                // to its own timeout.
                dismissDialog();
                resetSearchState();
                // Unregistering, unbinding and the toast need an attached fragment, so they are
                // skipped after detach.
                if (isAdded()) {
                    if (gattRegistered) {
                        Log.d("DoorAccessListingFragment","unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("DoorAccessListingFragment","unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

}
