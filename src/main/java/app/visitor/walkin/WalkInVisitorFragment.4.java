package app.visitor.walkin;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.device.ConnectionListener;
import c.j.a.exception.BluetoothCardReader;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkInVisitorFragment extends Fragment{

    private ConnectionListener statusListener = (aBoolean) -> {
        // The status is forwarded for both true and false. Module handling only runs on true.
        onStatusChanged(aBoolean);
        if (true == aBoolean) {
            if (bleController.getCurrentModule() != null) {
                // The module's flag type is read, but no flag type triggers an action here
                switch (bleController.getCurrentModule().getFlagType()) {
                    default:
                        break;
                }
            }
        }
    };


    /**
     * The registration task starts only when both the network and the host are reachable. Every
     * other path hides the progress dialog and shows one message.
     */
    public void onOpenDoorSuccess() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {

                new RegisterVisitorTask(editAction, communityId, checkInId, visitorName, lockName, emptyText, selectedIdType, idNumber, bleTagText, ocrLeft, hasPhotoFlag, cardNumberText, doorTagText,cardFileName,photoPath2, deviceAddress2).execute();
                CommonUtilities.isLoggedInFlag = false;

            }
            else {
                CommonUtilities.hideProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    public void onOpenDoorFailed() {

        Log.d("RegisterWalkInVisitorNew4", "open door failed");

        // The open-door dialog is closed first, so it does not stay under the failure dialog.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        showConnectionFailedDialog();
    }

    private String checkInId;

    private String lastNameText;
    private String companyText;

    /**
     * This uses the same reachability gate as onOpenDoorSuccess before starting the blacklist
     * check.
     */
    public void checkVisitorBlacklist() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                //Call AsyncTask to perform network operation on separate thread
                new BlacklistCheckTask(blacklistCheckAction, communityId, visitorName, idNumber).execute();
                CommonUtilities.isLoggedInFlag = false;

            }
            else {
                CommonUtilities.hideProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }



    public void loadDataFromBundle(){

        if(!detailValue.equalsIgnoreCase("")){
            try {
                JSONObject jsonDataMember = new JSONObject(detailValue);

                // Each pass reads the same keys, so the result equals one pass. An empty object
                // skips every read and leaves the fields as they were. A missing key throws, and
                // any reads after it in this pass are skipped.
                for (int i = 0; i < jsonDataMember.length(); i++) {

                    // These fields do not match their JSON keys. checkInType holds "name",
                    // extraFields "gender", photoPath "mobile", identityPhotoPath "identityType",
                    // deviceAddress3 "identityNo", cardToken "identificationPhoto" and
                    // lastNameText "photo".
                    checkInType = jsonDataMember.getString("name");
                    extraFields = jsonDataMember.getString("gender");
                    photoPath = jsonDataMember.getString("mobile");
                    identityPhotoPath = jsonDataMember.getString("identityType");
                    deviceAddress3 = jsonDataMember.getString("identityNo");
                    cardToken = jsonDataMember.getString("identificationPhoto");
                    lastNameText = jsonDataMember.getString("photo");

                    // detailExtra is parsed inside the member loop. A parse failure here is caught
                    // by the same handler, but the member fields already read stay set.
                    JSONObject jsonDataExtra = new JSONObject(detailExtra);
                    for (int j = 0; j < jsonDataExtra.length(); j++) {
                        companyText = jsonDataExtra.getString("EXTRA_FIELD");
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
            }
        }

        // The prefilled path needs cardNumber2 to be "Y". The "N" branch below only restores the
        // ID number.
        if(visitorType != null && cardNumber2.equalsIgnoreCase("Y")){

            nameField.setText(checkInType);

            {

                // A JSON null comes back from getString as the text "null", so that text is
                // treated as no photo, just like an empty string.
                if(!cardToken.equalsIgnoreCase("") && !cardToken.equals("null")){
                    if(cardToken != null) {
                        Bitmap bitmap = imageLoader.loadImageSync(cardToken);
                        photoView.setImageBitmap(bitmap);
                        addPhotoLayout.setVisibility(View.GONE);
                        cameraImage.setVisibility(View.VISIBLE);
                        cropBitmap = bitmap;
                        if(cropBitmap != null) {
                            // The identification photo's saved file path goes to photoPath2, and
                            // the visitor photo's path goes to cardFileName. Both are sent with
                            // the registration task.
                            Uri imageUri = saveBitmapToGallery(getContext(), cropBitmap);
                            photoPath2 = new File(getRealPathFromUri(imageUri)).toString();
                        } else {
                            addPhotoLayout.setVisibility(View.VISIBLE);
                            cameraImage.setVisibility(View.GONE);
                            Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading photo link");
                        }
                    }
                }


                if(!lastNameText.equalsIgnoreCase("") && !lastNameText.equals("null")){
                    if(lastNameText != null){
                        Bitmap bitmap = imageLoader.loadImageSync(lastNameText);
                        headCropBitmap = bitmap;

                        // A null bitmap switches back to the add-photo layout, so the user can
                        // take the photo again.
                        if(bitmap != null) {
                            Uri imageUri = saveBitmapToGallery(getContext(), headCropBitmap);
                            cardFileName = new File(getRealPathFromUri(imageUri)).toString();

                        } else {
                            addPhotoLayout.setVisibility(View.VISIBLE);
                            cameraImage.setVisibility(View.GONE);
                            Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading identification photo link");
                        }

                    }
                }

                // Extra fields are rebuilt only when EXTRA_FIELD held real content. An empty
                // string or "null" leaves the dynamic layout untouched.
                if(companyText != null && !companyText.equals("") && !companyText.equals("null")) {
                    previousExtraFields = parseExtraFields();
                    if(previousExtraFields != null && previousExtraFields.size() > 0){
                        addExtraFieldViews();
                    }
                }

                // A number containing "+" carries its country code, so the field is bound to the
                // picker and the full number is passed to it. Otherwise the text is shown as
                // stored, unless it is the literal "null".
                if(photoPath.contains("+")){
                    countryCodePicker.registerCarrierNumberEditText(mobileEdit);
                    mobileEdit.setText(photoPath);
                    countryCodePicker.setFullNumber(mobileEdit.getText().toString());
                }
                else {
                    if(!photoPath.equals("null")) {
                        mobileEdit.setText(photoPath);
                    }
                }

                // A stored code is turned into the spinner's label before matching. For example,
                // "M" becomes the txt_male text, and the next loop then finds that text in
                // genderOptions. The conversion happens on the first pass, so an empty
                // genderOptions leaves the code unconverted.
                for(int i = 0; i< genderOptions.length; i++){
                    if(extraFields.equalsIgnoreCase("M")){
                        extraFields = getResources().getString(R.string.txt_male);
                    }
                    else if(extraFields.equalsIgnoreCase("F")){
                        extraFields = getResources().getString(R.string.txt_female);
                    }
                }

                // Matching ignores case. If several options match, the last one stays selected. If
                // none match, the spinner keeps its current selection.
                for(int i = 0; i< genderOptions.length; i++){
                    if(genderOptions[i].equalsIgnoreCase(extraFields)){
                        genderSpinner.setSelection(i);
                    }
                }

                // "LICENSE", "ID" and "PASSPORT" map to their localized labels. Any other value is
                // left as it is and matched against idTypeLabels unchanged.
                for(int i = 0; i< idTypeLabels.length; i++){
                    if(identityPhotoPath.equalsIgnoreCase("LICENSE")){
                        identityPhotoPath = getResources().getString(R.string.txt_driving_license);
                    }
                    else if(identityPhotoPath.equalsIgnoreCase("ID")){
                        identityPhotoPath = getResources().getString(R.string.txt_id_no);
                    }
                    else if(identityPhotoPath.equalsIgnoreCase("PASSPORT")){
                        identityPhotoPath = getResources().getString(R.string.txt_passport);
                    }
                }

                for(int i = 0; i< idTypeLabels.length; i++){
                    if(idTypeLabels[i].equalsIgnoreCase(identityPhotoPath)){
                        idTypeSpinner.setSelection(i);
                    }
                }

                idNumberInput.setText(deviceAddress3);
                idLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (ocrBottom != null && ocrBottom.equalsIgnoreCase("N")) {


            idNumberInput.setText(emptyStringFieldTwo);
            idLabel.setVisibility(View.VISIBLE);


        }

    }

    public void addExtraFieldViews(){
        for(int i=0;i<previousExtraFields.size();i++) {
            HashMap<String, Object> map = previousExtraFields.get(i);
            deviceName = (String) map.get("id");
            dynamicFieldNames.add(deviceName);

            String bleTagHint = (String) map.get("name");
            String bleTagText = (String) map.get("value");

            // companyEditText and deviceName are overwritten on each pass. After the loop they
            // refer to the last field built.
            companyEditText = new EditText(getActivity());
            dynamicFields.add(companyEditText);
            companyEditText.setId(View.generateViewId());
            // The AllCaps filter uppercases typed input. The hint is uppercased separately to
            // match.
            companyEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            companyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            companyEditText.setMaxLines(1);
            companyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.common_font_size));
            companyEditText.setHint(bleTagHint.toUpperCase());
            companyEditText.setHintTextColor(getResources().getColor(R.color.common_grey_line_color));
            companyEditText.setTextColor(getResources().getColor(R.color.black));
            companyEditText.setText(bleTagText);

            companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == false) {
                        hideKeyboard(v);
                    } else {
                        toggleKeyboard(v);
                    }
                }
            });

            LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // TextInputLayout is a LinearLayout, so it can take LinearLayout params. The same
            // margin dimension is used on all four sides.
            LinearLayout linearLayout = new TextInputLayout(getActivity());
            linearLayout.setId(View.generateViewId());
            int sideMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            int bottomMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            tilParams.setMargins(sideMargin, (int) getResources().getDimension(R.dimen.common_margin_size), sideMargin, bottomMargin);
            linearLayout.setLayoutParams(tilParams);

            linearLayout.addView(companyEditText);
            dynamicEditLayout.addView(linearLayout);
        }
    }

    /**
     * The source depends on the calling screen: visitorExtraField when opened from "vstPrfFrg",
     * companyText otherwise. The input must be a JSON array of objects with "id", "name" and
     * "value".
     */
    public ArrayList<HashMap<String, Object>> parseExtraFields(){

        String strings;
        if(sourceFragment.equals("vstPrfFrg")){
            strings= visitorExtraField;
        }else{
            strings= companyText;
        }

        ArrayList<HashMap<String, Object>> extraFieldArray = new ArrayList<>();

        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(strings);

            for(int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonData2 = jsonArray.getJSONObject(i);

                String id = jsonData2.getString("id");
                String name = jsonData2.getString("name");
                String value = jsonData2.getString("value");

                HashMap<String, Object> map = new HashMap<>();
                map.put("id", id);
                map.put("name", name);
                map.put("value", value);

                extraFieldArray.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extraFieldArray;

    }

    /**
     * This works like addExtraFieldViews but takes its entries from doorRecords and leaves every
     * field empty instead of prefilled.
     */
    public void addExtraFieldViewsFromList(){
        for(int i=0; i<doorRecords.size(); i++) {
            HashMap<String, Object> map = doorRecords.get(i);
            deviceName = (String) map.get("id");
            dynamicFieldNames.add(deviceName);

            String bleTagHint = (String) map.get("name");

            companyEditText = new EditText(getActivity());
            dynamicFields.add(companyEditText);
            companyEditText.setId(View.generateViewId());
            companyEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            companyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            companyEditText.setMaxLines(1);
            companyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.common_font_size));
            companyEditText.setHint(bleTagHint.toUpperCase());
            companyEditText.setHintTextColor(getResources().getColor(R.color.common_grey_line_color));
            companyEditText.setTextColor(getResources().getColor(R.color.black));

            companyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus == false) {
                        hideKeyboard(v);
                    } else {
                        toggleKeyboard(v);
                    }
                }
            });

            LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new TextInputLayout(getActivity());
            linearLayout.setId(View.generateViewId());
            int sideMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            int bottomMargin = (int) getResources().getDimension(R.dimen.common_margin_size);
            tilParams.setMargins(sideMargin, (int) getResources().getDimension(R.dimen.common_margin_size), sideMargin, bottomMargin);
            linearLayout.setLayoutParams(tilParams);

            linearLayout.addView(companyEditText);
            dynamicEditLayout.addView(linearLayout);
        }
    }

    /**
     * visitorType takes the previous visit date. When detailExtra is empty or lacks the key, it
     * keeps its earlier value, which is "" by default.
     */
    public void parsePreviousVisitDate(){

        if(!detailExtra.equalsIgnoreCase("")){
            try {
                JSONObject jsonDataExtra = new JSONObject(detailExtra);

                for (int x = 0; x < jsonDataExtra.length(); x++) {
                    visitorType = jsonDataExtra.getString("previousVisitDate");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
            }
        }

    }

    private AlertDialog dialog;

    private Bitmap cardPhoto;
    String photoPath2, cardFileName;

    private EditText nameField, idNumberInput, companyEditText, mobileEdit;
    private TextView idLabel;

    private Spinner genderSpinner,idTypeSpinner;

    private ImageView photoView,cameraImage;

    private String idNumber, hasPhotoFlag;
    String deviceName = "";
    private String emptyText = "";

    private String[] genderOptions = null;
    private String[] idTypeLabels = null;

    private String blacklistCheckAction = "checkVisitorBlacklist";
    private String editAction = "editVisitor";

    private LinearLayout addPhotoLayout,genderFieldLayout,dynamicEditLayout;

    private CountryCodePicker countryCodePicker;
    private String lockName;
    private String doorTagText = "";

    private String sourceFragment = "",detailValue = "",detailExtra = "", visitorId;
    private String visitorExtraField, visitorName;
    private String emptyStringFieldTwo = "", visitorType = "";

    ImageLoader imageLoader = ImageLoader.getInstance();

    String communityId;
    private String photoPath;
    private String extraFields;
    private String identityPhotoPath;
    private String deviceAddress3;
    private String cardToken;
    Bitmap headCropBitmap;
    Bitmap cropBitmap;
    private String ocrBottom;
    private String cardNumber2;

    private String cardNumberText;
    private String bleTagText = "";
    private String selectedIdType;
    private String checkInType;
    private int ocrLeft;

    private ArrayList<HashMap<String, Object>> previousExtraFields = new ArrayList<>();
    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> doorRecords = new ArrayList<>();

    private PendingIntent usbPermissionIntent;

    private List<BluetoothGattCharacteristic> gattCharacteristics;


    /**
     * dynamicFields and dynamicFieldNames are parallel lists. Both extra-field builders append to
     * them together, so index i of one always pairs with index i of the other. Calling a builder
     * twice appends a second set of entries.
     */
    List<EditText> dynamicFields = new ArrayList<>();
    List<String> dynamicFieldNames = new ArrayList<>();

    String deviceAddress2 = "";

    BluetoothDevice bluetoothDevice;
    ArrayList<BluetoothDevice> foundDevices;

    BluetoothAdapter bluetoothAdapter2 = null;

    BluetoothSocket bluetoothSocket;

    InputStream socketInput;
    OutputStream socketOutput;

    private BluetoothCardReader cardReader;

}
