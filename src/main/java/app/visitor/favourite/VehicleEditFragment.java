/*
 * Lets a user edit one vehicle's parking-access record: it shows the vehicle details passed in the
 * fragment arguments, switches the vehicle on or off, and manages which residents are mobile app
 * users of the vehicle within a fixed number of slots. Already-assigned users come from a JSON
 * string in the arguments and unassigned residents from a background web request, and both are
 * merged into the shared residents list, each entry tagged with a mode of delete or add. The
 * assign dialog edits the assigned and previousState flags of those entries, and the save button
 * turns the changed entries into comma-separated add and delete id lists for a second background
 * request. On success a dialog opens VehicleDetailsFragment after trimming the back stack. Both
 * background tasks share the request parameters, response map, success flag and progress dialog
 * held in fields.
 */
package app.visitor.favourite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreate fills the string fields from the session and arguments, and
 * onCreateView then binds views from them before any user list is loaded or any request starts.
 */
public class VehicleEditFragment extends Fragment {

    private TextView hostNameView;

    private ImageButton backButton;

    private TextView carPlateView;

    private TextView vehicleTypeView;

    private TextView parkingLotView;

    private TextView accessCardView;

    private TextView uhfStickerView;

    private ImageView addUserView;

    private Switch enableSwitch;

    private Button saveButton;

    private LinearLayout mobileAppUsersLayout;

    private LinearLayout usersLayout;

    /**
     * Holds whichever dialog is currently shown, either the assign dialog or the success dialog;
     * click handlers dismiss through this field, so opening one dialog replaces the reference to
     * the other.
     */
    private AlertDialog dialog;
    /**
     * Action names sent as sAction; ResidentLoadTask parses its response into residents only for
     * the unassigned-resident action.
     */
    private String getUnassignedAction = "getMyUnassignedBle2User";
    private String updateVehicleAction = "updtMyVehicle";

    ProgressDialog progressDialog;
    SessionManager session;

    /**
     * One parameter set shared by both tasks; each task writes its keys into it before sending, so
     * keys set by an earlier request stay in it unless overwritten.
     */
    MultipartParams requestParams = new MultipartParams();
    JSONArray residentArray;
    /**
     * Set from the response's success entry by whichever task ran last, and read in that task's
     * onPostExecute.
     */
    Boolean success;
    HashMap<String, Object> responseData;

    /**
     * Each entry maps residentId, residentName, mode, assigned and previousState to strings. mode
     * is delete for users already linked to the vehicle and add for residents loaded as
     * unassigned; assigned is Y or N and is what the dialog toggles; previousState holds the value
     * assigned had before the latest toggle, or an empty string once the change is kept or undone.
     */
    ArrayList<HashMap<Object,String>> residents = new ArrayList<HashMap<Object, String>>();

    private String token = "";
    private String vehicleId = "";
    private String parkingLot = "";
    private String vehicleType = "";
    private String vehicleNo = "";
    private String accessNo = "";
    private String usingRfid = "";
    private String usingBle = "";
    private String rfidNo = "";
    private String enable = "";
    private String mobileUser = "";
    /**
     * Maximum number of mobile app users the vehicle allows, read from the arguments;
     * availableCount is the number of slots still free, so with a total of 3 and 2 assigned users
     * it starts at 1.
     */
    private int totalMobileUsers = 0;
    private int availableCount = 0;
    /**
     * Filled from residents when save is pressed and joined into the comma-separated strings sent
     * to the server.
     */
    private ArrayList<String> addResidentIds = new ArrayList<String>();
    private ArrayList<String> deleteResidentIds = new ArrayList<String>();

    /**
     * Shows the update confirmation; pressing OK opens VehicleDetailsFragment for the same vehicle
     * in place of this screen.
     */
    @SuppressWarnings("deprecation")
    private void showSuccessDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView messageView = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_root);

        // A failure to read the message string is only logged, so the dialog still appears with
        // its layout's own text.
        try{
            messageView.setText(getResources().getString(R.string.txt_update_vehicle_success_msg));
        }catch (Exception e){
            Log.e("VehicleEditFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        // The transparent window background leaves only the inflated layout visible, without the
        // platform's default dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //Change fragment after success action
                Fragment frag = new VehicleDetailsFragment();
                FragmentManager fm =  getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VehicleEditFragment");
                // Passes the vehicle id and the slot total, the latter as a string, to the details
                // screen.
                bundle.putString("vehicleId", vehicleId);
                bundle.putString("totalMobileUser",String.valueOf(totalMobileUsers));
                //Remove unnecessary back stack before changing the fragment.
                popBackStackTo(1);

                //Change fragment layout to dedicated fragment view
                frag.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.frame_container, frag);
                // The transaction is recorded in the back stack under this fragment's name.
                ft.addToBackStack("VehicleEditFragment");
                ft.commit();
            }
        });
    }

    /**
     * Assign or unassign mobile app users by clicking on their check boxes
     */
    public void showAssignDialog(){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mobile_app_users, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Not cancelable, so the dialog closes only through Select or Cancel, both of which settle
        // previousState for the touched rows.
        builder.setCancelable(false);

        LinearLayout userLayout = (LinearLayout) view.findViewById(R.id.ll_users_parent);
        Button selectButton = (Button) view.findViewById(R.id.btn_select);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_root);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        userLayout.removeAllViews();
        // The checkbox array is kept so each listener can enable or disable the other rows; its
        // indices match those of residents.
        final CheckBox[] usersCheck = new CheckBox[residents.size()];

        for(int x = 0; x < residents.size(); x++){
            final String residentId = residents.get(x).get("residentId");
            String residentName = residents.get(x).get("residentName");
            String assigned = residents.get(x).get("assigned");
            String previousState = residents.get(x).get("previousState");
            View addView = LayoutInflater.from(getContext()).inflate(R.layout.list_mobile_app_users, null);
            usersCheck[x] = (CheckBox) addView.findViewById(R.id.chk_user);
            usersCheck[x].setText(residentName);
            // Rows start checked for residents whose assigned flag is Y, including changes kept by
            // an earlier Select.
            usersCheck[x].setChecked(assigned.equalsIgnoreCase("Y"));

            // A final copy of x, because the anonymous listener can capture only final or
            // effectively final locals.
            final int index = x;
            usersCheck[x].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try{
                        // Checking takes one slot. With a total of 3 and 1 slot free, checking a
                        // box drops availableCount to 0, and the loop then disables every
                        // unchecked box so no further user can be picked.
                        if(isChecked){
                            availableCount--;
                            // previousState records the flag before this toggle so Cancel can put
                            // it back.
                            residents.get(index).put("previousState",residents.get(index).get("assigned"));
                            residents.get(index).put("assigned","Y");
                            for(int i = 0; i < residents.size(); i++){
                                if(!(availableCount <= 0)){
                                    continue;
                                }
                                if(usersCheck[i].isChecked()){
                                    continue;
                                }
                                usersCheck[i].setEnabled(false);
                            }
                        }else{
                            // Unchecking frees a slot: going from 0 to 1 free with a total of 3
                            // makes availableCount less than the total, so the loop re-enables
                            // every unchecked box.
                            availableCount++;
                            residents.get(index).put("previousState",residents.get(index).get("assigned"));
                            residents.get(index).put("assigned","N");
                            for(int i = 0; i < residents.size(); i++){
                                if(!(availableCount < totalMobileUsers)){
                                    continue;
                                }
                                if(usersCheck[i].isChecked()){
                                    continue;
                                }
                                usersCheck[i].setEnabled(true);
                            }
                        }
                    }
                    catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Disables unchecked rows when the dialog opens with no free slot, matching what the
            // listeners do after later toggles.
            if(!usersCheck[x].isChecked() && availableCount <= 0){
                usersCheck[x].setEnabled(false);
            }
            userLayout.addView(addView);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel undoes rows touched since the dialog opened: any row with a non-empty
                // previousState gets that value back as assigned, and then previousState is
                // cleared.
                for(int x = 0; x < residents.size(); x++){
                    final String previousState = residents.get(x).get("previousState");
                    if(!(!previousState.equalsIgnoreCase(""))){
                        continue;
                    }
                    residents.get(x).put("assigned",residents.get(x).get("previousState"));
                    residents.get(x).put("previousState","");
                }
                dialog.dismiss();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select keeps the new assigned flags and only clears previousState, then redraws
                // the list of assigned users on the main screen.
                for(int x=0; x < residents.size(); x++){
                    final String previousState = residents.get(x).get("previousState");
                    if(!(!previousState.equalsIgnoreCase(""))){
                        continue;
                    }
                    residents.get(x).put("previousState","");
                }
                refreshUserList();
                dialog.dismiss();
            }
        });
    }

    public void loadMobileUsers(){
        // mobileUser is the JSON array string from the arguments; when it is null every slot
        // counts as free.
        if(mobileUser != null){
            try {
                JSONArray MobileUserArray = new JSONArray(mobileUser);
                // Free slots are the total minus the users already assigned; for a total of 4 and
                // an array holding 1 user this gives 3.
                availableCount = totalMobileUsers - MobileUserArray.length();
                Log.d("VehicleEditFragment","display availablecount: "+ availableCount);
                for (int i = 0; i < MobileUserArray.length(); i++) {
                    JSONObject c = MobileUserArray.getJSONObject(i);

                    // Storing each json item in variable
                    String residentId = c.getString("residentId");
                    String residentName = c.getString("residentName");

                    HashMap<Object,String> userMap = new HashMap<Object, String>();
                    userMap.put("residentId",residentId);
                    userMap.put("residentName",residentName);
                    // Users in this array are already linked to the vehicle, so they start
                    // assigned with mode delete; on save they are sent for removal only if they
                    // were unchecked.
                    userMap.put("mode","delete");
                    userMap.put("assigned","Y");
                    userMap.put("previousState", "");
                    residents.add(userMap);
                }
            }
            catch (JSONException e) {
                Log.d("VehicleEditFragment","json error: " + e.getMessage());
            }
        }else {
            availableCount = totalMobileUsers;
        }
        // Runs on both paths, so the main list shows whatever assigned users were read.
        refreshUserList();
    }

    /**
     * Starts the background load only when the network is available and the device check of
     * CommonUtilities passes; otherwise it closes the CommonUtilities progress dialog and shows
     * the matching message.
     */
    public void loadUnassignedResidents(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCheckPassed()){
                // executing task to load unassigned residents into resident array list by using getUnassignedAction
                new ResidentLoadTask(getUnassignedAction, token).execute();

                // The shared login flag is cleared once the request has been started.
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    public void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back leaves without saving; dialog changes live only in this fragment's
                // residents list.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAssignDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only changed rows produce ids: an already-linked user (mode delete) now
                // unchecked goes to the delete list, and an unassigned resident (mode add) now
                // checked goes to the add list. Rows left as they were produce nothing.
                for(int x = 0; x < residents.size(); x++){
                    String residentId = residents.get(x).get("residentId");
                    String mode = residents.get(x).get("mode");
                    String assign = residents.get(x).get("assigned");

                    if (mode.equalsIgnoreCase("delete") && assign.equalsIgnoreCase("N")) {
                        deleteResidentIds.add(residentId);
                    }
                    if (mode.equalsIgnoreCase("add") && assign.equalsIgnoreCase("Y")) {
                        addResidentIds.add(residentId);
                    }
                }
                Log.d("VehicleEditFragment", "ble: " + usingBle+" "+String.valueOf(addResidentIds) +" "+ String.valueOf(deleteResidentIds));

                // The switch state becomes Y or N for the sEnable parameter.
                String enabled = "N";
                if(enableSwitch.isChecked()){
                    enabled = "Y";
                }

                String addlist2 = "";
                // Joins ids with commas and none after the last: for ids 5 and 9 the loop appends
                // 5, adds a comma because index 0 is not the last, then appends 9 and skips the
                // comma. An empty list gives an empty string.
                for(int i = 0; i < addResidentIds.size(); i++){
                    addlist2 = addlist2 + addResidentIds.get(i);
                    if(!(i != addResidentIds.size() - 1)){
                        continue;
                    }
                    addlist2 = addlist2 + ",";
                }
                String dellist2= "";
                // Same joining as the add list, applied to the delete ids.
                for(int j = 0; j < deleteResidentIds.size(); j++){
                    dellist2 = dellist2 + deleteResidentIds.get(j);
                    if(!(j != deleteResidentIds.size() - 1)){
                        continue;
                    }
                    dellist2 = dellist2 + ",";
                }

                Log.d("VehicleEditFragment","addlist2: "+addlist2);
                Log.d("VehicleEditFragment","dellist2:"+ dellist2);

                // update vehicle info
                updateVehicle(vehicleId, enabled, addlist2, dellist2);
            }
        });
    }

    /**
     * Redraws the main screen's list with one checked, disabled row per resident whose assigned
     * flag is Y; rows here are read-only and change only through the assign dialog. With no
     * residents at all the layout is left as it is.
     */
    public void refreshUserList(){
        if(residents.size() > 0){
            usersLayout.removeAllViews();
            CheckBox[] userCheck = new CheckBox[residents.size()];

            for(int i = 0; i < residents.size(); i++){
                String residentName = residents.get(i).get("residentName");
                String assigned = residents.get(i).get("assigned");

                if(assigned.equalsIgnoreCase("Y")){
                    View addView = LayoutInflater.from(getContext()).inflate(R.layout.list_mobile_app_users, null);
                    userCheck[i] = (CheckBox) addView.findViewById(R.id.chk_user);
                    userCheck[i].setText(residentName);
                    userCheck[i].setChecked(assigned.equalsIgnoreCase("Y"));
                    userCheck[i].setEnabled(false);
                    usersLayout.addView(addView);
                }
            }
            // The list is made visible once residents exist, even when none of them is assigned.
            usersLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pops the back stack entry at fragmentIdx and every entry above it, since
     * POP_BACK_STACK_INCLUSIVE includes the named entry; entries below the index stay. With
     * entries A, B and C and an index of 1, only A remains.
     */
    @SuppressLint("ResourceType")
    private void popBackStackTo(int fragmentIdx) {
        FragmentManager fm =  getActivity().getSupportFragmentManager();

        // Runs only when fm.getBackStackEntryCount() is above zero.
        if(fm.getBackStackEntryCount() > 0){
            fm.popBackStack(fm.getBackStackEntryAt(fragmentIdx).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Looks up all views and fills them from the fields set in onCreate, so it must run after
     * onCreate and before setListeners, which uses the buttons found here.
     */
    public void bindViews(View v){
        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        carPlateView = (TextView) v.findViewById(R.id.tv_car_plate_no);
        vehicleTypeView = (TextView) v.findViewById(R.id.tv_vehicle_type);
        parkingLotView = (TextView) v.findViewById(R.id.tv_parking_lot_no);
        accessCardView = (TextView) v.findViewById(R.id.tv_access_card);
        uhfStickerView = (TextView) v.findViewById(R.id.tv_uhf_sticker_no);
        addUserView = (ImageView) v.findViewById(R.id.img_add_user);
        enableSwitch = (Switch) v.findViewById(R.id.sw_enable);
        saveButton = (Button) v.findViewById(R.id.btn_save);
        mobileAppUsersLayout = (LinearLayout) v.findViewById(R.id.ll_mobile_app_users);
        usersLayout = (LinearLayout) v.findViewById(R.id.ll_users);
        hostNameView.setText(getResources().getString(R.string.txt_car_park_access));
        carPlateView.setText(vehicleNo);

        // The server's type code is mapped to an index and then to a localized label; a code other
        // than CAR, MOTORCYCLE, LORRY or VAN leaves the index at -1 and the label empty.
        int selectedVehicleType = -1;
        switch (vehicleType) {
            case "CAR":
                selectedVehicleType = 0;
                break;
            case "MOTORCYCLE":
                selectedVehicleType = 1;
                break;
            case "LORRY":
                selectedVehicleType = 2;
                break;
            case "VAN":
                selectedVehicleType = 3;
                break;
        }

        String vehicleTypeStr = "";

        switch (selectedVehicleType) {
            case 0:
                vehicleTypeStr = getResources().getString(R.string.txt_car);
                break;
            case 1:
                vehicleTypeStr = getResources().getString(R.string.txt_motorcycle);
                break;
            case 2:
                vehicleTypeStr = getResources().getString(R.string.txt_lorry);
                break;
            case 3:
                vehicleTypeStr = getResources().getString(R.string.txt_van);
                break;
        }

        vehicleTypeView.setText(vehicleTypeStr);
        parkingLotView.setText(parkingLot);
        accessCardView.setText(accessNo);

        // The sticker number and the mobile users section are made visible only for vehicles
        // flagged Y for RFID and BLE; otherwise they keep the visibility set in the layout.
        if(usingRfid.equalsIgnoreCase("Y")){
            uhfStickerView.setVisibility(View.VISIBLE);
            uhfStickerView.setText(rfidNo);
        }

        if(usingBle.equalsIgnoreCase("Y")){
            mobileAppUsersLayout.setVisibility(View.VISIBLE);
        }

        // Only an exact, case-sensitive Y turns the switch on; null or any other value leaves it
        // off.
        if("Y".equals(enable))
            enableSwitch.setChecked(true);
        else
            enableSwitch.setChecked(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One progress dialog is created here and reused by both background tasks.
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();
        HashMap<String, String> user = session.getUserDetails();
        // The session token is sent with every request as sToken.
        token = user.get("token");
        String userid = user.get("userid");
        String companyId = user.get("companyid");
        String userType = user.get("usertype");

        Bundle bundle = getArguments();
        // All vehicle values come from the arguments; getString returns null for a missing key and
        // getInt returns 0, so a missing total reads as no slots.
        String fragmentFrom = bundle.getString("FRAGMENT_FROM");
        vehicleId = bundle.getString("vehicleId");
        parkingLot = bundle.getString("parkingLot");
        vehicleType = bundle.getString("vehicleType");
        vehicleNo = bundle.getString("vehicleNo");
        accessNo = bundle.getString("accessNo");
        String usingLPR= bundle.getString("usingLPR");
        usingRfid= bundle.getString("usingRFID");
        usingBle = bundle.getString("usingBLE");
        rfidNo = bundle.getString("rfidNo");
        enable = bundle.getString("enable");
        mobileUser = bundle.getString("mobileUser");
        totalMobileUsers = bundle.getInt("totalMobileUser");
        Log.d("VehicleEditFragment","bundle: "+ bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound and listeners set before loadMobileUsers redraws the list, and the
        // unassigned residents are fetched last, in the background, so they join residents after
        // the already-assigned users.
        View v = inflater.inflate(R.layout.fragment_vehicle_edit, container, false);
        bindViews(v);
        setListeners();
        loadMobileUsers();

        loadUnassignedResidents();
        return v;
    }

    /**
     * Same network and device checks as loadUnassignedResidents, then starts UpdateVehicleTask
     * with the joined id strings.
     */
    public void updateVehicle(String vehicleId, String enable, String addlist, String deletelist) {
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCheckPassed()){
                new UpdateVehicleTask(updateVehicleAction,token, vehicleId, enable, addlist, deletelist).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Loads the residents that are not yet assigned as mobile app users
     */
    private class ResidentLoadTask extends AsyncTask<Void,Void,Void> {
        /**
         * doInBackground runs off the main thread and appends directly to the fragment's residents
         * list.
         */
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;

        ResidentLoadTask(String action, String token){
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes into the shared requestParams, replacing values of any earlier request stored
            // under the same keys.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("sRequestType", "GET");
            responseData = client.send(requestParams);
            // The success entry's text is parsed with Boolean.parseBoolean, so only true, in any
            // letter case, counts as success.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));
            if(success ){
                try{
                    if(action== getUnassignedAction){
                        residentArray= new JSONArray(responseData.get("data").toString());
                        for(int i=0; i < residentArray.length(); i++){
                            JSONObject c = residentArray.getJSONObject(i);

                            // Storing each json item in variable
                            String residentId = c.getString("residentId");
                            String residentName = c.getString("residentName");

                            HashMap<Object,String> userMap = new HashMap<Object, String>();
                            userMap.put("residentId",residentId);
                            userMap.put("residentName",residentName);
                            // Residents from this list start unassigned with mode add, so they
                            // reach the add list only if checked before saving.
                            userMap.put("mode","add");
                            userMap.put("assigned","N");
                            userMap.put("previousState","");
                            residents.add(userMap);
                        }
                    }

                }
                catch (JSONException e){
                    e.printStackTrace();
                    Log.d("VehicleEditFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("VehicleEditFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setContentView is called after show, replacing the dialog's content with the loading
            // indicator layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);


        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // isAdded stops the work if the fragment was detached while the request ran.
            if(!(isAdded())){
                return;
            }
            if(!(success)){
            }
        }
    }

    /**
     * Sends the updated vehicle info to the server
     */
    private class UpdateVehicleTask extends AsyncTask<Void,Void,Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action;
        private final String token;
        private final String vehicleId;
        private final String enable;
        private final String addIds;
        private final String deleteIds;

        UpdateVehicleTask(String action, String token, String vehicleId, String enable, String addIds, String deleteIds){
            this.action = action;
            this.token = token;
            this.vehicleId = vehicleId;
            this.enable = enable;
            this.addIds = addIds;
            this.deleteIds = deleteIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // The vehicle id, enable flag and joined id lists travel as string parameters
            // alongside the action and token.
            requestParams.putString("sRequestType", "GET");
            requestParams.putString("iVehicleId", vehicleId);
            requestParams.putString("sEnable", enable);
            requestParams.putString("arrAddResidentId", addIds);
            requestParams.putString("arrDeleteResidentId", deleteIds);
            responseData = client.send(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            if(!(isAdded()))
                return;

            // Only a successful update shows the confirmation dialog; a failure just closes the
            // progress dialog with no further message.
            if(success){
                showSuccessDialog();
            }
        }
    }
}
