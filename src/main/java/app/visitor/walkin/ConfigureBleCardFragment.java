/*
 * Lets the user assign building levels to the four buttons of a BLE lift card. It binds the BLE
 * lift service, connects to the device address passed in its arguments, and waits up to five
 * seconds for service discovery to yield the write characteristic. Once that characteristic is
 * found, BlockLoadTask fetches the block, level and board tree from the web service and reveals
 * the configuration layout. Tapping a button opens a dialog whose block and level spinners fill
 * the package-visible selection fields, which ButtonListener and DelayTimer read when writing
 * commands. A timeout, a disconnect, a disabled adapter, stopping the fragment or a failed or
 * empty server result switches the screen to the failure layout, where retry restarts the
 * connection.
 */
package app.visitor.walkin;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.R;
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

public class ConfigureBleCardFragment extends Fragment {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * action is the sAction value posted by BlockLoadTask. token and userType are filled from the
     * session in onCreate.
     */
    private String action = "configBleCard", token = "", userType = "";

    private SessionManager prefs;

    private ImageButton backButton;
    private TextView hostNameView;
    private RelativeLayout  configurationLayout, button1Layout, button2Layout, button3Layout, button4Layout, connectionFailLayout;
    private Button retryButton;

    private String deviceName = "", deviceAddress = "";
    Boolean success;

    MultipartParams requestParams = new MultipartParams();
    JSONArray blocks;
    /**
     * Scratch fields written by BlockLoadTask on its background thread while it walks the JSON.
     */
    private String blockId, blockName, levelId, levelNo, levelName, boardJson, boardChannel, boardStartId, boardEndId;

    /**
     * Parsed server data. Each block map holds blockId and block, plus levelList when it has
     * levels. Each level map holds levelId and levelNo, plus boardList when it has boards. Each
     * board map holds channel, startId and endId strings.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> levelList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> boardList = new ArrayList<HashMap<String, Object>>();
    /**
     * currentLevels is the level list of the chosen block, and levelOptions holds the levels
     * offered in the level spinner, index for index. The block listener resets both on every block
     * choice.
     */
    private ArrayList<HashMap<String, Object>> currentLevels = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, String>> levelOptions = new ArrayList<HashMap<String, String>>();
    /**
     * Block spinner labels: index 0 is the clear-level entry, so the block at blockList index m
     * has label m+1.
     */
    private ArrayList<String> levelNames = new ArrayList<>();
    private String selectedBlock = "";

    HashMap<String, Object> response;
    /**
     * Current dialog choice, read by ButtonListener and DelayTimer. selectedLevelNo "0" means
     * clear the button, and an empty string means nothing is chosen. The other three values come
     * from the first board of the chosen level.
     */
    String error, selectedLevelNo = "", selectedChannel = "", selectedStartId = "", selectedEndId = "";

    /**
     * Set when the service connects and cleared on service disconnect or stop. Writes are
     * attempted only while both this and writeCharacteristic are non-null.
     */
    BLELiftService liftService;
    private List<BluetoothGattCharacteristic> characteristics;
    BluetoothGattCharacteristic writeCharacteristic = null;

    private CountDownTimer timeoutTimer = null;
    /**
     * receiverRegistered and serviceBound keep teardown from unregistering or unbinding twice. The
     * timeout's ticks set timerTicking, and its finish clears it.
     */
    private boolean gattConnected, receiverRegistered, serviceBound, timerTicking = false;

    /**
     * Static so ButtonListener and DelayTimer can dismiss it. It holds whichever dialog, failure
     * or configuration, was created last.
     */
    static AlertDialog dialog;

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service instance
            // directly.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // If initialize fails, any open dialog and the progress dialog are closed and the
            // connection-failed dialog is shown.
            if (!liftService.initialize()) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                CommonUtilities.dismissProgressDialog();
                showConnectionFailedDialog();
            }

            // Connects to the selected device.
            liftService.connect(deviceAddress);

            // Five-second timeout ticking once a second. Unless service discovery cancels it
            // first, onFinish closes the dialogs, shows the failure layout, unregisters the
            // receiver and unbinds the service, so a retry starts from a clean state.
            timeoutTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long l) {
                    timerTicking = true;
                }

                @Override
                public void onFinish() {
                    timerTicking = false;
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }

                    CommonUtilities.dismissProgressDialog();

                    configurationLayout.setVisibility(View.GONE);
                    connectionFailLayout.setVisibility(View.VISIBLE);

                    if (receiverRegistered) {
                        Log.d("ConfigureBLECardFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("ConfigureBLECardFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes ButtonListener skip writes and makes onStop skip its
            // unbind and close.
            liftService = null;
        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // On connect only the flag is recorded; setup continues when services are discovered.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("ConfigureBLECardFragment", "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // timerTicking is false before the timeout ticks and after it finishes. It stays
                // true once discovery cancels the timer, because cancel does not run onFinish. So
                // a disconnect after a successful connection takes the teardown branch below.
                if(!timerTicking){
                    if(timeoutTimer!=null){
                        // In this branch only the pending timeout is stopped; the receiver stays
                        // registered and the service stays bound.
                        timeoutTimer.cancel();
                    }
                    gattConnected = false;
                }
                else {
                    if (liftService != null) {
                        Log.d("ConfigureBLECardFragment", "disconnected");
                        if (receiverRegistered) {
                            Log.d("ConfigureBLECardFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("ConfigureBLECardFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }

                // In both branches any open dialog closes and the failure layout replaces the
                // button layout.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                configurationLayout.setVisibility(View.GONE);
                connectionFailLayout.setVisibility(View.VISIBLE);
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Discovery arrived in time, so the timer is stopped before it can tear the
                // connection down.
                timeoutTimer.cancel();

                // iterate over available GATT Services & Characteristics
                for (BluetoothGattService gattService : liftService.getGattServices()) {
                    // Only the first service with this UUID is searched. The outer break ends the
                    // scan after it whether or not the characteristic matched, which leaves
                    // writeCharacteristic null (as reset in connectToLift) on no match.
                    if (gattService.getUuid().toString().equals("0000fee9-0000-1000-8000-00805f9b34fb")) {
                        characteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("d44bc439-abfd-45a2-b575-925416129600")) {
                                Log.d("ConfigureBLECardFragment", "gatt discovered");
                                // Storing the characteristic enables ButtonListener. The block
                                // fetch, which reveals the configuration layout, is started only
                                // from here.
                                writeCharacteristic = gattCharacteristic;

                                CommonUtilities.dismissProgressDialog();
                                loadBlockData();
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
     * Builds the filter for the service's broadcast actions; connectToLift registers gattReceiver
     * with it.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Shows a non-cancelable error dialog telling the user to check Bluetooth. Its only button
     * just closes it, and it is stored in the static field so other paths can dismiss it.
     */
    private void showConnectionFailedDialog(){
        //Initialize LayoutInflater
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(view);
        alert.setCancelable(false);

        LinearLayout main = view.findViewById(R.id.layout_root);
        ImageView icon = view.findViewById(R.id.img_icon);
        Button button = view.findViewById(R.id.btn_ok);
        TextView title = view.findViewById(R.id.tv_title);
        TextView message = view.findViewById(R.id.tv_msg);

        button.setAllCaps(false);
        // Resource lookups are wrapped so that a failure is only logged and the dialog is still
        // shown with whatever text was set.
        try {
            icon.setImageResource(R.drawable.icn_error);
            title.setTypeface(Typeface.SERIF, Typeface.NORMAL);
            title.setText(getResources().getString(R.string.txt_connection_failed));
            message.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            button.setText(getResources().getString(R.string.txt_try_again));

        } catch (Exception e) {
            Log.e("ConfigureBLECardFragment", ""+e.getMessage());
        }

        dialog = alert.create();
        // A transparent window background leaves the inflated layout to draw the dialog's visible
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starting point of a connection attempt, run from onCreateView and from the retry button.
     */
    private void checkBluetoothAdapter(){
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth adapter is available.
        if (bluetoothAdapter == null) {
            // With no adapter, only a toast is shown and the layouts keep their current
            // visibility.
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (bluetoothAdapter.isEnabled()){
            connectToLift();
        } else {
            // Adapter off: shows the error dialog and switches to the failure layout without
            // trying to connect.
            showConnectionFailedDialog();

            configurationLayout.setVisibility(View.GONE);
            connectionFailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once the BLE link is ready. Without network, or if the device check fails, it closes
     * the progress dialog and shows a message instead of fetching.
     */
    private void loadBlockData() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                // load block list
                blockList = new ArrayList<HashMap<String, Object>>();
                new BlockLoadTask(action, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else{
                CommonUtilities.dismissProgressDialog();

                String commonMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), commonMessage, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();

            String commonMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), commonMessage, false);

            // Retry is hidden here because its handler only restarts the Bluetooth connection, not
            // the fetch.
            configurationLayout.setVisibility(View.GONE);
            connectionFailLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Wires back to pop the back stack, each card button layout to its two-digit code "01" to
     * "04", and retry to a fresh adapter check.
     */
    private void setClickListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        button1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigDialog("01");
            }
        });

        button2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigDialog("02");
            }
        });

        button3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigDialog("03");
            }
        });

        button4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigDialog("04");
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBluetoothAdapter();
            }
        });
    }

    /**
     * Starts a fresh attempt: shows progress, resets the connection state, registers gattReceiver
     * and binds BLELiftService with BIND_AUTO_CREATE. Setup continues in onServiceConnected.
     */
    private void connectToLift(){
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        timeoutTimer = null;
        // The flags are reset first, so both guarded blocks below run on every call.
        timerTicking = serviceBound = receiverRegistered = false;
        writeCharacteristic = null;
        characteristics = null;

        Log.d("ConfigureBLECardFragment", "trying to connect");

        if (!receiverRegistered) {
            Log.d("ConfigureBLECardFragment", "register gatt");
            getActivity().registerReceiver(gattReceiver, createGattIntentFilter());
            receiverRegistered = true;
        }

        if (!serviceBound) {
            Log.d("ConfigureBLECardFragment", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("ConfigureBLECardFragment", "DESTROY");
        super.onDestroy();

        // Unregisters the receiver only if neither the timeout nor a disconnect already did.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onStop() {
        Log.d("ConfigureBLECardFragment", "STOP");
        super.onStop();

        // Stopping releases the BLE link: it unbinds if still bound, closes the service's
        // connection and drops the reference.
        if(liftService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }

            liftService.close();
            liftService = null;
        }

        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        // The failure layout is shown so that returning to this fragment does not offer buttons
        // tied to a closed connection.
        configurationLayout.setVisibility(View.GONE);
        connectionFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Caches view references and builds the header from the name and address; for example, name
     * "Lift" with address "00:11" shows "Lift 00:11". A null or empty name shows the
     * unknown-device text instead.
     */
    private void bindViews(View view){
        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);

        configurationLayout = view.findViewById(R.id.rl_configuration_button);
        button1Layout = view.findViewById(R.id.rl_button1);
        button2Layout = view.findViewById(R.id.rl_button2);
        button3Layout = view.findViewById(R.id.rl_button3);
        button4Layout = view.findViewById(R.id.rl_button4);
        connectionFailLayout = view.findViewById(R.id.rl_connection_fail);
        retryButton = view.findViewById(R.id.btn_retry);

        String deviceTitle = "";

        if(deviceName != null && !deviceName.isEmpty()){
            deviceTitle = deviceName+" "+deviceAddress;
        }

        else{
            deviceTitle = getResources().getString(R.string.txt_unknown_device);
        }

        hostNameView.setText(deviceTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Token and user type come from the saved session; the device name and address come from
        // the arguments.
        prefs = new SessionManager(getActivity().getApplicationContext());
        prefs.loadSession();

        // get user data from session
        HashMap<String, String> user = prefs.getUserDetails();

        token = user.get("token");
        String companyId = user.get("companyid");
        userType = user.get("usertype");

        // A RESIDENTOWNER user is treated as RESIDENT.
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        }

        Log.d("ConfigureBLECardFragment", "Usertype: " + userType);

        String userId = user.get("userid");

        Bundle args = this.getArguments();
        // Without arguments, deviceName and deviceAddress keep their empty defaults, so the header
        // shows the unknown-device text.
        if(args != null) {
            String sourceFragment = args.getString("FRAGMENT_FROM");
            deviceName = args.getString("device_name");
            deviceAddress = args.getString("device_address");
        }

        AccountSettingManager mAccountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_configure_ble_card, container, false);

        // Views must be bound before listeners are set and before checkBluetoothAdapter runs,
        // because its failure paths change layout visibility.
        bindViews(view);
        setClickListeners();
        checkBluetoothAdapter();

        return view;
    }

    /**
     * Fills the block spinner with the clear-level entry followed by each block name from
     * blockList, then selects position 0, the clear entry.
     */
    private void setupBlockSpinner(SearchableSpinner vBlockSpinner){
        levelNames = new ArrayList<>();

        // First entry clears the level, followed by the block names
        levelNames.add(getResources().getString(R.string.txt_clear_level));

        for (int m = 0; m< blockList.size(); m++) {
            String blockName = (String) blockList.get(m).get("block");
            levelNames.add(blockName);
        }

        // In the drop-down, position 0 becomes a zero-height, gone view, so the clear entry
        // appears only as the initial selection. Passing null instead of convertView keeps a
        // recycled hidden view from being reused for a block row.
        ArrayAdapter<String> levelsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, levelNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    // Hide the first entry from the drop-down list
                    TextView hiddenView = new TextView(getContext());
                    mView = hiddenView;
                    hiddenView.setHeight(0);
                    hiddenView.setVisibility(View.GONE);
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        vBlockSpinner.setEnabled(true);

        // Specify the layout to use when the list of choices appears
        levelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        vBlockSpinner.setAdapter(levelsAdapter);
        vBlockSpinner.setTitle(getResources().getString(R.string.txt_block));
        vBlockSpinner.setSelection(0);
    }

    /**
     * Builds and shows the dialog for one button code. The block choice drives the level spinner,
     * the level choice fills the selection fields, and ButtonListener handles confirm.
     */
    private void showConfigDialog(String button){
        //Initialize LayoutInflater
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ble_card_configuration, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(view);
        alert.setCancelable(false);

        LinearLayout main = view.findViewById(R.id.layout_root);
        TextView button_num = view.findViewById(R.id.tv_button);
        SearchableSpinner vBlockSpinner = view.findViewById(R.id.spin_block);
        SearchableSpinner vLevelSpinner = view.findViewById(R.id.spin_level);
        Button positiveButton = view.findViewById(R.id.btn_positive);
        Button negativeButton = view.findViewById(R.id.btn_negative);

        // Both spinners start disabled; setupBlockSpinner and setupLevelSpinner enable them once
        // their adapters are set.
        vBlockSpinner.setEnabled(false);
        vLevelSpinner.setEnabled(false);

        vBlockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any block change empties and disables the level spinner and resets its backing
                // lists before anything is rebuilt.
                currentLevels = new ArrayList<HashMap<String, Object>>();
                levelOptions = new ArrayList<HashMap<String, String>>();

                vLevelSpinner.setAdapter(null);
                vLevelSpinner.setEnabled(false);

                // Index 0 is the clear entry. selectedLevelNo "0" makes ButtonListener send only
                // the ID command, so confirm is enabled at once.
                if(i==0){
                    selectedLevelNo = "0";
                    selectedBlock = "";
                    selectedChannel = "";
                    selectedStartId = "";
                    selectedEndId = "";

                    positiveButton.setEnabled(true);
                    positiveButton.setAlpha(1.0f);
                }
                else{
                    // For a real block, confirm stays disabled and dimmed to 0.7 alpha until a
                    // level is chosen.
                    selectedBlock = levelNames.get(i);

                    positiveButton.setEnabled(false);
                    positiveButton.setAlpha(0.7f);

                    setupLevelSpinner(vLevelSpinner);
                }

                Log.d("ConfigureBLECardFragment", "Selected block: "+selectedBlock);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        vLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index i maps straight into levelOptions because the level spinner's labels were
                // built from it in the same order.
                selectedLevelNo = levelOptions.get(i).get("levelNo");
                selectedChannel = levelOptions.get(i).get("channel");
                selectedStartId = levelOptions.get(i).get("startId");
                selectedEndId = levelOptions.get(i).get("endId");

                positiveButton.setEnabled(true);
                positiveButton.setAlpha(1.0f);

                Log.d("ConfigureBLECardFragment", "Selected level: "+selectedLevelNo+"\nSelected channel: "+
                        selectedChannel+"\nSelected startId: "+selectedStartId+"\nSelected endId: "+selectedEndId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        try {
            // Shows the button number without zeros; "03" becomes "3".
            button_num.setText(button.replace("0", ""));
            setupBlockSpinner(vBlockSpinner);

        } catch (Exception e) {
            Log.e("ConfigureBLECardFragment", ""+e.getMessage());
        }

        // Assigning the static field makes this the dialog that ButtonListener, DelayTimer and the
        // connection callbacks dismiss.
        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // The listener reads the selection fields at click time, so it uses the latest spinner
        // choice.
        positiveButton.setOnClickListener(new ButtonListener(this, button));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears every selection so the next dialog starts from nothing.
                selectedBlock = ""; selectedLevelNo = ""; selectedChannel = ""; selectedStartId = ""; selectedEndId = "";

                dialog.dismiss();
            }
        });
    }

    /**
     * Finds the chosen block by name, then offers each of its levels that has boards, using only
     * the first board's channel and ID range. For example, level "5" whose first board has channel
     * "2" and IDs "100" to "120" becomes one option labelled "5".
     */
    private void setupLevelSpinner(SearchableSpinner vLevelSpinner) {
        HashMap<String, Object> currentLevelData;

        // If no block name matches, currentLevels stays the empty list set by the block listener,
        // and the spinner gets no options.
        for (int m = 0; m< blockList.size(); m++) {
            currentLevelData = blockList.get(m);

            String dataBlock = (String) currentLevelData.get("block");

            if(dataBlock.equals(selectedBlock)){
                currentLevels = (ArrayList<HashMap<String, Object>>) currentLevelData.get("levelList");
                break;
            }
        }

        for(int n=0; n<currentLevels.size(); n++) {
            currentLevelData = currentLevels.get(n);

            String levelId = (String)currentLevelData.get("levelId");
            String levelNo = (String)currentLevelData.get("levelNo");

            ArrayList<HashMap<String, Object>> boardList = (ArrayList<HashMap<String, Object>>) currentLevelData.get("boardList");
            HashMap<String, Object> currentBoardData;

            String channel, startId, endId;
            HashMap<String, String> levelMap;

            // Levels without a boardList are left out, so levelOptions can be shorter than
            // currentLevels.
            if(boardList != null) {
                currentBoardData = boardList.get(0);

                channel = (String) currentBoardData.get("channel");
                startId = (String) currentBoardData.get("startId");
                endId = (String) currentBoardData.get("endId");

                levelMap = new HashMap<>();

                levelMap.put("levelId", levelId);
                levelMap.put("levelNo", levelNo);
                levelMap.put("channel", channel);
                levelMap.put("startId", startId);
                levelMap.put("endId", endId);

                levelOptions.add(levelMap);
            }
        }

        // Labels are level numbers in levelOptions order, which keeps spinner index and
        // levelOptions index aligned.
        ArrayList<String> levelNo = new ArrayList<>();

        for(int l=0; l<levelOptions.size(); l++){
            String num = levelOptions.get(l).get("levelNo");
            levelNo.add(num);
        }

        // Create an ArrayAdapter using the level numbers
        ArrayAdapter<String> levelsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, levelNo) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    // Hide the first entry from the drop-down list
                    TextView hiddenView = new TextView(getContext());
                    mView = hiddenView;
                    hiddenView.setHeight(0);
                    hiddenView.setVisibility(View.GONE);
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        vLevelSpinner.setEnabled(true);

        // Specify the layout to use when the list of choices appears
        levelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        vLevelSpinner.setAdapter(levelsAdapter);
        vLevelSpinner.setTitle(getResources().getString(R.string.txt_level));
        vLevelSpinner.setSelection(0);
    }

    /**
     * Posts the action and token to the web service off the main thread and parses the returned
     * block tree into blockList. Back on the main thread, it shows the button layout or the
     * failure layout.
     */
    private class BlockLoadTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;

        BlockLoadTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new MultipartParams();

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);

            // post request with the action and session token
            response = client.send(requestParams);
            // success and error are read before any parsing; data is parsed only when success is
            // true.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // data is a JSON array of blocks. Each block's level and each level's board is
                    // either an array or JSON null, which getString returns as the text "null".
                    blocks = new JSONArray(response.get("data").toString());

                    JSONObject blockObj;
                    JSONObject levelObj;
                    JSONObject boardObj;

                    for (int i = 0; i < blocks.length(); i++) {
                        blockObj = blocks.getJSONObject(i);

                        blockId = blockObj.getString("blockId");
                        blockName = blockObj.getString("block");
                        levelName = blockObj.getString("level");

                        HashMap<String, Object> tempBlockList = new HashMap<String, Object>();

                        tempBlockList.put("blockId", blockId);
                        tempBlockList.put("block", blockName);

                        // A block whose level is null is stored without a levelList key.
                        if (!levelName.equalsIgnoreCase("null")) {
                            JSONArray level = new JSONArray(blockObj.get("level").toString());

                            // levelList is replaced for each block, so after the loop it holds the
                            // levels of the last block that had any; onPostExecute tests it.
                            levelList = new ArrayList<HashMap<String, Object>>();

                            for (int j = 0; j < level.length(); j++) {
                                levelObj = level.getJSONObject(j);

                                levelId = levelObj.getString("levelId");
                                levelNo = levelObj.getString("levelNo");
                                boardJson = levelObj.getString("board");

                                HashMap<String, Object> tempLevelList = new HashMap<String, Object>();

                                tempLevelList.put("levelId", levelId);
                                tempLevelList.put("levelNo", levelNo);

                                // A level whose board is null gets no boardList key, and
                                // setupLevelSpinner then leaves it out.
                                if (!boardJson.equalsIgnoreCase("null")) {
                                    JSONArray board = new JSONArray(levelObj.get("board").toString());

                                    boardList = new ArrayList<HashMap<String, Object>>();

                                    for (int k = 0; k < board.length(); k++) {
                                        boardObj = board.getJSONObject(k);

                                        boardChannel = boardObj.getString("channel");
                                        boardStartId = boardObj.getString("startId");
                                        boardEndId = boardObj.getString("endId");

                                        HashMap<String, Object> tempBoardList = new HashMap<String, Object>();

                                        tempBoardList.put("channel", boardChannel);
                                        tempBoardList.put("startId", boardStartId);
                                        tempBoardList.put("endId", boardEndId);

                                        boardList.add(tempBoardList);
                                    }

                                    Log.d("ConfigureBLECardFragment", "Board list[" + boardList.size() + "]: " + boardList);

                                    tempLevelList.put("boardList", boardList);
                                }

                                levelList.add(tempLevelList);
                            }

                            Log.d("ConfigureBLECardFragment", "Level list[" + levelList.size() + "]: " + levelList);

                            tempBlockList.put("levelList", levelList);
                        }

                        blockList.add(tempBlockList);
                    }

                    Log.d("ConfigureBLECardFragment", "Block list[" + blockList.size() + "]: " + blockList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ConfigureBLECardFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ConfigureBLECardFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            Log.d("ConfigureBLECardFragment", "status: " + success);

            // Skips view updates if the fragment was detached while the request ran.
            if (isAdded()) {
                if (success) {
                    // An empty result, judged by blockList and the last levelList, hides retry
                    // because retry only reconnects Bluetooth.
                    if(blockList.isEmpty() || levelList.isEmpty()){
                        configurationLayout.setVisibility(View.GONE);
                        connectionFailLayout.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.GONE);
                    }

                    else{
                        connectionFailLayout.setVisibility(View.GONE);
                        configurationLayout.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    configurationLayout.setVisibility(View.GONE);
                    connectionFailLayout.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
