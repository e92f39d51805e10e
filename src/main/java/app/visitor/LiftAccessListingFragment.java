/*
 * Lists the lifts that a user or visitor may call, as blocks with levels and lift boards, and
 * opens a lift over Bluetooth LE when a level is tapped. The list comes either from a web-service
 * response or from lift JSON cached in preferences. A tap hands that level's boards to
 * startLiftSearch, which scans for a matching board address. connectToLift then registers
 * gattReceiver and binds BLELiftService, and once the expected GATT characteristic is discovered,
 * writeUnlockCommand writes the encrypted channel command and waits for writeStatusReceiver to
 * report. Retry counters, scan and connect periods, the deadline timer and the static dialog are
 * fields shared by all these steps, and resetSearchState returns the counters and periods to their
 * starting values.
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
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import androidx.core.content.ContextCompat;
import app.visitor.walkin.BleConfigurationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiftAccessListingFragment extends Fragment {


    //Shared preference
    private String token="", userType="";
    /**
     * Set from the FRAGMENT_FROM argument; only the exact value "MyVisitDetail2" switches the
     * fragment into visitor mode.
     */
    private String fragmentFrom="";
    /**
     * Visitor id from the arguments, sent as iVisitorId in place of the user type when visitorMode
     * is on.
     */
    private String visitorId="";
    /**
     * Scratch values written by both JSON parsers for each block, level and board; they hold only
     * the element being parsed and are copied into maps before the next iteration overwrites them.
     */
    private String currentBlockId, currentBlockName, currentLevel;
    private String currentLevelId, currentLevelNo, currentBoard;
    private String currentLiftId, currentChannelId, currentBoardId, currentBoardAddress, currentChannel;
    /**
     * Decided once in onCreate; it chooses the cached JSON (visitor or own lift details), the API
     * action and the request parameter name.
     */
    private boolean visitorMode = false;

    //JSON Response variables
    Boolean success;
    /**
     * Raw data text of the last successful response, which is exactly what gets cached.
     */
    private String responseData;
    String lastError;
    JSONArray blockJson;
    /**
     * Result map from WebServiceClient.send, read for its success, error and data entries.
     */
    HashMap<String, Object> response;
    /**
     * Replaced with a new instance at the start of each LiftDataTask run, so values from an
     * earlier request never carry over.
     */
    MultipartParams requestParams = new MultipartParams();
    String failureMessage;

    //Bluetooth scan variables
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * scanRecords (below API 21) or scanResults (API 21 and up) is created in startScanning and
     * kept index-aligned with rssiList and the device adapter's list; only the one for the running
     * API level exists.
     */
    private List<byte[]> scanRecords;
    private List<ScanResult> scanResults;
    private List<Integer> rssiList;

    //Recycler view variables
    private AccountSettingManager preferences;
    private String liftDetailsJson;
    /**
     * Web-service action names for own access and for visitor access.
     */
    private String accessAction = "getBleLiftAcess";
    private String visitorAccessAction = "getBleLiftAcessVisitor";
    /**
     * Block maps with blockId, block and, when the block has levels, levelList. Each level map
     * holds levelId, levelNo and an optional boardList, and each board map holds liftId,
     * channelId, boardId, boardAddress and channel.
     */
    private ArrayList<HashMap<String,Object>>blockList = new ArrayList<>();
    /**
     * Levels of the last parsed block whose level entry was not "null". It serves as the whole
     * level list when only one block exists, and its emptiness also gates the list display in
     * onPostExecute.
     */
    private ArrayList<HashMap<String,Object>>currentLevelList = new ArrayList<>();
    private ArrayList<HashMap<String,Object>>currentBoardList = new ArrayList<>();
    private LevelListAdapter levelAdapter = null;
    private BlockListAdapter blockAdapter = null;
    private RecyclerView.LayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;

    //Lift search variables
    private Handler handler;
    private DeviceListAdapter deviceAdapter;
    private boolean scanning;
    private boolean searchCancelled = false;
    /**
     * Static, so one reference is shared by the search, not-found, connection-failed and question
     * dialogs, and across fragment instances; whichever dialog was shown last is the one later
     * code dismisses.
     */
    private static AlertDialog dialog;
    /**
     * Milliseconds. Each empty scan retry adds 1000 to scanPeriod and each connect retry adds 500
     * to connectPeriod; resetSearchState restores 5000 and 4000.
     */
    private long scanPeriod = 5000, connectPeriod = 4000;

    //Write to lift variables
    private String channel, deviceAddress;
    /**
     * Boards of the tapped level. The scan callbacks match found devices against their
     * boardAddress, and setupScanner builds its filters from them.
     */
    private ArrayList<HashMap<String,Object>>liftBoards;
    /**
     * Set when services are discovered; it is the target of the encrypted unlock write.
     */
    private BluetoothGattCharacteristic liftCharacteristic = null;

    //Timer for connection
    private CountDownTimer connectTimer = null, overallTimer = null;
    /**
     * connectTicking is true while the connect timer counts down, which turns a GATT disconnect
     * into a reconnect instead of ending the attempt. connected is set by the GATT-connected
     * broadcast and decides whether Cancel disconnects.
     */
    private boolean connectTicking = false, connected = false;

    /**
     * retryCount counts connect attempts that ran out of time, up to 6, and searchRetryCount
     * counts empty scan periods within one attempt, up to 2. A non-zero retryCount also stops
     * startScanning from opening a second search dialog.
     */
    private int retryCount = 0,searchRetryCount = 0;

    //Android 5.0 and above should be using Scan callback instead of deprecated LeScanCallback
    private ScanCallback scanCallback;
    /**
     * Only one of the two callbacks is created, chosen by API level in initScanCallbacks.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private LinearLayout rootLayout, singleBlockLayout, multiBlockLayout;
    private RelativeLayout noAccessLayout;
    private RecyclerView singleBlockList, multiBlockList;
    private SwipeRefreshLayout refreshLayout;
    private ImageButton backButton, questionButton;
    private TextView hostNameText,headerText, dialogMessage, lastUpdateText;
    private ImageView liftIcon;

    private SessionManager userSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSession = new SessionManager(getActivity().getApplicationContext());
        userSession.initialize();
        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        String companyId = user.get("companyid");
        userType = user.get("usertype");
        // RESIDENTOWNER is folded into RESIDENT, so both request lift access with sType RESIDENT
        // and neither sees the configuration button.
        if(userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        }
        Log.d("LiftAccessListingFragment", "Usertype: " + userType);
        String userId = user.get("userid");

        Bundle arguments = getArguments();
        if(arguments != null) {
            fragmentFrom = arguments.getString("FRAGMENT_FROM");
            visitorId = arguments.getString("visitorId");
            // A missing argument bundle or any other caller name leaves visitor mode off.
            if(fragmentFrom != null && fragmentFrom.equals("MyVisitDetail2")) {
                visitorMode = true;
                Log.d("LiftAccessListingFragment", "visitor id: " + visitorId);
            } else {
                visitorMode = false;
            }
        } else {
            visitorMode = false;
        }

        preferences = new AccountSettingManager(getActivity().getApplicationContext());
        // The cache is read here only once. A later successful fetch updates the preferences but
        // not this field, so an offline swipe refresh keeps parsing the text read now.
        if(visitorMode) {
            liftDetailsJson = preferences.getVisitorLiftDetails();
        } else {
            liftDetailsJson = preferences.getLiftDetails();
        }
        Log.d("LiftAccessListingFragment", "lift details from shared preference: " + liftDetailsJson);

        //Register for writing status broadcaster
        IntentFilter filter = new IntentFilter("com.epicamera.vms.i_neighbour.WRITE_STATUS");
        // Registered once here and unregistered in onDestroy(). writeUnlockCommand depends on it to learn
        // the write result. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        getActivity().registerReceiver(writeStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    //Bind views
    private void bindViews(View rootView){
        // Finds all views, then decides how the list is first filled. The user type and the home
        // activity's offline flag are read here, so onCreate must already have run.
        rootLayout = (LinearLayout)rootView.findViewById(R.id.ll_root);
        singleBlockLayout = (LinearLayout)rootView.findViewById(R.id.ll_lift_single_block);
        multiBlockLayout = (LinearLayout)rootView.findViewById(R.id.ll_lift_multi_block);
        noAccessLayout = (RelativeLayout)rootView.findViewById(R.id.rl_no_lift_access);
        singleBlockList = (RecyclerView)rootView.findViewById(R.id.rv_lift_single_block);
        multiBlockList = (RecyclerView)rootView.findViewById(R.id.rv_lift_multi_block);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srl_refresh);
        headerText = (TextView)rootView.findViewById(R.id.tv_header);
        hostNameText = (TextView)rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        questionButton = (ImageButton)rootView.findViewById(R.id.img_question);
        lastUpdateText = (TextView)rootView.findViewById(R.id.tv_last_update);
        floatingConfigButton = (FloatingActionButton)rootView.findViewById(R.id.fab_configuration);

        // The configuration button is shown only for the user type SECGUARDHS, compared ignoring
        // case.
        if(!userType.equalsIgnoreCase("SECGUARDHS")) {
            floatingConfigButton.setVisibility(View.GONE);
        } else {
            floatingConfigButton.setVisibility(View.VISIBLE);
        }

        // lastFragmentName selects which home activity's offlineMode flag applies. When that flag
        // is set, the list comes from the cache through showCachedLifts; otherwise showOfflineView
        // loads it through loadBlocks, which itself falls back to the cache when there is no
        // network. Any other lastFragmentName always takes the loadBlocks path.
        if(CommonUtilities.lastFragmentName.equals("RESIDENT")) {
            if(ResidenceHomeActivityBM.offlineMode) {
                showCachedLifts();
            } else {
                showOfflineView();
            }
        } else if(CommonUtilities.lastFragmentName.equals("ADMIN")) {
            if(CommitteeHomeActivityBM.offlineMode) {
                showCachedLifts();
            } else {
                showOfflineView();
            }
        } else {
            showOfflineView();
        }

        hostNameText.setText(getResources().getString(R.string.txt_lift_access));
        questionButton.setBackgroundResource(R.drawable.icn_question_black);
        questionButton.setVisibility(View.VISIBLE);
    }

    //Set on click listeners
    private FloatingActionButton floatingConfigButton;
    /**
     * Must run after bindViews, because every listener is attached to a view found there.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDoorAccessQuestionDialog();
            }
        });

        // Swipe refresh mirrors the branching in bindViews. In offline mode the list is rebuilt
        // from liftDetailsJson after clearing blockList, so blocks are not appended twice;
        // otherwise refreshLifts fetches again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(CommonUtilities.lastFragmentName.equals("RESIDENT")) {
                    if(ResidenceHomeActivityBM.offlineMode) {
                        refreshLayout.setRefreshing(true);
                        blockList.clear();
                        loadBlockList(liftDetailsJson);
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshLifts();
                    }
                } else if(CommonUtilities.lastFragmentName.equals("ADMIN")) {
                    if(CommitteeHomeActivityBM.offlineMode) {
                        refreshLayout.setRefreshing(true);
                        blockList.clear();
                        loadBlockList(liftDetailsJson);
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshLifts();
                    }
                } else {
                    refreshLifts();
                }
            }
        });

        // Adds the configuration fragment on top and hides this one rather than replacing it, so
        // Back returns here with its state and receivers intact.
        floatingConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleConfigurationFragment configFragment = new BleConfigurationFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, configFragment);
                transaction.hide(LiftAccessListingFragment.this);
                transaction.addToBackStack("LiftAccessListingFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Offline presentation: the question button becomes a disabled wifi-off icon, the last-update
     * date is shown if the preferences have one, and the list is rebuilt from the cached JSON.
     */
    private void showCachedLifts() {
        questionButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.icn_wifi_off_white));
        questionButton.setEnabled(false);

        String lastUpdate = preferences.getLatestUpdateBleLift();
        Log.d("LiftAccessListingFragment", "last update: " + lastUpdate);
        if(lastUpdate != null && !lastUpdate.isEmpty()) {
            lastUpdateText.setVisibility(View.VISIBLE);
            // The [date] placeholder in the string resource is replaced with the stored timestamp
            // text.
            lastUpdateText.setText(getResources().getString(R.string.txt_last_update_date).replace("[date]", lastUpdate));
        } else {
            lastUpdateText.setVisibility(View.GONE);
        }

        blockList = new ArrayList<>();
        loadBlockList(liftDetailsJson);
    }

    /**
     * Restores the enabled question button and hides the last-update line before loading through
     * loadBlocks.
     */
    private void showOfflineView() {
        questionButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.icn_question_black));
        questionButton.setEnabled(true);
        lastUpdateText.setVisibility(View.GONE);
        loadBlocks();
    }

    /**
     * Needs both a network and a passing device check; if either fails, a common dialog explains
     * why and the spinner stops. On success the spinner stops right after the task starts, because
     * the task shows its own progress dialog.
     */
    private void refreshLifts() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCheckPassed()) {
                refreshLayout.setRefreshing(true);
                // Cleared before loadBlocks, which also swaps in a new list when it starts a
                // fetch.
                blockList.clear();
                loadBlocks();
                CommonUtilities.isLoggedInFlag = false;
                refreshLayout.setRefreshing(false);
            } else {
                CommonUtilities.dismissProgressDialog();
                String noDeviceFoundDialogDescription = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(),noDeviceFoundDialogDescription,false);
                refreshLayout.setRefreshing(false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(),message,false);
            refreshLayout.setRefreshing(false);
        }
    }

    //API load block list
    private void loadBlocks() {
        // With a network and a passing device check, starts LiftDataTask with either the visitor
        // action and visitor id or the normal action and user type. Without a network it parses
        // the cached JSON instead. A failed device check shows a dialog and loads nothing.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isDeviceCheckPassed()) {
                blockList = new ArrayList<>();
                if(visitorMode) {
                    new LiftDataTask(visitorAccessAction,token,visitorId).execute();
                } else {
                    new LiftDataTask(accessAction,token,userType).execute();
                }
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String NoDeviceFoundDialogDescription = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(),NoDeviceFoundDialogDescription,false);
            }
        } else {
            blockList = new ArrayList<>();
            //Show offline cached data
            loadBlockList(liftDetailsJson);
            CommonUtilities.dismissProgressDialog();
        }
    }

    //Load block list from cached lift details
    private void loadBlockList(String liftDetails) {
        // Parses the cached lift JSON into blockList and shows it. A null value or the text "null"
        // shows the no-access layout instead. Parsing appends to blockList, so every caller clears
        // or replaces it first.
        if(liftDetails != null && !liftDetails.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
                JSONArray cachedBlocks = new JSONArray(liftDetails);
                for(int i=0;i<cachedBlocks.length();i++){
                    JSONObject jsonData = cachedBlocks.getJSONObject(i);
                    currentBlockId = jsonData.getString("blockId");
                    currentBlockName = jsonData.getString("block");
                    currentLevel = jsonData.getString("level");
                    HashMap<String,Object> blockMap = new HashMap<>();
                    blockMap.put("blockId",currentBlockId);
                    blockMap.put("block",currentBlockName);

                    // org.json getString returns the text "null" for a JSON null, so a block
                    // without levels is kept but gets no levelList entry.
                    if(!currentLevel.equalsIgnoreCase("null")) {
                        // The level value is read again and parsed from its text as an array of
                        // level objects.
                        JSONArray levelJson = new JSONArray(jsonData.get("level").toString());
                        currentLevelList = new ArrayList<>();
                        for(int j=0;j<levelJson.length();j++){
                            JSONObject levelData = levelJson.getJSONObject(j);
                            currentLevelId = levelData.getString("levelId");
                            currentLevelNo = levelData.getString("levelNo");
                            currentBoard = levelData.getString("board");
                            HashMap<String,Object> levelMap = new HashMap<>();
                            levelMap.put("levelId",currentLevelId);
                            levelMap.put("levelNo",currentLevelNo);

                            // Likewise, a level whose board is "null" gets no boardList key.
                            if(!currentBoard.equalsIgnoreCase("null")) {
                                JSONArray boardJson = new JSONArray(levelData.get("board").toString());
                                currentBoardList = new ArrayList<>();
                                for(int k=0;k<boardJson.length();k++){
                                    JSONObject boardData = boardJson.getJSONObject(k);
                                    currentLiftId = boardData.getString("liftId");
                                    currentChannelId = boardData.getString("channelId");
                                    currentBoardId = boardData.getString("boardId");
                                    currentBoardAddress = boardData.getString("boardAddress");
                                    currentChannel = boardData.getString("channel");

                                    HashMap<String,Object> boardMap = new HashMap<>();
                                    boardMap.put("liftId",currentLiftId);
                                    boardMap.put("channelId",currentChannelId);
                                    boardMap.put("boardId",currentBoardId);
                                    boardMap.put("boardAddress",currentBoardAddress);
                                    boardMap.put("channel",currentChannel);
                                    currentBoardList.add(boardMap);
                                }
                                Log.d("LiftAccessListingFragment","Board list(session) [" + currentBoardList.size() + "]: " + currentBoardList);
                                levelMap.put("boardList",currentBoardList);
                            }
                            currentLevelList.add(levelMap);
                        }
                        Log.d("LiftAccessListingFragment","Level list(session) [" + currentLevelList.size() + "]: " + currentLevelList);
                        blockMap.put("levelList",currentLevelList);
                    }
                    // Each block is appended even when it has no levels.
                    blockList.add(blockMap);
                }
                Log.d("LiftAccessListingFragment","Block list(session) [" + blockList.size() + "]: " + blockList);
                CommonUtilities.dismissProgressDialog();

                // Views are touched only while isAdded() holds.
                if(isAdded()) {
                    // With no blocks, the no-access layout replaces the list and the header.
                    if(blockList.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        headerText.setVisibility(View.GONE);
                        noAccessLayout.setVisibility(View.VISIBLE);
                    } else {
                        noAccessLayout.setVisibility(View.GONE);
                        rootLayout.setBackgroundColor(Color.parseColor("#787878"));
                        headerText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        // More than one block gives a vertical list of expandable blocks, each
                        // with its own nested level list; a single block shows its levels
                        // directly.
                        if(blockList.size() > 1) {
                            singleBlockLayout.setVisibility(View.GONE);
                            multiBlockLayout.setVisibility(View.VISIBLE);

                            listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            multiBlockList.setLayoutManager(listLayoutManager);
                            blockAdapter = new BlockListAdapter(blockList);
                            blockAdapter.notifyDataSetChanged();
                            multiBlockList.setAdapter(blockAdapter);
                        } else {
                            multiBlockLayout.setVisibility(View.GONE);
                            singleBlockLayout.setVisibility(View.VISIBLE);

                            // currentLevelList still holds the levels of the last block that had
                            // any, which with a single block is that block. More than 3 levels
                            // uses a two-column grid: 4 levels fill two rows of 2, while 3 levels
                            // stay a one-column list.
                            if(currentLevelList.size() > 3) {
                                gridLayoutManager = new GridLayoutManager(getActivity(),2);
                                singleBlockList.setLayoutManager(gridLayoutManager);
                            } else {
                                listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                singleBlockList.setLayoutManager(listLayoutManager);
                            }

                            levelAdapter = new LevelListAdapter(currentLevelList);
                            levelAdapter.notifyDataSetChanged();
                            singleBlockList.setAdapter(levelAdapter);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            refreshLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
            noAccessLayout.setVisibility(View.VISIBLE);
        }
    }

    //Init for lift search and connect
    private void startScanning() {
        // Each attempt gets a new handler, device adapter and result lists, so nothing found by an
        // earlier attempt counts toward this attempt's empty check.
        handler = new Handler();
        deviceAdapter = new DeviceListAdapter();
        rssiList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }

        // The callbacks and the scanner must be built before setScanning(true) starts the scan;
        // both read liftBoards, which startLiftSearch set.
        initScanCallbacks();
        setupScanner();

        searchCancelled = false;
        scanning = true;
        // Only the first attempt opens the search dialog. Retries reuse it, and the connect retry
        // updates its message text.
        if(retryCount == 0) {
            showSearchDialog("SEARCHING");
        }

        // The deadline starts before scanning, so the whole attempt of up to three scan periods
        // plus a connect period is bounded by one timer.
        startOverallTimer();
        setScanning(true);
    }

    //Init lift search
    private void startLiftSearch(ArrayList<HashMap<String, Object>> boards, ImageView icon) {
        //initialize BLE
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // Entry point for a level tap. No adapter shows a toast and a disabled adapter shows the
        // connection-failed dialog; only an enabled adapter stores the boards and icon and starts
        // scanning.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            showConnectionFailedDialog();
        } else {
            liftBoards = boards;
            liftIcon = icon;
            // Vibrates for 1000 ms to acknowledge the tap before the scan begins.
            CommonUtilities.vibrateDevice(getActivity(),1000);
            startScanning(); //search here
        }
    }

    //Callback for lift search
    private void initScanCallbacks() {
        // Below API 21 the legacy LeScanCallback is used, and from API 21 the ScanCallback. Both
        // do the same thing: compare the found device's address with each board address in order
        // and, on the first match, record the device, stop scanning and connect using that board's
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    for(int i=0;i<liftBoards.size();i++) {
                        HashMap<String,Object> board = liftBoards.get(i);
                        String addr = (String) board.get("boardAddress");
                        String chl = (String) board.get("channel");

                        // The comparison is an exact string match, including case, against the
                        // stored board address.
                        if(device.getAddress().equals(addr)) {
                            Log.d("LiftAccessListingFragment", "device " + addr + " found");
                            deviceAdapter.addDevice(device,rssi,scanRecord);
                            deviceAdapter.notifyDataSetChanged();

                            //Start lift connection since lift is found
                            setScanning(false);
                            // Scanning is stopped before connecting; stopping clears scanning, so
                            // the pending scan-period check does nothing.
                            connectToLift(addr,chl);
                            break;
                        }
                    }
                }
            };
        } else {
            //API >=21, lollipop and up
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    for(int i=0;i<liftBoards.size();i++) {
                        HashMap<String,Object> board = liftBoards.get(i);
                        String addr = (String) board.get("boardAddress");
                        String chl = (String) board.get("channel");

                        // Filters already limit results to the board addresses, but the loop is
                        // still needed to learn which board matched and therefore which channel to
                        // send.
                        if(result.getDevice().getAddress().equals(addr)) {
                            Log.d("LiftAccessListingFragment", "device " + addr + " found");
                            deviceAdapter.addDevice(result.getDevice(),result.getRssi(),result);
                            deviceAdapter.notifyDataSetChanged();

                            //Start lift connection
                            setScanning(false);
                            connectToLift(addr,chl);
                            break;
                        }
                    }
                }

                // Not used: with no report delay in the scan settings, results arrive one at a
                // time through onScanResult.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A scan failure is only logged; the scan-period check then finds no device
                    // and retries or gives up as usual.
                    Log.d("LiftAccessListingFragment","Scan fail" + String.valueOf(errorCode));
                    if(searchCancelled) {
                        Log.d("LiftAccessListingFragment","cancel searching");
                    }
                }
            };
        }
    }

    //Set scanner
    private void setupScanner() {
        // From API 21, builds a low-latency scan with one address filter per board.
        // ScanFilter.Builder.setDeviceAddress accepts only a valid upper-case colon-separated
        // address, so each stored address is upper-cased first. Below API 21 no filters are built
        // and the callback does all the matching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();

            for(int i=0;i<liftBoards.size();i++) {
                HashMap<String,Object> board = liftBoards.get(i);
                String addr = (String) board.get("boardAddress");
                addr = addr.toUpperCase();

                ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(addr).build();
                scanFilters.add(filter);
            }
        }
    }

    /**
     * Starts or stops the scan. Starting also posts a check after scanPeriod: if no device was
     * found and scanning is still on, the scan restarts up to 2 more times, each period 1000 ms
     * longer, and then the attempt is abandoned with the not-found dialog. With the default 5000
     * ms the checks come after 5000, 6000 and 7000 ms, 18000 ms in all.
     */
    private void setScanning(boolean scan) {
        if (scan) {
            Log.d("LiftAccessListingFragment","scanning, scan period: " + scanPeriod);
            //Retry or give up if no lift is found within the scan period
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scanning test makes the check do nothing once a device was found or the
                    // search was cancelled, since both paths clear scanning.
                    if(deviceAdapter.isEmpty() && scanning) {
                        if(searchRetryCount < 2) {
                            searchRetryCount++;
                            // Grown before the recursive call, so the next posted check waits the
                            // longer period.
                            scanPeriod = scanPeriod + 1000;
                            Log.d("LiftAccessListingFragment","retry search count: " + searchRetryCount);

                            //Retry search lift
                            if(!searchCancelled) {
                                // Stops the current scan so the restart below begins a fresh one.
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            if(!searchCancelled) {
                                setScanning(false);
                            }

                            if(dialog != null) {
                                if(dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                            // Cancelled so the deadline's failure toast does not follow the
                            // not-found dialog.
                            cancelOverallTimer();

                            //unregister gatt receiver
                            if (gattRegistered) {
                                // The flags guard these calls, so the receiver is unregistered and
                                // the service unbound only if an earlier step left them in place.
                                Log.d("LiftAccessListingFragment","unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattRegistered = false;
                            }
                            //unbind from service
                            if (serviceBound) {
                                Log.d("LiftAccessListingFragment","unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }

                            // Not-found dialog; its OK button resets the counters and periods.
                            showSearchDialog("LIFT_NOT_FOUND");
                        }
                    }
                }
            }, scanPeriod);
            // Set after posting, so the check sees scanning as true when it fires unless something
            // stopped the scan meanwhile.
            scanning = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            // Stopping is skipped when no scan is running, and the platform stop call is made only
            // while Bluetooth is on.
            if (scanning) {
                Log.d("LiftAccessListingFragment","stop scanning");
                scanning = false;

                //If BT is enabled, stop scanning
                if (bluetoothAdapter.isEnabled() == true) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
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

    private void startOverallTimer() {
        // Deadline for a whole attempt: three scan periods plus the connect period plus 1000 ms.
        // With the defaults this is 5000 * 3 + 4000 + 1000 = 20000 ms; after one connect retry,
        // with scanPeriod reset to 5000 and connectPeriod at 4500, it is 20500 ms. It fires unless
        // a write, a cancel, a give-up or a retry that starts a new timer cancels it first.
        long timerPeriod = (scanPeriod * 3) + connectPeriod + 1000;
        overallTimer = new CountDownTimer(timerPeriod,1000) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                // The deadline passed before a write started: close any dialog, reset counters,
                // and show the failure toast when isAdded() holds.
                if(dialog != null) {
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                resetSearchState();

                if(isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();

    }

    /**
     * Cancelling a timer that has already finished or been cancelled has no effect, so callers
     * invoke this freely.
     */
    private void cancelOverallTimer() {
        if(overallTimer != null) {
            overallTimer.cancel();
        }
    }

    /**
     * Restores the starting retry counters and periods; it leaves the scan, receiver and binding
     * state alone.
     */
    private void resetSearchState() {
        retryCount = 0;
        searchRetryCount = 0;
        scanPeriod = 5000;
        connectPeriod = 4000;
    }

    //Scan application info from scan result,record and rssi
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Used only as a record of the devices found in the current attempt. Its isEmpty(), which
         * BaseAdapter derives from getCount(), drives the scan-period check. getView returns the
         * recycled view unchanged, since no list displays it.
         */
        private ArrayList<BluetoothDevice> devices;

        public DeviceListAdapter(){
            super();
            devices = new ArrayList<>();
            LayoutInflater.from(getContext());
        }

        /**
         * Pre-API-21 variant. A new device is appended to all three lists; a repeat sighting
         * replaces the rssi and record at that device's index, keeping the lists aligned by
         * position.
         */
        public void addDevice(BluetoothDevice device,int rssi,byte[] scanRecord){
            if(!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                // remove(int) shifts later entries left and add(index, value) shifts them back, so
                // the net effect is an in-place replacement.
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device),rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device),scanRecord);
            }
        }

        /**
         * API 21 and up variant, using the same scheme with the ScanResult kept in scanResults.
         */
        public void addDevice(BluetoothDevice device,int rssi,ScanResult scanResult){
            if(!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanResults.add(scanResult);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device),rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device),scanResult);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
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

    //Start write to lift
    private void connectToLift(String addr,String chl) {
        // Keeps the address as found for the service connect, and hands the upper-cased form to
        // encryptUtils before any command is encrypted.
        deviceAddress = addr;
        channel = chl;
        addr = addr.toUpperCase();

        encryptUtils.setMacAddress(addr);

        //initiate global variable
        connectTimer = null;
        // State from any earlier attempt is cleared. Setting gattRegistered and serviceBound to
        // false here means the checks below always register and bind.
        connected = false;
        connectTicking = false;
        serviceBound = false;
        gattRegistered = false;
        liftCharacteristic = null;
        characteristics = null;

        //Connect
        Log.d("LiftAccessListingFragment", "trying to connect");

        //register gatt receiver
        if (!gattRegistered) {
            Log.d("LiftAccessListingFragment", "register gatt");
            // Registered before binding, so no broadcast about the connection that
            // onServiceConnected starts can be missed.
            getActivity().registerReceiver(gattReceiver, buildGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            gattRegistered = true;
        }

        //bind to LE service
        if (!serviceBound) {
            Log.d("LiftAccessListingFragment", "bind service");
            Intent intent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback below
            // arrives later on the main thread.
            getActivity().bindService(intent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Gets the service from its local binder, initializes it, asks it to connect to the
            // chosen address, and starts the connect timer that decides whether to retry.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            if (!liftService.initialize()) {
                //Unable to initialize Bluetooth

                //Show connection fail
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                showConnectionFailedDialog();
            }

            //Connect
            liftService.connect(deviceAddress);
            Log.d("LiftAccessListingFragment", "connect to the address, connect period is " + connectPeriod);

            // If this timer runs out, discovery never happened, because discovery cancels it.
            // Unless the search was cancelled, up to 6 retries are scheduled 500 ms later, each
            // with connectPeriod 500 ms longer (4500, 5000 … 7000 ms) and a fresh scan. The
            // seventh timeout cancels the deadline, shows the failure toast if the dialog is open,
            // and resets. In every case the receiver and binding are released.
            connectTimer = new CountDownTimer(connectPeriod, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    connectTicking = true;
                }

                @Override
                public void onFinish() {
                    connectTicking = false;

                    // searchCancelled, set by the Cancel button, skips both retry and failure
                    // handling but not the cleanup below.
                    if (!searchCancelled) {

                        if (retryCount < 6) {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // retryCount grows before startScanning reads it, so no second
                                    // dialog opens; the message shows the retry number through the
                                    // [count] placeholder.
                                    retryCount++;
                                    connectPeriod = connectPeriod + 500;

                                    dialogMessage.setText(getResources().getString(R.string.txt_searching_for_lift_retrying).replace("[count]", String.valueOf(retryCount)));

                                    // Each connect retry starts with a fresh scan schedule,
                                    // discarding the scan-period growth of the previous attempt.
                                    searchRetryCount = 0;
                                    scanPeriod = 5000;

                                    // The old deadline is cancelled because startScanning starts a
                                    // new one.
                                    cancelOverallTimer();
                                    startScanning();

                                    Log.d("LiftAccessListingFragment", "Retry count: " + retryCount);
                                }
                            }, 500);

                        } else {
                            cancelOverallTimer();

                            //Show connection fail
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                                }
                            }

                            resetSearchState();
                        }
                    }

                    //unregister gatt receiver
                    if (gattRegistered) {
                        // Runs immediately, before the retry posted above, so the retry's
                        // connectToLift registers and binds again from scratch.
                        Log.d("LiftAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    //unbind from service
                    if (serviceBound) {
                        Log.d("LiftAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this only when the service connection is lost, not on unbind; the
            // disconnect branch of gattReceiver checks for this null before reconnecting.
            liftService = null;
        }
    };

    // Handles the GATT connection and service discovery events broadcast by the service
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's broadcasts by action string; an action other than the three
            // below is ignored.
            final String action = intent.getAction();

            // Only records the connection; the write waits for service discovery.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("LiftAccessListingFragment","connected");
                connected = true;

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // While the connect timer is still running, a disconnect triggers another connect
                // to the same address. Once the timer has stopped ticking, the timer is cancelled
                // and the attempt is treated as disconnected.
                if (!connectTicking) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }

                    connected = false;
                } else {
                    if (liftService != null) {
                        liftService.connect(deviceAddress);
                    }
                }

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery ends the connect phase, so the connect timer is cancelled and its
                // retry and cleanup never run; the cleanup then falls to writeUnlockCommand.
                if (connectTimer != null) {
                    connectTimer.cancel();
                }

                //If connected
                for (BluetoothGattService gattService : liftService.getGattServices()) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        characteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("LiftAccessListingFragment", "gatt discovered");
                                liftCharacteristic = characteristic;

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
     * writing stops new level taps from starting a search until the write outcome has been
     * handled; writeStatusReceiver sets writeSuccess, and it is read when the 3-second wait ends.
     */
    private boolean writeSuccess = false, writing = false;
    /**
     * Cancels the deadline first so it cannot report failure during the write, then writes the
     * channel command encrypted by encryptUtils and waits 3000 ms for the write-status broadcast
     * before deciding the outcome.
     */
    private void writeUnlockCommand() {
        writing = true;
        cancelOverallTimer();
        // The tapped level's icon shows the on state for the length of the write wait.
        liftIcon.setImageResource(R.drawable.icn_lift_on);
        liftService.writeCharacteristic(liftCharacteristic, encryptUtils.encryptIndexCommand(channel));
        if(dialog != null) {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // After 3000 ms: on success the receiver and binding are released, the icon reset and the
        // state cleared. On failure with fewer than 6 prior retries, the same cleanup runs 200 ms
        // later with a try-again toast. After 6 retries the counters are reset and the failure
        // toast appears only if the dialog is still open.
        new CountDownTimer(3000,1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if(writeSuccess) {
                    //unregister gatt receiver
                    if (gattRegistered) {
                        Log.d("LiftAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattRegistered = false;
                    }

                    //unbind from service
                    if (serviceBound) {
                        Log.d("LiftAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    liftIcon.setImageResource(R.drawable.icn_lift_off);
                    resetSearchState();
                    writing = false;
                    writeSuccess = false;
                } else {
                    if(retryCount < 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                //Show connection fail
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }

                                Toast.makeText(getActivity(), "Something went wrong, please try again 30 seconds", Toast.LENGTH_SHORT).show();
                                liftIcon.setImageResource(R.drawable.icn_lift_off);

                                //unregister gatt receiver
                                if (gattRegistered) {
                                    Log.d("LiftAccessListingFragment", "unregister gatt");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattRegistered = false;
                                }

                                //unbind from service
                                if (serviceBound) {
                                    Log.d("LiftAccessListingFragment", "unbind service");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }

                                resetSearchState();
                                writing = false;
                                writeSuccess = false;
                            }
                        }, 200);
                    } else {
                        Log.d("LiftAccessListingFragment","not written, retry 6 times");

                        resetSearchState();
                        writing = false;

                        //Show connection fail
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    //Register for writing status broadcaster
    //Intent filter receiving
    public class WriteStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any WRITE_STATUS broadcast sets writeSuccess; the WRITE_TEXT extra is only logged
            // and has no effect on that flag.
            final String action = intent.getAction();
            if ("com.epicamera.vms.i_neighbour.WRITE_STATUS".equals(action)) {
                writeSuccess = true;
                String text = intent.getStringExtra("com.epicamera.vms.i_neighbour.WRITE_TEXT");
                if(text.equals("Write Success")){
                    Log.d("LiftAccessListingFragment", "intent and string extra success");
                } else {
                    Log.d("LiftAccessListingFragment", " intent but string extra fail: " + text);
                }
            } else {
                Log.d("LiftAccessListingFragment", "failed intent");
            }
        }
    }

    /**
     * Created with the fragment so that onCreate can register it before any view exists.
     */
    public WriteStatusReceiver writeStatusReceiver = new WriteStatusReceiver();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The GATT receiver is registered only during an attempt, so it is unregistered here only
        // if the flag says it still is.
        if(gattRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattRegistered = false;
        }

        // Pairs with the registration in onCreate(). Unregistering a receiver that is not registered
        // throws, so the two must stay matched.
        getActivity().unregisterReceiver(writeStatusReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops any running scan, unbinds and closes the lift service, and
        // drops the reference. The GATT receiver stays registered until onDestroy or the attempt's
        // own cleanup.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled() == true) {
                if (scanning) {
                    setScanning(false);
                }
            }
        }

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
     * Shows one expandable row per block, each holding a nested RecyclerView of that block's
     * levels through a LevelListAdapter.
     */
    public class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapter.BlockViewHolder> {

        private ArrayList<HashMap<String,Object>> blocks = new ArrayList<>();

        public BlockListAdapter(ArrayList<HashMap<String, Object>> blockList) {
            // Keeps the caller's list object itself, not a copy.
            blocks = blockList;
        }

        @Override
        public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_block_for_lift_access, parent, false);
            BlockViewHolder viewHolder = new BlockViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BlockViewHolder holder, int position) {
            HashMap<String,Object> selectedBlock = blocks.get(position);
            Log.d("LiftAccessListingFragment","data " + position + ": " + selectedBlock.toString());

            String blockId = (String)selectedBlock.get("blockId");
            String blockName = (String)selectedBlock.get("block");
            // levelList exists only for blocks whose level entry was not "null".
            ArrayList<HashMap<String,Object>>levels = (ArrayList<HashMap<String,Object>>) selectedBlock.get("levelList");

            holder.blockText.setText(blockName);

            // Nested scrolling is turned off so the inner level list does not scroll on its own
            // inside the outer list.
            holder.liftRecycler.setNestedScrollingEnabled(false);

            // Same rule as the single-block view: more than 3 levels use a two-column grid. Each
            // bind overwrites the fragment's layout-manager and level-adapter fields.
            if(levels.size() > 3) {
                gridLayoutManager = new GridLayoutManager(getActivity(),2);
                holder.liftRecycler.setLayoutManager(gridLayoutManager);
            } else {
                listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                holder.liftRecycler.setLayoutManager(listLayoutManager);
            }

            levelAdapter = new LevelListAdapter(levels);
            levelAdapter.notifyDataSetChanged();
            holder.liftRecycler.setAdapter(levelAdapter);

            // Toggles the contents and swaps the vertical and horizontal indicators; the expanded
            // flag lives on the holder.
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(holder.expanded) {
                        holder.contentsLayout.setVisibility(View.GONE);
                        holder.vertIndicator.setVisibility(View.GONE);
                        holder.horzIndicator.setVisibility(View.VISIBLE);
                        holder.expanded = false;
                    } else {
                        holder.contentsLayout.setVisibility(View.VISIBLE);
                        holder.vertIndicator.setVisibility(View.VISIBLE);
                        holder.horzIndicator.setVisibility(View.GONE);
                        holder.expanded = true;
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return blocks.size();
        }

        public class BlockViewHolder extends RecyclerView.ViewHolder {

            LinearLayout titleLayout, contentsLayout;
            /**
             * Rows start expanded, and the flag is kept per holder.
             */
            boolean expanded = true;
            ImageView vertIndicator, horzIndicator;
            TextView blockText;
            RecyclerView liftRecycler;

            public BlockViewHolder(View itemView) {
                super(itemView);
                titleLayout = (LinearLayout)itemView.findViewById(R.id.ll_block_title);
                contentsLayout = (LinearLayout)itemView.findViewById(R.id.ll_block_contents);
                blockText = (TextView)itemView.findViewById(R.id.tv_block);
                vertIndicator = (ImageView)itemView.findViewById(R.id.iv_indicator_vert);
                horzIndicator = (ImageView)itemView.findViewById(R.id.iv_indicator_horz);
                liftRecycler = (RecyclerView)itemView.findViewById(R.id.rv_lift);
            }
        }
    }

    /**
     * One tappable tile per level showing its number; a tap starts the Bluetooth search with that
     * level's boards.
     */
    public class LevelListAdapter extends RecyclerView.Adapter<LevelListAdapter.LevelViewHolder> {

        private ArrayList<HashMap<String,Object>> levels = new ArrayList<>();

        public LevelListAdapter(ArrayList<HashMap<String, Object>> levelList) {
            levels = levelList;
        }

        @Override
        public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_lift, parent, false);
            LevelViewHolder viewHolder = new LevelViewHolder(view);
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(LevelListAdapter.LevelViewHolder holder, int position) {
            HashMap<String,Object> selectedLevel = levels.get(position);
            Log.d("LiftAccessListingFragment","data " + position + ": " + selectedLevel.toString());

            String levelId = (String)selectedLevel.get("levelId");
            String levelNo = (String)selectedLevel.get("levelNo");
            // boardList is absent for a level whose board entry was "null".
            ArrayList<HashMap<String,Object>>boards = (ArrayList<HashMap<String,Object>>) selectedLevel.get("boardList");

            holder.levelText.setText(levelNo);
            holder.liftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap within 3000 ms of the last accepted tap, on any level, is ignored. If
                    // a tap is accepted at 10000 ms, one at 12000 ms is dropped and does not move
                    // lastClickTime, so a tap at 13001 ms is accepted.
                    long clickTime = System.currentTimeMillis();
                    if(clickTime-lastClickTime>3000){
                        lastClickTime = clickTime;
                        // A tap during a write still counts for timing but starts nothing.
                        if(!writing){
                            startLiftSearch(boards,holder.liftIcon);
                        }
                    } else {
                        Log.d("LiftAccessListingFragment","click too fast, speed: " + (clickTime-lastClickTime) + "ms");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return levels.size();
        }

        public class LevelViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout liftLayout;
            TextView levelText;
            ImageView liftIcon;

            public LevelViewHolder(View itemView) {
                super(itemView);
                liftLayout = (RelativeLayout)itemView.findViewById(R.id.rl_lift);
                levelText = (TextView)itemView.findViewById(R.id.tv_lift);
                liftIcon = (ImageView)itemView.findViewById(R.id.iv_lift);
            }
        }
    }

    /**
     * Time of the last accepted level tap in milliseconds, shared by all level tiles.
     */
    private long lastClickTime = 0;

    //JSON parsing
    private class LiftDataTask extends AsyncTask<Void,Void,Void> {

        /**
         * Fetches lift access in the background, caches the raw data, and fills the same fragment
         * fields that loadBlockList uses (blockList and currentLevelList); onPostExecute then
         * displays them.
         */
        WebServiceClient client = new WebServiceClient();
        private final String action;
        /**
         * Holds the user type or the visitor id, depending on visitorMode.
         */
        private final String token, typeOrVisitorId;

        LiftDataTask(String action, String token, String typeOrVisitorId) {
            this.action = action;
            this.token = token;
            this.typeOrVisitorId = typeOrVisitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the fetch and is dismissed in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new MultipartParams();

            requestParams.putString("sAction",action);
            requestParams.putString("sToken",token);

            // visitorMode decides whether the value goes out as iVisitorId or as sType.
            if(visitorMode) {
                requestParams.putString("iVisitorId",typeOrVisitorId);
            } else {
                requestParams.putString("sType",typeOrVisitorId);
            }

            response = client.send(requestParams);
            // success and lastError are stored on the fragment for onPostExecute to read.
            success = Boolean.parseBoolean(response.get("success").toString());
            lastError = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if(success){
                try {
                    // The data entry is parsed as an array of block objects.
                    blockJson = new JSONArray(response.get("data").toString());

                    responseData = response.get("data").toString();

                    if(visitorMode) {
                        // The raw data text is cached before the address formatting below, stamped
                        // with the current date and time as the last update; loadBlockList later
                        // parses exactly this text.
                        preferences.saveVisitorLiftDetails(responseData, CommonUtilities.getCurrentDateTimeString());
                    } else {
                        preferences.saveLiftDetails(responseData, CommonUtilities.getCurrentDateTimeString());
                    }

                    // Same block, level and board walk as loadBlockList, writing into the shared
                    // fragment fields.
                    for(int i=0;i<blockJson.length();i++){
                        JSONObject jsonData = blockJson.getJSONObject(i);
                        currentBlockId = jsonData.getString("blockId");
                        currentBlockName = jsonData.getString("block");
                        currentLevel = jsonData.getString("level");
                        HashMap<String,Object> blockMap = new HashMap<>();
                        blockMap.put("blockId",currentBlockId);
                        blockMap.put("block",currentBlockName);

                        if(currentLevel.equalsIgnoreCase("null")){
                            //Skip
                        } else {
                            JSONArray levelJson = new JSONArray(jsonData.get("level").toString());
                            currentLevelList = new ArrayList<>();
                            for(int j=0;j<levelJson.length();j++){
                                JSONObject levelData = levelJson.getJSONObject(j);
                                currentLevelId = levelData.getString("levelId");
                                currentLevelNo = levelData.getString("levelNo");
                                currentBoard = levelData.getString("board");
                                HashMap<String,Object> levelMap = new HashMap<>();
                                levelMap.put("levelId",currentLevelId);
                                levelMap.put("levelNo",currentLevelNo);

                                if(currentBoard.equalsIgnoreCase("null")){
                                    //Skip
                                } else {
                                    JSONArray boardJson = new JSONArray(levelData.get("board").toString());
                                    currentBoardList = new ArrayList<>();
                                    for(int k=0;k<boardJson.length();k++){
                                        JSONObject boardData = boardJson.getJSONObject(k);
                                        currentLiftId = boardData.getString("liftId");
                                        currentChannelId = boardData.getString("channelId");
                                        currentBoardId = boardData.getString("boardId");
                                        currentBoardAddress = boardData.getString("boardAddress");
                                        currentChannel = boardData.getString("channel");

                                        // Empty, "null" or already colon-separated addresses are
                                        // kept as they are, and so is any address whose length is
                                        // not exactly 12 characters.
                                        if(currentBoardAddress == null || TextUtils.isEmpty(currentBoardAddress)
                                                || currentBoardAddress.equals("null") || currentBoardAddress.contains(":")) {
                                            //skip
                                        } else {
                                            //Insert colons into a 12-character MAC address
                                            if(currentBoardAddress.length() == 12) {
                                                // Splits the 12 characters into pairs joined by
                                                // colons. Trace for AABBCCDDEEFF: at l=0 it appends
                                                // "AA:", then l becomes 1 and the loop step makes it
                                                // 2. This repeats up to l=8 ("EE:"). At l=10
                                                // nextIndex is 12, so only "FF" is appended, without
                                                // a colon, giving AA:BB:CC:DD:EE:FF.
                                                String formatted = "";
                                                String address = currentBoardAddress;
                                                for(int l=0;l<address.length();l++) {
                                                    int nextIndex = l + 2;
                                                    if(nextIndex < address.length()) {
                                                        formatted += address.substring(l,nextIndex) + ":";
                                                    }

                                                    if(nextIndex == address.length()) {
                                                        formatted += address.substring(l,nextIndex);
                                                    }
                                                    // Together with l++ this advances two characters per
                                                    // pass.
                                                    l = nextIndex - 1;
                                                }

                                                currentBoardAddress = formatted;
                                            }
                                        }

                                        HashMap<String,Object> boardMap = new HashMap<>();
                                        boardMap.put("liftId",currentLiftId);
                                        boardMap.put("channelId",currentChannelId);
                                        boardMap.put("boardId",currentBoardId);
                                        boardMap.put("boardAddress",currentBoardAddress);
                                        boardMap.put("channel",currentChannel);
                                        currentBoardList.add(boardMap);
                                    }
                                    Log.d("LiftAccessListingFragment","Board list[" + currentBoardList.size() + "]: " + currentBoardList);
                                    levelMap.put("boardList",currentBoardList);
                                }
                                currentLevelList.add(levelMap);
                            }
                            Log.d("LiftAccessListingFragment","Level list[" + currentLevelList.size() + "]: " + currentLevelList);
                            blockMap.put("levelList",currentLevelList);
                        }
                        blockList.add(blockMap);
                    }
                    Log.d("LiftAccessListingFragment","Block list[" + blockList.size() + "]: " + blockList);
                } catch (JSONException e){
                    e.printStackTrace();
                    Log.d("LiftAccessListingFragment","Fail to catch json data. ");
                }
            } else {
                // On failure the cached data is replaced with null and the error text is kept in
                // failureMessage; blockList stays as loadBlocks left it.
                if(visitorMode) {
                    preferences.saveVisitorLiftDetails(null, CommonUtilities.getCurrentDateTimeString());
                } else {
                    preferences.saveLiftDetails(null,CommonUtilities.getCurrentDateTimeString());
                }
                failureMessage = response.get("error").toString();
                Log.e("LiftAccessListingFragment","Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground.
            CommonUtilities.dismissProgressDialog();

            Log.d("LiftAccessListingFragment","status: " + success);
            // Views are touched only while the fragment is attached.
            if(isAdded()) {
                if(success) {
                    // Requires at least one block and a non-empty currentLevelList; that field is
                    // replaced only when a parsed block has levels.
                    if(!blockList.isEmpty() && !currentLevelList.isEmpty()) {
                        noAccessLayout.setVisibility(View.GONE);
                        rootLayout.setBackgroundColor(Color.parseColor("#787878"));
                        headerText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        try {
                            // Same layout choice as loadBlockList: several blocks use the
                            // expandable block list, and one block shows its levels directly, in a
                            // grid above 3 levels.
                            if(blockList.size() > 1) {
                                singleBlockLayout.setVisibility(View.GONE);
                                multiBlockLayout.setVisibility(View.VISIBLE);

                                listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                multiBlockList.setLayoutManager(listLayoutManager);
                                blockAdapter = new BlockListAdapter(blockList);
                                blockAdapter.notifyDataSetChanged();
                                multiBlockList.setAdapter(blockAdapter);
                            } else {
                                multiBlockLayout.setVisibility(View.GONE);
                                singleBlockLayout.setVisibility(View.VISIBLE);

                                if(currentLevelList.size() > 3) {
                                    gridLayoutManager = new GridLayoutManager(getActivity(),2);
                                    singleBlockList.setLayoutManager(gridLayoutManager);
                                } else {
                                    listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                    singleBlockList.setLayoutManager(listLayoutManager);
                                }

                                levelAdapter = new LevelListAdapter(currentLevelList);
                                levelAdapter.notifyDataSetChanged();
                                singleBlockList.setAdapter(levelAdapter);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                        headerText.setVisibility(View.GONE);
                        noAccessLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    refreshLayout.setVisibility(View.GONE);
                    headerText.setVisibility(View.GONE);
                    noAccessLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and creates the encryption helper that connectToLift and
        // writeUnlockCommand use later, then binds the views before attaching listeners, which
        // need those views.
        View rootView = inflater.inflate(R.layout.fragment_lift_access_listing, container, false);

        encryptUtils = new BleEncryptUtils();
        bindViews(rootView);
        setClickListeners();

        return rootView;
    }

    private void showSearchDialog(final String status) {
        // Builds a non-cancelable dialog for status SEARCHING or LIFT_NOT_FOUND and stores it in
        // the static dialog field, replacing any earlier reference; dialogMessage is kept so
        // connect retries can update its text.
        LayoutInflater li = LayoutInflater.from(getActivity());
        final View dialogView = li.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogOkButton = (Button) dialogView.findViewById(R.id.btn_ok);
        dialogMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            if(status.equalsIgnoreCase("SEARCHING")) {
                dialogIcon.setImageResource(R.drawable.icn_ble_lift_blue);
                dialogMessage.setText(getResources().getString(R.string.txt_searching_for_lift));
                dialogOkButton.setText(getResources().getString(R.string.txt_action_cancel));
            } else if(status.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                dialogIcon.setImageResource(R.drawable.icon_alert);
                dialogMessage.setText(getResources().getString(R.string.txt_no_lift_found));
                dialogOkButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception exception) {
            Log.e("LiftAccessListingFragment", "" + exception.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button always closes the dialog and stops the deadline timer.
                dialog.dismiss();
                cancelOverallTimer();
                // Cancel during a search: if a GATT connection exists it is dropped, the receiver
                // unregistered, the service unbound and the connect timer stopped. Then scanning
                // ends and the counters reset.
                if(status.equalsIgnoreCase("SEARCHING")) {
                    Log.d("LiftAccessListingFragment", "stop scan");
                    if(connected) {
                        liftService.disconnect();

                        //unregister gatt receiver
                        if (gattRegistered) {
                            Log.d("LiftAccessListingFragment","unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattRegistered = false;
                        }

                        //unbind from service
                        if (serviceBound) {
                            Log.d("LiftAccessListingFragment","unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }

                        if(connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }

                    // The connect timer's onFinish checks this flag to skip its retries.
                    searchCancelled = true;
                    setScanning(false);
                    resetSearchState();
                } else if(status.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                    // OK after not-found only resets the counters and periods, because the scan
                    // was already stopped.
                    resetSearchState();
                }
            }
        });
    }

    private void showConnectionFailedDialog() {
        // Non-cancelable error dialog asking the user to turn Bluetooth on; its button only
        // dismisses it. It is shown when Bluetooth is off or the service fails to initialize.
        LayoutInflater li = LayoutInflater.from(getActivity());
        final View dialogView = li.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button dialogOkButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        dialogOkButton.setAllCaps(false);

        try {
            dialogIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            dialogOkButton.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception exception) {
            Log.e("LiftAccessListingFragment", "" + exception.getMessage());
        }

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showDoorAccessQuestionDialog(){
        // Help dialog opened from the question button, cancelable by Back or by touching outside.
        // The contact text is HTML, with its [email] placeholder replaced by a colored contact
        // address.
        LayoutInflater li = LayoutInflater.from(getActivity());
        final View dialogView = li.inflate(R.layout.dialog_door_access_question, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        TextView contactTV = (TextView) dialogView.findViewById(R.id.tv_contact);
        TextView headerTV = (TextView) dialogView.findViewById(R.id.tv_select_access);
        try {
            headerTV.setText(getResources().getString(R.string.txt_select_level));
            contactTV.setText(Html.fromHtml(getResources().getString(R.string.txt_contact_for_technical_issues)
                    .replace("[email]","<font color='#01BAF3'>helpdesk@property.example</font>")));
        } catch (Exception e){
            e.printStackTrace();
        }

        dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    //connecting helper
    private BleEncryptUtils encryptUtils;
    /**
     * Characteristics of the matched GATT service; set during discovery and cleared by
     * connectToLift.
     */
    private List<BluetoothGattCharacteristic> characteristics;
    /**
     * Track the service binding and the GATT receiver registration; every unbind of the service
     * and unregister of that receiver checks them first, so neither is released twice.
     */
    private boolean serviceBound, gattRegistered;
    /**
     * Set when the service connects and cleared by onStop and onServiceDisconnected.
     */
    private BLELiftService liftService;

    /**
     * Actions the GATT receiver listens for, as broadcast by the lift service: connected,
     * disconnected, services discovered and data available.
     */
    private static IntentFilter buildGattIntentFilter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intent.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intent.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intent.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intent;
    }
}
