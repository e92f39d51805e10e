package app.visitor.walkin;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import app.api.ApiClient;
import app.device.BleManager;
import app.device.ConnectionListener;
import app.visitor.ScanQrCodeFragment;
import app.visitor.ScanQrFragment;
import com.calsanix.reader.myid.MyID;
import com.ixririx.ioicommunity.CCP.CountryCodePicker;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalkInVisitorFragment extends Fragment {

    private EditText mobileEdit, idNumberInput, companyEditText, nameField, carPlateEdit, companyField;
    private ImageView idImageView, cameraImage;
    private int hour, minute;

    /**
     * emptyText holds the selected gender code, "M" or "F". It starts as "" until a gender is
     * picked.
     */
    private String hourText, minuteText, idNumber, lockName,emptyText = "",capturedFileName = "";
    private Button readIdButton, registerButton,checkInButton;
    private LinearLayout addPhotoLayout,captureLayout, genderFieldLayout;
    private Spinner genderSpinner,idTypeSpinner;
    private String [] genderOptions = null;

    private String cardNumber2, cardData;
    private String lastVisitDate2 = "";

    private TextView idLabel, lastVisitLabel;
    private ScrollView scrollContainer;
    private CountryCodePicker countryCodePicker;
    private String visitorName;
    String combinedText = "";

    private ImageButton backButton, galleryButton;
    private Bitmap identificationBitmap;
    private String companyName;
    private String hasPhoto;

    private int ocrLeft;
    private String noOfVisitor;
    private Object cardReader;
    private MyID myIdReader;

    private AlertDialog dialog;

    private AccountSettingManager ocrSettings;

    private ApiClient apiClient;
    private String hasCardFlag;

    private String detectedMode = "";

    private app.device.BleManager accessSession;
    private String bleTagText="";
    private WeakHandler fragmentHandler;

    /**
     * Delay in milliseconds before the follow-up message after a successful read.
     */
    private static final long DELAY_RUNNABLE = 5000;

    /**
     * Action code passed to the check-in result dialog.
     */
    private String action = "I";
    private String sourceFragment="";
    private String autoCropFlag = "",pendingAction;

    /**
     * When this list is empty, the company name is read from companyField.
     */
    ArrayList<HashMap<String, Object>> deviceEntries = new ArrayList<>();
    ArrayList<HashMap<String, Object>> filteredPasses = new ArrayList<>();

    /**
     * dynamicFields and dynamicFieldNames are paired by index, so both lists must stay the same
     * length.
     */
    List<EditText> dynamicFields = new ArrayList<>();
    List<String> dynamicFieldNames = new ArrayList<>();

    public void setupListeners() {
        // The last-visit label is shown only when this screen was not opened from
        // "ScanQRcodeFragment2" or "ScanQRcodeFragment", and only when a last-visit date is set.
        if(!sourceFragment.equals("ScanQRcodeFragment2") && !sourceFragment.equals("ScanQRcodeFragment")) {
            if (lastVisitDate2 != null && !lastVisitDate2.equalsIgnoreCase("")) {
                lastVisitLabel.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]", lastVisitDate2));
                lastVisitLabel.setVisibility(View.VISIBLE);
                Log.d("RegisterWalkInVisitorNew4", "setOnClick: test4"+lastVisitDate2);
            }
        }

        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    toggleKeyboard(v);
                }
            }
        });

        idNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                    // When the ID field loses focus empty, the floating label hides and its text
                    // moves back into the hint.
                    if(idNumberInput.getText().toString().trim().isEmpty() && idNumberInput.getText().toString().equals("")){
                        Log.d("RegisterWalkInVisitorNew4", "onFocusChange: "+idLabel.getText());
                        // The hint is picked by comparing the label's current text with string
                        // resources. If the label matches none of them, the hint is left as it
                        // was.
                        if(idLabel.getText().equals(getResources().getString(R.string.txt_id_no_capital)) || idLabel.getText().equals(getResources().getString(R.string.txt_id_capital)) ||idLabel.getText().equals(getResources().getString(R.string.txt_id_no))){
                            idNumberInput.setHint(getResources().getString(R.string.txt_id_no_capital));
                        } else if(idLabel.getText().equals(getResources().getString(R.string.txt_driving_license_capital)) ){
                            idNumberInput.setHint(getResources().getString(R.string.txt_driving_license_capital));
                        }

                        idLabel.setVisibility(View.GONE); // Hide label
                    }else{
                        idLabel.setVisibility(View.VISIBLE);
                    }
                    idLabel.setTextColor(getResources().getColor(R.color.common_grey_line_color)); // Reset color

                } else {
                    toggleKeyboard(v);
                    idLabel.setVisibility(View.VISIBLE); // Show label
                    idLabel.setTextColor(getResources().getColor(R.color.common_background_color));
                    // The hint is cleared while focused because the visible label already names
                    // the field.
                    idNumberInput.setHint("");

                }
            }
        });

        companyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    toggleKeyboard(v);
                }
            }
        });

        // The touch listener only hides the keyboard. Returning false leaves the event unconsumed,
        // so normal touch handling still runs.
        captureLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Returning false lets the ScrollView keep scrolling while the keyboard is dismissed.
        scrollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        idImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices at API 23 and above get ScanQrCodeFragment; older ones get
                // ScanQrFragment.
                Fragment fragment = null;
                if (Build.VERSION.SDK_INT >= 23)
                    fragment = new ScanQrCodeFragment();
                else
                    fragment = new ScanQrFragment();

                Bundle bundle = new Bundle();
                // The same "RegisterWalkInVisitorNew4" string is passed to the scanner and used as
                // the back-stack name below.
                bundle.putString("FRAGMENT_FROM_ROOT", "RegisterWalkInVisitorNew4");
                fragment.setArguments(bundle);

                androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, fragment);
                ft.hide(WalkInVisitorFragment.this);
                ft.addToBackStack("RegisterWalkInVisitorNew4");
                ft.commit();
            }
        });

        // Check-in validates name, then ID, then mobile. Only the first failing field gets focus,
        // and all failures are marked with errors.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first so that only the current failures show.
                nameField.setError(null);
                mobileEdit.setError(null);
                idNumberInput.setError(null);


                String array[] = new String[dynamicFields.size()];
                String fieldName [] = new String[dynamicFieldNames.size()];
                int size = dynamicFields.size();
                idNumber = idNumberInput.getText().toString();
                lockName = mobileEdit.getText().toString();
                visitorName = nameField.getText().toString();

                // companyName is read from the field only when the pass setting is "N" or there
                // are no device entries. Otherwise it keeps whatever value it already had.
                if (ocrSettings.getDevicePassSetting().equals("N") || deviceEntries == null || deviceEntries.size() == 0) {
                    companyName = companyField.getText().toString();
                }

                // The country code is prepended before the required-field checks, so those checks
                // test the prefixed number. If the picker throws, lockName keeps the bare number.
                try {
                    String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                    lockName = countryCode + lockName;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());
                }

                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(visitorName)) {
                    nameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameField;
                    focusView.requestFocus();
                    cancel = true;
                }

                if (TextUtils.isEmpty(idNumber)) {
                    idNumberInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    if (focusView == null) {
                        focusView = idNumberInput;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                // The mobile number is required only when hasCardFlag is "Y".
                if (hasCardFlag.equals("Y") && TextUtils.isEmpty(lockName)) {
                    mobileEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    if (focusView == null) {
                        focusView = mobileEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                // Each dynamic field adds "name,value" to combinedText, joined by "//" with none
                // after the last pair. For example, Floor/3 and Unit/A12 add "Floor,3//Unit,A12".
                if (dynamicFields.size() > 0) {
                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();
                        if (TextUtils.isEmpty(array[k])) {
                            dynamicFields.get(k).setText("");
                        }
                    }

                    // Focus goes back to the first failing field only when both name and ID are
                    // filled in.
                    if (focusView != null && !TextUtils.isEmpty(visitorName) && !TextUtils.isEmpty(idNumber)) {
                        focusView.requestFocus();
                    }

                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();
                        fieldName[k] = dynamicFieldNames.get(k);
                        Log.d("RegisterWalkInVisitorNew4", "get edit text: " + array[k]);
                        if (k == dynamicFields.size() - 1) {
                            combinedText += fieldName[k] + "," + array[k];
                        } else {
                            combinedText += fieldName[k] + "," + array[k] + "//";
                        }
                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);
                }

                if (!cancel) {
                    // hour and minute are updated only when both texts are set. Otherwise they
                    // keep their previous values.
                    if (hourText != null && minuteText != null) {
                        hour = Integer.parseInt(hourText);
                        minute = Integer.parseInt(minuteText);
                    }

                    // noOfVisitor must hold a decimal integer here. Integer.parseInt throws on
                    // null or non-numeric text, and nothing catches it.
                    ocrLeft = Integer.parseInt(noOfVisitor);

                    // "Y"/"N" depends only on whether an identification bitmap has been captured.
                    if (identificationBitmap != null) {
                        hasPhoto = "Y";
                    } else {
                        hasPhoto = "N";
                    }

                    fetchVisitorData(idNumber);

                } else if (focusView != null) {
                    focusView.requestFocus();
                }
            }
        });

        // Registration also requires the car plate. The check order is name, ID, car plate, then
        // mobile, and the first failing field takes focus.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                idNumber = idNumberInput.getText().toString();
                lockName = mobileEdit.getText().toString();
                visitorName = nameField.getText().toString();

                bleTagText = carPlateEdit.getText().toString();

                // Same rule as check-in: companyName is taken from the field only when device
                // passes are off or absent.
                if(ocrSettings.getDevicePassSetting().equals("N") || deviceEntries.isEmpty()|| deviceEntries == null){
                    companyName = companyField.getText().toString();
                }
                boolean cancel = false;
                View focusView = null;

                String array [] = new String[dynamicFields.size()];
                String fieldName [] = new String[dynamicFieldNames.size()];
                int size = dynamicFields.size();

                try {
                    String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                    lockName = countryCode + lockName;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());
                }

                if (TextUtils.isEmpty(visitorName)) {
                    nameField.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = nameField;
                    focusView.requestFocus();
                    cancel = true;

                }

                if(TextUtils.isEmpty(idNumber)){
                    idNumberInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    if (focusView == null) {
                        focusView = idNumberInput;
                        focusView.requestFocus();
                    }

                    cancel = true;
                }
                if(TextUtils.isEmpty(bleTagText)){
                    carPlateEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));

                    if (focusView == null) {
                        focusView = carPlateEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                if (hasCardFlag.equals("Y") && TextUtils.isEmpty(lockName)) {
                    mobileEdit.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));

                    if (focusView == null) {
                        focusView = mobileEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                if (dynamicFields.size() > 0) {
                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();

                        if (TextUtils.isEmpty(array[k])) {
                            dynamicFields.get(k).setText("");
                        }
                    }
                    if (focusView != null && !TextUtils.isEmpty(visitorName) && !TextUtils.isEmpty(idNumber)) {
                        focusView.requestFocus();
                    }

                    for (int k = 0; k < dynamicFields.size(); k++) {
                        array[k] = dynamicFields.get(k).getText().toString();
                        fieldName[k] = dynamicFieldNames.get(k);
                        Log.d("RegisterWalkInVisitorNew4", "get edit text: "+array[k]);
                        if(k == dynamicFields.size()-1) {
                            combinedText += (fieldName[k]+","+array[k]);
                        } else{
                            combinedText += (fieldName[k] + "," + array[k] + "//");
                        }
                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);
                }

                // Any failed required field stops submission with a single toast, whatever fields
                // the errors are on.
                if (focusView != null || cancel) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else if (idTypeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                } else {
                    // TextUtils.isEmpty is also true for null, so lockName reaches submitVisitor2
                    // as a non-null string.
                    if (TextUtils.isEmpty(lockName)) {
                        lockName = "";
                    }
                    submitVisitor2();}
              }
        });

        // Reader start-up failures are only logged. The user gets no message.
        readIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startReader("ReadID", null);
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error :" + e);
                }
            }
        });


        // The photo area, gallery button and camera image all act the same way: autoCropFlag "Y"
        // (any case) opens the ID type dialog, and any other value calls takePhoto(4).
        addPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCropFlag.equalsIgnoreCase("Y")){
                    showIdTypeDialog();
                }else {
                    takePhoto(4);
                }

            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCropFlag.equalsIgnoreCase("Y")){
                    showIdTypeDialog();
                }else {
                    takePhoto(4);
                }
            }
        });
        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCropFlag.equalsIgnoreCase("Y")){
                    showIdTypeDialog();
                }else {
                    takePhoto(4);
                }
            }
        });
    }

    /**
     * genderOptions has three entries, with the placeholder at index 0, matching the positions
     * checked in the listener.
     */
    public void setupGenderSpinner(){
        // set up gender spinner
        genderOptions = new String[3];
        genderOptions[0] = getResources().getString(R.string.txt_please_select);
        genderOptions[1] = getResources().getString(R.string.txt_male);
        genderOptions[2] = getResources().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the placeholder (position 0) leaves emptyText unchanged, so it keeps
                // the previous "M"/"F", or "" if nothing was ever chosen.
                if (position == 1) {
                    emptyText= "M";
                } else if (position == 2) {
                    emptyText = "F";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, genderOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                // Position 0 is the "please select" placeholder. It is drawn as a zero-height,
                // GONE TextView so it cannot be picked from the dropdown, though it still shows as
                // the initial selection.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // Passing null instead of convertView forces a fresh row. Otherwise the
                    // recycled zero-height placeholder view could be reused for a real option.
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
    }

    /**
     * Every status change is forwarded to onStatusChanged before the session result is looked at.
     */
    private ConnectionListener statusListener = new ConnectionListener() {
        @Override
        public void onStatusChanged(boolean host) {
            WalkInVisitorFragment.this.onStatusChanged(host);

            if (host && accessSession.getResult() != null) {
                // status is read but not acted on
                accessSession.getResult().getStatus().ordinal();
            }
        }
    };

    /**
     * The connecting flag is cleared on every status change, connected or not. Only a successful
     * connection starts face capture.
     */
    private void onStatusChanged(boolean host) {
        boolean connected = host;
        accessSession.setConnecting(false);

        if(connected){
          beginFaceCapture();
        }
    }
    /**
     * On success, message 6688 is sent at once and 8787 is queued DELAY_RUNNABLE (5000 ms) later,
     * before the dialog closes. dialog must be non-null here. On failure only -6688 is sent.
     */
    private void onReadComplete(boolean host) {
        boolean success = host;
        if (success) {

            fragmentHandler.obtainMessage(6688).sendToTarget();

            Message message =  fragmentHandler.obtainMessage(8787);
            fragmentHandler.sendMessageDelayed(message, DELAY_RUNNABLE);

            dialog.dismiss();

            showCheckInResultDialog(action, visitorName);

        } else {
            fragmentHandler.obtainMessage(-6688).sendToTarget();
        }
    }
}
