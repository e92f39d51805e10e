/*
 * Shows a scanned resident's photo, name and unit, lets the guard record a check-in or check-out
 * with an optional remark, and then opens any linked gates or locks over Bluetooth LE. A button
 * click sets action, submitEntryRequest starts CheckInTask, and on success processResidentEntries
 * walks the hardware entries stored for the account. Entries of type BLE2 go through
 * connectToDevice, startBleScan, bindGattService, serviceConnection, gattReceiver and
 * sendUnlockCommand. Other entries go through initControllerAndSearch, startSearch,
 * selectAndConnect, unlockDevice, onUnlockResult, startUnlockFlow and onDoorOpenResult. Both paths
 * share the single dialog field, the searchCancelled flag and the registration flags that guard
 * against unregistering or unbinding twice.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.DeviceListAdapter;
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

import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ScanQRResidentFragment extends Fragment {

    /**
     * Set in onCreateView before bindViews runs, because bindViews looks up every widget inside
     * this view.
     */
    View rootView;

    private Button checkInButton;
    private Button checkOutButton;

    private TextView nameView;

    private TextView unitView;

    private CircleImageView photoView;
    private ProgressBar progressBar;

    private EditText remarkEdit;
    private TextView countView;

    /**
     * Either "CHECKIN" or "CHECKOUT", set by the button clicks; processResidentEntries and
     * showUnlockDialog compare it with each stored entry's own action.
     */
    private String action;
    private String residentId;
    private String residentName;
    private String unit;
    private String gender;
    private String photoUrl;
    private String propertyId;
    private String token;

    private ImageButton navigateBackButton;

    SessionManager session;

    private String message;

    /**
     * Built in onCreate on the main thread's looper, so messages posted from lock callbacks are
     * handled on the main thread.
     */
    private ResidentHandler handler;
    /**
     * Sent as the sAction field of every entry request.
     */
    private String entryAction = "addResidentEntry";

    /**
     * These three are written by CheckInTask.doInBackground and read in onPostExecute, so they
     * carry the result from the worker thread back to the UI.
     */
    Boolean success;
    HashMap<String, Object> responseMap;
    JSONArray responseData;
    /**
     * One instance lives as long as the fragment and is filled again by each CheckInTask with the
     * same six keys.
     */
    MultipartParams requestParams = new MultipartParams();

    private boolean connecting;
    /**
     * Holds whichever dialog was shown last by showMessageDialog, showConnectionFailedDialog,
     * showUnlockDialog or showStatusDialog; each new dialog replaces the reference, and most flow
     * steps dismiss it if it is showing before they show another.
     */
    private AlertDialog dialog;
    /**
     * "DOOR" for BLE2 gate entries and "LOCK" for the others; showUnlockDialog reads it only to
     * choose the unlock button's label.
     */
    private String lockType;
    private AccountSettingManager dbHelper;

    /**
     * Hardware entries loaded from AccountSettingManager; each map provides action, type,
     * macAddress, model, name, pairingCode, password and serialNo to processResidentEntries.
     */
    private ArrayList<HashMap<String, Object>> residentEntries = new ArrayList<>();

    //search manager
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until a non-BLE2 entry reaches initControllerAndSearch, which is why the
     * SEARCHING cancel path checks it for null.
     */
    private BleManager bleController;
    /**
     * Set to true when the user cancels a search dialog; the scan and connect callbacks read it so
     * they show no failure dialog after a cancel.
     */
    private boolean searchCancelled = false;
    /**
     * Created fresh in initControllerAndSearch; startSearch fills it with the device whose display
     * name matches the serial number.
     */
    private DeviceListAdapter deviceList;
    private boolean doorFound;
    private String selectedId;
    private String selectedName;
    private DeviceType selectedInfo;
    /**
     * Static so that the static ResidentHandler can read it without holding a reference to the
     * fragment.
     */
    public static ZkBluetoothDevice selectedDevice;

    /**
     * Five-second window for the GATT connection, created in onServiceConnected and cancelled once
     * services are discovered.
     */
    private CountDownTimer connectTimer = null;
    /**
     * Overall 24-second limit on a gate attempt, started by startBleScan and cancelled when the
     * command is sent or the attempt ends.
     */
    private CountDownTimer hangTimer = null;
    /**
     * Delay before the next retry check in setScanning; it starts at 5000 ms, grows by 1000 ms per
     * retry and is restored by resetScanState.
     */
    private long scanPeriod = 5000;
    /**
     * Number of scan restarts done so far; at most two restarts happen before the gate is reported
     * as not found.
     */
    private int retryCount = 0;
    private Handler scanHandler;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    /**
     * Before Lollipop the scan goes through this adapter callback; from Lollipop on it goes
     * through scanCallback and leScanner.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    /**
     * True while a gate scan runs; the delayed retry check in setScanning does nothing once this
     * is false, for example after the device was found.
     */
    private boolean scanning;
    private BluetoothManager bluetoothManager;
    /**
     * MAC of the BLE2 gate, set by connectToDevice and used by the scan filter, both scan
     * callbacks, liftService.connect and the not-found dialog text.
     */
    private String deviceAddress;
    /**
     * Set on the connected broadcast; cancelling the gate search disconnects the lift service only
     * when this is true.
     */
    private boolean gattConnected = false;
    /**
     * These two flags mirror whether gattReceiver is registered and serviceConnection is bound, so
     * each teardown path unregisters and unbinds at most once.
     */
    private boolean gattReceiverRegistered = false;
    /**
     * True from the connect timer's first tick until its onFinish; the disconnected broadcast uses
     * it to choose between tearing down now and cancelling the timer.
     */
    private boolean connectTimerRunning = false;
    private boolean serviceBound = false;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onServiceDisconnected.
     */
    private BLELiftService liftService;
    /**
     * Given the gate's MAC in connectToDevice before sendUnlockCommand encrypts the command with
     * it.
     */
    private BleEncryptUtils encryptUtils;
    /**
     * Found among the discovered GATT services and passed to writeCharacteristic by
     * sendUnlockCommand.
     */
    private BluetoothGattCharacteristic controlCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * inputs arrive through getArguments instead.
     */
    public ScanQRResidentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session supplies the stored user's token, which is sent with every entry request.
        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();  // get user's details.
        token = user.get("token");

        // The caller passes the resident's details here; each field is read once and kept for the
        // fragment's life.
        Bundle extrabundle = getArguments();
        if (extrabundle != null) {
            String fragmentFrom = extrabundle.getString("FRAGMENT_FROM_ROOT");
            photoUrl = extrabundle.getString("photo");
            residentName = extrabundle.getString("name");
            unit = extrabundle.getString("unit");
            gender = extrabundle.getString("unit");
            residentId = extrabundle.getString("residentId");
            propertyId = extrabundle.getString("propertyId");
        }

        dbHelper = new AccountSettingManager(getActivity().getApplicationContext());
        // lift
        encryptUtils = new BleEncryptUtils();

        // Loaded once per fragment instance, so changes to the stored hardware only show up in a
        // newly created fragment.
        residentEntries = dbHelper.getInterlinkedHardwares(getActivity());
        // The handler keeps only a weak reference to this fragment.
        handler = new ResidentHandler(ScanQRResidentFragment.this);
        
        // Panning keeps the remark field visible when the keyboard opens; the mode is set on the
        // activity's window and is not restored here when the fragment goes away.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_qr_resident, container, false);

        // bindClickListeners needs the buttons that bindViews looks up, so the order of these two
        // calls matters.
        bindViews();  // initialize layouts.
        bindClickListeners();

        return rootView;
    }


    private void bindViews() {

        checkInButton = (Button) rootView.findViewById(R.id.btn_in);
        checkOutButton = (Button) rootView.findViewById(R.id.btn_out);
        remarkEdit = (EditText) rootView.findViewById(R.id.edt_scan_remark);
        navigateBackButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        photoView = (CircleImageView) rootView.findViewById(R.id.img_photo);
        nameView = (TextView) rootView.findViewById(R.id.tv_scanned_name);
        unitView = (TextView) rootView.findViewById(R.id.tv_scanned_unit);
        countView = (TextView) rootView.findViewById(R.id.txt_count);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);

        // A missing URL, the literal text "null" or a blank string all count as no photo, and the
        // gray placeholder is shown instead of loading anything.
        if (photoUrl == null || photoUrl.equals("null") || photoUrl.trim().equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);

            // Each gender branch sets the same gray placeholder icon, so the result does not
            // depend on gender.
            if (gender.equalsIgnoreCase("M")) {
                photoView.setImageResource(R.drawable.icn_user_gray);

            } else if (gender.equalsIgnoreCase("F")) {
                photoView.setImageResource(R.drawable.icn_user_gray);

            } else {
                photoView.setImageResource(R.drawable.icn_user_gray);
            }

            // The spinner stays visible for one second, then the placeholder is shown; otherwise
            // ProfilePhotoTask loads the photo and is given the spinner and image view to update.
            new Handler().postDelayed(new Runnable() {

                // Using handler with postDelayed called runnable run method

                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            }, 1000); // wait for 1 second (1000 miliseconds)
        } else {
            //display photo
            new ProfilePhotoTask(photoUrl, gender, progressBar, photoView, "visitor").execute();
        }

        nameView.setText(residentName);
        unitView.setText(unit);

        // Caps the remark at 100 characters; the watcher below shows the current length, so the
        // counter never goes above 100.
        remarkEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Hides the keyboard once focus leaves the remark field.
                if (!hasFocus) {  //hasFocus == false means the focus left the editText
                    hideKeyboard(view);
                }
            }
        });

        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Counts characters after every edit, for example typing "gate" shows 4.
                int count = editable.toString().length();
                countView.setText(String.valueOf(count));

            }
        });
    }

    /**
     * Uses the given view's window token to close the soft keyboard; flags 0 hide it
     * unconditionally.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    private void bindClickListeners() {

        checkInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action must be set before submitEntryRequest, because the task copies it as
                // sType and onPostExecute reads the field again.
                action = "CHECKIN";
                submitEntryRequest();
            }
        });

        checkOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                action = "CHECKOUT";
                submitEntryRequest();
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops only the top back stack entry, returning to the previous screen without
                // sending anything.
                getActivity().getSupportFragmentManager().popBackStack();//remove frag

            }
        });

    }

    //RESIDENT MANUAL ENTRY
    public void submitEntryRequest() {

        // The request is sent only if a network is available and the server answers; each failure
        // shows its own message in a non-cancelable common dialog.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isServerReachable()){
                String remark = remarkEdit.getText().toString().trim();
                // The task copies the remark and ids at construction, so later edits to the field
                // do not change a request already started.
                new CheckInTask(entryAction, token, residentId, propertyId, action, remark).execute();
                CommonUtilities.isLoggedInFlag = false; //reset flag

            }else {
                // Any progress dialog still open is dismissed before the error dialog appears.
                CommonUtilities.dismissProgressDialog();
                String lostConnection = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(),lostConnection,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetConnection = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), noInternetConnection, false);
        }
    }

    /**
     * Sends the entry request off the main thread; the progress dialog opens before it runs and
     * closes after it, and the outcome reaches onPostExecute through the fragment's success,
     * responseMap and responseData fields.
     */
    private class CheckInTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String actionType;
        private final String token;
        private final String residentId;
        private final String propertyId;
        private final String accessType;
        private final String remark;


        CheckInTask(String actionType, String token, String residentId, String propertyId, String accessType, String remark) {
            this.actionType = actionType;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.accessType = accessType;
            this.remark = remark;

        }

        /**
         * Runs on the main thread before doInBackground, so the progress dialog is visible while
         * the request is in flight.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... arg0) {

            // Fills the shared requestParams with the entry fields the server expects, under the
            // keys sAction, sToken, iResidentId, iPropertyId, sType and sRemark.
            requestParams.putString("sAction", actionType);
            requestParams.putString("sToken", token);
            requestParams.putString("iResidentId", residentId);
            requestParams.putString("iPropertyId", propertyId);
            requestParams.putString("sType", accessType);
            requestParams.putString("sRemark", remark);

            // The reply's "success" value is converted to text and parsed; Boolean.parseBoolean
            // gives true only for "true" in any letter case, so any other value counts as failure.
            responseMap = apiClient.send(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // The "data" value is parsed as a JSON array; if parsing fails the error is
                    // logged and responseData keeps its earlier value.
                    responseData = new JSONArray(responseMap.get("data").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ScanQRResidentFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ScanQRResidentFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed even when the fragment is no longer attached.
            CommonUtilities.dismissProgressDialog();


            // getResources throws when the fragment is detached, so nothing more is done if the
            // user left during the request.
            if (isAdded()) {
                Log.d("ScanQRResidentFragment", "status: " + success);

                // When success is false, no dialog follows beyond dismissing the progress dialog.
                if (success) {

                    // With no linked hardware the entry is confirmed at once; otherwise the
                    // hardware flow runs and its own dialogs report the outcome.
                    if (residentEntries.size() == 0) {
                        if (action.equals("CHECKIN")) {
                            message = getResources().getString(R.string.txt_resident_checked_in);
                            message = message.replace("[resident_name]", residentName);
                        } else {
                            message = getResources().getString(R.string.txt_resident_checked_out);
                            message = message.replace("[resident_name]", residentName);
                        }

                        showMessageDialog(message);
                    } else {
                        // Starts opening every gate or lock whose stored action matches the one
                        // just recorded.
                        processResidentEntries();
                    }
                }
            }
        }// end of onPostExecute
    }


    /**
     * Each entry whose stored action equals the chosen action starts an asynchronous open: BLE2
     * entries through connectToDevice, others through initControllerAndSearch. The loop does not
     * wait, so all matching entries start in the same pass and share the fragment's dialog,
     * address and timer fields. Entries that do not match only matter at the last index, where a
     * confirmation appears if no dialog is showing. Example: entries [BLE2 CHECKIN, lock CHECKOUT]
     * with check-in chosen: index 0 opens the searching-gate dialog, so at index 1 the dialog is
     * showing and no extra confirmation appears.
     */
    private void processResidentEntries() {
        for (int i = 0; i < residentEntries.size(); i++) {
            HashMap<String, Object> entry = residentEntries.get(i);
            // This local action is the entry's stored action; this.action is the one the guard
            // chose.
            String action = (String) entry.get("action");
            String type = (String) entry.get("type");

            String macAddress = (String) entry.get("macAddress");
            Log.d("ScanQRResidentFragment", "getInterlinkHardware: " + macAddress);

            String model = (String) entry.get("model");
            String name = (String) entry.get("name");
            String pairingCode = (String) entry.get("pairingCode");
            String password = (String) entry.get("password");
            String serialNo = (String) entry.get("serialNo");
            // Type BLE2 selects the gate path; every other type uses the lock controller path.
            if (type.equals("BLE2")) {
                if (action.equals("CHECKOUT")) {
                    // lockType is set before connecting because showUnlockDialog later reads it to
                    // label the retry button.
                    if (this.action.equals("CHECKOUT")) {
                        lockType = "DOOR";
                        connectToDevice(macAddress);
                    } else {
                        // A confirmation is shown only for the last entry and only when no dialog
                        // is already on screen, so an open search or unlock dialog is not covered.
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_out);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        } else {
                            if (i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_in);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        }
                    }
                } else {
                    if (this.action.equals("CHECKIN")) {
                        lockType = "DOOR";
                        connectToDevice(macAddress);
                    } else {
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_in);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        } else {
                            if (i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_out);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        }
                    }
                }
            } else {
                // Same decision as the BLE2 branch above, but matching entries go to the lock
                // controller with their serial number, name, pairing code and password.
                if (action.equals("CHECKOUT")) {
                    if (this.action.equals("CHECKOUT")) {
                        lockType = "LOCK";
                        initControllerAndSearch(serialNo, name, pairingCode, password);
                    } else {
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_out);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        } else {
                            if (i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_in);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        }
                    }
                } else {
                    if (this.action.equals("CHECKIN")) {
                        lockType = "LOCK";
                        initControllerAndSearch(serialNo, name, pairingCode, password);
                    } else {
                        if (dialog != null) {
                            if (!dialog.isShowing() && i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_in);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        } else {
                            if (i == residentEntries.size() - 1) {
                                message = getResources().getString(R.string.txt_resident_checked_out);
                                message = message.replace("[resident_name]", residentName);
                                showMessageDialog(message);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows a non-cancelable confirmation built from the common layout; its OK button leaves this
     * screen for the security home fragment.
     */
    public void showMessageDialog(String message) {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Errors while setting the icon or text are only logged, and the dialog is still shown.
        try {
            imageView.setImageResource(R.drawable.dialog_icon_thick);
            textView.setText(message);
        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        // Stored in the shared field so other steps can check whether a dialog is already showing.
        dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show at the edges.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses the dialog, clears the back stack, then swaps in the home fragment
                // with arguments naming this fragment as the source and tab 1.
                dialog.dismiss();
                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // popFragmentStack pops back to and including the first entry, so the home
                // fragment becomes the only screen in the container.
                popFragmentStack();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "ScanQRResidentFragment");
                args.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(args);

                // The fragment manager was captured above, before the pops are queued, and the
                // replace transaction below is committed on that same manager.
                getActivity().getSupportFragmentManager().popBackStack();// remove fragment

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                // The replace and the hide are committed in one transaction, so this fragment is
                // not left visible over the home fragment.
                fragmentTransaction.hide(ScanQRResidentFragment.this);
                fragmentTransaction.commit();


            }
        });
    }

    // Use for Lift ----------------------------------------------------------------------------------

    /**
     * Broadcast receivers for Lift
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the lift service broadcasts registered in bindGattService, on the main
            // thread because no handler was given; only the three actions below lead to any step.
            String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("ScanQRResidentFragment", "connected");

                // Only records the connection; the unlock waits for the services-discovered
                // broadcast.
                gattConnected = true;

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // If the link drops while the connect timer still runs, the receiver and service
                // are released now and the timer's onFinish later reports the failure and offers a
                // retry.
                if (connectTimerRunning) {
                    if (liftService != null) {
                        Log.d("ScanQRResidentFragment", "disconnected");
                        if (gattReceiverRegistered) {
                            Log.d("ScanQRResidentFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }

                        if (serviceBound) {
                            Log.d("ScanQRResidentFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                } else {
                    // Outside the connect window the timer is cancelled so its failure path does
                    // not run.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                }

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Both this broadcast and onServiceConnected run on the main thread, so
                // connectTimer, created right after connect, already exists here; cancelling it
                // stops the five-second failure path.
                connectTimer.cancel();

                // control characteristic
                for (BluetoothGattService gattService : liftService.getGattServices()) {
                    // Only the service with this UUID is searched, and inside it only the
                    // characteristic with the UUID below; if either is missing no command is sent
                    // and the hang timer later reports failure.
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            // Both loops stop at the first match, so the unlock command is sent at
                            // most once per discovery.
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("ScanQRResidentFragment", "gatt discovered");
                                controlCharacteristic = gattCharacteristic;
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
     * Bound in bindGattService; once the service is up it starts the GATT connection and the
     * five-second connect window.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's local binder, which only works when the service runs in
            // this app's process.
            liftService = ((BLELiftService.LocalBinder) service).getService();
            // A failed initialize dismisses any open dialog and shows the connection-failed dialog
            // with its try-again button.
            if (!liftService.initialize()) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                showConnectionFailedDialog();
            }
            // Connects to the gate address found by the scan.
            liftService.connect(deviceAddress);

            // Five seconds with one-second ticks; if services are not discovered in time, onFinish
            // ends the attempt, notifies the user unless they cancelled, and releases the receiver
            // and service.
            connectTimer = new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Runs on each tick, so the flag is true for the whole window after the first
                    // tick.
                    connectTimerRunning = true;
                }

                // Timeout path: the hang timer is stopped and the retry counters are reset, so the
                // next attempt starts with a full 5000 ms scan.
                public void onFinish() {
                    connectTimerRunning = false;
                    cancelHangTimer();
                    resetScanState();

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    // After a user cancel the failure toast and the retry dialog are both skipped;
                    // only the teardown below runs.
                    if (!searchCancelled) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        showUnlockDialog(residentName);
                    }

                    //stop service
                    if (gattReceiverRegistered) {
                        Log.d("ScanQRResidentFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("ScanQRResidentFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process ends unexpectedly, not on unbind.
            liftService = null;
        }
    };

    /**
     * Restores the retry budget so the next gate search again scans for 5000, 6000 and 7000 ms;
     * every path that ends a gate attempt calls it.
     */
    private void resetScanState() {
        retryCount = 0;
        scanPeriod = 5000;
    }

    /**
     * Starts the gate scan: scan callbacks and scanner settings are built for the current
     * deviceAddress, the searching dialog is shown, and both the hang timer and the first scan
     * window begin.
     */
    private void startBleScan() {
        scanHandler = new Handler();

        //connect more device
        final List<BluetoothDevice> devices = new ArrayList<>();

        // init scan callbacks
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //connect more device
            final List<BluetoothDevice> mLeDevices = new ArrayList<>();
        } else {
            //connect more device {
            final List<BluetoothDevice> mLeDevices = new ArrayList<>();
        }
        // The callbacks must exist before setScanning passes them to the platform scan, and
        // initScanner reads deviceAddress, so connectToDevice must have set it first.
        initScanCallbacks();

        // init scanner && start scan
        initScanner();
        // Clears any earlier cancel so this attempt's callbacks report failures again.
        searchCancelled = false;
        scanning = true;
        // The searching dialog's cancel button stops this scan through showStatusDialog's
        // SEARCHING_GATE branch.
        showStatusDialog("SEARCHING_GATE", deviceAddress);
        startHangTimer();
        setScanning(true);
    }


    /**
     * Overall limit for a gate attempt; the three scan windows take 5000 + 6000 + 7000 = 18000 ms,
     * which fits inside these 24000 ms when the gate is not found.
     */
    private void startHangTimer() {
        // Ticks are ignored; only onFinish matters.
        long period = 24000;
        Log.d("ScanQRResidentFragment", "hang period: " + period);
        hangTimer = new CountDownTimer(period, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // When time runs out the open dialog is dismissed and the counters reset even if
                // the fragment is detached; the teardown and toast below need an attached
                // activity.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                resetScanState();

                // getActivity and getResources need the fragment to be attached, so the teardown
                // and the toast run only then.
                if (isAdded()) {

                    if (gattReceiverRegistered) {
                        Log.d("ScanQRResidentFragment", "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if (serviceBound) {
                        Log.d("ScanQRResidentFragment", "unbind service from bluetooth hang timer");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * The timer exists only after startBleScan, so the null check covers paths reached before any
     * gate scan.
     */
    private void cancelHangTimer() {
        Log.d("ScanQRResidentFragment", "cancel hang timer");
        if (hangTimer != null) {
            hangTimer.cancel();
        }
    }

    /**
     * These action strings must equal the ones gattReceiver compares against.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Connected, disconnected and services-discovered each lead to a step in gattReceiver.
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Resets all per-connection state, registers gattReceiver and binds the lift service;
     * onServiceConnected then starts the GATT connection.
     */
    private void bindGattService() {
        // Clearing the flags here means both registration steps below run on every call.
        connectTimer = null;
        gattConnected = false;
        connectTimerRunning = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        controlCharacteristic = null;
        gattCharacteristics = null;

        Log.d("ScanQRResidentFragment", "trying to connect");

        // bind service
        if (!gattReceiverRegistered) {
            Log.d("ScanQRResidentFragment", "register gatt");
            // Registered on the activity, so every later unregister must also go through
            // getActivity.
            getActivity().registerReceiver(gattReceiver, createGattIntentFilter());
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d("ScanQRResidentFragment", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE starts the service if needed; serviceBound is set right after the
            // request, before onServiceConnected has run.
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Sends the encrypted open command, shows the unlock dialog and releases the GATT resources
     * one second later.
     */
    private void sendUnlockCommand() {
        cancelHangTimer();
        resetScanState();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // The command is encrypted with the MAC given to encryptUtils in connectToDevice, then
        // written to the control characteristic found during discovery.
        liftService.writeCharacteristic(controlCharacteristic, encryptUtils.encryptSlotCommand("1"));
        // The unlock dialog offers a retry or close right away; during the next second its retry
        // button only shows a wait message.
        showUnlockDialog(residentName);

        // After one second the receiver is unregistered and the service unbound; until then
        // gattReceiverRegistered and serviceBound are both true, which is what the unlock dialog
        // checks before allowing another attempt.
        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (gattReceiverRegistered) {
                    Log.d("ScanQRResidentFragment", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }

                if (serviceBound) {
                    Log.d("ScanQRResidentFragment", "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }

                connecting = false;
            }
        }.start();
    }

    /**
     * Starts or stops the gate scan. Starting also schedules a check after scanPeriod: while still
     * scanning, it restarts the scan up to two times with a window 1000 ms longer each time, and
     * after the third window it stops, cleans up and reports the gate as not found. Example:
     * windows of 5000, 6000 and 7000 ms, so not-found appears after about 18000 ms.
     */
    private void setScanning(final boolean scanning) {
        if (scanning) {
            Log.d("ScanQRResidentFragment", "scanning, scan period: " + scanPeriod);

            // The posted check is never removed, so it tests the scanning flag before acting.
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Finding the device or cancelling sets scanning to false, so a check left
                    // over from an earlier window does nothing.
                    if (ScanQRResidentFragment.this.scanning) {
                        // retryCount 0 and 1 lead to restarts; on the third check retryCount is 2
                        // and the search ends.
                        if (retryCount < 2) {
                            retryCount++;
                            scanPeriod += 1000;    // 1s for next scan
                            Log.d("ScanQRResidentFragment", "retry search count: " + retryCount);
                            if (!searchCancelled) {
                                setScanning(false);
                            }
                            setScanning(true);
                        } else {
                            if (!searchCancelled) {
                                setScanning(false);
                            }

                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            cancelHangTimer();
                            resetScanState();

                            if (gattReceiverRegistered) {
                                Log.d("ScanQRResidentFragment", "unregister gatt from service connection timeout timer");
                                getActivity().unregisterReceiver(gattReceiver);
                                gattReceiverRegistered = false;
                            }
                            if (serviceBound) {
                                Log.d("ScanQRResidentFragment", "unbind service from service connection timeout timer");
                                getActivity().unbindService(serviceConnection);
                                serviceBound = false;
                            }
                            showStatusDialog("GATE_NOT_FOUND", deviceAddress);

                        }
                    }
                }
            }, scanPeriod);

            // The flag is set before the platform scan starts so the stop branch can stop it
            // later.
            ScanQRResidentFragment.this.scanning = true;
            // The adapter scan API is used before Lollipop and the LE scanner with its filter from
            // Lollipop on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            // Stopping is skipped when no scan is marked active, so repeated stops are harmless.
            if (ScanQRResidentFragment.this.scanning) {
                Log.d("ScanQRResidentFragment", "stop scanning");
                ScanQRResidentFragment.this.scanning = false;
                // The platform stop calls are made only while the adapter is on; the flag is
                // cleared either way.
                if (bluetoothAdapter.isEnabled()) {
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

    /**
     * Builds a low-latency scan limited to the gate's MAC, so on Lollipop and later the callback
     * only sees that device.
     */
    private void initScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner returns null when Bluetooth is off, which is why setScanning
            // checks leScanner before using it.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<>();
            // The address filter is built from deviceAddress, so connectToDevice must store the
            // address before startBleScan runs.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(deviceAddress)
                    .build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Both callbacks stop the scan and bind the lift service when the gate's address is seen; only
     * the Lollipop callback reports scan failures.
     */
    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The pre-Lollipop scan has no filter, so this address comparison alone picks
                    // the gate.
                    if (device.getAddress().equals(deviceAddress)) {
                        Log.d("ScanQRResidentFragment", "device " + deviceAddress + " found");
                        setScanning(false);
                        bindGattService();
                    }
                }
            };
        } else {
            // Even with the address filter the address is compared again before connecting.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(deviceAddress)) {
                        Log.d("ScanQRResidentFragment", "device " + deviceAddress + " found");
                        setScanning(false);
                        bindGattService();
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                // A failed scan shows the not-found dialog unless the user cancelled or the
                // fragment is detached.
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("ScanQRResidentFragment", "Scan fail" + String.valueOf(errorCode));

                    // A cancel stops the scan on purpose, so that case is only logged.
                    if (searchCancelled) {
                        Log.d("ScanQRResidentFragment", "cancel searching");
                    } else if (isAdded()) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        Log.d("ScanQRResidentFragment", "found not found: ");

                        showStatusDialog("GATE_NOT_FOUND", deviceAddress);
                    }
                }
            };
        }
    }


    /**
     * Shows the connection-failed dialog asking the user to turn on Bluetooth; its try-again
     * button opens the unlock dialog, whose retry button runs processResidentEntries again.
     */
    private void showConnectionFailedDialog() {

        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // This layout has a title as well as a message, unlike the common dialog.
        View dialogView = inflater.inflate(R.layout.dialog_common2, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textViewTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView textViewMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        // set status dialog
        okButton.setAllCaps(false);
        try {
            imageView.setImageResource(R.drawable.icn_error);
            textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
            textViewTitle.setText(getResources().getString(R.string.txt_connection_failed));
            textViewMessage.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            okButton.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Dismissing only this dialog leaves the rest of the flow idle until the user picks an
        // action in the unlock dialog.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showUnlockDialog(residentName);
            }
        });
    }

    /**
     * Reached through the handler when a lock reports that opening failed; replaces any open
     * dialog with the connection-failed dialog.
     */
    public void onOpenDoorFailed() {
        Log.d("ScanQRResidentFragment", "open door failed");
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        showConnectionFailedDialog();
    }

    /**
     * Static nested handler with a weak reference, so messages delayed by up to five seconds do
     * not keep the fragment alive after it is gone.
     */
    private static class ResidentHandler extends Handler {
        /**
         * Despite its name this holds the fragment, and a null from get means the fragment was
         * already collected, so the message is dropped.
         */
        private WeakReference<ScanQRResidentFragment> activityRef;

        /**
         * Created with the no-argument Handler constructor, so messages run on the looper of the
         * thread that built it, the main thread from onCreate.
         */
        ResidentHandler(ScanQRResidentFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference is checked on every message, so a collected fragment is never
            // touched.
            super.handleMessage(msg);
            ScanQRResidentFragment activity = activityRef.get();
            if (activity != null) {
                // Message codes come from onDoorOpenResult: -6688 when opening failed and 8787
                // five seconds after a success.
                switch (msg.what) {
                    case -6688:  // open door failed
                        activity.onOpenDoorFailed();
                        break;

                    // 8787 is only sent after a lock opened through bleController, so the
                    // controller exists when this case runs.
                    case 8787:  // disconnect the lock after opening
                        if (selectedDevice != null) {
                            // Disconnects only if the lock is still connected, so a link that
                            // already dropped is left alone.
                            if (activity.bleController.isConnected()) {
                                activity.bleController.disconnect(true);
                            }
                        }
                        break;

                    default:
                        break;
                }

            }
        }
    }

    //check door lock

    //----LOCK----//
    private void startUnlockFlow() {
        // Opens the door on the already connected lock and passes the result to onDoorOpenResult;
        // with Bluetooth off it shows the connection-failed dialog.
        if (bleController.isBluetoothEnabled()) {
            // The listener receives the open result; the type code 5 is passed through unchanged.
            DeviceDispatcher.openByType(getActivity(), 5,
                    bleController.getConnectedDevice(), new ConnectionListener() {
                        @Override
                        public void onResult(boolean result) {
                            onDoorOpenResult(result);
                        }
                    });
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Called by every lock connection path; clears the controller's connecting flag before
     * anything else so a later attempt is not blocked.
     */
    private void onUnlockResult(boolean result) {
        bleController.setConnecting(false);

        // Only a successful connection goes on to open the door; a false result shows nothing from
        // here.
        if (result) {
            startUnlockFlow();
        }
    }


    /**
     * Success posts 6688 at once, schedules 8787 to disconnect the lock after five seconds, and
     * shows the unlock dialog; failure posts -6688, so onOpenDoorFailed runs from the handler's
     * queue on the main thread.
     */
    private void onDoorOpenResult(boolean result) {
        if (result) {
            // Posting through the handler runs the follow-up on the main thread whatever thread
            // delivered the result.
            handler.obtainMessage(6688).sendToTarget();
            // disconnect after 5 seconds
            handler.sendMessageDelayed(handler.obtainMessage(8787), 5000);

            // Closes the searching dialog shown by startSearch before the unlock dialog replaces
            // it.
            dialog.dismiss();
            showUnlockDialog(residentName);
        } else {
            // The failure is handled in ResidentHandler, which calls onOpenDoorFailed.
            handler.obtainMessage(-6688).sendToTarget();
        }
    }


    /**
     * Reuses a device already in deviceList when there is one; otherwise starts a new scan.
     */
    private void searchOrConnect(String serialNo, String name, String pairingCode, String password) {
        // deviceList is created fresh in initControllerAndSearch just before this call.
        if (deviceList.getCount() != 0) {
            selectAndConnect(serialNo, name, pairingCode, password);
        } else {
            startSearch(serialNo, name, pairingCode, password);
        }
    }

    /**
     * Picks the known device by serial number, or by name when no serial matches, then connects or
     * opens it; without a match a new scan starts.
     */
    private void selectAndConnect(String serialNo, String name, String pairingCode, String password) {
        // check binded
        boolean running = false;
        // The serial number is tried first, so a device matching both keys is picked by serial;
        // running is true once a device is found.
        for (ZkBluetoothDevice device : deviceList.getDevices()) {
            if (device.getDisplayName().equals(serialNo)) {
                running = true;
                selectedDevice = device;
                break;
            }
        }

        // The name is tried only when no display name equals the serial number.
        if (!running) {
            for (ZkBluetoothDevice device : deviceList.getDevices()) {
                if (device.getDisplayName().equals(name)) {
                    running = true;
                    selectedDevice = device;
                    break;
                }
            }
        }

        // The chosen device's address, name and type are stored before connecting, for use by the
        // connect and open steps.
        if (running) {  // binded
            // connect
            selectedId = selectedDevice.getAddress();
            selectedName = selectedDevice.getDisplayName();
            selectedInfo = selectedDevice.getDeviceType();

            // If the controller is already linked to the same address the door is opened at once;
            // a different lock is disconnected before the chosen one is connected.
            if (bleController.isConnected()) {
                if (selectedId.equals(bleController.getConnectedDevice().getAddress())) {
                    startUnlockFlow();
                } else {
                    // Disconnects from the other lock, then connects to the chosen one.
                    bleController.disconnect(true);
                    unlockDevice(pairingCode, password);
                }
            } else {
                unlockDevice(pairingCode, password);
            }
        } else {
            startSearch(serialNo, name, pairingCode, password);
        }
    }

    /**
     * The scan is limited to Uuids.serviceUuid and matches on serialNo only; name is
     * used only in the dialog texts. A match is added to deviceList before selectAndConnect, so
     * that method finds it by serial. The scan stops after connecting starts.
     */
    private void startSearch(final String serialNo, final String name, final String pairingCode, final String password) {
        // With Bluetooth off no scan starts and the connection-failed dialog is shown instead.
        if (bleController.isBluetoothEnabled()) {
            searchCancelled = false;
            // create dialog for search
            showStatusDialog("SEARCHING", name);

            // Clearing the list makes the empty-list test in onScanFinished reflect only this
            // scan.
            deviceList.clear();

            bleController.startScan(true, Uuids.serviceUuid, new BleManager.ScanListener() {

                @Override
                public void onDeviceFound(ZkBluetoothDevice device) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        device.setNameSource(1);
                    }

                    // Only a display name equal to the serial number counts as a match.
                    if (device.getDisplayName().equals(serialNo)) {
                        doorFound = true;

                        selectedDevice = device;
                        selectedId = device.getAddress();
                        selectedName = selectedDevice.getDisplayName();
                        selectedInfo = selectedDevice.getDeviceType();

                        deviceList.addDevice(selectedDevice);

                        // Both branches call selectAndConnect; when already connected the old link
                        // is dropped first.
                        if (bleController.isConnected()) {
                            bleController.disconnect(true);
                            selectAndConnect(serialNo, name, pairingCode, password);
                        } else {
                            selectAndConnect(serialNo, name, pairingCode, password);
                        }
                        bleController.stopScanWithListener();
                    }
                }

                @Override
                public void onScanFinished() {
                    Log.d("ScanQRResidentFragment", "scan stop");
                    handler.obtainMessage(-10).sendToTarget();
                    // After a cancel no not-found dialog is shown.
                    if (searchCancelled) {   // cancel
                        Log.d("ScanQRResidentFragment", "cancel searching");
                    } else if (isAdded() && deviceList.getCount() == 0) {
                        // give a dialog with finding fail
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        // The door-not-found dialog names the entry; its OK button then opens the
                        // unlock dialog.
                        showStatusDialog("DOOR_NOT_FOUND", name);
                    }
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }


    /**
     * Connects to the selected lock using the method for its device type; every method reports
     * back through onUnlockResult.
     */
    private void unlockDevice(final String pairingCode, final String password) {
        // Does nothing when the controller already reports a connected device.
        if (bleController.getConnectedDevice() != null) {
            return;
        }
        // Set before connecting and cleared in onUnlockResult when the attempt ends.
        bleController.setConnecting(true);

        // MA300 uses only the password, IX8 runs the blacklist task, BIO_SWITCH connects through
        // its helper, and any other type pairs with the pairing code and password.
        switch (selectedDevice.getDeviceType()) {
            case MA300:
                unlockMa300Device(password);
                break;
            case IX8:
                unlockIx8Device();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connectWithPassword(getActivity(), selectedDevice, password, lockCallback);
                break;
            default:
                runPairingTask(pairingCode, password, selectedDevice);
                break;
        }
    }

    /**
     * Receives the BIO_SWITCH connection result and forwards it to onUnlockResult.
     */
    private ConnectionListener lockCallback = new ConnectionListener() {

        @Override
        public void onResult(boolean result) {
            // The result goes on to open the door when the connection succeeded.
            onUnlockResult(result);

            if (result && bleController.getConnectedDevice() != null) {
                bleController.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

    /**
     * Runs the blacklist task on the selected device and passes its boolean result to
     * onUnlockResult.
     */
    private void unlockIx8Device() {
        new BlacklistTask(getActivity(), selectedDevice) {

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                onUnlockResult(b);
            }
        }.execute();
    }

    /**
     * Opens an MA300 lock with the stored password; the task's result goes to onUnlockResult.
     */
    private void unlockMa300Device(final String password) {
        new Ma300OpenTask(getActivity(), selectedDevice, password) {

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                onUnlockResult(b);
            }
        }.execute();
    }

    /**
     * Pairs with the device using the pairing code and password; a result goes to onUnlockResult,
     * and each failed attempt is reported through onFailed.
     */
    private void runPairingTask(final String pairingCode, final String password, final ZkBluetoothDevice device) {
        new ConnectTask(getActivity(), device, pairingCode, password, false, false) {

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                onUnlockResult(b);
            }

            // Called by ConnectTask after a failed attempt, with the attempt count and its limit.
            @Override
            protected void onFailed(ZkBluetoothDevice d, int count, int limit) {
                super.onFailed(d, count, limit);
                // When count has reached limit the pairing is reported as failed and no retry
                // dialog is offered.
                if (count == limit) {
                    Log.d("ScanQRResidentFragment", "pairing fail");

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    // Below the limit the attempt counts as a connection failure and the unlock
                    // dialog offers a manual retry.
                    Log.d("ScanQRResidentFragment", "connect fail");

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showUnlockDialog(residentName);
                }
            }
        }.execute();
    }


    /**
     * Two-button dialog shown after an open or failure; Close returns to the home fragment, and
     * the unlock button runs processResidentEntries again for all entries. The parameter shadows
     * the field; callers pass the field's value.
     */
    public void showUnlockDialog(String residentName) {
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button negativeBtn = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveBtn = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView textViewMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            imageView.setImageResource(R.drawable.dialog_icon_thick);
            // lockType was set by processResidentEntries for the last entry it started, so the
            // label follows that entry's kind.
            if (lockType.equals("DOOR")) {
                positiveBtn.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else {
                positiveBtn.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            negativeBtn.setText(getResources().getString(R.string.txt_close));

            // The message follows the guard's chosen action, not the entry's.
            if (action.equals("CHECKOUT")) {
                message = getResources().getString(R.string.txt_resident_checked_out);
                message = message.replace("[resident_name]", residentName);
            } else {
                message = getResources().getString(R.string.txt_resident_checked_in);
                message = message.replace("[resident_name]", residentName);
            }

            textViewMessage.setText(message);

        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        // Stored in the shared field so other paths can dismiss it.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // The builder already made it non-cancelable; this also stops outside touches from closing
        // it.
        dialog.setCanceledOnTouchOutside(false);

        // Same navigation as the confirmation dialog: clear the back stack and replace the
        // container with the home fragment.
        negativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment fragment = new SecurityHomeBottomMenuFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                popFragmentStack();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "ScanQRResidentFragment");
                args.putInt("PERVIOUS_TAB", 1);
                fragment.setArguments(args);

                getActivity().getSupportFragmentManager().popBackStack();// remove fragment

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.hide(ScanQRResidentFragment.this);
                fragmentTransaction.commit();

            }
        });

        // The unlock button repeats the whole hardware flow, not just one device.
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both flags stay true for the second after the gate command, and while a gate
                // connection is in progress, so the retry is refused with a wait message then.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {

                    dialog.dismiss();
                    processResidentEntries();
                }
            }
        });
    }

    /**
     * Shows one of five search states, chosen case-insensitively, and fills the door or gate name
     * into the message; any other status keeps the layout's defaults. The OK or cancel click stops
     * the matching search, and every status then opens the unlock dialog.
     */
    public void showStatusDialog(final String status, final String name) {

        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) dialogView.findViewById(R.id.tv_msg);

        // set status dialog
        okButton.setAllCaps(false);
        // Errors while setting icons or texts are only logged, and the dialog is still shown.
        try {
            if (status.equalsIgnoreCase("SEARCHING")) {
                imageView.setImageResource(R.drawable.icn_more_door_access);
                textView.setText(getResources().getString(R.string.txt_searching_for_door));
                okButton.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("DOOR_NOT_FOUND")) {
                imageView.setImageResource(R.drawable.icon_alert);
                textView.setText(getResources().getString(R.string.txt_door_not_found).replace("[door_name]", name));
                okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            } else if (status.equalsIgnoreCase("DENIED")) {
                imageView.setImageResource(R.drawable.icon_alert);
                textView.setText(getResources().getString(R.string.txt_access_denied));
                okButton.setText(getResources().getString(R.string.txt_action_back));
            } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                imageView.setImageResource(R.drawable.icn_more_door_access);
                textView.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                okButton.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                imageView.setImageResource(R.drawable.icon_alert);
                textView.setText(getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", name));
                okButton.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("ScanQRResidentFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // After dismissing, the click stops whatever the status was waiting on, then always opens
        // the unlock dialog.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Cancelling a lock search stops the controller scan and drops any connection made
                // so far.
                if (status.equalsIgnoreCase("SEARCHING")) {
                    if (bleController != null) {
                        Log.d("ScanQRResidentFragment", "stop scan");
                        searchCancelled = true;

                        bleController.stopScanWithListener();

                        if (bleController.isConnected()) {
                            bleController.disconnect(true);
                        }
                    }
                } else if (status.equalsIgnoreCase("SEARCHING_GATE")) {
                    // Cancelling a gate search stops the hang timer and resets the counters before
                    // any GATT cleanup.
                    Log.d("ScanQRResidentFragment", "stop scan");
                    cancelHangTimer();
                    resetScanState();

                    // With a GATT link already up, the service is disconnected, the receiver and
                    // service released, and the connect timer cancelled so its failure path stays
                    // silent.
                    if (gattConnected) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("ScanQRResidentFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("ScanQRResidentFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }

                    // Marked as cancelled before the scan stops, so callbacks that arrive later
                    // stay quiet.
                    searchCancelled = true;

                    // Stops the gate scan; the scan check posted earlier then sees scanning as
                    // false and does nothing.
                    setScanning(false);

                } else if (status.equalsIgnoreCase("GATE_NOT_FOUND")) {
                    // The hang timer may still be running after a not-found result, so it is
                    // cancelled here.
                    cancelHangTimer();
                    resetScanState();
                }
                // Every status, including the failure ones, ends in the unlock dialog so the user
                // can retry or leave.
                showUnlockDialog(residentName);
            }
        });
    }

    /**
     * Builds a new lock controller and device list on every call, then searches or connects when
     * Bluetooth is on.
     */
    private void initControllerAndSearch(final String serialNo, final String name, final String pairingCode, final String password) {
        // The factory id 40 is passed through as is and the result is cast to BleManager.
        bleController = (BleManager) ComponentFactory.create(getActivity(), 40);
        bleController.addConnectStateListener(controllerListener);

        // A fresh list means any earlier scan results are not reused by searchOrConnect.
        deviceList = new DeviceListAdapter(getActivity());

        // With Bluetooth off no search starts and the connection-failed dialog appears.
        if (bleController.isBluetoothEnabled()) {
            searchOrConnect(serialNo, name, pairingCode, password);
        } else {
            showConnectionFailedDialog();
        }
    }

    /**
     * Registered on every controller made in initControllerAndSearch; disconnects are posted to
     * the handler as message 888.
     */
    private BleManager.ControlListener controllerListener = new BleManager.ControlListener() {

        @Override
        public void onDisconnected() {
            Log.d("ScanQRResidentFragment", " control fragment update !");
            handler.obtainMessage(888).sendToTarget();
        }

    };

    /**
     * Starts the gate path for one BLE2 entry: checks the adapter, stores the gate's MAC and
     * begins the scan.
     */
    private void connectToDevice(final String deviceAddress) {

        // The adapter is fetched here and stored in a field, and setScanning and initScanner use
        // that field later.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A device without Bluetooth only gets a toast; an adapter that is off gets the
        // connection-failed dialog.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();

        } else if (!bluetoothAdapter.isEnabled()) {
            showConnectionFailedDialog();

        } else {
            // The address must be stored before startBleScan, because the scan filter and
            // callbacks read it.
            this.deviceAddress = deviceAddress;
            // The encryption helper needs the gate MAC before sendUnlockCommand encrypts the
            // command.
            encryptUtils.setMacAddress(deviceAddress);
            startBleScan();
        }
    }

    /**
     * Pops every back stack entry down to and including the first one, for example entries A, B
     * and C are all removed.
     */
    private void popFragmentStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // An empty back stack is skipped because getBackStackEntryAt(0) would throw.
        if (manager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first =
                    manager.getBackStackEntryAt(0);
            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
