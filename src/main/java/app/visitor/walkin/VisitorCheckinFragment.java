/*
 * Drives the walk-in visitor check-in form. Visitor values arrive in the fragment arguments. Staff
 * can correct them by hand, by a camera or gallery image, by OCR of a captured identity document,
 * or by a card reader chosen in the SettingPrefs preferences: the myIdReader path, a USB
 * CardChannel or a Bluetooth BluetoothCardReader. Reader and OCR results come back through
 * AsyncTasks whose onPostExecute writes into the same form views, so those views are state shared
 * by every input path. onCreate must run before onCreateView, because bindViews reads the values
 * it loads. Submit validates the form and passes everything, bitmaps included, to
 * EditVisitorFragment.
 */
package app.visitor.walkin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import c.j.a.exception.BluetoothCardReader;
import c.j.a.exception.CardChannel;
import c.j.a.exception.DeviceException;
import c.j.a.model.KeyValue;
import app.ocr.ImageOptions;
import app.ocr.OcrResult;
import app.ocr.PassportOcrActivity;
import app.visitor.ScanQrCodeFragment;
import app.visitor.ScanQrFragment;

import com.ixririx.ioicommunity.utils.network.MultipartParams;

import com.calsanix.reader.myid.MyID;
import com.ixririx.ioicommunity.BottomMenu.SecurityHomeActivityBM;
import com.hbb20.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.SearchableSpinner.SearchableSpinner;
import com.ixririx.ioicommunity.helper.DatabaseHelper;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.BitmapDownloadTask;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ImageUtils;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The String fields start null and are loaded from the arguments in onCreate. handleAction
 * overwrites them from the views just before forwarding them, so between those two points the
 * views, not the fields, hold the current input.
 */
public class VisitorCheckinFragment extends Fragment {
    SessionManager userSession;
    /**
     * Filled in setupGenderSpinner: position 0 is the prompt, 1 maps to gender "M" and 2 to "F".
     * The selection listener and the Submit check depend on these positions.
     */
    private String[] genderOptions = null;


    private CountryCodePicker countryCodePicker;
    private EditText mobileEdit;
    private ImageView idLicenseView;
    private Button readIdButton;
    private Button nextButton;
    private String mobileNumber;
    private LinearLayout idLicenseLayout;
    private LinearLayout passportLayout;
    private EditText visitorPassEdit;
    private EditText passportEdit;
    private EditText idLicenseEdit;
    private ImageButton ldLicenseButton;
    private SharedPreferences settingPrefs;
    private String gender;
    private ImageButton navigateBackButton;
    private ImageView photoView;
    private ImageView uploadPhotoView;
    private EditText nameEdit;
    /**
     * Either "IC" or "LICENSE". showIdTypeDialog sets it before opening the camera with request
     * code 4, and onActivityResult reads it after the capture to choose the OCR mode passed to
     * OcrTask.
     */
    private String idType = "IC";
    private String visitorName;
    private String visitorId;
    /**
     * A single dialog reference shared by showReaderDialog, showCaptureDialog, dismissDialog and
     * the reader status listener. Each new dialog replaces the reference, so only the most
     * recently created one can be closed through this field.
     */
    private AlertDialog dialog = null;
    private String nationality;
    private String idLicense;
    private String passport;
    private String identityPhotoUrl;
    private String passNo;
    private String photoUrl;
    private String visitorToken;
    private String visitPurpose;
    private String checkinType;
    private String noOfVisitor;
    private String withVehicle;
    private String vehicleType;
    private String vehicleNo;
    /**
     * Position 0 is a prompt, 1 the ID or licence entry and 2 the passport entry. handleAction
     * uses the selected position to decide which document number to keep.
     */
    private String[] idTypeOptions = null;
    /**
     * Set by handleAction from the photo views and sent as parcelable arguments. When a view has
     * no usable image, the field keeps whatever an earlier submit stored, which is null at first.
     */
    private Bitmap photoBitmap = null;
    private Bitmap identityBitmap = null;
    /**
     * Kept as a field so BluetoothCardDataTask can look up the position of a nationality label
     * after a card read.
     */
    ArrayAdapter<String> nationalityAdapter;




    //Reader Connectivity
    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Bluetooth connection state. BluetoothConnectTask writes it on its worker thread, its
     * onPostExecute reads it, and BluetoothCloseTask releases it.
     */
    BluetoothDevice mBluetoothDevice;
    BluetoothSocket mBluetoothSocket;
    InputStream mInputStream;
    OutputStream mOutputStream;
    ArrayList<BluetoothDevice> mPairedDevices;

    /**
     * The standard Serial Port Profile UUID, used to open an RFCOMM socket to the paired reader.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothCardReader mBluetoothCardReader;
    private PendingIntent mPermissionIntent;
    private UsbDevice mUsbDevice;
    private UsbManager musbManager;
    /**
     * USB reader channel created in connectUsbReader and used by UsbCardDataTask. connectUsbReader
     * closes an existing channel before creating the next one for the same device.
     */
    private CardChannel mUsbCardReader;
    private SearchableSpinner nationalitySpinner;
    private Spinner idTypeSpinner;
    private Spinner genderSpinner;
    /**
     * Becomes true once bindViews downloads a photo or any successful image result arrives in
     * onActivityResult. While it is false, changing the gender resets photoView to the gray
     * placeholder.
     */
    private Boolean hasSavedPhoto = false;
    //MyID Reader
    private MyID myIdReader;
    /**
     * Result of the last readMyIDCard call. MyIdReadTask copies values from it only when it is a
     * ReaderInfo.
     */
    private Object myIdCard;
    private String cardName;
    private String cardIdLicense;
    private String cardPassport;
    private String cardIdType;
    private Bitmap cardPhoto;
    /**
     * The "permissionStatus" preferences store, per permission name, whether that permission has
     * been requested before. The permission helpers use this to tell a first request from one the
     * system will no longer prompt for.
     */
    private SharedPreferences settingsPrefsInstance;
    /**
     * Set just before requestCameraPermission opens the app settings screen. When the user comes
     * back with the camera granted, onActivityResult clears it and opens the camera, and onResume
     * opens it if the flag is still set.
     */
    private boolean mOpenSettings = false;
    /**
     * Codes 100 and 102 identify runtime permission requests, and 101 and 103 identify returns
     * from the app settings screen. Image requests use 1 and 2 for the visitor photo (camera,
     * gallery), 4 and 5 for the identity document, and 3 for a result carrying name and ID extras.
     */
    private static final int REQUEST_CODE_PERMISSION_RECEIVE_SMS = 100;
    private static final int PERMISSION_TO_APP_SETTINGS = 101;
    private static final int PERMISSION_STORE_SETTINGS = 102;
    private static final int PERMISSION_CAMERA_SETTINGS = 103;
    /**
     * Index 0 is the camera permission and index 1 the storage permission. Both permission helpers
     * and the result handlers address them by these indexes.
     */
    String[] permissions = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    //OCR
    private Bitmap croppedBitmap = null;
    /**
     * Passed through OcrTask to the recognizer as its crop flag.
     */
    private boolean cropMode = false;
    private AccountSettingManager ocrSetting;
    //OCR settings
    private int ocrWidth;
    /**
     * Crop rectangle loaded by loadOcrSettings, expressed in a portrait reference frame of
     * ocrWidth by ocrHeight. cropBitmap scales it to the real photo size.
     */
    private int ocrHeight;
    private int ocrLeft;
    private int ocrTop;
    private int ocrRight;
    private int ocrBottom;
    /**
     * Written by runOcr and read by OcrTask.onPostExecute to fill the name and ID fields.
     */
    private String ocrName;
    private String ocrIdNumber;
    //OCR Info
    private ImageOptions options;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. The
     * visitor values come from getArguments in onCreate instead.
     */
    public VisitorCheckinFragment() {
        new MultipartParams();
    }

    /**
     * Null-safe close of whichever dialog the shared field currently holds. OcrTask uses it to
     * remove the capture dialog once recognition has filled the form.
     */
    private void dismissDialog() {
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
    }

    /**
     * Creates the Tess, Tess/tessdata and Tess/imgs folders under external storage. When a checked
     * file does not exist, it copies the bundled raw resources into them so the recognizer finds
     * its data on disk. It runs from onCreate on the main thread, so the copies block until they
     * finish.
     */
    private void prepareOcrFiles() {
        File tessDir = new File(Environment.getExternalStorageDirectory(), "Tess");
        File tessDataDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
        File imgDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
        File eng = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
        File num = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
        File ocr = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
        File ocrImg = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");

        // mkdirs also creates missing parent folders, and checking each level first means repeat
        // calls do no work once the folders exist.
        if (!tessDir.exists()) {
            tessDir.mkdirs();
        }

        if (!tessDataDir.exists()) {
            tessDataDir.mkdirs();
        }

        if (!imgDir.exists()) {
            imgDir.mkdirs();
        }

        // copyRawToFile picks the target folder from the file name: names containing "data" go to
        // tessdata and the rest go to imgs.
        if (!eng.exists()) {
            copyRawToFile(R.raw.eng, "eng.traineddata");
        }

        if (!num.exists()) {
            copyRawToFile(R.raw.num, "num.traineddata");
        }

        if (!ocr.exists()) {
            copyRawToFile(R.raw.ocr, "ocr.traineddata");
        }

        if(!ocrImg.exists()){
            copyRawToFile(R.raw.ocrimg, "ocr.jpg");
        }
    }

    /**
     * Reads the six crop values from the account settings map. Each key must be present with an
     * Integer value; a missing key unboxes null and throws a NullPointerException, which onCreate
     * does not catch.
     */
    private void loadOcrSettings() {
        ocrSetting = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, Object> details = ocrSetting.getOcrSettings();
        ocrWidth = (Integer) details.get("width_ocr");
        ocrHeight = (Integer) details.get("height_ocr");
        ocrLeft = (Integer) details.get("left_ocr");
        ocrTop = (Integer) details.get("top_ocr");
        ocrRight = (Integer) details.get("right_ocr");
        ocrBottom = (Integer) details.get("bottom_ocr");

        Log.d("EditVisitor", "(from setting)"
                + "\nwidth: " + ocrWidth
                + "\nheight: " + ocrHeight
                + "\nleft: " + ocrLeft
                + "\ntop: " + ocrTop
                + "\nright: " + ocrRight
                + "\nbottom: " + ocrBottom);
    }

    /**
     * Asks which kind of document is about to be photographed. Both document choices record idType
     * and then go through the camera permission check with request code 4, which later crops the
     * picture and runs OCR on it.
     */
    private void showIdTypeDialog(){
        final CharSequence[] options = {
                getResources().getString(R.string.txt_ic),
                getResources().getString(R.string.txt_driving_license),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_id_type));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their displayed label rather than by index, so the three
                // labels must stay distinct in every translation.
                if (options[item].equals(getResources().getString(R.string.txt_ic))) {
                    idType = "IC";
                    requestCameraPermission(4);
                } else if (options[item].equals(getResources().getString(R.string.txt_driving_license))) {
                    idType = "LICENSE";
                    requestCameraPermission(4);
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Removes both reader listeners before stopping the reader, so no status callback reaches a
     * fragment that is going away. onDestroyView does the same, so the reader is stopped on either
     * path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(myIdReader!=null){
            myIdReader.setOnMyIDEventListener((com.calsanix.reader.myid.PermissionListener) null);
            myIdReader.setOnReaderStatusListener((com.calsanix.reader.myid.ReaderStatusListener) null);
            myIdReader.stop();
        }
        Log.d("EditVisitor", "destroy");
    }

    /**
     * Mirrors onDestroy, because the reader listeners touch views and dialogs that no longer exist
     * once the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(myIdReader != null){
            myIdReader.setOnMyIDEventListener((com.calsanix.reader.myid.PermissionListener) null);
            myIdReader.setOnReaderStatusListener((com.calsanix.reader.myid.ReaderStatusListener) null);
            myIdReader.stop();
        }
        Log.d("EditVisitor", "destroy view");
    }

    /**
     * Covers the return from the app settings screen: if the user granted the camera there, the
     * camera opens with request code 1. onActivityResult runs before onResume and clears
     * mOpenSettings when it has already opened the camera, which keeps the camera from opening a
     * second time here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mOpenSettings && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            launchImageIntent(1);
        }
    }

    /**
     * Reads one card through myIdReader on a worker thread. doInBackground only fills the card
     * fields, and onPostExecute copies the non-empty ones into the form views.
     */
    public class MyIdReadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The device name is the one the reader status listener passed when it reported
                // status 8195.
                String deviceName = strings[0];
                myIdReader.connectReader(deviceName);
                // The card fields belong to the fragment. A failed read, or a card that is not an
                // ReaderInfo instance, leaves the values of an earlier read in place, and onPostExecute
                // shows them again.
                myIdCard = myIdReader.readMyIDCard();
                if(myIdCard instanceof com.calsanix.reader.myid.ReaderInfo){
                    com.calsanix.reader.myid.ReaderInfo info = (com.calsanix.reader.myid.ReaderInfo)myIdCard;
                    cardPhoto = myIdReader.readPhoto();
                    cardName = info.getName();
                    cardIdLicense = info.getAddress();
                    cardPassport = info.getBirthDate();
                    cardIdType = info.getNationality();

                }
            } catch (com.calsanix.reader.myid.ReaderException e) {
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtilities.showCommonDialog(getActivity(),
                                getResources().getString(R.string.txt_invalid_card), false);
                        myIdReader.powerOff();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            // The read can outlast the fragment; this check keeps the view writes below from
            // running against a detached fragment.
            if(!isAdded())
                return;
            // A cardIdType of L selects gender position 1 and P selects position 2. Any other
            // value leaves the gender spinner as it was.
            if(cardIdType!=null && !cardIdType.isEmpty()){
                if(cardIdType.equalsIgnoreCase("L")){
                    genderSpinner.setSelection(1);
                } else if(cardIdType.equalsIgnoreCase("P")){
                    genderSpinner.setSelection(2);
                }
            }

            if(cardName!=null&&!cardName.isEmpty()){
                nameEdit.setText(cardName);
            }
            // Whichever of the two card values is non-empty goes into the ID field, with
            // cardIdLicense winning when both are set. The ID type then switches to position 1,
            // which shows the ID layout. For example, an empty cardIdLicense and a cardPassport of
            // "X1" put "X1" in the field.
            if((cardIdLicense!=null&&!cardIdLicense.isEmpty())||(cardPassport!=null&&!cardPassport.isEmpty())){
                if(cardIdLicense==null||cardIdLicense.isEmpty()){
                    idLicenseEdit.setText(cardPassport);
                } else {
                    idLicenseEdit.setText(cardIdLicense);
                }
                idTypeSpinner.setSelection(1);
            }
            if(cardPhoto!=null){
                photoView.setImageBitmap(cardPhoto);
            }
        }
    }

    /**
     * Opens the USB reader. It takes the name of the first device in the USB device map, finds
     * that device again, and builds a CardChannel only once the system has granted permission for
     * it. With a card present and powered on, the read continues in UsbCardDataTask.
     */
    public void connectUsbReader() {
        musbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> deviceNameIterator = musbManager.getDeviceList().values().iterator();
        String reader_name = null;
        // Only the first entry of the device map is considered, so with several USB devices
        // attached the device picked depends on the map's iteration order.
        if (deviceNameIterator.hasNext()) {
            reader_name = deviceNameIterator.next().getDeviceName();
            Log.d("CardReader", "deviceName =>" + reader_name);
        }
        if (reader_name != null) {
            Iterator<UsbDevice> deviceIterator = musbManager.getDeviceList().values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                if (reader_name.equals(usbDevice.getDeviceName())) {
                    // Close the previously opened reader before opening the device again
                    if (mUsbCardReader != null) {
                        mUsbCardReader.close();
                    }
                    mUsbDevice = usbDevice;
                    // requestPermission shows the system prompt and returns at once, so on a first
                    // attempt the second check still fails and the method returns. The user has to
                    // press Read ID again after allowing access.
                    if (!musbManager.hasPermission(usbDevice)) {
                        musbManager.requestPermission(mUsbDevice, mPermissionIntent);
                    }
                    if (musbManager.hasPermission(mUsbDevice) == false) {
                        return;
                    } else {
                        mUsbCardReader = new CardChannel(musbManager, mUsbDevice);
                    }
                    break;
                }
            }
        }
        // If mUsbCardReader is still null here, the call throws a NullPointerException and the
        // catch below shows the generic failure dialog.
        try {
            mUsbCardReader.open();
            Log.d("CardReader", "open success ");
            Log.d("CardReader", "ManufacturerName: " + mUsbCardReader.getManufacturerName());
            Log.d("CardReader", "Reader: " + mUsbCardReader.getReaderName());
            Log.d("CardReader", "DK Version:" + mUsbCardReader.getDkVersion());
            byte readerVersion[] = new byte[512];
            int readerVersion_length[] = new int[1];
            mUsbCardReader.getReaderVersion(readerVersion, readerVersion_length);
            // Only the first two bytes of the 512-byte version buffer are logged, joined by a dot.
            Log.d("CardReader", "Reader Version:" + readerVersion[0] + "." + readerVersion[1]);
            // From here on, card events from the reader are delivered to readerHandler.
            mUsbCardReader.setHandler(readerHandler);
            // Status 1 leads to power-on and the data read, 2 and 3 show the messages below, and
            // any other value produces nothing visible.
            int cardStatus = mUsbCardReader.getCardStatus();
            if (cardStatus == 1) {
                if (mUsbCardReader.powerOn() == 0) {
                    Log.d("CardReader", "powerOn success !");
                    new UsbCardDataTask().execute();
                } else {
                    Log.d("CardReader", "powerOn failed !");
                }
            } else if (cardStatus == 2) {
                CommonUtilities.showCommonDialog(getActivity(), "IFD card unknown", false);
            } else if (cardStatus == 3) {
                CommonUtilities.showCommonDialog(getActivity(), "IFD card absent", false);
            }
        } catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());
            CommonUtilities.showCommonDialog(getActivity(), "Failed.Please try again.", false);
        }
    }

    /**
     * Handles reader event messages; only messages whose what is 57345 are acted on. arg1 1
     * power-cycles the card (off, then on), and the other listed values are only logged. The
     * handler binds to the looper of the thread that constructs the fragment.
     */
    private final Handler readerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 57345) {
                switch (msg.arg1) {
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        try {
                            mUsbCardReader.powerOff();
                            mUsbCardReader.powerOn();
                        } catch (DeviceException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        Log.d("CardReader", "IFD card absent");
                        break;
                    case 2:
                        Log.d("CardReader", "IFD card unknown");
                        break;
                    case 612:
                        Log.d("CardReader", "IFD IFD error");
                        break;
                }
            }
        }
    };

    /**
     * Same message handling as readerHandler, applied to mBluetoothCardReader.
     * BluetoothConnectTask registers it right after creating the reader.
     */
    private final Handler bluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 57345) {
                switch (msg.arg1) {
                    case 1:
                        Log.d("CardReader", "IFD card persent");
                        try {
                            mBluetoothCardReader.powerOff();
                            mBluetoothCardReader.powerOn();
                        } catch (DeviceException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        Log.d("CardReader", "IFD card absent");
                        break;
                    case 2:
                        Log.d("CardReader", "IFD card unknown");
                        break;
                    case 612:
                        Log.d("CardReader", "IFD IFD error");
                        break;
                }
            }
        }
    };

    /**
     * Builds the document type spinner and sets its first selection from the loaded values. A
     * non-empty idLicense wins over passport; with neither, the prompt stays selected and both
     * entry layouts are hidden. idLicense and passport must be non-null here, since equals is
     * called on them.
     */
    public void setupIdTypeSpinner() {
        idTypeOptions = new String[3];
        idTypeOptions[0] = getResources().getString(R.string.txt_select_type);
        idTypeOptions[1] = getResources().getString(R.string.txt_id_license);
        idTypeOptions[2] = getResources().getString(R.string.txt_passport);

        // Position 0 changes neither layout, so after the prompt is picked the previously shown
        // layout stays visible.
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 1) {
                    idLicenseLayout.setVisibility(View.VISIBLE);
                    passportLayout.setVisibility(View.GONE);
                } else if (i == 2) {
                    idLicenseLayout.setVisibility(View.GONE);
                    passportLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The adapter replaces the prompt row in the drop-down with a zero-height, hidden
        // TextView. Only real choices appear in the list, while the closed spinner can still show
        // the prompt.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, idTypeOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView txt = new TextView(getContext());
                    view = txt;
                    txt.setHeight(0);
                    txt.setVisibility(View.GONE);
                } else {
                    // Passing null instead of convertView keeps a recycled hidden prompt view from
                    // being reused for a real row.
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(spinnerArrayAdapter);


        // For example, an idLicense of "" and a passport of "A123" show the passport layout and
        // select position 2.
        if (!idLicense.equals("")) {
            idLicenseLayout.setVisibility(View.VISIBLE);
            passportLayout.setVisibility(View.GONE);
            idTypeSpinner.setSelection(1);
        } else if (!passport.equals("")) {
            idLicenseLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.VISIBLE);
            idTypeSpinner.setSelection(2);
        } else {
            idLicenseLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.GONE);
            idTypeSpinner.setSelection(0);
        }
    }

    /**
     * Builds the nationality list. The visitor's current nationality goes first, or "Malaysian"
     * when it is empty, followed by every nationality from the local database, each shown by its
     * value or by its key when the trimmed value is blank. Duplicates are dropped keeping the
     * first copy, so the current nationality stays at position 0 and any later copy of it is
     * removed.
     */
    public void setupNationalitySpinner() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        List<KeyValue> allRules = db.getNationalities();
        List<String> labels = new ArrayList<>();
        if (!nationality.equals("")) {
            labels.add(nationality);
        } else {
            labels.add("Malaysian");
        }

        for (KeyValue kv : allRules) {
            String name = kv.getValue();
            String id = kv.getKey();
            if (name.trim().equals("")) {
                labels.add(id);
            } else {
                labels.add(name);
            }
        }

        // Removing duplicate items from ArrayList
        for (int i = 0; i < labels.size(); i++) {
            // Removing the item at j shifts the next item into j, so j is stepped back to compare
            // that item too. For example, ["Thai", "Thai", "Thai"] with i = 0 removes index 1
            // twice and leaves ["Thai"].
            for (int j = i + 1; j < labels.size(); j++) {
                if (labels.get(i).equals(labels.get(j))) {
                    labels.remove(j);
                    j--;
                }
            }
        }

        // Uses the same hidden first row as the other spinners. Position 0, the preset
        // nationality, is selected when the adapter is set but does not appear in the drop-down
        // list.
        nationalityAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, labels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView txt = new TextView(getContext());
                    view = txt;
                    txt.setHeight(0);
                    txt.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        nationalityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        nationalitySpinner.setAdapter(nationalityAdapter);
        nationalitySpinner.setTitle(getResources().getString(R.string.txt_nationality));
    }

    /**
     * Wires the form buttons. Submit and Read ID go through handleAction inside a try, so an
     * exception there is only logged and the screen stays open.
     */
    public void setupListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty id type takes the visitor-photo branch of the dialog, which uses
                // request codes 1 and 2.
                showPhotoSourceDialog("");
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    handleAction("Submit");
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e);
                }
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                androidx.fragment.app.FragmentManager fragmentManager;
                androidx.fragment.app.FragmentTransaction fragmentTransaction;
                // The back target depends on the back stack depth. At three entries it returns to
                // a scanner when the previous screen was the QR scan; at two it clears the whole
                // stack and shows a scanner; otherwise it pops one entry.
                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                if (count == 3) {
                    if (SecurityHomeActivityBM.previousFragment.equals("ScanQRActivity")) {
                        // The scanner is chosen by API level: ScanQrCodeFragment from Android 6.0
                        // up, ScanQrFragment below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fragment = new ScanQrCodeFragment();
                        } else {
                            fragment = new ScanQrFragment();
                        }
                        fragmentManager = getActivity().getSupportFragmentManager();
                        // Pops entry 1 and every entry above it, leaving only the first entry,
                        // before the scanner is added on top.
                        popBackStackTo(1);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(VisitorCheckinFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("EditVisitor");
                        fragmentTransaction.commit();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else if (count == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fragment = new ScanQrCodeFragment();
                    } else {
                        fragment = new ScanQrFragment();
                    }
                    fragmentManager = getActivity().getSupportFragmentManager();
                    // Pops from entry 0 upward, which empties the back stack before the scanner is
                    // added.
                    popBackStackTo(0);
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(VisitorCheckinFragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("EditVisitor");
                    fragmentTransaction.commit();
                } else {
                    // Resets the marker so a later three-entry back press takes the scanner route.
                    SecurityHomeActivityBM.previousFragment = "ScanQRActivity";
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        readIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    handleAction("ReadID");
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e);
                    Log.e("EditVisitor", "Error :" + e);
                }
            }
        });

        ldLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdTypeDialog();
            }
        });
    }


    /**
     * Builds the gender spinner and selects M, F or the prompt from the loaded gender, which must
     * be non-null. Picking male or female resets the photo to the placeholder only while no real
     * photo has been set.
     */
    public void setupGenderSpinner() {
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_gender);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 1) {
                    gender = "M";
                    if (!hasSavedPhoto) {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                } else if (i == 2) {
                    gender = "F";
                    if (!hasSavedPhoto) {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, genderOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView txt = new TextView(getContext());
                    view = txt;
                    txt.setHeight(0);
                    txt.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(spinnerArrayAdapter);

        // The comparison ignores case, so "m" and "M" both select position 1. Any other value,
        // including an empty string, leaves the prompt selected.
        if (gender.equalsIgnoreCase("M")) {
            genderSpinner.setSelection(1);
        } else if (gender.equalsIgnoreCase("F")) {
            genderSpinner.setSelection(2);
        } else {
            genderSpinner.setSelection(0);
        }
    }

    /**
     * Offers camera, gallery or cancel. With "IdLicense" the choices use request codes 4 and 5, so
     * the result lands in the identity image; any other value uses 1 and 2 for the visitor photo.
     */
    private void showPhotoSourceDialog(String idType) {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.txt_take_photo));
        if (idType.equalsIgnoreCase("IdLicense")) {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        requestCameraPermission(4);
                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        requestGalleryPermission(5);
                    } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                        requestCameraPermission(1);
                    } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                        requestGalleryPermission(2);
                    } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                        dialog.dismiss();
                    }
                }

            });
        }

        builder.show();

    }


    /**
     * Pops the back stack down to and including the entry at position (flag 1 is the inclusive
     * pop). position must be below the entry count, or getBackStackEntryAt throws. The callers
     * pass 1 at three entries and 0 at two.
     */
    private void popBackStackTo(int position) {
        androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(position).getId(), 1);
        }

    }

    /**
     * Opens the camera or gallery once permission has been granted elsewhere. It repeats the
     * temp.jpg path choice from requestCameraPermission so onActivityResult finds the capture at
     * the same place.
     */
    private void launchImageIntent(int requestCode) {
        if (requestCode == 1 || requestCode == 4) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file;
            // From Android 11 the capture goes to the app's own Pictures folder; below that it
            // goes to the root of external storage. onActivityResult looks in the same place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
            } else {
                file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            }

            // The camera app writes through a content URI from the FileProvider with this
            // authority, so the authority must match the provider declared for the app.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, requestCode);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        } else if (requestCode == 2||requestCode == 5) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, requestCode);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Looks up every view, fills them from the loaded visitor values, then builds the three
     * spinners. The spinner setup reads the same fields, so this must run after onCreate. Literal
     * "null" and "-" values for the passport and pass number are shown as blank.
     */
    public void bindViews(View view) {
        readIdButton = (Button) view.findViewById(R.id.btn_read_id);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        uploadPhotoView = (ImageView) view.findViewById(R.id.img_upload_photo);
        nameEdit = (EditText) view.findViewById(R.id.edt_name);
        nationalitySpinner = (SearchableSpinner) view.findViewById(R.id.spin_nationality);
        genderSpinner = (Spinner) view.findViewById(R.id.spin_gender);
        idTypeSpinner = (Spinner) view.findViewById(R.id.spin_id_type);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile);
        idLicenseEdit = (EditText) view.findViewById(R.id.edt_id_license);
        passportEdit = (EditText) view.findViewById(R.id.edt_passport_no);
        ldLicenseButton = (ImageButton) view.findViewById(R.id.img_set_ld_license);
        idLicenseView = (ImageView) view.findViewById(R.id.img_id_license);
        countryCodePicker = (CountryCodePicker) view.findViewById(R.id.ccp);
        countryCodePicker.setTypeFace(Typeface.SERIF, Typeface.NORMAL);
        visitorPassEdit = (EditText) view.findViewById(R.id.edt_visitor_pass);
        idLicenseLayout = (LinearLayout) view.findViewById(R.id.ll_id_license);
        passportLayout = (LinearLayout) view.findViewById(R.id.ll_passport);

        // A photo URL that is the string "null" or blank keeps the gray placeholder for every
        // gender. Any other value is downloaded into photoView, and hasSavedPhoto is set so later
        // gender changes keep the downloaded photo.
        if (photoUrl.equals("null") || photoUrl.trim().equals("") || photoUrl == null) {
            if (gender.equalsIgnoreCase("M"))
                photoView.setImageResource(R.drawable.icn_user_gray);
            else if (gender.equalsIgnoreCase("F")) {
                photoView.setImageResource(R.drawable.icn_user_gray);
            } else {
                photoView.setImageResource(R.drawable.icn_user_gray);
            }


        } else {
            hasSavedPhoto = true;
            new BitmapDownloadTask(photoView).execute(photoUrl);
        }

        nameEdit.setText(visitorName);
        idLicenseEdit.setText(idLicense);

        if (passport.equalsIgnoreCase("null") || passport.equalsIgnoreCase("-")) {
            passportEdit.setText("");
        } else {
            passportEdit.setText(passport);
        }

        // The identity image follows the same rule as the photo URL: it is downloaded only when it
        // is neither "null" nor blank.
        if (!identityPhotoUrl.equals("null") && !identityPhotoUrl.trim().equals("") && identityPhotoUrl != null)
            new BitmapDownloadTask(idLicenseView).execute(identityPhotoUrl);
        // Links the picker to the mobile field before the stored number is written into that
        // field.
        countryCodePicker.registerCarrierNumberEditText(mobileEdit);

        mobileEdit.setText(mobileNumber);

        if (passNo.equalsIgnoreCase("null") || passNo.equalsIgnoreCase("-")) {
            visitorPassEdit.setText("");
        } else {
            visitorPassEdit.setText(passNo);
        }

        countryCodePicker.setFullNumber(mobileEdit.getText().toString());

        // Nationality, gender and id type setup come last, because they read the loaded fields and
        // their listeners touch the views bound above.
        setupNationalitySpinner();
        setupGenderSpinner();
        setupIdTypeSpinner();
    }

    /**
     * Loads the visitor values from the arguments, then prepares the OCR files and crop settings.
     * getArguments must be non-null. Absent keys keep the field's current value, which is null on
     * a new instance, and later equals calls need photoUrl, passport, identityPhotoUrl, passNo,
     * gender, idLicense and nationality to be present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsPrefsInstance = getActivity().getSharedPreferences(
                "permissionStatus", Context.MODE_PRIVATE);
        userSession = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = userSession.getUserDetails();
        String auth_key = user.get("token");
        String uid = user.get("userid");
        String cid = user.get("companyid");
        String condid = user.get("condoid");
        String companyName = user.get("companyname");
        Bundle visitorArguments = getArguments();
        visitorId = visitorArguments.getString("VISITOR_ID", visitorId);
        visitorName = visitorArguments.getString("VISITOR_NAME", visitorName);
        gender = visitorArguments.getString("VISITOR_GENDER", gender);
        nationality = visitorArguments.getString("VISITOR_NATIONALITY", nationality);
        mobileNumber = visitorArguments.getString("VISITOR_MOBILE", mobileNumber);
        photoUrl = visitorArguments.getString("VISITOR_PHOTO", photoUrl);
        idLicense = visitorArguments.getString("VISITOR_ID_LICENSE", idLicense);
        passport = visitorArguments.getString("VISITOR_PASSPORT", passport);
        identityPhotoUrl = visitorArguments.getString("VISITOR_IDENTITY_PHOTO", identityPhotoUrl);
        passNo = visitorArguments.getString("VISITOR_PASS_NO", passNo);
        visitorToken = visitorArguments.getString("VISITOR_TOKEN", visitorToken);
        visitPurpose = visitorArguments.getString("VISIT_PURPOSE", visitPurpose);
        checkinType = visitorArguments.getString("CHECKIN_TYPE", checkinType);
        noOfVisitor = visitorArguments.getString("NO_OF_VISITOR", noOfVisitor);
        withVehicle = visitorArguments.getString("WITHVEHICLE", withVehicle);
        vehicleType = visitorArguments.getString("VEHICLE_TYPE", vehicleType);
        vehicleNo = visitorArguments.getString("VEHICLE_NO", vehicleNo);

        // The OCR files are prepared before the crop settings are loaded, and both run on every
        // creation of the fragment.
        prepareOcrFiles();
        loadOcrSettings();
    }

    /**
     * Opens the camera with requestCode once both the camera and storage permissions are granted.
     * Otherwise it explains the request, asks for it, or sends the user to app settings, depending
     * on whether the system would show a rationale and whether the permission was requested
     * before. A grant that comes through onRequestPermissionsResult opens the camera with code 1.
     */
    public void requestCameraPermission(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        }

        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ioicommunity.provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Either missing permission sends the flow into the request branch. The capture intent
        // built above is used only when both permissions are already granted.
        if ((androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) ||
                (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED)) {
            // The system offers a rationale for a permission the user has denied without choosing
            // not to be asked again. The dialog text names the permissions that still have one.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                String toastMessage;
                // This branch is reached only when at least one of the two permissions has a
                // rationale. So no rationale for the camera means storage is the one to explain,
                // no rationale for storage means the camera is, and otherwise both are named.
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage" +
                            "</b><br/>" +
                            "This lets Maple Residences storage and access information like photos on your phone and its SD card."));
                    toastMessage = "You denied storage access";
                } else if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Maple Residences<br/>"));
                    toastMessage = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                            "This lets you use your camera inside of Maple Residences<br/><b>Storage" +
                            "</b><br/>" +
                            "This lets Maple Residences storage and access information like photos on your phone and its SD card."));
                    toastMessage = "You denied camera and storage access";
                }
                // ALLOW asks for both permissions together under code 100. The result handler for
                // that code opens the camera when every permission is granted.
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),
                                toastMessage,
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // No rationale plus an earlier request on record means the system will no longer
                // prompt, so the user is offered the app settings screen. With no record this is
                // the first request, and it goes straight to the system prompt.
                if (settingsPrefsInstance.getBoolean(
                        permissions[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Camera" +
                            "</b><br/>" +
                            "This lets you use your camera inside of Maple Residences<br/><b>Storage" +
                            "</b><br/>" +
                            "This lets Maple Residences storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Setting the flag before leaving lets onActivityResult or onResume
                            // open the camera on return if the camera permission was granted in
                            // settings.
                            mOpenSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSION_TO_APP_SETTINGS);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    "You denied camera access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // First request: the system prompt is shown directly under code 100.
                    requestPermissions(permissions, REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                }
            }


            // The record is written on every pass through the missing-permission branch. From the
            // second attempt on, a request without a rationale is therefore treated as blocked.
            SharedPreferences.Editor editor = settingsPrefsInstance.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        } else {
            // Both permissions are held, so the camera writes its picture to the temp.jpg URI
            // built above.
            startActivityForResult(intent, requestCode);
            CommonUtilities.isWebViewOpen = true;
            CommonUtilities.isMenuOpen = true;
        }


    }

    /**
     * Storage-only version of the camera helper. It opens the gallery with requestCode when
     * storage is granted; otherwise it explains the request, asks under code 102, or opens app
     * settings under code 103.
     */
    public void requestGalleryPermission(int requestCode) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);


        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage" +
                        "</b><br/>" +
                        "This lets Maple Residences storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_STORE_SETTINGS);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),
                                "You denied storage access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // As in the camera helper, the stored flag for the storage permission separates a
                // first request from one the system will no longer prompt for.
                if (settingsPrefsInstance.getBoolean(
                        permissions[1], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage" +
                            "</b><br/>" +
                            "This lets Maple Residences storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 103 is the value onActivityResult checks to open the gallery
                            // with code 2 once storage has been granted in settings.
                            startActivityForResult(intent, PERMISSION_CAMERA_SETTINGS);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(),
                                    "You denied storage access",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_STORE_SETTINGS);
                }
            }

            // Recorded on every pass through the denied branch, as in the camera helper.
            SharedPreferences.Editor editor = settingsPrefsInstance.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        } else {
            startActivityForResult(pickPhoto, requestCode);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Inflates the form, starts the saved reader when one is configured, and then binds views and
     * listeners. Reader setup errors are caught and only printed, so the form is still built
     * without a reader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_visitor, container, false);
        try {
            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            settingPrefs = getActivity().getSharedPreferences("SettingPrefs", 0);
            SharedPreferences.Editor prefsEditor = settingPrefs.edit();
            // saveReader must be true before any reader is started here.
            Boolean hasReader = settingPrefs.getBoolean("saveReader", false);
            Log.d("EditVisitor", "usb here");
            if (hasReader) {
                int readerIndex = settingPrefs.getInt("readerType", 0);
                // readerType is stored one-based. After subtracting one, 0 selects the myIdReader
                // path, 1 the USB CardChannel and 2 Bluetooth, the same mapping handleAction uses.
                // Only index 0 is started here; the others wait for the Read ID button.
                int getSavedReader = readerIndex - 1;
                Log.d("EditVisitor", "getSavedReader :" + getSavedReader);
                if (getSavedReader == 0) {
                    UsbDevice device = null;

                    myIdReader = new MyID();
                    Log.d("EditVisitor", "reader here");
                    if (!deviceList.isEmpty()) {
                        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
                        // The loop leaves device on the last entry of the map, and permission is
                        // requested for that device.
                        while (deviceIterator.hasNext()) {
                            device = deviceIterator.next();
                        }
                        if (device != null) {
                            Log.d("EditVisitor", "request permission");
                            usbManager.requestPermission(device,
                                    PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0));
                        }
                    }
                    // initReader runs whether or not a USB device was found.
                    initReader();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views are bound after the reader setup, so a caught reader failure still leaves a
        // working form.
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Shows a non-cancelable prompt asking for the reader ("READER") or a card ("CARD"); any other
     * value leaves the layout's default text. The dialog is stored in the shared field so the
     * status listener can close it when a card arrives.
     */
    private void showReaderDialog(final String readerType) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(promptView);
        alertDialog.setCancelable(false);
        LinearLayout mainLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);

        Button okButton = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imgView = (ImageView) promptView.findViewById(R.id.img_icon);
        try {
            imgView.setImageResource(R.drawable.icn_dashboard_ineighbour);
            if (readerType.equals("READER")) {
                textView.setText(getResources().getString(R.string.txt_insert_reader));
            } else if (readerType.equals("CARD")) {
                textView.setText(getResources().getString(R.string.txt_insert_card));
            }
        } catch (Exception e) {
            Log.e("EditVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        // The transparent window background lets the custom layout draw its own frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Registers the status and permission listeners on myIdReader and starts it. Status 8195
     * starts a MyIdReadTask with the reported device name; 8193 and 8194 send a broadcast and show
     * the reader or card prompt. handleAction calls this again on Read ID, which registers fresh
     * listeners and starts the reader again.
     */
    public void initReader() {
        myIdReader.setOnReaderStatusListener(new com.calsanix.reader.myid.ReaderStatusListener() {

            @Override
            public void onStatusChanged(String s, short status) {
                // Any open prompt is closed before the read starts, so it is gone before
                // MyIdReadTask shows its progress dialog.
                if(status == 8195){
                    Log.d("EditVisitor", "inserted");
                    if(dialog != null){
                        if(dialog.isShowing())
                            dialog.dismiss();
                    }
                    new MyIdReadTask().execute(s);
                } else if(status == 8193){
                    Log.d("EditVisitor", "no reader");
                    Intent broadcastIntent = new Intent("com.ixririx.ioicommunity.fragment.Security");
                    getActivity().sendBroadcast(broadcastIntent);
                    if(dialog != null){
                        if(dialog.isShowing())
                            dialog.dismiss();
                    }
                    showReaderDialog("READER");
                } else if(status == 8194){
                    Log.d("EditVisitor", "no card");
                    Intent broadcastIntent = new Intent("com.ixririx.ioicommunity.fragment.Security");
                    getActivity().sendBroadcast(broadcastIntent);
                    showReaderDialog("CARD");
                }
            }
        });

        // When the reader reports that it needs USB access, permission is requested for that
        // device with the same broadcast action onCreateView uses.
        myIdReader.setOnMyIDEventListener(new com.calsanix.reader.myid.PermissionListener() {
            @Override
            public void onPermissionRequired(UsbDevice usbDevice) {
                UsbManager mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                mUsbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0));
            }
        });

        Log.d("EditVisitor", "end");
        try {
            Log.d("EditVisitor", "start init");
            // A start failure is printed and otherwise ignored, leaving the listeners registered.
            myIdReader.start(getActivity(), true);
            Log.d("EditVisitor", "end init");
        } catch (com.calsanix.reader.myid.ReaderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a raw resource into the Tess folders in 1 KB chunks. Errors are only printed, and the
     * method then returns normally.
     */
    private void copyRawToFile(int resId, String filename){
        String path;
        // Routing is by name: "eng.traineddata" contains "data" and goes to tessdata, while
        // "ocr.jpg" does not and goes to imgs.
        if(filename.contains("data")){
            path = Environment.getExternalStorageDirectory() + "/Tess/tessdata/" + filename;
        } else {
            path = Environment.getExternalStorageDirectory() + "/Tess/imgs/" + filename;
        }
        try {
            InputStream inputStream = getResources().openRawResource(resId);

            OutputStream out = new FileOutputStream(path);
            byte buf[]  = new byte[1024];
            int len;
            try {
                // read returns -1 at the end of the stream, which ends the loop. The finally block
                // closes both streams even when a write fails.
                while((len=inputStream.read(buf))>0)
                    out.write(buf,0,len);
            } finally {
                inputStream.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the two form actions. "Submit" validates the form, gathers every value and opens
     * EditVisitorFragment; "ReadID" starts the card reader configured in SettingPrefs. Both are
     * plain string comparisons, so any other value does nothing.
     */
    public void handleAction(String action) {
        if (action.equals("Submit")) {
            View focusView = null;
            int genderError = 0;
            int nameError = 0;
            int idLicenseError = 0;
            mobileNumber = mobileEdit.getText().toString();

            // A non-empty number gets the picker's code with a plus sign in front, and +60 is used
            // if the picker throws. For example, code +60 and input "123456789" give
            // "+60123456789". An empty field stays empty.
            if (!TextUtils.isEmpty(mobileNumber)) {
                try {
                    mobileNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + mobileNumber;
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e.getMessage());
                    mobileNumber = "+60" + mobileNumber;
                }
            }


            // Only the number matching the chosen type is kept and the other is blanked, so the
            // next screen receives one document number. Position 0 marks an error instead.
            if (idTypeSpinner.getSelectedItemPosition() == 0) {
                idLicenseError = 1;
                focusView = idTypeSpinner;
            } else if (idTypeSpinner.getSelectedItemPosition() == 1) {
                idLicense = idLicenseEdit.getText().toString();
                passport = "";
            } else if (idTypeSpinner.getSelectedItemPosition() == 2) {
                passport = passportEdit.getText().toString();
                idLicense = "";
            }


            // focusView ends on the last failing field in the order id type, gender, name, so an
            // empty name takes focus over the spinners.
            if (genderSpinner.getSelectedItemPosition() == 0) {
                genderError = 1;
                focusView = genderSpinner;
            }

            nationality = nationalitySpinner.getSelectedItem().toString();

            visitorName = nameEdit.getText().toString();
            if (TextUtils.isEmpty(visitorName)) {
                nameError = 1;
                nameEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                focusView = nameEdit;
            }

            passNo = visitorPassEdit.getText().toString();
            //Chosen Photo
            if (photoView.getDrawable() != null &&
                    photoView.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.icn_user_gray).getConstantState() &&
                    photoView.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.icn_user_gray).getConstantState()) {
                // The photo counts as chosen only when its drawable's constant state differs from
                // the gray placeholder's. A drawable loaded from the same resource shares that
                // state, so the placeholder is recognised and no bitmap is taken. A chosen
                // drawable must be a BitmapDrawable, as set by setImageBitmap, or the cast throws.
                Log.d("Robin", "Chosen Photo");
                photoBitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
            } else {
                Log.d("Robin", "No Photo");
            }

            //Chosen Identity Photo
            if (idLicenseView.getDrawable() != null) {
                Log.d("Robin", "Chosen Identity Photo");
                // Any drawable in the identity view is taken, and it must be a BitmapDrawable for
                // the cast to succeed.
                identityBitmap = ((BitmapDrawable) idLicenseView.getDrawable()).getBitmap();
            } else {
                Log.d("Robin", "No Identity Photo");
            }
            // With no error the values go to EditVisitorFragment under the same key names that
            // onCreate reads from its own arguments, with the two bitmaps stored as parcelables.
            if (nameError == 0 && genderError == 0 && idLicenseError == 0) {
                try {
                    Fragment fragment = new EditVisitorFragment();
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle visitorBundle = new Bundle();
                    visitorBundle.putString("VISITOR_ID", visitorId);
                    visitorBundle.putString("VISITOR_NAME", visitorName);
                    visitorBundle.putString("VISITOR_GENDER", gender);
                    visitorBundle.putString("VISITOR_NATIONALITY", nationality);
                    visitorBundle.putString("VISITOR_MOBILE", mobileNumber);
                    visitorBundle.putParcelable("VISITOR_PHOTO", photoBitmap);
                    visitorBundle.putString("VISITOR_ID_LICENSE", idLicense);
                    visitorBundle.putString("VISITOR_PASSPORT", passport);
                    visitorBundle.putParcelable("VISITOR_IDENTITY_PHOTO", identityBitmap);
                    visitorBundle.putString("VISITOR_PASS_NO", passNo);
                    visitorBundle.putString("VISITOR_TOKEN", visitorToken);
                    visitorBundle.putString("VISIT_PURPOSE", visitPurpose);
                    visitorBundle.putString("CHECKIN_TYPE", checkinType);
                    visitorBundle.putString("NO_OF_VISITOR", noOfVisitor);
                    visitorBundle.putString("WITHVEHICLE", withVehicle);
                    visitorBundle.putString("VEHICLE_TYPE", vehicleType);
                    visitorBundle.putString("VEHICLE_NO", vehicleNo);

                    fragment.setArguments(visitorBundle);
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The new screen is added and this one hidden rather than replaced. This
                    // fragment and its entered values stay alive underneath and are shown again
                    // when the transaction is popped.
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.hide(VisitorCheckinFragment.this);
                    fragmentTransaction.addToBackStack("EditVisitor");
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    Log.e("EditVisitor", "Error :" + e.getMessage());
                }

            } else {
                // For example, an empty name and an unset gender leave focusView on the name
                // field. The field gets focus here, then the gender check below calls
                // requestFocusFromTouch on that same field and shows the toast.
                if (nameError != 0) {
                    focusView.requestFocus();
                }

                if (genderError != 0 || idLicenseError != 0) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                }
            }

        }

        // The saved reader choice is read on each press, so a change in settings takes effect
        // without recreating the fragment.
        if (action.equals("ReadID")) {
            try {
                HashMap<String, UsbDevice> deviceList;
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                deviceList = manager.getDeviceList();

                settingPrefs = getActivity().getSharedPreferences("SettingPrefs", 0);
                SharedPreferences.Editor prefsEditor = settingPrefs.edit();

                Boolean hasReader = settingPrefs.getBoolean("saveReader", false);
                if (hasReader) {
                    int readerIndex = settingPrefs.getInt("readerType", 0);

                    int getSavedReader = readerIndex - 1;
                    Log.d("EditVisitor", "getSavedReader :" + getSavedReader);

                    // For index 0 the reader is set up again either way. With no USB device
                    // attached, the insert-reader message is shown as well.
                    if (getSavedReader == 0) {
                        if (!deviceList.isEmpty()) {
                            initReader();
                        } else {
                            initReader();
                            CommonUtilities.showCommonDialog(getActivity(),
                                    getResources().getString(R.string.txt_insert_reader), false);
                        }
                    } else if (getSavedReader == 1) {
                        // The USB path needs an attached device; connectUsbReader then picks the
                        // first one in the map.
                        if (!deviceList.isEmpty()) {
                            connectUsbReader();
                        } else {
                            CommonUtilities.showCommonDialog(getActivity(),
                                    getResources().getString(R.string.txt_insert_reader), false);
                        }
                    } else if (getSavedReader == 2) {
                        // The Bluetooth path needs an adapter that is switched on. Pairing lookup
                        // and connection happen in BluetoothConnectTask.
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter == null) {
                            CommonUtilities.showCommonDialog(getActivity(),
                                    getResources().getString(R.string.txt_no_support_bluetooth), false);
                        } else {
                            if (defaultAdapter.isEnabled()) {
                                new BluetoothConnectTask().execute();
                            } else {
                                CommonUtilities.showCommonDialog(getActivity(),
                                        getResources().getString(R.string.txt_connect_reader), false);
                            }
                        }
                    }
                } else {
                    CommonUtilities.showCommonDialog(getActivity(),
                            getResources().getString(R.string.txt_select_reader), false);
                }

            } catch (Exception e) {
                Log.e("EditVisitor", "Error on Reader :" + e.getMessage());
            }
        }
    }

    /**
     * Connects to a paired card reader over Bluetooth on a worker thread, then checks the card on
     * the main thread and starts BluetoothCardDataTask. It waits five seconds first, then takes
     * the bonded devices whose names contain "FT" and opens an insecure RFCOMM socket with the SPP
     * UUID.
     */
    private class BluetoothConnectTask extends AsyncTask<Void, Void, Void> {
        boolean deviceAvailable = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The five-second sleep runs before anything else, while the progress dialog from
                // onPreExecute is showing.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }

            mPairedDevices = new ArrayList<BluetoothDevice>();
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                Log.d("CardReader", "Paired => " + pairedDevices.size());
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();
                    if (null != deviceName) {
                        // indexOf returns -1 when the name does not contain "FT", so only matching
                        // names are kept. mBluetoothDevice is set to the first match in the list.
                        if (-1 != deviceName.indexOf("FT")) {
                            mPairedDevices.add(device);
                            mBluetoothDevice = mPairedDevices.get(0);
                            Log.d("CardReader", mBluetoothDevice.getAddress() + "  " + mBluetoothDevice.getName());
                            try {
                                // The socket, its streams and the reader object are stored in
                                // fields so onPostExecute and BluetoothCloseTask can use them
                                // after this thread returns.
                                mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                                mBluetoothSocket.connect();
                                mInputStream = mBluetoothSocket.getInputStream();
                                mOutputStream = mBluetoothSocket.getOutputStream();
                                mBluetoothCardReader = new BluetoothCardReader(mInputStream, mOutputStream);
                                Log.d("CardReader", "create socket ok");
                                Log.d("CardReader", "Version:" + mBluetoothCardReader.getVersion());
                                mBluetoothCardReader.setHandler(bluetoothHandler);
                            } catch (IOException e1) {
                                Log.d("CardReader", "create socket error");
                            } catch (DeviceException bluetoothError) {
                                Log.d("CardReader", "Error : " + bluetoothError.toString());
                            }
                        }
                    }
                }
                // deviceAvailable reflects only that the bonded set is non-empty. Whether a
                // matching reader was connected is checked through the socket in onPostExecute.
                deviceAvailable = true;
            } else {
                Log.d("CardReader", "No devices.");
                deviceAvailable = false;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            if (deviceAvailable) {
                if (mBluetoothSocket.isConnected()) {
                    try {
                        int cardStatus = mBluetoothCardReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : " + cardStatus);
                        // Status 1 powers the card on and starts the data read; 2, 3 and 612 each
                        // get their own message, and any other value shows a generic retry
                        // message.
                        if (cardStatus == 1) {
                            if (mBluetoothCardReader.powerOn() == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new BluetoothCardDataTask().execute();
                            } else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        } else if (cardStatus == 2) {
                            CommonUtilities.showCommonDialog(getActivity(), "IFD card unknown", false);
                        } else if (cardStatus == 3) {
                            CommonUtilities.showCommonDialog(getActivity(), "IFD card absent", false);
                        } else if (cardStatus == 612) {
                            CommonUtilities.showCommonDialog(getActivity(), "IFD COMMUNICATION ERROR", false);
                        } else {
                            CommonUtilities.showCommonDialog(getActivity(), "Reader Error. Please try again.", false);
                        }
                    } catch (DeviceException e) {
                        Log.d("CardReader", "Error : " + e.toString());
                    }
                } else {
                    CommonUtilities.showCommonDialog(getActivity(), "Please power on the reader and try again.", false);
                }

                // AsyncTask.execute runs tasks one after another on a single background executor,
                // so this close task runs only after a BluetoothCardDataTask started above has
                // finished its reads.
                if (mBluetoothCardReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new BluetoothCloseTask().execute();
                }
            } else {

                CommonUtilities.showCommonDialog(getActivity(), "No device found.", false);
            }
        }
    }

    /**
     * Powers the card off and closes the reader and socket on a worker thread, then clears the
     * socket field. An error at any step skips the steps after it.
     */
    private class BluetoothCloseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mBluetoothCardReader.powerOff();
                mBluetoothCardReader.close();
                mBluetoothSocket.close();
                mBluetoothSocket = null;
                Log.d("CardReader", "Reader Off ");
            } catch (DeviceException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Shows a non-cancelable dialog with no buttons while a captured document is recognised.
     * Nothing inside it can close it; OcrTask closes it by calling dismissDialog through the
     * shared field.
     */
    private void showCaptureDialog(){
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common_no_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(promptView);
        alertDialog.setCancelable(false);
        LinearLayout mainLayout = (LinearLayout) promptView.findViewById(R.id.layout_root);

        TextView textView = (TextView) promptView.findViewById(R.id.tv_msg);
        try {
            textView.setText(getResources().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e("EditVisitor", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


    }

    /**
     * OCR
     */
    private Bitmap cropBitmap(Bitmap originalBitmap) {
        // Maps the stored crop rectangle onto the photo by scaling the reference frame to the
        // bitmap's size, then copies that region into a new bitmap of exactly its size.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        double ratioX;
        double ratioY;
        int left, top, right, bottom;

        // Images taller than they are wide use the rectangle as stored. For example, a 1200 by
        // 1600 bitmap with ocrWidth 600 and ocrHeight 800 gives both ratios 2.0, so ocrLeft 50
        // becomes left 100. Square images fall to the other branch, because the condition excludes
        // equal width and height.
        if (width <= height && width != height) {
            ratioX = (double) width / ocrWidth;
            ratioY = (double) height / ocrHeight;
            Log.d("EditVisitor", "(crop ratio) x: " + ratioX + "; y: " + ratioY);
            left = (int) (ratioX * ocrLeft);
            top = (int) (ratioY * ocrTop);
            right = (int) (ratioX * ocrRight);
            bottom = (int) (ratioY * ocrBottom);
        } else {
            // Landscape image: the crop settings are rotated
            ratioX = (double) width / ocrHeight;
            ratioY = (double) height / ocrWidth;
            Log.d("EditVisitor", "(crop ratio) x: " + ratioX + "; y: " + ratioY);
            // Stored top and bottom become left and right, and stored right and left, measured
            // from the far edge of ocrWidth, become top and bottom. For example, 1600 by 1200 with
            // ocrWidth 600, ocrHeight 800, ocrLeft 50, ocrTop 100, ocrRight 550 and ocrBottom 700
            // gives ratios 2.0 and left 200, top 100, right 1400, bottom 1100.
            left = (int) (ratioX * ocrTop);
            top = (int) (ratioY * (ocrWidth - ocrRight));
            right = (int) (ratioX * ocrBottom);
            bottom = (int) (ratioY * (ocrWidth - ocrLeft));
        }

        Log.d("EditVisitor", "width: " + originalBitmap.getWidth()
                + "\nheight: " + originalBitmap.getHeight()
                + "\nleft: " + left
                + "\ntop: " + top
                + "\nright: " + right
                + "\nbottom: " + bottom);

        // The output size equals the source rectangle's size, 1200 by 1000 in the example above.
        // createBitmap throws when either size is zero or negative, and onActivityResult's catch
        // absorbs that.
        int desRight = (int) (right - left);
        int desBottom = (int) (bottom - top);

        Bitmap resultBitmap = Bitmap.createBitmap(
                desRight,
                desBottom,
                originalBitmap.getConfig());

        Canvas canvas = new Canvas(resultBitmap);

        Log.d("EditVisitor", "dest right: " + desRight + "; dest bottom: " + desBottom);
        // Drawing the source rectangle onto a destination of the same size copies the pixels
        // without scaling.
        canvas.drawBitmap(originalBitmap, new Rect(left, top, right, bottom), new Rect(0, 0, desRight, desBottom), null);
        return resultBitmap;
    }

    /**
     * Runs the recognizer on the document image and stores the recognised name and ID number in
     * ocrName and ocrIdNumber for OcrTask. The recognizer writes its results into the ImageOptions
     * object it is given, which is opt2 here.
     */
    private OcrResult runOcr(Bitmap bitmap, ImageOptions opt, boolean withCrop, int ocrMode) {
        ImageOptions opt1 = new ImageOptions();
        ImageOptions opt2 = new ImageOptions();

        OcrResult result = new PassportOcrActivity().recognize(bitmap, opt2, withCrop, ocrMode);
        Log.d("EditVisitor", "OCR status: " + result.status);
        opt1.name = opt2.name;
        opt1.idNumber = opt2.idNumber;
        opt1.address = opt2.address;
        opt1.birthDate = opt2.birthDate;
        opt1.gender = opt2.gender;
        ocrName = opt2.name;
        ocrIdNumber = opt2.idNumber;
        Log.d("EditVisitor", "name: " + ocrName + "; ic: " + ocrIdNumber);

        return result;
    }

    /**
     * Handles returns from app settings first, then image results by request code. Codes 1 and 4
     * load the camera capture from temp.jpg, 2 and 5 load a gallery image, and 3 carries name and
     * ID extras. Images are scaled to the image view dimensions before display.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Activity activity = getActivity();

        // The settings screen does not return RESULT_OK, so any other result code is treated as a
        // return from it, and the permission is then checked directly.
        if (requestCode == PERMISSION_TO_APP_SETTINGS && resultCode != activity.RESULT_OK) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                    permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                mOpenSettings = false;
                launchImageIntent(1);
            }
        } else if (requestCode == PERMISSION_CAMERA_SETTINGS && resultCode != activity.RESULT_OK) {
            // Returning from the storage settings with storage granted opens the gallery for the
            // visitor photo.
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    getActivity(),
                    permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                launchImageIntent(2);
            }
        }
        File image;
        // Only successful results are handled from here, so a cancelled camera or gallery leaves
        // the views untouched.
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 4) {
                File tempImage;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    tempImage = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                } else {
                    tempImage = new File(Environment.getExternalStorageDirectory().toString());
                }

                // The listing finds temp.jpg by name. If it is absent, tempImage keeps pointing at
                // the folder and no bitmap can be decoded from it.
                for (File temp : tempImage.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        tempImage = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(tempImage.getAbsolutePath(), opts);
                    // For a document capture the crop is taken from the full-size decoded bitmap
                    // before rotation, because the crop rectangle is mapped to that bitmap's own
                    // width and height. The cropped part is then rotated using the same file path
                    // as the full image.
                    if (requestCode == 4) {
                        Bitmap bitmap1 = cropBitmap(bitmap);
                        croppedBitmap = ImageUtils.rotateImageIfRequired(tempImage.getAbsolutePath(), bitmap1);
                    }
                    Bitmap newBitmap = ImageUtils.rotateImageIfRequired(tempImage.getAbsolutePath(), bitmap);


                    // Both photo views get a bitmap scaled to the imgview_img_width by
                    // imgview_img_height dimensions, regardless of the source aspect ratio.
                    Bitmap resizeBitmap = Bitmap.createScaledBitmap(newBitmap, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                    if (requestCode == 4) {
                        idLicenseView.setImageBitmap(resizeBitmap);
                        // The capture dialog stays up until OcrTask.onPostExecute calls
                        // dismissDialog.
                        showCaptureDialog();
                        // A 10 ms CountDownTimer created on the main thread finishes on that
                        // thread shortly afterwards, so the capture dialog appears before the OCR
                        // work starts.
                        CountDownTimer ctd = new CountDownTimer(10, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                Log.d("EditVisitor", "selected id  type: " + idType);
                                // The id type listener is set again before position 1 is selected,
                                // so the selection shows the ID layout and hides the passport
                                // layout.
                                idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        if (i == 1) {
                                            idLicenseLayout.setVisibility(View.VISIBLE);
                                            passportLayout.setVisibility(View.GONE);
                                        } else if (i == 2) {
                                            idLicenseLayout.setVisibility(View.GONE);
                                            passportLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                                // idType from showIdTypeDialog picks the recognizer mode: "IC"
                                // uses modeOne and "LICENSE" uses modeTwo. Both select the ID
                                // entry type.
                                if (idType.equals("IC")) {
                                    idTypeSpinner.setSelection(1);
                                    new OcrTask(croppedBitmap, cropMode, CommonUtilities.modeOne).execute();
                                } else if (idType.equals("LICENSE")) {
                                    idTypeSpinner.setSelection(1);
                                    new OcrTask(croppedBitmap, cropMode, CommonUtilities.modeTwo).execute();
                                }
                            }
                        }.start();
                    } else {
                        photoView.setImageBitmap(resizeBitmap);
                    }
                    // The scaled image is also saved as a JPEG at quality 85 under the default
                    // folder named here, with a millisecond timestamp as its name, after the temp
                    // capture is deleted. The folder is not created here; if it is missing, the
                    // write fails and the error is only printed.
                    String storage = Environment.getExternalStorageDirectory() + File.separator + "ioicommunity" + File.separator + "default";

                    tempImage.delete();
                    String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    image = new File(storage, fileName);
                    OutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(image);
                        resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else if (requestCode == 2||requestCode == 5) {
                // The gallery result is resolved to a file path through the media store's DATA
                // column and decoded from that path. The cursor must return a row.
                Uri selectedImage = imageReturnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap sourceFile = BitmapFactory.decodeFile(picturePath);
                Bitmap resizeBitmap = Bitmap.createScaledBitmap(sourceFile, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                Log.w("EditVisitor", "" + picturePath);
                // Code 5 fills the identity image and code 2 the visitor photo, matching
                // showPhotoSourceDialog.
                if (requestCode == 5) {
                    idLicenseView.setImageBitmap(resizeBitmap);
                } else {
                    photoView.setImageBitmap(resizeBitmap);
                }
            } else if (requestCode == 3) {
                // Code 3 results carry a name, a gender and two ID number extras. The gender and
                // nric extras must be present, since equals is called on them.
                if (imageReturnedIntent != null) {
                    String name = imageReturnedIntent.getStringExtra("name");
                    String gender = imageReturnedIntent.getStringExtra("visitor_gender");
                    String mrzIdLicense = imageReturnedIntent.getStringExtra("nric");
                    String ocrIdLicense = imageReturnedIntent.getStringExtra("oldIC");
                    if (gender.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(0);
                    } else if (gender.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(1);
                    }
                    nameEdit.setText(name);

                    // The nric extra is preferred; an empty one falls back to the oldIC extra.
                    if (mrzIdLicense.equals("")) {
                        idLicenseEdit.setText(ocrIdLicense);

                    } else {
                        idLicenseEdit.setText(mrzIdLicense);
                    }

                }
            }
            // Set for every successful result, including code 3, so later gender changes no longer
            // reset photoView.
            hasSavedPhoto = true;

        }

    }

    /**
     * Code 100 covers the camera and storage pair, and code 102 covers storage alone. A full grant
     * opens the camera (code 1) or the gallery (code 2). Otherwise a rationale dialog is shown
     * when the system allows one, or a toast says permission could not be obtained.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requestedPermissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_RECEIVE_SMS) {
            // allGranted becomes true only when every entry is granted. For example, [GRANTED,
            // DENIED] stops at the second entry with false, and an empty array from a cancelled
            // request stays false.
            boolean allGranted = false;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
                allGranted = true;
            }
            if (allGranted) {
                launchImageIntent(1);
                return;
            }
            // The camera is explained first. Its ALLOW asks for the camera alone under code 100,
            // so granting it opens the camera even if storage is still denied.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets you use your camera inside of Maple Residences");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQUEST_CODE_PERMISSION_RECEIVE_SMS);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),
                                "You denied camera access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
                return;
            }
            // Storage is explained only when the camera has no rationale to show. Its ALLOW asks
            // under code 102, and a grant there opens the gallery rather than the camera.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets Maple Residences store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_STORE_SETTINGS);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),
                                "You denied storage access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
                return;
            }
            Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first result is read, since every request under this code asks for the storage
        // permission alone.
        if (requestCode == PERMISSION_STORE_SETTINGS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImageIntent(2);
            } else if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets Maple Residences store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_STORE_SETTINGS);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(),
                                "You denied storage access",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the document type, two ID numbers, the name and the photo from the card in the USB
     * reader. Each value is fetched by a short group of commands sent through transmit in order,
     * and only the response to the last command of a group is decoded. Errors in any step are
     * swallowed, so a failed value keeps its earlier content, which is null at first.
     */
    public class UsbCardDataTask extends AsyncTask<String, Context, Void> {
        /**
         * Hex command prefixes. Each group below appends a field-specific suffix, and
         * hexStringToBytes turns the whole string into the bytes sent.
         */
        String cmdHeaderA = "00A404000AA0000000744A504E0010";
        String cmdHeaderB = "C832000005080000";
        String cmdHeaderC = "CC0000000801000100";
        String cmdHeaderD = "CC060000";
        String docType;
        String name;
        String idNumber;
        String altIdNumber;
        byte commandBytes[];
        /**
         * One 1024-byte buffer is reused for every response. responseInfo[0] receives the response
         * length, which limits how much of the buffer is converted to hex.
         */
        byte responseBuffer[] = new byte[1024];
        int responseInfo[] = new int[2];
        Bitmap photo = null;

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The first group includes cmdHeaderA, and its last response, read as ASCII, becomes
            // docType.
            String command[] = new String[]{cmdHeaderA, cmdHeaderB + "0100", cmdHeaderC + "1E010100", cmdHeaderD + "01"};
            for (int i = 0; i < command.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command[i]);
                try {
                    int state = mUsbCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        // The earlier commands in a group are sent but their responses are not
                        // read; the next transmit overwrites the buffer.
                        if (i == command.length - 1) {
                            docType = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                        }
                    }
                } catch (Exception e) {

                }
            }
            String command1[] = new String[]{cmdHeaderB + "0D00", cmdHeaderC + "11010D00", cmdHeaderD + "0D"};
            for (int i = 0; i < command1.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command1[i]);
                try {
                    int state = mUsbCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command1.length - 1) {
                            idNumber = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                        }
                    }
                } catch (Exception e) {

                }
            }

            String command2[] = new String[]{cmdHeaderB + "0800", cmdHeaderC + "1F010800", cmdHeaderD + "08"};
            for (int i = 0; i < command2.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command2[i]);
                try {
                    int state = mUsbCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command2.length - 1) {
                            altIdNumber = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                        }
                    }
                } catch (Exception e) {

                }
            }
            String command3[] = new String[]{cmdHeaderB + "2800", cmdHeaderC + "E9002800", cmdHeaderD + "28"};
            for (int i = 0; i < command3.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command3[i]);
                try {
                    int state = mUsbCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command3.length - 1) {
                            // Tabs and newlines are stripped, so the name arrives as one line of
                            // text.
                            String temp = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                            temp = temp.replaceAll("\t", "");
                            name = temp.replaceAll("\n", "");
                        }
                    }
                } catch (Exception e) {

                }
            }
            // The photo is gathered as one hex string across all chunks and decoded once at the
            // end.
            String hexCode = "";

            int fileOffset = 0x0003;
            boolean isContinue = true;
            String fileLen = "";

            // Read the photo file in chunks of 0xFF bytes up to offset 5100
            while (isContinue) {
                // Builds the offset bytes low byte first. For example, offset 3 is hex "3", padded
                // to "03" plus "00", giving "0300"; offset 258 is hex "102", split into "02" and
                // "01", giving "0201".
                StringBuilder s = new StringBuilder();
                s.append(Integer.toHexString(fileOffset));
                if (s.length() < 2 && s.length() > 0) {
                    s.insert(0, '0');
                    fileLen = s.append(" 00").toString();
                } else {
                    String firstByte = s.substring(1, 3);
                    String secondByte = "0" + s.substring(0, 1);
                    fileLen = firstByte + " " + secondByte;
                }
                fileLen = fileLen.replace(" ", "");
                String photoCommand[] = new String[]{cmdHeaderB + "FF00", "CC0000000802000100" + fileLen + "FF00", cmdHeaderD + "FF"};
                for (int i = 0; i < photoCommand.length; i++) {
                    commandBytes = CommonUtilities.hexStringToBytes(photoCommand[i]);
                    try {
                        int state = mUsbCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                        if (state == 0) {
                            if (i == photoCommand.length - 1) {
                                String byteRes = CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0]);
                                // The last four hex characters, two bytes, of each chunk's
                                // response are dropped before the chunk is appended.
                                hexCode += byteRes.substring(0, byteRes.length() - 4);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                // Offsets run 3, 258, 513 and so on. After the read at 4848 the offset becomes
                // 5103, which is above 5100, so twenty chunks are read in all.
                fileOffset += 0xFF;
                if (fileOffset > 5100) {
                    isContinue = false;
                    fileOffset += 5100 - fileOffset;
                }
            }

            try {
                // Hex decoding gives the raw image bytes. Encoding them to Base64 and decoding
                // again returns the same bytes, which BitmapFactory decodes before the result is
                // scaled to the photo view size. Malformed hex is printed and leaves photo null.
                byte[] bytes = org.apache.commons.codec.binary.Hex.decodeHex(hexCode.toCharArray());
                String s2 = new String(org.apache.commons.codec.binary.Base64.encodeBase64(bytes), "UTF-8");
                byte[] decodedBytes = org.apache.commons.codec.binary.Base64.decodeBase64(s2.getBytes("UTF-8"));

                photo = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                photo = Bitmap.createScaledBitmap(photo, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

            } catch (org.apache.commons.codec.DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog is closed before the form is written. A docType of L selects
            // gender position 0, the prompt, and P selects position 1.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (docType.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(0);
            } else if (docType.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(1);
            }

            nameEdit.setText(name);
            // The ID field prefers idNumber, from the 0D00 group, and uses altIdNumber from the
            // 0800 group only when idNumber is empty.
            if (idNumber.equals("")) {
                idLicenseEdit.setText(altIdNumber);
            } else {
                idLicenseEdit.setText(idNumber);
            }
            photoView.setImageBitmap(photo);
            // The upload hint is hidden once a card photo has been placed.
            uploadPhotoView.setVisibility(View.GONE);

        }
    }

    /**
     * Runs recognition on a captured document and writes the name and ID number into the form. The
     * capture dialog closes when it finishes.
     */
    private class OcrTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        boolean cropMode;
        int ocrMode;

        OcrTask(Bitmap bm, boolean withCrop, int mode) {
            bitmap = bm;
            cropMode = withCrop;
            ocrMode = mode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Recognition is posted to the main thread, and doInBackground returns at once. The
            // main thread handles queued work in order, so runOcr completes before onPostExecute,
            // which is queued after it, reads ocrName and ocrIdNumber.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOcr(bitmap, options, cropMode, ocrMode);
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dismissDialog();

            // Dots, backslashes and slashes are removed from the recognised name, so "A.B/C"
            // becomes "ABC". An empty or absent result puts "-" in the field.
            if (ocrName != null && !ocrName.isEmpty()) {
                nameEdit.setText(ocrName.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameEdit.setText("-");
            }
            // Spaces are removed from the ID number, so "12 34" becomes "1234". An empty result
            // also shows "-".
            if (ocrIdNumber != null && !ocrIdNumber.isEmpty()) {
                idLicenseEdit.setText(ocrIdNumber.replace(" ", ""));
            } else {
                idLicenseEdit.setText("-");
            }
        }
    }

    /**
     * Bluetooth counterpart of UsbCardDataTask. The same command groups go through
     * mBluetoothCardReader, with the name read second and the two ID groups stored under swapped
     * field names. It then fills the form, selects the ID entry type and moves the nationality
     * spinner.
     */
    public class BluetoothCardDataTask extends AsyncTask<String, Context, Void> {
        String cmdHeaderA = "00A404000AA0000000744A504E0010";
        String cmdHeaderB = "C832000005080000";
        String cmdHeaderC = "CC0000000801000100";
        String cmdHeaderD = "CC060000";
        String docType;
        String name;
        String idNumber;
        String altIdNumber;
        byte commandBytes[];
        byte responseBuffer[] = new byte[1024];
        int responseInfo[] = new int[2];
        Bitmap photo = null;

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            String command[] = new String[]{cmdHeaderA, cmdHeaderB + "0100", cmdHeaderC + "1E010100", cmdHeaderD + "01"};
            for (int i = 0; i < command.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command[i]);
                try {
                    int state = mBluetoothCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command.length - 1) {
                            docType = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                            Log.d("Robin", docType);
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Name group; tabs and newlines are removed as in the USB task.
            String command1[] = new String[]{cmdHeaderB + "2800", cmdHeaderC + "E9002800", cmdHeaderD + "28"};
            for (int i = 0; i < command1.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command1[i]);
                try {
                    int state = mBluetoothCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command1.length - 1) {
                            String temp = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                            temp = temp.replaceAll("\t", "");
                            name = temp.replaceAll("\n", "");
                        }
                    }
                } catch (Exception e) {

                }
            }
            // Here the 0D00 group fills altIdNumber and the 0800 group fills idNumber, the reverse
            // of the USB task. onPostExecute prefers altIdNumber, so both tasks put the 0D00 value
            // in the ID field when it is non-empty.
            String command2[] = new String[]{cmdHeaderB + "0D00", cmdHeaderC + "11010D00", cmdHeaderD + "0D"};
            for (int i = 0; i < command2.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command2[i]);
                try {
                    int state = mBluetoothCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command2.length - 1) {
                            altIdNumber = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                        }
                    }
                } catch (Exception e) {

                }
            }
            String command3[] = new String[]{cmdHeaderB + "0800", cmdHeaderC + "1F010800", cmdHeaderD + "08"};
            for (int i = 0; i < command3.length; i++) {
                commandBytes = CommonUtilities.hexStringToBytes(command3[i]);
                try {
                    int state = mBluetoothCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                    if (state == 0) {
                        if (i == command3.length - 1) {
                            idNumber = (CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0])));
                        }
                    }
                } catch (Exception e) {

                }
            }

            String hexCode = "";

            // Photo chunks use the same offset encoding and the same twenty-chunk range as the USB
            // task.
            int fileOffset = 0x0003;
            boolean isContinue = true;
            String fileLen = "";

            // Read the photo file in chunks of 0xFF bytes up to offset 5100
            while (isContinue) {
                StringBuilder s = new StringBuilder();
                s.append(Integer.toHexString(fileOffset));
                if (s.length() < 2 && s.length() > 0) {
                    s.insert(0, '0');
                    fileLen = s.append(" 00").toString();
                } else {
                    String firstByte = s.substring(1, 3);
                    String secondByte = "0" + s.substring(0, 1);
                    fileLen = firstByte + " " + secondByte;
                }
                fileLen = fileLen.replace(" ", "");
                String command4[] = new String[]{cmdHeaderB + "FF00", "CC0000000802000100" + fileLen + "FF00", cmdHeaderD + "FF"};
                for (int i = 0; i < command4.length; i++) {
                    commandBytes = CommonUtilities.hexStringToBytes(command4[i]);
                    try {
                        int state = mBluetoothCardReader.transmit(commandBytes.length, commandBytes, responseInfo, responseBuffer);
                        if (state == 0) {
                            if (i == command4.length - 1) {
                                String byteRes = CommonUtilities.bytesToHexString(responseBuffer, responseInfo[0]);
                                hexCode += byteRes.substring(0, byteRes.length() - 4);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                fileOffset += 0xFF;
                if (fileOffset > 5100) {
                    isContinue = false;
                    fileOffset += 5100 - fileOffset;
                }
            }

            try {
                byte[] bytes = org.apache.commons.codec.binary.Hex.decodeHex(hexCode.toCharArray());
                String s2 = new String(org.apache.commons.codec.binary.Base64.encodeBase64(bytes), "UTF-8");
                byte[] decodedBytes = org.apache.commons.codec.binary.Base64.decodeBase64(s2.getBytes("UTF-8"));

                photo = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                photo = Bitmap.createScaledBitmap(photo, (int) getResources().getDimension(R.dimen.imgview_img_width), (int) getResources().getDimension(R.dimen.imgview_img_height), true);

            } catch (org.apache.commons.codec.DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only the first character of the document type response is compared. L selects gender
            // position 1, P position 2, and any other character also selects position 1.
            docType = String.valueOf(docType.charAt(0));

            if (docType.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(1);
            } else if (docType.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(2);
            } else {
                genderSpinner.setSelection(1);
            }

            nameEdit.setText(name);
            if (altIdNumber.equals("")) {
                idLicenseEdit.setText(idNumber);
            } else {
                idLicenseEdit.setText(altIdNumber);
            }

            // The ID entry type is selected and its layout is also shown directly.
            idTypeSpinner.setSelection(1);
            idLicenseLayout.setVisibility(View.VISIBLE);
            photoView.setImageBitmap(photo);
            uploadPhotoView.setVisibility(View.GONE);
            // getPosition compares with equals, so only an exact "Malaysia" label matches; with
            // none it returns -1.
            int nationalityCounter = nationalityAdapter.getPosition("Malaysia");
            nationalitySpinner.setSelection(nationalityCounter);
        }
    }
}
