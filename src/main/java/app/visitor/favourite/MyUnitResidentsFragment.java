/*
 * Shows the current user's unit: its number, its occupancy status (owner, rental or vacant, sent
 * to the server as O, R or V) and its list of residents, loaded through a web service call in a
 * background task. onCreate reads the token, unit id and unit number from the session.
 * onCreateView binds the views, starts FetchResidentsTask, then wires the spinner and buttons, and
 * pull-to-refresh clears the list and fetches again. FetchResidentsTask fills the shared residents
 * list and the unit fields off the UI thread, and its onPostExecute pushes them into the spinner,
 * the add button and the list. Picking a new status sends it through UpdateUnitStatusTask, with a
 * confirmation dialog first for vacant, and tapping a resident or the add button swaps this
 * fragment for a detail or add screen on the back stack.
 */
package app.visitor.favourite;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ResidentAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.DateUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background tasks are inner classes, so they write straight into this fragment's fields
 * (response, success, unit status, role and the residents list) on a worker thread and read them
 * back in onPostExecute on the UI thread; two tasks running at once would share those fields.
 */
public class MyUnitResidentsFragment extends Fragment {
    Fragment nextFragment = null;
    /**
     * Values of the sAction request parameter: the first is sent by UpdateUnitStatusTask, the
     * second by FetchResidentsTask.
     */
    String updateStatusAction = "updtUnitStatus", getUnitInfoAction = "getMyUnitInfo";
    /**
     * Raw result of the latest web service call, written by whichever task ran last; success is
     * parsed from its success entry and gates the UI update in FetchResidentsTask.onPostExecute.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    Boolean success;
    /**
     * One parameter object shared by both tasks for the fragment's lifetime; each request puts its
     * keys into this same instance rather than a new one.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Rows for ResidentAdapter, one map per resident with keys UserId, Name, profileId,
     * UnitRelationship, Sex, ActivationCode, Status and Photo. FetchResidentsTask only appends to
     * it, so callers clear it before a reload, and a vacant status update also clears it.
     */
    ArrayList<HashMap<String, Object>> residents = new ArrayList<>();
    private Spinner occupancySpinner;
    private TextView unitNoText, hostNameText;
    private ListView residentList;
    private ImageView addResidentButton;
    private ResidentAdapter residentAdapter;
    private String[] occupancyOptions = null;
    /**
     * unitId and unitNo come from the session in onCreate; the rest are filled while parsing the
     * fetch response, with each resident's values copied into a row map before the next resident
     * overwrites them.
     */
    private String unitId, unitNo, unitStatus, residentId, residentName, gender, photo, relation, residentStatus, activationCode;
    ProgressDialog loadingDialog;
    private String profileId;
    private SessionManager session;
    /**
     * masterTenantExist and ownerRole come from the fetch response; an ownerRole equal to OWNER,
     * ignoring case, is what enables the status spinner and the add button.
     */
    private String token = "", residentsJson, masterTenantExist, ownerRole;
    /**
     * Counts onItemSelected calls so that the callbacks caused by setting the adapter and by
     * showing the loaded status are not taken as user changes; only a call that sees a value above
     * 1 maps the position to a new status.
     */
    private int occupancyChanges = 0;
    /**
     * statusChanged becomes true on the first counted pick and is never reset here.
     * showVacantDialog is set false when the unit loads as vacant; a later V pick handled while it
     * is false sends nothing and just sets it back to true.
     */
    private Boolean statusChanged = false, showVacantDialog = true;
    private ImageView backButton;
    /**
     * Status codes O, R or V. previousStatus is the last status taken as current, set on load and
     * when a non-vacant update is started, and the Cancel handler restores the spinner to it.
     */
    private String selectedStatus, previousStatus;
    private SwipeRefreshLayout refreshLayout;
    private AlertDialog statusDialog;

    public MyUnitResidentsFragment() {
        ImageLoader.getInstance();
    }

    /**
     * Wires the two header buttons; onCreateView calls it after bindViews because it reads the
     * addResidentButton and backButton fields that bindViews assigns.
     */
    private void setupClickListeners() {
        addResidentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the session's unit id plus the status code, master-tenant flag and
                // caller's role; the fetch-derived values stay null until a fetch has filled them.
                nextFragment = new AddResidentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle arguments = new Bundle();
                arguments.putString("UNIT_ID", unitId);
                arguments.putString("UNIT_STATUS", unitStatus);
                arguments.putString("MASTER_TENANT_EXIST", masterTenantExist);
                arguments.putString("OWNER_RELATION", ownerRole);
                nextFragment.setArguments(arguments);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Removing this fragment inside the same back-stack transaction means pressing
                // back reverses it and puts this screen back.
                fragmentTransaction.remove(MyUnitResidentsFragment.this);
                fragmentTransaction.add(R.id.frame_container, nextFragment);
                fragmentTransaction.addToBackStack("AddResidence");
                fragmentTransaction.commit();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other navigation here, this replace is not added to the back stack,
                // so back from the profile does not return to this screen.
                ProfileFragment profileFragment = new ProfileFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, profileFragment);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Builds the three labels in the order owner, rental, vacant; that order is what makes
     * positions 0, 1 and 2 correspond to O, R and V here, in FetchResidentsTask.onPostExecute and
     * in the Cancel handler.
     */
    public void setupSpinner() {
        occupancyOptions = new String[3];
        occupancyOptions[0] = getResources().getString(R.string.txt_owner);
        occupancyOptions[1] = getResources().getString(R.string.txt_rental);
        occupancyOptions[2] = getResources().getString(R.string.txt_vacant);

        occupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedStatus starts from the last known status, so a call that is not counted
                // as a user pick leaves it unchanged.
                selectedStatus = previousStatus;
                // Worked example for a unit that loads as rental: setting the adapter raises a
                // call at position 0 that bumps the count to 1, setSelection(1) after the fetch
                // raises a call that sees 1 and bumps it to 2, and the user's next pick is the
                // first to be mapped.
                if (occupancyChanges > 1) {
                    previousStatus = selectedStatus;
                    statusChanged = true;
                    if (position == 0) {
                        selectedStatus = "O";
                    }
                    if (position == 1) {
                        selectedStatus = "R";
                    }
                    if (position == 2) {
                        selectedStatus = "V";
                    }
                }
                occupancyChanges++;
                // Once statusChanged is true, every later selection is handled, including ones
                // made by code such as the Cancel handler's setSelection.
                if (statusChanged) {
                    // Vacant needs confirmation first; the dialog is not cancelable, so the user
                    // has to choose Continue or Cancel.
                    if (selectedStatus.equalsIgnoreCase("V")) {
                        if (showVacantDialog) {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            final View alterVacantView = inflater.inflate(R.layout.dialog_change_unit_to_vacant, null);
                            AlertDialog.Builder vacantDialogBuilder = new AlertDialog.Builder(
                                    getActivity());
                            vacantDialogBuilder.setView(alterVacantView);
                            vacantDialogBuilder.setCancelable(false);

                            Button btnContinue = (Button) alterVacantView.findViewById(R.id.btn_continue);
                            Button btnCancel = (Button) alterVacantView.findViewById(R.id.btn_cancel);
                            LinearLayout layoutRoot = (LinearLayout) alterVacantView.findViewById(R.id.layout_root);

                            btnContinue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // commit the change online
                                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                                        // Both the network check and
                                        // CommonUtilities.isDeviceCheckPassed must pass before the
                                        // request goes out; otherwise an error dialog is shown,
                                        // the vacant dialog stays open and the spinner keeps
                                        // showing V.
                                        boolean isHostMobileReachable = CommonUtilities.isDeviceCheckPassed();
                                        if (isHostMobileReachable) {
                                            // Unlike the non-vacant branch below, previousStatus
                                            // is left as it was when this request starts.
                                            new UpdateUnitStatusTask(updateStatusAction, token, unitId, selectedStatus).execute();
                                            CommonUtilities.isLoggedInFlag = false;
                                            statusDialog.dismiss();
                                        } else {
                                            CommonUtilities.dismissProgressDialog();
                                            String errMessage = getResources().getString(R.string.lost_connection_to_host);
                                            CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
                                        }
                                    } else {
                                        CommonUtilities.dismissProgressDialog();
                                        String errMessage = getResources().getString(R.string.no_internet_connection);
                                        CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
                                    }
                                }
                            });
                            // statusDialog is a field so that the Continue and Cancel handlers,
                            // created before the dialog exists, can dismiss it when clicked.
                            statusDialog = vacantDialogBuilder.create();
                            // A transparent window background leaves only the inflated layout
                            // visible instead of the default dialog frame.
                            statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            statusDialog.show();
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    statusDialog.dismiss();
                                    // Maps the last status back to a spinner position in the same
                                    // O, R, V to 0, 1, 2 order as the labels; an unrecognised code
                                    // falls back to 0.
                                    int choice =0;
                                    if(previousStatus.equals("O")){
                                        choice =0;
                                    }
                                    if(previousStatus.equals("R")){
                                        choice =1;
                                    }
                                    if(previousStatus.equals("V")){
                                        choice =2;
                                    }
                                    // Moving the spinner off vacant raises onItemSelected again;
                                    // with the count past 1 that call maps the restored position
                                    // and, since it is O or R, sends it to the server through the
                                    // non-vacant branch.
                                    occupancySpinner.setSelection(choice);
                                }
                            });
                        }else{
                            // No dialog and no request here, though unitStatus below still takes
                            // V.
                            showVacantDialog = true;
                        }
                    } else {
                        // commit the change online
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {
                            boolean isHostMobileReachable = CommonUtilities.isDeviceCheckPassed();
                            if (isHostMobileReachable) {
                                // previousStatus is updated as the request starts, before the
                                // server answers, so a later vacant Cancel returns to this status.
                                previousStatus = selectedStatus;
                                new UpdateUnitStatusTask(updateStatusAction, token, unitId, selectedStatus).execute();
                                CommonUtilities.isLoggedInFlag = false;
                            } else {
                                CommonUtilities.dismissProgressDialog();
                                String errMessage = getResources().getString(R.string.lost_connection_to_host);
                                CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String errMessage = getResources().getString(R.string.no_internet_connection);
                            CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
                        }
                    }
                    // unitStatus follows the selection even while only the vacant dialog is
                    // showing or after an error dialog, and it is the value the add button passes
                    // on.
                    unitStatus = selectedStatus;
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The selected item uses the white-font layout, while the drop-down list uses the
        // platform's standard item layout.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_white_font, occupancyOptions) {
        };


        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting the adapter makes the spinner select position 0 and raise the first
        // onItemSelected, which the counter treats as not a user pick.
        occupancySpinner.setAdapter(typeAdapter);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One ProgressDialog shared by both tasks as their loading overlay; each task's
        // onPreExecute sets its layout.
        loadingDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.init();
        // token authenticates every request, unitId is sent with status updates and passed to the
        // next screens, and unitNo is shown as the unit header.
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String companyId = user.get("companyid");
        String userType = user.get("usertype");
        String userId = user.get("userid");
        unitId = user.get("unitid");
        String companyPropertyType = user.get("companypropertytype");
        unitNo = user.get("unitno");
    }

    /**
     * Finds the views in the inflated layout and sets up pull-to-refresh; it must run before
     * setupSpinner and setupClickListeners, which use the views it assigns.
     */
    private void bindViews(View view) {
        occupancySpinner = (Spinner) view.findViewById(R.id.spin_occupancy);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        residentList = (ListView) view.findViewById(R.id.listview_resident);
        addResidentButton = (ImageView) view.findViewById(R.id.img_add_resident);
        LinearLayout linLayLoading = (LinearLayout) view.findViewById(R.id.ll_loading);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        hostNameText.setText(getResources().getString(R.string.txt_my_unit));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);

        // Applies the same network and device checks as the first load in onCreateView.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean isNetworkAvailable = CommonUtilities.isNetworkAvailable(getActivity());
                if (isNetworkAvailable) {
                    boolean isHostMobileReachable = CommonUtilities.isDeviceCheckPassed();
                    if (isHostMobileReachable) {
                        refreshLayout.setRefreshing(true);
                        // FetchResidentsTask appends to residents, so the list is emptied first to
                        // keep every row from appearing twice.
                        residents.clear();
                        new FetchResidentsTask(getUnitInfoAction, token).execute();
                        CommonUtilities.isLoggedInFlag = false;
                        // execute() returns at once, so the swipe indicator is turned off straight
                        // away and the task's loading dialog covers the wait instead.
                        refreshLayout.setRefreshing(false);
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the unit data once per view creation, then wires the spinner and buttons;
        // onPostExecute runs on the UI thread after this method returns, so setupSpinner always
        // runs before the loaded status is applied.
        View view = inflater.inflate(R.layout.fragment_my_unit_resident, container, false);
        bindViews(view);
        boolean isNetworkAvailable = CommonUtilities.isNetworkAvailable(getActivity());
        if (isNetworkAvailable) {
            boolean isHostMobileReachable = CommonUtilities.isDeviceCheckPassed();
            if (isHostMobileReachable) {
                new FetchResidentsTask(getUnitInfoAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMessage, false);
        }
        setupSpinner();
        setupClickListeners();
        return view;
    }


    /**
     * Fetches the unit info and residents for the session token; doInBackground only fills fields,
     * and onPostExecute applies them to the views.
     */
    private class FetchResidentsTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        WebServiceClient client = new WebServiceClient();

        FetchResidentsTask(String action, String token) {
            this.action = action;
            this.token = token;

        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            // client.send blocks the worker thread; its map must hold a success entry whose string
            // form is parsed with Boolean.parseBoolean, so anything other than true, ignoring
            // case, counts as failure.
            response = client.send(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));


            if (success) {
                try {
                    // The data entry is read as JSON array text; each element describes the unit
                    // and may carry its own resident array.
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);
                        // These unit fields are overwritten for every element, so with several
                        // elements the last one's status, flag and role win while residents from
                        // all of them are appended; two elements with status O then R leave
                        // unitStatus as R.
                        unitStatus = c.getString("unitStatus");
                        masterTenantExist = c.getString("masterTenantExist");
                        ownerRole = c.getString("myRole");
                        residentsJson = c.getString("Resident"); //resident details
                        // "null" when the unit has no residents
                        if (!residentsJson.equalsIgnoreCase("null")) {
                            JSONArray residentArray = new JSONArray(c.get("Resident").toString());
                            for (int j = 0; j < residentArray.length(); j++) {
                                JSONObject details = residentArray.getJSONObject(j);
                                residentId = details.getString("residentId");
                                profileId = details.getString("profileId");
                                residentName = details.getString("name");
                                gender = details.getString("gender");
                                photo = details.getString("photo");
                                relation = details.getString("relation");
                                relation = DateUtils2.formatRelation(relation);
                                residentStatus = details.getString("status");
                                activationCode = details.getString("activationCode");

                                // These keys must match what ResidentAdapter and the item click
                                // handler read; the click handler reads UserId, Name,
                                // UnitRelationship, Status, ActivationCode and profileId.
                                HashMap<String, Object> residentDetails = new HashMap<>();
                                residentDetails.put("UserId", residentId);
                                residentDetails.put("Name", residentName);
                                residentDetails.put("profileId", profileId);

                                residentDetails.put("UnitRelationship", relation);
                                residentDetails.put("Sex", gender);
                                residentDetails.put("ActivationCode", activationCode);
                                residentDetails.put("Status", residentStatus);
                                residentDetails.put("Photo", photo);
                                residents.add(residentDetails);

                            }

                        }


                    }


                } catch (JSONException e) {
                    // On a parse error, rows added before it stay in residents and success stays
                    // true, so onPostExecute still shows the partial result.
                    e.printStackTrace();
                    Log.d("MyUnitResidentsListFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyUnitResidentsListFragment", "Couldn't get any data from the url");
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            // setContentView comes after show() because the dialog installs its default layout
            // when first shown, which would replace a layout set earlier.
            loadingDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The dialog is closed before the isAdded check, so it does not stay open if the
            // fragment was removed during the request.
            loadingDialog.dismiss();
            // getResources() and the view updates need the fragment attached; if it was removed
            // while the request ran, the results stay in fields but are not shown.
            if (isAdded()) {
                if (success) {
                    try {

                        if (unitNo != null) {
                            unitNoText.setText(unitNo);
                        }
                        // Seeds previousStatus so that the Cancel handler and the spinner listener
                        // have a starting status.
                        previousStatus = unitStatus;
                        if (unitStatus.equalsIgnoreCase("O")) {
                            occupancySpinner.setSelection(0);
                            // Position 0 is already selected from setting the adapter, so
                            // setSelection(0) raises no callback; this increment stands in for it
                            // and brings the count to 2.
                            occupancyChanges++;

                        }
                        if (unitStatus.equalsIgnoreCase("R")) {
                            occupancySpinner.setSelection(1);
                        }
                        if (unitStatus.equalsIgnoreCase("V")) {
                            occupancySpinner.setSelection(2);
                            // Set together with the load, so that the vacant confirmation is
                            // skipped for the next V selection the listener handles.
                            showVacantDialog =false;
                        }
                        // owner can edit and add only
                        if (ownerRole.equalsIgnoreCase("OWNER")) {
                            occupancySpinner.setEnabled(true);
                            occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_with_gradient));
                            // Even an owner cannot add residents to a vacant unit; the button
                            // stays hidden until a non-vacant status is sent.
                            if(unitStatus.equalsIgnoreCase("V")){
                                addResidentButton.setVisibility(View.GONE);
                            }else{
                                addResidentButton.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // For other roles the add button's visibility is left as the layout or
                            // an earlier update set it.
                            occupancySpinner.setEnabled(false);
                            occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_with_gradient_no_arrow));
                        }


                        // With no rows the previous adapter, if any, stays attached; each
                        // successful load with rows builds a fresh adapter over the same residents
                        // list.
                        if (residents.size() > 0) {
                            residentAdapter = new ResidentAdapter(getActivity(), residents, R.layout.list_my_unit_resident_item,
                                    new String[]{}, new int[]{});
                            residentAdapter.notifyDataSetChanged();
                            residentList.setAdapter(residentAdapter);
                            residentList.setTextFilterEnabled(true);

                            residentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // CommonUtilities.isAdvertisementReady works as a one-shot
                                    // gate: clearing it on the first tap makes further taps do
                                    // nothing until it is set true again, so a double tap cannot
                                    // open two profile screens.
                                    if (CommonUtilities.isAdvertisementReady) {
                                        CommonUtilities.isAdvertisementReady = false;
                                        @SuppressWarnings("unchecked")
                                        HashMap<String, Object> clickedResident = (HashMap<String, Object>) residentAdapter.getItem(position);
                                        String userId = (String) clickedResident.get("UserId");
                                        String userName = (String) clickedResident.get("Name");
                                        String userRelation = (String) clickedResident.get("UnitRelationship");
                                        String userStatus = (String) clickedResident.get("Status");
                                        String activationCode = (String) clickedResident.get("ActivationCode");
                                        String profileId = (String) clickedResident.get("profileId");

                                        nextFragment = new ResidentProfileFragment();
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Bundle arguments = new Bundle();
                                        arguments.putString("USER_ID", userId);
                                        arguments.putString("USER_NAME", userName);
                                        arguments.putString("USER_RELATION", userRelation);
                                        arguments.putString("UNIT_OWNER_RELATION", ownerRole);
                                        arguments.putString("USER_STATUS", userStatus);
                                        arguments.putString("USER_ACTIVATION_CODE", activationCode);
                                        arguments.putString("UNIT_ID", unitId);
                                        arguments.putString("PROFILE_ID", profileId);

                                        nextFragment.setArguments(arguments);
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                        // Added and then removed in one back-stack transaction, so
                                        // back returns to this list.
                                        fragmentTransaction.add(R.id.frame_container, nextFragment);
                                        fragmentTransaction.remove(MyUnitResidentsFragment.this);
                                        fragmentTransaction.addToBackStack("SearchVisitNeighbourhood");
                                        fragmentTransaction.commit();
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }//End if success
            }
        }
    }

    /**
     * Sends the chosen status code for the unit, then adjusts the add button and list to match
     * that status.
     */
    private class UpdateUnitStatusTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String unitId;
        private final String status;
        WebServiceClient client = new WebServiceClient();

        UpdateUnitStatusTask(String action, String token, String unitId, String status) {
            this.action = action;
            this.token = token;
            this.unitId = unitId;
            this.status = status;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // iPropertyId carries the unit id and sUnitStatus the code O, R or V.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPropertyId", unitId);
            requestParams.putString("sUnitStatus", status);
            response = client.send(requestParams);
            // The view changes in onPostExecute depend only on the requested status, not on this
            // value.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            loadingDialog.dismiss();
            // Vacant: residents are cleared and the list is detached, so the screen shows no rows
            // and no add button.
            if(status.equalsIgnoreCase("V")){
                addResidentButton.setVisibility(View.GONE);
                residents.clear();
                residentList.setAdapter(null);
            }else{
                // Other statuses show the add button only to an owner, matching the rule in
                // FetchResidentsTask.onPostExecute.
                if (ownerRole.equalsIgnoreCase("OWNER")) {
                    addResidentButton.setVisibility(View.VISIBLE);
                }else{
                    addResidentButton.setVisibility(View.GONE);
                }

            }
        }
    }
}
