package app.visitor.walkin;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.DeviceListAdapter;
import app.component.ComponentFactory;
import app.device.BioSwitchHelper;
import app.device.BleManager;
import app.device.ConnectionListener;
import app.device.Ma300OpenTask;
import app.device.ZkBluetoothDevice;
import c.j.a.exception.CardChannel;
import app.ocr.IdCardData;
import app.ocr.IdCardReader;
import app.ocr.OcrResult;
import app.visitor.CheckInVisitorFragment;
import app.visitor.VisitorProfileFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.calsanix.reader.myid.MyID;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WalkInVisitorFragment extends Fragment {

    /**
     * This is static, so every instance of this fragment shares it. `startReaderByType` switches
     * on it, so it must be set before that runs.
     */
    public static ZkBluetoothDevice currentDevice;

    private MyID myIdReader;
    private Object cardData;
    private CardChannel cardChannel;

    private ImageView cameraImage;

    private TextInputLayout carPlateLayout;
    private Button readIdButton, registerButton;

    private LinearLayout captureLayout, addPhotoLayout, dynamicEditLayout, genderFieldLayout;
    private String totalExtraFields, gender, extraFields;

    private String cardText;
    private LinearLayout mobileFieldLayout;
    private LinearLayout idTypeFieldLayout;
    private LinearLayout visitorPassDropdownLayout;
    private String checkInId;
    private ScrollView scrollView;
    private Bitmap photoBitmap;
    private AlertDialog dialog;
    private CountryCodePicker countryCodePicker;
    private TextInputLayout visitorPassLayout;
    private Button saveButton;
    private Spinner genderSpinner;
    private Spinner idTypeSpinner;
    private Spinner passSpinner;
    private TextView hostNameText;
    private TextView idNoText;
    private TextView previousVisitDateText;
    private ImageButton backButton;
    private ImageButton setLicenseButton;
    private ImageView licenseImage;
    private String ocrName;
    private String ocrIdNumber;
    private ImageView visitorPassImage;
    private EditText nameEdit;
    private Bitmap idCardBitmap;
    private EditText mobileNoEdit;
    IdCardData ocrData;
    private EditText idNoEdit;
    IdCardReader ocrReader;
    private EditText visitorPassEdit;
    private String deviceType;
    private EditText carPlateEdit;
    private String extraFieldsEnabled;
    private SharedPreferences settingPrefs;
    private String mobileNumber;
    BluetoothDevice bluetoothDevice;
    private String idNumber;
    private BleEncryptUtils bleEncryptUtils;
    BluetoothSocket bluetoothSocket;
    /**
     * This method name is passed to `LastVisitTask` for the previous-visit lookup.
     */
    private String previousVisitMethod = "getVisitorPreviousVisit2";
    private boolean isPhotoTaken = false;
    private String sourceFragment = "";
    private boolean isFirstOcr = true;
    private ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();

    private BleManager.ControlListener controlListener = new BleManager.ControlListener() {
        @Override
        public void onControlUpdate() {
            Log.d("RegisterWalkInVisitorNew4", " control fragment update !");
            // Posting through `fragmentHandler` makes the update run on that handler's looper
            // instead of inside the BLE callback.
            fragmentHandler.obtainMessage(888).sendToTarget();
        }
    };

    public void bindViews(View view) {
        TextInputLayout idNoLayout = (TextInputLayout) view.findViewById(R.id.input_layout_id_no);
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
        // Visitor pass input is uppercased and capped at 5 characters. Name and ID are only
        // uppercased.
        visitorPassEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});
        hostNameText.setText(getResources().getString(R.string.txt_walk_in_registration));
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new4, container, false);
        try {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // Mode 0 is private, so only this app reads "SettingPrefs".
            settingPrefs = getActivity().getSharedPreferences("SettingPrefs", 0);
            settingPrefs.edit();
            boolean saveReader = settingPrefs.getBoolean("saveReader", false);
            Log.d("RegisterWalkInVisitorNew4", "usb here");
            if (saveReader) {
                // The stored reader type is shifted down by one, so a stored 1 becomes 0 and
                // selects the MyID reader. A missing key gives the default 0, which becomes -1, so
                // no reader is created.
                int readerType = settingPrefs.getInt("readerType", 0) - 1;
                Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + readerType);
                if (readerType == 0) {
                    myIdReader = new MyID();
                    Log.d("RegisterWalkInVisitorNew4", "reader here");
                    if (!deviceList.isEmpty()) {
                        // request permission for the last attached USB device
                        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
                        UsbDevice device = null;
                        // This loop leaves `device` set to whichever entry the map yields last.
                        // Only that one device gets a permission request, and the result comes
                        // back as a broadcast with the action below.
                        while (iterator.hasNext()) {
                            device = iterator.next();
                        }
                        if (device != null) {
                            Log.d("RegisterWalkInVisitorNew4", "request permission");
                            usbManager.requestPermission(device,
                                    PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0));
                        }
                    }
                    // Listening starts whenever the type matches, even if no USB device is
                    // attached or permission has not been granted yet.
                    startCardReaderListening();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // `bindViews` assigns the view fields, so it must stay ahead of every call here that reads
        // them.
        bindViews(view);
        setupGenderSpinner();
        setupIdTypeSpinner();
        setupListeners();
        setupPassSpinner();
        loadDataFromBundle();
        loadSettings();
        hideWalkInFields();
        // `extraFieldList` starts empty, so nothing is added unless data loaded above filled it.
        // When extra fields are enabled, views are built only if `extraFields` holds the literal
        // text "null". When disabled, they are always built. Both strings must be non-null by this
        // point.
        if (extraFieldList != null && extraFieldList.size() > 0 && !sourceFragment.equals("vstPrfFrg")) {
            if (extraFieldsEnabled.equals("Y")) {
                if (extraFields.equals("null")) {
                    addExtraFieldViewsFromList();
                }
            } else {
                addExtraFieldViewsFromList();
            }
        }
        // Coming from the profile screen switches the form into edit mode after all fields are set
        // up.
        if (sourceFragment.equals("vstPrfFrg")) {
            showEditMode();
        }
        return view;
    }

    private void routeByRecords(String deviceType,String deviceAddress,String visitorCheckInType,String cardNumber) {
        // A non-empty device list connects directly. An empty one falls back to searching.
        if (deviceListRepository.getCount() != 0) {
            connectDevice(deviceType,deviceAddress,visitorCheckInType,cardNumber);
        } else {
            searchForDoor(deviceType,deviceAddress,visitorCheckInType,cardNumber);
        }
    }
    private void startBluetoothReader(String cardNumber) {
        mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A disabled adapter shows the connection-failed dialog; the search only starts when
            // the adapter is enabled.
            if (mBluetoothAdapter.isEnabled()) {
                // The value passed in becomes the device address handed to `bleEncryptUtils`
                // before searching.
                currentDeviceAddress = cardNumber;
                bleEncryptUtils.setMacAddress(currentDeviceAddress);
                startSearch();
            } else {
                showConnectionFailedDialog();
            }
        }
    }

    String communityId;
    public void fetchVisitorData(String id) {

        // The network is checked first, then the device check. Either failure dismisses the
        // progress dialog, so callers are expected to have shown one.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new LastVisitTask(previousVisitMethod, communityId, id).execute();
                // The logged-in flag is cleared right after the task is started, without waiting
                // for its result.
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

    private void initReaderAndScan(final String doorName,String deviceType,String deviceAddress, final String cardNumber) {
        // The control listener is attached before the readiness check. A new `DeviceListAdapter`
        // is created on every call.
        mBleService = (BleManager) ComponentFactory.create(getActivity(), 40);
        mBleService.setControlListener(controlListener);
        deviceListRepository = new DeviceListAdapter(getActivity());
        if (mBleService.isReady()) {
            routeByRecords(doorName,deviceType,deviceAddress, cardNumber);
        } else {
            showConnectionFailedDialog();
        }
    }

    private void startReaderByType(String name, final String address) {
        // An existing connection makes this a no-op. Otherwise the service is marked connecting
        // before the type-specific connect starts.
        if (mBleService.getConnectedDevice() != null) return;
        mBleService.setConnecting(true);
        switch (currentDevice.getDeviceType()) {
            case MA300:
                runReaderTask(address);
                break;
            case IX8:
                runConnectionCheck();
                break;
            case BIO_SWITCH:
                BioSwitchHelper.connect(getActivity(),currentDevice,address,onConnectionStatusChangedListener);
                break;
            default:
                pairDevice(name, address, currentDevice);
                break;
        }
    }

    /**
     * Names containing "data" go under `Tess/tessdata`, and all others under `Tess/imgs`. For
     * example, "eng.traineddata" lands in tessdata. The target directory must already exist, or
     * the `FileNotFoundException` is only printed. An existing file is overwritten, not appended
     * to.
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
                // `read` returns -1 at end of stream, which ends the loop. Only `len` bytes of
                // each chunk are written, so a short last chunk is not padded.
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
            // `deviceType` must be non-null here. Otherwise the exception is logged, the message
            // stays empty, and the dialog is still shown.
            if (deviceType.equals("DOOR")) {
                btnYes.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            } else {
                btnYes.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            }
            btnNo.setText(getResources().getString(R.string.txt_close));
            // Category "I" shows the checked-in or edited text with the visitor name substituted,
            // and "R" shows the decline text. Any other value leaves the message blank.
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
                // While the GATT receiver is registered and the service is bound, the dialog stays
                // open so the user can retry later.
                if (gattReceiverRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    processStoredRecords();
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment frag = new CheckInVisitorFragment();
                // Coming from the profile screen, the target becomes the profile again, given the
                // check-in id under "ID".
                if(sourceFragment.equals("vstPrfFrg")) {
                    frag = new VisitorProfileFragment();
                    Bundle bn = new Bundle();
                    bn.putString("caller", "CheckInVisitor");
                    bn.putString("ID", checkInId);
                    frag.setArguments(bn);
                }
                // Only the non-QR path calls `popBackStackTo(0)` first and tags the transaction
                // "RegisterWalkInVisitorNew4".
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

    private void runReaderTask(String deviceAddress) {
        Ma300OpenTask mma300OpenTask = new Ma300OpenTask(getActivity(),currentDevice,deviceAddress){

            @Override
            protected void onPostExecute(Boolean connected) {
                // The task's result feeds the same `onStatusChanged` path the connection listener
                // uses.
                super.onPostExecute(connected);
                onStatusChanged(connected);
            }
        };
        mma300OpenTask.execute();
    }

    /**
     * The reader and `ocrData` are kept across calls, so later scans reuse the same holder.
     * `isFirstOcr` is cleared only after `recognize` returns. If it throws, the next call creates
     * a fresh reader and holder.
     */
    private OcrResult runOcr(Bitmap bitmap, IdCardData cardInfo, boolean isFrontSide, int imageType) {
        IdCardData result = new IdCardData();
        // the reader and its data holder are created on the first scan only
        if (isFirstOcr) {
            this.ocrData = new IdCardData();
            this.ocrReader = new IdCardReader();
        }
        OcrResult ocrResult = this.ocrReader.recognize(bitmap, this.ocrData, isFrontSide, imageType);
        Log.d("RegisterWalkInVisitorNew4", "OCR status: " + ocrResult.status);
        IdCardData data = this.ocrData;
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
            // Only "READER" and "CARD" set a message. Other values leave it blank.
            if (content.equals("READER")) {
                tvMsg.setText(getResources().getString(R.string.txt_insert_reader));
            } else if (content.equals("CARD")) {
                tvMsg.setText(getResources().getString(R.string.txt_insert_card));
            }
        } catch (Exception ex) {
            Log.e("RegisterWalkInVisitorNew4", ex.getMessage() + "");
        }
        // This reuses the `dialog` field shared with the check-in result dialog, so showing one
        // replaces the reference to the other.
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


    private BleManager mBleService;
    private boolean gattReceiverRegistered = false;
    private boolean serviceBound = false;
    private DeviceListAdapter deviceListRepository;
    private String currentDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private ConnectionListener onConnectionStatusChangedListener = new ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean isConnect) {
            // Status is reported before the connected device is queried. When `isConnect` is
            // false, the device is not touched.
            onStatusChanged(isConnect);
            if (isConnect && mBleService.getConnectedDevice() != null) {
                mBleService.getConnectedDevice().getDeviceType().ordinal();
            }
        }
    };

}
