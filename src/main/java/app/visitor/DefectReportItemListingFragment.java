/*
 * Shows one ticket's defect items as a list with a status badge and an item count. The first
 * render uses the items passed in the fragment arguments, and later renders are refreshed from a
 * web service. onCreate reads the session token and the arguments and registers a broadcast
 * receiver, and onCreateView binds the views, renders the argument data and wires the listeners. A
 * matching broadcast calls loadDetail, which checks connectivity and starts DetailLoadTask; the
 * task posts the action, token and ticket ID, parses the reply into an InspectionTicket off the UI
 * thread, then reapplies the status and rebuilds the adapter. The task hands its results back
 * through the outer fields responseData, requestSuccess and defectDetail, not through its
 * AsyncTask result.
 */
package app.visitor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.inspection.model.DefectFilters;
import app.inspection.model.DefectReport;
import app.inspection.model.InspectionTicket;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportItemListingFragment extends Fragment {

    private TextView toolbarTitle;
    private TextView statusLabel;
    private TextView itemCountLabel;

    private ImageButton backButton;
    private ListView itemListView;

    private DefectItemAdapter adapter = null;

    /**
     * Written by DetailLoadTask.doInBackground on a worker thread and read in onPostExecute on the
     * UI thread; AsyncTask orders these so the writes are visible.
     */
    private HashMap<String, Object> responseData;
    private Boolean requestSuccess;
    private String errorMessage;

    /**
     * Sent as the sAction field of every refresh request.
     */
    private String actionName = "getDefectReportDetail";
    /**
     * Stays empty when the session is not logged in, and the request is then sent with an empty
     * token.
     */
    private String token = "";
    private String status = "";
    private String ticketId = "";
    private String ticketNo = "";

    /**
     * Replaced in onCreate by the argument list; getSerializable returns null when the key is
     * absent, and showDefectItems then shows a bare "0" and sets no adapter.
     */
    private ArrayList<DefectReport> defectItems = new ArrayList<>();

    private InspectionTicket defectDetail;

    SessionManager session;

    /**
     * Reassigned inside each DetailLoadTask, so each request starts from fresh parameters.
     */
    private MultipartParams request = new MultipartParams();

    private BroadcastReceiver refreshReceiver;

    public DefectReportItemListingFragment(){

    }

    /**
     * Unregistering here pairs with the registration in onCreate, so the receiver lives for the
     * whole fragment lifetime, not just while its view exists or is visible.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("DefectReportItemListingFragment", "DESTROY");

        // Unregister receiver
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Must run after bindViews, because both listeners go on views that bindViews looks up.
     */
    public void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent back-stack entry, which returns to whatever screen added
                // this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter is the one built by the latest showDefectItems call, so the position
                // indexes the most recently shown list.
                DefectReport selectedItem = adapter.getItem(position);

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DefectReportItemListingFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("ticket_no", ticketNo);
                bundle.putString("status", status);
                // The selected item is passed whole, so the details screen does not need to fetch
                // it again.
                bundle.putParcelable("case_detail", selectedItem);

                Fragment fragment = new DefectReportItemDetailsFragment();
                fragment.setArguments(bundle);

                // Hiding instead of replacing keeps this fragment, its view and its receiver
                // alive, and the back-stack entry makes Back pop the details screen and show this
                // list again.
                androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.hide(DefectReportItemListingFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("DefectReportItemListingFragment");
                ft.commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // Session Manager
        session = new SessionManager(getActivity());

        // Get user data
        if(session.isLoggedIn()){
            session.checkLogin();

            HashMap<String, String> user = session.getUserDetails();

            token = user.get("token");
            String companyId = user.get("companyid");
            String userId = user.get("userid");
            String userType = user.get("usertype");
        }

        // Get previous extras
        Bundle bundle = getArguments();
        // Without arguments the ticket fields stay empty and defectItems stays an empty list, so
        // the count label shows the template with 0.
        if(bundle != null) {
            String fragmentFrom = bundle.getString("fragment_from");

            ticketId = bundle.getString("ticket_id");
            ticketNo = bundle.getString("ticket_no");
            status = bundle.getString("status");
            defectItems = (ArrayList<DefectReport>) bundle.getSerializable("defect_item_list");

            Log.d("DefectReportItemListingFragment", "bundle: " + bundle);
        }

        // Reacts only to the one exact action string below, so any other action the filter lets
        // through is ignored.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DefectReportItemListingFragment", "received: " + intent.getAction());
                if(intent.getAction().equals("com.epicamera.vms.i_neighbour.defect_report.refresh_defect_item_listing")) {
                    // Skips the refresh once the fragment is no longer attached, since loadDetail
                    // needs the activity and its resources.
                    if(isAdded()) {
                        // The extra defaults to false, so a broadcast without it refreshes
                        // silently, with no progress dialog.
                        boolean isShowProgressBar = intent.getBooleanExtra("show_progress", false);
                        loadDetail(isShowProgressBar);
                    }
                }
            }
        };

        getActivity().registerReceiver(refreshReceiver, DefectFilters.createDefectFilter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_item_listing, container, false);

        // bindViews must come first, because updateViews and bindListeners use the view fields it
        // sets.
        bindViews(view);

        // Renders the argument data each time the view is created; later server data only arrives
        // through the refresh broadcast.
        updateViews();
        bindListeners();

        return view;
    }

    public void bindViews(View view){

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);

        statusLabel = (TextView) view.findViewById(R.id.tv_status);
        itemCountLabel = (TextView) view.findViewById(R.id.tv_defect_items_count);

        itemListView = (ListView) view.findViewById(R.id.lv_defect_item);
    }

    private void updateViews(){

        toolbarTitle.setText(ticketNo);

        applyStatus(status);

        showDefectItems(defectItems);
    }

    /**
     * The request starts only when a network is available and the host is reachable. Otherwise any
     * open progress dialog is dismissed and an error dialog names which check failed.
     */
    private void loadDetail(boolean isShowProgressBar){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()){

                new DetailLoadTask(actionName, token, ticketId, isShowProgressBar).execute();

                // Cleared straight after the task is started, so the flag is already false before
                // the request completes.
                CommonUtilities.isLoggedInFlag = false;

            }else{
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * The type must not be null, since a switch on a null String throws NullPointerException.
     * Unknown codes keep the "new" label and the reject color, and "N" changes only the label, so
     * it also keeps the reject color. For example, "TC" gives the closed label with the positive
     * color.
     */
    private void applyStatus(String type){

        String inspectionStatus = getResources().getString(R.string.txt_new);

        int statusTextColor = R.color.status_reject_text_color;

        switch (type){
            case "N":
                inspectionStatus = getResources().getString(R.string.txt_new);
                break;
            case "IP":
                inspectionStatus = getResources().getString(R.string.txt_in_progress_dash);
                statusTextColor = R.color.status_pending_text_color;
                break;
            case "PS":
                inspectionStatus = getResources().getString(R.string.txt_pending_signature);
                statusTextColor = R.color.common_text_color;
                break;
            case "TC":
                inspectionStatus = getResources().getString(R.string.txt_closed);
                statusTextColor = R.color.status_positive;
                break;
        }

        statusLabel.setText(inspectionStatus);
        // The chosen color resource is applied as the label's background.
        statusLabel.setBackgroundResource(statusTextColor);
    }

    /**
     * The parameter shadows the field of the same name, so a server refresh shows its own list and
     * leaves the field holding the argument list.
     */
    private void showDefectItems(ArrayList<DefectReport> defectItems){

        String itemsCountText = "0";

        // Update listview items count
        if(defectItems != null) {
            String itemCountContext = getResources().getString(R.string.txt_defect_items_count);

            // The "[count]" placeholder is replaced with the list size; for 3 items, "[count]"
            // becomes "3".
            itemsCountText = itemCountContext
                    .replace("[count]", String.valueOf(defectItems.size()));
        }

        itemCountLabel.setText(itemsCountText);

        // Listing of defect items
        if(defectItems != null) {
            // A new adapter is built on every call, not updated in place, so the list always
            // reflects exactly the list passed in.
            adapter = new DefectItemAdapter(getActivity(), defectItems);
            itemListView.setAdapter(adapter);

            adapter.notifyDataSetChanged();
        }
    }

    /*
    ****************************
    *  Defect Detail Listing Adapter  *
    ****************************
    */
    private class DefectItemAdapter extends BaseAdapter {

        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<DefectReport> defectItemArrList = new ArrayList<>();


        DefectItemAdapter(Context context, ArrayList<DefectReport> defectItemArrList) {
            this.context = context;
            // Keeps a reference to the caller's list, not a copy.
            this.defectItemArrList = defectItemArrList;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return defectItemArrList.size();
        }

        public DefectReport getItem(int position) {
            return defectItemArrList.get(position);
        }

        public long getItemId(int position) {
            // Row IDs are just positions, so they are not stable when the list changes.
            return position;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view's tag, so findViewById runs
         * only when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            try {

                ViewHolder holder;

                if (convertView == null) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.list_single_item_defect_item, null);

                    holder.typeView = (TextView) view.findViewById(R.id.tv_defect_type);
                    holder.itemView = (TextView) view.findViewById(R.id.tv_defect_item);
                    holder.statusView = (TextView) view.findViewById(R.id.tv_defect_status);
                    holder.statusLayout = (RelativeLayout) view.findViewById(R.id.rl_defect_status);

                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Get array list data
                DefectReport data = getItem(position);

                String type = data.getDefectType();
                String item = data.getDefectItem();
                String status = data.getStatus();

                holder.typeView.setText(type);
                holder.itemView.setText(item);

                // Any status other than "A", in any letter case, shows as pending with the pending
                // color.
                String statusText = getResources().getString(R.string.txt_pending);
                int statusColor = getResources().getColor(R.color.status_pending_color);

                if(status.equalsIgnoreCase("A")){
                    statusText = getResources().getString(R.string.txt_status_rectified_msg);
                    statusColor = getResources().getColor(R.color.common_text_color);
                }

                // Set every time, because a recycled row must not carry visibility left over from
                // an earlier binding.
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusView.setText(statusText);
                holder.statusView.setTextColor(statusColor);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            TextView typeView;
            TextView itemView;
            TextView statusView;
            RelativeLayout statusLayout;
        }

    }

    /*
    ****************************
    *  get detail from api class  *
    ****************************
    */
    private class DetailLoadTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient api = new WebServiceClient();
        /**
         * The values are captured at construction, so later changes to the fragment's fields do
         * not affect a request already in flight.
         */
        private final String action;
        private final String token;
        private final String ticketId;
        private final boolean showProgress;

        DetailLoadTask(String action, String token, String ticketId, boolean showProgress){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... params) {

            request = new MultipartParams();

            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("iTicketId", ticketId);

            // Getting JSON from URL
            responseData = api.send(request);

            // The response map must hold "success" and "error" entries; the success text is true
            // only if it reads "true", ignoring case.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess) {

                try {
                    // Parsing runs only on success. If it fails, defectDetail keeps its earlier
                    // value, or null, and the catch in onPostExecute absorbs the resulting
                    // failure.
                    JSONObject dataSet = new JSONObject(responseData.get("data").toString());

                    defectDetail = new InspectionTicket(dataSet);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.d("DefectReportItemListingFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("DefectReportItemListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the dialog is shown before the
            // request starts.
            if (showProgress) {
                // Showing progress dialog
                String txtLoading = getResources().getString(R.string.loading_progress);
                CommonUtilities.showProgressDialog(getActivity(), txtLoading);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (showProgress) {
                CommonUtilities.dismissProgressDialog();
            }

            // isAdded guards against the fragment being detached while the request was running,
            // since applyStatus and showDefectItems use its resources and views.
            if (isAdded() && requestSuccess) {
                try {
                    /**
                     * Updating parsed JSON data into ListView
                     * */
                    // 1. Update status text
                    applyStatus(defectDetail.getStatus());

                    ArrayList<DefectReport> defectDetailItems = defectDetail.getDefectItems();

                    // 2. Update defect item listview
                    showDefectItems(defectDetailItems);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
