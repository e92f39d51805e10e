/*
 * Shows one vehicle's car-park access details. onCreate reads the session token, the user type and
 * the chosen vehicle id from the fragment arguments. onCreateView finds the views, wires the back
 * and edit buttons, then starts FetchVehicleTask. That task sends the request off the main thread,
 * parses the reply into this fragment's string fields and residentNames, and copies them into the
 * views in onPostExecute. The edit button builds VehicleEditFragment's arguments from those same
 * fields, so it passes whatever the last finished fetch stored, or nulls before any fetch
 * completes.
 */
package app.visitor.favourite;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class VehicleDetailsFragment extends Fragment {

    private TextView hostNameText, vehicleNoText, vehicleTypeText, parkingLotText, cardStickerIdText, mobileAppUsersText, statusText;
    private ImageButton backButton, editButton;
    private LinearLayout rfidLayout, bleUsersLayout;

    SessionManager session;
    ProgressDialog progressDialog;

    /**
     * Fields below selectedVehicleId are written only by FetchVehicleTask and read both by
     * onPostExecute and by the edit click. selectedVehicleId is the id sent in the request, while
     * vehicleId is the id echoed back in the reply.
     */
    private String selectedVehicleId, vehicleId, parkingLot, vehicleType, vehicleNo,accessNo, usingLpr, usingRfid, usingBle, rfidNo, enable, mobileUser, totalMobileUser;
    /**
     * fetchVehicle passes this very field into the task, so the reference comparison in
     * doInBackground sees the same String object and matches.
     */
    private String action = "getMyVehicle";
    /**
     * Shared by the fragment rather than created per task; each run of doInBackground puts the
     * same four keys into it.
     */
    MultipartParams requestParams = new MultipartParams();
    HashMap<String,Object> response;
    private String token = "", userType = "";
    Boolean success;
    JSONArray vehicles;

    /**
     * Holds residentName values from every mobileUser entry of every returned vehicle;
     * onPostExecute joins them for display.
     */
    ArrayList<String> residentNames = new ArrayList<>();

    public VehicleDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * initcomponent must run before setupListeners, which attaches to the views it finds.
     * fetchVehicle runs last so the views exist when onPostExecute writes to them. onCreate has
     * already set token, userType and selectedVehicleId by this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =inflater.inflate(R.layout.fragment_vehicle_details, container, false);

        initcomponent(rootView);
        setupListeners();
        fetchVehicle();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here so onPreExecute can show it and onPostExecute can dismiss it.
        progressDialog= new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");
        userType = user.get("usertype");

        // Callers must set arguments carrying vehicleId and totalMobileUser.
        Bundle bundle = getArguments();
        String fragmentFrom = bundle.getString("FRAGMENT_FROM");
        selectedVehicleId = bundle.getString("vehicleId");
        // Kept as a string; the edit click parses it to an int.
        totalMobileUser = bundle.getString("totalMobileUser");

        Log.d("VehicleDetailsFragment", "bundle: " +bundle);

    }

    /**
     * Reads userType, so it depends on onCreate having run first. It sets the toolbar title and
     * the edit icon.
     */
    public void initcomponent(View view){

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        editButton = (ImageButton)view.findViewById(R.id.toolbar_icon);

        vehicleNoText = (TextView) view.findViewById(R.id.tv_vehicle_no);
        vehicleTypeText = (TextView) view.findViewById(R.id.tv_vehicle_type);
        parkingLotText = (TextView) view.findViewById(R.id.tv_parking_lot_no);
        cardStickerIdText = (TextView) view.findViewById(R.id.tv_card_sticker_id);
        mobileAppUsersText = (TextView) view.findViewById(R.id.tv_mobile_app_users);
        statusText = (TextView) view.findViewById(R.id.tv_status);

        rfidLayout = (LinearLayout) view.findViewById(R.id.ll_rfid);
        bleUsersLayout = (LinearLayout) view.findViewById(R.id.ll_ble_users);

        hostNameText.setText(getResources().getString(R.string.txt_car_park_access));

        editButton.setBackground(getResources().getDrawable(R.drawable.icn_edit_blue));
        editButton.setVisibility(View.VISIBLE);

        if(userType.equalsIgnoreCase("RESIDENTOWNER")){
            editButton.setVisibility(View.VISIBLE);
        }

    }

    public void setupListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pops the top back-stack entry, undoing whatever transaction brought this screen
                // in.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hides this fragment instead of replacing it, so its views and fetched values
                // stay in memory. The edit screen goes on top in frame_container. Because the
                // transaction is on the back stack, backing out of the edit screen reverses both
                // the add and the hide.
                androidx.fragment.app.Fragment fragment = new VehicleEditFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VehicleDetailsFragment");
                bundle.putString("vehicleId", vehicleId);
                bundle.putString("parkingLot", parkingLot);
                bundle.putString("vehicleType", vehicleType);
                bundle.putString("vehicleNo", vehicleNo);
                bundle.putString("accessNo", accessNo);
                bundle.putString("usingLPR", usingLpr);
                bundle.putString("usingRFID",usingRfid);
                bundle.putString("usingBLE",usingBle);
                bundle.putString("rfidNo",rfidNo);
                bundle.putString("enable",enable);
                bundle.putString("mobileUser",mobileUser);
                // Only this value is sent as an int. Integer.parseInt throws NumberFormatException
                // if totalMobileUser is null or not a decimal integer, for example "2" works but
                // "" does not.
                bundle.putInt("totalMobileUser",Integer.parseInt(totalMobileUser) );

                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(VehicleDetailsFragment.this);

                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("VehicleDetailsFragment");
                fragmentTransaction.commit();

            }

        });
    }

    /**
     * Checks device connectivity and then host reachability before starting the task. On either
     * failure it dismisses the shared loading indicator and shows a dialog, no request is made,
     * and the views keep their layout defaults.
     */
    public void fetchVehicle(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isConnectedToHost()) {

                new FetchVehicleTask(action, token, selectedVehicleId).execute();
                CommonUtilities.isLoggedInFlag = false;

            } else {
                CommonUtilities.dismissLoading();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }

        } else {
            CommonUtilities.dismissLoading();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);

        }

    }

    /**
     * Returns nothing; results travel through the outer fragment's fields and the success flag,
     * which onPostExecute reads on the main thread.
     */
    private class FetchVehicleTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        private final String token;
        private final String vehicleId;
        private final String action;

        FetchVehicleTask(String action, String token, String vehicleId) {
            this.action = action;
            this.token = token;
            this.vehicleId = vehicleId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iVehicleId", vehicleId);
            requestParams.putString("sRequestType", "GET");

            response = apiClient.send(requestParams);

            // Boolean.parseBoolean yields true only for the text "true" in any letter case; any
            // other value counts as failure and skips both parsing and the view update.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    //START get Vehicle------------------------------------------------------------
                    // the action string is compared by reference with the fragment's own action
                    if (action == VehicleDetailsFragment.this.action) {

                        // The loop overwrites the same fields for each element, so with several
                        // vehicles the last one's values are shown. residentNames, by contrast,
                        // collects names from all of them: two vehicles with 1 and 2 mobile users
                        // leave the second vehicle's fields and 3 names.
                        vehicles = new JSONArray(response.get("data").toString());
                        residentNames.clear();

                        for (int i = 0; i < vehicles.length(); i++) {

                            JSONObject obj = vehicles.getJSONObject(i);
                            // Qualified because the task's own vehicleId field would otherwise
                            // shadow the fragment's.
                            VehicleDetailsFragment.this.vehicleId = obj.getString("vehicleId");
                            parkingLot = obj.getString("parkingLot");
                            vehicleType = obj.getString("vehicleType");
                            vehicleNo = obj.getString("vehicleNo");
                            accessNo = obj.getString("accessNo");
                            usingLpr = obj.getString("usingLPR");
                            usingRfid = obj.getString("usingRFID");
                            usingBle = obj.getString("usingBLE");
                            rfidNo = obj.getString("rfidNo");
                            enable = obj.getString("enable");

                            // A JSON null comes back from getString as the text "null". In that
                            // case mobileUser keeps its earlier value and no names are added.
                            if(!obj.getString("mobileUser").equalsIgnoreCase("null")) {

                                mobileUser = obj.getString("mobileUser");
                                // mobileUser is itself a JSON array text of objects. Each object
                                // must have residentId and residentName, or getString throws and
                                // parsing stops.
                                JSONArray mobileUserArr = new JSONArray(mobileUser);
                                for( int d = 0; d < mobileUserArr.length(); d++) {
                                    JSONObject objMobileUser = mobileUserArr.getJSONObject(d);

                                    objMobileUser.getString("residentId");
                                    String residentName = objMobileUser.getString("residentName");
                                    residentNames.add(residentName);
                                }

                            }

                        }

                    }

                } catch (JSONException e) {
                    // Parsing stops at the first bad entry. Fields set before it stay, and success
                    // is still true, so onPostExecute displays those partial values.
                    e.printStackTrace();
                    Log.d("VehicleDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                // request was not successful
                Log.e("VehicleDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the non-cancelable dialog blocks
            // input for the whole request.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed whatever the outcome, including a failed request.
            progressDialog.dismiss();

            // isAdded guards the getResources calls, which throw IllegalStateException once the
            // fragment is detached, for example if the user left during the request.
            if(isAdded() && success){

                vehicleNoText.setText(vehicleNo);

                String sVehicleType = "";
                // Only the four listed type codes get a label; any other value leaves the type
                // text empty.
                switch (vehicleType) {
                    case "CAR":
                        sVehicleType = getResources().getString(R.string.txt_car);
                        break;

                    case "MOTORCYCLE":
                        sVehicleType = getResources().getString(R.string.txt_motorcycle);
                        break;

                    case "LORRY":
                        sVehicleType = getResources().getString(R.string.txt_lorry);
                        break;

                    case "VAN":
                        sVehicleType = getResources().getString(R.string.txt_van);
                        break;
                }
                vehicleTypeText.setText(sVehicleType);
                parkingLotText.setText(parkingLot);

                // The RFID row appears only for "Y" in any case; otherwise the row keeps its
                // layout-defined visibility.
                if(usingRfid.equalsIgnoreCase("Y")){
                    rfidLayout.setVisibility(View.VISIBLE);
                    cardStickerIdText.setText(rfidNo);

                }

                String names;
                // Names are joined with a newline between entries and none after the last, so
                // ["A","B"] becomes "A\nB". An empty list shows "-".
                if(usingBle.equalsIgnoreCase("Y")) {

                    names = "";
                    bleUsersLayout.setVisibility(View.VISIBLE);

                    if (residentNames.size() > 0) {
                        for(int f = 0; f < residentNames.size(); f++ ) {
                            names += residentNames.get(f);

                            if (f != residentNames.size() - 1) {
                                names += "\n";
                            }

                        }

                        mobileAppUsersText.setText(names);
                    } else {
                        mobileAppUsersText.setText("-");
                    }

                }

                // Defaults to the disabled label; only an enable value of "Y", in any case,
                // switches it.
                String sStatus = getResources().getString(R.string.txt_disable);
                if(enable.equalsIgnoreCase("Y")){
                    sStatus = getResources().getString(R.string.txt_enable);
                }
                statusText.setText(sStatus);


            }

        }

    }

}
