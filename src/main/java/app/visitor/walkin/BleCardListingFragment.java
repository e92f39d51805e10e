/*
 * Scans for nearby Bluetooth Low Energy devices for five seconds and lists each distinct device
 * found, letting the user open a configuration screen for one of them. onCreateView binds views
 * and listeners, then calls checkBluetoothAndScan, which reports a missing or disabled adapter or
 * else calls startScanning. startScanning resets the adapter and result lists, builds the
 * callbacks and, on Lollipop and later, a low-latency scanner filtered to one service UUID;
 * setScanning(true) then starts the scan and schedules its stop. Scan callbacks move to the UI
 * thread and feed BleCardAdapter, whose device list stays index-aligned with the fragment's
 * rssiList and scanRecords or scanResults lists. Swipe-to-refresh and the rescan button repeat the
 * whole check-and-scan path.
 */
package app.visitor.walkin;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BleCardListingFragment extends Fragment {

    private ImageButton backButton;
    private TextView hostNameText;
    private Button rescanButton;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private BleCardAdapter bleAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private Handler handler;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noBleCardLayout;
    private ListView bleListView;
    private boolean scanning;
    private SessionManager session;
    private List<Integer> rssiList;
    private List<byte[]> scanRecords;
    private List<ScanResult> scanResults;

    /**
     * Held statically so the OK button's listener can dismiss the dialog it belongs to; each call
     * to showConnectionFailedDialog replaces it with the newest dialog.
     */
    private static AlertDialog connectionDialog;

    public BleCardListingFragment() {
        // Required empty public constructor
    }

    /**
     * Shows a non-cancelable error dialog from the shared dialog_common2 layout asking the user to
     * turn Bluetooth on; its only button dismisses the dialog and does not start a new scan.
     */
    private void showConnectionFailedDialog(){
        View dialogView =  LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        LinearLayout rootLayout = (LinearLayout)dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView)dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView contentText = (TextView) dialogView.findViewById(R.id.tv_msg);
        okButton.setAllCaps(false);
        // If setting the icon or texts throws, the error is logged and the dialog is still shown
        // with whatever the layout already contains.
        try {
            iconImage.setImageResource(R.drawable.icn_error);
            titleText.setTypeface(Typeface.SERIF, Typeface.BOLD);
            titleText.setText(getResources().getString(R.string.txt_connection_failed));
            contentText.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            okButton.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e){
            Log.e("BLECardListingFragment", ""+e.getMessage());
        }

        connectionDialog = dialogBuilder.create();
        // Clears the default window background so only the inflated layout is visible.
        connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        connectionDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionDialog.dismiss();
            }
        });
    }

    /**
     * Every scan starts here: on view creation, on swipe refresh and on the rescan button. The
     * adapter is fetched again each time, so turning Bluetooth on between attempts is picked up.
     */
    private void checkBluetoothAndScan(){
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A null adapter means the device has no Bluetooth; only a toast is shown and the list
        // views are left as they are.
        if (bluetoothAdapter == null){
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            // With Bluetooth off, the empty-state layout replaces the list and nothing is scanned
            // until the user retries.
            if (!bluetoothAdapter.isEnabled()){
                showConnectionFailedDialog();
                refreshLayout.setVisibility(View.GONE);
                noBleCardLayout.setVisibility(View.VISIBLE);
            } else {
                startScanning();
            }
        }
    }

    /**
     * Each scan starts from fresh, empty collections, so devices from an earlier scan are dropped.
     * Only the result list matching the platform's callback style is created: raw scan records
     * before Lollipop, ScanResult objects from Lollipop on. The loading overlay shown here is
     * hidden by the delayed stop task in setScanning.
     */
    private void startScanning(){
        handler = new Handler();
        bleAdapter = new BleCardAdapter(getActivity());
        rssiList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }
        CommonUtilities.showLoading(getActivity(), getResources().getString(R.string.loading_progress));
        // Callbacks and the scanner must exist before setScanning, which hands them to the start
        // and stop calls.
        initScanCallbacks();
        initScanner();
        scanning = true;
        setScanning(scanning);
    }

    /**
     * Runs only on Lollipop and later; older platforms scan through BluetoothAdapter directly and
     * leave leScanner null. The single filter limits results to devices advertising the given
     * service UUID.
     */
    private void initScanner(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // getBluetoothLeScanner returns null when Bluetooth is off, which is why setScanning
            // checks leScanner before starting or stopping.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fee9-0000-1000-8000-00805f9b34fb")).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds the callback for whichever scan API the platform uses. Both variants post their work
     * to the UI thread, so the adapter and the lists behind it are only changed there.
     */
    private void initScanCallbacks(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                    Log.i("Result + RSSI", scanRecord.toString() + rssi);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Repeated advertisements from one device update its stored RSSI and
                            // record in place rather than adding a new row.
                            bleAdapter.addDevice(bluetoothDevice, rssi, scanRecord);
                            bleAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    Log.i("Result + RSSI", result.toString() + result.getRssi());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bleAdapter.addDevice(result.getDevice(), result.getRssi(), result);
                            bleAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("BLECardListingFragment", "Scan fail"+String.valueOf(errorCode));
                }
            };
        }
    }

    /**
     * Wires back navigation and the two retry paths; every retry rebuilds the scanner state
     * through checkBluetoothAndScan.
     */
    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is cleared as soon as checkBluetoothAndScan returns, not
                // when the scan ends; the loading overlay covers the five-second scan instead.
                refreshLayout.setRefreshing(true);
                checkBluetoothAndScan();
                refreshLayout.setRefreshing(false);
            }
        });

        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBluetoothAndScan();
            }
        });
    }

    /**
     * Looks up the views of fragment_ble_card_listing and sets the fixed header title.
     */
    private void bindViews(View view){
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        bleListView = (ListView) view.findViewById(R.id.lv_ble_card);
        noBleCardLayout = (RelativeLayout) view.findViewById(R.id.rl_no_ble_card);
        TextView noBleCardText = (TextView) view.findViewById(R.id.tv_no_ble_card_nearby);
        rescanButton = (Button) view.findViewById(R.id.btn_rescan);
        hostNameText.setText(getResources().getString(R.string.txt_ble_card));
    }

    /**
     * enable=true starts a scan and posts a task to stop it after 5000 ms. enable=false stops a
     * running scan at once, and does nothing if the scanning flag is already false. The flag lets
     * the stop branch skip work when the timed task has already ended the scan.
     */
    private void setScanning(final boolean enable){
        if (enable){
            // Stop the scan after five seconds and show what was found
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    // Stopping is only attempted while Bluetooth is still on; if it was turned off
                    // mid-scan, the stop call is skipped.
                    if (bluetoothAdapter.isEnabled()){
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                            bluetoothAdapter.stopLeScan(leScanCallback);
                        } else if (leScanner != null){
                            leScanner.stopScan(scanCallback);
                        }
                    }
                    // Results are shown once, at the end of the scan. The new adapter is attached
                    // to the list only here, so no new rows appear while scanning; an empty
                    // adapter shows the no-card layout instead.
                    if (bleAdapter.isEmpty()){
                        refreshLayout.setVisibility(View.GONE);
                        noBleCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        noBleCardLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        bleListView.setAdapter(bleAdapter);
                        bleAdapter.notifyDataSetChanged();
                    }

                    CommonUtilities.hideLoading();
                }
            }, 5000);

            // The stop task is posted before the scan starts, so the loading overlay is dismissed
            // after 5000 ms even when no scan starts or the scan fails.
            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                bluetoothAdapter.startLeScan(leScanCallback);
            } else if (leScanner != null) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        } else {
            if (scanning){
                Log.d("BLECardListingFragment", "stop scanning");
                scanning = false;
                if (bluetoothAdapter.isEnabled()){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else if (leScanner != null){
                        leScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is built from the application context, so it keeps no reference to the
        // activity.
        session=new SessionManager(getActivity().getApplicationContext());
        session.load();
        HashMap<String, String> sessdet= session.getUserDetails();
        String token=sessdet.get("token");
        String companyid=sessdet.get("companyid");
        String usertype=sessdet.get("usertype");
        String userid=sessdet.get("userid");
    }

    /**
     * bindViews must run before setListeners and checkBluetoothAndScan, because both use the bound
     * views; a scan starts as soon as the view exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_card_listing, container, false);
        bindViews(view);
        setListeners();
        checkBluetoothAndScan();
        return view;
    }

    /**
     * List adapter for scan results. Its devices list sets the row order, and the fragment's
     * rssiList and scanRecords or scanResults hold the matching data at the same index, so all of
     * them must change together.
     */
    private class BleCardAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater = null;
        private Context context;

        public BleCardAdapter(Context context) {
            this.context = context;
            devices = new ArrayList<>();
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Pre-Lollipop variant. A new device is appended to all three lists; a known device keeps
         * its index and gets its values replaced there. indexOf returns an int, so remove works by
         * position. Example: with devices [A, B], a new reading for B removes rssiList[1] and
         * inserts the new RSSI at 1, leaving the size at 2.
         */
        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord){
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        /**
         * Same update rule for Lollipop and later, storing the whole ScanResult instead of raw
         * advertisement bytes. contains relies on BluetoothDevice equality, which compares
         * hardware addresses, so duplicates are found by address.
         */
        public void addDevice(BluetoothDevice device, int rssi, ScanResult result){
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanResults.add(result);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), result);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int pos) {
            return devices.get(pos);
        }

        /**
         * Row ids are plain positions and change whenever rows shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the view holder stored in their tag. Any exception while binding is
         * printed, and the row is still returned.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            try {
                BleCardViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_ble_card, null);
                    holder = new BleCardViewHolder();
                    holder.nameText = (TextView)convertView.findViewById(R.id.tv_device_name);
                    holder.addressText = (TextView)convertView.findViewById(R.id.tv_device_address);
                    holder.connectIcon = (ImageView)convertView.findViewById(R.id.iv_connect);
                    convertView.setTag(holder);
                } else {
                    holder = (BleCardViewHolder) convertView.getTag();
                }

                final BluetoothDevice device = devices.get(pos);
                final String name = device.getName();
                final String address = device.getAddress();
                // A device with no name or an empty name shows the unknown-device label; the
                // address is always shown.
                if (name != null && !name.isEmpty()) {
                    holder.nameText.setText(name);
                } else {
                    holder.nameText.setText(getResources().getString(R.string.txt_unknown_device));
                }
                holder.addressText.setText(address);

                // The listener is reattached on every bind, so a recycled row opens the device now
                // at this position.
                holder.connectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment=new ConfigureBleCardFragment();
                        Bundle bundle=new Bundle();
                        bundle.putString("FRAGMENT_FROM", "BLECardListingFragment");
                        bundle.putString("device_name",name);
                        bundle.putString("device_address",address);
                        fragment.setArguments(bundle);
                        FragmentManager fragmentManager=getActivity().getSupportFragmentManager();
                        FragmentTransaction ft= fragmentManager.beginTransaction();
                        // The configuration screen is added on top and this fragment is only
                        // hidden, not replaced. Popping the back stack shows this list again
                        // without rebuilding its view or rescanning.
                        ft.add(R.id.frame_container,fragment);
                        ft.hide(BleCardListingFragment.this);
                        ft.addToBackStack("BLECardListingFragment");
                        ft.commit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        private class BleCardViewHolder{
            TextView nameText;
            TextView addressText;
            ImageView connectIcon;
        }
    }
}
