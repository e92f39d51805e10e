/*
 * Shows one or two proposed joint inspection time slots and lets the user confirm one or ask to
 * reschedule. The schedule list arrives in the fragment arguments during onCreate, and
 * onCreateView binds the views, attaches the listeners and fills in the slot rows. The checkbox
 * listeners store the chosen slot id in selectedDateTime. The confirm button checks that a slot is
 * chosen and starts SubmitScheduleTask, which posts the approval together with the session token,
 * ticket, inspection and remark. Its success, errorMsg and response results are kept in fragment
 * fields and read back on the UI thread.
 */
package app.visitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import app.inspection.model.ScheduleEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays the proposed joint inspection times for the user to confirm,
 * or to reschedule through DRJointInspectionScheduleFragment.
 * On success, broadcasts a defect details refresh and returns to the previous screen.
 */
public class JointInspectionTimeFragment extends Fragment {

    private View toolbar;
    private ImageButton backBtn;
    private TextView title;
    private TextView dateTime1, dateTime2;
    private CheckBox checkDateTime1, checkDateTime2;
    private Button confirmBtn, RescheduleBtn;

    /**
     * Filled from the session's user details in onCreate and sent as sToken with every submission.
     */
    private String token = "";

    /**
     * Starts empty and is replaced only when the arguments carry "schedule_list";
     * showScheduleSlots needs at least one entry, because its single-slot branch reads index 0.
     */
    private ArrayList<ScheduleEntry> scheduleList = new ArrayList<>();
    /**
     * Kept so that the checkbox listeners can read the slot ids without indexing the list again.
     */
    private ScheduleEntry scheduleSlot1, scheduleSlot2;
    /**
     * Sent as sAction, so every submission from this screen asks the server to approve the chosen
     * schedule.
     */
    private String actionName = "approveDefectInspectionSchedule";
    private String ticketId, inspectionId, remark;
    /**
     * Rebuilt inside doInBackground before each request, so values from an earlier submission are
     * not carried over.
     */
    private MultipartParams params = new MultipartParams();

    private SessionManager session;

    private LinearLayout dateTime2Layout;

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String errorMsg;

    @Override
    @SuppressLint("LongLogTag")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        // The login check runs before the user details are read, so the token below comes from the
        // current session.
        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();

        // get token
        token = user.get("token");

        String usertype = user.get("usertype");
        String userid = user.get("userid");
        String username = user.get("username");
        String condoid = user.get("condoid");
        String companyid = user.get("companyid");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String fromFragment = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            inspectionId = bundle.getString("inspection_id");
            remark = bundle.getString("remark");
            // The Serializable value is cast straight to a list of ScheduleEntry; its order
            // decides which entry becomes slot one and which slot two.
            scheduleList = (ArrayList<ScheduleEntry>) bundle.getSerializable("schedule_list");

            Log.d("DRJointInspectionSelectTimeFragment", "bundle: " + bundle);
        }
    }

    /**
     * Network reachability is checked first and then the device check, and only when both pass is
     * the request sent with the slot id currently held in selectedDateTime.
     */
    private void submitSchedule() {
        // check network connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // check if can connect to host and port
            if (CommonUtilities.isDeviceCheckPassed()) {
                new SubmitScheduleTask(actionName, token, ticketId, inspectionId, selectedDateTime, remark)
                        .execute();

                // The flag is cleared right after the task is started, without waiting for the
                // task's result.
                CommonUtilities.isLoggedInFlag = false;

            } else {
                // A progress dialog left open by an earlier step is dismissed before the error
                // dialog is shown, so both never appear together.
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    /**
     * Runs one approval request off the UI thread: onPreExecute shows a progress dialog,
     * doInBackground sends the parameters, and onPostExecute closes the dialog and acts on the
     * success flag.
     */
    private class SubmitScheduleTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient webAPI = new WebServiceClient();

        private final String action;
        private final String token;
        private final String ticket_id;
        private final String inspection_id;
        private final String schedule_id;
        private final String remark;

        SubmitScheduleTask(String action, String token, String ticket_id, String inspection_id, String schedule_id, String remark) {

            this.action = action;
            this.token = token;
            this.ticket_id = ticket_id;
            this.inspection_id = inspection_id;
            this.schedule_id = schedule_id;
            // The remark is passed through CommonUtilities.decryptStringAlt once, when the task is
            // built, and the result is what goes out as sRemark.
            this.remark = CommonUtilities.decryptStringAlt(remark);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            params = new MultipartParams();
            params.putString("sAction", action);
            params.putString("sToken", token);
            params.putString("iTicketId", ticket_id);
            params.putString("iInspectionId", inspection_id);
            params.putString("iScheduleId", schedule_id);
            params.putString("sRemark", remark);

            // Making a request to url and getting response
            response = webAPI.send(params);
            // The "success" value is turned into a string and parsed, so only a value that reads
            // "true", in any letter case, counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            // The error text is kept in a field but is not shown to the user; on failure the user
            // sees only the generic failed toast.
            errorMsg = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("DRJointInspectionSelectTimeFragment", "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show progress dialog
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Dismiss progress dialog
            CommonUtilities.dismissProgressDialog();

            // isAdded guards against the fragment having been detached while the request ran, when
            // getActivity would no longer point to a usable activity.
            if (isAdded()) {
                if (success) {
                    Intent reloadFlatBroadcast = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details").putExtra("show_progress", false);
                    // The broadcast asks the defect details screen to reload, and popping the back
                    // stack then returns the user to that screen.
                    getActivity().sendBroadcast(new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details"));
                    getActivity().getSupportFragmentManager().popBackStack();
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * Initialize
     * */

    private void bindViews(View v) {
        // The back button and title are looked up inside the included toolbar layout, not in the
        // root view.
        toolbar = v.findViewById(R.id.layout_toolbar);
        backBtn = toolbar.findViewById(R.id.toolbar_back_btn);
        title = toolbar.findViewById(R.id.toolbar_title);

        // bind sub views
        dateTime1 = v.findViewById(R.id.tv_date_time_1);
        dateTime2 = v.findViewById(R.id.tv_date_time_2);
        LinearLayout rootLayout = v.findViewById(R.id.ll_root);
        dateTime2Layout = v.findViewById(R.id.ll_date_time_2);
        checkDateTime1 = v.findViewById(R.id.cb_date_time_1);
        checkDateTime2 = v.findViewById(R.id.cb_date_time_2);
        confirmBtn = v.findViewById(R.id.btn_confirm);
        RescheduleBtn = v.findViewById(R.id.btn_reschedule);

        title.setText(getResources().getString(R.string.txt_joint_inspection));
    }

    /**
     * With more than one entry, index 0 fills slot one and every later index overwrites slot two;
     * for three entries, slot two ends up as index 2. With exactly one entry, the second row is
     * hidden.
     */
    private void showScheduleSlots() {

        if (scheduleList.size() > 1) {
            for (int i = 0; i < scheduleList.size(); i++) {
                if (i == 0) {
                    scheduleSlot1 = scheduleList.get(i);
                    dateTime1.setText(scheduleList.get(i).getDate());
                } else {
                    scheduleSlot2 = scheduleList.get(i);
                    dateTime2.setText(scheduleList.get(i).getDate());
                }
            }

        }
        else {
            scheduleSlot1 = scheduleList.get(0);
            dateTime1.setText(scheduleList.get(0).getDate());
            // Hiding the second row keeps checkDateTime2 out of reach, so scheduleSlot2, which
            // stays null in this case, is never read.
            dateTime2Layout.setVisibility(View.GONE);
        }
    }

    private void setupListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Checking either box clears the other, which makes the two boxes behave as a single
        // choice.
        checkDateTime1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkDateTime2.setChecked(false);

                    // Unchecking a box does not reset selectedDateTime, so the confirm handler
                    // also looks at the checkbox states before accepting the stored id.
                    selectedDateTime = scheduleSlot1.getId();
                }
            }
        });
        checkDateTime2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkDateTime1.setChecked(false);

                    selectedDateTime = scheduleSlot2.getId();
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toast flag is set on every branch below; the request is sent only when a box
                // is checked and a non-empty slot id is stored.
                boolean showToast = false;

                // With two rows, either box may hold the choice; with a single row, only
                // checkDateTime1 can be checked, so only that box is tested.
                if (scheduleList.size() > 1) {

                    // with 2 slots, one of them must be selected
                    if (checkDateTime1.isChecked() || checkDateTime2.isChecked()) {

                        if (!TextUtils.isEmpty(selectedDateTime)) {
                            showToast = false;
                        }
                        else {
                            showToast = true;
                        }
                    }
                    else {
                        showToast = true;
                    }
                }
                else if (checkDateTime1.isChecked() && !TextUtils.isEmpty(selectedDateTime)){ // Else 1 slot for user, need select 1 or failed and show
                    showToast = false;
                }
                else {
                    showToast = true;
                }

                if (showToast) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_the_date),
                            Toast.LENGTH_SHORT).show();
                } else {

                    // Call DR API
                    submitSchedule();
                }
            }
        });

        RescheduleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switch to select time fragment for reschedule
                Fragment fragment = new DRJointInspectionScheduleFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                // The RESCHEDULE type and the ticket id tell the schedule fragment which ticket it
                // is proposing new times for.
                bundle.putString("schedule_type", "RESCHEDULE");
                bundle.putString("fragment_from", "DRJointInspectionSelectTimeFragment");
                bundle.putString("ticket_id", ticketId);
                fragment.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // This fragment is removed and the new one is added in the same transaction;
                // because the transaction is added to the back stack, pressing back undoes both
                // and brings this screen back.
                transaction.remove(JointInspectionTimeFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("DRJointInspectionSelectTimeFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Starts empty, so confirming before any box has been checked is refused by the isEmpty test
     * in the confirm handler.
     */
    private String selectedDateTime = "";

    /**
     * Fragment Implementation
     *
     * @param savedInstanceState to initialize data
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // the return value from inflating the XML
        View v = inflater.inflate(R.layout.fragment_defect_report_joint_inspection_select_time, container,
                false);

        // initialization
        bindViews(v);

        // setup onClick Listener
        setupListeners();

        // Slots are filled last, after bindViews has assigned the text views and the second row
        // that this step writes to or hides.
        showScheduleSlots();

        return v;
    }
}
