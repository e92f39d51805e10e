package app.visitor.walkin;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import app.device.AccessSession;
import app.device.BlacklistTask;
import app.device.ConnectionListener;
import app.device.DeviceDispatcher;
import app.device.ZkBluetoothDevice;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalkInVisitorFragment extends Fragment {
    private AlertDialog dialog;

    private ImageButton btnBack,btnGallery;

    private TextView txtTitle,txtSubTitle,txtHint;

    private ImageView ivCameraIcon,ivIdImg,ivPhoto;
    private EditText etNameInput,etMobileInput,etIdNoInput,etCompanyInput,etRemarkInput;

    private Button btnNext;

    private Bitmap bitmap, capturedBitmap;
    private LinearLayout layC,idNoLayout,layoutGender;

    private ArrayList<HashMap<String, Object>> device_list = new ArrayList();
    String photoPath;
    private String idType="", card_token,cardType,roomNo,unit_no;
    private boolean scanEnabled;

    private String ocrResult,
            sourceFragment="",
            cardNumber2;
    private static final String TAG = "RegisterWalkInVisitorNew4";
    private Spinner idTypeSpinner,genderSpinner,passSpinner;
    private TextInputLayout ivPassInputLayout;
    private CountryCodePicker ccp;
    String companyNameInput;
    private String visitorId, visitorName, selectedVisitorPass, deviceMacAddress, deviceType;
    private String bleServiceUuid, bleCharUuid, doorName, lockText, addressText;

    private boolean
            serviceBound,
            gattReceiverRegistered,
            servicesDiscovered,
            connectionStarted,
            searchCancelled;
    private Handler handler;
    private BluetoothLeScanner bleScan;
    private BluetoothAdapter bluetoothAdapter;
    private ScanSettings scanSettings;
    private LinearLayout layGroupA;

    private AccountSettingManager ocrSetting;
    private AccessSession accessSession;
    private List<ScanFilter> scanFilters;
    public static ZkBluetoothDevice mBLE_lift;
    private List <BluetoothGattCharacteristic> bleGattCharacteristics;
    private BluetoothGattCharacteristic bleCharacteristics = null;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * This value is the scan timeout, the value time_out resets to, and the unit the hang period
     * is built from.
     */
    private static final long SCAN_PERIOD = 5000;
    private int retry_count = 0;
    private long time_out = 5000;
    private CountDownTimer countDownTimer = null;
    private CountDownTimer hangTimer = null;
    ArrayList<HashMap<String, Object>> filteredArray = new ArrayList();


    private ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onConnectionChanged(final boolean connected) {
            // The connection state is always forwarded, whether it is true or false.
            onStatusChanged(connected);
            if (connected && accessSession.getDevice()!= null ){
                accessSession.getDevice().getType().ordinal();
            }
        }
    };

    private String[] idTypeArray=null;

    ArrayList<HashMap<String, Object>> matchedPasses = new ArrayList();

    List<String> gateNameList = new ArrayList<>();
    private String passName="";
    Bitmap cropBitmap;
    private void loadSettings() {

        // load all required setting parameter
        card_token				= ocrSetting.getCardToken();
        cardType 				= ocrSetting.getCardType();
        cardNumber2 			= ocrSetting.getCardNumber();
        device_list = ocrSetting.getDeviceList(getActivity());

        companyNameInput = ocrSetting.getCompanyName();

        // A value of exactly "N" hides the matching field group. Any other value leaves it
        // visible.
        if(card_token.equals ("N")){
            layGroupA.setVisibility(View.GONE);
        }

        if(cardType.equals ("N")){
            layoutGender.setVisibility(View.GONE);
        }

        if(cardNumber2.equals ("N")){
            idNoLayout.setVisibility(View.GONE);
            etIdNoInput.setHint(getResources().getString(R.string.txt_id_no_capital));
        }

        // The literal text "null" and the empty string are both replaced by the placeholder name.
        // A real null is left as null.
        if (companyNameInput!=null) {
            if (companyNameInput.equals("null") || TextUtils.isEmpty(companyNameInput)) {
                companyNameInput = getResources().getString(R.string.txt_for_ineighbour_use_only);
            }
        }


    }

    private void setupPassSpinner() {

        // The pass spinner is used only when the config is exactly "Y" and at least one pass
        // exists. Otherwise the spinner group is hidden and a free-text pass input is shown
        // instead.
        if( ocrSetting.getVisitorPassConfig().equals("Y")) {
            if (filteredArray == null || filteredArray.isEmpty()) {
                layC.setVisibility(View.GONE);
                ivPassInputLayout.setVisibility(View.VISIBLE);
                return;
            }

            String firstOption = getActivity().getResources ().getString (R.string.txt_please_select);
            // The array holds one more slot than there are passes: slot 0 is the placeholder. With
            // 2 passes the array has 3 entries.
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
                        // Spinner position p maps to filteredArray index p - 1, so position 3
                        // reads filteredArray[2].
                        int pos = position - 1;  // due to above add 請輸Pass
                        passName = String.valueOf(filteredArray.get(pos).get("id"));
                        selectedVisitorPass = String.valueOf(filteredArray.get(pos).get("visitorPass"));
                        Log.d (TAG, "onPassSelected: " + passName);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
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
            layC.setVisibility(View.GONE);
            ivPassInputLayout.setVisibility(View.VISIBLE);
        }

    }
    private void startSearch() 	{
        handler = new Handler();
        ArrayList<String[]> devicesInfo = new ArrayList();
        if(Build.VERSION.SDK_INT < 21) {
            ArrayList<BluetoothDevice> bleDevices = new ArrayList();
        } else {
            ArrayList<ScanResult> mListNew = new ArrayList();
        }
        // Below API 21 the legacy LeScanCallback is used and initBleScanner sets nothing up. From
        // API 21 on, a ScanCallback is used with the settings and filter built in initBleScanner.
        createScanCallbacks();
        initBleScanner();
        // Clearing the cancel flag lets onScanFailed report a missing gate instead of treating the
        // failure as a user cancel.
        searchCancelled = false;
        scanEnabled = true;

        // The status dialog is shown and the hang timer started before scanning begins, so a scan
        // that never reports anything still ends after the hang period.
        showStatusDialog("SEARCHING_GATE",deviceMacAddress); 	//  Message SEARCHING GATE
        startHangTimer();
        setScanning(true);
    }
    private void runConnectionCheck() {
        // The task's Boolean result is handed to onStatusChanged as the connection state.
        new BlacklistTask(getActivity(), mBLE_lift) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                onStatusChanged(success);
            }
        }.execute();
    }

    /**
     * These four broadcast actions are the GATT events: connected, disconnected, services
     * discovered and data available. The receiver for them is registered in connectToGate.
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return filter;
    }
    private void unlockGate()
    {
        // deviceType must not be null, because a switch on a null String throws
        // NullPointerException. Types other than "LOCK" and "DOOR" fall through and do nothing.
        switch (deviceType) {
            case "LOCK":
                Log.d(TAG, "unlock type: " + deviceType
                        + "\nserial no: " + bleCharUuid
                        + "\ndoor name: " + doorName
                        + "\npairing code: " + lockText);
                // A lock needs all four values. If any one of them is null, no scan starts and
                // nothing is reported.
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
     * Each bitmap is recycled only if it has not been recycled already. Its reference is then
     * cleared, so calling this again does nothing.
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

        // These calls only request a collection. The runtime is free to ignore them.
        System.gc();
        Runtime.getRuntime().gc();
        System.gc();
    }



    /**
     * This puts the retry state back to its starting values: no retries, with a timeout of one
     * scan period (5000 ms).
     */
    private void resetSearchState() {
        retry_count = 0;
        time_out = SCAN_PERIOD;
    }
    private void showIdTypeDialog() {
        final CharSequence[] items = {getResources().getString(R.string.txt_ic)
                ,getResources().getString(R.string.txt_driving_license)
                ,getResources().getString(R.string.txt_passport)
                ,getResources().getString(R.string.txt_action_cancel)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_id_type));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their displayed text, so each branch must use the same
                // string resource as the items array.
                if (items[item].equals(getResources().getString(R.string.txt_ic))) {
                    idType = "IC";

                    // Clearing the previous path makes sure the ID photo taken next is a new one.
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
                    dialog.dismiss();

                }
            }
        });

        // This local dialog hides the field of the same name, so the dialog field, and the dismiss
        // calls that use it, never refer to this chooser.
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    private void initBleScanner() {
        if(Build.VERSION.SDK_INT >= 21) {
            bleScan = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<>();
            // The filter restricts results to the target MAC address. The callbacks still compare
            // addresses, because the legacy callback has no filter.
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceMacAddress).build();
            scanFilters.add(scanFilter);
        }
    }

    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < 21)
        {
            leScanCallback = new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(BluetoothDevice device,int rssi, byte[] scanRecord)
                {
                    // Scanning stops first, because every further advertisement from the same
                    // device would otherwise call connectToGate again.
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

                @Override
                public void onScanFailed(int errorCode)
                {
                    Log.d(TAG, "Scan fail"+String.valueOf(errorCode));

                    // After a user cancel a scan failure is only logged. Otherwise, when I()
                    // returns true, the searching dialog is replaced by the gate-not-found dialog.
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

    private void showBlacklistedDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate (R.layout.dialog_common,null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(layout);
        // The dialog cannot be cancelled, so the OK button is the only way out of this screen.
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
        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show(); // for custom view
        // Temp files are removed as soon as the dialog appears, before the user confirms.
        cleanupTempFiles();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                recycleBitmaps();

                // The fragment name is compared case-insensitively. Any other source, including
                // the empty default, goes to MoreGuardMenuFragment after the back stack is popped.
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
     * Unlike the blacklist case, this dialog always returns to SecurityHomeBottomMenuFragment,
     * whatever sourceFragment holds. Errors while building the text are swallowed without logging.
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
     * This dialog only informs: OK closes it and stays on this screen, without cleanup or
     * navigation.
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

    private void startHangTimer() {
        // The hang timer is the backstop for the whole search-and-connect attempt: 4 × 5000 ms
        // scan periods plus 4000 ms comes to 24000 ms. Ticks are ignored, and only onFinish acts.
        long hangTime = (SCAN_PERIOD * 4) + 4000;

        Log.d(TAG,"hang period: " + hangTime);

        hangTimer = new CountDownTimer(hangTime, 1000) {
            @Override
            public void onFinish() {


                // Whatever happens to the attempt, the status dialog closes and the retry count
                // and timeout return to their defaults. Receiver, service and toast cleanup run
                // only when I() returns true.
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();

                resetSearchState();

                if(isAdded())
                {
                    // These flags are set true in connectToGate, so the unregister and unbind
                    // happen only after a connection attempt has begun, and happen at most once.
                    if(gattReceiverRegistered) {
                        Log.d(TAG, "unregister gatt from bluetooth hang timer");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }

                    if(serviceBound) {
                        Log.d(TAG, "unbind service from bluetooth hang timer");
                        getActivity().unbindService(mServiceConnection);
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

    private void connectToGate() {
        // All connection flags are cleared before the guards below, so the two guards always pass
        // and every call registers the receiver and binds the service again.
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
            // The flag records the registration so the hang timer knows it must unregister the
            // receiver.
            gattReceiverRegistered = true;
        }

        if(!serviceBound)
        {
            Log.d(TAG, "bind service");
            final Intent BluetoothLeService_intent = new Intent(getActivity(), BLELiftService.class);
            getActivity().bindService(BluetoothLeService_intent, mServiceConnection, getActivity().BIND_AUTO_CREATE);
            // The flag records the bind so the hang timer knows it must unbind the service.
            serviceBound = true;
        }
    }




    private void beginFaceCapture() {
        // Without a device in the session no open is attempted and the failure dialog is shown.
        // With one, the result is handed to onReadComplete.
        if (accessSession.hasDevice()){
            DeviceDispatcher.openByType(getActivity(), 5, accessSession.getDevice(), new ConnectionListener() {
                @Override
                public void onConnectionChanged(boolean connected) {
                    onReadComplete(connected);
                }
            });
        } else {
            showConnectionFailedDialog();
        }
    }

}
