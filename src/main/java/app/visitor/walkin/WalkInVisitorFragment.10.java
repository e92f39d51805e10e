package app.visitor.walkin;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import app.adapter.DeviceListAdapter;
import app.device.BleManager;
import app.device.ConnectTask;
import app.device.ZkBluetoothDevice;
import c.j.a.exception.BluetoothCardReader;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walk-in visitor screen. It stamps a watermark on captured ID photos, finds and connects the
 * Bluetooth reader, and runs the last-visit check followed by the blacklist check before
 * submitting the visitor.
 */
public class WalkInVisitorFragment extends Fragment {

    /**
     * Static, so the device picked here is shared by every instance and read by WeakHandler.
     */
    public static ZkBluetoothDevice activeDevice;
    Boolean isNewVisitor2;
    JSONArray responseData2;
    private AlertDialog dialog;
    private DeviceListAdapter deviceRepository;
    private BleManager accessSession;
    private String deviceAddress, blacklistedFlag, sourceFragment, checkInAction = "checkInVisitor2";
    private boolean isLoading = false, bleReadyFlag = false, editModeFlag, isNewVisitor, dialogShown = false;
    private String deviceAddress2 = "", layoutGroupW = "", passText = "", cardKeyText = "", cardCodeText;
    MultipartParams apiRequest = new MultipartParams();
    HashMap<String, Object> responseData, cachedVisitorMap;
    String mobileNumber;
    String cardNumber2;
    String displayText;
    String cardFileName;
    private String visitorName;
    private String lockName;
    private String action = "I";
    private String plateNumber = "";
    private String idType = "";
    private String autoCropFlag = "";
    private String photoPath;
    private String unitName;
    private String remark;
    private ImageView photoImageView;
    private EditText nameEditText;
    private EditText identityEditText;
    private Bitmap photoBitmap;
    private PendingIntent permissionIntent;
    OutputStream outputStream;
    private BluetoothCardReader cardReader;

    private UsbDevice usbDevice;
    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();
    ArrayList<HashMap<String, Object>> filteredPasses = new ArrayList<>();

    /**
     * Returns a new bitmap with the same size and config, so the source bitmap is left untouched.
     * idType and autoCropFlag start as "" so they can be compared with equals. displayText must be
     * non-null whenever a branch tests its length.
     */
    public Bitmap drawWatermark(Bitmap bitmap, String watermarkText) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Log.d("RegisterWalkInVisitorNew4", "w: " + w + " h: " + h);

        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE); // Text Color
        paint.setTypeface(Typeface.SERIF);


        // Text size is chosen by density bucket: up to 265, 266 to 330, and 331 to 500. Above 500
        // no branch matches, so the paint keeps its default text size.
        int dpi = getResources().getDisplayMetrics().densityDpi;

        // below or equal to 265
        if (dpi <= 265) {
            if (idType.equals("PASSPORT")) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 85, getResources().getDisplayMetrics()));
            } else if (idType.equals("IC") && dialogShown) {
                // Text longer than 14 characters gets the smaller size so it fits across the
                // photo.
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics()));
                }
            } else if (idType.equals("LICENSE") && isLoading) {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 65, getResources().getDisplayMetrics()));
                }
            } else {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, getResources().getDisplayMetrics())); // Font Size
            }
        }
        // above 330, up to 500
        else if (dpi <= 500 && dpi > 330) {
            // Text uses the smallest size when the image is not auto-cropped or there is no card
            // file.
            if (autoCropFlag.equals("N") || cardFileName == null) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7, getResources().getDisplayMetrics())); // Font Size
            } else {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, getResources().getDisplayMetrics()));
                }
            }
        }
        // above 265, up to 330
        else if (dpi <= 330 && dpi > 265) {
            if (autoCropFlag.equals("N") || cardFileName == null) {
                paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics())); // Font Size
            } else {
                if (displayText.length() > 14) {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                } else {

                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
                }
            }
        }

        paint.setAntiAlias(true);
        paint.setUnderlineText(false);

        // Rotation applies only between save and restore, so later drawing on this canvas is not
        // tilted.
        canvas.save();

        // Watermark angle
        canvas.rotate(-20, w / 16 * 1.3f, h / 16 * 12);

        // Watermark text x and y position
        paint.setStyle(Paint.Style.FILL);

        // Images exactly 330 wide use a fixed offset, whatever the density or crop mode.
        if (w == 330) {

            canvas.drawText(watermarkText, w / 16 * 3, h / 16 * 12, paint);

        } else {

            // At low density with auto-crop, the IC, LICENSE and PASSPORT cases share one position
            // lower on the image. Each needs its own state flag to be set.
            if (dpi <= 265 && autoCropFlag.equals("Y")) {

                if (idType.equals("IC") && dialogShown) {
                    canvas.drawText(watermarkText, w / 16 * 2.5f, h / 23 * 17, paint);
                } else if (idType.equals("LICENSE") && isLoading) {
                    canvas.drawText(watermarkText, w / 16 * 2.5f, h / 23 * 17, paint);
                } else if (idType.equals("PASSPORT") && bleReadyFlag) {
                    canvas.drawText(watermarkText, w / 16 * 2.5f, h / 23 * 17, paint);
                } else {
                    canvas.drawText(watermarkText, w / 9 * 2.5f, h / 23 * 15, paint);
                }
            } else if (dpi <= 265 && autoCropFlag.equals("N")) {

                canvas.drawText(watermarkText, w / 27 * 3.5f, h / 23 * 16, paint);

            } else if (dpi > 265 && autoCropFlag.equals("N")) {

                canvas.drawText(watermarkText, w / 16 * 1.3f, h / 16 * 10, paint);

            } else {

                canvas.drawText(watermarkText, w / 16 * 1.3f, h / 16 * 12, paint);
            }
        }

        canvas.restore();

        return result;
    }

    /**
     * Looks up the mac first against deviceName, then against deviceMacaddress. When both miss, it
     * falls back to searchForDoor.
     */
    private void connectDevice(final String deviceName, final String deviceMacaddress, final String serial, final String pin) {
        // check if the device is available
        boolean bFound = false;
        for (ZkBluetoothDevice device : deviceRepository.getDevices()) {
            if (device.getMac().equals(deviceName)) {
                activeDevice = device;
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            for (ZkBluetoothDevice device : deviceRepository.getDevices()) {
                if (device.getMac().equals(deviceMacaddress)) {
                    activeDevice = device;
                    bFound = true;
                    break;
                }
            }
        }

        // Kalau alang device bluetooth di dalam handphone
        if (bFound) {

            deviceAddress = activeDevice.getAddress();
            String strMac = activeDevice.getMac();
            String strName = activeDevice.getName();
            // The session is reused only if it already holds this address. Otherwise it is
            // disconnected first, so a single reader connection stays open.
            if (accessSession.isConnected()) {
                // currently the ble has been connected, so disconnect if the different device
                if (deviceAddress.equals(accessSession.getConnectedDevice().getAddress())) {
                    beginFaceCapture();
                } else {
                    accessSession.disconnect(true);
                    startReaderByType(serial, pin);
                }
            } else {
                // bluetooth is not connected
                startReaderByType(serial, pin);
            }
        } else {
            searchForDoor(deviceName, deviceMacaddress, serial, pin);
        }
    }

    private void pairDevice(final String serial, final String pin, ZkBluetoothDevice device) {
        // Reports the final outcome through onStatusChanged. onFailed runs on every failed
        // attempt.
        new ConnectTask(getActivity(), device, serial, pin, false, false) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                onStatusChanged(result);
            }

            @Override
            protected void onFailed(ZkBluetoothDevice device, int iRetryCount, int maxRetry) {
                super.onFailed(device, iRetryCount, maxRetry);
                // On the last retry it shows only the pairing-failed toast. Earlier failures also
                // show the check-in result dialog.
                if (iRetryCount == maxRetry) {
                    Log.d("RegisterWalkInVisitorNew4", "pairing fail");
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_pairing_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("RegisterWalkInVisitorNew4", "connect fail");
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_failed), Toast.LENGTH_SHORT).show();
                    showCheckInResultDialog(action, visitorName);
                }
            }
        }.execute();
    }


    /**
     * Only the file name of imagePath is kept, and it is looked up again under external storage
     * /images/. The file is deleted in the scan callback after the scan finishes, even when no
     * media URI was found.
     */
    private void deleteImageFromGallery(Context context, String imagePath, File file) {

        String path = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        Log.i("fpath", path);

        try {

            String scanPath = Environment.getExternalStorageDirectory().toString() + "/images/" + path.toString();

            MediaScannerConnection.scanFile(
                    context,
                    new String[]{scanPath},

                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                context.getContentResolver().delete(uri, null, null);
                            }
                            file.delete();
                            System.out.println("file Deleted :" + file.getPath());
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Children are deleted first, because File.delete does not remove a directory that still has
     * entries.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File result : files) {
                deleteRecursively(result);
            }
        }
        file.delete();
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a detached fragment alive.
     * Messages that arrive after it is collected are dropped.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<WalkInVisitorFragment> hostActRef;

        WeakHandler(WalkInVisitorFragment fragment) {
            hostActRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WalkInVisitorFragment fragment = hostActRef.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 8787:

                    // Disconnects only if a device was selected and the session is still
                    // connected.
                    if (WalkInVisitorFragment.activeDevice != null) {
                        if (fragment.accessSession.isConnected()) {
                            fragment.accessSession.disconnect(true);
                        }
                    }

                    break;

                case -6688:
                    fragment.onOpenDoorFailed();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Runs the last-visit lookup. It shares apiRequest, responseData and isNewVisitor2 with the
     * fragment and with BlacklistCheckTask. These fields are written in the background and read in
     * onPostExecute.
     */
    private class LastVisitTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, keyword;
        WebServiceClient apiClient = new WebServiceClient();

        LastVisitTask(String action, String token, String keyword) {

            this.action = action;
            this.token = token;
            this.keyword = keyword;

        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sKeyword", keyword);

            responseData = apiClient.send(apiRequest);
            // success becomes false for any value other than "true", ignoring case.
            isNewVisitor2 = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (isNewVisitor2) {

                try {

                    responseData2 = new JSONArray(responseData.get("data").toString());
                    // Each entry overwrites the same fields, so only the last entry's RESULT and
                    // VISIT remain. The inner loop reads the same keys on every pass.
                    for (int i = 0; i < responseData2.length(); i++) {
                        JSONObject visitEntry = responseData2.getJSONObject(i);

                        deviceAddress2 = visitEntry.getString("RESULT");
                        layoutGroupW = visitEntry.getString("VISIT");

                        JSONObject json = new JSONObject(layoutGroupW);

                        for (int u = 0; u < json.length(); u++) {
                            passText = json.getString("Visitor_Info");
                            cardKeyText = json.getString("Visitation_Info");
                            JSONObject json2 = new JSONObject(passText);
                            cardCodeText = json2.getString("name");

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Skips all UI work if the fragment was detached while the request ran.
            if (isAdded()) {
                try {
                    if (isNewVisitor2) {

                        // On ALLOW_CHECKIN the progress dialog stays open, because the blacklist
                        // check continues the flow.
                        if (deviceAddress2.equalsIgnoreCase("ALLOW_CHECKIN")) {

                            Intent lastVisitBroadcast = new Intent("com.epicamera.vms.i_neighbour.walkin_show_last_visit");
                            lastVisitBroadcast.putExtra("visitor_info", passText);
                            lastVisitBroadcast.putExtra("visitation_info", cardKeyText);
                            lastVisitBroadcast.putExtra("has_previous_data", "Y");
                            getActivity().sendBroadcast(lastVisitBroadcast);
                            checkVisitorBlacklist();

                        } else if (deviceAddress2.equalsIgnoreCase("CHECKED_IN")) {

                            CommonUtilities.dismissProgressDialog();
                            // The caches are cleared only when both exist.
                            if (cachedVisitorMap != null && filteredPasses != null) {
                                cachedVisitorMap.clear();
                                filteredPasses.clear();
                            }
                            showCheckedInDialog();

                        } else if (deviceAddress2.equalsIgnoreCase("BLACKLISTED")) {

                            CommonUtilities.dismissProgressDialog();
                            if (cachedVisitorMap != null && filteredPasses != null) {
                                cachedVisitorMap.clear();
                                filteredPasses.clear();
                            }
                            showBlacklistedDialog();
                        }
                    } else {

                        // When no previous visit exists, listeners get empty info with
                        // has_previous_data "N", and the blacklist check still runs.
                        Intent lastVisitBroadcast = new Intent("com.epicamera.vms.i_neighbour.walkin_show_last_visit");
                        lastVisitBroadcast.putExtra("visitor_info", "");
                        lastVisitBroadcast.putExtra("visitation_info", "");
                        lastVisitBroadcast.putExtra("has_previous_data", "N");
                        getActivity().sendBroadcast(lastVisitBroadcast);
                        checkVisitorBlacklist();

                    }

                } catch (Exception e) {

                    CommonUtilities.dismissProgressDialog();
                    Toast.makeText(getActivity(), "Something went wrong please try again ", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Runs the blacklist check. It reuses the shared apiRequest and overwrites responseData and
     * isNewVisitor2 from the last-visit lookup.
     */
    private class BlacklistCheckTask extends AsyncTask<Void, Void, Void> {

        private final String action, token, visitorName, identityNo;
        WebServiceClient apiClient = new WebServiceClient();


        BlacklistCheckTask(String action, String token, String visitorName, String identityNo) {

            this.action = action;
            this.token = token;
            this.visitorName = visitorName;
            this.identityNo = identityNo;

        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sVisitorName", visitorName);
            apiRequest.putString("sIdentityNo", identityNo);


            responseData = apiClient.send(apiRequest);
            isNewVisitor2 = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (isNewVisitor2) {


                try {

                    responseData2 = new JSONArray(responseData.get("data").toString());
                    mobileNumber = responseData.get("error").toString();
                    // Only the first entry's blacklisted flag is used.
                    JSONObject firstEntry = responseData2.getJSONObject(0);
                    blacklistedFlag = firstEntry.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
                }


            } else {

                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Nothing is done here when the request did not succeed.
            if (isNewVisitor2) {

                if (blacklistedFlag.equalsIgnoreCase("Y")) {
                    CommonUtilities.dismissProgressDialog();

                    showBlacklistedDialog();

                } else {

                    // An existing visitor who is not being edited goes to submitVisitor. New or
                    // edited visitors clear lockName and use submitVisitor2.
                    if (!isNewVisitor && !editModeFlag) {

                        submitVisitor();
                    } else {
                        lockName = "";
                        submitVisitor2();
                    }

                }
            }
        }
    }
}
