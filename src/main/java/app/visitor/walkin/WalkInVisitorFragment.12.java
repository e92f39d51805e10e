package app.visitor.walkin;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.ocr.ImageOptions;
import com.calsanix.reader.myid.MyID;
import com.calsanix.reader.myid.ReaderException;
import com.calsanix.reader.myid.ReaderInfo;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import app.device.ConnectionListener;
import c.j.a.exception.BluetoothCardReader;
import c.j.a.exception.CardChannel;
import c.j.a.exception.DeviceException;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import java.io.File;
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

public class WalkInVisitorFragment extends Fragment {

    File captureFile;
    String capturedImagePath;
    private Bitmap cardPhoto;
    private String cardNumber;
    private String callerTag;

    BluetoothDevice bluetoothDevice;
    BluetoothAdapter bluetoothAdapter2 = null;
    ArrayList<BluetoothDevice> foundDevices;
    private BluetoothLeScanner leScanner;
    BluetoothSocket bluetoothSocket;
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private boolean bleReadyFlag = false;
    private String cardAltId;
    private String cardTypeCode;
    private Object cardData;
    private String action = "I";
    private String idType = "";
    private String cardNumber2;
    private String cardToken;
    private String pendingAction;
    private String bluetoothName;

    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();
    private String sourceFragment = "";
    private CardChannel cardChannel;
    private BluetoothCardReader cardReader;
    private MyID myIdReader;
    String cardFileName;
    private Spinner genderSpinner;
    private EditText nameField;
    private TextView idLabel;
    private Spinner idTypeSpinner;
    private EditText idNumberInput;
    private LinearLayout captureLayout;
    private String fileName;
    private String lastVisitDate;
    private String mobileText;
    private LinearLayout addPhotoLayout;
    InputStream socketInput;
    OutputStream socketOutput;
    private Bitmap capturedBitmap;
    private ImageOptions cardRecognizer;

    // Readers
    private ConnectionListener statusListener = new ConnectionListener() {
        @Override
        public void onStatusChanged(boolean isConnected) {
            // Every status change reaches the fragment's own handler first, connected or not.
            WalkInVisitorFragment.this.onStatusChanged(isConnected);
            if (isConnected && accessSession.getCurrentDevice() != null) {
                // Reader type is looked up but nothing is done with it
                accessSession.getCurrentDevice().getReaderType().ordinal();
            }
        }
    };

    // ============================================================================================================
    // Readers Methods
    // ============================================================================================================

    private class ReaderConnectTask extends AsyncTask<Void, Void, Void> {

        boolean hasPairedDevices;

        ReaderConnectTask() {
            hasPairedDevices = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Waits 5 s before listing bonded devices. An interrupt is only logged and the listing
            // still runs.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }

            foundDevices = new ArrayList<BluetoothDevice>();
            bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter2.getBondedDevices();
            if (pairedDevices.size() > 0) {

                Log.d("CardReader", "Paired => " + pairedDevices.size());

                for (Iterator iter = pairedDevices.iterator(); iter.hasNext(); ) {

                    final BluetoothDevice device = (BluetoothDevice) iter.next();
                    String strName = device.getName();

                    if (strName != null) {
                        // Only bonded devices whose name contains "FT" are treated as card
                        // readers.
                        if (-1 != strName.indexOf("FT")) {
                            foundDevices.add(device);
                            bluetoothDevice = foundDevices.get(0);

                            Log.d("CardReader", bluetoothDevice.getAddress() + "  " + bluetoothDevice.getName());

                            try {
                                // Uses the standard Serial Port Profile UUID. The card reader is
                                // then driven over the socket's raw input and output streams.
                                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                                bluetoothSocket.connect();

                                socketInput = bluetoothSocket.getInputStream();
                                socketOutput = bluetoothSocket.getOutputStream();
                                cardReader = new BluetoothCardReader(socketInput, socketOutput);
                                Log.d("CardReader", "create socket ok");

                                Log.d("CardReader", "Version:" + cardReader.getVersion());

                                // Registered only after the version query succeeds. A
                                // DeviceException from either call is only logged.
                                cardReader.registerCardStatusHandler(rfidReaderHandler);
                            } catch (IOException e) {
                                Log.d("CardReader", "create socket error");
                            } catch (DeviceException e) {
                                Log.d("CardReader", "Error : " + e.toString());
                            }
                        }
                    }
                }
                // Set whenever any bonded device exists, even if no name matched. A socket
                // connection is only attempted for matching names.
                hasPairedDevices = true;
            } else {
                Log.d("CardReader", "No devices.");
                hasPairedDevices = false;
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
            CommonUtilities.dismissProgressDialog();

            if (hasPairedDevices) {
                if (bluetoothSocket.isConnected()) {

                    try {
                        int cardStatus = cardReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : "+ cardStatus );

                        // Only status 1 leads to powering on. A powerOn result of 0 starts the
                        // card read; any other result is only logged.
                        if(cardStatus == 1) {
                            int status = cardReader.powerOn();
                            if (status == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new BluetoothCardReadTask().execute();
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

                // Plain execute() runs AsyncTasks one at a time on the shared serial executor. So
                // this close task starts only after the read task's background work has finished.
                if (cardReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new ReaderCloseTask().execute();
                }

            } else {
                CommonUtilities.showCommonDialog(getActivity(), "No device found.", false);
            }

        }
    }

    private class ReaderCloseTask extends AsyncTask<Void, Void, Void> {

        ReaderCloseTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cardReader.powerOff();
                cardReader.shutdown();
                bluetoothSocket.close();
                bluetoothSocket = null;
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
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

        }
    }

    public class CardDataTask extends AsyncTask<String, Context, Void> {

        private ProgressDialog progressDialog;
        byte[] apdusCommands;
        String strTypeValue;
        String strNameValue;
        String strIdentityNumberValue;
        String strIdentityNumberOld;
        String strSelectCommand = "00A404000AA0000000744A504E0010";
        String strReadCommand1 = "C832000005080000";
        String strReadCommand1Pattern = "CC0000000801000100";
        String strReadCommand2Pattern = "CC060000";

        byte[] responseData = new byte[1024];
        int[] responseLength = new int[2];

        Bitmap bitmapImage = null;

        @Override
        protected Void doInBackground(String... strings) {

            String strCommand = strSelectCommand;
            String strApdusPrefix = strReadCommand1;

            String[] strArrCommand0 = new String[4];
            strArrCommand0[0] = strCommand;
            strArrCommand0[1] = strApdusPrefix + "0100";
            strArrCommand0[2] = strReadCommand1Pattern + "1E010100";
            strArrCommand0[3] = strReadCommand2Pattern + "01";

            // Each group sends its commands in order, all sharing the responseData buffer. Only
            // the reply to the group's last command is kept, converted from hex to ASCII. An
            // exception or non-zero transmit result is ignored and the loop moves on.
            for (int i = 0; i < 4; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand0[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 3) {
                            strTypeValue = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Same pattern, reading the identity number.
            String[] strArrCommand1 = new String[3];
            strArrCommand1[0] = strApdusPrefix + "0D00";
            strArrCommand1[1] = strReadCommand1Pattern + "11010D00";
            strArrCommand1[2] = strReadCommand2Pattern + "0D";

            for (int i = 0; i < 3; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand1[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 2) {
                            strIdentityNumberValue = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Same pattern, reading the second identity number, which is shown only when the first
            // comes back empty.
            String[] strArrCommand2 = new String[3];
            strArrCommand2[0] = strApdusPrefix + "0800";
            strArrCommand2[1] = strReadCommand1Pattern + "1F010800";
            strArrCommand2[2] = strReadCommand2Pattern + "08";

            for (int i = 0; i < 3; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand2[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 2) {
                            strIdentityNumberOld = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Same pattern, reading the name.
            String[] strArrCommand3 = new String[3];
            strArrCommand3[0] = strApdusPrefix + "2800";
            strArrCommand3[1] = strReadCommand1Pattern + "E9002800";
            strArrCommand3[2] = strReadCommand2Pattern + "28";

            for (int i = 0; i < 3; i++) {
                apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand3[i]);
                try {
                    int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                    if (ret == 0) {
                        if (i == 2) {
                            strNameValue = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(responseData, responseLength[0]));
                            strNameValue = strNameValue.replaceAll("\t", "");
                            strNameValue = strNameValue.replaceAll("\n", "");
                            // "\\s+" also matches tabs and newlines, so the name ends with no
                            // whitespace at all, including between words.
                            strNameValue = strNameValue.replaceAll("\\s+", "");
                        }
                    }
                } catch (Exception e) {

                }
            }

            String strAllData = "";
            boolean b = true;
            // Reads the photo in 20 blocks of 255 bytes. begin takes 3, 258, 513 and so on up to
            // 4848, and the loop ends once it passes 5100 (3 + 255 × 20 = 5103).
            for (int begin = 3; b; ) {
                boolean bEqual = false;
                int nRead = 255;
                String str = Integer.toHexString(begin);
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                // The offset goes into the command low byte first. 3 is hex "3", padded to "03"
                // with "00" appended, giving "0300". 258 is hex "102", which gives "02" then "01",
                // so "0201".
                if (sb.length() < 2 && sb.length() > 0) {
                    sb.insert(0, '0');
                    str = sb.append(" 00").toString();
                } else {
                    String sb1 = sb.substring(1, 3);
                    String sb2 = sb.substring(0, 1);
                    str = sb1 + " 0" + sb2;
                }
                str = str.replace(" ", "");

                String[] strArrCommand = new String[3];
                strArrCommand[0] = strReadCommand1 + "FF00";
                strArrCommand[1] = "CC0000000802000100" + str + "FF00";
                strArrCommand[2] = strReadCommand2Pattern + "FF";
                for (int i = 0; i < 3; i++) {
                    apdusCommands = CommonUtilities.hexStringToBytes(strArrCommand[i]);
                    try {
                        int ret = cardChannel.transmit(apdusCommands.length, apdusCommands, responseLength, responseData);
                        if (ret == 0) {
                            if (i == 2) {
                                String strAPDU = CommonUtilities.bytesToHexString(responseData, responseLength[0]);
                                // Drops the last four hex characters, the two-byte ISO 7816 status
                                // word, so only data bytes are appended to strAllData.
                                String strPureCode = strAPDU.substring(0, strAPDU.length() - 4);
                                strAllData += strPureCode;
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                begin = begin + nRead;
                if (begin > 5100) {
                    nRead = 5100 - begin;
                    bEqual = false;
                } else {
                    bEqual = true;
                }
                b = bEqual;
            }

            // strAllData holds the hex of all blocks joined in read order. The decoded bitmap is
            // scaled to the image view's width and height dimension resources.
            try {
                byte[] b1 = Hex.decodeHex(strAllData.toCharArray());

                byte[] bytes_str = Base64.encodeBase64(b1);

                byte[] bytes_last = Base64.decodeBase64(new String(bytes_str, "UTF-8").getBytes("UTF-8"));

                bitmapImage = BitmapFactory.decodeByteArray(bytes_last, 0, bytes_last.length);
                bitmapImage = Bitmap.createScaledBitmap(bitmapImage, (int) getResources().getDimension(R.dimen.imgview_img_width),
                        (int) getResources().getDimension(R.dimen.imgview_img_height), true);
            } catch (DecoderException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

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
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Gender codes map to spinner positions: "L" to 1 and "P" to 2. Any other value leaves
            // the selection unchanged.
            if (strTypeValue.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(1);
            } else if (strTypeValue.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(2);
            }

            nameField.setText(strNameValue);

            // Set before setText so the value from the card also passes through the 15-character
            // limit.
            InputFilter[] inputFilter = new InputFilter[1];
            inputFilter[0] = new InputFilter.LengthFilter(15);
            idNumberInput.setFilters(inputFilter);

            if (strIdentityNumberValue.equals("")) {
                idNumberInput.setText(strIdentityNumberOld);
            } else {
                idNumberInput.setText(strIdentityNumberValue);
            }

            idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
            idTypeSpinner.setSelection(2);
        }
    }

    private class BackgroundWorker extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        boolean cropMode;
        int rotation;

        BackgroundWorker(Bitmap bitmap, boolean cropMode, int rotation) {
            this.bitmap = bitmap;
            this.cropMode = cropMode;
            this.rotation = rotation;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The OCR runs on the main thread; this background method only queues it. The runnable
            // is posted before the task's result, so it runs before onPostExecute reads fileName
            // and lastVisitDate.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   runOcrOnBitmap(bitmap, cardRecognizer, cropMode, rotation);
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            resetCaptureState();

            if (fileName != null && !fileName.isEmpty()) {
                // Removes dots, backslashes and forward slashes from the recognized name. A null
                // or empty value clears the field instead.
                nameField.setText(fileName.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameField.getText().clear();
            }

            if (lastVisitDate != null && !lastVisitDate.isEmpty()) {
                // Spaces are removed from the value, and idLabel is made visible only when a value
                // exists.
                idNumberInput.setText(lastVisitDate.replace(" ", ""));
                idLabel.setVisibility(View.VISIBLE);
            } else {
                idNumberInput.getText().clear();
            }
            
        }
    }

    public class MyIdReadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                String portName = params[0];
                myIdReader.open(portName);
                // Fields change only when readData returns a ReaderInfo. Any other result keeps
                // the values from an earlier read.
                cardData = myIdReader.readData();
                if (cardData instanceof ReaderInfo) {
                    final ReaderInfo readerInfo = (ReaderInfo) cardData;
                    cardPhoto = myIdReader.getPhoto();
                    // cardNumber receives the name and callerTag the ID number, matching how
                    // onPostExecute applies them to nameField and idNumberInput.
                    cardNumber = readerInfo.getName();
                    callerTag = readerInfo.getIdNumber();
                    cardAltId = readerInfo.getAltIdNumber();
                    cardTypeCode = readerInfo.getGender();
                }
            } catch (ReaderException e) {
                e.printStackTrace();
                // The dialog and the reader close are posted to the main thread because this catch
                // runs in doInBackground.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.txt_invalid_card), false);
                        myIdReader.close();
                    }
                });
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
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                // Same "L"/"P" to spinner position mapping as CardDataTask. A null or empty code
                // leaves the spinner unchanged.
                if (cardTypeCode != null && !cardTypeCode.isEmpty()) {
                    if (cardTypeCode.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (cardTypeCode.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }
                }
                if (cardNumber != null && !cardNumber.isEmpty()) {
                    nameField.setText(cardNumber);
                }
                if ((callerTag != null && !callerTag.isEmpty()) || (cardAltId != null && !callerTag.isEmpty())) {
                    // callerTag takes priority. cardAltId is shown only when callerTag is empty.
                    if (callerTag.isEmpty()) {
                        idNumberInput.setText(cardAltId);
                    } else {
                        idNumberInput.setText(callerTag);
                    }

                    idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }
            }
        }
    }
}
