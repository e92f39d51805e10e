package app.visitor.walkin;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import c.j.a.exception.CardChannel;
import com.calsanix.reader.myid.MyID;
import com.ixririx.ioicommunity.BLE_lift.BLELiftService;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the walk-in form state, the ID card reader links and the BLE lift connection. The dialog
 * field refers only to the most recently created dialog.
 */
public class WalkInVisitorFragment extends Fragment {

	String[] REQUIRED_SDK_PERMISSIONS = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private String[] genderOptions = null;
	private String[] idTypeLabels = null;
	private String[] idTypeValues = null;
	private TextView lastVisitLabel;
	private TextView infoLabel;

	String communityId;
	private String visitorName;
	private String idNumber;
	private String lockName;
	private String qrBottomOcr;
	private String bottomOcrCode;
	private String cardNumberText;
	private String hasPhotoFlag;
	private int leftOcrCode;
	private int hour;
	private int minute;
	private String selectedIdType;
	private String cardToken;
	private String qrVisitorToken;
	private String doorTagText = "";
	private String emptyText = "";
	private String parkingDate = "";

	private String addVisitorEndpoint = "addWalkInVisitor4";
	private String checkInAction = "checkInVisitor2";
	String combinedText = "";

	private String action = "I";

	SessionManager helper;

	private String sourceFragment ="";
	String photoPath2;
	String cardFileName;
	File capturedImageFile;

	private boolean cameraPermissionPending = false;
	private boolean pendingPermissionCheck = false;

	private CardChannel cardChannel;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private PendingIntent mPermissionIntent;
	private MyID myid;
	private AlertDialog dialog;

	String locationPermissions[] = new String[]{
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION};

	private BLELiftService mService;
	private List<BluetoothGattCharacteristic> blueToothGattCharacteristicArrayList;
	private boolean isBleConnected;
	private BluetoothGattCharacteristic characteristic = null;
	private String deviceAddr;
	private CountDownTimer hangTimer = null;
	private ImageButton backButton;
	private BleEncryptUtils encryptUtils;
	private String cardName;
	String cropFile;
	private LinearLayout moduleLayout;
	private String checkInId;


	private boolean isGattConnectRegisterReceiver = false;
	private boolean isBind = false;
	private String cardNo;

	private String lockSn;

	private Bitmap bitmap;
	Bitmap croppedBitmap;

	private EditText idNoText;
	private EditText visitorNameEdit;
	private CountryCodePicker ccp;
	private Spinner spinner_idType;
	private String deviceAddr2;
	private String deviceAddr3;

	private String cardNumber2;
	private String ccEditText2;
	Bitmap scanBitmap;

	// Sends the open command to the lift, then releases the BLE receiver and service a second later.
	private void finishBleUnlock() {
		cancelHangTimer();
		resetSearchState();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The hang timer is cancelled and the dialog dismissed before the open command is written,
		// so neither outlives a successful unlock.
		mService.writeCharacteristic(characteristic, encryptUtils.encrypt("1"));
		showCheckInResultDialog(action, visitorName);
		// The receiver and service are released one second after the write, not at once. The flags
		// make each release happen at most once, since unregistering a receiver or unbinding a
		// service twice throws IllegalArgumentException.
		new CountDownTimer(1000L, 1000L) {
			@Override
			public void onFinish() {
				if (isGattConnectRegisterReceiver) {
					Log.d("RegisterWalkInVisitorNew4", "unregister gatt");
					getActivity().unregisterReceiver(gattReceiver);
					isGattConnectRegisterReceiver = false;
				}
				if (isBind) {
					Log.d("RegisterWalkInVisitorNew4", "unbind service");
					getActivity().unbindService(bleServiceConnection);
					isBind = false;
				}
				isBleConnected = false;
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private static IntentFilter makeRefreshQrIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixririx.ioicommunity.refresh_qr");
		return filter;
	}

    private void showCapturingDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View alertLayout1;
        alertLayout1 = inflater1.inflate(R.layout.dialog_common_no_button, null);

        AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());
        alert1.setView(alertLayout1);
        alert1.setCancelable(false);

        LinearLayout layout_root = alertLayout1.findViewById(R.id.layout_root);
        ImageView img_icon = alertLayout1.findViewById(R.id.img_icon);

        TextView tv_msg = alertLayout1.findViewById(R.id.tv_msg);

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_capturing_data));
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", e.getMessage() + "");
        }

        // The dialog has no button and cannot be cancelled, so it stays until code dismisses it
        // through the dialog field. Assigning here replaces any earlier reference without
        // dismissing that dialog.
        dialog = alert1.create();
        Window window = dialog.getWindow();
        // The transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void showConnectionFailedDialog() {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View alertLayout1;
        alertLayout1 = inflater1.inflate(R.layout.dialog_common2, null);

        AlertDialog.Builder alert1 = new AlertDialog.Builder(getActivity());
        alert1.setView(alertLayout1);
        alert1.setCancelable(false);

        LinearLayout layout_root = alertLayout1.findViewById(R.id.layout_root);
        ImageView img_icon = alertLayout1.findViewById(R.id.img_icon);
        Button btn_ok = alertLayout1.findViewById(R.id.btn_ok);
        TextView tv_title = alertLayout1.findViewById(R.id.tv_title);
        TextView tv_msg = alertLayout1.findViewById(R.id.tv_msg);
        btn_ok.setAllCaps(false);

        // A failure while filling the texts is logged, and the dialog is still shown.
        try {
            img_icon.setImageResource(R.drawable.icn_error);
            tv_title.setTypeface(Typeface.DEFAULT_BOLD);
            tv_title.setText(getResources().getString(R.string.txt_connection_failed));
            tv_msg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btn_ok.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", e.getMessage() + "");
        }

        dialog = alert1.create();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.show();

        // Try again does not retry the connection. It closes this dialog and shows the check-in
        // result, as a successful unlock does.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showCheckInResultDialog(action, visitorName);
            }
        });
    }

	private static IntentFilter makeLastVisitIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.epicamera.vms.i_neighbour.walkin_show_last_visit");
		return filter;
	}

	private void cancelHangTimer() {
		Log.d("RegisterWalkInVisitorNew4", "cancel hang timer");
		if (hangTimer != null) {
			hangTimer.cancel();
		}
	}

	// Makes sure the Tesseract folders and data files exist on external storage.
	private void prepareTessData() {
		File tessDir = new File(Environment.getExternalStorageDirectory(), "Tess");
		File tessDataDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "tessdata");
		File imgsDir = new File(Environment.getExternalStorageDirectory() + "/Tess", "imgs");
		File engData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "eng.traineddata");
		File numData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "num.traineddata");
		File ocrImgData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrimg.traineddata");
		File ocrbData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "ocrb.traineddata");
		File thaData = new File(Environment.getExternalStorageDirectory() + "/Tess/tessdata", "tha.traineddata");
		File ocrImage = new File(Environment.getExternalStorageDirectory() + "/Tess/imgs", "ocrimgimg.jpg");
		if (!tessDir.exists()) {
			tessDir.mkdirs();
		}
		if (!tessDataDir.exists()) {
			tessDataDir.mkdirs();
		}
		if (!imgsDir.exists()) {
			imgsDir.mkdirs();
		}
		if (!engData.exists()) {
			copyRawResourceToStorage(R.raw.eng, "eng.traineddata");
		}
		if (!numData.exists()) {
			copyRawResourceToStorage(R.raw.num, "num.traineddata");
		}
		if (!ocrImgData.exists()) {
			copyRawResourceToStorage(R.raw.ocr, "ocr.traineddata");
		}
		if (!ocrbData.exists()) {
			copyRawResourceToStorage(R.raw.ocr, "ocrb.traineddata");
		}
		if (!thaData.exists()) {
			copyRawResourceToStorage(R.raw.ocr, "tha.traineddata");
		}
		if (!ocrImage.exists()) {
			copyRawResourceToStorage(R.raw.ocrimg, "ocr.jpg");
		}
	}

	private void cleanupTempFiles() {
		// The literal text "null" is treated the same as a missing or empty path.
		if (photoPath2 != null && !photoPath2.equals("null") && !TextUtils.isEmpty(photoPath2)) {
			File file = new File(photoPath2);
			deleteImageFromGallery(getActivity(), photoPath2, file);
		}
		if (cardFileName != null && !cardFileName.equals("null") && !TextUtils.isEmpty(cardFileName)) {
			File file = new File(cardFileName);
			deleteImageFromGallery(getActivity(), cardFileName, file);
		}
		if (cropFile != null && !cropFile.equals("null") && !TextUtils.isEmpty(cropFile)) {
			File file = new File(cropFile);
			deleteImageFromGallery(getActivity(), cropFile, file);
		}
		if (capturedImageFile != null) {
			deleteImageFromGallery(getActivity(), capturedImageFile.getAbsolutePath(), capturedImageFile);
			// The media scan broadcast is sent after the gallery entry is removed and before the
			// file itself is deleted.
			getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(capturedImageFile)));
			deleteCapturedFile(capturedImageFile);
		}
		// This deletes everything under the external Pictures folder, not only the files this
		// screen created.
		deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Pictures"));
	}

    public void setupIdTypeSpinner(){
		idTypeLabels = new String[4];
		idTypeLabels[0] = getResources().getString(R.string.txt_select_type);
		idTypeLabels[1] = getResources().getString(R.string.txt_driving_license);
		idTypeLabels[2] = getResources().getString(R.string.txt_id_no);
		idTypeLabels[3] = getResources().getString(R.string.txt_passport);

		spinner_idType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {

				idNoText.setVisibility(View.VISIBLE);

				// Position 0 is the hidden placeholder. Selecting it only reveals the field and
				// leaves selectedIdType unchanged.
				if(position == 1) {
					idNoText.setHint(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
					lastVisitLabel.setText(getResources().getString(R.string.txt_driving_license_capital).toUpperCase());
					selectedIdType = "LICENSE";
					idNoText.setInputType(InputType.TYPE_CLASS_TEXT);


				}else if(position == 2){
					idNoText.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
					lastVisitLabel.setText(getResources().getString(R.string.txt_id_capital).toUpperCase());
					selectedIdType = "ID";
					idNoText.setInputType(InputType.TYPE_CLASS_TEXT);
					// The number is copied in only when cardNumber2 equals "Y", ignoring case.
					if (cardNumber2!=null && cardNumber2.equalsIgnoreCase("Y")){
						idNoText.setText(ccEditText2);
					}

				}else if(position == 3){
					idNoText.setHint(getResources().getString(R.string.txt_passport_capital).toUpperCase());
					selectedIdType = "PASSPORT";
					idNoText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_with_front_change,  idTypeLabels){

			// The first entry is a placeholder and stays hidden in the drop-down list.
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v;
				if (position == 0) {
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					v = tv;}
				else {
					// null is passed instead of convertView, so the zero-height placeholder is
					// never recycled into a visible row.
					v = super.getDropDownView(position, null, parent);
				}
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}

		};

		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		spinner_idType.setAdapter(adapter);

		// The listener is attached before this, so the default selection runs the ID branch: the
		// ID hint, type "ID" and the optional prefill.
		int pos = adapter.getPosition(idTypeLabels[2]);
		spinner_idType.setSelection(pos);
	}


	@Override
	public void onDestroy(){

		super.onDestroy();

		// Both reader listeners are detached before the no-argument call; S() below runs the same
		// sequence.
		if(myid != null){
			myid.a((com.calsanix.reader.myid.d_2) null);
			myid.a((com.calsanix.reader.myid.c_2) null);
			myid.a();
		}
		recycleBitmaps();

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(myid != null) {
			myid.a((com.calsanix.reader.myid.d_2) null);
			myid.a((com.calsanix.reader.myid.c_2) null);
			myid.a();
		}
		// Both receivers must already be registered, since unregisterReceiver throws
		// IllegalArgumentException for one that is not.
		getActivity().unregisterReceiver(visitorInfoReceiver);
		getActivity().unregisterReceiver(qrRefreshReceiver);
		Log.d("RegisterWalkInVisitorNew4", "destroy view");

	}

	@Override
	public void onResume() {
		super.onResume();
		// re-prompt the permission request if user press grant from settings
		if (cameraPermissionPending) {
			// check again if user granted the permission
			int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), REQUIRED_SDK_PERMISSIONS[0]);
			// Only the camera entry of REQUIRED_SDK_PERMISSIONS is checked here; storage is not.
			if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
				launchImagePicker(1);
			}
		}

		else if (pendingPermissionCheck) {
			// The flag is cleared before checking, so the location check runs once per request.
			// Only fine location is tested. When it is denied, the result dialog still shows if
			// action and visitorName are set.
			pendingPermissionCheck = false;
			if ((ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED)) {
				unlockGate();

			} else {
				if (action != null && visitorName !=null){
					showCheckInResultDialog(action, visitorName);
				}
			}
		}
	}

	// ################ CARD READER START

	public void startCardReaderListening(){
		// Only status 8195 starts a read. It and 8193 dismiss the open dialog, while 8194 leaves
		// it showing. 8193 and 8194 send the same broadcast and then show a reader prompt. Other
		// values are ignored.
		myid.a(new com.calsanix.reader.myid.c_2() {
			@Override
			public void a(String mDeviceName, short mStatus) {
				if (mStatus == 8195)
				{
					Log.d("RegisterWalkInVisitorNew4", "inserted");
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					new MyIdReadTask().execute(mDeviceName);
				}
				else if (mStatus == 8193)
				{
					Log.d("RegisterWalkInVisitorNew4", "no reader");

					Intent intent = new Intent("com.epicamera.vms.i_neighbour.fragment.Security");
					WalkInVisitorFragment.this.getActivity().sendBroadcast(intent);

					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					showReaderPrompt("READER");
				}
				else if (mStatus == 8194)
				{
					Log.d("RegisterWalkInVisitorNew4", "no card");
					Intent intent = new Intent("com.epicamera.vms.i_neighbour.fragment.Security");
					WalkInVisitorFragment.this.getActivity().sendBroadcast(intent);
					showReaderPrompt("CARD");
				}
			}
		});
		// Each callback builds a fresh broadcast PendingIntent with request code 0 for the
		// reported device; the mPermissionIntent field is not used here.
		myid.a(new com.calsanix.reader.myid.d_2() {
			@Override
			public void a(UsbDevice usbDevice) {
				UsbManager usbManager = (UsbManager) WalkInVisitorFragment.this.getActivity().getSystemService(Context.USB_SERVICE);
				PendingIntent permissionIntent = PendingIntent.getBroadcast(WalkInVisitorFragment.this.getActivity(), 0, new Intent("com.android.example.USB_PERMISSION"), 0);
				usbManager.requestPermission(usbDevice, permissionIntent);
			}
		});
		Log.d("RegisterWalkInVisitorNew4", "end");
		// The listeners are attached before this init call. A failure is only printed, and the
		// listeners stay attached.
		try {
			Log.d("RegisterWalkInVisitorNew4", "start init");
			myid.a(getActivity(), true);
			Log.d("RegisterWalkInVisitorNew4", "end init");
		} catch (com.calsanix.reader.myid.b_2 ex) {
			ex.printStackTrace();
		}
	}

	public void openCardReader(){
		// Get USB device
		mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

		Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();

		String deviceName = null;
		if(deviceIterator.hasNext()){

			deviceName = deviceIterator.next().getDeviceName();
			Log.d("CardReader", "deviceName =>" + deviceName);

		}

		if (deviceName != null) {

			// Find the requested device
			UsbDevice device = null;
			// The list is fetched again and matched by the name read above, so the device used is
			// the first one in the map's iteration order.
			deviceIterator = mUsbManager.getDeviceList().values().iterator();

			while (deviceIterator.hasNext()) {
				UsbDevice tmp_device = deviceIterator.next();
				if (deviceName.equals(tmp_device.getDeviceName())) {
					device = tmp_device;
					break;
				}
			}

			if (device != null) {
				// Any earlier channel is closed before a new one replaces it.
				if (cardChannel != null)
					cardChannel.close();

				mUsbDevice = device;

				// Request permission to connect to reader
				if (!mUsbManager.hasPermission(device)) {
					mUsbManager.requestPermission(mUsbDevice, this.mPermissionIntent);
				}

				// requestPermission only shows a prompt and answers later through
				// mPermissionIntent. So on a first attach hasPermission is still false here and
				// the method returns without opening anything. The channel is created only when
				// permission is already held.
				if (mUsbManager.hasPermission(mUsbDevice)) {
					cardChannel = new CardChannel(mUsbManager, mUsbDevice);
				}

				else {
					return;
				}
			}
		}


		try{

			cardChannel.open();
			Log.d("CardReader", "open success " );
			Log.d("CardReader", "ManufacturerName: " + cardChannel.getManufacturerName());
			Log.d("CardReader", "Reader: " + cardChannel.getReaderName());
			Log.d("CardReader", "DK Version:" + cardChannel.getSdkVersion());
			byte[] version = new byte[512];
			int[] length = new int[1];
			cardChannel.getReaderVersion(version, length);
			// Only the first two bytes of the returned version are logged; the length written into
			// length[0] is not used.
			Log.d("CardReader", "Reader Version:" + version[0] + "." + version[1]);

			// set insert/remove event listener
			cardChannel.setCardEventHandler(cardReaderHandler);

			// get IFD status
			int ifd_status = cardChannel.getIfdStatus();

			// Only status 1 powers the card on, and reading starts only when powerOn returns 0.
			// Statuses 2 and 3 show a dialog, and any other value does nothing. Any exception from
			// the reader calls ends in the retry dialog.
			if (ifd_status == 1) {
					// power on
					int rtv = cardChannel.powerOn();
					if (rtv == 0) {
						Log.d("CardReader", "powerOn success !");

						new CardDataTask().execute();
					} else {
						Log.d("CardReader", "powerOn failed !");

					}
            } else if( ifd_status == 2){
                CommonUtilities.showCommonDialog(getActivity(), "IFD card unknown", false);
            } else if( ifd_status == 3){
                CommonUtilities.showCommonDialog(getActivity(), "IFD card absent", false);
            }

		}catch (Exception e) {
            Log.d("CardReader", "Error : " + e.getMessage());

            CommonUtilities.showCommonDialog(getActivity(), "Failed.Please try again.", false);
        }
	}

	// ################ API CALLS

	public void submitVisitor() {
		// check internet connection
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			// The device check runs only after the network check passes. Either failure dismisses
			// the progress dialog and shows a message instead of starting the task.
			if (CommonUtilities.isDeviceCheckPassed()) {

				new RegisterWalkInTask(addVisitorEndpoint, communityId, hour,minute,
						visitorName, lockName, emptyText, selectedIdType, idNumber, qrBottomOcr, parkingDate,doorTagText, cardNumberText, hasPhotoFlag, leftOcrCode, cardFileName, photoPath2, combinedText).execute();
				// The flag is cleared as soon as execute() returns, not when the task finishes.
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

	private void submitCheckInVisitor() {
		// check internet connection
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isDeviceCheckPassed()) {
				if (TextUtils.isEmpty(cardToken)) {
					cardToken = "";
				}
				new CheckInVisitorTask(checkInAction, communityId, checkInId , cardNumberText, qrVisitorToken).execute();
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
}
