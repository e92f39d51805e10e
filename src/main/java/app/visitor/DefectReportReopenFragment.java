/*
 * Shows a list of defect reports passed in through the fragment arguments, lets the user tick the
 * ones to reopen, and posts their case IDs to the web service. onCreate reads the session token
 * and the arguments; onCreateView then binds views, wires listeners and fills the list, so
 * defectItems must be set before the view is built. The adapter's checkbox listener keeps
 * selectedItems and each item's selected flag in step. The submit button joins the selected case
 * IDs with commas and hands them to ReopenDefectTask, which on success broadcasts two refresh
 * intents and shows a dialog whose button pops this fragment off the back stack.
 */
package app.visitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.inspection.model.DefectReport;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

public class DefectReportReopenFragment extends Fragment {
    private ImageButton backButton;

    private Button submitButton;

    private TextView toolbarTitle;

    private ListView defectListView;

    private DefectItemAdapter defectAdapter;

    /**
     * Filled from the "defect_item" argument and handed to the adapter as the same list object, so
     * setSelected calls made by a row are seen here too.
     */
    private ArrayList<DefectReport> defectItems;

    /**
     * Read from the "ticket_id" argument and sent as iTicketId.
     */
    private String ticketId;

    /**
     * Written by ReopenDefectTask on its background thread and read back in onPostExecute on the
     * UI thread.
     */
    private HashMap<String, Object> response;

    private String errorMessage;

    private Boolean requestSucceeded;

    /**
     * Replaced with a new instance on each task run, so parameters from an earlier submit are not
     * carried into the next request.
     */
    private MultipartParams requestParams = new MultipartParams();

    /**
     * Sent as sAction with every reopen request.
     */
    private String action = "reOpenUnsolvedCase";

    // this array store the checked items (defect item to reopen)
    ArrayList<DefectReport> selectedItems = new ArrayList<DefectReport>();

    /**
     * Rebuilt on each submit click; for example, three selected items with case IDs 4, 9 and 12
     * give "4,9,12".
     */
    private String selectedCaseIds = "";

    SessionManager sessionManager;

    /**
     * Stays empty unless the session is logged in, because only that branch of onCreate sets it;
     * it is sent as sToken.
     */
    private String token = "";

    /**
     * Kept as a field so the OK button's listener can dismiss the dialog after it is shown.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // Only the token is kept on the fragment; the other user details are read into locals.
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            String companyId =  user.get("companyid");
            String userId = user.get("userid");
            String userType = user.get("usertype");
        }

        Bundle args = getArguments();

        if(args != null) {
            String fragmentFrom = args.getString("fragment_from");
            ticketId = args.getString("ticket_id");
            // The cast expects an ArrayList of DefectReport under "defect_item".
            // populateDefectList iterates this list, so it must not be null by the time the view
            // is created.
            defectItems = (ArrayList<DefectReport>)args.getSerializable("defect_item");

            Log.d("DefectReportReopenDefectItemFragment", "bundle: " + args);
        }
    }

    public void bindViews(View convertView) {
        toolbarTitle = (TextView) convertView.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) convertView.findViewById(R.id.toolbar_back_btn);

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        defectListView = (ListView) convertView.findViewById(R.id.lv_defect_item);
        submitButton = (Button) convertView.findViewById(R.id.btn_submit);

        toolbarTitle.setText(getResources().getString(R.string.txt_reopen_defect_items));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_defect_report_reopen_defect_item, container, false);

        // Order matters: setClickListeners and populateDefectList use the views that bindViews
        // looks up, so bindViews has to run first.
        bindViews(root);
        setClickListeners();
        populateDefectList();

        return root;
    }

    /**
     * Renders each DefectReport with a checkbox. It holds the fragment's defectItems list itself
     * rather than a copy, so selection flags written here survive row recycling.
     */
    private class DefectItemAdapter extends BaseAdapter {
        private ArrayList<DefectReport> items = new ArrayList<DefectReport>();
        public LayoutInflater inflater = null;
        private Context context;

        DefectItemAdapter(Context context, ArrayList<DefectReport> items) {
            this.context = context;
            this.items = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("DefectReportReopenDefectItemFragment", "defect item list: " + items);
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DefectReport getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder;

                // A new row is inflated only when there is no recycled view to reuse; the
                // looked-up child views are cached in the tag, so reused rows skip the
                // findViewById calls.
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_item_defect_item, null);

                    holder = new ViewHolder();
                    holder.typeText = (TextView) convertView.findViewById(R.id.tv_defect_type);
                    holder.itemText = (TextView) convertView.findViewById(R.id.tv_defect_item);
                    holder.remarkText = (TextView) convertView.findViewById(R.id.tv_defect_remark);
                    holder.remarkLayout = (RelativeLayout) convertView.findViewById(R.id.rl_defect_remark);
                    holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.rl_defect_status);

                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final DefectReport item = getItem(position);

                String type = item.getDefectType();
                String itemText = item.getDefectItem();
                String remark = item.getRemark();

                // On this screen the status row is always hidden and the checkbox always shown.
                // The tick is restored from the item's own flag, so a recycled row does not keep
                // the previous item's tick.
                holder.statusLayout.setVisibility(View.GONE);
                holder.checkBox.setChecked(item.isSelected());
                holder.checkBox.setVisibility(View.VISIBLE);

                // Both an empty value and the literal text "null" in any case show as "-"; for
                // example, a defect type of "NULL" is displayed as "-".
                if (!TextUtils.isEmpty(type) && !type.equalsIgnoreCase("null")) {
                    holder.typeText.setText(type);
                } else {
                    holder.typeText.setText("-");
                }

                if (!TextUtils.isEmpty(itemText) && !itemText.equalsIgnoreCase("null")) {
                    holder.itemText.setText(itemText);
                } else {
                    holder.itemText.setText("-");
                }

                if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
                    holder.remarkText.setText(remark);
                } else {
                    holder.remarkText.setText("-");
                }

                holder.remarkLayout.setVisibility(View.VISIBLE);

                /* if the customer select an item, then add this item to the selectedItems
                if the customer unselect an item, then remove this item from the selectedItems */
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("DefectReportReopenDefectItemFragment", "case id: " + item.getCaseId());

                        // A new listener is set on every getView call and captures this row's
                        // item, so a recycled checkbox always updates the item it currently shows.
                        // A tick appends the item and sets its flag; an untick removes the first
                        // entry with the same case ID and clears the flag.
                        if(holder.checkBox.isChecked()) {
                            selectedItems.add(item);
                            item.setSelected(true);
                        } else {
                            // The loop stops at the first matching case ID, so only one entry is
                            // removed per untick.
                            for(int i = 0; i < selectedItems.size(); i ++) {
                                String caseId = selectedItems.get(i).getCaseId();

                                if(item.getCaseId().equals(caseId)) {
                                    item.setSelected(false);
                                    selectedItems.remove(selectedItems.get(i));
                                    break;
                                }
                            }
                        }
                    }
                });

            } catch(Exception e) {
                // Any exception while binding is only printed, and the view is still returned,
                // possibly partly filled.
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView typeText, itemText, remarkText;
            RelativeLayout remarkLayout, statusLayout;
            CheckBox checkBox;
        }
    }

    /**
     * Performs the reopen call off the UI thread. Results are stored in the fragment's response,
     * requestSucceeded and errorMessage fields, which onPostExecute reads back on the UI thread.
     */
    private class ReopenDefectTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient client = new WebServiceClient();
        private final String action, token, ticketId, caseIds;

        ReopenDefectTask (String action, String token, String ticketId, String caseIds) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseIds = caseIds;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putString("arrCaseId", caseIds);

            response = client.send(requestParams);

            // Boolean.parseBoolean ignores case, so a "success" value whose text is "true" or
            // "TRUE" counts as success, and any other text counts as failure.
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(!requestSucceeded) {
                Log.e("DefectReportReopenDefectItemFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is shown before the background work starts and is dismissed
            // first in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // If the fragment was detached while the request ran, it stops right after dismissing
            // the progress dialog, because the later steps need getActivity and getResources from
            // an attached fragment.
            if(!isAdded())
                return;

            // On success, two broadcasts with show_progress set to false ask the receivers to
            // reload the details and the listing, and then the success dialog is shown.
            if (requestSucceeded) {
                Intent intent = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
                intent.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent);

                Intent refreshIntent = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
                refreshIntent.putExtra("show_progress", false);
                getActivity().sendBroadcast(refreshIntent);

                showSuccessDialog();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_common. The OK button is the only way to close
     * it, and it also pops this fragment off the back stack.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout rootLayout;
        Button okButton;
        TextView message;
        ImageView iconImage;

        rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        message = (TextView) dialogView.findViewById(R.id.tv_msg);
        iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        // If setting the icon or message fails, the error is only logged and the dialog is still
        // shown.
        try {
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
            message.setText(getResources().getString(R.string.txt_reopen_defect_item_success_msg));
        } catch (Exception ex) {
            Log.e("DefectReportReopenDefectItemFragment", "" + ex.getMessage());
        }

        dialog = alertDialog.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Checks network availability and then host reachability before starting the task. If either
     * check fails, it dismisses any progress dialog and shows a message dialog instead. Starting a
     * request clears isLoggedInFlag on CommonUtilities.
     */
    private void submitReopenRequest() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                new ReopenDefectTask(action, token, ticketId, selectedCaseIds).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Clears every item's selected flag before the adapter is built, so the list always opens with
     * no boxes ticked, whatever flags the passed items carried.
     */
    private void populateDefectList () {
        // set all items as false when first opened the list (the checkboxes are unticked)
        for(int i = 0; i < defectItems.size(); i ++) {
            defectItems.get(i).setSelected(false);
        }

        defectAdapter = new DefectItemAdapter(getActivity(), defectItems);
        defectListView.setAdapter(defectAdapter);
        defectAdapter.notifyDataSetChanged();
    }

    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before rebuilding, so IDs from an earlier click are not appended again.
                selectedCaseIds = "";

                for(int i = 0; i < selectedItems.size(); i++) {
                    String caseId = selectedItems.get(i).getCaseId();

                    // The last ID gets no trailing comma; for example, IDs "7" and "15" give
                    // "7,15". An empty selection leaves the string empty, and the check below then
                    // shows a toast instead of sending a request.
                    if(i == selectedItems.size() - 1) {
                        selectedCaseIds = selectedCaseIds + caseId;
                    } else {
                        selectedCaseIds = selectedCaseIds + caseId + ",";
                    }
                }

                if(TextUtils.isEmpty(selectedCaseIds)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_at_least_one_item), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DefectReportReopenDefectItemFragment", "selected case: " + selectedCaseIds);
                    submitReopenRequest();
                }
            }
        });
    }
}
