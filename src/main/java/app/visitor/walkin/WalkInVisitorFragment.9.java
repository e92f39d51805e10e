package app.visitor.walkin;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.adapter.DeviceListAdapter;
import app.device.BleManager;
import app.device.ConnectionListener;
import app.device.DeviceType;
import app.device.Uuids;
import app.device.ZkBluetoothDevice;
import app.mobile.client.reader.CardReader;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.DialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/*
 * Walk-in visitor screen: the reader and door-search flow, its status dialogs,
 * image saving and permission handling.
 */
public class WalkInVisitorFragment extends Fragment {

    /**
     * Static, so it outlives this fragment and is shared by every instance. It is set when a scan
     * matches the door name.
     */
    public static ZkBluetoothDevice activeDevice;
    private String visitorName;
    private boolean cardReadyList;
    private SharedPreferences settingsPrefs;
    private CardReader cardReader;
    private UsbManager usbManager;
    private String[] idTypeValues = null;
    private boolean bleReadyFlag = false;
    private Bitmap cardPhoto;
    private String deviceAddress;
    private String deviceKey;
    private DeviceType bleCommandSender;
    private DeviceListAdapter deviceRepository;
    private BleManager accessSession;
    private WeakHandler fragmentHandler;
    private String capturedFileName = "";
    private String detectedMode = "";
    private String action = "I";
    private String checkInMethod = "checkInVisitor2";
    private String cardToken;
    private String doorNumber;
    private String visitorNric;

    private ImageButton backButton;

    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and deletes it by
     * its content URI. Only the first matching row is deleted, and no match deletes nothing.
     */
    private void deleteImageFromGallery(File file)
    {
        ContentResolver resolver;
        String[] projection = { MediaStore.Images.Media._ID };

        // Match on the file path
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] { file.getAbsolutePath() };

        // Query for the ID of the media matching the file path
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        resolver = getActivity().getContentResolver();
        Cursor c = resolver.query(queryUri, projection, selection, selectionArgs, null);
        if(c.moveToFirst()) {
            // We found the ID
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            resolver.delete(deleteUri, null, null);
        }
        // Closed on both the found and the not-found path.
        c.close();
    }

    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the given view, so the view must be attached to a window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private String deviceName = "";
    private CountDownTimer connectTimer = null;


    private void searchForDoor(final String devicename, final String _name, String nric, final String valid)
    {
        if (accessSession.isBluetoothReady())
        {
            // Cleared before scanning so that a cancel from an earlier search does not suppress
            // the not-found dialog for this one.
            searchCancelled = false;
            showStatusDialog("SEARCHING", _name);
            // Emptied first so the getCount() check in onScanStopped reflects only devices matched
            // by this scan.
            deviceRepository.clearDevices();
            accessSession.startScan(true, Uuids.PULL_SERVICE, new BleManager.ScanListener()
            {
                @Override
                public void onDeviceFound(final ZkBluetoothDevice bluetoothDevice)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // The name source is set before getDisplayName() is compared, so the match
                        // uses that source on these versions.
                        bluetoothDevice.setNameSource(1);
                    }

                    // The first advertised device whose display name equals devicename is taken.
                    // Its address, name and type are stored before connecting.
                    if (bluetoothDevice.getDisplayName().equals(devicename))
                    {
                        cardReadyList = true;
                        activeDevice = bluetoothDevice;
                        deviceAddress = bluetoothDevice.getAddress();
                        deviceKey = activeDevice.getDisplayName();
                        bleCommandSender = activeDevice.getDeviceType();
                        deviceRepository.addDevice(activeDevice);
                        // An open connection is dropped before connecting, so connectDevice always
                        // starts from a disconnected session.
                        if (accessSession.isConnected())
                        {
                            accessSession.disconnect(true);
                            connectDevice(devicename, _name, nric, valid);
                        }
                        else
                        {
                            connectDevice(devicename, _name, nric, valid);
                        }
                        accessSession.stopScan();
                    }
                }

                @Override
                public void onScanStopped()
                {
                    Log.d("RegisterWalkInVisitorNew4", "scan stop");
                    // Posted on every stop, whether cancelled, matched or timed out.
                    fragmentHandler.obtainMessage(-10).sendToTarget();

                    if (searchCancelled)
                    {
                        Log.d("RegisterWalkInVisitorNew4", "cancel searching");
                    }
                    else
                    {
                        // The not-found dialog appears only for a stop that was not cancelled and
                        // that matched no device.
                        if (isAdded() && deviceRepository.getCount() == 0)
                        {
                            // showStatusDialog overwrites the dialog field, so the SEARCHING
                            // dialog must be dismissed here first or it would stay on screen with
                            // no reference left to close it.
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            showStatusDialog("DOOR_NOT_FOUND", _name);
                        }
                    }
                }
            });
        }
        else
        {
            showConnectionFailedDialog();
        }
    }

    private AlertDialog dialog;

    private boolean bluetoothManager = false;
    private BLELiftService bleService;
    /**
     * Tracks registration so the cancel path unregisters the receiver at most once.
     */
    private boolean gattReceiverRegistered = false;
    /**
     * Tracks binding so the cancel path unbinds at most once.
     */
    private boolean serviceBound = false;

    // Shows the dialog for a door or barrier gate search status.
    private void showStatusDialog(final String status, final String Name)
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View alertDialogView = factory.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(alertDialogView);
        // Not cancelable, so the button is the only way out and its cleanup always runs.
        adb.setCancelable(false);

        LinearLayout layout_root = (LinearLayout)alertDialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView)alertDialogView.findViewById(R.id.img_icon);
        Button btn_ok = (Button)alertDialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView)alertDialogView.findViewById(R.id.tv_msg);
        btn_ok.setAllCaps(false);
        // An unknown status sets none of the views. Any exception while filling them is logged and
        // the dialog is still shown.
        try
        {
            if (status.equalsIgnoreCase("SEARCHING"))
            {
                img_icon.setImageResource(R.drawable.icn_more_door_access);
                tv_msg.setText(getResources().getString(R.string.txt_searching_for_door));
                btn_ok.setText(getResources().getString(R.string.txt_action_cancel));
            }
            else if (status.equalsIgnoreCase("DOOR_NOT_FOUND"))
            {
                img_icon.setImageResource(R.drawable.icon_alert);
                // String.replace throws on a null Name. The catch below then logs it and the
                // dialog keeps the layout's default text.
                String msg = getResources().getString(R.string.txt_door_not_found).replace("[door_name]",Name);
                tv_msg.setText(msg);
                btn_ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
            else if (status.equalsIgnoreCase("DENIED"))
            {
                img_icon.setImageResource(R.drawable.icon_alert);
                tv_msg.setText(getResources().getString(R.string.txt_access_denied));
                btn_ok.setText(getResources().getString(R.string.txt_action_back));
            }
            else if (status.equalsIgnoreCase("SEARCHING_GATE"))
            {
                img_icon.setImageResource(R.drawable.icn_more_door_access);
                tv_msg.setText(getResources().getString(R.string.txt_searching_barrier_gate));
                btn_ok.setText(getResources().getString(R.string.txt_action_cancel));
            }
            else if (status.equalsIgnoreCase("GATE_NOT_FOUND"))
            {
                img_icon.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]",Name);
                tv_msg.setText(msg);
                btn_ok.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        }
        catch (Exception ex)
        {
            Log.e("RegisterWalkInVisitorNew4", "" + ex.getMessage());
        }



        // Kept in a field so the scan callback can dismiss it.
        dialog = adb.create();
        // Transparent window background so only the inflated layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                if (status.equalsIgnoreCase("SEARCHING"))
                {
                    if (accessSession != null)
                    {
                        Log.d("RegisterWalkInVisitorNew4","stop scan");
                        // The flag is set before stopScan so that onScanStopped treats this stop
                        // as a cancel and does not open the DOOR_NOT_FOUND dialog over the result
                        // dialog.
                        searchCancelled = true;
                        accessSession.stopScan();
                        if (accessSession.isConnected())
                        {
                            accessSession.disconnect(true);
                        }
                    }
                }
                else if (status.equalsIgnoreCase("SEARCHING_GATE"))
                {
                    Log.d("RegisterWalkInVisitorNew4","stop scan");
                    cancelHangTimer();
                    // The service, receiver and timer are torn down only when this flag is set.
                    // The scan state is reset in either case.
                    if (bluetoothManager)
                    {
                        bleService.disconnect();
                        if (gattReceiverRegistered)
                        {
                            Log.d("RegisterWalkInVisitorNew4","unregister gatt");
                            // unregisterReceiver throws IllegalArgumentException for a receiver
                            // that is not registered. Each teardown step therefore checks its flag
                            // and clears it, so a second cancel does nothing.
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound)
                        {
                            Log.d("RegisterWalkInVisitorNew4","unbind service");
                            getActivity().unbindService(bleServiceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null){
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);
                    resetSearchState();
                }
                else if (status.equalsIgnoreCase("GATE_NOT_FOUND"))
                {
                    cancelHangTimer();
                    resetSearchState();
                }

                // Every status ends here, including a cancelled search and DENIED, so the flow
                // always reaches the check-in result dialog.
                showCheckInResultDialog(action, visitorName);
            }
        });
    }

    public Uri saveBitmapToGallery(final Context context, final Bitmap bmp)
    {
        // A null bitmap returns null before anything is written.
        if(bmp == null)
        {
            return null;
        }

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        // Fourteen digits, year through second, in the default time zone.
        capturedFileName =  s.format(Calendar.getInstance().getTimeInMillis());

        // The gallery entry is written from the bitmap itself with a title built from
        // detectedMode.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "img_" + detectedMode + ".jpg", null);
        return Uri.parse(path);
    }


    public String getRealPathFromUri(Uri tempUri) {
        String path = null;
        // A null URI returns null. Otherwise the DATA column of the first row is read.
        if (tempUri != null)
        {
            Cursor cursor = getActivity().getContentResolver().query(tempUri, null, null, null, null);
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(idx);

        }
        return path;
    }


    public void startReader(String req, final String path)
    {
        // Only the "ReadID" request does anything. Other values return with no effect.
        if (req.equals("ReadID"))
        {
            // Any exception on the reader path is logged and swallowed, and no message reaches the
            // user.
            try{
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                settingsPrefs = getActivity().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingsPrefs.edit();
                boolean getSavedReader = settingsPrefs.getBoolean("saveReader",false);
                if(getSavedReader)
                {
                    // The stored reader type is shifted down by one before matching. Stored 1
                    // gives 0 (listen), 2 gives 1 (open USB reader), 3 gives 2 (Bluetooth). A
                    // missing key reads as 0, becomes -1, matches no branch and shows nothing.
                    int readerType = settingsPrefs.getInt("readerType",0) - 1;

                    Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + readerType);
                    if(readerType == 0)
                    {
                        // Type 0 starts listening whether or not a USB device is attached. An
                        // empty device list only adds the prompt to insert the reader.
                        if (!deviceList.isEmpty()) /* There are entries in the device list */
                        {
                            startCardReaderListening();
                        }
                        else /* device list is empty */
                        {
                            startCardReaderListening();
                            DialogUtils.showMessage(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    }
                    else if(readerType == 1)
                    {
                        // Type 1 opens the reader only when at least one USB device is attached.
                        if (!deviceList.isEmpty())
                        {
                            openCardReader();
                        }
                        else /* device list is empty */
                        {
                            DialogUtils.showMessage(getActivity(), getResources().getString(R.string.txt_insert_reader), false);
                        }
                    }
                    else if(readerType == 2) // Bluetooth
                    {
                        BluetoothAdapter bluetoothAdapter;

                        // Initializes Bluetooth adapter
                        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        // getDefaultAdapter returns null on hardware without Bluetooth.
                        if (bluetoothAdapter == null)
                        {
                            DialogUtils.showMessage(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), false);
                        }
                        else
                        {
                            // The connect task starts only while the adapter is enabled. Otherwise
                            // the user is asked to connect the reader.
                            if (bluetoothAdapter.isEnabled())
                            {
                                new WalkInVisitorFragment.ReaderConnectTask().execute();
                            }
                            else
                            {
                                DialogUtils.showMessage(getActivity(), getResources().getString(R.string.txt_connect_reader), false);
                            }
                        }
                    }

                }
                else
                {
                    DialogUtils.showMessage(getActivity(), getResources().getString(R.string.txt_select_reader), false);
                }

            }
            catch (Exception e)
            {
                Log.e("RegisterWalkInVisitorNew4", "Error on Reader :" + e.getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 100:
                // p2 ends true only if every entry is granted. An empty grantResults array, as
                // when the request is interrupted, leaves it false and falls through to the
                // rationale dialogs.
                boolean p2 = false;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        p2 = false;
                        break;
                    } else {
                        p2 = true;
                    }
                }
                if (p2) {
                    launchImagePicker(1);
                } else {
                    // Camera denied: ALLOW asks again with code 100 for CAMERA alone. Otherwise a
                    // storage rationale re-requests with code 102, so a later grant lands in case
                    // 102 and launches picker 2, not 1.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60,50,0,0);
                        dialogBuilder.setCustomTitle(title);
                        dialogBuilder.setMessage("This lets you use your camera inside of IOI Community");
                        dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                            }
                        });
                        dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog b = dialogBuilder.create();
                        b.show();
                    } else {
                        // When neither rationale may be shown, only a toast is shown, which covers
                        // a permission denied with "don't ask again".
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                            TextView title = new TextView(getActivity());
                            title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                            title.setTextColor(getResources().getColor(R.color.common_text_color));
                            title.setTypeface(null, Typeface.BOLD);
                            title.setTextSize(18);
                            title.setPadding(60,50,0,0);
                            dialogBuilder.setCustomTitle(title);
                            dialogBuilder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                            dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                }
                            });
                            dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                   dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                }
                            });
                            AlertDialog b = dialogBuilder.create();
                            b.show();
                        } else {
                            Toast.makeText(getActivity(),
                                    "Unable to get Permission",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;

            case 102:
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker(2);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60,50,0,0);
                        dialogBuilder.setCustomTitle(title);
                        dialogBuilder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                        dialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                        dialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // On storage denial the result dialog is still shown so the
                                // check-in flow finishes. It is skipped only while action or
                                // visitorName is null.
                                if (action != null && visitorName != null)
                                {
                                    showCheckInResultDialog(action, visitorName);
                                }
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog b = dialogBuilder.create();
                        b.show();
                    } else {
                        if (action != null && visitorName != null)
                        {
                            showCheckInResultDialog(action, visitorName);
                        }
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private ConnectionListener statusListener = new ConnectionListener() {
        @Override
        public void onStatusChanged(boolean connected) {
            // The fragment is notified first, before the session's connection is inspected.
            WalkInVisitorFragment.this.onStatusChanged(connected);

            if (connected && accessSession.getConnection() != null) {
                accessSession.getConnection().getState().ordinal();
            }
        }
    };

    /**
     * Set by a user cancel and cleared at the start of each door search. onScanStopped reads it to
     * decide whether to report a missing door.
     */
    private boolean searchCancelled = false;
}
