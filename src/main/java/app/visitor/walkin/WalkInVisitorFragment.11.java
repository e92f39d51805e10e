package app.visitor.walkin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import app.device.ConnectionListener;
import c.j.a.exception.BluetoothCardReader;
import com.ixririx.ioicommunity.BLE_lift.BleEncryptUtils;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalkInVisitorFragment extends Fragment {

    SessionManager helper;
    private CountryCodePicker countryCodePicker;
    private String vehicleRequired;
    private boolean isNewVisitor;
    private boolean editModeFlag;
    private Button submitButton;
    private String visitorName;
    private Spinner genderSpinner;
    private Spinner idTypeSpinner;
    private ImageView visitorImageView;
    private EditText nameField;
    private Bitmap capturedBitmap;
    private EditText idNumberInput;
    private String visitorToken;
    HashMap<String, Object> responseData;
    private String registeredTime;
    Boolean isSuccess;
    private String visitorListType;
    private String visitorPhotoPath;
    private String identityPhotoPath;
    private String mobileRequired;
    private String genderRequired;
    private String extraFields;
    private String identityRequired;
    private String visitPurpose;
    private String referenceNo;
    private String vehicleNo;
    Bitmap visitorBitmap;
    private BleEncryptUtils ble_encrypter;
    Bitmap identityBitmap;
    private String identityNo;
    private List<BluetoothGattCharacteristic> g_listGattCharacteristics;
    String cardNo;
    private String identityType;
    private BluetoothCardReader g_mBluetoothCardReader;
    private LinearLayout extraFieldLayout;
    MultipartParams apiRequest = new MultipartParams();
    String errorMessage = "";
    private String actionType = "I";
    private String verifyToken = "";
    private String mobileNo = "";
    private String genderText = "";
    private String scanID = "";
    private String warningMessage = "";
    ArrayList<HashMap<String, Object>> visitorList = new ArrayList<>();
    ArrayList<HashMap<String, Object>> purposeList = new ArrayList<>();
    List<String> spinnerItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> cachedVisitors = new ArrayList<>();

    private ConnectionListener btStatusListener = new ConnectionListener()
    {
        @Override
        public void onConnectionChanged(boolean is_connected)
        {
            onStatusChanged(is_connected);

            if (is_connected && accessSession.getCardReader() != null)
            {
                accessSession.getCardReader().getReaderType().ordinal();
            }
        }
    };


    /**
     * Registers or updates a visitor by visitor id. The response is kept in the fragment's
     * responseData, isSuccess and errorMessage fields.
     */
    private class RegisterVisitorTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient= new WebServiceClient();
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorName;
        private final String identityType;
        private final String identityNo;
        private final String gender;
        private final String mobile;
        private final String vehicleNo;
        private final int totalVisitor;
        private final String visitPurpose;
        private final String reference;
        private final String visitorPassId;
        private String arrExtraField;

        RegisterVisitorTask(String action,
                String token,
                String visitorId,
                String visitorName,
                String mobile,
                String gender,
                String identityType,
                String identityNo,
                String vehicleNo,
                int totalVisitor,
                String visitPurpose,
                String reference,
                String visitorPassId,
                String vPhoto,
                String iPhoto,
                String arrExtraField) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorName = visitorName;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.gender = gender;
            this.mobile = mobile;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = totalVisitor;
            this.visitPurpose = visitPurpose;
            this.reference = reference;
            this.visitorPassId = visitorPassId;
            this.arrExtraField = arrExtraField;
            this.visitorPhotoPath = vPhoto;
            this.identityPhotoPath = iPhoto;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // apiRequest is the fragment-wide field, not a new instance. This task adds its keys
            // to whatever instance is current.
            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iVisitorId", visitorId);
            apiRequest.putString("sVisitorName", visitorName);

            // identityRequired, genderRequired and mobileRequired must be set before execute,
            // since equals is called on each field. Each optional field is sent only when its flag
            // is exactly "Y".
            if (identityRequired.equals("Y"))
                apiRequest.putString("sIdentityType", identityType);

            apiRequest.putString("sIdentityNo", identityNo);

            if (genderRequired.equals("Y"))
                apiRequest.putString("sGender", gender);

            if (mobileRequired.equals("Y"))
                apiRequest.putString("sMobile", mobile);

            apiRequest.putString("sVehicleNo", vehicleNo);
            apiRequest.putInt("iTotalVisitor", totalVisitor);
            apiRequest.putString("sVisitPurpose", visitPurpose);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("iVisitorPassId", visitorPassId);

            if (arrExtraField != null && !arrExtraField.equals(""))
                apiRequest.putString("arrExtraField", arrExtraField);

            // A photo is attached only when its path is non-null, non-empty and not the literal
            // text "null". A missing file is logged and the request goes out without it.
            if (visitorPhotoPath != null && !TextUtils.isEmpty(visitorPhotoPath) && !visitorPhotoPath.equals("null")) {
                try {
                    apiRequest.putFile("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (identityPhotoPath != null && !TextUtils.isEmpty(identityPhotoPath) && !identityPhotoPath.equals("null")) {
                try {
                    apiRequest.putFile("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            responseData = apiClient.send(apiRequest);

            // status
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RegisterWalkInVisitorNew4", "getStatus: " + isSuccess);

            if (!isSuccess) {

                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

                // errorMessage is written only on failure, so on success it still holds whatever
                // an earlier run left.
                errorMessage = responseData.get("error").toString();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //call dialog progress bar
            if (!isNewVisitor && !editModeFlag)
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A blacklisted identity takes precedence: it goes to the blacklist dialog even when
            // isSuccess is true.
            if (isSuccess && !errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                try {

                    // Seconds since the epoch as text, e.g. 1234567890123 ms gives "1234567890".
                    Long id = System.currentTimeMillis() / 1000;
                    registeredTime = id.toString();
                    visitorListType = "myVisitor";

                    // New and edited visitors continue into submitCheckInVisitor, which leaves
                    // dialog dismissal and temp file cleanup to the check-in step. Only the other
                    // path dismisses and cleans up here.
                    if (isNewVisitor || editModeFlag) {

                        submitCheckInVisitor();

                    } else {

                        CommonUtilities.dismissProgressDialog();

                        cleanupTempFiles();

                        showActionDialog(actionType, visitorName);
                    }


                } catch (Exception ex) {

                    CommonUtilities.dismissProgressDialog();

                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + ex.getMessage());
                }
            } else if (errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {

                CommonUtilities.dismissProgressDialog();

                showBlacklistedDialog();

                // Cleared so that the next registration is not taken for a blacklisted one.
                errorMessage = "";

            } else {

                CommonUtilities.dismissProgressDialog();

                //Create object of AlertDialog Builder class
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder
                        .setMessage("Register unsuccessful. Please try again later.")
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = builder.create();

                // show alert
                alertDialog.show();
            }
        }
    }

    /**
     * Registers a walk-in visitor for a resident and property. Its onPostExecute always dismisses
     * the progress dialog and removes temp files first.
     */
    private class RegisterWalkInTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient= new WebServiceClient();
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";
        private final String action;
        private final String token;
        private final int residentId;
        private final int propertyId;
        private final String visitorName;
        private final String contactNo;
        private final String gender;
        private final String identityType;
        private final String identityNo;
        private final String withVehicle;
        private final String vehicleNo;
        private final String visitorPassId;
        private final String reference;
        private final String visitPurpose;
        private final int totalVisitor;
        private String arrExtraField;

        RegisterWalkInTask(String action,
                           String token,
                           int residentId,
                           int propertyId,
                           String visitorName,
                           String contactNo,
                           String gender,
                           String identityType,
                           String identityNo,
                           String withVehicle,
                           String vehicleNo,
                           String visitorPassId,
                           String reference,
                           String visitPurpose,
                           int totalVisitor,
                           String vPhoto,
                           String iPhoto,
                           String arrExtraField) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.visitorName = visitorName;
            this.contactNo = contactNo;
            this.gender = gender;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.withVehicle = withVehicle;
            this.vehicleNo = vehicleNo;
            this.visitorPassId = visitorPassId;
            this.reference = reference;
            this.visitPurpose = visitPurpose;
            this.totalVisitor = totalVisitor;
            this.visitorPhotoPath = vPhoto;
            this.identityPhotoPath = iPhoto;
            this.arrExtraField = arrExtraField;
        }

        @Override
        protected Void doInBackground(Void... params) {

            apiRequest.putString("sRequestType", "POST");
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("sPlatform", "ANDROID");
            apiRequest.putInt("iResidentId", residentId);
            apiRequest.putInt("iPropertyId", propertyId);
            apiRequest.putString("sVisitorName", visitorName);

            if (mobileRequired.equals("Y"))
                apiRequest.putString("sVisitorContactNo", contactNo);

            if (genderRequired.equals("Y"))
                apiRequest.putString("sGender", gender);

            if (identityRequired.equals("Y"))
                apiRequest.putString("sIdentityType", identityType);

            apiRequest.putString("sIdentityNo", identityNo);
            apiRequest.putString("sWithVehicle", withVehicle);

            // The vehicle number is sent only when vehicleRequired is "Y" in any case and a number
            // was given. sWithVehicle is always sent.
            if(vehicleRequired.equalsIgnoreCase("Y")){
                if(vehicleNo != null) {
                    apiRequest.putString("sVehicleNo", vehicleNo);
                }
            }

            apiRequest.putString("iVisitorPassId", visitorPassId);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("sVisitPurpose", visitPurpose);
            apiRequest.putInt("sTotalVisitor", totalVisitor);

            // Unlike RegisterVisitorTask, only a null path skips the photo here, and arrExtraField
            // below is sent even when empty.
            if (visitorPhotoPath != null) {
                try {
                    apiRequest.putFile("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (identityPhotoPath != null) {
                try {
                    apiRequest.putFile("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            apiRequest.putString("arrExtraField", arrExtraField);

            responseData = apiClient.send(apiRequest);

            // status
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RegisterWalkInVisitorNew4", "getStatus: " + isSuccess);

            if (!isSuccess) {

                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

                errorMessage = responseData.get("error").toString();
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

            // Done before branching, so success, blacklist and failure all leave no dialog or temp
            // files behind.
            CommonUtilities.dismissProgressDialog();
            cleanupTempFiles();

            if (isSuccess && !errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                try {

                    Long id = System.currentTimeMillis() / 1000;
                    registeredTime = id.toString();
                    visitorListType = "myVisitor";

                    // While cached visitors remain, processStoredRecords takes over instead of the
                    // completion dialog.
                    if (cachedVisitors.size() == 0) {
                        showActionDialog(actionType, visitorName);
                    } else {
                        processStoredRecords();
                    }

                } catch (Exception ex) {

                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + ex.getMessage());
                }
            } else if (errorMessage.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {

                showBlacklistedDialog();

                errorMessage = "";

            } else {

                //Create object of AlertDialog Builder class
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder
                        .setMessage("Register unsuccessful. Please try again later.")
                        .setPositiveButton(getResources().getString(R.string.txt_action_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = builder.create();

                // show alert
                alertDialog.show();
            }
        }
    }

    /**
     * Checks in a visitor by id, reference and visitor token after a registration on the new/edit
     * path.
     */
    private class CheckInVisitorTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient api= new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String visitorToken;
        private final String reference;

        CheckInVisitorTask(String action, String token, String visitorId, String reference, String visitorToken)
        {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A new instance, so none of the registration fields or photo files put by the
            // registration tasks go out with the check-in.
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", action);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iVisitorId", visitorId);
            apiRequest.putString("sReference", reference);
            apiRequest.putString("sVisitorToken", visitorToken);

            responseData = api.send(apiRequest);

            // status
            isSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            Log.d("RegisterWalkInVisitorNew4", "status: " + isSuccess);

            if (isSuccess)
                Log.d("RegisterWalkInVisitorNew4", "Check In Visitor task success");
            else
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When this check fails, nothing below runs, including the dialog dismissal and the
            // cleanup.
            if (isAdded()) {

                CommonUtilities.dismissProgressDialog();
                cleanupTempFiles();

                if (isSuccess) {

                    try {

                        if(getActivity()!=null)
                        {
                            if (cachedVisitors.size() == 0) {
                                String msg = getResources().getString(R.string.txt_visitor_checked_in);
                                showActionDialog(actionType, visitorName);
                            } else {
                                processStoredRecords();
                            }
                        }

                    }catch (Exception ex)
                    {
                        Log.e("RegisterWalkInVisitorNew4", "onPostExecute Error:" + ex.getMessage());
                    }

                } else {

                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads gender, name, identity number and photo from the card through g_mBluetoothCardReader
     * in fixed command groups. Then it fills the form on the UI thread, behind a progress dialog
     * that cannot be cancelled.
     */
    public class ReadCardTask extends AsyncTask<String, Context, Void> {
        private ProgressDialog dialog;
        byte[] mResponse;

        String strMyNumber;
        String strGender;
        String tmpCardNo;
        String strMyNumber1;

        String send_apdu_select = "00A404000AA0000000744A504E0010";
        String send_apdu_1 = "C832000005080000";
        String send_apdu_1a = "CC0000000801000100";
        String send_apdu_3 = "CC060000";
        byte[] m_response = new byte[1024];
        int[] response_len = new int[2];

        Bitmap profileImage = null;

        @Override
        protected Void doInBackground(String... params) {
            // The select command is sent only in this first group, so the later groups rely on it
            // having been sent first. Each group reads one field into m_response, with its length
            // in response_len[0].
            String[] readData = new String[]{send_apdu_select, send_apdu_1 + "0100", send_apdu_1a + "1E010100", send_apdu_3 + "01"}; // get gender
            for (int i = 0; i < 4; i++) {
                mResponse = CommonUtilities.hexToBytes(readData[i]);
                try {
                    // Only the response to the last command of a group is kept. The earlier
                    // commands share the m_response buffer and their responses are overwritten. A
                    // nonzero return or an exception leaves the field null and the reads carry on.
                    if (g_mBluetoothCardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 3) {
                        strGender = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0]));
                        Log.d("Reader", strGender);
                    }
                } catch (Exception e) {
                }
            }

            // strMyNumber holds the name text read here, with tabs and newlines removed before it
            // is shown.
            String[] readData2d = new String[]{send_apdu_1 + "2800", send_apdu_1a + "E9002800", send_apdu_3 + "28"}; // get name from device
            for (int i = 0; i < 3; i++) {
                mResponse = CommonUtilities.hexToBytes(readData2d[i]);
                try {
                    if (g_mBluetoothCardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 2) {
                        strMyNumber = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0])); //name from device
                        strMyNumber = strMyNumber.replaceAll("\t", "");
                        strMyNumber = strMyNumber.replaceAll("\n", "");
                        Log.d("Reader", strMyNumber); // name from device
                    }
                } catch (Exception e) {
                }
            }

            String[] readData2e = new String[]{send_apdu_1 + "0D00", send_apdu_1a + "11010D00", send_apdu_3 + "0D"}; // get identity number
            for (int i = 0; i < 3; i++) {
                mResponse = CommonUtilities.hexToBytes(readData2e[i]);
                try {
                    if (g_mBluetoothCardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 2) {
                        strMyNumber1 = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0]));
                    }
                } catch (Exception e) {
                }
            }

            // tmpCardNo is read every time but is shown only when strMyNumber1 comes back null or
            // empty.
            String[] readData2a = new String[]{send_apdu_1 + "0800", send_apdu_1a + "1F010800", send_apdu_3 + "08"}; // identity number used when the one above is empty
            for (int i = 0; i < 3; i++) {
                mResponse = CommonUtilities.hexToBytes(readData2a[i]);
                try {
                    if (g_mBluetoothCardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && i == 2) {
                        tmpCardNo = CommonUtilities.hexToAscii(CommonUtilities.bytesToHexString(m_response, response_len[0]));
                    }
                } catch (Exception e) {
                }
            }

            // photo is read in blocks of 255 bytes; the offset is sent low byte first
            String value2 = "";
            // The first photo block starts at offset 3, and each pass moves on by the 255-byte
            // block length.
            int cnt = 3;
            int moreData = 1;
            do {
                StringBuilder offsetBuilder = new StringBuilder();
                offsetBuilder.append(Integer.toHexString(cnt));
                String apdu_tmp1;
                // A single hex digit is padded and given a zero high byte, e.g. 3 becomes "03 00",
                // sent as "0300".
                if (offsetBuilder.length() < 2 && offsetBuilder.length() > 0) {
                    offsetBuilder.insert(0, '0');
                    apdu_tmp1 = offsetBuilder.append(" 00").toString();
                } else {
                    // Any other length is read as three hex digits: the last two become the low
                    // byte and the first digit the high byte, e.g. 258 = 0x102 gives "02 01", sent
                    // as "0201". The branch assumes exactly three digits.
                    apdu_tmp1 = offsetBuilder.substring(1, 3) + " 0" + offsetBuilder.substring(0, 1);
                }
                String photoOffset = apdu_tmp1.replace(" ", "");
                String[] readPhoto = new String[]{send_apdu_1 + "FF00", "CC0000000802000100" + photoOffset + "FF00", send_apdu_3 + "FF"};
                for (int j = 0; j < 3; j++) {
                    mResponse = CommonUtilities.hexToBytes(readPhoto[j]);
                    try {
                        if (g_mBluetoothCardReader.transmit(mResponse.length, mResponse, response_len, m_response) == 0 && j == 2) {
                            String value = CommonUtilities.bytesToHexString(m_response, response_len[0]);
                            // The last two bytes (four hex digits) of each block response are
                            // dropped before it is appended. A response shorter than that throws,
                            // and the catch skips the block.
                            value2 = value2 + value.substring(0, value.length() - 4);
                        }
                    } catch (Exception ex) {
                    }
                }
                // Offsets run 3, 258, 513, ..., 4848. The next step would pass 5100, so the loop
                // stops after 20 block reads and the read at 5100 never happens.
                int nextOffset = cnt + 255;
                if (nextOffset > 5100) {
                    cnt += 5100 - cnt;
                    moreData = 0;
                } else {
                    cnt = nextOffset;
                }
            } while (moreData != 0);

            try {
                // value2 is the hex of all 20 photo blocks joined together. It passes through
                // these conversions, is decoded to a bitmap and scaled to the image view size. A
                // null bitmap is left unscaled, and a failure here leaves profileImage null.
                byte[] byte_array = org.apache.commons.codec.binary.Base64.encodeBase64(org.apache.commons.codec.binary.Hex.decodeHex(value2.toCharArray()));
                byte[] byte_array2 = org.apache.commons.codec.binary.Base64.decodeBase64(new String(byte_array, "UTF-8").getBytes("UTF-8"));
                profileImage = BitmapFactory.decodeByteArray(byte_array2, 0, byte_array2.length);
                if (profileImage != null) {
                    profileImage = Bitmap.createScaledBitmap(profileImage,
                            (int) getResources().getDimension(R.dimen.imgview_img_width),
                            (int) getResources().getDimension(R.dimen.imgview_img_height), true);
                }
            } catch (org.apache.commons.codec.DecoderException throwable_base64) {
                throwable_base64.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Getting data");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Only the first character counts: "L" selects gender position 1 and "P" position 2.
            // Anything else leaves the spinner where it was.
            if (strGender != null && !strGender.isEmpty()) {
                strGender = String.valueOf(strGender.charAt(0));
                if (strGender.equalsIgnoreCase("L")) {
                    genderSpinner.setSelection(1);
                } else if (strGender.equalsIgnoreCase("P")) {
                    genderSpinner.setSelection(2);
                }
            }

            nameField.setText(strMyNumber);

            InputFilter[] filterArray = new InputFilter[1];
            // The filter is set before setText, so the identity number placed in the field below
            // is also held to 12 characters.
            filterArray[0] = new InputFilter.LengthFilter(12);
            idNumberInput.setFilters(filterArray);

            if(strMyNumber1 == null || strMyNumber1.equals("")){  // if card does not store IC
                idNumberInput.setText(tmpCardNo);
            } else {
                idNumberInput.setText(strMyNumber1);
            }

            idNumberInput.setHint(getResources().getString(R.string.txt_id_capital).toUpperCase());

            // A card read always sets the identity type spinner to position 2.
            idTypeSpinner.setSelection(2);
        }
    }
}
