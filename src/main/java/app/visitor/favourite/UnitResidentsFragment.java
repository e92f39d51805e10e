/*
 * Shows the signed-in user's unit as an expandable list whose groups hold residents, contact
 * numbers and vehicles with car-park access, all built from one web-service reply. onCreateView
 * binds the views and calls loadUnitInfo, which checks connectivity, clears the shared lists and
 * starts UnitInfoTask. That task's background step parses the JSON into groupList and childrenMap,
 * and its onPostExecute wraps them in a new ResidentsAdapter and expands every group. The resident
 * group header carries an occupancy spinner; choosing a status sends it through UnitStatusTask and
 * then reloads. Both tasks write into the same apiRequest, response and success fields, and taps
 * on rows or header icons hide this fragment and add a detail or edit fragment on the back stack.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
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
 * Fragment state is shared between the network tasks, the adapter and the listeners: the row lists
 * are filled by UnitInfoTask on its background thread, then read by the adapter on the UI thread
 * once onPostExecute has attached it.
 */
public class UnitResidentsFragment extends Fragment {

    /**
     * Reassigned on every navigation tap; it only holds the fragment being pushed while its
     * transaction is built and committed.
     */
    Fragment currentFragment = null;
    /**
     * Sent as "sAction" by UnitStatusTask to change the unit's occupancy status.
     */
    String updateStatusAction = "updtUnitStatus";
    /**
     * Sent as "sAction" by UnitInfoTask to fetch the unit's residents, contacts and vehicles.
     */
    String getUnitInfoAction = "getMyUnitInfo";
    /**
     * One request object shared by both tasks; each doInBackground puts its keys into this same
     * instance instead of building a new one.
     */
    MultipartParams apiRequest = new MultipartParams();
    /**
     * Written by whichever task ran last; UnitInfoTask.onPostExecute reads success to decide
     * between building the list and hiding it.
     */
    HashMap<String, Object> response;
    Boolean success;
    /**
     * Top-level array of the last UnitInfoTask reply; each element describes the unit and carries
     * its Resident, Contact and Vehicle payloads.
     */
    JSONArray dataArray;

    /**
     * One HashMap per resident row, keyed by names such as "Name", "UnitRelationship" and "Status"
     * that getChildView and the child click listener read back.
     */
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> vehicleList = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per group header, each holding only "groupTitle", a localized string.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
    /**
     * Keyed by the same localized title stored in groupList, and mapped to the very list objects
     * above, so the adapter finds a group's rows by its displayed title.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childrenMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    private ExpandableListView residentsListView;
    private TextView hostNameView;
    private ImageView backButton;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Filled by setupStatusSpinner; index 0, 1 and 2 correspond to the status codes "O", "R" and
     * "V" used in the listener.
     */
    private String[] statusOptions = null;
    private String token = "";
    /**
     * unitStatus holds the code "O", "R" or "V" from the server, and is also overwritten locally
     * by the spinner listener.
     */
    private String unitId, unitStatus, ownerRelation, masterTenantExist, residentStatus;
    private String residentsJson, residentId, profileId, residentName, email, gender, photo, relation, activationCode, activationLink;
    /**
     * contactId starts as "" because the first contact row never reads its own id and stores
     * whatever this field holds at that moment.
     */
    private String contactsJson, contactId = "", contactPriority, contactName, contactMobile;
    private String vehiclesJson, vehicleListJson, totalMobileUser;
    private SessionManager session;
    private String userType = "", unitNo;
    private ResidentsAdapter adapter;
    private String shareContact, hasResident;
    /**
     * Only ever incremented, in onItemSelected and when getGroupView restores an owner status, so
     * it is never negative.
     */
    private int spinnerChangeCount = 0;
    /**
     * statusChanged is set on the first spinner callback and stays true; showVacantDialog is
     * cleared when the server status is vacant so the programmatic selection does not open the
     * confirmation dialog.
     */
    private Boolean statusChanged = false, showVacantDialog = true;
    private AlertDialog vacantDialog;
    /**
     * One flag for all groups, toggled by both the header icon and header clicks, so it reflects
     * the last tap on any header rather than a particular group.
     */
    private boolean isGroupExpanded = true;
    /**
     * Single-letter status codes; previousStatus is what a Cancel or an unchanged selection falls
     * back to.
     */
    private String selectedStatus, previousStatus;

    // Progress Dialog
    ProgressDialog progressDialog;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; this one
     * only touches the image loader singleton and keeps no reference.
     */
    public UnitResidentsFragment(){
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Pops the top back-stack entry, which returns to whatever fragment was shown before this one
     * was added.
     */
    private void setBackButtonListener()
    {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
    }

    /**
     * Starts a reload only when both the device connection and the server check pass; otherwise it
     * hides the loading indicator, shows a message and leaves the current lists and adapter as
     * they are.
     */
    public void loadUnitInfo(){

        //Check internet connection before get data.
        if(CommonUtilities.isInternetAvailable(getActivity())) {

            //Check data connection before get data.
            if(CommonUtilities.isServerReachable()) {
                // Cleared before the task starts because doInBackground only appends rows and
                // headers; without this a reload would show every group and row twice.
                groupList.clear();
                childrenMap.clear();
                residentList.clear();
                contactList.clear();
                vehicleList.clear();
                // execute returns at once; the lists are filled on the background thread and shown
                // in onPostExecute.
                new UnitInfoTask(getUnitInfoAction, token).execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else{
                // Server unreachable: nothing is cleared, so the list keeps showing the last
                // loaded data.
                CommonUtilities.hideLoading();

                String errorDelText = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorDelText, false);
            }
        }
        else{
            CommonUtilities.hideLoading();
            String alert_message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), alert_message, false);
        }
    }

    /**
     * Reads the session once, before any view exists, so token, unitId, userType and unitNo are
     * ready for onCreateView and the tasks it starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because both tasks show it in onPreExecute, and the first task is started
        // from onCreateView, which runs after onCreate.
        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());
        // Checked before reading user details so the fields below come from a logged-in session.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        // Sent as "sToken" with every request made by this fragment.
        token = user.get("token");
        String companyId = user.get("companyid");
        // Compared against "RESIDENTOWNER" in getGroupView to decide whether the spinner and the
        // add and edit icons are usable.
        userType = user.get("usertype");
        String userid = user.get("userid");
        // Sent as "iPropertyId" when the status changes and passed as "UNIT_ID" to the fragments
        // opened from here.
        unitId = user.get("unitid");
        String companyPropertyType = user.get("companypropertytype");
        // Shown as the header text by bindViews.
        unitNo = user.get("unitno");

        Log.d("MyUnitResidentsListFragmentNew", "usertype: "+userType);

    }

    /**
     * Must run before loadUnitInfo, since the task's onPostExecute uses residentsListView and the
     * header text is set from unitNo here.
     */
    private void bindViews(View view)
    {
        residentsListView = (ExpandableListView) view.findViewById(R.id.lv_my_unit_residents);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView.setText(unitNo);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh repeats the same connectivity checks and clearing as loadUnitInfo before
        // starting a new UnitInfoTask.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                //Check internet connection before refresh.
                if(CommonUtilities.isInternetAvailable(getActivity())) {

                    //Check data connection before refresh.
                    if(CommonUtilities.isServerReachable()) {
                        // The indicator is turned on and then off as soon as execute returns, so
                        // while the data loads the progress dialog from onPreExecute is what the
                        // user sees.
                        refreshLayout.setRefreshing(true);
                        residentList.clear();
                        contactList.clear();
                        groupList.clear();
                        childrenMap.clear();
                        vehicleList.clear();
                        new UnitInfoTask(getUnitInfoAction, token).execute();
                        CommonUtilities.isLoggedInFlag = false;
                        refreshLayout.setRefreshing(false);
                    }
                    else{
                        CommonUtilities.hideLoading();
                        String errorDelText = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), errorDelText, false);
                        // Each failure branch stops the refresh indicator so the swipe gesture can
                        // be used again.
                        refreshLayout.setRefreshing(false);
                    }
                }
                else{
                    CommonUtilities.hideLoading();
                    String alert_message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), alert_message, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Order matters: views are bound first so the load and the back listener have their widgets;
     * the layout is inflated without attaching because the fragment manager attaches the returned
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_unit_resident_new, container, false);
        bindViews(view);

        loadUnitInfo();

        setBackButtonListener();

        return view;
    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 so the int cast rounds to nearest;
     * for example 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 pixels.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Called from getGroupView on every bind of the resident header, so the spinner gets a fresh
     * listener and adapter each time that header is drawn.
     */
    public void setupStatusSpinner(Spinner spinner) {

        // Application of the Array to the Spinner
        statusOptions = new String[3];
        statusOptions[0] = getResources().getString(R.string.txt_owner);
        statusOptions[1] = getResources().getString(R.string.txt_rental);
        statusOptions[2] = getResources().getString(R.string.txt_vacant);

        // The listener is attached before setAdapter; setting the adapter and the setSelection
        // calls in getGroupView both lead to onItemSelected, so programmatic selections pass
        // through this code as well as user choices.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {

                Log.d("MyUnitResidentsListFragmentNew", "position: " +index);

                // Swapping through selectedStatus keeps the pre-selection code in previousStatus;
                // for example with previousStatus "R" and a tap on index 2, selectedStatus becomes
                // "R", previousStatus stays "R", then selectedStatus becomes "V".
                selectedStatus = previousStatus;

                // Because the counter starts at 0 and only increases, this branch runs on every
                // callback.
                if(spinnerChangeCount >= 0) {
                    previousStatus = selectedStatus;
                    statusChanged = true;
                    // Index-to-code mapping follows the order of statusOptions: owner, rental,
                    // vacant.
                    if (index == 0) {
                        selectedStatus = "O";
                    }
                    if (index == 1) {
                        selectedStatus = "R";
                    }
                    if (index == 2) {
                        selectedStatus = "V";
                    }
                }

                spinnerChangeCount++;

                if (statusChanged) {

                    // Vacant needs confirmation through a dialog; any other code is sent straight
                    // away when it differs from previousStatus.
                    if (selectedStatus.equalsIgnoreCase("V")) {
                        // A false flag means this selection came from getGroupView restoring a
                        // vacant unit; no dialog is shown and the flag is re-armed so the user's
                        // next choice of vacant prompts.
                        if(showVacantDialog) {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            // Inflated with a null root because the AlertDialog supplies the
                            // parent window.
                            final View vacantDialogLayout = inflater.inflate(R.layout.dialog_change_unit_to_vacant, null);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setView(vacantDialogLayout);
                            // Not cancelable, so the dialog only closes through Continue or
                            // Cancel, each of which dismisses it.
                            dialogBuilder.setCancelable(false);
                            Button btnContinue = (Button) vacantDialogLayout.findViewById(R.id.btn_continue);
                            Button btnCancel = (Button) vacantDialogLayout.findViewById(R.id.btn_cancel);
                            LinearLayout clickableArea = (LinearLayout) vacantDialogLayout.findViewById(R.id.layout_root);

                            // Continue repeats the connectivity checks, then sends the vacant
                            // status and reloads the list.
                            btnContinue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    //Check internet connection before update status.
                                    if(CommonUtilities.isInternetAvailable(getActivity())) {

                                        //Check data connection before update status.
                                        if(CommonUtilities.isServerReachable()) {

                                            Log.d("MyUnitResidentsListFragmentNew", "here1");
                                            // Both tasks use the default AsyncTask executor, which
                                            // on modern Android runs tasks one after another, so
                                            // the status update is sent before the reload that
                                            // loadUnitInfo starts and the two never fill
                                            // apiRequest at the same time.
                                            new UnitStatusTask(updateStatusAction, token, unitId, selectedStatus).execute();
                                            CommonUtilities.isLoggedInFlag = false;
                                            // vacantDialog was assigned before show, so it is set
                                            // by the time any button in it can be pressed.
                                            vacantDialog.dismiss();
                                            loadUnitInfo();

                                        }
                                        else{
                                            CommonUtilities.hideLoading();
                                            String errorDelText = getResources().getString(R.string.lost_connection_to_host);
                                            CommonUtilities.showCommonDialog(getActivity(), errorDelText, false);
                                        }
                                    }
                                    else{
                                        CommonUtilities.hideLoading();
                                        String alert_message = getResources().getString(R.string.no_internet_connection);
                                        CommonUtilities.showCommonDialog(getActivity(), alert_message, false);
                                    }
                                }
                            });
                            // Kept in a field so both button listeners can dismiss the same
                            // dialog.
                            vacantDialog = dialogBuilder.create();
                            // A transparent window background lets the custom layout's own shape
                            // show instead of the default dialog frame.
                            vacantDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            vacantDialog.show();

                            // Attached after show, which is fine because clicks are only delivered
                            // later on the UI thread.
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    vacantDialog.dismiss();
                                    // Maps previousStatus back to its spinner index, for example
                                    // "R" to 1, and reselects it; that selection re-enters
                                    // onItemSelected, where previous and selected both become "R",
                                    // so no request is sent and unitStatus goes back to "R".
                                    int position = 0;
                                    if(previousStatus.equals("O")){
                                        position = 0;
                                    }
                                    if(previousStatus.equals("R")){
                                        position = 1;
                                    }
                                    if(previousStatus.equals("V")){
                                        position = 2;
                                    }

                                    spinner.setSelection(position);
                                }
                            });
                        }
                        else{
                            showVacantDialog = true;
                        }
                    } else {

                        // A non-vacant choice is sent only if it differs from the previous code;
                        // when getGroupView restores the server status, previousStatus already
                        // equals it, so that selection sends nothing.
                        Log.d("MyUnitResidentsListFragmentNew", "prevstatus: "+ previousStatus +" selectedstatus: "+selectedStatus);
                        if(!previousStatus.equalsIgnoreCase(selectedStatus)){

                            //Check internet connection before update status.
                            if(CommonUtilities.isInternetAvailable(getActivity())) {

                                //Check data connection before update status.
                                if(CommonUtilities.isServerReachable()) {
                                    // Updated before sending so a repeated callback for the same
                                    // index is treated as unchanged.
                                    previousStatus = selectedStatus;
                                    Log.d("MyUnitResidentsListFragmentNew", "here2");
                                    new UnitStatusTask(updateStatusAction, token, unitId, selectedStatus).execute();
                                    // Started right after the update task; with serial execution
                                    // the reload reads the server state after the new status was
                                    // sent.
                                    loadUnitInfo();
                                    CommonUtilities.isLoggedInFlag = false;
                                }
                                else{
                                    CommonUtilities.hideLoading();
                                    String errorDelText = getResources().getString(R.string.lost_connection_to_host);
                                    CommonUtilities.showCommonDialog(getActivity(), errorDelText, false);
                                }
                            }
                            else{
                                CommonUtilities.hideLoading();
                                String alert_message = getResources().getString(R.string.no_internet_connection);
                                CommonUtilities.showCommonDialog(getActivity(), alert_message, false);
                            }
                        }
                    }

                    // Set for every changed selection, even while the vacant dialog is still open;
                    // if the user cancels, the reselection writes the restored code back here.
                    unitStatus = selectedStatus;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Initializing an ArrayAdapter
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, statusOptions) {
        };


        // Only the drop-down rows use the platform's simple layout.
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Wires the add-resident and edit-contact icons of one group header; it is called on every
     * header bind, so each bind replaces the previous listeners.
     */
    public void setupGroupActions(ImageView addResidentIcon, ImageView editContactIcon, ImageView navigationIcon, final int groupPosition){

        addResidentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new fragment gets the unit id, status, master-tenant flag and owner relation
                // as they stand at tap time, as last set by UnitInfoTask or the spinner.
                currentFragment = new AddResidentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", ownerRelation);
                currentFragment.setArguments(args);

                // Hide-and-add keeps this fragment and its loaded list alive underneath; popping
                // the named back-stack entry removes the added fragment and shows this one again.
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(UnitResidentsFragment.this);
                fragmentTransaction.add(R.id.frame_container, currentFragment);
                fragmentTransaction.addToBackStack("MyUnitResidentsListFragmentNew");
                fragmentTransaction.commit();
            }
        });

        editContactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contact editor receives the raw Contact JSON string from the last load, plus
                // the shareContact and hasResident values read alongside it.
                currentFragment = new ContactNumberAddEditFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("UNIT_ID", unitId);
                args.putString("UNIT_STATUS", unitStatus);
                args.putString("MASTER_TENANT_EXIST", masterTenantExist);
                args.putString("OWNER_RELATION", ownerRelation);
                args.putString("FRAGMENT_FROM", "MyUnitResidentsListFragmentNew");
                args.putString("FRAGMENT_FROM_ROOT", "MyUnitResidentsListFragmentNew");
                args.putString("contact", contactsJson);
                args.putString("shareContact", shareContact);
                args.putString("hasResident", hasResident);
                currentFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(UnitResidentsFragment.this);
                fragmentTransaction.add(R.id.frame_container, currentFragment);
                fragmentTransaction.addToBackStack("MyUnitResidentsListFragmentNew");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Adapts groupList and childrenMap to the ExpandableListView; children of a group are found by
     * that group's "groupTitle", and child views are cached per position instead of being recycled
     * through convertView.
     */
    public class ResidentsAdapter extends BaseExpandableListAdapter {

        private LayoutInflater layoutInflater = null;
        private  ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> children;
        private Activity activity = null;
        /**
         * Keyed like childViews; each child bind records the progress bar for that position.
         */
        private HashMap<String, ProgressBar> photoProgressMap = new HashMap<String, ProgressBar>();
        private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        private final int[] emptyStateArray = new int[0];
        private final int[] expandedStateArray = new int[] { android.R.attr.state_expanded };
        /**
         * One inflated child view per "group-child" key, reused whenever that position is drawn
         * again; a new adapter is built on each load, so this cache starts empty after every
         * reload.
         */
        HashMap<String, View> childViews = new HashMap<String, View>();

        /**
         * The inflater is only obtained when an activity is given; both view methods rely on it
         * for the first bind of a view.
         */
        public ResidentsAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> children) {
            this.groups = groups;
            this.children = children;
            this.activity = activity;
            if(activity != null) {
                this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d("MyUnitResidentsListFragmentNew", "parentlist: " +this.groups +" childlist: "+this.children);

        }

        /**
         * Reads every key any row type might carry; keys a row does not have return null, and only
         * the keys of the matching group are used in the branch below.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Position key for the caches, for example group 2, child 0 gives "2-0".
            final String key = groupPosition + "-" + childPosition;
            HashMap<String, Object> child = (HashMap<String, Object>)getChild(groupPosition, childPosition);

            String photo = (String) child.get("Photo");
            String sex = (String) child.get("Sex");
            String name = (String) child.get("Name");
            String relationship = (String) child.get("UnitRelationship");
            String status = (String) child.get("Status");
            String contactId = (String) child.get("contactId");
            String priority = (String) child.get("priority");
            String nameCont = (String) child.get("name");
            String mobileCont = (String) child.get("mobile");
            String parkingLot = (String) child.get("parkingLot");
            String vehicleType = (String) child.get("vehicleType");
            String vehicleNo = (String) child.get("vehicleNo");
            String accessNo = (String) child.get("accessNo");
            String usingLPR = (String) child.get("usingLPR");
            String rfidstatus = (String) child.get("usingRFID");
            String bleStatus = (String) child.get("usingBLE");
            String rfidNo = (String) child.get("rfidNo");
            String enable = (String) child.get("enable");
            String mobileUserCount = (String) child.get("mobileUserCount");
            // The group's localized title decides which of the three binding branches runs.
            String groupTitle = (String) ((HashMap<String, Object>)getGroup(groupPosition)).get("groupTitle");

            // A cached view for this exact position is reused; convertView from the list is not
            // used.
            View v = (View)childViews.get(key);

            // Any exception thrown while binding is caught and ignored, and the view is returned
            // filled as far as binding got.
            try
            {

                ChildViewHolder holder;

                if (v == null) {
                    holder = new UnitResidentsFragment.ResidentsAdapter.ChildViewHolder();
                    v = layoutInflater.inflate(R.layout.list_my_unit_resident_item_new, null);

                    holder.photo = (CircleImageView) v.findViewById(R.id.img_photo);
                    holder.photoProgress = (ProgressBar) v.findViewById(R.id.pb_photo);
                    holder.nameText = (TextView) v.findViewById(R.id.tv_name);
                    holder.relationshipText = (TextView) v.findViewById(R.id.tv_relationship);
                    holder.statusText = (TextView) v.findViewById(R.id.tv_status);
                    holder.innerContainer = (LinearLayout) v.findViewById(R.id.innerContainer);
                    holder.noResidentLayout = (RelativeLayout) v.findViewById(R.id.rl_no_resident);
                    holder.child1Layout = (LinearLayout) v.findViewById(R.id.ll_child1);
                    holder.child2Layout = (LinearLayout) v.findViewById(R.id.ll_child2);
                    holder.vehicleNoText = (TextView) v.findViewById(R.id.tv_vehicle_no);
                    holder.vehicleTypeText = (TextView) v.findViewById(R.id.tv_vehicle_type);
                    holder.parkingLotText = (TextView) v.findViewById(R.id.tv_parking_lot_no);
                    holder.accessCardText = (TextView) v.findViewById(R.id.tv_access_card);
                    holder.uhfStickerText = (TextView) v.findViewById(R.id.tv_uhf_sticker_no);
                    holder.mobileAppUsersText = (TextView) v.findViewById(R.id.tv_mobile_app_users);
                    holder.enableText = (TextView) v.findViewById(R.id.tv_enable);
                    holder.uhfStickerLayout = (LinearLayout) v.findViewById(R.id.ll_uhf_sticker_no);
                    holder.mobileAppUsersLayout = (LinearLayout) v.findViewById(R.id.ll_mobile_app_users);

                    v.setTag(holder);
                    childViews.put(key, v);
                } else {
                    holder = (UnitResidentsFragment.ResidentsAdapter.ChildViewHolder)v.getTag();
                }

                // The photo view is tagged with the position key, and that position's progress bar
                // is recorded in the map.
                holder.photo.setTag(key);
                photoProgressMap.put(key, holder.photoProgress);

                if(groupTitle.equalsIgnoreCase(getResources().getString(R.string.txt_resident))){
                    // A row with empty name and relation is the placeholder UnitInfoTask adds when
                    // the unit has no residents; it shows the no-resident layout instead of
                    // details.
                    if(!name.equalsIgnoreCase("") && !relationship.equalsIgnoreCase("")) {
                        holder.innerContainer.setVisibility(View.VISIBLE);
                        holder.noResidentLayout.setVisibility(View.GONE);
                        holder.child1Layout.setVisibility(View.VISIBLE);
                        holder.child2Layout.setVisibility(View.GONE);

                        // The image is loaded synchronously on the UI thread; an empty photo shows
                        // the same gray icon whatever the gender value is.
                        if (!photo.equals("")) {
                            Bitmap img = imageLoader.loadImageSync(photo);
                            holder.photo.setImageBitmap(img);
                        } else {
                            if (sex.equals("M")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else if (sex.equals("F")) {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            } else {
                                holder.photo.setImageResource(R.drawable.icn_user_gray);
                            }
                        }

                        // Status codes: "A" is active, "PA" or "P" pending activation, "PR"
                        // pending approval, "R" rejected; any other value hides the status label.
                        if (status.equalsIgnoreCase("A")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_positive));
                            holder.statusText.setText(getResources().getString(R.string.txt_active));
                            holder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equalsIgnoreCase("PA") || status.equalsIgnoreCase("P")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_pending));
                            holder.statusText.setText(getResources().getString(R.string.txt_pending_activation));
                            holder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equalsIgnoreCase("PR")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_pending));
                            holder.statusText.setText(getResources().getString(R.string.txt_pending_approval));
                            holder.statusText.setVisibility(View.VISIBLE);
                        } else if (status.equalsIgnoreCase("R")) {
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                            holder.statusText.setText(getResources().getString(R.string.txt_pending_rejected));
                            holder.statusText.setVisibility(View.VISIBLE);
                        } else {
                            holder.statusText.setVisibility(View.GONE);
                        }

                        holder.nameText.setText(name);

                        // Maps the stored relationship to a localized label; a value matching none
                        // of the cases leaves the label blank.
                        String relation = "";
                        if (relationship.equalsIgnoreCase("Owner")) {
                            relation = activity.getResources().getString(R.string.txt_owner);
                        } else if (relationship.equalsIgnoreCase("Family")) {
                            relation = activity.getResources().getString(R.string.txt_family);
                        } else if (relationship.equalsIgnoreCase("Friend")) {
                            relation = activity.getResources().getString(R.string.txt_friend);
                        } else if (relationship.equalsIgnoreCase("Tenant")) {
                            relation = activity.getResources().getString(R.string.txt_tenant);
                        } else if (relationship.equalsIgnoreCase("Master Tenant")) {
                            relation = activity.getResources().getString(R.string.txt_master_tenant);
                        } else if (relationship.equalsIgnoreCase("Tenant's Family")) {
                            relation = activity.getResources().getString(R.string.txt_tenant_family);
                        } else if (relationship.equalsIgnoreCase("Tenant's Friend")) {
                            relation = activity.getResources().getString(R.string.txt_tenant_friend);
                        } else if (relationship.equalsIgnoreCase("Maid")) {
                            relation = activity.getResources().getString(R.string.txt_maid);
                        }

                        holder.relationshipText.setText(relation);
                    }else{
                        holder.innerContainer.setVisibility(View.GONE);
                        holder.noResidentLayout.setVisibility(View.VISIBLE);
                    }
                }else if(groupTitle.equalsIgnoreCase(getResources().getString(R.string.txt_contact_no))){
                    // Contact rows reuse the person layout with a call icon, the contact name in
                    // the name slot and the mobile number in the relationship slot.
                    holder.child1Layout.setVisibility(View.VISIBLE);
                    holder.child2Layout.setVisibility(View.GONE);
                    holder.photo.setImageResource(R.drawable.icn_call_blue);
                    holder.nameText.setText(nameCont);
                    holder.relationshipText.setText(mobileCont);

                }else if(groupTitle.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))){
                    // Vehicle rows switch to the second layout, which holds the vehicle, parking,
                    // access card, sticker, app-user and enabled fields.
                    holder.child1Layout.setVisibility(View.GONE);
                    holder.child2Layout.setVisibility(View.VISIBLE);
                    holder.photo.setImageResource(R.drawable.icn_register_car_blue);
                    holder.vehicleNoText.setText(vehicleNo);
                    int type = -1;
                    // Two-step mapping from the server's type string to an index and then to a
                    // localized label, for example "VAN" to 3 to ": " plus the van label; matching
                    // is case-sensitive, and an unknown type stays -1 and shows just ": ".
                    switch (vehicleType) {
                        case "CAR":
                            type = 0;
                            break;
                        case "MOTORCYCLE":
                            type = 1;
                            break;
                        case "LORRY":
                            type = 2;
                            break;
                        case "VAN":
                            type = 3;
                            break;
                    }

                    String typeText = "";
                    switch (type) {
                        case 1:
                            typeText = ": "+ getResources().getString(R.string.txt_motorcycle);
                            break;
                        case 0:
                            typeText = ": "+ getResources().getString(R.string.txt_car);
                            break;
                        case 2:
                            typeText = ": "+ getResources().getString(R.string.txt_lorry);
                            break;
                        case 3:
                            typeText = ": "+ getResources().getString(R.string.txt_van);
                            break;
                        default:
                            typeText = ": ";
                            break;
                    }

                    holder.vehicleTypeText.setText(typeText);

                    // Empty values are shown as ": -" rather than a bare colon.
                    if (parkingLot.equalsIgnoreCase("")) {
                        holder.parkingLotText.setText(": -");
                    } else {
                        holder.parkingLotText.setText(": " + parkingLot);
                    }

                    // The UHF sticker row is only made visible when usingRFID is "Y"; otherwise
                    // its visibility is whatever the layout or an earlier bind of this cached view
                    // left.
                    if (rfidstatus.equalsIgnoreCase("Y")) {
                        holder.uhfStickerLayout.setVisibility(View.VISIBLE);
                        if (rfidNo.equalsIgnoreCase("")) {
                            holder.uhfStickerText.setText(": -");
                        } else {
                            holder.uhfStickerText.setText(": " + rfidNo);
                        }

                    }

                    if (accessNo.equalsIgnoreCase("")) {
                        holder.accessCardText.setText(": -");
                    } else {
                        holder.accessCardText.setText(": " + accessNo);
                    }

                    // mobileUserCount is the length of the vehicle's mobileUser array as a string;
                    // "1" shows ": 1" with the singular label, "3" shows ": 3" with the plural,
                    // and "0" shows ": -".
                    if (bleStatus.equalsIgnoreCase("Y")) {
                        holder.mobileAppUsersLayout.setVisibility(View.VISIBLE);
                        if (Integer.parseInt(mobileUserCount) > 0) {
                            if (Integer.parseInt(mobileUserCount) > 1) {
                                holder.mobileAppUsersText.setText(": " + mobileUserCount + " " + getResources().getString(R.string.txt_users));
                            } else {
                                holder.mobileAppUsersText.setText(": " + mobileUserCount + " " + getResources().getString(R.string.txt_user));
                            }
                        } else {
                            holder.mobileAppUsersText.setText(": -");
                        }

                    }

                    // Any value other than "Y", in any case, shows as disabled.
                    String enableText = getResources().getString(R.string.txt_disabled);
                    if (enable.equalsIgnoreCase("Y")) {
                        enableText = getResources().getString(R.string.txt_enabled);
                    }
                    holder.enableText.setText(": " + enableText);
                }

            }
            catch(Exception e){}

            return v;
        }

        /**
         * Looks the list up by the group's title; UnitInfoTask puts a list into childrenMap each
         * time it adds a heading, so every group title has an entry.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return children.get(((HashMap<String, Object>)getGroup(groupPosition)).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Ids are just positions, consistent with hasStableIds returning false.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Recycles the header view through convertView and a holder, rewires its listeners,
         * configures it by title and user type, then restores the spinner selection from the
         * server status.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final HashMap<String, Object> group = (HashMap<String, Object>)getGroup(groupPosition);
            int size = getChildrenCount(groupPosition);
            String title = (String) group.get("groupTitle");

            try
            {
                UnitResidentsFragment.ResidentsAdapter.GroupViewHolder holder;
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.list_single_my_unit_resident_parent, null);
                    holder = new UnitResidentsFragment.ResidentsAdapter.GroupViewHolder();
                    holder.groupLayout = (LinearLayout)convertView.findViewById(R.id.ll_group);
                    holder.titleText = (TextView)convertView.findViewById(R.id.tv_parent_title);
                    holder.occupancySpinner = (Spinner)convertView.findViewById(R.id.spin_occupancy);
                    holder.addResidentIcon = (ImageView)convertView.findViewById(R.id.iv_add_resident);
                    holder.editContactIcon = (ImageView)convertView.findViewById(R.id.iv_edit_contact);
                    holder.navigationIcon = (ImageView)convertView.findViewById(R.id.iv_navigation);
                    convertView.setTag(holder);
                } else {
                    holder = (UnitResidentsFragment.ResidentsAdapter.GroupViewHolder)convertView.getTag();
                }

                // Collapses or expands this group based on the shared isGroupExpanded flag and
                // swaps the icon to match; because the flag is shared, the result depends on the
                // last tap on any header.
                holder.navigationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("MyUnitResidentsListFragmentNew", "isopen: "+isGroupExpanded);
                        if(isGroupExpanded){
                            isGroupExpanded = false;
                            holder.navigationIcon.setImageResource(R.drawable.icn_dot_white_horizontal);
                            residentsListView.collapseGroup(groupPosition);
                        }else{
                            isGroupExpanded = true;
                            holder.navigationIcon.setImageResource(R.drawable.icn_dot_white_vertical1);
                            residentsListView.expandGroup(groupPosition);

                        }


                    }
                });

                // Icon listeners are replaced on every bind so they always refer to the current
                // field values and position.
                setupGroupActions(holder.addResidentIcon, holder.editContactIcon, holder.navigationIcon,groupPosition);

                // The resident header shows the occupancy label and spinner instead of its own
                // title.
                if(title.equalsIgnoreCase(getResources().getString(R.string.txt_resident))){
                    holder.titleText.setText(getResources().getString(R.string.txt_occupancy_status));
                    holder.occupancySpinner.setVisibility(View.VISIBLE);

                    // Only the owner user type sees the add-resident icon; non-owners never see
                    // edit controls for residents.
                    if(userType.equals("RESIDENTOWNER")) {
                        holder.addResidentIcon.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.addResidentIcon.setVisibility(View.GONE);
                    }
                    holder.editContactIcon.setVisibility(View.GONE);

                    // The adapter is set up before the selection is restored below, so
                    // setSelection has items to select.
                    setupStatusSpinner(holder.occupancySpinner);
                    if (userType.equalsIgnoreCase("RESIDENTOWNER")) {

                        holder.occupancySpinner.setEnabled(true);
                        holder.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background3_with_arrow));
                        // For a vacant unit the add-resident icon is hidden and disabled, while
                        // the spinner stays enabled so the owner can change the status back.
                        if(unitStatus.equalsIgnoreCase("V")){
                            holder.addResidentIcon.setVisibility(View.GONE);
                            holder.addResidentIcon.setEnabled(false);
                            holder.occupancySpinner.setEnabled(true);
                            holder.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background3_with_arrow));
                        }else{

                            holder.addResidentIcon.setEnabled(true);
                       
                        }

                    } else {

                        // Non-owners get a disabled spinner with a background without the arrow.
                        holder.occupancySpinner.setEnabled(false);
                        holder.occupancySpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background2));
                        holder.addResidentIcon.setEnabled(false);

                    }
                }else {
                    // Other groups keep their own title and no spinner; owners get the edit icon,
                    // except for the car park group, where it is hidden again below.
                    holder.titleText.setText(title);
                    holder.occupancySpinner.setVisibility(View.GONE);
                    holder.addResidentIcon.setVisibility(View.GONE);
                    if(userType.equals("RESIDENTOWNER")) {
                        holder.editContactIcon.setVisibility(View.VISIBLE);
                    }
                    if(userType.equalsIgnoreCase("RESIDENTOWNER")) {
                        holder.editContactIcon.setEnabled(true);
                    }
                    else{
                        holder.editContactIcon.setEnabled(false);
                    }
                    if(title.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))){
                        holder.editContactIcon.setVisibility(View.GONE);
                    }
                }

                // Reset to the server status on every header bind, including non-resident groups,
                // so the restore selection that follows is seen as unchanged and sends nothing.
                previousStatus = unitStatus;

                // Restores the spinner to the server status; this runs for every header, including
                // ones whose spinner is hidden.
                if(unitStatus.equalsIgnoreCase("O")){
                    holder.occupancySpinner.setSelection(0);
                    spinnerChangeCount++;
                }

                if(unitStatus.equalsIgnoreCase("R")){
                    holder.occupancySpinner.setSelection(1);
                }

                // For a vacant unit the dialog flag is cleared first, so the onItemSelected caused
                // by this selection re-arms it instead of asking for confirmation.
                if(unitStatus.equalsIgnoreCase("V")){
                    holder.occupancySpinner.setSelection(2);
                    showVacantDialog = false;
                }

            }
            catch(Exception e){}
            return convertView;
        }


        /**
         * Same title-based lookup as getChildrenCount, then the row at childPosition.
         */
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            return (children.get(((HashMap<String, Object>)getGroup(groupPosition)).get("groupTitle"))).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds the header widgets so a recycled header view skips findViewById.
         */
        private class GroupViewHolder {
            private LinearLayout groupLayout;
            private TextView titleText;
            private Spinner occupancySpinner;
            private ImageView addResidentIcon, editContactIcon, navigationIcon;
        }

        /**
         * Holds the child widgets for both layouts; the binding branch decides which are visible.
         */
        private class ChildViewHolder {
            CircleImageView photo;
            ProgressBar photoProgress;
            TextView nameText, relationshipText, statusText, vehicleNoText, vehicleTypeText, parkingLotText, accessCardText, uhfStickerText, mobileAppUsersText, enableText;
            LinearLayout innerContainer, child1Layout, child2Layout, uhfStickerLayout, mobileAppUsersLayout;
            RelativeLayout noResidentLayout;
        }
    }

    /**
     * Fetches the unit data: onPreExecute shows the progress dialog, doInBackground fills the
     * shared lists and status fields, and onPostExecute builds the adapter on the UI thread.
     */
    private class UnitInfoTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String actionName;
        private final String token;

        UnitInfoTask(String actionName, String token) {
            this.actionName = actionName;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Written into the shared request object, which UnitStatusTask also uses.
            apiRequest.putString("sAction", actionName);
            apiRequest.putString("sToken", token);
            response = apiClient.send(apiRequest);
            // Boolean.parseBoolean only gives true for the text "true" in any case; any other text
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success){
                try {
                    // Each element overwrites the unit-level fields, so with several elements the
                    // last one's status and roles remain.
                    dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject json_data = dataArray.getJSONObject(i);
                        unitStatus = json_data.getString("unitStatus");
                        ownerRelation = json_data.getString("myRole");
                        masterTenantExist = json_data.getString("masterTenantExist");
                        hasResident = json_data.getString("hasResident");

                        // org.json's getString returns the text "null" for a JSON null, which is
                        // why absent sections are detected by comparing against "null".
                        if(!json_data.getString("Resident").equalsIgnoreCase("null")) {

                            residentsJson = json_data.getString("Resident");
                            JSONArray residentArray = new JSONArray(residentsJson);

                            for(int j = 0; j < residentArray.length(); j++){
                                JSONObject item = residentArray.getJSONObject(j);

                                residentId = item.getString("residentId");
                                profileId = item.getString("profileId");
                                residentName = item.getString("name");
                                email = item.getString("email");
                                gender = item.getString("gender");
                                photo = item.getString("photo");
                                relation = item.getString("relation");
                                // The converted relation is what getChildView matches against its
                                // list of relationship names.
                                relation = DateUtils2.convertRelation(relation);
                                residentStatus = item.getString("status");
                                activationCode = item.getString("activationCode");
                                activationLink = item.getString("activationLink");

                                HashMap<String, Object> map = new HashMap<String, Object>();
                                // The photo is stored under both "photo" and "Photo": the adapter
                                // reads "Photo" and the child click listener reads "photo".
                                map.put("UserId", residentId);
                                map.put("Name", residentName);
                                map.put("profileId", profileId);
                                map.put("UnitRelationship", relation);
                                map.put("email", email);
                                map.put("photo", photo);
                                map.put("Sex", gender);
                                map.put("ActivationCode", activationCode);
                                map.put("ActivationLink", activationLink);
                                map.put("Status", residentStatus);
                                map.put("Photo", photo);
                                residentList.add(map);
                            }

                            // The title stored here is the same localized string the adapter and
                            // click listener compare against, so all three must use the same
                            // resource.
                            if(residentArray.length() > 0) {

                                HashMap<String, Object> headingMap = new HashMap<String, Object>();
                                String headingTitle = getResources().getString(R.string.txt_resident);
                                headingMap.put("groupTitle", headingTitle);
                                groupList.add(headingMap);

                                childrenMap.put(headingTitle, residentList);
                            }
                        }else{

                            // Placeholder row for a unit with no residents; its empty name and
                            // relation make the adapter show the no-resident layout and the click
                            // listener ignore it, while profileId, email and photo carry whatever
                            // those fields last held.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("UserId", "");
                            map.put("Name", "");
                            map.put("profileId", profileId);
                            map.put("email", email);
                            map.put("photo", photo);
                            map.put("UnitRelationship", "");
                            map.put("Sex", "");
                            map.put("ActivationCode", "");
                            map.put("ActivationLink", "");
                            map.put("Status", "");
                            map.put("Photo", "");

                            residentList.add(map);

                            // The placeholder was just added, so the resident heading is added on
                            // this path too.
                            if(residentList.size() > 0) {
                                HashMap<String, Object> headingMap = new HashMap<String, Object>();
                                String headingTitle = getResources().getString(R.string.txt_resident);
                                headingMap.put("groupTitle", headingTitle);
                                groupList.add(headingMap);

                                childrenMap.put(headingTitle, residentList);
                            }
                        }

                        if(!json_data.getString("Contact").equalsIgnoreCase("null")) {

                            contactsJson = json_data.getString("Contact");
                            JSONArray contactArray = new JSONArray(contactsJson);

                            for(int j = 0; j < contactArray.length(); j++){
                                JSONObject item = contactArray.getJSONObject(j);

                                // contactId is only read from the second contact onward, so the
                                // first row stores the field's current value, "" on the first
                                // load; shareContact is read from the first contact only.
                                if(j > 0) {
                                    contactId = item.getString("contactId");
                                }

                                if(j == 0) {
                                    shareContact = item.getString("shareContact");
                                }
                                contactPriority = item.getString("priority");
                                contactName = item.getString("name");
                                contactMobile = item.getString("mobile");

                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("contactId", contactId);
                                map.put("priority", contactPriority);
                                map.put("name", contactName);
                                map.put("mobile", contactMobile);

                                contactList.add(map);
                            }

                            // The contact heading appears only when the Contact array has at least
                            // one item.
                            if(contactArray.length() > 0) {

                                HashMap<String, Object> headingMap = new HashMap<String, Object>();
                                String headingTitle = getResources().getString(R.string.txt_contact_no);
                                headingMap.put("groupTitle", headingTitle);
                                groupList.add(headingMap);

                                childrenMap.put(headingTitle, contactList);
                            }
                        }

                        // Vehicles are nested: each outer item carries totalMobileUser and its own
                        // inner "Vehicle" array of vehicle records.
                        if(!json_data.getString("Vehicle").equalsIgnoreCase("null")) {

                            vehiclesJson = json_data.getString("Vehicle");
                            JSONArray vehicleArray = new JSONArray(vehiclesJson);

                            for(int j = 0; j < vehicleArray.length(); j++){
                                JSONObject item = vehicleArray.getJSONObject(j);

                                // Overwritten per outer item, so the last one's value is passed to
                                // VehicleDetailsFragment for every vehicle row.
                                totalMobileUser = item.getString("totalMobileUser");
                                if(!item.getString("Vehicle").equalsIgnoreCase("null")) {
                                    vehicleListJson = item.getString("Vehicle");
                                    JSONArray vehicleListArray = new JSONArray(vehicleListJson);

                                    for (int k = 0; k < vehicleListArray.length(); k++) {
                                        JSONObject vehItem = vehicleListArray.getJSONObject(k);


                                        String vehicleId = vehItem.getString("vehicleId");
                                        String parkingLot = vehItem.getString("parkingLot");
                                        String vehicleType = vehItem.getString("vehicleType");
                                        String vehicleNo = vehItem.getString("vehicleNo");
                                        String accessNo = vehItem.getString("accessNo");
                                        String usingLPR = vehItem.getString("usingLPR");
                                        String usingRFID = vehItem.getString("usingRFID");
                                        String usingBLE = vehItem.getString("usingBLE");
                                        String rfidNo = vehItem.getString("rfidNo");
                                        String enable = vehItem.getString("enable");
                                        String mobileUser;
                                        String mobileUserCount;

                                        // The mobileUser array is reduced to a count, for example
                                        // two entries give "2"; a "null" value stores an empty
                                        // string and "0".
                                        if(!vehItem.getString("mobileUser").equalsIgnoreCase("null")) {
                                            mobileUser = vehItem.getString("mobileUser");
                                            JSONArray mobileArray = new JSONArray(mobileUser);
                                            mobileUserCount = String.valueOf(mobileArray.length());
                                        }else{
                                            mobileUser = "";
                                            mobileUserCount = "0";
                                        }

                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("vehicleId", vehicleId);
                                        map.put("parkingLot", parkingLot);
                                        map.put("vehicleType", vehicleType);
                                        map.put("vehicleNo", vehicleNo);
                                        map.put("accessNo", accessNo);
                                        map.put("usingLPR", usingLPR);
                                        map.put("usingRFID", usingRFID);
                                        map.put("usingBLE", usingBLE);
                                        map.put("rfidNo", rfidNo);
                                        map.put("enable", enable);
                                        map.put("mobileUser", mobileUser);
                                        map.put("mobileUserCount", mobileUserCount);

                                        vehicleList.add(map);
                                    }

                                    // A heading is added for each outer item with vehicles; put
                                    // with the same title just maps it again to the same
                                    // vehicleList.
                                    if (vehicleListArray.length() > 0) {
                                        HashMap<String, Object> headingMap = new HashMap<String, Object>();
                                        String headingTitle = getResources().getString(R.string.txt_car_park_access);
                                        headingMap.put("groupTitle", headingTitle);
                                        groupList.add(headingMap);

                                        childrenMap.put(headingTitle, vehicleList);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // After a parse error success stays true, so onPostExecute still builds the
                    // list from whatever was parsed before the error.
                    e.printStackTrace();
                    Log.d("MyUnitResidentsListFragmentNew", "Fail to catch json data. ");
                }
            } else {
                // On failure the lists stay empty and onPostExecute hides the list view.
                Log.e("MyUnitResidentsListFragmentNew", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the UI thread before the request; the dialog cannot be cancelled, so the user
         * waits for the load to finish.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show so the custom loading layout replaces the content ProgressDialog
            // installs when it is first shown.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check so the dialog closes even if the fragment has
            // been detached meanwhile.
            progressDialog.dismiss();

            // Skips all view work if the fragment is no longer attached, since getActivity and the
            // resources need an attached fragment.
            if(isAdded()) {

                if (success) {
                    Log.d("MyUnitResidentsListFragmentNew", "listtier1: "+groupList +" listtier2: "+childrenMap);
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics ();
                    display.getMetrics(outMetrics);

                    // The group indicator spans from 40 dp to 10 dp before the right edge; for
                    // example a 1080-pixel-wide screen at density 3 gives bounds 960 to 1050.
                    int dspWidth = outMetrics.widthPixels;

                    // setIndicatorBoundsRelative only exists from API level 18, so older devices
                    // use the absolute version.
                    if (Build.VERSION.SDK_INT < 18) {
                        residentsListView.setIndicatorBounds(dspWidth - dpToPx(40), dspWidth - dpToPx(10));
                    } else {
                        residentsListView.setIndicatorBoundsRelative(dspWidth - dpToPx(40), dspWidth - dpToPx(10));
                    }

                    // A new adapter per load gives it an empty child-view cache, so rows from an
                    // earlier load are not reused.
                    adapter = new ResidentsAdapter(getActivity(), groupList, childrenMap);
                    residentsListView.setAdapter(adapter);
                    residentsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // Every group starts expanded after a load.
                    for(int i=0; i < groupList.size(); i++) {
                        residentsListView.expandGroup(i);
                    }

                    // Only flips the shared flag and the icon; returning false lets the list
                    // perform its own expand or collapse.
                    residentsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                            // Get reference to the widget:
                            ImageView navigationIcon = (ImageView) v.findViewById(R.id.iv_navigation);
                            Log.d("MyUnitResidentsListFragmentNew", "isopen: "+isGroupExpanded);
                            if(isGroupExpanded){
                                isGroupExpanded = false;
                                navigationIcon.setImageResource(R.drawable.icn_dot_white_horizontal);
                            }else{
                                isGroupExpanded = true;
                                navigationIcon.setImageResource(R.drawable.icn_dot_white_vertical1);
                            }

                            return false;
                        }
                    });

                    residentsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            // The title of the tapped row's group decides whether a resident
                            // profile or vehicle details open; contact rows open nothing.
                            HashMap<String, Object> parentt = groupList.get(groupPosition);
                            String title = (String) parentt.get("groupTitle");

                            if(title.equalsIgnoreCase(getResources().getString(R.string.txt_resident))){
                                ArrayList<HashMap<String, Object>> childList = childrenMap.get(title);
                                HashMap<String, Object> child = childList.get(childPosition);

                                String userId = (String) child.get("UserId");
                                String userName = (String) child.get("Name");
                                String unitRelation = (String) child.get("UnitRelationship");
                                String userStatus = (String) child.get("Status");
                                String activationCode = (String) child.get("ActivationCode");
                                String activationLink = (String) child.get("ActivationLink");
                                String profileId = (String) child.get("profileId");
                                String email = (String) child.get("email");
                                String photo = (String) child.get("photo");

                                // Skips the no-resident placeholder, whose name and relation are
                                // both empty.
                                if (!userName.equalsIgnoreCase("") || !unitRelation.equalsIgnoreCase("")) {
                                    Log.d("MyUnitResidentsListFragmentNew", "hereeee");
                                    currentFragment = new ResidentProfileFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Bundle args = new Bundle();
                                    args.putString("USER_ID", userId);
                                    args.putString("USER_NAME", userName);
                                    args.putString("USER_RELATION", unitRelation);
                                    args.putString("UNIT_OWNER_RELATION", ownerRelation);
                                    args.putString("USER_STATUS", userStatus);
                                    args.putString("USER_ACTIVATION_CODE", activationCode);
                                    args.putString("USER_ACTIVATION_LINK", activationLink);
                                    args.putString("UNIT_ID", unitId);
                                    args.putString("PROFILE_ID", profileId);
                                    args.putString("EMAIL", email);
                                    args.putString("PHOTO", photo);
                                    currentFragment.setArguments(args);

                                    // Adding and hiding in one transaction shows the profile over
                                    // this fragment, and popping the back stack undoes both.
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.add(R.id.frame_container, currentFragment);
                                    fragmentTransaction.hide(UnitResidentsFragment.this);
                                    fragmentTransaction.addToBackStack("MyUnitResidentsListFragmentNew");
                                    fragmentTransaction.commit();
                                }
                            }else if(title.equalsIgnoreCase(getResources().getString(R.string.txt_car_park_access))){
                                ArrayList<HashMap<String, Object>> childList = childrenMap.get(title);
                                HashMap<String, Object> child = childList.get(childPosition);
                                String vehId = (String) child.get("vehicleId");

                                currentFragment = new VehicleDetailsFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle args = new Bundle();
                                args.putString("vehicleId", vehId);
                                args.putString("FRAGMENT_FROM", "MyUnitResidentsListFragmentNew");
                                // The same totalMobileUser value, from the last vehicle group
                                // parsed, is passed for every vehicle.
                                args.putString("totalMobileUser", totalMobileUser);
                                currentFragment.setArguments(args);

                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.add(R.id.frame_container, currentFragment);
                                fragmentTransaction.hide(UnitResidentsFragment.this);
                                fragmentTransaction.addToBackStack("MyUnitResidentsListFragmentNew");
                                fragmentTransaction.commit();
                            }

                            // Returning true marks every child click as handled, including contact
                            // rows where nothing opens.
                            return true;
                        }
                    });
                } else {

                    // A failed load hides the list without showing a message.
                    residentsListView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends the new occupancy status; the reply is stored in the shared success field but
     * onPostExecute only closes the dialog, so callers start loadUnitInfo to show the result.
     */
    private class UnitStatusTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String actionName;
        private final String token;
        private final String unitId;
        private final String unitStatus;

        UnitStatusTask(String actionName, String token, String unitId, String unitStatus) {
            this.actionName = actionName;
            this.token = token;
            this.unitId = unitId;
            this.unitStatus = unitStatus;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Adds property id and status keys to the same shared request object UnitInfoTask
            // uses.
            apiRequest.putString("sAction", actionName);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iPropertyId", unitId);
            apiRequest.putString("sUnitStatus", unitStatus);
            response = apiClient.send(apiRequest);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing reads the reply here; the reload started by the caller shows the updated
            // status.
            progressDialog.dismiss();
        }
    }
}
